package com.ibm.csm.server.session.policy.actions;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSPITRelationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.policy.status.WaitingForCopyThresholdMessage;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.ESSMMDriver;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.thread.SchedulerService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * OOSDrainedPolling periodically queries the pairs of a sequence to see whether they are still out of synch.
 * When all pairs of the ESSMM drivers have drained their out of synch tracks, the OOS drain complete event
 * is fired to continue the state machine. Polling also stops when the session has no state manager, the
 * sequence is invalid, or the session and all its pairs are defined.
 */
public class OOSDrainedPolling extends ThreadAction {
    private static final String ACTION_NAME = "OosDrainedPolling";
    /**
     * Delay in milliseconds between polls, here 15 seconds.
     */
    private static final long DEFAULT_WAIT_TIME = 15000L;
    private static final int MAX_REQUERY_OOS = 5;

    public static enum ExitReason {
        NO_STATE_MGR,
        INVALID_SEQUENCE,
        ALL_DRAINED
    }

    /**
     * Set just before poll() stops. It stays null while polling continues, and also when polling
     * stops because the session and all its pairs are Defined.
     */
    public ExitReason exitReason = null;
    
    private WaitingForCopyThresholdMessage thresholdMessage = null;
    
    private int attempt = 0;
    
    /**
     * Runs at the specified wait time once it is scheduled. This is in fact the "polling" action.
     * @param sessionName Session Name the polling action is associated with.
     * @param sequenceName  Sequence Name the polling action is associated with.
     */
    public OOSDrainedPolling(String sessionName, String sequenceName) {
        // Call superclass to do thread action construction
        super(sessionName, sequenceName, ACTION_NAME + ":" + sessionName + ":" + sequenceName);
        // The action name joins session and sequence, so only one poller per session and sequence
        // can be registered as running. A duplicate is built but never added to the thread
        // service.
        final String METHOD = "OOSDrainedPolling";
        Log.trace(this, METHOD, ACTION_NAME + ":" + sessionName + ":" + sequenceName);
    }

    @Override
    public void work() {
        final String METHOD = "work";
        // Counts the runs of this instance and is used only in log output.
        attempt++;
        Log.entry(this, METHOD, "Polling for OOS drained complete on session " + getSessionName() + " and sequence " + getSequenceName() + " [attempt=" + attempt + "]");

        // poll to query on state of OOS drain
        boolean continueToPoll = poll();
        
        if (continueToPoll) {
            // If all sequences did not reach the copy threshold, then wait for the time interval, to query the
            // volume state changes again.
            SchedulerService ss = getSchedulerService();         
            // Reschedules this same instance 15 seconds later, so attempt and the posted message
            // carry over between runs.
            ss.schedule(this, new Date(System.currentTimeMillis() + DEFAULT_WAIT_TIME));
            Log.exit(this, METHOD, "Still more OOS on session " + getSessionName() + " and sequence " + getSequenceName());
            return;
        }

        // Only reached when polling stops, whether for an exit reason or for the Defined case.
        removeMessages();
        Log.exit(this, METHOD, "completed polling for oos drain complete on session " + getSessionName() + " and sequence " + getSequenceName());
    }

