/*
 * Stand-in for the maker's SNMP library (outside code); hands on to SNMP4J.
 * Receives SNMP v1 traps on a UDP port and hands each to the subscribed listeners whose filter
 * passes it.
 */
package com.tivoli.snmp;

import java.io.IOException;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Receives traps while it runs, until terminated.
 */
public class TrapReceiver implements Runnable {

	private final Snmp snmp;
	private final Map<TrapListener, TrapFilter> subscribers = new ConcurrentHashMap<TrapListener, TrapFilter>();
	private final CountDownLatch terminated = new CountDownLatch(1);

	/**
	 * @param port the UDP port to receive on
	 * @throws SocketException if the port cannot be bound
	 */
	public TrapReceiver(int port) throws SocketException {
		snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(port), false));
		snmp.addCommandResponder(new CommandResponder() {
			public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event) {
				PDU pdu = event.getPDU();
				if (pdu instanceof PDUv1 && pdu.getType() == PDU.V1TRAP) {
					event.setProcessed(true);
					deliver(SnmpTrap.fromSnmp4j((PDUv1) pdu, new OctetString(event.getSecurityName())));
				}
			}
		});
	}

	/** Hands traps that filter passes to listener. */
	public void subscribe(TrapListener listener, TrapFilter filter) {
		subscribers.put(listener, filter);
	}

	private void deliver(SnmpTrap trap) {
		for (Map.Entry<TrapListener, TrapFilter> subscriber : subscribers.entrySet()) {
			if (subscriber.getValue().filter(trap)) {
				subscriber.getKey().handle(trap);
			}
		}
	}

	/**
	 * Receives traps until {@link #terminate()}.
	 */
	public void run() {
		try {
			snmp.listen();
			terminated.await();
		} catch (IOException e) {
			System.err.println("SNMP trap receiver stopped: " + e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			terminate();
		}
	}

	/** Stops receiving and frees the port. */
	public void terminate() {
		terminated.countDown();
		try {
			snmp.close();
		} catch (IOException e) {
			// the port is freed either way
		}
	}
}
