package com.dallerio.controlapplet.ui.common;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Shows a percentage as a circle filled clockwise from twelve o'clock, e.g. 25 fills the top right
 * quarter.
 */
public class ProgressCircle extends JComponent {

	private int percentage;

	public ProgressCircle() {
		setForeground(UIManager.getColor("ProgressBar.foreground"));
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// The largest circle that fits, centred, one pixel in from the edges.
		int diameter = Math.min(getWidth(), getHeight()) - 2;
		int x = (getWidth() - diameter) / 2;
		int y = (getHeight() - diameter) / 2;

		g2.setColor(getForeground());
		g2.fillArc(x, y, diameter, diameter, 90, -percentage * 360 / 100);
		g2.drawOval(x, y, diameter, diameter);
		g2.dispose();
	}
}
