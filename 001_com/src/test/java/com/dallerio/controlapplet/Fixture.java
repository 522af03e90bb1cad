package com.dallerio.controlapplet;

import static org.junit.Assert.assertTrue;

import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.common.IpAddress;
import com.dallerio.controlapplet.common.ProgressTracker;
import com.dallerio.controlapplet.event.NetworkBuilderAdapter;
import com.dallerio.controlapplet.event.NetworkBuilderListener;
import com.dallerio.controlapplet.rollcall.ConnectOptions;
import com.dallerio.controlapplet.rollcall.clients.ControlMenuClient;
import com.dallerio.controlapplet.rollcall.network.NetworkBuilder;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.rollcall.template.TemplateDocument;
import com.dallerio.controlapplet.rollcall.template.TemplateElement;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrpclassset.JRPDLL;
import com.dallerio.rollcall.jrpclassset.JRPImplicitSession;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.rules.TemporaryFolder;

/**
 * The set-up the tests share: a throw-away client home or user.home, and the gateway stand-in
 * started in-process with the program connected to it through its own classes. The program holds
 * one gateway connection (NetworkBuilder and JRPDLL are singletons), so one stand-in runs at a
 * time; the calls that start it keep it for the call that stops it.
 */
public class Fixture {

	/** The stand-in's default devices, seen from the module folder the tests run in. */
	public static final File DATA = new File("../stubs/standin/data");

	/** A progress tracker that drops all it is told. */
	public static final ProgressTracker TRACKER = new ProgressTracker() {
		public void notifyException(String activityMessage, Exception exception) { }
		public void notifyError(String errorString) { }
		public void notifyWarning(String warningMessage) { }
		public void initializeProgress(String message, int progressStyle) { }
		public void setProgressMaximum(int maxValue) { }
		public void updateProgress(int i) { }
	};

	private static standin.StandIn standIn;
	private static NetworkBuilderListener connection;

	private static Field instance;
	private static Object previous;
	private static String home;

	/** Bundled files as Main finds them, and the client home in a new folder "home" of the folder. */
	public static void clientHome(TemporaryFolder folder) throws IOException {
		IOHandler.setRootClass(Main.class);
		IOHandler.setClientHome(folder.newFolder("home").getPath() + File.separator);
	}

	/**
	 * Points user.home at the folder and drops the Configuration singleton, so that the next
	 * Configuration reads and writes its files there; restoreUserHome puts both back.
	 */
	public static void useUserHome(File folder) throws Exception {
		instance = Configuration.class.getDeclaredField("instance");
		instance.setAccessible(true);
		previous = instance.get(null);
		home = System.getProperty("user.home");
		System.setProperty("user.home", folder.getPath());
		dropConfiguration();
	}

	/** Drops the Configuration singleton, as at the next start. */
	public static void dropConfiguration() throws Exception {
		instance.set(null, null);
	}

	public static void restoreUserHome() throws Exception {
		System.setProperty("user.home", home);
		instance.set(null, previous);
	}

	/** Starts the stand-in on the devices in data and connects the RollCall layer to it directly. */
	public static standin.StandIn connectToIpsh(File data) throws Exception {
		standIn = standin.StandIn.start(data, 0);
		JRPDLL.getRPDLL().connectToIpsh("127.0.0.1", standIn.getPort());
		return standIn;
	}

	public static void disconnectIpsh() {
		JRPDLL.getRPDLL().disconnect();
		standIn.stop();
	}

	/**
	 * Starts the stand-in on the devices in data and has NetworkBuilder connect to it as the program
	 * does, waiting up to 10 s for the map server's session.
	 */
	public static standin.StandIn buildLocalNetwork(File data) throws Exception {
		final CountDownLatch connected = new CountDownLatch(1);
		return buildLocalNetwork(data, new NetworkBuilderAdapter() {
			public void ipSessionConnected(RollCallElement networkElement) { connected.countDown(); }
		}, connected);
	}

	/**
	 * Starts the stand-in on the devices in data and has NetworkBuilder connect to it as the program
	 * does, with the listener added, waiting up to 10 s for the listener to count ready down.
	 */
	public static standin.StandIn buildLocalNetwork(File data, NetworkBuilderListener listener, CountDownLatch ready)
			throws Exception {
		standIn = standin.StandIn.start(data, 0);
		connection = listener;
		NetworkBuilder.getInstance().addListener(connection);
		NetworkBuilder.getInstance().setAutoReconnect(false);
		NetworkBuilder.getInstance().setIpAddress(new IpAddress("127.0.0.1", String.valueOf(standIn.getPort())));
		NetworkBuilder.getInstance().buildLocalNetwork();
		assertTrue(ready.await(10, TimeUnit.SECONDS));
		return standIn;
	}

	public static void closeLocalNetwork() {
		NetworkBuilder.getInstance().removeListener(connection);
		NetworkBuilder.getInstance().closeLocalNetwork();
		standIn.stop();
	}

	/** An element for the unit at the address, made from the id string the unit gives. */
	public static RollCallElement unit(JAddress address) throws Exception {
		return new RollCallElement(address, JRPImplicitSession.getIdStr(address), null);
	}

	/** Connects as ConnectionMaker does: control session, change reports, back channel. */
	public static ControlMenuClient connected(RollCallElement unit) throws Exception {
		ControlMenuClient client = new ControlMenuClient(unit);
		unit.setControlMenuClient(client);
		client.connect(new ConnectOptions().getUserLevel());
		client.setReportChanges();
		client.setBackChannelOn();
		return client;
	}

	public static TemplateElement element(String name, String... attributes) {
		TemplateElement element = new TemplateElement(name);
		for (int i = 0; i < attributes.length; i += 2)
			element.setAttribute(attributes[i], attributes[i + 1]);
		return element;
	}

	/** An XTPL template of one page, "Main", holding the controls; the command id names the number. */
	public static TemplateDocument template(String cmdID, String cmdNum, TemplateElement... controls) {
		TemplateElement commands = new TemplateElement("Commands");
		commands.addContent(element("Command", "cmdID", cmdID, "cmd_num", cmdNum));
		TemplateElement dialog = element("Dialog", "label", "Main", "width", "300", "height", "200", "type", "normal");
		for (TemplateElement control : controls)
			dialog.addContent(control);
		TemplateElement dialogs = new TemplateElement("Dialogs");
		dialogs.addContent(dialog);
		TemplateElement root = new TemplateElement("XTPL");
		root.addContent(commands);
		root.addContent(dialogs);
		return new TemplateDocument(root);
	}
}
