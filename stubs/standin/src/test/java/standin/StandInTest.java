package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrollfluid.JRCDevInfoStr;
import com.dallerio.rollcall.jrollfluid.JRCDispStr;
import com.dallerio.rollcall.jrollfluid.JRCFuncStatusStr;
import com.dallerio.rollcall.jrollfluid.JRCFuncStr;
import com.dallerio.rollcall.jrollfluid.JRCFuncStyleStr;
import com.dallerio.rollcall.jrollfluid.JRCIdStr;
import com.dallerio.rollcall.jrollfluid.JRCMenuStr;
import com.dallerio.rollcall.jrollfluid.JRCTypes;
import com.dallerio.rollcall.jrollfluid.JRCValueStr;
import com.dallerio.rollcall.jrpclassset.JRPConnectedSession;
import com.dallerio.rollcall.jrpclassset.JRPControlClient;
import com.dallerio.rollcall.jrpclassset.JRPDLL;
import com.dallerio.rollcall.jrpclassset.JRPImplicitSession;
import com.dallerio.rollcall.jrpclassset.JRPMapClient;
import com.dallerio.rollcall.jrpclassset.JRPMenuClient;
import com.dallerio.rollcall.jrpclassset.NetworkException;
import com.dallerio.rollcall.jrpclassset.SessionManagementCallbacks;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The project's own RollCall client classes (003_rollcall) against the stand-in and its default
 * data, on a free loopback port.
 */
public class StandInTest {

    private static final SessionManagementCallbacks NO_HANGUP = (reason, text) -> { };
    private static final JAddress STANDALONE = new JAddress(0, 0x10, 0);
    private static StandIn standIn;

    @BeforeClass
    public static void connect() throws Exception {
        standIn = StandIn.start(new File("data"), 0);
        JRPDLL.getRPDLL().connectToIpsh("127.0.0.1", standIn.getPort());
    }

    @AfterClass
    public static void disconnect() {
        JRPDLL.getRPDLL().disconnect();
        standIn.stop();
    }

    private static List<String> list(JAddress server, int services) throws Exception {
        JRPConnectedSession session = JRPConnectedSession.getConnectedSession(new JAddress(server), services, 2,
                JRPConnectedSession.FAIL_ON_BUSY, NO_HANGUP);
        List<String> seen = new ArrayList<String>();
        JRPMapClient map = new JRPMapClient(session, services,
                d -> seen.add(d.getFullAdress() + " " + d.getIdStr().getId() + " " + d.getIdStr().getUserName()));
        map.getItems();
        map.disconnect();
        return seen;
    }

    @Test
    public void gatewayListsItsUnitsAndTheFrameItsModule() throws Exception {
        JRCDevInfoStr gateway = JRPImplicitSession.getUnitConnectedTo();
        assertEquals("0000:01:00", gateway.getFullAdress().toString());

        assertEquals(Arrays.asList("0000:10:00 27 Standalone Unit", "0000:11:00 310 Long-String Unit",
                "0000:12:00 13 Modular Frame", "0000:13:00 420 Upgradable Unit", "0000:20:00 126 Unit 126",
                "0000:21:00 127 Unit 127", "0000:22:00 477 Unit 477", "0000:23:00 609 Unit 609",
                "0000:30:00 820 XY Router", "0000:31:00 821 Loudness Meter"), list(gateway.getFullAdress(), JRCTypes.SV_MAP));
        assertEquals(Arrays.asList("0000:12:00 13 Modular Frame", "0000:12:01 150 Module One"),
                list(new JAddress(0, 0x12, 0), JRCTypes.SV_PORTS));
    }

    @Test
    public void unitIdAgreesWithItsListing() throws Exception {
        JRCIdStr id = JRPImplicitSession.getIdStr(new JAddress(STANDALONE));
        assertEquals(27, id.getId());
        assertEquals("2.1 .3", id.getVersion().toString());
        assertEquals("Standalone Unit", id.getUserName());
    }

