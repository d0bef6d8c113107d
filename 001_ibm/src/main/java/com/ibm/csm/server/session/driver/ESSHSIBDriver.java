/*
 * Keeps the stored state of continuous-copy volume pairs in step with the storage hardware, for a
 * session whose copy direction can be switched by the z/OS HyperSwap manager. Hardware events come
 * in through changePairStates and changePairState, which re-query the hardware when an event alone
 * is not enough, pass the result to ESSContinuousPairStateLogic and save the new values.
 * hyperswapStateCheck polls all of the driver's pairs, splits them by direction and lets
 * stateCheckByDirection compare each pair with the hardware, issuing terminate commands where
 * needed. processHyperswapEvent terminates new pairs after a swap and marks pairs Target
 * Available. A shutdown flag is set by shutdown, cleared after a state check and saved with the
 * driver control record.
 */
package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.ESSContinuousPairStateLogic;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * ESSHSIBDriver is an implementation of the MMInterface for ESS continuous copy relationships.
 */
public class ESSHSIBDriver extends ESSMMDriver implements MMInterface
{
    private static final long serialVersionUID = 1L;

    /**
     * Read only in the suspended branch of stateCheckByDirection. When true, the target
     * relationship is checked for DUPLEX so that a freeze suspend can be recorded as consistent.
     * It starts false.
     */
    private boolean isHeartbeatOnForDriver = false;
    /**
     * Set true by shutdown() and cleared at the end of hyperswapStateCheck. stateCheckByDirection
     * reads it as the restart flag, and setIsShutdownMode saves each change to the database.
     */
    private boolean isShutdownMode = false;

	/**
	 * Constructor.
	 *  
	 * @param driverName A unique id for this driver.
	 * @param sessionName The name of the session.
	 * @param sequenceName The name of the sequence.
	 */
	public ESSHSIBDriver(String driverName, String sessionName, String sequenceName)
	{
		// The superclass keeps the names. driverName, sessionName and sequenceName are used later
		// in this class as keys for repository and database lookups.
		super(driverName, sessionName, sequenceName);
        RMLog.log.entry(this, "ESSMMDriver()", driverName);
        
        RMLog.log.exit(this, "ESSMMDriver()");
    }

    /**
     * Writes to the database only when the value really changes, so repeated calls with the same
     * value cost nothing. Errors from the update or the close are logged and swallowed. The
     * in-memory flag keeps its new value even if the write failed.
     */
    private void setIsShutdownMode(boolean value)
    {
       if (isShutdownMode != value)
       {
          RMLog.log.trace(this, "setIsShutdownMode", "Changing isShutdownMode to " + value);
          this.isShutdownMode = value;
       
          // Write to DB
          SessionDBCmdHandler db = new SessionDBCmdHandler();
          // A new handler is opened for each write and closed in finally, so the connection is
          // released whether the update succeeds or fails.
          try
          {
             Repository.driver.updateDriverControl(this, db);
          }
          catch (CSMDBException e)
          {
             RMLog.log.exception(this, "setIsShutdownMode", e);
          }
          finally
          {
             try
             {
                db.close();
             }
             catch (CSMDBException e)
             {
                RMLog.log.exception(this, "setIsShutdownMode:close()", e);
             }
          }
          return;
       }
    }
    
    /**
     * Turns each hardware pair event into a StateChangeEvent through changePairState and drops the
     * nulls, which are ignored, duplicate or outdated events. changePairState saves every accepted
     * pair to the database, including pairs whose event is not the one passed to the listener.
     */
    public void changePairStates(Collection<PairEvent> events, StateChangeEventListener listener)
    {
        List <StateChangeEvent> stateChangeEvents = new ArrayList<StateChangeEvent>();
        for (PairEvent pairEvent : events)
        {
            StateChangeEvent stateChangeEvent = changePairState(pairEvent.getPair(), pairEvent.getRelationship());
            if (stateChangeEvent != null)
            {
                stateChangeEvents.add(stateChangeEvent);
            }
        }
        if (!stateChangeEvents.isEmpty())
        {
            // Only the first event that carries a change is passed to the listener.
            for (StateChangeEvent event : stateChangeEvents)
            {
                if (event.isAnyChange())
                {
                    listener.stateChangeEvent(getRefToDriverLocal(), event);
                    break;
                }
            }
        }
    }
    
