/*
 * Accepts a cached driver only when its sequence name equals the sequence passed to the base
 * DriverFilter.
 */
package com.ibm.csm.server.cache.driver;

import com.ibm.csm.server.cache.DriverFilter;
import com.ibm.csm.server.db.objects.DriverLocal;

public class DriverBySequenceNameFilter extends DriverFilter {

	/**
	 * Filter by sequence name.
	 */
	public DriverBySequenceNameFilter(String sequence) {
		super(sequence);
	}

	/**
	 * @see com.ibm.csm.server.cache.DriverFilter#accept(com.ibm.csm.server.db.objects.DriverLocal)
	 */
	@Override
	public boolean accept(DriverLocal driver) {
		// A driver whose sequence name is null is rejected, not matched.
		return this.getSequence().equals(driver.getSequenceName());
	}

}
