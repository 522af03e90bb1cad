/*
 * Helpers for RollCall units: a serial number fetch over a unit list, a serial number format
 * check, unit classification by node type or unit ID, address ordering, and tests for whether two
 * elements are the same physical unit. RedundancyChecker uses the same serial, unit ID, version
 * and port key as compareUnits to split a unit list into primary units and their duplicates.
 * getSerialNumbers shares count and cancel as static state with its worker threads and with
 * cancelGetSerialNumbers.
 */
package com.dallerio.controlapplet.rollcall;

import com.dallerio.controlapplet.common.ProgressTracker;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrpclassset.JRPDLL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.apache.log4j.Logger;

/** A class holding various RollCall utilities. */
public class RollCallUtils {
    public static Logger logger = Logger.getLogger(RollCallUtils.class);

    /**
     * Reset to zero at the start of each fetch run and raised after every fetch attempt by the
     * calling thread and by the module threads.
     */
    private static int count; // Progress count of fetched serial numbers.
    /**
     * Cleared when getSerialNumbers starts and set by cancelGetSerialNumbers; checked only before
     * each top-level unit, so module fetches already started run to the end.
     */
    private static boolean cancel;
    /**
     * Read only by isRealUnit: an element whose unit ID is in this set is not real.
     */
    private static HashSet<String> virtualUnits;

    static {
        //Unit IDs of virtual units, i.e. units that have no physical counterpart.
        virtualUnits = new HashSet<String>();
        virtualUnits.add("23");
        virtualUnits.add("184");
        virtualUnits.add("185");
        virtualUnits.add("186");
        virtualUnits.add("187");
        virtualUnits.add("303");
        virtualUnits.add("304");
        virtualUnits.add("305");
        virtualUnits.add("306");
        virtualUnits.add("341");
        virtualUnits.add("432");
        virtualUnits.add("433");
        virtualUnits.add("434");
        virtualUnits.add("435");
        virtualUnits.add("446");
        virtualUnits.add("448");
        virtualUnits.add("463");
        virtualUnits.add("467");
        virtualUnits.add("478");
        virtualUnits.add("479");
        virtualUnits.add("480");
        virtualUnits.add("481");
        virtualUnits.add("482");
        virtualUnits.add("483");
        virtualUnits.add("500");
        virtualUnits.add("501");
        virtualUnits.add("510");
        virtualUnits.add("511");
        virtualUnits.add("512");
        virtualUnits.add("550");
        virtualUnits.add("570");
        virtualUnits.add("586");
        virtualUnits.add("587");
    }


    
    /**
     * Gets the serial number of each top-level unit in turn, and of the modules
     * attached to each gateway using one thread per module.  This method
     * blocks until all the serial numbers have been fetched, or until the
     * operation is cancelled.
     *
     * @param units is the collection of units for which we wish to gather
     * serial numbers.
     */
    public static synchronized void getSerialNumbers(ArrayList<RollCallElement> units, ProgressTracker progressTracker) {
        logger.info("getSerialNumbers");

        cancel = false;

        // The set holds each top-level unit once, so three modules of one gateway lead to a single
        // fetch for that gateway; its iteration order, and so the fetch order, is not fixed.
        HashSet<RollCallElement> topLevel = new HashSet<RollCallElement>();
        HashMap<RollCallElement, ArrayList<RollCallElement>> modules = new HashMap<RollCallElement, ArrayList<RollCallElement>>();

        //Build a set of top-level units so that the serial number of each
        //unit is fetched only once, and group modules by their gateway.
        for (RollCallElement e: units) {
            if (isGateway(e)) {
                modules.put(e, new ArrayList<RollCallElement>());
                topLevel.add(e);
            }
            else if (isModule(e)) {
                // The parent is fetched as a top-level unit even if it is not in the list itself,
                // and gets a module list so the lookup below finds an entry.
                RollCallElement p = e.getParentUnit();
                if (!modules.containsKey(p)) {
                    modules.put(p, new ArrayList<RollCallElement>());
                }
                modules.get(p).add(e);
                topLevel.add(p);
            }
            else {
                topLevel.add(e);
            }
        }

        //Use a timeout of 1 with a single retry while fetching, then restore
        //the previous settings afterwards.
        int maxTimeout = JRPDLL.getRPDLL().getGlobalDefaultTimeoutTime();
        int maxRetry = JRPDLL.getRPDLL().getGlobalTimeoutRetrys();
        JRPDLL.getRPDLL().setGlobalDefaultTimeoutTime(1);
        JRPDLL.getRPDLL().setGlobalTimeoutRetrys(1);

        try {
            count = 0;

            for (final RollCallElement u: topLevel) {
                if (cancel) break;

                u.fetchSerialNumber();
                // Each fetch adds one, so a full run reports one step per top-level unit plus one
                // per module.
                progressTracker.updateProgress(++count); //we increase the count regardless...

                // Each node of this type in topLevel came from a branch above that created its
                // modules entry, so m is not null.
                if (u.getNodeType().equals("UnitModular")) {
                    final ArrayList<RollCallElement> m = modules.get(u);

                    if (m.size() != 0) {
                        // One party per module thread plus this thread: for three modules the
                        // barrier needs four arrivals, so this thread waits until all three
                        // fetches finish.
                        final CyclicBarrier barrier = new CyclicBarrier(m.size()+1);

                        for (final RollCallElement n: m) {
                            new Thread(new Runnable() {
                               public void run() {
                                    n.fetchSerialNumber();
                                    progressTracker.updateProgress(++count); //we increase the count regardless...

                                    try {
                                        // Awaits only after its fetch, so the barrier trips once
                                        // every module has been fetched.
                                        barrier.await();
                                    } catch (InterruptedException e) {
                                        logger.error("Failed to read serial number for "+n.getAddress()+"  "+e);
                                    } catch (BrokenBarrierException e) {
                                        logger.error("Failed to read serial number for "+n.getAddress()+"  "+e);
                                    }
                               }
                           }, "tGetSerial_"+n.getAddress()).start();
                        }

                        try {
                            barrier.await();
                        } catch (InterruptedException e) {
                            logger.error("Failed to read serial number for "+u.getAddress()+"  "+e);
                        } catch (BrokenBarrierException e) {
                            logger.error("Failed to read serial number for "+u.getAddress()+"  "+e);
                        }
                    }
                }
            }
        } finally {
            //Restore the original retry settings
            JRPDLL.getRPDLL().setGlobalDefaultTimeoutTime(maxTimeout);
            JRPDLL.getRPDLL().setGlobalTimeoutRetrys(maxRetry);
        }
    }

