/*
 * Drives the point-in-time copy relationships of one sequence's pairs. Flash, terminate, restore,
 * commit, revert, start and thaw build hardware flag sets and send them through copyCmd or
 * hwFreezeThawCmd. Each pair's resulting message ID is then read, and the new state is recorded on
 * PairExtended objects before they are persisted one by one or in a single bulk repository update.
 * Hardware events and polling reconcile stored state through changePairStates, changePairState,
 * stateCheck and hwQueryPairs. The fields wasLastFlashIncremental, lastFlashFRR and
 * lastEstablishFlags carry history between commands, so what a flash, restore or terminate does
 * depends on which of them ran before.
 */
package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSPITRelationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.FCFlags;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.options.ESSFCOptions;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SequenceOptions;
import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;
import com.ibm.csm.common.policy.flags.ESSFCTerminateCmdOption;
import com.ibm.csm.common.policy.flags.PointInTimeCmdOption;
import com.ibm.csm.common.policy.status.BackgroundCopyIsRunningMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.hw.lic.FeatureCodeService;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.ess.FlashCopyFeatureCodes;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.FCInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.events.FRRCompleteEvent;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.CapacityTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 
 * This class represents a CSM Driver that interfaces with and driver
 * FlashCopy functionality. Sequences of type ESS FlashCopy create
 * one driver instance of this class. 
 * 
 */
public class ESSFCDriver extends ESSBaseDriver implements FCInterface {
    /**
     * Default serialVersionUID.
     */
    static private final long serialVersionUID = 1L;
    
    /**
     * Hardware return codes compared, ignoring case, with PairExtended.getHWReturnCode(). After a
     * failed non-restore flash, 0fb6 or 0fae makes the pair a candidate for termAndReflash. In
     * restore, 0fbc makes a failed pair count as already restoring.
     */
    private static final String HW_ERR_0FB6_FC_ALREADY_EST = "0fb6";
    /**
     * Compared with PairExtended.getByteNine() when terminate gets IWNR2114E; only this value
     * turns that failure into a success that can leave the pair Terminating.
     */
    private static final String HW_ERR_0FB6_REASON_15 = "15"; // get basicStatusByte from CmdResult and see if its 15...being terminated 
    private static final String HW_ERR_0FAE_FC_ALREADY_A_TGT = "0fae";
    private static final String HW_ERR_0FBC_FRR_ALREADY_IN_PROGRESS = "0fbc";
    
    /**
     * Set by the full terminate-and-reflash path of flash to whether INCREMENTAL was requested. It
     * is cleared by restore, after a Fast Reverse Restore, and by a terminate that is neither an
     * initiate-background-copy request nor bypassed. While it is true, an INCREMENTAL flash
     * refreshes the existing Target Available relationships instead of terminating them first, and
     * FLASH_NEW_PAIRS_ONLY_IF_LAST_FLASH_INCREMENTAL takes effect.
     */
    private boolean wasLastFlashIncremental = false;    
    /**
     * Set when flash builds Fast Reverse Restore flags. It is cleared by an incremental flash that
     * is not an FRR and by any non-restore flash. When it is still true right after the flash
     * command, wasLastFlashIncremental is cleared.
     */
    private boolean lastFlashFRR = false;	
    //This variable holds the cmdflags from the last time a pair was established.
    private volatile CmdFlags lastEstablishFlags = null;
    
    /**
     * ISSUE lets requeryPair query the hardware for the single pair. AVOID makes it reuse the
     * relationship it was given, which checkHardware relies on because it has just queried the
     * whole batch.
     */
    private enum QueryPolicy { 
    	AVOID, ISSUE
    } 

    /**
     * Construct the driver.
     * @param driverName
     * @param sessionName
     * @param sequenceName
     */
    public ESSFCDriver(String driverName, String sessionName, String sequenceName)
    {
    	super(driverName, sessionName, sequenceName);
    }
 
    /**
     * Processes a hardware relationship event for the pair.
     * @param pair
     * @param relEvent
     * @return
     */
    @Override
    public StateChangeEvent changePairState(PairLocal pair, Relationship relEvent)
    {
      // Public entry point for one event; it always allows a fresh hardware query, unlike the path
      // used by stateCheck.
      return changePairState(pair, relEvent, QueryPolicy.ISSUE);	
    }
    
