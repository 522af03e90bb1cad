/*
 * Keeps the application's persistent settings in one lazily created instance backed by an INI
 * file. On first use the constructor picks a product directory by platform, reuses an older
 * company folder if one already exists, then creates the directory or probes it for write access.
 * It opens the INI file there and merges a fixed set of standard addresses into the stored address
 * history. Most methods after that read one key from a named section with a fallback default, and
 * their setters write the same section and key back, so callers share state only through
 * getInstance and that file.
 */
package com.dallerio.controlapplet.common;

import com.dallerio.controlapplet.rollcall.ConnectOptions;
import com.dallerio.controlapplet.ui.template.widgets.loudness.LoudnessColors;
import com.dallerio.controlapplet.ui.template.widgets.loudness.LoudnessDisplay;
import com.dallerio.library.io.ExtendedFile;
import com.dallerio.library.util.Utils;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

public class Configuration implements Serializable
{
	/**
	 * Manual source codes used by callers; in the file they are stored as the strings REMOTE and
	 * LOCAL, not as these integers.
	 */
	public static final int MANUAL_REMOTE = 0;
	public static final int MANUAL_LOCAL = 1;

	public static final String DEFAULT_CLIENT_NAME = "ControlPanel";

	private static final String COMPANY_NAME = "SAM"; // New company name

	private static final String OLD_COMPANY_NAME = ".snell"; // Old company
																// name
	private static final String OLD_COMPANY_NAME_MAC = "Snell"; // Old company
																// name (mac)

	private static final String PRODUCT_NAME = "controlpanel";
	/**
	 * Resolved inside productDirectory, so the INI path depends on establishProductDirectory
	 * having run.
	 */
	private static final String CONFIG_FILE_NAME = "Config.ini";
	/**
	 * Created by the first getInstance call and reused by all later calls.
	 */
	private static Configuration instance;

	/**
	 * Folder one level above the product folder; several path getters also use it as their default
	 * value.
	 */
	private String companyDirectory;
	/**
	 * Ends with the path separator, so file names are appended to it directly.
	 */
	private String productDirectory;
	/**
	 * Starts true and is set false when the product folder cannot be created or the write probe
	 * fails.
	 */
	private boolean writePermission;

	/**
	 * Addresses that every history should contain; they are merged in at construction and serve as
	 * the fallback list when the history key is missing.
	 */
	private ArrayList<String> standardIpAddresses =
		new ArrayList<String>();
	/**
	 * Backing store for every setting.
	 */
	private IniFile configFile;

	/**
	 * The product directory must be resolved before the INI file is opened, because the file path
	 * is built from it; the address history is then normalised once here.
	 */
	private Configuration()
	{
		productDirectory = establishProductDirectory(); // MUST BE
														// CALLED
														// FIRST

		configFile = new IniFile(productDirectory + CONFIG_FILE_NAME);

		// Load the Ip address history
		standardIpAddresses.add("192.168.151.1");
		// The second and third entries name the same host, one with a port suffix after the at
		// sign, and are kept as separate history strings.
		standardIpAddresses.add("localhost");
		standardIpAddresses.add("localhost@2051");

		// An empty list is the fallback, so a new file gives only the standard entries after the
		// merge.
		ArrayList<String> ipAddresses =
			configFile.getStringArrayProperty("IpHistory", "", new ArrayList<String>());

		// Add the standard IP addresses to the history (if not already present)
		HashSet<String> set = new HashSet<String>();

		// The HashSet drops duplicates: with a stored history of localhost plus one other address,
		// the union has four entries, not five.
		set.addAll(standardIpAddresses);
		set.addAll(ipAddresses);
		// The rebuilt list follows HashSet iteration order, so unlike addIpAddress this write does
		// not sort the history.
		ipAddresses = new ArrayList<String>(set);

		// Stores the merged history straight away, so the standard entries are present in the file
		// even if the user never adds an address.
		configFile.setStringArrayProperty("IpHistory", "", ipAddresses);
	}

