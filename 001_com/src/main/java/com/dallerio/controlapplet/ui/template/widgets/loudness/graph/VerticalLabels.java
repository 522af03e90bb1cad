package com.dallerio.controlapplet.ui.template.widgets.loudness.graph;

import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.DataEnum;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.ScaleEnum;
import com.dallerio.controlapplet.ui.template.widgets.loudness.enums.UnitsEnum;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Class implementing the vertical "ruler" labels used by the graphs
 * for a consistent and proper mapping between sample data
 * values and pixel locations on the graph.  
 * The labels and scaling are dependent on the current data and unit options.  If one
 * or both options change, the labels and scaling are appropriately adjusted.
 * 
 *
 */
public class VerticalLabels extends JPanel {
	
	private static final Font LABEL_FONT = new Font("Tahoma", Font.PLAIN, 11);
	private static final int WIDTH = 50;
	private static final int MINOR_LINE_WIDTH = 5;
	private static final int MAJOR_LINE_WIDTH = 10;
	
	/**
	 * Each scale ascends from the bottom tick to the top one; its range is last minus first, e.g.
	 * 9 - (-18) = 27 here and 54 for the +18 scales.
	 */
	private static final int[] LU_PLUS_9 = 
		new int[]{-18, -15, -10, -5, 0, 5, 9};
	
	private static final int[] LU_PLUS_18 = 
		new int[]{-36, -30, -20, -10, 0, 10, 18};
	
	private static final int[] LUFS_PLUS_9 = 
		new int[]{-41, -35, -30, -25, -23, -20, -14};
	
	private static final int[] LUFS_PLUS_18 = 
		new int[]{-59, -50, -40, -30, -23, -10, -5};
	
	private static final int[] LRA =
		new int[]{0, 5, 10, 15, 20, 25, 27};
		
	/**
	 * Listed top to bottom, one per multiple of 50 from 0 to 250 in drawMTPLScale, so exactly six
	 * are needed.
	 */
	private static final String[] MTPL = 
		new String[]{"0", "-25", "-50", "-75", "-100", "-125"};
	
	private float scaleFactorMTPL;
		
	private HashMap<Integer, String> lu9Map = new HashMap<Integer, String>();
	private HashMap<Integer, String> lu18Map = new HashMap<Integer, String>();
	private HashMap<Integer, String> lufs9Map = new HashMap<Integer, String>();
	private HashMap<Integer, String> lufs18Map = new HashMap<Integer, String>();
	private HashMap<Integer, String> lraMap = new HashMap<Integer, String>();
	
	private int graphHeight;
	private int heightOffset;
	private int[] currentScale = LU_PLUS_9;
	private HashMap<Integer, String> currentMap = lu9Map;
	
	private UnitsEnum unitsEnum = UnitsEnum.LU;
	private ScaleEnum scaleEnum = ScaleEnum.EBU_PLUS_9;
	private DataEnum dataEnum;
	
	public VerticalLabels(int graphHeight) {
		super();
		this.graphHeight = graphHeight;
		// Maps drawMTPLScale's steps 0 to 254 onto the graph height; a 254-pixel graph gives 1
		// pixel per step.
		scaleFactorMTPL = (float)graphHeight / 254;
		FontMetrics metrics = getFontMetrics(LABEL_FONT);
		// The extra font height keeps the top and bottom labels inside the panel.
		setSize(WIDTH, graphHeight + metrics.getHeight());
		// all the label scales are aligned to the graph height, but
		// include a bit extra for a little path for ease of drawing 
		// the marker line/label for the highest LU/LUFS value 
		heightOffset = metrics.getAscent();
		// create HashMaps for the different options
		fillMap(LU_PLUS_9, lu9Map);
		fillMap(LU_PLUS_18, lu18Map);
		fillMap(LUFS_PLUS_9, lufs9Map);
		fillMap(LUFS_PLUS_18, lufs18Map);
		fillMap(LRA, lraMap);
	}

	public int getHeightOffset() {
		return heightOffset;
	}
	
	public void setUnitsOption(UnitsEnum unitsEnum) {
		this.unitsEnum = unitsEnum;
		selectLabels();
	}
	
	public void setScaleOption(ScaleEnum scaleEnum) {
		this.scaleEnum = scaleEnum;
		selectLabels();
	}
	
	public void setDataOption(DataEnum dataEnum) {
		this.dataEnum = dataEnum;
		repaint();
	}
	
