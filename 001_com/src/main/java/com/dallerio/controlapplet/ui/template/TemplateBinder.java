package com.dallerio.controlapplet.ui.template;

import com.dallerio.controlapplet.common.MultiHashMap;
import com.dallerio.controlapplet.event.ControlClientListener;
import com.dallerio.controlapplet.event.MenuClientListener;
import com.dallerio.controlapplet.rollcall.clients.ControlMenuClient;
import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuTree;
import com.dallerio.controlapplet.ui.template.render.TemplatePage;
import com.dallerio.controlapplet.ui.template.render.TemplatePanel;
import com.dallerio.controlapplet.ui.template.widgets.RadioButtonList;
import com.dallerio.controlapplet.ui.template.widgets.TButton;
import com.dallerio.controlapplet.ui.template.widgets.TCheckBox;
import com.dallerio.controlapplet.ui.template.widgets.TDisplayData;
import com.dallerio.controlapplet.ui.template.widgets.TDisplayText;
import com.dallerio.controlapplet.ui.template.widgets.TEditBox;
import com.dallerio.controlapplet.ui.template.widgets.TGroupBox;
import com.dallerio.controlapplet.ui.template.widgets.TPreset;
import com.dallerio.controlapplet.ui.template.widgets.TRadioButton;
import com.dallerio.controlapplet.ui.template.widgets.TSendButton;
import com.dallerio.controlapplet.ui.template.widgets.TSlider;
import com.dallerio.controlapplet.ui.template.widgets.TTitle;
import com.dallerio.controlapplet.ui.template.widgets.TWidget;
import com.dallerio.controlapplet.ui.template.widgets.loudness.LoudnessDisplay;
import com.dallerio.controlapplet.ui.template.widgets.xypanel.XYPanel;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Keeps the widgets of one or more template panels in step with a shared menu tree. Control
 * values, display lines and menu changes from the client are routed to the bound widgets on the
 * EDT.
 */
public class TemplateBinder implements ControlClientListener, MenuClientListener {

    private static Logger logger = Logger.getLogger(TemplateBinder.class);

    // The control menu client is used to retrieve the values for the controls on
    // a page when that page is initialized.
    private ControlMenuClient controlMenuClient;

    // Set once in the constructor, do not modify after that.
    private MenuTree menuTree;

    // Map between the TemplatePanel and TemplateData.
    // A new TemplateData is added for each panel.
    private HashMap<TemplatePanel, TemplateData> templates;

    public TemplateBinder(TemplatePanel templatePanel, MenuTree menuTree,
                          ControlMenuClient controlMenuClient) {
        templates = new HashMap<TemplatePanel, TemplateData>();

        this.menuTree = menuTree;
        this.controlMenuClient = controlMenuClient;

        // applyMenuSet only walks the templates already in the map, so the first panel must be
        // added before it runs.
        addTemplate(templatePanel);

        // Bind widgets to the menu settings before registering
        // with the client to receive control/menu value updates.
        applyMenuSet();

        if (controlMenuClient != null) {
            controlMenuClient.addControlListener(this);
            controlMenuClient.addMenuListener(this);
        }
    }

    /**
     * A panel added after construction is not given the current menu state, because applyMenuSet
     * only runs in the constructor. Adding the same panel again replaces its bindings.
     */
    public void addTemplate(TemplatePanel templatePanel) {
        TemplateData tData = new TemplateData(templatePanel, menuTree);
        templates.put(templatePanel, tData);
    }

    public void removeTemplate(TemplatePanel templatePanel) {
        logger.debug("removeTemplate");

        templates.remove(templatePanel);

        // Clean up and remove listeners here:
        if (templates.isEmpty()) {
            // Listeners are removed only when the last panel goes, and the client reference is
            // then dropped for good. After that, panels added later get no updates and
            // initializePage fetches nothing.
            if (controlMenuClient != null) {
                controlMenuClient.removeControlListener(this);
                controlMenuClient.removeMenuListener(this);
                controlMenuClient = null;
            }
        }
    }

    private void applyMenuSet() {
        for (MenuEntry entry : menuTree) {
            applyMenu(entry);
        }
    }

