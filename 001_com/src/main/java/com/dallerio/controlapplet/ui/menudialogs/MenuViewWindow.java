/*
 * Shows a unit's cached menu entries as read-only text in a resizable frame, with buttons to copy
 * the text, choose which fields print, and change the sort order. Every redraw goes through
 * getPrintedMenus, which reads entries from the shared MenuCacher for the unit's ID, command set,
 * user level and timestamp. It orders them with the comparator picked by the sort field and prints
 * each one with the static field mask. The constructor sets sort before the first redraw; after
 * that the buttons only change sort or mask and redraw.
 */
package com.dallerio.controlapplet.ui.menudialogs;

import com.dallerio.controlapplet.common.DpiScaler;
import com.dallerio.controlapplet.common.IconImages;
import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.rollcall.menu.MenuCacher;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.ui.common.InsetPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

public class MenuViewWindow extends JFrame implements IconImages {

    /**
     * Values of the sort field; getPrintedMenus maps each to a comparator and treats any other
     * value like SORT_BY_INDEX.
     */
    public static final int SORT_BY_INDEX = 0;
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_COMMAND = 2;

    /**
     * Static, so a mask chosen in one window is the starting mask for every window opened later in
     * the same JVM, and other open windows use it on their next redraw.
     */
    private static int mask = MenuViewOptionsDialog.getDefaultMask();

    private MenuCacher menuCacher = MenuCacher.getInstance();
    private JTextArea menuView;
    private RollCallElement unit;
    /**
     * Read once from the unit in the constructor and passed to every cache read, so a later change
     * on the unit is not seen by a window that is already open.
     */
    private int userLevel;
    private int sort;

