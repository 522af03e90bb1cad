/*
 * Collects the protocol's constants: packet type codes with their display names, field status
 * bits, profile flags, terminate causes, user levels, service and service-status bits, menu style
 * codes and flags, file open modes, file error codes and file info attributes. The class has no
 * behaviour; JRCIdStr and JRCMenuStr test these values against fields read from the stream.
 * Constants that set the top bit of a 16-bit field are written as negative shorts, because a short
 * cannot hold 0x8000.
 */
package com.dallerio.rollcall.jrollfluid;

import java.io.Serializable;

public class JRCTypes implements Serializable{
	/**
	 * Packet type codes run without gaps from 0 to 71, so each code can index PACKET_NAMES
	 * directly.
	 */
	public static final short SP_NACK		= 0;
	public static final short SP_ACK		= 1;
	public static final short SP_CALL      	= 2;
	public static final short SP_TERM      	= 3;
	public static final short SP_GETSTAT   	= 4;
	public static final short SP_RETSTAT   	= 5;
	public static final short SP_GETID     	= 6;
	public static final short SP_RETID     	= 7;
	public static final short SP_GETFUNC   	= 8;
	public static final short SP_RETFUNC   	= 9;
	public static final short SP_DISPDATA  	= 10;
	public static final short SP_GETFSTAT  	= 11;
	public static final short SP_RETFSTAT  	= 12;
	public static final short SP_RESET     	= 13;
	public static final short SP_INVCMD    	= 14;
	public static final short SP_BUSY      	= 15;
	public static final short SP_SETPARAM  	= 16;
	public static final short SP_TIME      	= 17;
	public static final short SP_FUNCLISTCHG= 18;
	public static final short SP_GETDEVLIST	= 19;
	public static final short SP_RETDEVINFO	= 20;
	public static final short SP_GETDEVINFO	= 21;
	public static final short SP_LOGREQ    	= 22;
	public static final short SP_INVSESS   	= 23;
	public static final short SP_REALTIME	= 24;
	public static final short SP_WAIT      	= 25;
	public static final short SP_CLEARSESS	= 26;
	public static final short SP_BKCHNREADY	= 27;
	public static final short SP_KEEPALIVE	= 28;
	public static final short SP_GETLOCDEVMAP = 29;
	public static final short SP_FUNCSTYLECHG = 30;
	public static final short SP_SETGROUP = 31;
	public static final short SP_STOPGROUP = 32;
	public static final short SP_IAM = 33;
	public static final short SP_SETGRPFUNC = 34;
	public static final short SP_GETNEXTPKT = 35;
	public static final short SP_REPFCHG     = 36;
	public static final short SP_STOPREPFCHG = 37;
	public static final short SP_ROUTEERROR	 = 38;
	public static final short SP_BLOCKHEADER = 39;
	public static final short SP_STREAMMODE  = 40;
	public static final short SP_STREAMDATA  = 41;
	public static final short SP_FILEDIR  	= 42;
	public static final short SP_RETFILEDIR	= 43;
	public static final short SP_RAW	 	= 44;
	public static final short SP_SETUSERLEVEL = 45;
	public static final short SP_FILEDELETE  = 46;
	public static final short SP_GETTIME	 = 47;
	public static final short SP_FILERENAME  = 48;
	public static final short SP_LOGDATA     = 49;
	public static final short SP_GETSRVBYNAME= 50;
	public static final short SP_FILEOPEN	 = 51;
	public static final short SP_RETFILEOPEN = 52;
	public static final short SP_FILECLOSE   = 53;
	public static final short SP_GETDISPDATA = 54;
	public static final short SP_FILEREAD    = 55;
	public static final short SP_RETFILEREAD = 56;
	public static final short SP_FILEWRITE   = 57;
	public static final short SP_SETMULTI    = 58;
	public static final short SP_FILERET     = 59;
	public static final short SP_GETDISPCAPS = 60;
	public static final short SP_RETDISPCAPS = 61;
	public static final short SP_DRAWBITMAP  = 62;
	public static final short SP_DRAWTEXT    = 63;
	public static final short SP_MAKEDIRECTORY = 64;

	public static final short SP_GETMENUCOUNT = 65;
	public static final short SP_RETMENUCOUNT = 66;
	public static final short SP_GETMENUITEM = 67;
	public static final short SP_RETMENUITEM = 68;
	public static final short SP_GETVALUE = 69;
	public static final short SP_SETVALUE = 70;
	public static final short SP_RETVALUE = 71;