    public static void cancelGetSerialNumbers() {
        cancel = true;
    }

    /**
     * Accepts only printable ASCII (codes 32 to 126) with at most one letter and at least one
     * digit; spaces count as neither. A1234 and 12 34 pass, AB12 fails at its second letter, and
     * an empty or all-space string fails for lack of a digit.
     */
    public static boolean validateSerialNumber(String serialNumber) {
        if (serialNumber == null) {
            return false;
        }
        
        Character c;
        boolean val = false;
        boolean letterFound = false;
        for (int i = 0; i < serialNumber.length(); i++) {
        	c = serialNumber.charAt(i);
        	
            if (c >= 32 && c <= 126) {
            	if (c != 32) {
            		if (Character.isLetter(c)) {
            			if (letterFound) {
            				return false;
            			}
            			letterFound = true;
            		}
            		
                	if (Character.isDigit(c))
                		val = true;
            	}
            }
            else {
                return false;
            }
        }
        
        return val;
    }

    /**
     * Writes net and unit as decimal numbers with a fixed card field: net 1 and unit 10 give
     * 1:10:00.
     */
    public static String getGatewayAddress(RollCallElement e) {
        String net = String.valueOf(e.getJAddress().getNet());
        String unit = String.valueOf(e.getJAddress().getUnit());
        return net+":"+unit+":00";
    }

    public static boolean isRealUnit(RollCallElement o) {
        return !virtualUnits.contains(o.getUnitID());
    }

