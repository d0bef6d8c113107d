/*
 * Stand-in for the HMC client library (outside code): a storage system, by machine type and
 * sequence number.
 */
package com.ibm.storage.ess.ni.identifiers;

public class NIESSID extends NIResourceID {

	private final String type;
	private final String sequence;

	public NIESSID(String type, String sequence) {
		this.type = type;
		this.sequence = sequence;
	}

	public String getType() {
		return type;
	}

	public String getSequence() {
		return sequence;
	}

	public String toString() {
		return type + "." + sequence;
	}
}
