/*
 * Static helpers for the applet, grouped by concern. A static block finds the local machine's MAC
 * address once, when the class loads. Swing helpers place windows relative to the screen or to the
 * top-level frame, which is cached after the first successful lookup, so centerInApplication
 * reuses whatever frame getApplicationFrame first found. Paired string converters turn colours,
 * font styles and Unicode escapes into text and back, and the style strings written by
 * fontstyleToString are the ones stringToFontStyle reads. The rest handles archive decompression,
 * MD5 checksums, recursive deletion, little-endian byte assembly and version parsing and
 * comparison.
 */
package com.dallerio.controlapplet.common;

import com.dallerio.controlapplet.exception.DecompressException;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.template.TTypes;
import com.dallerio.library.io.ExtendedFile;
import com.dallerio.rollcall.jrollfluid.JRCVersionStr;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

public class Utility {

	private static Logger logger = Logger.getLogger(Utility.class);
  // MAC address of the running machine, found in the static block below
  private static byte[] macAddress = null;
  
  /**
   * Cached top-level frame, set on the first lookup that reaches a JFrame and never cleared here,
   * so later calls return it whatever component they pass.
   */
  private static JFrame m_applicationFrame = null;
  
  private static final String FONT_STYLE_PLAIN = "Plain";
  
  private static final String FONT_STYLE_ITALIC = "Italic";
  
  private static final String FONT_STYLE_BOLD = "Bold";
  
  static {
    // Resolves the host name to an address, then scans interfaces for one that carries it; the
    // while test stops the scan once a MAC is found. On either caught exception macAddress simply
    // stays null.
    try {
      // convert to IP
      InetAddress ip = InetAddress.getByName(InetAddress.getLocalHost().getHostName());
      // get MacAddress using IP
      Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
      while (netInterfaces.hasMoreElements() && macAddress == null) {
        NetworkInterface netInterface = netInterfaces.nextElement();
        List<InterfaceAddress> interfaceAddresses = netInterface.getInterfaceAddresses();
        if (interfaceAddresses != null) {
          for (InterfaceAddress interfaceAddress : interfaceAddresses) {
            if (interfaceAddress.getAddress().equals(ip)) {
              macAddress = netInterface.getHardwareAddress();
              break;
            }
          }
        }
      }
    }
    catch (UnknownHostException uhe) {
    }
    catch (SocketException some) {
      
    }
  }
  
  /**
   * Returns null when no interface matched; callers receive the shared array held in the field.
   */
  public static byte[] getMacAddress() {
    return macAddress;
  }

	/**
	 * Copies by a serialization round trip, so every object in the graph must be Serializable; any
	 * failure is logged and null returned.
	 */
	public static Object deepClone(Object object) {
		try {
			ByteArrayOutputStream baos;
			ObjectOutputStream oos;
			ByteArrayInputStream bais;
			ObjectInputStream ois;
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(object);
			bais = new ByteArrayInputStream(baos.toByteArray());
			ois = new ObjectInputStream(bais);
			return ois.readObject();
		} catch (Exception e) {
			logger.error("Failed in deepClone with exception:" + e.getMessage());
		}
		return null;
	}
  
  /**
   * A cached frame wins over the argument; otherwise the loop climbs getParent to the root. The
   * source itself is never tested, so passing the JFrame itself gives null when nothing is cached.
   */
  public static JFrame getApplicationFrame(Component source) {
    if (m_applicationFrame != null) {
      return m_applicationFrame;
    }
    
    // get the top level parent of the component we were passed.
    Container parent = source.getParent();
    Container theParent = null;
    
    while (parent != null) {
      theParent = parent;
      parent = parent.getParent();
    }
    
    if (theParent instanceof JFrame) {
      m_applicationFrame = (JFrame) theParent;
      return m_applicationFrame;
    }
    else {
      return null;
    }
  }
   
