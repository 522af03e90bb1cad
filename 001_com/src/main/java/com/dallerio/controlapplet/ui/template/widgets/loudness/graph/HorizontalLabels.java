/*
 * Draws the time ruler under the loudness graph: one tick per stored sample, with the newest at
 * the right edge, plus longer ticks and centered time labels at regular elapsed-second intervals.
 * Samples pile up through addSample, while position marks which sample the view ends at, so
 * setPosition can pan back through history and clear resets both. setSampleOption changes the tick
 * spacing and label interval. setTimeOption and setTimeZone choose whether labels show source
 * elapsed time, local time or UTC, and every setter repaints.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.graph;

import com.dallerio.controlapplet.ui.template.widgets.loudness.AudioSample;
import com.dallerio.controlapplet.ui.template.widgets.loudness.TimeUtils;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.SampleEnum;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.TimeEnum;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Labels/markers below a graph that display either elapsed time or
 * wall clock time.
 *
 */
class HorizontalLabels extends JPanel {
	
	private static final int HEIGHT = 25;
	private static final int MINOR_LINE_HEIGHT = 5;
	private static final int MAJOR_LINE_HEIGHT = 10;
	
	private static Font LABEL_FONT = new Font("Tahoma", Font.PLAIN, 11);
	
	private int graphWidth = 401;
	private Vector<AudioSample> samples = new Vector<AudioSample>();
	/**
	 * Number of ticks that fit across the graph, graphWidth / tickSpacing; with the default width
	 * 401 and spacing 10 that is 40.
	 */
	private int samplesToDisplay;
	private int tickSpacing = 10;
	private int tickOffset = 4;
	/**
	 * Count of samples up to the right edge of the view; the sample at index position - 1 is drawn
	 * rightmost.
	 */
	private int position = 0;
	private int secsPerLabel = 10;
	private TimeEnum timeEnum;
	private TimeZone timezone = Calendar.getInstance().getTimeZone();
	
	public HorizontalLabels(int graphWidth) {
		super();
		this.graphWidth = graphWidth;
		setSize(graphWidth, HEIGHT);
		samplesToDisplay = this.graphWidth / tickSpacing;
		timeEnum = TimeEnum.LOCAL;
	}
	
	// add next sample in the sequence
	public void addSample(AudioSample sample) {
		// Only a view already showing the newest sample follows new data; a panned-back view keeps
		// its position and the new sample just waits in the list.
		if (position == samples.size()) {
			position++;
			samples.add(sample);
			repaint();
		} else {
			samples.add(sample);
		}
	}
	
	public void clear() {
		samples.clear();
		position = 0;
		repaint();
	}
	
	public void setPosition(int i) {
		position = i;
		repaint();
	}
	
	public void setSampleOption(SampleEnum sampleEnum) {
		if (sampleEnum == SampleEnum.TIMES_1) {
			tickSpacing = 10;
			tickOffset = 4;
			secsPerLabel = 10;
		} else if (sampleEnum == SampleEnum.TIMES_2_5) {
			tickSpacing = 4;
			tickOffset = 1;
			secsPerLabel = 20;
		} else if (sampleEnum == SampleEnum.TIMES_5) {
			tickSpacing = 2;
			tickOffset = 0;
			secsPerLabel = 30;
		}
		// Recomputed because spacing may have changed; for a 401-pixel graph this gives 40, 100 or
		// 200 visible ticks. An unmatched option keeps the previous spacing.
		samplesToDisplay = graphWidth / tickSpacing;
		repaint();
	}
	
	public void setTimeOption(TimeEnum timeEnum) {
		this.timeEnum = timeEnum;
		repaint();
	}
	
	public void setTimeZone(TimeZone timezone) {
		this.timezone = timezone;
		repaint();
	}
	
	// we're called when a sample is added or the sample option changes
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		// set rendering hints - enables anti-aliasing and smoother font rendering
		g2d.setRenderingHint(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(
				RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(
				RenderingHints.KEY_DITHERING, 
				RenderingHints.VALUE_DITHER_ENABLE);
		g2d.setPaint(UIManager.getColor("snell.template.loudness.foreground.color"));
		g2d.setFont(LABEL_FONT);
		// The visible window is samples start..end, at most samplesToDisplay of them ending at
		// position; when position is 0 the loop below draws nothing.
		int end = position - 1;
		int count = position - samplesToDisplay;
		int start = count < 0 ? 0 : count;
		FontMetrics metrics = g2d.getFontMetrics(LABEL_FONT);
		int seconds;
		// Starting secsPerLabel beyond end means the first qualifying sample always gets a label;
		// after that, labels are at least secsPerLabel samples apart so their text does not crowd.
		int lastLabelIndex = end + secsPerLabel;
		for (int i = end; i >= start; i--) {
			AudioSample as = samples.get(i);
			int elapsed = as.getElapsedTime();
			if (timeEnum == TimeEnum.SOURCE) {
				seconds = elapsed;
			} else {
				if (timeEnum == TimeEnum.LOCAL) {
					seconds = TimeUtils.convertUTCtoSeconds(as.getUtcTime(), timezone);
				} else {
					// any other option falls back to UTC
					seconds = TimeUtils.convertUTCtoSeconds(as.getUtcTime());
				}
			}
			// Walks from right to left: with width 401, spacing 10 and offset 4 the newest sample
			// sits at x 395, the next at 385.
			int xPos = graphWidth - ((end - i + 1) * tickSpacing) + tickOffset;
            // draw marker
            if (elapsed % MAJOR_LINE_HEIGHT == 0) {
                g2d.drawLine(
                		xPos, 
                		0, 
                		xPos, 
                		MAJOR_LINE_HEIGHT);
                // only draw the time if we are at the appropriate number of seconds
                // and far enough from the previously drawn label
                if (elapsed % secsPerLabel == 0 && (lastLabelIndex - i) >= secsPerLabel) {
	                String secms = TimeUtils.convertSecondsToHMS(seconds);
	                // Centers the text on the tick and places its top just under the major tick,
	                // since the baseline is the tick length plus the font ascent.
	                g2d.drawString(
	                		secms, 
	                		xPos - (metrics.stringWidth(secms) / 2), 
	                		MAJOR_LINE_HEIGHT + metrics.getAscent());
	                lastLabelIndex = i;
                }
            } else {
                g2d.drawLine(
                		xPos, 
                		0, 
                		xPos, 
                		MINOR_LINE_HEIGHT);
            }
		}
	}

}
