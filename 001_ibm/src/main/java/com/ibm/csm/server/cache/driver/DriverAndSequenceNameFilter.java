/*
 * Accepts a cached driver only when its sequence name and its driver name both equal the values
 * given at construction. The sequence is stored by the DriverFilter base class and read back
 * through getSequence().
 */
package com.ibm.csm.server.cache.driver;

import com.ibm.csm.server.cache.DriverFilter;
import com.ibm.csm.server.db.objects.DriverLocal;

public class DriverAndSequenceNameFilter extends DriverFilter
{
	private final String driverName;

	/**
	 * Filter by sequence name and driver name.
	 * 
	 * @param sequence
	 * @param driverName
	 */
	public DriverAndSequenceNameFilter(String sequence, String driverName)
	{
		super(sequence);

		this.driverName = driverName;
	}

	/**
	 * @see com.ibm.csm.server.cache.DriverFilter#accept(com.ibm.csm.server.db.objects.DriverLocal)
	 */
	@Override
	public boolean accept(DriverLocal driver)
	{
		// The driver-name test runs only after the sequence matches, and a null name on the driver
		// just fails the equals check.
		return this.getSequence().equals(driver.getSequenceName()) && driverName.equals(driver.getDriverName());
	}

}
