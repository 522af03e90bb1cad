package com.dallerio.controlapplet.rollcall.upgrade;

import com.dallerio.controlapplet.rollcall.IdConverter;
import com.dallerio.rollcall.jrollfluid.JRCVersionStr;

import java.util.Comparator;

/**
 * Stores all information about a certain release for SFS.<br>
 * This information can be the unit type, its software and hardware version,
 * the installation path, the package name or the release file.
 */
public class ModularRelease {
	/*--------------------+ Variables +----------------------------------*/

	private String unitID;
	private String unitType;
	private String softwareVersion;
	private JRCVersionStr jrcVersion;
	private String hardwareVersion;
	private String installationPath;
	private String packageName;
	private String releaseFile;

	/*-------------------+ Constructors +-------------------------------*/

	public ModularRelease(String unitID) {
		this.unitID = unitID;
	}

	/*--------------------------+ Accessors +----------------------------------*/

	public String getUnitID() {
		return unitID;
	}

	public void setUnitID(String unitID) {
		this.unitID = unitID;
	}

	public String getUnitType() {
		if (unitType == null) {
			// Derived on first use from the numeric unit ID and then cached; a non-numeric ID
			// throws NumberFormatException here.
			unitType = IdConverter.getInstance().convert(Integer.parseInt(unitID));
		}
		return unitType;
	}

	public void setUnitType(String unitType) {
		this.unitType = unitType;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
		// jrcVersion is kept in step with the string, because the comparator and the XML output
		// read jrcVersion.
		this.jrcVersion = convertVersion(softwareVersion);
	}

	// Builds the version string in the form major.minor+alpha.cmdset
	public void setSoftwareVersion(String major, String minor, String alpha, String cmdSet) {
		// Example: "2", "10", "b", "3" gives "2.10b.3".
		softwareVersion = major + "." + minor + alpha + "." + cmdSet;
		this.jrcVersion = convertVersion(softwareVersion);
	}

	public JRCVersionStr getJrcVersion() {
		return jrcVersion;
	}

	public void setSoftwareVersion(JRCVersionStr version) {
		this.jrcVersion = version;
		// version must not be null.
		this.softwareVersion = version.toString();
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}

	public void setHardwareVersion(String hardwareVersion) {
		// An empty hardware version is ignored
		if (hardwareVersion != null) {
			if (hardwareVersion.equals("")) {
				return;
			}
		}
		this.hardwareVersion = hardwareVersion;
	}

	/**
	 * This method determines if another version, such as a hardware or software
	 * packet has the same version number as the one stored in this software
	 * release.
	 * 
	 * @param version the version to be compared with this versions' one
	 * @param hardwareVersion the version of the hardware to be compared with this
	 *          hardware version; if this release has no hardware version, it
	 *          will not be compared
	 * @return true, if the versions have the same value, false otherwise
	 */
	public boolean isSameVersion(String version, String hardwareVersion) {
		// Check to see if the version matches
		if (softwareVersion.equals(version)) {
			// Check to see if they have the same hardware versions
			if (this.hardwareVersion != null && hardwareVersion != null) {
				// If they are the same, we got the same package.
				if (this.hardwareVersion.equals(hardwareVersion)) {
					return true;
				}
			} else if (this.hardwareVersion == null) {
				// A release without a hardware version matches any hardware argument, null
				// included; one with a hardware version never matches a null argument.
				return true;
			}
		}
		return false;
	}

	public String getInstallationDirectory() {
		int lastBackslash = installationPath.lastIndexOf("\\");
		if (lastBackslash >= 0) {
			return installationPath.substring(0, lastBackslash);
		}
		return "";
	}

	public String getInstallation() {
		return installationPath;
	}

	public void setInstallation(String installation) {
		// References to .dallerio are replaced with .snell
		installationPath = installation.replace(".dallerio", ".snell");
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * @return Returns the name of the file, which contains more information about
	 *         this Software Release
	 */
	public String getReleaseFile() {
		return releaseFile;
	}

	/**
	 * Sets the name of the file, which contains more information about this
	 * Software Release
	 * 
	 * @param releaseFile
	 */
	public void setReleaseFile(String releaseFile) {
		// References to .dallerio are replaced with .snell
		this.releaseFile = releaseFile.replace(".dallerio", ".snell");
	}

	/*------------------------+ Methods +-----------------------------------*/

	public String toString() {
		if (hardwareVersion == null) {
			return softwareVersion;
		}
		return softwareVersion + "  " + hardwareVersion;
	}

	public static Comparator getComparator() {
		return new ModularReleaseComparator();
	}

	private static JRCVersionStr convertVersion(String version) {
		JRCVersionStr jrcVersion = new JRCVersionStr();
		String[] parts = version.split("\\.");
		// Any string that is not exactly three dot-separated parts leaves the default version. The
		// last character of the middle part is the alpha, e.g. "10b" gives minor 10 and alpha 'b'.
		if (parts.length == 3) {
			// Major and cmdset version are already set up
			// Minor version is after the period up to the letter
			String minor = parts[1].substring(0, parts[1].length() - 1);
			// Alpha version is just the one letter
			Character alpha = parts[1].charAt(parts[1].length() - 1);
			try {
				jrcVersion.setVersion(Integer.parseInt(parts[0]), Integer.parseInt(minor), alpha, Integer.parseInt(parts[2]));
			} catch (NumberFormatException ex) {
				// The version parts aren't numbers; keep the default version
			}
		}
		return jrcVersion;
	}

	/*----------------------------+ Inner Classes +---------------------------*/

	/**
	 * Class to compare two ModularReleases, so that the newest version comes
	 * first in a list of software releases.<br>
	 * If a ModularRelease has a newer version than the other one, the release
	 * comes always first.
	 */
	private static class ModularReleaseComparator implements Comparator {
		/**
		 * Newest first. Fields are compared as major, minor, cmdset, then alpha, so cmdset
		 * outranks alpha.
		 */
		public int compare(Object arg0, Object arg1) {
			if (arg0 instanceof ModularRelease && arg1 instanceof ModularRelease) {
				ModularRelease m1 = (ModularRelease) arg0;
				ModularRelease m2 = (ModularRelease) arg1;
				JRCVersionStr version1 = m1.getJrcVersion();
				JRCVersionStr version2 = m2.getJrcVersion();
				// Compare major
				if (version1.getMajor() > version2.getMajor()) {
					return -1;
				} else if (version1.getMajor() < version2.getMajor()) {
					return 1;
				}
				// Compare minor
				if (version1.getMinor() > version2.getMinor()) {
					return -1;
				} else if (version1.getMinor() < version2.getMinor()) {
					return 1;
				}
				// Compare cmdset
				if (version1.getCmdSet() > version2.getCmdSet()) {
					return -1;
				} else if (version1.getCmdSet() < version2.getCmdSet()) {
					return 1;
				}
				// Compare alpha
				if (version1.getAlpha() > version2.getAlpha()) {
					return -1;
				} else if (version1.getAlpha() < version2.getAlpha()) {
					return 1;
				}
				// Okay, the versions must be equal...
				return 0;
			}
			return -1;
		}
	}
}
