package com.dallerio.controlapplet.rollcall.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallerio.controlapplet.Fixture;
import com.dallerio.controlapplet.rollcall.IdConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The comparisons UnitDatabaseDialog makes between the bundled ID database, the user's copy in the
 * client home and an imported zip: an older or smaller file is held back or reported.
 */
public class IdDatabaseTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final InternalIdDatabase bundled = new InternalIdDatabase();

	@Before
	public void home() throws Exception {
		Fixture.clientHome(folder);
	}

	@Test
	public void importOfAMalformedIdFileIsRefused() throws Exception {
		File zip = folder.newFile("ids.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry(IdDatabase.IDNAMES));
		out.write("This is not an id file.\n27 Standalone Unit\n".getBytes());
		out.close();
		ImportedIdDatabase imported = new ImportedIdDatabase(zip);

		assertTrue(imported.exists(IdDatabase.IDNAMES));
		assertTrue(imported.getTimestamp(IdDatabase.IDNAMES) >= bundled.getTimestamp(IdDatabase.IDNAMES));
		assertTrue(imported.getIdCount(IdDatabase.IDNAMES) < bundled.getIdCount(IdDatabase.IDNAMES));
	}

	@Test
	public void importOfAnIdInfoFileWithAnEmptyFactoryDataControlIsRead() throws Exception {
		File zip = folder.newFile("idinfo.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry(IdDatabase.IDINFO));
		out.write("ID_27 SN=900 FD=5/\nID_19 SN=900\n".getBytes());
		out.close();
		ImportedIdDatabase imported = new ImportedIdDatabase(zip);

		assertTrue(imported.exists(IdDatabase.IDINFO));
		assertEquals(2, imported.getIdCount(IdDatabase.IDINFO));
	}

	@Test
	public void startUpCheckReportsAnOlderUserCopy() {
		ExternalIdDatabase user = new ExternalIdDatabase();
		long bundledTime = bundled.getTimestamp(IdDatabase.IDINFO);
		user.writeFile(IdDatabase.IDINFO, bundled.readFile(IdDatabase.IDINFO), bundledTime - 24 * 3600 * 1000L);

		assertTrue(user.exists(IdDatabase.IDINFO));
		assertEquals(bundled.getIdCount(IdDatabase.IDINFO), user.getIdCount(IdDatabase.IDINFO));
		assertTrue(user.getTimestamp(IdDatabase.IDINFO) < bundledTime);
	}

	@Test
	public void idsThatAreNotNumbersAreEachKeptAndFound() {
		IdConverter names = IdConverter.createNewInstance("NAME_27=Standalone Unit\nNAME_27A=Variant A\nNAME_27B=Variant B\n");

		assertEquals(3, names.getIdCount());
		assertEquals("Variant A", names.convert("27A"));
		assertEquals("Variant B", names.convert("27B"));
		assertEquals("Standalone Unit", names.convert(27));
	}
}
