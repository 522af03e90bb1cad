package com.dallerio.controlapplet.ui.template.render;

import static com.dallerio.controlapplet.Fixture.element;
import static com.dallerio.controlapplet.Fixture.template;
import static org.junit.Assert.assertEquals;

import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.ui.template.widgets.TEditBox;
import com.dallerio.controlapplet.ui.template.widgets.TSlider;

import org.junit.Test;

/**
 * Template pages rendered and then duplicated as the template toolbar's duplicate does: an edit
 * box with a command beside a send button with none, and a slider after its menu line came in.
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

	@Test
	public void sliderDuplicatedTwiceKeepsTheMenuRangeAndStep() {
		TemplatePanel panel = new TemplatePanelRenderer().render(template("LEVEL", "200",
				element("Scrollbar", "cmdRef", "LEVEL", "orientation", "horizontal", "x", "10", "y", "10", "width", "120", "height", "20")), null, false);
		MenuEntry entry = new MenuEntry();
		entry.minVal = "-60";
		entry.maxVal = "12";
		entry.stepSize = 2;
		((TSlider) panel.getPages().get(0).getWidgets().get(0)).updateMenu(entry);

		TSlider copy = (TSlider) panel.clone().clone().getPages().get(0).getWidgets().get(0);
		assertEquals(-60, copy.getMinimum());
		assertEquals(12, copy.getMaximum());
		copy.showCommandNumbers(true);
		assertEquals("200 (min=-60 max=12 step=2)", copy.getToolTipText());
		copy.showCommandNumbers(false);
	}
}
