/*
 * Holds the settings of one XY panel as a map from setting name to integer text, seeded with
 * defaults when constructed. Each line of an XY panel section of a template is passed to
 * parseLine, which overwrites the matching default with the line's value. getSetting then reads a
 * value back using one of the public key constants.
 */
package com.dallerio.controlapplet.rollcall.template.parser;

import com.dallerio.controlapplet.exception.ParseException;

import java.util.HashMap;

/**
 * stores settings for XY Panel control entries
 *
 */
public class XYPanelSettings {
    public static String CMD_ROUTING_DEST_BASE = "CMDRoutingDestBase";
    public static String CMD_PROTECT_DEST_BASE = "CMDProtectDestBase";
    public static String CMD_STATUS_DEST_BASE = "CMDStatusDestBase";
    public static String CMD_REFERENCE_SOURCE_BASE = "CMDReferenceSourceBase";
    public static String CMD_NAME_DEST_BASE = "CMDNameDestBase";
    public static String CMD_NAME_SOURCE_BASE = "CMDNameSourceBase";
    public static String CMD_DEST_ROUTE_INDEX = "CMDDestRouteIndex";
    public static String CMD_SOURCE_NAME_INDEX = "CMDSourceNameIndex";
    public static String CMD_DEST_NAME_INDEX = "CMDDestNameIndex";
    public static String CMD_SOURCE_ROUTE = "CMDSourceRoute";
    public static String CMD_SOURCE_NAME = "CMDSourceName";
    public static String CMD_DEST_NAME = "CMDDestName";
    public static String CMD_DEST_PROTECT = "CMDDestProtect";
    public static String CMD_SOURCE_COUNT = "CMDSourceCount";
    public static String CMD_DEST_COUNT = "CMDDestCount";        
    
    public static String ONE_BASED = "OneBased";
    public static String SOURCE_COUNT = "SourceCount";
    public static String DEST_COUNT = "DestCount";
    public static String SOURCE_PANEL_COLUMNS = "SourcePanelColumns";
    public static String SOURCE_PANEL_ROWS = "SourcePanelRows";
    public static String DEST_PANEL_COLUMNS = "DestPanelColumns";
    public static String DEST_PANEL_ROWS = "DestPanelRows";
    public static String SOURCE_BUTTON_WIDTH = "SourceButtonWidth";
    public static String SOURCE_BUTTON_HEIGHT = "SourceButtonHeight";
    public static String DEST_BUTTON_WIDTH = "DestButtonWidth";
    public static String DEST_BUTTON_HEIGHT = "DestButtonHeight";
    public static String SHOW_PORTS = "ShowPorts";
    public static String SHOW_REFERENCE = "ShowReference";
    public static String SHOW_PROTECT = "ShowProtect";
    public static String UNDO_FUNTION = "UndoFunction";
    public static String TAKE_FUNTION = "TakeFunction";
    public static String FILTER_FUNTION = "FilterFunction";
    public static String ALLOW_NAME_EDIT = "AllowNameEdit";
    public static String ALLOW_PROTECT_EDIT = "AllowProtectEdit";
    public static String ALLOW_OPTIONS = "AllowOptions";
    public static String ALLOW_RESIZE = "AllowResize";
    public static String ALLOW_POPOUT = "AllowPopout";
    public static String ALLOW_BUTTON_MAPS = "AllowButtonMaps";
    public static String ALLOW_REMOTE_STORAGE = "AllowRemoteStorage"; 
    
    /**
     * Keys are exactly the constants above, and every key gets a default in the constructor, so
     * getSetting with any of these constants returns a value. Values are kept as text that parses
     * as an integer.
     */
    private HashMap <String,String> settings;
    
