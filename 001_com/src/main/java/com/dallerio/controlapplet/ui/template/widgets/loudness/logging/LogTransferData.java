/*
 * Carries a log index entry and its log root through drag and drop; LOG_FLAVOUR identifies this
 * payload.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.logging;

import java.awt.datatransfer.DataFlavor;
import java.io.Serializable;

public class LogTransferData implements Serializable {

    public static final DataFlavor LOG_FLAVOUR = new DataFlavor(LogTransferData.class, "Log Entry");

    public LogIndexEntry logIndexEntry;
    public String logRoot;
}
