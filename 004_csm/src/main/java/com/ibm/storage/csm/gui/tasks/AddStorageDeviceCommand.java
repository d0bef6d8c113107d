package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.ess.ESSServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcEssServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcServerConfig;
import com.ibm.csm.common.hw.base.svc.SVCServerConfig;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVServerConfig;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.replication.hw.XIV;
import com.ibm.replication.hw.conn.XIVDirectConnection;
import com.ibm.storage.csm.gui.hw.Cluster;
import com.ibm.storage.csm.gui.hw.ESSDirectConnection;
import com.ibm.storage.csm.gui.hw.HMCConnection;
import com.ibm.storage.csm.gui.hw.HWConnection;
import com.ibm.storage.csm.gui.hw.PSTCopierSourceData;
import com.ibm.storage.csm.gui.hw.SVCDirectConnection;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.hw.XIVStorageSystem;
import com.ibm.storage.csm.system.CSMSystem;

import java.net.PasswordAuthentication;
import java.util.ArrayList;

/**
 * This command attempts to add a storage system to CSM.
 * The device type decides which of the supplied clusters are used.
 * A null clusters array makes the constructor throw an
 * IllegalArgumentException.
 */
public class AddStorageDeviceCommand extends Command {
    /**
     * Index 0 is read for every device type. ESS and HMC also read index 1, so those types need at
     * least two entries.
     */
    private Cluster[] clusters = null;
    public static final String ESS = "ess";
    public static final String SVC = "svc";
    public static final String HMC = "HMC";
    public static final String XIV = "XIV";
    /**
     * Appended to the SVC hostname, e.g. "svchost" becomes "svchost:22".
     */
    private static final int SVC_PORT = 22;
    private String deviceType = "";
	
	/**
	 * Delay handed to the HardwareDiscoveryCommand queued after every add attempt that got a
	 * client.
	 */
	private static final long DISCOVERY_COMMAND_DELAY = 100L;
    
	/**
	 * AddStorageDeviceCommand constructor
	 */
    public AddStorageDeviceCommand( Cluster[] clusters, String devType)
    {    
        this.clusters = clusters;
		setName( "AddDevCmd" );
		deviceType = devType;
		if(clusters==null)
		    throw new IllegalArgumentException("Clusters must be defined");
    }
    
    /**
     * Builds the positional argument array for addHardwareMapping. The layout depends on the
     * device type. Any other type returns null; XIV never calls this because it passes a
     * connection object instead.
     */
    private String[] getHardwareDefinitionArray() {
        if (clusters == null) {
            return new String[0];
        }
        String[] hardwareDefinition = null;
        if (deviceType.equals(ESS)) {
	        // ESS layout has eight values: host, port, user and password for cluster 0, then the
	        // same for cluster 1, followed by two null site locations.
	        hardwareDefinition = new String[] {
	                clusters[0].getHostname(),
	                clusters[0].getPort()+"",
	                clusters[0].getUsername(),
	                clusters[0].getPassword(),
	                clusters[1].getHostname(),
	                clusters[1].getPort()+"",
	                clusters[1].getUsername(),
	                clusters[1].getPassword(),
	                null, // site location for ESS server
	                null // site location for LDAP server
	        };
        } else if (SVCUtils.isSVCDeviceType(deviceType)) {
            hardwareDefinition = new String[] {
                    clusters[0].getHostname() + ":" + SVC_PORT,
                    clusters[0].getUsername(),
                    clusters[0].getPassword(),
                    null // site location
            };
        } else if (deviceType.equals(HMC)) {
            // HMC credentials come only from cluster 0. Cluster 1 contributes just its hostname.
            hardwareDefinition = new String[] {
                    clusters[0].getHostname(),
                    clusters[0].getUsername(),
                    clusters[0].getPassword(),
                    clusters[1].getHostname(),
                    null    // site location
            };
        }
        return hardwareDefinition;
    }
    
