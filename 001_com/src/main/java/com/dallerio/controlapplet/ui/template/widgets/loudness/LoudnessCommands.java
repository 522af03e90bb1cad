/*
 * Builds the command numbers, as strings, used for one stream. The two value commands are shared
 * constants; each other command is a base plus the stream index, fixed when the object is built.
 * The state constants give the numeric codes for paused, running, reset and stopped.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness;

public class LoudnessCommands{
	
	static final int M_S_VALUES_COMMAND = 50001;
	static final int I_LRA_VALUES_COMMAND = 50002;
	
	/**
	 * Bases are 20 apart, so stream indexes 0 to 19 give numbers that stay within each command's
	 * own range.
	 */
	static final int M_S_MINMAX_COMMAND_BASE = 50010;
	static final int UPDATE_RATE_COMMAND_BASE = 50030;
	static final int START_COMMAND_BASE = 50050;
	static final int PAUSE_COMMAND_BASE = 50070;
	static final int RESET_COMMAND_BASE = 50090;
	static final int STATUS_COMMAND_BASE = 50110;
	static final int STOP_COMMAND_BASE = 50130;
	static final int PROG_ID_COMMAND_BASE = 50150;
	static final int CHAN_ID_COMMAND_BASE = 50170;
	
	public static final String M_S_VALUES = String.valueOf(M_S_VALUES_COMMAND);
	public static final String I_LRA_VALUES = String.valueOf(I_LRA_VALUES_COMMAND);
	
	public String M_S_MINMAX;
	public String UPDATE_RATE;
	public String START;
	public String PAUSE;
	public String RESET;
	public String STATUS;
	public String STOP;
	public String PROG_ID;
	public String CHAN_ID;
	
	static final int PAUSED_STATE = 0;
	static final int RUNNING_STATE = 1;
	static final int RESET_STATE = 2;
	static final int STOPPED_STATE = 3;
		
	/**
	 * Example: streamIndex 3 gives START "50053", RESET "50093" and CHAN_ID "50173".
	 */
	public LoudnessCommands(int streamIndex) {
		M_S_MINMAX	= String.valueOf(M_S_MINMAX_COMMAND_BASE + streamIndex);
		UPDATE_RATE = String.valueOf(UPDATE_RATE_COMMAND_BASE + streamIndex);
		START 		= String.valueOf(START_COMMAND_BASE + streamIndex);
		PAUSE 		= String.valueOf(PAUSE_COMMAND_BASE + streamIndex);
		RESET 		= String.valueOf(RESET_COMMAND_BASE + streamIndex);
		STATUS 		= String.valueOf(STATUS_COMMAND_BASE + streamIndex);
		STOP 		= String.valueOf(STOP_COMMAND_BASE + streamIndex);
		PROG_ID 	= String.valueOf(PROG_ID_COMMAND_BASE + streamIndex);
		CHAN_ID 	= String.valueOf(CHAN_ID_COMMAND_BASE + streamIndex);
	}
}
