/*
 * A JTabbedPane subclass that puts a line border, coloured from a UIManager key, on every content
 * component added through its add and insert methods. It can also replace a tab's default header
 * with a panel holding a label and a button. Close buttons remove their own content component. If
 * a TabCloseListener is registered, it may veto the close and is told after the removal. Header
 * label colours follow the selection: fireStateChanged recolours each header panel, and setTitleAt
 * and setIconAt pass changes on to the header. Under the Snell look and feel, a Synth UI subclass
 * trims the tab insets and turns off run rotation.
 */
package com.dallerio.library.ui.tabbedpane;

import com.dallerio.library.images.ImageLoader;
import com.dallerio.library.util.Utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.plaf.synth.SynthTabbedPaneUI;

@SuppressWarnings({"UnusedDeclaration","rawtypes"})
public class ExtendedTabbedPane extends JTabbedPane {

  // Only one listener is kept, so registering replaces the previous one. While it is null, close
  // buttons remove tabs without asking anyone.
  private TabCloseListener listener;

  public ExtendedTabbedPane() {
      initialize();
  }

  public ExtendedTabbedPane(int tabPlacement) {
      super(tabPlacement);
      initialize();
  }

  public ExtendedTabbedPane(int tabPlacement, int tabLayoutPolicy) {
      super(tabPlacement, tabLayoutPolicy);
      initialize();
  }

  private void initialize(){
      // Any other look and feel keeps the UI that JTabbedPane installed.
      if (Utils.isSnellLookAndFeel()){
          setUI(new ThisTabbedPaneUI());
      }
  }

  @Override
  public void addTab(String title, Icon icon, Component component, String s) {
      super.addTab(title, icon, component, s);
      addBorderToContent(component);
  }

  @Override
  public void addTab(String title, Icon icon, Component component) {
      super.addTab(title, icon, component);
      addBorderToContent(component);
  }

  @Override
  public void addTab(String title, Component component) {
      super.addTab(title, component);
      addBorderToContent(component);
  }

  @Override
  public void insertTab(String title, Icon icon, Component component, String s, int i) {
      super.insertTab(title, icon, component, s, i);
      addBorderToContent(component);
  }

  // Titles are compared with tags stripped, so "<html><b>Log</b></html>" matches "Log". The first
  // matching index is returned, or -1 if none matches.
  public int indexOfHtmlTab(String name){
      String wantedTitle = removeHtml(name);

      for (int i = 0; i < getTabCount() ; i++) {
          String tabTitle = removeHtml(getTitleAt(i));
          if ((wantedTitle==null?"":wantedTitle).equals(tabTitle)){
              return i;
          }
      }
      return -1;
  }

  private String removeHtml(String name){
      // Removes each span from a '<' to the next '>', so "a<b>c" becomes "ac". Text outside tags,
      // such as entities, is left unchanged.
      return name.replaceAll("\\<[^>]*>","");
  }


  // The tab is added normally and then given a custom header. An appended tab is the last one,
  // hence getTabCount()-1.
  public void addCloseableTab(String title, Icon icon, Component component, String s) {
      super.addTab(title, icon, component, s);
      createButtonedTab(getTabCount()-1, title, icon, component, new CloseButton(component));
  }

  public void addCloseableTab(String title, Icon icon, Component component) {
      super.addTab(title, icon, component);
      createButtonedTab(getTabCount()-1, title, icon, component, new CloseButton(component));
  }

  public void addCloseableTab(String title, Component component) {
      super.addTab(title, component);
      createButtonedTab(getTabCount()-1, title, null, component, new CloseButton(component));
  }


  // With an empty title, the header shows only the close button.
  public void addCloseableTab(Component component) {
      super.addTab("", component);
      createButtonedTab(getTabCount()-1, "", null, component, new CloseButton(component));
  }


  public void insertCloseableTab(int index, String title, Icon icon, Component component, String s) {
      super.insertTab(title, icon, component, s, index);
      createButtonedTab(index, title, icon, component, new CloseButton(component));
  }



