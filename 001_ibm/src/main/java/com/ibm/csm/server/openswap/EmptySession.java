/*
 * Stands in for a session that has no pairs: it keeps only a name, always reports direction None,
 * and returns a new empty list for each pairs request.
 */
package com.ibm.csm.server.openswap;

import java.util.Collection;
import java.util.LinkedList;

public class EmptySession<P extends Pair> implements Session<P> {
	
	private String sessionName;
	
	public EmptySession(String sessionName) {
		this.sessionName = sessionName;
	}

	public Direction getDirection() {
		return Direction.None;
	}
	
	public String getName() {
		return sessionName;
	}

	public Collection<P> getPairs() {
		return new LinkedList<P>();
	}

	public Collection<P> getUnknownPairs() {
		return new LinkedList<P>();
	}


}