	private boolean poll() {
        final String METHOD = "poll";
        final boolean KEEP_POLLING = true;
        final boolean STOP_POLLING = false;
                
        StateMgr sm = this.getStateMgr();
        if (sm == null) 
        {
            Log.trace(this,  METHOD, "SESSION HAD NO STATEMGR!!!!");
            this.exitReason = ExitReason.NO_STATE_MGR;
            return STOP_POLLING;
        }
    
        SequenceInfo seq = sm.getSequenceInfo(getSequenceName());
        if (seq == null) 
        {
            Log.trace(this,  METHOD, "INVALID SEQUENCE");
            this.exitReason = ExitReason.INVALID_SEQUENCE;
            return STOP_POLLING;
        }
        
        // post the copy threshold message only once
        postMessages();
        
        
        boolean seqDir = seq.getSeqDirection();
        Collection<DriverLocal> driverCollection = findDrivers();
        int totalPairs = 0;
        int totalComplete = 0;
        int totalDefined = 0;


        for (DriverLocal dl : driverCollection) {
            // Drivers whose control class is not ESSMM add nothing to the totals.
            if (!dl.getControlClass().equals("ESSMM")) {
                // only ESSMM drivers are polled
                continue;
            }
            try {
                Hashtable<PairExtended, Relationship> hwPairsHash = queryDriver(dl, seqDir);
                totalPairs += hwPairsHash.size();
                // Check if OOS is valid for all pairs.
                boolean OOSisValid = Boolean.FALSE; 
                
                // The loop will run the requery to get updated information on the pair's underlying tracks, out of synch tracks.
                for (int i = 0; i < MAX_REQUERY_OOS; ++i) {
                    RelationshipResult relResult = requeryRelationships(hwPairsHash);
                    // If there is nothing to requery, the OOS is taken as valid; if the requery failed, it is not.
                    if (relResult == null) {
                        OOSisValid = !hasInvalidOOSTracks(hwPairsHash);
                        break;
                    }
                    // Update the pairs with the requeried relationships
                    updateRelationships(relResult, hwPairsHash);                    
                }
                // If the OOS is invalid for one pair, then return 
                if (OOSisValid == Boolean.FALSE) {
                    Log.trace(this, METHOD, "1 or more of the pair's OOS is invalid");
                    // Returns before the remaining drivers are queried, so their pairs are not
                    // counted on this run.
                    return KEEP_POLLING;
                }
                for (Relationship hwPair : hwPairsHash.values()) {
                    if (isPairStillOutOfSynch(hwPair)) {
                        Log.trace(this, METHOD, "pair with source " + hwPair.getSource().toString() + " and target " + hwPair.getTarget().toString() + " has not drained its oos");
                        // One pair still draining ends this poll, and the remaining pairs are not
                        // examined.
                        return KEEP_POLLING;
                    }
                    else if (isPairInSynch(hwPair)) {
                    	totalComplete++;
                    	Log.trace(this, METHOD, "pair with source " + hwPair.getSource().toString() + " and target " + hwPair.getTarget().toString() + " state is " + hwPair.getPairState());
                    }
                    else {
                    	if (hwPair.isPairState("Defined"))
                    		totalDefined++;
                    	Log.trace(this, METHOD, "pair with source " + hwPair.getSource().toString() + " and target " + hwPair.getTarget().toString() + " state is " + hwPair.getPairState());
                    }
                }
            }
            catch (Retry e) {
                Log.exception(this, METHOD, e);
                return KEEP_POLLING;
            }
        }

        // If no ESSMM driver returned any pair, both totals are zero and the drain complete event
        // still fires. Otherwise every pair must be SYNCHRONIZING or DUPLEX with no out of synch
        // tracks.
        if (totalPairs == totalComplete) {
            // all pairs are synchronizing.. send event to have the state change.. this assumes there is a state change listening for this event       
            sm.processEvent(new StateChangeEvent(getSequenceName() + "_OOS_DRAIN_COMPLETE"));
            this.exitReason = ExitReason.ALL_DRAINED;
            return STOP_POLLING;
		} else if (totalDefined == totalPairs) {
			// Stops without firing the event and leaves exitReason null.
			if (sm.getState().equals("Defined")) {
				Log.trace(this, METHOD, "Detected that the session is defined and all the pairs are defined, so stop polling.");
				return STOP_POLLING;
			} 
			return KEEP_POLLING;
        } else {        	        	
            return KEEP_POLLING;
        }
    }
	private boolean hasInvalidOOSTracks(Hashtable<PairExtended, Relationship> hwPairsHash) {
		for (Relationship rel : hwPairsHash.values()) {
			if (rel instanceof ESSPITRelationship && ((ESSPITRelationship) rel).isOOSTracksInvalid()) {
				return true;
			}
		}
		return false;
	}
	private boolean isPairStillOutOfSynch(Relationship hwPair) {
		// A Defined pair never counts as draining, whatever its out of synch count.
		return hwPair.getNumberOutOfSync() > 0 && !hwPair.isPairState("Defined");
	}
	private boolean isPairInSynch(Relationship hwPair) {
		// A count of zero or less in either state counts as drained.
		return hwPair.getNumberOutOfSync() <= 0 && ( hwPair.isPairState("SYNCHRONIZING") || hwPair.isPairState("DUPLEX") ) ;
	}

