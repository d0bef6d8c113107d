package com.ibm.csm.server.openswap;

/**
 * This enumeration represents the different platforms
 * that an Open Swap connection can originate from.
 * 
 *
 */
public enum Platform {
	
	/**
	 * Declared first, so its ordinal is 0.
	 */
	Unknown,
	AIX,
	Linux,
	Windows;

}
