/*
 * Shows a modal dialog where the user picks how to build the network: an IP address typed or
 * chosen from a set, or a serial COM port and baud rate. The constructor builds the panels through
 * createMainPanel, shows the dialog and blocks until it closes. The caller then reads isCancelled,
 * getConnectionMethod, getIpAddress, getComPort and getBaudRate. onOkay refuses to close while
 * NetworkOperationsManager reports pending operations. The dialog starts from the address,
 * connection method, port and baud rate held by the NetworkBuilder singleton.
 */
package com.dallerio.controlapplet.ui.menudialogs;

import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.common.IpAddress;
import com.dallerio.controlapplet.common.ResourceCopier;
import com.dallerio.controlapplet.rollcall.network.NetworkBuilder;
import com.dallerio.controlapplet.rollcall.network.NetworkBuilder.ConnectionMethod;
import com.dallerio.controlapplet.rollcall.network.NetworkOperationsManager;
import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.controlapplet.ui.common.OptionDialog;
import com.dallerio.library.ui.combobox.ExtendedComboBox;
import com.dallerio.library.ui.rootpanecontainer.ExtendedDialog;
import com.dallerio.library.util.Utils;
import com.dallerio.rollcall.jrcconcepts.JComPortClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BuildNetworkDialog extends ExtendedDialog
{
    /**
     * Seeded from the NetworkBuilder in the constructor, then replaced whenever the combo box
     * pushes an item into IpAddressEditor.setItem; getIpAddress returns this field rather than the
     * editor text.
     */
    private IpAddress ipAddress;
    private TreeSet<IpAddress> ipAddresses;
    private ConnectionMethod connectionMethod;
    private boolean cancelled;
    private NetworkBuilder networkBuilder = NetworkBuilder.getInstance();
    /**
     * The serial controls are created here, not in createMainPanel, so the getters and onOkay can
     * use them even when the serial section is never shown; an unshown checkbox stays unselected,
     * so the method is then IP_CONNECTION.
     */
    private final JCheckBox serialConnection = new JCheckBox("Serial Connection");
    private final JComboBox comports = new ExtendedComboBox();
    private final JComboBox baudrates = new ExtendedComboBox();
    private JButton buttonOK;
    private boolean showSerial;
    private boolean showRedundancy;
    private Window owner;
    private NetworkOperationsManager networkOperationsManager = NetworkOperationsManager.getInstance();

    /**
     * Runs once when the class loads, before any dialog exists, so the native serial library is in
     * place before JComPortClient.enumerateSerialPorts is called; on other operating systems
     * nothing is loaded.
     */
    static
    {
        AccessController.doPrivileged(new PrivilegedAction()
        {
            public Object run()
            {
                if(Utils.getOSType() == Utils.OS_TYPE.WINDOWS)
                {
                    try
                    {
                        // The library is copied from a bundled resource into the product's bin
                        // directory and then loaded from that absolute path.
                        String dll_path = Configuration.getInstance().getProductDirectory() + "bin" + File.separator + "ibmcomm.dll";
                        ResourceCopier.getInstance().copyDLL("ibmcomm", dll_path);
                        System.load(dll_path);
                    }
                    catch(UnsatisfiedLinkError e)
                    {
                        // A failed load is only reported, so the class still initialises and the
                        // dialog can open without serial support.
                        JOptionPane.showMessageDialog(null, e.getMessage(), "Initialization", JOptionPane.ERROR_MESSAGE);
                    }
                }

                return null;
            }
        });
    }

    /**
     * Combo box editor whose text field doubles as its own key listener, so pressing Enter while
     * typing an address runs onOkay.
     */
    private class IpAddressEditor extends KeyAdapter implements ComboBoxEditor
    {
        private JTextField text;

        public IpAddressEditor()
        {
            text = new JTextField();
            text.addKeyListener(this);
        }

        public Component getEditorComponent()
        {
            return text;
        }

        /**
         * Besides showing the item's text, this replaces the outer ipAddress field; a null item
         * yields an empty string, which is passed to IpAddress as it is.
         */
        public void setItem(Object obj)
        {
            String s = (obj == null ? "" : obj.toString());
            text.setText(s);
            ipAddress = new IpAddress(s);
        }

        /**
         * Returns the raw typed text, not an IpAddress, so the combo box's selected item can be a
         * String after editing.
         */
        public Object getItem()
        {
            return text.getText();
        }

        public void selectAll()
        {
            text.selectAll();
        }

        public void addActionListener(ActionListener al)
        {
            text.addActionListener(al);
        }

        public void removeActionListener(ActionListener al)
        {
            text.removeActionListener(al);
        }

        public void keyReleased(KeyEvent aKeyEvent)
        {
            // Enter in the address field confirms the same way the OK button does.
            if(aKeyEvent.getKeyCode() == KeyEvent.VK_ENTER)
            {
                onOkay();
            }
            else
            {
                super.keyReleased(aKeyEvent);
            }
        }
    }

    public BuildNetworkDialog(Window owner, TreeSet<IpAddress> aIpAddresses)
    {
        this(owner, aIpAddresses, true, true);
    }

    /**
     * Both flags only control visibility; the constructor does not return until the dialog is
     * closed, because setVisible on this modal dialog blocks.
     */
    public BuildNetworkDialog(Window owner, TreeSet<IpAddress> aIpAddresses, boolean showSerialOptions, boolean showRedundantControlOptions)
    {
        super(owner);
        this.owner = owner;
        showSerial = showSerialOptions;
        showRedundancy = showRedundantControlOptions;
        ipAddress = networkBuilder.getIpAddress();
        ipAddresses = aIpAddresses;

        JPanel contentPanel = new JPanel(new BorderLayout());
        // createMainPanel must run before setDefaultButton, because buttonOK is only created
        // inside it.
        contentPanel.add(createMainPanel(), BorderLayout.SOUTH);
        setContentPane(contentPanel);

        getRootPane().setDefaultButton(buttonOK);

        addWindowListener(new ThisWindowListener());
        contentPanel.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
                onCancel();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Document modality blocks the owner's window hierarchy but not unrelated top-level
        // windows.
        setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
        setName("Build Network");
        setTitle("Build Network");
        setResizable(true);
        pack();
        setLocationRelativeTo(owner);

        buttonOK.requestFocusInWindow();
        setVisible(true);
    }

    private class ThisWindowListener extends WindowAdapter
    {
        public void windowClosing(WindowEvent e)
        {
            // Closing through the window frame counts as a cancel, the same as Escape or the
            // Cancel button.
            cancelled = true;
        }
    }

    public IpAddress getIpAddress()
    {
        return ipAddress;
    }

    public String getComPort()
    {
        return (String)comports.getSelectedItem();
    }

    public String getBaudRate()
    {
        return (String)baudrates.getSelectedItem();
    }

    /**
     * Stays null until onOkay succeeds, so it is only meaningful when isCancelled is false.
     */
    public ConnectionMethod getConnectionMethod()
    {
        return connectionMethod;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    /**
     * Stacks, from top to bottom, the info text, the redundancy row, the address row, the optional
     * serial row and the buttons.
     */
    private JPanel createMainPanel()
    {
        final InsetPanel mainPanel = new InsetPanel(new Insets(10, 10, 10, 10));
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        // IP Address Panel
        JPanel ipAddressPanel = new JPanel();
        ipAddressPanel.setLayout(new BorderLayout());
        JLabel ipAddressLabel = new JLabel("IP Address:");
        final JComboBox addresses = new ExtendedComboBox();
        addresses.setEditable(true);
        // The current address is selected before the set is added; TreeSet iteration adds the
        // others in their sorted order.
        addresses.setSelectedItem(ipAddress);
        for(IpAddress aAddress : ipAddresses)
        {
            addresses.addItem(aAddress);
        }
        addresses.setEditor(new IpAddressEditor());
        ipAddressPanel.add(ipAddressLabel, BorderLayout.WEST);
        ipAddressPanel.add(addresses, BorderLayout.CENTER);

        // Info Panel
        JPanel infoPanel = new InsetPanel(new Insets(10, 10, 10, 10));
        infoPanel.setLayout(new BorderLayout());
        infoPanel.setBorder(BorderFactory.createEtchedBorder());
        // The format markers in the info text use the colour the look and feel stores under this
        // key, converted to an HTML colour string.
        String color = Utils.getHTMLColorString(UIManager.getColor("snell.weblink.color"));
        JLabel infoLabel = new JLabel("<html>" +
                                      "The ip address can be one of two formats: <font color=\"" + color + "\">ipAddress </font>or " +
                                      "<font color=\"" + color + "\">ipAddress@port</font>" +
                                      "<br>If no port is specified, the default port (" + IpAddress.DEFAULT_GATEWAY_PORT + ") is used." +
                                      "<br><br>Note that rebuilding the network will close all current control connections." +
                                      "</html>");
        infoPanel.add(infoLabel, BorderLayout.CENTER);

        // Buttons panel
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonOK = new JButton("OK");
        buttonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
                onOkay();
            }
        });
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(buttonOK);
        JButton buttonCancel = new JButton("Cancel");
        buttonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
                onCancel();
            }
        });
        buttonPanel.add(Box.createHorizontalStrut(25));
        buttonPanel.add(buttonCancel);
        buttonPanel.add(Box.createHorizontalGlue());

        // Redundancy panel
        final JButton buttonRedundancy = new JButton("Configure Redundancy");
        buttonRedundancy.setVisible(showRedundancy);
        buttonRedundancy.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent aActionEvent)
            {
                // The redundancy dialog receives the same set this dialog lists.
                new RedundancyDialog(owner, ipAddresses);
            }
        });
        JPanel redundancyPanel = new JPanel(new BorderLayout());
        redundancyPanel.add(buttonRedundancy, BorderLayout.EAST);
        final JCheckBox chkboxAutoReconnect = new JCheckBox("Auto Reconnect");
        chkboxAutoReconnect.setVisible(showRedundancy);
        chkboxAutoReconnect.setOpaque(false);
        chkboxAutoReconnect.setSelected(Configuration.getInstance().isAutoReconnect());
        chkboxAutoReconnect.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent aChangeEvent)
            {
                // Each toggle is written straight to Configuration, so the setting persists even
                // if this dialog is then cancelled.
                Configuration.getInstance().setAutoReconnect(chkboxAutoReconnect.isSelected());
            }
        });
        redundancyPanel.add(chkboxAutoReconnect, BorderLayout.WEST);

        mainPanel.add(infoPanel);
        mainPanel.add(Box.createVerticalStrut(20));
        mainPanel.add(redundancyPanel);
        mainPanel.add(Box.createVerticalStrut(20));
        mainPanel.add(ipAddressPanel);

        // Serial and IP input are mutually exclusive: the address box is enabled only while the
        // checkbox is clear, and the port and baud boxes only while it is set.
        if(showSerial == true)
        {
            // The checkbox starts ticked only when the builder's current method is serial.
            serialConnection.setSelected(networkBuilder.getConnectionMethod() == ConnectionMethod.SERIAL_CONNECTION);
            if(serialConnection.isSelected() == true)
            {
                addresses.setEnabled(false);
                comports.setEnabled(true);
                baudrates.setEnabled(true);
            }
            else
            {
                addresses.setEnabled(true);
                comports.setEnabled(false);
                baudrates.setEnabled(false);
            }
            serialConnection.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent aActionEvent)
                {
                    if(serialConnection.isSelected() == true)
                    {
                        addresses.setEnabled(false);
                        comports.setEnabled(true);
                        baudrates.setEnabled(true);
                    }
                    else
                    {
                        addresses.setEnabled(true);
                        comports.setEnabled(false);
                        baudrates.setEnabled(false);
                    }
                }
            });

            // The port list is enumerated once, when the panel is built; ports attached later do
            // not appear until the dialog is reopened.
            Vector serialports = JComPortClient.enumerateSerialPorts();
            DefaultComboBoxModel comportModel = new DefaultComboBoxModel(serialports);
            comports.setModel(comportModel);
            comports.setSelectedItem(networkBuilder.getComport());
            comports.setEnabled(serialConnection.isSelected());

            String baudrateValues[] = {"2400", "4800", "9600", "19200", "38400", "57600"};
            DefaultComboBoxModel baudrateModel = new DefaultComboBoxModel(baudrateValues);
            baudrates.setModel(baudrateModel);
            // The previous baud rate is restored from the builder; the six listed rates are the
            // only choices offered.
            baudrates.setSelectedItem(networkBuilder.getBaudrate());
            baudrates.setEnabled(serialConnection.isSelected());

            JPanel serialPanel = new JPanel();
            serialPanel.setLayout(new BoxLayout(serialPanel, BoxLayout.X_AXIS));
            serialPanel.add(serialConnection);
            serialPanel.add(Box.createHorizontalGlue());
            serialPanel.add(comports);
            serialPanel.add(Box.createHorizontalGlue());
            serialPanel.add(baudrates);

            mainPanel.add(Box.createVerticalStrut(40));
            mainPanel.add(serialPanel);
        }

        mainPanel.add(Box.createVerticalStrut(40));
        mainPanel.add(buttonPanel);

        return mainPanel;
    }

    public void onOkay()
    {
        // With any network operation pending, the dialog stays open and both the connection method
        // and cancelled are left unchanged.
        if(networkOperationsManager.getOperationsCount() > 0)
        {
            // The glass pane disables this dialog while the warning is up and is lifted again
            // afterwards, because showMessage returns before the method continues.
            setDisabledGlassPane(true, true);
            new OptionDialog(BuildNetworkDialog.this, "Build Network Request Denied", Dialog.ModalityType.APPLICATION_MODAL)
                .showMessage("There are network operations currently in progress", JOptionPane.WARNING_MESSAGE, 5000);
            setDisabledGlassPane(false, true);
            return;
        }

        if(serialConnection.isSelected() == true)
        {
            // Serial mode needs a port; if the enumeration found none, OK keeps showing this
            // prompt and the dialog stays open.
            if(comports.getSelectedItem() == null)
            {
                JOptionPane.showMessageDialog(owner, "Please select a COM port.");
                return;
            }
            else
            {
                connectionMethod = ConnectionMethod.SERIAL_CONNECTION;
            }
        }
        else
        {
            connectionMethod = ConnectionMethod.IP_CONNECTION;
        }

        // Cleared explicitly because an earlier window-close event may have set it to true.
        cancelled = false;
        dispose();
    }

    private void onCancel()
    {
        cancelled = true;
        dispose();
    }
}
