/*
 * Fans hardware events out by concrete event class, so that each class is batched and posted on
 * its own. addToQueue appends events to a shared FIFO and schedules this object on the "CSMSEC"
 * pool if it is idle. work drains that FIFO and hands each event to a per-class
 * EventManagerEventNotifier, which it creates on first use and keeps in eventNotifiers. Each such
 * notifier is itself scheduled Work: it takes all of its queued events at once, splits them by
 * priority, and posts one bulk event per priority through EventService. A failed post puts its
 * batch back at the head of that notifier's queue for a later retry. Each level's busy flag is set
 * and cleared under its own monitor, so an event queued while work is finishing still gets the
 * level rescheduled.
 */
package com.ibm.csm.server.hw;

import com.ibm.csm.common.hw.events.BaseBulkEvent;
import com.ibm.csm.common.hw.events.BaseEvent;
import com.ibm.csm.common.hw.events.ConsistencyGroupBulkEvent;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.hw.events.EventLostBulkEvent;
import com.ibm.csm.common.hw.events.EventLostEvent;
import com.ibm.csm.common.hw.events.PairStateChangeBulkEvent;
import com.ibm.csm.common.hw.events.PairStateChangeEvent;
import com.ibm.csm.common.hw.events.VolumeRepositoryBulkEvent;
import com.ibm.csm.common.hw.events.VolumeRepositoryEvent;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.Work;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ElementCatalogEventNotifier implements Work {

    private final HardwareLayer hardwareLayer;
    private final String hardwareLocation;
    /**
     * Holds TheEventInfo wrappers, and is guarded by this object's monitor.
     */
    private final List eventList;
    /**
     * Cleared by stopThread; afterwards addToQueue ignores events and work exits without
     * rescheduling.
     */
    private boolean threadRunning = true;
    /**
     * Maps an event class name to its EventManagerEventNotifier; the Hashtable grows beyond its
     * initial capacity of 10 as new classes arrive.
     */
    private final Hashtable eventNotifiers;
    private final static int INITIAL_CAPACITY_EVENT_NOTIFIERS = 10;
    /**
     * True from the moment the object is scheduled until work finds the queue empty; guarded by
     * this object's monitor.
     */
    private boolean isWorking = false;

    /**
     * Records the event's runtime class, so a subclass instance is routed to its own notifier
     * rather than to its parent's.
     */
    final class TheEventInfo {
        public final BaseEvent theEvent;
        public final Class theEventType;

        public TheEventInfo(BaseEvent theEvent) {
            this.theEvent = theEvent;
            this.theEventType = theEvent.getClass();
        }

        /**
         * The fully qualified class name, for example
         * com.ibm.csm.common.hw.events.PairStateChangeEvent, which is also the key in
         * eventNotifiers.
         */
        public String eventNotifierKey() {
            return this.theEventType.getName();
        }

        public String toString() {
            return new StringBuffer(this.theEventType.getName()).append(":")
                    .append(this.theEvent.toString()).toString();
        }
    }

    public ElementCatalogEventNotifier(HardwareLayer hardwareLayer,
            String hardwareLocation) {
        this.hardwareLayer = hardwareLayer;
        this.hardwareLocation = hardwareLocation;
        this.eventList = new LinkedList();
        this.eventNotifiers = new Hashtable(
                ElementCatalogEventNotifier.INITIAL_CAPACITY_EVENT_NOTIFIERS);
    }

    /**
     * Stops every per-class notifier as well, but does not clear their queues or the events still
     * waiting here.
     */
    public void stopThread() {
        this.threadRunning = false;
        synchronized (eventNotifiers) {
            Iterator theIterator = this.eventNotifiers.values().iterator();
            while (theIterator.hasNext()) {
                EventManagerEventNotifier eNotifier = (EventManagerEventNotifier) theIterator
                        .next();
                if (eNotifier == null) {
                    continue;
                }
                eNotifier.stopThread();
            }
        }
    }

    public void work() {
        if (this.threadRunning) {
            synchronized (this) {
                isWorking = true;
            }
            // Events are removed one at a time under the monitor, so addToQueue can keep appending
            // while an event is being dispatched.
            while (this.getEventListSize() > 0 && this.threadRunning) {
                TheEventInfo theEvent = null;

                synchronized (this) {
                    theEvent = (TheEventInfo) eventList.remove(0);
                }

                EventManagerEventNotifier eventNotifier = (EventManagerEventNotifier) this.eventNotifiers
                        .get(theEvent.eventNotifierKey());
                // Only this work method creates notifiers, and it runs one instance at a time
                // because of isWorking, so no two notifiers are created for the same key.
                if (eventNotifier == null) {
                    synchronized (this.eventNotifiers) {
                        try {
                            eventNotifier = new EventManagerEventNotifier(
                                    theEvent.theEventType);
                        } catch (RuntimeException ex) {
                            HWLog.log.trace(this, "run()",
                                    "Failure creating event notifier for "
                                            + theEvent.toString() + ": "
                                            + ex.getMessage());
                            HWLog.log.exception(this, "run()", ex);
                            // An event whose notifier cannot be created is logged and dropped; the
                            // loop goes on with the next event.
                            continue;
                        }
                        this.eventNotifiers.put(theEvent.eventNotifierKey(),
                                eventNotifier);
                    }
                    HWLog.log.trace(
                            this,
                            "run()",
                            new StringBuffer("(").append(hardwareLocation)
                                    .append(") New event notifier has been created for ")
                                    .append(theEvent.eventNotifierKey())
                                    .toString());
                }
                // The per-class notifier checks the class again and does its own scheduling, so
                // this call returns without waiting for the post.
                eventNotifier.addToQueue(theEvent.theEvent);
            }
            // Checked under the same monitor as addToQueue: if events arrived after the loop
            // ended, the object reschedules itself and stays marked busy; otherwise it is marked
            // idle so that the next addToQueue schedules it.
            synchronized (this) {
                this.isWorking = false;
                if (this.threadRunning && getEventListSize() > 0) {
                    this.isWorking = true;
                    ThreadService.getThreadService("CSMSEC",
                          HWLog.log).addWork(this);
                }
            }
        }
    }

    private synchronized int getEventListSize() {
        return this.eventList.size();
    }

    /**
     * Submits the work before setting isWorking, but both happen under the monitor, so a work run
     * cannot see the flag in between.
     */
    public synchronized void addToQueue(BaseEvent theEvent) {
        if (theEvent == null || !this.threadRunning) {
            return; // NullOp
        }

        this.eventList.add(new TheEventInfo(theEvent));

        if (!isWorking) {
            ThreadService.getThreadService("CSMSEC",
              HWLog.log).addWork(this);
            isWorking = true;
        }
    }

    /**
     * Posts queued events of a single class in bulk; one instance exists for each concrete event
     * class seen by the outer notifier.
     */
    public final class EventManagerEventNotifier implements Work {

        /**
         * Guarded by this notifier's monitor; failed batches are put back at its head.
         */
        private final List<BaseEvent> eventList;
        private boolean topicThreadRunning = true;
        private final Class eventType;
        /**
         * True while scheduled or running; cleared only when a run finds the queue empty while the
         * notifier is still running.
         */
        private boolean isWorkRunning = false;

        public EventManagerEventNotifier(Class eventType) {
            this.eventType = eventType;
            this.topicThreadRunning = true;
            this.eventList = new LinkedList<BaseEvent>();
        }

        public synchronized void stopThread() {
            this.topicThreadRunning = false;
        }

        /**
         * Each pass takes a snapshot of the whole queue, so events queued during a post are left
         * for the next pass.
         */
        public void work() {
            final String METHOD = "work";
            if (this.topicThreadRunning) {
                synchronized (this) {
                    isWorkRunning = true;
                }
                while (this.getEventListSize() > 0 && this.topicThreadRunning) {
                    BaseEvent[] theEvents = null;
                    synchronized (this) {
                        // The array is created with the notifier's own event class; addToQueue
                        // admits only that exact class, so every element fits.
                        int arrLen = this.eventList.size();
                        theEvents = this.eventList
                                .toArray((BaseEvent[]) Array.newInstance(
                                        this.eventType, arrLen));
                        this.eventList.clear();
                    } // end synchronized block

                    // Add separate lists for high priority and normal events
                    ArrayList<BaseEvent> highPriorityList = new ArrayList<BaseEvent>();
                    ArrayList<BaseEvent> normalList = new ArrayList<BaseEvent>();

                    // For example, three queued events of which one is high priority become a bulk
                    // event of one posted at priority 1 and a bulk event of two posted at priority
                    // 2.
                    for (BaseEvent event : theEvents) {
                        if (event.isHighestPriorityEvent()) {
                            highPriorityList.add(event);
                        } else {
                            normalList.add(event);
                        }
                    }

                    // Both priorities are attempted even if the first post fails, and a failure
                    // ends this pass rather than retrying at once.
                    boolean errorSendingEvents = false;

                    // send high priority events (priority 1)
                    if (!sendBulkEvent(eventType, highPriorityList, 1)) {
                        errorSendingEvents = true;
                    }
                    // send normal priority events (priority 2)
                    if (!sendBulkEvent(eventType, normalList, 2)) {
                        errorSendingEvents = true;
                    }
                    if (errorSendingEvents) {
                        break;
                    }

                } // while

                // If events remain, including a failed batch that was put back, the notifier
                // reschedules itself and stays marked busy; it is marked idle only once the queue
                // is empty.
                synchronized (this) {
                    if (this.topicThreadRunning) {
                        if (this.eventList.size() > 0) {
                            ThreadService.getThreadService("CSMSEC",
                              HWLog.log).addWork(this);
                        } else {
                            isWorkRunning = false;
                        }
                    }
                }
            }
        }

        /**
         * Returns true when there is nothing to post or the type is unknown, and false only when
         * the post throws.
         */
        private boolean sendBulkEvent(Class eventType,
                ArrayList<BaseEvent> baseEvents, int priority) {
            final String METHOD = "sendBulkEvent";

            String priorityTrace = " normal ";
            if (priority == 1) {
                priorityTrace = " high priority ";
            }

            BaseBulkEvent bulkEvent = buildBulkEvent(eventType, baseEvents);

            // A null bulk event means either an empty list or an unrecognized class; the events
            // are then neither posted nor re-queued.
            if (bulkEvent != null) {
                String[] eventStrings = buildEventStrings(baseEvents);

                try {
                    Log.trace(
                            this,
                            METHOD,
                            new StringBuilder("(")
                                    .append(hardwareLocation)
                                    .append(") Sending ")
                                    .append(baseEvents.size())
                                    .append(priorityTrace).append("events: ")
                                    .toString(), eventStrings);
                    long timestamp1 = System.currentTimeMillis();

                    EventService.postEvent(bulkEvent, priority);
                    long timestamp2 = System.currentTimeMillis();
                    Log.trace(
                            this,
                            METHOD,
                            new StringBuilder("(")
                                    .append(hardwareLocation)
                                    .append(") ").append(baseEvents.size())
                                    .append(priorityTrace)
                                    .append("events have been successfully sent: runtime=")
                                    .append(timestamp2 - timestamp1)
                                    .toString());
                } catch (Exception ex) {
                    Log.exception(this, METHOD, ex);
                    Log.trace(
                            this,
                            METHOD,
                            new StringBuffer("(").append(hardwareLocation)
                                    .append(") ").append(baseEvents.size())
                                    .append(priorityTrace)
                                    .append("events have failed to be sent, will try again...")
                                    .toString(), eventStrings);
                    // Add the events back to the list
                    synchronized (this) {
                        // Put back at the front so that they go out before newer events; if both
                        // priorities fail, the normal events end up ahead of the high-priority
                        // ones, and the next pass splits them by priority again.
                        eventList.addAll(0, baseEvents);
                    }
                    return false;
                } // try
            } // if
            // returns true if there are no exceptions on sendBulkEvent
            return true;
        }

        /**
         * Builds a typed bulk event for the known classes; every branch except the
         * consistency-group one matches the class name exactly.
         */
        private BaseBulkEvent buildBulkEvent(Class eventType,
                ArrayList<BaseEvent> eventList) {

            if (eventList == null || eventList.size() == 0) {
                return null;
            }

            // The consistency-group branch that follows tests the first event with instanceof, so
            // subclasses of ConsistencyGroupEvent also go into a ConsistencyGroupBulkEvent.
            if (eventType.getName().equals(PairStateChangeEvent.class.getName())) {
                return new PairStateChangeBulkEvent(eventList
                        .toArray(new PairStateChangeEvent[eventList.size()]));
            } else if (eventList.get(0) instanceof ConsistencyGroupEvent) {
                return new ConsistencyGroupBulkEvent(
                        eventList
                                .toArray(new ConsistencyGroupEvent[eventList
                                        .size()]));
            } else if (eventType.getName().equals(DeviceBoxEvent.class.getName())) {
                return new DeviceBoxBulkEvent(eventList
                        .toArray(new DeviceBoxEvent[eventList.size()]));
            } else if (eventType.getName().equals(
                    VolumeRepositoryEvent.class.getName())) {
                return new VolumeRepositoryBulkEvent(
                        eventList.toArray(new VolumeRepositoryEvent[eventList
                                .size()]));
            } else if (eventType.getName().equals(EventLostEvent.class.getName())) {
                return new EventLostBulkEvent(eventList
                        .toArray(new EventLostEvent[eventList.size()]));
            } else {
                // Logged as fatal, but no exception is thrown, so the calling loop goes on.
                HWLog.log.fatal(
                        this,
                        "run()",
                        new StringBuffer("(").append(hardwareLocation)
                                .append(") Unknown event type of ")
                                .append(eventType)
                                .append("; unable to raise events").toString());
                return null;
            }

        } // buildBulkEvent

        /**
         * Produces one string per event, in list order, for the trace output.
         */
        private String[] buildEventStrings(ArrayList<BaseEvent> events) {
            String[] eventString = new String[events.size()];
            int i = 0;
            for (BaseEvent event : events) {
                eventString[i] = event.toString();
                ++i;
            }
            return eventString;
        }

        private synchronized int getEventListSize() {
            return this.eventList.size();
        }

        /**
         * The parameter is Serializable, but an event is queued only if its runtime class name
         * equals this notifier's type name, which makes the BaseEvent cast below always succeed.
         */
        public synchronized void addToQueue(Serializable theEvent) {
            if (theEvent != null && this.topicThreadRunning) {
                if (!this.eventType.getName()
                        .equals(theEvent.getClass().getName())) {
                    HWLog.log.trace(
                            this,
                            "addToQueue(Serializable)",
                            new StringBuffer("(").append(hardwareLocation)
                                    .append(") Invalid event type for the ")
                                    .append("event ").append(theEvent.toString())
                                    .append(", must be of the type ")
                                    .append(this.eventType.getName())
                                    .toString());
                    return; // NullOp
                }

                this.eventList.add((BaseEvent) theEvent);

                // The first event queued while idle schedules the notifier; later ones are picked
                // up by the same run.
                if (!isWorkRunning) {
                    ThreadService.getThreadService("CSMSEC",
                      HWLog.log).addWork(this);

                    isWorkRunning = true;
                }
            }
        }

    }

}
