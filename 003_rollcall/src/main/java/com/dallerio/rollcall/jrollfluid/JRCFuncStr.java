/*
 * Defines a nine-field menu function record: index, style and command; a min and max range; step
 * and scale; and two fixed-length text fields. Each field has its own getter and setter through
 * the JRCBase accessors. Its toString prefixes the base listing with a readable style description.
 * The static styleToString splits a style value into a type name and flag suffixes, and
 * JRCFuncStyleStr reuses it too.
 */
package com.dallerio.rollcall.jrollfluid;

public class JRCFuncStr extends JRCBase {

    /**
     * Index constants into STRUCT_TEMPLATE, and their order matches the order of the names array.
     */
    private static final short MenuIndex =  0;
    private static final short Style     =  1;
    private static final short Command   =  2;
    private static final short MinRange  =  3;
    private static final short MaxRange  =  4;
    private static final short Step      =  5;
    private static final short DivScale  =  6;
    private static final short TEXT      =  7;
    private static final short PARAM_STRING  =  8;

    /**
     * Both text fields use the no-arg JRCFixedLengthStringStr, so each takes 20 bytes on the wire.
     */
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

    /**
     * MinRange and MaxRange are JRCLongStr slots, unlike the unsigned short slots around them.
     */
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

    /**
     * Text whose UTF-8 form is longer than the fixed width is cut when transmitted.
     */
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

    public String toString() {
        // The output looks like "(Button+Hidden) (MenuIndex=...)", with the style description
        // followed by the base listing.
        return "(" + styleToString(getStyle()) + ") " + super.toString();
    }

    /**
     * Produces a type name followed by "+Flag" for each flag bit set. Flags are always appended in
     * the order Hidden, Disabled, Wraps, Cacheable. For example, a style with the button type and
     * the hidden and cacheable bits gives "Button+Hidden+Cacheable". A type value not listed gives
     * "Unknown", with any flags still appended.
     */
    public static String styleToString(int iStyle) {
        String sString;
        // High nibble is the style type, low nibble holds the flags
        switch (iStyle & JRCTypes.CM_STYLEMASK){
            case JRCTypes.CM_TILED : sString = "Tiled"; break;
            case JRCTypes.CM_LIST : sString = "List"; break;
            case JRCTypes.CM_DISPLAY : sString = "Display"; break;
            case JRCTypes.CM_BUTTON : sString = "Button"; break;
            case JRCTypes.CM_CHECKBOX : sString = "Checkbox"; break;
            case JRCTypes.CM_NUMBER : sString = "Number"; break;
            case JRCTypes.CM_VGRAPH : sString = "VGraph"; break;
            case JRCTypes.CM_HGRAPH : sString = "HGraph"; break;

            case JRCTypes.CM_EDITSTRING : sString = "EditString"; break;
            case JRCTypes.CM_VLEVEL : sString = "VLevel"; break;
            case JRCTypes.CM_HLEVEL : sString = "HLevel"; break;
            case JRCTypes.CM_PARTIAL : sString = "Partial"; break;
            case JRCTypes.CM_DATA : sString = "Data"; break;
            case JRCTypes.CM_LINK : sString = "Link"; break;
            default : sString = "Unknown"; break;
        }
        // The cast keeps only the low 8 bits of the masked value before each flag is tested.
        byte byFlags = (byte) (iStyle & JRCTypes.CM_FLAGMASK);
        if ((byFlags & JRCTypes.CM_HIDDEN) != 0) {
            sString += "+Hidden";
        }
        if ((byFlags & JRCTypes.CM_DISABLED) != 0) {
            sString += "+Disabled";
        }
        if ((byFlags & JRCTypes.CM_WRAPS) != 0) {
            sString += "+Wraps";
        }
        if ((byFlags & JRCTypes.CM_CACHEABLE) != 0) {
            sString += "+Cacheable";
        }
        return sString;
    }

}
