/*
 * Shows the saved device groups as tabs in a drag-and-drop tabbed pane, each tab a Group titled
 * with its name, under a toolbar that adds, removes, edits, connects, exports and imports them.
 * The constructor parses the groups XML file under the client home into tabs. After that, each tab
 * added or removed rewrites that file through save(), and edits call save() directly. The loading
 * flag turns save() into a no-op while a file is being parsed, so a load or import writes once
 * rather than once per tab. The inner toolbar and editor dialog act directly on the shared tabbed
 * pane.
 */
package com.dallerio.controlapplet.ui.groups;

import com.dallerio.controlapplet.common.ExampleFileFilter;
import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.common.IconHandler;
import com.dallerio.controlapplet.common.IconImages;
import com.dallerio.controlapplet.ui.ConnectedList;
import com.dallerio.controlapplet.ui.MainPanel;
import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.controlapplet.ui.network.NetworkTree;
import com.dallerio.controlapplet.ui.template.display.WindowedView;
import com.dallerio.library.io.ExtendedFile;
import com.dallerio.library.io.ExtendedFileOutputStream;
import com.dallerio.library.ui.button.ToolButton;
import com.dallerio.library.ui.filechooser.ExtendedFileChooser;
import com.dallerio.library.ui.tabbedpane.DnDTabbedPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Both inner classes reach the tabbed pane, the loading flag and the private helpers here through
 * the enclosing instance, so no references need to be passed to them.
 */
public class GroupManager extends JPanel implements IconImages
{
    // Configuration File Definitions
    private static String groupsRoot = IOHandler.getClientHome() + "groups";
    /**
     * Saved groups live at groupsRoot + File.separator + groupsFilename; the constructor reads
     * this path and every save() rewrites it.
     */
    private static String groupsFilename = "groups.xml";
    /**
     * Document layout: one groups root holding group elements, each holding unit elements; import
     * expects this same shape, so both single-group and all-group exports can be read back.
     */
    private static final String GROUPS_ELEMENT = "groups";
    private static final String GROUP_ELEMENT = "group";
    private static final String UNIT_ELEMENT = "unit";

    /**
     * Attributes of a group element; the handle and window arrangement are written as decimal
     * strings and the autoconnect flag as true or false.
     */
    private static final String GROUP_HANDLE_ATTRIBUTE = "handle";
    private static final String GROUP_NAME_ATTRIBUTE = "name";
    private static final String GROUP_AUTOCONNECT_ATTRIBUTE = "autoconnect";
    private static final String GROUP_NET_ADDRESS_ATTRIBUTE = "net_address";
    private static final String WINDOW_ARRANGEMENT_ATTRIBUTE = "window_arrangement";

    /**
     * Attributes of a unit element; NAME_ATTRIBUTE has the same value as GROUP_NAME_ATTRIBUTE but
     * is read only from unit elements, so the two never collide.
     */
    private static final String ADDRESS_ATTRIBUTE = "address";
    private static final String ID_ATTRIBUTE = "id";
    private static final String TYPE_ATTRIBUTE = "type";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String CMDSET_ATTRIBUTE = "cmdset";
    private static final String TIMESTAMP_ATTRIBUTE = "timestamp";

    // Program controls
    MainPanel mainPanel;
    NetworkTree networkTree;
    ConnectedList connectedList;
    private GroupsToolBar groupsToolBar;
    /**
     * Holds one Group per tab; tab titles double as group names for duplicate checks, and tab
     * order is the order groups are saved and exported.
     */
    private DnDTabbedPane groups;
    /**
     * While true, save() does nothing; it is raised during the initial load and during an import,
     * and lowered afterwards.
     */
    private boolean loading;

