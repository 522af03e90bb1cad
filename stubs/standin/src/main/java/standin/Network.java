package standin;

import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrollfluid.JRCBase;
import com.dallerio.rollcall.jrollfluid.JRCBlockHeaderStr;
import com.dallerio.rollcall.jrollfluid.JRCDataStr;
import com.dallerio.rollcall.jrollfluid.JRCDevInfoStr;
import com.dallerio.rollcall.jrollfluid.JRCFileInfoHdrStr;
import com.dallerio.rollcall.jrollfluid.JRCFileStr;
import com.dallerio.rollcall.jrollfluid.JRCFuncStatusStr;
import com.dallerio.rollcall.jrollfluid.JRCIdStr;
import com.dallerio.rollcall.jrollfluid.JRCMenuSizeStr;
import com.dallerio.rollcall.jrollfluid.JRCTypes;
import com.dallerio.rollcall.jrollfluid.JRCValueStr;
import com.dallerio.rollcall.jrollfluid.JRollFluid;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The stand-in's state (devices, sessions, open files) and the answer to every request, computed
 * from that state. Every request gets exactly one reply (NACK when it is not served); packets the
 * stand-in sends on its own always carry the back-channel flag.
 */
final class Network {

    static volatile boolean verbose;

    /** A connected session, opened by SP_CALL. */
    static final class Session {
        Connection conn;
        int index;
        Unit unit;
        /** The address the client called (the bc source, with this session's index). */
        JAddress called;
        /** The client's source address (the bc destination). */
        JAddress client;
        int services;
        int userLevel;
        JRCIdStr owner;
        boolean longStrings;
        boolean backChannel;
        boolean reportAll;
        final Set<Integer> report = new HashSet<Integer>();
    }

    /** A packet to send once the state lock is released. */
    static final class Out {
        final Connection conn;
        final JRollFluid packet;

        Out(Connection conn, JRollFluid packet) {
            this.conn = conn;
            this.packet = packet;
        }
    }

    private static final class OpenFile {
        Connection conn;
        Unit unit;
        List<String> path;
        boolean write;
        byte[] data;
        int length;
    }

    /** The block size offered in RETFILEOPEN. */
    private static final int BLOCK_SIZE = 512;
    private static final int CONTROL = JRCTypes.SV_CONTROL;

    private final List<Unit> units;
    private final Unit gateway;
    private final Set<Connection> connections = new LinkedHashSet<Connection>();
    private final Map<Integer, OpenFile> openFiles = new HashMap<Integer, OpenFile>();
    private final Timer timer = new Timer("standin restarts", true);
    private int nextSession = 0x100;
    private int nextHandle = 1;

