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

import javax.swing.ButtonModel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

/**
 * Radio button that sends its fixed cmd_value as a numeric value when clicked, and shows as
 * selected when the incoming value equals it.
 */
public class TRadioButton extends JRadioButton implements TActiveWidget,ActionListener,Cloneable {
	private String commandNumber;			// Command number for this TemplateElement
	private String cmd_value;				// cmd_value for this TemplateElement
	private WidgetListener widgetListener;
	private int value;						// Value from xml command definition
	private WidgetState widgetState;		// Manages this widget's state
	private TemplateElement node;			// Reference to the TemplateElement
	private MenuEntry menuEntry;			// Last MenuEntry received for this widget
	
	public TRadioButton (TemplateElement node) {
		initialize(node);
	}

	/**
	 * Used by the clone() method to create a new instance of the class.
	 * 
	 * @param node			Reference to the TemplateElement this widget is representing.
	 * @param widgetState	Reference to WidgetState - can be shared between clones
	 * @param label			String containing the label to be displayed on this widget
	 */
	private TRadioButton (TemplateElement node,WidgetState widgetState,String label,boolean visible,boolean enabled) {
		initialize(node);
		this.widgetState=widgetState;
		setText(label);
		setVisible(visible);
		setEnabled(enabled);
	}
	
	private void initialize(TemplateElement node) {
		if (!Utils.isSnellLookAndFeel()) {
			// Client property read by look and feels that support component size variants.
			putClientProperty( "JComponent.sizeVariant", "mini" );
		}
		setFont(FontLoader.getFont(FontLoader.FONTNAME.ARIAL,getFont().getStyle(),getFont().getSize()));
		if (!Utils.isSnellLookAndFeel()) {
			setFont(new Font(getFont().getName(),getFont().getStyle(),getFont().getSize()-1));
		}
		setBorder(new EmptyBorder(0,0,0,0));
		setBorderPainted(true);
		
		this.node=node;
		commandNumber=node.getCommandNumber();
		cmd_value=node.getAttributeValue("cmd_value");
		setFocusPainted(false);
		widgetState=new WidgetState(node);
		// Set the correct size and position
		Point startPoint=node.getRelativePosition();
		setLocation(startPoint.x, startPoint.y);
		setSize(Integer.parseInt(node.getAttributeValue("width")),Integer.parseInt(node.getAttributeValue("height")));
		// Set the text
		setText(node.getLabel());
		// Store the cmd_value to be used when radio button is selected
		value=Integer.parseInt(node.getAttributeValue("cmd_value"));
		// Set the listener
		addActionListener(this);	// For object itself
	}
	
	@Override
	public Insets getInsets() {
		// Always zero insets, whatever the border.
		return new Insets(0,0,0,0);
	}
	
	@Override
	public String toString() {
		return "TRadioButton: "+commandNumber+", "+cmd_value;
	}
	
	@Override
	public Object clone() {
		// widgetState is shared, so a menu update through the original or the clone changes the
		// label source for both.
		return new TRadioButton(node,widgetState,getText(),isVisible(),isEnabled());
	}

	// Methods required by the TActiveWidget interface
	
	@Override
	public String getCommandValue() {
		return cmd_value;
	}
	
	@Override
	public String getCommandNumber() {
		return commandNumber;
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
		if (controlEntry.numericType) {
			// Values without a numeric part leave the selection as it was.
			if (controlEntry.numericValue == value) {
				ButtonModel model = getModel();
				// setSelected() on the model fires no ActionEvent, so an incoming value is not
				// sent back out.
				model.setSelected(true);
			} else {
				ButtonModel model = getModel();
				model.setSelected(false);
			}
		}
	}
	
	@Override
	public void updateMenu(MenuEntry menuEntry) {
		// Style-only entries are ignored completely, and the stored MenuEntry is not replaced.
		if (menuEntry.styleOnly) {
			return;
		}
		this.menuEntry=menuEntry;
		widgetState.updateMenu(menuEntry);
		setText(widgetState.getLabel());
		revalidate();
	}
	
	// Called when the radio button is clicked; sends this button's value
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Sends the same value on every click, even if this button was already selected.
		widgetListener.setNumericValue(commandNumber,value);
	}
}
