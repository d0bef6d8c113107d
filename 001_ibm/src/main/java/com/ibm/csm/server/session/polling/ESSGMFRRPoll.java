package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.policy.status.BackgroundCopyIsRunningMessage;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.ESSFCDriver;
import com.ibm.csm.server.session.driver.FCQueryException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 
 * Monitors the FRR of one or more ESS GM drivers.
 * When all drivers have completed the FRR, this class transitions their pairs' states to
 * Target Available, updates the state manager if needed, and stops polling.
 *
 */
public class ESSGMFRRPoll 
    extends Poll 
{
	private final String sessionName;
	private final StateMgr sm;
	private final String driverName;
	private final String sequenceName;
	private final String fcRelationshipSeq;
	
	/**
	 * Set by the per-driver callables and read and cleared in postPoll. It is volatile because
	 * those accesses may happen on different threads.
	 */
	private volatile boolean updateStateMgrInfo = false;

	/** Checks the status of a GM FRR.
	 * 
	 * @param sessionName		The name of the session.
	 * @param sm			The StateMgr for the session.
	 * @param driverName	The driver name that is in the Recovering (Restoring) state.
	 * @param sequenceName	The sequence name.
	 * @param fcRelationshipSeq The fcRelationshipSequence for the Relationship Group.
	 */
	public ESSGMFRRPoll(String sessionName, StateMgr sm, 
			String driverName, String sequenceName, String fcRelationshipSeq)
    {
    	this.sessionName = sessionName;
    	this.sm = sm;
    	this.driverName = driverName;
    	this.sequenceName = sequenceName;
    	this.fcRelationshipSeq = fcRelationshipSeq;
    }

	@Override
	public void prePoll()
	{
		return;
	}
	
	@Override
	public void postPoll()
	{
		final String METHOD = "postPoll";
		Log.entry(this, METHOD) ;
		// Cleared after the refresh so the next postPoll does not repeat it while nothing changed.
		if (updateStateMgrInfo) {
			sm.updateStateMgrInformation(false, null, false);
			updateStateMgrInfo = false;
		}
		// The background-copy message is removed only when polling is ending.
		if (isPollExiting()) {
			sm.removeStatusMessage(new BackgroundCopyIsRunningMessage(fcRelationshipSeq));  
		}
		Log.exit(this, METHOD);
	}
	
	@Override
	public void poll()
	{
		final String METHOD = "poll";
		Log.entry(this, METHOD, "poll for session "+sessionName);
		
		//Right away check if CSM DB pair objects are not in Recovering state, in such cases there is no need to continue polling.
		int numPairsRecovering = Repository.pair.findNumPairsInDriverByState(sessionName, driverName, sequenceName, "Recovering");
		// No Recovering pairs in the database means there is nothing left to watch, so polling
		// stops without querying hardware.
		if (numPairsRecovering == 0){
			Log.trace(this, METHOD, "No GM pairs are Recovering...no need to continue polling");
			setIsDonePolling(true);
			return;
		}
		
		Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(fcRelationshipSeq, sessionName);
		Collection<Callable<Boolean>> singlePollers = new ArrayList<Callable<Boolean>>();
		// One callable for each driver in the relationship sequence. If no drivers are found,
		// nothing is queried.
		for (DriverLocal driver : drivers){
			SingleDriverFRRPoll poll = new SingleDriverFRRPoll(driver);
			singlePollers.add(poll);
		}
		setSinglePolls(singlePollers);
		runSinglePolls();
		
		Collection<PairLocal> restoringPairs = Repository.pair.findPairsBySequenceAndState(sessionName, fcRelationshipSeq,
				"Restoring");
        // The callables move finished pairs out of Restoring. Once none remain in the sequence,
        // this driver's Recovering pairs are set to Target Available and polling stops.
        if (restoringPairs.size() == 0) {
            Log.trace(this, METHOD, "all FRRs are complete for session "+sessionName);
            setIsDonePolling(true);
            Repository.pair.updateAllPairsStateInDriver(sessionName, driverName, "Recovering", "Target Available", sequenceName);
            updateStateMgrInfo = true;
        }
		
		Log.exit(this, METHOD,"poll for session "+sessionName);
		return;
	}
	
	/**
	 * 
	 * Determines if the pairs of a single driver have completed the GMFRR.
	 *
	 */
	private class SingleDriverFRRPoll 
	    implements Callable<Boolean> 
	{

		private DriverLocal driver;

		private SingleDriverFRRPoll(DriverLocal driver){
			this.driver = driver;
		}
		
		@Override
		public Boolean call() throws Exception
		{
	    	final String METHOD = "call";
			Log.trace(this, METHOD, "checking FRR completion for driver "+driver.getDriverName()+" on session "+sessionName);

		    //Get the updated driver object.
		    this.driver = Repository.driver.findDriver(new DriverIdentifier(driver));
			ESSFCDriver fcdriver = (ESSFCDriver)driver.getCgInfo();
			Collection<PairLocal> recPairCollection = Repository.pair.findPairsByDriverAndState(sessionName, driver.getDriverName(), "Restoring", driver.getSequenceName());
			Iterator<PairLocal> recPairIterator = recPairCollection.iterator();
			ArrayList<PairExtended> recPairs = new ArrayList<PairExtended>(recPairCollection.size());
			while (recPairIterator.hasNext()) {
			    PairExtended pe = new PairExtended(recPairIterator.next());
			    recPairs.add(pe);
			}

			// If the query returns no entries, this stays false and the driver counts as complete.
			boolean driverHasRestoringPairs = false;
			List<PairExtended> pairsToUpdate = new ArrayList<PairExtended>();
			//query each pair's state for the list of pairs in recovering (Restoring).
			try
			{
				Hashtable<PairExtended, Relationship<ESSVolumeIdentification,ESSVolumeIdentification>> pairQuery = 
						fcdriver.hwQueryPairs(true, false, recPairs, true, true);
				for(Map.Entry<PairExtended, Relationship<ESSVolumeIdentification,ESSVolumeIdentification>> entry : pairQuery.entrySet())
				{
					Relationship<ESSVolumeIdentification,ESSVolumeIdentification> rel = entry.getValue();
					PairExtended pEx = entry.getKey();
					//Get the latest version of the pair because it might have changed during execution of this method.
					pEx = new PairExtended(Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID(), pEx.getSessionName()));
					//Skip the pair if its state has been updated to Target Available during execution of this method.
					if ("Target Available".equals(pEx.getState())){
						continue;
					}

		    		String relState = rel.getPairState();
					// A hardware state of "Defined" means the pair has finished. It is staged as
					// Target Available, not shadowing, with direction true.
					if(relState.equals("Defined"))
					{		
						pEx.setNewState("Target Available");
						pEx.setNewIsShadowing(false);
						pEx.setNewDirection(true);
						pairsToUpdate.add(pEx);
					}
					else
					{
						driverHasRestoringPairs=true;
						Log.trace(this, METHOD, "Pair with source "+rel.getSource().getElementID()+
								" and target "+rel.getTarget().getElementID()+
								" has not yet completed the FRR for session "+sessionName);
					}
				}
			} catch (FCQueryException fce) {
				Log.exception(this, METHOD, fce);
				// A failed query counts as still restoring, so no state changes and polling
				// continues.
				driverHasRestoringPairs = true;
			} 
								
			// All pairs are done, so the whole driver is updated in one call and pairsToUpdate is
			// not used.
			if(!driverHasRestoringPairs)
			{
				Log.trace(this, METHOD, "the driver has completed all the FRRs...updating states in session "+sessionName);
		    	Repository.pair.updateAllPairsStateInDriver(sessionName, driver.getDriverName(), "Restoring", "Target Available", false, true, driver.getSequenceName());
				updateStateMgrInfo = true;
				return Boolean.TRUE;
			}
			// Partial progress: only the finished pairs are written, and the driver still reports
			// not complete.
			if(!pairsToUpdate.isEmpty())
			{
				fcdriver.updatePairsInDB(pairsToUpdate);
				updateStateMgrInfo = true;
				return Boolean.FALSE;
			}
			//If we get to this point, just drain the eventQueue.
			drainTheQueue();
			
			return Boolean.FALSE;
		}
	}
}
