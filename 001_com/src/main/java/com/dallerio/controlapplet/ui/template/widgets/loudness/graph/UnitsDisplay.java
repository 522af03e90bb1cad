package com.dallerio.controlapplet.ui.template.widgets.loudness.graph;

import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.DataEnum;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.UnitsEnum;

import javax.swing.JLabel;

/**
 * UnitsDisplay implements the small UX element that always displays LU, LUFS, or dBTP
 * depending on the selected data and units options.
 *
 */
public class UnitsDisplay extends JLabel {
	
	private static final String LU = "<html><font size=\"2\">LU";
	private static final String LUFS = "<html><font size=\"2\">LUFS";
	private static final String DBTP = "<html><font size=\"2\">dBTP";
	
	private UnitsEnum unitsEnum = UnitsEnum.LU;
	private DataEnum dataEnum;
	
	public UnitsDisplay() {
		super(LU);
		setSize(30, 10);
	}
	
	public void setUnitsOption(UnitsEnum unitsEnum) {
		this.unitsEnum = unitsEnum;
		display();
	}
	
	public void setDataOption(DataEnum dataEnum) {
		this.dataEnum = dataEnum;
		display();
	}

	private void display() {
		// MTPL always shows dBTP whatever the units. dataEnum is null until set, so the units
		// decide at first, and any units other than LU show LUFS.
		if (dataEnum == DataEnum.MTPL) {
			setText(DBTP);
		} else {
			setText(unitsEnum == UnitsEnum.LU ? LU : LUFS);
		}
	}
}
