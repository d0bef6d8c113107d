/*
 * Polls hardware for the current state of copy pairs and turns differences from the stored state
 * into pair state change events. Each run of executeTask builds a PollingMap grouped by source
 * box. It gives each box's PairDeviceContainer to its own QueryThreadWorker on the CSMSEC thread
 * pool and then waits on every worker. A worker queries its box, re-queries pairs whose
 * out-of-sync counts are flagged invalid, compares states, records out-of-sync counts in the
 * repository and posts one bulk event. Workers stay in the workers list after a run so the next
 * run can check whether listeners have finished with their events before polling again.
 */
package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeIdentification;
import com.ibm.csm.common.hw.base.ess.ESSPITRelationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.events.PairStateChangeBulkEvent;
import com.ibm.csm.common.hw.events.PairStateChangeEvent;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.WorkerThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class PairStatePollingTask<S extends VolumeIdentification, T extends VolumeIdentification> extends PollingTask {
    public PairStatePollingTask(String threadName, int defaultPollingTimerSecs, String propertyName) {
        super(threadName, defaultPollingTimerSecs, propertyName);
    }

    /**
     * Holds the workers of the last run; executeTask drops a worker only once every event it
     * created has been processed.
     */
    List<QueryThreadWorker> workers = new ArrayList<QueryThreadWorker> ();

    @Override
    protected final void executeTask() {
        // Skip this poll while pair state change events from the previous poll are still waiting
        // to be processed by the listeners; otherwise the queue would keep growing.
        Iterator<QueryThreadWorker> threadWorkers = workers.iterator();
        while (threadWorkers.hasNext()) {
            QueryThreadWorker w = threadWorkers.next();
            if (!w.isPreviousWorkDone()) {
                Log.trace(this, "executeTask", "Some of the old work has not yet been processed by PairStateChangedListeners.");
                // Don't resubmit the work until the current work is finished.
                return;
            }
            // Reached only when this worker's events are all processed. If a later worker is still
            // busy, the earlier ones stay removed and only the busy ones are checked again on the
            // next run.
            threadWorkers.remove();
        }
        PollingMap<S, T> deviceMap = buildPollingMap();
        ThreadService threadPool = ThreadService.getThreadService("CSMSEC", RMLog.log);
        for (PairDeviceContainer<S, T> container : deviceMap.values()) {
            QueryThreadWorker worker = new QueryThreadWorker(container);
            workers.add(worker);
            threadPool.addWork(worker);
        }
        for (QueryThreadWorker worker : workers) {
            // Waits on each worker in turn before executeTask returns. The events they posted may
            // still be pending with listeners, which the check at the top of the next run covers.
            worker.waitForComplete();
        }
    }

    protected abstract PollingMap<S, T> buildPollingMap();

    /**
     * The result's relationship array must line up index by index with theSources and theTargets,
     * since the worker reads states, results and relationships by the same index. A null result
     * makes the worker log an error and skip the box.
     */
    protected abstract RelationshipResult queryRelationships(String sourceBoxName, S[] theSources, T[] theTargets);

    /**
     * Returning false for the stored state and the state just read raises an event for that pair.
     */
    protected abstract boolean isIdenticalStates(String previousState, String currentState);

    /**
     * Lets a subclass raise an event for a pair even when isIdenticalStates returned true.
     */
    protected abstract boolean extraEventCheck(Relationship<S, T> relationship);

    private class QueryThreadWorker extends WorkerThread {
        private final PairDeviceContainer<S, T> pairs;
        private final List<PairStateChangeEvent> pairEvents;
        private static final int MAX_REQUERY_OOS = 5;

        QueryThreadWorker(PairDeviceContainer<S, T> pairContainer) {
            this.pairs = pairContainer;
            // A synchronized list, since it is filled on a pool thread and pruned later from the
            // polling thread.
            pairEvents = Collections.synchronizedList(new ArrayList<PairStateChangeEvent>(pairs.size()));
        }

        /**
         * Prunes events whose processing is complete and returns true only when none remain. For
         * example, 3 events with 2 complete leaves 1 and returns false.
         */
        public boolean isPreviousWorkDone() {
            removeCompletedWork();
            if (pairEvents.isEmpty()) {
                return true;
            }
            Log.trace(this, "isPreviousWorkDone", "Some events not draned from the PairStateChangeListner's queue. " + pairEvents.size());
            return false;
        }

        private void removeCompletedWork() {
            Iterator<PairStateChangeEvent> events = pairEvents.iterator();
            while (events.hasNext()) {
                PairStateChangeEvent event = events.next();
                if (event.isProcessingComplete()) {
                    events.remove();
                }
            }
        }

        /**
         * Logs any exception from the poll instead of letting it reach the thread pool; events
         * already added stay in the list.
         */
        public final void performWork() {
            try {
                _performWork();
            } catch (Exception e) {
                Log.exception(this, "performWork", e);
            }
        }

        private final void _performWork() {
            final String METHOD = "_performWork";
            S[] sourceVolumes = pairs.getSourceVolumes();
            T[] targetVolumes = pairs.getTargetVolumes();
            String[] pairStates = pairs.getPairStates();
            RelationshipResult queryResult = queryRelationships(pairs.getSourceBoxName(), sourceVolumes, targetVolumes);
            if(queryResult == null) {
                Log.error(this, "_performWork", "The query relationship result was null for the device " + pairs.getSourceBoxName());
                return;
            }
            // A result type of 0 counts as success for the whole query. Otherwise the per-pair
            // results are checked below.
            boolean querySuccessful = (queryResult.getResultType() == 0);
            RelationshipResult[] theResults = queryResult.getTheResults();
            Relationship<S, T>[] hwPairs = queryResult.getTheRelationships();
            if(hwPairs == null) {
                Log.error(this, METHOD, "The relationship array was null for the device " + pairs.getSourceBoxName() + ": queryResult=" + queryResult.toString());
                return;
            }

            // Requery pairs whose out-of-sync track counts are reported as invalid
            boolean isOOSValid = false;
            // Up to five rounds run. A round that finds no flagged pair gets null back and ends
            // the loop as valid. Otherwise the matching relationships are replaced with the
            // requeried ones and the next round checks them again.
            for (int i = 0; i < MAX_REQUERY_OOS; i++) {
                RelationshipResult relResult = requeryRelationships(hwPairs);
                if (relResult == null) {
                    isOOSValid = true;
                    break;
                } else {
                    updateRelationships(relResult, hwPairs);
                }
            }

            // If all five rounds still got a result, the box gets no events and no out-of-sync
            // updates this poll.
            if (!isOOSValid) {
                Log.trace(this, METHOD, "1 or more of the pair's OOS is invalid");
                return;
            }

            // One timestamp is used for every pair, so all out-of-sync samples from this poll
            // share the same time.
            long timestamp = System.currentTimeMillis();
            int arrLen = sourceVolumes.length;
            for (int i = 0; i < arrLen; i++) {
                // Per-pair results are read only when the whole query failed. For example, with an
                // overall type that is not 0, pair 2 with a type that is not 0 is logged and
                // skipped, while a pair whose own type is 0 is still processed.
                if (!querySuccessful && theResults[i].getResultType() != 0) {
                    Log.error(this, "_performWork", "Query failed for relationship: source=" + hwPairs[i].getSource().getElementID() + ", target=" +
                                    hwPairs[i].getTarget().getElementID() + ", rc=" + theResults[i].getCommandReturnCode() + ", sense=" +
                                    theResults[i].getStringReturnCode() + ", result=" + theResults[i]);
                } else {
                    if (!isIdenticalStates(pairStates[i], hwPairs[i].getPairState()) ||
                        (extraEventCheck(hwPairs[i]))) {
                        hwPairs[i].setPollerGeneratedStateChange(true);
                        PairStateChangeEvent pairEvent = new PairStateChangeEvent(3, hwPairs[i]);
                        pairEvents.add(pairEvent);
                    }
                    // Guarded per pair, so one repository failure does not stop the remaining
                    // pairs or the event posting.
                    try {
                        Collection<PairLocal> repositoryPairs = findPairsFor(sourceVolumes[i].getElementID(), targetVolumes[i].getElementID());
                        updateOOSCounts(repositoryPairs, hwPairs[i], timestamp);
                    } catch (Throwable t) {
                        Log.exception(this, "_performWork", t);
                    }
                }
            }

            // All of this box's events go out in one bulk event; the list is kept afterwards for
            // isPreviousWorkDone.
            int eventSize = pairEvents.size();
            if (eventSize > 0) {
                PairStateChangeBulkEvent pairBulkEvent = new PairStateChangeBulkEvent(
                                pairEvents.toArray(new PairStateChangeEvent[pairEvents.size()]));
                Log.debug(this, "_performWork", pairBulkEvent.toString());
                EventService.postEvent(pairBulkEvent);
            }

        }

        protected Collection<PairLocal> findPairsFor(String sourceID, String targetID) {
            ArrayList<PairLocal> allPairs = new ArrayList<PairLocal>();
            allPairs.addAll(Repository.pair.findPairs(sourceID, targetID));
            return allPairs;
        }

        protected void updateOOSCounts(Collection<PairLocal> pairs, Relationship<?, ?> rel, long timestamp) {
            for (PairLocal pair : pairs) {
                // Pairs in the Defined state, in any letter case, get no out-of-sync sample.
                if ("Defined".equalsIgnoreCase(pair.getState())) {
                    continue;
                }
                pair.addOutOfSyncCount(rel.getNumberOutOfSync(), timestamp);
            }

        }

        /**
         * Gathers only ESS point-in-time relationships flagged with invalid out-of-sync tracks and
         * queries them again through queryFCRelationships. Returns null when none are flagged or
         * when that query returns null.
         */
        private RelationshipResult requeryRelationships (Relationship<S, T>[] hwPairs) {
            final String METHOD = "requeryRetionships";

            ArrayList<ESSVolumeIdentification> essSourceVolumes = new ArrayList<>();
            ArrayList<ESSVolumeIdentification> essTargetVolumes = new ArrayList<>();

            for (Relationship<S, T> rel  : hwPairs) {
                 if (rel instanceof ESSPITRelationship) {
                     ESSPITRelationship essPITRel = (ESSPITRelationship)rel;
                    if (essPITRel.isOOSTracksInvalid()) {
                        essSourceVolumes.add(essPITRel.getSource());
                        essTargetVolumes.add(essPITRel.getTarget());
                        }
                    }
                }

            ESSVolumeIdentification[] sourceVolumes = null;
            ESSVolumeIdentification[] targetVolumes = null;
            RelationshipResult relResult = null;

            if (!essSourceVolumes.isEmpty()) {
                sourceVolumes = essSourceVolumes.toArray(new ESSVolumeIdentification[essSourceVolumes.size()]);
                targetVolumes = essTargetVolumes.toArray(new ESSVolumeIdentification[essTargetVolumes.size()]);
                 // All flagged pairs go in one call addressed to the first source's box.
                 relResult = (CSM.getEssHwMgr()).queryFCRelationships(sourceVolumes[0].getBoxName(), sourceVolumes, targetVolumes);
                if(relResult == null) {
                      Log.error(this, METHOD, "The query relationship result was null for the device " + pairs.getSourceBoxName());
                  }
              }
            return relResult;
        }

        /**
         * Overwrites, in place, each hwPairs entry whose source and target both equal those of a
         * requeried relationship, so the caller's array sees the new values. Requeried
         * relationships with no match are ignored.
         */
        private void updateRelationships(RelationshipResult requeryRelationshipResult, Relationship<?, ?>[] hwPairs) {
            Relationship<?, ?>[] requeryRel = requeryRelationshipResult.getTheRelationships();
            for (Relationship<?, ?> rel : requeryRel) {
                for (int i = 0; i < hwPairs.length; i++) {
                    if (hwPairs[i].getSource().equals(rel.getSource()) && hwPairs[i].getTarget().equals(rel.getTarget())) {
                        hwPairs[i] = rel;
                        break;
                    }
                }
            }
        }
    }
}
