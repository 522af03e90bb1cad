/*
 * Shows loudness readings for one numbered block of a unit as a Swing panel with a live tab and a
 * history tab, and writes incoming samples to log files. Control entries arrive through
 * updateValue, which decodes the Base64-packed values, updates the live meters, and assembles an
 * AudioSample from separate min/max and integrated/LRA messages. Each finished sample is drawn on
 * the live graph and written to the Log. Construction only stores the template node;
 * setWidgetListener finds the enclosing TemplatePanel, chooses between a real unit and demo mode,
 * and then builds the panel, so the tabs, settings and command set exist only after it runs. The
 * two GraphSettings panels keep band limits in step across both tabs, while display options stay
 * separate for each tab. In demo mode a timer and an inner transmitter produce random encoded
 * messages and status replies that pass through the same updateValue path.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness;

import com.dallerio.controlapplet.common.Base64Coder;
import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.rollcall.template.TemplateElement;
import com.dallerio.controlapplet.ui.template.render.TemplatePanel;
import com.dallerio.controlapplet.ui.template.widgets.TActiveWidget;
import com.dallerio.controlapplet.ui.template.widgets.WidgetListener;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.DataEnum;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.SampleEnum;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.ScaleEnum;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.TimeEnum;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.UnitsEnum;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.UpdateRateEnum;
import com.dallerio.controlapplet.ui.template.widgets.loudness.graph.AudioGraph;
import com.dallerio.controlapplet.ui.template.widgets.loudness.graph.Bands;
import com.dallerio.controlapplet.ui.template.widgets.loudness.graph.GraphTransferHandler;
import com.dallerio.controlapplet.ui.template.widgets.loudness.graphsettings.GraphPopupViewer;
import com.dallerio.controlapplet.ui.template.widgets.loudness.graphsettings.GraphSettings;
import com.dallerio.controlapplet.ui.template.widgets.loudness.live.LiveControl;
import com.dallerio.controlapplet.ui.template.widgets.loudness.logging.Log;
import com.dallerio.controlapplet.ui.template.widgets.loudness.logging.LogIndex;
import com.dallerio.controlapplet.ui.template.widgets.loudness.logging.LogIndexEntry;
import com.dallerio.controlapplet.ui.template.widgets.loudness.logging.LogIndexTable;
import com.dallerio.library.ui.tabbedpane.ExtendedTabbedPane;
import com.dallerio.rollcall.jrollfluid.JRCFuncStatusStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Implements TActiveWidget so the template framework can route control entries to it and ask which
 * commands it handles; clone() yields a fresh, unbuilt copy that is flagged as cloned.
 */
public class LoudnessDisplay extends JPanel implements TActiveWidget, Cloneable {
    
    /**
     * Shared configuration singleton; it supplies the log directory each time a Log is opened or a
     * history file is loaded.
     */
    private static Configuration config = Configuration.getInstance();
    
    /**
     * Paths are joined with backslashes; each unit's settings file lives under settingsRoot and is
     * named after the unit address.
     */
    private static String loudnessRoot                = IOHandler.getClientHome() + "loudness";
    /**
     * Public default log location; this class itself takes log locations from
     * config.getLoudnessLogPath().
     */
    public  static final String DEFAULT_LOG_PATH      = loudnessRoot + "\\logs";
    private static String settingsRoot                = loudnessRoot + "\\settings";
    
    private static int TAB_TITLE_WIDTH = 140;
    
    /**
     * Template node that supplies the command number, the block number attribute "cmd_value" and
     * the panel position.
     */
    private TemplateElement node;
    private String commandNumber;
    /**
     * Remembered so that a LiveControl built later by initialize can be given the current choice.
     */
    private boolean showCommands;
    
    private String blockNumber;
    /**
     * Parsed form of blockNumber; it selects which entries of a four-value message belong to this
     * display and which band limits are read from settings.
     */
    private int block;
    
    /**
     * In demo mode this is replaced by a DemoTransmitter before LiveControl receives it, so
     * control buttons feed status back into updateValue instead of going to a unit.
     */
    private WidgetListener widgetListener;
    
    private AudioGraph liveGraph;
    private GraphSettings liveGraphSettings;
    private LiveControl liveControl;
    
    private AudioGraph historyGraph;
    private GraphSettings historyGraphSettings;
    
    /**
     * Set by setWidgetListener; its address names the settings file, and it is handed to each Log.
     */
    private UnitDetails unitDetails;
    
    /**
     * Current log file. It is opened on a STOPPED-to-RUNNING transition or lazily by
     * finalizeNextAudioSample, and it is closed on STOPPED but stays referenced.
     */
    private Log log;
    private LogIndexTable logIndexTable;
    /**
     * Entry chosen in the log index table; the View button loads this file.
     */
    private LogIndexEntry selectedLogIndexEntry;
    
    /**
     * Last status value accepted from STATUS messages; a RESET never changes it.
     */
    private int state;
    /**
     * Set by a RESET status and consumed by the next finalized sample, which gets marked with
     * setReset.
     */
    private boolean reset                             = false;
    /**
     * Sample being assembled from separate min/max and integrated/LRA messages. It is cleared on
     * every PAUSED, RUNNING or STOPPED status so parts never mix across a state change.
     */
    private AudioSample nextAudioSample;
    
    private Settings settings;
    
    private LoudnessCommands loudnessCommands;
    /**
     * Program and channel labels default to "Prog #n" and "Chan #n" and are replaced by PROG_ID
     * and CHAN_ID messages; they take effect from the next Log and the next live graph reset.
     */
    private String progId;
    private String chanId;
    
    /**
     * Passed to every Log this display opens; it becomes true only through clone().
     */
    private boolean cloned                            = false;
    
