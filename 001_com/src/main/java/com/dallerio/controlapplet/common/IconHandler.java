/*
 * Loads Swing icons from classpath resources found relative to a root class, and builds new icons
 * from them: copies with one colour made transparent, horizontal or vertical strips of several
 * icons, numbered animation frames, and buttons that fall back to text. All state is static.
 * setRootClass must be called before any load, because every loader returns null while the root
 * class is unknown. setThemeStyle picks the folder prefix that the public loaders put in front of
 * bare file names: a name with a "/" is used as given, while "Save.png" becomes "images/Save.png",
 * or "images/dark/Save.png" under style 2.
 */
package com.dallerio.controlapplet.common;

import com.dallerio.library.graphics.AlphaFilter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import org.apache.log4j.Logger;

public class IconHandler {

	private static Logger logger = Logger.getLogger(IconHandler.class);
	
	private static AlphaFilter alphaFilter = new AlphaFilter();
	/**
	 * Resources are resolved through this class's getResource, so a name without a leading "/" is
	 * relative to that class's package; it is null until setRootClass, and every load fails while
	 * it stays null.
	 */
	private static Class rootClass;
	private static int themeStyle;
	/**
	 * Folder prefix added to bare file names; only setThemeStyle changes it, so icons loaded
	 * before a theme switch keep the old folder's images.
	 */
	private static String path = "images/";

	/**
	 * Set the root class for determining the location of icon files
	 * @param rootClass
	 */
	public static void setRootClass(Class rootClass){
		IconHandler.rootClass = rootClass;
	}

	/**
	 * Set the style. Style 2 selects the dark image set.
	 * @param themeStyle
	 */
	public static void setThemeStyle(int themeStyle){
		if(themeStyle == 2){
			path = "images/dark/";
		}else{
			path = "images/";
		}
		IconHandler.themeStyle = themeStyle;
	}

	/**
	 * Loads the icon the same way as createIcon and then makes the given colour transparent; a
	 * missing file yields null, because makeColorTransparent passes null through.
	 */
	public static ImageIcon createTransparentIcon(String filename, Color color){
		if(!filename.contains("/")){
			filename = path + filename;
		}
		
		ImageIcon baseIcon = createIcon(filename, "");
		return makeColorTransparent(baseIcon, color);
	}

	public static ImageIcon createIcon(String filename){
		if(!filename.contains("/")){
			filename = path + filename;
		}
		return createIcon(filename, "");
	}

	/** Returns an ImageIcon, or null if the path was invalid. 
	 * The filename is resolved relative to the root class. */
	private static ImageIcon createIcon(String filename, String description){
		
		if(rootClass == null){
			logger.error("Couldn't find icon image file: Root class is unknown: " + filename);
			return null;
		}
		URL imgURL = rootClass.getResource(filename);
		if (imgURL != null) {
			return new ImageIcon(imgURL, description);
		} else {
			logger.error("Couldn't find icon image file: " + filename);
			return null;
		}
	}
	
	/**
	 * Note: Only supports animations up to 99 frames
	 * @param filename first frame, with a two digit frame number before the extension
	 * @return the frames found, or null if the root class is unknown
	 */
	public static ArrayList<ImageIcon> createAnimationIcon(String filename){
		if(!filename.contains("/")){
			filename = path + filename;
		}
		
		ArrayList<ImageIcon> animationIcons = new ArrayList<ImageIcon>();

		if(rootClass == null){
			logger.error("Couldn't find icon image file: Root class is unknown: " + filename);
			return null;
		}

		// The two characters before the last period give the starting frame number, so
		// "images/Loading01.gif" starts at 1; a name too short for that, or with non-digits there,
		// throws instead of returning.
		int periodIndex = filename.lastIndexOf('.');
		String frameNumberString = filename.substring(periodIndex - 2, periodIndex);
		int frameNumber = Integer.parseInt(frameNumberString);

		// Loads frames in sequence and stops at the first number with no resource, so a gap ends
		// the animation: with frames 01, 02 and 04 only two icons are returned. If the first frame
		// itself is missing, the list is empty rather than null.
		while (true) {
			URL imgURL = rootClass.getResource(filename);
			if (imgURL != null) {
				animationIcons.add(new ImageIcon(imgURL, ""));
			} else {
				break;
			}
			frameNumber ++;
			if(frameNumber < 100){
				String newFrameNumberString;
				// Pads to two digits so frame 9 becomes "09" and every rebuilt name keeps the same
				// length, which keeps periodIndex pointing at the period.
				if(frameNumber < 10){
					newFrameNumberString = "0" + String.valueOf(frameNumber);
				}else{
					newFrameNumberString = String.valueOf(frameNumber);
				}

				filename = filename.substring(0, periodIndex - 2) + newFrameNumberString + filename.substring(periodIndex);
				frameNumberString = newFrameNumberString;
			}else{
				break;  //Frame numbers above 99 are unsupported, just return the frames loaded so far
			}
		}

		return animationIcons;
	}