	/**
	 * Builds the company folder for the platform, then appends the product name; the result is
	 * also stored in the productDirectory field by the constructor.
	 */
	private String establishProductDirectory()
	{
		// Reset to true first, so only a failure on this run can clear it.
		writePermission = true;

		String separator = File.separator;
		File file;

		// Each branch tries the older company folder name first and switches to the newer one only
		// when the older folder does not exist, so existing settings are still found.
		if (Utils.getOSType() == Utils.OS_TYPE.MAC)
		{
			// User specific path for MAC: /Users/user name/Library/Application
			// Support
			String homePath = System.getProperty("user.home");
			file = new ExtendedFile(homePath);
			String path = file.getAbsolutePath();

			// Assume company name (old style on Mac machines: file system is
			// case insensitive)
			companyDirectory = path + separator + "Library" + separator + "Application Support" +
				separator + OLD_COMPANY_NAME_MAC + separator;
			// Only existence is checked here; the folder is not created until the product folder's
			// mkdirs call below.
			file = new ExtendedFile(companyDirectory);

			// Company name does not exist, use new company name
			if (!file.exists())
				companyDirectory = path + separator + "Library" + separator + "Application Support" +
					separator + COMPANY_NAME + separator;
		}
		else if (Utils.getOSType() == Utils.OS_TYPE.LINUX)
		{
			// User specific path for Linux: a directory in the user's home
			// directory
			String homePath = System.getProperty("user.home");
			file = new ExtendedFile(homePath);
			String path = file.getAbsolutePath();

			// Assume company name (old style on Linux machines: starts with .
			// )
			companyDirectory = path + separator + OLD_COMPANY_NAME + separator;
			// The older Linux name begins with a dot, which makes it a hidden folder in the home
			// directory.
			file = new ExtendedFile(companyDirectory);

			// Company name does not exist, use new company name
			if (!file.exists())
				companyDirectory = path + separator + COMPANY_NAME + separator;
		}
		else
		{ // For Windows
			// A CONTROLPANEL_HOME environment variable overrides the shared all-users profile
			// folder on Windows.
			String allusers_env = System.getenv("CONTROLPANEL_HOME");

			if (allusers_env == null)
				allusers_env = System.getenv("ALLUSERSPROFILE");

			// Assume old company name
			companyDirectory = allusers_env + separator + OLD_COMPANY_NAME + separator;
			file = new ExtendedFile(companyDirectory);

			// Company name does not exist, use new company name
			if (!file.exists())
				companyDirectory = allusers_env + separator + COMPANY_NAME + separator;
		}

		// For example, a Linux home of /home/a with no older folder gives /home/a/ + company name
		// + /controlpanel/.
		String productDirectory = companyDirectory + PRODUCT_NAME + separator;

		file = new ExtendedFile(productDirectory);
		// A folder that is new gets no write probe, because mkdirs succeeding is taken as proof of
		// write access; an existing folder is probed instead.
		if (!file.exists())
		{
			// mkdirs also creates the company folder if it is missing.
			boolean success = file.mkdirs();
			if (success == false)
			{
				// The failure is only logged and flagged; construction continues and the INI file
				// is still opened at this path.
				System.err.println("Configuration: Cannot create client directory");
				writePermission = false;
			}
		}
		else
			// do Write test
			writeTest(file);
		// Returns the local variable, which shadows the field of the same name until the
		// constructor assigns it.
		return productDirectory;
	}

	/**
	 * Probes write access by creating and deleting a temporary file in the folder; an IOException
	 * clears writePermission and returns false.
	 */
	private boolean writeTest(File file)
	{
		try
		{
			File f = File.createTempFile("write_test", null, file);
			// Deleted at once so the probe leaves nothing behind in the settings folder.
			f.delete();
		}
		catch (IOException ioe)
		{
			System.err.println("Configuration: Cannot write to client directory");
			writePermission = false;
			return false;
		}
		return true;
	}

	/**
	 * Creates the instance on first call; every later call returns the same object and does not
	 * re-read the directory or merge the history again.
	 */
	public static Configuration getInstance()
	{
		if (instance == null)
			instance = new Configuration();

		return instance;
	}

	/**
	 * Always throws, so the single instance cannot be copied through clone.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}

	public String getProductDirectory()
	{
		return productDirectory;
	}

	public boolean hasWritePermission()
	{
		return writePermission;
	}

	/**
	 * Any stored value other than the exact, case-sensitive string REMOTE maps to MANUAL_LOCAL;
	 * for example, remote in lower case gives MANUAL_LOCAL.
	 */
	public int getManualSource()
	{
		String value = configFile.getStringProperty("Manuals", "ManualSource", "REMOTE");

		return (value.equals("REMOTE")) ? MANUAL_REMOTE : MANUAL_LOCAL;
	}

	/**
	 * Any argument other than MANUAL_REMOTE is stored as LOCAL, including values outside the two
	 * constants.
	 */
	public void setManualSource(int source)
	{
		configFile.setStringProperty("Manuals", "ManualSource", (source == MANUAL_REMOTE) ?
			"REMOTE" : "LOCAL");
	}

