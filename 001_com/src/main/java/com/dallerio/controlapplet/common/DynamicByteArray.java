/*
 * Accumulates appended byte ranges in a growable buffer that starts at 1024 bytes, keeping a
 * running count of bytes written.
 */
package com.dallerio.controlapplet.common;

import java.io.ByteArrayOutputStream;

public class DynamicByteArray {
    private int length = 0;
    private ByteArrayOutputStream bos;

    public DynamicByteArray() {
        bos = new ByteArrayOutputStream(1024);
    }

    public byte[] toByteArray() {
        return bos.toByteArray();
    }

    public void append(byte buffer[], int len) {
        // Only the first len bytes of buffer are copied, starting at offset zero.
        bos.write(buffer, 0, len);
        length += len;
    }

    public int length() {
        return length;
    }
}
