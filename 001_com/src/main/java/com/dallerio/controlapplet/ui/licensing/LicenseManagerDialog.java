/*
 * Shows the licenses held in a LicenseDatabase as six sortable tables spread over four tabs, and
 * lets the user import license zip files or remove selected licenses. Each table is backed by its
 * own LicenseTableModel, built from one license class's option names and filled from the matching
 * database read. The import button and the right-click Remove item both change the database,
 * report per-item failures in a message box, and then reload all six models from the database when
 * at least one change succeeded. The constructor builds, sizes and shows the dialog itself, so
 * callers only construct it.
 */
package com.dallerio.controlapplet.ui.licensing;

import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.common.ExampleFileFilter;
import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.library.ui.filechooser.ExtendedFileChooser;
import com.dallerio.library.ui.tabbedpane.ExtendedTabbedPane;
import com.dallerio.library.ui.table.SortableTable;
import com.dallerio.library.ui.table.StripedRenderer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

public class LicenseManagerDialog extends JDialog {
    /**
     * Parent for every confirmation, message and file chooser dialog opened from here, so they
     * centre on and block the window that opened the manager.
     */
    private Window owner;
    /**
     * The single database shared by the initial loads, imports and removals, whose getLastError is
     * read right after each failing add or remove.
     */
    private LicenseDatabase licenseDatabase;
    /**
     * The six models are kept as fields because both the import action and every table's Remove
     * item reload all of them, not just the table that was used.
     */
    private LicenseTableModel threeGTableModel;
    private LicenseTableModel nemoTableModel;
    private LicenseTableModel malcmTableModel;
    private LicenseTableModel alchemistPhcHDTableModel;
    private LicenseTableModel alchemistPhcHDTXTableModel;
    private LicenseTableModel alchemistPhcHDLiveTableModel;

