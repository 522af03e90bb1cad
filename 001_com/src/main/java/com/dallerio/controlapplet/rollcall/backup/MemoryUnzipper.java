/*
 * Walks a ZIP archive held in a byte array one entry at a time. getNextFilename advances to the
 * next entry and returns its name, then getNextFile returns that entry's bytes. Errors are turned
 * into null, so null means either the end of the archive or a failure.
 */
package com.dallerio.controlapplet.rollcall.backup;

import com.dallerio.controlapplet.common.DynamicByteArray;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MemoryUnzipper {
    private ByteArrayInputStream byteIn;
    private ZipInputStream zipIn;
    private ZipEntry currentZipEntry;

    public MemoryUnzipper(byte[] zipFileData) {
        byteIn = new ByteArrayInputStream(zipFileData);
        zipIn = new ZipInputStream(byteIn);
    }

    public String getNextFilename() {
        try {
            // Cleared first so that if getNextEntry throws, getNextFile sees no current entry and
            // returns null.
            currentZipEntry = null;
            currentZipEntry = zipIn.getNextEntry();
            if (currentZipEntry == null)
                return (null);
            return (currentZipEntry.getName());
        } catch (IOException exc) {
            return (null);
        }
    }

    public byte[] getNextFile() {
        if (currentZipEntry == null)
            return (null);
        try {
            DynamicByteArray dba = new DynamicByteArray();
            byte[] tempBuffer = new byte[1024];
            int len = 0;
            int pos = 0;
            // Reads in 1024-byte chunks until -1 and appends only the bytes actually read.
            while (len != -1) {
                len = zipIn.read(tempBuffer, pos, 1024);
                if (len > 0) {
                    dba.append(tempBuffer, len);
                }
            }
            zipIn.closeEntry();
            return (dba.toByteArray());
        } catch (IOException exc) {
            return (null);
        }
    }

    /**
     * Close errors are ignored.
     */
    public void close() {
        try {
            byteIn.close();
            zipIn.close();
        } catch (IOException exc) {
        }
    }
}
