package com.dallerio.controlapplet.ui.template.render;

import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuTree;
import com.dallerio.controlapplet.rollcall.template.TemplateElement;
import com.dallerio.controlapplet.ui.template.widgets.TComboBrowser;
import com.dallerio.controlapplet.ui.template.widgets.TDisplayData;
import com.dallerio.controlapplet.ui.template.widgets.TDisplayText;
import com.dallerio.controlapplet.ui.template.widgets.TEditBox;
import com.dallerio.controlapplet.ui.template.widgets.TGroupBox;
import com.dallerio.controlapplet.ui.template.widgets.TSendButton;
import com.dallerio.controlapplet.ui.template.widgets.TSlider;
import com.dallerio.controlapplet.ui.template.widgets.TWidget;
import com.dallerio.controlapplet.ui.template.widgets.loudness.LoudnessDisplay;
import com.dallerio.controlapplet.ui.template.widgets.xypanel.XYPanel;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.UIManager;

public class TemplatePage extends JPanel implements Cloneable {

	private String pageName;						// Name of this page
	private int pageHeight;							// Height of panel as specified by template
	private int pageWidth;							// Width of panel as specified by template
	
	private boolean hidden;							// Should this page be visible to the user
	private TemplateElement dialog;					// The TDialogElement for this page
	
	private int visibilityMode;				// 0 == always display this page, 1 == display based on S1 string,
													// 2 == display based on S2 string, 3 == display based on command number
													// 4 == display based on command index, 5 == display based on minimum value
	private String zString;							// Used to conditionally show this page
	private int zInt;								// Command number or menu index or minimum value
	private ArrayList<TWidget> widgets = new ArrayList<TWidget>();
	private HashMap<TemplateElement, TWidget> elements = new HashMap<TemplateElement, TWidget>();
	private boolean demoMode;
	
	public static final int NONE = 0;
	public static final int SZTEXT = 1;
	public static final int SZPARAMSTRING = 2;
	public static final int RCOMMAND = 3;
	public static final int RMENUINDEX = 4;
	public static final int RMINRANGE = 5;

	public TemplatePage(TemplateElement dialog, String pageName, int pageHeight, int pageWidth) {
		this(dialog, pageName, pageHeight, pageWidth, false);
	}
	
	/**
	 * Create/Initialize a new TemplatePage
	 * @param dialog
	 * @param pageName
	 * @param pageHeight
	 * @param pageWidth
	 * @param demoMode
	 */
	public TemplatePage(TemplateElement dialog, String pageName, int pageHeight, int pageWidth, boolean demoMode) {
		initialize(dialog, pageName, pageHeight, pageWidth, demoMode);
	}
	
	/**
	 * Create/Initialize a cloned TemplatePage
	 * @param dialog
	 * @param pageName
	 * @param pageHeight
	 * @param pageWidth
	 * @param visibilityMode
	 * @param zString
	 * @param zInt
	 * @param hidden
	 * @param demoMode
	 */
	private TemplatePage(TemplateElement dialog, String pageName, int pageHeight, int pageWidth, int visibilityMode, String zString, int zInt, boolean hidden, boolean demoMode) {
		initialize(dialog, pageName, pageHeight, pageWidth, demoMode);
		this.visibilityMode = visibilityMode;
		this.zString = zString;
		this.zInt = zInt;
		this.hidden = hidden;
	}
	
	/**
	 * Perform the initialization necessary for this class of object
	 * @param dialog
	 * @param pageName
	 * @param pageHeight
	 * @param pageWidth
	 * @param demoMode
	 */
	private void initialize(TemplateElement dialog, String pageName, int pageHeight, int pageWidth, boolean demoMode) {
		this.setName("SnellTemplatePage");
		// Null layout: each widget positions itself from its own bounds.
		this.setLayout(null);
		this.setOpaque(true);
		
		this.dialog = dialog;
		
		this.pageName = pageName;
		this.pageHeight = pageHeight;
		this.pageWidth = pageWidth;
		this.demoMode = demoMode;
		
		this.setSize(new Dimension(pageWidth, pageHeight));
	}
	
	
	/**
	 * Notifies the XYPanel widgets on this page that binding
	 * is complete.
	 */
	public void bindingComplete() {
		for (TWidget item : this.widgets) {
			if (item instanceof XYPanel) {
				((XYPanel)item).bindingComplete();
			} 
		}
		
	}
	
