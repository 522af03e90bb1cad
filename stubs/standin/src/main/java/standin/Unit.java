package standin;

import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrollfluid.JRCDevInfoStr;
import com.dallerio.rollcall.jrollfluid.JRCFuncStr;
import com.dallerio.rollcall.jrollfluid.JRCIdStr;
import com.dallerio.rollcall.jrollfluid.JRCMenuStr;
import com.dallerio.rollcall.jrollfluid.JRCTypes;
import com.dallerio.rollcall.jrollfluid.JRCVersionStr;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * One device the stand-in plays (the gateway, a unit, a modular frame or a module), as loaded from
 * its unit.ini and files folder, and changed while the stand-in runs.
 */
final class Unit {

    /** One line of the menu table. */
    static final class MenuItem {
        int index;
        int style;
        int command;
        int min;
        int max;
        int step;
        int div;
        String text;
        String format;

        boolean isPartial() {
            return (style & JRCTypes.CM_STYLEMASK) == JRCTypes.CM_PARTIAL;
        }

        JRCFuncStr toFuncStr() {
            JRCFuncStr f = new JRCFuncStr();
            f.setMenuIndex(index);
            f.setStyle(style);
            f.setCommand(command);
            f.setMinRange(min);
            f.setMaxRange(max);
            f.setStep(step);
            f.setDivScale(div);
            f.setText(text);
            f.setParamString(format);
            return f;
        }

        JRCMenuStr toMenuStr() {
            JRCMenuStr m = new JRCMenuStr();
            m.setMenuIndex(index);
            m.setStyle(style);
            m.setCommand(command);
            m.setMinRange(min);
            m.setMaxRange(max);
            m.setStep(step);
            m.setDivScale(div);
            m.setText(text);
            m.setParamString(format);
            return m;
        }
    }

    /** The state behind one control command. */
    static final class Value {
        Integer number;
        String string;
        byte[] data;
        Integer presetNumber;
        String presetString;
        /** Texts of a list item: setting the number sets the string to list[number]. */
        String[] list;
        /** Each second the number moves by step, wrapping within its menu line's range; null: it stays. */
        Integer step;
        /** {command, number}: the number steps only while that command has that number; null: always. */
        int[] stepWhile;
        /** Fields whose bytes, in Base64, are the string: hex digits, or n16 / n32 for the number. */
        String[] base64;
        /** {command, number} pairs: setting this command sets those commands to those numbers, in order. */
        final List<int[]> sets = new ArrayList<int[]>();

        /** FS_VALUE / FS_STRING / FS_DATA bits for what the value holds; never 0. */
        int mode() {
            int mode = 0;
            if (number != null)
                mode |= JRCTypes.FS_VALUE;
            if (string != null)
                mode |= JRCTypes.FS_STRING;
            else if (data != null)
                mode |= JRCTypes.FS_DATA;
            return mode == 0 ? JRCTypes.FS_VALUE : mode;
        }

        int numberOrZero() {
            return number == null ? 0 : number;
        }

        /** The string follows the number: the list item's text, or the Base64 of the fields. */
        void followList() {
            if (list != null && number != null && number >= 0 && number < list.length)
                string = list[number];
            if (base64 != null && number != null)
                string = Base64.getEncoder().encodeToString(bytes(base64, number));
        }

