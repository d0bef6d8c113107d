/*
 * Keeps one process-wide map from string keys to values, each stamped with the time its data was
 * read, and tells registered listeners what changed. store adds or replaces one entry. getObject
 * and queryForAll first drop entries older than ten minutes. remove and removeAll select keys by a
 * regular expression matched against the whole key. The entries are guarded by lock and the
 * listener list by its own monitor. Events are built while the entries are locked but delivered
 * after both locks are released, so a listener may call back into the cache.
 */
package com.ibm.storage.csm.system;

import com.ibm.storage.csm.gui.event.CacheBulkEvent;
import com.ibm.storage.csm.gui.event.CacheElementAddedEvent;
import com.ibm.storage.csm.gui.event.CacheElementChangedEvent;
import com.ibm.storage.csm.gui.event.CacheElementRemovedEvent;
import com.ibm.storage.csm.gui.event.Event;
import com.ibm.storage.csm.gui.event.EventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The GUI's cache of what it read from the server (elements, copy sets, paths, users) and of its
 * own markers, by key. Each entry keeps the time its data was read; an entry older than LIFETIME is
 * expired when the cache is next read. Lookups by pattern match the whole key as a regular
 * expression. The listeners of a class are told of every entry of that class that is added,
 * replaced, removed or expired.
 */
public final class CacheManager {

	/** How long cached data is trusted, in milliseconds (10 minutes) */
	private static final long LIFETIME = 600000L;

	/** Guards every entry; handed to callers that change several entries as one. */
	private static final Object lock = new Object();

	/**
	 * At most one entry per key, so storing a key again replaces both its value and its timestamp.
	 */
	private static final Map<String, Entry> entries = new HashMap<String, Entry>();

	/**
	 * The same listener may be registered several times and is then told once per matching
	 * registration.
	 */
	private static final List<Listener> listeners = new ArrayList<Listener>();

	private CacheManager() {
	}

	private static class Entry {
		final Object value;
		/**
		 * Milliseconds since the epoch, as System.currentTimeMillis gives; expire compares it
		 * against now minus LIFETIME.
		 */
		final long timestamp;

		Entry(Object value, long timestamp) {
			this.value = value;
			this.timestamp = timestamp;
		}
	}

	private static class Listener {
		final EventListener listener;
		final Class<?> type;

		Listener(EventListener listener, Class<?> type) {
			this.listener = listener;
			this.type = type;
		}
	}

	/**
	 * @return the object whose lock guards the cache
	 */
	public static Object requestLockObject() {
		// Every access to the entries synchronizes on this object, so a caller holding it across
		// several calls makes them one step to other threads.
		return lock;
	}

	/**
	 * Tells the listener of every change to the cached elements of the type.
	 */
	public static void addCacheListener(EventListener listener, Class<?> type) {
		synchronized (listeners) {
			listeners.add(new Listener(listener, type));
		}
	}

	/**
	 * Stores the value under the key, read now.
	 */
	public static void store(String key, Object value) {
		store(key, value, System.currentTimeMillis());
	}

	/**
	 * Stores the value under the key, read at the given time.
	 */
	public static void store(String key, Object value, long timestamp) {
		Event event;
		synchronized (lock) {
			// The previous entry decides the event: no entry gives an added event, an existing one
			// gives a changed event carrying both the old and the new value.
			Entry old = entries.put(key, new Entry(value, timestamp));
			event = (old == null) ? new CacheElementAddedEvent(value) : new CacheElementChangedEvent(old.value, value);
		}
		List<Event> events = new ArrayList<Event>(1);
		events.add(event);
		// Listeners are chosen by the value's runtime class. A timestamp older than LIFETIME is
		// accepted here, and that entry is expired, with a removal event, at the next read.
		fire(events, value.getClass());
	}

	/**
	 * @return the value stored under the key, or null
	 */
	public static Object getObject(String key) {
		// Expired entries are dropped first, so a key stored more than LIFETIME ago reads as null.
		expire();
		synchronized (lock) {
			Entry entry = entries.get(key);
			return (entry == null) ? null : entry.value;
		}
	}

