/*
 * Describes one unit type's backup and restart abilities, derived in the constructor from numeric
 * codes. The technology code sets memory support, the memory directory, the restart rule and
 * command-set tolerance, and license codes map to LicenseType values. BackupManager uses
 * isMemorySupported, getMemoryDirectory, getTechnologyType and getSerialCmdNum to decide how a
 * unit is saved and restored. getRestartRequired answers from the restart rule, which
 * setConditionalRestart can replace with a version threshold.
 */
package com.dallerio.controlapplet.rollcall.backup;

import com.dallerio.controlapplet.ui.licensing.LicenseType;

import java.util.ArrayList;

public class IdInfoEntry implements Cloneable {

	/**
	 * Public technology families; the constructor maps codes 1 to 6 onto them in declared order.
	 */
	public static enum TechnologyType {
		NA, LOBS, KOS, FUGUE, SOS, VISTEK
	};

	/**
	 * ALWAYS and NEVER answer getRestartRequired directly; CONDITIONAL_ON_VERSION compares against
	 * the stored major, minor and cmdset.
	 */
	private static enum RestartType {
		ALWAYS, NEVER, CONDITIONAL_ON_VERSION
	}

	private TechnologyType technologyType;
	private boolean memorySupported;
	private String memoryDirectory;
	/**
	 * Left null for NA, SOS, VISTEK and unknown codes, since only LOBS, KOS and FUGUE set it in
	 * the constructor.
	 */
	private RestartType restartRequired;
	private boolean cmdSetTolerant;
	private boolean cloningSupported;

	private String unitId;

	private int serialCmdNum;
	private int restartCmdNum;
	private int hardwareCmdNum;
	private int controllerStateCmdNum;

	private ArrayList<FactoryDataItem> factoryData;
	private ArrayList<String> compatibleUnits;
	private ArrayList<String> upgradeCompatibleUnits;
	/**
	 * Starts empty and is filled by the constructor; license codes outside 1 to 7 add nothing.
	 */
	private ArrayList<LicenseType> licenseTypes = new ArrayList<LicenseType>();

	private String timestampFile;

	// Version threshold used when the restart is conditional on version
	private int major, minor, cmdset;

	/**
	 * licenseTypes must not be null because it is iterated; factoryData and the unit lists are
	 * kept by reference as passed in.
	 */
	public IdInfoEntry(String unitId, int technologyType, int serialCmdNum,
			int restartCmdNum, int hardwareCmdNum, int controllerStateCmdNum,
			ArrayList<FactoryDataItem> factoryData, boolean cloning,
			boolean memory, ArrayList<String> compatibleUnits,
			ArrayList<String> upgradeCompatibleUnits, String timestampFile,
			ArrayList<Integer> licenseTypes) {
		this.unitId = unitId;
		this.serialCmdNum = serialCmdNum;
		this.restartCmdNum = restartCmdNum;
		this.hardwareCmdNum = hardwareCmdNum;
		this.controllerStateCmdNum = controllerStateCmdNum;
		this.factoryData = factoryData;
		this.compatibleUnits = compatibleUnits;
		this.upgradeCompatibleUnits = upgradeCompatibleUnits;
		this.cloningSupported = cloning;
		this.timestampFile = timestampFile;
		// Set license types
		for (Integer type : licenseTypes) {
			switch (type.intValue()) {
			case 1: // 3G
				this.licenseTypes.add(LicenseType.THREE_G);
				break;
			case 2: // 3Gi
				this.licenseTypes.add(LicenseType.THREE_Gi);
				break;
			case 3: // NEMO
				this.licenseTypes.add(LicenseType.NEMO);
				break;
			case 4: // ALCHEMIST_PHC_HD
				this.licenseTypes.add(LicenseType.ALCHEMIST_PHC_HD);
				break;
			case 5: // ALCHEMIST_PHC_HD_TX
				this.licenseTypes.add(LicenseType.ALCHEMIST_PHC_HD_TX);
				break;
			case 6: // ALCHEMIST_HD_3G
				this.licenseTypes.add(LicenseType.ALCHEMIST_HD_3G);
				break;
			case 7: // MALCM
				this.licenseTypes.add(LicenseType.MALCM);
			}
		}

		// The memory flag passed in applies only to LOBS and KOS; every other code sets
		// memorySupported to false, and an unknown code also leaves technologyType null.
		switch (technologyType) {
		case 1: // NA
			this.technologyType = TechnologyType.NA;
			this.memorySupported = false;
			break;
		case 2: // LOBS
			this.technologyType = TechnologyType.LOBS;
			this.memorySupported = memory;
			this.memoryDirectory = "../rewr";
			this.restartRequired = RestartType.ALWAYS;
			this.cmdSetTolerant = true;
			break;

		case 3: // KOS
			this.technologyType = TechnologyType.KOS;
			this.memorySupported = memory;
			this.memoryDirectory = "../nvram";
			this.restartRequired = RestartType.ALWAYS;
			this.cmdSetTolerant = false;
			break;

		case 4: // Fugue
			this.technologyType = TechnologyType.FUGUE;
			this.memorySupported = false;
			this.memoryDirectory = "nvram";
			this.restartRequired = RestartType.NEVER;
			this.cmdSetTolerant = true;
			break;

		case 5: // SOS
			this.technologyType = TechnologyType.SOS;
			this.memorySupported = false;
			break;

		case 6: // VISTEK
			this.technologyType = TechnologyType.VISTEK;
			this.memorySupported = false;
			// VISTEK sets the serial and restart command numbers to 0, whatever values were passed
			// in.
			this.serialCmdNum = 0;
			this.restartCmdNum = 0;
			break;

		default:
			this.memorySupported = false;
			break;
		}
	}

