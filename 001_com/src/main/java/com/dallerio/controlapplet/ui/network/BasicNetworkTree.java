/*
 * Shows a RollCall network as a Swing tree: a NetworkTreeModel supplies RollCallElement nodes, and
 * the renderer draws each one with a unit icon, a status icon and HTML text. Expanding a row goes
 * through treeWillExpand, which reads the shared treeOp field to decide whether to ask the model
 * to expand the node (with a wait cursor), only connect it, or do nothing. Methods that expand or
 * collapse rows in bulk set treeOp around their loops and restore EXPAND afterwards. The model
 * reports back through autoExpansionComplete and singleExpansionComplete, which restore the
 * default cursor and undo failed expansions. doingExpandTree blocks a second expandTree until a
 * completion or close callback clears it.
 */
package com.dallerio.controlapplet.ui.network;

import com.dallerio.controlapplet.common.IconHandler;
import com.dallerio.controlapplet.common.IconImages;
import com.dallerio.controlapplet.rollcall.RollCallUtils;
import com.dallerio.controlapplet.rollcall.network.NetworkBuilder;
import com.dallerio.controlapplet.rollcall.network.NetworkDocument;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.ui.common.MessageDialog;
import com.dallerio.controlapplet.ui.event.NetworkTreeModelListener;
import com.dallerio.library.ui.treetable.TTree;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Stack;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * Is its own listener for will-expand events and for network model events, so all expansion
 * traffic of the tree comes back through the methods below.
 */
