package com.ibm.csm.server.cache.driver;

import com.ibm.csm.server.cache.DriverFilter;
import com.ibm.csm.server.db.objects.DriverLocal;

public class DriverControlClassFilter extends DriverFilter
{
	private final String controlClass;

	/**
	 * Identifies updates for a specific control class.
	 * 
	 * @see DriverLocal#getControlClass()
	 * @param controlClass
	 *            The control class identifier.
	 */
	public DriverControlClassFilter(String controlClass)
	{
		this.controlClass = controlClass;
	}

	/**
	 * @see com.ibm.csm.server.cache.DriverFilter#accept(com.ibm.csm.server.db.objects.DriverLocal)
	 */
	@Override
	public boolean accept(DriverLocal driver)
	{
		// Exact match on the control class; a driver with a null control class never matches.
		return controlClass.equals(driver.getControlClass());
	}

}
