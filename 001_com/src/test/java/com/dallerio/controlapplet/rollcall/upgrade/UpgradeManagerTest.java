package com.dallerio.controlapplet.rollcall.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dallerio.controlapplet.Fixture;
import com.dallerio.controlapplet.event.UpgradeListener;
import com.dallerio.controlapplet.rollcall.history.History;
import com.dallerio.controlapplet.rollcall.history.Operation;
import com.dallerio.controlapplet.rollcall.history.UnitHistory;
import com.dallerio.controlapplet.rollcall.history.UpgradeOperation;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.rollcall.upgrade.UpgradeManager.UpgradeMode;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrollfluid.JRCIdStr;
import com.dallerio.rollcall.jrpclassset.JRPImplicitSession;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Upgrades the stand-in's upgradable unit (0000:13:00, id 420, a unit with a loader) with the
 * stand-in's package, connected the way the program connects, under a throw-away client home.
 */
public class UpgradeManagerTest {

	private static final JAddress UNIT = new JAddress(0, 0x13, 0);
	private static final File PACKAGE = new File("../stubs/standin/data/upgrades/upgradable-1.1a.1.ZIP");

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private final StringBuilder log = new StringBuilder();

	@BeforeClass
	public static void connect() throws Exception {
		Fixture.clientHome(folder);
		Fixture.buildLocalNetwork(Fixture.DATA);
	}

	@AfterClass
	public static void disconnect() {
		Fixture.closeLocalNetwork();
	}

	private UpgradeManager manager(RollCallElement unit) {
		UpgradeManager manager = new UpgradeManager(unit);
		manager.setUpgradeListener(new UpgradeListener() {
			public void setMessage(String message) { log.append(message).append('\n'); }
			public void setMaximum(int maximumValue) { }
			public void setValue(int currentValue) { }
			public void setPercentage(int percentageValue) { }
		});
		return manager;
	}

	@Test
	public void upgradedUnitReportsThePackageVersionAndTheUpgradeIsInItsHistory() throws Exception {
		RollCallElement unit = Fixture.unit(UNIT);
		String upgradeFile = new File(PACKAGE, "upgrade.ini").getPath();
		UpgradeOperation operation = new UpgradeOperation();
		operation.setVersion(unit.getUnitVersion());
		operation.setAuthor("UpgradeManagerTest");
		operation.setStartTime();
		operation.setUpgradeFile(upgradeFile);
		History.getInstance().addOperation(unit, operation);

		assertTrue(log.toString(), manager(unit).upgrade(upgradeFile, operation, UpgradeMode.CHANGED_FILES_ONLY, false));
		operation.setEndTime();
		History.getInstance().writeUnitHistories();

		assertEquals("1.1a.1", JRPImplicitSession.getIdStr(UNIT).getVersion().toString());
		List<String> upgrades = new ArrayList<String>();
		for (Object child : History.getInstance().readHistory().getChildren()) {
			UnitHistory history = new UnitHistory((Element) child);
			for (Iterator<Operation> i = history.iterator(); i.hasNext();) {
				Operation next = i.next();
				if (next instanceof UpgradeOperation)
					upgrades.add(history.getAddress() + " " + ((UpgradeOperation) next).getUpgradeFile() + " " + next.getResult());
			}
		}
		assertTrue(upgrades.toString(), upgrades.contains("0000:13:00 " + upgradeFile + " Success"));
	}

	@Test
	public void packageWithAWrongChecksumIsRefused() throws Exception {
		File copy = folder.newFolder();
		for (File file : PACKAGE.listFiles())
			Files.copy(file.toPath(), new File(copy, file.getName()).toPath());
		Files.write(new File(copy, "application.txt").toPath(), "Changed after its checksum was taken.\n".getBytes());
		JRCIdStr before = JRPImplicitSession.getIdStr(UNIT);
		RollCallElement unit = new RollCallElement(UNIT, before, null);
		UpgradeManager manager = manager(unit);

		assertFalse(manager.upgrade(new File(copy, "upgrade.ini").getPath(), new UpgradeOperation(), UpgradeMode.ALL_FILES, false));
		assertEquals("Error: resource file checksum error", manager.getError());
		assertEquals(before.getVersion().toString(), JRPImplicitSession.getIdStr(UNIT).getVersion().toString());
	}

	@Test
	public void upgradeHistoryKeepsEveryEntryAndGivesTheLatestIdOfAnAddress() throws Exception {
		Field instance = UpgradeHistory.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		try {
			UpgradeHistory.getInstance().addEntry(historyEntry("420", "Gr\u00e4fin"));
			UpgradeHistory.getInstance().addEntry(historyEntry("421", ""));
			instance.set(null, null);
			assertEquals(2, UpgradeHistory.getInstance().getEntries().size());
			assertEquals("421", UpgradeHistory.getInstance().getLastIdForAddress("0000:13:00"));
		} finally {
			instance.set(null, null);
		}
	}

	private static UpgradeHistoryEntry historyEntry(String postUpgradeId, String postUpgradeName) {
		UpgradeHistoryEntry entry = new UpgradeHistoryEntry();
		entry.setAddress("0000:13:00");
		entry.setPreUpgradeID("420");
		entry.setPostUpgradeName(postUpgradeName);
		entry.setPostUpgradeID(postUpgradeId);
		entry.setPostUpgradeVersion("");
		return entry;
	}
}
