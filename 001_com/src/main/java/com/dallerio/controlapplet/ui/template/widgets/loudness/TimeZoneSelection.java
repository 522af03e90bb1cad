/*
 * Shows a titled panel with a combo box of time zones and keeps it in step with a Settings object.
 * Picking a zone notifies this panel's own property change listeners, then stores the ID in
 * Settings, which reloads the other Settings instances on the same file; their listeners then move
 * the combo boxes in the other panels. Without Settings, the box starts at the JVM default zone
 * and only local listeners hear about changes.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.TimeZone;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class TimeZoneSelection extends JPanel {

	private JTimeZoneComboBox timeZoneComboBox;
	
	public TimeZoneSelection(final Settings settings) {
		TitledBorder titledBorder;

		titledBorder = new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, null, null), "Time Zone", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.PLAIN, 11));
		setBorder(titledBorder);

		// Null layout, so the combo box is placed only by the fixed size and location set below.
		setLayout(null);

		if (settings!=null) {
			timeZoneComboBox = new JTimeZoneComboBox(TimeZone.getTimeZone(settings.getTimeZoneId())); 

		} else {
			timeZoneComboBox = new JTimeZoneComboBox(TimeZone.getDefault()); 
		}
		
		timeZoneComboBox.setSize(260, 16);
		timeZoneComboBox.setLocation(10, 20);
		add(timeZoneComboBox);

		timeZoneComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				TimeZone timeZone = (TimeZone) timeZoneComboBox.getSelectedItem();
				// The event carries the same zone as both old and new value; listeners are called
				// directly, so they still get it even though the values are equal. Its source is
				// the anonymous ActionListener, not the panel.
				PropertyChangeEvent changeEvent = new PropertyChangeEvent(this, "TimeZone", timeZone, timeZone);
				PropertyChangeListener[] propertyChangeListeners = getPropertyChangeListeners();
				for (PropertyChangeListener listener : propertyChangeListeners) {
					listener.propertyChange(changeEvent);
				}
					
				if (settings!=null) {
					settings.setTimeZoneId(timeZone.getID());
				}
				
				
			}
		});

		
		//Listen for changes in the preferences of all instances of this widget
		if (settings!=null) {
			// Panels on the same settings file reach this through Settings.internalUpdate, and the
			// new value arrives as a zone ID string.
			settings.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("TimeZone")) {
						String timeZoneId = (String) evt.getNewValue();
						timeZoneComboBox.setSelectedItem(TimeZone.getTimeZone(timeZoneId));
					}
				}
			});
		}
	}

	/**
	 * IDs that TimeZone.getTimeZone does not recognize resolve to GMT.
	 */
	public void setTimeZone(String timeZoneId) {
		timeZoneComboBox.setSelectedItem(TimeZone.getTimeZone(timeZoneId));
	}
	
	/**
	 * Lists every available zone whose ID contains neither "Etc" nor "System", drawn at the small
	 * size variant and showing up to 16 rows at a time.
	 */
	public class JTimeZoneComboBox extends JComboBox {
		private DefaultComboBoxModel cbModel;
		
		public JTimeZoneComboBox(TimeZone initialSelectedTimeZone) {
			super();
			putClientProperty("JComponent.sizeVariant", "small");
			cbModel = new DefaultComboBoxModel();
			
			TimeZone timeZoneTmp;
			for (String id : TimeZone.getAvailableIDs()) {
				if (!id.contains("Etc") && !id.contains("System")) {
					timeZoneTmp = TimeZone.getTimeZone(id);
					cbModel.addElement(timeZoneTmp);
				}
			}		
			setModel(cbModel);
			setRenderer(new TimeZoneComboBoxCellRenderer());
			setMaximumRowCount(16);
			setSelectedItem(initialSelectedTimeZone);
		}
		
		/**
		 * Appends any item the model does not already hold before selecting it, so a zone outside
		 * the filtered list can still be shown.
		 */
		public void setSelectedItem(Object anObject) {
	    	if (cbModel.getIndexOf(anObject)==-1) {
	    		//keep timeZone's that user selects in list that currently
	    		//are not part of the default set...
	    		cbModel.addElement(anObject);
	    	}

			super.setSelectedItem(anObject);
		}
		
	    private class TimeZoneComboBoxCellRenderer extends DefaultListCellRenderer {
	    	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean isFocused) {
	    		Component component = null;
	    		TimeZone timeZone = (TimeZone) value;
	    		    		
	    		// The raw offset leaves out daylight saving. Example: -12600000 ms is -210
	    		// minutes, giving hours -3 and minutes 30, shown as "(GMT -03:30)"; 19800000 ms
	    		// gives "(GMT +05:30)".
	    		int tempVal = timeZone.getRawOffset() / 60000;
	    		int hours = tempVal / 60;
	    		int minutes = Math.abs(tempVal) % 60;
	    		String hString = "";
	    		String mString = "";
	    		// Only single-digit hours get zero padding, and the minus sign is put back in
	    		// front of it.
	    		if (Math.abs(hours) < 10) {
	    			hString = "0" + Math.abs(hours);
	    			if (hours < 0) {
	    				hString = "-" + hString;
	    			}
	    		} else {
	    			hString = Integer.toString(hours);
	    		}

	    		if (minutes < 10) {
	    			mString = "0" + Integer.toString(minutes);
	    		} else {
	    			mString = Integer.toString(minutes);
	    		}
	    		
	    		component = super.getListCellRendererComponent(list, 
	    													  "(GMT " 
	    													  + ((timeZone.getRawOffset()>=0) ? "+": "") 
	    													  + hString 
	    													  + ":"
	    													  + mString
	    													  + ") " 
	    													  + timeZone.getID(), 
	    													  index, 
	    													  isSelected, 
	    													  isFocused);
	    		return component;
	    	}
	    }
	}
}
