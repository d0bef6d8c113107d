package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;

/**
 * Called when a scheduled path query ends. The result is null if the query failed.
 */
public interface PathQueryListener
{
	/**
	 * The finished event for the path query.
	 * @param source The box name element ID that was queried.
	 * @param result The result of the query.
	 */
	public void queryFinished(String source, ESSPathStateResult result);
}
