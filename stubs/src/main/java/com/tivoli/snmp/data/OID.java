/*
 * Stand-in for the maker's SNMP library (outside code); hands on to SNMP4J.
 */
package com.tivoli.snmp.data;

/**
 * An SNMP object identifier.
 */
public class OID implements Comparable<OID> {

	private final org.snmp4j.smi.OID oid;

	/**
	 * @param ids the numbers of the identifier, e.g. {1,3,6,1}
	 */
	public OID(int[] ids) {
		this.oid = new org.snmp4j.smi.OID(ids);
	}

	/**
	 * @param dotted the identifier in dotted form, e.g. "1.3.6.1"
	 */
	public OID(String dotted) {
		this.oid = new org.snmp4j.smi.OID(dotted);
	}

	/** @return the identifier as SNMP4J takes it */
	public org.snmp4j.smi.OID toSnmp4j() {
		return oid;
	}

	/** @return 0 for the same identifier, else the order of the two in the MIB tree */
	public int compareTo(OID other) {
		return oid.compareTo(other.oid);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof OID && oid.equals(((OID) other).oid);
	}

	@Override
	public int hashCode() {
		return oid.hashCode();
	}

	@Override
	public String toString() {
		return oid.toDottedString();
	}
}
