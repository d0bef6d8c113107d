package com.ibm.ess.api.client.zos.events;

import com.ibm.ess.api.client.EventHandler;

/**
 *  Runnable helper that handles z/OS events
 *  and can be stopped.
 *
 */
public interface IZOSEventHelper extends Runnable  {
	/**
	 * As a Runnable, the helper runs on a thread. stopThread is the way to stop it.
	 */
	public abstract void stopThread();
	public abstract void handleEvent(EventHandler handler,
                String esn, 
                int eventCount, 
                int sourceLSS);
}
