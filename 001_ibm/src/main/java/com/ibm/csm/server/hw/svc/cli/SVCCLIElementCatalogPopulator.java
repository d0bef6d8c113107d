package com.ibm.csm.server.hw.svc.cli;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.svc.SVCCluster;
import com.ibm.csm.common.hw.base.svc.SVCIOGroup;
import com.ibm.csm.common.hw.base.svc.SVCVDisk;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.DeviceMemoryMapException;
import com.ibm.csm.server.hw.DeviceNotFoundException;
import com.ibm.csm.server.hw.ElementCatalogPopulator;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.PopulationException;
import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.hw.svc.SVCElementCreator;
import com.ibm.csm.server.hw.svc.SVCMemoryMap;
import com.ibm.csm.server.hw.svc.db.ServerMappingHelper;
import com.ibm.csm.server.log.Log;
import com.ibm.svc.cli.api.CliCommand;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.IOGroup;
import com.ibm.svc.cli.api.config.VDisk;
import com.ibm.svc.cli.api.config.VDiskSE;
import com.ibm.svc.cli.api.query.IOGroupQuery;
import com.ibm.svc.cli.api.query.VDiskQuery;
import com.ibm.svc.cli.api.query.VDiskSEQuery;
import com.ibm.svc.cli.api.query.result.IOGroupQueryResult;
import com.ibm.svc.cli.api.query.result.VDiskQueryResult;
import com.ibm.svc.cli.api.query.result.VDiskSEQueryResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * The ElementCatalogPopulator is responsible for populating the ElementCatalog for the SVC cluster.
 * 
 */
public class SVCCLIElementCatalogPopulator extends ElementCatalogPopulator
{
    /**
     * Default minimum number of entries in the IO Group HashMap.  If less than 5 then there is possibility of resizing.
     * @see java.util.HashMap constructor.
     */
    final static int IO_GROUPMAP_SIZE = 5;


    /**
     * Constructor
     * 
     * @param boxManager
     */
    public SVCCLIElementCatalogPopulator(BoxManager boxManager)
    {
        super(boxManager);
    }

    /**
     * Fails the whole retrieval when the state monitor is missing or has no map for this client.
     * The cast requires the state monitor to hand out SVCMemoryMap instances.
     */
    private SVCMemoryMap getSVCMemoryMap(HardwareClient hwClient) throws PopulationException
    {
        // The memory map is obtained through the StateMonitor.
        StateMonitor stateMonitor = getBoxManager().getStateMonitor();

        SVCMemoryMap svcMemoryMap = null;
        if (stateMonitor != null)
        {
            svcMemoryMap = (SVCMemoryMap)stateMonitor.getMemoryMap(hwClient);
        }

        if (svcMemoryMap == null)
        {
            throw new PopulationException("MemoryMap is unavailable");
        }

        return svcMemoryMap;
    }

