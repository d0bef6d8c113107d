/*
 * Relays traps on two daemon threads. run binds both ports, starts the registration thread, then
 * loops: it receives each trap and sends it to every destination in the shared set. The
 * registration thread adds to that set from the registration packets it parses. When the trap loop
 * ends, run closes the registration socket, and that close is what stops the registration thread.
 */
package com.ibm.tpcr.monitor.snmp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Relays SNMP traps: it binds the port the storage systems send their traps to, takes
 * registrations "version:port" on the forwarding port, and sends every trap it receives on to
 * each registered port of the address the registration came from. Registrations are kept until
 * the relay ends; registering a port again changes nothing.
 */
public class SocketManager extends Thread {

	private static final int MAX_PACKET = 65535;

	private final int trapPort;
	private final int forwardingPort;
	/**
	 * Copy-on-write, so the trap loop iterates over a snapshot while the registration thread adds
	 * to the set. Equal address-and-port pairs count as one destination.
	 */
	private final Set<InetSocketAddress> destinations = new CopyOnWriteArraySet<InetSocketAddress>();

	/**
	 * @param trapPort the port the traps arrive on
	 * @param forwardingPort the port the registrations arrive on
	 */
	public SocketManager(int trapPort, int forwardingPort) {
		super("SnmpSocketManager");
		this.trapPort = trapPort;
		this.forwardingPort = forwardingPort;
		setDaemon(true);
	}

	@Override
	public void run() {
		final String METHOD = "run";
		DatagramSocket trapSocket = null;
		final DatagramSocket registrationSocket;
		try {
			trapSocket = new DatagramSocket(trapPort);
			registrationSocket = new DatagramSocket(forwardingPort);
		} catch (IOException e) {
			TpcSnmpLogRegistration.trace(this, METHOD, "Can't bind the trap port " + trapPort + " and the forwarding port " + forwardingPort);
			TpcSnmpLogRegistration.exception(this, METHOD, e);
			// Binding the forwarding port can fail after the trap port is already bound. The trap
			// socket is closed here so that port does not stay taken.
			if (trapSocket != null) {
				trapSocket.close();
			}
			return;
		}
		Thread registrations = new Thread(new Runnable() {
			public void run() {
				receiveRegistrations(registrationSocket);
			}
		}, "SnmpRegistrations");
		registrations.setDaemon(true);
		registrations.start();
		TpcSnmpLogRegistration.trace(this, METHOD, "Relaying traps from port " + trapPort + ", registrations on port " + forwardingPort);

		// One buffer serves every trap. Each trap is relayed to all destinations before the next
		// receive overwrites it.
		byte[] buffer = new byte[MAX_PACKET];
		try {
			while (true) {
				DatagramPacket trap = new DatagramPacket(buffer, buffer.length);
				trapSocket.receive(trap);
				for (InetSocketAddress destination : destinations) {
					try {
						// Sent from the trap socket and cut to the received length, so only the
						// trap's own bytes go out.
						trapSocket.send(new DatagramPacket(trap.getData(), trap.getOffset(), trap.getLength(), destination));
					} catch (IOException e) {
						TpcSnmpLogRegistration.trace(this, METHOD, "Can't relay a trap to " + destination + ": " + e.getMessage());
					}
				}
			}
		} catch (IOException e) {
			TpcSnmpLogRegistration.exception(this, METHOD, e);
		} finally {
			// Closing the registration socket makes the blocked receive in receiveRegistrations
			// throw, which ends that thread.
			trapSocket.close();
			registrationSocket.close();
		}
	}

	/**
	 * Takes the registrations until the socket is closed.
	 */
	private void receiveRegistrations(DatagramSocket socket) {
		final String METHOD = "receiveRegistrations";
		byte[] buffer = new byte[MAX_PACKET];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				if (!socket.isClosed()) {
					TpcSnmpLogRegistration.exception(this, METHOD, e);
				}
				return;
			}
			// E.g. "2:16200" registers port 16200 of the sender's address. The text before the
			// colon must parse as an integer but is not kept. Without a colon, substring(0, -1)
			// throws, and the message is traced as not understood.
			String msg = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.US_ASCII).trim();
			int colon = msg.indexOf(':');
			try {
				Integer.parseInt(msg.substring(0, colon));
				int port = Integer.parseInt(msg.substring(colon + 1));
				// A port outside 0 to 65535 makes InetSocketAddress throw
				// IllegalArgumentException, which is caught below like a bad number.
				InetSocketAddress destination = new InetSocketAddress(packet.getAddress(), port);
				if (destinations.add(destination)) {
					TpcSnmpLogRegistration.trace(this, METHOD, "Traps are relayed to " + destination);
				}
			} catch (RuntimeException e) {
				TpcSnmpLogRegistration.trace(this, METHOD, "Registration not understood: " + msg);
			}
		}
	}
}
