/*
 * Extends the standard tabbed pane so each tab can carry a custom header: a label plus a button,
 * with a ready-made close button as one variant. Each add or insert method first creates the tab
 * through the superclass. It then either borders the content or builds a TabPanel header with
 * createButtonedTab, which needs the tab to already exist at the given index. fireStateChanged
 * recolors every TabPanel label to match the selection, and setTitleAt and setIconAt copy changes
 * into the header label. Close buttons remove their own component, first asking the single
 * registered TabCloseListener, which may veto.
 */
package com.dallerio.library.ui.tabbedpane;

import com.dallerio.library.images.ImageLoader;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.plaf.synth.SynthTabbedPaneUI;

public class ExtendedTabbedPane extends JTabbedPane {
	
	/**
	 * Only one listener is held, and registering another replaces it. While it is null, close
	 * buttons remove their tab without asking.
	 */
	private TabCloseListener listener;
	
	public ExtendedTabbedPane() {
		// Every constructor installs the custom UI so that tabs with an icon or a panel header get
		// tighter vertical insets.
		setUI(new ThisTabbedPaneUI());
	}
	
	public ExtendedTabbedPane(int tabPlacement) {
		super(tabPlacement);
		setUI(new ThisTabbedPaneUI());
	}
	
	public ExtendedTabbedPane(int tabPlacement, int tabLayoutPolicy) {
		super(tabPlacement, tabLayoutPolicy);
		setUI(new ThisTabbedPaneUI());
	}
	
	@Override
	public void addTab(String title, Icon icon, Component component, String tip) {
		super.addTab(title, icon, component, tip);
		// Plain tabs still get the content border, so they look the same as tabs built by
		// createButtonedTab.
		addBorderToContent(component);
	}
	
	@Override
	public void addTab(String title, Icon icon, Component component) {
		super.addTab(title, icon, component);
		addBorderToContent(component);
	}
	
	@Override
	public void addTab(String title, Component component) {
		super.addTab(title, component);
		addBorderToContent(component);
	}
	
	@Override
	public void insertTab(String title, Icon icon, Component component, String tip, int index) {
		super.insertTab(title, icon, component, tip, index);
		addBorderToContent(component);
	}
	
	public void addCloseableTab(String title, Icon icon, Component component, String tip) {
		// The superclass method is called so the overridden addTab does not also run;
		// createButtonedTab applies the border itself.
		super.addTab(title, icon, component, tip);
		// The appended tab is always last: with 3 tabs before the call the count becomes 4, so the
		// header goes on index 3.
		createButtonedTab(getTabCount()-1, title, icon, component, new CloseButton(component));
	}
	
	public void addCloseableTab(String title, Icon icon, Component component) {
		super.addTab(title, icon, component);
		createButtonedTab(getTabCount()-1, title, icon, component, new CloseButton(component));
	}
	
	public void addCloseableTab(String title, Component component) {
		super.addTab(title, component);
		createButtonedTab(getTabCount()-1, title, null, component, new CloseButton(component));
	}
	
	public void addCloseableTab(Component component) {
		super.addTab("", component);
		createButtonedTab(getTabCount()-1, "", null, component, new CloseButton(component));
	}
	
	public void insertCloseableTab(int index, String title, Icon icon, Component component,
			String tip) {
		super.insertTab(title, icon, component, tip, index);
		// After insertTab the new tab sits exactly at the requested index, so the same index
		// locates it for the header.
		createButtonedTab(index, title, icon, component, new CloseButton(component));
	}
	
	public void insertCloseableTab(int index, String title, Icon icon, Component component) {
		super.insertTab(title, icon, component, null, index);
		createButtonedTab(index, title, icon, component, new CloseButton(component));
	}
	
	public void insertCloseableTab(int index, String title, Component component) {
		super.insertTab(title, null, component, null, index);
		createButtonedTab(index, title, null, component, new CloseButton(component));
	}
	
	public void insertCloseableTab(int index, Component component) {
		super.insertTab("", null, component, null, index);
		createButtonedTab(index, "", null, component, new CloseButton(component));
	}
	
	public void addButtonedTab(String title, Icon icon, Component component, String tip,
			Component button) {
		super.addTab(title, icon, component, tip);
		createButtonedTab(getTabCount()-1, title, icon, component, button);
	}
	
	public void addButtonedTab(String title, Icon icon, Component component, Component button) {
		super.addTab(title, icon, component);
		createButtonedTab(getTabCount()-1, title, icon, component, button);
	}
	
	public void addButtonedTab(String title, Component component, Component button) {
		super.addTab(title, component);
		createButtonedTab(getTabCount()-1, title, null, component, button);
	}
	
	public void addButtonedTab(Component component, Component button) {
		super.addTab("", component);
		createButtonedTab(getTabCount()-1, "", null, component, button);
	}
	
	public void insertButtonedTab(int index, String title, Icon icon, Component component, String tip,
			Component button) {
		super.insertTab(title, icon, component, tip, index);
		createButtonedTab(index, title, icon, component, button);
	}
	
	public void insertButtonedTab(int index, String title, Icon icon, Component component,
			Component button) {
		super.insertTab(title, icon, component, null, index);
		createButtonedTab(index, title, icon, component, button);
	}
	
	public void insertButtonedTab(int index, String title, Component component, Component button) {
		super.insertTab(title, null, component, null, index);
		createButtonedTab(index, title, null, component, button);
	}
	