    /**
     * Builds the UI, then loads saved groups before any listener is registered, so the initial
     * load neither saves the file nor runs a status check for each tab it adds.
     */
    public GroupManager(MainPanel mp, NetworkTree nt, ConnectedList cl)
    {

        mainPanel = mp;
        networkTree = nt;
        connectedList = cl;

        setLayout(new BorderLayout());
        groups = new DnDTabbedPane();
        // The toolbar must exist before parseXML runs, because each parsed group calls
        // buttonStateCheck on it.
        groupsToolBar = new GroupsToolBar();
        add(groupsToolBar, BorderLayout.NORTH);
        add(groups, BorderLayout.CENTER);
        loading = true;

        // Load any saved groups
        Element e = readXMLFile(groupsRoot + File.separator + groupsFilename);
        // A null root means the file is missing or failed to parse; in either case no groups are
        // loaded, and the directory is created only if it is absent.
        if (e != null)
        {
            parseXML(e);
        }
        else
        {
            // If any errors, just make sure the directory exists
            File f = new ExtendedFile(groupsRoot);
            // Creating the directory lets the first later save() open its output file there.
            if (!f.exists())
            {
                f.mkdirs();
            }
        }
        loading = false;

        // Switching tabs refreshes the status of the newly selected group; the null check covers
        // the pane having no selection, for example after its last tab is removed.
        groups.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                Group curPanel = (Group) groups.getSelectedComponent();
                if (curPanel != null)
                    curPanel.checkStatus();
            }
        });

        // Any tab added or removed rewrites the file unless loading is set; a rename changes no
        // components, so the edit button calls save() itself.
        groups.addContainerListener(new ContainerListener()
        {
            public void componentAdded(ContainerEvent e)
            {
                save();
            }

            public void componentRemoved(ContainerEvent e)
            {
                save();
            }
        });
    }

    /**
     * Returns a new Vector in tab order on each call; adding to it or removing from it does not
     * change the tabs.
     */
    public Vector<Group> getGroups()
    {
        Vector<Group> groupList = new Vector<Group>();
        for (int i = 0; i < groups.getTabCount(); i++)
        {
            groupList.add((Group) groups.getComponentAt(i));
        }
        return groupList;
    }

    /**
     * Connects the group's units before bringing its tab forward; the group must already be a tab,
     * because JTabbedPane.setSelectedComponent rejects a component it does not hold.
     */
    public void open(Group unselectedGroup)
    {
        unselectedGroup.connect();
        groups.setSelectedComponent(unselectedGroup);
    }

    /**
     * Serialises every tab through createDocument() and overwrites the groups file; write errors
     * are only printed.
     */
    public void save()
    {
        if ( !loading )
        {
            writeXMLFile(groupsRoot + File.separator + groupsFilename, createDocument());
        }
    }

    /**
     * Asks every group to refresh its status, not just the selected one.
     */
    public void checkStatus()
    {
        for (int i = 0; i < groups.getTabCount(); i++)
        {
            Group g = (Group) groups.getComponentAt(i);
            g.checkStatus();
        }
    }

    /**
     * Returns one more than the largest handle in use, so the result never matches an existing
     * tab: handles 0, 3 and 5 give 6, and an empty pane gives 0. Gaps left by removed groups are
     * not reused.
     */
    private int createHandle()
    {
        // Compute a Unique Handle to use for the next group
        int maxHandle = -1;

        for (int i = 0; i < groups.getTabCount(); i++)
        {
            Group g = (Group) groups.getComponentAt(i);
            if (g.getHandle() > maxHandle)
                maxHandle = g.getHandle();
        }

        return maxHandle + 1;
    }

    /**
     * Compares tab titles exactly and case-sensitively, so Lab and lab count as different names.
     */
    private boolean nameExists(String name)
    {
        for (int i = 0; i < groups.getTabCount(); i++)
        {
            if (groups.getTitleAt(i).equals(name))
                return true;
        }
        return false;
    }

    /**
     * Linear scan over the tabs; parseXML uses it to detect a handle already held by an existing
     * tab or by a group added earlier from the same file.
     */
    private boolean handleExists(int handle)
    {
        for (int i = 0; i < groups.getTabCount(); i++)
        {
            Group g = (Group) groups.getComponentAt(i);
            if (g.getHandle() == handle)
                return true;
        }
        return false;
    }

    /**
     * Returns the root element of the named file, or null when the file does not exist or cannot
     * be read or parsed; callers treat both cases the same way.
     */
    private Element readXMLFile(String filename)
    {
        File f = new ExtendedFile(filename);
        if (!f.exists())
            return null;

        SAXBuilder builder = new SAXBuilder();
        // Do not resolve external entities from the file
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try
        {
            // The whole file is built in memory, and only its root element is handed back to the
            // caller.
            Document doc = builder.build(f);
            return doc.getRootElement();
        }
        catch (JDOMException e)
        {
            // Parse and read failures are only printed; the null returned below tells the caller
            // that nothing was loaded.
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adds one tab per group element of root, in file order, and checks each one against tabs
     * already present. When an import shares names with existing tabs, those groups are skipped,
     * with one error dialog for each.
     */
    private void parseXML(Element root)
    {
        for (Element e : (List<Element>) root.getChildren(GROUP_ELEMENT) )
        {
            ArrayList<Unit> units = new ArrayList<Unit>();

            // Get Group Parameters
            int handle = Integer.parseInt(e.getAttributeValue(GROUP_HANDLE_ATTRIBUTE));
            // Name and network address are taken as they are; the name becomes the tab title.
            String name = (e.getAttributeValue(GROUP_NAME_ATTRIBUTE));
            // A missing or non-numeric window_arrangement falls back to STACK, because
            // Integer.parseInt throws NumberFormatException for both null and text such as abc.
            int window_arrangement;
            try
            {
                window_arrangement = Integer.parseInt(e.getAttributeValue(WINDOW_ARRANGEMENT_ATTRIBUTE));
            }
            catch (java.lang.NumberFormatException NFE)
            {
                window_arrangement = WindowedView.STACK;
            }
            // Any value equal to true ignoring case, such as TRUE, turns autoconnect on; other
            // values turn it off.
            Boolean autoconnect = (e.getAttributeValue(GROUP_AUTOCONNECT_ATTRIBUTE).equalsIgnoreCase("true"));
            String net_address = (e.getAttributeValue(GROUP_NET_ADDRESS_ATTRIBUTE));

            // Get the Units for this Group
            for ( Element ee : (List<Element>) e.getChildren(UNIT_ELEMENT))
            {
                // Get unit parameters
                String addr = (ee.getAttributeValue(ADDRESS_ATTRIBUTE));
                String id = (ee.getAttributeValue(ID_ATTRIBUTE));
                String type = (ee.getAttributeValue(TYPE_ATTRIBUTE));
                String unitName = (ee.getAttributeValue(NAME_ATTRIBUTE));
                String cmdset = (ee.getAttributeValue(CMDSET_ATTRIBUTE));
                String timestamp = (ee.getAttributeValue(TIMESTAMP_ATTRIBUTE));

                // Unit attributes are passed through as strings without checks; an absent
                // attribute arrives as null from getAttributeValue.
                units.add(new Unit(addr, id, type, unitName, cmdset, timestamp));
            }

            // Sanity checks on the group
            if (nameExists(name))
            {
                // A duplicate name skips the whole group, units included, after telling the user;
                // the loop then moves on to the next group element.
                JOptionPane.showMessageDialog(this, "A group with name " + name + " already exists.", "Add Group", JOptionPane.ERROR_MESSAGE);
                continue;
            }

            // Handle clashes are repaired silently: if the tabs hold handles 2 and 4 and the file
            // gives 2, the group gets 5.
            if (handleExists(handle))
                handle = createHandle();

            Group newGroup = new Group(this, handle, name, window_arrangement, units, autoconnect, net_address);
            groups.addTab(name, newGroup);
            // Each added group is selected in turn, so the last one parsed ends up showing.
            groups.setSelectedComponent(newGroup);
            // Enables the selection-based buttons once at least one tab exists.
            groupsToolBar.buttonStateCheck();
        }
    }

    /**
     * Writes every tab in pane order; the attributes mirror the ones parseXML reads back, with
     * autoconnect as lowercase true or false so the case-insensitive test matches.
     */
    private Document createDocument()
    {
        Element root = new Element(GROUPS_ELEMENT);

        for (int i = 0; i < groups.getTabCount(); i++)
        {
            Element groupElement = new Element(GROUP_ELEMENT);
            Group g = (Group) groups.getComponentAt(i);

            groupElement.setAttribute(GROUP_HANDLE_ATTRIBUTE, String.valueOf(g.getHandle()));
            groupElement.setAttribute(GROUP_NAME_ATTRIBUTE, g.getGroupName());
            groupElement.setAttribute(WINDOW_ARRANGEMENT_ATTRIBUTE, String.valueOf(g.getWindowArrangement()));
            groupElement.setAttribute(GROUP_AUTOCONNECT_ATTRIBUTE, ((g.isAutoconnect()) ? "true" : "false"));
            groupElement.setAttribute(GROUP_NET_ADDRESS_ATTRIBUTE, g.getNetAddress());

            // Build list of Units
            for (Unit unit : g.getUnits())
            {
                Element unitElement = new Element(UNIT_ELEMENT);
                unitElement.setAttribute(ADDRESS_ATTRIBUTE, unit.address);
                unitElement.setAttribute(ID_ATTRIBUTE, unit.id);
                unitElement.setAttribute(TYPE_ATTRIBUTE, unit.type);
                unitElement.setAttribute(NAME_ATTRIBUTE, unit.name);
                unitElement.setAttribute(CMDSET_ATTRIBUTE, unit.cmdSet);
                unitElement.setAttribute(TIMESTAMP_ATTRIBUTE, unit.getTimestamp());
                groupElement.addContent(unitElement);
            }
            root.addContent(groupElement);
        }
        return new Document(root);
    }

    /**
     * Same layout as the full document, but with only the given group under the groups root, so
     * the exported file can be read back through the import button.
     */
    private Document createDocument( Group g )
    {
        Element root = new Element(GROUPS_ELEMENT);

        Element groupElement = new Element(GROUP_ELEMENT);

        groupElement.setAttribute(GROUP_HANDLE_ATTRIBUTE, String.valueOf(g.getHandle()));
        groupElement.setAttribute(GROUP_NAME_ATTRIBUTE, g.getGroupName());
        groupElement.setAttribute(WINDOW_ARRANGEMENT_ATTRIBUTE, String.valueOf(g.getWindowArrangement()));
        groupElement.setAttribute(GROUP_AUTOCONNECT_ATTRIBUTE, ((g.isAutoconnect()) ? "true" : "false"));
        groupElement.setAttribute(GROUP_NET_ADDRESS_ATTRIBUTE, g.getNetAddress());

        // Build list of Units
        for (Unit unit : g.getUnits())
        {
            Element unitElement = new Element(UNIT_ELEMENT);
            unitElement.setAttribute(ADDRESS_ATTRIBUTE, unit.address);
            unitElement.setAttribute(ID_ATTRIBUTE, unit.id);
            unitElement.setAttribute(TYPE_ATTRIBUTE, unit.type);
            unitElement.setAttribute(NAME_ATTRIBUTE, unit.name);
            unitElement.setAttribute(CMDSET_ATTRIBUTE, unit.cmdSet);
            unitElement.setAttribute(TIMESTAMP_ATTRIBUTE, unit.getTimestamp());
            groupElement.addContent(unitElement);
        }
        root.addContent(groupElement);

        return new Document(root);
    }

    /**
     * Writes the document as two-space-indented UTF-8 XML; open and write failures are printed
     * rather than thrown, so callers cannot tell whether the write succeeded.
     */
    private void writeXMLFile(String filename, Document xmlDoc)
    {
        OutputStream outFile = null;
        try
        {
            outFile = new ExtendedFileOutputStream(filename);
            // The writer's UTF-8 matches the encoding set on the format below, so the XML
            // declaration agrees with the bytes actually written.
            Writer outStr = new OutputStreamWriter(outFile, "UTF-8");

            XMLOutputter outputter = new XMLOutputter();
            Format format = Format.getPrettyFormat();
            format.setIndent("  ");                          // Specify a 2-space indent
            format.setEncoding("UTF-8");                     // Formats for UTF-8
            outputter.setFormat(format);
            outputter.output(xmlDoc, outStr);
            // Closing the writer flushes the characters it still buffers into the file; closing
            // only the underlying stream in finally would lose them.
            outStr.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs on every path, so the file handle is released even when output fails partway
            // through.
            if (outFile != null)
            {
                try
                {
                    outFile.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Toolbar of group actions; buttons that depend on there being tabs are fields so that
     * buttonStateCheck can enable or disable them, while the add button is a local because it is
     * never disabled.
     */
    private class GroupsToolBar extends JToolBar
    {
        ToolButton removeButton;
        ToolButton editButton;
        ToolButton connectButton;
        ToolButton disconnectButton;
        ToolButton refreshButton;
        ToolButton groupExportButton;
        ToolButton exportButton;
        ToolButton importButton;

        /**
         * Shared by the three file dialogs, so each one opens where the last one was approved; it
         * is updated even if an overwrite is then declined.
         */
        String lastSelectedPath = "";

        private GroupsToolBar()
        {
            super();

            setName("Groups ToolBar");
            setFloatable(false);
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setRollover(true);

            //
            // Add Group Button -----------------------
            //
            ToolButton addButton = new ToolButton();
            addButton.setIcon(IconHandler.createIcon("GroupAdd.png"));
            addButton.setToolTipText("Add new Group");
            addButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The default name counts existing tabs: with two tabs it is Group3. It can
                    // still clash with a renamed group, and the editor's OK check rejects that.
                    String name = "Group" + (groups.getTabCount() + 1);
                    // The group gets a fresh handle but is added as a tab only if the editor
                    // closes without being cancelled.
                    Group g = new Group(GroupManager.this, createHandle(), name, WindowedView.STACK, null);
                    GroupEditor g_edit = new GroupEditor(g, "Add Group");
                    // The editor is modal and its constructor blocks until it closes, so the
                    // cancel flag is final here; adding the tab fires componentAdded, which saves.
                    if (!g_edit.isCancelled())
                    {
                        groups.addTab(g.getGroupName(), g);
                        groups.setSelectedComponent(g);
                        buttonStateCheck();
                    }
                }
            });

            //
            // Remove Group Button --------------------
            //
            removeButton = new ToolButton();
            removeButton.setIcon(IconHandler.createIcon("GroupRemove.png"));
            removeButton.setToolTipText("Remove selected Group");
            removeButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The button is enabled only while tabs exist, so a selected index is present
                    // here; the tab title is the group's name.
                    String name = groups.getTitleAt(groups.getSelectedIndex());
                    int choice = JOptionPane.showConfirmDialog(GroupManager.this, "Do you wish to permanently remove " + name, "Group Delete", JOptionPane.YES_NO_OPTION);
                    if (choice == JOptionPane.YES_OPTION)
                    {
                        Group selected = (Group) groups.getSelectedComponent();
                        // The group's own remove() runs while it is still a tab; removing the tab
                        // then fires componentRemoved, which saves the shortened list.
                        selected.remove();
                        groups.remove(selected);
                        buttonStateCheck();
                    }
                }
            });

            //
            // Edit Group Button ----------------------
            //
            editButton = new ToolButton();
            editButton.setIcon(IconHandler.createIcon("GroupEdit.png"));
            editButton.setToolTipText("Edit selected Group");
            editButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Edits in place; because the dialog is modal, the retitle and save run only
                    // after it closes, and after a cancel they rewrite the unchanged name.
                    Group g = (Group) groups.getSelectedComponent();
                    new GroupEditor(g, "Edit Group");
                    groups.setTitleAt(groups.getSelectedIndex(), g.getGroupName());
                    save();
                }
            });

            //
            // Connect Group Button --------------------
            //
            connectButton = new ToolButton();
            connectButton.setIcon(IconHandler.createIcon("GroupConnect.png"));
            connectButton.setToolTipText("Connect all units in selected Group");
            connectButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The wait cursor is shown on the toolbar only for as long as the synchronous
                    // connect call runs; disconnect and refresh below follow the same pattern.
                    GroupsToolBar.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    Group g = (Group) groups.getSelectedComponent();
                    g.connect();
                    GroupsToolBar.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            });

            //
            // Disconnect Group Button --------------------
            //
            disconnectButton = new ToolButton();
            disconnectButton.setIcon(IconHandler.createIcon("GroupDisconnect.png"));
            disconnectButton.setToolTipText("Disconnect all units in selected Group");
            disconnectButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    GroupsToolBar.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    Group g = (Group) groups.getSelectedComponent();
                    g.disconnect();
                    GroupsToolBar.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            });

            //
            // Refresh Group Button --------------------
            //
            refreshButton = new ToolButton();
            refreshButton.setIcon(IconHandler.createIcon("GroupRefresh.png"));
            refreshButton.setToolTipText("Check status of all units in selected Group");
            refreshButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    GroupsToolBar.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    Group g = (Group) groups.getSelectedComponent();
                    g.checkStatus();
                    GroupsToolBar.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            });

            //
            // Export Group Button ----------------------
            //
            groupExportButton = new ToolButton();
            groupExportButton.setIcon(IconHandler.createIcon("GroupExport.png"));
            groupExportButton.setToolTipText("Export selected Group to File");
            groupExportButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The filter only limits what the chooser lists; the name is forced to end in
                    // .xml after approval.
                    ExampleFileFilter filter = new ExampleFileFilter();
                    filter.addExtension("xml");
                    filter.setDescription("Group Definition File");

                    JFileChooser jfc = new ExtendedFileChooser(lastSelectedPath);
                    jfc.setFileFilter(filter);
                    jfc.setMultiSelectionEnabled(false);
                    jfc.setFileHidingEnabled(false);
                    jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    jfc.setDialogType(JFileChooser.OPEN_DIALOG);
                    jfc.setDialogTitle("Export Group");
                    jfc.setApproveButtonText("OK");

                    int returnVal = jfc.showOpenDialog(GroupManager.this);

                    if (returnVal == JFileChooser.APPROVE_OPTION)
                    {
                        // Appends the extension when it is missing: a chosen path ending in site
                        // becomes site.xml, while site.xml is kept as it is.
                        lastSelectedPath = jfc.getSelectedFile().getPath();
                        if (!lastSelectedPath.endsWith(".xml"))
                            lastSelectedPath = lastSelectedPath + ".xml";

                        // The existence check uses the final .xml name, so choosing either site or
                        // site.xml asks before replacing an existing site.xml.
                        File file = new ExtendedFile(lastSelectedPath);
                        if (file.exists())
                        {
                            // Declining the overwrite returns without writing; the path is still
                            // remembered for the next dialog.
                            int choice = JOptionPane.showConfirmDialog(GroupManager.this, "A file with this name already exists.\n Do you want to overwrite it? ", "Export Group", JOptionPane.YES_NO_OPTION);
                            if (choice != JOptionPane.YES_OPTION)
                                return;
                        }
                        writeXMLFile(lastSelectedPath, createDocument( (Group) groups.getSelectedComponent() ));
                    }
                }
            });

            //
            // Import Groups Button --------------------
            //
            importButton = new ToolButton();
            importButton.setIcon(IconHandler.createIcon("GroupsImport.png"));
            importButton.setToolTipText("Import Groups from File");
            importButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    ExampleFileFilter filter = new ExampleFileFilter();
                    filter.addExtension("xml");
                    filter.setDescription("Groups Definition File");

                    JFileChooser jfc = new ExtendedFileChooser(lastSelectedPath);
                    jfc.setFileFilter(filter);
                    jfc.setMultiSelectionEnabled(false);
                    jfc.setFileHidingEnabled(false);
                    jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    jfc.setDialogType(JFileChooser.SAVE_DIALOG);
                    jfc.setDialogTitle("Import Groups");
                    jfc.setApproveButtonText("OK");

                    int returnVal = jfc.showOpenDialog(GroupManager.this);

                    if (returnVal == JFileChooser.APPROVE_OPTION)
                    {
                        // Unlike the exports, no .xml extension is added, so the chosen file is
                        // read exactly as named.
                        lastSelectedPath = jfc.getSelectedFile().getPath();

                        // Load the groups from the chosen file
                        loading = true;
                        // With loading raised, each tab that parseXML adds skips its own save;
                        // finally lowers the flag even if parsing throws, so later add and remove
                        // events still save.
                        try
                        {
                            Element element = readXMLFile(lastSelectedPath);
                            if (element != null)
                            {
                                parseXML(element);
                            }
                        }
                        finally
                        {
                            loading = false;
                        }
                        // One save after the import writes the existing and imported tabs
                        // together; if the file could not be read, no tabs change and this
                        // rewrites the same content.
                        save();
                    }
                }
            });

            //
            // Export All Groups Button ----------------------
            //
            exportButton = new ToolButton();
            exportButton.setIcon(IconHandler.createIcon("GroupsExport.png"));
            exportButton.setToolTipText("Export all Groups to File");
            exportButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    ExampleFileFilter filter = new ExampleFileFilter();
                    filter.addExtension("xml");
                    filter.setDescription("Groups Definition File");

                    JFileChooser jfc = new ExtendedFileChooser(lastSelectedPath);
                    jfc.setFileFilter(filter);
                    jfc.setMultiSelectionEnabled(false);
                    jfc.setFileHidingEnabled(false);
                    jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    jfc.setDialogType(JFileChooser.OPEN_DIALOG);
                    jfc.setDialogTitle("Export Groups");
                    jfc.setApproveButtonText("OK");

                    int returnVal = jfc.showOpenDialog(GroupManager.this);

                    if (returnVal == JFileChooser.APPROVE_OPTION)
                    {
                        lastSelectedPath = jfc.getSelectedFile().getPath();
                        if (!lastSelectedPath.endsWith(".xml"))
                            lastSelectedPath = lastSelectedPath + ".xml";

                        File file = new ExtendedFile(lastSelectedPath);
                        if (file.exists())
                        {
                            int choice = JOptionPane.showConfirmDialog(GroupManager.this, "A file with this name already exists.\n Do you want to overwrite it? ", "Export Groups", JOptionPane.YES_NO_OPTION);
                            if (choice != JOptionPane.YES_OPTION)
                                return;
                        }
                        // Writes all tabs in the same layout as the groups file, so the result can
                        // be imported elsewhere.
                        writeXMLFile(lastSelectedPath, createDocument());
                    }
                }
            });

            add(addButton);
            add(removeButton);
            add(editButton);
            add(connectButton);
            add(disconnectButton);
            add(refreshButton);
            add(groupExportButton);
            add(exportButton);
            add(importButton);

            // Tabs are still empty when the toolbar is built, so this first call disables every
            // tab-dependent button; parseXML enables them again as groups load.
            buttonStateCheck();
        }

        /**
         * Add and import stay enabled; every other button needs at least one tab, so this must be
         * called after each tab is added or removed.
         */
        private void buttonStateCheck()
        {
            boolean enabled = (groups.getTabCount() != 0);
            removeButton.setEnabled(enabled);
            editButton.setEnabled(enabled);
            connectButton.setEnabled(enabled);
            disconnectButton.setEnabled(enabled);
            refreshButton.setEnabled(enabled);
            exportButton.setEnabled(enabled);
            groupExportButton.setEnabled(enabled);
        }
    }

    /**
     * Modal dialog for a group's name and window arrangement; it shows the group's current values
     * and writes them back only from onOkay.
     */
    private class GroupEditor extends JDialog implements ChangeListener
    {
        private Group group;
        private JTextField name;
        private ButtonGroup windowOptions;
        /**
         * Starts as the group's current arrangement and follows the selected radio button; it
         * reaches the group only on OK.
         */
        private int windowArrangement;

        /**
         * Set only by the Cancel button and the two Escape handlers; callers read it after the
         * modal constructor returns.
         */
        private boolean cancelled = false;
        public boolean isCancelled()
        {
            return cancelled;
        }

        /**
         * Builds and shows the dialog; setVisible(true) on an application-modal dialog blocks, so
         * the constructor returns only after dispose().
         */
        private GroupEditor(Group group, String title)
        {
            this.group = group;
            JPanel rootPanel = new InsetPanel(new Insets(8, 8, 8, 8));
            setContentPane(rootPanel);
            rootPanel.setLayout(new BoxLayout(rootPanel, BoxLayout.Y_AXIS));

            // Edit Group Name --------------
            JPanel namePanel = new JPanel();
            namePanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), "Name"));
            name = new JTextField(group.getGroupName(), 20);
            name.addKeyListener(new KeyAdapter()
            {
                public void keyReleased(KeyEvent evt)
                {
                    // This handles Escape released in the name field, in addition to the Escape
                    // binding on the root panel.
                    if (evt.getKeyCode() == KeyEvent.VK_ESCAPE)
                    {
                        cancelled = true;
                        dispose();
                    }
                }
            });
            namePanel.add(name);
            rootPanel.add(namePanel);

            // Edit Group Options ----
            windowArrangement = group.getWindowArrangement();

            // Four rows, one for each arrangement; the button that matches the group's value
            // starts out selected.
            JPanel windowPanel = new JPanel(new GridLayout(4,1));
            windowPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), "Window Arrangement"));
            windowOptions = new ButtonGroup();

            JRadioButton radioOption = new JRadioButton("Stack");
            // Each button's action command is its WindowedView constant as text, which
            // stateChanged parses back into windowArrangement.
            radioOption.setActionCommand(String.valueOf(WindowedView.STACK));
            radioOption.setSelected(windowArrangement == WindowedView.STACK);
            // The listener is attached after setSelected, so the initial selection does not fire
            // stateChanged.
            radioOption.addChangeListener(this);
            windowOptions.add(radioOption);
            windowPanel.add(radioOption);

            radioOption = new JRadioButton("Cascade");
            radioOption.setActionCommand(String.valueOf(WindowedView.CASCADE));
            radioOption.setSelected(windowArrangement == WindowedView.CASCADE);
            radioOption.addChangeListener(this);
            windowOptions.add(radioOption);
            windowPanel.add(radioOption);

            radioOption = new JRadioButton("Horizontal Tile");
            radioOption.setActionCommand(String.valueOf(WindowedView.TILE_HORIZONTAL));
            radioOption.setSelected(windowArrangement == WindowedView.TILE_HORIZONTAL);
            radioOption.addChangeListener(this);
            windowOptions.add(radioOption);
            windowPanel.add(radioOption);

            radioOption = new JRadioButton("Vertical Tile");
            radioOption.setActionCommand(String.valueOf(WindowedView.TILE_VERTICAL));
            radioOption.setSelected(windowArrangement == WindowedView.TILE_VERTICAL);
            radioOption.addChangeListener(this);
            windowOptions.add(radioOption);
            windowPanel.add(radioOption);

            rootPanel.add(windowPanel);
            rootPanel.add(Box.createVerticalStrut(8));

            JPanel bottomPanel = new JPanel();
            bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
            bottomPanel.setBorder(null);

            // OK Button
            JButton okBtn = new JButton("OK");
            bottomPanel.add(okBtn);
            bottomPanel.add(Box.createHorizontalStrut(8));
            okBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    onOkay();
                }
            });
            // Enter anywhere in the dialog acts as OK, duplicate-name check included.
            rootPanel.registerKeyboardAction(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    onOkay();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

            // Cancel Button
            JButton cancelBtn = new JButton("Cancel");
            bottomPanel.add(cancelBtn);
            cancelBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    cancelled = true;
                    dispose();
                }
            });
            // Escape anywhere in the dialog cancels without changing the group.
            rootPanel.registerKeyboardAction(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    cancelled = true;
                    dispose();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            rootPanel.add(bottomPanel);

            setTitle(title);
            // Application modality blocks input to the rest of the program until the dialog
            // closes.
            setModalityType(ModalityType.APPLICATION_MODAL);
            pack();
            setLocationRelativeTo(GroupManager.this);
            setVisible(true);
        }

        /**
         * Rejects the name if another tab already has it, comparing components by identity so the
         * edited group may keep its own name: with tabs A and B, renaming B to A fails and leaving
         * it as B passes. A new group is not yet a tab, so it is checked against every tab.
         */
        private void onOkay()
        {
            boolean dupName = false;
            for (int i = 0; i < groups.getTabCount(); i++)
            {
                // Any other group with the same name is a duplicate
                if (groups.getTitleAt(i).equals(name.getText()) && groups.getComponentAt(i) != group)
                {
                    dupName = true;
                }
            }

            if (dupName)
            {
                JOptionPane.showMessageDialog(GroupManager.this, "A group with this name already exists", "Group Edit", JOptionPane.ERROR_MESSAGE);
                // Returning keeps the dialog open so the user can pick another name.
                return;
            }

            // The group is changed only after the check passes; dispose() then lets the blocked
            // constructor return to its caller.
            group.setGroupName(name.getText());
            group.setWindowArrangement(windowArrangement);
            dispose();
        }

        @Override
        public void stateChanged(ChangeEvent changeEvent)
        {
            // Runs for every state change on any of the four buttons and rereads the current
            // selection from the ButtonGroup, so the value always follows the button most recently
            // selected.
            windowArrangement = Integer.parseInt( windowOptions.getSelection().getActionCommand() );
        }
    }
}
