/*
 * Wraps a positional array of device parameters and an optional ESS configuration, and reads ESSNI
 * connection settings from fixed positions in it: 1 for the connection type, 6 and 9 for the two
 * addresses, 7 and 8 for the credentials, and 11 and 12 for the old and new locations.
 */
package com.ibm.csm.server.hw.ess;

import com.ibm.csm.server.hw.DeviceParameters;
import com.ibm.ess.api.config.ESSConfig;

public class ESSDeviceParameters extends DeviceParameters {

	private static final long serialVersionUID = 1L;
    private ESSConfig essConfig = null;

	public ESSDeviceParameters(String[] deviceParms, ESSConfig essConfig, boolean isInitialAdd) {
		super(deviceParms);
		this.essConfig = essConfig;
		this.setInitialAdd(isInitialAdd);
	}

	public ESSDeviceParameters(String[] deviceParms, boolean isInitialAdd) {
		// Leaves essConfig null, so getEssConfig returns null for objects built this way.
		this(deviceParms, null, isInitialAdd);
	}
	
    public ESSConfig getEssConfig() {
    	return this.essConfig;
    }
	
	public boolean isESSNIConnection() {
		return "ESSNI".equals(getDeviceParm(1));
	}

	public String getESSNINewLocation() {
		return getDeviceParm(12);
	}

	public String getESSNIOldLocation() {
		return getDeviceParm(11);
	}

	public String getESSNIUsername() {
		return getDeviceParm(7);
	}

	public String getESSNIPassword() {
		return getDeviceParm(8);
	}

	/**
	 * True whenever position 12 is non-null; the value stored there is not examined.
	 */
	public boolean didSingleDualModeChange() {
		return getESSNINewLocation() != null;
	}

	public String getESSNIMainAddr() {
		return getDeviceParm(6);
	}

	public String getESSNISecondaryAddr() {
		return getDeviceParm(9);
	}

	public void setNewServerLocation(String newLocation) {
		super.getDeviceParms()[12] = newLocation;
	}
}
