package com.dallerio.controlapplet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * This JVM holds the single-instance port as the first copy of the program does; a second copy of
 * the program is started in a child process with the same -runport.
 */
public class SingleInstanceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private int port;
	private final BlockingQueue<String[]> received = new ArrayBlockingQueue<String[]>(1);

	@Before
	public void open() throws Exception {
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		assertTrue(SingleInstance.open(port));
		SingleInstance.addListener(new SingleInstanceListener() {
			public void argsReceived(String[] params) {
				received.add(params);
			}
		});
		SingleInstance.readFromSocket();
	}

	@After
	public void close() {
		SingleInstance.removeListener();
		SingleInstance.close();
	}

	@Test
	public void secondInstanceHandsItsArgumentsToTheFirstAndExits() throws Exception {
		String[] args = { "-gateway", "127.0.0.1", "-runonce", "-runport", String.valueOf(port), "-u", "0000:10:00",
				"-r", "studio.rct" };
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				"-Duser.home=" + folder.getRoot().getPath(), "-cp", System.getProperty("java.class.path"),
				Main.class.getName()));
		command.addAll(Arrays.asList(args));

		Process second = new ProcessBuilder(command).inheritIO().start();
		assertTrue(second.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, second.exitValue());
		assertArrayEquals(args, received.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void launchAfterAConnectionWasResetStillHandsOverItsArguments() throws Exception {
		// A launch that dies after connecting: its end resets the connection.
		Socket dying = new Socket("localhost", port);
		new ObjectOutputStream(dying.getOutputStream()).flush();
		Thread.sleep(500);
		dying.setSoLinger(true, 0);
		dying.close();

		String[] args = { "-u", "0000:10:00" };
		SingleInstance.writeToSocket(args);
		assertArrayEquals(args, received.poll(10, TimeUnit.SECONDS));
	}
}
