/*
 * Defines a function status record with command, mode and value, optionally followed by either a
 * string or a byte blob. Each sending constructor picks one of three templates, and the optional
 * slot, when present, is always index 3. On receipt, the mode bits read by the base class decide
 * whether a fourth field is appended.
 */
package com.dallerio.rollcall.jrollfluid;

import java.io.DataInputStream;
import java.io.IOException;

public class JRCFuncStatusStr extends JRCBase {

    private static final int COMMAND  =   0;
    private static final int MODE     =   1;
    private static final int VALUE    =   2;
    /**
     * Index 3 exists only in the string and data layouts, or after rxPacket has appended a field.
     * On a three-field instance, getString and getData throw ArrayIndexOutOfBoundsException.
     */
    private static final int OPTIONAL_FIELD =   3;

    private static final Class[] STRUCT_NUMERIC_TEMPLATE = new Class[]{
            JRCUShortStr.class,
            JRCUShortStr.class,
            JRCLongStr.class};

    private static final Class[] STRUCT_STRING_TEMPLATE = new Class[]{
            JRCUShortStr.class,
            JRCUShortStr.class,
            JRCLongStr.class,
            JRCStringStr.class};

    private static final Class[] STRUCT_DATA_TEMPLATE = new Class[]{
            JRCUShortStr.class,
            JRCUShortStr.class,
            JRCLongStr.class,
            JRCDataStr.class};

    private static final String[] STRUCT_NUMERIC_FIELD_NAMES = new String[]{
            "Command",
            "Mode",
            "Value"};

    private static final String[] STRUCT_STRING_FIELD_NAMES = new String[]{
            "Command",
            "Mode",
            "Value",
            "String"};

    private static final String[] STRUCT_DATA_FIELD_NAMES = new String[]{
            "Command",
            "Mode",
            "Value",
            "Data"};

    /**
     * The three-field form used before receiving, so rxPacket can grow it to match the incoming
     * mode.
     */
    public JRCFuncStatusStr() {
        super(STRUCT_NUMERIC_TEMPLATE, STRUCT_NUMERIC_FIELD_NAMES);
    }

    public JRCFuncStatusStr(int iCommand, int iMode, int iValue) {
        super(STRUCT_NUMERIC_TEMPLATE, STRUCT_NUMERIC_FIELD_NAMES);
        setCommand(iCommand);
        setMode(iMode);
        setValue(iValue);
    }

    /**
     * Uses the string template, so getString and setString work at index 3 and getData would fail
     * the cast.
     */
    public JRCFuncStatusStr(int iCommand, int iMode, int iValue, String sString) {
        super(STRUCT_STRING_TEMPLATE, STRUCT_STRING_FIELD_NAMES);
        setCommand(iCommand);
        setMode(iMode);
        setValue(iValue);
        setString(sString);
    }

    /**
     * Uses the data template. The blob is written last, and the receiver reads it as the rest of
     * its stream.
     */
    public JRCFuncStatusStr(int iCommand, int iMode, int iValue, byte[] aiData) {
        super(STRUCT_DATA_TEMPLATE, STRUCT_DATA_FIELD_NAMES);
        setCommand(iCommand);
        setMode(iMode);
        setValue(iValue);
        setData(aiData);
    }

    /**
     * On an instance from the no-arg constructor, super reads the command, mode and value before
     * the mode is inspected.
     */
    public void rxPacket(DataInputStream dis) throws IOException {
        super.rxPacket(dis);
        // The mode flags tell whether a string or a data blob follows
        int iMode = getMode();
        // The string flag is tested first, so if both bits are set only a string is read.
        if ((iMode & JRCTypes.FS_STRING) > 0) {
            JRCStringStr stringField = new JRCStringStr();
            stringField.rxPacket(dis);
            // The three-field form becomes four, putting the new field at OPTIONAL_FIELD as the
            // accessors expect.
            addField(stringField, "String");
        } else if ((iMode & JRCTypes.FS_DATA) > 0) {
            JRCDataStr dataField = new JRCDataStr();
            // JRCDataStr consumes everything left on the stream, so it must come last.
            dataField.rxPacket(dis);
            addField(dataField, "Data");
        }
    }

    public void setCommand(int iCommand) {
        getNumberField(COMMAND).setValue(iCommand);
    }

    public int getCommand() {
        return getNumberField(COMMAND).getValue();
    }

    public void setMode(int iMode) {
        getNumberField(MODE).setValue(iMode);
    }

    public int getMode() {
        return getNumberField(MODE).getValue();
    }

    public void setValue(int iValue) {
        getNumberField(VALUE).setValue(iValue);
    }

    public int getValue() {
        return getNumberField(VALUE).getValue();
    }

    public String getString() {
        // Needs slot 3 to hold a JRCStringStr, or the cast throws ClassCastException.
        return getStringField(OPTIONAL_FIELD).getString();
    }

    public void setString(String sString) {
        getStringField(OPTIONAL_FIELD).setString(sString);
    }

    public byte[] getData() {
        // Needs slot 3 to hold a JRCDataStr, which is there only from the data constructor or
        // after receiving with the data flag set.
        return getDataField(OPTIONAL_FIELD).getData();
    }

    public void setData(byte[] aData) {
        getDataField(OPTIONAL_FIELD).setData(aData);
    }

}
