package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.ESSContinuousPairStateLogic;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.driver.mm.FreezeEventPriorityComparator;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Driver for Metro Mirror pairs on ESS hardware.
 */
public class ESSMMDriver extends ESSBaseDriver implements MMInterface
{
	/**
	 * This method is the main entry point to the driver when the hardware sends an event 
	 * that is relevant to the state of a pair.  It will determine how the pair event should 
	 * be processed and submit it for processing. 
	 * 
	 * @param pairs  A Collection of PairEvent objects indicating the state and relationship 
	 *               object for a pair.
	 * @param listener  A callback to notify the session state machine that a state change 
	 *                  event has occurred for the driver.
	 */
	public void changePairStates(Collection<PairEvent> pairs, StateChangeEventListener listener)
	{
		String METHOD = "changePairStates";
		entry(this, METHOD, sessionName);
		// The direction is read once and used for every hardware query in this batch.
		boolean direction = getSequenceDirection();
		HashMap<PairExtended, PairEvent> allPairsToProcessPairSourceEventMap = new HashMap<PairExtended, PairEvent>();
		HashMap<PairExtended, PairEvent> pairsToRequeryMap = new HashMap<PairExtended, PairEvent>();
		HashMap<PairExtended, PairEvent> possibleFailoverEvents = new HashMap<PairExtended, PairEvent>();
		HashMap<PairExtended, PairEvent> externalFailbackPairs = new HashMap<PairExtended, PairEvent>();
		HashMap<PairExtended, PairEvent> externalHSSuspendedPairs = new HashMap<PairExtended, PairEvent>();
		
		Collection<PairExtended>  pairsForMsg = new ArrayList<PairExtended>();
		boolean pairError = false;
		
		trace(this, METHOD, buildTraceString(pairs));  
         
        // For a sequence that does not participate, the whole batch is ignored and the listener is
        // never called.
        if (!getStateMgr().isSequenceParticipating(sequenceName)) 
        {
        	exit(this, METHOD, "role pair is not a participating sequence so will not process the event for the pairs");  
        	return;
        }
        
        Date cmdDate = new Date();
        // build up lists of pairs to process, requery if necessary and queries for secondary at the target
        
        for (PairEvent pairEvent : pairs)
		{  
        	// Get updated info from the DB, the local copy of the pair might be out of date
        	// as the previous pair state changed event may have just been processed and
        	// information saved to the state repository
        	
			PairLocal pLatest = pairEvent.getPair();
			// Each pair ends up either in the source map or in the failover map, never both. A
			// suspend seen while HyperSwap is disconnected is tracked separately as well.
			pLatest = findPairFromRepository(pLatest.getSourceID(), pLatest.getTargetID(), pLatest.getSessionName());
        	
			// The event is rebuilt so that everything downstream carries the freshly read pair and
			// not the one it arrived with.
			pairEvent = new PairEvent(pLatest, pairEvent.getRelationship(), pairEvent.getEvent());
			PairExtended pEx = new PairExtended(pLatest);
			
			String pairTracePrefix = getPairTracePrefix(pEx);
			
			if (eventShouldBeProcessedAsSource(pairEvent)) 
			{
			    allPairsToProcessPairSourceEventMap.put(pEx, pairEvent);
				
				if (doesSourceNeedToBeQueried(pairEvent)) 
				{
					trace(this, METHOD, pairTracePrefix + " adding to requery list."); 
					pairsToRequeryMap.put(pEx, pairEvent);
				}

				if (isPossibleExternalFailbackInPairDirection(pairEvent)) 
				{
					trace(this, METHOD, pairTracePrefix + " possible external failback in pair direction"); 
					externalFailbackPairs.put(pEx, pairEvent);
				}
			} 
			else if (eventShouldBeProcessedAsTarget(pairEvent)) 
			{
			    possibleFailoverEvents.put(pEx, pairEvent);
			}
			
			// checks if a suspend event occurred while hyperswap is enabled but disconnected from IOS
			if(suspendEventAfterIOSDisconnectedAndHSEnabled(pairEvent)) 
			{   
				trace(this, METHOD, "adding pairs to externalHSSuspendedPairs"+pairEvent.getPair());
			    externalHSSuspendedPairs.put(pEx, pairEvent);
			}
		}

        // now process the pairsToRequeryMap and see if we need to requery for anything
        
        HashMap<PairExtended, PairEvent> pairsToQueryAtTarget = new HashMap<PairExtended, PairEvent>();
        HashMap<PairExtended, PairEvent> pairsToReRequeryMap = new HashMap<PairExtended, PairEvent>();
        
        RequeryMapHolder reQueryMaps;
        // Pairs whose requery returns a null relationship are tried once more below before they
        // are given up on.
        reQueryMaps  = reQueryRelationships(pairsToRequeryMap, pairsToQueryAtTarget, direction);
        pairsToReRequeryMap = reQueryMaps.getPairsWithNullRelationship();
        pairsToQueryAtTarget.putAll(reQueryMaps.getpairsToQueryAtTarget());
        
        if (!pairsToReRequeryMap.isEmpty()) 
        {
        	trace(this, METHOD, "last ditch effort to re-query for pairs with a null relationship. Map size "+ pairsToReRequeryMap.size() );
        	reQueryMaps = reQueryRelationships(pairsToReRequeryMap, pairsToQueryAtTarget, direction);
        	pairsToReRequeryMap = reQueryMaps.getPairsWithNullRelationship();
        	pairsToQueryAtTarget.putAll(reQueryMaps.getpairsToQueryAtTarget());
        	
            for (PairExtended pEx : pairsToReRequeryMap.keySet())
            {
            	trace(this, METHOD, "Relationship was null, the pair queried for this session may be invalid.. Removing pair " 
            			+ pEx.getCopysetID() + " result from all maps!"); 
            	// Pairs whose relationship is still null after two queries are dropped from every
            	// map that drives later queries and state changes.
            	removePairFromMap( possibleFailoverEvents, pEx);
            	removePairFromMap( externalFailbackPairs, pEx);
            	removePairFromMap( allPairsToProcessPairSourceEventMap, pEx);
            }

			// we may have nothing left to process 
            if (allPairsToProcessPairSourceEventMap.isEmpty() && possibleFailoverEvents.isEmpty()) 
            {
            	exit(this, METHOD, "All pairs to process or possible failover events was empty. ");
            	return;
            }
        }
        
        if (!externalFailbackPairs.isEmpty()) 
        {
        	trace(this, METHOD, "going to requery in the direction of the pair to see if an external failback occurred." ); 

    		// Queries in the pair's own direction, opposite to the sequence. A returned
    		// relationship replaces the one in the event in place, so the state logic below works
    		// from it. Pairs with no result keep the original relationship.
    		Map<PairExtended, Relationship> table = hwQueryPairs(!direction, externalFailbackPairs.keySet());
    		for (Entry<PairExtended, PairEvent> entry : externalFailbackPairs.entrySet()) 
    		{
    			PairExtended pEx = entry.getKey();
    			PairEvent pairEvent = entry.getValue();
    			Relationship rel = table.get(pEx);
    			
    			if(rel!=null)
    			{
    			    pairEvent.updateRelationship(pEx, rel);
    			}
    		}
        }
        
        boolean firstUnexpectedSuspendEvent = true;
        ArrayList<StateChangeEvent> stateChangeEvents = new ArrayList<StateChangeEvent>();

        // now requery for possible external failover events at the secondary

        if (!possibleFailoverEvents.isEmpty() && !iszOSHyperSwap()) 
        {
        	trace(this, METHOD, "There are events that could indicate external failover" ); 

	        Hashtable<PairExtended, Relationship> failoverPairsQuery = hwQueryPairs(true, !direction, possibleFailoverEvents.keySet());
	        
	        for (Entry<PairExtended, PairEvent> entry : possibleFailoverEvents.entrySet()) 
	        {
	        	PairExtended pEx = entry.getKey();

	        	Relationship reverseRel = failoverPairsQuery.get(pEx);
	        	// No relationship at the secondary means no evidence of failover, and the pair is
	        	// left unchanged.
	        	if (reverseRel==null) continue;
	        	
	            PairLocal newPair = findPairFromRepository(pEx.getSourceID(), pEx.getTargetID(), pEx.getSessionName());
				pEx = new PairExtended(newPair);

	            // Any reverse relationship other than "Defined" is taken as an external failover:
	            // the pair becomes "Target Available" and is no longer shadowing.
	            if (!reverseRel.isPairState("Defined"))
	        	{
	        	    pEx.setNewIsShadowing(false);
	        		pEx.setNewState("Target Available");
	        		pEx.setNewPendingState("");
	        		pEx.setNewPendingReasonCode(0);
	        		pEx.setNewIsNew(false);
	        		
	        		// set the last failure message and flag if there is an error
					if ("Suspended".equals(pEx.getState())) 
					{
						pEx.setNewMsgID("IWNR2746E", cmdDate);
					}
					else 
					{
						pEx.setNewMsgID("IWNR2745E", cmdDate);
						pEx.setNewIsConsistent(false);
					}	
					pairsForMsg.add(pEx);
					pairError = true;
					updatePairInDB(pEx);
					
	        	    // Failover events carry no name. The old error flag is false and the new one
	        	    // true, so the listener always sees an error appear.
	        	    StateChangeEvent event = new StateChangeEvent(null, pEx.getState(), pEx.getIsConsistent(), pEx.getIsShadowing(), false, 
	        	    		pEx.getTimestamp(),
	        	    		pEx.getNewState(), pEx.getNewIsConsistent(), pEx.getNewIsShadowing(), true, pEx.getNewTimestamp()
	        	    		);
	        	    event.setEventName(null);
	        	    stateChangeEvents.add(event);
	        	}
	        }
        }


        // Pairs that were suspended unexpectedly are queried at the target to determine the target hardware state

        if (!externalHSSuspendedPairs.isEmpty())
              pairsToQueryAtTarget.putAll(getMaptoRequeryAtTgtIfUnexpectedSuspend(externalHSSuspendedPairs));
 
        pairsToQueryAtTarget.putAll(getMaptoRequeryAtTgtIfUnexpectedSuspend(allPairsToProcessPairSourceEventMap));
 
		for (Entry<PairExtended, PairEvent> entry : allPairsToProcessPairSourceEventMap.entrySet()) 
		{
			PairExtended pEx = entry.getKey();
			PairEvent pairEvent = entry.getValue();
			
	    	if (isSuspendedUnexpectedly(pairEvent))  // unexpected suspend check
	        {
	    		pairsToQueryAtTarget.put(pEx, pairEvent);
	        } //end if unexpected suspend        
		}
        
        // Holds the hardware pair state seen at the target for each pair that was queried there.
        HashMap<PairExtended, String> targetHWStateMap = new HashMap<PairExtended, String>(pairsToQueryAtTarget.size());

        if (!pairsToQueryAtTarget.isEmpty()) 
        {
        	trace(this, METHOD, "requerying for pairs at target to determine target hardware state" ); 

	        Hashtable<PairExtended, Relationship> revTable = hwQueryPairs(false, direction, pairsToQueryAtTarget.keySet());
	    
	        // once we have the table populated record the target hardware state of each pair
	        
			for (Entry<PairExtended, PairEvent> entry : pairsToQueryAtTarget.entrySet()) 
			{
				PairExtended pEx = entry.getKey();
				PairEvent pairEvent = entry.getValue();
				
	            Relationship reverseRel = revTable.get(pEx);
	            if (reverseRel != null) 
	            {
			        targetHWStateMap.put(pEx, reverseRel.getPairState());
	            }
	            else 
	            {
	            	trace(this, METHOD, getPairTracePrefix(pEx) + "failed to query for the pair at the target"); 
	            }
			}
        }
		
        int throwOutCount = 0;
        
        for (Entry<PairExtended, PairEvent> entry : allPairsToProcessPairSourceEventMap.entrySet()) 
		{
			PairExtended pEx = entry.getKey();
			PairEvent pairEvent = entry.getValue();
			
            // Null when the target was not queried or the query failed. The state logic receives
            // that null.
            String targetHWState = targetHWStateMap.get(pEx);

        	// Get updated info from the DB the local copy of the pair might be out of date
        	// as it may have just been updated with actual data

            PairLocal newPair = findPairFromRepository(pEx.getSourceID(), pEx.getTargetID(), pEx.getSessionName());
            
        	// Repository state differs from the state this pair was read with at the start, so the
        	// event was judged against stale data; it is dropped with no DB update or listener
        	// call and only counted for the trace below.
        	if (!pEx.getState().equals(newPair.getState())) 
        	{
        		throwOutCount ++;
        		continue;
        	} 
        	
            pEx = new PairExtended(newPair);

	        // An "Unknown" pair gets IWNR2071I unless its last result is IWNR5429E or IWNR5442E. A
	        // pair with no last result gets no message.
	        if ("Unknown".equals(pEx.getState()))
	        {
	        	// the last results IWNR5429E and IWNR5442E are kept
	        	if (pEx.getLastResult() != null && !"IWNR5429E".equals(pEx.getLastResult().getMsgKey()) && !"IWNR5442E".equals(pEx.getLastResult().getMsgKey()))  
	        		pEx.setNewMsgID("IWNR2071I", cmdDate);
	        }
	        
            ESSContinuousPairStateLogic pairLogic = new ESSContinuousPairStateLogic(pEx, pairEvent.getRelationship(), targetHWState);
            
            trace(this, METHOD, getPairTracePrefix(pEx) + "Information: " + pairLogic);
		    
            // Duplicate events change nothing: no DB update, no message and no listener event.
            if (pairLogic.isDuplicateEvent()) 
            {
                trace(this, METHOD, getPairTracePrefix(pEx) + "Duplicate Event, nothing to do."); 
            	continue;
            } 
           
            String eventName = null;
            
            pEx.setNewIsShadowing(pairLogic.isShadowing());
            pEx.setNewState(pairLogic.getPairState());
            pEx.setNewPendingState(pairLogic.getPendingState());
            pEx.setNewIsConsistent(pairLogic.isConsistent()); 	
            pEx.setNewPendingReasonCode(0);
            pEx.setNewIsNew(pairLogic.isNew());
            
            // set the last failure message and flag if there is an error
            
            boolean prevPairError = pairError;

            if (pairLogic.getLastResultMessage() != null)
            {
            	trace(this, METHOD, getPairTracePrefix(pEx) + pairLogic.getLastResultMessage());
        		pEx.setNewMsgID(pairLogic.getLastResultMessage(), cmdDate);
        		
        		if (!pEx.getLastResult().isSuccessful()) 
        		{
        		    pairsForMsg.add(pEx);
        		    prevPairError = pairError;
        		    pairError = pEx.getLastResult().isError();  
        		}
            }
            
			if (pairLogic.getSusReason() != -3) // it was set 
			{
				pEx.setNewSusReasonCode(String.valueOf(pairLogic.getSusReason()));	
			
        		trace(this, METHOD, getPairTracePrefix(pEx) + pEx.getLastResult());
				
				// a suspend reason of 15 is only reported in the summary message
				if (pairLogic.getSusReason() != 15) 
				{
					RMCmdResult lastResult = new RMCmdResult(pEx.getLastResult().getMsgKey(),  pEx.getLastResult().getInserts(), pEx.getLastResult()
							.getBaseDate());
					lastResult.setSession(sessionName);
					Log.message(this, METHOD, lastResult );
	
					pairsForMsg.remove(pEx);
					pairError = prevPairError;  // re-set back to the original value
				}
			}

            if (pairLogic.getDoFreeze()) 
            {
            	trace(this, METHOD, getPairTracePrefix(pEx) + "NOTICE: This pair had an error that is going to cause a freeze.");
            	eventName = "UNEXPECTED Suspend";
            }

            // The DB update has to come before the stats reset, because that step re-reads the
            // pair from the repository.
            updatePairInDB(pEx);
        	
            // set the stats to be zero if NOW prepared
            if ("Prepared".equals(pEx.getNewState())) 
            {
            	PairLocal pairLocal = findPairFromRepository(pEx.getSourceID(), pEx.getTargetID(), sessionName);
            	pairLocal.addOutOfSyncCount(0, System.currentTimeMillis());
            }
            
            // Any non-zero result type counts as an error for the old and new messages that go
            // into the state change event.
            boolean oldIsError = (CmdResult.parseResultType(pEx.getOldMessageID()) != 0);
            boolean newIsError = (CmdResult.parseResultType(pEx.getMostRecentMsgID()) != 0);

            StateChangeEvent event = new StateChangeEvent(eventName, pEx.getState(), pEx.getIsConsistent(), pEx.getIsShadowing(), oldIsError, pEx.getTimestamp(), 
                                                        		  pEx.getNewState(), pEx.getNewIsConsistent(), pEx.getNewIsShadowing(), newIsError, pEx.getNewTimestamp());  
            // Only the first "UNEXPECTED Suspend" in a batch is delivered straight away, ahead of
            // the sorted list, so the freeze is triggered once. Later ones lose their name and go
            // out as plain state changes with the sorted events.
            if ("UNEXPECTED Suspend".equals(eventName)) 
            {
            	if (firstUnexpectedSuspendEvent) 
            	{
            		firstUnexpectedSuspendEvent = false;
            		listener.stateChangeEvent(getRefToDriverLocal(), event);
            	} 
            	else 
            	{
            		Log.debug(this, METHOD, "Additional UNEXPECTED_SUSPEND event will not be sent, sending on without event name");
            		event.setEventName(null);
            		stateChangeEvents.add(event);
            	}
            } 
            else 
            {
            	stateChangeEvents.add(event);
            }
        }
        if (throwOutCount > 0)
        {
     		trace(this, METHOD, "throwOutCount = " + throwOutCount);
         }
        
    	// Sort the array in order of event type priority, so the delivered events are in the correct order
    	
		Collections.sort(stateChangeEvents, new FreezeEventPriorityComparator());
    	
    	// Now let's process all the events sending the ones that need to go out 

    	for (StateChangeEvent sce : stateChangeEvents)
    	{
    		if (sce == null) continue;
            listener.stateChangeEvent(getRefToDriverLocal(), sce);
     	}

    	// Log a summary message for the pairs with results that were not successful
		
        if (!pairsForMsg.isEmpty()) 
        {    	
    		// The summary is IWNR2099E when pairError is set and IWNR2098W otherwise. Nothing is
    		// logged if cmdExit returns no results.
    		CmdResult[] pairResults = ResultPackage.cmdExit(pairsForMsg, false, null, cmdDate);
    		if (pairResults.length != 0)
    		{	
    			String parentMsg = "IWNR2098W";
    			if (pairError) 
    			    parentMsg = "IWNR2099E";
					
        		RMCmdResult result = new RMCmdResult(parentMsg, new String[] { sessionName }, pairResults);
        		result.setSession(sessionName);
        		Log.message(this, METHOD, result);
    		}
        }	
	
		// The count leaves out the unexpected suspend event that was sent directly.
		exit(this, METHOD, "Processed: " + stateChangeEvents.size());
	}
    
    
	/** 
	 * Returns true if the session sequence is manageable by hyperswap, the sequence is
	 * disconnected from IOS and the event is a suspend event.
	 * **/
    private boolean suspendEventAfterIOSDisconnectedAndHSEnabled(PairEvent pairEvent)
    {
    	String METHOD = "suspendEventAfterIOSDisconnectedAndHSEnabled";
    	ZOSHyperswapManager zosHSManager = getZOSHSM();
    	
    	// All three must be non-null and HyperSwap must manage this sequence. IOS connectivity is
    	// taken from the state recorded earlier for the sequence, not queried here.
    	if( null!=sessionName && null!=this.sequenceName && null!=zosHSManager && 
    			zosHSManager.isManageableByHyperswap(sessionName, this.sequenceName) )
    	{
    		boolean bIOSConnectedEarlierState = getStateMgr().getSequenceInfo(getSequenceName()).isIOSConnected();
    		if(!bIOSConnectedEarlierState && pairEvent.isSuspendEvent())
     		{
    			exit(this, METHOD, "Process as target since HS enabled but disconnected from IOS. Return true.");
    			return true;
     		}
    	}
    	return false;
    }
       