    public LicenseManagerDialog(Window owner) {
        super(owner);
        this.owner = owner;
        licenseDatabase = new LicenseDatabase();

        LicenseTable threeGTable = new LicenseTable();
        threeGTableModel = new LicenseTableModel(ThreeGLicense.getOptionNames(), ThreeGLicense.getPrettyOptionNames(), "Serial");
        threeGTableModel.setLicenses(licenseDatabase.readThreeGLicenses());
        threeGTable.setModel(threeGTableModel);

        LicenseTable nemoTable = new LicenseTable();
        // The serial column title holds a line feed, which the model turns into a two-line HTML
        // header and the table shows through its multi-line header setting.
        nemoTableModel = new LicenseTableModel(NemoLicense.getOptionNames(), NemoLicense.getPrettyOptionNames(), "FPGA\n Serial");
        nemoTableModel.setLicenses(licenseDatabase.readNemoLicenses());
        nemoTable.setModel(nemoTableModel);

        LicenseTable malcmTable = new LicenseTable();
        malcmTableModel = new LicenseTableModel(MalcmLicense.getOptionNames(), MalcmLicense.getPrettyOptionNames(), "Serial");
        malcmTableModel.setLicenses(licenseDatabase.readMalcmLicenses());
        malcmTable.setModel(malcmTableModel);

        LicenseTable phcHDTable = new LicenseTable();
        alchemistPhcHDTableModel = new LicenseTableModel(AlchemistPhcHDLicense.getOptionNames(), AlchemistPhcHDLicense.getPrettyOptionNames(), "MIO\n Serial");
        alchemistPhcHDTableModel.setLicenses(licenseDatabase.readAlchemistPhcHDLicenses());
        phcHDTable.setModel(alchemistPhcHDTableModel);

        LicenseTable phcHDTXTable = new LicenseTable();
        alchemistPhcHDTXTableModel = new LicenseTableModel(AlchemistPhcHDTXLicense.getOptionNames(), AlchemistPhcHDTXLicense.getPrettyOptionNames(), "MIO\n Serial");
        alchemistPhcHDTXTableModel.setLicenses(licenseDatabase.readAlchemistPhcHDTXLicenses());
        phcHDTXTable.setModel(alchemistPhcHDTXTableModel);

        LicenseTable phcHDLiveTable = new LicenseTable();
        alchemistPhcHDLiveTableModel = new LicenseTableModel(AlchemistPhcHDLiveLicense.getOptionNames(), AlchemistPhcHDLiveLicense.getPrettyOptionNames(), "MIO\n Serial");
        alchemistPhcHDLiveTableModel.setLicenses(licenseDatabase.readAlchemistPhcHDLiveLicenses());
        phcHDLiveTable.setModel(alchemistPhcHDLiveTableModel);

        JTabbedPane tabbedPane = new ExtendedTabbedPane();

        JSplitPane modularSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        modularSplit.setContinuousLayout(true);
        modularSplit.setBorder(null);
        // A weight of 0.5 hands half of any extra height from resizing to each table, so the two
        // panes grow together.
        modularSplit.setResizeWeight(0.5);
        JPanel threeGPanel = new JPanel(new BorderLayout());
        threeGPanel.setBorder(new TitledBorder("3G Licenses"));
        threeGPanel.add(new JScrollPane(threeGTable), BorderLayout.CENTER);
        modularSplit.setTopComponent(threeGPanel);

        JPanel optionPanel = new JPanel(new BorderLayout());
        optionPanel.setBorder(new TitledBorder("Option Licenses"));
        optionPanel.add(new JScrollPane(nemoTable), BorderLayout.CENTER);
        modularSplit.setBottomComponent(optionPanel);
        
        JPanel modularContent = new InsetPanel(new Insets(8, 8, 8, 8));
        modularContent.setLayout(new BorderLayout());
        modularContent.add(modularSplit, BorderLayout.CENTER);
        tabbedPane.addTab("Modular Licenses", modularContent);

        JSplitPane conversionSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        conversionSplit.setContinuousLayout(true);
        conversionSplit.setBorder(null);
        conversionSplit.setResizeWeight(0.5);
        JPanel phcHDPanel = new JPanel(new BorderLayout());
        phcHDPanel.setBorder(new TitledBorder("Alchemist Phc HD Licenses"));
        phcHDPanel.add(new JScrollPane(phcHDTable), BorderLayout.CENTER);
        conversionSplit.setTopComponent(phcHDPanel);
        JPanel phcHDTXPanel = new JPanel(new BorderLayout());
        phcHDTXPanel.setBorder(new TitledBorder("Alchemist Phc HD TX Licenses"));
        phcHDTXPanel.add(new JScrollPane(phcHDTXTable), BorderLayout.CENTER);
        conversionSplit.setBottomComponent(phcHDTXPanel);
        
        JPanel conversionContent = new InsetPanel(new Insets(8, 8, 8, 8));
        conversionContent.setLayout(new BorderLayout());
        conversionContent.add(conversionSplit, BorderLayout.CENTER);
        tabbedPane.addTab("Alchemist Conversion Licenses", conversionContent);

        JPanel liveContent = new InsetPanel(new Insets(8, 8, 8, 8));
        liveContent.setLayout(new BorderLayout());
        liveContent.setBorder(new TitledBorder("Alchemist Phc HD Live Licenses"));
        liveContent.add(new JScrollPane(phcHDLiveTable), BorderLayout.CENTER);
        tabbedPane.addTab("Alchemist Live Conversion Licenses", liveContent);

        JPanel seriesContent = new InsetPanel(new Insets(8, 8, 8, 8));
        seriesContent.setLayout(new BorderLayout());
        seriesContent.setBorder(new TitledBorder("30 Series Conversion Licenses"));
        seriesContent.add(new JScrollPane(malcmTable), BorderLayout.CENTER);
        tabbedPane.addTab("30 Series Conversion Licenses", seriesContent);

        JButton importButton = new JButton("Import Licenses");
        importButton.addActionListener(new ImportAction());

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(importButton);

        JPanel contentPanel = new JPanel(new BorderLayout(0, 20));
        contentPanel.add(tabbedPane, BorderLayout.CENTER);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(contentPanel);

        // Document-modal, so setVisible(true) at the end of the constructor blocks the caller
        // until the dialog is closed, while windows outside the owner's document stay usable.
        setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
        setTitle("License Viewer");
        setResizable(true);
        setPreferredSize(new Dimension(930, 600));
        pack();
        
        //Divider locations are set once the dialog has been packed.
        modularSplit.setDividerLocation(0.5);
        conversionSplit.setDividerLocation(0.5);

        setLocationRelativeTo(owner);
        setVisible(true);


    }

