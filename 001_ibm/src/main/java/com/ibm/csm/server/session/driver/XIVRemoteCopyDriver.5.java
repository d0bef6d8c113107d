package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroupMemberChangedEvent;
import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupEvent;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupRenameEvent;
import com.ibm.csm.common.hw.results.xiv.XIVQueryMirrorResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryVolumeResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.hw.xiv.XIVElementCreator;
import com.ibm.csm.server.hw.xiv.XIVManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;
import com.ibm.replication.hw.xiv.XIVClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * Turns XIV consistency group and pair events into stored pair states and sequence-wide state
 * change events; subclasses decide when a mirror counts as prepared.
 */
public abstract class XIVRemoteCopyDriver extends XIVBaseDriver implements MMInterface{
   
    /**
     * Each pair event is applied on its own, and the listener is called only for events that
     * produced a state change.
     */
    @Override
    public void changePairStates(Collection<PairEvent> pairEvents,
            StateChangeEventListener listener) 
    {   String METHOD = "changePairStates";
        Log.entry(this, "changePairStates");
        
        Collection<PairLocal> pairsToQuery = new ArrayList<PairLocal>();
        for (PairEvent evt : pairEvents) {
        	pairsToQuery.add(evt.getPair());
        }
        
        for (PairEvent evt : pairEvents) {
            PairLocal pair = evt.getPair();
            XIVContinuousRelationship rel = (XIVContinuousRelationship)evt.getRelationship();
            
            StateChangeEvent sce = changePairState(pair, rel);
             if (sce == null) continue;
             
             listener.stateChangeEvent(getRefToDriverLocal(), sce);
        }
        Log.exit(this, "changePairStates");
    }
    
    @Override
    public StateChangeEvent changeConsistencyGroupState(ConsistencyGroupEvent event) {
        String METHOD = "changeConsistencyGroupState";
        Log.entry(this, "changeConsistencyGroupState",event);
        
        if (!(event instanceof XIVConsistencyGroupEvent)) {
         Log.exit(this, "changeConsistencyGroupState","Not an XIVConsistencyGroupEvent.");           
            return null;
        }
        
        StateChangeEvent sce = null;
        XIVConsistencyGroupEvent xivEvent = (XIVConsistencyGroupEvent)event;
        switch (xivEvent.getConsistencyGroupEventType())
        {	case ACTIVATED:
        		sce = handleConsistencyGroupActivatedEvent(xivEvent);
        		break;
            case DEACTIVATED:
                sce = handleConsistencyGroupDeactivatedEvent(xivEvent);
                break;
            case RPO_OK:
            	// RPO_OK clears any lagging message, then runs the same prepared-state check as
            	// SYNC_ENDED.
            	removeAnyRpoLaggingMessage();
            	// DON'T do a break here
            case SYNC_ENDED:
                sce = handleConsistencyGroupSyncEndedEvent(xivEvent);
                break;
            case MEMBER_DELETED:
            case MEMBER_ADDED:
                // This cast throws ClassCastException if an event of these types is not an
                // XIVConsistencyGroupMemberChangedEvent at runtime.
                sce = handleMemberChangedEvent((XIVConsistencyGroupMemberChangedEvent) (Object) xivEvent);
                break;
            case RENAMED:
                // A rename only updates the stored group info, so no state change event is
                // returned.
                handleCGRenamedEvent((XIVConsistencyGroupRenameEvent) (Object) xivEvent);
                break;
            case MIRROR_DELETED:
            	sce = handleCGMirrorDeletedEvent(xivEvent);
                break;
            case RPO_LAGGING:
            	// The lagging notice comes first, then pair states are re-evaluated like a sync
            	// ended event, so a prepared mirror still moves its pairs to Prepared.
            	handleRpoLagging();
            	sce = handleConsistencyGroupSyncEndedEvent(xivEvent);
            	break;
            case REVERSE_ROLES_TO_MASTER:
            	sce = handleCGMirrorReverseRolesEvent(xivEvent);
            	break;
            default:
                Log.debug(this, "changeConsistencyGroupState","Not handling event type: " + xivEvent.getConsistencyGroupEventType());
                break;
        }
        return sce;
    }

