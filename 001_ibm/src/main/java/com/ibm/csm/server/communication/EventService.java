/*
 * Delivers CSMEvents to InternalEventListeners registered under filter keys built from an event
 * class and an extra filter string. register creates an EventWorkerQueue for each listener and key
 * pair, and postEvent looks up the event's filter and appends or prepends the event to each
 * matching listener's queue. A queue submits itself to the shared CSMEVT thread pool when it goes
 * from empty to one event. work() delivers only the head event, removes it afterwards and
 * resubmits while events remain, so each queue delivers in order, one event at a time, while
 * separate queues run in parallel. shutdown recalls pool work and startup resubmits queues that
 * still hold events.
 */
package com.ibm.csm.server.communication;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.Work;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * The event service used by all of CSM to listen for events and issue events. All events are dispatched by a service
 * thread and should follow the First-In First-Out (FIFO) rule. Each listener receives it's own queue that will not
 * allow events through until the listener has recieved the last event that was sent to it. This means that while one
 * listener may be processing its event another listener may have recieved and in the process of completing its
 * processing of the next event. This also means that multiple events will never be sent to a listener
 * simaltaneously. Meaning that each listener should be processing and event at any given time. 
 * 
 */
public final class EventService {
    
    /**
     * Lookup Table that allows a listener to attach to multiple filters.
     */
    private static final Hashtable<String, Collection<InternalEventListener>> listenerLookupTable = new Hashtable<String, Collection<InternalEventListener>>();

    /**
     * Collection of the runable work needed to dispatch the events to lookup tables/clients/etc
     */
    private static final Hashtable<String, EventWorkerQueue> listenerQueues = new Hashtable<String, EventWorkerQueue>();
    
    /**
     * The thread service to dispatch events.
     */
    private static final ThreadService eventThreadPool = ThreadService.createThreadService( "CSMEVT", RMLog.log);
    
    /** 
     * Post an event at the end of the event queue.
     * 
     * @param event The CSMEvent to post.
     * @throws IllegalArgumentException If the event is null.
     */
    public static synchronized void postEvent( CSMEvent event ) {
        // Priority 2 is not 1, so the event goes to the end of each listener's queue.
        postEvent(event, 2 );
    }

    /**
     * Posts an event with a location in the queue specified by priority.
     * 
     * @param event The event to post.
     * @param priority The position in the queue where to add this event. 1 adds it at the front, any other value at the end.
     * @throws IllegalArgumentException If the event is null.
     */
    public static synchronized void postEvent( CSMEvent event, int priority ) {
        if ( event == null ) {
            throw new IllegalArgumentException("The event parameter cannot be null.");    
        }

        // Posting while stopped is only logged; the event is still queued, and an empty queue
        // still submits itself to the pool.
        if ( !isRunning ) {
            Log.debug("EventService", "postEvent", "Tried to post an event while not running.");
        }
        
        // Dispatch events to listeners.
        Collection<InternalEventListener> listenerList = listenerLookupTable.get(event.getEventFilter());
        // With no listener registered for this filter, the event is dropped.
        if (listenerList == null) {
            return;   // no listeners
        }
        
        for (InternalEventListener listener : listenerList) {
            String queueName = buildListenerQueueName(listener, event.getEventFilter());
            EventWorkerQueue eventQueue = listenerQueues.get(queueName);
            // A listener in the lookup table without a matching queue is logged and skipped; the
            // other listeners still get the event.
            if (null == eventQueue) {
                Log.error("EventService", "postEvent(CSMEvent)", "Listener "+listener+" is not listening for "+event.getEventFilter());
                continue;
            }
            // addFirst while the head event is being delivered puts the new event ahead of it;
            // because work() removes the delivered event by equality, the new event is the next
            // one handed out.
            if (priority == 1) { 
                eventQueue.addFirst(event);
            } else {
                eventQueue.addLast(event);
            }
        }
    }