    /**
     * @See ElementCatalogPopulator.retrieveElements()
     */
    @Override
    protected List<Element> retrieveElements() throws PopulationException
    {
        String METHOD = "retrieveElements() [" + getBoxName() + "]";

        ArrayList<Element> returnedElements = new ArrayList<Element>();

        verifyRunning(); // Throws PopulationException

        verifyAtLeastOneHardwareClient(); // Throws PopulationException

        // Start time for the runtime, in milliseconds, that is logged at the end.
        long timestamp1_overall = System.currentTimeMillis();

        List<PopulationException> populationExceptions = new ArrayList<PopulationException>();

        boolean wasOneSuccessful = false; // Used to indicate we got at least one query from an HW Client.

        // If no hardware client could be queried, a PopulationException is thrown so the
        // catalog is not left looking empty.
         
        for (HardwareClient client : getBoxManager().getHardwareClients())
        {
            // Every hardware client of this box must be an SVCCLIHardwareClient, or this cast
            // throws ClassCastException.
            SVCCLIHardwareClient hwClient = (SVCCLIHardwareClient)client;

            // This runs before the connection check and is outside the per-client try blocks, so a
            // missing map ends retrieval for all clients instead of being recorded and skipped.
            SVCMemoryMap svcMemoryMap = getSVCMemoryMap(hwClient); // Throws PopulationException

            try
            {
                verifyConnection(hwClient);
            }
            catch (PopulationException pe)
            {
                // Not connected to the server; record the exception and move on to the next client.
                Log.trace(this, METHOD, hwClient.getHardwareLocation() + "had a connection issue. Adding to exception list.");
                populationExceptions.add(pe);
                // The client is skipped without setting wasOneSuccessful, so a refresh where every
                // client fails this way ends with the first recorded exception.
                continue;
            }

            Log.trace(this, METHOD + " - " + hwClient.getHardwareLocation(), "Querying all elements from the SVC...");

            /* At the svc level, the order of cluster -> io group is retrieved and used from both the iogroup and
            *  volume retrieval methods, so the cluster is only acquired once by the client.
            *  In order to avoid having the cluster in a bad state between the two calls, it is only acquired once per
            *  client, per query refresh.  In order to add an io group or vdisk, you must have cluster.
            *  So you could say that once per client, per query is an "atomic" run.
            */
            SVCCluster svcCluster = null;

            try
            {
                svcCluster = hwClient.getLocalCluster();
            }
            catch (CLICommandFailedException cfe)
            {
                Log.exception(this, METHOD, cfe);
                PopulationException pe = new PopulationException("CLI Command failed", cfe);
                pe.fillInStackTrace();
                populationExceptions.add(pe);
                continue;
            }
            catch (IllegalArgumentException iae)
            {
                Log.exception(this, METHOD, iae);
                PopulationException pe = new PopulationException("Illegal arguments found parsing cluster", iae);
                pe.fillInStackTrace();
                populationExceptions.add(pe);
                continue;
            }

            // PopulationExceptions from the cluster, io group and volume steps are not caught per
            // client. One failure here ends the whole retrieval, including clients not yet
            // visited.
            Element clusterElement = retrieveClusterElement(hwClient, svcMemoryMap, svcCluster);
            returnedElements.add(clusterElement);

            // IO groups are retrieved first, since volumes are looked up by their io group.

            Map<String, SVCIOGroup> svcIOGroupMap = new HashMap<String, SVCIOGroup>(IO_GROUPMAP_SIZE);

            List<Element> ioGroups = retrieveIOGroupElements(hwClient, svcMemoryMap, svcCluster, svcIOGroupMap);
            returnedElements.addAll(ioGroups);

            // svcIOGroupMap must already hold this client's io groups. It is created fresh for
            // each client, so volumes never match an io group of another cluster.
            List<Element> volumes = retrieveVolumeElements(hwClient, svcMemoryMap, svcCluster, svcIOGroupMap);
            returnedElements.addAll(volumes);

            // Set only after cluster, io groups and volumes were all retrieved without an
            // exception.
            wasOneSuccessful = true; // Signalling that at least one Hardware client could communicate.
        }

        // Once any client succeeds, the failures recorded for the others are dropped. Otherwise
        // only the first recorded exception is rethrown. The list cannot be empty here when
        // nothing succeeded, because every skipped client adds one and the client list was checked
        // to be non-empty.
        if (!wasOneSuccessful && !populationExceptions.isEmpty())
        {
            Log.trace(this, METHOD, "No hardware clients successfully queried the hardware and there were PopulationExceptions.");
            PopulationException pe = populationExceptions.get(0);
            Log.exception(this, METHOD, pe);
            throw pe;
        }

        long timestamp2_overall = System.currentTimeMillis();

        Log.info(this, METHOD, "(" + getBoxName() + ") Box has completed the gathering of elements for population of the EC: , Found " + returnedElements.size() + " Elements. runtime=" + (timestamp2_overall - timestamp1_overall));

        return returnedElements;
    }

    /**
     * Builds the device element ID from the cluster name and publishes a device box event through
     * the state monitor. Callers pass status 2 (connected).
     */
    private void sendDeviceBoxEvent(int deviceBoxStatus, String deviceBoxName, String hardwareLocation)
    {
        String METHOD = "sendDeviceBoxEvent(int, String)"; 
        Log.entry(this, METHOD, "deviceBoxName: " + deviceBoxName);

        String deviceID = SVCElementCreator.createDeviceElementID(deviceBoxName);
        Log.trace(this, METHOD, "deviceID: " + deviceID);

        Element deviceElement = SVCElementCreator.getClusterElement(deviceID);
        Log.trace(this, METHOD, "deviceInteralname: " + deviceElement.getInternalName());

        Log.trace(this, METHOD, "deviceBoxStatus: " + deviceBoxStatus);
        DeviceBoxEvent deviceEvent = new DeviceBoxEvent(deviceBoxStatus,
                                                        SVCECConstants.deviceTypeConstantDefault(),
                                                        deviceID,
                                                        deviceElement.getInternalName(),
                                                        hardwareLocation);
        getBoxManager().getStateMonitor().sendEvent(deviceEvent);
    }

