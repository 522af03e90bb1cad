/*
 * Wraps one RollCall unit with a control client and a menu client that share a single connected
 * session, and turns every reply and back-channel update into ControlEntry or MenuEntry objects
 * for registered listeners. connect must run first: it opens the session, and both clients are
 * built on it. Later calls reach the unit through checkConnection, which throws NetworkException
 * while the session is null. The session becomes null after disconnect or a back-channel hang-up.
 * retrieveMenus gathers its result in a shared vector, which the recursive menu callbacks fill
 * while the request runs.
 */
package com.dallerio.controlapplet.rollcall.clients;

import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.event.ControlClientListener;
import com.dallerio.controlapplet.event.ControlMenuClientListener;
import com.dallerio.controlapplet.event.MenuClientListener;
import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrollfluid.JRCDispStr;
import com.dallerio.rollcall.jrollfluid.JRCFuncStatusStr;
import com.dallerio.rollcall.jrollfluid.JRCFuncStr;
import com.dallerio.rollcall.jrollfluid.JRCFuncStyleStr;
import com.dallerio.rollcall.jrollfluid.JRCIdStr;
import com.dallerio.rollcall.jrollfluid.JRCMenuStr;
import com.dallerio.rollcall.jrollfluid.JRCValueStr;
import com.dallerio.rollcall.jrpclassset.JRPConnectedSession;
import com.dallerio.rollcall.jrpclassset.JRPControlClient;
import com.dallerio.rollcall.jrpclassset.JRPImplicitSession;
import com.dallerio.rollcall.jrpclassset.JRPMenuClient;
import com.dallerio.rollcall.jrpclassset.NetworkException;
import com.dallerio.rollcall.jrpclassset.SessionManagementCallbacks;

import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/*
 * Control and menu client for a RollCall unit.
 */
public class ControlMenuClient implements SessionManagementCallbacks, JRPControlClient.ControlCallbacks, JRPMenuClient.MenuCallbacks
{
    private static Logger logger = Logger.getLogger(ControlMenuClient.class);
	
	/**
	 * 0 returns instantly if connected
	 * 1 sends ifconfig first so the device doesn't forget about us
	 * 2 disconnect and do a fresh connectPolicy
	 */
    private static int globalConnectPolicy = 0;
	
    /**
     * Null means disconnected; set by connect and cleared by disconnect and onBCSessionHangup,
     * which can run on another thread, so callers read it once through checkConnection and work on
     * the local copy.
     */
    private volatile JRPConnectedSession session;
    /**
     * Rebuilt on every connect over the new session and not cleared by disconnect, so it can
     * outlive the session it was made for.
     */
    private JRPControlClient controlClient;
    
    private JAddress unitAddress;
    private int userLevel;
    private RollCallElement unit;
    /**
     * Either 0 or (short)0x8000, which is -32768; when ORed into the int request flag it is
     * sign-extended, so a flag of 3 becomes 0xFFFF8003.
     */
    private short longStrings;
    
    //temp variables
    private Vector<MenuEntry> menuEntries;   
        
    /**
     * Copy-on-write lists let the fire methods iterate a snapshot, so a listener can add or remove
     * listeners from inside a callback without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<ControlClientListener> controlListeners = new CopyOnWriteArrayList<ControlClientListener>();
    private CopyOnWriteArrayList<MenuClientListener> menuListeners = new CopyOnWriteArrayList<MenuClientListener>();
    private CopyOnWriteArrayList<ControlMenuClientListener> controlMenuListeners = new CopyOnWriteArrayList<ControlMenuClientListener>();
    
    private JRPMenuClient menuClient;

    /**
     * Static, so it changes the policy used by every instance's connect(int) from then on; any
     * value other than 0, 1 or 2 falls back to 0, e.g. 7 is stored as 0.
     */
    public static void setConnectPolicy(int policy)
    {
        if (policy != 0
         && policy != 1
         && policy != 2)
        {
            policy = 0;
        }
        globalConnectPolicy = policy;
    }
    