    /**
     * Do the work of mapping the storage system
     */
    @Override
    public void doWork()
    {
     logger.entry("doWork");
     
     InternalClient client = getClient();
     
     // Without a client nothing is mapped and no discovery command is queued, unlike every other
     // path through this method.
     if (client == null) {
         logger.error("doWork", "Unable to get a valid connection to the CSM Server.");
         return;
     }
     // Stays null if the server call throws, so no result is recorded in that case.
     ServerMappingResult result = null;
     
     try {
        if (deviceType.equals(ESS)) {
            logger.info("doWork", "Issuing add ess command");
        	
    		result = client.getESSMgr().addHardwareMapping( getHardwareDefinitionArray() );
    		
    		// Add the connection to CSMSystem
    		if (result.getResultType() == 0) {
    		    ESSServerConfig serverConfig = (ESSServerConfig)result.getServerConfig();
    			if (serverConfig != null) {
    			    logger.info("doWork()", "Added ess connection: " + serverConfig.getDeviceName());
    				// Create the new storage system and connection objects and add to CSM client
    				StorageSystem storageSystem = CSMSystem.getHWManager().getStorageSystem(serverConfig.getDeviceElementID());
    				// ESS systems are keyed by device element ID. An existing entry is reused, so
    				// only a new connection is attached to it.
    				if (storageSystem == null) {
    				    storageSystem = new StorageSystem(serverConfig.getDeviceElementID(), 
    				            serverConfig.getSiteLocation() == null ? null : serverConfig.getSiteLocation().getSiteLocationName(), 
    				            "ESS", 
    				            serverConfig.getManufacturer(),
    				            serverConfig.getDeviceName());
    				    // Features and the feature-code query are only set up for newly created
    				    // systems.
    				    storageSystem.addFeatures(serverConfig.getFeatures());
    				    // now make sure we have feature codes
    	                CSMSystem.getTaskManager().addTask(new QueryFeatureCodes(storageSystem));
    				}
    				
    				ArrayList<StorageSystem> storageSystemList = new ArrayList<StorageSystem>(1);
    				storageSystemList.add(storageSystem);
    				HWConnection connection = new ESSDirectConnection(serverConfig, storageSystemList);
    				storageSystem.addConnection(connection);
    				
    			    // put connection in the HW Manager.  Use addHWConnection since we are adding the device
    				// directly and don't need to wait for the device to be discovered
    			    CSMSystem.getHWManager().addHWConnection(connection);
    			    
    			    CSMSystem.getHWManager().addStorageSystem(storageSystem);
    			    
    			} else {
    			    logger.error("doWork", "Newly added connection contained no serverconfig");
    			}
    		}
        } else if (SVCUtils.isSVCDeviceType(deviceType)) {
        	logger.debug("doWork", "Issuing add svc command");
        	
			result = client.getSVCMgr().addHardwareMapping( getHardwareDefinitionArray() );
			
			// Add the connection to CSMSystem
			if (result.getResultType() == 0) {
			    SVCServerConfig serverConfig = (SVCServerConfig)result.getServerConfig();
				if (serverConfig != null) {
				    logger.info("doWork()", "Added svc connection " + serverConfig.getDeviceName());
					// Create the new storage system and connection objects and add to CSM client
					// using the deviceName as a unique identifier for the storage system
					StorageSystem storageSystem = CSMSystem.getHWManager().getStorageSystem(
					        serverConfig.getDeviceName());
					// SVC systems are keyed by device name, which also becomes the ID of a new
					// StorageSystem.
					if (storageSystem == null) {
						storageSystem = new StorageSystem(
									serverConfig.getDeviceName(),
									serverConfig.getSiteLocation() == null ? null : serverConfig.getSiteLocation().getSiteLocationName(), 
									SVCECConstants.deviceSpecificTypeConstant(),
									serverConfig.getManufacturer(),
									serverConfig.getDeviceName());
					}
				   
				    ArrayList<StorageSystem> storageSystemList = new ArrayList<StorageSystem>(1);
				    storageSystemList.add(storageSystem);
					HWConnection connection = new SVCDirectConnection(serverConfig, storageSystemList);
					storageSystem.addConnection(connection);
					
				    // put connection in the HW Manager
				    CSMSystem.getHWManager().addHWConnection(connection);
				    CSMSystem.getHWManager().addStorageSystem(storageSystem);
				
				}
			} else {
			    logger.error("doWork", "Newly added connection contained no serverconfig");
			}
		
		// Add hmc direct connection and its devices to CSMSystem
        } else if (deviceType.equals(HMC)) {
            logger.debug("doWork", "Issuing add HMC command: ");
            
			result = client.getESSMgr().addHardwareMapping( getHardwareDefinitionArray() );
				
			if (result.getResultType() == 0) {
			    HmcServerConfig serverConfig = (HmcServerConfig)result.getServerConfig();
				if (serverConfig != null) {
				    // One HMC can front several ESS devices, and all of them share the single
				    // HMCConnection built after this loop.
				    HmcEssServerConfig[] deviceList = serverConfig.getHmcEssServerConfigs();
				    
				    ArrayList<StorageSystem> hmcStorageSystems = new ArrayList<StorageSystem>();
				    
					logger.info("doWork()", "Found " + deviceList.length + " devices behind HMC " + serverConfig.getDeviceName());
					// Create the new storage system and connection objects and add to CSM client
					for (int j=0; j < deviceList.length; j++) {
					    StorageSystem storageSystem = CSMSystem.getHWManager().getStorageSystem(deviceList[j].getDeviceElementID());
					    
					    // New systems take PST capability and enablement from the HMC's entry for
					    // that device.
					    if (storageSystem == null) {
					        PSTCopierSourceData pstCopierSrcData = 
					            new PSTCopierSourceData(deviceList[j].getDeviceElementID(),
					                    deviceList[j].getPstCapable(),
					                    deviceList[j].getPstEnabled(),
								        "Inactive",
								        0,
								        null,
								        new String[0]);
									
							storageSystem = new StorageSystem(deviceList[j].getDeviceElementID(), 
									deviceList[j].getSiteLocation() == null ? null : deviceList[j].getSiteLocation().getSiteLocationName(),
									"ESS",
									deviceList[j].getManufacturer(),
									pstCopierSrcData);
						}
					    hmcStorageSystems.add(storageSystem);
					    
						logger.info("doWork()", "Found device " + deviceList[j].getDeviceName() + " behind HMC " + serverConfig.getDeviceName());
					}
					
					// Built after the loop so the connection lists every device found behind the
					// HMC.
					HWConnection connection = new HMCConnection(serverConfig, hmcStorageSystems);
					
					// put connection in the HW Manager.  Use addHWConnection since we are adding the device
					// directly and don't need to wait for the device to be discovered
				    CSMSystem.getHWManager().addHWConnection(connection);
					
					// Add storage systems to the HW manager
			    	for (StorageSystem ss : hmcStorageSystems) {
			    		// Each system gets the shared connection before it is registered with the
			    		// HW manager.
			    		ss.addConnection(connection);
						CSMSystem.getHWManager().addStorageSystem(ss);
			      	}
				}
			}
		} else if (deviceType.equals(XIV)) {
		    logger.debug("doWork", "Issuing add XIV command: ");

		    // XIV skips getHardwareDefinitionArray. The cluster 0 credentials go into a
		    // PasswordAuthentication instead.
		    XIVDirectConnection conn = new XIVDirectConnection(clusters[0].getHostname(),
		            new PasswordAuthentication(clusters[0].getUsername(), 
		                    clusters[0].getPassword().toCharArray()));
		    result = client.getXIVMgr().addHardwareMapping(conn);
		    
		    if (result.getResultType() == 0) {
			    XIVServerConfig serverConfig = (XIVServerConfig)result.getServerConfig();
				if (serverConfig != null) {
				    // get underlying XIV object
				    XIV xiv = serverConfig.getStorageSystem();
				    ArrayList<StorageSystem> xivStorageSystems = new ArrayList<StorageSystem>(1);
				    
				    // XIV systems are keyed by the unique identifier of the underlying XIV object.
				    StorageSystem storageSystem = CSMSystem.getHWManager().getStorageSystem(xiv.getUniqueIdentifier());
				    if (storageSystem == null) {
						storageSystem = new XIVStorageSystem(xiv);
					} 
				    xivStorageSystems.add(storageSystem);
					// Fully qualified because the imported XIVDirectConnection is the
					// replication-layer class passed to addHardwareMapping.
					com.ibm.storage.csm.gui.hw.XIVDirectConnection connection = new com.ibm.storage.csm.gui.hw.XIVDirectConnection(serverConfig,xivStorageSystems);
					
					// put connection in the HW Manager.
				    CSMSystem.getHWManager().addHWConnection(connection);
					// Add storage system to the HW manager
		    		storageSystem.addConnection(connection);
					CSMSystem.getHWManager().addStorageSystem(storageSystem);
				}
		    }
		} else {
            // Nothing is mapped and result stays null, but discovery is still queued.
            logger.debug("doWork", "Don't know what kind of command to issue");
        }
     } catch( CSMException csme )
     {
         // A CSMException is attached to the command so the user sees it.
         logger.error( "doWork()", "Encountered exception", csme );
         addException( csme );
     } catch( Exception e ) {
         // Any other exception is only logged and never reaches the command's results.
         logger.error( "doWork()", "Encountered exception", e );
     }
     
     // Any non-null result is recorded whatever its type, so server-side failure messages reach
     // the user. Discovery is then queued even when the add failed.
     if( result != null )
         addResult(result);
     
     // Now raise a discovery command
     CSMSystem.getTaskManager().addTask(new HardwareDiscoveryCommand(DISCOVERY_COMMAND_DELAY));
     
     logger.exit("doWork()");
    }
	
}
