/*
 * Shows a router crosspoint panel on a template page. It is a tabbed Swing component whose Routing
 * tab holds paged grids of source and destination buttons with take, undo, lock and protect
 * controls, plus optional tabs for editing names, editing protects and opening a set of option
 * dialogs. A panel is built in two stages: the constructor only reads template attributes, then
 * setWidgetListener builds every child, finds the enclosing TemplatePanel for the unit identity,
 * loads a per-unit ini file over the template values and creates a Facilitator, whose command
 * values are fetched on a background thread once bindingComplete runs. One Options object is
 * shared by all the dialogs, which change it in place, reapply it to the live components and write
 * the per-unit file after each change. The pagers, filters and titles are shared, so each tab
 * change and the button-map editor move them into whichever container is showing them, since a
 * component has only one parent at a time.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import com.dallerio.controlapplet.common.ExampleFileFilter;
import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.common.IconHandler;
import com.dallerio.controlapplet.common.IconImages;
import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.rollcall.template.TemplateElement;
import com.dallerio.controlapplet.rollcall.template.parser.XYPanelSettings;
import com.dallerio.controlapplet.ui.common.ImageFileChooser;
import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.controlapplet.ui.template.render.TemplatePage;
import com.dallerio.controlapplet.ui.template.render.TemplatePanel;
import com.dallerio.controlapplet.ui.template.theme.FontDialog;
import com.dallerio.controlapplet.ui.template.widgets.TActiveWidget;
import com.dallerio.controlapplet.ui.template.widgets.TWidget;
import com.dallerio.controlapplet.ui.template.widgets.WidgetListener;
import com.dallerio.library.graphics.GraphicsUtil;
import com.dallerio.library.ui.button.ToolButton;
import com.dallerio.library.ui.combobox.ExtendedComboBox;
import com.dallerio.library.ui.tabbedpane.ExtendedTabbedPane;
import com.dallerio.rollcall.jrcconcepts.JAddress;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.synth.SynthTabbedPaneUI;
import javax.swing.table.AbstractTableModel;

/**
 * Lays out its children by absolute coordinates (null layout), so every size or visibility change
 * has to end in calculateSize to reposition the tab pane, pagers and buttons and to resize the
 * page or popout frame around them.
 */
public class XYPanel extends JPanel implements TActiveWidget, IconImages {
    /**
     * Upper limits for the grid size read from the template: larger column or row counts are cut
     * down to these in readOptionsFromTemplate, and the panel size dialog's spinners use the same
     * maxima.
     */
    private static final int MAX_COLUMNS = 12;
    private static final int MAX_ROWS = 8;
    /**
     * Fixed height of the tab strip, returned by XYTabbedPaneUI and added to the outer height in
     * calculateSize; the same value sizes the Sources and Destinations labels.
     */
    private static final int TAB_TITLE_HEIGHT = 24;
    private static final int TAB_TITLE_WIDTH = 80;

    /**
     * Size of each stacked button in the Options tab; with a 5 pixel gap each following button
     * sits 35 pixels below the one before.
     */
    private static final int OPTION_BUTTON_WIDTH = 150;
    private static final int OPTION_BUTTON_HEIGHT = 30;

    /**
     * Range for the button size slider: the slider runs from 0 to the height difference, 60 - 45 =
     * 15, and a value v gives a button of (90 + 2v) by (45 + v), so v = 15 reaches exactly the 120
     * by 60 maximum.
     */
    private static final Dimension MIN_BUTTON_SIZE = new Dimension(90, 45);
    private static final Dimension MAX_BUTTON_SIZE = new Dimension(120, 60);

    /**
     * Range offered by the gap spinner in the panel size dialog, applied to both the horizontal
     * and vertical gap of a pager.
     */
    private static final int MIN_GRID_GAP = 1;
    private static final int MAX_GRID_GAP = 8;

    /**
     * Reserved name used in two ways: as the name of the built-in button map, and as the path
     * value that means "use the bundled logo" or "no wallpaper". Comparisons against it ignore
     * case.
     */
    private static final String DEFAULT_MAP_NAME = "default";

    /**
     * Set once in initialize; createPanel writes live source and destination counts back into it
     * so a clone built from the same element sees them.
     */
    TemplateElement templateElement;
    WidgetListener widgetListener;
    private Point location;

    /**
     * Number of source and destination channels; taken from the template first and replaced by the
     * live command value in createPanel when a count command is configured.
     */
    private int sourceCount = 0;
    private int destCount = 0;
    /**
     * Command identifiers whose values give the live channel counts; the string "0" means no such
     * command and the template counts are kept.
     */
    private String CMD_SOURCE_COUNT;
    private String CMD_DEST_COUNT;

    /**
     * Template flags parsed as integers, where any value above zero turns the feature on; they
     * decide which tabs, buttons and option entries are created.
     */
    private boolean oneBased;
    private boolean allowNameEdit;
    private boolean allowProtectEdit;
    private boolean allowResize;
    private boolean allowOptions;
    private boolean allowPopout;
    private boolean allowCustomKeys;
    private boolean allowRemoteStorage;

    /**
     * Holds a disabled first tab used only as a slot for the popout button, then the Routing, Edit
     * Names, Edit Protect and Options tabs that the flags allow.
     */
    private JTabbedPane tabbedPane;
	/**
	 * Content border insets taken from the look and feel defaults; calculateSize adds them to the
	 * interior insets of the live panel to size the whole tab pane.
	 */
	private Insets tabbedPaneInsets;
    private JPanel livePanel;
    /**
     * Interior insets of the live panel, captured once right after it is created and reused for
     * every layout pass.
     */
    private Insets livePanelInsets;
	private JPanel editPanel;
	private JPanel protectPanel;
    private JPanel optionsPanel;

    /**
     * Pagers that show the two button groups a page at a time; they are moved between tab panels
     * by TabChange and into the edit map dialog while it is open.
     */
    private Pager sourcePager;
    private Pager destPager;
    private JLabel sourceTitle;
    private JLabel destTitle;

    /**
     * Created lazily on the first paint that happens before the facilitator reports it is
     * initialised, and reused for later paints.
     */
    private FancyTitle initializingMessage;

    /**
     * The live button groups; the clone constructor and setWidgetListener copy channel names, used
     * state, routes and protects from one instance's groups into another's.
     */
    SourceButtonGroup sourceButtonGroup;
    DestButtonGroup destButtonGroup;
    /**
     * Toggles whether the rest of the panel is enabled; it is excluded from its own disabling so
     * the lock can always be undone.
     */
    private PanelLockButton panelLockButton;
    ProtectButton protectButton;
    TakeButton takeButton;
    UndoButton undoButton;
    /**
     * Listens to both groups and sits between the take and undo buttons in the Routing tab.
     */
    private SelectedRoutePanel selectedRoutePanel;
    /**
     * Text filters shown above each pager; visible only when the filter option is on, except while
     * the button-map editor forces them visible.
     */
    private RouterButtonFilter sourceButtonFilter;
    private RouterButtonFilter destButtonFilter;

    /**
     * Lives in the tab component slot of the first tab while the panel is on its page, and is
     * removed from that slot while the panel sits in the popout frame.
     */
    private PopoutButton popoutButton;
    
    /**
     * Created at the end of createPanel, so getWidgets, getCommands, updateValue and any paint of
     * a TabPanel depend on createPanel having run.
     */
    private Facilitator facilitator;
	private Options options;
	/**
	 * Local button maps for the current unit, recreated by initializeOptions each time options are
	 * reapplied because it needs unitID and unitAddress.
	 */
	private LocalButtonMaps buttonMaps;
	/**
	 * Title text drawn only in the popout frame; its text, colours, font and transparency follow
	 * the options and are changed live from the popout display dialog.
	 */
	private FancyTitle title;
	/**
	 * Logo drawn in the popout frame; null when the configured file could not be read, in which
	 * case nothing is drawn.
	 */
	private BufferedImage logoImage;
	/**
	 * Source images plus cached renderings at the current size: the tiled and stretched copies are
	 * set to null whenever the source image or the painted area changes so the next paint rebuilds
	 * them.
	 */
	private BufferedImage panelWallpaper;
	private BufferedImage panelTiledWallpaper;
	private BufferedImage panelStretchedWallpaper;
	private BufferedImage frameWallpaper;
	private BufferedImage frameTiledWallpaper;
	private BufferedImage frameStretchedWallpaper;

	/**
	 * True only while the panel is shown in the popout frame; wallpaper, logo and title painting
	 * and the logo and title moves all depend on it.
	 */
	private boolean inPopout = false;
    private JFrame popoutFrame;
	/**
	 * The most recently opened option dialog; every option button closes it before opening its
	 * own, so at most one of them is open at a time.
	 */
	private OptionDialog optionDialog;

    /**
     * Unit identity found in createPanel from the enclosing TemplatePanel; unitID and unitAddress
     * name the per-unit ini file and the local button maps.
     */
    private String unitName;
    String unitID;
    private String unitAddress;
    private JAddress unitJAddress;

    /**
     * Groups and initialisation flags of the panel this one was cloned from; null and false for a
     * panel built from a template element alone.
     */
    private SourceButtonGroup originalSourceButtonGroup;
    private DestButtonGroup originalDestButtonGroup;
    /**
     * Carried over from the source panel's facilitator; when the fc flag is set bindingComplete
     * does not start a new value fetch.
     */
    boolean originalFcInitialized = false;
    boolean originalBcInitialized = false;

    /**
     * Passes false to JPanel so the panel is not double buffered, then reads settings; no child
     * components exist until setWidgetListener is called.
     */
    public XYPanel(TemplateElement te) {
		super(false);
		initialize(te);
	}
	/**
	 * Used by clone: keeps the source panel's groups so setWidgetListener can copy channel state
	 * from them into the new groups it creates.
	 */
	public XYPanel(TemplateElement te, SourceButtonGroup sBG, DestButtonGroup dBG,
				   boolean fcInit, boolean bcInit) {
		super(false);
        originalSourceButtonGroup = sBG;
        originalDestButtonGroup = dBG;
        originalFcInitialized = fcInit;
        originalBcInitialized = bcInit;
        initialize(te);
	}

    /**
     * Both lists come from the facilitator, which exists only after setWidgetListener has built
     * the panel.
     */
    public ArrayList<TWidget> getWidgets() {
        return facilitator.getWidgets();
    }
    public ArrayList<String> getCommands() {
        return facilitator.getCommands();
    }

    /**
     * Closing the popout frame through the event queue rather than by disposing it lets the
     * frame's own closing listeners run, which return the panel to its page and remove the mouse
     * listeners.
     */
    public void destroy() {
		if (popoutFrame != null) {	// Close popout frame
            WindowEvent wev = new WindowEvent(popoutFrame, WindowEvent.WINDOW_CLOSING);
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(wev);
		}
		// The open option dialog belongs to the frame rather than to this panel, so it is closed
		// explicitly.
		if (optionDialog != null) {
			optionDialog.close();
		}
    }
    /**
     * Each attribute is parsed with Integer.parseInt, so a missing or non-numeric value throws
     * NumberFormatException and the panel is not built.
     */
    private void initialize(TemplateElement te) {
        templateElement = te;
        setOpaque(false);
        location = te.getRelativePosition();
        // Read as plain strings; createPanel compares them with "0" to decide whether live counts
        // replace the template counts.
        CMD_SOURCE_COUNT = templateElement.getAttributeValue(XYPanelSettings.CMD_SOURCE_COUNT);
        CMD_DEST_COUNT = templateElement.getAttributeValue(XYPanelSettings.CMD_DEST_COUNT);
        sourceCount = Integer.parseInt(templateElement.getAttributeValue(XYPanelSettings.SOURCE_COUNT));
        destCount = Integer.parseInt(templateElement.getAttributeValue(XYPanelSettings.DEST_COUNT));
        // Stored as integers in the template; any value greater than zero enables the feature, so
        // 0 and negative values both mean off.
        oneBased = Integer.parseInt(templateElement.getAttributeValue(XYPanelSettings.ONE_BASED)) > 0;
        allowNameEdit = Integer.parseInt(templateElement.getAttributeValue(XYPanelSettings.ALLOW_NAME_EDIT)) > 0;
        allowProtectEdit = Integer.parseInt(templateElement.getAttributeValue(XYPanelSettings.ALLOW_PROTECT_EDIT)) > 0;
        allowOptions = Integer.parseInt(templateElement.getAttributeValue(XYPanelSettings.ALLOW_OPTIONS)) > 0;
        allowResize = Integer.parseInt(templateElement.getAttributeValue(XYPanelSettings.ALLOW_RESIZE)) > 0;
        allowPopout = Integer.parseInt(templateElement.getAttributeValue(XYPanelSettings.ALLOW_POPOUT)) > 0;
        allowCustomKeys = Integer.parseInt(templateElement.getAttributeValue(XYPanelSettings.ALLOW_BUTTON_MAPS)) > 0;
        allowRemoteStorage = Integer.parseInt(templateElement.getAttributeValue(XYPanelSettings.ALLOW_REMOTE_STORAGE)) > 0;
        // Options start from the shared xy.ini path; readOptionsFromTemplate then overrides the
        // grid, size and function settings with template values, and readOptionsFile later
        // overrides those again with the per-unit file.
        options = new Options(IOHandler.getClientHome() + "xy" + File.separator + "xy.ini");
        readOptionsFromTemplate();
    }

    /**
     * Copies layout and function settings from the template into options; called at start-up and
     * again by Restore Defaults, so the template always defines the defaults.
     */
    private void readOptionsFromTemplate() {
        int sWidth = Integer.parseInt(templateElement.getAttributeValue(XYPanelSettings.SOURCE_PANEL_COLUMNS));
        int sHeight = Integer.parseInt(templateElement.getAttributeValue(XYPanelSettings.SOURCE_PANEL_ROWS));
        // Only the upper limit is enforced here: a template giving 20 columns and 10 rows becomes
        // 12 by 8, while a value of 0 or below is kept as given.
        sWidth = sWidth > MAX_COLUMNS ? MAX_COLUMNS : sWidth;
        sHeight = sHeight > MAX_ROWS ? MAX_ROWS : sHeight;
        options.sourceGridSize = new Dimension(sWidth, sHeight);

        int dWidth = Integer.parseInt(templateElement.getAttributeValue(XYPanelSettings.DEST_PANEL_COLUMNS));
        int dHeight = Integer.parseInt(templateElement.getAttributeValue(XYPanelSettings.DEST_PANEL_ROWS));
        dWidth = dWidth > MAX_COLUMNS ? MAX_COLUMNS : dWidth;
        dHeight = dHeight > MAX_ROWS ? MAX_ROWS : dHeight;
        options.destGridSize = new Dimension(dWidth, dHeight);

        // Button sizes are taken as given here; the button size dialog clamps its slider to the
        // allowed range when it opens.
        int sbWidth = Integer.parseInt(templateElement.getAttributeValue(XYPanelSettings.SOURCE_BUTTON_WIDTH));
        int sbHeight = Integer.parseInt(templateElement.getAttributeValue(XYPanelSettings.SOURCE_BUTTON_HEIGHT));
        options.sourceButtonSize = new Dimension(sbWidth, sbHeight);

        int dbWidth = Integer.parseInt(templateElement.getAttributeValue(XYPanelSettings.DEST_BUTTON_WIDTH));
        int dbHeight = Integer.parseInt(templateElement.getAttributeValue(XYPanelSettings.DEST_BUTTON_HEIGHT));
        options.destButtonSize = new Dimension(dbWidth, dbHeight);

        // Same rule as the other flags: a value above zero turns the option on.
        options.showPorts = Integer.parseInt(templateElement.getAttributeValue(XYPanelSettings.SHOW_PORTS)) > 0;
        options.showReference = Integer.parseInt(templateElement.getAttributeValue(XYPanelSettings.SHOW_REFERENCE)) > 0;
        options.showProtect = Integer.parseInt(templateElement.getAttributeValue(XYPanelSettings.SHOW_PROTECT)) > 0;
        options.undoEnabled = Integer.parseInt(templateElement.getAttributeValue(XYPanelSettings.UNDO_FUNTION)) > 0;
        options.takeEnabled = Integer.parseInt(templateElement.getAttributeValue(XYPanelSettings.TAKE_FUNTION)) > 0;
        options.filterEnabled = Integer.parseInt(templateElement.getAttributeValue(XYPanelSettings.FILTER_FUNTION)) > 0;
    }

