package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.results.PSTCopierCmdResult;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.system.CSMSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * This task will attempt to add a storage system in PSTCopier.
 */
public class AddSystemToPSTCopierTask extends Command {
    
	/**
	 * An array of device ids.
	 */
    private String[] deviceIDlist = null;
    
	/**
	 * Constructor
	 * @param deviceIDList
	 */
    public AddSystemToPSTCopierTask( String[] deviceIDList ) {
         // Must be non-null, because doWork copies it with Collections.addAll.
         deviceIDlist = deviceIDList;
    }
	
	/**
	 * doWork method
	 */
	@Override
	public void doWork() {
		final String METHOD = "doWork";
		
		logger.entry( METHOD );
		
		PSTCopierCmdResult addSystemToPstResult = null;
		InternalClient client = getClient();
		
		Collection<String> devIDsAsArrayList = new ArrayList<String>();
		
		if( client == null ) {
			// error -- unable to connect to CSM server
			return;
		}
		
		// The same list goes to the server and is walked afterwards to flag systems locally.
		Collections.addAll(devIDsAsArrayList, deviceIDlist);
		
		try {
			addSystemToPstResult = client.getPSTCopierMgr().addStorageSystems( devIDsAsArrayList );
		} catch( CSMException e ) {
			logger.error( METHOD, "Exception: ", e );
			addException( e );
		}
		
		// Null only when the server call threw. Nothing is recorded and no refresh is queued then.
		if( addSystemToPstResult == null ) {
			/*
			 * an exception occurred
			 */
			return;
		}
		
		// Local PST flags are set only on success. The result itself is recorded either way.
		if( addSystemToPstResult.isSuccessful() ) {
			for( String storageSystemString : devIDsAsArrayList ) {
				StorageSystem storageSystem = CSMSystem.getHWManager().getStorageSystem( storageSystemString );
				if( storageSystem != null ) {
					/*
				     * If a storage system could not be obtained, that
				     * means the user has deleted the device, or the device
				     * has gone away and is no longer discovered.  Will catch the 
				     * device the next time around.
				     */
					storageSystem.setPstEnabled( true );
				} 
			}
		}
		
		addResult( addSystemToPstResult );
		/*
		 * Fire off a new HW command just to update the GUI
		 */
		CSMSystem.getTaskManager().addTask(new HardwareDiscoveryCommand(1L));
		
		logger.exit( METHOD );
	}
	
}
