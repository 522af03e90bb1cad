package com.dallerio.controlapplet.ui.filemanager;

import com.dallerio.controlapplet.common.IconHandler;
import com.dallerio.controlapplet.common.IconImages;
import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.rollcall.backup.IdInfoEntry;
import com.dallerio.controlapplet.rollcall.backup.IdInfoLookup;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.library.ui.dragdrop.DnDGlassPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * Frame for one unit that shows the local file tree on the left and the unit's remote file tree on
 * the right, with a favourites toolbar above. Instances register themselves in fileManagers while
 * open.
 */
public class FileManager extends JFrame implements IconImages
{
    /**
     * Static list of the open windows; a window is added once fully looked up and removed when its
     * window is closed.
     */
    private static Vector<FileManager> fileManagers = new Vector<>();

    public static Vector<FileManager> getFileManagers() { return fileManagers; }

    private RollCallElement unit;


    protected ImageIcon blank = IconHandler.createTransparentIcon("Blank.gif", Color.WHITE);
    protected ImageIcon bridgeClosed = IconHandler.createTransparentIcon("BridgeClosed.gif", Color.WHITE);
    protected ImageIcon portClosed = IconHandler.createTransparentIcon("PortClosed.gif", Color.WHITE);
    protected ImageIcon module = IconHandler.createTransparentIcon("Module.gif", Color.WHITE);
    protected ImageIcon standalone = IconHandler.createTransparentIcon("Standalone.gif", Color.WHITE);

    /**
     * If the unit ID has no IdInfoLookup entry, the constructor returns at once, so the frame
     * stays empty, hidden and unregistered.
     */
    public FileManager(final RollCallElement unit)
    {
        IdInfoEntry lookup = IdInfoLookup.getInstance().lookup(unit.getUnitID());
        if (lookup == null)
            return;

        IdInfoEntry.TechnologyType techtype = lookup.getTechnologyType();

        fileManagers.add(this);

        this.unit = unit;

        DnDGlassPane glassPane = new DnDGlassPane();
        setGlassPane(glassPane);

        setTitle("File Manager for  " + unit.getAddress() + "  " + unit.getUnitName());
        Utility.setIcon(this, "ControlBlue16.png", "ControlBlue32.png", "ControlBlue64.png");

        FileTree localtree = new FileTree(new LocalFileSystemModel());
        localtree.setApplicationOwner(this);
        final FileTreeTable ftt_local = new FileTreeTable(localtree);
        ftt_local.setModel(new FileTreeTableModel(localtree));
        JPanel p_localrenderer = new JPanel(new BorderLayout());
        p_localrenderer.add(ftt_local, BorderLayout.CENTER);
        JScrollPane sp_local = new JScrollPane(p_localrenderer);
        sp_local.getVerticalScrollBar().setUnitIncrement(16);
        sp_local.setColumnHeaderView(ftt_local.getTableHeader());
        JPanel p_localfull = new JPanel(new BorderLayout());
        p_localfull.add(sp_local, BorderLayout.CENTER);

        // SOS units get an SosFileTree; every other technology type falls back to KosFileTree.
        FileTree remotetree;
        if (techtype == IdInfoEntry.TechnologyType.SOS)
            remotetree = new SosFileTree(new RemoteFileSystemModel(unit), unit);
        else
            remotetree = new KosFileTree(new RemoteFileSystemModel(unit), unit);

        remotetree.setApplicationOwner(this);
        remotetree.setRootIcon(getUnitIcon(unit));
        remotetree.setRootName(unit.getUnitType());
        final FileTreeTable ftt_remote = new FileTreeTable(remotetree);
        ftt_remote.setModel(new FileTreeTableModel(remotetree));
        JPanel p_remoterenderer = new JPanel(new BorderLayout());
        p_remoterenderer.add(ftt_remote, BorderLayout.CENTER);
        JScrollPane sp_remote = new JScrollPane(p_remoterenderer);
        sp_remote.getVerticalScrollBar().setUnitIncrement(16);
        sp_remote.setColumnHeaderView(ftt_remote.getTableHeader());
        JPanel p_remotefull = new JPanel(new BorderLayout());
        p_remotefull.add(sp_remote, BorderLayout.CENTER);

        JSplitPane split_treepanels = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, p_localfull, p_remotefull);
        split_treepanels.setContinuousLayout(true);

        // The toolbar is tied to the local tree, not the remote one.
        FavouritesToolBar toolbar = new FavouritesToolBar(localtree);
        JPanel p_tb = new InsetPanel(new Insets(0, 0, 1, 0));
        p_tb.setLayout(new BorderLayout());
        p_tb.add(toolbar, BorderLayout.CENTER);

        JPanel p_base = new JPanel(new BorderLayout());
        p_base.add(split_treepanels, BorderLayout.CENTER);
        p_base.add(p_tb, BorderLayout.NORTH);

        getContentPane().add(p_base);

        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension scrn = tk.getScreenSize();
        // Half the screen in each direction, e.g. 1920x1080 gives a 960x540 window.
        setPreferredSize(new Dimension(scrn.width / 2, scrn.height / 2));

        pack();

        // make sure things are visible on construction:
        setVisible(true);
        split_treepanels.setOneTouchExpandable(true);
        split_treepanels.setContinuousLayout(true);
        split_treepanels.setDividerLocation(0.5d);
        // Extra width on resize is shared evenly, so the two trees keep a 50/50 split.
        split_treepanels.setResizeWeight(0.5d);


        // Closing is handled by the listener so that the registry entry and the window are removed
        // together.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                fileManagers.remove(FileManager.this);
                dispose();
            }
        });

        // Registering both tables and the toolbar lets drags move between local files, remote
        // files and favourites.
        glassPane.addDraggableComponent(ftt_local);
        glassPane.addDraggableComponent(toolbar);
        glassPane.addDraggableComponent(ftt_remote);
    }

    public RollCallElement getUnit()
    {
        return this.unit;
    }

    /**
     * Maps the unit's node type string to its root icon; any other type gets the blank icon.
     */
    protected ImageIcon getUnitIcon(RollCallElement rce)
    {
        if (rce.getNodeType().equals("Bridge"))
            return bridgeClosed;
        else if (rce.getNodeType().equals("UnitModular"))
            return portClosed;
        else if (rce.getNodeType().equals("Module"))
            return module;
        else if (rce.getNodeType().equals("UnitStandalone"))
            return standalone;

        return blank;
    }
}
