package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.ESSContinuousPairStateLogic;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.paths.ESSLogicalSubSystem;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * An instance of an ESS Continuous Replication Driver.
 * 
 */
public class ESSMMDriver extends ESSBaseDriver implements MMInterface
{
    /**
     * Driver instances are serialized. Keeping this value lets stored instances still be read;
     * readObject rebuilds null LSS info.
     */
    private static final long serialVersionUID = 1L;

    // Constants for specific macro errors.
    private static final String HW_ERR_0F01_LACK_OF_RESOURCES = "00000f01"; //$NON-NLS-1$
    private static final String HW_ERR_0F11_CANNOT_RESYNC = "0f11"; //$NON-NLS-1$
    private static final String HW_ERR_0F12_PAIRS_NOT_SIMPLEX = "0f12"; //$NON-NLS-1$
    private static final String HW_ERR_0F13_SECONDAY_VOLUME_RESERVED = "0f13"; //$NON-NLS-1$
    private static final String HW_ERR_0F16_VOLUME_DOESNT_MATCH_HW = "0f16"; //$NON-NLS-1$
    private static final String HW_ERR_0F1B_PAIRS_ALREADY_SIMPLEX = "0f1b"; //$NON-NLS-1$
    private static final String HW_ERR_0F53_INPUT_DOESNT_MATCH_HW = "0f53"; //$NON-NLS-1$
    private static final String HW_ERR_0F52_PATH_ERROR = "0f52"; //$NON-NLS-1$
    private static final String HW_ERR_0F60_SEC_VOL_ONLINE = "0F60"; //$NON-NLS-1$
    private static final String HW_ERR_0F71_PAIRS_NOT_IR_ENABLED = "0f71"; //$NON-NLS-1$
    private static final String HW_ERR_0FC9_HWCG_OPENED_OR_MAXED = "0fc9"; //$NON-NLS-1$
    private static final String HW_ERR_0FCB_HWCG_NOT_OPENED = "0fcb"; //$NON-NLS-1$

    // These low level rc's are the results for the rc_extension when HW code 0FCB occurs.
    private static final String HW_ERR_0FCB_BYTE_9_00 = "00";
    private static final String HW_ERR_0FCB_BYTE_9_01 = "01";
    private static final String HW_ERR_0FCB_BYTE_9_02 = "02";
    private static final String HW_ERR_0FCB_BYTE_9_03 = "03";
    private static final String HW_ERR_0FCB_BYTE_9_04 = "04";
    private static final String HW_ERR_0FCB_BYTE_9_05 = "05";
    private static final String HW_ERR_0FBF_PAIR_ALREADY_FAILED_OVER = "0fbf";
    private static final String HW_ERR_0FC1_FAILOVER_ISSUED_BUT_SECONDARY_NOT_DUP = "0fc1";
    private static final String HW_ERR_0FC2_NOT_IN_FAILBACK_MODE = "0fc2";
    private static final String HW_ERR_0FC3_FAILBACK_FAILED_PAIR_NOT_SUS = "0fc3";
    private static final String HW_ERR_0FC5_CLOSE_FAILED_NOT_EMPTY = "0fc5";
    /**
     * This tag is the internal CSM NOT_CONNECTED return code.
     */
    private static final String HW_ERR_CMD_RETURN_CODE_NOT_CONNECTED = "100";
    /**
     * This tag is the internal CSM NOT_CONNECTED_AFTER_CMD_SENT return code.
     */
    private static final String HW_ERR_CMD_RETURN_CODE_NOT_CONNECTED_AFTER_CMD_SENT = "101";
    /**
     * This tag is the internal CSM hardware timeout return code.
     */
    private static final String HW_ERR_CMD_RETURN_CODE_TIMEOUT = "130";
    private static final String HW_ERR_CMD_RETURN_CODE_ESS_TIMEOUT = "131";

    /** This error code represents a invalid parm. */
    private static final String HW_ERR_0400_INVALID_PARM = "0400";
    private static final String DS8000 = "2107";

