/*
 * Callback for a text edit that ends by being accepted or cancelled.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

public interface TextFieldListener {
   public void editAccepted(String text);
   public void editCancelled();
}
