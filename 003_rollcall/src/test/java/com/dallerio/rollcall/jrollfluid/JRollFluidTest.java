package com.dallerio.rollcall.jrollfluid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallerio.rollcall.jrcconcepts.JAddress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class JRollFluidTest {

	@Test
	public void frameWhosePayloadRunsPastItsEndIsSkipped() throws Exception {
		JRollFluid sent = new JRollFluid(new JAddress(0, 0x10, 0), new JAddress(0, 0, 0, 2), JRCTypes.SP_GETID);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		sent.txPacket(new DataOutputStream(bytes));
		byte[] whole = bytes.toByteArray();
		// The same frame one byte short, its outer length cut to match: the inner length then
		// runs past the end of the frame.
		byte[] cut = Arrays.copyOf(whole, whole.length - 1);
		cut[3]--;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(cut);
		stream.write(whole);

		ByteArrayInputStream in = new ByteArrayInputStream(stream.toByteArray());
		JRollFluid received = new JRollFluid();
		received.rxPacket(new DataInputStream(in));
		assertEquals(JRCTypes.SP_GETID, received.getRollHdrPktType());
		assertEquals(0, in.available());
	}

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

	@Test
	public void fixedLengthTextWithAccentsKeepsToItsSlot() throws Exception {
		JRCFixedLengthStringStr sent = new JRCFixedLengthStringStr(20);
		sent.setString("Caf\u00e9 S\u00fcd");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		sent.txPacket(out);
		out.writeShort(0x1234);

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		JRCFixedLengthStringStr received = new JRCFixedLengthStringStr(20);
		received.rxPacket(in);
		assertEquals("Caf\u00e9 S\u00fcd", received.getString());
		assertEquals(0x1234, in.readShort());
	}
}