	public String getManualLocalPath()
	{
		// Defaults to the company folder, not the product folder.
		return configFile.getStringProperty("Manuals", "LocalManualPath", companyDirectory);
	}

	
	public void setManualLocalPath(String path)
	{
		configFile.setStringProperty("Manuals", "LocalManualPath", path);
	}

	/**
	 * A fixed value that is not read from or stored in the INI file.
	 */
	public String getManualRemotePath()
	{
		return "http://handbooks.example/handbooks/";
	}

	/**
	 * Menu and template sources default to the local cache constants defined in ConnectOptions.
	 */
	public short getMenuSource()
	{
		return configFile.getShortProperty("Cache", "MenuSource", ConnectOptions.MENU_FROM_LOCAL_CACHE);
	}

	public void setMenuSource(short menuSource)
	{
		configFile.setShortProperty("Cache", "MenuSource", menuSource);
	}

	public short getTemplateSource()
	{
		return configFile.getShortProperty("Cache", "TemplateSource", ConnectOptions.TEMPLATE_FROM_LOCAL_CACHE);
	}

	public void setTemplateSource(short templateSource)
	{
		configFile.setShortProperty("Cache", "TemplateSource", templateSource);
	}

	public String getTemplateFromFilePath()
	{
		return configFile.getStringProperty("Cache", "TemplateFromFilePath", companyDirectory);
	}

	public void setTemplateFromFilePath(String path)
	{
		configFile.setStringProperty("Cache", "TemplateFromFilePath", path);
	}

	/**
	 * Defaults to a savesets subfolder of the product directory, ending with a separator; the
	 * folder itself is not created here.
	 */
	public String getBackupPath()
	{
		return configFile.getStringProperty("Savesets", "BackupPath", productDirectory + "savesets" +
			File.separator);
	}

	public void setBackupPath(String path)
	{
		configFile.setStringProperty("Savesets", "BackupPath", path);
	}

	public String getLegacySetupPath()
	{
		return configFile.getStringProperty("Paths", "LegacySetupPath", "");
	}

	public void setLegacySetupPath(String path)
	{
		configFile.setStringProperty("Paths", "LegacySetupPath", path);
	}

	public String getLegacyTemplatePath()
	{
		return configFile.getStringProperty("Paths", "LegacyTemplatePath", "");
	}

	public void setLegacyTemplatePath(String path)
	{
		configFile.setStringProperty("Paths", "LegacyTemplatePath", path);
	}

	public String getXtplTemplatePath()
	{
		return configFile.getStringProperty("Paths", "XtplTemplatePath", "");
	}

	public void setXtplTemplatePath(String path)
	{
		configFile.setStringProperty("Paths", "XtplTemplatePath", path);
	}

	public String getTemplatePreviewPath()
	{
		return configFile.getStringProperty("Paths", "TemplatePreviewPath", "");
	}

	public void setTemplatePreviewPath(String path)
	{
		configFile.setStringProperty("Paths", "TemplatePreviewPath", path);
	}

	public int getTheme()
	{
		return configFile.getIntegerProperty("Display", "Theme", 0);
	}

	public void setTheme(int theme)
	{
		configFile.setIntegerProperty("Display", "Theme", theme);
	}
	
	/**
	 * Defaults to Frame.MAXIMIZED_BOTH, so the window opens maximised until another state is
	 * saved.
	 */
	public int getWindowState(){
		return configFile.getIntegerProperty("Display", "WindowState", Frame.MAXIMIZED_BOTH);
	}
	public void setWindowState(int windowState){
		configFile.setIntegerProperty("Display", "WindowState", windowState);
	}

	/**
	 * Each coordinate is a separate key with its own default, so a file that holds only WindowX
	 * still gets width 800 and height 600.
	 */
	public Rectangle getWindowBounds()
	{
		int x = configFile.getIntegerProperty("Display", "WindowX", 0);
		int y = configFile.getIntegerProperty("Display", "WindowY", 0);
		int width = configFile.getIntegerProperty("Display", "WindowWidth", 800);
		int height = configFile.getIntegerProperty("Display", "WindowHeight", 600);

		return new Rectangle(x, y, width, height);
	}

	/**
	 * Writes all four keys together so that a later getWindowBounds reads them back as one
	 * rectangle.
	 */
	public void setWindowBounds(Rectangle bounds)
	{
		configFile.setIntegerProperty("Display", "WindowX", bounds.x);
		configFile.setIntegerProperty("Display", "WindowY", bounds.y);
		configFile.setIntegerProperty("Display", "WindowWidth", bounds.width);
		configFile.setIntegerProperty("Display", "WindowHeight", bounds.height);
	}

