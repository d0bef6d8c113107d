package com.ibm.csm.server.hw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.events.ElementCatalogPopulationID;

import java.util.Collections;
import java.util.List;

/**
 * The helper class coordinates the set of work peformed using the 
 * ElementChangeTracker and HWClientUpdateEvents low level objects.  The 
 * ElementChangeTracker can only "compare" or "create" a change set, the result
 * of object is stored in an ElementChangeSet within the ElementChangeTracker object.
 * After the creation of an ElementChangeSet, the ElementCatalogComUpdateBundle, 
 * object should be created to serve the information to use for transformation of 
 * the HWClientUpdateEvents object.
 */
 
public class ElementCatalogComUpdateBundle
{
    private ElementCatalogPopulationID eventID = null;
    /**
     * Fixed at construction. It is true only when a non-null change set was given.
     */
    private final boolean wasSuccessful;
    
    /**
     * Null when population failed, and every getter checks for this.
     */
    private ElementChangeTracker.ElementChangeSet changeSet = null;
    
    /**
     * Constructor
     * 
     * @param changeSet [IN] encapsulated changes to be converted into datatypes
     * understandable by the System Director Manager core services
     * @param eventID   [IN] the unique ID for this population event (used to
     * correlate this population with the phase 2 script, if used)
     */
    public ElementCatalogComUpdateBundle(final ElementChangeTracker.ElementChangeSet changeSet, 
                                         final ElementCatalogPopulationID eventID)
    {
        super();
        this.changeSet = changeSet;
        this.eventID = eventID;
        
        // A null change set passed here is treated like the failure constructor: wasSuccessful is
        // false and all lists are empty.
        this.wasSuccessful = (changeSet != null);
    }

    /**
     * Constructor - signals that the construction of the ElementChangeSet was
     * aborted or failed. Will almost always be used when there is a failure 
     * within the system that the Hardware Layer cannot recover or process (i.e.
     * lack of appropriate libs or drivers) 
     * @param eventID   [IN] the unique ID for this population event (used to
     * correlate this population with the phase 2 script, if used)
     */
    public ElementCatalogComUpdateBundle(final ElementCatalogPopulationID eventID)
    {
        super();
        this.changeSet = null;
        this.eventID = eventID;
        
        this.wasSuccessful = false; // obviously failed
    }
    
    /**
     * Get the ordered list of Elements that should be added to the Core Services managed
     *  Element Catalog.
     * 
     * @return a list of Elements that need to be added to Core Services
     */
    public List<Element> getElementsToAdd()
    {
        // On failure this returns an immutable empty list rather than null, so callers can iterate
        // without a null check. Adding to that list throws UnsupportedOperationException.
        if (null == changeSet)
        {
            return Collections.<Element>emptyList();
        }
        
        // Otherwise the change set's own list is returned as this class receives it.
        return changeSet.getElementsAdded();
    } // end getElementsToAdd()
    
    /**
     * Get the ordered list of Elements that should be destroyed by the Core 
     * Services managed Element Catalog.
     * 
     * @return a list of Elements that need to be destroyed by Core Services
     */
    
    public List<Element> getElementsToDestroy()
    {
        if (null == changeSet)
        {
            return Collections.<Element>emptyList();
        }
        
        return changeSet.getElementsRemoved();
    } // end getElementsToDestroy()
    
    /**
     * Get the ordered list of Elements that should be updated/changed in the 
     * Core Services managed Element Catalog.("Change" in this case means
     * Core Services would update the Element in the catalog through the 
     * Dynamic Update api)
     * 
     * @return a list of Elements that need to be updated by Core Services
     */
    public List<Element> getElementsToUpdate()
    {
        if (null == changeSet)
        {
            return Collections.<Element>emptyList();
        }
        
        return changeSet.getElementsChanged();
    } // end getElementsToUpdate()
    
    /**
     * Get the unique ID for this population event. (used to
     * correlate this population with the phase 2 script, if used)
     */
    public ElementCatalogPopulationID getEventID()
    {
        return eventID;
    }
    
    /**
     * Returns whether a change set was supplied for this population.
     */
    public boolean wasSuccessful()
    {
        return wasSuccessful;
    } // end wasSuccessful()
    
    /**
     * Returns a human readable summary of what actions will be taken by Core
     * Services using this object.
     */
    @Override
    public String toString()
    {
        // The failure summary carries no counts because there is no change set.
        if (null == changeSet)
            return "ElementCatalogComUpdateBundle(<failed_population>, wasSuccessful = false, eventID = " + getEventID();
        
        // revive and kill are always printed as 0, and the update count is not included. Only add
        // and destroy come from the change set.
        return "ElementCatalogComUpdateBundle(" +
                  "add=" + getElementsToAdd().size() +
                  ", revive=" + 0 +
                  ", kill=" + 0 +
                  ", destroy=" + getElementsToDestroy().size() +
                  ", eventID="+eventID +
                  ", wasSuccessful=" + wasSuccessful + ")";
    }
}
