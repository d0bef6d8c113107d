package com.ibm.csm.server.session.events;

import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.ess.api.client.EventHandler;

import java.util.Set;

/**
 * One queued driver notification: the pairs of one driver that need a hardware query, and the side
 * of those pairs to query.
 */
public class ZOSESSEventElement {
	private final DriverLocal driver;
	private final Set<PairLocal> pairs;
	private final EventHandler eventHandler;
	
	// Flag to indicate if this event should be issued to the source of the pair
	private final boolean issueToSource;
	
	public ZOSESSEventElement(DriverLocal driver, Set<PairLocal> pairs, EventHandler eventHandler) {
		this(driver, pairs, eventHandler, true);
	}
	
	public ZOSESSEventElement(DriverLocal driver, Set<PairLocal> pairs, EventHandler eventHandler, boolean issueToSource) {
		this.driver = driver;
		this.pairs = pairs;
		this.eventHandler = eventHandler;
		this.issueToSource = issueToSource;
	}
	
	public boolean isIssueToSource() {
		return issueToSource;
	}

	public DriverLocal getDriver() {
		return driver;
	}
	
	public Set<PairLocal> getPairs() {
		return pairs;
	}

	public EventHandler getEventHandler() {
		return eventHandler;
	}
	
	public boolean equals(Object obj) {
		return (obj instanceof ZOSESSEventElement) ? specificEquals((ZOSESSEventElement) obj) : false;
	}

	/**
	 * Equality uses only the driver's names and issueToSource. Pairs and handler are ignored, so
	 * addElements can find an already queued element and merge new pairs into it.
	 */
	public boolean specificEquals(ZOSESSEventElement driverEvent) {
		// If the other object is null return false
		if (driverEvent == null) return false;

		// If both drivers are null return true; if only one is null return false.
		if (this.driver == null  && driverEvent.driver  == null) return true;
		if (this.driver == null  && driverEvent.driver  != null) return false;
		if (this.driver != null  && driverEvent.driver  == null) return false;
		
		// Return the logical AND of each of the attribute comparisons
		return this.driver.getDriverName().equals(driverEvent.driver.getDriverName()) 
		       && this.driver.getSequenceName().equals(driverEvent.driver.getSequenceName())
		       && this.driver.getSessionName().equals(driverEvent.driver.getSessionName())
		       && this.issueToSource == driverEvent.issueToSource;
	}

	/**
	 * Sums the same fields that equals compares. A null driver hashes to 0, matching equals, which
	 * treats any two null-driver elements as equal.
	 */
	public int hashCode() {
		if (driver == null)
			return 0;
		
		return driver.getDriverName().hashCode()
				+ driver.getSequenceName().hashCode()
				+ driver.getSessionName().hashCode()
				+ Boolean.valueOf(issueToSource).hashCode();  
	}
}
