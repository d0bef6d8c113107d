/*
 * Runs path queries for boxes on a small thread pool and lets requests for the same box share one
 * pending query. schedule looks up the runner kept for the box element ID. If that runner has not
 * started, the new listener joins it; otherwise a fresh runner replaces it in the map and is
 * submitted. The pool is built differently depending on the running Java version.
 */
package com.ibm.storage.csm.gui.hw;

import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PathQueryManager
{
	private static final Logger log = LoggerFactory.getLogger("ServletLogger", PathQueryManager.class);
	/**
	 * One runner per box element ID; entries are replaced but never removed, and all access goes
	 * through synchronized blocks on this map.
	 */
	private final Map<String, PathQueryRunner> pathQueryRunners = new Hashtable<String, PathQueryRunner>();
	private final ThreadPoolExecutor executorService;
	
	private final int MAXIMUM_PATH_QUERIES_AT_ONCE = 6;
	private final long DEFAULT_THREAD_TIMEOUT = 5000; // millisecond
	
	public PathQueryManager()
	{
		if(isJava6OrHigher())
		{
			// Six threads with an unbounded queue, so extra queries wait in the queue rather than
			// being rejected.
			executorService = new ThreadPoolExecutor(MAXIMUM_PATH_QUERIES_AT_ONCE, MAXIMUM_PATH_QUERIES_AT_ONCE, DEFAULT_THREAD_TIMEOUT, TimeUnit.MILLISECONDS, 
					new LinkedBlockingQueue<Runnable>());
			executorService.allowCoreThreadTimeOut(true);  // make all of these threads terminable if not used in DEFAULT_THREAD_TIMEOUT milliseconds
		}
		else
		{
			// Here one core thread grows to six; the SynchronousQueue holds no tasks, so a seventh
			// concurrent query is run by CallerRunsPolicy on the thread calling schedule, while it
			// still holds the map lock.
			executorService = new ThreadPoolExecutor(1, MAXIMUM_PATH_QUERIES_AT_ONCE, DEFAULT_THREAD_TIMEOUT, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>());
			executorService.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
		}
	}
	
	/**
	 * Schedules a path query for the box, or adds the listener to a pending query for it.
	 * @param boxNameElementId the box name element ID to query
	 */
	public void schedule(String boxNameElementId, PathQueryListener listener)
	{
		synchronized (pathQueryRunners)
		{
			PathQueryRunner runner = pathQueryRunners.get(boxNameElementId);
			// addListenerIfNotStarted returns false once the runner's run has begun, so a late
			// listener gets a new runner and its own query.
			if(runner == null || !runner.addListenerIfNotStarted(listener))
			{
				runner = new PathQueryRunner(boxNameElementId);
				pathQueryRunners.put(boxNameElementId, runner);
				runner.addListener(listener);	
				executorService.execute(runner);
			}			
		}
	}

	private static boolean isJava6OrHigher()
	{
		final String METHOD = "isJava6OrHigher";
		String javaVersion = System.getProperty("java.version");
		if(null == javaVersion)
		{
			log.error(METHOD, "java.version was null");
			return false;
		}

		// The version is split on dots; e.g., 1.6.0_45 gives version 1 and release 6, so true, and
		// 11.0.2 gives version 11, also true.
		String[] parts = javaVersion.split("[.]");
		if (parts.length < 2)
		{
			log.error(METHOD, "Error parsing java.version: " + javaVersion);
			return false;
		}

		try
		{
			int version = Integer.parseInt(parts[0]);
			int release = Integer.parseInt(parts[1]);
			if(version > 1)
			{
				return true;
			}
			else if(version == 1 && release >= 6)
			{
				return true;
			}
		}
		catch(NumberFormatException nfe)
		{
			StringBuilder sb = new StringBuilder(nfe.getMessage());
			for(StackTraceElement ste : nfe.getStackTrace())
			{
				sb.append("\n" + ste.toString());
			}

			if(nfe.getCause() != null)
			{
				sb.append(nfe.getCause().getMessage());
				for(StackTraceElement ste : nfe.getCause().getStackTrace())
				{
					sb.append("\n" + ste.toString());
				}
			}

			log.error(METHOD, sb.toString());
		}

		log.error(METHOD, "Java Version is less than 6: " + javaVersion);
		return false;
	}

	public void shutdown()
	{
		executorService.shutdown();
	}	
}