    private void applyMenu(MenuEntry entry) {
        Collection<TemplateData> tDataSet = templates.values();
        Set<TemplatePanel> templateSet = templates.keySet();

        for (TemplateData tData : tDataSet) {
            MultiHashMap<Long, TWidget> menuIndexToWidget = tData.getMenuIndexToWidget();

            if (menuIndexToWidget.containsKey(entry.menuIndex)) {
                Iterator<TWidget> iter = menuIndexToWidget.iterator(entry.menuIndex);

                while (iter.hasNext()) {
                    TWidget widget = iter.next();

                    // Use the hidden/disabled state from the specified menu, rather than a child
                    // menu that the widget may be bound to.
                    if (widget instanceof RadioButtonList) {
                        // Cloning leaves the shared menu tree entry unchanged. The copy carries
                        // this entry's hidden and disabled state to the list.
                        MenuEntry menuCopy = entry.clone();
                        menuCopy.hidden = entry.isHidden();
                        menuCopy.disabled = entry.isDisabled();
                        widget.updateMenu(menuCopy);
                    } else widget.updateMenu(entry);

                    if (widget instanceof TGroupBox) {
                        TGroupBox box = (TGroupBox) widget;
                        // The group box can be bound to several menu entries of its command, so
                        // its visibility and enabled state are passed per menu index rather than
                        // set outright.
                        box.setVisible(!entry.isHidden(), entry.menuIndex);
                        box.setEnabled(!entry.isDisabled(), entry.menuIndex);
                    } else {
                        widget.setVisible(!entry.isHidden());
                        widget.setEnabled(!entry.isDisabled());
                    }
                }
            }
        }

        // Every panel's page visibility is updated for each entry, whether or not any of its
        // widgets is bound to it.
        for (TemplatePanel panel : templateSet) {
            panel.updatePageVisibility(entry);
        }
    }

    public void valueReceived(final ControlEntry controlEntry) {
        // Ensure the updating of the value is performed on the EDT:
        SwingUtilities.invokeLater(new Runnable() {

            public synchronized void run() {
                // Command numbers are String keys in commandToWidget, so the numeric command is
                // converted before the lookup.
                String commandNumber = String.valueOf(controlEntry.commandNumber);
                Collection<TemplateData> tDataSet = templates.values();

                for (TemplateData tData : tDataSet) {
                    MultiHashMap<String, TWidget> commandToWidget = tData.getCommandToWidget();

                    if (commandToWidget.containsKey(commandNumber)) {
                        Iterator<TWidget> iter = commandToWidget.iterator(commandNumber);

                        while (iter.hasNext()) {
                            TWidget widget = iter.next();
                            widget.updateValue(controlEntry);
                        }
                    } else {
                        // This is logged once for each template that lacks the command, so with
                        // several panels a single value can be logged several times.
                        logger.debug("No widget for command: " + commandNumber);
                    }
                }
            }
        });
    }

    public void displaydataReceived(final int line, final String text) {
        logger.trace("displaydataReceived");

        SwingUtilities.invokeLater(new Runnable() {
            public synchronized void run() {
                Collection<TemplateData> tDataSet = templates.values();

                for (TemplateData tData : tDataSet) {
                    MultiHashMap<String, TDisplayData> displayDataWidgets =
                            tData.getDisplayDataWidgets();

                    // Line numbers are String keys, the same form as TDisplayData.getLineNumber().
                    if (displayDataWidgets.containsKey(String.valueOf(line))) {
                        Iterator<TDisplayData> iter = displayDataWidgets.iterator(String.valueOf(line));
                        while (iter.hasNext()) {
                            TDisplayData display = iter.next();
                            display.updateLine(text);
                        }
                    }
                }
            }
        });
    }

    public void menuReceived(final MenuEntry menuEntry) {
        logger.debug("menuReceived");

        SwingUtilities.invokeLater(new Runnable() {
            public synchronized void run() {
                Vector<MenuEntry> branch = null;

                // Use the widget state in the composite menutree, not just new menu values:
                for (MenuEntry item : menuTree) {
                    // Only the first tree entry with the received menu index is used. If none
                    // matches, the update is dropped and no widget is touched.
                    if (item.menuIndex == menuEntry.menuIndex) {
                        menuEntry.copyValues(item);
                        branch = item.getBranch();
                        break;
                    }
                }

                if (branch == null) return;

                // The branch comes from the tree item, not from the received entry, and each of
                // its entries is re-applied to every template.
                for (MenuEntry item : branch) {
                    applyMenu(item);
                }
            }
        });
    }

    public void initializePage(TemplatePanel panel, TemplatePage page) {
        // A panel that was never added, or has already been removed, is ignored.
        TemplateData tData = templates.get(panel);

        if (tData != null) {
            tData.getPageInitializer().initializePage(page);
        }
    }

