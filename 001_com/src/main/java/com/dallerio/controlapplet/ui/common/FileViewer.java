/*
 * Shows a modal dialog naming the program configured to open files and lets the user browse for a
 * different one. On OK it launches that program with the given file path as its single argument.
 * The whole dialog is built and shown inside the constructor; because it is document-modal,
 * setVisible blocks, so the constructor returns only after the dialog is disposed. viewerPath
 * starts from Configuration, and any browsed choice is written straight back there, so it persists
 * even if the user then cancels.
 */
package com.dallerio.controlapplet.ui.common;

import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.common.ExampleFileFilter;
import com.dallerio.library.io.ExtendedFile;
import com.dallerio.library.ui.filechooser.ExtendedFileChooser;
import com.dallerio.library.util.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * This class prompts for a program to launch with a given file and launches
 * that program with the given file.
 */
public class FileViewer extends JDialog
{
    /**
     * Program to launch; null when none is configured, which keeps OK disabled.
     */
    private String viewerPath;
    /**
     * Null when the one-argument constructor is used; error dialogs and placement then have no
     * parent window.
     */
    private Window owner;
    private Configuration configuration = Configuration.getInstance();

    /**
     * No owner: setLocationRelativeTo(null) centers the dialog on the screen.
     */
    public FileViewer(String filePath)
    {
        initialize(filePath);
    }

    /**
     * Constructs a file viewer.
     * @param owner The window that owns this dialog.
     * @param filePath Path to the file to be viewed.
     */
    public FileViewer(Window owner, String filePath)
    {
        super(owner);
        this.owner = owner;
        initialize(filePath);
    }

    /**
     * filePath is final because the OK listener captures it for the launch.
     */
    private void initialize(final String filePath)
    {
        /* Instantiate button items */
        JPanel buttonPanel = new InsetPanel(new Insets(20, 15, 15, 15));
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setOpaque(true);

        buttonPanel.add(Box.createHorizontalGlue());

        final JButton buttonOK = new JButton("OK");
        // Enter triggers OK, which does nothing while OK is disabled.
        getRootPane().setDefaultButton(buttonOK);
        buttonOK.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The dialog closes before the launch, so an IOException message appears on its
                // own, parented to owner.
                dispose();
                try
                {
                    // Program and file go in as separate array elements, so spaces in either path
                    // do not split them into extra arguments.
                    Runtime.getRuntime().exec(new String[]
                        {viewerPath, filePath});
                }
                catch (IOException ie)
                {
                    JOptionPane.showMessageDialog(owner, ie.getMessage(),
                        "FileViewer", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        viewerPath = configuration.getFileViewer();
        // OK stays disabled until a viewer program is known.
        buttonOK.setEnabled(viewerPath != null);
        buttonPanel.add(buttonOK);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });

        buttonPanel.add(Box.createHorizontalStrut(40));
        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createHorizontalGlue());

        // Closing the window frame goes through the listener below, which disposes the dialog just
        // as Cancel does.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                dispose();
            }
        });

        /* Instantiate file items */
        JPanel filePanel = new InsetPanel(new Insets(20, 15, 15, 15));
        filePanel.setLayout(new BoxLayout(filePanel, BoxLayout.X_AXIS));
        filePanel.setOpaque(true);
        filePanel.setBorder(new TitledBorder("View With"));

        final JLabel viewerPathLabel = new JLabel();
        if (viewerPath == null)
        {
            viewerPathLabel.setText("No Program Selected");
        }
        else
        {
            viewerPathLabel.setText(viewerPath);
        }
        viewerPathLabel.setBorder(new LineBorder(Color.LIGHT_GRAY));
        viewerPathLabel.setOpaque(false);
        // The tooltip shows the full path when the label is too narrow; with no program the
        // tooltip is null, so none is shown.
        viewerPathLabel.setToolTipText(viewerPath);

        filePanel.add(viewerPathLabel);

        JButton browseButton = new JButton("...");
        Dimension dim = new Dimension(20, 16);
        browseButton.setPreferredSize(dim);
        browseButton.setMaximumSize(dim);
        browseButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String filename;
                // With no program yet, the pattern *.exe is handed to chooseFile, which gives a
                // filter for exe files; otherwise the current program's folder and extension are
                // used.
                if (viewerPath == null)
                {
                    filename = chooseFile("Select Viewer Program", "*.exe");
                }
                else
                {
                    filename = chooseFile("Select Viewer Program", viewerPath);
                }
                // A cancelled chooser leaves the current program and the configuration untouched.
                if (filename == null)
                {
                    return;
                }

                buttonOK.setEnabled(true);
                viewerPath = filename;
                viewerPathLabel.setText(viewerPath);
                // Re-packs so the dialog grows or shrinks to fit the new path.
                FileViewer.this.pack();
                // Saved at once, before OK is pressed.
                configuration.setFileViewer(viewerPath);
            }
        });
        filePanel.add(Box.createHorizontalStrut(10));
        filePanel.add(browseButton);

        /* Panel consisting of file and button panels */
        JPanel dialogPanel = new JPanel();
        dialogPanel.setLayout(new BorderLayout());
        // Escape disposes the dialog while focus is on any component inside this panel.
        dialogPanel.registerKeyboardAction(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        dialogPanel.add(filePanel, BorderLayout.NORTH);
        dialogPanel.add(buttonPanel, BorderLayout.SOUTH);

        /* Set dialog */
        setContentPane(dialogPanel);
        setTitle("File Viewer");
        // Blocks input to the other windows of the same document until dismissed, so setVisible
        // below waits.
        setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
        setResizable(true);
        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }

    /**
     * Brings up a dialog box allowing user to select a file.
     * 
     * @param title  The dialog box caption.
     * @param filename  The filename of the file being edited.
     * @return String The selected filename.
     */
    private String chooseFile(String title, String filename)
    {
        // The chooser's starting folder comes from the parent of filename, and its filter from the
        // extension.
        String path = Utils.getParentPath(filename) + File.separator;
        String lastPathPart = Utils.getLastPathPart(filename);
        // Takes the text after the last dot, e.g. tools/view.exe gives exe; with no dot,
        // lastIndexOf returns -1, so the whole name is used.
        String ext = lastPathPart.substring(lastPathPart.lastIndexOf('.') + 1);
        ExampleFileFilter filter = new ExampleFileFilter();
        filter.addExtension(ext);
        JFileChooser fileDlg = new ExtendedFileChooser(path);
        fileDlg.setFileFilter(filter);
        fileDlg.setSelectedFile(new ExtendedFile(filename));
        fileDlg.setMultiSelectionEnabled(false);
        // Hidden files are listed too.
        fileDlg.setFileHidingEnabled(false);
        fileDlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileDlg.setDialogType(JFileChooser.OPEN_DIALOG);
        fileDlg.setDialogTitle(title);
        fileDlg.setApproveButtonText("OK");

        int action = fileDlg.showOpenDialog(owner);
        File file;
        // Returns the chosen path, or null when the user cancels or closes the chooser.
        if (action == JFileChooser.APPROVE_OPTION)
        {
            file = fileDlg.getSelectedFile();
            filename = file.getPath();
        }
        else
        {
            filename = null;
        }
        return filename;
    }
}
