package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import java.awt.Dimension;

/**
 * Listener for RouterButtonGroup information about RouterButton events.
 * @see RouterGroupAdapter
 */
public interface RouterGroupListener {

	/**
	 * Indicates when a RouterButton is clicked.
	 * @param button The button in which the event occurred.
	 */
	public void clicked( RouterButton button );

	/**
	 * Indicates when a RouterButton changes 'selected' state.
	 * @param button The button in which the event occurred.
	 */
	public void selected( RouterButton button );

	/**
	 * Indicates when a RouterButton changes 'used' state.
	 * @param button The button in which the event occurred.
	 * @param used The new state of the button.
	 */
	public void used( RouterButton button, boolean used );

	/**
	 * Indicates when a RouterButton is added to a RouterButtonGroup.
	 * @param button The button in which the event occurred.
	 */
	public void added( RouterButton button );

	/**
	 * Indicates changes to the router button size.
	 * @param newSize The button size.
	 */
	public void buttonsResized( Dimension newSize );

	/**
	 * Indicates changes to a router button's name.
	 * @param button The button being renamed.
	 */
	public void renamed( RouterButton button );
	
	/**
	 * Indicates changes to a source button's name within a dest button.
	 * @param button The button being renamed.
	 */
	public void sourceRenamed( RouterButton button );

	/**
	 * Indicates if a dual-port destination button is married or not.
	 * @param button The button being married.
	 */
	public void married( RouterButton button );

}
