package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.pst.PSTCopierSource;
import com.ibm.csm.common.results.PSTCopierStatusResult;
import com.ibm.storage.csm.gui.comm.CSMConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.hw.HWManager;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.system.CSMSystem;

import java.util.Map;

/**
 * This class encapsulates the controller layer logic to update the Storage
 * systems with the most current PSTCopier data. It updates the StorageSystem
 * objects cached by the controller.
 * 
 */
public class UpdatePSTCopierDataTask extends Task {

	/**
	 * When null, doWork fetches the status from the server and stores it here, so later runs of
	 * the same task reuse that result instead of fetching again.
	 */
	private PSTCopierStatusResult pstResult = null;
	private InternalClient client = null;
	
	public UpdatePSTCopierDataTask(PSTCopierStatusResult pstResult) {
		super();

		this.pstResult = pstResult;
	}

	// constructor to get result from server
	public UpdatePSTCopierDataTask() {
		super();
	}
	
	/**
	 * Updates the cached storage systems with the PSTCopier data, retrieving
	 * it from the server if no result was given.
	 */
	@Override
	public void doWork() {

		final String METHOD = "doWork()";
		logger.entry(METHOD);
		
		// get fresh data from the backend CSM server
		if (pstResult == null) {
			PSTCopierStatusResult tmpResult = getPSTResultFromServer();
			// On a failed fetch the cached storage systems are left untouched and keep their
			// previous PST data.
			if (tmpResult == null) {
				logger.error(METHOD, "Got a null result from server.");
				return;
			}
			pstResult = tmpResult;
		}
		
		// update Storage Systems with PST data
		HWManager hwManager = CSMSystem.getHWManager();
		StorageSystem[] storageSystems = hwManager.getAllDS8kStorageSystems();
		
		Map<String, PSTCopierSource> pstSourceMap = pstResult.getPSTSources();
		
		// iterate through storage systems cached in view
		for (StorageSystem storage : storageSystems) {
			String storageName = storage.getDeviceName();
			
			// Storage systems are matched to PST sources by device name, so the map keys must
			// equal getDeviceName().
			PSTCopierSource pstSource = pstSourceMap.get(storageName);
			if (pstSource != null) {
				logger.info(METHOD, storageName + " PST status: " + pstSource.getStatus()
						+ " - Targets: " + pstSource.getXferResults().size()
						+ " - Connection Msg: " + pstSource.getCmdResult().getMsgKey());

				storage.pstConnectionBulkUpdate(pstSource.getStatus(),
						pstSource.getTargetSystems(), pstSource.getXferResults(),
						pstSource.getCmdResult().getMsgKey(), pstSource.getCmdResult().getInserts());
			} else {
				// Systems missing from the map have their PST data cleared so that earlier status
				// does not remain shown.
				logger.info(METHOD, storageName + " PST status: None");
				
				// no data returned for this storage system, so clear data
				storage.clearPSTData();
			}
			
		}
		
		logger.exit(METHOD);
	}

	/**
	 * Returns null on CSMException, which doWork treats as no update. The client is kept in a
	 * field of the task.
	 */
	private PSTCopierStatusResult getPSTResultFromServer() {

		//bootstrap connection
		this.client = ((CSMConnectionAgent)ConnectionFactory.getDefaultConnection()).getCSMClient();
		
		try {			
			PSTCopierStatusResult result = this.client.getPSTCopierMgr().getPSTCopierStatus();
			return result;

		} catch (CSMException e) {
			logger.error("getPSTResultFromServer()", "Error getting PST result from server", e);
			return null;
		}
	}

	@Override
	public void shutDown() {
	}
}
