package com.dallerio.controlapplet.ui.menudialogs;

import com.dallerio.controlapplet.common.DpiScaler;
import com.dallerio.controlapplet.rollcall.IdConverter;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.ui.common.MessageDialog;
import com.dallerio.rollcall.jrollfluid.JRCIdStr;
import com.dallerio.rollcall.jrpclassset.JRPImplicitSession;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.log4j.Logger;

/**
 * This dialog is used to display information of a product.
 */
public class UnitInfoDialog implements ActionListener{

    public static Logger logger = Logger.getLogger(UnitInfoDialog.class);
    
    /**
     * Confirm the ID of the unit. Used when functions that do not work on the live tree (such as get, set, etc.) are called because it is possible
     * to address a product incorrectly.
     * 
     * @param owner - The parent window that contains the dialog.
     * @param unitInfo - The unit to test.
     * @return Returns true if ID is correct.
     */
    public static boolean confirmUnitID(Window owner, RollCallElement unitInfo) {
        JRCIdStr unitIdResponse = null;
        try {
            unitIdResponse = JRPImplicitSession.getIdStr( unitInfo.getJAddress() );
        } catch (NetworkException e1) {
            // Cannot retrieve the unit ID, or the id address is invalid.
            new MessageDialog(owner, "ERROR", "Cannot retrieve the unit information", e1.getMessage());
            return false;
        } catch (InterruptedException e) {
            // When interrupted, the command is cancelled without showing any message.
            return false;
        }
        
        // The ID is checked first, and the version only when the IDs agree, so a wrong unit is
        // reported as an ID mismatch rather than a version mismatch.
        if (unitIdResponse.getId() != unitInfo.getJrcIdStr().getId()) {
            String expectedId = unitInfo.getUnitID() + "  (" + unitInfo.getUnitType() + ")";
            // The response carries only a numeric ID, so the type name of the unit actually found
            // comes from IdConverter.
            String unitType = IdConverter.getInstance().convert(unitIdResponse.getId());
            String foundId = unitIdResponse.getId() + "  (" + unitType + ")";
            String message = "Expected ID = " + expectedId + "\n" + "Found ID = " + foundId + "\n\n" + "(Try rebuilding the network)";
            new MessageDialog(owner, "ERROR", "The unit ID is inconsistent", message);
            
            return false;   // cancel the command if the id's are out of sync.
        }
        
        if (!unitIdResponse.getVersion().equals(unitInfo.getJrcIdStr().getVersion())) {
            String expectedVersion = unitInfo.getUnitVersion();
            // The found version is converted with versionToString so it reads in the same form as
            // getUnitVersion.
            String foundVersion = RollCallElement.versionToString(unitIdResponse.getVersion());
            String message = "Expected ID = " + expectedVersion + "\n" + "Found ID = " + foundVersion + "\n\n" + "(Try rebuilding the network)";
            new MessageDialog(owner, "ERROR", "The unit Version is inconsistent", message);
            return false;   // cancel the command if the versions are not the same.
        }
        
        return true;
    }
    
    private JDialog dialog;

    /**
     * Display the Unit information dialog.
     * 
     * @param owner - The parent owner window. This dialog will be centered on the parent.
     * @param info - The unit information to display.
     * @throws HeadlessException
     */
    public UnitInfoDialog(Window owner, final RollCallElement info) throws HeadlessException {
        // The dialog is created before the ID check so the field is never null, even when the
        // constructor returns early; in that case it is simply never shown.
        dialog = new JDialog(owner);

        // The check runs before the wait cursor is set, so an early return leaves the owner's
        // cursor untouched.
        if (!confirmUnitID(owner, info)) {
            // Call failed, do not continue...
            return;
        }

        // The wait cursor covers building the text, which fetches the timestamp and serial number.
        // It is reset before setVisible because a modal dialog blocks there until it is dismissed.
        owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        JPanel dataPanel = new JPanel();
        dataPanel.setLayout(new BoxLayout(dataPanel, BoxLayout.X_AXIS));

        InformationPane infoPane = new InformationPane();
        infoPane.display(info);

        // create a vertical scrollbar, it will display if needed.
        JScrollPane scrollPane = new JScrollPane(infoPane);

        dataPanel.add(Box.createHorizontalStrut(15));
        dataPanel.add(scrollPane);
        dataPanel.add(Box.createHorizontalStrut(15));

        JPanel buttonPanel = new JPanel();
        JButton okButton = new JButton("OK");
        okButton.addActionListener(this);
        buttonPanel.add(okButton);

        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(dataPanel);
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(buttonPanel);
        mainPanel.add(Box.createVerticalStrut(10));

        dialog.setContentPane(mainPanel);
        dialog.getRootPane().setDefaultButton(okButton);

        // Enter is handled here, by the default button and inside InformationPane; dispose is
        // harmless when called again.
        mainPanel.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Exit on { Enter } key.
                dialog.dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        mainPanel.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Exit on { Escape } key.
                dialog.dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // DOCUMENT_MODAL blocks input to the owner's window hierarchy until this dialog is
        // disposed.
        dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
        dialog.setTitle("Unit Information");
        dialog.setResizable(false);
        // The fixed preferred size is set before pack so pack keeps 400x300; longer content
        // scrolls instead of growing the dialog.
        dialog.setPreferredSize(new Dimension(400, 300));

        dialog.pack();

        dialog.setLocationRelativeTo(owner);
        owner.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        dialog.setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        String actionName = event.getActionCommand();

        // A JButton's action command defaults to its label, so this only matches while the button
        // text stays "OK".
        if (actionName.equals("OK")) {
            dialog.dispose();
        }
    }

