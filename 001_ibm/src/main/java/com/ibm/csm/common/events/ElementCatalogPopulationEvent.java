/*
 * Immutable event that names the populated storage system, gives the population event id and says
 * whether the population succeeded.
 */
package com.ibm.csm.common.events;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.hw.events.ElementCatalogPopulationID;

/**
 * Posted when the element catalog population of a storage system ended, successfully or not.
 */
public class ElementCatalogPopulationEvent extends CSMEvent
{
	private static final long serialVersionUID = 1L;

	private final String element;
	/**
	 * The ElementCatalogPopulationID supplied by whoever posted the event.
	 */
	private final ElementCatalogPopulationID eventID;
	/**
	 * False when the population failed; read it through wasSuccessful.
	 */
	private final boolean successful;

	/** @param element the name of the storage system that was populated */
	public ElementCatalogPopulationEvent(String element, ElementCatalogPopulationID eventID, boolean successful)
	{
		this.element = element;
		this.eventID = eventID;
		this.successful = successful;
	}

	public String getElement() { return element; }
	public ElementCatalogPopulationID getEventID() { return eventID; }
	public boolean wasSuccessful() { return successful; }
}