    /**
     * Reads the per-unit file only if it already exists; when it does not, the template values
     * stay in effect.
     */
    private void readOptionsFile() {
        String homeFolder = IOHandler.getClientHome() + "xy" + File.separator;
        new File(homeFolder).mkdirs();
        // Colons are removed from the address to form the file name, so unit "DEMO" at
        // "0000:00:00" gives DEMO_00000000.ini. unitID and unitAddress must already be set, which
        // createPanel does before calling this.
        String fileName = unitID + "_" + unitAddress.replaceAll(":", "") + ".ini";
        String filePath = homeFolder + fileName;
		if (new File(filePath).exists()) {
			options.read(filePath);
		}
	}
	/**
	 * Called after nearly every option change; the file name is built the same way as in
	 * readOptionsFile so the two always refer to the same file.
	 */
	private void writeOptionsFile() {
        String homeFolder = IOHandler.getClientHome() + "xy" + File.separator;
        new File(homeFolder).mkdirs();
        String fileName = unitID + "_" + unitAddress.replaceAll(":", "") + ".ini";
        String filePath = homeFolder + fileName;
		File f = new File(filePath);
        // The file is created first so an I/O failure can be reported; when creation fails a
        // warning is shown and nothing is written.
        if (!f.exists()) {
			try {
				f.createNewFile();
			}
			catch (IOException ex) {
				JOptionPane.showMessageDialog(this, "Operation failed: " + ex,
						"Saving Options", JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		// Written with the full current options, so every call stores the complete state, not just
		// the value that changed.
		options.write(filePath);
	}

    /**
     * Pushes the current options into the title, images, pagers, button groups and visible
     * controls, then reloads the selected button map. It needs the components built by createPanel
     * and the unit identity, and is called again after loading or restoring settings.
     */
    private void initializeOptions() {
		// A new FancyTitle replaces the old one each time, so later colour and transparency
		// changes must go to this instance.
		title = new FancyTitle(options.titleText, options.titleFont);
		title.setBackground1(options.titleBackground1);
		title.setBackground2(options.titleBackground2);
		title.setForeground1(options.titleForeground1);
		title.setForeground2(options.titleForeground2);
		title.setTransparency(options.titleTransparency);
		// The reserved name selects the bundled logo image; any other value is treated as a file
		// path, and a read failure leaves the logo null so nothing is drawn.
		if (options.logoPath.equalsIgnoreCase(DEFAULT_MAP_NAME)) {
			logoImage = GraphicsUtil.toBufferedImage(IconHandler.createIcon("Logo-LoRes.gif").getImage());
		}
		else {
			try {
				logoImage = ImageIO.read(new File(options.logoPath));
			}
			catch (IOException ex) {
				logoImage = null;
			}
		}
		// For wallpapers the reserved name means no image at all, so the painting code falls back
		// to nothing when wallpaper display is on.
		if (options.panelWallpaperPath.equalsIgnoreCase(DEFAULT_MAP_NAME)) {
			panelWallpaper = null;
		}
		else {
			try {
				panelWallpaper = ImageIO.read(new File(options.panelWallpaperPath));
			}
			catch (IOException ex) {
				panelWallpaper = null;
			}
		}
		if (options.frameWallpaperPath.equalsIgnoreCase(DEFAULT_MAP_NAME)) {
			frameWallpaper = null;
		}
		else {
			try {
				frameWallpaper = ImageIO.read(new File(options.frameWallpaperPath));
			}
			catch (IOException ex) {
				frameWallpaper = null;
			}
		}
 
        // Applied in this order: grid layout first, then button sizes and label options on the
        // groups, then visibility of filters, take and undo controls.
        sourcePager.setGridSize(options.sourceGridSize);
        destPager.setGridSize(options.destGridSize);
        sourcePager.setGridGap(options.sourceGridGap, options.sourceGridGap);
        destPager.setGridGap(options.destGridGap, options.destGridGap);
        sourceButtonGroup.setButtonSize(options.sourceButtonSize);
        destButtonGroup.setButtonSize(options.destButtonSize);
        sourceButtonGroup.showPorts(options.showPorts);
        destButtonGroup.showPorts(options.showPorts);
        sourceButtonGroup.showReference(options.showReference);
        destButtonGroup.showProtect(options.showProtect);
        sourceButtonFilter.setVisible(options.filterEnabled);
        destButtonFilter.setVisible(options.filterEnabled);
        // Preselect mode in the source group and the visible take button are both driven by the
        // same flag so they never disagree.
        sourceButtonGroup.setTakeEnabled(options.takeEnabled);
        takeButton.setVisible(options.takeEnabled);
        undoButton.setVisible(options.undoEnabled);
        undoButton.setTimeout(options.undoTimeout);
		// Clearing the cached renderings forces the next paint to rebuild them from the possibly
		// new source images.
		panelTiledWallpaper = null;
		panelStretchedWallpaper = null;
		frameTiledWallpaper = null;
		frameStretchedWallpaper = null;

    	// Recreated here because the unit identity is only known after createPanel has searched
    	// the parent chain.
    	buttonMaps = new LocalButtonMaps(unitID, unitAddress);
    	loadButtonMap(options.buttonMap);
    }

    /**
     * Applies a named button map to both groups: every button's logical index is first cleared to
     * -1, then each stored key position sets the logical index of the physical button it names,
     * and the group is given the positions sorted by logical index.
     */
    private void loadButtonMap(String mapName) {
    	// Resetting first means buttons absent from the new map are left unassigned rather than
    	// keeping an assignment from the previous map.
    	for (RouterButton rb: sourceButtonGroup.getAllButtons()) {
    		rb.setLogicalIndex(-1);
    	}
    	// For example a map listing (physical 3 to logical 2) and (physical 1 to logical 1) gives
    	// button 3 index 2 and button 1 index 1, and after sorting the group receives the position
    	// for logical 1 first.
    	ArrayList<KeyPosition> sPositions = buttonMaps.getSourceKeyPositions(mapName);
    	for (KeyPosition kp: sPositions) {
    		// A position naming a physical button that does not exist for the current channel
    		// count is skipped rather than failing.
    		RouterButton prb = sourceButtonGroup.getButton(kp.physicalIndex);
    		if (prb != null) {
        		prb.setLogicalIndex(kp.logicalIndex);
    		}
    	}
    	// The pager lays a group out in the order of its key positions, so they go in logical
    	// order, whatever order the map file lists them in.
    	sPositions.sort((a, b) -> a.logicalIndex - b.logicalIndex);
    	sourceButtonGroup.setKeyPositions(sPositions);
    	// The logical view is only turned on when the map has at least one position, so an empty
    	// map shows the plain physical order.
    	sourceButtonGroup.setLogicalView(sPositions.size() > 0);
    	sourcePager.refresh();
    	// The destination group gets the same reset, assignment and sort as the source group.
    	for (RouterButton rb: destButtonGroup.getAllButtons()) {
    		rb.setLogicalIndex(-1);
    	}
    	ArrayList<KeyPosition> dPositions = buttonMaps.getDestKeyPositions(mapName);
    	for (KeyPosition kp: dPositions) {
    		RouterButton prb = destButtonGroup.getButton(kp.physicalIndex);
    		if (prb != null) {
        		prb.setLogicalIndex(kp.logicalIndex);
    		}
    	}
    	// Same ascending logical order as for sources.
    	dPositions.sort((a, b) -> a.logicalIndex - b.logicalIndex);
    	destButtonGroup.setKeyPositions(dPositions);
    	destButtonGroup.setLogicalView(dPositions.size() > 0);
    	destPager.refresh();
    }

    /**
     * Builds every child component and the tab layout, then loads the unit's options and creates
     * the facilitator. The panel must already sit under a TemplatePanel, because the unit identity
     * is found by walking up the parent chain.
     */
    private void createPanel() {
        // Null layout: positions and sizes come only from calculateSize.
        setLayout(null);
        setLocation(location);
        // A configured count command replaces the template count with its current numeric value,
        // and the new count is written back into the template element so later readers of the
        // element see it.
        if (!CMD_SOURCE_COUNT.equals("0")) {
            ControlEntry ce = widgetListener.getValue(CMD_SOURCE_COUNT);
            if (ce != null) {
                sourceCount = ce.numericValue;
                templateElement.setAttribute(XYPanelSettings.SOURCE_COUNT, String.valueOf(sourceCount));
            }
        }
        if (!CMD_DEST_COUNT.equals("0")) {
            ControlEntry ce = widgetListener.getValue(CMD_DEST_COUNT);
            if (ce != null) {
                destCount = ce.numericValue;
                templateElement.setAttribute(XYPanelSettings.DEST_COUNT, String.valueOf(destCount));
            }
        }
		// The change listener is added before any tab exists, so TabChange returns early until
		// both pagers have been built.
		tabbedPane = new ExtendedTabbedPane();
		tabbedPane.setOpaque(false);
		tabbedPane.addChangeListener(new TabChange());
		// The custom UI fixes the tab height so the tab strip matches the height calculateSize
		// reserves for it.
		tabbedPane.setUI(new XYTabbedPaneUI());
		// Taken from the look and feel defaults rather than from the pane, so the value does not
		// depend on the pane having been laid out.
		tabbedPaneInsets = (Insets) UIManager.get("TabbedPane.contentBorderInsets");

        // TabPanel paints the initialising progress and, in the popout, the panel wallpaper or
        // gradient behind these controls.
        livePanel = new TabPanel();
		livePanelInsets = livePanel.getInsets(); // The interior insets
		// Sizes are set explicitly because there is no layout manager to compute them.
		panelLockButton = new PanelLockButton();
        panelLockButton.setSize(120, 40);
        livePanel.add(panelLockButton);

        // Created even when protect editing is off, because calculateSize positions it and it is
        // registered below as a destination group listener.
        protectButton = new ProtectButton();
        protectButton.setSize(130, 40);
        if (allowProtectEdit) {
            livePanel.add(protectButton);
        }
        // Take and undo share a size so calculateSize can place them symmetrically on either side
        // of the selected route panel.
        takeButton = new TakeButton();
        takeButton.setSize(104, 44);
        livePanel.add(takeButton);
        undoButton = new UndoButton();
        undoButton.setSize(104, 44);
        // The undo timeout is set here with the template value and set again in initializeOptions
        // once the per-unit file has been read.
        undoButton.setTimeout(options.undoTimeout);
        livePanel.add(undoButton);

		// The edit and protect panels start empty; TabChange moves the shared pagers, filters and
		// titles into whichever one is selected.
		editPanel = new TabPanel();
		protectPanel = new TabPanel();
		// One listener serves both pagers: whenever either is resized the whole panel is laid out
		// again.
		PagerListener pagerListener = new PagerListener();
        // The final false argument is passed the same way for both groups here.
        sourceButtonGroup = new SourceButtonGroup(sourceCount, oneBased, options.sourceButtonSize, false);
        sourcePager = new Pager(sourceButtonGroup, options.sourceGridSize,
        		options.sourceGridGap, options.sourceGridGap, "Src");
        // Resizes of a pager, for example after a grid size change, reach calculateSize through
        // this listener.
        sourcePager.addComponentListener(pagerListener);
        livePanel.add(sourcePager);
        sourceTitle = new JLabel("Sources", JLabel.CENTER);

		// Two thin rounded lines, a darker outer and a lighter inner, give the title labels a soft
		// edge; the background matches the normal button colour of each group.
		LineBorder line1 = new LineBorder(new Color(182,182,182), 1, true);
		LineBorder line2 = new LineBorder(new Color(240,240,240), 1, true);
        sourceTitle.setBorder(new CompoundBorder(line1, line2));
        sourceTitle.setOpaque(true);
        sourceTitle.setBackground(SourceButton.getNormalColour());
        sourceTitle.setSize(TAB_TITLE_WIDTH, TAB_TITLE_HEIGHT);
        livePanel.add(sourceTitle);

        // The destination group mirrors the source group, using the destination count, size and
        // grid options.
        destButtonGroup= new DestButtonGroup(destCount, oneBased, options.destButtonSize, false);
        destPager = new Pager(destButtonGroup, options.destGridSize,
        		options.destGridGap, options.destGridGap, "Dst");
        destPager.addComponentListener(pagerListener);
        livePanel.add(destPager);
        destTitle = new JLabel("Destinations", JLabel.CENTER);
        destTitle.setBorder(new CompoundBorder(line1, line2));
        destTitle.setOpaque(true);
        destTitle.setBackground(DestButton.getNormalColour());
        destTitle.setSize(TAB_TITLE_WIDTH, TAB_TITLE_HEIGHT);
        livePanel.add(destTitle);

        // Each filter is tied to its pager and labelled " Filter:"; its visibility is set from
        // options in initializeOptions.
        sourceButtonFilter = new RouterButtonFilter(sourcePager, " Filter:", 8);
        livePanel.add(sourceButtonFilter);
        destButtonFilter = new RouterButtonFilter(destPager, " Filter:", 8);
        livePanel.add(destButtonFilter);

        // The selected route panel and the protect button learn about selections through group
        // listeners, so they stay in step with clicks on either grid.
        selectedRoutePanel = new SelectedRoutePanel();
        sourceButtonGroup.addGroupListener(selectedRoutePanel.getSourceListener());
        destButtonGroup.addGroupListener(selectedRoutePanel.getDestListener());
        // The protect button listens to destination selections whether or not it was added to the
        // live panel.
        destButtonGroup.addGroupListener(protectButton.getDestListener());
        selectedRoutePanel.setSize(104, 44);
        livePanel.add(selectedRoutePanel);
        
        // Built now even when options are not allowed, because calculateSize and TabChange compare
        // against it.
        optionsPanel = new OptionsPanel();
        // Tab 0 has no content; it only carries the popout button as its tab component and is
        // disabled so it can never be selected.
        tabbedPane.addTab("", null);
        popoutButton = new PopoutButton();
        // With popout disabled the slot is left empty, so tab 0 shows as an empty disabled tab.
        tabbedPane.setTabComponentAt(0, allowPopout ? popoutButton : null);
		tabbedPane.setEnabledAt(0, false);
        // The tab order is Routing, then Edit Names, Edit Protect and Options as allowed, so index
        // 1 is always Routing.
        tabbedPane.addTab("Routing", livePanel);
        if (allowNameEdit) {
        	tabbedPane.addTab("Edit Names", editPanel);
        }
        if (allowProtectEdit) {
        	tabbedPane.addTab("Edit Protect", protectPanel);
        }
        if (allowOptions) {
        	tabbedPane.addTab("Options", optionsPanel);
        }
        tabbedPane.setSelectedIndex(1); // Select the Routing tab
        add(tabbedPane);

        // Walks up from the direct parent to the first TemplatePanel. A null unit there gives the
        // fixed demo identity, so the per-unit file and maps still get a name.
        Component c = getParent();
        do {
        	if (c instanceof TemplatePanel) {
        		RollCallElement unit = ((TemplatePanel) c).getUnit();
        		// Without a real unit there is no JAddress, which later keeps remote button map
        		// storage hidden.
        		if (unit == null) {
        			unitName = "Demo Unit";
        			unitID = "DEMO";
        			unitAddress = "0000:00:00";
        		}
        		else {
        			unitName = unit.getUnitName();
        			unitID = unit.getUnitID();
        			unitAddress = unit.getAddress();
        			unitJAddress = unit.getJAddress();
        		}
        		break;
        	}
        	c = c.getParent();
        } while (c != null);
        // Order matters: the per-unit file name needs the identity found above, the file values
        // must be read before they are applied, and calculateSize needs the final option values.
        readOptionsFile();
        initializeOptions();
        // Created only after all groups and buttons exist; until its initialised flag is set,
        // every TabPanel paints the initialising progress instead of its normal background.
        facilitator = new Facilitator(this);
        calculateSize();
    }

    /**
     * Starts one background thread that asks the facilitator for the current command values so the
     * caller is not blocked while they arrive.
     */
    public void bindingComplete() {
    	// All widgets and commands now bound
        Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
		        facilitator.getCommandValues(); // Get current state
			}
		});
        if (!originalFcInitialized) {	// Clones will skip this
	        t.start();
        }
	}

	/**
	 * Computes every child position from the current pager and button sizes, sizes the tabs and
	 * this panel, and then either keeps the popout logo and title clear of the panel or grows the
	 * template page to fit it.
	 */
	void calculateSize() {
        int leftGap = 5;
        int topGap = 34;
        int sourceGap = 8;
        int middleGap = 38;
        int destGap = 8;
        int minTabWidth = 500;
        // The width must at least fit the tab titles: 4 tabs need 4 × 80 = 320, which is less than
        // the 500 minimum, so the base width is 500.
        int tabWidths = TAB_TITLE_WIDTH * tabbedPane.getTabCount();
        int baseWidth = minTabWidth > tabWidths ? minTabWidth : tabWidths;
        // Horizontal and vertical insets of both the live panel and the tab pane border are added
        // so the pagers are not clipped by either.
        int insetWidth = livePanelInsets.left + livePanelInsets.right
        		+ tabbedPaneInsets.left + tabbedPaneInsets.right;
        int insetHeight = livePanelInsets.top + livePanelInsets.bottom
				+ tabbedPaneInsets.top + tabbedPaneInsets.bottom;
        // The wider of the two pagers decides the inner width, unless both are narrower than the
        // base width.
        int pagerWidth = sourcePager.getWidth() > destPager.getWidth() ?
                         sourcePager.getWidth() : destPager.getWidth();
        int innerWidth = pagerWidth > baseWidth ? pagerWidth : baseWidth;
        int outerWidth = leftGap + innerWidth + insetWidth;
        // The height stacks, from top to bottom, the gap above the source pager, the source pager,
        // the take row, the gap before the destination pager, the destination pager and the lock
        // row, plus the insets.
        int outerHeight = topGap + sourcePager.getHeight() + sourceGap +
                          takeButton.getHeight() + middleGap + destPager.getHeight() + destGap +
                          panelLockButton.getHeight() + destGap + insetHeight;

        // The selected route panel is centred in the inner width; with an inner width of 620 and a
        // panel width of 104 it sits at x = 258.
        int selectedPanelX = (innerWidth - selectedRoutePanel.getWidth()) / 2;
        int selectedPanelY = topGap + sourcePager.getHeight() + sourceGap;

        // Take and undo flank it with a 2 pixel gap: take at 258 - 104 - 2 = 152 and undo at 258 +
        // 104 + 2 = 364 in the example above.
        int takeX = selectedPanelX - takeButton.getWidth() - 2;
        int takeY = topGap + sourcePager.getHeight() + sourceGap;
        int undoX = selectedPanelX + selectedRoutePanel.getWidth() + 2;
        int undoY = topGap + sourcePager.getHeight() + sourceGap;

        int sourceTitleX = leftGap;
        // Titles and filters sit 2 pixels above the top of the pager they belong to; the filter
        // starts 100 pixels to the right of the title.
        int sourceTitleY = topGap - sourceTitle.getHeight() - 2;
        int sourceFilterX = leftGap + 100;
        int sourceFilterY = topGap - sourceButtonFilter.getHeight() - 2;

        int destPagerX = 5;
        int destPagerY = takeY + takeButton.getHeight() + middleGap;
        int destTitleX = leftGap;
        int destTitleY = destPagerY - destTitle.getHeight() - 2;
        int destFilterX = leftGap + 100;
        int destFilterY = destPagerY - destButtonFilter.getHeight() - 2;
        int panelLockX = 5;
        int panelLockY = destPagerY + destPager.getHeight() + destGap;
        // The protect button is placed two source button widths from the left, for example 10 + 2
        // × 90 = 190 with 90 pixel wide buttons, so it clears the lock button.
        int protectX = 10 + (int) (2 * options.sourceButtonSize.getWidth());

        panelLockButton.setLocation(panelLockX, panelLockY);
        protectButton.setLocation(protectX, panelLockY); // Y values the same as panelLock
        sourcePager.setLocation(leftGap, topGap);
        takeButton.setLocation(takeX, takeY);
        undoButton.setLocation(undoX, undoY);
        selectedRoutePanel.setLocation(selectedPanelX, selectedPanelY);
        sourceTitle.setLocation(sourceTitleX, sourceTitleY);
        sourceButtonFilter.setLocation(sourceFilterX, sourceFilterY);
        destTitle.setLocation(destTitleX, destTitleY);
        destButtonFilter.setLocation(destFilterX, destFilterY);

        // The protect tab shows only the destination pager, so it moves to the source pager's
        // place and takes over the source title and filter positions; the options tab also places
        // the destination pager at the top.
        if (tabbedPane.getSelectedComponent() == protectPanel) {
            destPager.setLocation(leftGap, topGap);
            sourcePager.setVisible(false);
            destTitle.setLocation(sourceTitleX, sourceTitleY);
            destButtonFilter.setLocation(sourceFilterX, sourceFilterY);
        } else if (tabbedPane.getSelectedComponent() == optionsPanel) {
            destPager.setLocation(leftGap, topGap);
            sourcePager.setVisible(true);
            destButtonFilter.setLocation(sourceFilterX, sourceFilterY);
        } else {
            destPager.setLocation(destPagerX, destPagerY);
            sourcePager.setVisible(true);
        }
		// Both panels and the tab pane get the content size; the tab pane is then enlarged below
		// to leave room for its tab strip.
		tabbedPane.setLocation(0, 0);
		livePanel.setSize(outerWidth, outerHeight);
		editPanel.setSize(outerWidth, outerHeight);
		tabbedPane.setSize(outerWidth, outerHeight);
        livePanel.setSize(outerWidth, outerHeight);
        editPanel.setSize(outerWidth, outerHeight);
        // 2 extra pixels of width and the fixed tab strip height plus 3 pixels of height give the
        // full outer size of the tab pane and of this panel.
        outerWidth += 2;
        outerHeight += TAB_TITLE_HEIGHT + 3;
        tabbedPane.setSize(outerWidth, outerHeight);
		setSize(outerWidth, outerHeight);
		setPreferredSize(new Dimension(outerWidth, outerHeight));
		if (inPopout) {     // Ensure that the logo and title are not covered by the panel
			// A logo whose top-left corner lies inside the panel area is moved to the side with
			// more free space: in a 1000 × 700 frame around a 620 × 500 panel there are 380 spare
			// pixels across and 200 down, so it moves to x = 621, y = 5.
			if (options.logoX <= outerWidth && options.logoY <= outerHeight) {
				if (popoutFrame.getWidth() - outerWidth > popoutFrame.getHeight() - outerHeight) {
					options.logoX = outerWidth + 1;
					options.logoY = 5;
				}
				else {
					options.logoX = 5;
					options.logoY = outerHeight + 1;
				}
				// The relocated position is saved at once so the frame reopens with the logo
				// already clear of the panel.
				writeOptionsFile();
			}
			// The title follows the same rule but is centred along the free edge: to the right at
			// half the panel height, or below at half the panel width.
			if (options.titleX <= outerWidth && options.titleY <= outerHeight) {
				options.titleX = outerWidth / 2;
				options.titleY = outerHeight + 1;
				if (popoutFrame.getWidth() - outerWidth > popoutFrame.getHeight() - outerHeight) {
					options.titleX = outerWidth + 1;
					options.titleY = outerHeight / 2;
				}
				else {
					options.titleX = outerWidth / 2;
					options.titleY = outerHeight + 1;
				}
				writeOptionsFile();
			}
		}
        else {
            // The page is made large enough to hold this panel's bottom-right corner at its
            // template position; the parent is expected to be a TemplatePage.
            int pw = location.x + tabbedPane.getWidth();
            int ph = location.y + tabbedPane.getHeight();
            TemplatePage templatePage = (TemplatePage) getParent();
            if (templatePage != null) {
                templatePage.setPageWidth(pw);
                templatePage.setPageHeight(ph);
                templatePage.revalidate();
                templatePage.repaint();
            }
        }
        revalidate();
		repaint();
    }
    /**
     * Returns the top-most ancestor when it is a JFrame, and null when the panel is not in any
     * container or its top-level container is some other kind of window.
     */
    public JFrame getContainingFrame(Component child) {
        Container topLevel = null;
        Container parent = child.getParent();
        while (parent != null) {
            topLevel = parent;
            parent = topLevel.getParent();
        }
        if (topLevel instanceof JFrame) {
            return (JFrame) topLevel;
        }
        return null;
    }
    
    /**
     * The panel has no single command of its own, so the single-command members of the widget
     * interface return null or do nothing.
     */
    @Override
    public String getCommandNumber() {
    	return null;
    }

    @Override
    public String getCommandValue() {
    	return null;
    }

	@Override
	public MenuEntry getMenuEntry() {
		return null;
	}

    /**
     * All incoming command values go to the facilitator, which must already exist.
     */
    @Override
    public void updateValue(ControlEntry ce) {
        facilitator.updateValue(ce);
    }

	@Override
	public void updateMenu(MenuEntry entry) {
	}

    @Override
	public void showCommandNumbers(boolean showCommands) {
	}

    /**
     * The copy shares this panel's template element and takes its current button groups and
     * facilitator state; the new panel copies names, use, routes and protects from them in
     * setWidgetListener.
     */
    @Override
	public Object clone() {
        return new XYPanel(templateElement, sourceButtonGroup, destButtonGroup,
                facilitator.isFcInitialized(), facilitator.isBcInitialized());
    }

    /**
     * The listener must be stored before createPanel, which reads the live channel counts through
     * it.
     */
    @Override
	public void setWidgetListener(WidgetListener wl) {
    	widgetListener = wl;
        createPanel();
        // The copy loops run after createPanel because they write into the groups it has just
        // built.
        if (originalSourceButtonGroup != null) {
	        // Copy clone's source button state to this instance
	        for (RouterButton rb: originalSourceButtonGroup.getAllButtons()) {
	            int index = rb.getIndex();
	            sourceButtonGroup.setChannelUsed(index, rb.isUsed());
	            sourceButtonGroup.setChannelName(index, rb.getChannelName());
	            // Destination buttons show the names of their routed sources, so each copied
	            // source name is also pushed into the destination group.
	            destButtonGroup.updateSourceName(index, rb.getChannelName());
	        }
        }
        // Must run after the source loop: each destination's source name is looked up in the new
        // source group, which only has the right names once the loop above has copied them.
        if (originalDestButtonGroup != null){
	        // Copy clone's dest button state to this instance
	        for (RouterButton rb: originalDestButtonGroup.getAllButtons()) {
	            int index = rb.getIndex();
	            destButtonGroup.setChannelUsed(index, rb.isUsed());
	            destButtonGroup.setDestName(index, rb.getChannelName());
	            // Every button of a destination group is expected to be a DestButton, which
	            // carries the routed source index and protect state.
	            int sourceIndex = ((DestButton) rb).getSourceIndex();
	            destButtonGroup.setSourceIndex(index, sourceIndex);
	            destButtonGroup.setSourceName(index, sourceButtonGroup.getChannelName(sourceIndex));
	            destButtonGroup.setProtect(index, ((DestButton) rb).isProtect());
	        }
        }
    }

