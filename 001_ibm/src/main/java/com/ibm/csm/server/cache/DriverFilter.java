package com.ibm.csm.server.cache;

import com.ibm.csm.server.db.objects.DriverLocal;

/**
 * Indicates which Driver objects to return from a query.
 */
public abstract class DriverFilter {
	
	private final String sequence;
	
	/**
	 * Create a filter without a sequence name.
	 */
	public DriverFilter() {
		// Null is the only marker for "no sequence", so hasSequence reports false.
		this.sequence = null;
	}
	
	/**
	 * Restrict this operation solely to the drivers that use the given sequence.
	 * @param sequence the sequence name to use in determining what drivers to
	 * return to the caller.
	 */
	public DriverFilter(String sequence) {
		this.sequence = sequence;
	}
	
	/**
	 * @return true if the filter has a sequence name specified.
	 */
	public boolean hasSequence() {
		// Only null counts as absent; an empty string is still treated as a sequence name.
		return this.sequence != null;
	}
	
	/**
	 * @return the sequenceName to be applied to the filter.  Returns null if
	 * no sequence name is present.
	 */
	public String getSequence() {
		return this.sequence;
	}
	
	/**
	 * Given a driver, determine if it matches the filter.
	 * @param driver the driver to check against the filter specified
	 * @return true if the driver matches the filter.
	 */
	public abstract boolean accept(DriverLocal driver);

}