    protected ZOSHyperswapManager getZOSHSM()
    {
    	return CSM.getZoshm();
    }

    HashMap<PairExtended, PairEvent> getMaptoRequeryAtTgtIfUnexpectedSuspend(HashMap<PairExtended, PairEvent> pairsToProcess )
    {
    	String METHOD = "getMaptoRequeryAtTgtIfUnexpectedSuspend";
    	entry(this, METHOD);
    	
    	HashMap<PairExtended, PairEvent> pairsToQueryAtTarget = new HashMap<PairExtended, PairEvent>();
 
		for (Entry<PairExtended, PairEvent> entry : pairsToProcess.entrySet()) 
		{
			PairExtended pEx = entry.getKey();
			PairEvent pairEvent = entry.getValue();
			
	    	if (isSuspendedUnexpectedly(pairEvent))  // unexpected suspend check
	        {
	    		pairsToQueryAtTarget.put(pEx, pairEvent);
	        } //end if unexpected suspend        
		}
		
    	exit(this, METHOD, "Num pairs to requery: " +pairsToQueryAtTarget.size());
    	
    	return pairsToQueryAtTarget;
    }
    
    private boolean iszOSHyperSwap()
    {
        Options opt = CSM.getZoshm().getHyperswapOptions(getStateMgr(),getSequenceName());
        // True only when HyperSwap options are set, IOS is connected and the sequence is
        // hyperswapable.
        if(opt!=null && opt instanceof HyperswapOptions && ((HyperswapOptions)opt).isSet() &&
        		getStateMgr().getSequenceInfo(getSequenceName()).isIOSConnected())
        	return getStateMgr().getCopyRules().getSequence(sequenceName).isHyperswapable();
        return false;
    }
    
