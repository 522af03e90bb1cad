/*
 * Abstract dialog base that disposes itself on close. Escape and Enter both post a WINDOW_CLOSING
 * event, so they close the dialog the same way as the window's close control, and close() does the
 * same. setPositionRelativeTo places the dialog beside a button inside a panel.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import java.awt.Dialog;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public abstract class OptionDialog extends JDialog
{
    // The number of times to toggle the highlight.
    protected int flashRepeats = 6;

    // The delay between flashes.
    protected int flashDelay = 30;

    protected OptionDialog(Window owner, String title, Dialog.ModalityType modalityType)
    {
        super(owner, title, modalityType);

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    @Override
    protected JRootPane createRootPane()
    {
        // Key bindings are added here, while the root pane is created, so they apply as long as
        // the dialog exists.
        JRootPane rootPane = super.createRootPane();

        // Handle enter and escape.
        KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeKey, "Exit");
        KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(enterKey, "Exit");
        rootPane.getActionMap().put("Exit", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                WindowEvent window = new WindowEvent(OptionDialog.this, WindowEvent.WINDOW_CLOSING);
                // Posting WINDOW_CLOSING instead of calling dispose() lets window listeners run
                // before DISPOSE_ON_CLOSE disposes the dialog.
                Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(window);
            }
        });

        return rootPane;
    }

    protected void close()
    {
        WindowEvent window = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(window);
    }

    protected void setPositionRelativeTo(JPanel panel, OptionButton button)
    {
        Point panelPoint = panel.getLocationOnScreen();

        // Uses the button's position relative to the panel. With the panel at (100, 200) and a
        // button at x 50 with width 40, the dialog lands at (214, 210): 24 px right of the button
        // and 10 px below the panel's top.
        this.setLocation(panelPoint.x + button.getX() + button.getWidth() + 24, panelPoint.y + 10);
    }
}
