/*
 * Carries one text value between a Java string and a zero-terminated byte sequence on a data
 * stream. txPacket encodes with encodeUTF8 and appends the terminator. rxPacket collects bytes up
 * to the terminator and passes them to decodeUTF8, which tries strict UTF-8 first and otherwise
 * asks this instance's UniversalDetector for a charset.
 */
package com.dallerio.rollcall.jrollfluid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.mozilla.universalchardet.UniversalDetector;

// ---------------------------------------------------------------------------------------------
public class JRCStringStr implements JTxRx {
	/**
	 * Sent as UTF-8 bytes ending in a zero byte. On receipt valid UTF-8 is decoded as UTF-8; other
	 * bytes go through charset detection.
	 */
	static Logger logger = Logger.getLogger(JRCStringStr.class);

	protected final static Charset UTF8_CHARSET = Charset.forName("UTF-8");

	protected String m_sString;

	/**
	 * One detector per instance, reset before every use so that an earlier string's bytes do not
	 * affect the next detection.
	 */
	protected final UniversalDetector detector;
	
	// -------------------------------------------------------------------------
	public JRCStringStr(){
		detector = new UniversalDetector(null);
		// A new instance holds an empty string, so sending it writes only the terminating zero
		// byte.
		m_sString = new String();
	};

	// -------------------------------------------------------------------------
	public void setString( String sString ) {
		m_sString = sString;
	}

	// -------------------------------------------------------------------------
	public String getString(){
		return m_sString;
	}
	
	// -------------------------------------------------------------------------
	public void txPacket( DataOutputStream stream ) throws IOException
	{
		// A null string writes only the terminator, so the receiver reads an empty string. Text
		// containing U+0000 puts a zero byte inside the data, and the receiver's string ends
		// there.
		if( m_sString != null )
			stream.write( encodeUTF8(m_sString) );
		stream.write( 0 );
	}

	// -------------------------------------------------------------------------
	public void rxPacket( DataInputStream stream ) throws IOException
	{
		byte b;
		ArrayList<Byte> bytes = new ArrayList<Byte>();

		try {
			// Reading stops at the first zero byte. If the stream ends first, the EOFException is
			// swallowed and the bytes read so far become the string, so an empty stream gives an
			// empty string.
			for( b = stream.readByte(); b != 0; b = stream.readByte() )
				bytes.add(b);
		} catch( EOFException e ) {}

		m_sString = decodeUTF8(bytes);
	}

	// -------------------------------------------------------------------------
	public String toString()
	{
		return m_sString;
	}

	// -------------------------------------------------------------------------
	protected String decodeUTF8(ArrayList<Byte> bytes) {
		int size = bytes.size();
		byte[] buf = new byte[size];
		for (int i = 0; i < size; i++)
			buf[i] = bytes.get(i);

		return decodeUTF8(buf);
	}

	// -------------------------------------------------------------------------
	// Decodes valid UTF-8 as UTF-8, anything else with the detected charset, falling back to the
	// platform default
	protected String decodeUTF8(byte[] buf) {
		try {
			// A fresh decoder reports malformed input by throwing rather than substituting
			// characters, and that exception is what sends non-UTF-8 bytes on to detection.
			return UTF8_CHARSET.newDecoder().decode(ByteBuffer.wrap(buf)).toString();
		} catch (CharacterCodingException e) {
			// not UTF-8: detect the charset below
		}

		detector.reset();
		detector.handleData(buf, 0, buf.length);
		detector.dataEnd();
		String encoding = detector.getDetectedCharset();

		if (encoding != null)
			return new String(buf, Charset.forName(encoding));

		return new String(buf);
	}

	// -------------------------------------------------------------------------
	protected byte[] encodeUTF8(String string) {
		return string.getBytes(UTF8_CHARSET);
	}
}
