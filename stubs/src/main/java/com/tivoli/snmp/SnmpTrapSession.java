/*
 * Stand-in for the maker's SNMP library (outside code); hands on to SNMP4J.
 */
package com.tivoli.snmp;

import java.io.IOException;
import java.net.InetAddress;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Sends v2c traps and informs to one SNMP manager.
 */
public class SnmpTrapSession {

	private final Snmp snmp;
	private final UdpAddress manager;

	private SnmpTrapSession(String host, int port) throws IOException {
		manager = new UdpAddress(InetAddress.getByName(host), port);
		int localPort = SnmpV1API.localPort();
		snmp = new Snmp(localPort < 0 ? new DefaultUdpTransportMapping() : new DefaultUdpTransportMapping(new UdpAddress(localPort), true));
		try {
			snmp.listen();
		} catch (IOException e) {
			snmp.close();
			throw e;
		}
		SnmpV1API.opened(this);
	}

	/**
	 * @return a session to the manager at host and UDP port
	 * @throws IOException if the host is unknown or no socket can be opened
	 * @throws IllegalStateException if SnmpV1API is not initialized
	 */
	public static SnmpTrapSession open(String host, int port) throws IOException {
		return new SnmpTrapSession(host, port);
	}

	/**
	 * Sends the notification; an inform waits for the manager's acknowledgement.
	 * 
	 * @throws IOException if it cannot be sent, or an inform is not acknowledged
	 */
	public void sendTrapOrInform(SnmpV2Trap trap) throws IOException {
		CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(manager, trap.communityString.toSnmp4j());
		target.setVersion(SnmpConstants.version2c);
		PDU pdu = trap.toSnmp4j();
		ResponseEvent<UdpAddress> response = snmp.send(pdu, target);
		if (pdu.getType() == PDU.INFORM && (response == null || response.getResponse() == null)) {
			throw new IOException("No acknowledgement of the inform from " + manager);
		}
	}

	/** Closes the session's socket. */
	public void close() {
		SnmpV1API.closed(this);
		try {
			snmp.close();
		} catch (IOException e) {
			// the socket is gone either way
		}
	}
}