    private boolean demoMode;
    private Timer demoTimer;
    /**
     * Demo elapsed time in seconds; runDemo raises it once per full sample and STOP resets it to
     * 0.
     */
    private int elapsedTime;
    /**
     * Read only in demo mode; ONE_HERTZ skips the in-between momentary and short-term updates.
     */
    private UpdateRateEnum updateRateEnum = UpdateRateEnum.TEN_HERTZ;
    /**
     * Demo timer ticks left before the next full sample; at 0 a full sample is generated and the
     * count restarts from 10.
     */
    private int updateCounter = 0;
    
    /**
     * Builds nothing; initialize creates the UI once setWidgetListener has found the owning
     * TemplatePanel.
     */
    public LoudnessDisplay(TemplateElement node) {
        this.node = node;
    }
    
    public LoudnessDisplay(TemplateElement node, boolean cloned) {
        this.node = node;
        this.cloned = cloned;
    }
    
    /**
     * Requires widgetListener, unitDetails and demoMode to be set already; it is called only from
     * setWidgetListener.
     */
    private void initialize() {
        
        Configuration.getInstance().getLoudnessColors(0);
        
        // The listener must be replaced before createLiveTab, because LiveControl captures it
        // there.
        if (demoMode) {
            widgetListener = new DemoTransmitter();
        }
        
        // One settings file per unit, with colons in the address turned into underscores; for
        // example, an address "host:2050" gives "host_2050.ini".
        settings = new Settings(settingsRoot + "\\" + unitDetails.address.replace(":", "_") + ".ini");
        
        commandNumber = node.getCommandNumber();
        blockNumber = node.getAttributeValue("cmd_value");
        progId = "Prog #" + blockNumber;
        chanId = "Chan #" + blockNumber;
        
        // Throws NumberFormatException if cmd_value is not an integer. loudnessCommands is keyed
        // by this block and must exist before the live tab is built.
        block = Integer.parseInt(blockNumber);
        loudnessCommands = new LoudnessCommands(block);
        
        Point relativePosition = node.getRelativePosition();
        setLocation(relativePosition.x, relativePosition.y);
        setSize(850, 355);
        
        setBorder(null);
        setLayout(new BorderLayout());
        setOpaque(false);
        
        JTabbedPane pane = new ExtendedTabbedPane();
        pane.setOpaque(false);
        String tabTitle = "Loudness Metering (" + blockNumber + ")";
        add(pane, BorderLayout.CENTER);
        // The live tab is built first, but its settings listener also uses historyGraph and
        // historyGraphSettings, which exist only after createHistoryTab returns, so no band event
        // may fire before initialize finishes.
        pane.add(tabTitle, createLiveTab());
        pane.add("Loudness History", createHistoryTab());
        
        // Starting at STOPPED means the first RUNNING status opens a new Log and clears the live
        // graph.
        state = LoudnessCommands.STOPPED_STATE; // Stopped
        
        // Demo mode starts last because initializeDemoMode uses liveControl, and its timer calls
        // updateValue.
        if (demoMode) {
            initializeDemoMode();
        }
    }
    
