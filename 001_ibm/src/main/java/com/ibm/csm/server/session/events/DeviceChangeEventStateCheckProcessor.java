/*
 * Queues driver state checks and runs them on the "CSMSEC" thread pool, submitting this object
 * itself as the pooled work item. add drops a check whose name is already queued, and starts
 * another worker only while count is below both maxConcurrent and the number of sessions with
 * pending checks. Each work call takes one eligible check through getNext, runs it, then resubmits
 * itself or retires by lowering count. The queue, active sessions, per-session tally and count are
 * changed while holding the checksSet monitor, and no two checks for one session run at once.
 */
package com.ibm.csm.server.session.events;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.statesmgr.SessionLock;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.thread.ThreadPool;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.ThreadServiceNotFoundException;
import com.ibm.csm.util.thread.Work;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class DeviceChangeEventStateCheckProcessor implements Work
{
	/**
	 * Pending checks in arrival order; equality is by check name, so a second check with the same
	 * name is ignored.
	 */
	private LinkedHashSet<Check> checksSet = new LinkedHashSet<Check>();
	
	/**
	 * Raised per session on add and lowered only after that session's check finishes, so a session
	 * still counts while its check runs; getKeyCount is compared against the worker count.
	 */
	private Tally sessionsOnQueue = new Tally();
	/**
	 * Sessions with a check running now; getNext skips their other queued checks.
	 */
	private HashSet<String> activeSessions = new HashSet<String>();
	/**
	 * Live worker submissions in the pool, changed only under the checksSet lock.
	 */
	private int count = 0;	
	private int maxConcurrent = CSMConfiguration.get("concurrent.state.checks", 10);
	protected ThreadPool ts;
	
	public DeviceChangeEventStateCheckProcessor() 
	{
		setupThreadService();
	}
	
	protected void setupThreadService() 
	{
		try {
			ts = ThreadService.getThreadService("CSMSEC");
		} catch (ThreadServiceNotFoundException e) {
			Log.exception(this, "<init>", e);
			// Construction fails when the pool cannot be found, since nothing could ever be
			// scheduled.
			throw new RuntimeException(e);
		}
	}
	
	public int getBacklogSize()
	{
		return checksSet.size();
	}
	
	public int getMaxConcurrent()
	{
		return maxConcurrent;
	}
	
	public void add(Check check)
	{
		synchronized (checksSet)
		{			
			if (checksSet.contains(check))
			{
				Log.trace(this, "add", "Check is already in the queue " + check.getName());
				return;
			}
						
			checksSet.add(check);
			sessionsOnQueue.increment(check.getSessionName());
			// Example with the default limit of 10: adding A:x starts worker 1 (0 < 10 and 0 < 1);
			// adding A:y starts none, as count 1 is not below one session; adding B:z starts
			// worker 2 (1 < 2).
			if (count < maxConcurrent && count < sessionsOnQueue.getKeyCount())
			{
				count ++;
				putInThreadPool();
			}

		}
	}
	
	private void putInThreadPool()
	{
		ts.addWork(this);
	}
	
	private Check getNext()
	{
		Check checkToRun = null;
		boolean anyLocked = false;
		
		synchronized(checksSet)
		{		
			Iterator<Check> itr = checksSet.iterator();
			// Takes the oldest check whose session is neither locked nor already being checked.
			while (checkToRun == null && itr.hasNext())
			{
				Check temp = itr.next();
				String session = temp.getSessionName();
				StateMgr stateMgr = getSessionStateMgr(session);
				if(stateMgr!= null){
					SessionLock sessLock = stateMgr.getSessionLock();

					if (sessLock.isLockedNoTrace())
					{
						anyLocked = true;
						continue;
					}
				}

				if (activeSessions.contains(session))
				{
					continue;
				}
				else
				{
					// Removing the check and marking its session active under the same lock keeps
					// another worker from taking either.
					itr.remove();
					checkToRun = temp;
					activeSessions.add(session);
					break;
				}
			}
		}

		// The pause is taken outside the lock: when only locked sessions have checks left, the
		// worker waits two seconds before work resubmits it, rather than polling again at once.
		if(null == checkToRun && anyLocked)
		{
			try
			{
				Thread.sleep(2000L);
			}
			catch(InterruptedException ie)
			{
				Log.exception(this, "getNext()", ie);
				// Restores the interrupt flag for the pool thread.
				Thread.currentThread().interrupt();
			}
		}
		
		return checkToRun;
	}
	
	public StateMgr getSessionStateMgr(String session) 
	{
		return StateMgr.getStateMgr(session);
	}

	@Override
	public void work()
	{
		String METHOD = "work";
		Log.entry(this, METHOD, "Doing the work | queue size = " + checksSet.size()
								+ " | sessions in check = " + activeSessions.size()
								+ " | thead count = " + count);
		Check checkToRun = getNext();
		try
		{
			if (checkToRun != null)
			{
				checkToRun.check();
			}
		}
		catch (Throwable t)
		{
			Log.exception(this, METHOD, t);
		}
		finally
		{
			// Throwable is caught above, so this bookkeeping always runs after a check.
			synchronized(checksSet)
			{
				if (checkToRun != null)
				{
					activeSessions.remove(checkToRun.getSessionName());
					sessionsOnQueue.decrement(checkToRun.getSessionName());
				}
				
				// A worker retires when the queue is empty or when workers outnumber sessions with
				// pending checks; otherwise it resubmits itself, including after a pass that found
				// nothing runnable.
				if (checksSet.isEmpty())
				{
					Log.trace(this, "work", "No more checks on queue. period.");
					if (count > 0)
					{
						count --;
					}
				}
				else if (sessionsOnQueue.getKeyCount() < count)
				{
					Log.trace(this, "work", "No more checks on queue that this worker can service.");
					if (count > 0)
					{
						count --;
					}
				}
				else
				{
					putInThreadPool();
				}
			}
		}
		Log.exit(this, METHOD, "Queue size approx ~ " + checksSet.size());

		
	}
	
	public static abstract class Check
	{
		protected final DriverIdentifier drv;
		private final String name;
		private final String sessionName;
		
		public Check(DriverIdentifier drv)
		{
			// drv is assigned before buildName because subclass overrides read it during this
			// constructor.
			this.drv = drv;
			name = buildName();
			sessionName = drv.getSessionName();
		}
		
		public abstract String buildName();
		public abstract void specificCheck();
		
		public String getName()
		{
			return name;
		}
		
		public String getSessionName()
		{
			return sessionName;
		}
		
		public void check()
		{
			String METHOD = "check";
			Log.entry(this, METHOD, "Running check for " + getName());
			StateMgr sMgr = StateMgr.getStateMgr(drv.getSessionName());
			if (sMgr == null) {
				Log.exit(this, METHOD, "StateMgr is null for " + drv.getSessionName() + ", continuing");
				return;
			}
			
			try
			{
				specificCheck();
				// Skipped when specificCheck throws; the exception is logged and not passed to
				// work.
				sMgr.updateStateMgrInformation(false, false);
			}
			catch(Exception e)
			{
				Log.exception(this, "check Error calling stateCheck() on ESS driver", e);
			}
			
			Log.exit(this,"check");
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof Check))
			{
				return false;
			}
			
			Check c = (Check)o;
			// Identity is the built name alone, which is what makes the queue ignore repeated
			// checks.
			return this.getName().equals(c.getName());
		}
		
		@Override
		public int hashCode()
		{
			return this.getName().hashCode();
		}
	}

	public static class HSIBCheck extends Check
	{
		public HSIBCheck(DriverIdentifier drv)
		{
			super(drv);
		}
		
		@Override 
		public String buildName()
		{
			// Session and sequence only, so HSIB checks for two drivers of one sequence are equal
			// and only one is queued.
			return drv.getSessionName() + ":" + drv.getSequenceName();
		}
		
		@Override 
		public void specificCheck()
		{
			DriverLocal dl = Repository.driver.findDriver(drv);
			if(dl != null){
				ZOSHyperswapManager.getInstance().runHSIBStateCheck(dl, true);
			}
		}
	}
	
	public static class StateCheck extends Check
	{
		public StateCheck(DriverIdentifier drv)
		{
			super(drv);
		}
		
		@Override 
		public String buildName()
		{
			// Adds the driver name, so each driver in a sequence gets its own state check.
			return drv.getSessionName() + ":" + drv.getSequenceName() + ":" + drv.getDriverName();
		}
		
		@Override 
		public void specificCheck()
		{
			DriverLocal dl = Repository.driver.findDriver(drv);
			if(dl != null){
				DriverControl dc = dl.getCgInfo();
				dc.stateCheck();
			}
		}
		
	}
	
	public boolean contains(Check c)
	{
		synchronized (checksSet) 
		{
			return checksSet.contains(c);
		}
	}
}
