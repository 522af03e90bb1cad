package com.dallerio.controlapplet.ui.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dallerio.controlapplet.Fixture;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.rollcall.jrcconcepts.JAddress;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Installs a licence from the library on the stand-in's standalone unit (0000:10:00, id 27, whose
 * Idinfo.ini line lists the 3G licence type), connected the way the program connects, under a
 * throw-away client home.
 */
public class RemoteLicenseIOTest {

	private static final JAddress UNIT = new JAddress(0, 0x10, 0);

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void connect() throws Exception {
		Fixture.clientHome(folder);
		Fixture.buildLocalNetwork(Fixture.DATA);
	}

	@AfterClass
	public static void disconnect() {
		Fixture.closeLocalNetwork();
	}

	@Test
	public void licenceAddedToTheLibraryAndInstalledIsFoundOnTheUnit() throws Exception {
		File zip = new File(folder.getRoot(), "3g-27001.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("upgrade.opt"));
		out.write(("BoardID=27\nMachineId = '27001'\nShippingDate = '01/03/24'\n"
				+ "ProductOptions = [[SDHD,1,0,0],\n[3G,1,0,0]]\nCheckSum='none'\n").getBytes());
		out.close();
		LicenseDatabase library = new LicenseDatabase();
		assertTrue(library.addLicense(new ZippedLicenseExtractor().extractLicense(zip)));
		ThreeGLicense[] licenses = library.readThreeGLicenses();
		assertEquals(1, licenses.length);

		RollCallElement unit = Fixture.unit(UNIT);
		RemoteLicenseIO io = new RemoteLicenseIO();
		assertEquals(licenses[0].getSerialNumber(), new RemoteSerialReader().readSerial(unit));
		assertFalse(licenses[0].isSame(io.readLicense(unit, LicenseType.THREE_G)));
		io.writeLicense(unit, licenses[0]);
		assertTrue(licenses[0].isSame(io.readLicense(unit, LicenseType.THREE_G)));
	}
}
