/*
 * Declares the callback that receives each ElementBulkEvent with created, changed or removed
 * catalog elements.
 */
package com.ibm.csm.common.communication;

import com.ibm.csm.common.events.ElementBulkEvent;

/**
 * Receives the elements of the element catalog that were created, changed or removed.
 */
public interface ElementStatusListener extends java.util.EventListener
{
	public void elementStatusChange(ElementBulkEvent event);
}
