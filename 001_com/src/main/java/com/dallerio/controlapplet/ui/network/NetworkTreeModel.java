/*
 * Keeps a Swing tree model of a Roll Call network in step with notifications from map, net and
 * port clients. Client callbacks only put QueueElements on receiveQ. A dedicated thread drains
 * that queue, compares each report with the last data held per address in lastReceived, and pushes
 * the resulting tree changes onto swingQ. A Swing Timer drains swingQ every 100 ms on the event
 * thread, edits the NetworkDocument and fires tree events. Expansion requests wait on expandQ,
 * where another thread caps concurrent attempts at maxConnections and starts one thread per unit;
 * during an automatic expansion, arrivals collect in NewArrivals and are merged in one pass once 6
 * seconds pass without activity.
 */
package com.dallerio.controlapplet.ui.network;

import com.dallerio.controlapplet.common.ProgressTracker;
import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.event.NetworkBuilderAdapter;
import com.dallerio.controlapplet.event.NetworkListener;
import com.dallerio.controlapplet.rollcall.RollCallUtils;
import com.dallerio.controlapplet.rollcall.clients.MapClient;
import com.dallerio.controlapplet.rollcall.clients.NetClient;
import com.dallerio.controlapplet.rollcall.clients.PortClient;
import com.dallerio.controlapplet.rollcall.network.NetworkBuilder;
import com.dallerio.controlapplet.rollcall.network.NetworkDocument;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.ui.event.NetworkTreeModelListener;
import com.dallerio.library.ui.tree.AbstractTreeModel;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrollfluid.JRCDevInfoStr;
import com.dallerio.rollcall.jrollfluid.JRCTypes;
import com.dallerio.rollcall.jrollfluid.JRCVersionStr;
import com.dallerio.rollcall.jrpclassset.JRPDLL;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * This is a tree model implementation that controls all access to a 
 * <code>NetworkDocument</code>. This is to allow synchronization with
 * network updates that are received.
 * 
 */
public class NetworkTreeModel extends AbstractTreeModel implements NetworkListener {
	private static Logger logger = Logger.getLogger( NetworkTreeModel.class );

	// Period to check the swing update queue.
	private static final int SWINGQ_POLL_PERIOD = 100;

	/**
	 * Set to the last model constructed with a non-null map server, so code without a reference
	 * can reach it; the constructor returns before this assignment when mapServer is null.
	 */
	public static NetworkTreeModel treeModel;
	
	/**
	 * Tree of RollCallElements rooted at the map server. Edits from any thread are wrapped in
	 * document.lock/unlock with a label string. It stays null if the constructor got a null map
	 * server, which getRoot and SwingQueueTask check.
	 */
	private NetworkDocument document;	

	/**
	 * Copy-on-write so the fire methods can iterate on the Swing thread while other threads add or
	 * remove listeners; each listener is also registered with the superclass for the ordinary tree
	 * events.
	 */
	private CopyOnWriteArrayList<NetworkTreeModelListener> listeners;
	
	// If we need to do an automatic expansion, will we go
	// to ports after bridges.
	private boolean includePorts;
	/**
	 * Set by cancelExpandAll and cleared by setExpandAll. While expandAll is also true, expansion
	 * threads not yet connecting record "User cancelled", and new reports go to swingQ instead of
	 * NewArrivals.
	 */
	private boolean expandAllCancelled;
	/**
	 * True from setExpandAll until the ExpandTimeout task fires. While true, successful expansions
	 * fire no singleExpansionComplete and failures go into failedExpansions instead of to
	 * listeners.
	 */
	private boolean expandAll;
	/**
	 * Errors gathered during an automatic expansion; listeners receive them in
	 * autoExpansionComplete, after which NewArrivals.process clears them.
	 */
	private FailedExpansions failedExpansions;
	
	// There can be a continuous stream of updates as bridges are
	// expanded. If things go on for 6 seconds with no new appearances,
	// we stop pulling things in order to allow to user to cancel.
	private ExpandTimeout expandTimeout;
	/**
	 * Replaced with a new instance by every setExpandAll call, so counts and pending units do not
	 * carry over from an earlier automatic expansion; null until the first call.
	 */
	private NewArrivals newArrivals;
	
	/**
	 * Optional; every use below checks for null first.
	 */
	private ProgressTracker progressTracker;

	/**
	 * Registered in openNetwork and removed in closeNetwork; its only callback closes this model
	 * when the IP session ends.
	 */
	private NetworkBuilderListenerImpl networkBuilderListener = new NetworkBuilderListenerImpl();
	private Thread receiveThread;
	
	/**
	 * Stopped only when the NETWORK_CLOSED element is processed, so the queue keeps draining after
	 * closeNetwork until that element is reached.
	 */
	private Timer swingTimer;
	
	/**
	 * When true, each expansion first fetches the unit's serial number so ExpansionsInProgress can
	 * key by serial, and a unit whose key is already expanding is put back on expandQ instead of
	 * being connected twice.
	 */
	private boolean redundancyChecking;

	/**
	 * Root of the tree; closeNetwork sets it to null, which makes later openNetwork and
	 * closeNetwork calls return at once.
	 */
	private RollCallElement mapServer;
	
	protected NetworkBuilder networkBuilder = NetworkBuilder.getInstance();

	// --------------------------------------------------------------------------
	/* This queue controls the output of status messages received from the Map 
	 * and Net port connections. As this is another class receiving them, it's 
	 * potentially possible to over run the swing thread causes the GUI to freeze 
	 * and causes the status condition of already removed units to show up in the 
	 * rollcall tree.
	 * 
	 * Instead notifications that are fired from the clients are added to this 
	 * queue and removed on the Swing thread at the configured polling period.
	 */
	
	private Thread expandThread;
	/**
	 * Units waiting to be expanded. Callers check contains before add so a unit already waiting is
	 * not queued a second time.
	 */
	private BlockingQueue<RollCallElement> expandQ;

	private ReceiveQueueTask receiveQueueTask;
	/**
	 * Filled on client callback threads and drained only by ReceiveQueueTask, so the callbacks
	 * themselves do no tree work.
	 */
	private BlockingQueue<QueueElement> receiveQ;
	/**
	 * Filled by the receive thread, ConfirmTask threads and closeNetwork; only SwingQueueTask
	 * removes from it, on the Swing thread.
	 */
	private ConcurrentLinkedQueue<QueueElement> swingQ;

	private PortPoller portPoller;
	
	/**
	 * Last device info seen per address string, plus the parent and child links between entries.
	 * Synchronized because the receive thread and ConfirmTask threads both use it. An address
	 * missing here is treated as a newly appeared unit by receiveUnitUpdated.
	 */
	private Map<String, ReceiveData> lastReceived;
	/**
	 * Serial number to the set of parent gateways under which a unit with ID "19" has appeared;
	 * filled by ModularBridgeTask threads and trimmed by prune.
	 */
	private HashMap< String, HashSet<RollCallElement> > modularBridges = new HashMap< String, HashSet<RollCallElement> >();

	/**
	 * Upper bound on entries in expansionsInProgress before ExpandQueueTask takes another unit;
	 * port polls count toward it too, since ScheduleTask registers each polled unit there.
	 */
	private int maxConnections = 7;
	
	/**
	 * Units whose getItems succeeded at least once. Port expansions use it to decide whether to
	 * mark existing children pending and confirm them afterwards; prune removes units from it.
	 */
	private Set<RollCallElement> unitsThatHaveBeenExpanded;
	private ExpansionsInProgress expansionsInProgress;

	// --------------------------------------------------------------------------
	
	// --------------------------------------------------------------------------
	/**
	 * Constructor
	 * 
	 * @param mapServer
	 */
	// --------------------------------------------------------------------------
	public NetworkTreeModel( RollCallElement mapServer ) {
		// With a null map server no field is set and no thread starts; openNetwork and
		// closeNetwork then return at once.
		if ( mapServer == null ) {
			return;
		}
		
		this.mapServer = mapServer;
		
		// Create a new NetworkDocument with the Map server as the root element.
		document = new NetworkDocument( mapServer );

		expandAll = false;
		expandAllCancelled = false;
		redundancyChecking = false;
		
		failedExpansions = new FailedExpansions();
		
		listeners = new CopyOnWriteArrayList<NetworkTreeModelListener>();

		expandTimeout = new ExpandTimeout();
		
		// Polling is initially off.
		portPoller = new PortPoller();
		// Polling stays off until setPortPolling(true); units can still be added meanwhile, and
		// enabling starts polling if any are waiting.
		portPoller.setEnabled( false );
		
		receiveQ = new LinkedBlockingQueue<QueueElement>();
		receiveQueueTask = new ReceiveQueueTask();
		receiveThread =	new Thread( receiveQueueTask, "tNetworkTreeModelReceiveQ" );
		// The receive thread runs from construction, so notifications are processed as soon as
		// openNetwork registers this model with the MapClient.
		receiveThread.start();
		
		swingQ = new ConcurrentLinkedQueue<QueueElement>();
		// This timer will execute events on the Swing thread.
		swingTimer = new Timer( SWINGQ_POLL_PERIOD, new SwingQueueTask() );
		// A javax.swing.Timer calls SwingQueueTask.actionPerformed on the event dispatch thread
		// every SWINGQ_POLL_PERIOD ms.
		swingTimer.start();
		
		lastReceived = Collections.synchronizedMap( new HashMap<String, ReceiveData>() );

		expansionsInProgress = new ExpansionsInProgress();
		expandQ = new LinkedBlockingQueue<RollCallElement>();
		expandThread = new Thread( new ExpandQueueTask(), "tNetworkTreeModelExpandQ" );
		expandThread.start();

		unitsThatHaveBeenExpanded = Collections.synchronizedSet( new HashSet<RollCallElement>() );
		
		// Published last, after every queue and thread exists.
		treeModel = this;
	}
	
