package com.dallerio.controlapplet.common;

import static org.junit.Assert.assertEquals;

import com.dallerio.controlapplet.exception.DecompressException;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class UtilityTest {

    @Test
    public void decompressReturnsTheTextOfTheZipEntry() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("M_en.tpl"));
        zip.write("[Page1]\nTitle=Audio\n".getBytes());
        zip.closeEntry();
        zip.close();

        assertEquals("[Page1]\nTitle=Audio\n", Utility.decompress(bytes.toByteArray()));
    }

    @Test(expected = DecompressException.class)
    public void decompressOfAnEmptyZipFails() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ZipOutputStream(bytes).close();

        Utility.decompress(bytes.toByteArray());
    }
}
