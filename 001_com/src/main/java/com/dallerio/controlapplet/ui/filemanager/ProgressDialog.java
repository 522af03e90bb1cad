/*
 * Shows a modeless window that reports copy progress in two sections. The upper section names the
 * target directory and has a bar over files copied. The lower section names the current file and
 * has a bar over its bytes. The dialog builds its widgets and becomes visible as soon as it is
 * constructed. Each setter queues its change onto the Swing event thread with invokeLater, so it
 * can be called from a worker thread and the changes apply there in call order.
 */
package com.dallerio.controlapplet.ui.filemanager;

import com.dallerio.controlapplet.ui.common.InsetPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class ProgressDialog extends JDialog
{
    private JLabel currentDirectory;
    private JProgressBar directoryProgress;
    private JLabel currentFile;
    private JProgressBar fileProgress;

    /**
     * Builds the content and shows the dialog centred on parent before the constructor returns, so
     * the caller always gets a visible window.
     */
    public ProgressDialog(Window parent)
    {
        super(parent);
        initialize(parent);
    }


    private void initialize(Window parent)
    {
        // Ignoring the window's close button keeps the dialog up during a copy; only close removes
        // it.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.setContentPane(this.createMainPanel());
        this.setModalityType(ModalityType.MODELESS);
        this.setTitle("Copy Files");
        this.setName("Copy Files");
        this.setResizable(true);
        // The preferred size sets the initial 400 by 150 pixel window, which pack then applies.
        this.setPreferredSize(new Dimension(400, 150));
        this.pack();
        
        this.setLocationRelativeTo(parent);
        this.setVisible(true);
    }


    /**
     * Hiding before the change and showing again afterwards lets the new modality take effect;
     * with a modal type, the final setVisible(true) blocks the calling thread until the dialog is
     * hidden.
     */
    public void changeModality(ModalityType modalityType)
    {
        this.setVisible(false);
        this.setModalityType(modalityType);
        this.setVisible(true);
    }


    public void close()
    {
        this.dispose();
    }
    
    
    private JPanel createMainPanel()
    {
        JPanel panel = new InsetPanel(new Insets(5, 5, 5, 5));
        // Two equal rows: directory progress above, file progress below.
        panel.setLayout(new GridLayout(2,1));
        
        panel.add(this.createDirectoryPanel());
        panel.add(this.createFilePanel());
                
        return panel;
    }
    
    
    private JPanel createDirectoryPanel()
    {
        JPanel panel = new JPanel();
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        JLabel label = new JLabel("Copying to directory:");
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(label);
        
        this.currentDirectory = new JLabel();
        this.currentDirectory.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(this.currentDirectory);
        
        this.directoryProgress = new JProgressBar();
        this.directoryProgress.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(this.directoryProgress);
       
        return panel;
    }
    
    
    private JPanel createFilePanel()
    {
        JPanel panel = new JPanel();
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        JLabel label = new JLabel("Copying file:");
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(label);
        
        this.currentFile = new JLabel();
        this.currentFile.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(this.currentFile);
        
        this.fileProgress = new JProgressBar();
        this.fileProgress.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(this.fileProgress);
     
        return panel;
    }
    
     
    public void setCurrentDirectory(final String directoryName)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                ProgressDialog.this.currentDirectory.setText(directoryName);
                // Packing first lays out the label with its new text, so getWidth below reports
                // the label's current width.
                ProgressDialog.this.pack();
                
                // Widen the dialog when the directory name does not fit in the label
                int width = ProgressDialog.this.getFontMetrics(ProgressDialog.this.currentDirectory.getFont()).stringWidth(directoryName);
                // For example, a name 320 pixels wide in a 250 pixel label gives delta 70, so the
                // preferred width grows by 70 and pack applies it; a name that fits leaves the
                // size unchanged.
                int delta = width - ProgressDialog.this.currentDirectory.getWidth();
                if(delta > 0)
                {
                    Dimension size = ProgressDialog.this.getSize();
                    ProgressDialog.this.setPreferredSize(new Dimension(size.width + delta, size.height));
                    ProgressDialog.this.pack();
                }
            }
        });
    }
    
    
    /**
     * Sets the upper bar's maximum, against which setFilesCopied values are shown.
     */
    public void setFileCount(final int count)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                ProgressDialog.this.directoryProgress.setMaximum(count);
            }
        });
    }
    
   
    public void setFilesCopied(final int count)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                ProgressDialog.this.directoryProgress.setValue(count);
            }
        });
    }
    
     
    public void setCurrentFile(final String file)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                ProgressDialog.this.currentFile.setText(file);
            }
        });
    }
    

    /**
     * Starts the lower bar for a new file: the maximum becomes its size and the value restarts at
     * 0, so setFileBytesCopied values are measured from empty.
     */
    public void setFileSize(final int size)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                ProgressDialog.this.fileProgress.setMaximum(size);
                ProgressDialog.this.fileProgress.setValue(0);
            }
        });
    }
    
    
    /**
     * The value replaces the bar's current position; it is not added to it.
     */
    public void setFileBytesCopied(final int bytes)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                ProgressDialog.this.fileProgress.setValue(bytes);
            }
        });
    }
}
