/*
 * Keeps an ordered map of logical buttons keyed by index, numbered from 0 or 1, and links each one
 * to an optional physical button whose logical index it keeps in step. A mouse listener shared by
 * every button handles left-click selection and builds a popup menu. The menu offers deallocate,
 * delete, insert and move actions that renumber or unlink buttons. The delete, insert and move
 * actions report the change through fireAdded. Each action is a single shared instance, and the
 * popup stores the target button in it under "Button" just before the menu is shown.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

public class LogicalButtonGroup extends RouterButtonGroup
{
    /**
     * Sorted by index so values() and getAllButtons() return buttons in logical order. Delete and
     * insert assume the keys run without gaps from the base index.
     */
    private TreeMap<Integer, LogicalButton> buttons = new TreeMap<Integer, LogicalButton>();
    /**
     * One listener instance is shared by every button so it can be removed again by identity when
     * a button is deleted.
     */
    private ClickListener clickListener = new ClickListener();
    private DeallocateAction deallocateAction = new DeallocateAction("Deallocate");
    private DeleteAction deleteAction = new DeleteAction("Delete");
    private InsertAction insertAction = new InsertAction("Insert");
    private DeallocateAllAction deallocateAllAction = new DeallocateAllAction("Deallocate All");
    private MoveUpAction moveUpAction = new MoveUpAction("Move Up");
    private MoveDownAction moveDownAction = new MoveDownAction("Move Down");
    private FixAction fixAction = new FixAction("Fix");
    private UnFixAction unfixAction = new UnFixAction("Unfix");

    /** Constructor.
     * 
     * @param nLogical, the number of logical buttons. For a one base control panel this will be the
     *                  highest index. For a zero based index this will be one less than the highest index.
     */
    public LogicalButtonGroup(int nLogical, boolean oneBased, Dimension size)
    {
        // dynamicCreation, oneBased and buttonSize are not declared here, so they are inherited
        // from RouterButtonGroup.
        super();

        // A count of zero means no buttons are created up front.
        dynamicCreation = (nLogical == 0);

        this.oneBased = oneBased;

        this.buttonSize = size;

        if(dynamicCreation)
            return;

        // Create the buttons.
        int start = oneBased ? 1 : 0;
        int end = oneBased ? nLogical : nLogical - 1;

        for(int i = start; i <= end; i++)
        {
            LogicalButton button = new LogicalButton(i);
            button.setSize(size);
            button.setUsed(true);

            buttons.put(i, button);
            button.addMouseListener(clickListener); /// Add the click listener here for static presets!
        }
    }

    @Override
    public ArrayList<RouterButton> getAllButtons()
    {
        // Returns a new list in index order, so callers can change it without touching the map.
        return new ArrayList<RouterButton>(buttons.values());
    }

    @Override
    public ArrayList<RouterButton> getMappedButtons()
    {
        // Every logical button counts as mapped, whether or not it has a physical button.
        return getAllButtons();
    }

    public LogicalButton getButton(int index)
    {
        return buttons.get(index);
    }

    /**
     * Clears every selection first, so at most one button ends selected. An unknown index leaves
     * all buttons deselected and fires no event.
     */
    public void setSelected(int index)
    {
        for(LogicalButton b : buttons.values())
            b.setSelected(false);

        LogicalButton button = buttons.get(index);

        if(button != null)
        {
            button.setSelected(true);
            fireSelected(button);
        }
    }
    
    private class ClickListener extends MouseAdapter
    {
        @Override
        public void mouseReleased(MouseEvent e)
        {
            // The cast holds because this listener is only added to LogicalButton instances.
            LogicalButton source = (LogicalButton)e.getSource();

            if(!source.isEnabled())
                return;

            // Ignores a release after the pointer was dragged off the button.
            if(!source.contains(e.getPoint()))
                return;
            
            // A single left click toggles selection without calling fireSelected. Any other
            // release may still be the popup trigger.
            if(e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1)
            {
                if(source.isSelected())
                {
                    // Already selected deselect.
                    source.setSelected(false);
                }
                else
                {
                    // Turn off all currently selected buttons.
                    for(LogicalButton b : buttons.values())
                        b.setSelected(false);

                    source.setSelected(true);
                }
            }
            else
            {
                // Called from both press and release because platforms differ on which event
                // reports isPopupTrigger.
                maybeShowPopup(e);
            }
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e)
        {
            if(e.isPopupTrigger())
            {
                LogicalButton source = (LogicalButton)e.getSource();

                // Un select all others so we know which one should be opearted on.
                for(LogicalButton b : buttons.values())
                    b.setSelected(false);
                
                int index = source.getIndex();

                // Shift or control held down offers "Deallocate All".
                boolean shiftOrCtrlDown = (e.getModifiersEx() & (MouseEvent.SHIFT_DOWN_MASK | MouseEvent.CTRL_DOWN_MASK)) > 0;

                JPopupMenu menu = new JPopupMenu();

                // Buttons with a physical link can be unlinked or moved. Unlinked buttons can be
                // deleted instead. Both kinds can have a button inserted before them.
                if(source.getPhysicalButton() != null)
                {
                    JMenuItem deallocate = new JMenuItem(deallocateAction);
                    deallocateAction.putValue("Button", source);
                    menu.add(deallocate);
                    
                    JMenuItem insert = new JMenuItem(insertAction);
                    insertAction.putValue("Button", source);
                    menu.add(insert);

                    // Move Up is offered only when a button exists at the next higher index to
                    // swap with.
                    if(buttons.get(index + 1) != null)
                    {
                        JMenuItem up = new JMenuItem(moveUpAction);
                        moveUpAction.putValue("Button", source);
                        menu.add(up);
                    }

                    // Move Down is offered only when a button exists at the next lower index.
                    if(buttons.get(index - 1) != null)
                    {
                        JMenuItem down = new JMenuItem(moveDownAction);
                        moveDownAction.putValue("Button", source);
                        menu.add(down);
                    }
                }
                else
                {
                    JMenuItem delete = new JMenuItem(deleteAction);
                    deleteAction.putValue("Button", source);
                    menu.add(delete);

                    JMenuItem insert = new JMenuItem(insertAction);
                    insertAction.putValue("Button", source);
                    menu.add(insert);
                }

                if(shiftOrCtrlDown)
                {
                    menu.add(new JSeparator());
                    JMenuItem deallocateAll = new JMenuItem(deallocateAllAction);
                    deallocateAllAction.putValue("Button", source);
                    menu.add(deallocateAll);
                }

                // Shown at the click point, relative to the button that was clicked.
                menu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    private class DeallocateAction extends AbstractAction
    {
        private DeallocateAction(String name)
        {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Reads the button that the last popup stored in this shared action.
            LogicalButton button = (LogicalButton)getValue("Button");

            // Unmap the input button.
            button.getPhysicalButton().setLogicalIndex(-1);

            button.setPhysicalButton(null);
        }
    }

    private class DeleteAction extends AbstractAction
    {
        private DeleteAction(String name)
        {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            LogicalButton button = (LogicalButton)getValue("Button");

            int index = button.getIndex();
            // With contiguous keys this is the highest key: 5 buttons give 5 when one based (keys
            // 1..5) and 4 when zero based (keys 0..4).
            int lastKeyIndex = isOneBased() ? buttons.keySet().size() : buttons.keySet().size() -1;

            LogicalButton toDelete = buttons.get(index);

            // Detaches the shared listener so the removed button no longer reacts to clicks.
            toDelete.removeMouseListener(clickListener);

            // Shift all following buttons down by one.
            for(int i = index + 1; i <= lastKeyIndex; i++)
            {
                LogicalButton toMove = buttons.get(i);

                toMove.setIndex(toMove.getIndex() - 1);

                if(toMove.getPhysicalButton() != null)
                    toMove.getPhysicalButton().setLogicalIndex(toMove.getIndex());

                buttons.put(i - 1, toMove);
            }

            buttons.remove(lastKeyIndex);

            fireAdded(button);
        }
    }

    private class InsertAction extends AbstractAction
    {
        private InsertAction(String name)
        {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            LogicalButton button = (LogicalButton)getValue("Button");

            int index = button.getIndex();
            int lastKeyIndex = isOneBased() ? buttons.keySet().size() : buttons.keySet().size() -1;

            // Created at the key one past the current top.
            LogicalButton extraButton = new LogicalButton(lastKeyIndex + 1);
            extraButton.setSize(buttonSize);
            extraButton.setUsed(true);

            buttons.put(lastKeyIndex + 1, extraButton);
            extraButton.addMouseListener(clickListener); /// Add the click listener here for static presets!

            // Runs from the top down so no button is overwritten before it has moved. With keys
            // 1..5, inserting at 3 moves the buttons at 3..5 to keys 4..6.
            for(int i = lastKeyIndex; i >= index; i--)
            {
                LogicalButton toMove = buttons.get(i);

                toMove.setIndex(toMove.getIndex() + 1);

                if(toMove.getPhysicalButton() != null)
                    toMove.getPhysicalButton().setLogicalIndex(toMove.getIndex());

                buttons.put(i + 1, toMove);
            }

            // The new, unlinked button fills the index that was freed by the shift.
            LogicalButton insertButton = new LogicalButton(index);
            insertButton.setSize(buttonSize);
            insertButton.setUsed(true);
            buttons.put(index, insertButton);

            insertButton.addMouseListener(clickListener); /// Add the click listener here for static presets!

            fireAdded(insertButton);
        }
    }

    private class MoveUpAction extends AbstractAction
    {
        private MoveUpAction(String name)
        {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            LogicalButton button = (LogicalButton)getValue("Button");
            int index = button.getIndex();

            // Swaps with the button at the next higher index. The popup offers this action only
            // when that button exists, and the null check covers any other caller.
            LogicalButton otherButton = buttons.get(index + 1);

            if(otherButton == null)
                return;

            // For example, button 3 becomes 4 and the former button 4 becomes 3. Each linked
            // physical button is updated, and both map entries are rewritten so the keys match the
            // new indices.
            button.setIndex(index + 1);

            RouterButton rButton = button.getPhysicalButton();

            if(rButton != null)
                rButton.setLogicalIndex(button.getIndex());

            buttons.put(button.getIndex(), button);

            otherButton.setIndex(index);

            rButton = otherButton.getPhysicalButton();

            if(rButton != null)
                rButton.setLogicalIndex(otherButton.getIndex());

            buttons.put(otherButton.getIndex(), otherButton);

            fireAdded(button);
        }
    }
    private class MoveDownAction extends AbstractAction
    {
        private MoveDownAction(String name)
        {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            LogicalButton button = (LogicalButton)getValue("Button");
            int index = button.getIndex();

            // Mirror of the move-up swap, using the next lower index instead. Button 3 and button
            // 2 trade places.
            LogicalButton otherButton = buttons.get(index - 1);

            if(otherButton == null)
                return;

            button.setIndex(index - 1);

            RouterButton rButton = button.getPhysicalButton();

            if(rButton != null)
                rButton.setLogicalIndex(button.getIndex());

            buttons.put(button.getIndex(), button);

            otherButton.setIndex(index);

            rButton = otherButton.getPhysicalButton();

            if(rButton != null)
                rButton.setLogicalIndex(otherButton.getIndex());

            buttons.put(otherButton.getIndex(), otherButton);

            fireAdded(button);
        }
    }
    
    private class FixAction extends AbstractAction
    {
        private FixAction(String name)
        {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            LogicalButton button = (LogicalButton)getValue("Button");
            button.setFixed(true);
        }
    }

    private class UnFixAction extends AbstractAction
    {
        private UnFixAction(String name)
        {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            LogicalButton button = (LogicalButton)getValue("Button");
            button.setFixed(false);
        }
    }

    private class DeallocateAllAction extends AbstractAction
    {
        private DeallocateAllAction(String name)
        {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            LogicalButton buttonParent = (LogicalButton)getValue("Button");

            // Asks for confirmation first. Any answer other than Yes, including closing the
            // dialog, changes nothing.
            int response = JOptionPane.showConfirmDialog(buttonParent, "This will remove all custom key assignments.\n" +
                                                                        "Are you sure?",
                                                          "Deallocate All", JOptionPane.YES_NO_OPTION,
                                                          JOptionPane.QUESTION_MESSAGE);

            if(response != JOptionPane.YES_OPTION)
                return;

            // Clears both sides of every link, as the single deallocate does. Unlinked buttons are
            // skipped.
            for(LogicalButton button : buttons.values())
            {
                if(button.getPhysicalButton() != null)
                {
                    button.getPhysicalButton().setLogicalIndex(-1);
                    button.setPhysicalButton(null);
                }
            }
        }
    }
}