  public void insertCloseableTab(int index, String title, Icon icon, Component component) {
      super.insertTab(title, icon, component, null, index);
      createButtonedTab(index, title, icon, component, new CloseButton(component));
  }



  public void insertCloseableTab(int index, String title, Component component) {
      super.insertTab(title, null, component, null, index);
      createButtonedTab(index, title, null, component, new CloseButton(component));
  }



  public void insertCloseableTab(int index, Component component) {
      // The page title is null here, but the header label gets "" instead.
      super.insertTab(null, null, component, null, index);
      createButtonedTab(index, "", null, component, new CloseButton(component));
  }



  // The button can be any component. It sits after the label, and no close action is attached to
  // it.
  public void addButtonedTab(String title, Icon icon, Component content, String s, Component button) {
      super.addTab(title, icon, content, s);
      createButtonedTab(getTabCount()-1, title, icon, content, button);
  }

  public void addButtonedTab(String title, Icon icon, Component content, Component button) {
      super.addTab(title, icon, content);
      createButtonedTab(getTabCount()-1, title, icon, content, button);
  }

  public void addButtonedTab(String title, Component content, Component button) {
      super.addTab(title, content);
      createButtonedTab(getTabCount()-1, title, null, content, button);
  }



  public void addButtonedTab(Component content, Component button) {
      super.addTab("", content);
      createButtonedTab(getTabCount()-1, "", null, content, button);
  }



  public void insertButtonedTab(int index, String title, Icon icon, Component content, String s, Component button) {
      super.insertTab(title, icon, content, s, index);
      createButtonedTab(index, title, icon, content, button);
  }



  public void insertButtonedTab(int index, String title, Icon icon, Component content, Component button) {
      super.insertTab(title, icon, content, null, index);
      createButtonedTab(index, title, icon, content, button);
  }



  public void insertButtonedTab(int index, String title, Component content, Component button) {
      super.insertTab(title, null, content, null, index);
      createButtonedTab(index, title, null, content, button);
  }


  // The selection change that adding the first tab may fire happens before this header exists, so
  // the colour is set here directly.
  private void createButtonedTab(int index, String title, Icon icon, Component content, Component button){
      TabPanel p = new TabPanel(title, icon, button);
      p.setOpaque(false);
      setTabComponentAt(index, p);
      p.setSelected(index==getSelectedIndex());
      addBorderToContent(content);
  }


@Override
  public void setTitleAt(int index, String title){
      // The header label must be updated too, because the page title is not drawn while a tab
      // component is set.
      super.setTitleAt(index,title);
      if (getTabComponentAt(index) instanceof TabPanel){
          ((TabPanel)getTabComponentAt(index)).setTitle(title);
      }
  }

  @Override
  public void setIconAt(int index, Icon icon){
      super.setIconAt(index,icon);
      if (getTabComponentAt(index) instanceof TabPanel){
          ((TabPanel)getTabComponentAt(index)).setIcon(icon);
      }
  }

  @Override
  protected void fireStateChanged() {
      super.fireStateChanged();
      // This runs after the change listeners. With no selection (index -1), every header gets the
      // unselected colour.
      for (int i = 0; i < getTabCount(); i++) {
          Component c = getTabComponentAt(i);
          if(c instanceof TabPanel){
              ((TabPanel)c).setSelected(i==getSelectedIndex());
          }
      }
  }

  public void registerTabCloseListener(TabCloseListener listener){
      this.listener = listener;
  }


  // The colour is read from UIManager on each call, and any existing border is replaced. Content
  // that is not a JComponent gets no border.
  private void addBorderToContent(Component content){
      if (content instanceof JComponent){
          ((JComponent)content).setBorder(new LineBorder(UIManager.getColor("snell.tabbedpane.border.color")));
      }
  }




  // The button holds its content component rather than an index, so it still closes the right tab
  // after other tabs are inserted or removed.
  private class CloseButton extends JButton implements ActionListener{

      Component content;

