/*
 * Reads an upgrade description from an INI-style file, given as a path or as raw bytes, and
 * answers typed lookups by section and key, with most lookups falling back to a built-in default
 * or null when the key is absent. The defrag getters work together: forceFormat() sets a flag that
 * overrides getDefragCmd, getDefragString and getCompletedStr. When no message is configured, the
 * two message getters pick format or defrag wording by passing getDefragCmd() to isFormat. The
 * list getters (module IDs, save, delete, delta, upload and collection files) build a fresh list
 * on each call, which is empty when the section is absent.
 */
package com.dallerio.controlapplet.rollcall.upgrade;

import com.dallerio.controlapplet.common.IniFile;
import com.dallerio.controlapplet.common.IniFile.SectionEntry;
import com.dallerio.controlapplet.common.KeyValuePair;

import java.util.ArrayList;

public class UpgradeFile {

	/**
	 * Backing INI data that every getter reads from.
	 */
	private IniFile upgradeFile;

	/**
	 * Public command codes; isFormat treats only 13, 9 and 15 as format commands, so 14, 10 and 16
	 * count as plain defrags.
	 */
	public static final int FORMAT_FLASH_COMMAND = 13;
	public static final int DEFRAG_FLASH_COMMAND = 14;
	public static final int ANCIENT_FORMAT_FLASH_COMMAND = 9;
	public static final int ANCIENT_DEFRAG_FLASH_COMMAND = 10;
	public static final int FORMAT_LOADER_COMMAND = 15;
	public static final int DEFRAG_LOADER_COMMAND = 16;

	/**
	 * Defaults used when a key is missing. DEFAULT_DEFRAG_COMMAND equals DEFRAG_FLASH_COMMAND
	 * (14), so with no DefragCmd key the defrag is not treated as a format.
	 */
	private static final int DEFAULT_RESTART_MODULE_COMMAND = 4;
	private static final int DEFAULT_RESTART_LOADER_COMMAND = 4;
	private static final int DEFAULT_LOADER_BOOT_TIME = 30;
	private static final int DEFAULT_DEFRAG_COMMAND = 14;
	private static final int DEFAULT_DEFRAG_TIME = 120;
	private static final int DEFAULT_STATUS_MESSAGE_COMMAND = 9;
	private static final int DEFAULT_UNLOCK_COMMAND = 17;
	private static final String DEFAULT_UNLOCK_STRING = "flash";
	private static final String DEFAULT_CRC_REMOTE_PATH = "\\flash\\file_crc.txt";
	private static final int DEFAULT_FINALIZE_TIME = 180;

	/**
	 * Set only by forceFormat() and never cleared, so once set it holds for the life of this
	 * object.
	 */
	private boolean forceFormat = false;

	/** Is the defrag command a format? */
	public static boolean isFormat(int command) {
		// Example: isFormat(13) is true and isFormat(14) is false.
		if (command == FORMAT_FLASH_COMMAND || command == ANCIENT_FORMAT_FLASH_COMMAND || command == FORMAT_LOADER_COMMAND)
			return true;
		else
			return false;
	}


	/**
	 * Only the path constructor calls setReadOnly(true); the byte-array constructor leaves the
	 * IniFile in its default mode.
	 */
	public UpgradeFile(String upgradeFilePath) {
		this.upgradeFile = new IniFile(upgradeFilePath);
		this.upgradeFile.setReadOnly(true);
	}

	public UpgradeFile(byte[] data) {
		this.upgradeFile = new IniFile(data);
	}

	/**
	 * True when getSectionEntries returns a non-null list for "Collections", the same section that
	 * getCollections reads.
	 */
	public boolean isMalcm() {
		ArrayList<SectionEntry> section = upgradeFile.getSectionEntries("Collections");
		if (section == null)
			return false;
		else
			return true;
	}

	/**
	 * Tests whether the "NonLoader" section exists; the NonLoader command getters below return 0
	 * for any missing key.
	 */
	public boolean isNonLoader() {
		ArrayList<SectionEntry> section = upgradeFile.getSectionEntries("NonLoader");
		if (section == null)
			return false;
		else
			return true;
	}

	public int getInitializeCmd() {
		return upgradeFile.getIntegerProperty("NonLoader", "InitializeCmd", 0);
	}

	public int getCancelCmd() {
		return upgradeFile.getIntegerProperty("NonLoader", "CancelCmd", 0);
	}

	public int getAbortCmd() {
		return upgradeFile.getIntegerProperty("NonLoader", "AbortCmd", 0);
	}

	public int getFinalizeCmd() {
		return upgradeFile.getIntegerProperty("NonLoader", "FinalizeCmd", 0);
	}

