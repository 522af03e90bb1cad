/*
 * Draws a scrolling chart of AudioSample values in a fixed 401×163 panel, with the newest sample
 * in the rightmost slot and older ones stepping left. Setters store the chosen measure, bar width,
 * vertical scale, units, colour bands and time display, and most of them repaint. The MSI band
 * rows are cached as pixels and recomputed whenever the scale or those bands change. addSample
 * appends and advances the view only while it already sits at the end, so setPosition can hold an
 * earlier window. paintComponent draws the background, then bars, band lines and the line plot,
 * then reset markers, and finally a hand-drawn popup for the sample that the mouse listeners pick
 * through constructToolTip.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.graph;

import com.dallerio.controlapplet.ui.template.widgets.loudness.AudioSample;
import com.dallerio.controlapplet.ui.template.widgets.loudness.LoudnessColors;
import com.dallerio.controlapplet.ui.template.widgets.loudness.TimeUtils;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.DataEnum;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.SampleEnum;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.ScaleEnum;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.TimeEnum;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.UnitsEnum;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.ToolTipManager;
import javax.swing.border.LineBorder;

class DisplayArea extends JPanel
{
  private static final int GAP = 1;
  private static final int SAMPLE_WIDTH_1 = 9;
  private static final int SAMPLE_WIDTH_2_5 = 3;
  private static final int SAMPLE_WIDTH_5 = 1;
  private static final int WIDTH = 401;
  private static final int HEIGHT = 163;
  private static final int EBU_9_RANGE = 27;
  private static final int EBU_18_RANGE = 54;
  /**
   * Pixels per whole unit: 9 units × 6 and 18 units × 3 both span the 54 pixels between ZERO_Y and
   * the top edge.
   */
  private static final int EBU_9_YSCALE_FACTOR = 6;
  private static final int EBU_18_YSCALE_FACTOR = 3;
  /**
   * Pixel row of the zero value; larger values move up to smaller y, and negative values move
   * down.
   */
  private static final int ZERO_Y = 54;
  private static final float MTPL_YSCALE_FACTOR = 1.2834646F;
  private static final int TOOLTIP_WIDTH = 110;
  private static final int TOOLTIP_LINE_HEIGHT = 15;
  private static Font TOOLTIP_FONT = new Font("Tahoma", Font.BOLD, 11);

  private Point tooltipPoint;
  /**
   * Dismiss delay in milliseconds given to the shared ToolTipManager while the mouse is over the
   * panel.
   */
  private int tooltipTimeout = 60000;
  private int yScaleFactor;
  /**
   * Pixel rows of the MSI thresholds; for bands ordered errHigh > warnHigh > warnLow > errLow they
   * run errY1 < warnY1 < warnY2 < errY2 from the top.
   */
  private int warnY1;
  private int warnY2;
  private int errY1;
  private int errY2;
  /**
   * Every received sample in arrival order; the view shows a window that ends just before
   * position.
   */
  private Vector<AudioSample> samples = new Vector();
  /**
   * Number of bar slots that fit in WIDTH for the current bar width.
   */
  private int samplesToDisplay;
  private int barWidth = SAMPLE_WIDTH_1;
  /**
   * The newest visible sample is at position - 1; position equals samples.size() while the view
   * follows incoming data.
   */
  private int position = 0;

  /**
   * Sample under the mouse, or null when no popup should be painted.
   */
  private AudioSample tooltipSample = null;

  private DataEnum dataEnum = DataEnum.MOMENTARY;
  private UnitsEnum unitsEnum = UnitsEnum.LU;
  private ScaleEnum scaleEnum = ScaleEnum.EBU_PLUS_9;
  private Bands bandsMSI = new Bands();
  private Bands bandsLRA = new Bands();
  private Bands bandsMTPL = new Bands();
  /**
   * Null until setTimeOption is called; any value other than UTC, null included, shows local time
   * in timezone.
   */
  private TimeEnum timeEnum;
  private TimeZone timezone = Calendar.getInstance().getTimeZone();
  private Color borderColor = LoudnessColors.BORDER_COLOR;

  public DisplayArea()
  {
    this.yScaleFactor = EBU_9_YSCALE_FACTOR;
    setBorder(new LineBorder(this.borderColor));
    setSize(WIDTH, HEIGHT);
    // With the default 9-pixel bars, 401 / 10 gives 40 slots.
    samplesToDisplay = (WIDTH / (GAP + this.barWidth));
    // Band rows depend on yScaleFactor, so they are computed only after it is set.
    calculateMSIBands();

    addMouseListener(new MouseAdapter()
    {
      // Delay in effect on entry, restored on exit because the shared ToolTipManager instance
      // serves every component.
      int defaultDismissDelay = 0;

      public void mouseEntered(MouseEvent e)
      {
        this.defaultDismissDelay = ToolTipManager.sharedInstance().getDismissDelay();
        ToolTipManager.sharedInstance().setDismissDelay(tooltipTimeout);
      }

      public void mouseExited(MouseEvent e)
      {
        ToolTipManager.sharedInstance().setDismissDelay(this.defaultDismissDelay);
        // Clearing the sample hides the popup, which paintComponent draws itself rather than
        // Swing.
        tooltipSample = null;
        DisplayArea.this.repaint();
      }
    });
    addMouseMotionListener(new MouseMotionAdapter()
    {
      public void mouseMoved(MouseEvent e)
      {
        // Each move resolves the sample again and repaints, so the popup follows the cursor.
        constructToolTip(e.getPoint());
        DisplayArea.this.repaint();
      }
    });
  }

  private void constructToolTip(Point point)
  {
    // Slots counted back from the right edge. With 10-pixel slots and 40 of them, x = 395 gives 40
    // - 39 = 1, the newest sample at position - 1; x = 5 gives 40 slots back.
    int samplesToPoint = samplesToDisplay - (int)point.getX() / (GAP + this.barWidth);
    int sampleIndex = this.position - samplesToPoint;

    // Points over empty slots, such as left of the first sample, clear the popup.
    if ((sampleIndex < 0) || (sampleIndex >= this.samples.size())) {
      this.tooltipSample = null;
    } else {
      this.tooltipSample = this.samples.get(sampleIndex);
      // Kept so addSample can resolve the sample under the same point again after the strip
      // scrolls.
      this.tooltipPoint = new Point((int)point.getX(), (int)point.getY());
    }
  }

  public void setDataOption(DataEnum dataEnum)
  {
    this.dataEnum = dataEnum;
    repaint();
  }

  public void setSampleOption(SampleEnum sampleEnum)
  {
    // Any other value keeps the previous width; the slot count is still recomputed.
    if (sampleEnum == SampleEnum.TIMES_1)
      this.barWidth = SAMPLE_WIDTH_1;
    else if (sampleEnum == SampleEnum.TIMES_2_5)
      this.barWidth = SAMPLE_WIDTH_2_5;
    else if (sampleEnum == SampleEnum.TIMES_5) {
      this.barWidth = SAMPLE_WIDTH_5;
    }
    // Gives 40, 100 or 200 slots for widths 9, 3 and 1.
    this.samplesToDisplay = (WIDTH / (GAP + this.barWidth));
    repaint();
  }

  public void setScaleOption(ScaleEnum scaleEnum)
  {
    this.scaleEnum = scaleEnum;

    // Other scales keep the previous factor, while convertFractionToY gives every scale except
    // EBU_PLUS_9 its coarser mapping.
    if (scaleEnum == ScaleEnum.EBU_PLUS_9)
      this.yScaleFactor = EBU_9_YSCALE_FACTOR;
    else if (scaleEnum == ScaleEnum.EBU_PLUS_18) {
      this.yScaleFactor = EBU_18_YSCALE_FACTOR;
    }

    // Threshold rows move with the scale, so they must be recomputed before repainting.
    calculateMSIBands();
    repaint();
  }

  public void setUnitsOption(UnitsEnum unitsEnum)
  {
    // No repaint here; the new units appear in the popup on the next paint.
    this.unitsEnum = unitsEnum;
  }

  public void setMSIBands(Bands bands)
  {
    this.bandsMSI = bands;
    // Only MSI bands are cached as pixel rows; LRA and MTPL lines are computed during painting.
    calculateMSIBands();
    repaint();
  }

  public void setLRABands(Bands bands)
  {
    this.bandsLRA = bands;
    repaint();
  }

  public void setMTPLBands(Bands bands)
  {
    this.bandsMTPL = bands;
    repaint();
  }

  public void setTimeOption(TimeEnum timeEnum)
  {
    this.timeEnum = timeEnum;
    repaint();
  }

  public void setTimeZone(TimeZone timezone) {
    this.timezone = timezone;
    repaint();
  }

  public void setPosition(int position)
  {
    // The value must not exceed samples.size(), since painting reads indices up to position - 1; a
    // smaller value freezes the view on an earlier window, and addSample then stops advancing it.
    this.position = position;
    repaint();
  }

  public void addSample(AudioSample sample)
  {
    // Only a view already at the end follows new data: position grows with the list and the strip
    // scrolls left by one slot.
    if (this.position == this.samples.size()) {
      this.position += 1;
      this.samples.add(sample);

      if (this.tooltipSample != null) {
        // The strip shifted, so the same mouse point now covers a different sample.
        constructToolTip(this.tooltipPoint);
      }
      repaint();
    } else {
      // Scrolled back: the sample is stored without moving the view or repainting.
      this.samples.add(sample);
    }
  }

  public Vector<AudioSample> getSamples()
  {
    // Returns the vector itself, so changes made by callers affect what is painted.
    return this.samples;
  }

  public void clear() {
    this.samples.clear();
    // Back to 0 so the next addSample counts as being at the end and advances the view.
    this.position = 0;
    repaint();
  }

  public void paintComponent(Graphics g)
  {
    // Re-reads the shared colour on each paint so that a changed BORDER_COLOR replaces the border.
    if (!this.borderColor.equals(LoudnessColors.BORDER_COLOR)) {
      this.borderColor = LoudnessColors.BORDER_COLOR;
      setBorder(new LineBorder(this.borderColor));
    }

    super.paintComponent(g);

    Graphics2D g2d = (Graphics2D)g;
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);

    g2d.setPaint(LoudnessColors.BACKGROUND_COLOR);
    g2d.fillRect(0, 0, WIDTH, HEIGHT);

    // Visible index range, newest first: with position 55 and 40 slots, indices 54 down to 15;
    // with position 0 the loops draw nothing.
    int maxIndex = this.position - 1;
    int minIndex = this.position - this.samplesToDisplay;
    minIndex = minIndex < 0 ? 0 : minIndex;

    int xValue = 0;

    if ((this.dataEnum == DataEnum.MOMENTARY) || (this.dataEnum == DataEnum.MOMENTARY_INTEGRATED) || (this.dataEnum == DataEnum.SHORTTERM) || (this.dataEnum == DataEnum.SHORTTERM_INTEGRATED))
    {
      // The rightmost slot holds the newest sample, and each older one steps one slot left.
      xValue = getWidth() - (GAP + this.barWidth);

      for (int i = maxIndex; i >= minIndex; i--) {
        AudioSample sample = this.samples.get(i);
        drawBar(g2d, sample, xValue);

        xValue -= GAP + this.barWidth;
      }
    }

    if ((this.dataEnum == DataEnum.INTEGRATED) || (this.dataEnum == DataEnum.MOMENTARY_INTEGRATED) || (this.dataEnum == DataEnum.SHORTTERM_INTEGRATED) || (this.dataEnum == DataEnum.LRA) || (this.dataEnum == DataEnum.MTPL))
    {
      int trace_error = 0;
      int trace_warning = 0;

      // Band lines are drawn here only for the plain integrated plot; the combined modes rely on
      // the bar colours instead.
      if (this.dataEnum == DataEnum.INTEGRATED)
      {
        g2d.setPaint(LoudnessColors.ERR_HIGH_COLOR);
        g2d.drawLine(0, this.errY1, WIDTH, this.errY1);

        g2d.setPaint(LoudnessColors.ERR_LOW_COLOR);
        g2d.drawLine(0, this.errY2, WIDTH, this.errY2);

        g2d.setPaint(LoudnessColors.WARN_HIGH_COLOR);
        g2d.drawLine(0, this.warnY1, WIDTH, this.warnY1);

        g2d.setPaint(LoudnessColors.WARN_LOW_COLOR);
        g2d.drawLine(0, this.warnY2, WIDTH, this.warnY2);
      }
      else if (this.dataEnum == DataEnum.LRA) {
        // Band thresholds are multiplied by 10 to reach the scale that sample values use, as in
        // calculateMSIBands.
        trace_error = calculateYforLRA(this.bandsLRA.errHigh * 10);
        trace_warning = calculateYforLRA(this.bandsLRA.warnHigh * 10);

        g2d.setPaint(LoudnessColors.ERR_HIGH_COLOR);
        g2d.drawLine(0, trace_error, WIDTH, trace_error);

        g2d.setPaint(LoudnessColors.WARN_HIGH_COLOR);
        g2d.drawLine(0, trace_warning, WIDTH, trace_warning);
      }
      else if (this.dataEnum == DataEnum.MTPL) {
        trace_error = calculateYforMTPL(this.bandsMTPL.errHigh * 10);
        trace_warning = calculateYforMTPL(this.bandsMTPL.warnHigh * 10);

        g2d.setPaint(LoudnessColors.ERR_HIGH_COLOR);
        g2d.drawLine(0, trace_error, WIDTH, trace_error);

        g2d.setPaint(LoudnessColors.WARN_HIGH_COLOR);
        g2d.drawLine(0, trace_warning, WIDTH, trace_warning);
      }

      // Line thickness follows the bar width: 1, 2 or 3 pixels.
      if (this.barWidth == SAMPLE_WIDTH_5)
        g2d.setStroke(new BasicStroke(1.0F));
      else if (this.barWidth == SAMPLE_WIDTH_2_5)
        g2d.setStroke(new BasicStroke(2.0F));
      else {
        g2d.setStroke(new BasicStroke(3.0F));
      }
      g2d.setPaint(LoudnessColors.LINE_PLOT_COLOR);

      Point lastPoint = null;
      int xOffset = GAP + this.barWidth;
      int xOffset2 = (GAP + this.barWidth) / 2;
      // Points sit at the middle of each slot; with 10-pixel slots and a width of 401, the newest
      // is at 401 - 10 + 5 = 396.
      xValue = getWidth() - xOffset + xOffset2;

      for (int i = maxIndex; i >= minIndex; i--) {
        AudioSample sample = this.samples.get(i);

        int yValue = 0;

        if (this.dataEnum == DataEnum.LRA)
          yValue = calculateYforLRA(sample.getLraValue());
        else if (this.dataEnum == DataEnum.MTPL) {
          yValue = calculateYforMTPL(sample.getTruePeak());
        }
        else {
          yValue = calculateYforMSI(sample.getIntegratedValue());
        }

        Point point = new Point(xValue, yValue);

        // Each segment joins a sample to the newer one on its right, so a single visible sample
        // draws no line.
        if (lastPoint != null) {
          g2d.drawLine((int)point.getX(), (int)point.getY(), (int)lastPoint.getX(), (int)lastPoint.getY());
        }

        lastPoint = point;
        xValue -= xOffset;
      }
    }

    // Returns to a thin stroke after the plot widened it.
    g2d.setStroke(new BasicStroke(1.0F));

    xValue = getWidth() - (GAP + this.barWidth);

    for (int i = maxIndex; i >= minIndex; i--) {
      AudioSample sample = this.samples.get(i);

      // A reset sample is marked by a vertical line in the gap just left of its slot.
      if (sample.getReset()) {
        Stroke stroke = g2d.getStroke();
        g2d.setPaint(Color.WHITE);
        // Solid white under black 4-on-4 dashes gives an alternating pattern that shows on dark or
        // light content.
        g2d.drawLine(xValue - 1, 0, xValue - 1, HEIGHT);

        float[] dash1 = { 4.0F, 4.0F };

        g2d.setPaint(Color.BLACK);
        g2d.setStroke(new BasicStroke(1.0F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2.0F, dash1, 0.0F));

        g2d.drawLine(xValue - 1, 0, xValue - 1, HEIGHT);
        // Restores the solid stroke for the next marker's white line.
        g2d.setStroke(stroke);
      }

      xValue -= GAP + this.barWidth;
    }

    if (this.tooltipSample != null)
    {
      String intText = null;
      String maxText = null;
      String minText = null;
      String lraText = null;
      String mtplText = null;
      // Starts at 1 for the first value line, adds 1 for the max/min pair, 1 more for combined
      // modes, then 2 for the time lines; MOMENTARY_INTEGRATED gives 5 lines and a 75-pixel box.
      int numLines = 1;
      // Offset from LU to LUFS, in tenths of a unit
      int adjustForLUFS = this.unitsEnum == UnitsEnum.LUFS ? -230 : 0;
      String unitsText = this.unitsEnum == UnitsEnum.LUFS ? " LUFS" : " LU";

      intText = "Int=" + AudioSample.getFloatValue(this.tooltipSample.getIntegratedValue() + adjustForLUFS) + unitsText;

      // LRA and MTPL texts take no LUFS offset and keep their own units.
      lraText = "LRA=" + AudioSample.getFloatValue(this.tooltipSample.getLraValue()) + " LU";

      mtplText = "MTPL=" + AudioSample.getFloatValue(this.tooltipSample.getTruePeak()) + " dBTP";

      if ((this.dataEnum == DataEnum.MOMENTARY) || (this.dataEnum == DataEnum.MOMENTARY_INTEGRATED))
      {
        maxText = "Max=" + AudioSample.getFloatValue(this.tooltipSample.getMomentaryMax() + adjustForLUFS) + unitsText;

        minText = "Min=" + AudioSample.getFloatValue(this.tooltipSample.getMomentaryMin() + adjustForLUFS) + unitsText;

        numLines += 1;

        if (this.dataEnum == DataEnum.MOMENTARY_INTEGRATED)
          numLines++;
      }
      else if ((this.dataEnum == DataEnum.SHORTTERM) || (this.dataEnum == DataEnum.SHORTTERM_INTEGRATED))
      {
        maxText = "Max=" + AudioSample.getFloatValue(this.tooltipSample.getShortTermMax() + adjustForLUFS) + unitsText;

        minText = "Min=" + AudioSample.getFloatValue(this.tooltipSample.getShortTermMin() + adjustForLUFS) + unitsText;

        numLines += 1;

        if (this.dataEnum == DataEnum.SHORTTERM_INTEGRATED)
          numLines++;
      }
      numLines+=2;
      int popupHeight = TOOLTIP_LINE_HEIGHT * numLines;

      // textOffset is the popup's bottom-left corner, placed up and to the left of the cursor.
      Point textOffset = new Point((int)this.tooltipPoint.getX() - TOOLTIP_WIDTH, (int)this.tooltipPoint.getY());

      // Too close to the top, the box moves below the cursor; too close to the left, it moves to
      // the right.
      if (this.tooltipPoint.getY() - popupHeight < 0.0D) {
        textOffset.setLocation(textOffset.getX(), textOffset.getY() + popupHeight);
      }
      if (this.tooltipPoint.getX() - TOOLTIP_WIDTH < 0.0D) {
        textOffset.setLocation(textOffset.getX() + TOOLTIP_WIDTH, textOffset.getY());
      }

      // The box is drawn 70% opaque, then full opacity is restored for the text.
      g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7F));
      g2d.setPaint(Color.BLACK);
      g2d.fillRoundRect((int)textOffset.getX(), (int)textOffset.getY() - popupHeight, TOOLTIP_WIDTH, popupHeight, 8, 8);

      g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0F));
      g2d.setPaint(Color.WHITE);
      g2d.setFont(TOOLTIP_FONT);

      FontMetrics fontMetrics = g2d.getFontMetrics(g2d.getFont());
      int descent = fontMetrics.getDescent();

      // Baselines count up from the bottom: line k from the top sits descent + 15 × (numLines - k)
      // above the box bottom, which leaves the bottom two rows for the times.
      if ((this.dataEnum == DataEnum.MOMENTARY) || (this.dataEnum == DataEnum.SHORTTERM))
      {
        g2d.drawString(maxText, (int)textOffset.getX() + 4, (int)textOffset.getY() - (descent + TOOLTIP_LINE_HEIGHT * (numLines - 1)));

        g2d.drawString(minText, (int)textOffset.getX() + 4, (int)textOffset.getY() - (descent + TOOLTIP_LINE_HEIGHT * (numLines - 2)));
      }
      else if ((this.dataEnum == DataEnum.MOMENTARY_INTEGRATED) || (this.dataEnum == DataEnum.SHORTTERM_INTEGRATED))
      {
        g2d.drawString(maxText, (int)textOffset.getX() + 4, (int)textOffset.getY() - (descent + TOOLTIP_LINE_HEIGHT * (numLines - 1)));

        g2d.drawString(minText, (int)textOffset.getX() + 4, (int)textOffset.getY() - (descent + TOOLTIP_LINE_HEIGHT * (numLines - 2)));

        g2d.drawString(intText, (int)textOffset.getX() + 4, (int)textOffset.getY() - (descent + TOOLTIP_LINE_HEIGHT * (numLines - 3)));
      }
      else if (this.dataEnum == DataEnum.INTEGRATED)
      {
        g2d.drawString(intText, (int)textOffset.getX() + 4, (int)textOffset.getY() - (descent + TOOLTIP_LINE_HEIGHT * (numLines - 1)));
      }
      else if (this.dataEnum == DataEnum.LRA)
      {
        g2d.drawString(lraText, (int)textOffset.getX() + 4, (int)textOffset.getY() - (descent + TOOLTIP_LINE_HEIGHT * (numLines - 1)));
      }
      else if (this.dataEnum == DataEnum.MTPL)
      {
        g2d.drawString(mtplText, (int)textOffset.getX() + 4, (int)textOffset.getY() - (descent + TOOLTIP_LINE_HEIGHT * (numLines - 1)));
      }

      // Session time goes on the second row from the bottom.
      int elapsedTime = this.tooltipSample.getElapsedTime();
      String elapsedTimeHMS = TimeUtils.convertSecondsToHMS(elapsedTime);
      g2d.drawString("S:Time=" + elapsedTimeHMS, (int)textOffset.getX() + 4, (int)textOffset.getY() - (descent + TOOLTIP_LINE_HEIGHT));

      int timestamp = 0;

      // The bottom row shows UTC when selected and otherwise the time converted with timezone.
      if (this.timeEnum == TimeEnum.UTC) {
        timestamp = TimeUtils.convertUTCtoSeconds(this.tooltipSample.getUtcTime());
        g2d.drawString("U:Time=" + TimeUtils.convertSecondsToHMS(timestamp), (int)textOffset.getX() + 4, (int)textOffset.getY() - descent);
      }
      else {
        timestamp = TimeUtils.convertUTCtoSeconds(this.tooltipSample.getUtcTime(), this.timezone);
        g2d.drawString("L:Time=" + TimeUtils.convertSecondsToHMS(timestamp), (int)textOffset.getX() + 4, (int)textOffset.getY() - descent);
      }
    }
  }

  private void drawBar(Graphics2D g2d, AudioSample sample, int xValue)
  {
    int maxValue = 0;
    int minValue = 0;

    // Only the max/min modes have bars; any other mode draws nothing here.
    if ((this.dataEnum == DataEnum.MOMENTARY) || (this.dataEnum == DataEnum.MOMENTARY_INTEGRATED))
    {
      maxValue = sample.getMomentaryMax();
      minValue = sample.getMomentaryMin();
    }
    else if ((this.dataEnum == DataEnum.SHORTTERM) || (this.dataEnum == DataEnum.SHORTTERM_INTEGRATED))
    {
      maxValue = sample.getShortTermMax();
      minValue = sample.getShortTermMin();
    } else {
      return;
    }

    // Larger values give smaller y, so yMax is the top of the bar.
    int yMax = calculateYforMSI(maxValue);
    int yMin = calculateYforMSI(minValue);

    // A zero-height bar becomes a horizontal line coloured by the band its row falls in, testing
    // from the top band down.
    if (yMax == yMin) {
      Color sampleColor = null;

      if (yMax <= this.errY1)
        sampleColor = LoudnessColors.ERR_HIGH_COLOR;
      else if (yMax <= this.warnY1)
        sampleColor = LoudnessColors.WARN_HIGH_COLOR;
      else if (yMax >= this.errY2)
        sampleColor = LoudnessColors.ERR_LOW_COLOR;
      else if (yMax >= this.warnY2) {
        sampleColor = LoudnessColors.WARN_LOW_COLOR;
      }
      else sampleColor = LoudnessColors.OK_COLOR;

      g2d.setPaint(sampleColor);
      g2d.drawLine(xValue, yMax, xValue + this.barWidth, yMax);
      return;
    }

    // Otherwise the bar is split across the five bands and each part is filled in its band colour;
    // bands the bar does not reach give null and are skipped.
    Rectangle intersection = null;

    intersection = getIntersection(yMax, yMin, 0, this.errY1);

    if (intersection != null) {
      g2d.setPaint(LoudnessColors.ERR_HIGH_COLOR);
      g2d.fillRect(xValue, intersection.y, this.barWidth, intersection.height);
    }

    intersection = getIntersection(yMax, yMin, this.errY1, this.warnY1);

    if (intersection != null) {
      g2d.setPaint(LoudnessColors.WARN_HIGH_COLOR);
      g2d.fillRect(xValue, intersection.y, this.barWidth, intersection.height);
    }

    intersection = getIntersection(yMax, yMin, this.warnY1, this.warnY2);

    if (intersection != null) {
      g2d.setPaint(LoudnessColors.OK_COLOR);
      g2d.fillRect(xValue, intersection.y, this.barWidth, intersection.height);
    }

    intersection = getIntersection(yMax, yMin, this.warnY2, this.errY2);

    if (intersection != null) {
      g2d.setPaint(LoudnessColors.WARN_LOW_COLOR);
      g2d.fillRect(xValue, intersection.y, this.barWidth, intersection.height);
    }

    intersection = getIntersection(yMax, yMin, this.errY2, HEIGHT);

    if (intersection != null) {
      g2d.setPaint(LoudnessColors.ERR_LOW_COLOR);
      g2d.fillRect(xValue, intersection.y, this.barWidth, intersection.height);
    }
  }

  private Rectangle getIntersection(int yMax, int yMin, int yFrom, int yTo)
  {
    // Null when the bar lies wholly above or wholly below the band.
    if ((yMax < yFrom) && (yMin < yFrom)) {
      return null;
    }
    if ((yMax > yTo) && (yMin > yTo)) {
      return null;
    }
    // Clamps to the band: a bar from 20 to 60 against a band from 30 to 40 gives top 30 and height
    // 10. drawBar uses only y and height.
    int top = yMax < yFrom ? yFrom : yMax;
    int bottom = yMin > yTo ? yTo : yMin;

    return new Rectangle(0, top, this.barWidth, bottom - top);
  }

  private void calculateMSIBands()
  {
    // Thresholds are multiplied by 10 to the sample scale before conversion, the same as the LRA
    // and MTPL lines.
    this.errY1 = calculateYforMSI(this.bandsMSI.errHigh * 10);
    this.warnY1 = calculateYforMSI(this.bandsMSI.warnHigh * 10);
    this.warnY2 = calculateYforMSI(this.bandsMSI.warnLow * 10);
    this.errY2 = calculateYforMSI(this.bandsMSI.errLow * 10);
  }

  /**
   * Each whole unit moves yScaleFactor pixels and the fraction adds a
   * sub-unit offset. With EBU +9, an integer part of 3 lands at 54 - 18 = 36 before the fraction
   * offset.
   */
  private int calculateYforMSI(int value)
  {
    int yValue = convertFractionToY(AudioSample.getFractionPart(value));
    int intPart = AudioSample.getIntegerPart(value);

    // With no whole part the sign comes from value itself, so small negative values still go below
    // ZERO_Y.
    if (intPart == 0)
      return value < 0 ? ZERO_Y + yValue : ZERO_Y - yValue;
    // For positive values the fraction moves the row further up; for negative ones it moves it
    // further down.
    if (intPart > 0) {
      return ZERO_Y - intPart * this.yScaleFactor - yValue;
    }
    return ZERO_Y - intPart * this.yScaleFactor + yValue;
  }

  private int calculateYforLRA(int value)
  {
    int yValue = convertFractionToY(AudioSample.getFractionPart(value));

    // Measured up from the bottom edge with the 6-pixel step whatever the scale, though the
    // fraction pixels follow scaleEnum; a whole part of 5 gives 163 - 30 = 133 before them.
    return HEIGHT - AudioSample.getIntegerPart(value) * EBU_9_YSCALE_FACTOR - yValue;
  }

  private int convertFractionToY(int fraction)
  {
    // Maps the fraction to fewer pixels than one unit's step: on EBU +9 a fraction of 5 gives 3 of
    // 6 pixels, and any fraction not matched, such as 9, gives 5.
    if (this.scaleEnum == ScaleEnum.EBU_PLUS_9)
    {
      if (fraction == 0)
        return 0;
      if ((fraction > 0) && (fraction <= 2))
        return 1;
      if ((fraction > 2) && (fraction <= 4))
        return 2;
      if ((fraction > 4) && (fraction <= 6))
        return 3;
      if ((fraction > 6) && (fraction <= 8)) {
        return 4;
      }
      return 5;
    }

    // Coarser mapping for every other scale: 0, 1 or 2 of its 3 pixels.
    if (fraction == 0)
      return 0;
    if ((fraction > 0) && (fraction <= 4))
      return 1;
    return 2;
  }

  private int calculateYforMTPL(int value)
  {
    // value / 10 is integer division before scaling, and the sign is dropped: -65 gives -6 × 1.283
    // = -7.7, truncated to -7 and returned as 7.
    int result = (int)(value / 10 * MTPL_YSCALE_FACTOR);
    return Math.abs(result);
  }
}
