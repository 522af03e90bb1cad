package com.dallerio.controlapplet.ui.event;

import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.ui.ConnectionMaker;
import com.dallerio.controlapplet.ui.template.render.TemplatePanel;

import java.util.EventListener;

/**
 * Defines all events that the TemplateDisplayManager can notify classes of.
 */
public interface TemplateDisplayManagerListener extends EventListener {
	/**
	 * Connection panel has focus.
	 * @param element  The element the connection panel is opening for
	 */
	void connectionPanelSelected(RollCallElement element);
	
	/**
	 * The top Template on the display is active
	 * @param element  The element the template is for
	 * @param templatePanel  The top template panel
	 */
	void templatePanelSelected(RollCallElement element, TemplatePanel templatePanel);

	/**
	 * The connection panel has been closed
	 * @param element  The element the connection panel was for 
	 * @param connectionMaker  The connection maker component the user closed
	 */
	void connectionPanelClosed(RollCallElement element, ConnectionMaker connectionMaker);
	
	/**
	 * A template panel has been closed
	 * @param element	The element the template panel was for
	 * @param templatePanel	The template panel closed
	 */
	void templatePanelClosed(RollCallElement element, TemplatePanel templatePanel);
}
