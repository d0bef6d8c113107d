/*
 * Keeps, per named scheduler, one Entry for each scheduled work in a map guarded by the
 * scheduler's lock, and fires those entries on a single daemon timer thread. Every schedule,
 * reschedule, runNow and cancel goes through put or cancel, which disarm the entry being replaced.
 * When a timer fires, fired checks that the entry is still current, drops it if it runs only once,
 * and hands the work to the ThreadService, so the work itself never runs on the timer thread.
 */
package com.ibm.csm.util.thread;

import com.ibm.csm.log.ILog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A named scheduler that hands work to its ThreadService at a given time, or again and again at a
 * fixed period. Times are absolute (System.currentTimeMillis()) and periods in milliseconds. A work
 * is scheduled at most once: scheduling it again replaces its earlier schedule, unless the caller
 * asks to keep it. Work scheduled before startScheduler() waits until the scheduler starts.
 */
public class SchedulerService {

	/**
	 * Creating and stopping lock this map so the look-up-then-put can't make two schedulers for
	 * one name; getScheduler reads it without the lock.
	 */
	private static final Map<String, SchedulerService> schedulers = new ConcurrentHashMap<String, SchedulerService>();

	private final String name;
	private final ThreadService threadService;
	private final ILog log;
	/**
	 * Keyed by the Work, so equal works share one slot; the Entry held here is the only one whose
	 * firing counts.
	 */
	private final Map<Work, Entry> entries = new HashMap<Work, Entry>();
	/**
	 * Null until startScheduler, so put only stores entries until then.
	 */
	private ScheduledThreadPoolExecutor timer = null;

	private SchedulerService(String name, ThreadService threadService, ILog log) {
		this.name = name;
		this.threadService = threadService;
		this.log = log;
	}

	/**
	 * Creates the scheduler and registers it under the name. A scheduler already registered under
	 * the name is returned as it is.
	 */
	public static SchedulerService createScheduler(String name, ThreadService threadService, ILog log) {
		synchronized (schedulers) {
			// For a name already taken, the thread service and log given here are ignored.
			SchedulerService ss = schedulers.get(name);
			if (ss == null) {
				ss = new SchedulerService(name, threadService, log);
				schedulers.put(name, ss);
			}
			return ss;
		}
	}

	/**
	 * @return the scheduler registered under the name
	 * @throws IllegalStateException if there is none
	 */
	public static SchedulerService getScheduler(String name) {
		SchedulerService ss = schedulers.get(name);
		if (ss == null) {
			throw new IllegalStateException("No scheduler is registered under the name " + name);
		}
		return ss;
	}

