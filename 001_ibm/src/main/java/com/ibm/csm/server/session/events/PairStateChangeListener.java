package com.ibm.csm.server.session.events;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.hw.events.PairStateChangeBulkEvent;
import com.ibm.csm.common.hw.events.PairStateChangeEvent;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.ThreadServiceNotFoundException;
import com.ibm.csm.util.thread.Work;

import java.util.Collection;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fans each pair state change out to the matching pairs and queues them per session. Each
 * session's events are handled by one worker at a time.
 */
public class PairStateChangeListener implements InternalEventListener
{
   /**
    * Keyed by session name. A worker removes its own entry when its queue empties.
    */
   protected Hashtable<String, QueueWorker> eventQueues = new Hashtable<String, QueueWorker>();

   public PairStateChangeListener()
   {
      Log.trace(this, "PairStateChangeListener", "registering for pair state change events");
      EventService.register(PairStateChangeBulkEvent.class, null, this);
   }

   @SuppressWarnings("unused")
   public void event(CSMEvent event)
   {
      // Only the server allowed to process updates goes on; a standby drops every event.
      if (!isProcessingUpdates()) {
      	Log.trace(this, "event", "server is a standby...drop the event");
      	return;
      }

      // Cast without a check: the listener registers only for PairStateChangeBulkEvent.
      PairStateChangeBulkEvent bulkEvent = (PairStateChangeBulkEvent)event;
      PairStateChangeEvent [] stateChanges = bulkEvent.getPairEvents();
      processBulkEvents( stateChanges );
   }

   private void processBulkEvents(PairStateChangeEvent[] stateChanges)
   {
       // A failure on one event is logged and the rest of the bulk is still processed.
       for ( PairStateChangeEvent pscEvent : stateChanges )
       {
           try 
           { 
               processEvent( pscEvent );
           }
           catch ( Exception e )
           {
               Log.exception( this, "Error processing bulk event", e );
               // The count is zeroed so the failed event keeps no outstanding count.
               if ( pscEvent != null ) pscEvent.setProcessCount( 0 );
           }
       }
   }

