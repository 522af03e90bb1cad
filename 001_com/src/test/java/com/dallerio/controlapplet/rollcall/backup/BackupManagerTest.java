package com.dallerio.controlapplet.rollcall.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallerio.controlapplet.Fixture;
import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.rollcall.ConnectOptions;
import com.dallerio.controlapplet.rollcall.clients.ControlMenuClient;
import com.dallerio.controlapplet.rollcall.clients.FileClientFactory;
import com.dallerio.controlapplet.rollcall.menu.MenuExtractor;
import com.dallerio.controlapplet.rollcall.menu.MenuTree;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.rollcall.template.TemplateDocument;
import com.dallerio.controlapplet.rollcall.template.parser.TemplateParser;
import com.dallerio.rollcall.jrcconcepts.JAddress;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Saves and restores the stand-in's standalone unit (0000:10:00, id 27) through a BackupManager made
 * from the unit's template and menus, as the save and restore dialogs drive it, under a throw-away
 * client home.
 */
public class BackupManagerTest {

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
	public void restoredSaveSetPutsTheSavedValuesBackOnTheUnit() throws Exception {
		RollCallElement unit = Fixture.unit(UNIT);
		ControlMenuClient client = new ControlMenuClient(unit);
		unit.setControlMenuClient(client);
		ConnectOptions options = new ConnectOptions();
		try {
			// The save sets of the unit's template, parsed as TemplateConverter parses them (the rest
			// of its conversion lays out pages and needs a screen).
			byte[] zip = FileClientFactory.getFileClient(unit).readFile("TEMPLATE.ZIP");
			FileClientFactory.releaseFileClient(unit);
			TemplateParser parser = new TemplateParser();
			parser.parse(Utility.decompress(zip), unit.getUnitID(), unit.getCmdSet(), 4);
			TemplateDocument template = new TemplateDocument();
			template.setSaveSets(parser.getSaveSets());
			client.connect(options.getUserLevel());
			BackupManager manager = new BackupManager(unit, template,
					new MenuTree(new MenuExtractor(unit, options, Fixture.TRACKER).getMenuSet(), unit));
			int gain = client.getValue(100).numericValue;
			String label = client.getValue(101).stringValue;
			String file = new File(folder.getRoot(), "unit.rct").getPath();

			manager.save(file, client, "BackupManagerTest", Fixture.TRACKER);
			client.setNumericValue(100, gain + 7);
			client.setStringValue(101, "Changed");
			assertEquals("Changed", client.getValue(101).stringValue);
			manager.restoreSaveSets(file, client, Fixture.TRACKER);

			assertEquals(gain, client.getValue(100).numericValue);
			assertEquals(label, client.getValue(101).stringValue);
		} finally {
			client.disconnect();
		}
	}

	@Test
	public void damagedSaveSetIsRefused() throws Exception {
		File file = folder.newFile("damaged.rct");
		Files.write(file.toPath(), "[27_3]\n100=50\n[MEMORY_CHECKSUM=12]\n[MEMORY]@@@@\n".getBytes());

		BackupFile backupFile = new BackupFileReader().read(file.getPath());

		assertTrue(backupFile.hasParseErrors());
		assertTrue(backupFile.getParseErrorMessages(), backupFile.getParseErrorMessages().contains("Memory image is invalid"));
	}

	@Test
	public void saveSetCutShortInATagLineIsStillRead() throws Exception {
		File file = folder.newFile("cut.rct");
		Files.write(file.toPath(), "[27_3]\n100=50\n101\"Label\n[TIMESTAMP=2024".getBytes());

		BackupFile backupFile = new BackupFileReader().read(file.getPath());

		assertEquals(2, backupFile.getSaveSetCount());
		assertEquals("27", backupFile.getUnitID());
	}
}
