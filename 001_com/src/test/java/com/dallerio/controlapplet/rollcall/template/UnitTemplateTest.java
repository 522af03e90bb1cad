package com.dallerio.controlapplet.rollcall.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dallerio.controlapplet.Fixture;
import com.dallerio.controlapplet.common.ProgressTracker;
import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.rollcall.ConnectOptions;
import com.dallerio.controlapplet.rollcall.clients.ControlMenuClient;
import com.dallerio.controlapplet.rollcall.clients.FileClient;
import com.dallerio.controlapplet.rollcall.clients.FileClientFactory;
import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.control.ControlTransmitter;
import com.dallerio.controlapplet.rollcall.menu.MenuCacher;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuExtractor;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.rollcall.template.parser.TemplatePage;
import com.dallerio.controlapplet.rollcall.template.parser.TemplateParser;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrpclassset.JRPConnectedSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads a unit's template and menus and operates its values the way ConnectionMaker and the
 * template's widgets do, against the stand-in (a copy of its default devices in which the long-string
 * unit has no template and the module at 0000:12:01 carries a TEMPLATE.ZIP that is no zip). The
 * template is taken to the parser only: the converter's pixel sizes need a screen (DpiScaler), and
 * these tests run headless.
 */
public class UnitTemplateTest {

	private static final JAddress STANDALONE = new JAddress(0, 0x10, 0);
	private static final JAddress LONG_STRING = new JAddress(0, 0x11, 0);
	private static final JAddress MODULE = new JAddress(0, 0x12, 1);

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private final List<String> errors = new ArrayList<String>();

	@BeforeClass
	public static void connect() throws Exception {
		Fixture.clientHome(folder);
		Path data = folder.newFolder("data").toPath();
		Path from = Fixture.DATA.toPath();
		for (String device : new String[] {"gateway", "standalone", "longstring", "frame", "frame-port1"}) {
			try (Stream<Path> paths = Files.walk(from.resolve(device))) {
				for (Path path : (Iterable<Path>) paths::iterator)
					if (device.equals("standalone") || !path.toString().contains("TEMPLATE.ZIP"))
						Files.copy(path, data.resolve(from.relativize(path).toString()));
			}
		}
		Files.createDirectories(data.resolve("frame-port1/files"));
		Files.write(data.resolve("frame-port1/files/TEMPLATE.ZIP"), "not a zip file".getBytes());
		Fixture.buildLocalNetwork(data.toFile());
	}

	@AfterClass
	public static void disconnect() {
		Fixture.closeLocalNetwork();
	}

	private ProgressTracker tracker() {
		return new ProgressTracker() {
			public void notifyException(String activityMessage, Exception exception) {
				errors.add(activityMessage + " " + exception.getMessage());
			}
			public void notifyError(String errorString) { errors.add(errorString); }
			public void notifyWarning(String warningMessage) { errors.add(warningMessage); }
			public void initializeProgress(String message, int progressStyle) { }
			public void setProgressMaximum(int maxValue) { }
			public void updateProgress(int i) { }
		};
	}

	@Test
	public void unitTemplateAndMenusAreReadFromTheUnit() throws Exception {
		RollCallElement unit = Fixture.unit(STANDALONE);
		FileClient fileClient = FileClientFactory.getFileClient(unit);
		byte[] zip;
		try {
			zip = fileClient.readFile("TEMPLATE.ZIP");
		} finally {
			FileClientFactory.releaseFileClient(unit);
		}
		TemplateParser parser = new TemplateParser();
		parser.parse(Utility.decompress(zip), unit.getUnitID(), unit.getCmdSet(), 4);
		List<String> pages = new ArrayList<String>();
		for (Iterator<?> i = parser.pageIterator(); i.hasNext();)
			pages.add(((TemplatePage) i.next()).pageName);
		assertEquals("[Main, Setup]", pages.toString());

		ControlMenuClient client = Fixture.connected(unit);
		try {
			Vector<MenuEntry> menus = new MenuExtractor(unit, new ConnectOptions(), tracker()).getMenuSet();
			assertNotNull(errors.toString(), menus);
			List<String> names = new ArrayList<String>();
			for (MenuEntry entry : menus)
				names.add(entry.name);
			assertTrue(names.toString(), names.contains("Gain") && names.contains("SDI 2") && names.contains("Offset"));
			assertNotNull(MenuCacher.getInstance().readMenus(unit.getUnitID(), unit.getCmdSet(),
					new ConnectOptions().getUserLevel(), unit.getTimestamp()));
		} finally {
			client.disconnect();
		}
	}

	@Test
	public void templateWithoutAPageListKeepsOnlyPageZero() throws Exception {
		StringBuilder template = new StringBuilder("[Version]\nVersion=1.0\n");
		for (int page = 0; page < 4; page++)
			template.append("[27:3:15:" + page + "]\nSize=0,0,300,152\n");
		TemplateParser parser = new TemplateParser();
		parser.parse(template.toString(), "27", "3", 4);
		List<Integer> pages = new ArrayList<Integer>();
		for (Iterator<?> i = parser.pageIterator(); i.hasNext();)
			pages.add(((TemplatePage) i.next()).pageNumber);
		assertEquals("[0]", pages.toString());
	}

	@Test
	public void valueSetByAWidgetIsReadBackFromTheUnit() throws Exception {
		ControlMenuClient client = Fixture.connected(Fixture.unit(STANDALONE));
		try {
			new ControlTransmitter(null, client).setNumericValue("104", 2);

			ControlEntry entry = client.getValue(104);
			assertEquals(2, entry.numericValue);
			assertEquals("Test", entry.stringValue);
		} finally {
			client.disconnect();
		}
	}

	@Test
	public void sessionAskingForLongStringsByBit15UsesThem() throws Exception {
		JRPConnectedSession session = JRPConnectedSession.getConnectedSession(new JAddress(LONG_STRING), 3 | 0x8000,
				new ConnectOptions().getUserLevel(), JRPConnectedSession.FAIL_ON_BUSY, (reason, address) -> { });
		try {
			assertTrue(session.supportsLongStrings());
		} finally {
			session.disconnectClient(null);
		}
	}

	@Test
	public void unitWithoutTemplateGivesTheDownloadError() throws Exception {
		assertNull(new TemplateExtractor(Fixture.unit(LONG_STRING), new ConnectOptions(), tracker()).getTemplate());
		assertEquals(1, errors.size());
		assertTrue(errors.get(0), errors.get(0).startsWith("Failed to download the template: ")
				&& errors.get(0).contains("FILEERROR_NOENT"));
	}

	@Test
	public void brokenTemplateZipGivesTheDecompressError() throws Exception {
		assertNull(new TemplateExtractor(Fixture.unit(MODULE), new ConnectOptions(), tracker()).getTemplate());
		assertEquals(1, errors.size());
		assertTrue(errors.get(0), errors.get(0).startsWith("Failed to decompress the template:"));
	}
}
