package standin;

import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrollfluid.JRCTypes;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the stand-in's data folder: one sub-folder per device, holding a unit.ini and an optional
 * files folder (the device's file store). data/README.md describes the format.
 */
final class DataLoader {

    private DataLoader() {
    }

    static List<Unit> load(File dataDir) throws IOException {
        File[] folders = dataDir.listFiles();
        if (folders == null)
            throw new IOException("No data folder at " + dataDir);
        Arrays.sort(folders);
        List<Unit> units = new ArrayList<Unit>();
        Set<String> addresses = new HashSet<String>();
        int gateways = 0;
        for (File folder : folders) {
            File ini = new File(folder, "unit.ini");
            if (!ini.isFile())
                continue;
            Unit unit = loadUnit(folder, ini);
            if (!addresses.add(unit.address.toString()))
                throw new IOException(ini + ": address " + unit.address + " is used twice");
            if (unit.gateway)
                gateways++;
            units.add(unit);
        }
        if (gateways != 1)
            throw new IOException(dataDir + ": needs exactly one unit with gateway = yes, found " + gateways);
        units.sort((a, b) -> Integer.compare(a.address.hashCode(), b.address.hashCode()));
        return units;
    }

    private static Unit loadUnit(File folder, File ini) throws IOException {
        List<String> lines = Files.readAllLines(ini.toPath(), StandardCharsets.UTF_8);
        Unit unit = null;
        String section = "";
        String workDir = "\\";
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            String where = ini + ":" + (n + 1) + ": ";
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            try {
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim().toLowerCase();
                    if (!section.equals("menu") && !section.equals("values"))
                        throw new IllegalArgumentException("unknown section [" + section + "]");
                    if (unit == null)
                        throw new IllegalArgumentException("address must come first");
                    continue;
                }
                if (section.equals("menu")) {
                    addMenuItem(unit, tokens(line));
                } else if (section.equals("values")) {
                    addValue(unit, tokens(line));
                } else {
                    int eq = line.indexOf('=');
                    if (eq < 0)
                        throw new IllegalArgumentException("expected key = value");
                    String key = line.substring(0, eq).trim().toLowerCase();
                    String value = line.substring(eq + 1).trim();
                    if (key.equals("address")) {
                        unit = new Unit(parseAddress(value), folder.getName());
                        continue;
                    }
                    if (unit == null)
                        throw new IllegalArgumentException("address must come first");
                    if (key.equals("workdir"))
                        workDir = value;
                    else
                        setKey(unit, key, value);
                }
            } catch (RuntimeException e) {
                throw new IOException(where + e.getMessage(), e);
            }
        }
        if (unit == null)
            throw new IOException(ini + ": no address");
        if (unit.name == null)
            throw new IOException(ini + ": no name");
        checkFixed(ini + ": name", unit.name);
        if (unit.gateway && !unit.has(JRCTypes.SV_MAP))
            throw new IOException(ini + ": a gateway needs the map service 0x40");
        for (Unit.MenuItem item : unit.menu.values()) {
            checkAscii(ini + ": menu line " + item.index, item.text);
            checkAscii(ini + ": menu line " + item.index, item.format);
            if (!unit.longStrings()) {
                checkFixed(ini + ": menu line " + item.index, item.text);
                checkFixed(ini + ": menu line " + item.index, item.format);
            }
        }
        File files = new File(folder, "files");
        if (files.isDirectory())
            unit.files.load(files);
        unit.files.setWorkDir(workDir);
        if (unit.loaderId >= 0 && unit.bootFile == null)
            throw new IOException(ini + ": a unit with a loader needs a bootfile");
        try {
            unit.boot();
        } catch (NumberFormatException e) {
            throw new IOException(ini + ": versionfile " + unit.versionFile + ": " + e.getMessage(), e);
        }
        return unit;
    }

    private static void setKey(Unit unit, String key, String value) {
        switch (key) {
        case "service":
            unit.service = (int) number(value) & 0xFFFF;
            break;
        case "id":
            unit.id = (int) number(value) & 0xFFFF;
            break;
        case "version": {
            String[] parts = value.split("\\.");
            if (parts.length != 2)
                throw new IllegalArgumentException("version is major.minor");
            unit.major = (int) number(parts[0]);
            unit.minor = (int) number(parts[1]);
            break;
        }
        case "alpha":
            unit.alpha = value.isEmpty() ? ' ' : value.charAt(0);
            break;
        case "cmdset":
            unit.cmdSet = (int) number(value);
            break;
        case "name":
            unit.name = value;
            break;
        case "gateway":
            unit.gateway = yes(value);
            break;
        case "singlesession":
            unit.singleSession = yes(value);
            break;
        case "present":
            unit.present = yes(value);
            break;
        case "namecommand":
            unit.nameCommand = (int) number(value);
            break;
        case "restart":
            for (String command : value.split("[\\s,]+"))
                if (!command.isEmpty())
                    unit.restartCommands.add((int) number(command));
            break;
        case "restarttime":
            unit.restartSeconds = (int) number(value);
            break;
        case "hdw":
            unit.hdw = yes(value);
            break;
        case "loader":
            unit.loaderId = (int) number(value) & 0xFFFF;
            break;
        case "bootfile":
            unit.bootFile = value;
            break;
        case "versionfile":
            unit.versionFile = value;
            break;
        default:
            throw new IllegalArgumentException("unknown key " + key);
        }
    }

    // index style command min max step div "text" "format"
    private static void addMenuItem(Unit unit, List<String> t) {
        if (t.size() != 9)
            throw new IllegalArgumentException("a menu line is: index style command min max step div \"text\" \"format\"");
        Unit.MenuItem item = new Unit.MenuItem();
        item.index = (int) number(t.get(0));
        item.style = (int) number(t.get(1));
        item.command = (int) number(t.get(2));
        item.min = (int) number(t.get(3));
        item.max = (int) number(t.get(4));
        item.step = (int) number(t.get(5));
        item.div = (int) number(t.get(6));
        item.text = t.get(7);
        item.format = t.get(8);
        if (unit.menu.put(item.index, item) != null)
            throw new IllegalArgumentException("menu index " + item.index + " is used twice");
    }

    // command value=N string="..." preset=N presetstring="..." list="A|B|C" step=N while=C:N
    // base64="hex n16 n32" sets="C:N C:N"
    private static void addValue(Unit unit, List<String> t) {
        Unit.Value value = new Unit.Value();
        int command = (int) number(t.get(0));
        for (String pair : t.subList(1, t.size())) {
            int eq = pair.indexOf('=');
            if (eq < 0)
                throw new IllegalArgumentException("expected key=value, got " + pair);
            String key = pair.substring(0, eq).toLowerCase();
            String v = pair.substring(eq + 1);
            switch (key) {
            case "value":
                value.number = (int) number(v);
                break;
            case "string":
                value.string = v;
                break;
            case "preset":
                value.presetNumber = (int) number(v);
                break;
            case "presetstring":
                value.presetString = v;
                break;
            case "list":
                value.list = v.split("\\|", -1);
                break;
            case "step":
                value.step = (int) number(v);
                break;
            case "while":
                value.stepWhile = pair(v);
                break;
            case "base64":
                value.base64 = v.trim().split("\\s+");
                Unit.Value.bytes(value.base64, 0);
                break;
            case "sets":
                for (String link : v.trim().split("\\s+"))
                    value.sets.add(pair(link));
                break;
            default:
                throw new IllegalArgumentException("unknown value key " + key);
            }
        }
        value.followList();
        if (unit.values.put(command, value) != null)
            throw new IllegalArgumentException("command " + command + " is given twice");
    }

    /** command:number */
    private static int[] pair(String s) {
        String[] parts = s.split(":");
        if (parts.length != 2)
            throw new IllegalArgumentException("expected command:number, got " + s);
        return new int[] { (int) number(parts[0]), (int) number(parts[1]) };
    }

    /** Splits on blanks; a double-quoted part (which may be empty) keeps its blanks. */
    static List<String> tokens(String line) {
        List<String> tokens = new ArrayList<String>();
        StringBuilder token = new StringBuilder();
        boolean inQuotes = false;
        boolean started = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                inQuotes = !inQuotes;
                started = true;
            } else if (!inQuotes && Character.isWhitespace(c)) {
                if (started)
                    tokens.add(token.toString());
                token.setLength(0);
                started = false;
            } else {
                token.append(c);
                started = true;
            }
        }
        if (inQuotes)
            throw new IllegalArgumentException("unclosed quote");
        if (started)
            tokens.add(token.toString());
        return tokens;
    }

    /** Decimal, or hex with 0x; may be negative. */
    static long number(String s) {
        String v = s.trim();
        boolean negative = v.startsWith("-");
        if (negative)
            v = v.substring(1);
        long n = v.toLowerCase().startsWith("0x") ? Long.parseLong(v.substring(2), 16) : Long.parseLong(v);
        return negative ? -n : n;
    }

    /** NNNN:UU:PP in hex. */
    static JAddress parseAddress(String s) {
        String[] parts = s.trim().split(":");
        if (parts.length != 3)
            throw new IllegalArgumentException("an address is NNNN:UU:PP (hex), got " + s);
        return new JAddress(Integer.parseInt(parts[0], 16), Integer.parseInt(parts[1], 16), Integer.parseInt(parts[2], 16));
    }

    private static boolean yes(String value) {
        return value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true") || value.equals("1");
    }

    private static void checkAscii(String what, String text) throws IOException {
        for (char c : text.toCharArray())
            if (c < 0x20 || c > 0x7E)
                throw new IOException(what + ": \"" + text + "\" must be plain ASCII");
    }

    /** Fixed 20-character fields (unit names, short-dialect menu texts). */
    private static void checkFixed(String what, String text) throws IOException {
        checkAscii(what, text);
        if (text.length() > 20)
            throw new IOException(what + ": \"" + text + "\" is longer than 20 characters");
    }
}