    /**
     * Reads the address and long-string support once, here, so a later change on the unit has no
     * effect on an existing client; unit must not be null.
     */
    public ControlMenuClient(RollCallElement unit)
    {
        this.unitAddress = unit.getJAddress();
        this.unit = unit;
        this.longStrings = unit.supportsLongStrings() ? (short)0x8000 : (short)0;
    }
    
    /**
     * return the represented unit for this Control/MenuClient
     * @return RollCallElement
     */
    public RollCallElement getUnit()
    {
        return unit;
    }

    public JAddress getJAddress()
    {
        return unitAddress;
    }

    /**
     * add a listener to this device
     * @param listener ControlMenuClientListener
     */
    public void addControlMenuListener(ControlMenuClientListener listener)
    {
        controlMenuListeners.add(listener);
    }
    
    /**
     * remove a listener from this device
     * @param listener ControlMenuClientListener
     */
    public void removeControlMenuListener(ControlMenuClientListener listener)
    {
        controlMenuListeners.remove(listener);
    }
    
    public void addControlListener(ControlClientListener listener)
    {
        controlListeners.add(listener);
    }
    public void removeControlListener(ControlClientListener listener)
    {
        controlListeners.remove(listener);
    }

    /**
     * Runs on whichever thread produced the entry, which is the caller's thread for synchronous
     * get/set replies and the callback thread for back-channel updates.
     */
    private void fireValueReceived(ControlEntry data)
    {
        for (ControlClientListener listener : controlListeners)
        {
            listener.valueReceived(data);
        }
    }
    private void fireDisplayDataReceived(int line, String dispData)
    {
        for (ControlClientListener listener : controlListeners)
        {
            listener.displaydataReceived(line, dispData);
        }
    }

    public void addMenuListener(MenuClientListener listener)
    {
        menuListeners.add(listener);
    }
    public void removeMenuListener(MenuClientListener listener)
    {
        menuListeners.remove(listener);
    }

    /**
     * Called for recursive menu items, back-channel menu items and style-only updates alike;
     * listeners tell them apart by backchan and styleOnly.
     */
    private void fireMenuReceived(MenuEntry data)
    {
        for (MenuClientListener listener : menuListeners)
        {
            listener.menuReceived(data);
        }
    }

    /**
     * return the connecting session user level
     * @return int
     */
    public int getUserLevel()
    {
        return userLevel;
    }

    /**
     * connect with the current connect policy
     * @param userLevel int
     * @throws NetworkException
     * @throws InterruptedException
     */
    public void connect(int userLevel) throws NetworkException, InterruptedException
    {
        // Reads the static policy at call time, so a setConnectPolicy made after construction
        // still applies.
        connect(userLevel, globalConnectPolicy);
    }
    /**
     * connect with a specified connect policy
     * @param userLevel int
     * @param connectPolicy int
     * @throws NetworkException
     * @throws InterruptedException
     */
    public void connect(int userLevel, int connectPolicy) throws NetworkException, InterruptedException
    {
    	// Uses 3 as the request flag; the long-string bit is added in the three-argument overload.
    	connect(userLevel, connectPolicy, 3);
    }

    public void connect(int userLevel, int connectPolicy, int requestFlag)
    	throws NetworkException, InterruptedException
    {
        // Stored before the session opens because setBackChannelOn reuses it to connect port
        // clients.
        this.userLevel = userLevel;
        logger.debug("Call setConnect: " + unitAddress);
        // Registers this object for session callbacks, so a hang-up reaches onBCSessionHangup; if
        // this call throws, the session, control client and menu client all keep their previous
        // values.
        session = JRPConnectedSession.getConnectedSession(unitAddress, requestFlag | longStrings, userLevel, connectPolicy, this);
	    // Both clients run on the same session and report back to this object, which handles
	    // control and menu callbacks.
	    controlClient = new JRPControlClient(session, this);
	    
	    menuClient = new JRPMenuClient(session, this);
    }

