/*
 * Lets the user pick one of two EBU scale ranges and reports the choice as a ScaleEnum. Both
 * buttons send change events to stateChanged, which maps the selected action command through the
 * static map. It passes a ScaleOption event to every property listener only when the value
 * changed, and stores the new value afterwards.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.graphsettings;

import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.ScaleEnum;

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

public class ScaleSelection extends JPanel implements ChangeListener{
	
	private static HashMap<String , ScaleEnum> options = new HashMap<String, ScaleEnum>();
	
	private ButtonGroup bg;
	private ScaleEnum scaleEnum;
	
	static {
		options.put("+9", ScaleEnum.EBU_PLUS_9);
		options.put("+18", ScaleEnum.EBU_PLUS_18);
	}
	
	public ScaleSelection(){
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(new TitledBorder(
				new EtchedBorder(EtchedBorder.LOWERED), "EBU Scale", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.PLAIN, 11)));
		
		bg = new ButtonGroup();
		
		JRadioButton rb = new JRadioButton("+9");
		rb.putClientProperty("JComponent.sizeVariant", "small"); 
		bg.add(rb);
		rb.addChangeListener(this);
		rb.setActionCommand("+9");
		// The default, stored before the button is selected so that the selection fires nothing.
		scaleEnum = ScaleEnum.EBU_PLUS_9;
		rb.setSelected(true);
		add(rb);
		
		rb = new JRadioButton("+18");
		rb.putClientProperty("JComponent.sizeVariant", "small"); 
		bg.add(rb);
		rb.addChangeListener(this);
		rb.setActionCommand("+18");
		add(rb);
	}
	
	@Override
	public void stateChanged(ChangeEvent event) {
		// Clicks on a grouped button never empty the group, so once the first button is set there
		// is a selection to read.
		String selection = bg.getSelection().getActionCommand();
		ScaleEnum newOption = ScaleSelection.options.get(selection);
		
		// Choosing +18 sends old EBU_PLUS_9 and new EBU_PLUS_18; other button state changes map to
		// the stored value and are dropped.
		if(newOption != this.scaleEnum){
			PropertyChangeEvent pce = new PropertyChangeEvent(this, "ScaleOption", this.scaleEnum, newOption);
			PropertyChangeListener[] listeners = this.getPropertyChangeListeners();
			for(PropertyChangeListener listener : listeners) listener.propertyChange(pce);
			scaleEnum = newOption;
		}
	}
}
