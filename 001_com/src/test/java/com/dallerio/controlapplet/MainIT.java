package com.dallerio.controlapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts the built jar the way a user does, in a child process.
 */
public class MainIT
{
	@Test
	public void unknownOptionPrintsUsageAndExitsWithStatus2() throws Exception
	{
		File jar = new File(System.getProperty("program.jar"));
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-jar", jar.getPath(), "-gateway", "127.0.0.1", "-nosuchoption")
				.redirectErrorStream(true).start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(output, 2, process.exitValue());
		assertTrue(output, output.contains("Options: [-gateway {ipAddress}]"));
	}
}
