package com.dallerio.controlapplet.ui.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dallerio.controlapplet.Fixture;
import com.dallerio.controlapplet.exception.FileTransferException;
import com.dallerio.controlapplet.rollcall.clients.FileClient;
import com.dallerio.rollcall.jrcconcepts.JAddress;

import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Copies files to and from the stand-in's standalone unit (0000:10:00) through the entries the File
 * Manager's unit tree is made of: a root entry "\" as RemoteFileSystemModel makes it, and the folders
 * and files listed under it.
 */
public class RemoteFileEntryTest {

	private static final JAddress UNIT = new JAddress(0, 0x10, 0);

	@BeforeClass
	public static void connect() throws Exception {
		Fixture.connectToIpsh(Fixture.DATA);
	}

	@AfterClass
	public static void disconnect() {
		Fixture.disconnectIpsh();
	}

	private static RemoteFileEntry root() {
		return new RemoteFileEntry(UNIT, "\\", new FileClient(UNIT).new FileInfo("", 0, 0L, 16));
	}

	@Test
	public void fileCopiedToTheUnitReadsBackWithItsBytesAndTime() throws Exception {
		byte[] bytes = new byte[1000];
		new Random(7).nextBytes(bytes);
		FileEntry flash = root().getDirectory("flash");
		flash.writeFile("copy.bin", bytes, 1500000000000L);

		FileEntry copy = flash.getFile("copy.bin");
		assertArrayEquals(bytes, copy.readFile());
		assertEquals(1500000000000L, copy.getElapsedTime());
	}

	@Test
	public void copyIntoAFolderTheUnitLacksFails() throws Exception {
		RemoteFileEntry missing = new RemoteFileEntry(UNIT, "\\nosuch", new FileClient(UNIT).new FileInfo("nosuch", 0, 0L, 16));
		try {
			missing.writeFile("copy.bin", new byte[10], 0);
			fail("written into a missing folder");
		} catch (FileTransferException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to write file copy.bin"));
		}
	}
}
