/*
 * Extends JTable with renderers and editors for component and Boolean cells, per-column and
 * per-class alignment, mouse-over row tracking, taller multi-line headers, a plain-text dump and
 * automatic column packing. Packing works only while it is switched on and auto-resize is off.
 * Model changes, layout passes and ancestor resizes call maybePack, which starts a one-shot 200 ms
 * Swing timer, so a burst of triggers ends in a single packAllColumns. Model events queued in the
 * meantime let packAllColumns measure only updated rows again, using a per-cell width cache that
 * any other kind of change discards.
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

/**
 * A JTable that can pack its columns to fit their contents when not using an auto resizing mode.
 */
public class ExtendedTable extends JTable {

    /**
     * Delay in milliseconds between the first pack request and the pack itself; requests that
     * arrive while the timer is running add nothing.
     */
    protected static final int PACK_PERIOD = 200;
    /**
     * Marks a cached cell width that getColumnWidth must measure again.
     */
    protected static final int WIDTH_UNKNOWN = -1;
    /**
     * Packing happens only while this is true and the auto-resize mode is AUTO_RESIZE_OFF.
     */
    protected boolean packColumns = false;
    /**
     * Set around the doLayout call at the end of packAllColumns, so that this layout pass does not
     * schedule another pack.
     */
    protected boolean packInProgress = false;
    /**
     * Non-repeating timer whose ChangeCoalesce action runs packAllColumns; starting and stopping
     * it synchronize on the table.
     */
    protected Timer changeCoalesceTimer;
    /**
     * Pixels added on each side of a column's measured width, so a column grows by twice this
     * value.
     */
    protected int columnMargin = 4;

    /**
     * Model events received since the last pack; packAllColumns drains them.
     */
    protected ConcurrentLinkedQueue<TableModelEvent> modelEventQ = new ConcurrentLinkedQueue<TableModelEvent>();
    /**
     * Measured cell widths indexed by view column, then by row. Unless it holds one list per
     * column, each with one entry per row, packAllColumns rebuilds it.
     */
    protected ArrayList<ArrayList<Integer>> cachedCellWidths = new ArrayList<ArrayList<Integer>>();
    /**
     * Decided again in each packAllColumns call: it stays true only if every queued event was an
     * in-range row update.
     */
    protected boolean useCache = false;
    /**
     * Listens for ancestor resizes, and is attached only while the table is displayable.
     */
    protected ResizeMonitor resizeMonitor;
    protected boolean multiLineHeader;

    /**
     * Alignments looked up by column class when a column has no alignment of its own.
     */
    protected HashMap<Class, Integer> columnClassAlignment = new HashMap<Class, Integer>();
    /**
     * Alignments keyed by column index; these take priority over class alignments.
     */
    protected HashMap<Integer, Integer> columnAlignment = new HashMap<Integer, Integer>();
    protected boolean useStripes = false;
    protected boolean mouseOver = false;
    protected boolean mouseDragged = false;
    /**
     * Row under the pointer. It is converted to a model index when the view and the model show
     * different row counts, and it is -1 once the pointer leaves.
     */
    protected int mouseoverRow = -1;
    /**
     * When false, a mouse drag makes the selection listener clear the selection and add back each
     * selected row one at a time.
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

    public ExtendedTable(TableModel dm, TableColumnModel columns) {
        super(dm, columns);
        initialize();
    }

    public ExtendedTable(TableModel dm, TableColumnModel columns, ListSelectionModel selection) {
        super(dm, columns, selection);
        initialize();
    }

    public ExtendedTable(int rows, int cols) {
        super(rows, cols);
        initialize();
    }

    public ExtendedTable(Vector rowData, Vector columns) {
        super(rowData, columns);
        initialize();
    }

    public ExtendedTable(Object[][] rowData, Object[] columns) {
        super(rowData, columns);
        initialize();
    }

    /**
     * Called by every constructor. Installs the renderers, alignments and editors for the special
     * cell classes, then hooks up the mouse, selection and hierarchy listeners.
     */
    @SuppressWarnings({"unchecked"})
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

