/*
 * Holds one menu item as nine fields kept by JRCBase: a 4-byte index, a signed 2-byte style, a
 * 4-byte command, minimum and maximum, unsigned 2-byte Step and DivScale values, and two
 * zero-terminated UTF-8 strings. Each accessor reaches its field through the matching constant's
 * position in STRUCT_TEMPLATE. In the style, the upper nibble picks a presentation style and the
 * lower nibble carries flags. styleToString decodes that, and toString puts the decoded style in
 * front of JRCBase's own text.
 */
package com.dallerio.rollcall.jrollfluid;

public class JRCMenuStr extends JRCBase {
	/**
	 * Positions shared by STRUCT_TEMPLATE and STRUCT_FIELD_NAMES; adding a field means adding an
	 * entry at the same position in both arrays.
	 */
	private static final short MenuIndex = 0;
	private static final short Style  = 1;
	private static final short Command  = 2;
	private static final short MinRange  = 3;
	private static final short MaxRange  = 4;
	private static final short Step  = 5;
	private static final short DivScale   = 6;
	private static final short TEXT       = 7;
	private static final short PARAM_STRING    = 8;

	
	private static final Class[] STRUCT_TEMPLATE = {
		JRCLongStr.class,      // MenuIndex
		JRCShortStr.class,     // Style
		JRCLongStr.class,   // Command
		JRCLongStr.class,   // MinRange
		JRCLongStr.class,   // MaxRange
		JRCUShortStr.class,    // Step
		JRCUShortStr.class,    // DivScale
		JRCStringStr.class,    // Text
		JRCStringStr.class,    // ParamString
	};
	/**
	 * These are the names passed to JRCBase. The two text fields appear as CommandText and
	 * ParamText, not under their constant names.
	 */
	private static final String[] STRUCT_FIELD_NAMES = {
		"MenuIndex",  // MenuIndex
		"Style",      // Style
		"Command",    // Command
		"MinRange",   // MinRange
		"MaxRange",   // MaxRange
		"Step",       // Step
		"DivScale",   // DivScale
		"CommandText",         // Text
		"ParamText",        // ParamString
	};
	
	public JRCMenuStr() {
		super(STRUCT_TEMPLATE, STRUCT_FIELD_NAMES);
	}

	//---------------------------------------------------------------------------
	public void setMenuIndex(long iMenuIndex) {
		getNumberField(MenuIndex).setValue(iMenuIndex);
	}

	//---------------------------------------------------------------------------
	public long getMenuIndex() {
		return getNumberField(MenuIndex).getUnsignedValue();
	}
	//---------------------------------------------------------------------------
	public void setStyle(int iStyle ) {
		// Style is a JRCShortStr, so only the low 16 bits are sent, and a received value with the
		// top bit set comes back negative. styleToString masks out the bits it needs, so the sign
		// does not change the decoded result.
		getNumberField(Style).setValue(iStyle);
	}
	
	//---------------------------------------------------------------------------
	public int getStyle() {
		return getNumberField(Style).getValue();
	}
	
	//---------------------------------------------------------------------------
	public void setCommand(long iCommand) {
		getNumberField(Command).setValue(iCommand);
	}
	
	//---------------------------------------------------------------------------
	public long getCommand() {
		return getNumberField(Command).getUnsignedValue();
	}
	
	//---------------------------------------------------------------------------
	public void setMinRange(int iMinRange) {
		// MinRange and MaxRange are full 4-byte fields, so any int fits and getValue returns it
		// signed.
		getNumberField(MinRange).setValue(iMinRange);
	}
	
	//---------------------------------------------------------------------------
	public int getMinRange() {
		return getNumberField(MinRange).getValue();
	}
	
	//---------------------------------------------------------------------------
	public void setMaxRange(int iMaxRange) {
		getNumberField(MaxRange).setValue(iMaxRange);
	}
	
	//---------------------------------------------------------------------------
	public int getMaxRange() {
		return getNumberField(MaxRange).getValue();
	}
	
	//---------------------------------------------------------------------------
	public void setStep(int iStep) {
		// Step and DivScale are JRCUShortStr fields: only the low 16 bits are sent, so 70000
		// arrives as 4464, and received values lie in 0 to 65535.
		getNumberField(Step).setValue(iStep);
	}
	
	//---------------------------------------------------------------------------
	public int getStep() {
		return getNumberField(Step).getValue();
	}

	//---------------------------------------------------------------------------
	public void setDivScale(int iDivScale) {
		getNumberField(DivScale).setValue(iDivScale);
	}

	//---------------------------------------------------------------------------
	public int getDivScale() {
		return getNumberField(DivScale).getValue();
	}

	//---------------------------------------------------------------------------
	public void setText(String sText) {
		// The text goes out as UTF-8 ending in a zero byte. null is accepted and is sent as an
		// empty string.
		getStringField(TEXT).setString(sText);
	}
	
	//---------------------------------------------------------------------------
	public String getText() {
		return getStringField(TEXT).getString();
	}
	
	//---------------------------------------------------------------------------
	public void setParamString(String sParamString) {
		getStringField(PARAM_STRING).setString(sParamString);
	}
	
	//---------------------------------------------------------------------------
	public String getParamString() {
		return getStringField(PARAM_STRING).getString();
	}
	
	//---------------------------------------------------------------------------
	public String toString() {
		// The result looks like (Checkbox+Hidden) followed by JRCBase's text.
		return "(" + styleToString(getStyle()) + ") " + super.toString();
	}
	
	//---------------------------------------------------------------------------
	public static String styleToString( int style )
	{
		String result = "";
		
		// Only the upper nibble selects the name. The values 0xE0 and 0xF0 have no case and give
		// Unknown.
		switch( style & JRCTypes.CM_STYLEMASK ) {
		case JRCTypes.CM_TILED:	result = "Tiled";		break;
		case JRCTypes.CM_LIST:	result = "List";		break;
		case JRCTypes.CM_DISPLAY:	result = "Display";		break;
		case JRCTypes.CM_BUTTON:	result = "Button";		break;
		case JRCTypes.CM_CHECKBOX:result = "Checkbox";	break;
		case JRCTypes.CM_NUMBER:	result = "Number";		break;
		case JRCTypes.CM_VGRAPH:	result = "VGraph";		break;
		case JRCTypes.CM_HGRAPH:	result = "HGraph";		break;
		case JRCTypes.CM_EDITSTRING:result = "EditString";break;
		case JRCTypes.CM_VLEVEL:	result = "VLevel";		break;
		case JRCTypes.CM_HLEVEL:	result = "HLevel";		break;
		case JRCTypes.CM_PARTIAL:	result = "Partial";		break;
		case JRCTypes.CM_DATA:	result = "Data";		break;
		case JRCTypes.CM_LINK:	result = "Link";		break;
		default:				result = "Unknown";		break;
		}
		
		// The lower nibble always lies in 0 to 15, so the cast to byte loses nothing.
		byte flags = (byte)( style & JRCTypes.CM_FLAGMASK );
		
		// Flags are appended in a fixed order. For style 0x49 the mask gives 0x40 (Checkbox) and
		// the flags are 0x09, which produces Checkbox+Hidden+Cacheable.
		if( (flags & JRCTypes.CM_HIDDEN ) != 0 )
			result += "+Hidden";
		
		if( (flags & JRCTypes.CM_DISABLED ) != 0 )
			result += "+Disabled";
		
		if( (flags & JRCTypes.CM_WRAPS ) != 0 )
			result += "+Wraps";
		
		if( (flags & JRCTypes.CM_CACHEABLE ) != 0 )
			result += "+Cacheable";

		return result;
	}

}