    /**
     * Builds the queue key from the class name, '@', the hash code in hex and the filter key; a
     * listener whose hashCode is 255 gets "...@ff" followed by the filter. Two listeners of one
     * class with equal hash codes map to the same name.
     */
    private static String buildListenerQueueName(InternalEventListener iel, String eventFilter) {
        return iel.getClass().getName() + '@' + Integer.toHexString(iel.hashCode()) + eventFilter;
    }

    /**
     * Same as postEvent( CSMEvent ), but the additional boolean value allows the event to be logged at debug level
     * before it is posted.
     * 
     * @param event The event to post.
     * @param logEvent The boolean value set to true, if this event should be logged.
     * @throws IllegalArgumentException If the event is null.
     */
    public static void postEvent( CSMEvent event, boolean logEvent ) {
        // Checked here too, so a null is rejected before the logging step calls toString on it.
        if ( event == null ) {
            throw new IllegalArgumentException("The event parameter cannot be null.");
        }
         
        if ( logEvent ) {
            Log.debug( "EventService", "postEvent(CSMEvent,boolean)", "Event: " + event.toString() );
        }
        // Delegates to the synchronized overload; this method itself holds no lock while logging.
        postEvent( event );
    }
    
    /**
     * Read without locking by postEvent, register and the worker threads; only work() and startup
     * change their behaviour on it, the rest just log.
     */
    private static boolean isRunning = true;
    
    /**
     * Starts up the service.
     */
    public static void startup() {
        Log.entry( "EventService", "startup" );
        // Resubmits only after a real stop, so a second startup call doesn't add queues that are
        // already in the pool.
        boolean resuming = !isRunning;
        isRunning = true;
        // Queues that still hold events lost their pool work at shutdown, and nothing else would
        // submit them again: only work() or an empty-to-one transition does that.
        synchronized (listenerQueues) {
            for (EventWorkerQueue q : listenerQueues.values()) {
                if (resuming && q.size() > 0) {
                    // Resume queues whose work was recalled while they still held events.
                    eventThreadPool.addWork(q);
                }
            }
        }
        Log.exit( "EventService", "startup" );
    }

    /**
     * Shutdown the service.
     */
    public static void shutdown() {
        Log.entry("EventService", "shutdown");
        // Set before recalling work, so a worker finishing an event doesn't resubmit its queue.
        isRunning = false;
        Collection<EventWorkerQueue> queues = listenerQueues.values();
        
        for (EventWorkerQueue q : queues) {
            // The events stay in each queue after the recall, ready for startup to resubmit.
            eventThreadPool.recallWork(q);
        }
        
        Log.exit( "EventService", "shutdown");
    }