        columnClassAlignment.put(JComboBox.class, DefaultTableCellRenderer.CENTER);
        columnClassAlignment.put(JCheckBox.class, DefaultTableCellRenderer.CENTER);
        columnClassAlignment.put(JRadioButton.class, DefaultTableCellRenderer.CENTER);
        columnClassAlignment.put(Boolean.class, DefaultTableCellRenderer.CENTER);
        columnClassAlignment.put(String.class, DefaultTableCellRenderer.LEFT);
        columnClassAlignment.put(Integer.class, DefaultTableCellRenderer.RIGHT);
        columnClassAlignment.put(Long.class, DefaultTableCellRenderer.RIGHT);
        columnClassAlignment.put(Date.class, DefaultTableCellRenderer.LEFT);

        setDefaultEditor(Boolean.class, new BooleanCellEditor());
        setDefaultEditor(JCheckBox.class, new ToggleButtonCellEditor());
        setDefaultEditor(JRadioButton.class, new ToggleButtonCellEditor());
        setDefaultEditor(JComboBox.class, new ComboBoxCellEditor());
        addMouseListener(new MouseAdapter() {

            public void mouseExited(MouseEvent e) {
                mouseOver = false;
                mouseoverRow = -1;
                revalidate();
                repaint();
            }

            @Override public void mouseReleased(MouseEvent e) {
                mouseDragged = false;
            }
        });
        addMouseMotionListener(new MouseAdapter() {

            @Override public void mouseDragged(MouseEvent e) {
                // A drag counts only while the point is over the table itself, not over a child
                // component such as an active editor.
                if (findComponentAt(e.getX(), e.getY()) == ExtendedTable.this) {
                    mouseDragged = true;
                    processMouseMovement(e);
                }
            }

            @Override public void mouseMoved(MouseEvent e) {
                processMouseMovement(e);
            }

            private void processMouseMovement(MouseEvent e) {
                mouseOver = true;
                try {
                    // The position comes from MouseInfo rather than the event and is converted
                    // into table coordinates before the row lookup.
                    Point point = MouseInfo.getPointerInfo().getLocation();
                    ExtendedTable table = ExtendedTable.this;
                    SwingUtilities.convertPointFromScreen(point, table);
                    mouseoverRow = table.rowAtPoint(point);
                    // Only when the view and model row counts differ is the row converted to a
                    // model index; with equal counts the view index is kept.
                    if (table.getRowCount() != table.getModel().getRowCount()) {
                        mouseoverRow = table.convertRowIndexToModel(mouseoverRow);
                    }
                    mouseOver = true;
                } catch (Exception e1) {
                }
                ExtendedTable.this.revalidate();
                ExtendedTable.this.repaint();
            }
        });
        getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            private boolean recursing = false;

