/*
 * Sortable single-selection table of log index entries, backed by a LogIndexTableModel loaded from
 * a LogIndex. As a LogIndexListener it passes each new entry to the model. Dragging a row copies a
 * LogTransferData holding the selected entry and the configured log path, so a drop target can
 * find that log.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.logging;

import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.library.ui.table.SortableTable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;

public class LogIndexTable extends SortableTable implements LogIndexListener {

    private LogIndex logIndex;
    private LogIndexTableModel model;

    public LogIndexTable(LogIndex logIndex) {
        this.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        this.setPackColumns(true);
        this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.logIndex = logIndex;
        this.model = new LogIndexTableModel(logIndex);
        this.setModel(model);
        this.setDragEnabled(true);
        // Replaces the default handler so a drag carries the log entry object rather than cell
        // text.
        this.setTransferHandler(new TableTransferHandler());
    }

    public LogIndexEntry getEntry(int index) {
        return model.getEntry(index);
    }

    @Override
    public void entryAdded(LogIndexEntry entry) {
        model.addEntry(entry);
    }

    private class TableTransferHandler extends TransferHandler {

        @Override
        public int getSourceActions(JComponent c) {
            return COPY;
        }

        @Override
        public Transferable createTransferable(JComponent component) {
            // The selected row is a view index and is converted to the model index because sorting
            // can reorder rows. Returning null when nothing is selected starts no transfer.
            int index = LogIndexTable.this.getSelectedRow();
            if (index == -1) {
                return null;
            }
            index = LogIndexTable.this.convertRowIndexToModel(index);
            final LogIndexEntry entry = LogIndexTable.this.model.getEntry(index);
            if (entry == null) {
                return null;
            }

            Transferable transferable = new Transferable() {
                @Override
                public DataFlavor[] getTransferDataFlavors() {
                    return new DataFlavor[] { LogTransferData.LOG_FLAVOUR };
                }

                @Override
                public boolean isDataFlavorSupported(DataFlavor flavor) {
                    // Matched by representation class, so any flavour carrying LogTransferData is
                    // accepted, not only LOG_FLAVOUR.
                    Class clazz = flavor.getRepresentationClass();
                    if (clazz.equals(LogTransferData.class)) {
                        return true;
                    }
                    return false;
                }

                @Override
                public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                    if (!isDataFlavorSupported(flavor)) {
                        throw new UnsupportedFlavorException(flavor);
                    }

                    // Built when the drop target asks for it, so logRoot is the configured path at
                    // that moment, not at drag start.
                    LogTransferData data = new LogTransferData();
                    data.logIndexEntry = entry;
                    data.logRoot = Configuration.getInstance().getLoudnessLogPath();
                    return data;
                }
            };
            return transferable;
        }
    }
}