    /**
     * Stacks the option buttons down the left edge; only the allowed ones are added, so for a
     * panel allowing popout and resize but not custom keys the buttons sit at y = 10, 45, 80, 115,
     * 150 and Manage Options at 185.
     */
    private class OptionsPanel extends TabPanel {
        private OptionsPanel() {
            super();
            // Each further button is placed 35 pixels lower, its own 30 pixel height plus the 5
            // pixel gap.
            int x = 20;
            int y = 10;
            int yGap = 5;
            setOpaque(false);
            setLayout(null);
            setBorder(new EtchedBorder());

            RouterFunctionsButton routerFunctionsButton = new RouterFunctionsButton();
            routerFunctionsButton.setLocation(x, y);
            routerFunctionsButton.setSize(OPTION_BUTTON_WIDTH, OPTION_BUTTON_HEIGHT);
            add(routerFunctionsButton);
            
            RouterDisplayButton routerDisplayButton = new RouterDisplayButton();
            y += OPTION_BUTTON_HEIGHT + yGap;
            routerDisplayButton.setLocation(x, y);
            routerDisplayButton.setSize(OPTION_BUTTON_WIDTH, OPTION_BUTTON_HEIGHT);
            add(routerDisplayButton);

            if (allowPopout) {
                PopoutDisplayButton popoutButton = new PopoutDisplayButton();
                y += OPTION_BUTTON_HEIGHT + yGap;
                popoutButton.setLocation(x, y);
                popoutButton.setSize(OPTION_BUTTON_WIDTH, OPTION_BUTTON_HEIGHT);
                add(popoutButton);
            }
            if (allowResize) {
                ButtonSizeButton buttonSizeButton = new ButtonSizeButton();
                y += OPTION_BUTTON_HEIGHT + yGap;
                buttonSizeButton.setLocation(x, y);
                buttonSizeButton.setSize(OPTION_BUTTON_WIDTH, OPTION_BUTTON_HEIGHT);
                add(buttonSizeButton);

                PanelSizeButton panelSizeButton = new PanelSizeButton();
                y += OPTION_BUTTON_HEIGHT + yGap;
                panelSizeButton.setLocation(x, y);
                panelSizeButton.setSize(OPTION_BUTTON_WIDTH, OPTION_BUTTON_HEIGHT);
                add(panelSizeButton);
            }
            if (allowCustomKeys) {
                KeyMapsButton keyMapsButton = new KeyMapsButton();
                y += OPTION_BUTTON_HEIGHT + yGap;
                keyMapsButton.setLocation(x, y);
                keyMapsButton.setSize(OPTION_BUTTON_WIDTH, OPTION_BUTTON_HEIGHT);
                add(keyMapsButton);
            }
		    // Manage Options is always last, whatever set of optional buttons came before it.
		    y += OPTION_BUTTON_HEIGHT + yGap;
            ManageOptionsButton manageOptionsButton = new ManageOptionsButton();
            manageOptionsButton.setLocation(x, y);
            manageOptionsButton.setSize(OPTION_BUTTON_WIDTH, OPTION_BUTTON_HEIGHT);
            add(manageOptionsButton);
        }
        /**
         * Fixed insets are returned so the EtchedBorder does not change the space the buttons are
         * laid out in.
         */
        @Override
		public Insets getInsets() {
			return new Insets(0, 8, 0, 0);
		}
    }

    /**
     * Opens a small dialog to restore default settings, save the current settings to a chosen file
     * or load settings from one.
     */
    private class ManageOptionsButton extends OptionButton {
    	private ManageOptionsButton() {
    		setText("Manage Options");
    		setMaximumSize(new Dimension(OPTION_BUTTON_WIDTH, OPTION_BUTTON_HEIGHT));
    	}
		/**
		 * Each option button follows the same pattern: close any open option dialog, build a new
		 * dialog, which shows itself at the end of its constructor, and keep it as the current
		 * one.
		 */
		@Override
		protected void clicked() {
			if (optionDialog != null) {
				if (optionDialog.isDisplayable()) {
					optionDialog.close();
				}
			}
            final ManageOptionsDialog dialog = new ManageOptionsDialog();
            // The listener disposes the dialog when its window is closed so it releases its native
            // resources.
            dialog.addWindowListener(new WindowAdapter() {
                @Override
				public void windowClosing(WindowEvent e) {
                    dialog.dispose();
                }
            });
			optionDialog = dialog;
		}
    	private class ManageOptionsDialog extends OptionDialog {
        	private JFrame owner;
    		private ManageOptionsDialog() {
    			// Modeless, so the panel can still be used while the dialog is open; the owner
    			// frame is null when the panel is not inside a JFrame.
    			super(getContainingFrame(XYPanel.this), "Manage Options", ModalityType.MODELESS);
                owner = getContainingFrame(XYPanel.this);
    			JPanel panel = new InsetPanel(new Insets(4, 4, 4, 4));
    			panel.setBorder(new BevelBorder(BevelBorder.RAISED));
    			panel.setOpaque(false);
    			panel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 8));
    			panel.setPreferredSize(new Dimension(240, 130));
    			panel.add(Box.createHorizontalStrut(200));
    			JButton rb = new JButton("Restore Defaults");
    			rb.setPreferredSize(new Dimension(140, 25));
    			rb.addActionListener(new ActionListener() {
    				@Override
					public void actionPerformed(ActionEvent e) {
    					if (JOptionPane.showConfirmDialog(owner, 
    							"All settings will be restored to default values.\nClick OK to confirm", 
    							"Restore Default Settings", JOptionPane.OK_CANCEL_OPTION)
    							== JOptionPane.OK_OPTION) {
    	                    // Restoring defaults keeps only the last settings folder; everything
    	                    // else is rebuilt from the shared defaults file and the template
    	                    // before being reapplied and saved for this unit.
    	                    String path = options.lastSettingsPath;
    						options = new Options(IOHandler.getClientHome() + "xy" + File.separator + "xy.ini");
    	                    options.lastSettingsPath = path;
    	                    readOptionsFromTemplate();
    	                    initializeOptions();
    	                    // The restored values are saved at once so the per-unit file matches
    	                    // what is shown.
    	                    writeOptionsFile();
    		                // When popped out, the frame is moved and resized to the restored
    		                // stored bounds and state.
    		                if (inPopout) {
    			                popoutFrame.setLocation(options.frameX, options.frameY);
    			                popoutFrame.setSize(options.frameWidth, options.frameHeight);
    			                popoutFrame.setExtendedState(options.frameState);
    		                }
    					}
					}
    			});
    			panel.add(rb);
    			panel.add(Box.createHorizontalStrut(200));
    			JButton sb = new JButton("Save Settings");
    			sb.setPreferredSize(new Dimension(140, 25));
    			sb.addActionListener(new ActionListener() {
    				@Override
					public void actionPerformed(ActionEvent e) {
                        ExampleFileFilter filter = new ExampleFileFilter();
                        filter.addExtension("ini");
                        filter.setDescription("Options File");
                        // The file chooser opens in the last folder used for settings, so repeated
                        // saves and loads start where the previous one finished.
                        JFileChooser fileChooser = new JFileChooser(options.lastSettingsPath);
                        fileChooser.setFileFilter(filter);
                        fileChooser.setMultiSelectionEnabled(false);
                        fileChooser.setFileHidingEnabled(false);
                        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                        fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
                        fileChooser.setDialogTitle("Save Option Settings");
                        fileChooser.setApproveButtonText("Save");
                        if (fileChooser.showSaveDialog(owner)
								== JFileChooser.APPROVE_OPTION) {
                            String path = fileChooser.getSelectedFile().getPath();
                            // An empty path ends the save without writing anything.
                            if (path.equals("")) {
								return; // No filename
							}
                            // The extension check ignores case, so "panel.INI" is kept as it is
                            // while "panel" becomes "panel.ini".
                            if (!path.toLowerCase().endsWith(".ini")) {
								path += ".ini";	// Silently append extension if missing
							}
                            File file = new File(path);
                            // Overwriting an existing file needs an explicit OK; any other answer
                            // ends the save without writing.
                            if (file.exists()) {    // Ensure user wants to overwrite
                                if (JOptionPane.showConfirmDialog(owner,
                                        "A file with this name already exists.\n" +
                                                "Do you wish to overwrite it?",
                                        "Save Option Settings",
                                        JOptionPane.OK_CANCEL_OPTION)
                                        != JOptionPane.OK_OPTION) {
									return;
								}
                            }
                            options.write(path);
                            // The folder of the saved file becomes the starting folder for the
                            // next save, load, import or export.
                            options.lastSettingsPath = file.getParent();
                        }
					}
    			});
    			panel.add(sb);
    			panel.add(Box.createHorizontalStrut(200));
    			// Loads a settings file from any chosen path, reapplies it to the live panel and
    			// copies it into this unit's own file so it survives a restart.
    			JButton lb = new JButton("Load Settings");
    			lb.setPreferredSize(new Dimension(140, 25));
    			lb.addActionListener(new ActionListener() {
    				@Override
					public void actionPerformed(ActionEvent e) {
    	                ExampleFileFilter filter = new ExampleFileFilter();
    	                filter.addExtension("ini");
    	                filter.setDescription("Options File");
    	                JFileChooser fileChooser = new JFileChooser(options.lastSettingsPath);
    	                fileChooser.setFileFilter(filter);
    	                fileChooser.setMultiSelectionEnabled(false);
    	                fileChooser.setFileHidingEnabled(false);
    	                fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    	                fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
    	                fileChooser.setDialogTitle("Load Option Settings");
    	                fileChooser.setApproveButtonText("Load");
    	                if (fileChooser.showOpenDialog(owner)
    							== JFileChooser.APPROVE_OPTION) {
    	                    String path = fileChooser.getSelectedFile().getPath();
    	                    // Values read from the chosen file replace the current options before
    	                    // initializeOptions rebuilds the title and images from them.
    	                    options.read(path);
    	                    options.lastSettingsPath = fileChooser.getSelectedFile().getParent();
    	                    initializeOptions();
    	                    XYPanel.this.repaint();
    	                    // Saving to the per-unit file makes the loaded settings the ones used
    	                    // the next time the panel is created.
    	                    writeOptionsFile();
    		                if (inPopout) {
    			                popoutFrame.setLocation(options.frameX, options.frameY);
    			                popoutFrame.setSize(options.frameWidth, options.frameHeight);
    			                popoutFrame.setExtendedState(options.frameState);
    		                }
    					}
					}
    			});
    			panel.add(lb);