	/**
	 * Posts the copy threshold status message if this action has not posted it yet.
	 */
	protected void postMessages () {
        // Held for the life of the action, so the message is posted on the first poll that finds a
        // valid sequence and is kept across reschedules.
        if (thresholdMessage == null) {
            thresholdMessage = new WaitingForCopyThresholdMessage(getSequenceName(), 100);
            this.getStateMgr().addStatusMessage(thresholdMessage);            
        }
    }
	
	/**
	 * Removes this action from the running actions and removes the status message posted by it,
	 * if it is still the one held under the sequence name.
	 */
	protected void removeMessages() {
        
        // Frees the action name first, so a new poller for this session and sequence can be
        // registered.
        this.removeAsRunningAction();
        
        StateMgr sm = this.getStateMgr();
        // The identity check leaves in place a message that another action has since posted under
        // the same sequence name.
        if (thresholdMessage != null && sm != null && 
                sm.getStatusMessage(getSequenceName()) == thresholdMessage) {
            sm.removeStatusMessage(thresholdMessage);
        }
	}
    private Hashtable<PairExtended, Relationship> queryDriver(DriverLocal dl, boolean seqDir) throws Retry 
    {
        final String METHOD = "queryDriver";
        Log.trace(this, METHOD, dl.getDriverName());
        
        Collection<PairLocal> pairLocalCollection = findPairs(dl);
        Collection<PairExtended> pairCollection = convertToPairExtended(pairLocalCollection);
        ESSMMDriver cc = (ESSMMDriver)dl.getCgInfo();
        
        Hashtable<PairExtended, Relationship> hwPairsHash;
        Hashtable<PairExtended, Relationship> hwPairsHashIssuedToTarget = null;
        // Any exception from the source side query becomes Retry, so work() reschedules instead of
        // stopping.
        try {
            hwPairsHash = cc.hwQueryPairs(true, seqDir, pairCollection);
            
        } catch (Exception e) {
            // if anything goes wrong here, the polling will need to retry again later - at next polling interval
            throw new Retry();
        }        

        // If we didn't get a valid response for all pairs, retry later.
        Set<PairExtended> hwPairsSet = hwPairsHash.keySet();
        // If any pair is missing from the reply, the whole poll retries at the next interval.
        if (pairCollection.size() != hwPairsSet.size()) 
        { 
            throw new Retry();
        }        

        // If a pair is Defined on the source side, use the state returned by a query issued to the target side.
        for (PairExtended pe : hwPairsSet) {
            Relationship hwPair = hwPairsHash.get(pe);
            if (hwPair.getPairState().equals("Defined")) {
                // The target side is queried at most once per call, and only when some pair is
                // Defined.
                if (hwPairsHashIssuedToTarget == null) {
                    // issue the query to the target also - to test if the target matches the source
                    try {
                        hwPairsHashIssuedToTarget = cc.hwQueryPairs(false, seqDir, pairCollection);
                    } catch (Exception e) {
                        // if anything goes wrong here, the polling will need to retry again later - at next polling interval
                        throw new Retry();
                    }
                }
                if (hwPairsHashIssuedToTarget != null) {
                    Relationship tgtHwPair = hwPairsHashIssuedToTarget.get(pe);
                    if (tgtHwPair != null) {
                        // use the state from the query that was issued to the target side for this specific pair -- if returned
                        hwPairsHash.put(pe, tgtHwPair);
                    }
                }
            }
        }
        
        return hwPairsHash;
    }

    // This an internal exception created to force a retry -- thrown on a failed query or an incomplete response
    private static class Retry extends Exception {
        private static final long serialVersionUID = 1L;
    }
    
    /**
     * Get all drivers for the active sequence.
     * @return
     */
    protected Collection<DriverLocal> findDrivers() {
        return Repository.driver.findDriversBySequence(getSequenceName(), getSessionName());
    }
    
