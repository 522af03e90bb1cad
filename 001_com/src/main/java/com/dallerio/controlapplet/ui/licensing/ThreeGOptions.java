/*
 * Turns the options text read from a unit into a list of enabled 3G option names, plus
 * license-present and license-valid flags. Two fixed failure texts, matched ignoring case, mark
 * the license as missing or bad; any other text counts as a present, valid license.
 */
package com.dallerio.controlapplet.ui.licensing;

import java.util.ArrayList;

public class ThreeGOptions implements Options {

    private ArrayList<String> options = new ArrayList<String>();
    private boolean licensePresent;
    private boolean licenseValid;
    private String invalidMessage;

    public ThreeGOptions(String optionString) {
        // The base option is added before any test, so isEnabled reports it as enabled even for
        // the two failure texts.
        options.add(ThreeGLicense.BASE_OPTION);
        if (optionString.equalsIgnoreCase("FAIL: No File")) {
            licensePresent = false;
            licenseValid = false;
            invalidMessage = "Missing license file";
        } else if (optionString.equalsIgnoreCase("FAIL: Bad File")) {
            licensePresent = true;
            licenseValid = false;
            invalidMessage = "Invalid license file";
        } else {
            // These are case-sensitive substring tests, so the order and separators in the text do
            // not matter: "3G,ADEL" enables 3G and ADEL but not FRAMESYNC.
            if (optionString.contains(ThreeGLicense.THREEG_OPTION)) {
                options.add(ThreeGLicense.THREEG_OPTION);
            }
            if (optionString.contains(ThreeGLicense.FRAMESYNC_OPTION)) {
                options.add(ThreeGLicense.FRAMESYNC_OPTION);
            }
            if (optionString.contains(ThreeGLicense.ADEL_OPTION)) {
                options.add(ThreeGLicense.ADEL_OPTION);
            }
            licensePresent = true;
            licenseValid = true;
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
