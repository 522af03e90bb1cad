/*
 * Shows a set of template pages as cards in a CardLayout, one at a time, and lets the user switch
 * pages through a list embedded on each page or a right-click popup menu. Pages are added first,
 * then addPageLists builds one shared list model, one PageList per page and the popup; bind then
 * attaches widget listeners and a TemplateBinder. After binding, each page is filled through the
 * binder only the first time it is selected. A selection in any PageList switches the card, keeps
 * every list and popup item in step and carries the list's scroll offset over. destroy detaches
 * listeners and clears all shared state.
 */
package com.dallerio.controlapplet.ui.template.render;

import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.rollcall.IdConverter;
import com.dallerio.controlapplet.rollcall.clients.ControlMenuClient;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuTree;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.rollcall.template.TemplateDocument;
import com.dallerio.controlapplet.ui.template.TemplateBinder;
import com.dallerio.controlapplet.ui.template.widgets.TActiveWidget;
import com.dallerio.controlapplet.ui.template.widgets.TWidget;
import com.dallerio.controlapplet.ui.template.widgets.WidgetListener;
import com.dallerio.library.ui.list.ExtendedList;
import com.dallerio.library.ui.popup.ExtendedPopupMenu;
import com.dallerio.library.util.Utils;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractListModel;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TemplatePanel extends JPanel implements Cloneable
{
   /**
    * Pages in the order they were added; this order sets the popup items, the list model and which
    * page starts as current.
    */
   private ArrayList<TemplatePage> pages  = new ArrayList<TemplatePage>();
   private HashMap<TemplatePage,PageList> pageLists = new HashMap<TemplatePage,PageList>();
   private HashMap<TemplatePage,JScrollBar> scrollBars = new HashMap<TemplatePage,JScrollBar>();
   /**
    * False when a page is added and true once the binder has initialized it, so each page is
    * loaded at most once per binding.
    */
   private HashMap<TemplatePage,Boolean> pagesInitialized = new HashMap<TemplatePage,Boolean>();
   
   /**
    * Last vertical scroll value seen on any page's list; it is applied to the newly shown page's
    * list so the list does not appear to jump when cards change.
    */
   private int     pagelistPosition;
   private TemplatePage currentPage;
   private JPopupMenu popup;
   private PopupListener popupListener;
   
   private TemplateBinder templateBinder;
   /**
    * Set by bind and cleared by destroy; initializePage and destroy do nothing while it is false.
    */
   private boolean boundToUnit = false;

   private MenuTree menuTree;
   /**
    * The page-list geometry is kept so clone can rebuild the lists at the same place.
    */
   private int pagelistX;
   private int pagelistY;
   private int pagelistWidth;
   private int pagelistHeight;

   /**
    * Decides in bind whether to register with a shared binder (clones) or create a new binder.
    */
   private boolean cloned;
   private TemplatePagesListModel pagesListModel;
   private RollCallElement unit;
   private TemplateDocument document;
   
   public TemplatePanel(TemplateDocument doc, MenuTree menuTree)
   {
      super();
      document = doc;
      this.menuTree = menuTree;
      setName("SnellTemplatePanel");
      setOpaque(true);
      setLayout(new CardLayout());
      cloned = false;
   }
 
   /**
    * Used only by clone; the copy shares the original's binder instead of making its own.
    */
   private TemplatePanel(TemplateDocument doc, MenuTree menuTree, TemplateBinder binder)
   {
      super();
      document = doc;
      this.menuTree = menuTree;
      this.templateBinder = binder;
      setName("SnellTemplatePanel");
      setOpaque(true);
      setLayout(new CardLayout());
      cloned = true;
   }

   /**
    * The copy gets a clone of each page in the same order and page lists rebuilt from the stored
    * geometry, then is validated so its layout is ready before it is shown.
    */
   public TemplatePanel clone()
   {
      TemplatePanel panel = new TemplatePanel(document, menuTree, templateBinder);
      Iterator it = pages.iterator();
      while(it.hasNext())
      {
         TemplatePage page = (TemplatePage) it.next();
         panel.addPage(page.clone());
      }
      panel.addPageLists(pagelistX, pagelistY, pagelistWidth, pagelistHeight);
      panel.validate();
      return panel;
   }
   
   public TemplateDocument getDocument()
   {
      return document;
   }
   
   /**
    * Each page is a card named by its page name and starts uninitialized; the first page added
    * becomes the current page.
    */
   public void addPage(TemplatePage page)
   {
      pages.add(page);
      pagesInitialized.put(page, false);
      add(page,page.getPageName());
      if(pages.size() == 1)
      {
         currentPage = pages.get(0);
      }
   }

   /**
    * Must follow all addPage calls, since the popup, the list model and the per-page lists are
    * built only from the pages present now.
    */
   public void addPageLists(int x, int y, int width, int height)
   {
      pagelistX = x;
      pagelistY = y;
      pagelistWidth = width;
      pagelistHeight = height;
      popup = this.createPopup(pages);
   
      // Need to add mouselisteners to our components so we are able to display
      // the popupmenu that is attached to the panel itself for all of their surface area.
      popupListener = new PopupListener(popup);
      addPopupListenerToComponents(popupListener);
      
      // One model backs every list, so a single refresh updates the page names shown on all pages.
      pagesListModel = new TemplatePagesListModel();
      for(TemplatePage page : pages)
         pagesListModel.addElement(page);
      
      for(TemplatePage page : pages)
      {
         PageList pageList = new PageList(pagesListModel, page);
         pageLists.put(page, pageList);
         JScrollPane pane = new JScrollPane(pageList);
         pane.setLocation(x, y);
         pane.setSize(new Dimension(width, height));
         page.add(pane);
         // Z-order 0 puts the scroll pane in front of the page's other components.
         page.setComponentZOrder(pane, 0);
         JScrollBar verticalScrollBar = pane.getVerticalScrollBar();
         verticalScrollBar.addAdjustmentListener(new PagelistAdjustmentListener());
         this.scrollBars.put(page, verticalScrollBar);
         // The lists are created after the component walk above, so they need the popup listener
         // added here.
         pageList.addMouseListener(popupListener);
      }
      // Selecting index 0 fires each list's selection listener; when the first visible page is
      // already current the listener returns without switching.
      pagelistPosition=0;
      for(TemplatePage page: pages)
      {
         pageLists.get(page).setSelectedIndex(0);
      }
   }
   
   /**
    * A null client leaves unit unchanged. Every active widget on every page gets the listener
    * before the binder is set up, and pages hear bindingComplete only after boundToUnit is true.
    */
   public void bind(ControlMenuClient client, WidgetListener listener)
   {
      if(client != null)
         unit = client.getUnit();
      for(TemplatePage page : pages)
      {
         ArrayList<TWidget> widgets = page.getWidgets();
         for(TWidget widget : widgets)
         {
            if(widget instanceof TActiveWidget)
               ((TActiveWidget)widget).setWidgetListener(listener);
         }
      }
      if(cloned)
      {
         templateBinder.addTemplate(this);
      }
      else
         templateBinder = new TemplateBinder(this, menuTree, client);
      
      boundToUnit = true;
      for(TemplatePage page : pages)
         page.bindingComplete();
   }
   
   public RollCallElement getUnit()
   {
      return unit;
   }
   
   /**
    * Shows the bound unit when there is one, otherwise the document id passed through IdConverter.
    */
   public String toString()
   {
      if(unit != null)
         return unit.toString();
      else
         return IdConverter.getInstance().convert(document.getId());
   }
   
   /**
    * Only pages whose visibility mode is not NONE are re-evaluated. When a page's hidden state
    * flips, the model is refreshed. If that page is current, the first non-hidden page is
    * selected. Otherwise every list re-selects the current page, since the refresh may have moved
    * its index. Example: pages A, B, C with B current; B becomes hidden, so A is selected.
    */
   public void updatePageVisibility(MenuEntry entry)
   {
      Iterator it = pages.iterator();
      while(it.hasNext())
      {
         TemplatePage page = (TemplatePage) it.next();
         if(page.getVisibilityMode() != TemplatePage.NONE)
         {
            boolean wasHidden = page.isHidden();
            page.updatePageVisibility(entry, menuTree);
            if ( page.isHidden() != wasHidden )
            {
               pagesListModel.refresh();
               if ( page == currentPage )
               {
                  Iterator it2 = pages.iterator();
                  while ( it2.hasNext() )
                  {
                     TemplatePage newPage = (TemplatePage) it2.next();
                     if(!newPage.isHidden())
                     {
                        // Selecting through the current page's list fires its listener, which
                        // switches the card and syncs the other lists.
                        pageLists.get(currentPage).setSelectedValue(newPage.getPageName(), true);
                        break;
                     }
                  }
               }
               else if ( currentPage != null )
               {
                  for(PageList pageList : pageLists.values())
                     pageList.setSelectedValue(currentPage.getPageName(), false);
               }
            }
         }
      }
   }
   
   public MenuTree getMenuTree()
   {
      return menuTree;
   }
   
   /**
    * With no pages, get(0) throws IndexOutOfBoundsException.
    */
   public void initializeFirstPage()
   {
      initializePage(pages.get(0));
   }
   
   /**
    * Does nothing before bind. The flag is set only after the binder returns, and an already
    * initialized page returns at once.
    */
   public void initializePage(TemplatePage page)
   {
      if(boundToUnit)
      {
         Boolean init = pagesInitialized.get(page);
         if(init == true)
            return;
   
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         updateUI();
         templateBinder.initializePage(this,page);
         setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         pagesInitialized.put(page, true);
      }
   }
   
   /**
    * Re-runs the binder on the current page whatever its initialized flag, so bind must have
    * created a binder first.
    */
   public void refreshCurrentPage()
   {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      templateBinder.initializePage(this,currentPage);
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
   }
   
   /**
    * Acts only while bound, so a second call does nothing.
    */
   public void destroy()
   {
      if(boundToUnit)
      {
         templateBinder.removeTemplate(this);
         templateBinder = null;
         boundToUnit = false;
         
         // Runs before removeAll so the tree walk still reaches every child component.
         removePopupListenerFromComponents(this.popupListener);
         
         Iterator it = pages.iterator();
         while(it.hasNext())
         {
            TemplatePage page = (TemplatePage) it.next();
            page.destroy();
         }
         pages.clear();
         
         Iterator it2 = pageLists.values().iterator();
         while(it2.hasNext())
         {
            PageList l = (PageList) it2.next();
            l.page = null;
            l.removeMouseListener(popupListener);
         }
         if(popup != null)
         {
            popup.removeAll();
            popup = null;
         }
         pageLists.clear();
         scrollBars.clear();
         pagesInitialized.clear();
         currentPage = null;
         menuTree = null;
         if(pagesListModel != null)
         {
            pagesListModel.pages.clear();
            pagesListModel.visiblePages.clear();
            pagesListModel = null;
         }
         document = null;
         removeAll();
      }
   }
   
   public ArrayList<TemplatePage> getPages() { return pages; }
   public PageList getPageList(TemplatePage page) { return pageLists.get(page); }
   
   /**
    * All items share one ButtonGroup so only one is checked; the first is checked to match the
    * initial current page.
    */
   private JPopupMenu createPopup(ArrayList<TemplatePage> pages)
   {
      ExtendedPopupMenu popup = new ExtendedPopupMenu();
      ButtonGroup pageGroup = new ButtonGroup();
   
      TemplatePage tmpPage;
      for(int i = 0; i < pages.size(); i++)
      {
         tmpPage = pages.get(i);
         PageMenuItem menuItem = new PageMenuItem(tmpPage);
         if (i == 0)
         {
            menuItem.setSelected(true);
         }
         pageGroup.add(menuItem);
         popup.add(menuItem);
      }
   
      return popup;
   }


   /**
    * Mouse events go to the deepest component under the cursor, so the listener is added to every
    * JComponent below the panel, not just the panel.
    */
   private void addPopupListenerToComponents(PopupListener popupListener)
   {
      ArrayList<Component> components = Utility.getAllChildComponents(this);
      Iterator it = components.iterator();
      while(it.hasNext())
      {
         Object o = it.next();
         if(o instanceof JComponent)
         {
            ((JComponent)o).addMouseListener(popupListener);
         }
      }
   }
   
   private void removePopupListenerFromComponents(PopupListener popupListener)
   {
      ArrayList<Component> components = Utility.getAllChildComponents(this);
      Iterator it = components.iterator();
      while(it.hasNext())
      {
         Object o = it.next();
         if(o instanceof JComponent)
         {
            ((JComponent)o).removeMouseListener(popupListener);
         }
      }
   }
   
   /**
    * Forwards the setting to every TWidget at any depth under the panel.
    */
   public void showCommandNumbers(boolean showCommandNumbers)
   {
      ArrayList<Component> components = Utility.getAllChildComponents(this);
      Iterator it = components.iterator();
      while(it.hasNext())
      {
         Object o = it.next();
         if(o instanceof TWidget)
         {
            ((TWidget)o).showCommandNumbers(showCommandNumbers);
         }
      }
   }
   
   /**
    * The panel takes the current page's size so its container fits the visible card; with no page
    * it falls back to the default.
    */
   public Dimension getPreferredSize()
   {
      if(currentPage != null)
         return new Dimension(currentPage.getPageWidth(), currentPage.getPageHeight());
      return super.getPreferredSize();
   }

   /**
    * One list per page, all sharing the same model; page records which page the list sits on.
    */
   public class PageList extends ExtendedList
   {
      TemplatePage page;
      
      PageList(ListModel listModel, TemplatePage page)
      {
         super(listModel);
         setName("SnellPageList");
         setBorder(new LineBorder(UIManager.getColor("snell.list.border.color")));
         this.page = page;
         this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         addListSelectionListener (new PageSelectionListener());
         // On non-Windows systems the list font is one point smaller.
         if(Utils.getOSType() != Utils.OS_TYPE.WINDOWS)
            setFont(new Font(getFont().getName(), getFont().getStyle(), getFont().getSize()-1));
      }      
      
      private class PageSelectionListener implements ListSelectionListener
      {
         /**
          * Finds the page by name among all pages. It returns early when nothing is selected, no
          * page matches, or the page is already current. That last check stops the recursion when
          * the other lists are synced below.
          */
         public void valueChanged(ListSelectionEvent event)
         {
            TemplatePage selectedTemplate = null;
            String selection = (String) getSelectedValue();
                       
            Iterator it = pages.iterator();
            while(it.hasNext())
            {
               selectedTemplate = (TemplatePage) it.next();
               if (selectedTemplate.getPageName().equals(selection))
                  break;
            }
            if(selectedTemplate == null || !selectedTemplate.getPageName().equals(selection) || selectedTemplate.equals(currentPage))
               return;
   
            // currentPage must change before the other lists are synced, so their listeners see
            // the page as current and return.
            currentPage = selectedTemplate;
            CardLayout cl = (CardLayout) TemplatePanel.this.getLayout();
            cl.invalidateLayout(TemplatePanel.this);
            cl.show(TemplatePanel.this,selection);
            JScrollBar pageScroll = scrollBars.get(selectedTemplate);
            // Restores the offset recorded by PagelistAdjustmentListener on the newly shown page's
            // list.
            pageScroll.setValue(pagelistPosition);
            
            Iterator pagesIt = pages.iterator();
            while(pagesIt.hasNext())
            {
               PageList pageList = pageLists.get((TemplatePage) pagesIt.next());
               pageList.setSelectedValue(selection,  true);
            }
            int components = popup.getComponentCount();
            for(int i = 0; i < components; i++)
            {
               if (popup.getComponent(i) instanceof JRadioButtonMenuItem)
               {
                  JRadioButtonMenuItem item = (JRadioButtonMenuItem) popup.getComponent(i);
                  if (item.getText().equals(selection))
                     item.setSelected(true);
               }
            }
   
            // First selection of a page after bind loads it through the binder; later selections
            // reuse the loaded widgets.
            initializePage(selectedTemplate);
            pageLists.get(selectedTemplate).requestFocusInWindow();
         }      
      }
   }

   /**
    * Holds every page in order plus the non-hidden subset; the lists show the subset's page names.
    */
   private class TemplatePagesListModel extends AbstractListModel implements Cloneable
   {
      private ArrayList<TemplatePage> visiblePages;
      private ArrayList<TemplatePage> pages;
      
      public TemplatePagesListModel()
      {
         super();
         visiblePages = new ArrayList<TemplatePage>();
         pages = new ArrayList<TemplatePage>();
      }
      
      public int getSize()
      {
         return visiblePages.size();
      }
      
      public Object getElementAt(int index)
      {
         // An index outside the visible pages yields null instead of throwing.
         if ( visiblePages.size() > 0 && index < visiblePages.size())
            return visiblePages.get(index).getPageName();
         return null;
      }
      
      public void addElement(TemplatePage page)
      {
         pages.add(page);
         refresh();
      }
      
      /**
       * Rebuilds the visible subset from all pages and reports the whole range changed; with no
       * visible pages the range is 0 to 0.
       */
      public void refresh()
      {
         visiblePages.clear();
         for(TemplatePage page : pages )
         {
            if ( !page.isHidden() )
               visiblePages.add(page);
         }
         fireContentsChanged(this, 0 , visiblePages.size() > 0 ? visiblePages.size()-1 : 0);
      }
   
   }

   /**
    * Choosing an item selects its page name in the current page's list, so popup choices go
    * through the same PageSelectionListener path as list clicks.
    */
   private class PageMenuItem extends JRadioButtonMenuItem
   {
      TemplatePage page;
   
      public PageMenuItem(TemplatePage page)
      {
         super(page.getPageName ());
         this.page = page;
         addActionListener(new ActionListener ()
         {
            public void actionPerformed(ActionEvent e)
            {
               pageLists.get(currentPage).setSelectedValue(page.getPageName (),  true);
            }
         });
      }
   
      public TemplatePage getPage() { return page; }
   }
   
   /**
    * Both press and release are checked because Swing platforms differ in which event is the popup
    * trigger.
    */
   private class PopupListener extends MouseAdapter
   {
      JPopupMenu popup;
   
      PopupListener(JPopupMenu popupMenu)
      {
         popup = popupMenu;
      }
   
      public void mousePressed(MouseEvent e)
      {
         maybeShowPopup(e);
      }
   
      public void mouseReleased(MouseEvent e)
      {
         maybeShowPopup(e);
      }
   
      private void maybeShowPopup(MouseEvent e)
      {
         if (e.isPopupTrigger())
         {
            ArrayList<Component> components = Utility.getAllChildComponents(popup);
            Iterator it = components.iterator();
            while(it.hasNext())
            {
               Object o = it.next();
               if(o instanceof PageMenuItem)
               {
                  PageMenuItem pageItem = (PageMenuItem) o;
                  // Items for hidden pages are hidden each time just before the popup opens.
                  pageItem.setVisible(!pageItem.getPage().isHidden()); // only display "visible" pages!
               }
            }
            // The popup opens at the panel's top-left corner, not at the mouse position.
            popup.show(TemplatePanel.this, 0, 0);
         }
         else if (e.getSource() == currentPage)
         {
            currentPage.requestFocusInWindow ();
         }
      }
   }

   /**
    * Any page's list scroll updates the single shared position.
    */
   private class PagelistAdjustmentListener implements AdjustmentListener
   {
      public void adjustmentValueChanged(AdjustmentEvent e)
      {
         pagelistPosition = e.getValue();
      }
   }
}
