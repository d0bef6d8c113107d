/*
 * Keeps the drivers whose sessions share one hardware master, so terminating the master reaches
 * every one of them. Drivers join through the constructor or addDriver and leave through
 * removeDriver, and this object's lock guards every access to the list. terminateMasters stamps
 * all sessions with one timestamp.
 */
package com.ibm.csm.server.session.driver.gm;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.ESSGMDriver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * The Global Mirror drivers (one per session) whose sessions share one master on the hardware.
 * Terminating a shared master terminates it for every session that uses it.
 */
public class SharedMasterConfig implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Collection<ESSGMDriver> drivers = new ArrayList<ESSGMDriver>();

	public SharedMasterConfig(ESSGMDriver driver)
	{
		drivers.add(driver);
	}

	/** Adds the driver of another session that uses the same master. */
	public synchronized void addDriver(ESSGMDriver driver)
	{
		if (!drivers.contains(driver))
			drivers.add(driver);
	}

	public synchronized void removeDriver(ESSGMDriver driver)
	{
		drivers.remove(driver);
	}

	/** True when more than one session uses the master. */
	public synchronized boolean isMasterConfigShared()
	{
		return drivers.size() > 1;
	}

	/** Terminates the master for each session that shares it. */
	public void terminateMasters()
	{
		final String METHOD = "terminateMasters";
		Collection<ESSGMDriver> copy;
		synchronized (this) {
			// Copying under the lock lets drivers be added or removed while the slower
			// terminations run outside it, without a ConcurrentModificationException.
			copy = new ArrayList<ESSGMDriver>(drivers);
		}
		String timestamp = RMUtil.getFormattedDate(new Date());
		for (ESSGMDriver driver : copy) {
			try {
				driver.terminateMaster(timestamp);
			} catch (Exception e) {
				// A failure on one driver is only logged, and the loop goes on to terminate the
				// master for the remaining drivers.
				Log.exception(this, METHOD, e);
			}
		}
	}
}
