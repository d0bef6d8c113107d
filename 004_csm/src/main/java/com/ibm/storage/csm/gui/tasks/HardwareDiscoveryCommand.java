/*
 * Rebuilds the GUI's cached picture of storage hardware and its connections from the server.
 * doWork lets one discovery run at a time across all instances through a static flag. A call that
 * arrives during a run sets outstandingRequests, and the running call then queues a fresh command
 * with a 1 ms delay when it finishes. After its start delay, a run fetches PST copier status and
 * pushes the enabled state to the hardware manager, then runs ESS, SVC and XIV discovery. Each of
 * these fills this instance's storageSystems and connections tables, and the hardware manager's
 * contents are then replaced wholesale by those tables. PST status must be fetched before ESS
 * discovery, because HMC-managed devices read it when building their PST data.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.ess.ESSServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcEssServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcServerConfig;
import com.ibm.csm.common.hw.base.ess.ZOSEssServerConfig;
import com.ibm.csm.common.hw.base.ess.ZOSServerConfig;
import com.ibm.csm.common.hw.base.pst.PSTCopierSource;
import com.ibm.csm.common.hw.base.svc.SVCServerConfig;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.csm.common.hw.results.ess.ESSServerConfigResults;
import com.ibm.csm.common.hw.results.svc.SVCServerConfigResults;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.iface.SVCMgrInterface;
import com.ibm.csm.common.iface.XIVMgrInterface;
import com.ibm.csm.common.results.PSTCopierStatusResult;
import com.ibm.storage.csm.gui.comm.CSMConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.hw.ESSDirectConnection;
import com.ibm.storage.csm.gui.hw.ESSStorageSystem;
import com.ibm.storage.csm.gui.hw.HMCConnection;
import com.ibm.storage.csm.gui.hw.HWConnection;
import com.ibm.storage.csm.gui.hw.PSTCopierSourceData;
import com.ibm.storage.csm.gui.hw.SVCDirectConnection;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.hw.XIVDirectConnection;
import com.ibm.storage.csm.gui.hw.XIVStorageSystem;
import com.ibm.storage.csm.gui.hw.ZOSConnection;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.system.CSMSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Command to query server for hardware configuration.
 * 
 */
public class HardwareDiscoveryCommand extends Query
{

    /**
     * 3 * 60 * 1000 = 180,000 ms, i.e. three minutes; protected and static so subclasses and
     * callers can share it.
     */
    protected final static long DEFAULT_REQUERY_DELAY = 3 * 60 *
    1000;

    // Default delay for the worker thread to wait before querying.
    private long mDelayTime = 15000;

    /**
     * Taken from the default connection in both constructors; if it is null, doWork records an
     * exception and skips discovery.
     */
    private InternalClient client = null;

    /**
     * Static, so it is shared by every instance. compareAndSet(false, true) lets exactly one
     * caller enter the discovery body while the flag is set, and the finally block in doWork
     * clears it.
     */
    protected static AtomicBoolean alreadyRunning = new AtomicBoolean(false);

    /**
     * Static and volatile, so a rejected caller's write is seen by the thread that is running
     * discovery. It is read and then reset in that thread's finally block.
     */
    protected volatile static boolean outstandingRequests = false;

    /**
     * Local table of discovered systems, stored under StorageSystem.getName(). It is filled in
     * turn by the ESS, SVC and XIV discovery methods and handed to the hardware manager at the end
     * of doWork.
     */
    Hashtable<String, StorageSystem> storageSystems;

    /**
     * Local table of connections, stored under connection name; a second connection with the same
     * name replaces the first, since Hashtable.put overwrites.
     */
    Hashtable<String, HWConnection> connections;

    /**
     * Stays null when the PST query fails or has not run; a null value turns the copier state off
     * and skips PST data for HMC devices.
     */
    PSTCopierStatusResult pstStatus;