public class BasicNetworkTree extends TTree implements IconImages, TreeWillExpandListener, NetworkTreeModelListener
 {
  //--- Constants -----------------------------------------------------------------------------------------------------
  static private Logger logger = Logger.getLogger( BasicNetworkTree.class );

  //--- Sub-Class -----------------------------------------------------------------------------------------------------

  protected class ThisTreeCellRenderer extends TTree.ThisTreeCellRenderer
    {
     protected ThisTreeCellRenderer()
       {
        super();
       }

     /**
      * Rows that are not RollCallElement keep the superclass rendering. displayString is called
      * with isSelected false, so the bold markup is never used here.
      */
     public Component getTreeCellRendererComponent( JTree tree, Object value,
                                                   boolean selected, boolean expanded, boolean leaf,
                                                   int row, boolean hasFocus )
       {
        super.getTreeCellRendererComponent( tree, value, selected, expanded, leaf, row, hasFocus );

        if ( value instanceof RollCallElement )
          {
           RollCallElement e = (RollCallElement)value;
           // The unit icon depends on the expanded flag, so open and closed bridges or ports look
           // different. The status icon is combined with it into one icon.
           setIcon( IconHandler.addIcons( BasicNetworkTree.this.getUnitIcon( e, expanded ),
                                   BasicNetworkTree.this.getStatusIcon( e ) ) );
           setText( BasicNetworkTree.this.displayString( e, false ) );
          }
        return this;
       }
    }

  //--- Controlled Members --------------------------------------------------------------------------------------------

  protected NetworkTreeModel treeModel;

  /**
   * Taken from the model each time a NetworkTreeModel is installed. expandTree locks it while
   * counting, and findNode searches it.
   */
  protected NetworkDocument document;

  protected NetworkBuilder networkBuilder = NetworkBuilder.getInstance();

  /**
   * Owner window that gets the wait and default cursors and the error dialogs. When it is null,
   * the cursor is set on the tree itself.
   */
  protected Window owner;

  // Icons for types of nodes in the tree

  protected ImageIcon blank = IconHandler.createTransparentIcon( "Blank.gif", Color.WHITE );
  /**
   * Returned by getUnitIcon before any node-type check, for elements whose unit ID matches the
   * literal tested there.
   */
  protected ImageIcon proxyNode = IconHandler.createIcon( "ProxyNode.png" );

  protected ImageIcon bridgeOpen = IconHandler.createTransparentIcon( "BridgeOpen.gif", Color.WHITE );
  protected ImageIcon bridgeClosed = IconHandler.createTransparentIcon( "BridgeClosed.gif", Color.WHITE );

  protected ImageIcon portOpen = IconHandler.createTransparentIcon( "PortOpen.gif", Color.WHITE );
  /**
   * Used for an expanded, controllable modular unit whose port client is missing or not connected.
   */
  protected ImageIcon portOpenUnconnected = IconHandler.createTransparentIcon( "PortOpenUnconnected.gif", Color.WHITE );
  protected ImageIcon portClosed = IconHandler.createTransparentIcon( "PortClosed.gif", Color.WHITE );
  protected ImageIcon portOpenNoControl = IconHandler.createTransparentIcon( "PortOpenNoServ.gif", Color.WHITE );
  protected ImageIcon portClosedNoControl = IconHandler.createTransparentIcon( "PortClosedNoServ.gif", Color.WHITE );

  protected ImageIcon module = IconHandler.createTransparentIcon( "Module.gif", Color.WHITE );
  protected ImageIcon moduleNoControl = IconHandler.createTransparentIcon( "ModuleNoServ.gif", Color.WHITE );

  protected ImageIcon standalone = IconHandler.createTransparentIcon( "Standalone.gif", Color.WHITE );
  protected ImageIcon standaloneNoControl = IconHandler.createTransparentIcon( "StandaloneNoServ.gif", Color.WHITE );

  // Status icons...

  protected ImageIcon deviceBusy = IconHandler.createTransparentIcon( "DeviceBusy.png", Color.WHITE );
  /**
   * Shown only when the control server is online and not busy, because busy is tested first.
   */
  protected ImageIcon deviceOnline = IconHandler.createTransparentIcon( "DeviceOnline.png", Color.WHITE );

  // Tree display options (exposed through bean getter/setter method pairs)

  protected boolean showSlot    = true;
  /**
   * Read by displayString each time a row is rendered. The setters only store the flag and nothing
   * here repaints, so a change appears when rows are next painted.
   */
  protected boolean showAddress = false;
  protected boolean showType    = false;
  protected boolean showVersion = false;

  //--- Uncontrolled Members (i.e. private and protected) -------------------------------------------------------------

  protected TreeWillExpandOp treeOp = TreeWillExpandOp.EXPAND;

  /**
   * Set by expandTree and cleared by autoExpansionComplete or networkClosed.
   */
  private boolean doingExpandTree = false;

  /**
   * Paths that were expanded when takeSnapshot ran. null means no snapshot, and setModel resets it
   * because the paths point at the old model's elements.
   */
  private ArrayList<TreePath> snapshot;

  //--- Constructors --------------------------------------------------------------------------------------------------

  public BasicNetworkTree()
    {
     // Starts without a model, so treeModel stays null and every null-guarded method returns early
     // until openNetwork runs.
     setModel( null );
     addTreeWillExpandListener(this);
     setCellRenderer( new ThisTreeCellRenderer() );
     setRootVisible( false );
     setShowsRootHandles( true );
     setToggleClickCount(2);

     setLargeModel( true );
    }

  //--- Controlled Methods --------------------------------------------------------------------------------------------

  public void openNetwork( RollCallElement transport )
    {
     logger.debug( "openNetwork() - enter" );

     // The model is installed, and this tree added as its listener, before the network is opened,
     // so callbacks fired during opening reach this tree.
     setModel( new NetworkTreeModel( transport ) );

     try
       {
        treeModel.openNetwork();
       }
     catch ( NetworkException ne )
       {
        // A failed open drops the model again, and the tree is not made visible. An
        // InterruptedException is ignored and the tree is still shown.
        setModel( null );
        return;
       }
     catch ( InterruptedException ne )
       {
       }

     setVisible( true );
    }

  public void closeNetwork()
    {
     logger.debug( "closeNetwork" );

     if ( treeModel != null )
       treeModel.closeNetwork();
    }

  public void setApplicationOwner( Window wOwner )
    {
     owner = wOwner;
    }

  public NetworkTreeModel getModel()
    {
     return treeModel;
    }

  /**
   * Keeps the NetworkTreeModel reference, its listener registration and document in step with the
   * JTree model. A non-null model of another type goes to the superclass but leaves treeModel and
   * its listener unchanged.
   */
  public void setModel( TreeModel model )
    {
     // The superclass is updated first; the old treeModel reference is still needed below to
     // unregister this listener.
     super.setModel( model );

     if ( model == null )
       {
        if ( treeModel != null )
          treeModel.removeTreeModelListener( this );
        treeModel = null;
       }
     else if ( model instanceof NetworkTreeModel )
       {
        treeModel = (NetworkTreeModel)model;
        treeModel.addTreeModelListener( this );
        document = treeModel.getDocument();
       }

     snapshot = null;
    }

  /**
   * Checks run in a fixed order: unit ID, then node type, and the first match wins. Example: an
   * expanded, controllable UnitModular whose port client is connected gets portOpen; the same unit
   * collapsed and not controllable gets portClosedNoControl. Unknown node types get blank.
   */
  protected ImageIcon getUnitIcon( RollCallElement element, boolean isOpen )
    {
    if ( element.getUnitID().equals("306")) {
      return proxyNode;

    } else if ( element.getNodeType().equals( "Bridge" ) )
       {
        return ( isOpen ? bridgeOpen : bridgeClosed );
       }
     else if ( element.getNodeType().equals( "UnitModular" ) )
       {
        if ( isOpen )
          {
           if ( element.isControllable )
             {
              if ( element.getPortClient() != null && element.getPortClient().isConnected() )
                return portOpen;
              else
                return portOpenUnconnected;
             }
           else
             {
              return portOpenNoControl;
             }
          }
        else
          {
           if ( element.isControllable )
             return portClosed;
           else
             return portClosedNoControl;
          }
       }
     else if ( element.getNodeType().equals( "Module" ) )
       {
        if ( element.isControllable )
          return module;
        else
          return moduleNoControl;
       }
     else if ( element.getNodeType().equals( "UnitStandalone" ) )
       {
        if ( element.isControllable )
          return standalone;
        else
          return standaloneNoControl;
       }
     return blank;
    }

  /**
   * Busy wins over online, so a busy, online server shows deviceBusy; neither flag gives the blank
   * icon.
   */
  protected ImageIcon getStatusIcon( RollCallElement element )
    {
     if ( element.controlServerIsBusy )
       return deviceBusy;
     else if ( element.controlServerIsOnline )
       return deviceOnline;
     else
       return blank;
    }

  public boolean isShowSlot()
    {
     return showSlot;
    }

  public void setShowSlot( boolean showSlot )
    {
     this.showSlot = showSlot;
    }

  public boolean isShowAddress()
    {
     return showAddress;
    }

  public void setShowAddress( boolean showAddress )
    {
     this.showAddress = showAddress;
    }

  public boolean isShowType()
    {
     return showType;
    }

  public void setShowType( boolean showType )
    {
     this.showType = showType;
    }

  public boolean isShowVersion()
    {
     return showVersion;
    }

  public void setShowVersion( boolean showVersion )
    {
     this.showVersion = showVersion;
    }

  /**
   * Builds the HTML label text that the renderer shows. Example: a Module in port 3 named X, with
   * showSlot and showVersion on and version 1.2, traces to "<html>3: X (1.2)</html>". Main network
   * nodes are wrapped in italics, and the slot prefix is only for Module nodes.
   */
  protected String displayString( RollCallElement element, boolean isSelected )
    {
     StringBuffer buf = new StringBuffer();

     buf.append( "<html>" );
     if ( isSelected ) buf.append( "<b>" );
     if ( element.isMainNetworkNode() )
       buf.append( "<i>" );

     if ( element.getNodeType().equals( "Module" ) &&
         showSlot )
       {
        buf.append( element.getPortNumber() );
        buf.append( ": " );
       }
     buf.append( element.getUnitName() );
     buf.append( " " );

     if ( showAddress )
       {
        buf.append( " " );
        buf.append( element.getAddress() );
        buf.append( " " );
       }

     if ( showType )
       {
        buf.append( "  " );
        buf.append( element.getUnitType() );
        buf.append( " " );
       }

     if ( showVersion )
       {
        buf.append( "(" );
        buf.append( element.getUnitVersion() );
        buf.append( ")" );
       }

     if ( isSelected ) buf.append( "</b>" );
     if ( element.isMainNetworkNode() )
       buf.append( "</i>" );
     buf.append( "</html>" );

     return buf.toString();
    }

  // Tree display methods...

  public String getToolTipText( MouseEvent evt )
    {
     // Returns the address of the node under the pointer, or null (no tooltip) over empty space.
     // The cast assumes every node is a RollCallElement.
     TreePath path = this.getPathForLocation( evt.getX(), evt.getY() );
     RollCallElement el;
     if ( path != null )
       {
        el = (RollCallElement)path.getLastPathComponent();
        if ( el != null )
          return el.getAddress();
       }
     return null;
    }

  /**
   * Called when a whole-network expansion ends. Toggled paths are cleared and rebuilt,
   * re-expanding only nodes the model has already expanded: all of them when expandAllUnits is
   * set, otherwise only bridges. The total node count bounds the row loop; rows past the end give
   * null and are skipped. Rows added by expandRow are reached by later indices.
   */
  public synchronized void autoExpansionComplete( NetworkTreeModel.FailedExpansions failedExpansions, boolean expandAllUnits )
    {
     if ( treeModel == null )
       {
        doingExpandTree = false;
        return;
       }

     clearToggledPaths();

     int count = countAllNodes();

     // IGNORE stops these expandRow calls from sending expand or connect requests back to the
     // model.
     treeOp = TreeWillExpandOp.IGNORE;

     for ( int i = 0; i < count; i++ )
       {
        TreePath path = getPathForRow(i);

        if ( path == null )
          continue;

        RollCallElement el = (RollCallElement)path.getLastPathComponent();

        if ( el.isLeaf() )
          continue;

        if ( !treeModel.hasBeenExpanded(el) )
          continue;

        if ( expandAllUnits ||
             el.getNodeType().equals("Bridge") )
          {
           expandRow( i );
          }
       }

     setDefaultCursor();

     if ( failedExpansions != null && failedExpansions.getErrorCount() > 0 )
       {
        // Units that failed to expand are collapsed, and the remembered expanded state under them
        // is dropped, so they do not reopen later. treeOp is still IGNORE here, so these collapses
        // do not disconnect.
        for ( RollCallElement element : failedExpansions.getUnits() )
          {
           collapsePath( getPath( element ) );
           removeDescendantToggledPaths( getDescendantToggledPaths( getPath( element ) ) );
          }
       }

     treeOp = TreeWillExpandOp.EXPAND;

     revalidate();

     // Cleared last, so a new expandTree cannot start while this rebuild is running.
     doingExpandTree = false;
    }


  /**
   * Restores the cursor after one node's expansion. On failure, the node is collapsed with treeOp
   * at IGNORE, so treeWillCollapse does not ask the model to disconnect it. Its descendant toggled
   * paths are then dropped and an error dialog is shown.
   */
  public synchronized void singleExpansionComplete( RollCallElement element, String failReason )
    {
     if ( treeModel == null )
       return;

     RollCallElement _root = (RollCallElement)treeModel.getRoot();
     if ( _root == null ||
          document == null ) return;

     setDefaultCursor();

     if ( failReason != null )
       {
        treeOp = TreeWillExpandOp.IGNORE;
        collapsePath( getPath( element ) );
        treeOp = TreeWillExpandOp.EXPAND;
        removeDescendantToggledPaths( getDescendantToggledPaths( getPath( element ) ) );

        new MessageDialog( owner, "ERROR", "Failed to expand:\n", failReason );
       }

     revalidate();
    }

  /**
   * Collapses the node in the view only. IGNORE keeps treeWillCollapse from disconnecting it, and
   * dropping its descendant toggled paths keeps children from reopening with it.
   */
  public void collapse( RollCallElement element )
    {
     if ( getModel() == null )
       return;

     treeOp = TreeWillExpandOp.IGNORE;
     collapsePath( getPath( element ) );
     treeOp = TreeWillExpandOp.EXPAND;
     removeDescendantToggledPaths( getDescendantToggledPaths( getPath( element ) ) );
     revalidate();
    }

  /**
   * Clears the expansion guard, detaches from the model through setModel(null) and hides the tree.
   */
  public void networkClosed()
    {
     doingExpandTree = false;
     setModel( null );
     setVisible( false );
    }

  public void networkTerminated()
    {
    }

  /**
   * Model change events need no handling; rows are refreshed by the expansion callbacks and
   * revalidate.
   */
  public void treeNodesChanged( TreeModelEvent evt ) {}

  public synchronized void treeNodesInserted( TreeModelEvent evt ) {}

  public void treeNodesRemoved( TreeModelEvent evt ) {}

  public void treeStructureChanged( TreeModelEvent evt ) {}

  /**
   * Expands every unit, not only gateways.
   */
  public void expandTree()
    {
     expandTree( true );
    }

  /**
   * Starts a discovery pass. The tree is collapsed, then rows are expanded with treeOp at EXPAND,
   * so each unconnected node goes to treeModel.expand through treeWillExpand. In gateways-only
   * mode bridges are opened and modular units closed. Returns early if a pass is already running.
   */
  public void expandTree( boolean expandAllUnits )
    {
     if ( treeModel == null )
       return;

     RollCallElement _root = (RollCallElement)treeModel.getRoot();
     if ( _root == null ||
          document == null ) return;

     if ( doingExpandTree ) return;

     collapseTree();
     doingExpandTree = true;

     // The node count is read under the document lock so the tree cannot change while it is being
     // walked.
     document.lock( "expandTree" );
     int count = countAllNodes();
     document.unlock( "expandTree" ); // TODO : finally!!!
     logger.debug( "Child count = " + count );

     ExpandAllMonitor monitor = new ExpandAllMonitor( owner, treeModel, ( expandAllUnits ?
                                                      "Discover Network - all units" :
                                                      "Discover Network - gateways only" ) );
     // Tells the model which mode this pass uses before any row expansion reaches it.
     treeModel.setExpandAll( expandAllUnits );

     for ( int i = 0; i < count; i++ )
       {
        if ( expandAllUnits )
          {
           if ( !isExpanded(i) )
             expandRow( i );
          }
        else
          {
           TreePath path = getPathForRow(i);
           if ( path == null ) continue;
           RollCallElement el = (RollCallElement)path.getLastPathComponent();

           if ( el.getNodeType().equals("Bridge") )
             {
              if ( !isExpanded(i) )
                expandRow( i );
             }
           else if ( el.getNodeType().equals( "UnitModular" ) )
             {
              if ( isExpanded( i ) )
                collapseRow( i );
             }
          }
       }
     // The monitor is shown only after every row expansion has been requested.
     monitor.setVisible( true );
    }

  public void collapseTree()
    {
     showAllNodesCollapsed();
    }

  /**
   * Counts element and all its descendants. For example, a node with two leaf children gives 3.
   */
  public int countAllNodes( RollCallElement element )
    {
     int count = 1;

     if ( element.isLeaf() )
       return count;

     for ( RollCallElement child : (List<RollCallElement>)element.getChildren() )
       count += countAllNodes( child );

     return count;
    }

  /**
   * Counts every node below the root, without the root itself. Example: a root with two leaf
   * children gives 0 + 1 + 1 = 2, and a leaf root gives 0.
   */
  public int countAllNodes()
    {
     if ( treeModel == null )
       return 0;

     RollCallElement _root = (RollCallElement)treeModel.getRoot();
     if ( _root == null )
       return 0;

     int count = 0;

     if ( _root.isLeaf() )
       return count;

     for ( RollCallElement child : (List<RollCallElement>)_root.getChildren() )
       count += countAllNodes( child );

     return count;
    }

  /**
   * Includes element itself when RollCallUtils.isRealUnit accepts it.
   */
  public int countAllRealUnits( RollCallElement element )
    {
     int count = 0;

     if ( RollCallUtils.isRealUnit(element) )
       count++;

     if ( element.isLeaf() )
       return count;

     for ( RollCallElement child : (List<RollCallElement>)element.getChildren() )
       count += countAllRealUnits( child );

     return count;
    }

  /**
   * Same walk as countAllRealUnits(element) over the root's children, so the root is never counted
   * even when it is a real unit.
   */
  public int countAllRealUnits()
    {
     if ( treeModel == null )
       return 0;

     RollCallElement _root = (RollCallElement)treeModel.getRoot();
     if ( _root == null )
       return 0;

     int count = 0;

     if ( _root.isLeaf() )
       return count;

     for ( RollCallElement child : (List<RollCallElement>)_root.getChildren() )
       count += countAllRealUnits( child );

     return count;
    }

  /**
   * Collapses every node the model has expanded, children before parents. A node expanded in the
   * view is collapsed through setExpandedState, which reaches treeWillCollapse and disconnects it
   * unless treeOp is IGNORE. A node expanded only in the model is disconnected directly.
   */
  public void showAllNodesCollapsed()
    {
     if ( treeModel == null )
       return;

     RollCallElement _root = (RollCallElement)treeModel.getRoot();
     if ( _root == null )
       return;
     for ( RollCallElement child : (List<RollCallElement>)_root.getChildren() )
       showAllNodesCollapsed( child );
    }

  private void showAllNodesCollapsed( RollCallElement element )
    {
     // Nodes the model never expanded have no loaded children to walk, so the recursion stops at
     // them.
     if ( element.isLeaf() ||
          !treeModel.hasBeenExpanded(element) )
       return;

     for ( RollCallElement child : (List<RollCallElement>)element.getChildren() )
       showAllNodesCollapsed( child );

     if ( isExpanded( getPath( element ) ) )
       setExpandedState( getPath( element ), false );
     else
       treeModel.disconnect( element );
    }

  /**
   * Re-opens, in the view, every node the model has already expanded. CONNECT makes treeWillExpand
   * only connect unconnected nodes, without the wait cursor or a full expand per node.
   */
  public void showAllNodesExpanded()
    {
     if ( treeModel == null )
       return;

     RollCallElement _root = (RollCallElement)treeModel.getRoot();
     if ( _root == null )
       return;

     setWaitCursor();
     treeOp = TreeWillExpandOp.CONNECT;

     for ( RollCallElement child : (List<RollCallElement>)_root.getChildren() )
       expandNode( child );

     treeOp = TreeWillExpandOp.EXPAND;
     setDefaultCursor();
    }

  public void showAllNodesExpanded( RollCallElement element )
    {
     setWaitCursor();
     treeOp = TreeWillExpandOp.CONNECT;

     expandNode( element );

     treeOp = TreeWillExpandOp.EXPAND;
     setDefaultCursor();
    }

  /**
   * Parents are expanded before their children, so each child's path is visible when it is
   * expanded. treeModel must be non-null, because there is no guard here.
   */
  public void expandNode( RollCallElement element )
    {
     if ( element.isLeaf() ||
          !treeModel.hasBeenExpanded(element) )
       return;

     setExpandedState( getPath( element ), true );

     for ( RollCallElement child : (List<RollCallElement>)element.getChildren() )
       expandNode( child );
    }

  /**
   * Looks the node up in the document; returns null when no document has been set.
   */
  public RollCallElement findNode( String address )
    {
     if ( document == null )
       return null;

     return document.findNode( address );
    }

  public RollCallElement findNode( JAddress NodeAddress )
    {
     if ( document == null )
       return null;

     return document.findNode( NodeAddress );
    }

  /**
   * Appends all descendants of parent to children, parent excluded, each node after its own
   * descendants. Example: P with child A, and A with child B, appends B then A.
   */
  public void getChildren( RollCallElement parent, ArrayList<RollCallElement> children )
    {
     if ( parent.isLeaf() )
       return;

     for ( RollCallElement child : (List<RollCallElement>)parent.getChildren() )
       {
        getChildren( child, children );
        children.add(child);
       }
    }

  public boolean hasSnapshot()
    {
     return ( snapshot != null );
    }

  /**
   * Records every expanded path below the root. It does nothing without a model or root, and then
   * leaves any earlier snapshot in place.
   */
  public void takeSnapshot()
    {
     if ( treeModel == null )
       {
        return;
       }

     RollCallElement _root = (RollCallElement)treeModel.getRoot();
     if ( _root == null )
       {
        return;
       }

     snapshot = new ArrayList<TreePath>();

     Enumeration<TreePath> expandedDescendants = getExpandedDescendants( getPath( _root ) );
     while ( expandedDescendants.hasMoreElements() )
       {
        snapshot.add( expandedDescendants.nextElement() );
       }
    }

  /**
   * With doLazyConnect false, the nodes are re-opened in CONNECT mode. Otherwise treeOp is left as
   * it is, normally EXPAND, so unconnected nodes are fully expanded with a wait cursor. The
   * snapshot is kept after restoring, so it can be restored again.
   */
  public void restoreSnapshot( boolean doLazyConnect )
    {
     if ( snapshot == null )
       return;

     if ( !doLazyConnect )
       treeOp = TreeWillExpandOp.CONNECT;

     for ( TreePath path : snapshot )
       {
        setExpandedState( path, true );
       }

     treeOp = TreeWillExpandOp.EXPAND;
    }

  /**
   * Walks parent links up to the root and reverses them with the stack, so the path runs root
   * first. Example: module M under unit U under root R pushes M, U, R and pops R, U, M. A null
   * parent ends the walk, and the path then starts at the topmost ancestor reached.
   */
  public TreePath getPath( RollCallElement element )
    {
     if ( element.isRootElement() )
       return new TreePath( new RollCallElement[]{ element } );

     Stack<RollCallElement> stack = new Stack<RollCallElement>();
     RollCallElement node = element;

     stack.push( node );

     while ( !node.isRootElement() )
       {
        node = (RollCallElement)node.getParentElement();
        if ( node == null )
          break;

        stack.push( node );
       }

     RollCallElement[] path = new RollCallElement[stack.size()];

     for ( int i = 0; i < path.length; i++ )
       {
        path[i] = stack.pop();
       }

     return new TreePath( path );
    }

  // How treeWillExpand reacts to an expansion: expand with feedback, connect only, or do nothing

  protected enum TreeWillExpandOp
    {
     /**
      * Full expand through the model, with a wait cursor.
      */
     EXPAND,
     /**
      * Connect only, used for bulk re-expansion.
      */
     CONNECT,
     /**
      * Change the view without any model call, in either direction.
      */
     IGNORE
    }

  //--- Uncontrolled Methods (i.e. private and protected) -------------------------------------------------------------

  protected void setWaitCursor()
    {
     if ( owner != null )
       owner.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
     else
       setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
    }

  protected void setDefaultCursor()
    {
     if ( owner != null )
       owner.setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
     else
       setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
    }

  //--- Event Methods -------------------------------------------------------------------------------------------------

  public void treeWillExpand(TreeExpansionEvent evt) throws ExpandVetoException
    {
     // Leaves are skipped, and nodes already connected need no model call, so expanding them only
     // changes the view.
     if ( treeOp == TreeWillExpandOp.IGNORE )
       return;

     RollCallElement element = (RollCallElement)evt.getPath().getLastPathComponent();

     if ( element.isLeaf() )
       return;

     if ( !treeModel.isConnected( element ) )
       {
        if ( treeOp == TreeWillExpandOp.EXPAND )
          {
           setWaitCursor();
           treeModel.expand( element );
          }
        else
          {
           treeModel.connect( element );
          }
       }
    }

  /**
   * Every collapse, leaf or not, disconnects the node unless treeOp is IGNORE. Methods that only
   * want to change the view set IGNORE around their collapse calls for this reason.
   */
  public void treeWillCollapse(TreeExpansionEvent evt) throws ExpandVetoException
    {
     if ( treeOp == TreeWillExpandOp.IGNORE )
       return;

     RollCallElement element = (RollCallElement)evt.getPath().getLastPathComponent();

     treeModel.disconnect( element );
    }
}