	public int getFinalizeTime() {
		// Unlike the NonLoader command getters, this one falls back to DEFAULT_FINALIZE_TIME (180)
		// rather than 0.
		return upgradeFile.getIntegerProperty("NonLoader", "FinalizeTime", DEFAULT_FINALIZE_TIME);
	}

	public int getModuleCmd() {
		return upgradeFile.getIntegerProperty("Reset", "ModuleCmd", DEFAULT_RESTART_MODULE_COMMAND);
	}

	public int getLoaderCmd() {
		return upgradeFile.getIntegerProperty("Reset", "LoaderCmd", DEFAULT_RESTART_LOADER_COMMAND);
	}

	public int getLoaderBootTime() {
		return upgradeFile.getIntegerProperty("Reset", "LoaderBootTime", DEFAULT_LOADER_BOOT_TIME);
	}

	public String getLoaderUpgrade() {
		// Returns null when the key is absent, so callers must check before use.
		return upgradeFile.getStringProperty("Reset", "LoaderUpgrade", null);
	}

	public String getNonLoaderUpgrade() {
		return upgradeFile.getStringProperty("Reset", "NonLoaderUpgrade", null);
	}

	/** Gets the defrag type from the "DefragType" key. If that key is not set, the UnlockStr value is returned. */
	public String getDefragType() {
		// Three-step fallback: DefragType, then UnlockStr, then DEFAULT_UNLOCK_STRING.
		String defragType = upgradeFile.getStringProperty("Defrag", "DefragType", null);
		if (defragType != null)
			return defragType;

		String unlockStr = upgradeFile.getStringProperty("Defrag", "UnlockStr", null);
		if (unlockStr != null)
			return unlockStr;

		return DEFAULT_UNLOCK_STRING;
	}

	/** Gets the defrag type command from the "DefragTypeCmd" key. If that key is not set, the UnlockCmd value is returned. */
	public int getDefragTypeCmd() {
		// -1 serves as the "missing" marker, so a key explicitly set to -1 is treated as absent
		// and falls through to UnlockCmd, then to DEFAULT_UNLOCK_COMMAND (17).
		int defragTypeCmd = upgradeFile.getIntegerProperty("Defrag", "DefragTypeCmd", -1);
		if (defragTypeCmd != -1)
			return defragTypeCmd;

		int unlockCmd = upgradeFile.getIntegerProperty("Defrag", "UnlockCmd", -1);
		if (unlockCmd != -1)
			return unlockCmd;

		return DEFAULT_UNLOCK_COMMAND;
	}

	/** Gets the defrag command from the "DefragCmd" key. */
	public int getDefragCmd() {
		// A forced format returns FORMAT_FLASH_COMMAND whatever DefragCmd says.
		if (this.forceFormat == true)
			return FORMAT_FLASH_COMMAND;

		return upgradeFile.getIntegerProperty("Defrag", "DefragCmd", DEFAULT_DEFRAG_COMMAND);
	}

	/** Sets this file to force the defrag command to become a format. */
	public void forceFormat() {
		this.forceFormat = true;
	}

	public int getDefragTime() {
		return upgradeFile.getIntegerProperty("Defrag", "DefragTime", DEFAULT_DEFRAG_TIME);
	}

	/** Gets the defrag string from the Defrag section. If that is not set,
	 * then a formatting message is returned if the defrag command is a format,
	 * or a defragmenting message if it a normal defrag. */
	public String getDefragString() {
		// The forced check runs first, so a DefragString in the file cannot override the forced
		// format message.
		if (this.forceFormat == true)
			return "Formatting file system";

		String defragString = upgradeFile.getStringProperty("Defrag", "DefragString", null);
		if (defragString != null)
			return defragString;

		// Example: with DefragCmd=15 and no DefragString, isFormat(15) is true and "Formatting
		// file system" is returned. With no DefragCmd, the default 14 gives "Defragmenting file
		// system".
		if (isFormat(this.getDefragCmd()))
			return "Formatting file system";

		return "Defragmenting file system";
	}

	/** Gets the status message command from the Defrag section. If that is not set,
	 * then DEFAULT_STATUS_MESSAGE_COMMAND is returned. */
	public int getStatusMessageCmd() {
		return upgradeFile.getIntegerProperty("Defrag", "StatusMessageCmd", DEFAULT_STATUS_MESSAGE_COMMAND);
	}

	/** Gets the completed string from the Defrag section. If that is not set,then
	 * "format complete" is returned if the defrag command is a format,
	 * or "defrag complete" if it a normal defrag. */
	public String getCompletedStr() {
		// Uses the same precedence as getDefragString: forced flag, then the file's CompletedStr,
		// then a choice made by isFormat(getDefragCmd()).
		if (this.forceFormat == true)
			return "format complete";

		String completedStr = upgradeFile.getStringProperty("Defrag", "CompletedStr", null);
		if (completedStr != null)
			return completedStr;

		if (isFormat(this.getDefragCmd()))
			return "format complete";

		return "defrag complete";
	}