	/**
	 * Destroys the widgets that need it and removes all components.
	 */
	public void destroy() { 
		// Only these widget types receive destroy. The widget list and element map keep their
		// entries.
		for (TWidget item : this.widgets) {
			if (item instanceof XYPanel) {
				((XYPanel)item).destroy();
			} else if (item instanceof TComboBrowser) {
				((TComboBrowser) item).destroy();
			} else if (item instanceof LoudnessDisplay) {
				((LoudnessDisplay) item).destroy();
			}
		}
		
		removeAll();
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		if ( demoMode == false) {
			// Only demo pages get the overlay; otherwise painting is plain JPanel painting.
			return;
		}
		
		Area panelBounds = new Area(new Rectangle(0, 0, this.getWidth(), this.getHeight()));
		Area displayBounds = new Area(panelBounds);
		Container parent = this.getParent();
		
		// Inside a scroll pane the overlay covers just the visible part of the page: the nearest
		// JViewport ancestor's view rectangle replaces the page bounds.
		while (parent != null) {
			if (parent instanceof JViewport) {
				Point vp = ((JViewport)parent).getViewPosition();
				Dimension dim = ((JViewport)parent).getExtentSize();

				panelBounds = new Area(new Rectangle(vp.x, vp.y, dim.width, dim.height));
				displayBounds = new Area(panelBounds);
				break;
			} else {
				parent = parent.getParent();
			}
		}

		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		
		AffineTransform current_transform = g2.getTransform();

		// Draw text in the widgets
		for(Component item : this.getComponents()) {
			Area itemBounds = new Area(new Rectangle(item.getX(), item.getY(), item.getWidth(), item.getHeight()));	
			// Subtracting every child's rectangle leaves panelBounds as the gaps between widgets,
			// so the watermark never draws over a widget.
			panelBounds.subtract(itemBounds);
			
			if (item instanceof JPanel) {
				for (Component component : ((Container)item).getComponents()) {
					if (component instanceof TDisplayData) {
						int ptSize = 30;
						Font font = new Font("Arial", Font.BOLD, ptSize);
						FontMetrics fm = getFontMetrics(font);
						
						// Starts at 30 points and shrinks one point at a time until the label fits
						// the display's width.
						while (fm.stringWidth("DEMO MODE") > component.getWidth() ){ 
							font = new Font("Arial", Font.BOLD, --ptSize);
							fm = getFontMetrics(font);
						}
						
						// The label is clipped to the part of this child that lies in the visible
						// area.
						Area itemClip = new Area(displayBounds);
						itemClip.intersect(itemBounds);
						g2.setFont(font);
						g2.setClip(itemClip);
						g2.setPaint(UIManager.getColor("snell.template.demomode.foreground.color"));
						// The baseline sits at the vertical centre plus half the font height, 10
						// px from the child's left edge. Example: y=100, height=40, font height 20
						// gives baseline 100+20+10=130.
						g2.drawString("DEMO MODE", item.getX()+10, item.getY()+item.getHeight()/2 + fm.getHeight()/2);
						
						// Only the first TDisplayData inside each child panel gets the label.
						break;
					}
				}
			} 
		}
		
		// Paint watermark
		g2.setClip(panelBounds);
		
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
		g2.setPaint(UIManager.getColor("snell.template.demomode.foreground.color"));
		g2.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 18));
		// Tiles the label every 150 px across and 80 px down. Starting y at 15 keeps the first
		// row's text below the top edge.
		for (int x=0; x<this.getWidth(); x+=150) {
			for (int y=15; y<this.getHeight(); y+=80) {
				// Each label is rotated 0.3 radians about its own origin. The transform is
				// restored after each draw so the rotations do not add up.
				g2.rotate(0.3, x, y);
				g2.drawString("DEMO MODE", x, y);
				g2.setTransform(current_transform);
			}
		}
		
		g2.dispose();
		
	}
	
	
	/**
	 * @return the dialog
	 */
	public TemplateElement getDialog() {
		return dialog;
	}
	
	/**
	 * @return the pageName
	 */
	public String getPageName() {
		return pageName;
	}

	/**
	 * @return the pageHeight
	 */
	public int getPageHeight() {
		return pageHeight;
	}

	/**
	 * @return the pageWidth
	 */
	public int getPageWidth() {
		return pageWidth;
	}

	public boolean isHidden() {
		return hidden;
	}
	
	/**
	 * @param pageHeight the pageHeight to set
	 */
	public void setPageHeight(int pageHeight) {
		this.pageHeight = pageHeight;
	}

	/**
	 * @param pageWidth the pageWidth to set
	 */
	public void setPageWidth(int pageWidth) {
		this.pageWidth = pageWidth;
	}
	
	public boolean containsCommand(String command) {
		for (TWidget item: widgets) {
			// Searches every registered widget, including those nested in group boxes. The command
			// must be non-null.
			if (command.equals(item.getCommandNumber())) return true;
		}
		return false;
	}
	
	@Override
	public TemplatePage clone() {
		// The private constructor carries over the visibility settings as well, which the public
		// constructors leave at their defaults.
		TemplatePage newPage = new TemplatePage(dialog, pageName, pageHeight, pageWidth, visibilityMode, zString, zInt, hidden, demoMode);
		
		// Walks the template elements, not the Swing children, so the widgets for Pagelist or
		// unknown tags are skipped: they have no entry in the element map.
		for (TemplateElement item : (List<TemplateElement>) dialog.getChildren()) {
			cloneWidget(item, newPage, newPage);
		}

		
		// Copy Send buttons
		ArrayList<TWidget> newPageWidgets = newPage.getWidgets();
		// The edit box, display text and send button links are rebuilt among the new page's
		// widgets, so each clone refers to partners on its own page.
		for(TWidget item: newPageWidgets) {
			if (item instanceof TEditBox) {
				((TEditBox)item).setSendButton(getSendButton(((TEditBox)item).getCommandNumber(), newPageWidgets));
			} else if (item instanceof TDisplayText) {
				((TDisplayText)item).setSlider(getSlider(((TDisplayText)item).getCommandNumber(), newPageWidgets));
			} else if (item instanceof TSendButton) {
				((TSendButton)item).setEditBox(getEditBox(((TSendButton)item).getCommandNumber(), newPageWidgets));
			}
		}
		
		return newPage;
	}
	
	
	/**
	 * Clones the widget for the source element onto the target container,
	 * recursing into group boxes.
	 * @param source
	 * @param target
	 * @param newpage
	 */
	private void cloneWidget(TemplateElement source, Container target, TemplatePage newpage) {
		
		// The element map is keyed by template element, so the same element finds its widget in
		// the source page and registers the clone in the new page.
		TWidget cloneSource = elements.get(source);
		if (cloneSource == null) return;
		
		TWidget newclonedItem = (TWidget) cloneSource.clone();
		target.add((JComponent)newclonedItem);
		newpage.addWidget(newclonedItem, source);
		
		if (newclonedItem instanceof TGroupBox) {
			for (TemplateElement child : (List<TemplateElement>) source.getChildren()) {
				cloneWidget(child, (Container)newclonedItem, newpage);
			}
		}
		
	}

	public void setVisibilityMode(int visibilityMode, String zString, int zInt, boolean hidden) {
		this.visibilityMode = visibilityMode;
		this.zString = zString;
		this.zInt = zInt;
		this.hidden = hidden;
	}
	
	public int getVisibilityMode() {
		return visibilityMode;
	}
	
	public void updatePageVisibility(MenuEntry item, MenuTree menu) {
		boolean newhidden;
		// For the other modes only an entry matching zString or zInt changes hidden. Non-matching
		// entries and mode NONE leave it unchanged.
		switch (visibilityMode) {
		
			case SZTEXT: {
				if (item.name.equals(zString)) {
					hidden = item.isHidden();
				}
				break;
			}
			
			case SZPARAMSTRING: {
				if (item.format.equals(zString)) {
					hidden = item.isHidden();
				}
				break;
			}
			
			case RCOMMAND: {
				// Compare the zString with the CurrentEntry and hide the
				// templatePage if the item is hidden.  However, also search
				// the menu to see if there are other entries with the same
				// command number that are NOT hidden.  If so, then keep the
				// current page visible.
				if (item.commandNumber.equals(zString)) {
					// For a command match the page is hidden only if every menu entry with that
					// command number is hidden. One visible entry keeps the page shown.
					newhidden = item.isHidden();
					for (MenuEntry entry : menu) {
						if (entry.commandNumber.equals(zString)) {
							newhidden = entry.isHidden() && newhidden;
						}
					}
					hidden = newhidden; 
				}
				break;
			}
			
			case RMENUINDEX: {
				if (item.menuIndex == zInt) {
					hidden = item.isHidden();
				}
				break;
			}
			
			case RMINRANGE: {
				// Compares the minimum value as a string, although zInt also holds its parsed
				// form.
				if (item.minVal.equals(zString)) {
					hidden = item.isHidden();
				}
				break;
			}
			
			case NONE:
			default: {
				break;
			}
		}
		
		
	}
	
	/**
	 * Called for nested widgets too, so widgets is a flat list of the whole page.
	 */
	public void addWidget(TWidget widget, TemplateElement element) {
		widgets.add(widget);
		elements.put(element, widget);
	}

	/**
	 * Returns the live list; callers iterate and link widgets through it.
	 */
	public ArrayList<TWidget> getWidgets() {
		return widgets;
	}

	/**
	 * Returns the first send button with an equal command number, or null if there is none.
	 */
	private TSendButton getSendButton(String commandNumber, ArrayList<TWidget> widgets) {
		for (TWidget item: widgets) {
			if (item instanceof TSendButton) {
				TSendButton tempItem = (TSendButton)item;
				if (tempItem.getCommandNumber() != null && tempItem.getCommandNumber().equals(commandNumber)) return tempItem;
			}
		}
		return null;
	}
	
	private TEditBox getEditBox(String commandNumber, ArrayList<TWidget> widgets) {
		for (TWidget item: widgets) {
			if (item instanceof TEditBox) {
				TEditBox tempItem = (TEditBox)item;
				if (tempItem.getCommandNumber() != null && tempItem.getCommandNumber().equals(commandNumber)) return tempItem;
			}
		}
		return null;
	}
	
	private TSlider getSlider(String commandNumber, ArrayList<TWidget> widgets) {
		for (TWidget item: widgets) {
			if (item instanceof TSlider) {
				TSlider tempItem = (TSlider)item;
				if (tempItem.getCommandNumber() != null && tempItem.getCommandNumber().equals(commandNumber)) return tempItem;
			}
		}
		return null;
	}
	
}
