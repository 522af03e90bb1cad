package com.dallerio.controlapplet.ui.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dallerio.controlapplet.Main;
import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.common.IpAddress;
import com.dallerio.controlapplet.event.NetworkBuilderAdapter;
import com.dallerio.controlapplet.rollcall.network.NetworkBuilder;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrpclassset.JRPImplicitSession;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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

	private static standin.StandIn standIn;

	@BeforeClass
	public static void connect() throws Exception {
		IOHandler.setRootClass(Main.class);
		IOHandler.setClientHome(folder.newFolder("home").getPath() + File.separator);
		standIn = standin.StandIn.start(new File("../stubs/standin/data"), 0);
		final CountDownLatch connected = new CountDownLatch(1);
		NetworkBuilder.getInstance().addListener(new NetworkBuilderAdapter() {
			public void ipSessionConnected(RollCallElement networkElement) { connected.countDown(); }
		});
		NetworkBuilder.getInstance().setAutoReconnect(false);
		NetworkBuilder.getInstance().setIpAddress(new IpAddress("127.0.0.1", String.valueOf(standIn.getPort())));
		NetworkBuilder.getInstance().buildLocalNetwork();
		assertTrue(connected.await(10, TimeUnit.SECONDS));
	}

	@AfterClass
	public static void disconnect() {
		NetworkBuilder.getInstance().closeLocalNetwork();
		standIn.stop();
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

		RollCallElement unit = new RollCallElement(UNIT, JRPImplicitSession.getIdStr(UNIT), null);
		RemoteLicenseIO io = new RemoteLicenseIO();
		assertEquals(licenses[0].getSerialNumber(), new RemoteSerialReader().readSerial(unit));
		assertFalse(licenses[0].isSame(io.readLicense(unit, LicenseType.THREE_G)));
		io.writeLicense(unit, licenses[0]);
		assertTrue(licenses[0].isSame(io.readLicense(unit, LicenseType.THREE_G)));
	}
}
