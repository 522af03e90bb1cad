/*
 * Builds and shows a modal dialog for one remote unit, in which the user picks stored licenses and
 * installs them. init looks up the unit's info entry and builds a header of unit details; the
 * remote reads for that header also set the serial and optionsSerial fields. It then builds one
 * license panel per license type, and those panels rely on the serial fields, so the header must
 * be built first. Each panel shows the unit's reported options, its installed license and the
 * stored licenses for the matching serial. Selections in the available tables reach
 * licenseSelected, which holds at most one options license and one 3G license for the install
 * button to write.
 */
package com.dallerio.controlapplet.ui.licensing;

import com.dallerio.controlapplet.rollcall.backup.IdInfoEntry;
import com.dallerio.controlapplet.rollcall.backup.IdInfoLookup;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.library.ui.table.SortableTable;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumnModel;

public class UnitLicenseDialog extends JDialog implements LicenseSelectionListener {

    /**
     * Used as the parent of every message box and for positioning the dialog.
     */
    private Window owner;
    private RollCallElement unit;
    private IdInfoEntry infoEntry;
    private JButton installButton;
    /**
     * Local store of licenses; it fills the available tables and gains any valid installed license
     * that a panel finds.
     */
    private LicenseDatabase licenseDatabase = new LicenseDatabase();
    private RemoteLicenseIO licenseIO = new RemoteLicenseIO();
    private RemoteSerialReader serialReader = new RemoteSerialReader();
    private RemoteOptionsReader optionsReader = new RemoteOptionsReader();
    /**
     * Set by createUnitPanel to the FPGA or MIO serial, depending on the types. It stays null if
     * the read fails, and the panels that filter by it then offer no available licenses.
     */
    private String optionsSerial;
    /**
     * Main unit serial read by createUnitPanel, used to filter the 3G and MALCM panels; null if
     * the read failed.
     */
    private String serial;
    /**
     * Current selections from the available tables. Either may be null, and the install button
     * writes whichever are set.
     */
    private License optionsLicense;
    private License threeGLicense;
    /**
     * Table model that supplied the current options selection, kept so its selection can be
     * cleared when an options license of another type is picked.
     */
    private SelectableLicenseTableModel lastOptionsModel;

    public UnitLicenseDialog(Window parent, RollCallElement unit) {
        super(parent);

        this.owner = parent;
        this.unit = unit;
        // init both builds and shows the dialog; an InterruptedException from a remote read
        // abandons it without any message.
        try {
            init();
        } catch (InterruptedException e) {

        }
    }

