/*
 * Lazily created singleton, refusing clone, that hands out short source indices and takes them
 * back; a released index becomes reusable only after 20 s. Every public instance method
 * synchronizes on the instance, and indexes keeps every number ever handed out.
 */
package com.dallerio.rollcall.jrcconcepts;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * JSrcIndexAllocator
 * 
 * Allocates and re-allocates DataSet source indices
 */
public class JSrcIndexAllocator {

	static Logger logger = Logger.getLogger(JSrcIndexAllocator.class);
	
	public static final short			UNKNOWN_SESS			= 255;
	public static final short			BLIND_SESS				= 0;

	private static JSrcIndexAllocator	instance;
	public static synchronized JSrcIndexAllocator getInstance() {
		if (instance == null) {
			instance = new JSrcIndexAllocator();
		}
		return instance;
	}
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	private HashMap<Short, Index>	indexes;

	private JSrcIndexAllocator() {
		indexes = new HashMap<>(256);
	}

	/**
	 * getNextSrcIndex
	 * 
	 * A released index is reused only after 20 seconds.
	 * 
	 * @return an allocated source index, or BLIND_SESS if none is available
	 */
	public synchronized short getNextSrcIndex() {
		// Reuses the first free entry in map order; if none is free, takes one above the largest
		// existing index, with a floor of 1, so the first index handed out is 2.
		int max = 1;
		for(Index idx : indexes.values()) {
			if(idx.isFree()) {
				idx.allocate();
				return idx.getSrcIndex();
			}
			else if(max < idx.getSrcIndex()) {
				max = idx.getSrcIndex();
			}
		}
		// skip UNKNOWN_SESS
		if(++max == UNKNOWN_SESS) {
			max++;
		}
		if(max > Short.MAX_VALUE) {
			logger.error("getNextSrcIndex: no index available");
			return BLIND_SESS;
		}
		Index theIdx = new Index((short) max);
		indexes.put(theIdx.getSrcIndex(), theIdx);
		return theIdx.getSrcIndex();
	}

	public synchronized void releaseSrcIndex(short srcIndex) {
		Index theIdx = indexes.get(srcIndex);
		// An index never handed out is ignored.
		if(theIdx != null) {
			theIdx.deAllocate();
		}
	}

	public synchronized void releaseAll() {
		for(Index idx : indexes.values()) {
			idx.deAllocate();
		}
	}

	private class Index {
		private short srcIndex;
		private boolean allocated;
		private long deAllocationTime;

		private Index(short anIndex) {
			srcIndex = anIndex;
			allocated = true;
		}

		public short getSrcIndex() {
			return srcIndex;
		}

		public void allocate() {
			allocated = true;
		}

		public boolean isFree() {
			// Free only when released and the release is more than 20000 ms old.
			return !allocated ? (System.currentTimeMillis() - deAllocationTime) > 20000 : false;
		}

		public void deAllocate() {
			allocated = false;
			deAllocationTime = System.currentTimeMillis();
		}
		
	}
}
