/*
 * Toggle button, built from a template element, that sends one fixed numeric value for its command
 * and shows itself selected while the control holds that value. The constructor reads the command
 * number, cmd_value, position, size and label from the element. A click passes cmd_value as an int
 * to the WidgetListener, so the listener must be set before the first click. updateValue sets the
 * selected state from incoming control data, and updateMenu relabels the button through its
 * WidgetState.
 */
package com.dallerio.controlapplet.ui.template.widgets;

import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.template.TemplateElement;
import com.dallerio.library.fonts.FontLoader;

import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

public class TButton extends JToggleButton implements TActiveWidget, Cloneable {
	private String commandNumber;
	private String cmd_value;
	private WidgetListener widgetListener;
	private WidgetState widgetState;
	private TemplateElement node;
	private MenuEntry menuEntry;
	
	public TButton(TemplateElement node) {
		initialize(node);
		widgetState = new WidgetState(node);
	}

	/**
	 * Used only by clone. It reuses the existing WidgetState rather than building a new one, so
	 * menu updates through either copy change the same state.
	 */
	private TButton(TemplateElement node, WidgetState wc, String label, boolean visible, boolean enabled) {
		initialize(node);
		widgetState = wc;
		setText(label);
		setVisible(visible);
		setEnabled(enabled);
	}

	private void initialize(TemplateElement node) {
		setFont(FontLoader.getFont(FontLoader.FONTNAME.ARIAL, getFont().getStyle(), getFont().getSize()));
		this.node = node;
		commandNumber = node.getCommandNumber();
		cmd_value = node.getAttributeValue("cmd_value");
		setFocusPainted(false);
		Point locationPoint = node.getRelativePosition();
		setLocation(locationPoint.x, locationPoint.y);
		// width and height must be decimal integers; otherwise Integer.parseInt throws and the
		// button is not built.
		setSize(Integer.parseInt(node.getAttributeValue("width")), Integer.parseInt(node.getAttributeValue("height")));
		setMargin(new Insets(0,0,0,0));
		setText(node.getLabel());
        addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				widgetListener.setNumericValue(commandNumber, Integer.parseInt(cmd_value));
			}
        });
	}

	public String toString() {
		return "TButton: " + commandNumber + ", " + cmd_value;
	}
	
	public Object clone() {
		return new TButton(node, widgetState, getText(), isVisible(), isEnabled());
	}

	public String getCommandValue() {
		return cmd_value;
	}
	
	public String getCommandNumber() {
		return commandNumber;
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
		if (controlEntry.numericType) {
			// An empty cmd_value never selects the button. With cmd_value "2", a numeric value of
			// 2 selects it and any other value clears it.
			if (cmd_value.length() > 0 && controlEntry.numericValue == Integer.parseInt(cmd_value))
                getModel().setSelected(true);
            else
                getModel().setSelected(false);
		}
	}

    public void updateMenu(MenuEntry menuEntry) {
        // A style-only entry leaves both the label and the stored entry unchanged.
        if (menuEntry.styleOnly)
            return;

        this.menuEntry = menuEntry;
        widgetState.updateMenu(menuEntry);
        setText(widgetState.getLabel());
    }
}
