package com.dallerio.controlapplet.ui.menudialogs;

import com.dallerio.controlapplet.Main;
import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.common.IconHandler;
import com.dallerio.controlapplet.common.IconImages;
import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.library.util.Utils;
import com.dallerio.rollcall.jrpclassset.JRPDLL;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Creates the Program Version dialog, displaying the version number and the
 * date of the program that is running.
 * 
 */
public class VersionDialog implements IconImages {

    /** The Swing dialog to be used as a pop-up dialog panel. */
    private JDialog dialog;
    private String informationText = "";

    /**
     * Creates a new instance of <code>VersionDialog</code>
     * 
     * @param owner -
     *            The main window owner of this dialog.
     */
    public VersionDialog(final Window owner) {
        super();

        // The dialog is created first because the web-link and button listeners refer to this
        // field.
        dialog = new JDialog(owner);

        IOHandler.readTextFile("release.txt",
                IOHandler.RELATIVE_CLASSROOT);

        // 
        // Start by creating the name, version and build date panels
        // 
        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.X_AXIS));
        // In this X_AXIS layout the product text sits on the left and the logo on the right.
        headerPanel.add(createProductPanel());
        headerPanel.add(createLogoPanel());

        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));
        // The release version panel is placed left of the components panel.
        infoPanel.add(createReleaseVersionPanel());
        infoPanel.add(createComponentVersionPanel());

        // Now that we have the version and the date, lets create the dialog
        // window
        InsetPanel mainPanel = new InsetPanel(new Insets(8, 8, 8, 8));
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        // create the OK button
        JButton okButton = new JButton("OK");
        okButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // dispose the version dialog
                dialog.dispose();
            }
        });
        // Enter activates OK through the default button and also through the key binding
        // registered below.
        dialog.getRootPane().setDefaultButton(okButton);

        // Glue before, between and after the three buttons spreads the spare width evenly across
        // four gaps.
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(okButton);

        // create the SystemInfo button
        JButton systemInfoButton = new JButton("System Info...");
        systemInfoButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        systemInfoButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // display system information such as OS, JVM
                new SystemInfoDialog(owner);
            }
        });

        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(systemInfoButton);

        // create the Acknowledgments button
        JButton acknowledgeButton = new JButton("Acknowledgements...");
        acknowledgeButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        acknowledgeButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // display acknowledgement
                new AcknowledgeDialog(owner);
            }
        });

        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(acknowledgeButton);
        buttonPanel.add(Box.createHorizontalGlue());

        // add Enter and ESC key press listeners that will remove the
        // application version dialog
        mainPanel.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // Exit on { Enter } key.
                dialog.dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        mainPanel.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // Exit on { Escape } key.
                dialog.dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Now that all of our components have been created, add them to our
        // main Panel
        mainPanel.add(headerPanel);
        // The glue absorbs spare height between the header and the version panels.
        mainPanel.add(Box.createVerticalGlue());
        mainPanel.add(infoPanel);
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(buttonPanel);
        mainPanel.add(Box.createVerticalStrut(10));

        // add the mainPanel to the content pane
        dialog.getContentPane().add(mainPanel);

        dialog.setTitle("About");

        // DOCUMENT_MODAL makes setVisible block until the dialog is disposed.
        dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);

        // The dialog is not resizable, and pack sets its size from the preferred sizes.
        dialog.setMaximumSize(new Dimension(800, 600));

        dialog.setResizable(false);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    /**
     * Create the JPanel to display the Program logo image into the dialog.
     * 
     * @return The panel to use.
     */
    private JPanel createLogoPanel() {
        JPanel panel = new JPanel();

        // set the current instance of the logo to a new instance
        JLabel logo = new JLabel(IconHandler.createIcon("Logo-LoRes.png"));
        logo.setBorder(null);

        panel.add(logo);

        // return the panel to the caller
        return panel;
    }

    /**
     * Create the panel the display the product name and web link location.
     * 
     * @return The panel to use.
     */
    private JPanel createProductPanel() {

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        JLabel productName = new JLabel();
        productName.setBorder(null);
        productName
                .setText("<html><h1> RollCall<sup><font size=\"5\">TM</font></sup> Control Panel ");

        panel.add(productName);

        // Add a vertical rigid dimension.
        panel.add(Box.createVerticalStrut(15));

        // Company Copyright Information
        JLabel copyright = new JLabel(
                "<html><b>\u00a9 Acme Broadcast Ltd 2006, 2015</b></html>");
        panel.add(copyright);

        // Company web address
        JLabel website = new JLabel("<html><b>www.vendor.example");
        // If the look and feel does not define this key, getColor returns null and the label
        // inherits its parent's foreground.
        website.setForeground(UIManager.getColor("snell.weblink.color"));
        website.addMouseListener(new MouseAdapter() {

            // The cursor is set on the whole dialog while the pointer is over the link, and
            // mouseExited puts the default back.
            public void mouseEntered(MouseEvent e) {
                // put up the appropriate cursor
                dialog.setCursor(Cursor
                        .getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            public void mouseExited(MouseEvent e) {
                // put up the appropriate cursor
                dialog.setCursor(Cursor
                        .getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }

            // Any failure to open a browser is ignored, so the click does nothing.
            public void mouseClicked(MouseEvent e) {
                try {
                    // launch the company web address in a browser
                    Utils.openURLInBrowser("http://www.vendor.example");
                } catch (Exception noBrowser) { // No browser installed or
                                                // selected as the default
                                                // system browser
                }
            }

        });
        panel.add(website);

        return panel;
    }

    /**
     * Create a panel that will display version number and revision of software.
     * 
     * @return THe panel to use.
     */
    private JPanel createReleaseVersionPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                .createTitledBorder("Release Version"), BorderFactory
                .createEmptyBorder(5, 5, 5, 5)));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // Version
        JLabel versionLabel = new JLabel();
        versionLabel.setBorder(null);
        panel.add(versionLabel);

        JLabel dateLabel = new JLabel(" ");
        panel.add(dateLabel);

        // The HTML h3 renders the version larger than the build date below it.
        versionLabel.setText("<html><h3>" + Main.getSoftwareVersion());
        dateLabel.setText("Built on " + Main.getBuildDate());

        // return the version panel
        return panel;
    }

    /**
     * Create the panel that will contain the Components version and revision.
     * Currently this will only contain the version of the RollCall network
     * library used.
     * 
     * @return The panel to use.
     */
    private JPanel createComponentVersionPanel() {
        final String LIBRARY_TEXT = "RollCall Library Version = ";
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                .createTitledBorder("Components"), BorderFactory
                .createEmptyBorder(5, 5, 5, 5)));

        JLabel libraryLabel = new JLabel(LIBRARY_TEXT + JRPDLL.getVersion());
        libraryLabel.setBorder(null);
        panel.add(libraryLabel);

        return panel;
    }

    /**
     * Convert an integer number to a string, inserting commas at every third
     * digit to simplify reading of large numbers.
     * 
     * @param number -
     *            number to translate.
     * @return The formatted string.
     */
    private String formatLong(long number) {
        // The grouping size comes from the last group, so digits are grouped in threes with the
        // default locale's separator; 1234567 becomes "1,234,567" in a US locale.
        DecimalFormat format = new DecimalFormat("##,###,###,###");

        return String.valueOf(format.format(number));
    }

    /**
     * This dialog will display informative about the system that the JVM is
     * running.
     * 
     */
    private class SystemInfoDialog {
        /** Divisor to display information in Megabytes. */
        private static final int MB_DIVISOR = 1024 * 1024;
        /**
         * This field shadows the outer dialog, so the OK button here disposes only the System
         * Information dialog.
         */
        private JDialog dialog;

        public SystemInfoDialog(Window owner) {  
            // JDialog has constructors for Frame and Dialog owners. For any other Window the
            // constructor returns, the dialog field stays null and nothing is shown.
            if (owner instanceof Frame) {    
                dialog = new JDialog((Frame) owner );    
            } else if (owner instanceof Dialog) {    
                dialog = new JDialog((Dialog) owner );   
            } else {   
                return;   
            }
            
            JPanel mainPanel = new InsetPanel(new Insets(20, 20, 20, 20));
            mainPanel.setLayout(new BorderLayout());

            JPanel infoPanel = new InsetPanel(new Insets(20, 20, 20, 20));
            // Ten rows hold exactly the ten label/value pairs below. With a fixed row count,
            // GridLayout derives the columns, so adding an eleventh pair without raising this
            // gives 22 components in 3 columns.
            infoPanel.setLayout(new GridLayout(10, 2));
            infoPanel.add(new JLabel("Operating System"));
            infoPanel.add(new JLabel(System.getProperty("os.name")));
            infoPanel.add(new JLabel("Available Processors"));
            infoPanel.add(new JLabel(String.valueOf(Runtime.getRuntime()
                    .availableProcessors())));

            infoPanel.add(new JLabel("User Name"));
            infoPanel.add(new JLabel(System.getProperty("user.name")));
            infoPanel.add(new JLabel("User Home"));
            infoPanel.add(new JLabel(System.getProperty("user.home")));
            infoPanel.add(new JLabel("Timezone"));
            infoPanel.add(new JLabel(System.getProperty("user.timezone")));
            infoPanel.add(new JLabel("Java Runtime Name"));
            infoPanel.add(new JLabel(System.getProperty("java.runtime.name")));
            infoPanel.add(new JLabel("Java Runtime Version"));
            infoPanel.add(new JLabel(System
                    .getProperty("java.runtime.version")));
            infoPanel.add(new JLabel("Java Vendor"));
            infoPanel.add(new JLabel(System.getProperty("java.vendor")));
            infoPanel.add(new JLabel("Java Home"));
            infoPanel.add(new JLabel(System.getProperty("java.home")));
            infoPanel.add(new JLabel("JVM Memory"));
            // Integer division truncates; 268435456 bytes shows as 256. If the JVM has no memory
            // limit, maxMemory returns Long.MAX_VALUE and a very large figure is shown.
            infoPanel.add(new JLabel(formatLong(Runtime.getRuntime()
                    .maxMemory()
                    / MB_DIVISOR)
                    + " Megabytes"));

            JPanel buttonPanel = new JPanel();

            JButton okButton = new JButton("OK");
            okButton.setAlignmentX(Component.CENTER_ALIGNMENT);
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    // dispose the system information dialog
                    dialog.dispose();
                }
            });
            dialog.getRootPane().setDefaultButton(okButton);

            buttonPanel.add(okButton);

            mainPanel.add(infoPanel, BorderLayout.CENTER);
            mainPanel.add(buttonPanel, BorderLayout.SOUTH);

            dialog.getContentPane().add(mainPanel);

            dialog.setTitle("System Information");
            // setModal(true) uses the default modality, which is application modal, so this blocks
            // every window until OK is pressed.
            dialog.setModal(true);
            dialog.setMaximumSize(new Dimension(800, 600));
            dialog.setResizable(false);
            dialog.pack();
            dialog.setLocationRelativeTo(owner);
            dialog.setVisible(true);
        }
    }
}
