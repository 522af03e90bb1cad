/*
 * Parses one PTPL control line of the form key=name,command,value,type,x,y,w,h into public fields
 * and derives end coordinates from origin plus size. When the entry acts as a group box, it holds
 * child entries sorted by TemplatePage.CONTROL_COMPARATOR. contains both tests nesting and shrinks
 * the nested entry away from the container's edges.
 */
package com.dallerio.controlapplet.rollcall.template.parser;

import com.dallerio.controlapplet.exception.ParseException;

import java.util.TreeSet;

public class TemplateControlEntry {
	// PTPL Reference
	public int lineNumber;
	public String source;

	// XML conversion fields
	public String command;
	public String commandRef;
	public int hSize; // horizontal Size
	public int vSize; // vertical Size

	// Generic fields
	public int type;
	public String name;
	public String nameSub;
	public String value;
	public XYPanelSettings xyPanelSettings;
	public boolean processed;
	public int startX;
	public int startY;
	public int endX;
	public int endY;
		
	// Groupbox and shadow Panel fields
	private TreeSet<TemplateControlEntry> children;
	
	public TemplateControlEntry(String source, int lineno) throws ParseException {
		this.source = source;
		this.lineNumber = lineno;
		
		String trimmed = source.trim();
		// Everything before the first '=' is ignored. Exactly eight comma-separated fields must
		// follow, so a comma inside the name or value makes the count wrong and raises
		// ParseException.
		int idx = trimmed.indexOf("=");
		if (idx == -1) {
			throw new ParseException ("Illegal Control entry: source= "+source+" line= "+lineno);
		}
		
		String rawValues = trimmed.substring(idx+1);
		String temp[] =rawValues.split(",");
		if (temp.length != 8) {
			throw new ParseException ("Illegal Control entry: source= "+source+" line= "+lineno);
		}
		name = temp[0];
		// A numeric command keeps its untrimmed text, so "12" gives commandRef "CMD_12". For -1 or
		// non-numeric text, command stays null and commandRef is CMD_UNKNOWN.
		if (!temp[1].trim().equals("-1")) {
			try {
				//used to determine if is a command number...UNKNOWN otherwise
				Integer.parseInt(temp[1].trim());
				command = temp[1];
				commandRef="CMD_" + command;
			} catch (NumberFormatException nfe) {
				//not a command number
				commandRef="CMD_UNKNOWN";
			}
		} else {
			commandRef="CMD_UNKNOWN";
		}
		value = temp[2].trim();
		type = Integer.parseInt(temp[3].trim());
		
		String sxOrg = temp[4].trim();
		String syOrg = temp[5].trim();
		String sxLen = temp[6].trim();
		String syLen = temp[7].trim();
		
		
		try {
			startX = Integer.parseInt(sxOrg);
			startY = Integer.parseInt(syOrg);
			hSize  = Integer.parseInt(sxLen);
			vSize  = Integer.parseInt(syLen);
			// The end is the origin plus the size. For example, x=10 and w=30 give endX 40.
			endX = startX + hSize;
			endY = startY + vSize;
		} catch (NumberFormatException nfe) {
			throw new ParseException ("Illegal Control entry: source= "+source+" line= "+lineno);
		}
		
		/* setup specialized fields */
		if (name.equals("$S1")) {
			nameSub = "S1";
		} else if (name.equals("$S2")) {
			nameSub = "S2";
		} else if (name.equals("$V")) {
			nameSub = "V";
		}
		this.processed = false;
	}
	
	public boolean contains(TemplateControlEntry sub) {
		if (sub == null) {
			return false;
		}

		// The child's start must be strictly inside the container, while its end may equal the
		// container's end. Touching edges are then pulled in by 2. For example, container 10..100
		// with sub 11..100 gives sub 13..98 and hSize reduced by 4. This mutates the sub's start
		// and end, so it must run before the sub is placed in a TreeSet ordered by start.
		if (sub.startX > this.startX && sub.endX <= this.endX) {
			// Pull the contained entry away from any edge it touches.
			if (sub.startY > this.startY && sub.endY <= this.endY) {
				int xAdjust = 0, yAdjust = 0;
				if (sub.startX <= this.startX+1) {
					sub.startX = sub.startX + 2;
					xAdjust = 2;
				}
				if (sub.startY <= this.startY+1) {
					sub.startY = sub.startY + 2;
					yAdjust = 2;
				}
				if (sub.endX >= this.endX-1) {
					sub.endX = sub.endX - 2;
					xAdjust += 2;
				}
				if (sub.endY >= this.endY-1) {
					sub.endY = sub.endY - 2;
					yAdjust += 2;
				}
				sub.hSize = sub.hSize - xAdjust;
				sub.vSize = sub.vSize - yAdjust;
				return true;
			}
		}
		return false;
	}
	
	public void addChild(TemplateControlEntry child) {
		// The set is created lazily, so hasChildren becomes true only after the first addChild.
		if (this.children == null) {
			this.children = new TreeSet<TemplateControlEntry>(TemplatePage.CONTROL_COMPARATOR);
		}
		children.add(child);
	}
	
	public boolean hasChildren() {
		return (this.children != null);
	}
	
	public TemplateControlIterator childIterator() {
		// A childless entry passes a null set, which the iterator treats as empty.
		return new TemplateControlIterator (this.children);
	}
}
