/*
 * Loads icons and images from the classpath, returning null rather than failing when the resource
 * is missing.
 */
package com.dallerio.library.images;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

public class ImageLoader {
	public static ImageIcon loadIcon(String path) {
		// A path without a leading slash is resolved relative to this class's package.
		URL url = ImageLoader.class.getResource(path);
		if (url != null) {
			return new ImageIcon(url);
		}
		return null;
	}

	public static Image loadImage(String path) {
		ImageIcon temp = loadIcon(path);
		if (temp != null) {
			return temp.getImage();
		}
		return null;
	}
}
