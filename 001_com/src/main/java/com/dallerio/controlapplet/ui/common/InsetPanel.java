package com.dallerio.controlapplet.ui.common;

import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A panel whose content sits inside an empty border of the given insets.
 */
public class InsetPanel extends JPanel
{
	public InsetPanel(Insets insets)
	{
		this(insets, true);
	}

	public InsetPanel(Insets insets, boolean isDoubleBuffered)
	{
		super(isDoubleBuffered);
		setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
	}
}
