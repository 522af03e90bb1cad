package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JTextField;

public class TextFieldEditor extends JTextField {

   private String preEditText;
   private boolean cancelled;
   private boolean accepted;
   private ArrayList<TextFieldListener> listeners = new ArrayList<TextFieldListener>();

   public TextFieldEditor(String initialText, int maxLength, final boolean acceptOnFocusLost) {
      preEditText = initialText;
      // The document is replaced before setText, so the initial text goes into the length-limited
      // document.
      setDocument(new LengthLimitedDocument(maxLength));
      setText(initialText);

      //handle ENTER and ESCAPE keys
      addKeyListener(new KeyAdapter() {

         public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) { //code 10
               e.consume();
               // Clearing cancelled lets a later focus loss accept again. A focus loss right after
               // Enter does not fire editAccepted again for the same text.
               cancelled = false;
               accepted = true;
               fireAccepted();
               preEditText = getText();
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) { //code 27
               e.consume();
               // The flag makes the following focus loss restore the old text instead of accepting
               // it.
               cancelled = true;
               setText(preEditText);
               fireCancelled();
            }
         }
      });

      //reject or accept on focus loss depending on constructor param
      addFocusListener(new FocusAdapter() {

         public void focusGained(FocusEvent fe) {
            // Escape reverts to the text at the start of this focus or the last text accepted with
            // Enter, not the constructor text.
            cancelled = false;
            accepted = false;
            preEditText = getText();
         }

         public void focusLost(FocusEvent fe) {
            if (cancelled || !acceptOnFocusLost) {
               setText(preEditText);
            } else if (!accepted || !getText().equals(preEditText)) {
               fireAccepted();
            }
         }
      });

   }

   public TextFieldEditor(String initialText) {
      // Defaults: 255 characters, and focus loss accepts the edit.
      this(initialText, 255, true);
   }

   private void fireAccepted() {
      for (TextFieldListener l : listeners) {
         l.editAccepted(getText());
      }
   }

   private void fireCancelled() {
      for (TextFieldListener l : listeners) {
         l.editCancelled();
      }
   }

   public void addEditListener(TextFieldListener l) {
      listeners.add(l);
   }

   public void removeEditListener(TextFieldListener l) {
      listeners.remove(l);
   }
}
