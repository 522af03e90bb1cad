/*
 * Lays out the five option selectors and three band selectors of the loudness graph at fixed
 * positions and funnels their property events into one stream. A single inner listener is
 * registered on every child and sends each event it receives, unchanged, on to the listeners of
 * this panel. Callers therefore subscribe once here and tell the settings apart by property name
 * or source. The refresh methods pass straight through to the band selectors, which are built from
 * the output index and the settings.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.graphsettings;

import com.dallerio.controlapplet.ui.template.widgets.loudness.Settings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public class GraphSettings extends JPanel {

	private BandSelection bandSelectionMSI;
	private BandSelectionLRA bandSelectionLRA;
	private BandSelectionMTPL bandSelectionMTPL;

	public GraphSettings(final int outputIndex, final Settings settings) {

		setLayout(null);
		// The size is fixed because the layout is null; the popup dialog copies it, and the widest
		// column, at x 410 plus width 140, ends at 550.
		setSize(558, 190);
		setBorder(new EtchedBorder(EtchedBorder.RAISED));

		SettingChangeListener scl = new SettingChangeListener();

		DataSelection ds = new DataSelection();
		ds.setLocation(10, 4);
		ds.setSize(80, 180);
		add(ds);
		// A listener added this way receives every bound property change of the child, not only
		// its option events, so listeners on this panel should filter by name.
		ds.addPropertyChangeListener(scl);

		SamplesSelection ss = new SamplesSelection();
		ss.setLocation(95, 4);
		ss.setSize(80, 90);
		add(ss);
		ss.addPropertyChangeListener(scl);

		TimeSelection ts = new TimeSelection();
		ts.setLocation(180, 4);
		ts.setSize(80, 90);
		add(ts);
		ts.addPropertyChangeListener(scl);

		UnitsSelection us = new UnitsSelection();
		us.setLocation(95, 94);
		us.setSize(80, 70);
		add(us);
		us.addPropertyChangeListener(scl);

		ScaleSelection scs = new ScaleSelection();
		scs.setLocation(180, 94);
		scs.setSize(80, 70);
		add(scs);
		scs.addPropertyChangeListener(scl);

		this.bandSelectionMSI = new BandSelection(outputIndex, settings);
		this.bandSelectionMSI.setLocation(265, 4);
		this.bandSelectionMSI.setSize(140, 140);
		add(this.bandSelectionMSI);
		this.bandSelectionMSI.addPropertyChangeListener(scl);
		
		this.bandSelectionLRA = new BandSelectionLRA(outputIndex, settings);
		this.bandSelectionLRA.setLocation(410, 4);
		this.bandSelectionLRA.setSize(140, 80);
		add(this.bandSelectionLRA);
		this.bandSelectionLRA.addPropertyChangeListener(scl);
		
		this.bandSelectionMTPL = new BandSelectionMTPL(outputIndex, settings);
		this.bandSelectionMTPL.setLocation(410, 104);
		this.bandSelectionMTPL.setSize(140, 80);
		add(this.bandSelectionMTPL);
		this.bandSelectionMTPL.addPropertyChangeListener(scl);
	}
	
	public void refreshBandsMSI(){
		this.bandSelectionMSI.refreshBands();
	}
	
	public void refreshBandsLRA(){
		this.bandSelectionLRA.refreshBands();
	}
	
	public void refreshBandsMTPL(){
		this.bandSelectionMTPL.refreshBands();
	}

	private class SettingChangeListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent pce) {
			PropertyChangeListener[] listeners = GraphSettings.this.getPropertyChangeListeners();
			// The event keeps the child as its source.
			for (PropertyChangeListener listener : listeners)
				listener.propertyChange(pce);
		}
	}
}
