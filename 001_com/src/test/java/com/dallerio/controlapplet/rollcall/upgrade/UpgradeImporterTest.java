package com.dallerio.controlapplet.rollcall.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dallerio.controlapplet.Fixture;
import com.dallerio.controlapplet.event.UpgradeListener;

import java.io.File;
import java.io.FileOutputStream;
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
	public void importedPackageIsInTheUpgradeDatabase() throws Exception {
		Fixture.clientHome(folder);
		File zip = new File(folder.getRoot(), "upgradable-1.1a.1.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (File file : PACKAGE.listFiles()) {
			out.putNextEntry(new ZipEntry(file.getName()));
			out.write(Files.readAllBytes(file.toPath()));
			out.closeEntry();
		}
		out.close();

		final StringBuilder log = new StringBuilder();
		UpgradeImporter importer = new UpgradeImporter();
		importer.setUpgradeListener(new UpgradeListener() {
			public void setMessage(String message) { log.append(message).append('\n'); }
			public void setMaximum(int maximumValue) { }
			public void setValue(int currentValue) { }
			public void setPercentage(int percentageValue) { }
		});
		assertTrue(log.toString(), importer.importUpgradeFromZip(zip.getPath()));

		ModularRelease release = UpgradeDatabase.getInstance().getInstallation("420", "1.1a.1", null);
		assertNotNull(release);
		assertEquals("upgradable-1.1a.1.zip", release.getPackageName());
		assertTrue(new File(release.getInstallation()).isFile());
	}
}