    /**
     * One FIFO per listener and filter key, which also serves as its own unit of pool work. The
     * event being delivered stays at the head until delivery ends, so the queue is never empty
     * while it runs and no second submission happens.
     */
    private static class EventWorkerQueue
        implements Work {
        
        private InternalEventListener listener;
        private LinkedList<CSMEvent> eventQueue;
        private String filterKey;
        
        public EventWorkerQueue(InternalEventListener listener, String filterKey)
        {
            this.listener = listener;
            this.eventQueue = new LinkedList<CSMEvent>();
            this.filterKey = filterKey;
        }
        
        /**
         * Adds a new event to the end of the queue.
         */
        public void addLast(CSMEvent event)
        {
            synchronized (eventQueue)
            {
                eventQueue.addLast(event);
                // Only the empty-to-one transition submits work; with more events a worker is
                // already scheduled or running and will resubmit itself.
                if (eventQueue.size() == 1)
                {
                    // Need to start processing the work.
                    eventThreadPool.addWork(this);
                }
            }
        }
        
        /**
         * Adds a new event to the front of the queue.
         */
        public void addFirst(CSMEvent event)
        {
            synchronized (eventQueue)
            {
                eventQueue.addFirst(event);
                // Same rule as addLast: a prepend to an empty queue starts processing, and any
                // other prepend waits for the running worker.
                if (eventQueue.size() == 1)
                {
                    // Need to start processing the work.
                    eventThreadPool.addWork(this);
                }
            } 
        }
        
        /**
         * Read without the queue lock, so the count is only a snapshot.
         */
        public int size() {
            return this.eventQueue.size();    
        }
        
        /**
         * Does the work for this queue.
         * 
         * @see com.ibm.csm.util.thread.Work#work()
         */
        @Override
        public void work()
        {
            CSMEvent event = null;
            
            // Only the head is read under the lock; delivery runs outside it, so a slow listener
            // doesn't block posting.
            synchronized (eventQueue)
            {
                // Get the event at the front of the queue.
                event = eventQueue.getFirst();
            }

            // Process the event within this listeners queue.
            try
            {
                listener.event(event);
            }catch ( SocketException se )
            {
                Log.trace(this, "work", se.getMessage());
                // A SocketException unregisters this listener for this key, so a dead connection
                // stops receiving events; the current event is still removed below.
                EventService.unregister( this.filterKey, listener);
            }
            catch (Throwable t)
            {
                // Any other failure is logged, and the event counts as handled.
                Log.exception(this, "work", t);
            }
            
            synchronized (eventQueue)
            {
                // Removes by equality rather than removeFirst, because addFirst may have put a
                // newer event ahead of this one in the meantime.
                eventQueue.remove(event);
                
                // Resubmits while events remain and the service runs; after shutdown, leftover
                // events wait for startup.
                if (eventQueue.size() > 0 && isRunning)
                {
                    // There is more work to be done.
                    eventThreadPool.addWork(this);
                }
            }
        }
    }
    
    /**
     * Registers a listener to all events of a given class only.
     * 
     * @param eventClass The event class to listen for.
     * @param additionalFilter Additional filter combined with the event class into the filter key.
     * @param listener The listener to receive the events.
     * @throws IllegalArgumentException If the event class or the listener is null.
     */
    public static void register( Class<? extends CSMEvent> eventClass, String additionalFilter, InternalEventListener listener) {
        if (eventClass == null) {
            throw new IllegalArgumentException("The eventClass parameter cannot be null.");
        }

        if (listener == null) {
            throw new IllegalArgumentException("The listener parameter cannot be null.");            
        }

        if ( !isRunning ) {
            Log.debug("EventService", "register", "Tried to register while not running.");
        }
        
        // Events reach this listener only when their getEventFilter() equals this key exactly.
        String key = CSMEvent.buildEventFilterKey(eventClass, additionalFilter);
        
        register( key, listener);
    }    
    
    /**
     * Unregisters a listener to all events of a given class only.
     * 
     * @param eventClass The event class the listener was registered for.
     * @param additionalFilter Additional filter combined with the event class into the filter key.
     * @param listener The listener to remove.
     */
    public static void unregister( Class<? extends CSMEvent> eventClass, String additionalFilter, InternalEventListener listener) 
    {
        // No null checks here; an unknown key just returns quietly in the private overload.
        String key = CSMEvent.buildEventFilterKey(eventClass, additionalFilter);

        unregister( key, listener);
    }
    
        
    /**
     * Based on the given key filter, the listener object is added so that it will be given all CSM Event objects that have the same filter key.
     * <p>
     * Only the <code>postEvent</code> method should use this key to look-up listener objects.
     * 
     * @param completeEventKey Key that will filter all CSM Events. The format should be obtained through
     *                       the <code>CSMEvent.buildEventFilterKey ( Class, String )</code> method.
     * @param listener The listener to receive events. This listener will process one event at a time.
     */
    private static synchronized void register( String completeEventKey, InternalEventListener listener) {
        // A listener registered twice under one key appears once in the list, but the put below
        // always installs a fresh, empty queue, replacing any queue already held for that listener
        // and key.
        Collection<InternalEventListener> listenerList = listenerLookupTable.get(completeEventKey);
        if (listenerList == null) {
            listenerList = new ArrayList<InternalEventListener>();
            listenerLookupTable.put(completeEventKey, listenerList);
        }
        
        // If the listener is not in the collection, then add it.
        if (!listenerList.contains(listener)) {
            listenerList.add(listener);
        }
        
        // Create a new work queue for this listener and key.
        String key = buildListenerQueueName(listener, completeEventKey);
        listenerQueues.put(key, new EventWorkerQueue(listener, completeEventKey));
    }

