package com.ibm.csm.server.openswap.comm.msg;

import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.HSConfigPair;
import com.ibm.csm.server.openswap.HSConfigPairFormatter;
import com.ibm.csm.server.openswap.comm.MessageType;
import com.ibm.csm.server.openswap.comm.Packet;
import com.ibm.csm.server.openswap.comm.PacketReader;
import com.ibm.csm.server.openswap.comm.UnexpectedMessageException;

import java.io.IOException;

/**
 * Utility class is used to parse the response (and the general SetHSConfig) messages so it can 
 * hold the reponse values.
 */
public class SetConfigResponseParser {
	private Packet packet = null;
	
	/**
	 * Creates a new instance of SetHSConfig response parser context it with the response
	 * packet.
	 * @param packet
	 * @throws UnexpectedMessageException 
	 */
	public SetConfigResponseParser(final Packet packet) throws UnexpectedMessageException {
		// The null check runs before validation, which reads the packet's message type.
		if (packet == null) {
			throw new NullPointerException("Packet is null");
		}
		
		validatePacket(packet);
		
		this.packet = packet;
	}
	
	protected void validatePacket(final Packet packet) throws UnexpectedMessageException {
		// Accepts both a SET_HS_CONFIG reply and an HS_CONFIG_CHG_EVT message. Any other type
		// raises IWNR7020E.
		if (packet.getMessageType() != MessageType.SET_HS_CONFIG_RSP && packet.getMessageType() != MessageType.HS_CONFIG_CHG_EVT) {
			throw new UnexpectedMessageException("IWNR7020E", packet);
		}
	}
	
	public SessionList parse() throws IOException {
		PacketReader<HSConfigPair> r = new PacketReader<HSConfigPair>(packet, new HSConfigPairFormatter());
		
		SessionList sessions = new SessionList();
		// Unknown is the fallback handed to the reader for the response code.
		sessions.setResponseCode(r.getResponseCode(ResponseCode.class, ResponseCode.Unknown));
		
		Log.debug(this, "parseResponsePacket", "Response code: " + sessions.getResponseCode());
		
		sessions.addAll(r.getSessions());
		
		return sessions;
	}
}
