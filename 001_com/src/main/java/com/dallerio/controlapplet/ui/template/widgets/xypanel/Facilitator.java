/*
 * Connects the XY router panel's source and destination button groups and its take, undo and
 * protect buttons to a WidgetListener. User actions become numeric or string writes to command
 * numbers, and incoming ControlEntry values are mapped back to source or destination indices
 * through Range blocks. The constructor reads every command number from the template element and
 * builds the list of subscribed commands, plus two list widgets that receive menu updates.
 * Selection state in currentDestIndex, currentSourceIndex and lastRoutedSourceIndex is shared by
 * setDestination, setCrosspoint and updateValue. Two progress counters, fc and bc, are polled by
 * InitializingTimer until both finish or stall.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.template.TemplateElement;
import com.dallerio.controlapplet.rollcall.template.parser.XYPanelSettings;
import com.dallerio.controlapplet.ui.template.widgets.TWidget;
import com.dallerio.controlapplet.ui.template.widgets.WidgetListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Facilitator
{
	/**
	 * Each base is a decimal command number that starts a block of per-channel commands, one per
	 * source or destination; the string "0" marks a block as unused throughout the class.
	 */
	private String cmdRoutingDestBase;
	private String cmdProtectDestBase;
	private String cmdStatusDestBase;
	private String cmdNameDestBase;
	private String cmdNameSourceBase;

	/**
	 * Single command numbers rather than blocks; "0" likewise means the command is not configured
	 * and is left out of the subscription list.
	 */
	private String cmdDestRouteIndex;
	private String cmdSourceNameIndex;
	private String cmdDestNameIndex;
	private String cmdSourceRoute;
	private String cmdSourceName;
	private String cmdDestName;

	/**
	 * When true, channel indices start at 1, and getCommandNumber and Range.getIndex shift by one
	 * so the first index still maps to the base command.
	 */
	private boolean oneBased;

	/**
	 * Each range stays null when its base is "0", so updateValue checks for null before calling
	 * inRange.
	 */
	private Range cmdRoutingDestRange;
	private Range cmdProtectDestRange;
	private Range cmdStatusDestRange;
	private Range cmdNameDestRange;
	private Range cmdReferenceSourceRange;
	private Range cmdNameSourceRange;

	/**
	 * Covers the inclusive command numbers start to start+range-1. getIndex turns a command back
	 * into a channel index: with start 1000, range 16 and command 1003 it returns 3, or 4 when
	 * oneBased; outside the block it returns -1.
	 */
	private class Range
	{
		private long start;
		private long end;

		/**
		 * A range of 0 makes end smaller than start, so inRange then matches nothing.
		 */
		private Range(long start, int range)
		{
			this.start = start;
			this.end = start + range - 1;
		}

		private boolean inRange(long command)
		{
			return command >= start  &&  command <= end;
		}

		private int getIndex(long command)
		{
			if (inRange(command))
			{
				int index = (int)(command - start);
				return (oneBased ? index + 1 : index);
			}
			else return -1;
		}
	}

	private XYPanel xyPanel;
	private SourceButtonGroup sourceButtonGroup;
	private DestButtonGroup destButtonGroup;
	private TakeButton takeButton;
	private UndoButton undoButton;
	private ProtectButton protectButton;
	private ArrayList<TWidget> widgets;
	private ArrayList<String> commands;
	private WidgetListener widgetListener;

	/**
	 * Source index sent by the most recent take, or -1; updateValue compares the routed response
	 * against it to decide whether undo becomes active.
	 */
	private int lastRoutedSourceIndex = -1;
	private int currentSourceIndex = -1;
	private int currentDestIndex = -1;
	private boolean waitingForCrosspointResponse = false;
	private javax.swing.Timer crosspointTimer;

	/**
	 * The fc maximum is the number of subscribed commands, and the fc value is raised once per
	 * command in getCommandValues. The bc maximum is the summed counts of the enabled button
	 * lists, and the bc value is raised per backchan menu entry in updateMenu.
	 */
	private int fcInitializingMax = 0;
	private volatile int fcInitializingValue = 0;
	private boolean fcInitialized = false;
	private int bcInitializingMax = 0;
	private volatile int bcInitializingValue = 0;
	private boolean bcInitialized = false;

	/**
	 * Integer.parseInt and Long.valueOf throw NumberFormatException if the count, one-based or
	 * base attributes are not numeric. The facilitator registers itself with every button before
	 * any command lists are built.
	 */
	public Facilitator(XYPanel xyPanel)
	{
		this.xyPanel = xyPanel;
		TemplateElement te = xyPanel.templateElement;

		cmdRoutingDestBase = te.getAttributeValue(XYPanelSettings.CMD_ROUTING_DEST_BASE);
		cmdProtectDestBase = te.getAttributeValue(XYPanelSettings.CMD_PROTECT_DEST_BASE);
		cmdStatusDestBase = te.getAttributeValue(XYPanelSettings.CMD_STATUS_DEST_BASE);
		String cmdReferenceSourceBase = te.getAttributeValue(XYPanelSettings.CMD_REFERENCE_SOURCE_BASE);
		cmdNameDestBase = te.getAttributeValue(XYPanelSettings.CMD_NAME_DEST_BASE);
		cmdNameSourceBase = te.getAttributeValue(XYPanelSettings.CMD_NAME_SOURCE_BASE);

		cmdDestRouteIndex = te.getAttributeValue(XYPanelSettings.CMD_DEST_ROUTE_INDEX);
		cmdSourceNameIndex = te.getAttributeValue(XYPanelSettings.CMD_SOURCE_NAME_INDEX);
		cmdDestNameIndex = te.getAttributeValue(XYPanelSettings.CMD_DEST_NAME_INDEX);
		cmdSourceRoute = te.getAttributeValue(XYPanelSettings.CMD_SOURCE_ROUTE);
		cmdSourceName = te.getAttributeValue(XYPanelSettings.CMD_SOURCE_NAME);
		cmdDestName = te.getAttributeValue(XYPanelSettings.CMD_DEST_NAME);
		String cmdDestProtect = te.getAttributeValue(XYPanelSettings.CMD_DEST_PROTECT);

		oneBased = Integer.parseInt(te.getAttributeValue(XYPanelSettings.ONE_BASED)) > 0;

		int sourceCount = Integer.parseInt(te.getAttributeValue(XYPanelSettings.SOURCE_COUNT));
		int destCount = Integer.parseInt(te.getAttributeValue(XYPanelSettings.DEST_COUNT));

		this.sourceButtonGroup = xyPanel.sourceButtonGroup;
		this.destButtonGroup = xyPanel.destButtonGroup;
		this.takeButton = xyPanel.takeButton;
		this.undoButton = xyPanel.undoButton;
		this.protectButton = xyPanel.protectButton;
		this.widgetListener = xyPanel.widgetListener;

		sourceButtonGroup.setFacilitator(this);
		destButtonGroup.setFacilitator(this);
		takeButton.setFacilitator(this);
		undoButton.setFacilitator(this);
		protectButton.setFacilitator(this);

		// list of TWidgets to be updated
		widgets = new ArrayList<>();

		// list of commands that we are interested in
		commands = new ArrayList<>();

		if (!cmdSourceRoute.equals("0"))
		{
			widgets.add(new SourceButtonList());
			commands.add(cmdSourceRoute);
			bcInitializingMax += sourceCount;
		}

		if (!cmdDestRouteIndex.equals("0"))
		{
			widgets.add(new DestButtonList());
			commands.add(cmdDestRouteIndex);
			bcInitializingMax += destCount;
		}

		if (!cmdSourceNameIndex.equals("0"))
		{
			commands.add(cmdSourceNameIndex);
		}

		if (!cmdDestNameIndex.equals("0"))
		{
			commands.add(cmdDestNameIndex);
		}

		if (!cmdSourceName.equals("0"))
		{
			commands.add(cmdSourceName);
		}

		if (!cmdDestName.equals("0"))
		{
			commands.add(cmdDestName);
		}

		if (!cmdDestProtect.equals("0"))
		{
			commands.add(cmdDestProtect);
		}

		// The loops run from start to stop-1, and getCommandNumber subtracts the same offset. With
		// base 2000, oneBased and sourceCount 4, i runs 1 to 4 and adds 2000 to 2003, which is the
		// same block Range(2000, 4) covers.
		int start = oneBased ? 1 : 0;
		int stop = start + sourceCount;
		if (!cmdNameSourceBase.equals("0"))
		{
			for (int i = start; i < stop; i++)
			{
				commands.add(getCommandNumber(cmdNameSourceBase, i));
			}
			cmdNameSourceRange = new Range(Long.valueOf(cmdNameSourceBase), sourceCount);
		}

		if (!cmdReferenceSourceBase.equals("0"))
		{
			for (int i = start; i < stop; i++)
			{
				commands.add(getCommandNumber(cmdReferenceSourceBase, i));
			}
			cmdReferenceSourceRange = new Range(Long.valueOf(cmdReferenceSourceBase), sourceCount);
		}

		stop = start + destCount;
		if (!cmdRoutingDestBase.equals("0"))
		{
			for (int i = start; i < stop; i++)
			{
				commands.add(getCommandNumber(cmdRoutingDestBase, i));
			}
			cmdRoutingDestRange = new Range(Long.valueOf(cmdRoutingDestBase), destCount);
		}

		if (!cmdProtectDestBase.equals("0"))
		{
			for (int i = start; i < stop; i++)
			{
				commands.add(getCommandNumber(cmdProtectDestBase, i));
			}
			cmdProtectDestRange = new Range(Long.valueOf(cmdProtectDestBase), destCount);
		}

		if (!cmdStatusDestBase.equals("0"))
		{
			for (int i = start; i < stop; i++)
			{
				commands.add(getCommandNumber(cmdStatusDestBase, i));
			}
			cmdStatusDestRange = new Range(Long.valueOf(cmdStatusDestBase), destCount);
		}

		if (!cmdNameDestBase.equals("0"))
		{
			for (int i = start; i < stop; i++)
			{
				commands.add(getCommandNumber(cmdNameDestBase, i));
			}
			cmdNameDestRange = new Range(Long.valueOf(cmdNameDestBase), destCount);
		}

		// Initialization counts as already done if the panel reports it or if nothing is pending
		// for that counter.
		fcInitializingMax = commands.size();
		fcInitialized = xyPanel.originalFcInitialized || fcInitializingMax == 0;
		bcInitialized = xyPanel.originalBcInitialized || bcInitializingMax == 0;

		// The polling timer is started only while at least one counter is still pending.
		if (!isInitialized()) new InitializingTimer();
	}

	public synchronized boolean isFcInitialized() { return fcInitialized; }
	public synchronized boolean isBcInitialized() { return bcInitialized; }

	public synchronized boolean isInitialized()
	{
		return fcInitialized && bcInitialized;
	}

	/**
	 * Only unfinished counters contribute. For example, fc done and a bc maximum of 32 gives 32;
	 * getInitializingValue follows the same rule, so the two values stay comparable.
	 */
	public synchronized int getInitializingMax()
	{
		return (fcInitialized ? 0 : fcInitializingMax) + (bcInitialized ? 0 : bcInitializingMax);
	}

	public synchronized int getInitializingValue()
	{
		return (fcInitialized ? 0 : fcInitializingValue) + (bcInitialized ? 0 : bcInitializingValue);
	}

	private synchronized void incrementFcInitializingValue() { fcInitializingValue++; }
	private synchronized int getFcInitializingValue() { return fcInitializingValue; }

	private synchronized void incrementBcInitializingValue() { bcInitializingValue++; }
	private synchronized int getBcInitializingValue() { return bcInitializingValue; }

	public ArrayList<TWidget> getWidgets() { return widgets; }
	public ArrayList<String> getCommands() { return commands; }

	/**
	 * Does nothing without a selected destination or when that destination is protected. The undo
	 * button receives the currently shown source before the routing write, so it can restore the
	 * earlier crosspoint; take is then disabled until a new preselection.
	 */
	public void setCrosspoint(int sourceIndex)
	{
		if (currentDestIndex == -1) return;
		if (destButtonGroup.isProtect(currentDestIndex)) return;

		lastRoutedSourceIndex = sourceIndex;

		undoButton.setPreviousSource(sourceButtonGroup.getButton(currentSourceIndex));
		undoButton.setDestIndex(currentDestIndex);
		waitingForCrosspointResponse = true;
		widgetListener.setNumericValue(getCommandNumber(cmdRoutingDestBase, currentDestIndex), sourceIndex);
		takeButton.setActive(false);

		// One Swing timer is shared by all takes and restarted on each one. It fires on the Swing
		// event thread.
		/*
		 * stop waiting for the routed value after a second,
		 * so later routed values don't activate the undo button.
		 */
		if (crosspointTimer == null)
		{
			// Created once and reused. restart postpones expiry for each new take, and
			// setRepeats(false) makes it fire a single time.
			crosspointTimer = new javax.swing.Timer(1000, new ActionListener()
			{
				@Override public void actionPerformed(ActionEvent e)
				{
					waitingForCrosspointResponse = false;
					lastRoutedSourceIndex = -1;
				}
			});
			crosspointTimer.setRepeats(false);
		}
		crosspointTimer.restart();
	}

	/**
	 * Writes directly to the routing block for the given destination, bypassing the protect check
	 * made in setCrosspoint.
	 */
	public void undoCrosspoint(int sourceIndex, int destIndex)
	{
		// don't allow user to undo a routed source
		// setting this to -1 triggers the undo button to deactivate
		lastRoutedSourceIndex = -1;

		// official undo
		widgetListener.setNumericValue(getCommandNumber(cmdRoutingDestBase, destIndex), sourceIndex);
	}

	/**
	 * Clicking the selected destination again clears the selection and both highlights. Otherwise
	 * the source shown is the destination's stored source, except for a multi-channel destination
	 * that is not married, which shows none (-1).
	 */
	public void setDestination(int destIndex)
	{
		takeButton.setActive(false);
		undoButton.setActive(false);

		if (destIndex == currentDestIndex)
		{
			currentDestIndex = -1;
			destButtonGroup.setCurrentDestIndex(-1);
			sourceButtonGroup.setCurrentSourceIndex(-1);
		}
		else
		{
			DestButton button = destButtonGroup.setCurrentDestIndex(destIndex);
			currentDestIndex = destIndex;

			// if destination is single-channel (or married multi-channel)
			// then use associated source index
			int sourceIndex =
				button.isMultiChannel() && !button.isMarried() ?
				-1 : destButtonGroup.getSourceIndex(destIndex);
			sourceButtonGroup.setCurrentSourceIndex(sourceIndex);

			lastRoutedSourceIndex = -1;
			currentSourceIndex = sourceIndex;
		}
	}

	/**
	 * A null button clears the preselection and deactivates take; ignored when no destination is
	 * selected or when it is protected.
	 */
	public void preSelectSource(SourceButton button)
	{
		if (currentDestIndex == -1) return;
		if (destButtonGroup.isProtect(currentDestIndex)) return;

		sourceButtonGroup.setPreselectedSourceIndex(button);
		takeButton.setActive(button != null);
		takeButton.setPreSelected(button);
	}

	/**
	 * Without a per-source name block, the index is written to the index command first and the
	 * name is then written to the shared name command. With a block, the name goes straight to
	 * that source's own command.
	 */
	public void setSourceName(int sourceIndex, String name)
	{
		if (cmdNameSourceBase.equals("0"))
		{
			widgetListener.setNumericValue(cmdSourceNameIndex, sourceIndex);
			widgetListener.setStringValue(cmdSourceName, name);
		}
		else
		{
			widgetListener.setStringValue(getCommandNumber(cmdNameSourceBase, sourceIndex), name);
		}
	}

	public void setDestName(int destIndex, String name)
	{
		if (cmdNameDestBase.equals("0"))
		{
			widgetListener.setNumericValue(cmdDestNameIndex, destIndex);
			widgetListener.setStringValue(cmdDestName, name);
		}
		else
		{
			widgetListener.setStringValue(getCommandNumber(cmdNameDestBase, destIndex), name);
		}
	}

	/**
	 * Protect state is sent as 1 or 0 to the destination's entry in the protect block.
	 */
	public void setDestProtect(int destIndex, boolean state)
	{
		widgetListener.setNumericValue(getCommandNumber(cmdProtectDestBase, destIndex), state ? 1 : 0);
	}

	/**
	 * The ranges are tested in a fixed order, and only the first one containing the command is
	 * handled. A source name also updates the source names shown on the destination buttons.
	 */
	public void updateValue(ControlEntry ce)
	{
		if (ce == null) return;

		long command = ce.commandNumber;

		if (cmdNameSourceRange != null && cmdNameSourceRange.inRange(command))
		{
			sourceButtonGroup.setChannelName(cmdNameSourceRange.getIndex(command), ce.stringValue);
			destButtonGroup.updateSourceName(cmdNameSourceRange.getIndex(command), ce.stringValue);
		}
		else if (cmdReferenceSourceRange != null && cmdReferenceSourceRange.inRange(command))
		{
			sourceButtonGroup.setChannelReference(cmdReferenceSourceRange.getIndex(command), ce.stringValue);
		}
		else if (cmdNameDestRange != null && cmdNameDestRange.inRange(command))
		{
			destButtonGroup.setDestName(cmdNameDestRange.getIndex(command), ce.stringValue);
		}
		else if (cmdProtectDestRange != null && cmdProtectDestRange.inRange(command))
		{
			int index = cmdProtectDestRange.getIndex(command);
			destButtonGroup.setProtect(index, ce.numericValue > 0);
			if (index == currentDestIndex) protectButton.update();
		}
		else if (cmdStatusDestRange != null && cmdStatusDestRange.inRange(command))
		{
			int index = cmdStatusDestRange.getIndex(command);
			// Status bits are read separately: bit 0 is protect, bit 1 married, bit 2
			// multi-channel. A value of 5 sets protect and multi-channel but not married.
			destButtonGroup.setProtect(index, (ce.numericValue & 0x01) > 0);
			if (index == currentDestIndex) protectButton.update();
			destButtonGroup.setMarried(index, (ce.numericValue & 0x02) > 0);
			destButtonGroup.setMultiChannel(index, (ce.numericValue & 0x04) > 0);
		}
		else if (cmdRoutingDestRange != null && cmdRoutingDestRange.inRange(command))
		{
			int index = cmdRoutingDestRange.getIndex(command);
			int sourceIndex = ce.numericValue;
			// String-typed entries carry the source name themselves; otherwise it is looked up
			// from the source button for that index.
			String name = ce.stringType ? ce.stringValue : sourceButtonGroup.getChannelName(sourceIndex);

			// Only the selected destination updates the highlight and undo. If source 7 was taken
			// and 7 comes back within the timer's second, undo activates; any other value, or a
			// late response, leaves undo inactive.
			if (index == currentDestIndex)
			{
				sourceButtonGroup.setCurrentSourceIndex(sourceIndex);
				currentSourceIndex = sourceIndex;
				takeButton.setActive(false);
				if (waitingForCrosspointResponse)
					undoButton.setActive(lastRoutedSourceIndex == sourceIndex);
				else
				{
					undoButton.setActive(false);
					lastRoutedSourceIndex = -1;
				}
			}

			// Every destination, selected or not, records its routed source so that a later
			// setDestination can show it.
			destButtonGroup.setSourceName(index, name);
			destButtonGroup.setSourceIndex(index, sourceIndex);
		}
	}

	/**
	 * Computes base + index, minus one when oneBased. Base 3000 with index 5 gives 3004 if
	 * oneBased and 3005 if not.
	 */
	private String getCommandNumber(String base, int index)
	{
		return String.valueOf((Long.valueOf(base) + index - (oneBased ? 1 : 0)));
	}

	/**
	 * Driven by the menu of the source routing command. The entry's minVal is the button ID, and
	 * hidden entries mark the channel unused. Style-only entries change only the used flag and do
	 * not advance bc progress.
	 */
	private class SourceButtonList extends AbstractRadioButtonList
	{
		@Override public String getCommandNumber() { return cmdSourceRoute; }
		// not interested in value updates from control
		// button ID corresponds to source router index
		// when command and button ID numbers are the same
		@Override public void updateValue(final ControlEntry ce) {}
		@Override public void updateMenu(final MenuEntry me)
		{
			int buttonID = Integer.valueOf(me.minVal);
			sourceButtonGroup.setChannelUsed(buttonID, !me.isHidden());

			if (!me.styleOnly)
			{
				sourceButtonGroup.setChannelName(buttonID, me.name);
				destButtonGroup.updateSourceName(buttonID, me.name);
				if (!bcInitialized &&  me.backchan) incrementBcInitializingValue();
			}
		}

		/** this does not directly correspond to a menu entry */
		@Override public MenuEntry getMenuEntry() { return null; }
	}

	private class DestButtonList extends AbstractRadioButtonList
	{
		@Override public String getCommandNumber() { return cmdDestRouteIndex; }
		// not interested in value updates from control
		// button ID corresponds to destination router index
		// when command and indexes are the same
		@Override public void updateValue(final ControlEntry ce) {}
		@Override public void updateMenu(final MenuEntry me)
		{
			int buttonID = Integer.valueOf(me.minVal);
			destButtonGroup.setChannelUsed(buttonID, !me.isHidden());

			if (!me.styleOnly)
			{
				// A name holding three spaces is split into the destination name and its routed
				// source name; the source name is applied only when there are exactly two parts.
				String[] tokens = me.name.split("   ");
				destButtonGroup.setDestName(buttonID, tokens[0]);
				if (tokens.length == 2)
					destButtonGroup.setSourceName(buttonID, tokens[1]);

				if (!bcInitialized && me.backchan)
					incrementBcInitializingValue();
			}
		}

		/** this does not directly correspond to a menu entry */
		@Override public MenuEntry getMenuEntry() { return null; }
	}


	/**
	 * Fetches every subscribed command through widgetListener.getValue and counts a null result as
	 * a failure. Each progress increment, and the error dialog, is queued to the Swing thread.
	 * More than 8 failures report only a count, while 1 to 8 list the command numbers.
	 */
	public void getCommandValues()
	{
		if (fcInitialized) return;

		// a non-numeric unit ID is not a valid target
		try { Integer.parseInt(xyPanel.unitID); }
		catch (NumberFormatException nfe)
		{
			fcInitialized = true;
			return;
		}

		final ArrayList<String> failures = new ArrayList<>();

		for (final String command : commands)
		{
			if (widgetListener.getValue(command) == null) failures.add(command);
			SwingUtilities.invokeLater(new Runnable() { @Override public void run() { incrementFcInitializingValue(); } });
		}

		SwingUtilities.invokeLater(new Runnable() { @Override public void run()
		{
			if (failures.size() > 8)
			{
				JOptionPane.showMessageDialog(null,
				"Failed to get values for multiple commands" + "\ncommand count = " + failures.size(),
				"Unit Connection", JOptionPane.ERROR_MESSAGE);
			}
			else if (failures.size() > 0  &&  failures.size() <= 8)
			{
				StringBuilder sb = new StringBuilder();
				for (String command : failures) sb.append(command).append("  ");

				JOptionPane.showMessageDialog(null,
				"Failed to get values for the following commands\n" + sb.toString(),
				"Unit Connection", JOptionPane.ERROR_MESSAGE);
			}
		}});
	}


	// -------------------------------------------------------------------------


	private class InitializingTimer implements ActionListener
	{
		private final int DELAY = 50;
		private final int TIMEOUT = 1000;
		private final int MAX_RETRIES = TIMEOUT / DELAY;

		private int fcRetryCounter = MAX_RETRIES;
		private int bcRetryCounter = MAX_RETRIES;
		private javax.swing.Timer timer;
		private int fcPrevious = 0;
		private int bcPrevious = 0;

		private InitializingTimer()
		{
			timer = new javax.swing.Timer(DELAY, this);
			timer.setDelay(DELAY);
			timer.setRepeats(true);
			timer.start();
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			int fcCurrent = getFcInitializingValue();
			int bcCurrent = getBcInitializingValue();

			// Any change resets the stall count to 20. For example, fc stuck at 12 of 40 for 20
			// ticks is still forced to done.
			if (fcPrevious == fcCurrent)
			{
				fcRetryCounter--;
				if (fcRetryCounter == 0) fcInitialized = true;
			}
			else
			{
				fcPrevious = fcCurrent;
				fcRetryCounter = MAX_RETRIES;
				fcInitialized = fcInitialized || fcCurrent == fcInitializingMax;
			}

			if (bcPrevious == bcCurrent)
			{
				bcRetryCounter--;
				if (bcRetryCounter == 0) bcInitialized = true;
			}
			else
			{
				bcPrevious = bcCurrent;
				bcRetryCounter = MAX_RETRIES;
				bcInitialized = bcInitialized || bcCurrent == bcInitializingMax;
			}

			if (isInitialized())
			{
				timer.stop();

				bcInitialized = true;
				fcInitialized = true;

				xyPanel.calculateSize();
			}
			else xyPanel.repaint();
		}
	}
}
