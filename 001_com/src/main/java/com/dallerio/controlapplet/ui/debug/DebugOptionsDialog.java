/*
 * Modal dialog for changing logging at runtime through LogForJ: three check boxes switch the file,
 * socket and console outputs, and one column of radio buttons per logger sets that logger's level.
 * The constructor builds the panel, loads the current output settings into the check boxes, and
 * then blocks in setVisible until OK or Escape disposes the dialog. Check box changes reach
 * LogForJ through itemStateChanged. Each radio button calls LogForJ directly from its own action
 * listener, so every click takes effect at once and there is no cancel.
 */
package com.dallerio.controlapplet.ui.debug;

import com.dallerio.controlapplet.logging.LogForJ;
import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.controlapplet.ui.common.PMDialog;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DebugOptionsDialog extends PMDialog implements ItemListener {

	private JButton buttonOK;
	private JCheckBox socketAppender;
	private JCheckBox fileAppender;
	private JCheckBox consoleAppender;
	/**
	 * True while the constructor is copying current settings into the check boxes, so
	 * itemStateChanged ignores the events that setSelected fires then.
	 */
	private boolean initializing;
	private LogForJ logForJ = LogForJ.getInstance();

	public DebugOptionsDialog(Frame frame) {
		super(frame);
		// Must be set before createPanel, because the check boxes get their item listener there.
		this.initializing = true;

		this.setTitle("Logging Options");

		// Also creates buttonOK and the three check boxes, so it has to run before the lines below
		// use them.
		JPanel panel = createPanel();
		this.setContentPane(panel);

		/* keyboard shortcuts */
		this.getRootPane().setDefaultButton(this.buttonOK);
		this.buttonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		// Escape closes the dialog the same way OK does, from any focused component inside the
		// panel.
		panel.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		// Being modal, the later setVisible(true) blocks the caller until the dialog is disposed.
		this.setModal(true);
		this.setResizable(false);
		this.pack();
		this.setLocationRelativeTo(frame);

		/* init UI */
		this.fileAppender.setSelected(logForJ.isOutputToFile());
		this.socketAppender.setSelected(logForJ.isOutputToSocket());
		this.consoleAppender.setSelected(logForJ.isOutputToConsole());

		this.initializing = false;

		// Shown only after initializing is cleared, so from here on user changes to the check
		// boxes reach LogForJ.
		this.setVisible(true);
	}

	private JPanel createPanel() {
		JPanel outerPanel = new InsetPanel(new Insets(0, 0, 10, 0));
		outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));

		JPanel loggerPanel = new InsetPanel(new Insets(10, 10, 10, 10));
		ArrayList loggers = logForJ.getLoggers();
		// One row with one column for the outputs panel plus one per logger, for example three
		// columns when there are two loggers.
		loggerPanel.setLayout(new GridLayout(1, loggers.size() + 1));
		loggerPanel.add(createAppenderPanel());
		for (Logger logger : (ArrayList<Logger>) loggers) {
			loggerPanel.add(createLevelPanel(logger));
		}

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		this.buttonOK = new JButton("OK");

		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(this.buttonOK);
		buttonPanel.add(Box.createHorizontalGlue());

		outerPanel.add(loggerPanel);
		outerPanel.add(Box.createVerticalGlue());
		outerPanel.add(buttonPanel);

		return outerPanel;
	}

	private JPanel createAppenderPanel() {
		JPanel container = new JPanel();
		container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Appenders"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		/* file appender */
		this.fileAppender = new JCheckBox("File");
		this.fileAppender.setFocusPainted(false);
		panel.add(this.fileAppender);
		this.fileAppender.addItemListener(this);

		/* socket appender */
		this.socketAppender = new JCheckBox("Socket");
		this.socketAppender.setFocusPainted(false);
		panel.add(this.socketAppender);
		this.socketAppender.addItemListener(this);

		/* console appender */
		this.consoleAppender = new JCheckBox("Console");
		this.consoleAppender.setFocusPainted(false);
		panel.add(this.consoleAppender);
		this.consoleAppender.addItemListener(this);

		container.add(panel);
		return container;
	}

	private JPanel createLevelPanel(final Logger logger) {
		// The title is the last dotted segment of the logger name, for example "a.b.Network" gives
		// "Network"; a name with no dots is used whole.
		String[] nameParts = logger.getName().split("\\.");
		String name = nameParts[nameParts.length - 1];
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Level"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		panel.add(new JLabel(name));
		ButtonGroup buttonGroup = new ButtonGroup();

		/* off radio button */
		JRadioButton offLevelButton = new JRadioButton("Off");
		offLevelButton.setFocusPainted(false);
		buttonGroup.add(offLevelButton);
		panel.add(offLevelButton);
		offLevelButton.setActionCommand("off");
		// Action listeners fire on user clicks but not on the setSelected calls below, so setting
		// the initial state does not call LogForJ.
		offLevelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				logForJ.setLogLevel(logger, Level.OFF);
			}
		});
		// A button is preselected only when the logger's own level is exactly that level; if the
		// logger has no level of its own, none of the seven buttons starts selected.
		offLevelButton.setSelected(logger.getLevel() == Level.OFF);

		/* fatal radio button */
		JRadioButton fatalLevelButton = new JRadioButton("Fatal");
		fatalLevelButton.setFocusPainted(false);
		buttonGroup.add(fatalLevelButton);
		panel.add(fatalLevelButton);
		fatalLevelButton.setActionCommand("fatal");
		fatalLevelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				logForJ.setLogLevel(logger, Level.FATAL);
			}
		});
		fatalLevelButton.setSelected(logger.getLevel() == Level.FATAL);

		/* error radio button */
		JRadioButton errorLevelButton = new JRadioButton("Error");
		errorLevelButton.setFocusPainted(false);
		buttonGroup.add(errorLevelButton);
		panel.add(errorLevelButton);
		errorLevelButton.setActionCommand("error");
		errorLevelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				logForJ.setLogLevel(logger, Level.ERROR);
			}
		});
		errorLevelButton.setSelected(logger.getLevel() == Level.ERROR);

		/* warn radio button */
		JRadioButton warnLevelButton = new JRadioButton("Warn");
		warnLevelButton.setFocusPainted(false);
		buttonGroup.add(warnLevelButton);
		panel.add(warnLevelButton);
		warnLevelButton.setActionCommand("warn");
		warnLevelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				logForJ.setLogLevel(logger, Level.WARN);
			}
		});
		warnLevelButton.setSelected(logger.getLevel() == Level.WARN);

		/* info radio button */
		JRadioButton infoLevelButton = new JRadioButton("Info");
		infoLevelButton.setFocusPainted(false);
		buttonGroup.add(infoLevelButton);
		panel.add(infoLevelButton);
		infoLevelButton.setActionCommand("info");
		infoLevelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				logForJ.setLogLevel(logger, Level.INFO);
			}
		});
		infoLevelButton.setSelected(logger.getLevel() == Level.INFO);

		/* debug radio button */
		JRadioButton debugLevelButton = new JRadioButton("Debug");
		debugLevelButton.setFocusPainted(false);
		buttonGroup.add(debugLevelButton);
		panel.add(debugLevelButton);
		debugLevelButton.setActionCommand("debug");
		debugLevelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				logForJ.setLogLevel(logger, Level.DEBUG);
			}
		});
		debugLevelButton.setSelected(logger.getLevel() == Level.DEBUG);

		/* trace radio button */
		JRadioButton traceLevelButton = new JRadioButton("Trace");
		traceLevelButton.setFocusPainted(false);
		buttonGroup.add(traceLevelButton);
		panel.add(traceLevelButton);
		traceLevelButton.setActionCommand("trace");
		traceLevelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				logForJ.setLogLevel(logger, Level.TRACE);
			}
		});
		traceLevelButton.setSelected(logger.getLevel() == Level.TRACE);

		return panel;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
	 */
	public void itemStateChanged(ItemEvent e) {
		if (this.initializing) {
			return;
		}
		// Any state other than DESELECTED counts as selected.
		boolean selected = e.getStateChange() != ItemEvent.DESELECTED;
		Object source = e.getSource();
		// The source is matched by identity to find which output to switch; events from other
		// sources do nothing.
		if (source == socketAppender) {
			logForJ.setOutputToSocket(selected);
		} else if (source == fileAppender) {
			logForJ.setOutputToFile(selected);
		} else if (source == consoleAppender) {
			logForJ.setOutputToConsole(selected);
		}
	}
}
