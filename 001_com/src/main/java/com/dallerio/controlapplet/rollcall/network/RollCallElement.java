/*
 * Models one networked device as a JDOM "Node" element in a network tree, holding its address, its
 * identity and its service flags decoded from a device info or ID structure. Each constructor
 * first decodes the identity through updateElement and only then calls setNodeType, because with a
 * null type the node type is derived from the decoded port and net flags. Control reads and writes
 * go through a shared ControlMenuClient when one can be connected, and through BlindControlClient
 * otherwise. Serial number, hardware version, loader version and target IDs are fetched from the
 * device on demand and cached in fields. Display text and the tree icon are built from the same
 * cached state.
 */
package com.dallerio.controlapplet.rollcall.network;

import com.dallerio.controlapplet.common.IconHandler;
import com.dallerio.controlapplet.common.IconImages;
import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.rollcall.IdConverter;
import com.dallerio.controlapplet.rollcall.RollCallUtils;
import com.dallerio.controlapplet.rollcall.backup.BackupManager;
import com.dallerio.controlapplet.rollcall.backup.IdInfoEntry;
import com.dallerio.controlapplet.rollcall.backup.IdInfoLookup;
import com.dallerio.controlapplet.rollcall.clients.BlindControlClient;
import com.dallerio.controlapplet.rollcall.clients.ControlMenuClient;
import com.dallerio.controlapplet.rollcall.clients.FileClient;
import com.dallerio.controlapplet.rollcall.clients.MapClient;
import com.dallerio.controlapplet.rollcall.clients.NetClient;
import com.dallerio.controlapplet.rollcall.clients.PortClient;
import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.ui.template.render.TemplatePanel;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrollfluid.JRCDevInfoStr;
import com.dallerio.rollcall.jrollfluid.JRCIdStr;
import com.dallerio.rollcall.jrollfluid.JRCVersionStr;
import com.dallerio.rollcall.jrpclassset.JRPImplicitSession;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class RollCallElement extends Element implements IconImages
{
	private static Logger logger = Logger.getLogger(RollCallElement.class);

	public static final String UNPROGRAMMED_UNIT = "327";
	public static final String NODETYPE_MAP = "Map";
	public static final String NODETYPE_BRIDGE = "Bridge";
	public static final String NODETYPE_UNITMODULAR = "UnitModular";
	public static final String NODETYPE_UNITSTANDALONE = "UnitStandalone";
	public static final String NODETYPE_MODULE = "Module";
	public static final String NODETYPE_OTHER = "Other";
	
	public static final int CONTROL_DISCONNECTED = 0;
	public static final int CONTROL_CONNECTING = 1;
	public static final int CONTROL_CONNECTED = 2;
	public static final int CONTROL_FAILED = 3;

	/**
	 * Shared by every instance; it formats file times in getTimestamp as, for example,
	 * "2020-01-31@14-05-09".
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'@'HH-mm-ss");
	
	/**
	 * Added to the slot port in getUnitType to form the command number asked of a parent unit.
	 */
	private static final int NON_ROLLCALL_TYPENAME_BASE = 0x4344;
	
	private JAddress jAddress;
	/**
	 * Set from the device status bits by updateElement(JRCDevInfoStr); an element built from a
	 * bare ID structure keeps false.
	 */
	public boolean controlServerIsOnline;
	public boolean controlServerIsBusy;
	/**
	 * True only when both the menu and the control service flags are set; it gates setSelected and
	 * the icon variant.
	 */
	public boolean isControllable;
	private boolean svNet;
	private boolean svPort;
	private boolean svMap;
	private boolean svMenu;
	private boolean svControl;
	private boolean svFile;
	private boolean svLogging;
	private boolean svThumbnail;
	private boolean svTime;
	private boolean svStream;
	private boolean svFastMenus;
	private boolean svLongstr;
	private boolean svDisplay;
	private boolean svExec;
	private boolean svRes2;
	private boolean svLoc3;
	
	private PortClient portClient;
	private NetClient netClient;
	private MapClient mapClient;	
	private ControlMenuClient controlMenuClient;
	
	private String nodeType;
	private String unitAddress;
	private String unitName;
	private int unitID;
	private String unitType;
	private String unitVersion;
	private String cmdSet;
	/**
	 * The port as text, zero-padded to two digits (port 5 becomes "05"), used as the module prefix
	 * in toString and fullDetails.
	 */
	private String portNumber;
	private JRCIdStr jrcIdStr;

	private String serialNumber;
	private String hardwareVersion;
	private String loaderVersion;

	private String targetIDs;

	private ImageIcon icon;
	
	private int userLevel;

	private BackupManager backupManager;
	/**
	 * Null whenever no panel is registered, never an empty list.
	 */
	private ArrayList<TemplatePanel> templatePanels;

	private boolean selected = false;
	
	/**
	 * Starts as confirmed, so a new element counts as present until a poller marks it pending.
	 */
	private PollState pollState = PollState.PRESENCE_CONFIRMED;

	public static enum PollState
	{
		PENDING_CONFIRMATION,
		PRESENCE_CONFIRMED
	}
	
	public RollCallElement(JRCDevInfoStr devInfoStr, String nodeType)
	{
		super("Node");
		logger.debug("New RollCallElement: " + devInfoStr);		
		this.jAddress = devInfoStr.getFullAdress();
		this.unitAddress = printableAddress();
		// Port 5 gives "05"; ports of two or more digits are kept as they are.
		portNumber = String.valueOf(jAddress.getPort());
		if(portNumber.length() == 1)
		{
			portNumber = "0" + portNumber;
		}
		// Must run before setNodeType, since a null nodeType is resolved from the service flags
		// this sets.
		updateElement(devInfoStr);
		setNodeType(nodeType);
	}

	public RollCallElement(JAddress jAddress, JRCIdStr jrcIdStr, String nodeType)
	{
		super("Node");		
		logger.debug("New RollCallElement: " + jAddress);
		this.jAddress = jAddress;
		this.unitAddress = printableAddress();
		portNumber = String.valueOf(jAddress.getPort());
		if(portNumber.length() == 1)
		{
			portNumber = "0" + portNumber;
		}
		// A null jrcIdStr leaves name, ID and flags unset, so setNodeType then falls through to
		// the standalone or module branch.
		updateElement(jrcIdStr);
		setNodeType(nodeType);
	}

	public void setNodeType(String nodeType)
	{
		if(nodeType != null)
		{
			this.nodeType = nodeType;
		}
		else
		{
			// Port is tested before net, so a unit that has both flags is typed UnitModular, not
			// Bridge.
			if(isPortServer())
			{
				this.nodeType = NODETYPE_UNITMODULAR;
			}
			else if(isNetServer())
			{
				this.nodeType = NODETYPE_BRIDGE;
			}
			else
			{
				// With neither server flag set, slot port 0 means a standalone unit and any other
				// port means a module in a slot.
				if(getJAddress().getPort() == 0)
				{				
					this.nodeType = NODETYPE_UNITSTANDALONE;
				}
				else
				{
					this.nodeType = NODETYPE_MODULE;
				}	
			}
		}
	}
	
	public NetworkDocument getDocument()
	{
		// Returns null when the element is detached or sits in some other kind of JDOM document.
		if(super.getDocument() instanceof NetworkDocument)
			return (NetworkDocument) super.getDocument();
		else
			return null;
	}
	
	public RollCallElement getParentUnit()
	{
		// The JDOM parent field is reused, so a non-RollCallElement parent, such as the document,
		// reads as no parent unit.
		if(parent != null && parent instanceof RollCallElement)
		{
			return (RollCallElement) parent;
		}
		return null;
	}

	public void setParentUnit(RollCallElement rce)
	{
		parent = rce;
	}

	public boolean isMainNetworkNode()
	{
		NetworkDocument netDoc = getDocument();
		if(netDoc == null) { return false; }
		RollCallElement rceRoot;
		try
		{
			// JDOM throws IllegalStateException when the document has no root yet, which is
			// treated as not the main node.
			rceRoot = (RollCallElement)netDoc.getRootElement();
		}
		catch(IllegalStateException ise)
		{
			return false;
		}
		// Identity is decided by comparing printable address strings, not object references.
		return rceRoot.getAddress().equals(unitAddress);
	}
	
	public void updateElement(JRCIdStr jrcIdStr)
	{
		logger.debug("updateElement: " + jrcIdStr);
		// A null structure leaves all previous identity fields and flags unchanged.
		if(jrcIdStr == null) { return; }

		this.jrcIdStr = jrcIdStr;
		
		unitName             = jrcIdStr.getUserName().trim();
		unitID               = jrcIdStr.getId();
		unitType             = IdConverter.getInstance().convert(unitID);
		int versFlag         = jrcIdStr.getService();
		JRCVersionStr vers   = jrcIdStr.getVersion();
		unitVersion          = versionToString(vers);
		cmdSet               = String.valueOf(vers.getCmdSet());
		
		// Each flag is one bit of the service word, for example 0x0100 for net, 0x0080 for port
		// and 0x0040 for map.
		svNet        = (versFlag & 0x000100)>0;
		svPort       = (versFlag & 0x000080)>0;
		svMap        = (versFlag & 0x000040)>0;
		svMenu       = (versFlag & 0x000001)>0;
		svControl    = (versFlag & 0x000002)>0;
		svFile       = (versFlag & 0x000008)>0;
		svLogging    = (versFlag & 0x000010)>0;
		svThumbnail  = (versFlag & 0x001000)>0;
		svTime       = (versFlag & 0x000400)>0;
		svStream     = (versFlag & 0x000020)>0;
		svFastMenus  = (versFlag & 0x002000)>0;
		// Unlike the other flags, this one masks every bit from 0x8000 upward rather than a single
		// bit.
		svLongstr    = (versFlag & 0xffff8000)>0;
		svDisplay    = (versFlag & 0x000004)>0;
		svExec       = (versFlag & 0x000200)>0;
		svRes2       = (versFlag & 0x000800)>0;
		svLoc3       = (versFlag & 0x004000)>0;

		isControllable = (svMenu && svControl);
	}

	public void updateElement(JRCDevInfoStr jrcDevInfoStr)
	{
		logger.debug("updateElement: " + jrcDevInfoStr);
		updateElement(jrcDevInfoStr.getIdStr());
		// Bit 0x0002 of the status word sets the online flag, and bit 0x0002 of the service status
		// word sets the busy flag; both are recomputed on each update.
		int statusFlag = jrcDevInfoStr.getStatusStr().getStatus();
		int serviceFlag = jrcDevInfoStr.getStatusStr().getServiceStatus();
		if((statusFlag & 0x0002)>0)
		{
			controlServerIsOnline = true;
		}
		else
		{
			controlServerIsOnline = false;
		}
		if((serviceFlag & 0x0002)>0)
		{
			controlServerIsBusy = true;
		}
		else
		{
			controlServerIsBusy = false;
		}
		
		
	}	
	
	
	public JAddress getJAddress()
	{
		return jAddress;
	}
	
	public JRCIdStr getJrcIdStr()
	{
		return jrcIdStr;
	}
	
	public String getAddress()
	{
		return unitAddress;
	}
	
	/**
	 * Unpadded, unlike getPortNumber: port 5 gives "5" here and "05" there.
	 */
	public String getSlotNumber()
	{
		return String.valueOf(jAddress.getPort());
	}
	
	public String getNodeType()
	{
		return nodeType;
	}

	public String getUnitID()
	{
		return String.valueOf(unitID);
	}
	
	public boolean isSingleSession()
	{		
		// True only for these four unit IDs; every other ID counts as multi-session.
		return (unitID == 13 ||
				unitID == 15 ||
				unitID == 27 ||
				unitID == 157 );
	}
	
	public String getUnitType()
	{
		// Only unit ID 65535 modules with an empty type are resolved, and they are resolved once,
		// because unitType is never empty afterwards.
		if(unitID == 65535 && nodeType.equals(NODETYPE_MODULE) && unitType.equals(""))
		{
			unitType = "Non RollCall";
			RollCallElement rceParent = getParentUnit();
			if(rceParent != null)
			{				
				// Asks the parent unit for its name for this slot; for example, slot 3 reads
				// command NON_ROLLCALL_TYPENAME_BASE + 3 from the parent's address.
				int tryId = NON_ROLLCALL_TYPENAME_BASE + jAddress.getPort();
				try
				{
					unitType = BlindControlClient.getValue(rceParent.getJAddress(), tryId).stringValue;
					// Network or interrupt failures, and an empty reply, all leave the "Non
					// RollCall" fallback stored for good.
					if(unitType.equals("")) { unitType = "Non RollCall"; }
				}
				catch(NetworkException e)
				{
				}
				catch(InterruptedException e)
				{
				}
			}
		}
		return unitType;
	}
	
	public String getUnitName()
	{
		String tempUnitName = unitName;
		// For a port server named like "A~B", a Bridge node shows "B" and any other node type
		// shows "A"; the split is at the first "~".
		if(isPortServer() && unitName.contains("~"))
		{
			int index = unitName.indexOf("~");
			String xavierName = unitName.substring(0, index);
			String codiName = unitName.substring(index+1, unitName.length());
			
			if(nodeType.equals(NODETYPE_BRIDGE))
			{
				tempUnitName = codiName;
			}
			else
			{
				tempUnitName = xavierName;
			}
		}
		return tempUnitName;
	}
	
	public String getFullUnitName()
	{
		return unitName;
	}
	
	public String getUnitVersion()
	{
		return unitVersion;
	}
	
	public String getCmdSet()
	{
		return cmdSet;
	}
	
	/**
	 * Builds labels in a fixed order; the menu service is labelled "Menu+" when file-based menus
	 * are also supported.
	 */
	public ArrayList<String> getRollCallServicesAsList()
	{		
		ArrayList<String> services = new ArrayList<String>();
		if(svControl) { services.add("Control"); }
		if(svMenu) 
		{ 
			if(svFastMenus)
			{
				services.add("Menu+");
			}
			else
			{
				services.add("Menu"); 
			}
		}
		if(svFile) { services.add("File"); }
		if(svLogging) { services.add("Logging"); }
		if(svPort) { services.add("Port"); }
		if(svMap) { services.add("Map"); }
		if(svNet) { services.add("Net"); }
		if(svThumbnail) { services.add("Thumbnail"); }
		if(svTime) { services.add("Time"); }
		if(svStream) { services.add("Stream"); }
		if(svLongstr) { services.add("LongStr"); }
		if(svDisplay) { services.add("Display"); }
		if(svExec) { services.add("Exec"); }
		if(svRes2) { services.add("Res2"); }
		if(svLoc3) { services.add("Loc3"); }
		
		return services; 
	}	

	public int getUserLevel()
	{
		return userLevel;
	}
	
	public PollState getPollState()
	{
		return pollState;
	}
	
	public void setPollState(PollState pollState)
	{
		this.pollState = pollState;
	}

	/**
	 * Any successful ID read counts as present; only a NetworkException gives false, while an
	 * interrupt propagates to the caller.
	 */
	public boolean isPresent() throws InterruptedException
	{
		try
		{
			@SuppressWarnings("unused")
			Object obj = JRPImplicitSession.getIdStr(getJAddress());				
									
			return true;
		}
		catch(NetworkException ne)
		{			
			return false;
		}
	}
	
	
	public boolean isNetServer()
	{
		return svNet;
	}
	
	public boolean isPortServer()
	{
		return svPort;
	}
	
	public boolean isMapServer()
	{
		return svMap;
	}
	
	public boolean isMenuServer()
	{
		return svMenu;
	}
	
	public boolean isControlServer()
	{		
		return svControl;				
	}
	
	public boolean isFileServer()
	{
		return svFile;
	}
	
	public boolean isLogServer()
	{
		return svLogging;
	}
	
	public boolean isThumbnailServer()
	{
		return svThumbnail;
	}
		
	public boolean isLeaf()
	{
		// The document root is never a leaf, whatever its node type.
		if(isRootElement())
		{
			return false;
		}
		else
		{
			String type = getNodeType();
			// Bridges, modular units, maps and other nodes are all treated as branches.
			return (type.equals(NODETYPE_UNITSTANDALONE) || type.equals(NODETYPE_MODULE) );
		}
	}
		
	public boolean supportsFileBasedMenus()
	{
		return svFastMenus;
	}
	
	public boolean supportsLongStrings()
	{
		return svLongstr;
	}

	public boolean hasNetworkClients()
	{
		return (mapClient != null || netClient != null || portClient != null);
	}

	public void setBackupManager(BackupManager backupManager)
	{
		this.backupManager = backupManager;
	}
	
	public BackupManager getBackupManager()
	{
		return backupManager;
	}
	
	public void addTemplatePanel(TemplatePanel templatePanel)
	{
		if(templatePanels == null)
		{
			templatePanels = new ArrayList<TemplatePanel>();
		}
		templatePanels.add(templatePanel);
	}

	/**
	 * The list is dropped once it empties, which keeps getTemplatePanels returning null rather
	 * than an empty list.
	 */
	public void removeTemplatePanel(TemplatePanel templatePanel)
	{
		if(templatePanels == null) { return; }
		templatePanels.remove(templatePanel);
		if(templatePanels.size() == 0)
		{
			templatePanels = null;
		}
	}

	public TemplatePanel getTemplatePanel()
	{
		if(templatePanels == null) { return null; }
		// Returns the first panel registered, when several exist.
		return templatePanels.get(0);
	}

	public ArrayList<TemplatePanel> getTemplatePanels()
	{
		return templatePanels;
	}
	
	public void removeTemplatePanels()
	{
		if(templatePanels == null) { return; }
		templatePanels.clear();
		templatePanels = null;
	}
	
	public boolean getSelected() 
	{
		return selected;
	}
	
	public void setSelected(boolean selected)
	{
		// Silently ignored for non-controllable units, so their selection stays false.
		if(isControllable)
		{
			this.selected = selected;
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		

		// Only modules offering menu, control or file service get the port prefix, for example
		// "05: Name (Type) [addr] ".
		if(nodeType.equals(NODETYPE_MODULE) && (svMenu || svControl || svFile))
		{
			buff.append(portNumber);
			buff.append(": ");
		}
		buff.append(getUnitName());
		buff.append(" ");
		buff.append("(");
		// Uses the field directly, so the parent lookup that getUnitType performs is never
		// triggered from here.
		buff.append(unitType);
		buff.append(")");
		buff.append(" ");
		buff.append("[");
		buff.append(unitAddress);						
		buff.append("]");
		buff.append(" ");
		

				
		return buff.toString();
	}
	
	public String fullDetails()
	{
		StringBuffer buff = new StringBuffer();
		
		// Wrapped in HTML bold so Swing components render it as a bold label.
		buff.append("<html><b>");
		
		
		if(nodeType.equals(NODETYPE_MODULE) && (svMenu || svControl || svFile))
		{
			buff.append(portNumber);
			buff.append(": ");
		}
		buff.append(getUnitName());
		buff.append(" ");
		buff.append(unitAddress);
		buff.append(" -");
		buff.append(unitType);
		
		buff.append("</b></html>"); 
		return buff.toString();
	}
	
	public void setUserLevel(int userLevel)
	{
		this.userLevel = userLevel;
	}
	
	
	public ControlMenuClient getControlMenuClient()
	{
		return controlMenuClient;
	}
	
	public void setControlMenuClient(ControlMenuClient controlMenuClient)
	{
		this.controlMenuClient = controlMenuClient;
	}
	
	public MapClient getMapClient()
	{
		return mapClient;
	}
	
	public void setMapClient(MapClient mapClient)
	{
		this.mapClient = mapClient;
	}
	
	public NetClient getNetClient()
	{
		return netClient;
	}
	
	public void setNetClient(NetClient netClient)
	{
		this.netClient = netClient;
	}
	
	public PortClient getPortClient()
	{
		return portClient;
	}
	
	public void setPortClient(PortClient portClient)
	{
		this.portClient = portClient;
	}
	
	/**
	 * Returns whether the client was already connected before this call, not whether a connection
	 * attempt succeeded; callers use false to mean a connection made only for one operation, to be
	 * torn down afterwards.
	 */
	public synchronized  boolean checkControlClient() throws InterruptedException
	{
		// For unit ID 19 no client is created, so unless one was set, callers fall through to
		// BlindControlClient.
		if(unitID == 19)
		{
			return true;
		}
		
		if(controlMenuClient == null)
		{
			controlMenuClient = new ControlMenuClient(this);
		}
		boolean active = controlMenuClient.isConnected();
		if(!active)
		{
			try
			{
				// A failed connect is swallowed; the caller then sees isConnected false and takes
				// the blind path.
				controlMenuClient.connect(2);
			}
			catch(NetworkException ne)
			{				
			}
		}
		return active;
	}
	
	public ControlEntry getValue(int cmdNum) throws NetworkException, InterruptedException
	{
		boolean controlClientActive = checkControlClient();
		if(controlMenuClient != null && controlMenuClient.isConnected())
		{
			try
			{
				return controlMenuClient.getValue(cmdNum);
			}
			finally
			{
				// Here the temporary client is also discarded, so the next call builds a fresh
				// one; the setter methods below only disconnect it.
				if(!controlClientActive)
				{				
					controlMenuClient.disconnect();
					controlMenuClient = null;
				}
			}
		}
		// Reached when no menu client could be connected.
		return BlindControlClient.getValue(getJAddress(), cmdNum);
	}

	public void setNumericValue(int cmdNum, int value) throws NetworkException, InterruptedException
	{
		boolean controlClientActive = checkControlClient();
		if(controlMenuClient != null && controlMenuClient.isConnected())
		{
			try
			{
				controlMenuClient.setNumericValue(cmdNum, value);
			}
			finally
			{
				if(!controlClientActive)
				{				
					controlMenuClient.disconnect();
				}
			}
		}
		else
		{
			BlindControlClient.setNumericValue(getJAddress(), cmdNum, value);
		}
	}

	/**
	 * Reports failure as false instead of throwing NetworkException, on both the menu path and the
	 * blind path.
	 */
	public boolean setStringValue(int cmdNum, String value) throws InterruptedException
	{
		boolean controlClientActive = checkControlClient();
		if(controlMenuClient != null && controlMenuClient.isConnected())
		{
			try
			{
				controlMenuClient.setStringValue(cmdNum, value);
				return true;
			}
			catch(NetworkException e)
			{
				return false;
			}
			finally
			{
				if(!controlClientActive)
				{				
					controlMenuClient.disconnect();
				}
			}
		}
		try
		{
			BlindControlClient.setStringValue(getJAddress(), cmdNum, value);
			return true;
		}
		catch(NetworkException e)
		{
			return false;
		}
	}

	public void setValue(int procID, int valueCmd, String value) throws NetworkException, InterruptedException
	{
		boolean controlClientActive = checkControlClient();
		if(controlMenuClient != null  && controlMenuClient.isConnected())
		{
			try
			{
				controlMenuClient.setValue(procID, valueCmd, value);
			}
			finally
			{
				if(!controlClientActive)
				{				
					controlMenuClient.disconnect();
				}
			}
		}
		else
		{
			BlindControlClient.setValue(getJAddress(), procID, valueCmd, value);
		}
	}
	

	public String getSerialNumber()
	{
		return serialNumber;
	}
	
	public String fetchSerialNumber()
	{
		// A valid cached serial is returned without contacting the unit.
		if(RollCallUtils.validateSerialNumber(serialNumber))
		{
			return serialNumber;
		}
		else
		{
			// Units that fail isRealUnit get an empty string and are not queried.
			if(!RollCallUtils.isRealUnit(this)) { return ""; }
			
		}
		

		// The command number that holds the serial differs per unit ID and comes from the
		// IdInfoLookup table.
		IdInfoEntry idInfo = IdInfoLookup.getInstance().lookup(getUnitID());		
		if(idInfo == null) { return ""; }
		
		
		int cmdNum = idInfo.getSerialCmdNum();			
		
		try
		{
			serialNumber = getValue(cmdNum).stringValue;
		} 
		catch (NetworkException e)
		{
			// A failure stores an empty string in the field, so whether the next call queries
			// again depends on validateSerialNumber for that empty value.
			serialNumber = "";
		} 
		catch (InterruptedException e)
		{
			serialNumber = "";
		}
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}
	
	public boolean compareSerialNumber(String serialNumber2)
	{
		// Both values must pass validation; two missing or invalid serials never compare as equal.
		if(
				RollCallUtils.validateSerialNumber(serialNumber)
				&& RollCallUtils.validateSerialNumber(serialNumber2)
				)
		{
			return serialNumber.equalsIgnoreCase(serialNumber2);
		}
		else
		{
			return false;
		}
	}

	
	public String getHardwareVersion()
	{
		return hardwareVersion;
	}
	
	public String fetchHardwareVersion()
	{
		// Any non-null cached value is returned, including an empty string read from the unit.
		if(hardwareVersion != null)
		{			
			return hardwareVersion;
		}
		else
		{
			if(!RollCallUtils.isRealUnit(this)) { return ""; }
				
			IdInfoEntry idInfo = IdInfoLookup.getInstance().lookup(getUnitID());		
			if(idInfo == null) { return ""; }
			
			
			int cmdNum = idInfo.getHardwareCmdNum();
			
			
			// -1 marks a unit type that has no hardware-version command.
			if(cmdNum == -1) { return ""; }
			try
			{				
				hardwareVersion = getValue(cmdNum).stringValue;
			} 
			catch (NetworkException e)
			{
				
				// Failures are not cached, so the next call queries the unit again.
				return "";
			} 
			catch (InterruptedException e)
			{
				return "";
			}
			return hardwareVersion;
		}

	}

	public void setHardwareVersion(String hardwareVersion)
	{
		this.hardwareVersion = hardwareVersion;
	}

	
	public String getLoaderVersion()
	{
		return loaderVersion;	
	}
	
	public String fetchLoaderVersion()
	{		
		if(loaderVersion != null) { return loaderVersion; }
		
		// Opens a separate file-service connection just for this read; it is closed in the finally
		// block on every path.
		FileClient fileClient = new FileClient(this);		
		String fileName = "loader_info.txt";
		byte[] fileData = null;
		
		try
		{
			fileClient.connect(2);
			fileData = fileClient.readFile(fileName);
		}
		catch (NetworkException e)
		{
			// A network or interrupt failure returns "UNKNOWN" without caching, so a later call
			// retries.
			return "UNKNOWN";
		} 
		catch (InterruptedException e)
		{
			return "UNKNOWN";
		}
		finally
		{
			fileClient.disconnect();
		}
		// From here on the result is cached, even when it stays "UNKNOWN" because no line matched.
		loaderVersion = "UNKNOWN";
		if(fileData != null)
		{
			String fileStr = new String(fileData);
			String[] lines = fileStr.split("\n");
			for(String line : lines)
			{
				line = line.trim();
				// Spaces are removed before matching, so "Loader Version = 1.2" becomes
				// "LoaderVersion=1.2" and yields "1.2"; if several lines match, the last one wins.
				line = line.replaceAll(" ", "");
				if(line.toLowerCase().contains("loaderversion"))
				{
					String[] splts = line.split("=");
					// Lines with no "=" or with more than one "=" are skipped.
					if(splts.length == 2)
					{
						loaderVersion = splts[1];
					}
				}
			}
		}
		
		return loaderVersion;
	}
	
	public void setLoaderVersion(String loaderVersion)
	{
		this.loaderVersion = loaderVersion;
	}
	
	
	public String fetchTargetIDs()
	{		
		// Only units with ID 327 (UNPROGRAMMED_UNIT) report target IDs; all
		// others get "".
		if(!UNPROGRAMMED_UNIT.equals(getUnitID()))
		{
			return "";
		}
		if(targetIDs != null)
		{
			return targetIDs;
		}
	
		try
		{
			// The target IDs are read from command 7 and cached; a failure returns "" without
			// caching, so the read is retried.
			targetIDs = getValue(7).stringValue;
		}
		catch (NetworkException e)
		{
			return "";
		}
		catch (InterruptedException e)
		{
			return "";
		}
		return targetIDs;
	}
	
	public String getTimestamp() throws InterruptedException
	{		
		// Only unit IDs whose table entry names a timestamp file have a timestamp; the others
		// return null without connecting.
		IdInfoEntry idInfo = IdInfoLookup.getInstance().lookup(getUnitID());		
		if(idInfo == null || idInfo.getTimestampFile() == null) { return null; }		

		FileClient fileClient = new FileClient(this);	
				
		try
		{
			fileClient.connect(2);
			// The file is looked up under the "..\\flash\\" directory relative to the file
			// service's working directory.
			FileClient.FileInfo fileInfo = fileClient.readFileAttributes("..\\flash\\" + idInfo.getTimestampFile());
			if(fileInfo == null)
			{
				return null;
			}
			else
			{
				// The file time is in seconds; it is cast to long before multiplying by 1000, so
				// large values such as 2,000,000,000 do not overflow int.
				return dateFormat.format(new Date((long)fileInfo.getTime() * 1000));				
			}
		}
		catch (NetworkException e)
		{
			logger.error("Failed to retrieve timestamp: " + e);
			return null;
		}
		finally
		{
			fileClient.disconnect();
		}
	}
	
	
	public String getPortNumber()
	{
		return portNumber;
	}	

	public ImageIcon getIcon()
	{
		// Computed once and cached; a later setNodeType does not clear it, but a null result, as
		// for Map or Other nodes, is recomputed on each call.
		if(icon == null)
		{
			chooseIcon(nodeType);
		}
		return icon;
	}

	
	private void chooseIcon(String nodeType)
	{
		icon = null;
		
		if(nodeType == null) { return; }

		if(nodeType.equals(NODETYPE_MAP))
		{
			// map nodes have no icon
		}
		else if(unitID == 306) { icon = IconHandler.createIcon("ProxyNode.png"); }		
		else if(nodeType.equals(NODETYPE_BRIDGE))
		{
				icon = IconHandler.createTransparentIcon("BridgeClosed.gif", Color.WHITE);							
		}
		else if(nodeType.equals(NODETYPE_UNITMODULAR))
		{
			if(isControllable)
			{
				icon = IconHandler.createTransparentIcon("PortClosed.gif", Color.WHITE);
			}
			else
			{
				icon = IconHandler.createTransparentIcon("PortClosedNoServ.gif", Color.WHITE);
			}
		}
		else if(nodeType.equals(NODETYPE_MODULE))
		{
			if(isControllable)
			{
				icon = IconHandler.createTransparentIcon("Module.gif", Color.WHITE);
			}
			else
			{
				icon = IconHandler.createTransparentIcon("ModuleNoServ.gif", Color.WHITE);
			}
		}
		else if(nodeType.equals(NODETYPE_UNITSTANDALONE))
		{
			if(isControllable)
			{
				icon = IconHandler.createTransparentIcon("Standalone.gif", Color.WHITE);
			}
			else
			{
				icon = IconHandler.createTransparentIcon("StandaloneNoServ.gif", Color.WHITE);
			}
		}
	}
	
	public static String versionToString(JRCVersionStr ver)
	{
		// Non-printable characters are replaced by spaces so the version can be shown as plain
		// text.
		return Utility.replaceNonPrintables(ver.toString(), ' ');
	}

	public String printableAddress()
	{
		// Gives a fixed placeholder when there is no address, which is the case for map nodes
		// built without one.
		if(jAddress == null) return "----:--:--";
		return jAddress.toString();
	}

}