   private void processEvent(PairStateChangeEvent pscEvent)
   {
      final String METHOD = "processEvent";
      
      Log.trace(this, METHOD, "%%%%%%%%%%% Processing event " + pscEvent.toString() + " %%%%%%%%%%%%%%%%%%");
	
	  Relationship<?, ?> rel = pscEvent.getCurrentRelationship();
	  String source = rel.getSource().toString();
	  String target = rel.getTarget().toString();

	  boolean targetMMSyncEvent = false;
	  // event type 2: the event came from the target volume
	  if ( pscEvent.isEventType( 2 ) && rel instanceof ESSContinuousRelationship) {
	    // Target-side SYNCHRONIZING events are kept but later used only for pairs in "Prepared".
	    // Other target-side states are kept only when shouldEventFromTargetBeUsed returns true.
	    if (rel.isPairState("SYNCHRONIZING")) {
	        // if the event came from the target volume and the state is
	        // SYNCHRONIZING then it is passed on, but below it is only
	        // processed for pairs in the prepared state.
	    	targetMMSyncEvent = true;
	      Log.trace(this, METHOD, "Event came from target for MM but is SYNCHRONIZING so we need to send on and see if we need to process");
	    } else {
	    	// If the event came from the target volume and it is ESS, ignore it, unless shouldEventFromTargetBeUsed says otherwise.
	    	if (!shouldEventFromTargetBeUsed()) {
	            // this event should not be processed so
	            // just ignore it.
	    		Log.trace(this, METHOD, "Event came from target volume and is a PPRC rel, going to ignore.");
	          // Zero because no pair will be queued for this event.
	          pscEvent.setProcessCount(0);
	    		return;
	    	}
	    	targetMMSyncEvent = false;
	      }
	    }
	    
		Collection<PairLocal> pairCollection = findPairs(source, target);
		// The count starts at the number of matching pairs. It drops for each skipped pair and
		// again when the queue drops a duplicate, drains or clears. No matching pairs gives 0.
		pscEvent.setProcessCount(pairCollection.size());
		
		Log.trace(this, METHOD, "Pair collection size = "+pairCollection.size());
		
		for (PairLocal pairLocal : pairCollection) {
    	  /**
    	   * If we are processing an event from a target volume and the sync
    	   * state has changed but the pair is not prepared, then ignore the
    	   * event. If it is prepared, then record the difference.
    	   */
		  if (!targetMMSyncEvent || (targetMMSyncEvent && pairLocal.getState().equals("Prepared"))) {
			  PairEvent pe = new PairEvent(pairLocal, rel, pscEvent);
			  putOnQueue(pe);
    	  } else {
    		  // A skipped pair still consumes one count, keeping the count equal to the events
    		  // actually queued.
    		  Log.trace(this, METHOD, "Decrementing "+pscEvent.decrementProcessCount());
    	  }
      }
   }

/**
 * If the event is from a target volume we need to know if CSM should be using it 
 * or not. The event is used if a session has a HyperSwap sequence with a loaded
 * configuration, a sequence whose IOS is not connected, and any configuration loaded
 * for that HyperSwap sequence.
 *    
 * @return true if the event from the target volume should be used
 */
	private boolean shouldEventFromTargetBeUsed() {
		// Returns true at the first match over all sessions. The IOS test covers every sequence of
		// the session, not only hsSequence.
		final String METHOD = "shouldEventFromTargetBeUsed";
		Log.entry(this, "shouldEventFromTargetBeUsed");

		SessionMgr sessMgr = CSM.getCSM().getSessionManager();
		SessionList sessionList = sessMgr.getSessionOverviews();
		SessionOverview[] overviews = sessionList.getOverviews();
		ZOSHyperswapManager zosHSM = CSM.getZoshm();
		
		for (int i = 0; i < overviews.length; i++) {
			String sessionName = overviews[i].getSessionName();
			StateMgr stateManager = sessMgr.getSessionStateMgr(sessionName);
			for (String hsSequence : ZOSHyperswapManager.findHSSequences(stateManager)) {
				if (stateManager.hasHyperswapConfigBeenLoaded(hsSequence)) {
					// it is a HS sequence; check if IOS is connected and
					// any configuration has been loaded
					
					SequenceInfo[] sequenceInfos = stateManager.getSequences();
					for (int j = 0; j < sequenceInfos.length; j++) {
						Log.debug(this, METHOD, "Testing session "+ sessionName + " ZOSID "+zosHSM.getZOSHSContext(sessionName, hsSequence) + 
								" for sequence " + hsSequence +
								" wrapper IOS connected " +sequenceInfos[j].isIOSConnected() +
								" HS enabled " +zosHSM.isHsibEnabled(sessionName, hsSequence) +
								" test " +stateManager.hasAnyConfigBeenLoaded(hsSequence));
						if ( (!sequenceInfos[j].isIOSConnected()) && stateManager.hasAnyConfigBeenLoaded(hsSequence)) {
							Log.exit(this, METHOD, "return true");
							return true;
						}
					}
				}
			}
		}
		Log.exit(this, METHOD, "return false");
    	return false;
	}

	private void putOnQueue(PairEvent pairEvent) {
	   String sesName = pairEvent.getSessionName();
		QueueWorker queue = null;

		// Lookup or create under the table lock; the add happens outside it, so other sessions are
		// not held up.
		synchronized (eventQueues) {
			queue = eventQueues.get(sesName);
			if (queue == null) {
				Log.debug(this, "putOnQueue", "There is no QueueWorker for "
						+ sesName + ". Creating a new one.");
				queue = new QueueWorker(sesName);
				eventQueues.put(sesName, queue);
			}
		}
		queue.add(pairEvent);
	}

	/**
	 * Processes the pair events queued for one session.
	 */
	protected class QueueWorker implements Work {
		/**
		 * isInPool keeps at most one run of this worker scheduled.
		 */
		private PriorityEventQueue queue = new PriorityEventQueue();
		private final String sessionName;
		private AtomicBoolean isInPool = new AtomicBoolean(false);

		/**
		 * Time that check was last done.
		 */
		private long lastLockCheck = 0;

		/**
		 * Boolean indicating whether the lock was open last time we checked our
		 * session's lock.
		 */
		private boolean wasLockOpenLastTime = true;

		public QueueWorker(String sessionName) {
			this.sessionName = sessionName;
		}

		public boolean add(PairEvent pairEvent) {
			synchronized (queue) {
				queue.add(pairEvent);
				// Only the add that flips isInPool schedules a run; work() reschedules while
				// events remain.
				if (isInPool.compareAndSet(false, true)) {
					putInThreadPool();
				}
			}
			Log.exit(this, "add", "Session: " + sessionName + ", Events on Queue: total =  " + queue.size() + " suspend = "
						+ queue.suspendSize());		    
			return true;
		}

