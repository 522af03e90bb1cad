/*
 * Defines a nested device record of version, address, id and status, read and written in that
 * order through JRCBase.
 */
package com.dallerio.rollcall.jrollfluid;

import com.dallerio.rollcall.jrcconcepts.JAddress;

public class JRCDevInfoStr extends JRCBase {

    private static final int PROTOCOL_VERSION   = 0;
    private static final int ADDRESS            = 1;
    private static final int ID                 = 2;
    private static final int STATUS             = 3;

    /**
     * JAddress is created through the same reflective path as the other field types. It therefore
     * needs a no-arg constructor and must implement JTxRx.
     */
    private static final Class[] STRUCT_TEMPLATE = new Class[]{
            JRCUShortStr.class,
            JAddress.class,
            JRCIdStr.class,
            JRCStatusStr.class};

    private static final String[] STRUCT_FIELD_NAMES = new String[]{
            "Ver",
            "Add",
            "Id",
            "Status"};

    public JRCDevInfoStr() {
        super(STRUCT_TEMPLATE, STRUCT_FIELD_NAMES);
        // Every new instance starts with version 3 in its first field, which is sent unless
        // rxPacket or a setter overwrites it.
        getNumberField(PROTOCOL_VERSION).setValue(3);
    }

    public JAddress getFullAdress() { return (JAddress) getField( ADDRESS ); }

    public JRCIdStr getIdStr() { return (JRCIdStr) getField(ID); }
    /**
     * Swaps in a different id object. That object is the one transmitted from then on.
     */
    public void setIdStr(JRCIdStr idStr) { setField(ID, idStr); }

    public JRCStatusStr getStatusStr() { return (JRCStatusStr) getField(STATUS); }
}