    @Test
    public void menusWalkAndValuesSetAndGet() throws Exception {
        JRPConnectedSession session = JRPConnectedSession.getConnectedSession(new JAddress(STANDALONE), 3, 2,
                JRPConnectedSession.FAIL_ON_BUSY, NO_HANGUP);
        List<String> lines = new ArrayList<String>();
        JRPMenuClient menus = new JRPMenuClient(session, new Menus(lines));
        menus.getAllMenus();
        assertEquals(16, lines.size());
        assertTrue(lines.toString(), lines.contains("11 Offset"));

        JRPControlClient control = new JRPControlClient(session, new Controls());
        assertEquals(100, control.setParam(100, 500).getValue());
        assertEquals(100, control.getParam(100).getValue());
        assertEquals("Auto", control.setParam(103, 1).getString());
        assertEquals("Renamed", control.setParam(0x4004, "Renamed").getString());
        assertEquals("Renamed", JRPImplicitSession.getIdStr(new JAddress(STANDALONE)).getUserName());
        control.setParam(0x4004, "Standalone Unit");
        control.disconnect();
        menus.disconnect();
    }

    @Test
    public void longStringUnitSpeaksItsDialect() throws Exception {
        JRPConnectedSession session = JRPConnectedSession.getConnectedSession(new JAddress(0, 0x11, 0),
                3 | JRCTypes.SV_LONGSTR, 2, JRPConnectedSession.FAIL_ON_BUSY, NO_HANGUP);
        List<String> lines = new ArrayList<String>();
        JRPMenuClient menus = new JRPMenuClient(session, new Menus(lines));
        menus.getAllMenusExtended();
        assertTrue(lines.toString(), lines.contains("21 Bypass processing on all channels"));

        JRPControlClient control = new JRPControlClient(session, new Controls());
        assertEquals(1000, control.setValue(200, 5000).getValue());
        assertEquals(1000, control.getValue(200).getValue());
        control.disconnect();
        menus.disconnect();
    }

    @Test
    public void absentOrDroppedUnitAnswersNackAndLeavesTheMap() throws Exception {
        try {
            JRPImplicitSession.getIdStr(new JAddress(0, 0x55, 0));
            fail("no unit at 0000:55:00");
        } catch (NetworkException e) {
            assertEquals(JRPDLL.ERRORCODENACK, e.getErrorCode());
        }

        JRPConnectedSession map = JRPConnectedSession.getConnectedSession(new JAddress(0, 1, 0), JRCTypes.SV_MAP, 2,
                JRPConnectedSession.FAIL_ON_BUSY, NO_HANGUP);
        LinkedBlockingQueue<JRCDevInfoStr> updates = new LinkedBlockingQueue<JRCDevInfoStr>();
        JRPMapClient mapClient = new JRPMapClient(map, JRCTypes.SV_MAP, updates::add);
        map.setBackChannelOn();

        standIn.command("drop 0000:10:00");
        try {
            JRCDevInfoStr gone = updates.poll(5, TimeUnit.SECONDS);
            assertEquals("0000:10:00", gone.getFullAdress().toString());
            assertEquals(0, gone.getStatusStr().getStatus() & JRCTypes.SS_PRESENT);
            try {
                JRPImplicitSession.getIdStr(new JAddress(STANDALONE));
                fail("the unit was dropped");
            } catch (NetworkException e) {
                assertEquals(JRPDLL.ERRORCODENACK, e.getErrorCode());
            }
        } finally {
            standIn.command("return 0000:10:00");
        }
        JRCDevInfoStr back = updates.poll(5, TimeUnit.SECONDS);
        assertEquals(JRCTypes.SS_PRESENT, back.getStatusStr().getStatus() & JRCTypes.SS_PRESENT);
        mapClient.disconnect();
    }

    private static final class Menus implements JRPMenuClient.MenuCallbacks {
        private final List<String> lines;

        Menus(List<String> lines) {
            this.lines = lines;
        }

        public void onRecursiveMenuItem(JRCFuncStr item, int partial) {
            lines.add(item.getMenuIndex() + " " + item.getText());
        }

        public void onRecursiveMenuItem(JRCMenuStr item, long partial) {
            lines.add(item.getMenuIndex() + " " + item.getText());
        }

        public void onBkChnFuncStr(JRCFuncStr bc) {
        }

        public void onBkChnMenuStr(JRCMenuStr bc) {
        }

        public void onBkChnFuncStyleStr(JRCFuncStyleStr bc) {
        }
    }

    private static final class Controls implements JRPControlClient.ControlCallbacks {
        public void onBkChnParam(JRCFuncStatusStr fs) {
        }

        public void onBkChnParam(JRCValueStr fs) {
        }

        public void onBkChnDisplayData(JRCDispStr display) {
        }
    }
}
