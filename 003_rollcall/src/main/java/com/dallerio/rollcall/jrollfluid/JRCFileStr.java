/*
 * Defines a four-field file reference made of two short handles, a long offset and a short extra
 * value, with typed getters and setters for every field except the first.
 */
package com.dallerio.rollcall.jrollfluid;

public class JRCFileStr extends JRCBase {

    /**
     * SOURCE_HANDLE has no accessor here. It is still sent and received as the first field, and it
     * is set only through getField or setField.
     */
    private static final int SOURCE_HANDLE  = 0;
    private static final int FILE_HANDLE    = 1;
    private static final int OFFSET         = 2;
    private static final int EXTRA          = 3;

    private static final Class[] STRUCT_TEMPLATE = new Class[]{
            JRCShortStr.class,
            JRCShortStr.class,
            JRCLongStr.class,
            JRCShortStr.class};

    private static final String[] STRUCT_FIELD_NAMES = new String[]{
            "SourceHandle",
            "FileHandle",
            "Offset",
            "Extra"};

    public JRCFileStr() {
        super(STRUCT_TEMPLATE, STRUCT_FIELD_NAMES);
    }
    
    public void setFileHandle(int iFileHandle) {
        getNumberField(FILE_HANDLE).setValue(iFileHandle);
    }

    public int getFileHandle() {
        return getNumberField(FILE_HANDLE).getValue();
    }

    /**
     * Setting the offset changes the value that txPacket writes in the third slot.
     */
    public void setOffset(int iOffset) {
        getNumberField(OFFSET).setValue(iOffset);
    }

    public int getOffset() {
        return getNumberField(OFFSET).getValue();
    }

    public void setExtra(int iExtra) {
        getNumberField(EXTRA).setValue(iExtra);
    }

    public int getExtra() {
        return getNumberField(EXTRA).getValue();
    }
}
