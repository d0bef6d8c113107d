package com.ibm.csm.server.openswap.filter;

import com.ibm.csm.server.openswap.HSConfigPair;

/**
 * Represents the criteria of a device pair being configured.
 */
public class OpenSwapConfiguredCriteria implements Criteria<HSConfigPair> {
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean match(HSConfigPair pair) {
        // Compares the enum constant by identity. A null pair throws NullPointerException.
        return pair.getAction() == HSConfigPair.Action.Configure;
    }
}
