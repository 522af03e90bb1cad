/*
 * Shows discovered units as a Swing tree and lets the user connect to them, disconnect from them
 * and act on them through context menus, keyboard and mouse. User actions such as connect,
 * disconnect, select and open-duplicate are turned into calls on every registered
 * NetworkTreeListener. Tree model events drive the other direction: changes, insertions and
 * removals of RollCallElement nodes become update, disconnect or disappeared notifications, and
 * factory data held by PostRestore is replayed onto units. A private ConnectionStatus, together
 * with the shared ConnectedList, gives each node a disconnected, connecting or connected state.
 * That state decides the node icon and label, which menu items are shown, and whether Enter or a
 * double click starts a connection. Unit renaming is done by a custom cell editor that writes the
 * new name back to the unit as a string command.
 */
package com.dallerio.controlapplet.ui.network;

import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.common.ExampleFileFilter;
import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.common.IconHandler;
import com.dallerio.controlapplet.rollcall.ManualConverter;
import com.dallerio.controlapplet.rollcall.RollCallUtils;
import com.dallerio.controlapplet.rollcall.backup.IdInfoEntry;
import com.dallerio.controlapplet.rollcall.backup.IdInfoLookup;
import com.dallerio.controlapplet.rollcall.backup.PostRestore;
import com.dallerio.controlapplet.rollcall.clients.FileClient;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.rollcall.template.TemplateCacher;
import com.dallerio.controlapplet.rollcall.template.TemplateDocument;
import com.dallerio.controlapplet.ui.ConnectedList;
import com.dallerio.controlapplet.ui.common.MessageDialog;
import com.dallerio.controlapplet.ui.common.OptionDialog;
import com.dallerio.controlapplet.ui.event.NetworkTreeListener;
import com.dallerio.controlapplet.ui.event.RestoreListener;
import com.dallerio.controlapplet.ui.filemanager.FileEntry;
import com.dallerio.controlapplet.ui.filemanager.FileManager;
import com.dallerio.controlapplet.ui.filemanager.FileTree;
import com.dallerio.controlapplet.ui.filemanager.KosFileTree;
import com.dallerio.controlapplet.ui.filemanager.LocalFileEntry;
import com.dallerio.controlapplet.ui.filemanager.RemoteFileEntry;
import com.dallerio.controlapplet.ui.filemanager.SosFileTree;
import com.dallerio.controlapplet.ui.licensing.UnitLicenseDialog;
import com.dallerio.controlapplet.ui.menudialogs.MenuViewWindow;
import com.dallerio.controlapplet.ui.menudialogs.PreferencesDialog;
import com.dallerio.controlapplet.ui.menudialogs.RestoreSelectDialog;
import com.dallerio.controlapplet.ui.menudialogs.SaveSelectDialog;
import com.dallerio.controlapplet.ui.menudialogs.UnitInfoDialog;
import com.dallerio.controlapplet.ui.menudialogs.UpgradeDialog;
import com.dallerio.controlapplet.ui.template.render.TemplatePanel;
import com.dallerio.library.io.ExtendedFile;
import com.dallerio.library.io.ExtendedFileOutputStream;
import com.dallerio.library.ui.filechooser.ExtendedFileChooser;
import com.dallerio.library.util.Utils;
import com.dallerio.rollcall.jrpclassset.JRPDLL;
import com.dallerio.rollcall.jrpclassset.JRPImplicitSession;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * NetworkTree is a tree based representation of the roll call entries.
 */
public class NetworkTree extends BasicNetworkTree implements RestoreListener {
    /**
     * Base value of the rename command; the cell editor adds the unit's port number to it to
     * choose the command it sends.
     */
    protected static int GATEWAY_UNIT_NAME_COMMAND = 0x4004;
    /**
     * The three control states are stored only through ConnectionStatus.setStatus and read back
     * through getStatus; the numbers themselves only need to differ.
     */
    private static int CONTROL_DISCONNECTED = 0;
    private static int CONTROL_CONNECTING = 1;
    private static int CONTROL_CONNECTED = 2;

    /**
     * Cache consulted by "Save XTPL File" to find the template for a unit's ID, command set, user
     * level and timestamp.
     */
    private TemplateCacher templateCacher = TemplateCacher.getInstance();

    private JPopupMenu treePopup;
    /**
     * Listeners are notified in the order they were added; addListener skips duplicates, so each
     * listener gets one call per event.
     */
    private final Vector<NetworkTreeListener> listeners = new Vector<>();

    /**
     * Set while select() changes the selection, so TreeSelectUnit does not report a programmatic
     * selection back to the listeners.
     */
    private boolean selectInProgress;

    // Popup menu items
    private JMenuItem cloneMenuItem;
    private JMenuItem remoteDisconnectMenuItem;
    private JMenuItem connectMenuItem;
    private JMenuItem disconnectMenuItem;
    private JMenuItem expandMenuItem;
    private JMenuItem collapseMenuItem;
    private JMenuItem saveMenuItem;
    private JMenuItem restoreMenuItem;
    private JMenuItem viewMenusetMenuItem;
    private JMenuItem unitInfoMenuItem;
    private JMenuItem unitManualMenuItem;
    private JMenuItem unitUpgradeMenuItem;
    private JMenuItem deleteCacheMenuItem;
    private JMenuItem licenseMenuItem;
    private JMenuItem refreshMenuItem;
    private JMenuItem editMenuItem;
    private JMenuItem fileManagerMenuItem;
    private JMenuItem xtplMenuItem;
    private JMenuItem downloadSetupMenuItem;
    private JMenuItem downloadTemplateMenuItem;
    private JMenuItem extractSetupMenuItem;
    private JMenuItem extractTemplateMenuItem;

    // Popup menu separators
    private JSeparator nonLeafSeparator;
    private JSeparator spigpiSeparator;
    private JSeparator connectedOnlySeparator;
    private JSeparator refreshSeparator;
    private JSeparator fileManagerSeparator;

    /**
     * Connections owned elsewhere in the application; it may be null until setConnectedList is
     * called, and ConnectionStatus checks for that.
     */
    private ConnectedList connectedList;

    /**
     * Tracks which units this tree has asked to connect and which have been reported connected;
     * the renderer, popup and key handlers all query it.
     */
    private ConnectionStatus connectionStatus = new ConnectionStatus();

    /**
     * NetworkTree constructor.
     */
    public NetworkTree() {
        super();
        // The custom renderer and editor below take over from the base class so that icons, labels
        // and renaming follow the connection state.
        setCellRenderer(new ThisTreeCellRenderer());
        setCellEditor(new ThisTreeCellEditor(this, null));
        // Editing must be enabled for startEditingAtPath from the "Edit Unit Name" item to work;
        // ThisTreeCellEditor.isCellEditable still limits which units can be renamed.
        setEditable(true);
        getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

        // Registering with the shared ToolTipManager is what makes Swing call
        // getToolTipText(MouseEvent) on this tree.
        ToolTipManager.sharedInstance().registerComponent(this);
        addTreeSelectionListener(new TreeSelectUnit());
        addMouseListener(new TreeDoubleClick());
        addKeyListener(new ThisKeyListener());
        // The popup menu and its items must exist before PopupListener is attached, because
        // maybeShowPopup sets their visibility directly.
        createTreePopup();
        // This second mouse listener works alongside TreeDoubleClick; each one reacts to different
        // mouse events.
        addMouseListener(new PopupListener());
        selectInProgress = false;
    }

    /**
     * Set the system connected list.
     * @param connectedList
     *
     */
    public void setConnectedList(ConnectedList connectedList) {
        // Until this is called, ConnectionStatus falls back to its own vectors, and the Disconnect
        // item would fail on a unit with no connected control client.
        this.connectedList = connectedList;
    }

    /**
     * Selects a treePath (does not handle treePath being null).
     *
     * @param   element    Unit to be selected.
     */
    public void select(RollCallElement element) {
        // A null element is ignored, so callers can pass a lookup result without checking it
        // first.
        if (element == null) {
            return;
        }
        // The flag is set for the duration of setSelectionPath because the selection listener runs
        // synchronously inside that call; clearing it afterwards restores normal reporting of user
        // selections.
        selectInProgress = true;
        setSelectionPath(getPath(element));
        selectInProgress = false;
    }

    /**
     * Mark a unit as disconnected.
     *
     * @param   element    Unit to be disconnected.
     */
    public void disconnected(RollCallElement element) {
        if (element == null) {
            return;
        }
        // Removes the unit from both the connecting and connected lists; repaint swaps its icon
        // and label back to the disconnected form.
        connectionStatus.setStatus(element, CONTROL_DISCONNECTED);
        repaint();
    }

