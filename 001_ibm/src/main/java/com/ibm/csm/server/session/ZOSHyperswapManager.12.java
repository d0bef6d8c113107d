package com.ibm.csm.server.session;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.HSIBCmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.ESSHSIBDriver;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.options.ZOSHardenedFreezeOptionsChangeHandler;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.hyperswap.HSIBCommandResult;
import com.ibm.ess.api.client.hyperswap.HSRAElement;
import com.ibm.ess.api.client.hyperswap.HSRPGenericElement;
import com.ibm.ess.api.client.hyperswap.HSRPSSIDElement;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapResponsePacket;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ZOSHyperswapManager implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager {

    /**
     * This field is both the monitor that serialises configuration loads and the name of the
     * user-defined consistency group currently being loaded. sendSessionConfigurationSync
     * overwrites it on entry and resets it on every exit path.
     */
    private String loadLock = new String("");
    private Map<ZOSID, ZOSHyperswapHandler> hyperswapHandlers = new Hashtable<>();

    private StateChangeEvent getHyperSwapStateChangeEvent(StateMgr stateMgr, String sequenceName) {

        // In a multi-target session, any sequence other than H1-H2 or H1-H3 gets the h2h3 event. A
        // null sequenceName throws NullPointerException on this branch.
        if (stateMgr.isMultiTargetMMRules()) {
            if (sequenceName.equals("H1-H2")) {
                return new StateChangeEvent("hyperswap h1h2 event", sequenceName);
            } else if (sequenceName.equals("H1-H3")) {
                return new StateChangeEvent("hyperswap h1h3 event", sequenceName);
            } else {
                return new StateChangeEvent("hyperswap h2h3 event", sequenceName);
            }

        } else {
            return new StateChangeEvent("hyperswap event", sequenceName);
        }
    }

    /**
     * Queries the HSIB for its hyperswap configuration to establish that session is in an expected state. If its not,
     * and the direction does not match what is in the database table then the session is driven for hyperswap.
     * 
     * @param driver
     *            the driver whose session and sequence are checked
     * @param callerHasLock
     *            whether the caller already holds the session lock
     */
    public void runHSIBStateCheck(DriverLocal driver, boolean callerHasLock) {

        if (driver == null) {
            return;
        }
        // A null driver is ignored.
        runHSIBStateCheck(driver.getSessionName(), callerHasLock, driver.getSequenceName());
    }

    public void runHSIBStateCheck(String sessionName, boolean callerHasLock, String sequenceName) {

        Log.info(this, "runHSIBStateCheck", "entry with sessionName = " + sessionName);
        SessionMgr sessionMgr = getSessionMgr();
        if (sessionMgr == null) {
            Log.error(this, "runHSIBStateCheck", "SessionMgr is null");
            return;
        }
        StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
        // Sessions still in the Defined state have no HSIB configuration to compare, so they are
        // skipped.
        if (stateMgr.getState().equals("Defined")) {
            Log.error(this, "runHSIBStateCheck", "state is defined");
            return;
        }

        boolean checkForSwap = true;
        boolean setIsHWCG = setIsHWCG(sessionName, sequenceName);
        boolean tpcrExpectsConfig = anyOld(setIsHWCG, sessionName, sequenceName);

        if (tpcrExpectsConfig) {
            ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);
            if (hyperswapHandler == null) {
                Log.error(this, "runHSIBStateCheck", "Hyperswap Handler is null");
                return;
            }

            HSIBCommandResult res = hyperswapHandler.pingHSIB(sessionName, hyperswapHandler.getDefaultTimeout(),
                    sequenceName);
            if (res != null && res.getResults() != null) {
                if (isNotLoaded(res.getResults())) {
                    Log.info(this, "runHSIBStateCheck", "no config found for session" + sessionName);
                    clearCachedHSDirection(sessionName, sequenceName);
                } else {
                    Log.info(this, "runHSIBStateCheck", "config found for session" + sessionName);
                    // With a loaded configuration, the direction comparison below is skipped and
                    // only the driver state checks run.
                    checkForSwap = false;
                }
            } else {
                Log.error(this, "runHSIBStateCheck", "res or res.getResults is null");
            }
        }

        boolean newDir = getHyperswapDirection(sessionName, sequenceName);
        // A swap is processed only when a configuration is expected, the HSIB did not report one
        // loaded (or the ping failed), and the current direction differs from the stored one.
        // Otherwise the drivers are only state-checked.
        if (checkForSwap && tpcrExpectsConfig && newDir != getHyperswapDirectionFromDB(sessionName, sequenceName)) {
            processSwapEvent(sessionName, callerHasLock, sequenceName, false);

            // The state change event is raised only when HyperSwap or hardened freeze options
            // exist.
            if (setIsHWCG) {

                stateMgr.processEvent(getHyperSwapStateChangeEvent(stateMgr, sequenceName));
            }
        } else {

            // iterate through all drivers for this session and call
            // hyperswapStateCheck on each driver.
            Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(sequenceName,
                    sessionName);
            for (DriverLocal driver : drivers) {
                // Each driver's failure is logged on its own so the remaining drivers are still
                // checked.
                try {
                    DriverControl dc = driver.getCgInfo();

                    // only ESS driver supports H/S state check
                    if (dc instanceof ESSHSIBDriver) {
                        Log.info(this, "runHSIBStateCheck()",
                                "About to run hyperswap state check.  direction = "
                                        + newDir);
                        ((ESSHSIBDriver) dc).hyperswapStateCheck();
                    } else {
                        dc.stateCheck();
                    }
                } catch (Exception e) {
                    Log.exception(this, "runHSIBStateCheck()", e);
                }
            }
        }

        // if loading is enabled and TPCR does not expect the config to be
        // here, try to reload.
        if (!tpcrExpectsConfig && stateMgr.isRolePairAllPrepared(sequenceName)) {
            HyperswapOptions opts = getHyperswapOptions(stateMgr, sequenceName);
            if (opts != null && opts.isSet()) {
                // Note that this may be called on a reconcile thread so an
                // asynchronous load is preferred.
                asyncLoadOnStart(sessionName, sequenceName);
            }
        }
        Log.info(this, "runHSIBStateCheck", "exit");
    }

    private int sendSessionConfigurationSync(String sessionName, String sequenceName, long timeout,
            boolean preparedOnly, boolean callerHasLock, ArrayList<SequenceInfo> seqsToLoad) {

        final String METHOD_NAME = "sendSessionConfigurationSync";
        Log.info(this, METHOD_NAME, "entry");

        // make sure we only load once for sessions in the same shared cg
        String lockName = "NOT_USER_DEFINED";
        boolean anotherSharedSessionDoingLoad = false;
        // The group name is consulted only for a shared load of more than one sequence. The first
        // non-null user-defined name found is used.
        if (seqsToLoad.size() > 1) {

            String userDefinedCGName = null;
            for (SequenceInfo seq : seqsToLoad) {
                userDefinedCGName = seq.getUserDefinedCGName();
                if (userDefinedCGName != null) {
                    break;
                }
            }
            if (userDefinedCGName != null && userDefinedCGName.equals(loadLock)) {
                Log.trace(this, METHOD_NAME, "another thread is already loading the same shared cg");
                anotherSharedSessionDoingLoad = true;
            } else {
                lockName = userDefinedCGName;
            }
        }
        // A thread already inside a load, or another session of the same shared consistency group,
        // returns 0 without loading a second time.
        if (Thread.holdsLock(loadLock) || anotherSharedSessionDoingLoad) {
            Log.info(this, METHOD_NAME, "Load attemped by a thread already in process of doing a load.  "
                    + "Not going to do a second load");
            return 0;
        }

        StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);

        // The session lock is taken before the load monitor. It is released in the finally block,
        // or before the early return when no handler exists, and only if this method took it.
        if (!callerHasLock) {
            stateMgr.getSessionLock().lockSession();
        }

        synchronized (loadLock) {

            loadLock = lockName;

            logAttemptingLoadMessage(sessionName, getHardenedFreezeOption(sessionName, sequenceName));

            Log.info(this, METHOD_NAME, "got lock  lockName: " + lockName);

            ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);
            ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(context.getZOSID());
            if (hyperswapHandler == null) {
                Log.info(this, METHOD_NAME, "HyperswapHandler is null");
                if (!callerHasLock) {
                    stateMgr.getSessionLock().unlockSession();
                }
                loadLock = "";
                return 100;
            }
            try {

                // The context records whether the caller held the lock during the load. The
                // finally block resets it only when this method took the lock itself.
                context.setHasLockDuringLoad(callerHasLock);

                SequenceInfo.IOSLoadState state;
                // A hardened freeze option of 1 marks a hardened freeze load. Any other value
                // marks a HyperSwap load.
                if (getHardenedFreezeOption(sessionName, sequenceName) == 1) {
                    state = SequenceInfo.IOSLoadState.HF_Load_Issued;
                } else {
                    state = SequenceInfo.IOSLoadState.HS_Load_Issued;
                }

                // Optionally handle the parallel sequence of a multi-target session.
                boolean reloadOtherHSSequence = CSMConfiguration.get(
                        "com.ibm.csm.server.session.ZOSHyperswapManager."
                                + "reloadOtherHSSequence", false);
                if (stateMgr.isMultiTargetMMRules() && reloadOtherHSSequence) {
                    handleParallelSequence(stateMgr, sessionName, sequenceName);
                }

                // Every session in the shared load gets the state for this sequenceName. Sessions
                // without a state manager are skipped.
                for (SequenceInfo seq : seqsToLoad) {
                    StateMgr sm = StateMgr.getStateMgr(seq.getSessionName());
                    if (sm != null) {
                        sm.setIOSStateForSequence(sequenceName, state);
                    }
                }
                // have to remove any existing load failed message from all sequences.
                // We can't just remove if from the current sequence because we are
                // doing a shared load.
                removeLoadFailedStatusMessageFromAllSessions(seqsToLoad);

                HSIBCommandResult commandResult = hyperswapHandler.sendSessionConfigurationSync(sessionName, timeout,
                        preparedOnly, true, false, sequenceName);

                if (commandResult.getReturnCode() == -10) {
                    // CSM timed out communicating with HSIB
                    // Set last result on all pairs to inform users of load time out
                    CmdResult result = new CmdResult();
                    String loadType = getLoadType(getHardenedFreezeOption(sessionName, sequenceName));
                    result.setMsgKey("IWNR5441E");
                    result.setInserts(
                            new String[] { loadType, sessionName, Integer.toString(-10),
                                    Integer.toString(0) });

                    // Every pair of every driver in the sequence gets the timeout message, with
                    // -10 and 0 as its numeric inserts.
                    Collection<DriverLocal> allDrivers = Repository.driver.findDriversBySequence(
                            sequenceName, sessionName);
                    for (DriverLocal driver : allDrivers) {
                        Repository.pair.updatePairLastResultsByDriver(driver.getDriverName(),
                                sessionName, result, sequenceName);
                    }
                }

                logLoadCompleteMessage(sessionName, sequenceName, getHardenedFreezeOption(sessionName, sequenceName),
                        commandResult, hyperswapHandler);

                // An unsuccessful hardened freeze load leaves the sequence in the HF_Not_Loaded state.
                if (!commandResult.isSuccessfulLoad() && state == SequenceInfo.IOSLoadState.HF_Load_Issued) {
                    state = SequenceInfo.IOSLoadState.HF_Not_Loaded;
                    stateMgr.setIOSStateForSequence(sequenceName, state);
                }
                Log.info(this, METHOD_NAME, "exit");
                return commandResult.getReturnCode();
            } catch (Throwable t) {
                Log.exception(this, METHOD_NAME, t);
                return -100;
            } finally {

                if (!callerHasLock) {
                    context.setHasLockDuringLoad(false);
                    stateMgr.getSessionLock().unlockSession();
                }
                loadLock = "";
            }
        }
    }

    private void setNEDNotFoundError(String sessionName, Map<SSIDPair, List<Pair>> ssids, List<Pair> pairs,
            ZOSHyperswapResponsePacket hsrp, boolean direction, boolean reversed) {
        Log.info(this, "setNEDNotFoundError", "entry, sessionName = " + sessionName + ", reversed = " + reversed);

        if (hsrp == null) {
            Log.info(this, "setNEDNotFoundError", "exit - hsrp pairs is null");
            return;
        }

        if (hsrp.getSsidPairs() == null) {
            Log.info(this, "setNEDNotFoundError", "exit - ssid pairs is null");
            return;
        }

        if (hsrp.getHsraHeader() == null) {
            Log.info(this, "setNEDNotFoundError", "exit - swap array header is null");
            return;
        }

        List<PairLocal> pairsToSetLastResults = new LinkedList<PairLocal>();

        if (ssids.size() != hsrp.getSsidPairs().size()) {
            Log.info(this, "setNEDNotFoundError",
                    "exit - # of ssid pairs is not the same: " + ssids.size() + ", " + hsrp.getSsidPairs().size());
            return;
        }

        // Because matching is positional, nothing is written unless the pair count equals the
        // header's array entry count and the SSID counts agree.
        if (pairs.size() != hsrp.getHsraHeader().getArrayEntries()) {
            Log.info(this, "setNEDNotFoundError",
                    "exit - # of pairs is not the same: " + pairs.size() + ", "
                            + hsrp.getHsraHeader().getSwapArraySize());
            return;
        }

        Iterator<Pair> pairsItr = pairs.iterator();
        for (HSRPGenericElement ssidElement : hsrp.getSsidPairs()) {

            if (ssidElement.getSwapArray() == null) {
                Log.info(this, "setNEDNotFoundError", "no swap array");
                continue;
            }

            Iterator<HSRAElement> swapItr = ssidElement.getSwapArray().iterator();
            // One pairs iterator is shared across all SSID elements, so pairs are matched to
            // swap-array entries strictly by position. An element with no swap array consumes no
            // pairs.
            while (swapItr.hasNext() && pairsItr.hasNext()) {
                Pair pair = pairsItr.next();
                HSRAElement element = swapItr.next();

                HSIBCmdResult res = null;

                boolean srcError = (element.getFlags() & 0x4000) != 0;
                int sourceReturnCode = getIntegerFromPortionOfByteArray(element.getFromNED(), 16);
                boolean tgtError = (element.getFlags() & 0x2000) != 0;
                int targetReturnCode = getIntegerFromPortionOfByteArray(element.getToNED(), 16);

                String srcId = pair.getSourceID();
                String tgtId = pair.getTargetID();

                try {
                    // A NED that isNedFound rejects also counts as an error. On an encoding
                    // failure, only the flag bits decide.
                    srcError |= !isNedFound(element.getFromNED());
                    tgtError |= !isNedFound(element.getToNED());
                } catch (UnsupportedEncodingException uee) {
                    Log.exception(this, "setNEDNotFoundError", uee);
                }

                // The IDs are swapped when reversed equals direction. For example, direction true
                // and reversed false leaves the IDs as they are, while both true swaps them.
                if ((reversed && direction) || (!reversed && !direction)) {
                    // switch source and target
                    String temp = srcId;
                    srcId = tgtId;
                    tgtId = temp;
                }

                // The error flags and return codes follow only reversed, independent of direction.
                // With both true, the IDs and the errors are each swapped once, so they stay
                // aligned with each other.
                if (reversed) {

                    boolean temp = srcError;
                    srcError = tgtError;
                    tgtError = temp;

                    int temprc = sourceReturnCode;
                    sourceReturnCode = targetReturnCode;
                    targetReturnCode = temprc;
                }

                if (!srcError && !tgtError) {
                    // clear the message
                    PairLocal pairLocal = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), sessionName);
                    // A clean result replaces only a successful or HyperSwap/hardened-freeze
                    // message, so unrelated errors on the pair are kept.
                    if (pairLocal != null && (pairLocal.getLastResult().isSuccessful()
                            || ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pairLocal.getLastResult()
                                    .getMsgKey()))) {
                        pairLocal.setLastResult(new CmdResult("IWNH1000I", new String[0]));
                        pairsToSetLastResults.add(pairLocal);
                    }
                    continue;
                }

                try {
                    // At least one side is in error here, so res is always set before use.
                    if (srcError && tgtError) {
                        res = new HSIBCmdResult("IWNR5402E",
                                new String[] { srcId, tgtId, Integer.toString(sourceReturnCode),
                                        Integer.toString(targetReturnCode) });
                    } else if (srcError) {
                        res = new HSIBCmdResult("IWNR5400E", new String[] { srcId, Integer.toString(sourceReturnCode) });
                    } else if (tgtError) {
                        res = new HSIBCmdResult("IWNR5401E", new String[] { tgtId, Integer.toString(targetReturnCode) });
                    }
                    PairLocal pairLocal = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), sessionName);
                    if (pairLocal == null) {
                        StringBuffer message = new StringBuffer("");
                        message.append("Pair with source ").append(pair.getSourceID());
                        message.append(" and target ").append(pair.getTargetID()).append(" was not found.");
                        Log.error(this, "setNEDNotFoundError()", message.toString());
                        continue;
                    }
                    pairLocal.setLastResult(res);
                    pairsToSetLastResults.add(pairLocal);

                } catch (IllegalArgumentException e) {
                    Log.exception(this, "setNEDNotFoundError", e);
                }
            }
        }

        // Updates are written after the loop. An exception stops the remaining writes and is
        // logged.
        if (!pairsToSetLastResults.isEmpty()) {

            try {
                Iterator<PairLocal> listItr = pairsToSetLastResults.iterator();
                while (listItr.hasNext()) {
                    PairLocal pl = listItr.next();
                    Repository.pair.updatePairLastResult(pl);
                }
            } catch (Exception e) {
                Log.exception(this, "setNEDNotFoundError", e);
            }
        }

        Log.info(this, "setNEDNotFoundError", "exit");
    }

    private void setTgtOnlineError(String sessionName, ZOSHyperswapResponsePacket hsrp, boolean direction) {
        Log.info(this, "setTgtOnlineError", "entry, sessionName = " + sessionName);
        if (hsrp == null) {
            Log.info(this, "setTgtOnlineError", "exit - hsrp pairs is null");
            return;
        }

        if (hsrp.getSsidPairs() == null) {
            Log.info(this, "setTgtOnlineError", "exit - ssid pairs is null");
            return;
        }

        List<PairLocal> pairsToSetLastResults = new LinkedList<PairLocal>();

        Iterator<HSRPGenericElement> itr = hsrp.getSsidPairs().iterator();
        while (itr.hasNext()) {
            // Every SSID entry must be an HSRPSSIDElement. Any other type throws
            // ClassCastException.
            HSRPSSIDElement ssidElement = (HSRPSSIDElement) itr.next();

            if (ssidElement.getSwapArray() == null) {
                Log.info(this, "setTgtOnlineError", "no swap array");
                continue;
            }

            for (HSRAElement element : ssidElement.getSwapArray()) {

                try {

                    ESSVolumeIdentification source = parseNED(element.getFromNED());
                    ESSVolumeIdentification target = parseNED(element.getToNED());
                    // When direction is false, source and target are swapped before the pair
                    // lookup.
                    if (!direction) {
                        // swap source and target
                        ESSVolumeIdentification temp = source;
                        source = target;
                        target = temp;
                    }

                    CmdResult res;
                    // Flag bit 0x40000 is 262144, which appears in the message as the hex string
                    // 40000.
                    if ((element.getFlags() & 0x40000) != 0) {
                        res = new HSIBCmdResult("IWNR5423E",
                                new String[] { Integer.toHexString(262144),
                                        source.getElementID(), target.getElementID() });
                    } else {
                        res = new CmdResult("IWNH1000I", new String[0]);
                    }
                    PairLocal pairLocal = Repository.pair.findPair(source.getElementID(), target.getElementID(),
                            sessionName);
                    if (pairLocal == null) {
                        StringBuffer message = new StringBuffer("");
                        message.append("Pair with source ").append(source.getElementID());
                        message.append(" and target ").append(target.getElementID()).append(" was not found.");
                        Log.error(this, "setTgtOnlineError()", message.toString());
                        continue;
                    }
                    // An error is always recorded. A clean result overwrites only a successful or
                    // HyperSwap/hardened-freeze message.
                    if (res.isError() || pairLocal.getLastResult().isSuccessful()
                            || ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pairLocal.getLastResult()
                                    .getMsgKey())) {
                        pairLocal.setLastResult(res);
                        pairsToSetLastResults.add(pairLocal);
                    }

                } catch (IllegalArgumentException e) {
                    Log.exception(this, "setTgtOnlineError", e);
                } catch (UnsupportedEncodingException e) {
                    Log.exception(this, "setTgtOnlineError", e);
                }
            }
        }

        if (!pairsToSetLastResults.isEmpty()) {

            try {
                Iterator<PairLocal> listItr = pairsToSetLastResults.iterator();
                while (listItr.hasNext()) {
                    PairLocal pl = listItr.next();
                    Repository.pair.updatePairLastResult(pl);
                }
            } catch (Exception e) {
                Log.exception(this, "setTgtOnlineError", e);
            }
        }

        Log.info(this, "setTgtOnlineError", "exit");
    }

    /**
     * Determines if a session is manageable by Hyperswap. For the session to be manageable it must have
     * HyperSwap options set or use Metro Mirror HyperSwap copy rules.
     * 
     * @param overview
     *            The Session Overview object
     * @param sequenceName
     *            H1-H2, H1-H3, H2-H3
     * @return true if manageable, false if not
     */
    public boolean isManageableByHyperswap(SessionOverview overview, String sequenceName) {

        if (overview == null) {
            return false;
        }

        return isManageableByHyperswap(overview.getSessionName(), sequenceName);
    }

    public boolean isManageableByHyperswap(String sessionName, String sequenceName) {

        final String METHOD = "isManageableByHyperswap";

        StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
        if (stateMgr != null) {

            CopyRules rules = stateMgr.getCopyRules();
            if (rules != null) {
                // Metro Mirror HyperSwap rules alone make the session manageable. Otherwise the
                // HyperSwap options must be present and set. A missing state manager or missing
                // copy rules gives false.
                if ((Object) rules instanceof MMHyperswapRules) {
                    return true;
                }

                HyperswapOptions option = getHyperswapOptions(stateMgr, sequenceName);
                if (option != null && option.isSet()) {
                    return true;
                }

                return false;

            }
        }

        return false;
    }

    /**
     * Determines if the session has HyperSwap options or hardened freeze options set.
     * 
     * @return true if either option is set
     */
    private boolean setIsHWCG(String sessionName, String sequenceName) {

        boolean setIsHWCG = false;

        SessionMgr sessionMgr = getSessionMgr();
        StateMgr sessionStateMgr = sessionMgr.getSessionStateMgr(sessionName);
        Options option = getHyperswapOptions(sessionStateMgr, sequenceName);

        ZOSHardenedFreezeOption hardenedFreezeOptions = getHardenedFreezeOptions(sessionStateMgr, sequenceName);

        // The mere presence of either options object counts, whether or not isSet is true.
        if (option != null || hardenedFreezeOptions != null) {
            setIsHWCG = true;
        }

        return setIsHWCG;
    }

    public int sendFiconChannelPathQuerySync(String[] essVolIDs, ZOSID zosid) {

        final String METHOD_NAME = "sendFiconChannelPathQuerySync";
        Log.entry(this, METHOD_NAME, "num volids " + essVolIDs.length);
        int result = 0;
        ZOSHyperswapHandler hyperswapHandler;

        // Lookup and creation run under the map's monitor so concurrent callers do not create two
        // handlers for the same ID. A null zosid always creates a new handler, stored under the
        // handler's own ID.
        synchronized (hyperswapHandlers) {
            if (null != zosid && hyperswapHandlers.containsKey(zosid)) {
                hyperswapHandler = hyperswapHandlers.get(zosid);
            } else {
                hyperswapHandler = createZOSHyperswapHandler(zosid);
                hyperswapHandlers.putIfAbsent(hyperswapHandler.getZOSID(), hyperswapHandler);
            }
        }

        if (hyperswapHandler == null) {
            Log.info(this, "sendFiconChannelPathQuerySync", "HyperswapHandler is null");
            return 100;
        }

        try {
            HSIBCommandResult commandResult = hyperswapHandler.sendFiconChannelPathQuerySync(essVolIDs, getTimeout(
                    hyperswapHandler));

            result = commandResult.getReturnCode();
            if (result == -10) {
                // CSM timed out communicating with HSIB
                Log.trace(this, METHOD_NAME, "FICON status query has timed out.");
            }

            // Link-change results are processed only on 0. A timeout (-10) or any other code is
            // returned unchanged, and a Throwable returns -101.
            if (result == 0) {
                processLinkChangedEvent(commandResult.getResults());
            } else {
                Log.exit(this, METHOD_NAME, "Exit with code: " + result);
                return result;
            }

        } catch (Throwable t) {
            Log.exception(this, METHOD_NAME, t);
            return -101;
        }

        return result;
    }

    public long getTimeout(ZOSHyperswapHandler hyperswapHandler) {
        // 90000 is used only when no handler is given. Otherwise the handler's default applies.
        long timeout = (long) 90000;
        if (null != hyperswapHandler) {
            timeout = hyperswapHandler.getDefaultTimeout();
        }
        return timeout;
    }

}
