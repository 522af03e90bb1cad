/*
 * A menu that draws its submenu arrow itself, at a fixed offset from its right edge. Its preferred
 * width is widened so that arrow has room. initialize installs the custom UI and caches the arrow
 * icon's size and the font metrics. getPreferredSize and the UI's paint both rely on these cached
 * values.
 */
package com.dallerio.library.ui.menu;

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

public class SubMenu extends JMenu {
    
	private Icon arrowIcon;
    private int iconWidth;
    private int iconHeight;
    /**
     * Captured from the font at construction; accelerator widths in getPreferredSize are measured
     * with it.
     */
    private FontMetrics metrics;
	
	public SubMenu() {
        initialize();
    }

    public SubMenu(String s) {
        super(s);
        initialize();
    }

    public SubMenu(Action a) {
        super(a);
        initialize();
    }

    public SubMenu(String s, boolean b) {
        super(s, b);
        initialize();
    }

    private void initialize() {
    	
        // Installing the UI runs installDefaults, which clears the UI's own arrowIcon field. The
        // field assigned below is the menu's own.
        setUI(new TopLevelMenuItemUI());
        
        arrowIcon = UIManager.getIcon( "Menu.arrowIcon" );
        
        iconWidth = arrowIcon.getIconWidth();
        iconHeight = arrowIcon.getIconHeight();
        
        metrics = getFontMetrics( getFont() );
        
    }

    /**
     * The width grows only when the menu sits in a popup opened by another JMenu. The loop finds
     * the widest sibling that is not a SubMenu, adding the accelerator text width where there is
     * one.
     */
    @Override
	public Dimension getPreferredSize() {
    	
		Dimension d = super.getPreferredSize();
		int w = 0;
		
		if ( getParent() instanceof JPopupMenu ) {
			JPopupMenu popup = (JPopupMenu) getParent();
			
			if ( popup.getInvoker() instanceof JMenu  ) {
			
				JMenu menu = (JMenu) popup.getInvoker();
				int max = 0;
				
				for (int i = 0 ; i < menu.getItemCount() ; i++ ) {
					JMenuItem item = menu.getItem(i);
					if ( item != null && !( item instanceof SubMenu ) ) {
						int itemLength = item.getPreferredSize().width;
						if ( item.getAccelerator() != null ) {
							KeyStroke key =  item.getAccelerator();
							itemLength += metrics.stringWidth( key.toString() );
						}
						if ( itemLength > max ) max = itemLength;
					}
				}
				
				// For example, iconWidth 8, max 120 and d.width 110 give w = 16, so the
				// width is 126. Siblings 16 or more pixels wider leave w at 0.
				w = (iconWidth * 2);
				if ( max - d.width >= iconWidth * 2 ) w = 0;
				
			}
		}
		
		return new Dimension( d.width + w , d.height);
		
	}
    
    private class TopLevelMenuItemUI extends SynthMenuUI {

    	@Override
        protected void installDefaults() {
            super.installDefaults();
            // suppress the UI's own arrow; paint() draws it instead
            arrowIcon = null;
        }

    	@Override
        protected void paint(SynthContext context, Graphics g) {
            super.paint(context, g);
            Icon icon =  UIManager.getIcon( "Menu.arrowIcon" );
            // The arrow sits twice its width in from the right edge and is centred vertically.
            // This matches the room getPreferredSize reserves.
            icon.paintIcon(SubMenu.this, g, (SubMenu.this.getWidth() - iconWidth * 2), SubMenu.this.getHeight() / 2 - iconHeight / 2);
        }
    }
}
