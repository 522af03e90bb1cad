/*
 * Builds and runs the modal Preferences dialog, whose tabs edit display, manual, IP history,
 * cache, RollCall and loudness colour settings, plus an Advanced tab that a key shortcut shows or
 * hides. The constructor seeds each control from the Configuration instance, the ConnectOptions
 * and the RPDLL singleton, then shows the document-modal dialog, so it returns only after the
 * dialog is disposed. Many controls take effect at once, on the network tree, the
 * DisplayOptionsListener, the static LoudnessColors fields or the RPDLL, so the user sees the
 * result while editing. OK runs onOkay, which writes the controls back into Configuration and
 * ConnectOptions; Cancel, Escape and closing the window run onCancel, which puts most of those
 * live effects back from Configuration and from values saved while the dialog was built.
 */
package com.dallerio.controlapplet.ui.menudialogs;

import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.common.DpiScaler;
import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.common.IpAddress;
import com.dallerio.controlapplet.rollcall.ConnectOptions;
import com.dallerio.controlapplet.rollcall.clients.FileClient;
import com.dallerio.controlapplet.rollcall.clients.MapClient;
import com.dallerio.controlapplet.rollcall.template.TemplateCacher;
import com.dallerio.controlapplet.ui.common.DirectoryChooser;
import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.controlapplet.ui.event.DisplayOptionsListener;
import com.dallerio.controlapplet.ui.network.BasicNetworkTree;
import com.dallerio.controlapplet.ui.template.display.WindowedView;
import com.dallerio.controlapplet.ui.template.widgets.loudness.LoudnessColors;
import com.dallerio.controlapplet.ui.template.widgets.xypanel.ColourButton;
import com.dallerio.library.io.ExtendedFile;
import com.dallerio.library.ui.list.ExtendedList;
import com.dallerio.library.ui.tabbedpane.ExtendedTabbedPane;
import com.dallerio.library.util.Utils;
import com.dallerio.rollcall.jrpclassset.JRPDLL;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Wraps a JDialog rather than extending it; the panel builders fill the control fields that onOkay
 * and onCancel later read, so all builders must have run before either handler is called.
 */
public class PreferencesDialog
{
    private JDialog dialog;
    /**
     * Parent for the dialog itself and for the directory choosers, password prompt and cache
     * message boxes it opens.
     */
    private Window owner;
    private Configuration configuration;
    private ConnectOptions connectOptions;
    private BasicNetworkTree networkTree;
    private JRadioButton remoteManuals;
    private JRadioButton localManuals;
    private JLabel localPath;
    /**
     * Working copy of the saved IP history; the Clear buttons edit only this vector, and onOkay
     * replaces the configuration's list with it, so Cancel leaves the saved history as it was.
     */
    private Vector<IpAddress> addresses;
    private JCheckBox multipleInstance, minimizeToTray;
    private JCheckBox showConnectedUserLevel, showSlot, showAddress, showType, showVersion;
    private DisplayOptionsListener listener;
    private ZoomSlider zoom;
    private JCheckBox zoomEnabled;
    private JCheckBox showCommands;
    private JCheckBox showConnectOptions;
    /**
     * Pending window arrangement, a WindowedView constant parsed from the selected radio button's
     * action command; it reaches the configuration only in onOkay.
     */
    private int windowArrangement;
    private JRadioButton templateFromUnit, templateFromCache, templateFromFile;
    private JRadioButton menuFromUnit, menuFromCache;
    private JRadioButton levelFactory, levelSupervisor, levelEngineer, levelUser;
    private JTextField clientName;
    /**
     * Pending maximum block size in bytes, set by the 408, 227 and 64 radio buttons and saved only
     * by onOkay; if the configured value matches none of them it stays unchanged.
     */
    private int maxBlockSize;
    private JCheckBox fastMenus, portPolling, sendIams, wideArea, redundancyCheck;
    /**
     * Static, so the unlocked state set by ChangeAccount lasts across dialog instances; unlike
     * persistent mode it is never written to the configuration.
     */
    private static boolean temporaryPersistentMode = false;
    private JCheckBox autoReconnect;
    private JTextField autoDelay;
    private JSlider keepaliveIntervalSlider, keepaliveRetriesSlider, keepaliveTimeoutSlider;

    /**
     * Lets other code see the temporary unlocked state, which also decides whether the Factory
     * level and Show Connect Options controls are visible.
     */
    public static boolean isTemporaryPersistentMode()
    {
        return temporaryPersistentMode;
    }

    /**
     * Static, so the Advanced tab reappears the next time the dialog opens if the Ctrl+A shortcut
     * left it shown.
     */
    private static boolean advancedMode = false;

