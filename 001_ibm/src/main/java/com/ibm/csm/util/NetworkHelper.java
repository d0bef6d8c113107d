/*
 * Picks this machine's address in steps: the JDK's local host when it is not a loopback address,
 * else the first usable interface address, else the loopback local host, and only then the lookup
 * failure.
 */
package com.ibm.csm.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * Finds the address of this machine.
 */
public final class NetworkHelper {

	private NetworkHelper() {
	}

	/**
	 * @return the local host's address; when the host name resolves only to a loopback address, or
	 *         not at all, the first address of an interface that is up and not a loopback (IPv4
	 *         first) is taken instead, if there is one
	 * @throws UnknownHostException when no address of this machine is found
	 */
	public static InetAddress getLocalHost() throws UnknownHostException {
		InetAddress local = null;
		UnknownHostException failure = null;
		try {
			local = InetAddress.getLocalHost();
			if (!local.isLoopbackAddress()) {
				return local;
			}
		} catch (UnknownHostException e) {
			failure = e;
		}
		InetAddress found = findInterfaceAddress();
		if (found != null) {
			return found;
		}
		if (local != null) {
			return local;
		}
		// Reached only when InetAddress.getLocalHost threw, so failure holds that exception.
		throw failure;
	}

	private static InetAddress findInterfaceAddress() {
		InetAddress other = null;
		try {
			Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
			while (nics != null && nics.hasMoreElements()) {
				NetworkInterface nic = nics.nextElement();
				if (!nic.isUp() || nic.isLoopback()) {
					continue;
				}
				for (Enumeration<InetAddress> addrs = nic.getInetAddresses(); addrs.hasMoreElements();) {
					InetAddress a = addrs.nextElement();
					// Loopback and link-local addresses are never picked.
					if (a.isLoopbackAddress() || a.isLinkLocalAddress()) {
						continue;
					}
					// A four-byte address is IPv4 and wins at once; the first longer (IPv6)
					// address is kept only as a fallback for when no interface has IPv4.
					if (a.getAddress().length == 4) {
						return a;
					}
					if (other == null) {
						other = a;
					}
				}
			}
		} catch (SocketException e) {
			// no interface list: nothing found
		}
		return other;
	}
}
