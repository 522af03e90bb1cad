package com.dallerio.controlapplet.rollcall.network;

import com.dallerio.rollcall.jrcconcepts.JAddress;

import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.jdom.Document;

/**
 * JDOM document whose lookups hold a fair lock. Callers can take the same lock with lock and
 * unlock around their own changes to the tree.
 */
public class NetworkDocument extends Document {

	private static Logger logger = Logger.getLogger(NetworkDocument.class);
	private ReentrantLock mutex;
	
	public NetworkDocument (RollCallElement localNetwork) {
		
		super(localNetwork);
		// Fair, so waiting threads get the lock in arrival order.
		mutex = new ReentrantLock(true);
	}
	
	public RollCallElement findNode(RollCallElement unit) {

		try {
			lock("findNode");
			if (!hasRootElement()) 
			{
				return null;
			} 
			else 
			{
				Iterator iter = getDescendants();
		
				while(iter.hasNext()) {
					Object next = iter.next();
	
					if (next instanceof RollCallElement) {
						
						RollCallElement listElement = (RollCallElement) next;
						// Matches by identity, not equals. The result is the argument itself if it
						// is in the tree.
						if(unit == listElement) {
							return listElement;
						}
					}
				}
				return null;
			}		
		} finally {
			unlock("findNode");
		}
	}
	
	public RollCallElement findNode ( final String address) {
	      
		try {
			lock("findNode");
			if(!hasRootElement()) {
				return null;
			}
			else {
				Iterator iter = getDescendants();
			
				while (iter.hasNext()) {
					Object next = iter.next();
		
					if(next instanceof RollCallElement) {
		
						RollCallElement elem = (RollCallElement)next;
		
						// The root is skipped, so the root element is never returned by an address
						// lookup.
						if ( elem == getRootElement() ) {
							continue;
						}
				
						if ( elem.getAddress().equals(address) )
						{
							return elem;
						}
					}
				}
				return null;
			}
		} finally {
			unlock("findNode");
		}
	}
	
	public RollCallElement findNode ( final JAddress address)
	{
		return findNode ( address.toString() );
	}
	
	/**
	* Makes the calling thread wait until the lock on the document is available
	* (i.e. not being used by another part of the program).
	*/
	public void lock(String reason) {

		// Reentrant: a thread may lock again and must unlock once for each lock.
		mutex.lock();
	}

	/**
	* Release the lock
	* (i.e. has been finished with by this thread).
	* May be safely called even if no lock was made earlier.
	* WARNING: Useless to call this without first calling lock
	* */
	public void unlock(String reason) {
		
		try {
			mutex.unlock();
		}
		catch (IllegalMonitorStateException e) {
			logger.error("Document unlock: " + e);
		}
	}

}
