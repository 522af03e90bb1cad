package com.dallerio.controlapplet.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

/**
 * Reads the entries of a zip stream one after another, like ZipInputStream, but also reads
 * entries compressed with the PKWARE implode method as well as stored and deflated ones.
 */
public class ExplodeStream extends InputStream {
    private ZipArchiveInputStream zipStream;

    public ExplodeStream(InputStream in) throws IOException {
        zipStream = new ZipArchiveInputStream(in);
    }

    /**
     * Moves to the next entry and returns it, or null when there are no more entries.
     */
    public ZipEntry getNextEntry() throws IOException {
        return zipStream.getNextEntry();
    }

    public int read() throws IOException {
        return zipStream.read();
    }

    /**
     * Reads from the current entry; returns -1 at the end of the entry.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        return zipStream.read(b, off, len);
    }

    public void close() throws IOException {
        zipStream.close();
    }
}
