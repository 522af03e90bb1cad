/*
 * A JTable that installs renderers and editors for toggle, combo and striped cells, tracks the row
 * under the pointer and mouse drags, and can size its columns to their contents. Sizing runs only
 * while packColumns is true and the auto-resize mode is AUTO_RESIZE_OFF. Model changes, layout and
 * ancestor resizes all call maybePack, which starts a one-shot timer. When the timer fires,
 * packAllColumns drains the queued model events to decide which cached cell widths to drop,
 * measures every column, and, inside a wider viewport, stretches the last column to fill it.
 * toFormattedString renders the same data as padded plain text.
 */
package com.dallerio.library.ui.table;

import com.dallerio.library.string.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class ExtendedTable extends JTable {
	
	/**
	 * Initial delay of the coalesce timer, so a burst of changes that arrives within this window
	 * produces a single pack.
	 */
	protected final static int PACK_PERIOD = 200; // ms
	/**
	 * Marker stored in cachedCellWidths for a cell whose width must be measured again.
	 */
	protected final static int WIDTH_UNKNOWN = -1;
	protected boolean packColumns = false;
	/**
	 * Set by packAllColumns around its own doLayout call, so that this layout does not schedule
	 * another pack.
	 */
	protected boolean packInProgress = false;
	/**
	 * One-shot timer whose expiry runs packAllColumns through ChangeCoalesce; it is started and
	 * stopped only while synchronized on the table.
	 */
	protected Timer changeCoalesceTimer;
	/**
	 * Padding in pixels on each side of the measured content; getColumnWidth adds twice this
	 * value.
	 */
	protected int columnMargin = 4;
	/**
	 * Model events received while packing is enabled; packAllColumns drains them to find which
	 * cached widths are stale.
	 */
	protected ConcurrentLinkedQueue<TableModelEvent> modelEventQ = new ConcurrentLinkedQueue<>();
	/**
	 * Measured widths indexed first by view column, then by row, holding WIDTH_UNKNOWN until a
	 * cell is measured. Moving a column clears it, and so does any event that forces a full
	 * remeasure.
	 */
	protected ArrayList<ArrayList<Integer>> cachedCellWidths = new ArrayList<>();
	/**
	 * Decided anew on every pack: it is true unless a queued event cancels the cache.
	 * getColumnWidth reads it to choose between the cached and the full measuring path.
	 */
	protected boolean useCache = false;
	protected ResizeMonitor resizeMonitor;
	/**
	 * When true, doLayout makes the header 16 pixels tall plus 16 for each <br> in the tallest
	 * HTML column name.
	 */
	protected boolean multiLineHeader;
	protected HashMap<Class, Integer> columnClassAlignment = new HashMap<>();
	/**
	 * Per-column-index overrides, which getColumnAlignment checks before the per-class entries
	 * above.
	 */
	protected HashMap<Integer, Integer> columnAlignment = new HashMap<>();
	protected boolean useStripes = false;
	protected boolean mouseOver = false;
	protected boolean mouseDragged = false;
	/**
	 * Row under the pointer, or -1 after the pointer leaves. It is converted to a model index when
	 * view and model row counts differ.
	 */
	protected int mouseoverRow = -1;
	/**
	 * When false, each selection change during a mouse drag is rebuilt by the selection listener,
	 * which clears the selection and re-adds the selected rows one at a time.
	 */
	protected boolean dragSelection = true;
	
	public ExtendedTable() {
		super();
		initialize();
	}

	public ExtendedTable(TableModel dm) {
		super(dm);
		initialize();
	}

	public ExtendedTable(TableModel dm, TableColumnModel cm) {
		super(dm, cm);
		initialize();
	}

	public ExtendedTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm) {
		super(dm, cm, sm);
		initialize();
	}

	public ExtendedTable(int numRows, int numColumns) {
		super(numRows, numColumns);
		initialize();
	}

	public ExtendedTable(Vector rowData, Vector columnNames) {
		super(rowData, columnNames);
		initialize();
	}

	public ExtendedTable(Object[][] rowData, Object[] columnNames) {
		super(rowData, columnNames);
		initialize();
	}
	
	public void setUseStripes(boolean useStripes) {
		this.useStripes = useStripes;
	}
	
	/**
	 * With stripes off, odd rows get the plain background, so they look the same as even rows.
	 */
	public Color getStripeColor() {
		if (useStripes) {
			return getBackground().brighter();
		}
		return getBackground();
	}
	
	/**
	 * Every constructor calls this after the JTable constructor has finished.
	 */
	private void initialize() {
		setDefaultRenderer(JComboBox.class, new ComboBoxCellRenderer());
		setDefaultRenderer(JCheckBox.class, new CheckboxCellRenderer());
		setDefaultRenderer(JRadioButton.class, new RadioButtonCellRenderer());
		setDefaultRenderer(Boolean.class, new BooleanCellRenderer());
		setDefaultRenderer(String.class, new StripedRenderer());
		setDefaultRenderer(Integer.class, new StripedRenderer());
		setDefaultRenderer(Long.class, new StripedRenderer());
		setDefaultRenderer(Date.class, new StripedRenderer());
		setDefaultRenderer(Object.class, new StripedRenderer());
		// StripedRenderer reads these through getColumnAlignment on each cell, so an Integer
		// column is drawn right-aligned unless a per-index override exists.
		columnClassAlignment.put(JComboBox.class, SwingConstants.CENTER);
		columnClassAlignment.put(JCheckBox.class, SwingConstants.CENTER);
		columnClassAlignment.put(JRadioButton.class, SwingConstants.CENTER);
		columnClassAlignment.put(Boolean.class, SwingConstants.CENTER);
		columnClassAlignment.put(String.class, SwingConstants.LEFT);
		columnClassAlignment.put(Integer.class, SwingConstants.RIGHT);
		columnClassAlignment.put(Long.class, SwingConstants.RIGHT);
		columnClassAlignment.put(Date.class, SwingConstants.LEFT);
		setDefaultEditor(Boolean.class, new BooleanCellEditor());
		setDefaultEditor(JCheckBox.class, new ToggleButtonCellEditor());
		setDefaultEditor(JRadioButton.class, new ToggleButtonCellEditor());
		setDefaultEditor(JComboBox.class, new ComboBoxCellEditor());
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent e) {
				// Clearing the hover state stops StripedRenderer from highlighting, and the
				// repaint redraws the row that was last highlighted.
				mouseOver = false;
				mouseoverRow = -1;
				 // repaint last row
				revalidate();
				repaint();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				mouseDragged = false;
			}
		});
		addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
			    // if mouse coord is over tableview then mouseoverRow shown
			    // otherwise the last row is shown
			    if (findComponentAt(e.getX(), e.getY()) == ExtendedTable.this) {
			        mouseDragged = true;
				processMouseMovement(e);
			    }
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				processMouseMovement(e);
			}
		
			// Uses the global pointer position rather than the event's coordinates, converted into
			// table space. Any exception, for example from missing pointer info or an index that
			// cannot be converted, leaves mouseoverRow unchanged.
			private void processMouseMovement(MouseEvent e) {
				mouseOver = true;
				 // attempt to catch mouse position on screen
	    			try {
	    				Point pos = MouseInfo.getPointerInfo().getLocation();
	    				SwingUtilities.convertPointFromScreen(pos, ExtendedTable.this);
	    				mouseoverRow = rowAtPoint(pos);
	    				if (getRowCount() != getModel().getRowCount()) {
	    					mouseoverRow = convertRowIndexToModel(mouseoverRow); 
	    				}
	    				mouseOver = true;
	    			} catch (Exception err) {
	    				 // do nothing - mouse pointer not on screen
	    			}
				revalidate();
				repaint();
			}
		});
		getSelectionModel().addListSelectionListener(new ListSelectionListener() {
		    // clearSelection and addRowSelectionInterval fire valueChanged again; this flag makes
		    // those nested calls do nothing.
		    private boolean recursing = false;
		    
		    public void valueChanged(ListSelectionEvent e) {
		        if(!recursing) {
		            if (!dragSelection && mouseDragged) {
		                recursing = true;
		                int[] selected = getSelectedRows();
		                clearSelection();
		                // important rows are added while recursing=true so cyclic selection does not occur
		                for (int sel : selected) {
		                    addRowSelectionInterval(sel, sel);
		                }
		                recursing = false;
		            }
		        }
		    }
		});
		// Created with zero delay; maybePack sets the real initial delay and turns off repeats
		// before each start.
		changeCoalesceTimer = new Timer(0, new ChangeCoalesce());
		resizeMonitor = new ResizeMonitor();
		// The bounds listener is attached only while the table is displayable, so ancestor resizes
		// trigger packing only for a shown table, and the listener is detached again when the
		// table is removed.
		addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent evt) {
				if (evt.getComponent() == ExtendedTable.this
						&& (evt.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) > 0) {
					if (isDisplayable()) {
						// added
						addHierarchyBoundsListener(resizeMonitor);
					} else {
						// removed
						removeHierarchyBoundsListener(resizeMonitor);
					}
				}
			}
		});
		setFillsViewportHeight(true);
	}
	
	public int getColumnMargin() {
		return columnMargin;
	}
	
	public void setColumnMargin(int margin) {
		columnMargin = margin;
	}
	
	public void setPackColumns(boolean pack) {
		packColumns = pack;
	}
	
	public boolean isPackColumns() {
		return packColumns;
	}
	
	/**
	 * The default renderer registered for columnClass must be a DefaultTableCellRenderer, or the
	 * cast throws ClassCastException. The value is also recorded so that getColumnAlignment
	 * returns it.
	 */
	public void setColumnClassAlignment(Class columnClass, int alignment) {
		((DefaultTableCellRenderer)getDefaultRenderer(columnClass)).setHorizontalAlignment(alignment);
		columnClassAlignment.put(columnClass, alignment);
		repaint();
	}
	
	public void setColumnAlignment(int column, int alignment) {
		// The key is the column index that getColumnAlignment later receives. Nothing is repainted
		// here.
		columnAlignment.put(column, alignment);
	}
	
	/**
	 * Precedence: an explicit per-index value, then LEADING for an index at or past the column
	 * count, then the class entry, then LEADING. For example, a Long column with no override
	 * yields RIGHT.
	 */
	public int getColumnAlignment(int column) {
		if (columnAlignment.containsKey(column)) {
			return columnAlignment.get(column);
		} else if (column >= getColumnCount()) {
			// assume new column being added
			return SwingConstants.LEADING;
		} else if (columnClassAlignment.containsKey(this.getColumnClass(column))) {
			return columnClassAlignment.get(this.getColumnClass(column));
		} else {
			return SwingConstants.LEADING;
		}
	}
    
    public boolean isDragSelection() {
        return dragSelection;
    }
    
    public void setDragSelection(boolean dragSelection) {
        this.dragSelection = dragSelection;
    }
    
    public void packColumns() {
        maybePack();
    }
    
    public void setMultiLineHeader(boolean multiLineHeader) {
        this.multiLineHeader = multiLineHeader;
    }
    
    /**
     * Unless this call comes from packAllColumns, a layout also requests a pack. Example: the
     * header "<html>A<br>B<br>C" counts 2 breaks, so the header height becomes 16 + 32 = 48.
     */
    public void doLayout() {
    	super.doLayout();
    	if (!packInProgress) {
    		maybePack();
    	}
    	if (multiLineHeader && getColumnCount() > 0) {
    		int maxLines = 0;
    		for (int i = 0; i < getColumnCount(); i++) {
    			int lineCount = countLinebreaks(getColumnName(i));
    			if (lineCount > maxLines) {
    				maxLines = lineCount;
    			}
    		}
    		getTableHeader().setPreferredSize(new Dimension(getColumnModel().getTotalColumnWidth(), 16 + (16*maxLines)));
    	}
    }
    
    public boolean isMouseOver() {
    	return mouseOver;
    }
    
    public boolean isMouseDragged() {
    	return mouseDragged;
    }
    
    public int getMouseoverRow() {
    	return mouseoverRow;
    }
    
    /**
     * Only names containing <html>, in any letter case, are counted. Because split drops trailing
     * empty strings, "<html>a<br>" counts 0 breaks while "<html>a<br>b" counts 1.
     */
    private int countLinebreaks(String line) {
    	String stripped = line.toLowerCase();
    	if (stripped.contains("<html>")) {
    		return stripped.split("<br>").length - 1;
    	} else {
    		return 0;
    	}
    }
    
    /**
     * Events are queued only when a pack can actually run, so the queue does not grow while
     * packing is disabled.
     */
    public void tableChanged(TableModelEvent e) {
        super.tableChanged(e);
        // save the model event that just came in and later handle
        if (packColumns && getAutoResizeMode() == JTable.AUTO_RESIZE_OFF) {
            modelEventQ.add(e);
        }
        maybePack();
    }
    
    /**
     * The cache is keyed by view column, so only a real move (from differs from to) clears it.
     */
    public void columnMoved(TableColumnModelEvent e) {
        super.columnMoved(e);
        // the cached widths are kept by view column, so a moved column is measured again
        if (e.getFromIndex() != e.getToIndex()) {
            cachedCellWidths.clear();
        }
    }
    
    /**
     * If the timer is already running, the request joins the pending pack. A burst of changes
     * therefore packs once, PACK_PERIOD after the first request, and the timer is not restarted by
     * later ones.
     */
    private void maybePack() {
        // handle packing columns if conditions are correct
        if (packColumns && getAutoResizeMode() == JTable.AUTO_RESIZE_OFF) {
            synchronized(ExtendedTable.this) {
                if (changeCoalesceTimer != null && !changeCoalesceTimer.isRunning()) {
                    changeCoalesceTimer.setRepeats(false);
                    changeCoalesceTimer.setInitialDelay(PACK_PERIOD);
                    changeCoalesceTimer.start();
                }
            }
        }
    }
    
    /**
     * Runs when the coalesce timer fires, or at once if called directly. A table with no columns
     * returns early and leaves the event queue untouched.
     */
    public void packAllColumns() {
        // if table is not empty then process all payloads
        int rowCount = getRowCount();
        int tableModelColumnCount = getColumnCount();
        if (tableModelColumnCount == 0) {
            return;
        }
        useCache = true;
        HashSet<Integer> invalidRows = new HashSet<>();
        
        // go through events and build invalid row list from them. If any invalid event comes through, 
        // then cancelling cache and force full calculation of width widths
        TableModelEvent evt;
        // UPDATE events mark rows for remeasuring; any other event type, such as an insert or
        // delete, drops the whole cache. Example: an update of rows 3 to 5 in a 10-row table adds
        // {3, 4, 5}.
        while(!modelEventQ.isEmpty()) {
            evt = modelEventQ.poll();
            if (evt.getType() == TableModelEvent.UPDATE) {
                int firstrow = evt.getFirstRow();
                int lastrow = evt.getLastRow();
                // A whole-table update reports Integer.MAX_VALUE as its last row and a structure
                // change reports HEADER_ROW, so both land here and force a full remeasure.
                if (firstrow > rowCount || lastrow > rowCount || firstrow == TableModelEvent.HEADER_ROW) {
                    // some event lines refer to data not in the model,
                    // so the cache is cancelled and the entire model is updated
                    
                    // cancel cache
                    useCache = false;
                    cachedCellWidths.clear();
                    modelEventQ.clear();
                    // The queue has just been emptied, so the loop ends here and any later events
                    // are never examined.
                    continue;
                }
                
                for (int i = firstrow; i <= lastrow; i++) {
                    invalidRows.add(i);
                }
            } else {
                // cancel cache
                useCache = false;
                cachedCellWidths.clear();
                modelEventQ.clear();
            }
        }
        
        if (useCache) {
            // if cached does not exist or row count meta data count does not match current model
            if (cachedCellWidths.size() == 0 || cachedCellWidths.size() != tableModelColumnCount || cachedCellWidths.get(0).size() != rowCount) {
                // cache does not exist or rows in table have changed
                cachedCellWidths.clear();
                for (int col = 0; col < tableModelColumnCount; col++) {
                    ArrayList<Integer> widthValues = new ArrayList<>();
                    for (int j = 0; j < rowCount; j++) {
                        widthValues.add(WIDTH_UNKNOWN);
                    }
                    cachedCellWidths.add(widthValues);
                }
            }
            
            // if cached row width upate required
            // set all row entries that have a recorded event as not-known (-1) so a new value is calculated and set
            for (int col = 0; col < tableModelColumnCount; col++) {
                // Rows outside the current list are skipped, so indexes from stale events cannot
                // throw.
                ArrayList<Integer> widthValues = cachedCellWidths.get(col);
                for (Integer row : invalidRows) {
                    // if this row already had a width calculated then clear last value
                    if (row >= 0 && row < widthValues.size()) {
                        widthValues.set(row, WIDTH_UNKNOWN);
                    }
                }
            }
        }
        
        // Each width already includes the 2*columnMargin padding, and totalWidth is their sum.
        ArrayList<Integer> columnWidths = new ArrayList<>();
        int totalWidth = 0;
        for (int i = 0; i < tableModelColumnCount; i++) {
            int columnWidth = getColumnWidth(i);
            columnWidths.add(columnWidth);
            totalWidth += columnWidths.get(i);
        }
        
        Container container = getParent();
        if (container != null && container instanceof JViewport) {
            int viewportWidth = container.getWidth();
            // --- span the viewport ---
            // if the span of all the columns is less than the viewport width
            if (totalWidth < viewportWidth) {
                // resize all but the last column
                int columnToAlter = 0;
                if (tableModelColumnCount > 1) {
                    for (columnToAlter = 0; columnToAlter < tableModelColumnCount - 1; columnToAlter++) {
                        packColumn(columnToAlter, columnWidths.get(columnToAlter));
                    }
                }
                DefaultTableColumnModel cm = (DefaultTableColumnModel) getColumnModel();
                TableColumn tc = cm.getColumn(columnToAlter);
                // last column is set to the remaining width of the viewport
                int remainingWidth = viewportWidth - totalWidth + getColumnWidth(columnToAlter) - 2*columnMargin;
                if (tc.getPreferredWidth() != remainingWidth) {
                    tc.setPreferredWidth(remainingWidth);
                }
                // ------------------------------------- END SPAN VIEWPORT
            } else {
                // if table columns exceed the viewport then resize regularly
                for (int i = 0; i < tableModelColumnCount; i++) {
                    packColumn(i, columnWidths.get(i));
                }
            }
        } else {
            // table is not in a viewport so resize all columns with their normal calculated size
            for (int i = 0; i < getColumnCount(); i++) {
                packColumn(i, columnWidths.get(i));
            }
        }
        // The flag makes this layout skip maybePack, so a pack does not schedule another pack.
        packInProgress = true;
        doLayout();
        packInProgress = false;
    }
    
    /**
     * Skipping an equal width avoids the property change notification that setPreferredWidth
     * fires.
     */
    private void packColumn(int column, int columnWidth) {
        DefaultTableColumnModel cm = (DefaultTableColumnModel) getColumnModel();
        TableColumn tc = cm.getColumn(column);
        // do not set column width if it is the same as new columnWidth
        if (tc.getPreferredWidth() != columnWidth) {
            tc.setPreferredWidth(columnWidth);
        }
    }
    
    /**
     * The width is the larger of the header's preferred width and the widest cell, plus
     * 2*columnMargin. Cells are rendered as unselected and unfocused, and rows and columns are
     * indexed in view order.
     */
    private int getColumnWidth(int column) {
        // pack columns so they do not exceed preferred size of widest cell
        DefaultTableColumnModel cm = (DefaultTableColumnModel) getColumnModel();
        TableColumn tc = cm.getColumn(column);
        TableCellRenderer headerRenderer = tc.getHeaderRenderer();
        if (headerRenderer == null) {
            headerRenderer = getTableHeader().getDefaultRenderer();
        }
        // The header component is requested with row 0.
        Component headerComponent = headerRenderer.getTableCellRendererComponent(this, tc.getHeaderValue(), false, false, 0, column);
        Dimension headerSize = headerComponent.getPreferredSize();
        int width = headerSize.width;
        int maxWidth = 0;
        int rows = getRowCount();
        // On the cached path, only WIDTH_UNKNOWN entries are rendered and their widths stored; the
        // rest are reused. When useCache is false, every cell is rendered and nothing is stored.
        if (useCache) {
            ArrayList<Integer> widthValues = cachedCellWidths.get(column);
            // widthValues.size() is redundant in this case, as it should equal 'rows' anyway
            for (int i = 0; i < rows && i < widthValues.size(); i++) {
                // check dynamic array
                int value = widthValues.get(i);
                if (value == WIDTH_UNKNOWN) {
                    TableCellRenderer tcr = getCellRenderer(i, column);
                    Component c = tcr.getTableCellRendererComponent(this, getValueAt(i, column), false, false, i, column);
                    value = c.getPreferredSize().width;
                    // store to dynamic array
                    widthValues.set(i, value);
                }
                maxWidth = Math.max(maxWidth, value);
            }
        } else {
            for (int i = 0; i < rows; i++) {
                TableCellRenderer tcr = getCellRenderer(i, column);
                Component c = tcr.getTableCellRendererComponent(this, getValueAt(i, column), false, false, i, column);
                maxWidth = Math.max(maxWidth, c.getPreferredSize().width);
            }
        }
        width = Math.max(width, maxWidth);
        width += 2 * columnMargin;
        return width;
    }
	
	/**
	 * Lines end in CRLF. Each column is padded to its longest name or value after
	 * StringUtil.stripHtml, plus 2, and then followed by delim. Example: the name "Name" with
	 * values "Al" and "Bobby" gives a width of 7, so "Name" is followed by 3 spaces.
	 */
	public String toFormattedString(char delim) {
		StringBuilder b = new StringBuilder();
		int[] columnWidth = new int[getColumnCount()];
		// iterate through column names and determine max column width
		for (int col = 0; col < getColumnCount(); col++) {
			String colName = StringUtil.stripHtml(getColumnName(col));
			columnWidth[col] = colName.length();
			for (int row = 0; row < getRowCount(); row++) {
				Object value = getValueAt(row, col);
				String valString = value == null ? "" : StringUtil.stripHtml(String.valueOf(value));
				if (valString.length() > columnWidth[col]) {
					columnWidth[col] = valString.length();
				}
			}
			// add some padding between columns
			columnWidth[col] = columnWidth[col] + 2;
			b.append(colName);
			b.append(StringUtil.spaces(columnWidth[col] - colName.length()));
			b.append(delim);
		}
		b.append("\r\n");
		// header delimiter line
		for (int col = 0; col < getColumnCount(); col++) {
			String colName = StringUtil.stripHtml(getColumnName(col));
			// The dash line is only as long as the stripped name and is then padded like the
			// header.
			b.append(StringUtil.fill('-', colName.length()));
			b.append(StringUtil.spaces(columnWidth[col] - colName.length()));
			b.append(delim);
		}
		b.append("\r\n");
		// iterate through data
		for (int row = 0; row < getRowCount(); row++) {
			for (int col = 0; col < getColumnCount(); col++) {
				Object value = getValueAt(row, col);
				String valString = value == null ? "" : StringUtil.stripHtml(String.valueOf(value));
				b.append(valString);
				b.append(StringUtil.spaces(columnWidth[col] - valString.length()));
				b.append(delim);
			}
			b.append("\r\n");
		}
		return b.toString();
	}
    
    /**
     * Any ancestor resize requests a pack, since the viewport width that the last column spans may
     * have changed.
     */
    private class ResizeMonitor extends HierarchyBoundsAdapter {
        public void ancestorResized(HierarchyEvent evt) {
            maybePack();
        }
    }
    
    /**
     * The timer is stopped under the same lock that maybePack uses, so a change arriving during
     * packAllColumns sees an idle timer and schedules a new pack.
     */
    private class ChangeCoalesce implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            synchronized(ExtendedTable.this) {
                changeCoalesceTimer.stop();
            }
            packAllColumns();
        }
    }

}
