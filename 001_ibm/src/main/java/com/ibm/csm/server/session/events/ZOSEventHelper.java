/*
 * Turns volume-change notifications into pair-state queries against the storage hardware, using
 * two worker threads linked by two queues. handleEvent queues a ZOSEvent unless one for the same
 * volume is already waiting. The run thread drains that queue, finds the repository pairs on the
 * volume whose drivers are FlashCopy or MM drivers, and merges them into per-driver elements on a
 * second queue. A sub-thread started by run takes those elements, queries the hardware for their
 * relationships and passes pair state change events back to the reporting handler. run must be
 * running before stopThread is called, because stopThread clears the shared running flag, wakes
 * both threads and interrupts the sub-thread that run created.
 */
package com.ibm.csm.server.session.events;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.events.PairStateChangeEvent;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.ess.ESSManager;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.ESSFCDriver;
import com.ibm.csm.server.session.driver.ESSMMDriver;
import com.ibm.csm.server.util.OrderedHashSet;
import com.ibm.ess.api.client.EventHandler;
import com.ibm.ess.api.client.zos.events.IZOSEventHelper;
import com.ibm.ess.api.events.EventReconfig;
import com.ibm.ess.api.events.WrappedEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ZOSEventHelper implements IZOSEventHelper, Runnable {

	/**
	 * When either queue holds more than 16 entries, its size is written to the debug log on each
	 * removal.
	 */
	protected static final int MIN_SIZE_LOG_THRESHOLD = 16;
	
	// List of zos volumes that events occurred on
	// Thread waits on this object when there's nothing in this list
	private final List<ZOSEvent> eventList;
	/**
	 * Monitor that the run thread waits on; event producers add and notify while holding it.
	 */
	private final Object eventAdded = new Object();
	/**
	 * Stays false until run starts, so processEvents does nothing before then; volatile so that
	 * stopThread's write is seen by both worker threads.
	 */
	private volatile boolean threadRunning = false;

	// List of driver events
	// Subthread waits on this object when there's nothing in this list
	private final List<ZOSESSEventElement> driverEventList;
	private final Object driverEventAdded = new Object();
	
	/**
	 * Assigned only in run, so stopThread can be called only after run has started.
	 */
	private ZOSDriverEventHelper zosDriverEventHelper;
	
	/**
	 * Mirrors the contents of eventList for quick duplicate checks; both collections are always
	 * changed together under the eventList lock.
	 */
	private final Set<ZOSEvent> eventSet;
	
	public ZOSEventHelper() {
		eventList = Collections.synchronizedList(new LinkedList<ZOSEvent>());
		eventSet = Collections.synchronizedSet(new HashSet<ZOSEvent>());
		// Removal at index 0 takes the oldest element; addElements finds equal elements by
		// indexOf, which uses ZOSESSEventElement equality.
		driverEventList = Collections.synchronizedList(new OrderedHashSet<ZOSESSEventElement>());
	}

	/*
	 * Receives notification from the ZOS adapter that a change has occurred to a particular
	 * ZOS volume. This may or may not have any effect to the pairs of a driver. 
	 */
	public void handleEvent(EventHandler eventHandler, String essName, int lss, int cca) {
		// The handler travels with the event so later queries and forwarded events go back to the
		// adapter that reported the change.
		ZOSEvent zosEvent = new ZOSEvent(eventHandler, essName, lss, cca);
		eventOccured(zosEvent);
	}

	private void eventOccured(ZOSEvent event) {
		String METHOD_NAME = "eventOccured";
		
		synchronized (eventList) {
	        // A volume that is still waiting in the queue is not queued again, because one query
	        // of it will pick up the change anyway.
	        if (eventSet.contains(event)) {
	        	RMLog.log.exit(this, METHOD_NAME, "Already exists:" +getTraceString(event.getEssName(), event.getLss(), event.getCca()));
	        	return;
	        }
        }
		
		// addEvent must be called while holding eventAdded, because its notifyAll needs that
		// monitor.
		synchronized (eventAdded) {
			addEvent(event);
		}
	}
	
	protected void addEvent(ZOSEvent event) {
		synchronized (eventList) {
			eventList.add(event);
			eventSet.add(event);
	    }

		// Wakes the run thread if it is waiting in run.
		eventAdded.notifyAll();
	}

	// Return the esn:lss:cca string
	private String getTraceString(String essName, int lss, int cca) {
		// For example, LSS 5 and CCA 26 give "name:05:1a"; values of 256 or more print three hex
		// digits.
		StringBuffer sb = new StringBuffer();
		sb.append(essName).append(":");
		if (lss < 16) {
			sb.append("0");
		}
		sb.append (Integer.toHexString(lss)).append(":");
		if (cca < 16) {
			sb.append("0");
		}
		sb.append(Integer.toHexString(cca));
		
		return sb.toString();
	}

	private Relationship[] getRelationships(RelationshipResult result) {
		Relationship[] relationship = null;

		// A failed query yields null, which handleGenericEvent logs and then ignores.
		if (result.isSuccessful()) {
			Relationship[] relationships = result.getTheRelationships();

			return relationships;
		}
		return relationship;
	}
	
	protected ESSManager getESSManager() {
		return CSM.getEssHwMgr();
	}

	private void handleGenericEvent(EventHandler eventHandler, RelationshipResult result, boolean isSourceRelationship) {
		Relationship[] relationships = getRelationships(result);

		if (null == relationships) {
			RMLog.log.error(this, "handleGenericEvent", "No relationship found: " + result.toString());
			return;
		} 

		int subType = 0; // Pair type, not needed
		for (Relationship relationship : relationships) {
			// Source relationships are all forwarded with type 3, target relationships not in
			// Defined state with type 1, and Defined targets are skipped.
			int pairEventType = 3;

			// For target relationships only those not in Defined state are forwarded 
			if (!isSourceRelationship && !"Defined".equals(relationship.getPairState())) {
				pairEventType = 1; 
			} else if (!isSourceRelationship) {
				continue;
			}
			PairStateChangeEvent pairEvent = new PairStateChangeEvent(pairEventType, relationship, subType);
			WrappedEvent wrappedEvent = new WrappedEvent(pairEvent, 1);

			// Each relationship is sent as its own wrapped event.
			eventHandler.eventOccured(wrappedEvent);
		}
	}

	/**
	 * This thread asks the hardware for the pair resynch results once notified about an event, once
	 * the hardware responds, the driver modules are called
	 */
	@Override
    public void run() {
		String METHOD_NAME = "run";
		
		RMLog.log.entry(this, METHOD_NAME);
		// Must be set before the sub-thread starts, because that thread's loop ends as soon as it
		// sees the flag false.
		threadRunning = true;
		
		// Start the ZOS driver event handling thread.
		zosDriverEventHelper = new ZOSDriverEventHelper();
		zosDriverEventHelper.start();
		
		for (;;) {
			if (!isRunning()) {
				break;
			}
			processEvents();
			try {
				synchronized (eventAdded) {
					// Emptiness is checked while holding eventAdded, and addEvent adds under the
					// same monitor, so an event is either seen here or its notify reaches the
					// wait.
					if (isRunning() && eventList.isEmpty()) {
						eventAdded.wait();
					} else {
						// New events arrived, or the helper is stopping; the top of the loop
						// decides which.
						continue;
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		RMLog.log.exit(this, METHOD_NAME);		
	}

	protected void processEvents() {
		String METHOD_NAME = "processEvents";

		try {
			// Each event is removed from both the list and the set before processing, so a new
			// change on that volume can be queued while it is being handled.
			while (eventList.size() > 0 && isRunning()) {
				ZOSEvent event = null;
				synchronized (eventList) {
					int eventListSize = eventList.size();
					if (eventListSize > MIN_SIZE_LOG_THRESHOLD)
						RMLog.log.debug(this, METHOD_NAME, "ZOS events list size:" + eventListSize);
					
					event = eventList.remove(0);
					eventSet.remove(event);
				}
				
				if (event != null) {
			    	List<ZOSESSEventElement> elements = findAssociatedDrivers(event);
			    	addElements(elements);
				}
			}
		} catch (Throwable t) {
			// Any failure ends this pass after a one-second pause; run calls again for whatever is
			// left in the queue.
			RMLog.log.exception(this, METHOD_NAME, t);

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
	
	protected boolean isRunning() {
		return threadRunning;
	}
	
	private List<ZOSESSEventElement> findAssociatedDrivers(ZOSEvent event) {
		String METHOD_NAME = "findAssociatedDrivers";
		String essName = event.getEssName();
		int lss = event.getLss();
		int cca = event.getCca();
		
		// Build the volumeId for Repository access
		String volumeId = ESSVolumeIdentification.buildElementID(essName, lss, cca);
		
		// Get a list of pairs associated with the volume that the event occurred on
		Collection<PairLocal> pairs = Repository.pair.findPairsByVolumeId(volumeId);
		
		// Go through the pair list and find the matching driver for each pair
		List<ZOSESSEventElement> elements = new ArrayList<ZOSESSEventElement>();
		
		DriverLocal driver = null;
		for (PairLocal pairLocal : pairs) {
			// Only pairs whose driver holds an ESSFCDriver or ESSMMDriver go on; all others are
			// skipped.
			driver = Repository.driver.findDriver(pairLocal.getDriverIdentifier());

			if (!(driver.getCgInfo() instanceof ESSFCDriver) && !(driver.getCgInfo() instanceof ESSMMDriver)) {
				continue;
			}
			
			// Each element starts with one pair; addElements merges the pairs of equal elements.
			Set<PairLocal> pair = new HashSet<PairLocal>();
			pair.add(pairLocal);
			
			// True when the event volume becomes the source after the swap in handleDriverEvent:
			// source ID with direction true, or target ID with direction false; otherwise false.
			boolean issueToSource = true;
			if (volumeId.equals(pairLocal.getSourceID()) && !pairLocal.getDirection()) {
				issueToSource = false;
			} else if (volumeId.equals(pairLocal.getTargetID()) && pairLocal.getDirection()) { 
				issueToSource = false;
			}
			
			elements.add(new ZOSESSEventElement(driver, pair, event.getEventHandler(), issueToSource));
		}
		
		// There is no obvious change to trigger a ConfigurationChangeEvent;
		// however, this event is a leading event to lead to a reconfiguration.
		int[] connCodes = event.getEventHandler().getESSAPIClient().checkConnection();
		// When either of the first two connection codes is nonzero, a reconfiguration event is
		// raised, even if no pairs were found.
		if (connCodes[0] != 0 || connCodes[1] != 0) {
			event.getEventHandler().eventOccured(new EventReconfig(67, new byte[0]));
		}

		RMLog.log.info(this, METHOD_NAME, getTraceString(essName, lss, cca) +", " +elements.size() + " elements found");
		return elements;
	}
	
	private void addElements(List<ZOSESSEventElement> elements) {
		for (ZOSESSEventElement element : elements) {
			boolean update = false;
			synchronized (driverEventList) {
				// Elements count as equal when they share driver name, sequence, session and
				// issueToSource, whatever pairs they hold; two events in one session therefore
				// become one element with two pairs and a single hardware query.
				int index = driverEventList.indexOf(element);
				if (index != -1) {
					ZOSESSEventElement driverEvent = driverEventList.get(index);
					driverEvent.getPairs().addAll(element.getPairs());
				} else {
					driverEventList.add(element);
					// Only a newly queued element needs a wakeup; a merge adds to an element that
					// is already waiting.
					update = true;
				}
			}
			
			if (update) {
				synchronized (driverEventAdded) {
					driverEventAdded.notifyAll();
				}
			}
		}
	}
	
	/**
	 * Stops both event processing threads.
	 */
	public void stopThread() {
		// Cleared before the notifies, so the woken threads see false and leave their loops.
		threadRunning = false;
		
		synchronized (eventAdded) {
			eventAdded.notifyAll();
		}
		synchronized (driverEventAdded) {
			driverEventAdded.notifyAll();
		}
		
		if (zosDriverEventHelper.isAlive()) {
			// Interrupting also ends a sleep or wait the sub-thread may be in.
			zosDriverEventHelper.interrupt();
		}
	}


	/**
	 * This is a sub thread that is started by the ZOSEventHelper thread and is used exclusively for the
	 * purpose of notifying the driver.
	 */
	private class ZOSDriverEventHelper extends Thread {
		
		public void run() {
			final String METHOD_NAME = "run()";
			while (threadRunning) {				
				try {
					ZOSESSEventElement element = null;
					synchronized (driverEventList) {
						int eventListSize = driverEventList.size();
						if (!driverEventList.isEmpty()) {
							if (eventListSize > MIN_SIZE_LOG_THRESHOLD)
								RMLog.log.debug(this, METHOD_NAME, "Driver event list size: " + eventListSize);
							
							// Elements are handled oldest first, one per pass.
							element = driverEventList.remove(0);
						}
					}
					if (element != null) {
						handleDriverEvent(element);
					}

					synchronized (driverEventAdded) {
						// addElements notifies under this same monitor after adding, so an element
						// added after this check still wakes the wait.
						if (threadRunning && driverEventList.isEmpty()) {
							try {
								driverEventAdded.wait();
							} catch (InterruptedException e) {
								// The loop then rechecks threadRunning.
								Thread.currentThread().interrupt();
							}
						}
					}
				} catch (Throwable t) {
					RMLog.log.exception(this, METHOD_NAME, t);

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// Ignored; the loop checks threadRunning
					}
				}
			}
		}
	}
	
	private void handleDriverEvent(ZOSESSEventElement element) {
		String METHOD_NAME = "handleDriverEvent";
		
		String srcESSName = null;
		String tgtESSName = null;
		int srcLSS = -1;
		int tgtLSS = -1;
		int[] srcCCAs = new int[element.getPairs().size()];
		int[] tgtCCAs = new int[element.getPairs().size()];
		int ccaIndex = 0;
		for (PairLocal pair : element.getPairs()) {
			try {
				ESSVolumeIdentification source = new ESSVolumeIdentification(pair.getSourceID());
				ESSVolumeIdentification target = new ESSVolumeIdentification(pair.getTargetID());
				
				// When direction is false the two IDs are swapped, so the src values describe the
				// pair's target volume.
				if (!pair.getDirection()) {
					ESSVolumeIdentification temp = source;
					source = target;
					target = temp;
				}
				// The box name and LSS are overwritten for each pair, so the query uses those of
				// the last pair that parsed.
				srcESSName = source.getBoxName();
				tgtESSName = target.getBoxName();
				srcLSS = source.getLss();
				tgtLSS = target.getLss();
				srcCCAs[ccaIndex] = source.getVolumeID();
				tgtCCAs[ccaIndex] = target.getVolumeID();
				ccaIndex++;
			} catch (VolumeBuildException e) {
				RMLog.log.exception(this, METHOD_NAME, e);
			}
		}
		if (element.getDriver().getCgInfo() instanceof ESSFCDriver) {
			// srcESSName stays null when no pair ID parsed, and then no query is issued.
			if (srcESSName != null) {
				// The FlashCopy query does not take the target ESS name
				RelationshipResult result = getESSManager().queryFCRelationships(srcESSName, srcLSS, srcCCAs, tgtLSS, tgtCCAs);
				// FlashCopy results count as source relationships, so every returned relationship
				// is forwarded.
				handleGenericEvent(element.getEventHandler(), result, true);
			}
		} else if (element.getDriver().getCgInfo() instanceof ESSMMDriver) {
			if (srcESSName != null) {
				RelationshipResult result;
				// issueToSource chooses the query form and also tells handleGenericEvent whether
				// to treat the results as source relationships.
				if (element.isIssueToSource()) {
					result = getESSManager().queryPPRCRelationships(srcESSName, srcLSS, -1, srcCCAs, tgtESSName, tgtLSS, -1, tgtCCAs);
				} else {
					result = getESSManager().queryPPRCRelationships(false, srcESSName, srcLSS, -1, srcCCAs, tgtESSName, tgtLSS, -1, tgtCCAs, true);
				}
				handleGenericEvent(element.getEventHandler(), result, element.isIssueToSource());
			}
		}
	}
}
