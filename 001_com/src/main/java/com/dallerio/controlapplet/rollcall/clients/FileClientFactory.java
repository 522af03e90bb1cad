package com.dallerio.controlapplet.rollcall.clients;

import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.util.Hashtable;

/**
 * Factory to support shared FileClients.
 * To avoid multiple control applets connecting and disconnecting multiple File Clients to a single unit
 * this provides a Factory so that several different classes can request a File Client to the same 
 * address and they will all get the same pooled instance.
 *
 */
public class FileClientFactory {

	/**
	 * Lookups use the unit's equals and hashCode, so equal units share one pooled Allocation and
	 * one connection.
	 */
	private static Hashtable<RollCallElement,Allocation> allocations = new Hashtable<RollCallElement,Allocation>();
	/**
	 * One value for all units, overwritten by each failed connect and never cleared on success.
	 */
	private static Exception lastException;

	
	/**
	 * Get a pooled File Client. If the File Client is not already in use, it will be created
	 * and added to the pool, otherwise it will simply be allocated from the pool.
	 * @param unit The roll call element.
	 * @return The File Client, or null if unable to create one.
	 * @throws InterruptedException 
	 */
	synchronized public static FileClient getFileClient(RollCallElement unit) throws InterruptedException {
		Allocation allocation;
		if(allocations.containsKey(unit)) {
			allocation = allocations.get(unit);
			// Every successful get, new or pooled, must be matched by one releaseFileClient.
			allocation.count++;
		}
		else {
			// Create a new allocation
			FileClient ss = new FileClient(unit);
			// A failed connect adds nothing to the pool, so the next request for this unit tries
			// again.
			try {
				ss.connect(2);
			} catch (NetworkException e) {
				lastException = e;
				return null;
			}
			allocation = new Allocation(ss);
			allocations.put(unit, allocation);
		}
		return allocation.fileClient;
	}

	/**
	 * Release a FileClient. Decrement it's reference count (i.e. usage count). If it's no longer being
	 * used, disconnect it from the Unit and remove it from the pool.
	 * @param unit The roll call element.
	 * @throws InterruptedException 
	 */
	synchronized public static void releaseFileClient(RollCallElement unit) throws InterruptedException {
		Allocation allocation = allocations.get(unit);
		// Releasing an unknown or already released unit does nothing.
		if(allocation == null) {
			return;
		}
		allocation.count--;
		// Only the last holder's release disconnects and removes the entry.
		if(allocation.count <= 0) {
			allocation.fileClient.disconnect();
			allocations.remove(unit);
		}
	}
	
	/**
	 * Get the last Exception that occurred. 
	 */
	public static Exception getLastException() {
		return lastException;
	}
	
	
	/**
	 * Structure to keep track of the count of the number of times a 
	 * File Client has been allocated.
	 */
	private static class Allocation {
		int count;
		FileClient fileClient;
		
		public Allocation(FileClient fileClient) {
			// The creating caller holds the first reference.
			count = 1;
			this.fileClient = fileClient;
		}
	}
}