            public void valueChanged(ListSelectionEvent e) {
                // Acts only during a mouse drag with dragSelection off; the recursing flag stops
                // the clear and re-add below from running this listener again.
                if (recursing || dragSelection || !mouseDragged) return;
                recursing = true;
                int[] rows = getSelectedRows();
                clearSelection();
                for (int row : rows) {
                    addRowSelectionInterval(row, row);
                }
                recursing = false;
            }
        });

        // The zero delay set here is replaced by PACK_PERIOD in maybePack before each start.
        changeCoalesceTimer = new Timer(0, new ChangeCoalesce());
        resizeMonitor = new ResizeMonitor();
        addHierarchyListener(new HierarchyListener() {

            public void hierarchyChanged(HierarchyEvent e) {

                if (e.getComponent() != ExtendedTable.this) return;
                // Reacts only to displayability changes of the table itself.
                if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) <= 0) return;

                // The monitor is attached while the table is displayable and removed otherwise, so
                // a table that is not displayable schedules no packs from ancestor resizes.
                if (isDisplayable()) {
                    ExtendedTable.this.addHierarchyBoundsListener(resizeMonitor);
                } else {
                    ExtendedTable.this.removeHierarchyBoundsListener(resizeMonitor);
                }
            }
        });

        setFillsViewportHeight(true);
    }

    public int getColumnMargin() {
        return columnMargin;
    }

    public void setColumnMargin(int columnMargin) {
        this.columnMargin = columnMargin;
    }

    public void setUseStripes(boolean useStripes) {
        this.useStripes = useStripes;
    }

    /**
     * With stripes on, returns a brighter shade of the table background; otherwise returns the
     * background itself.
     */
    public Color getStripeColor() {
        if (useStripes) {
            return getBackground().brighter();
        } else {
            return getBackground();
        }
    }

    public void setPackColumns(boolean packColumns) {
        this.packColumns = packColumns;
    }

    public boolean isPackColumns() {
        return packColumns;
    }

    public void setColumnClassAlignment(Class columnClass, int alignment) {
        // The default renderer for columnClass must be a DefaultTableCellRenderer, or this cast
        // throws ClassCastException.
        DefaultTableCellRenderer renderer = (DefaultTableCellRenderer)getDefaultRenderer(columnClass);
        renderer.setHorizontalAlignment(alignment);
        columnClassAlignment.put(columnClass, alignment);
        repaint();
    }

    public void setColumnAlignment(int column, int alignment) {
        // Only stores the value; unlike setColumnClassAlignment, nothing is repainted.
        columnAlignment.put(column, alignment);
    }

    /**
     * Priority: the explicit per-column value, then LEADING for an index past the last column,
     * then the class alignment, then LEADING. For example, an Integer column with no explicit
     * entry gives RIGHT.
     */
    public int getColumnAlignment(int columnIndex) {
        if (columnAlignment.containsKey(columnIndex)) {
            return columnAlignment.get(columnIndex);
        } else if (columnIndex >= getColumnCount()) {
            return SwingConstants.LEADING;
        } else if (columnClassAlignment.containsKey(getColumnClass(columnIndex))) {
            return columnClassAlignment.get(getColumnClass(columnIndex));
        } else {
            return SwingConstants.LEADING;
        }
    }

    public boolean isDragSelection() {
        return dragSelection;
    }

    /**
     * What selection method to use when dragging the mouse.  If false, the selection is re-applied
     * row by row while the mouse is dragged.
     *
     * @param dragSelection true keeps the standard drag selection
     */
    public void setDragSelection(boolean dragSelection) {
        this.dragSelection = dragSelection;
    }

    /**
     * Schedules a check of all columns to see if they are big enough to hold all of their contents.
     */
    public void packColumns() {
        maybePack();
    }

    /**
     * If true, the column header height is raised to fit the linebreaks of header text that contains
     * '<html>' followed by '<br>' to delimit the linebreak points.
     *
     * @param multiLineHeader true to uses linebreaks in column headers when available
     */
    public void setMultiLineHeader(boolean multiLineHeader) {
        this.multiLineHeader = multiLineHeader;
    }

    /**
     * If true, String cells are drawn with a MultiLineCellRenderer.
     *
     * @param multiLine true to uses linebreaks cells when available
     */
    public void setMultiLine(boolean multiLine) {
        // Installs a new renderer on each call, replacing whatever String renderer was set before.
        if (multiLine) {
            setDefaultRenderer(String.class, new MultiLineCellRenderer());
        } else {
            setDefaultRenderer(String.class, new StripedRenderer());
        }
    }

    /**
     * Overridden to schedule a repack when the layout changes, and to size a multi-line header.
     */
    @Override
    public void doLayout() {
        super.doLayout();
        // packInProgress keeps the doLayout at the end of packAllColumns from starting the timer
        // again.
        if (!packInProgress) maybePack();
        // Header height is 16 pixels plus 16 for each line break in the header that has the most.
        // For example, '<html>A<br>B<br>C' has two breaks and gives 48 pixels.
        if (multiLineHeader && getColumnCount() > 0) {
            int linebreaks = 0;
            for (int i = 0; i < getColumnCount(); i++) {
                int localLines = countLinebreaks(getColumnName(i));
                if (localLines > linebreaks) {
                    linebreaks = localLines;
                }
            }
            getTableHeader().setPreferredSize(new Dimension(getColumnModel().getTotalColumnWidth(), 16 + 16 * linebreaks));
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

    private int countLinebreaks(String input) {
        // Counts the pieces between '<br>' tags minus one, and only for text containing '<html>',
        // ignoring case. For example, '<html>A<br>' counts 0, because split drops trailing empty
        // strings.
        String lower = input.toLowerCase();
        if (lower.contains("<html>")) {
            return lower.toLowerCase().split("<br>").length - 1;
        } else {
            return 0;
        }
    }

    /**
     *  Queues the model events while packing is on, so that packAllColumns can pick out the rows that
     *  changed and only measure those again.
     */
    @Override
    public void tableChanged(TableModelEvent e) {
        super.tableChanged(e);
        // Events are queued only while packing is active, so the queue stays empty otherwise.
        if (packColumns && getAutoResizeMode() == JTable.AUTO_RESIZE_OFF) modelEventQ.add(e);
        maybePack();
    }

    /**
     * The cached widths are kept by view column, so a moved column has them measured again.
     */
    @Override
    public void columnMoved(TableColumnModelEvent e) {
        super.columnMoved(e);
        // The emptied cache makes the next pack rebuild it with every width unknown.
        if (e.getFromIndex() != e.getToIndex()) cachedCellWidths.clear();
    }

    private void maybePack() {
        if (packColumns && getAutoResizeMode() == JTable.AUTO_RESIZE_OFF) {
            synchronized (this) {
                // Starts the timer only if it is idle, so repeated calls within PACK_PERIOD merge
                // into one pack.
                if (changeCoalesceTimer != null && !changeCoalesceTimer.isRunning()) {
                    changeCoalesceTimer.setRepeats(false);
                    changeCoalesceTimer.setInitialDelay(PACK_PERIOD);
                    changeCoalesceTimer.start();
                }
            }
        }
    }

    /**
     * Loop across all the columns (in a smart manner) and pack them as tightly as possible.
     */
    public void packAllColumns() {
        TableModelEvent event;
        TableColumn tableColumn;
        int i;

        int rows = getRowCount();
        int cols = getColumnCount();

        // With no columns nothing is packed, and queued events stay for the next call.
        if (cols == 0) return;

        // The cache is assumed usable until a queued event proves otherwise.
        useCache = true;
        HashSet<Integer> changedRows = new HashSet<Integer>();
        while (!modelEventQ.isEmpty()) {
            event = modelEventQ.poll();
            // An insert or delete drops the cache and all remaining events, since the rows may
            // have shifted.
            if (event.getType() != TableModelEvent.UPDATE) {
                useCache = false;
                cachedCellWidths.clear();
                modelEventQ.clear();
                continue;
            }
            int minRow = event.getFirstRow();
            int maxRow = event.getLastRow();
            // A whole-table update reports lastRow as Integer.MAX_VALUE and a structure change
            // reports HEADER_ROW, so both always land here.
            if (minRow > rows || maxRow > rows || minRow == TableModelEvent.HEADER_ROW) {
                useCache = false;
                cachedCellWidths.clear();
                modelEventQ.clear();
                continue;
            }
            // Collects every updated row index; for example, an update of rows 3 to 5 adds 3, 4
            // and 5.
            for (i = minRow; i <= maxRow; i++) {
                changedRows.add(i);
            }
        }

        if (useCache) {
            // A cache whose shape no longer matches the table is rebuilt with every cell unknown;
            // otherwise only the changed rows are marked unknown.
            if (cachedCellWidths.size() == 0 || cachedCellWidths.size() != cols || cachedCellWidths.get(0).size() != rows) {
                cachedCellWidths.clear();
                ArrayList<Integer> rowList;
                for (int column = 0; column < cols; column++) {
                    rowList = new ArrayList<Integer>();
                    for (int row = 0; row < rows; row++) {
                        rowList.add(WIDTH_UNKNOWN);
                    }
                    cachedCellWidths.add(rowList);
                }
            } else {
                ArrayList<Integer> rowList;
                for (int column = 0; column < cols; column++) {
                    rowList = cachedCellWidths.get(column);
                    for (int changedRow : changedRows) {
                        // Changed rows outside the cached range are ignored.
                        if (changedRow >= 0 && changedRow < rowList.size()) {
                            rowList.set(changedRow, WIDTH_UNKNOWN);
                        }
                    }
                }
            }
        }

        ArrayList<Integer> optimalColumnWidths = new ArrayList<Integer>();
        int totalPreferredWidth = 0;
        // Measures every column first; with the cache on, getColumnWidth fills in the unknown
        // entries as it goes.
        for (i = 0; i < cols; i++) {
            optimalColumnWidths.add(i, getColumnWidth(i));
            totalPreferredWidth += optimalColumnWidths.get(i);
        }

        final Container parent = getParent();

        // Only inside a viewport is the last column stretched to the visible width; elsewhere each
        // column gets exactly its measured width.
        if (parent != null && parent instanceof JViewport) {
            int viewableWidth = parent.getWidth();
            // When the content is narrower than the viewport, the last column absorbs the slack.
            // For example, with a viewport of 500, a total of 300, a last column of 100 and a
            // margin of 4, it becomes 500 - 300 + 100 - 8 = 292.
            if (totalPreferredWidth < viewableWidth) {
                // the last column takes up the remaining viewport width
                int finalColumn = 0;
                // With a single column, that column is the one stretched.
                if (cols > 1) {
                    finalColumn = cols - 1;
                    for (i = 0; i < finalColumn; i++) {
                        packColumn(i, optimalColumnWidths.get(i));
                    }
                }
                tableColumn = ((DefaultTableColumnModel)getColumnModel()).getColumn(finalColumn);
                int newWidth = viewableWidth - totalPreferredWidth + getColumnWidth(finalColumn) - 2 * columnMargin;
                if (tableColumn.getPreferredWidth() != newWidth) {
                    tableColumn.setPreferredWidth(newWidth);
                }
            } else {
                for (i = 0; i < cols; i++) {
                    packColumn(i, optimalColumnWidths.get(i));
                }
            }
        } else {
            for (i = 0; i < getColumnCount(); i++) {
                packColumn(i, optimalColumnWidths.get(i));
            }
        }

        // doLayout applies the new preferred widths; the flag keeps it from scheduling another
        // pack.
        packInProgress = true;
        doLayout();
        packInProgress = false;
    }

    private void packColumn(int column, int width) {
        TableColumn tableColumn = ((DefaultTableColumnModel)getColumnModel()).getColumn(column);
        if (tableColumn.getPreferredWidth() != width) tableColumn.setPreferredWidth(width);
    }

    /**
     * Returns the larger of the header's preferred width and the widest cell's preferred width,
     * plus columnMargin on each side. For example, a header of 60 and a widest cell of 80 with
     * margin 4 give 88. Cells are measured as unselected and unfocused.
     */
    private int getColumnWidth(int column) {
        TableColumn tableColumn = ((DefaultTableColumnModel)getColumnModel()).getColumn(column);
        TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();
        if (headerRenderer == null) {
            headerRenderer = getTableHeader().getDefaultRenderer();
        }
        Component header = headerRenderer.getTableCellRendererComponent(this, tableColumn.getHeaderValue(), false, false, 0, column);
        int width = header.getPreferredSize().width;
        int maxCellWidth = 0;
        int rows = getRowCount();
        TableCellRenderer r;
        int cellWidth;
        if (useCache) {
            ArrayList<Integer> rowList = cachedCellWidths.get(column);
            // With the cache on, only unknown entries are rendered and measured, and each result
            // is stored back; rows past the end of the cached list are not measured.
            for (int row = 0; row < rows && row < rowList.size(); row++) {
                cellWidth = rowList.get(row);
                if (cellWidth == WIDTH_UNKNOWN) {
                    r = getCellRenderer(row, column);
                    Component c = r.getTableCellRendererComponent(this, getValueAt(row, column), false, false, row, column);
                    cellWidth = c.getPreferredSize().width;
                    rowList.set(row, cellWidth);
                }
                maxCellWidth = Math.max(maxCellWidth, cellWidth);
            }
        } else {
            for (int row = 0; row < rows; row++) {
                r = getCellRenderer(row, column);
                Component c = r.getTableCellRendererComponent(this, getValueAt(row, column), false, false, row, column);
                maxCellWidth = Math.max(maxCellWidth, c.getPreferredSize().width);
            }
        }
        return Math.max(width, maxCellWidth) + 2 * columnMargin;
    }

    /**
     * Builds plain text: a header line, a line of dashes under each header, then one line per row,
     * each ending in CR LF. Each column is as wide as its longest HTML-stripped header or value
     * plus 2, and every cell is followed by the separator. For example, header 'Name' with longest
     * value 'Alice' gives a width of 7, so 'Name' is followed by three spaces.
     */
    public String toFormattedString(char separator) {
        //Compute the column width by inspecting the value of every cell in every row
        StringBuilder buffer = new StringBuilder();
        int[] columnWidths = new int[getColumnCount()];
        for (int column = 0; column < getColumnCount(); column++) {
            String header = StringUtil.stripHtml(getColumnName(column));

            columnWidths[column] = header.length();
            for (int j = 0; j < getRowCount(); j++) {
                Object value = getValueAt(j, column);
                String string;
                // A null value counts and prints as empty text.
                if (value == null) string = "";
                else string = StringUtil.stripHtml(String.valueOf(value));

                if (string.length() > columnWidths[column])
                    columnWidths[column] = string.length();
            }
            columnWidths[column] += 2; //Compensate for spaces between columns

            buffer.append(header);
            buffer.append(StringUtil.spaces(columnWidths[column] - header.length()));
            buffer.append(separator);
        }
        buffer.append("\r\n");
        //Display the separator characters between the header and body
        for (int column = 0; column < getColumnCount(); column++) {
            final String header = StringUtil.stripHtml(getColumnName(column));
            // The dashes match the header's length, and spaces pad them out to the column width.
            buffer.append(StringUtil.fill('-', header.length()));
            buffer.append(StringUtil.spaces(columnWidths[column] - header.length()));
            buffer.append(separator);
        }
        buffer.append("\r\n");
        for (int i = 0; i < getRowCount(); i++) {
            for (int j = 0; j < getColumnCount(); j++) {
                Object object = getValueAt(i, j);
                String value;
                if (object == null) value = "";
                else value = StringUtil.stripHtml(String.valueOf(object));

                buffer.append(value);

                //Compensate for space between the columns in formatting display
                buffer.append(StringUtil.spaces(columnWidths[j] - value.length()));
                buffer.append(separator);
            }
            buffer.append("\r\n");
        }
        return buffer.toString();
    }

    private class ResizeMonitor extends HierarchyBoundsAdapter {

        public void ancestorResized(HierarchyEvent e) {
            // Each ancestor resize asks for a pack, and the timer merges a run of them into one.
            maybePack();
        }
    }

    private class ChangeCoalesce implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // The timer is stopped under the same lock that maybePack uses, before the pack runs.
            synchronized (ExtendedTable.this) {
                changeCoalesceTimer.stop();
            }
            packAllColumns();
        }
    }
}
