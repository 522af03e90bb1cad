/*
 * Parses license text through the superclass and then tightens validity: a license the superclass
 * accepts is still rejected unless its option list contains BASE_OPTION. Five other option names,
 * in a fixed order, drive getOptionsString, which gives one 0 or 1 per name. The same order drives
 * the display labels from getPrettyOptionNames. getLicenseType gives the tag that LicenseDatabase
 * and isSame rely on.
 */
package com.dallerio.controlapplet.ui.licensing;

public class AlchemistPhcHDLicense extends SnellLicense {
    public static final String BASE_OPTION = "Alchemist_PhC_HD_Base";
    public static final String HD_OPTION = "HD_Option";
    public static final String ACTIVE_FRONT_OPTION = "Active_Front";
    public static final String TIMECODE_OPTION = "Timecode";
    public static final String FILMTOOLS_OPTION = "FilmTools";
    public static final String DOLBYE_1CHANNEL_OPTION = "DolbyE_1_Channel";
    public static final String DOLBYE_2CHANNEL_OPTION = "DolbyE_2_Channel";
    
    /**
     * The order sets the meaning: digit i of the options string reports optionNames[i], and
     * prettyOptionNames[i] is its label, so both arrays must change together.
     */
    private static final String[] optionNames = new String[] {
    	AlchemistPhcHDLicense.HD_OPTION,
    	AlchemistPhcHDLicense.FILMTOOLS_OPTION,
    	AlchemistPhcHDLicense.TIMECODE_OPTION,
    	AlchemistPhcHDLicense.DOLBYE_1CHANNEL_OPTION,
    	AlchemistPhcHDLicense.DOLBYE_2CHANNEL_OPTION,
    };
    
    private static final String[] prettyOptionNames = new String[] {
    	"High\n Definition I/O",
    	"FilmTools",
    	"Timecode",
    	"Dolby E\n [1 Channel]",
    	"Dolby E\n [2 Channel]",
    };
        
    public AlchemistPhcHDLicense(String text) {
    	super(text);

        // This runs only after the superclass has set valid, options and invalidMessage. A license
        // that is already invalid keeps its own message.
        if (valid) {
            boolean baseValid = false;
                    
            for (String option : options) {
                if(option.equals(AlchemistPhcHDLicense.BASE_OPTION)) {
                    baseValid = true;
                    break;
                }
            }
            
            if(!baseValid) {
                valid = false;
                invalidMessage = "Alchemist Phc HD License does not contain a base option";
            }
        }
    }
    
    @Override
    public String getUnitType() {
        return "Alchemist PhC HD";
    }

    /**
     * Appends one digit per entry of optionNames, in that order. For example, if only the first
     * and third options are enabled, the result is "10100".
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
     * Two licenses match only if both are valid and they share the serial, the issue instant, the
     * options string and the license type. The type check stops a different kind of license from
     * matching just because its digits coincide.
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
		return LicenseType.ALCHEMIST_PHC_HD;
	}
    
    public static String[] getOptionNames() {
    	return optionNames;
    }

    public static String[] getPrettyOptionNames() {
    	return prettyOptionNames;
    }
}
