/*
 * Shows a modal checklist of menu view options whose states come from an int bit mask. The
 * constructor builds the panels, ticks each box from the mask passed in and blocks while the
 * dialog is shown. OK rebuilds the mask from the boxes, while Cancel, Escape and the window close
 * button leave the mask as it was passed in. The caller then reads isCancelled and getMask. The
 * Default View button only re-ticks the boxes from getDefaultMask; nothing is stored until OK.
 */
package com.dallerio.controlapplet.ui.menudialogs;

import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.ui.common.InsetPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class MenuViewOptionsDialog extends JDialog
{
    private boolean cancelled;
    /**
     * Holds the mask passed in until onOK overwrites it, so after a cancel getMask returns the
     * caller's original value.
     */
    private int mask;
    private JButton buttonOK, buttonCancel, buttonDefault;
    private JCheckBox partial, index, name, command, linestyle, min, max, step, scale, format, lineflags;

    /**
     * The caller can use this as the initial mask; the Default View button restores the boxes to
     * it.
     */
    public static int getDefaultMask()
    {
        return 1022;
    }

    public MenuViewOptionsDialog(Frame owner, int mask)
    {
        super(owner);
        this.mask = mask;

        setTitle("View Options");

        JPanel contentPanel = createPanel();
        setContentPane(contentPanel);

        getRootPane().setDefaultButton(buttonOK);

        // Only the checkboxes change here; the mask field is rewritten only if the user then
        // presses OK.
        buttonDefault.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                initializeCheckboxes(getDefaultMask());
            }
        });

        buttonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
                onOK();
            }
        });

        buttonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
                onCancel();
            }
        });

        // Routing the close through onCancel ensures a closed window always reports cancelled =
        // true.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                onCancel();
            }
        });
        contentPanel.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
                onCancel();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        setModal(true);
        setResizable(false);
        pack();
        setLocationRelativeTo(owner);
        // The checkboxes exist only after createPanel, so this must follow it; it runs before
        // setVisible so the dialog opens already ticked.
        initializeCheckboxes(mask);
        // The dialog is modal, so this call blocks until onOK or onCancel disposes it.
        setVisible(true);
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public int getMask()
    {
        return mask;
    }

    /**
     * Each box is ticked when its constant's bits overlap the mask; a mask of 0 leaves every box
     * clear.
     */
    private void initializeCheckboxes(int mask)
    {
        partial.setSelected((mask & MenuEntry.VIEW_PARTIAL) > 0);
        index.setSelected((mask & MenuEntry.VIEW_INDEX) > 0);
        name.setSelected((mask & MenuEntry.VIEW_NAME) > 0);
        command.setSelected((mask & MenuEntry.VIEW_COMMAND) > 0);
        linestyle.setSelected((mask & MenuEntry.VIEW_LINESTYLE) > 0);
        min.setSelected((mask & MenuEntry.VIEW_MIN) > 0);
        max.setSelected((mask & MenuEntry.VIEW_MAX) > 0);
        step.setSelected((mask & MenuEntry.VIEW_STEP) > 0);
        scale.setSelected((mask & MenuEntry.VIEW_SCALE) > 0);
        format.setSelected((mask & MenuEntry.VIEW_FORMAT) > 0);
        lineflags.setSelected((mask & MenuEntry.VIEW_LINEFLAGS) > 0);

        // Index, Name and Command Number stay as the mask set them because the user cannot toggle
        // them, so OK copies those bits through unchanged.
        index.setEnabled(false);
        name.setEnabled(false);
        command.setEnabled(false);
    }

    private void onOK()
    {
        // The mask is rebuilt from zero; adding the constants gives the same result as OR-ing them
        // only while no two constants share a bit.
        mask = 0;
        if(partial.isSelected()) mask += MenuEntry.VIEW_PARTIAL;
        if(index.isSelected()) mask += MenuEntry.VIEW_INDEX;
        if(name.isSelected()) mask += MenuEntry.VIEW_NAME;
        if(command.isSelected()) mask += MenuEntry.VIEW_COMMAND;
        if(linestyle.isSelected()) mask += MenuEntry.VIEW_LINESTYLE;
        if(min.isSelected()) mask += MenuEntry.VIEW_MIN;
        if(max.isSelected()) mask += MenuEntry.VIEW_MAX;
        if(step.isSelected()) mask += MenuEntry.VIEW_STEP;
        if(scale.isSelected()) mask += MenuEntry.VIEW_SCALE;
        if(format.isSelected()) mask += MenuEntry.VIEW_FORMAT;
        if(lineflags.isSelected()) mask += MenuEntry.VIEW_LINEFLAGS;

        cancelled = false;
        dispose();
    }

    private void onCancel()
    {
        cancelled = true;
        dispose();
    }

    private JPanel createPanel()
    {
        final JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        panel.add(createOptionsPanel(), BorderLayout.CENTER);
        panel.add(createButtonsPanel(), BorderLayout.SOUTH);

        return panel;
    }

    /**
     * The eleven checkboxes appear in the same order that initializeCheckboxes and onOK test the
     * mask constants.
     */
    private JPanel createOptionsPanel()
    {
        final JPanel optionsPanel = new InsetPanel(new Insets(15, 15, 15, 15));
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
        optionsPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        optionsPanel.setOpaque(true);

        partial = new JCheckBox("Partial");
        partial.setOpaque(false);
        partial.setFocusPainted(false);
        optionsPanel.add(partial);
        index = new JCheckBox("Index");
        index.setOpaque(false);
        index.setFocusPainted(false);
        optionsPanel.add(index);
        name = new JCheckBox("Name");
        name.setOpaque(false);
        name.setFocusPainted(false);
        optionsPanel.add(name);
        command = new JCheckBox("Command Number");
        command.setOpaque(false);
        command.setFocusPainted(false);
        optionsPanel.add(command);

        linestyle = new JCheckBox("Line Style");
        linestyle.setOpaque(false);
        linestyle.setFocusPainted(false);
        optionsPanel.add(linestyle);
        min = new JCheckBox("Min");
        min.setOpaque(false);
        min.setFocusPainted(false);
        optionsPanel.add(min);
        max = new JCheckBox("Max");
        max.setOpaque(false);
        max.setFocusPainted(false);
        optionsPanel.add(max);
        step = new JCheckBox("Step");
        step.setOpaque(false);
        step.setFocusPainted(false);
        optionsPanel.add(step);
        scale = new JCheckBox("Scale");
        scale.setOpaque(false);
        scale.setFocusPainted(false);
        optionsPanel.add(scale);
        format = new JCheckBox("Format");
        format.setOpaque(false);
        format.setFocusPainted(false);
        optionsPanel.add(format);
        lineflags = new JCheckBox("Line Flags");
        lineflags.setOpaque(false);
        lineflags.setFocusPainted(false);
        optionsPanel.add(lineflags);

        return optionsPanel;
    }

    private JPanel createButtonsPanel()
    {
        final JPanel buttonsPanel = new InsetPanel(new Insets(12, 10, 10, 10));
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));

        buttonDefault = new JButton("Default View");
        buttonOK = new JButton("OK");
        buttonCancel = new JButton("Cancel");

        buttonsPanel.add(Box.createHorizontalGlue());
        buttonsPanel.add(buttonDefault);
        buttonsPanel.add(Box.createHorizontalStrut(10));
        buttonsPanel.add(buttonOK);
        buttonsPanel.add(Box.createHorizontalStrut(10));
        buttonsPanel.add(buttonCancel);
        buttonsPanel.add(Box.createHorizontalGlue());

        return buttonsPanel;
    }
}