    /**
     * Called when the RPO of the mirror is lagging, so that subclasses can notify the user.
     */
    protected void handleRpoLagging() {
			// We do nothing by default, assume not notify
		
	}
    /**
     * Called on RPO_OK before pair states are re-evaluated; it does nothing by default.
     */
    protected void removeAnyRpoLaggingMessage() {
			// We do nothing by default, assume not notify
		
	}
    
    /**
     * Handle an XIV Mirror activated event.
     * @param xivEvent The event from the XIV.
     * @return A StateChangeEvent containing information about new state(s).
     */
    protected StateChangeEvent handleConsistencyGroupActivatedEvent(XIVConsistencyGroupEvent xivEvent) {
        String METHOD = "handleConsistencyGroupActivatedEvent";
        Log.entry(this, "handleConsistencyGroupActivatedEvent",xivEvent);
        StateChangeEvent sce = null;
        Collection<PairExtended> pairsInDriver = getPairsInDriver();
        Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairsInDriver);
        
        XIVMirror primaryMirror;
        // If the mirror status cannot be read, the event is dropped and no pair is updated.
        try {
            primaryMirror = getPrimaryCGMirrorStatus();
        } catch (ControlException controlEx) {
            Log.exception(this, "handleConsistencyGroupActivatedEvent", controlEx);
         Log.exit(this, "handleConsistencyGroupActivatedEvent","Unable to handle cg mirror status");
            return null;
        }
        // An inactive mirror means the activation no longer reflects the hardware, so nothing is
        // updated.
        if (!primaryMirror.isActive()) {
            Log.trace(this, METHOD, "Stale event, throwing out. " + xivEvent);
            return null;
        }
        
        Date timestamp = new Date();
        // The prepared check is made once on the primary mirror and applied to every pair in the
        // group.
        boolean isPrepared = this.isMirrorPrepared(primaryMirror);
        
        // Determine if all the pairs are prepared and update them to be the same.
        for (PairExtended pEx : pairsInCG) {
            if (pEx==null) continue;
            // Pairs already in Prepared are skipped in both branches, so this event never moves a
            // Prepared pair back to Preparing.
            if (!isPrepared && !"Prepared".equals(pEx.getState())) {
                pEx.setNewState("Preparing");
                pEx.setNewPendingState("Prepared");
                pEx.setNewIsConsistent(false);
                pEx.setNewIsShadowing(true);
                pEx.setNewTimestamp("");
                pEx.setNewMsgID("IWNR2077I", timestamp);
            } else if (isPrepared && !"Prepared".equals(pEx.getState())) {
                pEx.setNewState("Prepared");
                pEx.setNewPendingState("");
                pEx.setNewIsConsistent(true);
                pEx.setNewIsShadowing(true);
                pEx.setNewTimestamp("");
                pEx.setNewMsgID("IWNR2076I", timestamp);
            }
        }
        
        // Batch commit the states to avoid multiple notifications.
        updatePairsInDB(pairsInCG);
        
