package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.base.ess.ManageSessionFlags;
import com.ibm.csm.common.hw.base.ess.ManageSessionMemberFlags;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.base.ess.PPRCSetCharacteristicsFlags;
import com.ibm.csm.common.hw.base.ess.SessionFlags;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCSessionsAndDevicesResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ResetSecondaryReserveOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SequenceOptions;
import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.rules.MGMPracticeOneSiteRules;
import com.ibm.csm.common.policy.rules.MGMRules;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.policy.status.WaitingForPreparedMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.db.objects.PointLocal;
import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.hw.ess.ESSManager;
import com.ibm.csm.server.hw.ess.ccw.sense.SenseHelper;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.ess.MultiTargetFeatureCode;
import com.ibm.csm.server.hw.lic.ess.SoftFenceFeatureCode;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.ProcessorHelper;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.ESSContinuousPairStateLogic;
import com.ibm.csm.server.session.driver.internal.ESSSuspendedPairAssimilationResult;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.PathException;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.driver.mm.FreezeEventPriorityComparator;
import com.ibm.csm.server.session.driver.paths.ESSLogicalSubSystem;
import com.ibm.csm.server.session.driver.paths.ESSPathController;
import com.ibm.csm.server.session.events.NoUpdateNeededEvent;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.options.ZOSHardenedFreezeOptionsChangeHandler;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.CapacityTools;
import com.ibm.ess.api.sense.ControlUnitSense;
import com.ibm.ess.api.sense.UnknownSenseFormatException;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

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

  /**
   * Set true only when a heartbeat start succeeds and false only when a stop succeeds. It decides
   * whether an extended-distance start stops the heartbeat.
   */
  private boolean isHeartbeatOnForDriver = false;
    private boolean isShutdownMode = false;

    private static final int NOT_FROZEN = 0;
    private static final int FROZEN_DIR_TRUE = 1;
    private static final int FROZEN_DIR_FALSE = 2;

    protected static final int MAX_STATECHECK_TRIES = 3;

    /**
     * 0 means not frozen. Any positive value means a freeze is recorded and fixes the thaw
     * direction.
     */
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


	/**
	 * Signals that a pair's direction changed while the hardware was being queried. The state
	 * checks catch it and retry the whole pass, at most three passes in all.
	 */
	protected static class PairChangedDuringHWQueryException extends Exception {
		private static final long serialVersionUID = 1L;
	}


	public StateChangeEvent changeConsistencyGroupState(ConsistencyGroupEvent event) {
		// Consistency group events never change state through this driver.
		return new NoUpdateNeededEvent();
	}

	public CmdResult[] setOptions() {
		return null;
	}

	public SequenceSpecifics getSequenceSpecifics() throws ControlException {
		return null;
	}


	public void stateCheck()  {
		final String METHOD = "stateCheck";
		entry(this, METHOD, sessionName + " " + driverName + " sequence is " + sequenceName);
		boolean retry = true;
		// The state check is tried up to three times if the pair direction changes during the query.
		for (int retryCount = 0; retryCount < 3 && retry; retryCount++) {
			// Only a PairChangedDuringHWQueryException sets retry back to true, so every other
			// outcome ends the loop after this pass.
			retry = false; // set the default not to retry
			try {
				Collection<PairLocal> pairs = null;
				StateChangeEvent abPairsEvent = null;
				StateChangeEvent baPairsEvent = null;

				// Retrieve the StateMgr object.
				StateMgr statemgr = getStateMgr(); 

				if (statemgr == null) {
					// The StateMgr is not yet created, so there is nothing to do for this request.
					trace(this, METHOD, "statemgr not found...not yet initialized?");
					// The break leaves the retry loop but still runs the shutdown-mode reset and
					// exit trace below.
					break;
				} 

				// check to see if this session is inactive - if it is, no need to do a state check!
				if (statemgr.getStatus() == -1) {
					trace(this, METHOD, "This session is inactive, not going to perform hardware state check.");
					exit(this, METHOD, driverName);
					// This return skips the setIsShutdownMode(false) call after the loop, while
					// the break paths still reach it.
					return;
				}

				// Is this a participating sequence? Only process if it is!
				ArrayList<String> partSeqs = statemgr.getSessionInfo().getParticipatingSequences();
				if (!partSeqs.contains(sequenceName)) {
					trace(this, "statecheck", "this is NOT a particpating sequence...do not perform statecheck");
					break;
				} else {
					trace(this, "statecheck", "this is a particpating sequence...perform statecheck");                	
				}

				// The timestamp is taken once, before the pairs are read, so both direction checks
				// share the same command time.
				Date cmdTime = new Date();
				pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
				if ( (pairs == null) || (pairs.isEmpty()) ) {
					exit(this, METHOD, driverName);
					return;
				}
				
				// Both lists are sized to the full pair count, which is an upper bound since each
				// pair lands in at most one list.
				ArrayList<PairLocal> abPairs = new ArrayList<PairLocal>(pairs.size());
				ArrayList<PairLocal> baPairs = new ArrayList<PairLocal>(pairs.size());
				for (PairLocal p : pairs) {
					
					// Rules for whether a Defined pair should be processed:
					// 1) If pair state is Defined, and its pending state is *not*
					//     blank - process it.
					// 2) If pair state is Defined, and its pending state is blank - don't process it.
					// 3) If pair state is not Defined, then process it.
					if (p.getState().equals("Defined") 
							&& (p.getPendingState() == null || "".equals(p.getPendingState()))) {
						trace(this, METHOD, p.getSourceID() + " is Defined with no pending state. Not checking the hardware for this pair.");
						continue;
					}				
					
					boolean pairDirection = p.getDirection();
					// A true direction puts the pair in abPairs and false in baPairs. Each
					// non-empty list gets one hardware check.
					if (pairDirection) {
						abPairs.add(p);
					} else {
						baPairs.add(p);
					}
				}
										
				if (!abPairs.isEmpty()) abPairsEvent = stateCheckByDirection(true, abPairs, cmdTime);
				if (!baPairs.isEmpty()) baPairsEvent = stateCheckByDirection(false, baPairs, cmdTime);
				
				// A single unexpected-suspend event is posted even when both directions report a
				// change.
				if (abPairsEvent != null || baPairsEvent != null) postUnexpectedSuspendEvent();
				
				// Heartbeat and consistency group name failures are only logged here. They never
				// reach the outer catch and never cause a retry.
				try {
					/*
					 * Start/stop the heartbeat function depending on whether any of the pairs are shadowing.
					 */
					boolean areAnyShadowing = false;
					// This scans all pairs, including Defined pairs skipped above, so any of them
					// shadowing keeps the heartbeat running.
					for (PairLocal p : pairs) {
						if (p.getIsShadowing()){
							areAnyShadowing = true;
							break;
						}
					}
	 
					/*
					 * If the pairs are not shadowing stop the heartbeat. Otherwise start
					 * the heartbeat function if necessary.
					 */
					if (!areAnyShadowing) {
						try {
							hwStopHeartbeat(SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName));
						} catch (Exception e) { Log.exception(this, "exception", e); }
					} else {
						// start heartbeat if necessary
						if (isHeartbeatPropOn() && isHeartbeatNecessary()) {
							try {
								trace(this, "statecheck", "Going to start the heartbeat function.");
								boolean seqDir = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
								hwStartHeartbeat(seqDir);
							} catch (CSMDBException e) { Log.exception(this, "exception", e); }
						} 
						
						// tell SM if we've configured an HW CG name on the array.
						String cgName = this.getHWCGName();
						// A null or empty name is not registered with the session manager.
						if (null != cgName && ! cgName.equals("")) {
							registerCGNameWithSessionMgr(cgName);
						}
					}
				} catch (Exception e) {
					Log.exception(this, "exception disabling heartbeat", e);
				}
			} catch (PairChangedDuringHWQueryException e) {
				// With the limit of three passes, only the first two direction changes (retryCount
				// 0 and 1) cause a retry. The third is logged and the loop ends.
				if (retryCount < 2) {
				  	Log.info(this, "stateCheck", "Pair Direction changed during query - retrying statecheck.");
					retry = true;		// retry the state check processing..
				} else {
					Log.info(this, "stateCheck", "Pair Direction changed during query - no more retries.");
				}
			} catch (Exception e) {
				Log.exception(this, "stateCheck", e);
			}
		}
		// turn off shutdown mode flag
		setIsShutdownMode(false);
		exit(this, METHOD, driverName);
		return;
	}

	/*
	 * Determines if the IOS connection is not present and the sequence
	 * is manageable by HyperSwap.
	 */
	public boolean isIOSDisconnectedAndHyperswapManaged() {
		final String METHOD = "isIOSDisconnectedAndHyperswapManaged";
		Log.debug(this, METHOD, "IOSConnected " + getStateMgr().getSequenceInfo(getSequenceName()).isIOSConnected()+
				" Is manageable " + CSM.getZoshm().isManageableByHyperswap(sessionName, sequenceName));
		// Both conditions must hold: the IOS connection is down and the sequence is manageable by
		// HyperSwap. The same lookups are also run once for the debug line above.
		if ( ! getStateMgr().getSequenceInfo(getSequenceName()).isIOSConnected() &&   // if IOS is disconnected
				CSM.getZoshm().isManageableByHyperswap(sessionName, sequenceName)) {  // AND if sequence is managed
			return true;
		}
		return false;
	}

	public void hyperswapStateCheck() {
		final String METHOD = "hyperswapStateCheck";
		entry(this, METHOD, sessionName + " " + driverName);
		boolean retry = true;
		// The state check is tried up to three times if the pair direction changes during the query.
		for (int retryCount = 0; retryCount < 3 && retry; retryCount++) {
			retry = false; // set the default not to retry
			try {
				// Retrieve the StateMgr object.
				SessionMgr sessionMgr = getSessionMgr();
				if (sessionMgr == null) {
					// Then the SessionMgr is being shutdown.. end this thread
					exit(this, METHOD, "Shutting down " + driverName);
					// This return also skips the setIsShutdownMode(false) after the loop.
					return;
				}
				StateMgr statemgr = sessionMgr.getSessionStateMgr(sessionName);
				
				if (statemgr == null) {
					trace(this, METHOD, "statemgr not found...not yet initialized?");

					// this is not similar to a connect failure.
					break;
				} else if (statemgr.getStatus() == -1) { 
					trace(this, METHOD, "This session is inactive, not going to perform hardware state check.");
					exit(this, METHOD, driverName);
					return;
				}

				Date cmdTime = new Date();
				Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
				if (pairs == null || pairs.size() == 0) {
					exit(this, METHOD, driverName);
					return;
				}
				
				boolean hwdir = ZOSHyperswapManager.getInstance().getHyperswapDirection(sessionName, sequenceName);
				boolean sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
				trace(this, METHOD, "sequenceDirection:"+ sequenceDirection);
				boolean hyperswapDone = false;
				// A hyperswap counts as done when the hyperswap direction no longer matches the
				// sequence direction stored in the database.
				if (hwdir != sequenceDirection) {
					hyperswapDone = true;
				} 
	
				ArrayList<PairLocal> hsibDirPairs = new ArrayList<PairLocal>(pairs.size());
				ArrayList<PairLocal> nonhsibDirpairs = new ArrayList<PairLocal>(pairs.size());
				for (PairLocal p : pairs) {
	
					// Rules for whether a Defined pair should be processed:
					// 1) If pair state is Defined, and its pending state is *not*
					//     blank - process it.
					// 2) If pair state is Defined, and its pending state is blank - don't process it.
					// 3) If pair state is not Defined, then process it.
					if (p.getState().equals("Defined") 
							&& (p.getPendingState() == null || "".equals(p.getPendingState()))) {
						trace(this, METHOD, p.getSourceID() + " is Defined with no pending state. Not checking the hardware for this pair.");
						continue;
					}				
					
					boolean pairisInHWCG = p.getIsInHWConsistencyGroup();
					boolean pairDirection = p.getDirection();
					// Pairs in the hyperswap direction, or in the hardware consistency group,
					// are checked in the hyperswap direction; the rest in the reverse direction.
					if (pairDirection == hwdir) {
						hsibDirPairs.add(p);
					}  else if (pairisInHWCG) {
						hsibDirPairs.add(p);
					} else {
						nonhsibDirpairs.add(p);
					} 
				}
	
				StateChangeEvent hsibChangeEvent = null;
				StateChangeEvent nonHsibChangeEvent = null;
				if (!hsibDirPairs.isEmpty()) {
					// Both lists get the same hyperswap direction and hyperswapDone flag. Only the
					// direction the pairs are queried in differs.
					hsibChangeEvent = stateCheckByDirection(hwdir, hsibDirPairs, cmdTime, hwdir, hyperswapDone);
				}
				if (!nonhsibDirpairs.isEmpty()) {
					nonHsibChangeEvent = stateCheckByDirection(!hwdir, nonhsibDirpairs, cmdTime, hwdir, hyperswapDone);
				} 
				
				if (hsibChangeEvent != null || nonHsibChangeEvent != null) {
					postUnexpectedSuspendEvent();
				}
			} catch (PairChangedDuringHWQueryException e) {
				if (retryCount < 2) {
				  	Log.info(this, "stateCheck", "Pair Direction changed during query - retrying statecheck.");
					retry = true;		// retry the state check processing..
				} else {
					Log.info(this, "stateCheck", "Pair Direction changed during query - no more retries.");
				}
			} catch (Exception e) {
				Log.exception(this, METHOD, e);
			}
		}
		// turn off shutdown mode flag
		setIsShutdownMode(false);
		exit(this, METHOD, driverName);
		return;
	}

	private StateChangeEvent stateCheckByDirection(boolean direction, Collection<PairLocal> pairs, Date cmdTime) throws PairChangedDuringHWQueryException {
		// The short form uses the query direction as the hyperswap direction and reports no
		// hyperswap done.
		return stateCheckByDirection(direction, pairs, cmdTime, direction, false);
	}

	/**
	 * Reconciles each pair's stored state with the hardware state seen from the given direction
	 * and stages the new values on the PairExtended copies. All of them are written in one DB
	 * update at the end. Returns an "UNEXPECTED Suspend" event only when a pair that was not
	 * expected to suspend is now consistent-suspended; otherwise it returns null.
	 */
	private StateChangeEvent stateCheckByDirection(
			boolean direction,
			Collection<PairLocal> pairs,
			Date cmdTime,
			boolean hs_hwdir,
			boolean hyperswapDone) throws PairChangedDuringHWQueryException {
		final String METHOD = "stateCheckByDirection";
		entry(this, METHOD, "direction:"+direction);
		
		String timestamp = RMUtil.getFormattedDate(cmdTime);
		// do a hardware query at the specified source site for all specified pairs
		Hashtable<PairLocal, Relationship> pairResults;
		pairResults = hwQueryPairs(direction, pairs);
		// Every hardware query is followed by this check, so results taken while the session moved
		// on are thrown away instead of being written over newer DB state.
		if(didPairChangeDuringQuery(pairs, direction))
			throw new PairChangedDuringHWQueryException();
		
		Collection<PairExtended> updatedPairs = refreshPairInfo(pairs);

		// Variables below are lazy loaded
		Collection<PairExtended> hsIOSDisconnectedTargetQuery = null;
		Hashtable<PairExtended, Relationship> reverseQuery = null;
		Hashtable<PairExtended, Relationship> targetQuery = null;
		Hashtable<PairExtended, Relationship> listOfTgtRequeryPairs = null;
		
		// pairs to be terminated after a hyperswap, keyed by source id
		Hashtable<String, PairExtended> termPairs = new Hashtable<String, PairExtended>();
		boolean returnSuspendEvent = false;
		
		for (PairExtended pEx : updatedPairs) {
			Relationship relationship = pairResults.get(pEx);
			if (relationship == null) {
				trace(this, METHOD, "No Relationship returned for " + pEx.getSourceID());
				// a Target Available pair, or a Suspended pair already recovered to the secondary site,
				// keeps its state instead of becoming Unknown
				if("Target Available".equals(pEx.getState())){
					trace(this, METHOD, pEx.getSourceID() + " Is Target Available, will NOT set to Unknown.");
				}else if("Suspended".equals(pEx.getState())
				&& "Tgt_Defined".equals(pEx.getPendingState())){
					trace(this, METHOD, pEx.getSourceID() + " Is Suspended but we already did a recover to the secondary site...do not mark as unknown");
				}
				else{
					pEx.setNewState("Unknown");
					// When the last result is null or is IWNR5429E, the state still changes to
					// Unknown but the message is left as it is.
					if(pEx.getLastResult() != null && !"IWNR5429E".equals(pEx.getLastResult().getMsgKey())){
						pEx.setNewMsgID("IWNR2110E",cmdTime);
					}
				}
				continue;
			}

			String hwPairState = relationship.getPairState();
			trace(this, METHOD, "HWPair state " + pEx.getSourceID() + " : " + pEx.getTargetID() + " = " + hwPairState);
			// A relationship without a pair state leaves the pair unchanged.
			if (hwPairState == null) {
				trace(this, METHOD, "hwState is null for source: " + pEx.getSourceID() + " target: " + pEx.getTargetID());
				continue;
			}
			if (!hyperswapDone) { // Don't do state update if in hyperswap.
				/* Begin state updates based on hardware state. */
				if (pEx.getState().equals("Unknown")) {

					if(pEx.getLastResult() != null && !"IWNR5429E".equals(pEx.getLastResult().getMsgKey())){
						pEx.setNewMsgID("IWNR2071I",cmdTime);
					}

					if (hwPairState.equals("DUPLEX")) {
						pEx.setNewState("Prepared");
						pEx.setNewIsConsistent(true);
						pEx.setNewIsNew(false);
						pEx.setNewIsShadowing(true);
					} else if (hwPairState.equals("SYNCHRONIZING")) {
						pEx.setNewState("Preparing");
						pEx.setNewIsConsistent(false);
						pEx.setNewIsNew(false);
						pEx.setNewIsShadowing(true);
					} else if (hwPairState.equals("SUSPENDED")) {
						// These queries run lazily and at most once per call, covering all pairs,
						// and are then reused for every later SUSPENDED pair.
						if (reverseQuery == null) {
							trace(this, METHOD, "Need to query the target relationships.");
							// We now get a hashtable where the key is the pair object and the value is a relationship object
							reverseQuery = hwQueryPairs(false, direction, updatedPairs);
							if(didPairChangeDuringQuery(pairs, direction))
								throw new PairChangedDuringHWQueryException();
						}

						if (targetQuery == null) {
							trace(this, METHOD, "Need to query at the target itself");
							// Queries from the opposite direction, so the target volume's own
							// relationship is seen.
							targetQuery = hwQueryPairs(true, !direction, updatedPairs);
							if(didPairChangeDuringQuery(pairs, direction))
								throw new PairChangedDuringHWQueryException();
						}

						Relationship revRel = reverseQuery.get(pEx);
						Relationship tgtRel = targetQuery.get(pEx);
						// Branch order matters here: a DUPLEX reverse relationship wins over the
						// failover checks below.
						if (revRel!=null && "DUPLEX".equals(revRel.getPairState())== true) {
							trace(this, METHOD, pEx.getSourceID() + " is Suspended Consistent; Heartbeat was on and target is DUP.");
							pEx.setNewState("Suspended");
							pEx.setNewPendingState("");
							pEx.setNewIsConsistent(true);
							pEx.setNewIsShadowing(false);
							pEx.setNewMsgID("IWNR2052E", cmdTime);
							pEx.setNewSusReasonCode(String.valueOf(relationship.getStateChangeReasonCode()));
						} else if (tgtRel!=null 
								&& tgtRel.isPairState("Defined")!=true
								&& !iszOSHyperSwap() && !getStateMgr().hasHyperswapConfigBeenLoaded(pEx.getSequenceName())){
							trace(this, METHOD, pEx.getSourceID() + " pair states unknown detected failover condition.");
							pEx.setNewIsShadowing(false);
							pEx.setNewState("Target Available");
							pEx.setNewPendingState("");
							pEx.setNewPendingReasonCode(0);
							pEx.setNewIsNew(false);
							if("Suspended".equals(pEx.getState())){
								pEx.setNewMsgID("IWNR2746E", cmdTime);
							}else{
								pEx.setNewMsgID("IWNR2745E", cmdTime);
								pEx.setNewIsConsistent(false);
							}
						} else if (tgtRel!=null && tgtRel.isPairState("Defined")!=true
								&& getStateMgr().hasHyperswapConfigBeenLoaded(pEx.getSequenceName())){
							trace(this, METHOD, pEx.getSourceID() + " pair states unknown isSuspended consistent.");
							pEx.setNewState("Suspended");
							pEx.setNewPendingState("");
							pEx.setNewIsConsistent(true);
							pEx.setNewIsShadowing(false);
							pEx.setNewMsgID("IWNR2052E", cmdTime);
							pEx.setNewSusReasonCode(String.valueOf(relationship.getStateChangeReasonCode()));
						} else {
							trace(this, METHOD, pEx.getSourceID() + " pair states unknown isSuspended Inconsistent.");
							pEx.setNewState("Suspended");
							pEx.setNewPendingState("");
							pEx.setNewIsConsistent(false);
							pEx.setNewIsShadowing(false);
							pEx.setNewMsgID("IWNR2051E", cmdTime);
							pEx.setNewSusReasonCode(String.valueOf(relationship.getStateChangeReasonCode()));
						}

					} else if (hwPairState.equals("Defined")) {
						// the hardware state is defined but the DB state is unknown;
						// unless a recover to the target is pending, update the db
						// to be defined and set isNew
						if(!pEx.getNewPendingState().equals("Tgt_Defined")){
							pEx.setNewState("Defined");
							pEx.setNewIsConsistent(false);
							pEx.setNewIsShadowing(false);
							pEx.setNewPendingState("");
							pEx.setNewTimestamp("");
							pEx.setNewIsNew(true);
							pEx.setNewIsInHWConsistencyGroup(false);
						}
					}
				} else {
					/*
					 * Database state is not unknown.
					 */
					if (hwPairState.equals("SUSPENDED")) {
						if(targetQuery == null){
							// query the target to find out if the pair is suspended because of a failover
							targetQuery = hwQueryPairs(true, !direction, updatedPairs);
							if(didPairChangeDuringQuery(pairs, direction))
								throw new PairChangedDuringHWQueryException();
						}

						// check for a failover based on the target query
						Relationship tgtRel = targetQuery.get(pEx);

						// A stored Target Available state is accepted as matching a hardware
						// SUSPENDED state, so no failover check is made.
						if ("Target Available".equals(pEx.getState())) {
							trace(this, METHOD, "Our DB says the pair is Target Available and the hardware says Suspended. Will treat these as the same state.");
						} else if (tgtRel!=null && tgtRel.isPairState("Defined")!=true 
								&& !iszOSHyperSwap() &&
								!getStateMgr().hasHyperswapConfigBeenLoaded(pEx.getSequenceName())) { 
							trace(this, METHOD, pEx.getSourceID() + " pair states suspended detected failover");
							pEx.setNewIsShadowing(false);
							pEx.setNewState("Target Available");
							pEx.setNewPendingState("");
							pEx.setNewPendingReasonCode(0);
							pEx.setNewIsNew(false);
							if("Suspended".equals(pEx.getState())){
								pEx.setNewMsgID("IWNR2746E", cmdTime);
							}else{
								pEx.setNewMsgID("IWNR2745E", cmdTime);
								pEx.setNewIsConsistent(false);
							}

						} else if (tgtRel!=null && tgtRel.isPairState("Defined") != true 
								&& getStateMgr().hasHyperswapConfigBeenLoaded(pEx.getSequenceName())){
							trace(this, METHOD, pEx.getSourceID() + " pair states suspended isSuspended consistent.");
							pEx.setNewState("Suspended");
							pEx.setNewPendingState("");
							pEx.setNewIsConsistent(true);
							pEx.setNewIsShadowing(false);
							pEx.setNewMsgID("IWNR2052E", cmdTime);
							pEx.setNewSusReasonCode(String.valueOf(relationship.getStateChangeReasonCode()));
					    }	

						else {
							if(!pEx.getState().equals("Suspended")){
								if(reverseQuery == null){
									trace(this, METHOD, "Need to query the target relationships. (2)");

									// We now get a hashtable where the key is the pair object and the value is a relationship object
							    	reverseQuery = hwQueryPairs(false, direction, updatedPairs);
									if(didPairChangeDuringQuery(pairs, direction))
										throw new PairChangedDuringHWQueryException();
								}

								boolean isExpected = "SUSPENDED".equals(pEx.getPendingState());
								boolean isDueToFreeze = (relationship.getStateChangeReasonCode() == 10);
								// The flags are copied only for the trace below; the condition
								// reads the fields directly.
								boolean wasHeartbeatOn = isHeartbeatOnForDriver;
								boolean isRestart = isShutdownMode;
								boolean isTargetDUP = false;
								// A missing reverse relationship makes rr null. The resulting
								// exception is logged, and isTargetDUP stays false, which forces
								// the inconsistent branch.
								try {
									Relationship rr = reverseQuery.get(pEx);
									isTargetDUP = "DUPLEX".equals(rr.getPairState());
								} catch (Exception e) {
									Log.exception(this, "exception", e);
								}
								boolean iszOSHyperSwap = iszOSHyperSwap();

								trace(this, METHOD, pEx.getSourceID()+" : isExpected = "+isExpected+" isDueToFreeze = "
									+isDueToFreeze+" wasHeartbeatOn = "+wasHeartbeatOn+" isRestart = "
									+isRestart+" isTargetDUP = "+isTargetDUP+" iszOSHyperSwap = "+iszOSHyperSwap);
								// A pair is marked consistent only for reason code 10
								// (isDueToFreeze) with a DUPLEX reverse relationship. One of these
								// must also hold: the suspend was pending, or the driver has
								// heartbeat on and is not in shutdown mode, or z/OS HyperSwap is
								// active and it is not shutdown mode. Any other case is
								// inconsistent and clears the timestamp.
								if((isExpected && isDueToFreeze && isTargetDUP) || (!isRestart && isHeartbeatOnForDriver && isDueToFreeze && isTargetDUP)){
									pEx.setNewIsConsistent(true);
									pEx.setNewState("Suspended");
									pEx.setNewPendingState("");
									pEx.setNewIsShadowing(false);
								}else if(!isRestart && isDueToFreeze && isTargetDUP && iszOSHyperSwap){
									pEx.setNewIsConsistent(true);
									pEx.setNewState("Suspended");
									pEx.setNewPendingState("");
									pEx.setNewIsShadowing(false);
								}else
								{
									pEx.setNewIsConsistent(false);
									pEx.setNewState("Suspended");
									pEx.setNewPendingState("");
									pEx.setNewIsShadowing(false);
									pEx.setNewTimestamp("");
								}
								// A single flag is kept for the whole call, so many unexpected
								// consistent suspends still yield one event.
								if(!isExpected && pEx.getNewIsConsistent())
									returnSuspendEvent = true;

							}else{
								trace(this, METHOD, pEx.getSourceID() + " Our DB says Suspended and the hardware says SUS. Not going to change anything.");
							}
						}
					} else if (hwPairState.equals("Defined")) {
						// a pair that is Target Available or pending Tgt_Defined keeps its state;
						// otherwise update the state to defined and set isNew

						if (pEx.getState().equals("Target Available") || pEx.getNewPendingState().equals("Tgt_Defined")) {
							trace(this, METHOD, pEx.getSourceID() + ":" + pEx.getTargetID() + " our db has the pair as target available or tgt-defined but hardware says defined");
						} else {
							pEx.setNewState("Defined");
							pEx.setNewIsConsistent(false);
							pEx.setNewIsShadowing(false);
							pEx.setNewPendingState("");
							pEx.setNewTimestamp("");
							pEx.setNewIsNew(true);
							pEx.setNewIsInHWConsistencyGroup(false);
							pEx.setNewMsgID("IWNR2072E", cmdTime);
						}
					} else if (hwPairState.equals("DUPLEX") || hwPairState.equals("SYNCHRONIZING")) {
						// still synchronizing towards a pending duplex: mark as preparing
						if (hwPairState.equals("SYNCHRONIZING") && pEx.getPendingState().equals("DUPLEX")) {
                            pEx.setNewState("Preparing");
                            pEx.setNewIsConsistent(false);
                            pEx.setNewIsShadowing(true);
                        }
						
						// Re-queries the target on every DUPLEX pair while IOS is disconnected and
						// hyperswap is managed. A pair is changed only if its reverse relationship
						// is SUSPENDED and the hyperswap config is loaded. The later DUPLEX
						// branches are skipped either way.
						if(hwPairState.equals("DUPLEX") && isIOSDisconnectedAndHyperswapManaged()){
							trace(this, METHOD, "pair is prepared on the hw but IOS disconnected and HS managed, check if a partial swap occurred. ");
							listOfTgtRequeryPairs=hwQueryPairs(true, !direction, updatedPairs);
							Relationship revRel = listOfTgtRequeryPairs.get(pEx);

							// not every pair has a reverse relationship
							if (null != revRel && "SUSPENDED".equals(revRel.getPairState()) == true &&
									getStateMgr().hasHyperswapConfigBeenLoaded(pEx.getSequenceName()) ) {
								trace(this, METHOD, "Reverse query shows that the relationship is suspended. Updating pair properties.");
								pEx.setNewIsConsistent(true);
								pEx.setNewState("Suspended");
								pEx.setNewPendingState("");
								pEx.setNewIsShadowing(false);
							}
						}
						else if (hwPairState.equals("DUPLEX") && pEx.getPendingState().equals("DUPLEX")) {
							// the pending duplex has been reached: the pair is now prepared
							
							pEx.setNewState("Prepared");
							pEx.setNewPendingState("");
							pEx.setNewIsConsistent(true);
							pEx.setNewIsShadowing(true);
							pEx.setNewIsNew(false);
							
						} else if (hwPairState.equals("DUPLEX") && 
								pEx.getState().equals("Prepared")) {

							// we are already in prepared state.  don't change the current pending state.

						} else if (hwPairState.equals("DUPLEX") && 
								!"Prepared".equals(pEx.getPendingState()) && 
								!"Target Available".equals(pEx.getState())) {

							pEx.setNewState("Prepared");
							pEx.setNewIsConsistent(true);
							pEx.setNewIsShadowing(true);
							pEx.setNewIsNew(false);							
						}else if (hwPairState.equals("SYNCHRONIZING") && pEx.getState().equals("Suspended")){
							trace(this, METHOD, "pair is preparing on the hw but our db thinks it should be suspended");
                            pEx.setNewState("Preparing");
                            pEx.setNewPendingState("DUPLEX");
                            pEx.setNewIsConsistent(false);
                            pEx.setNewIsShadowing(true);
                            if(pEx.getLastResult() != null && !"IWNR5429E".equals(pEx.getLastResult().getMsgKey())){
                                pEx.setNewMsgID("IWNR2071I",cmdTime);
                            }
                      	}else if (hwPairState.equals("DUPLEX") && pEx.getState().equals("Suspended")){
                            // A DUPLEX report is ignored while the whole session is Suspended, so
                            // a single pair cannot leave the suspended session on its own.
                            if(getStateMgr().getState().equals("Suspended")){
                                trace(this, METHOD, "received duplex event but the DB says we are suspended.  Ignoring duplex event");
                            }else{
								trace(this, METHOD, "pair is prepared on the hw but our db thinks it should be suspended");
								pEx.setNewState("Prepared");
								pEx.setNewPendingState("");
								pEx.setNewIsConsistent(true);
								pEx.setNewIsShadowing(true);
								pEx.setNewIsNew(false);
								if(pEx.getLastResult() != null && !"IWNR5429E".equals(pEx.getLastResult().getMsgKey())){
									pEx.setNewMsgID("IWNR2071I",cmdTime);
								}
                            }
                        }
                    }
				}
			} else { // if in hyper-swap and query on target
 				// During a hyperswap, normal state mapping is skipped. A SUSPENDED pair queried in
 				// the swap direction becomes Target Available, and every other pair is queued for
 				// termination.
 				if(direction == hs_hwdir) { 
					//if we are running a query on the pairs where the direction of the query is the same as the direction of the reverse pair.
					if (hwPairState.equals("SUSPENDED")) {
						pEx.setNewState("Target Available");
						pEx.setNewDirection(direction);
						pEx.setNewIsConsistent(true);
						pEx.setNewIsShadowing(false);
						pEx.setNewIsNew(true);
							pEx.setNewMsgID("IWNR5404I", cmdTime);
					} else { // not suspended -> drain.
						// Keyed by source ID, so a later pair with the same source replaces an
						// earlier one.
						termPairs.put(pEx.getSourceID(), pEx);
					}
				} else	{//not same direction
					termPairs.put(pEx.getSourceID(),pEx);
				}
			}
		}

		// terminate the collected pairs; those reported as terminated become Target Available
		if (termPairs.size() > 0) {
			try {
				Collection<PairExtended> listOfTermPairs = termPairs.values();
				CmdFlags flags = ContinuousCmdOption.getCmdFlagsWithNoOptions();
				CmdResult[] cr = terminate(listOfTermPairs, flags, "IWNR2028E", timestamp);;
				for (int i=0; i<cr.length; i++) {
					if (cr[i] == null) {
						Log.error(this,METHOD+"()", "command result is null");
					} else if (cr[i].getMsgKey() == null || cr[i].getInserts() == null) {
						Log.error(this,METHOD+"()", "message key or inserts is null");
					} else {
						if (cr[i].getMsgKey().equals("IWNR2028E")) {
							// look up the pair by insert 2, falling back to insert 1
							PairExtended pair = termPairs.get(cr[i].getInserts()[2]);
							if (pair == null) {
                                pair = termPairs.get(cr[i].getInserts()[1]);
                                if (pair == null) {
                                    Log.error(this,METHOD+"()", "the pair is null, inserts = ",cr[i].getInserts());
                                    continue;
                                }
                            }
							pair.setNewState("Target Available");
							pair.setNewIsConsistent(false);
							pair.setNewIsShadowing(false);
							
							pair.setNewDirection(direction);
						}
					}
				}//end for 
			} catch (ControlException ce) {
				Log.exception(this,METHOD,ce);
			}
		}
		
		// This must run after the terminate loop so the Target Available changes from terminate
		// results are saved in the same update.
		updatePairsInDB(updatedPairs);
		// The event is returned for the caller to handle, unlike postUnexpectedSuspendEvent, which
		// hands it to the session state manager directly.
		if(returnSuspendEvent){
			StateChangeEvent sce = new StateChangeEvent("UNEXPECTED Suspend");
			sce.setSequenceName(getSequenceName());
			return sce;
		}
		return null;
	}

	/**
	 * Returns true when the state manager is running actions, or when any pair differs from what
	 * the query assumed. For a PairExtended, its repository copy is compared by state. The
	 * direction check then uses the repository copy, or the pair itself when it is not a
	 * PairExtended. If the repository has no copy of a PairExtended, that pair is skipped.
	 */
	protected boolean didPairChangeDuringQuery(Collection<? extends PairLocal> pairs, boolean originalDirection){
		if(getStateMgr().isRunningActions())
			return true;
		for (PairLocal pl: pairs) {
			PairLocal pair = pl;
			if (pl instanceof PairExtended) {
				pair = Repository.pair.findPair(pl.getSourceID(), pl.getTargetID(), sessionName);
				if (pair != null && !pl.getState().equals(pair.getState()))
					return true;
			}
			if (pair != null && pair.getDirection() != (originalDirection))
				return true;
		}
		return false;
	}
	
	/**
	 * Posts the same "UNEXPECTED Suspend" event straight to this session's state manager.
	 */
	private void postUnexpectedSuspendEvent()
	{
		entry(this,"postUnexpectedSuspendEvent");
		String eventName ="UNEXPECTED Suspend";
		StateChangeEvent event = new StateChangeEvent(eventName);
		event.setSequenceName(getSequenceName());
		SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
		StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
		stateMgr.processEvent(event);
		exit(this,"postUnexpectedSuspendEvent");
	}

	@Override
	public CmdResult[] createPair(final PairLocal pair, final CmdFlags flags, final String timestamp) throws ControlException {
		if(pair == null) {
			throw new IllegalArgumentException("pair cannot be null.");
		}
		// Wraps the single pair in a list and returns its entry from the map. The result is null
		// if createPairs returns no entry for this pair.
		final Map<PairLocal, CmdResult[]> results = createPairs(Arrays.asList(new PairLocal[]{pair}), flags, timestamp, null);
		return results.get(pair);
	}
	

	/* (non-Javadoc)
	 * @see com.ibm.csm.server.session.driver.iface.MMInterface#createPairs(java.util.Collection, com.ibm.csm.common.policy.flags.CmdFlags, java.lang.String, com.ibm.csm.common.communication.CommandStatusListener)
	 */
	@Override
	public <T extends PairLocal> Map<T, CmdResult[]> createPairs(Collection<T> pairs, CmdFlags flags, String timestamp,
			CommandStatusListener statusListener) throws ControlException {

		final String METHOD = "createPairs";
		entry(this, METHOD, new Object[] { Integer.valueOf(pairs.size()), sequenceName, flags });

		Date date = RMUtil.parseFormattedDate(timestamp);

		// List of results that we will append later.
		ArrayList<CmdResult> additionalMsgs = new ArrayList<CmdResult>();

		// Convert pairs to PairExtended, and keep a PairExtended -> pair mapping.
		Collection<PairExtended> pExs = new ArrayList<PairExtended>(pairs.size());
		Map<PairExtended, T> pairMapping = new HashMap<PairExtended, T>(pairs.size());
		for (T pair : pairs) {
			PairExtended pEx = new PairExtended(pair);
			pExs.add(pEx);
			pairMapping.put(pEx, pair);
		}

		if (flags == null) {
			flags = ContinuousCmdOption.getCmdFlagsWithDefaultOptions();
		} else {
			// Work on a copy so the option changes below never leak into the caller's flags. A
			// null argument falls back to the default option set.
			flags = flags.clone();
		}
		boolean sequenceDirection = getSequenceDirection();


		// Global Copy pairs are established in extended distance mode.
		if (getBaseCopyType() == SequenceInfo.CopyType.GC) {
		
			// Removing SYNCHRONOUS here also means addDetailedStatusMessage never posts the
			// waiting-for-prepared message for Global Copy sequences.
			flags.removeCmdOption(ContinuousCmdOption.SYNCHRONOUS);
			flags.addCmdOption(ContinuousCmdOption.EXTENDED_DISTANCE);
		}

		// Determine if any pairs in this sequence are shadowing
		boolean arePairsShadowing = Repository.pair.findPairsAreAnyInSequenceShadowing(sequenceName, sessionName);
		boolean fullCopyNeeded = false;

		// A full copy is forced only when some pair is shadowing and the flag names another
		// sequence. One Defined copyset in that sequence is enough to avoid the full copy for
		// every pair.
		if ((arePairsShadowing)  && flags.isOptionSet(ContinuousCmdOption.SEQUENCE_X_DETERMINES_FULLCOPY) ) {

			trace(this, METHOD, "SEQUENCE_X_DETERMINES_FULLCOPY flag is set.");
			String sequenceToQuery = flags.getOptionParameter(ContinuousCmdOption.SEQUENCE_X_DETERMINES_FULLCOPY);
			trace(this, METHOD, "Sequence " + sequenceToQuery + " will determine full copy/no copy");
			String[] copysetIDs = new String[pExs.size()];
			int index = 0;
			for(PairExtended pEx: pExs){
				copysetIDs[index] = pEx.getCopysetID();
				index++;
			}
			Set<String> otherSeqDefCpSetIDs = Repository.pair.findCopysetIDsForPairsBySequenceAndState(sessionName, sequenceToQuery, copysetIDs, "Defined");
			if(otherSeqDefCpSetIDs.isEmpty()){
				trace(this,METHOD,"Sequence is not Defined....full copy necessary");
				fullCopyNeeded = true;
			}
		}

		/*
		 * If a pair is not in the defined state, it is already assimilated,
		 * otherwise establish pair from scratch.
		 */
		Collection<PairExtended> pairsToEstablish = new ArrayList<PairExtended>(pExs.size());
		String hwCGName = getHWCGName();
		for(PairExtended pEx: pExs){
			
			// Only Defined pairs in a sequence that already has shadowing pairs are established.
			// All others are reported successful without any hardware command.
			if (!"Defined".equals(pEx.getState())) {
				trace(this, METHOD, "Pair is not defined...already assimilated");
				pEx.setNewMsgID("IWNR2001I", date);
				continue;
			}else if(!arePairsShadowing){
				trace(this, METHOD, "No pairs shadowing in sequence.");
				pEx.setNewMsgID("IWNR2001I", date);
				continue;

			/*
			 * If we have a HW consistency group, any new pairs are established
			 * so that they can be added to the session.
			 */
			} else if (hwCGName != null && !"".equals(hwCGName)){
				trace(this, METHOD, "there is a hwCGName defined");
				pairsToEstablish.add(pEx);
			/*
			 *  If there are pairs shadowing, it is a reestablish scenario.
			 */
			} else {
				trace(this, METHOD, "There are pairs shadowing.");
				pairsToEstablish.add(pEx);
			}

		}

		// Indicates if at least one pair was established or assimilated successfully.
		boolean atLeastOnePairEstablished = false;

		// Establish all the pairs. Put the ones whose establish failed with 0f12
		// into pairsToAssimilate.
		Collection<PairExtended> pairsToAssimilate = new ArrayList<PairExtended>();
		if (!pairsToEstablish.isEmpty()) {

			trace(this, METHOD, "Establishing " + pairsToEstablish.size() + " pairs.");

			PPRCFlags hwFlags = buildHWFlags(1, flags);

			if (fullCopyNeeded) {
				// The swap of option 6 for option 7 applies only to the hardware flags for this
				// establish; the CmdFlags are unchanged.
				if (hwFlags.hasOption(6)) {
					hwFlags.removeOption(6);
				}
				if (!hwFlags.hasOption(7)) {
					hwFlags.addOption(7);
				}
			}

			// A path failure does not stop the establish. A PathException result is attached to
			// every pair's results via additionalMsgs, and other errors are only logged.
			try {
				// Make sure the paths are in place before establishing the pairs.
				administerPath(sequenceDirection, flags, true);
				
			}catch(PathException pe){
				trace(this,METHOD,"adding PathException message to results.");
				additionalMsgs.add(pe.getCmdResult());
			}catch(Exception hwe){

				Log.exception(this, METHOD, hwe);

			}

			copyCmd(sequenceDirection, pairsToEstablish, "DUPLEX", hwFlags, "IWNR2001I", timestamp);

			// If a pairs establish terminated successfully, it is shadowing.
			for(PairExtended pEx: pairsToEstablish){
				if ("IWNR2001I".equals(pEx.getMostRecentMsgID())) {
					pEx.setNewState("Preparing");
					pEx.setNewPendingState("DUPLEX");
					pEx.setNewIsShadowing(true);
					pEx.setNewIsConsistent(false);
					atLeastOnePairEstablished = true;


					PairLocal pl = Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID(), pEx.getSessionName());
					// A newly established pair starts fully out of sync, so the out-of-sync count
					// is the whole source volume in tracks.
					pl.addOutOfSyncCount(CapacityTools.getTracks(pl.getSourceSize()), System.currentTimeMillis());
				} else if ("0f12".equalsIgnoreCase(pEx.getHWReturnCode())) {
					pairsToAssimilate.add(pEx);
				}

			}

		} else {
			trace(this, METHOD, "No pairs to establish");
		}

		// Try to assimilate the pairs whose establish failed with 0f12.
		if (!pairsToAssimilate.isEmpty()) {
			
			trace(this, METHOD, "Attempting to assimilate " + pairsToAssimilate.size() + " pairs");

			assimilatePairs(pairsToAssimilate, sequenceDirection, date, flags, "IWNR2001I");
			for (PairExtended pEx: pairsToAssimilate) {
				if (pEx.isNewMsgIDSuccess()) {
					atLeastOnePairEstablished = true;
					break;
				}
			}

		} else {
			trace(this, METHOD, "No pairs to assimilate");

		}

		/*
		 * Add pairs to the HW consistency group if we have created it
		 */
		if (hwCGName != null && !"".equals(hwCGName)) {
			// We are running a sequence that uses a consistency group. Add these pairs.
			Collection<PairExtended> pairsToAddToCG = new ArrayList<PairExtended>(pairsToEstablish.size());
			// Assimilated pairs are also taken from pairsToEstablish, so they are added to the
			// group too. Pairs skipped without an establish are never added.
			for(PairExtended pEx: pairsToEstablish){
				if (pEx.isNewMsgIDSuccess()) {
					if (flags.isOptionSet(ContinuousCmdOption.SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST)) {
						trace(this, METHOD, "SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST flag is set.");
						String x_seq_name = flags.getOptionParameter(ContinuousCmdOption.SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST);
						String [] currentSeqIDs = new String[1];
    				    currentSeqIDs[0] = pEx.getCopysetID();
						// Under this flag, a pair joins the group only if its copyset is Target
						// Available in the named sequence. This costs one repository query per
						// pair.
						Set<String> peerIDs = Repository.pair.findCopysetIDsForPairsBySequenceAndState(sessionName, x_seq_name, currentSeqIDs, "Target Available");
						trace(this,METHOD,"number of pairs found in tgt available state in sequence " + x_seq_name + " is " + peerIDs.size());
						if (peerIDs.contains(pEx.getCopysetID())) {
							pairsToAddToCG.add(pEx);		
						}
					} else {
						pairsToAddToCG.add(pEx);
					}
					
				}
				
			}

			if (!pairsToAddToCG.isEmpty()) {
				
				trace(this, METHOD, "Attempting to add " + pairsToAddToCG.size() + " pairs to cg");
				try {
					// A failed add to the consistency group is only logged and does not change any
					// pair's result.
					CmdResult cr = manageSessionMemberCmd(0, pairsToAddToCG, false, sequenceDirection);
					if( !cr.isSuccessful() ) {
						Log.message(this, "createPair", cr);
					}
				} catch (HWException hwe) {
					Log.exception(this, "createPair", hwe);
				}
			}
		}

		if(atLeastOnePairEstablished)
			addDetailedStatusMessage(flags);

		// Save all the modifications into the database in batch.
		updatePairsInDB(pExs);

		// Return map of pair to CmdResult array.
		Map<T, CmdResult[]> results = new HashMap<T, CmdResult[]>(pairs.size());
		for (Map.Entry<PairExtended, T> entry: pairMapping.entrySet())
		{
			PairExtended pEx = entry.getKey();
			T t = entry.getValue();
			// Every pair's results include all of the shared additional messages.
			CmdResult[] pairResults = ResultPackage.cmdExit(pEx, true, additionalMsgs, date,sequenceDirection );
			results.put(t, pairResults);

		}

		if (statusListener != null)
			statusListener.commandStatusEvent(new CommandStatusEvent(pairs.size(), pairs.size()));

		exit(this, METHOD);
		return results;

	}

	private void addDetailedStatusMessage(CmdFlags flags) {
		final String METHOD = "addDetailedStatusMessage";
		entry(this, METHOD );

		StateMgr sm = getStateMgr();
		if( sm == null ){
			exit(this, METHOD, "StateMgr for " + sessionName + " is null.");
			return;
		}
		
		if (flags.isOptionSet(ContinuousCmdOption.SYNCHRONOUS)) {
		  sm.addStatusMessage(new WaitingForPreparedMessage(sequenceName));	
		}

		exit(this, METHOD );
	}
	

	/* (non-Javadoc)
	 * @see com.ibm.csm.server.session.driver.iface.MMInterface#deletePair(com.ibm.csm.server.db.objects.PairLocal, com.ibm.csm.common.policy.flags.CmdFlags, java.lang.String)
	 */
	@Override
	public CmdResult[] deletePair(PairLocal pair, CmdFlags flags, String timestamp) throws ControlException {
		final String METHOD = "deletePair";

		entry(this, METHOD, new Object[] { pair.getSourceID() + " " + pair.getTargetID(), flags });

		ArrayList<PairLocal> pairs = new ArrayList<PairLocal>();
		pairs.add(pair);

		return deletePairs(pairs, flags, timestamp);	
	}

	/* (non-Javadoc)
	 * @see com.ibm.csm.server.session.driver.iface.MMInterface#deletePairs(java.util.ArrayList, com.ibm.csm.common.policy.flags.CmdFlags, java.lang.String)
	 */
	@Override
	public CmdResult[] deletePairs(ArrayList<PairLocal> pairs, CmdFlags flags, String timestamp)
	throws ControlException {
		final String METHOD = "deletePairs";

		entry(this, METHOD, new Object[] { flags });

		Date cmdDate = RMUtil.parseFormattedDate(timestamp);
		List<CmdResult> additionalMessages = new ArrayList<CmdResult>();

		// Flags are dereferenced here, so callers must pass non-null flags.
		boolean forceRemove = flags.isOptionSet(ContinuousCmdOption.FORCE_REMOVE_PAIR);
		ArrayList<PairExtended> pExList = new ArrayList<PairExtended>(pairs.size());
		for(PairLocal pair: pairs){
			pExList.add(new PairExtended(pair));
		}
		
		boolean sequenceDirection = getSequenceDirection();
		
		/* A soft fence may remain on the primary after an earlier terminate;
		 * reset it on the pairs being removed.
		 */
		
		if (needsToResetSoftFence==true){
			try{
				trace(this,METHOD,"try to reset soft fence on pairs ");
				issueResetSoftFenceIfNeeded(new CmdFlags(), pairs);
				// Clear the flag once only one pair is left in the driver
				int pairCount = Repository.pair.findNumPairsInDriver(sessionName, driverName, sequenceName);
				if ( pairCount == 1 ) {
					clearNeedsToResetSoftFence();
				}
			}catch(Exception e){
				Log.exception(this, METHOD, e );
			}
		}else{
			trace(this,METHOD,"did not need to reset soft fence on pair ");
		}
		
		/*
		 * Remove the pairs from the HW consistency group, if there is one.
		 */
		String hwCGName = getHWCGName();
		if (hwCGName != null && !hwCGName.equals("")){
			
			// Removing pairs from HW Consistency Group
			removePairFromHWCGroup(pExList, cmdDate, additionalMessages);
			
			// Did anything go wrong trying to remove from the HW CG?
			boolean failureRemovingFromCG = false;
			for(PairExtended pEx: pExList){
				if(pEx.hasNewMsgID()){
					if ( !pEx.isNewMsgIDSuccess() ) {
						// Without forceRemove, a failed group removal stops the delete and records
						// the failure on the pair. With forceRemove, the failure is reported as an
						// extra message and the delete continues.
						if( !forceRemove ) {
							failureRemovingFromCG = true;
							Repository.pair.updatePairLastResult(pEx);
						} else {
							additionalMessages.add(pEx.getLastResult());
						}
					} 
				}
			}
			
			if( failureRemovingFromCG && !forceRemove ){
				exit(this, METHOD, "failure removing pair from HWCGGroup");
				return ResultPackage.cmdExit(pExList, true, additionalMessages, cmdDate,sequenceDirection);
			}
			
			/*
			 * Close the consistency group if the last pairs are being removed
			 */
			try {
				// If every pair in the driver is being removed, close the group
				int pairCount = Repository.pair.findNumPairsInDriver(sessionName, driverName, sequenceName);
			
				// The repository count still includes the pairs being deleted, so equality means
				// every pair in the driver is going. Errors closing the group are only logged.
				if ( pairCount == pExList.size() ) {
					CmdResult cr = closeHWCGroup();
					if( cr != null )
					additionalMessages.add(cr);
				}
			} catch (Throwable e) {
				Log.exception(this, METHOD, e );
			}
		}
		
		
		// Terminate/remove from session all the established pairs.
		ArrayList<PairExtended> pairsToTerminate = new ArrayList<PairExtended>(pExList.size());
		for(PairExtended pEx: pExList){
			trace(this, METHOD, "pair state = " + pEx.getState() + "    pending state = " + pEx.getPendingState());

			// Pairs that were never established, or any pair when the whole session is Defined,
			// are reported as removed without a hardware terminate.
			if(("Defined".equals(pEx.getState()) && !"DUPLEX".equals(pEx.getPendingState())) || ("Defined".equals(getStateMgr().getState()))){
				pEx.setNewMsgID("IWNR2002I", cmdDate);
			}else{
				pairsToTerminate.add(pEx);
			}
		}
		
		// Try to terminate the pairs that are not already defined.
		if (!pairsToTerminate.isEmpty()) {
			// Flags are not cloned in deletePairs, so SKIP_UNFENCE stays set on the caller's
			// CmdFlags object after this returns.
			flags.addCmdOption(ContinuousCmdOption.SKIP_UNFENCE); // don't unfence
			
			terminateBasic(sequenceDirection, pairsToTerminate, "IWNR2002I", timestamp, flags);
	
		}

		/*
		 * If the number of pairs in this driver in the repository equals the 
		 * number that was passed in to be deleted, then all the pairs are being deleted and we should stop the
		 * heartbeat.
		 */
		try{
			int pairCount = Repository.pair.findNumPairsInDriver(sessionName, driverName, sequenceName);

			// Don't stop the heartbeat if there are pairs that weren't being deleted
			if ( pairCount == pairs.size() && isHeartbeatPropOn() ){
				hwStopHeartbeat(sequenceDirection);
			}
		}catch(Throwable e){
			Log.exception(this, METHOD, e);
		}
		
		// Save information to the repository.
		for(PairExtended pEx: pExList){
			Repository.pair.updatePairInformation(pEx,
					pEx.getNewState(), pEx.getNewPendingState(),
					pEx.getNewIsNew(),
					pEx.getNewTimestamp(), pEx.getNewIsShadowing(), pEx.getNewIsConsistent(),
					pEx.getLastResult(), 0, pEx.getNewIsInHWConsistencyGroup(), pEx.getNewDirection());
		}

		exit(this, METHOD);
		return ResultPackage.cmdExit(pExList, true, additionalMessages, cmdDate,sequenceDirection);
	}
	
	/**
	 * Helper method to do the terminate for a collection of pairs.
	 * @param direction
	 * @param pairs
	 * @param successfulMessage
	 * @param timestamp Used in getting us a command time to send to other methods and return to the control station
	 * @param flags - flags we were able to issue with the term command.
	 * @throws ControlException 
	 */
	private void terminateBasic(boolean direction, Collection<PairExtended> pairs, String successfulMessage, String timestamp, CmdFlags flags) throws ControlException {

		Date cmdTime = RMUtil.parseFormattedDate(timestamp);
		
		if(flags == null) {
			flags = ContinuousCmdOption.getCmdFlagsWithNoOptions();
		}
		// When this is true, every pair is placed in the failed-over list, not just Target
		// Available or Tgt_Defined ones.
		boolean termMTnonfailedOver = shouldTerminateMTNonFailedOverPairs(flags);
			
		// List of pairs that are in failed over state
		ArrayList<PairExtended> pairsInFailedOver = new ArrayList<PairExtended>();

		// Collect the pairs in target available state or with a Tgt_Defined pending state,
		// or all of them when non failed over pairs are to be terminated too.
		for( PairExtended tempPair : pairs ) {
			if(tempPair.getState().equals("Target Available")
					|| termMTnonfailedOver
					|| tempPair.getPendingState().equals("Tgt_Defined") ) {
				pairsInFailedOver.add(tempPair);
			}
		}
	
		boolean splitCommand = false;
		
		try{
			
			// Paths are only administered for a normal terminate. A HWException means the primary
			// path is down, so the terminate is split and also sent to the secondary.
			if(!flags.getSoftDelete() && !flags.getIssueToSecondary()){	
				administerPath(direction, flags, false);
			}
			
		}catch(HWException ce){
			
			// The primary path is down; the term is sent to the secondary.
			splitCommand = true;

		}catch(Exception e){
			Log.exception(this, "terminateBasic", e );
		}
		
		boolean tgtAvailPairs = false;

		// Send term to pairs that are in failed over state
		if(!pairsInFailedOver.isEmpty()){
			trace(this, "terminateBasic", "There are pairs in FAILEDOVER state.");
			// This is set even when TERM_FAILED_OVER_SECONDARY_ONLY skips the reverse terminate,
			// so a later 0f52 is still accepted as success.
			tgtAvailPairs = true;
			if (flags.isOptionSet(ContinuousCmdOption.TERM_FAILED_OVER_SECONDARY_ONLY)){
				trace(this, "terminateBasic", "term_failed_over_secondary_only set...do not issue term to primary");
			} else {
				// Issue term in the opposite direction, where the primary is currently the target
				PPRCFlags failoverFlags = new PPRCFlags(3, null);
				copyCmd(!direction, pairsInFailedOver, "Defined", failoverFlags, successfulMessage, timestamp, flags.getSoftDelete());	
			}
		}
		
		// Should we try to terminate the secondary?
		PPRCFlags pprcFlags = null;
		// A ControlException from the secondary terminate aborts the whole method. The primary
		// terminate and all return-code handling are then skipped, and pairs keep whatever results
		// copyCmd left.
		if(splitCommand && 
				!flags.isOptionSet(ContinuousCmdOption.ISSUE_TO_SEC) &&
				!flags.isOptionSet(ContinuousCmdOption.DO_NOT_TERM_TO_SEC_AS_SEC)){

			trace(this, "terminateBasic", "Going to issue terminate to secondary.");
			pprcFlags = new PPRCFlags(3, new int[]{1});
			try {
				copyCmd(direction, pairs, "Defined", pprcFlags, successfulMessage, timestamp, flags.getSoftDelete());
			}catch(ControlException ce){
				Log.exception(this,"terminateBasicterminate", ce);
				exit(this, "terminateBasic");
				return;
			}
		}
		
	    // Send terminate to the primary.
		pprcFlags = buildHWFlags(3, flags);
		// The primary terminate is always sent to every pair, including those already handled
		// above. The return codes read below therefore come from this call.
		copyCmd(direction, pairs, "Defined", pprcFlags, successfulMessage, timestamp, flags.getSoftDelete());

		// Keep track of where pairs should be retried based on their HW return code.
		Collection<PairExtended> issueToTgtRetry = new ArrayList<PairExtended>(pairs.size());
		Collection<PairExtended> issueInPairDir = new ArrayList<PairExtended>(pairs.size());
		Collection<PairExtended> issueToTgtRetryUpdateStateOnSuccess = new ArrayList<PairExtended>(pairs.size());
		
		for(PairExtended pair: pairs){
			String hwCode = pair.getHWReturnCode();
			
			if ("0f1b".equals(hwCode)){
				if(pair.getDirection() != direction){ 
					issueInPairDir.add(new PairExtended(pair));
				}else{
					issueToTgtRetry.add(new PairExtended(pair));
				}
			}
                	
			// Success means result type 0, or return code 0f1b, 0f53 or 0f16. A 0f52 also counts,
			// but only after a split command or when failed-over pairs were present. A 0f1b pair
			// is marked successful here and is still queued for the retry above.
			if(CmdResult.parseResultType(pair.getMostRecentMsgID()) == 0
					||"0f1b".equals(hwCode)
					|| "0f53".equals(hwCode)
					|| "0f16".equals(hwCode)
					|| ( (splitCommand || tgtAvailPairs ) && "0f52".equals(hwCode))){

				pair.setNewMsgID(successfulMessage, cmdTime);

				// With DO_NOT_MAKE_DEFINED the state is kept and only the pending state changes;
				// an Unknown pair becomes Suspended. Otherwise the pair is reset to a fresh
				// Defined pair that is outside the consistency group.
				if(flags.isOptionSet(ContinuousCmdOption.DO_NOT_MAKE_DEFINED)){
					trace(this, "terminateBasic", "issue to sec and do_not_make_defined both set so pair state will not be updated in db");
					if(!pair.getState().equals("Defined")){
						pair.setNewPendingState("Tgt_Defined");
						if(pair.getState().equals("Unknown")){
							pair.setNewState("Suspended");
						}
					}else{
						pair.setNewPendingState("");
					}
				}else{
					pair.setNewState("Defined");
					pair.setNewPendingState("");
					pair.setNewTimestamp("");
					pair.setNewIsConsistent(false);
					pair.setNewIsShadowing(false);
					pair.setNewIsNew(true);
					pair.setNewIsInHWConsistencyGroup(false);
				}

			} else if ("0f52".equals(hwCode)) {
				Log.debug(this, "terminateBasic", "This wasn't a split command and we got an F52, going to issue to target before calculating pair state.");
				issueToTgtRetryUpdateStateOnSuccess.add(pair);
			}
		}
		
		// If some pairs got a 0F1B, and the pair direction is opposite of the sequence direction, 
		// then we want to try again using this new direction.
		if (!issueInPairDir.isEmpty()){
			trace(this, "terminateBasic", issueInPairDir.size() + " pairs got 0F1B and the pair direction is opposite the sequence direction.");
			
			// list is not empty, issue command again in the pair direction
			boolean pairDirection = !direction;
			pprcFlags = buildHWFlags(3, flags);
			copyCmd(pairDirection, issueInPairDir, "Defined", pprcFlags, successfulMessage, timestamp, flags.getSoftDelete());		
			
			// set the complete values on the pair if we are good
			for( PairExtended pair : pairs ) {
				String hwCode = pair.getHWReturnCode();
				if(CmdResult.parseResultType(pair.getMostRecentMsgID()) == 0
						||"0f1b".equals(hwCode)
						|| "0f53".equals(hwCode)
						|| "0f16".equals(hwCode)
						|| ( (splitCommand || tgtAvailPairs ) && "0f52".equals(hwCode))){
	
					pair.setNewMsgID(successfulMessage, cmdTime);

					if(flags.isOptionSet(ContinuousCmdOption.DO_NOT_MAKE_DEFINED)){
						trace(this, "terminateBasic", "issue to sec and do_not_make_defined both set so pair will not be updated in db");
						if(!pair.getState().equals("Defined")){
							pair.setNewPendingState("Tgt_Defined");
						}
					}else{
				
						pair.setNewState("Defined");
						pair.setNewPendingState("");
						pair.setNewTimestamp("");
						pair.setNewIsConsistent(false);
						pair.setNewIsShadowing(false);
						pair.setNewIsNew(true);
						pair.setNewIsInHWConsistencyGroup(false);

					}
				}
			}
			
			// Also issue the terminate to the target in the pair direction.
			if (!flags.isOptionSet(ContinuousCmdOption.DO_NOT_TERM_TO_SEC_AS_SEC)){
				terminateBasicTargetRetry(issueInPairDir, pairDirection, successfulMessage, timestamp);
			}

		}


		// If some pairs got a 0F1B, and the pair direction is equal to the sequence direction, 
		// then maybe they already terminated the target back, go there and terminate it.
		if (!issueToTgtRetry.isEmpty() && !flags.isOptionSet(ContinuousCmdOption.DO_NOT_TERM_TO_SEC_AS_SEC)){
			terminateBasicTargetRetry(issueToTgtRetry, direction, successfulMessage, timestamp);
		}
		// For the pairs that got a 0F52, issue the terminate to the target,
		// then save off the state they are in.
		if (!issueToTgtRetryUpdateStateOnSuccess.isEmpty()){
			trace(this, "terminateBasic", "Going to issue a terminate to the targets then figure out what state they should be in.");
			// If DO_NOT_TERM_TO_SEC_AS_SEC is set, these 0f52 pairs get no new state. They keep
			// the result of the primary terminate.
			if (!flags.isOptionSet(ContinuousCmdOption.DO_NOT_TERM_TO_SEC_AS_SEC)){
				terminateBasicTargetRetry(issueToTgtRetryUpdateStateOnSuccess, direction, successfulMessage, timestamp);
				// Save the state after the second call.
				for(PairExtended p: issueToTgtRetryUpdateStateOnSuccess){
					String hwCode = p.getHWReturnCode();
					// After the target retry, 0f52 is accepted unconditionally, and
					// DO_NOT_MAKE_DEFINED is not consulted; the pair always becomes Defined.
					if(CmdResult.parseResultType(p.getMostRecentMsgID()) == 0 ||
							"0f1b".equals(hwCode) || "0f53".equals(hwCode) || "0f16".equals(hwCode) || "0f52".equals(hwCode) ){

						p.setNewMsgID(successfulMessage, cmdTime);
						p.setNewState("Defined");
						p.setNewPendingState("");
						p.setNewTimestamp("");
						p.setNewIsConsistent(false);
						p.setNewIsShadowing(false);
						p.setNewIsNew(true);
						p.setNewIsInHWConsistencyGroup(false);
				}
				}
			}
		}
		
	}


  /**
   * Sends the terminate only to pairs that still have a relationship at the target. A pair in
   * state Defined counts as having none.
   */
  private void terminateBasicTargetRetry(Collection<PairExtended> pairs, boolean direction, String successfulMessage, String timestamp){
    String METHOD = "terminateBasicTargetRetry";
    trace(this, METHOD, pairs.size() + " pairs. Going to issue terminate to secondary.");
    //query pairs at the target and keep only those that still have a relationship
    trace(this, METHOD, "issue query pairs to target in current direction");
    Hashtable<PairExtended, Relationship> qResults = hwQueryPairs(false, direction, pairs, true);

    ArrayList<PairExtended> pairsToIssueTo = new ArrayList<PairExtended>(pairs.size());
    Iterator<PairExtended> iter = pairs.iterator();
    while (iter.hasNext()){
      PairExtended p = iter.next();
      Relationship rel = qResults.get(p);
      if (rel != null && !"Defined".equals(rel.getPairState())){
        trace(this, METHOD, p.getCopysetID() + ": adding this pair to the list because there is a relationship");
        pairsToIssueTo.add(p);
      }
    }
    if (!(pairsToIssueTo.isEmpty())){
      PPRCFlags pprcFlags = new PPRCFlags(3, new int[] {1});
      try {
        copyCmd(direction, pairsToIssueTo, "Defined", pprcFlags, successfulMessage, timestamp);
      } catch (ControlException ce){
        Log.exception(this, METHOD, ce);
      }
    }
    else
      trace (this, METHOD, "Not issuing command because the list is empty");
  }

  protected CmdResult closeHWCGroup()
  {
    return closeHWCGroup(false);
  }

  public boolean isMasterConfigShared(){
    final String METHOD = "isMasterConfigShared";
    try{
        CopyRules rules = CSM.getSessionMgr().getSessionStateMgr(sessionName).getCopyRules();
        Sequence seq = rules.getSequence(sequenceName);
        String gmMasterSequence = seq.getRelatedSequence("GM_MASTER_RELATIONSHIP");
        if (gmMasterSequence == null){
          //must have a master sequence
          return false;
        }
        Collection<DriverLocal> gmDriverCollection = Repository.driver.findDriversBySequence(gmMasterSequence, sessionName);
        //the collection should hold one master driver; the first one is used
        ESSGMDriver essGMDriver = (ESSGMDriver)(gmDriverCollection.iterator().next()).getCgInfo();
        if (!essGMDriver.isMasterConfigShared())
          return false;
        //we now know that the sequence has a master sequence and that master sequence is configured shared
        return true;
    } catch (Exception e){
      Log.exception(this, METHOD, e);
    }
    return false;
  }

  public CmdResult closeHWCGroup(boolean removeVols)
  {
    String METHOD = "closeHWCGroup";

    boolean masterIsShared = false;
    if (isMasterConfigShared())
      masterIsShared = true;

    CmdResult cr = closeHWGroupSingleTry(removeVols, masterIsShared);
    // IWNH1510E means the hardware could not be reached, so no retry is tried and the result goes
    // straight to the final check.
    if (cr != null && ("IWNH1510E".equals(cr.getMsgKey())))
    {
      trace(this, METHOD, "hw not connected...stopping cleanup");
    }
    else
    {
      /* BEGIN Retry Section */
      int retryCount = 10;
      // Retries only while the close reports remove-pending volumes (IWNR2034E), up to 10 more
      // tries with a wait of about 15.7 seconds before each, so 11 tries and about 157 seconds at
      // most.
      while (cr != null && (cr.getMsgKey().equals("IWNR2034E")))
      {
        if (retryCount <= 0)
          break;
        retryCloseCGDelay();
        cr = closeHWGroupSingleTry(removeVols, masterIsShared);
        --retryCount;
      }
      /* END Retry Section */

    }
    // Success yields null; a failure other than IWNR2034E is reported only when removeVols is true
    // and is dropped otherwise.
    if (cr != null &&  (cr.getMsgKey().equals("IWNR2034E")||(removeVols)))
      return cr;

    return null;
  }


  protected void retryCloseCGDelay(){
    final String METHOD = "retryCloseCGDelay";
    try {
      /*
      * delay for some seconds
      */
      Thread.sleep(15725);
    } catch (InterruptedException e) {
      
      Log.exception(e, METHOD, e);
    }
  }

  //closes the hardware session and, if that worked, updates the pairs of this driver
  public CmdResult closeHWCGroupAndUpdateDB()
  {
    String hwCGName = getHWCGName();
    CmdResult cr = null;
    // Null or empty means no hardware session exists, so null is returned and the database is not
    // touched.
    if ( !(hwCGName == null || hwCGName.equals("")) ){
      cr = closeHWCGroup(true);
      if (cr == null){ 
        // Pairs are updated only when the close fully succeeded.
        Repository.pair.updateAllPairsInCGByDriver(sessionName, driverName, sequenceName, false); 
      }
    }
    return cr;
  }
  /**
   * Runs one close attempt. It returns null once the session is gone, and otherwise returns the
   * failure, first removing member volumes where allowed and closing again.
   */
  private CmdResult closeHWGroupSingleTry(boolean removeVolsNoMatterWhat, boolean masterIsShared)
  {
    final String METHOD = "closeHWGroupSingleTry";

    String hwCGName = getHWCGName();
    CommandResult hwCR = null;

    try {
        hwCR = hwManageSessionCmd(1, hwCGName);
    }
    catch (HWException hwe) {
      Log.exception(this, METHOD, hwe);
      return new CmdResult("IWNR2030E", new String[]{getHWCGNameAsHexString(hwCGName), hwe.msgID});
    }
    // The session name is cleared and unregistered only when the close took effect, so a later
    // call does not try to close it again.
    if (hwCR != null && hwCR.isSuccessful()) {
      setHWCGName("");
      unregisterCGNameFromSessionMgr(hwCGName);
      return null;
    }
    else if (hwCR != null) {
      //It's possible that this driver could have gotten a 30, and now the close is being
      //sent for a second time. In this case, it will come back with a 30 with subrc 0400.
      // 0400 is invalid request which means the group could not be found and thus was already removed.
      if (hwCR.getInserts().length > 0 && ("0400".equals(hwCR.getInserts()[0]))){
        setHWCGName("");
        unregisterCGNameFromSessionMgr(hwCGName);
        return null;
      }

      if ("IWNH1510E".equals(hwCR.getMsgKey()))
      {
        trace(this, METHOD, "hw got a 1510 and couldn't connect to hardware");
        return hwCR;
      }
    }

    boolean hasVolumesFromThisDriver = false;
    boolean oneVolFromThisDriverIsRemovePending = false;
    boolean closeAgain = true;


    // Sets are used so that a CCA reported more than once is sent only once.
    Set<Integer> ccasToRemove = new HashSet<Integer>();
    Set<Integer> tgtCCAsToRemove = new HashSet<Integer>();
    CommandResult cR = null;
    QueryXDCSessionsAndDevicesResult.VolumeMemberInformation[] vmi = hwQueryAsyncSessionsAndDevices(hwCGName);
    //go through each volume that is returned in the query. 
    //compare to the volumes in this driver. 
    //if any of those volume are removal pending, we know that only remove operations will
    //work against the session now.
    if (vmi == null){
      trace(this, METHOD, "The hwQueryAsyncSessionsAndDevices returned null. Not good!");
    }
    else if (vmi.length <= 0){
      //returned with 0 results
      trace(this, METHOD, "The hwQueryAsyncSessionsAndDevices returned ZERO results.");
    }
    else
    {
      boolean hasRemovePendingVol = false;
      StringBuilder output = new StringBuilder();
      output.append("XDC Session and Device Query Results:\n");
      output.append("lss\t cca\t pri\t sec\t isRemovePend\n");
      trace(this, METHOD, "number of volumes still in session:" + vmi.length);
      Set<Integer> ccasInThisDriver = getCCAsInThisDriver();
      // Volumes count as this driver's only on the LSS that is the source in the current sequence
      // direction and only with a CCA from this driver's pairs.
      int srcLSS = (getSequenceDirection() ? sourceLSS : targetLSS);
      for (int i = 0; i < vmi.length; i++)
      {
        int lss = vmi[i].getDeviceNumberLSS();
        int cca = vmi[i].getDeviceNumberDevice();
        // -1 marks that no secondary CCA was reported; only the multi-target format carries one.
        int tgtcca = -1;
        boolean tgtCCAfound = false;
        if (vmi[i].isMultiTargetFormat()){
          //each volumeMemberInformation should only have one SVI
          QueryXDCSessionsAndDevicesResult.SecondaryVolumeInformation[] svi = vmi[i].getSecondaryVolumes();
          if (svi.length > 0){
            tgtCCAfound = true;
            tgtcca = svi[0].getDeviceNumberDevice();
          }
        }
        int primaryState = vmi[i].getPrimaryVolumeState();
        int secondaryState = vmi[i].getSecondaryVolumeState();
        boolean isRemovePending = vmi[i].isVolumeInRemovePendingState();
        if (isRemovePending)
          hasRemovePendingVol = true;
        output.append("0x" + Integer.toHexString(lss) + "\t ");
        output.append("0x" + Integer.toHexString(cca) + "\t ");
        if (tgtcca != -1)
          output.append("sec 0x" + Integer.toHexString(tgtcca) + "\t ");
        output.append(primaryState + "\t " + secondaryState + "\t " + isRemovePending);

        if ((lss == srcLSS) && ccasInThisDriver.contains(cca)){
          hasVolumesFromThisDriver = true;
          ccasToRemove.add(cca);
          if (tgtCCAfound){
            tgtCCAsToRemove.add(tgtcca);
          }
          if (isRemovePending)
          {
            oneVolFromThisDriverIsRemovePending = true;
          }
        }
        else {
          //if the master of this session has its full config configured to be controlled by the other storage
          //then there is no need to do anything on this cca.
          if (masterIsShared)
          {
            output.append("\t NOTE: ccal not controlled by this driver but the master is shared so ignore");
            output.append("\n");
            continue;
          }

          if (removeVolsNoMatterWhat) {
            output.append("\t NOTE: cca not controlled by this driver. But adding to remove list.");
            ccasToRemove.add(cca);
            if (tgtCCAfound)
              tgtCCAsToRemove.add(tgtcca);
          }
          else {
            output.append("\t NOTE: cca not controlled by this driver.");
          }
        }
        output.append("\n");
      }
      trace(this, METHOD, output.toString());
      trace(this, METHOD, "Does HW Session contain vols in remove pending? " + hasRemovePendingVol);
    }

    // A member-removal failure disables the second close, but a HWException here leaves closeAgain
    // true and the close is still tried.
    if (!ccasToRemove.isEmpty()){
      try {
        cR = hwManageSessionMemberCmd(1, ccasToRemove, tgtCCAsToRemove);
        if (!cR.isSuccessful()){
          closeAgain = false;
          CommandResult[] crs = cR.getTheResults();
          if (crs != null){
            for (int i = 0; i < crs.length; i++){
              if (!crs[i].isSuccessful())
                trace(this, METHOD, crs[i].toString());
            }
          }
          //if it wasn't successful, we must be not in the proper state to remove the volume
          //so closing the session again wouldn't work either
        }
      }
      catch (HWException hwe) {
        Log.exception(this, METHOD, hwe);
      }
    }
    else if (masterIsShared){
      closeAgain = false;
    }

    if ( closeAgain ){
      CommandResult closeSessionAgainResult=null;
      //do one more close of the session
      try {
        closeSessionAgainResult = hwManageSessionCmd(1, hwCGName);
        if (closeSessionAgainResult.isSuccessful()){
          setHWCGName("");
          unregisterCGNameFromSessionMgr(hwCGName);
          return null;
        }
        else if (hasVolumesFromThisDriver && closeSessionAgainResult.getInserts().length > 0 && "0fc5".equals(closeSessionAgainResult.getInserts()[0])){
          oneVolFromThisDriverIsRemovePending = true;
        }
      }
      catch (HWException hwe) {
        Log.exception(this, METHOD, hwe);
        return new CmdResult("IWNR2030E", new String[]{getHWCGNameAsHexString(hwCGName), hwe.msgID});
      }
    }

    if (!hasVolumesFromThisDriver){
      setHWCGName("");
      //edge condition where we aren't in control of any volumes in this session
      //but we are in control of the session. Clear it and don't report fc5.
      return null;
    }
    if (oneVolFromThisDriverIsRemovePending)
      return new CmdResult("IWNR2034E", new String[]{sessionName, getHWCGNameAsHexString(hwCGName), sourceBox, Integer.toHexString(sourceLSS)});

    // hwCR is null when the first close returned no result, and the message insert is then null.
    return new CmdResult("IWNR2030E", new String[]{getHWCGNameAsHexString(hwCGName), hwCR == null ? null : hwCR.getMsgKey()});
  }
  /**
   * Collects the source CCAs of this driver's pairs, with duplicates collapsed.
   */
  protected Set<Integer> getCCAsInThisDriver(){
    Set<Integer> ccas = new HashSet<Integer>();
    Collection<PairLocal> pairs = this.getPairs();
    for (PairLocal p : pairs){
      ccas.add(p.getSrcCCA());
    }
    return ccas;
  }
  /**
   * A decimal name is shown in hex, so "26" becomes "0x1a". Null, empty or non-numeric names are
   * returned unchanged.
   */
  public static String getHWCGNameAsHexString(String hwCGName){
    if (hwCGName == null || hwCGName.equals(""))
      return hwCGName;
    try {
      int value = Integer.parseInt(hwCGName);
      return "0x"+Integer.toHexString(value);
    }
    catch (NumberFormatException nfe)
    {
      return hwCGName;
    }
  }

  /**
   * Removes the pairs' volumes from the hardware session and then polls until the session no
   * longer holds them. The outcome for each pair is recorded as a message on that pair.
   */
  private void removePairFromHWCGroup(ArrayList<PairExtended> pairs, Date cmdTime, List<CmdResult> additionalMessages)
  {
    final String METHOD = "removePairFromHWCGroup";

    CommandResult hwCR = null;
    boolean sequenceDirection = this.getSequenceDirection();
    try {
      hwCR = manageSessionMemberCmd(1, pairs, false, sequenceDirection);
    }
    catch (HWException hwe) {
      Log.exception(this, METHOD, hwe);
      for (PairExtended pe : pairs)
        pe.setNewMsgIDWithHWReturnCode("IWNR2031E", cmdTime, hwe.msgID);
      return;
    }
    if (!hwCR.isSuccessful()){
      for (PairExtended pe : pairs)
        pe.setNewMsgIDWithHWReturnCode("IWNR2031E", cmdTime, hwCR.getMsgKey());
      additionalMessages.add(hwCR);
      return;
    }

    //At this point, we must make sure all volumes are actually removed from the session.
    //The hw could return good, but remove the last volume from the session later,
    //so query the session and check that each volume is not part of it anymore.
    SessionFlags sessionFlags = new SessionFlags();
    // Requires the hardware session name to be a decimal number.
    int sessionNumber = Integer.parseInt(getHWCGName());
    String essName = sourceBox;
    int lssNumber = sourceLSS;
    int ssid = sourceSSID;

    HashMap<Integer, PairExtended> ccaMap = new HashMap<Integer, PairExtended>();
    for (PairExtended pe : pairs)
    {
      try 
      {
        int cca = ESSHelper.parseCCA(pe.getSourceID());
        ccaMap.put(new Integer(cca), pe);
      }
      catch (VolumeBuildException e1) 
      {
        // One source ID that cannot be parsed ends the check with no message set on any pair.
        Log.exception(this, METHOD, e1);
        return;
      }
    }

    int count=0;
    // With the defaults the session is queried once at once and then up to 10 more times, 10
    // seconds apart, so 11 queries over about 100 seconds.
    int maxCount = CSMConfiguration.get("gm.sessionmember.remove.maxPoll",10);
    //ensure we get at least one query in
    if (maxCount <= 0)
      maxCount = 10;
    int sleepSecs = CSMConfiguration.get("gm.sessionmember.remove.waitSecs",10);
    //ensure that if the property is invalid, we still wait
    if (sleepSecs <= 0)
      sleepSecs = 10;
    boolean oneQueryDone = false;
    ArrayList<PairExtended> pairsStillInCG = new ArrayList<PairExtended>();
    while (count < maxCount)
    {
      if (oneQueryDone)
      {
        trace(this, METHOD, "there are still pairs in the cg, going to wait for " + sleepSecs + " seconds and re-query.");
        count++;
        try
        {
          Thread.sleep(sleepSecs*1000);
        }
        catch (InterruptedException e2)
        {
          Log.exception(this, METHOD, e2);
        }
      }
      trace(this, METHOD, " XDCQuery - try: " + count + "/" + maxCount);
      QueryXDCSessionsAndDevicesResult qxdcresult = null;
      try 
      {
        qxdcresult = hwGetProxy().queryXDCSessionsAndDevices(sessionFlags, sessionNumber, essName, lssNumber, ssid);
      }
      catch (CSMException e) 
      {
        Log.exception(this, METHOD, e);
      }
      oneQueryDone = true;
      
      // A failed or inaccessible query still uses one try, and pairsStillInCG keeps the list from
      // the last good query. If no query succeeds, no pair is marked as timed out.
      if (qxdcresult == null || (! qxdcresult.isSuccessful()) )
      {
        trace(this, METHOD, "There was a problem with queryXDCSessionsAndDevices");
        continue;
      }
      if (qxdcresult.isDataNotAccessible())
      {
        trace(this, METHOD, "Data was not accessible in the query xdc sessions and devices");
        continue;
      }
      QueryXDCSessionsAndDevicesResult.SessionInformation si = qxdcresult.getSessionInformation(sessionNumber);
      // If the session is absent from the result, the method returns without marking any pair.
      if (si == null){
        trace(this, METHOD, "No information for this session in the query.");
        return;
      }
      pairsStillInCG = new ArrayList<PairExtended>();
      boolean anyVolumesStillInCG = false;
      for (Integer cca : ccaMap.keySet())
      {
        QueryXDCSessionsAndDevicesResult.VolumeMemberInformation vmi = si.getVolumeMember(lssNumber,cca);
        if (vmi == null){
          trace(this, METHOD, "No information for this volume in the query. Probably removed from the session.");
          continue;
        }
        trace(this, METHOD, "Volume " + cca + " on LSS " + lssNumber + " is still in the cg");
        pairsStillInCG.add(ccaMap.get(cca));
        anyVolumesStillInCG = true;
      }
      //no volume of these pairs is left in the session
      if (!anyVolumesStillInCG)
        break;
      //otherwise keep going till max or we are done.
    }
    //only keep trying for a limited number of times
    for (PairExtended pe : pairsStillInCG){
      Log.warning(this, METHOD, "Timed out on the removal of the session member: " + pe.getSourceID());
      pe.setNewMsgID("IWNR2331E",cmdTime);
    }
  }

  private void unmarkGMSequenceAsSuspended(){
    final String METHOD = "unmarkGMSequenceAsSuspended";
    try 
    {
      StateMgr sm = StateMgr.getStateMgr(this.getSessionName());  
      CopyRules rules = sm.getCopyRules();
      Sequence seq = rules.getSequence(sequenceName);
      String gmMasterSequence = seq.getRelatedSequence("GM_MASTER_RELATIONSHIP");
      // Each master leg is cleared only when its related sequence exists. Any failure is logged
      // and ignored.
      if (gmMasterSequence != null){
        sm.setGMLegSuspended(gmMasterSequence, false);
      }
      String gmMasterReverseSequence = seq.getRelatedSequence("GM_MASTER_REVERSE_RELATIONSHIP");
      if (gmMasterReverseSequence != null){
        sm.setGMLegSuspended(gmMasterReverseSequence, false);
      }
    } 
    catch (Exception e) 
    {
      Log.exception(this, METHOD, e);
    }
  }

  @Override
  public CmdResult[] start(CmdFlags flags, String timestamp) throws ControlException {
    // Starts every pair this driver owns in the repository for this session and sequence.
    Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
    return start(pairs, flags, timestamp);
  }
  /***
   * Starts or resyncs the given pairs on the hardware, optionally adding them to a hardware consistency group.
   * @param pairs The pairs to start.
   * @param flags The command flags; default options are used when null.
   * @param timestamp The formatted time of the command.
   * @return The results for the pairs and any additional messages.
   * @throws ControlException
   */
  protected CmdResult[] start(Collection<PairLocal> pairs, CmdFlags flags, String timestamp) throws ControlException {
    entry(this, "start(Collection,CmdFlags,String)");
    Date cmdTime = RMUtil.parseFormattedDate(timestamp);
    if (flags == null) flags = ContinuousCmdOption.getCmdFlagsWithDefaultOptions(); //use the default options when no flags are given
    final Collection<PairLocal> unknownPairs = getPairsWithSpecifiedState("Unknown");
    final boolean sequenceDirection = getSequenceDirection();
    trace(this, "start", "sequenceDirection:" + sequenceDirection);
    if (!unknownPairs.isEmpty()) {
      trace(this, "start", "There are pairs in an UNKNOWN state");
      // Pairs in Unknown state trigger a state refresh. The caller's collection is then replaced
      // by every pair of this driver, session and sequence.
      stateCheck(); // update this class's state before beginning processing
      pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
    }
    String cgName = getHWCGName();
    trace(this, "start", "driver cgname is set to " + cgName);
    unmarkGMSequenceAsSuspended();
    Collection<PairExtended> allPairs = new ArrayList<PairExtended>(pairs.size());
    Collection<PairExtended> pairsToStart = new ArrayList<PairExtended>();
    Collection<PairExtended> pairsToResync = new ArrayList<PairExtended>();
    Collection<PairExtended> additionalPairsToAddToHWCG = new ArrayList<PairExtended>();
    Collection<PairExtended> pairsInTgtAvailable = new ArrayList<PairExtended>();
    Collection<CmdResult> additionalMsgs = new ArrayList<CmdResult>();
    boolean checkCopysetVolumes = false;
    boolean onlyIf6k800InCopySet = false;
    if (flags.isOptionSet(ContinuousCmdOption.IF_6K_800_IN_COPYSET)) {
      trace(this, "start", "IF_6K_800_IN_COPYSET is set...so will need to check each volume in each copyset of the pairs for device type");
      onlyIf6k800InCopySet = true;
      checkCopysetVolumes = true;
    }
    boolean onlyIf8000InCopySet = false;
    if (flags.isOptionSet(ContinuousCmdOption.IF_8000_ONLY_IN_COPYSET)) {
      trace(this, "start", "IF_8000_ONLY_IN_COPYSET is set...so will need to check each volume in each copyset of the pairs for device type");
      onlyIf8000InCopySet = true;
      checkCopysetVolumes = true;
    }
    boolean skipDefinedPairs = false;
    if (flags.isOptionSet(ContinuousCmdOption.INCREMENTAL_RESYNC_NO_INIT)) {
      trace(this, "start", "INCREMENTAL_RESYNC_NO_INIT is set...so do not issue the command to any defined pairs");
      skipDefinedPairs = true;
    }
    boolean onlyESETgtpairs = false;
    if (flags.isOptionSet(ContinuousCmdOption.IF_TGT_ESE)) {
      trace(this, "start", "IF_TGT_ESE is set...so only issue to pairs that have the tgt as an ESE volume");
      onlyESETgtpairs = true;
    }
    for (PairLocal pLocal : pairs) {
      PairExtended pair = new PairExtended(pLocal);
      String state = pair.getState();
      String pendState = pair.getPendingState();
      if (onlyESETgtpairs && !doesPairHaveESETarget(pair)) {
        trace(
            this,
            "start",
            "flag passed in to only start pairs with ESE targets and pair with source " + pair.getSourceID()
                + " does not have an ESE target");
        continue;
      } 
      // When both device-type options are set, every pair is skipped, because one option needs a
      // 6k800 in the copyset and the other needs none. Pairs skipped for device type still go into
      // allPairs, so they are saved and reported without a command. Pairs skipped by the ESE check
      // or by INCREMENTAL_RESYNC_NO_INIT are dropped entirely.
      boolean pairHas6k800InTheCopyset = false;
      if (checkCopysetVolumes) {
        pairHas6k800InTheCopyset = doesPairHave6k800InTheCopyset(pair);
      } 
      if (onlyIf6k800InCopySet && !pairHas6k800InTheCopyset) {
        allPairs.add(pair);
        continue;
      } 
      if (onlyIf8000InCopySet && pairHas6k800InTheCopyset) {
        allPairs.add(pair);
        continue;
      } 
      // Branch order matters. Target Available wins over every other test, and the
      // INCREMENTAL_RESYNC_NO_INIT skip must come before the plain Defined test. A Defined pair
      // with a pending state falls through to the already-started checks.
      if (state.equals("Target Available")) {
        pairsInTgtAvailable.add(pair);
        allPairs.add(pair);
      } else if (skipDefinedPairs && state.equals("Defined")) {
        trace(this, "start", "pair is Defined but INCREMENTAL_RESYNC_NO_INIT set so skip this pair");
        continue;
      } else if (state.equals("Defined")
          && (pendState == null || pendState.equals(""))) {
        pairsToStart.add(pair);
        allPairs.add(pair);
      } else if (state.equals("Suspended")
          && (!pendState.equals("Preparing"))
          && !pendState.equals("Prepared")) {
        // A resync invalidates the previous consistency time, so the timestamp is cleared and
        // consistency is reset.
        pairsToResync.add(pair);
        allPairs.add(pair);
        pair.setNewTimestamp("");
        pair.setNewIsConsistent(false);
      } else if (state.equals("Unknown")) {
        trace(this, "start", "Pair in UNKNOWN state");
        pair.setNewMsgID("IWNR2053W", cmdTime);
        allPairs.add(pair);
      } else if (((pair.getIsInHWConsistencyGroup()) && cgName != null)
          || flags.getConsistencyGroupName() == null || (flags.getConsistencyGroupName().length() == 0)
          || (!state.equals("Preparing") && !(state.equals("Defined") && pendState.equals("DUPLEX")))) {
        if (flags.isOptionSet(ContinuousCmdOption.REESTABLISH_PAIRS)) {
          trace(this, "start", "pair " + pair.getSourceID() + " Reestablishing pair with new flags (XD->Synch.)");
          pairsToStart.add(pair);
          allPairs.add(pair);
        } else {
          trace(this, "start(DriverLocal,Collection)",
              "pair " + pair.getSourceID() + " Already started.  State = " + pair.getState() + "  Pending State = "
                  + pair.getPendingState());
          // Do not override an existing HS/HF message
          if (pair.getLastResult() != null && !pair.getLastResult().isSuccessful()
              && !ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pair.getLastResult().getMsgKey())) {
            pair.setNewMsgID("IWNR2011I", cmdTime);
            allPairs.add(pair);
          } 
        } 
      } else {
        trace(this, "start(DriverLocal,Collection)", "pair " + pair.getSourceID()
            + " Already started, but not in HWCG.  State = " + pair.getState() + "  Pending State = "
            + pair.getPendingState());
        pair.setNewMsgID("IWNR2011I", cmdTime);
        additionalPairsToAddToHWCG.add(pair);
        allPairs.add(pair);
      } 
    } 
    if (flags.isUseConsistencyGroup()) {
      Log.debug(this, "start", "doing start with HW consistency group.");
      // A CG is created only when the driver has no stored CG name. An existing name is reused
      // without any hardware call.
      if (cgName == null || cgName.length() == 0) {
        String hwCGErrorMsg = null;
        CommandResult result = null;
        try {
          result = hwManageSessionCmd(0, flags
              .getConsistencyGroupName());
          trace(this, "start", result.toString());
        } catch (HWException hwe) {
          Log.exception(this, "start", hwe);
          hwCGErrorMsg = "IWNR2103E";
        } 
        String hexStrCode = null;
        String byteNine = null;
        if (result != null && (result.getResultType() != 0)) {
          byte[] sense = result.getByteArrayReturnInfo();
          if (sense != null) {
            String completeSenseStr = ByteArrayConverter.buildSenseDataString(sense);
            Log.debug(this, "start", "Sense data was returned for this pair." + completeSenseStr);
            try {
              ControlUnitSense sd = new ControlUnitSense(sense);
              int code = sd.getReasonCode();
              hexStrCode = Integer.toHexString(code);
              byteNine = SenseHelper.getHexStrByteNineOrNull(sd);
              // The reason code is zero-filled to four hex digits, so a code of 0xfc9 becomes
              // "fc9" and then "0fc9", which is the form compared just below.
              hexStrCode = StateMonitor.zeroFillString(hexStrCode, 4);
            } catch (UnknownSenseFormatException e) {
              trace(this, "start", "UnknownSenseFormatException occurred.");
              // If the sense format is not recognised, the whole sense string stands in for the
              // code. An IllegalArgumentException falls back to the return code parsed from that
              // string.
              hexStrCode = completeSenseStr;
            } catch (IllegalArgumentException iae) {
              hexStrCode = SenseHelper.getReturnCode(completeSenseStr);
            } 
          } 
          // A 0fc9 code is not an error by itself. With a shared master config it is accepted
          // outright. Otherwise the query decides: any member volume not in this session gives
          // IWNR2327E, and no member information gives IWNR2326E. If every member belongs to this
          // session, there is no error and the CG name is saved.
          if (hexStrCode != null && hexStrCode.equals("0fc9")) {
            if (!isMasterConfigShared()) {
              trace(this, "start",
                  "The hardware subordinate session already exists or we've reached the max sessions. Doing queryasyncsessionsanddevices.");
              QueryXDCSessionsAndDevicesResult.VolumeMemberInformation[] vmi = hwQueryAsyncSessionsAndDevices(flags
                  .getConsistencyGroupName());
              if (vmi != null) { // query returned some info
                for (int i = 0; i < vmi.length; i++) {
                  int lss = vmi[i].getDeviceNumberLSS();
                  int cca = vmi[i].getDeviceNumberDevice();
                  // Member volumes are looked up as source volumes on sourceBox, by LSS and device
                  // number.
                  ESSVolumeIdentification essVolID = new ESSVolumeIdentification(sourceBox, lss, cca);
                  String srcID = essVolID.getElementID();
                  PairLocal p = Repository.pair.findPairBySourceAndSequence(srcID, sessionName, sequenceName);
                  if (p == null) {
                    trace(
                        this,
                        "start",
                        "One of the pairs returned in the Query is NOT in our session: CCA = "
                            + cca);
                    hwCGErrorMsg = "IWNR2327E";
                    additionalMsgs.add(new CmdResult(result.getMsgKey(), result.getInserts()));
                    break;
                  }//if we didn't find pair in our session
                }//loop through all volume member information and verify we are the ones in the session
              }//if query returned some info
              else {// query returned no info
                /*
                 * query returned no information because there is max amount of
                 * hardware sessions on the LSS
                 */
                trace(this, "start",
                    "The Ofc9 return code must be due to meeting the max number of hardware sessions on the LSS because query to the hardware returned no information about the hardware session.");
                hwCGErrorMsg = "IWNR2326E";
                additionalMsgs.add(new CmdResult(result.getMsgKey(), result.getInserts()));
              }
            }//if isMasterConfigShared
            else {
              trace(
                  this,
                  "start",
                  "LSS session was already open but Master Config is shared so skip query checks");
            }
          }//if return code is 0fc9
          else {
            // Message choice: with no decoded code the hardware's own key is used; with a byte
            // nine IWNR2114E is used; otherwise IWNR2108E is used.
            if (hexStrCode == null) hwCGErrorMsg = result.getMsgKey();
            else if (byteNine != null) hwCGErrorMsg = "IWNR2114E";
            else hwCGErrorMsg = "IWNR2108E";
            additionalMsgs.add(new CmdResult(result.getMsgKey(), result.getInserts()));
          }
        } //if result not success
        // On a CG error every collected pair gets the error and is written to the DB. The method
        // returns before any pair command is sent and before the CG name is stored.
        if (hwCGErrorMsg != null) {/* An error occurred */
          trace(this, "start", 
            "Could not continue the start command because there was an error with the CGGroup: " 
              + hwCGErrorMsg);
          for (PairExtended pEx : allPairs) {
            // The message inserts follow the same split as the message choice. On the 0fc9 path
            // the hex code is set, so it is inserted too.
            if (hexStrCode == null) pEx.setNewMsgID(hwCGErrorMsg, cmdTime);
            else if (byteNine != null) pEx.setNewMsgIDWithHWReturnCode(hwCGErrorMsg, cmdTime, hexStrCode, byteNine);
            else pEx.setNewMsgIDWithHWReturnCode(hwCGErrorMsg, cmdTime, hexStrCode);
          } // for each pair
          updatePairsInDB(allPairs);
          CmdResult[] results = ResultPackage.cmdExit(allPairs, false, additionalMsgs, cmdTime);
          exit(this, "start - error with HW CG create");
          return results;
        }
        // CG created successfully
        setHWCGName(flags.getConsistencyGroupName());
      } // if no hwcgname
      processStart(sequenceDirection, pairsToStart, pairsToResync, pairsInTgtAvailable, flags, cmdTime, additionalMsgs);
      // start the pairs...set messageState.
      // loop through all pairs to determine which need to be added to HWCG
      ArrayList<PairExtended> allPairsToAddToHWCG = new ArrayList<PairExtended>();
      // Pairs to start are added to the HW CG even when DO_NOT_ADD_TO_GROUP is set. Target
      // Available and resynced pairs respect that option. The additional pairs are added without
      // any success check.
      for (PairExtended thePair : pairsToStart) {
        trace(this, "start", "pair " + thePair.getCopysetID()
            + " getIsInHWConsistencyGroup: " + thePair.getIsInHWConsistencyGroup()
            + " isNewMsgIDSuccess: " + thePair.isNewMsgIDSuccess() + " msgID: " + thePair.getNewMsgID());
        if (!thePair.getIsInHWConsistencyGroup() && thePair.isNewMsgIDSuccess())
          allPairsToAddToHWCG.add(thePair);
      } 
      for (PairExtended thePair : pairsInTgtAvailable) {
        if (!thePair.getIsInHWConsistencyGroup() && thePair.isNewMsgIDSuccess()
            && !flags.isOptionSet(ContinuousCmdOption.DO_NOT_ADD_TO_GROUP))
          allPairsToAddToHWCG.add(thePair);
      } 
      for (PairExtended thePair : pairsToResync) {
        if (!thePair.getIsInHWConsistencyGroup() && thePair.isNewMsgIDSuccess()
            && !flags.isOptionSet(ContinuousCmdOption.DO_NOT_ADD_TO_GROUP))
          allPairsToAddToHWCG.add(thePair);
      } 
      allPairsToAddToHWCG.addAll(additionalPairsToAddToHWCG);
      // now we have the list of pairs we can add to the HWCG
      if (allPairsToAddToHWCG.size() > 0) {
        // Only pairs whose copyset has a pair in Target Available in the named sequence are kept
        // for the CG add.
        if (flags.isOptionSet(ContinuousCmdOption.SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST)) {
          trace(this, "start", "SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST flag is set.");
          String seqToQuery = flags.getOptionParameter(ContinuousCmdOption.SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST);
          trace(this, "start", "seqToQuery = " + seqToQuery);
          String[] currentCSIDs = getCopySetIDsFromPairs(allPairsToAddToHWCG);

          Set<String> peerIDs = Repository.pair.findCopysetIDsForPairsBySequenceAndState(
              sessionName, seqToQuery, currentCSIDs, "Target Available");

          trace(this, "start",
            "There were " + allPairsToAddToHWCG.size() + " possible pairs to add to Hardware CG;  There are "
                + peerIDs.size() + " that appear to be in Target Available.");
          Iterator<PairExtended> iter = allPairsToAddToHWCG.iterator();
          while (iter.hasNext()) {
            PairExtended p = iter.next();
            if (peerIDs.contains(p.getCopysetID()) == false) {
              iter.remove();
            } // remove this pair from the allPairsToAddToHWCG
          } // end loop thru allPairsToAddToHWCG collection
        }//if SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST flag set
        if (!allPairsToAddToHWCG.isEmpty()) {
          try {
            // A failed CG add is only logged. Pair states and returned results do not reflect it.
            CmdResult cr = manageSessionMemberCmd(0, allPairsToAddToHWCG,
                false, sequenceDirection);
            if (!cr.isSuccessful()) Log.message(this, "start", cr);
            // NOT setting any state information in the pairs as a result here
          } catch (HWException hwe) {
            Log.exception(this, "start", hwe);
          } 
        }//if allPairsToAddToHWCG is not empty
      } // if we have some pairs to add to the HWCG
    } // if adding pairs to a hwcg
    else {
      // Heartbeat is started only on this path. It needs at least one established pair, a
      // non-extended-distance command, the heartbeat property on, and DISABLE_HEARTBEAT unset.
      boolean oneEstPair = processStart(sequenceDirection, pairsToStart, pairsToResync, pairsInTgtAvailable, flags, cmdTime, additionalMsgs);
      //for extended distance pairs, we do not want to turn on heartbeat 
      if (oneEstPair) { //if at least 1 pair got established, start heartbeat
        if(!flags.isOptionSet(ContinuousCmdOption.EXTENDED_DISTANCE) && isHeartbeatPropOn() 
            && !flags.isOptionSet(ContinuousCmdOption.DISABLE_HEARTBEAT)) {
        CmdResult r = hwStartHeartbeat(sequenceDirection);
        if (r != null) {
          // A failed heartbeat adds IWNR1207E plus the hardware sub-results. When there are no
          // sub-results, the result itself is added.
          if (r.getResultType() != 0) additionalMsgs.add(new CmdResult("IWNR1207E", new String[0]));
          if (r instanceof CommandResult) {
            CommandResult hwResult = (CommandResult) r;
            if ((hwResult.getTheResults() != null) && (hwResult.getTheResults().length > 0)) {
              for (int i = 0; i < hwResult.getTheResults().length; i++) {
                additionalMsgs.add(hwResult.getTheResults()[i]);
              } // loop thru hw results and add to additionalMsgs collection
            } //if theResults inside CmdResult is set
            else additionalMsgs.add(r);
          } // if CmdResult is a HWManage CommandResult
          else additionalMsgs.add(r);
        } // if r != null
      }
      }
    } //if not using consistency group
    // This runs for both paths. Heartbeat is stopped only when the command is extended distance
    // and this driver turned heartbeat on.
    if ( heartbeatShouldBeDisabled(flags))
    {
      CmdResult r = hwStopHeartbeat(sequenceDirection);
      additionalMsgs = addResultsToCollection(r, additionalMsgs);
    }
    // Only pairs in allPairs are saved and reported.
    updatePairsInDB(allPairs);
    CmdResult[] results = ResultPackage.cmdExit(allPairs, false, additionalMsgs, cmdTime);
    exit(this, "start(*)");
    return results;
  }
  
  /**
   * Get all the pairs for this driver which have the specified PairState.
   */
  protected Collection<PairLocal> getPairsWithSpecifiedState(String state) {
    return Repository.pair.findPairsByDriverAndState(sessionName, driverName, state, sequenceName);
  }
  
  /**
   * True only for an extended-distance command while this driver has heartbeat on.
   */
  private boolean heartbeatShouldBeDisabled(CmdFlags flags) {
    return flags.isOptionSet(ContinuousCmdOption.EXTENDED_DISTANCE) && isHeartbeatOnForDriver;
  }
  
  /**
   * A null result leaves the collection unchanged. Otherwise the result itself and each non-null
   * sub-result are added to the same collection, which is returned.
   */
  private Collection<CmdResult> addResultsToCollection(CmdResult result, Collection<CmdResult> messages) {
    if (result == null) return messages; 
    messages.add(result);
    if ((result instanceof CommandResult)) {
      CommandResult hwResult = (CommandResult) result;
      if (hwResult.getTheResults() != null) {
        CommandResult[] resultsArr = hwResult.getTheResults();
        for (CommandResult subResult : resultsArr) {
          if (subResult != null) messages.add(subResult);
        }
      }
    } // if result is a HWManage CommandResult
    return messages;
  } //addResultsToCollection
  
  /** 
   * gets array of copysetIDs from the PairExtended objects passed in
   * @param pairs The PairExtended objects to get the copysetIDs from
   * @return Array of Strings with each copysetID from the PairExtended objects passed in
   */
  private String[] getCopySetIDsFromPairs(Collection<PairExtended> pairs) {
    // The IDs keep the iteration order of the given collection.
    String[] copysetIDs = new String[pairs.size()];
    PairLocal[] pArray = new PairLocal[pairs.size()]; 
    pArray = pairs.toArray(pArray);
    for (int i=0; i < pArray.length; i++)
      copysetIDs[i] = pArray[i].getCopysetID();
    return copysetIDs;
  }//getCopySetIDsFromPairs
  
  protected String getHWCGName() {
    return Repository.driver.findDriverHWCGName(driverName, sessionName, sequenceName);
  } // getHWCGName
  
  /**
   * A true direction sends from source to target; false swaps the two sides. Returns null on
   * success, including a null hardware result; returns the hardware result when its type is
   * nonzero; returns IWNR2103E on any exception. The driver flag changes only on success.
   */
  private CmdResult hwStartHeartbeat(boolean direction) {
    String sBox;
    int sSSID;
    int sLSS;
    String tBox;
    int tSSID;
    int tLSS;
    if (direction) {
      sBox = sourceBox;
      sSSID = sourceSSID;
      sLSS = sourceLSS;
      tBox = targetBox;
      tSSID = targetSSID;
      tLSS = targetLSS;
    }
    else {
      sBox = targetBox;
      sSSID = targetSSID;
      sLSS = targetLSS;
      tBox = sourceBox;
      tSSID = sourceSSID;
      tLSS = sourceLSS;
    }
    ESSMgrInterface proxy = hwGetProxy();
    FreezeThawFlags ftFlags = new FreezeThawFlags(1);
    CommandResult hwResult = null;
    try {
      trace(
          this,
          "hwStartHeartbeat",
          "Sending Heartbeat command with the following parameters:",
          new String[] { "Source box:        " + sBox,
              "Source LSS:\t\t0x" + Integer.toHexString(sLSS),
              "Target box:        " + tBox,
              "Target LSS:\t\t0x" + Integer.toHexString(tLSS), "Flags:             " + ftFlags });
      hwResult = proxy.startFreezeHeartbeat(ftFlags, sessionName, sBox, sLSS, sSSID, tBox, tLSS, tSSID);
      if (hwResult == null) trace(this, "hwStartHeartbeat", "Command result: was null");
      else trace(this, "hwStartHeartbeat", "Command result: " + hwResult.getMsgKey());
    } catch (Exception e) {
      Log.exception(this, "hwStartHeartbeat", e);
      return new CmdResult("IWNR2103E", (String[])null);
    }//catch
    if ((hwResult != null) && (hwResult.getResultType() != 0)) return hwResult;
    setIsHeartbeatOnForDriver(true);
    return null;
  } // hwStartHeartbeat

  /**
   * Uses the same side swap as the start method, but no SSIDs are sent. Returns null on success,
   * the hardware result on a nonzero type, or IWNR2103E on any exception.
   */
  private CmdResult hwStopHeartbeat(boolean direction) {
    String sBox;
    int sLSS;
    String tBox;
    int tLSS;
    if (direction) {
      sBox = sourceBox;
      sLSS = sourceLSS;
      tBox = targetBox;
      tLSS = targetLSS;
    } else {
      sBox = targetBox;
      sLSS = targetLSS;
      tBox = sourceBox;
      tLSS = sourceLSS;
    }
    ESSMgrInterface proxy = hwGetProxy();
    FreezeThawFlags ftFlags = new FreezeThawFlags(1);
    CommandResult hwResult = null;
    try {
      trace(this, "hwStopHeartbeat", "Sending Heartbeat command with the following parameters:",
          new String[] { "Source box:        " + sBox,
              "Source LSS:\t\t0x" + Integer.toHexString(sLSS),
              "Target box:        " + tBox,
              "Target LSS:\t\t0x" + Integer.toHexString(tLSS), "Flags:             " + ftFlags });
      hwResult = proxy.stopFreezeHeartbeat(sessionName, sBox, sLSS, tBox, tLSS);
      if (hwResult == null) trace(this, "hwStopHeartbeat", "Command result: was null");
      else trace(this, "hwStopHeartbeat", "Command result: " + hwResult.getMsgKey());
    } catch (Exception e) {
      Log.exception(this, "hwStopHeartbeat", e);
      return new CmdResult("IWNR2103E", (String[]) null);
    }//catch
    if ((hwResult != null) && (hwResult.getResultType() != 0)) return hwResult;
    setIsHeartbeatOnForDriver(false);
    return null;
  }//stopHeartbeat


	private boolean processStart(boolean sequenceDirection,
			Collection<PairExtended> pairsToStart,
			Collection<PairExtended> pairsToResync,
			Collection<PairExtended> pairsInTgtAvailable,
			CmdFlags flags, Date cmdTime,
			Collection<CmdResult> additionalMsgs) throws ControlException
	{

		final String METHOD = "processStart";
		entry(this, METHOD);


		Sequence seq = getStateMgr().getCopyRules().getSequence(sequenceName);
		String seqJob = seq.getSequenceJob();
		// The master job key follows getSequenceDirection(), not the sequenceDirection argument.
		String masterSequenceJob = "GM_MASTER_RELATIONSHIP";	//This job is on the master side
		if (!getSequenceDirection())
			masterSequenceJob = "GM_MASTER_REVERSE_RELATIONSHIP";

		if ("GM_XD_RELATIONSHIP".equals(seqJob) ||
				"GM_XD_IR_RELATIONSHIP".equals(seqJob))
		{
			//This is XD, so need to cleanup GM failures on master

			//Get master sequence.....
			String masterSeq = seq.relatedSequences.get(masterSequenceJob);
			if (masterSeq != null)
			{
				Collection<DriverLocal> masterDrivers = Repository.driver.findDriversBySequence(masterSeq, sessionName);

				for (DriverLocal masterDriver : masterDrivers)
				{
					DriverControl dc = masterDriver.getCgInfo();

					if (dc instanceof ESSGMDriver)
					{
						ESSGMDriver essgmdriver = (ESSGMDriver)dc;
						// Cleanup on the master drivers runs before the empty check below, so it
						// happens even when this driver has no pairs to start, and each changed
						// driver is saved straight away.
						ProcessorHelper.mergeResults(essgmdriver.cleanupGMFailures(RMUtil.getFormattedDate(cmdTime)), additionalMsgs);
						SessionMgr.saveDriver(masterDriver, dc);
					}
				}
			}

		}


		// Returning false here skips the thaw and all path and pair commands.
		if (pairsToStart.isEmpty() && pairsToResync.isEmpty() &&
				pairsInTgtAvailable.isEmpty())
		{

			exit(this, METHOD, "No pairs to start or restart.");
			return false;
		}

		String strTime = RMUtil.getFormattedDate(cmdTime);

		boolean didOnePairEstablish = false;

		thaw(ContinuousCmdOption.getCmdFlagsForInternalThawOnStart(), strTime);





		// A path failure does not stop the start. A PathException is reported in the results, any
		// other exception is only logged, and the pair commands are still sent.
		try
		{
			//If reestablish is true, this will reestablish all the paths even if there is a
			//Path with None state.
			administerPath(sequenceDirection, flags, true);
		}
		catch(PathException pe)
		{
			trace(this, METHOD, "adding PathException message to results.");
			additionalMsgs.add(pe.getCmdResult());
		}
		catch(Exception hwe)
		{
			//Problem with path...write to log.
			Log.exception(this, METHOD, hwe);
		}

		didOnePairEstablish = processStartNoPaths(sequenceDirection, pairsToStart,
				pairsToResync, pairsInTgtAvailable, flags, cmdTime, additionalMsgs);

		exit(this, METHOD, didOnePairEstablish);
		return didOnePairEstablish;
	}

	private boolean processStartNoPaths(boolean sequenceDirection,
				Collection<PairExtended> pairsToStart,
				Collection<PairExtended> pairsToResync,
				Collection<PairExtended> pairsInTgtAvailable,
				CmdFlags flags, Date cmdTime,
				Collection<CmdResult> additionalMsgs) throws ControlException
	{
		final String METHOD = "processStartNoPaths";
		entry(this, METHOD);

		boolean didOnePairEstablish = false;
		String strTime = RMUtil.getFormattedDate(cmdTime);


		// This collects only pairs whose establish succeeded in any of the three groups, for the
		// characteristics command at the end. The size is an initial capacity and can grow when
		// 0f12 resync pairs are added.
		ArrayList<PairExtended> establishedPairs =
				new ArrayList<PairExtended>(pairsToStart.size() +
						pairsToResync.size() + pairsInTgtAvailable.size());

		if (!pairsToStart.isEmpty())
		{
			didOnePairEstablish = startNormalPairs(sequenceDirection,
					pairsToStart, strTime, flags);

			for(PairExtended pTemp : pairsToStart)
			{
				if (pTemp.isNewMsgIDSuccess())
					establishedPairs.add(pTemp);
			}
		}

		if (!pairsToResync.isEmpty())
		{
			//Set full copy bit to false...these pairs are ready to be resynced.
			PPRCFlags hwFlags = buildHWFlags(2, flags);

			//resync
			copyCmd(sequenceDirection, pairsToResync, "DUPLEX", hwFlags,
					"IWNR2011I", RMUtil.getFormattedDate(cmdTime));

			ArrayList<PairExtended> f11Pairs =
					new ArrayList<PairExtended>(pairsToResync.size());

			ArrayList<PairExtended> f11termPairs =
					new ArrayList<PairExtended>(pairsToResync.size());

			// Each resync pair lands in at most one group: established, 0f11 for full copy, or
			// 0f12 for target available. Pairs with any other code are dropped.
			for(PairExtended pTemp : pairsToResync)
			{
				if (pTemp.isNewMsgIDSuccess())
				{
					establishedPairs.add(pTemp);

					didOnePairEstablish = true;
					pTemp.setNewIsShadowing(true);
					pTemp.setNewIsNew(false);
					pTemp.setNewState("Preparing");
					pTemp.setNewDirection(sequenceDirection);
				}
				else if ("0f11".equalsIgnoreCase(pTemp.getHWReturnCode()))
				{
					f11Pairs.add(pTemp);
					// f11termPairs is always a subset of f11Pairs.
					if (pTemp.getDirection() != sequenceDirection)
						f11termPairs.add(pTemp);
				}
				else if ("0f12".equalsIgnoreCase(pTemp.getHWReturnCode()))
				{
					// Resync pairs that return 0f12 are appended to the caller's target-available
					// collection, which is why that collection is handled only after the resync
					// step.
					pairsInTgtAvailable.add(pTemp);
				}


			}

			if (!f11Pairs.isEmpty())
			{
				trace(this, METHOD, "There are pairs that got 0x0f11, going to issue full copy establish.");

				if (!f11termPairs.isEmpty())
				{
					trace(this, METHOD, "First...there were pairs that have a different direction than the sequence direction...terminate them");

					// Only pairs running opposite to the sequence are terminated, so the terminate
					// is issued in the reverse direction before the full copy establish below.
					terminateBasic(!sequenceDirection, f11termPairs, "IWNR2013I", RMUtil.getFormattedDate(cmdTime), null);
				}


				if (assimilatePairs(f11Pairs, sequenceDirection, cmdTime, flags, "IWNR2011I"))
				{
					//Some pairs may have been assimilated; only the
					//others still need the full copy establish.
					trace(this, METHOD, "Checking to see if the 0f11 pairs were resumed manually ...");


					// The copy is needed because f11Pairs is cleared and refilled from it; when
					// assimilation returns false, every 0f11 pair goes to the full copy establish
					// unchanged.
					ArrayList<PairExtended> attemptedAssimilationPairs = new ArrayList<PairExtended>(f11Pairs.size());
					attemptedAssimilationPairs.addAll(f11Pairs);

					f11Pairs.clear();

					for(PairExtended pair : attemptedAssimilationPairs)
					{
						//An assimilated pair carries the success message id
						if (!"IWNR2011I".equals(pair.getMostRecentMsgID()))
							f11Pairs.add(pair);
					}

					trace(this, METHOD, "Now have " + f11Pairs.size() + " 0x0f11 pairs to handle.");

				}

				if (!f11Pairs.isEmpty())
				{
					//full copy establish
					trace(this, "processStart", "Issuing the establish with full copy...");
					PPRCFlags hwFlagsFullCPY = buildHWFlags(1, flags);

					copyCmd(sequenceDirection, f11Pairs, "DUPLEX", hwFlagsFullCPY,
							"IWNR2011I", RMUtil.getFormattedDate(cmdTime));

					for(PairExtended pTemp : f11Pairs)
					{
						if (pTemp.isNewMsgIDSuccess())
						{
							establishedPairs.add(pTemp);

							didOnePairEstablish = true;
							pTemp.setNewIsShadowing(true);
							pTemp.setNewIsNew(false);
							pTemp.setNewState("Preparing");
							pTemp.setNewDirection(sequenceDirection);
						}
					}
				}
			}
		}

		// This must stay after the resync block so that 0f12 pairs added there are started here
		// too.
		if (!pairsInTgtAvailable.isEmpty())
		{
			if (startTargetAvailablePairs(sequenceDirection,
					pairsInTgtAvailable, strTime, flags))
			{
				didOnePairEstablish = true;
			}

			for(PairExtended pTemp : pairsInTgtAvailable)
			{
				if (pTemp.isNewMsgIDSuccess())
					establishedPairs.add(pTemp);
			}
		}


		PPRCSetCharacteristicsFlags rpfc = new PPRCSetCharacteristicsFlags();
		rpfc.addOption(10);


		// This is called even when no pair was established, with an empty list.
		setRPFCCharacteristicCmd(sequenceDirection, establishedPairs, strTime, rpfc);


		exit(this, METHOD, didOnePairEstablish);
		return didOnePairEstablish;
	}

	//Determine box type by looking at source or target box
	private String getBoxTypeCommandWillBeIssuedTo(boolean sequenceDirection) {
		entry(this, "getBoxTypeCommandWillBeIssuedTo", "seqDir: " + sequenceDirection);

	    String boxType = "";
		String boxName = null;
		if(sequenceDirection == false)
	      boxName = targetBox;
		else
		  boxName = sourceBox;

	    // A null box name or one with no token ends up in the catch, and the method then returns
	    // "". A name such as "A.B" gives "A".
	    try {
	      StringTokenizer st = new StringTokenizer(boxName, ".");
	      boxType = st.nextToken();
	    } catch(Exception e) {
	    	Log.exception(this, "exception", e);
	    }

	    exit(this, "getBoxTypeCommandWillBeIssuedTo", "boxType: " + boxType);
		return boxType;
	}

	/**
	 * Sends the establish command for the given pairs to the hardware and
	 * handles pairs that are already in a hardware relationship or that
	 * could not be started with incremental resync.
	 *
	 * @return true if at least one pair was established
	 * @throws ControlException
	 */
	private boolean startNormalPairs(boolean sequenceDirection,
			Collection<PairExtended> pairsToStart, String strTime, CmdFlags flags)
			throws ControlException
	{


		final String METHOD = "startNormalPairs";
		entry(this, METHOD);

		boolean didOnePairEstablish = false;


		PPRCFlags hwFlags;


		//Pairs in an existing hardware relationship are only
		//assimilated when this flag is not set.
		boolean assimilatePairs = true;
		if (flags.isOptionSet(ContinuousCmdOption.DO_NOT_ASSIMILATE_PAIRS))
		{
			assimilatePairs = false;
		}

		trace(this, METHOD, "assimilatePairs: " + assimilatePairs);


		if(flags.isOptionSet(
				ContinuousCmdOption.SEQUENCE_X_DETERMINES_FULLCOPY))
		{
			//Pairs whose copy set is Defined in the queried sequence are
			//started without copy, all others with full copy.

			trace(this, METHOD, "SEQUENCE_X_DETERMINES_FULLCOPY flag is set.");

			String sequenceToQuery =
				flags.getOptionParameter(
						ContinuousCmdOption.SEQUENCE_X_DETERMINES_FULLCOPY);

			trace(this, METHOD, "Sequence " + sequenceToQuery +
					" will determine full copy/no copy");


			String[] copysetIDs = getCopySetIDsFromPairs(pairsToStart);


			PairExtended[] pExToStartArray = new PairExtended[pairsToStart.size()];
			pExToStartArray =  pairsToStart.toArray(pExToStartArray);


			Set<String> otherSeqDefCpSetIDs =
				Repository.pair.findCopysetIDsForPairsBySequenceAndState(sessionName,
						sequenceToQuery, copysetIDs, "Defined");

			Collection<PairExtended> no_copy_pairs =
				new ArrayList<PairExtended>(otherSeqDefCpSetIDs.size());


			Collection<PairExtended> full_copy_pairs =
				new ArrayList<PairExtended>(pairsToStart.size());


			for(int i=0; i < pExToStartArray.length; i++)
			{
				// Copy sets that are Defined in the queried sequence are started without copy. All
				// other pairs, including those whose copy set is missing from the query result,
				// get a full copy.
				if(otherSeqDefCpSetIDs.contains(pExToStartArray[i].getCopysetID()))
				{
					no_copy_pairs.add(pExToStartArray[i]);
				}
				else
				{
					//full copy
					full_copy_pairs.add(pExToStartArray[i]);
				}
			}


			if(!no_copy_pairs.isEmpty())
			{
				trace(this, METHOD, "calling copyCmd for no_copy pairs");
				hwFlags = buildHWFlags(1, flags);


				if(hwFlags.hasOption(7))
				{
					//Replace the full copy option with the no copy option.
					hwFlags.removeOption(7);
					hwFlags.addOption(6);
				}


				copyCmd(sequenceDirection, no_copy_pairs, "DUPLEX", hwFlags,
						"IWNR2011I", strTime);
			}



			if(!full_copy_pairs.isEmpty())
			{
				trace(this, METHOD, "calling copyCmd for full_copy pairs");
				hwFlags = buildHWFlags(1, flags);

				if(hwFlags.hasOption(47))
				{
					//Drop the forced failback option for a full copy.
					hwFlags.removeOption(47);

				}

				//Disable NOCOPY bit and enable full copy
				hwFlags.removeOption(6);
				hwFlags.addOption(7);

				copyCmd(sequenceDirection, full_copy_pairs, "DUPLEX", hwFlags,
						"IWNR2011I", strTime);
			}
		}
		else
		{

			hwFlags = buildHWFlags(1, flags);

			//When the hardware cannot force a failback and a forced
			//failback or IR option is set, drop them and do a full copy.
			if(!hardwareSupportsForceFailover() &&
					(hwFlags.hasOption(47) ||
							hwFlags.hasOption(46) ||
							hwFlags.hasOption(45) ||
							hwFlags.hasOption(44)))
			{

				trace(this, METHOD, "box is 2105 and forced failback or IR option is set...remove and issue full copy instead");

				if(hwFlags.hasOption(47))
					hwFlags.removeOption(47);

				if(hwFlags.hasOption(8))
					hwFlags.removeOption(8);

				if(hwFlags.hasOption(46))
					hwFlags.removeOption(46);

				//Add Full copy option
				hwFlags.addOption(7);


				// This changes the caller's flags object, unlike the clones made further down, so
				// the option stays set for the later steps that read the same flags.
				flags.addCmdOption(ContinuousCmdOption.FORCE_TERM_F12_PAIRS);
			}
			else if (hwFlags.hasOption(47))
			{
				//Drop the forced failback options and do a full copy.
				hwFlags.removeOption(47);
				hwFlags.removeOption(46);
				hwFlags.removeOption(8);
				hwFlags.addOption(7);
			}


			trace(this, METHOD, "calling default copyCmd");
			copyCmd(sequenceDirection, pairsToStart, "DUPLEX", hwFlags,
					"IWNR2011I", strTime);
		}

		String associatedInactiveSequence = associatedInactiveSequence(sequenceDirection);

		//After all that, we should still assimilate pairs if user used start or
		//if user doesnt care.
		ArrayList<PairExtended> pairsInExistingHWRel =
			new ArrayList<PairExtended>(pairsToStart.size());


		ArrayList<PairExtended> pairsWithoutIREnabled =
			new ArrayList<PairExtended>(pairsToStart.size());


		for(PairExtended pTemp : pairsToStart)
		{
			if(pTemp.isNewMsgIDSuccess())
			{
				didOnePairEstablish = true;
				pTemp.setNewIsShadowing(true);
				// A pair that was already Prepared keeps that state, and only its shadowing flag
				// and direction are updated.
				if (!"Prepared".equals(pTemp.getState()))
				{
					pTemp.setNewState("Preparing");
				}
				pTemp.setNewDirection(sequenceDirection);

				//A pair in the Preparing or Prepared state needs no
				//out of sync count added
				if (!"Preparing".equals(pTemp.getState()) &&
						!"Prepared".equals(pTemp.getState()))
				{

					PairLocal pl = Repository.pair.findPair(pTemp.getSourceID(),
							pTemp.getTargetID(),
							pTemp.getSessionName());

					//Assume that the pair has full resync.
					pl.addOutOfSyncCount(
							CapacityTools.getTracks(pl.getSourceSize()),
							System.currentTimeMillis());
				}


				turnOnCheckForMultiTargetFailoverForAssociatedPair(pTemp, associatedInactiveSequence);
			}
			else if("0f12".equalsIgnoreCase(pTemp.getHWReturnCode()) && assimilatePairs)
			{
				pairsInExistingHWRel.add(pTemp);
			}
			else if("0f71".equalsIgnoreCase(pTemp.getHWReturnCode()))
			{
				pairsWithoutIREnabled.add(pTemp);
			}
			else
			{
				trace(this, METHOD, "newMsgIDSuccess?: " +
						pTemp.isNewMsgIDSuccess() +
						" hwReturnCode: " + pTemp.getHWReturnCode());
			}
		}

		if (!pairsWithoutIREnabled.isEmpty())
		{
			trace(this, METHOD, "Some pairs received 0f71 so "
					+ "reestablish with full copy and no IR bit");

			// The clone keeps incremental resync and resync on the caller's flags. Only the
			// restart of the 0f71 pairs runs with full copy.
			CmdFlags noIRFlags = flags.clone();
			noIRFlags.removeCmdOption(ContinuousCmdOption.INCREMENTAL_RESYNC);
			noIRFlags.removeCmdOption(ContinuousCmdOption.RESYNC);
			noIRFlags.addCmdOption(ContinuousCmdOption.FULL_COPY);


			if (terminateAndRestartNormalPair(sequenceDirection,
					pairsWithoutIREnabled, noIRFlags, strTime))
			{
				didOnePairEstablish = true;
			}
		}


		if (!pairsInExistingHWRel.isEmpty())
		{
			Log.debug(this, METHOD, "Some pairs are in existing relationships.");

			Collection<PairExtended> notFailedOverPairs = new ArrayList<PairExtended>();

			for(PairExtended p : pairsInExistingHWRel)
			{
				PairLocal pl = Repository.pair.findPair(p.getSourceID(),
						p.getTargetID(),
						p.getSessionName());

				CmdResult result = pl.getLastResult();

				// A pair with no last result gets an empty id, which never matches, so it stays in
				// the assimilation list.
				String msgId = result==null?"":result.getMsgKey();

				if ("IWNR2091E".equals(msgId) ||
						"IWNR2092W".equals(msgId))
				{
					notFailedOverPairs.add(p);
				}
			}

			if (!notFailedOverPairs.isEmpty())
			{
				trace(this, METHOD, "Have " + notFailedOverPairs.size() +
						" pairs have the not failed over message");

				CmdFlags forceFlags = flags.clone();
				forceFlags.addCmdOption(ContinuousCmdOption.FORCE_TERM_F12_PAIRS);

				// Removing these first means the not-failed-over pairs are terminated and
				// restarted, never assimilated as well.
				pairsInExistingHWRel.removeAll(notFailedOverPairs);

				if (terminateAndRestartNormalPair(sequenceDirection, notFailedOverPairs,
						forceFlags, strTime))
				{
					didOnePairEstablish = true;
				}
			}


			if (!pairsInExistingHWRel.isEmpty())
			{
				// The time travels as a formatted string, so it is parsed back to a Date for
				// assimilation.
				if (assimilatePairs(pairsInExistingHWRel, sequenceDirection,
						RMUtil.parseFormattedDate(strTime),
						flags, "IWNR2011I"))
				{
					didOnePairEstablish = true;
				}
			}
		}

		return didOnePairEstablish;
	}

	private String associatedInactiveSequence(boolean direction)
	{
		final String METHOD = "associatedInactiveSequence";
		entry(this, METHOD);


		String associatedSequence = getStateMgr().getProposedInactiveSequence();


		exit(this, METHOD, associatedSequence);
		return associatedSequence;
	}

	/**
	 * Any failure to read the copy rules counts as not multi-target, so the associated pair is
	 * left unmarked.
	 */
	private boolean isMultiTargetSession()
	{
		try
		{
			return getStateMgr().isMultiTargetRules();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * A pair counts as partly failed over only if its last result carries one of these three
	 * message ids. A pair with no result never does.
	 */
	private boolean isMTPairPartlyFailedOver(PairExtended pair)
	{
		CmdResult result = pair.getLastResult();

		String msgId = result==null?"":result.getMsgKey();

		if ("IWNR2091E".equals(msgId) ||
				"IWNR2092W".equals(msgId) ||
				"IWNR2090E".equals(msgId))
		{
			return true;
		}

		return false;
	}

	private boolean shouldTerminateMTNonFailedOverPairs(CmdFlags flags)
	{
		if (flags.isOptionSet(ContinuousCmdOption.TERM_ONLY_NON_FAILED_OVER_MT_PAIRS))
				return true;

		return false;
	}

	private void turnOnCheckForMultiTargetFailoverForAssociatedPair
			(PairLocal pair, String associatedInactiveSequence)
	{

		final String METHOD = "turnOnCheckForMultiTargetFailoverAssociatedPair";
		boolean debug = false;

		//The session has to be MT.
		if (!isMultiTargetSession())
			return;

		//Otherwise setup the pair in the inactive sequence
		//for multi target failover checking.

		PairLocal associatedPair = findAssociatedPair(pair, associatedInactiveSequence);

		if (associatedPair != null)
		{
			associatedPair.setCheckForMultiTargetFailover(true);
		}
	}

	public CmdResult[] assimilatePairs(CmdFlags flags,
			String timestamp) throws ControlException
	{

		entry(this, "assimilatePairs(CmdFlags, timestamp)");
		Date cmdTime = RMUtil.parseFormattedDate(timestamp);
		boolean sequenceDirection = getSequenceDirection();

		Collection<PairLocal> pairs =
			Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);

		Collection<PairExtended> allPairs = new ArrayList<PairExtended>(pairs.size());

		for(PairLocal pLocal : pairs)
		{
			//Build pair extended
			PairExtended pair = new PairExtended(pLocal);

			// With this option set, Suspended and Target Available pairs are left out, and a trace
			// records each one skipped.
			if (flags.isOptionSet(ContinuousCmdOption.NOT_SUSPENDED_PAIRS))
			{
				if (!"Suspended".equals(pair.getState()) &&
						!"Target Available".equals(pair.getState()))
				{
					allPairs.add(pair);
				}
				else
				{
					trace(this, "assimilatePairs", "pair with source " +
					pair.getSourceID() + " and target " + 
					pair.getTargetID() + " is Suspended or TA so will not assimilate it");
				}
			}
			else
			{
				allPairs.add(pair);
			}
		}


		// Paths are administered only when at least one pair remains to assimilate.
		if (allPairs.size() > 0)
		{
			administerPath(flags, timestamp);
			assimilatePairs(allPairs, sequenceDirection, cmdTime, flags, "IWNR2011I");
			updatePairsInDB(allPairs);
		}

		exit(this, "assimilatePairs(CmdFlags, timestamp)");
		// This always returns an empty array, and outcomes are kept on the pairs written by
		// updatePairsInDB.
		return new CmdResult[0];
	}

	
    /**
     * This <code>assimilatePairs</code> method will attempt to take pairs that already exist at the hardware into the session.
     * <p>
     * The pairs are queried at the source and at the target.
     * <ol>
     * <li>pairs in a "Defined" state at the source can not be assumed (they are force terminated if the force terminate option is set)</li>
     * <li>pairs in a "SUSPENDED" state at the source are handed to <code>assumeSuspendedPairs</code></li>
     * <li>pairs that are not "DUPLEX" or "SYNCHRONIZING" at the source can not be assumed (they are force terminated if the force terminate option is set)</li>
     * <li>pairs that are "DUPLEX" or "SYNCHRONIZING" at the source but do not exist at the target are stopped and then handled as suspended pairs</li>
     * <li>all other pairs are assumed</li>
     * </ol>
     * <p><b>POST-Conditions:</b>
     * <ol>
     * <li>Assumed pairs will have a new state of either "Preparing" or "Prepared"</li>
     * </ol>
     * @see <code>assumeSuspendedPairs</code> for details on processing SUSPENDED pairs that might exist at the hardware already
     */
    private boolean assimilatePairs(Collection<PairExtended> pairsInExistingHWRel, boolean sequenceDirection, Date cmdTime, CmdFlags flags, String successMsg) {
        final String METHOD = "assimilatePairs";
        entry(this,METHOD);

        // build up a collection of pairs that can be assimilated into the continuous solution
        boolean didOnePairEstablish = false;
        // The command time is formatted once and passed as the timestamp to every hardware command
        // below.
        String strTime = RMUtil.getFormattedDate(cmdTime);

        // query the hardware to see what we think we can assume
        Hashtable<PairExtended, Relationship> queryResults = hwQueryPairs(true, sequenceDirection, pairsInExistingHWRel, true);
        Hashtable<PairExtended, Relationship> queryTargetResults = hwQueryPairs(false, sequenceDirection, pairsInExistingHWRel, true);
        
        // This option governs source "Defined" pairs, pairs not DUPLEX or SYNCHRONIZING, and the
        // pairs the suspended step returns for force termination.
        boolean forceTerminatePairs = false;
        if (flags.isOptionSet(ContinuousCmdOption.FORCE_TERM_F12_PAIRS)){
        	trace(this,METHOD,"Force terminate pairs flag was passed in...terminate the pairs if we can not assimilate them");
        	forceTerminatePairs = true;
        }
        ArrayList<PairExtended> pairstoForceTerm = new ArrayList<PairExtended>(pairsInExistingHWRel.size());
        ArrayList<PairExtended> pairstoTurnOnIR = new ArrayList<PairExtended>(pairsInExistingHWRel.size());
        ArrayList<PairExtended> pairstoStop = new ArrayList<PairExtended>(pairsInExistingHWRel.size());
        ArrayList<PairExtended> suspendedPairs = new ArrayList<PairExtended>();
        
        // go through the pairs and see what can be assumed
        for (PairExtended pEx : pairsInExistingHWRel){
        	Relationship rel = queryResults.get(pEx);
        	// A pair without a source result is skipped entirely. It is not force terminated even
        	// if the option is set.
        	if (rel == null){
        		trace(this,METHOD,"No results for this pair "+pEx.getSourceID());
        		continue;
        	}
        	Relationship tgtrel = queryTargetResults.get(pEx);
        	String hwPairState = rel.getPairState();
        	
        	// can not assume it means there are existing relationships....
        	if (hwPairState.equals("Defined")){
            	if (forceTerminatePairs){
            		pairstoForceTerm.add(pEx);
            	}else{
            		trace(this,METHOD,"Cannot assume this pair because it must be in a different relationship. "+pEx.getSourceID());
            	}
            	
        		
        	// can be considered for assimilation	
        	}else if (hwPairState.equals("SUSPENDED")){
            	trace(this,METHOD,"Pair is suspended, will attempt to assimilate suspended pair. "+pEx.getSourceID());
            	suspendedPairs.add(pEx);
            	// The out-of-sync count reported at the source is recorded with the current time
            	// before the suspended pair is processed.
            	PairLocal pl = Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID() , pEx.getSessionName());
				pl.addOutOfSyncCount(rel.getNumberOutOfSync(), System.currentTimeMillis());
            	
        	}else if (!(hwPairState.equals("DUPLEX") || hwPairState.equals("SYNCHRONIZING")) || ((tgtrel != null) && (!"Defined".equals(tgtrel.getPairState())))){
        		// not DUPLEX or SYNCHRONIZING, so the pair can not be assumed
        		if (!(hwPairState.equals("DUPLEX") || hwPairState.equals("SYNCHRONIZING"))){
            		if (forceTerminatePairs){
                		pairstoForceTerm.add(pEx);
                	}else{
                		trace(this, "assumePairs","Cannot assume this pair because its not SYNC or DUP. "+pEx.getSourceID());
                	}
        			
        		// can assume this pair
        		}else {
        			didOnePairEstablish = true;
        			PairLocal pl = Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID() , pEx.getSessionName());
					pl.addOutOfSyncCount(rel.getNumberOutOfSync(), System.currentTimeMillis());

					// Pairs assumed with this option are re-established with incremental resync
					// after all pairs are sorted.
					if (flags.isOptionSet(ContinuousCmdOption.INCREMENTAL_RESYNC_INIT)){
						pairstoTurnOnIR.add(pEx);
					}
					// DUPLEX is assumed as consistent "Prepared". SYNCHRONIZING becomes
					// "Preparing" with a pending state of DUPLEX and is not yet consistent.
					if (hwPairState.equals("DUPLEX")){
						trace(this,METHOD,"This pair is being assumed as Prepared. "+pEx.getSourceID());
						pEx.setNewState("Prepared");
						pEx.setNewPendingState("");
						pEx.setNewDirection(sequenceDirection);
			    		pEx.setNewIsConsistent(true);
			    		pEx.setNewIsShadowing(true);
			    		pEx.setNewIsNew(false);
			    		pEx.setNewMsgID(successMsg, cmdTime);

					}else{
						trace(this,METHOD,"This pair is being assumed as Preparing. "+pEx.getSourceID());
						pEx.setNewState("Preparing");
						pEx.setNewPendingState("DUPLEX");
						pEx.setNewDirection(sequenceDirection);
						pEx.setNewIsConsistent(false);
			    		pEx.setNewIsShadowing(true);
			    		pEx.setNewIsNew(false);
			    		pEx.setNewMsgID(successMsg, cmdTime);
					}
        		}
        		
        	// active at the source but not at the target
        	}else {
        		trace(this,METHOD,"Pair is preparing/prepared at the source but does not appear to exist at the target...so might be failed over");
        		pairstoStop.add(pEx);
        	}
        }
        
        if (!pairstoStop.isEmpty()){
        	trace(this,METHOD,"stop pairs that may be failed over at tgt but still active at source");
        	try {
				stop(pairstoStop, ContinuousCmdOption.getCmdFlagsWithNoOptions(), strTime);
				// Only pairs whose stop succeeded go on as suspended. A pair whose stop failed
				// drops out of assimilation and is not force terminated.
				for(PairExtended pEx:pairstoStop){
					if (pEx.isNewMsgIDSuccess()){
						suspendedPairs.add(pEx);
					}
				}
			} catch (ControlException e) {
				Log.exception(this,METHOD, e);
			}
        }
        
        // process all the suspended pairs...
        ESSSuspendedPairAssimilationResult eSSSuspendedPairAssimilationResult = assumeSuspendedPairs(suspendedPairs, sequenceDirection, flags, cmdTime, queryTargetResults);
        
        // get all the pairs from the suspended jawn that are able to be assumed...
        didOnePairEstablish |= eSSSuspendedPairAssimilationResult.didOnePairEstablish();
        pairstoTurnOnIR.addAll(eSSSuspendedPairAssimilationResult.getPairsForIncrementalResync());
        // Force terminate candidates from the suspended step are taken only when the option is
        // set.
        if (forceTerminatePairs){
        	pairstoForceTerm.addAll(eSSSuspendedPairAssimilationResult.getPairsToForceTerminate());
        }
        
        // re-establish the assimilated pairs with incremental resync...
        if (!pairstoTurnOnIR.isEmpty()) {
        	trace(this,METHOD,"some pairs are getting assimilated but the IR bit is set...so we'll reestablish with IR to be safe");
            try {
                PPRCFlags hwFlags = buildHWFlags(1, flags);
                if (hwFlags.hasOption(7)){
                	hwFlags.removeOption(7);
            	}
                // Directly assumed pairs and suspended pairs marked for resync are re-established
                // together. A ControlException is only logged, and the assumed states already set
                // stay in place.
                copyCmd(sequenceDirection,pairstoTurnOnIR,"DUPLEX",hwFlags, "IWNR2011I",strTime);

            } catch (ControlException e) {
            	Log.exception(this,"exception", e);
            }
        }
        
        // now if there are pairs that need to be forced to go away, we'll do it here...
    	if (!pairstoForceTerm.isEmpty()){
    		trace(this,METHOD,"there are pairs to force terminate because assimilation failed and force terminate option was set");
    		terminateAndRestartNormalPair(sequenceDirection, pairstoForceTerm, flags,strTime);
    	}
    	
        exit(this,METHOD,didOnePairEstablish);
        return didOnePairEstablish;
    }
    
    // terminates the pairs in both directions and then starts them again
    private boolean terminateAndRestartNormalPair(boolean sequenceDirection, Collection<PairExtended> pairs, CmdFlags flags, String timestamp){
        final String METHOD = "terminateAndRestartNormalPair";
        entry(this,METHOD);

        boolean didAtLeastOnEstablish = false;

        try {
			
			// The pairs are terminated in the reverse direction and then the forward one, so any
			// relationship they hold either way is cleared before the restart. A ControlException
			// from either terminate skips the restart, and false is returned.
			terminateBasic(!sequenceDirection,pairs,"IWNR2013I", timestamp, new CmdFlags(new CmdFlagOption[]{ContinuousCmdOption.TERM_DEFINED_PAIRS}));
			terminateBasic(sequenceDirection, pairs, "IWNR2013I", timestamp, new CmdFlags(new CmdFlagOption[]{ContinuousCmdOption.TERM_DEFINED_PAIRS}));
			trace(this, METHOD, "now try to restart the pairs again");
			// The option is added to the flags passed in and stays set after this method returns.
			flags.addCmdOption(ContinuousCmdOption.DO_NOT_ASSIMILATE_PAIRS);
			didAtLeastOnEstablish =  startNormalPairs(sequenceDirection, pairs, timestamp, flags);
			
		} catch (ControlException e) {
			Log.exception(this, METHOD, e);
		}

        
        exit(this,METHOD,didAtLeastOnEstablish);
        return didAtLeastOnEstablish;
        
    }
    
    /**
     * This <code>assumeSuspendedPairs</code> method will attempt to take pairs which are suspended at the source into the session.
     * The state of the pairs at the secondary is queried first.
     * <p>
     * The way we can assume these pairs is to decide if the pair needs to be "failed back" or just "resync'd".
     * <ol>
     * <li>if the secondary has a state other than "Defined" => pair goes to Suspended so it can be resynchronized</li>
     * <li>if the secondary has no result or is "Defined", the former secondary is queried as a primary:
     * if it has a state other than "Defined" => pair goes to Target Available so we can do a failback, otherwise the pair is not touched</li>
     * </ol>
     * <p><b>Prereq's:</b>
     * <ol>
     * <li>assume that all pairs in the collection have source and targets LSS's which are correct IDs & exist</li>
     * <li>assume that the LSS and SSID is correct for all pairs</li>
     * </ol>
     */
    protected ESSSuspendedPairAssimilationResult assumeSuspendedPairs(Collection<PairExtended> suspendedPairs, boolean sequenceDirection, CmdFlags flags, Date cmdTime) {
        final String METHOD = "assumeSuspendedPairs(doTgtquery)";
        entry(this,METHOD);
        // An empty collection returns an empty result without querying the hardware.
        if (suspendedPairs.isEmpty()){
        	exit(this,METHOD,"No suspended pairs");
        	return new ESSSuspendedPairAssimilationResult();
        }
        // This overload does the target query itself. The five-argument form accepts results
        // already fetched.
        Map<PairExtended, Relationship> secondaryState = hwQueryPairs(false, sequenceDirection, suspendedPairs); // query the hardware target side for these pairs...
        return assumeSuspendedPairs(suspendedPairs,sequenceDirection,flags,cmdTime,secondaryState);
    }
    
    protected ESSSuspendedPairAssimilationResult assumeSuspendedPairs(Collection<PairExtended> suspendedPairs, boolean sequenceDirection, CmdFlags flags, Date cmdTime, Map<PairExtended, Relationship> secondaryState) {
        final String METHOD = "assumeSuspendedPairs";
        entry(this,METHOD);
        ESSSuspendedPairAssimilationResult result = new ESSSuspendedPairAssimilationResult();
        
        // An empty collection returns an empty result with no hardware command issued.
        if (suspendedPairs.isEmpty()){
        	exit(this,METHOD,"No suspended pairs");
        	return result;
        }
        
        ArrayList<PairExtended> checkFailedoverPairs = new ArrayList<PairExtended>();
        ArrayList<PairExtended> pairsToResume = new ArrayList<PairExtended>();
        ArrayList<PairExtended> pairsToFailback = new ArrayList<PairExtended>();
        
        for (PairExtended pEx : suspendedPairs){
            // Entries in secondaryState must be ESSContinuousRelationship, or this cast throws.
            ESSContinuousRelationship rel = (ESSContinuousRelationship)secondaryState.get(pEx);
        	if (rel == null){
        		trace(this,METHOD,"Adding "+pEx.getSourceID()+" to check failed over pairs list.");
        		checkFailedoverPairs.add(pEx);
        	}else {
            	// get state at secondary
        		String secondaryHwState = rel.getPairState();
	        	if ("Defined".equals(secondaryHwState)){
	        		trace(this,METHOD,pEx.getSourceID()+" has a secondary state of none. Adding to failed over list");
	        		checkFailedoverPairs.add(pEx);
	        	}else{
	        		trace(this,METHOD,"Will attempt to assume this pair as SUSPENDED. "+pEx.getSourceID());
	        		pEx.setNewState("Suspended");
	        		pEx.setNewPendingState("");
	        		pEx.setNewIsShadowing(false);
	        		pEx.setNewIsConsistent(false);
	        		pEx.setNewDirection(sequenceDirection);
	        		pEx.setNewIsNew(false);
	        		
	        		pairsToResume.add(pEx);
	        	}
        	}
        }
        if (!checkFailedoverPairs.isEmpty()){
        	// query other hardware side.
        	Map <PairExtended, Relationship> secondariesPrimaryState = hwQueryPairs(true, !sequenceDirection, checkFailedoverPairs);
	        for (PairExtended pEx : checkFailedoverPairs){
	        	// get the state of the former secondary as a primary
	        	ESSContinuousRelationship rel = (ESSContinuousRelationship)secondariesPrimaryState.get(pEx);
	        	// A null result or "Defined" leaves the pair in no list. It is neither resumed,
	        	// failed back nor marked for force terminate here.
	        	if ((rel != null) && (!"Defined".equals(rel.getPairState()))){
	        		// failbackable odds...
	        		trace(this,METHOD,"Will attempt to assume this pair as TARGET_AVAILABLE. "+pEx.getSourceID());
	        		pEx.setNewState("Target Available");
	        		pEx.setNewPendingState("");
	        		pEx.setNewIsShadowing(false);
	        		pEx.setNewIsConsistent(false);
	        		pEx.setNewDirection(sequenceDirection);
	        		pEx.setNewIsNew(false);
	        		pairsToFailback.add(pEx);
	        	
	        	}else{
	        		trace(this,METHOD,"Cannot assume this pair because the source is SUSPENDED but the secondary is DEFINED. "+pEx.getSourceID());
	        	}
	        }
        }
        
        trace(this,METHOD,"Going to attempt to resynchronize "+pairsToResume.size()+" pairs and failback "+pairsToFailback.size()+" pairs");
        
        // process the pairs...
        try {
			// This option is added to the caller's flags object, not a copy. In assimilatePairs it
			// stays set for the later buildHWFlags and force terminate steps.
			flags.addCmdOption(ContinuousCmdOption.DO_NOT_ASSIMILATE_PAIRS);
			// Only resume and failback lists are passed. The other categories are empty for
			// suspended pairs.
			boolean didOnePairEstablish = processStartNoPaths(sequenceDirection, Collections.emptyList(), pairsToResume, pairsToFailback, flags, cmdTime, Collections.emptyList());
	        result.setOnePairEstablished(didOnePairEstablish);
	        // and now go through all the pairs and see what youre able to add in
	        if (didOnePairEstablish && flags.isOptionSet(ContinuousCmdOption.INCREMENTAL_RESYNC_INIT)){
	        	ArrayList<PairExtended> allSuspendedModifiedPairs = new ArrayList<PairExtended>();
	        	allSuspendedModifiedPairs.addAll(pairsToResume);
	        	allSuspendedModifiedPairs.addAll(pairsToFailback);
	        	for (PairExtended pEx : allSuspendedModifiedPairs){
					// don't turn on IR if establish failed
					if (pEx.isNewMsgIDSuccess()){
						result.markForIncrementalResync(pEx);
					}
				}
	        }
			
			
		} catch (ControlException controlEx) {
			Log.exception(this, METHOD, controlEx);
		}
        
		exit(this,METHOD);
		return result;
    }
    
    /**
     * Basic query for the PPRC for this ESS, issued to the source.
     * 
     * @see PairLocal
     * @see Relationship
     * @param direction   True = forward ; False = reverse
     * @param pairs       PairLocal objects for which to query
     * @return a Hashtable that maps from PairLocal to Relationship
     */
    public <P extends PairLocal> Hashtable<P, Relationship> hwQueryPairs(boolean direction, Collection<P> pairs) {
    	// This defaults to issuing the query to the source and expecting relationships not to be
    	// "Defined".
    	return hwQueryPairs(true, direction, pairs);
    }
    
    public <P extends PairLocal> Hashtable<P, Relationship> hwQueryPairs(boolean issueToSource, boolean direction, Collection<P> pairs) {
    	return hwQueryPairs(issueToSource, direction, pairs, false);
    }

    public <P extends PairLocal> Hashtable<P, Relationship> hwQueryPairs(boolean issueToSource, boolean direction, Collection<P> pairs, boolean expectedToBeDefined){
        final String METHOD = "hwQueryPairs";
        Hashtable<P, Relationship> resultTable = new Hashtable<P, Relationship>(pairs.size());
        Hashtable<String, P> pairTable = new Hashtable<String, P>();

        // The source and target may be on different ESS systems.
        // Depending on the direction, the order of the ESS systems
        // is either normal or reversed. Define source and target box, lss
        // and ssid to either be normal or reversed.
        String sBox;
        int sLSS;
        int sSSID;
        String tBox;
        int tLSS;
        int tSSID;
        // A reversed direction swaps box, LSS and SSID, and the loop below swaps the pair's IDs to
        // match. The query then treats the pair's target as the source.
        if (direction) {
            sBox = this.sourceBox;
            sLSS = this.sourceLSS;
            sSSID = this.sourceSSID;
            tBox = this.targetBox;
            tLSS = this.targetLSS;
            tSSID = this.targetSSID;
        } else {
            sBox = this.targetBox;
            sLSS = this.targetLSS;
            sSSID = this.targetSSID;
            tBox = this.sourceBox;
            tLSS = this.sourceLSS;
            tSSID = this.sourceSSID;
        }
        
        int increment = 0;
        int[] srcCCAs = new int[pairs.size()];
        int[] tgtCCAs = new int[pairs.size()];
        ESSVolumeIdentification[] srcVolIdents = new ESSVolumeIdentification[pairs.size()];
        ESSVolumeIdentification[] tgtVolIdents = new ESSVolumeIdentification[pairs.size()];
        for (P p : pairs) {
            String sID;
            String tID;
            if (direction) {
                sID = p.getSourceID();
                tID = p.getTargetID();
            } else {
                sID = p.getTargetID();
                tID = p.getSourceID();
            }
            try {
                // we create the VolIdents here because maybe it throws...
                int srcCCA = (new ESSVolumeIdentification(sID)).getVolumeID();
                int tgtCCA = (new ESSVolumeIdentification(tID)).getVolumeID();

                srcCCAs[increment] = srcCCA;
                tgtCCAs[increment] = tgtCCA;

                srcVolIdents[increment] = new ESSVolumeIdentification(sBox, sLSS, srcCCA);
                tgtVolIdents[increment] = new ESSVolumeIdentification(tBox, tLSS, tgtCCA);

                String mdmIDsource = ESSVolumeIdentification.buildElementIDFromKey(sID);
                String mdmIDtarget = ESSVolumeIdentification.buildElementIDFromKey(tID);
                // The key is the source element ID followed by the target element ID, so the
                // lookup below only matches a relationship whose source and target print the same
                // way. With a reversed direction the key is built from the swapped IDs as well.
                pairTable.put(mdmIDsource+mdmIDtarget, p);

                // This advances only after every step for the pair succeeds, so the slot of a
                // rejected pair is reused by the next one.
                increment++;

            } catch (VolumeBuildException vbe) {
                // a bogus volume, move on to next ID ... we're not adding in anything to the array table
                trace(this,METHOD,vbe.getMessage());
            }
        }  
        
        RelationshipResult relationshipResult;
        ESSManager essHardwareProxy = (ESSManager)hwGetProxy();
        // Queries not issued to the source use the LSS, SSID and CCA arrays, while source queries
        // use the volume identification arrays. Both pass the inverse of expectedToBeDefined.
        if (!issueToSource){
            relationshipResult = essHardwareProxy.queryPPRCRelationships(issueToSource, sBox, sLSS, sSSID, srcCCAs, 
                    tBox, tLSS, tSSID, tgtCCAs, !expectedToBeDefined);
        } else {
            trace(this,METHOD,"Query using ESSVolumeIdent arrays");
            relationshipResult = essHardwareProxy.queryPPRCRelationships(sBox, srcVolIdents, tgtVolIdents, !expectedToBeDefined);
        }        

        // NOW we can look at the answers
        if ((relationshipResult == null) || (relationshipResult.getTheRelationships() == null) || (relationshipResult.getTheRelationships().length == 0)){
            trace(this,METHOD,"Results from HW query was null or contained nothing.");
        }else {
            final Relationship[] relationships = relationshipResult.getTheRelationships();
            final RelationshipResult[] relResults = relationshipResult.getTheResults();
            // A size mismatch is only traced. Matching still goes by key, so surplus or missing
            // relationships just leave pairs without a result.
            if (relationships.length != pairTable.size()) {
                trace(this,METHOD,"size of relationship and pairTable is not equal.");
            }

              StringBuilder queryTrace = new StringBuilder();
              queryTrace.append("Results of query:"+NEWLINE);

              //
              // NOTE
              // the SRC and TGT id in the Volume Idents may have gone swapped from the
              // previous query.  You need to compare them to the source and target id at the top of the method
              // and not confuse yourself
              //
              for (int i = 0; i < relationships.length; i++) {
                  if (relationships[i] == null) {
                      queryTrace.append(i + ": null at relationships[i]"+NEWLINE);
                  } else {
                      String sourceID = relationships[i].getSource().toString();
                      String targetID = relationships[i].getTarget().toString();
                      
                      queryTrace.append(i + ": " + relationships[i].toString()+NEWLINE);
                      // relResults is indexed in step with relationships, and any nonzero result
                      // type excludes that relationship.
                      if ((relResults != null) && (relResults[i] != null) && (relResults[i].getResultType() != 0)){
                          queryTrace.append("\t" + sourceID + "got a " + relResults[i].toString() + " when querying the hardware. Not going to use the information.");
                      } else {
                        // A pair gets an entry only if its key matches and the hardware reported
                        // no error for that relationship. Callers therefore treat a missing entry,
                        // whether from a bad volume ID, an error or no match, as "no result".
                        P pEx = pairTable.get(sourceID + targetID);
                        if (pEx != null) {
                            resultTable.put(pEx, relationships[i]);
                        }
                      }
                  }
              }
              trace(this,METHOD,queryTrace.toString());
        }
        return resultTable;
    }
	
	/**
	 * Establishes the pairs in the target available state in the given direction.
	 * Pairs that fail with a hardware return code that requires them to be stopped
	 * first are assimilated again; pairs that succeed are marked as preparing with
	 * a pending duplex state.
	 * @param seqDirection the sequence direction
	 * @param pairsInTgtAvailable the pairs in the target available state
	 * @param strTime the time the command was triggered
	 * @param flags the command flags
	 * @return True if at least 1 pair was established otherwise false.
	 * @throws ControlException 
	 */
	private boolean startTargetAvailablePairs(boolean seqDirection, 
			Collection<PairExtended> pairsInTgtAvailable, String strTime, CmdFlags flags) 
	throws ControlException
	{
		final String METHOD = "startTargetAvailablePairs";
		
		entry(this, METHOD);
		
		PPRCFlags pprcFlags = buildHWFlags(1, flags);
		
		pprcFlags.addOption(42);
		pprcFlags.removeOption(7);
		
		copyCmd(seqDirection, pairsInTgtAvailable, "", pprcFlags,
				"IWNR2011I", strTime);
		
		ArrayList<PairExtended> problemPairs = new ArrayList<>(pairsInTgtAvailable.size());
		//these pairs need to be stopped to be established again
		ArrayList<PairExtended> stopPairs = new ArrayList<>(pairsInTgtAvailable.size());
		//these pairs were established successfully
		ArrayList<PairExtended> goodPairs = new ArrayList<>(pairsInTgtAvailable.size());
		//now check the session pairs as we will have a return code for tgt available
		Iterator<PairExtended> pairsInTgtAvailIterator = pairsInTgtAvailable.iterator();
		String associatedInactiveSequence = associatedInactiveSequence(seqDirection);
		while(pairsInTgtAvailIterator.hasNext())
		{
			PairExtended pEx = pairsInTgtAvailIterator.next();
			if(! pEx.isNewMsgIDSuccess())
			{
				if(("0fc3").equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					stopPairs.add(pEx);
					// Removing the pair from the caller's collection keeps it out of the marking
					// loop below and out of what the caller sees afterwards; 0fc2 pairs are also
					// assimilated again but stay in the collection.
					pairsInTgtAvailIterator.remove();
					continue;
				}
				else if(("0fc2").equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " failed due to fc2. Need to terminate and full copy");
					stopPairs.add(pEx);
				}
				else if(("0f52").equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " pair failed failback with a f52 error" +
							"...do not try to establish regularly");
				}
				else if(("0f13").equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " pair failed failback with a 0f13 error" +
							"...do not try to establish regularly");
				}
				else if(("0F60").equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " pair failed failback with a 0f60 error" +
							"...do not try to establish regularly");
				}
				else if(("100").equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " pair failed failback with Command Return Code of Disconnected" +
							"...do not try to establish regularly");
				}
				//failed after the command was sent
				else if(("101").equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " pair failed failback with Command Return Code of Disconnected after command sent" +
							"...do not try to establish regularly");
				}
				else if(("130").equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " pair failed failback with Command Return Code of Timeout" +
							"...do not try to establish regularly");
				}
				else if(("131").equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " pair failed failback with Command Return Code of ESS/DS Timeout" +
							"...do not try to establish regularly");
				}
				else if(("00000f01").equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " failed due to lack of resources... do not try to terminate.");
					//don't do anything...no resources to talk to device and add pairs
				}
				else
				{
					problemPairs.add(pEx);
					continue;
				}
			}
			else
			{
				// This is only called for pairs whose establish succeeded.
				turnOnCheckForMultiTargetFailoverForAssociatedPair(pEx, associatedInactiveSequence);
				goodPairs.add(new PairExtended(pEx));
			}
		}
		
		//need to terminate pairs that were already duplex before moving on
		if(! stopPairs.isEmpty())
		{
			//set the force f12 flag to true
			flags.addCmdOption(ContinuousCmdOption.FORCE_TERM_F12_PAIRS);
			// This adds the option to the caller's flags object, so it stays set for any later use
			// of the same flags. Assimilation runs before the success marking below.
			assimilatePairs(stopPairs, seqDirection, RMUtil.parseFormattedDate(strTime), flags,
					"IWNR2011I");
		}
		
		//mark the successfully established pairs
		boolean isAtLeastOnePairEstablished = false;
		// This loop sees the collection after 0fc3 pairs were removed, and marks only pairs whose
		// new message id is a success.
		for(PairExtended pTemp : pairsInTgtAvailable)
		{
			if(pTemp.isNewMsgIDSuccess())
			{
				isAtLeastOnePairEstablished = true;
				//the pair is shadowing, not yet consistent and no longer new
				pTemp.setNewIsShadowing(true);
				pTemp.setNewIsConsistent(false);
				pTemp.setNewIsNew(false);
				pTemp.setNewState("Preparing");
				//set pending state to duplex
				pTemp.setNewPendingState("DUPLEX");
				//now set direction and clear the timestamp
				pTemp.setNewDirection(seqDirection);
				// The timestamp is cleared with an empty string rather than null.
				pTemp.setNewTimestamp("");
			}
		}
		
		exit(this, METHOD, isAtLeastOnePairEstablished);
		
		// This is false when the collection was empty or no pair succeeded.
		return isAtLeastOnePairEstablished;
	}//end startTargetAvailablePairs
	
	/**
	 * Suspends the session -- this action will put the pairs in the
	 * sequence that can be stopped into a suspended state.
	 * @param strTime the present time stamp
	 * @param flags flags passed to the cmd
	 * @return the command results
	 * @throws ControlException 
	 */
	@Override
	public CmdResult[] stop(CmdFlags flags, String strTime) throws ControlException
	{
		final String METHOD = "stop";
		entry(this, METHOD);
		
		// Pre-purge handling runs before the pairs are read from the repository.
		getStateMgr().handlePrePurgeOnStartGC(this.sequenceName);
		
		Collection<PairLocal> allPairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
		
		//some pairs should not be stopped as they are in a state that will not allow it
		ArrayList<PairExtended> pairsToStop = new ArrayList<PairExtended>(allPairs.size());
		//flag to indicate if all pairs for the driver are being stopped
		boolean allPairsForDriver = true;
		
		if(flags.isOptionSet(ContinuousCmdOption.INCLUDE_SUSPENDED_PAIRS))
		{
			trace(this, METHOD, "INCLUDE_SUSPENDED_PAIRS option is set...will issue to suspended pairs as well");
		}
		
		for(PairLocal pair : allPairs)
		{
			trace(this, METHOD, "pair src:" + pair.getSourceID() + " pair tgt:" + pair.getTargetID() +
					" state=" + pair.getState() + " pendingstate=" + pair.getPendingState());
			// This branch comes before the plain Target Available check, so with the option set
			// such pairs are only updated in the repository. They are never sent to the hardware
			// and do not clear allPairsForDriver.
			if("Target Available".equals(pair.getState()) && flags.isOptionSet(ContinuousCmdOption.SET_TA_PAIRS_TO_SUSPENDED))
			{
				trace(this, METHOD, "pair is TA and option set to change to TA: " + pair.getSourceID());
				Repository.pair.updatePairState(pair, "Suspended");
			} else if (pair.getPendingState().equals("SUSPENDED")) {
				allPairsForDriver = false;
			} else if (pair.getState().equals("Defined")
					&& (pair.getPendingState() == null || pair.getPendingState().equals(""))) {
				allPairsForDriver = false;
			} else if ("Suspended".equals(pair.getState())
					&& (! flags.isOptionSet(ContinuousCmdOption.INCLUDE_SUSPENDED_PAIRS))) {
				allPairsForDriver = false;
			} else if ("Target Available".equals(pair.getState())) {
				allPairsForDriver = false;
			} else {
				// A pair is stopped only if none of the branches above excluded it. Every excluded
				// pair other than the repository-updated Target Available ones makes
				// allPairsForDriver false.
				pairsToStop.add(new PairExtended(pair));
			}
		}
		
		return stop(pairsToStop, flags, strTime, allPairsForDriver);
	}//end stop
	protected CmdResult[] stop(Collection<PairExtended> pairs, CmdFlags flags, String strTime) throws ControlException
	{
		// This overload never reports that all pairs of the driver are being stopped.
		return stop(pairs, flags, strTime, false);
	}
	/**
	 * Suspends the given pairs in the sequence direction and updates their
	 * state in the database.
	 * @param pairs the pairs to suspend
	 * @param flags the command flags
	 * @param strTime the timestamp
	 * @param allPairsForDriver true if all pairs of the driver are being stopped
	 * @return the command results
	 * @throws ControlException 
	 */
	protected CmdResult[] stop(Collection<PairExtended> pairs, CmdFlags flags, String strTime,
			boolean allPairsForDriver) throws ControlException
	{
		final String METHOD = "stop";
		
		entry(this, METHOD);
		
		Date cmdTime = RMUtil.parseFormattedDate(strTime);
		RMUtil.getFormattedDate(cmdTime);
		
		
		boolean sequenceDirection = getSequenceDirection();
		
		ArrayList<PairExtended> suspendedPairs = new ArrayList<PairExtended>(pairs.size());
		
		// An empty collection returns before any hardware command is sent.
		if(pairs.size() <= 0)
		{
			exit(METHOD, "There are no pairs to suspend");
			//return an empty array here, this is ok
			return new CmdResult[0];
		}
		
		PPRCFlags pprcFlags = new PPRCFlags(4, null);
		
		copyCmd(sequenceDirection, pairs, "SUSPENDED", pprcFlags, "IWNR2012I", strTime);
		
		for(PairExtended pEx : pairs)
		{
			// A stopped pair is recognised by its most recent message id matching the stop success
			// id, not by a return code.
			if("IWNR2012I".equals(pEx.getMostRecentMsgID()))
			{			
				
				//the option decides whether the pair is reported consistent after the stop
				if(flags.isOptionSet(ContinuousCmdOption.MM_CONSISTENT_AFTER_STOP))
				{
					pEx.setNewIsConsistent(true);
				}
				else
				{
					pEx.setNewIsConsistent(false);
				}
				pEx.setNewState("Suspended");
				pEx.setNewIsShadowing(false);
				//add to arraylist
				suspendedPairs.add(pEx);
			}
			else if(("0f52").equals(pEx.getHWReturnCode()))
			{
				if ("Target Available".equals(pEx.getState())) {
					trace(this, METHOD, "Pair is target available, not moving to suspended.");
				} else {
					pEx.setNewState("Suspended");					
				}
				pEx.setNewIsShadowing(false);
				pEx.setNewIsConsistent(false);
				
				trace(this, METHOD, "ignore 0f52 error on a stop as the source should be suspended");
				// A stop that fails with 0f52 is rewritten to the stop success message, so results
				// report it like a suspended pair. This is an exact, case-sensitive match, unlike
				// the return code checks in startTargetAvailablePairs.
				pEx.setNewMsgID("IWNR2012I", RMUtil.parseFormattedDate(strTime));
			}
		}
		
		//now update the local db
		updatePairsInDB(pairs);
			
		exit(this, METHOD);
		
		// The results cover every pair passed in, not only those collected in suspendedPairs.
		return ResultPackage.cmdExit(pairs, false, null, cmdTime);
	}//end of stop
	
	/**
	 * Terminates the pairs in a sequence...this method is also responsible for removing
	 * the consistency group on a target available sequence.
	 * @param flags per command option settings
	 * @param strTime the timestamp
	 * @return CmdResults.
	 * @throws ControlException 
	 */
	@Override
	public CmdResult[] terminate(CmdFlags flags, String strTime) throws ControlException
	{
		entry(this, "terminate");
		
		Date cmdDate = RMUtil.parseFormattedDate(strTime);
		
		// With this option no hardware command is issued. Only the pending state of non-defined
		// pairs is set in the repository, and the result is empty.
		if(flags.isOptionSet(ContinuousCmdOption.NO_TERMINATE_MARK_TGT_DEFINED))
		{
			Repository.pair.updatePairPendStateByDriverPairNotDefined(sessionName, driverName, "Tgt_Defined", sequenceName);
			exit(this, "terminate", "the option to not issue terminate was specified...only update pending state on pairs to tgt defined");
			return new CmdResult[0];
		}
		
		Collection<PairLocal> allPairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
		//pairs to terminate
		Set<PairExtended> pairsToTerminate = new HashSet<PairExtended>(allPairs.size());
		//defined pairs that are partly failed over and are terminated separately
		Set<PairExtended> partlyFailedOverPairsToTerminate = new HashSet<PairExtended>(allPairs.size());
		//all pair extended elements
		Collection<PairExtended> allPairEx = new ArrayList<PairExtended>(allPairs.size());
		//pairs that need to be cleared
		Collection<PairExtended> pairsToClearMsg = new ArrayList<PairExtended>(allPairs.size());
		
		//flag if we should only terminate pairs that are defined
		boolean terminateOnlyDefinedPairs = false;
		//if this option is set, only issue terminate to  pairs that are defined
		if(flags.isOptionSet(ContinuousCmdOption.TERM_ONLY_DEFINED_PAIRS))
		{
			terminateOnlyDefinedPairs = true;
			trace(this, "terminate", "TERM_ONLY_DEFINED_PAIRS is set so only issue terminate to pairs that are defined");
		}
		
		//flag indicating we only terminate pairs with a 6k/800 device in their copyset
		boolean terminateIf6k800InCopySet = false;
		
		//if this option is set, only terminate pairs where only if the pair has a 6k/800 pprc dev id in the copyset id of the pair
		//then issue terminate to it
		if(flags.isOptionSet(ContinuousCmdOption.TERM_IF_6K_800_IN_COPYSET))
		{
			trace(this, "terminate", "TERM_IF_6K_800_IN_COPYSET is set...so will need to check each volume in each copyset of the pairs for device type");
			terminateIf6k800InCopySet = true;
		}
		
		//indicates if we are only want to terminate non failed over pairs...this occurs when a MT pair has been partly
		//failed over.  Flag needs to be accessible for the inner loop
		boolean terminateOnlyNonFailedOverMTPairs = false;
		
		if(flags.isOptionSet(ContinuousCmdOption.TERM_ONLY_NON_FAILED_OVER_MT_PAIRS))
		{
			
			trace(this, "terminate", "TERM_ONLY_NON_FAILED_OVER_MT_PAIRS is set...only terminate MT pairs that are not fully failed over");
			//only terminate non failed over pairs
			terminateOnlyNonFailedOverMTPairs = true;
		}
		
		//only terminate pairs whose copysets have a defined pair in the other sequence
		if(flags.isOptionSet(ContinuousCmdOption.TERM_ONLY_IF_SEQ_X_DEFINED))
		{
			// In this branch the other terminate filters are not applied. Only the copyset match
			// decides, and no messages are cleared.
			String sequenceToQuery = flags.getOptionParameter(ContinuousCmdOption.TERM_ONLY_IF_SEQ_X_DEFINED);
			trace(this, "terminate", "TERM_ONLY_IF_SEQ_X_DEFINED flag is set. Sequence " 
									+ sequenceToQuery + " will be checked.");
			
			for (PairLocal pairLocal : allPairs) {
				PairExtended pair = new PairExtended(pairLocal);
				allPairEx.add(pair);
			}
			
			//get the copysetids for the pairs
			String[] copysetIDs = getCopySetIDsFromPairs(allPairEx);
			
			Set<String> otherSeqDefCpSetIDs = Repository.pair.findCopysetIDsForPairsBySequenceAndState(sessionName, 
												sequenceToQuery, copysetIDs, "Defined");
			
			//iterate over the pairs again and check against the set
			for (PairExtended pair : allPairEx) {
				//if the pair copysetID exists in the othersequence define copysetIDs, then add to terminate set
				if(otherSeqDefCpSetIDs.contains(pair.getCopysetID()))
				{
					pairsToTerminate.add(pair);
				}
			}
		} else {
			for (PairLocal pairLocal : allPairs) {
				PairExtended pair = new PairExtended(pairLocal);
				//keep every pair so the db update covers all of them
				allPairEx.add(pair);
				trace(this, "terminate", "pair state: " + pair.getState() + " pair pending state: " + pair.getPendingState());
				
				boolean pairIsPartlyFailedOver = this.isMTPairPartlyFailedOver(pair);
	
				//don't terminate pairs that are tgt define pending and option to ignore pairs in this state is set
				if((flags.isOptionSet(ContinuousCmdOption.DONT_TERM_IF_PAIRS_TGT_DEFINED_PENDING)) 
						&& ("Tgt_Defined".equals(pair.getPendingState())))
				{
					// Because of the else-if, the 6k/800 copyset check is only made for pairs that
					// were not already skipped here.
					continue;
				}
				else if(terminateIf6k800InCopySet)
				{
					//see if we need to do anything with this pair
					boolean hasCopyset = doesPairHave6k800InTheCopyset(pair);
					if(! hasCopyset)
					{
						continue;
					}
				}
				
				//should only terminate defined pairs
				if(terminateOnlyDefinedPairs)
				{
					// When this option is set it takes precedence over
					// TERM_ONLY_NON_FAILED_OVER_MT_PAIRS, and undefined pairs are skipped
					// entirely.
					if(pair.getState().equals("Defined"))
					{
						pairsToTerminate.add(pair);
					}
					continue;
				}
				//be very careful to not terminate the tgt if issuing a terminate for a mt sequence
				else if(terminateOnlyNonFailedOverMTPairs)
				{
					// Under this option only partly failed over pairs are terminated; every other
					// pair is left alone.
					if(pairIsPartlyFailedOver)
					{
						pairsToTerminate.add(pair);
					}
					continue;
				}
				//if the pair state or pending state are defined a term may not be needed and 
				//we may need to set messages
				if((pair.getState().equals("Defined") && pair.getPendingState().equals("")) || pair.getPendingState().equals("Defined"))
				{
					//we need to keep track of the pairs that dont need action so that the db can be updated appropriately
					if((!flags.isOptionSet(ContinuousCmdOption.TERM_DEFINED_PAIRS)) && !pair.getIsInHWConsistencyGroup())
					{
						//partly failed over pairs are terminated separately
						if(pairIsPartlyFailedOver)
						{
							// Partly failed over defined pairs are terminated in a second pass
							// below with TERM_ONLY_NON_FAILED_OVER_MT_PAIRS added.
							partlyFailedOverPairsToTerminate.add(pair);
						}
						else
						{
							pair.setNewMsgID("IWNR2013I", cmdDate);
							//clear old pair timestamp
							pair.setNewTimestamp("");
							//add this pair to the list to clear messages
							pairsToClearMsg.add(pair);						
						}
						continue;
					}
					else
					{
						//add to the collection for termination
						pairsToTerminate.add(pair);
					}
				}
				else
				{
					//add to the collection for termination
					pairsToTerminate.add(pair);
				}
			}
		//end of else with copyset id boolean
		}
		
		ArrayList<CmdResult> allResults = new ArrayList<CmdResult>();
		
		if(pairsToTerminate.size() > 0)
		{
			CmdResult[] termresults = this.terminate(pairsToTerminate, flags, "IWNR2013I", strTime);
			ProcessorHelper.mergeResults(termresults, allResults);
		}
		
		if(partlyFailedOverPairsToTerminate.size() > 0)
		{
			//add the option to only term non failed over MT pairs
			flags.addCmdOption(ContinuousCmdOption.TERM_ONLY_NON_FAILED_OVER_MT_PAIRS);
			CmdResult[] partlyfailedoveresults = this.terminate(partlyFailedOverPairsToTerminate, flags, "IWNR2013I", strTime);
			ProcessorHelper.mergeResults(partlyfailedoveresults, allResults);
		}
		

		//only update the db if any pair was terminated or cleared
		if(pairsToTerminate.size() <= 0  && partlyFailedOverPairsToTerminate.size() <= 0 && pairsToClearMsg.size() <= 0)
		{
			trace(this, "terminate", "there were no pairs that needed terminating or clearing");
		}
		else
		{
			//now update the local db
			updatePairsInDB(allPairEx);
		}
		
		exit(this, "terminate");
		//return the CmdResults
		return allResults.toArray(new CmdResult[allResults.size()]);
	}//end of terminate
	
	/**
	 * this method performs the actual terminate on the pairs and closes the hardware
	 * consistency group if there is one
	 * @param pairs the pairs to terminate
	 * @param flags the command flags
	 * @param msgIDToSet the message id set on success
	 * @param strTime the timestamp
	 * @return the command results
	 * @throws ControlException 
	 */
	protected CmdResult[] terminate(Collection<PairExtended> pairs, CmdFlags flags, String msgIDToSet, String strTime) throws ControlException
	{
		entry(this, "terminate");
		Vector<CmdResult> additionalMessages = new Vector<CmdResult>();
		
		boolean issueTerminate = true;
		
		Date cmdTime = RMUtil.parseFormattedDate(strTime);
		
		//get the sequence dir so we can determine which ioport sessions to use
		boolean sequenceDirection;
		try
		{
			// The direction is read from the database, not from getSequenceDirection. A database
			// failure is reported as IWNR2999E.
			sequenceDirection = SessionDBCmdHandler.findSequenceDirection(this.sessionName, this.sequenceName);
		}
		catch (CSMDBException e)
		{
			Log.exception(this, "exception", e);
			throw new ControlException("IWNR2999E", new String[]{});
		}
		
		
		
		entry(this, "terminate", "direction is:" + sequenceDirection);
		
		// When this holds, nothing is sent to the hardware and the pairs are returned as they came
		// in.
		if(flags.isOptionSet(ContinuousCmdOption.TERM_6K_ESS_PAIRS_ONLY) && hardwareSupportsForceFailover()){
			trace(this, "terminate", "terminate only 6k ess is set...don't issue terminate");
			issueTerminate = false;
		}
		
		if(issueTerminate)
		{
		//get the hw consistency group; if one exists it is closed after the terminate
			String hwCGName = this.getHWCGName();
			trace(this, "terminate", "Consistency Group name = " + hwCGName);
		
		// Even with no pairs, an existing hardware consistency group is still closed. Its result
		// is returned if there is one, otherwise an empty array.
		if (pairs.size() == 0)
		{
			trace(this,"terminate", "0 pairs");
			if((hwCGName != null) && (!hwCGName.equals("")))
			{
				CmdResult cr = closeHWCGroup();
				if(cr != null)
				{
					return new CmdResult[]{cr};
				}
			}
			//return empty
			return new CmdResult[0];
		}
		
		
		if((hwCGName != null) && (!hwCGName.equals("")))
		{
			try
			{
				// A failure to change session membership is only logged, and the terminate still
				// goes ahead.
				manageSessionMemberCmd(1, pairs, false, sequenceDirection);
			}
			catch(HWException hwe)
			{
				Log.exception(this, "terminate", hwe);
			}
			
			// The terminate is issued before the consistency group is closed. A null result from
			// closeHWCGroup adds no message.
			terminateBasic(sequenceDirection, pairs, msgIDToSet, strTime, flags);
			//close the consistency group here
			CmdResult cr = closeHWCGroup();
			if(cr != null)
			{
				additionalMessages.add(cr);
			}			
		}
		else
		{
			// The heartbeat is stopped only on the path without a hardware consistency group.
			if(isHeartbeatPropOn())
			{
				//stop the heartbeat before terminating
				hwStopHeartbeat(sequenceDirection);
			}
			
			terminateBasic(sequenceDirection, pairs, msgIDToSet, strTime, flags);
			}

			if(flags.isOptionSet(ContinuousCmdOption.TERM_ONLY_DEFINED_PAIRS))
			{
				//also terminate the pairs in the opposite direction
				trace(this, "terminate", "TERM_ONLY_DEFINED_PAIRS is set so terminate in the opposite direction");
				// With TERM_ONLY_DEFINED_PAIRS the same pairs are terminated in both directions
				// with the same message id.
				terminateBasic(!sequenceDirection, pairs, msgIDToSet, strTime, flags);
			}
		}			
		
		exit(this, "terminate");

		return ResultPackage.cmdExit(pairs, false, additionalMessages, cmdTime);	
	}
	
	/**
	 * sends the command to the hardware to do a freeze on the sequence and updates
	 * the pairs according to the result
	 * @param flags the command flags
	 * @param strTimestamp the timestamp used for this cmd
	 * @return the command results
	 * @throws ControlException if the sequence direction cannot be read
	 */
	@Override
	public CmdResult[] freeze(CmdFlags flags, String strTimestamp) throws ControlException
	{		
		// Checked before the entry trace, so a null timestamp fails without any hardware or
		// database work.
		if(strTimestamp == null)
		{
			throw new IllegalArgumentException("The timestamp parameter cannot be null.");
		}
		
		entry(this, "freeze");
		
		Date cmdTime = RMUtil.parseFormattedDate(strTimestamp);
		
		
		//get the sequence dir so we can determine which ioport sessions to use
		boolean sequenceDirection;
		try
		{
			sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
		}
		catch (CSMDBException e)
		{
			Log.exception(this, "exception", e);
			throw new ControlException("IWNR2999E", new String[]{});
		}

		// The freeze is skipped only when the option is set, a config has been loaded and the
		// sequence is connected. Nothing is written to the database in that case.
		if(flags.isOptionSet(ContinuousCmdOption.DO_NOT_FREEZE_IF_CONFIG_LOADED) && getStateMgr().hasAnyConfigBeenLoaded(getSequenceName())
				&& getStateMgr().isIOSConnected(sequenceName))
		{
			exit(this, "config is loaded...freeze not issued to hw");
			return new CmdResult[]{};
		}
		
		
		CommandResult hwResult = null;
		
		try
		{
			FreezeThawFlags ftFlags = new FreezeThawFlags(1);
			
			hwResult = hwFreezeThawCmd(sequenceDirection, ftFlags);
		}
		catch(HWException hwe)
		{
			Log.exception(this, "freeze", hwe);
			// On a hardware exception every pair of the driver gets the exception's message id and
			// a cleared pending state. Its other state is left unchanged.
			Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
			Collection<PairExtended> pExList = new ArrayList<PairExtended>(pairs.size());
			for(PairLocal pair : pairs)
			{
				PairExtended pEx = new PairExtended(pair);
				pEx.setNewPendingState("");
				pEx.setNewMsgID(hwe.msgID, cmdTime);
				pExList.add(pEx);
			}
			
			updatePairsInDB(pExList);
			
			exit(this, "freeze");
			return ResultPackage.cmdExit(pExList, true, null, cmdTime);
		}

		//check to see the result of the individual commands
		if(hwResult.getResultType() != 0)
		{
			Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
			
			ArrayList<CmdResult> additionalMsgs = new ArrayList<CmdResult>(pairs.size());
			//the command could have failed but we may still have individual hw messages
			//set the header message
			additionalMsgs.add(new CmdResult(hwResult.getMsgKey(), hwResult.getInserts()));
			//get the individual results array
			CommandResult[] hwCR = hwResult.getTheResults();
			// The individual results may be null. In that case only the header message is
			// returned.
			if( hwCR != null)
			{
				trace(this, "freeze", "There are individual hardware messages.");
				for(int i = 0; i < hwCR.length; i++)
				{
					additionalMsgs.add(hwCR[i]);
				}
			}
			
			Collection<PairExtended> pExList = new ArrayList<PairExtended>(pairs.size());
			for(PairLocal pair : pairs)
			{
				PairExtended pEx = new PairExtended(pair);
				pEx.setNewTimestamp("");
				pEx.setNewPendingState("");
				pEx.setNewState("Unknown");
				pEx.setNewIsShadowing(false);
				pEx.setNewIsConsistent(false);
				pEx.setNewMsgIDWithHWReturnCode("IWNR2109E", cmdTime, hwResult.getMsgKey());
				pExList.add(pEx);
			}
			//now update the local db
			updatePairsInDB(pExList);
			
			exit(this, "freeze");
	
			return ResultPackage.cmdExit(pExList, true, additionalMsgs, cmdTime);
		}

		// The frozen state is recorded only after a successful freeze: 1 for a true direction, 2
		// for false. Its initial 0 means no freeze has been recorded by this driver.
		if(sequenceDirection)
		{
			frozenState = 1;
		}
		else
		{
			frozenState = 2;
		}
		
		//mark all pairs of the driver as suspended with the freeze message
		Repository.pair.updateAllPairsInDriverAfterCmd(sessionName, driverName, "Suspended", "",
				"IWNR2014I", new String[]{}, cmdTime, sequenceName);
		
		exit(this, "freeze");
		
		// On success the updated state is only in the repository; no per-pair results are
		// returned.
		return new CmdResult[]{};
	}
  
  @Override
  public CmdResult[] thaw(CmdFlags flags, String timestamp) throws ControlException {
    entry(this, "thaw");
    
    Date cmdTime = RMUtil.parseFormattedDate(timestamp);    

    boolean sequenceDirection;
    try
    {
      sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
    }
    catch (CSMDBException e)
    {
      Log.exception(this, "exception", e);
      throw new ControlException("IWNR2999E", new String[0]);
    }
    
    trace(this, "thaw", "frozenstate=" + frozenState);
    
    /*
     * If any one of these sessions have the freeze and stop policy set...then we must
     * thaw in both directions. Just set bool and use to determine if multiple thaws required. 
     */
    
    boolean freeze_stop_option_set = false;
    
    StateMgr sm = getStateMgr();
    
    if (sm != null)
    {
      Hashtable<String,Options> options = sm.getCopyRules().getOptions();
    
      if (options != null)
      {
        FreezePolicyOption freezepolicy = (FreezePolicyOption) options.get("FREEZE_POLICY");

        // With multi-target rules only the per-sequence key counts, even when it holds no policy
        // and a general FREEZE_POLICY exists. For sequence "H2", for example, the key is
        // "FREEZE_POLICYH2".
        if (getStateMgr().isMultiTargetMMRules())
        {
          freezepolicy = (FreezePolicyOption) options.get("FREEZE_POLICY" + sequenceName);
        }
      
        if (freezepolicy != null && freezepolicy.isSet())
        {
          trace(this, "thaw", "session " + this.sessionName + " has freeze and stop policy set");
          freeze_stop_option_set = true;
        }
      }
    }
  
    // This returns before any hardware command, so frozenState is left unchanged.
    if (flags.isOptionSet(ContinuousCmdOption.THAW_ONLY_IF_FREEZE_STOP_SET) && !freeze_stop_option_set)
    {
      trace(this, "thaw", "freeze stop policy is not set and the flag is set to only do thaw if freeze stop is set...so no thaw will be issued");
      return new CmdResult[] {};
    }
    
    // A recorded freeze decides the thaw direction over the stored sequence direction: 1 means
    // true, any other positive value means false.
    if (frozenState > 0)
    {     
      trace(this, "thaw", "The session is in a frozen state so issue the thaw");
      if (frozenState == 1)
        sequenceDirection = true;
      else
        sequenceDirection = false;
    }
    
    CommandResult hwResult = null;
        
    try
    {
      FreezeThawFlags ftFlags = new FreezeThawFlags(2);
      hwResult = hwFreezeThawCmd(sequenceDirection, ftFlags);
      
      if (freeze_stop_option_set) 
      {
        trace(this, "thaw", "freeze stop policy is set so issue in the opposite direction");
        // The result of this second thaw is ignored. Only the first direction's result is
        // reported, but an HWException from either call takes the catch path.
        hwFreezeThawCmd(!sequenceDirection, ftFlags);
        /*
         * just send result from one direction back.
         */
      }
  
    }
    catch (HWException hwe)
    {
      
      Log.exception(this, "thaw", hwe);
  
      Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
      Collection<CmdResult> additionalMsgs = new ArrayList<CmdResult>(1);
      additionalMsgs.add(new CmdResult(hwe.msgID, (String[])null));
      
      Collection<PairExtended> pExList = new ArrayList<PairExtended>(pairs.size());
      for (PairLocal pair : pairs)
      {

        PairExtended pEx = new PairExtended(pair);
        //this state does not change from the thaw
        pEx.setNewMsgIDWithHWReturnCode("IWNR2109E", cmdTime, hwe.msgID);
        pExList.add(pEx);
      }
      
      updatePairsInDB(pExList);
   
      exit(this, "thaw");
      return ResultPackage.cmdExit(pExList, true, additionalMsgs, cmdTime);
    }
    
    // A result type other than 0 is a failure. Pair states are kept and only the message and
    // hardware code are recorded.
    if (hwResult.getResultType() != 0)
    {
      Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
              
      Collection<PairExtended> pExList = new ArrayList<PairExtended>(pairs.size());
      for (PairLocal pair : pairs)
      {
        PairExtended pEx = new PairExtended(pair);
        //this state does not change from the thaw
        pEx.setNewMsgIDWithHWReturnCode("IWNR2109E", cmdTime, hwResult.getMsgKey());
        pExList.add(pEx);
      }
      
      updatePairsInDB(pExList);
      
      exit(this, "thaw");
      return ResultPackage.cmdExit(pExList, true, null, cmdTime);
    }

    // frozenState is cleared only when the thaw succeeded; on either failure path it keeps its
    // value so a later thaw still overrides the direction.
    frozenState = 0;

    exit(this, "thaw");
    
    return new CmdResult[] {};
  }
  
  @Override
  public CmdResult[] recover(CmdFlags flags, String timestamp) throws ControlException {
    entry(this, "recover");
    
    PPRCFlags pprcFlags = new PPRCFlags(1, new int[] { 41 });
    
    // The cascading option is added unless the setting is explicitly false. A missing setting
    // counts as true.
    if (CSMConfiguration.get("ess.mm.alwayssetcascading", true))
    {
      pprcFlags.addOption(43);
    }
    
    Date cmdDate = RMUtil.parseFormattedDate(timestamp);
    
    boolean currentSequenceDirection, cmdDirection;
    
    try
    {
      currentSequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
      // Recover is issued in the direction opposite to the stored sequence direction.
      cmdDirection = !currentSequenceDirection;
    }
    catch (CSMDBException e)
    {
      Log.exception(this, "exception", e);
      throw new ControlException("IWNR2999E", new String[0]);
    }
    
    if (isHeartbeatPropOn())
    {
      hwStopHeartbeat(currentSequenceDirection);
    }
    
    /*
     * Get all of the pairs for the session.
     */
    Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
    ArrayList<PairExtended> pairsToRecover = new ArrayList<PairExtended>(pairs.size());
    for (PairLocal pair : pairs)
    {
      PairExtended pEx = new PairExtended(pair);
      pairsToRecover.add(pEx);
    }
    
    copyCmd(cmdDirection, pairsToRecover, "", pprcFlags, "IWNR2026I", timestamp);
    
    for (PairExtended pEx : pairsToRecover)
    {
      if (pEx.isNewMsgIDSuccess())
      {
        pEx.setNewDirection(cmdDirection);
        pEx.setNewIsShadowing(false);
      }
      
      // Every pair is set to Target Available, even if recover failed for it. Direction and
      // shadowing change only on success.
      pEx.setNewState("Target Available");
      
      if (iszOSHyperSwap() || iszOSHF())
      {
        pEx.setNewIsInHWConsistencyGroup(false);
      }
    }
    updatePairsInDB(pairsToRecover);
    
    CmdResult[] results = ResultPackage.cmdExit(pairsToRecover, false, null, cmdDate);
    
    exit(this, "recover");
    
    return results;
  }
  
  protected Collection<PairLocal> getPairs()
  {
    return Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
  }
  
  private boolean isForceFailover(PPRCFlags flags)
  {
    return flags.hasOption(47);
  }
  
  private boolean hardwareSupportsForceFailover()
  {
    String oneBoxType = getBoxTypeCommandWillBeIssuedTo(true); 
    String twoBoxType = getBoxTypeCommandWillBeIssuedTo(false);
    
    boolean supported = oneBoxType.equals("2107") && twoBoxType.equals("2107");
    trace(this, "hardwareSupports", "does hw support force failover: " + supported);
    return supported;
  }
  
  private boolean doesPairHave6k800InTheCopyset(PairExtended pair)
  {
    Collection<PointLocal> pointCollection = SessionDBCmdHandler.findPointsByCopyset(pair.getCopysetID(), sessionName);

    for (PointLocal point : pointCollection)
    {
      // Any point whose ID lacks "2107" makes this true. An empty copyset gives false.
      if (point.getPointID().indexOf("2107") == -1)
      {
        return true;
      }
    }
    
    return false;
  }
  
  private boolean doesPairHaveESETarget(PairExtended pair)
  {
    // An unknown space-efficient type is treated the same as ESE.
    if (!pair.getTargetSEtype().equals(Element.SpaceEfficientType.ESE) && !pair.getTargetSEtype().equals(Element.SpaceEfficientType.UNK))
    {
      return false;
    }
    
    return true;
  }
  
  /**
   * The checks run in order. A Target Available pair with FAILOVER_TGTAVAIL_PAIRS is included
   * before the CG and Prepared filters are applied. If both ONLY_PAIRS_IN_CG and
   * ONLY_PAIRS_NOT_IN_CG are set, no pair passes.
   */
  private boolean shouldPairBeFailedOver(PairLocal pair, CmdFlags flags)
  {
    /*
     * If the pair is in Defined state and the incremental resync failback force option is not set,
     * then it shouldn't be included in the failover.
     */
    if ("Defined".equals(pair.getState()) && !flags.isOptionSet(ContinuousCmdOption.INCREMENTAL_RESYNC_FAILBACK_FORCE))
    {
      return false; 
    }
    
    /*
     * If we are asked to fail over pairs already in target available, then include them.
     */
    if ("Target Available".equals(pair.getState()) && flags.isOptionSet(ContinuousCmdOption.FAILOVER_TGTAVAIL_PAIRS))
    {
      return true;
    }
    /*
     * If the pair is already in Target Available, exclude it from the failover.
     */
    else if ("Target Available".equals(pair.getState()))
    {
      return false;
    }
    
    /*
     * If we are asked to not fail over pairs that are already members of hardware CGs and this pair is...then exclude it.
     */
    if (flags.isOptionSet(ContinuousCmdOption.ONLY_PAIRS_NOT_IN_CG) && pair.getIsInHWConsistencyGroup())
    {
      return false;
    }
    
    if (!"Prepared".equals(pair.getState()) && flags.isOptionSet(ContinuousCmdOption.ONLY_PREPARED_PAIRS))
    {
      return false;
    }
    
    if (flags.isOptionSet(ContinuousCmdOption.ONLY_PAIRS_IN_CG) && !pair.getIsInHWConsistencyGroup())
    {
      return false;
    }
    
    return true;
  }
  
  private PairLocal findAssociatedPair(PairLocal pair, String assocatedSequence)
  {
    return Repository.pair.findPairByAssociatedPairAndSequence(pair, assocatedSequence);
  }
  
  public CmdResult[] failover(CmdFlags flags, String timestamp) throws ControlException {
    entry(this, "failover");
    
    Date cmdTime = RMUtil.parseFormattedDate(timestamp);
    
    Vector<CmdResult> additionalMessages = new Vector<CmdResult>();
    
    // A null flags argument is treated as no options set.
    if (flags == null)
    {
      flags = new CmdFlags();
    }
    
    Boolean checkSeqXIsFrozen = flags.isOptionSet(ContinuousCmdOption.IF_SEQ_X_FROZEN);
    
    /*
     * Check if this is a gc session and set the flags used for failover to extended distance.
     */
    if (getBaseCopyType() == SequenceInfo.CopyType.GC)
    {
      flags.removeCmdOption(ContinuousCmdOption.SYNCHRONOUS);
      flags.addCmdOption(ContinuousCmdOption.EXTENDED_DISTANCE);
    }
    
    PPRCFlags pprcFlags = buildHWFlags(1, flags);
    
    pprcFlags.addOption(41);
    pprcFlags.removeOption(2);
    
    boolean sequenceDirection = getSequenceDirection();
    
    Collection<PairLocal> pairs = getPairs();
    Collection<PairExtended> pairsToFailover = new ArrayList<PairExtended>(pairs.size());
    
    // Checked before the forced failover decision, since nothing is failed over here.
    if (flags.isOptionSet(ContinuousCmdOption.USE_SEQ_X_CONSISTENCY))
    {
      String associatedSeq = flags.getOptionParameter(ContinuousCmdOption.USE_SEQ_X_CONSISTENCY);
      String consistentTime;
      
      for (PairLocal p : pairs)
      {
        if ("Target Available".equals(p.getState())) //no need to run FO on pairs in this state.
        { 
          PairLocal associatedPair = findAssociatedPair(p, associatedSeq);
          consistentTime = ""; //initialize
          
          if (associatedPair.getIsConsistent())
          {
            consistentTime = associatedPair.getTimestamp();
          }
          
          Repository.pair.updatePairConsistency(p, consistentTime, associatedPair.getIsConsistent());
        }
      }
      
      return new CmdResult[] {};
    }
    
    /*
     * First check if this is a multi-ess unsupported forced failover, and if it is skip it.
     */
    
    if (isForceFailover(pprcFlags) && !hardwareSupportsForceFailover())
    {
      exit(this, "failover", "Forced fail over is not supported on either the source or target storage system.");
          
      return new CmdResult[] {};
    }
        
    /*
     * If this is if_seq_X_frozen 
     */
    HashSet<String> seqXFrozenCopySetIDs = new HashSet<String>();
    
    // For sequence X, only copysets with a Suspended pair there are collected. Under
    // IF_SEQ_X_FROZEN a pair is failed over only if its copyset is in this set.
    if (checkSeqXIsFrozen)
    {
      String seq = flags.getOptionParameter(ContinuousCmdOption.IF_SEQ_X_FROZEN);
      Collection<PairLocal> seqXPairs = Repository.pair.findPairsBySequence(seq, sessionName);
      
      for (PairLocal pair : seqXPairs)
      {
        if ("Suspended".equals(pair.getState()))
        {
          seqXFrozenCopySetIDs.add(pair.getCopysetID());
        }
      }
    }
    
    for (PairLocal p : pairs)
    {
      if (shouldPairBeFailedOver(p, flags))
      {
        /*
         * If this is not on the condition that seqX must be frozen, then go ahead and issue.
         */
        if (checkSeqXIsFrozen && seqXFrozenCopySetIDs.contains(p.getCopysetID()))
        {
          pairsToFailover.add(new PairExtended(p));            
        }
        //just add pair 
        else if (!checkSeqXIsFrozen)
        {
          pairsToFailover.add(new PairExtended(p));
        }
        //check sequence X is froze but the pair is not frozen anyway so skip
      }
    }
        
    if (pairsToFailover.isEmpty())
    {
      exit(this, "failover", "no pairs needed to be failed over");
      return new CmdResult[] {};
    }
    
    // The heartbeat is stopped only once some pair is known to need failover, and before the copy
    // command is issued.
    if (isHeartbeatPropOn())
    {
      hwStopHeartbeat(sequenceDirection);
    }
    
    copyCmd(!sequenceDirection, pairsToFailover, "", pprcFlags, "IWNR2021I", timestamp);
    
    String cgName = getHWCGName();
    
    boolean thereIsAHWCG =  (cgName != null) && (cgName.length() != 0);
    
    Collection<PairExtended> pairsToRemoveFromHWCG = new ArrayList<PairExtended>(pairsToFailover.size());
    boolean allSuccess = true;
    
    // This must run before the success loop below, because it can turn a 0fc1 or 0fbf error back
    // into the failover success message.
    checkFailoverErrors(pairsToFailover, timestamp);
    
    Collection<PairExtended> fc1Pairs = new ArrayList<PairExtended>(pairsToFailover.size());
    
    for (PairExtended pair : pairsToFailover)
    {
      if (pair.isNewMsgIDSuccess())
      {
        pair.setNewDirection(!sequenceDirection);
        pair.setNewState("Target Available");
        pair.setNewIsShadowing(false);
        pair.setNewPendingState("");
        
        if (thereIsAHWCG)
        {
          pairsToRemoveFromHWCG.add(pair);
        }
      }
      else
      {
        allSuccess = false;
        
        if ("0fc1".equalsIgnoreCase(pair.getHWReturnCode()))
        {
          fc1Pairs.add(pair);
        }
      }
    }

    // Pairs still failing with 0fc1 get a terminate on the original direction. If that works, they
    // are marked Target Available but not consistent, with IWNR2035E. allSuccess stays false, so
    // the HW CG is not closed.
    if (!fc1Pairs.isEmpty())
    {
      PPRCFlags termTgtFlags = buildHWFlags(3, flags);
      termTgtFlags.addOption(1);
      
      copyCmd(sequenceDirection, fc1Pairs, "", termTgtFlags, "IWNR2013I", timestamp);
      
      for (PairExtended pair : fc1Pairs)
      {
        if (pair.isNewMsgIDSuccess())
        {
          pair.setNewDirection(!sequenceDirection);
          pair.setNewState("Target Available");
          pair.setNewIsShadowing(false);
          pair.setNewPendingState("");
          pair.setNewIsConsistent(false);
          pair.setNewMsgID("IWNR2035E", RMUtil.parseFormattedDate(timestamp));
          
          if (thereIsAHWCG)
          {
            pairsToRemoveFromHWCG.add(pair);
          }
        }
      }
    }
    
    // Failing to remove pairs from the HW CG is only logged. The pair updates are still written to
    // the database.
    if (!pairsToRemoveFromHWCG.isEmpty())
    {
      Log.debug(this, "failover", "Going to remove the successful pairs from the HW CG.");
      try
      {
        manageSessionMemberCmd(1, pairsToRemoveFromHWCG, false, sequenceDirection);
      }
      catch (HWException e)
      {
        Log.exception(this, "failover", e);
        /*
         * Just log this and move on.
         */
      }
    }
    
    if (allSuccess && thereIsAHWCG)
    {
      Log.debug(this, "failover", "failover was successful on all pairs, going to close the HW Consistency Group.");
      CmdResult cr = closeHWCGroup();
      if (cr != null)
      {
        additionalMessages.add(cr);
      }
    }
    
    updatePairsInDB(pairsToFailover);
    
    exit(this, "failover");
    
    // Results are reported with the new direction, opposite to the stored sequence direction.
    return ResultPackage.cmdExit(pairsToFailover, false, additionalMessages, cmdTime, !sequenceDirection);
  }
  
  protected void checkFailoverErrors(Collection<PairExtended> pairs, String timestamp)
  {
    entry(this, "checkFailoverErrors");
    
    Collection<PairExtended> requeryPairs = new ArrayList<PairExtended>(pairs.size());
    
    // Only 0fc1 and 0fbf errors are re-queried. If no pair has them, no hardware query is issued.
    for (PairExtended pEx : pairs)
    {
      if ("0fc1".equalsIgnoreCase(pEx.getHWReturnCode()) || "0fbf".equalsIgnoreCase(pEx.getHWReturnCode()))
      {
        requeryPairs.add(pEx);
      }
    }
    
    if (requeryPairs.isEmpty())
    {
      exit(this, "checkFailoverErrors");
      return;
    }
    
    boolean loggedMessage = false;
    
    Hashtable<PairExtended, Relationship> relationships = hwQueryPairs(false, getSequenceDirection(), requeryPairs);
    
    // Pairs missing from the query result keep their error. A pair the hardware reports as Defined
    // or SUSPENDED counts as already failed over.
    for (PairExtended pEx : requeryPairs)
    {
      Relationship rel = relationships.get(pEx);
      
      if (rel != null)
      {
        if ("Defined".equalsIgnoreCase(rel.getPairState()) || "SUSPENDED".equalsIgnoreCase(rel.getPairState()))
        {
          // The trace is written once per call, however many pairs are reset.
          if (!loggedMessage)
          {
            trace(this, "checkFailoverErrors", "Going to ignore 0fbf or 0fc1 error for one or more pairs on a failover as the pair is already failed over...reset last result");
            loggedMessage = true;
          }
          pEx.setNewMsgID("IWNR2021I", RMUtil.parseFormattedDate(timestamp));
        }
      }
    }
    
    exit(this, "checkFailoverErrors");
  }
  
  /*
   * Establishes the paths for the sequence outside of a pair establish.
   * 
   * @return An empty CmdResult[].
   */
  public CmdResult[] administerPath(CmdFlags flags, String timestamp) {
    entry(this, "administerPath", "entering externalized path creation code");
    
    try
    {
      boolean sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
      
      // Reverse paths are set up by flipping the stored direction.
      if (flags.isOptionSet(ContinuousCmdOption.ESTABLISH_REVERSE_PATHS))
      {
        if (sequenceDirection)
        {
          sequenceDirection = false;
        }
        else
        {
          sequenceDirection = true;
        }
      }
      
      /*
       * If this is an outside of a pair establish (which should be the majority)
       * then go ahead and force a check of whether related to cg is needed for
       * this hardware.  If path establish for the pair presence of this option
       * will be used to determine if related to cg is needed.
       */
      if (!flags.isOptionSet(ContinuousCmdOption.PATHS_WITH_CG))
      {
        trace(this, "administerPath", "this is path establish outside of the pair establish...set cg no to on to force check whether it's needed");
        flags.addCmdOption(ContinuousCmdOption.PATHS_NO_CG);
      }
      
      administerPath(sequenceDirection, flags, true);
    }
    catch (Exception e)
    {
      Log.exception(this, "exception", e);
    }
    
    exit(this, "administerPath", "exiting externalized path creation code");
    return new CmdResult[] {};
  }
  
  private boolean administerPath(boolean direction, CmdFlags flags, boolean reestablish) throws HWException, CSMException
  {
    entry(this, "administerPath");
    
    // With SKIP_UNFENCE the flag stays set, so the next path call still issues the reset.
    // Otherwise it is cleared after one attempt, whatever results are returned.
    if (needsToResetSoftFence && !flags.isOptionSet(ContinuousCmdOption.SKIP_UNFENCE))
    {
      Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
      issueResetSoftFenceIfNeeded(flags, pairs);
      clearNeedsToResetSoftFence();
    }
    
    ESSPathController controller = getPathController();
    
    boolean answer = controller.administerPath(direction, flags, reestablish);
        
    exit(this, "administerPath", Boolean.toString(answer));
    return answer;
  }
  
  private void issueResetSoftFenceIfNeeded(CmdFlags flags, Collection<PairLocal> pairs)
  {
    String METHOD = "issueResetSoftFenceIfNeeded";
        
    boolean sourceNeedsUnfence = isSoftFenceSupported(getSourceBox());
    boolean targetNeedsUnfence = isSoftFenceSupported(getTargetBox());
  
    // Each side is reset only when its box has the soft fence feature installed. The results are
    // only logged.
    if (sourceNeedsUnfence)
    {
      Log.info(this, METHOD, "" + issueResetSoftFence(true, pairs));
    }
      
    if (targetNeedsUnfence)
    {
      Log.info(this, METHOD, "" + issueResetSoftFence(false, pairs));
    }
  }
  
  private CmdResult issueResetSoftFence(boolean isSource, Collection<PairLocal> pairs)
  {
    String METHOD = "issueResetSoftFence";
    
    ESSMgrInterface proxy = hwGetProxy();
    // There is one CCA per pair, in collection order, and duplicates are kept. An empty collection
    // sends an empty array.
    int[] ccas = new int[pairs.size()];
    
    int i=0;
    for (PairLocal pair : pairs)
    {
      if (isSource)
      {
        ccas[i++] = pair.getSrcCCA();
      }
      else
      {
        ccas[i++] = pair.getTgtCCA();
      }
    }
    
    try
    {
      if (isSource)
      {
        return proxy.resetSoftFence(getSourceBox(), getSourceLSS(), ccas);
      }
      else
      {
        return proxy.resetSoftFence(getTargetBox(), getTargetLSS(), ccas);
      }
    }
    catch (CSMException e)
    {
      Log.exception(this, METHOD, e);
      return new CmdResult("IWNH1215E", new String[0]);
    }
  }
  
  private boolean isSoftFenceSupported(String essName)
  {
    return FeatureCodeServiceLocator.getInstance().getFeatureCodeService(essName). isFeatureCodeInstalled(new SoftFenceFeatureCode());
  }
  
  //Created lazily on first use and reused afterwards.
  private transient ESSPathController pathController = null;
  
  /**
   * The LSS info and sequence name are captured on first creation. Later changes to sourceLSSInfo
   * or targetLSSInfo do not reach the existing controller.
   */
  private ESSPathController getPathController()
  {
    if (pathController == null)
      pathController = new ESSPathController(sourceLSSInfo, targetLSSInfo, sessionName, getSequenceName());
      
    return pathController; 
  }


    private PPRCFlags buildHWFlags(int hwCommand, CmdFlags rmFlags) {
        PPRCFlags hwPPRCFlags;
        if (rmFlags == null) {
            hwPPRCFlags = new PPRCFlags(hwCommand, null);
        } else {
            hwPPRCFlags = new PPRCFlags(hwCommand, rmFlags.getHWCmdOptions());
        }

        // Commands 1 and 2 get option 43 unless the "ess.mm.alwayssetcascading" setting is false
        // (it defaults to true) or the caller set NO_CASCADING.
        if (hwCommand == 1 || hwCommand == 2) {
            if (CSMConfiguration.get("ess.mm.alwayssetcascading", true)) {
                if (rmFlags == null || !rmFlags.isOptionSet(ContinuousCmdOption.NO_CASCADING)) {
                    hwPPRCFlags.addOption(43);
                }
            }
        }

        // add RESET_SECONDARY_RESERVE option if user
        // requested it
        if (hwCommand == 1) {
            StateMgr sm = getStateMgr();
            if (sm != null) {
                Hashtable<String, Options> options = sm.getCopyRules().getOptions();
                if (options != null) {
                    ResetSecondaryReserveOption resetSecondary = (ResetSecondaryReserveOption)options.get("RESET_SECONDARY_RESERVE");
                    // With multi-target rules, the key suffixed by sequenceName replaces the plain
                    // key even when it is absent. In that case the option counts as not set.
                    if (sm.isMultiTargetMMRules()) {
                        resetSecondary = (ResetSecondaryReserveOption)options.get("RESET_SECONDARY_RESERVE" + sequenceName);
                    }
                    if (resetSecondary != null && resetSecondary.isSet()) {
                        // Option 2 is never added when option 41 is present, and it is not added
                        // twice.
                        if (hwPPRCFlags.hasOption(41)) {
                            Log.debug(this, "buildHWFlags(int, CmdFlags)", "RESET_SECONDARY_RESERVE is set, but not compatible with PPRC_MODE_FAILOVER");
                        } else if (!hwPPRCFlags.hasOption(2)) {
                            Log.debug(this, "buildHWFlags(int, CmdFlags)", "Adding RESET_SECONDARY_RESERVE option.");
                            hwPPRCFlags.addOption(2);
                        }
                    } else {
                        Log.debug(this, "buildHWFlags(int, CmdFlags)", "RESET_SECONDARY_RESERVE is NOT set.");
                    }
                }
            } else {
                Log.error(this, "buildHWFlags(int, CmdFlags)", "ERROR - StateMgr for session " + sessionName + " is NULL!");
            }
        }

        return hwPPRCFlags;
    }

    /**
     * @param cgName The hardware consistency group name.
     * @return commandResult The result
     */
    private CommandResult hwManageSessionCmd(int memberSessionCmd, String cgName) throws HWException {
        ManageSessionFlags msmf = new ManageSessionFlags(memberSessionCmd);
        // cgName must be a decimal number. A bad value throws NumberFormatException here, before
        // the try, so hwProxyException does not wrap it.
        int sessionNum = Integer.parseInt(cgName);
        ESSMgrInterface proxy = hwGetProxy();
        CommandResult hwResult = null;
        try {
            // True sends to the source box and LSS, false to the target box and LSS.
            if (getSequenceDirection()) {
                trace(this, "hwManageSessionCmd", "Sending manageSession command with the following parameters:",
                        new String[] {"Source box:        " + sourceBox,
                                      "Source LSS:\t\t0x" + Integer.toHexString(sourceLSS),
                                      "HW Session Number:\t" + sessionNum,
                                      "Flags:             " + msmf.toString()
                        }
                );
                hwResult = proxy.manageSession(msmf, sessionNum, sourceBox, sourceLSS, sourceSSID);
            } else {
                trace(this, "hwManageSessionCmd", "Sending manageSession command with the following parameters:",
                        new String[] {"Source box:        " + targetBox,
                                      "Source LSS:\t\t0x" + Integer.toHexString(targetLSS),
                                      "HW Session Number:\t" + sessionNum,
                                      "Flags:             " + msmf.toString()
                        }
                );
                hwResult = proxy.manageSession(msmf, sessionNum, targetBox, targetLSS, targetSSID);                
            }
            trace(this, "hwManageSessionCmd", "Command result: " + hwResult);
            if (hwResult.getResultType() != 0) {
                trace(this, "hwManageSessionCmd", "hw return code is : "+hwResult.getStringReturnCode());
            }
            return hwResult;
        } catch (Exception e) {
            throw hwProxyException(e);
        }
    }

    /**
     * Return information on a particular session.
     * 
     * @param hwSessionName The hardware session number.
     * @return The VolumeMemberInformation for the session, or null if it could not be queried
     */
    public QueryXDCSessionsAndDevicesResult.VolumeMemberInformation[] hwQueryAsyncSessionsAndDevices(String hwSessionName) {
        ESSMgrInterface proxy = hwGetProxy();
        QueryXDCSessionsAndDevicesResult.VolumeMemberInformation[] vmi = null;
        // A non-numeric name throws here, outside the try, instead of producing the null return.
        int hwSessionNumber = Integer.parseInt(hwSessionName);
        QueryXDCSessionsAndDevicesResult hwResult = null;
        try {
            SessionFlags msmf = new SessionFlags();
            if (getSequenceDirection()) {
                trace(this, "hwQueryAsyncSessionsAndDevices", "Sending queryXDCSessionsAndDevices command with the following parameters:",
                        new String[] {"HW Session Number: " + hwSessionNumber,
                                      "Source ESS:        " + sourceBox,
                                      "Source LSS:\t    0x" + Integer.toHexString(sourceLSS),
                                      "Flags:             " + msmf.toString()
                        }
                );
                hwResult = proxy.queryXDCSessionsAndDevices(msmf, hwSessionNumber, sourceBox, sourceLSS, sourceSSID);
            } else {
                trace(this, "hwQueryAsyncSessionsAndDevices", "Sending queryXDCSessionsAndDevices command with the following parameters:",
                        new String[] {"HW Session Number: " + hwSessionNumber,
                                      "Source ESS:        " + targetBox,
                                      "Source LSS:\t    0x" + Integer.toHexString(targetLSS),
                                      "Flags:             " + msmf.toString()
                        }
                );
                hwResult = proxy.queryXDCSessionsAndDevices(msmf, hwSessionNumber, targetBox, targetLSS, targetSSID);                
            }
            trace(this, "hwQueryAsyncSessionsAndDevices", "Command result: " + hwResult);
        } catch (Exception e) {
            Log.exception(this, "hwQueryAsyncSessionsAndDevices", e);
            return null;
        } 
        // Every failure returns null. A matched session with no members returns an empty array, so
        // callers can tell "not queryable" apart from "no members".
        if (hwResult == null) {
            return null;
        }
        if (hwResult.getResultType() != 0) {
            return null;
        }
        if (hwResult.isDataNotAccessible()) {
            return null;
        }
        QueryXDCSessionsAndDevicesResult.SessionInformation[] si = hwResult.getTheSessions();
        if (si == null) {
            trace(this, "hwQueryAsyncSessionsAndDevices", "getTheSessions was null");
            return null;
        }
        if (si.length == 0) {
            trace(this, "hwQueryAsyncSessionsAndDevices", "getTheSessions had no sessions");
            return null;
        }
        trace(this, "hwQueryAsyncSessionsAndDevices", "sessionid is " + si[0].getSessionID());
        // Only the first session in the reply is checked. If it is not this session number, the
        // result is treated as unusable.
        if (si[0].getSessionID() != hwSessionNumber) {
            trace(this, "hwQueryAsyncSessionsAndDevices", "sessionid is not the one being managed by this session");
            return null;
        }

        vmi = si[0].getVolumeMembers();
        if (vmi == null) {
            return new QueryXDCSessionsAndDevicesResult.VolumeMemberInformation[0];
        }
        return vmi;
    }

    /**
     * Manage session members with the command passed in with the
     * information in pairs. If requested, the session state is
     * queried first until it is normal.
     * If an add command fails with a FCB error then we assume this
     * pair was not already part of a consistency group and send a
     * sessionadd request, and then reissue the member command.
     *
     * @param memberSessionCmd
     * @param pairs The pairs to be set to add, remove, or pause
     * @param queryStatus To query status of session
     * @param sequenceDirection Pass the sequence direction this
     * could be mirror pass false to account for wrap-up commands.
     * @return The command result from the hardware, or null if there
     * are no pairs.
     */
    protected CommandResult manageSessionMemberCmd(final int memberSessionCmd, 
                                                final Collection<PairExtended> pairs,
                                                final boolean queryStatus,
                                                boolean sequenceDirection)
    throws HWException {
        entry(this, "hwManageSessionMemberCmd", "Command = "+memberSessionCmd);
        
        if (pairs.isEmpty()) {
            entry(this, "hwManageSessionMemberCmd", "There are no pairs.");
            return null;
        }

        // Check the ess session state before sending the
        // session member command.
        if (queryStatus && 
            memberSessionCmd == 1) {
            try {
                // Each pass that reaches the sleep waits 6290 ms and counts down by one, so ten
                // passes wait about 62.9 s. The sleep runs even on the pass that first sees state
                // 0, so a session that is already normal still costs one 6.29 s wait. A failed
                // query (CSMException) also sleeps and counts down.
                int retryCount = 10;
                boolean retry = true;

                while (retry && retryCount>0) 
                {
                    
                    trace(this, "hwManageSessionMemberCmd", " XDCQuery - query the session status -- loop until status is normal -- " + retryCount);
                    SessionFlags sessionFlags = new SessionFlags();
                    int sessionNumber = Integer.parseInt(getHWCGName());
                    String essName = sourceBox;
                    int lssNumber = sourceLSS;
                    int ssid = sourceSSID;
                    // Set up host box & lss
                    if (!sequenceDirection) {
                        essName = targetBox;
                        lssNumber = targetLSS;
                        ssid = targetSSID;
                    }
                    QueryXDCSessionsAndDevicesResult qxdcresult = null;
                    
                    try {
                        qxdcresult =
                            hwGetProxy().
                                queryXDCSessionsAndDevices(sessionFlags,
                                    sessionNumber,
                                    essName,
                                    lssNumber,
                                    ssid);
                    
                        if (qxdcresult==null) {
                            trace(this, "hwManageSessionMemberCmd", "There was a problem with queryXDCSessionsAndDevices");
                            continue;
                        }
                        if (qxdcresult.getResultType() != 0) {
                            trace(this, "hwManageSessionMemberCmd", "There was a problem with queryXDCSessionsAndDevices"+qxdcresult.getResultType());
                        }
                        // don't try query session if we are too early in sequence
                        if (qxdcresult.isDataNotAccessible()) {
                            trace(this, "hwManageSessionMemberCmd", "Data not accessible");
                            retryCount--;
                            continue;
                        }

                        QueryXDCSessionsAndDevicesResult.SessionInformation si = qxdcresult.getSessionInformation(sessionNumber);
                        if (si == null) {
                            trace(this, "hwManageSessionMemberCmd", "No information for this session in the query.");
                        } else {
                            trace(this, "hwManageSessionMemberCmd", "session state = " + si.getSessionState());
                           
                            if (si.getSessionState() == 0)     // 0 = QXDC_SESSION_STATE_NORMAL 
                            {
                                retry = false;
                            }
                        }
                    } catch (CSMException e) {
                        Log.exception(this, "hwManageSessionMemberCmd", e);
                    }   

                 
                    try {
                        Thread.sleep(6290L);
                    } catch (InterruptedException e) {
                        Log.exception(e, "closeHWCGroup()", e);
                    }

                    retryCount = retryCount - 1;
                
                }  // end while
            } catch (Exception e) {
                Log.exception(this, "exception", e);
            }
        }
        
        
        // Set on or off
        final boolean inHWCGSetting =
            memberSessionCmd == 0;
        Hashtable<String, PairExtended> sourceIDMapToPairLocal =
            new Hashtable<String, PairExtended>();
        
        // First try normal way
        int[] ccaArray = new int[pairs.size()];
        int[] tgtCCAarray = new int[pairs.size()];
        Iterator<PairExtended> iter = pairs.iterator();
        int i = 0;   
        while (iter.hasNext()) {
            PairExtended pair = iter.next();
            try {
                // The host-side volume goes into ccaArray and also keys the map, so per-volume
                // results can be matched back to pairs. This keys on the sequenceDirection
                // parameter, while hwManageSessionMemberCmd picks the host box from
                // getSequenceDirection(). The CCAs match the host box only when both agree.
                if (sequenceDirection) {
                    ccaArray[i] = ESSHelper.parseCCA(pair.getSourceID());
                    tgtCCAarray[i] = ESSHelper.parseCCA(pair.getTargetID());
                    String mdmID = ESSVolumeIdentification.
						buildElementIDFromKey(pair.getSourceID());
                    sourceIDMapToPairLocal.put(mdmID, pair);
                } else {
                    ccaArray[i] = ESSHelper.parseCCA(pair.getTargetID());
                    tgtCCAarray[i] =  ESSHelper.parseCCA(pair.getSourceID());
                    String mdmID = ESSVolumeIdentification.
						buildElementIDFromKey(pair.getTargetID());
                    sourceIDMapToPairLocal.put(mdmID, pair);
                }
            } catch(VolumeBuildException vbe) {
                Log.exception(this, "hwManageSessionMemberCmd", vbe);
            }
            i++;
        } // end while (iter.hasNext())
 
        // see if "normal" codepath works
        CommandResult cR = hwManageSessionMemberCmd(memberSessionCmd,
                                                    ccaArray,tgtCCAarray);

        // pairs is non-empty here, so the arrays are non-empty and hwManageSessionMemberCmd does
        // not take its null return for empty input.
        if (cR.getResultType() == 0) {
            for (PairExtended p : pairs) {
                p.setNewIsInHWConsistencyGroup(inHWCGSetting);
            }
        } else {
            // hexStrCode is set only on the ADD path. When a REMOVE fails, or when no code is
            // parsed, failed volumes get no IWNR2074E message and only the successful ones are
            // marked.
            String hexStrCode = null;
            if (memberSessionCmd == 0) {
                // ok, not normal.  parse sense and see
                // what code we got.
                byte[] sense = cR.getByteArrayReturnInfo();
                hexStrCode = ESSBaseDriver.parseSenseForHWReturnCode(sense);
                // Only an ADD (command 0) failing with reason "0fcb" triggers a session add
                // through hwManageSessionCmd(0, ...). If that add succeeds, the member command is
                // resent exactly once. A fully successful resend returns early. A failed resend
                // falls through with its own sense code.
                if (hexStrCode != null && hexStrCode.equals("0fcb")) {
                    if (getHWCGName() != null) {
                        CommandResult result = null;
                        try {
                            result = hwManageSessionCmd(0, getHWCGName());
                            trace(this, "start", result.toString());
                        } catch(HWException hwe) {
                            Log.exception(this, "start", hwe);
                        }
                        if (result !=null && result.getResultType() == 0) {
                            // retry after ok session add...
                            cR = hwManageSessionMemberCmd(memberSessionCmd,
                                                          ccaArray,tgtCCAarray);
                            if (cR.getResultType() == 0) {
                                for (PairExtended p : pairs) {
                                    p.setNewIsInHWConsistencyGroup(inHWCGSetting);
                                }
                                return cR;
                            }
                            sense = cR.getByteArrayReturnInfo();
                            hexStrCode = ESSBaseDriver.parseSenseForHWReturnCode(sense);
                        }
                    }
                }
            } // end if (memberSessionCmd == 0)
            
            // Not every pair might have failed, so check each result
            // and mark the pairs that were successful.
            CommandResult[] resultArray = cR.getTheResults();
            if (resultArray != null) {
                for (int i1 = 0; i1 < resultArray.length; i1++) {
                    if (resultArray[i1].getResultType() == 0) {
                        String key = resultArray[i1].getStorageIdentifier().toString();
                        PairExtended pair = sourceIDMapToPairLocal.get(key);
                        pair.setNewIsInHWConsistencyGroup(inHWCGSetting);
                    } else {
                        if (hexStrCode != null) {
                            String key = resultArray[i1].getStorageIdentifier().toString();
                            PairExtended pair = sourceIDMapToPairLocal.get(key);
                            pair.setNewMsgIDWithHWReturnCode("IWNR2074E", new Date(), hexStrCode);
                        }
                    }
                }
            }
        }
        
        return cR;
    }

    /**
     * @param memberSessionCmd ADD or REMOVE
     * @param vols A list of volumes as Integers (CCA format)
     * @param tgtVols A list of target volumes as Integers (CCA format)
     * @return commandResult
     */
    private CommandResult hwManageSessionMemberCmd(int memberSessionCmd,
                                                   Collection<Integer> vols,
                                                   Collection<Integer> tgtVols) throws 
                                                            HWException {
        Integer[] temp = vols.toArray(new Integer[vols.size()]);
        int[] ccas = new int[vols.size()];
        for (int i=0; i < vols.size(); i++) {
            ccas[i] = temp[i].intValue();
        }
        Integer[] tgtTemp = tgtVols.toArray(new Integer[tgtVols.size()]);
        int[] tgtccas = new int[tgtVols.size()];
        for (int i=0; i < tgtVols.size(); i++) {
            tgtccas[i] = tgtTemp[i].intValue();
        }
        
        return hwManageSessionMemberCmd(memberSessionCmd, ccas, tgtccas);
    }

    /**
     * @param memberSessionCmd ADD or REMOVE
     * @param vols A list of volumes (CCA format)
     * @param tgtVols A list of target volumes (CCA format)
     * @return commandResult CommandResult from the hw
     */
    protected CommandResult hwManageSessionMemberCmd(int memberSessionCmd,
                                                   int[] vols, int[] tgtVols) throws HWException {
        final String METHOD = "hwManageSessionMemberCmd";
        entry(this, "hwManageSessionMemberCmd", "Command = "+memberSessionCmd);
        // An empty volume list sends nothing and returns null.
        if (vols.length == 0) return null;
        String cmdName = (memberSessionCmd == 0 ? "ADD" : "REMOVE");
        String hwCGName = getHWCGName();
        ManageSessionMemberFlags msmf = new ManageSessionMemberFlags(memberSessionCmd);
        // The hardware consistency group name must parse as a decimal session number.
        int sessionNum = Integer.parseInt(hwCGName);
        
        // setup MTformat flag:
        boolean useMTformat = shouldSessionMemberUseMTformat();
        if (useMTformat) {
            msmf.addOption(4);
        }
        
        String srcBox = sourceBox;
        int srcLSS = sourceLSS;
        int srcSSID = sourceSSID;
        String tgtBox = targetBox;
        int tgtLSS = targetLSS;
        int tgtSSID = targetSSID;
        // For the reversed direction, source and target roles are swapped in full, including box,
        // LSS and SSID.
        if (!getSequenceDirection()) {
            srcBox = targetBox;
            srcLSS = targetLSS;
            srcSSID = targetSSID;
            tgtBox = sourceBox;
            tgtLSS = sourceLSS;
            tgtSSID = sourceSSID;
        }

        ESSMgrInterface proxy = hwGetProxy();
        CommandResult hwResult = null;
        try {
            trace(this, METHOD, "Sending manageSessionMember command with the following parameters:",
                    new String[] {"Command:           " + cmdName,
                                  "Source box:        " + srcBox,
                                  "Source LSS:\t\t0x" + Integer.toHexString(srcLSS),
                                  "Target box:        " + tgtBox,
                                  "Target LSS:        0x" + Integer.toHexString(tgtLSS),
                                  "HW Session number:\t" + sessionNum,
                                  "Source CCAs:       " + intArrayToString(vols),
                                  "Target CCAs:       " + intArrayToString(tgtVols),
                                  "Flags:             " + msmf.toString(),
                                  "useMTformat:       " + useMTformat
                        }
                    );
            hwResult = proxy.manageSessionMember(msmf, sessionNum, srcBox, srcLSS, srcSSID, vols, tgtBox, tgtLSS, tgtVols);
            // A success with option 4 is recorded, so later calls can keep using it. On failure,
            // the command is resent once without option 4, and only when the reason is "0fcb" and
            // sense byte nine is not "00". The outcome of that resend is not recorded through
            // setSessionMemberUsesMTformat.
            if (hwResult.isSuccessful() && useMTformat) {
                setSessionMemberUsesMTformat(true);
            }
            else if (useMTformat) {
                String hexStrCode = null;
                String byteNine = null;
                byte[] sense = hwResult.getByteArrayReturnInfo();
                if (sense!=null) {
                    String completeSenseStr = 
                        ByteArrayConverter.buildSenseDataString(sense);
                    trace(this, METHOD, "Sense data was returned for this pair." + completeSenseStr);
                    try {
                        ControlUnitSense sd = new ControlUnitSense(sense);
                        int code = sd.getReasonCode();
                        // The reason code is zero-filled to four hex digits so it compares against
                        // "0fcb". For example, 0xFCB gives "fcb", which becomes "0fcb". Byte nine
                        // is padded to two digits, so "0" becomes "00".
                        hexStrCode = Integer.toHexString(code);
                        hexStrCode = StateMonitor.zeroFillString(hexStrCode, 4);
                        byteNine = SenseHelper.getHexStrByteNineOrNull(sd);
                        if (byteNine!=null)
                            byteNine = StateMonitor.zeroFillString(byteNine, 2);

                        trace(this, METHOD, "sessionmembercmd returned "+hexStrCode+" with sense 9 byte set to "+byteNine);
                        if (hexStrCode != null && hexStrCode.equals("0fcb") &&
                            // different microcode levels handle the MTFormat flag differently
                            !byteNine.equals("00")) {
                            
                            trace(this, METHOD, "Retrying sessionmember command in compatibility mode ");
                            msmf.removeOption(4);
                            hwResult = proxy.manageSessionMember(msmf, sessionNum, 
                                                         srcBox, srcLSS, srcSSID, vols,
                                                         tgtBox, tgtLSS, tgtVols);
                        }
                    }
                    catch(Exception e) {
                        Log.exception(this, METHOD, "UnknownSenseFormatException occurred.", e);
                    }
                }                
            }
            trace(this, METHOD, "Command result: " + hwResult);
        } catch (Exception e) {
            throw hwProxyException(e);
        }
        exit(this, METHOD);
        return hwResult;
    }

    // ************************************************************************
    // ** Start up and shut down methods *
    // ************************************************************************

    /**
     * Start the driver and begin the sending of heartbeats to the sessions.
     */
    @Override
    public void startup() {
        entry(this, "startup");

        // The base startup runs first. The heartbeat then starts only if the property is on while
        // the HA manager is active, and only if it is needed.
        super.startup();

        if (isHeartbeatPropOn() && isHeartbeatNecessary()) {
            try {
                boolean sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
                trace(this, "startup", "Going to start the heartbeat function.");
                hwStartHeartbeat(sequenceDirection);
            } catch(CSMDBException e) {
                Log.exception(this, "exception", e);
            }
        }

        exit(this, "startup");
    }

    /**
     * Shutdown the driver.
     */
    @Override
    public void shutdown() {
        entry(this, "shutdown");

        // Only stop the heartbeat if the heartbeat property is set to "on"
        // and when checking the property ignore if the HA manager is active.
        if (isHeartbeatPropOn(false, true)) {
            String hwCGName = getHWCGName();
            // The heartbeat is stopped only when no hardware consistency group name is set, either
            // null or empty.
            if (hwCGName == null || hwCGName.length() == 0) {
                try {
                    boolean sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
                    trace(this, "shutdown", "Going to stop the heartbeat function.");
                    hwStopHeartbeat(sequenceDirection);
                } catch(CSMDBException e) {
                    Log.exception(this, "exception", e);
                }
            }
        }
        // Shutdown mode is set whether or not the heartbeat was stopped.
        setIsShutdownMode(true);

        exit(this, "shutdown");
    }

    /**
     * Turn the heartbeat function on or off.
     *
     * @param value  Turn the heartbeat ON(true) or OFF(false).
     *
     * @return the command result for the stop/start of the heartbeat function.
     */
    @Override
    public CmdResult setHeartbeat(boolean value) {
        entry(this, "setHeartbeat");

        // Stays null when a start is not needed or the direction lookup fails.
        CmdResult result = null;

        try {
            boolean sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
            trace(this, "setHeartbeat", "Going to stop the heartbeat function.");
            // Start only when asked to and the HA manager is active. Any other call, including a
            // start request on a standby, stops the heartbeat.
            if (value && CSM.getHaManager().isActive()) {
                if (isHeartbeatNecessary()) {
                    result = hwStartHeartbeat(sequenceDirection);
                }
            } else {
                result = hwStopHeartbeat(sequenceDirection);
            }
        } catch(CSMDBException e) {
            Log.exception(this, "exception", e);
        }

        exit(this, "setHeartbeat");
        return result;
    }

    // Determine whether the heartbeat function is on.

    protected boolean isHeartbeatPropOn() {
        return isHeartbeatPropOn(true, true);
    }

    private boolean isHeartbeatPropOn(boolean checkForHaMode, boolean checkForHSMode) {
        // heartbeat does not apply to HyperSwap
        boolean allowHeartbeat = true;
        // A set HyperSwap option turns the heartbeat off whatever the property says.
        if (checkForHSMode) {
            StateMgr sm = getStateMgr();
            if (sm != null) {
                Options option = CSM.getZoshm().getHyperswapOptions(sm, sequenceName);
                if (option != null) {
                    HyperswapOptions hyperoption = (HyperswapOptions)option;
                    if (hyperoption.isSet()) {
                        allowHeartbeat = false;
                    }
                }
            }
        }

        // With checkForHaMode false, the property is read regardless of HA state. Otherwise it is
        // read only while the HA manager is active.
        if (allowHeartbeat && (!checkForHaMode || (checkForHaMode && CSM.getHaManager().isActive()))) {
            String hbStr = SessionDBCmdHandler.findPropertySetting("heartbeat");
            trace(this, "isHeartbeatPropOn", "Heartbeat value = " + hbStr);
            // Only the exact value "on" counts. A null or any other value means off.
            return "on".equals(hbStr);
        } else {
            Log.warning(this, "isHeartbeatPropOn", "Unable to query for the heartbeat value since local server is a standby: checkForHaMode=" + checkForHaMode);
            return false;
        }
    }

    @Override
    public boolean checkIfAlreadyStarted() {
        // this is a no-op for this implementation
        return false;
    }

	/**
	 * Checks the pairs of this driver that are believed to be consistent against the state
	 * reported by the target hardware.
	 * <p>
	 * A suspended pair that is marked consistent but whose target is not DUPLEX is marked
	 * not consistent and gets an IWNR2120E result; if any pair was changed, the pairs are
	 * written back to the DB.
	 * @return an empty array, or null if the sequence direction could not be read
	 */
	public CmdResult[] checkConsistency(final CmdFlags flags,final String timestamp)
	{
		entry(this,"checkConsistency","Going to check target consistency for "+sessionName+" "+driverName);
		boolean error = false;
		final Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName,sessionName,sequenceName);
		boolean direction;
		try {
			direction = SessionDBCmdHandler.findSequenceDirection(sessionName,sequenceName);
	    } catch (final CSMDBException e) {
	    	Log.exception(this,"exception",e);
	    	// A DB failure here returns null, not an empty array, so callers can tell "check not
	    	// done" from "check done". No pair is queried or changed in that case.
	    	return null;
	    }
	    final ArrayList<PairExtended> pExList = new ArrayList<PairExtended>(pairs.size());
	    for (final PairLocal pair : pairs)
		{
			final PairExtended pEx = new PairExtended(pair);
			pExList.add(pEx);
   		}
	    Log.debug(this,"checkConsistency","Going to query targets");
	    final Hashtable revTable = this.hwQueryPairs(false,direction,pExList);
	    for(final PairExtended pEx : pExList)
	    {
	    	// revTable is keyed by the PairExtended objects in pExList, so lookups must use those
	    	// same instances. A pair with no entry keeps its stored consistency and is only
	    	// logged.
	    	final Relationship reverseRel = (Relationship) revTable.get(pEx); //query target copyset state
	    	String targetHWState = null;
	    	if(reverseRel != null)
	    	{
	    		targetHWState = reverseRel.getPairState();
	    		// A pair is flagged only when it is Suspended, currently marked consistent, and
	    		// its target does not report DUPLEX. A null pair state also counts as not DUPLEX.
	    		// Each flagged pair gets an IWNR2120E result and its consistency set to false.
	    		if ("Suspended".equals(pEx.getState()) && pEx.getIsConsistent() && !"DUPLEX".equals(targetHWState))
	    		{
    				Log.debug(this,"checkConsistency","Error: We thought this pair was consistent but the target is not duplex for Copyset "+pEx.getCopysetID());
    				error = true; // to write the updates to the DB later
    				pEx.setNewIsConsistent(false); 
    				final RMCmdResult notConsistentMsg =
    	   					new RMCmdResult("IWNR2120E", new String[] {sessionName,pEx.getCopysetID(),pEx.getSourceID(),pEx.getTargetID(),pEx.getSequenceName()});
    				notConsistentMsg.setSession(sessionName);
    				pEx.setLastResult(notConsistentMsg);
    			}
	    	}
	    	else
			{
				Log.debug(this,"checkConsistency","Unable to get target state for copysetID "+pEx.getCopysetID());
			}
		}
		// The DB is written only when at least one pair was flagged, so a clean check leaves
		// stored consistency untouched.
		if (error)
    	{
    		trace(this,"checkConsistency","There was a mismatch while doing the consistency check. Updating the DB.");
    		updatePairsInDB(pExList);
    	}
		else // do not touch the consistency in the db if no error was found.
       		trace(this,"checkConsistency","Consistency for pairs on this driver does not need to be updated.");
		exit(this,"checkConsistency");
		// The results are carried on each pair as its last result, so the returned array is always
		// empty when the check runs.
		return new CmdResult[0];
	}

	/**
	 * Handle a HyperSwap Event.
	 * <p>
	 * Marks the soft fence for reset and sets the pairs of the driver's cg to "Target Available",
	 * or to "Suspended" for MGM sessions.
	 * <p>
	 *  @param direction determines which box the event occured on   true source false target
	 *
	 *  @param cmdTime the time this event occurred
	 *
	 *  @param timestamp string timestamp identifying this particular hyperSwap request
	 */
	public void processHyperswapEvent(final boolean direction, final Date cmdTime, final String timestamp)
	{
		Log.info(this,"processHyperswapEvent","entry:" + getSequenceName() + ":" + getDriverName());
		// The soft fence is marked for reset before the pair states change. The field is volatile,
		// so other threads see the flag.
		setNeedsToResetSoftFence();
		CopyRules cr = getStateMgr().getCopyRules();
		// MGM sessions, including practice one-site, go to Suspended after a HyperSwap; every
		// other session goes to Target Available.
		if ((cr instanceof MGMRules) || (cr instanceof MGMPracticeOneSiteRules) )
			Repository.pair.updateAllPairStatesInCG(sessionName, driverName, true, "Suspended", "IWNR5404I",new String[]{sessionName}, cmdTime, sequenceName, false, direction,true,false);
		else
			Repository.pair.updateAllPairStatesInCG(sessionName, driverName, true, "Target Available", "IWNR5404I",new String[]{sessionName}, cmdTime, sequenceName, false, direction,true,false);
		Log.info(this,"processHyperswapEvent","exit");
	}

	/** this routine checks whether heartbeat check is necessary or not
	 * @return true if the sequence is shadowing without HyperSwap and is an MM sequence
	 *         (or HSIB outside MM HyperSwap rules)
	 */
	private boolean isHeartbeatNecessary()
	{
		boolean heartbeatNecessary = false;
		StateMgr sm = getStateMgr();
		try
		{
			// With no state manager, the heartbeat is reported as not necessary.
			if (sm==null)
			{
				exit(this,"isHeartbeatNecessary","heartbeat necessary?: "+heartbeatNecessary);
				return heartbeatNecessary;
			}
			Options option = CSM.getZoshm().getHyperswapOptions(sm, getSequenceName());
			if(option != null)
			{
				HyperswapOptions hyperoption = (HyperswapOptions)option;
				// While HyperSwap is set, the heartbeat is never necessary, whatever the sequence
				// type.
				if (hyperoption.isSet())
				{
					exit(this,"isHeartbeatNecessary","Hyperswap mode is on - heartbeat necessary?: "+heartbeatNecessary);
					return false;
				}
			}
			int numshadowing = Repository.pair.findNumPairsInSequenceByShadowing(sessionName,  sequenceName,  true);
			if (numshadowing == 0)
			{
				exit(this,"isHeartbeatNecessary","no pairs are shadowing in this sequence - heartbeat necessary?: "+heartbeatNecessary);
				return false;
			}
			CopyRules cr = sm.getCopyRules();
			Sequence seq = cr.getSequence(sequenceName);
			SequenceOptions so = seq.getSequenceOption(sm.getProductionRole());
			// The sequence option for the current production role is preferred; if none exists,
			// the "default" option is used.
			if (so==null)
			{
				so = seq.getSequenceOption("default");
			}
			String seqType = so.getSequenceType();
			trace(this,"isHeartbeatNecessary","copy type of sequence " + sequenceName + " is " + seqType);
			// HSIB needs a heartbeat only outside MM HyperSwap rules. For example, HSIB under
			// MMHyperswapRules gives false.
			if ( (seqType.equals("MM")) || (seqType.equals("HSIB") && !( cr instanceof MMHyperswapRules) ) )
				heartbeatNecessary = true;
		}
		catch (Exception e)
		{
			// Any failure while finding the copy type is logged and reported as no heartbeat
			// needed, never thrown.
			Log.exception(this,"exception trying to determine role pair copy type",e);
		}
		exit(this,"isHeartbeatNecessary","heartbeat necessary?: "+heartbeatNecessary);
		return heartbeatNecessary;
	}

	protected void unregisterCGNameFromSessionMgr(final String hwCGName) {
		entry(this, "unregisterCGNameFromSessionMgr", hwCGName);

		if (hwCGName != null) {
			String boxName = sourceBox;
			// a reversed sequence uses the target box
			if(! getSequenceDirection()) {
				boxName = targetBox;
			}
			// hwCGName must be a decimal integer string, or Integer.valueOf throws
			// NumberFormatException. A null name is skipped.
			getSessionMgr().unregisterGMSessionID(sessionName, boxName, Integer.valueOf(hwCGName));
		}
	}
	
	/**
	 * Registers the given hardware cg name as a session id in use with the session manager.
	 * @param hwCGName
	 */
	
	public void registerCGNameWithSessionMgr(String hwCGName)
	{
		entry(this, "registerCGNameWithSessionMgr", hwCGName);
		if (hwCGName != null) {
			String boxName = sourceBox;
			// a reversed sequence uses the target box
			if(! getSequenceDirection()) {
				boxName = targetBox;
			}
			// This uses the same box choice and integer parsing rule as
			// unregisterCGNameFromSessionMgr, so registration and release act on the same box.
			getSessionMgr().registerGMSessionIDInUse(sessionName,boxName,Integer.valueOf(hwCGName));
		}
	}

	private static class RequeryMapHolder
	{
		HashMap<PairExtended,PairEvent> pairsWithNullRelationship = new HashMap<PairExtended,PairEvent>();
   		HashMap<PairExtended,PairEvent> pairsToQueryAtTarget   = new HashMap<PairExtended,PairEvent>();
   		
   		/**
   		 * The constructor replaces the maps created by the field initializers, so the holder
   		 * shares the caller's maps rather than copies.
   		 */
   		public RequeryMapHolder(HashMap<PairExtended,PairEvent> pairsWithNullRelationship, HashMap<PairExtended,PairEvent> pairsToQueryAtTarget)
   		{
   			this.pairsWithNullRelationship = pairsWithNullRelationship;
   			this.pairsToQueryAtTarget      = pairsToQueryAtTarget;
		}

		private HashMap<PairExtended,PairEvent> getPairsWithNullRelationship()
		{
			return pairsWithNullRelationship;
		}

		private HashMap<PairExtended,PairEvent> getpairsToQueryAtTarget()
		{
			return pairsToQueryAtTarget;
		}

		@SuppressWarnings("unused")
		private void setPairsWithNullRelationship(HashMap<PairExtended,PairEvent> mapOfPairsWithNullRelationship)
		{
			this.pairsWithNullRelationship = mapOfPairsWithNullRelationship;
		}

		@SuppressWarnings("unused")
		private void setpairsToQueryAtTarget(HashMap<PairExtended,PairEvent> mapOfPairsToQueryAtTarget)
		{
			this.pairsToQueryAtTarget = mapOfPairsToQueryAtTarget;
		}
	}
	
	public void setNeedsToResetSoftFence()
	{
		this.needsToResetSoftFence = true;
	}


	protected void clearNeedsToResetSoftFence()
	{
		this.needsToResetSoftFence = false;
	}


	protected boolean getNeedsToResetSoftFence()
	{
		return this.needsToResetSoftFence;
	}

	private void trace(final Object obj, final String method, final String text) {
		Log.trace(obj,method, "== "+getSessionName()+" == " + text);
	}

	private void trace(final Object obj, final String method, final String text, final String [] inserts) {
		Log.trace(obj,method, "== "+getSessionName()+" == " + text, inserts);
	}

	private void entry(final Object obj, final String method) {
		Log.entry(obj,method, "== "+getSessionName()+" == "+"");
	}

	private void entry(final Object obj, final String method, final Object[] inserts) {
		Log.entry(obj,method, "== "+getSessionName()+" == "+inserts );
	}

	private void entry(final Object obj, final String method,final String text) {
		Log.entry(obj,method, "== "+getSessionName()+" == "+text );
	}

	private void exit(final Object obj, final String method) {
		Log.exit(obj,method, "== "+getSessionName()+" == ");
	}

	private void exit(final Object obj, final String method,final Object text) {
		Log.exit(obj,method, "== "+getSessionName()+" == "+text);
	}

	@Override
	public Collection<CmdResult> setUserDefinedCGName(String cgName) throws ControlException
	{
		return null;
	}

	/**
	 *  Returns whether the session member should use the multi-target format.
	 *  The un-documented property #gm.sessionmember.multitarget.format overrides the decision when set;
	 *  otherwise the stored flag is used, and failing that whether the multi-target feature code is installed.
	 *   
	 * @return boolean true if the multi-target format should be used
	 */
	
	protected boolean shouldSessionMemberUseMTformat(){
		final String METHOD = "shouldSessionMemberUseMTformat";
		boolean ret = false;
		
		// When set, the property decides alone, with true as the fallback value.
		if (CSMConfiguration.isSet(CSMConfiguration.GM_SESSIONMEMBER_MT_FORMAT)){
			trace(this,METHOD,"gm.sessionmember.multitarget.format was set so override with property setting");
			ret = CSMConfiguration.get(CSMConfiguration.GM_SESSIONMEMBER_MT_FORMAT,true);
		} else {
			// Only a stored true is final. A stored false falls through to a feature code lookup
			// on every call.
			if (sessionMemberUsesMTformat){
				ret = sessionMemberUsesMTformat;
			} else {
				if (isMultiTargetFeatureCodeInstalledOnSource()){
					ret = true;
				} else {
					ret = false;
				}
			}
		}
		
		return ret;
	}

	private void setSessionMemberUsesMTformat(boolean originalMTFormat) {
		sessionMemberUsesMTformat = originalMTFormat;
		
	}

	private boolean isMultiTargetFeatureCodeInstalledOnSource() {
		System.out.println("state mgr " + getStateMgr().getSessionName());
		System.out.println(" seq name " + sequenceName + " getSequenceInfo(sequenceName) " + getStateMgr().getSequenceInfo(sequenceName));
   	   	// When the sequence direction is false, the target box is checked instead of the source
   	   	// box, despite the method name. getSequenceInfo must not return null here.
   	   	boolean direction = getStateMgr().getSequenceInfo(sequenceName).getSeqDirection() ;
   	   	if(direction)
		{
			return FeatureCodeServiceLocator.getInstance().getFeatureCodeService(getSourceBox()).isFeatureCodeInstalled(new MultiTargetFeatureCode());	
		}
		else
		{
			return FeatureCodeServiceLocator.getInstance().getFeatureCodeService(getTargetBox()).isFeatureCodeInstalled(new MultiTargetFeatureCode());
		}


	}
}
