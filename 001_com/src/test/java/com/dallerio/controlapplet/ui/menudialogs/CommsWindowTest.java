package com.dallerio.controlapplet.ui.menudialogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dallerio.controlapplet.Fixture;
import com.dallerio.controlapplet.logging.LogSocketReader;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrpclassset.JRPImplicitSession;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.net.SocketAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Start Capture of the Comms window: the packet trace of "UserLogger" goes through a SocketAppender
 * to the window's LogSocketReader on 127.0.0.1; the address and packet-type filters then pass or
 * drop the captured line.
 */
public class CommsWindowTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void connect() throws Exception {
        // CommsWindow keeps its capture folder under the Configuration's product directory
        Fixture.useUserHome(folder.getRoot());
        Fixture.connectToIpsh(Fixture.DATA);
    }

    @AfterClass
    public static void disconnect() throws Exception {
        Fixture.disconnectIpsh();
        Fixture.restoreUserHome();
    }

    @Test
    public void packetSentToTheStandInIsCapturedAndFiltered() throws Exception {
        final LinkedBlockingQueue<String> captured = new LinkedBlockingQueue<String>();
        LogSocketReader reader = new LogSocketReader();
        reader.addListener(object -> captured.add(((LoggingEvent) object).getRenderedMessage()));
        Logger trace = Logger.getLogger("UserLogger");
        trace.addAppender(new SocketAppender("localhost", reader.getSocketPort()));
        trace.setLevel(Level.DEBUG);
        String getId = null;
        try {
            JRPImplicitSession.getIdStr(new JAddress(0, 0x10, 0));
            for (String line; getId == null && (line = captured.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (line.startsWith("Tx:") && line.contains("Type:6 ")) {
                    getId = line;
                }
            }
        } finally {
            trace.setLevel(Level.OFF);
            trace.removeAllAppenders();
            reader.destroySocket();
        }
        assertNotNull("no GETID line captured", getId);

        try {
            CommsWindow.addressFilters.add("0000:10:00");
            CommsWindow.filtersApplied();
            assertTrue(getId, CommsWindow.isIncluded(getId));

            CommsWindow.addressFilters.set(0, "0000:12:00-0000:12:FF");
            CommsWindow.filtersApplied();
            assertFalse(getId, CommsWindow.isIncluded(getId));

            CommsWindow.addressFilters.clear();
            CommsWindow.txPacketFilters[6] = false;
            CommsWindow.filtersApplied();
            assertFalse(getId, CommsWindow.isIncluded(getId));
        } finally {
            CommsWindow.addressFilters.clear();
            CommsWindow.txPacketFilters[6] = true;
            CommsWindow.filtersApplied();
        }
    }
}