        // The ALL event is sent only when every pair in the driver is in the group; with 5 pairs
        // and 4 in the group, the method returns null.
        if (pairsInDriver.size() == pairsInCG.size()) {
            String state = isPrepared ? "Prepared" : "Preparing";
            sce = new StateChangeEvent("ALL " + this.getSequenceName() + state);
        }
        Log.exit(this, "handleConsistencyGroupActivatedEvent",sce);
        return sce;
    }
    
    /**
     * Handle a consistency group deactivated event.
     * @param xivEvent The XIV event.
     * @return A StateChangeEvent containing information about the new state(s).
     */
    protected StateChangeEvent handleConsistencyGroupDeactivatedEvent(XIVConsistencyGroupEvent xivEvent) {
        String METHOD = "handleConsistencyGroupDeactivatedEvent";
        Log.entry(this, "handleConsistencyGroupDeactivatedEvent",xivEvent);
        
        // Ignore the deactivation events on the secondary.
        if (xivEvent.getXIVConsistencyGroup().equals(getSecondaryConsistencyGroup())) {
            // Only the primary side's deactivation is acted on, so each deactivation is not
            // handled once for each side.
            Log.exit(this, "handleConsistencyGroupDeactivatedEvent","Deactivation event is from the secondary, drop it.");
            return null;
        }
        
        XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();
        if (primaryGroup == null) {
         Log.exit(this, "handleConsistencyGroupDeactivatedEvent","Deactivation event occurred but the primary group is null, terminate prior?");
            return null;
        }
        
        // Verify that this is not a stale event.
        String primaryCGName = primaryGroup.getCGroupName();
        XIVQueryMirrorResult result = getPrimaryHWClient().queryConsistencyGroupMirror(primaryCGName);

        // If the mirror is active, then the deactivate event is probably a stale event.
        if (result.isSuccessful() && result.getMirror().isActive()) {
            Log.trace(this, METHOD, "Stale event, throwing out. " + xivEvent);
            return null;
        }
        
        Collection<PairExtended> pairsInDriver = getPairsInDriver();
        Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairsInDriver);
        Date timestamp = new Date();
        String formattedTimestamp = RMUtil.getFormattedDate(timestamp);
        
        // Update the pair state references.
        for (PairExtended pEx : pairsInCG) {
            if (pEx ==null) continue;
            // Pairs that are Defined, Suspended or Target Available keep their state, timestamp
            // and message.
            if ("Defined".equals(pEx.getState()) || isPairSuspendedOrTargetAvailable(pEx)) continue;
            
            // The suspended message is set only when neither the pending nor the current state is
            // already Suspended, so it is not set twice.
            if (!"Suspended".equals(pEx.getPendingState())) {
				if (!"Suspended"
						.equals(pEx.getState())) {
					PairCollections.setSuspendedMessageOnPair(pEx,
							result.getMirror(), timestamp);
				}
			} 

            pEx.setNewState("Suspended");
            pEx.setNewTimestamp(formattedTimestamp);
            pEx.setNewPendingState("");
            pEx.setNewIsShadowing(false);
        }
        updatePairsInDB(pairsInCG);
        
        // Check to see if the pairs outside the consistency group are still shadowing.
        // If they aren't then we want to tell features that the sequence has been deactivated.
        Collection<PairExtended> pairsShadowingNotInCG = PairCollections.getPairsShadowingAndNotInCG(pairsInDriver);
        StateChangeEvent event = null;
        // Pairs outside the group that are still shadowing mean the sequence as a whole is not
        // suspended, so no ALL event is sent.
        if (pairsShadowingNotInCG.isEmpty()) {
            event = new StateChangeEvent("ALL " + this.getSequenceName() + "Suspended");
        }
     Log.exit(this, "handleConsistencyGroupDeactivatedEvent",event);
        
		return event;
    }
	
    /**
     * Determine if a pair is already in the Suspended or Target Available state.
     * A pair in such a state should not be put into the Suspended state again.
     * @return boolean
     */
    protected <P extends PairLocal> boolean isPairSuspendedOrTargetAvailable (P pair) {
    	// Putting the constants first makes a null state return false instead of throwing.
    	return ("Suspended".equals(pair.getState()) ||
    			"Target Available".equals(pair.getState()));
    }
    /**
     * Handle a sync ended event and update the pair states of all members when 
     * the mirror is prepared. This is also called for RPO events.
     * @param xivEvent The XIVConsistencyGroupEvent.
     * @return A StateChangeEvent when all pairs became prepared, otherwise null.
     */
    protected StateChangeEvent handleConsistencyGroupSyncEndedEvent(XIVConsistencyGroupEvent xivEvent) {
        String METHOD = "handleConsistencyGroupSyncEndedEvent";
        Log.entry(this, "handleConsistencyGroupSyncEndedEvent",xivEvent);
        StateChangeEvent sce = null;
        XIVMirror primaryCGMirror = null;
        try {
        	primaryCGMirror = getPrimaryCGMirrorStatus();
        } catch (ControlException controlEx) {
            Log.exception(this, "handleConsistencyGroupSyncEndedEvent", controlEx);
         Log.exit(this, "handleConsistencyGroupSyncEndedEvent","Error when querying, drop event");
            return sce;
        }
        Log.debug(this, METHOD, "Current sync state is: " + primaryCGMirror.getSyncState());
        if (this.isMirrorPrepared(primaryCGMirror)) {
            sce = updateAllPairStatesInCG("Prepared", 
                    new CmdResult("IWNR2076I", new String[0]), "", true, true);
        }
     Log.exit(this, "handleConsistencyGroupSyncEndedEvent",sce);
        return sce;
    }
    
    /**
     * Handles a role reversal that leaves both sides as Master, putting the group's pairs into
     * Target Available.
     */
    protected StateChangeEvent handleCGMirrorReverseRolesEvent(XIVConsistencyGroupEvent xivEvent) {
    	String METHOD = "handleCGMirrorReverseRolesEvent";
    	Log.entry(this, "handleCGMirrorReverseRolesEvent", xivEvent);
    	
    	StateChangeEvent sce = null;
    	
    	Collection<PairExtended> pairsInDriver = getPairsInDriver();
    	Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairsInDriver);
    	Date timestamp = new Date();
    	
    	XIVMirror primaryMirror = null;
    	XIVMirror secondaryMirror = null;
    	try {
			primaryMirror = getPrimaryCGMirrorStatus();
			secondaryMirror = getSecondaryCGMirrorStatus();
		} catch (ControlException cex) {
			// Ignore the event if the mirrors do not even exist.
			Log.debug(this, METHOD, "Either the primary or secondary mirror does not exist.");
			Log.exception(this, METHOD, cex);
			return null;
		}
		
		// Pairs change only when both sides report the Master role; any other role mix returns
		// null and leaves the pairs as they are.
		if (XIVMirrorRole.Master == primaryMirror.getCurrentRole() && XIVMirrorRole.Master == secondaryMirror.getCurrentRole()) {
			// Both sides are masters, so the pairs are put into "Target Available".
			for (PairExtended pEx : pairsInCG) {
	            if (pEx==null) { continue; }
	            // Pairs for which isPairTargetAvailableOrDefined holds are left untouched, so
	            // their message is not reset.
	            if (isPairTargetAvailableOrDefined(pEx)) { 
	            	continue; 
	            }
	            
	            pEx.setNewState("Target Available");
	            pEx.setNewPendingState("");
	            pEx.setNewIsShadowing(false);
	            pEx.setNewMsgID("IWNR2746E", timestamp);
	        }
			updatePairsInDB(pairsInCG);
			if (pairsInDriver.size() == pairsInCG.size()) {
	            String state = "Target Available";            
	            sce = new StateChangeEvent("ALL " 
	                    + this.getSequenceName() + "Target Available");
	        }
		}
		Log.exit(this, "handleCGMirrorReverseRolesEvent", sce);
    	return sce;
    }
    /**
     * Decides from the mirror's state whether pairs count as Prepared; used by the activation and
     * sync ended handlers.
     */
    protected abstract boolean isMirrorPrepared(XIVMirror mirror);
    
    /**
     * Update all of the pair states in the consistency group.
     * @param state The state to set each pair to.
     * @param lastResult The result whose message is set on each pair.
     * @param pendingState The pending state to set each pair to.
     * @param isConsistent The consistent flag of the pair.
     * @param isShadowing The shadowing flag of the pair.
     * @return A StateChangeEvent signifying that all pairs are in state.
     */
    protected StateChangeEvent updateAllPairStatesInCG(String state, 
            CmdResult lastResult, String pendingState, boolean isConsistent, boolean isShadowing) {
        // The group's pairs are all stored in one batch after the loop, like in the other
        // handlers.
        Collection<PairExtended> pairsInDriver = this.getPairsInDriver();
        Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairsInDriver);
        
        // Update the pair states
        for (PairExtended pEx : pairsInCG) { 
            // Null entries in the group collection are skipped rather than failing the batch.
            if (pEx == null) continue;
            pEx.setNewState(state);
            pEx.setNewPendingState(pendingState);
            pEx.setNewIsConsistent(isConsistent);
            pEx.setNewIsShadowing(isShadowing);
            pEx.setNewMsgID(lastResult.getMsgKey(), lastResult.getBaseDate());
        }
        // Save all the states.
        updatePairsInDB(pairsInCG);
        
        StateChangeEvent event;
        // If all pairs are in the CG then return an ALL event.
        if (pairsInCG.size() == pairsInDriver.size()) {
        	event = new StateChangeEvent("ALL " 
                    + this.getSequenceName() + state);
        }
        else {
        	event = null;
        }
		return event;
    }
    
    /**
     * Handle an XIV member added or deleted event and try to perform cleanup.
     * @param xivEvent the XIVConsistencyGroupEvent.
     * @return A StateChangeEvent when the pair was updated, otherwise null.
     */
    protected StateChangeEvent handleMemberChangedEvent(XIVConsistencyGroupMemberChangedEvent xivEvent) {
        String METHOD = "handleMemberChangedEvent";
        Log.entry(this, "handleMemberChangedEvent",xivEvent);
        
        XIVVolume vol = xivEvent.getVolume();
        String systemName = xivEvent.getConsistencyGroup().getSystemName();
        String productID = null;
        try{
        	//get xivclient based on system name
        	XIVManager xmgr = CSM.getXivHwMgr();
			IXIVHardwareClient xhwclient = xmgr.findXIVHardwareClient(systemName);
			XIVClient xivClient = xhwclient.getXivClient();
			productID = xivClient.getProductID();
        }catch(Exception e){
            Log.exception(this, "XIVHardwareClient", e);
        }
        String volElementID = XIVElementCreator.buildVolumeElementID(systemName,vol.getId(),productID);
        // The volume may be either end of a pair, so the source is searched first and then the
        // target.
        PairLocal pl = Repository.pair.findPairBySourceAndSequence(
        		volElementID, getSessionName(), getSequenceName());
        if (pl == null) {
        	pl = Repository.pair.findPairByTargetAndSequence(
        			volElementID, getSessionName(), getSequenceName());
        }
        if (pl == null) {
            Log.exit(this, "handleMemberChangedEvent","Unable to find "
                    + volElementID + " (" + vol.getName() + ") in the session.");
            return null;
        }
        
        // Wrap the pair in a PairExtended.
        PairExtended pEx = new PairExtended(pl);
        String pairTraceString = pEx.getSourceID() + " ("+pEx.getSourceNickname()+") -> "
                + pEx.getTargetID() + " (" + pEx.getTargetNickname()+ ")";
        if (xivEvent.getConsistencyGroupEventType() == XIVConsistencyGroupEvent.EventType.MEMBER_DELETED) {
        	if (pEx.getIsInHWConsistencyGroup()) {
	            Log.debug(this, METHOD, "Pair " + pairTraceString + " may have been removed from cg...issuing query");
	            // The sequence direction picks the volume ID that is checked against the primary
	            // group's members.
	            String volumeID = this.getSequenceDirection() ? pEx.getSourceID() : pEx.getTargetID();
	            if (!isVolumeInCG(volumeID)) {
	            	Log.warning(this, METHOD, "Pair " + pairTraceString + " was removed from CG");
	            	pEx.setNewIsConsistent(false);
	            	pEx.setNewIsInHWConsistencyGroup(false);
	            	// Defined pairs get no error message, and only Prepared falls back to
	            	// Preparing; other states are kept.
	            	if ( !"Defined".equals(pEx.getState()) ) {
	            		pEx.setNewMsgID("IWNR2514E", new Date());
	            	}
	            	if ( "Prepared".equals(pEx.getState()) ) {
	            		pEx.setNewState("Preparing");
	            	}
	            }
	            else
	            	Log.warning(this, METHOD, "Pair " + pairTraceString 
	            			+ " was NOT removed from CG.....possibly a stale event");
        	}
	        else {
	            Log.debug(this, METHOD, "Pair " + pairTraceString + " was already removed from the cg.");
	        }
        }
        else if (xivEvent.getConsistencyGroupEventType() == XIVConsistencyGroupEvent.EventType.MEMBER_ADDED) {
        	if (!pEx.getIsInHWConsistencyGroup()) {
	            Log.debug(this, METHOD, "Pair " + pairTraceString + " was added to the cg");
	            // Query to verify that the pair is in the consistency group.
	            Map<PairExtended, XIVContinuousRelationship> pairMap = this.hwQueryPairs(Collections.singleton(pEx));
	            XIVContinuousRelationship rel = pairMap.get(pEx);
	            if (rel != null) {
	            	// A pair still Defined on the hardware is not flagged as being in the group
	            	// yet.
	            	if ("Defined".equals(rel.getPairState())) {
	            		Log.debug(this, METHOD, "Pair " + pairTraceString + " is defined on the hardware.");
	            	}
	            	else {
		                pEx.setNewIsInHWConsistencyGroup(true);
		                pEx.setLastResult(new CmdResult("IWNR2075I", new String[]{sessionName, pEx.getCopysetID(), 
		                		pEx.getSourceID(), pEx.getTargetID(), sequenceName}, new Date()));
		                if ("Prepared".equals(rel.getPairState())) {
			                pEx.setNewIsConsistent(true);		                
		                	} else {
		                	pEx.setNewIsConsistent(false);
			            }
		                // The pair takes its state straight from the hardware query, and it is
		                // consistent only when that state is Prepared.
		                pEx.setNewState(rel.getPairState());
	            	}
	            }
	            else {
	            	Log.warning(this, METHOD, "Something must have gone wrong, query failed?");
	            }
        	} else {
	            Log.debug(this, METHOD, "Pair is already in consistency group");
			}
        }
        else {
        	Log.warning(this, METHOD, "Unknown member change event: " + xivEvent.getConsistencyGroupEventType());
        }

        StateChangeEvent sce = null;
        // The event is sent only when the database update reports success, for both added and
        // deleted members.
        if (updatePairsInDB(Collections.singleton(pEx))) {
            sce = new StateChangeEvent(" COPYING BUT NOT RECOVERABLE");
        }
        Log.exit(this, "handleMemberChangedEvent",sce);
        return sce;
    }
    
    /**
     * Determine whether or not the volume is in the consistency group.
     * @param volumeElementID
     * @return
     */
    private boolean isVolumeInCG(String volumeElementID) {
    	String METHOD = "isVolumeInCG";
    	IXIVHardwareClient hwClient = this.getPrimaryHWClient();
    	// All volumes of the primary group are queried and matched by element ID, so membership
    	// reflects the hardware rather than the stored flag.
    	XIVQueryVolumeResult queryResult = hwClient.queryVolumes(this.getPrimaryConsistencyGroup());
    	XIVVolume volume = queryResult.getVolumeByElementID(volumeElementID);
    	Log.debug(this, METHOD, "Pair from CG query: " + volume);
    	if (volume == null) {
    		return false;
    	} else {
    		return true;
    	}	
    }
    
    protected void handleCGRenamedEvent(XIVConsistencyGroupRenameEvent renameEvent) {
        String METHOD = "handleCGRenamedEvent";
        Log.entry(this, "handleCGRenamedEvent",renameEvent);
        XIVConsistencyGroup oldCGinfo = renameEvent.getOldConsistencyGroupInfo();
        XIVConsistencyGroup newCGinfo = renameEvent.getNewConsistencyGroupInfo();
        XIVConsistencyGroup primaryConsistencyGroup = this.getPrimaryConsistencyGroup();
        XIVConsistencyGroup secondaryConsistencyGroup = this.getSecondaryConsistencyGroup();
        // The primary is checked first; if the old info matches neither group, nothing is saved,
        // as after an earlier rename.
        if (oldCGinfo.equals(primaryConsistencyGroup)) {
            Log.debug(this, METHOD, "Updating the primary cg information");
            this.savePrimaryConsistencyGroup(newCGinfo);
        }
        else if (oldCGinfo.equals(secondaryConsistencyGroup)) {
            Log.debug(this, METHOD, "Updating the secondary cg information");
            this.saveSecondaryConsistencyGroup(newCGinfo);
        }
        else {
            Log.debug(this, METHOD, "No updates performed - the cg name may have been updated already.");
        }
     Log.exit(this, "handleCGRenamedEvent");
    }
}
