package com.dallerio.controlapplet.common;

import java.util.Base64;

/**
 * Base64 without line breaks, as used in backup files, the upgrade history and loudness data.
 */
public class Base64Coder {

    public static char[] encode(byte[] in) {
        return Base64.getEncoder().encodeToString(in).toCharArray();
    }

    /**
     * Throws IllegalArgumentException when the text is not valid Base64.
     */
    public static byte[] decode(String s) {
        return Base64.getDecoder().decode(s);
    }
}
