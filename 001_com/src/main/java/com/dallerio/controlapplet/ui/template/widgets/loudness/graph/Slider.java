package com.dallerio.controlapplet.ui.template.widgets.loudness.graph;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * Slider extends JPanel to work around rendering of the slider control
 * when it is panned and the number of samples exceeds the number that
 * can be displayed by the waveform graph.
 *
 */
class Slider extends JPanel {

	private static final int HEIGHT = 20;
	
	private JScrollBar scrollBar;
	private DefaultBoundedRangeModel model;
	private int currentValue = 0;
	private int pendingIncrements = 0;
	
	protected Slider(int waveformGraphWidth) {
		// Null layout, so the scroll bar is placed only by its own location and size.
		super(null, false);
		setOpaque(false);
		setSize(waveformGraphWidth, HEIGHT);
		scrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
		// prevent the "doubling" of the scrollbar during scrolling that is caused by
		// repaintManager double buffering
		scrollBar.setDoubleBuffered(false);
		model = new DefaultBoundedRangeModel(currentValue, 1, 0, 1);
		scrollBar.setModel(model);
		scrollBar.setUnitIncrement(1);
		scrollBar.setLocation(0, 0);
		scrollBar.setSize(waveformGraphWidth, HEIGHT - 4);
		scrollBar.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				// Tracked so incrementMax can tell whether the thumb is at the right end.
				currentValue = e.getValue();
			}});
		add(scrollBar);
		repaint();
	}
	
	public void addAdjustmentListener(AdjustmentListener adjustmentListener) {
		scrollBar.addAdjustmentListener(adjustmentListener);
	}
	
	public void incrementMax() {
		int max = model.getMaximum();
		// At the right end, all deferred growth is applied at once, e.g. max 5 with 3 pending
		// becomes 9.
		if (currentValue >= (max - 1)) {
			model.setMaximum(max + pendingIncrements + 1);
			// fake an event
			currentValue = model.getMaximum();
			// The model clamps this to max minus extent, and the change reaches every adjustment
			// listener, which updates currentValue.
			model.setValue(currentValue);
			pendingIncrements = 0;
		} else {
			// Panned away: the range stays fixed, so the thumb does not move under the user.
			pendingIncrements++;
		}
		repaint();
	}
	
	public void clear() {
		currentValue = 0;
		pendingIncrements = 0;
		model = new DefaultBoundedRangeModel(currentValue, 1, 0, 1);
		scrollBar.setModel(model);
		repaint();
	}
	
}
