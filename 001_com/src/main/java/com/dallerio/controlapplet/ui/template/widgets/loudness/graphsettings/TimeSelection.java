/*
 * Offers three time bases for the graph as radio buttons and reports the choice as a TimeEnum.
 * Change events from the buttons reach stateChanged, which maps the selected action command
 * through the static map. Only when the value differs from the stored one does it pass a
 * TimeOption event to every property listener, and it stores the value after that.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.graphsettings;

import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.TimeEnum;

import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TimeSelection extends JPanel implements ChangeListener{
	
	private static HashMap<String , TimeEnum> options = new HashMap<String, TimeEnum>();
	
	private ButtonGroup bg;
	private TimeEnum timeEnum;
	
	static {
		// The map order is irrelevant; the screen order comes from the constructor, which lists
		// Local, UTC, Source.
		options.put("Source", TimeEnum.SOURCE);
		options.put("UTC", TimeEnum.UTC);
		options.put("Local", TimeEnum.LOCAL);
	}
	
	public TimeSelection(){
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(new TitledBorder(
				new EtchedBorder(EtchedBorder.LOWERED), "Time", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.PLAIN, 11)));
		
		bg = new ButtonGroup();
		
		JRadioButton rb = new JRadioButton("Local");
		rb.putClientProperty("JComponent.sizeVariant", "small"); 
		bg.add(rb);
		rb.addChangeListener(this);
		rb.setActionCommand("Local");
		// Local is the default, recorded before selecting so that the triggered change event fires
		// nothing.
		timeEnum = TimeEnum.LOCAL;
		rb.setSelected(true);
		add(rb);
		
		rb = new JRadioButton("UTC");
		rb.putClientProperty("JComponent.sizeVariant", "small"); 
		bg.add(rb);
		rb.addChangeListener(this);
		rb.setActionCommand("UTC");
		add(rb);
		
		rb = new JRadioButton("Source");
		rb.putClientProperty("JComponent.sizeVariant", "small"); 
		bg.add(rb);
		rb.addChangeListener(this);
		rb.setActionCommand("Source");
		add(rb);
	}
	
	@Override
	public void stateChanged(ChangeEvent event) {
		String selection = bg.getSelection().getActionCommand();
		TimeEnum newOption = TimeSelection.options.get(selection);
		
		// Going from Local to UTC sends old LOCAL and new UTC; rollover or press events on any
		// button map to the stored value and are dropped.
		if(newOption != this.timeEnum){
			PropertyChangeEvent pce = new PropertyChangeEvent(this, "TimeOption", this.timeEnum, newOption);
			PropertyChangeListener[] listeners = this.getPropertyChangeListeners();
			for(PropertyChangeListener listener : listeners) listener.propertyChange(pce);
			timeEnum = newOption;
		}
	}
}