    /**
     * Table used for every license type; it is an inner class so its popup handler can reach the
     * shared database, the owner and all six models.
     */
    private class LicenseTable extends SortableTable {
        public LicenseTable() {
            setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            // Columns are sized to content rather than stretched, since auto-resize is switched
            // off and the option count differs between license types.
            setPackColumns(true);
            setColumnMargin(5);
            setColumnSelectionAllowed(false);
            setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            getTableHeader().setReorderingAllowed(false);
            // Each table gets its own popup and listener, so removal always acts on the table that
            // was right-clicked.
            addMouseListener(new PopupListener(new PopupMenu()));

            //Set column alignments
            setColumnClassAlignment(String.class, 0);
            setColumnClassAlignment(java.util.Date.class, 0);

            //Allow for multi-line header labels that are split at a line feed
            setMultiLineHeader(true);

            // Issue dates are held as Date objects in the model and are only turned into text
            // here, at render time.
            setDefaultRenderer(Date.class, new DateCellRenderer());
        }

        private class PopupMenu extends JPopupMenu {
            private PopupMenu() {
                JMenuItem item = new JMenuItem("Remove");
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Anything other than Yes, including closing the confirmation, leaves the
                        // database untouched.
                        if (JOptionPane.showConfirmDialog(owner, "Remove the selected license(s)?", "Remove Licenses",
                                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;


                        //Loop through all of the selected licenses and remove them from the database.
                        //Record the number of successes, as well as the failures and their error messages.
                        int removedCount = 0;
                        StringBuffer buffer = new StringBuffer();
                        LicenseTableModel model = (LicenseTableModel) getModel();
                        int[] selectedRows = getSelectedRows();
                        for (int i : selectedRows) {
                            // The selected row indexes are passed straight to the model to find
                            // the license to remove.
                            License license = model.getLicense(i);
                            if (licenseDatabase.removeLicense(license)) {
                                removedCount++;
                            } else {
                                // getLastError is read at once, before the next removal can
                                // overwrite it, so each failure line keeps its own reason, e.g.
                                // "\n<unit type>-<serial> :  <error>".
                                buffer.append("\n").append(license.getUnitType()).append("-")
                                        .append(license.getSerialNumber()).append(" :  ")
                                        .append(licenseDatabase.getLastError());
                            }
                        }

                        //Build up a message describing the issues and results.
                        int failedCount = selectedRows.length - removedCount;
                        String message = removedCount + " license(s) removed\n";
                        if (failedCount == 0) {
                            JOptionPane.showMessageDialog(owner, message, "Remove Licenses", JOptionPane.PLAIN_MESSAGE);
                        } else {
                            message += "\n" + failedCount + " license(s) failed to remove\n" + buffer;
                            JOptionPane.showMessageDialog(owner, message, "Remove Licenses", JOptionPane.ERROR_MESSAGE);
                        }

                        //Reload the list of licenses that are in the database, and display
                        //them in the tables.
                        if (removedCount > 0) {
                            threeGTableModel.setLicenses(licenseDatabase.readThreeGLicenses());
                            nemoTableModel.setLicenses(licenseDatabase.readNemoLicenses());
                            malcmTableModel.setLicenses(licenseDatabase.readMalcmLicenses());
                            alchemistPhcHDTableModel.setLicenses(licenseDatabase.readAlchemistPhcHDLicenses());
                            alchemistPhcHDTXTableModel.setLicenses(licenseDatabase.readAlchemistPhcHDTXLicenses());
                            alchemistPhcHDLiveTableModel.setLicenses(licenseDatabase.readAlchemistPhcHDLiveLicenses());
                        }
                    }
                });
                add(item);
            }
        }

        private class PopupListener extends MouseAdapter {
            JPopupMenu popup;

            PopupListener(JPopupMenu popup) {
                this.popup = popup;
            }

