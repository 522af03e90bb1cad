/*
 * Drives one connection attempt to a unit and shows its progress in a small panel.
 * createConnection runs on the caller's thread: it may ask for a template file, and if the unit
 * reports busy it offers a forced remote disconnect before starting a worker thread. The worker
 * extracts the template, then the menu set, and connects the control menu client. It then hands
 * rendering to the event-dispatch thread, which builds the menu tree, backup manager and template
 * panel and binds them to the client. Extractors report back through the progress-tracker methods,
 * and each of these moves its widget updates onto the event-dispatch thread. Listeners hear the
 * result through success, fail or cancel callbacks, and once the cancel flag is set, success and
 * fail are no longer sent.
 */
package com.dallerio.controlapplet.ui;

import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.common.ExampleFileFilter;
import com.dallerio.controlapplet.common.IconImages;
import com.dallerio.controlapplet.common.ProgressTracker;
import com.dallerio.controlapplet.rollcall.ConnectOptions;
import com.dallerio.controlapplet.rollcall.backup.BackupManager;
import com.dallerio.controlapplet.rollcall.clients.ControlMenuClient;
import com.dallerio.controlapplet.rollcall.control.ControlTransmitter;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuExtractor;
import com.dallerio.controlapplet.rollcall.menu.MenuTree;
import com.dallerio.controlapplet.rollcall.network.NetworkBuilder;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.rollcall.template.TemplateCacher;
import com.dallerio.controlapplet.rollcall.template.TemplateDocument;
import com.dallerio.controlapplet.rollcall.template.TemplateExtractor;
import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.controlapplet.ui.common.MessageDialog;
import com.dallerio.controlapplet.ui.event.ConnectionMakerListener;
import com.dallerio.controlapplet.ui.template.render.TemplatePanel;
import com.dallerio.controlapplet.ui.template.render.TemplatePanelRenderer;
import com.dallerio.library.io.ExtendedFile;
import com.dallerio.library.ui.filechooser.ExtendedFileChooser;
import com.dallerio.rollcall.jrpclassset.JRPImplicitSession;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ConnectionMaker extends InsetPanel implements Runnable, IconImages, ProgressTracker
{
	private TemplateCacher templateCacher=TemplateCacher.getInstance();
	private Configuration configuration=Configuration.getInstance();
	/**
	 * Set only when the template comes from a file; the worker thread reads it in tryRun.
	 */
	private String templateFilename;
	private Window owner;
	/**
	 * Set by abort; fireSuccess, fireFail and the rendering step on the event-dispatch thread
	 * check it.
	 */
	private boolean cancel;
	private RollCallElement unit;
	private ConnectOptions connectOptions;
	/**
	 * Stays null until tryRun fetches it from the unit, so the interrupt handler in run checks for
	 * null before disconnecting.
	 */
	private ControlMenuClient controlMenuClient;
	private final Vector<ConnectionMakerListener> listeners=new Vector<ConnectionMakerListener>();
	private TemplateDocument templateDocument;
	/**
	 * Filled either from fast menus before connecting or from the slow extractor after connecting.
	 */
	private Vector<MenuEntry> menuSet;
	private JProgressBar progress;
	private JLabel label;
	private JLabel counter;
	private JPanel displayPanel;
	private Thread extractorThread;
	/**
	 * Incremented on each createConnection so worker threads get distinct names, e.g.
	 * tUnitConnector0 then tUnitConnector1.
	 */
	private static int threadSuffix;
	
	public ConnectionMaker(Window owner)
	{
		super(new Insets(8,8,0,0),false);
		this.owner=owner;
		//create container for progress bar and information about it
		setLayout(new java.awt.GridLayout(7,3));
		setOpaque(true);
		setPreferredSize(new Dimension(1024,768));
		setMinimumSize(new Dimension(350,125));
		//create a panel to display the progress bar
		displayPanel=new InsetPanel(new Insets(4,4,4,4));
		displayPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("snell.connectionmaker.foreground.color")));
		// Three rows, top to bottom: description label, counter, and the wrapper holding the
		// progress bar.
		displayPanel.setLayout(new GridLayout(3,1));
		//add progress bar display panel as the first grid cell
		this.add(displayPanel);
		//add a bunch of blank panels to do some crude layout
		addBlankPanels(20,this);
		//create progress bar description label
		label=new JLabel(" ");
		label.setFont(label.getFont().deriveFont(java.awt.Font.ITALIC));
		label.setForeground(UIManager.getColor("snell.connectionmaker.foreground.color"));
		label.setHorizontalAlignment(SwingConstants.CENTER);
		//create counter label
		counter=new JLabel(" ");
		// deriveFont(int) replaces the style, so the counter is bold only, not bold italic.
		counter.setFont(label.getFont().deriveFont(java.awt.Font.BOLD));
		counter.setForeground(UIManager.getColor("snell.connectionmaker.foreground.color"));
		counter.setHorizontalAlignment(SwingConstants.CENTER);
		//create progress bar itself
		progress=new JProgressBar();
		progress.setIndeterminate(false);
		progress.setBorderPainted(false);
		//add transparent panel around progress bar
		JPanel panel=new JPanel();
		panel.setOpaque(false);
		panel.add(progress);
		//add elements to display panel
		displayPanel.add(label);
		displayPanel.add(counter);
		displayPanel.add(panel);
		//make visiblity flags match
		progress.setVisible(false);
		displayPanel.setVisible(false);
	}
	
	private void addBlankPanels(int count, Container container)
	{
		for(int i=0;i<count;i++)
		{
			JPanel panel=new JPanel();
			panel.setOpaque(false);
			container.add(panel);
		}
	}
	
	/**
	 * Stores the unit and options for the worker thread, then may return early. If the file
	 * chooser is closed without approval, no listener is called; a refused busy prompt or a failed
	 * remote clear sends fail.
	 */
	public void createConnection(RollCallElement unit, ConnectOptions connectOptions)
	{
		this.unit=unit;
		this.connectOptions=connectOptions;
		//if told to load from file, present dialog first
		if(connectOptions.getTemplateSource()==ConnectOptions.TEMPLATE_FROM_FILE)
		{
			ExampleFileFilter filter=new ExampleFileFilter();
			filter.addExtension("tpl");
			filter.setDescription("Template File");
			String timestamp=null;
			try
			{
				// If interrupted, the timestamp stays null and is passed on as null when the
				// default file name is built.
				timestamp=unit.getTimestamp();
			}
			catch(java.lang.InterruptedException e) {}
			ExtendedFile file=new ExtendedFile(templateCacher.getDefaultTemplateName(unit.getUnitID(),unit.getCmdSet(),timestamp));
			JFileChooser chooser=new ExtendedFileChooser(configuration.getTemplateFromFilePath());
			chooser.setFileFilter(filter);
			chooser.setSelectedFile(file);
			chooser.setMultiSelectionEnabled(false);
			chooser.setFileHidingEnabled(false);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setDialogType(JFileChooser.OPEN_DIALOG);
			chooser.setDialogTitle("Select Template File");
			chooser.setApproveButtonText("OK");
			int response=chooser.showOpenDialog(owner);
			if(response!=JFileChooser.APPROVE_OPTION) return;
			templateFilename=chooser.getSelectedFile().getPath();
			// Remembers the chosen directory so the next chooser opens there.
			configuration.setTemplateFromFilePath(chooser.getSelectedFile().getParent());
		}
		//check for busy
		if(unit.controlServerIsBusy)
		{
			String msg="The unit is currently busy. Do you wish to do a remote disconnect?\n"+
				"This action will disconnect another user from the unit";
			Object[] opts={"OK","Cancel"};
			// Cancel is the default button; only OK returns 0, so closing the dialog also takes
			// the fail branch.
			int ans=JOptionPane.showOptionDialog(owner,msg,"Busy Unit",JOptionPane.DEFAULT_OPTION,JOptionPane.PLAIN_MESSAGE,null,opts,opts[1]);
			if(ans==0) //they clicked OK
			{
				try
				{
					//send a forced clear
					if(!JRPImplicitSession.sendClearSession(unit.getJAddress(),3,2))
					{
						new MessageDialog(owner,"ERROR","The remote disconnect failed",null);
						fireFail();
						return;
					}
				}
				catch(InterruptedException e) {}
			}
			else
			{
				fireFail();
				return;
			}
		}
		extractorThread=new Thread(this,"tUnitConnector"+threadSuffix++);
		extractorThread.start();
	}

	@Override
	public void run()
	{
		// Runs tryRun with the code's own privileges. An interrupt, as sent by abort, ends the
		// attempt and disconnects the client if tryRun had already obtained it.
		AccessController.doPrivileged(new PrivilegedAction<Object>()
		{
			@Override
			public Object run()
			{
				try
				{
					tryRun();
				}
				catch(InterruptedException e)
				{
					if(controlMenuClient!=null) controlMenuClient.disconnect();
				}
				return null;
			}
		});
	}
	
	/**
	 * Worker-thread sequence: template, then menus plus connection, then rendering posted to the
	 * event-dispatch thread. Each failure sends fail and returns; failures after the client
	 * connects also disconnect it.
	 */
	public void tryRun() throws InterruptedException
	{
		//attempt to extract the template
		TemplateExtractor extractor=new TemplateExtractor(unit,connectOptions,this);
		if(connectOptions.getTemplateSource()==ConnectOptions.TEMPLATE_FROM_FILE) //template from file
		{
			templateDocument=extractor.getTemplateFromFile(templateFilename);
		}
		else
		{
			//display wait cursor
			setWaitCursor();
			templateDocument=extractor.getTemplate();
		}
		if(templateDocument==null)
		{
			fireFail(); //template extraction failed
			return;
		}
		//pause briefly on serial connections
		if(NetworkBuilder.getInstance().getConnectionMethod()==NetworkBuilder.ConnectionMethod.SERIAL_CONNECTION)
		{
			Thread.sleep(250);
		}
		//do menu extraction
		//display wait cursor
		setWaitCursor();
		MenuExtractor menuExtractor=new MenuExtractor(unit,connectOptions,this);
		// With fast menus, the menu set is known before connecting; otherwise menuSet stays null
		// and the slow branch below reads it after connecting.
		if(menuExtractor.fastMenusAvailable()) //check if fast menus are available
		{
			menuSet=menuExtractor.getFastMenuSet(); //use fast menus
		}
		controlMenuClient=unit.getControlMenuClient();
		try
		{
			// The fast path connects with the extra arguments 0 and 8195, the slow path with the
			// user level alone; both then ask for change reports.
			if(menuSet!=null) //fast menus already loaded
			{
				controlMenuClient.connect(connectOptions.getUserLevel(),0,8195);
				controlMenuClient.setReportChanges();
			}
			else //use standard (slow) menu mode
			{
				controlMenuClient.connect(connectOptions.getUserLevel());
				controlMenuClient.setReportChanges();
				menuSet=menuExtractor.getMenuSet();
				if(menuSet==null)
				{
					fireFail();
					controlMenuClient.disconnect();
					return;
				}
			}
		}
		catch(NetworkException e)
		{
			// The failure is shown in the panel before listeners get fail, so the message is in
			// place when they react.
			notifyException("Failed to make connection to unit:",e);
			fireFail();
			controlMenuClient.disconnect();
			return;
		}
		//pause briefly on serial connections
		if(NetworkBuilder.getInstance().getConnectionMethod()==NetworkBuilder.ConnectionMethod.SERIAL_CONNECTION)
		{
			Thread.sleep(250);
		}
		//out of extraction phase...render the template
		initializeProgress("Rendering template...",2);
		Thread.sleep(50);
		// The menu tree, backup manager and template panel are Swing-facing, so they are built on
		// the event-dispatch thread after this worker thread has finished its network steps.
		SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					//create menu tree
					MenuTree menuTree=new MenuTree(menuSet,unit);
					//create backup manager
					BackupManager manager=new BackupManager(unit,templateDocument,menuTree);
					// The unit keeps this manager, built on the same template and menu tree as the
					// rendered panel.
					unit.setBackupManager(manager);
					//render the template
					TemplatePanel templatePanel=new TemplatePanelRenderer().render(templateDocument,menuTree,false);
					if(templatePanel==null)
					{
						controlMenuClient.disconnect();
						fireFail();
						return;
					}
					//bind control to interface
					templatePanel.bind(controlMenuClient,new ControlTransmitter(owner,controlMenuClient));
					try
					{
						controlMenuClient.setBackChannelOn();
					}
					catch(NetworkException e)
					{
						notifyException("Failed to establish backchannel updating for the unit: ",e);
						// The already rendered panel is destroyed before the client is
						// disconnected and fail is sent.
						templatePanel.destroy();
						controlMenuClient.disconnect();
						fireFail();
						return;
					}
					catch(InterruptedException e) {}
					//set up the first page
					templatePanel.initializeFirstPage();
					// A cancel during rendering drops the connection here without sending fail, so
					// only the cancel callback from cancel reaches listeners.
					if(cancel)
					{
						//cancelled meanwhile, drop the connection
						controlMenuClient.disconnect();
						return;
					}
					//success, notify our listeners
					fireSuccess(templatePanel);
				}
			});
	}
	
	/**
	 * Unlike abort, this also sends the cancel callback to listeners.
	 */
	public void cancel()
	{
		abort();
		fireCancel();
	}
	
	/**
	 * Sets the flag first, so later success or fail callbacks are suppressed even if the worker
	 * has already passed its interrupt points.
	 */
	public void abort()
	{
		cancel=true;
		if(extractorThread!=null)
		{
			//stop the connecting thread
			extractorThread.interrupt();
		}
	}
	
	private void fireSuccess(TemplatePanel panel)
	{
		if(cancel) return;
		synchronized(listeners)
		{
			for(ConnectionMakerListener cml:listeners) cml.success(unit,panel);
		}
	}

	/**
	 * Not gated on the cancel flag, since cancel sets the flag just before calling this.
	 */
	private void fireCancel()
	{
		synchronized(listeners)
		{
			for(ConnectionMakerListener cml:listeners) cml.cancel(this,unit);
		}
	}

	private void fireFail()
	{
		if(cancel) return;
		synchronized(listeners)
		{
			for(ConnectionMakerListener cml:listeners) cml.fail(unit);
		}
	}
	
	/**
	 * Always posted through invokeLater, so it is safe to call from the worker thread.
	 */
	private void setWaitCursor()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
		});
	}

	private void setDefaultCursor()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				owner.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		});
	}

	/**
	 * Like every tracker callback here, this runs directly on the event-dispatch thread and is
	 * posted there from any other thread.
	 */
	@Override
	public void initializeProgress(final String description, final int mode)
	{
		setDefaultCursor();
		if(SwingUtilities.isEventDispatchThread())
		{
			doInitialize(description,mode);
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					doInitialize(description,mode);
				}
			});
		}
	}
	
	/**
	 * Mode 0 shows the bar reset to 0, mode 1 shows the counter at 0, and any other mode shows
	 * neither. The background colour is not reset here, so an error colour set earlier stays.
	 */
	private void doInitialize(String description,int mode)
	{
		displayPanel.setVisible(true);
		label.setText("<html><b>"+description+"</b></html>");
		if(mode==0) //progress bar
		{
			progress.setValue(0);
			progress.setVisible(true);
			counter.setVisible(false);
		}
		else if(mode==1) //counter
		{
			counter.setText("<html><b>"+"0"+"</b></html>");
			counter.setVisible(true);
			progress.setVisible(false);
		}
		else
		{
			counter.setVisible(false);
			progress.setVisible(false);
		}
		// Lays out the display panel again after rows have been shown or hidden.
		displayPanel.validate();
	}

	@Override
	public void setProgressMaximum(final int targetValue)
	{
		setDefaultCursor();
		//make sure we are on event-dispatch thread
		if(SwingUtilities.isEventDispatchThread()) progress.setMaximum(targetValue);
		else SwingUtilities.invokeLater(new Runnable()
		{
			public void run() { progress.setMaximum(targetValue); }
		});
	}

	@Override
	public void updateProgress(final int currentValue)
	{
		setDefaultCursor();
		//make sure we are on event-dispatch thread
		if(SwingUtilities.isEventDispatchThread()) doSetValue(currentValue);
		else SwingUtilities.invokeLater(new Runnable()
		{
			public void run() { doSetValue(currentValue); }
		});
	}
	
	/**
	 * The value goes to whichever display is in use. For example, after mode 1, updateProgress(5)
	 * sets the counter text to 5. After mode 2 the counter text still changes, but the counter
	 * stays hidden.
	 */
	private void doSetValue(int value)
	{
		if(progress.isVisible()) progress.setValue(value);
		else counter.setText("<html><b>"+value+"</b></html>");
	}

	/**
	 * Turns the panel to the error colour and replaces the description with a WARNING-prefixed
	 * message, leaving the bar and counter as they were.
	 */
	@Override
	public void notifyWarning(final String message)
	{
		setDefaultCursor();
		if(SwingUtilities.isEventDispatchThread())
		{
			displayPanel.setBackground(UIManager.getColor("snell.message.error.color"));
			displayPanel.setVisible(true);
			label.setText("<html><b>WARNING: "+message+"</b></html>");
		}
		else SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				displayPanel.setBackground(UIManager.getColor("snell.message.error.color"));
				displayPanel.setVisible(true);
				label.setText("<html><b>WARNING: "+message+"</b></html>");
			}
		});
	}

	@Override
	public void notifyError(final String message)
	{
		setDefaultCursor();
		if(SwingUtilities.isEventDispatchThread())
		{
			displayPanel.setBackground(UIManager.getColor("snell.message.error.color"));
			displayPanel.setVisible(true);
			label.setText("<html><b>ERROR: "+message+"</b></html>");
		}
		else SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				displayPanel.setBackground(UIManager.getColor("snell.message.error.color"));
				displayPanel.setVisible(true);
				label.setText("<html><b>ERROR: "+message+"</b></html>");
			}
		});
	}

	/**
	 * Shows the message in the label and the exception's own message in the counter row, making
	 * the counter visible even if progress mode had hidden it.
	 */
	@Override
	public void notifyException(final String message,final Exception e)
	{
		setDefaultCursor();
		if(SwingUtilities.isEventDispatchThread())
		{
			displayPanel.setBackground(UIManager.getColor("snell.message.error.color"));
			counter.setVisible(true);
			displayPanel.setVisible(true);
			label.setText("<html><b>ERROR: "+message+"</b></html>");
			counter.setText("<html><b>"+e.getMessage()+"</b></html>");
		}
		else SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				displayPanel.setBackground(UIManager.getColor("snell.message.error.color"));
				counter.setVisible(true);
				displayPanel.setVisible(true);
				label.setText("<html><b>ERROR: "+message+"</b></html>");
				counter.setText("<html><b>"+e.getMessage()+"</b></html>");
			}
		});
	}
	
	/**
	 * A listener already registered is not added twice, so it gets each callback once.
	 */
	public synchronized void addListener(ConnectionMakerListener cml)
	{
		if(listeners.contains(cml)) return;
		listeners.addElement(cml);
	}

	public synchronized void removeListener(ConnectionMakerListener cml)
	{
		listeners.removeElement(cml);
	}
	
	public RollCallElement getUnit()
	{
		return unit;
	}
}
