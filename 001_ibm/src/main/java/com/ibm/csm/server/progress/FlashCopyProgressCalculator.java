package com.ibm.csm.server.progress;

import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.progress.CopyProgress;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.progress.TimeEstimate;
import com.ibm.csm.common.progress.UnknownProgress;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Collection;

public class FlashCopyProgressCalculator extends ProgressCalculator {

    private double rate = 0.0;// copy rate in copy units per millisecond
    private final boolean debug = CSMConfiguration.get("com.ibm.csm.server.progress.FlashCopyProgressCalculator.debug", false);
    
    public FlashCopyProgressCalculator(StateMgr stateMgr, String sequenceName) {
        super(stateMgr, sequenceName);
    }

    /**
     * Returns UnknownProgress if any pair is unknown. Returns null when progress does not apply:
     * an invalid journal sequence, all pairs Defined, or a pair in an invalid state. Otherwise it
     * returns a CopyProgress.
     */
    @Override
    public Progress calculateProgress(){
        if (debug) RMLog.log.entry(this, "calculateProgress", "sessionName = "+getSessionName()+", sequence = "+getSequenceName());

        // If any pair is unknown then we report an unknown progress.
        if (isOnePairUnknown()) {
            if (debug) RMLog.log.exit(this, "calculateProgress", "At least one pair is unknown - progress is unknown");
            return new UnknownProgress();
        }

        Collection<PairLocal> pairsInSequence = Repository.pair.findPairsBySequence(getSequenceName(), getSessionName());

        //Note: invalid journal sequences will not support progress
        if (isInvalidJournalSequence(pairsInSequence)){
            if (debug) RMLog.log.exit(this, "calculateProgress(SequenceInfo)", "Sequence is part of a journal sequence");
            return null;
        }

        /**
         * Calculate the current out of sync counts on the pairs.  
         */
        boolean hasEnoughData = true;
        boolean sessionIsTerminating = false;

        //If session is in 'Terminating' state, include Defined pairs in the progress calculation
        if ("Terminating".equals(stateMgr.getState())) {
            if(debug) RMLog.log.entry(this, "calculateCurrentOutOfSyncCount(Collection<PairLocal>)", "session is terminating...use defined pairs in the calculation");
            sessionIsTerminating = true;
        }
        // In sync is the total minus out of sync. Example: a total of 1000 with 250 out of sync
        // gives 750 in sync.
        long currentOutOfSync  = calculateCurrentOutOfSyncCount(pairsInSequence);
        long totalCount = calculateTotalCount(pairsInSequence);
        long currentInSync = totalCount - currentOutOfSync;
        Capacity capacity = calculateTotalCapacity(pairsInSequence);
        // The rate is reset on every call, so a failed rate lookup does not reuse the previous
        // call's value.
        this.rate = 0.0;
        try {
            CopyRateCalculator rateFinder = new CopyRateCalculator(pairsInSequence);
            CopyRate copyRate = rateFinder.getCopyRate();
            this.rate = copyRate.getRate();
        } catch (NotEnoughDataPointsException ndpEx) { hasEnoughData = false; }

        // If all pairs are in 'Defined' state, progress is n/a.
        if (areAllPairsDefined(pairsInSequence)) {
            if (debug) RMLog.log.exit(this, "calculateProgress(String,String)", "Pairs are defined - progress is n/a");
            return null;
        }

        // If any pair is not in a valid state for progress then progress is n/a
        if (!isInValidState(pairsInSequence,sessionIsTerminating)) {
            if (debug) RMLog.log.exit(this, "calculateProgress(String,String)", "Pairs are not in a valid state for progress - progress is n/a");
            return null;
        }

        //Create progress object with current CopyState on this sequence
        CopyProgress progress = new CopyProgress(currentInSync, totalCount, capacity);
        TimeEstimate estimate = null;

        //If all pairs are involved in a Copy operation then give that feedback to the client
        if (areAllPairsCopying(pairsInSequence)) {
                // When the rate lookup throws, the rate stays 0.0 and the estimate is built with
                // TimeEstimate(true) instead of being computed.
                if (!hasEnoughData && !(this.rate > 0)){
                    estimate = new TimeEstimate(true);
                } else {
                    estimate = calculateTimeEstimate(this.rate, currentOutOfSync);
                }
        }
        progress.setTimeEstimate(estimate);

        //Construct the i18n status message for this progress object

        CmdResult statusMessage = createStatusMessage("IWNR6013I", progress.getPercentComplete());

        progress.setMessage(statusMessage);
        if (debug) RMLog.log.exit(this, "calculateProgress(SequenceInfo)", "progress = "+progress);
        return progress;
    }

    /**
     * Defined pairs without a timestamp are skipped before the shadowing check. An unknown count
     * counts the pair's full size. Example: a count of 100 plus an unknown 500-track pair gives
     * 600.
     */
    private long calculateCurrentOutOfSyncCount(Collection<PairLocal> pairs) {
        if (debug) RMLog.log.entry(this, "calculateCurrentOutOfSyncCount(Collection<PairLocal>)");
        long count = 0;
        int numUnknown = 0;
        for(PairLocal pair : pairs) {
            // Skip Defined pairs that have no timestamp set.
            if ("Defined".equals(pair.getState())) {
                if (pair.getTimestamp() == null || pair.getTimestamp().equals("")) continue;
            }

            long[] oosCounts = pair.getOutOfSyncCounts();
            //Only include pairs that are shadowing in the calculation.
            if (!pair.getIsShadowing()) continue;
            //If the Out-Of-Sync counter is unknown, then use the full size of the pair.
            if (oosCounts[0] < 0) {
                    numUnknown++;
                    count += getPairSize(pair);
            }
            //If we have a valid number then record it.
            else {
                count += oosCounts[0];
            }
        }

        if (debug) RMLog.log.exit(this, "calculateCurrentOutOfSyncCount(Collection<PairLocal>)", "count = "+count);
        return count;

    }

