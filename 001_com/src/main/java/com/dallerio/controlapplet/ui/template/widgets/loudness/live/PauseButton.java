/*
 * Draws a pause glyph of two vertical bars over the normal JButton painting, dark blue when
 * enabled and grey when disabled. LiveControl puts it in a null-layout panel, so the fixed 20 by
 * 20 size from the constructor is what gives it a visible area.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.live;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

/*
 * Button control for pausing loudness measurement.
 * 
 */

public class PauseButton extends JButton
{
	private static final int lineWidth = 3;
	private static final int lineHeight = 14;
	
	
	public PauseButton()
	{
		setToolTipText("Pause");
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
		
		// The bars cover x 6 to 9 and 11 to 14 and y 3 to 17, with a 2-pixel gap between them,
		// centred in the 20-pixel button.
		g2d.fillRect(6, 3, lineWidth, lineHeight);
		g2d.fillRect(11, 3, lineWidth, lineHeight);
	}
}
