/*
 * Shows one network unit's details in a modal window, lets the operator pick a software release or
 * a script file, checks it against the unit and then upgrades the unit on a background thread.
 * Release choices come from the upgrade database, either as a combo box filtered by a target unit
 * ID or, in persistent mode, as a full release tree. UpgradeModule drives UpgradeManager, which
 * reports back through this class's UpgradeListener methods; those, like every progress helper
 * here, hand Swing work to the event dispatch thread. When the upgrade ends, the unit is polled
 * until it answers, and the post-upgrade panel, the upgrade history, the unit history and a log
 * file are written. SaveCurrentUpgrade can first import the unit's current release into the
 * database, and the fields upgradeInProgress, upgradeModule, targetID and packageName are shared
 * between the Swing handlers and these worker threads.
 */
package com.dallerio.controlapplet.ui.menudialogs;

import com.dallerio.controlapplet.Main;
import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.common.IconImages;
import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.event.UpgradeListener;
import com.dallerio.controlapplet.rollcall.backup.IdInfoEntry;
import com.dallerio.controlapplet.rollcall.backup.IdInfoLookup;
import com.dallerio.controlapplet.rollcall.clients.ControlMenuClient;
import com.dallerio.controlapplet.rollcall.history.History;
import com.dallerio.controlapplet.rollcall.history.LogFile;
import com.dallerio.controlapplet.rollcall.history.Operation;
import com.dallerio.controlapplet.rollcall.history.UpgradeOperation;
import com.dallerio.controlapplet.rollcall.network.NetworkBuilder;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.rollcall.upgrade.ModularRelease;
import com.dallerio.controlapplet.rollcall.upgrade.UpgradeDatabase;
import com.dallerio.controlapplet.rollcall.upgrade.UpgradeFile;
import com.dallerio.controlapplet.rollcall.upgrade.UpgradeHistory;
import com.dallerio.controlapplet.rollcall.upgrade.UpgradeHistoryEntry;
import com.dallerio.controlapplet.rollcall.upgrade.UpgradeImporter;
import com.dallerio.controlapplet.rollcall.upgrade.UpgradeManager;
import com.dallerio.controlapplet.rollcall.upgrade.UpgradeManager.UpgradeMode;
import com.dallerio.controlapplet.ui.ConnectedList;
import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.controlapplet.ui.common.ProgressCircle;
import com.dallerio.controlapplet.ui.common.UpgradeFileChooser;
import com.dallerio.controlapplet.ui.licensing.License;
import com.dallerio.controlapplet.ui.licensing.LicenseDatabase;
import com.dallerio.controlapplet.ui.licensing.LicenseType;
import com.dallerio.controlapplet.ui.licensing.RemoteLicenseIO;
import com.dallerio.controlapplet.ui.network.NetworkTree;
import com.dallerio.controlapplet.ui.upgrade.SoftwareReleaseTree;
import com.dallerio.library.ui.combobox.ExtendedComboBox;
import com.dallerio.library.util.Utils;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrollfluid.JRCIdStr;
import com.dallerio.rollcall.jrollfluid.JRCVersionStr;
import com.dallerio.rollcall.jrpclassset.JRPImplicitSession;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;

/**
 * Acts as the UpgradeListener for both the upgrade manager and the importer, and as the tree
 * selection listener for the all-releases tree.
 */
public class UpgradeDialog implements IconImages, UpgradeListener, TreeSelectionListener {
	/**
	 * Shared singletons: the builder gives the connection method and IP state, and the database
	 * supplies the release lists and the check for a stored installation.
	 */
	private NetworkBuilder networkBuilder = NetworkBuilder.getInstance();
	private UpgradeDatabase upgradeDatabase = UpgradeDatabase.getInstance();
	private Window owner;
	private RollCallElement unit;
	private NetworkTree networkTree;
	private ConnectedList connectedList;
	private JDialog dialog;
	/**
	 * Exclusive pair whose listeners set upgradeMode, which is copied into UpgradeModule when the
	 * upgrade starts.
	 */
	private JRadioButton upgradeChanged, upgradeAll;
	private JLabel upgradeFileLabel;
	private JTextArea progressReport;
	private JProgressBar progressBar;
	private ProgressCircle overallProgress;
	/**
	 * Empty until an upgrade finishes, then filled from the unit's refreshed ID string, or with
	 * UNKNOWN if it can't be read.
	 */
	private JLabel postUpgradeName, postUpgradeType, postUpgradeID, postUpgradeVersion, postUpgradeLoaderVersion;
	/**
	 * Created only in persistent mode, so it stays null otherwise; every use outside that mode
	 * checks for null first.
	 */
	private JCheckBox showAllReleasesButton;
	private JScrollPane upgradeScrollPane;
	private JPanel upgradeSelectionPanel;
	private JPanel upgradePanel;
	private JComboBox upgradeComboBox;
	/**
	 * Built lazily the first time Show All Releases is checked, and only hidden, never rebuilt,
	 * afterwards.
	 */
	private SoftwareReleaseTree upgradeTree;
	private JButton releaseNotesButton;
	/**
	 * Text of the selected release's notes file; it is shown by the Release Notes button and again
	 * in the confirmation prompt before upgrading.
	 */
	private String releaseNotes;
	/**
	 * importButton may be null, while upgradeFromScriptButton is always created even when it is
	 * not added to the panel.
	 */
	private JButton upgradeFromScriptButton, upgradeButton, importButton, cancelButton;
	/**
	 * Set by startUpgrade and set back to null by close when the operator cancels, which makes
	 * later close calls return at once until the upgrade ends.
	 */
	private UpgradeModule upgradeModule;
	/**
	 * Starts as CHANGED_FILES_ONLY to match the radio button that is pre-selected.
	 */
	private UpgradeMode upgradeMode;
	/**
	 * Whether the unit counts as the main network node; passed to UpgradeManager and recomputed
	 * for some unit IDs in startUpgrade.
	 */
	private boolean networkNode;

	/**
	 * True only while UpgradeManager.upgrade runs in UpgradeModule.run; close reads it to decide
	 * between disposing and asking to cancel.
	 */
	private boolean upgradeInProgress = false;

	// History data
	private String serialNumber = "";
	/**
	 * Read from the unit once in the constructor and reused for the release checks, the import,
	 * the history entry and the upgrade operation.
	 */
	private String currentHardwareVersion = "";
	private String packageName = "";
	/**
	 * Unit ID used to choose which releases the combo box lists; for unit ID 327 it is replaced by
	 * the programmed or the last known ID.
	 */
	private String targetID;
	/**
	 * Created at the start of UpgradeModule.run and closed in its wrap-up on the event dispatch
	 * thread.
	 */
	private LogFile logFile;
	/**
	 * Kept so that close can interrupt the running upgrade.
	 */
	private Thread upgradeModuleThread;

