/*
 * Shows and edits four ordered M/S/I loudness thresholds for one block: error high, warning high,
 * warning low and error low. The thresholds come from the shared Settings object. Each threshold
 * has a spinner whose model bounds sit one unit inside its neighbours, so the order errLow <
 * warnLow < warnHigh < errHigh holds while the user steps values. A user change is written back to
 * Settings, narrows the neighbouring spinners' bounds, and is sent as an "MSIBands" event to the
 * panel's property change listeners. refreshBands reloads all four values from Settings.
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

public class BandSelection extends JPanel {

	private JSpinner errHighSpinner;
	private JSpinner warnHighSpinner;
	private JSpinner warnLowSpinner;
	private JSpinner errLowSpinner;
	
	/**
	 * Models are kept as fields so that each spinner's listener can move the minimum or maximum of
	 * the spinners next to it.
	 */
	private SpinnerNumberModel errHighModel;
	private SpinnerNumberModel warnHighModel;
	private SpinnerNumberModel warnLowModel;
	private SpinnerNumberModel errLowModel;
	
	/**
	 * Block index passed to every Settings getter and setter, so this panel reads and writes one
	 * block's thresholds only.
	 */
	private int block;
	/**
	 * Working copy of the thresholds. Listeners compare the spinner value against it to ignore
	 * notifications with no real change, and this same object is the new value in every event
	 * sent.
	 */
	private Bands bands;
	private Settings settings;
	
	private boolean bandRefresh = false;
	
	/**
	 * Bands must be loaded before the create methods run, because each model takes its starting
	 * value and bounds from it. The SpinnerNumberModel constructor throws IllegalArgumentException
	 * unless minimum <= value <= maximum, so the thresholds stored in Settings must already be in
	 * order.
	 */
	public BandSelection(int block, Settings settings) {
		
		this.block = block;
		this.settings = settings;
		this.bands = new Bands(settings.getErrHighMSI(block),settings.getWarnHighMSI(block),settings.getWarnLowMSI(block),settings.getErrLowMSI(block));

		this.setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		this.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), "M/S/I Bands (LU)", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.PLAIN, 11)));
		
		// Each panel's listener uses models built by the other create methods. This works because
		// listeners only run after the constructor has built all four models.
		add(createErrHighPanel());
		add(Box.createVerticalGlue());
		add(createWarnHighPanel());
		add(Box.createVerticalGlue());
		add(createWarnLowPanel());
		add(Box.createVerticalGlue());
		add(createErrLowPanel());
					
	}
	
	public void refreshBands(){
		
		// Bands is replaced before the spinners are set, so each listener also sees x equal to the
		// new field value.
		bands = new Bands(settings.getErrHighMSI(block),settings.getWarnHighMSI(block),settings.getWarnLowMSI(block),settings.getErrLowMSI(block));
		// keep the spinner listeners from writing back while values are loaded
		bandRefresh = true;
		// SpinnerNumberModel.setValue does not check the bounds, so the values can be loaded
		// before the old limits are moved.
		errHighSpinner.setValue(bands.errHigh);
		warnHighSpinner.setValue(bands.warnHigh);
		warnLowSpinner.setValue(bands.warnLow);
		errLowSpinner.setValue(bands.errLow);
		// Limits are rebuilt from the new values, one unit inside each neighbour. For example,
		// warnHigh -20 and errHigh -15 give errHigh a minimum of -19 and warnHigh a maximum of
		// -16.
		errHighModel.setMinimum(bands.warnHigh+1);
		warnHighModel.setMinimum(bands.warnLow+1);
		warnHighModel.setMaximum(bands.errHigh-1);
		warnLowModel.setMinimum(bands.errLow+1);
		warnLowModel.setMaximum(bands.warnHigh-1);
		errLowModel.setMaximum(bands.warnLow-1);
		bandRefresh = false;
		
	}
	
	private JPanel createErrHighPanel(){
		
		JPanel panel = new JPanel();
	
		panel.setLayout(new GridLayout(1,2));
		
		JLabel label = new JLabel("Err High");
		label.setFont(new Font("Arial", Font.PLAIN, 11));
		label.putClientProperty("JComponent.sizeVariant", "small");
				
		panel.add(label);
		
		// The range runs from one above warnHigh to a fixed ceiling of 33. For example, warnHigh
		// 20 allows errHigh from 21 to 33.
		errHighModel = new SpinnerNumberModel(bands.errHigh,bands.warnHigh+1,33,1);
		errHighSpinner = new JSpinner(errHighModel);
		// A label replaces the default text field editor, so the value can only change through the
		// spinner arrows or setValue.
		errHighSpinner.setEditor(new BandEditor(errHighSpinner));
		errHighSpinner.addChangeListener(new ChangeListener() {
			
			public void stateChanged(ChangeEvent evt) {
				
				int x = ((Integer)errHighSpinner.getValue()).intValue();
				// The value check drops notifications where the value did not change. The
				// bandRefresh check stops loads done by refreshBands from being stored or sent.
				if(x != bands.errHigh) {	
					if(!bandRefresh)
					{
						settings.setErrHighMSI(block, x);
						bands.errHigh = x;
						// Keeps warnHigh at least one below the new error level. For example,
						// errHigh 25 caps warnHigh at 24.
						warnHighModel.setMaximum(x-1);
						// Each listener registered on this panel is called directly with an event
						// whose old value is null. The new value is the panel's own mutable bands
						// object, which later edits change.
						PropertyChangeEvent event = new PropertyChangeEvent(this, "MSIBands", null, bands);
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
		
		// Warning high is bounded on both sides: above warnLow and below errHigh.
		warnHighModel = new SpinnerNumberModel(bands.warnHigh,bands.warnLow+1,bands.errHigh-1,1);
		warnHighSpinner = new JSpinner(warnHighModel);
		warnHighSpinner.setEditor(new BandEditor(warnHighSpinner));
		warnHighSpinner.addChangeListener(new ChangeListener() {
			
			public void stateChanged(ChangeEvent evt) {
				
				int x = ((Integer)warnHighSpinner.getValue()).intValue();				
				if(x != bands.warnHigh) {
					if(!bandRefresh)
					{
						settings.setWarnHighMSI(block, x);
						bands.warnHigh = x;
						// Both neighbours are moved: errHigh must stay above x and warnLow below
						// it.
						errHighModel.setMinimum(x+1);
						warnLowModel.setMaximum(x-1);
						PropertyChangeEvent event = new PropertyChangeEvent(this, "MSIBands", null, bands);
						PropertyChangeListener[] listeners = getPropertyChangeListeners();					
						for (PropertyChangeListener listener : listeners){
							listener.propertyChange(event);
						}
					}
				}

			}
		
		});
		panel.add(warnHighSpinner);
		
		return panel;
		
	}

	private JPanel createWarnLowPanel(){
		
		JPanel panel = new JPanel();
	
		panel.setLayout(new GridLayout(1,2));
		
		JLabel label = new JLabel("Warn Low");
		label.setFont(new Font("Arial", Font.PLAIN, 11));
		label.putClientProperty("JComponent.sizeVariant", "small");
				
		panel.add(label);
		
		// Warning low lies between errLow+1 and warnHigh-1.
		warnLowModel = new SpinnerNumberModel(bands.warnLow,bands.errLow+1,bands.warnHigh-1,1);
		warnLowSpinner = new JSpinner(warnLowModel);
		warnLowSpinner.setEditor(new BandEditor(warnLowSpinner));
		warnLowSpinner.addChangeListener(new ChangeListener() {
			
			public void stateChanged(ChangeEvent evt) {

				int x = ((Integer)warnLowSpinner.getValue()).intValue();				
				if(x != bands.warnLow) {
					if(!bandRefresh)
					{
						settings.setWarnLowMSI(block, x);
						bands.warnLow = x;
						// Moves the warnHigh floor and the errLow ceiling so the gap of at least
						// one unit stays on both sides.
						warnHighModel.setMinimum(x+1);
						errLowModel.setMaximum(x-1);
						PropertyChangeEvent event = new PropertyChangeEvent(this, "MSIBands", null, bands);
						PropertyChangeListener[] listeners = getPropertyChangeListeners();					
						for (PropertyChangeListener listener : listeners){
							listener.propertyChange(event);
						}
					}
				}

			}
		
		});
		panel.add(warnLowSpinner);
		
		return panel;
		
	}

	private JPanel createErrLowPanel(){
		
		JPanel panel = new JPanel();
	
		panel.setLayout(new GridLayout(1,2));
		
		JLabel label = new JLabel("Err Low");
		label.setFont(new Font("Arial", Font.PLAIN, 11));
		label.putClientProperty("JComponent.sizeVariant", "small");
				
		panel.add(label);
		
		// Error low has a fixed floor of -69 and a ceiling of one below warnLow.
		errLowModel = new SpinnerNumberModel(bands.errLow,-69,bands.warnLow-1,1);
		errLowSpinner = new JSpinner(errLowModel);
		errLowSpinner.setEditor(new BandEditor(errLowSpinner));
		errLowSpinner.addChangeListener(new ChangeListener() {
			
			public void stateChanged(ChangeEvent evt) {
				
				int x = ((Integer)errLowSpinner.getValue()).intValue();
				if(x != bands.errLow) {	
					if(!bandRefresh)
					{
						settings.setErrLowMSI(block, x);
						bands.errLow = x;
						// Error low has a neighbour only above it, so only warnLow's minimum
						// changes.
						warnLowModel.setMinimum(x+1);				
						PropertyChangeEvent event = new PropertyChangeEvent(this, "MSIBands", null, bands);
						PropertyChangeListener[] listeners = getPropertyChangeListeners();					
						for (PropertyChangeListener listener : listeners){
							listener.propertyChange(event);
						}
					}
				}
				
			}
		
		});
		panel.add(errLowSpinner);
		
		return panel;
		
	}
	
	/**
	 * Read-only label used as a spinner editor. It listens to its own spinner so the shown text
	 * always matches the current value.
	 */
	private class BandEditor extends JLabel implements ChangeListener {
	
		private BandEditor(JSpinner spinner) {
		
			putClientProperty("JComponent.sizeVariant", "small");
			setBorder(new LineBorder(UIManager.getColor("snell.template.loudness.foreground.color")));
			setForeground(UIManager.getColor("snell.template.loudness.text.color"));
			setHorizontalAlignment(SwingConstants.CENTER);
			spinner.addChangeListener(this);
			// Sets the starting text, because the listener only fires on later changes.
			setText(String.valueOf(spinner.getValue()));
		
		}
		
		public void stateChanged(ChangeEvent evt) {
			setText(String.valueOf(((JSpinner)evt.getSource()).getValue()));
		}
	
	}
	
}
