/*
 * Draws a vertical level bar whose top edge follows the current value and whose colour changes
 * with height: error colour above one limit, warning colour between the limits, OK colour below.
 * Values map to pixel rows through calculateY, using a fixed zero row and a per-unit scale picked
 * by the scale option. The band limits are turned into rows once, in calculateBands, and must be
 * recomputed whenever the scale or the bands change. drawBar then clips the span from the bar top
 * to the panel bottom against each band.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.live;

import com.dallerio.controlapplet.ui.template.widgets.loudness.AudioSample;
import com.dallerio.controlapplet.ui.template.widgets.loudness.LoudnessColors;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.ScaleEnum;
import com.dallerio.controlapplet.ui.template.widgets.loudness.graph.Bands;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/**
 * Control to represent a graphical meter, drawn as a vertical bar. The meter location on the y-axis is determined by
 * the supplied value.
 */
public class BarMeter extends JPanel {

   private static final int WIDTH=40;
   private static final int HEIGHT=163;


   private static final int EBU_9_RANGE = 27;            // ( -9 to +9) * 1.5
   private static final int EBU_18_RANGE = 54;           // ( -18 to +18) * 1.5

   /**
    * Pixels per whole unit: the +9 scale is twice as tall per unit as the +18 scale.
    */
   private static final int EBU_9_YSCALE_FACTOR = 6;
   private static final int EBU_18_YSCALE_FACTOR = 3;

   /**
    * Pixel row, from the top, where a value of zero lands.
    */
   private static final int ZERO_Y = 54;

   private int value;
   private boolean active;
   /**
    * Only used as the width of the rectangles returned by getIntersection; drawBar reads just
    * their y and height.
    */
   private int barWidth = 9; // narrow bar
   private int yScaleFactor = EBU_9_YSCALE_FACTOR;

   /**
    * Pixel rows of the warning and error limits, cached by calculateBands.
    */
   private int warnY1;
   private int errY1;

   private ScaleEnum scaleEnum = ScaleEnum.EBU_PLUS_9;
   private Bands bands = new Bands();
   private Color borderColor;

   public BarMeter() {
      setSize(WIDTH, HEIGHT);
      borderColor = LoudnessColors.BORDER_COLOR;
      setBorder(new LineBorder(borderColor));
      calculateBands();
   }

   /** Set the scale option for this meter. */
   public void setScaleOption(ScaleEnum scaleEnum) {
      this.scaleEnum = scaleEnum;
      // Any other scale value keeps the previous factor.
      if (scaleEnum == ScaleEnum.EBU_PLUS_9) {
         yScaleFactor = EBU_9_YSCALE_FACTOR;
      }
      else if (scaleEnum == ScaleEnum.EBU_PLUS_18) {
         yScaleFactor = EBU_18_YSCALE_FACTOR;
      }
      // Limit rows depend on the scale factor and fraction mapping, so they are rebuilt before
      // repainting.
      calculateBands();
      repaint();
   }

   public void setBands(Bands bands) {
      this.bands = bands;
      calculateBands();
      repaint();
   }

   public void setValue(int value) {
      this.value = value;
      repaint();
   }

   public void setActive(boolean active) {
      this.active = active;
      repaint();
   }

   /**
    * Display a single meter with fixed position.
    */
   @Override
   public void paintComponent(Graphics g) {

      // If the shared border colour differs from the one last applied, a new border is installed
      // before the parent paints it.
      if (!borderColor.equals(LoudnessColors.BORDER_COLOR)) {
         borderColor = LoudnessColors.BORDER_COLOR;
         setBorder(new  LineBorder(borderColor));
      }
      super.paintComponent(g);

      Graphics2D g2d = (Graphics2D)g;

      // Enable anti-aliasing, etc... for best rendering.
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);

      // Fills the whole panel first, so an inactive meter shows only the background.
      g2d.setPaint(LoudnessColors.BACKGROUND_COLOR);
      g2d.fillRect(0, 0, getWidth(), getHeight());

