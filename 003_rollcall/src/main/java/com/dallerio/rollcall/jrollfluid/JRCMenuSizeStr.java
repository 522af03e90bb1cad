/*
 * Pairs a menu index with a menu count as two JRCLongStr fields kept by JRCBase, each sent as a
 * 4-byte int. The constants give each field's position in both STRUCT_TEMPLATE and
 * STRUCT_FIELD_NAMES.
 */
package com.dallerio.rollcall.jrollfluid;

/**
 * @brief MenuSize-Information 
 */
public class JRCMenuSizeStr extends JRCBase {
	private static final short MenuIndex = 0;
	private static final short MenuCount  = 1;

	private static final Class[] STRUCT_TEMPLATE = {
		JRCLongStr.class,  // MenuIndex 
		JRCLongStr.class   // MenuCount
	};
	/**
	 * Names pair with the template entries by position, so both arrays must keep the same order
	 * and length.
	 */
	private static final String[] STRUCT_FIELD_NAMES = {
		"MenuIndex",
		"MenuCount" 
	};
	
	public JRCMenuSizeStr() {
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
	public void setMenuCount(int iMenuCount) {
		getNumberField(MenuCount).setValue(iMenuCount);
	}

	//---------------------------------------------------------------------------
	public long getMenuCount() {
		return getNumberField(MenuCount).getUnsignedValue();
	}
	
}