  public static void centerInApplication (Component toBeCentered) {
    
    JFrame theApplicationFrame = getApplicationFrame(toBeCentered);
    if (theApplicationFrame == null) {
      return;
    }
    
    Point topLeft = theApplicationFrame.getLocationOnScreen();
    Dimension appSize = theApplicationFrame.getSize();
    Dimension compSize = toBeCentered.getSize();

    int x = 0;
    int y = 0;
    
    // On each axis the component is centred only if the frame is larger, else aligned to the
    // frame's edge; e.g. frame width 800 at x=100, component width 300 gives x = 250 + 100 = 350.
    if (appSize.width > compSize.width) {
      x = ((appSize.width - compSize.width) / 2) + topLeft.x;
    } 
    else {
      x = topLeft.x;
    }
    
    if (appSize.height > compSize.height) {
      y = ((appSize.height - compSize.height) / 2) + topLeft.y;
    } 
    else {
      y = topLeft.y;
    }
    
    toBeCentered.setLocation(x,y);
    toBeCentered.requestFocus();
    
  }

  public static void centerInScreen (Component toBeCentered) {

    Dimension screenDim = toBeCentered.getToolkit().getScreenSize();

    Rectangle compBounds = toBeCentered.getBounds();

    // No clamping: a component wider than the screen gets a negative x. Screen 1920, width 400
    // gives x = 760.
    int x = (screenDim.width - compBounds.width) / 2;
    int y = (screenDim.height - compBounds.height) / 2;
    
    toBeCentered.setLocation(x, y);

    toBeCentered.requestFocus();
  }

  public static String replaceNonPrintables(String aString, char substitutionChar) {
    StringBuilder returnString = new StringBuilder();
    for (int i=0; i < aString.length(); i++) {
      char aChar = aString.charAt(i);
      // Keeps printable ASCII 0x20..0x7E and everything from 0xA0 up; control characters, 0x7F and
      // 0x80..0x9F are substituted, so "a\tb" with '?' becomes "a?b".
      if (((0x20 <= aChar) && (aChar <= 0x7e)) || (0xa0 <= aChar)) {
        returnString.append(aChar);
      }
      else {
        returnString.append(substitutionChar);
      }
    }
    return returnString.toString();
  }

  public static String escapeToUnicode(String inString, char inChar) {
    String charUnicodeEscapeSequence = String.format("\\\\u%04x", (int)inChar);
    return inString.replaceAll(Pattern.quote(String.valueOf(inChar)), charUnicodeEscapeSequence);
  }

