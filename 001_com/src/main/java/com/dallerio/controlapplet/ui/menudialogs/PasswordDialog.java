/*
 * Asks for a password in a small modal dialog owned by a Frame or a Dialog. The constructor builds
 * a password field with OK and Cancel buttons, then blocks in setVisible until a button, Escape or
 * the close button disposes the dialog. The caller then reads isCancelled and getPassword. Each
 * handler sets cancelled before disposing: true for all paths except OK.
 */
package com.dallerio.controlapplet.ui.menudialogs;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

public class PasswordDialog implements ActionListener {
    public static Logger logger = Logger.getLogger(PasswordDialog.class);

    private JDialog dialog;
    private JPanel contentPane;
    private JButton buttonOK;
    private JButton buttonCancel;
    private JPasswordField passwordField;
    private boolean cancelled;

    public PasswordDialog(Window owner, String title) throws HeadlessException {

        // An owner that is neither a Frame nor a Dialog, including null, makes the constructor
        // return before anything is built: no dialog is shown, isCancelled is false and
        // getPassword returns null.
        if (owner instanceof Frame)
            dialog = new JDialog((Frame) owner);
        else if (owner instanceof Dialog)
            dialog = new JDialog((Dialog) owner);
        else
            return;

        contentPane = createLoginPanel();
        dialog.setContentPane(contentPane);
        // Pressing Enter in the dialog triggers buttonOK, the same as clicking it.
        dialog.getRootPane().setDefaultButton(buttonOK);

        // The window close button marks the result cancelled and disposes the dialog, which ends
        // the modal wait.
        dialog.addWindowListener(new ThisWindowListener());

        contentPane.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelled = true;
                dialog.dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Modal, so the setVisible call below blocks until one of the handlers disposes the
        // dialog.
        dialog.setModal(true);
        dialog.setTitle(title);
        dialog.setResizable(false);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    /**
     * Copies the field's characters into a new String; it returns null only when the constructor
     * returned early.
     */
    public String getPassword() {
        if (passwordField != null)
            return new String(passwordField.getPassword());
        else
            return null;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    private JPanel createLoginPanel() {

        JPanel panelMain = new JPanel();
        panelMain.setLayout(new BoxLayout(panelMain, BoxLayout.Y_AXIS));
        // Six is a column-width hint for layout, not a length limit on the password.
        passwordField = new JPasswordField(6);

        JPanel panelButton = new JPanel();
        panelButton.setAlignmentX(JPanel.LEFT_ALIGNMENT);

        buttonOK = new JButton("OK");
        buttonOK.addActionListener(this);
        panelButton.add(buttonOK);

        buttonCancel = new JButton("Cancel");
        buttonCancel.addActionListener(this);
        panelButton.add(buttonCancel);

        panelMain.add(passwordField);
        panelMain.add(Box.createVerticalGlue());
        panelMain.add(panelButton);
        return panelMain;
    }

    /**
     * Shared by both buttons: a JButton's action command defaults to its label, so "OK" leaves
     * cancelled false, while "Cancel" or any other command sets it true.
     */
    public void actionPerformed(ActionEvent evt) {
        cancelled = !evt.getActionCommand().equals("OK");
        dialog.dispose();
    }

    private class ThisWindowListener extends WindowAdapter {
        public void windowClosing(WindowEvent event) {
            cancelled = true;
            dialog.dispose();
        }
    }

}
