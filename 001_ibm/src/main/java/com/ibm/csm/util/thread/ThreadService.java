/*
 * Builds a ThreadPoolExecutor for each name and keeps it in a static registry that the create and
 * get methods share. A plain ThreadPoolExecutor queues work once its core threads are busy and
 * grows only when the queue is full; here GrowingQueue refuses work while a new thread can still
 * start, and the rejection handler then queues what arrives once the pool is at its maximum. Each
 * work is wrapped in a Job that logs whatever it throws.
 */
package com.ibm.csm.util.thread;

import com.ibm.csm.log.ILog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named pool of threads. The server creates its pools at startup (CSM.startupThreadPools) and
 * every component looks them up by name. A pool keeps its core threads, grows up to its maximum
 * while work waits, lets threads above the core end after the keep-alive time, and queues the work
 * that finds every thread busy.
 */
public class ThreadService implements ThreadPool {

	public static final int DEFAULT_CORE_THREAD_COUNT = 2;
	public static final int DEFAULT_MAX_THREAD_COUNT = 25;
	public static final long DEFAULT_KEEP_ALIVE_TIME_MS = 60000L;

	/**
	 * Creation locks this map so the look-up and put happen as one step; other lookups go without
	 * the lock.
	 */
	private static final Map<String, ThreadService> services = new ConcurrentHashMap<String, ThreadService>();

	private final String name;
	private final ILog log;
	private final ThreadPoolExecutor executor;

	private ThreadService(String name, int coreThreads, int maxThreads, long keepAliveMs, ILog log) {
		this.name = name;
		this.log = log;
		// Keeps the maximum at least 1 and not under the core size, which ThreadPoolExecutor
		// requires: core 5 with max 3 gives max 5.
		final int max = Math.max(1, Math.max(coreThreads, maxThreads));
		final GrowingQueue queue = new GrowingQueue();
		// Threads are named name-1, name-2 and so on; numbers are not reused after a thread ends.
		final AtomicInteger count = new AtomicInteger();
		ThreadFactory factory = new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, ThreadService.this.name + "-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		};
		// A negative core count becomes 0, and a keep-alive under 1 ms becomes 1 ms.
		executor = new ThreadPoolExecutor(Math.max(0, coreThreads), max, Math.max(1L, keepAliveMs),
				TimeUnit.MILLISECONDS, queue, factory, new ThreadPoolExecutor.AbortPolicy() {
					// The superclass throws RejectedExecutionException, which addWork passes on to
					// its caller.
					@Override
					public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
						// the pool is at its maximum or shutting down: queue, unless shut down
						if (e.isShutdown() || !queue.enqueue(r)) {
							super.rejectedExecution(r, e);
						}
					}
				});
		// Set before any work arrives, since offer reads the pool size through it.
		queue.executor = executor;
	}

	/**
	 * Creates the pool with the default sizes and registers it under the name. A pool already
	 * registered under the name is returned as it is.
	 */
	public static ThreadService createThreadService(String name, ILog log) {
		return createThreadService(name, DEFAULT_CORE_THREAD_COUNT, DEFAULT_MAX_THREAD_COUNT,
				DEFAULT_KEEP_ALIVE_TIME_MS, log);
	}

	/**
	 * Creates the pool and registers it under the name. A pool already registered under the name is
	 * returned as it is.
	 */
	public static ThreadService createThreadService(String name, int coreThreads, int maxThreads,
			long keepAliveMs, ILog log) {
		synchronized (services) {
			ThreadService ts = services.get(name);
			if (ts == null) {
				ts = new ThreadService(name, coreThreads, maxThreads, keepAliveMs, log);
				services.put(name, ts);
				if (log != null) {
					log.trace(ThreadService.class, "createThreadService", "created thread service " + name
							+ " core=" + coreThreads + " max=" + maxThreads + " keepAlive=" + keepAliveMs);
				}
			}
			return ts;
		}
	}

	/**
	 * @return the pool registered under the name
	 * @throws ThreadServiceNotFoundException if there is none
	 */
	public static ThreadService getThreadService(String name) throws ThreadServiceNotFoundException {
		ThreadService ts = services.get(name);
		if (ts == null) {
			throw new ThreadServiceNotFoundException(name);
		}
		return ts;
	}

	/**
	 * @return the pool registered under the name; when there is none yet, one is created with the
	 *         default sizes and logs to the given log
	 */
	public static ThreadService getThreadService(String name, ILog log) {
		ThreadService ts = services.get(name);
		return ts != null ? ts : createThreadService(name, log);
	}

	@Override
	public void addWork(Work work) {
		// Job rejects null work before the executor sees it.
		executor.execute(new Job(work));
	}

	@Override
	public boolean recallWork(Work work) {
		boolean recalled = false;
		// Iterates a snapshot so that removal can't disturb it; matches by identity and removes
		// every queued copy, and remove returns false for a copy a thread took meanwhile.
		for (Runnable r : executor.getQueue().toArray(new Runnable[0])) {
			if (((Job) r).work == work && executor.remove(r)) {
				recalled = true;
			}
		}
		return recalled;
	}

	/**
	 * Stops the pool registered under the name: queued work is dropped, running work may end.
	 */
	public static void shutdownThreadService(String name) {
		// Removed from the registry first so lookups stop finding it; shutdownNow drops queued
		// jobs and interrupts running threads.
		ThreadService ts = services.remove(name);
		if (ts != null) {
			ts.executor.shutdownNow();
		}
	}

	/**
	 * Stops every registered pool.
	 */
	public static void shutdownAll() {
		for (String name : services.keySet().toArray(new String[0])) {
			shutdownThreadService(name);
		}
	}

	/**
	 * Runs one piece of work and logs what it throws, so the pool thread lives on.
	 */
	private final class Job implements Runnable {
		final Work work;

		Job(Work work) {
			if (work == null) {
				throw new IllegalArgumentException("work is null");
			}
			this.work = work;
		}

		public void run() {
			try {
				work.work();
			} catch (Throwable t) {
				if (log != null) {
					log.exception(work, "work", t);
				} else {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Refuses work while the pool can still start a thread and none is idle, so that the executor
	 * grows toward its maximum before it queues.
	 */
	private static final class GrowingQueue extends LinkedBlockingQueue<Runnable> {
		private static final long serialVersionUID = 1L;
		transient ThreadPoolExecutor executor;

		@Override
		public boolean offer(Runnable r) {
			int size = executor.getPoolSize();
			// Example with core 2 and max 25: two threads both busy make offer fail, so the
			// executor starts a third; if one is idle, or all 25 exist, the work is queued.
			if (size < executor.getMaximumPoolSize() && executor.getActiveCount() >= size) {
				return false;
			}
			return super.offer(r);
		}

		boolean enqueue(Runnable r) {
			return super.offer(r);
		}
	}
}
