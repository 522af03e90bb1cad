/*
 * Defines a line number paired with a text field of fixed width, 20 bytes by default.
 */
package com.dallerio.rollcall.jrollfluid;

public class JRCDispStr extends JRCBase {

    private static final int LINE   = 0;
    private static final int TEXT   = 1;

    private static final Class[] STRUCT_TEMPLATE = new Class[]{
            JRCUShortStr.class,
            JRCFixedLengthStringStr.class};

    private static final String[] STRUCT_FIELD_NAMES = new String[]{
            "Line",
            "Text"};

    public JRCDispStr() {
        super(STRUCT_TEMPLATE, STRUCT_FIELD_NAMES);
    }

    public int getLine(){
        return getNumberField(LINE).getValue();
    }

    public void setText(String sText){
        // The text slot is a JRCFixedLengthStringStr, so text longer than its width is cut when
        // sent.
        getStringField(TEXT).setString(sText);
    }

    /**
     * After rxPacket, this holds the received bytes up to the first zero byte.
     */
    public String getText(){
        return getStringField(TEXT).getString();
    }
}
