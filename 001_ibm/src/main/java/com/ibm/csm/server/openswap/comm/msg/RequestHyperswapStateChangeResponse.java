package com.ibm.csm.server.openswap.comm.msg;

import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.ConnectionException;
import com.ibm.csm.server.openswap.comm.MessageType;
import com.ibm.csm.server.openswap.comm.Packet;

/**
 * OpenSwap message responding to RequestHyperswapStateChangeEvent message. Response has fields to 
 * grant or deny the request.
 */
public class RequestHyperswapStateChangeResponse {
	private String sessionName;
	/**
	 * Starts granted, so the response grants the request unless denyRequest is called.
	 */
	private boolean granted = true;
	
	public RequestHyperswapStateChangeResponse(String sessionName) {
		this.sessionName = sessionName;
	}

	public void denyRequest() {
		granted = false;
	}
	
	/**
	 * If this method is not explicitly called, then the request is granted.
	 */
	public void grantRequest() {
		granted = true;
	}
	
	/**
	 * Sends the response message.
	 * @param connection
	 * @throws ConnectionException
	 */
	public void send(Connection connection) throws ConnectionException {
		// The body is two lines. For session "S1" granted it is "_SESSION_=S1\n0\n"; a denial puts
		// 1 in place of 0.
		StringBuilder packetData = new StringBuilder("_SESSION_=")
		.append(sessionName).append("\n");
		if (granted) {
			packetData.append('0');
		}
		else {
			packetData.append('1');
		}
		
		packetData.append("\n");
		
		Packet packet = new Packet(MessageType.REQ_CHG_HS_STATE_RSP, packetData.toString().getBytes());
		// No reply is read for this message.
		connection.sendAndForget(packet);
	}

	
}
