/*
 * Publishes session overview state as SessionOverview events, with the same fetch, build and merge
 * hooks as the SessionInfo poster and a fixed 15000 event delay. The merge combines current fields
 * from the new overview with the previous-value fields of the last sent one. It carries no
 * sequences, sets no status messages or attributes, and overrides none of the change-detection
 * hooks.
 */
package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.results.query.SessionOverview;

public class StateMgrSessionOverviewEventPoster extends StateMgrEventPoster<SessionOverview> {
    
    /**
     * Static and not final, so every instance shares it and reads it once at construction.
     */
    private static long OVERVIEW_EVENT_DELAY = 15000;

    public StateMgrSessionOverviewEventPoster(StateMgr stateMgr) {
        super(stateMgr);
        // Applied at construction, so each overview poster uses this delay instead of whatever the
        // base class otherwise holds.
        setEventDelay(OVERVIEW_EVENT_DELAY);
    }

    @Override
    protected CSMEvent buildEvent(SessionOverview so) {
        return new SessionOverviewEvent(so);
    }

    @Override
    protected SessionOverview getObjectFromStateMgr() {
        return getStateMgr().getSessionOverview();
    }

    @Override
    protected SessionOverview mergeWithLastSpecific(SessionOverview newSI) {
        // Must be non-null, since every "last" value below is read from it.
        SessionOverview lastObjectSent = getLastSent();

        String lastState = lastObjectSent.getState();
        int lastStatus = lastObjectSent.getStatus();
        String lastDescription = lastObjectSent.getDescription();
        boolean lastIsRecoverable = lastObjectSent.isRecoverable();
        boolean lastIsShadowing = lastObjectSent.isShadowing();
        boolean lastExceptionFound = lastObjectSent.isExceptionFound();
        int lastNumCopysets = lastObjectSent.getNumCopysets();
        String[] lastHWTypes = lastObjectSent.getHwTypes();
        int lastPractice = lastObjectSent.getPractice();
        String lastGroup = lastObjectSent.getGroup();
        String lastHyperswapStatus = lastObjectSent.getHyperswapStatus();
        
        // Same layout as the SessionInfo merge but without sequences: thirteen current values from
        // newSI, ten "last" values, six more current values, then lastHyperswapStatus.
        SessionOverview sessInfo = new SessionOverview(newSI.getSessionName(), newSI.getCopyRules(), newSI.getState(), newSI.getStatus(),
                newSI.getDescription(), newSI.isRecoverable(), newSI.isShadowing(), newSI.isExceptionFound(), newSI.getNumCopysets(),
                newSI.getHwTypes(), newSI.getProductionRole(), newSI.getPractice(), newSI.getGroup(), 
                lastState, lastStatus, lastDescription, lastIsRecoverable, lastIsShadowing, lastExceptionFound, lastNumCopysets, 
                lastHWTypes, lastPractice, lastGroup, newSI.getDisconnectedBoxes(), newSI.getSites(), newSI.getProductionRoleWithMode(),
                newSI.isTransitioning(), newSI.getAvailableCmds(), newSI.getHyperswapStatus(), lastHyperswapStatus);
        return sessInfo;
    }

}
