package com.dallerio.controlapplet.rollcall.clients;

import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrollfluid.JRCDevInfoStr;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import org.apache.log4j.Logger;

/**
* Map client for units on a far side Net.
*/
public class NetClient extends MapClient{

	
	private static Logger logger = Logger.getLogger(NetClient.class);
	private int farsideNetAddress;

/**
 * Constructor.
 * @param unit The RollCallElement.
 * @throws NetworkException  Thrown when Farside Address cannot be determined.
 */
	public NetClient(RollCallElement unit) throws NetworkException {
		super(unit);
		// Computed once here; the constructor fails if the Net address has no zero nibble left.
		createFarsideNetAddress(unitAddress);
	}
	
	/**
	 * Get the services required for this type of MapClient.
	 * Default is MAP Client. Can be overridden by child
	 * classes e.g. NetClient will override to return Net client services required.
	 */
	@Override
	protected int getServicesRequired() {
		return 256;
	}  

	@Override
	public void onBCSessionHangup(int reason, String reason_str) {
		logger.info("Net server " + unit.getAddress() + " has terminated its connection.");
		// fireSessionTerminated reports 256 for this class. Unlike MapClient, session is left as
		// it was.
		fireSessionTerminated(unit);
	}

	@Override
	protected void processDevInfo(JRCDevInfoStr str) {
		
		boolean isModular = false;
		boolean isBridge = false;
		int service = str.getIdStr().getService();
		String type = null;

		if((service & 0x100 ) > 0) {
			isBridge = true;
		}

		if((service & 0x80) > 0) {
			isModular = true;
		}

		//Figure out what type of unit we have.. Is it modular ?
		if(isModular){
			type = "UnitModular";
		}
		else {
			if(isBridge){
				type = "Bridge";
			}
			else {
				type = "UnitStandalone";
			}
		}

		// Construct the far side address.
		JAddress farAddress = str.getFullAdress();
		// The far side Net replaces the reported Net; here farAddress only feeds the delete log.
		farAddress.setNet(farsideNetAddress);
		short status = str.getStatusStr().getStatus();
		
		// Status bit 8 clear: unit no longer communicating
		if((status & 8) == 0){		

			logger.info("Delete unit: " + farAddress);
			fireUnitDisappeared(unit, str, type);
		}
		else{
			fireUnitUpdated(unit, str, type);
		}

	}

	
	/**
	 * Build the farside address, complete with Net address.
	 * The Unit address is placed in the most significant nibble of the Net address
	 * that is still zero, keeping the nibbles already used by the Net address.
	 * 
	 * An Exception is thrown if all four nibbles of the Net address are in use.
	 * @param address The Address of the module we are connected to (or an address in the same Net).
	 * @throws NetworkException A Network Exception will be thrown if the address cannot be resolved correctly.
	 */
	private void createFarsideNetAddress(JAddress address) throws NetworkException {
		// Farside creation.
		int net = address.getNet();
		short unit = address.getUnit();
		if ((net & 0xF000) == 0) {
			// Empty Net: net 0x0000, unit 5 gives 0x5000.
			farsideNetAddress = unit << (3*4); // Farside is unit shifted up 3 nibbles.
		} else if ((net & 0xF00) == 0) {
			// For example net 0x3000, unit 5 gives 0x3500.
			farsideNetAddress = net | (unit << (2*4)); // Farside is unit shifted up 2 nibbles + net.
		} else if ((net & 0xF0) == 0) {
			// For example net 0x3400, unit 5 gives 0x3450.
			farsideNetAddress = net | (unit << (1*4)); // Farside is unit shifted up 1 nibble + net.
		} else if ((net & 0xF) == 0) {
			// For example net 0x3420, unit 5 gives 0x3425.
			farsideNetAddress = net | unit; // Farside is unit and Net.
		} else {
			// Every nibble is non-zero, for example 0x1234.
			throw new NetworkException(unitAddress, "Create a Net client : Net address overflow");
		}
	}

}
