package com.ibm.csm.server.session;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.policy.status.HyperswapMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.HSIBCmdResult;
import com.ibm.csm.common.results.query.PairInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.options.ZOSHardenedFreezeOptionsChangeHandler;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.hyperswap.HSIBCommandResult;
import com.ibm.ess.api.client.hyperswap.HSRAElement;
import com.ibm.ess.api.client.hyperswap.HSRAHeader;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapResponsePacket;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.tools.ByteArrayConverter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Manages z/OS HyperSwap operations.
 *
 */

public class ZOSHyperswapManager implements IZOSHyperswapManager, InternalEventListener,
CSMComponent, IZOSEventManager {

    private final ZOSShortNameMap shortNameMap = new ZOSShortNameMap();

    public ESSVolumeIdentification parseNED(byte[] NED) throws IllegalArgumentException, UnsupportedEncodingException {

        // A NED must be exactly 32 bytes. A null array fails here with a NullPointerException
        // before any parsing starts. The fields are read at fixed offsets: device type at bytes
        // 4-9, sequence number at bytes 18-29, LSS at byte 30 and CCA at byte 31.
        if (NED.length != 32) {
            throw new IllegalArgumentException("NED parameter is incorrect length");
        }

        String boxName = "";
        int lss = 0;
        int cca = 0;
        byte[] deviceTypeBytes = new byte[6];
        System.arraycopy(NED,  4, deviceTypeBytes, 0, deviceTypeBytes.length);
        // The text fields are EBCDIC, so they are decoded with code page Cp1047. If the JVM does
        // not provide that charset, UnsupportedEncodingException is thrown to the caller.
        String deviceType = removeLeadingZeroes(new String(deviceTypeBytes, "Cp1047"));

        byte[] sequenceNumberBytes = new byte[12];
        System.arraycopy(NED,  18, sequenceNumberBytes, 0, sequenceNumberBytes.length);
        String sequenceNumber = removeLeadingZeroes( new String( sequenceNumberBytes, "Cp1047"));

        // Short serials are padded back to at least five characters. For example, "000000000A12"
        // is stripped to "A12" and padded to "00A12". An all-zero serial is stripped to "" and
        // becomes "00000".
        while( sequenceNumber.length() < 5){
            sequenceNumber = "0" + sequenceNumber;
        }

        // The box name has the form device type, dot, serial. For example, a device type of
        // "002107" and the serial above give "2107.00A12".
        boxName = deviceType + "." + sequenceNumber;
        lss = ByteArrayConverter.convertByteToInt(NED[30]);
        cca = ByteArrayConverter.convertByteToInt(NED[31]);

        return new ESSVolumeIdentification(boxName, lss, cca);
    }

    private String removeLeadingZeroes(String string) {

        //remove all the leading zeros
        while (string.startsWith("0") && string.length() >= 1) {
            string = string.substring(1);
        }

        return string;
    }

    public void sendPurgeConfiguration(String sessionName, String sequenceName) {

        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);

        if (hyperswapHandler == null) {
            Log.error(this, "sendPurgeConfiguration", "hyperswapHandler is null");
            return;
        }

        // The purge type follows the sequence's current load type. HS-loaded sequences purge as HS
        // and all others purge as MM.
        PurgeType pt = isHSLoadType(sessionName, sequenceName) ? ZOSHyperswapManager.PurgeType.HS
                : ZOSHyperswapManager.PurgeType.MM;

        HSIBCommandResult res = hyperswapHandler.sendPurgeConfigurationSync(sessionName,
                hyperswapHandler.getDefaultTimeout(), pt, sequenceName, false);

        // The outer return code reports the exchange itself, and the packet's own code is read
        // only when the exchange succeeded. A missing result packet is logged as a failure and no
        // cleanup is done.
        if (res.getReturnCode() != 0 || res.getResults() == null) {
            Log.error(this, "sendPurgeConfiguration", "res failed: " + res.getReturnCode());
        } else {

            int retCode = res.getResults().getReturnCode();
            // Return code 0 or 12 from the packet counts as purged, whatever the reason code.
            if (retCode == 0 || retCode == 12) {

                // clear any persisted hyperswap degraded messages
                removeAnyDegradedWarningMessages(sessionName, sequenceName);

                this.updateSequenceIOSState(sessionName, sequenceName, pt, SequenceInfo.IOSLoadState.HS_Not_Loaded);
                ArrayList<SequenceInfo> sequencesToRemove = findSequencesToLoad(sessionName, sequenceName);
                removeLoadFailedStatusMessageFromAllSessions(sequencesToRemove);

                // clear cached hyperswap direction
                clearCachedHSDirection(sessionName, sequenceName);

                // set pairs as new
                if (getSessionMgr() != null) {
                    PairInfo pairInfo = getSessionMgr().getPairInfo(sessionName, sequenceName);
                    Pair[] pairs = pairInfo.getPairs();
                    setIsNew(pairs, sessionName, sequenceName);
                }

            }
        }
    }

    /**
     * Purges the configuration from the z/OS System for preference between HS and HF.
     * @param sessionName Name of session being purged from z/OS system
     * @param sequenceName Name of sequence being purged from z/OS system
     * @param useOldHSConfigName  True is the old HyperSwap configuration name should be used instead of the long one.
     * @return Result of purging the configuration from the system.
     */
    public CmdResult purgeConfiguration(String sessionName, String sequenceName, boolean useOldHSConfigName) {

        // Determine method purge type and call the next version of the method with more parameter.
        PurgeType pt = isHSLoadType(sessionName, sequenceName) ? ZOSHyperswapManager.PurgeType.HS
                : ZOSHyperswapManager.PurgeType.MM;

        return purgeConfiguration(sessionName, sequenceName, pt, useOldHSConfigName);
    }

    private void updateSequenceIOSState(String sessionName, String sequenceName,
            PurgeType pt, SequenceInfo.IOSLoadState state) {
        final String METHOD = "updateSequenceIOSState";
        StateMgr stateMgr = StateMgr.getStateMgr(sessionName);
        if (null == stateMgr) {
            // The lookup is retried with the trimmed session name when the exact name finds no
            // state manager.
            Log.error(this, METHOD, "stateMgr was null - try trim..");
            stateMgr = StateMgr.getStateMgr(sessionName.trim());
        }
        if (null != sequenceName && null != pt) {
            stateMgr.setIOSStateForSequence(sequenceName, pt, state);
        } else {
            Log.error(this, METHOD, "sequenceName or pt were null, not updating IOS State for sequence.");
        }
    }

    private CmdResult attemptReloadOrPurge(String sessionName, String sequenceName) {
        final String METHOD = "attemptReloadOrPurge";
        // If other loaded sequences still share the configuration, reload it instead of purging it.
        Log.entry(this, METHOD, sessionName + "|" + sequenceName);
        // Null means no reload was needed or possible, and the caller then sends a real purge. A
        // non-null result means a reload was attempted, or the purge was refused as a duplicate.
        CmdResult returnResult = null;
        getSessionMgr().getSessionStateMgr(sessionName).setPurgingConfig(false, true);

        ArrayList<SequenceInfo> seqsToLoad = findAllLoadedSequences(sessionName, sequenceName);

        // Do not allow duplicated purge
        if ( areAnySequencesAlreadyPurging(seqsToLoad) ) {
            // This returns before the load-failed messages are cleared and before any reload is
            // tried.
            return new HyperswapMessage(sequenceName, "IWNR5450E", new String[]{sequenceName, sessionName}, sessionName);
        }

        removeLoadFailedStatusMessageFromAllSessions(sessionName, sequenceName);

        // Reload the config with the remaining loaded sequences.
        if ( !seqsToLoad.isEmpty() && areAnySequencesAlreadyLoaded(seqsToLoad) ) {

            String sessionToLoad = null;
            String sequenceToLoad = null;
            boolean sessionFound = false;

            // The first sequence with both a session name and a sequence name is used to drive the
            // reload. Later entries are ignored.
            for (SequenceInfo seqInfo : seqsToLoad) {
                sessionToLoad = seqInfo.getSessionName();
                sequenceToLoad = seqInfo.getSequenceName();
                if (sessionToLoad != null && sequenceToLoad != null) {
                   sessionFound = true;
                   break;
                }
            }

            if ( sessionFound ) {
                // There is other session in memory use the current sessionToLoad
                Log.keyEvent(this, METHOD , "*****HYPERSWAP************ There are other sessions still in the config, reload instead of purge" , sessionName);

                // Remove the purged session from the short name map
                shortNameMap.removeSessionName(sessionName);

                // Use any loaded sessionToLoad to trigger reload
                returnResult = loadOnStart(sessionToLoad, true, sequenceToLoad);
            }
        }

        getSessionMgr().getSessionStateMgr(sessionName).setPurgingConfig(true, false);

        return returnResult;
    }

    /**
     * Purges the configuration from the z/OS System.
     * @param sessionName Name of session being purged from z/OS system
     * @param sequenceName Name of sequence being purged from z/OS system
     * @param pt Purge type
     * @param useOldHSConfigName True if the old HyperSwap config name should be used instead of the long name, otherwise false.
     * @return Result of purging the configuration from the system.
     */
    public CmdResult purgeConfiguration(String sessionName, String sequenceName, PurgeType pt, boolean useOldHSConfigName) {
        final String METHOD = "purgeConfiguration";
        Log.keyEntry(this, METHOD, "*****HYPERSWAP***** purging config for session " + sessionName + " and sequence " + sequenceName + ", type is: " + pt.toString() , sessionName);

        /**
         * Synchronize on the shortNameMap so that sessions sharing a
         * HyperSwap configuration do not attempt to purge it at the same time.
         */
        Log.trace(this, METHOD, "synchronize on session shortname map to avoid multiple shared hyperswap sessions attempting to purge at the same time ");
        // Everything from the reload decision to the short name map update is done under this
        // lock. Because of that, two sessions sharing one configuration cannot both decide to
        // purge it.
        synchronized (shortNameMap) {
            ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);

            if (hyperswapHandler == null) {
                Log.error(this, METHOD, "Hyperswap Handler is null");
                return new CmdResult("IWNH1512E", new String[] {
                        METHOD
                });
            }

            IZOSConnectionMonitor monitor = ZOSConnectionManager
                    .findConnectionByID(hyperswapHandler.getZOSID());
            if (!monitor.isConnected()) {
                Log.error(this, METHOD, "Monitor is not connected");
                return new CmdResult("IWNH1512E", new String[] {
                        METHOD
                });
            }

            HSIBCommandResult result = null;
            // This must run before any purge is sent. If other loaded sequences still use the
            // configuration, they are reloaded and the shared configuration stays in place.
            CmdResult reloadPurgeResult = attemptReloadOrPurge(sessionName, sequenceName);

            if (reloadPurgeResult != null) {
                // A successful reload is turned into a synthetic return code 0. No purge is sent,
                // but the success path below still clears this session's direction, IOS state and
                // short name entry. A failed reload result is returned as is.
                if (reloadPurgeResult.isSuccessful()) {
                    result = new HSIBCommandResult(0);
                } else if (reloadPurgeResult != null) {
                    Log.keyExit(this, METHOD, "*****HYPERSWAP***** reloaded completed during purge ");
                    return reloadPurgeResult;
                }
            }

            if (result == null) {
                Log.trace(this, METHOD, "did not need to reload so we will purge the config");
                result = hyperswapHandler.sendPurgeConfigurationSync(sessionName, hyperswapHandler.getDefaultTimeout(), pt, sequenceName, useOldHSConfigName);
            }

            int retCode = result.getReturnCode();
            int reasonCode = 0;

            // No errors reported, get the real return code and reason code
            if ( ( retCode == 0 ) && ( result.getResults() != null )) {
                retCode = result.getResults().getReturnCode();
                reasonCode = result.getResults().getReasonCode();
            }

            // If HS config then we need to make sure the first loaded session is purged
            if ( ( retCode == 0 ) ||
                 ( ( retCode == 12 ) &&
                   ( ( ( reasonCode == 0 ) && ( ( pt == PurgeType.HS ) || ( pt == PurgeType.DEFAULT ) ) ) ||
                     ( ( reasonCode == 30 ) && (pt == PurgeType.MM) ) ) ) ) {
                // clear cached hyperswap direction
                clearCachedHSDirection(sessionName, sequenceName);

                // set pairs as new
                if (getSessionMgr() != null) {
                    PairInfo pairInfo = getSessionMgr().getPairInfo(sessionName, sequenceName);
                    Pair[] pairs = pairInfo.getPairs();
                    setIsNew(pairs, sessionName, sequenceName);

                }
            }

            // This check is looser than the one above. Any return code 12 reports success and
            // updates the IOS state, even with a reason code that skipped the direction and pair
            // reset.
            if (retCode == 0 || retCode == 12) {

                if ((pt == PurgeType.HS) || (pt == PurgeType.DEFAULT)) {

                    // clear any persisted hyperswap degraded messages
                    removeAnyDegradedWarningMessages(sessionName, sequenceName);

                    this.updateSequenceIOSState(sessionName, sequenceName, pt, SequenceInfo.IOSLoadState.HS_Not_Loaded);
                    ArrayList<SequenceInfo> sequencesToRemove = findSequencesToLoad(sessionName, sequenceName);
                    removeLoadFailedStatusMessageFromAllSessions(sequencesToRemove);

                } else {

                    // Purge types other than HS and DEFAULT only mark the sequence as HF not
                    // loaded. They leave the degraded and load-failed messages in place.
                    this.updateSequenceIOSState(sessionName, sequenceName, pt, SequenceInfo.IOSLoadState.HF_Not_Loaded);
                }

                // IWNH1000I indicates load or purge is successful.
                // Remove session name
                Log.trace(this, METHOD, "remove session " + sessionName + " from the shortNameMap");
                this.shortNameMap.removeSessionName(sessionName);

                Log.keyExit(this, METHOD, "*****HYPERSWAP***** purge completed ");
                return new CmdResult("IWNH1000I" , new String[0]);

            }

            Log.keyExit(this, METHOD, "*****HYPERSWAP***** purge failed ");
            // Any other return code leaves the short name map entry and the IOS state unchanged.
            return buildHSIBCmdFailedResult(sessionName, result);

        } // synchronized (shortNameMap) {
    }

    private void removeAnyDegradedWarningMessages(String sessionName,
            String sequenceName) {
        String xdSequence = getXdSequence(sessionName, sequenceName);

        StateMgr mgr = getSessionMgr().getSessionStateMgr(sessionName);
        // Two degraded messages may exist. One is keyed by the XD sequence name and the other by
        // this sequence's name, and both are removed.
        mgr.removeStatusMessage(new HyperswapMessage(xdSequence  + "HS_DEGRADED", "IWNR5445W"));
        mgr.removeStatusMessage(new HyperswapMessage(sequenceName + "HS_DEGRADED", "IWNR5446W"));
    }

    public CmdResult loadTest(String sessionName, String sequenceName) {

        Log.keyEntry(this, "loadTest", "performing a load test for session " + sessionName
                + " and sequence " + sequenceName , sessionName);
        /* before actually doing a load test, first check to see if there is already a hyperswap
         * config in place. if there is, we shouldnt do the loadtest
         */
        if(hasConfigBeenLoaded(sessionName, sequenceName)){

            Log.info(this, "loadTest", "There is already an existing HS config - skipping load test");
            for (PairLocal pair : Repository.pair.findPairsBySequence(sequenceName, sessionName)) {
                // Pairs whose last result is a failure from something other than HyperSwap or
                // Hardened Freeze keep that error. Only successful or HS/HF results are
                // overwritten. The same rule applies in every pair loop below.
                if(!pair.getLastResult().isSuccessful() &&
                        !(ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pair.getLastResult().getMsgKey()))){
                    continue;
                }

                pair.setLastResult(new CmdResult("IWNH1000I" , new String[0]));
                Repository.pair.updatePairLastResult(pair);
            }
            return new CmdResult("IWNH1000I" , new String[0]);
        }

        boolean direction = getHyperswapDirectionFromDB(sessionName, sequenceName);
        Log.info(this, "loadTest", "direction = " + direction);
        ArrayList<SequenceInfo> seqsToLoad = new ArrayList<SequenceInfo>();
        seqsToLoad.add(getSessionMgr().getSequenceInfo(sessionName, sequenceName));
        // The load test covers only this one sequence, unlike a real load, which may combine
        // several sequences.
        byte policy = getPolicyBits(sessionName, sequenceName);

        Map<SSIDPair, List<Pair>> ssids = getSsidMap(sessionName, false, false, sequenceName, seqsToLoad);
        List<Pair> pairs = getPairs(ssids);

        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);

        if (hyperswapHandler == null) {
            Log.error(this, "loadTest", "Hyperswap Handler is null");
            return new CmdResult("IWNH1512E", new String[] {
                    "loadTest"
            });
        }

        IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID( hyperswapHandler.getZOSID());
        if (!monitor.isConnected()) {
            Log.error(this, "loadTest", "Monitor is not connected");
            return new CmdResult("IWNH1512E", new String[] {
                    "loadTest"
            });
        }

        // The same SSIDs and pairs are tested twice, once in the stored direction and once
        // reversed. Both tests must return a packet for the result checks to run.
        byte[] buffer = getSessionConfiguration(sessionName, policy, ssids, pairs, direction, (byte) 34, sequenceName, false, seqsToLoad);

        HSIBCommandResult forwardRes = hyperswapHandler.loadTestOneDir(buffer, hyperswapHandler.getDefaultTimeout());

        byte[] buffer2 = getSessionConfiguration(sessionName, policy, ssids, pairs, !direction, (byte) 34, sequenceName, false, seqsToLoad);
        HSIBCommandResult reverseRes = hyperswapHandler.loadTestOneDir(buffer2, hyperswapHandler.getDefaultTimeout());

        if (forwardRes.getResults() == null || reverseRes.getResults() == null) {
            // When the forward packet is present, the missing packet is the reverse one, so the
            // reverse return code is reported. The reason code is always reported as "0".
            int rc = forwardRes.getReturnCode();
            if (forwardRes.getResults() != null) {
                rc = reverseRes.getReturnCode();
            }
            HSIBCmdResult res = new HSIBCmdResult("IWNR5425E", new String[]{sessionName, Integer.toString(rc), "0"});
            for (Pair pair : pairs) {
                if (!pair.getLastResult().isSuccessful() &&
                    !(ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pair.getLastResult().getMsgKey()))) {
                    continue;
                }

                pair.setLastResult(res);
                PairLocal pl = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), sessionName);
                pl.setLastResult(pair.getLastResult());
                Repository.pair.updatePairLastResult(pl);
            }
            return res;
        } else {
            ZOSHyperswapResponsePacket forward = forwardRes.getResults();
            ZOSHyperswapResponsePacket reverse = reverseRes.getResults();

            // The checks run in a fixed order and the first match wins: a missing NED in the
            // forward direction, then a missing NED in the reverse direction, then the forward
            // target online, then the reverse device status. Only a pass on all of them marks the
            // pairs as successful.
            if (isSecNEDNotSpecified(forward) || isPrimNEDNotSpecified(forward)) {
                setNEDNotFoundError(sessionName, ssids, pairs, forward, direction, false);
                return new HSIBCmdResult("IWNR5426E", new String[]{sessionName});
            } else if (isSecNEDNotSpecified(reverse) || isPrimNEDNotSpecified(reverse)) {
                setNEDNotFoundError(sessionName, ssids, pairs, reverse, !direction, true);
                return new HSIBCmdResult("IWNR5426E", new String[]{sessionName});
            } else if ((forward.getDeviceStatus() & 0x40000) != 0) {
                // target device online in the forward direction
                this.setTgtOnlineError(sessionName, forward, direction);
                return new HSIBCmdResult("IWNR5427E", new String[] {sessionName});
            } else if ((reverse.getDeviceStatus() & 0x40000) == 0) {
                for (Pair pair : pairs) {
                    if (!pair.getLastResult().isSuccessful() &&
                        !(ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pair.getLastResult().getMsgKey()))) {
                        continue;
                    }

                    pair.setLastResult(new CmdResult("IWNR5428E", new String[]{sessionName}));
                    PairLocal pl = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), sessionName);
                    pl.setLastResult(pair.getLastResult());
                    Repository.pair.updatePairLastResult(pl);
                }
                return new HSIBCmdResult("IWNR5428E", new String[]{sessionName});

            } else {
                for (Pair pair : pairs) {
                    if (!pair.getLastResult().isSuccessful() &&
                        !(ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pair.getLastResult().getMsgKey()))) {
                        continue;
                    }
                    pair.setLastResult(new CmdResult("IWNH1000I" , new String[0]));
                    PairLocal pl = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), sessionName);
                    pl.setLastResult(pair.getLastResult());
                    Repository.pair.updatePairLastResult(pl);
                }
                return new CmdResult("IWNH1000I" , new String[0]);
            }
        }
    }

    private static boolean isSecNEDNotSpecified(ZOSHyperswapResponsePacket hsrp) {
        // The device status bit alone is enough to report a missing NED. Otherwise any pair whose
        // "to" NED is not found reports one. An encoding error is logged and treated as found.
        if ((hsrp.getDeviceStatus() & 0x2000) != 0)
            return true;

        HSRAHeader header = hsrp.getHsraHeader();
        if (null != header) {
            List<HSRAElement> elements = header.getVolumePairs();
            if (null != elements) {
                for (HSRAElement element : elements) {
                    byte[] toNED = element.getToNED();
                    try {
                        if (!isNedFound(toNED)) {
                            return true;
                        } else {
                            continue;
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.exception(ZOSHyperswapManager.class.getSimpleName(), "isSecNEDNotSpecified", e);
                        return false;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isPrimNEDNotSpecified(ZOSHyperswapResponsePacket hsrp) {
        // This mirrors isSecNEDNotSpecified but tests bit 0x4000 and each pair's "from" NED. A
        // null header or a null pair list counts as specified.
        if ((hsrp.getDeviceStatus() & 0x4000) != 0)
            return true;

        HSRAHeader header = hsrp.getHsraHeader();
        if (null != header) {
            List<HSRAElement> elements = header.getVolumePairs();
            if (null != elements) {
                for (HSRAElement element : elements) {
                    byte[] fromNED = element.getFromNED();
                    try {
                        if (!isNedFound(fromNED)) {
                            return true;
                        } else {
                            continue;
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.exception(ZOSHyperswapManager.class.getSimpleName(), "isSecNEDNotSpecified", e);
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compares the sequences load type.  If all are the same return true
     * otherwise return false.
     * @param seq1
     * @param seq2
     * @return true or false
     */
    private boolean areAllSeqsSameLoadType( SequenceInfo seq1 , SequenceInfo seq2 ){
        ArrayList<SequenceInfo> sameLoadTypeCheck = new ArrayList<SequenceInfo>();
        sameLoadTypeCheck.add(seq1);
        sameLoadTypeCheck.add(seq2);

        return areAllSeqsSameLoadType(  sameLoadTypeCheck  );
    }

    /**
     * Compares the sequences load type.  If all are the same return true
     * otherwise return false.
     * @param seqs
     * @return true or false
     */
    private boolean areAllSeqsSameLoadType( ArrayList<SequenceInfo> seqs  ){
        final String METHOD = "areAllSeqsSameLoadType";
        Log.entry(this, METHOD);

        int numHF = 0;
        int numHS = 0;
        boolean sameLoadType = false;

        // A single sequence is always compatible with itself. An empty list also returns true,
        // through the HF branch below, because 0 == 0.
        if ( seqs.size() == 1 ) {
            // only one sequence - so function operates on itself
            return true;
        } else {

            for( SequenceInfo seq : seqs ){
                StateMgr sm = getSessionMgr().getSessionStateMgr(seq.getSessionName());
                if( sm.isZOSHardenedFreezeSet(seq.getSequenceName()) ){
                    Log.trace(this, METHOD, "session " + seq.getSessionName() + " has HF set");
                    numHF++;
                }
                if ( sm.isZOSHyperSwapSet(seq.getSequenceName())) {
                    Log.trace(this, METHOD, "session " + seq.getSessionName() + " has HS set");
                    numHS++;
                }

            }
            // Same load type when all sequences have HS set, or none has HS set and all have HF set.
            if ( ( numHS > 0 ) && ( numHS == seqs.size() )) {
                sameLoadType = true;
            } else if ( ( numHS == 0 ) && ( numHF == seqs.size() ) ) {
                sameLoadType = true;
            }
        }

        Log.exit(this, METHOD, sameLoadType);
        return sameLoadType;

    }

    /**
     * Goes through all the provided sequences and checks if any pair state counts are NOT in the Prepared state.  If all the pairs in all the provided
     * sequences are in the Prepared state, then it returns true.
     * @param seqs
     * @return true or false
     */
    private boolean areAllSeqsReadyToLoad( ArrayList<SequenceInfo> seqs ){
        final String METHOD = "areAllSeqsReadyToLoad";
        Log.entry(this, METHOD);

        boolean allReadyToLoad=true;

        for( SequenceInfo seq : seqs ){
            // Only the state name of each count is compared, not how many pairs it holds. Any
            // count entry whose state is not "Prepared" blocks the load, including one with a null
            // name. An empty list, or sequences with no counts, are ready.
            PairStateCount[] counts = seq.getPairStateCount();
            for( PairStateCount count : counts ){
                String state = count.getStateName();
                if( !("Prepared".equals(state)) ) {
                    Log.trace(this, METHOD, "session " + seq.getSessionName() + " and sequence " + seq.getSequenceName() + " is not ready to load...not all pairs are Prepared");
                    allReadyToLoad=false;
                    break;
                }
            }
            if(allReadyToLoad == false){
                break;
            }
        }

        Log.exit(this, METHOD, allReadyToLoad);
        return allReadyToLoad;

    }
}
