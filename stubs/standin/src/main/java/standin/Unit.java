package standin;

import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrollfluid.JRCDevInfoStr;
import com.dallerio.rollcall.jrollfluid.JRCFuncStr;
import com.dallerio.rollcall.jrollfluid.JRCIdStr;
import com.dallerio.rollcall.jrollfluid.JRCMenuStr;
import com.dallerio.rollcall.jrollfluid.JRCTypes;
import com.dallerio.rollcall.jrollfluid.JRCVersionStr;

import java.util.ArrayList;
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

        void followList() {
            if (list != null && number != null && number >= 0 && number < list.length)
                string = list[number];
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
        idStr.setId(id);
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
        return address + " id " + id + " \"" + name + "\"" + (present ? "" : " (dropped)");
    }
}
