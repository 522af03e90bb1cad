/*
 * Parses a tab-separated key/value license text into a serial, an issue timestamp, a unit type and
 * an option list, then records whether the license is valid and why not. The constructor runs
 * parse and then checks for required fields, so validity is settled once and never changes
 * afterwards. getOptionsString flattens the options against the fixed optionNames order, and
 * isSame compares two valid licenses by unit type, serial, date and that string.
 */
package com.dallerio.controlapplet.ui.licensing;

import com.dallerio.controlapplet.exception.ParseException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NemoLicense implements License {

	public static final String OPT_UPMIX = "UPMIX";
	public static final String OPT_DLBDEC = "DLBDEC";
	public static final String OPT_DLBENCD = "DLBENCD";
	public static final String OPT_DLBENCE = "DLBENCE";
	public static final String OPT_COLOURCORRECTOR = "COLOURCORRECTOR";
	public static final String OPT_LP51 = "LP51";
	public static final String OPT_LP2A = "LP2A";
	public static final String OPT_LP2B = "LP2B";
	public static final String OPT_24HOURDEMO = "24HOURDEMO";

	private static final String[] optionNames = { OPT_UPMIX, OPT_DLBDEC, OPT_DLBENCD, OPT_DLBENCE,
			OPT_COLOURCORRECTOR, OPT_LP51, OPT_LP2A, OPT_LP2B, OPT_24HOURDEMO };
	/**
	 * Matched by index to optionNames for display; the embedded line breaks split each label over
	 * two lines.
	 */
	private static final String[] prettyOptionNames = { "Upmix", "Dolby\n Decode", "Dolby D\n Encode",
			"Dolby E\n Encode", "Color\n Correction", "Loudness\n 5.1", "Loudness\n Stereo A", "Loudness\n Stereo B",
			"Demo" };

	private String text;
	private String boardSN;
	private String unitType;
	private Date timestamp;
	private ArrayList<String> options = new ArrayList<String>();

	private boolean valid;
	private String invalidMessage = "";

	/**
	 * The required-field checks run after parse and overwrite any parse error message, in the
	 * order BOARD_SN, TIMESTAMP, OPT_PROD_TYPE; values read before a failing line are kept.
	 */
	public NemoLicense(String text) {
		this.text = text;
		try {
			parse(text);
			valid = true;
		} catch (ParseException e) {
			valid = false;
			invalidMessage = e.getMessage();
		}
		if (boardSN == null) {
			valid = false;
			invalidMessage = "Missing value for 'BOARD_SN'";
		} else if (timestamp == null) {
			valid = false;
			invalidMessage = "Missing value for 'TIMESTAMP'";
		} else if (unitType == null) {
			valid = false;
			invalidMessage = "Missing value for 'OPT_PROD_TYPE'";
		}
	}

	public String getText() {
		return text;
	}

	public String getSerialNumber() {
		return boardSN;
	}

	public Date getIssueDate() {
		return timestamp;
	}

	public int getEnabledOptionCount() {
		return options.size();
	}

	public boolean isOptionEnabled(String option) {
		return options.contains(option);
	}

	/**
	 * One character per entry of optionNames, in that order, so options outside that list never
	 * show; with only UPMIX and LP2B enabled the result is "100000010".
	 */
	public String getOptionsString() {
		StringBuilder sb = new StringBuilder();
		for (String o : optionNames) {
			if (isOptionEnabled(o)) {
				sb.append("1");
			} else {
				sb.append("0");
			}
		}
		return sb.toString();
	}

	/**
	 * An invalid license never matches, not even itself; options are compared through
	 * getOptionsString, so option names outside optionNames do not affect the result.
	 */
	public boolean isSame(License otherLicense) {
		if (!isValid() || !otherLicense.isValid()) {
			return false;
		}
		return otherLicense.getUnitType().equals(getUnitType())
				&& otherLicense.getSerialNumber().equals(getSerialNumber())
				&& otherLicense.getIssueDate().compareTo(getIssueDate()) == 0
				&& otherLicense.getOptionsString().equals(getOptionsString());
	}

	public LicenseType getLicenseType() {
		return LicenseType.NEMO;
	}

	public boolean isValid() {
		return valid;
	}

	public String getInvalidMessage() {
		return invalidMessage;
	}

	public String getUnitType() {
		return unitType;
	}

	public static String[] getOptionNames() {
		return optionNames;
	}

	public static String[] getPrettyOptionNames() {
		return prettyOptionNames;
	}

	private void parse(String text) throws ParseException {
		String[] lines = text.split("\n");
		for (String line : lines) {
			line = line.trim();
			if (line.equals("")) {
				continue;
			}
			String[] tokens = line.split("\t");
			// Every nonblank line needs exactly one tab between key and value, otherwise the whole
			// license fails to parse.
			if (tokens.length != 2) {
				throw new ParseException("Error in line: " + line);
			} else if (tokens[0].equals("TIMESTAMP")) {
				DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				try {
					timestamp = dateFormat.parse(tokens[1]);
				} catch (java.text.ParseException e) {
					throw new ParseException("Error in line: " + line);
				}
			} else if (tokens[0].equals("BOARD_SN")) {
				boardSN = tokens[1];
			} else if (tokens[0].startsWith("OPT_PROD_TYPE_")) {
				unitType = tokens[0].replace("OPT_PROD_TYPE_", "");
			} else if (tokens[0].startsWith("OPT_")) {
				// The value token is ignored, so a line such as "OPT_LP51\t0" still enables LP51.
				options.add(tokens[0].replace("OPT_", ""));
			}
		}
	}

}
