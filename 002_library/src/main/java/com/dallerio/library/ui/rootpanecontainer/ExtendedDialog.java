/*
 * Extends JDialog, with every constructor passing straight to the matching JDialog one, and adds a
 * way to grey out and block the dialog. The one-argument setDisabledGlassPane swaps the dialog's
 * glass pane for a DisabledGlassPane and keeps the original in originalGlassPane so that it can be
 * put back. The two-argument form also walks up the parent chain: disableAncestors covers each
 * visible RootPaneContainer and records its original pane in ancestorGlassPanes, and
 * enableAncestors restores those panes and clears the map. Repeated disable calls do nothing until
 * a matching enable call, because both paths check the stored state first.
 */
package com.dallerio.library.ui.rootpanecontainer;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Window;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.RootPaneContainer;

public class ExtendedDialog extends JDialog
{
	/**
	 * Non-null exactly while the dialog's own pane is disabled.
	 */
	private Component originalGlassPane;
	/**
	 * Non-empty while ancestors are covered. It is keyed by container, so each one gets back its
	 * own original pane.
	 */
	private HashMap<RootPaneContainer, Component> ancestorGlassPanes = new HashMap<RootPaneContainer, Component>();
	
	public ExtendedDialog() { super(); }
	public ExtendedDialog(Frame owner) { super(owner); }
	public ExtendedDialog(Frame owner, boolean modal) { super(owner, modal); }
	public ExtendedDialog(Frame owner, String title) { super(owner, title); }
	public ExtendedDialog(Frame owner, String title, boolean modal) { super(owner, title, modal); }
	public ExtendedDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) { super(owner, title, modal, gc); }
	
	public ExtendedDialog(Dialog owner) { super(owner); }
	public ExtendedDialog(Dialog owner, boolean modal) { super(owner, modal); }
	public ExtendedDialog(Dialog owner, String title) { super(owner, title); }
	public ExtendedDialog(Dialog owner, String title, boolean modal) { super(owner, title, modal); }
	public ExtendedDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) { super(owner, title, modal, gc); }
	
	public ExtendedDialog(Window owner) { super(owner); }
	public ExtendedDialog(Window owner, ModalityType modalityType) { super(owner, modalityType); }
	public ExtendedDialog(Window owner, String title) { super(owner, title); }
	public ExtendedDialog(Window owner, String title, ModalityType modalityType) { super(owner, title, modalityType); }
	public ExtendedDialog(Window owner, String title, ModalityType modalityType, GraphicsConfiguration gc) { super(owner, title, modalityType, gc); } 

	/**
	 * pack runs in both branches, even when nothing was swapped, so the dialog is resized to its
	 * preferred size each time.
	 */
	public void setDisabledGlassPane(boolean disabled)
	{
		if(disabled)
		{
			if(originalGlassPane == null)
			{
				originalGlassPane = getGlassPane();
				
				DisabledGlassPane disabledGlassPane = new DisabledGlassPane();
				setGlassPane(disabledGlassPane);
				// Non-opaque so that the translucent fill shows the content beneath it. It is set
				// visible because glass panes start hidden, and a hidden pane neither paints nor
				// catches mouse events.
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
	}
	
	/**
	 * The dialog itself is handled first, then its ancestors if requested.
	 */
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
		// Without this guard, a second call would record the DisabledGlassPanes as the originals
		// to restore later.
		if(!ancestorGlassPanes.isEmpty()) return;
		
		Component comp = this.getParent();
		
		while(comp != null)
		{
			// Hidden containers are skipped, but the walk still continues through them to the top
			// of the hierarchy.
			if(comp instanceof RootPaneContainer && comp.isVisible())
			{
				RootPaneContainer rpc = (RootPaneContainer)comp;
				ancestorGlassPanes.put(rpc, rpc.getGlassPane());
				
				DisabledGlassPane disabledGlassPane = new DisabledGlassPane();
				rpc.setGlassPane(disabledGlassPane);
				disabledGlassPane.setOpaque(false);
				disabledGlassPane.setVisible(true);
				
				// Validation lays out the container again so that the new glass pane is sized to
				// it.
				if(rpc instanceof Window) ((Window)rpc).validate();
				else if(rpc instanceof JInternalFrame) ((JInternalFrame)rpc).validate();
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
				rpc.setGlassPane(component);
				
				if(rpc instanceof Window) ((Window)rpc).validate();
				else if(rpc instanceof JInternalFrame) ((JInternalFrame)rpc).validate();
			}
			
			comp = comp.getParent();
		}
		
		// Emptying the map lets a later disableAncestors call run again.
		ancestorGlassPanes.clear();
	}
}