      if (active) {
         drawBar(g2d, value);
      }
   }

   private void drawBar(Graphics2D g2d, int value) {

      int y = calculateY(value);
      int yBottom = getHeight();
      int x = 0;
      int width = getWidth();

      // Example: bar top at row 30, errY1 20, warnY1 40, height 163: the error band gives null,
      // the warning band rows 30 to 40, and the OK band rows 40 to 163.
      Rectangle rect = getIntersection(y, yBottom, 0, errY1);
      if (rect != null) {
         g2d.setPaint(LoudnessColors.ERR_HIGH_COLOR);
         g2d.fillRect(x, rect.y, width - x, rect.height);
      }

      rect = getIntersection(y, yBottom, errY1, warnY1);
      if (rect != null) {
         g2d.setPaint(LoudnessColors.WARN_HIGH_COLOR);
         g2d.fillRect(x, rect.y, width - x, rect.height);
      }

      rect = getIntersection(y, yBottom, warnY1, getHeight());
      if (rect != null) {
         g2d.setPaint(LoudnessColors.OK_COLOR);
         g2d.fillRect(x, rect.y, width - x, rect.height);
      }
   }

   /**
    * Clips the span y to yBottom to the band limit_1 to limit_2, returning null when the span lies
    * wholly above or below the band.
    */
   private Rectangle getIntersection(int y, int yBottom, int limit_1, int limit_2) {

      if (y < limit_1 && yBottom < limit_1) {
         return null;
      }

      if (y > limit_2 && yBottom > limit_2) {
         return null;
      }

      // Takes the lower of the two tops and the higher of the two bottoms, so the result stays
      // inside the band.
      int y1 = (y     < limit_1) ? limit_1 : y;
      int y2 = (yBottom > limit_2) ? limit_2 : yBottom;
      return new Rectangle(0, y1, barWidth, y2-y1);
   }

   private void calculateBands() {
      // Limits are multiplied by 10 to put them in the same units as the values passed to
      // setValue.
      errY1 = calculateY(bands.errHigh*10);
      warnY1 = calculateY(bands.warnHigh*10);
   }

   /**
    * Given an value, calculate the y position (pixel), from top of panel down.
    */
   private int calculateY(int value) {

      int y;
      // The value is split into integer and fractional parts by AudioSample; the integer part
      // moves the row in whole scale steps.
      int fraction = AudioSample.getFractionPart(value);
      int part = AudioSample.getIntegerPart(value);
      int fractionY = convertFractionToY(fraction);

      // With no whole part, the sign of the value decides whether the fraction moves the row below
      // or above zero.
      if (part == 0) {
         y = (value < 0) ? ZERO_Y + fractionY : ZERO_Y - fractionY;
      }
      else if (part > 0) {
         // Example on the +9 scale: integer part 3 and fraction part 5 give 54 - 18 - 3 = 33.
         y = ZERO_Y - (part*yScaleFactor) - fractionY;
      }
      else {
         // A negative part makes -part*yScaleFactor positive, so the row moves down, and the
         // fraction moves it further down.
         y = ZERO_Y - (part*yScaleFactor) + fractionY;
      }

      return y;
   }

   /**
    * Convert the fractional part of a value to a y offset in pixels: 0-5 for the +9 scale, 0-2 otherwise.
    */
   private int convertFractionToY(int fraction)  {
      // The largest offset (5, or 2 on the other scale) stays below the scale factor (6, or 3), so
      // a fraction never reaches the next whole step.
      if (scaleEnum == ScaleEnum.EBU_PLUS_9) {
         if (fraction == 0) {
            return 0;
         }
         if (fraction > 0 && fraction <= 2) {
            return 1;
         }
         if (fraction > 2  && fraction <= 4) {
            return 2;
         }
         if (fraction > 4  && fraction <= 6) {
            return 3;
         }
         if (fraction > 6  && fraction <= 8) {
            return 4;
         }
         return 5;
      }
      else {
         if (fraction == 0) {
            return 0;
         }
         if (fraction > 0 && fraction <= 4) {
            return 1;
         }
         return 2;
      }
   }
}
