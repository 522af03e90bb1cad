package com.dallerio.library.ui.popup;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;

/**
 * A popup menu that shows at most maximumVisibleRows items and scrolls the rest with its own
 * scroll bar and layout.
 */
public class ExtendedPopupMenu extends JPopupMenu
{
	protected int SCREEN_MARGIN = 30;

	/**
	 * The maximum number of visible rows, by default this is 35.
	 */
	protected int maximumVisibleRows = 35;
	
	/**
	 * The screen height
	 */
	protected int screenHeight;
	
	/**
	 * The scroll bar
	 */
	private JScrollBar popupScrollBar;
	
	
	public ExtendedPopupMenu()
	{
		this(null);
	}
	
	/**
	 * Create a new scroll popup menu
	 * 
	 * @param label popup menu label
	 */
	public ExtendedPopupMenu(String label)
	{
		super(label);
		
		setLayout(new ScrollPopupMenuLayout());
		
		// Save the screen height
		screenHeight = (int)Toolkit.getDefaultToolkit().getScreenSize().getHeight();
		
		// The scroll bar is added first, so it is always component 0; remove(int) relies on this.
		super.add(getScrollBar());
		
		addMouseWheelListener(new MouseWheelListener()
		{
    		public void mouseWheelMoved(MouseWheelEvent e)
    		{
    			JScrollBar sb = getScrollBar();
    			
    			int units;
    			
    			// Unit scrolling moves by rows, block scrolling by one page; setValue clamps the
    			// result to the scroll bar range.
    			if(e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)
    				units = e.getUnitsToScroll() * sb.getUnitIncrement();
    			else
    				units = (e.getWheelRotation() < 0? -1 : 1) * sb.getBlockIncrement();
				
    			// Set the new scroll value
    			sb.setValue(sb.getValue()+units);
    			
    			// Consume the event
    			e.consume();
    		}
		});
	}

	/**
	 * Use an extra scroll bar.
	 */
	protected JScrollBar getScrollBar()
	{
		if (popupScrollBar == null)
		{
			popupScrollBar = new JScrollBar(JScrollBar.VERTICAL);
	
			popupScrollBar.addAdjustmentListener(new AdjustmentListener()
			{
				public void adjustmentValueChanged(AdjustmentEvent e)
				{
					// Scrolling works by layoutContainer shifting the items up by the scroll
					// value, so each change needs a new layout.
					doLayout();
					repaint();
				}
			});
	
			popupScrollBar.setVisible(false);
		}
	
		return popupScrollBar;
	}

	/**
	 * Get the maximum number of visible rows in this list.
	 */
	public int getMaximumVisibleRows()
	{
		return maximumVisibleRows;
	}

	/**
	 * Set the maximum number of visible rows in this list.
	 * 
	 * @param maximumVisibleRows the number of rows to display
	 */
	public void setMaximumVisibleRows(int maximumVisibleRows)
	{
		this.maximumVisibleRows = maximumVisibleRows;
	}

	/**
	 * Clips painting of the children to the area inside the insets
	 */
	public void paintChildren(Graphics g)
	{
		Insets insets = getInsets();
		// Items pushed above the top inset by scrolling would otherwise paint over the border.
		g.clipRect(
				insets.left, insets.top,
				getWidth(), getHeight() - insets.top - insets.bottom);

		super.paintChildren(g);
	}

	/**
	 * Compute the number of JPopupMenu visible elements.
	 * 
	 * @return Number of visible menu components.
	 */
	protected int getVisibleComponentCount()
	{
		Component[] components = getComponents();
		int result = 0;

		for (Component component : components)
		{
			if (!(component instanceof JScrollBar))
				if (component.isVisible())
					result++;
		}

		return result;
	}

	/**
	 * Make sure we don't remove our scroll bar
	 */
	@Override
	public void remove(int index)
	{
		// Callers count menu items only; shifting past index 0 keeps the scroll bar.
		index++;
		super.remove(index);
	}

