package com.ibm.ess.api.client.hyperswap;

/**
 *  This interface is utilized by the ZOSHyperswapHandler.
 *  When a return packet needs to be processed in the handler, this interface
 *  Specifies those methods to be implemented by classes that call
 *  the ZOS Hyperswap Handler.
 *  
 */
public interface IZOSEventManager {
	/**
	 * Called when a generic return packet is processed by the ZOSHyperswapHandler.
	 * @param response
	 *            contains the return packet processed.
	 */
	public void processGenericEvent(ZOSHyperswapResponsePacket response);
	
	/**
	 * Called to process suspend events based upon returns from zOS.
	 * @param sessionName
	 *            the session name
	 * @param response
	 *            the response from zOS
	 * @param reasonCode
	 *            the reason code from the suspend.
	 */
	public void processSuspendEvent(String sessionName, ZOSHyperswapResponsePacket response, String reasonCode);
}