	public static ImageIcon addIcons(ImageIcon icon1, ImageIcon icon2){
		ImageIcon icons[] = new ImageIcon[2];
		icons[0] = icon1;
		icons[1] = icon2;

		return combineImageIconsH(icons);
	}

	/**
	 * Sizes the strip from the first icon only, giving every icon a cell of that width. For
	 * example, three 16x16 icons make a 48x16 image with icon i drawn at x = 16*i; a larger icon
	 * spills into the next cell or is cut off at the image edge.
	 */
	public static ImageIcon combineImageIconsH(ImageIcon[] icons){
		if((icons == null) || (icons.length == 0)){
			return null;
		}
		ImageIcon icon0 = icons[0];
		if(icon0 == null){
			return null;
		}
		int width = icon0.getIconWidth();
		int height = icon0.getIconHeight();
		int iconCount = icons.length;

		BufferedImage bufferedImage = new BufferedImage(width * iconCount, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bufferedImage.createGraphics();
		g.drawImage(icon0.getImage(), 0,  0,  null);
		for(int i = 0; i < iconCount; i ++){
			g.drawImage(icons[i].getImage(), i * width,  0,  null);
		}

		g.dispose();

		return new ImageIcon(bufferedImage);
	}

	/**
	 * Works like combineImageIconsH but stacks the icons downwards, each cell as tall as the first
	 * icon.
	 */
	public static ImageIcon combineImageIconsV(ImageIcon[] icons){
		if((icons == null) || (icons.length == 0)){
			return null;
		}
		ImageIcon icon0 = icons[0];
		if(icon0 == null){
			return null;
		}
		int width = icon0.getIconWidth();
		int height = icon0.getIconHeight();
		int iconCount = icons.length;

		BufferedImage bufferedImage = new BufferedImage(width, height * iconCount, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bufferedImage.createGraphics();
		g.drawImage(icon0.getImage(), 0,  0,  null);
		for(int i = 0; i < iconCount; i ++){
			g.drawImage(icons[i].getImage(), 0,  i * height,  null);
		}

		g.dispose();

		return new ImageIcon(bufferedImage);
	}

	/**
	 * Reuses one static filter and sets its transparent colour on every call before wrapping the
	 * image source; the new image is built by the default Toolkit from the filtered source.
	 */
	public static ImageIcon makeColorTransparent(ImageIcon icon, Color color) {
		if(icon == null){
			return null;
		}

		Image image = icon.getImage();

		if(alphaFilter == null){
			alphaFilter = new AlphaFilter();
		}

		alphaFilter.setTransparentColor(color);

		FilteredImageSource is = new FilteredImageSource (image.getSource(),alphaFilter);
		Image newImage = Toolkit.getDefaultToolkit().createImage(is);

		return new ImageIcon(newImage);
	}

	/**
	 * Uses filename exactly as given, without the theme prefix. If the image can't be loaded, the
	 * alt text becomes the button label; the alt text is also the icon's description.
	 */
	public static JButton makeIconButton(String filename, String actionCommand, String toolTipText,
			String altText) {

		//Look for the image.
		ImageIcon icon = createIcon(filename, altText);

		JButton button = new JButton();
		button.setActionCommand(actionCommand);
		button.setToolTipText(toolTipText);

		if (icon != null) {
			button.setIcon(icon);
		} else {                                     //no image found
			button.setText(altText);
			System.err.println("Resource not found: " + filename);
		}

		return button;

	}
}
