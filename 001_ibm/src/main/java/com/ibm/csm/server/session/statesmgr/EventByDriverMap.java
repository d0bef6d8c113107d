/*
 * Groups pair events by the driver of each event's pair. Pairs in state "Defined" with a null or
 * empty pending state are skipped. Drivers are looked up in the repository and cached per instance
 * under a session.sequence.driverID key, so later pairs with the same key skip the lookup. Events
 * whose driver cannot be found are logged as warnings and dropped. Iteration yields read-only
 * driver-to-events entries.
 */
package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.events.PairEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class performs translations of PairEvent collections into structures that
 * are oriented by driver. Driver will be defined by its local database 
 * representation.
 */
public class EventByDriverMap implements Iterable<Map.Entry<DriverLocal,Collection<PairEvent>>> {
	/**
	 * Only successful lookups are stored, so a driver that is not found is looked up again for
	 * each pair that names it.
	 */
	private Map<String,DriverLocal> driverCache=new HashMap<String,DriverLocal>();
	/**
	 * A list is created only when an event is about to be added, so no entry here maps to an empty
	 * list.
	 */
	private Map<DriverLocal,Collection<PairEvent>> backingStore=new HashMap<DriverLocal,Collection<PairEvent>>();

	public EventByDriverMap() {
		// Passing null leaves the map empty, because addPairEvents returns early on null.
		this((Collection<PairEvent>)null);
	}
	public EventByDriverMap(Collection<PairEvent> pairEvents) {
		addPairEvents(pairEvents);
	}
	/**
	 * Can be called repeatedly; events are appended to the existing per-driver lists, and the same
	 * event passed twice is stored twice.
	 */
	public void addPairEvents(Collection<PairEvent> pairEvents) {
		final String METHOD="addPairEvents";
		Log.entry(this,METHOD);
		
		if (pairEvents == null) {
			Log.exit(this,METHOD,"PairEvents are null");
			return;
		}
		else {
			for (PairEvent pevent: pairEvents) {
				PairLocal pair = pevent.getPair();

				// Defined pairs without a pending state don't generate a pair event
				if ("Defined".equals(pair.getState()) &&
				   (pair.getPendingState()==null || "".equals(pair.getPendingState()))) {
					Log.trace(this,METHOD,"Pair " + pair.getSourceID() + "->" + pair.getTargetID() + " is defined and has no pending state." );
					continue;
				}
				
				// A null driver means the repository returned nothing for the pair's driver
				// identifier.
				DriverLocal driver = findDriverLocal(pair);
				if (driver == null) {
					Log.warning(this,METHOD,"Driver local was null for pair " + pair.getSourceID() + "->" + pair.getTargetID());
				}
				else {
					// Creates the list on first use for each driver; events keep their input order
					// within that list.
					Collection<PairEvent> pairEventsForDriver=backingStore.get(driver);
					if (pairEventsForDriver == null) {
						pairEventsForDriver=new ArrayList<PairEvent>();
						backingStore.put(driver,pairEventsForDriver);
					}
					pairEventsForDriver.add(pevent);
				}
			}
		}
		Log.exit(this,METHOD);
	}
	protected DriverLocal findDriverLocal(PairLocal pair) {
		String key=getDriverKey(pair);
		DriverLocal driver=driverCache.get(key);
		if (driver == null) {
			// The cache key uses getDriverID, but the repository lookup uses getDriverIdentifier.
			driver=Repository.driver.findDriver(pair.getDriverIdentifier());
			if (driver != null) {
				driverCache.put(key,driver);
			}
		}
		return driver;
	}
	/**
	 * Example: session "S1", sequence "Q", driver ID 7 gives the key "S1.Q.7".
	 */
	protected String getDriverKey(PairLocal pair) {
		StringBuffer sb=new StringBuffer();
		sb.append(pair.getSessionName());
		sb.append(".");
		sb.append(pair.getSequenceName());
		sb.append(".");
		sb.append(pair.getDriverID());
		return sb.toString();
	}
	protected String getDriverKey(DriverLocal driver) {
		StringBuffer sb=new StringBuffer();
		sb.append(driver.getSessionName());
		sb.append(".");
		sb.append(driver.getSequenceName());
		sb.append(".");
		sb.append(driver.getDriverName());
		return sb.toString();
	}
	
	public boolean isEmpty() {
		return backingStore.isEmpty();
	}
	/**
	 * This method returns an iterator over an unmodifiable view of the events by driver.
	 */
	@Override
	public Iterator<Map.Entry<DriverLocal, Collection<PairEvent>>> iterator() {
		// Removing through this iterator, or calling setValue on an entry, throws
		// UnsupportedOperationException.
		return Collections.unmodifiableMap(backingStore).entrySet().iterator();
	}
	/**
	 * Counts drivers, not events.
	 */
	public int size() {
		return backingStore.size();
	}
}
