package com.ibm.csm.server.session.events;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.objects.PairLocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * State change event queue. Supports processing multiple similar state changes
 * in a single operation. If they are the same sequence and going to the same state,
 * we can combine into one operation. Suspend events are placed ahead of all
 * other events in the queue.
 * 
 */
public class PriorityEventQueue {
    /**
     * Defines what we support to speed up processing of large state change
     * operations. However, under no conditions does this really mean
     * out-of-order event processing.
     */
    private static final boolean MULTI_EVENT_MODE = CSMConfiguration.get("PriorityEventQueue.multi_event_mode", true);

    /**
     * Global lock to avoid concurrency issues
     */
    private final Object LOCK = new Object();

    /** The logical end of the suspend events */
    private int suspendMarker = -1;
    
    /** The pending events of each pair */
    private Hashtable<String, LinkedList<PairEvent>> eventMap = new Hashtable<String, LinkedList<PairEvent>>();

    /** The physical ordering of the events */
    private List<PairEvent> eventQueue = new ArrayList<PairEvent>();

    /**
     * Add events as they come. If a non-suspend event is the same as the latest pending event for its pair, the
     * event is dropped and its process count is decremented once.
     * 
     * @param pairEvent the event to be processed
     * @return true if the event was added to the queue, false if it was dropped.
     */
    public boolean add(PairEvent pairEvent) {
        // Invariants: indexes 0..suspendMarker hold only suspend events in arrival order. Each
        // eventMap list holds its pair's queued events in arrival order, last being the newest.
        synchronized (LOCK) {
            String pairID = getPairID(pairEvent.getPair());
            
            LinkedList<PairEvent> eventsForPair = eventMap.get(pairID);
            if (eventsForPair == null) {
                eventsForPair = new LinkedList<PairEvent>();
                eventMap.put(pairID, eventsForPair);
            }

            // Example: [S1, N1, N2] with marker 0 and a new S2 gives [S1, S2, N1, N2] with marker
            // 1. Suspend events are never deduplicated.
            if (pairEvent.isSuspendEvent()) {
                // just add it to the end of the suspend events
                eventQueue.add(++suspendMarker, pairEvent);
                
                // Notice: we are putting the suspend into the eventMap after the add to the queue. 
                eventsForPair.addLast(pairEvent);
                
                return true;
            }
            
            // Return immediately if there are no existing events for this pair.
            if (eventsForPair.isEmpty()) {
                // The first event for a pair has nothing to compare against.
                eventQueue.add(pairEvent);
                eventsForPair.addLast(pairEvent);
                return true;
            }
            
            // check to see if this position is already present in the queue
            
            PairEvent pe = eventsForPair.getLast();
            // Compared only with the pair's newest event, so states A, B, A for one pair keep all
            // three.
            if (pe.isSameEvent(pairEvent)) {
                // decrement it here to help prevent a memory leak in the
                // PairStateChangeListener. Look at
                // PairStateChangeListener.processEvent() to see where the
                // processCount is set
                pairEvent.getEvent().decrementProcessCount();
                return false;
            }

            // must be a valid event, so just add it
            eventQueue.add(pairEvent);
            eventsForPair.addLast(pairEvent);
            return true;
        }
    }

    /**
     * Get the pair ID including source and target
     * 
     * @param p the pair
     * @return the source ID followed by the target ID
     */
    protected String getPairID(PairLocal p) {
        // Plain concatenation with no separator: source "a1" and target "b2" give "a1b2".
        return p.getSourceID() + p.getTargetID();
    }

    /**
     * 
     * @return the head PairEvent without removing it.
     */
    public PairEvent peek() {
        synchronized (LOCK) {
            // An empty queue makes ArrayList.get throw IndexOutOfBoundsException.
            return eventQueue.get(0);
        }
    }

    /**
     * Removes and returns the head of the eventQueue;
     * 
     * update the suspend marker
     * 
     * @return the head PairEvent;
     */
    public PairEvent remove() {
        synchronized (LOCK) {
            // remove the head of the eventQueue
            return removeWithoutSynchronize();
        }
    }
    
    /**
     * This method is provided as a convenience for other methods in this class that already obtain a lock on LOCK and might also need to remove events.
     * 
     * @see #remove()
     */
    private PairEvent removeWithoutSynchronize() {
        
        // remove the head of the eventQueue
        PairEvent pe = eventQueue.remove(0);

        // Suspend events always lead the queue, so a suspend head shrinks the suspend region by
        // one.
        if (pe.isSuspendEvent()) {
            --suspendMarker;
        }

        // remove the PairEvent from the eventMap
        String pairID = getPairID(pe.getPair());

        LinkedList<PairEvent> eventsForPair = eventMap.get(pairID);
        if (eventsForPair != null) {
            // PairEvent does not override equals, so this removes this exact instance.
            eventsForPair.remove(pe);

            if (eventsForPair.isEmpty()) {
                // Pairs with nothing queued get no map entry; add() creates a new one.
                eventMap.remove(pairID);
            }
        }
        return pe;
    }

    /**
     * Drains the queue of all events that can be processed together. Things that can be processed together are the same state in the same sequence. This uses configurable parameter for enabling and disabling.
     * 
     * @return a list of events that can all be processed the same.
     */
    public Collection<PairEvent> drain() {
        synchronized (LOCK) {
            Collection<PairEvent> events = new ArrayList<PairEvent>();
            // Takes from the head while pair state and sequence match the first event. States
            // SUSPENDED, SUSPENDED, X in one sequence yield two events. Stopping at the first
            // mismatch keeps queue order.
            if (MULTI_EVENT_MODE) {
                String currentState = null;
                String currentSequence = null;
                while (!eventQueue.isEmpty()) {
                    PairEvent pe = peek();
                    if (null == currentState) {
                        currentState = pe.getRelationship().getPairState();
                        currentSequence = pe.getPair().getSequenceName();
                    } else if (!(currentState.equals(pe.getRelationship().getPairState()) && currentSequence.equals(pe.getPair().getSequenceName()))) {
                        break;
                    }
                    // Each drained event consumes one count.
                    pe = removeWithoutSynchronize();
                    events.add(pe);
                    
                    // decrement it here to help prevent a memory leak in the PairStateChangeListener. Look at PairStateChangeListener.processEvent() to see where the processCount is set
                    pe.getEvent().decrementProcessCount(); 
                    
                }
            } else {
                // Unlike multi-event mode, an empty queue here throws from eventQueue.remove(0).
                PairEvent pe = removeWithoutSynchronize();
                events.add(pe);
                
                // decrement it here to help prevent a memory leak in the PairStateChangeListener. Look at PairStateChangeListener.processEvent() to see where the processCount is set
                pe.getEvent().decrementProcessCount(); 
            }
            return events;
        }
    }

    /**
     * Clears all events off of the queue.
     */
    public void clear() {
        synchronized (LOCK) {
            // the event count needs to zeroed out on all events that are left in
            // the queue so the events can be freed
            for (PairEvent pe : eventQueue) {
                // Counts are zeroed before the events are dropped.
                pe.getEvent().setProcessCount(0);
            }
            suspendMarker = -1;
            eventQueue.clear();
            eventMap.clear();
        }
    }

    public boolean isEmpty() {
        synchronized (LOCK) {
            return eventQueue.isEmpty();
        }
    }

    public int size() {
        synchronized (LOCK) {
            return eventQueue.size();
        }
    }

    public int suspendSize() {
        synchronized (LOCK) {
            // The marker is the last suspend index, so -1 gives 0 and 1 gives 2.
            return suspendMarker + 1;
        }
    }
}
