/*
 * Parses a compressed menu file into a file header, a list of partial headers and FuncStr records,
 * which are stored in the inherited menuMap by menu index. The constructor does all parsing in one
 * pass. It decompresses the input and widens each byte to an unsigned value. It then reads the
 * 10-byte header, as many 6-byte partial headers as the header's count gives, and 58-byte records
 * until fewer than 58 bytes remain. The partial headers later map a record to the partial that
 * holds it and supply the uncached line count.
 */
package com.dallerio.controlapplet.rollcall.menu;

import com.dallerio.controlapplet.common.Utility;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class CachedMenuFile extends MenuFile {

    private static Logger userLogger = Logger.getLogger("UserLogger");

    private static final int FILE_HEADER_LENGTH    = 10;
    private static final int PARTIAL_HEADER_LENGTH =  6;

    private FileHeader fileHeader;
    private ArrayList<PartialHeader> partialHeaders = new ArrayList<PartialHeader>();

    private long reportedFileLength;
    private long actualFileLength;
    private String fileDescription;


    public CachedMenuFile(byte[] menuFile, String fileDescription) {
        this.fileDescription = fileDescription;

        // The received file is compressed
        menuFile = decompressFile(menuFile);
        // On a null result the constructor returns before valid or fileHeader is set, so
        // fileHeader stays null and toString returns an empty string.
        if (menuFile == null) {
            return;
        }

        // Menu file is as follows:
        //   First part is File Header
        //   The next part is the Partial Headers
        //   The rest of the file is FuncStr entries

        // Convert the bytes in the byte array into shorts
        short[] menu = new short[menuFile.length];
        for (int i = 0; i < menuFile.length; i++) {
            // Masking with 0xff undoes Java's signed byte, so 0xF0 becomes 240 rather than -16;
            // the header decoders rely on every element being 0..255.
            menu[i] = (short)(0x00ff & menuFile[i]);
        }

        // Get the File Header
        short[] fileHeaderBytes = new short[FILE_HEADER_LENGTH];
        int startOffset = 0;
        // A decompressed array shorter than 10 bytes makes arraycopy throw, which marks the file
        // invalid with the exception message instead of propagating.
        try {
            System.arraycopy(menu, startOffset, fileHeaderBytes, 0, FILE_HEADER_LENGTH);
        } catch (Exception e) {
            valid = false;
            errorMessage = e.getMessage();
            return;
        }
        fileHeader = new FileHeader(fileHeaderBytes);
        startOffset = FILE_HEADER_LENGTH;
        // Example: a bytesToFollow of 590 gives a reported length of 600, kept beside the actual
        // decompressed length.
        reportedFileLength  = fileHeader.bytesToFollow + FILE_HEADER_LENGTH;
        actualFileLength = menuFile.length;

        // Now get the Partial Headers
        for (int partial = 0; partial < fileHeader.partials; partial++) {
            short[] partialHeader = new short[PARTIAL_HEADER_LENGTH];
            try {
                System.arraycopy(menu, startOffset, partialHeader, 0, PARTIAL_HEADER_LENGTH);
            } catch (Exception e) {
                valid = false;
                errorMessage = e.getMessage();
                return;
            }
            partialHeaders.add(new PartialHeader(partialHeader));

            startOffset += PARTIAL_HEADER_LENGTH;
        }

        // Finally, get all the FuncStr objects
        while((startOffset + FuncStr.FUNC_STR_LENGTH) <= menuFile.length) {
            short[] funcStrBytes = new short[FuncStr.FUNC_STR_LENGTH];
            try {
                System.arraycopy(menu, startOffset, funcStrBytes, 0, FuncStr.FUNC_STR_LENGTH);
            } catch (Exception e) {
                valid = false;
                errorMessage = e.getMessage();
                return;
            }
            FuncStr funcStr = new FuncStr(funcStrBytes);
            menuMap.put(funcStr.rMenuIndex, funcStr);

            // The guard avoids building the padded string and calling FuncStr.toString for every
            // record when debug logging is off.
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

    /**
     * Sums the non-cached line counts of all partial headers; it is 0 when the file had no
     * partials or parsing stopped before any were read.
     */
    public int getUncachedMenuCount() {
        int uncachedMenuCount = 0;
        for(PartialHeader partialHeader : partialHeaders) {
            uncachedMenuCount += partialHeader.noncachedLines;
        }

        return uncachedMenuCount;
    }

    @Override
    int getPartialNumber(FuncStr funcStr) {
        // A partial covers menu indexes from menuIndex to menuIndex + totalLines - 1 inclusive.
        // Example: menuIndex 100 with totalLines 20 covers 100..119, so a record at 119 returns
        // 100 and one at 120 falls through to the next partial. The first match in file order
        // wins, and 0 is returned when none match.
        for(PartialHeader partialHeader : partialHeaders) {
            int partialStartIndex = partialHeader.menuIndex;
            int partialEndIndex   = partialStartIndex + partialHeader.totalLines - 1;

            if ((funcStr.rMenuIndex >= partialStartIndex) && (funcStr.rMenuIndex <= partialEndIndex)) {
                return partialStartIndex;
            }
        }

        return 0;
    }


    @Override
    public String toString() {
        if (fileHeader == null) {
            return "";
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(fileHeader.toString());
        buffer.append("\n");

        for(PartialHeader partialHeader : partialHeaders) {
            buffer.append(partialHeader.toString());
            buffer.append("\n");
        }

        for(FuncStr funcStr : menuMap.values()) {
            buffer.append(funcStr.toString());
            buffer.append("\n");
        }

        return buffer.toString();
    }


    /**
     * Decodes three two-byte little-endian values. Example: bytes 0x34, 0x12 give menuIndex 0x1234
     * = 4660.
     */
    private class PartialHeader {
        int menuIndex;          // Menu index for this partial
        int totalLines;         // Total number of lines in this partial
        int noncachedLines;     // Number of non-cached lines in this partial

        private PartialHeader(short[] menu) {
            this.menuIndex      = menu[0] + ((int)menu[1] << 8);
            this.totalLines     = menu[2] + ((int)menu[3] << 8);
            this.noncachedLines = menu[4] + ((int)menu[5] << 8);
        }


        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();

            buffer.append("Partial Header");
            buffer.append("  Menu Index=");
            buffer.append(String.valueOf(menuIndex));
            buffer.append("  Total Lines=");
            buffer.append(String.valueOf(totalLines));
            buffer.append("  Non-cached Lines=");
            buffer.append(String.valueOf(noncachedLines));

            return buffer.toString();
        }
    }


    /**
     * Decodes the 10-byte file header as module ID, command set version and partial count from two
     * bytes each, then bytesToFollow from four bytes, all low byte first.
     */
    private class FileHeader {
        int  modID;            // Module ID
        int  cmdSetVersion;    // Command set version
        int  partials;         // Number of partials in this file
        long bytesToFollow;    // Number of bytes that follow the file header

        private FileHeader(short[] menu) {
            this.modID           = menu[0] + ((int)menu[1]  << 8);
            this.cmdSetVersion   = menu[2] + ((int)menu[3]  << 8);
            this.partials        = menu[4] + ((int)menu[5]  << 8);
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
            buffer.append("  Partials=");
            buffer.append(String.valueOf(partials));
            buffer.append("  Bytes to follow=");
            buffer.append(String.valueOf(bytesToFollow));

            return buffer.toString();
        }
    }
}
