/*
 * Paints a square stop glyph over the normal JButton look, dark blue when enabled and grey when
 * disabled, and repaints on every setEnabled call so the colour follows the state.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.live;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

/*
 * Button control for stopping loudness measurement.
 * 
 */

public class StopButton extends JButton
{
	private static final int edge = 14;
	
	public StopButton()
	{
		setToolTipText("Stop");
		setSize(20,20);
	}

	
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
		
		if (isEnabled())
		{
			g2d.setPaint(new Color(25, 25, 112));
		}
		else
		{
			g2d.setPaint(new Color(160, 160, 160));
		}
		
		// The 14-pixel square starts at (3,3) and ends at 17, leaving 3 pixels on each side of the
		// 20-pixel button.
		g2d.fillRect(3, 3, edge, edge);
	}
}