    /**
     * did the last establish allow for persistent hw
     * these persistent flags are used to check pair state
     */
    protected boolean areLastEstablishFlagsPersistent()
    {

    	// Null, as after construction, a restore, or a terminate that removed every pair, means
    	// nothing is expected to persist on the hardware.
    	if(lastEstablishFlags == null) return false;
    	
    	// PERSISTENT or INCREMENTAL both count as persistent. With either set, a Target Available
    	// pair that shows up Defined on the hardware is treated as unexpectedly removed and
    	// reported with IWNR2072E.
    	return (
    			lastEstablishFlags.isOptionSet(ESSFCFlashCmdOption.PERSISTENT) ||
    			lastEstablishFlags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL)

    	);
    }
    
    /**
     * Whether the last flash issued was a Fast Reverse Restore.
     */
    public boolean wasLastFlashFRR()
    {
    	return lastFlashFRR;
    }
    /**
     * Processes a hardware relationship event for the pair.
     * @param pair
     * @param relEvent
     * @return
     */
    private StateChangeEvent changePairState(
    		                 PairLocal pair, 
    		                 Relationship<ESSVolumeIdentification, ESSVolumeIdentification> relEvent,
    		                 QueryPolicy policy)
    {
    	  // Chooses among three cases by comparing the stored pair state with the hardware state.
    	  // Restoring to Defined completes a restore, and Terminating to Defined completes a
    	  // terminate. Target Available with a Defined relationship or zero out-of-sync tracks may
    	  // mean the background copy finished. Any other combination returns null. The returned
    	  // event is not persisted here, but each case writes its own repository updates.
    	  final String METHOD = "changePairState";
    	  Log.entry(this, METHOD, sessionName);
    	    
   	      // Null input returns null without the matching exit log entry.
   	      if (relEvent == null || pair == null) {
   	          Log.trace(this, METHOD, "pair or relationship was null");
   	          return null;
   	      }
   	      
          // Only point-in-time relationships carry the pair state and out-of-sync count read
          // below.
          if (! (relEvent instanceof ESSPITRelationship)) {
              Log.trace(this, METHOD, "Event was not ESSPITRelationship");
              return null;
          }
          
          //Since the state changes coming not only from polling but also from the RM Event system, get a 
          //fresh pair to avoid possible out of date pair states when comparing.
          PairLocal freshPair = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), sessionName);
          // If the repository no longer has the pair, the caller's copy is used as it is.
          if(null != freshPair)
        	  pair = freshPair;
          String currState = pair.getState();
          String newState = relEvent.getPairState();
          Log.trace(this, METHOD, "", new String[] { 
          					"pair.source = " + pair.getSourceID(),
          					"pair.target = " + pair.getTargetID(),
        		            "newRel source = " + relEvent.getSource().getElementKey(),
        		            "newRel target = " + relEvent.getTarget().getElementKey(),
        		            "pair state = " + currState, 
        		            "new state = " + newState, 
        		            "pair direction = " + pair.getDirection(), 
        		            "rel number out of sync = " + relEvent.getNumberOutOfSync()});
          
          StateChangeEvent sce = null; 
          
          // Read once for the whole method; it decides below whether clearing shadowing also
          // produces an event.
          boolean ignoreOOS = getStateMgr().getCopyRules().getSequence(sequenceName).isIgnoreOOS();

          //A restoring pair that went defined on the hardware has completed its restore.
          if (currState.equals("Restoring") && newState.equals("Defined")) {
        	  PairExtended pEx = new PairExtended(pair);
        	  // A poller-generated event is re-queried so the restore completion is built from
        	  // current hardware data; the relationship is replaced by the entry stored under pEx.
        	  if(relEvent.wasStateChangeGeneratedByPoller()) {
        		  Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> queryResults = requeryPair(pEx, relEvent, QueryPolicy.ISSUE);
        		  relEvent = queryResults.get(pEx); //overwrite the relEvent so that it matches pair object
        	  }
              // A finished restore leaves the target usable and no longer shadowing, and sets the
              // direction back to forward.
              pEx.setNewState("Target Available");
              pEx.setNewIsShadowing(false);
              pEx.setNewDirection(true);
              
              // see if i am the backing copy for another relationship and if so, update the 
              // "active-side" copyset to target available.
              Hashtable<String, Sequence> sequences = getStateMgr().getCopyRules().getSequences();
              Enumeration<Sequence> seqEnum = sequences.elements();
              while(seqEnum.hasMoreElements())
              {
            	  String masterSeqName = null;
                  Sequence seq = seqEnum.nextElement();
                  String seqJob = seq.getSequenceJob();
                  // Only sequences with one of these two jobs are masters. For each one, the
                  // master pair sharing this pair's target gets the update, so one event can
                  // update pairs in several master sequences.
                  if("GM_MASTER_RELATIONSHIP".equals(seqJob) || 
                		  "GM_MASTER_IR_RELATIONSHIP".equals(seqJob))
                  {
                	  Log.trace(this, METHOD, "have a master sequence and it is " + seq.getName());
                	  masterSeqName = seq.getName();
                	  //the backing copy (this pair) has a master sequence.  Now
                	  //find a pair for that sequence that has my target being the same target.
                	  PairLocal acpair = Repository.pair.findPairByTargetAndSequence(pEx.getTargetID(), sessionName, masterSeqName);
                	  
                	  if(acpair != null)
                	  {
                	      //check to make sure a fail over was not done on the AC
                	      //in the meantime such that the FRRC was now for this new 
                	      //relationship that is on failback.
                	      if(acpair.getState().equals("Recovering") || acpair.getState().equals("Unknown"))
                	      {
                	          Log.trace(this, METHOD, "BC pair consistency: " + pEx.getIsConsistent() + " update AC pair in db");
                	          // Only a master pair still Recovering or Unknown is moved to Target
                	          // Available with this pair's consistency; any other state means the
                	          // completion belongs to a different driver.
                	          Repository.pair.updatePairStateAndConsistency(acpair, "Target Available", pEx.getIsConsistent() );
                	      }
                	      else
                	      {
                	          Log.trace(this, METHOD, "Received FRR complete event but pair for seq " + acpair.getSequenceName() + " is not in a recovering state so it must be for another GM driver...ignore");
                	      }
                	  }
                	  else
                	  {
                		  Log.trace(this, METHOD, "did not find a Master pair");
                	  }
                  }
              }
              // A message ID whose parsed result type is non-zero counts as an error, both for the
              // stored message and for the newest one.
              boolean old_isError = (CmdResult.parseResultType(pEx.getOldMessageID()) != 0) ? true : false;
              boolean new_isError = (CmdResult.parseResultType(pEx.getMostRecentMsgID()) != 0) ? true : false;
              // Both snapshots are taken before updatePairInDB, so the event's old values are the
              // state from before the restore finished.
              sce = new FRRCompleteEvent(
            		  pEx.getSourceID(), pEx.getTargetID(), "frr issued", 
            		  pEx.getState(), pEx.getIsConsistent(), pEx.getIsShadowing(), old_isError, pEx.getTimestamp(),
            		  pEx.getNewState(), pEx.getNewIsConsistent(), pEx.getNewIsShadowing(), new_isError, pEx.getNewTimestamp());
              Log.trace(this, METHOD, "Update BC pair in db");
              
              updatePairInDB(pEx);
          }
          else if (currState.equals("Terminating") && "Defined".equals(newState))
          {
        	  Log.trace(this, METHOD, "Changing state from Terminating to Defined");
              // Reached when a terminate left the pair Terminating and the hardware has now
              // dropped the relationship; the pair becomes Defined and not shadowing.
              PairExtended pEx = new PairExtended(pair);
              pEx.setNewState("Defined");
              pEx.setNewIsShadowing(false);
              updatePairInDB(pEx);
              if (null == sce) {
                  sce = new StateChangeEvent(null,
                                             pEx.getState(),
                                             pEx.getIsConsistent(),
                                             pEx.getIsShadowing(),
                                             false,
                                             pEx.getTimestamp(),
                                             pEx.getNewState(),
                                             pEx.getNewIsConsistent(),
                                             pEx.getNewIsShadowing(),
                                             false,
                                             pEx.getNewTimestamp());
              }
          }
          else if (("Defined".equals(newState) || (relEvent.getNumberOutOfSync() == 0)) 
        		  && currState.equals("Target Available"))
          {
              // Example: a stored Target Available pair receives an event with 0 out-of-sync
              // tracks. The hardware is re-queried, unless the policy is AVOID, to confirm the
              // copy is really done before shadowing is cleared.
              boolean changeShadowing = true;
              Log.trace(this, METHOD, "Querying hw for pair state and OOS if necessary");
              PairExtended pe = new PairExtended(pair);
 
              Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> queryResults = 
            	  requeryPair(pe, relEvent, policy);
              
              for (Iterator iterator = queryResults.keySet().iterator(); iterator.hasNext();) {
						PairExtended pairEx = (PairExtended) iterator.next();
						pe = pairEx;
						relEvent = queryResults.get(pairEx);
						break;
						//TODO If we keep the requery code then this code will have to check for each pairEx source/target for match.
				  }  
              
              Log.trace(this, METHOD,  
  				"hwrelstate = " + relEvent.getPairState() + 
            		" rel OOS = " + relEvent.getNumberOutOfSync() +
            		" pair.getState() = " + pe.getState());
              
              //if the hw still has it in PIT_ESTABLISHED, then
              //there are out of sync tracks to process.
              if(relEvent.getPairState().equals("PIT_ESTABLISHED") && relEvent.getNumberOutOfSync() > 0)
              {
            	  // Still PIT_ESTABLISHED with tracks left, so the pair keeps shadowing and no
            	  // event is produced.
            	  changeShadowing = false;
              }
              else if(relEvent.getPairState().equals("Defined") && areLastEstablishFlagsPersistent() && 
            		  !pe.getState().equals("Defined") && !pe.getPendingState().equals("Restored"))
              {
            	  //the pair should have been persistent but the hardware removed it
            	  Log.trace(this, METHOD, "the pair went defined on the hw but should have been persistent and wasn't terminated by tpcr");
            	  // The stored pair is reset to Defined with IWNR2072E attached, the message is
            	  // logged, and no event is returned. The pending state Restored excludes pairs
            	  // left by a restore from this branch.
            	  changeShadowing = false;
            	  RMCmdResult cmdresult = new RMCmdResult("IWNR2072E", new String[]{sessionName, pe.getCopysetID(), pe.getSourceID(), pe.getTargetID()});
            	  cmdresult.setSession(sessionName);
                  Log.message(this, METHOD, cmdresult); 
                  Repository.pair.updatePairInformation(pe, "Defined", "", true, "", false, false, cmdresult);
              }
              else if (getStateMgr().getCopyRules().getSequence(sequenceName).isIgnoreOOS()) {
            	  	// Sequences that ignore out-of-sync counts never clear shadowing here.
            	  	changeShadowing = false;
              }
              
              if (changeShadowing) {
                  // Shadowing is cleared directly in the repository using the pair from before the
                  // requery. The event reports the same state on both sides and only the shadowing
                  // flag going from its stored value to false.
                  Repository.pair.updatePairIsShadowing(sessionName, pair.getSourceID(), pair.getTargetID(), false);
                  if (!ignoreOOS) {
                      // A non-zero result type on the stored last result marks both sides of the
                      // event as errors.
                      boolean isError = (pair.getLastResult().getResultType() == 0) ? false : true;
                      sce = new StateChangeEvent(null,
			         currState,
			         pair.getIsConsistent(),
			         pair.getIsShadowing(),
			         isError,
			         pair.getTimestamp(),
			         currState,
			         pair.getIsConsistent(),
			         false, isError,
			         pair.getTimestamp());
                  }
              }                  
          }
          else {
        	  
              Log.trace(this, METHOD, "Nothing to do with this event.");
              sce = null;
          }
          Log.exit(this, METHOD, sce);
          return sce;
      }
    
      Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> requeryPair(
    		  PairExtended pair, 
    		  Relationship<ESSVolumeIdentification, ESSVolumeIdentification> hwRel, QueryPolicy policy) {
      	
    	  // Returns a table that always holds an entry for the freshest stored copy of the pair.
    	  // That entry maps to the re-queried relationship when the hardware returned one, and to
    	  // the caller's relationship otherwise. With ISSUE, the pair is queried in its own stored
    	  // direction and the table may also hold the query's own entry.
    	  final String METHOD = "requeryPair";
    	  Log.entry(this, METHOD, policy);
    	  Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> queryResults = 
        	  new Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>>();  
    	  switch(policy) {
    	  	case AVOID:
    	  		break;
    	  	default:
    	  		// A separate copy is handed to the query, so the query's key and the caller's pair
    	  		// are different objects.
    	  		Collection<PairExtended> pairCol = new ArrayList<PairExtended>();
        		pairCol.add(new PairExtended(pair));
        		queryResults  = hwQueryPairs(true, pair.getDirection(), pairCol);
        		Relationship<ESSVolumeIdentification, ESSVolumeIdentification> newHwRel = queryResults.get(pair);
  	          	if (newHwRel != null) {
  	          		hwRel = newHwRel;
  	          	}
    	  }
    	  //Note - irrespective of query results, always make sure PairExtended is freshest possible state
    	  PairLocal freshPair = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), sessionName);
    	  if (null != freshPair)
    		  pair = new PairExtended(freshPair);
    	  // Added after the query so the caller can look the relationship up by the refreshed
    	  // pair.
    	  queryResults.put(pair, hwRel);
        
    	  Log.exit(this, METHOD);
    	  return queryResults;
      }
      
      /**
       * Executes state check on the given input fcPairEvents,
       * If pair's are queried successfully then invoke the listener..
       */
      @Override
      public void changePairStates(Collection<PairEvent> pairEvents, StateChangeEventListener listener) {
      	
    	  // Each event's pair is refreshed from the repository and routed by needsToIssueHwQuery.
    	  // Events that need no query are handled one by one; the rest share one batched query
    	  // through changePairStateBulk. Every non-null event is passed to the listener with this
    	  // driver's reference, single events first.
    	  final String METHOD = "changePairStates";
          Log.entry(this, METHOD);

          // A null collection is ignored and the listener is never called.
          if (pairEvents == null) {
              Log.exit(this, METHOD, "pairEvents was null.");
              return;
          }

          Log.trace(this, METHOD, "Processing " + pairEvents.size() + " events.");

          Collection<PairEvent> pairEventsThatNeedQuery = new ArrayList<PairEvent>();
          Collection<PairEvent> pairEventsWithoutQuery = new ArrayList<PairEvent>();

          for( PairEvent event : pairEvents  ) {

        	  PairLocal eventPair = event.getPair();
        	  PairLocal pLatest = Repository.pair.findPair(eventPair.getSourceID(), eventPair.getTargetID(), eventPair.getSessionName());
        	  
        	  if (pLatest != null) {
        		  // The relationship and event type are kept; only the pair is swapped for the
        		  // stored copy.
        		  event = new PairEvent(pLatest, event.getRelationship(), event.getEvent());
        	  }
        	  
        	  if (needsToIssueHwQuery(event.getPair(), event.getRelationship())) {
        		  pairEventsThatNeedQuery.add(event);
        	  }
        	  else {
        		  pairEventsWithoutQuery.add(event);
        	  }
          }

          for( PairEvent event : pairEventsWithoutQuery ) {
              StateChangeEvent localEvent  = changePairState(event.getPair(), event.getRelationship());
              if (localEvent == null) {
                  continue;
              }
              listener.stateChangeEvent(getRefToDriverLocal(), localEvent);
          }
          
          // Batching issues at most one hardware query per direction instead of one per pair.
          if (pairEventsThatNeedQuery.size() > 0) {
        	  Collection<StateChangeEvent> events = changePairStateBulk(pairEventsThatNeedQuery);
        	  for( StateChangeEvent localEvent : events) {
        		  listener.stateChangeEvent(getRefToDriverLocal(), localEvent);
        	  }
          }
          
          Log.exit(this, METHOD);
      }

      /**
       * This method is used to process a batch of events. It reduces the number of queries that get issued by doing
       * a bulk query to figure out the correct state for all given events.
       * @param pairEventsThatNeedQuery
       * @return
       */
      private Collection<StateChangeEvent> changePairStateBulk( Collection<PairEvent> pairEventsThatNeedQuery ){
    	  // Queries all pairs at once and applies the Target Available rules of changePairState to
    	  // each pair found in the results. Pairs the hardware returned nothing for produce no
    	  // event. Every IWNR2072E raised in the batch is logged once, wrapped in a single
    	  // IWNR2099E message.
    	  final String METHOD = "changePairStateBulk";
    	  Collection<StateChangeEvent> sces = new ArrayList<StateChangeEvent>();
    	  
          Log.trace(this, METHOD, "Querying hw for pair state and OOS");
          PairExtended pe = null;
 
          Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> allQueryResults = 
        	  issueQueries(pairEventsThatNeedQuery);
          
         List<CmdResult> msgResults = new ArrayList<CmdResult>();
         CmdResult cmdresult = null; 
          for (Iterator<Map.Entry<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>>> iterator = allQueryResults.entrySet().iterator(); iterator.hasNext();) {
        	  Map.Entry<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> entry = iterator.next();
        	  pe = entry.getKey();
        	  Relationship<ESSVolumeIdentification, ESSVolumeIdentification> rel = entry.getValue();
        	  boolean changeShadowing = true;
				// The event's old state comes from the query key, read before the repository
				// refresh below.
				PairLocal pair = pe;
	            String currState = pair.getState();
	            
	            //Get the freshest possible state from DB
	            PairLocal freshPair = Repository.pair.findPair(pe.getSourceID(), pe.getTargetID(), sessionName);
	            if(null != freshPair)
	            	  pair = freshPair;
	            
	            if (rel != null) {
	            	Log.trace(this, METHOD, 
	            			"hwrelstate = " + rel.getPairState() + 
	            			" rel OOS = " + rel.getNumberOutOfSync() + 
	            			" pair.getState() = " + pair.getState());
	            }
	            else {
	            	Log.trace(this, METHOD, 
      	              "rel == null" + 
      	              ", pair.getState() = " + pair.getState());
	            }
	            
	            if(rel != null && rel.getPairState().equals("PIT_ESTABLISHED") && rel.getNumberOutOfSync() > 0)
	            {
	          	  changeShadowing = false;
	            }
	            else if(rel != null && rel.getPairState().equals("Defined") && areLastEstablishFlagsPersistent() && 
	          		  !pair.getState().equals("Defined") && !pe.getPendingState().equals("Restored"))
	            {
	          	  // This branch compares the refreshed pair's state but the query key's pending
	          	  // state.
	          	  Log.trace(this, METHOD, "the pair went defined on the hw but should have been persistent and wasn't terminated by tpcr");
	          	  changeShadowing = false;
	          	  cmdresult = new CmdResult("IWNR2072E", new String[]{sessionName, pe.getCopysetID(), pe.getSourceID(), pe.getTargetID()});
	          	  // The Defined reset is written through the query key, and its result is kept for
	          	  // the summary message.
	          	  Repository.pair.updatePairInformation(pe, "Defined", "", true, "", false, false, cmdresult);
	          	  msgResults.add(cmdresult);
	            }
	            else if (getStateMgr().getCopyRules().getSequence(sequenceName).isIgnoreOOS()) {
	          	  	changeShadowing = false;
	            }
	            
	            // Reached only when the sequence does not ignore out-of-sync counts, because that
	            // case already cleared changeShadowing, so the event is built unconditionally
	            // here.
	            if (changeShadowing) {
	                Repository.pair.updatePairIsShadowing(sessionName, pair.getSourceID(), pair.getTargetID(), false);
	                boolean isError = (pair.getLastResult().getResultType() == 0) ? false : true;
	                StateChangeEvent sce = new StateChangeEvent(null,
	                		currState,
	                		pair.getIsConsistent(),
	                		pair.getIsShadowing(),
	                		isError,
	                		pair.getTimestamp(),
	                		currState,
	                		pair.getIsConsistent(),
	                		false, isError,
	                		pair.getTimestamp());
	                sces.add(sce);
	            }                  
			}
          
          if(!msgResults.isEmpty()) {
              // One summary message per batch, with each pair's IWNR2072E result attached as a
              // sub-result.
              RMCmdResult result = new RMCmdResult("IWNR2099E", new String[]{sessionName}, 
            		  msgResults.toArray(new CmdResult[msgResults.size()]));
	    	  result.setSession(sessionName);
	          Log.message(this, METHOD, result);
	      }
          
          return sces;
      }

      /** 
       * Retrieve pair info from hw based on direction.
       * @param pairEventsThatNeedQuery
       * @return
       */
      private Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> issueQueries(Collection<PairEvent> pairEventsThatNeedQuery) {
		// Splits the pairs by stored direction so each group is queried with matching source and
		// target orientation. A group with no pairs is not queried and contributes an empty table.
		// Both tables are merged with the reverse results last, so a key present in both keeps the
		// reverse relationship.
		Collection<PairExtended> pairColForward = new ArrayList<PairExtended>();
		Collection<PairExtended> pairColReverse = new ArrayList<PairExtended>();
		for( PairEvent pairEvent : pairEventsThatNeedQuery){
			PairLocal pair = pairEvent.getPair();
			PairExtended pe = new PairExtended(pair);
			if(pair.getDirection()) {
				pairColForward.add(pe);
			}
			else {
				pairColReverse.add(pe);
			}
		}
		
		Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> queryResultsForward = 
    	  new Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>>();
		Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> queryResultsReverse = 
	    	  new Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>>();
		
		if (pairColForward.size() > 0) 
			queryResultsForward = hwQueryPairs(true, true, pairColForward);
		if (pairColReverse.size() > 0)
			queryResultsReverse = hwQueryPairs(true, false, pairColReverse);
		
		Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> allQueryResults = 
			new Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>>();
		
		allQueryResults.putAll(queryResultsForward);
		allQueryResults.putAll(queryResultsReverse);

		return allQueryResults;

	}

      /**
       * see if a pair needs a query 
       * @param pair
       * @param relEvent
       * @return
       */
      public boolean needsToIssueHwQuery(
    		                 PairLocal pair, 
    		                 Relationship relEvent)
    		                   			               		   
      {
	  	  // Returns true when the outcome depends on current hardware data: any poller-generated
	  	  // event, an event whose out-of-sync track count is marked invalid, or a Target Available
	  	  // pair that sees Defined or zero out-of-sync tracks in a sequence that does not ignore
	  	  // them. Null input, non point-in-time events and the Restoring or Terminating to Defined
	  	  // transitions return false.
	  	  final String METHOD_NAME = "needsToIssueHwQuery";
    	  
    	  if (relEvent == null || pair == null) {
    		  Log.trace(this, METHOD_NAME, "pair or relationship was null");
    		  return false;
    	  }

    	  String currState = pair.getState();
    	  String newState = relEvent.getPairState();

    	  //TODO- also we must check "Copy Mode" to find out whether pair state should be PIT_ESTABLISHED.


    	  if (!(relEvent instanceof ESSPITRelationship)) {
    		  Log.trace(this, METHOD_NAME, "Event was not ESSPITRelationship");
    		  return false;
    	  }

    	  //Poller may have sent this event. This does not provide any meaningful difference between current state and hw state.
    	  //This check causes this method to return true.
    	  if (relEvent.wasStateChangeGeneratedByPoller()) {
    		  // Checked before the state transitions, so even a poller event for a Restoring pair
    		  // going Defined is routed to the bulk path.
    		  return true;
    	  }

    	  //cast to ESSPITRelationship.
    	  ESSPITRelationship ESSPITRelEvent = (ESSPITRelationship) relEvent;

    	  if (currState.equals("Restoring") && newState.equals("Defined")) {
    		  return false;
    	  }
    	  else if (currState.equals("Terminating") && "Defined".equals(newState))
    	  {
    		  return false;
    	  }
    	  else if(ESSPITRelEvent.isOOSTracksInvalid()) {
              // Out-of-sync data marked invalid cannot be used, so the pair is queried whatever
              // its states.
              return true;
          }  
          else if (("Defined".equals(newState) || (relEvent.getNumberOutOfSync() == 0)) 
        		  && currState.equals("Target Available"))
          {

              // Example: for a Target Available pair with an event showing zero out-of-sync
              // tracks, this returns false only if the sequence ignores out-of-sync counts.
              if (getStateMgr().getCopyRules().getSequence(sequenceName).isIgnoreOOS()) {
            	  return false;
              }
              
              if (currState.equals("Target Available")) {

                  return true;
              }
              else {
            	  return false;
              }
          }
          else {
        	  return false;
          }
      }

      /**
       * ESS FC does not listen for ConsistencyGroupEvents, therefore this method will be a no-op.
       *
       */
      @Override
      public StateChangeEvent changeConsistencyGroupState(ConsistencyGroupEvent event){
          return null;
      }

      /**
       * Method checks the state of the hardware to determine if it is in sync with the session Object,
       * if it is not in sync, the session Object is modified accordingly.
       */
      @Override
      public void stateCheck()
      {
    	  // Skips the check when the state manager is not yet set or reports status -1, or when
    	  // the driver has no pairs. Defined pairs are not queried; Restoring pairs and all other
    	  // pairs are checked in separate batches. Any exception is logged rather than thrown, so
    	  // flash and terminate can call this as a final step.
    	  Log.entry(this, "stateCheck", sessionName + " " + driverName + " sequence is " + sequenceName);
    	  try {
    		  StateMgr statemgr = getStateMgr();
    		  if (statemgr != null) {
    			  if (statemgr.getStatus() == -1) {
    				  Log.trace(this, "stateCheck", "This session is inactive, not going to perform hardware state check.");
    				  Log.exit(this, "stateCheck", driverName);
    				  return;
    			  }
		    	  Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
		    	  if (pairs == null || pairs.size() == 0) {
		    		  Log.exit(this, "stateCheck", driverName);
		    		  return;
		    	  }
		    	  
		    	  ArrayList<PairExtended> allTgtAvailPairEx = 
		    	  	new ArrayList<PairExtended>(pairs.size());

                  ArrayList<PairExtended> allRestoringPairsEx = 
                      new ArrayList<PairExtended>(pairs.size());
                  
		    	  List<PairExtended> pairsToUpdate = new ArrayList<PairExtended>(pairs.size());
		    	  boolean seqdir = getSequenceDirection();
		    	  for(PairLocal p : pairs)
		    	  {
		    		  PairExtended pEx = new PairExtended(p);
                      // Defined pairs have no relationship on the hardware to check.
                      if(pEx.getState().equals("Defined")) {
                          Log.trace(this, "stateCheck", pEx.getSourceID() + " is Defined. Not checking the hardware for this pair.");
                      }
                      else if(pEx.getState().equals("Restoring")) {
                            allRestoringPairsEx.add(pEx);
                      }
                      else {
		    			  allTgtAvailPairEx.add(pEx);
		    		  }
		    	  }
		    	  
		    	  if(!allTgtAvailPairEx.isEmpty())
                  {
		    		  pairsToUpdate.addAll(checkHardware(allTgtAvailPairEx, seqdir));
                  }

                  // A restore issues its command with the sequence direction inverted, so the
                  // restoring relationship exists with source and target swapped on the hardware.
                  if(!allRestoringPairsEx.isEmpty())
                  {
                      //below the check forward direction is set to not seqdir for the restoring pairs.
                      pairsToUpdate.addAll(checkHardware(allRestoringPairsEx, !seqdir));
                  }

                  if (!pairsToUpdate.isEmpty()) {
	        	    // checkHardware returns only Terminating pairs whose relationship has gone;
	        	    // every other pair was already handled through changePairState's own
	        	    // repository writes.
	        	    updatePairsInDB(pairsToUpdate);
	    		  }
    		  }
    		  else {
    			  Log.trace(this, "stateCheck", "statemgr not found...not yet initialized?");
    		  }
    	  }
    	  catch (Exception e) {
    		  Log.exception(this, "stateCheck", e);
    	  }
    	  Log.exit(this, "stateCheck", driverName);
      }
      
      /**
       * Send a query to the hardware for a list of pairs so that the state can
       * be checked for accuracy.
       * Returns the terminating pairs that have no relationship on the hardware
       * and need to be updated to Defined.
       * @param pairs
       * @return
       */
      private List<PairExtended> checkHardware(ArrayList<PairExtended> pairs, boolean direction)
      {
    	  // Queries with noResultsOnError set, so a pair whose query returned an error makes this
    	  // return an empty list without checking any pair. A Terminating pair with no
    	  // relationship is marked Defined and returned for the caller to persist. Every other
    	  // pair goes through changePairState with AVOID, and the event it returns is discarded.
    	  final String METHOD = "checkHardware";
    	  Log.entry(this, METHOD, sessionName + " " + direction);
    	  
    	  List<PairExtended> pairsToUpdate = new ArrayList<PairExtended>();
    	  
		  Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> pairResults; 
		  try {
			  pairResults = hwQueryPairs(true, direction, pairs, true, false);
		} catch (FCQueryException e) {
			  RMLog.log.exception(this, METHOD, e);
			  return pairsToUpdate;
		}
          /* Update the pairs in the hash based upon the results from the hardware */
          for (PairExtended pEx : pairs)
          {
        	  Relationship<ESSVolumeIdentification, ESSVolumeIdentification> relationship = pairResults.get(pEx);
        	  // The relationship is looked up first because the table is keyed by the original
        	  // object; the pair is then reloaded so the state checks see the latest stored state.
        	  pEx = new PairExtended(Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID(), pEx.getSessionName()));
        	  if ("Terminating".equals(pEx.getState()) && null == relationship) {
                  Log.trace(this, METHOD, "No Relationship returned for " + pEx.getSourceID());

                  pEx.setNewState("Defined");
                  pEx.setNewIsShadowing(false);
                  pairsToUpdate.add(pEx);
        		  
        	  }
        	  
        	  else {
        		  // A null relationship here makes changePairState return immediately.
        		  changePairState(pEx, relationship, QueryPolicy.AVOID);
        	  }
        	  
          }

          //return the list of pairs for updating
          return pairsToUpdate;
      }

      /**
       * Sets the options on a pair.
       * UNUSED BY DRIVER for ESS FC
       */
      @Override
      public CmdResult[] setOptions()
      {
    	  return null;
      }

      /**
       * UNUSED BY DRIVER for ESS FC
       */
      @Override
      public SequenceSpecifics getSequenceSpecifics() throws ControlException {
          return null;
      }
      
      /**
       * Create a pair for this driver.  The pair passed in becomes the Master pair.
       * No management of slave pairs is necessary.
       * @param pair The master pair.
       * @return
       * @throws ControlException
       */
      @Override
      public CmdResult[] createPair(PairLocal pair, CmdFlags flags, String timestamp)
      		throws ControlException {
    	  
          // Delegates to createPairs with a one-element list and no status listener, then returns
          // the results stored under the same pair object.
          if (pair == null) {
              throw new IllegalArgumentException("pair cannot be null.");
          }

          Map<PairLocal, CmdResult[]> results = createPairs(Arrays.asList(pair), flags, timestamp, null);
          return results.get(pair);
      }

      @Override
      public <T extends PairLocal> Map<T, CmdResult[]> createPairs(Collection<T> pairs, CmdFlags flags, String timestamp,
      		CommandStatusListener statusListener)
      		throws ControlException {
      	
          // Chooses one outcome for all given pairs. They are flashed at once when the sequence
          // option establish-if-active is set and some pair of the sequence is already Target
          // Available. They are marked Prepared when the session is Prepared and the copy rules
          // type is FC. Otherwise only IWNR2001I is recorded. Every pair is persisted and then
          // mapped to its own result array.
          final String METHOD = "createPairs";
          Log.entry(this, METHOD, pairs.size(), flags);
      	
      	  if(flags == null)
      	  {
      		  flags = new CmdFlags();
      	  }
          //Initialize date outside of loop for speed.
          Date date = RMUtil.parseFormattedDate(timestamp);
          
          ArrayList<PairExtended> pExs = new ArrayList<PairExtended>(pairs.size());
         
          // Keeps each input pair's PairExtended so results can be built per caller object after
          // the database update.
          Map<T, PairExtended> tToPExMap = new HashMap<T, PairExtended>(pairs.size());
          for (T pair : pairs){
              PairExtended pEx = new PairExtended(pair);
              pExs.add(pEx);

              tToPExMap.put(pair, pEx);
          }

          SessionLocal sesLocal = SessionDBCmdHandler.findSession(sessionName);
          boolean sequenceDirection = getSequenceDirection();
          Log.trace(this, METHOD, "sequenceDirection:"+sequenceDirection);

          // arePairsInTgtAvail looks at the sequence's stored pairs, so new pairs are flashed only
          // if an existing pair is already Target Available.
          if (establishIfShadowing() && arePairsInTgtAvail()) {
              Log.trace(this, METHOD, "This pair needs to be flashed on the HW.");
              FCFlags hwFlags = buildHWFlags(1, flags);
              copyCmd(sequenceDirection, pExs, "", hwFlags, 
            		  "IWNR2001I", timestamp);
              for (PairExtended pEx : pExs){
            	  // Success marks the pair Target Available and shadowing.
            	  // FLASH_ALWAYS_SET_ISCONSISTENT_FALSE makes it inconsistent,
            	  // FLASH_SUCCESS_NO_CHANGE_ISCONSISTENT keeps the stored value, and otherwise it
            	  // becomes consistent.
            	  if (pEx.isNewMsgIDSuccess()) {
                      pEx.setNewState("Target Available");
                      pEx.setNewIsShadowing(true);
                      pEx.setNewIsNew(false);
                      if (flags.isOptionSet(ESSFCFlashCmdOption.FLASH_ALWAYS_SET_ISCONSISTENT_FALSE)) {
                          pEx.setNewIsConsistent(false);
                      }
                      else if (flags.isOptionSet(ESSFCFlashCmdOption.FLASH_SUCCESS_NO_CHANGE_ISCONSISTENT)) {
                          //don't change consistency
                      }
                      else {
                          pEx.setNewIsConsistent(true);
                      }
                  }
                  else {
                      // A failed flash leaves the pair Defined, inconsistent and new.
                      pEx.setNewState("Defined");
                      pEx.setNewIsConsistent(false);
                      pEx.setNewIsShadowing(false);
                      pEx.setNewIsNew(true);
                  }
              }

          }
          else if ("Prepared".equals(sesLocal.getState()) && isPointInTimeCopyRules()) {
              for (PairExtended pEx : pExs) {
                  // Prepared pairs start out shadowing but inconsistent, with an empty timestamp,
                  // as start also sets them.
                  pEx.setNewState("Prepared");
                  pEx.setNewIsShadowing(true);
                  pEx.setNewIsConsistent(false);
                  pEx.setNewTimestamp("");
                  pEx.setNewIsNew(false);
                  pEx.setNewMsgID("IWNR2001I", date);
              }
          }
          else {
              Log.trace(this,METHOD, "Do not need to establish this pair on HW.");
              for (PairExtended pEx : pExs)
                  pEx.setNewMsgID("IWNR2001I", date);
          }
          
          updatePairsInDB(pExs);
          Map<T, CmdResult[]> allResults = new HashMap<T, CmdResult[]>(pairs.size());
          for (T pair : pairs) {
          	PairExtended pEx = tToPExMap.get(pair);
          	// One result array per pair, looked up through the map built above.
          	CmdResult[] pairResults = ResultPackage.cmdExit(pEx, true, null, date, true);
          	allResults.put(pair, pairResults);
          }
          Log.exit(this, METHOD);
          return allResults;
      }

      private boolean isPointInTimeCopyRules() {
          StateMgr statemgr = getStateMgr();
          // True only when the copy rules type is FC.
          return ("FC".equals(statemgr.getCopyRules().getType()));
      }

      private boolean arePairsInTgtAvail() {
          // Counts Target Available pairs across the whole sequence, not just this driver.
          Collection<PairLocal> pairs = Repository.pair.findPairsBySequenceAndState(sessionName, sequenceName, "Target Available");
          Log.exit(this, "arePairsInTgtAvail", "num target available pairs:" +  pairs.size());
          return !pairs.isEmpty();
      }
      
      private boolean arePairsShadowing() {
          // Counts shadowing pairs within this driver; flash uses this to decide whether an
          // incremental restore becomes a Fast Reverse Restore.
          int numShadowing = Repository.pair.findNumPairsInDriverByShadowing(sessionName, driverName, sequenceName, true);
          Log.exit(this, "arePairsShadowing", "num shadowing pairs:" +  numShadowing);
          return numShadowing != 0;
      }
      
      public boolean establishIfShadowing() {
          // Reads the sequence options for the session's production role, falls back to the
          // default options when that role has none, and returns their establish-if-active
          // setting.
          StateMgr sm = getStateMgr();
          Sequence seq = sm.getCopyRules().getSequence(sequenceName);
          SequenceOptions so = seq.getSequenceOption(sm.getProductionRole());
          if (so == null) {
            so = seq.getSequenceOption("default");
          }
          else
        	  Log.trace(this, "establishIfShadowing", "found non-default sequence options");

          boolean establishIfShadowing = so.getEstablishIfActive();
          Log.exit(this, "establishIfShadowing", "establishIfShadowing boolean:"+ establishIfShadowing);
          return establishIfShadowing;
      }

      /**
       * Issue terminate against this driver's pair
       * @param pair
       * @param flags
       * @return
       * @throws ControlException
       */
      @Override
      public CmdResult[] deletePair(PairLocal pair, CmdFlags flags, String timestamp)
      		throws ControlException {
    	  
           // Wraps the single pair in a list for deletePairs.
           Log.entry(this, "deletePair", pair.getSourceID() + "|" + pair.getTargetID());
           ArrayList<PairLocal> pairs = new ArrayList<PairLocal>();
           pairs.add(pair);
           return deletePairs(pairs, flags, timestamp);
      }
      
      /**
       * Delete a list of pairs from a passed in collection
       * @param pairs
       * @param flags
       * @param timestamp
       * @return
       * @throws ControlException
       */
      @Override
      public CmdResult[] deletePairs(ArrayList<PairLocal> pairs, CmdFlags flags, String timestamp)
      		throws ControlException {
    	  // A pair goes to a hardware terminate only when neither the pair nor the session's state
    	  // manager is Defined. All other pairs are marked Defined and written at once by
    	  // markPairDefined. A failure to read the sequence direction aborts with IWNR2999E before
    	  // any pair is touched.
    	  Log.entry(this, "deletePairs", pairs.size());
    	  Date date = RMUtil.parseFormattedDate(timestamp);
    	  boolean sequenceDirection;
    	
    	  try {
    		  sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
    	  }
    	  catch (CSMDBException e2) {
    		  Log.exception(this, "exception", e2);
    		  throw new ControlException("IWNR2999E", new String[0]);
    	  }
          Log.trace(this, "deletePair", "sequenceDirection:"+sequenceDirection );
          
          ArrayList<PairExtended> pairsToTerminate = new ArrayList<PairExtended>(pairs.size());
          ArrayList<PairExtended> allUpdatedPairs = new ArrayList<PairExtended>(pairs.size());
          for (PairLocal pair : pairs) {
        	  PairExtended pe = new PairExtended(pair);
              if (!"Defined".equals(pair.getState()) && !"Defined".equals(getStateMgr().getState())){
              //if pair is not defined, then we terminate the pair
            	  pairsToTerminate.add(pe);
              } else { 
              //This method changes values for the pair by calling objects setNewX methods. Must persist in database differently.
                  allUpdatedPairs.add(markPairDefined(pe, date));
              }
          }
   	
          if (pairsToTerminate.size() > 0)
          {
              Log.trace(this, "deletePair", "This pair needs to be removed from the hardware.");
              boolean terminateException = false;
              // Command 2 with no extra options. The soft-delete setting is read from flags, so
              // flags must be non-null once any pair reaches this step.
              FCFlags fcFlags = new FCFlags(2, null);
              try {
                  //modifies a PairExtended object as well.
                  copyCmd(sequenceDirection, pairsToTerminate,"", fcFlags, "IWNR2002I", timestamp, flags.getSoftDelete());
              }
              catch (ControlException ce) {
                  // A thrown ControlException gives every pair in the batch the exception's
                  // message ID, while their state stays as it was.
                  Log.exception(this, "deletePair", ce);
                  terminateException = true;
                  for (PairExtended errorPair : pairsToTerminate) {
                    errorPair.setNewMsgID(ce.getMessageID(), date);
                    allUpdatedPairs.add(errorPair);
                  }
              }
              if (!terminateException) {
                  for (PairExtended pe : pairsToTerminate) {
                	  if (pe.getLastResult().getResultType() != 0) {
                		  Log.warning(this, "deletePair", "There was an error trying to remove this pair from the hardware.");
                		  
                		  //This way, we can persist the new message id of last result but in memory the pair is as unchanged as possible.
                		  pe.setNewMsgID("IWNR2002I", date);
                		  allUpdatedPairs.add(pe);
                	  }
                	  else {
                      // Each pair terminated on the hardware is marked Defined and written
                      // individually.
                      allUpdatedPairs.add(markPairDefined(pe, date));
                	  }
                  }
              }
          }
          Log.exit(this, "deletePairs");
          // Results cover every pair, whether it was terminated on the hardware or only marked
          // Defined.
          return ResultPackage.cmdExit(allUpdatedPairs, true, null, date, true);
      }
      
      private PairExtended markPairDefined(PairExtended pe, Date date){
          // Sets every new value to the Defined, inconsistent, non-shadowing, new state with
          // IWNR2002I, and writes it to the repository right away. The same object is returned so
          // the caller can add it to its result list.
          pe.setNewState("Defined");
          pe.setNewIsConsistent(false);
          pe.setNewIsShadowing(false);
          pe.setNewIsNew(true);
          pe.setNewTimestamp("");
          pe.setNewPendingState("");
          pe.setNewMsgID("IWNR2002I", date);
          Repository.pair.updatePairInformation(pe, 
          										pe.getNewState(),
												pe.getNewIsNew(), 
												pe.getNewTimestamp(), 
												pe.getNewIsConsistent(), 
												pe.getNewIsShadowing(), 
												pe.getLastResult()); 
          return pe;
      }
      

      
      /**
       * Issues Flash cmd to underlying driver.
       * @param flags
       * @param timestamp
       * @return
       * @throws ControlException
       */
      @Override
      public CmdResult[] flash(CmdFlags flags, String timestamp)
        throws ControlException {
      
          // Resolves the flags, then flashes every pair of the driver. Null flags become an empty
          // set, and an empty set is replaced by the session's ESSFC option flags when they exist.
          // A set containing ApplyFCOptionsCmdFlag gets every session option added. PERSISTENT is
          // added only when the hardware has the persistent feature, unless
          // BYPASS_PERSISTENT_CHECK_FOR_PRACTICE is set.
          final String METHOD = "flash";
          Log.entry(this, "flash");
          if (flags != null) {
              
              ESSFCOptions p = getESSFCOptions();
              if (p != null) { // other schemes are possible for checking if the given flags are applicable...
                  if (flags.getCmdOptions().length == 0) {
                      flags = p.getFlags();
                  }
                  
                  else if (allowsUserOptions(flags.getCmdOptions()) ) {
                      Log.debug(this, "flash", "hasApplyFCOptions is True");
                      CmdFlags newFlags = p.getFlags();
                      CmdFlagOption[] options = newFlags.getCmdOptions();
                      for(CmdFlagOption option : options){
                          if (option == ESSFCFlashCmdOption.PERSISTENT && !flags.isOptionSet(ESSFCFlashCmdOption.BYPASS_PERSISTENT_CHECK_FOR_PRACTICE)) {
                            if (hardwareHasFCFeature()) {
                              flags.addCmdOption(option);
                            } else {
                                // The option is dropped with a warning rather than failing the
                                // flash.
                                Log.warning(this, "flash", "Persistent option selected, but hardware does not support it.");
                            }
                          }
                          else {
                              flags.addCmdOption(option);
                          }
                      } 
                  }
              }
              // Applies only when the caller supplied flags, after the session options were
              // merged, so FREEZE is removed even if a session option added it.
              if (CSMConfiguration.get("csm.server.session.options.ESSFCDriver.disableFCConsistecy", false)) {
            	  Log.debug(this, "flash", "Disabling the flash consistency for " + sessionName + " driver = " + driverName);
            	  flags.removeCmdOption(ESSFCFlashCmdOption.FREEZE);
              }
          }
          else
          {
              flags = new CmdFlags();
          }
          
          return flash(Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName), flags, timestamp);
      }

      private boolean hardwareHasFCFeature() {
    	  // Asks the feature code service of the source box whether the persistent feature is
    	  // installed.
    	  FeatureCodeService service = FeatureCodeServiceLocator.getInstance().getFeatureCodeService(sourceBox);
          return service.isFeatureCodeInstalled(FlashCopyFeatureCodes.PERSISTENT);
      }

      private boolean hardwareHasMultiIncrementalFeature() {
    	  // A per-session configuration key turns the feature off even when the hardware has it.
    	  final String METHOD = "hardwareHasMultiIncrementalFeature";
          if (CSMConfiguration.get("csm.server.session.options.ESSFCDriver.disableMultiIncremental." + sessionName, false)) {
              Log.trace(this, METHOD, "Customer has disabled Multiple Incremental FlashCopy (i.e. Change Recording Type 2) for session " + sessionName + ".");
              return false;
          }
          FeatureCodeService service = FeatureCodeServiceLocator.getInstance().getFeatureCodeService(sourceBox);
          return service.isFeatureCodeInstalled(FlashCopyFeatureCodes.MULTI_INCREMENTAL);
      }

      private boolean allowsUserOptions(CmdFlagOption[] cmdFlagOptionArray) {
          // Matches by option name, so any option named ApplyFCOptionsCmdFlag enables merging.
          for(CmdFlagOption option : cmdFlagOptionArray)
          {
              if(option.getOptionName().equals("ApplyFCOptionsCmdFlag"))
                  return true;
          }
          return false;
      }

      private ESSFCOptions getESSFCOptions(){
          // Looks under the key ESSFC first and then under ESSFC followed by the sequence name;
          // returns null when neither exists.
          final String METHOD = "getESSFCOptions";
          CopyRules rules = getStateMgr().getCopyRules();
          ESSFCOptions p = (ESSFCOptions)rules.options.get("ESSFC");
          if (p == null) {
                String key = "ESSFC" + getSequenceName();
                p =(ESSFCOptions) rules.getOptions().get(key);
          }
          if (p != null)
        	  Log.debug(this, METHOD, "Found options: " + Arrays.toString(p.getFlags().getHWCmdOptions()));

          return p;
      }
      
      private CmdResult[] flash(Collection<PairLocal> pairs, CmdFlags flags, String timestamp)
        throws ControlException
      {
        // Sorts the pairs, sends the hardware commands, then decides each pair's new state from
        // its message ID and persists the results. Pairs are split into those not Target
        // Available, those Target Available, all pairs to flash, and errored Target Available
        // pairs that may need a new flash. The existing relationships are then either refreshed
        // incrementally or restored, or every selected pair is terminated and flashed again. Only
        // the pairs selected for flashing are returned and persisted.
        final String METHOD = "flash";
        Log.entry(this, "flash(DriverLocal,Collection,CmdFlags)");
        String successMsg;
        boolean allFlashesSuccessfulAndConsistent = true;
        boolean useHWCG = false;
        
        Date date = RMUtil.parseFormattedDate(timestamp);

        boolean onlyFlashNewPairs = false;
        
        // Example: FLASH_NEW_PAIRS_ONLY_IF_LAST_FLASH_INCREMENTAL with wasLastFlashIncremental
        // false leaves every pair eligible; with it true, healthy Target Available pairs are left
        // running.
        if(flags.isOptionSet(ESSFCFlashCmdOption.FLASH_NEW_PAIRS_ONLY) || 
           (flags.isOptionSet(ESSFCFlashCmdOption.FLASH_NEW_PAIRS_ONLY_IF_LAST_FLASH_INCREMENTAL) && wasLastFlashIncremental)) {
            onlyFlashNewPairs = true;
        }
    	//only flash the pairs that are currently consistent
        boolean onlyFlashConsistentPairs = false;
    	// Flashing only consistent pairs also implies flashing only new pairs.
    	if(flags.isOptionSet(ESSFCFlashCmdOption.FLASH_CONSISTENT_PAIRS_ONLY)) {
    		 onlyFlashConsistentPairs = true;
    	     onlyFlashNewPairs = true;
    	}
        
        //
        // Perform Sequential Consistency Group Checks
        //
        boolean checkSeqXConsistency = flags.isOptionSet(ContinuousCmdOption.CHECK_SEQ_X_CONSISTENCY_FIRST);
        String checkSeqXConsistency_seqName = null; 
        if(checkSeqXConsistency)
        {
    		checkSeqXConsistency_seqName = flags.getOptionParameter(ContinuousCmdOption.CHECK_SEQ_X_CONSISTENCY_FIRST);
        	//see if there are inconsistent pairs in that sequence
        	//if so, fail the command otherwise continue
    		int numInconsistent = Repository.pair.findNumPairsInSequenceByConsistency(sessionName, checkSeqXConsistency_seqName, false);
    		// Example: if the named sequence has 2 inconsistent pairs, every pair here gets
    		// IWNR2033E, is persisted, and is returned without any hardware command.
    		if(numInconsistent > 0)
    		{
    			Log.trace(this, METHOD, "there are inconsistent pairs so do not do the automatic flash");
    			ArrayList<PairExtended> allPairs = new ArrayList<PairExtended>(pairs.size());
    			ArrayList<CmdResult> allResults = new ArrayList<CmdResult>(pairs.size());
    			for (PairLocal p : pairs) {
    				PairExtended tempPair = new PairExtended(p);
        			CmdResult tempPairResult = new CmdResult("IWNR2033E", 
                    		new String[]{tempPair.getSourceID(), tempPair.getTargetID(), 
                    					  sequenceName, 
                    					 sessionName, checkSeqXConsistency_seqName });
                    tempPair.setLastResult(tempPairResult);
                    
                    allPairs.add(tempPair);
                    allResults.add(tempPairResult);
    			}
    			updatePairsInDB(allPairs);
                return allResults.toArray(new CmdResult[0]);
    		}
        }
        
        //use consistency from parallel sequence, like GMMetroMirror
        boolean useSeqXConsistency = flags.isOptionSet(ContinuousCmdOption.USE_SEQ_X_CONSISTENCY);
        String useSeqXConsistency_seqName = null;
        Set<String> copysetsConsistentInSeqX = new HashSet<String>();
        // Collects which of this driver's copysets are consistent in the named sequence; a
        // successful flash later copies that consistency onto the pair.
        if(useSeqXConsistency)
        {
            useSeqXConsistency_seqName = flags.getOptionParameter(ContinuousCmdOption.USE_SEQ_X_CONSISTENCY);
            // collect the copyset IDs of this driver's pairs that are consistent in seqX
            String[] currentCSIDs = getCopySetIDsFromPairs(pairs);
            copysetsConsistentInSeqX = Repository.pair.findCopysetIDsForPairsBySequenceAndConsistency(sessionName, useSeqXConsistency_seqName, currentCSIDs, true);
        }
        
        // Every pair gets IWNR2747W, and nothing reaches the hardware or the database.
        if (flags.isOptionSet(PointInTimeCmdOption.NO_FLASH_EXTERNAL_FAILOVER)) {
            ResultPackage resultPack = new ResultPackage(pairs, date);
            resultPack.setAllMsgs("IWNR2747W");
            Log.exit(this, "flash", "No flash external failover bit is set");

            return resultPack.cmdExit(false);

        }
        
        // A restore request changes the success message that each pair's result is compared with
        // below.
        boolean restoreCmd = flags.isOptionSet(ESSFCFlashCmdOption.REVERSE_RESTORE);
        if (restoreCmd) {
            Log.trace(this, "flash", "Processing a Restore user command");
            successMsg = "IWNR2018I";
        }
        else {
            successMsg = "IWNR2016I";
        }
        
        boolean sequenceDirection = getSequenceDirection();
        
        Log.trace(this, "flash", "sequenceDirection:" + sequenceDirection);
        
        // The flags carry the command timestamp; one is generated when absent.
        if(flags.getTimestamp() == null)
        {
            flags.setTimestamp(RMUtil.getFormattedDate());
        }
          
        // A configuration key per session and sequence adds NO_ONLINE_TARGET.
        if (CSMConfiguration.get("csm.server.fail_if_tgt_online." + sessionName + "." + sequenceName, false)) {
            flags.addCmdOption(ESSFCFlashCmdOption.NO_ONLINE_TARGET);
            Log.trace(this, "flash", "Fail if target is online");
        }
        
        ArrayList<PairExtended> pairsNotInTgtAvail = new ArrayList<PairExtended>(pairs.size());
        ArrayList<PairExtended> pairsInTgtAvail = new ArrayList<PairExtended>(pairs.size());
        ArrayList<PairExtended> pairsAllToFlash = new ArrayList<PairExtended>(pairs.size());
        ArrayList<PairExtended> pairsInError = new ArrayList<PairExtended>(pairs.size());
        
        // Under FLASH_CONSISTENT_PAIRS_ONLY, inconsistent pairs are skipped. Under new-pairs-only,
        // a Target Available pair is skipped unless its last result is an error, in which case it
        // goes to pairsInError. Every other pair is flashed and also listed as Target Available or
        // not.
        for (PairLocal p : pairs)
        {
        	PairExtended tempPair = new PairExtended(p);
        	boolean pairHasError = false;
        	if(tempPair.getLastResult() != null)
        	{
        		if(tempPair.getLastResult().getResultType() != 0)
        		{
        			pairHasError = true;
        		}
        	}
        	
        	// Only marks the copy inconsistent; with this option no hardware command is sent and
        	// the pairs are just persisted.
        	if (flags.isOptionSet(ESSFCFlashCmdOption.NO_FLASH_MARK_INCONSISTENT)) {
        		tempPair.setNewIsConsistent(false);
        	}
        	
        	if(onlyFlashConsistentPairs && !tempPair.getIsConsistent())
        	{
        	   //leave input as inconsistent pairs and don't even go through the rest of logic
        		
        	}
        	else
        	{
            	if (onlyFlashNewPairs && "Target Available".equals(tempPair.getState()))
            	{
    	        		if(pairHasError)
    	        		{
    	        			pairsInError.add(tempPair);
    	        		}
    	        		//else do nothing...its in Target Available so leave it going.		
    	        } 
    	         else {
    	        	 if(!"Target Available".equals(tempPair.getState())) {
    	        		pairsNotInTgtAvail.add(tempPair);
    	        	 }
    	        	 else {

    	        		 pairsInTgtAvail.add(tempPair);
    	        	 }

    	        	 pairsAllToFlash.add(tempPair);
    	        }
        	}
        }

        if(onlyFlashNewPairs && !pairsInError.isEmpty())
        {
        	// Errored Target Available pairs are re-queried. No relationship, or a Defined or
        	// PIT_FAILED one, means the pair is flashed again. Any other state means the
        	// relationship is fine, and only the error message is replaced with IWNR2016I.
        	Log.trace(this, "flash", "onlyFlashNewPairs set and some pairs marked in error so query them");
            Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> queryResults = hwQueryPairs(true, sequenceDirection, pairsInError);

		  	for (PairExtended pEx : pairsInError) {
	          Relationship<?, ?> rel = queryResults.get(pEx);
	          if (rel == null) {
	              Log.trace(this, "flash", "Error was found on pair but query had no results for this pair " + pEx.getSourceID());
	              //need to flash it to clear any badness out of relationship that query might not be picking up however
	              pairsAllToFlash.add(pEx);
	              continue;
	          }
              String hwPairState = rel.getPairState();
	         
	          if (hwPairState.equals("Defined") 
	        	  || hwPairState.equals("PIT_FAILED")) {
			  		  Log.trace(this, "flash", "pair was not on hw or was in a failed state " + pEx.getSourceID());
			  		  pairsAllToFlash.add(pEx);
			  		  pairsNotInTgtAvail.add(pEx);
	          }
	          else {
	        	  Log.trace(this, "flash", "pair was on hardware but no errors with the relationship queried...clear the message");
	              pEx.setNewMsgID("IWNR2016I", date);	
	              updatePairInDB(pEx);
	          }
		  	}
        }
        
        
        // The hardware is touched only when something is selected and NO_FLASH_MARK_INCONSISTENT
        // is not set.
        if (pairsAllToFlash.size() > 0 &&
        	!flags.isOptionSet(ESSFCFlashCmdOption.NO_FLASH_MARK_INCONSISTENT)) {

            Log.debug(this, "flash", "wasLastFlashIncremental = " + wasLastFlashIncremental);
            Log.debug(this, "flash", "lastFlashFRR = " + lastFlashFRR);
            
            // INCREMENTAL is dropped, with warning IWNR2763W, when incrementalIsValid rejects it
            // for this sequence.
            if(flags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL) && !incrementalIsValid())
            {
                flags.removeCmdOption(ESSFCFlashCmdOption.INCREMENTAL);
                RMCmdResult cmdResult = new RMCmdResult("IWNR2763W", new String[] { sequenceName, sessionName, sourceBox });
                cmdResult.setSession(sessionName);
                Log.message(this, "flash", cmdResult);
            }
        	
            // The refresh path is taken for an INCREMENTAL flash that follows an incremental one,
            // or for any restore. Example: with the last flash incremental and INCREMENTAL set,
            // pairs not yet Target Available are first terminated and flashed, then the Target
            // Available ones get an incremental refresh.
            if ((wasLastFlashIncremental && flags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL)) ||
                    flags.isOptionSet(ESSFCFlashCmdOption.RESTORE) || restoreCmd) {
            	if (!flags.isOptionSet(ESSFCFlashCmdOption.RESTORE) && !restoreCmd) {
            		Log.trace(this, "flash", "First flashing all the pairs that were not flashed with incremental yet.");
                    termAndReflash(pairsNotInTgtAvail, sequenceDirection, timestamp, flags, "IWNR2016I", date);
            	}
            	else {
            		Log.debug(this, "flash", "Issuing a restore to the active flashcopies");
            	}
                
            	// Command 1 with the options derived from the flags; the numeric options below are
            	// added to the hardware flag set as given.
            	FCFlags hwFCFlags = buildHWFlags(1, flags);

                if (flags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL)) {
                	hwFCFlags.addOption(25);
                    // A restore becomes a Fast Reverse Restore only when the driver has shadowing
                    // pairs. Its flags replace the ones built above, including the option just
                    // added.
                    if (restoreCmd && arePairsShadowing()) {
                        hwFCFlags = buildFrrHWFlags(flags);
                    	lastFlashFRR = true;
                        Log.trace(this, "flash", "Issuing a Fast Reverse Restore");
                	} else {
                        if(lastFlashFRR) {
                        	lastFlashFRR = false;
                        }
                        // The multi-incremental variant swaps option 23 for 203, except on a
                        // GM_FC_RELATIONSHIP sequence.
                        if (!isGMFCJournalSequence() && hardwareHasMultiIncrementalFeature()) {
            				hwFCFlags.removeOption(23);
            				hwFCFlags.addOption(203);
        				} else {
            				hwFCFlags.addOption(23);
        				}

                        hwFCFlags.addOption(28);
                    }
                	
                } else {
                	// Without INCREMENTAL, a restore request is always a Fast Reverse Restore.
                	if (restoreCmd) {
                        hwFCFlags = buildFrrHWFlags(flags);
                    	lastFlashFRR = true;
                        Log.trace(this, "flash", "Issuing a Fast Reverse Restore");
                	}

                    else {
                    	hwFCFlags.addOption(28);
                    }
                }
                

                // Only pairs already Target Available get this command. The others were handled by
                // termAndReflash or, for a restore, get no command here.
                copyCmd(sequenceDirection, pairsInTgtAvail, "", hwFCFlags, successMsg, timestamp);
                
                // After a Fast Reverse Restore, the next incremental flash must start over through
                // terminate and reflash.
                if(lastFlashFRR) {
                	wasLastFlashIncremental = false;
                }
            }
            else {    	
            	if (pairsAllToFlash.size() > 0) {
                    // Every selected pair is terminated and flashed again, and the incremental
                    // history now follows this flash's INCREMENTAL option.
                    termAndReflash(
                    		pairsAllToFlash, sequenceDirection, timestamp, flags, "IWNR2016I", date);
                    if (flags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL)) {
                    	wasLastFlashIncremental = true;
                    }
                    else {
                    	wasLastFlashIncremental = false;
                    }
            	}
            }

            Collection<PairExtended> reflashCandidates = 
          		  new ArrayList<PairExtended>(pairsAllToFlash.size());

            boolean wasThereAnySuccessfulFlashes = false;
            String pendingState = "";
            CmdResult result = null;
            // A restore leaves pending state Restored and uses IWNR2029I as the bulk result; any
            // other flash uses IWNR2022I and clears lastFlashFRR.
            if (restoreCmd) {
        		pendingState = "Restored";
                result = new CmdResult("IWNR2029I", new String[0]);
        	}

        	else {
                result = new CmdResult("IWNR2022I", new String[0]);
                lastFlashFRR = false;
        	}

            // A pair succeeded when its newest message ID equals the success message chosen above.
            // Example with USE_SEQ_X_CONSISTENCY: a pair in copyset CS1 is consistent only if CS1
            // was found consistent in the named sequence, and one inconsistent pair rules out the
            // bulk update.
            for (PairExtended pair : pairsAllToFlash) {
              if (successMsg.equals(pair.getMostRecentMsgID()))
              {
                wasThereAnySuccessfulFlashes = true;
                pair.setNewState("Target Available");
                pair.setNewIsShadowing(true);
                pair.setNewIsNew(false);
                // could be false on flash reverse pairs.
                pair.setNewDirection(sequenceDirection);
                pair.setNewPendingState(pendingState);
              
                  if (flags.isOptionSet(ESSFCFlashCmdOption.FLASH_ALWAYS_SET_ISCONSISTENT_FALSE)) {
                      pair.setNewIsConsistent(false);
                      pair.setNewTimestamp("");
                      allFlashesSuccessfulAndConsistent = false;
                  }
                  //keep consistency as passed in
                  else if (flags.isOptionSet(ESSFCFlashCmdOption.FLASH_SUCCESS_NO_CHANGE_ISCONSISTENT)) {
                      allFlashesSuccessfulAndConsistent = false;
                  }
                  //see if the related pair in seqX was consistent and, if so, mark it consistent.
                  else if(useSeqXConsistency){

                      if (!copysetsConsistentInSeqX.contains(pair.getCopysetID())) {

                          pair.setNewIsConsistent(false);
                          allFlashesSuccessfulAndConsistent = false;
                      }
                      else {

                          pair.setNewIsConsistent(true);
                      }
                      pair.setNewTimestamp(timestamp);
                  }

                  else {
                      pair.setNewIsConsistent(true);
                      pair.setNewTimestamp(timestamp);
                  }
              }
              else if (!restoreCmd &&
            		  (HW_ERR_0FB6_FC_ALREADY_EST.equalsIgnoreCase(pair.getHWReturnCode()) || 
                       HW_ERR_0FAE_FC_ALREADY_A_TGT.equalsIgnoreCase(pair.getHWReturnCode())))
              {
            	   
            	 // Pairs rejected because a relationship already exists on one of their volumes
            	 // are terminated and flashed again below.
            	 reflashCandidates.add(pair);
                  allFlashesSuccessfulAndConsistent = false;
              }
              else if ("Target Available".equals(pair.getState())) {
            	  // A failed flash on a running relationship keeps it Target Available but marks
            	  // it inconsistent.
            	  Log.debug(this, "flash", pair.getCopysetID() + " was Target_Available and the command failed, leaving in Target_Available but marking inconsistent.");
            	  allFlashesSuccessfulAndConsistent = false;
                  pair.setNewIsConsistent(false);
              }
              else {
                  allFlashesSuccessfulAndConsistent = false;

                  // A Terminating pair keeps that state so stateCheck can still finish it; any
                  // other failed pair becomes Defined.
                  if (!"Terminating".equals(pair.getState())) {
                      pair.setNewState("Defined");
                  }
                  pair.setNewIsConsistent(false);
                  pair.setNewIsShadowing(false);
                  pair.setNewIsNew(true);
                  pair.setNewTimestamp("");
              }
          }
          if (!reflashCandidates.isEmpty()) {
              Log.trace(this, "flash", "There are pairs that are candidates for a new flash.");
              
              // Reflash success sets only state, shadowing and the new flag; the bulk update is
              // already ruled out for this batch.
              termAndReflash(reflashCandidates, sequenceDirection, timestamp, flags, "IWNR2016I", date);
              for (PairExtended reflashCandidate : 
                  reflashCandidates) {
                  if ("IWNR2016I".equals(reflashCandidate.getMostRecentMsgID())) {
                      wasThereAnySuccessfulFlashes = true;
                      reflashCandidate.setNewState("Target Available");
                      reflashCandidate.setNewIsShadowing(true);
                      reflashCandidate.setNewIsNew(false);
                  }
              }
          } 
          
          if(wasThereAnySuccessfulFlashes)
          {
        	  //techincally - this could turn out wrong, but its only used by terminate in one place and incorrectly counting it here will only lead to 
        	  //terminate issuing an extra statecheck which is by far better than not doing one that should be done.
        	  lastEstablishFlags = flags;
          }
          
          boolean pairsUpdated = false;
          try {
              // A bulk update happens only when every flash succeeded with consistency set and the
              // driver holds exactly as many pairs as were flashed. Example: with 10 pairs in the
              // driver and 3 flashed under new-pairs-only, pairs are updated individually. A
              // failing bulk update is logged and falls back to individual updates.
              if (allFlashesSuccessfulAndConsistent) {
        	       if (Repository.pair.findNumPairsInDriver(sessionName, driverName, sequenceName) == pairsAllToFlash
        	    		   .size()) {
        	         Log.trace(this, "flash", "A Bulk update of the pairs is possible...perform bulk update");
        	         pairsUpdated = true;
					Repository.pair.updatePairInfoByDriver(sessionName,
							driverName,
							"Target Available",
							pendingState,
							false,
							timestamp,
							true,
							true,
							useHWCG,
							result,
							useHWCG,
							sequenceName, 
							sequenceDirection);

					// Copy modes and out-of-sync counts are reset for all driver pairs to match
					// the bulk write.
					updateAllCopyModes(flags);
        	      }
              }
          }
          catch (Exception e) {
            Log.exception(this, "exception updating pairs in bulk", e);
          }

          if (!pairsUpdated) {
            Log.trace(this, "flash", "Could not do a bulk update...update pairs individually");
            updatePairsInDB(pairsAllToFlash);
            updateCopyModesSelectivley(flags, pairsAllToFlash);
          }
        }
        else {
        	// Reached when nothing was flashed or NO_FLASH_MARK_INCONSISTENT was set. The selected
        	// pairs are persisted, and updateCopyModesSelectivley returns at once for that option.
        	updatePairsInDB(pairsAllToFlash);
        	updateCopyModesSelectivley(flags, pairsAllToFlash);
        }

        // getState holds the state refreshed by termAndReflash, so pairs left Terminating by that
        // terminate trigger a state check now.
        if (areAnyPairsTerminating(pairsAllToFlash))
          stateCheck();
        
        Log.exit(this, "flash(*)");
        // Results cover only the pairs selected for flashing.
        return ResultPackage.cmdExit(pairsAllToFlash, false, null, date);
      }

 	  private void updateCopyModesSelectivley(CmdFlags flags, Collection<PairExtended> pairsFlashed) {
    	  // Works on the repository copy of each flashed pair, judged by its new state. Defined or
    	  // Terminating clears its out-of-sync counts. Any other state sets or clears copy mode 10
    	  // according to NO_COPY and, for a non-incremental flash, records the source size in
    	  // tracks as out of sync at the current time. If at least one pair succeeded, the
    	  // background copy status message is added, or removed under NO_COPY.
    	  if (flags.isOptionSet(ESSFCFlashCmdOption.NO_FLASH_MARK_INCONSISTENT)) {
    		  return;
    	  }
    	  
    	  boolean aFlashSucceeded = false;
    	  boolean noCopy = flags.isOptionSet(ESSFCFlashCmdOption.NO_COPY);
    	  boolean incremental = flags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL);
    	  
    	  long currenttime = System.currentTimeMillis();
    	  for (PairExtended pair : pairsFlashed) {
    		  PairLocal cachedPair = findPair(pair);
    		  if ("Defined".equals(pair.getNewState()) || "Terminating".equals(pair.getNewState())) {
    			  cachedPair.clearOutOfSyncCounts();
    		  }
    		  else {
    			  aFlashSucceeded = true;

    			  if (noCopy) {
    				  cachedPair.removeCopyMode(10);
    			  }
    			  else {
    				  cachedPair.addCopyMode(10);
    			  }

    			  if (!incremental) {
    				  cachedPair.clearOutOfSyncCounts();
    				  long srcSize = CapacityTools.getTracks(cachedPair.getSourceSize());
    				  cachedPair.addOutOfSyncCount(srcSize, currenttime);
    			  }
    		  }
    	  }
    	  if (aFlashSucceeded) {
    		  StateMgr sm = getStateMgr();
    		  if (sm != null) {
    			  if (noCopy) {
    				  sm.removeStatusMessage(new BackgroundCopyIsRunningMessage(sequenceName));
    			  }
    			  else {
    				  sm.addStatusMessage(new BackgroundCopyIsRunningMessage(sequenceName));
    			  }
    		  }
    	  }
    	  
	}
	/**
	 * Looks up the stored pair by source, target and session.
	 */
	private PairLocal findPair(PairLocal pair) {
		return Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), pair.getSessionName());
	}
	private void updateAllCopyModes(CmdFlags flags) {
    	  // Applies the same copy mode and out-of-sync rules to every pair of the driver without
    	  // looking at state, then adds or removes the background copy status message; callers use
    	  // it only after a bulk update.
    	  Collection<PairLocal> updateMePlease = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
    	  boolean noCopy = flags.isOptionSet(ESSFCFlashCmdOption.NO_COPY);
    	  boolean incremental = flags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL);
    	  long now = System.currentTimeMillis();
          Log.trace(this, "flash", "Setting the copy mode for all the pairs in the driver to indicate its a no copy");
    	  for (PairLocal thePair : updateMePlease) {
    		  if (noCopy) {
    			  thePair.removeCopyMode(10);
    		  }
    		  else {
    			  thePair.addCopyMode(10);
    		  }
    		  
    		  if (!incremental) {
    			  thePair.clearOutOfSyncCounts();
    			  long srcSize = CapacityTools.getTracks(thePair.getSourceSize());
    			  thePair.addOutOfSyncCount(srcSize, now);
    		  }
    	  }
    	  StateMgr sm = getStateMgr();
    	  if (sm != null) {
    		  if (noCopy) {
    			  sm.removeStatusMessage(new BackgroundCopyIsRunningMessage(sequenceName));
    		  }
    		  else {
        		  sm.addStatusMessage(new BackgroundCopyIsRunningMessage(sequenceName));
    		  }
    	  }
	}

	/**
       * Assimilate the given pairs in flash.
       *
       * @param pairsInExistingHWRel
       * @param sequenceDirection
       * @param timestamp
       * @param flags
       * @param successMsg
       * @param cmdDate
       * @return
       */
      @Deprecated
      @SuppressWarnings("unused")
	private boolean assimilatePairs(
          Collection<PairExtended> pairsInExistingHWRel, 
          boolean sequenceDirection, String timestamp,
          CmdFlags flags, String successMsg, Date cmdDate) {
      	
          Log.entry(this, "assumePairs");
          
          boolean didOnePairEstablish = false;
          
          Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> queryResults = 
    	  	  hwQueryPairs(true, sequenceDirection, pairsInExistingHWRel);
          
          List<PairExtended> pairsToReFlash = new ArrayList<PairExtended>(pairsInExistingHWRel.size());
          
          for (PairExtended pEx : pairsInExistingHWRel){

              Relationship<?, ?> rel = queryResults.get(pEx);
              if (rel == null) {
                  Log.trace(this, "assumePairs", "No results for this pair " + pEx.getSourceID());
                  continue;
              }

              String hwPairState = rel.getPairState(); //Hardware information

              if (hwPairState.equals("Defined")) {
                  Log.trace(this, "assumePairs", 
                		  "Query returned nothing for relationship with source " + pEx.getSourceID() +
                		   ".  Add to list of pairs to reflash.");
                  pairsToReFlash.add(pEx);
              }
              else if (!hwPairState.equals("PIT_ESTABLISHED")){
                  Log.trace(this, "assumePairs", "Cannot assume this pair because its not ESTABLISHED. " + pEx.getSourceID());
              }
              else {
            	  //flags and option must match
                  boolean ck_persistent = (flags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL) == rel.hasCopyMode(4));
                  boolean ck_changeRecording  = (flags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL) == rel.hasCopyMode(11));
                  if  (ck_persistent && ck_changeRecording) {
                      
                      didOnePairEstablish = true;
                      if (hwPairState.equals("PIT_ESTABLISHED")) {
                    	  
                          Log.trace(this, "assumePairs", "This pair is being assumed as Established. " + pEx.getSourceID());
                            
                              pEx.setNewState("Target Available");
                              pEx.setNewIsShadowing(true);
                              pEx.setNewIsNew(false);
                              
                              pEx.setNewMsgID(successMsg, cmdDate);
                              if (flags.isOptionSet(ESSFCFlashCmdOption.FLASH_ALWAYS_SET_ISCONSISTENT_FALSE)) {
                                  pEx.setNewIsConsistent(false);
                                  pEx.setNewTimestamp("");
                              }
                              else if (flags.isOptionSet(ESSFCFlashCmdOption.FLASH_SUCCESS_NO_CHANGE_ISCONSISTENT)) {
                              }
                              else {
                                  pEx.setNewIsConsistent(true);
                                  pEx.setNewTimestamp(timestamp);
                                      
                              }
                      
                              if (!flags.isOptionSet(ESSFCFlashCmdOption.ASSIMILATE_EXISTING_PAIRS)) {
                                  pairsToReFlash.add(pEx);
                              }
                      }
                  }
                  else {
                      Log.trace(this, "assumePairs", "Cannot assume this pair because the options are incorrect. " + pEx.getSourceID());
                      StringBuffer sb = new StringBuffer(pEx.getSourceID());
                      sb.append(" -- type: ").append(rel.getCopyType());
                      sb.append(" modes: ").append(rel.getAllCopyModes().toString());
                      sb.append("; CmdFlags for command: ").append(flags.toString());
                      Log.trace(this, "assumePairs", sb.toString());
                  }
              }
          }

          if (!pairsToReFlash.isEmpty()) {
              FCFlags hwFCFlags = buildHWFlags(1, flags);

              if (flags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL)) {
                  hwFCFlags.addOption(25);
                  hwFCFlags.addOption(23);
              }
              try {
                  copyCmd(sequenceDirection, pairsToReFlash, "", hwFCFlags, "IWNR2016I", timestamp);
                  for (PairExtended reflashedPair : pairsToReFlash){
                      if ("IWNR2016I".equals(reflashedPair.getMostRecentMsgID())) {
                          reflashedPair.setNewState("Target Available");
                          reflashedPair.setNewIsShadowing(true);
                          reflashedPair.setNewIsNew(false);
                      }
                  }
              } catch (ControlException ce) {

                  Log.exception(this, "assumePairs", ce);
              }
          }
          Log.exit(this, "assumePairs", didOnePairEstablish);

          return didOnePairEstablish;
      }

      /** 
       * Terminates the given pairs and flashes them again.
       * @param pairs
       * @param sequenceDirection
       * @param timestamp
       * @param cmdflags
       * @param successMsg
       * @param cmdDate
       */
      private void termAndReflash(
          Collection<PairExtended> pairs, 
          boolean sequenceDirection, String timestamp,
          CmdFlags cmdflags, String successMsg, Date cmdDate) {

          // Terminates the pairs through the private terminate with no flags and without touching
          // the background copy message, reloads each pair's stored state, then flashes them with
          // command 1. A ControlException from either step is logged and swallowed, so callers
          // learn each pair's outcome only from its message IDs. That terminate clears
          // lastEstablishFlags and restores it only if some pair failed to terminate.
          final String METHOD = "termAndReflash";
          Log.entry(this, "termAndReflash");

          if (!pairs.isEmpty()) {
              try {
                  terminate(pairs, null, timestamp, false);
                  for (PairExtended pEx : pairs) {
                  	PairLocal updatedPair = findPair(pEx);
                  	// The refreshed state lets flash and areAnyPairsTerminating see pairs left
                  	// Terminating.
                  	pEx.setState(updatedPair.getState());
                  }
              } catch (ControlException e) {
                  Log.exception(this, "termAndReflash", e);
              }
              
              try {
                  
                  FCFlags hwFCFlags = buildHWFlags(1, cmdflags);
                  
                  if (cmdflags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL)) {
                      hwFCFlags.addOption(25);
                      // Here the multi-incremental variant uses option 202, while the incremental
                      // refresh in flash uses 203.
                      if(!isGMFCJournalSequence() && hardwareHasMultiIncrementalFeature()) {
                          hwFCFlags.removeOption(23);
                          hwFCFlags.addOption(202);
                      }
                      else {
                          hwFCFlags.addOption(23);
                      }
        	      }
                  copyCmd(sequenceDirection, pairs, "", hwFCFlags, "IWNR2016I",
                          timestamp);
              } catch (ControlException ce) {
                  Log.exception(this, "termAndReflash", ce);
              }
          }
          else {
        	  Log.trace(this, "termAndReflash", "No pairs to termAndReflash");
          }
          Log.exit(this, "termAndReflash");
      }
      
      private boolean isGMFCJournalSequence() {
      	// True only for a sequence whose job is GM_FC_RELATIONSHIP.
      	CopyRules rules = getStateMgr().getCopyRules();
      	Sequence thisSeq = rules.getSequence(sequenceName);
      	if(thisSeq.getSequenceJob().equals("GM_FC_RELATIONSHIP"))
      	{
      		return true;
      	}
      	return false;
      }
      
      private boolean isGMFCPracticeSequence() {
      	// True only for a sequence whose job is GM_FC_PRACTICE.
      	CopyRules rules = getStateMgr().getCopyRules();
      	Sequence thisSeq = rules.getSequence(sequenceName);
      	if(thisSeq.getSequenceJob().equals("GM_FC_PRACTICE"))
      	{
      		return true;
      	}
      	return false;
      }
      
      private boolean incrementalIsValid() {
          // INCREMENTAL is refused only for a practice sequence on hardware without the
          // multi-incremental feature, or with it disabled by configuration.
          if(isGMFCPracticeSequence()  && !hardwareHasMultiIncrementalFeature()) {
              return false;
          }

          return true;
      }

      /**
       * Queries the hardware for the given pairs.
       * The output is a hashtable mapping PairExtended to the Relationships;
       * it is empty if the query fails.
       */
      public Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> hwQueryPairs(boolean issueToSource, boolean direction, Collection<PairExtended> pairs)
      {
    	    // With noResultsOnError false, pairs whose query returned an error are simply left out
    	    // of the table.
    	    Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> resultTable;
    	    try {
				resultTable = hwQueryPairs(issueToSource, direction, pairs, false, false);
			} catch (FCQueryException e) {
				resultTable = new Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> (pairs.size());
			}
			return resultTable;
      }
      /**
       * Queries the hardware for the given pairs.
       * The output is a hashtable mapping PairExtended to the Relationships.
       * @param noResultsOnError - if set to true, this method throws an exception when the query of a pair failed.
       * @throws FCQueryException 
       */
      public Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> hwQueryPairs(boolean issueToSource, boolean direction, 
    		  Collection<PairExtended> pairs, boolean noResultsOnError, boolean isFRR) throws FCQueryException
      {
    	  // Builds source and target volume arrays oriented by direction, plus a table keyed by
    	  // the concatenated element IDs. It sends one relationship query to the oriented source
    	  // box and LSS, and maps each returned relationship back to its PairExtended. Pairs
    	  // absent from the result are not in the table, so callers treat a missing entry as no
    	  // relationship.
    	  Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> resultTable = 
    	  	new Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>>(pairs.size());

          Hashtable<String, PairExtended> pairTable = new Hashtable<String, PairExtended>();
          int increment = 0;
          int[] srcCCAs = new int[pairs.size()];
          int[] tgtCCAs = new int[pairs.size()];
          for (PairExtended pEx : pairs)
          {
              String sID;
              String tID;
              // With direction false, the pair is queried with source and target swapped, as for a
              // restored pair.
              if (direction) {
                  sID = pEx.getSourceID();
                  tID = pEx.getTargetID();
              }
              else { //reverse direction.
                  sID = pEx.getTargetID();
                  tID = pEx.getSourceID();
              }
              
              try {
                  //add pairKeys to hash for later retrieval.
                  srcCCAs[increment] = new ESSVolumeIdentification(sID).getVolumeID();
                  tgtCCAs[increment] = new ESSVolumeIdentification(tID).getVolumeID();
                  String mdmIDsource = ESSVolumeIdentification.buildElementIDFromKey(sID);
                  String mdmIDtarget = ESSVolumeIdentification.buildElementIDFromKey(tID);
                  // The key must equal the concatenated toString of the returned source and target
                  // for the relationship to be matched below.
                  pairTable.put(mdmIDsource + mdmIDtarget, pEx);
                  increment++;
              }
              catch (VolumeBuildException vbe) {
                  // A pair whose IDs cannot be parsed is left out of the lookup table and only
                  // logged.
                  Log.trace(this, "hwQueryPairs", vbe.getMessage());
              }
          }
          
          //query hw for pair status of all requested pairs.
          ESSMgrInterface essHardwareProxy = hwGetProxy();

          
          String sBox;
          
          int sLSS;
          int tLSS; 
          // The box and LSS pair swap with the direction, in step with the volume IDs above.
          if (direction) {
              sBox = sourceBox; 
              sLSS = sourceLSS;
              tLSS = targetLSS;
          }
          else { //reverse
              sBox = targetBox;
              sLSS = targetLSS;
              tLSS = sourceLSS;
          }
          
          RelationshipResult relationshipResult;
          try {
        	  relationshipResult = essHardwareProxy.queryFCRelationships(sBox, sLSS, srcCCAs, tLSS, tgtCCAs, isFRR);
          } catch (CSMException e) {
			Log.exception(this, "hwQueryPairs", e);
        	//the hardware could not be queried; return what we have, statecheck will look again.
        	return resultTable;
          }
          
	      if(relationshipResult == null 
	    		  || relationshipResult.getTheRelationships() == null 
	    		  || relationshipResult.getTheRelationships().length == 0)
	      {
	    	  Log.trace(this, "hwQueryPairs", "Results from HW query was null or contained nothing.");
	    	  return resultTable;
	      }
	      
	      Relationship<ESSVolumeIdentification, ESSVolumeIdentification>[] relationships = relationshipResult.getTheRelationships();
	      RelationshipResult[] relResults = relationshipResult.getTheResults();
	      
         // A size mismatch is only logged; matching is by key, not by index.
         if (relationships.length != pairTable.size())
	     	  Log.trace(this, "hwQueryPairs", "size of relationship and pairTable is not equal.");
              		 
         for (int i=0;i<relationships.length;i++)
         {
        	 if(relationships[i] == null)
        	 {
        		 Log.trace(this, "hwQueryPairs", "null at Relationship[] index " + i);
        	 }
        	 else
        	 {
        		 String sourceID = relationships[i].getSource().toString();
            	 String targetID = relationships[i].getTarget().toString();

            	 // An error result at the same index discards that relationship; with
            	 // noResultsOnError, the whole query fails with FCQueryException.
            	 if(relResults != null && relResults[i] != null && relResults[i].getResultType() != 0)
            	 {
            		 Log.trace(this, "hwQueryPairs", sourceID + " got a " + 
            				 relResults[i].toString() + 
            				 " when querying the hardware. Not going to use the information.");
            		 
            		 if (noResultsOnError) {
            			 Log.trace(this, "hwQueryPairs", "caller does not want results since some queries failed...throwing exception");
                		 throw new FCQueryException(sourceID, targetID);
            		 }
            	 }
            	 else
            	 {
            		 PairExtended pEx = pairTable.get(sourceID + targetID);
                     // A relationship that matches no requested pair is dropped.
                     if (pEx != null)
                     {
	                     resultTable.put(pEx, relationships[i]);
                     }
                     
            	 }
        	 }
         }
         
         return resultTable;
      }
      
      /**
       * Determines whether the terminate should be bypassed: true if a participating sequence
       * is related to this sequence's job and all of its Global Mirror drivers are in
       * state 7 or 9.
       */
      private boolean bypassTerminate(){
      	// Uses the first participating sequence whose related sequences include this sequence's
      	// job. No such sequence, or one with no drivers, means the terminate is not bypassed. Each
      	// driver's CG info is cast to ESSGMDriver, and one driver outside states 7 and 9 is enough
      	// to refuse the bypass.
      	StateMgr statemgr = getStateMgr();

      	CopyRules rules = statemgr.getCopyRules();

      	Sequence thisSeq = rules.getSequence(sequenceName);

      	Collection<Sequence> allSeqs = rules.getSequences().values();

      	Sequence GMseq = null;
      	for (Sequence seq : allSeqs) {
      		if (statemgr.isSequenceParticipating(seq.getName()) && 
      				seq.relatedSequences.get(thisSeq.getSequenceJob()) != null) {
      			GMseq = seq;
      			break;
      		}
      	}
      	
      	if (GMseq != null) {
      		Collection<DriverLocal> allDriversInGMSequence = 
      			Repository.driver.findDriversBySequence(GMseq.getName(), sessionName);
      		
      		if(allDriversInGMSequence.size() == 0)
      		{
      			return false; //false means don't bypass the terminate.
      		}
      		else
      		{
	      		boolean canGoAheadAndTerminateBC = true;
	      		for (DriverLocal driver : allDriversInGMSequence){
	      			ESSGMDriver essGM = 
	      				(ESSGMDriver)driver.getCgInfo();
                      if(!(essGM.getState() == 7 || essGM.getState() == 9))
                      {
                          canGoAheadAndTerminateBC = false;
                          break;
                      }
                  }
	      		return canGoAheadAndTerminateBC;
      		}
      		
      	}
      	else {
            return false; //there is no GM related sequence.
      	}
      }

      @Override
      public CmdResult[] terminate(CmdFlags flags, String timestamp)
        throws ControlException
      {
          // Updates the incremental history, fills empty flags from the session's terminate
          // options, and terminates every pair of the driver, updating the background copy status
          // message.
          final String METHOD = "terminate";
          Log.entry(this, METHOD+"(DriverLocal, CmdFlags)");
          
          //clear the incremental state, but only if the command was not just the option to
          //initiate the rest of the background copy.
          if(wasLastFlashIncremental && flags != null)
          {
        	  // An initiate-background-copy request keeps the incremental history, so later
        	  // incremental flashes still refresh.
        	  if(flags.isOptionSet(ESSFCTerminateCmdOption.INITIATE_BACKGROUND_COPY)) {
        		  Log.trace(this, METHOD, "this is an initiate background copy to incrementally flashed pairs which should have persistence on...do not unset the wasLastFlashIncremental value");
        	  } else {
                  // Applies only when the last flash was incremental and the sequence is a
                  // practice one. If the session options ask for INCREMENTAL and bypassTerminate
                  // agrees, an empty result is returned, the history is kept, and nothing reaches
                  // the hardware. Otherwise warning IWNR2762W is logged and termination goes
                  // ahead.
                  if(flags.isOptionSet(ESSFCTerminateCmdOption.BYPASS_IF_INCREMENTAL) && isGMFCPracticeSequence()) {
                      ESSFCOptions sessionOptions = getESSFCOptions();
                      CmdFlags f = sessionOptions.getFlags();
                      if(f.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL) && bypassTerminate()) {
                          Log.trace(this, METHOD, "This terminate will be bypassed because incremental is set and the bypass flag was passed by the copy rules.");
                          Log.exit(this, METHOD);
                          return new CmdResult[0];
                      }
                      Log.trace(this, METHOD, "Incremental was requested however a pause with consistency was not done, therefore an incremental flashcopy cannot be done.");
                      RMCmdResult cmdResult = new RMCmdResult("IWNR2762W", new String[] { sequenceName, sessionName });
                      cmdResult.setSession(sessionName);
                      Log.message(this, METHOD, cmdResult);
                  }
                  //regardless of what was passed in we will now turn it off.
                  wasLastFlashIncremental = false;
        	  }
          }
          else{

              wasLastFlashIncremental = false;
          }
          
          //there was no CmdOptions that came in
          if (flags != null && flags.getCmdOptions().length == 0) {
        	  Log.trace(this, "terminate", "flags passed in have 0 length");
	      	SessionLocal session = SessionDBCmdHandler.findSession(sessionName);
	      	if(session != null)
	      	{
	      		CopyRules cr = session.getCopyRules();
	      		if(cr != null)
	      		{
		      		ESSFCOptions p = (ESSFCOptions)cr.options.get("ESSFC");
		      		if(p != null)
		      		{
			      		CmdFlags newFlags = p.getTerminateflags();
			      		flags = newFlags;
		      		}
	      		}
	      	}
          }

          Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
          Collection<PairExtended> pairsEx = buildPairExtended(pairs);
          return terminate(pairsEx, flags, timestamp, true);
      }
      
      private CmdResult[] terminate(Collection<PairExtended> pairs, CmdFlags flags, String timestamp, boolean updateBackgroundMessage) throws ControlException {

      	  // Sends one of three variants: initiate background copy, stop change recording, or a
      	  // plain terminate. The plain terminate moves pairs to Defined or, when tracks remain and
      	  // the Terminating state is in use, to Terminating. lastEstablishFlags is cleared for the
      	  // whole call and put back in the finally block unless every pair's new message ID is a
      	  // success.
      	  final String METHOD = "terminate";
          Log.entry(this, "terminate");
          boolean noCopy;
          
          if(flags == null) {
              Log.trace(this, "terminate", "no flags passed in");
          }
          
          boolean pairsUpdated = false;
          
          //If the last establish used Preferred Mirroring, terminated pairs are set to
          //Terminating and stateCheck is called to move them to Defined.
          boolean useTerminatingState = false;
          
          // Either PMIR option selects the Terminating state for pairs with tracks still out of
          // sync.
          if (lastEstablishFlags != null && 
          		(lastEstablishFlags.isOptionSet(ESSFCFlashCmdOption.PMIR_PREFERRED) || lastEstablishFlags.isOptionSet(ESSFCFlashCmdOption.PMIR_REQUIRED))
          ) {
              Log.trace(this, "terminate", "the last establish used Preferred Mirror...will use the terminating state and call statecheck");
              useTerminatingState = true;
          }
          
          Date date = RMUtil.parseFormattedDate(timestamp);
          boolean sequenceDirection = true;
          
          ArrayList<PairExtended> updatedPairs = new ArrayList<PairExtended>(pairs);
          boolean allPairsSuccessfullyTerminated = false;
          // Example: 5 pairs with 4 successes restores the saved flags; 5 successes leaves
          // lastEstablishFlags null until the next successful flash.
          CmdFlags prevLastEstablishFlags = lastEstablishFlags;
          try {
            lastEstablishFlags = null;
            // A pair whose new pending state is Restored and whose direction is reversed flips the
            // command direction, since its relationship then exists reversed on the hardware.
            sequenceDirection = getSequenceDirection();
            
            // in the case of restore followed by terminate, the pairs in the driver will reflect the change of direction.
            for (PairExtended p : pairs)
          	  if (p.getNewPendingState().equals("Restored") && p.getDirection() == false) {
          		  sequenceDirection = false;
          		  break;
          	  }
              Log.trace(this, "terminate", "sequenceDirection:" + sequenceDirection); 
              
              // Only the initiate-background-copy variant clears noCopy; it drives copy mode 10
              // and the status message below.
              noCopy = true;
              FCFlags fcFlags;
              
              if (flags != null && flags.isOptionSet(ESSFCTerminateCmdOption.INITIATE_BACKGROUND_COPY)) {
            		  //initiate background copy command
            		  
            		  Log.trace(this, "terminate", "This is an initiate background copy.");
                      // Command 2 with option 5, plus options 4 and 7 for STOP_CHANGE_RECORDING.
                      // These variants change only message IDs, not pair states.
                      fcFlags = new FCFlags(2);
                      fcFlags.addOption(5);
                      if (flags.isOptionSet(ESSFCTerminateCmdOption.STOP_CHANGE_RECORDING)) {
                          fcFlags.addOption(4);
                          fcFlags.addOption(7);
                      }
                      copyCmd(sequenceDirection, updatedPairs, "", fcFlags, "IWNR2013I", timestamp);
                      noCopy = false;
              } //STOP CHANGE RECORDING
                  
              else if (flags != null && flags.isOptionSet(ESSFCTerminateCmdOption.STOP_CHANGE_RECORDING)) {
                	  Log.trace(this, "terminate", "This is an stop change recording command");
                      // Options 4 and 7 alone; pair states are left as they were.
                      fcFlags = new FCFlags(2);
                      fcFlags.addOption(4);
                      fcFlags.addOption(7);
                      copyCmd(sequenceDirection, updatedPairs, "", fcFlags, "IWNR2013I", timestamp);
                      
              }
                  
              else {
                  	
                  //Default behavior for HW terminate.
                      fcFlags = new FCFlags(2, null);
                  // pairs will be modified.
                      copyCmd(sequenceDirection, updatedPairs, "", fcFlags, "IWNR2013I", timestamp);
                  
                  
                      // It can stay true only if every pair succeeded and reported a non-zero
                      // first out-of-sync count. A pair with a zero count, a failure, or a pair
                      // kept Target Available sends the batch to individual updates.
                      boolean allPairsTerminatedAndDefined = true;
                      
                      for (PairExtended pair : updatedPairs) {
                      	boolean newShadowingValue = false;
                      	// A pair that is the front end of a cascaded relationship whose background copy
                      	// is not complete is moved to the terminating state.
                      	if ("IWNR2114E".equals(pair.getMostRecentMsgID())) {
                      		
                      		// The reason byte comes from the pair's last result. Only reason 15
                      		// turns IWNR2114E into success, timestamped with the result's own
                      		// time. It also sets useTerminatingState for the pairs handled after
                      		// it, the bulk write and the final state check. Any other reason
                      		// leaves the failure in place.
                      		String byteNine = pair.getByteNine(); //pairEx has this set from lastResult.
                      		if(byteNine != null) { 
                      			if(!HW_ERR_0FB6_REASON_15.equals(byteNine)) {
                      				//we don't care this is ok
                      			}
                      			else {
	                            	  Log.trace(this, "terminate", "pair with source " + pair.getSourceID() + " and target " + pair.getTargetID() + " is the front end of a cascaded relationship and the background copy is not complete. Move it to a terminating state.");
	                            	  useTerminatingState = true;
	                             	  pair.setNewMsgID("IWNR2013I", pair.getCmdResultTimestamp());
                      			}
                      		}
                      	}
                      	
                      	
                      	// A successful pair changes state unless TERM_LEAVE_TGT_AVAIL is set and
                      	// the pair is not shadowing, in which case it stays Target Available.
                      	if ("IWNR2013I".equals(pair.getMostRecentMsgID())) {
                      		Log.trace(this, "terminate", "flags=" + flags);
                          if ((flags == null) 
                          		|| (flags != null && !flags.isOptionSet(ESSFCTerminateCmdOption.TERM_LEAVE_TGT_AVAIL)) 
                          		|| (flags != null && flags.isOptionSet(ESSFCTerminateCmdOption.TERM_LEAVE_TGT_AVAIL)
                          				&& pair.getIsShadowing())
                          		|| flags == null) {

                        	  //if the pair was already defined, leave it without even setting values.
                        	  
                        	  Log.trace(this, "terminate", "Checking pair OOS:" + pair.getOutOfSyncCounts()[0]);
                        	  if (pair.getState() == "Defined") {
                        		  allPairsTerminatedAndDefined = false;
                        	  }
                        	  // no tracks out of sync means it goes to the defined state.
                        	  else if(pair.getOutOfSyncCounts()[0] == 0){
                        		  // No tracks out of sync means nothing is left to copy, so the
                        		  // pair becomes Defined at once.
                        		  pair.setNewState("Defined");
                                  pair.setNewIsConsistent(false);
                                  allPairsTerminatedAndDefined = false;
                        	  }
                        	  //tracks are out of sync
                        	  else { 
                        		  // Example: a pair with 500 tracks out of sync and
                        		  // useTerminatingState set becomes Terminating with shadowing
                        		  // kept true, so stateCheck later moves it to Defined once the
                        		  // hardware drops it. Without that flag it becomes Defined
                        		  // directly.
                        		  if (useTerminatingState) {
                        			  pair.setNewState("Terminating"); 	
                                      pair.setNewIsConsistent(false);
                                      newShadowingValue = true;
	                              }
                        		  else {
	                        		  pair.setNewState("Defined");
                                      pair.setNewIsConsistent(false);
	                              }
                        	  }

                        	  // Reset for every changed pair, whichever state it reached.
                        	  pair.setNewTimestamp("");
                              pair.setNewIsShadowing(newShadowingValue);
                              pair.setNewIsNew(true);
                              pair.setNewPendingState("");
                          }
                          else {
                        	  //there is a pair in TgtAvail and it should stay there.
    						allPairsTerminatedAndDefined = false;
                          }
                          
                      	}
                      	else {
                        // If message is not successsful, then setting state is not neccessary.
                          allPairsTerminatedAndDefined = false;
                      	}

                      }      
                      try {
                          // Bulk write with IWNR2024I when the batch qualifies and the driver
                          // holds exactly these pairs. The Terminating variant keeps shadowing
                          // true, and the Defined variant sets it false. An exception is logged
                          // and falls back to individual writes.
                          if (allPairsTerminatedAndDefined) {
        	                if(Repository.pair.findNumPairsInDriver(sessionName, driverName, sequenceName) 
        	                		== updatedPairs.size()) {
        	                    Log.trace(this, METHOD, "A Bulk update of the pairs is possible...perform bulk update.");
        	                    if (useTerminatingState) {
					Repository.pair.updatePairInfoByDriver(sessionName,
							driverName,
							"Terminating",
							"",
							true,
							"",
							false,
							true,
							false,
							new CmdResult("IWNR2024I", new String[0]),
							false,
							sequenceName);
        	                    }
        	                    else {
					Repository.pair.updatePairInfoByDriver(sessionName,
							driverName,
							"Defined",
							"",
							true,
							"",
							false,
							false,
							false,
							new CmdResult("IWNR2024I", new String[0]),
							false,
							sequenceName);
        	                    }
        	                      
        	                    pairsUpdated = true;
        	                }
                          }
                      }
                      catch(Exception e) {
                          Log.exception(this,"terminate exception updating pairs in bulk", e );
                      }
              }

              int terminatedPairCount = 0;
              boolean atLeastOneBgCopyActive = false;
              // Counts successful pairs and updates copy mode 10 on their stored copies. The mode
              // is set only for an initiate background copy on a pair whose state is not Defined,
              // and removed in every other variant.
              for (PairExtended pEx : updatedPairs) {
                  if (pEx.isNewMsgIDSuccess()) {
                  		terminatedPairCount++;
	                    PairLocal pair = Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID(), sessionName);
	                    if(pair == null) {
	                        Log.warning(this, "terminate", "Pair with " + pEx.getSourceID() + " could not be found");
	                        continue;
	                    }
	                    if (noCopy) {
	                    	pair.removeCopyMode(10);
	                    }
	                    else if(!pEx.getState().equals("Defined")) {
	                    	//a background copy was started
	                    	atLeastOneBgCopyActive = true;
	                        pair.addCopyMode(10);
	                    }
                  }
              }
              allPairsSuccessfullyTerminated = terminatedPairCount == updatedPairs.size();
              // The status message changes only for the driver-wide terminate and only if some
              // pair succeeded. It is removed for every variant except initiate background copy,
              // which adds it when a copy started.
              if (updateBackgroundMessage && terminatedPairCount > 0) {
	              StateMgr sm = getStateMgr();
	              if (sm != null) {
	            	  if (noCopy) {
	            		  sm.removeStatusMessage(new BackgroundCopyIsRunningMessage(sequenceName));
	            	  }
	            	  else if (atLeastOneBgCopyActive) {
	            		  sm.addStatusMessage(new BackgroundCopyIsRunningMessage(sequenceName));
	            	  }
	              }
              }
              if (!pairsUpdated) {
                Log.trace(this, "terminate", "Bulk update not possible...update pairs individuatlly");
                updatePairsInDB(updatedPairs);
              }
              
              if (useTerminatingState) {
                  //stateCheck moves the terminating pairs to Defined once they are gone from the hardware.
	              Date start = new Date();
	              // Run immediately so that pairs whose relationship is already gone from the
	              // hardware move from Terminating to Defined; the duration is logged.
	              stateCheck();
	              Date end = new Date();
	              double checkTimeSecs = ((double) (end.getTime() - start.getTime())) / 1000.0;
	              Log.debug(this, "terminate", "stateCheck call took " + checkTimeSecs + " seconds");
              }
          } finally {
          	//If not able to terminate all pairs, reinstate the last establish flags
          	if (!allPairsSuccessfullyTerminated && prevLastEstablishFlags != null) {
          		Log.warning(this, "terminate", "Not all pairs were successfully terminated, restoring last establish flags");
          		lastEstablishFlags = prevLastEstablishFlags;
          	}
          }

          Log.exit(this, "terminate");

          return ResultPackage.cmdExit(updatedPairs, false, null, date);
      }

      //Utilize flags
      public CmdResult[] commit(CmdFlags flags, String timestamp)
          throws ControlException {
          // A null pair collection makes the other overload commit every pair of the driver.
          return commit(null, flags, timestamp);
      }
      
      private List<PairExtended> buildPairExtended(Collection<PairLocal> pairs){
          List<PairExtended> allPairs = new ArrayList<PairExtended>(pairs.size());
          for(PairLocal p : pairs) {
              allPairs.add(new PairExtended(p));
          }
          return allPairs;
      }
      
      public CmdResult[] commit(Collection<PairLocal> pairs, 
                                CmdFlags flags,
                                String timestamp)
          throws ControlException {
          // Sends command 2 with options 27 and 25 in the stored sequence direction. A pair
          // answering IWNR2019I becomes consistent, shadowing and not new, with its state
          // unchanged. Null flags take the terminate option defaults, and a failure to read the
          // direction aborts with IWNR2999E.
          Log.entry(this, "commit");
          if (pairs == null || pairs.size() == 0) {
              Log.trace(this, "commit", "no pairs passed in...issuing on whole driver");
              pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
          }
          
          boolean direction;
          try{
              direction = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
          }
          catch (CSMDBException e) {
              Log.exception(this, "exception", e);
              throw new ControlException("IWNR2999E", new String[0]);
          }
          
          Date cmdTime = RMUtil.parseFormattedDate(timestamp);
          List<PairExtended> allPairs = buildPairExtended(pairs);
          if (flags == null) {
              flags = ESSFCTerminateCmdOption.getCmdFlagsWithDefaultOptions(); 
          }
          FCFlags fcFlags = buildHWFlags(2, flags);
          //The options that need to be set for a commit
          fcFlags.addOption(27);
          fcFlags.addOption(25);
          // pairs will be modified.
          copyCmd(direction, allPairs, "", 
                  fcFlags, "IWNR2019I", timestamp);
          
          for (PairExtended pair : allPairs) {
        	  if ("IWNR2019I".equals(pair.getMostRecentMsgID())) {
        		  pair.setNewIsConsistent(true);
        		  pair.setNewIsShadowing(true);
        		  pair.setNewIsNew(false);
        	  }
          }
         
       updatePairsInDB(allPairs);
        
          Log.exit(this, "commit");
          return ResultPackage.cmdExit(allPairs, false, null, cmdTime);
      }
      
      //Utilize flags
      public CmdResult[] revert(CmdFlags flags, String timestamp)
          throws ControlException {
          return revert(null, flags, timestamp);
      }
      
      public CmdResult[] revert(Collection<PairLocal> pairs, 
                                CmdFlags flags,
                                String timestamp)
          throws ControlException {
          // Works like commit but with option 26 and success message IWNR2020I; flags are
          // defaulted before the pairs are loaded.
          Log.entry(this, "revert");
          if (flags == null) {
              flags = ESSFCTerminateCmdOption.getCmdFlagsWithDefaultOptions();
          }
          
          if (pairs == null || pairs.size() == 0) {
              pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
          }
          
          boolean direction;
          try {
              direction = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
          }
          catch(CSMDBException e) {
              Log.exception(this, "exception", e);
              throw new ControlException("IWNR2999E", new String[0]);
          }
          
          Date cmdTime = RMUtil.parseFormattedDate(timestamp);
          Collection<PairExtended> allPairs = buildPairExtended(pairs);
          
          FCFlags fcFlags = buildHWFlags(2, flags);
          
          //option for HW
          fcFlags.addOption(26);
          fcFlags.addOption(25);
          
          // pairs will be modified.
          copyCmd(direction, allPairs, "", 
        		  fcFlags, "IWNR2020I", timestamp);

          for (PairExtended pair : allPairs) {
        	  if ("IWNR2020I".equals(pair.getMostRecentMsgID())) {
        		  pair.setNewIsConsistent(true);
        		  pair.setNewIsShadowing(true);
        		  pair.setNewIsNew(false);
        	  }
          }
          
          updatePairsInDB(allPairs);
          Log.exit(this, "revert");
          return ResultPackage.cmdExit(allPairs, false, null, cmdTime);
      }
      
      
      public CmdResult[] restore(CmdFlags flags, String timestamp)
        throws ControlException
      {
           // Restores every pair not Defined by sending command 1 with options 197 and 24, in the
           // direction opposite to the stored sequence direction and with pending state Restored.
           // Success, or an FRR already in progress, moves a pair to Restoring with its direction
           // flipped. The incremental history and lastEstablishFlags are cleared whatever the
           // outcome.
           Log.entry(this, "restore");
           
           boolean pairsUpdated = false;
           
           if (flags == null) {
              flags = ESSFCFlashCmdOption.getCmdFlagsWithDefaultOptions();
           }
           
           
           Collection<PairLocal> pairsInDriver = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
           boolean direction;
           try {
               direction = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
           }
           catch(CSMDBException e) {
               Log.exception(this, "exception", e);
               throw new ControlException("IWNR2999E", new String[0]);
           }
           Date cmdTime = RMUtil.parseFormattedDate(timestamp);
           Collection<PairExtended> pairsToRestore = new ArrayList<PairExtended>(pairsInDriver.size());
           for(PairLocal pair : pairsInDriver){

               if(!pair.getState().equals("Defined")) {
                   pairsToRestore.add(new PairExtended(pair));
               }
               else {
                   Log.trace(this, "restore", "pair with source " + pair.getSourceID() + " and target " + pair.getTargetID() + " is in a defined state and we won't issue an FRR for it");
               }
           }
           
           FCFlags fcFlags = buildHWFlags(1, flags);
           
           fcFlags.addOption(197);
           fcFlags.addOption(24);
           // pairs will be modified.
           copyCmd(!direction, pairsToRestore, "Restored", 
        		   fcFlags, "IWNR2018I", timestamp);

           // Cleared after the command, so the next flash cannot take the incremental refresh path
           // and state checks no longer expect persistence.
           wasLastFlashIncremental = false;
           
           lastEstablishFlags = null;
           
           boolean allRestoredSuccessfully = true;
           ArrayList<PairExtended> successfulPairs = new ArrayList<PairExtended>();
           for (PairExtended pair : pairsToRestore){
                if ("IWNR2018I".equals(pair.getMostRecentMsgID()))
                {
                	pair.setNewState("Restoring");
                    pair.setNewIsShadowing(true);
                    pair.setNewIsNew(false);
                    pair.setNewDirection(!direction);	
                    successfulPairs.add(pair);
                }
                //an FRR is already in progress for this pair, so it is
                //treated as restoring.
                else if (HW_ERR_0FBC_FRR_ALREADY_IN_PROGRESS.equals(pair.getHWReturnCode()))
                {
                    // An FRR already in progress is recorded with the success message at the
                    // command time.
                    pair.setNewMsgID("IWNR2018I", cmdTime);
                    pair.setNewState("Restoring");
                    pair.setNewIsShadowing(true);
                    pair.setNewIsNew(false);
                    pair.setNewDirection(!direction);
                    
                    successfulPairs.add(pair);
                }
                else
                {

                    allRestoredSuccessfully = false;
                }
           }
           
           try {
               if (allRestoredSuccessfully) {
           
                   // Example: 8 pairs in the driver, 2 Defined, and 6 restored successfully gives
                   // differing sizes. The pairs are then updated individually, and copy modes are
                   // set only for the 6 successful ones.
                   if(pairsInDriver.size() == pairsToRestore.size()) {
                        Log.trace(this, "terminate", "A Bulk update of the pairs is possible...perform bulk update");
						Repository.pair.updatePairInfoByDriver(sessionName,
								driverName,
								"Restoring",
								"Restored",
								false,
								true,
								new CmdResult("IWNR2029I", new String[0]),
								!direction,
								sequenceName);
                        updateAllCopyModes(flags);
                        pairsUpdated = true;
                   }
               }
           }
           catch(Exception e){
               Log.exception(this, "exception updating pairs in bulk", e);
           }
           
	       if (!pairsUpdated) {
	           Log.trace(this, "restore", "bulk update not possible...update individually");
	           updatePairsInDB(pairsToRestore);
	           updateCopyModesSelectivley(flags, successfulPairs);
	       }
           Log.exit(this, "restore");
           return ResultPackage.cmdExit(pairsToRestore, false, null, cmdTime);
      }
      
      /**
       * Create an FCFlags object from the flags defined at the CSM Level
       * and cmdFlags passed in.  If cmdFlags (rmFlags) is null then it will only be
       * created based on the passed in hwCommand parameter.
       * @param hwCommand
       * @param rmFlags
       * @return
       */
      private FCFlags buildHWFlags(int hwCommand, CmdFlags rmFlags) {     
          
          FCFlags fcFlags = null;
          if (rmFlags == null) {
              fcFlags = new FCFlags(hwCommand, null);
          }
          else {
              fcFlags = new FCFlags(hwCommand, rmFlags.getHWCmdOptions());
          }
          return fcFlags;
      }
      
      private FCFlags buildFrrHWFlags(CmdFlags rmFlags) {     
          
          // Starts from the default SEFC option set instead of the caller's flags, carrying over
          // only ALLOW_PPRC_PRIMARY and the configured NO_ONLINE_TARGET. It then builds command 1
          // with option 197, the same option restore adds.
          FCFlags fcFlags = null;
          
          CmdFlags frrFlags = ESSFCFlashCmdOption.getCmdFlagsWithDefaultOptionsSEFC();
          if (rmFlags.isOptionSet(ESSFCFlashCmdOption.ALLOW_PPRC_PRIMARY)) {
        	  frrFlags.addCmdOption(ESSFCFlashCmdOption.ALLOW_PPRC_PRIMARY);
          }
          if (CSMConfiguration.get("csm.server.fail_if_tgt_online." + sessionName + "." + sequenceName, false)) {
        	  frrFlags.addCmdOption(ESSFCFlashCmdOption.NO_ONLINE_TARGET);
          }
          fcFlags = new FCFlags(1, frrFlags.getHWCmdOptions());
          fcFlags.addOption(197);
          return fcFlags;
      }
      
      /**
       * Start this driver's FC Relationship
       *
       * Calls copyCmd()
       * @param flags
       * @param timestamp
       * @return
       * @throws ControlException
       */
      @Override
      public CmdResult[] start(CmdFlags flags, String timestamp) throws ControlException {
    	  // Starts every pair of the driver.
    	  Collection<PairLocal> pairs = 
    	  	Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
    	  return start(pairs, flags, timestamp);
      }
      private CmdResult[] start(
              Collection<PairLocal> pairs, CmdFlags flags, String timestamp) {
    	  // Sends command 2 with no options through the copyCmd overload that takes no direction.
    	  // A success moves the pair to Prepared, shadowing and inconsistent, and replaces
    	  // IWNR2013I with IWNR2011I. A ControlException returns only the exception's message and
    	  // writes nothing.
    	  Log.entry(this, "start");
    	  
          Collection<CmdResult> additionalHardwareMsgs = new ArrayList<CmdResult>();
          Date date = RMUtil.parseFormattedDate(timestamp);
          
          List<PairExtended> pairsEx = buildPairExtended(pairs);
          
          try 
          {
              FCFlags fcFlags = new FCFlags(2, null);
              additionalHardwareMsgs = 
                  copyCmd(pairsEx, "", fcFlags, "IWNR2013I", timestamp);
          }
          catch (ControlException ce) {
              Log.exception(this, "start", ce);
              CmdResult cr = new CmdResult();
              cr.setMsgKey(ce.getMessageID());
              additionalHardwareMsgs.add(cr);
              return additionalHardwareMsgs
                  .toArray(new CmdResult[additionalHardwareMsgs.size()]);
          }
          
          for (PairExtended pEx : pairsEx){
              if(pEx.isNewMsgIDSuccess()) {
	              pEx.setNewState("Prepared");
	              pEx.setNewIsShadowing(true);
	              pEx.setNewIsConsistent(false);
	              pEx.setNewMsgID("IWNR2011I", date);
	              pEx.setNewTimestamp("");
	              pEx.setNewIsNew(true);
              }
          }

          updatePairsInDB(pairsEx);

          return ResultPackage.cmdExit(pairsEx, false, additionalHardwareMsgs, date);
      }


	//Utilize flags
    @Override
    public CmdResult[] thaw(CmdFlags flags, String timestamp) throws ControlException 
    {
        final String METHOD = "thaw";
    	Log.entry(this, "thaw");
    	// The same configuration key that makes flash drop FREEZE turns thaw into a no-op with no
    	// results.
    	if (CSMConfiguration.get("csm.server.session.options.ESSFCDriver.disableFCConsistecy", false)) {
    		  Log.exit(this, "thaw", "Bypassing thaw for " + sessionName + " driver = " + driverName);
    		  return new CmdResult[0];
    	}
    	
    	boolean direction;
    	direction = getSequenceDirection();
    	
    	// FreezeThaw command 2 with option 67, issued in the sequence direction.
    	FreezeThawFlags ftFlags = new FreezeThawFlags(2);
    	ftFlags.addOption(67);

    	CommandResult result = null;
    	try {
			result = hwFreezeThawCmd(direction, ftFlags);
    	} catch (HWException hew) {
    		Log.exception(this, "thaw", hew);
    	}
    	
    	if (result == null || !result.isSuccessful()) {
    		// The failure message names the source LSS in hex whatever the direction; for example,
    		// 17 gives 0x11. The hardware result is attached when there is one.
    		String lssInHex = "0x" + Integer.toHexString(sourceLSS);
    		CmdResult failureResult = new CmdResult("IWNR2753E", new String[] {sessionName, lssInHex});
    		Log.exit(this, "thaw", "Thaw failed for " + sessionName + " driver = " + driverName);
    		if (result == null) {
    			return new CmdResult[] { failureResult };
    		} else {
    			return new CmdResult[] { failureResult, result };
    		}
    	}
    	Log.exit(this, "thaw", "Thaw was successful for " + sessionName + " driver = " + driverName);
		// An empty array means the thaw succeeded.
		return new CmdResult[0];
    }

	@Override
	public boolean checkIfAlreadyStarted()
	{
		// Always false, so a start is never skipped as already done.
		return false;
	}

  /**
   * Checks if any pairs in this driver have a failed relationship on the hardware.
   * If so, the pair is set to the Failed state and marked inconsistent.
   */
  public void checkForFailed() {
    // Queries every pair of the driver in the stored sequence direction and marks each PIT_FAILED
    // relationship Failed and inconsistent, with IWNR2056E stamped now. Pairs without query
    // results are left alone. Only changed pairs are written, and a failure to read the direction
    // is logged and skips the check.
    Log.entry(this, "checkForFailed", "driver: " + driverName);
    
    Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
    
    try 
	{
    	boolean sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
	    
	    Log.trace(this, "checkForFailed", "sequenceDirection:"+sequenceDirection);
	    
	    Date faileddate = new Date();
	    Collection<PairExtended> allPairs = buildPairExtended(pairs);
	    Collection<PairExtended> updatePairs = new ArrayList<PairExtended>(pairs.size());
	    Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> pq = hwQueryPairs(true, sequenceDirection, allPairs);
	    for (PairExtended pEx : allPairs)
	    {
	    	  Relationship<?, ?> rel = pq.get(pEx);
	          if (rel == null) {
	              Log.trace(this, "assumePairs", "No results for this pair " + pEx.getSourceID());
	              continue;
	          }
	        
	          //if a space efficient relationship goes in to a failed state
	          if (rel.isPairState("PIT_FAILED"))
	          {
	        	  Log.trace(this, "checkForFailed", "A Space Efficient relationship is in a failed state");
	        	  //TODO need to check for pair state defined and leave it where it is...also need to look 
	        	  //for the fact pair was recovering. cannot set consistency to false!
	        	  pEx.setNewState("Failed");
	        	  pEx.setNewIsConsistent(false);
				  pEx.setNewMsgID("IWNR2056E", faileddate);
				  updatePairs.add(pEx);
	          }
	    }
	    
	    if (updatePairs.size() > 0) {
	    	updatePairsInDB(updatePairs);
	    }
	}
    catch (CSMDBException e){
    	Log.exception(this, "exception getting sequence direction", e);
    }
    
    Log.exit(this, "checkForFailed");
  }

  /**
   * @param pairs
   */
  private String[] getCopySetIDsFromPairs(Collection<PairLocal> pairs) {
	  // IDs follow the collection's iteration order, and duplicates are kept.
	  String[] copysetIDs = new String[pairs.size()];
	  PairLocal[] pArray = new PairLocal[pairs.size()];
	  pArray = pairs.toArray(pArray);
	  for (int i = 0; i < pArray.length; i++){
	      copysetIDs[i] = pArray[i].getCopysetID();
	  }
	  return copysetIDs;
  }
  
  /**
   * @param pairs
   */
  public boolean areAnyPairsTerminating(Collection<PairExtended> pairs) {
	  // Looks at the current state, not the new one, so it sees the states refreshed by
	  // termAndReflash.
	  Log.entry(this, "areAnyPairsTerminating");
	  for(PairExtended pEx : pairs)
	  {
		  if (("Terminating").equals(pEx.getState()))
			  return true;
	  }
	  Log.exit(this, "areAnyPairsTerminating", false);
	  return false;
  }

/**
 * Not used for FC.
 * @param cgName
 * @return 
 */
@Override
public Collection<CmdResult> setUserDefinedCGName(String cgName){
	return null;
}
}