    Network(List<Unit> units) {
        this.units = units;
        Unit g = null;
        for (Unit unit : units)
            if (unit.gateway)
                g = unit;
        gateway = g;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                List<Out> outs = new ArrayList<Out>();
                synchronized (Network.this) {
                    step(outs);
                }
                send(outs);
            }
        }, 1000, 1000);
    }

    static void send(List<Out> outs) {
        for (Out out : outs) {
            if (verbose)
                System.out.println("tx " + out.packet);
            out.conn.send(out.packet);
        }
    }

    synchronized void opened(Connection c) {
        connections.add(c);
    }

    synchronized List<Out> closed(Connection c) {
        List<Out> outs = new ArrayList<Out>();
        connections.remove(c);
        for (Session s : new ArrayList<Session>(c.sessions.values()))
            removeSession(s, outs);
        c.cursors.clear();
        openFiles.values().removeIf(f -> f.conn == c);
        return outs;
    }

    synchronized void stop() {
        timer.cancel();
        for (Connection c : connections)
            c.close();
    }

    // ------------------------------------------------------------------------------------------
    // Dispatch

    synchronized List<Out> handle(Connection c, JRollFluid req, boolean parsed) {
        List<Out> outs = new ArrayList<Out>();
        if (!parsed) {
            outs.add(new Out(c, nack(req, "Unknown packet type " + req.getRollHdrPktType())));
            return outs;
        }
        if (verbose)
            System.out.println("rx " + req);
        int type = req.getRollHdrPktType();
        // Back-channel packets from a client are its ACKs of ours; replies are never answered.
        if (req.isBackChannel())
            return outs;
        switch (type) {
        case JRCTypes.SP_ACK:
        case JRCTypes.SP_NACK:
        case JRCTypes.SP_RETID:
        case JRCTypes.SP_IAM:
        case JRCTypes.SP_INVCMD:
            return outs;
        case JRCTypes.SP_INVSESS: {
            Session s = c.sessions.get(req.getDestIndex());
            if (s != null)
                removeSession(s, outs);
            return outs;
        }
        default:
            break;
        }
        Unit u = unitAt(req.getDest());
        if (u == null) {
            outs.add(new Out(c, nack(req, "No unit at " + req.getDest())));
            return outs;
        }
        Session s = null;
        int destIndex = req.getDestIndex();
        if (destIndex != 0 && destIndex != 0xFF) {
            s = c.sessions.get(destIndex);
            if (s == null || s.unit != u) {
                outs.add(new Out(c, new JRollFluid(req, JRCTypes.SP_INVSESS)));
                return outs;
            }
        }
        List<Out> after = new ArrayList<Out>();
        JRollFluid reply;
        try {
            reply = answer(c, s, u, req, after);
        } catch (RuntimeException e) {
            // a payload too short for its packet type
            after.clear();
            reply = nack(req, "Malformed request");
        }
        outs.add(new Out(c, reply));
        outs.addAll(after);
        return outs;
    }

    private JRollFluid answer(Connection c, Session s, Unit u, JRollFluid req, List<Out> after) {
        JRCBase in = req.getRCPacket();
        JRollFluid r;
        switch (req.getRollHdrPktType()) {
        case JRCTypes.SP_GETDEVINFO:
            r = new JRollFluid(req, JRCTypes.SP_RETDEVINFO);
            r.getRCPacket().setField(0, u.devInfo(busy(u)));
            return r;
        case JRCTypes.SP_GETID:
            r = new JRollFluid(req, JRCTypes.SP_RETID);
            r.getRCPacket().setField(0, u.idStr());
            return r;
        case JRCTypes.SP_CALL:
            return call(c, u, req, after);
        case JRCTypes.SP_TERM:
            if (s != null)
                removeSession(s, after);
            return ack(req);
        case JRCTypes.SP_KEEPALIVE:
            return ack(req);
        case JRCTypes.SP_BKCHNREADY:
            if (s != null)
                s.backChannel = true;
            return ack(req);
        case JRCTypes.SP_REPFCHG:
        case JRCTypes.SP_STOPREPFCHG: {
            boolean on = req.getRollHdrPktType() == JRCTypes.SP_REPFCHG;
            int command = in.getNumberField(0).getValue();
            if (s != null) {
                if (command == 0xFFFF) {
                    s.reportAll = on;
                    if (!on)
                        s.report.clear();
                } else if (on) {
                    s.report.add(command);
                } else {
                    s.report.remove(command);
                }
            }
            return ack(req);
        }
        case JRCTypes.SP_CLEARSESS:
            clearSessions(u, in.getNumberField(0).getValue(), "Cleared", after);
            return ack(req);
        case JRCTypes.SP_GETLOCDEVMAP: {
            if (!u.has(JRCTypes.SV_MAP))
                return nack(req, "No map service");
            List<Unit> items = new ArrayList<Unit>();
            for (Unit unit : units)
                if (unit.present && !unit.gateway && unit.address.getPort() == 0)
                    items.add(unit);
            return listing(c, req, JRCTypes.SP_GETLOCDEVMAP, u, 0, items);
        }
        case JRCTypes.SP_GETDEVLIST: {
            if (!u.has(JRCTypes.SV_PORTS))
                return nack(req, "No port service");
            List<Unit> items = new ArrayList<Unit>();
            for (Unit unit : units)
                if (unit.present && unit.sameBox(u))
                    items.add(unit);
            items.sort((a, b) -> a.address.getPort() - b.address.getPort());
            return listing(c, req, JRCTypes.SP_GETDEVLIST, u, 0, items);
        }
        case JRCTypes.SP_GETFUNC: {
            if (!u.has(JRCTypes.SV_MENUS))
                return nack(req, "No menu service");
            int partial = in.getNumberField(0).getValue();
            List<Unit.MenuItem> items = u.partial(partial);
            if (items.isEmpty())
                return nack(req, "No menu at " + partial);
            return listing(c, req, JRCTypes.SP_GETFUNC, u, partial, items);
        }
        case JRCTypes.SP_GETNEXTPKT:
            return nextItem(c, u, req);
        case JRCTypes.SP_GETMENUCOUNT: {
            if (!u.has(JRCTypes.SV_MENUS) || !u.longStrings())
                return nack(req, "No long-string menus");
            long partial = in.getNumberField(0).getValue();
            List<Unit.MenuItem> items = u.partial(partial);
            if (items.isEmpty())
                return nack(req, "No menu at " + partial);
            r = new JRollFluid(req, JRCTypes.SP_RETMENUCOUNT);
            JRCMenuSizeStr size = (JRCMenuSizeStr) r.getRCPacket().getField(0);
            size.setMenuIndex(partial);
            size.setMenuCount(items.size());
            return r;
        }
        case JRCTypes.SP_GETMENUITEM: {
            if (!u.has(JRCTypes.SV_MENUS) || !u.longStrings())
                return nack(req, "No long-string menus");
            Unit.MenuItem item = u.menu.get(in.getNumberField(0).getValue());
            if (item == null)
                return nack(req, "No menu line " + in.getNumberField(0).getValue());
            r = new JRollFluid(req, JRCTypes.SP_RETMENUITEM);
            r.getRCPacket().setField(0, item.toMenuStr());
            return r;
        }
        case JRCTypes.SP_GETFSTAT:
        case JRCTypes.SP_GETVALUE: {
            boolean long_ = req.getRollHdrPktType() == JRCTypes.SP_GETVALUE;
            if (!u.has(CONTROL) || (long_ && !u.longStrings()))
                return nack(req, "No control service");
            int command = in.getNumberField(0).getValue();
            Unit.Value value = valueOf(u, command);
            if (value == null)
                return nack(req, "No command " + command);
            return valueReply(req, long_, command, value);
        }
        case JRCTypes.SP_SETPARAM: {
            if (!u.has(CONTROL))
                return nack(req, "No control service");
            JRCFuncStatusStr fs = (JRCFuncStatusStr) in.getField(0);
            int mode = fs.getMode();
            String string = (mode & JRCTypes.FS_STRING) != 0 ? fs.getString() : null;
            byte[] data = (mode & JRCTypes.FS_STRING) == 0 && (mode & JRCTypes.FS_DATA) != 0 ? fs.getData() : null;
            return setAndReply(s, u, req, false, fs.getCommand(), mode, fs.getValue(), string, data, after);
        }
        case JRCTypes.SP_SETVALUE: {
            if (!u.has(CONTROL) || !u.longStrings())
                return nack(req, "No long-string control");
            JRCValueStr vs = (JRCValueStr) in.getField(0);
            int mode = vs.getMode();
            String string = (mode & JRCTypes.FS_STRING) != 0 ? vs.getString() : null;
            byte[] data = (mode & JRCTypes.FS_STRING) == 0 && (mode & JRCTypes.FS_DATA) != 0 ? vs.getData() : null;
            return setAndReply(s, u, req, true, (int) vs.getCommand(), mode, vs.getValue(), string, data, after);
        }
        case JRCTypes.SP_FILEDIR:
        case JRCTypes.SP_FILEOPEN:
        case JRCTypes.SP_FILEREAD:
        case JRCTypes.SP_FILEWRITE:
        case JRCTypes.SP_FILECLOSE:
        case JRCTypes.SP_FILEDELETE:
        case JRCTypes.SP_FILERENAME:
        case JRCTypes.SP_MAKEDIRECTORY:
            if (!u.has(JRCTypes.SV_FILE))
                return nack(req, "No file service");
            return file(c, u, req);
        default:
            return nack(req, "Not served: " + JRollFluid.getTypeString(req.getRollHdrPktType()));
        }
    }

    private static JRollFluid ack(JRollFluid req) {
        return new JRollFluid(req, JRCTypes.SP_ACK);
    }

    private static JRollFluid nack(JRollFluid req, String why) {
        JRollFluid r = new JRollFluid(req, JRCTypes.SP_NACK);
        r.getRCPacket().getStringField(0).setString(why);
        return r;
    }

    /** The present device at the address; 0000:00:00 is the gateway. */
    private Unit unitAt(JAddress a) {
        if (a.getNet() == 0 && a.getUnit() == 0 && a.getPort() == 0)
            return gateway;
        Unit unit = find(a);
        return unit != null && unit.present ? unit : null;
    }

    Unit find(JAddress a) {
        for (Unit unit : units)
            if (unit.address.equalsIgnoreIndex(a))
                return unit;
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Sessions

    private JRollFluid call(Connection c, Unit u, JRollFluid req, List<Out> after) {
        JRCBase in = req.getRCPacket();
        int requested = in.getNumberField(0).getValue();
        int services = requested & 0x7FFF;
        if ((services & ~u.service) != 0)
            return nack(req, "Service not offered");
        boolean wasBusy = busy(u);
        if (u.singleSession && (services & CONTROL) != 0 && wasBusy) {
            JRollFluid r = new JRollFluid(req, JRCTypes.SP_BUSY);
            r.getRCPacket().setField(0, controlOwner(u).owner);
            return r;
        }
        Session s = new Session();
        s.conn = c;
        s.index = nextSessionIndex(c);
        s.unit = u;
        s.called = new JAddress(req.getDest());
        s.client = new JAddress(req.getSrc());
        s.services = services;
        s.userLevel = in.getNumberField(1).getValue();
        s.owner = ((JRCDevInfoStr) in.getField(2)).getIdStr();
        s.longStrings = (requested & 0x8000) != 0;
        c.sessions.put(s.index, s);
        if (!wasBusy && busy(u))
            announce(u, after);
        JRollFluid r = ack(req);
        r.getSrc().setIndex(s.index);
        return r;
    }

    private int nextSessionIndex(Connection c) {
        int index;
        do {
            index = nextSession++;
            if (nextSession > 0xFFFE)
                nextSession = 0x100;
        } while (c.sessions.containsKey(index));
        return index;
    }

    private List<Session> sessionsOf(Unit u) {
        List<Session> list = new ArrayList<Session>();
        for (Connection c : connections)
            for (Session s : c.sessions.values())
                if (s.unit == u)
                    list.add(s);
        return list;
    }

    /** A single-session unit is busy while a session holds its control service. */
    private boolean busy(Unit u) {
        return u.singleSession && controlOwner(u) != null;
    }

    private Session controlOwner(Unit u) {
        for (Session s : sessionsOf(u))
            if ((s.services & CONTROL) != 0)
                return s;
        return null;
    }

    private void removeSession(Session s, List<Out> after) {
        boolean wasBusy = busy(s.unit);
        s.conn.sessions.remove(s.index);
        if (wasBusy && !busy(s.unit))
            announce(s.unit, after);
    }

    /** Ends the unit's sessions that use any of the services, telling each owner with a bc TERM. */
    private void clearSessions(Unit u, int services, String why, List<Out> after) {
        for (Session s : sessionsOf(u))
            if ((s.services & services & 0x7FFF) != 0)
                terminate(s, why, after);
    }

    private void terminate(Session s, String why, List<Out> after) {
        JRollFluid term = bc(s, JRCTypes.SP_TERM);
        term.getRCPacket().getNumberField(0).setValue(JRCTypes.TC_REMOTE);
        term.getRCPacket().getStringField(1).setString(why);
        after.add(new Out(s.conn, term));
        removeSession(s, after);
    }

    private static JRollFluid bc(Session s, short type) {
        JAddress src = new JAddress(s.called.getNet(), s.called.getUnit(), s.called.getPort(), s.index);
        JRollFluid p = new JRollFluid(s.client, src, type);
        p.setRollHdrPktFlags(JRCTypes.PF_BACKCHANNEL);
        return p;
    }

    /** Tells the map sessions (or, for a module, its frame's port sessions) how the device now is. */
    private void announce(Unit u, List<Out> after) {
        if (u.gateway)
            return;
        boolean module = u.address.getPort() != 0;
        for (Connection c : connections) {
            for (Session s : c.sessions.values()) {
                if (!s.backChannel)
                    continue;
                boolean mapSession = !module && s.unit == gateway && (s.services & JRCTypes.SV_MAP) != 0;
                boolean portSession = module && s.unit.sameBox(u) && s.unit.address.getPort() == 0
                        && (s.services & JRCTypes.SV_PORTS) != 0;
                if (mapSession || portSession) {
                    JRollFluid p = bc(s, JRCTypes.SP_RETDEVINFO);
                    p.getRCPacket().setField(0, u.devInfo(busy(u)));
                    after.add(new Out(c, p));
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Listings

    private JRollFluid listing(Connection c, JRollFluid req, int kind, Unit u, int partial, List<?> items) {
        c.cursors.put(req.getSrcIndex(), new Connection.Cursor(kind, u, partial, items));
        JRollFluid r = new JRollFluid(req, JRCTypes.SP_BLOCKHEADER);
        JRCBlockHeaderStr header = (JRCBlockHeaderStr) r.getRCPacket().getField(0);
        header.getNumberField(JRCBlockHeaderStr.PKT_TYPE).setValue(kind);
        header.getNumberField(JRCBlockHeaderStr.COUNT).setValue(items.size());
        return r;
    }

    private JRollFluid nextItem(Connection c, Unit u, JRollFluid req) {
        int i = req.getRCPacket().getNumberField(0).getValue();
        int kind = req.getRCPacket().getNumberField(1).getValue();
        Connection.Cursor cursor = c.cursors.get(req.getSrcIndex());
        if (cursor == null || cursor.kind != kind || cursor.unit != u || i >= cursor.items.size())
            return nack(req, "No item " + i + " in a listing of type " + kind);
        Object item = cursor.items.get(i);
        JRollFluid r;
        switch (kind) {
        case JRCTypes.SP_GETFUNC:
            r = new JRollFluid(req, JRCTypes.SP_RETFUNC);
            r.getRCPacket().setField(0, ((Unit.MenuItem) item).toFuncStr());
            return r;
        case JRCTypes.SP_GETLOCDEVMAP:
        case JRCTypes.SP_GETDEVLIST: {
            Unit unit = (Unit) item;
            r = new JRollFluid(req, JRCTypes.SP_RETDEVINFO);
            r.getRCPacket().setField(0, unit.devInfo(busy(unit)));
            return r;
        }
        default: {
            @SuppressWarnings("unchecked")
            Map.Entry<String, FileStore.Node> entry = (Map.Entry<String, FileStore.Node>) item;
            r = new JRollFluid(req, JRCTypes.SP_RETFILEDIR);
            fillInfo((JRCFileInfoHdrStr) r.getRCPacket().getField(0), entry.getValue());
            r.getRCPacket().getStringField(1).setString(entry.getKey());
            return r;
        }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Values

    /** The unit whose name a command of u sets (namecommand + port), or null. */
    private Unit namedUnit(Unit u, int command) {
        if (u.nameCommand < 0 || command < u.nameCommand || command > u.nameCommand + 0xFF)
            return null;
        JAddress a = new JAddress(u.address.getNet(), u.address.getUnit(), command - u.nameCommand);
        return unitAt(a);
    }

    private Unit.Value valueOf(Unit u, int command) {
        Unit named = namedUnit(u, command);
        if (named != null) {
            Unit.Value name = new Unit.Value();
            name.string = named.name;
            return name;
        }
        return u.values.get(command);
    }

    private JRollFluid setAndReply(Session s, Unit u, JRollFluid req, boolean long_, int command, int mode,
            int number, String string, byte[] data, List<Out> after) {
        Unit named = namedUnit(u, command);
        if (named != null) {
            if ((mode & JRCTypes.FS_STRING) != 0 && (mode & JRCTypes.FS_PRESET) == 0) {
                named.name = fixedName(string);
                announce(named, after);
            }
        } else {
            Unit.Value v = u.values.get(command);
            if (v == null)
                return nack(req, "No command " + command);
            if ((mode & JRCTypes.FS_PRESET) != 0) {
                if (v.presetNumber != null)
                    v.number = v.presetNumber;
                if (v.presetString != null)
                    v.string = v.presetString;
                v.followList();
            } else {
                if ((mode & JRCTypes.FS_VALUE) != 0)
                    v.number = clamp(u, command, number);
                if ((mode & JRCTypes.FS_STRING) != 0)
                    v.string = string == null ? "" : string;
                else if ((mode & JRCTypes.FS_DATA) != 0)
                    v.data = data == null ? new byte[0] : data;
                if ((mode & JRCTypes.FS_VALUE) != 0 && (mode & JRCTypes.FS_STRING) == 0)
                    v.followList();
            }
        }
        Unit.Value now = valueOf(u, command);
        report(s, u, command, after);
        if (named == null && (mode & JRCTypes.FS_PRESET) == 0)
            for (int[] link : now.sets) {
                Unit.Value linked = u.values.get(link[0]);
                if (linked == null)
                    continue;
                linked.number = clamp(u, link[0], link[1]);
                linked.followList();
                report(null, u, link[0], after);
            }
        if (u.restartCommands.contains(command))
            restart(u, after);
        return valueReply(req, long_, command, now);
    }

    /** Tells the unit's sessions (but except) that asked for reports of the command its value now. */
    private void report(Session except, Unit u, int command, List<Out> after) {
        Unit.Value now = valueOf(u, command);
        for (Session other : sessionsOf(u)) {
            if (other == except || !other.backChannel || !(other.reportAll || other.report.contains(command)))
                continue;
            JRollFluid p = bc(other, other.longStrings ? JRCTypes.SP_RETVALUE : JRCTypes.SP_RETFSTAT);
            p.getRCPacket().setField(0, other.longStrings ? valueStr(command, now) : funcStatus(command, now));
            after.add(new Out(other.conn, p));
        }
    }

    /**
     * Once a second: every value with a step (and whose while command has its number) moves by the
     * step, wrapping within its menu line's range, and the sessions that asked are told.
     */
    private void step(List<Out> after) {
        for (Unit u : units) {
            if (!u.present)
                continue;
            for (Map.Entry<Integer, Unit.Value> e : u.values.entrySet()) {
                Unit.Value v = e.getValue();
                if (v.step == null || v.number == null)
                    continue;
                if (v.stepWhile != null) {
                    Unit.Value gate = u.values.get(v.stepWhile[0]);
                    if (gate == null || gate.number == null || gate.number != v.stepWhile[1])
                        continue;
                }
                int n = v.number + v.step;
                Unit.MenuItem item = u.itemFor(e.getKey());
                if (item != null && item.min < item.max)
                    n = n > item.max ? item.min : n < item.min ? item.max : n;
                v.number = n;
                v.followList();
                report(null, u, e.getKey(), after);
            }
        }
    }

    private static int clamp(Unit u, int command, int number) {
        Unit.MenuItem item = u.itemFor(command);
        if (item == null || item.min >= item.max)
            return number;
        return Math.max(item.min, Math.min(item.max, number));
    }

    /** Names go into a 20-character fixed field: plain ASCII only. */
    private static String fixedName(String name) {
        StringBuilder sb = new StringBuilder();
        for (char ch : (name == null ? "" : name).toCharArray())
            if (sb.length() < 20)
                sb.append(ch >= 0x20 && ch <= 0x7E ? ch : '?');
        return sb.toString();
    }

    private static JRollFluid valueReply(JRollFluid req, boolean long_, int command, Unit.Value v) {
        JRollFluid r = new JRollFluid(req, long_ ? JRCTypes.SP_RETVALUE : JRCTypes.SP_RETFSTAT);
        r.getRCPacket().setField(0, long_ ? valueStr(command, v) : funcStatus(command, v));
        return r;
    }

    private static JRCFuncStatusStr funcStatus(int command, Unit.Value v) {
        int mode = v.mode();
        if ((mode & JRCTypes.FS_STRING) != 0)
            return new JRCFuncStatusStr(command, mode, v.numberOrZero(), v.string);
        if ((mode & JRCTypes.FS_DATA) != 0)
            return new JRCFuncStatusStr(command, mode, v.numberOrZero(), v.data);
        return new JRCFuncStatusStr(command, mode, v.numberOrZero());
    }

    private static JRCValueStr valueStr(int command, Unit.Value v) {
        int mode = v.mode();
        if ((mode & JRCTypes.FS_STRING) != 0)
            return new JRCValueStr(command, mode, v.numberOrZero(), v.string);
        if ((mode & JRCTypes.FS_DATA) != 0)
            return new JRCValueStr(command, mode, v.numberOrZero(), v.data);
        return new JRCValueStr(command, mode, v.numberOrZero());
    }

    // ------------------------------------------------------------------------------------------
    // Restart, drop and return

    /**
     * Ends every session of the unit with a bc TERM, forgets its open files and starts it from its
     * file store (Unit.boot); with a restart time the unit also leaves the network for that many
     * seconds.
     */
    private void restart(Unit u, List<Out> after) {
        for (Session s : sessionsOf(u))
            terminate(s, "Restart", after);
        openFiles.values().removeIf(f -> f.unit == u);
        u.boot();
        if (u.restartSeconds > 0 && !u.gateway) {
            u.present = false;
            announce(u, after);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    List<Out> outs = new ArrayList<Out>();
                    synchronized (Network.this) {
                        u.present = true;
                        announce(u, outs);
                    }
                    send(outs);
                }
            }, u.restartSeconds * 1000L);
        }
    }

    /** Console commands; see StandIn.HELP. */
    synchronized String command(String verb, Unit u, List<Out> outs) {
        switch (verb) {
        case "drop":
            if (u.gateway)
                return "the gateway cannot be dropped";
            u.present = false;
            announce(u, outs);
            return "dropped " + u;
        case "return":
            u.present = true;
            announce(u, outs);
            return "returned " + u;
        case "restart":
            restart(u, outs);
            return "restarted " + u;
        default:
            return "unknown command " + verb;
        }
    }

    synchronized String describe() {
        StringBuilder sb = new StringBuilder();
        for (Unit u : units) {
            sb.append(u);
            sb.append(busy(u) ? " busy" : "");
            for (Session s : sessionsOf(u))
                sb.append(String.format("%n    session %03X services 0x%X%s", s.index, s.services, s.backChannel ? " bc" : ""));
            sb.append(String.format("%n"));
        }
        return sb.toString().trim();
    }

    // ------------------------------------------------------------------------------------------
    // Files

    private JRollFluid file(Connection c, Unit u, JRollFluid req) {
        JRCBase in = req.getRCPacket();
        FileStore store = u.files;
        switch (req.getRollHdrPktType()) {
        case JRCTypes.SP_FILEDIR: {
            List<String> path = store.normalize(in.getStringField(0).getString());
            FileStore.Node dir = store.find(path);
            if (dir == null || !dir.dir)
                return nack(req, "No folder " + in.getStringField(0).getString());
            FileStore.Node up = path.isEmpty() ? dir : store.parent(path);
            List<Map.Entry<String, FileStore.Node>> items = new ArrayList<Map.Entry<String, FileStore.Node>>();
            items.add(new AbstractMap.SimpleEntry<String, FileStore.Node>(".", dir));
            items.add(new AbstractMap.SimpleEntry<String, FileStore.Node>("..", up));
            for (FileStore.Node child : dir.children.values())
                items.add(new AbstractMap.SimpleEntry<String, FileStore.Node>(child.name, child));
            return listing(c, req, JRCTypes.SP_FILEDIR, u, 0, items);
        }
        case JRCTypes.SP_FILEOPEN:
            return fileOpen(c, u, req);
        case JRCTypes.SP_FILEREAD: {
            JRCFileStr fs = (JRCFileStr) in.getField(0);
            OpenFile f = openFiles.get(fs.getFileHandle());
            if (f == null || f.unit != u || f.write)
                return nack(req, "No file open for reading with handle " + fs.getFileHandle());
            int offset = Math.max(0, fs.getOffset());
            int n = Math.max(0, Math.min(fs.getExtra() & 0xFFFF, f.data.length - offset));
            JRollFluid r = new JRollFluid(req, JRCTypes.SP_RETFILEREAD);
            JRCFileStr out = (JRCFileStr) r.getRCPacket().getField(0);
            out.setFileHandle(fs.getFileHandle());
            out.setOffset(n);
            ((JRCDataStr) r.getRCPacket().getField(1)).setData(n == 0 ? new byte[0] : Arrays.copyOfRange(f.data, offset, offset + n));
            return r;
        }
        case JRCTypes.SP_FILEWRITE: {
            JRCFileStr fs = (JRCFileStr) in.getField(0);
            byte[] data = ((JRCDataStr) in.getField(1)).getData();
            OpenFile f = openFiles.get(fs.getFileHandle());
            JRollFluid r = new JRollFluid(req, JRCTypes.SP_FILERET);
            JRCFileStr out = (JRCFileStr) r.getRCPacket().getField(0);
            if (f == null || f.unit != u || !f.write) {
                out.setFileHandle(-1);
                out.setExtra(JRCTypes.FILEERROR_ACCESS);
                return r;
            }
            int offset = Math.max(0, fs.getOffset());
            int n = data == null ? 0 : data.length;
            if (offset + n > f.data.length)
                f.data = Arrays.copyOf(f.data, Math.max(offset + n, f.data.length * 2));
            if (n > 0)
                System.arraycopy(data, 0, f.data, offset, n);
            f.length = Math.max(f.length, offset + n);
            out.setFileHandle(fs.getFileHandle());
            out.setOffset(n);
            return r;
        }
        case JRCTypes.SP_FILECLOSE: {
            JRCFileStr fs = (JRCFileStr) in.getField(0);
            OpenFile f = openFiles.get(fs.getFileHandle());
            // Unknown handles are acknowledged too.
            if (f != null && f.unit == u) {
                openFiles.remove(fs.getFileHandle());
                if (f.write)
                    commit(store, f, fs.getOffset());
            }
            return ack(req);
        }
        case JRCTypes.SP_FILEDELETE: {
            List<String> path = store.normalize(in.getStringField(0).getString());
            FileStore.Node node = store.find(path);
            if (node == null || path.isEmpty() || (node.dir && !node.children.isEmpty()))
                return nack(req, "Cannot delete " + in.getStringField(0).getString());
            store.parent(path).children.remove(FileStore.key(last(path)));
            return ack(req);
        }
        case JRCTypes.SP_FILERENAME: {
            List<String> from = store.normalize(in.getStringField(0).getString());
            List<String> to = store.normalize(in.getStringField(1).getString());
            FileStore.Node node = store.find(from);
            FileStore.Node newParent = store.parent(to);
            if (node == null || from.isEmpty() || to.isEmpty() || store.find(to) != null || newParent == null
                    || !newParent.dir || (to.size() > from.size() && lower(to).subList(0, from.size()).equals(lower(from))))
                return nack(req, "Cannot rename " + in.getStringField(0).getString());
            store.parent(from).children.remove(FileStore.key(last(from)));
            node.name = last(to);
            newParent.children.put(FileStore.key(node.name), node);
            return ack(req);
        }
        default: { // SP_MAKEDIRECTORY
            List<String> path = store.normalize(in.getStringField(0).getString());
            FileStore.Node parent = store.parent(path);
            if (path.isEmpty() || store.find(path) != null || parent == null || !parent.dir)
                return nack(req, "Cannot make folder " + in.getStringField(0).getString());
            parent.children.put(FileStore.key(last(path)), new FileStore.Node(last(path), true, FileStore.now()));
            return ack(req);
        }
        }
    }

    private JRollFluid fileOpen(Connection c, Unit u, JRollFluid req) {
        JRCBase in = req.getRCPacket();
        JRCFileStr request = (JRCFileStr) in.getField(0);
        int flags = request.getExtra();
        boolean write = (flags & (JRCTypes.FILEOPEN_WRONLY | JRCTypes.FILEOPEN_RDWR)) != 0;
        List<String> path = u.files.normalize(in.getStringField(1).getString());
        FileStore.Node node = u.files.find(path);
        int error = 0;
        if (write) {
            FileStore.Node parent = u.files.parent(path);
            if (path.isEmpty() || (node != null && node.dir))
                error = JRCTypes.FILEERROR_TYPE;
            else if (parent == null)
                error = JRCTypes.FILEERROR_NOENT;
            else if (!parent.dir)
                error = JRCTypes.FILEERROR_ACCESS;
            else if (node != null && (flags & JRCTypes.FILEOPEN_CREATE) != 0 && (flags & JRCTypes.FILEOPEN_EXCLUSIVE) != 0)
                error = JRCTypes.FILEERROR_EXIST;
            else if (node == null && (flags & JRCTypes.FILEOPEN_CREATE) == 0)
                error = JRCTypes.FILEERROR_NOENT;
        } else if (node == null) {
            error = JRCTypes.FILEERROR_NOENT;
        } else if (node.dir) {
            error = JRCTypes.FILEERROR_TYPE;
        }
        JRollFluid r = new JRollFluid(req, JRCTypes.SP_RETFILEOPEN);
        JRCFileStr out = (JRCFileStr) r.getRCPacket().getField(0);
        out.getNumberField(0).setValue(request.getNumberField(0).getValue());
        if (error != 0) {
            out.setFileHandle(-1);
            out.setExtra(error);
            return r;
        }
        OpenFile f = new OpenFile();
        f.conn = c;
        f.unit = u;
        f.path = path;
        f.write = write;
        if (!write) {
            f.data = node.data;
        } else if (node != null && (flags & JRCTypes.FILEOPEN_TRUNCATE) == 0) {
            f.data = node.data.clone();
            f.length = node.data.length;
        } else {
            f.data = new byte[0];
        }
        int handle = nextHandle();
        openFiles.put(handle, f);
        out.setFileHandle(handle);
        out.setOffset(BLOCK_SIZE);
        if (node != null)
            fillInfo((JRCFileInfoHdrStr) r.getRCPacket().getField(1), node);
        return r;
    }

    private int nextHandle() {
        int handle;
        do {
            handle = nextHandle++;
            if (nextHandle > 0x7FFF)
                nextHandle = 1;
        } while (openFiles.containsKey(handle));
        return handle;
    }

    /** Stores a closed write; the close's offset is the file time in seconds (0: now). */
    private static void commit(FileStore store, OpenFile f, int time) {
        FileStore.Node parent = store.parent(f.path);
        if (parent == null || !parent.dir)
            return;
        String name = last(f.path);
        FileStore.Node node = parent.children.get(FileStore.key(name));
        if (node == null) {
            node = new FileStore.Node(name, false, 0);
            parent.children.put(FileStore.key(name), node);
        } else if (node.dir) {
            return;
        }
        node.data = Arrays.copyOf(f.data, f.length);
        node.time = time != 0 ? time : FileStore.now();
        if (f.unit.hdw && FileStore.key(name).equals("hardware"))
            store.unwrap(parent, node);
    }

    private static void fillInfo(JRCFileInfoHdrStr info, FileStore.Node node) {
        info.getNumberField(JRCFileInfoHdrStr.TIME).setValue(node.time);
        info.getNumberField(JRCFileInfoHdrStr.ATTRIB).setValue(node.dir ? JRCTypes.FILEINFO_SUBDIR : JRCTypes.FILEINFO_ARCH);
        info.getNumberField(JRCFileInfoHdrStr.LENGTH).setValue(node.dir ? 0 : node.data.length);
    }

    private static String last(List<String> path) {
        return path.get(path.size() - 1);
    }

    private static List<String> lower(List<String> path) {
        List<String> list = new ArrayList<String>();
        for (String part : path)
            list.add(FileStore.key(part));
        return list;
    }
}
