/*
 * Switches the graph between two loudness units, LU and LUFS, with radio buttons and reports the
 * choice as a UnitsEnum. Button change events reach stateChanged, which looks up the selected
 * action command in the static map. It sends a UnitsOption event to every property listener only
 * when the value changed, and stores it only after they have run.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.graphsettings;

import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.UnitsEnum;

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

public class UnitsSelection extends JPanel implements ChangeListener{
	
	private static HashMap<String , UnitsEnum> options = new HashMap<String, UnitsEnum>();
	
	private ButtonGroup bg;
	private UnitsEnum unitsEnum;
	
	static {
		options.put("LU", UnitsEnum.LU);
		options.put("LUFS", UnitsEnum.LUFS);
	}
	
	public UnitsSelection(){
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(new TitledBorder(
				new EtchedBorder(EtchedBorder.LOWERED), "Units", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.PLAIN, 11)));
		
		bg = new ButtonGroup();
		
		JRadioButton rb = new JRadioButton("LU");
		rb.putClientProperty("JComponent.sizeVariant", "small"); 
		bg.add(rb);
		rb.addChangeListener(this);
		rb.setActionCommand("LU");
		// Set ahead of setSelected, so the change event it triggers compares equal and sends
		// nothing.
		unitsEnum = UnitsEnum.LU;
		rb.setSelected(true);
		add(rb);
		
		rb = new JRadioButton("LUFS");
		rb.putClientProperty("JComponent.sizeVariant", "small"); 
		bg.add(rb);
		rb.addChangeListener(this);
		rb.setActionCommand("LUFS");
		add(rb);
	}
	
	@Override
	public void stateChanged(ChangeEvent event) {
		String selection = bg.getSelection().getActionCommand();
		UnitsEnum newOption = UnitsSelection.options.get(selection);
		
		// Picking LUFS sends old LU and new LUFS; a listener that throws leaves the old value
		// stored, so the next change event sends it again.
		if(newOption != this.unitsEnum){
			PropertyChangeEvent pce = new PropertyChangeEvent(this, "UnitsOption", this.unitsEnum, newOption);
			PropertyChangeListener[] listeners = this.getPropertyChangeListeners();
			for(PropertyChangeListener listener : listeners) listener.propertyChange(pce);
			unitsEnum = newOption;
		}
	}
}