    /**
     * disconnect this client. 
     * THIS ONLY SETS THIS DEVICE TO BE DISCONNECTED, 
     * THE CONNECTION ITSELF MIGHT BE PERSISTED BY SOME ANCILLARY PART OF THE SYSTEM  
     */
    public void disconnect()
    {
        logger.debug("disconnect");
        
        // Checks the session rather than the clients, so before the first connect or after a
        // hang-up the clients are not asked to disconnect.
        if(session != null)
        { 
            controlClient.disconnect();
            menuClient.disconnect();
        } 
        
        // Cleared even when it was already null, so isConnected is false afterwards and every
        // checked operation throws.
        session = null;
    }

    /**
     * is this device connected. this doesn't mean that this system has a connection,
     * just that this unit has the other end of a connection
     * @return boolean
     */
    public boolean isConnected()
    {
        return session != null;
    }

    /**
     * backchannel hangup
     * @param sessionIdentifier int
     * @param reason String
     */
    @Override
	public void onBCSessionHangup(int sessionIdentifier, String reason)
    {
        logger.warn("Back-channel hang-up: " + reason+" for "+unit.getAddress());
        // Cleared before listeners run, so a listener that queries isConnected already sees false.
        session = null;
        
        if(unit == null) return;

        for (ControlMenuClientListener listener : controlMenuListeners)
        {
            listener.controlMenuSessionTerminated(unit);
        }
    }

    /**
     * we want back-channel updates
     * @throws NetworkException
     * @throws InterruptedException
     */
    public void setBackChannelOn() throws NetworkException, InterruptedException
    {	    
        logger.debug("setBackChannelOn");
        // Throws when disconnected before anything is sent; the back channel is switched on for
        // every node type, but keep-alives only when the node-type checks below pass.
        JRPConnectedSession current = checkConnection("Set Backchannel On");
        
    	// Keep-alives are only enabled if the port client of the
        // unit (or of its processor for modules) can be connected.
        current.setBackChannelOn();

    	if (unit.getNodeType() == "Module") {
        	RollCallElement processor = unit.getParentUnit();

        	if (processor == null) {
        		JAddress newAdd = new JAddress(unit.getJAddress());
        		newAdd.setPort(0);
        		JRCIdStr idStr = null;
        		try {
					// Looks the processor up over an implicit session to get its identity for the
					// new element.
					idStr = JRPImplicitSession.getIdStr(newAdd);
				} catch (NetworkException e) {
					// If the processor's id lookup fails, the method returns without keep-alives.
					// If it is interrupted instead, the interruption is passed to the caller.
					return;
				} catch (InterruptedException e) {
					throw e;
				}
        		processor = new RollCallElement(newAdd, idStr, null);
        	}
        	// Reuses an existing port client when the processor has one, otherwise makes a new
        	// one.
        	PortClient portClient = processor.getPortClient();
        	if (portClient == null) {
        		portClient = new PortClient(processor);
        	}
	        	// Connect if needed
            if (!portClient.isConnected()) {
                // Connecting is only a reachability probe: on success the port client is
                // disconnected at once; on failure the method returns before enableKeepAlive,
                // leaving the back channel on without keep-alives.
                portClient.connect(userLevel);
                if (portClient.isConnected()) {
                	portClient.disconnect();
                } else {
                	// The processor's port client could not be connected
            		logger.info("Control KeepAlives not enabled for unit at address " + unit.getAddress());
            		return;
                }
            }  
    	} else if (unit.getNodeType() == "UnitModular") {
        	// A modular unit runs the same probe on its own port client; any other node type goes
        	// straight to enableKeepAlive.
        	PortClient portClient = unit.getPortClient();
        	if (portClient == null) {
        		portClient = new PortClient(unit);
        	}
	        	// Connect if needed
            if (!portClient.isConnected()) {
                portClient.connect(userLevel);
                if (portClient.isConnected()) {
                	portClient.disconnect();
                } else {
                	// The unit's port client could not be connected
            		logger.info("Control KeepAlives not enabled for unit at address " + unit.getAddress());
                	return;
                }
            }
    	}
    	        
	    // Reached only when no probe was needed or the probe connected.
	    current.enableKeepAlive();      
    }
    
