/*
 * Swap status values, parsed either from an exact constant name or from a numeric flag.
 */
package com.ibm.csm.server.openswap;

public enum Status {
	Disabled,
	Enabled,
	Deactivated;
	
	public static Status parse(String status) {
		if (status == null) {
			throw new IllegalArgumentException("String cannot be null");
		}
		try {
			return Status.valueOf(status);
		} catch (IllegalArgumentException iae) {
			// Not a status name: "0" means disabled, anything else enabled.
			if ("0".equalsIgnoreCase(status.trim())) {
				return Disabled;
			} else {
				return Enabled;
			}
		}
	}
	
	/**
	 * Only 1 gives Enabled; every other value, including 0 and negatives, gives Disabled and never
	 * Deactivated.
	 */
	public static Status parse(short status) {
		if (status == 1) {
			return Enabled;
		}
		return Disabled;
	}
}
