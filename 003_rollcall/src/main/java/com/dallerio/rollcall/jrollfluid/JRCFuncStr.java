package com.dallerio.rollcall.jrollfluid;

/**
 * Wire layout: three ushorts, two longs for the range, two ushorts, then two fixed-length strings
 * of 20 bytes each. The short constants are field indexes in that order.
 */
public class JRCFuncStr extends JRCBase {

    private static final short MenuIndex =  0;
    private static final short Style     =  1;
    private static final short Command   =  2;
    private static final short MinRange  =  3;
    private static final short MaxRange  =  4;
    private static final short Step      =  5;
    private static final short DivScale  =  6;
    private static final short TEXT      =  7;
    private static final short PARAM_STRING  =  8;

    private static final Class[] STRUCT_TEMPLATE = new Class[]{
            JRCUShortStr.class,
            JRCUShortStr.class,
            JRCUShortStr.class,
            JRCLongStr.class,
            JRCLongStr.class,
            JRCUShortStr.class,
            JRCUShortStr.class,
            JRCFixedLengthStringStr.class,
            JRCFixedLengthStringStr.class};

    private static final String[] STRUCT_FIELD_NAMES = new String[]{
            "MenuIndex",
            "Style",
            "Command",
            "MinRange",
            "MaxRange",
            "Step",
            "DivScale",
            "CommandText",
            "ParamText"};

    public JRCFuncStr() {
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

    public void setMinRange(int iMinRange) {
        getNumberField(MinRange).setValue(iMinRange);
    }

    public int getMinRange() {
        return getNumberField(MinRange).getValue();
    }

    public void setMaxRange(int iMaxRange) {
        getNumberField(MaxRange).setValue(iMaxRange);
    }

    public int getMaxRange() {
        return getNumberField(MaxRange).getValue();
    }

    public void setStep(int iStep) {
        getNumberField(Step).setValue(iStep);
    }

    public int getStep() {
        return getNumberField(Step).getValue();
    }

    public void setDivScale(int iDivScale) {
        getNumberField(DivScale).setValue(iDivScale);
    }

    public int getDivScale() {
        return getNumberField(DivScale).getValue();
    }

    public void setText(String sText) {
        getStringField(TEXT).setString(sText);
    }

    public String getText() {
        return getStringField(TEXT).getString();
    }

    public void setParamString(String sParamString) {
        getStringField(PARAM_STRING).setString(sParamString);
    }

    public String getParamString() {
        return getStringField(PARAM_STRING).getString();
    }

    /**
     * Puts the decoded style in front of the field list, for example "(Button+Cacheable)
     * (MenuIndex=...".
     */
    public String toString() {
        return "(" + styleToString(getStyle()) + ") " + super.toString();
    }

    /**
     * Decodes a style word into a type name plus flags. For example, 0x35 gives
     * "Button+Disabled+Cacheable". Only the low byte matters, and high nibbles 0xE and 0xF give
     * "Unknown".
     */
    public static String styleToString(int iStyle) {
        String sString;
        // High nibble is the style type, low nibble holds the flags
        switch (iStyle & 0xF0){
            case 0x00 : sString = "Tiled"; break;
            case 0x10 : sString = "List"; break;
            case 0x20 : sString = "Display"; break;
            case 0x30 : sString = "Button"; break;
            case 0x40 : sString = "Checkbox"; break;
            case 0x50 : sString = "Number"; break;
            case 0x60 : sString = "VGraph"; break;
            case 0x70 : sString = "HGraph"; break;

            case 0x80 : sString = "EditString"; break;
            case 0x90 : sString = "VLevel"; break;
            case 0xA0 : sString = "HLevel"; break;
            case 0xB0 : sString = "Partial"; break;
            case 0xC0 : sString = "Data"; break;
            case 0xD0 : sString = "Link"; break;
            default : sString = "Unknown"; break;
        }
        // The low nibble holds four independent flags. Each set bit appends its own suffix, always
        // in the order Hidden, Disabled, Wraps, Cacheable.
        byte byFlags = (byte) (iStyle & 0x0F);
        if ((byFlags & 0x08) != 0) {
            sString += "+Hidden";
        }
        if ((byFlags & 0x04) != 0) {
            sString += "+Disabled";
        }
        if ((byFlags & 0x02) != 0) {
            sString += "+Wraps";
        }
        if ((byFlags & 0x01) != 0) {
            sString += "+Cacheable";
        }
        return sString;
    }

}
