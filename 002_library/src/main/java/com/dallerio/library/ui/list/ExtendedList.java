package com.dallerio.library.ui.list;

import com.dallerio.library.util.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * Renders a list with mouse-over highlights
 */
public class ExtendedList extends JList
{
	/**
	 * Extra pixels added to the font height for each row.
	 */
	private static final int ROW_HEIGHT_PADDING = 3;

	/**
	 * Keeps track of if the mouse is currently over the list
	 */
	protected boolean mouseOver = false;
	
	/**
	 * The row the mouse is currently over
	 */
	protected int mouseoverRow = -1;

	
	/**
	 * Creates a list based on a model
	 * @param dataModel The data model
	 */
	public ExtendedList(ListModel dataModel)
	{
		// initialize runs after super has set the model; under any look and feel other than the
		// Snell one the list stays a plain JList.
		super(dataModel);
		initialize();
	}

	/**
	 * Creates a list based on a list of objects
	 * @param listData An array of objects
	 */
	public ExtendedList(Object[] listData)
	{
		super(listData);
		initialize();
	}

	/**
	 * Creates a list based on a vector
	 * @param listData The contents of the list
	 */
	public ExtendedList(Vector listData)
	{
		super(listData);
		initialize();
	}

	/**
	 * Creates a list that can be configured later
	 */
	public ExtendedList()
	{
		initialize();
	}
	
	/**
	 * Initializes the list
	 */
	private void initialize()
	{
		// Don't change anything if we arent using the Snell look and feel
		if (!Utils.isSnellLookAndFeel())
			return;

		// Change the renderer
		setCellRenderer(new ExtendedListCellRenderer());
		
		// Change the default sizes
		setFixedCellHeight(10);
		setFixedCellWidth(10);
		
		// Add listener for mouse over
		addMouseListener(new MouseAdapter()
		{
			public void mouseExited(MouseEvent e)
			{
				// Only the flag is cleared; mouseoverRow keeps its old value, but the renderer
				// ignores it while mouseOver is false.
				mouseOver = false;
				
				revalidate();
				repaint();
			}
		});
		
		// Add listener for mouse movement
		addMouseMotionListener(new MouseAdapter()
		{
			public void mouseMoved(MouseEvent e)
			{
				// Any failure here leaves the previous row and flag unchanged, yet the list is
				// still repainted.
				try
				{
					// Get the location
					Point loc = MouseInfo.getPointerInfo().getLocation();
					
					// Convert the point to be relative to the list
					SwingUtilities.convertPointFromScreen(loc, ExtendedList.this);
					
					// Get the index
					mouseoverRow = locationToIndex(loc);
					
					// locationToIndex gives the nearest row, so a pointer below the last row still
					// highlights the last row.
					mouseOver = true;
				}
				catch (Exception ex)
				{
				}
				
				revalidate();
				repaint();
			}
		});
	}
	
	public Insets getInsets()
	{
		Insets insets = super.getInsets();
		
		// Each side shrinks by 1 (top and bottom by 3 - 2); for example insets of 2 become 1, and
		// an inset of 0 becomes -1.
		return new Insets(insets.top-ROW_HEIGHT_PADDING+2, insets.left-1, insets.bottom-ROW_HEIGHT_PADDING+2, insets.right-1);
	}

	/**
	 * The extended renderer
	 */
	protected class ExtendedListCellRenderer extends JLabel
		implements ListCellRenderer
	{
		/**
		 * Constructor
		 */
		public ExtendedListCellRenderer()
		{
			super();
		}

		public Component getListCellRendererComponent(
			JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{	
			setFont(list.getFont());
			
			FontMetrics metrics = getFontMetrics(getFont());
			
			// This resizes the enclosing list, not the label: rows follow the list font, e.g. a
			// font height of 15 gives 18-pixel rows, replacing the 10 set in initialize.
			setFixedCellHeight(metrics.getHeight()+3);
					
			// Without this the background colours below would not be painted.
			setOpaque(true);

			// value must not be null.
			setText(value.toString());

			if (!isSelected)
			{
				setForeground(list.getForeground());
				setBackground(list.getBackground());
	
				// The hovered row gets the selection colour at alpha 128, about half transparent,
				// so it stays distinct from selected rows.
				if (index >= 0 && mouseOver)
					if (index == mouseoverRow)
					{
						// Get the selection colors
						int r = list.getSelectionBackground().getRed();
						int g = list.getSelectionBackground().getGreen();
						int b = list.getSelectionBackground().getBlue();
	
						// Change the background
						setBackground(new Color(r, g, b, 128));
	
						// Change the foreground 
						setForeground(list.getSelectionForeground());
					}
			}
			else
			{
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}

			return this;
		}
	}
}
