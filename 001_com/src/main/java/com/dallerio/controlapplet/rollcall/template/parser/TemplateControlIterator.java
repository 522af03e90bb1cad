/*
 * Iterates a snapshot of a TreeSet of control entries. The set is copied to an array at
 * construction, so later changes to it are not seen, and a null set iterates nothing. peek looks
 * ahead without advancing, and replicate gives an independent iterator at the same position.
 */
package com.dallerio.controlapplet.rollcall.template.parser;

import java.util.TreeSet;

public class TemplateControlIterator {
	private TreeSet original;
	private Object[] controlEntries;
	private int index;
	private int maxIndex;
	
	public TemplateControlIterator (TreeSet source) {
		this.original = source;
		if (source == null) {
			maxIndex = -1;
		} else {
			maxIndex = source.size()-1;
		}
		this.controlEntries = (source == null) ? new Object[0] : source.toArray();
		this.index = 0;
	}
	
	public boolean hasNext() {
		if (index <= maxIndex) {
			return true;
		}
		return false;
	}
	
	/**
	 * There is no bounds check here; call hasNext first, because reading past the end throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public TemplateControlEntry next() {
		TemplateControlEntry nextEntry = (TemplateControlEntry)controlEntries[index];
		index = index + 1;
		return nextEntry;
	}
	
	public TemplateControlEntry peek() {
		TemplateControlEntry nextEntry = null;
		if (index <= maxIndex) {
			nextEntry = (TemplateControlEntry)controlEntries[index];
		}
		return nextEntry;
	}
	
	public TemplateControlIterator replicate() {
		// The replica takes a new snapshot of the original set. If the set changed meanwhile, the
		// same index can point at a different entry.
		TemplateControlIterator replication = new TemplateControlIterator (original);
		replication.setNextIndex(this.index);
		return replication;
	}
	
	private void setNextIndex (int index) {
		if (index < 0) {
			return;
		}
		// Accepts maxIndex + 1, which is the exhausted position; anything further is ignored.
		if (index > maxIndex + 1) {
			return;
		}
		this.index = index;
	}
}