    /**
     * Builds every tab, wires the buttons and key shortcuts, then shows the dialog; because it is
     * document modal, setVisible blocks here until one of the four close paths disposes it.
     */
    public PreferencesDialog(Window owner, ConnectOptions connectOptions, DisplayOptionsListener listener,
                             BasicNetworkTree networkTree)
    {
        dialog = new JDialog(owner);
        this.owner = owner;
        configuration = Configuration.getInstance();
        this.connectOptions = connectOptions;
        this.listener = listener;
        this.networkTree = networkTree;

        // Captured before any tab is built because createAdvancedPanel seeds its sliders from
        // these two fields and onCancel restores them to the RPDLL after those sliders have
        // applied changes live.
        originalRetries = JRPDLL.getRPDLL().getGlobalTimeoutRetrys();
        originalTimeout = JRPDLL.getRPDLL().getGlobalDefaultTimeoutTime();

        JPanel contentPanel = new JPanel();

        contentPanel.setLayout(new BorderLayout());

        JButton okayButton = new JButton("OK");

        // Makes Enter press OK anywhere in the dialog unless a focused field consumes the key
        // first, as the auto-delay and client name fields do.
        dialog.getRootPane().setDefaultButton(okayButton);
        okayButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onOkay();
                dialog.dispose();
            }
        });

        JButton cancelButton = new JButton("Cancel");

        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onCancel();
                dialog.dispose();
            }
        });
        // The window close box must not just hide the dialog; it goes through the listener below
        // so closing behaves like Cancel and undoes live changes.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                onCancel();
                dialog.dispose();
            }
        });
        // Escape anywhere inside the content pane cancels, unless the focused component consumes
        // the key, as the client name field does while editing.
        contentPanel.registerKeyboardAction(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onCancel();
                dialog.dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        JPanel buttonPanel = new InsetPanel(new Insets(25, 0, 15, 0));

        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(okayButton);
        buttonPanel.add(Box.createHorizontalStrut(40));
        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createHorizontalGlue());

        final JTabbedPane tabbedPane = new ExtendedTabbedPane();
        JPanel display = new JPanel();

        display.setBorder(new EtchedBorder());
        display.setLayout(new BoxLayout(display, BoxLayout.X_AXIS));
        display.add(createDisplayPanelA());
        display.add(createDisplayPanelB());
        tabbedPane.addTab("Display", display);
        tabbedPane.addTab("Manuals", createManualsPanel());
        tabbedPane.addTab("IP History", createIpHistoryPanel());
        tabbedPane.addTab("Cache", createCachePanel());
        tabbedPane.addTab("RollCall", createRollCallPanel());
        tabbedPane.addTab("Loudness", createLoudnessPanel());

        // Re-adds the Advanced tab at build time if a previous dialog left it shown.
        if (advancedMode)
        {
            tabbedPane.addTab("Advanced", createAdvancedPanel());
        }

        contentPanel.add(tabbedPane, BorderLayout.CENTER);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        // Ctrl+Alt+F and Ctrl+F both map to ChangeAccount, which toggles the unlocked account
        // mode.
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK |
                KeyEvent.ALT_MASK);

        contentPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, "ChangeAccount");
        keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK);
        contentPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, "ChangeAccount");
        contentPanel.getActionMap().put("ChangeAccount", new ChangeAccount());
        // Ctrl+Alt+A and Ctrl+A both toggle the Advanced tab through the action below.
        keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK |
                KeyEvent.ALT_MASK);
        contentPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, "Advanced");
        keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK);
        contentPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, "Advanced");
        contentPanel.getActionMap().put("Advanced", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // indexOfTab returns -1 when the tab is absent, so the same shortcut adds the tab
                // on one press and removes it on the next; a newly built tab reads its initial
                // slider values from the originals captured at construction.
                int position = tabbedPane.indexOfTab("Advanced");

                if (position == -1)
                {
                    tabbedPane.addTab("Advanced", createAdvancedPanel());
                    advancedMode = true;
                }
                else
                {
                    tabbedPane.remove(position);
                    advancedMode = false;
                }
            }
        });
        dialog.setContentPane(contentPanel);
        dialog.setTitle("Preferences");
        // Document modality blocks the owner's window hierarchy while the dialog is open, so
        // setVisible at the end of the constructor does not return until dispose.
        dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
        dialog.setResizable(false);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    /**
     * Copies the state of the controls into Configuration and, for template source, menu source,
     * user level and fast menus, into ConnectOptions too; the OK button disposes the dialog right
     * after this returns.
     */
    public void onOkay()
    {
        if (remoteManuals.isSelected())
        {
            configuration.setManualSource(Configuration.MANUAL_REMOTE);
        }
        else
        {
            configuration.setManualSource(Configuration.MANUAL_LOCAL);
        }

        configuration.setManualLocalPath(localPath.getText());
        configuration.setMultipleInstance(multipleInstance.isSelected());
        configuration.setMinimizeToTray(minimizeToTray.isSelected());
        configuration.setZoomEnabled(zoomEnabled.isSelected());
        configuration.setZoom(zoom.getDoubleValue());
        configuration.setShowSlot(showSlot.isSelected());
        configuration.setShowAddress(showAddress.isSelected());
        configuration.setShowType(showType.isSelected());
        configuration.setShowVersion(showVersion.isSelected());
        configuration.setShowConnectedUserLevel(showConnectedUserLevel.isSelected());
        configuration.setWindowArrangement(windowArrangement);
        configuration.setShowCommandNumbers(showCommands.isSelected());
        // Command numbers are applied to the listener only here on OK, unlike the browser
        // checkboxes, which update live as they are clicked.
        fireChangeShowCommandNumbers(showCommands.isSelected());
        configuration.setShowConnectOptions(showConnectOptions.isSelected());
        // Clearing first and re-adding the working copy means entries removed with Clear All or
        // Clear Selected disappear from the saved history.
        configuration.clearIpAddresses();

        for (IpAddress address : addresses)
        {
            configuration.addIpAddress(address);
        }

        // The three template radios share a group, so at most one branch runs; if none is selected
        // the previous ConnectOptions source is kept and copied to the configuration as is.
        if (templateFromUnit.isSelected())
        {
            connectOptions.setTemplateSource(ConnectOptions.TEMPLATE_FROM_UNIT);
        }

        if (templateFromCache.isSelected())
        {
            connectOptions.setTemplateSource(ConnectOptions.TEMPLATE_FROM_LOCAL_CACHE);
        }

        if (templateFromFile.isSelected())
        {
            connectOptions.setTemplateSource(ConnectOptions.TEMPLATE_FROM_FILE);
        }

        configuration.setTemplateSource(connectOptions.getTemplateSource());

        if (menuFromUnit.isSelected())
        {
            connectOptions.setMenuSource(ConnectOptions.MENU_FROM_UNIT);
        }

        if (menuFromCache.isSelected())
        {
            connectOptions.setMenuSource(ConnectOptions.MENU_FROM_LOCAL_CACHE);
        }

        configuration.setMenuSource(connectOptions.getMenuSource());

        // User levels map to numbers as Factory 3, Supervisor 2, Engineer 1, User 0, matching the
        // switch that selects the radio button in createRollCallPanel.
        if (levelFactory.isSelected())
        {
            connectOptions.setUserLevel(3);
            configuration.setUserLevel(3);
        }

        if (levelSupervisor.isSelected())
        {
            connectOptions.setUserLevel(2);
            configuration.setUserLevel(2);
        }

        if (levelEngineer.isSelected())
        {
            connectOptions.setUserLevel(1);
            configuration.setUserLevel(1);
        }

        if (levelUser.isSelected())
        {
            connectOptions.setUserLevel(0);
            configuration.setUserLevel(0);
        }

        configuration.setClientName(clientName.getText().trim());
        // The block size goes both to the configuration and to FileClient's static setting, so it
        // takes effect without a restart.
        configuration.setMaxBlockSize(maxBlockSize);
        FileClient.setMaxBlockSize(maxBlockSize);
        configuration.setFastMenus(fastMenus.isSelected());
        connectOptions.setFastMenus(fastMenus.isSelected());
        configuration.setPortPolling(portPolling.isSelected());
        configuration.setSendIams(sendIams.isSelected());
        configuration.setWideArea(wideArea.isSelected());
        configuration.setRedundancyCheck(redundancyCheck.isSelected());
        configuration.setAutoReconnect(autoReconnect.isSelected());

        // The field's document only accepts numbers from 0 to 15000, but it can still be empty;
        // parseInt then throws and the previously saved delay is kept.
        try
        {
            configuration.setAutoReconnectDelay(Integer.parseInt(autoDelay.getText()));
        }
        catch (NumberFormatException e){};

        // Slider values are already limited to their ranges: interval 1 to 10 seconds, retries 0
        // to 2, timeout 1 to 3 seconds.
        configuration.setNetworkKeepaliveInterval(keepaliveIntervalSlider.getValue());
        configuration.setNetworkKeepaliveRetries(keepaliveRetriesSlider.getValue());
        configuration.setNetworkKeepaliveTimeout(keepaliveTimeoutSlider.getValue());

        // reset our static mapclient values
        MapClient.setKeepaliveInterval(configuration.getNetworkKeepaliveInterval());
        MapClient.setKeepaliveRetries(configuration.getNetworkKeepaliveRetries());
        MapClient.setKeepaliveTimeout(configuration.getNetworkKeepaliveTimeout());

        // colors
        configuration.setLoudnessColors(0);
        // The backup path label is changed only through the directory chooser, so what is saved
        // here is either the configured path or one the user picked.
        configuration.setLoudnessLogPath(loudnessPath.getText());
    }

    /**
     * Undoes the changes that controls applied while the dialog was open, taking saved values from
     * Configuration and from the originals captured at build time; settings that are only written
     * in onOkay need no undo.
     */
    private void onCancel()
    {
        // The zoom slider fires changeZoom on every move, so the listener is sent the saved zoom
        // again to undo any dragging.
        fireChangeZoom(configuration.getZoom());
        networkTree.setShowSlot(configuration.isShowSlot());
        networkTree.setShowAddress(configuration.isShowAddress());
        networkTree.setShowType(configuration.isShowType());
        networkTree.setShowVersion(configuration.isShowVersion());
        fireChangeNetworkDisplay();
        fireChangeShowConnectedUserLevel(configuration.isShowConnectedUserLevel());
        // The Send and Preset buttons may already have broadcast a new client name, so the saved
        // name is reinstated and announced with a fresh I-AM.
        JRPDLL.getRPDLL().setClientName(configuration.getClientName());
        JRPDLL.getRPDLL().sendSingleIam();
        // The Broadcast I-AM and Wide Area checkboxes set the RPDLL as they are clicked, so their
        // saved values are applied again here.
        JRPDLL.getRPDLL().setIamEnabled(configuration.getSendIams());
        JRPDLL.getRPDLL().setWideArea(configuration.getWideArea());
        // Packet retries and timeout may have been changed live by the Advanced tab sliders; the
        // values read in the constructor put them back.
        JRPDLL.getRPDLL().setGlobalTimeoutRetrys(originalRetries);
        JRPDLL.getRPDLL().setGlobalDefaultTimeoutTime(originalTimeout);
        // The colour pickers write straight into the static LoudnessColors fields, so every field
        // is reset from the snapshot taken in createLoudnessPanel.
        LoudnessColors.ERR_HIGH_COLOR = originalErrHighColor;
        LoudnessColors.WARN_HIGH_COLOR = originalWarnHighColor;
        LoudnessColors.WARN_LOW_COLOR = originalWarnLowColor;
        LoudnessColors.ERR_LOW_COLOR = originalErrLowColor;
        LoudnessColors.OK_COLOR = originalOkColor;
        LoudnessColors.LINE_PLOT_COLOR = originalLinePlotColor;
        LoudnessColors.BACKGROUND_COLOR = originalBackgroundColor;
        LoudnessColors.TEXT_COLOR = originalTextColor;
        LoudnessColors.BORDER_COLOR = originalBorderColor;
    }

    /**
     * Builds the Manuals tab: a remote or local source choice plus a local folder path that the
     * ... button changes.
     */
    public JPanel createManualsPanel()
    {
        JPanel panel = new InsetPanel(new Insets(15, 15, 15, 15));

        panel.setOpaque(true);
        panel.setBorder(new EtchedBorder());
        panel.setLayout(new BorderLayout());

        JPanel unitManuals = new JPanel();

        unitManuals.setBorder(BorderFactory.createTitledBorder("Unit Manuals"));

        unitManuals.setLayout(new BoxLayout(unitManuals, BoxLayout.Y_AXIS));
        unitManuals.setOpaque(false);

        ButtonGroup bg = new ButtonGroup();

        remoteManuals = new JRadioButton("Remote Source");
        remoteManuals.setOpaque(false);
        remoteManuals.setFocusPainted(false);
        // Only one radio is selected when the configured source equals one of the two constants;
        // the group keeps them exclusive after that.
        remoteManuals.setSelected(configuration.getManualSource() == Configuration.MANUAL_REMOTE);
        bg.add(remoteManuals);
        localManuals = new JRadioButton("Local Source");
        localManuals.setOpaque(false);
        localManuals.setFocusPainted(false);
        localManuals.setSelected(configuration.getManualSource() == Configuration.MANUAL_LOCAL);
        bg.add(localManuals);

        JPanel localPathPanel = new JPanel(new BorderLayout());

        // Caps the row height at 20 so the BoxLayout column does not stretch the path row
        // vertically.
        localPathPanel.setMaximumSize(new Dimension(1000, 20));
        localPathPanel.setOpaque(false);
        localPathPanel.add(new JLabel("Local Path: "), BorderLayout.WEST);
        localPath = new JLabel();
        localPath.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));

        localPath.setMinimumSize(new Dimension(400, 20));
        localPath.setMaximumSize(new Dimension(400, 20));
        localPath.setPreferredSize(new Dimension(400, 20));
        localPath.setOpaque(true);
        localPath.setToolTipText(configuration.getManualLocalPath());
        localPath.setText(configuration.getManualLocalPath());
        localPathPanel.add(localPath, BorderLayout.CENTER);

        final JButton localPathButton = new JButton("...");
        Dimension buttonSize = new Dimension(20, 16);

        localPathButton.setPreferredSize(buttonSize);
        localPathButton.setMaximumSize(buttonSize);
        localPathButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                DirectoryChooser chooser = new DirectoryChooser();
                // The chooser opens at the current path; a null result means it was cancelled and
                // the label is left as it was.
                String path = chooser.getInputDirectory(owner, "Manuals", localPath.getText());

                if (path != null)
                {
                    localPath.setText(path);
                    localPath.setToolTipText(path);
                }
            }
        });
        localPathPanel.add(localPathButton, BorderLayout.EAST);
        remoteManuals.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        localManuals.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        localPathPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        unitManuals.add(remoteManuals);
        unitManuals.add(Box.createVerticalGlue());
        unitManuals.add(localManuals);
        unitManuals.add(Box.createVerticalGlue());
        unitManuals.add(localPathPanel);
        panel.add(unitManuals, BorderLayout.NORTH);

        return panel;
    }

    /**
     * Builds the IP History tab over a copy of the configured addresses, so removals stay local
     * until OK.
     */
    public JPanel createIpHistoryPanel()
    {
        addresses = new Vector<IpAddress>();

        for (IpAddress address : configuration.getIpAddresses())
        {
            addresses.add(address);
        }

        final JList list = new ExtendedList(addresses);
        list.setBorder(new LineBorder(UIManager.getColor("snell.list.border.color")));

        JPanel panel = new InsetPanel(new Insets(15, 15, 15, 15));

        panel.setOpaque(true);
        panel.setBorder(new EtchedBorder());
        panel.setLayout(new BorderLayout());

        JPanel ipHistoryPanel = new JPanel();

        ipHistoryPanel.setOpaque(false);
        ipHistoryPanel.setLayout(new BoxLayout(ipHistoryPanel, BoxLayout.X_AXIS));

        JPanel ipButtonPanel = new JPanel();

        ipButtonPanel.setOpaque(false);
        ipButtonPanel.setLayout(new BoxLayout(ipButtonPanel, BoxLayout.Y_AXIS));

        JButton clearAll = new JButton("Clear All");

        clearAll.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        clearAll.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // Removes from the backing vector, then updateUI makes the list repaint from it.
                addresses.clear();
                list.updateUI();
            }
        });
        ipButtonPanel.add(clearAll);
        ipButtonPanel.add(Box.createVerticalStrut(20));

        JButton clearSelected = new JButton("Clear Selected");

        clearSelected.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        clearSelected.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // Each selected value is removed from the vector by equality; the list is
                // refreshed once after the loop.
                Object[] selected = list.getSelectedValues();

                for (Object obj : selected)
                {
                    addresses.remove(obj);
                }

                list.updateUI();
            }
        });
        ipButtonPanel.add(clearSelected);
        ipHistoryPanel.add(ipButtonPanel);
        ipHistoryPanel.add(Box.createHorizontalStrut(20));
        list.setFont(DpiScaler.scaleFont(new Font("Lucida Console", Font.PLAIN, 12)));
        ipHistoryPanel.add(new JScrollPane(list));
        panel.add(ipHistoryPanel, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Builds the Zoom box: an enable checkbox, a percentage label kept current by ZoomSlider, the
     * slider and a Default Zoom button.
     */
    private JPanel createZoomPanel()
    {
        JPanel zoomPanel = new InsetPanel(new Insets(15, 15, 15, 15));

        zoomPanel.setBorder(new TitledBorder("Zoom"));
        zoomPanel.setOpaque(false);
        zoomPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        zoomPanel.setLayout(new BoxLayout(zoomPanel, BoxLayout.Y_AXIS));

        JLabel percentageLabel = new JLabel();

        percentageLabel.setAlignmentX(JComponent.LEFT_ALIGNMENT);

        JPanel slider = new JPanel();

        slider.setLayout(new BoxLayout(slider, BoxLayout.X_AXIS));
        slider.setOpaque(false);
        slider.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        // The slider is built from the configured zoom factor, for example 1.25 becomes position
        // 125, and it writes its percentage text into percentageLabel.
        zoom = new ZoomSlider(percentageLabel, configuration.getZoom());
        zoom.setOpaque(false);
        zoom.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        slider.add(zoom);
        slider.add(Box.createHorizontalStrut(10));

        JButton defaultZoom = new JButton("Default Zoom");

        defaultZoom.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        defaultZoom.setFocusPainted(false);
        defaultZoom.setMargin(new Insets(1, 1, 1, 1));
        defaultZoom.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Setting 100 triggers ZoomSlider.stateChanged, which sends a zoom of 1.0 to the
                // listener and shows 100%.
                zoom.setValue(100);
            }
        });
        slider.add(defaultZoom);
        slider.add(Box.createHorizontalGlue());
        zoomEnabled = new JCheckBox("Zoom Enabled");
        zoomEnabled.setOpaque(false);
        zoomEnabled.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        zoomEnabled.setSelected(configuration.isZoomEnabled());
        // Enabling or disabling zoom greys the slider and the default button and tells the
        // listener at once; the setting itself is saved only in onOkay.
        zoomEnabled.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                zoom.setEnabled(zoomEnabled.isSelected());
                defaultZoom.setEnabled(zoomEnabled.isSelected());
                fireChangeZoomEnabled(zoomEnabled.isSelected());
            }
        });

        JLabel label = new JLabel("<html>Note: templates loaded while zoom is disabled, <br>"
                                  + "cannot subsequently be zoomed.</html>");

        label.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        zoomPanel.add(zoomEnabled);
        zoomPanel.add(Box.createVerticalStrut(12));
        zoomPanel.add(percentageLabel);
        zoomPanel.add(slider);
        zoomPanel.add(Box.createVerticalStrut(12));
        zoomPanel.add(label);
        // Sets the starting enabled state to match the checkbox, since its listener runs only on
        // clicks.
        zoom.setEnabled(zoomEnabled.isSelected());
        defaultZoom.setEnabled(zoomEnabled.isSelected());

        return zoomPanel;
    }

    /**
     * Every fire method checks for a null listener, so the dialog also works when no
     * DisplayOptionsListener is passed.
     */
    private void fireChangeZoom(double zoom)
    {
        if (listener != null)
        {
            listener.changeZoom(zoom);
        }
    }

    private void fireChangeZoomEnabled(boolean enabled)
    {
        if (listener != null)
        {
            listener.changeZoomEnabled(enabled);
        }
    }

    /**
     * Builds the left half of the Display tab: instance and tray options, the Show In Browser box
     * and the user level, command number and connect option checkboxes.
     */
    private JPanel createDisplayPanelA()
    {
        JPanel panelA = new InsetPanel(new Insets(15, 15, 15, 15));

        panelA.setOpaque(true);
        panelA.setLayout(new BoxLayout(panelA, BoxLayout.Y_AXIS));

        JPanel browserPanel = new InsetPanel(new Insets(5, 5, 5, 5));

        browserPanel.setLayout(new BoxLayout(browserPanel, BoxLayout.Y_AXIS));
        browserPanel.setOpaque(false);
        browserPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        browserPanel.setBorder(BorderFactory.createTitledBorder("Show In Browser"));
        showSlot = new JCheckBox("Slot Number");
        showAddress = new JCheckBox("Unit Address");
        showType = new JCheckBox("Unit Type ");
        showVersion = new JCheckBox("Unit Version");
        showSlot.setOpaque(false);
        showAddress.setOpaque(false);
        showType.setOpaque(false);
        showVersion.setOpaque(false);
        showSlot.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        showAddress.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        showType.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        showVersion.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        browserPanel.add(Box.createVerticalStrut(10));
        browserPanel.add(showSlot);
        browserPanel.add(showAddress);
        browserPanel.add(showType);
        browserPanel.add(showVersion);
        showSlot.setSelected(configuration.isShowSlot());
        showAddress.setSelected(configuration.isShowAddress());
        showType.setSelected(configuration.isShowType());
        showVersion.setSelected(configuration.isShowVersion());
        // Each browser checkbox updates the network tree and notifies the listener at once;
        // onCancel puts all four back from the configuration.
        showSlot.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                networkTree.setShowSlot(showSlot.isSelected());
                fireChangeNetworkDisplay();
            }
        });
        showAddress.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                networkTree.setShowAddress(showAddress.isSelected());
                fireChangeNetworkDisplay();
            }
        });
        showType.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                networkTree.setShowType(showType.isSelected());
                fireChangeNetworkDisplay();
            }
        });
        showVersion.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                networkTree.setShowVersion(showVersion.isSelected());
                fireChangeNetworkDisplay();
            }
        });

        showConnectedUserLevel = new JCheckBox("Show Connected User Level");
        showConnectedUserLevel.setOpaque(false);
        showConnectedUserLevel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        showConnectedUserLevel.setSelected(configuration.isShowConnectedUserLevel());
        showConnectedUserLevel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                fireChangeShowConnectedUserLevel(showConnectedUserLevel.isSelected());
            }
        });
        showCommands = new JCheckBox("Show Command Numbers");
        showCommands.setOpaque(false);
        showCommands.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        showCommands.setSelected(configuration.isShowCommandNumbers());
        showConnectOptions = new JCheckBox("Show Connect Options");
        showConnectOptions.setOpaque(false);
        showConnectOptions.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        showConnectOptions.setSelected(configuration.isShowConnectOptions());
        // Show Connect Options is visible only in persistent or temporary unlocked mode;
        // ChangeAccount recomputes this when the mode changes.
        showConnectOptions.setVisible(configuration.isPersistentMode() || isTemporaryPersistentMode());
        multipleInstance = new JCheckBox("Multiple Instance");
        multipleInstance.setOpaque(false);
        multipleInstance.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        multipleInstance.setSelected(configuration.isMultipleInstance());
        minimizeToTray = new JCheckBox("Minimize to System Tray");
        minimizeToTray.setOpaque(false);
        minimizeToTray.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        minimizeToTray.setSelected(configuration.isMinimizeToTray());
        // Minimise to tray can only be changed on Windows; elsewhere the checkbox still shows and
        // saves its configured value.
        minimizeToTray.setEnabled(Utils.getOSType() == Utils.OS_TYPE.WINDOWS);
        panelA.add(Box.createVerticalGlue());
        panelA.add(multipleInstance);
        panelA.add(minimizeToTray);
        panelA.add(Box.createVerticalGlue());
        panelA.add(browserPanel);
        panelA.add(Box.createVerticalGlue());
        panelA.add(showConnectedUserLevel);
        panelA.add(showCommands);
        panelA.add(showConnectOptions);
        panelA.add(Box.createVerticalGlue());

        return panelA;
    }

    private void fireChangeNetworkDisplay()
    {
        if (listener != null)
        {
            listener.changeNetworkDisplay();
        }
    }

    private void fireChangeShowConnectedUserLevel(boolean showUserLevel)
    {
        if (listener != null)
        {
            listener.changeShowConnectedUserLevel(showUserLevel);
        }
    }

    /**
     * Stacks the window arrangement box above the zoom box to form the right half of the Display
     * tab.
     */
    private JPanel createDisplayPanelB()
    {
        JPanel panelB = new InsetPanel(new Insets(15, 15, 15, 15));

        panelB.setOpaque(true);
        panelB.setLayout(new BoxLayout(panelB, BoxLayout.Y_AXIS));
        panelB.add(createWindowPanel());
        panelB.add(createZoomPanel());

        return panelB;
    }

    /**
     * Builds the Default Window Arrangement box, a four-row grid of radio buttons, one for each
     * WindowedView arrangement.
     */
    private JPanel createWindowPanel()
    {
        JPanel windowPanel = new InsetPanel(new Insets(15, 15, 15, 15));

        windowPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        windowPanel.setOpaque(false);
        windowPanel.setLayout(new BoxLayout(windowPanel, BoxLayout.Y_AXIS));
        windowPanel.setBorder(new TitledBorder("Default Window Arrangement"));
        // Loaded before the radios are built, since each one is selected by comparing its
        // WindowedView constant with this value.
        windowArrangement = configuration.getWindowArrangement();

        JPanel windowOptionsPanel = new JPanel(new GridLayout(4, 1));

        windowOptionsPanel.setBorder(null);
        windowOptionsPanel.setOpaque(false);

        final ButtonGroup windowOptions = new ButtonGroup();
        JRadioButton stackedWindows = new JRadioButton("Stack");

        stackedWindows.setOpaque(false);
        // Each radio stores its WindowedView constant as a string in its action command; the
        // change listeners parse it back into windowArrangement.
        stackedWindows.setActionCommand(String.valueOf(WindowedView.STACK));
        stackedWindows.setSelected(windowArrangement == WindowedView.STACK);
        // Each listener reads the group's current selection rather than its own button, so
        // whichever radio fires, windowArrangement ends up holding the selected one's constant.
        stackedWindows.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                String s = windowOptions.getSelection().getActionCommand();

                windowArrangement = Integer.parseInt(s);
            }
        });
        windowOptions.add(stackedWindows);
        windowOptionsPanel.add(stackedWindows);

        JRadioButton cascadedWindows = new JRadioButton("Cascade");

        cascadedWindows.setOpaque(false);
        cascadedWindows.setActionCommand(String.valueOf(WindowedView.CASCADE));
        cascadedWindows.setSelected(windowArrangement == WindowedView.CASCADE);
        cascadedWindows.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                String s = windowOptions.getSelection().getActionCommand();

                windowArrangement = Integer.parseInt(s);
            }
        });
        windowOptions.add(cascadedWindows);
        windowOptionsPanel.add(cascadedWindows);

        JRadioButton horizontalTileWindows = new JRadioButton("Horizontal Tile");

        horizontalTileWindows.setOpaque(false);
        horizontalTileWindows.setActionCommand(String.valueOf(WindowedView.TILE_HORIZONTAL));
        horizontalTileWindows.setSelected(windowArrangement == WindowedView.TILE_HORIZONTAL);
        horizontalTileWindows.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                String s = windowOptions.getSelection().getActionCommand();

                windowArrangement = Integer.parseInt(s);
            }
        });
        windowOptions.add(horizontalTileWindows);
        windowOptionsPanel.add(horizontalTileWindows);

        JRadioButton verticalTileWindows = new JRadioButton("Vertical Tile");

        verticalTileWindows.setOpaque(false);
        verticalTileWindows.setActionCommand(String.valueOf(WindowedView.TILE_VERTICAL));
        verticalTileWindows.setSelected(windowArrangement == WindowedView.TILE_VERTICAL);
        verticalTileWindows.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                String s = windowOptions.getSelection().getActionCommand();

                windowArrangement = Integer.parseInt(s);
            }
        });
        windowOptions.add(verticalTileWindows);
        windowOptionsPanel.add(verticalTileWindows);
        windowPanel.add(windowOptionsPanel);

        return windowPanel;
    }

    // loudness colors
    private Color originalErrHighColor, originalWarnHighColor, originalWarnLowColor, originalErrLowColor;
    /**
     * Values of the static LoudnessColors fields as they stood when the Loudness tab was built,
     * written back by onCancel because the pickers change those fields live.
     */
    private Color originalOkColor, originalLinePlotColor, originalBackgroundColor, originalTextColor,
                  originalBorderColor;
    /**
     * Shows the loudness backup path; the ... button on the Loudness tab changes it and onOkay
     * saves its text.
     */
    private JLabel loudnessPath;

    // original timeout/retries, restored on cancel
    private int originalRetries;
    private int originalTimeout;

    /**
     * Builds the Loudness tab: a column of colour adjusters, a live preview, scheme buttons and
     * the backup path row.
     */
    private JPanel createLoudnessPanel()
    {
        // Loads colour scheme 0 before the snapshot below; the Custom buttons read the
        // LoudnessColors fields right after a getLoudnessColors call, so the call is expected to
        // fill those fields with that scheme.
        Configuration.getInstance().getLoudnessColors(0);

        // keep a copy in case of cancel
        originalErrHighColor = LoudnessColors.ERR_HIGH_COLOR;
        originalWarnHighColor = LoudnessColors.WARN_HIGH_COLOR;
        originalWarnLowColor = LoudnessColors.WARN_LOW_COLOR;
        originalErrLowColor = LoudnessColors.ERR_LOW_COLOR;
        originalOkColor = LoudnessColors.OK_COLOR;
        originalLinePlotColor = LoudnessColors.LINE_PLOT_COLOR;
        originalBackgroundColor = LoudnessColors.BACKGROUND_COLOR;
        originalTextColor = LoudnessColors.TEXT_COLOR;
        originalBorderColor = LoudnessColors.BORDER_COLOR;

        JPanel panel = new InsetPanel(new Insets(15, 15, 15, 15));

        panel.setOpaque(true);
        panel.setBorder(new EtchedBorder());
        panel.setLayout(new BorderLayout(2, 8));

        // Preview that paints straight from the static LoudnessColors fields, so each adjuster
        // only needs to update the field and call repaint.
        LoudnessColorTester tester = new LoudnessColorTester();
        JPanel testerHolder = new InsetPanel(new Insets(10, 10, 10, 10));

        testerHolder.setLayout(new BorderLayout());
        testerHolder.add(tester, BorderLayout.CENTER);

        // Starts as a single space so the label keeps its height before a scheme button sets its
        // text.
        JLabel schemeName = new JLabel(" ");

        testerHolder.add(schemeName, BorderLayout.NORTH);
        panel.add(testerHolder, BorderLayout.EAST);

        int spaceBetween = 6;
        JPanel adjustors = new JPanel();

        adjustors.setOpaque(false);
        adjustors.setLayout(new BoxLayout(adjustors, BoxLayout.Y_AXIS));

        // Every adjuster follows this pattern: it shows the current colour, offers the default
        // one, and its listener stores a picked colour in the matching static field and repaints
        // the preview.
        final LoudnessColorAdjustor errHighAdjustor = new LoudnessColorAdjustor("Error High Color",
                                                          LoudnessColors.ERR_HIGH_COLOR, LoudnessColors
                                                              .DEFAULT_ERR_HIGH_COLOR, new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent pce)
            {
                LoudnessColors.ERR_HIGH_COLOR = (Color) pce.getNewValue();
                tester.repaint();
            }
        });

        adjustors.add(errHighAdjustor);
        adjustors.add(Box.createVerticalStrut(spaceBetween));

        final LoudnessColorAdjustor warnHighAdjustor = new LoudnessColorAdjustor("Warn High Color",
                                                           LoudnessColors.WARN_HIGH_COLOR, LoudnessColors
                                                               .DEFAULT_WARN_HIGH_COLOR, new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent pce)
            {
                LoudnessColors.WARN_HIGH_COLOR = (Color) pce.getNewValue();
                tester.repaint();
            }
        });

        adjustors.add(warnHighAdjustor);
        adjustors.add(Box.createVerticalStrut(spaceBetween));

        final LoudnessColorAdjustor okAdjustor = new LoudnessColorAdjustor("Okay Color", LoudnessColors.OK_COLOR,
                                                     LoudnessColors.DEFAULT_OK_COLOR, new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent pce)
            {
                LoudnessColors.OK_COLOR = (Color) pce.getNewValue();
                tester.repaint();
            }
        });

        adjustors.add(okAdjustor);
        adjustors.add(Box.createVerticalStrut(spaceBetween));

        final LoudnessColorAdjustor warnLowAdjustor = new LoudnessColorAdjustor("Warn Low Color",
                                                          LoudnessColors.WARN_LOW_COLOR, LoudnessColors
                                                              .DEFAULT_WARN_LOW_COLOR, new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent pce)
            {
                LoudnessColors.WARN_LOW_COLOR = (Color) pce.getNewValue();
                tester.repaint();
            }
        });

        adjustors.add(warnLowAdjustor);
        adjustors.add(Box.createVerticalStrut(spaceBetween));

        final LoudnessColorAdjustor errLowAdjustor = new LoudnessColorAdjustor("Err Low Color",
                                                         LoudnessColors.ERR_LOW_COLOR, LoudnessColors
                                                             .DEFAULT_ERR_LOW_COLOR, new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent pce)
            {
                LoudnessColors.ERR_LOW_COLOR = (Color) pce.getNewValue();
                tester.repaint();
            }
        });

        adjustors.add(errLowAdjustor);
        adjustors.add(Box.createVerticalStrut(spaceBetween));

        final LoudnessColorAdjustor linePlotAdjustor = new LoudnessColorAdjustor("Line Plot Color",
                                                           LoudnessColors.LINE_PLOT_COLOR, LoudnessColors
                                                               .DEFAULT_LINE_PLOT_COLOR, new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent pce)
            {
                LoudnessColors.LINE_PLOT_COLOR = (Color) pce.getNewValue();
                tester.repaint();
            }
        });

        adjustors.add(linePlotAdjustor);
        adjustors.add(Box.createVerticalStrut(spaceBetween));

        final LoudnessColorAdjustor backgroundAdjustor = new LoudnessColorAdjustor("Background Color",
                                                             LoudnessColors.BACKGROUND_COLOR, LoudnessColors
                                                                 .DEFAULT_BACKGROUND_COLOR, new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent pce)
            {
                LoudnessColors.BACKGROUND_COLOR = (Color) pce.getNewValue();
                tester.repaint();
            }
        });

        adjustors.add(backgroundAdjustor);
        adjustors.add(Box.createVerticalStrut(spaceBetween));

        final LoudnessColorAdjustor textAdjustor = new LoudnessColorAdjustor("Text Color", LoudnessColors.TEXT_COLOR,
                                                       LoudnessColors.DEFAULT_TEXT_COLOR, new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent pce)
            {
                LoudnessColors.TEXT_COLOR = (Color) pce.getNewValue();
                tester.repaint();
            }
        });

        adjustors.add(textAdjustor);
        adjustors.add(Box.createVerticalStrut(spaceBetween));

        final LoudnessColorAdjustor borderAdjustor = new LoudnessColorAdjustor("Border Color",
                                                         LoudnessColors.BORDER_COLOR, LoudnessColors
                                                             .DEFAULT_BORDER_COLOR, new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent pce)
            {
                LoudnessColors.BORDER_COLOR = (Color) pce.getNewValue();
                tester.repaint();
            }
        });

        adjustors.add(borderAdjustor);
        adjustors.add(Box.createVerticalStrut(spaceBetween + 4));

        JPanel middleAlign = new JPanel();

        middleAlign.setOpaque(false);

        middleAlign.add(adjustors);
        panel.add(middleAlign, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();

        buttonPanel.setOpaque(false);

        final JButton setDefaults = new JButton("Factory Defaults");

        buttonPanel.add(setDefaults);
        buttonPanel.add(Box.createHorizontalStrut(8));
        setDefaults.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // setDefaults resets the static fields; each adjuster is then set to match and the
                // preview is repainted, so the screen agrees with the new values.
                LoudnessColors.setDefaults();
                errHighAdjustor.setColor(LoudnessColors.ERR_HIGH_COLOR);
                warnHighAdjustor.setColor(LoudnessColors.WARN_HIGH_COLOR);
                warnLowAdjustor.setColor(LoudnessColors.WARN_LOW_COLOR);
                errLowAdjustor.setColor(LoudnessColors.ERR_LOW_COLOR);
                okAdjustor.setColor(LoudnessColors.OK_COLOR);
                linePlotAdjustor.setColor(LoudnessColors.LINE_PLOT_COLOR);
                backgroundAdjustor.setColor(LoudnessColors.BACKGROUND_COLOR);
                textAdjustor.setColor(LoudnessColors.TEXT_COLOR);
                borderAdjustor.setColor(LoudnessColors.BORDER_COLOR);
                tester.repaint();
                schemeName.setText("Default");
            }
        });

        final JButton custom1 = new JButton("Custom 1");

        buttonPanel.add(custom1);
        buttonPanel.add(Box.createHorizontalStrut(8));
        custom1.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Loads stored scheme 1 into the static fields, then updates each adjuster, the
                // preview and the scheme label; the change can still be undone with Cancel.
                configuration.getLoudnessColors(1);
                errHighAdjustor.setColor(LoudnessColors.ERR_HIGH_COLOR);
                warnHighAdjustor.setColor(LoudnessColors.WARN_HIGH_COLOR);
                warnLowAdjustor.setColor(LoudnessColors.WARN_LOW_COLOR);
                errLowAdjustor.setColor(LoudnessColors.ERR_LOW_COLOR);
                okAdjustor.setColor(LoudnessColors.OK_COLOR);
                linePlotAdjustor.setColor(LoudnessColors.LINE_PLOT_COLOR);
                backgroundAdjustor.setColor(LoudnessColors.BACKGROUND_COLOR);
                textAdjustor.setColor(LoudnessColors.TEXT_COLOR);
                borderAdjustor.setColor(LoudnessColors.BORDER_COLOR);
                tester.repaint();
                schemeName.setText("Custom 1");
            }
        });

        final JButton custom2 = new JButton("Custom 2");

        buttonPanel.add(custom2);
        buttonPanel.add(Box.createHorizontalStrut(40));
        custom2.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Same as Custom 1 but for stored scheme 2.
                configuration.getLoudnessColors(2);
                errHighAdjustor.setColor(LoudnessColors.ERR_HIGH_COLOR);
                warnHighAdjustor.setColor(LoudnessColors.WARN_HIGH_COLOR);
                warnLowAdjustor.setColor(LoudnessColors.WARN_LOW_COLOR);
                errLowAdjustor.setColor(LoudnessColors.ERR_LOW_COLOR);
                okAdjustor.setColor(LoudnessColors.OK_COLOR);
                linePlotAdjustor.setColor(LoudnessColors.LINE_PLOT_COLOR);
                backgroundAdjustor.setColor(LoudnessColors.BACKGROUND_COLOR);
                textAdjustor.setColor(LoudnessColors.TEXT_COLOR);
                borderAdjustor.setColor(LoudnessColors.BORDER_COLOR);
                tester.repaint();
                schemeName.setText("Custom 2");
            }
        });

        final JButton setCustom1 = new JButton("Save To Custom 1");

        buttonPanel.add(setCustom1);
        buttonPanel.add(Box.createHorizontalStrut(8));
        setCustom1.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Asks before overwriting; only Yes stores the colours currently in the static
                // fields as scheme 1, and this happens at once, not on OK.
                int answer = JOptionPane.showConfirmDialog(dialog, "Save current colors to Custom 1?",
                                                           "Save Colors", JOptionPane.YES_NO_OPTION);

                if (answer == JOptionPane.YES_OPTION)
                {
                    configuration.setLoudnessColors(1);
                }
            }
        });

        final JButton setCustom2 = new JButton("Save To Custom 2");

        buttonPanel.add(setCustom2);
        setCustom2.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Same confirmation and save as Save To Custom 1, but into scheme 2.
                int answer = JOptionPane.showConfirmDialog(dialog, "Save current colors to Custom 2?",
                                                           "Save Colors", JOptionPane.YES_NO_OPTION);

                if (answer == JOptionPane.YES_OPTION)
                {
                    configuration.setLoudnessColors(2);
                }
            }
        });
        panel.add(buttonPanel, BorderLayout.SOUTH);

        JPanel commonPanel = new JPanel(new BorderLayout(8, 1));

        commonPanel.setOpaque(false);

        JPanel northPanel = new JPanel(new BorderLayout());

        northPanel.setOpaque(false);
        northPanel.add(new JLabel("Backup Path: "), BorderLayout.WEST);
        loudnessPath = new JLabel();
        loudnessPath.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
        loudnessPath.setOpaque(true);
        loudnessPath.setToolTipText(configuration.getLoudnessLogPath());
        loudnessPath.setText(configuration.getLoudnessLogPath());
        northPanel.add(loudnessPath, BorderLayout.CENTER);

        final JButton loudnessPathButton = new JButton("...");
        Dimension buttonSize2 = new Dimension(20, 16);

        loudnessPathButton.setPreferredSize(buttonSize2);
        loudnessPathButton.setMaximumSize(buttonSize2);
        loudnessPathButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                DirectoryChooser chooser = new DirectoryChooser();
                // Opens at the current backup path; a cancelled chooser returns null and leaves
                // the label unchanged.
                String path = chooser.getInputDirectory(owner, "Loudness Log Path", loudnessPath.getText());

                if (path != null)
                {
                    loudnessPath.setText(path);
                    loudnessPath.setToolTipText(path);
                }
            }
        });
        northPanel.add(loudnessPathButton, BorderLayout.EAST);
        commonPanel.add(northPanel, BorderLayout.CENTER);
        panel.add(commonPanel, BorderLayout.NORTH);

        return panel;
    }

    /**
     * Builds the Cache tab: a template source group with a delete button and a menu source group
     * with its own delete button.
     */
    private JPanel createCachePanel()
    {
        JPanel cachePanel = new InsetPanel(new Insets(15, 15, 15, 15));

        cachePanel.setLayout(new GridLayout(1, 2));
        cachePanel.setBorder(new EtchedBorder());
        cachePanel.setOpaque(true);

        JPanel templatesPanel = new JPanel();

        templatesPanel.setOpaque(false);
        // Zero rows with one column lets the grid add as many rows as components are added.
        templatesPanel.setLayout(new GridLayout(0, 1));
        templatesPanel.setBorder(BorderFactory.createTitledBorder("Templates"));

        ButtonGroup bg = new ButtonGroup();

        templateFromCache = new JRadioButton("Load from Cache");
        templateFromCache.setOpaque(false);
        templateFromCache.setFocusPainted(false);
        bg.add(templateFromCache);
        templatesPanel.add(templateFromCache);
        templateFromUnit = new JRadioButton("Load from Unit");
        templateFromUnit.setOpaque(false);
        templateFromUnit.setFocusPainted(false);
        bg.add(templateFromUnit);
        templatesPanel.add(templateFromUnit);
        templateFromFile = new JRadioButton("Load from File");
        templateFromFile.setOpaque(false);
        templateFromFile.setFocusPainted(false);
        bg.add(templateFromFile);
        templatesPanel.add(templateFromFile);
        templatesPanel.add(Box.createVerticalStrut(15));

        JButton removeTemplateCache = new JButton("Delete Template Cache");

        removeTemplateCache.setMaximumSize(new Dimension(150, 25));
        removeTemplateCache.addActionListener(new DeleteTemplateCache());
        removeTemplateCache.setFocusPainted(false);

        JPanel tempPanel = new JPanel();

        tempPanel.setOpaque(false);
        tempPanel.add(removeTemplateCache);
        templatesPanel.add(tempPanel);

        JPanel menuPanel = new JPanel();

        menuPanel.setOpaque(false);
        menuPanel.setLayout(new GridLayout(0, 1));
        menuPanel.setBorder(BorderFactory.createTitledBorder("Menus"));

        ButtonGroup mbg = new ButtonGroup();

        menuFromCache = new JRadioButton("Load from Cache");
        menuFromCache.setOpaque(false);
        menuFromCache.setFocusPainted(false);
        mbg.add(menuFromCache);
        menuPanel.add(menuFromCache);
        menuFromUnit = new JRadioButton("Load from Unit");
        menuFromUnit.setOpaque(false);
        menuFromUnit.setFocusPainted(false);
        mbg.add(menuFromUnit);
        menuPanel.add(menuFromUnit);
        menuPanel.add(Box.createVerticalStrut(15));
        menuPanel.add(Box.createVerticalStrut(15));

        JButton removeMenuCache = new JButton("Delete Menu Cache");

        removeMenuCache.setMaximumSize(new Dimension(150, 25));
        removeMenuCache.addActionListener(new DeleteMenuCache());
        removeMenuCache.setFocusPainted(false);

        JPanel tempPanel2 = new JPanel();

        tempPanel2.setOpaque(false);
        tempPanel2.add(removeMenuCache);
        menuPanel.add(tempPanel2);
        cachePanel.add(templatesPanel);
        cachePanel.add(menuPanel);

        // Selects the radio for the current ConnectOptions source; an unknown source leaves all
        // three unselected, and onOkay then keeps it unchanged.
        switch (connectOptions.getTemplateSource())
        {
        case ConnectOptions.TEMPLATE_FROM_LOCAL_CACHE :
            templateFromCache.setSelected(true);

            break;

        case ConnectOptions.TEMPLATE_FROM_UNIT :
            templateFromUnit.setSelected(true);

            break;

        case ConnectOptions.TEMPLATE_FROM_FILE :
            templateFromFile.setSelected(true);

            break;
        }

        switch (connectOptions.getMenuSource())
        {
        case ConnectOptions.MENU_FROM_LOCAL_CACHE :
            menuFromCache.setSelected(true);

            break;

        case ConnectOptions.MENU_FROM_UNIT :
            menuFromUnit.setSelected(true);

            break;
        }

        return cachePanel;
    }

    /**
     * Builds the RollCall tab: protocol flags, user level, maximum block size, network connection
     * settings and the client name row.
     */
    private JPanel createRollCallPanel()
    {
        JPanel rollCallPanel = new InsetPanel(new Insets(15, 15, 15, 15));

        rollCallPanel.setOpaque(true);
        rollCallPanel.setBorder(new EtchedBorder());
        rollCallPanel.setLayout(new BorderLayout());

        fastMenus = new JCheckBox("Use fast menus, when available");
        fastMenus.setOpaque(false);
        fastMenus.setSelected(configuration.getFastMenus());
        portPolling = new JCheckBox("Port polling");
        portPolling.setOpaque(false);
        portPolling.setSelected(configuration.getPortPolling());
        sendIams = new JCheckBox("Broadcast I-AM");
        sendIams.setOpaque(false);
        sendIams.setSelected(configuration.getSendIams());
        // Enables or disables I-AM broadcasting in the RPDLL as soon as the box is clicked;
        // onCancel applies the saved value again.
        sendIams.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                JRPDLL.getRPDLL().setIamEnabled(sendIams.isSelected());
            }
        });
        wideArea = new JCheckBox("Wide Area Flag");
        wideArea.setOpaque(false);
        wideArea.setSelected(configuration.getWideArea());
        // Sets the wide area flag in the RPDLL at once; onCancel puts the saved flag back.
        wideArea.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                JRPDLL.getRPDLL().setWideArea(wideArea.isSelected());
            }
        });
        redundancyCheck = new JCheckBox("Redundancy Checking");
        redundancyCheck.setOpaque(false);
        redundancyCheck.setSelected(configuration.getRedundancyCheck());

        autoReconnect = new JCheckBox("Enable");
        autoReconnect.setOpaque(false);
        autoReconnect.setSelected(configuration.isAutoReconnect());

        autoDelay = new JTextField();
        // The document must be installed before setText, so the configured delay is checked
        // against the 0 to 15000 range like typed input.
        autoDelay.setDocument(new AutoDelayDocument());
        autoDelay.setText(String.valueOf(configuration.getAutoReconnectDelay()));
        // Consuming Enter on key press stops Swing's key bindings from seeing it, so Enter in this
        // field does not press the dialog's default OK button.
        autoDelay.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    e.consume();
                }
            }
        });
        autoDelay.setPreferredSize(new Dimension(100, 16));
        autoDelay.setMaximumSize(new Dimension(100, 16));
        autoDelay.setPreferredSize(new Dimension(50, 25));

        final JButton autoDelayPreset = new JButton("Preset");

        autoDelayPreset.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // setText replaces the whole text through AutoDelayDocument.replace, so the 2000
                // ms preset passes the same range check.
                autoDelay.setText("2000");
            }
        });
        autoDelayPreset.setPreferredSize(new Dimension(60, 25));

        JPanel keepaliveInterval = new JPanel();

        keepaliveInterval.setOpaque(false);
        keepaliveInterval.setLayout(new BoxLayout(keepaliveInterval, BoxLayout.X_AXIS));
        keepaliveInterval.setBorder(BorderFactory.createTitledBorder("Keepalive Interval (secs)"));
        // Interval slider covers 1 to 10 seconds; a configured value outside that is clamped by
        // the slider model.
        keepaliveIntervalSlider = new JSlider(1, 10);
        keepaliveIntervalSlider.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        keepaliveIntervalSlider.setOpaque(false);
        keepaliveIntervalSlider.setPreferredSize(new Dimension(120, 30));
        keepaliveIntervalSlider.setMaximumSize(new Dimension(120, 30));
        keepaliveIntervalSlider.setMajorTickSpacing(10);
        keepaliveIntervalSlider.setMinorTickSpacing(1);
        keepaliveIntervalSlider.setPaintTicks(true);
        keepaliveIntervalSlider.setValue(configuration.getNetworkKeepaliveInterval());

        final JLabel keepaliveIntervalValue =
            new JLabel(Integer.toString(configuration.getNetworkKeepaliveInterval()));

        keepaliveIntervalValue.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
            BorderFactory.createEmptyBorder(3, 5, 3, 5)));
        keepaliveIntervalValue.setMinimumSize(new Dimension(40, 20));
        keepaliveIntervalValue.setMaximumSize(new Dimension(40, 20));
        keepaliveIntervalValue.setPreferredSize(new Dimension(40, 20));
        // Keeps the number box next to the slider in step with the slider during drags and preset
        // presses.
        keepaliveIntervalSlider.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                keepaliveIntervalValue.setText(String.valueOf(keepaliveIntervalSlider.getValue()));
            }
        });

        JButton intervalPresetButton = new JButton("Preset");

        intervalPresetButton.setMinimumSize(new Dimension(60, 20));
        intervalPresetButton.setMaximumSize(new Dimension(60, 20));
        intervalPresetButton.setPreferredSize(new Dimension(60, 20));
        intervalPresetButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Preset interval is 10 seconds, the top of the slider range.
                keepaliveIntervalSlider.setValue(10);
            }
        });
        keepaliveInterval.add(keepaliveIntervalValue);
        keepaliveInterval.add(Box.createHorizontalGlue());
        keepaliveInterval.add(keepaliveIntervalSlider);
        keepaliveInterval.add(Box.createHorizontalGlue());
        keepaliveInterval.add(intervalPresetButton);

        JPanel keepaliveRetries = new JPanel();

        keepaliveRetries.setOpaque(false);
        keepaliveRetries.setLayout(new BoxLayout(keepaliveRetries, BoxLayout.X_AXIS));
        keepaliveRetries.setBorder(BorderFactory.createTitledBorder("Keepalive Retries"));
        // Retries slider covers 0 to 2; its preset below is 1.
        keepaliveRetriesSlider = new JSlider(0, 2);
        keepaliveRetriesSlider.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        keepaliveRetriesSlider.setOpaque(false);
        keepaliveRetriesSlider.setPreferredSize(new Dimension(120, 30));
        keepaliveRetriesSlider.setMaximumSize(new Dimension(120, 30));
        keepaliveRetriesSlider.setMajorTickSpacing(10);
        keepaliveRetriesSlider.setMinorTickSpacing(1);
        keepaliveRetriesSlider.setPaintTicks(true);
        keepaliveRetriesSlider.setValue(configuration.getNetworkKeepaliveRetries());

        final JLabel keepaliveRetriesValue =
            new JLabel(Integer.toString(configuration.getNetworkKeepaliveRetries()));

        keepaliveRetriesValue.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
            BorderFactory.createEmptyBorder(3, 5, 3, 5)));
        keepaliveRetriesValue.setMinimumSize(new Dimension(40, 20));
        keepaliveRetriesValue.setMaximumSize(new Dimension(40, 20));
        keepaliveRetriesValue.setPreferredSize(new Dimension(40, 20));
        keepaliveRetriesSlider.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                keepaliveRetriesValue.setText(String.valueOf(keepaliveRetriesSlider.getValue()));
            }
        });

        JButton retriesPresetButton = new JButton("Preset");

        retriesPresetButton.setMinimumSize(new Dimension(60, 20));
        retriesPresetButton.setMaximumSize(new Dimension(60, 20));
        retriesPresetButton.setPreferredSize(new Dimension(60, 20));
        retriesPresetButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                keepaliveRetriesSlider.setValue(1);
            }
        });
        keepaliveRetries.add(keepaliveRetriesValue);
        keepaliveRetries.add(Box.createHorizontalGlue());
        keepaliveRetries.add(keepaliveRetriesSlider);
        keepaliveRetries.add(Box.createHorizontalGlue());
        keepaliveRetries.add(retriesPresetButton);

        JPanel keepaliveTimeout = new JPanel();

        keepaliveTimeout.setOpaque(false);
        keepaliveTimeout.setLayout(new BoxLayout(keepaliveTimeout, BoxLayout.X_AXIS));
        keepaliveTimeout.setBorder(BorderFactory.createTitledBorder("Keepalive Timeout (secs)"));
        // Timeout slider covers 1 to 3 seconds; its preset below is the maximum, 3.
        keepaliveTimeoutSlider = new JSlider(1, 3);
        keepaliveTimeoutSlider.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        keepaliveTimeoutSlider.setOpaque(false);
        keepaliveTimeoutSlider.setPreferredSize(new Dimension(120, 30));
        keepaliveTimeoutSlider.setMaximumSize(new Dimension(120, 30));
        keepaliveTimeoutSlider.setMajorTickSpacing(10);
        keepaliveTimeoutSlider.setMinorTickSpacing(1);
        keepaliveTimeoutSlider.setPaintTicks(true);
        keepaliveTimeoutSlider.setValue(configuration.getNetworkKeepaliveTimeout());

        final JLabel keepaliveTimeoutValue =
            new JLabel(Integer.toString(configuration.getNetworkKeepaliveTimeout()));

        keepaliveTimeoutValue.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
            BorderFactory.createEmptyBorder(3, 5, 3, 5)));
        keepaliveTimeoutValue.setMinimumSize(new Dimension(40, 20));
        keepaliveTimeoutValue.setMaximumSize(new Dimension(40, 20));
        keepaliveTimeoutValue.setPreferredSize(new Dimension(40, 20));
        keepaliveTimeoutSlider.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                keepaliveTimeoutValue.setText(String.valueOf(keepaliveTimeoutSlider.getValue()));
            }
        });

        JButton timeoutPresetButton = new JButton("Preset");

        timeoutPresetButton.setMinimumSize(new Dimension(60, 20));
        timeoutPresetButton.setMaximumSize(new Dimension(60, 20));
        timeoutPresetButton.setPreferredSize(new Dimension(60, 20));
        timeoutPresetButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                keepaliveTimeoutSlider.setValue(3);
            }
        });
        keepaliveTimeout.add(keepaliveTimeoutValue);
        keepaliveTimeout.add(Box.createHorizontalGlue());
        keepaliveTimeout.add(keepaliveTimeoutSlider);
        keepaliveTimeout.add(Box.createHorizontalGlue());
        keepaliveTimeout.add(timeoutPresetButton);

        JPanel autoReconnectPanel = new JPanel();

        autoReconnectPanel.setLayout(new BoxLayout(autoReconnectPanel, BoxLayout.X_AXIS));
        autoReconnectPanel.setOpaque(false);
        autoReconnectPanel.setBorder(new TitledBorder("Auto reconnect + delay (ms)"));
        autoReconnectPanel.add(autoReconnect);
        autoReconnectPanel.add(Box.createHorizontalGlue());
        autoReconnectPanel.add(autoDelay);
        autoReconnectPanel.add(Box.createHorizontalGlue());
        autoReconnectPanel.add(autoDelayPreset);

        JPanel rollCallOptionsPanel = new JPanel();

        rollCallOptionsPanel.setLayout(new BoxLayout(rollCallOptionsPanel, BoxLayout.Y_AXIS));
        rollCallOptionsPanel.setOpaque(false);
        rollCallOptionsPanel.add(sendIams);
        rollCallOptionsPanel.add(wideArea);
        rollCallOptionsPanel.add(fastMenus);
        rollCallOptionsPanel.add(portPolling);
        rollCallOptionsPanel.add(redundancyCheck);

        JPanel connectionOptionsPanel = new JPanel();

        connectionOptionsPanel.setOpaque(false);
        connectionOptionsPanel.setLayout(new BoxLayout(connectionOptionsPanel, BoxLayout.Y_AXIS));
        connectionOptionsPanel.setBorder(new TitledBorder("Network Connection"));
        connectionOptionsPanel.add(autoReconnectPanel);
        connectionOptionsPanel.add(keepaliveInterval);
        connectionOptionsPanel.add(keepaliveRetries);
        connectionOptionsPanel.add(keepaliveTimeout);

        JPanel blockSizePanel = new JPanel();

        blockSizePanel.setBorder(BorderFactory.createTitledBorder("Maximum Block Size"));
        blockSizePanel.setOpaque(false);
        blockSizePanel.setLayout(new BoxLayout(blockSizePanel, BoxLayout.Y_AXIS));

        ButtonGroup blockGroup = new ButtonGroup();

        // Loaded before the radios are built so the matching one can be preselected; each radio's
        // listener then overwrites the field.
        maxBlockSize = configuration.getMaxBlockSize();

        JRadioButton block408Button = new JRadioButton("408 bytes");

        block408Button.setOpaque(false);

        if (maxBlockSize == 408) block408Button.setSelected(true);

        block408Button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                maxBlockSize = 408;
            }
        });
        blockGroup.add(block408Button);
        blockSizePanel.add(block408Button);

        JRadioButton block227Button = new JRadioButton("227 bytes");

        block227Button.setOpaque(false);

        if (maxBlockSize == 227) block227Button.setSelected(true);

        block227Button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                maxBlockSize = 227;
            }
        });
        blockGroup.add(block227Button);
        blockSizePanel.add(block227Button);

        JRadioButton block64Button = new JRadioButton("64 bytes");

        block64Button.setOpaque(false);

        if (maxBlockSize == 64) block64Button.setSelected(true);

        block64Button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                maxBlockSize = 64;
            }
        });
        blockGroup.add(block64Button);
        blockSizePanel.add(block64Button);

        JPanel levelPanel = new JPanel();

        levelPanel.setBorder(BorderFactory.createTitledBorder("User Level"));
        levelPanel.setOpaque(false);
        levelPanel.setLayout(new BoxLayout(levelPanel, BoxLayout.Y_AXIS));

        final ButtonGroup levelGroup = new ButtonGroup();

        levelFactory = new JRadioButton("Factory");
        levelFactory.setActionCommand("Factory");
        levelFactory.addActionListener(new ChangeUserLevelListener());
        levelFactory.setOpaque(false);

        // The Factory level is shown only in persistent or temporary unlocked mode; ChangeAccount
        // hides or shows it when the mode changes.
        if (!configuration.isPersistentMode() &&!temporaryPersistentMode)
        {
            levelFactory.setVisible(false);
        }
        else
        {
            levelFactory.setVisible(true);
        }

        levelGroup.add(levelFactory);
        levelPanel.add(levelFactory);
        levelSupervisor = new JRadioButton("Supervisor");
        levelSupervisor.setActionCommand("Supervisor");
        levelSupervisor.addActionListener(new ChangeUserLevelListener());
        levelSupervisor.setOpaque(false);
        levelGroup.add(levelSupervisor);
        levelPanel.add(levelSupervisor);
        levelEngineer = new JRadioButton("Engineer");
        levelEngineer.setActionCommand("Engineer");
        levelEngineer.addActionListener(new ChangeUserLevelListener());
        levelEngineer.setOpaque(false);
        levelGroup.add(levelEngineer);
        levelPanel.add(levelEngineer);
        levelUser = new JRadioButton("User");
        levelUser.setActionCommand("User");
        levelUser.addActionListener(new ChangeUserLevelListener());
        levelUser.setOpaque(false);
        levelGroup.add(levelUser);
        levelPanel.add(levelUser);

        // Selects the radio for the current user level and enables fast menus only at Supervisor
        // level (2), the same rule ChangeUserLevelListener applies on clicks.
        switch (connectOptions.getUserLevel())
        {
        case 0 :
            levelUser.setSelected(true);
            fastMenus.setEnabled(false);

            break;

        case 1 :
            levelEngineer.setSelected(true);
            fastMenus.setEnabled(false);

            break;

        case 2 :
            levelSupervisor.setSelected(true);
            fastMenus.setEnabled(true);

            break;

        case 3 :
            levelFactory.setSelected(true);
            fastMenus.setEnabled(false);

            break;
        }

        // Holds the last name sent with Send, Preset or Enter, which Escape restores to the text
        // field.
        final JLabel currentName = new JLabel(configuration.getClientName());
        JPanel clientNamePanel = new JPanel();

        clientNamePanel.setBorder(BorderFactory.createTitledBorder("Client Name"));
        clientNamePanel.setLayout(new BoxLayout(clientNamePanel, BoxLayout.X_AXIS));
        clientNamePanel.setOpaque(false);
        clientName = new JTextField();
        clientName.setColumns(20);
        clientName.setText(configuration.getClientName());
        // Edits the client name with a 19 character limit; Enter sends the name at once and Escape
        // undoes unsent edits.
        clientName.addKeyListener(new KeyAdapter()
        {
            public void keyReleased(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                {
                    // Escape puts back the last sent name; consuming it on key press keeps the
                    // dialog's Escape from also cancelling.
                    clientName.setText(currentName.getText());
                    e.consume();
                }
                else if (e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    // Enter sends the typed name to the RPDLL and announces it with one I-AM, like
                    // the Send button.
                    currentName.setText(clientName.getText().trim());
                    JRPDLL.getRPDLL().setClientName(clientName.getText());
                    JRPDLL.getRPDLL().sendSingleIam();
                    e.consume();
                }
                else
                {
                    clientName.setBackground(Color.WHITE);

                    String name = clientName.getText();

                    // Cuts anything longer than 19 characters, for example a pasted 25 character
                    // name keeps only its first 19.
                    if (name.length() > 19)
                    {
                        clientName.setText(name.substring(0, 19));
                    }
                }
            }

            public void keyTyped(KeyEvent e)
            {
                if ((e.getKeyCode() == KeyEvent.VK_ESCAPE) || (e.getKeyCode() == KeyEvent.VK_ENTER))
                {
                    e.consume();
                }

                // Once the text reaches 19 characters further typed characters are dropped before
                // they are inserted.
                if (clientName.getText().length() >= 19)
                {
                    e.consume();
                }
            }

            // Consuming Escape and Enter on key press stops the dialog's Cancel and default OK
            // bindings from acting while the user edits the name.
            public void keyPressed(KeyEvent e)
            {
                if ((e.getKeyCode() == KeyEvent.VK_ESCAPE) || (e.getKeyCode() == KeyEvent.VK_ENTER))
                {
                    e.consume();
                }
            }
        });
        clientNamePanel.add(clientName);

        final JButton setButton = new JButton("Send");

        setButton.setPreferredSize(new Dimension(60, 25));
        // Sends the name to the RPDLL at once; the configuration is updated only by onOkay, and
        // onCancel sends the saved name again.
        setButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                currentName.setText(clientName.getText().trim());
                JRPDLL.getRPDLL().setClientName(clientName.getText());
                JRPDLL.getRPDLL().sendSingleIam();
            }
        });
        clientNamePanel.add(Box.createHorizontalStrut(15));
        clientNamePanel.add(setButton);

        final JButton nameDefaultButton = new JButton("Preset");

        nameDefaultButton.setPreferredSize(new Dimension(60, 25));
        nameDefaultButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Restores the default name in both the label and the field and broadcasts it
                // right away.
                currentName.setText(Configuration.DEFAULT_CLIENT_NAME);
                clientName.setText(Configuration.DEFAULT_CLIENT_NAME);
                JRPDLL.getRPDLL().setClientName(clientName.getText());
                JRPDLL.getRPDLL().sendSingleIam();
            }
        });
        clientNamePanel.add(Box.createHorizontalStrut(15));
        clientNamePanel.add(nameDefaultButton);

        JPanel mainPanelA = new JPanel();

        mainPanelA.setLayout(new BorderLayout());
        mainPanelA.setOpaque(false);

        mainPanelA.add(rollCallOptionsPanel, BorderLayout.CENTER);
        mainPanelA.add(levelPanel, BorderLayout.SOUTH);

        JPanel mainPanelB = new InsetPanel(new Insets(2, 8, 0, 0));

        mainPanelB.setLayout(new BorderLayout());
        mainPanelB.setOpaque(false);
        mainPanelB.add(blockSizePanel, BorderLayout.CENTER);
        mainPanelB.add(connectionOptionsPanel, BorderLayout.SOUTH);

        JPanel mainPanel = new JPanel();

        mainPanel.setLayout(new GridLayout(1, 2));
        mainPanel.setOpaque(false);
        mainPanel.add(mainPanelA);
        mainPanel.add(mainPanelB);
        rollCallPanel.add(mainPanel, BorderLayout.CENTER);
        rollCallPanel.add(clientNamePanel, BorderLayout.SOUTH);

        return rollCallPanel;
    }

    /**
     * Builds the Advanced tab, whose two sliders change the RPDLL's global packet retries and
     * timeout directly; neither is stored by onOkay.
     */
    private JPanel createAdvancedPanel()
    {
        JPanel advancedPanel = new InsetPanel(new Insets(15, 15, 15, 15));

        advancedPanel.setOpaque(true);
        advancedPanel.setBorder(new EtchedBorder());
        advancedPanel.setLayout(new BorderLayout());

        JPanel rollCallPanel = new InsetPanel(new Insets(15, 5, 5, 5));

        rollCallPanel.setOpaque(false);
        rollCallPanel.setLayout(new BoxLayout(rollCallPanel, BoxLayout.Y_AXIS));
        rollCallPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("RollCall Settings"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        JPanel retryPanel = new JPanel();

        retryPanel.setOpaque(false);
        retryPanel.setBorder(BorderFactory.createTitledBorder("Packet Retries"));

        // Retries slider covers 0 to 4 and starts at the value read when the dialog was built.
        final JSlider retrySlider = new JSlider(0, 4);

        retrySlider.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        retrySlider.setOpaque(false);
        retrySlider.setPreferredSize(new Dimension(120, 30));
        retrySlider.setMaximumSize(new Dimension(120, 30));
        retrySlider.setMajorTickSpacing(10);
        retrySlider.setMinorTickSpacing(1);
        retrySlider.setPaintTicks(true);
        retrySlider.setValue(originalRetries);

        final JLabel retrySliderValue = new JLabel(Integer.toString(originalRetries));

        retrySliderValue.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
            BorderFactory.createEmptyBorder(3, 5, 3, 5)));
        retrySlider.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent changeEvent)
            {
                JSlider slider = (JSlider) changeEvent.getSource();
                int currentValue = slider.getValue();

                retrySliderValue.setText(String.valueOf(currentValue));

                // The label follows every movement, but the RPDLL is updated only once the drag
                // ends, so a drag from 1 to 4 sends one value rather than three.
                if (slider.getValueIsAdjusting()!= true)
                {
                    JRPDLL.getRPDLL().setGlobalTimeoutRetrys(currentValue);
                }
            }
        });

        JButton retryResetButton = new JButton("Reset");

        retryResetButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Reset moves to 2 retries; setValue is not an adjusting change, so the RPDLL gets
                // the value at once.
                retrySlider.setValue(2);
            }
        });
        retryPanel.add(retrySliderValue);
        retryPanel.add(retrySlider);
        retryPanel.add(retryResetButton);

        JPanel timeoutPanel = new JPanel();

        timeoutPanel.setOpaque(false);
        timeoutPanel.setBorder(BorderFactory.createTitledBorder("Packet Timeout"));

        // Timeout slider covers 1 to 6 seconds; Reset below returns it to 3.
        final JSlider timeoutSlider = new JSlider(1, 6);

        timeoutSlider.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        timeoutSlider.setOpaque(false);
        timeoutSlider.setPreferredSize(new Dimension(120, 30));
        timeoutSlider.setMaximumSize(new Dimension(120, 30));
        timeoutSlider.setMajorTickSpacing(10);
        timeoutSlider.setMinorTickSpacing(1);
        timeoutSlider.setPaintTicks(true);
        timeoutSlider.setValue(originalTimeout);

        final JLabel timeoutSliderValue = new JLabel(Integer.toString(originalTimeout) + " secs");

        timeoutSliderValue.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
            BorderFactory.createEmptyBorder(3, 5, 3, 5)));
        timeoutSlider.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent changeEvent)
            {
                JSlider slider = (JSlider) changeEvent.getSource();
                int currentValue = slider.getValue();

                timeoutSliderValue.setText(String.valueOf(currentValue) + " secs");

                if (slider.getValueIsAdjusting()!= true)
                {
                    JRPDLL.getRPDLL().setGlobalDefaultTimeoutTime(currentValue);
                }
            }
        });

        JButton timeoutResetButton = new JButton("Reset");

        timeoutResetButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                timeoutSlider.setValue(3);
            }
        });
        timeoutPanel.add(timeoutSliderValue);
        timeoutPanel.add(timeoutSlider);
        timeoutPanel.add(timeoutResetButton);

        rollCallPanel.add(retryPanel);
        rollCallPanel.add(timeoutPanel);
        advancedPanel.add(rollCallPanel, BorderLayout.CENTER);

        return advancedPanel;
    }

    /**
     * Called only from onOkay, so the command number setting reaches the listener when the dialog
     * is confirmed.
     */
    private void fireChangeShowCommandNumbers(boolean showCommandNumbers)
    {
        if (listener != null)
        {
            listener.changeShowCommandNumbers(showCommandNumbers);
        }
    }

    /**
     * Text model for the auto reconnect delay field that accepts only text that would read as a
     * whole number from 0 to 15000.
     */
    private class AutoDelayDocument extends PlainDocument
    {
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
        {
            if (str == null)
            {
                return;
            }

            // Rejects any insertion that would make the text longer than five characters before
            // parsing it.
            if ((getLength() + str.length()) <= 5)
            {
                String newText;
                int length = getLength();

                // Builds the text that would result by splicing the insertion in at offs; for
                // example inserting "0" at offset 4 of "1500" gives "15000", which is accepted,
                // while "1600" plus "0" gives 16000 and is refused.
                if (length == 0)
                {
                    newText = str;
                }
                else
                {
                    String currentText = getText(0, length);
                    StringBuffer currentBuffer = new StringBuffer(currentText);

                    currentBuffer.insert(offs, str);
                    newText = currentBuffer.toString();
                }

                try
                {
                    // Anything that does not parse, such as a letter or a lone minus sign, throws
                    // and is silently ignored.
                    int value = Integer.parseInt(newText);

                    if ((value >= 0) && (value <= 15000)){
                        super.insertString(offs, str, a);
                    }
                }
                catch (NumberFormatException e){};
            }
        }

        /**
         * Handles whole-text replacement such as setText; the new string is checked on its own,
         * and super.replace then passes it to insertString above for the combined check.
         */
        public void replace(int offs, int length, String str, AttributeSet a) throws BadLocationException
        {
            if (str == null)
            {
                return;
            }

            // A string longer than five characters is dropped without parsing.
            if (str.length() <= 5)
            {
                try
                {
                    int value = Integer.parseInt(str);

                    if ((value >= 0) && (value <= 15000)){
                        super.replace(offs, length, str, a);
                    }
                }
                catch (NumberFormatException e){};
            }
        }
    }


    /**
     * Deletes the cached template files after showing how many there are and asking for
     * confirmation.
     */
    private class DeleteTemplateCache implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            String templateDirName = TemplateCacher.getInstance().getDefaultTemplateDirectory();
            File templateDir = new ExtendedFile(templateDirName);

            // A missing directory and a directory with no matching files are both reported as an
            // empty cache.
            if (templateDir.exists() == false)
            {
                JOptionPane.showMessageDialog(owner, "The template cache is empty", "Delete Template Cache",
                                              JOptionPane.PLAIN_MESSAGE);

                return;
            }

            // Only names ending in .tpl are counted and deleted; other files in the directory are
            // left alone.
            File files[] = templateDir.listFiles(new MyFileFilter("tpl"));
            int numFiles = files.length;

            if (numFiles == 0)
            {
                JOptionPane.showMessageDialog(owner, "The template cache is empty", "Delete Template Cache",
                                              JOptionPane.PLAIN_MESSAGE);

                return;
            }

            String s;

            // Picks the singular or plural wording, for example 3 files gives "(3 entries)".
            if (numFiles == 1)
            {
                s = "(1 entry)";
            }
            else
            {
                s = "(" + numFiles + " entries)";
            }

            String message = "This action will delete the template cache " + s;
            Object[] options = new Object[]
                               {
                                "OK",
                                "Cancel"
                               };
            String title = "Delete Template Cache";
            // Cancel is the initially focused button; OK is index 0, which equals YES_OPTION,
            // while Cancel (1) or closing the box (-1) deletes nothing.
            int choice = JOptionPane.showOptionDialog(owner, message, title, JOptionPane.DEFAULT_OPTION,
                                                      JOptionPane.PLAIN_MESSAGE, null, options, options[1]);

            if (choice == JOptionPane.YES_OPTION)
            {
                for (int i = 0; i < numFiles; i++)
                {
                    files[i].delete();
                }

                JOptionPane.showMessageDialog(owner, "Template cache deleted", "Delete Template Cache",
                                              JOptionPane.PLAIN_MESSAGE);
            }
        }
    }

    /**
     * One row of the Loudness tab: the colour's name, its RGB numbers and a ColourButton that
     * opens a picker and reports a new colour as a "Color" property change.
     */
    private class LoudnessColorAdjustor extends JPanel
    {

        private LoudnessColorAdjustor(String name, Color color, Color defaultColor,
                                      PropertyChangeListener listener)
        {
            // With no layout manager each child is placed by hand: the name at x 0, the RGB text
            // at 110 and the button at 200, all 20 pixels high.
            setLayout(null);
            setBorder(null);
            setPreferredSize(new Dimension(350, 20));
            setOpaque(false);

            JLabel label = new JLabel(name);

            label.setSize(100, 20);
            label.setLocation(0, 0);
            add(label);
            rgbValues = new JLabel(color.getRed() + "," + color.getGreen() + "," + color.getBlue());
            rgbValues.setSize(80, 20);
            rgbValues.setLocation(110, 0);
            add(rgbValues);
            colorButton =
                new ColourButton(dialog, color, "Select " + name);
            // The listener supplied by createLoudnessPanel receives the picked colour as the new
            // property value.
            colorButton.addPropertyChangeListener("Color", listener);
            colorButton.setSize(80, 20);
            colorButton.setLocation(200, 0);
            add(colorButton);
        }

        /**
         * Updates only what the row shows; the callers have already set the matching
         * LoudnessColors field.
         */
        private void setColor(Color color)
        {
            colorButton.setBackground(color);
            rgbValues.setText(color.getRed() + "," + color.getGreen() + "," + color.getBlue());
        }

        private ColourButton colorButton;
        private JLabel rgbValues;
    }


    /**
     * Toggles the unlocked account mode: if it is on, turns it off; otherwise asks for a password
     * and turns on persistent or temporary mode depending on which stored digest it matches.
     */
    private class ChangeAccount extends AbstractAction
    {
        /**
         * Signed values of two MD5 digests; the digest of the typed password is compared with each
         * one.
         */
        private final BigInteger remember = new BigInteger("-110330111431524616780853954185483729586");
        private final BigInteger forget = new BigInteger("-52682428559059525359995756940339432917");

        public void actionPerformed(ActionEvent e)
        {
            // Either kind of unlocked mode counts as on, so this press turns both off without
            // asking for a password.
            if (configuration.isPersistentMode() || temporaryPersistentMode)
            {
                connectOptions.setAccountType(2);

                // Factory level is hidden once locked, so a Factory selection is moved to
                // Supervisor (level 2) in ConnectOptions, the configuration and the radios, with
                // fast menus enabled as that level allows.
                if (levelFactory.isSelected())
                {
                    connectOptions.setUserLevel(2);
                    configuration.setUserLevel(2);
                    levelSupervisor.setSelected(true);
                    fastMenus.setEnabled(true);
                }

                configuration.setPersistentMode(false);
                levelFactory.setVisible(false);
                temporaryPersistentMode = false;
                showConnectOptions.setVisible(false);

                return;
            }

            MessageDigest messageDigest;

            try
            {
                messageDigest = MessageDigest.getInstance("MD5");
            }
            catch (NoSuchAlgorithmException nsae)
            {
                return;
            }

            PasswordDialog pwdDialog = new PasswordDialog(owner, "Password?");
            String userInput = pwdDialog.getPassword();

            messageDigest.update(userInput.getBytes());

            // The one-argument constructor reads the 16 digest bytes as a signed two's complement
            // number, which is why the stored values are negative.
            BigInteger md5BigInt = new BigInteger(messageDigest.digest());

            // The first match turns on persistent mode in the configuration; the second turns on
            // only the static temporary flag, which is not saved.
            if (md5BigInt.equals(remember) == true)
            {
                configuration.setPersistentMode(true);
                levelFactory.setVisible(true);
                temporaryPersistentMode = false;
            }
            else if (md5BigInt.equals(forget) == true)
            {
                configuration.setPersistentMode(false);
                levelFactory.setVisible(true);
                temporaryPersistentMode = true;
            }

            // Runs after either outcome, so a wrong password leaves the Show Connect Options
            // visibility unchanged.
            showConnectOptions.setVisible(configuration.isPersistentMode() || temporaryPersistentMode);
        }
    }


    /**
     * Enables the fast menus checkbox only when Supervisor is chosen, since each level radio's
     * action command is its label.
     */
    private class ChangeUserLevelListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            String command = e.getActionCommand();

            if (command.equals("Supervisor") == true)
            {
                fastMenus.setEnabled(true);
            }
            else
            {
                fastMenus.setEnabled(false);
            }
        }
    }


    /**
     * Deletes the cached menu files after showing their count and asking for confirmation, the
     * same flow as DeleteTemplateCache.
     */
    private class DeleteMenuCache implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // the cache is stored in the menucache directory under the client home
            String menuCacheDirName = IOHandler.getClientHome() + "menucache" + File.separator;
            File menuCacheDir = new ExtendedFile(menuCacheDirName);

            if (menuCacheDir.exists() == false)
            {
                JOptionPane.showMessageDialog(owner, "The menu cache is empty", "Delete Menu Cache",
                                              JOptionPane.PLAIN_MESSAGE);

                return;
            }

            // Only names ending in .mnu are counted and deleted.
            File files[] = menuCacheDir.listFiles(new MyFileFilter("mnu"));
            int numFiles = files.length;

            if (numFiles == 0)
            {
                JOptionPane.showMessageDialog(owner, "The menu cache is empty", "Delete Menu Cache",
                                              JOptionPane.PLAIN_MESSAGE);

                return;
            }

            String s;

            if (numFiles == 1)
            {
                s = "(1 entry)";
            }
            else
            {
                s = "(" + numFiles + " entries)";
            }

            String message = "This action will delete the menu cache " + s;
            Object[] options = new Object[]
                               {
                                "OK",
                                "Cancel"
                               };
            String title = "Delete Menu Cache";
            // As with the template cache, only the OK button (index 0, equal to YES_OPTION) leads
            // to deletion; Cancel is the initially focused choice.
            int choice = JOptionPane.showOptionDialog(owner, message, title, JOptionPane.DEFAULT_OPTION,
                                                      JOptionPane.PLAIN_MESSAGE, null, options, options[1]);

            if (choice == JOptionPane.YES_OPTION)
            {
                for (int i = 0; i < numFiles; i++)
                {
                    files[i].delete();
                }

                JOptionPane.showMessageDialog(owner, "Menu cache deleted", "Delete Menu Cache",
                                              JOptionPane.PLAIN_MESSAGE);
            }
        }
    }


    /**
     * Preview of the loudness colours: five bands of meter bars with a line plot across them and a
     * sample reading drawn in the text colour.
     */
    private class LoudnessColorTester extends JPanel
    {
        @Override
        public void paintComponent(Graphics oldGraphics)
        {
            super.paintComponent(oldGraphics);

            Graphics2D g = (Graphics2D) oldGraphics;

            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);

            // Band layout: five 30-pixel rows starting at y 15, so the drawn area is 15 + 150 + 15
            // = 180 pixels high.
            int rowHeight = 30;
            int start = 15;
            int occH = start + rowHeight * 5 + 15;
            int spaceBetween = 6;

            // draw background and border
            g.setPaint(LoudnessColors.BACKGROUND_COLOR);
            g.fillRect(0, 0, getWidth(), occH);
            g.setPaint(LoudnessColors.BORDER_COLOR);
            g.drawRect(0, 0, getWidth() - 1, occH - 1);

            // Sixteen bars 9 pixels wide every 10 pixels, starting at x 6, leave a 1-pixel gap;
            // the last bar ends at x 165.
            for (int i = 0; i < 16; i++)
            {
                int x = 10 * i + spaceBetween;

                g.setPaint(LoudnessColors.ERR_HIGH_COLOR);
                g.fillRect(x, start, 9, rowHeight);
                g.setPaint(LoudnessColors.WARN_HIGH_COLOR);
                g.fillRect(x, start + rowHeight, 9, rowHeight);
                g.setPaint(LoudnessColors.OK_COLOR);
                g.fillRect(x, start + 2 * rowHeight, 9, rowHeight);
                g.setPaint(LoudnessColors.WARN_LOW_COLOR);
                g.fillRect(x, start + 3 * rowHeight, 9, rowHeight);
                g.setPaint(LoudnessColors.ERR_LOW_COLOR);
                g.fillRect(x, start + 4 * rowHeight, 9, rowHeight);
            }

            // draw line plot
            g.setStroke(new BasicStroke(3f));
            g.setPaint(LoudnessColors.LINE_PLOT_COLOR);

            for (int i = 0; i < 5; i++)
            {
                // One line through the middle of each band, at y 30, 60, 90, 120 and 150, drawn
                // three pixels thick.
                int y = start + rowHeight / 2 + i * rowHeight;

                g.drawLine(spaceBetween, y, getWidth() - spaceBetween, y);
            }

            // Goes back to a 1-pixel stroke so the sample value's border below is drawn thin.
            g.setStroke(new BasicStroke(1f));

            // draw sample value
            g.setPaint(LoudnessColors.BACKGROUND_COLOR);
            // The sample box sits 8 pixels under the bands, at y 188, and is 30 pixels high.
            g.fillRect(0, occH + 8, 50, 30);
            g.setPaint(LoudnessColors.BORDER_COLOR);
            g.drawRect(0, occH + 8, 50, 30);
            g.setPaint(LoudnessColors.TEXT_COLOR);
            g.setFont(new Font("Lucida Console", Font.BOLD, 13));
            g.drawString("-47.8", 2, occH + 27);
        }

        private LoudnessColorTester()
        {
            // A width of 171 fits the 165-pixel bar area plus the 6-pixel margin, and a height of
            // 230 fits the sample box that ends at y 218.
            setPreferredSize(new Dimension(171, 230));
        }
    }

    /**
     * Accepts names that end with a dot and the given extension, so "a.tpl" matches "tpl" but a
     * file named "tpl" does not.
     */
    private class MyFileFilter implements FilenameFilter
    {
        public MyFileFilter(String extension)
        {
            this.extension = extension;
        }

        public boolean accept(File file, String fileName)
        {
            if (fileName.endsWith("." + extension) == true)
            {
                return true;
            }

            return false;
        }

        private String extension;
    }

    /**
     * Zoom slider working in whole percent from 50 to 150, which it converts to a scale factor and
     * sends to the listener while it moves.
     */
    class ZoomSlider extends JSlider implements ChangeListener
    {
        public ZoomSlider(JLabel display, double zoom)
        {
            displayValue = display;
            setMinimum(50);
            setMaximum(150);

            // Converts the factor to percent by truncating, for example 1.25 gives 125 and 0.999
            // gives 99; values outside 50 to 150 are clamped by the slider model.
            int percentage = (int) (zoom * 100);

            setValue(percentage);
            displayValue.setText(String.valueOf(percentage) + "%");
            // The listener is added only after the initial setValue, so building the slider does
            // not send a zoom change.
            addChangeListener(this);
        }

        /**
         * Runs on every movement, so the listener sees the new zoom, for example position 80 sends
         * 0.8, while the user drags.
         */
        public void stateChanged(ChangeEvent e)
        {
            fireChangeZoom(getValue() / 100.0);
            displayValue.setText(String.valueOf(getValue()) + "%");
        }

        /**
         * Factor stored by onOkay, for example 125 becomes 1.25.
         */
        public double getDoubleValue()
        {
            return getValue() / 100.0;
        }

        private JLabel displayValue;
    }
}
