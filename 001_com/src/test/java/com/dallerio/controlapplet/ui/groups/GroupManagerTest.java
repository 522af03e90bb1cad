package com.dallerio.controlapplet.ui.groups;

import static org.junit.Assert.assertEquals;

import com.dallerio.controlapplet.Fixture;
import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.ui.ConnectedList;
import com.dallerio.controlapplet.ui.network.NetworkTree;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The groups file, written by save() and read by a new GroupManager with the same document layout
 * and parser that the Export and Import buttons use. Each group read becomes a Group panel whose
 * table enables dragging, which Swing refuses without a display, so the test runs only with one
 * (by hand under Xvfb, without -Djava.awt.headless=true) and is skipped in the headless build.
 */
public class GroupManagerTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static final String GROUP = "Studio A window 2 autoconnect true net 127.0.0.1@2050\n"
			+ "0000:10:00 27 Standalone Unit|Standalone Unit|3|2024-03-05@10-20-30\n"
			+ "0000:11:00 310 Long String Unit|Long-String Unit|2|\n";

	private static String describe(Group group) {
		StringBuilder text = new StringBuilder(group.getGroupName() + " window " + group.getWindowArrangement()
				+ " autoconnect " + group.isAutoconnect() + " net " + group.getNetAddress() + "\n");
		for (Unit unit : group.getUnits()) {
			text.append(unit.address + " " + unit.id + " " + unit.type + "|" + unit.name + "|" + unit.cmdSet + "|"
					+ unit.getTimestamp() + "\n");
		}
		return text.toString();
	}

	@Test
	public void groupWrittenToXmlAndReadBackHoldsTheSameUnits() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		Fixture.clientHome(folder);
		File groups = new File(IOHandler.getClientHome() + "groups", "groups.xml");
		groups.getParentFile().mkdirs();
		Files.write(groups.toPath(), ("<groups>\n"
				+ "  <group handle=\"0\" name=\"Studio A\" window_arrangement=\"2\" autoconnect=\"true\" net_address=\"127.0.0.1@2050\">\n"
				+ "    <unit address=\"0000:10:00\" id=\"27\" type=\"Standalone Unit\" name=\"Standalone Unit\" cmdset=\"3\" timestamp=\"2024-03-05@10-20-30\" />\n"
				+ "    <unit address=\"0000:11:00\" id=\"310\" type=\"Long String Unit\" name=\"Long-String Unit\" cmdset=\"2\" timestamp=\"\" />\n"
				+ "  </group>\n"
				+ "</groups>\n").getBytes(StandardCharsets.UTF_8));

		GroupManager imported = new GroupManager(null, new NetworkTree(), new ConnectedList());
		assertEquals(GROUP, describe(imported.getGroups().get(0)));

		imported.save();
		GroupManager reimported = new GroupManager(null, new NetworkTree(), new ConnectedList());
		assertEquals(1, reimported.getGroups().size());
		assertEquals(GROUP, describe(reimported.getGroups().get(0)));
	}
}
