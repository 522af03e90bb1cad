/*
 * Builds a ZIP archive in memory: call addEntry for each file, then close, then getBytes. getBytes
 * returns null until close has run.
 */
package com.dallerio.controlapplet.rollcall.backup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MemoryZipper {
    private ByteArrayOutputStream byteOut;
    private ZipOutputStream zipOut;

    private byte[] bytes;


    public MemoryZipper() {
        byteOut = new ByteArrayOutputStream();
        zipOut = new ZipOutputStream(byteOut);
    }

    public void addEntry(String filename, byte[] contents) throws IOException {
        ZipEntry entry = new ZipEntry(filename);
        // Putting a second entry with the same name makes ZipOutputStream throw a ZipException.
        zipOut.putNextEntry(entry);
        zipOut.write(contents);
        zipOut.closeEntry();
    }

    public void close() {
        try {
            // finish writes the central directory before the buffer is copied, so the snapshot is
            // a complete archive.
            zipOut.finish();
            bytes = byteOut.toByteArray();
            zipOut.close();
            byteOut.close();
        } catch (IOException exc) {
        }
    }

    public byte[] getBytes() {
        return (bytes);
    }
}