	public static <T> List<T> queryForAll(String regex, Class<T> type) {
		return queryForAll(Pattern.compile(regex), type);
	}

	/**
	 * @return the values of the type whose keys match the pattern
	 */
	public static <T> List<T> queryForAll(Pattern pattern, Class<T> type) {
		expire();
		List<T> found = new ArrayList<T>();
		synchronized (lock) {
			for (Map.Entry<String, Entry> e : entries.entrySet()) {
				// matches requires the whole key to fit: the pattern path.* finds path1, but the
				// pattern path does not find mypath, and a dot in a plain key matches any
				// character.
				if (type.isInstance(e.getValue().value) && pattern.matcher(e.getKey()).matches()) {
					found.add(type.cast(e.getValue().value));
				}
			}
		}
		// A new list in the map's unspecified iteration order; it is empty when nothing matches.
		return found;
	}

	/**
	 * Removes every entry whose key matches the pattern (a plain key matches itself).
	 */
	public static void remove(String regex) {
		// Object accepts every stored value, so only the key pattern decides.
		removeAll(regex, Object.class);
	}

	/**
	 * Removes the entries of the type whose keys match the pattern.
	 */
	public static void removeAll(String regex, Class<?> type) {
		Pattern pattern = Pattern.compile(regex);
		Map<String, Object> removed = new HashMap<String, Object>();
		synchronized (lock) {
			for (Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Entry> e = it.next();
				if (type.isInstance(e.getValue().value) && pattern.matcher(e.getKey()).matches()) {
					removed.put(e.getKey(), e.getValue().value);
					it.remove();
				}
			}
		}
		// Runs outside the lock; when no key matched, no listener is told.
		fireRemoved(removed, false);
	}

	/**
	 * Removes the entries older than LIFETIME.
	 */
	private static void expire() {
		// Example: at now = 1,000,000 the cutoff is 400,000, so an entry stamped 399,999 is
		// removed and one stamped 400,000 stays.
		long oldest = System.currentTimeMillis() - LIFETIME;
		Map<String, Object> expired = new HashMap<String, Object>();
		synchronized (lock) {
			for (Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Entry> e = it.next();
				if (e.getValue().timestamp < oldest) {
					expired.put(e.getKey(), e.getValue().value);
					it.remove();
				}
			}
		}
		fireRemoved(expired, true);
	}

	private static void fireRemoved(Map<String, Object> removed, boolean expired) {
		// Groups by exact runtime class so each class's listeners get one event per call; no group
		// is ever empty, so fire never wraps an empty list.
		Map<Class<?>, List<Event>> byClass = new HashMap<Class<?>, List<Event>>();
		for (Object value : removed.values()) {
			List<Event> events = byClass.get(value.getClass());
			if (events == null) {
				events = new ArrayList<Event>();
				byClass.put(value.getClass(), events);
			}
			events.add(new CacheElementRemovedEvent(value, expired));
		}
		for (Map.Entry<Class<?>, List<Event>> e : byClass.entrySet()) {
			fire(e.getValue(), e.getKey());
		}
	}

	/**
	 * Tells the listeners of the class the events, in one bulk event when there are several.
	 */
	private static void fire(List<Event> events, Class<?> valueClass) {
		List<EventListener> told = new ArrayList<EventListener>();
		synchronized (listeners) {
			for (Listener l : listeners) {
				// A registration matches when its type is the value's class or a superclass or
				// interface of it, so one registered for Object hears everything.
				if (l.type.isAssignableFrom(valueClass)) {
					told.add(l.listener);
				}
			}
		}
		// A single event goes out as itself; two or more are wrapped in one bulk event, and every
		// listener gets the same object.
		Event event = (events.size() == 1) ? events.get(0) : new CacheBulkEvent(events);
		for (EventListener listener : told) {
			listener.eventFired(event);
		}
	}
}
