package com.dallerio.controlapplet.ui.template.widgets;

import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;

import java.awt.Container;

/**
 * Defines the functionality provide by any of the Template widgets.
 * These can be cloned, updated, enabled/disabled, enquired as to their current state, and
 * have their value changed.
 */
public interface TWidget
{
	public String getCommandNumber();
	
	public String getCommandValue();
	
	/**
	 * Returns the MenuEntry associated with this widget, or null
	 * if no menu information has been received yet.
	 */
	public MenuEntry getMenuEntry();
	
	public void updateValue( ControlEntry entry );
	
	public void updateMenu( MenuEntry menuEntry );
	
	/**
	 * These three match java.awt.Component methods, so a Swing component subclass implements them
	 * without extra code.
	 */
	public void setEnabled( boolean isEnabled );
	
	public void setVisible( boolean isVisible );
	
	public Container getParent();	
	
	public Object clone();

	public void showCommandNumbers( boolean show );
	
}
