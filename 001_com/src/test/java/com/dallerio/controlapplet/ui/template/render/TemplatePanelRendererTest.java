package com.dallerio.controlapplet.ui.template.render;

import static org.junit.Assert.assertEquals;

import com.dallerio.controlapplet.rollcall.template.TemplateDocument;
import com.dallerio.controlapplet.rollcall.template.TemplateElement;
import com.dallerio.controlapplet.ui.template.widgets.TEditBox;

import org.junit.Test;

/**
 * A template page whose edit box has a command and whose send button has none, rendered and then
 * duplicated as the template toolbar's duplicate does.
 */
public class TemplatePanelRendererTest {

	private static TemplateElement element(String name, String... attributes) {
		TemplateElement element = new TemplateElement(name);
		for (int i = 0; i < attributes.length; i += 2)
			element.setAttribute(attributes[i], attributes[i + 1]);
		return element;
	}

	@Test
	public void sendButtonWithoutCommandIsNotPairedWithTheEditBox() {
		TemplateElement commands = new TemplateElement("Commands");
		commands.addContent(element("Command", "cmdID", "GAIN", "cmd_num", "100"));
		TemplateElement dialog = element("Dialog", "label", "Main", "width", "300", "height", "200", "type", "normal");
		dialog.addContent(element("Editbox", "cmdRef", "GAIN", "label", "", "x", "10", "y", "10", "width", "80", "height", "20"));
		dialog.addContent(element("Sendbutton", "label", "Send", "x", "100", "y", "10", "width", "60", "height", "20"));
		TemplateElement dialogs = new TemplateElement("Dialogs");
		dialogs.addContent(dialog);
		TemplateElement root = new TemplateElement("XTPL");
		root.addContent(commands);
		root.addContent(dialogs);

		TemplatePanel panel = new TemplatePanelRenderer().render(new TemplateDocument(root), null, false);
		TEditBox editBox = (TEditBox) panel.getPages().get(0).getWidgets().get(0);
		assertEquals("100", editBox.getCommandNumber());

		TemplatePanel duplicate = panel.clone();
		assertEquals(2, duplicate.getPages().get(0).getWidgets().size());
	}
}
