/*
 * Holds one log's metadata and converts it to and from a single text line of Key[value] pairs.
 * toString writes the fields in a fixed order followed by the UnitDetails text, and the String
 * constructor reads each value back as the text between its key and the next key in that order, so
 * the two must keep the same order and key names. getFileName rebuilds the log file name from the
 * times and suffix.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.logging;

import com.dallerio.controlapplet.ui.template.widgets.loudness.UnitDetails;

import java.io.Serializable;

public class LogIndexEntry implements Serializable {

    private final static String OPEN_BRACKET = "[";
    private final static String CLOSE_BRACKET = "]";

    /**
     * Key names used both to write and to find each value; the parser looks for the key followed
     * by "[".
     */
    public final static String SUFFIX = "Suffix";
    public final static String TIMEZONEID = "TimeZoneId";
    public final static String LOCALTIME = "LocalTime";
    public final static String UTCSTART = "UTCStart";
    public final static String UTCSTOP = "UTCStop";
    public final static String CHANID = "ChanId";
    public final static String PROGID = "ProgId";
    public final static String BLOCK = "Block";

    public String suffix = "";
    public String timeZoneId = "";
    public String localTime = "";
    public String utcStart = "";
    public String utcStop = "";
    public String chanId = "";
    public String progId = "";
    public String block = "";
    /**
     * Text fields default to empty strings, which getFileName and the table read as not set;
     * unitDetails stays null unless assigned.
     */
    public UnitDetails unitDetails;

    public LogIndexEntry() {}

    public LogIndexEntry(String entry) {
        this.suffix = extractValue(entry, SUFFIX, TIMEZONEID);
        this.timeZoneId = extractValue(entry, TIMEZONEID, LOCALTIME);
        this.localTime = extractValue(entry, LOCALTIME, UTCSTART);
        this.utcStart = extractValue(entry, UTCSTART, UTCSTOP);
        this.utcStop = extractValue(entry, UTCSTOP, CHANID);
        this.chanId = extractValue(entry, CHANID, PROGID);
        this.progId = extractValue(entry, PROGID, BLOCK);
        // The block value ends where the UnitDetails address key begins; the serial, last on the
        // line, runs to the end of the text.
        this.block = extractValue(entry, BLOCK, UnitDetails.UNITADDRESS);

        this.unitDetails = new UnitDetails();
        this.unitDetails.address = extractValue(entry, UnitDetails.UNITADDRESS, UnitDetails.UNITNAME);
        this.unitDetails.name = extractValue(entry, UnitDetails.UNITNAME, UnitDetails.UNITTYPE);
        this.unitDetails.type = extractValue(entry, UnitDetails.UNITTYPE, UnitDetails.UNITID);
        this.unitDetails.id = extractValue(entry, UnitDetails.UNITID, UnitDetails.UNITVERSION);
        this.unitDetails.version = extractValue(entry, UnitDetails.UNITVERSION, UnitDetails.UNITSERIAL);
        this.unitDetails.serial = extractValue(entry, UnitDetails.UNITSERIAL, null);
    }

    /**
     * Takes the text from "startVal[" up to "endVal[", or to the end when endVal is null, then
     * returns what lies between its first "[" and last "]". Example: in "Suffix[0] TimeZoneId[UTC]
     * ", SUFFIX to TIMEZONEID gives "Suffix[0] ", which yields "0". Either key missing gives "".
     */
    private String extractValue(String entry, String startVal, String endVal) {
        int startInd = entry.indexOf(startVal+OPEN_BRACKET);
        int endInd;
        if (endVal == null) {
            endInd = entry.length();
        } else {
            endInd = entry.indexOf(endVal+OPEN_BRACKET);
        }

        if (startInd != -1 && endInd != -1) {
            entry = entry.substring(startInd, endInd);
            startInd = entry.indexOf(OPEN_BRACKET);
            int endBracket = entry.lastIndexOf(CLOSE_BRACKET);
            entry = entry.substring(startInd+1, endBracket);
            return entry;
        } else {
            return "";
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(SUFFIX).append(OPEN_BRACKET).append(suffix).append(CLOSE_BRACKET).append(" ");
        builder.append(TIMEZONEID).append(OPEN_BRACKET).append(timeZoneId).append(CLOSE_BRACKET).append(" ");
        builder.append(LOCALTIME).append(OPEN_BRACKET).append(localTime).append(CLOSE_BRACKET).append(" ");
        builder.append(UTCSTART).append(OPEN_BRACKET).append(utcStart).append(CLOSE_BRACKET).append(" ");
        builder.append(UTCSTOP).append(OPEN_BRACKET).append(utcStop).append(CLOSE_BRACKET).append(" ");
        builder.append(CHANID).append(OPEN_BRACKET).append(chanId).append(CLOSE_BRACKET).append(" ");
        builder.append(PROGID).append(OPEN_BRACKET).append(progId).append(CLOSE_BRACKET).append(" ");
        builder.append(BLOCK).append(OPEN_BRACKET).append(block).append(CLOSE_BRACKET).append(" ");
        builder.append(unitDetails);
        return builder.toString();
    }

    /**
     * With no stop time this is the in-progress name utcStart_suffix.csv that Log writes to; after
     * close it matches the renamed utcStart_utcStop_suffix.csv.
     */
    public String getFileName() {
        if (utcStop.equals("")) {
            return utcStart + "_" + suffix + ".csv";
        }
        return utcStart + "_" + utcStop + "_" + suffix + ".csv";
    }
}
