package com.ibm.csm.server.openswap.filter;

import com.ibm.csm.server.openswap.HSConfigPair;
import com.ibm.csm.server.openswap.Status;

/**
 * Represents the criteria of a device that is enabled.
 */
public class OpenSwapEnabledCriteria implements Criteria<HSConfigPair> {
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean match(HSConfigPair pair) {
        // Only Status.Enabled matches. A null pair throws NullPointerException.
        return pair.getStatus()== Status.Enabled;
    }
}