	public boolean isSkipDeletes() {
		return upgradeFile.getBooleanProperty("Misc", "SkipDeletes", false);
	}

	public boolean isFullUpgradeOnly() {
		return upgradeFile.getBooleanProperty("Info", "FullUpgradeOnly", false);
	}

	public String getCRCFilename() {
		// Falls back to DEFAULT_CRC_REMOTE_PATH when the CrcFile section has no "file" key.
		return upgradeFile.getStringProperty("CrcFile", "file", DEFAULT_CRC_REMOTE_PATH);
	}

	public String getModuleName() {
		return upgradeFile.getStringProperty("Info", "ModuleName", null);
	}

	public String getReleaseFile() {
		return upgradeFile.getStringProperty("Info", "ReleaseFile", null);
	}

	public ArrayList<String> getModuleIDs() {
		// Keeps only the entry values, in section order; the keys are dropped.
		ArrayList<String> moduleIds = new ArrayList<String>();

		ArrayList<SectionEntry> moduleIdEntries = this.upgradeFile.getSectionEntries("ModuleID");
		if (moduleIdEntries != null) {
			for (SectionEntry moduleIdEntry : moduleIdEntries)
				moduleIds.add(moduleIdEntry.getStringValue());
		}

		return moduleIds;
	}

	public ArrayList<KeyValuePair> getSaveFiles() {
		// Each pair keeps the entry's key together with its value.
		ArrayList<KeyValuePair> saveFiles = new ArrayList<KeyValuePair>();

		ArrayList<SectionEntry> iniEntries = this.upgradeFile.getSectionEntries("SaveFiles");
		if (iniEntries != null) {
			for (SectionEntry entry : iniEntries)
				saveFiles.add(new KeyValuePair(entry.getKey(), entry.getStringValue()));
		}

		return saveFiles;
	}

	public ArrayList<String> getDeleteFiles() {
		// Values only, in section order; an absent section yields an empty list.
		ArrayList<String> deleteFiles = new ArrayList<String>();

		ArrayList<SectionEntry> iniEntries = this.upgradeFile.getSectionEntries("DeleteFiles");
		if (iniEntries != null) {
			for (SectionEntry entry : iniEntries)
				deleteFiles.add(entry.getStringValue());
		}

		return deleteFiles;
	}

	public ArrayList<String> getDeltaFiles() {
		ArrayList<String> deltaFiles = new ArrayList<String>();

		ArrayList<SectionEntry> iniEntries = this.upgradeFile.getSectionEntries("DeltaFiles");
		if (iniEntries != null) {
			for (SectionEntry entry : iniEntries) {
				deltaFiles.add(entry.getStringValue());
			}
		}

		return deltaFiles;
	}

	public ArrayList<KeyValuePair> getFiles() {
		ArrayList<KeyValuePair> uploadFiles = new ArrayList<KeyValuePair>();

		ArrayList<SectionEntry> iniEntries = this.upgradeFile.getSectionEntries("Files");
		if (iniEntries != null) {
			for (SectionEntry entry : iniEntries) {
				// An entry with an empty key uses its value as both key and value, so an entry
				// with no key and value "a.bin" becomes the pair (a.bin, a.bin).
				if (entry.getKey().equals(""))
					uploadFiles.add(new KeyValuePair(entry.getStringValue(), entry.getStringValue()));
				else
					uploadFiles.add(new KeyValuePair(entry.getKey(), entry.getStringValue()));
			}
		}

		return uploadFiles;
	}

	public ArrayList<KeyValuePair> getCollections() {
		ArrayList<KeyValuePair> collectionFiles = new ArrayList<KeyValuePair>();

		ArrayList<SectionEntry> iniEntries = this.upgradeFile.getSectionEntries("Collections");
		if (iniEntries != null) {
			for (SectionEntry entry : iniEntries) {
				// Same empty-key rule as getFiles, applied to the "Collections" section.
				if (entry.getKey().equals("")) {
					collectionFiles.add(new KeyValuePair(entry.getStringValue(), entry.getStringValue()));
				} else {
					collectionFiles.add(new KeyValuePair(entry.getKey(), entry.getStringValue()));
				}
			}
		}

		return collectionFiles;
	}

	public String getSoftwareVersion() {
		// Both version getters return null when the key is absent.
		return upgradeFile.getStringProperty("Version", "Software", null);
	}

	public String getHardwareVersion() {
		return upgradeFile.getStringProperty("Version", "Hardware", null);
	}

}
