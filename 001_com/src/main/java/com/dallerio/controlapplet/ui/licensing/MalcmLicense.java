/*
 * Holds one 30 Series conversion license parsed from key=value text lines, giving its serial
 * number, unit type, issue date and the enabled options. The constructor parses the text and then
 * records whether the license is valid and why not, instead of throwing. The static option name
 * arrays drive both the table columns and the order of getOptionsString, which isSame uses to
 * compare two licenses.
 */
package com.dallerio.controlapplet.ui.licensing;

import com.dallerio.controlapplet.exception.ParseException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MalcmLicense implements License {
	public static final String OPT_LC = "framerate_converter";
	public static final String OPT_MC = "motion_processing";
	public static final String OPT_LOG = "logo";
	public static final String OPT_NR = "noise_reducer";
	public static final String OPT_SBK = "side_bar_key";
	public static final String OPT_LFR = "cadence_control_lfr";
	public static final String OPT_LOUDJ = "loudness";
	public static final String OPT_DBD = "dolby_decoder";
	public static final String OPT_DBED = "dolby_d_encoder";
	public static final String OPT_DBEE = "dolby_e_encoder";
	/**
	 * Order matters: it fixes the table column order and the bit order of getOptionsString, and
	 * parsing tests the names in this order by prefix.
	 */
	private static final String[] optionNames = {OPT_LC, OPT_MC, OPT_LOG, OPT_NR, OPT_SBK, OPT_LFR, OPT_LOUDJ, OPT_DBD, OPT_DBED, OPT_DBEE};
	/**
	 * Display headers, one per entry of optionNames at the same index; each line feed becomes a
	 * header line break.
	 */
	private static final String[] prettyOptionNames = {"Linear FR\n Conversion", "Motion Adaptive\n FR Conversion", "Logo\n Generation", "Noise\n Reduction", "Sidebar\n Keyer", "Cadence\n + Low FR", "Loudness", "Dolby\n Decode", "Dolby D\n Encode", "Dolby E\n Encode"};
	/**
	 * Internal names of options whose key was set to True, in the order they appear in the text.
	 */
	private ArrayList<String> options = new ArrayList<String>();
	private String boardSN, unitType, text;
    private Date timestamp;
    private boolean valid;
    private String invalidMessage = "";

	/**
	 * Never throws on bad text: a parse error and any missing required value both leave the object
	 * built but marked invalid, with a reason in invalidMessage.
	 */
	public MalcmLicense(String licenseText) {
        text = licenseText;
        try {
			parse(licenseText);
            valid = true;
		} catch (ParseException ex) {
            valid = false;
            invalidMessage = ex.getMessage();
        }
		//License String may not have been parsed but didn't generate an error so check for missing values.
		if (boardSN == null) {
            valid = false;
            invalidMessage = "Missing value for 'SERIAL_NUMBER'";
        } else if (timestamp == null) {
            valid = false;
            invalidMessage = "Missing value for 'DATE'";
        } else if (unitType == null) {
            valid = false;
            invalidMessage = "Missing value for 'SNELL_UNIT_TYPE'";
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

    public boolean isOptionEnabled(String optionName) {
        return options.contains(optionName);
    }

    /**
     * One character per option in optionNames order, e.g. only logo and loudness enabled gives
     * "0010001000".
     */
    public String getOptionsString() {
        StringBuilder builder = new StringBuilder();
        for (String optionName : optionNames) {
            builder.append(isOptionEnabled(optionName) ? "1" : "0");
        }
        return builder.toString();
    }

    /**
     * Two licenses match only when both are valid and agree on unit type, serial, exact issue time
     * and enabled options; an invalid license matches nothing, not even itself.
     */
    public boolean isSame(License license) {
        if(isValid() && license.isValid()) {
            return license.getUnitType().equals(getUnitType()) && license.getSerialNumber().equals(getSerialNumber()) && license.getIssueDate().compareTo(getIssueDate()) == 0 && license.getOptionsString().equals(getOptionsString());
        }
        return false;
    }

    public LicenseType getLicenseType() {
        return LicenseType.MALCM;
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
	
	/**
	 * Fills boardSN, timestamp, unitType and options from the text; a key that is never present
	 * leaves its field null, which the constructor then catches.
	 */
	private void parse(String licenseText) throws ParseException {
		String[] parts = null;
		String[] lines = licenseText.split("\n");
		for(String line : lines) {
			line = line.trim();
            if (line.equals("")) continue;
            // Quote marks are removed before splitting, so a line like DATE='value' is read the
            // same as DATE=value.
            line = line.replace("'", "").replace("'", "");
            parts = line.split("=");
            // A line with nothing after the equals sign, such as "SERIAL_NUMBER=", splits into one
            // part and stops the parse; with "A=B=C" only "B" is used as the value.
            if(parts.length < 2) throw new ParseException("Error in line: " + line);
            
            if(parts[0].equals("DATE")) {
            	// Dates must look like two-digit day, three-letter month, four-digit year, a dash,
            	// then hours:minutes:seconds; any other form ends the parse.
            	DateFormat formatter = new SimpleDateFormat("ddMMMyyyy-HH:mm:ss");
            	try {
            		timestamp = formatter.parse(parts[1]);
                } catch (java.text.ParseException ex) {
                    throw new ParseException("Error in line: " + line);
                }
            } else if(parts[0].equals("SERIAL_NUMBER")) {
            	boardSN = parts[1];
            } else if(parts[0].equals("SNELL_UNIT_TYPE")) {
            	unitType = parts[1];
            } else {
            	//Option must be defined
            	String keyName = parts[0];
            	String value = parts[1];
            	for (String optionName : optionNames) {
            		// Keys are matched by prefix and the value must be exactly "True", so
            		// "logo_enable=True" enables logo, while "logo=true" and unknown keys are
            		// ignored; a repeated key adds the name again and raises
            		// getEnabledOptionCount.
            		if(keyName.startsWith(optionName) && value.equals("True")) {
            			options.add(optionName);
            			break;
            		}
            	}
            }
		}
	}
}
