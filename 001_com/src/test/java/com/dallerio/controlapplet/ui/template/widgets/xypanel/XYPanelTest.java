package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dallerio.controlapplet.Fixture;
import com.dallerio.controlapplet.Main;
import com.dallerio.controlapplet.common.IconHandler;
import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.rollcall.ConnectOptions;
import com.dallerio.controlapplet.rollcall.clients.ControlMenuClient;
import com.dallerio.controlapplet.rollcall.clients.FileClient;
import com.dallerio.controlapplet.rollcall.clients.FileClientFactory;
import com.dallerio.controlapplet.rollcall.control.ControlTransmitter;
import com.dallerio.controlapplet.rollcall.menu.MenuExtractor;
import com.dallerio.controlapplet.rollcall.menu.MenuTree;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.rollcall.template.TTypes;
import com.dallerio.controlapplet.rollcall.template.TemplateDocument;
import com.dallerio.controlapplet.rollcall.template.TemplateElement;
import com.dallerio.controlapplet.rollcall.template.parser.TemplateControlEntry;
import com.dallerio.controlapplet.rollcall.template.parser.TemplateControlIterator;
import com.dallerio.controlapplet.rollcall.template.parser.TemplatePage;
import com.dallerio.controlapplet.rollcall.template.parser.TemplateParser;
import com.dallerio.controlapplet.rollcall.template.parser.XYPanelSettings;
import com.dallerio.controlapplet.ui.template.render.TemplatePanel;
import com.dallerio.controlapplet.ui.template.render.TemplatePanelRenderer;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.snell.lookandfeel.dark.SnellDarkLF;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The XY panel of the stand-in router's template (0000:30:00, 8 sources, 8 destinations, routes at
 * 1000 + destination), built and bound the way ConnectionMaker builds a unit's template, against
 * the stand-in. The panel's element is made from the template's parsed XYPanel settings as
 * TemplateConverter writes them: the converter's pixel sizes need a screen, and tests run headless.
 */
public class XYPanelTest {

	private static final JAddress ROUTER = new JAddress(0, 0x30, 0);

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void connect() throws Exception {
		Fixture.clientHome(folder);
		// the panel's tab pane and icons as Main sets them up
		UIManager.setLookAndFeel(new SnellDarkLF());
		IconHandler.setRootClass(Main.class);
		Fixture.buildLocalNetwork(Fixture.DATA);
	}

	@AfterClass
	public static void disconnect() {
		Fixture.closeLocalNetwork();
	}

	private static void focus(TextFieldEditor editor, int id) {
		for (FocusListener l : editor.getFocusListeners()) {
			if (id == FocusEvent.FOCUS_GAINED)
				l.focusGained(new FocusEvent(editor, id));
			else
				l.focusLost(new FocusEvent(editor, id));
		}
	}

