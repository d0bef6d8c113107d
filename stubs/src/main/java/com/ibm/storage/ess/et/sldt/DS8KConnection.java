/*
 * Stand-in for the PST copier daemon library (outside code): a connection to the HMC of a device,
 * here the HMC stand-in of the HMC client library.
 */
package com.ibm.storage.ess.et.sldt;

import com.ibm.storage.ess.et.sldt.entity.DS8KDevice;
import com.ibm.storage.ess.ni.application.fastccw.NIHMCConnection;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;

import java.util.Arrays;

public class DS8KConnection {

	private final DS8KDevice device;
	private NIHMCConnection hmc;
	private String essName;

	public DS8KConnection(DS8KDevice device) {
		this.device = device;
	}

	/**
	 * Signs on to the HMC of the device (the secondary HMC when the primary does not answer) and
	 * checks that it manages the device.
	 */
	public boolean triggerConnection() throws DeviceConnectionException {
		NIServerException failure = null;
		for (String address : new String[] { device.getPrimaryHmcIp(), device.getSecondaryHmcIp() }) {
			if (address == null) {
				continue;
			}
			try {
				hmc = new NIHMCConnection(address, device.getUser(), device.getPwd());
				break;
			} catch (NIUnauthorizedServerException e) {
				throw new DeviceConnectionException(e.getMessage(), DeviceConnectionException.AUTHENTICATION_FAILED);
			} catch (NIServerException e) {
				failure = e;
			}
		}
		if (hmc == null) {
			throw new DeviceConnectionException(failure == null ? "No HMC address for " + device.getDeviceId()
					: failure.getMessage(), DeviceConnectionException.HMC_UNREACHABLE);
		}
		essName = essName(device.getDeviceId(), hmc.getStorageSystemNames());
		if (essName == null) {
			hmc = null;
			throw new DeviceConnectionException(device.getDeviceId() + " is not managed by " + device.getPrimaryHmcIp(),
					DeviceConnectionException.DEVICE_NOT_FOUND);
		}
		return true;
	}

	/** The storage system name (type.sequence) among names that device ID IBM.TYPE-PPSERIAL names. */
	static String essName(String deviceId, String[] names) {
		int dot = deviceId == null ? -1 : deviceId.indexOf('.');
		int dash = deviceId == null ? -1 : deviceId.indexOf('-');
		if (dot < 0 || dash < dot) {
			return null;
		}
		String type = deviceId.substring(dot + 1, dash);
		String serial = deviceId.substring(dash + 1);
		for (String name : Arrays.asList(names)) {
			String[] parts = name.split("\\.");
			if (parts.length == 2 && parts[0].equals(type) && serial.endsWith(parts[1])) {
				return name;
			}
		}
		return null;
	}

	/** The HMC connection once triggerConnection succeeded, else null. */
	NIHMCConnection getHmc() {
		return hmc;
	}

	/** The storage system name (type.sequence) of the device once connected. */
	String getEssName() {
		return essName;
	}

	public void disconnect() {
		hmc = null;
	}
}
