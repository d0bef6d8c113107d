/*
 * Applies queued batches of element changes to the element catalog (EC) on a shared worker pool,
 * one bundle at a time, for a single box. Producers call addToQueue, which stores the bundle and
 * schedules this object as Work on the "CSMSEC" pool only when it is not already scheduled. work
 * drains the queue in FIFO order: for each bundle it applies updates, then adds, then destroys,
 * and posts a population event if the bundle carries an event ID. The inThreadPool flag and the
 * queue share the list's lock, so a bundle queued while work is finishing is never stranded.
 */
package com.ibm.csm.server.hw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.events.ElementCatalogPopulationEvent;
import com.ibm.csm.common.hw.events.ElementCatalogPopulationID;
import com.ibm.csm.common.results.ECResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.Work;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ElementCatalogCommunicator implements Work {

	/**
	 * Per-instance lock, so it serializes EC create and destroy calls made through this
	 * communicator only, not those of other communicators.
	 */
	private final Object EC_COMMUNICATION_LOCK = new Object();

	private final String deviceName;

	private final ECMgr eProvider;
	/**
	 * True while this object is scheduled or running on the pool; read and written only while
	 * holding the updateBundleList lock.
	 */
	private boolean inThreadPool = false;
	/**
	 * Once set, work stops after its current bundle and addToQueue rejects new bundles; nothing
	 * resets it.
	 */
	private boolean isShutdown = false;

	private BoxManager boxManager;

	/**
	 * FIFO queue of pending bundles; the synchronized wrapper locks on the list itself, so
	 * synchronized(updateBundleList) blocks take the same lock as its add and remove calls.
	 */
	protected final List<ElementCatalogComUpdateBundle> updateBundleList;

	public ElementCatalogCommunicator(BoxManager boxManager) {
		this.deviceName = boxManager.getBoxName();
		this.boxManager = boxManager;
		this.eProvider = CSM.getECMgr();
		updateBundleList = Collections.synchronizedList(new LinkedList<ElementCatalogComUpdateBundle>());
	}

	protected BoxManager getBoxManager() {
		return boxManager;
	}

	public void shutdown() {
		this.isShutdown = true;
	}

	public void work() {
		ElementCatalogPopulationID eventID;
		Log.trace(this, "work()",
				"Size of bundle list: " + updateBundleList.size());
		// Stops early on shutdown, leaving any remaining bundles in the list unprocessed.
		while (!updateBundleList.isEmpty() && !isShutdown) {
			Log.trace(this, "work()",
					"updateBundleList: " + updateBundleList.size());
			ElementCatalogComUpdateBundle updateBundle = updateBundleList.remove(0);

			// When HA forbids local updates, the bundle is already removed and is simply dropped,
			// with no EC call and no event.
			if (haInactive())
				continue;

			// Updates run before adds, and destroys run last, so an element that appears in both
			// the add and destroy lists of one bundle ends up removed.
			if (!updateBundle.getElementsToUpdate().isEmpty()) {
				updateElementsInEC(updateBundle.getElementsToUpdate());
			}
			if (!updateBundle.getElementsToAdd().isEmpty()) {
				addElementsToEC(updateBundle.getElementsToAdd());
			}
			if (!updateBundle.getElementsToDestroy().isEmpty()) {
				destroyElementsInEC(updateBundle.getElementsToDestroy());
			}

			eventID = updateBundle.getEventID();
			Log.info(this, "work()", "Posting event with id " + eventID);
			// A null event ID means no listener waits for this bundle, so no population event is
			// posted.
			if (null != eventID) {
				postEvent(updateBundle);
			}
		}
		// Taken under the same lock addToQueue uses, so either a bundle added after the loop is
		// seen here and the object is rescheduled, or inThreadPool is already false and addToQueue
		// schedules it itself.
		synchronized (updateBundleList) {
			if (!updateBundleList.isEmpty() && !isShutdown) {
				Log.trace(this, "work()",
						"Adding the communicator back to the thread service to be run again");
				getThreadService().addWork(this);
			} else {
				inThreadPool = false;
			}
		}
	}

	protected void postEvent(ElementCatalogComUpdateBundle updateBundle) {
		// the listeners read the element ID of the box; a box without a client manager is named by it
		String box = getBoxManager().getBoxName();
		EventService.postEvent(new ElementCatalogPopulationEvent(getBoxManager().getHardwareClientManager() == null ? box
				: getBoxManager().getHardwareLayer().getBoxElementID(box), updateBundle.getEventID(), updateBundle
				.wasSuccessful()));
	}

	public synchronized void addToQueue(ElementCatalogComUpdateBundle updateBundle) {
		// All three element lists must be non-null because work calls isEmpty on each; a bundle
		// with any null list is ignored.
		if (updateBundle == null || updateBundle.getElementsToAdd() == null
				|| updateBundle.getElementsToUpdate() == null
				|| updateBundle.getElementsToDestroy() == null) {
			Log.trace(this, "addToQueue",
					"Got null bundle or other null element list");
			return; // NullOp
		}

		if (isShutdown) {
			Log.trace(this, "addToQueue",
					"ElementCatalogCommunicator is shutdown, cannot add updateBundle");
			return;
		}

		synchronized (updateBundleList) {
			updateBundleList.add(updateBundle);

			// Only the first bundle queued while the object is idle schedules it; later bundles
			// ride on the same run, so this object is never scheduled twice at once.
			if (!inThreadPool) {
				Log.trace(this, "addToQueue",
						"Ecc was NOT already working so adding it to the thread service queue");
				inThreadPool = true;
				getThreadService().addWork(this);
			}

		}
	}

	protected ThreadService getThreadService() {
		return ThreadService.getThreadService("CSMSEC",
				HWLog.log);
	}

	/**
	 * Returns false only when the EC call throws; a non-success result is logged through
	 * handleECResult and still yields true.
	 */
	protected boolean addElementsToEC(final List<Element> theElements) {
		Log.trace(this, "addElementToEC",
				"(" + deviceName + ") ADD ELEMENTS (size=" + theElements.size()
						+ "): ", getElementStrings(theElements));

		// The two timestamps frame only the locked EC call, so the logged runtime includes any
		// time spent waiting for the lock.
		final long timestamp1 = System.currentTimeMillis();
		ElementCatalogResult ecResult = null;
		try {
			// Only 1 thread at a time
			synchronized (EC_COMMUNICATION_LOCK) {
				ecResult = eProvider.createElement(theElements);
			}
		} catch (Exception ex) {
			Log.error(
					this,
					"addElementToEC",
					"(" + deviceName + ") EC FAILED: Failed to add elements to the EC: "
							+ ex.getMessage(), getElementStrings(theElements));
			Log.exception(this, "addElementToEC(Element)", ex);
			return false;
		}
		final long timestamp2 = System.currentTimeMillis();

		handleECResult("Failed to add element to the EC", ecResult);
		Log.exit(this, "addElementToEC",
				"(" + deviceName + ") Exiting with " + ecResult.toString()
						+ ": runtime=" + (timestamp2 - timestamp1));
		return true;
	}

	/**
	 * Passes the list straight to addElementsToEC, so an update is sent to the EC as the same
	 * createElement call as an add.
	 */
	protected boolean updateElementsInEC(final List<Element> theElements) {
		final String METHOD = "updateElementsInEC(" + deviceName + ")";
		Log.entry(this, METHOD);
		boolean rv = this.addElementsToEC(theElements);
		Log.exit(this, METHOD);
		return rv;
	}

	/**
	 * Sends only the element IDs to the EC, not the full elements; the return value follows the
	 * same rule as addElementsToEC.
	 */
	protected boolean destroyElementsInEC(final List<Element> theElements) {
		Log.trace(this, "destroyElementsInEC", "(" + deviceName
				+ ") DESTROY ELEMENTS (size= " + theElements.size() + "): ",
				getElementStrings(theElements));

		final long timestamp1 = System.currentTimeMillis();
		ElementCatalogResult ecResult = null;
		try {
			// Only 1 thread at a time
			synchronized (EC_COMMUNICATION_LOCK) {
				ecResult = eProvider
						.destroyElement(getElementIDStrings(theElements));
			}

		} catch (Exception ex) {
			Log.error(this, "destroyElementsInEC", "(" + deviceName
					+ ") EC FAILED: Failed to destroy the elements in the EC: "
					+ ex.getMessage(), getElementStrings(theElements));
			Log.exception(this, "destroyElementsInEC", ex);
			return false;
		}
		final long timestamp2 = System.currentTimeMillis();

		handleECResult("Failed to remove elements from the EC", ecResult);
		Log.exit(this, "destroyElementsInEC",
				"(" + deviceName + ") Exiting with " + ecResult.toString()
						+ ": runtime=" + (timestamp2 - timestamp1));
		return true;
	}

	/**
	 * A null element yields a null entry, so each string stays at the same index as its element; a
	 * null list returns null.
	 */
	private static final String[] getElementStrings(
			final List<Element> theElements) {
		if (theElements == null)
			return null;
		final ArrayList<String> elementStrings = new ArrayList<String>();
		for (final Element e : theElements) {
			if (e == null) {
				elementStrings.add(null);
			} else {
				elementStrings.add(e.toString());
			}
		}
		return elementStrings.toArray(new String[0]);
	}

	private static final String[] getElementIDStrings(
			final List<Element> theElements) {
		if (theElements == null)
			return null;
		final ArrayList<String> elementStrings = new ArrayList<String>();
		for (final Element e : theElements) {
			if (e == null) {
				elementStrings.add(null);
			} else {
				elementStrings.add(e.getElementID());
			}
		}
		return elementStrings.toArray(new String[0]);
	}

	/**
	 * Returns true only for a non-null result whose type is zero; otherwise it logs one message
	 * per contained ECResult and returns false.
	 */
	protected final boolean handleECResult(String errorMessage,
			ElementCatalogResult ecResult) {
		if (ecResult == null) {
			return false;
		}
		// result type 0 means the EC call succeeded
		if (ecResult.getResultType() == 0) {
			return true;
		}
		final ECResult[] results = ecResult.getECresults();
		final String[] resultMsgs = new String[results.length];
		for (int i = 0; i < results.length; i++) {
			resultMsgs[i] = results[i].toString();
		}
		Log.error(this, "handleECResult", "(" + deviceName + ") EC RESULT: "
				+ ecResult.toString() + ": ", resultMsgs);
		return false;
	}

	/**
	 * With no HA manager present, updates are always allowed.
	 */
	private boolean haInactive() {
		final HaManager ha = CSM.getHaManager();
		if (ha != null) {
			if (!ha.canLocalProcessUpdates()) {
				Log.warning(
						this,
						"elementUpdate()",
						"("
								+ deviceName
								+ ") Unable to run EC updates since updates are disabled due to HA");
				return true;
			}
		}
		return false;
	}
	
	public String toString(){ return deviceName; }

}
