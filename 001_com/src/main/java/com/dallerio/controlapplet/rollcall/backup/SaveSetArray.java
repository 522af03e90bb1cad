package com.dallerio.controlapplet.rollcall.backup;

import com.dallerio.controlapplet.exception.ParseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Defines a related 'set' of commands that are treated as one by save routines.
 * The first command is the index; the remaining commands are the sets indexed by it.
 * Index values are either a contiguous range (min..max) or a list of individual values.
 *
 */
public class SaveSetArray extends SaveSet {

	private SaveSet index;
	private int min;
	private int max;
	private ArrayList<SaveSet> sets;
	private TreeSet<Integer> indexValues;
	private boolean rangeIsContiguous;

	/**
	 * commandNumbers[0] is both this set's command and the index. Each remaining number becomes
	 * its own SaveSet.
	 */
	public SaveSetArray(String[] commandNumbers) throws ParseException {
		super(commandNumbers[0]);
		this.min = 0;
		this.max = 0;
		sets = new ArrayList<SaveSet>();
		indexValues = new TreeSet<Integer>();
		index = new SaveSet(commandNumbers[0]);
		for (int i=1; i<commandNumbers.length; i++) {
			sets.add(new SaveSet(commandNumbers[i]));
		}
	}

	/**
	 * Whichever of setIndexRange and addIndexValue ran last picks the mode. Stored values are not
	 * cleared.
	 */
	public void setIndexRange(int min, int max) {
		this.min = min;
		this.max = max;
		rangeIsContiguous = true;
	}

	public void addIndexValue(int value) {
		indexValues.add(value);
		rangeIsContiguous = false;
	}

	public Iterator getIndexIterator() {
		if (rangeIsContiguous) {
			return new IndexValueIterator();
		} else {
			return indexValues.iterator();
		}
	}

	/**
	 * For example, range 3..7 gives 5.
	 */
	public int getIndexRangeSize() {
		if (rangeIsContiguous) {
			return max-min+1;
		} else {
			return indexValues.size();
		}
	}

	public SaveSet getIndex() {
		return index;
	}

	public ArrayList<SaveSet> getSets() {
		return sets;
	}

	/**
	 * In list mode with no values, first() throws NoSuchElementException.
	 */
	public int getMin() {
		if (rangeIsContiguous) {
			return min;
		} else {
			return indexValues.first();
		}
	}

	public int getMax() {
		if (rangeIsContiguous) {
			return max;
		} else {
			return indexValues.last();
		}
	}

	/**
	 * Yields Integers from min to max inclusive, reading the current fields. remove does nothing.
	 */
	private class IndexValueIterator implements Iterator {
		int current;
		public IndexValueIterator() {
			current = min;
		}

		public boolean hasNext() {
			return (current <= max);
		}

		public Object next() {
			int val = current;
			current++;
			return val;
		}

		public void remove() {
		}
	}

}
