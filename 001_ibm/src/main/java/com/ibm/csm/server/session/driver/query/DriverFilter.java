package com.ibm.csm.server.session.driver.query;

import com.ibm.csm.server.db.objects.DriverLocal;

/**
 * Filtering mechanism for retrieving a driver collection from the Repository.
 * Use of the filter can be found in DriverFinder.
 */
public interface DriverFilter
{
	/**
	 * Used by the driver processor to make a filtering decision.
	 * 
	 * @param driver
	 * @return true if the driver is acceptable, otherwise false
	 */
	public boolean accept(DriverLocal driver);
}
