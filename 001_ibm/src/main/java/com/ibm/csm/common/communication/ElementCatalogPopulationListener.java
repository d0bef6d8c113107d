/*
 * Declares the callback that receives an ElementCatalogPopulationEvent when a storage system's
 * catalog population ends.
 */
package com.ibm.csm.common.communication;

import com.ibm.csm.common.events.ElementCatalogPopulationEvent;

/**
 * Receives the end of each element catalog population of a storage system.
 */
public interface ElementCatalogPopulationListener extends java.util.EventListener
{
	public void elementCatalogPopulationComplete(ElementCatalogPopulationEvent event);
}
