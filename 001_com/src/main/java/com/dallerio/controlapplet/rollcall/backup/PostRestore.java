package com.dallerio.controlapplet.rollcall.backup;

import com.dallerio.controlapplet.rollcall.clients.ControlMenuClient;
import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps factory data items to be restored to a unit after a defaults restore.
 * Each entry is keyed by unit address and holds the unit's serial number,
 * the factory data items and an 'active' flag.
 *
 * Data is added inactive and later activated. When restoreFactoryData is called
 * for a unit with active data and a known unit ID, the entry is removed and the
 * stored values are sent to the unit on a separate thread. If a network error
 * occurs the entry is put back.
 *
 */
public class PostRestore {
	
	/**
	 * Created eagerly, so getInstance needs no locking.
	 */
	private static PostRestore ourInstance = new PostRestore();

	public static PostRestore getInstance() {
		return ourInstance;
	}

	/**
	 * Static and concurrent because the restore thread writes to it while callers read it.
	 */
	private static ConcurrentHashMap<String, FactoryData> postData = new ConcurrentHashMap<String, FactoryData>();

	private PostRestore() {
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Replaces any entry for the address and resets it to inactive.
	 */
	public void addFactoryData(String address, String serialNumber, ArrayList<FactoryDataItem> factoryDataItems) {
		postData.put(address, new FactoryData(factoryDataItems, serialNumber, false));
	}

	public boolean hasFactoryData(String address) {
		return postData.containsKey(address);
	}

	/**
	 * Does nothing when the address has no entry.
	 */
	public void activateFactoryData(String address) {
		FactoryData factoryData = postData.get(address);
		if (factoryData != null) {
			factoryData.setActive(true);
		}
	}

	public boolean hasActiveFactoryData(String address) {
		FactoryData factoryData = postData.get(address);
		if (factoryData != null) {
			return factoryData.isActive();
		} else return false;
	}

	/**
	 * An inactive entry, or a unit ID unknown to IdInfoLookup, leaves the entry in place for a
	 * later call. It is removed before the thread starts so a second call cannot send it again.
	 */
	public synchronized void restoreFactoryData(RollCallElement unit) {
		final FactoryData factoryData = postData.get(unit.getAddress());
		if (factoryData == null) {
			return;
		}
		if (!factoryData.isActive()) {
			return;
		}
		final IdInfoEntry idInfoEntry = IdInfoLookup.getInstance().lookup(unit.getUnitID());
		if (idInfoEntry == null) return;
		postData.remove(unit.getAddress());

		// Runs on thread "tPostRestore"; this method returns before any value is sent.
		Runnable r = new Runnable() {
			public void run() {
				ControlMenuClient controlMenuClient = new ControlMenuClient(unit);
				try {
					controlMenuClient.connect(3);
					for (FactoryDataItem factoryDataItem : factoryData.getFactoryDataItems()) {
						ControlEntry controlEntry = factoryDataItem.getValue();
						// Entries that are neither numeric nor string are skipped.
						if (controlEntry.numericType) {
							controlMenuClient.setNumericValue(factoryDataItem.getWriteCommand(), controlEntry.numericValue);
						} else if (controlEntry.stringType) {
							controlMenuClient.setStringValue(factoryDataItem.getWriteCommand(), controlEntry.stringValue);
						}
					}
				} catch (NetworkException ne) {
					// The whole entry is put back still active, so a retry resends every item,
					// including any already written. An interrupt drops the entry.
					postData.put(unit.getAddress(), factoryData);
				} catch (InterruptedException ie) {
				} finally {
					controlMenuClient.disconnect();
				}
			}
		};
		(new Thread(r, "tPostRestore")).start();
	}

	private class FactoryData {
		ArrayList<FactoryDataItem> factoryDataItems;
		String serialNumber;
		boolean active;

		public FactoryData(ArrayList<FactoryDataItem> factoryDataItems, String serialNumber, boolean active) {
			this.factoryDataItems = factoryDataItems;
			this.serialNumber = serialNumber;
			this.active = active;
		}

		public ArrayList<FactoryDataItem> getFactoryDataItems() {
			return factoryDataItems;
		}

		public String getSerialNumber() {
			return serialNumber;
		}

		public boolean isActive() {
			return active;
		}

		public void setActive(boolean active) {
			this.active = active;
		}
	}

}
