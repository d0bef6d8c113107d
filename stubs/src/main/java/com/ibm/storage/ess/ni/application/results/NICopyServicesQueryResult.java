/*
 * Stand-in for the HMC client library (outside code): the answer to a copy services query, a
 * code (0 = done) and the relationships found.
 */
package com.ibm.storage.ess.ni.application.results;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NICopyServicesQueryResult {

	private final int code;
	private final List<NIRelationship> relationships;

	public NICopyServicesQueryResult(int code, Collection<NIRelationship> relationships) {
		this.code = code;
		this.relationships = new ArrayList<NIRelationship>(relationships);
	}

	public boolean isSuccessful() {
		return code == 0;
	}

	public int getCode() {
		return code;
	}

	public Collection<NIRelationship> getRelationshipList() {
		return relationships;
	}

	public String toString() {
		return "code = " + code + ", relationships = " + relationships;
	}
}
