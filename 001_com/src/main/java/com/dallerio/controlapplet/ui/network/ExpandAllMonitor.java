/*
 * Shows a document-modal progress dialog while a NetworkTreeModel expands every node, registering
 * itself with the model as both tree-model listener and progress tracker. Progress callbacks may
 * arrive on any thread, and each one either runs directly on the event dispatch thread or is
 * queued there with invokeLater. initializeProgress chooses between a progress bar and a running
 * node count, and later updateProgress calls follow that choice. Cancel, Escape and the close box
 * only ask the model to cancel; the dialog disposes itself only when autoExpansionComplete is
 * reported.
 */
package com.dallerio.controlapplet.ui.network;

import com.dallerio.controlapplet.common.ProgressTracker;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.controlapplet.ui.common.MessageDialog;
import com.dallerio.controlapplet.ui.event.NetworkTreeModelListener;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;

/**
 * Monitors progress when an expandAll operation is executed.
 */
public class ExpandAllMonitor
extends JDialog
implements ProgressTracker, NetworkTreeModelListener
{
    private JPanel statusPanel;
    private JLabel addingUnitsLabel;
    private JLabel unitsFoundLabel;
    private JLabel connectingToLabel;
    private JProgressBar statusBar;

    // 0 shows the progress bar, anything else shows a running node count
    private int mode;

    /**
     * Kept so the cancel handlers can stop the expansion and completion can unregister this
     * dialog.
     */
    private NetworkTreeModel model;

    /**
     * Builds the layout first and registers with the model last, so model callbacks can start as
     * soon as the constructor returns, even before the dialog is shown.
     */
    public ExpandAllMonitor(Window owner, NetworkTreeModel model, String title)
    {
        super(owner);
        this.model = model;
        final JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        setContentPane(panel);
        statusPanel = new InsetPanel(new Insets(10, 10, 10, 10));
        // Four rows, filled in the order the components are added below: warning, node count, bar
        // caption, bar.
        statusPanel.setLayout(new GridLayout(4, 1, 8, 0));
        connectingToLabel = new JLabel();
        unitsFoundLabel = new JLabel();
        addingUnitsLabel = new JLabel("Adding nodes:");
        statusBar = new JProgressBar();
        statusPanel.add(connectingToLabel);
        statusPanel.add(unitsFoundLabel);
        statusPanel.add(addingUnitsLabel);
        statusPanel.add(statusBar);
        final JPanel buttonPanel = new InsetPanel(new Insets(10, 10, 10, 10));
        panel.add(statusPanel, BorderLayout.CENTER);
        panel.add(buttonPanel, BorderLayout.SOUTH);
        final JButton cancelButton = new JButton("Cancel");
        buttonPanel.add(cancelButton);
        // Swaps the button for a "Cancelling..." label so cancel cannot be clicked twice, then
        // packs because the button panel's size changed.
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                model.cancelExpandAll();
                buttonPanel.remove(cancelButton);
                JLabel l = new JLabel("Cancelling...");
                buttonPanel.add(l);
                pack();
            }
        });
        panel.registerKeyboardAction(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The button loses its parent once the Cancel action or an earlier Escape has run,
                // so a repeated Escape does not request cancellation again or add a second label.
                if(cancelButton.getParent() == null) {
                    return;
                }
                model.cancelExpandAll();
                buttonPanel.remove(cancelButton);
                JLabel l = new JLabel("Cancelling...");
                buttonPanel.add(l);
                pack();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Closing the window does not dispose it; windowClosing only requests cancellation and
        // leaves the Cancel button in place.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                model.cancelExpandAll();
            }
        });

        // Size and position the dialog
        setTitle(title);
        // Blocks input to the owner's document windows until the expansion finishes.
        setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
        setResizable(false);
        pack();
        // The title is measured in a bold 12 pt Dialog font plus 100 pixels, so a 200-pixel title
        // gives a minimum width of 300. pack() must run first so the preferred height is already
        // computed.
        int minWidth = getFontMetrics(new Font("Dialog", Font.BOLD, 12)).
            stringWidth(getTitle()) + 100;
        setMinimumSize(new Dimension(minWidth, getPreferredSize().height));
        setLocationRelativeTo(owner);
        model.addTreeModelListener(this);
        model.setProgressTracker(this);
    }

    /**
     * Exceptions and errors are dropped here; only warnings reach the display.
     */
    public void notifyException(String message, Exception e)
    {
        // ignore
    }

    public void notifyError(String message)
    {
        // ignore
    }

    /**
     * Warnings are shown in the top label, replacing its previous text.
     */
    public void notifyWarning(final String warning)
    {
        if (SwingUtilities.isEventDispatchThread()) {
            connectingToLabel.setText(warning);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    connectingToLabel.setText(warning);
                }
            });
        }
    }

    public void initializeProgress(final String status, final int maxUnits)
    {
        if(SwingUtilities.isEventDispatchThread()) {
            doInitializeProgress(status, maxUnits);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    doInitializeProgress(status, maxUnits);
                }
            });
        }
    }

    /**
     * Stores maxUnits as the mode. With 0, the bar is reset to 0 and shown with its caption. With
     * any other value, such as 5, both are hidden and updateProgress writes a node count instead.
     * paintImmediately redraws at once rather than waiting for a queued repaint.
     */
    public void doInitializeProgress(final String status, final int maxUnits)
    {
        mode = maxUnits;
        if(maxUnits == 0) {
            statusBar.setValue(0);
            statusBar.setVisible(true);
            addingUnitsLabel.setVisible(true);
        } else {
            statusBar.setVisible(false);
            addingUnitsLabel.setVisible(false);
        }
        invalidate();
        pack();
        statusPanel.paintImmediately(0, 0, statusPanel.getWidth(),
                statusPanel.getHeight());
    }

    /**
     * Only the bar uses this maximum, so it matters only when the mode is 0.
     */
    public void setProgressMaximum(final int maximumValue)
    {
        if (SwingUtilities.isEventDispatchThread()) {
            statusBar.setMaximum(maximumValue);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    statusBar.setMaximum(maximumValue);
                }
            });
        }
     }

    public void updateProgress(final int currentValue)
    {
        if (SwingUtilities.isEventDispatchThread()) {
            doUpdateProgress(currentValue);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        doUpdateProgress(currentValue);
                    }
            });
        }
    }

    /**
     * In mode 0, a value of 10 against a maximum of 40 fills a quarter of the bar. In any other
     * mode, the same value shows as "Nodes found: 10".
     */
    public void doUpdateProgress(int currentValue)
    {
        if(mode == 0) {
            statusBar.setValue(currentValue);
            statusBar.paintImmediately(0, 0, statusBar.getWidth(),
                    statusBar.getHeight());
        } else {
            unitsFoundLabel.setText("Nodes found: " + String.valueOf(currentValue));
        }
    }

    /**
     * Both branches do the same work on the event dispatch thread. They unregister the listener
     * and tracker before dispose so the model stops calling back into a closed dialog, and they
     * show the failure list only when at least one expansion failed.
     */
    public void autoExpansionComplete(final NetworkTreeModel.FailedExpansions failedExpansions,
                                      final boolean expandAllUnits)
    {
        if(SwingUtilities.isEventDispatchThread()) {
            model.removeTreeModelListener(this);
            model.setProgressTracker(null);
            if(failedExpansions != null && failedExpansions.getErrorCount() > 0) {
                new MessageDialog(this, "ERROR", "Failed to expand:\n",
                        failedExpansions.toString());
            }
            dispose();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    model.removeTreeModelListener(ExpandAllMonitor.this);
                    model.setProgressTracker(null);
                    if(failedExpansions != null &&
                            failedExpansions.getErrorCount() > 0) {
                        new MessageDialog(ExpandAllMonitor.this, "ERROR",
                                "Failed to expand:\n", failedExpansions.toString());
                    }
                    dispose();
                }});
        }
    }

    /**
     * The remaining listener callbacks are required by the interfaces but have no effect on this
     * dialog.
     */
    public void singleExpansionComplete(RollCallElement element,
                                        String errorMessage)
    {
        // Ignore
    }

    public void collapse(RollCallElement element)
    {
        // Ignore
    }

    public void networkClosed()
    {
        // Ignore
    }

    public void networkTerminated()
    {
        // ignore
    }

    public void treeNodesChanged(TreeModelEvent e)
    {
        // Ignore
    }

    public void treeNodesInserted(TreeModelEvent e)
    {
        // Ignore
    }

    public void treeNodesRemoved(TreeModelEvent e)
    {
        // Ignore
    }

    public void treeStructureChanged(TreeModelEvent e)
    {
        // Ignore
    }
}
