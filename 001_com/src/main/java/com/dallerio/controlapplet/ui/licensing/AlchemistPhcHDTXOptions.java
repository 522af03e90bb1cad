/*
 * Maps a bit mask to this unit type's option names and answers isEnabled from that list. It
 * reports the license as always present and valid.
 */
package com.dallerio.controlapplet.ui.licensing;

import java.util.ArrayList;

public class AlchemistPhcHDTXOptions implements Options {
    private ArrayList<String> options = new ArrayList<String>();

    /**
     * Bits 0x02 and 0x04 select the two base options, 0x10 selects the second output, and 0x20 and
     * 0x40 select the one-channel and two-channel options. For example, 0x06 enables both base
     * options.
     */
    public AlchemistPhcHDTXOptions(int licenseBits) {
        if ((licenseBits & 0x02) > 0)
            options.add(AlchemistPhcHDTXLicense.BASE50_OPTION);
        if ((licenseBits & 0x04) > 0)
            options.add(AlchemistPhcHDTXLicense.BASE60_OPTION);
        if ((licenseBits & 0x10) > 0)
            options.add(AlchemistPhcHDTXLicense.SECOND_OUTPUT_OPTION);
        if ((licenseBits & 0x20) > 0)
            options.add(AlchemistPhcHDTXLicense.DOLBYE_1CHANNEL_OPTION);
        if ((licenseBits & 0x40) > 0)
            options.add(AlchemistPhcHDTXLicense.DOLBYE_2CHANNEL_OPTION);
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

    @Override
    public String getInvalidMessage() {
        return null;
    }
}
