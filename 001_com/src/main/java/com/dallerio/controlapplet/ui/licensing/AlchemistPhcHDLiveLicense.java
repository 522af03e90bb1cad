/*
 * Turns license text into a license for the unit type that getUnitType returns, using the
 * superclass for parsing. After that, it marks the license invalid unless BASE_OPTION is among the
 * parsed options. The five names in optionNames set the order of the 0/1 digits from
 * getOptionsString and of the labels from getPrettyOptionNames. isSame and getLicenseType let
 * LicenseDatabase and callers tell stored licenses apart.
 */
package com.dallerio.controlapplet.ui.licensing;

public class AlchemistPhcHDLiveLicense extends SnellLicense {
    public static final String BASE_OPTION = "Alchemist_PhC_HD_Live_Base";
    public static final String SD_OPTION = "SD_Option";
    public static final String ACTIVE_FRONT_OPTION = "Active_Front";
    public static final String TIMECODE_OPTION = "Timecode";
    public static final String SECOND_OUTPUT_OPTION = "Alchemist_PhC_HD_Live_Second_Output";
    public static final String DOLBYE_1CHANNEL_OPTION = "DolbyE_1_Channel";
    public static final String DOLBYE_2CHANNEL_OPTION = "DolbyE_2_Channel";
    
    /**
     * Keep this array and prettyOptionNames the same length and order: index i of each refers to
     * the same option, and digit i of the options string reports it.
     */
    private static final String[] optionNames = new String[] {
    	AlchemistPhcHDLiveLicense.SD_OPTION,
    	AlchemistPhcHDLiveLicense.SECOND_OUTPUT_OPTION,
    	AlchemistPhcHDLiveLicense.TIMECODE_OPTION,
    	AlchemistPhcHDLiveLicense.DOLBYE_1CHANNEL_OPTION,
    	AlchemistPhcHDLiveLicense.DOLBYE_2CHANNEL_OPTION,
    };
    
    private static final String[] prettyOptionNames = new String[] {
    	"Standard\n Definition I/O",
    	"Secondary\n Output",
    	"Timecode",
    	"Dolby E\n [1 Channel]",
    	"Dolby E\n [2 Channel]",
    };
        
    public AlchemistPhcHDLiveLicense(String text) {
        super(text);

        // The base-option check is skipped when the superclass has already rejected the text, so
        // its invalidMessage is not overwritten.
        if (valid) {
            boolean baseValid = false;
                    
            for (String option : options) {
                if(option.equals(AlchemistPhcHDLiveLicense.BASE_OPTION)) {
                    baseValid = true;
                    break;
                }
            }
            
            if(!baseValid) {
                valid = false;
                invalidMessage = "Alchemist Phc HD Live License does not contain a base option";
            }
        }
    }
    
    @Override
    public String getUnitType() {
        return "Alchemist PhC HD Live";
    }

    /**
     * Gives one character per option name, '1' when enabled and '0' otherwise. For example, if
     * only the SD and timecode options are enabled, the result is "10100".
     */
    @Override
    public String getOptionsString() {
        StringBuilder builder = new StringBuilder();
        
        for (String name : optionNames) {
            builder.append(isOptionEnabled(name) ? "1" : "0");
        }
        
        return builder.toString();
    }
    
    
    /**
     * Returns false if either license is invalid. Otherwise all four fields must agree, and issue
     * dates are compared by instant through compareTo.
     */
    @Override
    public boolean isSame(License license) {
        if (!isValid() || !license.isValid())
        	return false;
        
        return license.getSerialNumber().equals(getSerialNumber()) &&
        		license.getIssueDate().compareTo(getIssueDate()) == 0 &&
        		license.getOptionsString().equals(this.getOptionsString()) &&
        		license.getLicenseType() == getLicenseType();
    }
    
    @Override
	public LicenseType getLicenseType() {
		return LicenseType.ALCHEMIST_PHC_HD_LIVE;
	}
    
    public static String[] getOptionNames() {
    	return optionNames;
    }

    public static String[] getPrettyOptionNames() {
    	return prettyOptionNames;
    }
}
