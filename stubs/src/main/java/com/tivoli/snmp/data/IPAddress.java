/*
 * Stand-in for the maker's SNMP library (outside code); hands on to SNMP4J.
 */
package com.tivoli.snmp.data;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An IPv4 address, as SNMP v1 traps carry their agent's.
 */
public class IPAddress {

	private final org.snmp4j.smi.IpAddress value;

	/**
	 * @param dotted an IPv4 address in dotted form, e.g. "127.0.0.1"
	 * @throws NumberFormatException if it is not one
	 */
	public IPAddress(String dotted) {
		String[] parts = dotted.split("\\.", -1);
		if (parts.length != 4) {
			throw new NumberFormatException("Not an IPv4 address: " + dotted);
		}
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			int part = Integer.parseInt(parts[i]);
			if (part < 0 || part > 255) {
				throw new NumberFormatException("Not an IPv4 address: " + dotted);
			}
			bytes[i] = (byte) part;
		}
		try {
			this.value = new org.snmp4j.smi.IpAddress(InetAddress.getByAddress(bytes));
		} catch (UnknownHostException e) {
			throw new NumberFormatException("Not an IPv4 address: " + dotted);
		}
	}

	/** @return the address as SNMP4J takes it */
	public org.snmp4j.smi.IpAddress toSnmp4j() {
		return value;
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
