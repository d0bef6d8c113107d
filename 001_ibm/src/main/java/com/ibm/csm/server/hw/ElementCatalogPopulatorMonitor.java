package com.ibm.csm.server.hw;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.events.ElementCatalogPopulationEvent;
import com.ibm.csm.common.hw.events.ElementCatalogPopulationID;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.log.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A helper class to provide an ElementCatalogPopulatorListener. This will provide a Callback allowing handlers to only be notified when the
 * EC populator has finished running.
 * 
 */
public class ElementCatalogPopulatorMonitor implements InternalEventListener {

    /**
     * Window for sequence rollover. An ID of at least Integer.MAX_VALUE - 10 (2,147,483,637) is
     * treated as older than an ID of 10 or less.
     */
    public static final int MAX_EXPECTED_WINDOW = 10;
    private static final String CLASS_NAME = "ElementCatalogPopulatorListener"; //$NON-NLS-1$
    private static ElementCatalogPopulatorMonitor instance;
    /**
     * startListener() is called by the static initializer and by every populator constructor. This
     * flag keeps registration to a single time.
     */
    private static boolean registered = false;
    private Map<String, ElementCatalogPopulationID> monitorMap = Collections.synchronizedMap(new HashMap<String, ElementCatalogPopulationID>());
    static {
        startListener();
    }

    /**
     * Default constructor
     */
    private ElementCatalogPopulatorMonitor() {

    }

    /**
     * Synchronized static method for creating and returning an instance
     * 
     * @return the ElementCatalogPopulatorMonitor
     */
    public synchronized static ElementCatalogPopulatorMonitor getInstance() {
        if (null == instance) {
            instance = new ElementCatalogPopulatorMonitor();
        }
        return instance;
    }

    /**
     * Register the listener for population events
     */
    public static void startListener() {
        String METHOD_NAME = "startListener"; //$NON-NLS-1$
        Log.entry(CLASS_NAME,METHOD_NAME,"registered: "+registered); //$NON-NLS-1$
        if (!registered) {
            try {
                EventService.register( ElementCatalogPopulationEvent.class, null, getInstance() );
                registered = true;
            } catch ( IllegalArgumentException iae ) {
                Log.exception(CLASS_NAME,METHOD_NAME,iae);
                registered = false;
            }
        }

    }

    @Override
    public void event(CSMEvent event) {
        String METHOD_NAME = "event(CSMEvent)"; //$NON-NLS-1$
        if ( !validateEvent(event) ) {
            Log.error(this,METHOD_NAME,"not a valid event: "+event); //$NON-NLS-1$
            return;
        }
        ElementCatalogPopulationEvent populationEvent = (ElementCatalogPopulationEvent)event;
        ElementCatalogPopulationID eventID = populationEvent.getEventID();
        // The success flag is copied onto the ID before waiters are woken.
        eventID.setWasSuccessful(populationEvent.wasSuccessful());
        Log.info(this,METHOD_NAME,"event recieved with id "+eventID.getId()); //$NON-NLS-1$
        notifyListeners(eventID);
    }

    /**
     * Block the thread for the ElementCatalogPopulationID
     * 
     * @param eventID the ElementCatalogPopulationID 
     * @return the int in the ElementCatalogPopulationID
     */
    public int blockForEvent(ElementCatalogPopulationID eventID) {
        String METHOD_NAME = "blockForEvent"; //$NON-NLS-1$
        Log.entry(this,METHOD_NAME,"eventID: "+eventID); //$NON-NLS-1$
        // The same monitor object per box is used both as the lock and as the latest-seen state.
        ElementCatalogPopulationID monitor = getBoxMonitor(eventID.getBoxName());
        // The check is repeated under the lock. An event that lands between the two checks is then
        // seen, because notifyListeners() updates the state under the same lock. There is no
        // timeout, so this waits until an equal or later ID arrives.
        while (!eventRecieved(eventID,monitor) ) {
            synchronized ( monitor ) {
                if (eventRecieved(eventID,monitor)) {
                    break;
                }
                try {
                    Log.info(this,METHOD_NAME,"Still waiting for "+eventID); //$NON-NLS-1$
                    // After an interruption the loop waits again.
                    monitor.wait();
                } catch ( InterruptedException ex ) {
                    Log.exception(CLASS_NAME,METHOD_NAME,ex);
                }
            }
        }

        // The success flag comes from the latest event for the box, which may be a later
        // population than eventID.
        eventID.setWasSuccessful(monitor.wasSuccessful());
        Log.exit(this,METHOD_NAME,"monitor: "+monitor); //$NON-NLS-1$
        return monitor.getId();
    }

    /**
     * Whether or not the event was recieved
     * 
     * @param eventID the event id
     * @param monitor the monitor for that device
     * @return true if event was recieved, false otherwise
     */
    private boolean eventRecieved(ElementCatalogPopulationID eventID, ElementCatalogPopulationID monitor) {
        //wait id is higher than eventID so we are good
        if (monitor.getId() >= eventID.getId()) {
            return true;
        }
        //if the sequence is roled over return true
        if (eventID.getId() >= (Integer.MAX_VALUE - MAX_EXPECTED_WINDOW)
                        && (monitor.getId() <= MAX_EXPECTED_WINDOW)) {
            // For example, waiting for 2,147,483,640 while the monitor holds 3 counts as received.
            return true;
        }
        return false;
    }

    /**
     * Update the latest event for the device
     * 
     * @param eventID the event id
     */
    private void updateLatestEvent(ElementCatalogPopulationID eventID) {
        ElementCatalogPopulationID monitor = getBoxMonitor(eventID.getBoxName());
        monitor.setWasSuccessful(eventID.wasSuccessful());
        // The ID only moves forward, except after a rollover. A monitor at 2,147,483,645 that
        // receives 2 moves to 2. The success flag is updated even when the ID does not move.
        if (eventID.getId() > monitor.getId()
                        || (eventID.getId() <= MAX_EXPECTED_WINDOW && monitor.getId() >= (Integer.MAX_VALUE - MAX_EXPECTED_WINDOW))) {
            monitor.setId(eventID.getId());
        }
    }

    /**
     * Notify the listeners for the device
     * 
     * @param eventID the event id
     */
    private void notifyListeners(ElementCatalogPopulationID eventID) {
        ElementCatalogPopulationID monitor = getBoxMonitor(eventID.getBoxName());
        Log.info(this,"notifyListeners",eventID.toString()); //$NON-NLS-1$
        synchronized ( monitor ) {
            updateLatestEvent(eventID);
            monitor.notifyAll();
        }
    }

    /**
     * Get the box monitor related to the device
     * 
     * @param boxName the name of the device
     * @return the ElementCatalogPopulationID
     */
    private synchronized ElementCatalogPopulationID getBoxMonitor(String boxName) {
        // Synchronized so that concurrent callers always get the same monitor object for a box.
        ElementCatalogPopulationID monitor = monitorMap.get(boxName);
        if (null == monitor) {
            // Starts at -1, so a waiter for ID 0 blocks until an event arrives.
            monitor = new ElementCatalogPopulationID(-1, boxName);
            monitorMap.put(boxName,monitor);
        }
        return monitor;
    }

    /**
     * Validate the event
     * 
     * @param event the CSMEvent
     * @return true if valid false otherwise
     */
    private boolean validateEvent(CSMEvent event) {
        return (event instanceof ElementCatalogPopulationEvent);
    }

}
