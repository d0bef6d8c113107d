package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.hw.results.xiv.XIVQueryTimeResult;
import com.ibm.csm.common.iface.hw.xiv.IConsistencyGroup;
import com.ibm.csm.common.iface.hw.xiv.IMirror;
import com.ibm.csm.common.iface.hw.xiv.ISnapGroup;
import com.ibm.csm.common.iface.hw.xiv.IVolume;
import com.ibm.replication.hw.xiv.XIVClient;

/**
 * Facilitates communication to XIV hardware systems.
 */

public interface IXIVHardwareClient extends IConsistencyGroup, ISnapGroup, IMirror, IVolume {

    /**
     * Queries the time on an XIV storage system.
     * 
     * @return the query XIV time.
     */
    public XIVQueryTimeResult queryTimeForXIV();

    /**
     * Reset the box name and id
     */
    public void resetBoxIDandName();

    /**
     * @return the underlying XIV client.
     */
    public XIVClient getXivClient();

}
