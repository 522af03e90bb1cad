/*
 * Holds a Cancellable together with an optional description and unit, so that a running network
 * job can be listed and cancelled through NetworkOperationsManager. Each constructor sets only the
 * fields it takes, and the rest stay null.
 */
package com.dallerio.controlapplet.rollcall.network;

import com.dallerio.controlapplet.common.Cancellable;

public class NetworkOperation {

	private RollCallElement unit;
	private Cancellable cancellable;
	private String description;
	
	public NetworkOperation (Cancellable cancellable) {
		
		this.cancellable = cancellable;
	}

	public NetworkOperation (Cancellable cancellable, String description) {
		
		this.cancellable = cancellable;
		this.description = description;
	}

	public NetworkOperation (Cancellable cancellable, RollCallElement unit) {
		
		this.cancellable = cancellable;
		this.unit = unit;
	}

	public NetworkOperation (Cancellable cancellable, 
			String description, RollCallElement unit) {
		
		this.cancellable = cancellable;
		this.description = description;
		this.unit = unit;
	}
	
	public RollCallElement getUnit() {
		return unit;
	}

	public String getDescription() {
		return description;
	}

	public void cancel() {
		// Passes the request straight to the Cancellable given at construction.
		cancellable.cancel();
	}
}
