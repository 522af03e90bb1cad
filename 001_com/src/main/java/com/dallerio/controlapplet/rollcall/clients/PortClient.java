package com.dallerio.controlapplet.rollcall.clients;

import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrollfluid.JRCDevInfoStr;

import org.apache.log4j.Logger;

/**
* Port Map Client Wrapper.
* Extended version of MapClient that handles SubDevices.
* Enables support for Port Cards in modular units.
*
*/
public class PortClient extends MapClient {
	private static Logger logger = Logger.getLogger(PortClient.class);

	/**
	 * Constructor.
	 * @param unit The RollCallElement.
	 */
	public PortClient(RollCallElement unit) {
		super(unit);
	}
	
	/**
	 * Get the services required for this type of MapClient.
	 * Default is MAP Client. Can be overridden by child
	 * classes e.g. NetClient will override to return Net client services required.
	 */
	@Override
	protected int getServicesRequired() {
		return 128;
	}	

	@Override
	public void onBCSessionHangup(int reason, String reason_str) {
		logger.info("Port server " + unit.getAddress() + " has terminated its connection.");
		// fireSessionTerminated reports 128 for this class.
		fireSessionTerminated(unit);
	}

	/**
	 * Notify listeners of modules on ports; entries for port 0 are ignored.
	 */
	@Override
	protected void processDevInfo(JRCDevInfoStr str) {
		logger.debug("processDevInfo");
		JAddress adr = str.getFullAdress();

		// Port 0 entries produce no event and no info log.
		if(adr.getPort() == 0){
			return;
		}

		// The reported Net is replaced with this unit's Net before it is logged.
		adr.setNet(unitAddress.getNet());

		short status = str.getStatusStr().getStatus();

		// Status bit 8 clear: module no longer communicating
		if((status & 8) == 0){		

			logger.info("Delete module: " + adr);
			// Type is always "Module", whatever the service bits say.
			fireUnitDisappeared(unit, str, "Module");
		}
		else{
			logger.info("Update module: " + adr);
			fireUnitUpdated(unit, str, "Module");
		}
	}

}
