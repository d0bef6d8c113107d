package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.ElementCatalogPopulator;
import com.ibm.csm.server.hw.PopulationException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.replication.hw.xiv.XIVClient;
import com.ibm.replication.hw.xiv.pool.Pool;
import com.ibm.replication.hw.xiv.system.Configuration;
import com.ibm.replication.hw.xiv.volume.Volume;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Class to contain the logic for retrieving a catalog from an XIV storage system
 *
 */
public class XIVElementCatalogPopulator extends ElementCatalogPopulator {

	
	/**
	 * Class Constructor
	 * @param boxmgr
	 */
	public XIVElementCatalogPopulator(BoxManager boxmgr) {
		super(boxmgr);
	}

	/**
	 * Retrieves the catalog scheduling interval
	 * @return the scheduling interval in seconds
	 */
	@Override
	protected int getSchedulingIntervalSecs() {
		// 60 * 60 is the fallback interval of 3600 seconds, one hour, used when config.xiv.refresh
		// gives no value.
		return CSMConfiguration.forceGet("config.xiv.refresh", 60 * 60);
	}


	/**
	 * Retrieves the system elements
	 * @return the elements retrieved from the storage system
	 */
	@Override
	protected List<Element> retrieveElements() throws PopulationException {
		final String METHOD = "retrieveElements: " + getBoxName();
		RMLog.log.entry(this, METHOD);
		List<Element> elements = new ArrayList<>();

		// Can block for about 100 seconds, 10 lookups with a 10 second wait after each, before
		// failing with PopulationException.
		XIVClient client = findXIVClient();
		
		// A found but disconnected client fails the whole population before any element is built.
		if (client.isConnected() == false)
			throw new PopulationException(
					"Client isn't connected for " + getBoxName());
		
		Configuration config;

		Collection<Pool> pools;
		Collection<Volume> volumes;
	    
		// Any failure in here is logged and rethrown as a PopulationException with only the
		// message. The partly filled element list is dropped and nothing is returned.
		try {
			// get the configuration
			config = client.getSystemManagementService().getConfiguration();
			// config must be non-null here. Its serial number is reused below for every pool and
			// volume ID.
			elements.add(XIVElementCreator.createXIVBoxElement(config));
			
			// build the Pools and add to list
			pools = client.getStoragePoolService().getPools();
			RMLog.log.info(this, METHOD, "pools.size = " + pools.size());
			String productID = client.getProductID();
			for (Pool pool : pools) {
				elements.add(XIVElementCreator.createXIVPoolElement(pool, config.getSerialNumber(), productID));
			}
			
			// build the volumes, ignore snapshots
			volumes = client.getVolumeService().getVolumes();
			for (Volume volume : volumes) {
				// Snapshots get no catalog element, but the full volume list, snapshots included,
				// still goes to updateMemoryMap.
				if (volume.isSnapshot() == false) {
					elements.add(XIVElementCreator.createXIVVolumeElement(volume, config.getSerialNumber(), productID));
				}
			}
			// Runs only after every element was built. A failure earlier in the block leaves the
			// memory map as it was.
			updateMemoryMap(config, pools, volumes);
		} catch (Exception e) {
			RMLog.log.exception(this, METHOD, e);
			throw new PopulationException(e.getMessage());
		}
		
		RMLog.log.exit(this, METHOD, "exiting with " + elements.size() + " elements.");
		return elements;
	}
	
	
	/**
	 * Updates the internal memory map(s) with the system configuration, the pools and volumes
	 * @param systemConfiguration the configuration of this system
	 * @param pools the list of pools associated with this system
	 * @param volumes the list of volumes associated with this system
	 * @throws PopulationException 
	 */
	protected void updateMemoryMap(Configuration systemConfiguration, Collection<Pool> pools, Collection<Volume> volumes) throws PopulationException {
		
		// this information is saved in the XIVMemoryMap
		XIVMemoryMap.addOrUpdateAllXIVInformation(systemConfiguration, pools, volumes);
		
	}

	
	/**
	 * Finds the XIV client associated with this box name
	 * @return the XIV client associated with this box name
	 */
	protected XIVClient findXIVClient() throws PopulationException {
		final String METHOD_NAME = "findXIVClient";
        XIVClient client=null;
        int retry;
        String boxname = getBoxName();
        String serial;
		try {
			// A malformed box name fails at once, without waiting for any client.
			serial = XIVElementHelper.getSerialNumberFromID(boxname);
			retry=10;
		} catch (IllegalArgumentException iae) {
			// Most likely thrown by getSerialNumberFromID
			// which, if thrown, provides sufficient explanation of 
			// why the exception was thrown
			RMLog.log.exception(this, METHOD_NAME, iae);
			throw new PopulationException("Bad Serial Format "+getBoxName());
		}

		// this while loop is needed to ensure a client is found for the specified serial number
		while (retry > 0){
			// The lookup happens before the first wait, so an existing client is returned with no
			// delay. After the tenth miss there is still one last 10 second wait before the throw.
			client = CSM.getXivHwMgr().findXIVClientFromSerial(serial);
			if (client != null) {
				return client;
			}
			RMLog.log.trace(this, METHOD_NAME, "client not found wait 10 seconds...");
			retryDelay();
			retry--;
		}

		throw new PopulationException("Client not found for "+getBoxName());
	}

	protected void retryDelay() {
		final String METHOD = "retryDelay";
		try {
			// An interrupt only cuts this wait short and is logged. The retry loop carries on.
			Thread.sleep(10000);
		} catch(InterruptedException intExc) {
            Log.exception(intExc, METHOD,  intExc);
		}
	}

	/**
	 * Overrides the parent method since the XIV populator does not need to wait
	 * @throws PopulationException
	 */
	@Override
	protected void waitForHardwareLayerToStart() throws PopulationException {
		
	}
}