	/**
	 * Unmatched units or scale options keep the previous selection.
	 */
	private void selectLabels() {
		// we do not need to account for data option here because LUFS is always
		// superceded by MTPL (dBTP) and LU is implicit with the range of LRA
		if (unitsEnum == UnitsEnum.LU) {
			if (scaleEnum == ScaleEnum.EBU_PLUS_9) {
				currentScale = LU_PLUS_9;
				currentMap = lu9Map;
			} else if (scaleEnum == ScaleEnum.EBU_PLUS_18) {
				currentScale = LU_PLUS_18;
				currentMap = lu18Map;
			}
		} else if (unitsEnum == UnitsEnum.LUFS) {
			if (scaleEnum == ScaleEnum.EBU_PLUS_9) {
				currentScale = LUFS_PLUS_9;
				currentMap = lufs9Map;
			} else if (scaleEnum == ScaleEnum.EBU_PLUS_18) {
				currentScale = LUFS_PLUS_18;
				currentMap = lufs18Map;
			}
		}
		repaint();
	}
	
	// we're called when a data or unit option changes
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		// set rendering hints - enables anti-aliasing and smoother font rendering
		g2d.setRenderingHint(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(
				RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(
				RenderingHints.KEY_DITHERING, 
				RenderingHints.VALUE_DITHER_ENABLE);
		g2d.setPaint(UIManager.getColor("snell.template.loudness.foreground.color"));
		g2d.setFont(LABEL_FONT);
		HashMap<Integer, String> labelMap;
		int scaleRange; 
		// A null data option uses the selected units scale.
		if (dataEnum == DataEnum.LRA) {
			scaleRange = LRA[LRA.length - 1] - LRA[0]; 
			labelMap =  lraMap;
		} else if (dataEnum == DataEnum.MTPL) {
			drawMTPLScale(g2d);
			return;
		} else {
			scaleRange = currentScale[currentScale.length - 1] - currentScale[0]; 
			labelMap = currentMap;
		}
		// get the constant drawing increment (in pixels)
		int drawingIncrement = graphHeight / scaleRange;
		FontMetrics metrics = g2d.getFontMetrics(LABEL_FONT);
		for (int i = heightOffset; i <= heightOffset + graphHeight; i += drawingIncrement) {
			String loudness = "";
			if (labelMap.containsKey(i)) {
				g2d.drawLine(
						0, 
						i, 
						MAJOR_LINE_WIDTH, 
						i);
				// draw the label a few pixels to the right of the tick marker and
				// centered on it
				loudness = labelMap.get(i);
				g2d.drawString(
						loudness, 
						MAJOR_LINE_WIDTH + 4, 
						i + metrics.getDescent());
			} else {
				g2d.drawLine(
						0, 
						i, 
						MINOR_LINE_WIDTH, 
						i);
			}
		}
	}
	
	// specialized version of the paintComponent() method for MTPL/dBTP labels
	// which have an irregular mapping from label number to pixel position
	private void drawMTPLScale(Graphics2D g2d) {
		FontMetrics metrics = g2d.getFontMetrics(LABEL_FONT);
		int stringIndex = 0;
		for (int i = 0; i <= 254; i++) {
			if (i % 50 == 0) {
				// Rounded per step; with a 300-pixel graph the 50 tick lands at round(50 * 300 /
				// 254) = 59 below the offset.
				int position = Math.round(i * scaleFactorMTPL) + heightOffset;
				g2d.drawLine(
						0, 
						position, 
						MAJOR_LINE_WIDTH, 
						position);
				// draw the label a few pixels to the right of the tick marker and
				// centered on it
				g2d.drawString(
						MTPL[stringIndex], 
						MAJOR_LINE_WIDTH + 4, 
						position + metrics.getDescent());
				stringIndex++;
			} else if (i % (MAJOR_LINE_WIDTH) == 0) {
				// Minor ticks every 10 steps; MAJOR_LINE_WIDTH doubles as that step count.
				int position = Math.round(i * scaleFactorMTPL) + heightOffset;
				g2d.drawLine(
						0, 
						position,
						MINOR_LINE_WIDTH,
						position);
			}
		}
	}
	
	private void fillMap(int[] array, HashMap<Integer,String> hashMap) {
		// we're always called before we're visible but at least the graph
		// height is known
		// the default scale is always ascending so figure out how many
		// vertical pixels each LU or LUFS value represents
		int denominator = (array[array.length - 1] - array[0]);
		// Whole pixels per unit, the same value paintComponent steps by.
		int increment = graphHeight / denominator;
		for (int value : array) {
			String label = value + "";
			// Positive values get a plus sign; zero and negatives keep their own form.
			if (value > 0) {
				label = "+" + label;
			}
			// flip the labels so that the most UP label is the max value
			int pixel =	Math.abs((value - array[array.length - 1]) * increment) + heightOffset;
			hashMap.put(pixel, label); 
		}
	}

}
