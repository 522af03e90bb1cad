package com.dallerio.controlapplet.ui.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dallerio.controlapplet.Fixture;
import com.dallerio.controlapplet.event.NetworkBuilderAdapter;
import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.network.NetworkBuilder;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.rollcall.template.TemplateDocument;
import com.dallerio.controlapplet.ui.template.render.TemplatePanelRenderer;
import com.dallerio.controlapplet.ui.template.widgets.TComboBrowser;
import com.dallerio.controlapplet.ui.template.widgets.WidgetListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The network tree built against the stand-in the way MainPanel joins NetworkBuilder and the tree:
 * the builder connects, and its ipSessionConnected hands the map server to openNetwork.
 */
public class NetworkTreeModelTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static standin.StandIn standIn;
	private static BasicNetworkTree tree;
	private static NetworkBuilderAdapter opener;

	@BeforeClass
	public static void connect() throws Exception {
		Fixture.clientHome(folder);
		tree = new BasicNetworkTree();
		final CountDownLatch opened = new CountDownLatch(1);
		opener = new NetworkBuilderAdapter() {
			public void ipSessionConnected(final RollCallElement mapServer) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						tree.openNetwork(mapServer);
						opened.countDown();
					}
				});
			}
		};
		standIn = Fixture.buildLocalNetwork(Fixture.DATA, opener, opened);
	}

	@AfterClass
	public static void disconnect() throws Exception {
		NetworkBuilder.getInstance().removeListener(opener);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				tree.closeNetwork();
			}
		});
		standIn.stop();
	}

	/** Waits up to 10 s for the node at the address to be in the tree (or gone) and returns it. */
	private static RollCallElement awaitNode(String address, boolean present) throws InterruptedException {
		RollCallElement node = null;
		for (int i = 0; i < 100; i++) {
			node = tree.findNode(address);
			if ((node != null) == present)
				break;
			Thread.sleep(100);
		}
		return node;
	}

	@Test
	public void treeShowsTheGatewaysUnitsAndTheFramesModule() throws Exception {
		assertEquals("Standalone Unit", awaitNode("0000:10:00", true).getUnitName());
		assertEquals("Long-String Unit", awaitNode("0000:11:00", true).getUnitName());
		final RollCallElement frame = awaitNode("0000:12:00", true);
		assertEquals("UnitModular", frame.getNodeType());

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				tree.expandPath(tree.getPath(frame));
			}
		});
		RollCallElement module = awaitNode("0000:12:01", true);
		assertEquals("Module One", module.getUnitName());
		assertEquals(frame, module.getParentUnit());
	}

	@Test
	public void droppedUnitLeavesTheTreeAndComesBackOnReturn() throws Exception {
		awaitNode("0000:10:00", true);
		standIn.command("drop 0000:10:00");
		assertNull(awaitNode("0000:10:00", false));
		assertNotNull(awaitNode("0000:11:00", true));
		standIn.command("return 0000:10:00");
		assertEquals("Standalone Unit", awaitNode("0000:10:00", true).getUnitName());
	}

	/** A template's network browser on this tree's model, offering unit id 27 for the pick. */
	@Test
	public void unitPickedInATemplatesNetworkBrowserIsSentToTheUnit() throws Exception {
		final RollCallElement unit = awaitNode("0000:10:00", true);
		final TemplateDocument document = Fixture.template("SOURCE", "500",
				Fixture.element("NetworkBrowser", "cmdRef", "SOURCE", "label", "27", "x", "10", "y", "10", "width", "250", "height", "150"));
		final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
		final WidgetListener recorder = new WidgetListener() {
			public void setNumericValue(String commandNumber, int value) { }
			public void setStringValue(String commandNumber, String value) { sent.add(commandNumber + "=" + value); }
			public void setPresetValue(String presetValue) { }
			public ControlEntry getValue(String commandNumber) { return null; }
		};

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				TComboBrowser combo = (TComboBrowser) new TemplatePanelRenderer().render(document, null, false)
						.getPages().get(0).getWidgets().get(0);
				combo.setWidgetListener(recorder);
				BasicNetworkTree browser = (BasicNetworkTree) ((JScrollPane) combo.getComponent(1)).getViewport().getView();
				browser.setSelectionPath(browser.getPath(unit));
				combo.destroy();
			}
		});
		assertEquals(Arrays.asList("500=0000:10:00"), sent);
	}
}
