package com.dallerio.controlapplet.ui.menudialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dallerio.rollcall.jrcconcepts.JAddress;

import org.junit.Test;

public class UnitAddressDialogTest {

	@Test
	public void readsNetUnitPortInHex() {
		assertEquals(new JAddress(1, 2, 0), UnitAddressDialog.parseAddress("0001:02:00"));
	}

	@Test
	public void refusesMalformedAddress() {
		assertNull(UnitAddressDialog.parseAddress("zz"));
	}
}
