/*
 * Defines a three-field record that matches the first three fields of JRCFuncStr (menu index,
 * style, command), with getters, setters and a style-decorated toString.
 */
package com.dallerio.rollcall.jrollfluid;

public class JRCFuncStyleStr extends JRCBase {

    private static final short MenuIndex =  0;
    private static final short Style     =  1;
    private static final short Command   =  2;

    /**
     * Only three unsigned shorts are sent or received, with no range or text fields.
     */
    private static final Class[] STRUCT_TEMPLATE = new Class[]{
            JRCUShortStr.class,
            JRCUShortStr.class,
            JRCUShortStr.class};

    private static final String[] STRUCT_FIELD_NAMES = new String[]{
            "MenuIndex",
            "Style",
            "Command",};

    public JRCFuncStyleStr() {
        super(STRUCT_TEMPLATE, STRUCT_FIELD_NAMES);
    }

    public void setMenuIndex(int iMenuIndex) {
        getNumberField(MenuIndex).setValue(iMenuIndex);
    }

    public int getMenuIndex() {
        return getNumberField(MenuIndex).getValue();
    }

    public void setStyle(int iStyle) {
        getNumberField(Style).setValue(iStyle);
    }

    public int getStyle() {
        return getNumberField(Style).getValue();
    }

    public void setCommand(int iCommand) {
        getNumberField(Command).setValue(iCommand);
    }

    public int getCommand() {
        return getNumberField(Command).getValue();
    }

    public String toString() {
        // Reuses JRCFuncStr's decoding so both record types describe a style value in the same
        // words.
        return "(" + JRCFuncStr.styleToString(getStyle()) + ") " + super.toString();
    }

}
