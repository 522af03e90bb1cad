/*
 * Builds a TemplatePanel from the document's Dialogs element, turning each non-static dialog into
 * a page with TemplatePageRenderer. The page-list geometry comes from a Pagelist control in the
 * first static dialog if present, otherwise from Pagelist controls on the pages, otherwise from
 * fixed defaults. With a static or default list, pages are enlarged and their contents shifted
 * down to make room. Page lists are added only when there is more than one page, and read-only
 * mode disables the input controls.
 */
package com.dallerio.controlapplet.ui.template.render;

import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.rollcall.menu.MenuTree;
import com.dallerio.controlapplet.rollcall.template.TemplateDocument;
import com.dallerio.controlapplet.rollcall.template.TemplateElement;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.jdom.Element;

public class TemplatePanelRenderer
{
   private TemplatePanel templatePanel;
    
   /**
    * Renders with demo mode off.
    */
   public TemplatePanel render(final TemplateDocument template, final MenuTree menuTree, boolean isReadOnly) 
   {
      return render(template, menuTree, isReadOnly, false); 
   }
   public TemplatePanel render(final TemplateDocument template, final MenuTree menuTree, boolean isReadOnly, boolean demoMode)
   {
      TemplatePage tmpPage = null;
      int x = 0, y = 0, width = 0, height = 0;
      boolean staticPagelist = false;
      int pageCount = 0;
      boolean pagelistFound = false;
      TemplatePageRenderer pageRenderer;
      
      templatePanel = new TemplatePanel(template, menuTree);
      Element parentElement = template.getRootElement();
      Element dialogContainer = parentElement.getChild("Dialogs");
      // A document with no Dialogs child yields null, not an empty panel.
      if(dialogContainer == null)
         return null;
      
      Iterator it = dialogContainer.getChildren().iterator();
      while(it.hasNext())
      {
         TemplateElement dialog = (TemplateElement) it.next();
         if(!dialog.getAttributeValue("type").equals("static"))
            continue;
         Iterator it2 = dialog.getChildren().iterator();
         while(it2.hasNext())
         {
            TemplateElement control = (TemplateElement) it2.next();
            if(control.getName().equals("Pagelist"))
            {
               pagelistFound = true;
               staticPagelist = true;
               x = control.getAttributeAsInt("x");
               y = control.getAttributeAsInt("y");
               width = control.getAttributeAsInt("width");
               height = control.getAttributeAsInt("height");
            }
         }
         // Only the first static dialog is examined; any later ones are ignored.
         break;
      }
      pageRenderer = new TemplatePageRenderer();
      it = dialogContainer.getChildren().iterator();
      while(it.hasNext())
      {
         TemplateElement dialog = (TemplateElement) it.next();
         if(dialog.getAttributeValue("type").equals("static"))
            continue;
         tmpPage = pageRenderer.render(dialog, menuTree, demoMode);
          
         pageCount++;
         templatePanel.addPage(tmpPage);
          
         if(staticPagelist)
         {
            // Grows the page to fit contents shifted below the list. Example: a 400x300 page with
            // a list at y=4, height=136 becomes 400x440.
            tmpPage.setSize(tmpPage.getWidth(),tmpPage.getHeight()+y+height);
         }

         tmpPage.setSize(new Dimension(tmpPage.getWidth(),tmpPage.getHeight()));

         // Without a static list, each page's Pagelist control overwrites the geometry, so the
         // last one found wins. pagelistFound stays true after that, so pages without their own
         // control keep the earlier values.
         if(staticPagelist == false)
         {
            Iterator pageIt = dialog.getChildren().iterator();
            while(pageIt.hasNext())
            {
               TemplateElement control = (TemplateElement) pageIt.next();
               if(control.getName().equals("Pagelist"))
               {
                  pagelistFound = true;
                  x = control.getAttributeAsInt("x");
                  y = control.getAttributeAsInt("y");
                  width = control.getAttributeAsInt("width");
                  height = control.getAttributeAsInt("height");
               }
            }
            // If no Pagelist has been found by this page, defaults are used. staticPagelist
            // becomes true, so later pages skip this scan and get the enlargement above.
            if(pagelistFound == false)
            {
               x = 4;
               y = 4;
               width = 150;
               height = 136;
               staticPagelist = true;
            }
         }
      }

      // A single page gets no page list or popup.
      if(pageCount > 1)
      {
         // Components are shifted before addPageLists adds the list panes, so the lists themselves
         // stay at x, y.
         if(staticPagelist)
            adjustComponentPositions(y, height);
         templatePanel.addPageLists(x,y,width,height);
      }
      if(isReadOnly)
         makeComponentsReadOnly();

      return templatePanel;
   }
   
   /**
    * Only direct children of each page move; nested components move with their parent. Example:
    * y=4, height=136 moves each child down 140 pixels.
    */
   private void adjustComponentPositions(int yPage, int heightPage)
   {
      int yStep = yPage + heightPage;

      for(TemplatePage page : templatePanel.getPages())
      {
         ArrayList<Component> components = Utility.getAllChildComponents(page);
         Iterator it = components.iterator();
         while(it.hasNext())
         {
            Object o = it.next();
            if(o instanceof JComponent)
            {
               JComponent comp = (JComponent)o;
               if(page.equals(comp.getParent()))
               {
                  Point loc = comp.getLocation();
                  int newX = (int) loc.getX();
                  int newY = ((int)loc.getY()) + yStep;
                  loc.setLocation(newX, newY);
                  comp.setLocation(loc);
               }
            }
         }
      }
   }
   
   /**
    * Disables buttons, radio buttons, sliders, check boxes and text fields at any depth. The page
    * lists are not among these types, so pages can still be switched.
    */
   private void makeComponentsReadOnly()
   {
      ArrayList<Component> components = Utility.getAllChildComponents(templatePanel);
      Iterator it = components.iterator();
      while(it.hasNext())
      {
         Object o = it.next();
         if(o instanceof JRadioButton
               || o instanceof JButton
               || o instanceof JSlider
               || o instanceof JCheckBox
               || o instanceof JTextField)
         {
            ((JComponent)o).setEnabled(false);
         }
      }
   }
}
