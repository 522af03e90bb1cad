/*
 * Builds a fixed-layout panel that shows live loudness readings and sends transport commands back
 * through a WidgetListener. The constructor places each child at absolute coordinates worked out
 * from the momentary meter's position, so moving that meter shifts most of the rest. Outgoing
 * traffic runs from the four buttons and the rate selector to widgetListener.setNumericValue with
 * a field of LoudnessCommands. Incoming values, bands and display options arrive through the
 * public update and set methods, which forward them to the child widgets. updateState switches the
 * enabled buttons, the status text and the meter activity according to the state number it is
 * given.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.live;

import com.dallerio.controlapplet.common.DpiScaler;
import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.controlapplet.ui.template.widgets.WidgetListener;
import com.dallerio.controlapplet.ui.template.widgets.loudness.LoudnessCommands;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.ScaleEnum;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.UnitsEnum;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.UpdateRateEnum;
import com.dallerio.controlapplet.ui.template.widgets.loudness.graph.Bands;
import com.dallerio.controlapplet.ui.template.widgets.loudness.graph.VerticalLabels;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

public class LiveControl extends JPanel 
{
	private BarMeter momentaryMeter;
	private BarMeter shortTermMeter;
	private VerticalLabels momentaryLabels;
	private VerticalLabels shortTermLabels;
	private ValueDisplay momentaryValue;
	private ValueDisplay shortTermValue;
	private BandedValueDisplay integratedValue;
	private BandedValueDisplay lraValue;
	private BandedValueDisplay truePeakValue;
	/**
	 * Kept as fields because setUnitsOption rewrites their text; the LRA and true peak units
	 * labels stay local to the constructor since nothing changes them after construction.
	 */
	private JLabel momentaryUnits;
	private JLabel shortTermUnits;
	private JLabel integratedUnits;
	private JLabel statusLabel;
	private PlayButton startButton;
	private PauseButton pauseButton;
	private ResetButton resetButton;
	private StopButton stopButton;
	private UpdateRateSelection updateRateSelection;
	private CommandNumbersDisplay commandNumbersDisplay;
	
	
	public LiveControl(WidgetListener widgetListener, LoudnessCommands commands) 
	{
		// With a null layout nothing is sized or placed automatically, so every child below gets
		// an explicit location, and any child not sized here must already carry a size of its own
		// or it shows as zero by zero; the panel itself is fixed at 440 by 390.
		setLayout(null);
		setBorder(null);
		setSize(440, 390);

		// Bar Meters and associated Labels
		momentaryMeter = new BarMeter();
		momentaryMeter.setBands(new Bands());
		momentaryMeter.setLocation(2, 20);
		add(momentaryMeter);
		
        // The label strip is built from the meter height, placed at the meter's right edge and
        // raised by getHeightOffset from the meter's top, so a change to the meter's size or
        // position carries over to its labels.
        momentaryLabels = new VerticalLabels(momentaryMeter.getHeight());
        momentaryLabels.setLocation(momentaryMeter.getX() + momentaryMeter.getWidth(), 
                                    momentaryMeter.getY() - momentaryLabels.getHeightOffset());
		add(momentaryLabels);

		shortTermMeter = new BarMeter();
		shortTermMeter.setBands(new Bands());
		// Placed 50 pixels past the momentary meter's right edge, at x = 2 + meter width + 50,
		// leaving room for the momentary label strip between the two meters; the same 50-pixel gap
		// is reused for the integrated and LRA displays.
		shortTermMeter.setLocation(momentaryMeter.getX() + momentaryMeter.getWidth() + 50, momentaryMeter.getY());
		add(shortTermMeter);

        shortTermLabels = new VerticalLabels(shortTermMeter.getHeight());
        shortTermLabels.setLocation(shortTermMeter.getX() + shortTermMeter.getWidth(), 
                                    shortTermMeter.getY() - shortTermLabels.getHeightOffset());
		add(shortTermLabels);
		
		JLabel momentaryLabel = new JLabel("<html><font size=\"5\">M", SwingConstants.CENTER);
		momentaryLabel.setSize(30, 20);
		// Titles are 20 high and set 22 above their widget, leaving a 2-pixel gap; with the meter
		// at y 20 the title starts at y -2 and ends at 18.
		momentaryLabel.setLocation(momentaryMeter.getX() + 4, momentaryMeter.getY() - 22);
		add(momentaryLabel);
		
		JLabel shortTermLabel = new JLabel("<html><font size=\"5\">S", SwingConstants.CENTER);
		shortTermLabel.setSize(30, 20);
		shortTermLabel.setLocation(shortTermMeter.getX() + 4, shortTermMeter.getY() - 22);
		add(shortTermLabel);
		
		// Numerical Value Displays
		momentaryValue = new ValueDisplay();
		// Each readout sits 2 pixels below its meter's bottom edge; the short-term readout copies
		// this y so both readouts stay on one row.
		momentaryValue.setLocation(momentaryMeter.getX(), 
				momentaryMeter.getY() + momentaryMeter.getHeight() + 2);
		add(momentaryValue);
		
		shortTermValue = new ValueDisplay();
		shortTermValue.setLocation(shortTermMeter.getX(), momentaryValue.getY());
		add(shortTermValue);
		
		// Numerical Value Units Labels
		momentaryUnits = new JLabel("<html><font size=\"2\">LU");
		momentaryUnits.setSize(30, 10);
		momentaryUnits.setLocation(momentaryValue.getX() + momentaryValue.getWidth() + 2, 
				                   momentaryValue.getY() + 8);
		add(momentaryUnits);
		
		shortTermUnits = new JLabel("<html><font size=\"2\">LU");
		shortTermUnits.setSize(30, 10);
		shortTermUnits.setLocation(shortTermValue.getX() + shortTermValue.getWidth() + 2, 
				                   shortTermValue.getY() + 8);
		add(shortTermUnits);
		
		// Integrated Loudness Values
        integratedValue = new BandedValueDisplay();
        integratedValue.setSize(50, 30);
        integratedValue.setFont(DpiScaler.scaleFont(new Font("Lucida Console", Font.BOLD, 13)));
        // Starts 50 pixels right of the short-term meter and shares its top, y 20, which the LRA,
        // true peak, button panel and command number positions are all measured from.
        integratedValue.setLocation(shortTermMeter.getX() + shortTermMeter.getWidth() + 50, 
                                    shortTermMeter.getY());
		add(integratedValue);
		
		JLabel integratedLabel = new JLabel("<html><font size=\"5\">I", SwingConstants.CENTER);
		integratedLabel.setSize(30, 20);
		integratedLabel.setLocation(integratedValue.getX() + 9, integratedValue.getY() - 22);
		add(integratedLabel);
		
		integratedUnits = new JLabel("<html><font size=\"2\">LU");
		integratedUnits.setSize(30, 10);
		integratedUnits.setLocation(integratedValue.getX() + integratedValue.getWidth() + 2, 
				integratedValue.getY() + 18);
		add(integratedUnits);

        // Loudness Range Value
        lraValue = new BandedValueDisplay();
        lraValue.setSize(50, 30);
        lraValue.setFont(DpiScaler.scaleFont(new Font("Lucida Console", Font.BOLD, 13)));
        lraValue.setLocation(integratedValue.getX() + integratedValue.getWidth() + 50, integratedValue.getY());
        add(lraValue);
        
        JLabel lraLabel = new JLabel("<html><font size=\"5\">LRA", SwingConstants.CENTER);
        lraLabel.setSize(40, 20);
        lraLabel.setLocation(lraValue.getX() + 4, lraValue.getY() - 22);
        add(lraLabel);
        
        JLabel lraUnits = new JLabel("<html><font size=\"2\">LU");
        lraUnits.setSize(30, 10);
        lraUnits.setLocation(lraValue.getX() + lraValue.getWidth() + 2, lraValue.getY() + 18);
        add(lraUnits);
		
        // Maximum True Peak Level Value
        truePeakValue = new BandedValueDisplay();
        truePeakValue.setSize(60, 30);
        truePeakValue.setFont(DpiScaler.scaleFont(new Font("Lucida Console", Font.BOLD, 13)));
        // Sits below the integrated row at y = 20 + 30 + 30 = 80 as built, with x 5 pixels left of
        // the integrated display's right edge.
        truePeakValue.setLocation(integratedValue.getX() + integratedValue.getWidth() - 5, 
                                  integratedValue.getY() + integratedValue.getHeight() + 30);
        add(truePeakValue);
        
        JLabel truePeakLabel = new JLabel("<html><font size=\"5\">MTPL", SwingConstants.CENTER);
        truePeakLabel.setSize(50, 20);
        truePeakLabel.setLocation(truePeakValue.getX() + 5, truePeakValue.getY() - 22);
        add(truePeakLabel);
        
        JLabel truePeakUnits = new JLabel( "<html><font size=\"2\">dBTP");
        truePeakUnits.setSize(35, 10);
        truePeakUnits.setLocation(truePeakValue.getX() + truePeakValue.getWidth() + 2, truePeakValue.getY() + 18);
        add(truePeakUnits);
		
		// Start/pause/stop/reset button panel
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(null);
		buttonPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
		buttonPanel.setBorder(new LineBorder(Color.GRAY, 2, true));
		buttonPanel.setSize(150, 40);
		// 145 below the integrated display's top, which puts the button panel at y 165 as built.
		buttonPanel.setLocation(integratedValue.getX(), integratedValue.getY() + 145);
		buttonPanel.setBackground(new Color(245, 255, 250));
        add(buttonPanel);
        
		startButton = new PlayButton();
		// Buttons are 20 wide and step 34 apart at x 14, 48, 82 and 116, so the last ends at 136
		// and leaves the same 14-pixel margin on the right of the 150-wide panel; y 10 centres
		// them in the 40-high panel.
		startButton.setLocation(14, 10);
		buttonPanel.add(startButton);
		startButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				// Each button only sends its command with the value 1 and changes nothing on
				// screen; the enabled buttons and status text change when updateState is called.
				widgetListener.setNumericValue(commands.START, 1);
			}
		});
        
		pauseButton = new PauseButton();
		pauseButton.setLocation(48, 10);
		buttonPanel.add(pauseButton);
		buttonPanel.add(Box.createHorizontalGlue());
		pauseButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				widgetListener.setNumericValue(commands.PAUSE, 1);
			}
		});
		
		stopButton = new StopButton();
		stopButton.setLocation(82, 10);
		buttonPanel.add(stopButton);
		buttonPanel.add(Box.createHorizontalGlue());
		stopButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				widgetListener.setNumericValue(commands.STOP, 1);
			}
		});
		
		resetButton = new ResetButton();
		resetButton.setLocation(116, 10);
		buttonPanel.add(resetButton);
		buttonPanel.add(Box.createHorizontalGlue());
		resetButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				widgetListener.setNumericValue(commands.RESET, 1);
			}
		});
		
        // Update rate selection
        updateRateSelection = new UpdateRateSelection();
        updateRateSelection.setSize(134, 50);
        updateRateSelection.setLocation(momentaryMeter.getX() - 3, 
                                        momentaryValue.getY() + momentaryValue.getHeight() + 23);
        add(updateRateSelection);
        updateRateSelection.addPropertyChangeListener(new PropertyChangeListener() 
        {
			public void propertyChange(PropertyChangeEvent evt) 
			{
				// The component also reports standard Swing bound properties to this listener, so
				// anything other than UpdateOption is ignored here.
				if (evt.getPropertyName().equals("UpdateOption"))
				{
					// This is the same encoding that setSelection accepts, so a number the other
					// side sends back can go through updateRate unchanged.
					int rate = (UpdateRateEnum) evt.getNewValue() == UpdateRateEnum.ONE_HERTZ ? 0 : 1; // 0 for 1 Hz, 1 for 10 Hz
					widgetListener.setNumericValue(commands.UPDATE_RATE, rate);
				}
			}
		});
	
        // Status indicator
        statusLabel = new JLabel("STOPPED");
        statusLabel.setFont(DpiScaler.scaleFont(new Font("Tahoma", Font.BOLD, 11)));
        
        // Built with a 20-pixel top inset and given the selector's y, so the status box and the
        // update rate box sit on one row, with the status box 4 pixels right of the button panel's
        // left edge.
        JPanel statusPanel = new InsetPanel(new Insets(20,0,0,0));
        statusPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED), "Status", 
                                               TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                                               new Font("Dialog", Font.PLAIN, 11)));
        statusPanel.add(statusLabel);
        statusPanel.setSize(140, 50);
        statusPanel.setLocation(buttonPanel.getX() + 4, updateRateSelection.getY());
        add(statusPanel);
        
        // Command numbers panel
        commandNumbersDisplay = new CommandNumbersDisplay(commands);
        commandNumbersDisplay.setSize(50, 50);
        // Lands at the integrated display's x and y 80 as built, the same y as the true peak
        // display.
        commandNumbersDisplay.setLocation(integratedValue.getX(), integratedValue.getY() + 60);
        add(commandNumbersDisplay);
	}

	
	/**
	 * Call to update momentary loudness meter and numeric value display.
	 * 
	 * @param value the new value
	 */
	public void updateM(int value)
	{
		// Meter and readout receive the same int, so the bar and the number always show the same
		// reading; any scaling is left to the widgets.
		momentaryMeter.setValue(value);	
		momentaryValue.setValue(value);
	}
	
	
	/**
	 * Call to update short term loudness meter and numeric value display.
	 * 
	 * @param value the new value
	 */
	public void updateS(int value)
	{
		shortTermMeter.setValue(value);	
		shortTermValue.setValue(value);
	}
	
	
	/**
	 * Call to update integrated loudness value. Integrated loudness is displayed with no meter.
	 * 
	 * @param value the new value
	 */
	public void updateI(int value)
	{
		integratedValue.setValue(value);
	}
	
	
	/**
	 * Call to update loudness range value.
	 * 
	 * @param value the new value
	 */
	public void updateLRA(int value)
	{
		lraValue.setValue(value);
	}
	
	
	/**
	 * Call to update maximum true peak level.
	 * 
	 * @param value the new value
	 */
	public void updateTruePeak(int value)
	{
		truePeakValue.setValue(value);
	}
	
	
	
	/**
	 * Applies a state number to the controls. 1 shows RUNNING, disables start and enables pause,
	 * stop and reset. 0 shows PAUSED, enables start and stop, disables pause and clears all five
	 * readouts. 3 shows STOPPED, enables only start and clears the readouts. 2 only disables
	 * reset, and any other number changes nothing.
	 */
	public void updateState(int state)
	{
		// Checked first and returns early, so state 2 never touches the status text, the meters or
		// the readouts.
		if (state == 2)
		{
			resetButton.setEnabled(false);
			return;
		}
		else if (state == 1)
		{
			resetButton.setEnabled(true);
			startButton.setEnabled(false);
			pauseButton.setEnabled(true);
			stopButton.setEnabled(true);
			statusLabel.setText("RUNNING");
			// Both meters are active only in state 1; states 0 and 3 turn them off.
			momentaryMeter.setActive(true);
			shortTermMeter.setActive(true);
		}
		else  if (state == 0)
		{
			// Reset is not touched here, so it keeps whatever enabled state the previous call
			// left.
			startButton.setEnabled(true);
			pauseButton.setEnabled(false);
			stopButton.setEnabled(true);
			statusLabel.setText("PAUSED");
			momentaryMeter.setActive(false);
			shortTermMeter.setActive(false);
			// Only the numeric readouts are cleared; the meters are made inactive rather than
			// cleared.
			momentaryValue.clearValue();
			shortTermValue.clearValue();
			integratedValue.clearValue();
			lraValue.clearValue();
            truePeakValue.clearValue();
		}
		else if (state == 3)
		{
			startButton.setEnabled(true);
			pauseButton.setEnabled(false);
			stopButton.setEnabled(false);
			resetButton.setEnabled(false);
			statusLabel.setText("STOPPED");
			momentaryMeter.setActive(false);
			shortTermMeter.setActive(false);
			momentaryValue.clearValue();
			shortTermValue.clearValue();
			integratedValue.clearValue();
			lraValue.clearValue();
            truePeakValue.clearValue();
		}
	}
	
	
	/**
	 * setSelection turns off the selector's change notifications while it selects, so applying a
	 * rate here does not send an UPDATE_RATE command back through widgetListener.
	 */
	public void updateRate(int position)
	{
		updateRateSelection.setSelection(position);
	}
	
	
	/**
	 * The same scale goes to each meter and to its label strip so bars and marks agree; the
	 * numeric readouts are not given a scale.
	 */
	public void setScaleOption(ScaleEnum scale)
	{
		momentaryMeter.setScaleOption(scale);
		momentaryLabels.setScaleOption(scale);
		shortTermMeter.setScaleOption(scale);
		shortTermLabels.setScaleOption(scale);
	}
	
	
	public void setUnitsOption(UnitsEnum units)
	{
		momentaryLabels.setUnitsOption(units);
		shortTermLabels.setUnitsOption(units);
		
		momentaryValue.setUnitsOption(units);
		shortTermValue.setUnitsOption(units);
		integratedValue.setUnitsOption(units);
		
		// Any value other than UnitsEnum.LU, null included, gives the LUFS caption.
		String s = units == UnitsEnum.LU ? "LU" : "LUFS";
		
		// The caption keeps the small-font html prefix used when the label was built, so only the
		// units text changes.
		momentaryUnits.setText("<html><font size=\"2\">" + s);
		shortTermUnits.setText("<html><font size=\"2\">" + s);
		integratedUnits.setText("<html><font size=\"2\">" + s);
	}
	
	
	/**
	 * One Bands instance is handed to both meters and the integrated readout, replacing the
	 * separate Bands objects the meters were given in the constructor.
	 */
	public void setMSIBands(Bands bands)
	{
		momentaryMeter.setBands(bands);
		shortTermMeter.setBands(bands);
		integratedValue.setBands(bands);
	}
	
	
	/**
	 * LRA and true peak each take their own bands, separate from the set shared by M, S and I.
	 */
	public void setLRABands(Bands bands)
	{
		lraValue.setBands(bands);
	}
	
	public void setMTPLBands(Bands bands)
	{
		truePeakValue.setBands(bands);
	}
	
	/**
	 * Get the y coordinate of the momentary meter.
	 * 
	 * @return y coordinate of the top of the momentary meter.
	 */
	public int getMeterY()
	{
		// This is 20 unless the meter is moved after construction.
		return momentaryMeter.getY();
	}

	
	/**
	 * Passes the flag straight to the command numbers box, which was given the commands object
	 * when it was built.
	 */
	public void showCommandNumbers(boolean state)
	{
		commandNumbersDisplay.showCommandNumbers(state);
	}
}
