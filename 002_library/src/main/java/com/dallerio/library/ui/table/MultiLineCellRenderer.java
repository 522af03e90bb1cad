/*
 * Renders table cells as word-wrapping text and grows each row until its tallest cell fits. The
 * striped base renderer supplies the colors, and the text is loaded into one shared JTextArea.
 * adjustRowHeight then records this cell's needed height in a per-row, per-column list and sets
 * the row to the largest height stored for that row. A stored height changes only when its own
 * cell is rendered again.
 */
package com.dallerio.library.ui.table;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.JTextArea;

public class MultiLineCellRenderer extends StripedRenderer {
	/**
	 * Indexed by view row, then column; each entry is the last height computed for that cell. The
	 * lists grow on demand and are never trimmed.
	 */
	private ArrayList<ArrayList<Integer>> rowColHeight = new ArrayList<ArrayList<Integer>>();
	/**
	 * A single text area is reused for every cell, and the same instance is returned each time.
	 */
	private JTextArea textArea = new JTextArea();
   	
   	public MultiLineCellRenderer() {
   		this.textArea.setLineWrap(true);
   		this.textArea.setWrapStyleWord(true);
   		this.textArea.setOpaque(true);
   	}
	   	
   	@Override
   	public Component getTableCellRendererComponent(final JTable table, Object value, boolean isSelected,
   			boolean hasFocus, int row, int column) {
   		Component retVal = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
   		textArea.setBackground(retVal.getBackground());
   		textArea.setForeground(retVal.getForeground());
   		textArea.setFont(table.getFont());

   		if (value != null)
   			textArea.setText(value.toString());
   		else
   			textArea.setText("");

   		// Counts explicit line breaks, so "a\nb" gives 2 rows. Text with no break, including empty
   		// text, still gives 1.
   		String[] lines = textArea.getText().split("\n");
   		textArea.setRows(lines.length);

   		adjustRowHeight(table, row, column, table.getColumnModel().getColumn(column).getWidth());
   		return textArea;
   	}

	private void adjustRowHeight(JTable table, int row, int column, int cWidth) {
		// Setting the width to the column width first makes the preferred height reflect the
		// wrapped lines.
		textArea.setSize(new Dimension(cWidth, textArea.getPreferredSize().height));
		int lineHeight = textArea.getFontMetrics(textArea.getFont()).getHeight();
		// Takes the larger of explicit and wrapped lines; a preferred height of 48 with 16-pixel
		// lines gives 3.
		int lineCount = Math.max(textArea.getRows(), textArea.getPreferredSize().height / lineHeight);
		while (rowColHeight.size() <= row)
			rowColHeight.add(new ArrayList<Integer>());

		ArrayList<Integer> colHeights = rowColHeight.get(row);
		while (colHeights.size() <= column)
			colHeights.add(0);

		// Multiplies by the table's row height, not the font's line height: 3 lines at row height
		// 16 give 48.
		int rowHeight = lineCount > 0 ? lineCount * table.getRowHeight() : table.getRowHeight();
		colHeights.set(column, rowHeight);
		int height = rowHeight;

		for (int h : colHeights) {
			if (h > height)
				height = h;
		}

		// Changing a row height makes the table lay out and repaint, which renders this cell
		// again, so it is set only on a change.
		if (table.getRowHeight(row) != height)
			table.setRowHeight(row, height);
	}
}