	/**
	 * Entry n is the name of packet type n, 72 entries in all. A new SP_ code needs its name added
	 * at the same position, or the later names shift; a code of 72 or more indexes past the end.
	 */
	public static final String[] PACKET_NAMES = 
	{
			"Nack" , "Ack" , "Call",	"Term", "GetStat","RetStat","GetID",		"RetID",
			"GetFunc","RetFunc",  "DispData","GetFStat","RetFStat",	"Reset","InvCmd",		"Busy",
			"SetParam", "Time", 	"FuncListChg",	"GetDevList","RetDevInfo", "GetDevInfo",
			"LoqReq", 		"InvSess",          	"RealTime",			"Wait",
			"ClearSess",    "BkChnRdy",          	"KeepAlive",			"GetLocDevMap",
			"FuncStyleChg",		"SetGroup",          	"StopGroup",			"Iam",
			"SetGroupFunc", "GetNextPkt",  		"RepFChg",    	"StopRepFChg", "RouteError",
			"BlockHeader",	"StreamMode",		"StreamData", "FileDir",		"RetFileDir", 
			"Raw",			"SetUserLevel",		"FileDelete",	"GetTime",					
			"FileRename",	"LogData",			"GetSrvByName",	"FileOpen",		"RetFileOpen",		
			"FileClose",	"GetDispData",		"FileRead",		"RetFileRead",
			"FileWrite",	"SetMulti",			"FileRet",		"GetDispCaps",	"RetDispCaps",
			"DrawBitmap",	"DrawText",			"MakeDir",
			"GetMenuCount", "RetMenuCount",		"GetMenuItem",	"RetMenuItem",
			"GetValue",		"SetValue",			"RetValue"
	};
	
	/**
	 * Single-bit flags in one byte, combined with | and tested with &; for example 0x03 means the
	 * field has both a value and a string.
	 */
	public static final byte FS_VALUE		= 1;/** field has value */
	public static final byte FS_STRING	= 2;/** field has string */
	public static final byte FS_DATA		= 4;/** something is following */
	public static final byte FS_WRAPPED	= 8;/** no scrolling */
	public static final byte FS_PRESET	= 0x10; /** for write fixups */
	public static final byte FS_MATCH_ID = 0x20; /** get full id match */
	
	// ProfileFlags
	public static final short PF_WIDEAREA =	0x40;
	/**
	 * The two profile flags use bits 6 and 7 and can be set together as 0xC0.
	 */
	public static final short PF_BACKCHANNEL =	0x80;

	// Terminate causes
	public static final byte   TC_USER	=		0; /** user pressed the cancel key */
	/**
	 * Terminate causes are plain values from 0 to 3, compared with ==, not bit flags.
	 */
	public static final byte   TC_TIMEOUT =	1; /** unit stopped sending keep alives */
	public static final byte   TC_NETERROR =	2; /** unit returned an error when trying to reach the  */
	public static final byte   TC_REMOTE = 3; /** client decided to terminate for some other reason */
	
	// UserLevel
	public static final byte UL_USER = 0;
	/**
	 * User levels are plain values from 0 to 3 and are compared as whole values, not as bits.
	 */
	public static final byte UL_ENGINEER = 1;
	public static final byte UL_SUPERVISOR = 2;
	public static final byte UL_FACTORY = 3;
	
	
	// Server Services
	
	public static final short SV_MENUS		= 0x01;
	/**
	 * Each service constant is one bit of a 16-bit set; for example 0x0405 means Menus, Display
	 * and Time.
	 */
	public static final short SV_CONTROL	= 0x02;
	public static final short SV_DISPLAY	= 0x04;
	public static final short SV_FILE		= 0x08;
	public static final short SV_LOGGING	= 0x10;
	public static final short SV_STREAM	 	= 0x20;
	public static final short SV_MAP		= 0x40;
	public static final short SV_PORTS		= 0x80;
	
	public static final short SV_NET		= 0x100;
	public static final short SV_EXEC		= 0x200;
	public static final short SV_TIME		= 0x400;
	public static final short SV_RES2		= 0x800;	/* Reserved */
	
	public static final short SV_THUMBNAIL	= 0x1000;
	public static final short SV_FASTMENUS	= 0x2000;
	public static final short SV_LOC3		= 0x4000;
	
	/**
	 * -0x8000 is the short whose only set bit is bit 15, since 0x8000 itself is outside the short
	 * range. Widened to int it becomes 0xFFFF8000, so it must be masked with 0xFFFF before being
	 * compared with an unsigned 16-bit field.
	 */
	public static final short SV_LONGSTR	= - 0x8000;
	
	 
	//ServiceStatus
		
	public static final short SS_ONLINE		= 2;
	/**
	 * Service status values are single bits as well.
	 */
	public static final short SS_PRESENT	= 8;
	public static final short SS_LOCAL		= 0x20;
	/**
	 * Bit 15 as a negative short, like SV_LONGSTR. A getter that returns short, as JRCStatusStr's
	 * do, can be compared with it without masking.
	 */
	public static final short SS_OWNCONNECTIONS =	-  0x8000;
	 		
