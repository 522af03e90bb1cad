/*
 * Turns a bit mask read from a unit into a list of option names, which isEnabled then looks up by
 * exact string. The license flags are fixed at present and valid, and the invalid message stays
 * null.
 */
package com.dallerio.controlapplet.ui.licensing;

import java.util.ArrayList;

public class MalcmOptions implements Options {

	private ArrayList<String> options = new ArrayList<String>();
	private boolean licensePresent = true;
	private boolean licenseValid = true;
	private String invalidMessage;

	/**
	 * Each of the low ten bits adds one name in bit order, and higher bits are ignored; for
	 * example 0x18 adds "framerate_converter" and "logo", and 0 leaves the list empty.
	 */
	public MalcmOptions(int values) {
		if ((values & 0x01) > 0) {
			options.add("dolby_decoder");
		}
		if ((values & 0x02) > 0) {
			options.add("dolby_e_encoder");
		}
		if ((values & 0x04) > 0) {
			options.add("dolby_d_encoder");
		}
		if ((values & 0x08) > 0) {
			options.add("framerate_converter");
		}
		if ((values & 0x10) > 0) {
			options.add("logo");
		}
		if ((values & 0x20) > 0) {
			options.add("motion_processing");
		}
		if ((values & 0x40) > 0) {
			options.add("noise_reducer");
		}
		if ((values & 0x80) > 0) {
			options.add("side_bar_key");
		}
		if ((values & 0x100) > 0) {
			options.add("cadence_control_lfr");
		}
		if ((values & 0x200) > 0) {
			options.add("loudness");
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
