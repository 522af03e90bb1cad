/*
 * Keeps one SourceButton per physical index in a TreeMap, so iteration and getAllButtons follow
 * index order. The buttons are either all built up front from a count or, when the count is zero,
 * created one at a time the first time a name arrives for an index. Group setters for mode, ports,
 * references and fonts pass the value to each button. One shared ClickListener turns a released
 * left single click into routing, name editing or a configure click, depending on the group mode.
 * Key positions map logical slots to physical indices and drive both getMappedButtons and each
 * button's logical index label.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * A collection of widgets which is used to represent the sources of a router
 */
public class SourceButtonGroup extends RouterButtonGroup {

   private TreeMap<Integer, SourceButton> buttons = new TreeMap<Integer, SourceButton>();
   private ClickListener clickListener = new ClickListener();
   /**
    * When true, a routing-mode click only preselects a source, leaving the final route to a
    * separate take step; when false, a click routes at once.
    */
   private boolean takeEnabled;
   private SourceButton.Mode mode;
   private String[] refs = new String[]{"Input 1", "Input 2", "Input 3", "Input 4",
                "Auto", "525i 59", "625i 50", "720p 60", "720p 59", "720p 50",
                "1080i 60", "1080i 59", "1080i 50"};

   /**
    * A number of 0 switches to dynamic creation and builds nothing here. Otherwise, oneBased with
    * number 4 gives indices 1..4, and zero-based gives 0..3. Fake names pad the index to four
    * digits: index 7 gives "m01s0007". The padding only works for indices of up to four digits,
    * because a longer index makes substring throw.
    */
   public SourceButtonGroup(int number, boolean oneBased, Dimension size, boolean fakeChannelName) {
      String pad = "0000";
      int start, end;
      this.dynamicCreation = number == 0;
      this.oneBased = oneBased;
      buttonSize = size;
      if (dynamicCreation) {
         return;
      }
      start = oneBased ? 1 : 0;
      end = oneBased ? number : number - 1;
      for (int i = start; i <= end; i++) {
         SourceButton button;
         if (fakeChannelName) {
            String sIndex = String.valueOf(i);
            String sPadding = pad.substring(sIndex.length());
            String name = "m01s" + sPadding + sIndex;
            button = new SourceButton(name, i);
         } else {
            button = new SourceButton("", i);
         }

         button.setSize(buttonSize);
         button.setUsed(true);
         buttons.put(i, button);
         button.addMouseListener(clickListener);
      }
      mode = SourceButton.Mode.ROUTING_MODE;
   }

   public void setFacilitator(Facilitator facilitator) {
      this.facilitator = facilitator;
   }

   //adds a single button to the group unless that index already exists
   private void addButton(int index, String name) {
      if (buttons.containsKey(index)) {
         return;
      }

      SourceButton button = new SourceButton(name, index);
      button.setSize(buttonSize);
      button.setUsed(true);
      buttons.put(index, button);
      button.addMouseListener(clickListener);
      // Only buttons added on demand announce themselves; buttons built in the constructor fire no
      // added event.
      fireAdded(button);
   }

   @Override
   public ArrayList<RouterButton> getAllButtons() {
      return new ArrayList<RouterButton>(buttons.values());
   }

   /**
    * In logical view the list follows keyPositions order rather than index order. A negative
    * physical index becomes a BlankButton placeholder carrying the logical slot.
    */
   @Override
   public ArrayList<RouterButton> getMappedButtons() {
      if (!this.logicalView) {
         return getAllButtons();
      }

      ArrayList<RouterButton> mappedButtons = new ArrayList<RouterButton>();
      for (KeyPosition kp : keyPositions) {
         if(kp.physicalIndex < 0) {
            mappedButtons.add(new BlankButton(kp.logicalIndex));
         } else {
            mappedButtons.add(buttons.get(kp.physicalIndex));
         }
      }

      return mappedButtons;
   }

   public SourceButton getButton(int index) {
      return buttons.get(index);
   }

   public void setMode(SourceButton.Mode mode) {
      this.mode = mode;
      for (SourceButton button : buttons.values()) {
         button.setMode(mode);
      }
   }

   public SourceButton.Mode getMode() {
      return mode;
   }

   public void showPorts(boolean flag) {
      for (SourceButton button : buttons.values()) {
         button.setShowPorts(flag);
      }
   }

   public void showReference(boolean flag) {
      for (SourceButton button : buttons.values()) {
         button.setShowReference(flag);
      }
   }

   public void setSourceReferenceFont(Font font) {
      for (SourceButton button : buttons.values()) {
         button.setSourceReferenceFont(font);
      }
   }