    /**
     * Get the pairs to check oos synch status upon.
     * 
     * @param dl The driver for the volume pairs.
     * @return
     */
    protected Collection<PairLocal> findPairs(DriverLocal dl) {
        return Repository.pair.findPairsByDriver(dl.getDriverName(), getSessionName(), dl.getSequenceName());
    }
    /**
     * Returns the scheduler service used by this action.
     * @return SchedulerService for this action to schedule itself.
     */
    protected SchedulerService getSchedulerService() {
        return SchedulerService.getScheduler("CSMSRV");    
    }

    private Collection<PairExtended> convertToPairExtended(Collection<PairLocal> pairLocalCollection) {
        Collection<PairExtended> pairCollection = new ArrayList<PairExtended>();

        for (PairLocal p : pairLocalCollection) {
            pairCollection.add(new PairExtended(p));
        }
        
        return pairCollection;
    }
    
    /**
     * Requery the relationship's tracks on the hardware to have the latest information on it's underlying tracks for OOS.
     * 
     * @param hwPairsHash forwarded here to get the query relationship information about the real time pair's state
     * @return the requery result, or null if no pair has invalid OOS tracks or the query returned nothing
     */
    private RelationshipResult requeryRelationships(Hashtable<PairExtended, Relationship> hwPairsHash) {
        final String METHOD = "requeryRelationships";
        Set<PairExtended> pairs = hwPairsHash.keySet();
        ArrayList<ESSVolumeIdentification> essSourceVolumes = new ArrayList<ESSVolumeIdentification>();
        ArrayList<ESSVolumeIdentification> essTargetVolumes = new ArrayList<ESSVolumeIdentification>();
        for (PairExtended pair : pairs) {
            Relationship<?, ?> rel = hwPairsHash.get(pair);
            
            // only ESS point in time relationships are requeried
            if (rel instanceof ESSPITRelationship) {
                // check the OOS field.
                ESSPITRelationship essPITRel = (ESSPITRelationship)rel;
                if (essPITRel.isOOSTracksInvalid()) {
                    essSourceVolumes.add(essPITRel.getSource());
                    essTargetVolumes.add(essPITRel.getTarget());  
                }
            }
        }
        
        RelationshipResult relResult = null;
        if (!essSourceVolumes.isEmpty()) {
            // The source and target arrays stay index aligned because both lists were filled
            // together. The whole batch is queried against the box of the first source volume.
            ESSVolumeIdentification[] sourceVolumes = essSourceVolumes.toArray(new ESSVolumeIdentification[essSourceVolumes.size()]);
            ESSVolumeIdentification[] targetVolumes = essTargetVolumes.toArray(new ESSVolumeIdentification[essTargetVolumes.size()]);
            // query the hardware subsystem for the relationship array.
            relResult = 
                CSM.getEssHwMgr().queryFCRelationships(sourceVolumes[0].getBoxName(), sourceVolumes, targetVolumes);
                        
            if (relResult == null) {
                Log.error(this, METHOD, "The query relationship result was null for the device " + sourceVolumes[0].getBoxName());
            }
        }
        return relResult;
    }
    
    /**
     * @param requeryRelationshipResult The result of the requery relationship on the pairs
     * @param hwPairsHash This is to be updated with the relationship object that contains the information about the pair, example the pair's state, out of synch tracks, etc
     * the hwPairsHash will then be compared to see if all pairs have their state set to Synch
     */
    private void updateRelationships(RelationshipResult requeryRelationshipResult, Hashtable<PairExtended, Relationship> hwPairsHash) {
        Relationship<?, ?>[] requeryRel = requeryRelationshipResult.getTheRelationships();
        // input the queried relationship into the original array.
        for (Relationship<?, ?> rel : requeryRel) {
            // scan through the hwPairs array to replace the old Relationship with the latest one.
            for (Map.Entry<PairExtended, Relationship> entry : hwPairsHash.entrySet()) {
                Relationship<?, ?> hwPair = entry.getValue();
                // Matches on both source and target. Only the first matching entry is replaced,
                // and a requeried relationship with no match is dropped.
                if (hwPair.getSource().equals(rel.getSource()) && hwPair.getTarget().equals(rel.getTarget())) {
                    entry.setValue(rel);
                    break;
                }
            }
        }
    }
}