    private boolean isHeartbeatOnForDriver = false;
    private boolean isShutdownMode = false;

    private static final int NOT_FROZEN = 0;
    private static final int FROZEN_DIR_TRUE = 1;
    private static final int FROZEN_DIR_FALSE = 2;

    protected static final int MAX_STATECHECK_TRIES = 3;

    private int frozenState = NOT_FROZEN;

    protected ESSLogicalSubSystem sourceLSSInfo;

    protected ESSLogicalSubSystem targetLSSInfo;

    private static final String NEWLINE = System.getProperty("line.separator");

    /**
     * Volatile, so a change made by one thread is seen by others without locking.
     */
    private volatile boolean needsToResetSoftFence = false;

    private boolean sessionMemberUsesMTformat = false;

    /**
     * Creates the driver and builds the source and target LSS information.
     * 
     * @param driverName
     *            : unique driver name.
     * @param sessionName
     *            : name of the session being supported by the driver.
     * @param sequenceName
     *            : name of the sequence being supported by the driver.
     */
    public ESSMMDriver(String driverName, String sessionName, String sequenceName)
    {
        // The superclass sets the box, LSS and SSID fields. They must be set before the LSS info
        // objects are built from them.
        super(driverName, sessionName, sequenceName);
        entry(this, "ESSMMDriver()", driverName);
        this.sourceLSSInfo = new ESSLogicalSubSystem(this.sourceBox, this.sourceLSS, this.sourceSSID);
        this.targetLSSInfo = new ESSLogicalSubSystem(this.targetBox, this.targetLSS, this.targetSSID);
        // This is called after both LSS info objects exist, because populateWWNN dereferences
        // them. An override runs before the subclass's own field initializers.
        populateWWNN();
        exit(this, "ESSMMDriver()");
    }

    /**
     * Fetches the WWNN for source and target LSS.
     */
    protected void populateWWNN()
    {
        sourceLSSInfo.getWWNN();
        targetLSSInfo.getWWNN();
    }

    /**
     * If the stream gives null LSS info objects, they are rebuilt from the stored box, LSS and
     * SSID fields.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        if (this.sourceLSSInfo == null)
        {
            trace(this, "readObject", "The souceLSSInfo field was null, going to rebuild it.");
            this.sourceLSSInfo = new ESSLogicalSubSystem(this.sourceBox, this.sourceLSS, this.sourceSSID);
        }

        if (this.targetLSSInfo == null)
        {
            trace(this, "readObject", "The targetLSSInfo field was null, going to rebuild it.");
            this.targetLSSInfo = new ESSLogicalSubSystem(this.targetBox, this.targetLSS, this.targetSSID);
        }
    }

    private void setIsHeartbeatOnForDriver(boolean value)
    {
        // The DB is written only when the value actually changes. If the write fails, the
        // exception is logged and the new in-memory value stays.
        if (this.isHeartbeatOnForDriver != value)
        {
            trace(this, "setIsHeartbeatOnForDriver", "changing isHeatbeatOnForDriver to " + value);
            this.isHeartbeatOnForDriver = value;

            SessionDBCmdHandler db = new SessionDBCmdHandler();
            try
            {
                Repository.driver.updateDriverControl(this, db);
            }
            catch (CSMDBException e)
            {
                Log.exception(this, "setIsHeartbeatOnForDriver", e);
            }
            finally
            {
                // Close is attempted even when the update failed. A failing close is logged and
                // not rethrown.
                try
                {
                    db.close();
                }
                catch (CSMDBException e)
                {
                    Log.exception(this, "setIsHeartbeatOnForDriver:close()", e);
                }
            }
        }
    }

    /**
     * Used to set whether the driver is in shutdown mode or not. If isShutdownMode changes a called will be made to update Repository to persist the
     * change.
     * 
     * @param value
     *            new value of isShutdownMode
     */
    private void setIsShutdownMode(boolean value)
    {
        // The DB is written only on a real change. A failed write is logged and the in-memory
        // value keeps the new setting.
        if (this.isShutdownMode != value)
        {
            trace(this, "setIsShutdownMode", "Changing isShutdownMode to " + value);
            this.isShutdownMode = value;

            SessionDBCmdHandler db = new SessionDBCmdHandler();
            try
            {
                Repository.driver.updateDriverControl(this, db);
            }
            catch (CSMDBException e)
            {
                Log.exception(this, "setIsShutdownMode", e);
            }
            finally
            {
                try
                {
                    db.close();
                }
                catch (CSMDBException e)
                {
                    Log.exception(this, "setIsShutdownMode:close()", e);
                }
            }
        }
    }

