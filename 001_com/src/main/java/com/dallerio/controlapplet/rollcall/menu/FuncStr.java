/*
 * Decodes one fixed 58-byte menu record, given as unsigned byte values, into numeric fields and
 * two 20-byte text fields, and renders them as readable strings.
 */
package com.dallerio.controlapplet.rollcall.menu;

import com.dallerio.rollcall.jrollfluid.JRCFuncStr;

public class FuncStr{

    /**
     * There are seven numeric fields in 18 bytes (five of two bytes, plus min and max range of
     * four bytes), then text at bytes 18..37 and parameter text at 38..57.
     */
    static final int FUNC_STR_LENGTH = 58;

    int rMenuIndex;
    int rStyle;
    int rCommand;
    int rMinRange;
    int rMaxRange;
    int rStep;
    int rDivScale;

    private byte[] szText        = new byte[20];
    private byte[] szParamString = new byte[20];


    /**
     * Expects at least 58 elements, each 0..255, with fields low byte first. Two-byte fields range
     * 0..65535. The four-byte ranges become negative when their top byte is 0x80 or more, so they
     * read as signed 32-bit values.
     */
    public FuncStr(short[] data){
        rMenuIndex  = data[0] + (((int)data[1]) << 8);
        rStyle      = data[2] + (((int)data[3]) << 8);
        rCommand    = data[4] + (((int)data[5]) << 8);
        rMinRange   = data[6] + (((int)data[7]) << 8) + (((int)data[8]) << 16) + (((int)data[9]) << 24);
        rMaxRange   = data[10] + (((int)data[11]) << 8) + (((int)data[12]) << 16) + (((int)data[13]) << 24);
        rStep       = data[14] + (((int)data[15]) << 8);
        rDivScale   = data[16] + (((int)data[17]) << 8);

        // Both text fields are filled in the same pass, 20 positions apart.
        for (int i = 0; i < 20; i++) {
            szText[i]        = (byte)data[18+i];
            szParamString[i] = (byte)data[38+i];
        }
    }


    public String getSzText() {
        return getNullTerminatedString(szText);
    }


    public String getSzParamString() {
        return getNullTerminatedString(szParamString);
    }


    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        buffer.append("(MenuIndex=");
        buffer.append(String.valueOf(rMenuIndex));
        buffer.append(".  Style=");
        buffer.append(String.valueOf(rStyle));
        buffer.append("(");
        buffer.append(JRCFuncStr.styleToString(rStyle));
        buffer.append(")");
        buffer.append(".  Command=");
        buffer.append(String.valueOf(rCommand));
        buffer.append(".  MinRange=");
        buffer.append(String.valueOf(rMinRange));
        buffer.append(".  MaxRange=");
        buffer.append(String.valueOf(rMaxRange));
        buffer.append(".  Step=");
        buffer.append(String.valueOf(rStep));
        buffer.append(".  DivScale=");
        buffer.append(String.valueOf(rDivScale));
        buffer.append(".  CommandText=");
        buffer.append(getNullTerminatedString(szText));
        buffer.append(".  ParamText=");
        buffer.append(getNullTerminatedString(szParamString));
        buffer.append(")");

        return buffer.toString();
    }


    /**
     * Stops at the first zero byte; if none of the 20 bytes is zero, all 20 are used, each byte
     * becoming one char.
     */
    private String getNullTerminatedString(byte[] name) {
        StringBuilder str = new StringBuilder();
        for(byte b : name) {
            if (b == 0) {
                break;
            }
            str.append((char)b);
        }

        return str.toString();
    }
}
