/*
 * Stand-in for the HMC client library (outside code): the attributes of a copy services
 * relationship.
 */
package com.ibm.storage.ess.ni.application.results;

public abstract class NIAttribute {

	private final boolean valid;

	protected NIAttribute(boolean valid) {
		this.valid = valid;
	}

	/** Whether the storage system could report the attributes. */
	public boolean isValid() {
		return valid;
	}
}
