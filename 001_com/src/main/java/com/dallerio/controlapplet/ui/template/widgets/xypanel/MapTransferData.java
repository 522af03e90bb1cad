/*
 * Carries a MapFile together with its raw bytes, and defines the DataFlavor that identifies this
 * type in data transfers.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import java.awt.datatransfer.DataFlavor;
import java.io.Serializable;

public class MapTransferData implements Serializable
{
    public static final DataFlavor MAPFILE_FLAVOUR = new DataFlavor(MapTransferData.class, "Button Map File");

    /** The file. */
    public MapFile mapFile;

    public byte[] contents;
}
