/*
 * Borderless, non-modal dialog that hides itself once focus leaves its content: while it is
 * visible, a repeating Swing timer checks every 300 ms whether any child component has focus.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.graphsettings;

import com.dallerio.controlapplet.common.Utility;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.Timer;

public class GraphSettingsPopup extends JDialog implements ActionListener{

	Timer t;
	
	public GraphSettingsPopup(Frame owner) {
		super(owner);
		setModal(false);
		setUndecorated(true);
		setLayout(null);
	}
	
	@Override
	public void setVisible(boolean visible){
		
		super.setVisible(visible);

		// While shown, poll focus and hide once no child component has it
		if(visible){
			// A Swing timer fires on the event thread, so the focus check below touches components
			// there.
			t = new Timer(300, this);
			t.setCoalesce(true);
			t.setDelay(300);
			t.setRepeats(true);
			t.start();
		}
		else if(t != null) t.stop();
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		
		ArrayList<Component> components = Utility.getAllChildComponents(this.getContentPane());
		boolean focus = false;
		for(Component component : components){
			if(component.hasFocus()) focus = true;
		}
		// Hiding goes through the override, which also stops the timer.
		if(!focus) this.setVisible(false);
	}
}
