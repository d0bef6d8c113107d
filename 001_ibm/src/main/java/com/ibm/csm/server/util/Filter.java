package com.ibm.csm.server.util;

/**
 * Interface to a IFilter. Checks various criteria against an element/device.
 */
public interface Filter {
	/**
	 * Method to check to see if an element is valid
	 * @param element
	 * @return boolean valid
	 */
	boolean validate(Object element);
}