    /**
     * Mark a unit as connected.
     *
     * @param   element    Unit to be connected.
     */
    public void connected(RollCallElement element) {
        // Moves the unit from connecting to connected; the unit otherwise stays in the connecting
        // state, with the loading icon, that connect() gave it.
        connectionStatus.setStatus(element, CONTROL_CONNECTED);
        repaint();
    }

    /**
     * Add a listener to the list (marked as synchronized).
     *
     * @param   listener    Listener to be added.
     */
    public synchronized void addListener(NetworkTreeListener listener) {
        // Duplicates are found with Vector.contains, which uses equals, so adding an equal
        // listener twice has no effect.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.addElement(listener);
    }

    /**
     * Remove a listener from the list (marked as synchronized).
     *
     * @param   listener    listener to be removed.
     */
    public synchronized void removeListener(NetworkTreeListener listener) {
        // Removing a listener that was never added leaves the list unchanged.
        listeners.removeElement(listener);
    }

    /**
     * Connect to a unit.
     *
     * @param   element    The unit to be connected.
     */
    public void connect(RollCallElement element) {
        // Only controllable units are marked connecting and passed to the listeners; other units
        // get an information dialog and their state does not change.
        if (element.isControllable) {
            // The state is set to connecting and the tree repainted before the listeners are
            // called, so the loading icon appears while they work.
            connectionStatus.setStatus(element, CONTROL_CONNECTING);
            repaint();
            fireUnitConnect(element);
        } else {
            new MessageDialog(owner, "INFORMATION", "This unit cannot be controlled", null);
        }
        // Focus is given back to the tree after the dialog or the listener calls, so keyboard
        // navigation keeps working.
        requestFocusInWindow();
    }

    /**
     * Disconnect from a unit.
     *
     * @param   element  Unit to be disconnected.
     */
    public void disconnect(RollCallElement element) {
        // Only asks the listeners to disconnect; the local state is cleared later, when
        // disconnected() is called for the unit.
        fireUnitDisconnect(element);
    }

    /**
     * Every fire method holds the vector's own lock while looping, which blocks addElement and
     * removeElement from other threads; a listener must not add or remove listeners from inside
     * its callback, as that changes the vector during the loop.
     */
    private void fireUnitConnect(RollCallElement element) {
        synchronized (listeners) {
            for (NetworkTreeListener listener : listeners) {
                listener.unitConnect(element);
            }
        }
    }

    /**
     * Called by the Disconnect items, by disconnect(), and by treeNodesChanged when a connected
     * unit's control server goes offline.
     */
    private void fireUnitDisconnect(RollCallElement element) {
        synchronized (listeners) {
            for (NetworkTreeListener listener : listeners) {
                listener.unitDisconnect(element);
            }
        }
    }

    /**
     * Sent from treeNodesChanged when a connecting or connected unit's node changes while its
     * control server is still busy or online.
     */
    private void fireUnitUpdate(RollCallElement element) {
        synchronized (listeners) {
            for (NetworkTreeListener listener : listeners) {
                listener.unitUpdate(element);
            }
        }
    }

    /**
     * Called by the selection listener for user selections only; select() hides its own selections
     * by setting selectInProgress.
     */
    private void fireUnitSelected(RollCallElement element) {
        synchronized (listeners) {
            for (NetworkTreeListener listener : listeners) {
                listener.unitSelect(element);
            }
        }
    }

    /**
     * Sent when a connecting or connected unit's node is removed from the model.
     */
    private void fireUnitDisappeared(RollCallElement element) {
        synchronized (listeners) {
            for (NetworkTreeListener listener : listeners) {
                listener.unitDisappeared(element);
            }
        }
    }

    /**
     * Sent by the "Open Duplicate" item for the selected unit.
     */
    private void fireOpenDuplicate(RollCallElement element) {
        synchronized (listeners) {
            for (NetworkTreeListener listener : listeners) {
                listener.openDuplicate(element);
            }
        }
    }

