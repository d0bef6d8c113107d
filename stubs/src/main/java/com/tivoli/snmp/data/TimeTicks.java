/*
 * Stand-in for the maker's SNMP library (outside code); hands on to SNMP4J.
 */
package com.tivoli.snmp.data;

/**
 * An SNMP time in hundredths of a second.
 */
public class TimeTicks {

	private final org.snmp4j.smi.TimeTicks value;

	/**
	 * @param hundredths the time in hundredths of a second
	 */
	public TimeTicks(long hundredths) {
		this.value = new org.snmp4j.smi.TimeTicks(hundredths);
	}

	/** @return the time as SNMP4J takes it */
	public org.snmp4j.smi.TimeTicks toSnmp4j() {
		return value;
	}

	public long getValue() {
		return value.getValue();
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