    /**
     * A panel that contains the information that will be displayed. The panel is inserted into a scroll pane to allow scrolling through the data.
     */
    public class InformationPane extends JTextPane {

        /**
         * Create the JTextPane used to display the information block. Spacing is set to a negative value to reduce the default line spacing and
         * provide more compact data.
         */
        public InformationPane() {
            setEditable(false);
            setBorder(null);
            // A monospaced font is needed for the 12-character labels to line up; "   Address: "
            // is 3 spaces, 8 letters and a space.
            setFont(DpiScaler.scaleFont(new Font("Lucida Console", Font.PLAIN, 12)));

            // attempt to make the line spacing tighter.
            StyledDocument doc = this.getStyledDocument();
            SimpleAttributeSet center = new SimpleAttributeSet();
            // The negative line spacing tightens the lines; the attributes are merged, not
            // replaced, because the last argument is false.
            StyleConstants.setLineSpacing(center, -0.2f);
            doc.setParagraphAttributes(0, doc.getLength() - 10, center, false);
        }

        /**
         * Set data into the displayed information panel. The information is formated to display properly.
         * 
         * @param info - The data information to display.
         */
        public void display(RollCallElement info) {
            StringBuffer text = new StringBuffer();

            text.append("   Address: ");
            text.append(info.getAddress());
            text.append("\n");

            text.append("      Name: ");
            text.append(info.getUnitName());
            text.append("\n");

            text.append("      Type: ");
            text.append(info.getUnitType());
            text.append("\n");

            text.append("        ID: ");
            text.append(info.getUnitID());
            text.append("\n");

            text.append("   Version: ");
            text.append(info.getUnitVersion());
            text.append("\n");

            text.append(" Timestamp: ");

            String stamp = null;

            try {
                stamp = info.getTimestamp();
            } catch (InterruptedException e) {
            }

            // A null or interrupted timestamp leaves the value blank but keeps the line, so later
            // rows keep their place.
            if (stamp != null) {
                text.append(stamp);
            }

            text.append("\n");

            text.append("    Serial: ");
            // The serial number is fetched first and then read; if it is still null, the value
            // stays blank.
            info.fetchSerialNumber();

            if (info.getSerialNumber() != null) {
                text.append(info.getSerialNumber());
            }

            text.append("\n");

            text.append("  Services: ");
            text.append("\n");
            for (String service: info.getRollCallServicesAsList()) {
                // Twelve spaces indent each service under the value column of the labels above.
                text.append("            ");
                text.append(service);
                text.append("\n");
            }

            setText(text.toString());
        }

        /**
         * Determines whether this scrollable tracks the width of the viewport.
         * 
         * @return false (since we don't want to track width).
         */
        public boolean getScrollableTracksViewportWidth() {
            // Returning false stops line wrapping, so long lines get a horizontal scrollbar
            // instead.
            return false;
        }

        public void processKeyEvent(KeyEvent event) {
            // Any key event carrying the Enter character closes the dialog, because
            // KeyEvent.VK_ENTER and the typed Enter char are both 10. Every other key goes to
            // normal text-pane handling, such as caret movement and selection.
            if (event.getKeyChar() == KeyEvent.VK_ENTER) {
                dialog.dispose();
            } else {
                super.processKeyEvent(event);
            }
        }
    }
}
