/*
 * Collects the outcome of assimilating suspended ESS pairs: pairs to force-terminate, pairs to
 * switch to incremental resync, and whether any pair was reported established.
 */
package com.ibm.csm.server.session.driver.internal;

import java.util.ArrayList;
import java.util.Collection;

public class ESSSuspendedPairAssimilationResult {
    private ArrayList<PairExtended> pairsToForceTerminate = new ArrayList<PairExtended>();
    private ArrayList<PairExtended> pairsToTurnIROn = new ArrayList<PairExtended>();
    private boolean onePairEst = false; // whether at least one pair was reported established
    
    public void setOnePairEstablished(boolean estReported) {
        onePairEst = estReported;
    }
    
    public boolean didOnePairEstablish() {
        return onePairEst;
    }
    
    public void markPairForForceTermination(PairExtended pEx) {
        pairsToForceTerminate.add(pEx);
    }
    
    /**
     * Returns the internal list itself, so later marks show up in it and callers can change it;
     * duplicates are kept.
     */
    public Collection<PairExtended> getPairsToForceTerminate() {
        return pairsToForceTerminate;
    }
    
    public void markForIncrementalResync(PairExtended pEx) {
        pairsToTurnIROn.add(pEx);
    }
    
    public Collection<PairExtended> getPairsForIncrementalResync() {
        return pairsToTurnIROn;
    }
}
