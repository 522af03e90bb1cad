/*
 * Paints a reset glyph on a 20 by 20 JButton whose colour follows the enabled state; setEnabled
 * repaints so a change of state shows at once.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.live;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

/*
 * Button control for resetting loudness measurement.
 * 
 */

public class ResetButton extends JButton
{
	public ResetButton()
	{
		setToolTipText("Reset");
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
		
		if (this.isEnabled())
		{
			g2d.setPaint(new Color(25, 25, 112));
		}
		else
		{
			g2d.setPaint(new Color(160, 160, 160));
		}
		
		// A 3 by 14 vertical bar at x 9 to 12 with a short tab on each side, the left one at y 8
		// to 11 and the right one lower at y 10 to 13.
		g2d.fillRect(9, 3, 3, 14);
		g2d.fillRect(3, 8, 5, 3);
		g2d.fillRect(13, 10, 5, 3);
	}
}
