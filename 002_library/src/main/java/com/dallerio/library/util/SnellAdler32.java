package com.dallerio.library.util;

import java.util.Arrays;
import java.util.zip.Adler32;

public class SnellAdler32 extends Adler32
{
    /*
     * (non-Javadoc)
     * @see java.util.zip.Adler32#getValue()
     */
    @Override
    public long getValue()
    {
        // Clears bit 31, so the value always fits a non-negative int and is never sign-extended
        // when cast to int.
        return super.getValue() & 0x7FFFFFFF;
    }

    /**
     * Returns the current checksum value as an unsigned integer in hex string format (precede with <code>0x</code>)
     * 
     * @return Current checksum value in hex string format
     */
    public String getHexString()
    {
        long checksum = getValue();
        return "" + "0x" + unsignedIntToHex(checksum);
    }

    /**
     * Returns the lowercase hex string representation of the lower 32 bits of a value
     * 
     * @param n
     *            Value to convert
     * @return 8 character hex string of the lower 32 bits of n
     */
    private String unsignedIntToHex(long n)
    {
        byte[] buf = new byte[2 * 8];
        Arrays.fill(buf, 0, buf.length, (byte) 0);

        // Each pass turns the top byte into two hex chars, then shifts the next byte up, giving 16
        // chars for all 64 bits.
        for (int i = 0; i < buf.length; i = i + 2)
        {
            // 2 chars
            byte b = (byte) ((n & 0xFF00000000000000L) >> 56);

            byte lo = (byte) (b & 0xf);
            byte hi = (byte) ((b >> 4) & 0xf);
            if (hi > 9)
                hi += (byte) ('a' - 10);
            else
                hi += (byte) '0';
            if (lo > 9)
                lo += (byte) ('a' - 10);
            else
                lo += (byte) '0';

            buf[i] = (byte) (hi & 0xFF);
            buf[i + 1] = (byte) (lo & 0xFF);

            n = n << 8;
        }

        // Keeps the last 8 chars, i.e. the lower 32 bits; for example 0x1A2B gives "00001a2b".
        return new String(buf).substring(8);
    }
}
