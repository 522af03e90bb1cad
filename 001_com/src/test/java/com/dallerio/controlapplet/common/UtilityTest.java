package com.dallerio.controlapplet.common;

import static org.junit.Assert.assertEquals;

import com.dallerio.controlapplet.exception.DecompressException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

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

    @Test
    public void textFileWithNonAsciiCharactersIsReadWithoutTrailingNuls() throws Exception {
        String text = "<UnitHistory name=\"Cam\u00e9ra \u00c9tage 2\"/>\n";
        File file = folder.newFile("UnitHistory.xml");
        Files.write(file.toPath(), text.getBytes());

        assertEquals(text, IOHandler.readTextFile(file.getPath(), IOHandler.ABSOLUTE_PATH));
    }
}
