/*
 * Holds one set of loudness readings as integers scaled by ten, plus timing fields, and turns it
 * into and out of a comma-separated line. The string constructor reads the columns in the same
 * order that getValues writes them, and getHeaders gives the matching header row, so the three
 * must change together. Fields start at UNASSIGNED_VALUE or -1 so that isComplete can tell which
 * readings were filled in. The static helpers turn a scaled value back into a decimal for display.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness;

public class AudioSample {
	private int momentaryMin;
	private int momentaryMax;
	private int shortTermMin;
	private int shortTermMax;
	private int integratedValue;
	private int lraValue;

	private int truePeak;

	private int elapsedTime;
	private int timecode;

	private long utcTime;
	private boolean reset;
	
	/**
	 * Sentinel meaning no reading was assigned; a real scaled reading of exactly 10000 would be
	 * taken as missing.
	 */
	public static final int UNASSIGNED_VALUE = 10000; 

	public AudioSample() {
		momentaryMin = UNASSIGNED_VALUE;
		momentaryMax = UNASSIGNED_VALUE;
		shortTermMin = UNASSIGNED_VALUE;
		shortTermMax = UNASSIGNED_VALUE;
		integratedValue = UNASSIGNED_VALUE;
		lraValue = UNASSIGNED_VALUE;
		truePeak = UNASSIGNED_VALUE;
		
		elapsedTime = -1;
		timecode = -1;
		
		utcTime = -1;
		reset = false;
	}
	
	/**
	 * Parses a line produced by getValues; with fewer than ten columns every field keeps the
	 * defaults set by this().
	 */
	public AudioSample(String values) {
		this();
		String[] tempArray = values.split(",");
		if (tempArray.length < 10) {
			return;
		} else {
			// A bad number stops parsing at that column: earlier fields keep their parsed values,
			// later ones keep the defaults, and reset stays false.
			try {
				utcTime 			= Long.parseLong(tempArray[0]);
				elapsedTime 		= Integer.parseInt(tempArray[1]);
				timecode 			= Integer.parseInt(tempArray[2]);
				momentaryMin 		= Integer.parseInt(tempArray[3]);
				momentaryMax		= Integer.parseInt(tempArray[4]);
				shortTermMin 		= Integer.parseInt(tempArray[5]);
				shortTermMax 		= Integer.parseInt(tempArray[6]);
				integratedValue 	= Integer.parseInt(tempArray[7]);
				lraValue 			= Integer.parseInt(tempArray[8]);
				truePeak			= Integer.parseInt(tempArray[9]);
				//the reset column is optional
				reset				= tempArray.length > 10 && tempArray[10].equalsIgnoreCase("true");
			} catch (NumberFormatException f) {
				
			}
			
		}
	}
	
	/**
	 * True only when all four momentary and short-term values, the integrated value, LRA and
	 * elapsed time are set; true peak, timecode, UTC time and reset are not checked.
	 */
	public boolean isComplete() {
		boolean tempValue = false;
		tempValue = (!(momentaryMin==UNASSIGNED_VALUE ||  momentaryMax==UNASSIGNED_VALUE || shortTermMin==UNASSIGNED_VALUE || shortTermMax==UNASSIGNED_VALUE));
		tempValue = tempValue && (integratedValue!=UNASSIGNED_VALUE && lraValue!=UNASSIGNED_VALUE);
		tempValue = tempValue && (elapsedTime!=-1);
		return tempValue;
	}

	public int getMomentaryMin() {
		return momentaryMin;
	}

	public void setMomentaryMin(int momentaryMin) {
		this.momentaryMin = momentaryMin;
	}

	public int getMomentaryMax() {
		return momentaryMax;
	}

	public void setMomentaryMax(int momentaryMax) {
		this.momentaryMax = momentaryMax;
	}

	public int getShortTermMin() {
		return shortTermMin;
	}

	public void setShortTermMin(int shortTermMin) {
		this.shortTermMin = shortTermMin;
	}

	public int getShortTermMax() {
		return shortTermMax;
	}

	public void setShortTermMax(int shortTermMax) {
		this.shortTermMax = shortTermMax;
	}

	public int getIntegratedValue() {
		return integratedValue;
	}

	public void setIntegratedValue(int integratedValue) {
		this.integratedValue = integratedValue;
	}

	public int getLraValue() {
		return lraValue;
	}

	public void setLraValue(int lraValue) {
		this.lraValue = lraValue;
	}

	public int getTruePeak() {
		return truePeak;
	}

	public void setTruePeak(int truePeak) {
		this.truePeak = truePeak;
	}
	
	public int getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(int elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public int getTimecode() {
		return timecode;
	}

	public void setTimecode(int timecode) {
		this.timecode = timecode;
	}

	public long getUtcTime() {
		return utcTime;
	}

	public void setUtcTime(long utcTime) {
		this.utcTime = utcTime;
	}
	
	/**
	 * Reset can only be switched on; no method here clears it.
	 */
	public void setReset() {
		reset = true;
	}
	
	public boolean getReset() {
		return reset;
	}

	/**
	 * Writes eleven columns, the last being reset as "true" or "false", which the string
	 * constructor reads back as the optional eleventh column.
	 */
	public String getValues() {
		final String SEPERATOR = ",";
		StringBuilder tempBuilder = new StringBuilder();
		tempBuilder.append(utcTime);														//0
		tempBuilder.append(SEPERATOR).append(elapsedTime);									//1
		tempBuilder.append(SEPERATOR).append(timecode);										//2
		tempBuilder.append(SEPERATOR).append(momentaryMin);									//3
		tempBuilder.append(SEPERATOR).append(momentaryMax);									//4
		tempBuilder.append(SEPERATOR).append(shortTermMin);									//5
		tempBuilder.append(SEPERATOR).append(shortTermMax);									//6
		tempBuilder.append(SEPERATOR).append(integratedValue);								//7
		tempBuilder.append(SEPERATOR).append(lraValue);										//8
		tempBuilder.append(SEPERATOR).append(truePeak);										//9
		tempBuilder.append(SEPERATOR).append(reset);										//10
		return tempBuilder.toString();
	}

	public String toString() {
		StringBuilder tempBuilder = new StringBuilder();
		tempBuilder.append("Audio Sample\n");
		tempBuilder.append("mMin=").append(momentaryMin).append(" ");
		tempBuilder.append("mMax=").append(momentaryMax).append(" ");
		tempBuilder.append("sMin=").append(shortTermMin).append(" ");
		tempBuilder.append("sMax=").append(shortTermMax).append(" ");
		tempBuilder.append("i=").append(integratedValue).append(" ");
		tempBuilder.append("lra=").append(lraValue).append(" ");
		tempBuilder.append("et=").append(elapsedTime).append(" ");
		tempBuilder.append("tc=").append(timecode).append(" ");
		tempBuilder.append("truePeak=").append(truePeak).append(" ");
		tempBuilder.append("reset=").append(reset).append(" ");
		return tempBuilder.toString();
	}
	
	/**
	 * Compares the readings, elapsed time and timecode, but not true peak, UTC time or reset.
	 */
	public boolean equals(AudioSample sample) {
		return ((momentaryMin==sample.getMomentaryMin()) &&
				 (momentaryMax==sample.getMomentaryMax()) &&
				 (shortTermMin==sample.getShortTermMin()) &&
				 (shortTermMax==sample.getShortTermMax()) &&
				 (integratedValue==sample.getIntegratedValue()) &&
				 (lraValue==sample.getLraValue()) &&
				 (elapsedTime==sample.getElapsedTime()) &&
				 (timecode==sample.getTimecode()));
	}

	/**
	 * Example: 235 gives 23.5 and -15 gives -1.5.
	 */
	public static float getFloatValue(int integerValue) {
		return ((float) integerValue) / 10.0F;
	}
	
	/**
	 * Integer division truncates toward zero, so 235 gives 23 and -15 gives -1.
	 */
	public static int getIntegerPart(int integerValue) {
		return integerValue / 10;
	}

	/**
	 * Takes the absolute value so the digit is never negative: -15 gives 5.
	 */
	public static int getFractionPart(int integerValue) {
		return  Math.abs(integerValue) % 10;
	}
	

	/**
	 * Column names follow the order that getValues writes, including the trailing Reset column.
	 */
	public static String getHeaders() {
		StringBuilder tempBuilder  = new StringBuilder();
		tempBuilder.append("UTC Time,Elapsed Time,Timecode,");
		tempBuilder.append("Momentary Min,Momentary Max,Short Term Min,Short Term Max,");
		tempBuilder.append("Integrated,LRA,MaxTruePeak,Reset");
		return tempBuilder.toString();
	}

}