    /**
     * want updates of the value changes 
     * @throws InterruptedException
     * @throws NetworkException
     */
    public void setReportChanges() throws InterruptedException, NetworkException
    {
        logger.debug("setReportChanges");
        // The returned session is discarded; the call exists to throw when disconnected before
        // controlClient is used.
        checkConnection(" Set Report Changes");
        controlClient.setReportChanges(0xFFFF);
    }
    
    public void setTimeoutTime(int milliseconds)
    { 
        // The session is dereferenced without checkConnection, so this and the next three methods
        // need a live connection and fail on null.
        session.setTimeoutTime(milliseconds);
    }
    
    public void setTimeoutRetries(int retries)
    { 
        session.setTimeoutRetries(retries);
    }
    
    public void setAutoDisconnect(boolean autoDisconnect)
    {
        session.setAutoDisconnect(autoDisconnect);
    }
    
    public boolean getAutoDisconnect()
    {
        return session.getAutoDisconnect();
    }
    
    
    /**
     * retrieve the menus for this unit.
     * @return Vector - The menu entries retrieved. 
     * @throws NetworkException
     * @throws InterruptedException
     */
    public Vector<MenuEntry> retrieveMenus() throws NetworkException, InterruptedException
    {
        // Captures the session once so the long-string test below uses the same session that
        // passed the check.
        JRPConnectedSession current = checkConnection("Retrieve menus ");
        logger.debug("Call getAllMenus");
        // A fresh vector on each call; the onRecursiveMenuItem callbacks append to it, so the
        // result holds whatever they added, and a vector returned earlier stops growing.
        menuEntries = new Vector<MenuEntry>();
        if(current.supportsLongStrings())
        { 
            menuClient.getAllMenusExtended();
        }
        else
        { 
            menuClient.getAllMenus();
        } 
        return menuEntries;
    }
    
    /**
     * get a menu from this unit.
     * The menu is returned, and also any listeners to this class are notified.
     * @param menuNumber
     * @param partNumber
     * @param isRecursive
     * @return the menu entry
     * @throws NetworkException
     * @throws InterruptedException
     */
    public MenuEntry getMenu(long menuNumber, int partNumber, boolean isRecursive) throws NetworkException, InterruptedException
    {
        logger.debug("getMenu: " + menuNumber + " " + partNumber);
        JRPConnectedSession current = checkConnection("Get menu: " + menuNumber + " " + partNumber);
        if(current.supportsLongStrings())
        { 
            // With long strings the item is addressed by the sum of the two numbers, e.g. menu
            // 65536 and part 5 ask for item 65541, and isRecursive is not used.
            return createMenuEntry(menuClient.getMenuItem(menuNumber+partNumber), menuNumber, false);
        }
        else
        {    
	        // Without long strings, a recursive request first asks for the menu's first item; the
	        // int cast keeps only the low 32 bits of menuNumber.
	        if (isRecursive == true)
	        {
	            menuClient.getFirstMenuItem(((int)menuNumber));
	        }
            return createMenuEntry(menuClient.getMenuItem(partNumber), (int)menuNumber, false);
        } 
    }
    
	/**
	 * Appends to the vector created by the latest retrieveMenus and also notifies listeners, so
	 * listeners see items before the method returns them.
	 */
	@Override
	public void onRecursiveMenuItem(JRCFuncStr menu, int partialMenuNumber)
	{
		logger.debug("Callback onRecursiveMenuItem");
        MenuEntry data = createMenuEntry(menu, partialMenuNumber, false);
        if (data != null)
        {
            menuEntries.add(data);
            fireMenuReceived(data);
        }
	}
	/**
	 * Long-numbered variant of the callback above, with the same append-and-notify steps.
	 */
	@Override
	public void onRecursiveMenuItem(JRCMenuStr menu, long partialMenuNumber)
	{
		logger.debug("Callback onRecursiveMenuItem");
        MenuEntry data = createMenuEntry(menu, partialMenuNumber, false);
        if (data != null)
        {
            menuEntries.add(data);
            fireMenuReceived(data);
        }
	}
	
