/*
 * Starts the control panel either as a desktop program through main or as a browser applet through
 * init and startGUI, and builds the same MainPanel inside a frame or inside the applet pane. The
 * desktop path parses options into static fields and lets only one copy run through
 * SingleInstance. It then sets up logging and queues CreateAndActivateFrameGUI on the Swing event
 * thread, which sets properties, look and feel and resource paths before it builds and activates
 * the panel. The applet path stores its code base, checks write permission and configures logging
 * in init, then waits for startGUI to supply gateway and unit values. The static fields are shared
 * by both paths and the nested listeners, with appletInited and guiActivated gating the order of
 * start and stop calls.
 */
package com.dallerio.controlapplet;

import com.snell.lookandfeel.dark.SnellDarkLF;
import com.snell.lookandfeel.light.SnellLightLF;
import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.common.IconHandler;
import com.dallerio.controlapplet.common.JarResources;
import com.dallerio.controlapplet.common.ResourceCopier;
import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.logging.LogForJ;
import com.dallerio.controlapplet.rollcall.ManualConverter;
import com.dallerio.controlapplet.rollcall.network.NetworkOperationsManager;
import com.dallerio.controlapplet.ui.MainFrame;
import com.dallerio.controlapplet.ui.MainPanel;
import com.dallerio.controlapplet.ui.SysTray;
import com.dallerio.controlapplet.ui.common.OptionDialog;
import com.dallerio.library.io.ExtendedFile;
import com.dallerio.library.io.ExtendedFileOutputStream;
import com.dallerio.library.util.Utils;
import com.dallerio.library.util.Utils.OS_TYPE;

import java.awt.Dialog;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.opts.BooleanOption;
import org.kohsuke.args4j.opts.StringOption;

// Control Panel Applet Entry Point

