/*
 * Decodes an integer bit mask into the option names of the matching license class and answers
 * isEnabled by list membership. It always reports the license as present and valid, with a null
 * invalid message.
 */
package com.dallerio.controlapplet.ui.licensing;

import java.util.ArrayList;

public class AlchemistPhcHDOptions implements Options {
    private ArrayList<String> options = new ArrayList<String>();

    /**
     * Bits 0x01 to 0x10 map, in order, to HD, film tools, one-channel, timecode and two-channel.
     * For example, 0x0C enables the one-channel and timecode options. Higher bits are ignored.
     */
    public AlchemistPhcHDOptions(int licenseBits) {
        if ((licenseBits & 0x01) > 0)
            options.add(AlchemistPhcHDLicense.HD_OPTION);
        if ((licenseBits & 0x02) > 0)
            options.add(AlchemistPhcHDLicense.FILMTOOLS_OPTION);
        if ((licenseBits & 0x04) > 0)
            options.add(AlchemistPhcHDLicense.DOLBYE_1CHANNEL_OPTION);
        if ((licenseBits & 0x08) > 0)
            options.add(AlchemistPhcHDLicense.TIMECODE_OPTION);
        if ((licenseBits & 0x10) > 0)
            options.add(AlchemistPhcHDLicense.DOLBYE_2CHANNEL_OPTION);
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
