/*
 * Offers a choice between 1 Hz and 10 Hz as two grouped radio buttons and reports the user's
 * changes as an UpdateOption property change carrying UpdateRateEnum old and new values. Each
 * button's change events go to stateChanged, which looks up the group's selected action command in
 * the static options map. It notifies only when that rate differs from the last one reported.
 * setSelection applies a rate from outside with notifications switched off, so the change is not
 * sent back.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.live;

import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.UpdateRateEnum;

import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class UpdateRateSelection extends JPanel implements ChangeListener 
{
	/**
	 * The keys must match the action commands set on the buttons exactly, or stateChanged finds no
	 * entry.
	 */
	private static HashMap<String, UpdateRateEnum> options = new HashMap<String, UpdateRateEnum>();
	
	private ButtonGroup group;
	private UpdateRateEnum currentUpdateEnum;
	private JRadioButton button1;
	private JRadioButton button10;
	/**
	 * True only while setSelection runs; stateChanged returns at once while it is set.
	 */
	private boolean backchanUpdate = false;
	
	
	static
	{
		options.put("1 Hz", UpdateRateEnum.ONE_HERTZ);
		options.put("10 Hz", UpdateRateEnum.TEN_HERTZ);
	}
	

    public UpdateRateSelection() 
    {
    	setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    	setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED), "Update Rate", 
    			                   TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
    			                   new Font("Dialog", Font.PLAIN, 11)));

    	add(Box.createHorizontalGlue());
    	
    	group = new ButtonGroup();
    	
    	button1 = new JRadioButton("1 Hz");
        button1.putClientProperty( "JComponent.sizeVariant", "small" );
        button1.setAlignmentX(0.5f);
    	group.add(button1);
    	button1.addChangeListener(this);
    	button1.setActionCommand("1 Hz");
    	add(button1);
    	
    	add(Box.createHorizontalGlue());
    	
    	button10 = new JRadioButton("10 Hz");
        button10.putClientProperty( "JComponent.sizeVariant", "small" );
        button10.setAlignmentX(0.5f);
    	group.add(button10);
    	button10.addChangeListener(this);
    	button10.setActionCommand("10 Hz");
    	// Set before the button is selected: selecting it fires stateChanged, which finds
    	// TEN_HERTZ equal to the current value and stays silent, so construction sends no event.
    	currentUpdateEnum = UpdateRateEnum.TEN_HERTZ;
    	button10.setSelected(true);
    	add(button10);
    	
    	add(Box.createHorizontalGlue());
    }


    /*
     * Update the property change listeners. Backend updates are filtered out.
     */
	public void stateChanged(ChangeEvent evt) 
	{
		if (backchanUpdate) return;
		String action = group.getSelection().getActionCommand();
		UpdateRateEnum updateEnum = options.get(action);
		// A ChangeListener also fires on rollover, press and arm, so this comparison keeps
		// repeated events from notifying again; switching from 10 Hz to 1 Hz notifies once, with
		// old TEN_HERTZ and new ONE_HERTZ.
		if (updateEnum != currentUpdateEnum)
		{
			// Notify property change listeners
			PropertyChangeEvent e = new PropertyChangeEvent(this, "UpdateOption", currentUpdateEnum, updateEnum);
			PropertyChangeListener[] listeners = getPropertyChangeListeners();
			
			for (PropertyChangeListener listener : listeners)
			{
				listener.propertyChange(e);
			}
			
			// Updated only after the listeners have run, so the event's old value is the rate
			// reported before this change.
			currentUpdateEnum = updateEnum;
		}
	}
	
	
	/**
	 * Set the update rate selection to 1 Hz or 10 Hz.
	 * @param position 0 for 1 Hz, 1 for 10 Hz. Any nonzero value will be interpreted as 10 Hz.
	 */
	public void setSelection(int position)
	{
		backchanUpdate = true;
		if (position == 0)
     	{
     		button1.setSelected(true);
     	}
     	else
     	{
     		button10.setSelected(true);
     	}
		backchanUpdate = false;
	}
}
