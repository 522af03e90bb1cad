package com.dallerio.rollcall.jrollfluid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Sends and receives a string as exactly m_iFixedLength bytes of UTF-8. Short strings are padded
 * with zero bytes, and long ones are cut without splitting a multi-byte character. On receipt, the
 * text ends at the first zero byte.
 */
public class JRCFixedLengthStringStr extends JRCStringStr {

    private int m_iFixedLength;

    public JRCFixedLengthStringStr(){
        // The no-arg constructor is the one JRCBase uses reflectively, so every template slot of
        // this type is 20 bytes wide.
        this(20);
    }

    public JRCFixedLengthStringStr(int iFixedLength) {
        m_iFixedLength = iFixedLength;
    }

    public void txPacket(DataOutputStream dos) throws IOException {
        // m_sString and encodeUTF8 come from JRCStringStr.
        byte[] abyString = encodeUTF8(m_sString);
        int iStrLen = abyString.length;
        if (iStrLen <= m_iFixedLength){
            dos.write(abyString);
            // Pad to m_iFixedLength with trailing zeros
            for(int i = 0; i < m_iFixedLength - iStrLen ; i++)
                dos.write(0);
        } else {
            //...but chop long strings
            int iCut = m_iFixedLength;
            // The else branch guarantees that the encoded length is greater than m_iFixedLength,
            // so abyString[iCut] is in range. Bytes of the form 10xxxxxx continue a character. For
            // example, with a width of 20 and a two-byte character at bytes 19 and 20, byte 20 is
            // a continuation, so iCut drops to 19 and 19 bytes plus one zero are written.
            while (iCut > 0 && (abyString[iCut] & 0xC0) == 0x80)
                iCut--;
            dos.write(abyString, 0, iCut);
            // Pads the bytes trimmed off at the cut, so the output length is always
            // m_iFixedLength.
            for(int i = iCut; i < m_iFixedLength; i++)
                dos.write(0);
        }
    }

    /**
     * readFully blocks until all m_iFixedLength bytes arrive, or throws EOFException if the stream
     * ends first.
     */
    public void rxPacket(DataInputStream dis) throws IOException {
        byte[] abyString = new byte[m_iFixedLength];
        dis.readFully(abyString);
        //Truncate the byte array at the first zero byte
        boolean bFound = false;
        int i = 0;
        while(i < m_iFixedLength && !bFound)
            if ((abyString[i] & 0xFF) == 0) {
                bFound = true;
                // If no zero byte is found, all m_iFixedLength bytes are decoded.
                abyString = Arrays.copyOf(abyString,i);
            } else {
                i++;
            }
        m_sString = decodeUTF8(abyString);
    }
}