	public boolean isMultipleInstance()
	{
		return configFile.getBooleanProperty("Display", "MultipleInstance", false);
	}

	public void setMultipleInstance(boolean multipleInstance)
	{
		configFile.setBooleanProperty("Display", "MultipleInstance", multipleInstance);
	}

	public boolean isZoomEnabled()
	{
		return configFile.getBooleanProperty("Display", "ZoomEnabled", false);
	}

	public void setZoomEnabled(boolean enable)
	{
		configFile.setBooleanProperty("Display", "ZoomEnabled", enable);
	}

	public double getZoom()
	{
		return configFile.getDoubleProperty("Display", "Zoom", 1.0);
	}

	public void setZoom(double zoom)
	{
		configFile.setDoubleProperty("Display", "Zoom", zoom);
	}

	public boolean isShowSlot()
	{
		return configFile.getBooleanProperty("Display", "ShowSlot", false);
	}

	public void setShowSlot(boolean showSlot)
	{
		configFile.setBooleanProperty("Display", "ShowSlot", showSlot);
	}

	public boolean isShowAddress()
	{
		return configFile.getBooleanProperty("Display", "ShowAddress", false);
	}

	public void setShowAddress(boolean showAddress)
	{
		configFile.setBooleanProperty("Display", "ShowAddress", showAddress);
	}

	public boolean isShowType()
	{
		return configFile.getBooleanProperty("Display", "ShowType", false);
	}

	public void setShowType(boolean showType)
	{
		configFile.setBooleanProperty("Display", "ShowType", showType);
	}

	public boolean isShowVersion()
	{
		return configFile.getBooleanProperty("Display", "ShowVersion", false);
	}

	public void setShowVersion(boolean showVersion)
	{
		configFile.setBooleanProperty("Display", "ShowVersion", showVersion);
	}

	/**
	 * The status bar and both tool bars default to shown; the other display flags in this section
	 * default to hidden.
	 */
	public boolean isShowStatusBar()
	{
		return configFile.getBooleanProperty("Display", "ShowStatusBar", true);
	}

	public void setShowStatusBar(boolean showStatusBar)
	{
		configFile.setBooleanProperty("Display", "ShowStatusBar", showStatusBar);
	}

	public boolean isShowMainToolBar()
	{
		return configFile.getBooleanProperty("Display", "ShowMainToolbar", true);
	}

	public void setShowMainToolBar(boolean showMainToolBar)
	{
		configFile.setBooleanProperty("Display", "ShowMainToolbar", showMainToolBar);
	}

	public boolean isShowTemplateToolBar()
	{
		return configFile.getBooleanProperty("Display", "ShowTemplateToolbar", true);
	}

	public void setShowTemplateToolBar(boolean showTemplateToolBar)
	{
		configFile.setBooleanProperty("Display", "ShowTemplateToolbar", showTemplateToolBar);
	}

	public boolean isShowTabbedView()
	{
		return configFile.getBooleanProperty("Display", "ShowTabbedView", false);
	}

	public void setShowTabbedView(boolean showTabbedView)
	{
		configFile.setBooleanProperty("Display", "ShowTabbedView", showTabbedView);
	}

	public boolean isShowConnectedUserLevel()
	{
		return configFile.getBooleanProperty("Display", "ShowConnectedUserLevel", false);
	}

	public void setShowConnectedUserLevel(boolean showConnectedUserLevel)
	{
		configFile.setBooleanProperty("Display", "ShowConnectedUserLevel", showConnectedUserLevel);
	}

	public boolean isShowCommandNumbers()
	{
		return configFile.getBooleanProperty("Display", "ShowCommandNumbers", false);
	}

	public void setShowCommandNumbers(boolean showCommandNumbers)
	{
		configFile.setBooleanProperty("Display", "ShowCommandNumbers", showCommandNumbers);
	}

	public boolean isShowConnectOptions()
	{
		return configFile.getBooleanProperty("Display", "ShowConnectOptions", false);
	}

	public void setShowConnectOptions(boolean showConnectOptions)
	{
		configFile.setBooleanProperty("Display", "ShowConnectOptions", showConnectOptions);
	}

	public int getWindowArrangement()
	{
		return configFile.getIntegerProperty("Display", "WindowArrangement", 0);
	}

	public void setWindowArrangement(int windowArrangement)
	{
		configFile.setIntegerProperty("Display", "WindowArrangement", windowArrangement);
	}

	public boolean isMinimizeToTray()
	{
		return configFile.getBooleanProperty("Display", "MinimizeToTray", false);
	}

