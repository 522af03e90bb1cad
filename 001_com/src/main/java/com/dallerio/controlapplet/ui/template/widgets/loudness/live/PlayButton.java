/*
 * Draws a triangular play glyph over the normal JButton painting, dark blue when enabled and grey
 * when disabled.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.live;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.JButton;

/*
 * Button control for starting loudness measurement.
 * 
 */

public class PlayButton extends JButton
{
	public PlayButton()
	{
		setToolTipText("Start");
		setSize(20,20);
	}

	
	/**
	 * Overridden to repaint at once, because paintComponent reads isEnabled to pick the glyph
	 * colour.
	 */
	public void setEnabled(boolean state)
	{
		super.setEnabled(state);
		repaint();
	}
	
	
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
		
		if (this.isEnabled())
		{
			g2d.setPaint(new Color(25, 25, 112));
		}
		else
		{
			g2d.setPaint(new Color(160, 160, 160));
		}
		
		// The triangle has a vertical left edge from (5,3) to (5,18) and its tip at (16,11),
		// inside the 20 by 20 button.
		Point a = new Point(5, 3);
		Point b = new Point(5, 18);
		Point c = new Point(16, 11);
		
		int[] tx = {a.x, b.x, c.x};
		int[] ty = {a.y, b.y, c.y};
		
		// g and g2d are the same object, so the paint set through g2d applies to this fill.
		g.fillPolygon(new Polygon(tx, ty, tx.length));
	}
}