    /**
     * Called only when a cluster is first added to the memory map. It is protected so a subclass
     * can change how the mapping is stored.
     */
    protected void addClusterSystemToDB(String clusterID, String hardwareLocation)
    {
        ServerMappingHelper.addClusterToLocation(clusterID, hardwareLocation);
    }

    @Override
    protected int getSchedulingIntervalSecs()
    {
        // 3600 is the value passed as the fallback for this key, so the refresh interval is one
        // hour when it is not configured.
        return CSMConfiguration.forceGet("config.svc.refresh", 3600);
    }

    // ------------- Cluster related methods ----------------
    
    protected Element retrieveClusterElement(SVCCLIHardwareClient hwClient,
                                             SVCMemoryMap memoryMap,
                                             SVCCluster svcCluster) throws PopulationException
    {
        String METHOD = "retrieveClusterElement";
        
        Element clusterElement = svcCluster.getAsElement();
        
        Log.trace(this, METHOD, "cluster element: " + clusterElement.toString());
        
        // Holding the map's lock keeps the containment check, the add and the first-seen event
        // together, so two refreshes of the same map cannot both add the cluster and announce it
        // twice.
        synchronized(memoryMap)
        {
            if(!memoryMap.containsDevice(svcCluster))
            {
                memoryMap.addDevice(svcCluster);
                
                // Add the cluster id and hardware location to the db
                addClusterSystemToDB(svcCluster.getName(), hwClient.getHardwareLocation());

                // for a newly added cluster, bring the device state to connected (2)
                sendDeviceBoxEvent(2,
                                   svcCluster.getName(),
                                   hwClient.getHardwareLocation());
                
                // Add a message to the log to indicate we have found the system for the first time.
                Log.message(this, METHOD + " - " + hwClient.getHardwareLocation(),
                            new CmdResult("IWNH1038I", new String[]{svcCluster.getAsElement().getElementID(), hwClient.getHardwareLocation()}));
            } // if(!memoryMap.containsDevice(svcCluster))
            else
            {
                try
                {
                    // Logic: if the cluster was in a dead state, but we can still query it
                    // it is safe to say that it is now alive.
                    if(!memoryMap.isDeviceAlive(svcCluster.getName()))
                    {
                        // Resurrect the device
                        memoryMap.reviveDevice(svcCluster.getName());   // This sets the internal map state to Alive

                        // "Alive" or "Connected" has a value of 2
                        sendDeviceBoxEvent(2,
                                           svcCluster.getName(),
                                           hwClient.getHardwareLocation());
                            
                        // Add a message to the log to indicate the system is available again.
                        Log.message(this, METHOD + " - " + hwClient.getHardwareLocation(),
                                    new CmdResult("IWNH1038I", new String[]{svcCluster.getAsElement().getElementID(), hwClient.getHardwareLocation()}));
                    } // if(!memoryMap.isDeviceAlive(svcCluster.getName()))
                } // try
                catch (DeviceNotFoundException dnfe)
                {
                    // Another thread may terminate a box and cause
                    // removal of the memory map concurrently.
                    throw new PopulationException("populateElementCatalog() - " + hwClient.getHardwareLocation(), dnfe);
                } // catch (DeviceNotFoundException dnfe)
            } // else
        } // synchronized(memoryMap)
        
        return clusterElement;
    }
    
    // ------------- Volume related methods ----------------

