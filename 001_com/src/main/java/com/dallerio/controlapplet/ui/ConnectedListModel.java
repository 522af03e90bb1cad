/*
 * A list model backed directly by the ArrayList passed to its constructor (ConnectedList's own
 * list), so it holds no rows of its own. Its add, update and delete methods never touch that list;
 * they only fire events spanning the whole list, with the unit as the source.
 */
package com.dallerio.controlapplet.ui;

import com.dallerio.controlapplet.common.IconImages;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;

import java.util.ArrayList;

import javax.swing.AbstractListModel;

public class ConnectedListModel extends AbstractListModel implements IconImages {

    ArrayList<RollCallElement> connectedUnits;

    public ConnectedListModel(ArrayList<RollCallElement> connectedUnits) {
	this.connectedUnits = connectedUnits;
    }

    public int getSize() {
	return this.connectedUnits.size();
    }

    /**
     * An index past the end returns null instead of throwing.
     */
    public Object getElementAt(int index) {
	if (index >= this.connectedUnits.size())
	    return null;
	return this.connectedUnits.get(index);
    }

    public void addUnit(RollCallElement unit) {
	this.fireIntervalAdded(unit, 0, this.connectedUnits.size());
    }

    public void updateUnit(RollCallElement unit) {
	this.fireContentsChanged(unit, 0, this.connectedUnits.size());
    }

    public void deleteUnit(RollCallElement unit) {
	this.fireIntervalRemoved(unit, 0, this.connectedUnits.size());
    }

}
