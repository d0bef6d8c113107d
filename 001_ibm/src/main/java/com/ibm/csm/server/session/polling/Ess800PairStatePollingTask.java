package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.server.db.objects.PairLocal;

/**
 * Represents a PollingTask that polls ESS 800-802 attached pairs.
 * Currently this is PPRC and FC.
 * 
 *
 */
abstract class Ess800PairStatePollingTask
    extends PairStatePollingTask<ESSVolumeIdentification, ESSVolumeIdentification>
{
    public Ess800PairStatePollingTask( String threadName, int defaultPollingTimerSecs, String propertyName )
    {
        super(threadName, defaultPollingTimerSecs, propertyName);
    }

    /**
     * Determines if a pair has an ESS 800-802.
     * 
     * @param pair PairLocal object
     * @return true if the source or target volume is on an ESS 800-802.
     */
    protected boolean hasESS800(PairLocal pair) {
        return (pair.getSourceID().startsWith("ESS")  ||
                (pair.getTargetID().startsWith("ESS")));
    }

}
