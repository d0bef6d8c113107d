/*
 * Carries device status events as one bulk event with a typed array beside the base copy.
 */
package com.ibm.csm.common.hw.events;

/**
 * Device status changes posted together.
 */
public class DeviceBoxBulkEvent extends BaseBulkEvent
{
	private static final long serialVersionUID = 1L;

	private final DeviceBoxEvent[] deviceEvents;

	public DeviceBoxBulkEvent(DeviceBoxEvent[] deviceEvents)
	{
		super(deviceEvents);
		// Null gives an empty array, matching the base class.
		this.deviceEvents = (deviceEvents == null) ? new DeviceBoxEvent[0] : deviceEvents;
	}

	public DeviceBoxEvent[] getDeviceEvents()
	{
		return deviceEvents;
	}
}