	public void setMinimizeToTray(boolean minimizeToTray)
	{
		configFile.setBooleanProperty("Display", "MinimizeToTray", minimizeToTray);
	}

	/**
	 * Defaults to 2. A stored 3 is reported as 2 unless persistent mode is on, and the stored
	 * value is left unchanged, so turning persistent mode on later brings level 3 back.
	 */
	public int getUserLevel()
	{
		int ul = configFile.getIntegerProperty("RollCall", "UserLevel", 2);
		// Level 3 is only allowed in persistent mode
		if (ul == 3 && isPersistentMode() == false)
			ul = 2;
		return ul;
	}

	public void setUserLevel(int userLevel)
	{
		configFile.setIntegerProperty("RollCall", "UserLevel", userLevel);
	}

	/**
	 * True only when the stored integer equals the exact value setPersistentMode writes; the
	 * default 0 and any other number read as false.
	 */
	public boolean isPersistentMode()
	{
		return (configFile.getIntegerProperty("RollCall", "PersistentMode", 0) == 921994);
	}

	/**
	 * Stores one fixed integer for true and 0 for false rather than a boolean entry, and
	 * isPersistentMode checks for that same integer.
	 */
	public void setPersistentMode(boolean persistent)
	{
		configFile.setIntegerProperty("RollCall", "PersistentMode",
			(persistent) ? 921994 : 0);
	}

	public String getClientName()
	{
		return configFile.getStringProperty("RollCall", "ClientName", DEFAULT_CLIENT_NAME);
	}

	public void setClientName(String clientName)
	{
		configFile.setStringProperty("RollCall", "ClientName", clientName);
	}

	public int getMaxBlockSize()
	{
		return configFile.getIntegerProperty("RollCall", "MaxBlockSize", 227);
	}

	public void setMaxBlockSize(int maxBlockSize)
	{
		configFile.setIntegerProperty("RollCall", "MaxBlockSize", maxBlockSize);
	}

	/**
	 * Fast menus, sending IAMs and wide area default to on; port polling and the redundancy check
	 * default to off.
	 */
	public boolean getFastMenus()
	{
		return configFile.getBooleanProperty("RollCall", "FastMenus", true);
	}

	public void setFastMenus(boolean fastMenus)
	{
		configFile.setBooleanProperty("RollCall", "FastMenus", fastMenus);
	}

	public boolean getPortPolling()
	{
		return configFile.getBooleanProperty("RollCall", "PortPolling", false);
	}

	public void setPortPolling(boolean portPolling)
	{
		configFile.setBooleanProperty("RollCall", "PortPolling", portPolling);
	}

	public boolean getSendIams()
	{
		return configFile.getBooleanProperty("RollCall", "SendIams", true);
	}

	public void setSendIams(boolean sendIams)
	{
		configFile.setBooleanProperty("RollCall", "SendIams", sendIams);
	}

	public boolean getWideArea()
	{
		return configFile.getBooleanProperty("RollCall", "WideArea", true);
	}

	public void setWideArea(boolean wideArea)
	{
		configFile.setBooleanProperty("RollCall", "WideArea", wideArea);
	}

	public boolean getRedundancyCheck()
	{
		return configFile.getBooleanProperty("RollCall", "RedundancyCheck", false);
	}

	public void setRedundancyCheck(boolean redundancyCheck)
	{
		configFile.setBooleanProperty("RollCall", "RedundancyCheck", redundancyCheck);
	}

	public boolean isAutoReconnect()
	{
		return configFile.getBooleanProperty("RollCall", "AutoReconnect", true);
	}

	public void setAutoReconnect(boolean autoReconnect)
	{
		configFile.setBooleanProperty("RollCall", "AutoReconnect", autoReconnect);
	}

	/**
	 * The reconnect delay and the three keepalive values are plain integers; no range check is
	 * made on read or write.
	 */
	public int getAutoReconnectDelay()
	{
		return configFile.getIntegerProperty("RollCall", "AutoReconnectDelay", 2000);
	}

	public void setAutoReconnectDelay(int autoReconnectDelay)
	{
		configFile.setIntegerProperty("RollCall", "AutoReconnectDelay", autoReconnectDelay);
	}

	public int getNetworkKeepaliveInterval()
	{
		return configFile.getIntegerProperty("RollCall", "NetworkKeepaliveInterval", 10);
	}

	public void setNetworkKeepaliveInterval(int networkKeepaliveInterval)
	{
		configFile.setIntegerProperty("RollCall", "NetworkKeepaliveInterval", networkKeepaliveInterval);
	}