   /**
    * Selection is cleared before preselection because SourceButton.setPreSelected does nothing
    * while the button is selected. A newIndex of -1, or one with no button, leaves every source
    * unselected.
    */
   public void setCurrentSourceIndex(int newIndex) {
      for (SourceButton button : buttons.values()) {
         button.setSelected(false);
         button.setPreSelected(false);
         fireSelected(null);
      }

      SourceButton button;
      if (newIndex == -1 || !buttons.containsKey(newIndex)) {
         return;
      }
      button = buttons.get(newIndex);
      button.setSelected(true);
      fireSelected(button);
   }

   /**
    * Clears every preselection first so at most one source is marked. Passing null just clears
    * them all. A button that is already selected keeps its routed colour, because it ignores
    * setPreSelected.
    */
   public void setPreselectedSourceIndex(SourceButton button) {
      for (SourceButton b : buttons.values()) {
         b.setPreSelected(false);
      }
      if (button == null) {
         return;
      }
      button.setPreSelected(true);
   }

   public String getChannelName(int i) {
      if (!buttons.containsKey(i)) {
         return "";
      }
      return buttons.get(i).getChannelName();
   }

   public void setTakeEnabled(boolean flag) {
      takeEnabled = flag;
   }

   /**
    * In dynamic mode an unknown index first creates the button, which fires added, and then
    * renames it, which fires renamed. In fixed mode an unknown index is ignored.
    */
   public void setChannelName(int index, String name) {
      if (!buttons.containsKey(index)) {
         if (dynamicCreation) {
            addButton(index, name);
         } else {
            return;
         }
      }
      buttons.get(index).setChannelName(name);
      fireRenamed(buttons.get(index));
   }

   public void setChannelReference(int index, String reference) {
      if (!buttons.containsKey(index)) {
         return;
      }
      buttons.get(index).setReference(reference);
   }

   public void setChannelUsed(int index, boolean flag) {
      if (!buttons.containsKey(index)) {
         return;
      }
      // Returning on an unchanged flag means fireUsed reports only real changes.
      if (buttons.get(index).isUsed() == flag) {
         return;
      }

      buttons.get(index).setUsed(flag);
      fireUsed(buttons.get(index), flag);
   }

   /**
    * Every logical index is first reset to -1 so that buttons missing from the new list lose their
    * old label. Entries with a negative physical index are blanks, and physical indices with no
    * button are skipped.
    */
   public void setKeyPositions(ArrayList<KeyPosition> keyPositions) {
      this.keyPositions = keyPositions;

      for(RouterButton sb : getAllButtons()) {
         sb.setLogicalIndex(-1);
      }

      for(KeyPosition keyPos : keyPositions) {
         if(keyPos.physicalIndex < 0) {
            continue;
         }
         RouterButton button = buttons.get(keyPos.physicalIndex);
         if(button != null) {
            button.setLogicalIndex(keyPos.logicalIndex);
         }
      }
   }

   /**
    * Acts on release rather than press. The contains check means a press that is dragged off the
    * button and released elsewhere does nothing.
    */
   private class ClickListener extends MouseAdapter {

      public void mouseReleased(MouseEvent me) {
         SourceButton button = (SourceButton)me.getSource();
         if (!button.isEnabled()) {
            return;  //only process enabled buttons
         }
         if (!button.contains(me.getPoint())) {
            return;  //only process if release over button
         }
         if (me.getButton() != MouseEvent.BUTTON1) {
            return;  //only respond to left mouse button
         }
         if (me.getClickCount() != 1) {
            return;  //only respond to single click
         }

         if (mode == SourceButton.Mode.ROUTING_MODE) {
            if (takeEnabled) {
               for (SourceButton b : buttons.values()) {
                  b.setPreSelected(false);
               }
               // Clicking the source that is already routed cancels any pending preselection
               // instead of preselecting it.
               if (button.isSelected()) {   //unselect any preselection
                  facilitator.preSelectSource(null);
               } else {
                  facilitator.preSelectSource(button);
               }
            } else {
               if (button.isSelected()) {
                  return;   //ignore click on selected source
               }
               facilitator.setCrosspoint(button.getIndex());
            }
         } else if (mode == SourceButton.Mode.EDITING_MODE) {
            new NameEditor(button).startEdit();
         } else if(mode == SourceButton.Mode.CONFIGURE_MODE) {
            // only buttons without a logical position
            if(button.getLogicalIndex() == -1) {
               fireClicked(button);
            }
         }
      }
   }
}
