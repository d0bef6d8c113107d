/*
 * Lists the SVC-family device type names that element IDs may start with, next to the shared ID
 * parts inherited from the base class. Helpers walk this list in its fixed order when they search
 * for an element whose type prefix is not known.
 */
package com.ibm.csm.common.hw.ec.svc;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import com.ibm.csm.common.hw.ec.ECConstants;

/**
 * Element ID parts of the SVC family (SAN Volume Controller and the Storwize and FlashSystem
 * products built on it), in upper case as element IDs carry them. Element IDs: cluster
 * SVC:CLUSTER:NAME, I/O group SVC:IOGROUP:NAME:0, volume SVC:VOL:NAME:12.
 */
public class SVCECConstants extends ECConstants
{
	/**
	 * Unmodifiable, so callers of deviceTypeConstants cannot change its contents. The order of the
	 * list decides which type is tried first, and with SVC first the default type is always tried
	 * first.
	 */
	private static final Collection<String> DEVICE_TYPES = Collections.unmodifiableList(Arrays.asList(
			"SVC", "STORWIZEV7000", "STORWIZEV7000U", "STORWIZEV5000", "STORWIZEV3700", "STORWIZEV3500",
			"FLASHSYSTEM-SVC", "FLASHSYSTEMV9000"));

	/**
	 * @return the default device type of the family
	 */
	public static String deviceTypeConstant()
	{
		// Delegates to the default, which returns the same SVC value as the specific type.
		return deviceTypeConstantDefault();
	}

	public static String deviceTypeConstantDefault()
	{
		return "SVC";
	}

	/**
	 * @return all device types of the family
	 */
	public static Collection<String> deviceTypeConstants()
	{
		return DEVICE_TYPES;
	}

	/**
	 * @return the specific type that all elements of the family carry
	 */
	public static String deviceSpecificTypeConstant()
	{
		return "SVC";
	}
}