	@Test
	public void aTitleTypedAfterAnEarlierEscapeIsKeptWhenFocusMovesAway() {
		TextFieldEditor editor = new TextFieldEditor("Router", 40, true);
		final String[] accepted = new String[1];
		editor.addEditListener(new TextFieldListener() {
			public void editAccepted(String text) {
				accepted[0] = text;
			}
			public void editCancelled() {
			}
		});
		// Escape in one visit to the field, then a new title typed in the next visit
		focus(editor, FocusEvent.FOCUS_GAINED);
		for (KeyListener l : editor.getKeyListeners())
			l.keyPressed(new KeyEvent(editor, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
		focus(editor, FocusEvent.FOCUS_LOST);
		focus(editor, FocusEvent.FOCUS_GAINED);
		editor.setText("Studio A");
		focus(editor, FocusEvent.FOCUS_LOST);

		assertEquals("Studio A", editor.getText());
		assertEquals("Studio A", accepted[0]);
	}

	/** The unit's template page with its XY panel, as a document of one dialog. */
	private static TemplateDocument template(RollCallElement unit) throws Exception {
		FileClient fileClient = FileClientFactory.getFileClient(unit);
		byte[] zip;
		try {
			zip = fileClient.readFile("TEMPLATE.ZIP");
		} finally {
			FileClientFactory.releaseFileClient(unit);
		}
		TemplateParser parser = new TemplateParser();
		parser.parse(Utility.decompress(zip), unit.getUnitID(), unit.getCmdSet(), new ConnectOptions().getUserLevel());
		TemplateControlEntry entry = null;
		for (TemplateControlIterator i = ((TemplatePage) parser.pageIterator().next()).controlIterator(); i.hasNext();) {
			TemplateControlEntry control = i.next();
			if (control.type == TTypes.CM_XYPANEL)
				entry = control;
		}
		assertNotNull(entry);
		TemplateElement xyPanel = new TemplateElement("XYPanel");
		xyPanel.setAttribute("x", "10");
		xyPanel.setAttribute("y", "10");
		for (Field field : XYPanelSettings.class.getFields())
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class)
				xyPanel.setAttribute((String) field.get(null), entry.xyPanelSettings.getSetting((String) field.get(null)));
		TemplateElement dialog = new TemplateElement("Dialog");
		dialog.setAttribute("label", "Router");
		dialog.setAttribute("width", "800");
		dialog.setAttribute("height", "600");
		dialog.setAttribute("type", "normal");
		dialog.addContent(xyPanel);
		TemplateElement dialogs = new TemplateElement("Dialogs");
		dialogs.addContent(dialog);
		TemplateElement root = new TemplateElement("XTPL");
		root.addContent(dialogs);
		return new TemplateDocument(root);
	}

	private static void click(RouterButton button) {
		button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1,
				false, MouseEvent.BUTTON1));
	}

	@Test
	public void leavingADisabledButtonKeepsTheTooltipDelays() {
		ToolTipManager manager = ToolTipManager.sharedInstance();
		int initialDelay = manager.getInitialDelay();
		int dismissDelay = manager.getDismissDelay();
		DestButton button = new DestButton("MON 1", 0);
		button.setEnabled(false);
		button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 5, 5, 0, false));
		button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, 5, 5, 0, false));
		assertEquals(initialDelay, manager.getInitialDelay());
		assertEquals(dismissDelay, manager.getDismissDelay());
	}

	@Test
	public void takeRoutesTheSourceToTheDestinationOnTheUnit() throws Exception {
		RollCallElement unit = Fixture.unit(ROUTER);
		final ControlMenuClient client = new ControlMenuClient(unit);
		unit.setControlMenuClient(client);
		client.connect(new ConnectOptions().getUserLevel());
		client.setReportChanges();
		try {
			final MenuTree menuTree = new MenuTree(new MenuExtractor(unit, new ConnectOptions(), Fixture.TRACKER).getMenuSet(), unit);
			final TemplateDocument document = template(unit);
			final XYPanel[] xy = new XYPanel[1];
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					TemplatePanel panel = new TemplatePanelRenderer().render(document, menuTree, false);
					panel.bind(client, new ControlTransmitter(null, client));
					xy[0] = (XYPanel) panel.getPages().get(0).getWidgets().get(0);
				}
			});
			client.setBackChannelOn();
			// the panel reads the names and routes from the unit
			long end = System.currentTimeMillis() + 10000;
			while (!"REC 1".equals(xy[0].destButtonGroup.getButton(6).getChannelName())
					|| !"BARS".equals(xy[0].sourceButtonGroup.getChannelName(7))
					|| xy[0].destButtonGroup.getSourceIndex(5) != 7) {
				assertTrue("names and routes not read from the unit", System.currentTimeMillis() < end);
				Thread.sleep(50);
			}
			assertEquals(2, xy[0].destButtonGroup.getSourceIndex(2));

			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					click(xy[0].destButtonGroup.getButton(2));
					click(xy[0].sourceButtonGroup.getButton(5));
					xy[0].takeButton.doClick();
				}
			});

			assertEquals(5, new ControlTransmitter(null, client).getValue("1002").numericValue);
			end = System.currentTimeMillis() + 5000;
			while (xy[0].destButtonGroup.getSourceIndex(2) != 5) {
				assertTrue("the panel does not show the new route", System.currentTimeMillis() < end);
				Thread.sleep(50);
			}
		} finally {
			client.disconnect();
		}
	}

	@Test
	public void unmarriedDestinationWhoseSecondSourceHasNoNameIsShown() {
		DestButton dest = new DestButton("MON 1", "CAM 1 + ", 0);
		dest.setMultiChannel(true);
		new SelectedRoutePanel().getDestListener().selected(dest);
	}
}
