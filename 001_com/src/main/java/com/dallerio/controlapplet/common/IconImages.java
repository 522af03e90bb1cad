/*
 * Lists the icon file names used by the program as String constants in an interface, so
 * implementing classes can use them unqualified. The values are bare names with no folder.
 * IconHandler's public loaders prefix them with the folder chosen by setThemeStyle, so each file
 * is looked up under images/ or images/dark/ relative to the root class.
 */
package com.dallerio.controlapplet.common;

public interface IconImages {

	/**
	 * The program icon comes in several files whose names differ only by a number. Each is loaded
	 * on its own, and a missing one makes IconHandler log an error and return null rather than
	 * fall back to another size.
	 */
	public static final String IMAGE_PROGRAM_ICON_16 = "ControlBlue16.png";
	public static final String IMAGE_PROGRAM_ICON_32 = "ControlBlue32.png";
	public static final String IMAGE_PROGRAM_ICON_64 = "ControlBlue64.png";
	public static final String IMAGE_RED_PROGRAM_ICON_16 = "ControlRed16.png";
	public static final String IMAGE_TABBED_VIEW = "ToggleViews.png";
	public static final String IMAGE_BUILD_NETWORK = "BuildNetwork.png";
	public static final String IMAGE_ABOUT = "About.png";
	public static final String IMAGE_PREFERENCES = "Preferences.png";
	public static final String IMAGE_DISCONNECT_ALL = "DisconnectAll.png";
	public static final String IMAGE_CONNECT_TO = "ConnectTo.png";
	/**
	 * The resource lookup matches names exactly, so the extension and letter case must match the
	 * stored file; this list mixes .png and .gif files.
	 */
	public static final String IMAGE_NETWORK_BACKUP = "NetworkBackup.gif";
	public static final String IMAGE_COMMS = "Comms.png";
	public static final String IMAGE_SOFTWARE_RELEASES = "SoftwareReleases.png";
	public static final String IMAGE_LICENSE_VIEWER = "LicenseViewer.png";
	public static final String IMAGE_LOGO_SIGNATURES = "LogoSignatures.png";
	public static final String IMAGE_UNIT_DATABASE = "Database.png";
	public static final String IMAGE_DEMO_TEMPLATE = "DemoTemplate.png";
	public static final String IMAGE_RE_EXPAND = "ReExpand.gif";
	public static final String IMAGE_FIND_ALL = "FindAll.png";
	public static final String IMAGE_FIND_GATEWAYS = "FindGateways.png";
	public static final String IMAGE_EXPAND = "Expand.png";
	/**
	 * Several entries have a _16 counterpart that is a separate file. For example, IMAGE_EXPAND is
	 * "Expand.png" and IMAGE_EXPAND_16 is "expand_16.png", which also differ in capitalisation, so
	 * each must be named letter for letter in both theme folders.
	 */
	public static final String IMAGE_EXPAND_16 = "expand_16.png";
	public static final String IMAGE_COLLAPSE = "Collapse.png";
	public static final String IMAGE_COLLAPSE_16 = "collapse_16.png";
	public static final String IMAGE_SNAPSHOT_RESTORE = "SnapshotRestore.png";
	public static final String IMAGE_SNAPSHOT_SAVE = "SnapshotSave.png";
	public static final String IMAGE_SELECT_ALL = "SelectAll.gif";
	public static final String IMAGE_DESELECT_ALL = "DeselectAll.gif";
	public static final String IMAGE_REMOTE_DISCONNECT = "RemoteDisconnect.png";
	public static final String IMAGE_CONNECT = "Connect.png";
	public static final String IMAGE_DISCONNECT = "Disconnect.png";
	public static final String IMAGE_DISCONNECT_16 = "Disconnect_16.png";
	public static final String IMAGE_EDIT = "Edit.png";
	public static final String IMAGE_MENUSET = "Menuset.png";
	public static final String IMAGE_MENUSET_16 = "Menuset_16.png";
	public static final String IMAGE_UNITINFO = "UnitInfo.png";
	public static final String IMAGE_UNITINFO_16 = "UnitInfo_16.png";
	public static final String IMAGE_UNITHISTORY = "UnitHistory.png";
	public static final String IMAGE_MANUAL = "Manual.png";
	public static final String IMAGE_MANUAL_16 = "Manual_16.png";
	public static final String IMAGE_MANUAL_24 = "Manual_24.png";
	public static final String IMAGE_DUPLICATE = "Duplicate.png";
	public static final String IMAGE_DUPLICATE_16 = "Duplicate_16.png";
	public static final String IMAGE_SAVE = "Save.png";
	public static final String IMAGE_SAVE_16 = "Save_16.png";
	public static final String IMAGE_RESTORE = "Restore.png";
	public static final String IMAGE_RESTORE_16 = "Restore_16.png";
	public static final String IMAGE_REFRESH = "Refresh.png";
	public static final String IMAGE_REFRESH_16 = "Refresh_16.png";
	public static final String IMAGE_UPGRADE = "Upgrade.png";
	public static final String IMAGE_DELETE = "Delete.png";
	public static final String IMAGE_LICENSE_INSTALLER = "LicenseInstaller.png";
	public static final String IMAGE_GROUPS_EXPORT = "GroupsExport.png";
	public static final String IMAGE_GROUPS_IMPORT = "GroupsImport.png";
	public static final String IMAGE_GROUP_EXPORT = "GroupExport.png";
	public static final String IMAGE_GROUP_ADD = "GroupAdd.png";
	public static final String IMAGE_GROUP_REMOVE = "GroupRemove.png";
	public static final String IMAGE_GROUP_EDIT = "GroupEdit.png";
	public static final String IMAGE_GROUP_CONNECT = "GroupConnect.png";
	public static final String IMAGE_GROUP_DISCONNECT = "GroupDisconnect.png";
	public static final String IMAGE_GROUP_REFRESH = "GroupRefresh.png";
	public static final String IMAGE_MOVE_UP = "MoveUp.png";
	public static final String IMAGE_MOVE_DOWN = "MoveDown.png";
	public static final String IMAGE_UNIT_ADD = "UnitAdd.png";
	public static final String IMAGE_UNIT_ADD_DEMO = "UnitAddDemo.png";
	public static final String IMAGE_UNIT_REMOVE = "UnitRemove.png";
	public static final String IMAGE_UNIT_EDIT = "UnitEdit.png";
	public static final String IMAGE_UNIT_CONNECT = "UnitConnect.png";
	public static final String IMAGE_UNIT_DISCONNECT = "UnitDisconnect.png";
	public static final String IMAGE_UNIT_REFRESH = "UnitRefresh.png";
	public static final String IMAGE_PROXY_NODE = "ProxyNode.png";
	/**
	 * These state images come in sets whose names differ only by a suffix such as Open, Closed,
	 * NoServ or Unconnected. Each is a separate file and must also exist under images/dark/ when
	 * the dark style is selected.
	 */
	public static final String IMAGE_BRIDGECLOSED = "BridgeClosed.gif";
	public static final String IMAGE_BRIDGEOPEN = "BridgeOpen.gif";
	public static final String IMAGE_PORTCLOSED = "PortClosed.gif";
	public static final String IMAGE_PORTOPEN = "PortOpen.gif";
	public static final String IMAGE_PORTOPEN_UNCONNECTED = "PortOpenUnconnected.gif";
	public static final String IMAGE_PORTCLOSED_NOSERV = "PortClosedNoServ.gif";
	public static final String IMAGE_PORTOPEN_NOSERV = "PortOpenNoServ.gif";
	public static final String IMAGE_STANDALONE = "Standalone.gif";
	public static final String IMAGE_STANDALONE_NOSERV = "StandaloneNoServ.gif";
	public static final String IMAGE_MODULE = "Module.gif";
	public static final String IMAGE_MODULE_NOSERV = "ModuleNoServ.gif";
	public static final String IMAGE_DEVICEBUSY = "DeviceBusy.png";
	public static final String IMAGE_DEVICEONLINE = "DeviceOnline.png";
	public static final String IMAGE_BLANK = "Blank.gif";
	/**
	 * A single image, separate from the numbered frames named by ANIMATION_LOADING below.
	 */
	public static final String IMAGE_LOADING = "Loading.gif";
	public static final String IMAGE_EXCLAMATION = "Exclamation.gif";
	public static final String IMAGE_PREVIOUS = "Previous.png";
	public static final String IMAGE_NEXT = "Next.png";
	public static final String IMAGE_STACK = "Stack.png";
	public static final String IMAGE_CASCADE = "Cascade.png";
	public static final String IMAGE_TILEH = "TileH.png";
	public static final String IMAGE_TILEV = "TileV.png";
	public static final String IMAGE_FULLSCREEN = "ToggleFullscreen.png";
	public static final String IMAGE_MINIMIZE_ALL = "MinimizeAll.png";
	public static final String IMAGE_UNMINIMIZE_ALL = "UnMinimizeAll.png";
	/**
	 * Follows the two-digit frame pattern that IconHandler.createAnimationIcon reads: "01" before
	 * the extension is taken as the first frame, then Loading02.gif, Loading03.gif and so on are
	 * loaded until one is missing or the count passes 99.
	 */
	public static final String ANIMATION_LOADING = "Loading01.gif";
	/**
	 * The hyphen is harmless, because only a "/" in the name stops IconHandler from adding the
	 * theme folder.
	 */
	public static final String IMAGE_LOGO = "Logo-LoRes.png";
	/**
	 * These names are lowercase, some with underscores, and the lookup will not find them if the
	 * stored files are capitalised differently.
	 */
	public static final String IMAGE_ROLLCALL = "rollcall.gif";
	public static final String IMAGE_COMPUTER = "workstation.png";
	public static final String IMAGE_FLOPPY_DRIVE = "floppy_disk_blue.png";
	public static final String IMAGE_HARD_DRIVE = "hard_drive.png";
	public static final String IMAGE_DIRECTORY = "folder_closed.png";
	public static final String IMAGE_FILE = "document.png";
	public static final String IMAGE_LOCKED = "lock_closed.png";
	public static final String IMAGE_UNLOCKED = "lock_open.png";
	public static final String IMAGE_VERTICAL_SWAP = "VerticalSwap.png";
	public static final String IMAGE_FILE_MANAGER = "FileManager.png";
	/**
	 * Adding a name here does not add the file. A constant whose file is absent fails only when it
	 * is loaded, with an error logged and null returned.
	 */
	public static final String IMAGE_UNMARRIED = "UnMarried.png";
}
