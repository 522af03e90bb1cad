/*
 * Adds 3G-specific checks and fields to a license the superclass has read. The SDHD base option
 * must be present, and a numeric BoardID must be given, which IdConverter turns into a unit type.
 * The three optional features are encoded as a fixed-order bit string, and isSame uses that string
 * to decide whether two valid licenses are the same one.
 */
package com.dallerio.controlapplet.ui.licensing;

import com.dallerio.controlapplet.rollcall.IdConverter;

public class ThreeGLicense extends SnellLicense {

    public static final String BASE_OPTION = "SDHD";
    public static final String THREEG_OPTION = "3G";
    public static final String FRAMESYNC_OPTION = "FRAMESYNC";
    public static final String ADEL_OPTION = "ADEL";

    /**
     * The order of this array fixes the character positions in getOptionsString. prettyOptionNames
     * must keep the same order, because UnitLicenseDialog indexes both arrays with one index.
     */
    private static final String[] optionNames = new String[] {THREEG_OPTION, FRAMESYNC_OPTION, ADEL_OPTION};
    private static final String[] prettyOptionNames = new String[] {"3G", "Frame Sync", "Absolute Delay"};

    private String unitType;

    public ThreeGLicense(String file) {
        super(file);
        // These checks run only when the superclass left the license valid. Each failure clears
        // valid and replaces invalidMessage, so a later failure overwrites an earlier message.
        if (valid) {
            boolean foundBaseOption = false;
            for (String option : options) {
                if (option.equals(BASE_OPTION)) {
                    foundBaseOption = true;
                    break;
                }
            }
            if (foundBaseOption == false) {
                valid = false;
                invalidMessage = "3G License does not contain a base option";
            }

            if (optionIDs.containsKey("BoardID")) {
                try {
                    // A non-numeric BoardID such as "A1" lands in the catch, which marks the
                    // license invalid and sets unitType to "Unknown".
                    int id = Integer.parseInt(optionIDs.get("BoardID"));
                    unitType = IdConverter.getInstance().convert(id);
                } catch (NumberFormatException e) {
                    unitType = "Unknown";
                    valid = false;
                    invalidMessage = "3G License does not contain a valid 'BoardID'";
                }
            } else {
                unitType = "Unknown";
                valid = false;
                invalidMessage = "3G License does not contain a 'BoardID'";
            }
        }
    }

    @Override
    public String getUnitType() {
        return unitType;
    }

    public void setUnitType(String unitType) {
        this.unitType = unitType;
    }

    @Override
    public String getOptionsString() {
        // Builds one character per entry of optionNames, '1' if enabled: with 3G and ADEL enabled
        // but not FRAMESYNC, the result is "101".
        StringBuilder buf = new StringBuilder();

        for (String optionName : optionNames) {
            if (isOptionEnabled(optionName)) {
                buf.append("1");
            } else {
                buf.append("0");
            }
        }
        return buf.toString();
    }

    @Override
    public boolean isSame(License aLicense) {
        // Two licenses match only if both are valid and their serial, issue date and option string
        // all agree; an invalid license never matches, not even itself.
        if (isValid() && aLicense.isValid()) {
            return aLicense.getSerialNumber().equals(getSerialNumber()) &&
                    aLicense.getIssueDate().compareTo(getIssueDate()) == 0 &&
                    aLicense.getOptionsString().equals(getOptionsString());
        }
        return false;
    }

    @Override
    public LicenseType getLicenseType() {
        return LicenseType.THREE_G;
    }

    public static String[] getOptionNames() {
        return optionNames;
    }

    public static String[] getPrettyOptionNames() {
        return prettyOptionNames;
    }
}
