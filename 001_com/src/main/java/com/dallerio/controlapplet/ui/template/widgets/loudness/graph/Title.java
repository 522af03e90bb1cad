/*
 * Builds the heading above the loudness graph: a row with channel, program and time text placed
 * left, center and right, and below it a large centered abbreviation naming the data being shown.
 * Callers fill the row through the three text setters and switch the abbreviation with
 * setDataOption, while clear empties only the row text.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.graph;

import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.DataEnum;
import com.dallerio.library.ui.layout.BagC;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class Title extends JPanel {
	
	private JLabel channelLabel;
	private JLabel programLabel;
	private JLabel timeLabel;
	private JLabel dataLabel;
	
	public Title() {
		super();
		setLayout(new GridBagLayout());
		
		// use an HTML label because of styling
		// issues (make it big vs the other labels)
		dataLabel = new JLabel("<html><font size=\"5\">M");
		dataLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		dataLabel.setHorizontalAlignment(SwingConstants.CENTER);
		
		// layout for the label panel
		JPanel labelPanel = new JPanel(new GridBagLayout());

        // we can use the same BagC object for both
        BagC con = new BagC();
        channelLabel = new JLabel();
        programLabel = new JLabel();
        timeLabel = new JLabel();
        // One constraints object serves every add, with reset() called before each reuse.
        con.setGrid(0, 0).setWeight(1.0, 0.0).setAnchor(GridBagConstraints.LINE_START);
        labelPanel.add(channelLabel, con);
        // Channel, program and time each get weight 1.0, so spare width is shared evenly between
        // them, with channel anchored at the line start and time at the line end.
        con.reset().setGrid(1, 0).setWeight(1.0, 0.0);
        labelPanel.add(programLabel, con);
        con.reset().setGrid(2, 0).setWeight(1.0, 0.0).setAnchor(GridBagConstraints.LINE_END);
        labelPanel.add(timeLabel, con);
        
        // add the labelPanel to the top of this panel
        con.reset().setGrid(0, 0).setWeight(1.0, 0.0).setFill(GridBagConstraints.HORIZONTAL).setAnchor(GridBagConstraints.LINE_START);
        add(labelPanel, con);
        
        // add the data label to the center of this panel
        con.reset().setGrid(0, 2).setAnchor(GridBagConstraints.CENTER);
        add(dataLabel, con);

	}
	
	public void setChannel(String channelName) {
		channelLabel.setText(channelName);
		// The tooltip carries the same text as the label; setTime sets no tooltip.
		channelLabel.setToolTipText(channelName);
	}
	
	public void setProgram(String programName) {
		programLabel.setText(programName);
		programLabel.setToolTipText(programName);
	}
	
	public void setTime(String time) {
		timeLabel.setText(time);
	}
	
	/**
	 * Only the row text is emptied; tooltips and the data abbreviation keep their last values.
	 */
	public void clear() {
		channelLabel.setText("");
		programLabel.setText("");
		timeLabel.setText("");
	}
	
	public void setDataOption(DataEnum dataEnum) {
		// Stays empty for any value not listed, so the large label then shows no text.
		String label = "";
		switch (dataEnum) {
			case MOMENTARY:
				label = "M";
				break;
			case SHORTTERM:
				label = "S";
				break;
			case INTEGRATED:
				label = "I";
				break;
			case MOMENTARY_INTEGRATED:
				label = "M + I";
				break;
			case SHORTTERM_INTEGRATED:
				label = "S + I";
				break;
			case LRA:
				label = "LRA";
				break;
			case MTPL:
				label = "MTPL";
				break;
			default:
				break;
		}
		// Uses the same HTML font prefix as the constructor so the abbreviation stays at the
		// larger size.
		dataLabel.setText("<html><font size=\"5\">" + label);
	}

}
