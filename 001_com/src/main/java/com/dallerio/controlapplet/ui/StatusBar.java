/*
 * Builds a horizontal status strip with a network-status label and three 256×20 gauges: packets
 * per second, bytes per second and used heap. The packet and byte gauges share one slot and swap
 * places on a double-click. setActive(true) starts a one-second Timer whose UpdateDisplay task
 * reads packet and byte counts from JRPDLL into fields of the outer class, then queues a repaint
 * of every gauge on the Swing event thread. Each gauge reads those fields, or the runtime's memory
 * figures, at paint time and fills a gradient bar whose width follows the value, with the number
 * drawn on top.
 */
package com.dallerio.controlapplet.ui;

import com.dallerio.rollcall.jrpclassset.JRPDLL;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.plaf.PanelUI;

/**
 * This JPanel displays network connectivity status, network activity (bytes
 * or packets received per second), and memory usage (used_heap / max_heap).
 * 
 */
public class StatusBar extends JPanel
{
    /**
     * Refresh period in milliseconds for UpdateDisplay, so the counts are sampled once per second.
     */
    private static final int FREQUENCY = 1000;
    /**
     * Fixed pixel width of every gauge; also the full-scale width that HEAP_SCALER maps the
     * maximum heap onto.
     */
    private static final int DEFAULT_WIDTH = 256;
    private static final int MB_DIVISOR = 1024 * 1024;
    /**
     * Maximum heap in whole megabytes, truncated; for example 536,870,912 bytes gives 512.
     */
    private static final int MAXIMUM_HEAPSIZE =
        (int)(Runtime.getRuntime().maxMemory() / MB_DIVISOR);
    /**
     * Pixels per megabyte of heap: with a 512 MB maximum this is 256/512 = 0.5, so 200 MB in use
     * draws a 100-pixel bar.
     */
    private static final BigDecimal HEAP_SCALER =
        new BigDecimal((double)DEFAULT_WIDTH/MAXIMUM_HEAPSIZE);
    private JLabel statusLabel;
    /**
     * Occupies the shared activity slot at start; BandwidthMonitor replaces it on a double-click.
     */
    private ActivityMonitor activity;
    /**
     * Created here but not added to any panel; it only appears after ActivityMonitor is
     * double-clicked.
     */
    private BandwidthMonitor bandwidth;
    private HeapTracker heapTracker;
    private JPanel activityPanel;
    private Timer timer;
    /**
     * Latest counts, written by the timer thread in UpdateDisplay and read on the event thread
     * when the gauges paint; both stay 0 until the first tick.
     */
    private int packetsReceived;
    private int bytesReceived;
    private JRPDLL jrpDll;
    /**
     * Queried for total and free memory on each HeapTracker paint.
     */
    private Runtime runtime = Runtime.getRuntime();

    public StatusBar()
    {
        super();

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

        // Left section: a fixed caption, the status text set by setNetworkStatus, and an 8-pixel
        // spacer.
        JPanel panel = new JPanel();
        panel.add(new JLabel(" Network Status:  "));

        statusLabel = new JLabel();
        statusLabel.setForeground(UIManager.getColor("snell.statusbar.foreground.color"));
        panel.add(statusLabel);

        JPanel spacer = new JPanel();
        spacer.setPreferredSize(new Dimension(8, 20));
        spacer.setMinimumSize(new Dimension(8, 20));
        spacer.setMaximumSize(new Dimension(8, 20));
        panel.add(spacer);

        add(panel);

        activity = new ActivityMonitor();
        // Preferred, minimum and maximum sizes are all pinned, so BoxLayout keeps each gauge at
        // exactly 256×20.
        activity.setPreferredSize(new Dimension(DEFAULT_WIDTH, 20));
        activity.setMinimumSize(new Dimension(DEFAULT_WIDTH, 20));
        activity.setMaximumSize(new Dimension(DEFAULT_WIDTH, 20));

        // Kept as a field because the double-click handlers in both monitors swap the gauge inside
        // it.
        activityPanel = new JPanel();
        activityPanel.add(new JLabel(" Network Activity:  "));
        activityPanel.add(activity);
        add(activityPanel);

        bandwidth = new BandwidthMonitor();
        bandwidth.setPreferredSize(new Dimension(DEFAULT_WIDTH, 20));
        bandwidth.setMinimumSize(new Dimension(DEFAULT_WIDTH, 20));
        bandwidth.setMaximumSize(new Dimension(DEFAULT_WIDTH, 20));

        JPanel heapPanel = new JPanel();
        heapTracker = new HeapTracker();
        heapTracker.setPreferredSize(new Dimension(DEFAULT_WIDTH, 20));
        heapTracker.setMinimumSize(new Dimension(DEFAULT_WIDTH, 20));
        heapTracker.setMaximumSize(new Dimension(DEFAULT_WIDTH, 20));
        heapPanel.add(new JLabel(" Memory Use:  "));
        heapPanel.add(heapTracker);
        add(heapPanel);

        // Get JRPDLL Reference:
        jrpDll = JRPDLL.getRPDLL();
    }