	private boolean iszOSHF()
    {
        return getStateMgr().isZOSHardenedFreezeSet(getSequenceName())&&
        		getStateMgr().getCopyRules().getSequence(getSequenceName()).isHyperswapable();
    }
    
	/*
	 * If the pair is not Target Available in the repository, the hw relationship source does not match
	 * the sequence direction and the relationship is suspended, this event should get processed as target
	 */
	protected boolean eventShouldBeProcessedAsTarget(PairEvent event) 
	{
		String METHOD = "eventShouldBeProcessedAsTarget";
		
	    PairLocal pair = event.getPair();
	    Relationship hwRelationship = event.getRelationship();
	    String hwPairSrcID = hwRelationship.getSource().toString();
		String pairTracePrefix = getPairTracePrefix(pair);
            
        // A pair that is already "Target Available" is never treated as a failover candidate
        // again.
        if ("Target Available".equals(pair.getState())) return false;
        
   	    // Equality operators group left to right, so this reads ((source match != direction) ==
   	    // true).
   	    if (((hwPairSrcID.equals(pair.getSourceID())) != getSequenceDirection() == true) && 
									hwRelationship.getPairState().equals("SUSPENDED"))
   	    {
       		trace(this, METHOD, pairTracePrefix + " Detected potential external failover condition");
   	        return true; 
   	    }
	    return false;
	}

