/*
 * Modal dialog that edits two parallel sets of per-packet flags, one for transmit and one for
 * receive, each shown as a titled grid of check boxes labelled from packetNames. The constructor
 * clones both arrays, builds the panels, and then blocks in setVisible until OK, Cancel, Escape or
 * the close button disposes the dialog. The caller then reads isCancelled and, if it is false,
 * reads the edited copies through getTxFilters and getRxFilters. While the dialog is open, the
 * check boxes and toolbar buttons write directly into those copies.
 */
package com.dallerio.controlapplet.ui.menudialogs;

import com.dallerio.controlapplet.common.IconImages;
import com.dallerio.controlapplet.ui.common.InsetPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public class PacketFilterDialog extends JDialog implements IconImages {

    private JButton buttonOK;
    private String[] packetNames;
    private boolean[] txFilters;
    private boolean[] rxFilters;
    private boolean cancelled;

    /**
     * packetNames is indexed by each filter position, so it needs at least as many entries as
     * txFilters and rxFilters.
     */
    public PacketFilterDialog(Frame owner, String[] packetNames, boolean[] txFilters, boolean[] rxFilters)
            throws HeadlessException {
        super(owner);
        this.packetNames = packetNames;
        // Working on clones means a cancelled dialog leaves the caller's arrays as they were.
        this.txFilters = txFilters.clone();
        this.rxFilters = rxFilters.clone();
        JPanel contentPane = createMainPanel();
        setContentPane(contentPane);
        // Enter triggers buttonOK, which createMainPanel must have created by this point.
        getRootPane().setDefaultButton(buttonOK);

        contentPane.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // The close button is routed through onCancel by the listener below, so closing the window
        // counts as a cancel.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                onCancel();
            }
        });

        // Modal, so the setVisible call at the end blocks the constructor until dispose.
        setModal(true);
        setTitle("Packet Filters");
        setResizable(false);
        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Returns the dialog's own copy, which holds edits even after a cancel, so check isCancelled
     * first.
     */
    public boolean[] getRxFilters() {
        return rxFilters;
    }

    public boolean[] getTxFilters() {
        return txFilters;
    }

    private JPanel createMainPanel() {

        JPanel panelMain = new JPanel();
        panelMain.setLayout(new BorderLayout());
        panelMain.add(createButtonPanel(), BorderLayout.NORTH);
        JPanel panelMiddle = new JPanel();
        panelMiddle.setLayout(new BoxLayout(panelMiddle, BoxLayout.X_AXIS));
        JPanel txFilterPanel = createPacketPanel("Tx Packets", txFilters);
        JPanel rxFilterPanel = createPacketPanel("Rx Packets", rxFilters);
        panelMiddle.add(txFilterPanel);
        panelMiddle.add(rxFilterPanel);
        panelMain.add(panelMiddle, BorderLayout.CENTER);
        return panelMain;
    }

    private JPanel createButtonPanel() {

        JPanel panelButtons = new InsetPanel(new Insets(12, 10, 10, 10));
        panelButtons.setLayout(new BoxLayout(panelButtons, BoxLayout.X_AXIS));
        panelButtons.setOpaque(true);

        //OK
        buttonOK = new JButton("OK");
        buttonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOkay();
            }
        });
        panelButtons.add(buttonOK);
        // Cancel
        JButton buttonCancel = new JButton("Cancel");
        buttonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });
        panelButtons.add(Box.createHorizontalStrut(25));
        panelButtons.add(buttonCancel);
        return panelButtons;
    }

    private JPanel createPacketPanel(String label, final boolean[] packetFilters) {

        JPanel panelOuter = new InsetPanel(new Insets(20, 10, 10, 10));
        panelOuter.setBorder(BorderFactory.createTitledBorder(label));
        panelOuter.setLayout(new BorderLayout());
        panelOuter.setOpaque(true);

        JPanel panelInner = new InsetPanel(new Insets(10, 10, 10, 10));
        // Sixteen rows, with the column count derived from the number of boxes: for example, 20
        // packets give (20 + 15) / 16 = 2 columns.
        panelInner.setLayout(new GridLayout(16, 4));
        panelInner.setOpaque(false);

        final ArrayList<PCheckBox> packetCheckBoxList = new ArrayList<>();
        for (int i = 0; i < packetFilters.length; ++i) {
            // The index is captured before sorting, so each box keeps writing its own array slot
            // after it moves in the grid.
            final int index = i;
            final PCheckBox checkbox = new PCheckBox(packetNames[i]);
            packetCheckBoxList.add(checkbox);
            checkbox.setOpaque(false);
            checkbox.setSelected(packetFilters[i]);
            checkbox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    packetFilters[index] = checkbox.isSelected();
                }
            });
        }
        // Sorts by label text through PCheckBox.compareTo, so the grid shows names alphabetically
        // rather than in array order.
        Collections.sort(packetCheckBoxList);
        for (PCheckBox pCheckBox : packetCheckBoxList)
            panelInner.add(pCheckBox);

        panelOuter.add(createPacketToolbar(panelInner, packetFilters), BorderLayout.NORTH);
        panelOuter.add(panelInner, BorderLayout.CENTER);
        return panelOuter;
    }

    private JToolBar createPacketToolbar(final JPanel panelInner, final boolean[] packetFilters) {
        JToolBar toolBar = new JToolBar();
        toolBar.setName("Tree ToolBar");
        toolBar.setFloatable(false);
        toolBar.setAlignmentX(Component.LEFT_ALIGNMENT);
        toolBar.setRollover(true);

        JButton selectAllButton = new JButton("Select All");
        selectAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Walks the grid's components by position; setSelected fires no action event, so
                // the array entry at that position is set here directly.
                Component[] components = panelInner.getComponents();
                for (int i = 0; i < components.length; i++) {
                    if (components[i] instanceof JCheckBox) {
                        ((JCheckBox) components[i]).setSelected(true);
                        packetFilters[i] = true;
                    }
                }
            }
        });
        toolBar.add(selectAllButton);
        toolBar.addSeparator();
        JButton deselectAllButton = new JButton("Deselect All");
        deselectAllButton.addActionListener(new ActionListener() {
            // Same walk as Select All, clearing each box and the array entry at its position.
            public void actionPerformed(ActionEvent e) {
                Component[] components = panelInner.getComponents();
                for (int i = 0; i < components.length; i++) {
                    if (components[i] instanceof JCheckBox) {
                        ((JCheckBox) components[i]).setSelected(false);
                        packetFilters[i] = false;
                    }
                }
            }
        });
        toolBar.add(deselectAllButton);
        return toolBar;
    }

    /**
     * Leaves cancelled false and disposes, which lets the modal setVisible call in the constructor
     * return.
     */
    private void onOkay() {
        cancelled = false;
        dispose();
    }

    private void onCancel() {
        cancelled = true;
        dispose();
    }

    /**
     * Orders check boxes by label text so they can be sorted; two boxes with the same label
     * compare equal.
     */
    private class PCheckBox extends JCheckBox implements Comparable<PCheckBox> {

        private PCheckBox(String title)
        {
            super(title);
        }

        public int compareTo(PCheckBox o) {
            return getText().compareTo(o.getText());
        }

    }

}
