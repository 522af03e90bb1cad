/*
 * Captures logging events from a local socket into a log file and pages through large log files by
 * reading only the visible lines from disk. Capture runs from StartAction to StopAction:
 * objectReceived formats each event into receiveQ, a Swing Timer drains that queue into
 * messageReceived, and messageReceived writes to comms.log and updates the view. When capture
 * stops, readFile indexes the file's line start offsets into linePointers. displayCurrentText then
 * reads just the window of lines that the separate scroll bar selects. FilterData (Tx/Rx, packet
 * type, address, text) and SearchData each scan the whole file to record line numbers, and both
 * the paging and the search code consult those records. The text area is kept uneditable by a
 * document filter that drops every edit; the normal filter is swapped in only around programmatic
 * changes.
 */
package com.dallerio.controlapplet.ui.menudialogs;

import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.common.DpiScaler;
import com.dallerio.controlapplet.common.ExampleFileFilter;
import com.dallerio.controlapplet.common.IconImages;
import com.dallerio.controlapplet.event.SocketListener;
import com.dallerio.controlapplet.logging.LogSocketReader;
import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.library.io.ExtendedFile;
import com.dallerio.library.io.ExtendedFileInputStream;
import com.dallerio.library.io.ExtendedFileOutputStream;
import com.dallerio.library.ui.filechooser.ExtendedFileChooser;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.net.SocketAppender;
import org.apache.log4j.spi.LoggingEvent;

public class CommsWindow extends JFrame implements SocketListener, IconImages
{
    /**
     * Cap on lines kept in the live capture view; appendLine removes the oldest line once
     * captureDisplayCount goes past this.
     */
    private static final int MAX_LINES          = 100;
    /**
     * Number of leading characters appendLine reads when looking for the end of the oldest live
     * line.
     */
    private static final int MAX_LINE_LENGTH    = 500;
    /**
     * Period in milliseconds of receiveTimer, which drains receiveQ into the view and the capture
     * file.
     */
    private static final int RECEIVE_DELAY      = 500;
    /**
     * Static, so it is shared by every instance; it is built from the configured product directory
     * when the class loads, and setCommsDirectory replaces it.
     */
    private static String commsDirPath          = Configuration.getInstance().getProductDirectory() + "comms";
    /**
     * Capture file; StartAction truncates it to zero length at the start of each capture, and
     * StopAction reloads it into the paged viewer.
     */
    private static String commsFilePath         = commsDirPath + File.separator + "comms.log";
    private static CommsWindow instance;
    /**
     * StartAction attaches a SocketAppender to this logger and sets it to DEBUG; StopAction sets
     * it to OFF and removes all its appenders.
     */
    private Logger pktTraceLogger               = Logger.getLogger( "UserLogger" );
    /**
     * Non-null only while a capture is running on a valid socket port.
     */
    private LogSocketReader logSocketReader;
    /**
     * Created with 40 rows, but the constructor and ResizeAdapter reset the row count from the
     * viewport height, and that count sets the page size.
     */
    private MyTextArea commsViewer              = new MyTextArea( 40, 80 );
    /**
     * Shows the 1-based file line number beside each line currently displayed.
     */
    private MyTextArea lineNumberViewer         = new MyTextArea( 40, 10 );
    private JLabel status;
    private JScrollBar scrollBar;
    /**
     * Created by startReceiveQueue before the window registers as a listener, and set to null by
     * stopReceiveQueue.
     */
    private ConcurrentLinkedQueue<String> receiveQ;
    private Timer receiveTimer;
    private BufferedWriter commsWriter;
    /**
     * Counts every message written during the current capture; together with unsavedLog it decides
     * whether to prompt for a save.
     */
    private int capturePacketCount;
    /**
     * Counts lines appended to the live view since capture started or live mode was toggled; it
     * drives the MAX_LINES trimming.
     */
    private int captureDisplayCount;
    private boolean showLiveCapture             = false;
    /**
     * Set true only when a capture connects, and cleared by close, by opening a file and by a
     * successful save.
     */
    private boolean unsavedLog                  = false;
    /**
     * Read-only handle on currentFile, shared by displayCurrentText, SearchData and FilterData;
     * readFile closes it and opens a new one.
     */
    private RandomAccessFile raf;
    /**
     * Byte offset of the start of each line; the list index is the 0-based line number used by the
     * scroll bar, the filters and the search. Only lines ending in '\n' get an entry.
     */
    private ArrayList<Long> linePointers        = new ArrayList<Long>();
    private String currentFile;
    /**
     * Index into linePointers of the top displayed line; it equals the scroll bar value after each
     * page load.
     */
    private int firstDisplayedLine              = 0;
    /**
     * Inclusive upper line index requested from displayCurrentText; lines hidden by filters push
     * the actual last line further down.
     */
    private int lastDisplayedLine               = 0;
    public String displayedText                 = null;
    private Action openFileAction               = new OpenFileAction();
    private Action saveFileAction               = new SaveFileAction();
    private Action findAction                   = new FindAction();
    private Action findNextAction               = new FindNextAction();
    private Action findPreviousAction           = new FindPreviousAction();
    private Action onTopAction                  = new OnTopAction();
    private Action liveCaptureAction            = new LiveCaptureAction();
    private Action startAction                  = new StartAction();
    private Action stopAction                   = new StopAction();
    private Action txFilterAction               = new TxFilterAction();
    private Action rxFilterAction               = new RxFilterAction();
    private Action packetFilterAction           = new PacketFilterAction();
    private Action addressFilterAction          = new AddressFilterAction();
    private Action textFilterAction             = new TextFilterAction();
    private Action clearFiltersAction           = new ClearFiltersAction();
    private SearchData searchData               = new SearchData();
    /**
     * True while a search moves the caret, so the caret listener does not treat those moves as a
     * new search start.
     */
    private boolean searching                   = false;
    private String searchString;
    /**
     * Character offset in the displayed page where the next search scan begins.
     */
    private int searchPosition                  = 0;
    /**
     * Offset of the last match in the page, or -1 before any match; when the caret still sits
     * there, the next search steps past it.
     */
    private int matchPosition                   = -1;
    /**
     * Static, so the Tx/Rx display choices carry over to a window rebuilt by getInstance after
     * destroy.
     */
    private static boolean displayTx            = true;
    private static boolean displayRx            = true;
    /**
     * True means packets of that type are shown; PacketFilterAction replaces the array reference
     * with the dialog's result.
     */
    private static boolean[] txPacketFilters    = new boolean[] { true, true, true, true, true, true, true, true,
                                                        true, true, true, true, true, true, true, true, true, true,
                                                        true, true, true, true, true, true, true, true, true, true,
                                                        true, true, true, true, true, true, true, true, true, true,
                                                        true, true, true, true, true, true, true, true, true, true,
                                                        true, true, true, true, true, true, true, true, true, true,
                                                        true, true, true, true, true, true, true, true, true, true,
                                                        true, true, true, true };
    private static boolean[] rxPacketFilters    = new boolean[] { true, true, true, true, true, true, true, true,
                                                        true, true, true, true, true, true, true, true, true, true,
                                                        true, true, true, true, true, true, true, true, true, true,
                                                        true, true, true, true, true, true, true, true, true, true,
                                                        true, true, true, true, true, true, true, true, true, true,
                                                        true, true, true, true, true, true, true, true, true, true,
                                                        true, true, true, true, true, true, true, true, true, true,
                                                        true, true, true, true };
    /**
     * Handed to PacketFilterDialog with the two flag arrays; like them it has 72 entries, and
     * isIncluded indexes the flags by the type number parsed from each line.
     */
    private static final String[] packetNames   = new String[] { "NACK", "ACK", "CALL", "TERM", "GETSTAT", "RETSTAT",
                                                        "GETID", "RETID", "GETFUNC", "RETFUNC", "DISPDATA", "GETFSTAT",
                                                        "RETFSTAT", "RESET", "INVCMD", "BUSY", "SETPARAM", "TIME",
                                                        "FUNCLISTCHG", "GETDEVLIST", "RETDEVINFO", "GETDEVINFO",
                                                        "LOGREQ", "INVSESS", "REALTIME", "WAIT", "CLEARSESS",
                                                        "BKCHNREADY", "KEEPALIVE", "GETLOCDEVMAP", "FUNCSTYLECHG",
                                                        "SETGROUP", "STOPGROUP", "IAM", "SETGRPFUNC", "GETNEXTPKT",
                                                        "REPFCHG", "STOPREPFCHG", "ROUTEERROR", "BLOCKHEADER",
                                                        "STREAMMODE", "STREAMDATA", "FILEDIR", "RETFILEDIR",
                                                        "RAW", "SETUSERLEVEL", "FILEDELETE", "GETTIME",
                                                        "FILERENAME", "LOGDATA", "GETSRVBYNAME", "FILEOPEN",
                                                        "RETFILEOPEN", "FILECLOSE", "GETDISPDATA", "FILEREAD",
                                                        "RETFILEREAD", "FILEWRITE", "SETMULTI", "FILERET",
                                                        "GETDISPCAPS", "RETDISPCAPS", "DRAWBITMAP", "DRAWTEXT",
                                                        "MAKEDIRECTORY", "GETMENUCOUNT", "RETMENUCOUNT", "GETMENUITEM",
                                                        "RETMENUITEM", "GETVALUE", "SETVALUE", "RETVALUE" };
    /**
     * Each entry is either an exact destination address or a "from-to" range; containsAddress
     * compares these as strings.
     */
    private static Vector<String> addressFilters = new Vector<String>();
    /**
     * An empty string means no text filter; any other value keeps only lines containing it.
     */
    private static String textFilter            = "";
    private FilterData filterData               = new FilterData();
    /**
     * The six applied flags are recomputed by each filtersApplied() call, and isIncluded reads
     * them, so filtersApplied must run before lines are tested.
     */
    private boolean txFilterApplied             = false;
    private boolean rxFilterApplied             = false;
    private boolean txPacketFilterApplied       = false;
    private boolean rxPacketFilterApplied       = false;
    private boolean addressFilterApplied        = false;
    private boolean textFilterApplied           = false;