            /**
             * Both press and release are checked because the popup trigger comes on press on some
             * platforms and on release on others.
             */
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            private void maybeShowPopup(MouseEvent e) {
                // isEnabled here is the table's, so a disabled table never opens the Remove menu.
                if (!isEnabled()) return;

                if (e.isPopupTrigger()) {
                    //Determine which row in the table is being moused over
                    //and select it, along with any other rows that are currently selected.
                    int rowindex = rowAtPoint(new Point(e.getX(), e.getY()));
                    rowindex = convertRowIndexToModel(rowindex);
                    if (!isRowSelected(rowindex)) setRowSelectionInterval(rowindex, rowindex);
                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        }

        /**
         * Striped renderer that replaces the default text of Date cells with a day-month-year
         * string; cells holding anything else keep the parent's text.
         */
        public class DateCellRenderer extends StripedRenderer {
            public Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected,
                                                           boolean hasFocus, int row, int column) {
                //Run the parent impl, which sets the row color and remaining defaults
                super.getTableCellRendererComponent(table, obj, isSelected, hasFocus, row, column);

                //Format the date properly
                if (obj instanceof Date)
                    setText(new SimpleDateFormat("dd-MMM-yyyy").format((Date) obj));

                return this;
            }
        }
    }


    /**
     * Wired to the Import button as its ActionListener; the name passed to super only matters if
     * the action is also set on a component.
     */
    private class ImportAction extends AbstractAction {
        private ImportAction() {
            super("Import Licenses");
        }

        public void actionPerformed(ActionEvent e) {
            ExampleFileFilter filter = new ExampleFileFilter();
            filter.addExtension("zip");
            filter.setDescription("License File");

            JFileChooser chooser = new ExtendedFileChooser(Configuration.getInstance().getLastLicensePath());
            chooser.setFileFilter(filter);
            chooser.setMultiSelectionEnabled(true);
            chooser.setFileHidingEnabled(false);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
            chooser.setDialogTitle("Select License Files");
            chooser.setApproveButtonText("OK");
            // Cancelling or closing the chooser ends the import with no message and no change.
            if (chooser.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) return;
            Configuration.getInstance().setLastLicensePath(chooser.getSelectedFile().getParent());

            //Loop through each of the selected files and if the license is valid
            //add it to the database.  Record the number of successes, as well as the failures and their
            //error messages.
            int addedCount = 0;
            StringBuffer buffer = new StringBuffer();
            ZippedLicenseExtractor extractor = new ZippedLicenseExtractor();
            // Each file ends in one of four ways, checked in this order: the extractor could not
            // read a license (its error), the license failed its own checks (its invalid message),
            // the database accepted it (counted), or the database refused it (the database error).
            for (File file : chooser.getSelectedFiles()) {
                License license = extractor.extractLicense(file);
                if (license == null) {
                    buffer.append("\n").append(file.getName()).append(" :  ").append(extractor.getLastError());
                } else if (!license.isValid()) {
                    buffer.append("\n").append(file.getName()).append(" :  ").append(license.getInvalidMessage());
                } else if (licenseDatabase.addLicense(license)) {
                    addedCount++;
                } else {
                    buffer.append("\n").append(file.getName()).append(" :  ").append(licenseDatabase.getLastError());
                }
            }

            //Build up a message describing the issues and results.
            int failedCount = chooser.getSelectedFiles().length - addedCount;
            String message = addedCount + " license(s) imported\n";
            if (failedCount == 0) {
                JOptionPane.showMessageDialog(owner, message, "Import Licenses", JOptionPane.PLAIN_MESSAGE);
            } else {
                message += "\n" + failedCount + " license(s) failed\n" + buffer;
                JOptionPane.showMessageDialog(owner, message, "Import Licenses", JOptionPane.ERROR_MESSAGE);
            }

            //Reload the list of licenses that are in the database, and display
            //them in the tables.
            if (addedCount > 0) {
                threeGTableModel.setLicenses(licenseDatabase.readThreeGLicenses());
                nemoTableModel.setLicenses(licenseDatabase.readNemoLicenses());
                malcmTableModel.setLicenses(licenseDatabase.readMalcmLicenses());
                alchemistPhcHDTableModel.setLicenses(licenseDatabase.readAlchemistPhcHDLicenses());
                alchemistPhcHDTXTableModel.setLicenses(licenseDatabase.readAlchemistPhcHDTXLicenses());
                alchemistPhcHDLiveTableModel.setLicenses(licenseDatabase.readAlchemistPhcHDLiveLicenses());
            }

        }
    }
}
