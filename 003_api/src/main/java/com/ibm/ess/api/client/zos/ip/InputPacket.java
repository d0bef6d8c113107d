package com.ibm.ess.api.client.zos.ip;

/**
 * Interface for all Input Packets going to the server.
 *
 */
public interface InputPacket {

	/**
	 * Returns the byte[] representation of the input packet.
	 * @return
	 */
	byte[] getArray();

}
