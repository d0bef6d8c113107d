/*
 * Base class for progress calculators: a subclass is built for one session (through the StateMgr)
 * and one sequence, and it implements calculateProgress. The shared helpers read the sequence's
 * pairs from Repository.pair, turn source sizes into tracks or total bytes, and build the
 * percent-complete message. Each helper queries the repository again, so a subclass that also
 * fetches the pairs reads them more than once per call.
 */
package com.ibm.csm.server.progress;

import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.CapacityType;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.CapacityTools;

import java.util.Collection;

/**
 * Works out the progress of one sequence of a session from the pairs of the sequence. Sizes and
 * out of sync counts are counted in tracks.
 */
public abstract class ProgressCalculator {

    protected final StateMgr stateMgr;
    protected final String sequenceName;

    protected ProgressCalculator(StateMgr stateMgr, String sequenceName) {
        this.stateMgr = stateMgr;
        this.sequenceName = sequenceName;
    }

    /**
     * @return the progress of the sequence, or null when progress does not apply to it now
     */
    public abstract Progress calculateProgress();

    public String getSessionName() {
        return stateMgr.getSessionName();
    }

    public String getSequenceName() {
        return sequenceName;
    }

    /**
     * @return true when the state of any pair of the sequence is unknown
     */
    protected boolean isOnePairUnknown() {
        // Looks up the pairs of this sequence within this session on every call and stops at the
        // first pair whose state is exactly "Unknown".
        for (PairLocal pair : Repository.pair.findPairsBySequence(getSequenceName(), getSessionName())) {
            if ("Unknown".equals(pair.getState())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the size of the pair's source volume in tracks; 0 when it is not known
     */
    protected long getPairSize(PairLocal pair) {
        return CapacityTools.getTracks(pair.getSourceSize());
    }

    /**
     * @return the capacity of the source volumes of the pairs together, in bytes
     */
    protected Capacity calculateTotalCapacity(Collection<PairLocal> pairs) {
        long bytes = 0;
        for (PairLocal pair : pairs) {
            Capacity size = pair.getSourceSize();
            // Pairs with no recorded source size add nothing, so the total covers only the pairs
            // whose size is known; if there are no pairs it is zero bytes.
            if (size != null) {
                bytes += size.getBytes();
            }
        }
        return new Capacity(CapacityType.BYTES, bytes);
    }

    /**
     * @return the message that shows the percentage of the sequence that is copied
     */
    protected CmdResult createStatusMessage(String msgKey, int percentComplete) {
        // The message arguments are the percentage first and the sequence name second, so the
        // message text must use them in that order.
        return new CmdResult(msgKey, new String[] { Integer.toString(percentComplete), getSequenceName() });
    }
}