	/**
	 * Back-channel items carry partial number 0 and backchan true, and are only fired, never added
	 * to menuEntries.
	 */
	@Override
	public void onBkChnFuncStr(JRCFuncStr menu)
	{
		logger.debug("Callback onBkChnFuncStr");
        MenuEntry data = createMenuEntry(menu, 0, true);
        if (data != null)
        {
            fireMenuReceived(data);
        }
	}
	@Override
	public void onBkChnMenuStr(JRCMenuStr menu)
	{
		logger.debug("Callback onBkChnFuncStr");
        MenuEntry data = createMenuEntry(menu, 0, true);
        if (data != null)
        {
            fireMenuReceived(data);
        }
	}
	
	/**
	 * Style-only updates fill just the index, command and style; name, ranges, step and format
	 * stay at MenuEntry defaults.
	 */
	@Override
	public void onBkChnFuncStyleStr(JRCFuncStyleStr style)
	{
	    logger.debug("Callback onBkChnFuncStyleStr");
	    MenuEntry data = new MenuEntry();
	    data.menuIndex = style.getMenuIndex();
	    data.styleOnly = true;
	    data.commandNumber = String.valueOf(style.getCommand()).trim();
        data.setStyle(style.getStyle());
        data.backchan = true;
        
	    fireMenuReceived(data);
	}
	
    /**
     * Builds a full entry from a JRCFuncStr; only this variant replaces non-printable characters
     * in the name with spaces.
     */
    private MenuEntry createMenuEntry(JRCFuncStr fs, long partialNumber, boolean bkchn)
    {
        MenuEntry data = new MenuEntry();
        data.partialNumber = partialNumber;
        data.menuIndex = fs.getMenuIndex();
        data.styleOnly = false;
        data.name = fs.getText().trim();
        data.name = Utility.replaceNonPrintables(data.name, ' ');
        data.commandNumber = String.valueOf(fs.getCommand()).trim();
        data.setStyle(fs.getStyle());
        data.minVal = String.valueOf(fs.getMinRange()).trim();
        data.maxVal = String.valueOf(fs.getMaxRange()).trim();
        data.backchan = bkchn;
        int step = fs.getStep();
        // A zero step from the unit is stored as 1, e.g. 0 becomes 1 while 5 stays 5; divScale
        // below follows the same rule.
        if (step == 0) step = 1;
        data.stepSize = step;
        int divScale = fs.getDivScale();
        if (divScale == 0) divScale = 1;
        data.divScale = divScale;
        data.format = String.valueOf(fs.getParamString()).trim();
        
        logger.debug(fs);
        return data;
    }
    
    /**
     * Same mapping as the JRCFuncStr variant, except that the name keeps any non-printable
     * characters.
     */
    private MenuEntry createMenuEntry(JRCMenuStr ms, long partialNumber, boolean bkchn)
    {
        MenuEntry data = new MenuEntry();
        data.partialNumber = partialNumber;
        data.menuIndex = ms.getMenuIndex();
        data.styleOnly = false;
        data.name = ms.getText().trim();
        data.commandNumber = String.valueOf(ms.getCommand()).trim();
        data.setStyle(ms.getStyle());
        data.minVal = String.valueOf(ms.getMinRange()).trim();
        data.maxVal = String.valueOf(ms.getMaxRange()).trim();
        data.backchan = bkchn;
        int step = ms.getStep();
        if (step == 0) step = 1;
        data.stepSize = step;
        int divScale = ms.getDivScale();
        if (divScale == 0) divScale = 1;
        data.divScale = divScale;
        data.format = String.valueOf(ms.getParamString()).trim();
        
        logger.debug(ms);
        return data;
    }
    
    /**
     * Reads the volatile field once and hands back that copy, so a concurrent hang-up cannot null
     * it halfway through a caller's work; the message is the task plus ": No Connection", e.g.
     * "Get command value: No Connection".
     */
    private JRPConnectedSession checkConnection(String task) throws NetworkException
    {
        JRPConnectedSession current = session;
        if(current == null)
        {
	        NetworkException e = new NetworkException(unitAddress, task+": No Connection");
	        logger.error(e);
	        throw e;
        }
        return current;
    }
    
