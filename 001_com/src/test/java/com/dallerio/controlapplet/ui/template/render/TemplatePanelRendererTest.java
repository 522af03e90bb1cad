package com.dallerio.controlapplet.ui.template.render;

import static com.dallerio.controlapplet.Fixture.element;
import static com.dallerio.controlapplet.Fixture.template;
import static org.junit.Assert.assertEquals;

import com.dallerio.controlapplet.ui.template.widgets.TEditBox;

import org.junit.Test;

/**
 * A template page whose edit box has a command and whose send button has none, rendered and then
 * duplicated as the template toolbar's duplicate does.
 */
public class TemplatePanelRendererTest {

	@Test
	public void sendButtonWithoutCommandIsNotPairedWithTheEditBox() {
		TemplatePanel panel = new TemplatePanelRenderer().render(template("GAIN", "100",
				element("Editbox", "cmdRef", "GAIN", "label", "", "x", "10", "y", "10", "width", "80", "height", "20"),
				element("Sendbutton", "label", "Send", "x", "100", "y", "10", "width", "60", "height", "20")), null, false);
		TEditBox editBox = (TEditBox) panel.getPages().get(0).getWidgets().get(0);
		assertEquals("100", editBox.getCommandNumber());

		TemplatePanel duplicate = panel.clone();
		assertEquals(2, duplicate.getPages().get(0).getWidgets().size());
	}
}
