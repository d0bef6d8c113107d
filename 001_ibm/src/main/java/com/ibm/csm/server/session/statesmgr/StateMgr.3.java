package com.ibm.csm.server.session.statesmgr;
import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.license.LicenseChecker;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.ProcessorHelper;
import com.ibm.csm.server.session.SessionLockExistsException;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.polling.AutoBackupMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class StateMgr implements SessionStateManager, StateChangeEventListener {
    private String sessionName;

    protected ChangeRecordingSessionData sessionData;
    private Hashtable<String, SequenceWrapper> sequences = new Hashtable<String, SequenceWrapper>();
    /**
     * Public and not final, so the retry limit can be changed at runtime for every instance.
     */
    public static int MAX_PROCESS_EVENT_RETRIES = 500;

    /**
     * Enum constants are single JVM-wide instances. The start time and command name stored here
     * are therefore shared by every StateMgr, not kept per session.
     */
    public static enum Command {
        CREATE_COPYSET,
        DESTROY_COPYSET,
        RUN_COMMAND;
        private long starttime = 0;
        private String cmdName = null;

        public void setStartTime() {
            this.starttime = System.currentTimeMillis();
        }

        public long getStartTime() {
            return this.starttime;
        }

        public void setCmdName(String cmdName) {
            this.cmdName = cmdName;
        }

        public String getCmdName() {
            // Returns an empty string until setCmdName has been called with a non-null name.
            if (this.cmdName == null) {
                return "";
            }

            return this.cmdName;
        }

    };
    /**
     * The set is wrapped for synchronized access because commands are added and removed by other
     * threads while updates read it.
     */
    private final Set<Command> runningCommands = Collections.synchronizedSet(new HashSet<Command>());
    private boolean hardenedFreezeLoaded = false;

    /**
     * All updates for this session are serialized on this monitor. Anything that must not
     * interleave with an update has to hold the same object.
     */
    public Object sessionUpdateStateMgrLockList = new Object();

    public boolean updateStateMgrInformation(boolean checkCSCount, PairLocal pair, boolean forceEvents) {

        final String METHOD = "updateStateMgrInformation";
        entry(this, METHOD, "session: " + sessionName + " checkCS: " + checkCSCount + " forceEvents: " + forceEvents);

        boolean info_change = false;
        boolean overview_change = false;
        boolean performedNotify = false;
        int i;
        int x;
        boolean numChanged = false;
        int numChangedReason = 0;

        // With no session name there is nothing to update. The method returns before any retry or
        // notification.
        if (sessionName == null) {
            return false;
        }

        if (forceEvents) {
            overview_change = true;
            info_change = true;
        }

        boolean continueUpdate = true;
        int numRetries = 0;
        // Each pass retries the whole update, up to MAX_PROCESS_EVENT_RETRIES attempts. Every
        // attempt after the first sleeps 2000 ms, so 500 attempts can wait 499 * 2 s = 998 s in
        // all. If every attempt ends in a continue, the loop runs out and the method returns
        // false, because performedNotify is only set on the pass that completes.
        while (continueUpdate && numRetries < MAX_PROCESS_EVENT_RETRIES) {
            if (numRetries > 0) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                RMLog.log.trace(this, METHOD, "processEvent couldn't run because someone has the lock...retry attempt number " + numRetries);
            }
            numRetries++;

            // Each continue inside this block leaves it and releases the monitor before the next
            // sleep. That lets another updater get in while this thread waits.
            synchronized (sessionUpdateStateMgrLockList) {
                RMLog.log.trace(this, METHOD, "no other thread updating state mgr for " + sessionName);

                // Copyset counts are refreshed when the caller asks for it, or when the session
                // has no hardware types yet.
                if (checkCSCount || (sessionData.getHardwareTypes().length == 0)) {
                    RMLog.log.trace(this, METHOD, "check copyset counts");
                    // refresh
                    numChanged = setNumCopysets(findNumCopysetsInSession(sessionName));
                    if (numChanged) {
                        autoBackupEventOccurredforSession(AutoBackupMonitor.BackupEvent.NUM_COPYSET_CHANGE);

                        // see if there are copysets that are new
                        numChangedReason = reasonForChangeInCopysets();

                        info_change = true;
                        overview_change = true;
                    }
                } else {
                    // An empty session is pushed back to Defined unless it is already there.
                    if ((getSessionData().getCopySetCount() == 0) && (!getState().equals("Defined"))) {
                        // change to defined
                        RMLog.log.trace(this, METHOD, "no more copysets in the session...reset state to Defined and seq directions");
                        changeSessionState("Defined", false, "No more copysets in the session");
                    }
                }

                // the overview event is always thrown
                overview_change = true;
                // A Prepared session drops back to Preparing when copysets changed, unless the
                // change was a removal (reason 2).
                if ((numChanged) && (getState().equals("Prepared")) && (numChangedReason != 2)) {
                    // change state to preparing
                    boolean sessstatemodified = changeSessionState("Preparing", false, "New copyset was added");
                    if (sessstatemodified) {
                        overview_change = true;
                        info_change = true;
                    }
                }

                // the session flags start out false and are set from the
                // sequences as they are processed below
                boolean sessionRecoverable = false;
                boolean sessionShadowing = false;
                boolean sessionErrors = false;
                boolean sessionWarnings = false;

                // The order matters, because the scan below stops at the first sequence whose
                // event runs an operation.
                ArrayList<Sequence> seqList = ProcessorHelper.orderSequences(this);

                SequenceWrapper seqInfo;
                String eventName;

                int numSeqAllDefined = 0;
                int numSeqAllSuspended = 0;
                int numSeqAllTargetAvailable = 0;
                int numSeqAllPrepared = 0;
                int numPPRCSeqShadowing = 0;
                int numSeqAllPreparing = 0;
                StringBuilder preparedSeqs = new StringBuilder();
                StringBuilder preparingSeqs = new StringBuilder();
                StringBuilder shadowingSeqs = new StringBuilder();
                StringBuilder suspendedSeqs = new StringBuilder();
                StringBuilder targetavailSeqs = new StringBuilder();

                RMLog.log.trace(this, METHOD, "state=" + getState() + " productionRole=" + getProductionRole());

                ArrayList<String> participatingSeqs = getCopyRules().getState(getState(), getProductionRole()).getParticipatingSeqs();

                RMLog.log.trace(this, METHOD, "synch on the sequences " + participatingSeqs.size());
                // Every sequence's progress is refreshed under the sequences lock before any
                // sequence is evaluated. This way all decisions in this pass see the same
                // snapshot.
                synchronized (sequences) {
                    for (i = 0; i < seqList.size(); i++) {
                        final Sequence seq = seqList.get(i);
                        updateSequenceProgress(seq.getName());
                    }
                }

                // The flag is cleared on every pass and set again only by a participating,
                // hyperswapable sequence with pairs in a hardware CG.
                hardenedFreezeLoaded = false;
                boolean runOpCalled = false;

                // If another event is being processed at the same time,
                // processEvent throws a SessionLockExistsException.
                for (i = 0; i < seqList.size(); i++) {
                    final Sequence seq = seqList.get(i);

                    try {
                        seqInfo = sequences.get(seq.getName());
                        trace(this, METHOD, "sequence: " + seqInfo.getSequenceName() + " isShadowing: " + seqInfo.isShadowing() + " baseCopyType: "
                                + seqInfo.getBaseCopyType());
                        trace(this, METHOD, "seqInfo: " + seqInfo.toString());
                        final PairStateCount[] pscArray = seqInfo.getPairStateCount();

                        // update the sequence...with 2 different states
                        // this could occur when a pair is directional and the
                        // pair starts suspended (copy first) and the second
                        // pair starts defined
                        boolean twoStatesOneDefinedOneSuspended = false;
                        boolean twoStatesOneDefinedOneTgtAvail = false;
                        boolean allPairsUnknown = false;

                        int useStateEntry = 0;
                        // Exactly two pair states are treated as one state only in two cases. For
                        // [Defined, Suspended], the Suspended entry is used as if every pair were
                        // Suspended. [Defined, Target Available] raises its own TGT AVAIL OR
                        // DEFINED event. Any other mix of two or more states falls into the
                        // hyperswap branch below.
                        if (pscArray.length == 2) {
                            boolean oneSuspended = false;
                            boolean oneDefined = false;
                            boolean oneTgtAvail = false;
                            int susEntry = 0;

                            for (x = 0; x < pscArray.length; x++) {
                                String pairState;
                                pairState = pscArray[x].getStateName();
                                if (pairState.equals("Defined")) {
                                    oneDefined = true;
                                } else if (pairState.equals("Suspended")) {
                                    oneSuspended = true;
                                    susEntry = x;
                                } else if (pairState.equals("Target Available")) {
                                    oneTgtAvail = true;
                                }
                            }
                            if ((oneSuspended) && (oneDefined)) {
                                RMLog.log.trace(this, METHOD, "two states...one defined, one suspended");
                                twoStatesOneDefinedOneSuspended = true;
                                useStateEntry = susEntry;
                            } else if ((oneTgtAvail) && (oneDefined)) {
                                RMLog.log.trace(this, METHOD, "two states...one defined, one target available");
                                twoStatesOneDefinedOneTgtAvail = true;
                            }
                        }

                        // A sequence counts as all Unknown only when its single state is Unknown.
                        // Such a sequence is kept out of the shadowing list.
                        if ((pscArray.length == 1) && ("Unknown".equals(pscArray[useStateEntry].getStateName()))) {
                            allPairsUnknown = true;
                        }

                        // Shadowing Metro Mirror or Global Copy sequences are joined with "/". For
                        // example, A and B give the later event "Sequences A/B SHADOWING".
                        if ((seqInfo.isShadowing()) && (!allPairsUnknown) && (isSequenceMMorGC(seqInfo))) {
                            if (numPPRCSeqShadowing > 0) {
                                shadowingSeqs.append("/");
                            }
                            shadowingSeqs.append(seqInfo.getSequenceName());
                            numPPRCSeqShadowing++;
                            trace(this, METHOD, "sequence " + seqInfo.getSequenceName() + " was shadowing  count is " + numPPRCSeqShadowing + " ["
                                    + shadowingSeqs.toString());
                        }

                        // This branch covers mixed pair states. The single-state path and the
                        // Defined plus Suspended case go to the else branch.
                        if ((pscArray.length != 1) && (!twoStatesOneDefinedOneSuspended)) {
                            if (twoStatesOneDefinedOneTgtAvail) {
                                eventName = "ALL " + seqInfo.getSequenceName() + " TGT AVAIL OR DEFINED";
                                ProcessEventResult per = processEvent(null, null, new StateChangeEvent(
                                        eventName), true);
                                // runOpCalled takes the result of the latest event only; it is not
                                // accumulated across events.
                                runOpCalled = per.isRunOperationCalled();
                                if (per.isNotify()) {
                                    overview_change = true;
                                    info_change = true;
                                }

                            } else {
                                // to handle both Hyperswap transitions...
                                if ((getState().equals("Suspended")) || (getState().equals("Prepared"))) {
                                    if (seqInfo.areAllCopyingButNotRecoverable()) {
                                        // all pairs in the session are shown as
                                        // not recoverable...this would execute
                                        // hyperswap NOT EXEC
                                        eventName = "ALL " + seqInfo.getSequenceName() + " COPYING BUT NOT RECOVERABLE";
                                        ProcessEventResult per = processEvent(null, null, new StateChangeEvent(
                                                eventName), true);
                                        runOpCalled = per.isRunOperationCalled();
                                        if (per.isNotify()) {
                                            overview_change = true;
                                            info_change = true;
                                        }

                                    } else if (seqInfo.areNotAllCopyingAndNotAllRecoverable()) {
                                        // if session is in suspended or
                                        // prepared and
                                        // some pairs copying and recoverable
                                        // and
                                        // some pairs are not copying and not
                                        // recoverable
                                        // this would execute hyperswap EXEC
                                        // command
                                        eventName = "HYPERSWAP SOME COPY SETS SUSPENDED OR DEFINED";
                                        ProcessEventResult per = processEvent(null, null, new StateChangeEvent(
                                                eventName), true);
                                        runOpCalled = per.isRunOperationCalled();
                                        if (per.isNotify()) {
                                            overview_change = true;
                                            info_change = true;
                                        }

                                    }
                                }
                            }
                        } else {

                            // All pairs of the sequence are in one state, so
                            // raise the "ALL <sequence><state>" event
                            String pairState;
                            pairState = pscArray[useStateEntry].getStateName();
                            // The sequence name and the pair state are joined with no space
                            // between them. For a sequence "H1" in "Suspended", the event is "ALL
                            // H1Suspended", and state rules must use that exact key.
                            eventName = "ALL " + seqInfo.getSequenceName() + pairState;

                            final StateChangeEvent event = new StateChangeEvent(eventName);
                            event.setSequenceName(seqInfo.getSequenceName());

                            ProcessEventResult per = processEvent(null, null, event, true);
                            runOpCalled = per.isRunOperationCalled();
                            if (per.isNotify()) {
                                overview_change = true;
                                info_change = true;
                            }

                            // don't count the number of sequences in each
                            // state, just see if all sequences are in this one
                            // single state
                            if (pairState.equals("Defined")) {
                                // Defined is counted for every sequence, participating or not,
                                // because the total is compared with all sequences in the copy
                                // rules.
                                numSeqAllDefined++;
                            } else if (pairState.equals("Suspended")) {
                                // Only care about the sequences which
                                // participate in the state
                                if (participatingSeqs.contains(seqInfo.getSequenceName())) {
                                    if (numSeqAllSuspended > 0) {
                                        suspendedSeqs.append("/");
                                    }
                                    // Only participating sequences count as Suspended, so a
                                    // suspended sequence outside the current state raises no
                                    // Suspended event.
                                    numSeqAllSuspended++;
                                    suspendedSeqs.append(seqInfo.getSequenceName());
                                }
                            } else if (pairState.equals("Prepared")) {
                                if (numSeqAllPrepared > 0) {
                                    preparedSeqs.append("/");
                                }
                                // Prepared and Preparing are counted for every sequence, whether
                                // or not it participates.
                                numSeqAllPrepared++;
                                preparedSeqs.append(seqInfo.getSequenceName());

                            } else if (pairState.equals("Preparing")) {
                                if (numSeqAllPreparing > 0) {
                                    preparingSeqs.append("/");
                                }
                                numSeqAllPreparing++;
                                preparingSeqs.append(seqInfo.getSequenceName());
                            } else if (pairState.equals("Target Available")) {
                                // only mm and gc sequences are counted as
                                // target available, and only those that
                                // participate in the current session state
                                if ((isSequenceMMorGC(seqInfo)) && (isSequenceParticipating(seqInfo.getSequenceName()))) {
                                    if (numSeqAllTargetAvailable > 0) {
                                        targetavailSeqs.append("/");
                                    }
                                    numSeqAllTargetAvailable++;
                                    targetavailSeqs.append(seqInfo.getSequenceName());

                                    // if any sequence in TGT available, the
                                    // session info needs to be refreshed
                                    if (getState().startsWith("Suspended")) {
                                        info_change = true;
                                    }
                                }
                            }
                        }

                        // if an operation was run, don't process anymore
                        // sequences
                        if (!runOpCalled) {
                            // session is only recoverable if the participating
                            // sequences are recoverable
                            if (seqInfo.isRecoverable() && participatingSeqs.contains(seqInfo.getSequenceName())) {
                                // Any single participating recoverable sequence makes the whole
                                // session recoverable.
                                sessionRecoverable = true;
                            }
                            if (seqInfo.isShadowing()) {
                                // Shadowing is taken from every sequence, not only the
                                // participating ones. It therefore also decides the ALL SEQUENCES
                                // NOT SHADOWING event.
                                sessionShadowing = true;
                            }
                            if (participatingSeqs.contains(seqInfo.getSequenceName())) {
                                if (seqInfo.hasWarnings()) {
                                    sessionWarnings = true;
                                }
                                if (seqInfo.hasErrors()) {
                                    sessionErrors = true;
                                }

                                // get errors if sequence isn't fully shadowing
                                // -- don't get errors if someone is actively
                                // issuing commands (like create_cs)
                                if (seqInfo.areSomeRemoteCopyPairsShadowingButNotAll(runningCommands.contains(Command.CREATE_COPYSET) || runningCommands.contains(Command.RUN_COMMAND))) {
                                    RMLog.log.trace(this, METHOD, "areSomeNonFCPairsShadowingButNotAll=true " + seqInfo.getSequenceName());
                                    sessionErrors = true;
                                }

                                // hardened freeze is loaded for a hyperswapable
                                // sequence with pairs in a hardware CG
                                if ((isZOSHardenedFreezeSet(seqInfo.getSequenceName()))
                                        && (getCopyRules().getSequence(seqInfo.getSequenceName()).isHyperswapable())
                                        && (seqInfo.areSomeInHardwareCG())) {
                                    hardenedFreezeLoaded = true;
                                }
                            }
                        } else {
                            // The first event that runs an operation stops the scan. Later
                            // sequences then add nothing to the session flags or counts, and the
                            // combined events and flag setters below are skipped.
                            break;
                        }
                    } catch (SessionLockExistsException slee) {
                        RMLog.log.exception(this, "can't process event as someone already has session lock...try again", slee);
                        // Only this sequence is skipped. Its counters and flags are not updated,
                        // and runOpCalled keeps the value from the previous sequence.
                        continue; // don't exit...nicely -- just process the next sequence
                    }
                }

                if (!runOpCalled) {
                    try {
                        RMLog.log.trace(this, METHOD, "numSeqsAllDefined: " + numSeqAllDefined);
                        RMLog.log.trace(this, METHOD, "numSeqAllPreparing: " + numSeqAllPreparing);
                        RMLog.log.trace(this, METHOD, "numSeqAllPrepared: " + numSeqAllPrepared);
                        RMLog.log.trace(this, METHOD, "numSeqAllSuspended: " + numSeqAllSuspended);
                        RMLog.log.trace(this, METHOD, "numSeqAllTargetAvailable: " + numSeqAllTargetAvailable + ":" + targetavailSeqs);

                        // see if I can move to Defined (all sequences are defined)
                        if (numSeqAllDefined == getCopyRules().getSequences().size()) {
                            RMLog.log.trace(this, METHOD, "all sequences are in a defined state");
                            final State currState = getCopyRules().getState(getState(), getProductionRole());
                            if ((currState != null) && (currState.isDoNotGoDefinedIfAllSeqDefined())) {
                                // do not change the state but continue
                                RMLog.log.exit(this, METHOD, "state " + getState() + " and production role " + getProductionRole()
                                        + " does not allow a transition to defined if all sequences are defined");

                            } else {
                                final boolean stateChanged = changeSessionState("Defined", false, "All sequences are defined");
                                if (stateChanged) {
                                    overview_change = true;
                                    info_change = true;
                                }
                            }
                        } else if (!sessionShadowing) {
                            // Reached only when not every sequence is Defined and no sequence is
                            // shadowing.
                            trace(this, METHOD, "all sequences have stopped shadowing but NOT all of them are defined.");
                            ProcessEventResult per = processEvent(null, null, new StateChangeEvent("ALL SEQUENCES NOT SHADOWING"), true);
                            runOpCalled = per.isRunOperationCalled();
                            if (per.isNotify()) {
                                overview_change = true;
                                info_change = true;
                            }
                        }

                        // A combined Suspended event needs at least two sequences, for example
                        // "Sequences A/B Suspended". A single suspended sequence was already
                        // handled by its own ALL event.
                        if ((!runOpCalled) && (numSeqAllSuspended > 1)) {
                            // there is more than 1 suspended set of sequences
                            RMLog.log.trace(this, METHOD, "more than one sequence is suspended");
                            eventName = "Sequences " + suspendedSeqs.toString() + " Suspended";
                            ProcessEventResult per = processEvent(null, null, new StateChangeEvent(eventName), true);
                            runOpCalled = per.isRunOperationCalled();
                            if (per.isNotify()) {
                                overview_change = true;
                                info_change = true;
                            }
                        }

                        if ((!runOpCalled) && (numSeqAllPrepared > 1)) {
                            RMLog.log.trace(this, METHOD, "more than one sequence is prepared");
                            eventName = "Sequences " + preparedSeqs.toString() + " Prepared";
                            ProcessEventResult per = processEvent(null, null, new StateChangeEvent(eventName), true);
                            runOpCalled = per.isRunOperationCalled();
                            if (per.isNotify()) {
                                overview_change = true;
                                info_change = true;
                            }

                        }

                        if ((!runOpCalled) && (numSeqAllPreparing > 1)) {
                            RMLog.log.trace(this, METHOD, "more than one sequence is preparing");
                            eventName = "Sequences " + preparingSeqs.toString() + " Preparing";
                            ProcessEventResult per = processEvent(null, null, new StateChangeEvent(eventName), true);
                            runOpCalled = per.isRunOperationCalled();
                            if (per.isNotify()) {
                                overview_change = true;
                                info_change = true;
                            }
                        }

                        trace(this, METHOD, "numPPRCSeqShadowing: " + numPPRCSeqShadowing);
                        // Unlike the other combined events, one shadowing sequence is enough here.
                        if ((!runOpCalled) && (numPPRCSeqShadowing >= 1)) {
                            RMLog.log.trace(this, METHOD, "one or more sequence(s) are shadowing");
                            eventName = "Sequences " + shadowingSeqs.toString() + " SHADOWING";
                            ProcessEventResult per = processEvent(null, null, new StateChangeEvent(eventName), true);
                            runOpCalled = per.isRunOperationCalled();
                            if (per.isNotify()) {
                                overview_change = true;
                                info_change = true;
                            }
                        }

                        // if this single event didn't cause a transition, see
                        // if there are any combinations
                        // No need to continue processing if event has occurred
                        // and exception has been thrown
                        if ((!runOpCalled) && (numSeqAllPrepared == 1) && (numSeqAllSuspended == 1)) {
                            RMLog.log.trace(this, METHOD, "One sequence suspended, one sequence Prepared");
                            eventName = "Sequences " + preparedSeqs.toString() + " Prepared" + "/" + "Sequences " + suspendedSeqs.toString() + " Suspended";
                            ProcessEventResult per = processEvent(null, null, new StateChangeEvent(eventName), true);
                            runOpCalled = per.isRunOperationCalled();
                            if (per.isNotify()) {
                                overview_change = true;
                                info_change = true;
                            }
                        }

                        // Exactly one Prepared and one Target Available sequence give, for
                        // example, "Sequences A Prepared/Sequences B Target Available".
                        if ((!runOpCalled) && (numSeqAllPrepared == 1) && (numSeqAllTargetAvailable == 1)) {
                            RMLog.log.trace(this, METHOD, "One sequence target available, one sequence Prepared");
                            eventName = "Sequences " + preparedSeqs.toString() + " Prepared" + "/" + "Sequences " + targetavailSeqs.toString()
                                    + " Target Available";
                            ProcessEventResult per = processEvent(null, null, new StateChangeEvent(eventName), true);
                            runOpCalled = per.isRunOperationCalled();
                            if (per.isNotify()) {
                                overview_change = true;
                                info_change = true;
                            }
                        }

                        // Set the recoverable state independently of other
                        // notification since we need to know if the session
                        // data is "recoverable"
                        if (!runOpCalled) {
                            // Recoverable is only written when no operation ran. Otherwise the
                            // value from before this pass is kept.
                            setRecoverable(sessionRecoverable);
                            RMLog.log.trace(this, METHOD, "session isrecoverable changed to " + sessionRecoverable);
                        }

                    } catch (SessionLockExistsException slee) {
                        RMLog.log.exception(this, "can't process event as someone already has session lock...try again", slee);
                        // This goes back to the retry loop and recomputes everything from the
                        // start. The copyset counts are refreshed again only under the same
                        // conditions as the first pass.
                        continue; // retry the whole update
                    }

                }

                // Copyset add and destroy events are raised even when an operation already ran
                // earlier in this pass.
                try {
                    // if number of copysets has changed, notify
                    if (numChanged) {
                        if (numChangedReason == 1) {
                            // see if new copysets have a reason for the state mgr to notify the state processor
                            processEvent(null, null, new StateChangeEvent("ADD_COPYSET"), true);
                        } else if (numChangedReason == 2) {
                            processEvent(null, null, new StateChangeEvent("DESTROY_COPYSET"), true);
                        }
                    }
                } catch (SessionLockExistsException slee) {
                    RMLog.log.exception(this, "can't process event as someone already has session lock...try again", slee);
                    continue; // retry the whole update
                }

                // See if the session's shadowing, errors, warnings and
                // status have changed.
                // If so, throw notification events from this state manager,
                // not from the overall state which may not cause the events
                // to be thrown. Skipped if an operation was run.
                if (!runOpCalled) {
                    // Each setter returns true only when its value actually changed. Only a change
                    // forces an overview event.
                    boolean changedShadowing = setShadowing(sessionShadowing);
                    if (changedShadowing) {
                        RMLog.log.trace(this, METHOD, "session isshadowing changed to " + sessionShadowing);
                        overview_change = true;
                    }
                    boolean changedException = setExceptionFound(sessionErrors);
                    if (changedException) {
                        RMLog.log.trace(this, METHOD, "session exceptionfound changed to " + sessionErrors);
                        overview_change = true;
                    }
                    boolean changedWarning = setWarningFound(sessionWarnings);
                    if (changedWarning) {
                        RMLog.log.trace(this, METHOD, "session warningfound changed to " + sessionWarnings);
                        overview_change = true;
                    }

                    // set status correctly but this doesn't directly cause the
                    // session to be "notified" of this event unless there is a
                    // change
                    boolean changedStatus = setStatus();
                    if (changedStatus) {
                        RMLog.log.trace(this, METHOD, "session status changed");
                        overview_change = true;
                        info_change = true;
                    }
                }

                RMLog.log.trace(this, METHOD, "throw appropriate events");
                // forceEvents is passed through, so callers that forced the update also force the
                // events they trigger.
                if (info_change) {
                    performedNotify = true;
                    throwSessionInfoEvent(forceEvents);
                }
                if (overview_change) {
                    performedNotify = true;
                    throwSessionOverviewEvent(forceEvents);
                }
                // Only a pass that reaches this point ends the retry loop.
                continueUpdate = false; // success in retries -- stop trying
            }
        }
        exit(this, METHOD, sessionName);
        return performedNotify;
    }

    protected boolean isLicenseInstalled() {
        // The copy rules name both the required feature license and the minimum feature version to
        // check.
        final FeatureLicense requiredLic = getCopyRules().getRequiredFeatureLicense();
        final int requiredVersion = getCopyRules().getRequiredFeatureVersion();
        return LicenseChecker.licenseCheck(requiredLic, requiredVersion);
    }

}
