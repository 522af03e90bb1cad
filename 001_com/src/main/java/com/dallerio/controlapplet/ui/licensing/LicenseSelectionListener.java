/*
 * Callback for being told a license was picked from a selectable table model.
 */
package com.dallerio.controlapplet.ui.licensing;

public interface LicenseSelectionListener {
    public void licenseSelected(License license, SelectableLicenseTableModel selectableModel);
}
