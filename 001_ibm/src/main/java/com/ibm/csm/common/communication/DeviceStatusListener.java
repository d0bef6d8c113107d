/*
 * Declares the callback that receives each DeviceBoxBulkEvent about storage system connection
 * states.
 */
package com.ibm.csm.common.communication;

import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;

/**
 * Receives the changes of the storage systems' connection states.
 */
public interface DeviceStatusListener extends java.util.EventListener
{
	public void deviceStatusChange(DeviceBoxBulkEvent event);
}