    public static boolean isModule(RollCallElement o) {
        return o.getNodeType().equals("Module");
    }

    public static boolean isGateway(RollCallElement o) {
        return o.getNodeType().equals("UnitModular");
    }

    /**
     * The same address is enough; otherwise unit ID and version must match and then either the
     * serial numbers match or, for two modules on the same port, their parent gateways pass this
     * same test.
     */
    public static boolean isSameUnit(RollCallElement first, RollCallElement second) {
        if ((first == null) || (second == null)) {
            return false;
        }

        if (first.getAddress().equals(second.getAddress())) {
            return true;
        }

        if (first.getUnitID().equals(second.getUnitID()) &&
                first.getUnitVersion().equals(second.getUnitVersion())) {

            //Compare the serial numbers
            if (first.compareSerialNumber(second.getSerialNumber())) {
                //the serial numbers were a match
                return true;
            }

            //Compare the modules
            if (isModule(first) && isModule(second)) {
                // Recurses on the parents, which returns false at once if either parent is null.
                if (first.getJAddress().getPort() == second.getJAddress().getPort()) {
                    //the physical port numbers match, so if they also have the same parent
                    //gateway then they are the same unit...

                    if (isSameUnit(first.getParentUnit(), second.getParentUnit())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Orders by net, then unit, then port, returning -1, 0 or 1.
     */
    public static int compareRollCallAddresses(JAddress d1, JAddress d2) {
        if (d1.getNet() > d2.getNet()) return 1;
        if (d1.getNet() < d2.getNet()) return -1;

        if (d1.getUnit() > d2.getUnit()) return 1;
        if (d1.getUnit() < d2.getUnit()) return -1;

        if (d1.getPort() > d2.getPort()) return 1;
        if (d1.getPort() < d2.getPort()) return -1;

        return 0;
    }

    /**
     * True only when both serial numbers pass validateSerialNumber and serial, unit ID, version
     * and port all match; units with an invalid serial number never match here.
     */
    public static boolean compareUnits(RollCallElement one, RollCallElement two) {
        String sn1 = one.getSerialNumber();
        String sn2 = two.getSerialNumber();
        if (validateSerialNumber(sn1) && validateSerialNumber(sn2)) {
            String s1 = sn1+"_"+one.getUnitID()+"_"+one.getUnitVersion()+"_"+one.getJAddress().getPort();
            String s2 = sn2+"_"+two.getUnitID()+"_"+two.getUnitVersion()+"_"+two.getJAddress().getPort();
            return s1.equals(s2);
        }

        return false;
    }

    /**
     * Parses each colon-separated field as hexadecimal and orders by net, unit, then card:
     * 01:0A:02 against 01:09:FF gives 1, since unit 10 is greater than 9.
     */
    public static int compareRollCallAddresses(String a1, String a2) {
        String[] d1 = a1.split(":");
        // An address without exactly three fields, or with a field that is not hex, makes the pair
        // compare as equal.
        if (d1.length != 3) return 0;

        String[] d2 = a2.split(":");
        if (d2.length != 3) return 0;

        int net1, unit1, card1, net2, unit2, card2;
        try {
            net1 = Integer.parseInt(d1[0], 16);
            unit1 = Integer.parseInt(d1[1], 16);
            card1 = Integer.parseInt(d1[2], 16);
            net2 = Integer.parseInt(d2[0], 16);
            unit2 = Integer.parseInt(d2[1], 16);
            card2 = Integer.parseInt(d2[2], 16);
        } catch (NumberFormatException e) {
            return 0;
        }

        if (net1 > net2) return 1;
        if (net1 < net2) return -1;
        if (unit1 > unit2) return 1;
        if (unit1 < unit2) return -1;
        if (card1 > card2) return 1;
        if (card1 < card2) return -1;

        return 0;
    }

    /**
     * Splits a unit list into primary units and their duplicates; call check, then read the
     * results, which are empty before check.
     */
    public static class RedundancyChecker {
        private ArrayList<RollCallElement> units;

        /**
         * Primary units in first-seen order, keyed by serial_unitID_version_port or by a
         * tempSerialN placeholder.
         */
        private LinkedHashMap<String, RollCallElement> uniqueUnits;
        /**
         * Modules without a valid serial number, keyed with their parent's serial number instead.
         */
        private LinkedHashMap<String, RollCallElement> modulesWithoutSerial;
        /**
         * First-seen unit mapped to the later units that share its key.
         */
        private LinkedHashMap<RollCallElement, ArrayList<RollCallElement>> duplicates;
        /**
         * A gateway at an address already seen is skipped entirely and ends up neither primary nor
         * duplicate.
         */
        private HashSet<String> gatewayAddresses;

        public RedundancyChecker(ArrayList<RollCallElement> units) {
            uniqueUnits = new LinkedHashMap<String, RollCallElement>();
            modulesWithoutSerial = new LinkedHashMap<String, RollCallElement>();
            duplicates = new LinkedHashMap<RollCallElement, ArrayList<RollCallElement>>();
            gatewayAddresses = new HashSet<String>();

            this.units = units;
        }

        public void check() {
            logger.info("RedundancyChecker::check");
            int num = 0;
            for (RollCallElement u: units) {
                if (isGateway(u)) {
                    //Discard any further instance of a gateway address already seen.
                    if (gatewayAddresses.contains(u.getAddress())) continue;
                    gatewayAddresses.add(u.getAddress());
                }

                boolean found = false;
                String sn = u.getSerialNumber();
                if (RollCallUtils.validateSerialNumber(sn)) {
                    // Serial 1234, unit ID 441, version 2 and port 3 give the key 1234_441_2_3.
                    String s = sn+"_"+u.getUnitID()+"_"+u.getUnitVersion()+"_"+u.getJAddress().getPort();
                    if (uniqueUnits.containsKey(s)) {
                        //This is a duplicate
                        RollCallElement other = uniqueUnits.get(s);
                        
                        if (!duplicates.containsKey(other)) {
                            duplicates.put(other, new ArrayList<RollCallElement>());
                        }
                        duplicates.get(other).add(u);
                        found = true;
                    }
                    else {
                        //unique so far
                        uniqueUnits.put(s, u);
                    }
                }
                else {
                    //No serial number, so see if it is a module
                    if (RollCallUtils.isModule(u) && (u.getParentUnit() != null)) {
                        // A module with no valid serial borrows its parent's, so two modules of
                        // one type on the same port of the same gateway are caught as duplicates.
                        sn = u.getParentUnit().getSerialNumber();
                        if (RollCallUtils.validateSerialNumber(sn)) {
                            String s = sn+"_"+u.getUnitID()+"_"+u.getUnitVersion()+"_"+u.getJAddress().getPort();
                            if (modulesWithoutSerial.containsKey(s)) {
                                //This is a duplicate
                                RollCallElement m = modulesWithoutSerial.get(s);
                                if (!duplicates.containsKey(m)) {
                                    duplicates.put(m, new ArrayList<RollCallElement>());
                                }
                                duplicates.get(m).add(u);
                                found = true;
                            }
                            else {
                                //unique so far
                                modulesWithoutSerial.put(s, u);
                            }
                        }
                    }

                    // Unmatched units, including the first module seen under a borrowed key,
                    // become primary under numbered keys tempSerial0, tempSerial1 and so on, which
                    // never collide.
                    if (!found) {
                        String s = "tempSerial"+String.valueOf(num);
                        num++;
                        uniqueUnits.put(s, u);
                    }
                }
            }
        }
        
        /**
         * A new list in first-seen order; changing it does not affect the checker.
         */
        public ArrayList<RollCallElement> getPrimaryUnits() {
            return new ArrayList<RollCallElement>(uniqueUnits.values());
        }
        
        /**
         * Returns the checker's own list when u has duplicates, else a new empty list; u must be
         * the first-seen unit, since later copies are not keys.
         */
        public ArrayList<RollCallElement> getDuplicateUnits(RollCallElement u) {
            if (duplicates.containsKey(u)) {
                return duplicates.get(u);
            }

            return new ArrayList<RollCallElement>();
        }
    }
}