    /**
     * Builds the single-unit popup once; maybeShowPopup then changes the items' visibility and
     * enabled state for each click, so the order in which items are added here is the order they
     * appear.
     */
    private void createTreePopup() {
        treePopup = new JPopupMenu();
        expandMenuItem = new JMenuItem("Expand");
        expandMenuItem.setIcon(IconHandler.createIcon("expand_16.png"));
        expandMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Expand and Collapse work on the selection path, which maybeShowPopup has set to
                // the clicked node just before the menu opens.
                expandPath(getSelectionPath());
            }
        });
        treePopup.add(expandMenuItem);

        collapseMenuItem = new JMenuItem("Collapse");
        collapseMenuItem.setIcon(IconHandler.createIcon("collapse_16.png"));
        collapseMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                collapsePath(getSelectionPath());
            }
        });
        treePopup.add(collapseMenuItem);

        // This separator and the Expand and Collapse items are hidden for leaf nodes.
        nonLeafSeparator = new JPopupMenu.Separator();
        treePopup.add(nonLeafSeparator);

        // Offered only for a disconnected unit whose control server is busy; it asks the unit to
        // clear its implicit session.
        remoteDisconnectMenuItem = new JMenuItem("Remote Disconnect");
        remoteDisconnectMenuItem.setIcon(IconHandler.createIcon("RemoteDisconnect.png"));
        remoteDisconnectMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                String msg = "This action will disconnect another user from the unit";
                Object[] options = {"OK", "Cancel"};
                // The options are given as an array, so the return value is the index of the
                // chosen button: OK is 0, the same value as YES_OPTION, Cancel is 1, and closing
                // the dialog gives -1.
                int opt = JOptionPane.showOptionDialog(owner,
                    msg,
                    "Remote Disconnect",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    options,
                    options[1]);
                // Any answer other than OK, including closing the dialog, stops the action here.
                if (opt != JOptionPane.YES_OPTION) {
                    return;
                }

                RollCallElement element = (RollCallElement) getLastSelectedPathComponent();
                // Send the clear session request
            try {
                // The outcome is a boolean; false gives an error dialog, and an interrupted call
                // ends without one.
                boolean success = JRPImplicitSession.sendClearSession(
                    element.getJAddress(),
                    3,
                    1);
                if (!success) {
                    new MessageDialog(owner, "ERROR", "The remote disconnect failed", null);
                }
            } catch (InterruptedException e) {
            }
        }
    });
        treePopup.add(remoteDisconnectMenuItem);

        // Runs connect(), which itself checks that the unit is controllable.
        connectMenuItem = new JMenuItem("Connect");
        connectMenuItem.setIcon(IconHandler.createIcon("Connect.png"));
        connectMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                RollCallElement element = (RollCallElement) getLastSelectedPathComponent();
                connect(element);
            }
        });
        treePopup.add(connectMenuItem);

        disconnectMenuItem = new JMenuItem("Disconnect");
        disconnectMenuItem.setIcon(IconHandler.createIcon("Disconnect_16.png"));
        disconnectMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                RollCallElement element = (RollCallElement) getLastSelectedPathComponent();

                // A unit with a live control client is disconnected directly; otherwise the unit's
                // address is looked up in the connected list, and the connection found there is
                // disconnected instead.
                if (element.getControlMenuClient() != null && element.getControlMenuClient().isConnected()) {
                    disconnect(element);
                } else {
                    // Check to see if this unit is a gateway port
                    if (connectedList.hasConnection(element.getAddress())) {
                        // If it is get the gateway and disconnect it
                        disconnect(connectedList.getExistingConnection(element.getAddress()));
                    }
                }
            }
        });
        treePopup.add(disconnectMenuItem);

        editMenuItem = new JMenuItem("Edit Unit Name");
        editMenuItem.setIcon(IconHandler.createIcon("Edit.png"));
        editMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Editing is refused unless canEditName allows it; isCellEditable checks that, and
                // maybeShowPopup also disables this item in that case.
                startEditingAtPath(getSelectionPath());
            }
        });
        treePopup.add(editMenuItem);

        // Shown only when at least one setup or template item is visible for the unit.
        spigpiSeparator = new JPopupMenu.Separator();
        treePopup.add(spigpiSeparator);

        // Offered only for unit IDs 126, 127, 477 and 609; copies a local setup file to the unit
        // and then sends the unit's restart command.
        downloadSetupMenuItem = new JMenuItem("Download Setup");
        downloadSetupMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                RollCallElement element = (RollCallElement) getLastSelectedPathComponent();

                // Nothing happens for a missing selection or a unit that cannot be controlled.
                if (element == null || !element.isControllable) {
                    return;
                }

                ExampleFileFilter filter = new ExampleFileFilter();
                filter.addExtension("cfg");
                filter.setDescription("Setup file");

                // The chooser opens in the last setup directory used and is limited to one file at
                // a time.
                JFileChooser fileChooser = new ExtendedFileChooser(Configuration.getInstance().getLegacySetupPath());
                fileChooser.setFileFilter(filter);
                fileChooser.setMultiSelectionEnabled(false);
                fileChooser.setFileHidingEnabled(false);
                fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
                fileChooser.setApproveButtonText("OK");
                fileChooser.setDialogTitle("Select Setup File");
                int returnVal = fileChooser.showOpenDialog(owner);

                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    // The file's parent directory is saved, so the next download or extract opens
                    // in the same place.
                    Configuration.getInstance().setLegacySetupPath(fileChooser.getSelectedFile().getParent());

                    boolean success;
                    // IDs 126 and 127 take the SosFileTree path, which writes SETUP.CFG at the
                    // root; every other ID copies setup.cfg into the \flash\ directory through a
                    // KosFileTree.
                    if (element.getUnitID().equals("126") || element.getUnitID().equals("127")) {
                        success = downloadToSos(element, fileChooser.getSelectedFile(), "SETUP.CFG");

                    } else {
                        KosFileTree fileTree = new KosFileTree(element);
                        fileTree.setApplicationOwner(owner);
                        LocalFileEntry localDirectory = new LocalFileEntry(fileChooser.getSelectedFile());
                        FileClient fileClient = new FileClient(element);
                        // Describes the remote \flash\ directory so that copyTo has a target
                        // entry; the unit is not queried for this.
                        FileClient.FileInfo remoteDirectoryInfo = fileClient.new FileInfo("\\flash\\", 0, 0L, 16);
                        RemoteFileEntry remoteDirectory = new RemoteFileEntry(element.getJAddress(), "\\flash\\", remoteDirectoryInfo);
                        success = fileTree.copyTo(localDirectory, remoteDirectory, "setup.cfg");
                    }

                    // The restart command is sent only after a successful copy.
                    if (!success) {
                        return;
                    }

                    // Now reset the unit
                    IdInfoEntry entry = IdInfoLookup.getInstance().lookup(element.getUnitID());
                    // The restart command number comes from the IdInfoLookup entry for the unit's
                    // ID; writing 1 to it is the reset request.
                    int setupReloadCommand = entry.getRestartCmdNum();
                    try {
                        element.setNumericValue(setupReloadCommand, 1);
                    } catch (NetworkException e) {
                        // Only a NACK reply produces a warning; other network error codes and an
                        // interrupted call end without a message.
                        if (e.getErrorCode() == JRPDLL.ERRORCODENACK) {
                            JOptionPane.showMessageDialog(owner, "Failed to restart the unit", "Download Setup", JOptionPane.WARNING_MESSAGE);
                        }

                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        treePopup.add(downloadSetupMenuItem);

        // Offered for the same IDs as Download Setup; copies the setup file from the unit into a
        // local directory the user picks.
        extractSetupMenuItem = new JMenuItem("Extract Setup");
        extractSetupMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                RollCallElement element = (RollCallElement) getLastSelectedPathComponent();

                if (element == null || !element.isControllable) {
                    return;
                }

                ExampleFileFilter filter = new ExampleFileFilter();
                filter.addExtension("cfg");
                filter.setDescription("Setup file");

                JFileChooser fileChooser = new ExtendedFileChooser(Configuration.getInstance().getLegacySetupPath());
                fileChooser.setFileFilter(filter);
                fileChooser.setMultiSelectionEnabled(false);
                fileChooser.setFileHidingEnabled(false);
                // The user picks a directory, not a file, because the extracted file keeps the
                // name it has on the unit.
                fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
                fileChooser.setApproveButtonText("OK");
                fileChooser.setDialogTitle("Select Directory for extracted Setup File");
                int returnVal = fileChooser.showOpenDialog(owner);

                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    // The chosen directory itself is saved as the next starting point, not its
                    // parent as in Download Setup.
                    Configuration.getInstance().setLegacySetupPath(fileChooser.getSelectedFile().getPath());

                    boolean success;
                    // IDs 126 and 127 keep SETUP.CFG at the root (\); the other IDs keep setup.cfg
                    // in \flash\. extractFromUnit compares names without regard to case.
                    if (element.getUnitID().equals("126") || element.getUnitID().equals("127")) {
                        success = extractFromUnit(element, fileChooser.getSelectedFile(), "SETUP.CFG", "\\");

                    } else {
                        success = extractFromUnit(element, fileChooser.getSelectedFile(), "setup.cfg", "\\flash\\");
                    }

                    if (!success) {
                        JOptionPane.showMessageDialog(owner, "Failed to extract setup file", "Extract Setup File", JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
        });
        treePopup.add(extractSetupMenuItem);

        // Offered for unit IDs 127, 477 and 609; copies a local template zip to the unit, and no
        // restart follows.
        downloadTemplateMenuItem = new JMenuItem("Download Template");
        downloadTemplateMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                RollCallElement element = (RollCallElement) getLastSelectedPathComponent();

                if (element == null || !element.isControllable) {
                    return;
                }

                ExampleFileFilter filter = new ExampleFileFilter();
                filter.addExtension("zip");
                filter.setDescription("Template file");

                JFileChooser fileChooser = new ExtendedFileChooser(Configuration.getInstance().getLegacyTemplatePath());
                fileChooser.setFileFilter(filter);
                fileChooser.setMultiSelectionEnabled(false);
                fileChooser.setFileHidingEnabled(false);
                fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
                fileChooser.setApproveButtonText("OK");
                fileChooser.setDialogTitle("Select Template File");
                int returnVal = fileChooser.showOpenDialog(owner);

                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    // As with setups, the parent of the chosen file becomes the starting directory
                    // for the next template chooser.
                    Configuration.getInstance().setLegacyTemplatePath(fileChooser.getSelectedFile().getParent());

                    // ID 127 takes the SosFileTree path and writes TEMPLATE.ZIP at the root; the
                    // other IDs copy template.zip into \flash\.
                    if (element.getUnitID().equals("127")) {
                        downloadToSos(element, fileChooser.getSelectedFile(), "TEMPLATE.ZIP");

                    } else {
                        KosFileTree fileTree = new KosFileTree(element);
                        fileTree.setApplicationOwner(owner);
                        LocalFileEntry localDirectory = new LocalFileEntry(fileChooser.getSelectedFile());
                        FileClient fileClient = new FileClient(element);
                        FileClient.FileInfo remoteDirectoryInfo = fileClient.new FileInfo("\\flash\\", 0, 0L, 16);
                        RemoteFileEntry remoteDirectory = new RemoteFileEntry(element.getJAddress(), "\\flash\\", remoteDirectoryInfo);
                        // The result of the copy is not used; unlike Download Setup, no message or
                        // restart follows here.
                        fileTree.copyTo(localDirectory, remoteDirectory, "template.zip");
                    }
                }
            }
        });
        treePopup.add(downloadTemplateMenuItem);

        // Copies the template zip from the unit into a local directory; if no file with a matching
        // name is found, a warning is shown.
        extractTemplateMenuItem = new JMenuItem("Extract Template");
        extractTemplateMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                RollCallElement element = (RollCallElement) getLastSelectedPathComponent();

                if (element == null || !element.isControllable) {
                    return;
                }

                ExampleFileFilter filter = new ExampleFileFilter();
                filter.addExtension("zip");
                filter.setDescription("Template file");

                JFileChooser fileChooser = new ExtendedFileChooser(Configuration.getInstance().getLegacyTemplatePath());
                fileChooser.setFileFilter(filter);
                fileChooser.setMultiSelectionEnabled(false);
                fileChooser.setFileHidingEnabled(false);
                fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
                fileChooser.setApproveButtonText("OK");
                fileChooser.setDialogTitle("Select Directory for extracted Template File");
                int returnVal = fileChooser.showOpenDialog(owner);

                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    Configuration.getInstance().setLegacyTemplatePath(fileChooser.getSelectedFile().getPath());

                    boolean success;
                    // ID 127 looks for TEMPLATE.ZIP at the root; the other IDs look in \flash\ for
                    // template.zip.
                    if (element.getUnitID().equals("127")) {
                        success = extractFromUnit(element, fileChooser.getSelectedFile(), "TEMPLATE.ZIP", "\\");
                    } else {
                        success = extractFromUnit(element, fileChooser.getSelectedFile(), "template.zip", "\\flash\\");
                    }

                    if (!success) {
                        JOptionPane.showMessageDialog(owner, "Failed to extract template file", "Extract Template File", JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
        });
        treePopup.add(extractTemplateMenuItem);

        treePopup.addSeparator();

        // Opens UnitInfoDialog for the selected unit; the popup disables this item while the unit
        // is connecting.
        unitInfoMenuItem = new JMenuItem("Unit Info");
        unitInfoMenuItem.setIcon(IconHandler.createIcon("UnitInfo_16.png"));
        unitInfoMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                RollCallElement element = (RollCallElement) getLastSelectedPathComponent();
                new UnitInfoDialog(owner, element);
            }
        });
        treePopup.add(unitInfoMenuItem);

        // Turns the unit ID into a manual name with ManualConverter and opens it from the remote
        // or local location set in Configuration.
        unitManualMenuItem = new JMenuItem("Unit Manual");
        unitManualMenuItem.setIcon(IconHandler.createIcon("Manual_16.png"));
        unitManualMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                RollCallElement element = (RollCallElement) getLastSelectedPathComponent();
                String manualName = ManualConverter.getInstance().convert(element.getUnitID());
                // An empty name means no manual is known for this ID, so only an information
                // dialog is shown.
                if (manualName.equals("")) {
                    new OptionDialog(owner, "Unit Manual",
                        Dialog.ModalityType.DOCUMENT_MODAL).showMessage("The manual for this device is not available", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    try {
                        // The remote source opens the remote path plus the name in a browser. Any
                        // other value opens a local file.
                        if (Configuration.getInstance().getManualSource() == Configuration.MANUAL_REMOTE) {
                            Utils.openURLInBrowser(
                                Configuration.getInstance().getManualRemotePath() + manualName);
                        } else {
                            if (!File.separator.equals("/")) {
                                manualName = manualName.replace("/", "\\");
                            }
                            Utils.openFileInApplication(
                                Configuration.getInstance().getManualLocalPath() + manualName);
                        }
                    } catch (Exception exception) {
                        // Any failure to open the manual is shown with the unit ID, unit type and
                        // manual name, followed by the exception message.
                        String message =
                            "Unit ID: " + element.getUnitID() + "\n" +
                                "Unit Type: " + element.getUnitType() + "\n" +
                                "Manual name: " + manualName + "\n\n" +
                                exception.getMessage();
                        JOptionPane.showMessageDialog(owner,
                            message, "View Manual Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });

        treePopup.add(unitManualMenuItem);

        // Opens UpgradeDialog with this tree and the connected list; the item is hidden for units
        // whose IdInfoEntry has the FUGUE technology type.
        unitUpgradeMenuItem = new JMenuItem("Unit Upgrade");
        unitUpgradeMenuItem.setIcon(IconHandler.createIcon("Upgrade.png"));
        unitUpgradeMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                RollCallElement element = (RollCallElement) getLastSelectedPathComponent();
                new UpgradeDialog(owner, element, NetworkTree.this, connectedList);
            }
        });
        treePopup.add(unitUpgradeMenuItem);

        // Deletes cached template (.tpl) and menu (.mnu) files whose names contain the key
        // unitID_cmdSet, after the user confirms.
        deleteCacheMenuItem = new JMenuItem("Delete Cache");
        deleteCacheMenuItem.setIcon(IconHandler.createIcon("Delete.png"));
        deleteCacheMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                RollCallElement element = (RollCallElement) getLastSelectedPathComponent();
                String text = "Type=" + element.getUnitType() + "  ID=" + element.getUnitID() + "  CmdSet=" + element.getCmdSet();
                int confirm = JOptionPane.showConfirmDialog(owner,
                    "Do you wish to delete the cached template and menus for this unit type\n" + text,
                    "Delete Cache",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
                if (confirm == JOptionPane.YES_OPTION) {
                    {
                        // The key joins unit ID and command set with an underscore, e.g. ID 13
                        // with command set 2 gives "13_2"; any file name containing that text is
                        // deleted.
                        String key = element.getUnitID() + "_" + element.getCmdSet();

                        String templatePath = TemplateCacher.getInstance().getDefaultTemplateDirectory();
                        File templateDir = new ExtendedFile(templatePath);
                        if (!templateDir.exists()) return;
                        // Templates are in the TemplateCacher default directory and menus in
                        // "menucache" under the client home; each directory is filtered by
                        // extension with MyFileFilter.
                        File[] files = templateDir.listFiles(new MyFileFilter("tpl"));
                        int count = files.length;
                        if (count == 0) return;
                        for (int i = 0; i < count; i++) {
                            String name = files[i].getName();
                            // The boolean returned by delete is not checked, so a file that cannot
                            // be deleted is skipped without a message.
                            if (name.contains(key)) {
                                files[i].delete();
                            }
                        }

                        String menuPath = IOHandler.getClientHome() + "menucache" + File.separator;
                        File menuDir = new ExtendedFile(menuPath);
                        if (!menuDir.exists()) return;
                        files = menuDir.listFiles(new MyFileFilter("mnu"));
                        count = files.length;
                        if (count == 0) return;
                        for (int i = 0; i < count; i++) {
                            String name = files[i].getName();
                            if (name.contains(key)) {
                                files[i].delete();
                            }
                        }
                    }
                }
            }
        });
        treePopup.add(deleteCacheMenuItem);

        licenseMenuItem = new JMenuItem("Unit License");
        licenseMenuItem.setIcon(IconHandler.createIcon("LicenseInstaller.png"));
        licenseMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                RollCallElement element = (RollCallElement) getLastSelectedPathComponent();
                new UnitLicenseDialog(owner, element);
            }
        });
        treePopup.add(licenseMenuItem);

        connectedOnlySeparator = new JPopupMenu.Separator();
        treePopup.add(connectedOnlySeparator);

        // Opens MenuViewWindow for the selected unit; the item is shown only for connected units.
        viewMenusetMenuItem = new JMenuItem("View Menuset");
        viewMenusetMenuItem.setIcon(IconHandler.createIcon("Menuset_16.png"));
        viewMenusetMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                RollCallElement unit = (RollCallElement) getLastSelectedPathComponent();
                new MenuViewWindow(unit);

            }
        });
        treePopup.add(viewMenusetMenuItem);

        // Shown only for connected units; the listeners decide what opening a duplicate means.
        cloneMenuItem = new JMenuItem("Open Duplicate");
        cloneMenuItem.setIcon(IconHandler.createIcon("Duplicate_16.png"));
        cloneMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                RollCallElement element = (RollCallElement) getLastSelectedPathComponent();
                fireOpenDuplicate(element);
            }
        });
        treePopup.add(cloneMenuItem);

        // Save and Restore are shown only while the unit is connected; Restore passes this tree as
        // the RestoreListener, whose disconnectUnit callback goes to disconnect().
        saveMenuItem = new JMenuItem("Save");
        saveMenuItem.setIcon(IconHandler.createIcon("Save_16.png"));
        saveMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                RollCallElement element = (RollCallElement) getLastSelectedPathComponent();
                new SaveSelectDialog(owner, element);
            }
        });
        treePopup.add(saveMenuItem);

        restoreMenuItem = new JMenuItem("Restore");
        restoreMenuItem.setIcon(IconHandler.createIcon("Restore_16.png"));
        restoreMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                RollCallElement element = (RollCallElement) getLastSelectedPathComponent();
                new RestoreSelectDialog(owner, element, NetworkTree.this);
            }
        });
        treePopup.add(restoreMenuItem);

        refreshSeparator = new JPopupMenu.Separator();
        treePopup.add(refreshSeparator);

        // Asks every template panel of the selected unit to refresh its current page; an element
        // with no panels does nothing.
        refreshMenuItem = new JMenuItem("Refresh Page");
        refreshMenuItem.setIcon(IconHandler.createIcon("Refresh_16.png"));
        refreshMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                RollCallElement element = (RollCallElement) getLastSelectedPathComponent();
                for (TemplatePanel panel : element.getTemplatePanels()) {
                    panel.refreshCurrentPage();
                }
            }
        });
        treePopup.add(refreshMenuItem);

        fileManagerSeparator = new JPopupMenu.Separator();
        treePopup.add(fileManagerSeparator);

        // Only one FileManager per unit address: if one is open for the same JAddress it is
        // brought to the front; otherwise a new one is created.
        fileManagerMenuItem = new JMenuItem("File Manager");
        fileManagerMenuItem.setIcon(IconHandler.createIcon("FileManager.png"));
        fileManagerMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                RollCallElement element = (RollCallElement) getLastSelectedPathComponent();
                for (FileManager fileManager : FileManager.getFileManagers()) {
                    if (element.getJAddress().equals(fileManager.getUnit().getJAddress())) {
                        fileManager.toFront();
                        return;
                    }
                }
                new FileManager(element);
            }
        });
        treePopup.add(fileManagerMenuItem);

        // Writes the unit's cached template document as an indented XML file; the item is shown
        // only in persistent mode and only for controllable units.
        xtplMenuItem = new JMenuItem("Save XTPL File");
        xtplMenuItem.setIcon(IconHandler.createIcon("floppy_disk_blue.png"));
        xtplMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                RollCallElement unit = (RollCallElement) getLastSelectedPathComponent();
                String upgradeVersion = null;
                try {
                    // The timestamp is passed as the upgrade version of the cached template; if
                    // the call is interrupted, null is passed instead.
                    upgradeVersion = unit.getTimestamp();
                } catch (InterruptedException ie) {
                }
                // Check for template in cache
                TemplateDocument templateDocument = templateCacher.readTemplate(unit.getUnitID(), unit.getCmdSet(), unit.getUserLevel(), upgradeVersion);
                if (templateDocument == null) {
                    JOptionPane.showMessageDialog(owner, "Template not in cache", "Save XTPL File", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }

                // Get the path that was last saved to
                String xtplPath = Configuration.getInstance().getXtplTemplatePath();

                // Display the save dialog
                ExampleFileFilter filter = new ExampleFileFilter();
                filter.addExtension("xml");
                filter.setDescription("Xtpl File");
                JFileChooser fileChooser;
                // An empty saved path opens the chooser in its default directory; otherwise it
                // opens in the last XTPL directory used.
                if (xtplPath.equals("")) {
                    fileChooser = new ExtendedFileChooser();
                } else {
                    fileChooser = new ExtendedFileChooser(xtplPath);
                }

                // Set the default filename
                ExtendedFile file = new ExtendedFile(unit.getUnitID() + "_" + unit.getCmdSet() + ".xml");
                fileChooser.setSelectedFile(file);

                fileChooser.setFileFilter(filter);
                fileChooser.setMultiSelectionEnabled(false);
                fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                fileChooser.setFileHidingEnabled(false);
                fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
                fileChooser.setDialogTitle("Save XTPL File");
                fileChooser.setApproveButtonText("Save");
                int returnval = fileChooser.showSaveDialog(owner);

                if (returnval == JFileChooser.APPROVE_OPTION) {
                    // Update the path
                    Configuration.getInstance().setXtplTemplatePath(fileChooser.getSelectedFile().getParent());

                    File chosenFile = fileChooser.getSelectedFile();
                    // The ".xml" check ignores case, so "unit" becomes "unit.xml" but "UNIT.XML"
                    // is kept; the overwrite question uses this adjusted name.
                    if (chosenFile != null && !chosenFile.getPath().toLowerCase().endsWith(".xml")) {
                        chosenFile = new File(chosenFile.getPath() + ".xml");
                    }
                    if (chosenFile != null && chosenFile.exists()) {
                        String message = "File " + chosenFile.getName() + " already exists. Overwrite?";
                        int confirm = JOptionPane.showConfirmDialog(owner, message, "Save To", JOptionPane.YES_NO_OPTION);
                        if (confirm != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }

                    // Save the XTPL file
                    String path = fileChooser.getSelectedFile().getPath();
                    if (!path.toLowerCase().endsWith(".xml")) {
                        path = path + ".xml";
                    }
                    // Both streams are closed by try-with-resources; the document is written as
                    // UTF-8.
                    try (ExtendedFileOutputStream fileOut = new ExtendedFileOutputStream(path);
                         OutputStreamWriter outStreamWriter = new OutputStreamWriter(fileOut, StandardCharsets.UTF_8)) {
                        XMLOutputter outputter = new XMLOutputter();
                        // Pretty format with a two-space indent puts each element on its own line.
                        Format format = Format.getPrettyFormat();
                        format.setIndent("  ");
                        outputter.setFormat(format);
                        outputter.output(templateDocument, outStreamWriter);
                        outStreamWriter.close();
                    } catch (FileNotFoundException fnfe) {
                        JOptionPane.showMessageDialog(owner, "Failed to save XTPL file\n" + fnfe.getMessage(), "Save XTPL File", JOptionPane.ERROR_MESSAGE);
                    } catch (IOException ioe) {
                        JOptionPane.showMessageDialog(owner, "Failed to save XTPL file\n" + ioe.getMessage(), "Save XTPL File", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });
        treePopup.add(xtplMenuItem);
    }

    /**
     * Reports whether the cache directories hold a .tpl or .mnu file whose name contains
     * unitID_cmdSet; maybeShowPopup uses it to enable Delete Cache.
     */
    private boolean isCached(RollCallElement element) {

        // Uses the same key and substring match as the Delete Cache action, so the item is enabled
        // exactly for the files that action would delete.
        String key = element.getUnitID() + "_" + element.getCmdSet();

        String templatePath = TemplateCacher.getInstance().getDefaultTemplateDirectory();
        File templateDir = new ExtendedFile(templatePath);
        if (!templateDir.exists()) return false;
        File[] files = templateDir.listFiles(new MyFileFilter("tpl"));
        int count = files.length;
        if (count == 0) return false;
        for (int i = 0; i < count; i++) {
            String name = files[i].getName();
            if (name.contains(key)) {
                return true;
            }
        }

        String menuPath = IOHandler.getClientHome() + "menucache" + File.separator;
        File menuDir = new ExtendedFile(menuPath);
        if (!menuDir.exists()) return false;
        files = menuDir.listFiles(new MyFileFilter("mnu"));
        count = files.length;
        if (count == 0) return false;
        for (int i = 0; i < count; i++) {
            String name = files[i].getName();
            if (name.contains(key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies one local file to the unit's root directory under the name given as destination;
     * existing files are overwritten without asking. Returns the copy result.
     */
    private boolean downloadToSos(RollCallElement source, File localFile, String destination) {
        SosFileTree fileTree = new SosFileTree(source);
        fileTree.setApplicationOwner(owner);

        LocalFileEntry localDirectory = new LocalFileEntry(localFile);
        FileClient fileClient = new FileClient(source);

        // A root directory entry is built locally and set as the parent of the new file entry, so
        // the copy has a full remote path without listing the unit.
        FileClient.FileInfo rootDirectoryInfo = fileClient.new FileInfo("\\", 0, 0L, 16);
        RemoteFileEntry root = new RemoteFileEntry(source.getJAddress(), "\\", rootDirectoryInfo);

        // The new remote entry starts with zero size and zero time; the copy fills in the
        // contents.
        FileClient.FileInfo newFileInfo = fileClient.new FileInfo(destination, 0, 0L, 0);
        RemoteFileEntry remoteFile = new RemoteFileEntry(source.getJAddress(), destination, newFileInfo);
        remoteFile.setParent(root);

        return fileTree.copy(new LocalFileEntry[]{localDirectory}, remoteFile, FileTree.CopyMode.ALWAYS_OVERWRITE);
    }

    /**
     * Lists remotePath on the unit, finds the first file whose name equals remote (case ignored)
     * and copies it into localDirectory, asking before it overwrites. Returns false if the listing
     * is interrupted or no name matches.
     */
    private boolean extractFromUnit(RollCallElement source, File localDirectory, String remote, String remotePath) {
        FileTree fileTree = new FileTree();
        fileTree.setApplicationOwner(owner);
        LocalFileEntry localDirectoryEntry = new LocalFileEntry(localDirectory);
        FileClient fileClient = new FileClient(source);
        // The directory entry is built locally; getChildren on it is what contacts the unit.
        FileClient.FileInfo remoteDirectoryInfo = fileClient.new FileInfo(remotePath, 0, 0L, 16);
        RemoteFileEntry remoteDirectoryEntry = new RemoteFileEntry(source.getJAddress(), remotePath, remoteDirectoryInfo);
        try {
            for (FileEntry entry : remoteDirectoryEntry.getChildren()) {
                if (entry.getFilename().equalsIgnoreCase(remote)) {
                    // The copy entry uses the name as requested and the size, time and attributes
                    // reported by the unit; the size is cast to int.
                    FileClient.FileInfo newFileInfo = fileClient.new FileInfo(remote, (int) entry.getFileSize(), entry.getLastModified(), entry.getAttributes());
                    RemoteFileEntry remoteFileEntry = new RemoteFileEntry(source.getJAddress(), remote, newFileInfo);
                    remoteFileEntry.setParent(remoteDirectoryEntry);
                    // Only the first matching name is copied, and its result is returned right
                    // away.
                    return fileTree.copy(new FileEntry[]{remoteFileEntry}, localDirectoryEntry, FileTree.CopyMode.ASK_PERMISSION);
                }
            }
        } catch (InterruptedException ignore) {
            return false;
        }

        return false;
    }

    /**
     * Verifies whether the name of this unit may be edited. Modules are checked against the unit ID of their parent
     * unit.
     *
     * @param element The network tree unit to be tested
     */
    public boolean canEditName(RollCallElement element) {
        // Null, an element that is not a real unit, or a module with no parent unit gives false.
        if (element == null) return false;
        if (!RollCallUtils.isRealUnit(element)) return false;
        String type = element.getUnitID();
        // A module is judged by its parent unit's ID, e.g. a module under a unit with ID "232" may
        // be renamed even though the module's own ID is not in the list.
        if (RollCallUtils.isModule(element)) {
            RollCallElement parentUnit = element.getParentUnit();
            if (parentUnit == null) return false;
            type = parentUnit.getUnitID();
        }
        // Only the unit IDs listed in this chain allow renaming; an ID not listed gives false.
        if (type.equals("13")) {
            return true;
        } else if (type.equals("15")) {
            return true;
        } else if (type.equals("27")) {
            return true;
        } else if (type.equals("157")) {
            return true;
        } else if (type.equals("232")) {
            return true;
        } else if (type.equals("233")) {
            return true;
        } else if (type.equals("234")) {
            return true;
        } else if (type.equals("235")) {
            return true;
        } else if (type.equals("288")) {
            return true;
        } else if (type.equals("429")) {
            return true;
        } else if (type.equals("441")) {
            return true;
        } else if (type.equals("442")) {
            return true;
        } else if (type.equals("443")) {
            return true;
        } else if (type.equals("444")) {
            return true;
        } else if (type.equals("445")) {
            return true;
        } else if (type.equals("475")) {
            return true;
        }
        return false;
    }

    /**
     * Tooltip method (for each tree node).
     *
     * @param   event    Event that triggered the request.
     *
     * @return  The string of the tooltip.
     */
    public String getToolTipText(MouseEvent event) {
        // When the inherited table field is set, no tooltip is shown; otherwise the base class
        // supplies the text.
        if (table == null) {
            return super.getToolTipText(event);
        }
        return null;
    }

    /**
     * This method gets called when a nodes value changes.
     *
     * @param event Event that triggered the request.
     */
    @Override
    public void treeNodesChanged(TreeModelEvent event) {
        // The base class handles the event first; each changed child that is a RollCallElement is
        // then checked here.
        super.treeNodesChanged(event);
        Object[] children = event.getChildren();
        for (Object child : children) {
            if (child instanceof RollCallElement) {
                RollCallElement element = (RollCallElement) child;
                // Only units this tree considers connecting or connected produce update or
                // disconnect notifications.
                if (connectionStatus.getStatus(element) == CONTROL_CONNECTING || connectionStatus.getStatus(element) == CONTROL_CONNECTED) {
                    // A busy or online control server means the unit is still there, so listeners
                    // get an update; otherwise a connected unit is reported as disconnected, while
                    // a connecting unit gets no notification.
                    if (element.controlServerIsBusy || element.controlServerIsOnline) {
                        fireUnitUpdate(element);
                    } else {
                        // If it was connected then it must have gone down so treat it as a disconnect
                        if (connectionStatus.getStatus(element) == CONTROL_CONNECTED) {
                            fireUnitDisconnect(element);
                        }
                    }
                }

                // Restore active factory data to a controllable unit that has no control client
                if (element.getControlMenuClient() == null && element.isControllable) {
                    if (PostRestore.getInstance().hasActiveFactoryData(element.getAddress())) {
                        PostRestore.getInstance().restoreFactoryData(element);
                    }
                }
            }
        }
    }

    @Override
    public void treeNodesInserted(TreeModelEvent e) {
        // For each inserted unit with stored factory data, the data is activated; if the unit is
        // already controllable it is also restored now, otherwise that waits for treeNodesChanged.
        super.treeNodesInserted(e);
        Object[] children = e.getChildren();
        for (Object child : children) {
            if (child instanceof RollCallElement) {
                RollCallElement element = (RollCallElement) child;
                if (PostRestore.getInstance().hasFactoryData(element.getAddress())) {
                    if (element.isControllable) {
                        PostRestore.getInstance().activateFactoryData(element.getAddress());
                        PostRestore.getInstance().restoreFactoryData(element);
                    } else {
                        PostRestore.getInstance().activateFactoryData(element.getAddress());
                    }
                }
            }
        }
    }

    /**
     * Handle unit disappeared.
     *
     * @param event Event that triggered the request.
     */
    @Override
    public void treeNodesRemoved(TreeModelEvent event) {
        // Only connecting or connected units are reported as disappeared; removal of a
        // disconnected unit sends nothing.
        super.treeNodesRemoved(event);
        Object[] children = event.getChildren();
        for (Object child : children) {
            if (child instanceof RollCallElement) {
                RollCallElement element = (RollCallElement) child;
                if (connectionStatus.getStatus(element) == CONTROL_CONNECTING || connectionStatus.getStatus(element) == CONTROL_CONNECTED) {
                    fireUnitDisappeared(element);
                }
            }
        }
    }

    /**
     * Disconnect a unit.
     *
     * @param   element    Unit to be disconnected.
     */
    @Override
    public void disconnectUnit(RollCallElement element) {
        // Callback from the restore process; it goes through the same listener path as the
        // Disconnect item.
        disconnect(element);
    }

    /**
     * Accepts files whose names end with "." plus the extension; the match is case-sensitive, so
     * "13_2.tpl" matches "tpl" and "13_2.TPL" does not.
     */
    private class MyFileFilter implements FilenameFilter {
        private String extension;

        public MyFileFilter(String extension) {
            this.extension = extension;
        }

        public boolean accept(File directory, String filename) {
            return filename.endsWith("." + extension);
        }
    }

    /**
     * Enter connects the selected unit, under the same conditions as a double click.
     */
    private class ThisKeyListener extends KeyAdapter {
        public void keyPressed(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                // With no listeners there is nothing to do the connection, so the key is ignored.
                if (listeners.size() > 0) {
                    RollCallElement element = (RollCallElement) getLastSelectedPathComponent();
                    // Only a leaf in the disconnected state starts a connection; connect() then
                    // shows a message if the unit cannot be controlled.
                    if (element != null && element.isLeaf() && connectionStatus.getStatus(element) == CONTROL_DISCONNECTED) {
                        connect(element);
                    }
                }
            }
        }
    }

    /**
     * Reports user selections to the listeners and keeps focus on the tree.
     */
    private class TreeSelectUnit implements TreeSelectionListener {
        public void valueChanged(TreeSelectionEvent event) {
            // Ignore selection set through select()
            if (selectInProgress) {
                return;
            }

            // Only the last selected node is reported, even when several are selected.
            RollCallElement element = (RollCallElement) getLastSelectedPathComponent();
            if (element != null) {
                fireUnitSelected(element);
            }
            requestFocusInWindow();
        }
    }

    /**
     * A double click connects the selected leaf, under the same conditions as the Enter key.
     */
    private class TreeDoubleClick extends MouseAdapter {

        public void mouseClicked(MouseEvent event) {
            // The selection at the time of the click is used, not the node under the mouse; the
            // first click of the pair has already selected it.
            if (event.getClickCount() == 2) {
                if (listeners.size() > 0) {
                    RollCallElement element = (RollCallElement) getLastSelectedPathComponent();
                    if (element != null && element.isLeaf() && connectionStatus.getStatus(element) == CONTROL_DISCONNECTED) {
                        connect(element);
                    }
                }
            }
        }
    }

    /**
     * The popup trigger is checked on both press and release because platforms differ in which of
     * the two mouse events is the trigger.
     */
    private class PopupListener extends MouseAdapter {

        public void mouseClicked(MouseEvent event) {
        }

        public void mousePressed(MouseEvent event) {
            maybeShowPopup(event);
        }

        public void mouseReleased(MouseEvent event) {
            maybeShowPopup(event);
        }

        /**
         * With several nodes selected a small Connect or Disconnect menu is shown; with one or
         * none, the node under the mouse is selected and the full popup is set up for its state.
         */
        private void maybeShowPopup(MouseEvent event) {
            if (event.isPopupTrigger()) {
                TreePath[] selected = getSelectionPaths();
                // More than one selected path uses the group menu; a single selection falls
                // through to the per-node menu below.
                if (selected != null && selected.length > 1) {
                    int length = selected.length;
                    final ArrayList<RollCallElement> unitsConnectable = new ArrayList<RollCallElement>();
                    final ArrayList<RollCallElement> unitsDisconnectable = new ArrayList<RollCallElement>();
                    for (TreePath aSelected : selected) {
                        RollCallElement element = (RollCallElement) aSelected.getLastPathComponent();
                        // Every selected node is cast to RollCallElement, so multi-selection
                        // expects unit nodes only.
                        if (connectionStatus.getStatus(element) == CONTROL_CONNECTED || connectionStatus.getStatus(element) == CONTROL_CONNECTING) {
                            unitsDisconnectable.add(element);
                        } else if (connectionStatus.getStatus(element) == CONTROL_DISCONNECTED && element.isControllable && !element.controlServerIsBusy) {
                            unitsConnectable.add(element);
                        }
                    }
                    // A menu is shown only when every selected node is in one list; e.g. three
                    // selected with two connectable and one busy matches neither count, so no menu
                    // appears.
                    if (length == unitsConnectable.size()) {
                        JPopupMenu popupMenu = new JPopupMenu();
                        JMenuItem menuItem = new JMenuItem("Connect");
                        menuItem.setIcon(IconHandler.createIcon("Connect.png"));
                        menuItem.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent event) {
                                for (RollCallElement element : unitsConnectable) {
                                    connect(element);
                                }
                            }
                        });
                        popupMenu.add(menuItem);
                        popupMenu.show(event.getComponent(), event.getX(), event.getY());
                    } else if (length == unitsDisconnectable.size()) {
                        JPopupMenu popupMenu = new JPopupMenu();
                        JMenuItem menuItem = new JMenuItem("Disconnect");
                        menuItem.setIcon(IconHandler.createIcon("Disconnect.png"));
                        menuItem.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent event) {
                                // The wait cursor is shown while each disconnect request goes to
                                // the listeners, and is set back to the default afterwards.
                                owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                for (RollCallElement element : unitsDisconnectable) {
                                    disconnect(element);
                                }
                                owner.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            }
                        });
                        popupMenu.add(menuItem);
                        popupMenu.show(event.getComponent(), event.getX(), event.getY());
                    }
                } else {
                    // Select the tree path under the mouse
                    TreePath treePath = getPathForLocation(event.getX(), event.getY());
                    if (treePath == null) {
                        return;
                    }
                    // Clicks on nodes that are not RollCallElement show no menu.
                    if (treePath.getLastPathComponent() instanceof RollCallElement) {
                        // Set this as the selected path
                        setSelectionPath(treePath);

                        // The clicked node, now the selection, is the element every popup action
                        // reads through getLastSelectedPathComponent.
                        RollCallElement element = (RollCallElement) treePath.getLastPathComponent();

                        // Check to see if the unit can be renamed
                        editMenuItem.setEnabled(canEditName(element));

                        // Set the menu display states
                        if (connectionStatus.getStatus(element) == CONTROL_CONNECTED) {
                            // Connected: Open Duplicate, Disconnect, Save, Restore, View Menuset
                            // and Refresh are shown; Connect and Remote Disconnect are hidden.
                            cloneMenuItem.setVisible(true);
                            remoteDisconnectMenuItem.setVisible(false);
                            connectMenuItem.setVisible(false);
                            disconnectMenuItem.setVisible(true);
                            saveMenuItem.setVisible(true);
                            restoreMenuItem.setVisible(true);
                            viewMenusetMenuItem.setVisible(true);
                            refreshMenuItem.setVisible(true);
                            deleteCacheMenuItem.setEnabled(true);
                            connectedOnlySeparator.setVisible(true);
                            refreshSeparator.setVisible(true);
                        } else if (connectionStatus.getStatus(element) == CONTROL_CONNECTING) {
                            // While connecting, most actions are hidden or disabled, and the popup
                            // is shown right away; the later settings for upgrade, licensing, file
                            // manager and downloads are skipped for this state.
                            connectMenuItem.setEnabled(false);
                            editMenuItem.setEnabled(false);
                            unitInfoMenuItem.setEnabled(false);
                            unitUpgradeMenuItem.setEnabled(false);
                            deleteCacheMenuItem.setEnabled(false);
                            licenseMenuItem.setEnabled(false);
                            saveMenuItem.setVisible(false);
                            restoreMenuItem.setVisible(false);
                            viewMenusetMenuItem.setVisible(false);
                            refreshMenuItem.setVisible(false);
                            connectedOnlySeparator.setVisible(false);
                            refreshSeparator.setVisible(false);
                            fileManagerMenuItem.setVisible(false);
                            fileManagerSeparator.setVisible(false);
                            spigpiSeparator.setVisible(false);
                            xtplMenuItem.setVisible(false);
                            downloadSetupMenuItem.setVisible(false);
                            downloadTemplateMenuItem.setVisible(false);
                            extractSetupMenuItem.setVisible(false);
                            extractTemplateMenuItem.setVisible(false);
                            // Chooses Expand or Collapse from whether the first selected row is
                            // expanded.
                            if (isExpanded(getMinSelectionRow())) {
                                expandMenuItem.setVisible(false);
                                collapseMenuItem.setVisible(true);
                            } else {
                                expandMenuItem.setVisible(true);
                                collapseMenuItem.setVisible(false);
                            }
                            // Show the popup
                            treePopup.show(event.getComponent(), event.getX(), event.getY());
                            // Returning here keeps the later code from making hidden items visible
                            // again for a connecting unit.
                            return;
                        } else {
                            // Disconnected: Connect is shown, enabled only for controllable units,
                            // and the connected-only items are hidden.
                            cloneMenuItem.setVisible(false);
                            connectMenuItem.setVisible(true);
                            disconnectMenuItem.setVisible(false);
                            // Remote Disconnect is offered only when another session holds the
                            // unit's control server.
                            if (element.controlServerIsBusy) {
                                remoteDisconnectMenuItem.setVisible(true);
                            } else {
                                remoteDisconnectMenuItem.setVisible(false);
                            }
                            connectMenuItem.setEnabled(element.isControllable);
                            saveMenuItem.setVisible(false);
                            restoreMenuItem.setVisible(false);
                            viewMenusetMenuItem.setVisible(false);
                            refreshMenuItem.setVisible(false);
                            deleteCacheMenuItem.setEnabled(true);
                            connectedOnlySeparator.setVisible(false);
                            refreshSeparator.setVisible(false);
                        }

                        // Delete Cache is shown for controllable units and enabled only when
                        // isCached finds a matching file; this overrides the enabled state set in
                        // the branches above.
                        deleteCacheMenuItem.setVisible(element.isControllable);
                        // isCached lists the cache directories on disk each time the popup opens.
                        deleteCacheMenuItem.setEnabled(isCached(element));

                        unitInfoMenuItem.setVisible(true);
                        unitInfoMenuItem.setEnabled(true);
                        unitManualMenuItem.setVisible(true);

                        // The upgrade item is shown by default and licensing hidden by default,
                        // until the unit's IdInfoEntry says otherwise; a unit with no entry keeps
                        // these defaults.
                        boolean showUpgrade = true;
                        boolean showLicensing = false;

                        // Now check to see if we should disable the upgrade if this unit is no longer able to be upgraded
                        IdInfoEntry entry = IdInfoLookup.getInstance().lookup(element.getUnitID());
                        if (entry != null) {
                            // Units of the FUGUE technology type get no upgrade item.
                            if (entry.getTechnologyType() == IdInfoEntry.TechnologyType.FUGUE) {
                                showUpgrade = false;
                            }

                            // Licensing is offered when the entry lists at least one license type.
                            if (entry.getLicenseTypes().size() > 0) {
                                showLicensing = true;
                            }
                        }

                        // A visible Upgrade or License item is enabled only for controllable
                        // units.
                        if (showUpgrade) {
                            unitUpgradeMenuItem.setVisible(true);
                            unitUpgradeMenuItem.setEnabled(element.isControllable);
                        } else {
                            unitUpgradeMenuItem.setVisible(false);
                        }

                        if (showLicensing) {
                            licenseMenuItem.setVisible(true);
                            licenseMenuItem.setEnabled(element.isControllable);
                        } else {
                            licenseMenuItem.setVisible(false);
                        }

                        // Leaves have nothing to expand, so the expand items and their separator
                        // are hidden.
                        if (element.isLeaf()) {
                            expandMenuItem.setVisible(false);
                            collapseMenuItem.setVisible(false);
                            nonLeafSeparator.setVisible(false);
                        } else {
                            if (isExpanded(getMinSelectionRow())) {
                                expandMenuItem.setVisible(false);
                                collapseMenuItem.setVisible(true);
                            } else {
                                expandMenuItem.setVisible(true);
                                collapseMenuItem.setVisible(false);
                            }
                            nonLeafSeparator.setVisible(true);
                        }

                        // Only show the file manager and XTPL save in persistent mode
                        if (!Configuration.getInstance().isPersistentMode() && !PreferencesDialog.isTemporaryPersistentMode()) {
                            // Outside persistent mode, including the temporary persistent mode set
                            // in the preferences, the file manager and XTPL items are hidden for
                            // all units.
                            fileManagerMenuItem.setVisible(false);
                            fileManagerSeparator.setVisible(false);
                            xtplMenuItem.setVisible(false);
                        } else {
                            // In persistent mode these items follow the unit's controllable flag.
                            fileManagerMenuItem.setVisible(element.isControllable);
                            fileManagerSeparator.setVisible(element.isControllable);
                            xtplMenuItem.setVisible(element.isControllable);
                        }

                        // See if we need to show the download setup or download template options
                        spigpiSeparator.setVisible(false);
                        // Setup download and extract are offered for IDs 126, 127, 477 and 609;
                        // the action handlers then choose the file path for each ID.
                        if (element.getUnitID().equals("126") || element.getUnitID().equals("127") || element.getUnitID().equals("477") || element.getUnitID().equals("609")) {
                            spigpiSeparator.setVisible(true);
                            downloadSetupMenuItem.setVisible(true);
                            extractSetupMenuItem.setVisible(true);
                        } else {
                            downloadSetupMenuItem.setVisible(false);
                            extractSetupMenuItem.setVisible(false);
                        }

                        // Template items are offered for IDs 127, 477 and 609; 126 is left out
                        // here while it is included in the setup list.
                        if (element.getUnitID().equals("127") || element.getUnitID().equals("477") || element.getUnitID().equals("609")) {
                            spigpiSeparator.setVisible(true);
                            downloadTemplateMenuItem.setVisible(true);
                            extractTemplateMenuItem.setVisible(true);
                        } else {
                            downloadTemplateMenuItem.setVisible(false);
                            extractTemplateMenuItem.setVisible(false);
                        }

                        // Show the popup
                        treePopup.show(event.getComponent(), event.getX(), event.getY());
                    }
                }
            }
        }

    }

    /**
     * Holds the local connecting and connected lists; the shared ConnectedList can still report a
     * unit as connected when neither list holds it.
     */
    private class ConnectionStatus {
        /**
         * Both vectors compare elements with equals; setStatus removes the unit from one list
         * before adding it to the other, so connecting and connected are kept apart.
         */
        private Vector<RollCallElement> connectingUnits;
        private Vector<RollCallElement> connectedUnits;

        public ConnectionStatus() {
            connectingUnits = new Vector<RollCallElement>();
            connectedUnits = new Vector<RollCallElement>();
        }

        /**
         * A value other than the three states does nothing.
         */
        public void setStatus(RollCallElement element, int status) {
            if (status == CONTROL_CONNECTED) {
                connectingUnits.remove(element);
                connectedUnits.add(element);
            } else if (status == CONTROL_CONNECTING) {
                connectedUnits.remove(element);
                connectingUnits.add(element);
            } else if (status == CONTROL_DISCONNECTED) {
                // Disconnected removes the unit from both lists.
                connectedUnits.remove(element);
                connectingUnits.remove(element);
            }
        }

        /**
         * The order of checks decides the state: an address in the connected list first, then the
         * local connected list, then connecting, else disconnected.
         */
        public int getStatus(RollCallElement element) {
            // A unit reached through another connection is reported as connected even if setStatus
            // never marked it.
            if (connectedList != null) {
                if (connectedList.hasConnection(element.getAddress())) {
                    return CONTROL_CONNECTED;
                }
            }
            // e.g. a unit marked connecting whose address then shows up in the connected list is
            // reported as connected by the first check.
            if (connectedUnits.contains(element)) {
                return CONTROL_CONNECTED;
            }
            if (connectingUnits.contains(element)) {
                return CONTROL_CONNECTING;
            }
            return CONTROL_DISCONNECTED;
        }
    }

    /**
     * Draws each unit as its unit icon with a status icon added on, and a label that depends on
     * whether the unit is connected.
     */
    private class ThisTreeCellRenderer extends BasicNetworkTree.ThisTreeCellRenderer {

        private ThisTreeCellRenderer() {
            super();
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // The base renderer is called first so colours and selection painting are set before
            // the icon and text are replaced.
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            if (value instanceof RollCallElement) {
                RollCallElement element = (RollCallElement) value;
                // The unit icon depends on whether the node is expanded.
                ImageIcon unitIcon = getUnitIcon(element, expanded);
                ImageIcon statusIcon;
                // Connecting units show the Loading.gif image with white as the transparent colour
                // instead of the usual status icon.
                if (connectionStatus.getStatus(element) == CONTROL_CONNECTING) {
                    statusIcon = IconHandler.createTransparentIcon("Loading.gif", Color.WHITE);
                } else {
                    statusIcon = getStatusIcon(element);
                }
                // The two icons are combined into a single icon set on the label.
                ImageIcon displayIcon = IconHandler.addIcons(unitIcon, statusIcon);
                setIcon(displayIcon);
                // Connecting counts as connected for the label, so the text changes as soon as a
                // connection is requested.
                boolean connected = connectionStatus.getStatus(element) == CONTROL_CONNECTED || connectionStatus.getStatus(element) == CONTROL_CONNECTING;
                String nodeLabel = displayString(element, connected);
                setText(nodeLabel);
            }
            return this;
        }
    }

    /**
     * Renames a unit through a single text field limited to 19 characters; a finished edit is sent
     * to the unit as a string command, not stored in the tree model.
     */
    private class ThisTreeCellEditor extends DefaultTreeCellEditor {
        private JTextField editorComponent;

        /**
         * The length limit is also used for the field's column count; the preferred width is sized
         * from a 19-character string.
         */
        private final int maxLength = 19;

        private ThisTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer) {
            super(tree, renderer);
            // The new name is sent when editing stops; cancelling sends nothing.
            addCellEditorListener(new CellEditorListener() {
                public void editingStopped(ChangeEvent changeEvent) {
                    // The edited unit is taken from the selection, which matches the path "Edit
                    // Unit Name" starts editing at.
                    RollCallElement element = (RollCallElement) getLastSelectedPathComponent();
                    // The command is computed from the selected element's port before a module is
                    // swapped for its parent; e.g. port 3 gives 0x4004 + 3 = 0x4007.
                    int nameCommand = GATEWAY_UNIT_NAME_COMMAND + element.getJAddress().getPort();
                    String value = editorComponent.getText();
                    // A module's name is written through its parent unit, and an empty name is
                    // sent as it is; for other units an empty name becomes the unit type.
                    if (RollCallUtils.isModule(element)) {
                        element = element.getParentUnit();
                    } else {
                        if (value.isEmpty()) {
                            value = element.getUnitType();
                        }
                    }
                    try {
                        // An interrupted write is dropped without a message.
                        element.setStringValue(nameCommand, value);
                    } catch (InterruptedException e) {
                    }
                }

                public void editingCanceled(ChangeEvent changeEvent) {
                }
            });

            // The field is created once and used for every edit; getTreeCellEditorComponent fills
            // it with the current name each time.
            editorComponent = new JTextField(maxLength);
            // Size the text field to fit a name of the maximum length
            FontMetrics fm = getFontMetrics(editorComponent.getFont());

            // Measured with a wide glyph so that any 19-character name fits without scrolling; 4
            // pixels are added to the font height for the border.
            int nameWidth = fm.stringWidth("WWWWWWWWWWWWWWWWWWW");
            int height = fm.getHeight() + 4;
            editorComponent.setPreferredSize(new Dimension(nameWidth, height));

            // Handle enter/escape and limit the name length
            editorComponent.addKeyListener(new KeyAdapter() {
                // Enter commits and Escape cancels, calling the editor's own stop and cancel
                // methods.
                public void keyPressed(KeyEvent keyEvent) {
                    // Allow the enter key also to stop editing
                    if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
                        stopCellEditing();
                    } else if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        cancelCellEditing();
                    }
                }

                // The limit is applied after each key release, so pasted or typed text longer than
                // 19 characters is cut to its first 19, e.g. 25 characters become the first 19.
                public void keyReleased(KeyEvent keyEvent) {
                    String text = editorComponent.getText();
                    int length = text.length();
                    if (length > maxLength) {
                        editorComponent.setText(text.substring(0, maxLength));
                        return;
                    }
                }
            });
        }

        /**
         * Mouse-started edits pass an event and are refused; only a call with a null event, as
         * from startEditingAtPath, is checked against canEditName.
         */
        public boolean isCellEditable(EventObject event) {
            //
            // Only allow editing started programmatically, and only for units whose name can be edited
            //
            if (event == null) {
                // The selected unit is used because the edit item always starts editing at the
                // selection path.
                RollCallElement element = (RollCallElement) getLastSelectedPathComponent();
                return canEditName(element);
            }
            return false;
        }

        /**
         * The edited text is returned as typed; the cell editor listener sends it to the unit.
         */
        public Object getCellEditorValue() {
            return editorComponent.getText();
        }

        /**
         * The field starts with the current name of the selected unit rather than the node value
         * passed in.
         */
        public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
            RollCallElement element = (RollCallElement) getLastSelectedPathComponent();
            // Port servers start with their full unit name; other units start with the plain unit
            // name.
            if (element.isPortServer()) {
                editorComponent.setText(element.getFullUnitName());
            } else {
                editorComponent.setText(element.getUnitName());
            }
            return editorComponent;
        }
    }

}
