/*
 * Shows and edits two MTPL thresholds, warning high and error high, for one block from the shared
 * Settings. The spinner bounds keep warnHigh at least one below errHigh. A change entered by the
 * user is stored in Settings, moves the other spinner's bound, and is sent as an "MTPLBands" event
 * to the panel's property change listeners. refreshBands reloads both values from Settings.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.graphsettings;

import com.dallerio.controlapplet.ui.template.widgets.loudness.Settings;
import com.dallerio.controlapplet.ui.template.widgets.loudness.graph.Bands;

import java.awt.Font;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BandSelectionMTPL extends JPanel {

	private JSpinner errHighSpinner;
	private JSpinner warnHighSpinner;
	
	/**
	 * Each spinner's listener adjusts the other model's bound, so both models are kept as fields.
	 */
	private SpinnerNumberModel errHighModel;
	private SpinnerNumberModel warnHighModel;
	
	/**
	 * Block index used for every MTPL getter and setter in Settings.
	 */
	private int block;
	private Bands bands;
	private Settings settings;
	
	private boolean bandRefresh = false;
	
	public BandSelectionMTPL(int block, Settings settings) {
		
		this.block = block;
		this.settings = settings;
		// Only the two high thresholds are used, so the low fields of Bands are set to 0.
		this.bands = new Bands(settings.getErrHighMTPL(block),settings.getWarnHighMTPL(block),0,0);
		
		// The two create methods must run after bands is set, because the models take their
		// starting values and bounds from it.
		this.setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		this.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), "MTPL Bands (dBTP)", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.PLAIN, 11)));
		
		add(createErrHighPanel());
		add(Box.createVerticalGlue());
		add(createWarnHighPanel());
				
	}
	
	public void refreshBands(){
		
		bands = new Bands(settings.getErrHighMTPL(block),settings.getWarnHighMTPL(block),0,0);
		// keep the spinner listeners from writing back while values are loaded
		bandRefresh = true;
		// Values are set before the limits. SpinnerNumberModel.setValue accepts values outside the
		// current bounds, so this order still loads them.
		errHighSpinner.setValue(bands.errHigh);
		warnHighSpinner.setValue(bands.warnHigh);
		// For example, warnHigh -3 and errHigh -1 give errHigh a minimum of -2 and warnHigh a
		// maximum of -2.
		errHighModel.setMinimum(bands.warnHigh+1);
		warnHighModel.setMaximum(bands.errHigh-1);
		bandRefresh = false;
		
	}
	
	private JPanel createErrHighPanel(){
		
		JPanel panel = new JPanel();
	
		panel.setLayout(new GridLayout(1,2));
		
		JLabel label = new JLabel("Err High");
		label.setFont(new Font("Arial", Font.PLAIN, 11));
		label.putClientProperty("JComponent.sizeVariant", "small");
				
		panel.add(label);
		
		// Error high has a fixed ceiling of 0 and a floor one above warnHigh. The constructor
		// throws IllegalArgumentException if the stored value is outside that range.
		errHighModel = new SpinnerNumberModel(bands.errHigh,bands.warnHigh+1,0,1);
		errHighSpinner = new JSpinner(errHighModel);
		errHighSpinner.setEditor(new BandEditor(errHighSpinner));
		errHighSpinner.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent evt) {

				int x = ((Integer)errHighSpinner.getValue()).intValue();
				// Values that have not changed, and those loaded while bandRefresh is set, are not
				// stored or sent.
				if(x != bands.errHigh) {
					if(!bandRefresh)
					{
						settings.setErrHighMTPL(block, x);
						bands.errHigh = x;
						// Keeps warnHigh below the new error level. For example, errHigh -2 caps
						// warnHigh at -3.
						warnHighModel.setMaximum(x-1);
						// The event is given to each listener on this panel directly. Its old
						// value is null, and its new value is the shared bands object.
						PropertyChangeEvent event = new PropertyChangeEvent(this, "MTPLBands", null, bands);
						PropertyChangeListener[] listeners = getPropertyChangeListeners();					
						for (PropertyChangeListener listener : listeners){
							listener.propertyChange(event);
						}
					}
				}

			}
		
		});
		panel.add(errHighSpinner);
		
		return panel;
		
	}
	
	private JPanel createWarnHighPanel(){
		
		JPanel panel = new JPanel();
	
		panel.setLayout(new GridLayout(1,2));
		
		JLabel label = new JLabel("Warn High");
		label.setFont(new Font("Arial", Font.PLAIN, 11));
		label.putClientProperty("JComponent.sizeVariant", "small");
				
		panel.add(label);
		
		// Warning high has a fixed floor of -127 and stays one below errHigh.
		warnHighModel = new SpinnerNumberModel(bands.warnHigh,-127,bands.errHigh-1,1);
		warnHighSpinner = new JSpinner(warnHighModel);
		warnHighSpinner.setEditor(new BandEditor(warnHighSpinner));
		warnHighSpinner.addChangeListener(new ChangeListener() {
			
			public void stateChanged(ChangeEvent evt) {
				
				int x = ((Integer)warnHighSpinner.getValue()).intValue();				
				// Only a value that differs from the stored one is written to Settings and sent
				// out.
				if(x != bands.warnHigh) {
					settings.setWarnHighMTPL(block, x);
					bands.warnHigh = x;
					// Raises the errHigh floor so the error threshold stays above the new warning
					// value.
					errHighModel.setMinimum(x+1);
					PropertyChangeEvent event = new PropertyChangeEvent(this, "MTPLBands", null, bands);
					PropertyChangeListener[] listeners = getPropertyChangeListeners();					
					for (PropertyChangeListener listener : listeners){
						listener.propertyChange(event);
					}
				}

			}
		
		});
		panel.add(warnHighSpinner);
		
		return panel;
		
	}
		
	/**
	 * Label editor that repaints its text from the spinner on every change, so the display and the
	 * model stay the same.
	 */
	private class BandEditor extends JLabel implements ChangeListener {
	
		private BandEditor(JSpinner spinner) {
		
			putClientProperty("JComponent.sizeVariant", "small");
			setBorder(new LineBorder(UIManager.getColor("snell.template.loudness.foreground.color")));
			setForeground(UIManager.getColor("snell.template.loudness.text.color"));
			setHorizontalAlignment(SwingConstants.CENTER);
			spinner.addChangeListener(this);
			setText(String.valueOf(spinner.getValue()));
		
		}
		
		public void stateChanged(ChangeEvent evt) {
			setText(String.valueOf(((JSpinner)evt.getSource()).getValue()));
		}
	
	}
	
}
