package com.ibm.csm.server.openswap.filter;

import com.ibm.csm.server.openswap.HSConfigPair;

/**
 * Finds all pairs that are being disassociated.
 */
public class DisassociatedPairCriteria implements Criteria<HSConfigPair> {
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean match(HSConfigPair pair) {
        // Compares the enum constant by identity. A null pair throws NullPointerException.
        return pair.getAction() == HSConfigPair.Action.Disassociate;
    }
}
