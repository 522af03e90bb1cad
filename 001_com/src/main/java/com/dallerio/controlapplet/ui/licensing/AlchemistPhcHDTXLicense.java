/*
 * Checks parsed license text against this unit type's rules. Once the superclass accepts the text,
 * the license stays valid only if its options include at least one of the two base options. Unlike
 * the sibling classes, optionNames includes both base options, so the first two digits of
 * getOptionsString show which base options are present. isSame and getLicenseType use those digits
 * and the type tag to tell licenses apart.
 */
package com.dallerio.controlapplet.ui.licensing;

public class AlchemistPhcHDTXLicense extends SnellLicense {
	public static final String BASE50_OPTION = "Alchemist_PhC_HD_TX_50_Base";
    public static final String BASE60_OPTION = "Alchemist_PhC_HD_TX_59_Base";
    public static final String SECOND_OUTPUT_OPTION = "Alchemist_PhC_HD_TX_Second_Output";
    public static final String ACTIVE_FRONT_OPTION = "Active_Front";
    public static final String DOLBYE_1CHANNEL_OPTION = "DolbyE_1_Channel";
    public static final String DOLBYE_2CHANNEL_OPTION = "DolbyE_2_Channel";
    
    /**
     * Index i here lines up with index i of prettyOptionNames and with digit i of the options
     * string, so reordering one array means reordering the other.
     */
    private static final String[] optionNames = new String[] {
    	AlchemistPhcHDTXLicense.BASE50_OPTION,
    	AlchemistPhcHDTXLicense.BASE60_OPTION,
    	AlchemistPhcHDTXLicense.SECOND_OUTPUT_OPTION,
    	AlchemistPhcHDTXLicense.DOLBYE_1CHANNEL_OPTION,
    	AlchemistPhcHDTXLicense.DOLBYE_2CHANNEL_OPTION,
    };
    
    private static final String[] prettyOptionNames = new String[] {
    	"50Hz\n Output",
    	"60Hz\n Output",
    	"Second\n Output",
    	"Dolby E\n [1 Channel]",
    	"Dolby E\n [2 Channel]",
    };
        
    public AlchemistPhcHDTXLicense(String text) {
        super(text);

        // Either base option is enough, and the loop stops at the first one it finds. A license
        // without either gets its own invalid message, unless the superclass already rejected it.
        if (valid) {
            boolean baseValid = false;
                    
            for (String option : options) {
                if (option.equals(AlchemistPhcHDTXLicense.BASE50_OPTION) ||
                	option.equals(AlchemistPhcHDTXLicense.BASE60_OPTION)) {
                    baseValid = true;
                    break;
                }
            }
            
            if(!baseValid) {
                valid = false;
                invalidMessage = "Alchemist Phc HD TX License does not contain a base option";
            }
        }
    }
    
    @Override
    public String getUnitType() {
        return "Alchemist PhC HD TX";
    }

    /**
     * For example, if only the first base option and the second output are enabled, this yields
     * "10100".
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
     * A valid license never matches an invalid one, even if its text is identical, because
     * validity is checked before any field is compared.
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
		return LicenseType.ALCHEMIST_PHC_HD_TX;
	}
    
    public static String[] getOptionNames() {
    	return optionNames;
    }

    public static String[] getPrettyOptionNames() {
    	return prettyOptionNames;
    }
}