    /**
     * Remove the listener for the given eventFilterKey. Succesive calls to the <code>postEvent</code> method will not send
     * any more events to this listener.
     * 
     * @param completeEventKey Key that will filter all CSM Events. The format should be obtained through
     *                       the <code>CSMEvent.buildEventFilterKey ( Class, String )</code> method.
     * @param listener The listener that needs to be removed from event notification.
     */
    private static synchronized void unregister( String completeEventKey, InternalEventListener listener) {
        // Removing the last listener drops the key, so postEvent returns early for it. The queue
        // leaves listenerQueues, but a queue already submitted to the pool keeps its own event
        // list and can still run and resubmit itself.
        Collection<InternalEventListener> listenerList = listenerLookupTable.get(completeEventKey);
        if (listenerList == null) {
            return;
        }
        listenerList.remove(listener);
        if (listenerList.size() <= 0) {
            listenerLookupTable.remove(completeEventKey);
        }
        String key = buildListenerQueueName(listener, completeEventKey);
        
        listenerQueues.remove(key);
    }
 
    
    /**
     * @return A summary of the events queued up for listeners
     */
    public static String internalState() {
        // Lists only non-empty queues, and their sizes are read without the queue locks.
        StringBuffer sb = new StringBuffer();
        sb.append(" Listener Lookup Table size = " + listenerLookupTable.size() + " | isRunning = " + isRunning);
        sb.append("\n Listener Queues size = " + listenerQueues.size());
        for (Map.Entry<String, EventWorkerQueue> entry : listenerQueues.entrySet()) {
            EventWorkerQueue queue = entry.getValue();
            if (queue.size() > 0) {
                sb.append("\n   Listener Queue ("+ entry.getKey() + ") events on queue = " + queue.size());
            }
        }
        return sb.toString();
    }

    
    /** 
     * Unregister all listeners (InternalEventListener) setup for this client.
     */
    public static synchronized void unregisterAllByClient( ClientConnection clientConnection) {
        // Walks every filter key and removes each listener for which
        // clientConnection.equals(listener) is true, along with its queue, and drops keys left
        // with no listeners. Removing through the iterators keeps both walks valid while the class
        // lock is held.
        RMLog.log.info("EventService", "unregisterAllByClient", "Unregistering client");
        //loop through each set of listeners in the lookup table
        for (Iterator<Map.Entry<String, Collection<InternalEventListener>>> entryItr = listenerLookupTable.entrySet().iterator(); entryItr.hasNext();) {
            Map.Entry<String, Collection<InternalEventListener>> entry = entryItr.next();
            String key = entry.getKey();
            Collection<InternalEventListener> internalEventListeners = entry.getValue();
            //loop through each listener in the set of listeners for the particular key
            for (Iterator<InternalEventListener> ielItr = internalEventListeners.iterator(); ielItr.hasNext(); ) {
                InternalEventListener listener = ielItr.next();
                if (clientConnection.equals(listener)) {
                    //if the current listener constains/is the client then remove it from the listeners
                    ielItr.remove();
                    //remove the listener's from the listenerQueues
                    EventWorkerQueue queue = listenerQueues.remove(buildListenerQueueName(listener, key));
                    // A missing queue is only logged at info level; the listener is removed
                    // anyway.
                    if (queue == null) {
                        RMLog.log.info("EventService", "unregisterAllByClient", "nothing removed from listenerQueues");
                    }
                    //check if the listeners are now empty and remove the whole set if they are
                    if (internalEventListeners.isEmpty()) {
                        entryItr.remove();
                    }
                }   
            }
        }
    }
}