	// --------------------------------------------------------------------------
	/**
	 * Connects to the Map server and requests its items.
	 * 
	 * @throws NetworkException
	 * @throws InterruptedException
	 */
	// --------------------------------------------------------------------------
	public boolean openNetwork() throws NetworkException, InterruptedException {
		// Returns false only for a model built without a map server.
		if ( mapServer == null ) {
			return false;
		}
		
		// The MapClient is sort of serves a dual purpose here. First it attempts
		// to connect to the local Map Server, unless the server is already running.
		// If that succeeds, then it queries for all the items on the server leading
		// potentially to additional connections to bridges.
		MapClient mapClient = new MapClient( mapServer );
		// The listener is added before the first request and taken off again on failure, so a
		// client that failed to open keeps no link to this model.
		mapClient.addNetworkListener( this );
		
		try {
			mapClient.connect( 2 );
			mapClient.getItems();
		}
		catch ( NetworkException nex ) {
			// Need to clean up if the first request fails.
			mapClient.removeNetworkListener( this );
			mapClient.disconnect();
			// The exception is passed on to the caller; the map server then has no MapClient
			// stored.
			throw nex;
		}
		// Stored on the root only after both connect and getItems succeeded.
		mapServer.setMapClient( mapClient );
		
		// The builder listener is added only after a successful open, so ipSessionTerminated can
		// close this model.
		networkBuilder.addListener( networkBuilderListener );
		
		return true;
	}

	// --------------------------------------------------------------------------
	/**
	 * Closes a network connection and cleans up associated data structures.
	 */
	// --------------------------------------------------------------------------
	public void closeNetwork() {
		// A second call returns here because mapServer is cleared below.
		if ( mapServer == null ) {
			return;
		}

		// Stop the thread that processes received notifications.
		receiveQueueTask.stop();
		receiveThread.interrupt();
		
		portPoller.setEnabled( false );
		portPoller.removeAllUnits();
		
		// Waiting units are cleared before the interrupt so none is transmitted; ExpandQueueTask
		// ends on the InterruptedException.
		expandQ.clear();
		expandThread.interrupt();

		// Need this here in case nothing else is left
		QueueElement queueElement = new QueueElement( ReceiveEventType.NETWORK_CLOSED );
		queueElement.unit = mapServer;
		swingQ.add( queueElement );
		
		// Cleared after queueing; the queued element keeps its own reference to the root.
		mapServer = null;

		networkBuilder.removeListener( networkBuilderListener );
		networkBuilder.closeLocalNetwork();

		logger.info( "Network closed" );
		// Listeners may hear of the close before the queued NETWORK_CLOSED element has pruned the
		// tree.
		fireNetworkClosed();
	}
	
	// --------------------------------------------------------------------------
	/**
	 * Returns the <code>RollCallElement</code> that represents the root of the
	 * network tree.
	 * 
	 * @return
	 */
	// --------------------------------------------------------------------------
	public RollCallElement getMapServer() {
		// Null after closeNetwork.
		return mapServer;
	}

	// --------------------------------------------------------------------------
	/**
	 * Returns the <code>NetworkDocument</code> that contains the Roll Call 
	 * Network tree.
	 * 
	 * @return
	 */
	// --------------------------------------------------------------------------
	public NetworkDocument getDocument() {
		return document;
	}
	
	public void setProgressTracker( ProgressTracker tracker ) {
		progressTracker = tracker;
	}
	
	public void setMaximumConnections(int maxConnections) {
		// Read by ExpandQueueTask on each pass of its loop, so a change applies to the next unit
		// it takes.
		this.maxConnections = maxConnections;
	}
	
	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	public void cancelExpandAll() {
		// Only units still waiting are dropped; expansion threads already started see the flag and
		// record "User cancelled" if they have not begun connecting. expandAll stays true until
		// ExpandTimeout fires.
		expandAllCancelled = true;
		expandQ.clear();
	}
	
	// --------------------------------------------------------------------------
	/**
	 * Sets a flag indicating that an automatic expansion is in progress.
	 * 
	 * @param includePorts
	 */
	// --------------------------------------------------------------------------
	public void setExpandAll( boolean includePorts ) {
		// Port polling is suspended for the whole automatic expansion and resumed 5 seconds after
		// NewArrivals.process has run; the inactivity timer starts here and each arrival or
		// connection attempt restarts it.
		this.includePorts = includePorts;
		expandAllCancelled = false;

		portPoller.suspend();
		expandTimeout.start();
		expandAll = true;
		newArrivals = new NewArrivals();

		if ( progressTracker != null ) {
			progressTracker.initializeProgress( null, 1 );
		}
	}
	
	// --------------------------------------------------------------------------
	/**
	 * Sets the flag indicating if redundant leg checks should be performed.
	 * 
	 * @param redundancyChecking
	 */
	// --------------------------------------------------------------------------
	public void setRedundancyChecking( boolean redundancyChecking ) {
		this.redundancyChecking = redundancyChecking;
	}
	
	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	public boolean getRedundancyChecking() {
		return redundancyChecking;
	}
	
	// --------------------------------------------------------------------------
	/**
	 * Sets the flag indicating if port polling is currently enabled.
	 * 
	 * @param enabled
	 */
	// --------------------------------------------------------------------------
	public void setPortPolling( boolean enabled ) {
		portPoller.setEnabled( enabled );
	}
	
	// --------------------------------------------------------------------------
	/**
	 * Returns the bridge units connected to a Modular Bridge with a specific 
	 * serial number.
	 * 
	 * @param serialNumber
	 * @return
	 */
	// --------------------------------------------------------------------------
	public HashSet<RollCallElement> getModularBridgeGateways( String serialNumber ) {
		// Returns null for a serial number never recorded.
		return modularBridges.get( serialNumber );		
	}
	
	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	public void addTreeModelListener( NetworkTreeModelListener listener ) {
		// Kept in two places: listeners gets the network-specific callbacks, the superclass the
		// standard tree events.
		listeners.add( listener );
		super.addTreeModelListener( listener );
	}
	
	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	public void removeTreeModelListener( NetworkTreeModelListener listener ) {
		listeners.remove( listener );
		super.removeTreeModelListener( listener );
	}