public class Main extends JApplet
	{
	public static final int THEME_DEFAULT 				= 0;
	public static final int THEME_LIGHT 				= 1;
	public static final int THEME_DARK 					= 2;

	/**
	 * Only init sets it, so it is non-null only in applet mode; setLookAndFeel relies on that to
	 * force the native theme for an applet on a Mac.
	 */
	public static JApplet applet;								// set when running as an applet

	/**
	 * Base URL for remote resources: main sets it to null and init sets it to the applet's code
	 * base; setPaths and copyCertificate pass it on.
	 */
	private static URL hostURL;
	/**
	 * Gateway values stay null unless supplied; ports are stored only after passing an integer
	 * parse, so a bad value leaves the earlier value, null at startup.
	 */
	private static String gatewayAddress;
	private static String gatewayPort;
	private static String gatewayAddress2;
	private static String gatewayPort2;
	/**
	 * Holds only "Dark" or "Light" from -skin; null means the theme comes from the configuration.
	 */
	private static String skinName;

	/**
	 * True when -theme is given or when startGUI receives "theme"; it is passed unchanged to
	 * MainPanel.activate.
	 */
	private static boolean themable;

	/**
	 * Passed to MainPanel.activate; on the desktop it comes straight from -u and may be null, like
	 * the restore and save files from -r and -s.
	 */
	private static String unitAddress;
	private static String restoreFile;
	private static String saveFile;

	/**
	 * ID whose manual is opened after activation; a later launch with -i overwrites it before its
	 * queued open reads it.
	 */
	private static String manualId;

	private static MainPanel mainPanel;						// Main interface panel

	/**
	 * Set at the end of a successful init; startGUI does nothing until it is true.
	 */
	private static boolean appletInited = false;
	
  	private static MainFrame mainFrame;						// Main application frame

  	/**
  	 * True once MainPanel.activate has returned; startGUI refuses a second activation and stopGUI
  	 * does nothing while it is false. Every teardown path resets it.
  	 */
  	private static boolean guiActivated = false;

  	/**
  	 * False only when the applet parameter "window" equals "no", ignoring case; a missing
  	 * parameter also selects a separate window.
  	 */
  	private static boolean appletInSeparateWindow;

	private static LogForJ logForJ = LogForJ.getInstance();

	/**
	 * Created by main or, in applet mode, inside init's privileged block; almost every step reads
	 * it, so it must exist before any GUI work starts.
	 */
	private static Configuration configuration;

	private static NetworkOperationsManager networkOperationsManager = NetworkOperationsManager.getInstance();

	public static void main(String[] args)
		{
		// parse command line arguments
		hostURL = null;

		// Printed only on a parse error, and it lists only some of the accepted options.
		String usage = "Options: [-gateway {ipAddress}] [-port {port}] [-gateway2 {ipAddress}] [-port2 {port}] " + 
				"[-u {unitAddress}] [-r {restoreFilename}] [{-s} saveFilename] [-i {unitID}] [-runport {port}]";

		// Every accepted option must be registered here, because an unknown option makes parse
		// throw and main then exits.
		CmdLineParser parser = new CmdLineParser();
		StringOption gatewayOption = new StringOption("-gateway");
		StringOption portOption = new StringOption("-port");
		StringOption gatewayOption2 = new StringOption("-gateway2");
		StringOption portOption2 = new StringOption("-port2");
		StringOption unitOption = new StringOption("-u");
		StringOption restoreOption = new StringOption("-r");
		StringOption saveOption = new StringOption("-s");
		StringOption manualIdOption = new StringOption("-i");
		BooleanOption runOnceOption = new BooleanOption("-runonce");
		StringOption runPortOption = new StringOption("-runport");
		StringOption log4jOption = new StringOption("-log4j");
		BooleanOption themeOption = new BooleanOption("-theme");
		StringOption skinOption = new StringOption("-skin");
		parser.addOption(gatewayOption);
		parser.addOption(portOption);
		parser.addOption(gatewayOption2);
		parser.addOption(portOption2);
		parser.addOption(unitOption);
		parser.addOption(restoreOption);
		parser.addOption(saveOption);
		parser.addOption(manualIdOption);
		parser.addOption(runOnceOption);
		parser.addOption(runPortOption);
		parser.addOption(log4jOption);
		parser.addOption(themeOption);
		parser.addOption(skinOption);

        // A parse failure prints the message and the usage text and exits with status 2 before any
        // field is set.
        try 
        	{
            parser.parse(args);
        	} 
        catch (CmdLineException e) 
        	{
            System.err.println(e.getMessage());
            System.out.println(usage);
            System.exit(2);
        	}
		
        if (gatewayOption.value != null)
			gatewayAddress = gatewayOption.value;

        if (gatewayOption2.value != null)
			gatewayAddress2 = gatewayOption2.value;

        if (themeOption.isOn())
        	themable = true;

        // The comparison is case-sensitive, so "dark" is ignored and the configured theme applies.
        if (skinOption.value != null &&
        		(skinOption.value.equals("Dark") || skinOption.value.equals("Light")))
        	skinName = skinOption.value;

        // parseInt only validates; the original text is stored, so "8080" is kept, while "80a" is
        // dropped silently and the port stays null.
        if (portOption.value != null)
        	{
        	try
	        	{
	        	Integer.parseInt(portOption.value);
	        	gatewayPort = portOption.value;
	 	        }
	        catch (NumberFormatException e)
	        	{
	        	}
        	}

        if (portOption2.value != null)
        	{
        	try
	        	{
	        	Integer.parseInt(portOption2.value);
	        	gatewayPort2 = portOption2.value;
	 	        }
	        catch (NumberFormatException e)
	        	{
	        	}
        	}

        unitAddress = unitOption.value;
        restoreFile = restoreOption.value;
        saveFile = saveOption.value;
        manualId = manualIdOption.value;
        
        //--------------------------------------------------------------------------------------------
        // Check to see if an instance of this program is already running
        //--------------------------------------------------------------------------------------------

		configuration = Configuration.getInstance();

		// Port for the single-instance socket, used when -runport is absent or is not an integer.
		int runPort = 52054;
		if (runPortOption.value != null)
			{
			try
				{
				runPort = Integer.parseInt(runPortOption.value);
				}
			catch (NumberFormatException e)
				{
				runPort = 52054;
				}
			}

		// -runonce forces single-instance mode; otherwise the configuration decides. When open
		// succeeds this process is the first copy and takes arguments from later copies through
		// SecondInstance. Otherwise it forwards its own args to the first copy and exits with
		// status 0 before any logging or window setup.
		if (runOnceOption.isOn() || !configuration.isMultipleInstance())
			{
			if (SingleInstance.open(runPort) == true)
				{
				SingleInstance.addListener(new SecondInstance());
				SingleInstance.readFromSocket();
				}
			else
				{
				SingleInstance.writeToSocket(args);		// send on args to first instance and exit
				System.exit(0);
				}
			}

        // Log files go under the product directory; levels change and file output is turned on
        // only when -log4j supplies a level.
        logForJ.setLogFile(configuration.getProductDirectory() + "logging", "controlpanel.log");
        logForJ.addLogger("com.dallerio.rollcall");
        logForJ.addLogger("com.dallerio.controlapplet");

		if (log4jOption.value != null)
			{
			logForJ.setLogLevel("com.dallerio.rollcall", log4jOption.value);
			logForJ.setLogLevel("com.dallerio.controlapplet", log4jOption.value);
			logForJ.setOutputToFile(true);
			}

		// Create and activate the Frame GUI
		SwingUtilities.invokeLater(new CreateAndActivateFrameGUI());
		}

    /**
     * Reads the "Version" attribute from the manifest of the jar that holds this class, returning
     * "0.0.0" when not run from a jar or on any failure. From a jar the class URL has the form
     * jar:<jar url>!/<class path>; cutting it just after "!/" leaves the jar's root URL, whose
     * JarURLConnection yields the JarFile.
     */
    public static String getSoftwareVersion()
    	{
        URL url = Main.class.getResource("Main.class");
         
        // The test ignores case; a class loaded from a directory gives a file URL without "jar"
        // and goes straight to the default.
        if (url.toString().toLowerCase().contains("jar"))
        	{
            int index = url.toString().indexOf("!/");
            String urlAsString = url.toString().substring(0, index + 2);
            URL newUrl;
             
            try
            	{
                newUrl = new URL(urlAsString);
            	}
            catch (MalformedURLException e)
            	{
                return "0.0.0";
            	}
             
            try
            	{
                JarURLConnection jarConnection = (JarURLConnection)newUrl.openConnection();
                // With caching off the connection opens its own JarFile instead of a shared cached
                // one.
                jarConnection.setUseCaches(false);
                JarFile jar = jarConnection.getJarFile();
                JarResources jar_resources = new JarResources(jar);
            
                String version = jar_resources.getManifestAttribute("Version");
                if (version != null)
                    return version;
                else
                	return "0.0.0";
            	}
            catch (IOException e)
            	{
                return "0.0.0";
            	}
       		}
        else
        	return "0.0.0";
    	}
     
    /**
     * Same lookup as getSoftwareVersion but for the "Built-On" manifest attribute, returning an
     * empty string on every failure path.
     */
    public static String getBuildDate()
    	{
        URL url = Main.class.getResource("Main.class");
         
        if (url.toString().toLowerCase().contains("jar"))
        	{
            int index = url.toString().indexOf("!/");
            String urlAsString = url.toString().substring(0, index + 2);
            URL newUrl;
             
            try
            	{
                newUrl = new URL(urlAsString);
            	}
            catch (MalformedURLException e)
            	{
                return "";
            	}
             
            try
            	{
                JarURLConnection jarConnection = (JarURLConnection)newUrl.openConnection();
                jarConnection.setUseCaches(false);
                JarFile jar = jarConnection.getJarFile();
                JarResources jar_resources = new JarResources(jar);

                String version = jar_resources.getManifestAttribute("Built-On");
                if (version != null)
                    return version;
                else
                	return "";
            	}
            catch (IOException e)
            	{
            	return "";
		    	}
       		}
        else
        	return "";
		}

	// Set system properties
    private static void setSystemProperties()
    	{
        // These properties are read when Java2D and AWT start, so they are set before any window
        // exists; noddraw turns off the DirectDraw pipeline on Windows and noerasebackground stops
        // AWT clearing the background before painting, which reduces flicker on resize.
        System.setProperty("sun.java2d.noddraw", "true");
        System.setProperty("sun.awt.noerasebackground", "true");

        // Dynamic layout lays content out again while a resize is in progress, not only when it
        // ends; a fresh RepaintManager replaces the current one.
        Toolkit.getDefaultToolkit().setDynamicLayout(true);
        RepaintManager.setCurrentManager(new RepaintManager());
    	}

	// Set the look and feel of the application dependent on the UI theme preference setting
    private static void setLookAndFeel()
    	{
		try
			{
			// Default theme is always the dark one
			int theme = 0;

			// Get the configured UI theme
			if (skinName == null)
				theme = configuration.getTheme();
			else
				{
				// Codes chosen here: 0 dark, 1 light; the explicit skin overrides the stored
				// theme.
				if (skinName.equals("Dark"))
					theme = 0;
				else if (skinName.equals("Light"))
					theme = 1;
				}

			// If we're running as an applet in a web page on a Mac then override with the native theme
			if (applet != null && Utils.getOSType() == OS_TYPE.MAC)
				theme = 2;

			// 0 gives the dark look and feel, 1 the light one and 2 the native Mac one; any other
			// stored value falls to the dark default.
			switch (theme)
				{
				case 0:
					UIManager.setLookAndFeel(new SnellDarkLF());
					break;

				case 1:
					UIManager.setLookAndFeel(new SnellLightLF());
					break;
				
				case 2:
					if (Utils.getOSType() == OS_TYPE.MAC)
						{
						// Puts menus in the Mac screen menu bar; it is set before Aqua is
						// installed and before any menu bar is built.
						System.setProperty("apple.laf.useScreenMenuBar", "true");

						// Prime the Snell theme UIDefaults.
						UIManager.setLookAndFeel(new SnellLightLF());
						
						// Get the default theme UIDefaults
						UIDefaults snellDefaults = UIManager.getLookAndFeelDefaults();

						// Now set the default theme to Aqua
						UIManager.setLookAndFeel("com.apple.laf.AquaLookAndFeel");
						
						// After changing theme, fill in Snell specific values.
						Set<Map.Entry<Object, Object>> props = snellDefaults.entrySet();
						
						// Aqua has no entries for the application's custom keys, so entries whose
						// key text contains the custom marker are copied from the primed light
						// defaults; CreateAppletGUI reads such a key for its background colour and
						// would otherwise get null.
						for (Map.Entry<Object, Object> prop : props)
							{
							Object key = prop.getKey();
							
							if (key != null && key.toString().contains("snell"))
								{
								UIManager.put(key, prop.getValue());
								}
							}
						}
					else
						{
						// The native theme is only available on a Mac so revert to the dark theme
						theme = 0;
						UIManager.setLookAndFeel(new SnellDarkLF());							
						}
					
					break;

				default:
					UIManager.setLookAndFeel(new SnellDarkLF());
					break;
				}

			// The final code, including a -skin override or the non-Mac fallback, is written back
			// to the configuration.
			configuration.setTheme(theme);
			}
		catch (UnsupportedLookAndFeelException | IllegalAccessException | InstantiationException | ClassNotFoundException e)
			{
			// Should never happen but, if it does, fatal error
			System.exit(1);
			}
  		}

    /**
     * Registers Main.class as the root for icon and IO resource loading, the host URL (null on the
     * desktop) and the local product directory. Both GUI builders call it after the look and feel
     * and before creating MainFrame or MainPanel.
     */
    private static void setPaths()
    	{
		// Set the class used for icon loading
		IconHandler.setRootClass(Main.class);

		// Set the class and host URL used for io and web resource access
		IOHandler.setRootClass(Main.class);
		IOHandler.setHostURL(hostURL);

		// Set the local file path
		IOHandler.setClientHome(configuration.getProductDirectory());

		ResourceCopier.getInstance().init(Main.class, hostURL);

		// On a Mac the dock icon is set through reflection, so the Mac-only application class is
		// never referenced at compile time and other platforms never load it. Any failure is
		// printed and startup continues without the icon.
		if (Utils.getOSType() == OS_TYPE.MAC)
			{
			try
				{
				Object instance = Class.forName("com.apple.eawt.Application").newInstance();
				
				Class<?> args[] = {};
				Object app = Class.forName("com.apple.eawt.Application").getMethod("getApplication", args).invoke(instance);
				
				Class<?> args2[] = {Image.class};
				app.getClass().getMethod("setDockIconImage", args2).invoke(app, IconHandler.createIcon("ControlBlue64.png").getImage());
				} 
			catch (IllegalAccessException e)
				{
				e.printStackTrace();
				}
			catch (InvocationTargetException e)
				{
				e.printStackTrace();
				}
			catch (NoSuchMethodException e)
				{
				e.printStackTrace();
				}
			catch (ClassNotFoundException e)
				{
				e.printStackTrace();
				}
			catch (InstantiationException e)
				{
				e.printStackTrace();
				}
			}
    	}

    /**
     * Returns false without tearing anything down while the network manager counts operations,
     * after showing a modal warning. Otherwise it shuts down the panel, closes the single-instance
     * socket, disposes the frame and returns true. Unlike the frame's close handler it does not
     * exit, and unlike stopGUI it does not cancel operations.
     */
    public static boolean shutdown()
		{
		// Warn the user if the program is busy
		if (networkOperationsManager.getOperationsCount() > 0)
			{
			mainFrame.setDisabledGlassPane(true);

			// The glass pane is disabled for the modal dialog and turned back on once showMessage
			// returns.
			OptionDialog optionDialog = new OptionDialog(mainFrame, "Shut Down Request Denied", Dialog.ModalityType.APPLICATION_MODAL);

			optionDialog.showMessage("There are network operations currently in progress", JOptionPane.WARNING_MESSAGE, 5000);
			
			mainFrame.setDisabledGlassPane(false);
			
			return false;
			}
		
		// Do the shut down processing
		mainPanel.shutdown();
		SingleInstance.close();

		if (mainFrame != null)
			mainFrame.dispose();

		guiActivated = false;
		
		return true;
		}

	/**
	 * Applet entry point: records this applet and its code base and creates Configuration under
	 * doPrivileged so file access runs with the applet's permissions. When the product directory
	 * is not writable it queues an error dialog that exits with status 2. Otherwise it sets
	 * error-level file logging, asks the page to resize, builds the embedded GUI when "window" is
	 * "no", marks init complete and tells the page through appletLoaded. Activation waits for
	 * startGUI.
	 */
	@Override
	public void init ()
		{
		System.out.println("init");

		applet = this;

		hostURL = getCodeBase();
		System.out.println(hostURL);

		// Obtained before the permission check because the error path asks the page for its user
		// agent through getUserAgent().
		JSObject jso = JSObject.getWindow(this);
		AccessController.doPrivileged(new PrivilegedAction<Object>()
			{
			@Override
			public Object run()
				{
				configuration = Configuration.getInstance();
				return null;
				}
			});

		// init returns at once, leaving appletInited false, so startGUI never activates before the
		// queued dialog exits. Extra advice is added only on Windows and for one Mac browser case.
		if (!configuration.hasWritePermission())
			{
			final String userAgent = (String)jso.eval("getUserAgent();");
			System.out.println(userAgent);
			
			SwingUtilities.invokeLater(new Runnable()
				{
				public void run()
					{
					StringBuilder sb = new StringBuilder();
					sb.append("Cannot write to the Control Panel home area.\n");
					sb.append("The program will be terminated.\n\n");
					sb.append("Please check your Java / Browser permissions\n\n");

					if (Utils.getOSType() == OS_TYPE.WINDOWS)
						{
						sb.append("If these appear to be correct then please ensure you have write permission for:\n");
						sb.append(configuration.getProductDirectory());
						sb.append("\nAlternatively, choose a different home area by setting the CONTROLPANEL_HOME environment variable.\n");
						}
					else if (Utils.getOSType() == OS_TYPE.MAC && userAgent.contains("Safari") && !userAgent.contains("Chrome"))
						{
						sb.append("Later versions of Safari require the applet to be Run in Unsafe Mode.\n");
						sb.append("Safari->Preferences->Security->Manage Website Settings->Java\n");
						}

					JOptionPane.showMessageDialog(Main.this, sb.toString(), "Control Panel Initialisation Error", JOptionPane.ERROR_MESSAGE);
					System.exit(2);
					}
				});

			return;
			}

        logForJ.setLogFile(configuration.getProductDirectory() + "logging", "controlpanel.log");
        logForJ.addLogger("com.dallerio.rollcall");
        logForJ.addLogger("com.dallerio.controlapplet");
        logForJ.setLogLevel("com.dallerio.rollcall", "error");
        logForJ.setLogLevel("com.dallerio.controlapplet", "error");
		logForJ.setOutputToFile(true);

		try
			{
			// The page is expected to define resize(); if the call fails the failure is printed
			// and init carries on.
			jso.eval("resize()");
			}
		catch (JSException jse)
			{
			System.out.println("Failed to call resize()  " + jse);
			}

		appletInSeparateWindow = !"no".equalsIgnoreCase(getParameter("window"));

		// The embedded GUI is built with invokeAndWait so it exists before appletInited is set; an
		// interruption restores the thread's interrupt flag and init carries on.
		if (!appletInSeparateWindow)
			{
			// Create the GUI for the Applet including the menu bar
			try
				{
				SwingUtilities.invokeAndWait(new CreateAppletGUI());
				}
			catch (InterruptedException e)
				{
				System.out.println("CreateAppletGUI() - InterruptedException: " + e);
				Thread.currentThread().interrupt();
				}
			catch (InvocationTargetException e)
				{
				System.out.println("CreateAppletGUI() - InvocationTargetException: " + e);
				}
			}

		appletInited = true;

		try
			{
			// appletLoaded is first called through a javascript: URL; only when that URL cannot be
			// built is it evaluated through JSObject instead.
			getAppletContext().showDocument(new URL("javascript:appletLoaded()"), "_self");
			}
		catch (MalformedURLException e)
			{
			System.out.println("MalformedURLException");
			try
				{
				jso.eval("appletLoaded()");
				}
			catch (JSException jse)
				{
				System.out.println("Failed to call appletLoaded()  " + jse);
				}
			}
		}

	/**
	 * Builds the embedded GUI without activating it: the look and feel comes first so the custom
	 * background colour key exists, then resource paths, a MainPanel with its menu bar, and a
	 * scroll pane as content pane. The panel's owner is the applet's nearest Frame ancestor, or
	 * Swing's shared fallback frame if there is none. ActivateAppletGUI activates it later.
	 */
	private class CreateAppletGUI implements Runnable
		{
		public void run()
			{
			// Set the application's look and feel
			setLookAndFeel();

			getContentPane().setBackground(UIManager.getColor("snell.background.color"));
			getRootPane().setBackground(UIManager.getColor("snell.background.color"));

			setPaths();

			// Instantiate a new panel to add to the applet
			mainPanel = new MainPanel(0);

			// Create and set a menu bar
			setJMenuBar(mainPanel.createMenuBar());

			JScrollPane scrollPane = new JScrollPane(mainPanel);
			setContentPane(scrollPane);

			Frame parent = JOptionPane.getFrameForComponent(Main.this);

			mainPanel.setApplicationOwner(parent);
			}
		}

	/**
	 * Browser teardown runs stopGUI, which does nothing unless a GUI was activated.
	 */
	@Override
	public void destroy()
		{
		System.out.println("destroy");
		stopGUI();
		}

	@Override
	public void start()
		{
		System.out.println("start");
		}

	@Override
	public void stop()
		{
		System.out.println("stop");
		}

	/**
	 * Overload for a single gateway; the empty second gateway and port mean not supplied.
	 */
	public void startGUI(String gatewayAddress, String gatewayPort, String theUnitAddress, String logLevel, String theme)
		{
		startGUI(gatewayAddress, gatewayPort, "", "", theUnitAddress, logLevel, theme);
		}

	/**
	 * Applies the page's settings and activates the applet GUI. Every argument must be non-null,
	 * as each is compared or lower-cased; an empty string means not supplied. It returns at once
	 * before init has finished or while a GUI is active. An empty gateway falls back to the code
	 * base host, ports are kept only if they parse as integers, and a non-empty log level goes to
	 * both loggers. Activation runs through invokeAndWait, in a new frame or the embedded panel as
	 * init decided.
	 */
	public void startGUI(String gatewayAddress, String gatewayPort, String gatewayAddress2,
		String gatewayPort2, String theUnitAddress, String logLevel, String theme)
		{
		System.out.println("startGUI");

		if (!appletInited || guiActivated == true)
			return;

        String level = logLevel.toLowerCase();

        // Only the word "theme", in any case, turns theming on; any other text, including empty,
        // turns it off.
        themable = theme.toLowerCase().equals("theme");

        // Do we have a unit address?
		if (!theUnitAddress.equals(""))
			unitAddress = theUnitAddress;

		// Do we have an explicit gateway?
		if (gatewayAddress.equals(""))
			Main.gatewayAddress = getCodeBase().getHost();	// Nope, use the applet's code base host
		else
			Main.gatewayAddress = gatewayAddress;

	   	if (!gatewayPort.equals(""))
			{
			try
				{
				Integer.parseInt(gatewayPort);
				Main.gatewayPort = gatewayPort;
		        }
		    catch (NumberFormatException e)
		    	{
		    	}
			}

	   	if (!gatewayAddress2.equals(""))
			Main.gatewayAddress2 = gatewayAddress2;

	   	if (!gatewayPort2.equals(""))
			{
			try
				{
				Integer.parseInt(gatewayPort2);
				Main.gatewayPort2 = gatewayPort2;
		        }
		    catch (NumberFormatException e)
		    	{
		    	}
			}

	   	if (!level.equals(""))
	   		{
			logForJ.setLogLevel("com.dallerio.rollcall", level);
	        logForJ.setLogLevel("com.dallerio.controlapplet", level);
	   		}

		// Copy certificate to local file area
		copyCertificate();

		try
			{
			// Start the GUI running in a separate window
			if (appletInSeparateWindow)
				SwingUtilities.invokeAndWait(new CreateAndActivateFrameGUI());
			else
				SwingUtilities.invokeAndWait(new ActivateAppletGUI());
			}
		catch (InterruptedException e)
			{
			System.out.println("Create GUI - InterruptedException: " + e.getMessage());
			Thread.currentThread().interrupt();
			}
		catch (InvocationTargetException e)
			{
			System.out.println("Create GUI - InvocationTargetException: " + e.getMessage());
			}
		}

	/**
	 * Activates the embedded panel built by CreateAppletGUI inside doPrivileged, so its network
	 * and file work runs with the applet's permissions. guiActivated is set only if activate
	 * returns normally; an exception is printed and leaves startGUI free to try again.
	 */
	private class ActivateAppletGUI implements Runnable
		{
		public void run()
			{
			AccessController.doPrivileged(new PrivilegedAction<Object>()
				{
				public Object run()
					{
					try
						{
						mainPanel.activate(gatewayAddress, gatewayPort, gatewayAddress2, gatewayPort2,
							themable, unitAddress, saveFile, restoreFile);

						guiActivated = true;
						}
					catch (Exception e)
						{
						e.printStackTrace();
						}
					
					return null;
					}
				});
			}
		}

	/**
	 * Applet teardown: it cancels network operations instead of refusing, and it blocks the caller
	 * until the event thread has finished, so destroy returns only after the frame is disposed. It
	 * does nothing if no GUI was activated.
	 */
	private void stopGUI()
		{
		if (guiActivated == false)
			return;

		try
			{
			SwingUtilities.invokeAndWait(new Runnable()
				{
				public void run()
					{
					// Stop any network operations
					networkOperationsManager.cancelOperations();

					// Shut down the main panel
					mainPanel.shutdown();

					// Remove any single instance socket
					SingleInstance.close();

					if (mainFrame != null)
						mainFrame.dispose();

					guiActivated = false;
					}
				});
			}
		catch (InterruptedException e)
			{
			System.out.println("Destroy GUI - InterruptedException: " + e.getMessage());
			Thread.currentThread().interrupt();
			}
		catch (InvocationTargetException e)
			{
			System.out.println("Destroy GUI - InvocationTargetException: " + e.getMessage());
			}
		}

	/**
	 * Copies RollApplet.cer from the code base into the applet folder under the product directory,
	 * creating that folder first. It runs under doPrivileged so the local write uses the applet's
	 * permissions. A bad URL or any read or write error is printed and the copy stops;
	 * try-with-resources closes both streams.
	 */
	private static void copyCertificate()
		{
		AccessController.doPrivileged(new PrivilegedAction<Object>()
			{
			public Object run()
				{
				URL url;

				try
					{
					url = new URL(hostURL, "RollApplet.cer");
					}
				catch (MalformedURLException e)
					{
					System.out.println("Cannot locate certificate file: " + e);
					return null;
					}

				ExtendedFile certFile = new ExtendedFile(configuration.getProductDirectory() + "applet/RollApplet.cer");
				ExtendedFile certDir = new ExtendedFile(configuration.getProductDirectory() + "applet/");

				if (!certDir.exists())
					certDir.mkdirs();

				try (InputStream nis = url.openStream();
					OutputStream nos = new ExtendedFileOutputStream(certFile))
					{

					byte[] buf = new byte[1024];
					int len;

					// Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
					while ((len = nis.read(buf)) > 0)
						nos.write(buf, 0, len);
					}
				catch (IOException e2)
					{
					System.out.println("Cannot copy certificate file: " + e2);
					}

				return null;
				}
			});

		}

	/**
	 * Builds and activates the desktop frame on the event thread, and also serves startGUI when
	 * the applet runs in its own window. System properties, look and feel and resource paths are
	 * set before the frame or panel exists. The frame goes on a screen chosen from the saved
	 * bounds, then the write check runs with the frame as dialog owner. guiActivated is set only
	 * after the panel is built, sized, listened to and activated, and any requested manual opens
	 * last.
	 */
	private static class CreateAndActivateFrameGUI implements Runnable
		{
		@Override
		public void run()
			{
			// Set system properties
			setSystemProperties();

			// Set the application's look and feel
			setLookAndFeel();

			setPaths();

			// Use the x position of the saved bounds to work out which graphics device to create the window on
			double centerX = configuration.getWindowBounds().getX();
			
			// Get the configuration for the default screen device
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsConfiguration gc = ge.getDefaultScreenDevice().getDefaultConfiguration();
			
			// Get the graphics devices
			GraphicsDevice[] gs = ge.getScreenDevices();
			
			// Screens are treated as lying side by side, each as wide as its display mode. With
			// two 1920-pixel screens and a saved x of 2500: j=0 tests 2500 < 1920, false; j=1
			// tests 2500 < 3840, true, so the second screen is used. An x past every screen keeps
			// the default screen's configuration.
			for (int j = 0; j < gs.length; j++) 
				{ 
				DisplayMode dm = gs[j].getDisplayMode();
				
				if (centerX < dm.getWidth() * (j + 1))
					{
					gc = gs[j].getDefaultConfiguration();
					break;
					}
				} 
			
			mainFrame = new MainFrame("RollCall Control Panel", gc);

			//----------------------------------------------------------------------------------------------------------------
            // Check to see if the user has write permissions to the main local file repository
			//----------------------------------------------------------------------------------------------------------------

			if (!configuration.hasWritePermission())
				{
				// The dialog blocks until dismissed, then the process exits with status 2 before
				// any panel is built.
				StringBuilder sb = new StringBuilder();
				sb.append("Cannot write to the Control Panel home area.\n");
				sb.append("The program will be terminated.\n\n");
				sb.append("Please ensure you have write permission for:\n");
				sb.append(configuration.getProductDirectory());
				
				if (Utils.getOSType() == OS_TYPE.WINDOWS)
					{
					sb.append("\nAlternatively, choose a different home area by setting the CONTROLPANEL_HOME environment variable.\n");
					}
				
				JOptionPane.showMessageDialog(mainFrame, sb.toString(),
						"Control Panel Initialisation Error", JOptionPane.ERROR_MESSAGE);
				System.exit(2);
				}			

			// Create the GUI for the Frame including the menu bar and contents
			mainPanel = new MainPanel(0);
			mainFrame.setJMenuBar(mainPanel.createMenuBar());
			// Saved bounds are applied before the saved extended state, so a frame that starts
			// maximized still keeps its normal bounds for when it is restored.
			mainFrame.setBounds(configuration.getWindowBounds());
			mainFrame.setExtendedState(configuration.getWindowState());
			mainFrame.setContentPane(new JScrollPane(mainPanel));
			// Three MainFrameListener instances are registered, one per listener type; the class
			// has no fields, so they act alike.
			mainFrame.addWindowListener(new MainFrameListener());
			mainFrame.addWindowStateListener(new MainFrameListener());
			mainFrame.addComponentListener(new MainFrameListener());

			// Restore the frame when the tray icon is double-clicked
			TrayIcon trayIcon = SysTray.getInstance().getTrayIcon();
			
			// setVisible undoes the hiding done for minimize-to-tray, and reapplying the stored
			// state clears the iconified bit, because windowStateChanged stores only states
			// without it.
			trayIcon.addMouseListener(new MouseAdapter()
				{
				@Override
				public void mouseClicked(MouseEvent e) 
					{
					if (e.getClickCount() == 2) 
						{
						// This removes minimized state
						mainFrame.setVisible(true);
						
						mainFrame.setExtendedState(configuration.getWindowState());
						}
					}
				});
			
			mainPanel.setApplicationOwner(mainFrame);

			// Activate the main panel
			mainPanel.activate(gatewayAddress, gatewayPort, gatewayAddress2, gatewayPort2,
					themable, unitAddress, saveFile, restoreFile);

			// Set only after activate returns; an exception from activate leaves it false.
			guiActivated = true;

			// Opens the manual asked for with -i once the GUI is up: ManualConverter maps the ID
			// to a file name that is appended to the remote or local manual path from the
			// configuration. Any exception is reported in a dialog with the ID, an empty unit type
			// line and the file name.
			if (manualId != null)
				{
				String fileName = ManualConverter.getInstance().convert(manualId);

				try
					{
					// The remote source opens the manual in a browser. Otherwise a local file is
					// opened, with "/" turned into "\" where that is the separator.
					if (configuration.getManualSource() == Configuration.MANUAL_REMOTE)
						Utils.openURLInBrowser(configuration.getManualRemotePath() + fileName);
					else
						{
						if (!File.separator.equals("/"))
							fileName = fileName.replace("/", "\\");

						Utils.openFileInApplication(configuration.getManualLocalPath() + fileName);
						}
					}
				catch (Exception e)
					{
		            JOptionPane.showMessageDialog(null, 
		            		"Unit ID: " + manualId + 
		            		"\nUnit Type: " +
		            		"\nManual name: " + fileName + "\n\n" + 
		            		e.getMessage(), "View Manual Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}

	/**
	 * Listens to the desktop frame's closing, state changes, moves and resizes, keeping the stored
	 * window state and bounds current.
	 */
	private static class MainFrameListener extends WindowAdapter implements ComponentListener
		{
		/**
		 * Same busy check as shutdown: while operations run it returns without tearing anything
		 * down. Otherwise it shuts down the panel, closes the socket and exits with status 0.
		 */
		@Override
		public void windowClosing(WindowEvent e)
			{
			// Warn the user if the program is busy
			if (networkOperationsManager.getOperationsCount() > 0)
				{
				mainFrame.setDisabledGlassPane(true);

				OptionDialog optionDialog = new OptionDialog(mainFrame, "Shut Down Request Denied", Dialog.ModalityType.APPLICATION_MODAL);

				optionDialog.showMessage("There are network operations currently in progress", JOptionPane.WARNING_MESSAGE, 5000);

				mainFrame.setDisabledGlassPane(false);
				
				return;
				}

			// Do the shut down processing and exit
			mainPanel.shutdown();
			SingleInstance.close();

			if (mainFrame != null)
				mainFrame.dispose();

			guiActivated = false;

			System.exit(0);
			}

		/**
		 * A non-iconified state is stored, later reapplied by the tray double click and by a
		 * second launch, and the tray icon is disabled. When iconified with minimize-to-tray on,
		 * the frame is hidden and the tray icon enabled; otherwise the frame iconifies normally
		 * and nothing is stored.
		 */
		@Override
		public void windowStateChanged(WindowEvent e)
			{
			int state = mainFrame.getExtendedState();

			if ((state & Frame.ICONIFIED) == 0)
				{
				// Store the new window state
				configuration.setWindowState(state);
				
				// Disable the system tray
				SysTray.getInstance().setEnabled(false);
				}	
			else
				{
				// If minimize to tray is set then hide the frame and display the tray icon
				if (configuration.isMinimizeToTray())
					{
					mainFrame.setVisible(false);
					
					SysTray.getInstance().setEnabled(true);
					}	
				// ELSE just let the frame get iconized as normal
				}
			}

		/**
		 * Bounds are saved only while the frame is not fully maximized, so the saved bounds keep
		 * the normal size; a frame maximized in one direction only still passes the test.
		 */
		@Override
		public void componentResized(ComponentEvent e)
			{
			if ((mainFrame.getExtendedState() & Frame.MAXIMIZED_BOTH) != Frame.MAXIMIZED_BOTH)
				{
				// Window is not maximized so bounds are valid
				configuration.setWindowBounds(mainFrame.getBounds());
				}
			}

		/**
		 * Same rule as componentResized, applied to moves.
		 */
		@Override
		public void componentMoved(ComponentEvent e)
			{
			if ((mainFrame.getExtendedState() & Frame.MAXIMIZED_BOTH) != Frame.MAXIMIZED_BOTH)
				{
				// Window is not maximized so bounds are valid
				configuration.setWindowBounds(mainFrame.getBounds());
				}
			}
		
		/**
		 * The other ComponentListener methods have nothing to do.
		 */
		@Override
		public void componentShown(ComponentEvent e) {}

		@Override
		public void componentHidden(ComponentEvent e) {}
		}
	
	/**
	 * Applies the arguments forwarded by a later launch to this running copy. It raises the frame;
	 * for -u it sleeps one second on the calling thread and then queues a connect or a save; -i
	 * queues opening the manual. Gateway, port, log and theme options are parsed but not applied
	 * here.
	 */
	private static class SecondInstance implements SingleInstanceListener
		{
		public void argsReceived(String[] args)
		    {
		    //	Parse arguments
			String usage = "Options: [{-u} unitAddress] [{-r} restoreFilename] [{-s} saveFilename] [{-i} unitID]";

			CmdLineParser parser = new CmdLineParser();
			StringOption gatewayOption = new StringOption("-gateway");
			StringOption portOption = new StringOption("-port");
			StringOption unitOption = new StringOption("-u");
			StringOption restoreOption = new StringOption("-r");
			StringOption saveOption = new StringOption("-s");
			StringOption manualIdOption = new StringOption("-i");
			BooleanOption runOnceOption = new BooleanOption("-runonce");
			StringOption runPortOption = new StringOption("-runport");
			StringOption log4jOption = new StringOption("-log4j");
			BooleanOption themeOption = new BooleanOption("-theme");
			BooleanOption metalOption = new BooleanOption("-metal");

			parser.addOption(gatewayOption);
			parser.addOption(portOption);
			parser.addOption(unitOption);
			parser.addOption(restoreOption);
			parser.addOption(saveOption);
			parser.addOption(manualIdOption);
			parser.addOption(runOnceOption);
			parser.addOption(runPortOption);
			parser.addOption(log4jOption);
			parser.addOption(themeOption);
			parser.addOption(metalOption);
			// The later launch options too, which main accepts; unknown here they would end this copy
			parser.addOption(new StringOption("-gateway2"));
			parser.addOption(new StringOption("-port2"));
			parser.addOption(new StringOption("-skin"));

	        try 
	        	{
	            parser.parse(args);
	        	} 
	        catch (CmdLineException e) 
	        	{
	            System.err.println(e.getMessage());
	            System.out.println(usage);
	            System.exit(2);
	        	}
			
	        // Bring this instance to the front
			SwingUtilities.invokeLater(new Runnable()
				{
				public void run()
					{
					// Turning always-on-top on and then off brings the frame in front of other
					// windows without leaving it pinned; reapplying the stored state de-iconifies
					// it.
					mainFrame.setAlwaysOnTop(true);
					mainFrame.setAlwaysOnTop(false);
					
					mainFrame.setExtendedState(configuration.getWindowState());
					}
				});

	        if (unitOption.value != null)
	        	{
	        	// Copied into final locals for the queued runnable; the restore and save files may
	        	// be null.
	        	final String unitAddress = unitOption.value;
	        	final String restoreFile = restoreOption.value;
	        	final String saveFile = saveOption.value;

	        	// Pause before connecting to the unit
	        	Utility.sleep(1000);

				SwingUtilities.invokeLater(new Runnable()
					{
					public void run()
						{
						if (unitAddress != null)
							{
							// With -s present autoSave is called with the save file; otherwise
							// autoConnect gets the restore file, which may be null.
							if (saveFile == null)
								mainPanel.autoConnect(unitAddress, restoreFile);
							else
								mainPanel.autoSave(unitAddress, saveFile);
							}
						}
					});
	         	}

	        if (manualIdOption.value != null)
	        	{
	        	// Stored in the shared field; the queued runnable reads the field when it runs, so
	        	// a later launch can replace the ID first.
	        	manualId = manualIdOption.value;

				SwingUtilities.invokeLater(new Runnable()
					{
					public void run()
						{
						String fileName = ManualConverter.getInstance().convert(manualId);

						try
							{
							// Same lookup and local path separator handling as the manual step in
							// CreateAndActivateFrameGUI.
							if (configuration.getManualSource() == Configuration.MANUAL_REMOTE)
								Utils.openURLInBrowser(configuration.getManualRemotePath() + fileName);
							else
								{
								if (!File.separator.equals("/"))
									fileName = fileName.replace("/", "\\");
						
								Utils.openFileInApplication(configuration.getManualLocalPath() + fileName);
								}
							}
				        catch (Exception e)
				        	{
				            JOptionPane.showMessageDialog(null, 
				            		"Unit ID: " + manualId + 
				            		"\nUnit Type: " +
				            		"\nManual name: " + fileName + "\n\n" + 
	            		e.getMessage(), "View Manual Error", JOptionPane.ERROR_MESSAGE);
				        	}
						}
					});
	 	        }
		    }
		}
	}
