/*
 * Stand-in for the maker's SNMP library (outside code); hands on to SNMP4J.
 */
package com.tivoli.snmp.data;

import java.nio.charset.StandardCharsets;

/**
 * An SNMP octet string: bytes, or text.
 */
public class OctetString {

	private final org.snmp4j.smi.OctetString value;
	private final boolean text;

	public OctetString(byte[] bytes) {
		this.value = new org.snmp4j.smi.OctetString(bytes);
		this.text = false;
	}

	/**
	 * @param value the text
	 * @param text true to show the value as text, false to show it as hex bytes
	 */
	public OctetString(String value, boolean text) {
		this.value = new org.snmp4j.smi.OctetString(value.getBytes(StandardCharsets.UTF_8));
		this.text = text;
	}

	/** @return the string as SNMP4J takes it */
	public org.snmp4j.smi.OctetString toSnmp4j() {
		return value;
	}

	/** @return the bytes read as text */
	public String toDisplayString() {
		return new String(value.getValue(), StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		return text ? toDisplayString() : value.toHexString();
	}
}