    /// <summary>
    ///    Updates component user interface settings.
    /// </summary>
    public void setUI(PanelUI ui)
    {
        super.setUI(ui);
        // JPanel's constructor calls updateUI, and so this method, before statusLabel is assigned;
        // the null check skips the label then, while later look-and-feel changes re-read its
        // color.
        if (statusLabel != null)
        {
            statusLabel.setForeground(UIManager.getColor("snell.statusbar.foreground.color"));
        }
    }

    /**
     * Stops any running timer before starting a new one, so repeated calls with true never leave
     * two timers ticking; false only stops the updates.
     */
    public void setActive(boolean isActive)
    {
        if (timer != null)
        {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (isActive)
        {
            timer = new Timer("tNetworkActivity");
            // The first sample runs immediately (delay 0), then every FREQUENCY ms.
            timer.schedule(new UpdateDisplay(), 0, FREQUENCY);
        }
    }

    public void setNetworkStatus(String status)
    {
        statusLabel.setText(status);
    }

    /**
     * Groups digits in threes using the default locale, e.g. 1234567 becomes 1,234,567.
     */
    private String formatLong(long l)
    {
        return String.valueOf(new DecimalFormat("##,###,###,###").format(l));
    }

    private class HeapTracker extends JLabel
    {
        public HeapTracker()
        {
            super();
            setOpaque(true);
            setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
            setToolTipText(formatLong(MAXIMUM_HEAPSIZE) + " MB Available");

            addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent e)
                {
                    // A double-click requests garbage collection; any drop in usage shows at the
                    // next one-second repaint.
                    if (e.getClickCount() == 2)
                    {
                        System.gc();
                    }
                }
            });
        }

        /// <summary>
        ///   This method is invoked when the component needs to be repainted.
        /// </summary>
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            Color color1 = UIManager.getColor("snell.statusbar.gradient1.color");
            Color color2 = UIManager.getColor("snell.statusbar.gradient2.color");
            // Without both gradient colors only the plain label is painted, with no bar and no
            // value text.
            if ((color1 == null) || (color2 == null))
            {
                return;
            }
            Graphics2D g2 = (Graphics2D)g;
            g2.setPaint(new GradientPaint(0, 0, color1, getWidth(), getHeight(), color2));
            // Used heap is committed memory minus free memory, truncated to whole megabytes.
            int usedMB = (int)((runtime.totalMemory() - runtime.freeMemory()) / MB_DIVISOR);
            int x = HEAP_SCALER.multiply(new BigDecimal(usedMB)).intValue();
            Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, x, getHeight());
            g2.fill(rect);
            g2.setPaint(UIManager.getColor("snell.statusbar.foreground.color"));
            // Baseline 14 sits inside the 20-pixel-high gauge; the x offset roughly centers the
            // short text.
            g2.drawString(formatLong(usedMB) + " MB", getWidth()/2 - 6, 14);
        }

        /**
         * Anchors the tooltip at the gauge's top-left corner instead of placing it near the mouse.
         */
        public Point getToolTipLocation(MouseEvent e)
        {
            return new Point(0, 0);
        }

    }

    private class BandwidthMonitor extends JLabel
    {
        public BandwidthMonitor()
        {
            super();
            setOpaque(true);
            setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
            setToolTipText("Bytes received per second");

            addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent e)
                {
                    if (e.getClickCount() == 2)
                    {
                        // Swaps the byte gauge back out for the packet gauge; updateUI re-applies
                        // the panel UI so the panel lays out and redraws with the other gauge.
                        activityPanel.remove(bandwidth);
                        activityPanel.add(activity);
                        StatusBar.this.updateUI();
                    }
                }
            });
        }

        /// <summary>
        ///   This method is invoked when the component needs to be repainted.
        /// </summary>
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            Color color1 = UIManager.getColor("snell.statusbar.gradient1.color");
            Color color2 = UIManager.getColor("snell.statusbar.gradient2.color");
            if ((color1 == null) || (color2 == null))
            {
                return;
            }
            Graphics2D g2 = (Graphics2D)g;
            g2.setPaint(new GradientPaint(0, 0, UIManager.getColor("snell.statusbar.gradient1.color"),
                                          getWidth(), getHeight(), UIManager.getColor("snell.statusbar.gradient2.color")));
            // One pixel per 100 bytes/sec: 12,800 fills half the 256-pixel gauge and 25,600 fills
            // it, and anything wider is clipped at the component edge.
            Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, bytesReceived/100, getHeight());
            g2.fill(rect);
            g2.setPaint(UIManager.getColor("snell.statusbar.foreground.color"));
            g2.drawString(Integer.toString(bytesReceived) + " bytes/sec", getWidth()/2 - 18, 14);
        }

        public Point getToolTipLocation(MouseEvent e)
        {
            return new Point(0, 0);
        }

    }

    private class ActivityMonitor extends JLabel
    {
        public ActivityMonitor()
        {
            super();
            setOpaque(true);
            setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
            setToolTipText("Packets received per second");

            addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent e)
                {
                    if (e.getClickCount() == 2)
                    {
                        // Mirror of the BandwidthMonitor handler: puts the byte gauge into the
                        // shared slot.
                        activityPanel.remove(activity);
                        activityPanel.add(bandwidth);
                        StatusBar.this.updateUI();
                    }
                }
            });
        }

        /// <summary>
        ///   This method is invoked when the component needs to be repainted.
        /// </summary>
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            Color color1 = UIManager.getColor("snell.statusbar.gradient1.color");
            Color color2 = UIManager.getColor("snell.statusbar.gradient2.color");
            if ((color1 == null) || (color2 == null))
            {
                return;
            }
            Graphics2D g2 = (Graphics2D)g;
            g2.setPaint(new GradientPaint(0, 0, UIManager.getColor("snell.statusbar.gradient1.color"),
                                          getWidth(), getHeight(), UIManager.getColor("snell.statusbar.gradient2.color")));
            // One pixel per packet/sec, so 256 packets/sec spans the full width.
            Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, packetsReceived, getHeight());
            g2.fill(rect);
            g2.setPaint(UIManager.getColor("snell.statusbar.foreground.color"));
            g2.drawString(Integer.toString(packetsReceived) + " pkt/sec", getWidth()/2 - 10, 14);
        }

        public Point getToolTipLocation(MouseEvent e)
        {
            return new Point(0, 0);
        }

    }

    /**
     * Runs on the timer's own thread: the JRPDLL calls happen there, and only the repaints are
     * handed to the event thread.
     */
    private class UpdateDisplay extends TimerTask
    {
        public void run()
        {
            packetsReceived = jrpDll.getPacketsReceived();
            bytesReceived = jrpDll.getBytesReceived();

            // repaint only schedules painting; each paintComponent later reads the values just
            // stored.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    heapTracker.repaint();
                    bandwidth.repaint();
                    activity.repaint();
                }
            });
        }
    }
}
