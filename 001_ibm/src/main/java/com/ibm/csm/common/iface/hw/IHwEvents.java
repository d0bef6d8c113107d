/*
 * Lets a client register for and withdraw from three kinds of hardware notification: device
 * status, element status and catalog population. Each add method has a matching remove method for
 * the same listener type, so the calls come in pairs, and every call can throw CSMException.
 */
package com.ibm.csm.common.iface.hw;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.DeviceStatusListener;
import com.ibm.csm.common.communication.ElementCatalogPopulationListener;
import com.ibm.csm.common.communication.ElementStatusListener;

/**
 * The hardware events a client of a hardware manager can listen to: device status changes,
 * element status changes and the end of element catalog populations.
 */
public interface IHwEvents
{
	void addDeviceStatusListener(DeviceStatusListener listener) throws CSMException;

	void removeDeviceStatusListener(DeviceStatusListener listener) throws CSMException;

	void addElementStatusListener(ElementStatusListener listener) throws CSMException;

	void removeElementStatusListener(ElementStatusListener listener) throws CSMException;

	void addElementCatalogPopulationListener(ElementCatalogPopulationListener listener) throws CSMException;

	void removeElementCatalogPopulationListener(ElementCatalogPopulationListener listener) throws CSMException;
}
