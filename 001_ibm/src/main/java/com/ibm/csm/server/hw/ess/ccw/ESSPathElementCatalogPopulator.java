/*
 * Refreshes the path management database with the paths that each ESS hardware client of the box
 * manager reports, and returns no catalog elements. retrieveElements runs only while the populator
 * is running and local updates are allowed under HA. It waits one second, then queries each client
 * for all its paths, traces any failures, and updates each path under that client's hardware
 * location. The change-tracker and applyChanges hooks do nothing, and the scheduling interval is
 * zero.
 */
package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.events.ElementCatalogPopulationID;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.ElementCatalogPopulator;
import com.ibm.csm.server.hw.ElementChangeTracker;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.PopulationException;
import com.ibm.csm.server.hw.ess.db.ESSPathManagement;
import com.ibm.csm.server.hw.ess.db.ESSPathUpdateException;
import com.ibm.csm.server.log.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Queries all the paths on an ESS and updates them in the path management database.
 * No elements are returned or changed by this populator.
 */
final class ESSPathElementCatalogPopulator extends ElementCatalogPopulator
{
    /**
     * One-second pause taken once per retrieveElements call, before any client is queried.
     */
    private static final int WAIT_BEFORE_CALL_HW_MILLISECS = 1000;

	public ESSPathElementCatalogPopulator(BoxManager boxManager)
	{
		super(boxManager);
	}


	/* (non-Javadoc)
	 * @see com.ibm.csm.server.hw.ElementCatalogPopulator#retrieveElements()
	 */
	protected List<Element> retrieveElements()
			throws PopulationException
	{
		final String METHOD = "retrieveElements() ["+getBoxName()+"]";
		// This check comes before the HA check, so a stopped populator throws instead of returning
		// an empty list.
		if(!isRunning())
			throw new PopulationException("Not currently running");

		HaManager ha = CSM.getHaManager();
		// A null HA manager lets the refresh go ahead; only a manager that refuses local updates
		// skips it.
		if(ha != null && !ha.canLocalProcessUpdates())
		{
			Log.warning(this, METHOD, "Unable to process the ESS Path refresh since updates are disabled due to HA");
			return new ArrayList<>();
		}

		// An interrupt ends the wait early, and the query still goes ahead.
		try { Thread.sleep(WAIT_BEFORE_CALL_HW_MILLISECS); }
		catch(InterruptedException ex) {}

		// Set once before the loop, so each later client's logged runtime counts from when the
		// first client started.
		long timestamp1 = System.currentTimeMillis();
		HardwareClient hwClient;
		ESSPathStateResult pathResult;
		for(Iterator iter = getBoxManager().getHardwareClients().iterator(); iter.hasNext(); )
		{
			hwClient = (HardwareClient)iter.next();
			// Each client is cast to ESSHardwareClient, so a client of any other type throws
			// ClassCastException here.
			pathResult = ((ESSHardwareClient)hwClient).queryAllPaths();
			// Failures are only traced; the paths in a failed result are still written below.
			if(!pathResult.isSuccessful()&&(pathResult.getTheResults() != null))
			{
			    int arrLen = pathResult.getTheResults().length;
			    String[] failureReport = new String[arrLen];
			    for(int i=0;i<arrLen;i++)
				failureReport[i] = pathResult.getTheResults()[i].toString();
			    Log.trace(this, METHOD, "Failures occured when querying for paths: ",
				      failureReport);
			}
			// A client that returns no path array is skipped.
			if(pathResult.getThePaths()==null)
			{
			    Log.trace(this, METHOD, "Path result was null for the paths from the ESS; will try again in a few: " +
				      "Result="+pathResult);
			    continue;
			}
			int arrLen = pathResult.getThePaths().length;
			Log.trace(this, METHOD, "Update "+arrLen+" paths in the database...");
			/* Update all the ESS paths in the database. */
			for(int i=0;i<arrLen;i++)
			{
			    // A failed update is logged and the loop goes on to the next path.
			    try { ESSPathManagement.updatePath(pathResult.getThePaths()[i], hwClient.getHardwareLocation(),false); }
			    catch(ESSPathUpdateException ex)
			    {
				Log.trace(this, METHOD, "Error updating the path "+pathResult.getThePaths()[i]+
					  " in the path management database: "+ex.getMessage());
				Log.exception(this, METHOD, ex);
			    }
			}
			long timestamp2 = System.currentTimeMillis();
			Log.trace(this, METHOD, "Finished querying all Paths from the ESS; there were "+arrLen+
				  " total number of paths: runtime="+(timestamp2-timestamp1));
		}
		return new ArrayList<>(); /* For now lets not return any elements... */
	}



	/* (non-Javadoc)
	 * @see com.ibm.csm.server.hw.ElementCatalogPopulator#loadElementsIntoChangeTrackerFromCatalog()
	 */
	protected void loadElementsIntoChangeTrackerFromCatalog()
			throws CSMDBException
	{
		/* Do nothing */
	}







	/* (non-Javadoc)
	 * @see com.ibm.csm.server.hw.ElementCatalogPopulator#applyChanges(com.ibm.csm.common.hw.events.ElementCatalogPopulationID, com.ibm.csm.server.hw.ElementChangeTracker.ElementChangeSet)
	 */
	protected void applyChanges(ElementCatalogPopulationID populationID,
			ElementChangeTracker.ElementChangeSet changeSet)
	{ /* Don't do anything */ }

	protected int getSchedulingIntervalSecs()
	{ return 0; }

}
