/*
 * Records one device status change with the device's type, names and hardware location, plus the
 * part of the server that raised it. Every field except the reason code is fixed at construction.
 * The reason code starts at 0 and can be set afterwards.
 */
package com.ibm.csm.common.hw.events;

/**
 * A change of the connection status of a device (a storage system, a subsystem, an HMC, an LSS
 * seen from a host) as the hardware layer sees it.
 */
public class DeviceBoxEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	/**
	 * The part of the server that raised the event.
	 */
	public enum Caller
	{
		/**
		 * The only defined caller value, which the five-argument constructor fills in.
		 */
		UNKNOWN
	}

	/**
	 * The status code as the hardware layer reports it, stored without any range check.
	 */
	private final int deviceStatus;
	private final String deviceType;
	private final String deviceName;
	private final String deviceInternalName;
	private final String hardwareLocation;
	private final Caller calledBy;
	/**
	 * Stays 0 unless setReasonCode is called after construction.
	 */
	private int reasonCode = 0;

	public DeviceBoxEvent(int deviceStatus, String deviceType, String deviceName, String deviceInternalName,
			String hardwareLocation)
	{
		this(deviceStatus, deviceType, deviceName, deviceInternalName, hardwareLocation, Caller.UNKNOWN);
	}

	/**
	 * All values are stored as given, and a null caller is accepted as well.
	 */
	public DeviceBoxEvent(int deviceStatus, String deviceType, String deviceName, String deviceInternalName,
			String hardwareLocation, Caller calledBy)
	{
		this.deviceStatus = deviceStatus;
		this.deviceType = deviceType;
		this.deviceName = deviceName;
		this.deviceInternalName = deviceInternalName;
		this.hardwareLocation = hardwareLocation;
		this.calledBy = calledBy;
	}

	public int getDeviceStatus()
	{
		return deviceStatus;
	}

	public String getDeviceType()
	{
		return deviceType;
	}

	public String getDeviceName()
	{
		return deviceName;
	}

	public String getDeviceInternalName()
	{
		return deviceInternalName;
	}

	public String getHardwareLocation()
	{
		return hardwareLocation;
	}

	public Caller getCalledBy()
	{
		return calledBy;
	}

	/**
	 * @return the reason of the status change the hardware gave; 1 is a loss of the device
	 */
	public int getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(int reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	@Override
	public String toString()
	{
		// Prints every field, including the reason code and caller, so a log line carries the
		// whole event.
		return "DeviceBoxEvent[status=" + deviceStatus + ", type=" + deviceType + ", name=" + deviceName + ", internalName="
				+ deviceInternalName + ", location=" + hardwareLocation + ", reason=" + reasonCode + ", caller=" + calledBy + "]";
	}
}
