/*
 * Publishes session state as SessionInfo events by filling in the fetch, event-building, merge and
 * change-test hooks of the generic StateMgr event poster. The merge builds a new SessionInfo that
 * takes its current fields from the fresh snapshot and its "last" fields from the previously sent
 * one. Two change tests compare the last sent sequence list with the StateMgr's live sequences.
 * One looks at IOS load state on hyperswapable sequences and the other at per-state pair counts.
 * All of these read getLastSent(), so they need an earlier event to have been recorded.
 */
package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.SessionInfoEvent;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;

import java.util.Map;

public class StateMgrSessionInfoEventPoster extends StateMgrEventPoster<SessionInfo> {

    public StateMgrSessionInfoEventPoster(StateMgr stateMgr) {
        super(stateMgr);
    }

    @Override
    protected SessionInfo getObjectFromStateMgr() {
        return getStateMgr().getSessionInfo();
    }

    @Override
    protected CSMEvent buildEvent(SessionInfo so) {
        return new SessionInfoEvent(so);
    }

    @Override
    protected SessionInfo mergeWithLastSpecific(SessionInfo newSI) {
        return replaceEventPreviousFilesWithEventLastSent(newSI);
    }

    protected SessionInfo replaceEventPreviousFilesWithEventLastSent(SessionInfo newSI) {
        // The previous snapshot supplies every "last" argument below, so it must be non-null here.
        SessionInfo lastObjectSent = getLastSent();

        String lastState = lastObjectSent.getState();
        int lastStatus = lastObjectSent.getStatus();
        String lastDescription = lastObjectSent.getDescription();
        boolean lastIsRecoverable = lastObjectSent.isRecoverable();
        boolean lastIsShadowing = lastObjectSent.isShadowing();
        boolean lastExceptionFound = lastObjectSent.isExceptionFound();
        String lastHyperswapStatus = lastObjectSent.getHyperswapStatus();
        int lastNumCopysets = lastObjectSent.getNumCopysets();
        String[] lastHWTypes = lastObjectSent.getHwTypes();
        int lastPractice = lastObjectSent.getPractice();
        String lastGroup = lastObjectSent.getGroup();

        // Arguments are positional. The first fourteen come from newSI, then the ten "last" values
        // from the previous event, then six more current values from newSI, with
        // lastHyperswapStatus at the end. Sequences, sites and available commands always come from
        // the new snapshot only.
        SessionInfo sessInfo = new SessionInfo(newSI.getSessionName(), newSI.getCopyRules(), newSI.getState(), newSI.getStatus(),
                newSI.getDescription(), newSI.isRecoverable(), newSI.isShadowing(), newSI.isExceptionFound(), newSI.getNumCopysets(),
                newSI.getSequences(), newSI.getHwTypes(), newSI.getProductionRole(), newSI.getPractice(), newSI.getGroup(), 
                lastState, lastStatus, lastDescription, lastIsRecoverable, lastIsShadowing, lastExceptionFound, lastNumCopysets, 
                lastHWTypes, lastPractice, lastGroup, newSI.getDisconnectedBoxes(), newSI.getSites(), newSI.getProductionRoleWithMode(),
                newSI.isTransitioning(), newSI.getAvailableCmds(), newSI.getHyperswapStatus(), lastHyperswapStatus);
        // Status messages and attributes are not constructor arguments, so they are set
        // afterwards, and only from the new snapshot.
        sessInfo.setStatusMessages(newSI.getStatusMessages());
        sessInfo.setAttributes(newSI.getAttributes());
        return sessInfo;
    }

    @Override
    protected boolean didHyperSwapStateChange() {
        // Walks the live sequences and, for each hyperswapable one, finds the same-named entry in
        // the last sent info. It returns true on the first IOS load state mismatch. A sequence
        // missing from the last sent list, or one that is not hyperswapable, never counts as a
        // change.
        StateMgr stateMgr = getStateMgr();
        SessionInfo sessInfo = getLastSent();

        // Outer list
        for (SequenceInfo sequence : stateMgr.getSequences()) {
            // Assumes the copy rules hold a sequence for every live sequence name, since the
            // result is used without a null check.
            if (stateMgr.getCopyRules().getSequence(sequence.getSequenceName()).isHyperswapable()) {
                // Inner list
                for (SequenceInfo oldSequenceInfo : sessInfo.getSequences()) {
                    if (oldSequenceInfo.getSequenceName().equals(sequence.getSequenceName())) {
                        // we found the sequence
                        if (oldSequenceInfo.getIOSLoadState() != sequence.getIOSLoadState()) {
                            return true;
                        } else {
                            // no need to continue to look through inner list.
                            break;
                        }
                    }
                }
            }
        }

        return false;
    }
    
    @Override
    protected boolean didPairStateCountChange() {
        // Iterates the last sent sequences rather than the live ones, so a sequence that exists
        // only in the live state is not examined. Each sent name must resolve to a live
        // SequenceInfo.
        SessionInfo si = getLastSent();
        for (SequenceInfo seq : si.getSequences()) {
            SequenceInfo smSeq = getStateMgr().getSequenceInfo(seq.getSequenceName());
            if (arePairStateCountsDifferent(smSeq, seq)) {
                return true;
            }
        } 
        return false;
    }
    
    /**
     * Goes in order: both arrays null means no change, one null or different lengths means a
     * change, and otherwise each sent count is matched by state name. For example, with live
     * counts Prepared=5 and Suspended=0 and sent counts Prepared=4 and Suspended=1, looking up
     * Prepared yields "5", which parses to 5 and differs from 4, so the result is true.
     */
    private boolean arePairStateCountsDifferent(SequenceInfo smSeq, SequenceInfo seq) {
        PairStateCount [] smPSCs = smSeq.getPairStateCount();
        PairStateCount [] seqPSCs = seq.getPairStateCount();
        /* if both are null */
        if (smPSCs == null && seqPSCs == null) {
            return false;
        }
        /* If only one is null */
        if (smPSCs == null || seqPSCs == null) {
            return true;
        }
        /* Arrays are different size */
        if (smPSCs.length != seqPSCs.length) {
            return true;
        }
        /* Compare each state count against the state manager's counts. */
        Map<String, String> smStateCounts = PairStateCount.toMap(smPSCs);
        for (PairStateCount psc : seqPSCs) {
            String strSMStateCount = smStateCounts.get(psc.getStateName());
            if (strSMStateCount == null) {
                return true;
            }
            // A count string that is not a decimal integer throws NumberFormatException out of
            // this method.
            Integer count = Integer.valueOf(strSMStateCount);
            if (count.intValue() != psc.getNumVolsInState()) {
                return true;
            }
        }
        
        return false;
    }

}
