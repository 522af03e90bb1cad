/*
 * Shows a unit picker for a template: a one-row combo box whose dropdown is replaced by a network
 * tree (Browser) drawn inside the same panel, which grows downward to show it. The panel's height
 * doubles as the open/closed state: showBrowser grows it to combinedHeight and swaps the combo for
 * a label, and hideBrowser shrinks it back. Picking a selectable unit in the tree reports its
 * address through the widget listener and calls updateValue. updateValue resolves the address to a
 * tree node on a worker thread, expanding ancestor units as needed, then updates the combo and
 * label on the Swing event thread. thisJAddress is set only by setWidgetListener, and until then
 * no unit is selectable.
 */
package com.dallerio.controlapplet.ui.template.widgets;

import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.rollcall.template.TemplateElement;
import com.dallerio.controlapplet.ui.network.BasicNetworkTree;
import com.dallerio.controlapplet.ui.network.NetworkTreeModel;
import com.dallerio.controlapplet.ui.template.render.TemplatePanel;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrollfluid.JRCFuncStatusStr;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class TComboBrowser extends JPanel implements TActiveWidget, Cloneable
{
  private TemplateElement  node;
  private String commandNumber;           //the definition number
  private String cmd_value;               //current value of this command

  private WidgetListener widgetListener;
  /**
   * Unit IDs taken from the template label split on ':'; a tree node can be picked only if its
   * unit ID equals one of them, e.g. label "A:B" gives {"A", "B"}.
   */
  private String[] selectableIDs;
  private Browser browser;
  private JComboBox comboBox;
  private JLabel currentSelection;
  /**
   * Fixed height of the collapsed widget; the tree's scroll pane starts at this y offset and gets
   * the rest of combinedHeight.
   */
  private final int comboHeight = 18;
  private int commonWidth;                    // width of both combo and currentSelection.  This is the width set in the template file.
  private int combinedHeight;             // height of combo box and browser tree together.  This is the height in the template file.  This is to make room in the template for the pop up tree.
  /**
   * Backing list of the combo box; updateValue inserts each new value at index 0, so the newest
   * entry comes first and older ones stay in the list.
   */
  private Vector<String> comboModel;
  /**
   * Address of the unit shown by the enclosing TemplatePanel; its net limits which units are
   * selectable, and its leading characters supply the net part in updateValue.
   */
  private JAddress thisJAddress;
  /**
   * Unit last resolved by updateValue; showBrowser selects it and scrolls to it when the tree
   * opens.
   */
  private RollCallElement selectedUnit;

  public void setVisible(boolean aFlag)
  {
    //Since the content panel size is set to the combo height + the browser height to make room for the
    //popup tree to be displayed in the template, then when hiding this component, it does not get hidden.
    // For now, it is always set to visible.
      super.setVisible(true);
  }

  public TComboBrowser(TemplateElement node)
  {
    initialize(node);
  }

  public TComboBrowser(TemplateElement node, boolean visible, boolean enabled)
  {
    setVisible(visible);
    setEnabled(enabled);
    initialize(node);
  }
  /**
   * Children get absolute bounds because the layout is null. The panel starts at combo height, so
   * the scroll pane placed below the combo stays clipped until showBrowser enlarges the panel. The
   * width and height attributes must be integer strings, or parseInt throws NumberFormatException.
   * Example: height 200 gives a tree area of 200 - 18 = 182 pixels.
   */
  private void initialize(TemplateElement node)
  {
    this.node = node;
    commandNumber = node.getCommandNumber();
    cmd_value = node.getAttributeValue("cmd_value");
    String str = node.getLabel();
    selectableIDs = str.split(":");
    Point location = node.getRelativePosition();
    setLocation(location.x, location.y);

    commonWidth = Integer.parseInt(node.getAttributeValue("width"));
    combinedHeight = Integer.parseInt(node.getAttributeValue("height"));
    int brHeight = combinedHeight-comboHeight;
    setSize(commonWidth, comboHeight);

    setLayout(null);

    comboModel = new Vector<String>();

    comboBox = createComboBox();

    browser = new Browser();
    // The tree is bound to the shared static NetworkTreeModel.treeModel, not a per-widget model.
    browser.setModel(NetworkTreeModel.treeModel);

    JScrollPane scroll = new JScrollPane(browser);
    scroll.setLocation(0, comboHeight);
    scroll.setSize(commonWidth, brHeight);

    add(comboBox);
    add(scroll);

    // The label stands in for the combo while the tree is open and shows the current value;
    // clicking it closes the tree.
    currentSelection = new JLabel(" ");
    currentSelection.setOpaque(true);
    currentSelection.setBorder(new LineBorder(Color.BLACK));
    currentSelection.setBackground(Color.WHITE);
    currentSelection.setLocation(0, 0);
    currentSelection.setSize(commonWidth, comboHeight);
    currentSelection.setFont(new Font("Courier New", Font.PLAIN, 11));
    currentSelection.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        hideBrowser();
      }
    });
    currentSelection.setVisible(false);
    add(currentSelection);
  }

  /**
   * Detaches the tree from the shared network model when the widget is discarded.
   */
  public void destroy()
  {
    browser.destroy();
  }

  private JComboBox createComboBox()
  {
    JComboBox combo = new JComboBox(comboModel);
    combo.setFont(new Font("Courier New", Font.PLAIN, 11));

    // The custom UI swaps the normal dropdown list for the embedded tree.
    combo.setUI(new ComboUI());
    combo.setLocation(0, 0);

    combo.setSize(commonWidth, comboHeight);

    return combo;
  }

  /**
   * Brings the panel to the front of its parent (z-order 0) so the enlarged area draws over
   * neighbouring widgets, then swaps the combo for the label and grows to combinedHeight. It does
   * nothing without a parent. Focus goes to the tree so that the tree's focus-lost handler can
   * close it again.
   */
  private void showBrowser()
  {
    Container parent = getParent();
    if(parent == null)
      return;
    parent.setComponentZOrder(TComboBrowser.this, 0);

    comboBox.setVisible(false);
    currentSelection.setVisible(true);

    setSize(commonWidth, combinedHeight);

    parent.invalidate();
    parent.repaint();
    if(selectedUnit != null)
    {
      browser.select(selectedUnit);
      TreePath treePath = browser.getPath(selectedUnit);
      browser.scrollPathToVisible(treePath);
    }
    browser.requestFocusInWindow();
  }

  private void hideBrowser()
  {
    Container parent = getParent();
    if(parent == null)
      return;
    
    // Moving to the last z-order position puts the panel back behind its siblings now that it no
    // longer overlaps them.
    parent.setComponentZOrder(TComboBrowser.this, parent.getComponentCount() - 1);
    
    browser.collapseTree();

    currentSelection.setVisible(false);
    comboBox.setVisible(true);

    // Shrinking back to comboHeight is what marks the browser closed for the height checks in
    // updateValue and the focus handler.
    setSize(commonWidth, comboHeight);

    parent.invalidate();
    parent.repaint();
    comboBox.requestFocusInWindow();
  }

  /**
   * Stores the listener, then walks up the ancestors to the nearest TemplatePanel and takes its
   * unit's address, or 0:0:0 when the panel has no unit. This expects the widget to already have a
   * parent.
   */
  public void setWidgetListener(WidgetListener listener) 
  {
    widgetListener = listener;
    
    Component parent = TComboBrowser.this.getParent();
    do
    {
      if(parent instanceof TemplatePanel)
      {
        RollCallElement rce = ((TemplatePanel) parent).getUnit();
        if (rce == null)
        {
          thisJAddress = new JAddress(0, 0, 0);
        }
        else
        {
          thisJAddress = rce.getJAddress();
        }
      break;
      }
      parent = parent.getParent();
    } while(parent != null);
  }
  
  public String getCommandNumber() { return commandNumber; }
  public String getCommandValue() { return cmd_value; }

  public MenuEntry getMenuEntry() { return null; }

  
  /**
   * Resolves the unit named by the control value and shows it. getNode can block for seconds while
   * ancestors expand, so it runs on a new thread, and every Swing state change is posted with
   * invokeLater.
   */
  public void updateValue(final ControlEntry controlEntry)
  {
    //If this is initialized from updateValue(), this will probably cause a deadlock because the network tree may have to wait to get the unit address for the selected unit,
    //which may never get return if the unit it is waiting on is waiting for this one to finish.  Do not make the lock here but leave it up to the
    //network tree.
    new Thread(new Runnable()
    {
      public void run()
      {
        final String ja = controlEntry.stringValue;

        // The first field of the incoming value is replaced by the first four characters of this
        // panel's address string, and fields 1 and 2 are kept, so the value needs at least three
        // colon-separated fields.
        String netId = thisJAddress.toString().substring(0, 4);
        String [] str = ja.split(":");
        String address = netId+":"+str[1]+":"+str[2];
        final StringBuffer sb = new StringBuffer(100);
        sb.append(address);

        System.out.println(com.dallerio.controlapplet.common.Utility.getTimeStamp()+"  updateValue: "+address);
        final RollCallElement unit = browser.getNode(address);

        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            selectedUnit = unit;
            if(selectedUnit != null)
              System.out.println(com.dallerio.controlapplet.common.Utility.getTimeStamp()+"  updateValue:SwingUtilities "+selectedUnit.getAddress());
            else
              System.out.println(com.dallerio.controlapplet.common.Utility.getTimeStamp()+"  updateValue:SwingUtilities NOT FOUND "+address);

            // When the unit is found, its name padded to 19 characters and its type are appended
            // to the address; otherwise only the address is shown.
            if (selectedUnit != null)
              sb.append("  ").append(Utility.rightPad(selectedUnit.getUnitName(), 19)).append("  ").append(selectedUnit.getUnitType());

            comboModel.add(0, sb.toString());
            comboBox.setSelectedIndex(0);
            currentSelection.setText(sb.toString());
            // A new value closes the tree if it is open.
            if(TComboBrowser.this.getHeight() == combinedHeight)
              hideBrowser();
          }
        });
      }
    }).start();
  }
  
  public void updateMenu(MenuEntry menuEntry) { }
  
  /**
   * A clone is built fresh from the same template element, so the combo history, the selected unit
   * and the listener are not carried over.
   */
  public Object clone() 
  {
    return new TComboBrowser(node, isVisible(), isEnabled());
  }
  
  public void showCommandNumbers(boolean flag)
  {
    if (flag)
      comboBox.setToolTipText(commandNumber+":"+ cmd_value);
    else
      comboBox.setToolTipText(null);
  }
  
  private class ComboUI extends BasicComboBoxUI
  {
    protected ComboPopup createPopup()
    {
      return(new MyComboPopup(comboBox));
    }
  }
  
  private class MyComboPopup extends BasicComboPopup
  {
    private MyComboPopup(JComboBox combo)
    {
      super(combo);
    }
    
    /**
     * The list popup is never shown: it is hidden and the embedded tree opens instead, so clicking
     * the arrow opens the browser.
     */
    public void show()
    {
      hide();
      showBrowser();
    }
  }
  
  /**
   * Network tree limited to single selection that greys out units that can't be picked and can
   * expand ancestor units on demand, waiting for their children to arrive.
   */
  private class Browser extends BasicNetworkTree
  {
    /**
     * True while select() sets the selection in code, so the selection listener does not treat the
     * change as a user pick.
     */
    private boolean selectInProgress = false;
    /**
     * Unit being expanded by getNode; treeNodesInserted compares the net and unit of inserted
     * children with it.
     */
    private JAddress expandingUnit;
    /**
     * Pending ExpansionComplete timer; it is null when no expansion wait is active, which lets
     * treeNodesInserted ignore unrelated inserts.
     */
    private java.util.Timer expansionTimer;
    /**
     * Held across a whole expand-and-wait, so only one thread at a time runs an expansion in
     * getNode.
     */
    private final Object expansionLock = new Object();

    private Browser()
    {
      setCellRenderer(new BrowserCellRenderer());
      
      getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

      addTreeSelectionListener(new TreeSelectUnit());
      addFocusListener(new FocusAdapter()
      {
        public void focusLost(FocusEvent fe)
        {
          // Closing on focus loss dismisses the tree when the user clicks elsewhere.
          if(TComboBrowser.this.getHeight() == combinedHeight)
            hideBrowser();
        }
      });
    }

    private void destroy()
    {
      treeModel.removeTreeModelListener(this);
      setModel(null);
    }

    /**
     * Builds an HTML label: selectable units in black, others in grey, and bold only when
     * selectable and selected. Address and type are shown for selectable units and for any
     * non-leaf node, so a leaf that can't be picked shows only its name. As a side effect it sets
     * the inherited showAddress and showType fields.
     */
    protected String displayString(RollCallElement rce, boolean selected)
    { 
      boolean selectable = isSelectable(rce);
      
      showAddress = selectable || !rce.isLeaf();
      showType = selectable || !rce.isLeaf();
      
      StringBuffer buff = new StringBuffer();
      
      buff.append("<html>");

      if (selectable)
      {
        buff.append("<font color=\"#000000\">");
      } 
      else
      {
        buff.append("<font color=\"#606060\">");
      }
      
      if (selectable && selected)
      {
        buff.append("<b>");
      }
      
      buff.append(rce.getUnitName());
      buff.append(" ");
      
      if (showAddress)
      {
        buff.append(" ");
        buff.append(rce.getAddress());
        buff.append(" ");
      }
      
      if (showType)
      {
        buff.append(" ");
        buff.append(rce.getUnitType());
        buff.append(" ");
      }
      
      if (selectable && selected)
      {
        buff.append("</b>");
      }
      
      buff.append("</font>");

      buff.append("</html>");
      
      return(buff.toString());
    }
    
    /**
     * selectInProgress is raised around the call so the selection listener ignores this change; a
     * null unit is ignored.
     */
    public void select(RollCallElement unit)
    {
      if (unit == null)
      {
        return;
      }
      
      selectInProgress = true;
      setSelectionPath(getPath(unit));
      selectInProgress = false;
    }
    
    /**
     * A unit is selectable when its unit ID matches one of selectableIDs and its net equals the
     * net of the panel's unit.
     */
    private boolean isSelectable(RollCallElement rce)
    {
      if (thisJAddress == null)
      {
        return false;
      }
      
      int jrNet = thisJAddress.getNet();
      boolean match = false;
      
      for (String jrID : selectableIDs)
      {
        if (rce.getUnitID().equals(jrID) && rce.getJAddress().getNet() == jrNet)
        {
          match = true;
          break;
        }
      }
      
      return(match);
    }

    /**
     * Returns the node for a colon-separated hex address, expanding its ancestors first if it is
     * not already in the tree. The list ja starts with the target, then the same address with port
     * 0 if the port was nonzero, then one entry per nonzero hex digit of the net, each formed by
     * clearing that digit and using it as the second field. Example: net 0x1234 adds (1230,4,0),
     * (1200,3,0), (1000,2,0) and (0,1,0). Expansion then runs from the last entry down to index 1,
     * top ancestor first.
     */
    public RollCallElement getNode(String address)
    {
      RollCallElement node = findNode(address);
      if(node != null) return(node);
      ArrayList<JAddress> ja = new ArrayList<JAddress>();
      String [] str = address.split(":");
      JAddress jaddr = new JAddress(Integer.parseInt(str[0], 16), Integer.parseInt(str[1], 16), Integer.parseInt(str[2], 16));
      ja.add(jaddr);
      if(jaddr.getPort() != 0)
      {
        jaddr = new JAddress(jaddr);
        jaddr.setPort(0);
        ja.add(jaddr);
      }
      for(int ix=0; ix<=3; ix++)
      {
        int val = getNibble(jaddr.getNet(), ix);
        if(val != 0)
        {
          int val2 = maskNibble(jaddr.getNet(), ix);
          jaddr = new JAddress(val2, val, 0);
          ja.add(jaddr);
        }
      }

      for(int ix=(ja.size()-1); ix>0; ix--)
      {
        JAddress jaddress = ja.get(ix);
        // An ancestor missing from the tree ends the search with null.
        RollCallElement rce = findNode(jaddress);
        if(rce == null)
        {
          System.out.println(com.dallerio.controlapplet.common.Utility.getTimeStamp() + "  getNode:not found " + ja.get(ix)+"  "+expandingUnit);
          return null;
        }
        synchronized (rce)
        {
          System.out.println("********************** START "+rce.getAddress()+"  "+rce.hashCode()+" *************************");
          // Nodes that are already expanded are skipped; the rce monitor makes threads working on
          // the same node take turns.
          if(treeModel.hasBeenExpanded(rce))
          {
            System.out.println("********************** END "+rce.getAddress()+"  "+rce.hashCode()+" *************************");
            continue;
          }
          synchronized (expansionLock)
          {
          synchronized (Browser.this)
          {
            expandingUnit = rce.getJAddress();
            expansionTimer = new java.util.Timer(true);
            // A 6-second timer caps the wait; treeNodesInserted restarts it at 1 second after each
            // matching child, so the wait ends about a second after children stop arriving.
            expansionTimer.schedule(new ExpansionComplete(), 6000);
          }
          treeModel.expand(rce);
          try
          {
            synchronized(Browser.this)
            {
              System.out.println(com.dallerio.controlapplet.common.Utility.getTimeStamp()+"  getNode:start wait "+rce.getAddress() +"  "+expandingUnit);
              // wait releases the Browser.this monitor so that treeNodesInserted and
              // ExpansionComplete can run, while rce and expansionLock stay held; an interrupt
              // simply continues with the next ancestor.
              wait();
              System.out.println(com.dallerio.controlapplet.common.Utility.getTimeStamp()+"  getNode:end wait "+rce.getAddress()+"  "+expandingUnit);
            }
          }
          catch (InterruptedException ex)
          {
          }
          }
          System.out.println("********************** END "+rce.getAddress()+"  "+rce.hashCode()+" *************************");
        }
      }
      // After the expansions the target is looked up again, and the result is null if it never
      // appeared.
      return findNode(address);
    }
    /**
     * While a wait is pending, each inserted child whose net and unit match expandingUnit restarts
     * the timer at 1000 ms.
     */
    public void treeNodesInserted(TreeModelEvent e)
    {
      synchronized (Browser.this)
      {
        if(expansionTimer != null)
        {
          Object [] children = e.getChildren();
          int len = children.length;
          for(int ix=0; ix<len; ix++)
          {
            RollCallElement rce = (RollCallElement)children[ix];
            JAddress jaddr = rce.getJAddress();
            if(jaddr.getNet() == expandingUnit.getNet() && jaddr.getUnit() == expandingUnit.getUnit())
            {
              System.out.println(com.dallerio.controlapplet.common.Utility.getTimeStamp()+"  pkt received "+expandingUnit+"  "+rce.getAddress());
              expansionTimer.cancel();
              expansionTimer = new java.util.Timer(true);
              expansionTimer.schedule(new ExpansionComplete(), 1000);
            }
          }
        }
      }
    }
    /**
     * Returns hex digit number shift of val, counting from the lowest, e.g. getNibble(0x1234, 1) =
     * 3; any other shift gives 0.
     */
    private int getNibble(int val, int shift)
    {
      switch(shift)
      {
        case 0:
          return(val&0xF);
        case 1:
          return((val/16)&0xF);
        case 2:
          return((val/16/16)&0xF);
        case 3:
          return((val/16/16/16)&0xF);
      }
      return 0;
    }
    /**
     * Keeps only the hex digits above position shift within the low 16 bits, e.g.
     * maskNibble(0x1234, 1) = 0x1200; shift 3 and other values give 0.
     */
    private int maskNibble(int val, int shift)
    {
      switch(shift)
      {
        case 0:
          return(val&0xFFF0);
        case 1:
          return(val&0xFF00);
        case 2:
          return(val&0xF000);
        case 3:
          return 0;
      }
      return 0;
    }
    /**
     * Ends a getNode wait: clears the timer field and wakes the waiting thread.
     */
    private class ExpansionComplete extends TimerTask
    {
      public void run()
      {
        synchronized (Browser.this)
        {
          System.out.println(com.dallerio.controlapplet.common.Utility.getTimeStamp()+"  notify "+expandingUnit);
          expansionTimer = null;
          Browser.this.notify();
        }
      }
    }

    public void autoExpansionComplete(NetworkTreeModel.FailedExpansions failedExpansions, boolean expandAllUnits)
    {
    }

    /**
     * Returns early when there is no model, root or document. On failure the node is collapsed
     * with treeOp set to IGNORE for that step, and the expanded state of its descendants is
     * dropped.
     */
    public void singleExpansionComplete(RollCallElement rce, String failReason)
    {
      if(treeModel == null) return;
      RollCallElement root = (RollCallElement)treeModel.getRoot();
      if(root == null || document == null)
        return;
      setDefaultCursor();

      if(failReason != null)
      {
        treeOp = TreeWillExpandOp.IGNORE;
        collapsePath(getPath(rce));
        treeOp = TreeWillExpandOp.EXPAND;
        removeDescendantToggledPaths(getDescendantToggledPaths(getPath(rce)));

      }

      revalidate();
    }

    public void networkTerminated()
    {
    }

    /**
     * Reacts only to user picks of selectable units: it closes the tree, shows the unit through
     * updateValue and reports its address to widgetListener. The net is zeroed in the reported
     * value, and updateValue puts this panel's net prefix back for display.
     */
    private class TreeSelectUnit implements TreeSelectionListener
    {
      public void valueChanged(TreeSelectionEvent treeSelectionEvent)
      {
        if(selectInProgress) return;
        RollCallElement rce =
            ((RollCallElement)getLastSelectedPathComponent());
        if(rce == null || !isSelectable(rce)) return;
        RollCallElement rceRoot = rce;

        JAddress jaddr = new JAddress(rceRoot.getJAddress());
        jaddr.setNet(0);

        hideBrowser();

        ControlEntry controlEntry = new ControlEntry(new JRCFuncStatusStr(0,0x2,0, jaddr.toString()), "F");
        updateValue(controlEntry);
        widgetListener.setStringValue(commandNumber, jaddr.toString());
      }
    }

    /**
     * Replaces the default icon and text with the unit icon and the HTML from displayString;
     * values that are not units keep the default rendering.
     */
    protected class BrowserCellRenderer extends DefaultTreeCellRenderer
    {
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
      {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        if (value instanceof RollCallElement)
        {
          RollCallElement rce = (RollCallElement) value;
          setIcon(getUnitIcon(rce, expanded));
          setText(displayString(rce, sel));
        } 
        return this;
      }
    }
  }

}
