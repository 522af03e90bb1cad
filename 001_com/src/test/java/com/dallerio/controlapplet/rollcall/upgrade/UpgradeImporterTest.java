package com.dallerio.controlapplet.rollcall.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dallerio.controlapplet.Fixture;
import com.dallerio.controlapplet.event.UpgradeListener;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Imports an upgrade package, zipped here from the stand-in's package folder, into the local
 * repository under a throw-away client home.
 */
public class UpgradeImporterTest {

	private static final File PACKAGE = new File("../stubs/standin/data/upgrades/upgradable-1.1a.1.ZIP");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void unreadableReleasesFileIsNotOverwritten() throws Exception {
		Fixture.clientHome(folder);
		File releases = new File(UpgradeDatabase.getDefaultUpgradeDirectory(), "SoftwareReleases.xml");
		releases.getParentFile().mkdirs();
		Files.write(releases.toPath(), "<software_releases><modular>".getBytes());
		Field instance = UpgradeDatabase.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Object previous = instance.get(null);
		instance.set(null, null);
		try {
			UpgradeDatabase.getInstance().addInstallation("420", "1.1a.1", null, "upgrade.ini", "package.zip", null);
			assertEquals("<software_releases><modular>", new String(Files.readAllBytes(releases.toPath())));
		} finally {
			instance.set(null, previous);
		}
	}

	@Test
	public void importedPackageIsInTheUpgradeDatabase() throws Exception {
		Fixture.clientHome(folder);
		File zip = zippedPackage();
		StringBuilder log = new StringBuilder();
		assertTrue(log.toString(), importer(log).importUpgradeFromZip(zip.getPath()));

		ModularRelease release = UpgradeDatabase.getInstance().getInstallation("420", "1.1a.1", null);
		assertNotNull(release);
		assertEquals("upgradable-1.1a.1.zip", release.getPackageName());
		assertTrue(new File(release.getInstallation()).isFile());
	}

	@Test
	public void packageWithANewFileListAndAnUpgradeIniButNoConfigFileIsImported() throws Exception {
		Fixture.clientHome(folder);
		File zip = zippedPackage("newfilelist.txt", "application.txt \\flash\\application.txt\n");
		StringBuilder log = new StringBuilder();
		assertTrue(log.toString(), importer(log).importUpgradeFromZip(zip.getPath()));
		assertNotNull(UpgradeDatabase.getInstance().getInstallation("420", "1.1a.1", null));
	}

	/** Zips the stand-in's package folder, with any extra entries given as name and text pairs. */
	private File zippedPackage(String... extraEntries) throws Exception {
		File zip = new File(folder.getRoot(), "upgradable-1.1a.1.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (File file : PACKAGE.listFiles()) {
			out.putNextEntry(new ZipEntry(file.getName()));
			out.write(Files.readAllBytes(file.toPath()));
			out.closeEntry();
		}
		for (int i = 0; i < extraEntries.length; i += 2) {
			out.putNextEntry(new ZipEntry(extraEntries[i]));
			out.write(extraEntries[i + 1].getBytes());
			out.closeEntry();
		}
		out.close();
		return zip;
	}

	private static UpgradeImporter importer(final StringBuilder log) {
		UpgradeImporter importer = new UpgradeImporter();
		importer.setUpgradeListener(new UpgradeListener() {
			public void setMessage(String message) { log.append(message).append('\n'); }
			public void setMaximum(int maximumValue) { }
			public void setValue(int currentValue) { }
			public void setPercentage(int percentageValue) { }
		});
		return importer;
	}
}
