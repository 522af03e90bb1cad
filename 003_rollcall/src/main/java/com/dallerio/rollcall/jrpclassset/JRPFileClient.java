/*
 * Transfers files to and from a remote file server over a JRPConnection session, and can also
 * list, delete and rename files and make directories. Each operation builds a request with
 * session.createPacket, sends it with sendBlocking or sendWaitForAck, and checks the reply code
 * and packet type, raising the reply's exception on a mismatch. readFile and writeFile first open
 * the file, then move data in blocks whose size comes from the open reply and is capped by
 * maxBlockSize. Their finally blocks close any non-negative handle still held. Directory entries,
 * the size to read and running byte counts are reported to the FileCallbacks given at
 * construction.
 */
package com.dallerio.rollcall.jrpclassset;

import com.dallerio.rollcall.jrollfluid.JRCBase;
import com.dallerio.rollcall.jrollfluid.JRCDataStr;
import com.dallerio.rollcall.jrollfluid.JRCFileInfoHdrStr;
import com.dallerio.rollcall.jrollfluid.JRCFileStr;
import com.dallerio.rollcall.jrollfluid.JRCTypes;
import com.dallerio.rollcall.jrollfluid.JRollFluid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class JRPFileClient extends JRPClient {

	static Logger logger = Logger.getLogger(JRPFileClient.class);

	/**
	 * Called synchronously from getDirListing, readFile and writeFile with no null check, so a
	 * null callback fails with a NullPointerException at the first report.
	 */
	private FileCallbacks replyCallback;
	/**
	 * Upper bound on bytes per read or write request; it is 0 until setMaxBlockSize is called.
	 */
	private int maxBlockSize;

	/**
	 * onFileDir fires once per directory item, onFileOpen once per read with the target size, and
	 * onBlockProcessed after each block with the cumulative byte count, not the block size.
	 */
	public interface FileCallbacks {
		public void onFileDir(JRCFileInfoHdrStr hdr, String Name);
		public void onFileOpen(int Length);
		public void onBlockProcessed(int bytessofar);
	}

	/**
	 * Inner class so the constructor can reach the enclosing session's destination; the message
	 * gets the reason name appended, e.g. "File Read Error: FILEERROR_NOENT", while the raw code
	 * stays available from getExtendedError.
	 */
	public class FileClientException extends NetworkException{

		private int mExtendedError;

		FileClientException(String Error, int ReasonCode) {
			super( JRPFileClient.this.session.getDest(), Error + JRPFileClient.getExtendedError(ReasonCode), JRPDLL.ERROR_OTHER);
			mExtendedError = ReasonCode;
		}

		public int getExtendedError(){
			return mExtendedError;
		}
	}

	/**
	 * Turns a server reason code into its constant name for exception text; any code not listed
	 * gives "UNKNOWN".
	 */
	private static String getExtendedError( int ReasonCode ){
		switch( ReasonCode ){
		case JRCTypes.FILEERROR_NOENT : return "FILEERROR_NOENT";
		case JRCTypes.FILEERROR_ACCESS		: return "FILEERROR_ACCESS";
		case JRCTypes.FILEERROR_EXIST		: return "FILEERROR_EXIST";
		case JRCTypes.FILEERROR_INVALID		: return "FILEERROR_INVALID";
		case JRCTypes.FILEERROR_FILE		: return "FILEERROR_FILE";
		case JRCTypes.FILEERROR_NOSPACE		: return "FILEERROR_NOSPACE";
		case JRCTypes.FILEERROR_TYPE	: return "FILEERROR_TYPE";
		}
		return "UNKNOWN";
	}

	public JRPFileClient(JRPConnection session, FileCallbacks cb) {
		super(session);
		if( logger.isDebugEnabled() ) logger.debug("JRPFileClient()");
		replyCallback = cb;
	}

	public void setMaxBlockSize( int intMaxBlockSize ){
		maxBlockSize = intMaxBlockSize;
	}

	/**
	 * Tries to open a file for reading
	 * @param strFilename
	 * @return a JRCBase with
	 * 			field 0 being a JRCFileStr, which contains the file handle and reason of failure if the handle is -ve
	 * 			field 1 being a JRCFileInfoHdrStr
	 * @throws InterruptedException
	 * @throws NetworkException
	 */
	private JRCBase openForRead( String strFilename ) throws InterruptedException, NetworkException{

		// Extra is set to 0, so no open flags are sent, unlike writeFile. A failed open does not
		// throw here: the reply arrives with a negative handle in field 0 and the caller must
		// check it.
		JRollFluid fluidOutgoingPacket = session.createPacket( JRCTypes.SP_FILEOPEN );

		JRCBase rcPacket = fluidOutgoingPacket.getRCPacket();
		rcPacket.getStringField(1).setString( strFilename );
		JRCFileStr fileStructure = ((JRCFileStr)rcPacket.getField(0));
		fileStructure.setExtra( 0 );
		JRPConnection.BlockingReply reply = session.sendBlocking( fluidOutgoingPacket );
		if( reply.iReplyCode != 0 || reply.reply.getRollHdrPktType() != JRCTypes.SP_RETFILEOPEN) {
			throw reply.getException("File Open for reading");
		}
		return reply.reply.getRCPacket();
	 }

	/**
	 * @param strFilename
	 * @return JRCFileInfoHdrStr, or null if the file could not be opened
	 * @throws InterruptedException
	 * @throws NetworkException
	 */
	public JRCFileInfoHdrStr getFileAttributes( String strFilename ) throws InterruptedException, NetworkException {
		// Starts at -1 so the finally block skips the close when openForRead throws or returns a
		// negative handle.
		int iFileHandle = -1;
		try {
			JRCBase packet = openForRead( strFilename );
			iFileHandle = ((JRCFileStr)packet.getField( 0 )).getFileHandle();
			if( iFileHandle < 0 ) {
				return null;
			}
			// The file is opened only for its info header; the return value is taken before the
			// finally block closes the handle.
			return (JRCFileInfoHdrStr)packet.getField( 1 );
		} finally {
			if( iFileHandle >= 0 ){
				logger.debug("Call setFileClose");
				setFileClose( iFileHandle );
			}
		}
	}

	/**
	 * Works in two phases: an SP_FILEDIR request answered by a block header giving the item count,
	 * then one SP_GETNEXTPKT per index from 0 to count-1. A count of 0 produces no callbacks.
	 */
	public void getDirListing ( String strFilename ) throws InterruptedException, NetworkException{
		if( logger.isDebugEnabled() ) logger.debug("getDirListing " + strFilename);
		JRollFluid outgoingPacket = session.createPacket( JRCTypes.SP_FILEDIR );
		JRCBase packet = outgoingPacket.getRCPacket();
		packet.getStringField( 0 ).setString( strFilename );

		int intItemCount = session.waitForBlockHeader( outgoingPacket, "Read directory from File Server").getCount();

		for( int i = 0; i < intItemCount; i++ ){
			JRollFluid fluidGetInfoPacket = session.createPacket( JRCTypes.SP_GETNEXTPKT );
			packet = fluidGetInfoPacket.getRCPacket();
			packet.getNumberField( 0 ).setValue( i );
			// Names SP_FILEDIR as the listing being walked, so the server knows which item series
			// the index belongs to.
			packet.getNumberField( 1 ).setValue( JRCTypes.SP_FILEDIR );
			JRPConnection.BlockingReply reply = session.sendBlocking( fluidGetInfoPacket );
			if( reply.iReplyCode != 0 || reply.reply.getRollHdrPktType() != JRCTypes.SP_RETFILEDIR) {
				throw reply.getException("Get Directory item");
			}
			packet = reply.reply.getRCPacket();
			// An exception thrown by the callback stops the loop and skips the remaining items.
			replyCallback.onFileDir( (JRCFileInfoHdrStr)packet.getField(0), packet.getStringField(1).getString() );
		}
	}

	/**
	 * Reads the entire file.
	 */
	public byte[] readFile( String strFileName) throws InterruptedException, NetworkException {
		return readFile( strFileName, 0 );
	}

	/**
	 * This method reads the file strFilename into a byte array, which is returned. The length of the file is used unless a non-zero value for intSizeToRead is provided, when it is used instead.
	 * On error reading the file from the gateway, a NetworkException is thrown.
	 * When the file cannot be opened on the gateway, this method also throws a NetworkException.
	 * @param strFileName
	 * @param intSizeToRead max bytes to read : 0 = read entire file
	 * @return the file contents
	 * @throws InterruptedException
	 * @throws NetworkException
	 */
	 public byte[] readFile( String strFileName, int intSizeToRead) throws InterruptedException, NetworkException {
		if( logger.isDebugEnabled() ) logger.debug("readFile " + strFileName);
		int iFile = -1;
		try{
			//connect to file
			JRCBase filePacket = openForRead( strFileName );
			//check for error
			JRCFileStr fileStructure = (JRCFileStr)filePacket.getField(0);
			// A negative handle means the open failed, and the reason code travels in the extra
			// field.
			iFile = fileStructure.getFileHandle();
			if( iFile < 0 ){
				throw new FileClientException( "File Read Error: ", fileStructure.getExtra() );
			}
			int intFileSize = ((JRCFileInfoHdrStr)filePacket.getField(1)).getLength();
			// A non-zero size replaces the reported length whether it is larger or smaller; e.g. a
			// length of 5000 with intSizeToRead 1000 reads only 1000 bytes. A negative length is
			// rejected only when the whole file is read.
			if( intSizeToRead != 0 ) {
				intFileSize = intSizeToRead;
			} else if( intFileSize < 0 ){
				throw new NetworkException( "File Read Error: negative file size");
			}
			// Receives the target size, which is not necessarily the file's real length.
			replyCallback.onFileOpen( intFileSize );

			//read loop
			int iBlockSize = fileStructure.getOffset();
			// The open reply's offset field carries the server's block size. It is lowered to
			// maxBlockSize when larger.
			if( iBlockSize > maxBlockSize ) {
				iBlockSize = maxBlockSize;
			}

			int intOffset = 0;

			ByteArrayOutputStream fileData;
			int intRemainingFileToRead = intFileSize;

			// The buffer is pre-sized to the target; ByteArrayOutputStream grows on its own if
			// more arrives.
			fileData = new ByteArrayOutputStream( intFileSize );
			try {
				// Each request asks for min(remaining, block size); e.g. 2500 bytes with a 1024
				// block requests 1024, 1024, then 452. Offset and remaining move by the bytes
				// actually received, so a short block makes the next request start where it ended.
				while( intRemainingFileToRead > 0 ){
					byte[] packetPayload;
					//request no more than what is still needed
					packetPayload = readBlock( iFile, intOffset, (intRemainingFileToRead<iBlockSize ? intRemainingFileToRead : iBlockSize) );
					//empty block means end of file
					if( packetPayload.length == 0 ) {
						// readBlock has already closed the handle
						iFile = -1;
						// Ends early and returns only what was collected, so the result can be
						// shorter than the target. The handle is cleared so the finally block does
						// not close it a second time.
						break;
					}

					fileData.write( packetPayload );
					intRemainingFileToRead -= packetPayload.length;
					intOffset += packetPayload.length;

					replyCallback.onBlockProcessed( fileData.size() );
					logger.trace("Remaining = " + intRemainingFileToRead);
				}
			} catch( IOException e ) {
				//ignore.
			}
			// Returns the collected bytes as a new array.
			return fileData.toByteArray();
		} finally {
			if( iFile >= 0 ){
				logger.debug("Call setFileClose");
				setFileClose( iFile );
			}
		}
	}

	//write file
	public void writeFile( String strFileName, byte[] fileData, int lastWriteOffset ) throws InterruptedException, NetworkException {
		// Opens with write-only, create, truncate and binary flags, and puts the total length in
		// the offset field. lastWriteOffset is not used for the data itself; it is only sent with
		// the close.
		if( logger.isDebugEnabled() ) logger.debug("setFileOpen");
		//connect to file
		int iFile = -1;
		try {
			JRollFluid packet = session.createPacket( JRCTypes.SP_FILEOPEN );

			JRCBase rcbPacket = packet.getRCPacket();
			rcbPacket.getStringField(1).setString( strFileName );
			JRCFileStr fileStructure = (JRCFileStr)rcbPacket.getField(0);
			fileStructure.setOffset( fileData.length );
			fileStructure.setExtra( JRCTypes.FILEOPEN_WRONLY | JRCTypes.FILEOPEN_CREATE | JRCTypes.FILEOPEN_TRUNCATE | JRCTypes.FILEOPEN_BINARY );
			JRPConnection.BlockingReply reply = session.sendBlocking( packet );
			// A failed or unexpected open reply is raised as an exception before anything is
			// written.
			if( reply.iReplyCode != 0 ){
				throw reply.getException("File Open for writing");
			}
			if( reply.reply.getRollHdrPktType() != JRCTypes.SP_RETFILEOPEN ){
				throw reply.getException("File Open for writing");
			}

			packet = reply.reply;
			rcbPacket = packet.getRCPacket();
			fileStructure = (JRCFileStr)rcbPacket.getField(0);
			iFile = fileStructure.getFileHandle();
			if( iFile < 0 ){
				int iReason = fileStructure.getExtra();
				if( iReason != JRCTypes.FILEERROR_EXIST ) {
					throw new FileClientException( "File Write Error: ", iReason );
				}
			}

			// Chunk size comes from the open reply's offset field, lowered to maxBlockSize when
			// larger.
			int iChunkSize = fileStructure.getOffset();
			if( iChunkSize > maxBlockSize ) iChunkSize = maxBlockSize;

			//write loop
			int iBytesWritten = 0;
			// E.g. 3000 bytes with 1024 chunks sends blocks at offsets 0, 1024 and 2048 of sizes
			// 1024, 1024 and 952 when the server accepts each in full. Progress moves by the count
			// the server reports, so a partial write resends the rest from that point.
			while( iBytesWritten < fileData.length ){
				int iSendBytes = fileData.length - iBytesWritten;
				if( iSendBytes > iChunkSize ) iSendBytes = iChunkSize;

				byte[] extractedData = new byte[ iSendBytes ];
				System.arraycopy(fileData, iBytesWritten, extractedData, 0, iSendBytes);

				int iWritten = writeBlock( iFile, iBytesWritten, extractedData );
				// A reported count of 0 would repeat the same block forever, so it is raised with
				// the progress made so far.
				if( iWritten == 0 ){
					throw new NetworkException( session.getDest(), "File write incomplete (" + iBytesWritten + " bytes of " + fileData.length + ")");
				}
				iBytesWritten += iWritten;
				replyCallback.onBlockProcessed( iBytesWritten );
			}
		} finally {
			if( iFile >= 0 ){
				logger.debug("Call setFileClose");
				// Carries lastWriteOffset in the close request's offset field, unlike the read
				// paths, which close with 0.
				setFileClose( iFile, lastWriteOffset );
			}
		}
	}

	private void setFileClose( int file ) throws InterruptedException, NetworkException {
		setFileClose( file, 0 );
	}

	/**
	 * Sends SP_FILECLOSE with the handle and offset and waits for an acknowledgement; any failure
	 * comes from sendWaitForAck.
	 */
	private void setFileClose( int file, int lastWriteOffset ) throws InterruptedException, NetworkException {
		if( logger.isDebugEnabled() ) logger.debug("setFileClose");
		JRollFluid packet = session.createPacket( JRCTypes.SP_FILECLOSE );
		JRCFileStr fCloseDataStructure = (JRCFileStr)packet.getRCPacket().getField(0);
		fCloseDataStructure.setFileHandle( file );
		fCloseDataStructure.setOffset( lastWriteOffset );
		session.sendWaitForAck( packet, "Closing File");
	}

	/**
	 * The extra field holds the requested byte count. A reply offset above 0 means data follows in
	 * field 1. Otherwise the block is treated as end of file: this method closes the handle itself
	 * and returns an empty array, so the caller must not close it again.
	 */
	private byte[] readBlock( int iOpenedFileHdl, int intOffset, int intBlockSize ) throws InterruptedException, NetworkException {
		if( logger.isTraceEnabled() ) logger.trace("readBlock: Handle " + iOpenedFileHdl + ", offset=" + intOffset);

		JRollFluid packet = session.createPacket( JRCTypes.SP_FILEREAD );

		JRCBase rcPacket = packet.getRCPacket();
		JRCFileStr fileStructure = (JRCFileStr)rcPacket.getField(0);
		fileStructure.setFileHandle( iOpenedFileHdl );
		fileStructure.setOffset( intOffset );
		fileStructure.setExtra( intBlockSize );

		JRPConnection.BlockingReply reply = session.sendBlocking( packet );
		if((reply.iReplyCode != 0) ||
			( reply.reply.getRollHdrPktType() != JRCTypes.SP_RETFILEREAD) ){
			throw reply.getException("Read File ");
		}

		rcPacket = reply.reply.getRCPacket();

		fileStructure = (JRCFileStr)rcPacket.getField(0);
		if( fileStructure.getOffset() > 0 ){
			return ((JRCDataStr)rcPacket.getField(1)).getData();
		}
		logger.debug("Call setFileClose");
		setFileClose( iOpenedFileHdl );
		return new byte[0];
	}

	/**
	 * Writes one block at the given offset.
	 * @return the byte count reported by the server
	 */
	private int writeBlock( int iOpenedFileHdl, int intOffset, byte[] blockData ) throws InterruptedException, NetworkException {
		if( logger.isDebugEnabled() ) logger.debug("setFileWrite");

		JRollFluid packet = session.createPacket( JRCTypes.SP_FILEWRITE );

		JRCBase rcPacket = packet.getRCPacket();
		JRCFileStr fileStructure = (JRCFileStr)rcPacket.getField(0);
		fileStructure.setFileHandle( iOpenedFileHdl );
		fileStructure.setOffset( intOffset );
		fileStructure.setExtra( blockData.length );
		((JRCDataStr)rcPacket.getField(1)).setData( blockData );

		JRPConnection.BlockingReply reply = session.sendBlocking( packet );
		if((reply.iReplyCode != 0) ||
			( reply.reply.getRollHdrPktType() != JRCTypes.SP_FILERET) ){
			throw reply.getException("File Write");
		}

		fileStructure = (JRCFileStr)reply.reply.getRCPacket().getField( 0 );
		if( fileStructure.getFileHandle() < 0 ){
			throw new FileClientException( "File Write Error: ", fileStructure.getExtra() );
		}
		return fileStructure.getOffset();
	}

	/**
	 * Delete, rename and make-directory each send one packet and wait only for an acknowledgement;
	 * no reply content is read.
	 */
	public void setFileDelete( String strFileName ) throws InterruptedException, NetworkException {
		if( logger.isDebugEnabled() ) logger.debug("setFileDelete " + strFileName);
		JRollFluid packet = session.createPacket( JRCTypes.SP_FILEDELETE );
		packet.getRCPacket().getStringField(0).setString( strFileName );
		session.sendWaitForAck( packet, "Delete file from File Server");
	}

	public void setFileRename( String oldName, String newName ) throws InterruptedException, NetworkException {
		if( logger.isDebugEnabled() ) logger.debug("setFileRename");
		JRollFluid packet = session.createPacket( JRCTypes.SP_FILERENAME );
		JRCBase rcpacket = packet.getRCPacket();
		// Field 0 carries the current name and field 1 the new name.
		rcpacket.getStringField(0).setString( oldName );
		rcpacket.getStringField(1).setString( newName );
		session.sendWaitForAck( packet, "Renaming File " + oldName);
	}

	public void setMakeDirectory( String strDirectory ) throws InterruptedException, NetworkException {
		if( logger.isDebugEnabled() ) logger.debug("setMakeDirectory");
		JRollFluid packet = session.createPacket( JRCTypes.SP_MAKEDIRECTORY );
		JRCBase rcpacket = packet.getRCPacket();
		rcpacket.getStringField(0).setString( strDirectory );
		session.sendWaitForAck( packet, "Make Directory " + strDirectory );
	}

	@Override
	public boolean BCPacketHandler( JRollFluid fluid ) {
		// Back-channel packets are never consumed by the file client.
		return false;
	}
}
