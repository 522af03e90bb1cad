/*
 * Defines a five-field header read and written through JRCBase. The index constants skip 1 because
 * that slot is the unnamed "Spare" field.
 */
package com.dallerio.rollcall.jrollfluid;

public class JRCBlockHeaderStr extends JRCBase {

    public static final int PKT_TYPE = 0;
    public static final int COUNT    = 2;
    public static final int MAX_SIZE = 3;
    public static final int FUNCTION = 4;

    private static final Class[] STRUCT_TEMPLATE = new Class[]{
            JRCUByteStr.class,
            JRCUByteStr.class,
            JRCUShortStr.class,
            JRCUShortStr.class,
            JRCUShortStr.class};

    private static final String[] STRUCT_FIELD_NAMES = new String[]{
            "Pkt type",
            "Spare",
            "Count",
            "MaxSize",
            "Function"};

    public JRCBlockHeaderStr() {
        super(STRUCT_TEMPLATE, STRUCT_FIELD_NAMES);
    }

    public int getCount(){
        // COUNT is index 2, the first JRCUShortStr, read through the numeric accessor.
        return getNumberField(COUNT).getValue();
    }
}