    /**
     * Update the pair for that event and return a StateChangeEvent.
     */
    public StateChangeEvent changePairState(PairLocal pair, Relationship newRelState)
    {
    	// Returns null when the event is ignored: the relationship is not continuous, the
    	// direction lookup fails, the event is older than a direction change, it comes from a
    	// terminate of the target only, it is a suspend while Target Available, or it is a
    	// duplicate. Otherwise the new values are computed, saved and returned as old-versus-new
    	// in a StateChangeEvent.
    	RMLog.log.entry(this, "changePairState");
    	
        // Only continuous relationships carry the states the pair logic below understands. Any
        // other kind of relationship produces no event.
        if (!(newRelState instanceof ESSContinuousRelationship))
        {
        	RMLog.log.trace(this, "changePairState", "Event was not ESSContinuousRelationship");
        	return null;
        }
        RMLog.log.trace(this, "changePairState",
                        "Relationship Information:",
                        new String[] {
                                      "source: " + ((ESSVolumeIdentification)newRelState.getSource()).toString(),
                                      "target: " + ((ESSVolumeIdentification)newRelState.getTarget()).toString(),
                                      "Pair state from DB: " + pair.getState(),
                                      "Pair pending state from DB: " + pair.getPendingState(),
                                      "HW event state: " + newRelState.getPairState(),
                                      "HW state change reason code: " + newRelState.getStateChangeReasonCode(),
                                      "HW event source state: " + newRelState.getSourceState(),
                                      "HW event target state: " + newRelState.getTargetState()
                        });
       
        // One timestamp is shared by every message staged while this event is handled, so they all
        // carry the same time.
        Date cmdDate = new Date();
        // The wrapper holds the stored values alongside staged new values. The setNew calls below
        // change only the staged side, until updatePairInDB writes them.
        PairExtended pEx = new PairExtended(pair);
        boolean direction;

        try
        {
            // If the database call fails, the event is dropped, because the orientation check
            // below cannot be done without the sequence direction.
            direction = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
        }
        catch (CSMDBException e)
        {
            RMLog.log.exception(this, "exception", e);
            return null;
        }

        String hwPairSrcID = ((ESSVolumeIdentification) newRelState.getSource()).toString();
        // When direction is true, the hardware source must equal the stored source. When it is
        // false, the two must differ. Example: direction false and equal sources gives true !=
        // false, so the event is older than the current direction and is thrown out.
        if(hwPairSrcID.equals(pEx.getSourceID()) != direction)
        {
           RMLog.log.trace(this,"changePairState","The sequence direction was changed after this event was generated. Throwing it out.");
           return null;
        }

        if ((newRelState.getPairState().equals("Defined")) && 
            (pEx.getPendingState().equals("Defined")) && 
            (pEx.getState().equals("Suspended")))
        {
            // Clearing the pending state and saving it means a later Defined event is no longer
            // matched by this case and goes through the normal path.
            RMLog.log.trace(this,"changePairState","an event occured for the pair going defined but the pair is suspended and has a pending defined state...so this must be an event for issuing a term to just the target...ignore the event.");
            pEx.setNewPendingState("");
            updatePairInDB(pEx);
            return null;
        }

        // A pair leaving Unknown gets the staged message IWNR2071I, unless its last result was
        // IWNR5429E, which is kept.
        if("Unknown".equals(pEx.getState()) && pEx.getLastResult() != null)
           if(!"IWNR5429E".equals(pEx.getLastResult().getMsgKey()))
             pEx.setNewMsgID("IWNR2071I", cmdDate);

        // newSt keeps the state the event arrived with, even if newRelState is replaced by a fresh
        // hardware query below.
        String newSt = newRelState.getPairState();
        String currSt = pEx.getState();
        String pendSt= pEx.getPendingState();

        RMLog.log.trace(this,"changePairState","new state = "+ newSt + "  curr State = "+ currSt + "  pending state = " + pendSt);

        // For these combinations of event and pair state, get the actual state from the hardware
        if( (newSt.equals("SUSPENDED")     && (!(currSt.equals("Suspended") || (currSt.equals("Target Available")))))
            || (newSt.equals("Defined")       && (!pendSt.equals("Defined")))
            || (newSt.equals("SYNCHRONIZING") && (currSt.equals("Prepared")))
            || (newSt.equals("DUPLEX")        && !(pendSt.equals("DUPLEX") || currSt.equals("Prepared"))) )
        {
           // Example of the condition above: a DUPLEX event with current state Preparing and
           // pending DUPLEX skips the query, while the same event with an empty pending state
           // re-queries. If the hardware returns nothing for the pair, the event's own
           // relationship is used.
           RMLog.log.trace(this,"changePairState", pEx.getSourceID()+" going to re-query.");

           // A one-element list reuses the batch query. The result table is keyed by the pair
           // object, so the same pEx is used to read it back.
           ArrayList<PairExtended> pairs = new ArrayList<PairExtended>(1);
           pairs.add(pEx);
           Hashtable<PairExtended, Relationship> table = hwQueryPairs(direction, pairs);
           Relationship rel = table.get(pEx);
           if(rel != null)
           {
              newRelState = rel;
              if (newRelState.getPairState().equals("Defined"))
              {
                 // When the hardware reports Defined, use the state of the target relationship instead, if there is one.
                 ArrayList<PairExtended> pairsToTgt = new ArrayList<PairExtended>(1);
                 pairsToTgt.add(pEx);
                 // Same query with false as the first argument, the form the trace messages in
                 // stateCheckByDirection call the target query. A result replaces the Defined
                 // relationship only when the hardware returns one.
                 Hashtable<PairExtended, Relationship> revTable = hwQueryPairs(false, direction, pairsToTgt);
                 Relationship reverseRel = revTable.get(pEx);
                 if(reverseRel != null)
                 {
                    newRelState = reverseRel;
                 }
              }      
           }
        }

        // Stays null unless the block below runs, and in that case the state logic gets no target
        // state.
        String targetHWState = null;
        // On a suspended event for an active or unknown pair, query the target relationship first so that
        // the pair state logic has the target state it needs to determine the correct state.
        if ("SUSPENDED".equals(newRelState.getPairState()) && ("Prepared".equals(pEx.getState()) ||
                                                               "Preparing".equals(pEx.getState()) ||
                                                               "Unknown".equals(pEx.getState())))
        {
           RMLog.log.trace(this,"changePairState", pEx.getSourceID()+" going to query target.");
           ArrayList<PairExtended> pairs = new ArrayList<PairExtended>(1);
           pairs.add(pEx);
           Hashtable<PairExtended, Relationship> revTable = hwQueryPairs(false, direction, pairs);
           Relationship reverseRel = revTable.get(pEx);
           if(reverseRel != null)
           {
              targetHWState = reverseRel.getPairState();
           }

           //refresh the pair from the db (because it may have changed from the above hware queries)
           PairLocal newPair = Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID(), pEx.getSessionName());
           pEx = new PairExtended(newPair);
           currSt = pEx.getState();
        }

