/*
 * Reads a unit's licensed options over the network by fetching one or two parameter values from
 * the element and passing them to the Options class for the license type. readOptions selects both
 * the parameter numbers and the decoding class, and types without a case return null.
 */
package com.dallerio.controlapplet.ui.licensing;

import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.rollcall.jrpclassset.NetworkException;

public class RemoteOptionsReader {

	public Options readOptions(RollCallElement element, LicenseType lt) throws NetworkException, InterruptedException {
		switch (lt) {
		// Both variants are parsed by ThreeGOptions but read their text from different parameters.
		case THREE_G:
			return readThreeGOptions(element, 36995);
		case THREE_Gi:
			return readThreeGOptions(element, 4989);
		case NEMO:
			return readNemoOptions(element);
		case MALCM:
			return readMalcmOptions(element);
		case ALCHEMIST_PHC_HD:
			return readAlchemistPhcHDOptions(element);
		case ALCHEMIST_PHC_HD_TX:
			return readAlchemistPhcHDTXOptions(element);
		case ALCHEMIST_PHC_HD_LIVE:
			return readAlchemistPhcHDLiveOptions(element);
		}
		return null;
	}

	private ThreeGOptions readThreeGOptions(RollCallElement element, int value)
			throws NetworkException, InterruptedException {
		String oldText = element.getValue(value).stringValue;
		return new ThreeGOptions(oldText);
	}

	private NemoOptions readNemoOptions(RollCallElement element) throws NetworkException,
			InterruptedException {
		// The status text and the option bit mask come from two separate reads that NemoOptions
		// combines.
		String upgradeStatus = element.getValue(36996).stringValue;
		int upgradeOptions = element.getValue(36147).numericValue;
		return new NemoOptions(upgradeStatus, upgradeOptions);

	}

	private MalcmOptions readMalcmOptions(RollCallElement element) throws NetworkException,
			InterruptedException {
		// This parameter holds the option mask as decimal text: "24" becomes 24, which enables
		// framerate_converter and logo. Text that is null or not a number leaves the mask at 0.
		ControlEntry entry = element.getValue(62690);
		int valueInt = 0;
		try {
			valueInt = Integer.valueOf(entry.stringValue);
		} catch (NumberFormatException e) {
			// A value that is not a number leaves no option enabled
		}
		return new MalcmOptions(valueInt);
	}

	/**
	 * All three Alchemist readers fetch the same parameter and differ only in the class that
	 * decodes it.
	 */
	private AlchemistPhcHDOptions readAlchemistPhcHDOptions(RollCallElement element) throws
			NetworkException, InterruptedException {
		int options = element.getValue(3814).numericValue;
		return new AlchemistPhcHDOptions(options);
	}

	private AlchemistPhcHDTXOptions readAlchemistPhcHDTXOptions(RollCallElement element) throws
			NetworkException, InterruptedException {
		int options = element.getValue(3814).numericValue;
		return new AlchemistPhcHDTXOptions(options);
	}

	private AlchemistPhcHDLiveOptions readAlchemistPhcHDLiveOptions(RollCallElement element) throws
			NetworkException, InterruptedException {
		int options = element.getValue(3814).numericValue;
		return new AlchemistPhcHDLiveOptions(options);
	}

}