	/**
	 * Returns true if the event should be processed for the pair as source. Events with an
	 * unexpected relationship type, events after a terminate to just the target, duplex events
	 * while the session is suspended and events whose direction no longer matches are ignored.
	 */
	protected boolean eventShouldBeProcessedAsSource(PairEvent event) 
	{
		String METHOD = "eventShouldBeProcessedAsSource";
		
	    PairLocal pair= event.getPair();
	    Relationship hwRelationship = event.getRelationship();
	    String pairTracePrefix = getPairTracePrefix(pair);
            
        // Checks run in order and the first match discards the event. Only the final "Defined"
        // check has a side effect.
        if (!( (hwRelationship instanceof ESSContinuousRelationship)))
        {
           	trace(this, METHOD, pairTracePrefix + "unexpected relationship type: " + hwRelationship.getClass());
                return false;
        }
        
        if (pair.getPendingState().equals("Tgt_Defined"))
        {
         	trace(this, METHOD, pairTracePrefix + "received defined event and a terminate to just the target had been done...ignoring event");
            return false;
        }       
        
        // Hardware states are upper case ("DUPLEX", "SUSPENDED"), while repository and session
        // states use mixed case. "Defined" is spelled the same in both.
        if (hwRelationship.getPairState().equals("DUPLEX") && getStateMgr().getState().equals("Suspended"))
        {
        	trace(this, METHOD, pairTracePrefix + "received duplex event but the DB says we are suspended.  Ignoring duplex event");
        	return false;
        }
        
        boolean seqDir = getSequenceDirection();
        String hwPairSrcID = hwRelationship.getSource().toString();
        
        // The unary ! binds first, so this compares the negated source match with the sequence
        // direction. A pair whose own direction still matches the hardware is kept as a possible
        // failback.
        if (!(hwPairSrcID.equals(pair.getSourceID())) == seqDir)
        {
        	// source being checked against the sequence direction.
        	// doing this to catch the scenario of an event occurring and then before we process the event, the sequence 
        	// direction is changed.
        	
            if (!(hwPairSrcID.equals(pair.getSourceID())) == pair.getDirection()) 
            {
           		trace(this, METHOD, pairTracePrefix + " The sequence direction was changed after this event was generated. Throwing it out.");
                return false;
            }
            else  // the pair object direction was the same as the hardware relationship so process as possible reverse failback
            {
            	trace(this, METHOD, pairTracePrefix + " possible external failback in the original direction");
            }
        }
        else if (!(hwPairSrcID.equals(pair.getSourceID())) == pair.getDirection())
        {
        	// A mismatch with the pair's direction is only discarded when the pair is "Target
        	// Available". Otherwise it is processed normally.
        	if ("Target Available".equals(pair.getState())) 
        	{              
           		trace(this, METHOD, pairTracePrefix + " detected possible failback in the opposite direction, throwing event out.");
                return false;
        	}
        }
        
        if (hwRelationship.getPairState().equals("Defined") && 
            pair.getPendingState().equals("Defined") &&
            pair.getState().equals("Suspended"))
        {
        	trace(this, METHOD, pairTracePrefix + "an event occured for the pair going defined but the pair is suspended and has a pending defined state...so this must be an event for issuing a term to just the target...ignore the event.");
            PairExtended pEx = new PairExtended(pair);
            pEx.setNewPendingState("");
            // This predicate writes to the DB: the pending "Defined" state left by a terminate to
            // just the target is cleared here, and the event is then discarded.
            updatePairInDB(pEx);
            return false;
        }
        
        return true;
	}
	
