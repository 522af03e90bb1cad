package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import java.awt.Dimension;

/**
 * Implementation of RouterGroupListener that does nothing with events.
 * Subclasses can override relevant methods to get info from the listener.
 */
public class RouterGroupAdapter implements RouterGroupListener {

	/**
	 * Every method is empty, so a subclass overrides only the events it needs, as
	 * SelectedRoutePanel's listeners do.
	 */
	@Override
	public void clicked( RouterButton button ) { }

	@Override
	public void selected(RouterButton button) { }

	@Override
	public void used(RouterButton button, boolean used) { }

	@Override
	public void added(RouterButton button) { }

	@Override
	public void buttonsResized(Dimension newSize) { }
	
	@Override
	public void renamed( RouterButton button ) { }

	@Override
	public void sourceRenamed(RouterButton button) { }

	@Override
	public void married(RouterButton button) { }
}