    /**
     * Only later captures use the new path; the constructor has already made the old directory,
     * and the Open and Save actions keep the start folder they took when the window was built.
     */
    public static void setCommsDirectory( String path )
    {
        commsDirPath  = path;
        commsFilePath  = commsDirPath + File.separator + "comms.log";
    }


    /**
     * Builds the window on the first call and returns that same frame until destroy() clears it.
     */
    public static CommsWindow getInstance()
    {
        if ( instance == null )
            instance = new CommsWindow();
        return instance;
    }


    /**
     * Cloning is refused so that getInstance stays the only way to get the window.
     */
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }


    /**
     * Works whether or not the window is already showing; toFront raises it above other windows.
     */
    public void display()
    {
        setVisible( true );
        toFront();
    }


    /**
     * Runs close() and then drops the singleton, so the next getInstance() builds a new window.
     * Cancel in the save prompt keeps both the window and the singleton.
     */
    public void destroy()
    {
        close();
        // close() clears unsavedLog except when the prompt was cancelled, so this test is true
        // only in that case.
        if ( unsavedLog && capturePacketCount > 0 )
            return;
        // With commsViewer null this object can no longer display anything; getInstance builds a
        // fresh one instead.
        commsViewer = null;
        instance = null;
    }


    /**
     * Closing order matters: prompt first, then stop any capture, then close the file handle, then
     * save, then clear state and hide. The window is only hidden, so getInstance returns the same
     * frame until destroy runs.
     */
    private void close()
    {
        int option = JOptionPane.NO_OPTION;
        if ( unsavedLog && capturePacketCount > 0 )
        {
            option = JOptionPane.showConfirmDialog( CommsWindow.this,
                                                    "Do you wish to save the current comms log before closing?",
                                                    "Close Comms Window",
                                                    JOptionPane.YES_NO_CANCEL_OPTION );
            if ( option == JOptionPane.CANCEL_OPTION )
                return;
        }

        // stopAction is enabled only while a capture runs; stopping flushes and closes the writer
        // and reloads the capture file, which opens a new raf.
        if ( stopAction.isEnabled() )
            stopAction.actionPerformed( new ActionEvent( CommsWindow.this, ActionEvent.ACTION_PERFORMED, "Stop" ) );

        // After a stop this closes the handle that readFile just opened.
        if ( raf != null )
        {
            try
            {
                raf.close();
                raf = null;
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
        }

        // The save comes after the stop so it copies a capture file that has been fully flushed
        // and closed; SaveFileAction copies by path and does not use raf.
        if ( option == JOptionPane.YES_OPTION )
            saveFileAction.actionPerformed( new ActionEvent( CommsWindow.this, ActionEvent.ACTION_PERFORMED, "Save" ) );

        commsViewer.clear();
        lineNumberViewer.clear();
        linePointers.clear();
        searchData.clear();
        filterData.clear();
        unsavedLog = false;
        System.gc();
        setVisible( false );
    }


    private CommsWindow()
    {
        // Makes sure the capture directory exists before StartAction opens comms.log inside it.
        File commsDir = new ExtendedFile( commsDirPath );
        if ( ! commsDir.exists() )
            commsDir.mkdirs();

        JPanel pane = new JPanel();
        pane.setLayout( new BorderLayout() );
        JPanel viewPanel = new JPanel();
        viewPanel.setLayout( new BorderLayout() );
        viewPanel.setPreferredSize( new Dimension( 800, 600 ) );

        if ( commsViewer == null )
            commsViewer = new MyTextArea();
        JScrollPane viewPane = new JScrollPane( commsViewer );
        commsViewer.setFont( DpiScaler.scaleFont( new Font( "Lucida Console", Font.PLAIN, 11 ) ) );
        // A click or caret move by the user sets where the next search starts. The searching flag
        // stops the search's own caret moves from resetting the position.
        commsViewer.addCaretListener( new CaretListener()
        {
            public void caretUpdate( CaretEvent e )
            {
                if ( ! searching )
                {
                    searchPosition = commsViewer.getCaretPosition();
                    matchPosition = searchPosition;
                }
            }
        } );

        // The popup offers "Set as filter" and is shown only when some text is selected.
        final PopupMenu popup = new PopupMenu();
        commsViewer.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mousePressed( MouseEvent e )
            {
                maybeShowPopup( e );
            }


            @Override
            public void mouseReleased( MouseEvent e )
            {
                maybeShowPopup( e );
            }


            private void maybeShowPopup( MouseEvent e )
            {
                if ( e.isPopupTrigger() )
                {
                    if ( commsViewer.getSelectedText() != null && !commsViewer.getSelectedText().equals( "" ) )
                        popup.show( e.getComponent(), e.getX(), e.getY() );
                }
            }
        } );

        // The text area holds only one page of lines, so navigation keys are turned into moves of
        // the custom scroll bar, whose listener reloads the page from disk.
        commsViewer.addKeyListener( new KeyAdapter()
        {
            public void keyPressed( KeyEvent e )
            {
                if ( e.isShiftDown() )
                {
                    // Shift+Home and Shift+End jump to the first and last line positions the
                    // scroll bar allows.
                    if ( e.getKeyCode() == KeyEvent.VK_HOME )
                        scrollBar.setValue( 0 );
                    else if ( e.getKeyCode() == KeyEvent.VK_END )
                        scrollBar.setValue( scrollBar.getMaximum() );
                }
                else if ( e.getKeyCode() == KeyEvent.VK_PAGE_DOWN )  // page down
                {
                    // Pages by the current row count; JScrollBar clamps values that fall outside
                    // its range.
                    scrollBar.setValue( scrollBar.getValue() + commsViewer.getRows() );
                }
                else if ( e.getKeyCode() == KeyEvent.VK_PAGE_UP )  // page up
                {
                    scrollBar.setValue( scrollBar.getValue() - commsViewer.getRows() );
                }
                else if ( e.getKeyCode() == KeyEvent.VK_DOWN )
                {
                    try
                    {
                        // When the caret is on or below the last visible row, the view scrolls by
                        // one line. displayCurrentText puts the caret at 0, so it is then moved
                        // back to the start of the same row.
                        int currentLine = commsViewer.getLineOfOffset( commsViewer.getCaretPosition() );
                        int lastVisibleRow = commsViewer.getRows();
                        // A visible horizontal scroll bar covers one row, so the last usable row
                        // is one higher.
                        if ( viewPane.getHorizontalScrollBar().isVisible() )
                            --lastVisibleRow;
                        if ( currentLine >= lastVisibleRow )
                        {
                            scrollBar.setValue( scrollBar.getValue() + 1 );
                            commsViewer.setCaretPosition( commsViewer.getLineStartOffset( currentLine ) );
                        }
                    }
                    catch( BadLocationException e1 )
                    {
                        e1.printStackTrace();
                    }
                }
                else if ( e.getKeyCode() == KeyEvent.VK_UP )
                {
                    try
                    {
                        int currentLine = commsViewer.getLineOfOffset( commsViewer.getCaretPosition() );
                        // Up on the top row scrolls back one line instead of leaving the caret
                        // stuck.
                        if ( currentLine <= 0 )
                        {
                            scrollBar.setValue( scrollBar.getValue() - 1 );
                        }
                    }
                    catch( BadLocationException e1 )
                    {
                        e1.printStackTrace();
                    }
                }
            }
        } );
        // The viewport never scrolls vertically by itself; the separate scrollBar's value is the
        // first file line shown, and each change reloads the page.
        viewPane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER );
        viewPane.setWheelScrollingEnabled( false );
        // Resizing changes how many rows fit, so ResizeAdapter recomputes the page size.
        addComponentListener( new ResizeAdapter( viewPane ) );

        // Its maximum is set to the line count by readFile; until then the JScrollBar default
        // range applies.
        scrollBar = new JScrollBar( JScrollBar.VERTICAL );
        // Each wheel event moves exactly one line, whatever the scroll amount.
        viewPane.addMouseWheelListener( new MouseWheelListener()
        {
            public void mouseWheelMoved( MouseWheelEvent e )
            {
                if ( e.getUnitsToScroll() > 0 )
                    scrollBar.setValue( scrollBar.getValue() + 1 );
                else
                    scrollBar.setValue( scrollBar.getValue() - 1 );
            }
        } );
        scrollBar.addMouseWheelListener( new MouseWheelListener()
        {
            public void mouseWheelMoved( MouseWheelEvent e )
            {
                if ( e.getUnitsToScroll() > 0 )
                    scrollBar.setValue( scrollBar.getValue() + 1 );
                else
                    scrollBar.setValue( scrollBar.getValue() - 1 );
            }
        } );
        scrollBar.addAdjustmentListener( new AdjustmentListener()
        {
            public void adjustmentValueChanged( AdjustmentEvent e )
            {
                // displayCurrentText calls scrollBar.setValue itself, which fires this listener
                // again; the equality check ends that re-entry. Every caller passes
                // firstDisplayedLine, so the second call returns here.
                if ( firstDisplayedLine == e.getValue() )
                    return;
                firstDisplayedLine = e.getValue();
                lastDisplayedLine = e.getValue() + commsViewer.getRows();
                displayCurrentText( firstDisplayedLine, lastDisplayedLine );
            }
        } );

        lineNumberViewer.setFont( DpiScaler.scaleFont( new Font( "Lucida Console", Font.PLAIN, 11 ) ) );
        JScrollPane lineNumberPane = new JScrollPane( lineNumberViewer );
        // Its text is rebuilt with every page, so it needs no vertical scroll bar of its own.
        lineNumberPane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER );

        // filtersChanged and clearFilters keep this label in step with whether any filter is
        // applied.
        status = new JLabel( "Filters OFF" );
        viewPanel.add( scrollBar, BorderLayout.EAST );
        viewPanel.add( viewPane, BorderLayout.CENTER );
        viewPanel.add( lineNumberPane, BorderLayout.WEST );
        viewPanel.add( status, BorderLayout.SOUTH );

        setJMenuBar( createMenuBar() );
        JPanel toolPanel = new JPanel( new BorderLayout() );
        toolPanel.add( createToolBar(), BorderLayout.SOUTH );
        toolPanel.add( createButtonPanel(), BorderLayout.NORTH );
        pane.add( toolPanel, BorderLayout.NORTH );
        pane.add( viewPanel, BorderLayout.CENTER );
        setContentPane( pane );

        // Closing goes through close(), so the user gets the save prompt and Cancel leaves the
        // window open.
        setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
        addWindowListener( new WindowAdapter()
        {
            public void windowClosing( WindowEvent e )
            {
                close();
            }
        } );

        setTitle( "Comms Window" );
        setResizable( true );
        pack();
        setLocationRelativeTo( null );
        // Row count equals the viewport height in pixels divided by the row height, minus one. For
        // example, 560 pixels at 14 pixels per row gives 40 - 1 = 39 rows.
        int rows = (int) viewPane.getViewport().getViewRect().getHeight();
        rows = rows / commsViewer.getRowHeight() - 1;
        commsViewer.setRows( rows );
    }


    /**
     * The menu items share their Action objects with the toolbar and buttons, so the enabling done
     * by StartAction and StopAction reaches every control at once.
     */
    private JMenuBar createMenuBar()
    {
        JMenuBar menuBar = new JMenuBar();

        JMenu fileMenu = new JMenu( "File" );
        fileMenu.add( new JMenuItem( openFileAction ) );
        fileMenu.add( new JMenuItem( saveFileAction ) );
        menuBar.add( fileMenu );

        JMenu searchMenu = new JMenu( "Search" );
        searchMenu.add( new JMenuItem( findAction ) );
        searchMenu.add( new JMenuItem( findNextAction ) );
        searchMenu.add( new JMenuItem( findPreviousAction ) );
        menuBar.add( searchMenu );

        JMenu viewMenu = new JMenu( "View" );
        viewMenu.add( new JCheckBoxMenuItem( onTopAction ) );
        viewMenu.add( new JCheckBoxMenuItem( liveCaptureAction ) );
        menuBar.add( viewMenu );

        JMenu captureMenu = new JMenu( "Capture" );
        captureMenu.add( new JMenuItem( startAction ) );
        captureMenu.add( new JMenuItem( stopAction ) );
        menuBar.add( captureMenu );

        JMenu filtersMenu = new JMenu( "Filters" );
        // JCheckBoxMenuItem follows the action's SELECTED_KEY, so it stays in step with the
        // matching toolbar check box.
        filtersMenu.add( new JCheckBoxMenuItem( txFilterAction ) );
        filtersMenu.add( new JCheckBoxMenuItem( rxFilterAction ) );
        filtersMenu.add( new JMenuItem( packetFilterAction ) );
        filtersMenu.add( new JMenuItem( addressFilterAction ) );
        filtersMenu.add( new JMenuItem( textFilterAction ) );
        filtersMenu.add( new JMenuItem( clearFiltersAction ) );
        menuBar.add( filtersMenu );

        return menuBar;
    }


    /**
     * The toolbar check boxes use the same actions as the Filters menu, so selecting either one
     * updates the other through SELECTED_KEY.
     */
    private JToolBar createToolBar()
    {
        JToolBar toolBar = new JToolBar( "Filters" );
        toolBar.setRollover( true );
        toolBar.setFloatable( false );
        toolBar.add( new JCheckBox( txFilterAction ) );
        toolBar.addSeparator();
        toolBar.add( new JCheckBox( rxFilterAction ) );
        toolBar.addSeparator();
        toolBar.add( new JButton( packetFilterAction ) );
        toolBar.addSeparator();
        toolBar.add( new JButton( addressFilterAction ) );
        toolBar.addSeparator();
        toolBar.add( new JButton( textFilterAction ) );
        toolBar.addSeparator();
        toolBar.add( new JButton( clearFiltersAction ) );
        return toolBar;
    }


    /**
     * The ButtonGroup makes the Start and Stop toggle buttons mutually exclusive.
     */
    private JPanel createButtonPanel()
    {
        JPanel buttonPanel = new InsetPanel( new Insets( 12, 10, 10, 10 ) );
        buttonPanel.setBorder( new BevelBorder( BevelBorder.RAISED ) );
        buttonPanel.setLayout( new BoxLayout( buttonPanel, BoxLayout.X_AXIS ) );

        JToggleButton startButton = new JToggleButton( startAction );
        JToggleButton stopButton = new JToggleButton( stopAction );
        ButtonGroup bg = new ButtonGroup();
        bg.add( startButton );
        bg.add( stopButton );
        buttonPanel.add( startButton );
        buttonPanel.add( Box.createHorizontalStrut( 20 ) );
        buttonPanel.add( stopButton );
        buttonPanel.add( Box.createHorizontalGlue() );

        return buttonPanel;
    }


    private void displayCurrentText( int firstLine, int lastLine )
    {
        StringBuilder sb = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();
        // Limits the request to the indexed lines; the loop condition also stops at the list end
        // when skips push lastLine further.
        if ( lastLine > linePointers.size() )
            lastLine = linePointers.size();
        for ( int i = firstLine; i <= lastLine && i < linePointers.size(); ++i )
        {
            // With no filter applied containsLine accepts every line, so nothing is skipped.
            if ( ! filterData.containsLine( i ) )
            {
                ++lastLine;
                continue;
            }

            try
            {
                raf.seek( linePointers.get( i ) );
                // RandomAccessFile.readLine stops at '\n', '\r' or "\r\n", leaves out the
                // terminator, and turns each byte into one character.
                String line = raf.readLine();
                if ( line != null )
                {
                    sb.append( line + "\n" );
                }
                else
                {
                    sb.append( "\n" );
                }
                // Numbers are added only for the lines shown, so gaps in the column mark lines
                // hidden by filters.
                sb2.append( ( i + 1 ) + "\n" );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
        displayedText = sb.toString();
        // Keeps the scroll bar thumb in line with the page; the adjustment listener returns early
        // because the value equals firstDisplayedLine.
        scrollBar.setValue( firstLine );
        lineNumberViewer.setText( sb2.toString() );
        commsViewer.setText( displayedText );
        // This caret move also resets searchPosition through the caret listener, unless a search
        // is running.
        commsViewer.setCaretPosition( 0 );
    }


    /**
     * The Swing timer runs on the event dispatch thread, so the queued lines reach messageReceived
     * and the text area there. The queue is created before the timer and before StartAction
     * registers the window as a listener.
     */
    private void startReceiveQueue()
    {
        ActionListener listener = new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // Each tick drains the whole queue, so lines are handled in bursts every
                // RECEIVE_DELAY milliseconds.
                while ( true )
                {
                    String s = receiveQ.poll();
                    if ( s == null )
                        return;
                    messageReceived( s );
                }
            }
        };
        receiveQ = new ConcurrentLinkedQueue<String>();
        receiveTimer = new Timer( RECEIVE_DELAY, listener );
        receiveTimer.setRepeats( true );
        receiveTimer.start();
    }


    /**
     * StopAction drains receiveQ before calling this, so no queued line is dropped here.
     */
    private void stopReceiveQueue()
    {
        if ( receiveTimer != null )
        {
            receiveTimer.stop();
            receiveTimer = null;
        }
        receiveQ = null;
    }


    /**
     * Ignores anything that is not a log4j LoggingEvent. It formats the event as time, spaces and
     * " > ", then the message and CRLF. For example, an event at 14:03:07.250 with message M
     * becomes "14:03:07.250    > M\r\n". A new SimpleDateFormat is made each call, so no formatter
     * object is shared.
     */
    public void objectReceived( Object o )
    {
        if( !( o instanceof LoggingEvent ) )
        {
            return;
        }

        LoggingEvent le = (LoggingEvent) o;
        StringBuilder sb = new StringBuilder();

        SimpleDateFormat sdf = new SimpleDateFormat( "HH:mm:ss.SSS" );
        sb.append( sdf.format( new Date( le.timeStamp ) ) );
        sb.append( "   " );
        sb.append( " > " );
        sb.append( le.getMessage() );

        // The line goes to the queue rather than straight to the file or view; the receive timer
        // writes it later.
        receiveQ.add( sb.toString() + "\r\n" );
    }


    /**
     * Writes the line, terminator included, to the capture file. It then either appends the line
     * to the live view or updates the packet count text, so the view never holds the full capture.
     */
    public void messageReceived( String message )
    {
        try
        {
            commsWriter.write( message );
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }

        // Counted even if the write failed, since the exception is only printed.
        ++capturePacketCount;
        if ( showLiveCapture )
        {
            ++captureDisplayCount;
            commsViewer.appendLine( message );
        }
        else
        {
            commsViewer.setText( "Packets captured = " + capturePacketCount );
        }
    }


    /**
     * Lines with "Tx" anywhere count as transmitted and all others as received. The Tx/Rx and
     * packet-type checks run first, then the address filter, then the text filter. It relies on
     * the applied flags set by the most recent filtersApplied call.
     */
    private boolean isIncluded( String message )
    {
        if ( txFilterApplied || txPacketFilterApplied || rxFilterApplied || rxPacketFilterApplied )
        {
            boolean isTxPacket = message.contains( "Tx" );
            if ( isTxPacket && txFilterApplied )
                return false;
            if ( ! isTxPacket && rxFilterApplied )
                return false;
            if ( txPacketFilterApplied || rxPacketFilterApplied )
            {
                // The type is parsed only when a packet-type filter is on. It indexes the 72-entry
                // filter arrays only when it lies in their range; other lines pass the type check.
                int packetNo = extractPacketType( message );
                if ( isTxPacket && txPacketFilterApplied && packetNo >= 0 && packetNo < txPacketFilters.length && ! txPacketFilters[packetNo] )
                    return false;
                if ( ! isTxPacket && rxPacketFilterApplied && packetNo >= 0 && packetNo < rxPacketFilters.length && ! rxPacketFilters[packetNo] )
                    return false;
            }
        }

        if ( addressFilterApplied && ! containsAddress( message ) )
            return false;
        if ( textFilterApplied && ! message.contains( textFilter ) )
            return false;

        return true;
    }


    /**
     * Returns true on the first entry that matches. Entries containing '-' are inclusive ranges
     * compared as strings. For instance, with the range "00:00:0005-00:00:0020", the destination
     * "00:00:0010" sorts after the lower bound and before the upper one, so it is included. String
     * order puts "9" after "10", so numeric ranges work only for fixed-width values. The
     * destination's hyphens become colons, so entries must use colons too.
     */
    private boolean containsAddress( String message )
    {
        String destAddr = extractDestinationAddress( message );
        for ( String addrString : addressFilters )
        {
            if ( addrString.contains( "-" ) )
            {
                String[] bounds = addrString.split( "-" );
                String from = bounds[0];
                String to   = bounds[1];
                // compareTo() is negative when the destination address sorts before the bound
                // and positive when it sorts after it.
                if ( destAddr.compareTo( from ) >= 0 && destAddr.compareTo( to ) <= 0 )
                    return true;
            }
            else
            {
                if ( destAddr.equals( addrString ) )
                    return true;
            }
        }
        return false;
    }


    /**
     * Parses at most two characters after "Type:", trimmed, as a decimal number; returns -1 when
     * the tag is absent or the text is not a number. "Type: 5" gives 5, "Type:12" gives 12,
     * "Type:123" gives 12, and "Type:3A" gives -1.
     */
    private int extractPacketType( String message )
    {
        int pos = message.indexOf( "Type:" );
        if ( pos < 0 )
            return -1;
        pos += 5;
        try
        {
            return Integer.parseInt( message.substring( pos, Math.min( pos + 2, message.length() ) ).trim() );
        }
        catch ( NumberFormatException e )
        {
            return -1;
        }
    }


    /**
     * Expects "=>", one separating character, then at least 10 characters of address; it returns
     * those 10 characters with '-' changed to ':'.
     */
    private String extractDestinationAddress( String message )
    {
        int pos = message.indexOf( "=>" ) + 3;
        return message.substring( pos, pos + 10 ).replace( "-", ":" );
    }


    /**
     * Takes the 10 characters that start 15 characters before "=>", with '-' changed to ':'.
     */
    private String extractSourceAddress( String message )
    {
        int pos = message.indexOf( "=>" ) - 15;
        return message.substring( pos, pos + 10 ).replace( "-", ":" );
    }


    private void setTitleSuffix( String str )
    {
        // A null or empty suffix restores the plain title.
        if ( str == null || str.length() == 0 )
            setTitle( "Comms Window" );
        else
            setTitle( "Comms Window - " + str );
    }


    /**
     * Indexes the file by recording the start offset of every line that ends in '\n', then shows
     * the first page with filters cleared. Example: "ab\ncd\nef" gives the offsets [0, 3]; "ef"
     * has no newline and gets no entry. Any previous handle is closed first so only one stays
     * open.
     */
    private void readFile( String fileName )
    {
        if ( fileName == null )
            return;

        setBusy( true );
        if ( raf != null )
        {
            try
            {
                raf.close();
                raf = null;
                System.gc();
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
        }
        ExtendedFile file = new ExtendedFile( fileName );
        try
        {
            raf = new RandomAccessFile( file, "r" );

            byte[] buffer = new byte[4096];
            int bytesRead;
            long bytesReadTotal = 0;
            long lastPos = 0;
            linePointers.clear();
            while ( ( bytesRead = raf.read( buffer ) ) != -1 )
            {
                for ( int i = 0; i < bytesRead; ++i )
                {
                    if ( buffer[i] == '\n' )
                    {
                        // lastPos holds where the current line began; the byte after this '\n'
                        // starts the next line.
                        linePointers.add( lastPos );
                        lastPos = bytesReadTotal + i + 1;
                    }
                }
                // Becomes the absolute offset of the next block's first byte, so offsets stay
                // absolute across 4096-byte blocks.
                bytesReadTotal = raf.getFilePointer();
            }
            // One scroll bar step per indexed line.
            scrollBar.setMaximum( linePointers.size() );
            currentFile = fileName;
            firstDisplayedLine = 0;
            lastDisplayedLine = commsViewer.getRows() - 1;
            // After clearFilters, filtersApplied() is false, so containsLine accepts every line
            // and the old set in filterData is not used.
            clearFilters();
            displayCurrentText( firstDisplayedLine, lastDisplayedLine );
        }
        catch( FileNotFoundException e )
        {
            e.printStackTrace();
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
        setBusy( false );
    }


    /**
     * Rebuilds SearchData only when the file handle or search string has changed. It then scans
     * the displayed page from searchPosition one character at a time. On a miss it loads the next
     * page that starts with a matching line, or wraps to the top, and calls itself again. canHit
     * confirms beforehand that some unfiltered line contains the string.
     */
    private void searchForward()
    {
        if ( ! searchData.isValidFor( raf, searchString ) )
            searchData.initialize( raf, searchString );

        // Check for the needle in the haystack.
        if ( ! searchData.canHit() )
        {
            JOptionPane.showMessageDialog( CommsWindow.this,
                                            "No occurrences of the string found",
                                            "Find",
                                            JOptionPane.PLAIN_MESSAGE );
            return;
        }

        searching = true;
        commsViewer.requestFocusInWindow();
        int strLen = searchString.length();
        try
        {
            boolean match = false;

            // If the last search match is at the current caret position, skip it.
            if ( matchPosition >= 0 && matchPosition == searchPosition )
                ++searchPosition;

            // Stops once the rest of the page is shorter than the search string.
            while ( searchPosition + strLen <= commsViewer.getLength() )
            {
                if ( commsViewer.getText( searchPosition, strLen ).equals( searchString ) )
                {
                    match = true;
                    matchPosition = searchPosition;
                    break;
                }
                ++searchPosition;
            }

            if ( match )
            {
                // Scrolls the match into view; the caret goes to the end of the match and then
                // moves back to its start, which leaves the match selected.
                Rectangle r = commsViewer.modelToView( searchPosition );
                commsViewer.scrollRectToVisible( r );
                commsViewer.setCaretPosition( searchPosition + strLen );
                commsViewer.moveCaretPosition( searchPosition );
            }
            else
            {
                int nextLine = searchData.getLineAfter( lastDisplayedLine );
                if ( nextLine != -1 )
                {
                    firstDisplayedLine = nextLine;
                    lastDisplayedLine = firstDisplayedLine + commsViewer.getRows() - 1;
                    displayCurrentText( firstDisplayedLine, lastDisplayedLine );
                    searchPosition = 0;
                    commsViewer.setCaretPosition( searchPosition );
                    searchForward();
                }
                else
                {
                    // Wrap around to the start of the file.
                    firstDisplayedLine = 0;
                    lastDisplayedLine = commsViewer.getRows() - 1;
                    displayCurrentText( firstDisplayedLine, lastDisplayedLine );
                    searchPosition = 0;
                    commsViewer.setCaretPosition( searchPosition );
                    searchForward();
                }
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        searching = false;
    }


    /**
     * Mirrors searchForward, scanning toward the start of the page. On a miss it loads the page
     * that ends with the nearest earlier matching line, or wraps to the end of the file, and calls
     * itself again.
     */
    private void searchBackward()
    {
        if ( ! searchData.isValidFor( raf, searchString ) )
            searchData.initialize( raf, searchString );

        // Check for the needle in the haystack.
        if ( ! searchData.canHit() )
        {
            JOptionPane.showMessageDialog( CommsWindow.this,
                                            "No occurrences of the string found",
                                            "Find",
                                            JOptionPane.PLAIN_MESSAGE );
            return;
        }

        searching = true;
        commsViewer.requestFocusInWindow();
        int strLen = searchString.length();
        try
        {
            boolean match = false;

            // If the last search match is at the current caret position, skip it.
            if ( matchPosition >= 0 && matchPosition == searchPosition )
                --searchPosition;

            while ( searchPosition >= 0 )
            {
                if ( commsViewer.getText( searchPosition, strLen ).equals( searchString ) )
                {
                    match = true;
                    matchPosition = searchPosition;
                    break;
                }
                --searchPosition;
            }

            if ( match )
            {
                Rectangle r = commsViewer.modelToView( searchPosition );
                commsViewer.scrollRectToVisible( r );
                commsViewer.setCaretPosition( searchPosition + strLen );
                commsViewer.moveCaretPosition( searchPosition );
            }
            else
            {
                int previousLine = searchData.getLineBefore( firstDisplayedLine );
                if ( previousLine != -1 )
                {
                    firstDisplayedLine = previousLine - commsViewer.getRows() + 1;
                    if ( firstDisplayedLine < 0 )
                    {
                        firstDisplayedLine = 0;
                        lastDisplayedLine = firstDisplayedLine + commsViewer.getRows() - 1;
                    }
                    else
                        lastDisplayedLine = previousLine;
                    displayCurrentText( firstDisplayedLine, lastDisplayedLine );
                    // The scan restarts near the end of the new page so the last occurrence on it
                    // is found first.
                    searchPosition = commsViewer.getLength() - searchString.length() - 1;
                    commsViewer.setCaretPosition( searchPosition );
                    searchBackward();
                }
                else
                {
                    // Wrap around to the end of the file.
                    lastDisplayedLine = linePointers.size() - 1;
                    firstDisplayedLine = Math.max( 0, lastDisplayedLine - commsViewer.getRows() + 1 );
                    displayCurrentText( firstDisplayedLine, lastDisplayedLine );
                    searchPosition = commsViewer.getLength() - searchString.length() - 1;
                    commsViewer.setCaretPosition( searchPosition );
                    searchBackward();
                }
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        searching = false;
    }


    /**
     * Runs later on the event dispatch thread through invokeLater. It updates the status label,
     * rebuilds the line set over the whole file, then redraws the page that starts at
     * firstDisplayedLine.
     */
    private void filtersChanged()
    {
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                if ( filtersApplied() )
                {
                    status.setText( "Filters ON" );
                }
                else
                {
                    status.setText( "Filters OFF" );
                }
                // Does nothing before a file is loaded, since initialize returns when raf is null.
                filterData.initialize( raf );
                displayCurrentText( firstDisplayedLine, lastDisplayedLine );
            }
        } );
    }


    /**
     * Resets all the static filter state without rebuilding filterData. Setting SELECTED_KEY also
     * unticks the bound Tx/Rx check boxes and menu items.
     */
    private void clearFilters()
    {
        txFilterAction.putValue( Action.SELECTED_KEY, true );
        rxFilterAction.putValue( Action.SELECTED_KEY, true );
        displayTx = true;
        displayRx = true;
        textFilter = "";
        addressFilters.clear();
        // The tx array's length bounds both arrays, which both hold 72 entries, and the arrays are
        // changed in place whichever ones the dialog last supplied.
        for ( int i = 0; i < txPacketFilters.length; ++i )
        {
            txPacketFilters[i] = true;
            rxPacketFilters[i] = true;
        }
        status.setText( "Filters OFF" );
    }


    /**
     * Does more than test: it refreshes the six applied flags that isIncluded reads. containsLine
     * calls it for each displayed line, so both 72-entry arrays are rescanned each time.
     */
    private boolean filtersApplied()
    {
        txFilterApplied         = ! displayTx;
        rxFilterApplied         = ! displayRx;
        txPacketFilterApplied   = false;
        rxPacketFilterApplied   = false;
        for ( int i = 0; i < txPacketFilters.length; ++i )
        {
            if ( txPacketFilters[i] == false )
            {
                txPacketFilterApplied = true;
                break;
            }
        }
        for ( int i = 0; i < rxPacketFilters.length; ++i )
        {
            if ( rxPacketFilters[i] == false )
            {
                rxPacketFilterApplied = true;
                break;
            }
        }
        addressFilterApplied    = addressFilters.size() > 0 ? true : false;
        textFilterApplied       = textFilter.length() > 0   ? true : false;
        return txFilterApplied || rxFilterApplied || txPacketFilterApplied || rxPacketFilterApplied ||
                                        addressFilterApplied || textFilterApplied;
    }


    /**
     * A visible glass pane with the wait cursor covers the whole frame during long file scans.
     */
    private void setBusy( boolean b )
    {
        if ( b )
        {
            getGlassPane().setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
            getGlassPane().setVisible( true );
        }
        else
        {
            getGlassPane().setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
            getGlassPane().setVisible( false );
        }
    }


    /**
     * Holds the line numbers that contain the search string for one file handle and search string,
     * plus the matching lines that the current filters hide. Together these decide whether a
     * search can find anything and which page to load next.
     */
    private class SearchData
    {
        private ArrayList<Integer> matchingLines    = new ArrayList<Integer>();
        private HashSet<Integer> exclusionList      = new HashSet<Integer>();
        private RandomAccessFile raf;
        private String searchString;


        /**
         * Scans the whole file in 4096-byte blocks. Each hit's byte offset is turned into a line
         * number through linePointers, and matching lines hidden by filters are then set aside.
         */
        private void initialize( RandomAccessFile raf, String searchString )
        {
            this.raf = raf;
            this.searchString = searchString;
            // The handle and string are stored even when raf is null, so isValidFor stays true and
            // the scan is not retried until one of them changes.
            if ( raf == null )
                return;

            setBusy( true );
            byte[] buffer = new byte[4096];
            int bytesRead;
            long bytesReadTotal = 0;
            int lineStartNo = 0;
            matchingLines.clear();
            exclusionList.clear();
            System.gc();

            try
            {
                // indexedEnd marks the byte just past the last indexed line, so a hit after the
                // last line start can still be placed on that line.
                long indexedEnd = 0;
                if ( linePointers.size() > 0 )
                {
                    raf.seek( linePointers.get( linePointers.size() - 1 ) );
                    raf.readLine();
                    indexedEnd = raf.getFilePointer();
                }
                raf.seek( 0 );
                bytesReadTotal = raf.getFilePointer();

                while ( ( bytesRead = raf.read( buffer ) ) != -1 )
                {
                    String str = new String( buffer );
                    int i = 0;
                    while ( ( i = str.indexOf( searchString, i ) ) >= 0 )
                    {
                        // Absolute file offset of the hit; bytesReadTotal is the offset of the
                        // block's first byte.
                        long pos = bytesReadTotal + i;
                        int lineNo = -1;
                        for ( int lineCtr = lineStartNo; lineCtr < linePointers.size(); ++lineCtr )
                        {
                            if ( linePointers.get( lineCtr ) > pos )
                            {
                                lineNo = lineCtr - 1;
                                lineStartNo = lineCtr;
                                break;
                            }
                        }
                        // A match after the last line start belongs to the last line if it lies
                        // before that line's end.
                        if ( lineNo < 0 && pos < indexedEnd )
                            lineNo = linePointers.size() - 1;
                        // Each line is listed once, however many matches it holds.
                        if ( lineNo >= 0 && ( matchingLines.isEmpty() || matchingLines.get( matchingLines.size() - 1 ) != lineNo ) )
                            matchingLines.add( lineNo );
                        // Moves past the whole hit, so overlapping occurrences within one stretch
                        // count once.
                        i += searchString.length();
                    }
                    bytesReadTotal = raf.getFilePointer();

                    // The search string may be split between two separate buffers.
                    if ( bytesRead == buffer.length )
                    {
                        bytesReadTotal -= searchString.length();
                        raf.seek( bytesReadTotal );
                    }
                }
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
            // Matching lines that the current filters hide cannot be shown, so they go into
            // exclusionList for canHit.
            for ( Integer lineNo : matchingLines )
            {
                if ( ! filterData.containsLine( lineNo ) )
                    exclusionList.add( lineNo );
            }
            setBusy( false );
            System.gc();
        }


        /**
         * Compares the file handle by reference, so each readFile, which opens a new handle,
         * forces a rescan.
         */
        private boolean isValidFor( RandomAccessFile raf, String str )
        {
            return raf == this.raf && searchString != null && searchString.equals( str );
        }


        /**
         * matchingLines is ascending, so the first entry above startLine is the nearest one;
         * excluded lines are not skipped here.
         */
        private int getLineAfter( int startLine )
        {
            for ( int i = 0; i < matchingLines.size(); ++i )
            {
                if ( matchingLines.get( i ) > startLine )
                    return matchingLines.get( i );
            }
            return -1;
        }


        /**
         * Walks from the end to find the nearest matching line above startLine, or -1.
         */
        private int getLineBefore( int startLine )
        {
            for ( int i = matchingLines.size() - 1; i >= 0; --i )
            {
                if ( matchingLines.get( i ) < startLine )
                    return matchingLines.get( i );
            }
            return -1;
        }


        /**
         * Called by FilterData during re-filtering; only lines already known to match are
         * recorded, so the exclusion count can never exceed the match count.
         */
        private void excludeLine( int lineNo )
        {
            if ( matchingLines.contains( Integer.valueOf( lineNo )) )
                exclusionList.add( Integer.valueOf( lineNo ) );
        }


        /**
         * FilterData calls this before re-filtering, so exclusions from the old filters are
         * dropped.
         */
        private void clearExclusions()
        {
            exclusionList.clear();
        }


        /**
         * Both sets hold only matching lines, so the difference counts matches on shown lines. For
         * example, 5 matches with all 5 hidden gives false.
         */
        private boolean canHit()
        {
            // Is there some line, other than one that's been excluded, that contains a possible search match?
            return matchingLines.size() - exclusionList.size() > 0 ? true : false;
        }


        private void clear()
        {
            matchingLines.clear();
            exclusionList.clear();
        }
    }


    /**
     * A text area that sends edits through MyDocumentFilter, which drops them all. Programmatic
     * changes install the document's original filter first and reinstall the blocking one
     * afterwards.
     */
    private class MyTextArea extends JTextArea
    {
        MyDocumentFilter disabledFilter = new MyDocumentFilter();
        DocumentFilter defaultFilter;
        /**
         * Field initializers run after the JTextArea constructor, so this holds the area's own
         * PlainDocument.
         */
        PlainDocument document = (PlainDocument) this.getDocument();


        private MyTextArea()
        {
            super();
            // The document's filter as created, typically null, which means edits pass through
            // unchanged.
            defaultFilter = document.getDocumentFilter();
        }


        private MyTextArea( int rows, int columns )
        {
            super( rows, columns );
            defaultFilter = document.getDocumentFilter();
        }


        /**
         * Adds one live capture line. Once more than MAX_LINES lines have been shown since the
         * last reset, it first removes the text up to and including the first newline. It then
         * moves the caret into the new line so the viewport scrolls to it.
         */
        private void appendLine( String line )
        {
            document.setDocumentFilter( defaultFilter );

            // messageReceived has already counted this line, so the 101st line is the first to
            // remove an old one.
            if ( captureDisplayCount > MAX_LINES )
            {
                // Drop the oldest line so the live view stays bounded.
                try
                {
                    // Reads the first MAX_LINE_LENGTH characters and removes through the first
                    // newline found in them.
                    String startStr = getText( 0, MAX_LINE_LENGTH );
                    int pos = startStr.indexOf( "\n" );
                    document.remove( 0, pos + 1 );
                }
                catch( BadLocationException e )
                {
                    e.printStackTrace();
                }
            }
            append( line );
            int tmpCaret = getDocument().getEndPosition().getOffset();
            tmpCaret -= line.length();
            select( tmpCaret + 1, tmpCaret + 1 );
            document.setDocumentFilter( disabledFilter );
        }


        /**
         * Overrides setText so that any call, including JTextArea's own, gets past the blocking
         * filter.
         */
        public void setText( String s )
        {
            document.setDocumentFilter( defaultFilter );
            super.setText( s );
            document.setDocumentFilter( disabledFilter );
        }


        private void clear()
        {
            document.setDocumentFilter( defaultFilter );
            this.setText( "" );
            document.setDocumentFilter( disabledFilter );
        }


        /**
         * Counts characters by copying the whole text each time; the search loops call this on
         * every pass.
         */
        private int getLength()
        {
            return this.getText().length();
        }


        /**
         * Makes JTextArea's protected getRowHeight public, so the window code and ResizeAdapter
         * can work out how many rows fit.
         */
        @Override
        public int getRowHeight()
        {
            return super.getRowHeight();
        }
    }


    /**
     * None of its methods call the FilterBypass, so every insert, remove and replace on the
     * document is dropped, including typing and pasting.
     */
    private class MyDocumentFilter extends DocumentFilter
    {

        public void remove( FilterBypass fb, int offset, int length )
                throws BadLocationException
        {
        }

        public void insertString( FilterBypass fb, int offset,
                String string, AttributeSet attr ) throws BadLocationException
        {
        }

        public void replace( FilterBypass fb, int offset, int length,
                String text, AttributeSet attrs ) throws BadLocationException
        {
        }
    }


    /**
     * Holds the 0-based numbers of the lines that pass the current filters, numbered in step with
     * linePointers. When no filter is applied the set stays empty and containsLine accepts
     * everything.
     */
    private class FilterData
    {
        private HashSet<Integer> matchingLines = new HashSet<Integer>();

        /**
         * Rescans the whole file from the start, splitting each block into lines. Each line is
         * tested with isIncluded and either recorded or reported to SearchData as hidden. Lines
         * cut by a block boundary are joined through sb before testing.
         */
        private void initialize( RandomAccessFile raf )
        {
            if ( raf == null )
                return;

            searchData.clearExclusions();
            matchingLines.clear();
            System.gc();
            // Besides deciding whether to scan, this refreshes the applied flags that isIncluded
            // reads below.
            if ( ! filtersApplied() )
                return;

            setBusy( true );
            byte[] buffer = new byte[4096];
            int bytesRead;
            StringBuilder sb = new StringBuilder();
            int offset = 0;
            boolean splitOnNewline = false;
            matchingLines.clear();

            try
            {
                raf.seek( 0 );
                String[] message;

                while ( ( bytesRead = raf.read( buffer ) ) != -1 )
                {
                    String str;
                    // A short final block is copied to its real length so bytes left over from the
                    // previous read are not split as lines.
                    if ( bytesRead < buffer.length )
                        str = new String( Arrays.copyOf( buffer, bytesRead ) );
                    else
                        str = new String( buffer );
                    int strLen = str.length();

                    // String.split drops trailing empty strings, so "a\r\nb\r\n" gives ["a", "b"].
                    message = str.split( "\r\n|\n" );
                    int startAt = 0;
                    int endAt = message.length - 1;

                    // Handle the message if it begins with the end of a message split across two buffers.
                    if ( sb.length() > 0 )
                    {
                        // If the block starts with a line break, the saved piece was already a
                        // whole line. Otherwise the first piece finishes it: "…Type:1" plus "2
                        // ACK" gives "…Type:12 ACK".
                        char ch = str.charAt( 0 );
                        if ( strLen != 0 && ch != '\r' && ch != '\n' )
                            sb.append( message[0] );
                        ++startAt;

                        // Test the concatenated message against the applied filters.
                        if ( isIncluded( sb.toString() ) )
                            matchingLines.add( offset );
                        else
                            searchData.excludeLine( offset );
                        ++offset;
                        sb.setLength( 0 );
                    }

                    // Handle the message if it ends with a split message (this assumes any split message
                    // was split across only two buffers).
                    char ch = ' ';
                    if ( strLen > 0 )
                    {
                        try
                        {
                            ch = str.charAt( strLen - 1 );
                        }
                        catch( Exception e )
                        {
                            e.printStackTrace();
                        }
                        // The block ends mid-line, so its last piece is kept for the next block
                        // and left out of this block's loop.
                        if ( ch != '\r' && ch != '\n' )
                        {
                            // We'll save the split message until it's looked at in the sb.length() > 0
                            // clause above.
                            sb.append( message[endAt] );
                            --endAt;
                        }
                    }

                    if ( splitOnNewline )
                        ++startAt;

                    // Test the whole messages (ie those that haven't been split over two buffers) against
                    // the applied filters.
                    for ( int i = startAt ; i <= endAt; ++i )
                    {
                        if ( isIncluded( message[i] ) )
                            matchingLines.add( offset );
                        else
                            searchData.excludeLine( offset );
                        ++offset;
                    }

                    // We have to consider the case where we end a buffer on the \r part of a newline belonging
                    // to a message that's split across the buffer boundary, then start the next buffer on
                    // the \n part of that same newline.
                    splitOnNewline = ch == '\r' ? true : false;
                }
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
            // A final line with no newline stays in sb and is never numbered, which matches
            // readFile; readFile indexes only lines ending in '\n'.
            setBusy( false );
            System.gc();
        }


        /**
         * Calls filtersApplied on every check, so clearing all filters shows every line at once,
         * even before the set is rebuilt.
         */
        private boolean containsLine( int lineNo )
        {
            return matchingLines.contains( Integer.valueOf( lineNo ) ) || ( ! filtersApplied() );
        }


        private void clear()
        {
            matchingLines.clear();
        }
    }


    /**
     * Prompts with the previous string filled in. Cancel changes nothing; an empty string disables
     * Find Next and Find Previous without searching.
     */
    private class FindAction extends AbstractAction
    {
        FindAction()
        {
            super( "Find" );
            putValue( Action.SHORT_DESCRIPTION, "Find" );
            putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_F, InputEvent.CTRL_MASK ) );
        }


        public void actionPerformed( ActionEvent e )
        {
            Object val = JOptionPane.showInputDialog( CommsWindow.this,
                                                      "Search string",
                                                      "Find",
                                                      JOptionPane.QUESTION_MESSAGE,
                                                      null, null, searchString );
            if ( val == null )
                return;

            searchString = (String) val;
            if ( searchString.length() > 0 )
            {
                findNextAction.setEnabled( true );
                findPreviousAction.setEnabled( true );
                searchForward();
            }
            else
            {
                findNextAction.setEnabled( false );
                findPreviousAction.setEnabled( false );
            }
        }
    }


    /**
     * Bound to F3; enabled only after a non-empty Find, and during capture StartAction disables it
     * again.
     */
    private class FindNextAction extends AbstractAction
    {
        FindNextAction()
        {
            super( "Find Next" );
            this.putValue( Action.SHORT_DESCRIPTION, "Find Next" );
            this.putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_F3, 0 ) );
            setEnabled( false );
        }


        public void actionPerformed( ActionEvent e )
        {
            searchForward();
        }
    }


    /**
     * Bound to Shift+F3; it shares its enabled state with FindNextAction.
     */
    private class FindPreviousAction extends AbstractAction
    {
        FindPreviousAction()
        {
            super( "Find Previous" );
            putValue( Action.SHORT_DESCRIPTION, "Find Previous" );
            putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_F3, InputEvent.SHIFT_MASK ) );
            setEnabled( false );
        }


        public void actionPerformed( ActionEvent e )
        {
            searchBackward();
        }
    }


    /**
     * Offers to save an unsaved capture, then loads the chosen file into the paged viewer.
     */
    private class OpenFileAction extends AbstractAction
    {
        /**
         * Starts as the capture directory known when the window was built; after a selection it
         * holds the chosen file's path, and the next dialog starts from that.
         */
        private String lastSelectedPath = commsDirPath;


        OpenFileAction()
        {
            super( "Open" );
            putValue( Action.SHORT_DESCRIPTION, "Open a comms log file" );
            putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_O, InputEvent.CTRL_MASK ) );
        }


        public void actionPerformed( ActionEvent event )
        {
            if ( unsavedLog && capturePacketCount > 0 )
            {
                int option = JOptionPane.showConfirmDialog( CommsWindow.this,
                        "Do you wish to save the current comms log before opening?",
                        "Open Comms File",
                        JOptionPane.YES_NO_CANCEL_OPTION );
                if ( option == JOptionPane.CANCEL_OPTION )
                    return;
                else if ( option == JOptionPane.YES_OPTION )
                    saveFileAction.actionPerformed( new ActionEvent( CommsWindow.this,
                                                    ActionEvent.ACTION_PERFORMED,
                                                    "Save" ) );
            }

            ExampleFileFilter filter = new ExampleFileFilter();
            filter.addExtension( "log" );
            filter.setDescription( "Comms Log" );
            JFileChooser fileChooser = new ExtendedFileChooser( lastSelectedPath );
            fileChooser.setFileFilter( filter );
            fileChooser.setMultiSelectionEnabled( false );
            fileChooser.setFileHidingEnabled( false );
            fileChooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
            fileChooser.setDialogType( JFileChooser.OPEN_DIALOG );
            fileChooser.setDialogTitle( "Open a comms log file" );
            fileChooser.setApproveButtonText( "OK" );

            if ( fileChooser.showOpenDialog( CommsWindow.this ) != JFileChooser.APPROVE_OPTION )
                return;
            lastSelectedPath = fileChooser.getSelectedFile().getPath();
            setTitleSuffix( lastSelectedPath );
            // Whatever was answered to the prompt, the previous capture no longer counts as
            // unsaved once another file is opened.
            unsavedLog = false;
            readFile( lastSelectedPath );
        }
    }


    /**
     * Copies the bytes of currentFile, either the capture file or an opened log, to a chosen path
     * that is given ".log" if it lacks it. It asks before overwriting an existing file.
     */
    private class SaveFileAction extends AbstractAction
    {
        /**
         * Unlike OpenFileAction, it keeps the parent directory of the last choice.
         */
        private String lastSelectedPath = commsDirPath;


        SaveFileAction()
        {
            super( "Save As" );
            putValue( Action.SHORT_DESCRIPTION, "Save As" );
            putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_F12, 0 ) );
        }


        public void actionPerformed( ActionEvent e )
        {
            if ( currentFile == null )
                return;

            ExampleFileFilter filter = new ExampleFileFilter();
            filter.addExtension( "log" );
            filter.setDescription( "Comms Log" );
            JFileChooser fileChooser = new ExtendedFileChooser( lastSelectedPath );
            fileChooser.setFileFilter( filter );
            fileChooser.setMultiSelectionEnabled( false );
            fileChooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
            fileChooser.setFileHidingEnabled( false );
            fileChooser.setDialogType( JFileChooser.SAVE_DIALOG );
            fileChooser.setDialogTitle( "Save Comms Log" );
            fileChooser.setApproveButtonText( "Save" );

            if ( fileChooser.showSaveDialog( CommsWindow.this ) != JFileChooser.APPROVE_OPTION )
                return;
            lastSelectedPath = fileChooser.getSelectedFile().getParent();

            int option;
            File file = fileChooser.getSelectedFile();
            // The overwrite check uses the name with ".log" added, so choosing "trace" checks
            // "trace.log".
            if ( file != null && ! file.getPath().toLowerCase().endsWith( ".log" ) )
                file = new ExtendedFile( file.getPath() + ".log" );
            if ( file != null && file.exists() )
            {
                String message = "File " + file.getName() + " already exists. Overwrite?";
                option = JOptionPane.showConfirmDialog( CommsWindow.this,
                                                        message,
                                                        "Save",
                                                        JOptionPane.YES_NO_OPTION );
                if ( option != JOptionPane.YES_OPTION )
                    return;
            }

            // The output name is derived the same way again from the chooser's selection.
            String fileName = fileChooser.getSelectedFile().getPath();
            if ( ! fileName.toLowerCase().endsWith( ".log" ) )
                fileName += ".log";

            InputStream is = null;
            OutputStream os = null;
            try
            {
                is = new BufferedInputStream( new ExtendedFileInputStream( currentFile ) );
                os = new BufferedOutputStream( new ExtendedFileOutputStream( fileName ) );

                int bytesRead = 0;

                byte[] buffer = new byte[2048];

                while ( ( bytesRead = is.read( buffer ) ) != -1 )
                {
                    os.write( buffer, 0, bytesRead );
                }
                // Reached only when the copy completed; the return still runs the finally block,
                // which closes both streams and flushes the buffered output.
                unsavedLog = false;
                setTitleSuffix( fileName );
                return;
            }
            catch ( IOException e1 )
            {
                e1.printStackTrace();
            }
            finally
            {
                try
                {
                    if ( is != null )
                        is.close();
                    if ( os != null )
                        os.close();
                }
                catch ( IOException e2 )
                {
                    e2.printStackTrace();
                }
            }
        }
    }


    /**
     * Its source is assumed to be the View menu check box item, which is the only control built on
     * this action.
     */
    private class OnTopAction extends AbstractAction
    {
        OnTopAction()
        {
            super( "Always on Top" );
            this.putValue( Action.SHORT_DESCRIPTION, "Always on Top" );
        }


        public void actionPerformed( ActionEvent e )
        {
            boolean b = ( (JCheckBoxMenuItem) e.getSource() ).isSelected();
            setAlwaysOnTop( b );
        }
    }


    /**
     * Toggling either way clears the view and resets the display count, so the MAX_LINES trim
     * counts from this point.
     */
    private class LiveCaptureAction extends AbstractAction
    {
        LiveCaptureAction()
        {
            super( "Live capture" );
            this.putValue( Action.SHORT_DESCRIPTION, "Live capture" );
        }


        public void actionPerformed( ActionEvent e )
        {
            commsViewer.clear();
            captureDisplayCount = 0;
            showLiveCapture = ( (JCheckBoxMenuItem) e.getSource() ).isSelected();
            if ( ! showLiveCapture )
                commsViewer.setText( "Packets captured = " + capturePacketCount );
        }
    }


    /**
     * Starts a capture after an optional save. It disables file, search and filter actions,
     * empties comms.log and opens a writer on it. If the socket reader got a port, it starts the
     * queue and routes the logger to that port through a SocketAppender; otherwise it turns the
     * logger off and shows an error.
     */
    private class StartAction extends AbstractAction
    {
        /**
         * Added to the logger at start; StopAction's removeAllAppenders takes it off again.
         */
        private SocketAppender socketAppender;

        StartAction()
        {
            super( "Start Capture" );
            this.putValue( Action.SHORT_DESCRIPTION, "Start Capture" );
        }


        public void actionPerformed( ActionEvent e )
        {
            if ( unsavedLog && capturePacketCount > 0 )
            {
                int option = JOptionPane.showConfirmDialog( CommsWindow.this,
                                                        "Do you wish to save the current comms log before starting a new capture?",
                                                        "Start Capture",
                                                        JOptionPane.YES_NO_CANCEL_OPTION );
                if ( option == JOptionPane.CANCEL_OPTION )
                    return;
                else if ( option == JOptionPane.YES_OPTION )
                    saveFileAction.actionPerformed( new ActionEvent( CommsWindow.this,
                                                                    ActionEvent.ACTION_PERFORMED,
                                                                    "Save" ) );
            }

            startAction.setEnabled( false );
            stopAction.setEnabled( true );
            openFileAction.setEnabled( false );
            saveFileAction.setEnabled( false );
            findAction.setEnabled( false );
            findNextAction.setEnabled( false );
            findPreviousAction.setEnabled( false );
            txFilterAction.setEnabled( false );
            rxFilterAction.setEnabled( false );
            packetFilterAction.setEnabled( false );
            addressFilterAction.setEnabled( false );
            textFilterAction.setEnabled( false );
            clearFiltersAction.setEnabled( false );
            commsViewer.clear();
            lineNumberViewer.clear();
            capturePacketCount = 0;
            captureDisplayCount = 0;
            // The paging scroll bar is hidden while the view shows live lines or the packet count
            // instead of file pages.
            scrollBar.setVisible( false );
            setTitleSuffix( "" );
            if ( !showLiveCapture )
                commsViewer.setText( "Packets captured = " + capturePacketCount );

            try
            {
                // Truncates the capture file to zero length before the writer is opened on it.
                RandomAccessFile rTmp = new RandomAccessFile( commsFilePath, "rw" );
                rTmp.setLength( 0 );
                rTmp.close();
                ExtendedFile tmpFile = new ExtendedFile( commsFilePath );
                commsWriter = new BufferedWriter( new FileWriter( tmpFile ) );
            }
            catch ( IOException e1 )
            {
                e1.printStackTrace();
                return;
            }
            // Stop reloads this file, and Save As copies it.
            currentFile  = commsFilePath;

            logSocketReader = new LogSocketReader();
            // A negative port means the reader could not open its socket.
            if ( logSocketReader.getSocketPort() >= 0 )
            {
                // The queue must exist before the window is registered, because objectReceived
                // adds to it straight away.
                startReceiveQueue();
                logSocketReader.addListener( CommsWindow.this );
                socketAppender = new SocketAppender( "localhost", logSocketReader.getSocketPort() );
                pktTraceLogger.addAppender( socketAppender );
                pktTraceLogger.setLevel( Level.DEBUG );
                // Marked unsaved only once capture is actually connected, so a failed start causes
                // no save prompt later.
                unsavedLog = true;
            }
            else
            {
                pktTraceLogger.setLevel( Level.OFF );
                pktTraceLogger.removeAllAppenders();
                logSocketReader.destroySocket();
                logSocketReader = null;
                JOptionPane.showMessageDialog( CommsWindow.this,
                        "Failed to create LogSocketReader",
                        "Start Capture",
                        JOptionPane.ERROR_MESSAGE );
            }
        }
    }


    /**
     * Re-enables the actions, enabling the search steps only when a search string exists. It
     * writes out any queued lines, flushes and closes the writer, and detaches the logger and
     * socket. Finally it shows the scroll bar and reloads the capture file for paging.
     */
    private class StopAction extends AbstractAction
    {
        StopAction()
        {
            super( "Stop Capture" );
            this.putValue( Action.SHORT_DESCRIPTION, "Stop Capture" );
            setEnabled( false );
        }


        public void actionPerformed( ActionEvent e )
        {
            stopAction.setEnabled( false );
            startAction.setEnabled( true );
            openFileAction.setEnabled( true );
            saveFileAction.setEnabled( true );
            findAction.setEnabled( true );
            findNextAction.setEnabled( searchString != null && searchString.length() > 0 );
            findPreviousAction.setEnabled( searchString != null && searchString.length() > 0 );
            txFilterAction.setEnabled( true );
            rxFilterAction.setEnabled( true );
            packetFilterAction.setEnabled( true );
            addressFilterAction.setEnabled( true );
            textFilterAction.setEnabled( true );
            clearFiltersAction.setEnabled( true );

            try
            {
                if ( receiveQ != null )
                {
                    // Drains lines still queued, so they reach the file before the writer closes.
                    for ( String s = receiveQ.poll(); s != null; s = receiveQ.poll() )
                        messageReceived( s );
                }
                if ( commsWriter != null )
                {
                    commsWriter.flush();
                    commsWriter.close();
                }
            }
            catch ( IOException e1 )
            {
                e1.printStackTrace();
            }

            if ( logSocketReader != null )
            {
                pktTraceLogger.setLevel( Level.OFF );
                pktTraceLogger.removeAllAppenders();
                logSocketReader.removeListener( CommsWindow.this );
                logSocketReader.destroySocket();
                logSocketReader = null;
                // The timer is stopped only after the queue has been drained above, so no line is
                // lost between the two steps.
                stopReceiveQueue();
            }
            scrollBar.setVisible( true );
            readFile( currentFile );
        }
    }


    /**
     * Starts selected. A bound check box updates SELECTED_KEY before actionPerformed runs, so
     * reading it gives the new state.
     */
    private class TxFilterAction extends AbstractAction
    {
        TxFilterAction()
        {
            super( "Tx Packets" );
            this.putValue( Action.SHORT_DESCRIPTION, "Tx Packets" );
            this.putValue( Action.SELECTED_KEY, true );
        }


        public void actionPerformed( ActionEvent e )
        {
            displayTx = (Boolean)this.getValue( Action.SELECTED_KEY );
            filtersChanged();
        }
    }


    private class RxFilterAction extends AbstractAction
    {
        RxFilterAction()
        {
            super( "Rx Packets" );
            this.putValue( Action.SHORT_DESCRIPTION, "Rx Packets" );
            this.putValue( Action.SELECTED_KEY, true );
        }


        public void actionPerformed( ActionEvent e )
        {
            // Reads the toggled state the same way as the Tx action does.
            displayRx = (Boolean)this.getValue( Action.SELECTED_KEY );
            filtersChanged();
        }
    }


    /**
     * Opens a dialog on the current names and flags; on OK both flag arrays are replaced by the
     * dialog's results and the filters are rebuilt.
     */
    private class PacketFilterAction extends AbstractAction
    {
        PacketFilterAction()
        {
            super( "Packet Types.." );
            this.putValue( Action.SHORT_DESCRIPTION, "Packet Types" );
        }


        public void actionPerformed( ActionEvent e )
        {
            PacketFilterDialog dlg = new PacketFilterDialog( CommsWindow.this,
                                                                packetNames,
                                                                txPacketFilters,
                                                                rxPacketFilters );
            if ( dlg.isCancelled() )
                return;
            txPacketFilters = dlg.getTxFilters();
            rxPacketFilters = dlg.getRxFilters();
            filtersChanged();
        }
    }


    private class AddressFilterAction extends AbstractAction
    {
        AddressFilterAction()
        {
            super( "Addresses.." );
            this.putValue( Action.SHORT_DESCRIPTION, "Addresses" );
        }


        public void actionPerformed( ActionEvent e )
        {
            // The dialog gets the current list; on OK the static list is replaced by its result.
            AddressFilterDialog dlg = new AddressFilterDialog( CommsWindow.this, addressFilters );
            if ( dlg.isCancelled() )
                return;
            addressFilters = dlg.getAddressFilters();
            filtersChanged();
        }
    }


    private class TextFilterAction extends AbstractAction
    {
        TextFilterAction()
        {
            super( "Text.." );
            this.putValue( Action.SHORT_DESCRIPTION, "Text Filter" );
        }


        /**
         * Cancel keeps the old filter; an empty string turns the text filter off, since
         * filtersApplied tests its length.
         */
        public void actionPerformed( ActionEvent e )
        {
            Object result = JOptionPane.showInputDialog( CommsWindow.this,
                    "Filter string",
                    "Filter",
                    JOptionPane.QUESTION_MESSAGE,
                    null, null, textFilter );
            if ( result == null )
                return;
            textFilter = (String) result;
            filtersChanged();
        }
    }


    private class ClearFiltersAction extends AbstractAction
    {
        ClearFiltersAction()
        {
            super( "Clear Filters" );
            this.putValue( Action.SHORT_DESCRIPTION, "Clear Filters" );
        }


        public void actionPerformed( ActionEvent e )
        {
            // clearFilters does not rebuild the line set, so filtersChanged follows to redraw the
            // page and update the status.
            clearFilters();
            filtersChanged();
        }
    }


    /**
     * Delays page reloads on resize: each resize event restarts a 250 ms one-shot timer, so the
     * reload runs once after resizing stops.
     */
    public class ResizeAdapter extends ComponentAdapter implements ActionListener
    {
        JScrollPane scrollPane;
        Timer timer;


        public ResizeAdapter( JScrollPane scrollPane )
        {
            this.scrollPane = scrollPane;
            timer = new Timer( 250, this );
            timer.setRepeats( false );
        }


        public void componentResized( ComponentEvent e )
        {
            if ( timer.isRunning() )
                timer.restart();
            else
                timer.start();
        }


        public void actionPerformed( ActionEvent e )
        {
            // The live view is not paged, so there is nothing to reload during live capture.
            if ( showLiveCapture )
                return;

            if ( commsViewer.getText().length() <= 0 )
                return;

            // Recomputes rows as in the constructor and keeps the same top line. For example, 700
            // pixels at 14 pixels per row gives 49 rows, and lines first to first + 49 are
            // requested.
            int rows = (int) scrollPane.getViewport().getViewRect().getHeight();
            rows = rows / commsViewer.getRowHeight() - 1;
            commsViewer.setRows( rows );
            lastDisplayedLine = firstDisplayedLine + rows;
            displayCurrentText( firstDisplayedLine, lastDisplayedLine );
        }
    }


    /**
     * Context menu for the viewer; its single item turns the selected text into the text filter.
     */
    private class PopupMenu extends JPopupMenu
    {
        private JMenuItem follow;


        private PopupMenu()
        {
            super();
            follow = new JMenuItem( "Set as filter" );
            follow.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    String sTmp = commsViewer.getSelectedText();
                    if ( sTmp == null || sTmp.equals( "" ) )
                        return;
                    // The selection is used exactly as selected, spaces included, and it replaces
                    // any earlier text filter.
                    textFilter = sTmp;
                    filtersChanged();
                }
            } );
            add( follow );
        }
    }
}
