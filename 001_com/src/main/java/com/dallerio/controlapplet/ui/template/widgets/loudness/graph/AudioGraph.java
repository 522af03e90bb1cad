package com.dallerio.controlapplet.ui.template.widgets.loudness.graph;

import com.dallerio.controlapplet.ui.template.widgets.loudness.AudioSample;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.DataEnum;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.SampleEnum;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.ScaleEnum;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.TimeEnum;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.UnitsEnum;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * A class representing a complete audio loudness graph.  Contains all elements necessary for graph display:
 * channel number, program number, date / time, labels, grids, data curves, and scroll bar controls.
 *
 */
public class AudioGraph extends JPanel
{
	private static final int TITLE_HEIGHT = 50;
	
	private DisplayArea displayArea;
	private VerticalLabels graphLabelsV;
	private HorizontalLabels graphLabelsH;
	private Slider graphSlider;
	private UnitsDisplay unitsDisplay;
	private Title title;

	public AudioGraph()
	{
		setBorder(null);
		// With no layout manager, every child below needs an explicit size and location or it will
		// not appear.
		setLayout(null);
		
		// Create each individual panel
		title = new Title();
		displayArea = new DisplayArea();
		// The display area is built first because the labels and slider take their lengths from
		// its size.
		graphLabelsV = new VerticalLabels(displayArea.getHeight());
		graphLabelsH = new HorizontalLabels(displayArea.getWidth());
		graphSlider = new Slider(displayArea.getWidth());
		
		// Width is the display plus the vertical labels beside it. Height stacks title, display,
		// horizontal labels and slider, which is the order the children are placed below.
		setSize(displayArea.getWidth() + graphLabelsV.getWidth(), TITLE_HEIGHT + displayArea.getHeight() + graphLabelsH.getHeight() + graphSlider.getHeight());
		
		/*******************************
		* Now assemble the individual panels
		* into the graph.
		*******************************/
		
		Bands bands = new Bands();
		
		// Place the title at the top of the graph
		title.setSize(displayArea.getWidth(), TITLE_HEIGHT);
		title.setLocation(0, 0);
		add(title);
		
		// Place the display panel in the middle of the graph
		displayArea.setMSIBands(bands);
		// The title must already be sized, since its height sets the display's top edge.
		displayArea.setLocation(0, title.getHeight());		
		add(displayArea);
		
		// Place the vertical graph labels on the right of the display panel
		graphLabelsV.setLocation(displayArea.getWidth(), title.getHeight() - graphLabelsV.getHeightOffset());
		add(graphLabelsV);
		
		// Place the horizontal labels below the graphical panel
		graphLabelsH.setLocation(displayArea.getX(), displayArea.getY() + displayArea.getHeight());
		add(graphLabelsH);
		
		// Place the slider at the bottom of the graph
		graphSlider.setLocation(displayArea.getX(), graphLabelsH.getY() + graphLabelsH.getHeight());
		add(graphSlider);
		
		// Register a listener on the slider to scroll the display and labels.
		graphSlider.addAdjustmentListener(new AdjustmentListener()
			{
				@Override
				public void adjustmentValueChanged(AdjustmentEvent ae)
				{
					// Both get the same slider value, so the data and the time labels scroll
					// together.
					displayArea.setPosition(ae.getValue());
					graphLabelsH.setPosition(ae.getValue());
				}
			}
		);
		
		// Place the units display below the vertical graph labels.
		unitsDisplay = new UnitsDisplay();
		// Sits 10 pixels right of the display area and 10 below the top of the horizontal labels.
		unitsDisplay.setLocation(displayArea.getWidth() + 10, graphLabelsH.getY() + 10);
		add(unitsDisplay);
	}
	
	public void setChannel(String value)
	{
		title.setChannel(value);
	}
	
	public void setProgram(String value)
	{
		title.setProgram(value);
	}
	
	public void setTime(String value)
	{
		title.setTime(value);
	}
	
	public void addSample(AudioSample as)
	{
		displayArea.addSample(as);
		graphLabelsH.addSample(as);
		// Each sample widens the slider's range by one step.
		graphSlider.incrementMax();
	}
	
	public Vector<AudioSample> getSamples()
	{
		return displayArea.getSamples();
	}
	
	public void setSampleOption(SampleEnum value)
	{
		displayArea.setSampleOption(value);
		graphLabelsH.setSampleOption(value);
	}
	
	public void setUnitsOption(UnitsEnum value)
	{
		displayArea.setUnitsOption(value);
		graphLabelsV.setUnitsOption(value);
		unitsDisplay.setUnitsOption(value);
	}
	
	public void setScaleOption(ScaleEnum value)
	{
		displayArea.setScaleOption(value);
		graphLabelsV.setScaleOption(value);
	}
	
	public void setTimeOption(TimeEnum value)
	{
		displayArea.setTimeOption(value);
		graphLabelsH.setTimeOption(value); 
	}
	
	public void setDataOption(DataEnum value)
	{
		displayArea.setDataOption(value);
		graphLabelsV.setDataOption(value);
		unitsDisplay.setDataOption(value);
		// The data choice reaches four parts: display, vertical labels, units display and title.
		title.setDataOption(value);
	}
	
	public void setMSIBands(Bands values)
	{
		displayArea.setMSIBands(values);
	}
	
	public void setLRABands(Bands values)
	{
		displayArea.setLRABands(values);
	}
	
	public void setMTPLBands(Bands values)
	{
		displayArea.setMTPLBands(values);
	}
	
	public void setTimeZone(TimeZone value)
	{
		displayArea.setTimeZone(value);
		graphLabelsH.setTimeZone(value);
	}
	
	public void clear()
	{
		// Vertical labels and units display are not cleared here.
		title.clear();         
		displayArea.clear();     
		graphSlider.clear();     
		graphLabelsH.clear();
	}
	
	public int getDisplayAreaWidth()
	{
		return displayArea.getWidth();
	}
	
	public int getDisplayAreaY()
	{
		return displayArea.getY();
	}
}