	// MenuFlags
	// first presentation style
	
	public static final byte CM_TILED		= 0x00;
	/**
	 * Style codes use only the upper nibble, which allows 16 codes and leaves the lower nibble
	 * free for the CM flags below.
	 */
	public static final byte CM_LIST		= 0x10;
	public static final byte CM_DISPLAY	= 0x20;
	public static final byte CM_BUTTON	= 0x30;
	public static final byte CM_CHECKBOX	= 0x40;
	public static final byte CM_NUMBER	= 0x50;
	public static final byte CM_VGRAPH	= 0x60;
	public static final byte CM_HGRAPH	= 0x70;
	/**
	 * From 0x80 on the codes are typed int, because a signed byte reaches only 0x7F.
	 */
	public static final int CM_EDITSTRING		= 0x80;
	public static final int CM_VLEVEL		= 0x90;
	public static final int CM_HLEVEL		= 0xA0;
	public static final int CM_PARTIAL		= 0xB0;
	public static final int CM_DATA		= 0xC0;
	public static final int CM_LINK		= 0xD0;
		
	// second bunch are flags
	
	public static final byte CM_HIDDEN		= 0x08;
	/**
	 * Flags use the lower four bits; for example a style byte of 0x3A is Button with Hidden and
	 * Wraps.
	 */
	public static final byte CM_DISABLED	= 0x04;
	public static final byte CM_WRAPS		= 0x02;
	public static final byte CM_CACHEABLE	= 0x01;
	
	/**
	 * CM_STYLEMASK is an int because 0xF0 does not fit in a byte. As a byte it would be negative
	 * and would sign-extend when combined with an int.
	 */
	public static final int CM_STYLEMASK	= 0xF0;
	public static final byte CM_FLAGMASK	= 0x0F;

	
	//FileFormat
	
	public static final short FILEOPEN_APPEND		= 0x0008;
	/**
	 * Bit 15 again, written as a negative short.
	 */
	public static final short FILEOPEN_BINARY		= - 0x8000;
	public static final short FILEOPEN_CREATE		= 0x0100;
	public static final short FILEOPEN_EXCLUSIVE	= 0x0400;
	/**
	 * Read-only is zero, so it cannot be tested with &. The access mode in the lowest bits is 0
	 * for read-only, 1 for write-only or 2 for read-write, and other bits are added with |; for
	 * example 0x0101 creates a file for writing.
	 */
	public static final short FILEOPEN_RDONLY		= 0x0000;
	public static final short FILEOPEN_RDWR		= 0x0002;
	public static final short FILEOPEN_TEXT		= 0x4000;
	public static final short FILEOPEN_TRUNCATE	= 0x0200;
	public static final short FILEOPEN_WRONLY		= 0x0001;
	
	
	//Dos-Error-Code
	
	public static final int  FILEERROR_ACCESS	= 13;	//Path(to parent) used as file or bad permissions
	/**
	 * Error codes are plain values, not bits, and are compared with ==.
	 */
	public static final int  FILEERROR_EXIST		= 17;	//File/Path already exists
	public static final int  FILEERROR_INVALID	= 22;	//Illegal character or somehow invalid
	public static final int  FILEERROR_FILE		= 24;	//Too big for filesystem format
	public static final int  FILEERROR_NOENT		= 2;	//A part of the Path does not exist
	public static final int  FILEERROR_NOSPACE	= 28;	//No space left on disk
	public static final int  FILEERROR_TYPE		= 129;	//Not a proper file for action (trying to open folder for opening as file)
	
	//FileInfo-Ressources
	public static final short FILEINFO_ARCH		= 0x20;	
	/**
	 * File attribute bits. FILEINFO_NORMAL is zero, meaning no attribute bit is set, so it is
	 * checked by equality rather than with &.
	 */
	public static final short FILEINFO_HIDDEN		= 0x02;	
	public static final short FILEINFO_NORMAL		= 0x00;	
	public static final short FILEINFO_RDONLY		= 0x01;	
	public static final short FILEINFO_SUBDIR		= 0x10;	
	public static final short FILEINFO_SYSTEM		= 0x4;	
	public static final short FILEINFO_VOLID		= 0x8;	
	public static final short FILEINFO_WRONLY		= 0x4000;	
	
	//FileInfo-Values
	public static final short FILEINFO_RECORD		= 0x2000;	
	/**
	 * These two use bits 12 and 13, which no FILEINFO attribute constant above uses.
	 */
	public static final short FILEINFO_DOSFILETIME	= 0x1000;	
}
