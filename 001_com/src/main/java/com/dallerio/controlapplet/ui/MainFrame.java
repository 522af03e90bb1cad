/*
 * Top-level application window: at construction it sets its icons, takes the full screen width and
 * the screen height minus 80 pixels, then packs and shows itself. The close button does nothing by
 * itself, so closing is left to other code.
 */
package com.dallerio.controlapplet.ui;

import com.dallerio.controlapplet.common.IconImages;
import com.dallerio.controlapplet.common.Utility;
import com.dallerio.library.ui.rootpanecontainer.ExtendedFrame;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Toolkit;

import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

public class MainFrame extends ExtendedFrame implements IconImages
{
	public static Logger logger=Logger.getLogger(MainFrame.class);

	public MainFrame(String title,GraphicsConfiguration graphicsConfiguration)
	{
		super(title,graphicsConfiguration);
		Utility.setIcon(this,"ControlBlue16.png","ControlBlue32.png","ControlBlue64.png");
		Dimension size=Toolkit.getDefaultToolkit().getScreenSize();
		this.setPreferredSize(new Dimension(size.width,size.height-80));
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		pack();
		setVisible(true);
	}
	
	/**
	 * Revalidates and repaints instead of the default clear-then-paint.
	 */
	@Override
	public void update(Graphics g)
	{
		revalidate();
		repaint();
	}
}
