package com.dallerio.controlapplet.ui.menudialogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dallerio.controlapplet.Fixture;
import com.dallerio.controlapplet.logging.LogSocketReader;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrpclassset.JRPImplicitSession;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.net.SocketAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.Assume;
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

        Object window = windowWithoutConstructor();
        Method filtersApplied = filterMethod("filtersApplied");
        Method isIncluded = filterMethod("isIncluded", String.class);
        Field addressField = CommsWindow.class.getDeclaredField("addressFilters");
        Field txPacketField = CommsWindow.class.getDeclaredField("txPacketFilters");
        addressField.setAccessible(true);
        txPacketField.setAccessible(true);
        @SuppressWarnings("unchecked")
        Vector<String> addressFilters = (Vector<String>) addressField.get(null);
        boolean[] txPacketFilters = (boolean[]) txPacketField.get(null);
        try {
            addressFilters.add("0000:10:00");
            filtersApplied.invoke(window);
            assertTrue(getId, (Boolean) isIncluded.invoke(window, getId));

            addressFilters.set(0, "0000:12:00-0000:12:FF");
            filtersApplied.invoke(window);
            assertFalse(getId, (Boolean) isIncluded.invoke(window, getId));

            addressFilters.clear();
            txPacketFilters[6] = false;
            filtersApplied.invoke(window);
            assertFalse(getId, (Boolean) isIncluded.invoke(window, getId));
        } finally {
            addressFilters.clear();
            txPacketFilters[6] = true;
        }
    }

    @Test
    public void lineWithoutPacketTypePassesThePacketFilter() throws Exception {
        // The menu cache logs its lines to "UserLogger" too, with no "Type:" field
        String fastMenu = "09:15:02.007    > FastMenu                                       RetFunc                 Data:01 02";
        Object window = windowWithoutConstructor();
        Method filtersApplied = filterMethod("filtersApplied");
        Method isIncluded = filterMethod("isIncluded", String.class);
        Field rxPacketField = CommsWindow.class.getDeclaredField("rxPacketFilters");
        rxPacketField.setAccessible(true);
        boolean[] rxPacketFilters = (boolean[]) rxPacketField.get(null);
        try {
            rxPacketFilters[6] = false;
            filtersApplied.invoke(window);
            assertTrue(fastMenu, (Boolean) isIncluded.invoke(window, fastMenu));
        } finally {
            rxPacketFilters[6] = true;
        }
    }

    @Test
    public void searchIndexCountsTheLastLineAndEachHiddenLineOnce() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File log = folder.newFile("search.log");
        Files.write(log.toPath(), "09:15:02.007    > Tx: needle needle\r\n09:15:02.008    > Rx: last\r\n"
                .getBytes(StandardCharsets.US_ASCII));
        CommsWindow window = CommsWindow.getInstance();
        Method readFile = CommsWindow.class.getDeclaredMethod("readFile", String.class);
        readFile.setAccessible(true);
        readFile.invoke(window, log.getPath());
        Field rafField = CommsWindow.class.getDeclaredField("raf");
        Field searchField = CommsWindow.class.getDeclaredField("searchData");
        Field filterField = CommsWindow.class.getDeclaredField("filterData");
        Field textField = CommsWindow.class.getDeclaredField("textFilter");
        rafField.setAccessible(true);
        searchField.setAccessible(true);
        filterField.setAccessible(true);
        textField.setAccessible(true);
        RandomAccessFile raf = (RandomAccessFile) rafField.get(window);
        Object searchData = searchField.get(window);
        Object filterData = filterField.get(window);
        Method search = searchData.getClass().getDeclaredMethod("initialize", RandomAccessFile.class, String.class);
        Method canHit = searchData.getClass().getDeclaredMethod("canHit");
        Method filter = filterData.getClass().getDeclaredMethod("initialize", RandomAccessFile.class);
        search.setAccessible(true);
        canHit.setAccessible(true);
        filter.setAccessible(true);
        try {
            // Only the last line holds "last"
            search.invoke(searchData, raf, "last");
            assertTrue((Boolean) canHit.invoke(searchData));

            // Both matches of "needle" lie on the first line, which the text filter hides
            search.invoke(searchData, raf, "needle");
            textField.set(null, "Rx:");
            filter.invoke(filterData, raf);
            assertFalse((Boolean) canHit.invoke(searchData));
        } finally {
            textField.set(null, "");
        }
    }

    /**
     * The window itself can't be built headless; its filter methods read only its filter
     * settings, so they run on an instance made without its constructor.
     */
    private static Object windowWithoutConstructor() throws Exception {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, CommsWindow.class);
    }

    private static Method filterMethod(String name, Class<?>... parameterTypes) throws Exception {
        Method method = CommsWindow.class.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }
}