	/**
	 * Returns true if the pair direction differs from the sequence direction and the event
	 * occurred in the pair direction.
	 */
	protected boolean isPossibleExternalFailbackInPairDirection(PairEvent event) 
	{
	    PairLocal pEx = event.getPair();
	    String hwPairSrcID = event.getRelationship().getSource().toString();
	    
	    // True when the pair direction differs from the sequence direction and the hardware source
	    // lines up with the pair direction.
	    if (((pEx.getDirection()) != getSequenceDirection() == true) && 
	    	((hwPairSrcID.equals(pEx.getSourceID())) == (pEx.getDirection()) == true)) 
	    {
	    	return true;
	    }
	    return false;
	}
		
	// Requery decision logic

	/**
	 * Return true if this pair needs to be re-queried, false otherwise
	 * 
	 */
	protected boolean doesSourceNeedToBeQueried(PairEvent event)
	{
        String newSt = event.getRelationship().getPairState();
        String currSt = event.getPair().getState();
        String pendSt = event.getPair().getPendingState();
        
        // Requery when the hardware state contradicts what the repository expects. Examples are a
        // suspend of a pair not already suspended or target available, an unexpected define,
        // synchronizing from "Prepared", "Suspended" or "Target Available", an unexpected duplex,
        // and any duplex in GC mode.
        if ( (newSt.equals("SUSPENDED") && 
              (!currSt.equals("Suspended") && !currSt.equals("Target Available"))) ||
            (newSt.equals("Defined") && !pendSt.equals("Defined")) ||
            (newSt.equals("SYNCHRONIZING") && currSt.equals("Prepared")) ||
            (newSt.equals("SYNCHRONIZING") && (currSt.equals("Suspended") || currSt.equals("Target Available"))) ||
            (newSt.equals("DUPLEX") && !pendSt.equals("DUPLEX") && !currSt.equals("Prepared")) ||
            (newSt.equals("DUPLEX") && getStateMgr().isRolePairInGCMode(getSequenceName()))
          )
        {
        	return true;
        }
        
        return false;
	}
	
	private boolean isSuspendedUnexpectedly(PairEvent event)
	{
		// Reads the repository again rather than trusting the pair in the event.
		PairLocal p = Repository.pair.findPair(event.getPair().getSourceID(), event.getPair().getTargetID(),event.getPair().getSessionName());
		// Only a suspend of a pair that is "Prepared", "Preparing" or "Unknown" counts as
		// unexpected. Pairs already "Suspended" or "Target Available" do not.
		if("SUSPENDED".equals(event.getRelationship().getPairState()) && 
				("Prepared".equals(p.getState()) || "Preparing".equals(p.getState()) || "Unknown".equals(p.getState())))
			return true;
		return false;
	}

    private boolean isSessionDefined()
    {
        SessionInfo sessionInfo = CSM.getCSM().getSessionManager().getSessionInfo(sessionName);
        return sessionInfo.getState().equals("Defined");
    }

}
