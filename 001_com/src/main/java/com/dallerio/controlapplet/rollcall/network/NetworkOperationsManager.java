/*
 * One shared registry of running NetworkOperation objects, created on the first getInstance call.
 * Owners add an operation when it starts and remove it when it is done. cancelOperations asks each
 * registered operation to cancel but leaves it in the list, so removal stays the owner's job.
 */
package com.dallerio.controlapplet.rollcall.network;

import java.util.Vector;

public class NetworkOperationsManager {

	private static NetworkOperationsManager instance;
	private Vector<NetworkOperation> operations;
	
	private NetworkOperationsManager() {
		operations = new Vector<NetworkOperation>();
		
	}
	
	public static NetworkOperationsManager getInstance() {
		
		if(instance == null) {
			instance = new NetworkOperationsManager();
		}
		return instance;
	}
	
    /**
     * Prevents cloning.
     */
    @Override
	public Object clone() throws CloneNotSupportedException {

        // Can't create a duplicate instance.
        throw new CloneNotSupportedException();
    }

    public synchronized void addOperation(NetworkOperation operation) {
    	operations.add(operation);
    }
    
    public synchronized void removeOperation(NetworkOperation operation) {
    	operations.remove(operation);
    }
    
    /**
     * Counts cancelled operations too, until their owners remove them.
     */
    public synchronized int getOperationsCount() {
    	return operations.size();
    }
    
    public synchronized void cancelOperations() {
    	for(NetworkOperation operation: operations) {
    		operation.cancel();
    	}
    }
}
