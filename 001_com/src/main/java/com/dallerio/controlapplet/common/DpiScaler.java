/*
 * Scales font sizes by the screen resolution relative to 96 dots per inch, a factor computed once
 * when the class loads; normalizeFont reverses scaleFont.
 */
package com.dallerio.controlapplet.common;

import java.awt.Font;
import java.awt.Toolkit;

public class DpiScaler {
    private static float defaultDPI = 96;
    /**
     * At 144 DPI this gives 1.5, so scaleFont turns a 12-point font into 18.
     */
    private static float dpiScaling = (float) Toolkit.getDefaultToolkit().getScreenResolution() / defaultDPI;

    public static Font scaleFont(Font font)
    {
        font = font.deriveFont(font.getSize2D() * dpiScaling);
        return font;
    }

    public static Font normalizeFont(Font font)
    {
        font = font.deriveFont(font.getSize2D() / dpiScaling);
        return font;
    }

    public static float getScaleFactor()
    {
        return dpiScaling;
    }
}
