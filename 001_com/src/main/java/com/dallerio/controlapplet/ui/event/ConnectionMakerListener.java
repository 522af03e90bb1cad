package com.dallerio.controlapplet.ui.event;

import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.ui.ConnectionMaker;
import com.dallerio.controlapplet.ui.template.render.TemplatePanel;

/**
 * Reports how a connection attempt ended. Only success supplies a template panel, and only cancel
 * passes the connection maker that raised it.
 */
public interface ConnectionMakerListener {
    /**
     * Called if the connection process was cancelled.
     * @param connectionMaker	The connection maker generating the event
     * @param rollCallElement	The element connected to
     */
    void cancel(ConnectionMaker connectionMaker, RollCallElement rollCallElement);
    
    /**
     * Fail to connect to the unit
     * @param rollCallElement	The element failed to connect to
     */
    void fail(RollCallElement rollCallElement);

    /**
     * Successfully connected to the unit
     * @param rollCallElement	The element connected to
     */
    void success(RollCallElement rollCallElement, TemplatePanel templatePanel);
}