	/**
	 * Like every fire method here, it calls listeners directly on the Swing thread and otherwise
	 * posts the calls with invokeLater. Each listener gets its own FailedExpansions object, but
	 * each clone shares the unit list and message builder of failedExpansions.
	 */
	private void fireAutoExpansionComplete() {
		if ( SwingUtilities.isEventDispatchThread() ) {
			for ( NetworkTreeModelListener listener : listeners ) {
				listener.autoExpansionComplete( failedExpansions.clone(), includePorts );
			}
		}
		else {
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					for ( NetworkTreeModelListener listener : listeners ) {
						listener.autoExpansionComplete( failedExpansions.clone(), includePorts );
					}
				}
			});
		}
	}
	
	/**
	 * A null errorMessage means the expansion succeeded, as passed by transmitExpansionRequest.
	 */
	private void fireSingleExpansionComplete( final RollCallElement unit, final String errorMessage ) {
		if ( SwingUtilities.isEventDispatchThread() ) {
			for ( NetworkTreeModelListener listener : listeners ) {
				listener.singleExpansionComplete( unit, errorMessage );
			}
		}
		else {
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					for ( NetworkTreeModelListener listener : listeners ) {
						listener.singleExpansionComplete( unit, errorMessage );
					}
				}
			});
		}
	}
	
	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	private void fireCollapse( final RollCallElement unit ) {
		// Sent after a session ends and the unit's children have been pruned.
		if ( SwingUtilities.isEventDispatchThread() ) {
			for ( NetworkTreeModelListener listener : listeners ) {
				listener.collapse( unit );
			}
		}
		else {
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					for ( NetworkTreeModelListener listener : listeners ) {
						listener.collapse( unit );
					}
				}
			});
		}
	}
	
	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	private void fireNetworkClosed() {
		if ( SwingUtilities.isEventDispatchThread() ) {
			for ( NetworkTreeModelListener listener : listeners ) {
				listener.networkClosed();
			}
		}
		else {
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					for ( NetworkTreeModelListener listener : listeners ) {
						listener.networkClosed();
					}
				}
			});
		}
	}
	
	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	private void fireNetworkTerminated() {
		// Called by NetworkBuilderListenerImpl before closeNetwork, so listeners receive
		// networkTerminated ahead of networkClosed on either path.
		if ( SwingUtilities.isEventDispatchThread() ) {
			for ( NetworkTreeModelListener listener : listeners ) {
				listener.networkTerminated();
			}
		}
		else {
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					for ( NetworkTreeModelListener listener : listeners ) {
						listener.networkTerminated();
					}
				}
			});
		}
	}
	
	// --------------------------------------------------------------------------
	// JTree specific methods.
	// --------------------------------------------------------------------------
	public Object getRoot() {
		// Null before a usable document exists or once the document has no root element, which
		// NETWORK_CLOSED causes by detaching it.
		if ( document == null ) {
			return null;
		}
		if ( document.hasRootElement() ) {
			return document.getRootElement();
		}
		else {
			return null;
		}
	}

	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	public Object getChild( Object parent, int index ) {
		if ( parent == null ) {
			return null;
		}		
		return ((RollCallElement)parent).getChildren().get( index );
	}

	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	public int getChildCount( Object parent ) {
		if ( parent == null ) {
			return 0;
		}
		return ((RollCallElement)parent).getChildren().size();
	}

	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	public boolean isLeaf( Object node ) {
		// A null node counts as a leaf so the tree shows no expander for it.
		if ( node == null ) {
			return true;
		}
		return ((RollCallElement)node).isLeaf();
	}

	/**
	 * Edits from the view are ignored, so the tree cannot change node values through the model.
	 */
	public void valueForPathChanged( TreePath path, Object newValue ) {
		// Do nothing here, just stop it from calling the super method.
	}
	// --------------------------------------------------------------------------
	
	// --------------------------------------------------------------------------
	/**
	 * Returns a <code>TreePath</code> object related to a 
	 * <code>RollCallElement</code>. This is most useful to avoid trying to
	 * hang on to a reference to a tree path.
	 * 
	 * @param element
	 * @return
	 */
	// --------------------------------------------------------------------------
	private TreePath getPath( RollCallElement element ) {
		// Walks parents from the element up to the root, or until a parent is null for a detached
		// node, pushing each, then pops to get root-first order. Example: port unit P under bridge
		// B under root R pushes P, B, R and pops to the path R, B, P.
		Stack<RollCallElement> reverseOrderPath = new Stack<RollCallElement>();

		reverseOrderPath.push( element );
		RollCallElement node = element;

		// A null element gives a path whose only component is null.
		if ( node == null ) {
			return new TreePath( new RollCallElement[] { element } );
		}
		
		// A detached subtree stops at its topmost node, so the path then starts there rather than
		// at the root.
		while ( !node.isRootElement() ) {
			node = (RollCallElement)node.getParent();
			if ( node == null ) {
				break;
			}
			reverseOrderPath.push( node );
		}

		RollCallElement[] path = new RollCallElement[reverseOrderPath.size()];
		for ( int i = 0; i < path.length; i++ ) {
			path[i] = reverseOrderPath.pop();
		}
		
		return new TreePath( path );
	}
	
	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	@Override
	public void unitUpdated( RollCallElement parentUnit, JRCDevInfoStr deviceInfo, String activeNodeTypes ) {
		// Runs on the client's thread and only enqueues; receiveQ has no capacity limit, so add
		// neither blocks nor fails for lack of space.
		QueueElement queueData = new QueueElement ( ReceiveEventType.UPDATED );
		queueData.parentUnit = parentUnit;
		queueData.jrcDevInfoStr = deviceInfo;
		queueData.nodeType = activeNodeTypes;
		receiveQ.add( queueData );
	}

	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	@Override
	public void unitDisappeared( RollCallElement parentUnit, JRCDevInfoStr deviceInfo, String allNodeTypes ) {
		// A null node type travels through to SwingQueueTask, where it removes every child at the
		// address whatever its type.
		QueueElement queueData = new QueueElement ( ReceiveEventType.DISAPPEARED );
		queueData.parentUnit = parentUnit;
		queueData.jrcDevInfoStr = deviceInfo;
		queueData.nodeType = allNodeTypes;
		receiveQ.add( queueData );
	}
	
	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	@Override
	public void sessionTerminated( RollCallElement unit, short sessionType ) {
		// Unknown session types are logged and dropped; otherwise the type selects the event so
		// the Swing side knows which client to clear.
		QueueElement queueData = null;
		
		// 128 = port session, 256 = net session, 64 = map session.
		if ( sessionType == JRCTypes.SV_PORTS ) {
			queueData = new QueueElement ( ReceiveEventType.PORT_SESSION_TERMINATED );
		}
		else if ( sessionType == JRCTypes.SV_NET ) {
			queueData = new QueueElement ( ReceiveEventType.NET_SESSION_TERMINATED );
		}
		else if ( sessionType == JRCTypes.SV_MAP ) {
			queueData = new QueueElement ( ReceiveEventType.MAP_SESSION_TERMINATED );
		}
		else {
			logger.error( "Unknown session type terminated: " + sessionType );
			return;
		}
		
		queueData.unit = unit;
		receiveQ.add( queueData );
	}

	// --------------------------------------------------------------------------
	/**
	 * Removes all the children of this unit and, if requested, the unit itself.
	 * This is used in response to a disappearing message.
	 * 
	 * @param unit
	 * @param includeUnit also remove the unit itself
	 */
	// --------------------------------------------------------------------------
	private synchronized void prune( final RollCallElement unit, boolean includeUnit ) {
		// Recursive, children first, from the last index down, so each removal event carries the
		// index the child had at that moment. Example: children A, B, C are removed as C at 2, B
		// at 1, A at 0. Synchronized on the model so two prunes never interleave.
		@SuppressWarnings("unchecked")
		List children = unit.getChildren();

		for ( int i = children.size() - 1; i >= 0; i-- ) {
			prune( (RollCallElement) children.get(i), true );
		}
		
		if ( includeUnit ) {
			RollCallElement parentUnit = (RollCallElement)unit.getParent();
			if ( parentUnit != null ) {
				logger.debug( "prune: " + unit.getAddress() );
				
				// For unit ID "19" with a serial number, the parent gateway is taken out of that
				// serial's set in modularBridges.
				if ( unit.getUnitID().equals( "19" ) && !unit.isNetServer() && ( unit.getSerialNumber() != null ) ) {
					modularBridges.get( unit.getSerialNumber() ).remove( parentUnit );
				}

				// The index is read before detach, because afterwards the unit is no longer in its
				// parent's list and the removal event needs its former position.
				int index = parentUnit.indexOf( unit );
				unit.detach();
				fireChildRemoved( getPath( parentUnit ), index, unit );
			}
			// Removed from the expanded set even when the unit had no parent.
			unitsThatHaveBeenExpanded.remove( unit );

			// Only UnitModular units are ever added to the poller.
			if ( unit.getNodeType().equals( "UnitModular" ) ) { 
				portPoller.removeUnit( unit );
			}
			
			// Need to do this in case the users still has a reference.
			new Thread( new Runnable() {
				@SuppressWarnings("synthetic-access")
				public void run() {
					// Runs on its own thread, so the Swing thread that called prune does not wait
					// for the net and port clients to disconnect.
					if ( unit.getNetClient() != null && unit.getNetClient().isConnected() ) {
						unit.getNetClient().disconnect();
					}
					if ( unit.getPortClient() != null && unit.getPortClient().isConnected() ) {
						unit.getPortClient().disconnect();
					}
				}
			}).start();
		}
	}
	// --------------------------------------------------------------------------

	public boolean hasBeenExpanded( RollCallElement unit ) {
		return ( unitsThatHaveBeenExpanded.contains( unit ) );
	}
	
	public boolean isConnected( RollCallElement unit ) {
		// Only Bridge nodes, through their net client, and UnitModular nodes, through their port
		// client, can count as connected; every other node type returns false.
		String nodeType = unit.getNodeType();
		
		if ( nodeType.equals( "Bridge" ) ) {
			NetClient client = unit.getNetClient();
			if ( ( client != null ) && client.isConnected() ) {
				return true;
			}
		}
		if ( nodeType.equals( "UnitModular" ) ) {
			PortClient client = unit.getPortClient();
			if ( ( client != null ) && client.isConnected() ) {
				return true;
			}
		}
		return false;
	}

	// --------------------------------------------------------------------------
	/**
	 * Queues a unit for expansion unless it is already connected or queued.
	 * 
	 * @param unit
	 */
	// --------------------------------------------------------------------------
	public void expand( RollCallElement unit ) {
		// Skipped when the unit already has a live client or is already waiting; the expand thread
		// does the actual work.
		if ( !isConnected( unit ) && !expandQ.contains( unit ) ) {
			expandQ.add( unit );
		}
	}

	/**
	 * Starts one thread per unit that runs its checks in order: cancellation, modular units
	 * excluded from an expansion without ports, redundancy re-queue, then connect and getItems
	 * through the net or port client. The unit is registered in expansionsInProgress just before
	 * the attempt and removed in the finally block, which is how ExpandQueueTask counts live
	 * attempts against maxConnections.
	 */
	private void transmitExpansionRequest( RollCallElement unit ) {
		final RollCallElement fUnit = unit;
		new Thread( new Runnable() {
			public void run() {
				logger.debug( "Expand: " + fUnit.getAddress() );
				String nodeType = fUnit.getNodeType();

				if ( expandAll && expandAllCancelled ) {
					failedExpansions.addError( fUnit, "User cancelled" );
					return;
				}
				
				// Modular units are skipped during an automatic expansion that
				// excludes ports.
				if ( nodeType.equals( "UnitModular" ) && expandAll && !includePorts ) {
					return;
				}

				// fetchSerialNumber runs first so getKey can use the serial instead of the
				// address; if an equal key is already expanding, the unit goes back on expandQ and
				// this thread ends, to be retried when taken again.
				if ( redundancyChecking ) {
					fUnit.fetchSerialNumber();
					if ( expansionsInProgress.isExpanding( fUnit ) ) {
						if ( !expandQ.contains( fUnit ) ) {
							expandQ.add( fUnit );
						}
						return;
					}
				}
				
				// Each connection attempt restarts the timer, extending the automatic expansion by
				// another 6 seconds.
				if ( expandAll ) {
					expandTimeout.restart();
					if ( progressTracker != null ) {
						progressTracker.notifyWarning( "Connecting to " + fUnit.getAddress() );
					}
				}
				
				// Need to avoid re-trying this unit and there is just the off chance
				// that we've been cancelled.
				expansionsInProgress.addUnit( fUnit );
				try {
					if ( nodeType.equals( "Bridge" ) ) {
						NetClient client = fUnit.getNetClient();
						try {
							// The client is created on first use, registered with this model for
							// its notifications and stored on the unit, so connect, disconnect and
							// isConnected reuse it later.
							if ( client == null ) {
								client = new NetClient( fUnit );
								client.addNetworkListener( NetworkTreeModel.this );
								fUnit.setNetClient( client );
							}
							if ( !client.isConnected() ) {
								client.connect( 2 );
							}
							client.getItems();
							
							// Marked expanded only after getItems returned without an exception.
							unitsThatHaveBeenExpanded.add( fUnit );
							// During an automatic expansion, success is reported only through
							// autoExpansionComplete.
							if ( !expandAll ) {
								fireSingleExpansionComplete( fUnit, null );
							}
						}
						catch ( NetworkException nex ) {
							if ( expandAll ) {
								failedExpansions.addError( fUnit, nex.getMessage() );
							}
							else {
								fireSingleExpansionComplete( fUnit, nex.getMessage() );
							}
						}
					}
					else if ( nodeType.equals( "UnitModular" ) ) {
						// The port client is created outside the try so it exists for the
						// disconnect in the catch block.
						PortClient client = fUnit.getPortClient();
						if ( client == null ) {
							client = new PortClient( fUnit );
							client.addNetworkListener( NetworkTreeModel.this );
							fUnit.setPortClient( client );
						}

						try {
							if ( !client.isConnected() ) {
								client.connect( 2 );
							}
							
				            // Only indicate a pending state if the unit has been expanded before. After all this 
							// is about detection of portPoller changes to existing units.
							if ( NetworkTreeModel.this.hasBeenExpanded( fUnit ) ) {
								portPoller.setPending( fUnit );
							}
							
							// Between setPending and runConfirm, children that report again are
							// marked confirmed through receiveUnitUpdated's confirmPresence call;
							// ConfirmTask later queues removal of those still pending.
							client.getItems();

							if ( NetworkTreeModel.this.hasBeenExpanded( fUnit ) ) {
								portPoller.runConfirm( fUnit );
							}
							
							// Not connected after the query, so poll the unit instead.
							if ( !client.isConnected() ) {
								portPoller.addUnit( fUnit );
							}
							unitsThatHaveBeenExpanded.add( fUnit );
							
							if ( !expandAll ) {
								fireSingleExpansionComplete( fUnit, null );
							}
						}
						// To avoid internal errors from the Modular Bridge, we have to try this more than once.
						catch ( NetworkException nex ) {
							// Only ERROR_OUTSIDE_SPEC is retried, by putting the unit back on
							// expandQ without reporting anything; every other error disconnects
							// the client and is reported.
							if ( nex.getErrorCode() == JRPDLL.ERROR_OUTSIDE_SPEC ) {
								if ( !expandQ.contains( fUnit ) ) {
									expandQ.add( fUnit );
								}
							}
							else {
								// Either way we fail.
								client.disconnect();
								if ( expandAll ) {
									failedExpansions.addError( fUnit, nex.getMessage() );
								}
								else {
									fireSingleExpansionComplete( fUnit, nex.getMessage() );
								}
							}
						}
					}
				}
				catch ( InterruptedException e ) {
					// An interrupt ends the thread without a report; the finally block still frees
					// the unit's slot.
					return;
				}
				finally {
					expansionsInProgress.removeUnit( fUnit );
				}
			}
		}, "tExpand_" + unit.getAddress() ).start();
	}
	
	// --------------------------------------------------------------------------
	/**
	 * Starts a thread to connect the specified unit.
	 * 
	 * @param unit
	 */
	// --------------------------------------------------------------------------
	public void connect( RollCallElement unit ) {
		// Only reconnects an existing client, so a unit never expanded has no client and nothing
		// happens. After a successful reconnect the back channel is turned on; a port unit that
		// still is not connected is handed to the poller. Failures end the thread without
		// notifying anyone.
		final RollCallElement fUnit = unit;
		
		new Thread( new Runnable() {
			public void run() {
				logger.debug( "connect: " + fUnit.getAddress() );
				
				String nodeType = fUnit.getNodeType();
				
				try {
					if ( nodeType.equals( "Bridge" ) ) {
						NetClient client = fUnit.getNetClient();
						if ( client != null ) {
							if ( !client.isConnected() ) {
								client.connect( 2 );
								if ( client.isConnected() ) {
									client.setBackChannelOn();
								}
							}
						}
					}
					else if ( nodeType.equals( "UnitModular" ) ) {
						PortClient client = fUnit.getPortClient();
						if ( client != null ) {
							if ( !client.isConnected() ) {
								client.connect( 2 );
								if ( client.isConnected() ) {
									client.setBackChannelOn();
								}
								else {
									portPoller.addUnit( fUnit );
								}
							}
						}
					}
				}
				catch (NetworkException e) {
				}
				catch (InterruptedException e) {
				}
			}
		}, "tConnect_" + fUnit.getAddress() ).start();
	}
	
	// --------------------------------------------------------------------------
	/**
	 * Starts a thread to disconnect the specified unit.
	 * 
	 * @param unit
	 */
	// --------------------------------------------------------------------------
	@SuppressWarnings("synthetic-access")
	public void disconnect( RollCallElement unit ) {
		// Only an existing client is affected. A port unit that is not connected is instead taken
		// off the poller, which is where connect and expansion put such units.
		final RollCallElement fUnit = unit;
		
		new Thread( new Runnable() {
			public void run() {
				logger.debug( "disconnect: " + fUnit.getAddress() );
				
				String nodeType = fUnit.getNodeType();
				
				if ( nodeType.equals( "Bridge" ) ) {
					NetClient client = fUnit.getNetClient();
					if ( client != null ) {
						if ( client.isConnected() ) {
							client.disconnect();
						}
					}
				}
				else if ( nodeType.equals( "UnitModular" ) ) {
					PortClient client = fUnit.getPortClient();
					if ( client != null ) {
						if ( client.isConnected() ) {
							client.disconnect();
						}
						else {
							portPoller.removeUnit( fUnit );
						}
					}
				}
			}
		}, "tDisconnect_" + unit.getAddress() ).start();
	}
	
	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	private class ExpandTimeout {
		// Keeps from waiting an eternity for a reply we won't get.
		private final int TIMEOUT = 6000;
		/**
		 * Null when no timeout is pending; restart then does nothing, so only start begins a new
		 * timeout.
		 */
		java.util.Timer autoExpandTimer;
		
		/**
		 * Creates a new java.util.Timer, with its own thread, that fires TimeoutTask 6000 ms later
		 * unless restart replaces it.
		 */
		public synchronized void start() {
			autoExpandTimer = new java.util.Timer( "tExpandTimeout" );
			autoExpandTimer.schedule( new TimeoutTask(), TIMEOUT );
		}
		
		/**
		 * Example: with start at 0 s and restarts at 4 s and 9 s and none later, TimeoutTask fires
		 * at 15 s.
		 */
		public synchronized void restart() {
			if ( autoExpandTimer == null ) {
				return;
			}
			// Reset the timeout so that only a gap in the incoming messages ends
			// the automatic expansion.
			autoExpandTimer.cancel();
			// A cancelled java.util.Timer cannot schedule again, so a new Timer is created rather
			// than reusing the old one.
			autoExpandTimer.purge();
			autoExpandTimer = new java.util.Timer( "tExpandTimeout" );
			autoExpandTimer.schedule( new TimeoutTask(), TIMEOUT );
		}
		
		private class TimeoutTask extends TimerTask {
			@SuppressWarnings("synthetic-access")
			public void run() {
				// The timer field is cleared under the same lock as restart, so a restart arriving
				// after expiry finds null and does nothing.
				synchronized ( ExpandTimeout.this ) {
					autoExpandTimer.cancel();
					autoExpandTimer.purge();
					autoExpandTimer = null;
				}
				// expandAll is cleared before process, so reports arriving from now on go straight
				// to swingQ rather than into NewArrivals.
				expandAll = false;
				newArrivals.process();
			}
		}
	}

	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	private class NewArrivals {
		/**
		 * New units grouped by parent, each group kept in address order by
		 * RollCallAddressComparator.
		 */
		private HashMap<RollCallElement,TreeSet<RollCallElement>> arrivals;
		/**
		 * Raised by each add and lowered by each remove; used as the progress value, and as the
		 * progress maximum when merging.
		 */
		private int newArrivalsCount;
		/**
		 * Set while process runs on the Swing thread; add and remove return at once then, so the
		 * map is not changed during the merge.
		 */
		private boolean processing;

		public NewArrivals() {
			arrivals = new HashMap<RollCallElement,TreeSet<RollCallElement>>();
			newArrivalsCount = 0;
			processing = false;
		}

		/**
		 * The TreeSet keeps each group sorted and does not add a unit the comparator finds equal
		 * to one already present, that is with the same address and node type; the count still
		 * rises.
		 */
		public synchronized void add( RollCallElement parentUnit, RollCallElement unit ) {
			if ( processing ) {
				return;
			}
			if ( arrivals.containsKey( parentUnit ) ) {
				TreeSet<RollCallElement> arrivalSet = arrivals.get( parentUnit );
				arrivalSet.add( unit );
			}
			else {
				TreeSet<RollCallElement> arrivalSet = new TreeSet<RollCallElement>( new RollCallAddressComparator() );
				arrivalSet.add( unit );
				arrivals.put( parentUnit, arrivalSet );
			}
			newArrivalsCount++;
			if ( progressTracker != null ) {
				progressTracker.updateProgress( newArrivalsCount );
			}
		}

		/**
		 * Finds the first unit with an equal JAddress and node type, removes it and breaks, so the
		 * iterator is not used after the set has changed.
		 */
		public synchronized void remove( RollCallElement parentUnit, JAddress address, String type ) {
			if ( processing ) {
				return;
			}
			if ( !arrivals.containsKey( parentUnit ) ) {
				return;
			}
			TreeSet<RollCallElement> units = arrivals.get( parentUnit );

			// Match on address and node type rather than relying on the set's remove method.
			for (RollCallElement unit : units) {
				if ( unit.getJAddress().equals( address ) && unit.getNodeType().equals( type ) ) {
					units.remove( unit );
					break;
				}
			}

			newArrivalsCount--;
			if ( progressTracker != null ) {
				progressTracker.updateProgress( newArrivalsCount );
			}
		}

		// To make this all work properly this really needs to be done in a single
		// pass on the swing thread.
		private void process() {
			SwingUtilities.invokeLater( new Runnable() {
				@SuppressWarnings({ "synthetic-access", "unchecked", "rawtypes" })
				public void run() {
					// Add and remove are blocked from here until the end of this run.
					processing = true;
					int count = 0;
					
					if ( document == null ) {
						return;
					}
					
					// When nothing arrived the merge is skipped, but listeners still get the
					// structure change and autoExpansionComplete.
					if ( newArrivalsCount > 0 ) {
						if ( progressTracker != null ) {
							progressTracker.initializeProgress( null, 0 );
							progressTracker.setProgressMaximum( newArrivalsCount );
							progressTracker.notifyWarning( "" );
						}
						Set<RollCallElement> parents = arrivals.keySet();

						// The whole merge runs under one document lock, so no other locked edit
						// sees a parent half merged.
						document.lock( "processNewArrivals" );
						for ( RollCallElement parent : parents ) {
							TreeSet<RollCallElement> children = arrivals.get( parent );

							count += children.size();
							if ( progressTracker != null ) {
								progressTracker.updateProgress( count );
							}

							// A parent with no children takes the sorted set directly. Otherwise
							// existing children are added into the set first, which orders them
							// among the new ones and keeps the new unit where an existing child
							// compares equal. Example: existing children at addresses 1 and 5 plus
							// a new one at 3 give 1, 3, 5.
							List<RollCallElement> content = (List<RollCallElement>) parent.getChildren();
							if ( content.size() == 0 ) {
								parent.setContent( children );
							}
							else {
								for ( RollCallElement child : content ) {
									children.add( child );
								}
								parent.removeContent();
								parent.setContent( children );
							}
						}
						document.unlock( "processNewArrivals" );
					}
					
					// One structure-changed event covers the merge, since children were placed
					// with setContent rather than through fireChildAdded.
					fireStructureChanged();
					fireAutoExpansionComplete();
					// Listeners were called directly above, as this runs on the Swing thread, so
					// they are notified before the collected data is reset.
					arrivals.clear();
					newArrivalsCount = 0;
					failedExpansions.clear();
					
					// Delay the resumption of polling slightly so that it doesn't
					// kick off during a heavy burst.
					new java.util.Timer( "tResumePolling" ).schedule( new TimerTask() {	
			            @SuppressWarnings("synthetic-access")
						public void run() {
		           		    portPoller.resume();
			            }},
			            5000 );
				    // Cleared right after the resume is scheduled, not after the 5 second delay.
				    processing = false;
				}
			});
		}

		private class RollCallAddressComparator implements Comparator<RollCallElement> {
			/**
			 * Orders by RollCallUtils address comparison; on equal addresses a UnitModular sorts
			 * before a unit of another node type, and equal addresses with equal node types
			 * compare 0, which the TreeSet treats as the same unit.
			 */
			public int compare( RollCallElement unit1, RollCallElement unit2) {
				int compare = RollCallUtils.compareRollCallAddresses( unit1.getJAddress(), 
						                                              unit2.getJAddress()  );
				if ( compare == 0 ) {
					if ( !unit1.getNodeType().equals( unit2.getNodeType() ) ) {
						if ( unit1.getNodeType().equals( "UnitModular" ) ) {
							compare = -1;
						}
						else {
							compare = 1;
						}
					}
				}
				return compare;
			}
		}
	}
	
	/**
	 * Collects failed units and one text block of their messages; synchronized methods let several
	 * expansion threads add errors at once.
	 */
	public class FailedExpansions {
		private ArrayList<RollCallElement> units;
		private StringBuilder builder;

		public FailedExpansions() {
			builder = new StringBuilder();
			units = new ArrayList<RollCallElement>();
		}

		/**
		 * Used by clone to wrap existing objects rather than copies.
		 */
		private FailedExpansions( ArrayList<RollCallElement> units, StringBuilder errors ) {
			this.units = units;
			this.builder = errors;
		}

		/**
		 * Messages are separated by newlines and prefixed with the unit's address unless they
		 * already contain it. Example: unit A1 failing with "timeout" and then unit A2 with "A2
		 * refused" give "A1  timeout", a newline, then "A2 refused".
		 */
		public synchronized void addError( RollCallElement unit, String message ) {
			units.add( unit );
			if ( units.size() > 1 ) {
				builder.append("\n");
			}
			if ( !message.contains( unit.getAddress() ) ) {
				builder.append( unit.getAddress() );
				builder.append( "  " );
			}
			builder.append( message );
		}

		public synchronized int getErrorCount() {
			return units.size();
		}

		/**
		 * Returns the live list, not a copy.
		 */
		public synchronized ArrayList<RollCallElement> getUnits() {
			return units;
		}

		/**
		 * Empties the list in place but replaces the builder with a new one.
		 */
		public synchronized void clear() {
			units.clear();
			builder = new StringBuilder();
		}

		public synchronized String toString() {
			return builder.toString();
		}

		/**
		 * The result wraps the same list and builder objects as this one.
		 */
		public synchronized FailedExpansions clone() {
			return new FailedExpansions( units, builder );
		}
	}

	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	private class ExpandQueueTask implements Runnable {
		/**
		 * Takes a unit only while fewer than maxConnections attempts are registered, otherwise
		 * checks again every 50 ms, and waits 50 ms after each take, so at most one expansion
		 * thread starts per 50 ms. Example: with maxConnections 7 and seven units in progress, the
		 * loop sleeps until one finishes. The interrupt from closeNetwork ends it.
		 */
		public void run() {
			try {
				for (;;) {
					if ( expansionsInProgress.getCount() < maxConnections ) {
						RollCallElement element = expandQ.take();
						Thread.sleep( 50 );
						transmitExpansionRequest( element );
					}
					else {
						Thread.sleep( 50 );
					}
				}
			}
			catch ( InterruptedException iex ) {}
		}
	}
	
	private class ExpansionsInProgress {
		/**
		 * Keys of units being expanded or polled; a list, so membership checks are linear.
		 */
		private ArrayList<String> unitsExpanding;

		public ExpansionsInProgress() {
			unitsExpanding = new ArrayList<String>();
		}
		
		/**
		 * With a valid serial number the key joins serial, unit ID, version and port with
		 * underscores, so two elements sharing those four values count as one attempt even at
		 * different addresses; otherwise the address string is used. Example: serial S, ID 7,
		 * version V and port 3 give "S_7_V_3".
		 */
		private String getKey( RollCallElement unit ) {
			String key;

			if ( RollCallUtils.validateSerialNumber( unit.getSerialNumber() ) ) {
				key = unit.getSerialNumber() + "_"
	       		    + unit.getUnitID() + "_" 
			        + unit.getUnitVersion() + "_" 
			        + unit.getJAddress().getPort();
			}
			else {
				key = unit.getAddress();
			}
			return key;
		}
		
		/**
		 * Returns false without adding when the key is already present.
		 */
		synchronized boolean addUnit( RollCallElement unit ) {
			String key = getKey( unit );
			if ( unitsExpanding.contains( key ) ) {
				return false;
			}
			unitsExpanding.add( key );
			return true;
		}
		
		/**
		 * Removes one occurrence of the key, if present.
		 */
		synchronized void removeUnit( RollCallElement unit ) {
			unitsExpanding.remove( getKey( unit ) );
		}
		
		synchronized int getCount() {
			return unitsExpanding.size();
		}
		
		synchronized boolean isExpanding( RollCallElement unit ) {
			String key = getKey( unit );
			return unitsExpanding.contains( key );
		}
	}
	
	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	
	private class PortPoller {
		/**
		 * Milliseconds between ScheduleTask runs.
		 */
		private int POLL_PERIOD = 8000;
		/**
		 * Milliseconds ConfirmTask waits before checking which children are still pending.
		 */
		private int CONFIRM_PERIOD = 2000;
		/**
		 * The current repeating schedule; null until polling first starts.
		 */
		private ScheduleTask scheduleTask;
		private ConcurrentLinkedQueue<RollCallElement> portUnits;
		private boolean enabled;
		/**
		 * Set during an automatic expansion; while true, adding units or enabling does not start
		 * polling.
		 */
		private boolean suspended;
		
		PortPoller() {
			portUnits = new ConcurrentLinkedQueue<RollCallElement>();
		}

		/**
		 * Stops the schedule but keeps the unit list, so resume restarts with the same units.
		 */
		void suspend() {
			if ( enabled ) {
				stopPolling();
			}
			suspended = true;
		}
		
		/**
		 * Restarts the schedule when enabled, whether or not any units are waiting.
		 */
		void resume() {
			if ( enabled ) {
				startPolling();
			}
			suspended = false;
		}
		
		/**
		 * A call with the current state does nothing. Enabling starts polling only when not
		 * suspended and units are waiting; every other case stops it.
		 */
		void setEnabled( boolean state ) {
			if ( enabled == state ) {
				return;
			}
			enabled = state;
			
			if ( state && !suspended && portUnits.size() > 0 ) {	
				startPolling();
			}
			else {
				stopPolling();
			}
		}

		/**
		 * Polling starts with the first unit, while enabled and not suspended; later units join
		 * the running schedule because ScheduleTask iterates the live queue on each period.
		 */
		void addUnit( RollCallElement unit ) {
			if ( portUnits.size() == 0 ) {
				if ( enabled && !suspended ) {
					startPolling();
				}
			}
			portUnits.add( unit );
		}

		/**
		 * The schedule stops when the last unit leaves.
		 */
		void removeUnit( RollCallElement unit ) {
			portUnits.remove( unit );			
			if ( portUnits.size() == 0 ) {
				stopPolling();
			}
		}

		/**
		 * Marks every current child PENDING_CONFIRMATION under the document lock; a child that
		 * reports during the following getItems becomes PRESENCE_CONFIRMED through
		 * confirmPresence.
		 */
		void setPending( final RollCallElement unit ) {
			document.lock( "PortPoller::setPending" );
			@SuppressWarnings({ "unchecked", "rawtypes" })
			List<RollCallElement> children = (List<RollCallElement>) unit.getChildren();

			for ( RollCallElement child : children ) {
				child.setPollState( RollCallElement.PollState.PENDING_CONFIRMATION );
			}
			document.unlock( "PortPoller::setPending" );
		}

		/**
		 * Each confirm runs on its own thread because ConfirmTask sleeps before checking.
		 */
		void runConfirm( RollCallElement unit ) {
			new Thread( new ConfirmTask( unit ), "tConfirmTask_" + unit.getAddress() ).start();
		}
		
		void removeAllUnits() {
			portUnits.clear();
			stopPolling();
		}

		void confirmPresence( RollCallElement unit ) {
			unit.setPollState( RollCallElement.PollState.PRESENCE_CONFIRMED );
		}
		
		/**
		 * Any existing schedule is cancelled first so one ScheduleTask is active at a time; the
		 * ScheduleTask constructor schedules itself.
		 */
		private void startPolling() {
	        stopPolling();
			scheduleTask = new ScheduleTask(); 
		}
		
		/**
		 * A cancelled task stays in the field; cancelling it again does nothing further.
		 */
		private void stopPolling() {
	        if ( scheduleTask != null ) {
	        	scheduleTask.cancel();
	        }
		}

		// Queues removal of children still pending confirmation after the confirm period.
		private class ConfirmTask extends TimerTask {
			private RollCallElement unit;
			
			private ConfirmTask( RollCallElement unit ) {
				this.unit = unit;
			}
			
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public void run() {
				logger.debug("ConfirmTask run");
				Utility.sleep( CONFIRM_PERIOD );
				document.lock("PortPoller::ConfirmTask");
				
				for ( RollCallElement child : (List<RollCallElement>) unit.getChildren() ) {
					if ( child.getPollState() == RollCallElement.PollState.PENDING_CONFIRMATION ) {
						String address = child.getJAddress().toString();
						ReceiveData rd = lastReceived.get( address );
						if ( rd != null ) {
							QueueElement queueData = new QueueElement( ReceiveEventType.DISAPPEARED );
							queueData.parentUnit = unit;
							queueData.unit = child;
							queueData.jrcDevInfoStr = rd.jrcDevInfoStr;
							queueData.nodeType = child.getNodeType();
							// Goes straight to swingQ, bypassing receiveQ, and drops the
							// lastReceived entry here, so the next report from that address is
							// treated as a new arrival.
							swingQ.add( queueData );
							lastReceived.remove( address );
						}
					}
				}
				document.unlock( "PortPoller::ConfirmTask" );
			}
		}

		private class PollTask extends TimerTask {
			private RollCallElement unit;
			private PollTask( RollCallElement unit ) {
				this.unit = unit;
			}
	    
			/**
			 * Marks children pending, re-queries the port client, frees the slot ScheduleTask took
			 * and then starts a ConfirmTask. Query errors are ignored and the unit stays in the
			 * poll list for the next period.
			 */
			public void run() {
				unit = unit;

				setPending( unit );
				
				PortClient client = unit.getPortClient();
				if ( client != null ) {
					try {
						client.getItems();
					}
					catch ( NetworkException nex ) {
						// On the assumption we got a non anticipated internal error,
						// then we can just try again later.
					}
					catch ( InterruptedException iex ) {
					}
					// Releases the key ScheduleTask added, so the next period can poll this unit
					// again.
					expansionsInProgress.removeUnit( unit );
					
					// Kick off confirm task to detect units that disappeared.
					runConfirm( unit );
				}
			}
		}

		private class ScheduleTask extends TimerTask {
			/**
			 * Checked inside the loop so a cancel during a run stops further polls from starting;
			 * TimerTask.cancel alone only prevents later runs.
			 */
			private boolean cancelled = false;
			
			ScheduleTask() {
				// Each schedule gets its own java.util.Timer thread: first run after 50 ms, then
				// every POLL_PERIOD ms.
				new java.util.Timer( "tPollTask" ).schedule( this, 50, POLL_PERIOD );
			}

			/**
			 * Units already expanding are skipped; the rest are registered in expansionsInProgress
			 * and each is polled on its own thread, so a slow unit does not hold up the others.
			 */
			public void run() {
				logger.debug( "PollTask run" );
				logger.debug( "Units being polled: " + portUnits.size() );
 				
				for ( RollCallElement unit : portUnits ) {
					if ( cancelled ) {
						return;
					}
					
					// Skip units that are already being expanded.
					if ( expansionsInProgress.isExpanding( unit ) ) {
						continue;
					}
					
					expansionsInProgress.addUnit( unit );
					new Thread( new PollTask( unit ), "tPollTask_" + unit.getAddress() ).start();
					
				}
			}
			
			@Override
			public boolean cancel() {
				cancelled = true;
				return super.cancel();
			}
		}
	}
	// --------------------------------------------------------------------------

	
	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	private class SwingQueueTask implements ActionListener {

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public void actionPerformed( ActionEvent e ) {
			if ( swingQ.isEmpty() ) {
				return;
			}
            
			if ( document == null ) {
				swingQ.clear();
				return;
			}
			
			// Drain the queue into a chunk before processing it.
			ArrayList<QueueElement> chunk = new ArrayList<QueueElement>();

			while ( !swingQ.isEmpty() ) {
				chunk.add( swingQ.poll() );
			}

			for ( QueueElement element : chunk ) {
					switch ( element.eventType ) {
						case UPDATED: {
							RollCallElement parentUnit = element.parentUnit;
							JRCDevInfoStr deviceInfo = element.jrcDevInfoStr;
							// Every child whose address matches ignoring the index is updated, so
							// a unit and the Bridge element built from the same device info both
							// change; path-changed events fire after the lock is released.
							JAddress address = deviceInfo.getFullAdress();
	
							logger.debug( "SwingQ unitUpdated: " + address + " " + element.nodeType );
	
							ArrayList<RollCallElement> updatedUnits = new ArrayList<RollCallElement>();
	
							document.lock( "SwingQueueTask:Updated" );
							List<RollCallElement> children = (List<RollCallElement>) parentUnit.getChildren();
	
							// Update every child matching the address, ignoring the index.
							for ( RollCallElement child : children ) {
								if ( child.getJAddress().equalsIgnoreIndex( address ) ) {
									child.updateElement( deviceInfo );
									updatedUnits.add( child );
								}
							}
							document.unlock( "SwingQueueTask:Updated" );
							for ( RollCallElement unit : updatedUnits ) {
								firePathChanged( getPath(unit) );
							}
							break;
						}
						case DISAPPEARED: {
							RollCallElement parentUnit = element.parentUnit;
							JRCDevInfoStr deviceInfo = element.jrcDevInfoStr;
							String activeNodeTypes = element.nodeType;

							// A null node type removes every child at the address, otherwise only
							// children of exactly that type. Matches are collected first and
							// pruned after the loop, so the children list is not changed while
							// being iterated.
							JAddress address = deviceInfo.getFullAdress();
	
							logger.debug( "SwingQ unitDisappeared: " + address + " " + activeNodeTypes );
	
							logger.debug( "Parent unit:" + address );
							ArrayList<RollCallElement> deleteQ = new ArrayList<RollCallElement>();

							document.lock( "SwingQueueTask::Disappeared::Match Node" );
							List<RollCallElement> children = (List<RollCallElement>) parentUnit.getChildren();
							for ( RollCallElement child : children ) {
								// Match the address and, if given, the node type.
								if ( child.getJAddress().equalsIgnoreIndex( address ) ) {
									if ( activeNodeTypes == null ) {
										deleteQ.add( child );
									}
									else if ( child.getNodeType().equals( activeNodeTypes ) ) {
										deleteQ.add( child );
									}
								}
							}
							for ( RollCallElement unit : deleteQ ) {
								prune( unit, true );
							}
							document.unlock( "SwingQueueTask::Disappeared::Match Node" );

							if ( deleteQ.size() == 0 ) {
								logger.warn( "SwingQ unitDisappeared:not in tree " + address + " " + activeNodeTypes );
							}
							break;
						}
						case PORT_SESSION_TERMINATED: {
							RollCallElement unit = element.unit;
							logger.info( "PortSessionTerminated: " + unit );
							// The client is cleared so a later expansion creates a new one; the
							// unit's children are pruned but the unit stays, and listeners are
							// asked to collapse it.
							unit.setPortClient( null );
							document.lock( "SwingQueueTask::SessionTerminated::prune" );
							prune( unit, false );
							document.unlock( "SwingQueueTask::tSessionTerminated::prune" );
							fireCollapse( unit );
							break;
						}
						case NET_SESSION_TERMINATED: {
							RollCallElement unit = element.unit;
							logger.info( "NetSessionTerminated: " + unit );
							// Same steps as the port case, for the net client.
							unit.setNetClient( null );
							document.lock( "SwingQueueTask::SessionTerminated::prune" );
							prune( unit, false );
							document.unlock( "SwingQueueTask::tSessionTerminated::prune" );
							fireCollapse( unit );
							break;
						}
						case MAP_SESSION_TERMINATED: {
							RollCallElement unit = element.unit;
							logger.info( "MapSessionTerminated: " + unit );
							// Same steps as the port case, for the map client.
							unit.setMapClient( null );
							document.lock( "SwingQueueTask::SessionTerminated::prune" );
							prune( unit, false );
							document.unlock( "SwingQueueTask::tSessionTerminated::prune" );
							fireCollapse( unit );
							break;
						}
						case APPEARED: {
							RollCallElement parentUnit = element.parentUnit;
							RollCallElement unit = element.unit;

							logger.debug( "SwingQ unitAppeared: " + unit.getJAddress() + " " + unit.getNodeType() );
							
							// Scans the address-ordered siblings, counting until one compares
							// greater; an equal address with the same node type marks a duplicate
							// and nothing is added. Example: siblings at addresses 1, 3 and 5 and
							// a new unit at 4 stop at 5 with index 2. An equal address of another
							// type is passed, so the new unit goes after it.
							boolean duplicate = false;

							document.lock( "SwingQueueTask::Appeared" );
							List<RollCallElement> siblings = (List<RollCallElement>) parentUnit.getChildren();
		
							// Find the insertion index in address order.
							int index = 0;
							for ( RollCallElement sibling : siblings ) {
								int result = RollCallUtils.compareRollCallAddresses( sibling.getJAddress(), unit.getJAddress() );
								if  ( result == 0 ) {
									if ( sibling.getNodeType().equals( unit.getNodeType() ) ) {
										duplicate = true;
										logger.warn( "Duplicate network entry - same address and node type:" + unit );		
										break;
									}
								}
								else if ( result > 0 ) {
									break;
								}
								index++;
							}
							if ( !duplicate ) {
								logger.debug( "index of new node = " + index );
								parentUnit.addContent( index, unit );
								// The lock is released before the event is fired.
								document.unlock( "SwingQueueTask::Appeared" );
								fireChildAdded( getPath( parentUnit), index, unit );
							}
							else {
								document.unlock( "SwingQueueTask::Appeared" );
							}
							break;
						}
						case NETWORK_CLOSED: {
							logger.info( "networkClosed: " );
							document.lock( "SwingQueueTask::networkClosed::prune" );
							prune( element.unit, false );
							document.unlock( "SwingQueueTask::networkClosed::prune" );
							// The timer stops here, so elements after this one in the current
							// chunk still run but no later tick occurs.
							document.detachRootElement();
							swingTimer.stop();
							break;
						}
					}
			}
		}
	}

	
	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	private class ReceiveQueueTask implements Runnable {
		/**
		 * Cleared by stop; checked only between takes, which is why closeNetwork also interrupts
		 * the thread.
		 */
		private boolean running = true;

		/**
		 * A map session end also aborts the local network in NetworkBuilder. APPEARED and
		 * NETWORK_CLOSED are never put on receiveQ and fall to the default branch.
		 */
		public void run() {
			while ( running ) {
				try {
					QueueElement toSwing = receiveQ.take();
					switch ( toSwing.eventType ) {
						case UPDATED:
							receiveUnitUpdated( toSwing.parentUnit, toSwing.jrcDevInfoStr, toSwing.nodeType );
							break;
						case DISAPPEARED:
			    			receiveUnitDisappeared( toSwing.parentUnit, toSwing.jrcDevInfoStr, toSwing.nodeType );
			    			break;
						case PORT_SESSION_TERMINATED:
							receiveSessionTerminated( toSwing.unit, toSwing.eventType );
							break;
						case NET_SESSION_TERMINATED:
							receiveSessionTerminated( toSwing.unit, toSwing.eventType );
							break;
						case MAP_SESSION_TERMINATED:
							receiveSessionTerminated( toSwing.unit, toSwing.eventType );
							networkBuilder.abortLocalNetwork();
							break;
						default:
							break;
					}
				}
				catch ( InterruptedException iex ) {
					// Restores the interrupt status; the loop then ends if stop was called.
					Thread.currentThread().interrupt();
				}
			}
		}

		public void stop() {
			running = false;
		}

		/**
		 * Works as a diff against lastReceived, keyed by the full address string: an unknown
		 * address becomes an appearance, and a known one is checked for identity, node type and
		 * state changes, with only real changes reaching swingQ.
		 */
		private void receiveUnitUpdated( RollCallElement parentUnit, 
				                         JRCDevInfoStr jrcDevInfoStr, 
				                         String nodeType ) {
			JAddress address = jrcDevInfoStr.getFullAdress();
			
			// Look up this address in the HashMap, we have two conditions to handle, an unknown
			// unit and a known unit.  In the case of a known unit, check if any of the attributes
			// have changed.  If so, then queue the update. If not, ignore.
			String key = address.toString();
			ReceiveData rd = lastReceived.get( key );
			if ( rd != null ) {
				
				logger.debug( "unitUpdated: " + address + " " + nodeType );
				
				// The unit has reported, so its presence is confirmed.
				portPoller.confirmPresence( rd.getUnit() );
				
				// A different ID or version at the same address means another unit now holds it:
				// the old entry, and its Bridge element if it was a gateway bridge, is removed,
				// and the report is processed again, now finding no entry and taking the new-unit
				// path.
				if ( !rd.sameUnit( jrcDevInfoStr.getIdStr().getId(), 
						           jrcDevInfoStr.getIdStr().getVersion() ) ) {
					if ( rd.gatewayBridge ) {
						receiveUnitDisappeared( parentUnit, rd.getDevInfoStr(), "Bridge" );
					}
					receiveUnitDisappeared( parentUnit, rd.getDevInfoStr(), rd.getNodeType() );
					receiveUnitUpdated( parentUnit, jrcDevInfoStr, nodeType );
					return;
				}

				// On a node type change, swap chooses between replacing the unit and retyping it
				// in place: it replaces when old and new services both include SV_NET, or when
				// services other than SV_NET differ. Example: old services SV_PORTS, new SV_PORTS
				// plus SV_NET gives no swap, so the element is retyped and keeps its children.
				if ( rd.getNodeType() != nodeType ) {
					boolean swap = false;
					
					// Check services.  Only the Gateway service (0x100) should be changing.
					if ( ( rd.getServices() & JRCTypes.SV_NET ) != 0 && 
					   ( jrcDevInfoStr.getIdStr().getService() & JRCTypes.SV_NET ) != 0 ) {
						swap = true;
					}
							
					// Mask off Gateway service before performing comparison.
					int wkServices = jrcDevInfoStr.getIdStr().getService() & ~JRCTypes.SV_NET;
					int rdServices = rd.getServices() & ~JRCTypes.SV_NET;
					if ( wkServices != rdServices ) {
						swap = true;
					}
					
					if ( swap ) {
						// The old node type is reported as gone and the report processed again.
						receiveUnitDisappeared( parentUnit, jrcDevInfoStr, rd.getNodeType() );
						receiveUnitUpdated( parentUnit, jrcDevInfoStr, nodeType );
						return;
					}
					
					rd.setNodeType( nodeType );

					// When the new services lack SV_NET, every recorded child is reported as
					// disappeared.
					if ( ( jrcDevInfoStr.getIdStr().getService() & JRCTypes.SV_NET ) == 0 ) {
						for ( ReceiveData child : rd.getChildren() ) {
							receiveUnitDisappeared( rd.getUnit(), child.getDevInfoStr(), child.getNodeType() );
						}
					}
				}

				// Now we are going to look at all the dynamic pieces of information.
				// Unit address has been validated at this point. Id, Status, ServiceStatus, and services are candidates.
				int id = jrcDevInfoStr.getIdStr().getId();
				short status = jrcDevInfoStr.getStatusStr().getStatus();
				short serviceStatus = jrcDevInfoStr.getStatusStr().getServiceStatus();
				int service = jrcDevInfoStr.getIdStr().getService();
				String name = jrcDevInfoStr.getIdStr().getUserName().trim();

				// Nothing is queued when status, service status, services and trimmed user name
				// are unchanged, unless the ID is 0xFFFF, which always goes through.
				if ( rd.sameState( status, serviceStatus, service ) && rd.getName().equals( name ) && id != 0xFFFF ) {
					return;
				}
				
				// Stored before the service checks below, which read the new services through rd.
				rd.update( jrcDevInfoStr );

				// 0x80: gateway bridge service, 0x100: gateway service.
				if ( rd.isGatewayBridge() ) {
					// A gateway bridge whose services lost SV_NET has its Bridge element removed;
					// a unit that now has both SV_PORTS and SV_NET gains a Bridge element built
					// from the same device info, queued straight to swingQ.
					if ( ( rd.getServices() & JRCTypes.SV_NET ) == 0 ) {
						receiveUnitDisappeared( parentUnit, jrcDevInfoStr, "Bridge" );
						rd.setGatewayBridge( false );
					}
				}
				else {
					if ( ( ( rd.getServices() & JRCTypes.SV_PORTS ) > 0 ) &&
					     ( ( rd.getServices() & JRCTypes.SV_NET ) > 0 ) ) {
				    	
						RollCallElement gatewayBridge = new RollCallElement( jrcDevInfoStr, "Bridge" );
						QueueElement queueData = new QueueElement ( ReceiveEventType.APPEARED );
						queueData.parentUnit = parentUnit;
						queueData.unit = gatewayBridge;
						swingQ.add( queueData );
						
						rd.setGatewayBridge( true );
					}
				}
				
				// Queue the update for the Swing thread.
				QueueElement queueData = new QueueElement ( ReceiveEventType.UPDATED );
				queueData.parentUnit = parentUnit;
				queueData.jrcDevInfoStr = jrcDevInfoStr;
				swingQ.add( queueData );
			}
			else {
				logger.debug( "unitAppeared: " + address + " " + nodeType );
				
				// A unit offering both SV_PORTS and SV_NET also gets a second element of node type
				// Bridge at the same address, recorded through the gatewayBridge flag.
				RollCallElement unit = new RollCallElement( jrcDevInfoStr, nodeType );
				rd = new ReceiveData( unit, jrcDevInfoStr );
				
				RollCallElement gatewayBridge = null;
				
				if ( ( (rd.getServices() & JRCTypes.SV_PORTS) > 0 ) &&
					    ( ( rd.getServices() & JRCTypes.SV_NET ) > 0 ) ) {
					
					gatewayBridge = new RollCallElement( jrcDevInfoStr, "Bridge" );
					rd.setGatewayBridge( true );
				}
				
				// For unit ID "19" a ModularBridgeTask thread fetches the serial number and
				// records the parent gateway.
				if ( unit.getUnitID().equals( "19" ) ) {
					new ModularBridgeTask( unit, parentUnit );
				}
				
				// During an active automatic expansion the unit goes into NewArrivals instead of
				// swingQ, and bridges, or modular units when ports are included, are queued for
				// expansion at once; in that mode the Bridge element is added and queued only
				// inside that branch.
				if ( expandAll && !expandAllCancelled ) {
					expandTimeout.restart();
					newArrivals.add( parentUnit, unit );

					if ( nodeType.equals( "Bridge" ) || 
						( includePorts && nodeType.equals( "UnitModular" ) ) ) {
						if ( !expandQ.contains( unit ) ) {
							expandQ.add( unit );
						}
						if ( gatewayBridge != null ) {
							newArrivals.add( parentUnit, gatewayBridge );
							if ( !expandQ.contains( gatewayBridge ) ) {
								expandQ.add( gatewayBridge );
							}									
						}
					}
				}
				else {
					QueueElement queueData = new QueueElement ( ReceiveEventType.APPEARED );
					queueData.parentUnit = parentUnit;
					queueData.unit = unit;
					swingQ.add( queueData );
					if ( gatewayBridge != null ) {
						queueData = new QueueElement ( ReceiveEventType.APPEARED );
						queueData.parentUnit = parentUnit;
						queueData.unit = gatewayBridge;
						swingQ.add( queueData );
					}
				}
				
				// Recorded after queuing, so later reports from this address take the known-unit
				// path.
				lastReceived.put( key, rd );

				// Children of the root have no parent entry to link to.
				if ( parentUnit.isRootElement() ) {
					return;
				}
				
				// Children of a gateway bridge are split: Module nodes go to children, others to
				// gbChildren, so removing only the Bridge role through removeGbChildren leaves the
				// modules recorded.
				ReceiveData parentRd = lastReceived.get( parentUnit.getAddress() );
				if ( parentRd.isGatewayBridge() ) {
					if ( nodeType.equals( "Module" ) ) {
						parentRd.addChild( rd );
					}
					else {
						parentRd.addGbChild( rd );
					}
				}
				else {
					parentRd.addChild( rd );
				}
			}
		}
		
		
		// A port or net session terminated for a unit far away.
		private void receiveSessionTerminated(RollCallElement unit, ReceiveEventType eventType) {
			// Queues the terminate event for the Swing side and forgets every recorded descendant
			// while keeping the unit's own entry, matching prune(unit, false) there.
			logger.info( "sessionTerminated: " + unit );
			
			QueueElement queueData = new QueueElement ( eventType );
			queueData.unit = unit;
			swingQ.add( queueData );
			
			ReceiveData rd = lastReceived.get( unit.getAddress() );
			if ( rd != null ) {
				removeChildren( rd );
			}
		}
		
		private void receiveUnitDisappeared( RollCallElement parentUnit, 
				                             JRCDevInfoStr jrcDevInfoStr, 
				                             String nodeType ) {

			JAddress address = jrcDevInfoStr.getFullAdress();

			logger.debug( "unitDisappeared: " + address + " " + nodeType );
		    
			String key = address.toString();

			// During an active automatic expansion the unit is removed from NewArrivals instead of
			// being queued for removal from the tree.
			if ( expandAll && !expandAllCancelled ) {
				newArrivals.remove( parentUnit, jrcDevInfoStr.getFullAdress(), nodeType );
			}
			else {
				// Queue this up for swing
				QueueElement queueData = new QueueElement ( ReceiveEventType.DISAPPEARED );
				queueData.parentUnit = parentUnit;
				queueData.jrcDevInfoStr = jrcDevInfoStr;
				queueData.nodeType = nodeType;
				swingQ.add( queueData );
			}

			ReceiveData rd = lastReceived.get( key );
			if ( rd != null ) {
				// When only the Bridge role of a gateway bridge goes, the flag is cleared and only
				// gbChildren are forgotten; the unit's own entry and its module children stay.
				if ( rd.isGatewayBridge() && nodeType == "Bridge" ) {
					rd.setGatewayBridge( false );
					removeGbChildren( rd );
					return;
				}
				else if ( rd.isGatewayBridge() && nodeType == "UnitModular" ) {
					QueueElement queueData = new QueueElement ( ReceiveEventType.DISAPPEARED );
					queueData.parentUnit = parentUnit;
					queueData.jrcDevInfoStr = jrcDevInfoStr;
					queueData.nodeType = "Bridge";
					swingQ.add( queueData );
					removeGbChildren( rd );
				}				
				lastReceived.remove( key );
				removeChildren( rd );
			}
		}
		
		/**
		 * Forgets every descendant in lastReceived, then empties this entry's child list.
		 */
		private void removeChildren( ReceiveData rd ) {
			for  ( ReceiveData childRd : rd.getChildren() ) {
				removeChildData( childRd );
			}

			rd.removeChildren();
		}
		
		private void removeGbChildren( ReceiveData rd ) {
			for  ( ReceiveData childRd : rd.getGbChildren() ) {
				removeChildData( childRd );
			}

			rd.removeGbChildren();		
		}
		
		/**
		 * Removes the entry and, depth first, every entry under both of its child lists; each
		 * grandchild key is removed both here and in the recursive call, which a map remove
		 * allows.
		 */
		private void removeChildData( ReceiveData childRd ) {
			lastReceived.remove( childRd.getAddress().toString() );
			
			for  ( ReceiveData cRd : childRd.getChildren() ) {
				lastReceived.remove( cRd.getAddress().toString() );
				removeChildData( cRd );
			}
			childRd.removeChildren();

			for  ( ReceiveData cRd : childRd.getGbChildren() ) {
				lastReceived.remove( cRd.getAddress().toString() );
				removeChildData( cRd );
			}

			childRd.removeGbChildren();
		}
		
		
		// --------------------------------------------------------------------------
		// --------------------------------------------------------------------------
		private class ModularBridgeTask implements Runnable {
			private RollCallElement modularBridge;
			private RollCallElement parentGateway;
			
			/**
			 * The constructor starts the thread itself, so the caller only has to create the
			 * object.
			 */
			private ModularBridgeTask( RollCallElement modularBridge, 
					                   RollCallElement parentGateway ) {
				this.modularBridge = modularBridge;
				this.parentGateway = parentGateway;
				new Thread( this ).start();
			}

			/**
			 * Net servers and units without a serial number are not recorded; otherwise the parent
			 * joins the set for that serial, which is created on first use.
			 */
			public void run() {
				modularBridge.fetchSerialNumber();

				// Record the gateway under the modular bridge's serial number.
				if ( !modularBridge.isNetServer() && modularBridge.getSerialNumber() != null ) {
					if ( modularBridges.containsKey( modularBridge.getSerialNumber() ) ) {
						HashSet<RollCallElement> gateways = modularBridges.get( modularBridge.getSerialNumber() );
						gateways.add( parentGateway );
					}
					else {
						HashSet<RollCallElement> gateways = new HashSet<RollCallElement>();
						gateways.add( parentGateway );
						modularBridges.put( modularBridge.getSerialNumber(), gateways );
					}
				}
			}
		}	
	}
	
	/**
	 * Receive-thread record for one address: its element, the latest device info and links to
	 * child records for cascading removal; gbChildren holds children reached through the unit's
	 * Bridge role.
	 */
	private class ReceiveData {
		private boolean gatewayBridge = false;
		private RollCallElement unit;
		private JRCDevInfoStr jrcDevInfoStr;
		private ArrayList<ReceiveData> children;
		private ArrayList<ReceiveData> gbChildren;
		
		private ReceiveData( RollCallElement unit, JRCDevInfoStr jrcDevInfoStr ) {
			children = new ArrayList<ReceiveData>();
			gbChildren = new ArrayList<ReceiveData>();

			this.unit = unit;
			update( jrcDevInfoStr );
		}

		/**
		 * Keeps the reference; every getter below reads from it, so state comparisons use the last
		 * stored report.
		 */
		void update( JRCDevInfoStr jrcDevInfoStr ) {
			this.jrcDevInfoStr = jrcDevInfoStr;
		}
		
		/**
		 * The same unit means an equal ID and an equal version.
		 */
		boolean sameUnit( int id, JRCVersionStr version ) {
			return ( ( this.getId() == id ) && 
					( jrcDevInfoStr.getIdStr().getVersion().equals( version ) ) );
		}
		
		boolean sameState( short status, short serviceStatus, int services ) {
			return ( ( getStatus() == status ) &&
					 ( getServiceStatus() == serviceStatus ) &&
					 ( getServices() == services ) );
		}
		
		public boolean isGatewayBridge() {
			return gatewayBridge;
		}
		
		public void setGatewayBridge(boolean gatewayBridge) {
			this.gatewayBridge = gatewayBridge;
		}

		RollCallElement getUnit() {
			return unit;
		}
		
		JRCDevInfoStr getDevInfoStr() {
			return jrcDevInfoStr;
		}
		
		
		String getNodeType() {
			return unit.getNodeType();
		}
		
		/**
		 * Changes the node type on the element itself, which is also the element in the tree.
		 */
		void setNodeType( String nodeType ) {
			unit.setNodeType( nodeType );
		}
		
		/**
		 * Trimmed to match the trimmed incoming name it is compared with.
		 */
		String getName() {
			return jrcDevInfoStr.getIdStr().getUserName().trim();
		}
		
		int getId() {
			return jrcDevInfoStr.getIdStr().getId();
		}
		
		JAddress getAddress() {
			return jrcDevInfoStr.getFullAdress();
		}
		
		int getServices() {
			return jrcDevInfoStr.getIdStr().getService();
		}

		short getStatus() {
			return jrcDevInfoStr.getStatusStr().getStatus();
		}
		
		short getServiceStatus() {
			return jrcDevInfoStr.getStatusStr().getServiceStatus();
		}
		
		void addChild( ReceiveData rd ) {
			children.add( rd );
		}
		
		void addGbChild( ReceiveData rd ) {
			gbChildren.add( rd );

		}

		void removeChildren() {
			children.clear();
		}
	
		void removeGbChildren() {
			gbChildren.clear();

		}
		
		ArrayList<ReceiveData> getGbChildren() {
			return gbChildren;
		}

		
		ArrayList<ReceiveData> getChildren() {
			return children;
		}
	}
	
	/**
	 * APPEARED and NETWORK_CLOSED are only ever put on swingQ; the other types also travel through
	 * receiveQ.
	 */
	private enum ReceiveEventType { APPEARED, 
		                            DISAPPEARED, 
		                            UPDATED, 
		                            MAP_SESSION_TERMINATED, 
		                            NET_SESSION_TERMINATED, 
		                            PORT_SESSION_TERMINATED, 
		                            NETWORK_CLOSED };
	
	/**
	 * Which fields are set depends on eventType: UPDATED and DISAPPEARED use parentUnit,
	 * jrcDevInfoStr and nodeType, APPEARED uses parentUnit and unit, and session and close events
	 * use unit.
	 */
	private class QueueElement {
		ReceiveEventType eventType;
		RollCallElement parentUnit;
		RollCallElement unit;
		JRCDevInfoStr jrcDevInfoStr;
		String nodeType;
		
		public QueueElement( ReceiveEventType eventType ) {
			this.eventType = eventType;
		}
	}
	
	private class NetworkBuilderListenerImpl extends NetworkBuilderAdapter {
		
		/**
		 * Listeners get networkTerminated, then the model closes itself as closeNetwork does for
		 * any caller.
		 */
		public void ipSessionTerminated() {
			fireNetworkTerminated();
			closeNetwork();
		}
	}


}
