/*
 * Holds a raw byte blob that is written as-is and, when read, swallows whatever remains on the
 * stream.
 */
package com.dallerio.rollcall.jrollfluid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class JRCDataStr implements JTxRx {

    private byte[] m_byData;

    public byte[] getData() {
        return m_byData;
    }

    public void setData(byte[] byData) {
        m_byData = byData;
    }

    public void txPacket(DataOutputStream dos) throws IOException {
        dos.write(m_byData);
    }

    /**
     * The blob must be the last thing read from the stream, because everything after it would
     * already have been consumed.
     */
    public void rxPacket(DataInputStream dis) throws IOException {
        //Assumes that the whole remainder of the packet is
        // a data blob
        m_byData = new byte[dis.available()];
        dis.readFully(m_byData);
    }

    public String toString() {
        // Reports only the byte count, so large blobs are not printed in full.
        return "Data Length=" + m_byData.length;
    }
}
