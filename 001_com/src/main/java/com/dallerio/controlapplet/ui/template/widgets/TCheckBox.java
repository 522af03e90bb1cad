/*
 * Check box, built from a template element, that sends an on or off numeric value for its command
 * and mirrors the control's current value. The on value comes from the latest menu entry's minVal,
 * defaulting to 1, and the off value is its 0/1 opposite. itemStateChanged sends whichever value
 * matches the new state to the WidgetListener. updateValue sets the box from control data with
 * updatingWidget raised, so changes made by the program are not sent back as user input. Clones
 * share the element and WidgetState with the original.
 */
package com.dallerio.controlapplet.ui.template.widgets;

import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.template.TemplateElement;
import com.dallerio.library.fonts.FontLoader;
import com.dallerio.library.util.Utils;

import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

public class TCheckBox extends JCheckBox implements TActiveWidget, ItemListener, Cloneable {
	private static Logger logger = Logger.getLogger(TCheckBox.class);

	private String commandNumber;
	private String cmd_value;
	private WidgetListener widgetListener;
	private WidgetState widgetState;
	private TemplateElement node;
    private MenuEntry menuEntry;
    /**
     * True while updateValue changes the selection, so that itemStateChanged stays silent.
     */
    private boolean updatingWidget;
    private int onValue = 1;
    private int offValue = 0;

	public TCheckBox(TemplateElement node) {
		initialize(node);
		widgetState = new WidgetState(node);
	}

	private TCheckBox(TemplateElement node, WidgetState wc, String label, boolean visible, boolean enabled) {
		initialize(node);
		widgetState = wc;
		setText(label);
		setVisible(visible);
		setEnabled(enabled);
	}

	private void initialize(TemplateElement node) {
		// Outside the look and feel that Utils checks for, the box uses the small size variant and
		// a font one point smaller.
		if (!Utils.isSnellLookAndFeel())
			putClientProperty("JComponent.sizeVariant", "small");
		setFont(FontLoader.getFont(FontLoader.FONTNAME.ARIAL, getFont().getStyle(), getFont().getSize()));
		if (!Utils.isSnellLookAndFeel())
			setFont(new Font(getFont().getName(), getFont().getStyle(), getFont().getSize() - 1));
		setBorder(new EmptyBorder(0,0,0,0));
		setBorderPainted(true);
		this.node = node;
		commandNumber = node.getCommandNumber();
		cmd_value = node.getAttributeValue("cmd_value");
		setFocusPainted(false);
		Point locationPoint = node.getRelativePosition();
		setLocation(locationPoint.x, locationPoint.y);
		setSize(Integer.parseInt(node.getAttributeValue("width")), Integer.parseInt(node.getAttributeValue("height")));
		setText(node.getLabel());
		updatingWidget = false;
		addItemListener(this);
	}

	/**
	 * Always returns zero insets, so the text and the box use the full bounds set from the
	 * template.
	 */
	public Insets getInsets() {
		return new Insets(0,0,0,0);
	}

	public String toString() {
		return "TCheckBox: " + commandNumber + ", " + cmd_value;
	}

	public Object clone() {
		return new TCheckBox(node, widgetState, getText(), isVisible(), isEnabled());
	}

	public String getCommandNumber() {
		return commandNumber;
	}

	public String getCommandValue() {
		return cmd_value;
	}

	public MenuEntry getMenuEntry() {
		return menuEntry;
	}

	public void setWidgetListener(WidgetListener widgetListener) {
		this.widgetListener = widgetListener;
	}

	public void showCommandNumbers(boolean show) {
		if (show)
			setToolTipText(commandNumber + ":" + cmd_value);
		else
			setToolTipText(null);

	}

	public void updateValue(ControlEntry controlEntry) {
        updatingWidget = true;
        if (controlEntry.numericType) {
            // Only an exact match with onValue checks the box; with onValue 1, a value of 2 leaves
            // it unchecked.
            if (controlEntry.numericValue == onValue)
                setSelected(true);
            else
                setSelected(false);
        }
        updatingWidget = false;
	}

	public void updateMenu(MenuEntry menuEntry) {
        if (menuEntry.styleOnly)
            return;

        this.menuEntry = menuEntry;
        widgetState.updateMenu(menuEntry);
        setText(widgetState.getLabel());
        // Example: minVal "0" gives onValue 0 and offValue 1, so checking the box sends 0; minVal
        // "5" gives onValue 5 and offValue 0. A non-numeric minVal is logged and the previous on
        // and off values stay, although the label and the stored entry have already been updated.
        try {
            onValue = Integer.parseInt(menuEntry.minVal);
        } catch (NumberFormatException e) {
            logger.error("Illegal minVal " + menuEntry.minVal + " for command " + commandNumber);
            return;
        }
        if (onValue == 0)
            offValue = 1;
        else
            offValue = 0;
    }

	public void itemStateChanged(ItemEvent e) {
        if (updatingWidget)
            return;

		// Sends offValue when the box is unchecked and onValue when it is checked. The listener
		// must be set before the user first toggles the box.
		if (e.getStateChange() == ItemEvent.DESELECTED)
            widgetListener.setNumericValue(commandNumber, offValue);
        else
            widgetListener.setNumericValue(commandNumber, onValue);
	}
}
