package com.dallerio.library.ui.menu;

import com.dallerio.library.util.Utils;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthMenuUI;

/**
 * A JMenu that, under the Snell look and feel, draws its own arrow and widens itself so the arrow
 * clears its siblings.
 */
public class SubMenu extends JMenu
{
	/**
	 * The arrow icon
	 */
	private Icon arrowIcon;

	/**
	 * Twice the width of the arrow icon
	 */
	private int iconWidth;

	/**
	 * The height of the arrow icon
	 */
	private int iconHeight;


	/**
	 * Creates a menu
	 */
	public SubMenu()
	{
		initialize();
	}

	/**
	 * Creates a menu with a label
	 * @param s The label
	 */
	public SubMenu(String s)
	{
		super(s);
		initialize();
	}

	/**
	 * Creates a menu item from an action
	 * @param a The action
	 */
	public SubMenu(Action a)
	{
		super(a);
		initialize();
	}

	/**
	 * Creates a menu with a label
	 * @param s The label
	 * @param b True to make it a tear-off menu
	 */
	public SubMenu(String s, boolean b)
	{
		super(s,b);
		initialize();
	}

	/**
	 * Initialize the menu
	 */
	private void initialize()
	{
		if (Utils.isSnellLookAndFeel())
		{
			setUI(new TopLevelMenuItemUI());

			arrowIcon = UIManager.getIcon("Menu.arrowIcon");
			
			if (arrowIcon != null)
			{
				iconWidth = arrowIcon.getIconWidth() * 2;
				iconHeight = arrowIcon.getIconHeight();
	
				// metrics is set only together with a non-null arrowIcon, which getPreferredSize
				// relies on before using it.
				metrics = getFontMetrics(getFont());
			}
		}
	}
	
	
	private FontMetrics metrics;
	
	
	public Dimension getPreferredSize()
	{
		Dimension dim = super.getPreferredSize();
		
		// Also the case while the JMenu constructor runs, before initialize.
		if (arrowIcon == null)
			return dim;
		
		int iWidth = 0;
		
		// Only a menu inside another menu's popup is widened.
		if (getParent() instanceof JPopupMenu && ((JPopupMenu)getParent()).getInvoker() instanceof JMenu)
		{
			// Get the parent menu
			JMenu parent = (JMenu)((JPopupMenu)getParent()).getInvoker();
		
			// Our max width
			int maxWidth = 0;
			
			for (int i = 0; i < parent.getItemCount(); i++)
			{
				JMenuItem item = parent.getItem(i);
				
				int width;
				
				// Other SubMenus are skipped, so their getPreferredSize is never called from here.
				if (item != null && !(item instanceof SubMenu))
				{
					width = item.getPreferredSize().width;
					
					// Account for accelerators
					if (item.getAccelerator() != null)
					{
						KeyStroke ks = item.getAccelerator();
						
						width += metrics.stringWidth(ks.toString());
					}
					
					// See if its the largest so far
					if (width > maxWidth)
						maxWidth = width;
				}
			}

			// Example: iconWidth 16, widest sibling 120 and this menu 110 give 16 extra, for 126;
			// when the widest sibling exceeds this menu by iconWidth or more, nothing is added.
			iWidth = iconWidth;
			
			if (maxWidth-dim.width >= iconWidth)
				iWidth = 0;
		}
		
		return new Dimension(dim.width+iWidth,dim.height);
	}

    
	/**
	 * UI for the top level menu items.
	 */
	private class TopLevelMenuItemUI extends SynthMenuUI
	{
		/**
		 * Create a new UI
		 */
		public TopLevelMenuItemUI()
		{
		}

		protected void installDefaults()
		{
			super.installDefaults();

			// This clears the arrow field inherited from BasicMenuItemUI so the base painter draws
			// none; paint below draws it instead.
			arrowIcon = null;
		}
			
		protected void paint(SynthContext context, Graphics g)
		{
			super.paint(context, g);
			
			Icon icon = UIManager.getIcon("Menu.arrowIcon");
			
			// iconWidth is twice the icon width, so the arrow ends one icon width short of the
			// right edge, centred vertically.
			if (icon != null)
				icon.paintIcon(SubMenu.this, g, getWidth()-iconWidth, getHeight()/2-iconHeight/2);
		}
	}
}