    /**
     * Retrieves the VDISK elements.
     * 
     * @param hwClient
     * @param memoryMap
     * @param svcCluster
     * @param svcIOGroupMap
     * @return
     * @throws PopulationException
     */
    protected List<Element> retrieveVolumeElements(SVCCLIHardwareClient hwClient,
                                                   SVCMemoryMap memoryMap,
                                                   SVCCluster svcCluster,
                                                   Map<String,SVCIOGroup> svcIOGroupMap) throws PopulationException
    {
        String METHOD = "retrieveVolumeElement";

        ArrayList<Element> returnedElements = new ArrayList<Element>();
        
        Log.trace(this, "populateElementCatalog() - " + getBoxName(), "Querying for vdisk information from the SVC...");

        // Each query throws PopulationException on failure. A failed vdisk query therefore also
        // skips the space-efficient query and refreshNtpIP.
        CliResult vdiskResult = executeCommand(hwClient, new VDiskQuery(), VDiskQueryResult.class); // Throws PopulationException
        VDiskQueryResult vdiskQueryResult = (VDiskQueryResult)vdiskResult;

        Collection<VDisk> vdiskCollection = vdiskQueryResult.getVDisks();

        Log.trace(this, "populateElementCatalog() - " + getBoxName(), "Found " + vdiskCollection.size() + " vdisks...");

        // Query for space efficient volumes as well.
        Log.trace(this, "populateElementCatalog() - " + getBoxName(), "Querying for space efficient vdisk information from the SVC...");
        CliResult vdiskSEResult = executeCommand(hwClient, new VDiskSEQuery(), VDiskSEQueryResult.class); // Throws PopulationException
        VDiskSEQueryResult vdiskQuerySEResult = (VDiskSEQueryResult)vdiskSEResult;

        SVCVDisk svcVDisk = null;

        for (VDisk volume : vdiskCollection)
        {
            // Space-efficient volumes are matched by name. When a match is found, its id, name,
            // capacity, autoexpand and grain size are used instead of the plain vdisk values.
            VDiskSE seVolume = vdiskQuerySEResult.getVDiskByName(volume.getName());   

            if (seVolume != null)
            {
                svcVDisk = new SVCVDisk(seVolume.getVdiskId(), seVolume.getVdiskName(), seVolume.getCapacity(), seVolume.getAutoexpand(), seVolume.getGrainsize());
            }
            else
            {
                svcVDisk = new SVCVDisk(volume.getId(), volume.getName(), volume.getCapacity());
            }

            // Skip if recovery_io_grp (prevents errors)
            if ("recovery_io_grp".equalsIgnoreCase(volume.getIoGroupName()))
            {
                continue;
            }

            // Look up the io group the volume belongs to
            SVCIOGroup svcIOGroup = svcIOGroupMap.get(volume.getIoGroupName());

            // searches through memory map to determine if device exists add if needed
            Element volumeElement = null;

            // The check and the add stay under one lock so the same volume is not added twice. A
            // map failure here ends the retrieval, unlike the io group check, which treats a
            // failure as "missing".
            synchronized (memoryMap)
            {
                boolean containsVolume = false;
                try
                {
                    containsVolume = memoryMap.containsVolume(svcCluster, svcIOGroup, svcVDisk);
                }
                catch (DeviceMemoryMapException ex)
                {
                    Log.exception(this, "retrieveVolumeElement", ex);
                    // Another thread may terminate a box and cause
                    // removal of the memory map concurrently.
                    throw new PopulationException("populateElementCatalog() - " + hwClient.getHardwareLocation(), ex);
                }

                if (!containsVolume)
                {
                    try
                    {
                        memoryMap.addVolume(svcCluster, svcIOGroup, svcVDisk);
                    }
                    catch (DeviceMemoryMapException dmme)
                    {
                        Log.exception(this, "retrieveVolumeElement", dmme);
                        // Another thread may terminate a box and cause
                        // removal of the memory map concurrently.
                        throw new PopulationException("populateElementCatalog() - " + hwClient.getHardwareLocation(), dmme);
                    }
                }
            } // synchronized (memoryMap)
            
            // An element is created for every listed volume, new or already known, so each refresh
            // returns the full set.
            volumeElement = SVCElementCreator.getDefault().createVDiskElement(hwClient, svcCluster, svcIOGroup, svcVDisk);
            returnedElements.add(volumeElement);
            
            //if this is a new volume, we get the actual volume size, the following call
            //will not alter the size if its not a new volume
            SVCMemoryMap.setVolumeSize(volumeElement.getElementID(), svcVDisk.getCapacity());
        }

        // Runs once per client, after both volume queries have succeeded.
        hwClient.refreshNtpIP();
        
        return returnedElements;
    }
    
    /**
     * Executes the command through the HardwareClient.  Throws a PopulationException if the command fails, which indicates it is
     * set up to throw up to the next level.
     * 
     * @param command
     * @return
     * @throws PopulationException
     */
    protected CliResult executeCommand(SVCCLIHardwareClient hwClient, CliCommand command, Class<? extends CliResult> resultClass) throws PopulationException
    {
        String METHOD = "executeCommand";
        
        Log.entry(this, "executeCommand", "Executing command: " + command.getCommandName());
        // Only isSuccess() decides failure; a successful result is returned as is for the caller
        // to cast to resultClass.
        CliResult result = hwClient.executeCommand(command, resultClass);

        if (!result.isSuccess())
        {
            Log.error(this, "executeCommand", "Failed query for vdisks: " + result.getErrorCode());
            throw new PopulationException("Failed command: " + command.getCommandName());
        }

        Log.exit(this, "executeCommand", result.getMessage());

        return result;
    }
    
    
    // ------------- IOGroup related methods ----------------
    
