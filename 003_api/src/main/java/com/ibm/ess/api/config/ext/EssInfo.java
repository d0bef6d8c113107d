/*
 * Immutable pair of type and sequence strings; toString joins them with a dot, so type T1 and
 * sequence S1 give T1.S1.
 */
package com.ibm.ess.api.config.ext;

/**
 * Identifies the storage system an event comes from by its type and sequence (serial) number.
 */
public final class EssInfo {

	private final String essType;
	private final String essSequence;

	public EssInfo(String essType, String essSequence) {
		this.essType = essType;
		this.essSequence = essSequence;
	}

	public String getEssType() {
		return essType;
	}

	public String getEssSequence() {
		return essSequence;
	}

	public String toString() {
		return essType + "." + essSequence;
	}
}