	/**
	 * Switches the rule to CONDITIONAL_ON_VERSION with the given threshold; being protected, only
	 * this package or subclasses can call it.
	 */
	protected void setConditionalRestart(int major, int minor, int cmdset) {
		this.major = major;
		this.minor = minor;
		this.cmdset = cmdset;
		this.restartRequired = RestartType.CONDITIONAL_ON_VERSION;
	}
	
	@Override
	protected IdInfoEntry clone() {
		try {
			return (IdInfoEntry)super.clone();
		}
		catch (CloneNotSupportedException exception) {
			return null;
		}
	}
	

	public TechnologyType getTechnologyType() {
		return technologyType;
	}

	public boolean isMemorySupported() {
		return memorySupported;
	}

	public int getSerialCmdNum() {
		return serialCmdNum;
	}

	public int getHardwareCmdNum() {
		return hardwareCmdNum;
	}

	public int getRestartCmdNum() {
		return restartCmdNum;
	}

	public String getMemoryDirectory() {
		return memoryDirectory;
	}

	/**
	 * Under the conditional rule, restart is needed when the given version is below the threshold,
	 * comparing major, then minor, then cmdset. With a threshold of 2.5.10, version 2.5.9 gives
	 * true, 2.6.0 gives false and 2.5.10 gives false. With no rule set, the comparison runs
	 * against fields still at 0, so non-negative versions give false.
	 */
	public boolean getRestartRequired(int major, int minor, int cmdset) {
		boolean restart = false;

		if (restartRequired == RestartType.ALWAYS) {
			restart = true;
		} else if (restartRequired == RestartType.NEVER) {
			restart = false;
		} else // Need to do extra checking
		{
			if (this.major > major)
				restart = true;
			else if (this.major < major)
				restart = false;
			else if (this.minor > minor)
				restart = true;
			else if (this.minor < minor)
				restart = false;
			else if (this.cmdset > cmdset)
				restart = true;
			else
				restart = false;
		}

		return restart;
	}

	/**
	 * Returns the threshold as "major.minor.cmdset", e.g. "2.5.10", only under the conditional
	 * rule; otherwise it returns an empty string.
	 */
	public String getAutoMemoryRereadVersion() {
		if (restartRequired == RestartType.CONDITIONAL_ON_VERSION)
			return String.valueOf(major) + "." + String.valueOf(minor) + "."
					+ String.valueOf(cmdset);
		else
			return "";
	}

	public boolean isCmdSetTolerant() {
		return cmdSetTolerant;
	}

	public boolean isCloningSupported() {
		return cloningSupported;
	}

	public ArrayList<FactoryDataItem> getFactoryData() {
		return factoryData;
	}

	public String getTimestampFile() {
		return timestampFile;
	}

	/**
	 * True for the entry's own unit ID or any ID in compatibleUnits; with a null list, only the
	 * entry's own ID matches.
	 */
	public boolean isCompatibleWith(String unitID) {
		boolean compatible = false;

		if (unitID.equals(this.unitId))
			compatible = true;
		else if (compatibleUnits != null)
			compatible = compatibleUnits.contains(unitID);

		return compatible;
	}

	public ArrayList<String> getCompatibleUnits() {
		return compatibleUnits;
	}

	public ArrayList<String> getUpgradeCompatibleUnits() {
		return upgradeCompatibleUnits;
	}

	public ArrayList<LicenseType> getLicenseTypes() {
		return licenseTypes;
	}

	/**
	 * A unit counts as a router controller when its controller state command number is positive.
	 */
	public boolean isRouterController() {
		return controllerStateCmdNum > 0;
	}

	public int getControllerStateCmdNum() {
		return this.controllerStateCmdNum;
	}

	/**
	 * Multi-line dump of the ID, memory location, restart rule and tolerance, then one line per
	 * factory read/write pair, and a license line only when at least one license exists.
	 */
	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Unit ID = ");
		stringBuilder.append(unitId);
		stringBuilder.append("\nMemory location = ");
		stringBuilder.append(memoryDirectory);
		stringBuilder.append("\nRestart required = ");
		stringBuilder.append(restartRequired);
		stringBuilder.append("\nCommand set tolerant = ");
		stringBuilder.append(cmdSetTolerant);
		if (factoryData != null) {
			for (FactoryDataItem factoryDataItem : factoryData) {
				stringBuilder.append("\nRead / Write pair = ");
				stringBuilder.append(factoryDataItem.getReadCommand());
				stringBuilder.append(" / ");
				stringBuilder.append(factoryDataItem.getWriteCommand());
			}
		}

		if (licenseTypes.size() > 0) {
			stringBuilder.append("\nLicense Types = ");

			for (LicenseType licence : licenseTypes) {
				stringBuilder.append(licence).append(" ");
			}
		}

		return stringBuilder.toString();
	}
}