        // Uses the state from the event itself, not the re-queried one. A hardware suspend is
        // treated as the same as Target Available, so nothing is written.
        if (newSt.equals("SUSPENDED") && currSt.equals("Target Available"))
        {
           RMLog.log.exit(this,"changePairState","Received Suspend event while in Target Available.  Doing nothing");
           return null;
        }

        // The state logic combines the stored pair, the relationship (possibly re-queried) and the
        // target state into the new pair state, pending state, flags, message and suspend reason
        // used below.
        ESSContinuousPairStateLogic pairLogic = new ESSContinuousPairStateLogic(pEx, newRelState, targetHWState,true);
        RMLog.log.trace(this, "changePairState", "Information:" + pairLogic);

        //if the info is a duplicate then done.
        if (pairLogic.isDuplicateEvent())
        {
            RMLog.log.exit(this, "changePairState", "Duplicate Event, nothing to do.");
            return null;
        }

        // update pair with new info
        String eventName = null;

        // Every applied event stages all of these fields together and resets the pending reason
        // code to 0.
        pEx.setNewIsShadowing(pairLogic.isShadowing());
        pEx.setNewState(pairLogic.getPairState());
        pEx.setNewPendingState(pairLogic.getPendingState());
        pEx.setNewIsConsistent(pairLogic.isConsistent());
        pEx.setNewPendingReasonCode(0);
        pEx.setNewIsNew(pairLogic.isNew());

        // add a message only if we have some relevant information to report
        if (pairLogic.getLastResultMessage() != null)
        {
            RMLog.log.trace(this,"changePairState", pairLogic.getLastResultMessage());
            
            pEx.setNewMsgID(pairLogic.getLastResultMessage(), cmdDate);
        }
                
        // The suspend reason is recorded when the logic reports a value other than -3, or when the
        // message is IWNR2051E. The pair's last result is then traced and issued as a message.
        if(pairLogic.getSusReason() != -3
           || (pairLogic.getLastResultMessage() != null && pairLogic.getLastResultMessage().equals("IWNR2051E")))
        {
          pEx.setNewSusReasonCode(String.valueOf(pairLogic.getSusReason()));
          RMLog.log.trace(this, "changePairState", pEx.getLastResult().toString());
          RMLog.log.message(this, "changePairState", pEx.getLastResult());
        }

        // A freeze gives the event the name UNEXPECTED Suspend. If the most recent message is
        // IWNR2052E, it is replaced by IWNR2050E and the pair is marked inconsistent. Without a
        // freeze, eventName stays null.
        if (pairLogic.getDoFreeze())
        {
            if(pEx.getMostRecentMsgID() != null)
            {
               if(pEx.getMostRecentMsgID().equals("IWNR2052E"))
               {
                  pEx.setNewMsgID("IWNR2050E", cmdDate);
                  pEx.setNewIsConsistent(false);
               }
            }
            eventName = "UNEXPECTED Suspend";
        }
       
        // Saved before the event is built. The event still reports the stored values as old and
        // the staged values as new.
        updatePairInDB(pEx);

        // parseResultType is treated as an error when it is not zero. Both the old and new
        // messages are checked, so the listener can see a change into or out of an error.
        boolean oldIsError = (CmdResult.parseResultType(pEx.getOldMessageID()) != 0);
        boolean newIsError = (CmdResult.parseResultType(pEx.getMostRecentMsgID()) != 0);

