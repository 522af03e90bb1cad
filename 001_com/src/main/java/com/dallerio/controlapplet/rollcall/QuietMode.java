/*
 * Puts supported gateways into quiet mode with a reference count per gateway address, so
 * overlapping users share one session. The first start for an address sets numeric value 0x4318 to
 * 1 and starts a timer that sets 0x4319 to 1 every 10 seconds; the stop that brings the count back
 * to zero cancels that timer and sets 0x4318 to 0. start and stop are synchronized on the one
 * shared instance, and each start is meant to be matched by one stop.
 */
package com.dallerio.controlapplet.rollcall;

import com.dallerio.controlapplet.rollcall.clients.BlindControlClient;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Used to put gateways into quiet mode.
 */
public class QuietMode {
    private static Logger logger = Logger.getLogger(QuietMode.class);

    private static QuietMode instance = new QuietMode();
    /**
     * Active start calls per gateway address; entries are never removed, only brought back to
     * zero.
     */
    private HashMap<String, Integer> refCounts;
    /**
     * Confirmation timer per address, set to null rather than removed when the count reaches zero.
     */
    private HashMap<String, Timer> confirmTimers;

    public static QuietMode getInstance() {
        return instance;
    }

    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    private QuietMode() {
        refCounts = new HashMap<String, Integer>();
        confirmTimers = new HashMap<String, Timer>();
    }

    /**
     * Support depends only on this fixed list of unit IDs; for any other unit start does nothing
     * and stop then finds no count for its address.
     */
    private boolean gatewaySupportsQuietMode(String unitID) {
        //Known unit IDs that support quiet mode...        
        return unitID.equals("441") ||
               unitID.equals("442") ||
               unitID.equals("443") ||
               unitID.equals("444") ||
               unitID.equals("445") ||
               unitID.equals("429") ||
               unitID.equals("475");
    }

    public synchronized void start(RollCallElement unit) {
        if (unit == null) return;
        if (!gatewaySupportsQuietMode(unit.getUnitID())) return;

        logger.info("QuietMode::start: "+unit);

        if (!refCounts.containsKey(unit.getAddress())) {
            refCounts.put(unit.getAddress(), 0);
        }

        int refCount = refCounts.get(unit.getAddress());
        if (refCount == 0) {
            //We only need to do anything on the first call...
            try {
                // If this write fails with a network error the count still rises but no timer is
                // stored, so the matching stop lowers the count without writing 0; an interrupt
                // returns before the count rises.
                BlindControlClient.setNumericValue(unit.getJAddress(), 0x4318, 1);

                Timer t = new Timer("tConfirmQuietMode");
                // First confirmation after 10 s, then every 10 s until stop cancels the timer.
                t.schedule(new ConfirmTask(unit), 10000, 10000);
                confirmTimers.put(unit.getAddress(), t);
            } catch (NetworkException ex) {
                logger.error("Failed to set gateway into quiet mode: "+ex.getMessage());
            } catch (InterruptedException intex) {
                return;
            }
        }

        refCounts.put(unit.getAddress(), ++refCount);
    }

    public synchronized void stop(RollCallElement unit) {
        logger.info("QuietMode::stop: "+unit);

        if (unit == null) return;
        if (!refCounts.containsKey(unit.getAddress())) return;

        int refCount = refCounts.get(unit.getAddress());
        // A zero count means more stops than starts, so the extra stop is ignored.
        if (refCount == 0) return;
        Timer t = confirmTimers.get(unit.getAddress());

        refCounts.put(unit.getAddress(), --refCount);
        if ((refCount == 0) && (t != null)) {
            //Stop confirming and release quiet mode without waiting for an echo.
            t.cancel();
            confirmTimers.put(unit.getAddress(), null);
            try {
                BlindControlClient.setNumericValue(unit.getJAddress(), 0x4318, 0);
            } catch (NetworkException ex) {
                logger.error("Failed to take throttle out of quiet mode: "+ex.getMessage());
            } catch (InterruptedException ex) {
                //do nothing...
            }
        }
    }
    
    private class ConfirmTask extends TimerTask {
        private RollCallElement unit;

        private ConfirmTask(RollCallElement unit) {
            this.unit = unit;
        }

        public void run() {
            try {
                //Periodically confirm quiet mode; no echo is checked.
                BlindControlClient.setNumericValue(unit.getJAddress(), 0x4319, 1);
            } catch (NetworkException ex) {
                logger.error("Failed to confirm throttle's quiet mode: "+ex.getMessage());
            } catch (InterruptedException ex) {
                // An interrupted write ends only this repeating task; the count and timer entry
                // stay until stop.
                this.cancel();
            }
        }
    }
}