	public int getNetworkKeepaliveRetries()
	{
		return configFile.getIntegerProperty("RollCall", "NetworkKeepaliveRetries", 1);
	}

	public void setNetworkKeepaliveRetries(int networkKeepaliveRetries)
	{
		configFile.setIntegerProperty("RollCall", "NetworkKeepaliveRetries", networkKeepaliveRetries);
	}

	public int getNetworkKeepaliveTimeout()
	{
		return configFile.getIntegerProperty("RollCall", "NetworkKeepaliveTimeout", 3);
	}

	public void setNetworkKeepaliveTimeout(int networkKeepaliveTimeout)
	{
		configFile.setIntegerProperty("RollCall", "NetworkKeepaliveTimeout", networkKeepaliveTimeout);
	}

	public String getLastUpgradePath()
	{
		return configFile.getStringProperty("Upgrade", "LastUpgradePath", companyDirectory);
	}

	public void setLastUpgradePath(String path)
	{
		configFile.setStringProperty("Upgrade", "LastUpgradePath", path);
	}

	/**
	 * The license, database and file viewer paths default to null, so callers must handle a
	 * missing value.
	 */
	public String getLastLicensePath()
	{
		return configFile.getStringProperty("Upgrade", "LastLicensePath", null);
	}

	public void setLastLicensePath(String path)
	{
		configFile.setStringProperty("Upgrade", "LastLicensePath", path);
	}

	public String getLastDatabasePath()
	{
		return configFile.getStringProperty("Upgrade", "LastDatabasePath", null);
	}

	public void setLastDatabasePath(String path)
	{
		configFile.setStringProperty("Upgrade", "LastDatabasePath", path);
	}

	/**
	 * Returns an empty list when no favourites are stored.
	 */
	public ArrayList<String> getFavourites()
	{
		return configFile.getStringArrayProperty("File Manager", "Favourite", new ArrayList<String>());
	}

	public void setFavourites(ArrayList<String> favourites)
	{
		// Sorts the caller's list in place before storing it, so the argument is reordered as a
		// side effect.
		Collections.sort(favourites);
		configFile.setStringArrayProperty("File Manager", "Favourite", favourites);
	}

	public String getFileViewer()
	{
		return configFile.getStringProperty("File Manager", "Viewer", null);
	}

	public void setFileViewer(String fileViewer)
	{
		configFile.setStringProperty("File Manager", "Viewer", fileViewer);
	}

	public boolean getSerial()
	{
		return configFile.getBooleanProperty("Serial", "Serial", false);
	}

	public void setSerial(boolean serial)
	{
		configFile.setBooleanProperty("Serial", "Serial", serial);
	}

	public String getComPort()
	{
		return configFile.getStringProperty("Serial", "ComPort", "COM1");
	}

	public void setComPort(String comPort)
	{
		configFile.setStringProperty("Serial", "ComPort", comPort);
	}

	public String getBaudRate()
	{
		return configFile.getStringProperty("Serial", "BaudRate", "38400");
	}

	public void setBaudRate(String baudrate)
	{
		configFile.setStringProperty("Serial", "BaudRate", baudrate);
	}

	/**
	 * Defaults to the first of the standard history addresses when no address has been saved.
	 */
	public IpAddress getIpAddress()
	{
		return new IpAddress(configFile.getStringProperty("Ip", "IpAddress", "192.168.151.1"));
	}

	public void setIpAddress(IpAddress ipAddress)
	{
		configFile.setStringProperty("Ip", "IpAddress", ipAddress.toString());
	}

	/**
	 * Reverse lookup in the IpRedundancy section, where each key is a primary address and its
	 * value the secondary; it scans values and returns the key of the first match, or null when
	 * nothing matches or the section has no entries.
	 */
	public IpAddress getPrimaryAddress(IpAddress secondaryAddress)
	{
		ArrayList<IniFile.SectionEntry> entries = configFile.getSectionEntries("IpRedundancy");
		if (entries != null)
		{
			// Both sides are compared as IpAddress objects through IpAddress.equals, not as raw
			// strings.
			for (IniFile.SectionEntry se : entries)
				if (new IpAddress(se.getStringValue()).equals(secondaryAddress))
					return new IpAddress(se.getKey());
		}

		return null;
	}

	/**
	 * Forward lookup: returns the value of the first key whose address equals primaryAddress, or
	 * null when none matches.
	 */
	public IpAddress getSecondaryAddress(IpAddress primaryAddress)
	{
		ArrayList<IniFile.SectionEntry> entries = configFile.getSectionEntries("IpRedundancy");
		if (entries != null)
		{
			for (IniFile.SectionEntry se : entries)
				if (new IpAddress(se.getKey()).equals(primaryAddress))
					return new IpAddress(se.getStringValue());
		}

		return null;
	}

