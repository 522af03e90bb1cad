/*
 * Builds the main content of a unit-control client: a network tree tab above connected-unit and
 * custom-group tabs in a swappable vertical split, beside a card-layout template display shown as
 * internal windows or as tabs, plus toolbars, menus and a status bar. setApplicationOwner must
 * come before activate, because activate's deferred database dialog, like most handlers, uses the
 * owner; activate wires listeners, restores the saved layout and starts a network connection, and
 * shutdown reverses that. Each unit connection runs through one ConnectionMaker kept in
 * connectionMakers; on success the template panel is registered with the display manager, tree,
 * connected list and window selector, and the disconnect paths undo those registrations.
 */
package com.dallerio.controlapplet.ui;

import com.dallerio.controlapplet.Main;
import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.common.IconHandler;
import com.dallerio.controlapplet.common.IconImages;
import com.dallerio.controlapplet.common.IpAddress;
import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.event.NetworkBuilderAdapter;
import com.dallerio.controlapplet.logging.NetworkLog;
import com.dallerio.controlapplet.rollcall.ConnectOptions;
import com.dallerio.controlapplet.rollcall.IdConverter;
import com.dallerio.controlapplet.rollcall.ManualConverter;
import com.dallerio.controlapplet.rollcall.backup.BackupManager;
import com.dallerio.controlapplet.rollcall.clients.ControlMenuClient;
import com.dallerio.controlapplet.rollcall.clients.FileClient;
import com.dallerio.controlapplet.rollcall.clients.MapClient;
import com.dallerio.controlapplet.rollcall.control.ControlTransmitter;
import com.dallerio.controlapplet.rollcall.menu.MenuCacher;
import com.dallerio.controlapplet.rollcall.menu.MenuTree;
import com.dallerio.controlapplet.rollcall.network.NetworkBuilder;
import com.dallerio.controlapplet.rollcall.network.NetworkOperationsManager;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.rollcall.template.TemplateCacher;
import com.dallerio.controlapplet.rollcall.template.TemplateDocument;
import com.dallerio.controlapplet.ui.common.MessageDialog;
import com.dallerio.controlapplet.ui.common.OptionDialog;
import com.dallerio.controlapplet.ui.debug.DebugWindow;
import com.dallerio.controlapplet.ui.event.ConnectedListListener;
import com.dallerio.controlapplet.ui.event.ConnectionMakerListener;
import com.dallerio.controlapplet.ui.event.DisplayOptionsListener;
import com.dallerio.controlapplet.ui.event.NetworkTreeListener;
import com.dallerio.controlapplet.ui.event.RestoreListener;
import com.dallerio.controlapplet.ui.event.TemplateDisplayManagerListener;
import com.dallerio.controlapplet.ui.groups.Group;
import com.dallerio.controlapplet.ui.groups.GroupManager;
import com.dallerio.controlapplet.ui.groups.UnitTransferData;
import com.dallerio.controlapplet.ui.licensing.LicenseManagerDialog;
import com.dallerio.controlapplet.ui.lookfeel.LookFeelProperties;
import com.dallerio.controlapplet.ui.menudialogs.BuildNetworkDialog;
import com.dallerio.controlapplet.ui.menudialogs.CommsWindow;
import com.dallerio.controlapplet.ui.menudialogs.MenuViewWindow;
import com.dallerio.controlapplet.ui.menudialogs.PreferencesDialog;
import com.dallerio.controlapplet.ui.menudialogs.RestoreDialog;
import com.dallerio.controlapplet.ui.menudialogs.RestoreSelectDialog;
import com.dallerio.controlapplet.ui.menudialogs.SaveDialog;
import com.dallerio.controlapplet.ui.menudialogs.SaveSelectDialog;
import com.dallerio.controlapplet.ui.menudialogs.UnitAddressDialog;
import com.dallerio.controlapplet.ui.menudialogs.UnitDatabaseDialog;
import com.dallerio.controlapplet.ui.menudialogs.UnitInfoDialog;
import com.dallerio.controlapplet.ui.menudialogs.VersionDialog;
import com.dallerio.controlapplet.ui.network.NetworkTree;
import com.dallerio.controlapplet.ui.template.TemplateDisplayManager;
import com.dallerio.controlapplet.ui.template.TemplateSelector;
import com.dallerio.controlapplet.ui.template.render.TemplatePanel;
import com.dallerio.controlapplet.ui.template.render.TemplatePanelRenderer;
import com.dallerio.controlapplet.ui.template.widgets.TWidget;
import com.dallerio.controlapplet.ui.upgrade.SoftwareReleaseDialog;
import com.dallerio.controlapplet.ui.upgrade.UpgradeHistoryDialog;
import com.dallerio.library.ui.button.ToolButton;
import com.dallerio.library.ui.combobox.ExtendedComboBox;
import com.dallerio.library.ui.menu.SubMenu;
import com.dallerio.library.ui.tabbedpane.ExtendedTabbedPane;
import com.dallerio.library.util.Utils;
import com.dallerio.rollcall.jrollfluid.JRCDevInfoStr;
import com.dallerio.rollcall.jrollfluid.JRCIdStr;
import com.dallerio.rollcall.jrpclassset.JRPDLL;
import com.dallerio.rollcall.jrpclassset.JRPImplicitSession;
import com.dallerio.rollcall.jrpclassset.NetworkException;
import com.dallerio.rollcall.jrcconcepts.JAddress;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.BevelBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * Serves as the listener for every ConnectionMaker it starts and as the ListSelectionListener of
 * the connected list, and passes itself to PreferencesDialog and RestoreSelectDialog; the
 * implemented interfaces are the routes by which those collaborators call back into it.
 */
