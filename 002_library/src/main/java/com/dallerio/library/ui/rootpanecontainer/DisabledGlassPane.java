/*
 * A translucent overlay meant to be installed as a glass pane, which blocks mouse clicks, presses,
 * releases and drags from reaching the components beneath it. When painted it shades the whole
 * window gray. If a message is set, getParagraph wraps it into lines, getParagraphWidth and
 * getParagraphHeight size a white rounded box, and the lines are drawn in red inside that box,
 * centred in the window. Painting expects the parent to be a JRootPane whose own parent is a
 * RootPaneContainer component.
 */
package com.dallerio.library.ui.rootpanecontainer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;

public class DisabledGlassPane extends JPanel 
{
	private String message;
	
	/**
	 * A visible glass pane with mouse listeners receives the mouse events inside its bounds
	 * instead of the components below it. Consuming those events keeps them from being handled
	 * further; plain mouse moves are not intercepted.
	 */
	public DisabledGlassPane()
	{
		addMouseListener(new MouseAdapter()
		{
			@Override
            public void mouseClicked(MouseEvent me)
			{
	            me.consume();
            }

			@Override
            public void mousePressed(MouseEvent me)
			{
	            me.consume();
            }

			@Override
            public void mouseReleased(MouseEvent me)
			{
	            me.consume();
            }
		});
		
		addMouseMotionListener(new MouseMotionAdapter()
		{
			@Override
            public void mouseDragged(MouseEvent me) 
			{
				me.consume();
            }
		});
	}
	
	/**
	 * Only stored here and read at the next paint. Null means only the gray shade is drawn.
	 */
	public void setMessage(String message)
	{
		this.message = message;
	}
	
	@Override
    protected void paintComponent(Graphics g)
	{
		// Both casts assume the usual root pane nesting. Without a parent at either level, the
		// pane falls back to default panel painting.
		JRootPane rp = (JRootPane)this.getParent();
		if(rp == null) 
		{
			super.paintComponent(g);
			return;
		}
		
		RootPaneContainer rpc = (RootPaneContainer)rp.getParent();
		if(rpc == null) 
		{
			super.paintComponent(g);
			return;
		}
		
		int windowWidth = ((Component)rpc).getWidth();
		int windowHeight = ((Component)rpc).getHeight();
		
		Graphics2D g2d = (Graphics2D)g;
		// The gray is drawn at 40% alpha over the window's existing content, so the window stays
		// visible through it.
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
		g2d.setColor(Color.GRAY);
		g2d.fillRect(0, 0, windowWidth, windowHeight);
		
		if(message == null) return;
		
		// The screen-width ratio is truncated before it is multiplied, and is at least 1. A 1024 or
		// 1920-wide screen gives 16 * 1 = 16, and a 2560-wide screen gives 16 * 2 = 32.
		final int scaleFactor = 16 * Math.max(1, (int)(Toolkit.getDefaultToolkit().getScreenSize().width / 1280.0));
		g2d.setFont(new Font("Arial", Font.BOLD, scaleFactor));
		FontMetrics fm = g2d.getFontMetrics();
		
		ArrayList<String> list = getParagraph(message, fm, rpc);
		int paragraphWidth = getParagraphWidth(list, fm);
		// The descent is added so that the descenders of the last line stay inside the box.
		int paragraphHeight = getParagraphHeight(list, fm) + fm.getDescent();
		
		// For an 800x600 window and a 300x64 paragraph, the box starts at x = 400 - 150 = 250 and
		// y = 300 - 32 = 268.
		int xPos = windowWidth / 2 - paragraphWidth / 2;
		int yPos = windowHeight / 2 - paragraphHeight / 2;
		
		// SRC replaces pixels instead of blending them, so the box is fully opaque white rather
		// than 40% translucent.
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
		g2d.setColor(new Color(255, 255, 255));
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.fillRoundRect(xPos, yPos, paragraphWidth, paragraphHeight, 10, 10);
		
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setColor(new Color(214, 4, 4));
		for(int i = 0; i < list.size(); i++)
		{
			// Line i has its baseline at yPos + height * (i + 1), so the first baseline lies one
			// line height below the top of the box.
			g2d.drawString(list.get(i), xPos, yPos + fm.getHeight() * (i+1));
		}
	}
	
	/**
	 * The message is split at newlines, and then each part at spaces. Words are added greedily
	 * while the line, measured with a trailing space, stays narrower than the window. Every line
	 * starts with a space, and every word is followed by one.
	 */
	private ArrayList<String> getParagraph(String pMessage, FontMetrics pFontMetrics, RootPaneContainer pRpc)
	{
		ArrayList<String> list = new ArrayList<String>();
		String[] parsedNewlines = pMessage.split("\n");
		
		for(String string : parsedNewlines)
		{
			String[] parsedText = string.split(" ");
			StringBuilder sb = new StringBuilder();
			sb.append(" ");
			
			for(String text : parsedText)
			{
				int length = pFontMetrics.stringWidth(sb.toString() + text + " ");
				if(length < ((Component)pRpc).getWidth()) sb.append(text + " ");
				else 
				{
					list.add(sb.toString());
					sb = new StringBuilder();
					sb.append(" " + text + " ");
				}
				
				// The identity check against the array's last element adds the pending line after
				// the paragraph's final word.
				if(text == parsedText[parsedText.length - 1]) 
					list.add(sb.toString());
			}
		}
		
		return list;
	}
	
	/**
	 * Returns the pixel width of the widest line, or 0 for an empty list.
	 */
	private int getParagraphWidth(ArrayList<String> pList, FontMetrics pFontMetrics)
	{
		int width = 0;
		for(String text : pList)
		{
			if(pFontMetrics.stringWidth(text) > width)
				width = pFontMetrics.stringWidth(text);
		}
		
		return width;
	}
	
	private int getParagraphHeight(ArrayList<String> pList, FontMetrics pFontMetrics)
	{
		return pList.size() * pFontMetrics.getHeight();
	}
}
