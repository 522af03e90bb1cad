/*
 * Collects a page's control entries in file order and grows the page size to fit them. sort()
 * first links shadowed group boxes to the entries that follow them, then orders every entry from
 * top-left to bottom-right. controlIterator sees nothing until sort() has run. setSize should
 * precede addControlEntry, since it overwrites any growth already applied.
 */
package com.dallerio.controlapplet.rollcall.template.parser;

import com.dallerio.controlapplet.rollcall.template.TTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeSet;

public class TemplatePage implements TTypes {
    // PTPL Fields
    public int pageNumber;
    public int userMask;

    // XTPL Elements
    public String pageName;
    public String pageBinding;
    public int width;
    public int height;

    // Local collections
    private ArrayList<TemplateControlEntry> unsortedControlEntries;
	private TreeSet<TemplateControlEntry> controlEntries;

    // Public constants
    public static final Comparator<Object> CONTROL_COMPARATOR = new Comparator<Object>() {

    	// Never returns 0, so the TreeSet keeps entries with identical start points instead of
    	// dropping one as a duplicate. On equal y and x, the first argument orders after the
    	// second.
    	public int compare(Object obj1, Object obj2) {
    		TemplateControlEntry ctle1 = (TemplateControlEntry)obj1;
    		TemplateControlEntry ctle2 = (TemplateControlEntry)obj2;

    		/* Order from top-left to bottom-right */
    		if (ctle1.startY < ctle2.startY) {
    			return -1;
    		} else if (ctle1.startY > ctle2.startY) {
    			return 1;
    		} else if (ctle1.startX < ctle2.startX) {
    			return -1;
    		} else {
    			return 1;
    		}
    	}
    };

	public TemplatePage(int page, int usr_level) {
		this.pageName = "NoName";

		this.pageNumber = page;
		this.userMask = usr_level;

		this.unsortedControlEntries = new ArrayList<TemplateControlEntry>();
		this.controlEntries = new TreeSet<TemplateControlEntry>(TemplatePage.CONTROL_COMPARATOR);
	}

	public void setSize(String width, String height) {
		// Non-numeric text falls back to 1024 by 768.
		try {
			this.width = Integer.parseInt(width.trim());
		} catch (NumberFormatException nfe) {
			this.width = 1024;
		}

		try {
			this.height = Integer.parseInt(height.trim());
		} catch (NumberFormatException nfe) {
			this.height = 768;
		}
	}

	public void addControlEntry(TemplateControlEntry newEntry) {
		this.unsortedControlEntries.add(newEntry);
		// Keeps an 8-unit margin. For example, endX 500 on a 400-wide page sets the width to 508.
		if (newEntry.endX >= width) {
			width = newEntry.endX + 8;
		}

		if (newEntry.endY >= height) {
			height = newEntry.endY + 8;
		}
	}

	public void sort() {
		processShadows();
		for (TemplateControlEntry newEntry : unsortedControlEntries) {
			this.controlEntries.add(newEntry);
		}
	}

	private void processShadows() {
		// A candidate type counts as shadowed when another candidate shares its start point, so
		// both members of such a pair are marked. This runs before entries enter the sorted set,
		// because contains shifts their start coordinates.
		ArrayList<GroupBoxEntry> groupboxes = new ArrayList<GroupBoxEntry>();
		for (int i = 0; i < this.unsortedControlEntries.size(); i++) {
			TemplateControlEntry entry = this.unsortedControlEntries.get(i);
			switch (entry.type) {
				case CM_STATIC:
				case CM_TILED:
				case CM_LIST:
				case CM_DISPLAY:
				case CM_NUMBER:
				case CM_VGRAPH:
				case CM_HGRAPH:
				case CM_EDITSTRING:
				case CM_VLEVEL:
				case CM_HLEVEL:
					groupboxes.add(new GroupBoxEntry(i, entry));
					break;
			}
		}

		for (GroupBoxEntry groupbox1 : groupboxes) {
			for (GroupBoxEntry groupbox2 : groupboxes) {
				if (groupbox1 == groupbox2) {
					continue;
				}
				if (groupbox1.controlEntry.startX == groupbox2.controlEntry.startX
						&& groupbox1.controlEntry.startY == groupbox2.controlEntry.startY) {
					groupbox1.isShadowed = true;
				}
			}
		}

		for (GroupBoxEntry groupbox : groupboxes) {
			if (groupbox.isShadowed) {
				// Children are taken only from entries that follow the box in file order, stopping
				// at the first one not contained. They still remain in the page's own list as
				// well.
				for (int i = groupbox.index+1; i < this.unsortedControlEntries.size(); i++) {
					TemplateControlEntry entry =  this.unsortedControlEntries.get(i);
					if (groupbox.controlEntry.contains(entry)) {
						groupbox.controlEntry.addChild(entry);
					} else {
						break;
					}
				}
			}
		}
	}

	public void setPageName(String name) {
		this.pageName = name;
	}

	public void setPageBinding(String binding) {
		this.pageBinding = binding;
	}

	public TemplateControlIterator controlIterator() {
		return new TemplateControlIterator(controlEntries);
	}

	/* Shadow Reference entity */
	private class GroupBoxEntry {
		/**
		 * The box's position in the unsorted list, so the child scan starts just after it.
		 */
		public int index;
		public TemplateControlEntry controlEntry;
		public boolean isShadowed = false;

		public GroupBoxEntry(int index, TemplateControlEntry controlEntry) {
			this.index = index;
			this.controlEntry = controlEntry;
		}
	}
}
