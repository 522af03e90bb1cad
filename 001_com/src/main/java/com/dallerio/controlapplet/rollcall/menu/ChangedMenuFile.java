/*
 * Parses a menu file that has no partial headers. After optional decompression, each byte is
 * widened to an unsigned value and a 10-byte little-endian header is read. The 58-byte FuncStr
 * records follow it directly and are stored in the inherited menuMap by menu index. Header bytes
 * 4-5 hold a slot value rather than a partial count, and every record reports partial number -1.
 */
package com.dallerio.controlapplet.rollcall.menu;

import com.dallerio.controlapplet.common.Utility;

import org.apache.log4j.Logger;

public class ChangedMenuFile extends MenuFile{

    private static Logger userLogger = Logger.getLogger("UserLogger");

    private static final int FILE_HEADER_LENGTH    = 10;

    FileHeader fileHeader;

    private long reportedFileLength;
    private long actualFileLength;
    private String fileDescription;


    public ChangedMenuFile(byte[] menuFile, String fileDescription, short compression){
        this.fileDescription = fileDescription;

        // Only COMPRESSED is decompressed. Any other value is parsed as received.
        if(compression == COMPRESSED){
            //the file is compressed
            menuFile = decompressFile(menuFile);
            // A null result ends construction before valid or fileHeader is set, so toString
            // returns an empty string.
            if (menuFile == null) {
                return;
            }
        }

        // Convert the bytes in the byte array into shorts
        short[] menu = new short[menuFile.length];
        for (int i = 0; i < menuFile.length; i++) {
            // Without the 0xff mask, bytes of 0x80 and up would widen to negative values and
            // corrupt every multi-byte field decoded below.
            menu[i] = (short)(0x00ff & menuFile[i]);
        }

        // Get the File Header
        short[] fileHeaderBytes = new short[FILE_HEADER_LENGTH];
        int startOffset = 0;

        // Input shorter than 10 bytes throws here and marks the file invalid with the exception
        // message.
        try {
            System.arraycopy(menu, startOffset, fileHeaderBytes, 0, FILE_HEADER_LENGTH);
        }
        catch (Exception e) {
            valid = false;
            errorMessage = e.getMessage();
            return;
        }

        fileHeader = new FileHeader(fileHeaderBytes);
        startOffset = FILE_HEADER_LENGTH;
        // The reported length is the header's own claim and the actual length is the array length
        // after any decompression. Example: a bytesToFollow of 116 gives 126, which matches an
        // input of header plus two records.
        reportedFileLength  = fileHeader.bytesToFollow + FILE_HEADER_LENGTH;
        actualFileLength = menuFile.length;

        //finally get all the FuncStr objects
        while((startOffset + FuncStr.FUNC_STR_LENGTH) <= menuFile.length) {
            short[] funcStrBytes = new short[FuncStr.FUNC_STR_LENGTH];

            try {
                System.arraycopy(menu, startOffset, funcStrBytes, 0, FuncStr.FUNC_STR_LENGTH);
            }
            catch (Exception e) {
                valid = false;
                errorMessage = e.getMessage();
                return;
            }

            FuncStr funcStr = new FuncStr(funcStrBytes);
            menuMap.put(funcStr.rMenuIndex, funcStr);

            if (userLogger.isDebugEnabled()) {
                userLogger.debug(Utility.rightPad("FastMenu", 47) + Utility.rightPad("RetFunc", 24) + "Data:" +
                                 funcStr);
            }

            startOffset += FuncStr.FUNC_STR_LENGTH;
        }

        // Otherwise, success!
        this.valid = true;
    }


    @Override
    public String getFileDescription() {
        return fileDescription;
    }

    @Override
    public long getReportedFileLength() {
        return reportedFileLength;
    }

    @Override
    public long getActualFileLength() {
        return actualFileLength;
    }

    //no Partials, return -1
    @Override
    int getPartialNumber(FuncStr funcStr){
        // There are no partial ranges to search, so the result is -1 for any record; this differs
        // from the 0 that the cached form returns when no partial matches.
        return -1;
    }


    @Override
    public String toString() {
        if (fileHeader == null) {
            return "";
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(fileHeader.toString());
        buffer.append("\n");

        for(FuncStr funcStr : menuMap.values()) {
            buffer.append(funcStr.toString());
            buffer.append("\n");
        }

        return buffer.toString();
    }


    /**
     * Uses the same 10-byte layout as the cached header, but bytes 4-5 are read as slot;
     * bytesToFollow takes four bytes, low byte first.
     */
    private class FileHeader {
        int  modID;            // Module ID
        int  cmdSetVersion;    // Command set version
        int  slot;
        long bytesToFollow;    // Number of bytes that follow the file header

        private FileHeader(short[] menu) {
            this.modID           = menu[0] + ((int)menu[1]  << 8);
            this.cmdSetVersion   = menu[2] + ((int)menu[3]  << 8);
            this.slot            = menu[4] + ((int)menu[5]  << 8);
            this.bytesToFollow   = menu[6] + ((int)menu[7]  << 8) + ((int)menu[8] << 16) +
                                   ((int)menu[9] << 24);
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();

            buffer.append("File Header");
            buffer.append("  ID=");
            buffer.append(String.valueOf(modID));
            buffer.append("  CmdSet=");
            buffer.append(String.valueOf(cmdSetVersion));
            buffer.append("  Slot=");
            buffer.append(String.valueOf(slot));
            buffer.append("  Bytes to follow=");
            buffer.append(String.valueOf(bytesToFollow));

            return buffer.toString();
        }
    }
}
