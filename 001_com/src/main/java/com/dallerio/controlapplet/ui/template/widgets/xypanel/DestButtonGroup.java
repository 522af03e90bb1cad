/*
 * Holds the destination buttons of a router panel in a map keyed by physical destination number,
 * either building all of them up front or creating each one on demand when it is first named.
 * Callers push router state into the group by index (names, routed source, protect, married,
 * used), and each setter quietly ignores indexes that have no button. The group relays changes to
 * its listeners through the inherited fire methods. A shared mouse listener turns a single left
 * click into a routing, renaming, protect-toggle or configure action, depending on the mode set
 * through setMode.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class DestButtonGroup extends RouterButtonGroup {

    /**
     * A TreeMap, so values() and getAllButtons() always iterate in ascending physical index order.
     */
    private TreeMap<Integer,DestButton> buttons;    // all dest buttons by physical key number

    /**
     * Null until setMode is called; while it is null, clicks match no mode and do nothing.
     */
    private DestButton.Mode mode;                   // the mode of all buttons

    private ClickListener clickListener = new ClickListener();

    public DestButtonGroup(final int inDestinations, final boolean oneBased, final Dimension buttonSize, final boolean withDefaults) {
        buttons = new TreeMap<Integer,DestButton>();

        // configure
        dynamicCreation = inDestinations == 0;
        this.oneBased = oneBased;
        this.buttonSize = buttonSize;

        if (dynamicCreation) {
            return;
        }

        // make all the destination buttons
        String ZEROES = "0000";
        // One-based numbering of 8 destinations gives keys 1..8; zero-based gives 0..7.
        int begin = oneBased ? 1 : 0;
        int end = oneBased ? inDestinations : inDestinations-1;
        for (int i = begin; i <= end; i++) {
            DestButton db;
            if (withDefaults) {
                String indexZero = String.valueOf(i);
                // Left-pads the index to four digits: for i = 7, "0000".substring(1) gives "000",
                // so the names become "m01d0007" and "m01s0007"; an index of five or more digits
                // makes substring throw.
                String padded = ZEROES.substring(indexZero.length());
                db = new DestButton("m01d" + padded + indexZero,"m01s" + padded + indexZero, i);
            }
            else {
                db = new DestButton("","",i);
            }
            db.setSize(buttonSize);
            db.setUsed(true);
            buttons.put(i,db);
            db.addMouseListener(clickListener);
        }
    }

    public void setFacilitator(Facilitator f) {
        facilitator = f;
    }

    /**
     * Adds a button only for dynamic creation; an index that already has a button is left
     * untouched, so no listener is attached twice.
     */
    private void addButton(int i, String name) {
        if (buttons.containsKey(Integer.valueOf(i))) {
            return;
        }
        DestButton db = new DestButton(name,i);
        db.setSize(buttonSize);
        db.setUsed(true);
        buttons.put(i,db);
        db.addMouseListener(clickListener);
        fireAdded(db);
    }

    public ArrayList<RouterButton> getAllButtons() {
        return new ArrayList<RouterButton>(buttons.values());
    }


    /**
     * In logical view, returns one entry per key position in key-position order, with a
     * BlankButton filling each position whose physical index is negative; a physical index that
     * has no button gives a null entry.
     */
    public ArrayList<RouterButton> getMappedButtons() {

        if (!logicalView) {
            return getAllButtons();
        }
        ArrayList<RouterButton> mapped = new ArrayList<RouterButton>();
        for (KeyPosition kp : keyPositions) {
            if (kp.physicalIndex < 0) {
                mapped.add(new BlankButton(kp.logicalIndex));
            }
            else {
                mapped.add(buttons.get(kp.physicalIndex));
            }
        }
        return mapped;

    }

    public DestButton getButton(int i) {
        return buttons.get(Integer.valueOf(i));
    }

    public DestButton.Mode getMode() {
        return mode;
    }

    /**
     * Remembers the mode for the click listener and pushes it to every existing button; buttons
     * added later by addButton do not receive it here.
     */
    public void setMode(DestButton.Mode m) {
        mode = m;
        Iterator<DestButton> it = buttons.values().iterator();
        while(it.hasNext()) {
            DestButton db = it.next();
            db.setMode(m);
        }
    }

    /**
     * Keeps at most one button selected: all are cleared first, then the matching one is selected.
     * Listeners are told about that button, or about null when dest is -1 or unknown, and the same
     * value is returned.
     */
    public DestButton setCurrentDestIndex(final int dest) {
        // deselect all
        Iterator<DestButton> it = buttons.values().iterator();
        while(it.hasNext()) {
            DestButton db = it.next();
            db.setSelected(false);
        }
        // select current
        if (dest != -1 && buttons.containsKey(Integer.valueOf(dest))){
            (buttons.get(Integer.valueOf(dest))).setSelected(true);
            fireSelected(buttons.get(Integer.valueOf(dest)));
            return buttons.get(Integer.valueOf(dest));
        }
        fireSelected(null);
        return null;
    }

    /**
     * In on-demand mode an unknown index creates the button (firing an add) before it is renamed;
     * in fixed mode the name is dropped.
     */
    public void setDestName(final int destIndex, final String name) {
        if (!buttons.containsKey(Integer.valueOf(destIndex))) {
            if (dynamicCreation) {
                addButton(destIndex,name);
            }
            else {
                return;
            }
        }
        (buttons.get(Integer.valueOf(destIndex))).setChannelName(name);
        fireRenamed(buttons.get(Integer.valueOf(destIndex)));
    }

    public void setSourceName(int destIndex, final String name) {
        if (!buttons.containsKey(Integer.valueOf(destIndex))) {
            return;
        }
        (buttons.get(Integer.valueOf(destIndex))).setSourceName(name);
        fireSourceRenamed(buttons.get(Integer.valueOf(destIndex)));
    }

    public void setSourceIndex(int destIndex, final int index) {
        if (!buttons.containsKey(Integer.valueOf(destIndex))) {
            return;
        }
        (buttons.get(Integer.valueOf(destIndex))).setSourceIndex(index);
    }

    public int getSourceIndex(int destIndex) {
        if (!buttons.containsKey(Integer.valueOf(destIndex))) {
            return -1;
        }
        return (buttons.get(Integer.valueOf(destIndex))).getSourceIndex();
    }

    public void setProtect(int destIndex, final boolean prot) {
        if (!buttons.containsKey(Integer.valueOf(destIndex))) {
            return;
        }
        (buttons.get(Integer.valueOf(destIndex))).setProtect(prot);
    }

    /**
     * Reports an unknown destination as protected, so that callers treat it as not routable;
     * getSourceIndex uses -1 in the same way.
     */
    public boolean isProtect(int destIndex) {
        if (!buttons.containsKey(Integer.valueOf(destIndex))) {
            return true;
        }
        return (buttons.get(Integer.valueOf(destIndex))).isProtect();
    }

    public void setMarried(int dest, final boolean married) {
        if (!buttons.containsKey(Integer.valueOf(dest))) {
            return;
        }
        (buttons.get(Integer.valueOf(dest))).setMarried(married);
        fireMarried(buttons.get(Integer.valueOf(dest)));
    }

    public void setMultiChannel(int dest, final boolean multi) {
        if (!buttons.containsKey(Integer.valueOf(dest))) {
            return;
        }
        (buttons.get(Integer.valueOf(dest))).setMultiChannel(multi);
    }

    /**
     * Fires only when the used flag actually changes, so repeated updates with the same value
     * raise no events.
     */
    public void setChannelUsed(int userIndex, boolean isUsed) {
        if (!buttons.containsKey(Integer.valueOf(userIndex))) {
            return;
        }
        if ((buttons.get(Integer.valueOf(userIndex))).isUsed() != isUsed) {
            (buttons.get(Integer.valueOf(userIndex))).setUsed(isUsed);
            fireUsed(buttons.get(Integer.valueOf(userIndex)),isUsed);
        }
    }

    public void showPorts(boolean showPorts) {
        Iterator<DestButton> it = buttons.values().iterator();
        while (it.hasNext()) {
            DestButton button = it.next();
            button.setShowPorts(showPorts);
        }
    }

    public void showProtect(boolean showProtect) {
        Iterator<DestButton> it = buttons.values().iterator();
        while (it.hasNext()) {
            DestButton button = it.next();
            button.setShowProtect(showProtect);
        }
    }

    public void setRoutedSourceFont(Font font) {
        Iterator<DestButton> it = buttons.values().iterator();
        while (it.hasNext()) {
            DestButton button = it.next();
            button.setRoutedSourceFont(font);
        }

    }

    /**
     * Renames the routed source on every button currently showing that source, except
     * multi-channel buttons that are not married.
     */
    public void updateSourceName(int source, String sourceName) {

        Iterator<DestButton> it = buttons.values().iterator();
        while (it.hasNext()) {

            DestButton button = it.next();
            if (button.getSourceIndex() == source && (!button.isMultiChannel() || button.isMarried())) {
                button.setSourceName(sourceName);
                fireSourceRenamed(button);
            }
        }
    }

    /**
     * Clears every logical index to -1 first, so that buttons absent from the new layout count as
     * unplaced, then maps each non-blank position onto its physical button.
     */
    public void setKeyPositions(ArrayList<KeyPosition> keyPositions) {

        this.keyPositions = keyPositions;
        for (RouterButton button : getAllButtons()) {
            button.setLogicalIndex(-1);
        }

        for (KeyPosition kp : keyPositions) {
            if (kp.physicalIndex < 0) {
                continue;
            }
            RouterButton button = buttons.get(kp.physicalIndex);
            if (button != null) {
                button.setLogicalIndex(kp.logicalIndex);
            }
        }
    }

    private class ClickListener extends MouseAdapter {
        public void mouseReleased(MouseEvent me) {
            DestButton db = (DestButton)me.getSource();
            if (!db.isEnabled()) {
                return;
            }
            // A release outside the button's bounds means the press was dragged off, so it is
            // ignored.
            if (!db.contains(me.getPoint())) {
                return;
            }
            if (me.getButton() == MouseEvent.BUTTON1 && me.getClickCount() == 1 ) {
                if (mode == DestButton.Mode.ROUTING_MODE) {
                    facilitator.setDestination(db.getIndex());
                }
                else if (mode == DestButton.Mode.EDITING_MODE) {
                    NameEditor ne = new NameEditor(db);
                    ne.startEdit();
                }
                else if (mode == DestButton.Mode.PROTECT_MODE) {
                    facilitator.setDestProtect(db.getIndex(), !db.isProtect());
                }
                else if (mode == DestButton.Mode.CONFIGURE_MODE) {
                    // In configure mode only buttons not yet placed in the logical layout report a
                    // click.
                    if (db.getLogicalIndex() != -1) {
                        return;
                    }
                    fireClicked(db);
                }
            }
        }
    }
}