    /** Constructor that gives default values
     * 
     */
    public XYPanelSettings() {
        // Flags are stored as "1" or "0" rather than booleans, matching how parseLine normalises
        // true and false. Panels default to an 8 by 8 grid of 100 by 50 buttons.
        settings = new HashMap<String,String>();
        
        settings.put(CMD_ROUTING_DEST_BASE, "0");
        settings.put(CMD_PROTECT_DEST_BASE, "0");                
        settings.put(CMD_STATUS_DEST_BASE, "0"); 
        settings.put(CMD_REFERENCE_SOURCE_BASE, "0"); 
        settings.put(CMD_NAME_DEST_BASE, "0"); 
        settings.put(CMD_NAME_SOURCE_BASE, "0");
        settings.put(CMD_DEST_ROUTE_INDEX, "0");
        settings.put(CMD_SOURCE_NAME_INDEX, "0");
        settings.put(CMD_DEST_NAME_INDEX, "0");
        settings.put(CMD_SOURCE_ROUTE, "0");
        settings.put(CMD_SOURCE_NAME, "0");
        settings.put(CMD_DEST_NAME, "0");
        settings.put(CMD_DEST_PROTECT, "0");
        settings.put(CMD_SOURCE_COUNT, "0");
        settings.put(CMD_DEST_COUNT, "0");        
        
        settings.put(ONE_BASED, "0");
        settings.put(SOURCE_COUNT, "0");
        settings.put(DEST_COUNT, "0");
        settings.put(SOURCE_PANEL_COLUMNS, "8");
        settings.put(SOURCE_PANEL_ROWS, "8");
        settings.put(DEST_PANEL_COLUMNS, "8");
        settings.put(DEST_PANEL_ROWS, "8");
        settings.put(SOURCE_BUTTON_WIDTH, "100");
        settings.put(SOURCE_BUTTON_HEIGHT, "50");
        settings.put(DEST_BUTTON_WIDTH, "100");
        settings.put(DEST_BUTTON_HEIGHT, "50");
        settings.put(SHOW_PORTS, "0");
        settings.put(SHOW_REFERENCE, "0");
        settings.put(SHOW_PROTECT, "0");
        settings.put(UNDO_FUNTION, "0");
        settings.put(TAKE_FUNTION, "1");
        settings.put(FILTER_FUNTION, "1");
        settings.put(ALLOW_NAME_EDIT, "1");
        settings.put(ALLOW_PROTECT_EDIT, "1");
        settings.put(ALLOW_OPTIONS, "1");
        settings.put(ALLOW_RESIZE, "1");
        settings.put(ALLOW_POPOUT, "1");
        settings.put(ALLOW_BUTTON_MAPS, "1");
        settings.put(ALLOW_REMOTE_STORAGE, "0");
    }
    
    /** Method used to parse lines from a template XYPanel Section.
     * 
     * @param line String with line from XY Panel Section
     * @param lineNumber line number of text for error handling.
     * @throws ParseException
     */
    public void parseLine(String line, int lineNumber)
        throws ParseException
    {
        // The line is split on every "=", so "DestCount=4=5" gives three parts. "DestCount=" gives
        // a single part because split drops the trailing empty string. Both are rejected here.
        String [] lineSplit = line.split("=");
        if (lineSplit.length != 2) {
            throw new ParseException("Illegal XY Panel entry: source= " +  line 
                    + " line= " + lineNumber);
        }
        
        String name = lineSplit[0];
        String value = lineSplit[1];
        
        // true and false are accepted in any case and turned into 1 and 0, so "ShowPorts=TRUE" is
        // stored as "1" and passes the integer check below.
        if (value.equalsIgnoreCase("true")) {
            value = "1";
        }
        else if (value.equalsIgnoreCase("false")) {
            value = "0";
        }
        
        // The parsed number is discarded; this only rejects values that are not integers, such as
        // "wide". Accepted values are stored as the original text, so "08" stays "08".
        try {
            Integer.parseInt(value);
        }
        catch (NumberFormatException nfe) {
            throw new ParseException("Illegal XY Panel entry: source= " +  line 
                    + " line= " + lineNumber);            
        }
        
        // Names are matched case-insensitively against the existing keys, and the value is stored
        // under the key's own spelling, so "showports=1" updates ShowPorts and exact-case
        // getSetting lookups still find it. An unknown name matches nothing and is silently
        // ignored, so no new keys are added. Replacing the value of an existing key is not a
        // structural change to the map, so it is allowed while iterating its key set.
        for (String key : settings.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                settings.put(key, value);
            }
        }
    }
    
    /** Accessor for setting values.
     * 
     * @param key the key for setting
     * @return String with value
     */
    public String getSetting(String key) {
        // The lookup is case-sensitive, so callers must pass the constants' exact spelling. Any
        // other key returns null.
        return settings.get(key);
    }
}
