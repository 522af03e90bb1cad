/*
 * Derives license presence, validity and enabled options for a unit from a status string and a bit
 * mask, using the same option names as NemoLicense.
 */
package com.dallerio.controlapplet.ui.licensing;

import java.util.ArrayList;

public class NemoOptions implements Options {

	private ArrayList<String> options = new ArrayList<String>();
	private boolean licensePresent;
	private boolean licenseValid;
	private String invalidMessage;

	public NemoOptions(String upgradeStatus, int upgradeOptions) {
		// The exact status "FAIL:No File" (case ignored) means no license; any other status
		// lacking "OK" (case-sensitive) is a present but invalid license whose message is the
		// status itself.
		if (upgradeStatus.equalsIgnoreCase("FAIL:No File")) {
			licensePresent = false;
			licenseValid = false;
			invalidMessage = "Missing license file";
		} else if (!upgradeStatus.contains("OK")) {
			licensePresent = true;
			licenseValid = false;
			invalidMessage = upgradeStatus;
		} else {
			licensePresent = true;
			licenseValid = true;
		}

		// Options are decoded whatever the status; for example 0x60 adds LP51 and LP2A, and bits
		// above 0x100 are ignored.
		if ((upgradeOptions & 0x01) > 0) {
			options.add(NemoLicense.OPT_UPMIX);
		}
		if ((upgradeOptions & 0x02) > 0) {
			options.add(NemoLicense.OPT_DLBDEC);
		}
		if ((upgradeOptions & 0x04) > 0) {
			options.add(NemoLicense.OPT_DLBENCD);
		}
		if ((upgradeOptions & 0x08) > 0) {
			options.add(NemoLicense.OPT_DLBENCE);
		}
		if ((upgradeOptions & 0x10) > 0) {
			options.add(NemoLicense.OPT_COLOURCORRECTOR);
		}
		if ((upgradeOptions & 0x20) > 0) {
			options.add(NemoLicense.OPT_LP51);
		}
		if ((upgradeOptions & 0x40) > 0) {
			options.add(NemoLicense.OPT_LP2A);
		}
		if ((upgradeOptions & 0x80) > 0) {
			options.add(NemoLicense.OPT_LP2B);
		}
		if ((upgradeOptions & 0x100) > 0) {
			options.add(NemoLicense.OPT_24HOURDEMO);
		}

	}

	public boolean isEnabled(String option) {
		return options.contains(option);
	}

	public boolean isLicensePresent() {
		return licensePresent;
	}

	public boolean isLicenseValid() {
		return licenseValid;
	}

	public String getInvalidMessage() {
		return invalidMessage;
	}

}