    private void init() throws InterruptedException {
        // With no info entry for the unit ID, the method returns before building any content, so
        // the dialog is never shown.
        infoEntry = IdInfoLookup.getInstance().lookup(unit.getUnitID());
        if (infoEntry == null) {
            return;
        }
        ArrayList<LicenseType> licenseTypes = infoEntry.getLicenseTypes();

        // Built first because its remote reads fill serial and optionsSerial, which the license
        // panels below receive as the serial to filter by.
        JPanel unitPanel = createUnitPanel(unit, licenseTypes);
        JPanel licensesPanel = new JPanel();
        licensesPanel.setLayout(new BoxLayout(licensesPanel, BoxLayout.Y_AXIS));
        // Adds one panel per type, with a 20-pixel gap above the NEMO and MALCM panels; types not
        // listed here add no panel.
        for (LicenseType type : licenseTypes) {
            JPanel panel;
            switch (type) {
                case NEMO: licensesPanel.add(Box.createVerticalStrut(20));
                    panel = createLicensePanel("Options License", unit, type, optionsSerial, NemoLicense.getOptionNames(), NemoLicense.getPrettyOptionNames(), licenseDatabase.readNemoLicenses(),  type);
                    licensesPanel.add(panel);
                    break;
                case MALCM: licensesPanel.add(Box.createVerticalStrut(20));
                    panel = createLicensePanel("30 Series Conversion License", unit, type, serial, MalcmLicense.getOptionNames(), MalcmLicense.getPrettyOptionNames(), licenseDatabase.readMalcmLicenses(), type);
                    licensesPanel.add(panel);
                    break;
                // A combined HD 3G unit gets three panels, one per Alchemist license kind. Each
                // reads the installed license as ALCHEMIST_HD_3G, but only the panel whose
                // optionsType matches the installed license's type reads options and shows the
                // installed table.
                case ALCHEMIST_HD_3G:
                    panel = createLicensePanel("Alchemist Phc HD License", unit, type, optionsSerial, AlchemistPhcHDLicense.getOptionNames(), AlchemistPhcHDLicense.getPrettyOptionNames(), licenseDatabase.readAlchemistPhcHDLicenses(), LicenseType.ALCHEMIST_PHC_HD);
                    licensesPanel.add(panel);
                    panel = createLicensePanel("Alchemist Phc HD TX License", unit, type, optionsSerial, AlchemistPhcHDTXLicense.getOptionNames(), AlchemistPhcHDTXLicense.getPrettyOptionNames(), licenseDatabase.readAlchemistPhcHDTXLicenses(), LicenseType.ALCHEMIST_PHC_HD_TX);
                    licensesPanel.add(panel);
                    panel = createLicensePanel("Alchemist Phc HD Live License", unit, type, optionsSerial, AlchemistPhcHDLiveLicense.getOptionNames(), AlchemistPhcHDLiveLicense.getPrettyOptionNames(), licenseDatabase.readAlchemistPhcHDLiveLicenses(), LicenseType.ALCHEMIST_PHC_HD_LIVE);
                    licensesPanel.add(panel);
                    break;
                case ALCHEMIST_PHC_HD:
                    panel = createLicensePanel("Alchemist Phc HD License", unit, type, optionsSerial, AlchemistPhcHDLicense.getOptionNames(), AlchemistPhcHDLicense.getPrettyOptionNames(), licenseDatabase.readAlchemistPhcHDLicenses(), type);
                    licensesPanel.add(panel);
                    break;
                case ALCHEMIST_PHC_HD_TX:
                    panel = createLicensePanel("Alchemist Phc HD TX License", unit, type, optionsSerial, AlchemistPhcHDTXLicense.getOptionNames(), AlchemistPhcHDTXLicense.getPrettyOptionNames(), licenseDatabase.readAlchemistPhcHDTXLicenses(), type);
                    licensesPanel.add(panel);
                    break;
               // Both 3G variants share one panel, filtered by the main serial.
               case THREE_G:
               case THREE_Gi:
                   panel = createLicensePanel("3G License", unit, type, serial, ThreeGLicense.getOptionNames(), ThreeGLicense.getPrettyOptionNames(), licenseDatabase.readThreeGLicenses(), type);
                   licensesPanel.add(panel);
                   break;
            }
        }

        installButton = new JButton("Install License");
        // Stays disabled until licenseSelected reports a selection from an available table.
        installButton.setEnabled(false);
        installButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Lists the issue date of each selected license and asks for confirmation; the
                // question uses the plural only when both an options license and a 3G license are
                // selected.
                DateFormat format = DateFormat.getDateInstance();
                StringBuilder buffer = new StringBuilder();

                if (optionsLicense != null) {
                    buffer.append("Options licence issued on: ").append(format.format(optionsLicense.getIssueDate())).append("\n");
                }
                if (threeGLicense != null) {
                    buffer.append("3G licence issued on: ").append(format.format(threeGLicense.getIssueDate())).append("\n");
                }
                if (optionsLicense != null && threeGLicense != null) {
                    buffer.append("\n Do you wish to install these licenses?");
                } else {
                    buffer.append("\n Do you wish to install this license?");
                }
                int option = JOptionPane.showConfirmDialog(owner, buffer.toString(), "Install License", JOptionPane.YES_NO_OPTION);
                if (option == JOptionPane.YES_OPTION) {
                    try {
                        installLicense();
                    } catch (InterruptedException ex) {

                    }
                }
            }
        });
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(installButton);

        JPanel mainPanel = new JPanel(new BorderLayout(0, 20));
        mainPanel.add(unitPanel, BorderLayout.NORTH);
        mainPanel.add(licensesPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(mainPanel);
        // DOCUMENT_MODAL blocks input to the owner's window hierarchy. Because setVisible(true)
        // comes last, the call does not return until the dialog closes, so all content must be in
        // place before it.
        setModalityType(ModalityType.DOCUMENT_MODAL);
        setTitle("Unit License");
        setResizable(true);
        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }

    @Override
    public void licenseSelected(License license, SelectableLicenseTableModel selectedTableModel) {
        // Any selection enables install. 3G licenses go to threeGLicense and all others to
        // optionsLicense, so only one license of each kind is held.
        installButton.setEnabled(true);
        if (license instanceof ThreeGLicense) {
            threeGLicense = license;
        } else {
            // When an options license of a different type from the held one is picked,
            // clearSelectedLicense is called on the model that supplied the earlier one;
            // lastOptionsModel then points at the new model.
            if (optionsLicense != null && optionsLicense.getLicenseType() != license.getLicenseType()) {
                if (lastOptionsModel != null) {
                    lastOptionsModel.clearSelectedLicense();
                }
            }
            lastOptionsModel = selectedTableModel;
            optionsLicense = license;
        }
        // Once both kinds are selected, the button label switches to the plural, and validate
        // re-lays out the dialog for the longer text.
        if (optionsLicense != null && threeGLicense != null) {
            installButton.setText("Install Licenses");
            validate();
        }
    }

    private void installLicense() throws InterruptedException {
        // The options license is written before the 3G license. A network failure on either shows
        // an error and returns early, so the later write is skipped and the dialog is not
        // disposed.
        if (optionsLicense != null) {
            try {
                licenseIO.writeLicense(unit, optionsLicense);
            } catch (NetworkException e) {
                JOptionPane.showMessageDialog(owner, "Failed to install options license: " + e.getMessage(), "Install License", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        if (threeGLicense != null) {
                try {
                    licenseIO.writeLicense(unit, threeGLicense);
                } catch (NetworkException e) {
                    JOptionPane.showMessageDialog(owner, "Failed to install 3G license: " + e.getMessage(), "Install License", JOptionPane.ERROR_MESSAGE);
                    return;
                }
        }


        // Alchemist licenses get a notice only, with no restart offer; other licenses ask whether
        // to restart the module now.
        if (optionsLicense instanceof AlchemistPhcHDLicense || optionsLicense instanceof AlchemistPhcHDTXLicense || optionsLicense instanceof AlchemistPhcHDLiveLicense) {
                JOptionPane.showMessageDialog(owner, "License Installed\nThe unit needs to be restarted for the license to take effect", "Install License", JOptionPane.INFORMATION_MESSAGE);
        } else {
            String message = (optionsLicense != null && threeGLicense != null) ? "Both licenses installed" : "License installed";
            message += "\nThe module needs to be restarted for the license to take effect\nDo you wish to restart now?";
            int option = JOptionPane.showConfirmDialog(owner, message + "\n", "Install License", JOptionPane.YES_NO_OPTION);
            if (option == JOptionPane.YES_OPTION) {
                try {
                    // Restart is requested by writing 1 to the command number from the unit's info
                    // entry.
                    unit.setNumericValue(infoEntry.getRestartCmdNum(), 1);
                } catch (NetworkException e) {
                    // Only error code 1 shows a warning; other restart failures pass silently, and
                    // the dialog is disposed either way.
                    if (e.getErrorCode() == 1) {
                        JOptionPane.showMessageDialog(owner, "Failed to restart the unit", "Install License", JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
        }
        dispose();
    }

    /**
     * Builds a two-row grid, with the heading labels first and then the matching values in the
     * same order, so the heading and value branches below must add cells in step.
     */
    private JPanel createUnitPanel(RollCallElement element, ArrayList<LicenseType> licenseTypes) throws InterruptedException {
        int columns;
        if (licenseTypes.size() > 1) {
           columns = 5;
        } else {
            if (licenseTypes.get(0) == LicenseType.THREE_G || licenseTypes.get(0) == LicenseType.THREE_Gi) {
                columns = 4;
            } else  {
                columns = 7;
            }
        }

        JPanel unitPanel  = new InsetPanel(new Insets(10, 10, 0, 10));
        unitPanel.setLayout(new GridLayout(2, columns));
        unitPanel.add(new JLabel("<html><b>Unit Name"));
        unitPanel.add(new JLabel("<html><b>Unit Address"));
        unitPanel.add(new JLabel("<html><b>Unit Type"));

         // With several license types, the panel shows both the main serial, kept in serial, and
         // the FPGA serial, kept in optionsSerial. A failed read puts the error text in the cell
         // and leaves the field null.
         if (licenseTypes.size() > 1) {
            unitPanel.add(new JLabel("<html><b>Serial"));
            unitPanel.add(new JLabel("<html><b>FPGA Serial"));

           unitPanel.add(new JLabel(element.getUnitName()));
           unitPanel.add(new JLabel(element.getAddress()));
           unitPanel.add(new JLabel(element.getUnitType()));
            try {
                serial = serialReader.readSerial(element);
                unitPanel.add(new JLabel(serial));
            } catch (NetworkException e) {
                unitPanel.add(new JLabel(e.getMessage()));
            }
            try {
                optionsSerial = serialReader.readNemoSerial(element);
                unitPanel.add(new JLabel(optionsSerial));
            } catch (NetworkException e) {
                unitPanel.add(new JLabel(e.getMessage()));
            }
        } else {
            // A single 3G or MALCM type needs only the main serial. Any other single type shows
            // MIO and system serials and versions, of which only the MIO serial is kept, in
            // optionsSerial, for filtering.
            if (licenseTypes.get(0) == LicenseType.THREE_G || licenseTypes.get(0) == LicenseType.THREE_Gi || licenseTypes.get(0) == LicenseType.MALCM) {
                unitPanel.add(new JLabel("<html><b>Serial"));
            } else {
                unitPanel.add(new JLabel("<html><b>MIO Serial"));
                unitPanel.add(new JLabel("<html><b>MIO Version"));
                unitPanel.add(new JLabel("<html><b>System Serial"));
                unitPanel.add(new JLabel("<html><b>System Version"));
            }

            unitPanel.add(new JLabel(element.getUnitName()));
            unitPanel.add(new JLabel(element.getAddress()));
            unitPanel.add(new JLabel(element.getUnitType()));

            if (licenseTypes.get(0) == LicenseType.THREE_G || licenseTypes.get(0) == LicenseType.THREE_Gi || licenseTypes.get(0) == LicenseType.MALCM) {
                try {
                    serial = serialReader.readSerial(element);
                    unitPanel.add(new JLabel(serial));
                } catch (NetworkException e) {
                    unitPanel.add(new JLabel(e.getMessage()));
                }
            } else {
                try {
                    optionsSerial = serialReader.readAlchemistPhcMioSerial(element);
                    unitPanel.add(new JLabel(optionsSerial));
                } catch (NetworkException e) {
                    unitPanel.add(new JLabel(e.getMessage()));
                }
                try {
                    unitPanel.add(new JLabel(serialReader.readAlchemistPhcMioVersion(element)));
                } catch (NetworkException e) {
                    unitPanel.add(new JLabel(e.getMessage()));
                }

                try {
                    unitPanel.add(new JLabel(serialReader.readAlchemistPhcSystemSerial(element)));
                } catch (NetworkException e) {
                    unitPanel.add(new JLabel(e.getMessage()));
                }
                try {
                    unitPanel.add(new JLabel(serialReader.readAlchemistPhcSystemVersion(element)));
                } catch (NetworkException e) {
                    unitPanel.add(new JLabel(e.getMessage()));
                }
            }
        }
        return unitPanel;
    }

    /**
     * Builds one titled panel in three stacked parts: the options strip with its warning label,
     * the installed license and the available licenses. unitType selects what is read from the
     * unit, optionsType selects which options are read and shown, and serialNumber selects which
     * of the stored licenses are offered.
     */
    private JPanel createLicensePanel(String title, RollCallElement element, LicenseType unitType, String serialNumber, String[] optionNames, String[] prettyOptionNames, License[] licenses, LicenseType optionsType) throws InterruptedException {
        JPanel optionsPanel = new JPanel(new BorderLayout());
        JLabel warningLabel = new JLabel();


        JPanel optionsSouthPanel = new JPanel();
        optionsSouthPanel.setLayout(new BoxLayout(optionsSouthPanel, BoxLayout.X_AXIS));
        optionsSouthPanel.add(new JLabel("Licensed Options"));
        optionsSouthPanel.add(Box.createHorizontalStrut(10));
        optionsSouthPanel.add(warningLabel);
        optionsPanel.add(optionsSouthPanel, BorderLayout.NORTH);


        JPanel installedPanel = new JPanel(new BorderLayout());
        installedPanel.add(new JLabel("Current License"), BorderLayout.NORTH);
        SortableTable installedLicenseTable = null;

        JPanel availablePanel = new JPanel(new BorderLayout());
        availablePanel.add(new JLabel("Available Licenses"), BorderLayout.NORTH);

        JPanel licensesPanel = new InsetPanel(new Insets(20, 10, 10, 10));
        licensesPanel.setBorder(new TitledBorder(title));
        licensesPanel.setLayout(new BoxLayout(licensesPanel, BoxLayout.Y_AXIS));
        licensesPanel.add(optionsPanel);
        licensesPanel.add(Box.createVerticalStrut(10));
        licensesPanel.add(installedPanel);
        licensesPanel.add(Box.createVerticalStrut(10));
        licensesPanel.add(availablePanel);


        //Read licence
        License installedLicense = null;
        String serialHeading = "";
        // Column heading for the serial in both tables; the newline splits it across the two-line
        // header that LicenseTable enables.
        switch (unitType) {
            case THREE_G:
                   serialHeading = "Serial";
                break;
            case THREE_Gi:
                   serialHeading = "Serial";
                break;
             case MALCM:
                   serialHeading = "Serial";
                break;
            case NEMO:
                serialHeading = "FPGA\n Serial";
                break;
            case ALCHEMIST_HD_3G:
            case ALCHEMIST_PHC_HD:
            case ALCHEMIST_PHC_HD_TX:
            case ALCHEMIST_PHC_HD_LIVE:
                serialHeading = "MIO\n Serial";
                break;
        }

        try {
            installedLicense = licenseIO.readLicense(element, unitType);
            // For a combined HD 3G unit, options are read only in the panel whose optionsType
            // equals the installed license's type; for every other unit type they are always read.
            if (unitType != LicenseType.ALCHEMIST_HD_3G || optionsType == installedLicense.getLicenseType()) {
                //read options
                Options options = null;
                try {
                    options = optionsReader.readOptions(element, optionsType);
                    if (options != null) {
                        JPanel optionsFlagsPanel = new InsetPanel(new Insets(3, 5, 3, 5));
                        optionsFlagsPanel.setLayout(new BoxLayout(optionsFlagsPanel, BoxLayout.X_AXIS));
                        optionsFlagsPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
                        optionsPanel.add(optionsFlagsPanel, BorderLayout.CENTER);

                        // Shows the pretty name of each enabled option, using the same index in
                        // both arrays, or "None" when no option in optionNames is enabled.
                        boolean none = true;
                        for (int i = 0; i < optionNames.length; i++) {
                            if (options.isEnabled(optionNames[i])) {
                                none = false;
                                optionsFlagsPanel.add(new JLabel(prettyOptionNames[i]));
                                optionsFlagsPanel.add(Box.createHorizontalStrut(15));
                            }
                        }
                        if (none) {
                            optionsFlagsPanel.add(new JLabel("None"));
                        }

                        // An invalid options result shows its message in red. Otherwise, when both
                        // the options and the installed license are valid, the first option that
                        // differs between them raises the restart warning, so the two messages
                        // never both apply.
                        if (!options.isLicenseValid()) {
                            warningLabel.setText("<html><font color=\"#ff0000\">" + options.getInvalidMessage());
                        }
                        if (options.isLicenseValid() && installedLicense != null && installedLicense.isValid()) {
                            for (String option : optionNames) {
                                if (options.isEnabled(option) != installedLicense.isOptionEnabled(option)) {
                                    warningLabel.setText("<html><font color=\"#ff0000\">WARN:Options are inconsistent with the current license - unit may need to be restarted");
                                    break;
                                }
                            }
                        }
                    }
                } catch (NetworkException e) {
                    String htmlString = "<html><font color=\"#ff0000\">Failed to read options: ";
                    optionsPanel.add(new JLabel(htmlString + e.getMessage()), BorderLayout.CENTER);
                }
            }
        } catch (NetworkException e) {
            // A network failure or a missing license file leaves installedLicense null, so no
            // installed table is built and every stored license for the serial is offered.
            String htmlString = "<html><font color=\"#ff0000\">Failed to read license: ";
            installedPanel.add(new JLabel(htmlString + e.getMessage()), BorderLayout.CENTER);
        } catch (FileNotFoundException e) {
            installedPanel.add(new JLabel("<html><font color=\"#ff0000\">Unit does not have a license file"), BorderLayout.CENTER);
        }
        // A valid installed license is added to the database if not already there and shown in a
        // single-row table with no selection listener; an invalid one shows its invalid message
        // instead.
        if (installedLicense != null && installedLicense.isValid()) {
            if (unitType != LicenseType.ALCHEMIST_HD_3G || optionsType == installedLicense.getLicenseType()) {
                //add to database of licences
                if (!licenseDatabase.existsLicense(installedLicense)) {
                    licenseDatabase.addLicense(installedLicense);
                }
                // When optionsSerial was read, the unit type derived from the BoardID is replaced
                // by the type the unit reports.
                if (installedLicense instanceof ThreeGLicense && optionsSerial != null) {
                    ((ThreeGLicense) installedLicense).setUnitType(element.getUnitType());
                }
                License[] installed = {installedLicense};
                installedLicenseTable = new LicenseTable();
                LicenseTableModel installedLicenseTableModel = new LicenseTableModel(optionNames, prettyOptionNames, serialHeading);
                installedLicenseTableModel.setLicenses(installed);
                installedLicenseTable.setModel(installedLicenseTableModel);
                JScrollPane installedPane = new JScrollPane(installedLicenseTable);
                installedPanel.add(installedPane, BorderLayout.CENTER);
                scrollCompact(installedPane);
            }
        } else if (installedLicense != null) {
            String htmlString = "<html><font color=\"#ff0000\">Invalid license: ";
            installedPanel.add(new JLabel(htmlString + installedLicense.getInvalidMessage()), BorderLayout.CENTER);
        }


        //Licenses for this serial number, excluding the installed one
        ArrayList<License> filteredLicenses = new ArrayList<License>();
        for (License license : licenses) {
            // Offers stored licenses whose serial equals serialNumber, skipping any that isSame
            // treats as the installed one; a null serialNumber matches none.
            if (license.getSerialNumber().equals(serialNumber) && (installedLicense == null || !license.isSame(installedLicense))) {
                filteredLicenses.add(license);
            }
        }

        if (filteredLicenses.size() > 0) {
            //show filtered licenses
            License[] filteredArray = new License[filteredLicenses.size()];
            filteredLicenses.toArray(filteredArray);
            LicenseTable availableLicenseTable = new LicenseTable();
            SelectableLicenseTableModel availableLicenseTableModel = new SelectableLicenseTableModel(optionNames, prettyOptionNames, serialHeading);
            availableLicenseTableModel.setLicenses(filteredArray);
            // Registers the dialog so that a row selection in this table reaches licenseSelected.
            availableLicenseTableModel.addLicenseSelectionListener(this);
            availableLicenseTable.setModel(availableLicenseTableModel);
            JScrollPane availablePane = new JScrollPane(availableLicenseTable);
            availablePanel.add(availablePane, BorderLayout.CENTER);
            scrollCompact(availablePane);
        } else {
            availablePanel.add(new JLabel("NONE"), BorderLayout.CENTER);
        }
        return licensesPanel;
    }

    private void scrollCompact(JScrollPane installedPane) {

        // The cast requires the view to be a LicenseTable; this sizing is used for both the
        // installed and the available panes.
        LicenseTable table = (LicenseTable) installedPane.getViewport().getView();
        table.packAllColumns();
        TableColumnModel colModel = table.getColumnModel();
        int width = 0;
        // Sums the preferred widths of every column except the last, then adds 20 pixels.
        for (int i = 0; i < colModel.getColumnCount() - 1; i++) {
            width += colModel.getColumn(i).getPreferredWidth();
        }
        width += 20;
        int rowCount = table.getModel().getRowCount();
        // room for the (two-line) header plus borders
        int chromeHeight = (2 * table.getRowHeight()) + 2;
        // Height covers the two-line header plus 2 pixels of border and one row per license: with
        // a row height of 16 and 3 rows, 32 + 2 + 48 = 82.
        int height = chromeHeight + (table.getRowHeight() * rowCount);
        installedPane.setPreferredSize(new Dimension(width, height));
    }

    private class LicenseTable extends SortableTable {

        public LicenseTable() {
            // Sets fixed column widths with packing, single-row selection and no column
            // reordering; String and Date cells are centred, and headers may span two lines.
            setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            setPackColumns(true);
            setColumnMargin(5);
            setColumnSelectionAllowed(false);
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            getTableHeader().setReorderingAllowed(false);
            setColumnClassAlignment(String.class, SwingConstants.CENTER);
            setColumnClassAlignment(Date.class, SwingConstants.CENTER);
            setMultiLineHeader(true);
        }
    }
}
