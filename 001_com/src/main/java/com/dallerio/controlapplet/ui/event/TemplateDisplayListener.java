/*
 * Receives notice that a displayed container component was selected or closed.
 */
package com.dallerio.controlapplet.ui.event;

import java.awt.Component;
import java.util.EventListener;

public interface TemplateDisplayListener extends EventListener {
	public void containerSelect(Component component);
	public void containerClose(Component component);
	
}