    /**
     * Processes a change of the relationship state of a pair.
     * 
     * @param pair
     *            the copyset which changed.
     * @param newRelState
     *            the new relationship of the copyset.
     * @return the state change event.
     */
    @Override
    public StateChangeEvent changePairState(PairLocal pair, Relationship newRelState)
    {
        final String METHOD = "changePairState";
        entry(this, METHOD, this.sessionName);
        // Only continuous-copy relationships are handled; any other type gives no state change
        // event.
        if (newRelState instanceof ESSContinuousRelationship == false)
        {
            trace(this, METHOD, "Event was not ESSContinuousRelationship");
            return null;
        }
        ESSContinuousPairStateLogic pairLogic;
        String targetHWState = null;
        trace(this, METHOD, "Relationship Information:", new String[]
        {
         "source: " + ((ESSVolumeIdentification) newRelState.getSource()).toString(), //$NON-NLS-1$
         "target: " + ((ESSVolumeIdentification) newRelState.getTarget()).toString(), //$NON-NLS-1$
         "Pair state from DB: " + pair.getState(), //$NON-NLS-1$
         "Pair pending state from DB: " + pair.getPendingState(), //$NON-NLS-1$
         "HW event state: " + newRelState.getPairState(), //$NON-NLS-1$
         "HW state change reason code: " + newRelState.getStateChangeReasonCode(), //$NON-NLS-1$
         "HW event source state: " + newRelState.getSourceState(), //$NON-NLS-1$
         "HW event target state: " + newRelState.getTargetState(), //$NON-NLS-1$
         "Sequence for pair: " + sequenceName //$NON-NLS-1$
        });
        
        // One timestamp is shared by every message ID set while this event is handled.
        final Date cmdDate = new Date();
        PairExtended pEx = new PairExtended(pair);
        boolean direction = true;
        try
        {
            direction = SessionDBCmdHandler.findSequenceDirection(this.sessionName, this.sequenceName);
        }
        catch (CSMDBException e)
        {
            Log.exception(this, "exception", e);
            // Without the sequence direction the event cannot be matched to the pair, so it is
            // dropped.
            return null;
        }

        // A defined event after a terminate to just the target is discarded.
        if (newRelState.getPairState().equals("Defined") && pEx.getPendingState().equals("Tgt_Defined")) {
            // This event comes from a terminate issued to the target only, so it causes no state
            // change.
            trace(this, METHOD, "received defined event and a terminate to just the target had been done...ignoring event");
            return null;
        }

        // A duplex event while the session is suspended is discarded.
        if (  (newRelState.getPairState().equals("DUPLEX"))&&((getStateMgr().getState().equals("Suspended"))  )){
            // The DB state wins over a DUPLEX event while the session is Suspended.
            trace(this, METHOD, "received duplex event but the DB says we are suspended.  Ignoring duplex event");
            
            return null;
        }

        // check if the sequence was reversed after relationship was queried
        String hwPairSrcID = ((ESSVolumeIdentification) newRelState.getSource()).toString();
         
        // The match result must equal the direction read from the DB. With direction true, the
        // hardware source must be the DB source; with direction false (reversed), it must differ.
        // Any other combination means the direction changed after the event was built, so the
        // event is dropped without touching the pair.
        if (hwPairSrcID.equals(pEx.getSourceID()) != direction)
        {
            trace(this, METHOD, "The sequence direction was changed after this event was generated. Throwing it out.");
            return null;
        }

        // A terminate to just the target: clear the pending state and ignore the event.
        if (newRelState.getPairState().equals("Defined") && pEx.getPendingState().equals("Defined")
               && pEx.getState().equals("Suspended"))
       {
           trace(this, METHOD, "an event occured for the pair going defined but the pair is suspended and has a pending defined state...so this must be an event for " + 
                              "issuing a term to just the target...ignore the event.");
           // The pending state is cleared and stored, but no state change event is returned.
           pEx.setNewPendingState("");
           updatePairInDB(pEx);
           return null;
       }

        String newSt = newRelState.getPairState();
        String currSt = pEx.getState();
        String pendSt = pEx.getPendingState();
        trace(this, METHOD, "new state = " + newSt + "  curr State = " + currSt + "  pending state = " + pendSt);
        /*
         * A Duplex-Pending or Duplex event while the pair is Defined, has no pending state and the session is defined is ignored.
         */
        if (!((newSt.equals("SYNCHRONIZING") || newSt.equals("DUPLEX")) && currSt.equalsIgnoreCase("Defined")
                && pendSt.equals("") && isSessionDefined()))
        {
            /*
             * For these combinations of event state and DB state the relationship is queried again to get its current state.
             */
            if ((newSt.equals("SUSPENDED") && !(currSt.equals("Suspended") || currSt.equals("Target Available")))
                    || (newSt.equals("Defined") && !pendSt.equals("Defined"))
                    || (newSt.equals("SYNCHRONIZING") && currSt.equals("Prepared"))
                    || (newSt.equals("SYNCHRONIZING") && currSt.equals("Suspended"))
                    || (newSt.equals("DUPLEX") && !pendSt.equals("DUPLEX") && !currSt.equals("Prepared"))
                    // If the DB pair is currently in a Defined state and the event is anything other than Defined, attempt a requery.
                    || (currSt.equals("Defined") && newSt.equals("SYNCHRONIZING"))
                    || (currSt.equals("Defined") && !newSt.equals("Defined")))
            {

                // The event alone is not trusted for these combinations of event state, DB state
                // and pending state; the relationship is queried from hardware first.
                trace(this, METHOD, pEx.getSourceID() + " going to re-query.");
                ArrayList<PairExtended> pairs = new ArrayList<PairExtended>(1);
                pairs.add(pEx);
                Hashtable<PairExtended, Relationship> table = hwQueryPairs(direction, pairs);
                // A null result means the query returned nothing for this pair; the original event
                // relationship is then kept.
                Relationship rel = table.get(pEx);
                if (rel != null)
                {
					// With a HyperSwap configuration loaded, the reason code from the original
					// event is kept on the re-queried relationship; without it, the re-query's
					// reason code is used.
					boolean keepOldReasonCode = false;

					// Keep the reason code from the event if HS has been loaded
					if (getStateMgr().hasHyperswapConfigBeenLoaded(sequenceName)) {
						keepOldReasonCode = true;
					}

					if (keepOldReasonCode) {
						trace(this, METHOD,"HS has been loaded...keep the old reason code of " + newRelState.getStateChangeReasonCode());
						rel.setStateChangeReasonCode(newRelState.getStateChangeReasonCode());
					}
                	
                    // From here on the re-queried relationship replaces the event, so every later
                    // check and the state logic see the current hardware state, not the event's.
                    newRelState = rel;

                    // If the pair reads as defined, query it again at the target.
                    if (newRelState.getPairState().equals("Defined") ) {
                    	ArrayList<PairExtended> pairsToTgt = new ArrayList<PairExtended>(1);
                    	pairsToTgt.add(pEx);
                    	Hashtable<PairExtended, Relationship> revTable = hwQueryPairs(false, direction, pairsToTgt);
                    	Relationship reverseRel = revTable.get(pEx);
                    	if (reverseRel != null){
                    		newRelState = reverseRel;
                    	}
                    }
                }
                // If the re-query failed for a pair that was unknown, it stays unknown.
                else if ("Unknown".equals(currSt)) {
                	trace(this, METHOD, "Failed to query the relationship again...was unknown...still treat as unknown");
                	// This changes the event's own relationship object, so the state logic sees
                	// Unknown.
                	newRelState.setPairState("Unknown");
                }
            }

            /*
             * If we have received a SUSPEND and the pair was Prepared, Preparing or Unknown before, re-query the pair at the target to
             * confirm the state.
             */
            if ("SUSPENDED".equals(newRelState.getPairState())
                    && (("Prepared".equals(pEx.getState()) || "Preparing".equals(pEx.getState())
                            || "Unknown".equals(pEx.getState()))))
            {
                trace(this, METHOD, pEx.getSourceID() + " going to query target.");

                // Re-query at the target
                ArrayList<PairExtended> pairs = new ArrayList<PairExtended>(1);
                pairs.add(pEx);
                Hashtable<PairExtended, Relationship> revTable = hwQueryPairs(false, direction, pairs);
                Relationship reverseRel = revTable.get(pEx);
                if (reverseRel != null)
                {
                    // If the target query fails, targetHWState stays null and is passed to the
                    // state logic as null.
                    targetHWState = reverseRel.getPairState();
                }
                else
                {
                    trace(this, METHOD, "we failed to query the target pair for " + pEx.getSourceID());
                }

                // refresh the pair since we need a consistent versions of the pairs in memory and in the DB
                PairLocal newPair = Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID(), pEx.getSessionName());
                pEx = new PairExtended(newPair);
            }

            if ("Unknown".equals(pEx.getState()))
            {
                // The message is replaced only when a last result exists and its key is not
                // IWNR5429E.
                if (pEx.getLastResult() != null && !"IWNR5429E".equals(pEx.getLastResult().getMsgKey()))
                {
                    pEx.setNewMsgID("IWNR2071I", cmdDate);
                }
            }

            pairLogic = new ESSContinuousPairStateLogic(pEx, newRelState, targetHWState);
            trace(this, METHOD, "Information:" + pairLogic.toString());
            // A duplicate event returns before any DB update, so the stored pair is left
            // unchanged.
            if (pairLogic.isDuplicateEvent())
            {
                exit(this, METHOD, "Duplicate Event, nothing to do.");
                return null;
            }

            String eventName = null;
            pEx.setNewIsShadowing(pairLogic.isShadowing());
            pEx.setNewState(pairLogic.getPairState());
            pEx.setNewPendingState(pairLogic.getPendingState());
            pEx.setNewIsConsistent(pairLogic.isConsistent());
            // The pending reason code is reset to 0 on every processed event.
            pEx.setNewPendingReasonCode(0);
            pEx.setNewIsNew(pairLogic.isNew());
            if (pairLogic.getSusReason() != -3) // -3: leave the existing suspend reason untouched
            {
                pEx.setNewSusReasonCode(String.valueOf(pairLogic.getSusReason()));
            }
            if (pairLogic.getLastResultMessage() != null)
            {
                pEx.setNewMsgID(pairLogic.getLastResultMessage(), cmdDate);
                trace(this, METHOD, pEx.getLastResult().toString());
                // Only unsuccessful results are written to the message log. Successful ones are
                // only traced.
                if (pEx.getLastResult().isSuccessful() == false)
                {
                    RMCmdResult lastResult = new RMCmdResult(pEx.getLastResult().getMsgKey(), pEx.getLastResult().getInserts(), pEx
                            .getLastResult().getBaseDate());
                    lastResult.setSession(sessionName);
                    Log.message(this, METHOD, lastResult);
                }

            }
            // A freeze names the event "UNEXPECTED Suspend"; otherwise the event name stays null.
            if (pairLogic.getDoFreeze())
            {
                trace(this, METHOD, "NOTICE: This pair had an error that is going to cause a freeze.");
                eventName = "UNEXPECTED Suspend";
            }

            // The pair is stored before the event is built. The event is built from the same
            // object's old and new values.
            updatePairInDB(pEx);

            // On entering Prepared, the out-of-sync count is recorded as 0 with the current time.
            if ("Prepared".equals(pEx.getNewState()))
            {
                PairLocal pairLocal = Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID(), this.sessionName);
                pairLocal.addOutOfSyncCount(0L, System.currentTimeMillis());
            }

