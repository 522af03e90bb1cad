/*
 * Defines a three-field header (time, attribute, length) that is read and exposed through int
 * getters.
 */
package com.dallerio.rollcall.jrollfluid;

public class JRCFileInfoHdrStr extends JRCBase {

    /**
     * Indices follow the template order. LENGTH is the second JRCLongStr, which comes after the
     * JRCShortStr attribute.
     */
    public static final int TIME        = 0;
    public static final int ATTRIB      = 1;
    public static final int LENGTH      = 2;

    private static final Class[] STRUCT_TEMPLATE = new Class[]{
            JRCLongStr.class,
            JRCShortStr.class,
            JRCLongStr.class};

    private static final String[] STRUCT_FIELD_NAMES = new String[]{
            "Time",
            "Attrib",
            "Length"};

    public JRCFileInfoHdrStr() {
        super(STRUCT_TEMPLATE, STRUCT_FIELD_NAMES);
    }

    public int getTime() {
        return getNumberField(TIME).getValue();
    }

    public int getAttrib() {
        return getNumberField(ATTRIB).getValue();
    }

    public int getLength() {
        // The value arrives as an int, so the caller must interpret any sign itself.
        return getNumberField(LENGTH).getValue();
    }
}