    /**
     * Orders by menuIndex but never returns 0, so a TreeSet built with it keeps every entry, even
     * two with the same index, instead of dropping one as a duplicate.
     */
    public static final Comparator<Object> SortByIndex = new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
            MenuEntry menu1 = (MenuEntry)o1;
            MenuEntry menu2 = (MenuEntry)o2;
            if (menu1.menuIndex > menu2.menuIndex)
                return 1;
            else
                return -1;
        }
    };

    /**
     * Uses case-sensitive String.compareTo, so "Zeta" sorts before "alpha"; equal names compare as
     * -1 and both entries are kept.
     */
    public static final Comparator<Object> SortByName = new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
            MenuEntry menu1 = (MenuEntry)o1;
            MenuEntry menu2 = (MenuEntry)o2;
            if (menu1.name.compareTo(menu2.name) > 0)
                return 1;
            else
                return -1;
        }
    };

    /**
     * Parses commandNumber as a decimal int, so "9" sorts before "10", unlike string order; a
     * non-numeric value throws NumberFormatException out of the TreeSet insert and so out of
     * getPrintedMenus.
     */
    public static final Comparator<Object> SortByCommand = new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
            MenuEntry menu1 = (MenuEntry)o1;
            MenuEntry menu2 = (MenuEntry)o2;
            if (Integer.parseInt(menu1.commandNumber) > Integer.parseInt(menu2.commandNumber))
                return 1;
            else
                return -1;
        }
    };

    /**
     * Builds, fills and shows the frame, so the caller has nothing more to call after
     * construction.
     */
    public MenuViewWindow(RollCallElement unit)
    {
        //  set window options
        Utility.setIcon(this, "ControlBlue16.png", "ControlBlue32.png", "ControlBlue64.png");
        // Closing releases only this frame and leaves the rest of the application running.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        this.unit = unit;
        this.userLevel = unit.getUserLevel();

        //  set main panel
        JPanel panelMain = new JPanel();
        panelMain.setLayout(new BorderLayout());

        //  set the menu view panel
        JPanel panelMiddle = new JPanel();
        panelMiddle.setLayout(new BorderLayout());
        menuView = new JTextArea();
        // This is the frame's preferred size, so the pack() below gives 800 by 600 however long
        // the text is.
        setPreferredSize(new Dimension(800, 600));
        menuView.setEditable(false);
        // A monospaced face keeps the columns of the printed entries aligned; DpiScaler adjusts
        // the 11 point size for the display.
        menuView.setFont(DpiScaler.scaleFont(new Font("Lucida Console",Font.PLAIN,11)));

        //  assemble
        panelMiddle.add(new JScrollPane(menuView), BorderLayout.CENTER);
        panelMain.add(createButtonPanel(), BorderLayout.NORTH);
        panelMain.add(panelMiddle, BorderLayout.CENTER);
        getContentPane().add(panelMain);

        //  set main viewmenu title and pack
        setTitle("Menu Set for (" + unit.getUnitName() + "  " + unit.getAddress() + ")");
        setResizable(true);
        pack();
        setLocationRelativeTo(null);

        //  display viewmenu
        sort = SORT_BY_INDEX;
        menuView.setText(getPrintedMenus());
        // Puts the caret at offset 0 so the view opens on the first line.
        menuView.select(0, 0);
                
        setVisible(true);
    }

    private JPanel createButtonPanel() {

        // panel contains the buttons
        JPanel panelButtons = new InsetPanel(new Insets(12, 10, 10, 10));
        panelButtons.setLayout(new BoxLayout(panelButtons, BoxLayout.X_AXIS));

        //  Copy all button
        JButton copyAllButton = new JButton("Copy All");
        copyAllButton.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Copies the whole text area rather than a selection, and passes no clipboard
                // owner to notify.
                StringSelection data = new StringSelection(menuView.getText());
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(data, null);
            }
        });

        panelButtons.add(copyAllButton);
        panelButtons.add(Box.createHorizontalStrut(20));

        // View Options button
        JButton viewOptionsButton = new JButton("View Options..");
        viewOptionsButton.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // The mask is read from the dialog right after its constructor returns; a
                // cancelled dialog leaves both the shared mask and the text unchanged.
                MenuViewOptionsDialog newOptions = new MenuViewOptionsDialog(MenuViewWindow.this, mask);
                if (newOptions.isCancelled())
                    return;
                mask = newOptions.getMask();
                menuView.setText(getPrintedMenus());
                menuView.select(0, 0);
            }
        });
        panelButtons.add(viewOptionsButton);
        panelButtons.add(Box.createHorizontalStrut(40));

        ButtonGroup sortGroup = new ButtonGroup();

        //  Sort by index button
        JRadioButton indexButton = new JRadioButton("Sort By Index");
        indexButton.setSelected(true);
        indexButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each sort button sets the field and rebuilds the text from a fresh cache read
                // instead of reordering the lines already shown.
                sort = SORT_BY_INDEX;
                menuView.setText("");
                menuView.setText(getPrintedMenus());
                menuView.select(0, 0);
            }
        });
        sortGroup.add(indexButton);
        panelButtons.add(indexButton);
        panelButtons.add(Box.createHorizontalStrut(20));

        //  Sort by name button
        JRadioButton nameButton = new JRadioButton("Sort By Name");
        nameButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sort = SORT_BY_NAME;
                menuView.setText("");
                menuView.setText(getPrintedMenus());
                menuView.select(0, 0);
            }
        });
        sortGroup.add(nameButton);
        panelButtons.add(nameButton);
        panelButtons.add(Box.createHorizontalStrut(20));

        //  Sort by command number button
        JRadioButton commandButton = new JRadioButton("Sort By Command");
        commandButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sort = SORT_BY_COMMAND;
                menuView.setText("");
                menuView.setText(getPrintedMenus());
                menuView.select(0, 0);
            }
        });
        sortGroup.add(commandButton);
        panelButtons.add(commandButton);
        return panelButtons;
    }

    /**
     * Synchronized on the window, so calls from different threads run one at a time.
     */
    public synchronized String getPrintedMenus() {

        // If the wait for the timestamp is interrupted, null is passed to readMenus in its place.
        String timestamp = null;
        try {
            timestamp = unit.getTimestamp();
        } catch (InterruptedException ignored) {
        }

        Vector<MenuEntry> menus = menuCacher.readMenus(unit.getUnitID(), unit.getCmdSet(), userLevel,
                timestamp);
        TreeSet<MenuEntry> menuSet;
        if (sort == SORT_BY_INDEX)
            menuSet = new TreeSet<>(SortByIndex);
        else if (sort == SORT_BY_NAME)
            menuSet = new TreeSet<>(SortByName);
        else if (sort == SORT_BY_COMMAND)
            menuSet = new TreeSet<>(SortByCommand);
        else
            menuSet = new TreeSet<>(SortByIndex);
        // None of the comparators returns 0, so every entry read is kept in the set.
        for (MenuEntry singleMenu : menus)
            menuSet.add(singleMenu);

        StringBuilder buffer = new StringBuilder();
        for (Object obj : menuSet) {
            MenuEntry singleMenu = (MenuEntry) obj;
            // Each entry prints as one line filtered by the shared mask; an empty read yields an
            // empty string.
            buffer.append(singleMenu.toString(mask) + '\n');
        }
        return buffer.toString();
    }

}
