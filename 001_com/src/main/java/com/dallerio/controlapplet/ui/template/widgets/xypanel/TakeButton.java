/*
 * Commits a preselected source. When pressed, its action passes the preselected source's index to
 * the facilitator's setCrosspoint. Enabling is gated by the active flag, so the button can only be
 * enabled while active. Painting always draws TAKE; when active, it adds a strip in the preset
 * colour with the preselected source's name.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TakeButton extends BaseButton {

   private Facilitator facilitator;
   private SourceButton preSelected;
   private boolean active;

   /**
    * setEnabled(false) runs while active is false, so the button starts disabled whatever the base
    * class did.
    */
   TakeButton() {
      super();
      setOpaque(true);
      active = false;
      setEnabled(false);
      addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            if (preSelected != null) {
               facilitator.setCrosspoint(preSelected.getIndex());
            }
         }
      });
   }

   @Override
   //don't call parent method - this is managed in local method by
   //using local font for channel name
   protected void createFonts() {
   }

   public void setActive(boolean flag) {
      active = flag;
      setEnabled(flag);
      repaint();
   }

   public void setPreSelected(SourceButton preSelected) {
      this.preSelected = preSelected;
      repaint();
   }

   public void setFacilitator(Facilitator f) {
      this.facilitator = f;
   }

   /**
    * A true flag only takes effect while active. setActive(false) therefore forces the button
    * disabled.
    */
   public void setEnabled(boolean flag) {
      if (flag && active) {
         super.setEnabled(true);
      } else {
         super.setEnabled(false);
      }
   }

   public void paintComponent(Graphics g) {
      super.paintComponent(g);
      Graphics2D g2 = (Graphics2D)g;
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

      if (active) {
         g2.drawString("TAKE", this.getWidth() / 2 - 14, 18);
         g2.setPaint(SourceButton.getPresetColour());
         g2.fillRoundRect(3, 24, this.getWidth() - 6, 20, 4, 4);
         // The painted name is black when enabled and grey otherwise.
         g2.setPaint(isEnabled() ? Color.black : Color.GRAY);
         g2.setFont(
                 new Font(channelNameFont.getName(),
                 channelNameFont.getStyle(),
                 getFontSize(channelNameFont, preSelected.getChannelName())));
         g2.drawString(preSelected.getChannelName(), 6, 38);
      } else {
         g2.drawString("TAKE", this.getWidth() / 2 - 14, 18);
      }
   }

}
