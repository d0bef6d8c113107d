package com.ibm.csm.server.hw.xiv.cache;

import com.ibm.csm.common.communication.CSMEvent;

/**
 * This event is for notifying clients awaiting request processing that the data used for their
 * request has been updated and they should retry.
 */
public class CacheDataUpdatedEvent extends CSMEvent {
    
    private static final long serialVersionUID = 1L;

    private final String sessionName;
    
    /**
     * In general client code should register for this event (not post it).
     * @param sessionName the name of the session whose data was affected (if any!)
     */
    public CacheDataUpdatedEvent(String sessionName) {
        // sessionName may be null; it is passed on as the filter unchanged, and toString then
        // prints "null".
        setAdditionalFilter(sessionName);
        this.sessionName = sessionName;
    }

    @Override
    public String toString() {
        return "CacheDataUpdated for session: " + sessionName;
    }
}