	@Override
	public void setTitleAt(int index, String title) {
		super.setTitleAt(index, title);
		// Only TabPanel headers keep their own label, so other tab components are left to the
		// superclass.
		if (getTabComponentAt(index) instanceof TabPanel) {
			((TabPanel) getTabComponentAt(index)).setTitle(title);
		}
	}
	
	@Override
	public void setIconAt(int index, Icon icon) {
		super.setIconAt(index, icon);
		if (getTabComponentAt(index) instanceof TabPanel) {
			((TabPanel) getTabComponentAt(index)).setIcon(icon);
		}
	}
	
	@Override
	protected void fireStateChanged() {
		// Runs after listeners are notified, giving the selected tab's header the selected color
		// and every other header the subdued color. When no tab is selected (index -1), all
		// headers are subdued.
		super.fireStateChanged();
		for (int i = 0; i < getTabCount(); i++) {
			Component panel = getTabComponentAt(i);
			if (panel instanceof TabPanel) {
				((TabPanel) panel).setSelected(i == getSelectedIndex());
			}
		}
	}
	
	public void registerTabCloseListener(TabCloseListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Components that are not JComponents cannot take a border and are left unchanged. The color
	 * comes from a UIManager key, so it follows the installed look.
	 */
	private void addBorderToContent(Component component) {
		if (component instanceof JComponent) {
			((JComponent) component).setBorder(
					new LineBorder(UIManager.getColor("snell.tabbedpane.border.color")));
		}
	}
	
	private void createButtonedTab(int index, String title, Icon icon, Component component,
			Component button) {
		TabPanel panel = new TabPanel(title, icon, button);
		setTabComponentAt(index, panel);
		// Any state change fired while the tab was being inserted happened before this panel
		// existed, so the starting color is set here.
		panel.setSelected((index == getSelectedIndex()));
		addBorderToContent(component);
	}
	
	private class ThisTabbedPaneUI extends SynthTabbedPaneUI {
		
		@Override
		protected Insets getTabInsets(int tabPlacement, int tabIndex) {
			Insets insets = super.getTabInsets(tabPlacement, tabIndex);
			// Tabs with an icon or a custom panel get less vertical padding
			if (getIconAt(tabIndex) != null|| (getTabComponentAt(tabIndex) instanceof JPanel)) {
				// For example, superclass insets of top 10 and bottom 8 become top 4 and bottom 4.
				// TabPanel is a JPanel, so every buttoned tab takes this branch.
				return new Insets(insets.top-6, insets.left, insets.bottom-4, insets.right);
			} else {
				return insets;
			}
		}
	}
	
	/**
	 * A compact button that removes its own tab's component when clicked. Size, insets and font
	 * are fixed by the overrides below, whatever the look and feel supplies.
	 */
	private class CloseButton extends JButton implements ActionListener  {
		
		/**
		 * Holds the tab's content component, which is used to find and remove the tab. Using the
		 * component rather than an index keeps the lookup right after other tabs move.
		 */
		Component component;
		
		Font font = new Font("Tahoma", Font.PLAIN, 8);
		Dimension dimension = new Dimension(16, 14);
		Insets insets = new Insets(0, 0, 0, 0);
		
		private CloseButton(Component component) {
			setIcon(ImageLoader.loadIcon("TabClose.png"));
			this.component = component;
			addActionListener(this);
			setContentAreaFilled(false);
			setOpaque(false);
			// The button background is painted only while the pointer is over it, which gives
			// hover feedback on an otherwise flat icon.
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseExited(MouseEvent e) {
					setContentAreaFilled(false);
					setOpaque(false);
				}
				
				@Override
				public void mouseEntered(MouseEvent e) {
					setContentAreaFilled(true);
					setOpaque(true);
				}
			});
		}
		
		@Override
		public Dimension getPreferredSize() {
			return dimension;
		}
		
		@Override
		public Insets getInsets() {
			return insets;
		}
		
		@Override
		public Font getFont() {
			return font;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// When the listener does not veto, the tab is removed before tabClosed is called, so
			// the listener sees the pane without the component.
			if (listener == null) {
				ExtendedTabbedPane.this.remove(component);
			} else {
				if (!listener.vetoTabClose(ExtendedTabbedPane.this, component)) {
					ExtendedTabbedPane.this.remove(component);
					listener.tabClosed(ExtendedTabbedPane.this, component);
				}
			}
		}
	}
	
	/**
	 * Lays out a label followed by the button in JPanel's default flow layout. The label starts
	 * with the selected color, and createButtonedTab corrects it right after.
	 */
	private class TabPanel extends JPanel {
		
		private JLabel label;
		
		private TabPanel(String title, Icon icon, Component button) {
			label = new JLabel(title, icon, JLabel.LEFT);
			label.setForeground(UIManager.getColor("snell.text.foreground.selected.color"));
			add(label);
			add(button);
		}
		
		@Override
		public Insets getInsets() {
			// Zero insets keep the header no taller than the label and button need.
			return new Insets(0, 0, 0, 0);
		}
		
		private void setSelected (boolean selected) {
			if (selected) {
				label.setForeground(UIManager.getColor("snell.text.foreground.selected.color"));
			} else {
				label.setForeground(UIManager.getColor("snell.text.foreground.subdued.color"));
			}
		}
		
		private void setTitle (String title) {
			label.setText(title);
		}
		
		private void setIcon (Icon icon) {
			label.setIcon(icon);
		}
	}
}