        // When the pair enters Prepared, an out-of-sync count of 0 is recorded with the current
        // time on the repository's copy of the pair.
        if("Prepared".equals(pEx.getNewState()))
        {
           PairLocal pl = Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID(), sessionName);
           pl.addOutOfSyncCount(0L, System.currentTimeMillis());
        }

        StateChangeEvent event = new StateChangeEvent(eventName, pEx.getState(), pEx.getIsConsistent(), pEx.getIsShadowing(),
                					                  oldIsError, pEx.getTimestamp(), pEx.getNewState(), pEx.getNewIsConsistent(),
                                                      pEx.getNewIsShadowing(), newIsError, pEx.getNewTimestamp());
        RMLog.log.exit(this, "changePairState", event);
        return (event);

    }

    /**
     * This driver has no options to set. Callers get null, not an empty array.
     */
    public CmdResult[] setOptions()
    {
        return (null);
    }
    
    /**
     * The regular state check does nothing for this driver. Hardware polling is done by
     * hyperswapStateCheck.
     */
    public void stateCheck()
    {
       return;
    }
    

    public void hyperswapStateCheck()
    {
       // Polls the hardware for every pair of the driver and writes the results. It makes up to
       // three attempts and retries only when a pair changes during a hardware query. The early
       // returns for no session manager, an inactive session or no pairs skip clearing shutdown
       // mode at the end, while the breaks still reach it.
       RMLog.log.entry(this, "hyperswapStateCheck", sessionName + " " + driverName);
       SessionMgr sessionMgr;
       StateMgr statemgr;

       for (int i = 0; i < 3; i++) // Retry up to 3 times.
       {
          try
          {
             // A null session manager is taken to mean the server is shutting down, so the check
             // ends at once.
             sessionMgr = getSessionMgr();
             if (sessionMgr == null)
             {
                RMLog.log.exit(this, "hyperswapStateCheck", "Shutting down " + driverName);
                return;
             }
             
             statemgr = sessionMgr.getSessionStateMgr(sessionName);
             if (statemgr == null)
             {
                RMLog.log.trace(this, "hyperswapStateCheck", "statemgr not found...not yet initialized?");
                break;
             }
             // A status of -1 marks the session as inactive, and the hardware is not queried.
             if (statemgr.getStatus() == -1)
             {
                RMLog
                   .log.trace(this, "hyperswapStateCheck", "This session is inactive, not going to perform hardware state check.");
                RMLog.log.exit(this, "hyperswapStateCheck", driverName);
                return;
             }
          
             // Time used for the messages issued by this state check.
             Date cmdTime = new Date();
          
             Collection<PairLocal> pairs; // Get active pairs for this session.
             pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);

             if (pairs == null || pairs.size() == 0)
             {
                RMLog.log.exit(this, "hyperswapStateCheck", driverName);
                return;
             }
          
             // hwdir is the direction reported by the hyperswap manager and decides how pairs are
             // split. sequenceDirection is only traced here.
             boolean hwdir = ZOSHyperswapManager.getInstance().getHyperswapDirection(sessionName, sequenceName);
             boolean sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
             RMLog.log.trace(this, "hyperswapStateCheck", "sequenceDirection:" + sequenceDirection);
             // Passed as false to both calls below, so stateCheckByDirection takes its
             // non-hyperswap branch from this caller.
             boolean hyperswapDone = false; 
          
             ArrayList<PairExtended> hsibDirPairs = new ArrayList<PairExtended>(pairs.size());
             ArrayList<PairExtended> nonhsibDirpairs = new ArrayList<PairExtended>(pairs.size());
             ArrayList<PairExtended> allPairEx = new ArrayList<PairExtended>(pairs.size());
             Iterator<PairLocal> iter = pairs.iterator();
             while (iter.hasNext())
             {
                PairExtended pEx = new PairExtended(iter.next());
          
                // These pairs are skipped completely and are also left out of the database update
                // below.
                if ((pEx.getState().equals("Defined")) && // We can not query a pair that is defined in the
                // device, so do not query
                // this thing if it is Defined.
                      ((pEx.getPendingState() == null) || ("".equals(pEx.getPendingState()))))
                {
                   RMLog.log.trace(this,
                      "hyperswapStateCheck",
                      pEx.getSourceID() + " is Defined with no pending state. Not checking the hardware for this pair.");
                   continue;
                }

                boolean pairisNew = pEx.getIsNew();
                boolean pairDirection = pEx.getDirection();
                // Example with hwdir true: a pair with direction true is queried in hwdir; a pair
                // with direction false that is not new is also queried in hwdir; a new pair with
                // direction false is queried in the opposite direction.
                if (pairDirection == hwdir)
                {
                   hsibDirPairs.add(pEx);
                }
                else
                {
                   if (!pairisNew)
                   {
                      // if the pair is not new, go ahead query it and look for a term to resume.
                      hsibDirPairs.add(pEx);
                   }
                   else
                   {
                      nonhsibDirpairs.add(pEx);
                   }
                }

                // Every queried pair is collected here, so staged values from both passes are
                // written in one update.
                allPairEx.add(pEx);           
            }
          
            if (!hsibDirPairs.isEmpty())
            {
                stateCheckByDirection(hwdir, hsibDirPairs, cmdTime , hwdir, hyperswapDone);
            }
            if (!nonhsibDirpairs.isEmpty())
            {
               stateCheckByDirection(!hwdir, nonhsibDirpairs, cmdTime, hwdir, hyperswapDone);
            }
            // One batched write after both passes. If a pass throws, nothing from this attempt is
            // saved, and the retry builds the pairs again from the repository.
            updatePairsInDB(allPairEx);
          
            break;
          }
          catch (PairChangedDuringHWQueryException e)
          {
             // i runs 0 to 2. After the first and second change the loop retries. The third only
             // logs and the loop ends without saving.
             if (i < 2)
             {
                Log.info(this, "stateCheck", "Pair Direction changed during query - retrying statecheck.");
             }
             else
             {
                Log.info(this, "stateCheck", "Pair Direction changed during query - no more retries.");                
             }
          }
          catch (Exception e)
          {
             RMLog.log.exception(this, "hyperswapStateCheck", e);
             break;
          }      
       } // retry loop
          
       // The state check is done; leave shutdown mode.
       setIsShutdownMode(false);      
       RMLog.log.exit(this, "hyperswapStateCheck", driverName);
    }
   // This is a helper method for the hyperswapStateCheck() method.
    private void stateCheckByDirection(boolean direction, Collection<PairExtended> pairs, Date cmdTime, boolean hwdir, boolean hyperswapDone)
       throws ESSMMDriver.PairChangedDuringHWQueryException
    {
       // Stages new values on each pair from its hardware relationship but saves nothing; the
       // caller writes the pairs. The timestamp is formatted once for the terminate command. Any
       // pair that changes during a query raises PairChangedDuringHWQueryException so the caller
       // can retry.
       String timestamp = RMUtil.getFormattedDate(cmdTime);
       Hashtable<PairExtended, Relationship> pairResults = hwQueryPairs(direction, pairs);
       if (didPairChangeDuringQuery(pairs, direction))
          throw new PairChangedDuringHWQueryException();
       
       // Built at most once per call, for all pairs together, the first time a suspended pair
       // needs the target state.
       Hashtable<PairExtended, Relationship> reverseQuery = null;
       // Keyed by source ID so terminate results can be matched back through the IDs in their
       // message inserts. A repeated source ID keeps only the last pair.
       Hashtable<String, PairExtended> termPairs = new Hashtable<String, PairExtended>();
       Iterator<PairExtended> iter = pairs.iterator();
       while (iter.hasNext())
       {
          PairExtended pEx = iter.next();
          
          Relationship relationship = pairResults.get(pEx);
          // Without a relationship the pair becomes Unknown with IWNR2110E, except a Target
          // Available pair, which keeps its state.
          if (relationship == null)
          {
             RMLog.log.trace(this, "stateCheckByDirection", "No Relationship returned for "+pEx.getSourceID());
             if("Target Available".equals(pEx.getState()))
             {
                RMLog.log.trace(this, "stateCheckByDirection", pEx.getSourceID()+" Is Target Available, will NOT set to Unknown.");
                continue;
             }

             pEx.setNewState("Unknown");
             pEx.setNewMsgID("IWNR2110E", cmdTime);
          
             continue;
          }
          String hwPairState = relationship.getPairState(); 

          RMLog.log.trace(this,
                          "stateCheckByDirection",
                          "HWPair state " + pEx.getSourceID() + " : " + pEx.getTargetID() + " = " + hwPairState);

          // If the pair was not in any state on the ESS, that means the pair was deleted.
          if (hwPairState == null)
          {
             RMLog.log.trace(this, "stateCheckByDirection", "hwState is null for source: "
                             + pEx.getSourceID()+ " target: "+ pEx.getTargetID());
             // A relationship with no state leaves the pair unchanged.
             continue;
          }

          if (!hyperswapDone)
          {
             // Starting from Unknown, the whole state is rebuilt from the hardware: DUPLEX becomes
             // Prepared and SYNCHRONIZING becomes Preparing. SUSPENDED depends on the target
             // relationship, and Defined resets the pair as new.
             if (pEx.getState().equals("Unknown"))
             {
                // Determine the actual state from the hardware.
                if (pEx.getLastResult() != null)
                {
                  if(!"IWNR5429E".equals(pEx.getLastResult().getMsgKey()))
                     pEx.setNewMsgID("IWNR2071I", cmdTime);
                }
                if (hwPairState.equals("DUPLEX"))
                {    
                   pEx.setNewState("Prepared");
                   pEx.setNewIsConsistent(true);
                   pEx.setNewIsShadowing(true);
                }
                else if (hwPairState.equals("SYNCHRONIZING"))
                {
                   pEx.setNewState("Preparing");
                   pEx.setNewIsConsistent(false);
                   pEx.setNewIsShadowing(true);
                }
                else if (hwPairState.equals("SUSPENDED"))
                {
                   if(reverseQuery == null)
                   {
                      RMLog.log.trace(this,"stateCheckByDirection","Need to query the target relationships.");
                      reverseQuery = hwQueryPairs(false, direction, pairs);
                      if(didPairChangeDuringQuery(pairs,direction))
                         throw new PairChangedDuringHWQueryException();
                   }
             
                   Relationship revRel = reverseQuery.get(pEx);
                   // A DUPLEX target makes the suspend consistent with no message. Otherwise the
                   // pair is suspended inconsistent with IWNR2051E and the hardware reason code.
                   if (revRel != null && "DUPLEX".equals(revRel.getPairState()))
                   {
                      // Then the source volume is actually suspended consistent.
                      RMLog.log.trace(this,
                         "stateCheckByDirection",
                         pEx.getSourceID() + " is Suspended Consistent; Heartbeat was on and target is DUP.");
                      pEx.setNewState("Suspended");
                      pEx.setNewPendingState("");
                      pEx.setNewIsConsistent(true);
                      pEx.setNewIsShadowing(false);
                   }
                   else
                   {
                      RMLog.log.trace(this, "stateCheckByDirection", pEx.getSourceID()+" isSuspended Inconsistent.");
                      pEx.setNewState("Suspended");
                      pEx.setNewPendingState("");
                      pEx.setNewIsConsistent(false);
                      pEx.setNewIsShadowing(false);
                      pEx.setNewMsgID("IWNR2051E", cmdTime);
                      pEx.setNewSusReasonCode(String.valueOf(relationship.getStateChangeReasonCode()));
                   }
                }
                else if (hwPairState.equals("Defined"))
                { // Assume the pair has been removed
                   pEx.setNewState("Defined");
                   pEx.setNewIsConsistent(false);
                   pEx.setNewIsShadowing(false);
                   pEx.setNewPendingState("");
                   pEx.setNewTimestamp("");
                   pEx.setNewIsNew(true);
                   pEx.setNewIsInHWConsistencyGroup(false);
                }
             }
             else if (hwPairState.equals("SUSPENDED"))
             {
                if("Target Available".equals(pEx.getState()))
                {
                   RMLog.log.trace(this, "stateCheckByDirection", "Our DB says the pair is Target Available and the hardware says Suspended. Will treat these as the same state.");
                   continue;
                }
                
                if (!pEx.getState().equals("Suspended"))
                { // new suspended info
                   if(reverseQuery == null)
                   {
                      RMLog.log.trace(this,"stateCheckByDirection","Need to query the target relationships. (2)");
                      reverseQuery = hwQueryPairs(false, direction, pairs);
                      if(didPairChangeDuringQuery(pairs,direction))
                          throw new PairChangedDuringHWQueryException();
                   }
             
                   // Expected means a suspend was pending. A freeze is identified by state change
                   // reason code 10.
                   boolean isExpected = "SUSPENDED"
                                                 .equals(pEx.getPendingState());
                   boolean isDueToFreeze = (relationship.getStateChangeReasonCode() == 10);
                   boolean wasHeartbeatOn = isHeartbeatOnForDriver;
                   boolean isRestart = isShutdownMode;
                   boolean isTargetDUP = false;
             
                   // This is really only in the case where heartbeat is actually on
                   if (wasHeartbeatOn)
                   {
                      // isTargetDUP can only become true here, so it stays false whenever
                      // isHeartbeatOnForDriver is false.
                      Relationship rr = reverseQuery.get(pEx);
                      isTargetDUP = ("DUPLEX".equals(rr.getPairState()));
                   }
                    RMLog.log.trace(this,
                                    "stateCheck",
                                    pEx.getSourceID() + " : " + "isExpected = " + isExpected
                                                    + " isDueToFreeze = " + isDueToFreeze + " wasHeartbeatOn = " + wasHeartbeatOn
                                                    + " isRestart = " + isRestart + " isTargetDUP = " + isTargetDUP);
                   
                                    // Example: pending SUSPENDED, reason 10 and target DUPLEX
                                    // gives Suspended consistent with no message. The same pair
                                    // with another reason code ends inconsistent, with IWNR2051E,
                                    // the reason code and a cleared timestamp.
                                    if (isExpected && isDueToFreeze && isTargetDUP)
                                    {
                                       pEx.setNewIsConsistent(true);
                                       pEx.setNewState("Suspended");
                                       pEx.setNewPendingState("");
                                       pEx.setNewIsShadowing(false);
                                    }
                                    else
                                    {
                                       // A suspend that was not expected is still recorded as
                                       // consistent when not restarting, the heartbeat flag is on,
                                       // it was a freeze, and the target is DUPLEX.
                                       boolean heartbeatOnAndTargetDUP = !isRestart && isHeartbeatOnForDriver && isDueToFreeze && isTargetDUP;
                                       if (heartbeatOnAndTargetDUP)
                                       {
                                          pEx.setNewIsConsistent(true);
                                          pEx.setNewState("Suspended");
                                          pEx.setNewPendingState("");
                                          pEx.setNewIsShadowing(false);
                                       }
                                       else
                                       {
                                          //the results are the same whether it is due to a freeze or not.
                                          pEx.setNewIsConsistent(false);
                                          pEx.setNewState("Suspended");
                                          pEx.setNewPendingState("");
                                          pEx.setNewIsShadowing(false);
                                          pEx.setNewTimestamp("");
                                          pEx.setNewSusReasonCode(String.valueOf(relationship.getStateChangeReasonCode()));
                                          pEx.setNewMsgID("IWNR2051E", cmdTime);
                                       }
                                    }
                } //end of if that says we are in a different state
                else
                {
                   // If our db is same as hardware don't do anything
                   RMLog.log.trace(this, "stateCheckByDirection", pEx.getSourceID() + " Our DB says Suspended and the hardware says SUS. Not going to change anything.");
                }
             }
             else if (hwPairState.equals("Defined"))
             {
                // Resets the pair as new, like the Unknown case, but does not change the hardware
                // consistency group flag.
                pEx.setNewState("Defined");
                pEx.setNewIsConsistent(false);
                pEx.setNewIsShadowing(false);
                pEx.setNewPendingState("");
                pEx.setNewTimestamp("");
                pEx.setNewIsNew(true);
             }
             else if (hwPairState.equals("DUPLEX") || hwPairState.equals("SYNCHRONIZING"))
             {
                // SYNCHRONIZING with pending DUPLEX becomes Preparing. DUPLEX with pending DUPLEX
                // becomes Prepared, clears pending and is no longer new. DUPLEX while already
                // Prepared changes nothing. Other DUPLEX cases become Prepared without clearing
                // pending. SYNCHRONIZING with any other pending state is left as it is.
                if (hwPairState.equals("SYNCHRONIZING") && pEx.getPendingState().equals("DUPLEX"))
                {
                   pEx.setNewState("Preparing");
                   pEx.setNewIsConsistent(false);
                   pEx.setNewIsShadowing(true); 
                }
                // If hardware has pair as duplex then don't change current pair state
                // unless the prepared state is pending
                else if (hwPairState.equals("DUPLEX") && pEx.getPendingState().equals("DUPLEX"))
                {
                   pEx.setNewState("Prepared");
                   pEx.setNewPendingState("");
                   pEx.setNewIsConsistent(true);
                   pEx.setNewIsShadowing(true);
                   pEx.setNewIsNew(false);
                }                
                else if (hwPairState.equals("DUPLEX") && pEx.getState().equals("Prepared"))
                {
                   // If our state was already set to PREPARED then we don't need to do anything to fix it here
                } else if(hwPairState.equals("DUPLEX") && !pEx.getPendingState().equals("Prepared"))
                {
                   pEx.setNewState("Prepared");
                   pEx.setNewIsConsistent(true);
                   pEx.setNewIsShadowing(true);
                   pEx.setNewIsNew(false);  
                }
             }
          }
          else   // hyperswapDone is True.
          {
             // After a swap, a pair queried in the swap direction that is suspended becomes Target
             // Available in that direction with IWNR5404I. Every other pair is collected for
             // termination.
             if (direction == hwdir)
             {
                if (hwPairState.equals("SUSPENDED"))
                {
                   // change this state to Target Available with new direction.
                   pEx.setNewState("Target Available");
                   pEx.setNewDirection(direction);
                   pEx.setNewIsConsistent(true);
                   pEx.setNewIsShadowing(false);
                   pEx.setNewIsNew(true);
                   pEx.setNewMsgID("IWNR5404I", cmdTime);

                }
                else
                {
                   // send a term to this pair
                   termPairs.put(pEx.getSourceID(), pEx);

                }
             }
             else
             {
                // hsib direction is not same as driver direction; send a term to this pair.
                termPairs.put(pEx.getSourceID(), pEx); 

             }
          }
       }

       // All collected pairs are terminated in one command, with the expected completion message
       // IWNR2028E.
       if (termPairs.size() > 0)
       {
          try
          {
             Collection<PairExtended> listOfTermPairs = termPairs.values();
             CmdFlags flags = ContinuousCmdOption.getCmdFlagsWithNoOptions();
             flags.setTimestamp(timestamp);
             
             CmdResult[] cr = terminate(listOfTermPairs, flags, "IWNR2028E", timestamp);

             for (int i = 0; i < cr.length; i++)
             {
                if (cr[i] == null)
                {
                   RMLog.log.error(this, "stateCheckByDirection()", "command result is null");
                   continue;
                }

                else if (cr[i].getMsgKey() == null || cr[i].getInserts() == null)
                {
                   RMLog.log.error(this, "stateCheckByDirection()", "message key or inserts is null");
                   continue;
                }

                // A result matches a pair by insert 2 first, then insert 1, used as a source ID.
                // Matched pairs become Target Available, inconsistent and not shadowing, in the
                // queried direction. Results with other message keys leave their pairs unchanged.
                if (cr[i].getMsgKey().equals("IWNR2028E"))
                {
                   // termstoresume
                   // has been
                   // completed
                   PairExtended pair = termPairs.get(cr[i].getInserts()[2]);
                   if (pair == null)
                   {
                      pair = termPairs.get(cr[i].getInserts()[1]);
                      if (pair == null)
                      {
                         RMLog.log.error(this, "stateCheckByDirection()", "the pair is null, inserts = ", cr[i].getInserts());

                         continue;
                      }
                   }
                   pair.setNewState("Target Available");
                   pair.setNewIsConsistent(false);
                   pair.setNewIsShadowing(false);
                   pair.setNewDirection(direction);
                }
             }
          }
          catch(ControlException ce)
          {
             // A failed terminate is logged. States staged before it stay on the pairs for the
             // caller to save.
             RMLog.log.exception(this, "stateCheck", ce);
          }
       } // if (termPairs.size() > 0)
       
       return;
    }


    public void startup()
    {
        // Startup only adds trace logging around the superclass startup.
        RMLog.log.entry(this, "startup");
        super.startup();
        RMLog.log.exit(this, "startup");
    }

    public void shutdown()
    {       
        RMLog.log.entry(this, "shutdown");
       
       // Only the flag is set and saved here. The next hyperswapStateCheck reads it as a restart
       // and then clears it.
       setIsShutdownMode(true);
       RMLog.log.exit(this, "shutdown");
    }
    
    // The heartbeat is not started by this driver.
    public CmdResult setHeartbeat(boolean value)
    {
       RMLog.log.entry(this, "setHeartbeat");
       RMLog.log.exit(this, "setHeartbeat");
       return null;
    }

    // The heartbeat property is always off for this driver.
    protected boolean isHeartbeatPropOn()
    {
       return false;
    }

	public CmdResult[] stop(Collection pairs, CmdFlags flags, String timestamp) throws ControlException
	{
            // Passes straight to the superclass stop with the same pairs, flags and timestamp.
            return super.stop(pairs, flags, timestamp);
        }

   public void processHyperswapEvent(boolean direction, Date cmdTime, String timestamp)
   {
      // Terminates the new pairs after a swap and marks pairs Target Available in the new
      // direction. It also flags the soft fence for reset first.
      RMLog.log.info(this, "processHyperswapEvent", "entry");

      setNeedsToResetSoftFence();
      // Only pairs of this driver under "H1-H2" that are still marked new are looked up.
      Collection<PairLocal> newpairs = Repository.pair.findPairsByDriverByIsNew(driverName, sessionName, "H1-H2", true);
      ArrayList<PairExtended> listOfTermPairs = new ArrayList<PairExtended>();
      Iterator<PairLocal> itr = newpairs.iterator();
      while(itr.hasNext())
      {
         listOfTermPairs.add(new PairExtended(itr.next()));
      }
      try
      {
         if (listOfTermPairs != null && !listOfTermPairs.isEmpty())
         {
            CmdFlags flags = ContinuousCmdOption.getCmdFlagsWithNoOptions();
            flags.setTimestamp(timestamp);
            
            // Result i is applied to list entry i, so the results are taken to follow the order of
            // listOfTermPairs.
            CmdResult[] cr = terminate(listOfTermPairs, flags, "IWNR2028E", timestamp);

            for (int i = 0; i < cr.length; i++)
            {
               if (cr[i] == null)
               {
                  RMLog.log.error(this, "processHyperswapEvent()", "command result is null");
                  continue;
               }

               else if (cr[i].getMsgKey() == null || cr[i].getInserts() == null)
               {
                  RMLog.log.error(this, "processHyperswapEvent()", "message key or inserts is null");
                  continue;
               }

               if (cr[i].getMsgKey().equals("IWNR2028E"))
               {
                  // termstoresume
                  // has been
                  // completed
                  PairExtended pair = listOfTermPairs.get(i);
                  if (pair == null)
                  {

                     RMLog.log.error(this, "processHyperswapEvent()", "the pair is null, inserts = ", cr[i].getInserts());

                  }
                  else {
                     pair.setNewState("Target Available");
                     pair.setNewIsConsistent(false);
                     pair.setNewIsShadowing(false);
                     pair.setNewDirection(direction);
                  }
               }
            }
            RMLog.log.info(this, "processHyperswapEvent", "before updatePairsInDB");
            // Written only when there were pairs to terminate. A ControlException from terminate
            // skips this write, but the bulk state update below still runs.
            updatePairsInDB(listOfTermPairs);
            RMLog.log.info(this, "processHyperswapEvent", "after updatePairsInDB");
         } 
         else
         {
            RMLog.log.info(this, "processHyperswapEvent", "No pairs to terminate");
         }
      }
      catch(ControlException ce)
      {
         RMLog.log.exception(this, "processHyperswapEvent", ce);
      }

        //Change the state of all sibling pairs to Target Available.
      Repository.pair.updateAllPairStates(sessionName, driverName, false, 
                                             "Target Available", "IWNR5404I",
                                            new String[] { sessionName},
                                            cmdTime, "H1-H2", true, direction, true, false);
      RMLog.log.info(this, "processHyperswapEvent", "exit");
   }

}