    protected List<Element> retrieveIOGroupElements(SVCCLIHardwareClient hwClient,
                                                    SVCMemoryMap memoryMap,
                                                    SVCCluster svcCluster,
                                                    Map<String,SVCIOGroup> svcIOGroupMap) throws PopulationException
    {
        String METHOD = "RetrieveIOGroupElement";

        ArrayList<Element> returnedElements = new ArrayList<Element>();

        Log.trace(this, METHOD, "Querying for io group information from the SVC...");

        CliResult iogroupResult = executeCommand(hwClient, new IOGroupQuery(), IOGroupQueryResult.class); // Throws PopulationException
        IOGroupQueryResult ioGroupQueryResult = (IOGroupQueryResult)iogroupResult;

        Collection<IOGroup> ioGroupsCollection = ioGroupQueryResult.getIOGroups();
        SVCIOGroup svcIOGroup = null;

        for(IOGroup group : ioGroupsCollection)
        {
            // The SVCIOGroup is built before the skip check because isRecoveryIoGroup is asked of
            // it.
            svcIOGroup = new SVCIOGroup(group.getID(), group.getName(),
                    group.getNodeCount(), group.getVDiskCount(), group.getHostCount());

            // Skip if recovery io group (prevents errors)
            if (svcIOGroup.isRecoveryIoGroup())
            {
                continue;
            }

            // Because the VDisk information doesn't provide information other than which
            // io_group the volume belongs to, we need to keep track of each one that we
            // process.
            
            // Placing here because retrieving the vdisks is dependent on retrieving io groups.
            svcIOGroupMap.put(svcIOGroup.getName(), svcIOGroup);

            // searches through memory map to determine if device exists add if needed
            synchronized (memoryMap)
            {
                boolean containsIOGroup = false;
                try
                {
                    containsIOGroup = memoryMap.containsIOGroup(svcCluster, svcIOGroup);
                }
                catch (DeviceMemoryMapException ex)
                {
                    // The io group is treated as missing and added below.
                    Log.trace(this, METHOD, "Exception with containsIOGroup check for " + svcIOGroup.getName() + " in " + svcCluster.getName() + ": " + ex.getMessage());
                }

                if (!containsIOGroup)
                {
                    try
                    {
                        memoryMap.addIOGroup(svcCluster, svcIOGroup);
                    }
                    catch (DeviceMemoryMapException ex)
                    {
                        // Another thread may terminate a box and cause
                        // removal of the memory map concurrently.
                        throw new PopulationException("populateElementCatalog() - " + getBoxName(), ex);
                    }
                }
            } // synchronized (memoryMap)

            // routine to add an element into the ec
            Element groupElement = SVCElementCreator.getDefault().createIOGroupElement(hwClient, svcCluster, svcIOGroup);
            // Known and new io groups alike are returned each refresh.
            returnedElements.add(groupElement);
        }
        return returnedElements;
    }

    // ======================= Verification Methods =======================

    private void verifyAtLeastOneHardwareClient() throws PopulationException
    {
        // Guarantees the client loop in retrieveElements runs at least once.
        if (getBoxManager().getHardwareClients().isEmpty())
        {
            throw new PopulationException("No Hardware Clients for this box");
        }
    }

    private void verifyRunning() throws PopulationException
    {
        if (!isRunning())
        {
            throw new PopulationException("Not running");
        }
    }

    /**
     * Verifies the SVC cluster is still in a good connection state.
     * @param hwClient
     * @throws PopulationException
     */
    private void verifyConnection(SVCCLIHardwareClient hwClient) throws PopulationException
    {
        String METHOD = "verifyConnection";

        // A non-zero first connection state code means the client is not connected.
        int[] connectionCodes = hwClient.getConnectionStates();
        // getConnectionStates must return at least one entry; only the first code is checked, and
        // 0 means connected.
        if (connectionCodes[0] != 0)
        {
            Log.error(this, METHOD, "Not connected to the server; unable to populate the EC (cc = " + connectionCodes[0] + ")");
            // if connection is dropped, need to throw an exception to signify it
            throw new PopulationException("Not connected to the server");
        }
    }

}
