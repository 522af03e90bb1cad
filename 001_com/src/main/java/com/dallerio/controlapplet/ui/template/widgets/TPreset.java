/*
 * A push button placed and sized from a TemplateElement's position and its width and height
 * attributes, and labelled with the element's label. Each click asks the WidgetListener to apply
 * the preset for its command number. It carries no value of its own: updateValue ignores control
 * values, and updateMenu only keeps the last MenuEntry for getMenuEntry. setWidgetListener has to
 * be called before the first click, since the click handler calls the listener directly.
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class TPreset extends JButton implements TActiveWidget,Cloneable {
	private String commandNumber;			// Command number for this TemplateElement
	private String cmd_value;				// cmd_value for this TemplateElement
	private WidgetListener widgetListener;
	private TemplateElement node;
	private MenuEntry menuEntry;
	
	public TPreset (TemplateElement node) {
		initialize(node);
	}
	
	public TPreset (TemplateElement node,boolean visible,boolean enabled) {
		initialize(node);
		setVisible(visible);
		setEnabled(enabled);
	}
	
	private void initialize(TemplateElement node) {
		setFont(FontLoader.getFont(FontLoader.FONTNAME.ARIAL,getFont().getStyle(),getFont().getSize()));
		if (!Utils.isSnellLookAndFeel()) {
			// Outside the Snell look and feel, the loaded font is made one point smaller, for
			// example 12 becomes 11.
			setFont(new Font(getFont().getName(),getFont().getStyle(),getFont().getSize()-1));
		}
		this.node=node;
		setName("SnellPresetButton");
		commandNumber=node.getCommandNumber();
		cmd_value=node.getAttributeValue("cmd_value");
		setFocusPainted(false);
		setDefaultCapable(false);
		// Set the correct size and position
		Point startPoint=node.getRelativePosition();
		setLocation(startPoint.x, startPoint.y);
		// Width and height are parsed as integers, so a non-numeric attribute makes the
		// constructor throw NumberFormatException.
		setSize(Integer.parseInt(node.getAttributeValue("width")),Integer.parseInt(node.getAttributeValue("height")));
		setMargin(new Insets(0,0,0,0));
		
		setText(node.getLabel());
		validate();
		
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				widgetListener.setPresetValue(commandNumber);
			}
		});
	}
	
	@Override
	public String toString() {
		return "TPreset: "+commandNumber+", "+cmd_value;
	}
	
	@Override
	public Object clone() {
		// The clone starts with no WidgetListener or MenuEntry; only the node, visibility and
		// enabled state carry over.
		return new TPreset(node,isVisible(),isEnabled());
	}
	
	// Methods required by the TActiveWidget interface
	
	@Override
	public String getCommandNumber() {
		return commandNumber;
	}
	
	@Override
	public String getCommandValue() {
		return cmd_value;
	}

	@Override
	public MenuEntry getMenuEntry() {
		return menuEntry;
	}

	@Override
	public void setWidgetListener(WidgetListener widgetListener) {
		this.widgetListener=widgetListener;
	}

	@Override
	public void showCommandNumbers(boolean showCommandNumbers) {
		if (showCommandNumbers) {
			// The tooltip joins the command number and cmd_value with a colon, so command 12 with
			// value 3 shows 12:3.
			setToolTipText(commandNumber+":"+cmd_value);
		} else {
			setToolTipText(null);
		}
	}
	
	@Override
	public void updateValue(ControlEntry controlEntry) {
		// Not required for this TemplateElement
	}
	
	@Override
	public void updateMenu(MenuEntry menuEntry) {
		this.menuEntry=menuEntry;
	}
}