    /**
     * Constructor.
     */
    public HardwareDiscoveryCommand()
    {
        // The default constructor keeps mDelayTime at 15000, so the query starts about 15 seconds
        // after doWork begins.
        client = ((CSMConnectionAgent)ConnectionFactory.getDefaultConnection()).getCSMClient();
        // Both tables start empty for each instance, so a run publishes only what it discovered
        // itself, never leftovers from earlier runs.
        storageSystems = new Hashtable<String, StorageSystem>();
        connections = new Hashtable<String, HWConnection>();
    }


    /**
     * Constructor.
     * 
     * @param delayTime
     *          Amount of time to wait before performing query.
     */
    public HardwareDiscoveryCommand(long delayTime)
    {
        client = ((CSMConnectionAgent)ConnectionFactory.getDefaultConnection()).getCSMClient();
        storageSystems = new Hashtable<String, StorageSystem>();
        connections = new Hashtable<String, HWConnection>();
        // The caller's delay is in milliseconds, the unit Object.wait takes.
        mDelayTime = delayTime;


        // Object.wait(0) waits until notified rather than not at all, so a zero delay is raised to
        // 1 ms to keep the pause finite.
        if (mDelayTime == 0)
            mDelayTime = 1;

    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void doWork()
    {
        logger.entry("doWork");

        // Prevent multiple threads from running this task
        if (!alreadyRunning.compareAndSet(false, true)) {
            // set a flag to re-run this query
            outstandingRequests = true;
            // The losing caller only flags that a rerun is wanted; the running call sees this flag
            // in its finally block and queues one more discovery.
            logger.exit("doWork - HW Discovery query already running.");
            // This return comes before the try, so the finally block does not run and the flag
            // stays owned by the running call.
            return;
        }

        // The finally block clears the running flag and handles pending reruns even if a discovery
        // step throws an unchecked exception.
        try {
            // Pause this thread for the configured delay before querying
            synchronized (this) {
                try {
                    // wait needs the monitor of this object, hence the synchronized block. It
                    // pauses for mDelayTime ms unless notified, and an interruption is swallowed
                    // so discovery simply starts early.
                    wait(mDelayTime);
                }
                catch (Exception e) {
                    // Ignored
                }
            }

            // This check comes after the delay; the return below still passes through the finally
            // block, so outstanding requests are still rescheduled.
            if (client == null) {
                // Recorded as an exception on the command rather than thrown, so the caller sees
                // the failure in the command's results.
                this.addException(new IllegalArgumentException("client is null"));
                alreadyRunning.set(false);
                logger.error("doWork", "Client is null, exiting");
                logger.exit("doWork");
                return;
            }

            // Collect data from the server on PST status
            getPSTCopierData();

            // Update the internal state variables with PST info
            setPSTCopierState();

            // Collect data on server side and update internal objects
            discoverESSHardware();

            // SVC systems are added to the same tables after ESS, so the ESS path-refresh step
            // earlier sees only ESS entries.
            discoverSVCHardware();

            // XIV discovery follows the same pattern: look up by element ID, create if absent, and
            // attach one direct connection per system.
            discoverXIVHardware();

            // Session types are re-queried through the session handler before the new hardware
            // tables are published below.
            CSMSystem.getInstance().sessHandler.queryAvailableSessionTypes();

           // Now replace the system values with our locally cached values
            CSMSystem.getHWManager().replaceStorageSystems(storageSystems);

            // Now replace the connection values with our locally cached values
            CSMSystem.getHWManager().replaceHWConnections(connections);

        }
        finally {
            // Cleared before the rerun is queued, so the new command's compareAndSet can succeed
            // instead of being rejected as a duplicate.
            alreadyRunning.set(false);

            // If received request while running the last discovery,
            // reschedule a new discovery
            if (outstandingRequests) {
                logger.debug("doWork()", "Reissuing query for outstanding requests.");
                // A delay of 1 ms makes the rerun start almost at once instead of after the
                // default 15 seconds.
                CSMSystem.getTaskManager().addThreadToPool(new HardwareDiscoveryCommand(1));
            }
            // Reset after scheduling, so any number of requests received during one run produce a
            // single rerun.
            outstandingRequests = false;
        }

        // Reached after the finally block on the normal path, including the null-client path.
        logger.exit("doWork");
    }


    /**
     * Update our 'running' state.
     */
    private void setPSTCopierState()
    {
        // METHOD is used for the debug calls, while entry and exit repeat the literal name.
        final String METHOD = "setPSTCopierState()";
        logger.entry("setPSTCopierState()");

        // A missing status is treated as a disabled copier, so the hardware manager always gets an
        // explicit boolean.
        if (pstStatus == null) {
            logger.debug(METHOD, "pstStatus is null");
            CSMSystem.getHWManager().setPSTCopierState(false);
        }
        else {
            logger.debug(METHOD, "pstStatus set to " + pstStatus.isPSTCopierEnabled());
            // The hardware manager receives the server's enabled flag unchanged.
            CSMSystem.getHWManager().setPSTCopierState(pstStatus.isPSTCopierEnabled());
        }

        logger.exit("setPSTCopierState()");
    }


    /**
     * Get the status of the PST Copier from the CSM Server.
     */
    private void getPSTCopierData()
    {
        final String METHOD = "getPSTCopierData()";
        logger.entry("getPSTCopierData()");

        try {
            // Each instance queries once, so on failure pstStatus stays null. The exception is
            // only logged, not added to the command's exceptions.
            pstStatus = client.getPSTCopierMgr().getPSTCopierStatus();
        }
        catch (CSMException e) {
            logger.error(METHOD, "Exception when querying PST copier status", e);
        }

        logger.exit("getPSTCopierData()");
    }


    /**
     * Query the server for ESS hardware and build the storage systems and connections.
     */
    protected void discoverESSHardware()
    {

        // Any exception that escapes the per-device handlers is caught at the bottom and stops
        // processing of the remaining configs.
        logger.entry("discoverESSHardware()");

        try {
            ESSMgrInterface essMgr = client.getESSMgr();
            // One server call returns every ESS-family config; per-device details are fetched
            // separately inside the loop.
            ESSServerConfigResults results = essMgr.queryHardwareMapping(true);

            // The array mixes three kinds of config: standalone ESS, HMC and zOS. Each entry is
            // dispatched by its runtime type below.
            ServerConfig[] configs = results.getServerConfig();

            logger.debug("discoverESSHardware()", "Found " + (configs == null ? 0 : configs.length) + " ESS devices...");

            // Any other config type is only logged as an error and skipped.
            for (int i = 0; i < configs.length; i++) {

                // Check to see if we have a standalone ESS device.
                if (configs[i] instanceof ESSServerConfig) {

                    // The site location is optional; without it the name passed on stays null.
                    SiteLocation siteLocation = configs[i].getSiteLocation();
                    String siteLocationName = null;
                    if (siteLocation != null) {
                        siteLocationName = siteLocation.getSiteLocationName();
                    }

                    String elementID = ((ESSServerConfig)configs[i]).getDeviceElementID();
                    // The storage system type is derived from the element ID alone.
                    String type = ESSStorageSystem.getStorageSystemType(elementID);

                    // Looking the ID up first reuses a system already seen in this run, so it
                    // gains a further connection instead of being recreated.
                    ESSStorageSystem storageSystem = (ESSStorageSystem)storageSystems.get(elementID);

                    // New systems get their features and a queued feature-code query task, and are
                    // stored under their name.
                    if (storageSystem == null) {
                        storageSystem = new ESSStorageSystem(elementID, siteLocationName, type, configs[i].getManufacturer());
                        storageSystem.addFeatures(
                          configs[i].getFeatures());
                        CSMSystem.getTaskManager().addTask(new QueryFeatureCodes(storageSystem));
                        storageSystems.put(storageSystem.getName(), storageSystem);
                    }
                    // Add the connection information to the ESS Storage System
                    // object

                    ArrayList<StorageSystem> storageSystemList = new ArrayList<StorageSystem>(1);
                    // A direct connection serves exactly one storage system, hence a
                    // single-element list.
                    storageSystemList.add(storageSystem);

                    HWConnection connection = new ESSDirectConnection(
                      (ESSServerConfig)configs[i], storageSystemList);

                    storageSystem.addConnection(connection);
                    // The connection is recorded both on the system and in the local table
                    // published by doWork.
                    connections.put(connection.getName(), connection);


                    try {
                        // Details are fetched per device inside their own try, so one failing
                        // device does not stop the others.
                        com.ibm.csm.common.hw.results.ess.ESSDetailsResult edr = client.getESSMgr().queryEssDetails(
                          storageSystem.getDeviceName());

                        // A non-zero result type counts as failure: it is logged, the details stay
                        // unset and no exception is recorded.
                        if (edr.getResultType() != 0) {
                            // We did not get the details so can't add them
                            // to the storage system
                            logger.error("discoverESSHardware", "Unable to get ESSDetailsResult for " + storageSystem.getDeviceName());
                        }
                        else {
                            storageSystem.setESSInformation(edr.getEssDetails());
                        }
                    }
                    catch (Exception e) {
                        logger.error("discoverESSHardware()", e.getMessage(), e);
                        this.addException(e);
                    }
                }
                // What we have instead of a standalone ESS is a
                // connection to an HMC managed ESS.
                else if (configs[i] instanceof HmcServerConfig) {

                    // An HMC config stands for a management console with its own list of devices
                    // behind it.
                    logger.info("discoverESSHardware()", "Found a new HMC" + configs[i].toString());

                    // Each device behind this HMC becomes or reuses an ESS storage system.
                    HmcEssServerConfig[] deviceList = ((HmcServerConfig)configs[i]).getHmcEssServerConfigs();

                    // Collects every system behind this HMC so that one HMCConnection can be
                    // shared by all of them.
                    ArrayList<StorageSystem> hmcStorageSystems = new ArrayList<StorageSystem>();

                    logger.info("discoverESSHardware()", "Found " + deviceList.length + " devices behind HMC " + configs[i].getDeviceName());
                    for (int j = 0; j < deviceList.length; j++) {
                        HmcEssServerConfig config = deviceList[j];

                        SiteLocation siteLocation = deviceList[j].getSiteLocation();
                        String siteLocationName = null;
                        if (siteLocation != null) {
                            siteLocationName = siteLocation.getSiteLocationName();
                        }

                        String elementID = deviceList[j].getDeviceElementID();
                        // Three-state value: UNKNOWN unless the config says the setting is known,
                        // and then SUPPORTED or UNSUPPORTED.
                        ESSStorageSystem.ExportableConfiguration exportable = ESSStorageSystem.ExportableConfiguration.UNKNOWN;
                        if (config.isExportableConfigKnown()) {
                            if (config.isExportableConfigSupported()) {
                                exportable = ESSStorageSystem.ExportableConfiguration.SUPPORTED;
                            }
                            else {
                                exportable = ESSStorageSystem.ExportableConfiguration.UNSUPPORTED;
                            }
                        }

                        String type = ESSStorageSystem.getStorageSystemType(elementID);

                        // Found only if an earlier config in this run already created the system.
                        ESSStorageSystem storageSystem = (ESSStorageSystem)storageSystems.get(elementID);

                        PSTCopierSourceData pstCopierSrcData = null;
                        // We need to instantiate a PSTCopierSourceData object with data from
                        // the CSM server if possible.
                        if (pstStatus != null) {
                            // PST data is built only for element IDs with exactly three
                            // colon-separated parts; the third part keys the PST source map. For
                            // example, "A:B:C" looks up "C", while "A:B:" splits to two parts,
                            // because split drops trailing empty strings, and is skipped.
                            String[] systemName = elementID.split(":");

                            if (systemName.length == 3) {
                                Map<String, PSTCopierSource> pstSrcMap = pstStatus.getPSTSources();

                                // When the server has no source entry for the device, a
                                // placeholder is built with status "Inactive", zero, no results
                                // and empty inserts.
                                PSTCopierSource tmpPstSrc = pstSrcMap.get(systemName[2]);

                                if (tmpPstSrc != null) {
                                    pstCopierSrcData = new PSTCopierSourceData(elementID,
                                      deviceList[j].getPstCapable(), deviceList[j].getPstEnabled(),
                                      tmpPstSrc.getStatus(), tmpPstSrc.getTargetSystems(),
                                      tmpPstSrc.getXferResults(), tmpPstSrc.getCmdResult().getMsgKey(),
                                      tmpPstSrc.getCmdResult().getInserts());
                                }
                                else {
                                    pstCopierSrcData = new PSTCopierSourceData(elementID,
                                      deviceList[j].getPstCapable(), deviceList[j].getPstEnabled(),
                                      "Inactive", 0, null, new String[0]);
                                }

                                // Logged only for three-part IDs, since this sits inside that
                                // branch.
                                logger.info("discoverESSHardware()", "PST Device data: " + elementID + " Enabled: " + deviceList[j].getPstEnabled() + "  Capable: " + deviceList[j].getPstCapable());
                            }
                        }

                        // A new system receives PST data through its constructor; an existing one
                        // is updated only when PST data was computed, so a null never replaces
                        // earlier data.
                        if (storageSystem == null) {
                            storageSystem = new ESSStorageSystem(elementID, siteLocationName, type, deviceList[j].getManufacturer(), pstCopierSrcData);
                            storageSystem.addFeatures(deviceList[j].getFeatures());
                            CSMSystem.getTaskManager().addTask(new QueryFeatureCodes(storageSystem));
                            storageSystems.put(storageSystem.getName(), storageSystem);
                        }
                        else {
                            logger.info("discoverESSHardware()", "Storage device " + elementID + " is not new, updating PST data");
                            if (pstCopierSrcData != null) {
                                storageSystem.setPSTConnectionData(pstCopierSrcData);
                            }
                        }
                        // Exportability is set on new and existing systems alike, so the last HMC
                        // listing a device decides the value.
                        storageSystem.setExportable(exportable);

                        // Added whether the system is new or reused, so the shared HMC connection
                        // covers every device it reported.
                        hmcStorageSystems.add(storageSystem);

                        logger.info("discoverESSHardware()", "Found device " + deviceList[j].getDeviceName() + " behind HMC " + configs[i].getDeviceName());

                        // We just discovered an ESS behind the HMC, get the ESS details
                        try {
                            // Same per-device detail query and failure handling as for standalone
                            // ESS.
                            com.ibm.csm.common.hw.results.ess.ESSDetailsResult edr = client.getESSMgr().queryEssDetails(
                              storageSystem.getDeviceName());

                            if (edr.getResultType() != 0) {
                                // We did not get the details so can't add them
                                // to the storage system
                                logger.error("discoverESSHardware", "Unable to get ESSDetailsResult for " + storageSystem.getDeviceName());
                            }
                            else {
                                storageSystem.setESSInformation(edr.getEssDetails());
                            }
                        }
                        catch (Exception e) {
                            logger.error("discoverESSHardware()", e.getMessage(), e);
                            this.addException(e);
                        }
                    }

                    // Construct an HMCConnection for the given HMC and
                    // add it to our local hash map
                    HWConnection connection = new HMCConnection(
                      (com.ibm.csm.common.hw.base.ess.HmcServerConfig)configs[i],
                      hmcStorageSystems);
                    // Add the connection to each storage system.
                    for (StorageSystem storageSystem : hmcStorageSystems) {
                        // Every system behind this HMC holds a reference to the same HMCConnection
                        // object.
                        storageSystem.addConnection(connection);
                    }
                    // One connection entry is stored per HMC, under the HMC connection's name.
                    connections.put(connection.getName(), connection);
                }
                // What we have instead of a standalone ESS is a
                // connection to a zOS system containing ESS systems.
                else if (configs[i] instanceof ZOSServerConfig) {

                    // A zOS config groups ESS systems reached through a zOS host.
                    ZOSServerConfig zosServerConfig = (ZOSServerConfig)configs[i];

                    ZOSEssServerConfig[] deviceList = zosServerConfig.getEssConfigs();

                    ArrayList<StorageSystem> zosStorageSystems = new ArrayList<StorageSystem>();

                    // Unlike the HMC branch, this one computes no PST data or exportability.
                    logger.info("discoverESSHardware()", "Found " + deviceList.length + " devices behind zOS " + configs[i].getDeviceName());
                    for (int j = 0; j < deviceList.length; j++) {

                        SiteLocation siteLocation = deviceList[j].getSiteLocation();
                        String siteLocationName = null;

                        if (siteLocation != null) {
                            siteLocationName = siteLocation.getSiteLocationName();
                        }

                        String elementID = deviceList[j].getDeviceElementID();
                        String type = ESSStorageSystem.getStorageSystemType(elementID);
                        // Reuses a system already created for another connection in this run.
                        ESSStorageSystem storageSystem = (ESSStorageSystem)storageSystems.get(elementID);

                        if (storageSystem == null) {
                            storageSystem = new ESSStorageSystem(elementID, siteLocationName, type, deviceList[j].getManufacturer());
                            storageSystem.addFeatures(deviceList[j].getFeatures());
                            CSMSystem.getTaskManager().addTask(new QueryFeatureCodes(storageSystem));
                            storageSystems.put(storageSystem.getName(), storageSystem);
                        }

                        // Collected so that one ZOSConnection can be shared by all devices behind
                        // this host.
                        zosStorageSystems.add(storageSystem);

                        logger.info("discoverESSHardware()", "Found device " + deviceList[j].getDeviceName() + " behind zOS " + configs[i].getDeviceName());

                        // We just discovered an ESS behind the zOS, get the ESS details
                        try {
                            // Per-device detail failures are logged and recorded without stopping
                            // the loop.
                            com.ibm.csm.common.hw.results.ess.ESSDetailsResult edr = client.getESSMgr().queryEssDetails(
                              storageSystem.getDeviceName());

                            if (edr.getResultType() != 0) {
                                // We did not get the details so can't add them
                                // to the storage system
                                logger.error("discoverESSHardware", "Unable to get ESSDetailsResult for " + storageSystem.getDeviceName());
                            }
                            else {
                                storageSystem.setESSInformation(edr.getEssDetails());
                            }
                        }
                        catch (Exception e) {
                            logger.error("discoverESSHardware()", e.getMessage(), e);
                            this.addException(e);
                        }
                    }

                    // Instantiate a ZOSConnection object and add to
                    // our local hash map
                    ZOSConnection connection =
                      new ZOSConnection((ZOSServerConfig)configs[i],
                        zosStorageSystems, zosServerConfig.getConnectionID());

                    // Add the zos connection to each storage system.
                    for (StorageSystem storageSystem : zosStorageSystems) {
                        // Each system behind this host is linked to the same ZOSConnection.
                        storageSystem.addConnection(connection);
                    }

                    // Stored under the ZOSConnection's name, so a later config producing the same
                    // name replaces it.
                    connections.put(connection.getName(), connection);
                } else {
                    // Trigger a warning that we found an invalid device
                    logger.error("discoverESSHardware()", "Found unexpected device type for ESS Server Query: " + configs[i]);
                }
            }
            // Reached only if no exception escaped the loop; per-device detail failures do not
            // prevent this result.
            addResult(new GUIXMLResult("IWNG4000I", new String[0]));

            // Query the paths of storage systems that are new or
            // whose state has changed.

            Collection<StorageSystem> allStorageSystems = storageSystems.values();

            // Compares each new object with the hardware manager's current entry, which still
            // holds the previous run's systems, because doWork replaces them only after all
            // discovery. When called from doWork the table holds only ESS systems here, since SVC
            // and XIV discovery run later, so the casts hold.
            for (StorageSystem storSys : allStorageSystems) {
                StorageSystem oldStorSys = CSMSystem.getHWManager().getStorageSystem(storSys.getName());

                // A system unknown to the hardware manager is new, so its path information is
                // queried.
                if (oldStorSys == null) {
                    logger.info("discoverESSHardware", "Found a new storage system, querying paths: " + storSys.getName());
                    ((com.ibm.storage.csm.gui.hw.ESSStorageSystem)storSys).refreshPathInfo();
                }
                else {
                    // For a known system, paths are re-queried only when its state string differs;
                    // unchanged systems skip the query.
                    if (!oldStorSys.getStateString().equals(storSys.getStateString())) {
                        logger.info("discoverESSHardware", "Storage system changed state, requerying paths: " + storSys.getName());
                        ((com.ibm.storage.csm.gui.hw.ESSStorageSystem)storSys).refreshPathInfo();
                    }
                }
            }
        }
        catch (CSMException csme) {
            // Both failure kinds are logged and recorded on the command, so callers can see why
            // ESS discovery stopped.
            logger.error("discoverESSHardware()", "CSM Client error occurred.", csme);
            this.addException(csme);
        }
        catch (Exception e) {
            logger.error(
              "discoverESSHardware()",
              "An error occurred while discovering ESS devices",
              e);
            this.addException(e);
        }

        logger.exit("discoverESSHardware()");
    }


    /**
     * Query the server for SVC hardware and build the storage systems and connections.
     */
    protected void discoverSVCHardware()
    {
        logger.entry("discoverSVCHardware()");
        try {
            // Follows the ESS pattern for SVC clusters, but each cluster always has a single
            // direct connection.
            SVCMgrInterface svcMgr = client.getSVCMgr();

            SVCServerConfigResults results = svcMgr.queryHardwareMapping(true);

            logger.debug(
              "discoverSVCHardware()",
              "Querying server for SVC hardware info");

            // getSpecificServerConfig returns SVC-typed configs, so no per-entry type dispatch is
            // needed.
            SVCServerConfig[] configs = results.getSpecificServerConfig();

            // Logs -1 to tell a null array apart from an empty one.
            logger.debug(
              "discoverSVCHardware()",
              "Found " + (configs == null ? -1 : configs.length) + " SVC storage systems");

            for (int i = 0; i < configs.length; i++) {

                logger.debug("discoverSVCHardware()",configs[i].toString());

                SiteLocation siteLocation = configs[i].getSiteLocation();
                String siteLocationName = null;
                if (siteLocation != null) {
                    siteLocationName = siteLocation.getSiteLocationName();
                }

                // Clusters are looked up by their cluster element ID.
                String elementID = configs[i].getClusterElementID();

                StorageSystem storageSystem = storageSystems.get(elementID);

                if (storageSystem == null) {
                    // SVC systems are plain StorageSystem objects built with the SVC type and
                    // device name; unlike ESS, no feature-code task is queued.
                    storageSystem = new StorageSystem(elementID, siteLocationName, configs[i].getSvcType(),
                      configs[i].getManufacturer(), configs[i].getDeviceName());
                    storageSystem.addFeatures(configs[i].getFeatures());
                    storageSystems.put(storageSystem.getName(),
                      storageSystem);
                }
                // Add the connection information to the SVC Storage System
                // object

                ArrayList<StorageSystem> storageSystemList = new ArrayList<StorageSystem>(1);
                storageSystemList.add(storageSystem);

                // Each config yields its own direct connection to this single system.
                HWConnection connection = new SVCDirectConnection(configs[i], storageSystemList);

                storageSystem.addConnection(connection);

                connections.put(connection.getName(), connection);

                // Stores the same object again under the same name, so the table entry does not
                // change.
                storageSystems.put(storageSystem.getName(), storageSystem);

                logger.debug("discoverSVCHardware()", "Found " + configs[i].getClusterElementID());
            }
        }
        catch (CSMException csme) {
            // SVC failures are only logged, not added to the command's exceptions, unlike ESS
            // discovery.
            logger.error("discoverSVCHardware()", "CSM Client error occurred", csme);
        }
        catch (Exception e) {
            logger.error(
              "discoverSVCHardware()",
              "Exception occurred while discovering hardware",
              e);
        }

        logger.exit("discoverSVCHardware()");
    }


    /**
     * Identify XIV systems that are accessible.
     */
    protected void discoverXIVHardware()
    {
        final String METHOD = "discoverXIVHardware";
        logger.entry(METHOD);
        try {
            XIVMgrInterface xivMgr = client.getXIVMgr();

            logger.debug(METHOD, "Querying server for XIV hardware info");

            // Systems come back as replication hardware objects carrying remote information, not
            // as config arrays.
            Collection<com.ibm.replication.hw.StorageSystem> systems = xivMgr.getStorageSystemsWithRemoteInfo();

            // size() is called without a null check; the result is assumed to be non-null.
            logger.debug(METHOD, "Found " + systems.size() + " XIV storage systems");

            for (com.ibm.replication.hw.StorageSystem s : systems) {

                String elementID = s.getUniqueIdentifier();
                logger.debug(METHOD, "ElementID = " + elementID + "  Name = " + s.getName());

                StorageSystem storageSystem = storageSystems.get(elementID);
                // Every returned system is treated as an XIV; a failed cast lands in the generic
                // catch and ends the loop for the remaining systems.
                com.ibm.replication.hw.XIV xiv = (com.ibm.replication.hw.XIV)s;

                if (storageSystem == null) {

                    // The type is derived from the product ID, and only when a new system has to
                    // be created.
                    String type = XIVElementHelper.getXIVType(xiv.getProductID());

                    // The GUI system object is built from the replication object plus the derived
                    // type.
                    storageSystem = new XIVStorageSystem(s, type);
                    storageSystems.put(storageSystem.getName(),
                      storageSystem);
                }

                // Add the connection information to the XIV Storage System
                // object

                ArrayList<StorageSystem> storageSystemList = new ArrayList<StorageSystem>(1);
                storageSystemList.add(storageSystem);

                // The direct connection is built from the server config that the XIV object
                // carries.
                com.ibm.csm.common.hw.base.xiv.XIVServerConfig xivConfig = xiv.getXIVServerConfig();

                HWConnection connection = new XIVDirectConnection(xivConfig, storageSystemList);
                storageSystem.addConnection(connection);

                // Each XIV system gets one connection, stored under the connection's name.
                connections.put(connection.getName(), connection);
                storageSystems.put(storageSystem.getName(),
                  storageSystem);

                logger.debug(METHOD, "Found " + s.getName());
            }
        }
        catch (CSMException csme) {
            // As in SVC discovery, errors are logged but not added to the command's exceptions.
            logger.error(METHOD, "CSM Client error occurred", csme);
        }
        catch (Exception e) {
            logger.error(METHOD, "Exception occurred while discovering hardware", e);
        }

        // doWork continues with the session-type query and publishing even if this method caught
        // an error.
        logger.exit(METHOD);
    }

}