      /**
       * These values are returned by the overrides below, which keeps the button small whatever
       * the look and feel would give it.
       */
      Font font = new Font("Tahoma", Font.PLAIN, 8);
      Dimension dimension = new Dimension(16,14);
      Insets insets = new Insets(0,0,0,0);

      private CloseButton(Component content) {
          if (Utils.isSnellLookAndFeel()){
              setIcon(ImageLoader.loadIcon("TabClose.png"));
          }else {
              setText("x");
          }
          this.content = content;
          addActionListener(this);
          setContentAreaFilled(false);
          setOpaque(false);
          // The button background shows only while the mouse is over the button.
          addMouseListener(new MouseAdapter(){
              @Override
              public void mouseExited(MouseEvent e) {
                  setContentAreaFilled(false);
                  setOpaque(false);
              }
              @Override
              public void mouseEntered(MouseEvent e) {
                  setContentAreaFilled(true);
                  setOpaque(true);
              }
          });
      }

      @Override
      public Dimension getPreferredSize(){
          return dimension;
      }

      @Override
      public Insets getInsets(){
          return insets;
      }

      @Override
      public Font getFont() {
          return font;
      }

      @Override
      public void actionPerformed(ActionEvent e) {
          // If vetoTabClose returns true, the tab stays. Otherwise it is removed first, so
          // tabClosed sees content that is already detached.
          if(listener==null){
              ExtendedTabbedPane.this.remove(content);
          }else if(!listener.vetoTabClose(ExtendedTabbedPane.this, content)){
              ExtendedTabbedPane.this.remove(content);
              listener.tabClosed(ExtendedTabbedPane.this, content);
          }
      }
  }

  // The label goes first and the button second, in the panel's default flow order.
  private class TabPanel extends JPanel{

      private JLabel label;

      private TabPanel(String title, Icon icon, Component button){

          // It starts with the selected colour, and createButtonedTab corrects it straight away
          // through setSelected.
          label = new JLabel(title,icon,JLabel.LEFT);
          if(Utils.isSnellLookAndFeel()){
              label.setForeground(UIManager.getColor("snell.text.foreground.selected.color"));
          }else {
              label.setForeground(UIManager.getColor("TabbedPane.selectedTabTitleNormalColor"));
          }
          add(label);

          add(button);
      }

      @Override
      public Insets getInsets(){
          // Zero insets keep the header tight inside the tab.
          return new Insets(0,0,0,0);
      }

      private void setSelected(boolean s){
          // Snell uses the selected and subdued colour keys, while other looks use the TabbedPane
          // keys.
          if (Utils.isSnellLookAndFeel()){
              if(s){
                  label.setForeground(UIManager.getColor("snell.text.foreground.selected.color"));
              }else {
                  label.setForeground(UIManager.getColor("snell.text.foreground.subdued.color"));
              }
          }else {
              if(s){
                  label.setForeground(UIManager.getColor("TabbedPane.selectedTabTitleNormalColor"));
              }else {
                  label.setForeground(UIManager.getColor("TabbedPane.selected"));
              }
          }

      }

      private void setTitle(String title){
          label.setText(title);
      }

      private void setIcon(Icon icon){
          label.setIcon(icon);
      }
  }

  private class ThisTabbedPaneUI extends SynthTabbedPaneUI {
      @Override
      protected Insets getTabInsets(int tabPlacement, int tabIndex) {
          Insets i = super.getTabInsets(tabPlacement, tabIndex);
          // TabPanel is a JPanel, so every custom header takes this branch. For example, top 8 and
          // bottom 6 become top 2 and bottom 2.
          if (getIconAt(tabIndex)!=null||getTabComponentAt(tabIndex) instanceof JPanel){
              return new Insets(i.top-6,i.left,i.bottom-4,i.right);
          }
          return i;
      }

      @Override
      protected boolean shouldRotateTabRuns(int tabPlacement) {
          // Returning false keeps wrapped tab rows in place instead of moving the selected row
          // next to the content.
          return false;
      }
  }
}
