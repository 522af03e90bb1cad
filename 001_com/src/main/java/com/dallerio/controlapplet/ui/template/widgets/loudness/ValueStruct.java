/*
 * Groups a block number, a type code and a value as public ints, all zero when built with no
 * arguments.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness;

public class ValueStruct {
	public int block;
	public int type;
	public int value;
	
	public ValueStruct() {
		block = 0;
		type = 0;
		value = 0;
	}
	
	public ValueStruct(int block, int type, int value) {
		this.block = block;
		this.type = type;
		this.value = value;
	}
}
