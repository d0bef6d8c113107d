package com.ibm.csm.server.hw.svc.cli;

import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.DeviceMemoryMap;
import com.ibm.csm.server.hw.ElementCatalogPopulator;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.hw.svc.SVCMemoryMap;

import java.util.HashMap;
import java.util.Map;

/**
 * The StateMonitor is responsible for monitoring the status of the SVC.
 * 
 * <p>Creates the ElementCatalogPopulator that populates the element catalog.</p>
 * 
 */
public class SVCCLIStateMonitor extends StateMonitor
{
    /**
     * Holds one memory map per hardware client, keyed by the client's equals and hashCode. Maps
     * are kept for the life of this monitor.
     */
    private Map<HardwareClient, SVCMemoryMap> clientMemoryMap = new HashMap<HardwareClient, SVCMemoryMap>();

    /**
     * Constructor
     * 
     * @param boxManager
     */
    public SVCCLIStateMonitor(BoxManager boxManager)
    {
        super(boxManager);
    }

    /** {@inheritDoc} */
    @Override
    protected void shutDownSpecific()
    {
        // Do nothing / no-op
    }

    /** {@inheritDoc} */
    @Override
    protected ElementCatalogPopulator createECPopulator(BoxManager boxManager)
    {
        return new SVCCLIElementCatalogPopulator(boxManager);
    }

    /** {@inheritDoc} */
    @Override
    public DeviceMemoryMap getMemoryMap(HardwareClient client)
    {       
        // The map is created on first request, so this never returns null. The same client always
        // receives the same map, which the populator locks on.
        SVCMemoryMap map = clientMemoryMap.get(client);
        if (null == map)
        {
            map = new SVCMemoryMap(client);
            clientMemoryMap.put(client, map);
        }
        return map;
    }
}
