/*
 * Decodes an integer bit mask into the list of option names it enables and answers isEnabled by
 * membership in that list. The license is always reported as present and valid, and there is no
 * invalid message.
 */
package com.dallerio.controlapplet.ui.licensing;

import java.util.ArrayList;

public class AlchemistPhcHDLiveOptions implements Options {
    private ArrayList<String> options = new ArrayList<String>();

    /**
     * Only bits 0x04, 0x08, 0x10, 0x100 and 0x200 are read, and any other bits are ignored. For
     * example, 0x300 enables the second-output and SD options.
     */
    public AlchemistPhcHDLiveOptions(int licenseBits) {
        if ((licenseBits & 0x04) > 0)
            options.add(AlchemistPhcHDLiveLicense.DOLBYE_1CHANNEL_OPTION);
        if ((licenseBits & 0x08) > 0)
            options.add(AlchemistPhcHDLiveLicense.TIMECODE_OPTION);
        if ((licenseBits & 0x10) > 0)
            options.add(AlchemistPhcHDLiveLicense.DOLBYE_2CHANNEL_OPTION);
        if ((licenseBits & 0x100) > 0)
            options.add(AlchemistPhcHDLiveLicense.SECOND_OUTPUT_OPTION);
        if ((licenseBits & 0x200) > 0)
            options.add(AlchemistPhcHDLiveLicense.SD_OPTION);
    }
    
    @Override
    public String getInvalidMessage() {
        return null;
    }

    @Override
    public boolean isEnabled(String optionName) {
        return options.contains(optionName);
    }

    @Override
    public boolean isLicensePresent() {
        return true;
    }

    @Override
    public boolean isLicenseValid() {
        return true;
    }
}