	/**
	 * Builds the whole layout, reads serial number, hardware version and, for unit ID 327, the
	 * programmed IDs from the unit, then shows the dialog. Because the dialog is modal, the final
	 * setVisible call blocks, so the constructor returns only after the dialog has been disposed.
	 */
	public UpgradeDialog(Window owner, RollCallElement unit, NetworkTree networkTree, ConnectedList connectedList) {
		this.owner = owner;
		this.unit = unit;
		this.networkTree = networkTree;
		this.connectedList = connectedList;

		dialog = new JDialog(owner);

		// Build the panel
		InsetPanel panel = new InsetPanel(new Insets(10, 10, 10, 10));
		panel.setLayout(new BorderLayout(10, 10));
		// Escape goes through close, so it gets the same confirmation as the window close box and
		// the Cancel button.
		panel.registerKeyboardAction(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				close();
			}

		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		// *** Options ***
		JPanel optionsPanel = new JPanel();
		optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
		optionsPanel.setBorder(new TitledBorder("Options"));

		ButtonGroup buttonGroup = new ButtonGroup();

		upgradeChanged = new JRadioButton("Upgrade Changed Files Only");
		upgradeChanged.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				UpgradeDialog.this.upgradeMode = UpgradeMode.CHANGED_FILES_ONLY;
			}

		});
		// Selecting programmatically fires no action event, so the mode field is set directly to
		// match.
		upgradeChanged.setSelected(true);
		upgradeMode = UpgradeMode.CHANGED_FILES_ONLY;
		buttonGroup.add(upgradeChanged);
		optionsPanel.add(upgradeChanged);

		upgradeAll = new JRadioButton("Upgrade All Files");
		upgradeAll.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				UpgradeDialog.this.upgradeMode = UpgradeMode.ALL_FILES;
			}

		});
		buttonGroup.add(upgradeAll);
		optionsPanel.add(upgradeAll);

		//
		// Show all releases option
		//
		if (Configuration.getInstance().isPersistentMode() || PreferencesDialog.isTemporaryPersistentMode()) {
			// Only added in persistent mode; startUpgrade tests the same condition before touching
			// this checkbox.
			showAllReleasesButton = new JCheckBox("Show All Releases");
			showAllReleasesButton.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent event) {
					// On the first check the tree is built from the database, added below the
					// combo and the combo is hidden; later checks just show the existing scroll
					// pane again.
					if (event.getStateChange() == ItemEvent.SELECTED) {
						if (upgradeTree == null) {
							upgradeTree = new SoftwareReleaseTree();
							upgradeTree.addTreeSelectionListener(UpgradeDialog.this);
							upgradeTree.setModel(new DefaultTreeModel(upgradeDatabase.getSoftwareReleaseTreeModel()));

							upgradeScrollPane = new JScrollPane(upgradeTree);
							upgradeSelectionPanel.add(upgradeScrollPane, BorderLayout.CENTER);
							upgradeComboBox.setVisible(false);
							// The panel grows from 75 to 150 pixels high so the tree has room, and
							// shrinks back when the box is unchecked.
							upgradePanel.setPreferredSize(new Dimension(200, 150));
						} else {
							upgradeScrollPane.setVisible(true);
							upgradeComboBox.setVisible(false);
							upgradePanel.setPreferredSize(new Dimension(200, 150));
						}
					} else {
						// Unchecking can only follow a check, so the scroll pane exists here; the
						// combo selection is cleared so no stale choice is used.
						upgradeScrollPane.setVisible(false);
						upgradeComboBox.setVisible(true);
						upgradeComboBox.setSelectedIndex(-1);
						upgradePanel.setPreferredSize(new Dimension(200, 75));
					}

					// Whichever list is now showing has no selection, so the file label and notes
					// button from the previous choice are cleared.
					upgradeFileLabel.setText("");
					releaseNotesButton.setVisible(false);

					// Re-lays out the panel after the visibility and size changes.
					upgradePanel.validate();
				}

			});

			optionsPanel.add(Box.createVerticalStrut(15));
			optionsPanel.add(showAllReleasesButton);
		}

		// *** Unit Info ***
		JPanel preUpgradePanel = new JPanel();
		preUpgradePanel.setLayout(new GridLayout(5, 2));
		preUpgradePanel.setBorder(new TitledBorder("Pre Upgrade"));
		preUpgradePanel.add(new JLabel("Unit Name"));
		preUpgradePanel.add(new JLabel(unit.getUnitName()));
		preUpgradePanel.add(new JLabel("Unit Type"));
		preUpgradePanel.add(new JLabel(unit.getUnitType()));
		preUpgradePanel.add(new JLabel("Unit ID"));
		preUpgradePanel.add(new JLabel(unit.getUnitID()));
		preUpgradePanel.add(new JLabel("Unit Version"));
		preUpgradePanel.add(new JLabel(unit.getUnitVersion()));
		preUpgradePanel.add(new JLabel("Loader Version"));
		// No loader version is fetched for unit ID 327, so that grid row has only its label.
		if (!unit.getUnitID().equals("327")) {
			preUpgradePanel.add(new JLabel(unit.fetchLoaderVersion()));
		}

		// *** Post Upgrade ***
		JPanel postUpgradePanel = new JPanel();
		postUpgradePanel.setLayout(new GridLayout(5, 2));
		postUpgradePanel.setBorder(new TitledBorder("Post Upgrade"));
		postUpgradeName = new JLabel();
		postUpgradeType = new JLabel();
		postUpgradeID = new JLabel();
		postUpgradeVersion = new JLabel();
		postUpgradeLoaderVersion = new JLabel();
		postUpgradePanel.add(new JLabel("Unit Name"));
		postUpgradePanel.add(postUpgradeName);
		postUpgradePanel.add(new JLabel("Unit Type"));
		postUpgradePanel.add(postUpgradeType);
		postUpgradePanel.add(new JLabel("Unit ID"));
		postUpgradePanel.add(postUpgradeID);
		postUpgradePanel.add(new JLabel("Unit Version"));
		postUpgradePanel.add(postUpgradeVersion);
		postUpgradePanel.add(new JLabel("Loader Version"));
		postUpgradePanel.add(postUpgradeLoaderVersion);

		// *** Unit ***
		JPanel unitPanel = new JPanel();
		unitPanel.setLayout(new GridBagLayout());
		unitPanel.setBorder(new TitledBorder("Unit"));
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;

		// Get some data from the unit
		serialNumber = unit.fetchSerialNumber();
		currentHardwareVersion = unit.fetchHardwareVersion();

		// Address
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 2;
		constraints.weightx = 0.5;
		constraints.weighty = 0.5;
		unitPanel.add(new JLabel("Address"), constraints);

		constraints.gridx = 2;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		unitPanel.add(new JLabel(unit.getAddress()), constraints);

		// SerialNumber
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 2;
		unitPanel.add(new JLabel("Serial Number"), constraints);

		constraints.gridx = 2;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		unitPanel.add(new JLabel(serialNumber), constraints);

		// Hardware version
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.gridwidth = 2;
		unitPanel.add(new JLabel("Hardware"), constraints);

		constraints.gridx = 2;
		constraints.gridy = 2;
		constraints.gridwidth = 1;
		unitPanel.add(new JLabel(currentHardwareVersion), constraints);

		// Programmed ID for unit ID 327
		targetID = unit.getUnitID();
		// For unit ID 327 the release list is chosen by the ID programmed into the unit rather
		// than by the unit's own ID; after this block targetID is set to the programmed ID.
		if (targetID.equals("327")) {
			// Find the programmed IDs
			String programmedIDs = unit.fetchTargetIDs();

			constraints.gridx = 0;
			constraints.gridy = 3;
			constraints.gridwidth = 2;
			unitPanel.add(new JLabel("Programmed ID"), constraints);

			constraints.gridx = 2;
			constraints.gridy = 3;
			constraints.gridwidth = 1;
			unitPanel.add(new JLabel(programmedIDs), constraints);

			// Get the programmed id in the form we need
			String programmedID = programmedIDs;
			// Only the part before the first slash is used as the ID, for example "A/B" gives "A";
			// a value with no slash is used whole.
			if (programmedIDs.contains("/")) programmedID = programmedIDs.substring(0, programmedIDs.indexOf("/"));

			// Find the last known id
			String lastKnownID = UpgradeHistory.getInstance().getLastIdForAddress(unit.getAddress());

			// If the last known id different to programmed id - need to select which to use
			if (!programmedIDs.contains(lastKnownID)) {
				// The choice between programmed and last known ID is offered only when the last ID
				// recorded for this address in the upgrade history does not occur anywhere in the
				// programmed IDs text.
				JRadioButton programmedIdButton = new JRadioButton();
				programmedIdButton.setSelected(true);
				constraints.gridx = 3;
				constraints.gridy = 3;
				constraints.gridwidth = 1;
				unitPanel.add(programmedIdButton, constraints);

				constraints.gridx = 0;
				constraints.gridy = 4;
				constraints.gridwidth = 2;
				unitPanel.add(new JLabel("Last known ID"), constraints);

				constraints.gridx = 2;
				constraints.gridy = 4;
				constraints.gridwidth = 1;
				unitPanel.add(new JLabel(lastKnownID), constraints);

				JRadioButton lastKnownIdButton = new JRadioButton();
				constraints.gridx = 3;
				constraints.gridy = 4;
				constraints.gridwidth = 1;
				unitPanel.add(lastKnownIdButton, constraints);

				// Groups the two buttons so exactly one is selected, starting with the programmed
				// ID.
				ButtonGroup idGroup = new ButtonGroup();
				idGroup.add(programmedIdButton);
				idGroup.add(lastKnownIdButton);

				// Final refs for inner class
				final String finalProgrammedID = programmedID;
				final String finalLastKnownID = lastKnownID;

				// Each button reloads the combo box with the releases for its ID and updates
				// targetID, which the unit ID 327 branch of the Upgrade button compares with the
				// chosen release.
				programmedIdButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent event) {
						// Reset combo to enable the user to
						// select a suitable upgrade
						upgradeComboBox.setModel(new DefaultComboBoxModel(upgradeDatabase
								.getAvailableInstallations(finalProgrammedID)));
						upgradeComboBox.setSelectedIndex(-1);

						targetID = finalProgrammedID;
					}

				});

				lastKnownIdButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent event) {
						// Reset combo to enable the user to
						// select a suitable upgrade
						upgradeComboBox.setModel(new DefaultComboBoxModel(upgradeDatabase
								.getAvailableInstallations(finalLastKnownID)));
						upgradeComboBox.setSelectedIndex(-1);

						targetID = finalLastKnownID;
					}

				});
			}

			// Default to the programmed ID
			targetID = programmedID;
		}

		// *** Info panel ***
		JPanel infoPanel = new JPanel();
		// Two by two grid filled row by row: unit and pre-upgrade on top, options and post-upgrade
		// below.
		infoPanel.setLayout(new GridLayout(2, 2, 10, 10));
		infoPanel.add(unitPanel);
		infoPanel.add(preUpgradePanel);
		infoPanel.add(optionsPanel);
		infoPanel.add(postUpgradePanel);

		// *** Center panel ***
		JPanel centerPanel = new JPanel(new BorderLayout(2, 2));

		// *** Upgrades Panel ***
		upgradePanel = new JPanel();
		upgradePanel.setLayout(new BoxLayout(upgradePanel, BoxLayout.X_AXIS));
		upgradePanel.setBorder(new TitledBorder("Software Releases"));

		// *** Comboboxes ***
		upgradeSelectionPanel = new JPanel();
		upgradeSelectionPanel.setLayout(new BorderLayout(10, 10));

		// Lists releases for targetID, with no item selected so the operator must choose one.
		upgradeComboBox = new ExtendedComboBox(upgradeDatabase.getAvailableInstallations(targetID));
		upgradeComboBox.setEditable(false);
		upgradeComboBox.setSelectedIndex(-1);
		upgradeComboBox.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent event) {
				// The listener ignores the kind of state change, so the notes and button follow
				// each item event it receives.
				if (event.getItem() != null) {
					ModularRelease release = (ModularRelease) event.getItem();

					if (release.getReleaseFile() != null) {
						releaseNotesButton.setVisible(true);
						// Notes are read once at selection time, not when the button is pressed.
						releaseNotes = IOHandler.readTextFile(release.getReleaseFile(), IOHandler.ABSOLUTE_PATH);
					} else {
						releaseNotesButton.setVisible(false);
					}
				}
			}

		});

		JPanel fileLabelPanel = new JPanel(new BorderLayout());
		upgradeSelectionPanel.add(upgradeComboBox, BorderLayout.NORTH);
		upgradePanel.setPreferredSize(new Dimension(200, 75));
		upgradeFileLabel = new JLabel();
		fileLabelPanel.add(upgradeFileLabel, BorderLayout.CENTER);
		releaseNotesButton = new JButton("Release Notes");
		releaseNotesButton.setVisible(false);
		releaseNotesButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				// Opens the stored notes in a resizable read-only viewer; application modality
				// blocks this handler until it is closed.
				JTextArea releaseNotesText = new JTextArea(releaseNotes);
				JScrollPane scrollPane = new JScrollPane(releaseNotesText);
				JPanel panel = new JPanel(new BorderLayout());
				panel.add(scrollPane, BorderLayout.CENTER);

				JDialog viewDialog = new JDialog(owner);
				viewDialog.getContentPane().add(panel);
				viewDialog.setMinimumSize(new Dimension(400, 300));
				viewDialog.setTitle("Release Notes");
				viewDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
				viewDialog.setResizable(true);
				viewDialog.pack();
				viewDialog.setLocationRelativeTo(owner);
				viewDialog.setVisible(true);
			}

		});
		fileLabelPanel.add(releaseNotesButton, BorderLayout.EAST);
		upgradeSelectionPanel.add(fileLabelPanel, BorderLayout.SOUTH);

		upgradePanel.add(Box.createHorizontalGlue());
		upgradePanel.add(upgradeSelectionPanel);
		upgradePanel.add(Box.createHorizontalGlue());
		centerPanel.add(upgradePanel, BorderLayout.NORTH);

		// *** Log and progress ***
		progressReport = new JTextArea();
		progressReport.setBorder(new EmptyBorder(0, 0, 0, 0));
		progressReport.setBackground(new Color(240, 245, 250));
		progressReport.setRows(20);
		progressReport.setColumns(60);
		progressReport.setEditable(false);
		progressReport.setLineWrap(true);
		progressReport.setBorder(null);
		progressReport.setOpaque(false);
		progressReport.setAlignmentX(JTextArea.CENTER_ALIGNMENT);

		JScrollPane logScrollPane = new JScrollPane(progressReport);
		logScrollPane.setOpaque(false);
		logScrollPane.setViewportBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

		JPanel logPanel = new JPanel();
		logPanel.setBorder(new TitledBorder("Upgrade Log"));
		logPanel.add(logScrollPane);
		centerPanel.add(logPanel, BorderLayout.CENTER);

		// Progresses
		progressBar = new JProgressBar();
		// The bar shows step progress through setMaximum and setValue, and the circle shows the
		// overall percentage through setPercentage.
		overallProgress = new ProgressCircle();
		overallProgress.setPreferredSize(new Dimension(24, 18));

		JPanel progressPanel = new JPanel(new BorderLayout(2, 0));
		progressPanel.add(progressBar, BorderLayout.CENTER);
		progressPanel.add(overallProgress, BorderLayout.EAST);

		centerPanel.add(progressPanel, BorderLayout.SOUTH);

		// Set up springs
		SpringLayout springLayout = new SpringLayout();
		logPanel.setLayout(springLayout);

		springLayout.putConstraint(SpringLayout.WEST, logScrollPane, 3, SpringLayout.WEST, logPanel);
		springLayout.putConstraint(SpringLayout.NORTH, logScrollPane, 3, SpringLayout.NORTH, logPanel);
		springLayout.putConstraint(SpringLayout.EAST, logPanel, 3, SpringLayout.EAST, logScrollPane);
		springLayout.putConstraint(SpringLayout.SOUTH, logPanel, 3, SpringLayout.SOUTH, logScrollPane);

		// *** Buttons ***
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

		upgradeButton = new JButton("Upgrade");
		upgradeButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
		upgradeButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				ModularRelease upgrade;
				// The release comes from the tree when Show All Releases is checked, otherwise
				// from the combo box.
				if (showAllReleasesButton != null && showAllReleasesButton.isSelected()) {
					upgrade = upgradeTree.getCurrentUpgrade();
				} else {
					upgrade = (ModularRelease) upgradeComboBox.getSelectedItem();
				}

				if (upgrade == null) {
					addProgressMessage("Please select a software release");
				} else {
					// Checks

					// Unit ID 327 is special
					if (!unit.getUnitID().equals("327")) {
						// Exact ID matching
						if (!upgrade.getUnitID().equals(unit.getUnitID())) {
							// A release for another unit ID is refused outright when picked from
							// the filtered combo, but from the all-releases tree the operator may
							// confirm it.
							if (showAllReleasesButton == null || !showAllReleasesButton.isSelected()) {
								addProgressMessage("Error: the selected upgrade is not valid for this unit ID");
								addProgressMessage("Upgrade Aborted");
								return;
							} else {
								if (JOptionPane
										.showConfirmDialog(
												owner,
												"The selected upgrade is for a different unit ID.\n\nDo you wish to upgrade anyway?",
												"Unit Upgrade", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
									addProgressMessage("Upgrade Cancelled");
									return;
								}
							}
						}

						// JRollcall version matching
						JRCVersionStr unitVersion = unit.getJrcIdStr().getVersion();
						// Only major numbers are compared: a unit at major 2 and a release at
						// major 3 prompt, while 2.1 and 2.5 pass silently.
						JRCVersionStr upgradeVersion = upgrade.getJrcVersion();

						// Just check on major version number
						if (unitVersion.getMajor() != upgradeVersion.getMajor()) {
							if (JOptionPane
									.showConfirmDialog(
											owner,
											"The selected version may not be compatible with the current version.\n"
													+ "(If in doubt, please contact Brightvale customer support).\n\nDo you wish to upgrade anyway?",
											"Unit Upgrade", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
								addProgressMessage("Upgrade Cancelled");
								return;
							}
						}

						// Hardware check
						String hardwareVersion = upgrade.getHardwareVersion();
						// A release with no hardware version matches any hardware; otherwise the
						// unit's hardware text must contain the release's text ignoring case, so
						// "Rev B Board" matches "rev b".
						if (hardwareVersion != null) {
							if (currentHardwareVersion == null) {
								addProgressMessage("Warning: cannot verify the hardware version");
								if (JOptionPane
										.showConfirmDialog(owner,
												"Cannot verify the hardware version. Do you wish to upgrade anyway?",
												"Unit Upgrade", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
									addProgressMessage("Upgrade Cancelled");
									return;
								}
							} else {
								if (!currentHardwareVersion.toLowerCase().contains(hardwareVersion.toLowerCase())) {
									addProgressMessage("Error: the selected upgrade is not valid for this hardware");
									addProgressMessage("Upgrade Aborted");
									return;
								}
							}
						}

						// See if we have the current version saved
						// If not, offer to save
						if (upgradeDatabase.getInstallation(unit.getUnitID(), unit.getUnitVersion(),
								currentHardwareVersion) == null && isExtractable(unit.getUnitID())) {
							// Offered only when the database has no installation for the unit's
							// current ID, version and hardware and the ID is extractable. Choosing
							// yes starts the import and returns, so the operator must press
							// Upgrade again once SaveCurrentUpgrade re-enables the controls.
							if (JOptionPane.showConfirmDialog(owner, "Do you wish to save the current version before upgrading?",
									"Unit Upgrade", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
								upgradeComboBox.setEnabled(false);
								upgradeButton.setEnabled(false);
								upgradeFromScriptButton.setEnabled(false);
								if (importButton != null) importButton.setEnabled(false);
								upgradeChanged.setEnabled(false);
								upgradeAll.setEnabled(false);

								// Run in a new thread
								Runnable runnable = new SaveCurrentUpgrade(unit, currentHardwareVersion);
								Thread thread = new Thread(runnable);
								thread.start();

								return;
							}
						}
					}
					// Unit ID 327
					else {
						// For unit ID 327 the release is compared with targetID, the programmed or
						// last known ID, and a mismatch only warns.
						if (targetID != null) {
							if (!upgrade.getUnitID().equals(targetID)) {
								addProgressMessage("Warning: the selected upgrade may not be valid for this unit ID");
								if (JOptionPane
										.showConfirmDialog(
												owner,
												"Warning: the selected upgrade may not be valid for this unit ID\nDo you wish to continue?",
												"Unit Upgrade", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
									addProgressMessage("Upgrade Aborted");
									return;
								}
							}
						} else {
							// With no target ID to compare, the operator is just asked to confirm.
							if (JOptionPane.showConfirmDialog(owner, "Do you wish to continue?", "Unit Upgrade",
									JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
								addProgressMessage("Upgrade Aborted");
								return;
							}
						}
					}

					// Display release notes, if any,
					// and offer the chance to cancel
					if (releaseNotesButton.isVisible() && JOptionPane.showConfirmDialog(owner, releaseNotes
							+ "\n Press OK to proceed with the upgrade\n ", "Upgrade Confirmation",
							JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
						// The notes button is visible only when notes were loaded for the current
						// choice, so it doubles as the test for whether to show them; cancelling
						// here returns without a log message.
						return;
					}

					// Seems ok - try the upgrade
					addProgressMessage("Upgrading to " + upgrade.getSoftwareVersion());

					// Stored for the history entry that UpgradeModule writes.
					packageName = upgrade.getPackageName();
					// The installation string is what UpgradeModule passes to UpgradeManager as
					// its script file.
					startUpgrade(upgrade.getInstallation());
				}
			}

		});

		cancelButton = new JButton("Cancel");
		cancelButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				// Same path as Escape and the close box.
				close();
			}

		});

		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(upgradeButton);
		// Offered only when the unit is not ID 327 and its current release is not stored yet;
		// unlike the prompt in the Upgrade button, this does not test isExtractable.
		if (!unit.getUnitID().equals("327")
				&& upgradeDatabase.getInstallation(unit.getUnitID(), unit.getUnitVersion(), currentHardwareVersion) == null) {
			importButton = new JButton("Import upgrade from unit");
			importButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {
					// Controls stay disabled until SaveCurrentUpgrade re-enables them on the event
					// dispatch thread.
					upgradeComboBox.setEnabled(false);
					upgradeButton.setEnabled(false);
					upgradeFromScriptButton.setEnabled(false);
					importButton.setEnabled(false);
					upgradeChanged.setEnabled(false);
					upgradeAll.setEnabled(false);

					// Start new thread
					Runnable runnable = new SaveCurrentUpgrade(unit, currentHardwareVersion);
					// The import talks to the unit, so it runs off the event dispatch thread; its
					// messages reach the log through addProgressMessage.
					Thread thread = new Thread(runnable);
					thread.start();
				}

			});
			buttonPanel.add(Box.createHorizontalGlue());
			buttonPanel.add(importButton);
		}

		buttonPanel.add(Box.createHorizontalGlue());
		// Always created so code that enables, disables or hides it needs no null check, though it
		// is only added and wired in persistent mode.
		upgradeFromScriptButton = new JButton("Upgrade From Script");
		if (Configuration.getInstance().isPersistentMode() || PreferencesDialog.isTemporaryPersistentMode()) {
			upgradeFromScriptButton.addActionListener(new UpgradeFromScript());
			buttonPanel.add(upgradeFromScriptButton);
			buttonPanel.add(Box.createHorizontalGlue());
		}
		buttonPanel.add(cancelButton);
		buttonPanel.add(Box.createHorizontalGlue());

		// Add panels to main panel
		panel.add(infoPanel, BorderLayout.NORTH);
		panel.add(centerPanel, BorderLayout.CENTER);
		panel.add(buttonPanel, BorderLayout.SOUTH);

		// Add main panel to dialog
		dialog.getContentPane().add(panel);
		// The close box does nothing by itself; the listener routes it through close so a running
		// upgrade is not abandoned silently.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}

		});
		dialog.setTitle("Unit Upgrade");
		// Document modality blocks the owner's window, and the setVisible call below blocks the
		// constructor until the dialog is disposed.
		dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		dialog.setResizable(true);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	/**
	 * Parses the ID as an integer: the six listed IDs give false, any ID for which isMalcm is true
	 * gives false, any other number gives true, and text that is not a number gives false, so
	 * "100" is extractable while "638" and "abc" are not.
	 */
	private boolean isExtractable(String id) {

		boolean extractable = true;

		try {
			// Units whose current software can't be extracted
			switch (Integer.valueOf(id)) {
			case 638:
			case 704:
			case 703:
			case 705:
			case 605:
			case 699:
				extractable = false;
				break;
			default:
				extractable = !isMalcm(id);
				break;
			}
		} catch (NumberFormatException e) {
			extractable = false;
		}

		return extractable;
	}

	/**
	 * True only for the fourteen listed numeric IDs; any other number or non-numeric text gives
	 * false. Besides isExtractable, the upgrade wrap-up uses it to skip querying the unit and to
	 * show UNKNOWN instead.
	 */
	private boolean isMalcm(String id) {
		try {
			switch (Integer.valueOf(id)) {
			case 688:
			case 689:
			case 690:
			case 687:
			case 686:
			case 685:
			case 684:
			case 683:
			case 682:
			case 681:
			case 680:
			case 679:
			case 677:
			case 692:
				return true;

			default:
				break;
			}
		} catch (NumberFormatException e) {
			return false;
		}

		return false;
	}

	/**
	 * With no upgrade running the dialog is disposed. During an upgrade the operator is asked to
	 * confirm; on yes the worker thread is interrupted but the dialog stays open, and once
	 * upgradeModule is null further close calls do nothing until the upgrade ends and the flag
	 * drops.
	 */
	private void close() {
		// Can close at any time
		// if no upgrade is in progress
		if (upgradeInProgress && upgradeModule == null) return;

		if (upgradeInProgress) {
			if (JOptionPane.showConfirmDialog(owner, "Upgrade is in progress - are you sure you wish to cancel?",
					"Cancel Upgrade", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				// Interrupt the upgrade
				upgradeModuleThread.interrupt();
				// Marks that a cancel has been requested, which the first test above uses to
				// ignore repeated close attempts.
				upgradeModule = null;
			}
		} else {
			// Simply leave the building
			dialog.dispose();
		}
	}

	/**
	 * Runs on the event dispatch thread after the checks have passed: imports any valid licence
	 * from the unit, decides the network node flag, refuses a primary node over serial,
	 * disconnects the unit, disables the controls and starts UpgradeModule on a new thread.
	 */
	private void startUpgrade(String installation) {
		// Check for a licence
		IdInfoEntry idInfoEntry = IdInfoLookup.getInstance().lookup(unit.getUnitID());
		// For each licence type listed for the unit ID, the licence is read from the unit and
		// added to the local licence database when it is valid and not already present; a failure
		// for one type is logged and the loop moves on to the next.
		if (idInfoEntry != null && idInfoEntry.getLicenseTypes().size() > 0) {
			LicenseDatabase licenseDatabase = new LicenseDatabase();
			RemoteLicenseIO remoteLicenseIO = new RemoteLicenseIO();
			final Iterator<LicenseType> typeItr = idInfoEntry.getLicenseTypes().iterator();
			while (typeItr.hasNext()) {
				try {
					final LicenseType type = typeItr.next();
					final License license = remoteLicenseIO.readLicense(unit, type);
					if (license.isValid()) {
						if (!licenseDatabase.existsLicense(license)) {
							if (licenseDatabase.addLicense(license)) {
								addProgressMessage("License imported from unit");
							} else {
								addProgressMessage("Failed to import license from unit: " + licenseDatabase.getLastError());
							}
						}
					} else {
						addProgressMessage("License on unit is invalid: " + license.getInvalidMessage());
					}
				} catch (NetworkException e) {
					addProgressMessage("Failed to read license on unit: " + e.getMessage());
				} catch (FileNotFoundException e) {
					addProgressMessage("Failed to read license on unit: " + e.getMessage());
				} catch (InterruptedException e) {
					// Ignored
				}
			}
		}

		// Check for network node
		networkNode = unit.isMainNetworkNode();

		// Prevent primary network node upgrade through serial connection
		if (networkNode && networkBuilder.getConnectionMethod() == NetworkBuilder.ConnectionMethod.SERIAL_CONNECTION) {
			// This refusal happens before any control is disabled, so the dialog stays usable
			// after the message.
			addProgressMessage("Cannot upgrade primary unit via serial connection");

			// Don't bother continuing
			return;
		}

		// Special check for map server
		if (unit.getUnitID().equals("638") || unit.getUnitID().equals("699")) {
			// For unit IDs 638 and 699, when the map server has unit ID 705, the node flag is
			// recomputed as whether the unit shares the map server's net number.
			RollCallElement mapServer = networkTree.getModel().getMapServer();

			if (mapServer.getUnitID().equals("705")) {
				networkNode = unit.getJAddress().getNet() == mapServer.getJAddress().getNet();
			}
		}

		// Disconnect just in case

		// Disconnect from control menu
		ControlMenuClient tmpClient = unit.getControlMenuClient();
		// A unit with a control menu client is disconnected through it only if connected; only a
		// unit without such a client is looked up in the connected list by address.
		if (tmpClient != null) {
			if (tmpClient.isConnected()) {
				networkTree.disconnectUnit(unit);
				addProgressMessage("Unit disconnected");
			}
		}
		// Disconnect from control panel
		else if (connectedList != null) {
			if (connectedList.hasConnection(unit.getAddress())) {
				networkTree.disconnectUnit(connectedList.getExistingConnection(unit.getAddress()));
				addProgressMessage("Unit disconnected");
			}
		}

		// Disable the buttons
		upgradeComboBox.setEnabled(false);
		// Disabled for the rest of the dialog's life; after the upgrade these buttons are hidden
		// rather than re-enabled.
		upgradeButton.setEnabled(false);
		upgradeFromScriptButton.setEnabled(false);
		if (importButton != null) importButton.setEnabled(false);
		upgradeChanged.setEnabled(false);
		upgradeAll.setEnabled(false);

		// The checkbox exists in this mode, but the tree may still be null if it was never shown.
		if (Configuration.getInstance().isPersistentMode() || PreferencesDialog.isTemporaryPersistentMode()) {
			if (upgradeTree != null) upgradeTree.setEnabled(false);
			showAllReleasesButton.setEnabled(false);
			upgradeFromScriptButton.setEnabled(false);
		}

		// Run in a new thread
		upgradeModule = new UpgradeModule(installation, unit, upgradeMode, networkNode);
		// The module is kept so close can tell whether a cancel was already requested, and the
		// thread is kept so close can interrupt it.
		upgradeModuleThread = new Thread(upgradeModule, "tUpgrade");
		upgradeModuleThread.start();
	}

	/**
	 * Shows the chosen tree release as unit ID and software version, for example "12/3.4", and
	 * loads its notes; a selection that is not a release clears the label and hides the notes
	 * button.
	 */
	@Override
	public void valueChanged(TreeSelectionEvent event) {
		// Update label with chosen file
		ModularRelease releaseInfo = upgradeTree.getCurrentUpgrade();
		if (releaseInfo != null) {
			upgradeFileLabel.setText(releaseInfo.getUnitID() + "/" + releaseInfo.getSoftwareVersion());

			if (releaseInfo.getReleaseFile() != null) {
				releaseNotesButton.setVisible(true);
				releaseNotes = IOHandler.readTextFile(releaseInfo.getReleaseFile(), IOHandler.ABSOLUTE_PATH);
			} else {
				releaseNotesButton.setVisible(false);
			}

		} else {
			upgradeFileLabel.setText("");
			releaseNotesButton.setVisible(false);
		}
	}

	@Override
	public void setMessage(String message) {
		// UpgradeListener callbacks arrive from the worker threads, so each forwards to a helper
		// that moves the Swing update onto the event dispatch thread.
		addProgressMessage(message);
	}

	@Override
	public void setMaximum(int maximum) {
		setProgressMaximum(maximum);
	}

	@Override
	public void setValue(int value) {
		setProgressValue(value);
	}

	@Override
	public void setPercentage(final int percentage) {
		// Always queued with invokeLater, even when already on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				overallProgress.setPercentage(percentage);
			}

		});
	}

	/**
	 * Gets the id string for the specified address
	 * 
	 * @param address
	 * @return id string or null if no unit
	 */
	private JRCIdStr getIdStr(JAddress address) {
		// Returns null without an IP connection or when the address gives a NetworkException; on
		// InterruptedException idStr is still null, so that case also returns null.
		if (!networkBuilder.hasIPConnection()) {
			return null;
		}

		JRCIdStr idStr = null;
		try {
			idStr = JRPImplicitSession.getIdStr(address);
		} catch (NetworkException e) {
			// No unit present at this address
			return null;
		} catch (InterruptedException e) {
			// No action
		}

		return idStr;
	}

	/**
	 * A newline is added only when the log already has text, so the first message has no blank
	 * line before it. Off the event dispatch thread the append is queued with invokeLater, which
	 * keeps messages from one thread in the order they were sent.
	 */
	private void addProgressMessage(final String message) {
		// Run on swing thread if not already dispatching
		if (SwingUtilities.isEventDispatchThread()) {
			if (!progressReport.getText().equals("")) progressReport.append("\n");
			progressReport.append(message);
		} else {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					if (!progressReport.getText().equals("")) progressReport.append("\n");
					progressReport.append(message);
				}

			});
		}
	}

	private void clearProgressMessages() {
		// Run on swing thread if not already dispatching
		if (SwingUtilities.isEventDispatchThread()) {
			// Same thread handling as addProgressMessage.
			progressReport.setText("");
		} else {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					progressReport.setText("");
				}

			});
		}
	}

	private void setProgressMaximum(final int maximum) {
		// Run on swing thread if not already dispatching
		if (SwingUtilities.isEventDispatchThread()) {
			// Called from UpgradeListener.setMaximum with the step count reported by the manager
			// or importer.
			progressBar.setMaximum(maximum);
		} else {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					progressBar.setMaximum(maximum);
				}

			});
		}
	}

	private void setProgressValue(final int value) {
		// Run on swing thread if not already dispatching
		if (SwingUtilities.isEventDispatchThread()) {
			// Called from UpgradeListener.setValue; the value is read against the maximum set
			// earlier.
			progressBar.setValue(value);
		} else {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					progressBar.setValue(value);
				}

			});
		}
	}

	/**
	 * Runs one upgrade on its own thread: opens the log, prepares the history records, calls
	 * UpgradeManager, and then queues the wrap-up that reads the unit back and saves the results.
	 */
	private class UpgradeModule implements Runnable {
		private String scriptFilename;
		private RollCallElement unit;
		private UpgradeMode upgradeMode;
		private UpgradeManager upgradeManager;
		private boolean networkNode;

		/**
		 * Creates a new upgrade module
		 * 
		 * @param scriptFilename
		 *            the upgrade script
		 * @param unit
		 *            the unit to upgrade
		 * @param upgradeMode
		 *            which files to upgrade
		 * @param networkNode
		 *            whether the unit is the main network node
		 */
		public UpgradeModule(String scriptFilename, RollCallElement unit, UpgradeMode upgradeMode, boolean networkNode) {
			// The mode and node flag are copied here, so changes to the radio buttons after
			// startUpgrade do not affect this run.
			this.scriptFilename = scriptFilename;
			this.unit = unit;
			this.upgradeMode = upgradeMode;
			this.networkNode = networkNode;

			upgradeInProgress = false;
		}

		/**
		 * Everything before the invokeLater call runs on the worker thread; the wrap-up touches
		 * Swing components, so it is queued to the event dispatch thread.
		 */
		@Override
		public void run() {

			// Start the log
			logFile = new LogFile("UPGRADE");
			logFile.start();
			StringBuilder builder = new StringBuilder();
			// Header line is "unit", the address, then ID, type and version passed to
			// Utility.rightPad with widths 5, 20 and 12, and finally the serial number; the script
			// name follows on its own line.
			builder.append("unit  ").append(unit.getAddress()).append("  ");
			builder.append(Utility.rightPad(unit.getUnitID(), 5));
			builder.append(Utility.rightPad(unit.getUnitType(), 20));
			builder.append(Utility.rightPad(unit.getUnitVersion(), 12));
			builder.append(serialNumber);
			logFile.append(builder.toString());
			logFile.append(scriptFilename);

			// Upgrade history
			UpgradeHistoryEntry upgradeHistoryEntry = new UpgradeHistoryEntry();
			// Pre-upgrade values are taken now, before the unit changes; the post-upgrade values
			// are added in the wrap-up.
			upgradeHistoryEntry.setSerialNumber(serialNumber);
			upgradeHistoryEntry.setHardware(currentHardwareVersion);
			upgradeHistoryEntry.setAddress(unit.getAddress());
			upgradeHistoryEntry.setPreUpgradeName(unit.getUnitName());
			upgradeHistoryEntry.setPreUpgradeType(unit.getUnitType());
			upgradeHistoryEntry.setPreUpgradeID(unit.getUnitID());
			upgradeHistoryEntry.setPreUpgradeVersion(unit.getUnitVersion());
			upgradeHistoryEntry.setPackageName(packageName);

			// Unit used for history file
			RollCallElement historyUnit = new RollCallElement(unit.getJAddress(), unit.getJrcIdStr(), "UnitModular");
			historyUnit.setSerialNumber(unit.getSerialNumber());

			// Upgrade history
			UpgradeOperation upgradeOperation = new UpgradeOperation();
			// The operation records the version and hardware before upgrading and its start time,
			// and is added to History before the upgrade so the manager can fill in its result
			// through the same object.
			upgradeOperation.setVersion(historyUnit.getUnitVersion());
			upgradeOperation.setAuthor("Control Panel " + Main.getSoftwareVersion());
			upgradeOperation.setStartTime();
			upgradeOperation.setHardwareVersion(currentHardwareVersion);
			upgradeOperation.setUpgradeFile(scriptFilename);
			History.getInstance().addOperation(historyUnit, upgradeOperation);

			upgradeManager = new UpgradeManager(unit);
			upgradeManager.setUpgradeListener(UpgradeDialog.this);
			// Set only now, so a close before this point disposes the dialog without asking.
			upgradeInProgress = true;
			try {
				upgradeManager.upgrade(scriptFilename, upgradeOperation, upgradeMode, networkNode);

			} catch (InterruptedException e) {
				// Reached when close interrupts the thread; the operation is marked cancelled so
				// the wrap-up stores the progress log as its details.
				setMessage("Upgrade Cancelled");
				upgradeOperation.setResult("Cancelled");
				upgradeOperation.setResultCode(Operation.RESULT_CANCELLED);
			}

			upgradeInProgress = false;
			System.gc();

			// Runs after the flag is false, so the OK button that replaces Cancel disposes the
			// dialog directly through close.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					// Post upgrade info
					if (isMalcm(unit.getUnitID())) {
						postUpgradeName.setText("UNKNOWN");
						postUpgradeType.setText("UNKNOWN");
						postUpgradeID.setText("UNKNOWN");
						postUpgradeVersion.setText("UNKNOWN");
						postUpgradeLoaderVersion.setText("UNKNOWN");
					} else {
						// Unit might be offline
						JRCIdStr idStr = getIdStr(unit.getJAddress());
						if (idStr == null) {
							// Wait for the unit to come back online
							UnitDetectDialog unitDetectDialog = new UnitDetectDialog(unit);
							unitDetectDialog.setVisible(true);
							idStr = unitDetectDialog.getIdStr();
						}

						// Still offline?
						if (idStr == null) {
							addProgressMessage("The unit has not come back online");

							postUpgradeName.setText("UNKNOWN");
							postUpgradeType.setText("UNKNOWN");
							postUpgradeID.setText("UNKNOWN");
							postUpgradeVersion.setText("UNKNOWN");
							postUpgradeLoaderVersion.setText("UNKNOWN");
						} else {
							// Update element with new ids
							unit.updateElement(idStr);

							postUpgradeName.setText(unit.getUnitName());
							postUpgradeType.setText(unit.getUnitType());
							postUpgradeID.setText(unit.getUnitID());
							postUpgradeVersion.setText(unit.getUnitVersion());
							if (!unit.getUnitID().equals("327")) {
								postUpgradeLoaderVersion.setText(unit.fetchLoaderVersion());
							}
						}
					}

					// Copied from the labels, so UNKNOWN is what gets recorded when the unit could
					// not be read; the loader version is not recorded.
					upgradeHistoryEntry.setPostUpgradeName(postUpgradeName.getText());
					upgradeHistoryEntry.setPostUpgradeType(postUpgradeType.getText());
					upgradeHistoryEntry.setPostUpgradeID(postUpgradeID.getText());
					upgradeHistoryEntry.setPostUpgradeVersion(postUpgradeVersion.getText());

					// Adding this entry also changes what getLastIdForAddress returns the next
					// time a unit with ID 327 at this address is opened.
					UpgradeHistory.getInstance().addEntry(upgradeHistoryEntry);

					upgradeOperation.setEndTime();
					// The full progress log is kept as details only for results other than
					// success, including a cancel.
					if (upgradeOperation.getResultCode() != Operation.RESULT_SUCCESS) {
						upgradeOperation.setDetails("\n" + progressReport.getText());
					}

					History.getInstance().writeUnitHistories();

					// Write progress messages to log file
					logFile.append("\n" + progressReport.getText());
					// The log file receives the whole progress text before it is stopped and
					// closed.
					logFile.stop();
					logFile.close();

					// Only one upgrade per session
					upgradeButton.setVisible(false);
					// Only one upgrade per dialog: the start buttons are hidden and Cancel becomes
					// OK.
					upgradeFromScriptButton.setVisible(false);
					if (importButton != null) importButton.setVisible(false);
					if (upgradeFromScriptButton != null) upgradeFromScriptButton.setVisible(false);

					cancelButton.setText("OK");
				}
			});
		}

		/**
		 * Whether or not an upgrade is in progress
		 * 
		 * @return true if upgrade is in progress, false otherwise
		 */
		public boolean isUpgradeInProgress() {
			// Reads the outer dialog's flag rather than state of its own.
			return upgradeInProgress;
		}
	}

	/**
	 * Upgrades from a script file picked by the operator, skipping the release checks made by the
	 * Upgrade button; only the module IDs in the file are shown before confirming.
	 */
	private class UpgradeFromScript implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent event) {
			// Select a script file
			UpgradeFileChooser dialog = new UpgradeFileChooser();
			String scriptFilename = dialog.getOpenFilename(owner);
			// A null name means the chooser was dismissed, and nothing changes.
			if (scriptFilename == null) return;

			// Build the upgrade file
			String installationName = Utils.getLastPathPart(scriptFilename);
			UpgradeFile upgradeFile = new UpgradeFile(scriptFilename);

			// The log is cleared so this run's messages start fresh.
			clearProgressMessages();
			upgradeFileLabel.setText(installationName);
			upgradeFileLabel.setToolTipText(scriptFilename);
			addProgressMessage("Upgrading from " + scriptFilename);
			StringBuilder builder = new StringBuilder();
			// Joins the module IDs as "ID=" followed by slash-separated IDs, for example "ID=A/B";
			// with no module IDs an empty line is logged.
			for (String moduleID : upgradeFile.getModuleIDs()) {
				if (builder.length() == 0) {
					builder.append("ID=");
				} else {
					builder.append("/");
				}
				builder.append(moduleID);
			}
			addProgressMessage(builder.toString());

			// Ask operator if they want to proceed
			if (JOptionPane.showConfirmDialog(owner, "Do you wish to upgrade from this script file?", "Upgrade from script",
					JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
				addProgressMessage("Upgrade Cancelled");
				return;
			}

			// For script upgrades the history records the full script path as the package name.
			packageName = scriptFilename;
			startUpgrade(scriptFilename);

		}

	}

	/**
	 * Modal alert shown while waiting for the unit to answer after an upgrade; getIdStr gives the
	 * ID string found, or null if the operator cancelled first.
	 */
	private class UnitDetectDialog extends JDialog {
		private RollCallElement unit;
		private JRCIdStr idStr;

		/**
		 * Creates a new UnitDetectDialog
		 */
		private UnitDetectDialog(RollCallElement unit) {
			// Document modality blocks the owner's window until the unit answers or Cancel is
			// pressed.
			super(UpgradeDialog.this.owner, "Alert", ModalityType.DOCUMENT_MODAL);

			this.unit = unit;

			JPanel panel = new JPanel(new BorderLayout(0, 16));
			setContentPane(panel);
			panel.add(new JLabel("<html>The unit has not come back online.<br>Trying to establish contact ..."), BorderLayout.NORTH);

			JProgressBar progressBar = new JProgressBar();
			progressBar.setIndeterminate(true);
			panel.add(progressBar, BorderLayout.CENTER);

			// Closing without an answer leaves idStr null, which the wrap-up reports as the unit
			// not coming back online.
			JButton closeButton = new JButton("Cancel");
			panel.add(closeButton, BorderLayout.SOUTH);
			closeButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {
					dispose();
				}

			});

			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			setLocationRelativeTo(UpgradeDialog.this.owner);
			pack();
		}

		/**
		 * Polls the unit once a second, starting after one second, on a timer thread. When an ID
		 * string arrives the timer stops and the dialog is disposed on the event dispatch thread.
		 * The modal super.setVisible call blocks until that dispose or Cancel, and the timer is
		 * then cancelled so polling stops in both cases.
		 */
		@Override
		public void setVisible(boolean visible) {
			// Poll the unit every second until it responds
			Timer timer = new Timer("UnitOnlineTimer");
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					idStr = UpgradeDialog.this.getIdStr(unit.getJAddress());
					if (idStr != null) {
						// A TimerTask may cancel its own timer; the current run finishes and no
						// further runs start.
						timer.cancel();

						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								dispose();
							}

						});
					}
				}

			}, 1000, 1000);

			super.setVisible(visible);
			timer.cancel();
		}

		/**
		 * Gets the unit's id string
		 * 
		 * @return id string or null if the unit was not found
		 */
		private JRCIdStr getIdStr() {
			// Written by the timer thread; read only after setVisible has returned.
			return idStr;
		}

	}

	/**
	 * Imports the unit's current software into the upgrade database on a background thread, then
	 * refreshes the release lists and re-enables the controls on the event dispatch thread.
	 */
	private class SaveCurrentUpgrade implements Runnable {
		private RollCallElement unit;
		private String hardwareVersion;

		/**
		 * Creates a new SaveCurrentUpgrade
		 * 
		 * @param unit
		 *            the unit to import
		 * @param hardwareVersion
		 *            hwver setting
		 */
		public SaveCurrentUpgrade(RollCallElement unit, String hardwareVersion) {
			// The hardware version is passed through to the importer so the stored installation
			// matches the later lookup by ID, version and hardware.
			this.unit = unit;
			this.hardwareVersion = hardwareVersion;
		}

		@Override
		public void run() {
			// Runs off the event dispatch thread; messages and progress go through the dialog's
			// thread-aware helpers and listener methods.
			addProgressMessage("Saving current software release " + unit.getUnitVersion());

			UpgradeImporter importer = new UpgradeImporter();
			importer.setUpgradeListener(UpgradeDialog.this);
			boolean importSuccess = false;
			try {
				// The importer reports progress through this dialog's UpgradeListener methods; a
				// false result and an interrupt are both logged as failures.
				importSuccess = importer.importUpgradeFromUnit(unit, hardwareVersion);
				if (importSuccess) {
					addProgressMessage("Software release imported");
				} else {
					addProgressMessage("Failed to import the current software release");
				}
			} catch (InterruptedException e1) {
				addProgressMessage("Failed to import the current software release - operation cancelled");
			}

			// Copied into a final local so the queued runnable can read it.
			final boolean finalImportSuccess = importSuccess;
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					if (finalImportSuccess) {
						// Try again - new installation should appear
						upgradeComboBox.setModel(new DefaultComboBoxModel(upgradeDatabase.getAvailableInstallations(unit
								.getUnitID())));

						if (upgradeTree != null) {
							upgradeTree.setModel(new DefaultTreeModel(upgradeDatabase.getSoftwareReleaseTreeModel()));
						}
					}

					// Re-enable buttons
					upgradeComboBox.setEnabled(true);
					upgradeButton.setEnabled(true);
					upgradeFromScriptButton.setEnabled(true);
					// After a successful import the button is hidden so the same release is not
					// imported twice; after a failure it is enabled for another try.
					if (importButton != null) {
						if (finalImportSuccess) {
							importButton.setVisible(false);
						} else {
							importButton.setEnabled(true);
						}
					}
					// Re-enabled here because both the import button and the save prompt disabled
					// them before starting this thread.
					upgradeChanged.setEnabled(true);
					upgradeAll.setEnabled(true);
				}

			});

			System.gc();
		}

	}

}
