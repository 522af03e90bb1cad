/*
 * Integer type codes shared by the classes that implement this interface; as interface fields they
 * are implicitly public, static and final compile-time constants. Negative codes run from -1 down
 * to -42, with -100 standing apart. Zero and the positive codes follow, stepping by 16 from 16 to
 * 208.
 */
package com.dallerio.controlapplet.rollcall.template;

public interface TTypes
{
    /**
     * Stands well below the next lowest code, -42, so it cannot collide with the run that follows.
     */
    int CM_PAGELIST     = -100;
    
    int CM_LOUDNESSDISPLAY = -42;
    int CM_COMBOBROWSER = -41;
    
    int CM_XYPANEL      = -40;
    
    int CM_CENTREPSTRING   = -31;
    int CM_RIGHTPSTRING = -30;
    int CM_LEFTPSTRING  = -29;
    
    int CM_CENTRETITLE  = -28;
    int CM_RIGHTTITLE   = -27;
    int CM_LEFTTITLE    = -26;
    
    int CM_WINDOW       = -25;
    int CM_GLASSTTY     = -24;
    int CM_DLLCTL       = -23;
    int CM_FILESEND     = -22;
    
    int CM_RIGHTDATA    = -21;
    int CM_LEFTDATA     = -20;
 
    int CM_RIGHTTEXT    = -19;
    int CM_LEFTTEXT     = -18;

    int CM_PUSHBUTTON   = -17;
    int CM_SENDBUTTON   = -16;

    int CM_DISPDATA     = -15;
    int CM_PRESET       = -14;
    
    int CM_DISPTEXT     = -13;
    int CM_EDITBOX      = -12;
    
    int CM_CHECKBUTTON  = -11;
    int CM_LISTBOX      = -10;
    
    int CM_HSCROLLBAR   = -9;
    int CM_VSCROLLBAR   = -8;
    int CM_COMBOBOX     = -7;
    
    int CM_STATIC       =  -1;
    
    /**
     * Zero is the only code between the negative group and the positive group.
     */
    int CM_TILED        =   0;

    /**
     * Each positive code is a multiple of 16, so its low four bits are always zero.
     */
    int CM_LIST         =  16;
    int CM_DISPLAY      =  32;    
    int CM_BUTTON       =  48;
    int CM_CHECKBOX     =  64;
    int CM_NUMBER       =  80;
    int CM_VGRAPH       =  96;
    int CM_HGRAPH       = 112;
    int CM_EDITSTRING   = 128;
    int CM_VLEVEL       = 144;
    int CM_HLEVEL       = 160;
    
    int CM_PARTIAL      = 176;
    
    int CM_DATA         = 192;
    int CM_LINK         = 208;
}