  public static String unescapeFromUnicode(String inString) {
    
    String outString = inString;
    int pos = 0;
    
    while (outString.contains("\\u")) {
      pos = outString.indexOf("\\u");
      if (outString.length() < (pos + 6)) {
        return outString;
      }
      String escapeSequence = outString.substring(pos,pos+6);
      int uinum = 0;
      try {
        uinum = Integer.parseInt(escapeSequence.substring(2),16);
      } catch (NumberFormatException nfe) {
        nfe.printStackTrace();
        return outString;
      }
      outString = outString.replace(escapeSequence, String.valueOf((char)uinum));
    }
    
    return outString;
  }

/**
 * Lists every descendant in depth-first pre-order; the container itself is not included.
 */
public static ArrayList<Component> getAllChildComponents
(Container container) {
  
  ArrayList<Component> componentList = new ArrayList<Component>();

  componentList = recurseComponentTree(container, componentList);

  return componentList;

}

/**
 * Each child is added before its own children, so parents precede descendants; the same list
 * instance is filled and returned.
 */
private static ArrayList<Component> recurseComponentTree
(Container container, ArrayList<Component> componentList) {

  Component[] childComponents = container.getComponents();

  for (int i = 0; i < childComponents.length; i++) {

    Component component = childComponents[i];

    componentList.add(component);

    if (component instanceof Container) {
      componentList =
        recurseComponentTree((Container)component, componentList);
    }

  }

  return componentList;

}

public static String getTimeStamp() {
  // "hh" is a 12-hour clock with no AM/PM marker, so 01:00 and 13:00 both print as 01.
  SimpleDateFormat hms = new SimpleDateFormat("hh:mm:ss.SSS");
  Date now = new Date();
  return hms.format(now);
}

public static void sleep(int milliSeconds) {
  // Re-setting the interrupt flag lets callers still see the interruption, though the sleep ends
  // early.
  try {Thread.sleep(milliSeconds);} catch (InterruptedException e) {Thread.currentThread().interrupt();}
}

public static String colorToString(Color inColor) {
  if (inColor == null) {
    return "";
  }
  // Writes decimal "R,G,B", dropping alpha; null yields "", which stringToColor rejects because it
  // splits into one part.
  return (inColor.getRed() + "," + inColor.getGreen() + "," + inColor.getBlue());
}

/**
 * Needs exactly three comma-separated integers with no spaces, since "255, 0, 0" fails parseInt
 * and returns null; values outside 0..255 make the Color constructor throw
 * IllegalArgumentException, which is not caught.
 */
public static Color stringToColor(String inStr) {
  String[] colorValues = inStr.split(",");
  if (colorValues.length != 3) {
    return  null;
  }
  Color outColor = null;
  int red =0,green =0,blue =0;
  
  try {
    red = Integer.parseInt(colorValues[0]);
    green = Integer.parseInt(colorValues[1]);
    blue = Integer.parseInt(colorValues[2]);
    outColor = new Color(red, green, blue);
  }
  catch (NumberFormatException nfe) {
    return null;
  }
  return outColor;
}

/**
 * Produces one of "Plain", "Italic", "Bold" or "Bold,Italic".
 */
public static String fontstyleToString(Font inFont) {
  if (inFont == null) {
    return "";
  }
  if (inFont.isPlain()) {
    return FONT_STYLE_PLAIN;
  }
  if (inFont.isItalic() && inFont.isBold()) {
    return FONT_STYLE_BOLD + "," + FONT_STYLE_ITALIC;
  }
  if (inFont.isItalic() && !inFont.isBold()) {
    return FONT_STYLE_ITALIC;
  }
  return FONT_STYLE_BOLD;
}

public static int stringToFontStyle(String inStr) {
  String[] fontValues = inStr.split(",");
  int outFontStyle = 0;
  // Any input with two or more comma parts counts as bold italic whatever it contains (BOLD +
  // ITALIC = 3); a single unmatched value, "Plain" included, falls through to 0, Font.PLAIN's
  // value.
  if (fontValues.length >= 2) {
    return Font.BOLD + Font.ITALIC;
  }
  if (fontValues[0].equals(FONT_STYLE_BOLD)) {
    return Font.BOLD;
  }
  if (fontValues[0].equals(FONT_STYLE_ITALIC)) {
    return Font.ITALIC;
  }
  return outFontStyle;
}

public static String rightPad(String inString, int length) {
  return rightPad(inString, length, ' ');
}

public static String rightPad(int inInt, int length) {
  return rightPad(String.valueOf(inInt), length, ' ');
}

public static String rightPad(long inLong, int length) {
  return rightPad(String.valueOf(inLong), length, ' ');
}

public static String rightPad(boolean inBool, int length) {
  return rightPad(String.valueOf(inBool), length, ' ');
}

/**
 * Pads up to length but never truncates, so longer input comes back unchanged; null counts as
 * empty, so rightPad(null, 3, '.') gives "..." and rightPad("ab", 5) gives "ab" plus three spaces.
 */
public static String rightPad(String inString, int length, char padChar) {
  StringBuffer sb;
  int i=0;
  if (inString == null) {
    sb = new StringBuffer();
  } 
  else {
    sb = new StringBuffer(inString);
    i = inString.length();
  }

  if (i < length) {
    for (int x=i; x < length; x++) {
      sb.append(padChar);
    }
  }

  return sb.toString();
}

public static void confirmPartialReturns (Vector <MenuEntry> menuEntryList) {

  // Expects entries grouped by partialNumber; starting at 0 means leading entries of partial 0
  // never take the new-partial branch.
  long lastPartialNumber = 0;
  boolean lastHeadingOrBlank = false;

  for (MenuEntry menuEntry : menuEntryList) {

    if (menuEntry.partialNumber != lastPartialNumber) {
      lastPartialNumber = menuEntry.partialNumber;
      if ((menuEntry.lineStyle == TTypes.CM_PARTIAL) && 
          (!menuEntry.name.toUpperCase().equals("RETURN"))) {
        /* This is a new partial menu and begins with an 0xb0 entry whose 
           name is not RETURN.  Make it "RETURN*". */
        menuEntry.name = "RETURN*";
        // The flag is set only at a partial's first entry and not refreshed by later entries of
        // the same partial.
        lastHeadingOrBlank = false;
      } else {
        // This is a regular menu entry.  See if it is a heading or a blank.
        lastHeadingOrBlank = 
          ((menuEntry.lineStyle == 0x10) || (menuEntry.lineStyle == 0));
      }
    } else if ((menuEntry.lineStyle == TTypes.CM_PARTIAL) && 
        (!menuEntry.name.toUpperCase().equals("RETURN")) &&
        (menuEntry.menuIndex == lastPartialNumber + 1) &&
        (lastHeadingOrBlank)) {
      // A later CM_PARTIAL entry in the same partial is renamed only when its menuIndex is
      // partialNumber + 1 and the partial opened with a heading or blank.
      menuEntry.name = "RETURN*";
    }
  }
}

/**
 * Only the first archive entry is read and any further ones are ignored; every failure is rethrown
 * as DecompressException carrying just the message.
 */
public static String decompress(byte[] abFileContent) throws DecompressException {

	//create a byte array input stream to turn the file contents into a stream
	//which explode stream can manipulate
	ByteArrayInputStream bais = new ByteArrayInputStream(abFileContent);
	
	//create an explode stream to decompress it based on the byte array input stream ...
	ExplodeStream explodeStream;
	try {
		explodeStream = new ExplodeStream(bais);
	} catch (ZipException e) {
		throw new DecompressException(e.getMessage());
	} catch (IOException e) {
		throw new DecompressException(e.getMessage());
	}
	 
	 //get the zip entry to obtain information about the content of the file
	 ZipEntry ze;
	 try {
		 ze = explodeStream.getNextEntry();
	} catch (IOException e) {
		throw new DecompressException(e.getMessage());
	} catch (IllegalArgumentException e) {
		throw new DecompressException(e.getMessage());
	}
	 if(ze == null){
		 throw new DecompressException("Zip file contains no entries");
	 }
	 
    //Read the file 1kb at a time and add it to the result string...
    byte[] buffer = new byte[1024];
    int len = 0;
    DynamicByteArray dba = new DynamicByteArray();
    // Reading continues until read reports -1; zero-length reads just loop again.
    while(len != -1) {
    	try{
    		len = explodeStream.read(buffer, 0, 1024);
    	}catch(ZipException ze2){
    		throw new DecompressException(ze2.getMessage());
    	}catch(IOException ioe){
    		throw new DecompressException(ioe.getMessage());
    	}catch(InternalError ie){
    		throw new DecompressException(ie.getMessage());
    	}
	   if(len > 0) {
		   dba.append(buffer, len);
	   }
    }
    // Bytes are turned into text with the platform default charset.
    return new String(dba.toByteArray());
}

public static BigInteger calculateChecksum(byte[] abInput) {

	BigInteger checksum = null;
	
	MessageDigest md;
	try {
		md = MessageDigest.getInstance("MD5");
		md.update(abInput);
		// BigInteger(byte[]) treats the 16-byte digest as signed two's complement, so a checksum
		// can be negative.
		checksum = new BigInteger(md.digest());
	} catch (NoSuchAlgorithmException e) {
		// Without MD5 support the checksum is zero rather than an exception.
		checksum = new BigInteger("0");
	}
	return checksum;
}

/**
 * Children go first because File.delete fails on a non-empty directory. Their results are ignored,
 * so the return value reports only whether path itself was removed. For a plain file listFiles
 * gives null, the loop is skipped and the file is deleted.
 */
public static boolean deleteDirectory(File path) {
    if(path.exists()) {
      File[] files = path.listFiles();
      for(int i=0; files != null && i<files.length; i++) {
          if(files[i].isDirectory()) {
              deleteDirectory(files[i]);
          }
          else {
              files[i].delete();
          }
      }
    }
    return(path.delete());
}

public static boolean deleteDirectory(String path) {
  File directory = new ExtendedFile(path);
  return deleteDirectory(directory);
}


/**
 * The first argument is the least significant byte, and masking stops sign extension; 0x01, 0x02,
 * 0x00, 0x00 gives 0x0201 = 513.
 */
public static long bytesToLongLSB(byte b3, byte b2, byte b1, byte b0)
{
  return (b3 & 0xFFl) +
       ((b2 & 0xFFl) << 8) +
       ((b1 & 0xFFl) << 16) +
       ((b0 & 0xFFl) << 24);
}

/**
 * Same order as above: 0x34, 0x12 gives 0x1234 = 4660.
 */
public static int bytesToIntLSB(byte b1, byte b0)
{
  return (b1 & 0xFF) +
       ((b0 & 0xFF) << 8);
}

/**
 * "2.5.7" leads to setVersion(2, 5, 32, 7); null, a part count other than three, or a non-numeric
 * part leaves the default-constructed object.
 */
public static JRCVersionStr convertSoftVersionToJRCVersion(String aGlobalSoftVersion) {
  
  JRCVersionStr jrcVersion = new JRCVersionStr();
  
  if (aGlobalSoftVersion == null) {
    return jrcVersion;
  }
  
  String[] versionParts = aGlobalSoftVersion.split("\\.");
  if (versionParts.length == 3) {
    try {
      jrcVersion.setVersion(Integer.parseInt(versionParts[0]),
                            Integer.parseInt(versionParts[1]),
                            32,Integer.parseInt(versionParts[2]));
    } catch (NumberFormatException nf) {
      // not a valid version number return a blank one.
    }
  }

  return jrcVersion;

}

public static void setIcon(JFrame forFrame, String icon16, String icon32, String icon48) {
  // Runtimes whose version string starts with "1.5" get only the first icon through setIconImage;
  // the rest get all three through setIconImages.
  if (System.getProperty("java.runtime.version").startsWith("1.5")) {
    forFrame.setIconImage(IconHandler.createIcon(icon16).getImage());
  }
  else {
    ArrayList<Image> iconList = new ArrayList<Image>();
    iconList.add(IconHandler.createIcon(icon16).getImage());
    iconList.add(IconHandler.createIcon(icon32).getImage());
    iconList.add(IconHandler.createIcon(icon48).getImage());
    forFrame.setIconImages(iconList);
  }
}

/**
 * Returns -1 when version1 is the newer one and 1 when version2 is, comparing major, minor,
 * cmdSet, then alpha. Major and cmdSet above 128 first lose 128, so 130 ranks with 2, while
 * exactly 128 is unchanged; minor and alpha compare as they are.
 */
public static int compareVersions(JRCVersionStr version1, JRCVersionStr version2) {
  
  int major1 = version1.getMajor();
  int major2 = version2.getMajor();
  int cmdSet1 = version1.getCmdSet();
  int cmdSet2 = version2.getCmdSet();
  
  if (major1 > 128) {
    major1 -= 128;
  }
  if (major2 > 128) {
    major2 -= 128;
  }
  if (cmdSet1 > 128) {
    cmdSet1 -= 128;
  }
  if (cmdSet2 > 128) {
    cmdSet2 -= 128;
  }
  if (major1 > major2) {
    return -1;
  }
  else if (major1 < major2) {
    return 1;
  }
  
  if (version1.getMinor() > version2.getMinor()) {
    return -1;
  }
  else if (version1.getMinor() < version2.getMinor()) {
    return 1;
  }
  
  if (cmdSet1 > cmdSet2) {
    return -1;
  }
  else if (cmdSet1 < cmdSet2) {
    return 1;
  }
  
  if (version1.getAlpha() > version2.getAlpha()) {
    return -1;
  }
  else if (version1.getAlpha() < version2.getAlpha()) {
    return 1;
  }
  
  return 0;
}

}
