/*
 * Applies the same greying and blocking scheme as the dialog to a JFrame. setDisabledGlassPane
 * swaps the frame's own glass pane and keeps the original in originalGlassPane. The two-argument
 * form also covers or restores visible RootPaneContainer ancestors through ancestorGlassPanes.
 * Unlike the dialog, it keeps the frame's bounds across pack and packs ancestors instead of only
 * validating them.
 */
package com.dallerio.library.ui.rootpanecontainer;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.RootPaneContainer;

public class ExtendedFrame extends JFrame 
{
	private Component originalGlassPane;
	private HashMap<RootPaneContainer, Component> ancestorGlassPanes = new HashMap<RootPaneContainer, Component>();
	
	public ExtendedFrame() throws HeadlessException { super(); }
	public ExtendedFrame(GraphicsConfiguration gc) { super(gc); }
	public ExtendedFrame(String title) throws HeadlessException { super(title); }
	public ExtendedFrame(String title, GraphicsConfiguration gc) { super(title, gc); }
	
	public void setDisabledGlassPane(boolean disabled)
	{
		// The bounds are captured before pack and restored after it, so swapping panes does not
		// move or resize the frame.
		Rectangle windowSize = this.getBounds();
		
		if(disabled)
		{
			if(originalGlassPane == null)
			{
				originalGlassPane = getGlassPane();
				
				DisabledGlassPane disabledGlassPane = new DisabledGlassPane();
				setGlassPane(disabledGlassPane);
				disabledGlassPane.setOpaque(false);
				disabledGlassPane.setVisible(true);
			}
		}
		else
		{
			if(originalGlassPane != null)
			{
				setGlassPane(originalGlassPane);
				originalGlassPane = null;
			}
		}
		
		pack();
		setBounds(windowSize);
	}
	
	public void setDisabledGlassPane(boolean disabled, boolean includeParent)
	{
		setDisabledGlassPane(disabled);
		
		if(includeParent)
		{
			if(disabled)
				disableAncestors();
			else
				enableAncestors();
		}
	}
	
	private void disableAncestors()
	{
		// Returns early if ancestors are already covered, so that the stored originals are not
		// overwritten.
		if(!ancestorGlassPanes.isEmpty()) return;
		
		Component comp = this.getParent();
		
		while(comp != null)
		{
			if(comp instanceof RootPaneContainer && comp.isVisible())
			{
				RootPaneContainer rpc = (RootPaneContainer)comp;
				ancestorGlassPanes.put(rpc, rpc.getGlassPane());
				
				DisabledGlassPane disabledGlassPane = new DisabledGlassPane();
				rpc.setGlassPane(disabledGlassPane);
				disabledGlassPane.setOpaque(false);
				disabledGlassPane.setVisible(true);
				
				// Ancestors are packed, not just validated, so each one takes its preferred size,
				// and their bounds are not saved.
				if(rpc instanceof Window) ((Window)rpc).pack();
				else if(rpc instanceof JInternalFrame) ((JInternalFrame)rpc).pack();
			}
			
			comp = comp.getParent();
		}
	}
	
	private void enableAncestors()
	{
		if(ancestorGlassPanes.isEmpty()) return;
		
		Component comp = this.getParent();
		
		while(comp != null)
		{
			if(comp instanceof RootPaneContainer && comp.isVisible())
			{
				RootPaneContainer rpc = (RootPaneContainer)comp;
				Component component = ancestorGlassPanes.get(rpc);
				// Each container gets back the pane that was recorded for it when it was disabled.
				rpc.setGlassPane(component);
				
				if(rpc instanceof Window) ((Window)rpc).pack();
				else if(rpc instanceof JInternalFrame) ((JInternalFrame)rpc).pack();
			}
			
			comp = comp.getParent();
		}
		
		// Clearing the map re-enables the disableAncestors guard.
		ancestorGlassPanes.clear();
	}
}
