/*
 * Lets a SAXBuilder build every element as a HistoryElement, so parsed history trees display
 * through HistoryElement.toString and their root can be cast to HistoryElement. Each overload
 * passes its arguments unchanged to the matching HistoryElement constructor.
 */
package com.dallerio.controlapplet.rollcall.history;

import org.jdom.DefaultJDOMFactory;
import org.jdom.Element;
import org.jdom.Namespace;

public class HistoryJDOMFactory extends DefaultJDOMFactory {
    
    public Element element(String string) {
        return new HistoryElement(string);
    }

    public Element element(String string, Namespace namespace) {
        return new HistoryElement(string, namespace);
    }

    public Element element(String string, String string1) {
        return new HistoryElement(string, string1);
    }

    public Element element(String string, String string1, String string2) {
        return new HistoryElement(string, string1, string2);
    }

}
