/*
 * A transparent panel with no layout that shows, as a hover tooltip, an HTML list of loudness
 * command numbers. The text is built once, in the constructor, from two static constants and
 * fields of the given commands object. On each mouse entry the tooltip is set or removed according
 * to a flag, and the shared tooltip dismiss delay is lengthened until the mouse leaves.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.live;

import com.dallerio.controlapplet.ui.template.widgets.loudness.LoudnessCommands;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.ToolTipManager;

/**
 * Shows the loudness command numbers as a tooltip. The first two numbers are hard coded.
 */
public class CommandNumbersDisplay extends JPanel {

   private String tooltip;
   private boolean showCommands;

   public CommandNumbersDisplay(LoudnessCommands commands) {

      // No layout manager and not opaque, so the panel adds no layout of its own and lets whatever
      // is behind it show through.
      setLayout(null);
      setOpaque(false);
      setBorder(null);

      StringBuilder sb = new StringBuilder();
      sb.append("<html>");
      // These two come from static constants; the rest are read from the commands instance.
      sb.append("M_S_VALUES = ").append(LoudnessCommands.M_S_VALUES).append("<br>");
      sb.append("I_LRA_VALUES = ").append(LoudnessCommands.I_LRA_VALUES).append("<br>");
      sb.append("M_S_MINMAX = ").append(commands.M_S_MINMAX).append("<br>");
      sb.append("UPDATE_RATE = ").append(commands.UPDATE_RATE).append("<br>");
      sb.append("START = ").append(commands.START).append("<br>");
      sb.append("PAUSE = ").append(commands.PAUSE).append("<br>");
      sb.append("RESET = ").append(commands.RESET).append("<br>");
      sb.append("STATUS = ").append(commands.STATUS).append("<br>");
      sb.append("STOP = ").append(commands.STOP).append("<br>");
      sb.append("PROG_ID = ").append(commands.PROG_ID).append("<br>");
      sb.append("CHAN_ID = ").append(commands.CHAN_ID);
      sb.append("</html>");

      // Built once, so later changes to the commands fields do not reach the tooltip.
      tooltip = sb.toString();

      // The dismiss delay belongs to the shared ToolTipManager, so the longer value applies to
      // every tooltip in the application while the mouse is inside.
      addMouseListener(new MouseAdapter() {
         // Previous tooltip dismiss delay in milliseconds, restored when the mouse leaves.
         private int dismissDelay = 6000;

         @Override
         public void mouseEntered(MouseEvent e) {
            // The flag is read on entry, so a call to showCommandNumbers takes effect the next
            // time the mouse enters.
            if (showCommands) {
               setToolTipText(tooltip);
            }
            else {
               setToolTipText(null);
            }

            // Keep the tooltip up longer while the mouse is over the panel.
            dismissDelay = ToolTipManager.sharedInstance().getDismissDelay();
            ToolTipManager.sharedInstance().setDismissDelay(60000);
         }

         @Override
         public void mouseExited(MouseEvent e) {
            // Puts back the delay saved on entry; the 6000 default is used only if an exit comes
            // without a matching entry.
            ToolTipManager.sharedInstance().setDismissDelay(dismissDelay);
         }
      });
   }

   /**
    * Only stores the flag; the tooltip text is applied on the next mouse entry.
    */
   public void showCommandNumbers(boolean showCommands) {
      this.showCommands = showCommands;
   }
}