	/**
	 * The primary address becomes the key and the secondary the value, which is the layout
	 * getPrimaryAddress and getSecondaryAddress read.
	 */
	public void setRedundantAddress(IpAddress primary, IpAddress secondary)
	{
		configFile.setStringProperty("IpRedundancy", primary.toString(), secondary.toString());
	}

	public void setRedundantAddress(IpAddressPair pair)
	{
		configFile.setStringProperty("IpRedundancy", pair.primaryAddress.toString(),
			pair.secondaryAddress.toString());
	}

	/**
	 * Passes a null array for the IpRedundancy section; the effect on its entries depends on
	 * IniFile.
	 */
	public void clearRedundantAddresses()
	{
		configFile.setStringArrayProperty("IpRedundancy", "", null);
	}

	/**
	 * Builds one pair per section entry in the order IniFile returns them, and returns an empty
	 * list when the section has no entries.
	 */
	public ArrayList<IpAddressPair> getRedundantAddresses()
	{
		ArrayList<IpAddressPair> ret = new ArrayList<IpAddressPair>();
		ArrayList<IniFile.SectionEntry> entries = configFile.getSectionEntries("IpRedundancy");
		if (entries != null)
		{
			for (IniFile.SectionEntry se : entries)
			{
				IpAddress primaryAddress = new IpAddress(se.getKey());
				IpAddress secondaryAddress = new IpAddress(se.getStringValue());
				ret.add(new IpAddressPair(primaryAddress, secondaryAddress));
			}
		}

		return ret;
	}

	/**
	 * Falls back to the standard addresses when the history key is missing, so the first saved
	 * address joins them rather than replacing them.
	 */
	public void addIpAddress(IpAddress ipAddress)
	{
		// Load the Ip address history
		ArrayList<String> ipAddresses =
			configFile.getStringArrayProperty("IpHistory", "", standardIpAddresses);
		// The set drops an address already in the history, so adding one twice leaves a single
		// entry.
		HashSet<String> set = new HashSet<String>();

		set.addAll(ipAddresses);
		set.add(ipAddress.toString());
		ipAddresses = new ArrayList<String>(set);

		// Sorted as strings before saving, which gives lexical rather than numeric order for
		// addresses.
		Collections.sort(ipAddresses);
		configFile.setStringArrayProperty("IpHistory", "", ipAddresses);
	}

	/**
	 * The TreeSet orders entries by IpAddress's own ordering and drops entries IpAddress treats as
	 * equal, so the result can be shorter than the stored list.
	 */
	public TreeSet<IpAddress> getIpAddresses()
	{
		ArrayList<String> ipAddresses =
			configFile.getStringArrayProperty("IpHistory", "", standardIpAddresses);

		TreeSet<IpAddress> tree = new TreeSet<IpAddress>();

		Iterator<String> i = ipAddresses.iterator();
		while (i.hasNext())
		{
			String ipAddressString = i.next();
			tree.add(new IpAddress(ipAddressString));
		}

		return tree;
	}

	public void clearIpAddresses()
	{
		configFile.setStringArrayProperty("IpHistory", "", null);
	}

	/**
	 * Saves the colours currently held in the static LoudnessColors fields under a section per
	 * theme; theme 1, for example, writes section LoudnessColors1.
	 */
	public void setLoudnessColors(int theme)
	{
		String section = "LoudnessColors" + theme;
		
		configFile.setStringProperty(section, "ErrHighColor", Utility.colorToString(LoudnessColors.ERR_HIGH_COLOR));
		configFile.setStringProperty(section, "WarnHighColor", Utility.colorToString(LoudnessColors.WARN_HIGH_COLOR));
		configFile.setStringProperty(section, "OkColor", Utility.colorToString(LoudnessColors.OK_COLOR));
		configFile.setStringProperty(section, "WarnLowColor", Utility.colorToString(LoudnessColors.WARN_LOW_COLOR));
		configFile.setStringProperty(section, "ErrLowColor", Utility.colorToString(LoudnessColors.ERR_LOW_COLOR));
		configFile.setStringProperty(section, "LinePlotColor", Utility.colorToString(LoudnessColors.LINE_PLOT_COLOR));
		configFile.setStringProperty(section, "BackgroundColor", Utility.colorToString(LoudnessColors.BACKGROUND_COLOR));
		configFile.setStringProperty(section, "TextColor", Utility.colorToString(LoudnessColors.TEXT_COLOR));
		configFile.setStringProperty(section, "BorderColor", Utility.colorToString(LoudnessColors.BORDER_COLOR));
	}
	