        static byte[] bytes(String[] fields, int number) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (String field : fields) {
                if (field.equalsIgnoreCase("n16") || field.equalsIgnoreCase("n32")) {
                    for (int shift = field.endsWith("32") ? 24 : 8; shift >= 0; shift -= 8)
                        out.write(number >> shift);
                } else {
                    if (field.length() % 2 != 0)
                        throw new IllegalArgumentException("odd number of hex digits in " + field);
                    for (int i = 0; i < field.length(); i += 2)
                        out.write(Integer.parseInt(field.substring(i, i + 2), 16));
                }
            }
            return out.toByteArray();
        }
    }

    final JAddress address;
    final String folder;
    int service;
    int id;
    int major;
    int minor;
    int alpha = ' ';
    int cmdSet;
    String name;
    boolean gateway;
    boolean singleSession;
    boolean present = true;
    int nameCommand = -1;
    final Set<Integer> restartCommands = new HashSet<Integer>();
    int restartSeconds;
    /** A file written as HARDWARE is taken apart into the files it wraps (FileStore.unwrap). */
    boolean hdw;
    /** The id the device answers with while its loader runs; -1: it has no loader. */
    int loaderId = -1;
    /** The CRC list the device looks for when it starts (see boot). */
    String bootFile;
    /** The file whose [ROLLCALL] section names the version of the device's application. */
    String versionFile;
    /** The loader runs instead of the application. */
    boolean inLoader;
    final TreeMap<Integer, MenuItem> menu = new TreeMap<Integer, MenuItem>();
    final TreeMap<Integer, Value> values = new TreeMap<Integer, Value>();
    FileStore files = new FileStore();

    Unit(JAddress address, String folder) {
        this.address = new JAddress(address.getNet(), address.getUnit(), address.getPort(), 0);
        this.folder = folder;
    }

    boolean has(int serviceBits) {
        return (service & serviceBits) == serviceBits;
    }

    boolean longStrings() {
        return (service & 0x8000) != 0;
    }

    boolean sameBox(Unit other) {
        return address.getNet() == other.address.getNet() && address.getUnit() == other.address.getUnit();
    }

    JRCIdStr idStr() {
        JRCIdStr idStr = new JRCIdStr();
        idStr.getNumberField(0).setValue(service);
        idStr.setId(inLoader ? loaderId : id);
        JRCVersionStr version = new JRCVersionStr();
        version.setVersion(major, minor, alpha, cmdSet);
        idStr.setVersion(version);
        idStr.setUserName(name);
        return idStr;
    }

    JRCDevInfoStr devInfo(boolean busy) {
        JRCDevInfoStr devInfo = new JRCDevInfoStr();
        devInfo.getFullAdress().setAddress(address);
        devInfo.setIdStr(idStr());
        devInfo.getStatusStr().setStatus(present ? JRCTypes.SS_PRESENT | JRCTypes.SS_ONLINE : 0);
        devInfo.getStatusStr().setServiceStatus((short) (busy ? JRCTypes.SV_CONTROL : 0));
        return devInfo;
    }

    /**
     * Starts the device from its file store, as a device with a loader does: the application runs
     * (with its own id, and the version its version file names) while the boot file, a CRC list of
     * "CRC path" lines, is there and so is every file it lists; otherwise the loader runs.
     */
    void boot() {
        if (loaderId < 0)
            return;
        FileStore.Node list = files.find(bootFile);
        inLoader = list == null || list.dir;
        if (!inLoader)
            for (String line : lines(list)) {
                String[] parts = line.trim().split("\\s+");
                if (!line.trim().startsWith(";") && parts.length == 2 && files.find(parts[1]) == null)
                    inLoader = true;
            }
        FileStore.Node version = versionFile == null ? null : files.find(versionFile);
        if (inLoader || version == null || version.dir)
            return;
        // [ROLLCALL] MajorVers, MinorVers, AlphaVers (a character code) and MenuVers (the command set)
        boolean rollcall = false;
        for (String line : lines(version)) {
            String l = line.replace(" ", "").trim();
            int eq = l.indexOf('=');
            if (l.startsWith("["))
                rollcall = l.equalsIgnoreCase("[ROLLCALL]");
            else if (rollcall && eq > 0 && !l.startsWith(";")) {
                int value = (int) DataLoader.number(l.substring(eq + 1));
                switch (l.substring(0, eq).toLowerCase()) {
                case "majorvers":
                    major = value;
                    break;
                case "minorvers":
                    minor = value;
                    break;
                case "alphavers":
                    alpha = value;
                    break;
                case "menuvers":
                    cmdSet = value;
                    break;
                default:
                    break;
                }
            }
        }
    }

    private static String[] lines(FileStore.Node file) {
        return new String(file.data, StandardCharsets.ISO_8859_1).split("\n");
    }

    /** The contiguous block of menu lines that starts at partial (empty if there is no line there). */
    List<MenuItem> partial(long partial) {
        List<MenuItem> items = new ArrayList<MenuItem>();
        if (partial < 0 || partial > Integer.MAX_VALUE)
            return items;
        for (int i = (int) partial; menu.containsKey(i); i++)
            items.add(menu.get(i));
        return items;
    }

    /** The first non-partial menu line that controls the command, or null. */
    MenuItem itemFor(int command) {
        for (MenuItem item : menu.values())
            if (item.command == command && !item.isPartial())
                return item;
        return null;
    }

    @Override
    public String toString() {
        String shownId = inLoader ? loaderId + " (loader)" : String.valueOf(id);
        return address + " id " + shownId + " \"" + name + "\"" + (present ? "" : " (dropped)");
    }
}
