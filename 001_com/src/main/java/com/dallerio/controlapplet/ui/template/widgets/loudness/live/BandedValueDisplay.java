/*
 * Draws the numeric value like its parent display and, while the latest value is at or above the
 * warning or error limit, overlays four L-shaped corner marks in that band's colour. setValue arms
 * the marking and clearValue disarms it. paintComponent decides on each repaint whether to draw
 * the marks. Band limits are compared after multiplying by 10, so values are expected in those
 * scaled units.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.live;

import com.dallerio.controlapplet.ui.template.widgets.loudness.LoudnessColors;
import com.dallerio.controlapplet.ui.template.widgets.loudness.graph.Bands;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;

/**
 * ValueDisplay that also marks the four corners in a band colour when the value reaches the warning or error band.
 */
public class BandedValueDisplay extends ValueDisplay {

   /**
    * Band limits; while null, no corner marks are drawn at all.
    */
   protected Bands bands;
   protected int value;
   /**
    * Set by every setValue and reset by clearValue, so the marks appear only while a value is
    * showing.
    */
   protected boolean redraw = false;

   public void setBands(Bands bands) {
      this.bands = bands;
   }

   @Override
   public void setValue(int value) {
      // Arming before the parent update means any repaint the parent triggers already sees the new
      // state.
      redraw = true;
      this.value = value;
      super.setValue(value);
   }

   @Override
   public void paintComponent(Graphics g) {
      super.paintComponent(g);

      Graphics2D g2d = (Graphics2D)g;

      // Enable anti-aliasing, etc... for best rendering.
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);

      // 10000 marks "no audio sample".
      if (bands != null && redraw && value != 10000) {

         // The error test comes first so a value over both limits takes the error colour; e.g.
         // errHigh 3 and warnHigh 1 give limits 30 and 10, so 25 is painted in the warning colour.
         if (value >= bands.errHigh*10) {
            g2d.setPaint(LoudnessColors.ERR_HIGH_COLOR);
         }
         else if (value >= bands.warnHigh*10) {
            g2d.setPaint(LoudnessColors.WARN_HIGH_COLOR);
         }
         else {
            // Below the warning limit nothing is overlaid and only the parent's rendering remains.
            return;
         }

         // Mark the four corners in the band colour until the value is cleared or falls below the warning limit.
         drawLShapes(g2d);
      }
   }

   private void drawLShapes(Graphics2D g2d) {
      // Horizontal legs reach the middle, so the top pair and the bottom pair meet at the centre
      // line.
      final int LENGTH = getWidth()/2;  // length of horizontal legs of L
      final int WIDTH = 3;              // thickness of horizontal legs of L
      final int BORDER = 1;             // border around the shapes
      final int GAP = WIDTH + BORDER;   // position of second edge
      final int INNER_X = 10;           // inner edge of vertical legs of L

      // Top-left: for a width of 80 the outline runs x 1 to 40 at y 1 to 4, then steps in to x 10
      // and drops to y 7, forming a short vertical leg 10 wide.
      drawLShape(g2d,
            new Point(BORDER,                  BORDER),
            new Point(LENGTH,                  BORDER),
            new Point(LENGTH,                  BORDER+WIDTH),
            new Point(INNER_X,                 BORDER+WIDTH),
            new Point(INNER_X,                 GAP+WIDTH),
            new Point(BORDER,                  GAP+WIDTH));

      // Bottom-left mirrors the top-left vertically, measured up from getHeight().
      drawLShape(g2d,
            new Point(BORDER,                  getHeight()-GAP-WIDTH),
            new Point(INNER_X,                 getHeight()-GAP-WIDTH),
            new Point(INNER_X,                 getHeight()-BORDER-WIDTH),
            new Point(LENGTH,                  getHeight()-BORDER-WIDTH),
            new Point(LENGTH,                  getHeight()-BORDER),
            new Point(BORDER,                  getHeight()-BORDER));

      // Top-right mirrors the top-left horizontally, measured in from getWidth().
      drawLShape(g2d,
            new Point(getWidth()-LENGTH,       BORDER),
            new Point(getWidth()-BORDER,       BORDER),
            new Point(getWidth()-BORDER,       GAP+WIDTH),
            new Point(getWidth()-INNER_X,      GAP+WIDTH),
            new Point(getWidth()-INNER_X,      BORDER+WIDTH),
            new Point(getWidth()-LENGTH,       BORDER+WIDTH));

      // Bottom-right mirrors in both directions.
      drawLShape(g2d,
            new Point(getWidth()-BORDER,       getHeight()-GAP-WIDTH),
            new Point(getWidth()-BORDER,       getHeight()-BORDER),
            new Point(getWidth()-LENGTH,       getHeight()-BORDER),
            new Point(getWidth()-LENGTH,       getHeight()-BORDER-WIDTH),
            new Point(getWidth()-INNER_X,      getHeight()-BORDER-WIDTH),
            new Point(getWidth()-INNER_X,      getHeight()-GAP-WIDTH));
   }

   /**
    * Fills the closed polygon through the six corners in the given order; the order must trace the
    * outline without crossing.
    */
   private void drawLShape(Graphics2D g2d, Point p1, Point p2, Point p3, Point p4, Point p5, Point p6) {
      int xPoints[] = {p1.x, p2.x, p3.x, p4.x, p5.x, p6.x};
      int yPoints[] = {p1.y, p2.y, p3.y, p4.y, p5.y, p6.y};
      g2d.fillPolygon(new Polygon(xPoints, yPoints, xPoints.length));
   }

   @Override
   public void clearValue() {
      super.clearValue();
      // Clearing disarms the marks, so later repaints skip them until the next setValue.
      redraw = false;
   }
}
