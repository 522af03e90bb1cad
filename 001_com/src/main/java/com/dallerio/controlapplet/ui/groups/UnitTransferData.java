/*
 * A serializable carrier for a list of unit addresses, with a data flavour built on this class so
 * the list can be transferred.
 */
package com.dallerio.controlapplet.ui.groups;

import java.awt.datatransfer.DataFlavor;
import java.io.Serializable;
import java.util.ArrayList;

public class UnitTransferData implements Serializable {
    static final public DataFlavor UNIT_FLAVOUR = new DataFlavor(UnitTransferData.class, "RollCall Unit");
    public ArrayList<String> unitAddresses;
}
