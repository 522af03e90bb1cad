package com.dallerio.rollcall.jrollfluid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallerio.rollcall.jrcconcepts.JAddress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class JRollFluidTest {

	@Test
	public void writtenPacketReadsBackWithAddressesTypeAndPayload() throws Exception {
		JAddress unit = new JAddress(0x12, 0x34, 1, 0x101);
		JAddress client = new JAddress(0, 0, 0, 2);
		JRollFluid sent = new JRollFluid(unit, client, JRCTypes.SP_FILEWRITE);
		sent.setRollHdrPktFlags(0x80);
		JRCFileStr file = new JRCFileStr();
		file.setFileHandle(7);
		file.setOffset(454);
		file.setExtra(5);
		sent.getRCPacket().setField(0, file);
		sent.getRCPacket().getDataField(1).setData(new byte[] { 1, 2, 3, 0x02, (byte) 0xFF });

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		sent.txPacket(new DataOutputStream(bytes));
		JRollFluid received = new JRollFluid();
		received.rxPacket(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		assertEquals(unit, received.getDest());
		assertEquals(client, received.getSrc());
		assertEquals(JRCTypes.SP_FILEWRITE, received.getRollHdrPktType());
		assertTrue(received.isBackChannel());
		JRCFileStr readFile = (JRCFileStr) received.getRCPacket().getField(0);
		assertEquals(7, readFile.getFileHandle());
		assertEquals(454, readFile.getOffset());
		assertEquals(5, readFile.getExtra());
		assertArrayEquals(new byte[] { 1, 2, 3, 0x02, (byte) 0xFF }, received.getRCPacket().getDataField(1).getData());
	}
}
