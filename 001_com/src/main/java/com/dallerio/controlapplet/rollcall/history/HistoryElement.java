/*
 * A JDOM element for the history XML whose toString gives a one-line label for display. Its
 * constructors only pass their arguments on to Element. A unit element with children shows its
 * address, id, type and serial number. An operation element with a result_code is marked only for
 * error, warning and cancelled results. A "details" element shows just its text, and a childless
 * element shows "name = value".
 */
package com.dallerio.controlapplet.rollcall.history;

import com.dallerio.controlapplet.common.Utility;

import org.jdom.Element;
import org.jdom.Namespace;

public class HistoryElement extends Element {

    public HistoryElement() {
    }

    public HistoryElement(String string) {
        super(string);
    }

    public HistoryElement(String string, String string1) {
        super(string, string1);
    }

    public HistoryElement(String string, String string1, String string2) {
        super(string, string1, string2);
    }

    public HistoryElement(String string, Namespace namespace) {
        super(string, namespace);
    }

    @Override
    public String toString() {
        // Underscores become spaces, so "backup_file" displays as "backup file".
        String name = getName().replace("_", " ");
        if (getChildren().size() > 0) {
            // A parent element that is neither a unit nor has a result_code keeps just its name.
            if (getName().equals("unit")) {
                String address = getAttributeValue("address");
                String serialNumber = getAttributeValue("serial");
                String unitID = getAttributeValue("id");
                String unitType = getAttributeValue("type");
                name += "  " + address;
                name += "  " + Utility.rightPad(unitID, 5);
                name += "" + Utility.rightPad(unitType, 20);
                name += "serial = " + serialNumber;
            } else if (getAttribute("result_code") != null) {
                int resultCode;
                try {
                    resultCode = Integer.parseInt(
                        getAttributeValue("result_code"));
                } catch (NumberFormatException ex) {
                    // A code that cannot be parsed becomes RESULT_UNKNOWN, which falls to the
                    // default case and adds no marker.
                    resultCode = Operation.RESULT_UNKNOWN;
                }
                // Only unsuccessful results are marked
                switch (resultCode) {
                    case Operation.RESULT_ERROR:
                        name = Utility.rightPad(name, 18) + "  ERROR";
                        break;
                    case Operation.RESULT_WARNING:
                        name = Utility.rightPad(name, 18) + "  WARNING";
                        break;
                    case Operation.RESULT_CANCELLED:
                        name = Utility.rightPad(name, 18) + "  CANCELLED";
                        break;
                    default:
                        break;
                }
            }
        } else if (getName().equals("details")) {
            // The label is only the element's text, with no name in front.
            name = getValue();
        } else {
            // For a leaf such as "details_file" holding "a.txt", the label is the padded name
            // "details file", then " = a.txt".
            name = Utility.rightPad(name, 24) + " = " + getValue();
        }
        return name;
    }

}