	/**
	 * Starts the timer thread; work scheduled so far is armed.
	 */
	public synchronized void startScheduler() {
		if (timer != null) {
			return;
		}
		timer = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name + "-scheduler");
				t.setDaemon(true);
				return t;
			}
		});
		// Cancelled futures leave the timer's queue at once instead of waiting out their delay,
		// which matters since every reschedule cancels one.
		timer.setRemoveOnCancelPolicy(true);
		for (Entry e : entries.values()) {
			e.arm();
		}
		if (log != null) {
			log.trace(this, "startScheduler", "started scheduler " + name);
		}
	}

	/**
	 * Stops every registered scheduler; what they had scheduled no longer runs.
	 */
	public static void stopAllSchedulers() {
		synchronized (schedulers) {
			for (SchedulerService ss : schedulers.values()) {
				ss.stop();
			}
			schedulers.clear();
		}
	}

	private synchronized void stop() {
		if (timer != null) {
			timer.shutdownNow();
		}
		// Emptying the map also makes a firing already waiting for the lock return early in fired.
		entries.clear();
	}

	/** Runs the work once, as soon as possible. */
	public void schedule(Work work) {
		schedule(work, System.currentTimeMillis(), true);
	}

	/** Runs the work once at the given time. */
	public void schedule(Work work, long time) {
		schedule(work, time, true);
	}

	/** Runs the work once at the given date. */
	public void schedule(Work work, Date date) {
		schedule(work, date.getTime(), true);
	}

	/**
	 * Runs the work once at the given date. If the work is already scheduled, it is moved to the
	 * new date when reschedule is true, and keeps its schedule otherwise.
	 */
	public void schedule(Work work, Date date, boolean reschedule) {
		schedule(work, date.getTime(), reschedule);
	}

	/**
	 * Runs the work once at the given time. If the work is already scheduled, it is moved to the
	 * new time when reschedule is true, and keeps its schedule otherwise.
	 */
	public synchronized void schedule(Work work, long time, boolean reschedule) {
		if (!reschedule && entries.containsKey(work)) {
			return;
		}
		put(new Entry(work, time, 0));
	}

	/**
	 * Runs the work first at the given time and then every period milliseconds, until it is
	 * cancelled.
	 */
	public synchronized void schedule(Work work, long firstTime, long period) {
		// Example: a firstTime of now plus 5,000 with a period of 60,000 runs at 5 s, 65 s, 125 s
		// and so on; a period of 0 or less runs once.
		put(new Entry(work, firstTime, period));
	}

	/**
	 * Changes the period of repeating work; its next run comes one new period from now. Work that
	 * is not scheduled is left alone.
	 */
	public synchronized void reschedule(Work work, long period) {
		Entry e = entries.get(work);
		// One-shot work is left as it is; a period of 30,000 puts the next run 30 s from now and
		// then every 30 s.
		if (e != null && e.period > 0) {
			put(new Entry(work, System.currentTimeMillis() + period, period));
		}
	}

	/**
	 * Runs the work now. Repeating work then runs again one period after this run.
	 */
	public synchronized void runNow(Work work) {
		Entry e = entries.get(work);
		if (e != null && e.period > 0) {
			put(new Entry(work, System.currentTimeMillis(), e.period));
		} else {
			// For work not scheduled or scheduled once, any pending time is replaced by a single
			// run now.
			put(new Entry(work, System.currentTimeMillis(), 0));
		}
	}

	/**
	 * Removes the work from the schedule. A run already handed to the thread service is not
	 * stopped.
	 */
	public synchronized void cancel(Work work) {
		Entry e = entries.remove(work);
		if (e != null) {
			e.disarm();
		}
	}

	private void put(Entry e) {
		// The old entry is disarmed; if its timer task has already started, fired finds the new
		// entry in the map and ignores the old one.
		Entry old = entries.put(e.work, e);
		if (old != null) {
			old.disarm();
		}
		if (timer != null) {
			e.arm();
		}
	}

	private synchronized void fired(Entry e) {
		if (entries.get(e.work) != e) {
			return; // cancelled or replaced meanwhile
		}
		// A one-shot entry leaves the map before the hand-off, so the work can schedule itself
		// again; a repeating one stays for its next period.
		if (e.period <= 0) {
			entries.remove(e.work);
		}
		// Catching here keeps a fixed-rate future alive, since the timer suppresses later runs of
		// a task that throws; addWork throws when the pool is shut down, for one.
		try {
			threadService.addWork(e.work);
		} catch (RuntimeException ex) {
			if (log != null) {
				log.exception(this, "fired", ex);
			}
		}
	}

	/** One scheduled work: when it first runs, and its period (0 for once). */
	private final class Entry implements Runnable {
		final Work work;
		final long firstTime;
		final long period;
		ScheduledFuture<?> future;

		Entry(Work work, long firstTime, long period) {
			if (work == null) {
				throw new IllegalArgumentException("work is null");
			}
			this.work = work;
			this.firstTime = firstTime;
			this.period = period;
		}

		void arm() {
			// Times already past give a delay of 0: a firstTime 2,000 ms ago fires at once.
			long delay = Math.max(0L, firstTime - System.currentTimeMillis());
			future = period > 0 ? timer.scheduleAtFixedRate(this, delay, period, TimeUnit.MILLISECONDS)
					: timer.schedule(this, delay, TimeUnit.MILLISECONDS);
		}

		void disarm() {
			if (future != null) {
				future.cancel(false);
			}
		}

		public void run() {
			fired(this);
		}
	}
}
