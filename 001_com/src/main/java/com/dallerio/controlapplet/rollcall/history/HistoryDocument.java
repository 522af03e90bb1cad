/*
 * A JDOM document whose root is a HistoryElement, with getRootElement returning it already typed.
 */
package com.dallerio.controlapplet.rollcall.history;

import org.jdom.Document;

public class HistoryDocument extends Document {

    public HistoryDocument(HistoryElement rootElement) {
        super(rootElement);
    }


    /* Overridden superclass methods */

    @Override
    public HistoryElement getRootElement() {
        return (HistoryElement)super.getRootElement();
    }

}
