package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.ManageSessionFlags;
import com.ibm.csm.common.hw.base.ess.ManageSessionMemberFlags;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.base.ess.SessionFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCSessionsAndDevicesResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ResetSecondaryReserveOption;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.hw.ess.ccw.sense.SenseHelper;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.sense.ControlUnitSense;
import com.ibm.ess.api.tools.ByteArrayConverter;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

public class ESSMMDriver extends ESSBaseDriver implements MMInterface {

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
}
