package com.ibm.csm.server.hw;

import com.ibm.csm.common.hw.results.ServerMappingResult;

/**
 * The interface required by all <code>DeviceMgr</code>'s which wish to support
 * the APIs. This interface is what the server will utilize which makes the
 * facility more technology agnostic.
 */
public interface IHardwareMapping
{
	/**
	 * Will be called by the server when a mapping has been added. Note that
	 * this does not mean that the mapping created a successful connection to
	 * the hardware, only that the creation was recognized by the facility.
	 * 
	 * @param theMapping
	 *            The requested hardware mapping parameters.
	 * @return Will return the status information based on the APIs requested.
	 */
	public ServerMappingResult addHardwareMapping(DeviceParameters theMapping);

	/**
	 * Will be called by the server when a mapping has been updated. Note that
	 * this does not mean that the mapping created a successful connection to
	 * the hardware, only that the update was recognized by the facility.
	 * 
	 * @param parms
	 *            The parameters which define the hardware mapping.
	 * @return Will return the status information based on the APIs requested.
	 */
	public ServerMappingResult updateHardwareMapping(String[] parms);

	/**
	 * Will indicate to the server that a mapping is no longer requested and can
	 * be stopped.
	 * 
	 * @param mappingID
	 *            The ID of the mapping.
	 * @return Will return the status information based on the APIs requested.
	 */
	public ServerMappingResult removeHardwareMapping(String mappingID);
}
