/*
 * Shows a titled column of seven mutually exclusive radio buttons and turns the chosen one into a
 * DataEnum value for the loudness graph. Every button reports to stateChanged, which reads the
 * group's selected action command and looks it up in the static options map. Only when that value
 * differs from the one last stored does it hand a DataOption property event to each registered
 * property listener. The label, action command and map key of every button must be the same
 * string, or the lookup yields null.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.graphsettings;

import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.DataEnum;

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

public class DataSelection extends JPanel implements ChangeListener{
	
	/**
	 * Shared by all instances; the keys are the buttons' action commands, not their labels.
	 */
	private static HashMap<String , DataEnum> options = new HashMap<String, DataEnum>();
	
	private ButtonGroup bg;
	/**
	 * Last value announced, used as the old value of the next event.
	 */
	private DataEnum dataEnum;
	
	static {
		options.put("M", DataEnum.MOMENTARY);
		options.put("S", DataEnum.SHORTTERM);
		options.put("I", DataEnum.INTEGRATED);
		options.put("M + I", DataEnum.MOMENTARY_INTEGRATED);
		options.put("S + I", DataEnum.SHORTTERM_INTEGRATED);
		options.put("LRA", DataEnum.LRA);
		options.put("MTPL", DataEnum.MTPL);
	}
	
	public DataSelection(){
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(new TitledBorder(
				new EtchedBorder(EtchedBorder.LOWERED), "Data", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.PLAIN, 11)));
		
		bg = new ButtonGroup();
		
		JRadioButton rb = new JRadioButton("M");
		// Look-and-feels that read this client property draw the button smaller; others ignore it.
		rb.putClientProperty("JComponent.sizeVariant", "small"); 
		bg.add(rb);
		rb.addChangeListener(this);
		rb.setActionCommand("M");
		// Set before the first button is selected, so the change event that setSelected triggers
		// finds no difference and fires nothing.
		dataEnum = DataEnum.MOMENTARY;
		rb.setSelected(true);
		add(rb);
		
		rb = new JRadioButton("S");
		rb.putClientProperty("JComponent.sizeVariant", "small"); 
		bg.add(rb);
		rb.addChangeListener(this);
		rb.setActionCommand("S");
		add(rb);
		
		rb = new JRadioButton("I");
		rb.putClientProperty("JComponent.sizeVariant", "small"); 
		bg.add(rb);
		rb.addChangeListener(this);
		rb.setActionCommand("I");
		add(rb);
		
		rb = new JRadioButton("M + I");
		rb.putClientProperty("JComponent.sizeVariant", "small"); 
		bg.add(rb);
		rb.addChangeListener(this);
		rb.setActionCommand("M + I");
		add(rb);
				
		rb = new JRadioButton("S + I");
		rb.putClientProperty("JComponent.sizeVariant", "small"); 
		bg.add(rb);
		rb.addChangeListener(this);
		rb.setActionCommand("S + I");
		add(rb);
		
		rb = new JRadioButton("LRA");
		rb.putClientProperty("JComponent.sizeVariant", "small"); 
		bg.add(rb);
		rb.addChangeListener(this);
		rb.setActionCommand("LRA");
		add(rb);
		
		rb = new JRadioButton("MTPL");
		rb.putClientProperty("JComponent.sizeVariant", "small"); 
		bg.add(rb);
		rb.addChangeListener(this);
		rb.setActionCommand("MTPL");
		add(rb);
	}
	
	@Override
	public void stateChanged(ChangeEvent event) {
		// Change events also come from rollover, press and arm, so the selection is read again on
		// each one, and the comparison below drops those that did not change it.
		String selection = bg.getSelection().getActionCommand();
		DataEnum newOption = DataSelection.options.get(selection);
		
		if(newOption != this.dataEnum){
			PropertyChangeEvent pce = new PropertyChangeEvent(this, "DataOption", this.dataEnum, newOption);
			PropertyChangeListener[] listeners = this.getPropertyChangeListeners();
			for(PropertyChangeListener listener : listeners) listener.propertyChange(pce);
			// Updated only after every listener has run; if one throws, the old value stays and
			// the next change event announces the new one again.
			dataEnum = newOption;
		}
	}
}
