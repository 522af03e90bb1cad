/*
 * Offers three sample multipliers as radio buttons in a titled column and reports the chosen one
 * as a SampleEnum. Each button's change events go to stateChanged, which maps the group's selected
 * action command through the static options map. It sends a SampleOption event to every property
 * listener only when the value differs from the stored one, and then stores it. Action commands
 * must match the map keys exactly, or the lookup returns null.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.graphsettings;

import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.SampleEnum;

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

public class SamplesSelection extends JPanel implements ChangeListener{
	
	private static HashMap<String , SampleEnum> options = new HashMap<String, SampleEnum>();
	
	private ButtonGroup bg;
	/**
	 * Serves as the old value of the next event.
	 */
	private SampleEnum sampleEnum;
	
	static {
		options.put("x 1", SampleEnum.TIMES_1);
		options.put("x 2.5", SampleEnum.TIMES_2_5);
		options.put("x 5", SampleEnum.TIMES_5);
	}
	
	public SamplesSelection(){
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(new TitledBorder(
				new EtchedBorder(EtchedBorder.LOWERED), "Samples", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.PLAIN, 11)));
		
		bg = new ButtonGroup();
		
		JRadioButton rb = new JRadioButton("x 1");
		rb.putClientProperty("JComponent.sizeVariant", "small"); 
		bg.add(rb);
		rb.addChangeListener(this);
		rb.setActionCommand("x 1");
		// Stored before setSelected, so the resulting change event sees no difference and stays
		// silent.
		sampleEnum = SampleEnum.TIMES_1;
		rb.setSelected(true);
		add(rb);
		
		rb = new JRadioButton("x 2.5");
		rb.putClientProperty("JComponent.sizeVariant", "small"); 
		bg.add(rb);
		rb.addChangeListener(this);
		rb.setActionCommand("x 2.5");
		add(rb);
		
		rb = new JRadioButton("x 5");
		rb.putClientProperty("JComponent.sizeVariant", "small"); 
		bg.add(rb);
		rb.addChangeListener(this);
		rb.setActionCommand("x 5");
		add(rb);
	}
	
	@Override
	public void stateChanged(ChangeEvent event) {
		String selection = bg.getSelection().getActionCommand();
		SampleEnum newOption = SamplesSelection.options.get(selection);
		
		// Filters out rollover and press events; switching from x 1 to x 2.5 sends old TIMES_1 and
		// new TIMES_2_5, then stores TIMES_2_5.
		if(newOption != this.sampleEnum){
			PropertyChangeEvent pce = new PropertyChangeEvent(this, "SampleOption", this.sampleEnum, newOption);
			PropertyChangeListener[] listeners = this.getPropertyChangeListeners();
			for(PropertyChangeListener listener : listeners) listener.propertyChange(pce);
			sampleEnum = newOption;
		}
	}
}
