package com.dallerio.controlapplet.ui.common;

import com.dallerio.library.io.ExtendedFile;
import com.dallerio.library.ui.filechooser.ExtendedFileChooser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;

/**
 * JFileChooser that allows selection of a directory and provides a list of
 * the files contained inside.
 * 
 */
public class DirectoryChooser
{
    /**
     * Brings up a dialog box allowing user to select an input directory.
     * 
     * @param comp The parent's component.
     * @param title The dialog box caption.
     * @param currentDir The directory initially being browsed.
     * @return String returned directory.
     */
    public String getInputDirectory(Component comp, String title,
        String currentDir)
    {
        return getDirectory(comp, title, currentDir,
            JFileChooser.OPEN_DIALOG);
    }

    /**
     * Brings up a dialog box allowing user to select an output directory.
     * 
     * @param comp The parent's component.
     * @param title The dialog box caption.
     * @param currentDir The directory initially being browsed.
     * @return String returned directory.
     */
    public String getOutputDirectory(Component comp, String title,
        String currentDir)
    {
        return getDirectory(comp, title, currentDir,
            JFileChooser.SAVE_DIALOG);
    }

    /**
     * Brings up a dialog box allowing user to select a directory.
     * 
     * @param comp The parent's component.
     * @param title The dialog box caption.
     * @param currentDir The directory initially being browsed.
     * @param dialogType The type of dialog (open/save).
     * @return String returned directory.
     */
    public String getDirectory(Component comp, String title,
        String currentDir, int dialogType)
    {
        // The start directory is given to both the constructor and setCurrentDirectory.
        JFileChooser fileDlg = new ExtendedFileChooser(currentDir);
        fileDlg.setCurrentDirectory(new ExtendedFile(currentDir));
        fileDlg.setMultiSelectionEnabled(false);
        fileDlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileDlg.setDialogType(dialogType);
        fileDlg.setDialogTitle(title);
        fileDlg.setApproveButtonText("OK");
        FileList fl = new FileList(fileDlg);
        // Setting the accessory fires ACCESSORY_CHANGED_PROPERTY, and FileList fills its list for
        // the start directory in response.
        fileDlg.setAccessory(fl);

        int action;
        // Any other dialog type uses a custom dialog whose approve button reads "OK".
        if (dialogType == JFileChooser.OPEN_DIALOG)
        {
            action = fileDlg.showOpenDialog(comp);
        }
        else if (dialogType == JFileChooser.SAVE_DIALOG)
        {
            action = fileDlg.showSaveDialog(comp);
        }
        else
        {
            action = fileDlg.showDialog(comp, "OK");
        }

        // Returns the absolute path with a trailing separator, e.g. "/data/clips" becomes
        // "/data/clips/". If the approved selection does not exist, currentDir is returned
        // unchanged. Cancel or an error returns null.
        if (action == JFileChooser.APPROVE_OPTION)
        {
            File file = fileDlg.getSelectedFile();
            if (file.exists())
            {
                return file.getAbsolutePath() + File.separator;
            }
        }
        else
        {
            currentDir = null;
        }
        return currentDir;
    }

    /**
     * Read-only list of the plain files in the directory being browsed, shown beside the chooser.
     */
    public class FileList extends JPanel implements PropertyChangeListener
    {
        private JFileChooser fc;
        private JList fileList;
        private Vector<String> fileNames;
        private ArrayList<String> filters;

        /**
         * Creates a FileList accessory component.
         * @param fc The file chooser to which this component belongs.
         */
        public FileList(JFileChooser fc)
        {
            super();
            initialize(fc);
        }

        /**
         * Creates a FileList accessory component.
         * @param fc The file chooser to which this component belongs.
         * @param filterArray An array of filters to include in the list.
         */
        public FileList(JFileChooser fc, String[] filterArray)
        {
            super();
            
            filters = new ArrayList<String>();
            // filterArray must not be null. Entries are compared with lower-cased extensions and
            // carry no dot, e.g. "mxf".
            for (String filter : filterArray)
            {
                filters.add(filter);
            }
            initialize(fc);
        }

        private void initialize(JFileChooser fc)
        {
            setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
            setLayout(new BorderLayout());
            fc.addPropertyChangeListener(this);

            this.fc = fc;
            fileNames = new Vector<String>();
            fileList = new JList(fileNames);
            // Disabled, so the list is for display only and allows no selection.
            fileList.setEnabled(false);
            add(new JScrollPane(fileList), BorderLayout.CENTER);
        }

        /**
         * The directory instantiated in this file chooser has changed.
         * 
         * @param e The event that caused this event. 
         */
        @SuppressWarnings("unchecked")
        public void propertyChange(PropertyChangeEvent e)
        {
            String propertyName = e.getPropertyName();
            if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(propertyName) ||
                JFileChooser.ACCESSORY_CHANGED_PROPERTY.equals(propertyName))
            {
                File[] files = fc.getCurrentDirectory().listFiles();
                fileNames.clear();
                // listFiles() yields null for unreadable directories
                if (files != null)
                {
                    for (File file : files)
                    {
                        // With no filters every plain file is listed. With filters, a file without
                        // an extension never matches.
                        if (!file.isDirectory() && ((filters == null) ||
                            filters.contains(getExtension(file))))
                        {
                            fileNames.add(file.getName());
                        }
                    }
                }
                // Changes to fileNames raise no list events, so the list is told to refresh here.
                fileList.updateUI();
            }
        }

        /**
         * Gets the extension portion of the filename.
         * 
         * @return String extension.
         */
        private String getExtension(File file)
        {
            String ext = null;
            String filename = file.getName();
            int i = filename.lastIndexOf('.');

            // Gives null for "README", ".profile" and "name.". "Clip.MXF" gives "mxf".
            if (i > 0 &&  i < filename.length() - 1)
            {
                ext = filename.substring(i+1).toLowerCase();
            }
            return ext;
        }
    }
}
