/*
 * Callback that LogIndex calls once for each entry it appends.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.logging;

public interface LogIndexListener {

    void entryAdded(LogIndexEntry entry);
}
