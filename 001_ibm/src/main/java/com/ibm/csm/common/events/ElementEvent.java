/*
 * Immutable record of one catalog change, grouped into an ElementBulkEvent for posting; it is
 * Serializable rather than a CSMEvent.
 */
package com.ibm.csm.common.events;

import com.ibm.csm.common.Element;

import java.io.Serializable;

/**
 * One change of the element catalog: an element was created (1), updated (2) or destroyed (3).
 */
public class ElementEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final int CREATED = 1;
	public static final int UPDATED = 2;
	public static final int DESTROYED = 3;

	private final int eventType;
	private final String elementID;
	private final Element updatedElement;

	/**
	 * Leaves the element null, for changes posted with only the element id.
	 */
	public ElementEvent(int eventType, String elementID)
	{
		this(eventType, elementID, null);
	}

	public ElementEvent(int eventType, String elementID, Element updatedElement)
	{
		this.eventType = eventType;
		this.elementID = elementID;
		this.updatedElement = updatedElement;
	}

	public int getEventType() { return eventType; }
	public String getElementID() { return elementID; }

	/** @return the element as it is now, or null when only its ID is known */
	public Element getUpdatedElement() { return updatedElement; }

	@Override
	public String toString()
	{
		// For example, an update of element E1 prints as 2:E1.
		return eventType + ":" + elementID;
	}
}
