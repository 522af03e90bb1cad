/*
 * A push button that sends the text of an associated TEditBox under its command number when
 * clicked; its position, size and label come from the TemplateElement. Until setEditBox supplies a
 * box, a click does nothing. After that, a click flags the box with setSendButtonPressed, reads
 * its text and passes it to the WidgetListener: as an integer through setNumericValue when
 * lineStyle is 80, and as raw text through setStringValue otherwise. lineStyle comes from the last
 * MenuEntry given to updateMenu, or from the clone constructor.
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

public class TSendButton extends JButton implements TActiveWidget,Cloneable {
	private String commandNumber;			// Command number for this TemplateElement
	private String cmd_value;				// cmd_value for this TemplateElement
	private WidgetListener widgetListener;
	/**
	 * Stays 0 until updateMenu or the four-argument constructor sets it, so text goes out as a
	 * string until then; only 80 selects numeric sending.
	 */
	private int lineStyle;					// Line style from the MenuEntry
	private TEditBox editBox;				// Associated TEditBox
	private TemplateElement node;
	private MenuEntry menuEntry;
	
	public TSendButton (TemplateElement node) {
		initialize(node);
	}
	
	/**
	 * Used by clone to carry over the line style, visibility and enabled state.
	 */
	public TSendButton (TemplateElement node,int lineStyle,boolean visible,boolean enabled) {
		initialize(node);

		this.lineStyle=lineStyle;
		setVisible(visible);
		setEnabled(enabled);
	}
	
	private void initialize(TemplateElement node) {
		setFont(FontLoader.getFont(FontLoader.FONTNAME.ARIAL,getFont().getStyle(),getFont().getSize()));
		if (!Utils.isSnellLookAndFeel()) {
			setFont(new Font(getFont().getName(),getFont().getStyle(),getFont().getSize()-1));
		}
		this.node=node;
		setName("SnellSendButton");
		commandNumber=node.getCommandNumber();
		cmd_value=node.getAttributeValue("cmd_value");
		setFocusPainted(false);
		setDefaultCapable(false);
		// Set the correct size and position
		Point startPoint=node.getRelativePosition();
		setLocation(startPoint.x,startPoint.y);
		setSize(Integer.parseInt(node.getAttributeValue("width")),Integer.parseInt(node.getAttributeValue("height")));
		setMargin(new Insets(0,0,0,0));

		setText(node.getLabel());
		
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int numericValue;
				if (editBox==null) {
					// Without an edit box there is no text to send, so the click is dropped and
					// the listener is never called.
					return;
				}
				editBox.setSendButtonPressed();
				String editText=editBox.getText();
				// Line style 80 sends the text as a numeric value
				if (lineStyle==80) {
					try {
						numericValue=Integer.parseInt(editText);
					} catch (NumberFormatException nfe) {
						// Text that is not a whole number in int range is sent as 0; for example
						// "42" sends 42, but "", "4x" or "99999999999" send 0.
						numericValue=0;
					}
					widgetListener.setNumericValue(commandNumber,numericValue);
				} else {
					widgetListener.setStringValue(commandNumber,editText);
				}
			}
		});
	}
	
	@Override
	public String toString() {
		return "TSendButton: "+commandNumber+", "+cmd_value;
	}
	
	/**
	 * Sets the reference to the associated TEditBox.
	 * 
	 * @param editBox	The TEditBox whose text is sent when this button is pressed.
	 */
	public void setEditBox(TEditBox editBox) {
		this.editBox=editBox;
	}
	
	@Override
	public Object clone() {
		// The edit box and listener are not carried over, so clicks on the clone do nothing until
		// setEditBox is called on it.
		return new TSendButton(node,lineStyle,isVisible(),isEnabled());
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
		// The click handler reads lineStyle at click time, so a new menu entry changes how the
		// next click sends its text.
		lineStyle=menuEntry.lineStyle;
	}
}
