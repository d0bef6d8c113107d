package com.ibm.csm.server.hw;

import com.ibm.csm.common.hw.results.GenericPathStateResult;

/**
 * The operations every hardware client offers, whatever its device family.
 */
public interface IHardwareInterfaces
{
	/**
	 * @return the state of the paths the client's hardware reports
	 */
	GenericPathStateResult queryAllGenericPaths();
}