    /**
     * Lays out the live graph with the meters to its right and an options row below it, and
     * returns the panel for the first tab.
     */
    private JPanel createLiveTab() {
        
        JPanel liveTab = new JPanel();
        liveTab.setLayout(null);
        liveTab.setBorder(new EtchedBorder());
        liveTab.setSize(690, 430);
        
        liveGraph = new AudioGraph();
        liveGraph.setLocation(10, 0);
        liveTab.add(liveGraph);
        
        liveControl = new LiveControl(widgetListener, loudnessCommands);
        // Places the control to the right of the graph and shifts it up by its own meter offset,
        // so the meter's top lines up with the graph's display area.
        liveControl.setLocation(liveGraph.getX() + liveGraph.getWidth(), liveGraph.getY() + liveGraph.getDisplayAreaY() - liveControl.getMeterY());
        liveControl.showCommandNumbers(showCommands);
        liveTab.add(liveControl);
        
        // MSI bands use all four limits, while LRA and MTPL below have only upper limits, so their
        // low limits are 0. The same Bands object goes to both the graph and the control, so both
        // show the same thresholds.
        Bands bands = new Bands(settings.getErrHighMSI(block), settings.getWarnHighMSI(block), settings.getWarnLowMSI(block), settings.getErrLowMSI(block));
        liveGraph.setMSIBands(bands);
        liveControl.setMSIBands(bands);
        
        bands = new Bands(settings.getErrHighLRA(block), settings.getWarnHighLRA(block), 0, 0);
        liveGraph.setLRABands(bands);
        liveControl.setLRABands(bands);
        
        bands = new Bands(settings.getErrHighMTPL(block), settings.getWarnHighMTPL(block), 0, 0);
        liveGraph.setMTPLBands(bands);
        liveControl.setMTPLBands(bands);
        
        liveGraphSettings = new GraphSettings(block, settings);
        liveGraphSettings.setLocation(liveGraph.getX(), liveGraph.getY() + liveGraph.getHeight() + 6);
        // Display options from the live settings apply only to the live tab, and units and scale
        // also go to the live meters. Band changes go to both graphs and the meters, and they
        // refresh the history settings so both tabs keep the same limits.
        liveGraphSettings.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                if (propertyChangeEvent.getPropertyName().equals("DataOption")) {
                    DataEnum newDataOption = (DataEnum) propertyChangeEvent.getNewValue();
                    liveGraph.setDataOption(newDataOption);
                }
                
                else if (propertyChangeEvent.getPropertyName().equals("SampleOption")) {
                    SampleEnum newSampleOption = (SampleEnum) propertyChangeEvent.getNewValue();
                    liveGraph.setSampleOption(newSampleOption);
                }
                
                else if (propertyChangeEvent.getPropertyName().equals("TimeOption")) {
                    TimeEnum newTimeOption = (TimeEnum) propertyChangeEvent.getNewValue();
                    liveGraph.setTimeOption(newTimeOption);
                }
                
                else if (propertyChangeEvent.getPropertyName().equals("UnitsOption")) {
                    UnitsEnum newUnitsOption = (UnitsEnum) propertyChangeEvent.getNewValue();
                    liveGraph.setUnitsOption(newUnitsOption);
                    liveControl.setUnitsOption(newUnitsOption);
                }
                
                else if (propertyChangeEvent.getPropertyName().equals("ScaleOption")) {
                    ScaleEnum newScaleOption = (ScaleEnum) propertyChangeEvent.getNewValue();
                    liveGraph.setScaleOption(newScaleOption);
                    liveControl.setScaleOption(newScaleOption);
                }
                
                else if (propertyChangeEvent.getPropertyName().equals("MSIBands")) {
                    Bands bands = (Bands) propertyChangeEvent.getNewValue();
                    liveGraph.setMSIBands(bands);
                    historyGraph.setMSIBands(bands);
                    liveControl.setMSIBands(bands);
                    historyGraphSettings.refreshBandsMSI();
                }
                else if (propertyChangeEvent.getPropertyName().equals("LRABands")) {
                    Bands bands = (Bands) propertyChangeEvent.getNewValue();
                    liveGraph.setLRABands(bands);
                    historyGraph.setLRABands(bands);
                    liveControl.setLRABands(bands);
                    historyGraphSettings.refreshBandsLRA();
                }
                else if (propertyChangeEvent.getPropertyName().equals("MTPLBands")) {
                    Bands bands = (Bands) propertyChangeEvent.getNewValue();
                    liveGraph.setMTPLBands(bands);
                    historyGraph.setMTPLBands(bands);
                    liveControl.setMTPLBands(bands);
                    historyGraphSettings.refreshBandsMTPL();
                }
            }
        });
        
        GraphPopupViewer graphPopupViewer = new GraphPopupViewer(liveTab, liveGraphSettings);
        graphPopupViewer.setLocation(liveGraph.getX(), liveGraph.getY() + liveGraph.getHeight());
        graphPopupViewer.setSize(110, 50);
        liveTab.add(graphPopupViewer);
        
        // The live selector is given the unit settings, unlike the history selector, which gets
        // null.
        TimeZoneSelection tzSelection = new TimeZoneSelection(settings);
        tzSelection.setLocation(liveGraph.getX() + graphPopupViewer.getWidth() + 10, liveGraph.getY() + liveGraph.getHeight());
        tzSelection.setSize(280, 50);
        liveTab.add(tzSelection);
        
        // Only the live graph's time labels follow this zone; the Log is opened with
        // settings.getTimeZoneId() instead.
        tzSelection.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                if (propertyChangeEvent.getPropertyName().equals("TimeZone")) {
                    TimeZone timeZone = (TimeZone) propertyChangeEvent.getNewValue();
                    liveGraph.setTimeZone(timeZone);
                }
            }
        });
        
        return liveTab;
    }
    
    /**
     * Builds the history graph, the log index table with its View button, and the history options
     * row.
     */
    private JPanel createHistoryTab() {
        
        JPanel historyTab = new JPanel();
        historyTab.setLayout(null);
        historyTab.setBorder(new EtchedBorder());
        historyTab.setSize(690, 430);
        
        // Declared final because the View action, the transfer handler and the listener below all
        // use it; it has no settings, so its zone is set from each loaded log entry.
        final TimeZoneSelection tzSelection = new TimeZoneSelection(null);
        
        historyGraph = new AudioGraph();
        historyGraph.setLocation(10, 0);
        
        historyGraph.setTransferHandler(new GraphTransferHandler(historyGraph, tzSelection));
        
        historyTab.add(historyGraph);
        
        Bands bands = new Bands(settings.getErrHighMSI(block), settings.getWarnHighMSI(block), settings.getWarnLowMSI(block), settings.getErrLowMSI(block));
        historyGraph.setMSIBands(bands);
        bands = new Bands(settings.getErrHighLRA(block), settings.getWarnHighLRA(block), 0, 0);
        historyGraph.setLRABands(bands);
        bands = new Bands(settings.getErrHighMTPL(block), settings.getWarnHighMTPL(block), 0, 0);
        historyGraph.setMTPLBands(bands);
        
        JPanel logPanel = new JPanel(new BorderLayout(0, 6));
        logPanel.setSize(340, 290);
        logPanel.setLocation(historyGraph.getX() + historyGraph.getWidth(), historyGraph.getY());
        
        JLabel logTitle = new JLabel("Log Index");
        Font defaultFont = logTitle.getFont();
        logTitle.setFont(new Font(defaultFont.getFontName(), defaultFont.getStyle(), defaultFont.getSize() + 2));
        logPanel.add(logTitle, BorderLayout.NORTH);
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(null);
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        logPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        final JButton viewButton = new JButton("View");
        // Stays disabled until the first table selection.
        viewButton.setEnabled(false);
        
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(viewButton);
        buttonPanel.add(Box.createHorizontalGlue());
        
        viewButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Guards against a click before any entry has been resolved.
                if (selectedLogIndexEntry == null) {
                    return;
                }
                // The wait cursor covers the synchronous file read on the event thread, and the
                // finally block restores it even if reading fails.
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                historyGraph.clear();
                historyGraph.setChannel(selectedLogIndexEntry.chanId);
                historyGraph.setProgram(selectedLogIndexEntry.progId);
                historyGraph.setTime(selectedLogIndexEntry.localTime);
                // The log directory is read from configuration at click time and joined with a
                // backslash to the entry's file name.
                String logFilePath = config.getLoudnessLogPath() + "\\" + selectedLogIndexEntry.getFileName();
                try {
                    for (AudioSample audioSample : Log.readFile(logFilePath)) {
                        historyGraph.addSample(audioSample);
                    }
                    // The time zone is switched only after all samples load, and not at all if the
                    // read fails; the selector's listener then passes it to historyGraph.
                    tzSelection.setTimeZone(selectedLogIndexEntry.timeZoneId);
                } catch (IOException e) {
                    // On failure the graph is left cleared, showing only the entry's channel,
                    // program and time labels.
                    JOptionPane.showMessageDialog(LoudnessDisplay.this, "Error loading log file:\n" + e.getMessage(), "View Log", JOptionPane.ERROR_MESSAGE);
                } finally {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        });
        
        // Registers the table with the LogIndex singleton; destroy removes it again, so each built
        // display must be destroyed or the singleton keeps referring to it.
        logIndexTable = new LogIndexTable(LogIndex.getInstance());
        LogIndex.getInstance().addLogIndexListener(logIndexTable);
        
        logPanel.add(new JScrollPane(logIndexTable), BorderLayout.CENTER);
        
        historyTab.add(logPanel);
        
        logIndexTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent listSelectionEvent) {
                // The view row is mapped to the model row in case the table is sorted; -1 is
                // passed through unchanged when the selection is cleared.
                int selectedRow = logIndexTable.getSelectedRow();
                if (selectedRow != -1) {
                    selectedRow = logIndexTable.convertRowIndexToModel(selectedRow);
                }
                selectedLogIndexEntry = logIndexTable.getEntry(selectedRow);
                // The button stays enabled after any selection change, including a cleared one;
                // the View action checks for a null entry.
                viewButton.setEnabled(true);
            }
        });
        
        historyGraphSettings = new GraphSettings(block, settings);
        historyGraphSettings.setLocation(historyGraph.getX(), historyGraph.getY() + historyGraph.getHeight() + 6);
        // Mirrors the live listener, but units and scale affect only historyGraph. Band changes
        // flow back to the live graph, the live meters and the live settings.
        historyGraphSettings.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                if (propertyChangeEvent.getPropertyName().equals("DataOption")) {
                    DataEnum newDataOption = (DataEnum) propertyChangeEvent.getNewValue();
                    historyGraph.setDataOption(newDataOption);
                }
                
                else if (propertyChangeEvent.getPropertyName().equals("SampleOption")) {
                    SampleEnum newSampleOption = (SampleEnum) propertyChangeEvent.getNewValue();
                    historyGraph.setSampleOption(newSampleOption);
                }
                
                else if (propertyChangeEvent.getPropertyName().equals("TimeOption")) {
                    TimeEnum newTimeOption = (TimeEnum) propertyChangeEvent.getNewValue();
                    historyGraph.setTimeOption(newTimeOption);
                }
                
                else if (propertyChangeEvent.getPropertyName().equals("UnitsOption")) {
                    UnitsEnum newUnitsOption = (UnitsEnum) propertyChangeEvent.getNewValue();
                    historyGraph.setUnitsOption(newUnitsOption);
                }
                
                else if (propertyChangeEvent.getPropertyName().equals("ScaleOption")) {
                    ScaleEnum newScaleOption = (ScaleEnum) propertyChangeEvent.getNewValue();
                    historyGraph.setScaleOption(newScaleOption);
                }
                
                else if (propertyChangeEvent.getPropertyName().equals("MSIBands")) {
                    Bands bands = (Bands) propertyChangeEvent.getNewValue();
                    historyGraph.setMSIBands(bands);
                    liveGraph.setMSIBands(bands);
                    liveControl.setMSIBands(bands);
                    liveGraphSettings.refreshBandsMSI();
                }
                else if (propertyChangeEvent.getPropertyName().equals("LRABands")) {
                    Bands bands = (Bands) propertyChangeEvent.getNewValue();
                    historyGraph.setLRABands(bands);
                    liveGraph.setLRABands(bands);
                    liveControl.setLRABands(bands);
                    liveGraphSettings.refreshBandsLRA();
                }
                else if (propertyChangeEvent.getPropertyName().equals("MTPLBands")) {
                    Bands bands = (Bands) propertyChangeEvent.getNewValue();
                    historyGraph.setMTPLBands(bands);
                    liveGraph.setMTPLBands(bands);
                    liveControl.setMTPLBands(bands);
                    liveGraphSettings.refreshBandsMTPL();
                }
            }
        });
        
        GraphPopupViewer historyPopupViewer = new GraphPopupViewer(historyTab, historyGraphSettings);
        historyPopupViewer.setLocation(historyGraph.getX(), historyGraph.getY() + historyGraph.getHeight());
        historyPopupViewer.setSize(110, 50);
        historyTab.add(historyPopupViewer);
        
        // Placed to the right of the options button, at the same offsets as on the live tab.
        tzSelection.setLocation(historyGraph.getX() + historyPopupViewer.getWidth() + 10, historyGraph.getY() + historyGraph.getHeight());
        tzSelection.setSize(280, 50);
        historyTab.add(tzSelection);
        
        tzSelection.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                if (propertyChangeEvent.getPropertyName().equals("TimeZone")) {
                    TimeZone timeZone = (TimeZone) propertyChangeEvent.getNewValue();
                    historyGraph.setTimeZone(timeZone);
                }
            }
        });
        
        return historyTab;
    }
    
    /**
     * Closes the settings, unregisters the index listener and stops the demo timer; it assumes
     * initialize has run.
     */
    public void destroy() {
        settings.close();
        LogIndex.getInstance().removeLogIndexListener(logIndexTable);
        if (demoMode) {
            demoTimer.cancel();
        }
    }
    
    @Override
    public String getCommandNumber() {
        return commandNumber;
    }
    
    @Override
    public String getCommandValue() {
        return blockNumber;
    }
    
    @Override
    public MenuEntry getMenuEntry() {
        // Provides no menu, and updateMenu does nothing to match.
        return null;
    }
    
    /**
     * Walks up the parents to the first TemplatePanel: if it has a unit the display is live,
     * otherwise it runs in demo mode. It must be called once the widget is inside a TemplatePanel,
     * because initialize needs unitDetails.
     */
    @Override
    public void setWidgetListener(WidgetListener widgetListener) {
        this.widgetListener = widgetListener;
        Component parent = getParent();
        do {
            if (parent instanceof TemplatePanel) {
                RollCallElement unit = ((TemplatePanel) parent).getUnit();
                unitDetails = new UnitDetails();
                if (unit != null) {
                    unitDetails = new UnitDetails(unit);
                    demoMode = false;
                }
                else {
                    unitDetails = new UnitDetails();
                    demoMode = true;
                }
                break;
            }
            parent = parent.getParent();
        } while (parent != null);
        // Each call runs initialize, which adds another tab pane to this panel.
        initialize();
    }
    
    @Override
    public void updateValue(ControlEntry entry) {
        
        // Command numbers are compared as strings. STATUS, UPDATE_RATE, M_S_MINMAX, PROG_ID and
        // CHAN_ID are read through the per-block instance, while M_S_VALUES and I_LRA_VALUES are
        // read through the class.
        String command = String.valueOf(entry.commandNumber);
        int numericValue = entry.numericValue;
        String dataValue = entry.stringValue;
        
        if (command.equals(loudnessCommands.STATUS)) {
            switch (numericValue) {
                // Any partial sample is dropped on pause, and the new state is shown on the
                // meters.
                case LoudnessCommands.PAUSED_STATE:     // PAUSED
                    nextAudioSample = null;
                    state = numericValue;
                    liveControl.updateState(state);
                    break;
                case LoudnessCommands.RUNNING_STATE:     // RUNNING
                    nextAudioSample = null;
                    // Only a start from STOPPED begins a new log and clears the graph; resuming
                    // from PAUSED keeps both.
                    if (state == LoudnessCommands.STOPPED_STATE) {
                        if (log != null) {
                            log.close();
                        }
                        log = new Log(config.getLoudnessLogPath(), unitDetails, blockNumber, settings.getTimeZoneId(), chanId, progId, cloned);
                        liveGraph.clear();
                        liveGraph.setChannel(chanId);
                        liveGraph.setProgram(progId);
                    }
                    state = numericValue;
                    liveControl.updateState(state);
                    break;
                // A reset leaves state unchanged; only the next finalized sample is flagged.
                case LoudnessCommands.RESET_STATE:     // RESET
                    reset = true;
                    liveControl.updateState(LoudnessCommands.RESET_STATE);
                    break;
                case LoudnessCommands.STOPPED_STATE:     // STOPPED
                    nextAudioSample = null;
                    // The log is closed, but the field still refers to it until the next RUNNING
                    // from STOPPED replaces it.
                    if (log != null) {
                        log.close();
                    }
                    state = numericValue;
                    liveControl.updateState(state);
                    break;
            }
        }
        
        else if (command.equals(loudnessCommands.UPDATE_RATE)) {
            // Only forwards the rate to the meters; in demo mode the DemoTransmitter has already
            // set updateRateEnum.
            liveControl.updateRate(numericValue);
        }
        
        else if (command.equals(LoudnessCommands.M_S_VALUES)) {    // Momentary & Short Term.
            
            // Null when the string is shorter than 16 characters, in which case the message is
            // ignored.
            ValueStruct[] values = decodeValues(dataValue);
            if (values == null) {
                return;
            }
            
            for (ValueStruct struct : values) {
                // Of the four packed values, only those tagged with this display's block are used;
                // momentary and short-term values go to the meters only, not into the sample.
                if (struct.block == block) {
                    if (struct.type == 1) {        // Momentary.
                        liveControl.updateM(struct.value);
                    } else if (struct.type == 2) {    // Short Term.
                        liveControl.updateS(struct.value);
                    }
                }
            }
        }
        
        else if (command.equals(LoudnessCommands.I_LRA_VALUES)) {
            
            ValueStruct[] values = decodeValues(dataValue);
            if (values == null) {
                return;
            }
            
            for (ValueStruct struct : values) {
                if (struct.block == block) {
                    // Integrated and LRA values go into the pending sample as well as to the
                    // meters; whichever message, this one or M_S_MINMAX, completes the sample
                    // finishes it.
                    if (nextAudioSample == null) {
                        nextAudioSample = new AudioSample();
                    }
                    if (struct.type == 1) {        // Integrated.
                        nextAudioSample.setIntegratedValue(struct.value);
                        liveControl.updateI(struct.value);
                    } else if (struct.type == 2) {    // LRA (Loudness Range).
                        nextAudioSample.setLraValue(struct.value);
                        liveControl.updateLRA(struct.value);
                    }
                }
            }
            
            if (nextAudioSample != null && nextAudioSample.isComplete()) {
                finalizeNextAudioSample();
            }
        }
        
        else if (command.equals(loudnessCommands.M_S_MINMAX)) {
            
            // One message carries the min/max values, the elapsed time and the true peak; it
            // creates the pending sample if integrated/LRA has not arrived yet.
            AudioSample audioSample = decodeMinMax(dataValue);
            if (audioSample == null) {
                return;
            }
            
            if (nextAudioSample == null) {
                nextAudioSample = new AudioSample();
            }
            
            nextAudioSample.setMomentaryMin(audioSample.getMomentaryMin());
            nextAudioSample.setMomentaryMax(audioSample.getMomentaryMax());
            nextAudioSample.setShortTermMin(audioSample.getShortTermMin());
            nextAudioSample.setShortTermMax(audioSample.getShortTermMax());
            nextAudioSample.setElapsedTime(audioSample.getElapsedTime());
            nextAudioSample.setTruePeak(audioSample.getTruePeak());
            
            liveControl.updateTruePeak(audioSample.getTruePeak());
            
            // The numericValue of this message is the sample's timecode.
            nextAudioSample.setTimecode(numericValue);
            if (nextAudioSample.isComplete()) {
                finalizeNextAudioSample();
            }
        }
        
        else if (command.equals(loudnessCommands.PROG_ID)) {
            // Stored for the next Log and the next live graph reset; the running ones keep their
            // labels.
            progId = dataValue;
        }
        
        else if (command.equals(loudnessCommands.CHAN_ID)) {
            chanId = dataValue;
        }
    }
    
    /**
     * Requires a non-null nextAudioSample; it stamps, plots, logs and then clears it.
     */
    private void finalizeNextAudioSample() {
        // Opens a log lazily when samples arrive without a STOPPED-to-RUNNING status before them.
        if (log == null) {
            log = new Log(config.getLoudnessLogPath(), unitDetails, blockNumber, settings.getTimeZoneId(), chanId, progId, cloned);
        }
        Calendar calendar = Calendar.getInstance();
        // Milliseconds since the epoch, which do not depend on the time zone.
        nextAudioSample.setUtcTime(calendar.getTimeInMillis());
        if (reset) {
            nextAudioSample.setReset();
            reset = false;
        }
        liveGraph.addSample(nextAudioSample);
        // The time label shows the sample's elapsed seconds, formatted as hours, minutes and
        // seconds by TimeUtils.
        liveGraph.setTime("Elapsed=" + TimeUtils.convertSecondsToHMS(nextAudioSample.getElapsedTime()));
        log.addSample(nextAudioSample);
        // Clearing makes the next message start a new sample from empty.
        nextAudioSample = null;
    }
    
    @Override
    public void updateMenu(MenuEntry menuEntry) {
    }
    
    @Override
    public Object clone() {
        // Returns an unbuilt display for the same node, marked as cloned; no state is copied, and
        // it needs its own setWidgetListener call.
        return new LoudnessDisplay(node, true);
    }
    
    @Override
    public void showCommandNumbers(boolean showCommandNumbers) {
        this.showCommands = showCommandNumbers;
        // Before initialize, liveControl is null; the stored flag is then applied when the live
        // tab is built.
        if (liveControl != null) {
            liveControl.showCommandNumbers(showCommandNumbers);
        }
    }
    
    /**
     * Command numbers that updateValue consumes, returned in a new list on each call.
     */
    public ArrayList<String> getCommands() {
        ArrayList<String> commands = new ArrayList<String>();
        commands.add(LoudnessCommands.M_S_VALUES);
        commands.add(LoudnessCommands.I_LRA_VALUES);
        commands.add(loudnessCommands.M_S_MINMAX);
        commands.add(loudnessCommands.UPDATE_RATE);
        commands.add(loudnessCommands.STATUS);
        commands.add(loudnessCommands.PROG_ID);
        commands.add(loudnessCommands.CHAN_ID);
        return commands;
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // The widget always stays enabled.
        super.setEnabled(true);
    }
    
    /**
     * Needs 16 characters: four groups of 4 Base64 characters, each decoding to 3 bytes.
     * Characters past the sixteenth are ignored.
     */
    private ValueStruct[] decodeValues(String data) {
        
        if (data.length() < 16) {
            return null;
        }
        
        ValueStruct[] values = new ValueStruct[4];
        values[0] = decodeValue(data.substring(0, 4));
        values[1] = decodeValue(data.substring(4, 8));
        values[2] = decodeValue(data.substring(8, 12));
        values[3] = decodeValue(data.substring(12, 16));
        
        return values;
    }
    
    private ValueStruct decodeValue(String data) {
        
        byte[] bytes = Base64Coder.decode(data);
        
        ValueStruct struct = new ValueStruct();
        
        // First 4 bits of byte 0 are block number.
        struct.block = (bytes[0] & 0xFF) >> 4;
        // Second 4 bits of byte 0 are the type (1: integrated/momentary, 2: loudness range/short term).
        struct.type = bytes[0] & 0xF;
        
        // Bytes 1 and 2 form a signed big-endian 16-bit value: byte 1 keeps its sign when widened
        // and byte 2 is masked. For example, 0xFF and 0x38 give -256 | 56 = -200.
        struct.value = (bytes[1] << 8) | (bytes[2] & 0xFF);
        
        return struct;
    }
    
    /**
     * Returns null for fewer than 16 characters. Otherwise the first 16 decode to 12 bytes: four
     * signed 16-bit big-endian values (momentary min and max, short-term min and max) and a 32-bit
     * big-endian elapsed time. Without a seventeenth character the true peak is not set.
     */
    private AudioSample decodeMinMax(String data) {
        if (data.length() < 16) {
            return null;
        }
        AudioSample audioSample = new AudioSample();
        byte[] bytes = Base64Coder.decode(data.substring(0, 16));
        audioSample.setMomentaryMin((bytes[0] << 8) | (bytes[1] & 0xFF));
        audioSample.setMomentaryMax((bytes[2] << 8) | (bytes[3] & 0xFF));
        audioSample.setShortTermMin((bytes[4] << 8) | (bytes[5] & 0xFF));
        audioSample.setShortTermMax((bytes[6] << 8) | (bytes[7] & 0xFF));
        audioSample.setElapsedTime(convertBytesToInt(Arrays.copyOfRange(bytes, 8, 12)));
        if (data.length() >= 17) {
            // The 17th character is not Base64: it is one raw byte b, and dBTP = -127.5 + b / 2.
            // Example: b = 235 gives -10.0 dBTP, stored as -100; b = 255 gives 0. The received
            // string was decoded as windows-1252, the charset detected for such data, so the
            // character is encoded back with it to get b.
            audioSample.setTruePeak((int) ((-127.5F + (float) (data.substring(16, 17).getBytes(Charset.forName("windows-1252"))[0] & 0xFF) / 2F) * 10)); // Convert from dBTP to dB * 10
        }
        return audioSample;
    }
    
    /**
     * Folds the bytes most significant first, masking each so none sign-extends. For example, {0,
     * 0, 1, 2} gives 258; with more than four bytes the earliest are shifted out.
     */
    private int convertBytesToInt(byte[] bytes) {
        int val = 0;
        for (byte b : bytes) {
            val = (val << 8) + (b & 0xFF);
        }
        return val;
    }
     
    /*
      DEMO MODE FUNCTIONS
     */
    
    private class DemoTransmitter implements WidgetListener {
        
        @Override
        public ControlEntry getValue(String s) {
            // There are no stored values to report.
            return null;
        }
        
        @Override
        public void setNumericValue(String command, int value) {
            JRCFuncStatusStr status = new JRCFuncStatusStr(0, 0, 0, "");
            ControlEntry controlEntry = null;
            // Each known command becomes one STATUS or UPDATE_RATE entry; any other command
            // produces nothing.
            if (command.equals(loudnessCommands.START)) {
                status.setCommand(Integer.valueOf(loudnessCommands.STATUS));
                status.setMode(3);
                status.setValue(LoudnessCommands.RUNNING_STATE);
                status.setString("RUNNING");
                controlEntry = new ControlEntry(status, "B");
            } else if (command.equals(loudnessCommands.PAUSE)) {
                status.setCommand(Integer.valueOf(loudnessCommands.STATUS));
                status.setMode(3);
                status.setValue(LoudnessCommands.PAUSED_STATE);
                status.setString("PAUSED");
                controlEntry = new ControlEntry(status, "B");
            } else if (command.equals(loudnessCommands.RESET)) {
                status.setCommand(Integer.valueOf(loudnessCommands.STATUS));
                status.setMode(3);
                status.setValue(LoudnessCommands.RESET_STATE);
                status.setString("RESET");
                ControlEntry resetEntry = new ControlEntry(status, "B");
                updateValue(resetEntry);
                status = new JRCFuncStatusStr(0, 0, 0, "");
                status.setCommand(Integer.valueOf(loudnessCommands.STATUS));
                status.setMode(3);
                status.setValue(state);
                status.setString("");
                controlEntry = new ControlEntry(status, "B");
            } else if (command.equals(loudnessCommands.STOP)) {
                // Resets the demo elapsed time and flags a reset, then reports STOPPED, which
                // drops the pending sample and closes the log.
                elapsedTime = 0;
                status.setCommand(Integer.valueOf(loudnessCommands.STATUS));
                status.setMode(3);
                status.setValue(LoudnessCommands.RESET_STATE); // RESET
                status.setString("RESET");
                ControlEntry resetEntry = new ControlEntry(status, "B");
                updateValue(resetEntry);
                status = new JRCFuncStatusStr(0, 0, 0, "");
                status.setCommand(Integer.valueOf(loudnessCommands.STATUS));
                status.setMode(3);
                status.setValue(LoudnessCommands.STOPPED_STATE); // STOPPED
                status.setString("STOPPED");
                controlEntry = new ControlEntry(status, "B");
            } else if (command.equals(loudnessCommands.UPDATE_RATE)) {
                // A value of 0 selects ONE_HERTZ and any other value TEN_HERTZ; the value is
                // echoed back so the meters show the new rate.
                updateRateEnum = (value == 0) ? UpdateRateEnum.ONE_HERTZ : UpdateRateEnum.TEN_HERTZ;
                status.setCommand(Integer.valueOf(loudnessCommands.UPDATE_RATE));
                status.setMode(1);
                status.setValue(value);
                controlEntry = new ControlEntry(status, "B");
            }
            if (controlEntry != null) {
                updateValue(controlEntry);
            }
        }
        
        @Override
        public void setStringValue(String s, String s1) {
        }
        
        @Override
        public void setPresetValue(String s) {
        }
    }
    
    /**
     * Runs on the Timer thread; invokeLater moves runDemo onto the Swing event thread, where this
     * panel's other updates happen.
     */
    private class DemoTimerTask extends TimerTask {
        @Override
        public void run() {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    runDemo();
                }
            });
        }
    }
    
    private void initializeDemoMode() {
        // A daemon thread, so it does not keep the JVM alive. The first run comes after 500 ms and
        // then every 100 ms, giving ten ticks per second.
        demoTimer = new Timer("tDemoTimer", true);
        demoTimer.scheduleAtFixedRate(new DemoTimerTask(), 500, 100);
        liveControl.updateState(LoudnessCommands.STOPPED_STATE); // STOPPED
    }
    
    /**
     * Handles one timer tick. Nothing happens while paused or stopped, and the counter does not
     * advance, so the cycle resumes where it left off.
     */
    private void runDemo() {
        
        if (state == LoudnessCommands.PAUSED_STATE || state == LoudnessCommands.STOPPED_STATE) {
            return;
        }
        
        Random random = new Random();
        
        // The counter goes from 0 to 10 and drops by one per tick, so a full sample comes every
        // tenth tick, once per second at 100 ms, and elapsedTime therefore counts seconds.
        if (updateCounter == 0) {
            updateCounter = 10;
            
            AudioSample sample = new AudioSample();
            // Values are in tenths; for example, the momentary max lies between 10 and 158, and
            // the momentary min lies between -290 and 8.
            sample.setMomentaryMax(random.nextInt(15) * 10 + random.nextInt(9) + 10);
            sample.setMomentaryMin(-random.nextInt(30) * 10 + random.nextInt(9));
            sample.setShortTermMax(random.nextInt(10) * 10 + random.nextInt(9));
            sample.setShortTermMin(-random.nextInt(20) * 10 + random.nextInt(9));
            sample.setIntegratedValue((random.nextInt(5) - 2) * 10 + random.nextInt(9));
            sample.setLraValue((random.nextInt(5) + 3) * 10);
            sample.setTruePeak(1 + random.nextInt(254)); // In dBTP multiplied by 2 and +127.5
            
            sample.setElapsedTime(elapsedTime++);
            
            JRCFuncStatusStr status = new JRCFuncStatusStr(0, 0, 0, "");
            status.setCommand(Integer.valueOf(loudnessCommands.M_S_MINMAX));
            status.setMode(3);
            // Passes the sample's timecode as the numeric value, which updateValue stores back
            // with setTimecode.
            status.setValue(sample.getTimecode());
            // Sent first, so it creates the pending sample that the integrated/LRA message below
            // fills in.
            status.setString(encodeMinMax(sample.getMomentaryMin(), sample.getMomentaryMax(), sample.getShortTermMin(), sample.getShortTermMax(), sample.getElapsedTime(), sample.getTruePeak()));
            updateValue(new ControlEntry(status, "B"));
            
            ValueStruct mi = new ValueStruct(block, 1, sample.getIntegratedValue());
            ValueStruct ml = new ValueStruct(block, 2, sample.getLraValue());
            
            status = new JRCFuncStatusStr(0, 0, 0, "");
            status.setCommand(Integer.valueOf(LoudnessCommands.I_LRA_VALUES_COMMAND));
            status.setMode(3);
            status.setValue(0);
            // Two empty structs pad the string to the 16 characters decodeValues needs.
            // updateValue handles this entry only if the string form of I_LRA_VALUES_COMMAND
            // equals I_LRA_VALUES.
            status.setString(encodeValues(mi, ml, new ValueStruct(), new ValueStruct()));
            updateValue(new ControlEntry(status, "B"));
            
            // Division binds first, giving the momentary max plus half the min, truncated toward
            // zero; for a max of 120 and a min of -150 that is 120 + -75 = 45.
            ValueStruct mm = new ValueStruct(block, 1, sample.getMomentaryMax() + sample.getMomentaryMin() / 2);
            ValueStruct mn = new ValueStruct(block, 2, sample.getShortTermMax() + sample.getShortTermMin() / 2);
            
            status = new JRCFuncStatusStr(0, 0, 0, "");
            status.setCommand(Integer.valueOf(LoudnessCommands.M_S_VALUES_COMMAND));
            status.setMode(3);
            status.setValue(0);
            status.setString(encodeValues(mm, mn, new ValueStruct(), new ValueStruct()));
            updateValue(new ControlEntry(status, "B"));
        }
        
        else if (updateRateEnum == UpdateRateEnum.TEN_HERTZ) {
            ValueStruct mm = new ValueStruct(block, 1, random.nextInt(10) * 10 + random.nextInt(9));
            ValueStruct mn = new ValueStruct(block, 2, (random.nextInt(5) - 2) * 10 + random.nextInt(9));
            JRCFuncStatusStr status = new JRCFuncStatusStr(0, 0, 0, "");
            status.setCommand(Integer.valueOf(LoudnessCommands.M_S_VALUES_COMMAND));
            status.setMode(3);
            status.setValue(0);
            status.setString(encodeValues(mm, mn, new ValueStruct(), new ValueStruct()));
            updateValue(new ControlEntry(status, "B"));
        }
        
        // Runs after either branch, so the counter reaches 0 again ten ticks after it was set.
        updateCounter--;
        
    }
    
    /**
     * Joins four 4-character groups into the 16 characters that decodeValues reads.
     */
    private String encodeValues(ValueStruct struct1, ValueStruct struct2, ValueStruct struct3, ValueStruct struct4) {
        return encodeValue(struct1) + encodeValue(struct2) + encodeValue(struct3) + encodeValue(struct4);
    }
    
    /**
     * Inverse of decodeValue: the block goes in the high nibble, the type in the low nibble and
     * the value as big-endian 16 bits, and the 3 bytes become 4 Base64 characters. Block and type
     * must each fit in 0 to 15 or their bits mix. For example, block 1, type 2 and value -200 give
     * 0x12, 0xFF, 0x38.
     */
    private String encodeValue(ValueStruct struct) {
        byte[] data = new byte[3];
        data[0] = (byte) (struct.block << 4);
        data[0] |= struct.type;
        data[1] = (byte) (struct.value >> 8);
        data[2] = (byte) (struct.value);
        return new String(Base64Coder.encode(data));
    }
    
    /**
     * Packs the layout that decodeMinMax reads: 12 bytes become 16 Base64 characters, followed by
     * the true peak as one raw extra character.
     */
    private String encodeMinMax(int momentaryMin, int momentaryMax, int shortTermMin, int shortTermMax, int elapsedTime, int truePeak) {
        byte[] data = new byte[12];
        data[0] = (byte) (momentaryMin >> 8);
        data[1] = (byte) (momentaryMin);
        data[2] = (byte) (momentaryMax >> 8);
        data[3] = (byte) (momentaryMax);
        data[4] = (byte) (shortTermMin >> 8);
        data[5] = (byte) (shortTermMin);
        data[6] = (byte) (shortTermMax >> 8);
        data[7] = (byte) (shortTermMax);
        data[8] = (byte) (elapsedTime >> 24);
        data[9] = (byte) (elapsedTime >> 16);
        data[10] = (byte) (elapsedTime >> 8);
        data[11] = (byte) (elapsedTime);
        String encodedData = new String((Base64Coder.encode(data)));
        byte[] tpData = new byte[1];
        // Only the low 8 bits are kept. new String uses the platform default charset, while
        // decodeMinMax turns the character back into a byte with windows-1252, so both must map
        // this byte the same way.
        tpData[0] = (byte) (truePeak);
        String encodedTruePeak = new String(tpData);
        return encodedData + encodedTruePeak;
    }
}