public class MainPanel
   extends JPanel
   implements ConnectionMakerListener, DisplayOptionsListener, ListSelectionListener, IconImages, RestoreListener {

   private static Logger logger = Logger.getLogger(MainPanel.class);
   
   /**
    * Client identifier handed to the comms library in activate, before any connection is
    * attempted.
    */
   private final int CLIENT_ID = 500;
   
   /**
    * Theme index received by the constructor, which also gives it to IconHandler so that icons
    * created afterwards use it.
    */
   private int themeStyle = 1;

   /**
    * Owns both template views. It is created first in the constructor because the card panel and
    * the template toolbar's initial view switch both call into it.
    */
   private TemplateDisplayManager displayManager;
   
   /**
    * Shared connection defaults, filled from configuration in activate. unitConnect works on a
    * clone, so a per-connection choice of template or menu source never changes these.
    */
   private ConnectOptions           connectOptions;
   private NetworkTree              networkTree;
   private ConnectedList 	         connectedList;
   /**
    * Left/right split, with the network and unit panes on the left and the template display on the
    * right; its divider position is saved only outside full screen.
    */
   private JSplitPane               outerSplitPane = new JSplitPane();
   /**
    * Top/bottom split of the left side. SwapButton exchanges its two panes, and the resulting
    * order is saved.
    */
   private JSplitPane               innerSplitPane = new JSplitPane();
   
   private UnitToolBar              unitToolBar;
   private NetworkToolBar           networkToolBar;
      
   /**
    * Outer divider location saved on entering full screen and put back on leaving it.
    */
   private int                      outerDividerLocation;
   /**
    * Divider widths saved before full screen sets both to zero.
    */
   private int                      innerDividerSize;
   private int                      outerDividerSize;
   /**
    * FullScreenAction switches this between TemplateDisplayManager.SIZE_NORMAL and
    * SIZE_FULLSCREEN; the outer divider listener and the toolbar ancestor listeners save or enable
    * things only while it equals SIZE_NORMAL.
    */
   private int                      displaySize; //0 = not fullscreen, 1 = fullscreen
   /**
    * Combo box listing every open template panel. It follows the display through setSelectedPanel,
    * whose adjusting flag stops those programmatic changes from triggering a reselect.
    */
   private WindowSelector<RollCallElement>        windowSelector;
   
   /**
    * Holds the Network tab at index 0. tryingToConnect renames that tab to the address or serial
    * port being tried, so the tab must stay first.
    */
   private JTabbedPane              connectionTabbedPane = new ExtendedTabbedPane();
   
   /**
    * Body of the Network tab: the network toolbar on top and, in the centre, either treePanel or
    * connectingPanel, which the connection routines and builder callbacks swap.
    */
   private JPanel                   networkPanel;
   private JPanel                   treePanel;
   /**
    * Shown in place of the tree while no network session is up; connectingLabel carries the trying
    * or no-connection text.
    */
   private JPanel                   connectingPanel;
   private JLabel                   connectingLabel;
   
   /**
    * Card-layout holder for the two display components, keyed WINDOWED_VIEW and TABBED_VIEW.
    */
   private JPanel                   templateDisplay = new JPanel();
   
   /**
    * Sits at the south edge only while the status bar option is on; setActive mirrors that option.
    */
   private StatusBar                statusBar = new StatusBar();
   
   /**
    * Custom Groups tab. checkStatus runs on every connection attempt and on success, and groups
    * marked autoconnect are opened once a session comes up.
    */
   private GroupManager             groupManager;
   
   /**
    * Each half of the inner split holds one swap button. Exactly one is visible: the one in
    * whichever pane is currently on top.
    */
   private SwapButton               swapButton1;
   private SwapButton               swapButton2;
   /**
    * Singletons fetched on first use and kept so that shutdown can destroy them.
    */
   private CommsWindow              commsWindow;
   private DebugWindow              debugWindow;
   /**
    * Look-and-feel properties window, fetched on the first Ctrl+L.
    */
   private LookFeelProperties       lfWindow;
   
   /**
    * Parent for all dialogs and cursor changes. It is null until setApplicationOwner runs, and the
    * toolbar ancestor listeners do nothing until then.
    */
   private Window                   owner;   
   /**
    * Listener instances are kept in fields so that shutdown removes exactly the objects activate
    * registered.
    */
   private NetworkTreeListenerImpl  networkTreeListener;
   private TemplateDisplayManagerListenerImpl displayManagerListener;
   private ConnectedListListenerImpl unitListListener;
   private NetworkBuilderListenerImpl networkBuilderListener;
   
   /** key = unit, value = ConnectionMaker instance */
   private HashMap<RollCallElement, ConnectionMaker>    connectionMakers = 
                                            new HashMap<RollCallElement, ConnectionMaker>();
   
   /** Used to keep track of units attempting to connect */
   private Vector<String> connectingUnits  = new Vector<String>();
   
   /**
    * Set first in shutdown. From then on cancel, fail and success return at once, so late
    * ConnectionMaker callbacks do not update components that are being torn down.
    */
   private boolean      shutdownInProgress = false;
   /**
    * Singleton holding all saved settings; most UI toggles write straight back to it.
    */
   private Configuration configuration     = Configuration.getInstance();
   /**
    * Singleton that opens the network session; its callbacks arrive through
    * NetworkBuilderListenerImpl.
    */
   private NetworkBuilder networkBuilder   = NetworkBuilder.getInstance();
   /**
    * Command-line auto connect address. The first ipSessionConnected consumes it and sets it to
    * null, so later reconnections do not repeat it.
    */
   private String       autoConnectAddress;
   /**
    * Backup file restored after the command-line auto connect. When saveFile is set instead, an
    * auto save runs.
    */
   private String       restoreFile;
   private String       saveFile;
   /**
    * Themable flag received by activate, which also passes it to the display manager.
    */
   private boolean      themable;
   
   private JMenuBar     mainMenuBar;
   private JToolBar     mainToolBar;
   private JToolBar     templateToolBar;
   /**
    * True while the matching toolbar has been dragged into its own window. The ancestor listeners
    * update these flags, and full screen keeps a floating toolbar visible.
    */
   private boolean      mainToolBarFloating = false;
   private boolean      templateToolBarFloating = false;
   /**
    * Created inside NetworkToolBar. It stays disabled until a snapshot exists, and buildNetwork
    * disables it again on every rebuild.
    */
   private JButton      restoreSnapshotButton;
   /**
    * Radio items for the two template views. They are created with the fields so that
    * TemplateViewAction.doAction can select them before createMenuBar puts them in a menu.
    */
   JRadioButtonMenuItem windowedButton = new JRadioButtonMenuItem("As Windows");
   JRadioButtonMenuItem tabbedButton = new JRadioButtonMenuItem("As Tabs");
   /**
    * Arrange buttons whose visibility doAction ties to the windowed view; createTemplateToolbar
    * replaces these initial instances.
    */
   private ToolButton   cascadeButton;
   private ToolButton   horizontalButton = new ToolButton();
   private ToolButton   verticalButton = new ToolButton();
   private ToolButton   stackButton = new ToolButton();
   private ToolButton   minimizeButton = new ToolButton();
   private ToolButton   unminimizeButton = new ToolButton();
   
   
   /**
    * Action instances are fields so that a menu item and a toolbar button share one action and its
    * enabled state. They are initialised before the constructor body runs, which the toolbar
    * builders rely on.
    */
   private TemplateDemoAction			               templateDemoAction = new TemplateDemoAction();
   private ExitAction				                     exitAction = new ExitAction();
   private PreferencesAction		                  preferencesAction = new PreferencesAction();
   private LicensesAction			                  licensesAction = new LicensesAction();
   private DatabaseAction			                  databaseAction = new DatabaseAction();
   private NetworkConnectAction                    networkConnectAction = new NetworkConnectAction();
   private CommsWindowAction		                  commsWindowAction = new CommsWindowAction();
   private UpgradesAction				               upgradesAction = new UpgradesAction();
   private UpgradeHistoryAction		               upgradeHistoryAction = new UpgradeHistoryAction();
   private ViewMainToolbarAction			            viewMainToolbarAction = new ViewMainToolbarAction();
   private ViewTemplateToolbarAction		         viewTemplateToolbarAction = new ViewTemplateToolbarAction();
   private ViewStatusBarAction			            viewStatusBarAction = new ViewStatusBarAction();
   private FullScreenAction                        fullScreenAction = new FullScreenAction();
   private TemplateViewAction							      templateViewAction = new TemplateViewAction();
   private NextTemplateAction							      nextTemplateAction = new NextTemplateAction();
   /**
    * Two field declarations share this line: the previous-template action and the cascade action.
    */
   private PreviousTemplateAction					      previousTemplateAction = new PreviousTemplateAction();   private CascadeAction                          cascadeAction = new CascadeAction();
   private HTileAction                             htileAction = new HTileAction();
   private VTileAction                             vtileAction = new VTileAction();
   private StackAction                             stackAction = new StackAction();
   private MinimizeAllAction                       minimizeAllAction = new MinimizeAllAction();
   private UnMinimizeAllAction                     unminimizeAllAction = new UnMinimizeAllAction();
   
   private ViewManualAction						         viewManualAction = new ViewManualAction();
   private AboutAction							            aboutAction = new AboutAction();
   
   /**
    * Theme radio items, null until createMenuBar runs. aquaButton stays null except on Mac, so the
    * other handlers check it before use.
    */
   private JRadioButtonMenuItem darkButton, lightButton, aquaButton;
   
   /**
    * Builds the whole component tree and reads the saved layout settings, but registers no model
    * listeners and opens no connection; activate does both.
    */
   public MainPanel(int theme) {
      super();
      // The theme is applied before the swap buttons and the unit and network toolbars below
      // create their icons.
      IconHandler.setThemeStyle(theme);
      themeStyle = theme;
      // create the templatedisplaymanager before creating the toolbars 
      displayManager = new TemplateDisplayManager();      //create displaymanagers and add to card layout
      // Card names must match the strings that TemplateViewAction.doAction shows. The display
      // manager must already exist because createTemplateToolbar calls doAction, which switches
      // its current view.
      templateDisplay.setLayout(new CardLayout());      templateDisplay.add(displayManager.getDisplayComponent(1), "WINDOWED_VIEW");      templateDisplay.add(displayManager.getDisplayComponent(0), "TABBED_VIEW");
      // create all main common objects
      connectOptions = new ConnectOptions();
      connectedList = new ConnectedList();
      networkTree = new NetworkTree();
      
      // The tree receives the connected list and, through NetworkTransferHandler, exports its
      // selected controllable units as drag data.
      networkTree.setConnectedList(connectedList);
      networkTree.setDragEnabled(true);
      networkTree.setTransferHandler(new NetworkTransferHandler());
      
      // create all event listener instances
      networkTreeListener = new NetworkTreeListenerImpl();
      displayManagerListener = new TemplateDisplayManagerListenerImpl();
      unitListListener = new ConnectedListListenerImpl();
      networkBuilderListener = new NetworkBuilderListenerImpl();
      
      setLayout(new BorderLayout());
      // create the combined top level toolbar
      JPanel topBarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      // Each toolbar is built first and then shown or hidden from configuration; both share one
      // left-aligned flow panel at the top.
      mainToolBar = createMainToolbar();
    
      mainToolBar.setVisible(configuration.isShowMainToolBar());
      topBarPanel.add(mainToolBar);
      
      templateToolBar = createTemplateToolbar();
      
      templateToolBar.setVisible(configuration.isShowTemplateToolBar());
      topBarPanel.add(templateToolBar);
      
      add(topBarPanel, BorderLayout.NORTH);
      
      // split pane which splits left and right halves
      
      outerSplitPane.setName("outerSplitPane");
      // Uses the panel's preferred size as it stands at this point, after the toolbars have been
      // added.
      outerSplitPane.setPreferredSize(getPreferredSize());
      outerSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
      outerSplitPane.setOneTouchExpandable(true);
      outerSplitPane.setContinuousLayout(true);
      // A resize weight of 0 gives all extra width to the right component, so the template display
      // grows while the left side keeps its width.
      outerSplitPane.setResizeWeight(0);

      // split pane which splits top and bottom halves within the left side containing network and unit panes
      
      JPanel innerPanel = new JPanel(new BorderLayout());   // wrapper around innerSplitPane
      // Zero minimum sizes let the one-touch arrows and the divider collapse a side completely,
      // which full screen relies on when it moves the divider to 0.
      innerPanel.setMinimumSize(new Dimension());
      innerPanel.add(innerSplitPane, BorderLayout.CENTER);
      outerSplitPane.setLeftComponent(innerPanel);
      
      innerSplitPane.setName("innerSplitPane");
      innerSplitPane.setOneTouchExpandable(true);
      innerSplitPane.setContinuousLayout(true);
      // Weight 0 again, so extra height goes to the bottom pane.
      innerSplitPane.setResizeWeight(0);
      innerSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
      
      JPanel topPane = new JPanel();
      innerSplitPane.setTopComponent(topPane);
      topPane.setMinimumSize(new Dimension());
      topPane.setName("connectionPanel");
      
      topPane.setOpaque(true);
      topPane.setLayout(new BorderLayout());
      topPane.add(connectionTabbedPane, BorderLayout.CENTER);
      swapButton1 = new SwapButton();
      topPane.add(swapButton1, BorderLayout.SOUTH);
            
      connectionTabbedPane.setName("connectionTabbedPane");
      connectionTabbedPane.setAlignmentX(JPanel.LEFT_ALIGNMENT);
      
      networkPanel = new JPanel();
      networkPanel.setLayout(new BorderLayout());
 
      networkToolBar = new NetworkToolBar();      
      networkPanel.add(networkToolBar, BorderLayout.NORTH);
      
      treePanel = new JPanel();
      treePanel.setLayout(new BorderLayout());
      networkPanel.add(treePanel, BorderLayout.CENTER);
      
      JScrollPane aScrollPane = new JScrollPane();
      treePanel.add(aScrollPane, BorderLayout.CENTER);
      
      networkTree.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
      networkTree.setName("netListTree");
      networkTree.setVisible(false);

      aScrollPane.setViewportView(networkTree);

      connectionTabbedPane.addTab("Network", networkPanel);
      

      // create connecting panel
      
      connectingPanel = new JPanel();
      // connectingPanel is not added here; the connection routines put it into networkPanel in
      // place of treePanel.
      connectingPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
      connectingPanel.setOpaque(true);
      connectingLabel = new JLabel();
      connectingPanel.add(connectingLabel);

      JPanel bottomPane = new JPanel();
      innerSplitPane.setBottomComponent(bottomPane);
      bottomPane.setMinimumSize(new Dimension());
      bottomPane.setLayout(new BorderLayout());
      bottomPane.setOpaque(true);
      
      // Bottom half: Connected Units at tab index 0 and Custom Groups at index 1. The selected
      // index is saved to configuration.
      JTabbedPane unitTabbedPane = new ExtendedTabbedPane();
      bottomPane.add(unitTabbedPane, BorderLayout.CENTER);
      
      JPanel bPanel = new JPanel();
      bPanel.setLayout(new BorderLayout());
      
      unitToolBar = new UnitToolBar();      bPanel.add(unitToolBar, BorderLayout.NORTH);
            JScrollPane unitScrollPane = new JScrollPane();
      bPanel.add(unitScrollPane, BorderLayout.CENTER);
      
      connectedList.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
      unitScrollPane.setViewportView(connectedList);
      unitTabbedPane.addTab("Connected Units", bPanel);
      
      // GroupManager receives this panel together with the tree and list it works with.
      groupManager = new GroupManager(this, networkTree, connectedList);
      unitTabbedPane.addTab("Custom Groups", groupManager);
      
      // save selected tab
      
      unitTabbedPane.setSelectedIndex(configuration.getUnitTabSelected());

	  // The saved tab index is restored before this listener exists, so restoring it does not
	  // write the same value straight back. A stored index outside -1 to 1 would make
	  // setSelectedIndex throw.
	  unitTabbedPane.addChangeListener(new ChangeListener() {

		public void stateChanged(ChangeEvent e) {
			configuration.setUnitTabSelected(unitTabbedPane.getSelectedIndex());
		}
	  });
      
      // Starts hidden because in the initial order the top pane, with its own swap button, is on
      // top.
      swapButton2 = new SwapButton();
      swapButton2.setVisible(false);
      bottomPane.add(swapButton2, BorderLayout.SOUTH);
      
      outerSplitPane.setRightComponent(templateDisplay);
      this.add(outerSplitPane, BorderLayout.CENTER);
      
      // Added only when the option is enabled; ViewStatusBarAction adds or removes it later.
      if (configuration.isShowStatusBar()) {
         add(statusBar, BorderLayout.SOUTH);
      }
      
      statusBar.setActive(configuration.isShowStatusBar());
   }


   /**
    * Sets up the menus used by the main application
    */
   public JMenuBar createMenuBar() {
	   // file menu

	   mainMenuBar = new JMenuBar();
	   // Most items wrap a shared action field, so enabling or disabling an action updates its
	   // menu item and its toolbar button together; the mnemonics give Alt-key access.
	   JMenu fileMenu = new JMenu("File");
	   fileMenu.setMnemonic(KeyEvent.VK_F);
	   fileMenu.add(new JMenuItem(templateDemoAction));
	   fileMenu.add(new JMenuItem(exitAction));
	   mainMenuBar.add(fileMenu);

	   // edit menu

	   JMenu editMenu = new JMenu("Edit");
	   editMenu.setMnemonic(KeyEvent.VK_E);
	   editMenu.add(new JMenuItem(preferencesAction));
	   editMenu.add(new JMenuItem(licensesAction));
	   editMenu.add(new JMenuItem(databaseAction));
	   mainMenuBar.add(editMenu);

	   // view menu

	   JMenu viewMenu = new JMenu("View");
	   viewMenu.setMnemonic(KeyEvent.VK_V);

	   // The check items start from the saved toggle state; their actions flip the toolbar and
	   // save the result.
	   JMenuItem menuItem = new JCheckBoxMenuItem(viewMainToolbarAction);
	   menuItem.setSelected(configuration.isShowMainToolBar());
	   viewMenu.add(menuItem);

	   menuItem = new JCheckBoxMenuItem(viewTemplateToolbarAction);
	   menuItem.setSelected(configuration.isShowTemplateToolBar());
	   viewMenu.add(menuItem);
	   viewMenu.add(new MenuSeparator());

	   // Full screen shares its action, and the Alt+Enter accelerator, with the template toolbar
	   // button.
	   viewMenu.add(new JMenuItem(fullScreenAction));
	   viewMenu.add(new MenuSeparator());

	   SubMenu sub = new SubMenu("Templates");
	   viewMenu.add(sub);
	   ButtonGroup group = new ButtonGroup();
	   group.add(windowedButton);
	   // Only one item of the pair starts selected, matching the saved view.
	   windowedButton.setSelected(!configuration.isShowTabbedView());
	   // Each radio listener stores the view its button names. doAction then shows the
	   // matching card, updates the view number and re-syncs both radio buttons.
	   windowedButton.addActionListener(new ActionListener() {

		   public void actionPerformed(ActionEvent ev) {
			   configuration.setShowTabbedView(false);
			   templateViewAction.doAction();
		   }
	   });
	   sub.add(windowedButton);
	   group.add(tabbedButton);
	   tabbedButton.setSelected(configuration.isShowTabbedView());
	   tabbedButton.addActionListener(new ActionListener() {

		   public void actionPerformed(ActionEvent ev) {
			   configuration.setShowTabbedView(true);
			   templateViewAction.doAction();
		   }
	   });
	   sub.add(tabbedButton);

	   viewMenu.add(new MenuSeparator());

	   menuItem = new JCheckBoxMenuItem(viewStatusBarAction);
	   menuItem.setSelected(configuration.isShowStatusBar());
	   viewMenu.add(menuItem);

	   mainMenuBar.add(viewMenu);

	   // RollCall menu
	   JMenu rollCallMenu = new JMenu("RollCall");
	   rollCallMenu.setMnemonic(KeyEvent.VK_R);
	   rollCallMenu.add(new JMenuItem(networkConnectAction));
	   rollCallMenu.add(new JMenuItem(commsWindowAction));
	   rollCallMenu.add(new JMenuItem(upgradesAction));
	   rollCallMenu.add(new JMenuItem(upgradeHistoryAction));
	   mainMenuBar.add(rollCallMenu);


	   // look and feel menus

	   if ((Utils.getOSType() != Utils.OS_TYPE.MAC) || (Main.applet == null)) {
		   // This menu is left out only for an applet running on Mac; every other combination gets
		   // it.
		   JMenu subMenu = new JMenu("Look & Feel");
		   subMenu.setMnemonic(KeyEvent.VK_L);

		   group = new ButtonGroup();
		   // All theme handlers follow one pattern. A click on the current theme does nothing.
		   // Otherwise the user confirms a restart, and only when Main.shutdown succeeds is the
		   // new theme saved and the program restarted, by reloading the page for an applet or by
		   // relaunching the main class.
		   JRadioButtonMenuItem themeButton = darkButton = new JRadioButtonMenuItem("Dark Theme");
		   darkButton.setMnemonic(KeyEvent.VK_D);
		   themeButton.setSelected(configuration.getTheme() == 0);
		   themeButton.addActionListener(new ActionListener() {

			   public void actionPerformed(ActionEvent e) {
				   if (configuration.getTheme() == 0) {
					   return;
				   }
				   // The ButtonGroup has already moved the selection to this item, so a refusal or
				   // a failed shutdown must put the selection back on the saved theme.
				   int ret = JOptionPane.showConfirmDialog(owner, "This requires the program to be restarted. \n Do you wish to restart now?",
						   "Preferences",
						   JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

				   // The theme is saved only after shutdown succeeds, so a blocked shutdown leaves
				   // the old theme in configuration.
				   if ((ret == JOptionPane.YES_OPTION) && Main.shutdown()) {

					   configuration.setTheme(0);

					   if (Main.applet != null) {
						   Main.applet.getAppletContext().showDocument(Main.applet.getDocumentBase(), "_self");
					   }
					   else {
						   Utils.restartApplication(Main.class.getName(), null);
					   }
				   }
				   else { // cancelled so reset all the buttons
					   // aquaButton exists only on Mac, hence the null check. Selecting the item
					   // for the saved theme makes the group drop this one: with saved theme 1 and
					   // Dark refused, lightButton gets true and Dark is deselected.
					   if (aquaButton != null) {
						   aquaButton.setSelected(configuration.getTheme() == 2);
					   }
					   lightButton.setSelected(configuration.getTheme() == 1);
				   }
			   }
		   });
		   group.add(themeButton);

		   themeButton = lightButton = new JRadioButtonMenuItem("Bright Theme");
		   lightButton.setMnemonic(KeyEvent.VK_B);
		   themeButton.setSelected(configuration.getTheme() == 1);
		   themeButton.addActionListener(new ActionListener() {

			   public void actionPerformed(ActionEvent e) {
				   if (configuration.getTheme() == 1) {
					   return;
				   }
				   int ret = JOptionPane.showConfirmDialog(owner, "This requires the program to be restarted. \n Do you wish to restart now?",
						   "Preferences",
						   JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				   if ((ret == JOptionPane.YES_OPTION) && Main.shutdown()) {

					   configuration.setTheme(1);

					   if (Main.applet != null) {
						   Main.applet.getAppletContext().showDocument(Main.applet.getDocumentBase(), "_self");
					   }
					   else {
						   Utils.restartApplication(Main.class.getName(), null);
					   }
				   }
				   else { // cancelled so reset all the buttons
					   darkButton.setSelected(configuration.getTheme() == 0);
					   if (aquaButton != null) {
						   aquaButton.setSelected(configuration.getTheme() == 2);
					   }
				   }
			   }
		   });
		   group.add(themeButton);

		   subMenu.add(darkButton);
		   subMenu.add(lightButton);
		   // Aqua is offered only on Mac; elsewhere the two handlers above skip resetting it.
		   if (Utils.getOSType() == Utils.OS_TYPE.MAC) {

			   themeButton = aquaButton = new JRadioButtonMenuItem("Aqua Theme");
			   aquaButton.setMnemonic(KeyEvent.VK_A);
			   themeButton.setSelected(configuration.getTheme() == 2);
			   themeButton.addActionListener(new ActionListener() {

				   public void actionPerformed(ActionEvent e) {
					   if (configuration.getTheme() == 2) {
						   return;
					   }
					   int ret = JOptionPane.showConfirmDialog(owner, "This requires the program to be restarted. \n Do you wish to restart now?",
							   "Preferences",
							   JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					   if ((ret == JOptionPane.YES_OPTION) && Main.shutdown()) {

						   configuration.setTheme(2);

						   if (Main.applet != null) {
							   Main.applet.getAppletContext().showDocument(Main.applet.getDocumentBase(), "_self");
						   }
						   else {
							   Utils.restartApplication(Main.class.getName(), null);
						   }
					   }
					   else { // cancelled so reset all the buttons
						   // Resets only Dark and Light; whichever matches the saved theme takes
						   // the selection back from Aqua.
						   darkButton.setSelected(configuration.getTheme() == 0);
						   lightButton.setSelected(configuration.getTheme() == 1);
					   }
				   }
			   });
			   group.add(themeButton);

			   subMenu.add(aquaButton);
		   }
		   mainMenuBar.add(subMenu);
	   }

	   // windows menu

	   JMenu windowMenu = new JMenu("Window");
	   windowMenu.setMnemonic(KeyEvent.VK_W);
	   // Adding an Action builds a menu item bound to it, so the enable changes made by doAction
	   // grey these items out in tabbed view.
	   windowMenu.add(nextTemplateAction);
	   windowMenu.add(previousTemplateAction);
	   windowMenu.add(new MenuSeparator());
	   windowMenu.add(cascadeAction);
	   windowMenu.add(htileAction);
	   windowMenu.add(vtileAction);
	   windowMenu.add(stackAction);
	   windowMenu.add(minimizeAllAction);
	   windowMenu.add(unminimizeAllAction);

	   mainMenuBar.add(windowMenu);

	   // help menu

	   JMenu helpMenu = new JMenu("Help");
	   helpMenu.setMnemonic(KeyEvent.VK_H);
	   helpMenu.add(new ViewManualAction());
	   helpMenu.add(new AboutAction());

	   mainMenuBar.add(helpMenu);

	   return mainMenuBar;
   }

   /**
    * Builds the floatable, icon-only main toolbar. Each button wraps a shared action, so it
    * mirrors that action's enabled state.
    */
   private JToolBar createMainToolbar() {
      
      final JToolBar toolBar = new JToolBar();
      toolBar.setName("Main ToolBar");
      toolBar.setFloatable(true);
      toolBar.setAlignmentX(JToolBar.LEFT_ALIGNMENT);
      toolBar.setRollover(true);
      // Fires whenever the toolbar is re-parented, including when it is dragged out or docked
      // back.
      toolBar.addAncestorListener(new AncestorListener() {
         public void ancestorMoved(AncestorEvent e) {}
         public void ancestorRemoved(AncestorEvent e) {}
         public void ancestorAdded(AncestorEvent e) {
            if (owner == null) {
               return;
            }
            // A toolbar whose window is not the owner is floating in its own window. The View menu
            // toggle is enabled only while the toolbar is docked and the display is at normal
            // size.
            if (SwingUtilities.getWindowAncestor(toolBar).equals(owner)) {
               mainToolBarFloating = false;
            } else {
               mainToolBarFloating = true;
            }
            viewMainToolbarAction.setEnabled(!mainToolBarFloating && displaySize==TemplateDisplayManager.SIZE_NORMAL);
         }
      });
      
      ToolButton button = new ToolButton(networkConnectAction);
      // Empty text gives an icon-only button, while the action's name still labels its menu item.
      button.setText("");
      toolBar.add(button);
      
      button = new ToolButton(preferencesAction);
      button.setText("");
      toolBar.add(button);
      
      button = new ToolButton(upgradesAction);
      button.setText("");
      toolBar.add(button);
            
      button = new ToolButton(licensesAction);
      button.setText("");
      toolBar.add(button);
      
      button = new ToolButton(databaseAction);
      button.setText("");
      toolBar.add(button);
	  
      button = new ToolButton(templateDemoAction);
      button.setText("");
      toolBar.add(button);

      button = new ToolButton(commsWindowAction);
      button.setText("");
      toolBar.add(button);
      
      button = new ToolButton(viewManualAction);
      button.setText("");
      toolBar.add(button);
      
      button = new ToolButton(aboutAction);
      button.setText("");
      toolBar.add(button);
      
      return toolBar;
      
   }

   /**
    * Builds the template toolbar with full screen, the view toggle, previous and next, the arrange
    * buttons and the window selector, then applies the saved view.
    */
   private JToolBar createTemplateToolbar() {
      final JToolBar toolBar = new JToolBar();
      toolBar.setName("Display ToolBar");
      toolBar.setFloatable(true);
      toolBar.setAlignmentX(JToolBar.LEFT_ALIGNMENT);
      toolBar.setRollover(true);
      toolBar.addAncestorListener(new AncestorListener() {
         public void ancestorMoved(AncestorEvent e) {}
         public void ancestorRemoved(AncestorEvent e) {}
         public void ancestorAdded(AncestorEvent e) {
            if (owner == null) {
               return;
            }
            if (SwingUtilities.getWindowAncestor(toolBar).equals(owner)) {
               templateToolBarFloating = false;
            } else {
               templateToolBarFloating = true;
            }
            viewTemplateToolbarAction.setEnabled(!templateToolBarFloating && displaySize==TemplateDisplayManager.SIZE_NORMAL);
         }
      });
      
      ToolButton button = new ToolButton(fullScreenAction);
      button.setText("");
      toolBar.add(button);
      
      button = new ToolButton(templateViewAction);
      button.setText("");
      // TemplateViewAction keeps this button so it can change the tooltip on every view switch.
      templateViewAction.setButton(button);
      toolBar.add(button);
      
      button = new ToolButton(previousTemplateAction);
      button.setText("");
      toolBar.add(button);
      
      button = new ToolButton(nextTemplateAction);
      button.setText("");
      toolBar.add(button);
      
      // These assignments replace the placeholder buttons created with the fields; doAction
      // toggles their visibility.
      cascadeButton = new ToolButton(cascadeAction);
      cascadeButton.setText("");
      toolBar.add(cascadeButton);
      
      horizontalButton = new ToolButton(htileAction);
      horizontalButton.setText("");
      toolBar.add(horizontalButton);
      
      verticalButton = new ToolButton(vtileAction);
      verticalButton.setText("");
      toolBar.add(verticalButton);
      
      stackButton = new ToolButton(stackAction);
      stackButton.setText("");
      toolBar.add(stackButton);
      
      minimizeButton = new ToolButton(minimizeAllAction);
      minimizeButton.setText("");
      toolBar.add(minimizeButton);
      
      unminimizeButton = new ToolButton(unminimizeAllAction);
      unminimizeButton.setText("");
      toolBar.add(unminimizeButton);
      toolBar.addSeparator();
      windowSelector = new WindowSelector<RollCallElement>();
      windowSelector.setEditable(false);
      windowSelector.setVisible(false);
      // Only user picks reach the body, because setSelectedPanel and removePanel raise the
      // adjusting flag and a null item is ignored. Every item is a TemplatePanel added through
      // addPanel; a pick selects its unit in the tree and the list, then brings the panel forward.
      windowSelector.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            if (!windowSelector.isAdjusting() && windowSelector.getSelectedItem() != null)
            {
               TemplatePanel panel = (TemplatePanel)windowSelector.getSelectedItem();
               networkTree.select(panel.getUnit());
               connectedList.select(panel.getUnit());
               displayManager.selectTemplatePanel(panel);
               return;
            }
         }
      });
      toolBar.add(windowSelector);
      toolBar.addSeparator();
    
      // Must run last. It needs the button registered through setButton, the arrange buttons
      // created above and the display manager from the constructor, and it makes the cards, radio
      // items and arrange controls match the saved view.
      templateViewAction.doAction();

      return toolBar;
   }
   
   public Window getOwner() {
      return owner;
   }
   
   public ConnectOptions getConnectOptions() {
      return connectOptions;
   }
   
   
   /**
    * Opens a demo template document in the display
    */
   public void openDemoTemplate(TemplateDocument td) {
      // Nothing happens for a null document.
      if(td == null) {
    	  return;
      }
      
      // get menu tree from menu cache
      
      Vector data = MenuCacher.getInstance().readMenus(String.valueOf(td.getId()), 
                                           String.valueOf(td.getCmdSet()), 
                                           connectOptions.getUserLevel(), td.getTimestamp());
      // Cached menus are looked up by template id, command set, the current user level and the
      // document's timestamp. A cache miss gives an empty menu tree, so the template still renders
      // without menus.
      if (data == null) {
         data = new Vector();
      }
      MenuTree menuTree = new MenuTree(data);
      TemplatePanel tp = new TemplatePanelRenderer().render(td, menuTree, false, true);
      
      // make all widgets visible after render
      
      for (Component component:com.dallerio.controlapplet.common.Utility.getAllChildComponents(tp)) {
         // Every TWidget descendant is made visible after rendering.
         if (component instanceof TWidget) {
            component.setVisible(true);
         }
      }
      tp.showCommandNumbers(configuration.isShowCommandNumbers());
      // Bound with no ControlMenuClient, so no unit connection stands behind this panel.
      tp.bind(null, new ControlTransmitter(owner, null));

      // A RollCallElement is built from only the template id, its converted name and the string
      // Other, so the display manager can file the panel the way it files a connected unit's
      // panel.
      JRCIdStr idStr = new JRCIdStr();
      idStr.setId(td.getId());
      idStr.setUserName(IdConverter.getInstance().convert(td.getId()));
      JRCDevInfoStr devInfoStr = new JRCDevInfoStr();
      devInfoStr.setIdStr(idStr);
      
      RollCallElement unit = new RollCallElement(devInfoStr, "Other");
      
      // Added only to the display and the window selector, not to the tree or the connected list.
      displayManager.displayTemplatePanel(unit, tp);
      windowSelector.addPanel(tp);
      windowSelector.setSelectedPanel(tp);
      // paintImmediately draws the new panel at once, while the demo action's wait cursor is still
      // showing, instead of waiting for a queued repaint.
      JComponent component = displayManager.getDisplayComponent(displayManager.getCurrentView());
      component.revalidate();
      component.paintImmediately(component.getBounds());
      
   }
   
   /**
    * Set the application owner 
    *  @param win the window which is the parent for all app dialogs
    */
   public void setApplicationOwner(Window win) {
      // The tree and the connected list receive the same owner for their own dialogs.
      owner = win;
      networkTree.setApplicationOwner(win);
      connectedList.setApplicationOwner(win);
      
      // install ctrl-alt-d and ctrl-d keystroke listeners
      // to open debug window
      KeyStroke keyStroke1 = KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.CTRL_MASK | ActionEvent.ALT_MASK);
      // Ctrl+Alt+D and Ctrl+D map to one action key, and WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes
      // them fire wherever focus sits inside this panel.
      getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke1, "ViewLog");
      KeyStroke keyStroke2 = KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.CTRL_MASK);
      getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke2, "ViewLog");
      
      @SuppressWarnings("serial")
	  Action getLog = new AbstractAction() {
         public void actionPerformed(ActionEvent e){
            // Fetched lazily and cached so that shutdown can dispose of it and destroy it.
            if(debugWindow == null) {
            	debugWindow = DebugWindow.getInstance();
            
            }
            debugWindow.display();
          }
       };
      
      getActionMap().put("ViewLog", getLog);
      
      // install ctrl-alt-l and ctrl-l keystroke listeners
      // to open look and feel window
      KeyStroke keyStroke3 = KeyStroke.getKeyStroke(KeyEvent.VK_L, ActionEvent.CTRL_MASK | ActionEvent.ALT_MASK);
      // Same arrangement for the look-and-feel window, on Ctrl+Alt+L and Ctrl+L.
      getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke3, "viewLF");
      KeyStroke keyStroke4 = KeyStroke.getKeyStroke(KeyEvent.VK_L, ActionEvent.CTRL_MASK);
      getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke4, "viewLF");
      @SuppressWarnings("serial")
	  Action lfProps = new AbstractAction() {
         public void actionPerformed(ActionEvent e){
            if(lfWindow == null) {
            	lfWindow = LookFeelProperties.getInstance();
            }
            lfWindow.display();
          }
       };
      getActionMap().put("viewLF", lfProps);
   }
    
   /**
    * This activates the panel, sets all options and starts the RollCall Comms Lib
    */
   public void activate(String primaryIp, String primaryPort, String secondaryIp, String secondaryPort, 
                        boolean themeable, String autoConnect, String inSaveFile, String inRestoreFile ) {
   
      // add necessary listeners
      networkTree.addListener(networkTreeListener);
      // These registrations, together with the selection listener, are exactly the ones shutdown
      // removes.
      displayManager.addListener(displayManagerListener);
      connectedList.addListener(unitListListener);
      connectedList.addListSelectionListener(this);
      networkBuilder.addListener(networkBuilderListener);
   
      // restore divider locations and add change listeners
      outerSplitPane.setDividerLocation(configuration.getOuterDividerLocation());
      // The saved location is applied before this listener is added, so restoring it does not save
      // it again. The listener saves only at normal size, and entering full screen sets
      // displaySize first, so its move of the divider to 0 is never stored.
      outerSplitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
         public void propertyChange(PropertyChangeEvent evt) {
            if (displaySize == TemplateDisplayManager.SIZE_NORMAL) {
               configuration.setOuterDividerLocation((Integer)evt.getNewValue());
            }
         }
      });
      
      innerSplitPane.setDividerLocation(configuration.getInnerDividerLocation());
      // The inner divider is saved on every move.
      innerSplitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
         public void propertyChange(PropertyChangeEvent evt) {
            configuration.setInnerDividerLocation((Integer)evt.getNewValue());
         }
      });
      
      // simulate swapping of network and unit panes if required
      if (configuration.getInnerDividerOrder() == 1) {
         // Order 1 means swapped, as SwapButton stores it. Clicking the hidden second button runs
         // the swap listener, which also writes the order back.
         swapButton2.doClick();
      }

      // save startup options defined on command line
      autoConnectAddress = autoConnect;
      // Kept for the first ipSessionConnected, which runs the auto connect or the auto save.
      saveFile = inSaveFile;
      restoreFile = inRestoreFile;
      themable = themeable;
      
      // set rc config from configuration dialog
      JRPDLL.getRPDLL().setClientID(CLIENT_ID);
      // Client identity and comms settings are pushed to the library and the client classes before
      // any connection below is built.
      JRPDLL.getRPDLL().setClientName(configuration.getClientName());
      JRPDLL.getRPDLL().setClientVersion(Utility.convertSoftVersionToJRCVersion(Main.getSoftwareVersion()));
      JRPDLL.getRPDLL().setWideArea(configuration.getWideArea());
      JRPDLL.getRPDLL().setIamEnabled(configuration.getSendIams());
      MapClient.setKeepaliveInterval(configuration.getNetworkKeepaliveInterval());
      MapClient.setKeepaliveRetries(configuration.getNetworkKeepaliveRetries());
      MapClient.setKeepaliveTimeout(configuration.getNetworkKeepaliveTimeout());
      FileClient.setMaxBlockSize(configuration.getMaxBlockSize());
      
      // set other internal defaults
      displayManager.setThemable(themeable);
      // Zoom capability and zoom level come from configuration.
      displayManager.setZoomable(configuration.isZoomEnabled());
      displayManager.changeZoom(configuration.getZoom());
    
      // set and sync connect options with configuration
      connectOptions.setFastMenus(configuration.getFastMenus());
      connectOptions.setUserLevel(configuration.getUserLevel());
      // Account type 1 is set only in persistent mode; otherwise it keeps the value ConnectOptions
      // was created with.
      if (configuration.isPersistentMode()) {
         connectOptions.setAccountType(1);
      }
      connectOptions.setTemplateSource(configuration.getTemplateSource());
      connectOptions.setMenuSource(configuration.getMenuSource());
      
      // setup view options
      connectedList.setShowConnectedUserLevel(configuration.isShowConnectedUserLevel());
      networkTree.setShowSlot(configuration.isShowSlot());
      networkTree.setShowAddress(configuration.isShowAddress());
      networkTree.setShowType(configuration.isShowType());
      networkTree.setShowVersion(configuration.isShowVersion());
      
      // disable network toolbar - will be enabled when we have a successful comms connection
      networkToolBar.setEnabled(false);
      
      // if redundant addresses were given, store them as a redundant pair
      if (primaryIp != null && secondaryIp != null) {
         // A command-line redundant pair is saved, so that createRollCallIpConnection can later
         // look up either partner.
         IpAddress primary = new IpAddress(primaryIp, primaryPort);
         IpAddress secondary = new IpAddress(secondaryIp, secondaryPort);
         configuration.setRedundantAddress(primary, secondary);
      }
      
      // attempt to connect to the RollCall Network using previous settings
      IpAddress defaultAddress = primaryIp == null ? configuration.getIpAddress()
            : new IpAddress(primaryIp, primaryPort);
      
      // Serial is used only when configuration says serial and no primary IP came from the command
      // line; any command-line IP forces an IP connection, and without one the configured address
      // is used.
      if (configuration.getSerial() && primaryIp == null) {
         createRollCallSerialConnection(configuration.getComPort(), configuration.getBaudRate());
      } else {
         createRollCallIpConnection(defaultAddress);
      }
      
      // show the unit database dialog if the database check requires it
      SwingUtilities.invokeLater(new Runnable() {
         // Queued on the event queue, so the dialog opens after activate returns; it is shown only
         // when checkDatabase asks for it.
         public void run() {
            UnitDatabaseDialog udb = new UnitDatabaseDialog(owner);
            if (udb.checkDatabase()) {
               udb.setVisible(true);
            }
         }
      });
      
   }
   
   /** 
    * Called when Utility used with autoconnect parameter and RollCall IP network connected
    *  @param autoConnect the RollCallAddress in string format, value is null if not used
    */
   public void autoConnect(String autoConnect, String restoreFile) {
      // Expects net:unit:port in hexadecimal. For example, 1A:3:F gives net 26, unit 3 and port
      // 15. Any other form shows an error dialog, and null does nothing.
      if (autoConnect != null) {
         String[] sa = autoConnect.split(":");
         if (sa.length == 3) {
            try {
               int net,unit,port;
               net = Integer.parseInt(sa[0], 16);
               unit = Integer.parseInt(sa[1], 16);
               port = Integer.parseInt(sa[2], 16);
               JAddress address = new JAddress(net,unit,port);
               // Goes through directConnect, which may create the unit and which restores
               // restoreFile once the connection succeeds.
               directConnect(address, restoreFile);
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(null, "This is not a proper RollCallAddress - " + autoConnect, "Auto Connect", JOptionPane.ERROR_MESSAGE);
            }
         } else {
          JOptionPane.showMessageDialog(null, "This is not a proper RollCallAddress - " + autoConnect, "Auto Connect", JOptionPane.ERROR_MESSAGE);
         }
      }
   }
   
   /** 
    * Occurs when Utility starts up with a parameter of auto connect and save
    *  @param autoConnect the RollCallAddress in string format, value is null if not used
    */
   public void autoSave(String autoConnect, String saveFile) {
      // Connects only when needed, writes a backup, then disconnects any connection it opened
      // itself. A bad address or any network failure ends it silently with no dialog, unlike
      // autoConnect.
      if (autoConnect == null || saveFile == null) {
         return;
      } else {
         String[] sa = autoConnect.split(":");
         if (sa == null || sa.length != 3) {
            return;
         }
         int net,unitNumber,portNumber;
         JAddress address;
         try {
            net = Integer.parseInt(sa[0], 16);
            unitNumber = Integer.parseInt(sa[1], 16);
            portNumber = Integer.parseInt(sa[2], 16);
            address = new JAddress(net,unitNumber,portNumber);
         } catch (NumberFormatException e) {
            return;
         }
         
         boolean created = false;
         // An existing user connection is reused and created stays false, so that connection is
         // left open afterwards.
         RollCallElement unit = connectedList.getExistingConnection(address);
         if (unit == null) {
            // The unit is looked up in the connected list first, then in the network tree, and
            // only then through an id query to the unit itself.
            unit = networkTree.findNode(address);
            if (unit == null) {
               // if unit doesn't exist in connected list or network tree,
               // get the serial/name data via RollCall IP
               JRCIdStr idData = null;
               try {
                  idData = JRPImplicitSession.getIdStr(address);
               } catch (NetworkException e) {
                  return;
               } catch (InterruptedException e) {
                  return;
               }
               unit = new RollCallElement(address, idData, null);
            }
            // A unit taken from the tree may not yet have a client or a backup manager; both are
            // created here.
            if (unit.getControlMenuClient() == null) {
               unit.setControlMenuClient(new ControlMenuClient(unit));
            }
            if (unit.getBackupManager() == null) {
               // create backup manager and load menus, cached under the unit's timestamp as the
               // connection cached them
               String timestamp;
               try {
                  timestamp = unit.getTimestamp();
               } catch (InterruptedException e) {
                  return;
               }
               // The backup manager is built from the cached template and menus for this unit,
               // command set, user level and timestamp; a missing menu cache becomes an empty
               // tree.
               TemplateDocument doc = TemplateCacher.getInstance().readTemplate(unit.getUnitID(), 
                     unit.getCmdSet(), connectOptions.getUserLevel(), timestamp);
               
               Vector data = MenuCacher.getInstance().readMenus(unit.getUnitID(), unit.getCmdSet(), 
                     connectOptions.getUserLevel(), timestamp);
               if (data == null) {
                  data = new Vector();
               }
               MenuTree tree = new MenuTree(data);
               unit.setBackupManager(new BackupManager(unit, doc, tree));
            }
            // Marked as created before connecting, so the disconnect after the save runs only for
            // connections this method opened; a failed connect returns before anything is saved.
            created = true;
            try {
               unit.getControlMenuClient().connect(connectOptions.getUserLevel());
            } catch (NetworkException e) {
               return;
            } catch (InterruptedException e) {
               return;
            }
         }
           
         // write backup file
         if (saveFile.equalsIgnoreCase("default")) {
            // The literal default, in any letter case, leaves the file choice to SaveDialog; any
            // other value is the target path.
            new SaveDialog(owner, unit, SaveDialog.AUTOCLOSE_ON_SUCCESS);
         } else {
            new SaveDialog(owner, unit, saveFile, SaveDialog.AUTOCLOSE_ON_SUCCESS);
         }
         
         // if unit wasn't already connected to user, disconnect
         if (created) {
            unit.getControlMenuClient().disconnect();
         }
            
      }
   }
   
   /** Returns filename of currently selected unit
    *
    */
   public String saveCurrentUnit() {
      // Returns the file written for the selected unit, or null when no unit is selected or
      // SaveDialog reports that no file was written.
      RollCallElement unit = connectedList.getSelectedValue();
      if (unit == null) {
         return null;
      } else {
         SaveDialog sd = new SaveDialog(owner, unit, SaveDialog.AUTOCLOSE_ON_SUCCESS);
         if (sd.isFileWritten()) {
            return unit.getBackupManager().getLastSavedFile();
         }
      }
      return null;
   }
   
   public void shutdown() {
      // The flag is raised first so that callbacks from the makers aborted below return early.
      shutdownInProgress = true;
      if (debugWindow != null) debugWindow.dispose();
      // Removes the same listener objects that activate added.
      networkTree.removeListener(networkTreeListener);
      displayManager.removeListener(displayManagerListener);
      connectedList.removeListener(unitListListener);
      connectedList.removeListSelectionListener(this);
      networkBuilder.removeListener(networkBuilderListener);
      
      statusBar.setActive(false);
      
      // if any pending connections destroy them
      if (! connectionMakers.isEmpty()) {
         // Pending connections are aborted, and the method then waits 2000 ms before it
         // disconnects any units.
         for (ConnectionMaker cm:connectionMakers.values()) {
            cm.abort();
         }
         Utility.sleep(2000);
      }
      
      // remove all connected units
      for (RollCallElement unit:connectedList.getConnectedUnits()) {
         // For each unit the panels are destroyed, the client disconnected, the list and tree
         // updated and the client cleared; the display closes everything afterwards.
         for (TemplatePanel tp:unit.getTemplatePanels()) {
            tp.destroy();
         }
         unit.removeTemplatePanels();
         unit.getControlMenuClient().disconnect();
         connectedList.disconnected(unit);
         networkTree.disconnected(unit);
         unit.setControlMenuClient(null);
      }
     
      displayManager.closeAll();
      
      networkTree.closeNetwork();

      if (debugWindow != null) {
         debugWindow.destroy();
      }
      
      if (commsWindow != null) {
         commsWindow.destroy();
      }
      
      // The running network log is static and is destroyed last, when one exists.
      if (NetworkLog.runningLog != null) NetworkLog.runningLog.destroy();
   
   }
   
   // ListSelectionListener methods
   
   public void valueChanged(ListSelectionEvent e) {
      // The unit buttons act on a single selected unit: with zero or two units selected they are
      // disabled, with exactly one they are enabled.
      unitToolBar.enableButtons(connectedList.getSelectedIndices().length == 1);
   }
   
   // ConnectionMakerListener methods
      
   public void disconnectUnit(RollCallElement unit) {
      disconnect(unit);
   }
   
   /**
    * Called when a pending connection is cancelled. The address leaves connectingUnits at once, so
    * directConnect can retry it, while the map, panel, client and tree changes run later on the
    * event queue.
    */
   public void cancel(final ConnectionMaker source, final RollCallElement unit) {
      if (shutdownInProgress) {
         return;
      }
      connectingUnits.remove(unit.getJAddress().toString());
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            connectionMakers.remove(unit);
            displayManager.closeConnectionPanel(source);
            unit.setControlMenuClient(null);
            networkTree.disconnected(unit);
         }
      });
   }
   
   /**
    * Same as cancel, except that the display shows a failure for the unit instead of closing its
    * connection panel.
    */
   public void fail(final RollCallElement unit) {
      if (shutdownInProgress) {
         return;
      }
      connectingUnits.remove(unit.getJAddress().toString());
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            connectionMakers.remove(unit);
            displayManager.connectionFailed(unit);
            unit.setControlMenuClient(null);
            networkTree.disconnected(unit);
         }
      });
   }
   
   /**
    * Unlike cancel and fail, the display work runs directly in the caller, before the address
    * leaves connectingUnits.
    */
   public void success(RollCallElement unit, TemplatePanel tp) {
      if (shutdownInProgress) {
         return;
      }
      displayTemplate(unit, tp);
      connectingUnits.remove(unit.getJAddress().toString());
   }
   
   /**
    * Adds a template to the display and updates all other components to free up the connection maker
    *  @param unit the unit which is having a template added
    *  @param panel the template panel to add
    */
   private void displayTemplate(RollCallElement unit, TemplatePanel panel) {
      // Removing the maker first marks the connection as complete. The panel is then registered
      // with the unit, the display, the tree, the list and the window selector.
      connectionMakers.remove(unit);
      
      panel.showCommandNumbers(configuration.isShowCommandNumbers());
      
      unit.addTemplatePanel(panel);
      displayManager.displayTemplatePanel(unit, panel);
      networkTree.connected(unit);
      connectedList.connected(unit);
      windowSelector.addPanel(panel);
      windowSelector.setSelectedPanel(panel);
      
      // The connected list starts listening to the unit's control menu client; disconnect and
      // templatePanelClosed remove that listener again.
      unit.getControlMenuClient().addControlMenuListener(connectedList);
   }
   
   // DisplayOptionsListener methods
   
   public void changeZoom(double zoom) {
      displayManager.changeZoom(zoom);
   }
   
   public void changeZoomEnabled(boolean enabled) {
      displayManager.setZoomable(enabled);
   }
   
   public void changeNetworkDisplay() {
      networkTree.updateUI();
   }

   public void changeShowConnectedUserLevel(boolean show) {
      connectedList.setShowConnectedUserLevel(show);
   }

   public void changeShowCommandNumbers(boolean show) {
      connectedList.showCommandNumbers(show);
   }
   
   // PRIVATE METHODS
   
   /**
    * Disconnects both floating and docked units
    *  @param unit the unit to disconnect
    */
   private synchronized void disconnect(RollCallElement unit) {
      // Synchronized on this panel, so two disconnect calls run one after the other. A null unit
      // does nothing, which lets the disconnect button work with no selection.
      if (unit == null) {
         return;
      }
      
      // Panels are destroyed before the client disconnects; the panel list may be null.
      ArrayList<TemplatePanel> panels = unit.getTemplatePanels();
      
      if(panels != null) {
    	  for(TemplatePanel p : panels) {
    		  p.destroy();
    	  }
    	  unit.removeTemplatePanels();
      }
      
      // The client may already be gone, for example after a failed connection cleared it.
      if(unit.getControlMenuClient() != null) {
         unit.getControlMenuClient().disconnect();
         unit.getControlMenuClient().removeControlMenuListener(connectedList);
         unit.setControlMenuClient(null);
      }
      
      // Once the unit has been removed everywhere, the selection follows whatever the display
      // manager now shows.
      displayManager.close(unit);
      networkTree.disconnected(unit);
      connectedList.disconnected(unit);
      windowSelector.removeUnit(unit);
      RollCallElement current = displayManager.getSelectedUnit();
      
      // If the newly shown unit is still connected, it is selected in the list and its template in
      // the window selector; otherwise the list selection is cleared.
      if (connectedList.hasConnection(current)) {
         connectedList.select(current);
         windowSelector.setSelectedPanel(displayManager.getSelectedTemplate());
      } else {
         connectedList.clearSelection();   
      }
      networkTree.select(current);
      System.gc();
   }
   
   /**
    * Disconnects all units both floating and docked
    */
   private void disconnectAll() {
      // Used when the network session ends and by Disconnect All; owner must be set, because the
      // cursor is changed on it.
      logger.debug("Disconnect All: \n");
      owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      
      
      // if any pending connections destroy them
      if (! connectionMakers.isEmpty()) {
         // Pending makers are aborted and their units reset in the tree, then the map is emptied
         // and the method waits 1000 ms.
         for (ConnectionMaker cm:connectionMakers.values()) {
            cm.abort();
         }
         for (RollCallElement elem:connectionMakers.keySet()) {
            networkTree.disconnected(elem);
         }
         connectionMakers.clear();
         Utility.sleep(1000);
      }
      
      // remove all connected units
      for (RollCallElement unit:connectedList.getConnectedUnits()) {
         // Connected units lose their panels and clients one at a time; the list, display and
         // selector are then cleared with single calls.
         logger.info("Disconnecting unit: " + unit.getAddress());
         for (TemplatePanel tp:unit.getTemplatePanels()) {
            tp.destroy();
         }
         unit.removeTemplatePanels();
         unit.getControlMenuClient().disconnect();
         unit.setControlMenuClient(null);
         networkTree.disconnected(unit);
      }
      connectedList.disconnectedAll();
      displayManager.closeAll();
      windowSelector.removeAllPanels();
      owner.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      
      System.gc();

   }

   
   /**
    * Opens a duplicate template panel for a connected unit
    */
   private void duplicate(RollCallElement unit) {
      // Only connected units are duplicated. The first template panel is cloned and bound to the
      // same control menu client with a new transmitter, then shown and selected like a new
      // connection.
      if (connectedList.hasConnection(unit)) {
         owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         TemplatePanel tp = unit.getTemplatePanel().clone();
         tp.showCommandNumbers(configuration.isShowCommandNumbers());
         tp.bind(unit.getControlMenuClient(), new ControlTransmitter(owner, unit.getControlMenuClient()));
         tp.initializeFirstPage();
         unit.addTemplatePanel(tp);
         displayManager.displayTemplatePanel(unit, tp);
         displayManager.selectTemplatePanel(tp);
         windowSelector.addPanel(tp);
         windowSelector.setSelectedPanel(tp);
         owner.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
   }
   
   /**
    * Directly connects to a unit via RollCall IP
    *  @param address RollCallAddress of unit to connect to
    *  @param restoreFile backup filename to automatically restore on successful connection
    */
   private void directConnect(JAddress address, String restoreFile) {
      // Ignores an address that is already connecting and brings an existing connection to the
      // front; otherwise it starts a ConnectionMaker, adding an auto-restore listener when
      // restoreFile is given.
      logger.debug("directConnect: " + address);
      RollCallElement unit;
      
      // connectingUnits holds address strings, so a second request for the same address is dropped
      // while the first is still running.
      if (connectingUnits.contains(address.toString())) {
         return;
      }
      
      unit = connectedList.getExistingConnection(address);
      
      if (unit != null) {
         // retrieve and select existing connection
         displayManager.select(unit);
         connectedList.select(unit);
         windowSelector.setSelectedPanel(displayManager.getSelectedTemplate());
         return;
      }
      
      // A tree node is used as it is; only an unknown address goes through the id query and the
      // probe connection below.
      unit = networkTree.findNode(address);

      if (unit == null) {
         
         // if unit doesn't exist in connected list or network tree,
         // get the serial/name data via RollCall IP
         JRCIdStr idData = null;
         // A network error reports the unit as not found and stops.
         try {
            idData = JRPImplicitSession.getIdStr(address);
         } catch (NetworkException e) {
        	 new MessageDialog(owner, "ERROR", "Unit not found at that address", e.getMessage()); 
             return;
         } catch (InterruptedException e) {}
         unit = new RollCallElement(address, idData, null);
         unit.setControlMenuClient(new ControlMenuClient(unit));
         
         // set user level and attempt connection to the unit
         try {
            // Probe connection at the current user level. A busy unit prompts for a remote
            // disconnect: Cancel or closing the prompt stops, and a failed clear session reports
            // an error and stops. In every case the finally block disconnects the probe before the
            // ConnectionMaker connects.
            unit.getControlMenuClient().connect(connectOptions.getUserLevel());
         } catch (NetworkException e) {
            if (e.getErrorCode() == JRPDLL.ERRORCODEBUSY) {
               String message = "The unit is currently busy. Do you wish to do a remote disconnect?\nThis action will disconnect another user from the unit";
               final Object[] options = {"OK", "Cancel"};
               int response = JOptionPane.showOptionDialog(owner, message, "Busy Unit", 
                     JOptionPane.DEFAULT_OPTION,JOptionPane.PLAIN_MESSAGE, null, options, options[1]);
               if (response != 0) {
                  return;
               }
               try {
                  if (!JRPImplicitSession.sendClearSession(unit.getJAddress(), 3, 2)) {
                	  new MessageDialog(owner, "ERROR", "The remote disconnect failed", null);
                     return;
                  }
               } catch (InterruptedException e1) {
              }
           }
        } catch (InterruptedException e) {
        } finally {
           unit.getControlMenuClient().disconnect();
        }
      }
      
      // attempt to retrieve template and menus from backend, in order of selected preference
      if (unit.getControlMenuClient() == null) {
         // A tree node may not have a client yet.
         unit.setControlMenuClient(new ControlMenuClient(unit));
      }
      
      // The unit takes the shared user level. Unlike unitConnect, no connect options dialog is
      // offered, and the shared options are passed on unchanged.
      unit.setUserLevel(connectOptions.getUserLevel());
      
      ConnectionMaker connectionMaker = new ConnectionMaker(owner);
      connectionMaker.addListener(this);
      
      // if a restore filename was passed to function, auto restore it on success
      if (restoreFile != null) {
         // This extra listener acts only on success, where it runs the auto restore.
         connectionMaker.addListener(new ConnectionMakerListener() {
            public void cancel(ConnectionMaker source, RollCallElement unit) {}
            public void fail(RollCallElement unit) {}
            public void success(RollCallElement unit, TemplatePanel tp) {
               new RestoreDialog(owner, unit, restoreFile, RestoreDialog.AUTOCLOSE_ON_SUCCESS);
            }    
         });
      }
         
      // The connection panel and both tracking collections are set up before createConnection
      // starts, so callbacks from the maker find the entries they remove.
      displayManager.displayConnectionPanel(unit, connectionMaker);
      connectionMakers.put(unit, connectionMaker);
      connectingUnits.add(address.toString());
      connectionMaker.createConnection(unit, connectOptions);
      
   }

									   
   /**
    * Attempts to build a network and start the network map server
    */
   private void buildNetwork() {
      // Changing network is refused while an IP session has operations in progress.
      if (networkBuilder.hasIPConnection() && 
            NetworkOperationsManager.getInstance().getOperationsCount() > 0) {
         OptionDialog dlg = new OptionDialog(owner, "Cannot change Network", Dialog.ModalityType.APPLICATION_MODAL);
         dlg.showMessage("There are network operations currently in progress", JOptionPane.WARNING_MESSAGE, 5000);
         return;
      }
      BuildNetworkDialog bnd = new BuildNetworkDialog(owner, configuration.getIpAddresses());
      if (bnd.isCancelled()) {
         return;
      }

      // Every network build disables the restore-snapshot button; taking a new snapshot enables it
      // again.
      restoreSnapshotButton.setEnabled(false);

      // With an open IP session everything is torn down first: pending makers are aborted and
      // reset in the list and the tree, connected units lose their panels and clients, then the
      // list, selector, display and tree network are cleared.
      if (networkBuilder.hasIPConnection()) {
         
         owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         
         // disconnect and remove all connections if user is changing networks
         if (! connectionMakers.isEmpty()) {
            for (ConnectionMaker cm:connectionMakers.values()) {
               cm.abort();
               connectedList.disconnected(cm.getUnit());
               networkTree.disconnected(cm.getUnit());
            }
            connectionMakers.clear();
            Utility.sleep(1000);
         }
         
         // remove all connected units
         for (RollCallElement unit:connectedList.getConnectedUnits()) {
            for (TemplatePanel tp:unit.getTemplatePanels()) {
               tp.destroy();
            }
            unit.removeTemplatePanels();
            unit.getControlMenuClient().disconnect();
            unit.setControlMenuClient(null);
         }
         connectedList.disconnectedAll();
         windowSelector.removeAllPanels();
         displayManager.closeAll();

         networkTree.closeNetwork();
         
         System.gc();
         owner.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
      
      
      
      // build the network using required method
      
      if (bnd.getConnectionMethod() == NetworkBuilder.ConnectionMethod.SERIAL_CONNECTION) {
         // The method chosen in the dialog decides which routine builds the new session.
         createRollCallSerialConnection(bnd.getComPort(), bnd.getBaudRate());
      } else {
         createRollCallIpConnection(bnd.getIpAddress());         
      }   
   }
   
   /**
    * Attempts to build a network and start the network map server
    *  @param inputAddress IP address of remote IP gateway
    */
   private void createRollCallIpConnection(IpAddress inputAddress) {
      // Both connection routines start the same way: the tray and network toolbar show
      // disconnected, the connecting panel replaces the tree, group status is rechecked and the
      // reconnect settings come from configuration.
      SysTray.getInstance().setConnected(false);
      networkToolBar.setEnabled(false);
      networkPanel.remove(treePanel);
      networkPanel.add(connectingPanel, BorderLayout.CENTER);
      revalidate(); repaint();
      groupManager.checkStatus();

      // configure network builder
      networkBuilder.setAutoReconnect(configuration.isAutoReconnect());
      networkBuilder.setAutoReconnectDelay(configuration.getAutoReconnectDelay());
      networkBuilder.setRedundancyEnabled(true);
      networkBuilder.setConnectionMethod(NetworkBuilder.ConnectionMethod.IP_CONNECTION);
 
      // determine redundant address and pass to network builder
      IpAddress secondaryAddress;
      IpAddress primaryAddress;
  
      // If the input address is stored as a primary, its partner becomes the secondary; if it is
      // stored as a secondary, its primary becomes the primary and the input the secondary;
      // otherwise there is no secondary. For a stored pair P and S, entering S gives primary P and
      // secondary S.
      secondaryAddress = configuration.getSecondaryAddress(inputAddress);
      if (secondaryAddress != null) {
         networkBuilder.setPrimaryIpAddress(inputAddress);
         networkBuilder.setSecondaryIpAddress(secondaryAddress);
      } else {
         primaryAddress = configuration.getPrimaryAddress(inputAddress);
         if (primaryAddress != null) {
            networkBuilder.setPrimaryIpAddress(primaryAddress);
            networkBuilder.setSecondaryIpAddress(inputAddress);
         } else {
            networkBuilder.setPrimaryIpAddress(inputAddress);
            networkBuilder.setSecondaryIpAddress(null);
         }
      }
      // The input address becomes the builder's current address; ipSessionConnected later compares
      // the current address with the primary to label the status bar.
      networkBuilder.setIpAddress(inputAddress);
      networkBuilder.buildLocalNetwork();
   }
   
   /**
    * Attempts to build a network over a serial connection and start the network map server
    *  @param comPort serial port to use
    *  @param baudRate baud rate of the serial port
    */
   private void createRollCallSerialConnection(String comPort, String baudRate) {
      SysTray.getInstance().setConnected(false);
      
      networkToolBar.setEnabled(false);
      networkPanel.remove(treePanel);
      networkPanel.add(connectingPanel, BorderLayout.CENTER);
      revalidate(); repaint();
      groupManager.checkStatus();
    
      networkBuilder.setAutoReconnect(configuration.isAutoReconnect());
      networkBuilder.setAutoReconnectDelay(configuration.getAutoReconnectDelay());
      networkBuilder.setRedundancyEnabled(true);
      
      // set up serial connection
      networkBuilder.setConnectionMethod(NetworkBuilder.ConnectionMethod.SERIAL_CONNECTION);
      // Serial builds set no IP addresses, only the port and the baud rate.
      networkBuilder.setComport(comPort);
      networkBuilder.setBaudrate(baudRate);     
      networkBuilder.buildLocalNetwork();
    
   }
   
   
   /*******************************************************************************************
   *
   * UI elements below this point
   *
   *******************************************************************************************/
   
   ///////////////////////////////////////////////////////////////////////
   //
   // Listener instance
   //
   ///////////////////////////////////////////////////////////////////////
   private class NetworkTreeListenerImpl implements NetworkTreeListener {
     /**
      * Starts a connection the user asked for from the tree. It refuses an address already in the
      * connected list or a failed id check, resetting the tree node in both cases, and lets
      * persistent-mode users choose the template and menu sources before a ConnectionMaker takes
      * over.
      */
     public void unitConnect(final RollCallElement unit) {
       logger.debug("unitConnect: " + unit);
       ConnectOptions options;
       
       if (connectedList.hasConnection(unit.getJAddress())) {
	     	 networkTree.disconnected(unit);
	     	 new MessageDialog(owner, "INFORMATION", "This unit already has a connection", unit.getAddress());
	       
	     	return;
       }
       
       // check unit has correct id match
       if (! UnitInfoDialog.confirmUnitID(owner, unit)) {
          networkTree.disconnected(unit);
          return;
       }
       
       // Works on a clone so that per-connection source choices leave the shared options
       // unchanged.
       options = connectOptions.clone();
       if ((configuration.isPersistentMode() || PreferencesDialog.isTemporaryPersistentMode()) 
             && configuration.isShowConnectOptions()) {
          OptionDialog dialog = new OptionDialog(owner, "Connect To Unit " + unit, Dialog.ModalityType.DOCUMENT_MODAL);
          Object[] options2 = new Object[4];
          options2[0] = new OptionDialog.ResponseButton("Default");
          options2[1] = new OptionDialog.ResponseButton("Refresh Template");
          options2[2] = new OptionDialog.ResponseButton("Refresh Menus");
          options2[3] = new OptionDialog.ResponseButton("Refresh Both");
       
          int res = dialog.showOptions("Please select source of Template and Menus", options2, options2[0]);
          // A result of -1 means the dialog was closed and the attempt is dropped; 0 keeps the
          // cloned defaults; 1 refreshes the template from the unit, 2 the menus, and 3 both.
          switch (res) {
             case -1:
                networkTree.disconnected(unit);
                return;
             case 1:
                options.setTemplateSource(ConnectOptions.TEMPLATE_FROM_UNIT);
                options.setMenuSource(ConnectOptions.MENU_FROM_LOCAL_CACHE);
                break;
             case 2:
                options.setTemplateSource(ConnectOptions.TEMPLATE_FROM_LOCAL_CACHE);
                options.setMenuSource(ConnectOptions.MENU_FROM_UNIT);
                break;
             case 3:
                options.setTemplateSource(ConnectOptions.TEMPLATE_FROM_UNIT);
                options.setMenuSource(ConnectOptions.MENU_FROM_UNIT);
                break;
             default:
                break;
          }
       }
       
       // A new client is created every time; unlike directConnect, this path records the attempt
       // only in connectionMakers, not in connectingUnits.
       unit.setControlMenuClient(new ControlMenuClient(unit));
       unit.setUserLevel(connectOptions.getUserLevel());
       ConnectionMaker connectionMaker = new ConnectionMaker(owner);
       connectionMaker.addListener(MainPanel.this);
       displayManager.displayConnectionPanel(unit, connectionMaker);
       displayManager.selectConnectionPanel(connectionMaker);
       connectionMakers.put(unit, connectionMaker);
       // The list and selector selections are cleared while the connection panel is in front.
       connectedList.select(null);
       windowSelector.setSelectedPanel(null);
       connectionMaker.createConnection(unit, options);
     }

     public void openDuplicate(RollCallElement unit) {
       duplicate(unit);
     }

     public void unitDisconnect(RollCallElement unit) {
       logger.debug("unitDisconnect: " + unit);
       disconnect(unit);
     }

     public void unitUpdate(RollCallElement unit) {
       logger.debug("unitUpdate: " + unit);
       connectedList.update(unit);
       displayManager.updateTitle(unit);
     }

     /**
      * A unit that has left the network first loses any pending maker, which is cancelled after
      * its removal from the map, and is then disconnected.
      */
     public void unitDisappeared(RollCallElement unit) {
       logger.debug("unitDisappeared: " + unit);
       if (connectionMakers.containsKey(unit)) {
         connectionMakers.remove(unit).cancel();
       }
       disconnect(unit);
     }

     public void unitSelect(RollCallElement unit) {
       logger.debug("unitSelect: " + unit);
       displayManager.select(unit);
       connectedList.select(unit);
     }
   }
   
   private class TemplateDisplayManagerListenerImpl implements TemplateDisplayManagerListener{
      
      /**
       * A unit shown by a connection panel is not in the connected list, so the list selection is
       * cleared.
       */
      public void connectionPanelSelected(RollCallElement unit) {
        networkTree.select(unit);
        connectedList.clearSelection();
      }
    
      public void templatePanelSelected(RollCallElement unit, TemplatePanel tp) {
        networkTree.select(unit);
        connectedList.select(unit);
        windowSelector.setSelectedPanel(tp);
      }
    
      /**
       * Closing the panel cancels its maker; a null maker is ignored.
       */
      public void connectionPanelClosed(final RollCallElement unit, final ConnectionMaker panel) {
         logger.info("connectionPanelClosed");
        if (panel != null) panel.cancel();
      }
    
      /**
       * The unit stays connected while other panels for it remain on display. When the last one
       * closes, the client is disconnected, the list and tree are updated, and the selection moves
       * to whatever the display now shows, as in disconnect.
       */
      public void templatePanelClosed(RollCallElement unit, TemplatePanel panel) {
         logger.info("templatePanelClosed");
         unit.removeTemplatePanel(panel);
         panel.destroy();
         windowSelector.removePanel(panel);
         
         if (displayManager.hasTemplatesOnDisplay(unit)) {
            return;
         }
         
         // A unit whose client has already been cleared needs nothing more.
         ControlMenuClient client = unit.getControlMenuClient();
         if (client == null) {
            return;
         }
         
         client.disconnect();
         client.removeControlMenuListener(connectedList);
         connectedList.disconnected(unit);
         networkTree.disconnected(unit);
         RollCallElement current = displayManager.getSelectedUnit();
         if (connectedList.hasConnection(current)) {
            connectedList.select(current);
            windowSelector.setSelectedPanel(displayManager.getSelectedTemplate());
         } else {
            connectedList.clearSelection();
         }
         networkTree.select(current);
         
      }  
 
   }
   
   private class ConnectedListListenerImpl implements ConnectedListListener {
      /**
       * A list selection drives the tree, the display and the window selector.
       */
      public void unitSelect(RollCallElement unit) {
         networkTree.select(unit);
         displayManager.select(unit);
         windowSelector.setSelectedPanel(displayManager.getSelectedTemplate());
      }
    
      public void unitStatusChange(RollCallElement unit) {
         
      }
    
      public void unitDisconnect(RollCallElement unit) {
         disconnect(unit);
      }
    
      public void unitLostConnection(RollCallElement unit) {
        disconnect(unit);
      }
    
      public void openDuplicate(RollCallElement unit) {
        duplicate(unit);
      }     
   }
    
   private class NetworkBuilderListenerImpl 
      extends NetworkBuilderAdapter {
      
      // NetworkBuilderListener methods
         
      public void ipSessionTerminated() {
         // Called when the network session ends: everything is disconnected on the event queue,
         // then the tree is replaced by the no-connection panel.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               disconnectAll();
               SysTray.getInstance().setConnected(false);
               statusBar.setNetworkStatus("<html><font color=\"#ff0000\"><font size=\"3\">DISCONNECTED");
               networkToolBar.setEnabled(false);
               connectingLabel.setText("<html><b><font color=\"#ff0000\"><font size=\"5\">No Connection");
               networkPanel.remove(treePanel);
               networkPanel.add(connectingPanel, BorderLayout.CENTER);
               revalidate();
               repaint();
            }
         });
      }

      /**
       * Connection settings are saved on the calling thread before any UI work. The IP address is
       * added to the known list and made current, or the serial port and baud rate are stored, so
       * the next activate reuses them.
       */
      public void ipSessionConnected(final RollCallElement mapServer) {
         if(networkBuilder.getConnectionMethod() == NetworkBuilder.ConnectionMethod.IP_CONNECTION) {
            configuration.addIpAddress(networkBuilder.getIpAddress());
            configuration.setIpAddress(networkBuilder.getIpAddress());
            configuration.setSerial(false);
         } else {
            configuration.setComPort(networkBuilder.getComport());
            configuration.setBaudRate(networkBuilder.getBaudrate());
            configuration.setSerial(true);
         }
         

         // Two runnables are queued in order, so the tree is open and visible before groups are
         // opened or the auto connect runs.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               networkTree.openNetwork(mapServer);
               // Polling and redundancy settings are applied only once the tree has a model.
               if (networkTree.getModel() != null) {
               	networkTree.getModel().setPortPolling(configuration.getPortPolling());
               	networkTree.getModel().setRedundancyChecking(configuration.getRedundancyCheck());
               }
               SysTray.getInstance().setConnected(true);
               networkToolBar.setEnabled(true);
               String redundant = "";
               // The redundancy label appears only for IP with a secondary configured: a current
               // address equal to the primary shows on Primary, any other shows on Secondary.
               if (networkBuilder.getConnectionMethod() == NetworkBuilder.ConnectionMethod.IP_CONNECTION
                     && networkBuilder.getSecondaryIpAddress() != null) {
                  if (networkBuilder.getIpAddress().equals(networkBuilder.getPrimaryIpAddress())) {
                     redundant = " on Primary";
                  } else {
                     redundant = "<b><font color=\"#ff0000\"> on Secondary";
                  }
               }
               statusBar.setNetworkStatus("<html><font size=\"3\">CONNECTED" + redundant);
               networkPanel.remove(connectingPanel);
               networkPanel.add(treePanel, BorderLayout.CENTER);
               revalidate();
               repaint();
            }
         });
         
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               // Groups marked autoconnect are opened when their network address matches the
               // session. For IP this is the current address or, when the current address is a
               // stored secondary, its primary; for serial it is the port name, compared ignoring
               // case.
               groupManager.checkStatus();
               for (Group group:groupManager.getGroups()) {
                  if (!group.isAutoconnect()) {
                     continue;
                  }
                  String netAddress = group.getNetAddress();
                  if (networkBuilder.getConnectionMethod() == NetworkBuilder.ConnectionMethod.IP_CONNECTION) {
                     IpAddress groupIpAddress = new IpAddress(netAddress);
                     IpAddress currentIpAddress = networkBuilder.getIpAddress();
                     if (groupIpAddress.equals(currentIpAddress)) {
                        groupManager.open(group);
                     } else {
                        IpAddress redundantIpAddress = configuration.getPrimaryAddress(currentIpAddress);
                        if (redundantIpAddress != null) {
                           if (groupIpAddress.equals(redundantIpAddress)) {
                              groupManager.open(group);
                           }
                        }
                     }
                  } else {
                     if (netAddress.equalsIgnoreCase(networkBuilder.getComport())) {
                        groupManager.open(group);
                     }
                  }
               }
               // Runs once: an auto save when a save file was given, otherwise an auto connect
               // with the optional restore file. Clearing the address stops later reconnections
               // from repeating it.
               if (autoConnectAddress !=null) {
                  if (saveFile==null) {
                     autoConnect(autoConnectAddress, restoreFile);
                  } else {
                     autoSave(autoConnectAddress, saveFile);
                  }
                  autoConnectAddress=null;
               }
            }
         });
         
         
      }

      /**
       * The builder is retrying. The status shows disconnected, and the tree is swapped out only
       * while it is still displayed, so repeated calls do not add the connecting panel again.
       */
      public void tryingToConnect() {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               SysTray.getInstance().setConnected(false);
               networkToolBar.setEnabled(false);
               statusBar.setNetworkStatus("<html><font color=\"#ff0000\"><font size=\"3\">DISCONNECTED");
               networkToolBar.setEnabled(false);
               if (treePanel.isDisplayable()) {
                  networkPanel.remove(treePanel);
                  networkPanel.add(connectingPanel, BorderLayout.CENTER);
                  revalidate();
                  repaint();
               }
               connectingLabel.setText("<html><font size=\"5\">Trying to Connect...");
               if (networkBuilder.getConnectionMethod() == NetworkBuilder.ConnectionMethod.IP_CONNECTION) {
                  // The Network tab title shows the address or port being tried.
                  connectionTabbedPane.setTitleAt(0, networkBuilder.getIpAddress().toString());
               } else {
                  connectionTabbedPane.setTitleAt(0, networkBuilder.getComport());
               }
            }
         });
      }
      
      /**
       * Only the label changes; the connecting panel is already showing.
       */
      public void failedToConnect() {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               connectingLabel.setText("<html><b><font color=\"#ff0000\"><font size=\"5\">No Connection");
            }
         });
      }
   }
   
   ////////////////////////////////////////////////////////////////////
   //
   // DRAG AND DROP Transfer Handler
   //
   ////////////////////////////////////////////////////////////////////
  
   private class NetworkTransferHandler
      extends TransferHandler {
      /**
       * Drags only ever copy; the tree keeps its nodes.
       */
      public int getSourceActions(JComponent c) {
         return TransferHandler.COPY;
      }
      
      /**
       * Collects the addresses of selected elements marked controllable. With no selection, or
       * none controllable, null is returned and no drag starts.
       */
      protected Transferable createTransferable(JComponent c) {
         final TreePath[] paths = networkTree.getSelectionPaths();
         if (paths == null) {
            return null;
         }
         final UnitTransferData transferData = new UnitTransferData();
         transferData.unitAddresses = new ArrayList<>();
         for (TreePath path:paths) {
            RollCallElement element = (RollCallElement)path.getLastPathComponent();
            if (element.isControllable) {
               transferData.unitAddresses.add(element.getAddress());
            }
         }
         if (transferData.unitAddresses.size() == 0) {
            return null;
         }
         Transferable transferable = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
               return new DataFlavor[] {UnitTransferData.UNIT_FLAVOUR};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
               // Support is judged by representation class, so any flavor whose class is
               // UnitTransferData is accepted.
               return flavor.getRepresentationClass().equals(UnitTransferData.class);
            }
            
            public Object getTransferData(DataFlavor flavor) 
                  throws UnsupportedFlavorException, IOException {
               if (isDataFlavorSupported(flavor)) {
                  return transferData;
               } else {
                  throw new UnsupportedFlavorException(flavor);
               }
            }
         };
         return transferable;
      }
      
      
   }
   
   
   ////////////////////////////////////////////////////////////////////
   //
   // ToolBars and buttons
   //
   ////////////////////////////////////////////////////////////////////
   
   private class UnitToolBar 
      extends JToolBar
    {
      
      /**
       * Last state applied by enableButtons, so repeated calls with the same value skip the loop.
       * It starts true so that the constructor's enableButtons(false) really disables every
       * button.
       */
      private boolean iconsEnabled = true;
      private ToolButton disconnectAllButton;
      private UnitToolBar() {
         super();
         setName("Unit ToolBar");
         setFloatable(true);
         setAlignmentX(JToolBar.LEFT_ALIGNMENT);
         setRollover(true);

         disconnectAllButton = new ToolButton();
         disconnectAllButton.setIcon(IconHandler.createIcon("DisconnectAll.png"));
         disconnectAllButton.setToolTipText("Disconnect All");
         disconnectAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
               String message = "This action will disconnect all units.";
               final Object[] options = {"OK", "Cancel"};
               // OK is index 0; Cancel or closing the dialog returns another value and does
               // nothing.
               int response = JOptionPane.showOptionDialog(owner, message, "Disconnect All", 
                     JOptionPane.DEFAULT_OPTION,JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
               if (response == 0) {
                  disconnectAll();
               }
            }
         });
         add(disconnectAllButton);
         
         
         ToolButton disconnectButton = new ToolButton();
         disconnectButton.setIcon(IconHandler.createIcon("Disconnect.png"));
         disconnectButton.setToolTipText("Disconnect Unit");
         disconnectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
               // Acts on the list selection; disconnect ignores null.
               RollCallElement unit = connectedList.getSelectedValue();
               disconnect(unit);
            }
         });
         add(disconnectButton);
         
         ToolButton unitInfoButton = new ToolButton();
         unitInfoButton.setIcon(IconHandler.createIcon("UnitInfo.png"));
         unitInfoButton.setToolTipText("Unit Information");
         unitInfoButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
               RollCallElement unit = connectedList.getSelectedValue();
               if (unit != null) {
                  new UnitInfoDialog(owner, unit);
               }
            }
         });
         add(unitInfoButton);
         
         
         ToolButton manualViewButton = new ToolButton();
         manualViewButton.setIcon(IconHandler.createIcon("Manual_24.png"));
         manualViewButton.setToolTipText("Unit Manual");
         manualViewButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
               RollCallElement unit = connectedList.getSelectedValue();
               if (unit != null) {
                  // An empty name means no manual is known. A remote source opens the remote path
                  // plus the name in a browser; a local source opens the local path plus the name,
                  // with slashes turned into backslashes when the file separator is not a slash,
                  // so a/b.pdf becomes a\b.pdf.
                  String manual = ManualConverter.getInstance().convert(unit.getUnitID());
                  if (manual.equals("")) {
                     new OptionDialog(owner, "Unit Manual",
                           Dialog.ModalityType.DOCUMENT_MODAL).showMessage("The manual for this device is not available", 
                        JOptionPane.INFORMATION_MESSAGE);
                  } else {
                     try {
                        if (configuration.getManualSource() == Configuration.MANUAL_REMOTE) {
                           Utils.openURLInBrowser(configuration.getManualRemotePath() + manual);
                        } else {
                           if (!File.separator.equals("/")) {
                              manual = manual.replace("/", "\\");
                           }
                           Utils.openFileInApplication(configuration.getManualLocalPath() + manual);
                        }
                     } catch (Exception ex) {
                        // On failure the dialog shows the unit id, the unit type and the manual
                        // name with the error text.
                        String s = "Unit ID: " + unit.getUnitID() + "\n" +
                                   "Unit Type: " + unit.getUnitType() + "\n" +
                                   "Manual name: " + manual + "\n\n" +
                                   ex.getMessage();
                        JOptionPane.showMessageDialog(owner,
                           s,
                           "View Manual Error",
                           JOptionPane.ERROR_MESSAGE);
                     }
                  }
               }
            }
         });
         add(manualViewButton);
         
         ToolButton menusetButton = new ToolButton();
         menusetButton.setIcon(IconHandler.createIcon("Menuset.png"));
         menusetButton.setToolTipText("View Menuset");
         menusetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
               RollCallElement unit = connectedList.getSelectedValue();
               if (unit != null) {
                  new MenuViewWindow(unit); 
               }
            }
         });
         add(menusetButton);
         
         ToolButton duplicateButton = new ToolButton();
         duplicateButton.setIcon(IconHandler.createIcon("Duplicate.png"));
         duplicateButton.setToolTipText("Open Duplicate");
         duplicateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
               RollCallElement unit = connectedList.getSelectedValue();
               if (unit != null) {
                  duplicate(unit);
               }
            }
         });
         add(duplicateButton);
       
         ToolButton saveButton = new ToolButton();
         saveButton.setIcon(IconHandler.createIcon("Save.png"));
         saveButton.setToolTipText("Save");
         saveButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent ev) {
             RollCallElement unit = connectedList.getSelectedValue();
             if (unit == null) {
               return;
             }
             new SaveSelectDialog(owner, unit);
           }
         });
         add(saveButton);
       
         ToolButton restoreButton = new ToolButton();
         restoreButton.setIcon(IconHandler.createIcon("Restore.png"));
         restoreButton.setToolTipText("Restore");
         restoreButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent ev) {
             RollCallElement unit = connectedList.getSelectedValue();
             if (unit == null) {
               return;
             }
             new RestoreSelectDialog(owner, unit, MainPanel.this);
           }
         });
         add(restoreButton);

         ToolButton refreshButton = new ToolButton();
         refreshButton.setIcon(IconHandler.createIcon("Refresh.png"));
         refreshButton.setToolTipText("Refresh Page");
         refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
              RollCallElement unit = connectedList.getSelectedValue();
              if (unit == null) {
                return;
              }
              // Every panel open for the unit, duplicates included, refreshes its current page.
              for (TemplatePanel tp : unit.getTemplatePanels()) {
                 tp.refreshCurrentPage();
              }
              
            }
         });
       
         add(refreshButton);
         // All buttons start disabled until exactly one unit is selected.
         enableButtons(false);
      }
      
      /**
       * Unlike enableButtons, this applies to every button regardless of iconsEnabled.
       */
      public void setEnabled(boolean b) {
         super.setEnabled(b);
         Component[] components = getComponents();
         for (Component component:components) {
            component.setEnabled(b);
         }
      }
      
      public void enableButtons(boolean b) {
         if (iconsEnabled == b) {
           return;
         }
         Component[] components = getComponents();
         for (Component component:components) {
            component.setEnabled(b);
         }
         iconsEnabled = b;
      }
   }
   
   private class NetworkToolBar 
      extends JToolBar   
{
      /**
       * Not floatable, so it stays inside the Network tab.
       */
      public NetworkToolBar() {
         super();
         setName("Network ToolBar");
         setFloatable(false);
         setAlignmentX(JToolBar.LEFT_ALIGNMENT);
         setRollover(true);
         
         ToolButton toolButton = new ToolButton();
         toolButton.setIcon(IconHandler.createIcon("FindAll.png"));
         toolButton.setToolTipText("Discover Network - all units");
         toolButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
               networkTree.expandTree();
            }
         });
         add(toolButton);
         
         toolButton = new ToolButton();
         toolButton.setIcon(IconHandler.createIcon("FindGateways.png"));
         toolButton.setToolTipText("Discover Network - gateways only");
         toolButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
               networkTree.expandTree(false);
            }
         });
         add(toolButton);
       
         toolButton = new ToolButton();
         toolButton.setIcon(IconHandler.createIcon("Expand.png"));
         toolButton.setToolTipText("Expand Tree");
         toolButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
               networkTree.showAllNodesExpanded();
            }
         });
         add(toolButton);
       
         toolButton = new ToolButton();
         toolButton.setIcon(IconHandler.createIcon("Collapse.png"));
         toolButton.setToolTipText("Collapse Tree");
         toolButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
               networkTree.showAllNodesCollapsed();
            }
         });
         add(toolButton);
         
         toolButton = new ToolButton();
         toolButton.setIcon(IconHandler.createIcon("SnapshotSave.png"));
         toolButton.setToolTipText("Create Snapshot of Tree");
         toolButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
               // An existing snapshot is overwritten only after the user confirms.
               if (networkTree.hasSnapshot()) {
                  int n = JOptionPane.showConfirmDialog(owner, "Overwrite current snapshot?", "Create Snapshot of the Network Tree", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                  // No, or closing the dialog, keeps the current snapshot.
                  if (n!=JOptionPane.YES_OPTION) {
                     return;
                  }
               }
               networkTree.takeSnapshot();
               restoreSnapshotButton.setEnabled(true);
            }
         });
         add(toolButton);
         
         restoreSnapshotButton = new ToolButton();
         restoreSnapshotButton.setEnabled(false);
         restoreSnapshotButton.setIcon(IconHandler.createIcon("SnapshotRestore.png"));
         restoreSnapshotButton.setToolTipText("View Snapshot of Tree");
         restoreSnapshotButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
               // The tree is collapsed before the snapshot is restored.
               networkTree.showAllNodesCollapsed();
               networkTree.restoreSnapshot(true);
            }
         });
         add(restoreSnapshotButton);
       
         toolButton = new ToolButton();
         toolButton.setIcon(IconHandler.createIcon("ConnectTo.png"));
         toolButton.setToolTipText("Connect To");
         toolButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
              // Connect To goes through directConnect with no restore file.
              UnitAddressDialog uiDialog = new UnitAddressDialog(owner, "Connect To");
              if (uiDialog.isCancelled()) {
                return;
              }
              directConnect(uiDialog.getJAddress(), null);
            }
         });
         add(toolButton);
      }
      
      /**
       * The restore-snapshot button's state is saved first. Disabling turns every button off, but
       * enabling brings that button back to its saved state, so a toolbar re-enabled before any
       * snapshot exists still has it disabled.
       */
      public void setEnabled(boolean b) {
         super.setEnabled(b);
         boolean rsbenabled = restoreSnapshotButton.isEnabled();
         Component[] components = getComponents();
         for (Component component:components) {
            component.setEnabled(b);
         }
         if (b) {
            restoreSnapshotButton.setEnabled(rsbenabled);
         }
      }
   }
   
    ////////////////////////////////////////////////////////////////////////
   //
   // Template view selector
   //
   ////////////////////////////////////////////////////////////////////////
   
   private class WindowSelector<E>
      extends ExtendedComboBox {
      
      /**
       * Raised around programmatic selection and removal, so the action listener in
       * createTemplateToolbar ignores those changes.
       */
      private boolean adjusting = false;
      
      public WindowSelector() {
      }
      
      /**
       * The selector is visible only while it holds panels.
       */
      public void addPanel(TemplatePanel panel) {
         addItem(panel);
         setVisible(true);
      }
      
      public void removePanel(TemplatePanel panel) {
         // Removing the selected panel moves the selection to another item: programmatic too.
         adjusting = true;
         removeItem(panel);
         adjusting = false;
         setVisible(this.getItemCount() > 0);
      }
      
      public void removeAllPanels() {
         removeAllItems();
         setVisible(false);
      }
      
      /**
       * Walks backwards because each removal shifts the later indices; panels are matched to the
       * unit by identity.
       */
      public void removeUnit(RollCallElement unit) {
         for (int i=getItemCount()-1; i >= 0; i--) {
            TemplatePanel tp = (TemplatePanel)getItemAt(i);
            if (tp.getUnit() == unit) {
               removePanel(tp);
            }
         }
      }
      
      /**
       * Programmatic selection; null clears it.
       */
      public void setSelectedPanel(Object anObject) {
         adjusting = true;
         super.setSelectedItem(anObject);
         adjusting = false;
      }
      
      private boolean isAdjusting() {
         return adjusting;
      }
   }
   
   ////////////////////////////////////////////////////////////////////////////////////////////////
   //
   // Specialised JSeparator for menu separation
   //
   ////////////////////////////////////////////////////////////////////////////////////////////////
   private class MenuSeparator
      extends JSeparator
   {
      private MenuSeparator() {
         super();
         setOpaque(true);
      }
      private MenuSeparator(int orientation) {
         super(orientation);
         setOpaque(true);
      }
   }
   
   ////////////////////////////////////////////////////////////////////////////////////////////////
   //
   // Swap button used to move connection and unit panes
   //
   ///////////////////////////////////////////////////////////////////////////////////////////////
   private class SwapButton
      extends JButton {
      private SwapButton() {
         super();
         setToolTipText("Swap view");
         setIcon(IconHandler.createIcon("VerticalSwap.png"));
         addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
             // Both slots are cleared before the panes are put back in swapped positions, and the
             // saved divider location is then reapplied.
             JPanel top = (JPanel)innerSplitPane.getTopComponent();
             JPanel bottom = (JPanel)innerSplitPane.getBottomComponent();
             innerSplitPane.setTopComponent(null);
             innerSplitPane.setBottomComponent(null);
            
             innerSplitPane.setTopComponent(bottom);
             innerSplitPane.setBottomComponent(top);
             innerSplitPane.setDividerLocation(configuration.getInnerDividerLocation());
            
             // The visible swap button follows the pane now on top. Order 0 is saved when the
             // first button is visible and 1 when the panes are swapped; activate replays 1 at
             // start-up.
             swapButton1.setVisible(!swapButton1.isVisible());
             swapButton2.setVisible(!swapButton2.isVisible());
            
             configuration.setInnerDividerOrder(swapButton1.isVisible() ? 0 : 1);
            
            }
         });
      }
   }
   
   ///////////////////////////////////////////////////////////////////////
   //
   // Action UI instances
   //
   ///////////////////////////////////////////////////////////////////////
   
   private class UnMinimizeAllAction extends AbstractAction {
      UnMinimizeAllAction() {
         super("Un-Minimize All");
         putValue(SHORT_DESCRIPTION, "Un-Minimize All");
         putValue(LARGE_ICON_KEY, IconHandler.createIcon("UnMinimizeAll.png"));
      }
      public void actionPerformed(ActionEvent e) {
         displayManager.unminimizeAll();
      }
  }
   
   private class MinimizeAllAction extends AbstractAction {
      MinimizeAllAction() {
         super("Minimize All");
         putValue(SHORT_DESCRIPTION, "Minimize All");
         putValue(LARGE_ICON_KEY, IconHandler.createIcon("MinimizeAll.png"));
      }
      public void actionPerformed(ActionEvent e) {
         displayManager.minimizeAll();
      }
   }
   
   private class StackAction extends AbstractAction {
      StackAction() {
         super("Stack");
         putValue(SHORT_DESCRIPTION, "Stack");
         putValue(LARGE_ICON_KEY, IconHandler.createIcon("Stack.png"));
      }
      public void actionPerformed(ActionEvent e) {
         displayManager.stack();
      }
   }
   
   private class VTileAction extends AbstractAction {
      VTileAction() {
         super("Tile Vertically");
         putValue(SHORT_DESCRIPTION, "Tile Vertically");
         putValue(LARGE_ICON_KEY, IconHandler.createIcon("TileV.png"));
      }
      public void actionPerformed(ActionEvent e) {
         displayManager.tileVertically();
      }
   }
   
   private class HTileAction extends AbstractAction {
      HTileAction() {
         super("Tile Horizontally");
         putValue(SHORT_DESCRIPTION, "Tile Horizontally");
         putValue(LARGE_ICON_KEY, IconHandler.createIcon("TileH.png"));
      }
      public void actionPerformed(ActionEvent e) {
         displayManager.tileHorizontally();
      }
   }

   private class CascadeAction extends AbstractAction {
      CascadeAction() {
         super("Cascade");
         putValue(SHORT_DESCRIPTION, "Cascade");
         putValue(LARGE_ICON_KEY, IconHandler.createIcon("Cascade.png"));
      }
      public void actionPerformed(ActionEvent e) {
         displayManager.cascade();
      }
   }
   
   private class PreviousTemplateAction extends AbstractAction {
      PreviousTemplateAction() {
         super("Previous Template");
         putValue(SHORT_DESCRIPTION, "Previous");
         putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_MASK));
         putValue(LARGE_ICON_KEY, IconHandler.createIcon("Previous.png"));
      }
      public void actionPerformed(ActionEvent e) {
         displayManager.selectPrevious();
       }
   }
   
   
   private class NextTemplateAction extends AbstractAction {
      NextTemplateAction() {
         super("Next Template");
         putValue(SHORT_DESCRIPTION, "Next");
         putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_MASK));
         putValue(LARGE_ICON_KEY, IconHandler.createIcon("Next.png"));
      }
      public void actionPerformed(ActionEvent e) {
         displayManager.selectNext();
         // Keeps the window selector on the newly selected template.
         windowSelector.setSelectedPanel(displayManager.getSelectedTemplate());
      }
   }
   
   private class TemplateViewAction extends AbstractAction {
      private ToolButton button;
      TemplateViewAction() {
         super("Windowed");
         putValue(LARGE_ICON_KEY, IconHandler.createIcon("ToggleViews.png"));
      }
      public void setButton(ToolButton inButton){
         button = inButton;
      }
      /**
       * The toolbar toggle flips the saved view, and doAction then applies it.
       */
      public void actionPerformed(ActionEvent e) {
         configuration.setShowTabbedView(!configuration.isShowTabbedView());
         doAction();
      }
      /**
       * Applies the saved view. It shows the matching card, tells the display manager, sets the
       * button tooltip to the view a click would switch to, selects the matching radio item, and
       * shows the arrange buttons and enables their actions only in windowed view.
       */
      public void doAction(){
         CardLayout cardLayout = (CardLayout)templateDisplay.getLayout();
         // Invalidated so that the newly shown card is laid out again.
         cardLayout.invalidateLayout(templateDisplay);
         if (configuration.isShowTabbedView()) {
         cardLayout.show(templateDisplay, "TABBED_VIEW");
           displayManager.setCurrentView(TemplateDisplayManager.TABBED_VIEW);
           button.setToolTipText("Windowed View");
           tabbedButton.setSelected(true);
         } else {
            cardLayout.show(templateDisplay, "WINDOWED_VIEW");
            displayManager.setCurrentView(TemplateDisplayManager.WINDOWED_VIEW);
            button.setToolTipText("Tabbed View");
            windowedButton.setSelected(true);
         }
         boolean isEnabled = !configuration.isShowTabbedView();
         cascadeButton.setVisible(isEnabled);
         horizontalButton.setVisible(isEnabled);
         verticalButton.setVisible(isEnabled);
         stackButton.setVisible(isEnabled);
         minimizeButton.setVisible(isEnabled);
         unminimizeButton.setVisible(isEnabled);
         cascadeAction.setEnabled(isEnabled);
        htileAction.setEnabled(isEnabled);
       vtileAction.setEnabled(isEnabled);
        stackAction.setEnabled(isEnabled);
       minimizeAllAction.setEnabled(isEnabled);
        unminimizeAllAction.setEnabled(isEnabled);

        templateDisplay.revalidate();
         templateDisplay.repaint();
      }
      
   }
   
   private class FullScreenAction extends AbstractAction {
      FullScreenAction() {
         super("Full Screen");
         putValue(SHORT_DESCRIPTION, "Full Screen");
         putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.ALT_MASK));
         putValue(LARGE_ICON_KEY, IconHandler.createIcon("ToggleFullscreen.png"));
      }
      /**
       * Entering full screen sets displaySize before moving the divider to 0, so the outer divider
       * listener does not save that 0. Divider width and location are saved for the way back.
       * Floating toolbars stay visible because they live in their own windows; docked toolbars and
       * the status bar are hidden, and the three view toggles are disabled.
       */
      public void actionPerformed(ActionEvent e) {
         if (displaySize == TemplateDisplayManager.SIZE_NORMAL) {
            displaySize = TemplateDisplayManager.SIZE_FULLSCREEN; // full screen
            outerDividerLocation = outerSplitPane.getDividerLocation();
            outerSplitPane.setDividerLocation(0);
            outerDividerSize = outerSplitPane.getDividerSize();
            innerDividerSize = innerSplitPane.getDividerSize();
            outerSplitPane.setDividerSize(0);
            innerSplitPane.setDividerSize(0);
            mainToolBar.setVisible(mainToolBarFloating);
            templateToolBar.setVisible(templateToolBarFloating);
            statusBar.setVisible(false);
            viewMainToolbarAction.setEnabled(false);
            viewTemplateToolbarAction.setEnabled(false);
            viewStatusBarAction.setEnabled(false);
         } else {
            // Leaving full screen restores the saved divider sizes and location and shows the bars
            // according to configuration; the toolbar toggles are re-enabled only for docked
            // toolbars.
            displaySize = TemplateDisplayManager.SIZE_NORMAL; // stop full screen
            outerSplitPane.setDividerLocation(outerDividerLocation);
            outerSplitPane.setDividerSize(outerDividerSize);
            innerSplitPane.setDividerSize(innerDividerSize);
            mainToolBar.setVisible(configuration.isShowMainToolBar());
            templateToolBar.setVisible(configuration.isShowTemplateToolBar());
            statusBar.setVisible(configuration.isShowStatusBar());
            viewMainToolbarAction.setEnabled(!mainToolBarFloating);
            viewTemplateToolbarAction.setEnabled(!templateToolBarFloating);
            viewStatusBarAction.setEnabled(true);
         }
         owner.revalidate();
         owner.repaint();
         // Internal windows are rearranged for the new size only in windowed view.
         if (! configuration.isShowTabbedView()) {
            displayManager.reArrange();
         }
      }
   }
   
   private class ViewStatusBarAction extends AbstractAction {
      ViewStatusBarAction() {
         super("Status Bar");
         putValue(SHORT_DESCRIPTION, "Status Bar");
         putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_MASK));
      }
      public void actionPerformed(ActionEvent e) {
         // The menu item has already toggled its check by the time this runs, so its state is the
         // wanted one; the source must be a JCheckBoxMenuItem, as created in createMenuBar.
         if (((JCheckBoxMenuItem)e.getSource()).isSelected()) {
            add(statusBar, BorderLayout.SOUTH);
            statusBar.setActive(true);
            configuration.setShowStatusBar(true);
         } else {
            remove(statusBar);
            statusBar.setActive(false);
            configuration.setShowStatusBar(false);
         }
         revalidate(); repaint();
      }
   }
   
   private class ViewTemplateToolbarAction extends AbstractAction {
      ViewTemplateToolbarAction() {
         super("Template Toolbar");
         putValue(SHORT_DESCRIPTION, "Template Toolbar");
         putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.ALT_MASK));
      }
      public void actionPerformed(ActionEvent e) {
         // Visibility flips and the result is saved; the menu check item toggles itself.
         templateToolBar.setVisible(!templateToolBar.isVisible());
         configuration.setShowTemplateToolBar(templateToolBar.isVisible());
      }
   }
   
   private class ViewMainToolbarAction extends AbstractAction {
      ViewMainToolbarAction() {
         super("Main Toolbar");
         putValue(SHORT_DESCRIPTION, "Main Toolbar");
         putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.ALT_MASK));
      }
      public void actionPerformed(ActionEvent e) {
         mainToolBar.setVisible(!mainToolBar.isVisible());
         configuration.setShowMainToolBar(mainToolBar.isVisible());
      }
   }
   
   private class AboutAction extends AbstractAction {
      AboutAction() {
         super("About");
         putValue(SHORT_DESCRIPTION, "About");
         putValue(LARGE_ICON_KEY, IconHandler.createIcon("About.png"));
      }
      public void actionPerformed(ActionEvent e) {
         new VersionDialog(owner);
      }
   }
   
   private class ViewManualAction extends AbstractAction {
      ViewManualAction() {
         super("User Manual");
         putValue(SHORT_DESCRIPTION, "View User Manual");
         putValue(LARGE_ICON_KEY, IconHandler.createIcon("Manual.png"));
      }
      /**
       * Tries the web copy of the manual first and opens it only on HTTP 200. Any exception or
       * other response code falls back to a copy stored next to the installed program.
       */
      public void actionPerformed(ActionEvent e) {
         // attempt to open the www copy of the manual in a browser
         int code = 0;
         String webAddress = "http://docs.example/handbooks/CONTROL_AND_SYSTEMS/RollCall/RollCall_Control_Panel_Operation.pdf";
         try {
            URL url = new URL(webAddress);
            HttpURLConnection uc = (HttpURLConnection)url.openConnection();
            code = uc.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
               Utils.openURLInBrowser(url);
               return;
            }
         } catch (Exception ex) {
         }
         
         // failed web open, so attempt to open the installed copy in a pdf viewer
         // - use form property of 0 for remote, 1 for local directory, 2 for local jar, 3 for jar in webstart
         int form = 0;
         String localAddress;
         // Resource URL of Main's own package: a file URL means the classes run from a directory,
         // anything else means they are inside a jar.
         URL url = Main.class.getResource("");
         if (url.getProtocol().equalsIgnoreCase("file")) {
            // running from a local directory 
            localAddress = url.toExternalForm() + "ControlPanelManual.pdf";
            form = 1;
         } else {
            // running from a jar, so locate the folder containing the jar
            String s = url.getPath();
            // The path of a jar URL begins with the jar's own URL, so file: means a local jar and
            // http: a jar loaded over the web; any other prefix leaves form at 0.
            logger.info("Local path: " + s);
            if (s.toLowerCase().startsWith("file:")) {
               form = 2;
            } else if (s.toLowerCase().startsWith("http:")) {
               form = 3;
            }
            // The path of a class inside a jar looks like
            // "file:/opt/app/lib/ctl.jar!/com/dallerio/controlapplet/". Here x finds "jar!" and
            // z is the last slash before it. The cut keeps "file:/opt/app/lib/", the folder that
            // holds the jar. If the path has no "jar!", both indexes are -1 and only the bare file
            // name is left.
            int x, z;
            x = s.indexOf("jar!");
            z = s.lastIndexOf("/", x);
            s = s.substring(0, z+1);
            localAddress = s + "ControlPanelManual.pdf";
         }
         
         logger.info("Form = " + form);
         logger.info("Manual path = " + localAddress);
             
         try {
            url = new URL(localAddress);
            // Web-loaded copies must answer HTTP 200 first. Form 0 opens nothing, so an
            // unrecognised location ends here with only the log lines.
            if (form == 3) {
               HttpURLConnection uc = (HttpURLConnection)url.openConnection();
               code = uc.getResponseCode();
            }
            if (form == 1 || form == 2 || (form == 3 && code == HttpURLConnection.HTTP_OK)) {
               Utils.openURLInBrowser(url);
            }
         } catch (Exception ex) {
            logger.warn("Failed to open the Control Panel manual: " + ex);
         }
         
      }
   }
   
   private class UpgradeHistoryAction extends AbstractAction {
     private UpgradeHistoryAction() {
         super("Upgrade History");
         putValue(LARGE_ICON_KEY, IconHandler.createIcon("SoftwareReleases.png"));
         putValue(SHORT_DESCRIPTION, "View upgrade history");
         setEnabled(true);
      }
      public void actionPerformed(ActionEvent ae) {
         new UpgradeHistoryDialog(owner);
      }
   }

   
   private class UpgradesAction extends AbstractAction {
     private UpgradesAction() {
         super("Upgrades");
         putValue(LARGE_ICON_KEY, IconHandler.createIcon("SoftwareReleases.png"));
         putValue(SHORT_DESCRIPTION, "Import new Upgrades");
         setEnabled(true);
      }
      public void actionPerformed(ActionEvent ae) {
         new SoftwareReleaseDialog(owner);
      }
   }

   private class CommsWindowAction extends AbstractAction {
     private CommsWindowAction() {
         super("Comms Window");
         putValue(LARGE_ICON_KEY, IconHandler.createIcon("Comms.png"));
         putValue(SHORT_DESCRIPTION, "Open Comms Window");
         setEnabled(true);
      }
      public void actionPerformed(ActionEvent ae) {
        // Fetched once and reused; the icons are set again every time the window is shown.
        if(commsWindow == null) {
           commsWindow = CommsWindow.getInstance();
        }
        Utility.setIcon(commsWindow, "ControlBlue16.png", "ControlBlue32.png", "ControlBlue64.png");
        commsWindow.display();
      }
   }
   
   private class NetworkConnectAction extends AbstractAction {
     NetworkConnectAction() {
         super("Network");
         putValue(LARGE_ICON_KEY, IconHandler.createIcon("BuildNetwork.png"));
         putValue(SHORT_DESCRIPTION, "Connect to RollCall Network");
      }
      public void actionPerformed(ActionEvent e) {
         buildNetwork();
      }  
   }
   
   private class DatabaseAction extends AbstractAction {
     DatabaseAction() {
         super("ID Database");
         putValue(SHORT_DESCRIPTION, "Edit ID Database");
         putValue(LARGE_ICON_KEY, IconHandler.createIcon("Database.png"));
      }
      public void actionPerformed(ActionEvent e) {
        // Always shows the database dialog, unlike activate, which shows it only when
        // checkDatabase asks for it.
        UnitDatabaseDialog udb = new UnitDatabaseDialog(owner);
        udb.setVisible(true);
        
      }
      
   }
   
   private class LicensesAction extends AbstractAction {
     LicensesAction() {
         super("Licenses");
         putValue(SHORT_DESCRIPTION, "Edit Licenses");
         putValue(LARGE_ICON_KEY, IconHandler.createIcon("LicenseViewer.png"));
      }
      public void actionPerformed(ActionEvent e) {
        new LicenseManagerDialog(owner);
      }
   }
   
   private class PreferencesAction extends AbstractAction {
     PreferencesAction() {
         super("Preferences");
         putValue(SHORT_DESCRIPTION, "Edit Preferences");
         putValue(LARGE_ICON_KEY, IconHandler.createIcon("Preferences.png"));
      }
      public void actionPerformed(ActionEvent e) {
         // After the preferences dialog returns, the new settings are pushed to the live builder
         // and tree model. With a session up, the reconnect, polling, redundancy and keepalive
         // values take effect at once.
         new PreferencesDialog(owner, connectOptions, MainPanel.this, networkTree);
         if (networkBuilder.hasIPConnection()) {
           networkBuilder.setAutoReconnectDelay(configuration.getAutoReconnectDelay());
           networkBuilder.setAutoReconnect(configuration.isAutoReconnect());
           if (networkTree.getModel() != null) {
           	 networkTree.getModel().setPortPolling(configuration.getPortPolling());
        	     networkTree.getModel().setRedundancyChecking(configuration.getRedundancyCheck());
   	         networkTree.getModel().getMapServer().getMapClient().setKeepAlive(
   	            configuration.getNetworkKeepaliveInterval(), 
   	            configuration.getNetworkKeepaliveRetries(),
   	            configuration.getNetworkKeepaliveTimeout());  
           }
         } else {
           // Without a session only a change to the auto-reconnect setting matters, and switching
           // it on starts a network build immediately.
           networkBuilder.setAutoReconnectDelay(configuration.getAutoReconnectDelay());
           if (configuration.isAutoReconnect() != networkBuilder.isAutoReconnect()) {
             networkBuilder.setAutoReconnect(configuration.isAutoReconnect());
             if (configuration.isAutoReconnect()) {
               networkBuilder.buildLocalNetwork();
             }
           }
         }
      }
      
   }
   
   private class TemplateDemoAction extends AbstractAction {
      TemplateDemoAction() {
         super("Open Demo Template");
         putValue(SHORT_DESCRIPTION, "Open Demo Template");
         putValue(LARGE_ICON_KEY, IconHandler.createIcon("DemoTemplate.png"));
      }
      public void actionPerformed(ActionEvent e) {
         // Each selected template is opened through a short-lived thread that only queues the
         // work, so every open runs on the event queue under its own wait cursor.
         TemplateSelector ts = new TemplateSelector(owner, connectOptions);
          
         for(final TemplateDocument templateDocument : ts.getTemplateDocuments()) {
        	 if(templateDocument == null) continue;
        	 new Thread(new Runnable() {
        		 public void run() {
        			 SwingUtilities.invokeLater(new Runnable() {
        				 public void run() {
        					owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        	            	openDemoTemplate(templateDocument); 
        	            	owner.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        				 }
        	          });
        		 }
        	  }).start();
         }
         
      }
   }
   
   private class ExitAction extends AbstractAction{
      ExitAction() {
         super("Exit");
      }
      public void actionPerformed(ActionEvent e) {
         // As closing the frame does, a permitted shut down ends the program (an applet's host
         // ends its own); timers such as RollCall's I Am timer would otherwise keep it alive.
         if (Main.shutdown() && Main.applet == null) {
            System.exit(0);
         }
      }
   }
  
}
