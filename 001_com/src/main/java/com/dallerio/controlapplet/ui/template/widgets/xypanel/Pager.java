/*
 * Shows a router button group as a fixed grid split into pages, with a horizontal scroll bar for
 * choosing the page. compact() rebuilds visibleButtons from the group's mapped buttons using a
 * case-insensitive name filter and then calls display(). display() works out the page count and
 * sizes, rebuilds the child panels and hands off to displayPage(), which places one page's slice
 * of buttons. Group events arrive through ButtonListener and trigger recompaction, with usage
 * changes coalesced by a one-shot Swing timer. ShortcutButton offers a jump to the page holding
 * the last selected button while another page is shown.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EtchedBorder;

public class Pager extends JPanel
{
    /**
     * Delay in milliseconds before a coalesced compaction runs, used as the one-shot timer's
     * initial delay.
     */
    protected static final int COALESCE_PERIOD = 1000;
    
    /**
     * Lower bound in pixels on the page width, applied even when the grid itself is narrower.
     */
    protected final int MIN_WIDTH = 200;
    /**
     * Added to the panel height on every display() call, whether or not a page selector is added.
     */
    protected int pageSelectorHeight = 42;
    
    protected int pageCount;
    protected int componentsPerPage;
    protected int componentCount;
    protected int componentWidth;
    protected int componentHeight;
    protected int pageWidth;
    protected int pageHeight;
    /**
     * One-based current page, kept across display() rebuilds and set back to 1 by setFilter().
     */
    protected int pageNumber = 1;
    
    protected Collection<RouterButton> buttons;
    /**
     * Filtered buttons in group order; page n is the slice starting at componentsPerPage * (n -
     * 1).
     */
    protected ArrayList<RouterButton> visibleButtons = new ArrayList<RouterButton>();
    protected Dimension gridsize;
    protected int hgap;
    protected int vgap;
    protected JPanel buttonPanel;
    protected JLabel currentPageLabel;
    protected PageSelector pageSelector;
    protected ShortcutButton shortcut;
    protected ButtonListener buttonListener = new ButtonListener();
    protected boolean suppressShortcut = false;
    protected boolean autoScrollToSelected = false;
    
    protected RouterButtonGroup buttonGroup;
    /**
     * Added to button indices in page labels: 0 for a one-based group and 1 otherwise, so index 0
     * is shown as 1.
     */
    protected int indexOffset;
    
    protected String filter = "";
    protected FilterType filterType = FilterType.CONTAINS;
    
    protected String title;
    
    protected Timer compactCoalesceTimer;
    
    public Pager(RouterButtonGroup grp, Dimension gridsize, int hgap, int vgap, String title)
    {
        buttonGroup = grp;
        this.title = title;
        this.buttons = grp.getMappedButtons();
        // Timer delay is 0 here; maybeCompact() sets the real initial delay before each start.
        compactCoalesceTimer = new Timer(0, new CompactAction());
        
        componentWidth = grp.getButtonSize().width;
        componentHeight = grp.getButtonSize().height;
        
        indexOffset = grp.isOneBased() ? 0 : 1;
        
        grp.addGroupListener(buttonListener);
        
        // Passes the field's initial value (false), so the shortcut is not suppressed at
        // construction.
        initialize(gridsize, hgap, vgap, suppressShortcut);
    }

    public void initialize(Dimension gridsize, int hgap, int vgap, boolean suppressShortcut)
    {
        this.gridsize = new Dimension(gridsize);
        this.componentsPerPage = gridsize.width * gridsize.height;
        this.hgap = hgap;
        this.vgap = vgap;
        
        this.suppressShortcut = suppressShortcut;

        setLayout(null);
        setOpaque(false);
        // The shortcut must exist before compact(), because displayPage() calls shortcut.reset();
        // each initialize() call replaces it.
        shortcut = new ShortcutButton();

        shortcut.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                pageSelector.selectPage(shortcut.getPage());
            }
        });

        compact();
    }
    
    /**
     * Used buttons with no channel name are always kept, and named ones must match the filter
     * case-insensitively as a prefix (STARTS) or substring (CONTAINS); an empty filter matches
     * every name. Unused buttons are kept only if they are BlankButtons.
     */
    private void compact()
    {
        visibleButtons.clear();
        
        for (RouterButton b : buttons)
        {
            if (b.isUsed())
            {
                if (b.getChannelName() == null)
                {
                    visibleButtons.add(b);
                }
                else
                {
                    if (filterType == FilterType.STARTS && b.getChannelName().toLowerCase().startsWith(filter.toLowerCase()))
                    {
                        visibleButtons.add(b);
                    }
                    
                    if (filterType == FilterType.CONTAINS && b.getChannelName().toLowerCase().contains(filter.toLowerCase()))
                    {
                        visibleButtons.add(b);
                    }
                }
            }
            else if (b instanceof BlankButton)
            {
                visibleButtons.add(b);
            }
        }
        
        display();
    }
    
    /**
     * If the timer is already running, further calls do not restart it, so a burst of requests
     * compacts once, one second after the first request. Synchronized with the stop in
     * CompactAction.
     */
    private synchronized void maybeCompact()
    {
        if (!compactCoalesceTimer.isRunning())
        {
            compactCoalesceTimer.setRepeats(false);
            compactCoalesceTimer.setInitialDelay(COALESCE_PERIOD);
            compactCoalesceTimer.start();
        }
    }

    /**
     * Filtering is unchanged, so only display() runs to recompute pages; a copy of the Dimension
     * is stored.
     */
    public void setGridSize(Dimension gridsize)
    {
        if (this.gridsize.equals(gridsize))
        {
            return;
        }

        this.gridsize = new Dimension(gridsize);
        componentsPerPage = gridsize.width * gridsize.height;

        display();
    }

    public void setGridGap(int hgap, int vgap)
    {
        if (this.hgap == hgap && this.vgap == vgap)
        {
            return;
        }

        this.hgap = hgap;
        this.vgap = vgap;
        
        display();
    }

    public void setSuppressShortcut(boolean suppressShortcut)
    {
        this.suppressShortcut = suppressShortcut;

        shortcut.maybeDisplayShortcut();
    }
    
    public void setAutoScrollToSelected(boolean autoScrollToSelected)
    {
        this.autoScrollToSelected = autoScrollToSelected;
    }

    /**
     * Resets to page 1 because the old page may no longer exist in the new filtered list.
     */
    public void setFilter(String filter, FilterType filterType)
    {
        this.filter = filter;
        this.filterType = filterType;
        
        pageNumber = 1;
        
        compact();
    }

    /**
     * Rebuilds the button panel, label and selector from scratch, then shows pageNumber and moves
     * the scroll bar to it.
     */
    private void display()
    {
        removeAll();

        buttonPanel = new JPanel(null, false);
        buttonPanel.setOpaque(false);
        add(buttonPanel);

        currentPageLabel = new JLabel("", SwingConstants.CENTER);
        currentPageLabel.setOpaque(true);
        currentPageLabel.setBorder(new EtchedBorder(EtchedBorder.RAISED));
        currentPageLabel.setBackground(new Color(232,232,232));
        currentPageLabel.setForeground(new Color(40,40,40));

        componentCount = visibleButtons.size();

        // Ceiling division: 10 buttons with a 3x2 grid (6 per page) gives 1 + 1 = 2 pages. An
        // empty list still counts as one page.
        if (componentCount > 0)
        {
            pageCount = componentCount / componentsPerPage;
            pageCount += componentCount % componentsPerPage > 0 ? 1 : 0;
        }
        else
        {
            pageCount = 1;
        }

        // For example, 4 columns of 40 pixels with hgap 5 give 160 + 15 = 175, which is then
        // raised to MIN_WIDTH.
        pageWidth = gridsize.width * componentWidth + (gridsize.width - 1) * hgap;

        pageWidth = pageWidth > MIN_WIDTH ? pageWidth : MIN_WIDTH;

        pageHeight = gridsize.height * componentHeight + (gridsize.height - 1) * vgap;
        
        // On a single page the height shrinks to the rows actually used: 5 buttons in 4 columns
        // give 1 + 1 = 2 rows.
        if (pageCount == 1)
        {
            int rows = (componentCount / gridsize.width) + (componentCount % gridsize.width > 0 ? 1 : 0);
            
            if (rows < gridsize.height)
            {
                pageHeight = (rows * componentHeight) + ((rows - 1) * vgap);
            }
        }
        
        buttonPanel.setSize(pageWidth, pageHeight);
        buttonPanel.repaint();

        if (pageCount > 1)
        {
            // The selector sits one pixel below the button panel and is created only when there is
            // more than one page.
            pageSelector = new PageSelector(new Point(0, pageHeight + 1), new Dimension(pageWidth, pageSelectorHeight));
            add(pageSelector);
        }

        pageHeight += pageSelectorHeight;
        setSize(pageWidth, pageHeight);

        repaint();

        displayPage(pageNumber);

        if (pageCount > 1)
        {
            // The scroll bar listener skips displayPage() when the value already equals
            // pageNumber, so the page is not laid out twice.
            pageSelector.selectPage(pageNumber);
        }
    }

    /**
     * Only the upper bound is checked: a page beyond pageCount, for example after filtering
     * shrinks three pages to one, falls back to page 1.
     */
    private void displayPage(int pageNo)
    {
        if (pageNo > pageCount)
        {
            pageNo = 1;
        }

        pageNumber = pageNo;

        buttonPanel.removeAll();

        // With no visible buttons the label shows the title alone and no grid is laid out.
        if (visibleButtons.size() == 0)
        {
            currentPageLabel.setText(title);
            FontMetrics fm = getFontMetrics(currentPageLabel.getFont());
            currentPageLabel.setSize(fm.stringWidth(currentPageLabel.getText()) + 20, 18);
            currentPageLabel.repaint();

            buttonPanel.revalidate();
            buttonPanel.repaint();

            shortcut.reset();

            return;
        }

        // Page 2 with 6 per page gives indices 6 to 11, clipped to 9 when only 10 buttons are
        // visible.
        int startIndex = componentsPerPage * (pageNo - 1);
        int endIndex = (startIndex + componentsPerPage) - 1;
        endIndex = endIndex < visibleButtons.size() ? endIndex : visibleButtons.size() - 1;
        
        // The label shows the group indices of the first and last buttons on the page, not list
        // positions, so filtered gaps are reflected in the range.
        int sourceFrom = visibleButtons.get(startIndex).getIndex();
        int sourceTo = visibleButtons.get(endIndex).getIndex();

        sourceFrom += indexOffset;
        sourceTo += indexOffset;

        currentPageLabel.setText(title + " " + sourceFrom + " - " + sourceTo);
        FontMetrics fm = getFontMetrics(currentPageLabel.getFont());
        currentPageLabel.setSize(fm.stringWidth(currentPageLabel.getText()) + 20, 18);
        currentPageLabel.repaint();

        // Fills the grid row by row; each position uses the placed component's own width and
        // height plus the gap.
        for (int j = 0; j < gridsize.height; j++)
        {
            for (int k = 0; k < gridsize.width; k++)
            {
                Component br = null;

                // Cells past the last button get invisible DummyButtons of the current button
                // size.
                if (startIndex > endIndex)
                {
                    br = new DummyButton(componentWidth, componentHeight);
                    br.setVisible(false);
                }
                else
                {
                    br = visibleButtons.get(startIndex);
                }

                br.setLocation(k * (br.getWidth() + hgap), j * (br.getHeight() + vgap));

                buttonPanel.add(br);

                startIndex++;
            }
        }

        buttonPanel.revalidate();
        buttonPanel.repaint();

        // Recomputes the shortcut's page against the new list and its visibility for the new
        // pageNumber.
        shortcut.reset();
    }
    
    public void refresh()
    {
        buttons = buttonGroup.getMappedButtons();
        compact();
    }

    /**
     * Receives the group's events and keeps the pager in step with selection, usage, additions and
     * button size.
     */
    private class ButtonListener extends RouterGroupAdapter
    {
        public void selected(RouterButton b)
        {
            shortcut.setIndex(b);

            if (pageSelector != null)
            {
                // With auto-scroll on, the selector first moves to the selected button's page (0
                // means not visible) and compact() then rebuilds on that page.
                if (autoScrollToSelected)
                {
                    if (shortcut.getPage() != 0)
                    {
                        pageSelector.selectPage(shortcut.getPage());
                    }
                    compact();
                }
            }
        }

        /**
         * Usage changes go through the coalescing timer instead of compacting at once.
         */
        public void used(RouterButton b, boolean used)
        {
            buttons = buttonGroup.getMappedButtons();
            maybeCompact();
        }

        public void added(RouterButton b)
        {
            buttons = buttonGroup.getMappedButtons();
            compact();
        }
        
        /**
         * The new size drives page dimensions and dummy cells on the next compaction.
         */
        public void buttonsResized(Dimension s)
        {
            componentWidth = s.width;
            componentHeight = s.height;
            
            compact();
        }
    };

    /**
     * Remembers the last selected router button and the one-based page holding it in
     * visibleButtons, with 0 meaning none.
     */
    private class ShortcutButton extends JButton
    {
        RouterButton b;
        int page = 0;

        private ShortcutButton()
        {
            setBackground(Color.WHITE);
        }

        public int getPage()
        {
            return page;
        }

        /**
         * Identity search through visibleButtons. Index 13 with 6 per page gives page 13 / 6 + 1 =
         * 3, and the text shows that page's index range as the page label does. A null or
         * filtered-out button sets page to 0.
         */
        public void setIndex(RouterButton b)
        {
            this.b = b;

            if (b != null)
            {
                int index = -1;
                
                for (int i = 0; i < visibleButtons.size(); i++)
                {
                    if (visibleButtons.get(i) == b)
                    {
                        index = i;
                        break;
                    }
                }
                
                if (index == -1)
                {
                    page = 0;
                }
                else
                {
                    page = index / componentsPerPage + 1;
                    
                    int startIndex = componentsPerPage * (page - 1);
                    int endIndex = (startIndex + componentsPerPage) - 1;
                    endIndex = endIndex < visibleButtons.size() ? endIndex : visibleButtons.size() - 1;

                    int sourceFrom = visibleButtons.get(startIndex).getIndex();
                    int sourceTo = visibleButtons.get(endIndex).getIndex();

                    sourceFrom += indexOffset;
                    sourceTo += indexOffset;

                    setText(title + " " + sourceFrom + " - " + sourceTo);
                    FontMetrics fm = getFontMetrics(shortcut.getFont());
                    shortcut.setSize(fm.stringWidth(getText()) + 20, 20);
                }
            }
            else
            {
                page = 0;
            }

            maybeDisplayShortcut();
        }

        /**
         * Recomputes with the remembered button, for use after the visible list or the current
         * page changes.
         */
        public void reset()
        {
            setIndex(b);
        }

        /**
         * Shown only when a selector exists, there are at least two pages, the remembered button
         * is visible, shortcuts are not suppressed, and its page differs from the current one.
         */
        public void maybeDisplayShortcut()
        {
            if (pageSelector == null)
            {
                return;
            }

            if (pageCount >= 2 && page != 0 && !suppressShortcut)
            {
                setVisible(page != pageNumber);
            }
            else
            {
                setVisible(false);
            }

            repaint();

            pageSelector.revalidate();
            pageSelector.repaint();
        }
    }
    
    /**
     * Runs when the coalescing timer fires. The stop is done under the Pager lock, pairing with
     * maybeCompact(), and compact() runs outside the lock.
     */
    private class CompactAction implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            synchronized (Pager.this)
            {
                compactCoalesceTimer.stop();
            }
            compact();
        }
    }

    /**
     * Holds the scroll bar plus the shared page label and shortcut button, laid out absolutely
     * below the button grid.
     */
    protected class PageSelector extends JPanel
    {
        private JScrollBar scrollBar;

        protected PageSelector(Point location, Dimension size)
        {
            super(null, false);

            setOpaque(false);
            setLocation(location);
            setSize(size);

            scrollBar = new JScrollBar(SwingConstants.HORIZONTAL);
            scrollBar.setDoubleBuffered(false);
            // Value 1, extent 1, min 1, max pageCount + 1, so the value runs from 1 to pageCount:
            // with 3 pages, max 4 allows values 1 to 3.
            scrollBar.setModel(new DefaultBoundedRangeModel(1, 1, 1, pageCount + 1));
            scrollBar.setUnitIncrement(1);
            scrollBar.setLocation(0, 0);
            scrollBar.setSize(size.width, 16);
            scrollBar.addAdjustmentListener(new AdjustmentListener()
            {
                public void adjustmentValueChanged(AdjustmentEvent e)
                {
                    if (e.getValue() != pageNumber)
                    {
                        displayPage(e.getValue());
                    }
                }
            });
            add(scrollBar);

            // The label and shortcut are Pager fields placed just below the 16-pixel scroll bar;
            // the shortcut stays hidden until maybeDisplayShortcut() decides.
            currentPageLabel.setLocation(0, 17);
            add(currentPageLabel);

            shortcut.setLocation(140, 17);
            shortcut.setVisible(false);
            add(shortcut);

            repaint();
        }

        protected void selectPage(int page)
        {
            scrollBar.setValue(page);
        }
    }
    
}
