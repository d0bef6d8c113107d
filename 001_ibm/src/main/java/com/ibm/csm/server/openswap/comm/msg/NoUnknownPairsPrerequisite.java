/*
 * Splits a session's pairs into two lists at construction and reports them through the
 * PrerequisiteCheck methods. The not-in-compliance list is a copy of the session's unknown pairs,
 * and the in-compliance list is a copy of getPairs() taken as returned, with no filtering done
 * here. Later changes to the session do not reach either list.
 */
package com.ibm.csm.server.openswap.comm.msg;

import com.ibm.csm.server.openswap.HSConfigPair;
import com.ibm.csm.server.openswap.PrerequisiteCheck;
import com.ibm.csm.server.openswap.Session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Simple prerequisite check that separates the unknown pairs of a session from the others
 * 
 */
public class NoUnknownPairsPrerequisite implements PrerequisiteCheck {

    private Collection<HSConfigPair> unknownPairs;
    private Collection<HSConfigPair> nonUnknownPairs;
    
    public NoUnknownPairsPrerequisite(Session<HSConfigPair> session){
        
        unknownPairs = new ArrayList<HSConfigPair>();
        nonUnknownPairs = new ArrayList<HSConfigPair>();
        
        // Both lists are copied once here, so the session must be fully populated before the check
        // is built.
        unknownPairs.addAll(session.getUnknownPairs());
        nonUnknownPairs.addAll(session.getPairs());
    }
    
    
    // Prerequisite check interface methods
    /*
     * (non-Javadoc)
     * @see com.ibm.csm.server.openswap.PrerequisiteCheck#getPairsInCompliance()
     */
    @Override
    public Collection<HSConfigPair> getPairsInCompliance() {
        // Read-only views over the private copies, so callers cannot change the result.
        return Collections.unmodifiableCollection(nonUnknownPairs);
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.csm.server.openswap.PrerequisiteCheck#getPairsNotInCompliance()
     */
    @Override
    public Collection<HSConfigPair> getPairsNotInCompliance() {
        return Collections.unmodifiableCollection(unknownPairs);
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.csm.server.openswap.PrerequisiteCheck#hasPairsInCompliance()
     */
    @Override
    public boolean hasPairsInCompliance() {
        // True when the session returned at least one pair from getPairs() at construction.
        return !nonUnknownPairs.isEmpty();
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.csm.server.openswap.PrerequisiteCheck#hasPairsNotInCompliance()
     */
    @Override
    public boolean hasPairsNotInCompliance() {
        return !unknownPairs.isEmpty();
    }
    
    /*
     * (non-Javadoc)
     * @see com.ibm.csm.server.openswap.PrerequisiteCheck#getErrorMessageKey()
     */
    @Override
    public String getErrorMessageKey() {
        // Fixed message key reported for pairs not in compliance.
        return "IWNR5558E";
    }
}