	/**
	 * Show the popup menu.
	 */
	public void show(Component invoker, int x, int y)
	{
		this.popupScrollBar.setVisible(this.getVisibleComponentCount() > this.maximumVisibleRows);
		
		// Keeps the popup 30 pixels short of the screen height. Example: screen 1080 and preferred
		// height 1500 over 50 items give 30 per item and (1050 / 30) - 1 = 34 rows. This
		// overwrites maximumVisibleRows for later shows.
		if (getPreferredSize().height > screenHeight-SCREEN_MARGIN)
		{
			int componentHeight = getPreferredSize().height/getVisibleComponentCount();
			
			this.maximumVisibleRows = (((int)screenHeight-SCREEN_MARGIN)/componentHeight)-1;
			this.popupScrollBar.setVisible(true);
		}
		
		int popupHeight = 0;
		int totalHeight = 0;
		int elementCount = 0;
		int rowHeight = -1;
		int maxRowWidth = 0;

		for (final Component component : getComponents())
		{
			if (component instanceof JScrollBar)
				continue;
			
			// Skip invisible items
			if (!component.isVisible())
				continue;
			
			// Get size
			Dimension size = component.getPreferredSize();

			// Update width
			maxRowWidth = Math.max(maxRowWidth, size.width);

			// Get height of one item
			if (rowHeight < 0)
				rowHeight = size.height;

			// Only the first rows up to the maximum count towards the visible height
			if (elementCount++ < this.maximumVisibleRows)
				popupHeight += size.height;

			totalHeight += size.height;
		}

		// Reckon with border
		final Insets insets = getInsets();
		final int insetsHeight = insets.top + insets.bottom;

		// Set data on scrollbar
		this.popupScrollBar.setUnitIncrement(rowHeight);
		// The unit step is the first visible item's height, so wheel scrolling assumes rows of
		// equal height.
		this.popupScrollBar.setBlockIncrement(popupHeight);
		// The visible amount is the page height, which preferredLayoutSize uses to cap the popup
		// height; the maximum covers all items; both include the insets.
		this.popupScrollBar.setValues(0, insetsHeight + popupHeight, 0, insetsHeight + totalHeight);

		// The scroll bar must be set before super.show, which sizes the popup from
		// preferredLayoutSize.
		super.show(invoker, x, y);
	}

	/**
	 * The layout for the popup menu
	 */
	protected class ScrollPopupMenuLayout
		implements LayoutManager
	{
		/**
		 * Create a new layout
		 */
		public ScrollPopupMenuLayout()
		{
		}

		/**
		 * {@inheritDoc}
		 */
		public void addLayoutComponent(final String name, final Component component)
		{
		}

		/**
		 * {@inheritDoc}
		 */
		public void removeLayoutComponent(final Component component)
		{
		}

		/**
		 * {@inheritDoc}
		 */
		public Dimension preferredLayoutSize(final Container container)
		{
			int maxHeight = Integer.MAX_VALUE;

			Dimension result = new Dimension();
			for (final Component component : container.getComponents())
			{
				if (!component.isVisible())
					continue;

				// A visible scroll bar caps the height at its visible amount, set in show.
				if (component instanceof JScrollBar)
					maxHeight = ((JScrollBar)component).getVisibleAmount();
				else
				{
					Dimension size = component.getPreferredSize();
					result.width = Math.max(result.width, size.width);
					result.height += size.height;
				}
			}

			final Insets insets = container.getInsets();
			result.width += insets.left + insets.right;

			// Room for the scroll bar is added only while it is visible.
			if (popupScrollBar.isVisible())
				result.width += popupScrollBar.getPreferredSize().width;
			result.height = Math.min(result.height + insets.top + insets.bottom, maxHeight);

			return result;
		}

		/**
		 * {@inheritDoc}
		 */
		public Dimension minimumLayoutSize(final Container container)
		{
			int maxHeight = Integer.MAX_VALUE;

			Dimension result = new Dimension();

			for (final Component component : container.getComponents())
			{
				if (!component.isVisible())
					continue;

				if (component instanceof JScrollBar)
					maxHeight = ((JScrollBar)component).getVisibleAmount();
				else
				{
					Dimension size = component.getMinimumSize();
					result.width = Math.max(result.width, size.width);
					result.height += size.height;
				}
			}

			Insets insets = container.getInsets();
			result.height = Math.min(result.height + insets.top + insets.bottom, maxHeight);

			return result;
		}

		/**
		 * {@inheritDoc}
		 */
		public void layoutContainer(final Container container)
		{
			final Insets insets = container.getInsets();

			int width = container.getWidth() - insets.left - insets.right;
			int height = container.getHeight() - insets.top - insets.bottom;

			int left = insets.left;
			int top = insets.top;
			
			int scroll = 0;

			for (final Component component : container.getComponents())
			{
				// The scroll bar takes the full inner height at the right edge, and the items lose
				// its width.
				if ((component instanceof JScrollBar) && component.isVisible())
				{
					JScrollBar sb = (JScrollBar)component;
					Dimension size = sb.getPreferredSize();
					sb.setBounds(left + width - size.width, top, size.width, height);
					width -= size.width;
					scroll = sb.getValue();
				}
			}

			// Items start above the top inset by the scroll value; paintChildren clips whatever
			// falls outside.
			top -= scroll;
			for (final Component component : container.getComponents())
			{
				if (!(component instanceof JScrollBar))
					if (component.isVisible())
					{
						Dimension size = component.getPreferredSize();
						component.setBounds(left, top, width, size.height);
						top += size.height;
					}
			}
		}
	}
}