	/**
	 * Overwrites the static LoudnessColors fields from the theme's section, using each DEFAULT
	 * constant when a key is missing; use the same theme number as setLoudnessColors to read back
	 * what was saved.
	 */
	public void getLoudnessColors(int theme)
	{
		String section = "LoudnessColors" + theme;
		
		LoudnessColors.ERR_HIGH_COLOR = getLoudnessColor(section, "ErrHighColor", LoudnessColors.DEFAULT_ERR_HIGH_COLOR);
		LoudnessColors.WARN_HIGH_COLOR = getLoudnessColor(section, "WarnHighColor", LoudnessColors.DEFAULT_WARN_HIGH_COLOR);
		LoudnessColors.OK_COLOR = getLoudnessColor(section, "OkColor", LoudnessColors.DEFAULT_OK_COLOR);
		LoudnessColors.WARN_LOW_COLOR = getLoudnessColor(section, "WarnLowColor", LoudnessColors.DEFAULT_WARN_LOW_COLOR);
		LoudnessColors.ERR_LOW_COLOR = getLoudnessColor(section, "ErrLowColor", LoudnessColors.DEFAULT_ERR_LOW_COLOR);
		LoudnessColors.LINE_PLOT_COLOR = getLoudnessColor(section, "LinePlotColor", LoudnessColors.DEFAULT_LINE_PLOT_COLOR);
		LoudnessColors.BACKGROUND_COLOR = getLoudnessColor(section, "BackgroundColor", LoudnessColors.DEFAULT_BACKGROUND_COLOR);
		LoudnessColors.TEXT_COLOR = getLoudnessColor(section, "TextColor", LoudnessColors.DEFAULT_TEXT_COLOR);
		LoudnessColors.BORDER_COLOR = getLoudnessColor(section, "BorderColor", LoudnessColors.DEFAULT_BORDER_COLOR);
	}

	/**
	 * The default is turned into a string first, so stored and fallback values both pass through
	 * Utility.stringToColor in the same way.
	 */
	private Color getLoudnessColor(String section, String key, Color defaultValue)
	{
		return Utility.stringToColor(configFile.getStringProperty(section, key, Utility.colorToString(defaultValue)));
	}

	public String getLoudnessLogPath()
	{
		return configFile.getStringProperty("Loudness", "BackupPath", LoudnessDisplay.DEFAULT_LOG_PATH);
	}

	public void setLoudnessLogPath(String path)
	{
		configFile.setStringProperty("Loudness", "BackupPath", path);
	}

	/**
	 * The default is worked out on every call while the key is missing: a 1920-pixel-wide screen
	 * gives 480.
	 */
	public int getOuterDividerLocation()
	{
		// Use a quarter of the screen width as a default.
		return configFile.getIntegerProperty("Display", "OuterDividerLocation", Toolkit.getDefaultToolkit().getScreenSize().width / 4);
	}

	public void setOuterDividerLocation(int outerDividerLocation)
	{
		configFile.setIntegerProperty("Display", "OuterDividerLocation", outerDividerLocation);
	}

	/**
	 * Same rule for the height: a 1080-pixel-high screen gives 540 until a location is saved.
	 */
	public int getInnerDividerLocation()
	{
		// Use half the screen height as a default.
		return configFile.getIntegerProperty("Display", "InnerDividerLocation", Toolkit.getDefaultToolkit().getScreenSize().height / 2);
	}

	public void setInnerDividerLocation(int innerDividerLocation)
	{
		configFile.setIntegerProperty("Display", "InnerDividerLocation", innerDividerLocation);
	}

	public int getOuterDividerOrder()
	{
		return configFile.getIntegerProperty("Display", "OuterDividerOrder", 0);
	}

	public void setOuterDividerOrder(int outerDividerOrder)
	{
		configFile.setIntegerProperty("Display", "OuterDividerOrder", outerDividerOrder);
	}

	public int getInnerDividerOrder()
	{
		return configFile.getIntegerProperty("Display", "InnerDividerOrder", 0);
	}

	public void setInnerDividerOrder(int innerDividerOrder)
	{
		configFile.setIntegerProperty("Display", "InnerDividerOrder", innerDividerOrder);
	}

	public int getUnitTabSelected()
	{
		return configFile.getIntegerProperty("Display", "UnitTabSelected", 0);
	}

	public void setUnitTabSelected(int unitTabSelected)
	{
		configFile.setIntegerProperty("Display", "UnitTabSelected", unitTabSelected);
	}
}