    /**
     * Every pair counts toward the total, whatever its state or shadowing.
     */
    private long calculateTotalCount(Collection<PairLocal> pairs) {

        if (debug) RMLog.log.entry(this, "calculateTotalCount(Collection<PairLocal>)");
        long count = 0;
         for(PairLocal pair : pairs) {
            count += getPairSize(pair);
        }

        if (debug) RMLog.log.exit(this, "calculateTotalCount(Collection<PairLocal>)", "count = "+count);
        return count;
    }

    /**
     * Takes the copy rate and the position (tracks left) where it will provide an estimate of time (milliseconds) in which
     * the amount of tracks left will take to transfer.
     * @param copyRate Copy speed in tracks per millisecond.
     * @param currentOutOfSync Number of tracks left to transfer.
     * @return TimeEstimate the estimated time of completion.
     */
    private TimeEstimate calculateTimeEstimate(double copyRate, long currentOutOfSync) {
        if (debug) RMLog.log.entry(this, "calculateTimeEstimate(double,long)", new Object[]{copyRate,currentOutOfSync});
        // A zero rate returns Long.MAX_VALUE directly instead of dividing.
        if (copyRate == 0) {
            if (debug) RMLog.log.exit(this, "calculateTimeEstimate(double,long)", "CopyRate is 0");
            return new TimeEstimate(Long.MAX_VALUE);
        }

        // Example: 6000 tracks at 0.5 per millisecond gives 12000 ms. A negative rate gives a
        // negative time, which the 5 s floor raises to 5000.
        long estimatedTimeUntilCompletion = (long)(currentOutOfSync / copyRate);
        // If the time until completion is expected before 5s, then set that time to 5s.
        if (estimatedTimeUntilCompletion < 5000) {
            estimatedTimeUntilCompletion = 5000;
        }

        // The result is an absolute time in epoch milliseconds, not a duration.
        long estimatedTimeOfCompletion = System.currentTimeMillis() + estimatedTimeUntilCompletion;

        TimeEstimate timeEstimate = new TimeEstimate(estimatedTimeOfCompletion);
        if (debug) RMLog.log.exit(this, "calculateTimeEstimate(double,long)", "TimeEstimate = "+timeEstimate);
        return timeEstimate;
    }

    //////////////// Check Pair verification methods  ////////////////

    private boolean areAllPairsDefined(Collection<PairLocal> pairs) {
        // An empty collection counts as all Defined.
        for(PairLocal pair : pairs) {
            if (!pair.getState().equalsIgnoreCase("Defined")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any pair in Defined, Prepared, Preparing or Failed state, or without copy mode 10, means no
     * computed estimate.
     */
    private boolean areAllPairsCopying(Collection<PairLocal> pairs) {
        for(PairLocal pair : pairs) {
            if ("Defined".equalsIgnoreCase(pair.getState()) ||
                "Prepared".equalsIgnoreCase(pair.getState()) ||
                "Preparing".equalsIgnoreCase(pair.getState()) ||
                "Failed".equalsIgnoreCase(pair.getState())){
                    return false;
            }
            if (!(pair.hasCopyMode(10) ||
                  pair.hasCopyMode(10))) {
                    return false;
            }
        }
        return true;
    }

    /**
     * Only Target Available, Terminating and Restoring are valid, plus Defined while the session
     * is terminating. This match is case-sensitive, unlike areAllPairsDefined.
     */
    private boolean isInValidState(Collection<PairLocal> pairs, boolean includeDefined) {
        for(PairLocal pair : pairs) {
            if (!(pair.getState().equals("Target Available") || pair.getState().equals("Terminating")
                    || pair.getState().equals("Restoring") || (pair.getState().equals("Defined") && includeDefined == true))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only sequence names containing J are checked. Any Restoring pair makes the sequence valid;
     * otherwise any Target Available or Defined pair makes it invalid. Example: one Target
     * Available pair and one Restoring pair give false.
     */
    private boolean isInvalidJournalSequence(Collection<PairLocal> pairs) {
        if (!getSequenceName().contains("J")) {
            return false;
        }

        boolean tgtAvailOrDefinedPairs = false;
        boolean restoringPairs = false;
        //A journal sequence is invalid for progress if it has Target Available or Defined pairs and no Restoring pairs.
        for (PairLocal pair : pairs) {
            if (pair.getState().equals("Target Available") || pair.getState().equals("Defined")) {
                tgtAvailOrDefinedPairs = true;
                continue;
            }

            if ("Restoring".equals(pair.getState())) {
                restoringPairs = true;
            }
        }

        //Return false as at least one pair is restoring.
        if (restoringPairs) {
            return false;
        }

        if (tgtAvailOrDefinedPairs) {
            return true;
        }

        return false;
    }
}
