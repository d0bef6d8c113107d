/*
 * Turns the tracks still out of sync on each non-Defined pair into a CopyProgress: copied tracks,
 * total tracks and total capacity. It adds a finish-time estimate from the copy rate that
 * CopyRateCalculator derives from the same pairs. Unknown pair states return UnknownProgress
 * before any sums are made.
 */
package com.ibm.csm.server.progress;

import com.ibm.csm.common.progress.CopyProgress;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.progress.TimeEstimate;
import com.ibm.csm.common.progress.UnknownProgress;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Collection;

/**
 * The progress of the initial copy of a remote copy sequence (Metro Mirror, Global Copy, Global
 * Mirror): how much of the volumes the remote copy has copied, from the out of sync counts that
 * the progress monitor records on the pairs.
 */
public class RemoteCopyProgressCalculator extends ProgressCalculator {

    public RemoteCopyProgressCalculator(StateMgr stateMgr, String sequenceName) {
        super(stateMgr, sequenceName);
    }

    /**
     * Returns UnknownProgress if any pair is unknown, and null when no pair of the sequence is
     * copying (Preparing). Pairs that are not copying yet count as not copied, Defined pairs do
     * not count.
     */
    @Override
    public Progress calculateProgress() {
        final String METHOD = "calculateProgress";
        if (isOnePairUnknown()) {
            return new UnknownProgress();
        }
        Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(getSequenceName(), getSessionName());
        long total = 0;
        long outOfSync = 0;
        boolean copying = false;
        for (PairLocal pair : pairs) {
            // Defined pairs are skipped for the track totals, but they stay in the collection
            // passed to calculateTotalCapacity and CopyRateCalculator.
            if ("Defined".equals(pair.getState())) {
                continue;
            }
            long size = getPairSize(pair);
            // Only the first entry of the out-of-sync counts array is used.
            long count = pair.getOutOfSyncCounts()[0];
            total += size;
            // A pair that is not shadowing, or whose count is negative, counts as fully uncopied,
            // and a count above the size is capped at the size. For example, a 1000-track
            // shadowing pair with count 200 plus a 500-track pair that is not shadowing gives
            // total 1500, outOfSync 700 and 800 tracks copied.
            outOfSync += (!pair.getIsShadowing() || count < 0) ? size : Math.min(count, size);
            copying |= "Preparing".equals(pair.getState());
        }
        // Checking total == 0 also keeps CopyProgress from being built with a zero-track total.
        if (!copying || total == 0) {
            RMLog.log.exit(this, METHOD, "No pair is copying - progress is n/a");
            return null;
        }

        CopyProgress progress = new CopyProgress(total - outOfSync, total, calculateTotalCapacity(pairs));
        TimeEstimate estimate;
        try {
            // The remaining tracks divided by the rate are added to the current time in
            // milliseconds. A rate of zero or less gives Long.MAX_VALUE instead of dividing.
            double rate = new CopyRateCalculator(pairs).getCopyRate().getRate();
            // With no copy yet measured there is no end in sight.
            estimate = new TimeEstimate(rate <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + (long) (outOfSync / rate));
        } catch (NotEnoughDataPointsException e) {
            // When the calculator does not have enough samples to produce a rate, the estimate is
            // built from the flag alone instead of from a time.
            estimate = new TimeEstimate(true);
        }
        progress.setTimeEstimate(estimate);
        progress.setMessage(createStatusMessage("IWNR6012I", progress.getPercentComplete()));
        return progress;
    }
}
