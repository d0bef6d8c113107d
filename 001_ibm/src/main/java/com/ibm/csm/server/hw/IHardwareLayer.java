package com.ibm.csm.server.hw;

import com.ibm.csm.common.hw.results.GenericPathStateResult;

/**
 * A hardware layer of one device family: the layer the managers go through to reach the hardware
 * clients of that family.
 */
public interface IHardwareLayer extends IHardwareMapping
{
	/**
	 * @return the element catalog device type of the boxes this layer serves
	 */
	String getHardwareLayerDeviceType();

	/**
	 * @return the state of every path known to the hardware clients of this layer
	 */
	GenericPathStateResult queryAllGenericPaths();
}
