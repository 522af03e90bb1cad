package com.dallerio.controlapplet.ui.template.widgets.loudness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dallerio.controlapplet.Fixture;
import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.event.ControlClientListener;
import com.dallerio.controlapplet.rollcall.clients.ControlMenuClient;
import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.control.ControlTransmitter;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.rollcall.template.TemplateElement;
import com.dallerio.controlapplet.ui.template.widgets.loudness.logging.Log;
import com.dallerio.controlapplet.ui.template.widgets.loudness.logging.LogIndex;
import com.dallerio.controlapplet.ui.template.widgets.loudness.logging.LogIndexEntry;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrollfluid.JRCStringStr;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The stand-in's loudness meter (0000:31:00, block 1) started as the display's play button starts
 * it, and the values it then reports taken through the display's own decoding into a sample and
 * its log, under the configured log folder. The display itself needs a screen (its meters scale
 * their fonts to the screen resolution), and tests run headless, so its decoders are called
 * directly.
 */
public class LoudnessLogTest {

	private static final JAddress METER = new JAddress(0, 0x31, 0);
	private static final int BLOCK = 1;

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void connect() throws Exception {
		Fixture.clientHome(folder);
		Fixture.buildLocalNetwork(Fixture.DATA);
	}

	@AfterClass
	public static void disconnect() {
		Fixture.closeLocalNetwork();
	}

	private static Object decode(String decoder, String data) throws Exception {
		Method method = LoudnessDisplay.class.getDeclaredMethod(decoder, String.class);
		method.setAccessible(true);
		return method.invoke(new LoudnessDisplay(new TemplateElement("LoudnessDisplay")), data);
	}

	@Test
	public void reportedLoudnessReachesTheSampleAndTheLog() throws Exception {
		RollCallElement unit = Fixture.unit(METER);
		ControlMenuClient client = Fixture.connected(unit);
		final LoudnessCommands commands = new LoudnessCommands(BLOCK);
		final Map<String, ControlEntry> reported = new HashMap<String, ControlEntry>();
		final CountDownLatch sample = new CountDownLatch(1);
		client.addControlListener(new ControlClientListener() {
			public void valueReceived(ControlEntry entry) {
				synchronized (reported) {
					reported.put(String.valueOf(entry.commandNumber), entry);
					// a sample is complete once the integrated values and then the minima and maxima come
					if (entry.commandNumber == Integer.parseInt(commands.M_S_MINMAX) && reported.containsKey("50002"))
						sample.countDown();
				}
			}
			public void displaydataReceived(int line, String data) { }
		});
		ControlTransmitter transmitter = new ControlTransmitter(null, client);
		try {
			transmitter.setNumericValue(commands.START, 1);
			assertTrue("no values reported", sample.await(5, TimeUnit.SECONDS));

			ControlEntry minMax;
			ControlEntry integrated;
			synchronized (reported) {
				minMax = reported.get(commands.M_S_MINMAX);
				integrated = reported.get(LoudnessCommands.I_LRA_VALUES);
			}
			AudioSample audioSample = (AudioSample) decode("decodeMinMax", minMax.stringValue);
			assertNotNull(audioSample);
			audioSample.setTimecode(minMax.numericValue);
			for (ValueStruct struct : (ValueStruct[]) decode("decodeValues", integrated.stringValue)) {
				if (struct.block == BLOCK && struct.type == 1)
					audioSample.setIntegratedValue(struct.value);
				else if (struct.block == BLOCK && struct.type == 2)
					audioSample.setLraValue(struct.value);
			}
			assertTrue(audioSample.isComplete());
			assertEquals(integrated.numericValue, audioSample.getIntegratedValue());
			assertEquals(minMax.numericValue, audioSample.getElapsedTime());

			File logs = folder.newFolder("logs");
			Configuration.getInstance().setLoudnessLogPath(logs.getPath());
			Log log = new Log(Configuration.getInstance().getLoudnessLogPath(), new UnitDetails(unit),
					String.valueOf(BLOCK), "UTC", "Chan", "Prog", false);
			audioSample.setUtcTime(System.currentTimeMillis());
			log.addSample(audioSample);
			log.close();

			List<LogIndexEntry> entries = LogIndex.getInstance().getEntries();
			assertEquals(1, entries.size());
			assertEquals("0000:31:00", entries.get(0).unitDetails.address);
			AudioSample logged = Log.readFile(new File(logs, entries.get(0).getFileName()).getPath()).get(0);
			assertEquals(audioSample.getIntegratedValue(), logged.getIntegratedValue());
			assertEquals(audioSample.getElapsedTime(), logged.getElapsedTime());
		} finally {
			transmitter.setNumericValue(commands.STOP, 1);
			client.disconnect();
		}
	}

	@Test
	public void blocksEightAndAboveAreDecoded() throws Exception {
		// block 8, type 1 (integrated), value 100, then three block 15, type 2 slots of -200
		byte[] bytes = { (byte) 0x81, 0x00, 0x64, (byte) 0xF2, (byte) 0xFF, 0x38, (byte) 0xF2, (byte) 0xFF, 0x38,
				(byte) 0xF2, (byte) 0xFF, 0x38 };
		ValueStruct[] values = (ValueStruct[]) decode("decodeValues", Base64.getEncoder().encodeToString(bytes));
		assertEquals(8, values[0].block);
		assertEquals(1, values[0].type);
		assertEquals(100, values[0].value);
		assertEquals(15, values[3].block);
		assertEquals(-200, values[3].value);
	}

	/** The minima and maxima string as it arrives: 16 Base64 characters, the raw true peak byte, the terminator. */
	private static int truePeak(int rawByte) throws Exception {
		byte[] packet = new byte[18];
		System.arraycopy("/4gAHv+wAAoAAAAB".getBytes("US-ASCII"), 0, packet, 0, 16);
		packet[16] = (byte) rawByte;
		JRCStringStr string = new JRCStringStr();
		string.rxPacket(new DataInputStream(new ByteArrayInputStream(packet)));
		return ((AudioSample) decode("decodeMinMax", string.getString())).getTruePeak();
	}

	@Test
	public void truePeakByteIsDecoded() throws Exception {
		assertEquals(-100, truePeak(235));
		assertEquals(-585, truePeak(0x8A));
	}
}