    /**
     * Long-string sessions address the command as a long; others truncate it to int and use the
     * param call, and either reply is tagged "F" and fired to listeners.
     */
    public ControlEntry getValue(long command) throws NetworkException, InterruptedException
    {
        JRPConnectedSession current = checkConnection("Get command value");
        if(current.supportsLongStrings())
        { 
            return createControlEntry(controlClient.getValue(command), "F");
        }
        else
        {    	
	        return createControlEntry(controlClient.getParam((int)command), "F");
        } 
    }
    
    /**
     * The returned entry is built from the unit's reply, not from the value sent.
     */
    public ControlEntry setNumericValue(long command, int value) throws NetworkException, InterruptedException
    {
        JRPConnectedSession current = checkConnection("Set command value");
        if(current.supportsLongStrings())
        { 
            return createControlEntry(controlClient.setValue(command, value), "F");
        }
        else
        {
            return createControlEntry(controlClient.setParam((int)command, value), "F");
        } 
    }
    
    /**
     * Same routing as setNumericValue, carrying a string payload.
     */
    public ControlEntry setStringValue(long command, String string) throws NetworkException, InterruptedException
    {
        JRPConnectedSession current = checkConnection("Set command value");
        if(current.supportsLongStrings())
        {
            return createControlEntry(controlClient.setValue(command, string), "F");
        }
        else
        {
            return createControlEntry(controlClient.setParam((int)command, string), "F");
        } 
    }
    
    /**
     * Sends a number and a string together, routed by long-string support like the other setters.
     */
    public ControlEntry setValue(long command, int value, String string) throws NetworkException, InterruptedException
    {
        JRPConnectedSession current = checkConnection("Set command value");
        if(current.supportsLongStrings())
        {
            return createControlEntry(controlClient.setValue(command, value, string), "F");
        }
        else
        {
            return createControlEntry(controlClient.setParam((int)command, value, string), "F");
        } 
    }
    
    /**
     * Sends raw bytes, routed by long-string support like the other setters.
     */
    public ControlEntry setValue(long command, byte[] byteData) throws NetworkException, InterruptedException
    {
        JRPConnectedSession current = checkConnection("Set command value");
        if (current.supportsLongStrings())
        {
            return createControlEntry(controlClient.setValue(command, byteData), "F");
        }
        else
        {
            return createControlEntry(controlClient.setParam((int)command, byteData), "F");
        } 
    }
    
    /**
     * Asks the unit to apply the command's preset; the reply is wrapped and fired like any other
     * set.
     */
    public ControlEntry setPresetValue(long command) throws NetworkException, InterruptedException
    {
        JRPConnectedSession current = checkConnection("Set command value");
        if(current.supportsLongStrings())
        {
            return createControlEntry(controlClient.setValuePreset(command), "F");
        }
        else
        {
            return createControlEntry(controlClient.setParamPreset((int)command), "F");
        } 
    }
    
    /**
     * Back-channel values are tagged "B" and only reach listeners; the built entry is discarded.
     */
    public void onBkChnParam(JRCFuncStatusStr status)
    {
        logger.trace("Callback onBkChnParam "+status);
        createControlEntry(status, "B");
    }
    public void onBkChnParam(JRCValueStr param)
    {
        logger.trace("Callback onBkChnParam "+param);
        createControlEntry(param, "B");
    }
    
    /**
     * Display lines skip ControlEntry and go straight to listeners with their line number.
     */
    public void onBkChnDisplayData(JRCDispStr displayData)
    {
        String string = displayData.getText();
        logger.trace("Display data received: line="+displayData.getLine()+" text="+string);
        fireDisplayDataReceived(displayData.getLine(), string);
    }
    
    
    
    /**
     * Every entry is fired before it is returned, so synchronous replies reach listeners too, on
     * the caller's thread.
     */
    private ControlEntry createControlEntry(JRCFuncStatusStr status, String type)
    {
        ControlEntry cd = new ControlEntry(status, type);
        fireValueReceived(cd);
        return cd;
    }
    private ControlEntry createControlEntry(JRCValueStr value, String type)
    {
        ControlEntry cd = new ControlEntry(value, type);
        fireValueReceived(cd);
        return cd;
    }
}
