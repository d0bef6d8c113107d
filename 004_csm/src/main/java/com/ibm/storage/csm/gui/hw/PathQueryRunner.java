/*
 * Runs one path query for a box and hands the result, possibly null, to every listener registered
 * before it began.
 */
package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PathQueryRunner implements Runnable
{
	private final String boxNameElementId;
	/**
	 * Set as the first step of run, and addListenerIfNotStarted checks it under the listeners
	 * lock; a listener accepted before the flag is set is still notified, because notification
	 * happens after the query.
	 */
	private final AtomicBoolean isStarted = new AtomicBoolean(false);
	private List<PathQueryListener> listeners = new ArrayList<PathQueryListener>();
	
	public PathQueryRunner(String boxNameElementId)
	{
		this.boxNameElementId = boxNameElementId;
	}
	
	@Override
	public void run()
	{	
		isStarted.set(true); //note setting is started to true prevents new listeners from being added
		ESSPathStateResult pathResult = PathHandler.queryForPathsOnDevice(boxNameElementId);			
		
		synchronized (listeners)
		{
			Iterator<PathQueryListener> itr = listeners.iterator();
			while(itr.hasNext())
			{
				PathQueryListener listener = itr.next();
				listener.queryFinished(boxNameElementId, pathResult);
				// Each listener is removed after it is notified, so the list is empty when run
				// ends.
				itr.remove();
			}
		}
	}

	/**
	 * Equality and hash code both depend only on the box element ID.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof PathQueryRunner))
		{
			return false;
		}

		return ((PathQueryRunner)obj).boxNameElementId.equals(boxNameElementId);
	}

	@Override
	public int hashCode()
	{
		return this.boxNameElementId.hashCode();
	}
	
	public boolean isStarted()
	{
		return isStarted.get();
	}	
	
	public boolean addListenerIfNotStarted(PathQueryListener listener)
	{
		synchronized (listeners)
		{
			if(!isStarted())
			{
				listeners.add(listener);
				return true;
			}
		}
		
		return false;
	}
	
	public void addListener(PathQueryListener listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}
}
