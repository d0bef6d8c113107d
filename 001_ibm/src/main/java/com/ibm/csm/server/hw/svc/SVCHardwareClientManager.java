/*
 * Starts SVC hardware clients. It checks that the parameters are SVC device parameters, builds a
 * single CLI client on the manager's SVC hardware layer, and records the cluster's hardware
 * location. It reports no new server location and builds no clients from a database helper.
 */
package com.ibm.csm.server.hw.svc;

import com.ibm.csm.server.hw.ClientStartupException;
import com.ibm.csm.server.hw.DeviceParameters;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.HardwareClientManager;
import com.ibm.csm.server.hw.svc.cli.SVCCLIHardwareClient;
import com.ibm.csm.server.hw.svc.db.ServerMappingHelper;

public class SVCHardwareClientManager extends HardwareClientManager {

    @Override
    protected final String checkForNewServerLocation(String[] deviceParms) {
        // Always null, whatever parameters are passed.
        return null;
    }

    @Override
    protected HardwareClient[] startHardwareClient(DeviceParameters deviceParameters) throws ClientStartupException {
        if (deviceParameters == null) {
            throw new ClientStartupException("IWNH1210E", new String[] { "deviceParameters" }, "The parameters for the command are null.");
        }
        if (!(deviceParameters instanceof SVCDeviceParameters)) {
            throw new ClientStartupException("IWNH1214E", new String[] { "deviceParameters" }, "DeviceParameters specified are not the correct type. Expected SVCDeviceParameters.");
        }
        
        SVCDeviceParameters deviceParms = (SVCDeviceParameters) deviceParameters;
        
        // A hardware layer of another non-null type fails this cast with ClassCastException before
        // the null check is reached.
        SVCHardwareLayer hwLayer = (SVCHardwareLayer) this.getHardwareLayer();
        if (hwLayer == null) {
           throw new ClientStartupException("IWNH1210E", new String[] { "getHardwareLayer()" }, "The hardware layer reference was null in the client manager");
        }
        SVCCLIHardwareClient svcClient = new SVCCLIHardwareClient(hwLayer, this, deviceParms);
        // Maps the cluster name to the new client's hardware location before the single-client
        // array is returned.
        ServerMappingHelper.addClusterToLocation(deviceParms.getClusterName(), svcClient.getHardwareLocation());
        
        return new HardwareClient[] { svcClient };
    }
    
    @Override
    public HardwareClient[] buildHardwareClientFromDBHelper(String server_location) {

        return null; // No DB helper available
    }

}
