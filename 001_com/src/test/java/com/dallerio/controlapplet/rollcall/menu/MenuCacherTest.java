package com.dallerio.controlapplet.rollcall.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dallerio.controlapplet.Fixture;
import com.dallerio.controlapplet.rollcall.ConnectOptions;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.rollcall.jrcconcepts.JAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The menu set of the stand-in's standalone unit (0000:10:00, id 27), read from the unit by
 * MenuExtractor and cached by MenuCacher, as a connect does; View Menuset lists it from the cache.
 */
public class MenuCacherTest {

	private static final JAddress UNIT = new JAddress(0, 0x10, 0);

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void connect() throws Exception {
		Fixture.clientHome(folder);
		Fixture.connectToIpsh(Fixture.DATA);
	}

	@AfterClass
	public static void disconnect() {
		Fixture.disconnectIpsh();
	}

	@Test
	public void menuSetReadFromTheUnitIsListedFromTheCache() throws Exception {
		RollCallElement unit = Fixture.unit(UNIT);
		ConnectOptions options = new ConnectOptions();
		options.setMenuSource(ConnectOptions.MENU_FROM_UNIT);

		Vector<MenuEntry> read = new MenuExtractor(unit, options, Fixture.TRACKER).getMenuSet();
		Vector<MenuEntry> cached = MenuCacher.getInstance().readMenus(unit.getUnitID(), unit.getCmdSet(),
				options.getUserLevel(), unit.getTimestamp());

		assertNotNull(read);
		assertNotNull(cached);
		assertEquals(names(read), names(cached));
		assertTrue(names(cached).containsAll(List.of("Gain:100", "Label:101", "Setup:10", "Offset:110", "Unit Name:16388")));
	}

	private static List<String> names(Vector<MenuEntry> menus) {
		List<String> names = new ArrayList<String>();
		for (MenuEntry entry : menus) {
			names.add(entry.name + ":" + entry.commandNumber);
		}
		return names;
	}
}