    			setMinimumSize(new Dimension(250, 200));
    			setContentPane(panel);
    			setResizable(false);
    			pack();
    			setPositionRelativeTo(optionsPanel, ManageOptionsButton.this);
    			setVisible(true);
    		}
    	}
    }

    /**
     * Opens a dialog that switches between immediate and preselect-then-take routing and sets the
     * undo button and its timeout.
     */
    private class RouterFunctionsButton extends OptionButton {
    	private RouterFunctionsButton() {
    		setText("Router Functions");
    		setMaximumSize(new Dimension(OPTION_BUTTON_WIDTH, OPTION_BUTTON_HEIGHT));
    	}
		@Override
		protected void clicked() {
			if (optionDialog != null) {
				if (optionDialog.isDisplayable()) {
					optionDialog.close();
				}
			}
            final RouterFunctionsDialog dialog = new RouterFunctionsDialog();
            dialog.addWindowListener(new WindowAdapter() {
                @Override
				public void windowClosing(WindowEvent e) {
                    dialog.dispose();
                }
            });
			optionDialog = dialog;
		}
    	private class RouterFunctionsDialog extends OptionDialog {
    		private RouterFunctionsDialog() {
    			super(getContainingFrame(XYPanel.this), "Router Functions", ModalityType.MODELESS);
                // Kept above other windows so it stays reachable while the user tries the changes
                // on the panel.
                setAlwaysOnTop(true);
    			JPanel panel = new InsetPanel(new Insets(4, 4, 4, 4));
    			panel.setBorder(new BevelBorder(BevelBorder.RAISED));
    			panel.setOpaque(false);
    			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    			panel.add(Box.createVerticalGlue());
    			panel.setFocusable(true);
    			panel.requestFocusInWindow();
                JPanel takeOptionPanel = new JPanel();
    	        takeOptionPanel.setBorder(BorderFactory.createTitledBorder(
    	        		new BevelBorder(BevelBorder.RAISED), "Take"));
    	        takeOptionPanel.setLayout(new BoxLayout(takeOptionPanel , BoxLayout.Y_AXIS));
    	        takeOptionPanel.setOpaque(false);
    	        panel.add(takeOptionPanel);
    			takeOptionPanel.add(Box.createVerticalGlue());
                ButtonGroup bg = new ButtonGroup();
    			// The two radio buttons share a ButtonGroup, so exactly one of immediate take and
    			// preselect take is selected.
    			JRadioButton immediateButton = new JRadioButton("Immediate Take");
    			bg.add(immediateButton);
    			immediateButton.setOpaque(false);
    			immediateButton.addActionListener(new ActionListener() {
    				@Override
					public void actionPerformed(ActionEvent e) {
    	                // Turning preselect off hides the take button and tells the source group;
    	                // the panel is laid out again and the choice saved.
    	                options.takeEnabled = false;
    	                sourceButtonGroup.setTakeEnabled(options.takeEnabled);
    	                takeButton.setVisible(options.takeEnabled);
    	                calculateSize();
    	                writeOptionsFile();
					}
    			});
    			// The initial selection reflects the current option, so the dialog opens showing
    			// the mode in force.
    			immediateButton.setSelected(!options.takeEnabled);
    			takeOptionPanel.add(immediateButton);
    			JRadioButton takeButtonButton = new JRadioButton("Preselect with Take button");
    			bg.add(takeButtonButton);
    			takeButtonButton.setOpaque(false);
    			takeButtonButton.addActionListener(new ActionListener() {
    				@Override
					public void actionPerformed(ActionEvent e) {
    	                options.takeEnabled = true;
    	                sourceButtonGroup.setTakeEnabled(options.takeEnabled);
    	                takeButton.setVisible(options.takeEnabled);
    	                calculateSize();
    	                writeOptionsFile();
					}
    			});
    			takeButtonButton.setSelected(options.takeEnabled);
    			takeOptionPanel.add(takeButtonButton);
			    takeOptionPanel.add(Box.createVerticalStrut(10));

    			panel.add(Box.createVerticalGlue());
                JPanel undoOptionPanel = new JPanel();
    	        undoOptionPanel.setBorder(BorderFactory.createTitledBorder(
    	        		new BevelBorder(BevelBorder.RAISED), "Undo"));
    	        undoOptionPanel.setLayout(new BoxLayout(undoOptionPanel , BoxLayout.Y_AXIS));
    	        undoOptionPanel.setOpaque(false);
    	        panel.add(undoOptionPanel);
    	        JCheckBox undoEnabledCheckBox = new JCheckBox("Undo");
    	        undoEnabledCheckBox.setOpaque(false);
    	        undoEnabledCheckBox.setSelected(options.undoEnabled);
    	        undoOptionPanel.add(undoEnabledCheckBox);

    	    	JPanel timeoutPanel = new JPanel();
    	        timeoutPanel.setBorder(BorderFactory.createTitledBorder("Undo Timeout"));
    	        timeoutPanel.setLayout(new BoxLayout(timeoutPanel , BoxLayout.Y_AXIS));
    	        timeoutPanel.setOpaque(false);
    	        undoOptionPanel.add(Box.createVerticalGlue());
    	        undoOptionPanel.add(timeoutPanel);
    	        // A timeout of 0 is shown as "No timeout"; any other value is shown in seconds.
    	        final JLabel timeoutValueLabel = new JLabel();
    	    	if (options.undoTimeout == 0) {
    		        timeoutValueLabel.setText("No timeout");
    	    	}
    	    	else {
    	    		timeoutValueLabel.setText(String.valueOf(options.undoTimeout) + " secs");
    	    	}
    	    	timeoutValueLabel.setOpaque(false);
    	    	timeoutValueLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
    	        timeoutPanel.add(timeoutValueLabel);
    	        // The slider runs from 0 to 60 seconds and starts at the current timeout; every
    	        // movement is applied to the undo button and saved.
    	        final JSlider timeoutSlider = new JSlider(0, 60, options.undoTimeout);
    	        timeoutSlider.setOpaque(false);
    	        timeoutSlider.setAlignmentX(Component.LEFT_ALIGNMENT);
    	        timeoutSlider.addChangeListener(new ChangeListener() {
    		        @Override
					public void stateChanged(ChangeEvent e) {
    			        // Each change event writes the options file, so dragging the slider writes
    			        // it several times.
    			        options.undoTimeout = timeoutSlider.getValue();
    			        undoButton.setTimeout(options.undoTimeout);
    			        if (options.undoTimeout == 0) {
    	    		        timeoutValueLabel.setText("No timeout");
    			        }
    			        else {
    	    		        timeoutValueLabel.setText(String.valueOf(options.undoTimeout) + " secs");
    			        }
    	                writeOptionsFile();
    		        }
    	        });
    	        timeoutSlider.setPreferredSize(new Dimension(150, 20));
    	        // The timeout can only be adjusted while undo is enabled.
    	        timeoutSlider.setEnabled(options.undoEnabled);
     	        timeoutPanel.add(timeoutSlider);
    	        // Registered after the slider exists because enabling or disabling undo also
    	        // enables or disables the slider.
    	        undoEnabledCheckBox.addActionListener(new ActionListener() {
    		        @Override
					public void actionPerformed(ActionEvent e) {
    			        options.undoEnabled = undoEnabledCheckBox.isSelected();
    			        undoButton.setVisible(options.undoEnabled);
    			        timeoutSlider.setEnabled(options.undoEnabled);
    			        calculateSize();
    	                writeOptionsFile();
    		        }
    	        });

    			setMinimumSize(new Dimension(250, 200));
    			setContentPane(panel);
    			setResizable(false);
    			pack();
    			setPositionRelativeTo(optionsPanel, RouterFunctionsButton.this);
    			setVisible(true);
    		}
    	}
    }
    /**
     * Opens a dialog of display switches: port index, source reference, destination protect,
     * filters and, when allowed, the active button map.
     */
    private class RouterDisplayButton extends OptionButton {
    	private RouterDisplayButton() {
    		setText("Router Display");
    		setMaximumSize(new Dimension(OPTION_BUTTON_WIDTH, OPTION_BUTTON_HEIGHT));
    	}
		@Override
		protected void clicked() {
			if (optionDialog != null) {
				if (optionDialog.isDisplayable()) {
					optionDialog.close();
				}
			}
            final RouterDisplayDialog dialog = new RouterDisplayDialog();
            dialog.addWindowListener(new WindowAdapter() {
                @Override
				public void windowClosing(WindowEvent e) {
                    dialog.dispose();
                }
            });
			optionDialog = dialog;
		}
    	private class RouterDisplayDialog extends OptionDialog {
    		private RouterDisplayDialog() {
    			super(getContainingFrame(XYPanel.this), "Router Display", ModalityType.MODELESS);
    			JPanel panel = new InsetPanel(new Insets(4, 4, 4, 4));
    			panel.setBorder(new BevelBorder(BevelBorder.RAISED));
    			panel.setOpaque(false);
    			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    			panel.add(Box.createVerticalGlue());
    			JCheckBox indexCheckBox = new JCheckBox("Show Port Index");
    			indexCheckBox.setOpaque(false);
    			indexCheckBox.setSelected(options.showPorts);
    			indexCheckBox.addActionListener(new ActionListener() {
    				@Override
					public void actionPerformed(ActionEvent e) {
    					// Port index display applies to both groups, while source reference goes
    					// only to the source group and protect only to the destination group.
    					options.showPorts = indexCheckBox.isSelected();
    					sourceButtonGroup.showPorts(options.showPorts);
    					destButtonGroup.showPorts(options.showPorts);
    		            writeOptionsFile();
					}
    			});
    			panel.add(indexCheckBox);
    			panel.add(Box.createVerticalGlue());
    			JCheckBox referenceCheckBox = new JCheckBox("Show Source Reference");
    			referenceCheckBox.setOpaque(false);
    			referenceCheckBox.setSelected(options.showReference);
    			referenceCheckBox.addActionListener(new ActionListener() {
    				@Override
					public void actionPerformed(ActionEvent e) {
    					options.showReference = referenceCheckBox.isSelected();
    					sourceButtonGroup.showReference(options.showReference);
    		            writeOptionsFile();
					}
    			});
    			panel.add(referenceCheckBox);
    			panel.add(Box.createVerticalGlue());
    			JCheckBox protectCheckBox = new JCheckBox("Show Dest Protect");
    			protectCheckBox.setOpaque(false);
    			protectCheckBox.setSelected(options.showProtect);
    			protectCheckBox.addActionListener(new ActionListener() {
    				@Override
					public void actionPerformed(ActionEvent e) {
    					options.showProtect = protectCheckBox.isSelected();
    					destButtonGroup.showProtect(options.showProtect);
    		            writeOptionsFile();
					}
    			});
    			panel.add(protectCheckBox);
    			panel.add(Box.createVerticalGlue());
    			JCheckBox filterCheckBox = new JCheckBox("Filters");
    			filterCheckBox.setOpaque(false);
    			filterCheckBox.setSelected(options.filterEnabled);
    			filterCheckBox.addActionListener(new ActionListener() {
    				@Override
					public void actionPerformed(ActionEvent e) {
    					options.filterEnabled = filterCheckBox.isSelected();
    					sourceButtonFilter.setVisible(options.filterEnabled);
    					destButtonFilter.setVisible(options.filterEnabled);
    					// Showing or hiding the filters needs a new layout pass because their
    					// visibility is part of what is on screen.
    					calculateSize();
    		            writeOptionsFile();
					}
    			});
    			panel.add(filterCheckBox);
    			// The map selector is only offered when custom button maps are allowed.
    			if (allowCustomKeys) {
    				JPanel mapPanel = new JPanel();
    				mapPanel.setLayout(new BoxLayout(mapPanel, BoxLayout.X_AXIS));
    				mapPanel.setBorder(new TitledBorder("Current Button Map"));
    				mapPanel.setOpaque(false);
    				mapPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			    	panel.add(Box.createVerticalGlue());
    				panel.add(mapPanel);
    				ArrayList<MapFile> files = buttonMaps.getMapFiles();
    				ArrayList<String> names = new ArrayList<String>();
    				// The reserved default name is always listed first, followed by each local map
    				// file name.
    				names.add(DEFAULT_MAP_NAME);
    				for (MapFile mapFile: files) {
    					names.add(mapFile.name);
    				}
    				// The initial selection is the active map name from the options.
    				final ExtendedComboBox<String> customNames =
    						new ExtendedComboBox<String>(new Vector<String>(names));
    				customNames.setSelectedItem(options.buttonMap);
    	        	customNames.addActionListener(new ActionListener() {
    					@Override
						public void actionPerformed(ActionEvent e) {
    	                    // Choosing a map reloads both groups from it, lays the panel out again
    	                    // since the button order may change, and saves the choice.
    	                    options.buttonMap = (String) customNames.getSelectedItem();
    	                    loadButtonMap(options.buttonMap);
    	                    calculateSize();
    		                writeOptionsFile();
    					}
    				});
    				mapPanel.add(customNames);
    			}
			    panel.add(Box.createVerticalGlue());

    			setMinimumSize(new Dimension(250, 200));
    			setContentPane(panel);
    			setResizable(false);
    			pack();
    			setPositionRelativeTo(optionsPanel, RouterDisplayButton.this);
    			setVisible(true);
    		}
    	}
    }
    /**
     * Opens a dialog for how the popout window looks: the logo, the title, the panel background
     * and the window background.
     */
    private class PopoutDisplayButton extends OptionButton {
    	private PopoutDisplayButton() {
    		setText("Popout Display");
    		setMaximumSize(new Dimension(OPTION_BUTTON_WIDTH, OPTION_BUTTON_HEIGHT));
    	}
		@Override
		protected void clicked() {
			if (optionDialog != null) {
				if (optionDialog.isDisplayable()) {
					optionDialog.close();
				}
			}
            final PopoutDisplayDialog dialog = new PopoutDisplayDialog();
            dialog.addWindowListener(new WindowAdapter() {
                @Override
				public void windowClosing(WindowEvent e) {
                    dialog.dispose();
                }
            });
			optionDialog = dialog;
		}
    	/**
    	 * All four sections write to the shared options and repaint the panel, so changes show at
    	 * once in the popout frame.
    	 */
    	private class PopoutDisplayDialog extends OptionDialog {
        	private JFrame owner;
    		private PopoutDisplayDialog() {
    			super(getContainingFrame(XYPanel.this), "Popout Display", ModalityType.MODELESS);
                owner = getContainingFrame(XYPanel.this);
    			JPanel panel = new InsetPanel(new Insets(4, 4, 4, 4));
    			panel.setOpaque(false);
    			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
 
    	    	panel.add(createLogoPanel());
    	    	panel.add(Box.createVerticalGlue());
    	    	panel.add(createTitlePanel());
    	    	panel.add(Box.createVerticalGlue());
    	    	panel.add(createXYPanelPanel());
    	    	panel.add(Box.createVerticalGlue());
    	    	panel.add(createFramePanel());
    	    	
    			setContentPane(panel);
    			setResizable(false);
    			pack();
    			setPositionRelativeTo(optionsPanel, PopoutDisplayButton.this);
    			setVisible(true);
    		}
    		/**
    		 * Builds the logo section: a show switch, a reset of its position and a path field
    		 * with a browse button.
    		 */
    		private JPanel createLogoPanel() {
    	    	JPanel logoDisplayPanel = new InsetPanel(new Insets(16, 8, 8, 8));
    	    	logoDisplayPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    	    	logoDisplayPanel.setOpaque(false);
    	    	logoDisplayPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 4));
    	        logoDisplayPanel.setBorder(BorderFactory.createTitledBorder(
    	        		new BevelBorder(BevelBorder.RAISED), "Logo Display"));
    	        logoDisplayPanel.setPreferredSize(new Dimension(260, 106));
    			JCheckBox showLogoCheckBox = new JCheckBox("Show Logo");
    			showLogoCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
    			showLogoCheckBox.setOpaque(false);
    			showLogoCheckBox.setSelected(options.showLogo);
    			showLogoCheckBox.addActionListener(new ActionListener() {
    				@Override
					public void actionPerformed(ActionEvent e) {
    					options.showLogo = showLogoCheckBox.isSelected();
                        calculateSize();
    					writeOptionsFile();
					}
    			});
    			logoDisplayPanel.add(showLogoCheckBox);
    			JButton lrb = new JButton("Reset Position");
    			lrb.addActionListener(new ActionListener() {
    				@Override
					public void actionPerformed(ActionEvent e) {
    					options.logoX = 0;
    					options.logoY = 0;
                        calculateSize();
    					writeOptionsFile();
					}
    			});
    			logoDisplayPanel.add(Box.createHorizontalStrut(50));
    			logoDisplayPanel.add(lrb);
    			final JPanel logoButtonPanel = new JPanel();
    			logoButtonPanel.setPreferredSize(new Dimension(230, 45));
    			logoButtonPanel.setBorder(BorderFactory.createTitledBorder("Path to image"));
    			logoButtonPanel.setLayout(new BorderLayout());
    			logoButtonPanel.setOpaque(false);
    			logoDisplayPanel.add(logoButtonPanel);
    	        // The path field starts with the current logo path, which may be the reserved name
    	        // for the bundled logo.
    	        final TextFieldEditor logoPathField = new TextFieldEditor(options.logoPath, 120, true);
    	        logoPathField.setBorder(null);
    	        logoPathField.setToolTipText(options.logoPath);
    	        // Accepted edits replace the logo at once; clearing the field means the reserved
    	        // name, so an empty entry brings back the bundled logo rather than no logo.
    	        logoPathField.addEditListener(new TextFieldListener() {
    				@Override
                    public void editAccepted(String newValue) {
                        String newPath = logoPathField.getText();
                        // The field is rewritten too, so what is shown always matches the stored
                        // option.
                        if (newPath.equals("")) {   // Nothing entered
                        	newPath = DEFAULT_MAP_NAME;
                        	logoPathField.setText(DEFAULT_MAP_NAME);
                        }
                        options.logoPath = newPath;
                        logoPathField.setToolTipText(newPath);
                        logoDisplayPanel.requestFocusInWindow();
                        ImageIcon img;
                        // The same rule as initializeOptions: the reserved name loads the bundled
                        // image and any other value is read as a file, with a read failure leaving
                        // the logo null.
                        if (newPath.equalsIgnoreCase(DEFAULT_MAP_NAME)) {
            			    img = IconHandler.createIcon("Logo-LoRes.gif");
            			    logoImage = GraphicsUtil.toBufferedImage(img.getImage());
            		    }
            		    else {
            		    	try {
            					logoImage = ImageIO.read(new File(newPath));
            				} catch (IOException ex) {
            					logoImage = null;
            				}
            		    }
                        XYPanel.this.repaint();
    					writeOptionsFile();
    				}
    				@Override
                    public void editCancelled() {
    					logoDisplayPanel.requestFocusInWindow();
    				}
    			});
    	        logoButtonPanel.add(logoPathField, BorderLayout.CENTER);
    	        JButton browseButton = new JButton("...");
    	        // A null result from the chooser means no file was chosen and nothing changes.
    	        browseButton.addActionListener(new ActionListener() {
    	            @Override
					public void actionPerformed(ActionEvent e) {
    	                ImageFileChooser fc = new ImageFileChooser();
    	                String newImage = fc.getFilename(getContainingFrame(XYPanel.this),
    	                		"Select logo image", options.logoPath);
    	                // A chosen file replaces the path in both the options and the field before
    	                // the image is read.
    	                if (newImage != null) {
    	                	options.logoPath = newImage;
    	                	logoPathField.setText(newImage);
    	                	logoPathField.setToolTipText(newImage);
    						try {
    							logoImage = ImageIO.read(new File(newImage));
    						} catch (IOException ex) {
    							logoImage = null;
    						}
    	                    XYPanel.this.repaint();
    	                	writeOptionsFile();
    	                }
    	            }
    	        });
    	        browseButton.setPreferredSize(new Dimension(20, 16));
    	        browseButton.setMaximumSize(new Dimension(20, 16));
    	        logoButtonPanel.add(browseButton, BorderLayout.EAST);
    	        return logoDisplayPanel;
    		}
    		/**
    		 * Builds the title section: show switch, position reset, text, transparency, two
    		 * background and two foreground colours and the font.
    		 */
    		private JPanel createTitlePanel() {
    	    	JPanel titleDisplayPanel = new InsetPanel(new Insets(16, 8, 8, 8));
    	    	titleDisplayPanel.setOpaque(false);
    	    	titleDisplayPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 4));
    	        titleDisplayPanel.setBorder(BorderFactory.createTitledBorder(
    	        		new BevelBorder(BevelBorder.RAISED), "Title Display"));
    	        titleDisplayPanel.setPreferredSize(new Dimension(260, 234));
    			JCheckBox showTitleCheckBox = new JCheckBox("Show Title");
    			showTitleCheckBox.setOpaque(false);
    			showTitleCheckBox.setSelected(options.showTitle);
    			showTitleCheckBox.addActionListener(new ActionListener() {
    				@Override
					public void actionPerformed(ActionEvent e) {
    					options.showTitle = showTitleCheckBox.isSelected();
                        calculateSize();
    					writeOptionsFile();
					}
    			});
    			titleDisplayPanel.add(showTitleCheckBox);
    			JButton trb = new JButton("Reset Position");
    			trb.addActionListener(new ActionListener() {
    				@Override
					public void actionPerformed(ActionEvent e) {
    					options.titleX = 0;
    					options.titleY = 0;
                        calculateSize();
    					writeOptionsFile();
					}
    			});
    			titleDisplayPanel.add(Box.createHorizontalStrut(52));
    			titleDisplayPanel.add(trb);
    			// Accepted text goes to both the options and the live title, and the panel is laid
    			// out again since the title size may change with its text.
    			final TextFieldEditor titleEditor = new TextFieldEditor(options.titleText, 40, true);
                titleEditor.setPreferredSize(new Dimension(226, 20));
                titleEditor.setAlignmentX(Component.LEFT_ALIGNMENT);
		        titleEditor.setBorder(new LineBorder(Color.WHITE));
                titleEditor.setToolTipText(options.titleText);
                titleEditor.addEditListener(new TextFieldListener() {
    				@Override
                    public void editAccepted(String newTitle) {
                        options.titleText = titleEditor.getText();
                        title.setText(options.titleText);
                        titleEditor.setToolTipText(options.titleText);
                        titleDisplayPanel.requestFocusInWindow();
                        calculateSize();
    					writeOptionsFile();
    				}
    				@Override
                    public void editCancelled() {
    					titleDisplayPanel.requestFocusInWindow();
    				}
    			});
				JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 4));
				titlePanel.setOpaque(false);
				titlePanel.setBorder(null);
				titlePanel.add(Box.createHorizontalStrut(4));
				titlePanel.add(titleEditor);
    			titleDisplayPanel.add(titlePanel);
    			JLabel transparencyLabel = new JLabel("Transparency");
    			transparencyLabel.setOpaque(false);
				JPanel transparencyPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 4));
				transparencyPanel.setOpaque(false);
				transparencyPanel.setBorder(null);
				transparencyPanel.add(Box.createHorizontalStrut(4));
				transparencyPanel.add(transparencyLabel);
    			titleDisplayPanel.add(transparencyPanel);
    	        // The slider holds tenths: a transparency of 0.3 starts it at 3, and moving it to
    	        // 7 stores 0.7.
    	        final JSlider transparencySlider = new JSlider(0, 10, (int) (10 * options.titleTransparency));
    	        transparencySlider.setToolTipText(String.valueOf(options.titleTransparency));
    	        transparencySlider.setOpaque(false);
    	        transparencySlider.addChangeListener(new ChangeListener() {
    		        @Override
					public void stateChanged(ChangeEvent ce) {
    			        // Integer slider steps are divided by 10 to give values from 0.0 to 1.0.
    			        options.titleTransparency = transparencySlider.getValue() / 10F;
    			        title.setTransparency(options.titleTransparency);
    			        transparencySlider.setToolTipText(String.valueOf(options.titleTransparency));
    			        XYPanel.this.repaint();
    	                writeOptionsFile();
    		        }
    	        });
    	        transparencySlider.setPreferredSize(new Dimension(108, 20));
    	        titleDisplayPanel.add(Box.createHorizontalStrut(49));
    	        titleDisplayPanel.add(transparencySlider);
    	    	JPanel backgroundPanel1 = new JPanel();
    	    	backgroundPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));
    	    	backgroundPanel1.setOpaque(false);
    			JLabel bl1 = new JLabel("Background Color");
    			bl1.setOpaque(false);
    			bl1.setAlignmentX(Component.LEFT_ALIGNMENT);
    			backgroundPanel1.add(bl1);
    	        backgroundPanel1.add(Box.createHorizontalStrut(30));
    	        final ColourButton titleBackColorButton1 = new ColourButton(owner, options.titleBackground1, "Select Background 1 Color");
   	        	backgroundPanel1.add(titleBackColorButton1);
    	        backgroundPanel1.add(Box.createHorizontalStrut(20));
   	        	// The colour buttons report their new colour through a "Color" property change,
   	        	// which is copied into the options and the live title.
   	        	titleBackColorButton1.addPropertyChangeListener("Color", new PropertyChangeListener() {
    				@Override
					public void propertyChange(PropertyChangeEvent evt) {
	       				options.titleBackground1 = (Color) evt.getNewValue();
	       				title.setBackground1(options.titleBackground1);
	       				XYPanel.this.repaint();
    	                writeOptionsFile();
   				    }
    			});
   	        	final ColourButton titleBackColorButton2 = new ColourButton(owner, options.titleBackground2, "Select Background 2 Color");
   	        	backgroundPanel1.add(titleBackColorButton2);
   	   	        titleBackColorButton2.addPropertyChangeListener("Color", new PropertyChangeListener() {
   				    @Override
					public void propertyChange(PropertyChangeEvent evt) {
   	       				options.titleBackground2 = (Color) evt.getNewValue();
   	       				title.setBackground2(options.titleBackground2);
   	       				XYPanel.this.repaint();
   	                    writeOptionsFile();
   				    }
   				});
    			titleDisplayPanel.add(backgroundPanel1);
    	    	JPanel foregroundPanel1 = new JPanel();
    	    	foregroundPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));
    	    	foregroundPanel1.setOpaque(false);
    			JLabel fl1 = new JLabel("Foreground Color");
    			fl1.setOpaque(false);
    			fl1.setAlignmentX(Component.LEFT_ALIGNMENT);
    			foregroundPanel1.add(fl1);
    	        foregroundPanel1.add(Box.createHorizontalStrut(30));
    	        final ColourButton titleForeColorButton1 = new ColourButton(owner, options.titleForeground1, "Select Foreground 1 Color");
   	        	foregroundPanel1.add(titleForeColorButton1);
    	        foregroundPanel1.add(Box.createHorizontalStrut(20));
    	        titleForeColorButton1.addPropertyChangeListener("Color", new PropertyChangeListener() {
    				@Override
					public void propertyChange(PropertyChangeEvent evt) {
	       				options.titleForeground1 = (Color) evt.getNewValue();
	       				title.setForeground1(options.titleForeground1);
	       				XYPanel.this.repaint();
    	                writeOptionsFile();
   				    }
    			});
   	        	final ColourButton titleForeColorButton2 = new ColourButton(owner, options.titleForeground2, "Select Foreground 2 Color");
   	        	foregroundPanel1.add(titleForeColorButton2);
   	   	        titleForeColorButton2.addPropertyChangeListener("Color", new PropertyChangeListener() {
   				    @Override
					public void propertyChange(PropertyChangeEvent evt) {
   	       				options.titleForeground2 = (Color) evt.getNewValue();
   	       				title.setForeground2(options.titleForeground2);
   	       				XYPanel.this.repaint();
   	                    writeOptionsFile();
   				    }
   				});
    			titleDisplayPanel.add(foregroundPanel1);
    	        // The font is only applied when the font dialog closes with OK; the panel is then
    	        // laid out again because the title size depends on its font.
    	        JButton fontButton = new JButton("Font");
    	        fontButton.addActionListener(new ActionListener() {
    	            @Override
					public void actionPerformed(ActionEvent e) {
    	                FontDialog dialog = new FontDialog(owner, options.titleFont);
    	                if (dialog.getOption() == JOptionPane.OK_OPTION) {
    	                	options.titleFont = dialog.getFont();
    	                	title.setFont(options.titleFont);
    	                    calculateSize();
    	    				writeOptionsFile();
    	                }
    	            }
    	        });
    	        JPanel fontPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 4));
    	        fontPanel.setOpaque(false);
    	        fontPanel.setBorder(null);
    	        fontPanel.add(Box.createHorizontalStrut(4));
    	        fontPanel.add(fontButton);
    	        titleDisplayPanel.add(fontPanel);
    	        return titleDisplayPanel;
    		}
    		/**
    		 * Builds the section for the panel area inside the popout: transparency, gradient
    		 * colours and an optional wallpaper that is tiled or stretched.
    		 */
    		private JPanel createXYPanelPanel() {
    	    	JPanel panelDisplayPanel = new InsetPanel(new Insets(16, 8, 8, 8));
    	    	panelDisplayPanel.setOpaque(false);
    	    	panelDisplayPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 4));
    	    	panelDisplayPanel.setBorder(BorderFactory.createTitledBorder(
    	   	   			new BevelBorder(BevelBorder.RAISED), "Panel Display"));
    	        panelDisplayPanel.setPreferredSize(new Dimension(260, 188));
    			JLabel transparencyLabel = new JLabel("Transparency");
    			transparencyLabel.setOpaque(false);
				JPanel transparencyPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 4));
				transparencyPanel.setOpaque(false);
				transparencyPanel.setBorder(null);
				transparencyPanel.add(Box.createHorizontalStrut(4));
				transparencyPanel.add(transparencyLabel);
    			panelDisplayPanel.add(transparencyPanel);
    	        // Stored as tenths like the title transparency; TabPanel paints its gradient with
    	        // an alpha of 1 minus this value, so 0.3 gives 70% opacity.
    	        final JSlider transparencySlider = new JSlider(0, 10, (int) (10 * options.panelTransparency));
    	        transparencySlider.setToolTipText(String.valueOf(options.panelTransparency));
    	        transparencySlider.setOpaque(false);
    	        transparencySlider.addChangeListener(new ChangeListener() {
    		        @Override
					public void stateChanged(ChangeEvent ce) {
    			        // Only repainting is needed here; the value is read when TabPanel paints.
    			        options.panelTransparency = transparencySlider.getValue() / 10F;
    			        transparencySlider.setToolTipText(String.valueOf(options.panelTransparency));
    			        XYPanel.this.repaint();
    	                writeOptionsFile();
    		        }
    	        });
    	        transparencySlider.setPreferredSize(new Dimension(108, 20));
    	        panelDisplayPanel.add(Box.createHorizontalStrut(49));
    	        panelDisplayPanel.add(transparencySlider);
    	    	JPanel backgroundPanel = new JPanel();
    	    	backgroundPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    	    	backgroundPanel.setOpaque(false);
        		JLabel bl = new JLabel("Background Color");
        		bl.setOpaque(false);
        		backgroundPanel.add(bl);
    	        backgroundPanel.add(Box.createHorizontalStrut(30));
    	        final ColourButton panelColorButton1 = new ColourButton(owner, options.panelBackground1, "Select Background 1 Color");
   	        	backgroundPanel.add(panelColorButton1);
    	        backgroundPanel.add(Box.createHorizontalStrut(20));
   	        	panelColorButton1.addPropertyChangeListener("Color", new PropertyChangeListener() {
    				@Override
					public void propertyChange(PropertyChangeEvent evt) {
	       				options.panelBackground1 = (Color) evt.getNewValue();
	       				XYPanel.this.repaint();
    	                writeOptionsFile();
   				    }
    			});
   	        	final ColourButton panelColorButton2 = new ColourButton(owner, options.panelBackground2, "Select Background 2 Color");
   	        	backgroundPanel.add(panelColorButton2);
   	        	panelColorButton2.addPropertyChangeListener("Color", new PropertyChangeListener() {
   				    @Override
					public void propertyChange(PropertyChangeEvent evt) {
   	       				options.panelBackground2 = (Color) evt.getNewValue();
   	       				XYPanel.this.repaint();
   	                    writeOptionsFile();
   				    }
   				});
    			panelDisplayPanel.add(backgroundPanel);

    	        // When wallpaper display is on but no image could be read, TabPanel paints neither
    	        // wallpaper nor gradient, leaving the area clear.
    	        final JCheckBox showWallpaperCheckBox = new JCheckBox("Show Wallpaper");
    	        showWallpaperCheckBox.setOpaque(false);
    	        showWallpaperCheckBox.setSelected(options.showPanelWallpaper);
    	        showWallpaperCheckBox.addActionListener(new ActionListener() {
    				@Override
                    public void actionPerformed(ActionEvent e) {
    	                options.showPanelWallpaper = showWallpaperCheckBox.isSelected();
    	                XYPanel.this.repaint();
    	                writeOptionsFile();
    				}
    			});
    			panelDisplayPanel.add(showWallpaperCheckBox);
    	        final JCheckBox tileCheckBox = new JCheckBox("Tile");
    	        tileCheckBox.setOpaque(false);
    	        tileCheckBox.setSelected(options.tilePanelWallpaper);
    	        tileCheckBox.addActionListener(new ActionListener() {
    				@Override
                    public void actionPerformed(ActionEvent e) {
    	                options.tilePanelWallpaper = tileCheckBox.isSelected();
    	                XYPanel.this.repaint();
    	                writeOptionsFile();
    				}
    			});
    			panelDisplayPanel.add(tileCheckBox);
    			JPanel wallpaperPanel = new JPanel();
    			wallpaperPanel.setPreferredSize(new Dimension(230, 45));
    			wallpaperPanel.setBorder(BorderFactory.createTitledBorder("Path to image"));
    			wallpaperPanel.setLayout(new BorderLayout());
    			wallpaperPanel.setOpaque(false);
    			panelDisplayPanel.add(wallpaperPanel);
    	        final TextFieldEditor wallpaperPathField = new TextFieldEditor(options.panelWallpaperPath, 120, true);
    	        wallpaperPathField.setBorder(null);
    	        wallpaperPathField.setToolTipText(wallpaperPathField.getText());
    	        // Same rule as the logo path, except that the reserved name here means no
    	        // wallpaper.
    	        wallpaperPathField.addEditListener(new TextFieldListener() {
    				@Override
                    public void editAccepted(String newValue) {
    					String newPath = wallpaperPathField.getText();
                        // An empty entry is stored and shown as the reserved name.
                        if (newPath.equals("")) {   // Nothing entered
                        	newPath = DEFAULT_MAP_NAME;
                        	wallpaperPathField.setText(DEFAULT_MAP_NAME);
                        }
                        options.panelWallpaperPath = newPath;
                        if (newPath.equalsIgnoreCase(DEFAULT_MAP_NAME)) {
        					panelWallpaper = null;
        				}
        				else {
        					try {
        						panelWallpaper = ImageIO.read(new File(newPath));
        					} catch (IOException ex) {
        						panelWallpaper = null;
        					}
        				}
            			// The cached renderings are dropped so the next paint rebuilds them from
            			// the new image.
            			panelTiledWallpaper = null;
            			panelStretchedWallpaper = null;
                        wallpaperPathField.setToolTipText(newPath);
            			panelDisplayPanel.requestFocusInWindow();
    	                XYPanel.this.repaint();
    	                writeOptionsFile();
    				}
					@Override
                    public void editCancelled() {
						panelDisplayPanel.requestFocusInWindow();
						}
    			});
    	        wallpaperPanel.add(wallpaperPathField, BorderLayout.CENTER); 
    	        JButton browseButton = new JButton("...");
    	        // Picking a file from the browser updates the path, reloads the image and drops
    	        // the cached renderings, in the same way as typing a path.
    	        browseButton.addActionListener(new ActionListener() {
    	            @Override
                    public void actionPerformed(ActionEvent e) {
    	                ImageFileChooser fc = new ImageFileChooser();
    	                String newWallpaper = fc.getFilename(getContainingFrame(XYPanel.this),
    	                		"Select wallpaper for panel", options.panelWallpaperPath);
    	                if (newWallpaper != null) {
    	                	options.panelWallpaperPath = newWallpaper;
    	                	wallpaperPathField.setText(newWallpaper);
    	          			wallpaperPathField.setToolTipText(newWallpaper);
    						try {
				        		panelWallpaper = ImageIO.read(new File(newWallpaper));
							} catch (IOException ex) {
								panelWallpaper = null;
							}
	            			panelTiledWallpaper = null;
	            			panelStretchedWallpaper = null;
    	                    XYPanel.this.repaint();
    	                	writeOptionsFile();
    	                }
    	            }
    	        });
    	        browseButton.setPreferredSize(new Dimension(20, 16));
    	        browseButton.setMaximumSize(new Dimension(20, 16));
    	        wallpaperPanel.add(browseButton, BorderLayout.EAST);
  			    return panelDisplayPanel;
    		}
    		/**
    		 * Builds the window background section; it mirrors the panel section but works on the
    		 * frame wallpaper and colours, which MainPanel paints behind the panel.
    		 */
    		private JPanel createFramePanel() {
    	    	JPanel frameDisplayPanel = new InsetPanel(new Insets(16, 8, 8, 8));
    		    frameDisplayPanel.setOpaque(false);
    	    	frameDisplayPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 4));
    	    	frameDisplayPanel.setBorder(BorderFactory.createTitledBorder(
    	   	   			new BevelBorder(BevelBorder.RAISED), "Window Display"));
    	        frameDisplayPanel.setPreferredSize(new Dimension(260, 140));
    	    	JPanel backgroundPanel = new JPanel();
    	    	backgroundPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    	    	backgroundPanel.setOpaque(false);
        		JLabel bl = new JLabel("Background Color");
        		bl.setOpaque(false);
        		backgroundPanel.add(bl);
    	        backgroundPanel.add(Box.createHorizontalStrut(30));
    	        final ColourButton BackColorButton1 = new ColourButton(owner, options.frameBackground1, "Select Background 1 Color");
   	        	backgroundPanel.add(BackColorButton1);
    	        backgroundPanel.add(Box.createHorizontalStrut(20));
   	        	// The two colours are the start and end of a gradient drawn from the top-left to
   	        	// the bottom-right of the frame content.
   	        	BackColorButton1.addPropertyChangeListener("Color", new PropertyChangeListener() {
    				@Override
					public void propertyChange(PropertyChangeEvent evt) {
	       				options.frameBackground1 = (Color) evt.getNewValue();
	       				XYPanel.this.repaint();
    	                writeOptionsFile();
   				    }
    			});
   	        	final ColourButton BackColorButton2 = new ColourButton(owner, options.frameBackground2, "Select Background 2 Color");
   	        	backgroundPanel.add(BackColorButton2);
   	        	BackColorButton2.addPropertyChangeListener("Color", new PropertyChangeListener() {
   				    @Override
					public void propertyChange(PropertyChangeEvent evt) {
   	       				options.frameBackground2 = (Color) evt.getNewValue();
   	       				XYPanel.this.repaint();
   	                    writeOptionsFile();
   				    }
   				});
    			frameDisplayPanel.add(backgroundPanel);

       	        final JCheckBox showWallpaperCheckBox2 = new JCheckBox("Show Wallpaper");
     	        showWallpaperCheckBox2.setOpaque(false);
    	        showWallpaperCheckBox2.setSelected(options.showFrameWallpaper);
    	        showWallpaperCheckBox2.addActionListener(new ActionListener() {
    				@Override
                    public void actionPerformed(ActionEvent e) {
    	                options.showFrameWallpaper = showWallpaperCheckBox2.isSelected();
    	                XYPanel.this.repaint();
    	                writeOptionsFile();
    				}
    			});
    			frameDisplayPanel.add(showWallpaperCheckBox2);
    	        final JCheckBox tileCheckBox2 = new JCheckBox("Tile");
    	        tileCheckBox2.setOpaque(false);
    	        tileCheckBox2.setSelected(options.tileFrameWallpaper);
    	        tileCheckBox2.addActionListener(new ActionListener() {
    				@Override
                    public void actionPerformed(ActionEvent e) {
    	                options.tileFrameWallpaper = tileCheckBox2.isSelected();
    	                XYPanel.this.repaint();
    	                writeOptionsFile();
    				}
    			});
    			frameDisplayPanel.add(tileCheckBox2);
    			JPanel frameWallpaperPanel = new JPanel();
    			frameWallpaperPanel.setPreferredSize(new Dimension(230, 45));
    			frameWallpaperPanel.setBorder(BorderFactory.createTitledBorder("Path to image"));
    			frameWallpaperPanel.setLayout(new BorderLayout());
    			frameWallpaperPanel.setOpaque(false);
    			frameDisplayPanel.add(frameWallpaperPanel);
    	        // Accepted edits follow the same rules as the panel wallpaper field but set the
    	        // frame image and clear the frame caches.
    	        final TextFieldEditor wallpaperPathField = new TextFieldEditor(options.frameWallpaperPath, 120, true);
    	        wallpaperPathField.setBorder(null);
    	        wallpaperPathField.setToolTipText(wallpaperPathField.getText());
    	        wallpaperPathField.addEditListener(new TextFieldListener() {
    				@Override
                    public void editAccepted(String newValue) {
    					String newPath = wallpaperPathField.getText();
                        if (newPath.equals("")) {   // Nothing entered
                        	newPath = DEFAULT_MAP_NAME;
                        	wallpaperPathField.setText(DEFAULT_MAP_NAME);
                        }
                        options.frameWallpaperPath = newPath;
                        if (newPath.equalsIgnoreCase(DEFAULT_MAP_NAME)) {
        					frameWallpaper = null;
        				}
        				else {
        					try {
        						frameWallpaper = ImageIO.read(new File(newPath));
        					} catch (IOException ex) {
        						frameWallpaper = null;
        					}
        				}
            			frameTiledWallpaper = null;
            			frameStretchedWallpaper = null;
                        wallpaperPathField.setToolTipText(newPath);
    					frameDisplayPanel.requestFocusInWindow();
    	                XYPanel.this.repaint();
    	                writeOptionsFile();
    				}
					@Override
                    public void editCancelled() {
						frameDisplayPanel.requestFocusInWindow();
						}
    			});
    	        frameWallpaperPanel.add(wallpaperPathField, BorderLayout.CENTER); 
    	        JButton browseButton = new JButton("...");
    	        browseButton.addActionListener(new ActionListener() {
    	            @Override
                    public void actionPerformed(ActionEvent e) {
    	                ImageFileChooser fc = new ImageFileChooser();
    	                String newWallpaper = fc.getFilename(getContainingFrame(XYPanel.this),
    	                		"Select wallpaper for window", options.frameWallpaperPath);
    	                if (newWallpaper != null) {
    	                	options.frameWallpaperPath = newWallpaper;
    	                	wallpaperPathField.setText(newWallpaper);
    	          			wallpaperPathField.setToolTipText(newWallpaper);
    						try {
				        		frameWallpaper = ImageIO.read(new File(newWallpaper));
							} catch (IOException ex) {
								frameWallpaper = null;
							}
	            			frameTiledWallpaper = null;
	            			frameStretchedWallpaper = null;
    	                    XYPanel.this.repaint();
    	                	writeOptionsFile();
    	                }
    	            }
    	        });
    	        browseButton.setPreferredSize(new Dimension(20, 16));
    	        browseButton.setMaximumSize(new Dimension(20, 16));
    	        frameWallpaperPanel.add(browseButton, BorderLayout.EAST);
  			    return frameDisplayPanel;
    		}
    	}
    }
    /**
     * Opens a dialog with one slider for the source button size and one for the destination button
     * size, optionally linked so both move together.
     */
    private class ButtonSizeButton extends OptionButton {
    	private ButtonSizeButton() {
    		setText("Button Sizes");
    		setMaximumSize(new Dimension(OPTION_BUTTON_WIDTH, OPTION_BUTTON_HEIGHT));
    	}
		@Override
		protected void clicked() {
			if (optionDialog != null) {
				if (optionDialog.isDisplayable()) {
					optionDialog.close();
				}
			}
            final ButtonSizeDialog dialog = new ButtonSizeDialog();
            dialog.addWindowListener(new WindowAdapter() {
                @Override
				public void windowClosing(WindowEvent e) {
                    dialog.dispose();
                }
            });
			optionDialog = dialog;
		}
    	/**
    	 * The link switch is only stored here; each resize panel checks it on every slider change.
    	 */
    	private class ButtonSizeDialog extends OptionDialog {
    		private ButtonSizeDialog() {
    			super(getContainingFrame(XYPanel.this), "Button Sizes", ModalityType.MODELESS);
    			JPanel panel = new InsetPanel(new Insets(4, 4, 4, 4));
    			panel.setOpaque(false);
    			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    			JCheckBox linkCheckBox = new JCheckBox("Link button sizes");
    			linkCheckBox.setAlignmentX(Component.CENTER_ALIGNMENT);
    			linkCheckBox.setOpaque(false);
    			linkCheckBox.setSelected(options.linkButtonSizes);
    			linkCheckBox.addActionListener(new ActionListener() {
    				@Override
					public void actionPerformed(ActionEvent e) {
    					options.linkButtonSizes = linkCheckBox.isSelected();
    					writeOptionsFile();
					}
    			});
    			panel.add(linkCheckBox);
    			// Each resize panel gets a preview button and the options' own size object, which
    			// the slider changes in place, so the stored option and the group stay in step.
    			final ResizePanel sResizePanel = new ResizePanel("Source Button",
    					new SourceButton("", 0), options.sourceButtonSize, sourceButtonGroup);
    			panel.add(sResizePanel);
    			final ResizePanel dResizePanel = new ResizePanel("Dest Button",
    					new DestButton("", 0), options.destButtonSize, destButtonGroup);
    			// The two panels point at each other so a linked change on one can be passed to
    			// the other.
    			sResizePanel.setLinkPanel(dResizePanel);
    			dResizePanel.setLinkPanel(sResizePanel);
    			panel.add(dResizePanel);
    			setMinimumSize(new Dimension(250, 340));
    			setContentPane(panel);
    			setResizable(false);
    			pack();
    			setPositionRelativeTo(optionsPanel, ButtonSizeButton.this);
    			setVisible(true);
    		}
    		/**
    		 * One size control: a slider from 0 to 15, a Default button and a preview button
    		 * labelled with the current size.
    		 */
    		private class ResizePanel extends JPanel {
    			private JSlider buttonSizeSlider;
    			private ResizePanel linkPanel;
    			private ResizePanel(String title, final RouterButton button,
    					final Dimension buttonSize, final RouterButtonGroup buttonGroup) {
    				setOpaque(false);
    				setLayout(new FlowLayout(FlowLayout.LEFT));
    				setAlignmentX(Component.CENTER_ALIGNMENT);
    				setBorder(BorderFactory.createTitledBorder(
    						new BevelBorder(BevelBorder.RAISED), title));
    		        setPreferredSize(new Dimension(250, 100));
    		    	JPanel panel = new InsetPanel(new Insets(4, 4, 4, 4));
    				panel.setOpaque(false);
    				panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    				// The starting value is clamped into the slider range, so a button 100 × 50
    				// gives 5, while any height below 45 starts at 0 and any height above 60 at
    				// 15.
    				buttonSizeSlider = new JSlider(0, getMax(),
    						Math.max(0, Math.min(getMax(), getValue(buttonSize))));
    				buttonSizeSlider.setOpaque(false);
    				buttonSizeSlider.setAlignmentX(Component.LEFT_ALIGNMENT);
    				buttonSizeSlider.addChangeListener(new ChangeListener() {
    					@Override
						public void stateChanged(ChangeEvent e) {
    						// The slider value fixes both dimensions, so width is always twice the
    						// height change: a value of 5 gives 100 × 50.
    						setValue(buttonSizeSlider.getValue(), buttonSize);
    						// The preview is relabelled with the new size, for example "100 x 50",
    						// and resized before the whole group is.
    						button.setChannelName(buttonSize.width + " x " + buttonSize.height);
    						button.setSize(buttonSize);
    						buttonGroup.setButtonSize(buttonSize);
    						XYPanel.this.repaint();
    		    			// A linked change sets the other slider, whose own listener then
    		    			// resizes its group; it calls back here with the same value, which
    		    			// causes no further change event because the slider value does not
    		    			// change.
    		    			if (options.linkButtonSizes) {
    		    				linkPanel.linkValueChanged(buttonSizeSlider.getValue());
    		    			}
    		                writeOptionsFile();
    					}
	    			});
    				buttonSizeSlider.setPreferredSize(new Dimension(120, 20));
    				panel.add(buttonSizeSlider);
    		        panel.add(Box.createHorizontalStrut(30));    
    				// Default resets the shared size object first and then moves the slider, and
    				// the slider's listener applies and saves the result.
    				JButton defaultButton = new JButton("Default");
    				defaultButton.addActionListener(new ActionListener() {
    					@Override
						public void actionPerformed(ActionEvent e) {
    						setDefaultValue(buttonSize);
    						buttonSizeSlider.setValue(getValue(buttonSize));
    					}
    				});
    				panel.add(defaultButton);
    				add(panel);
    				// The preview is marked used so it is drawn like a live channel button.
    				button.setUsed(true);
    				button.setChannelName(buttonSize.width + " x " + buttonSize.height);
    				button.setLocation(10, 10);
    				button.setPreferredSize(buttonSize);
    				add(button);
    			}
    			public void setLinkPanel(ResizePanel linkPanel) {
    				this.linkPanel = linkPanel;
    			}
    			public void linkValueChanged(int value) {
    				buttonSizeSlider.setValue(value);
    			}
    			@Override
				public Insets getInsets() {
    				return new Insets(16, 8, 8, 8);
    			}
    			/**
    			 * The slider maximum is the height range between the smallest and largest allowed
    			 * buttons, 60 - 45 = 15.
    			 */
    			private int getMax() {
    				return MAX_BUTTON_SIZE.height - MIN_BUTTON_SIZE.height;
    			}
    			/**
    			 * Only the height is used to read back a slider value, because setValue always
    			 * derives the width from it.
    			 */
    			private int getValue(Dimension buttonSize) {
    				return buttonSize.height - MIN_BUTTON_SIZE.height;
    			}
    			/**
    			 * Height grows by the value and width by twice it from 90 × 45, keeping buttons at
    			 * a 2 to 1 ratio.
    			 */
    			private void setValue(int value, Dimension buttonSize) {
    				buttonSize.height = MIN_BUTTON_SIZE.height + value;
    				buttonSize.width = MIN_BUTTON_SIZE.width + value * 2;
    			}
    			/**
    			 * The default size need not lie on the slider's 2 to 1 line; the value set after
    			 * it is computed from its height alone.
    			 */
    			private void setDefaultValue(Dimension buttonSize) {
    				buttonSize.height = Options.DEFAULT_BUTTON_SIZE.height;
    				buttonSize.width = Options.DEFAULT_BUTTON_SIZE.width;
    			}
    		}
    	}
    }
    /**
     * Opens a dialog to set columns, rows and gap for each pager, optionally linked so both pagers
     * change together.
     */
    private class PanelSizeButton extends OptionButton {
    	private PanelSizeButton() {
    		setText("Panel Sizes");
    		setMaximumSize(new Dimension(OPTION_BUTTON_WIDTH, OPTION_BUTTON_HEIGHT));
    	}
		@Override
		protected void clicked() {
			if (optionDialog != null) {
				if (optionDialog.isDisplayable()) {
					optionDialog.close();
				}
			}
            final PanelSizeDialog dialog = new PanelSizeDialog();
            dialog.addWindowListener(new WindowAdapter() {
                @Override
				public void windowClosing(WindowEvent e) {
                    dialog.dispose();
                }
            });
			optionDialog = dialog;
		}
    	/**
    	 * Both resize panels work on the options' own grid size objects, so spinner changes update
    	 * the stored options directly.
    	 */
    	private class PanelSizeDialog extends OptionDialog {
    		private PanelSizeDialog() {
    			super(getContainingFrame(XYPanel.this), "Panel Sizes", ModalityType.MODELESS);
    			JPanel panel = new InsetPanel(new Insets(4, 4, 4, 4));
    			panel.setOpaque(false);
    			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    			JCheckBox linkCheckBox = new JCheckBox("Link panel sizes");
    			linkCheckBox.setAlignmentX(Component.CENTER_ALIGNMENT);
    			linkCheckBox.setOpaque(false);
    			linkCheckBox.setSelected(options.linkGridSizes);
    			linkCheckBox.addActionListener(new ActionListener() {
    				@Override
					public void actionPerformed(ActionEvent e) {
    					options.linkGridSizes = linkCheckBox.isSelected();
    					writeOptionsFile();
					}
    			});
    			panel.add(linkCheckBox);
    			// The gap is passed as a plain int, so its spinner must write the new value back
    			// into the options itself.
    			final ResizePanel sResizePanel = new ResizePanel("Source Panel",
    					sourcePager, options.sourceGridSize, options.sourceGridGap);
    			panel.add(sResizePanel);
    			final ResizePanel dResizePanel = new ResizePanel("Dest Panel",
    					destPager, options.destGridSize, options.destGridGap);
    			sResizePanel.setLinkPanel(dResizePanel);
    			dResizePanel.setLinkPanel(sResizePanel);
    			panel.add(dResizePanel);
    			setMinimumSize(new Dimension(250, 220));
    			setContentPane(panel);
    			setResizable(false);
    			pack();
    			setPositionRelativeTo(optionsPanel, PanelSizeButton.this);
    			setVisible(true);
    		}
    		/**
    		 * One set of three spinners for a pager; their text fields are not editable, so values
    		 * change only through the arrows and stay within the model limits.
    		 */
    		private class ResizePanel extends JPanel {
    			private JSpinner columnSpinner;
    			private JSpinner rowSpinner;
    			private JSpinner gapSpinner;
    			private ResizePanel linkPanel;
    			private ResizePanel(String title, final Pager pager, final Dimension gridSize, int gridGap) {
    				setOpaque(false);
    				setLayout(new BorderLayout());
    				setAlignmentX(Component.CENTER_ALIGNMENT);
    				setBorder(BorderFactory.createTitledBorder(
    						new BevelBorder(BevelBorder.RAISED), title));
    		    	JPanel panel = new InsetPanel(new Insets(4, 4, 4, 4));
    				panel.setOpaque(false);
    				panel.add(new JLabel("Columns"));
    				// Columns run from 4 to 12; a stored width below 4 is raised to 4 for the
    				// starting value.
    				columnSpinner = new JSpinner(new SpinnerNumberModel(Math.max(4, gridSize.width), 4, MAX_COLUMNS, 1));
    		        ((JSpinner.DefaultEditor) columnSpinner.getEditor()).getTextField().setEditable(false);
    		        columnSpinner.addChangeListener(new ChangeListener() {
    					@Override
						public void stateChanged(ChangeEvent e) {
    						// The grid size is changed in place, then applied to the pager and
    						// laid out, and the linked panel gets the same column count.
    						gridSize.width = (Integer) columnSpinner.getValue();
    		    			pager.setGridSize(gridSize);
    		    			calculateSize();
    		    			// A linked change sets the other spinner, whose listener calls back
    		    			// here; the value is already equal, so no further change event
    		    			// follows.
    		    			if (options.linkGridSizes) {
    		    				linkPanel.columnValueChanged(gridSize.width);
    		    			}
    		                writeOptionsFile();
						}
	    			});
    				panel.add(columnSpinner);
    				panel.add(Box.createHorizontalGlue());
    				panel.add(new JLabel("Rows"));
    				// Rows run from 1 to 8, the same maximum enforced when reading the template.
    				rowSpinner = new JSpinner(new SpinnerNumberModel(gridSize.height, 1, MAX_ROWS, 1));
    		        ((JSpinner.DefaultEditor) rowSpinner.getEditor()).getTextField().setEditable(false);
    		        rowSpinner.addChangeListener(new ChangeListener() {
    					@Override
						public void stateChanged(ChangeEvent e) {
    						gridSize.height = (Integer) rowSpinner.getValue();
    		    			pager.setGridSize(gridSize);
    		    			calculateSize();
    		    			if (options.linkGridSizes) {
    		    				linkPanel.rowValueChanged(gridSize.height);
    		    			}
    		                writeOptionsFile();
						}
	    			});
    				panel.add(rowSpinner);
    				panel.add(Box.createHorizontalGlue());
    				panel.add(new JLabel("Gap"));
    				// The gap runs from 1 to 8 and is applied to both the horizontal and vertical
    				// gap of the pager.
    				gapSpinner = new JSpinner(new SpinnerNumberModel(gridGap, MIN_GRID_GAP, MAX_GRID_GAP, 1));
    		        ((JSpinner.DefaultEditor) gapSpinner.getEditor()).getTextField().setEditable(false);
    		        gapSpinner.addChangeListener(new ChangeListener() {
    					@Override
						public void stateChanged(ChangeEvent e) {
    						// Because the gap is an int rather than a shared object, which option
    						// to update is decided by comparing the pager with the source pager.
    						int gap = (Integer) gapSpinner.getValue();
		    		        pager.setGridGap(gap, gap);
    						if (pager == sourcePager) {
    		    				options.sourceGridGap = gap;
    						}
    						else {
    		    				options.destGridGap = gap;
    						}
   		    			    // Layout runs before the linked change so this pager's new gap is
   		    			    // already in place when the other pager follows.
   		    			    calculateSize();
	    		    		if (options.linkGridSizes) {
	    		    			linkPanel.gapValueChanged(gap);
	    		    		}
    		    			writeOptionsFile();
    		            }
    		        });
    				panel.add(gapSpinner);
    				add(panel, BorderLayout.CENTER);
    			}
    			@Override
				public Insets getInsets() {
    				return new Insets(16, 8, 8, 8);
    			}
    			/**
    			 * Each panel stores its partner; the linked setters below only move a spinner and
    			 * let its own listener do the rest.
    			 */
    			public void setLinkPanel(ResizePanel linkPanel) {
    				this.linkPanel = linkPanel;
    			}
    			public void columnValueChanged(int columns) {
    				columnSpinner.setValue(columns);
    			}
    			public void rowValueChanged(int rows) {
    				rowSpinner.setValue(rows);
    			}
    			public void gapValueChanged(int gap) {
    				gapSpinner.setValue(gap);
    			}
    		}
    	}
    }
    /**
     * Opens the button map manager, with a table of local maps and, when remote storage is allowed
     * and the unit has a network address, a second table of maps stored on the unit.
     */
    private class KeyMapsButton extends OptionButton {
    	private KeyMapsButton() {
    		setText("Button Maps");
    		setMaximumSize(new Dimension(OPTION_BUTTON_WIDTH, OPTION_BUTTON_HEIGHT));
    	}
		@Override
		protected void clicked() {
			if (optionDialog != null) {
				if (optionDialog.isDisplayable()) {
					optionDialog.close();
				}
			}
            final KeyMapsDialog dialog = new KeyMapsDialog();
            dialog.addWindowListener(new WindowAdapter() {
                @Override
				public void windowClosing(WindowEvent e) {
                    dialog.dispose();
                }
            });
			optionDialog = dialog;
		}
		/**
		 * The local and remote tables are separate KeyMapsPanel instances with their own map
		 * stores; maps can be copied between them by dragging rows.
		 */
		private class KeyMapsDialog extends OptionDialog {
        	private JFrame owner;
    		private KeyMapsDialog() {
    			super(getContainingFrame(XYPanel.this), "Button Maps", ModalityType.MODELESS);
                owner = getContainingFrame(XYPanel.this);
    			JPanel panel = new InsetPanel(new Insets(4, 4, 4, 4));
    			panel.setOpaque(false);
    			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    			// A fresh LocalButtonMaps for the unit is used here, separate from the one the
    			// panel uses to apply maps.
    			JPanel loadPanel = new KeyMapsPanel("Available Button Maps",
    					new LocalButtonMaps(unitID, unitAddress));
    			loadPanel.setPreferredSize(new Dimension(400, 200));
    			panel.add(loadPanel);
    			// Remote maps need both the permission flag and a unit address, so the demo unit,
    			// which has no address, never shows them.
    			if (allowRemoteStorage && unitJAddress != null) {
    				final JPanel remotePanel = new KeyMapsPanel("Remote Button Maps",
    						new RemoteButtonMaps(unitJAddress));
    				remotePanel.setPreferredSize(new Dimension(400, 200));
    				// The remote table starts hidden; the toggle button shows or hides it and
    				// packs the dialog to fit.
    				remotePanel.setVisible(false);
    				final JButton remoteButton = new JButton("Show Remote >>");
    				remoteButton.setAlignmentX(RIGHT_ALIGNMENT);
    				remoteButton.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent evt) {
							if (remotePanel.isVisible()) {
								remotePanel.setVisible(false);
								remoteButton.setText("Show Remote >>");
							}
							else {
								remotePanel.setVisible(true);
								remoteButton.setText("<< Hide Remote");
							}
							pack();
						}
					});
    				panel.add(remoteButton);
    				panel.add(remotePanel);
    			}

    			setContentPane(panel);
    			setResizable(false);
    			pack();
    			setPositionRelativeTo(optionsPanel, KeyMapsButton.this);
    			setVisible(true);
    		}
    		/**
    		 * A table of maps from one store plus buttons for creating, editing, renaming,
    		 * deleting, importing and exporting; create, edit, import and export are only shown
    		 * for local maps.
    		 */
    		private class KeyMapsPanel extends JPanel {
    			private String selectedMapName;
    			private JTable mapNamesTable;
    			private MapsTableModel mapNamesModel;
    			private ButtonMaps customMaps;
    	    	/**
    	    	 * The chosen name is tracked from the table selection and used by every button
    	    	 * that acts on one map.
    	    	 */
    	    	private KeyMapsPanel(String description, ButtonMaps cm) {
    	    		customMaps = cm;
    	    		setOpaque(false);
    				setLayout(new BorderLayout(8,  1));
    				setBorder(new TitledBorder(description));
    				JPanel buttonPanel = new JPanel();
    	    		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
    	    		buttonPanel.setOpaque(false);
    	    		final EditMapButton createButton = new EditMapButton("Create");
    	    		// Creating and editing open the map editor on the live groups, which only
    	    		// makes sense for maps stored locally.
    	    		createButton.setVisible(cm instanceof LocalButtonMaps);
    	    		createButton.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
		    				// A null name means the input was cancelled; an empty name is refused
		    				// with a message.
		    				String newName = JOptionPane.showInputDialog(KeyMapsDialog.this, 
		    						"Please enter a name for the new button map", "");
							if (newName == null) {
								return;
							}
							else if (newName.length() == 0) {
								JOptionPane.showMessageDialog(KeyMapsDialog.this, "Please supply a name",
										"Create Button Map", JOptionPane.ERROR_MESSAGE);
								return;
							}
							else {
								// The name is checked by asking for its canonical path; if that
								// throws, the name is refused as invalid.
								File f = new File(newName);
								try {
									f.getCanonicalPath();
								}
								catch (IOException ex) {
									JOptionPane.showMessageDialog(KeyMapsDialog.this, "Please supply a valid name",
											"Create Button Map", JOptionPane.ERROR_MESSAGE);
									return;
								}
							}
							// The reserved default name is refused, compared without regard to
							// case.
							if (newName.equalsIgnoreCase(DEFAULT_MAP_NAME)) {
								JOptionPane.showMessageDialog(KeyMapsDialog.this, "' " + DEFAULT_MAP_NAME +
										" ' is a reserved name and cannot be used",
										"Create Button Map", JOptionPane.ERROR_MESSAGE);
								return;
							}
							// Existing names are compared without regard to case, so "Studio" is
							// refused when "studio" already exists.
							for (MapFile mf: customMaps.getMapFiles()) {
								if (mf.name.equalsIgnoreCase(newName)) {
									JOptionPane.showMessageDialog(KeyMapsDialog.this, "This name is already in use",
											"Create Button Map", JOptionPane.ERROR_MESSAGE);
									return;									
								}
							}
							// The editor starts from the default map with the logical view off, so
							// the new map begins with no assignments in physical order.
							loadButtonMap(DEFAULT_MAP_NAME);
		                    sourceButtonGroup.setLogicalView(false);
		                    destButtonGroup.setLogicalView(false);
							// The editor dialog is modal, so this call returns only after it
							// closes; the active map is then reloaded, which also discards any
							// assignments the editor left unsaved.
							createButton.clicked(newName);
		                    loadButtonMap(options.buttonMap);
							mapNamesModel.update();
						}
					});
    	    		buttonPanel.add(Box.createVerticalGlue());
    	    		buttonPanel.add(createButton);
    	    		// Edit stays disabled until a map is selected in the table.
    	    		final EditMapButton editButton = new EditMapButton("Edit");
    	    		editButton.setEnabled(false);
    	    		editButton.setVisible(cm instanceof LocalButtonMaps);
    	    		editButton.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
		                    // The selected map is loaded first so the editor opens with its
		                    // existing assignments, and the active map is reloaded once it closes.
		                    loadButtonMap(selectedMapName);
		                    sourceButtonGroup.setLogicalView(false);
		                    destButtonGroup.setLogicalView(false);
						    editButton.clicked(selectedMapName);
		                    loadButtonMap(options.buttonMap);
							mapNamesModel.update();
						}
					});
    	    		buttonPanel.add(Box.createVerticalGlue());
    	    		buttonPanel.add(editButton);
    	    		// Rename is offered for both local and remote maps and follows the same name
    	    		// checks as Create.
    	    		final JButton renameButton = new JButton("Rename");
    	    		renameButton.setEnabled(false);
    	    		renameButton.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
		    				String newName = JOptionPane.showInputDialog(KeyMapsDialog.this, 
		    						"Please enter a new name for the button map", selectedMapName);
							if (newName == null) {
								return;
							}
							else if (newName.length() == 0) {
								JOptionPane.showMessageDialog(KeyMapsDialog.this, "Please supply a name",
										"Rename Button Map", JOptionPane.ERROR_MESSAGE);
								return;
							}
							else {
								File f = new File(newName);
								try {
									f.getCanonicalPath();
								}
								catch (IOException ex) {
									JOptionPane.showMessageDialog(KeyMapsDialog.this, "Please supply a valid name",
											"Rename Button Map", JOptionPane.ERROR_MESSAGE);
									return;
								}
							}
							if (newName.equalsIgnoreCase(DEFAULT_MAP_NAME)) {
								JOptionPane.showMessageDialog(KeyMapsDialog.this, "' " + DEFAULT_MAP_NAME +
										" ' is a reserved name and cannot be used",
										"Rename Button Map", JOptionPane.ERROR_MESSAGE);
								return;
							}
							for (MapFile mf: customMaps.getMapFiles()) {
								if (mf.name.equalsIgnoreCase(newName)) {
									JOptionPane.showMessageDialog(KeyMapsDialog.this, "This name is already in use",
											"Rename Button Map", JOptionPane.ERROR_MESSAGE);
									return;									
								}
							}
							// Only a local rename can affect the active map, so only then is the
							// active map name updated and saved.
							cm.renameFile(selectedMapName, newName);
							if (cm instanceof LocalButtonMaps
									&& options.buttonMap.equalsIgnoreCase(selectedMapName)) {
								options.buttonMap = newName;
								writeOptionsFile();
							}
		                    mapNamesModel.update();
						}
					});
    	    		buttonPanel.add(Box.createVerticalGlue());
    	    		buttonPanel.add(renameButton);
    	    		// Delete needs a Yes; when the deleted map was the active one the panel falls
    	    		// back to the default map.
    	    		JButton deleteButton = new JButton("Delete");
    	    		deleteButton.setEnabled(false);
    	    		deleteButton.addActionListener(new ActionListener() {
    					@Override
                        public void actionPerformed(ActionEvent e) {
                            // The prompt shows the map name between quote marks with a space on
                            // each side.
                            if (JOptionPane.showConfirmDialog(KeyMapsDialog.this, 
                            		"Do you wish to delete ' " + selectedMapName +" '",
    		    					"Delete Button Map", JOptionPane.YES_NO_OPTION)
    		    							== JOptionPane.YES_OPTION) {
    							cm.deleteFile(selectedMapName);
    	    					if (options.buttonMap.equalsIgnoreCase(selectedMapName)) {
    	    						options.buttonMap = DEFAULT_MAP_NAME;
    	    						loadButtonMap(DEFAULT_MAP_NAME);
    	    					}
                                mapNamesModel.update();
    						}
                        }
                    });
    	    		buttonPanel.add(Box.createVerticalGlue());
    	    		buttonPanel.add(deleteButton);
    	    		// Imports a map file from disk; the map takes the file's name, less a trailing
    	    		// ".ini".
    	    		JButton importButton = new JButton("Import");
    	    		importButton.setVisible(cm instanceof LocalButtonMaps);
    	    		importButton.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
				            ExampleFileFilter ff = new ExampleFileFilter();
				            ff.addExtension("ini");
				            ff.setDescription("Button Map File");
				            JFileChooser fc = new JFileChooser(options.lastSettingsPath);
				            fc.setFileFilter(ff);
				            fc.setMultiSelectionEnabled(false);
				            fc.setFileHidingEnabled(false);
				            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				            fc.setDialogType(JFileChooser.OPEN_DIALOG);
				            
				            fc.setDialogTitle("Import Button Map");
				            fc.setApproveButtonText("Import");
				            if (fc.showOpenDialog(owner)
									== JFileChooser.APPROVE_OPTION) {
			                    File file = fc.getSelectedFile();
			                    String path = file.getPath();
			                    String name = fc.getSelectedFile().getName();
			                    // The suffix test is case sensitive, so "Studio.ini" gives
			                    // "Studio" while "Studio.INI" keeps its full name.
			                    if (name.endsWith(".ini")) {
			                		name = name.substring(0, name.lastIndexOf("."));
			                	}
								if (name.equalsIgnoreCase(DEFAULT_MAP_NAME)) {
									JOptionPane.showMessageDialog(KeyMapsDialog.this, "' " + DEFAULT_MAP_NAME +
											" ' is a reserved name and cannot be used",
											"Import Button Map", JOptionPane.ERROR_MESSAGE);
									return;
								}
								// A matching name asks before overwriting; declining ends the
								// import without changes.
								for (MapFile mf: customMaps.getMapFiles()) {
									if (mf.name.equalsIgnoreCase(name)) {
			        	                if (JOptionPane.showConfirmDialog(KeyMapsDialog.this, 
			        	                		"A key map with this name already exists\nDo you wish to overwrite it?",
			        	    					"Import Button Map", JOptionPane.YES_NO_OPTION)
			        	    							!= JOptionPane.YES_OPTION) {
			        	    			    return;
			        	    			}
									}
								}
								// The folder of the imported file becomes the starting folder for
								// later file choosers.
								cm.importFile(name, path);
			                    options.lastSettingsPath = fc.getSelectedFile().getParent();
								mapNamesModel.update();
				            }
						}
					});
    	    		buttonPanel.add(Box.createVerticalGlue());
    	    		buttonPanel.add(importButton);
    	    		// Export writes the selected map to a chosen file, proposing the map name as
    	    		// the file name.
    	    		JButton exportButton = new JButton("Export");
    	    		exportButton.setEnabled(false);
    	    		exportButton.setVisible(cm instanceof LocalButtonMaps);
    	    		exportButton.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
				            ExampleFileFilter ff = new ExampleFileFilter();
				            ff.addExtension("ini");
				            ff.setDescription("Button Map File");
				            JFileChooser fc = new JFileChooser(options.lastSettingsPath);
				            fc.setFileFilter(ff);
				            fc.setMultiSelectionEnabled(false);
				            fc.setFileHidingEnabled(false);
				            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				            fc.setDialogType(JFileChooser.SAVE_DIALOG);
				            fc.setDialogTitle("Export Button Map");
				            fc.setApproveButtonText("Export");
				            // The suggested file name is the map name, shown in the last folder
				            // used.
				            fc.setSelectedFile(new File(selectedMapName));
				            if (fc.showSaveDialog(owner)
									== JFileChooser.APPROVE_OPTION) {
			                    String path = fc.getSelectedFile().getPath();
			                    if (path.equals("")) { // No filename
									return;
								}
			                    else if (!path.toLowerCase().endsWith(".ini")) {
									path += ".ini";	// Silently append extension if missing
								}
			                    File file = new File(path);
			                    if (file.exists()) {    // Ensure user wants to overwrite
			                        if (JOptionPane.showConfirmDialog(owner,
			                        		"A file with this name already exists.\n" +
		                                    	"Do you wish to overwrite it?",
                                            "Export Button Map",
                                            JOptionPane.OK_CANCEL_OPTION)
                                            != JOptionPane.OK_OPTION) {
			                        	return;
			                        }
			                    }
								// The file has passed the extension and overwrite checks before
								// the map is written to it.
								cm.exportFile(selectedMapName, path);
			                    options.lastSettingsPath = fc.getSelectedFile().getParent();
				            }
						}
					});
    	    		buttonPanel.add(Box.createVerticalGlue());
    	    		buttonPanel.add(exportButton);
    	    		buttonPanel.add(Box.createVerticalGlue());
    	    		add(buttonPanel, BorderLayout.EAST);
    	    		JPanel tablePanel = new JPanel();
    	    		tablePanel.setLayout(new BorderLayout());
    	    		tablePanel.setOpaque(false);
    	    		// The table model keeps its own copy of the map list and is refreshed after
    	    		// every change made from this panel.
    	    		mapNamesModel = new MapsTableModel(cm);
    	    		mapNamesTable = new JTable(mapNamesModel);
    				mapNamesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    				// Rows can be dragged out as a copy of the map's contents, which lets maps
    				// move between the local and remote tables.
    				mapNamesTable.setTransferHandler(new MapTransferHandler());
    				mapNamesTable.setDragEnabled(true);
    				mapNamesTable.setFillsViewportHeight(true);
    				mapNamesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {  
        				@Override
						public void valueChanged(ListSelectionEvent e) {
        					// Intermediate selection events while the selection is still changing
        					// are ignored so the buttons are updated once.
        					if (e.getValueIsAdjusting()) {
        						return;
        					}
	    					// When the selection is cleared the selected row is -1 and the model
	    					// returns null, which disables the map buttons.
	    					selectedMapName = (String) mapNamesTable.getValueAt(
	    							mapNamesTable.getSelectedRow(), 0);
    						editButton.setEnabled(selectedMapName != null);
    						renameButton.setEnabled(selectedMapName != null);
    						deleteButton.setEnabled(selectedMapName != null);
    						exportButton.setEnabled(selectedMapName != null);
    					}
        			});
    	    		JScrollPane mapNamesScrollPane = new JScrollPane(mapNamesTable);
    	    		add(mapNamesScrollPane, BorderLayout.CENTER);
    			}
    			@Override
				public Insets getInsets() {
    				return new Insets(16, 8, 8, 8);
    			}
    			/**
    			 * Two columns, name and modified time, backed by a list read from the map store;
    			 * the list only changes when update reloads it.
    			 */
    			private class MapsTableModel extends AbstractTableModel {
    				private ButtonMaps customMaps;
    				private ArrayList<MapFile> entries;
    				private MapsTableModel(ButtonMaps cm) {
    					customMaps = cm;
    					entries = customMaps.getMapFiles();
    				}
    				/**
    				 * Reloads the list from the store and tells the table that all its data may
    				 * have changed.
    				 */
    				private void update() {
    					entries = customMaps.getMapFiles();
    					fireTableDataChanged();
    				}
    				/**
    				 * Out-of-range rows give null rather than an exception.
    				 */
    				private MapFile getMapFile(int row) {
    	    			if (row >= 0 && row < entries.size()) {
    	    				return entries.get(row);
    	    			}
    	    			return null;
    				}
    				@Override
					public String getColumnName(int column) {
						if (column == 0) {
							return "Name";
						}
						else if (column == 1) {
							return "Modified";
						}
						return null;
					}
    				@Override
					public int getRowCount() {
						return entries.size();
					}
    				@Override
					public int getColumnCount() {
						return 2;
					}
    				/**
    				 * Rows or columns outside the model give null, so a stale row index after an
    				 * update shows an empty cell.
    				 */
    				@Override
					public Object getValueAt(int row, int column) {
    	    			if (row >= 0 && row < entries.size()) {
    	    				if (column == 0) {
    	    					return entries.get(row).name;
    	    				}
    	    				else if (column == 1) {
	    						return entries.get(row).getLastModified();
    	    				}
    	    			}
						return null;
					}
    			}
    			/**
    			 * Copies a whole map between tables: the dragged row carries the map file details
    			 * and its contents, and a drop writes them into the receiving store.
    			 */
    			private class MapTransferHandler extends TransferHandler {
					@Override
					public int getSourceActions(JComponent c) {
						// Only copying is offered, so a drag never removes the map from the table
						// it came from.
						return TransferHandler.COPY;
					}
					@Override
					protected Transferable createTransferable(JComponent c) {
						// Nothing is dragged when no row is selected.
						int row = mapNamesTable.getSelectedRow();
						if (row == -1) {
							return null;
						}
						final MapTransferData data = new MapTransferData();
						MapFile mapFile = mapNamesModel.getMapFile(row);
						data.mapFile = mapFile;
						// The contents are read when the drag starts; if they cannot be read the
						// drag is not started.
						data.contents = customMaps.readFile(mapFile.name);
						if (data.contents == null) {
							return null;
						}
						Transferable t = new Transferable() {
							@Override
							public DataFlavor[] getTransferDataFlavors() {
								return new DataFlavor[] { MapTransferData.MAPFILE_FLAVOUR };
							}
							@Override
							public boolean isDataFlavorSupported(DataFlavor flavour) {
								// Any flavour whose representation class is MapTransferData is
								// accepted, not only the one constant.
								return flavour.getRepresentationClass().equals(MapTransferData.class);
							}
							@Override
							public Object getTransferData(DataFlavor flavour)
									throws UnsupportedFlavorException, IOException {
								if (!isDataFlavorSupported(flavour)) {
									throw new UnsupportedFlavorException(flavour);
								}
								return data;
							}
						};
						return t;
					}
					@Override
					public boolean canImport(TransferSupport support) {
						return support.isDataFlavorSupported(MapTransferData.MAPFILE_FLAVOUR);
					}
					@Override
					public boolean importData(TransferSupport support) {
						if (!canImport(support)) {
							return false;
						}
						try {
							MapTransferData data = (MapTransferData)
								support.getTransferable().getTransferData(MapTransferData.MAPFILE_FLAVOUR);
							// The name and modified time of the dragged map are kept, so the copy
							// appears with the same name and timestamp.
							String name = data.mapFile.name;
							long lastModified = data.mapFile.modified;
							for (MapFile mf: customMaps.getMapFiles()) {
								if (mf.name.equalsIgnoreCase(name)) {
	    			                if (JOptionPane.showConfirmDialog(KeyMapsDialog.this,
	    			                		"A key map with this name already exists\nDo you wish to overwrite it?",
	    			    					"Copy Button Map", JOptionPane.YES_NO_OPTION)
	    			    							!= JOptionPane.YES_OPTION) {
	    			    			    return false;
	    			                }
								}
							}
							// The write is followed by a table refresh so the copied map appears
							// at once.
							customMaps.writeFile(name, data.contents, lastModified);
							mapNamesModel.update();
							return true;
						}
						catch (UnsupportedFlavorException e) {
							e.printStackTrace();
						}
						catch (IOException e) {
							e.printStackTrace();
						}
						return false;
					}
    			}
    		}
		}
    }
    /**
     * A button that opens the modal map editor for a given map name; its own text, Create or Edit,
     * becomes part of the editor's title.
     */
    private class EditMapButton extends JButton {
        private String customName;
    	private EditMapButton(String text) {
    		super(text);
    		setMaximumSize(new Dimension(OPTION_BUTTON_WIDTH, OPTION_BUTTON_HEIGHT));
    	}
		/**
		 * The name must be stored before the dialog is built, because the dialog's labels and its
		 * save step use it.
		 */
		protected void clicked(String name) {
			customName = name;
            // The dialog shows itself at the end of its constructor and, being modal, blocks here
            // until it closes.
            new EditMapDialog();
		}
		/**
		 * Edits a map by pairing buttons: the live physical pagers are shown above a logical pager
		 * for each group, and clicking a physical button assigns it to the selected logical
		 * button. The live pagers and filters are borrowed for the dialog's lifetime and restored
		 * afterwards.
		 */
		private class EditMapDialog extends JDialog {
    		private EditMapDialog() {
    			super(getContainingFrame(XYPanel.this), EditMapButton.this.getText() + " Button Map");
    			JPanel panel = new InsetPanel(new Insets(4, 4, 4, 4));
    			panel.setOpaque(false);
    			BorderLayout bl = new BorderLayout(2, 16);
				panel.setLayout(bl);
    			JButton okButton = new JButton("OK");
    			okButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						ok();
					}
    			});
    			JButton cancelButton = new JButton("Cancel");
    			cancelButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						cancel();
					}
    			});
    			JPanel buttonPanel = new JPanel();
    			buttonPanel.setOpaque(false);
    			buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
    			buttonPanel.add(Box.createHorizontalGlue());
    			buttonPanel.add(okButton);
    			buttonPanel.add(Box.createHorizontalStrut(40));
    			buttonPanel.add(cancelButton);
    			buttonPanel.add(Box.createHorizontalGlue());
    			panel.add(buttonPanel, BorderLayout.SOUTH);
    			JTabbedPane editTabs = new ExtendedTabbedPane();

    			editTabs.setOpaque(false);
    			// Adding the live pager to this panel takes it out of the panel it was in, since a
    			// component has only one parent.
    			JPanel sourcePanel = new JPanel(null);
    			sourcePanel.setOpaque(false);
				JLabel sl1 = new JLabel("<html><font size=\"4\">Default");
				sl1.setLocation(sourcePager.getX(), sourcePager.getY() - 20);
				sl1.setSize(150, 16);
    			sourcePanel.add(sl1);
    			sourcePanel.add(sourcePager);
    			// A separate logical group of the same size and a pager for it sit 50 pixels below
    			// the physical pager; the layout handler moves it later.
    			final LogicalButtonGroup sourceLogicalButtonGroup =
    					new LogicalButtonGroup(sourceCount, oneBased, options.sourceButtonSize);
    	        final Pager sourceLogicalPager = new Pager(sourceLogicalButtonGroup, options.sourceGridSize,
    	        			options.sourceGridGap, options.sourceGridGap, "Src");
    	        sourceLogicalPager.setLocation(sourcePager.getX(),
    	        	sourcePager.getY() + sourcePager.getHeight() + 50);
    	        sourceLogicalPager.setAutoScrollToSelected(true);
    	        sourcePanel.add(sourceLogicalPager);
				// Existing assignments are shown by linking each logical button to the physical
				// button that already carries its logical index.
				ArrayList<RouterButton> sallPhysicals = sourceButtonGroup.getAllButtons();
				ArrayList<RouterButton> sallLogicals = sourceLogicalButtonGroup.getAllButtons();
				// Logical indexes follow the group's numbering, so in a one-based group logical
				// index 1 is at list position 0; a zero-based group uses the index directly.
				int sOff = sourceButtonGroup.isOneBased() ? -1 : 0;
    	    	for (RouterButton rb: sallPhysicals) {
    	    		if (rb.getLogicalIndex() != -1) {
    	    			((LogicalButton) sallLogicals.get(rb.getLogicalIndex() + sOff)).setPhysicalButton(rb);
    	    		}
    	    	}
    	    	// The second label names the map being edited and is placed by the layout handler
    	    	// above the logical pager.
    	    	JLabel sl2 = new JLabel("<html><font size=\"4\">" + customName);
    	    	sourcePanel.add(sl2);
    			// The live filter is borrowed too, so the physical buttons can be narrowed while
    			// assigning them.
    			sourcePanel.add(sourceButtonFilter);
    	    	
				JScrollPane sourceScrollPane = new JScrollPane(sourcePanel);
				sourceScrollPane.getVerticalScrollBar().setUnitIncrement(16);
    			editTabs.add("Sources", sourceScrollPane);
    			// Clicks and used-state changes on the live source buttons drive the assignments
    			// while the dialog is open; the listener is removed once it closes.
    			final PhysicalListener sPhysicalListener = new PhysicalListener(sourceLogicalButtonGroup);
    			sourceButtonGroup.addGroupListener(sPhysicalListener);
    			// The handler keeps the logical pager below the physical pager as the physical
    			// pager is resized.
    			final LayoutHandler sourceLayoutHandler = new LayoutHandler(sourcePanel,
    					sourcePager, sourceLogicalPager, sl2);
    			sourcePager.addComponentListener(sourceLayoutHandler);

    			JPanel destPanel = new JPanel(null);
    			destPanel.setOpaque(false);
				JLabel dl1 = new JLabel("<html><font size=\"4\">Default");
				dl1.setLocation(destPager.getX(), destPager.getY() - 20);
				dl1.setSize(150, 16);
    			destPanel.add(dl1);
    			// The destination tab is built the same way as the source tab, using the
    			// destination count, size and grid options.
    			destPanel.add(destPager);
    			final LogicalButtonGroup destLogicalButtonGroup =
    					new LogicalButtonGroup(destCount, oneBased, options.destButtonSize);
    	        final Pager destLogicalPager = new Pager(destLogicalButtonGroup, options.destGridSize,
	        			options.destGridGap, options.destGridGap, "Dst");
    	        destLogicalPager.setLocation(destPager.getX(),
    	        	destPager.getY() + destPager.getHeight() + 50);
    	        destLogicalPager.setAutoScrollToSelected(true);
    	        destPanel.add(destLogicalPager);
				ArrayList<RouterButton> dallPhysicals = destButtonGroup.getAllButtons();
				ArrayList<RouterButton> dallLogicals = destLogicalButtonGroup.getAllButtons();
				// Same index offset as for sources, taken from the destination group's numbering.
				int dOff = destButtonGroup.isOneBased() ? -1 : 0;
    	    	for (RouterButton rb: dallPhysicals) {
    	    		if (rb.getLogicalIndex() != -1) {
    	    			((LogicalButton) dallLogicals.get(rb.getLogicalIndex() + dOff)).setPhysicalButton(rb);
    	    		}
    	    	}
    	    	JLabel dl2 = new JLabel("<html><font size=\"4\">" + customName);
    	    	destPanel.add(dl2);
    	        destPanel.add(destButtonFilter);
    	        
				JScrollPane destScrollPane = new JScrollPane(destPanel);
				destScrollPane.getVerticalScrollBar().setUnitIncrement(16);
    			editTabs.add("Destinations", destScrollPane);
    			panel.add(editTabs, BorderLayout.CENTER);
    			final PhysicalListener dPhysicalListener = new PhysicalListener(destLogicalButtonGroup);
    			destButtonGroup.addGroupListener(dPhysicalListener);
    			final LayoutHandler destLayoutHandler = new LayoutHandler(destPanel,
    					destPager, destLogicalPager, dl2);
    			destPager.addComponentListener(destLayoutHandler);

    	    	// Both live groups show physical order during editing, so every button appears in
    	    	// its physical place whatever map is active.
    	    	sourceButtonGroup.setLogicalView(false);
    	    	destButtonGroup.setLogicalView(false);
    	    	sourcePager.refresh();
    	    	destPager.refresh();

    	    	// The live filters' text and type are saved, cleared for editing and restored
    	    	// after the dialog closes.
    	    	String sFilter = sourceButtonFilter.getFilterText();
    	    	FilterType sFilterType = sourceButtonFilter.getFilterType();
    	    	sourceButtonFilter.setFilter("", FilterType.STARTS);
    	    	sourceButtonFilter.setVisible(true);
    	    	String dFilter = destButtonFilter.getFilterText();
    	    	FilterType dFilterType = destButtonFilter.getFilterType();
    	    	destButtonFilter.setFilter("", FilterType.STARTS);
    	    	destButtonFilter.setVisible(true);

    	    	// Enter presses OK. The dialog is document modal and ignores the window close
    	    	// button itself, leaving closing to processWindowEvent.
    	    	getRootPane().setDefaultButton(okButton);
    			setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
    			setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    			setContentPane(panel);
    			setResizable(true);
    			pack();
    			okButton.requestFocusInWindow();
    			setLocationRelativeTo(getContainingFrame(XYPanel.this));
    			// setVisible blocks until the dialog is disposed, so everything after it is
    			// clean-up after the editor has closed.
    			setVisible(true);

    			// Listeners are removed so later clicks on the live buttons do not reach the
    			// discarded logical groups.
    			sourceButtonGroup.removeGroupListener(sPhysicalListener);
    			destButtonGroup.removeGroupListener(dPhysicalListener);
    	    	sourcePager.removeComponentListener(sourceLayoutHandler);
    	    	destPager.removeComponentListener(destLayoutHandler);

    	    	// The pagers are refreshed and the filters restored with their previous text, type
    	    	// and visibility.
    	    	sourcePager.refresh();
    	    	destPager.refresh();
    	    	sourceButtonFilter.setFilter(sFilter, sFilterType);
    	    	sourceButtonFilter.setVisible(options.filterEnabled);
    	    	destButtonFilter.setFilter(dFilter, dFilterType);
    	    	destButtonFilter.setVisible(options.filterEnabled);
    		}
    		/**
    		 * The preferred height is the full usable screen height, keeping the width the content
    		 * asks for.
    		 */
    		@Override
			public Dimension getPreferredSize() {
    			Rectangle b = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    			return new Dimension(super.getPreferredSize().width, b.height);
    		}
    	    /**
    	     * Closing the window cancels the edit, matching the Cancel button.
    	     */
    	    @Override
			protected void processWindowEvent(WindowEvent e) {
    	        super.processWindowEvent(e);
    	        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
    	            cancel();
    	        }
    	    }
            /**
             * Cancel saves nothing; the caller reloads the active map afterwards, which resets the
             * logical indexes changed here.
             */
            private void cancel() {
                dispose();
            }
    	    /**
    	     * Collects every physical button that has a logical index into key positions and
    	     * stores them under the edited name, first for sources and then for destinations.
    	     */
    	    private void ok() {
            	ArrayList<KeyPosition> sKeyPositions = new ArrayList<KeyPosition>();
            	// Buttons with index -1 are unassigned and are left out, so an empty list is
            	// stored when nothing was assigned.
            	for (RouterButton b: sourceButtonGroup.getAllButtons()) {
            		if (b.getLogicalIndex() == -1) {
            			continue;
            		}
            		KeyPosition position = new KeyPosition(b.getIndex(), b.getLogicalIndex());
            		sKeyPositions.add(position);
            	}
            	// Saved through the panel's own map store, the one recreated by initializeOptions.
            	buttonMaps.setSourceKeyPositions(customName, sKeyPositions);
            	ArrayList<KeyPosition> dKeyPositions = new ArrayList<KeyPosition>();
            	for (RouterButton b: destButtonGroup.getAllButtons()) {
            		if (b.getLogicalIndex() == -1) {
            			continue;
            		}
            		KeyPosition position = new KeyPosition(b.getIndex(), b.getLogicalIndex());
            		dKeyPositions.add(position);
            	}
            	buttonMaps.setDestKeyPositions(customName, dKeyPositions);
    	    	dispose();
    	    }
    	    /**
    	     * Turns clicks and used-state changes on live physical buttons into assignment changes
    	     * on the logical group.
    	     */
    	    private class PhysicalListener extends RouterGroupAdapter {
    	    	private LogicalButtonGroup logicalButtonGroup;
    	    	private PhysicalListener(LogicalButtonGroup bg) {
    	    		logicalButtonGroup = bg;
    	    	}
    	    	/**
    	    	 * Assigns a clicked physical button to the selected logical button, releasing
    	    	 * whatever physical button that logical button held before.
    	    	 */
    	    	@Override
				public void clicked(RouterButton pb) {
    	    		// A physical button already assigned elsewhere cannot be taken again until it
    	    		// is released.
    	    		if (pb.getLogicalIndex() != -1) {
    	    			return; // Already in use
    	    		}
    	    		// Only the first selected logical button is used; with none selected the click
    	    		// changes nothing.
    	    		for (RouterButton rb: logicalButtonGroup.getAllButtons()) {
    	    			if (!rb.isSelected()) {
    	    				continue;
    	    			}
    	    			LogicalButton lb = (LogicalButton) rb;
    	    			if (lb.getPhysicalButton() != null) {
    	    				lb.getPhysicalButton().setLogicalIndex(-1);
    	    			}
    	    			lb.setPhysicalButton(pb);
        	    		// The physical button takes the logical button's own index as its logical
        	    		// index, which is why the dialog's setup subtracts one for one-based
        	    		// groups.
        	    		pb.setLogicalIndex(rb.getIndex());
        	    		// Selection moves to the index one past the logical button just filled, so
        	    		// consecutive clicks fill consecutive logical buttons.
        	    		logicalButtonGroup.setSelected(lb.getIndex() + 1);
    	    			break;
    	    		}
    	    	}
    	    	/**
    	    	 * Clears the assignment of a physical button that becomes unused; becoming used
    	    	 * changes nothing.
    	    	 */
    	    	@Override
				public void used(RouterButton pb, boolean used) {
    	    		if (used) {
    	    			return; // Can only be made unused!
    	    		}
    	    		// A button with no logical index has nothing to release.
    	    		if (pb.getLogicalIndex() == -1) {
    	    			return; // Nothing to unset!
    	    		}
    	    		// Every logical button linked to this physical button is unlinked, not only
    	    		// the first found.
    	    		for (RouterButton rb: logicalButtonGroup.getAllButtons()) {
    	    			LogicalButton lb = (LogicalButton) rb;
        	    		if (pb == lb.getPhysicalButton()) {
            	    		lb.setPhysicalButton(null);
        	    		}
    	    		}
    	    		pb.setLogicalIndex(-1);
    	    	}
    	    }
			/**
			 * Keeps the logical pager 30 pixels below the physical pager, its label 20 pixels
			 * above it, and the panel's preferred size large enough for the scroll pane to show
			 * both.
			 */
			private class LayoutHandler extends ComponentAdapter {
				private Container container;
				private Pager pager1;
				private Pager pager2;
				private JLabel title;
				private LayoutHandler(Container c, Pager p1, Pager p2, JLabel t) {
					container = c;
					pager1 = p1;
					pager2 = p2;
					title = t;
					layout();
				}
				/**
				 * For a physical pager at y = 40 with height 300 the logical pager moves to y =
				 * 370 and its label to y = 350; the preferred width is the physical pager's width
				 * plus 25.
				 */
				private void layout() {
					pager2.setLocation(pager1.getX(), pager1.getY() + pager1.getHeight() + 30);
					title.setLocation(pager2.getX(), pager2.getY() - 20);
					title.setSize(150, 20);
					int cw = pager1.getWidth() + 25;
					int ch = pager2.getY() + pager2.getHeight();
					container.setPreferredSize(new Dimension(cw, ch));
				}
				@Override
				public void componentResized(ComponentEvent e) {
					super.componentResized(e);
					layout();
				}
			}
    	}
    }

	/**
	 * Background for the Routing, Edit, Protect and Options tabs: progress while the facilitator
	 * is still initialising, and in the popout the panel wallpaper or a translucent gradient.
	 */
	private class TabPanel extends JPanel {
	    /**
	     * The last painted size; a change in it drops the cached wallpaper renderings so they are
	     * rebuilt for the new size.
	     */
	    private float lastWidth = 0F;
	    private float lastHeight = 0F;
    	private TabPanel() {
    		setBorder(new EtchedBorder());
    		setOpaque(false);
    		setLayout(null);
    	}
	    @Override
		public void paintComponent(Graphics g) {
	        super.paintComponent(g);
	        Graphics2D g2d = (Graphics2D) g;
	        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
	        // Until the facilitator reports it is initialised only the progress bar and message
	        // are painted, and the wallpaper code is skipped.
	        if (!facilitator.isInitialized()) {
	        	if (initializingMessage == null) {
	        		initializingMessage = new FancyTitle("Initializing...", new Font("Serif", Font.ITALIC, 26));
	        		initializingMessage.setForeground(Color.BLACK);
	        		initializingMessage.setTransparency(1F);
	        	}
	        	g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1F));
	        	// The unfinished part is filled from the done width to the right edge: a width of
	        	// 600 with 50 of 200 steps done gives a done width of 150 and a 450 pixel wide
	        	// fill.
	        	double totalProgWidth = (double) getWidth() / facilitator.getInitializingMax();
	   	        double doneWidth = totalProgWidth * facilitator.getInitializingValue();
	   	        double leftWidth = getWidth() - doneWidth;
	   	        g2d.setPaint(new Color(131, 178, 207));
                g2d.fillRect((int) doneWidth, 0, (int) leftWidth, getHeight());
	        	// The message is drawn twice on the take button's row, once at the left edge and
	        	// once 150 pixels in from the right.
	        	initializingMessage.drawSolid(g2d, 0, takeButton.getY());
	        	initializingMessage.drawSolid(g2d, (getWidth() - 150), takeButton.getY());
	        	return;
	        }
			// On the template page the panel stays transparent and shows the page behind it.
			if (!inPopout) {
				return;	// Do not allow wallpaper in page
			}
			// Wallpaper is painted only when enabled and an image was read; enabled with no image
			// paints nothing at all.
			if (options.showPanelWallpaper && panelWallpaper != null) {
				float panelWidth = getWidth();
				float panelHeight = getHeight();
				// A size change since the last paint drops both cached renderings.
				if (panelWidth != lastWidth || panelHeight != lastHeight) {
					panelTiledWallpaper = null;
					panelStretchedWallpaper = null;
					lastWidth = panelWidth;
					lastHeight = panelHeight;
				}
		        float imageWidth = panelWallpaper.getWidth(null);
		        float imageHeight = panelWallpaper.getHeight(null);
				// The tiled rendering is built once per size by repeating the image from the
				// top-left corner in image-sized steps.
				if (options.tilePanelWallpaper) {
					if (panelTiledWallpaper == null) {
						panelTiledWallpaper = new BufferedImage(
								getWidth(), getHeight(), panelWallpaper.getType());
						Graphics2D g2dPane = panelTiledWallpaper.createGraphics();
						// Draw the image tiles across the surface
		                for (int x = 0; x < panelWidth; x += imageWidth) {
		                    // Tiles are drawn at whole pixel positions; the float step is
		                    // truncated each time by the compound assignment.
		                    for (int y = 0; y < panelHeight; y += imageHeight) {
		                        g2dPane.drawImage(panelWallpaper, x, y, this);
		                    }
		                }
	                }
	                g2d.drawImage(panelTiledWallpaper, 0, 0, this);
				}
				else {				
					// The stretched rendering scales the image to the panel size with bilinear
					// filtering and is also built once per size.
					if (panelStretchedWallpaper == null) {
						panelStretchedWallpaper = new BufferedImage(
								getWidth(), getHeight(), panelWallpaper.getType());
						Graphics2D g2dPane = panelStretchedWallpaper.createGraphics();
						AffineTransform trans = g2d.getTransform(); // Save old
						AffineTransform transform = new AffineTransform();
						// The scale factors are panel size over image size, so a 200 × 100 image
						// in a 600 × 400 panel is scaled by 3 and 4.
						transform.scale(panelWidth / imageWidth, panelHeight / imageHeight);
						// The determinant is zero when the panel has no width or height, and then
						// the image is drawn unscaled instead of being filtered.
						if (transform.getDeterminant() > 0) {
							// Rescale non-zero rectangle size
							AffineTransformOp bio = new AffineTransformOp(transform,
									AffineTransformOp.TYPE_BILINEAR);
							BufferedImage filteredBI = bio.filter(panelWallpaper, null);
							g2dPane.drawImage(filteredBI, 0, 0, this);
						}
						else { // Zero area rectangle
							g2dPane.drawImage(panelWallpaper, 0, 0, this);
						}

						g2d.setTransform(trans);
					}
					g2d.drawImage(panelStretchedWallpaper, 0, 0, this);
				}
			}
			else if (!options.showPanelWallpaper) { // Paint solid background
				// The gradient alpha is 1 minus the stored transparency, and full opacity is
				// restored afterwards so the children paint normally.
				float a = 1F - options.panelTransparency;
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, a));
				GradientPaint gp = new GradientPaint(0F, 0F, options.panelBackground1,
						getWidth(), getHeight(), options.panelBackground2);
				g2d.setPaint(gp);
				g2d.fillRect(0, 0, getWidth(), getHeight());
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1F));
			}
	    }
	}

    /**
     * Any pager resize, such as a grid or button size change, lays the whole panel out again.
     */
    private class PagerListener extends ComponentAdapter {
		@Override
		public void componentResized(ComponentEvent e) {
			super.componentResized(e);
			calculateSize();
		}
    }

    /**
     * A toggle that locks the panel: when selected it turns red, reads "Panel Locked" and disables
     * every other child component, and when released it restores its colours and enables them all
     * again.
     */
    private class PanelLockButton extends JToggleButton {
    	private PanelLockButton() {
    		super("Panel Unlocked");
    		setOpaque(true);
    		// The original colours are captured before any change so unlocking restores them
    		// exactly.
    		final Color normalBackground = getBackground();
    		final Color normalForeground = getForeground();
    		addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					PanelLockButton lockButton = (PanelLockButton) e.getSource();
					// The toggle's selected state drives everything, so the text, colours and
					// enabled state always follow it.
					if (lockButton.isSelected()) {
						lockButton.setText("Panel Locked");
						PanelLockButton.this.setBackground(new Color(255, 0, 0));
						PanelLockButton.this.setForeground(Color.WHITE);
						enableAll(false);
					}
					else {
						lockButton.setText("Panel Unlocked");
						PanelLockButton.this.setBackground(normalBackground);
						PanelLockButton.this.setForeground(normalForeground);
						enableAll(true);
					}
				}
			});
    	}
    	/**
    	 * Walks every component returned for this panel and enables or disables each one except
    	 * the lock button itself.
    	 */
    	private void enableAll(boolean enable) {
    		for (Component c: Utility.getAllChildComponents(XYPanel.this)) {
    			if (c instanceof PanelLockButton) {
    				continue;
    			}
    			c.setEnabled(enable);
    		}
    	}
    }
    /**
     * Moves the panel from its template page into its own frame, and returns it to the page with
     * its old location and size when that frame closes.
     */
    private class PopoutButton extends ToolButton {
    	private PopoutButton() {
    		// The icon is looked up in the UIManager defaults under a fixed key.
    		super(UIManager.getDefaults().getIcon("snell.undock.image"));
    		setName("SnellPopoutButton");
    	    setToolTipText("Show in popout window");
    		addActionListener(new ActionListener() {
	    		@Override
                public void actionPerformed(ActionEvent e) {
                    // The page and current size are captured first so the closing listener can put
                    // the panel back as it was.
                    final TemplatePage templatePage = (TemplatePage) XYPanel.this.getParent();
                    final Dimension xySize = XYPanel.this.getSize();
                    // Building the frame wraps the panel in a scroll pane, which takes it off the
                    // page.
                    popoutFrame = new PopoutFrame("X-Y Panel for " + unitName, XYPanel.this);
                    popoutFrame.getContentPane().setBackground(templatePage.getBackground());
                    // On close the panel is re-added to the page, the popout button is returned to
                    // tab 0, and the location and size are restored before layout runs again.
                    popoutFrame.addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowClosing(WindowEvent e) {
                            templatePage.add(XYPanel.this);
                            tabbedPane.setTabComponentAt(0, popoutButton);
                            XYPanel.this.setLocation(XYPanel.this.location);
                            XYPanel.this.setSize(xySize);
                            // Clearing the frame and the popout flag before calculateSize makes
                            // the layout grow the page again instead of moving the logo and title.
                            popoutFrame = null;
                            inPopout = false;
                            calculateSize();
                        }
                    });
                    // The popout button is removed from tab 0 while the panel is popped out.
                    tabbedPane.setTabComponentAt(0, null);
                    templatePage.repaint();
                    popoutFrame.pack();
                    popoutFrame.setVisible(true);
                    // The stored frame bounds and state are applied after the frame is shown.
                    popoutFrame.setLocation(options.frameX, options.frameY);
                    popoutFrame.setSize(options.frameWidth, options.frameHeight);
                    popoutFrame.setExtendedState(options.frameState);
                    // Set last, so the popout painting and logo and title handling start only once
                    // the frame is set up.
                    inPopout = true;
                    // Keeping the old size as preferred size lets the scroll pane size its view to
                    // the panel.
                    XYPanel.this.setPreferredSize(xySize);
                    popoutFrame.getContentPane().requestFocusInWindow();
	    		}
    		});
    	}
    }
    /**
     * The popout window: paints the frame background, title and logo behind the scrolled panel,
     * lets the logo and title be moved by mouse, and saves its bounds and state as the user
     * changes them.
     */
    private class PopoutFrame extends JFrame {
    	private boolean titleMove = false;
    	private boolean logoMove = false;
    	private MainPanel mainPanel;
    	private XYPanel xyPanel;
		private PopoutFrame(String title, XYPanel xyPanel) throws HeadlessException {
			super(title);
            Utility.setIcon(this, "ControlBlue16.png",
                                         "ControlBlue32.png",
                                         "ControlBlue64.png");
            // Dispose on close frees the frame while the closing listeners registered by the
            // popout button and below still run.
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			this.xyPanel = xyPanel;
			mainPanel = new MainPanel(new BorderLayout());
			setContentPane(mainPanel);
			// The panel sits in a scroll pane in the centre, so a frame smaller than the panel can
			// still scroll to all of it.
			JScrollPane xySP = new JScrollPane(xyPanel);
			getContentPane().add(xySP, BorderLayout.CENTER);

			// The mouse listener is added to the panel itself, which is where the events arrive,
			// and converts points to main panel coordinates.
			final OverlayListener overlayListener = new OverlayListener();
			xyPanel.addMouseMotionListener(overlayListener);
			xyPanel.addMouseListener(overlayListener);
			// On close the listeners are removed from the panel and the frame's references are
			// cleared, so the panel goes back to its page without the frame's listeners.
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					// Remove the mouse listeners from the XYPanel
					PopoutFrame.this.xyPanel.removeMouseMotionListener(overlayListener);
					PopoutFrame.this.xyPanel.removeMouseListener(overlayListener);
					PopoutFrame.this.xyPanel = null;
					PopoutFrame.this.mainPanel = null;
				}
			});
			// Minimised states are not stored, so reopening the frame never starts it minimised.
			addWindowStateListener(new WindowAdapter() {
				@Override
				public void windowStateChanged(WindowEvent e) {
					int state = getExtendedState();
					// A state without the iconified bit, normal or maximised, is saved.
					if ((state & JFrame.ICONIFIED) == 0) {
		                options.frameState = state;
			            writeOptionsFile();
					}
				}
			});
	        // Bounds are only stored while the frame is not fully maximised, so the saved position
	        // and size are the normal ones to restore.
	        addComponentListener(new java.awt.event.ComponentAdapter() {
	            @Override
				public void componentResized(ComponentEvent evt) {
					int state = getExtendedState();
					// Both the horizontal and vertical maximised bits must be set for the event to
					// be ignored.
					if ((state & JFrame.MAXIMIZED_BOTH) != JFrame.MAXIMIZED_BOTH) { // Ignore maximized state
			            options.frameX = getX();
			            options.frameY = getY();
			            options.frameWidth = getWidth();
			            options.frameHeight = getHeight();
			            writeOptionsFile();
					}
	            }
	            @Override
				public void componentMoved(ComponentEvent evt) {
					int state = getExtendedState();
					if ((state & JFrame.MAXIMIZED_BOTH) != JFrame.MAXIMIZED_BOTH) { // Ignore maximized state
			            options.frameX = getX();
			            options.frameY = getY();
			            options.frameWidth = getWidth();
			            options.frameHeight = getHeight();
			            writeOptionsFile();
					}
	            }
        
	        });
		}
		/**
		 * The frame's content pane: paints the window wallpaper or gradient, then the title and
		 * logo, with a moving dashed outline around whichever one is being moved.
		 */
		private class MainPanel extends JPanel {
			private int segmentWidth = 5;
			/**
			 * With 5 pixel segments the dash phase counts from 9 down to 0 and then starts again
			 * at 9.
			 */
			private int phaseMax = segmentWidth * 2 - 1;
			private int phase = phaseMax;
	        private float lastWidth = 0F;
	        private float lastHeight = 0F;
			private MainPanel(LayoutManager layout) {
				super(layout);
			}
	        /**
	         * Each wallpaper rendering is cached and rebuilt only when the content size or image
	         * changes, as in TabPanel.
	         */
	        @Override
			public void paintComponent(Graphics g) {
	            super.paintComponent(g);
				// Nothing extra is painted once the frame is no longer in popout mode.
				if (!inPopout) {
					return;
				}
	            Graphics2D g2d = (Graphics2D) g;
	            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				// Enabled wallpaper with no image read paints nothing, the same rule as for the
				// panel.
				if (options.showFrameWallpaper && frameWallpaper != null) {
					float panelWidth = getWidth();
					float panelHeight = getHeight();
					if (panelWidth != lastWidth || panelHeight != lastHeight) {
						frameTiledWallpaper = null;
						frameStretchedWallpaper = null;
						lastWidth = panelWidth;
						lastHeight = panelHeight;
					}
			        float imageWidth = frameWallpaper.getWidth(null);
			        float imageHeight = frameWallpaper.getHeight(null);
					// Tiles are laid from the top-left corner in steps of the image size,
					// truncated to whole pixels.
					if (options.tileFrameWallpaper) {
						if (frameTiledWallpaper == null) {
							frameTiledWallpaper = new BufferedImage(
									getWidth(), getHeight(), frameWallpaper.getType());
							Graphics2D g2dPane = frameTiledWallpaper.createGraphics();
							// Draw the image tiles across the surface
			                for (int x = 0; x < panelWidth; x += imageWidth) {
			                    for (int y = 0; y < panelHeight; y += imageHeight) {
			                        g2dPane.drawImage(frameWallpaper, x, y, this);
			                    }
			                }
		                }
		                g2d.drawImage(frameTiledWallpaper, 0, 0, this);
					}
					else {				
						// The stretched image is scaled by content size over image size and drawn
						// unscaled only when the content has no area.
						if (frameStretchedWallpaper == null) {
							frameStretchedWallpaper = new BufferedImage(
									getWidth(), getHeight(), frameWallpaper.getType());
							Graphics2D g2dPane = frameStretchedWallpaper.createGraphics();
							AffineTransform trans = g2d.getTransform(); // Save old
							AffineTransform transform = new AffineTransform();
							transform.scale(panelWidth / imageWidth, panelHeight / imageHeight);
							if (transform.getDeterminant() > 0) {
								// Rescale non-zero rectangle size
								AffineTransformOp bio = new AffineTransformOp(transform,
										AffineTransformOp.TYPE_BILINEAR);
								BufferedImage filteredBI = bio.filter(frameWallpaper, null);
								g2dPane.drawImage(filteredBI, 0, 0, this);
							}
							else { // Zero area rectangle
								g2dPane.drawImage(frameWallpaper, 0, 0, this);
							}
							g2d.setTransform(trans);
						}
						g2d.drawImage(frameStretchedWallpaper, 0, 0, this);
					}
				}
				else if (!options.showFrameWallpaper) { // Paint solid background
					// The frame gradient is drawn fully opaque; there is no transparency option
					// for the window.
					GradientPaint gp = new GradientPaint(0F, 0F, options.frameBackground1,
							getWidth(), getHeight(), options.frameBackground2);
					g2d.setPaint(gp);
					g2d.fillRect(0, 0, getWidth(), getHeight());
				}
				// The title is drawn before the logo, so the logo is on top where they overlap.
				if (options.showTitle) {
					title.drawSolid(g2d, options.titleX, options.titleY);
					if (titleMove) {
						drawAnimatedOutline(g2d, options.titleX, options.titleY,
								title.getWidth(), title.getHeight());
					}
				}
				// The logo is drawn only when shown and successfully read; its outline uses the
				// image's own size.
				if (options.showLogo && logoImage != null) {
					g2d.drawImage(logoImage, options.logoX, options.logoY, this);
					if (logoMove) {
						drawAnimatedOutline(g2d, options.logoX, options.logoY,
								logoImage.getWidth(), logoImage.getHeight());
					}
				}
	        }
			/**
			 * Draws a dashed black rectangle just outside the given area with white dashes one
			 * segment further along, so the white dashes fall in the black gaps. Each call steps
			 * the dash phase, and the timer's repaints make the pattern appear to move.
			 */
			private void drawAnimatedOutline(Graphics2D g2d, int x, int y,
					int width, int height) {
				// The rectangle is grown by one pixel on each side so it does not overlap the item
				// it surrounds.
				x--;
				y--;
				width++;
				height++;
		    	Stroke savedStroke = g2d.getStroke();
		    	Paint savedPaint = g2d.getPaint();
				// A dash pattern of equal 5 pixel on and off segments, offset by the current
				// phase.
				float seg = segmentWidth;
			    float[] animatedPattern = { seg, seg };
		        // The caller's paint and stroke are restored afterwards so later drawing is not
		        // dashed.
		        g2d.setPaint(Color.BLACK);
		        g2d.setStroke(new BasicStroke(1F, BasicStroke.CAP_BUTT,
		        		BasicStroke.JOIN_MITER, 2F, animatedPattern, phase));
		        g2d.drawLine(x, y, x + width, y); // Top
		        g2d.drawLine(x + width, y, x + width, y + height); // Right side
		        g2d.drawLine(x + width, y + height, x, y + height); // Bottom
		        g2d.drawLine(x, y + height, x, y); // Left side
		        g2d.setPaint(Color.WHITE);
		        g2d.drawLine(x + segmentWidth, y, x + width, y); // Top
		        g2d.drawLine(x + width, y + segmentWidth, x + width, y + height); // Right side
		        g2d.drawLine(x + width - segmentWidth, y + height, x, y + height); // Bottom
		        g2d.drawLine(x, y + height - segmentWidth, x, y); // Left side
		        g2d.setPaint(savedPaint);
		        g2d.setStroke(savedStroke);
		        // The phase steps down by one per call and wraps back to 9 after reaching 0.
		        if (phase <= 0) {
		        	phase = phaseMax;
		        }
		        else {
		        	phase--;
		        }
			}
		}
	    /**
	     * Handles moving the logo and title in the popout: a left double-click on one of them
	     * selects it for moving, dragging then moves it keeping the grab point, and releasing
	     * saves the new position.
	     */
	    private class OverlayListener extends MouseAdapter {
        	/**
        	 * The distance from the item's top-left corner to the point where the drag began; null
        	 * until a drag starts inside the item.
        	 */
        	private Point offset;
        	/**
        	 * Repaints the frame every 150 ms while an item is selected, which animates its
        	 * outline.
        	 */
        	private Timer selectionTimer;

        	private OverlayListener() {
        	}
        	/**
        	 * Any running timer is stopped first, so at most one is active.
        	 */
        	private void startSelection() {
        		stopSelection();
				selectionTimer = new Timer(150, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent evt) {
						repaint();
					}
				});
				selectionTimer.start();
        	}
        	private void stopSelection() {
        		if (selectionTimer != null) {
        			selectionTimer.stop();
        		}
        	}
	    	/**
	    	 * Every click in the popout clears any selection; only a left double-click then
	    	 * selects again, and only when it lands inside the logo or title.
	    	 */
	    	@Override
			 public void mouseClicked(MouseEvent evt) {
	    		if (options.showLogo && inPopout || options.showTitle && inPopout) {
	           		logoMove = false;
	           		titleMove = false;
	           		stopSelection();
	           		offset = null;
    				repaint();
		    		// The event point is in panel coordinates and is converted to main panel
		    		// coordinates, which is where the logo and title positions are stored.
		    		Point p = evt.getPoint(); // In the XYPanel coordinates
	    			if (evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() == 2) {
		    	        Point p2 = SwingUtilities.convertPoint(xyPanel, p, mainPanel);
	    	            int x = p2.x;
	    	            int y = p2.y;
	    	            // The logo is hit-tested against its image size; if the logo and title
	    	            // overlap both can be selected at once.
	    	            if (logoImage != null && options.showLogo &&
	    	            		x >= options.logoX && x <= options.logoX + logoImage.getWidth() &&
	    	            		y >= options.logoY && y <= options.logoY + logoImage.getHeight()) {
	           				logoMove = true;
				    		startSelection();
	    				}
	    				if (options.showTitle &&
			    				x >= options.titleX && x <= options.titleX + title.getWidth() &&
			    				y >= options.titleY && y <= options.titleY + title.getHeight()) {
	           				titleMove = true;
				    		startSelection();
			    		}
	    			}
					return;
	    		}
	    	}
	    	/**
	    	 * Ends the drag and saves the options when an item was selected, so the final position
	    	 * is stored once per drag.
	    	 */
	    	@Override
			 public void mouseReleased(MouseEvent e) {
	    		offset = null;
	    		if (logoMove || titleMove) {
    	           	writeOptionsFile();
	    		}
	    	}
	    	/**
	    	 * The first drag event inside the selected item records the grab offset; later events
	    	 * move the item so that point stays under the cursor, but only to positions that
	    	 * clipTest accepts.
	    	 */
	    	@Override
			 public void mouseDragged(MouseEvent evt) {
	    		// A drag that begins outside the item leaves the offset null and moves nothing.
	    		Point p = evt.getPoint(); // In the XYPanel coordinates
		    	if (logoMove) {
			        Point p2 = SwingUtilities.convertPoint(xyPanel, p, mainPanel);
		            int x = p2.x;
		            int y = p2.y;
		    		if (offset == null) {
	    	            if (x >= options.logoX && x <= options.logoX + logoImage.getWidth() &&
	    	            		y >= options.logoY && y <= options.logoY + logoImage.getHeight()) {
		    		    	offset = new Point(x - options.logoX,
		    		    			y - options.logoY);
	    	            }
		    		}
		    		else {
		    			// A rejected position leaves the item where it was, so it stops at the
		    			// edge of the allowed area instead of jumping.
		    			if (clipTest(x - offset.x, y - offset.y)) {
		    		    	options.logoX = x - offset.x;
		    		    	options.logoY = y - offset.y;
		    		    	repaint();
		    			}
		    		}
		    	}
		    	else if (titleMove) {
			        // The title is moved with the same offset and clip rules as the logo, but only
			        // when the logo is not being moved.
			        Point p2 = SwingUtilities.convertPoint(xyPanel, p, mainPanel);
		            int x = p2.x;
		            int y = p2.y;
		    		if (offset == null) {
			    		if (x >= options.titleX && x <= options.titleX + title.getWidth() &&
			    				y >= options.titleY && y <= options.titleY + title.getHeight()) {
			    		   	offset = new Point(x - options.titleX,
			    		   			y - options.titleY);
			    		}
		    		}
		    		else {
		    			if (clipTest(x - offset.x, y - offset.y)) {
		    	           	options.titleX = x - offset.x;
		    	           	options.titleY = y - offset.y;
			    		   	repaint();
		    			}
		    		}
		    	}
	    	}
	    	/**
	    	 * Accepts a top-left corner only when it lies right of or below the whole tab pane, is
	    	 * positive in both directions, and leaves 28 pixels to the frame's right and bottom
	    	 * edges; with a 620 × 530 tab pane, (700, 10) passes in a wide enough frame while
	    	 * (300, 300) is refused.
	    	 */
	    	private boolean clipTest(int x, int y) {
	    		// Either coordinate beyond the tab pane is enough, so an item may sit beside the
	    		// panel or under it.
	    		if (x > tabbedPane.getWidth() || y > tabbedPane.getHeight()) {
	    			if (x > 0 && y > 0) {
		    	    	// The width and height here are the frame's own, so the margin is measured
		    	    	// from the window edges.
		    	    	if (x + 8 + 20 < getWidth() && y + 8 + 20 < getHeight()) {
		    	    		return true;
		    	    	}
	    			}
	    		}
	    		return false;
	    	}
	    }
	}

    /**
     * Moves the shared pagers, filters and titles into the newly selected tab panel, sets the
     * matching mode on both groups, disables pager shortcuts outside routing and lays the panel
     * out again.
     */
    private class TabChange implements ChangeListener {
        @Override
    	public void stateChanged(ChangeEvent e) {
            // Tab changes made while createPanel is still building the tabs are ignored until both
            // pagers exist.
            if (sourcePager == null || destPager == null) {
                return;
            }
            // Everything shared is first removed from every tab panel, so each is added to exactly
            // one container below.
            removeAll();
            Component selectedComponent = tabbedPane.getSelectedComponent();
            // The routing tab takes all six shared components and puts both groups in routing
            // mode.
            if (selectedComponent == livePanel) {
                livePanel.add(sourcePager);
                livePanel.add(destPager);
                livePanel.add(sourceButtonFilter);
                livePanel.add(destButtonFilter);
                livePanel.add(sourceTitle);
                livePanel.add(destTitle);
                sourceButtonGroup.setMode(SourceButton.Mode.ROUTING_MODE);
                destButtonGroup.setMode(DestButton.Mode.ROUTING_MODE);
            }
            else if (selectedComponent == editPanel) {
                // The name editing tab takes the same six components and switches both groups to
                // editing mode.
                editPanel.add(sourcePager);
                editPanel.add(destPager);
                editPanel.add(sourceButtonFilter);
                editPanel.add(destButtonFilter);
                editPanel.add(sourceTitle);
                editPanel.add(destTitle);
                sourceButtonGroup.setMode(SourceButton.Mode.EDITING_MODE);
                destButtonGroup.setMode(DestButton.Mode.EDITING_MODE);
            }
            else if (selectedComponent == protectPanel) {
                // The protect tab only shows the destination side; the source group keeps its
                // previous mode.
                protectPanel.add(destPager);
                protectPanel.add(destButtonFilter);
                protectPanel.add(destTitle);
                destButtonGroup.setMode(DestButton.Mode.PROTECT_MODE);
            }
            else if (selectedComponent == optionsPanel) {
                // The options tab receives none of the shared components; the groups are only
                // switched to configure mode.
                sourceButtonGroup.setMode(SourceButton.Mode.CONFIGURE_MODE);
                destButtonGroup.setMode(DestButton.Mode.CONFIGURE_MODE);
            }
            // Shortcuts stay active only while a group is in routing mode.
            sourcePager.setSuppressShortcut(sourceButtonGroup.getMode() != SourceButton.Mode.ROUTING_MODE);
            destPager.setSuppressShortcut(destButtonGroup.getMode() != DestButton.Mode.ROUTING_MODE);
            // Layout runs last because positions depend on which tab is selected.
            calculateSize();
    	}
    	/**
    	 * Removes every shared component from the tab panels that can hold them; the protect panel
    	 * only ever holds destination components.
    	 */
    	private void removeAll() {
            livePanel.remove(sourcePager);
            livePanel.remove(destPager);
            livePanel.remove(sourceButtonFilter);
            livePanel.remove(destButtonFilter);
            livePanel.remove(sourceTitle);
            livePanel.remove(destTitle);
            editPanel.remove(sourcePager);
            editPanel.remove(destPager);
            editPanel.remove(sourceButtonFilter);
            editPanel.remove(destButtonFilter);
            editPanel.remove(sourceTitle);
            editPanel.remove(destTitle);
            protectPanel.remove(destPager);
            protectPanel.remove(destButtonFilter);
    	}
    }

    /**
     * Fixes every tab's height to the tab title height so the tab strip is exactly the height
     * calculateSize adds for it.
     */
    private class XYTabbedPaneUI extends SynthTabbedPaneUI {
        @Override
    	protected int calculateTabHeight(int tabPlacement, int tabIndex, int fontHeight) {
    		return TAB_TITLE_HEIGHT;
    	}
    }
}