            // A nonzero result type counts as an error, for both the old and the new message.
            boolean oldIsError = (CmdResult.parseResultType(pEx.getOldMessageID()) != 0);
            boolean newIsError = (CmdResult.parseResultType(pEx.getMostRecentMsgID()) != 0);

            StateChangeEvent event = new StateChangeEvent(eventName, pEx.getState(), pEx.getIsConsistent(), pEx.getIsShadowing(), oldIsError,
                    pEx.getTimestamp(), pEx.getNewState(), pEx.getNewIsConsistent(), pEx.getNewIsShadowing(), newIsError, pEx.getNewTimestamp());

            exit(this, METHOD, event);
            return event;
        }
        else
        {
            // Synchronizing or Duplex events for a Defined pair with no pending state in a defined
            // session give no event.
            trace(this, METHOD, "Received a Duplex-Pending or Duplex Event while session is defined");
        }        return null;
    }

    /**
     * Builds a trace string describing the given events.
     * 
     * @param events
     *            the set of events to show.
     * @return the trace text, "[none]" if there are no events, null if events is null.
     */
    private String buildTraceString(Collection<PairEvent> events)
    {
        // Null input gives null and an empty collection gives "[none]", so callers can tell the
        // two apart.
        if (null == events)
            return null;
        if (events.isEmpty())
            return "[none]";
        final String EOL = System.getProperty("line.separator");
        final String DELIM = ", ";
        // Sized at about 64 characters per event; for 10 events the builder starts at 640 and
        // grows if needed.
        int initialCapacity = events.size() * 64;
        StringBuilder text = new StringBuilder(initialCapacity);
        text.append("Relationship Information for Sequence: ").append(getSequenceName()).append(EOL);
        text.append("Processing ").append(events.size()).append(" events").append(EOL);
        for (PairEvent event : events)
        {
            text.append("source: ").append(event.getRelationship().getSource()).append(DELIM).append("target: ").append(
                    event.getRelationship().getTarget()).append(DELIM).append("db state: ").append(event.getPair().getState()).append(DELIM).append(
                    "db pend state: ").append(event.getPair().getPendingState()).append(DELIM).append("hw event state: ").append(
                    event.getRelationship().getPairState()).append(DELIM).append("hw reason code: ").append(
                    event.getRelationship().getStateChangeReasonCode()).append(DELIM).append("hw source state: ").append(
                    event.getRelationship().getSourceState()).append(DELIM).append("hw target state: ").append(
                    event.getRelationship().getTargetState()).append(EOL);
        }
        return text.toString();
    }

    /**
     * A small convenience method to avoid duplicate code in reQueryRelationships().
     * 
     * @param pair
     *            the pair for which to create the trace prefix.
     * @return the pair-specific trace prefix.
     */
    protected String getPairTracePrefix(PairLocal pair)
    {
        // The arrow shows the sequence direction. For source A and target B the prefix is "[A->B]
        // " when direction is true and "[A<-B] " when reversed.
        return "[" + pair.getSourceID() + (getSequenceDirection() ? "->" : "<-") + pair.getTargetID() + "] ";
    }

    /**
     * Finds a pair through the Repository.
     * 
     * @param sourceID
     *            the source volume ID of the pair to find.
     * @param targetID
     *            the target volume ID of the pair to find.
     * @param sessionName
     *            the session to search.
     * @return the pair as found by Repository.
     */
    protected PairLocal findPairFromRepository(String sourceID, String targetID, String sessionName)
    {
        return Repository.pair.findPair(sourceID, targetID, sessionName);
    }

    /**
     * Removes a pair from the given map of events.
     * 
     * @param map
     *            pass in MAP of events.
     * @param pair
     *            the pair to remove.
     */
    protected void removePairFromMap(HashMap<PairExtended, PairEvent> map, PairExtended pair)
    {
        map.remove(pair);
    }

    /**
     * Does the requery for any pairs requiring a requery.
     * 
     * @param pairsToRequeryMap
     *            a map of copysets that need to be queried
     * @param pairsToQueryAtTarget
     *            a map of copysets that need to have the query be sent for the target
     * @param direction
     *            the direction in which to issue the query
     * @return the holder with the pairs to query again and the pairs to query at the target
     */
    protected RequeryMapHolder reQueryRelationships(HashMap<PairExtended, PairEvent> pairsToRequeryMap,
            HashMap<PairExtended, PairEvent> pairsToQueryAtTarget, boolean direction)
    {
        final String METHOD = "reQueryRelationships";
        entry(this, METHOD);
        // Pairs whose re-query returns no relationship and that are not Unknown are collected here
        // for another attempt by the caller. Pairs whose re-query reads Defined are added to
        // pairsToQueryAtTarget itself, so the caller's own map also gains them.
        HashMap<PairExtended, PairEvent> pairsToReReQuery = new HashMap<PairExtended, PairEvent>();
        RequeryMapHolder mapsToReturn = new RequeryMapHolder(pairsToReReQuery, pairsToQueryAtTarget);
        // On an empty map no hardware query is sent; the holder comes back with an empty
        // re-requery map and the target map unchanged.
        if (!pairsToRequeryMap.isEmpty())
        {
            trace(this, METHOD, "going to re-query for pairs needing requery. Map size " + pairsToRequeryMap.size());
            
            // Keep old reason code if HS has been loaded.
            boolean keepOldReasonCode = getStateMgr().hasHyperswapConfigBeenLoaded(getSequenceName());
            
            // do the re-query
            Hashtable<PairExtended, Relationship> table = hwQueryPairs(direction, pairsToRequeryMap.keySet());
            for (Map.Entry<PairExtended, PairEvent> entry : pairsToRequeryMap.entrySet())
            {
                PairExtended pEx = entry.getKey();
                PairEvent pairEvent = entry.getValue();
                Relationship rel = table.get(pEx);
                if (rel != null)
                {
                    if (keepOldReasonCode)
					{
						int stateChangeReasonCode = pairEvent.getRelationship().getStateChangeReasonCode();
						trace(this, METHOD, getPairTracePrefix(pEx)+ "HS has been loaded...keep the old reason code of " + stateChangeReasonCode);
						rel.setStateChangeReasonCode(stateChangeReasonCode);
					}
					
                    // The event now carries the re-queried relationship in place of the original
                    // one.
                    pairEvent.updateRelationship(pEx, rel);
                    if ("Defined".equals(rel.getPairState()))
                    {
                        trace(this, METHOD, getPairTracePrefix(pEx) + "Pair is defined, requerying at the target to confirm.");
                        // Add requery to target map
                        pairsToQueryAtTarget.put(pEx, pairEvent);
                    }
                }
                else
                {
                    // A pair that was already Unknown stays Unknown instead of being queried
                    // again, so pairs with no answer are not retried without end.
                    if ("Unknown".equals(pEx.getState()))
                    {
                        trace(this, METHOD, getPairTracePrefix(pEx)
                                + "Failed to query for this relationship again... was unknown... will still treat as unknown");
                        pairEvent.getRelationship().setPairState("Unknown");
                    }
                    else
                    {
                        trace(this, METHOD, "Relationship was null, redrive the query for copyset" + pEx.getCopysetID());
                        pairsToReReQuery.put(pEx, pairEvent);
                    }
                }
            }
        }
        // This is the same map instance given to the constructor. It is empty if every re-query
        // returned a relationship.
        mapsToReturn.setPairsWithNullRelationship(pairsToReReQuery); // may not have any changes from what came in
        mapsToReturn.setpairsToQueryAtTarget(pairsToQueryAtTarget);
        return mapsToReturn;
    }
}