    /**
     * Class used to perform binding between the menu entries and the widgets
     * for a given unit.  It also provides collection classes that make it easy
     * to perform lookups.
     */
    private class TemplateData {

        // Initializing of a page is encapsulated into a PageInitializer object.
        private PageInitializer pageInitializer;

        // All of the widgets associated with a command, that are visible
        // to the user, are mapped via the command number. The command
        // number is maintained as a String.
        private MultiHashMap<String, TWidget> commandToWidget;

        // All of the widgets associated with a menu entry, that are
        // visible to the user, are mapped via the menu index.
        // The menu index is maintained as a long.
        private MultiHashMap<Long, TWidget> menuIndexToWidget;

        // All of the display data widgets, mapped via the line index.
        private MultiHashMap<String, TDisplayData> displayDataWidgets;

        private boolean debug;
        private MultiHashMap<TWidget, MenuEntry> widgetToMenuIndex;

        public TemplateData(TemplatePanel templatePanel, MenuTree menuTree) {
            debug = false;

            commandToWidget = new MultiHashMap<String, TWidget>();
            menuIndexToWidget = new MultiHashMap<Long, TWidget>();
            displayDataWidgets = new MultiHashMap<String, TDisplayData>();
            widgetToMenuIndex = new MultiHashMap<TWidget, MenuEntry>();

            ArrayList<TemplatePage> pages = templatePanel.getPages();
            pageInitializer = new PageInitializer(menuTree, pages);

            // Map command numbers against the menu entries, which could include
            // more than one menu entry for each command number.
            MultiHashMap<String, MenuEntry> commandToMenuEntry = new MultiHashMap<String, MenuEntry>();

            for (MenuEntry item : menuTree) {
                if (item.hasCommandNumber()) {
                    commandToMenuEntry.put(item.commandNumber, item);
                }
            }

            // Map each widget to each menu entry:
            // Iterate over every page of the panel, and match each widget
            // with its attached menu entry.

            for (TemplatePage page : pages) {
                ArrayList<TWidget> widgets = new ArrayList<TWidget>();
                ArrayList<TWidget> pageWidgets = page.getWidgets();

                // Add all nested widgets to the collection of page widgets:
                for (TWidget widget : pageWidgets) {
                    // The XYPanel itself goes into commandToWidget for all of its commands without
                    // a menu tree check. It is never bound to a menu entry, and only its nested
                    // widgets take part in menu binding.
                    if (widget instanceof XYPanel) {
                        widgets.addAll(((XYPanel) widget).getWidgets());

                        // The XYPanel may have more than one command number - map them all:
                        ArrayList<String> commandNumbers = ((XYPanel) widget).getCommands();
                        for (String cmdNum : commandNumbers) {
                            commandToWidget.put(cmdNum, widget);
                        }
                    } else if (widget instanceof LoudnessDisplay) {
                        // Get all of the command numbers used in the loudness meter:
                        ArrayList<String> commands = ((LoudnessDisplay) widget).getCommands();
                        // Each loudness display command is mapped without a menu tree check, and
                        // the display is never bound to a menu entry.
                        for (String cmdNum : commands) commandToWidget.put(cmdNum, widget);
                    } else {
                        widgets.add(widget);
                    }
                }

                // Widgets that match none of the types below still get value updates through
                // commandToWidget. They are never bound to a menu, though, so menu state does not
                // change their visibility or enabled state.
                for (TWidget widget : widgets) {
                    String cmdNum = widget.getCommandNumber();

                    // Display data widgets are matched by line number before any command check.
                    // They are never mapped by command or bound to a menu, and a null line leaves
                    // the widget unmapped.
                    if (widget instanceof TDisplayData) {
                        String line = ((TDisplayData) widget).getLineNumber();
                        if (line != null) displayDataWidgets.put(line, (TDisplayData) widget);
                        continue;
                    }

                    // Null and "-1" both mean the widget has no command. A command number that is
                    // absent from the menu tree also keeps the widget out of commandToWidget, so
                    // it receives no value updates.
                    if (cmdNum == null || cmdNum.equals("-1")) continue;
                    if (!commandToMenuEntry.containsKey(cmdNum)) continue;

                    commandToWidget.put(cmdNum, widget);

                    ArrayList<MenuEntry> menuEntries = commandToMenuEntry.getValues(widget.getCommandNumber());
                    // This guards the get(0) calls below against an empty list.
                    if (menuEntries.size() == 0) continue;

                    if (widget instanceof TGroupBox) {
                        // Bind every menu entry of the command to the group box.
                        for (MenuEntry item : menuEntries) {
                            bindMenuToWidget(item, widget);
                        }
                    } else if (widget instanceof RadioButtonList) {
                        // Bind to all menus with style 48 if there are any, otherwise to all menus.
                        MenuEntry menuRaw = getMenuEntryWithStyle(menuEntries, new int[]{48});
                        if (menuRaw != null) {
                            for (MenuEntry item : menuEntries) {
                                // Only style 48 entries are bound here, so other entries of the
                                // same command do not drive this list.
                                if (item.lineStyle == 48) {
                                    bindMenuToWidget(item, widget);
                                }
                            }
                        } else {
                            for (MenuEntry item : menuEntries) {
                                bindMenuToWidget(item, widget);
                            }
                        }
                    } else if (widget instanceof TSlider) {
                        // Bind to a menu with one of the slider styles where possible:
                        MenuEntry menu = getMenuEntryWithStyle(menuEntries, new int[]{80, 112, 160, 96, 144});

                        if (menu != null) {
                            bindMenuToWidget(menu, widget);
                        } else {
                            // Fall back to style 32.
                            menu = getMenuEntryWithStyle(menuEntries, new int[]{32});

                            // With neither a slider style nor style 32 present, the slider stays
                            // unbound.
                            if (menu != null) {
                                bindMenuToWidget(menu, widget);
                            }
                        }
                    } else if (widget instanceof TButton) {
                        // Prefer the style 48 menu whose minVal matches the button's command value,
                        // then any style 48 menu, then the first menu.
                        boolean handled = false;

                        for (MenuEntry item : menuEntries) {
                            // Matching on minVal lets several buttons that share one command each
                            // follow their own style 48 entry.
                            if (item.lineStyle == 48 && widget.getCommandValue().equals(item.minVal)) {
                                bindMenuToWidget(item, widget);
                                handled = true;
                                break;
                            }
                        }

                        if (!handled) {
                            MenuEntry menu = getMenuEntryWithStyle(menuEntries, new int[]{48});

                            if (menu != null) {
                                bindMenuToWidget(menu, widget);
                            } else bindMenuToWidget(menuEntries.get(0), widget);
                        }
                    } else if (widget instanceof TSendButton) {
                        // Bind to the menu with style 128 where possible:
                        MenuEntry menu = getMenuEntryWithStyle(menuEntries, new int[]{128});

                        if (menu != null) {
                            bindMenuToWidget(menu, widget);
                        } else {
                            bindMenuToWidget(menuEntries.get(0), widget);
                        }
                    } else if (widget instanceof TEditBox) {
                        // Bind to the menu with style 128 where possible:
                        MenuEntry menu = getMenuEntryWithStyle(menuEntries, new int[]{128});

                        if (menu != null) {
                            bindMenuToWidget(menu, widget);
                        } else {
                            bindMenuToWidget(menuEntries.get(0), widget);
                        }
                    } else if (widget instanceof TPreset) {
                        // Bind to the menu with style 128 where possible:
                        MenuEntry menu = getMenuEntryWithStyle(menuEntries, new int[]{128});

                        if (menu != null) {
                            bindMenuToWidget(menu, widget);
                        } else {
                            // Use a slider style if found, else style 32, else the first menu:
                            menu = getMenuEntryWithStyle(menuEntries, new int[]{80, 112, 160, 96, 144});

                            if (menu != null) {
                                bindMenuToWidget(menu, widget);
                            } else {
                                menu = getMenuEntryWithStyle(menuEntries, new int[]{32});

                                if (menu != null) {
                                    bindMenuToWidget(menu, widget);
                                } else {
                                    bindMenuToWidget(menuEntries.get(0), widget);
                                }
                            }
                        }
                    } else if (widget instanceof TRadioButton) {
                        // Prefer the style 48 menu whose minVal matches the command value,
                        // otherwise the first menu without style 48.
                        boolean handled = false;

                        for (MenuEntry item : menuEntries) {
                            if (item.lineStyle == 48 && widget.getCommandValue().equals(item.minVal)) {
                                bindMenuToWidget(item, widget);
                                handled = true;
                                break;
                            }
                        }

                        if (!handled) {
                            for (MenuEntry item : menuEntries) {
                                // If every entry of the command has style 48 and none matches the
                                // command value, the radio button stays unbound. Menu updates then
                                // leave its visibility and enabled state alone.
                                if (item.lineStyle != 48) {
                                    bindMenuToWidget(item, widget);
                                    break;
                                }
                            }
                        }
                    } else if (widget instanceof TCheckBox) {
                        // Bind to the menu with style 64 where possible:
                        MenuEntry menu = getMenuEntryWithStyle(menuEntries, new int[]{64});

                        if (menu != null) {
                            bindMenuToWidget(menu, widget);
                        } else {
                            bindMenuToWidget(menuEntries.get(0), widget);
                        }
                    } else if (widget instanceof TTitle) {
                        // Same binding rules as for TButton:
                        boolean handled = false;

                        for (MenuEntry item : menuEntries) {
                            if (item.lineStyle == 48 && widget.getCommandValue().equals(item.minVal)) {
                                bindMenuToWidget(item, widget);
                                handled = true;
                                break;
                            }
                        }

                        if (!handled) {
                            MenuEntry menu = getMenuEntryWithStyle(menuEntries, new int[]{48});

                            if (menu != null) {
                                bindMenuToWidget(menu, widget);
                            } else bindMenuToWidget(menuEntries.get(0), widget);
                        }
                    } else if (widget instanceof TDisplayText) {
                        // The display text can just be bound to its default menuEntry.
                        bindMenuToWidget(menuEntries.get(0), widget);
                    }
                }
            }

            if (debug) {
                System.out.println("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
                System.out.println("++++++      WIDGET To MENU bindings");
                if (controlMenuClient != null) {
                    System.out.println("++++++      " + controlMenuClient.getUnit());
                }
                System.out.println("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
                Set<TWidget> keys = widgetToMenuIndex.keySet();

                for (TWidget widget : keys) {
                    TemplatePage page = null;
                    Container parent = widget.getParent();

                    while (parent != null) {
                        if (parent instanceof TemplatePage) {
                            page = (TemplatePage) parent;
                            break;
                        }

                        parent = parent.getParent();
                    }

                    System.out.println("Widget = " + widget + "  page = " + page.getPageName());
                    Collection<MenuEntry> menuEntries = widgetToMenuIndex.getValues(widget);
                    for (MenuEntry entry : menuEntries) {
                        System.out.println("    " + entry);
                    }
                }
            }
        }

        /**
         * Returns the first menu entry in the list that matches one of the
         * specified line styles.  null is returned if a menu is not found.
         */
        private MenuEntry getMenuEntryWithStyle(ArrayList<MenuEntry> menuEntries, int[] validStyles) {
            // The outer loop walks the entries, so the first entry in list order that has any of
            // the given styles wins, and the order of validStyles sets no priority. For entries
            // styled [96, 80] and styles {80, 112, 160, 96, 144}, the style 96 entry is returned.
            for (MenuEntry item : menuEntries) {
                for (int n : validStyles) {
                    if (item.lineStyle == n) return item;
                }
            }

            return null;
        }

        private void bindMenuToWidget(MenuEntry menuEntry, TWidget widget) {
            menuIndexToWidget.put(menuEntry.menuIndex, widget);

            // widgetToMenuIndex is filled only when debug is set, and it is read only by the
            // binding dump in the constructor.
            if (debug) {
                widgetToMenuIndex.put(widget, menuEntry);
            }
        }

        public PageInitializer getPageInitializer() {
            return pageInitializer;
        }

        public MultiHashMap<String, TWidget> getCommandToWidget() {
            return commandToWidget;
        }

        public MultiHashMap<Long, TWidget> getMenuIndexToWidget() {
            return menuIndexToWidget;
        }

        public MultiHashMap<String, TDisplayData> getDisplayDataWidgets() {
            return displayDataWidgets;
        }
    }

    /**
     * Collects the command numbers used on each page, so that their values can be
     * requested from the ControlMenuClient when the page is initialized.
     */
    private class PageInitializer {

        // Map of TemplatePage to every command number contained in the page.
        // getValue(commandNumber) is called when the page is initialized.
        private MultiHashMap<TemplatePage, Command> commandsByPage;

        // Command numbers already added per page; cleared once the constructor completes.
        private MultiHashMap<TemplatePage, String> commandsAdded;

        /**
         * Builds its own command-to-menu map from the tree, the same way TemplateData does. Only
         * commands present in the tree are queued for ordinary and nested widgets.
         */
        public PageInitializer(MenuTree menuTree, ArrayList<TemplatePage> pages) {
            MultiHashMap<String, MenuEntry> commandToMenuEntry = new MultiHashMap<String, MenuEntry>();

            for (MenuEntry entry : menuTree) {
                if (entry.hasCommandNumber()) {
                    commandToMenuEntry.put(entry.commandNumber, entry);
                }
            }

            commandsByPage = new MultiHashMap<TemplatePage, Command>();
            commandsAdded = new MultiHashMap<TemplatePage, String>();

            // For each page, iterate thru the widgets, and extract the command number.
            for (TemplatePage page : pages) {
                ArrayList<TWidget> widgets = page.getWidgets();

                for (TWidget widget : widgets) {
                    if (widget instanceof XYPanel) {
                        // The nested widgets' command numbers are used to initialize values.
                        // Only initialise once for each command number.
                        ArrayList<TWidget> xyWidgets = ((XYPanel) widget).getWidgets();

                        for (TWidget xyWidget : xyWidgets) {
                            String cmdNum = xyWidget.getCommandNumber();
                            // Nested widgets pass the same checks as top-level ones, and each
                            // command number is queued at most once per page.
                            if (cmdNum != null && !cmdNum.equals("-1") && commandToMenuEntry.containsKey(cmdNum)) {
                                if (!commandsAdded.containsValue(page, cmdNum)) {
                                    commandsByPage.put(page, new Command(cmdNum, true));
                                    commandsAdded.put(page, cmdNum);
                                }
                            }
                        }

                        // Register the panel's own command numbers, without value retrieval.
                        ArrayList<String> xyCommands = ((XYPanel) widget).getCommands();
                        // These commands are queued with initialize false and are marked as added.
                        // A later widget on this page with the same command number is then skipped
                        // by the check below, so its value is not fetched at page initialization.
                        for (String cmdNum : xyCommands) {
                            commandsByPage.put(page, new Command(cmdNum, false));
                            commandsAdded.put(page, cmdNum);
                        }
                    } else if (widget instanceof LoudnessDisplay) {
                        // LoudnessDisplay commands are always initialized when the page is initialized.
                        ArrayList<String> commands = ((LoudnessDisplay) widget).getCommands();

                        // LoudnessDisplay commands skip the "-1", menu tree and already-added
                        // checks, and each one is queued for a fetch.
                        for (String cmdNum : commands) {
                            commandsByPage.put(page, new Command(cmdNum, true));
                            commandsAdded.put(page, cmdNum);
                        }
                    }

                    // This runs for every top-level widget, XYPanel and LoudnessDisplay included.
                    // Their own command number is queued as well if it is in the menu tree and not
                    // yet added for this page.
                    String cmdNum = widget.getCommandNumber();

                    if (cmdNum != null && !cmdNum.equals("-1") && commandToMenuEntry.containsKey(cmdNum)) {
                        if (!commandsAdded.containsValue(page, cmdNum)) {
                            commandsByPage.put(page, new Command(cmdNum, true));
                            commandsAdded.put(page, cmdNum);
                        }
                    }
                }
            }

            // The map is only needed while the constructor runs. Any use of commandsAdded after
            // this point would throw NullPointerException.
            commandsAdded = null;
        }

        public void initializePage(TemplatePage page) {
            // removeTemplate sets this to null once the last panel is removed. From then on, page
            // initialization fetches nothing.
            if (controlMenuClient == null) return;

            Iterator<Command> iter = commandsByPage.iterator(page);

            while (iter.hasNext()) {
                // A network failure on one command is logged and an interrupt is ignored. In both
                // cases the loop carries on with the next command.
                try {
                    Command command = iter.next();

                    // Only initialize commands marked for initialization:
                    if (command.isInitialize()) {
                        controlMenuClient.getValue(Integer.parseInt(command.getCommandNumber()));
                    }
                } catch (NetworkException e) {
                    logger.error("Initializing page " + page.getPageName() + ": " + e);
                } catch (InterruptedException e) {
                    // Ignored.
                }
            }
        }

        /**
         * A command number queued for a page. With initialize false, it stays listed but its value
         * is not fetched.
         */
        private class Command {
            private String commandNumber;
            private boolean initialize;

            private Command(String commandNumber, boolean initialize) {
                this.commandNumber = commandNumber;
                this.initialize = initialize;
            }

            public String getCommandNumber() {
                return commandNumber;
            }

            public boolean isInitialize() {
                return initialize;
            }
        }

    }
}