		public void work() {
			try {
				processWork();
			} catch (RuntimeException e) {
				Log.exception(this, "work", e);
			}
			// The emptiness check and isInPool reset use the same queue lock as add(). An event
			// added meanwhile is either seen here or schedules a new run.
			synchronized (queue) {
				if (queue.isEmpty()) {
					// we are done with this queue
					synchronized (eventQueues) {
						Log.debug(this, "work", "No more events for " + sessionName + " on queue. Removing queue.");
						// The next event for this session then creates a new worker.
						eventQueues.remove(sessionName);
					}
					isInPool.set(false);
				} else {
					putInThreadPool();
				}
			}
		}

		private void processWork() {
		    final String METHOD = "processWork";
			// need to lock the queue here so we get the current state of the
			// session
			StateMgr statemgr;
			Collection<PairEvent> eventsToProcess;
			synchronized (queue) {
				if (queue.isEmpty()) {
					Log.trace(this, METHOD,
							"No PairEvent was found on the queue.");
                    return;
				}

				// Looked up on every run. With no StateMgr the events are discarded, and clear()
				// zeroes their counts.
				statemgr = getSessionStateMgr(sessionName);
				if (statemgr == null) {
					Log
							.trace(this, METHOD, "No StateMgr for "
									+ sessionName);
					queue.clear();
					return;
				}

				// If the lock is closed the events stay on the queue;
				// if it is open they are processed.
				if (!isLockOpen(statemgr)) {
					// Nothing is removed; the events stay queued, and work() reschedules because
					// the queue is not empty.
					Log
							.trace(this, METHOD,
									"Could not get the lock yet. Putting the PairEvent back at the front of the queue.");
					return;
				}

			// -1: the session has no status
			if (statemgr.getStatus() == -1) 
			{
			    // A status of -1 discards every queued event for the session.
			    Log.trace(this, METHOD, "status = NO_STATUS for " + sessionName );
			    queue.clear();
			    return;
			}
			    
			// Drained under the queue lock, while changePairStates runs after the lock is released
			// so new events can still be added.
			eventsToProcess = queue.drain();
			}


			Log.trace(this, METHOD, "Dispatching " + eventsToProcess +  " events"); 
			statemgr.changePairStates(eventsToProcess);
		}

		private void putInThreadPool() {
			try {
				ThreadService ts = ThreadService.getThreadService("CSMSEC");
				ts.addWork(this);
			} catch (ThreadServiceNotFoundException e) {
				// unexpected don't bother translating
				Log.exception(this, "putInThreadPool", e);
				throw e;
			}
		}

		/**
		 * 
		 * PRE-CONDITION: whatever is calling this method holds the queue
		 * lock
		 * 
		 * Checks the open or closed state of the Lock for the given session.
		 * 
		 * @param sm the state manager of the session
		 * @return - true if the lock is open, false if the lock is closed.
		 */
		private boolean isLockOpen(StateMgr sm) {
			// If the last check found the lock closed less than 2000 ms ago, this sleeps a full
			// 2000 ms. Example: a closed check at t=0 and a call at t=500 sleeps until t=2500. The
			// caller holds the queue lock, so adds for this session wait during the sleep.
			long currentTime = System.currentTimeMillis();

			// If the lock was closed at the last check and that check was
			// less than 2 seconds ago, wait before testing the lock again.

			if (!wasLockOpenLastTime && (currentTime - lastLockCheck) < 2000) {
				Log
						.trace(this, "isLockOpen",
								"The lock for "
										+ sessionName
										+ " was less than 2 seconds ago. Going to wait a bit.");
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					//ignore
				}
			}

			lastLockCheck = System.currentTimeMillis();
			// Stored for the next call's backoff decision.
			return wasLockOpenLastTime = !sm.getSessionLock().isLocked();
		}
	}

  /**
   * Checks to see if we are processing updates to the objects in CSM. This will only be true if
   * the server is a stand alone instance or the server is the HA primary HMC. All other HA HMCs
   * will return false.
   * 
   * @return boolean - true if the server is a stand alone instance or the current HMC.
   */
  public boolean isProcessingUpdates() {
    return CSM.getHaManager().canLocalProcessUpdates();
  }

	/**
	 * Public so a subclass can replace the StateMgr lookup.
	 */
	public StateMgr getSessionStateMgr(String session) {
		return StateMgr.getStateMgr(session);
	}

	/**
	 * Protected so a subclass can replace the repository lookup.
	 */
	protected Collection<PairLocal> findPairs(String source, String target) 
	{ 
	   return Repository.pair.findPairs(source, target);
	}
}
