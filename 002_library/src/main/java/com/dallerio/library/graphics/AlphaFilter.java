package com.dallerio.library.graphics;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

/**
 * Makes every pixel of one colour fully transparent and leaves the others as they are. The colour
 * is compared without its alpha.
 */
public class AlphaFilter extends RGBImageFilter {
	private int transparentRGB = 0;

	public AlphaFilter() {
		// The pixel test does not depend on position, so an indexed image's palette can be
		// filtered instead of each pixel.
		canFilterIndexColorModel = true;
	}

	public void setTransparentColor(Color color) {
		transparentRGB = color.getRGB() & 0xFFFFFF;
	}

	public int filterRGB(int x, int y, int rgb) {
		if ((rgb & 0xFFFFFF) == transparentRGB) {
			return rgb & 0xFFFFFF;
		}
		return rgb;
	}
}
