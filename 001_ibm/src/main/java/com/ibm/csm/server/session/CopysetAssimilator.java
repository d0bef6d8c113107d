package com.ibm.csm.server.session;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.ESSMMDriver;
import com.ibm.csm.server.session.driver.internal.PairExtended;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A class that performs assimilation on the copyset creation work items
 * 
 */
public class CopysetAssimilator {

	/**
	 * The relevant context for this work item
	 */
	private final CreateCopysetContext context;
	/**
	 * The gauge of the progress for this work item
	 */
	private final CopysetCreation.StepProgress progress;
	
	public CopysetAssimilator(CreateCopysetContext context, CopysetCreation.StepProgress progress) {
		this.context = context;
		this.progress = progress;
	}
	
	/**
	 * Perform the assimilation step for the copyset creation
	 */
	public void assimilate(Map<String, DriverPairMap> driverAndPairs) {

		final String METHOD_NAME = "assimilate";
		Log.entry(this, METHOD_NAME);
		
		// A Defined session skips assimilation, but completeWork is still called so the progress
		// tracker reaches completion.
		if (isSessionDefined()) {
			Log.exit(this, METHOD_NAME, "Session is defined");
			progress.completeWork(); //We no-op here, so we need to make sure we mark this complete in the "fake tracker"
			return;
		}
		
		for (Sequence currSeq : context.getAssimilationSequences()) {
			
			// driverAndPairs must hold an entry for every assimilation sequence. A missing entry
			// causes a NullPointerException below.
			DriverPairMap driverpairmap = driverAndPairs.get(currSeq.getName());
			
			if (!isSequenceParticipating(currSeq)) {
				// Skipped sequences still advance progress by their pair count, so the total
				// reached matches a full run.
				progress.incrementCompletionBy(driverpairmap.totalNumPairs()); // Increment progress by total num of pairs.
				continue;
			}

			Log.trace(this, METHOD_NAME,"attempting assimilation on seq " + currSeq.getName());
			
			Collection<DriverLocal> drivers = driverpairmap.getDrivers();
			for (DriverLocal driver : drivers) {
				CmdFlags flags = driverpairmap.getFlags();
				List<PairExtended> pairsInDriver = driverpairmap.getPairsForDriver(driver);
				try {
					
					DriverControl dlc = driver.getCgInfo();
					
					// Only ESSMMDriver controls are assimilated. Other drivers only advance
					// progress.
					if (dlc instanceof ESSMMDriver) {
						ESSMMDriver dc = (ESSMMDriver) dlc;
						
						
						// The flags are cloned so NOT_SUSPENDED_PAIRS does not leak into the
						// shared flags used for the other drivers of this sequence.
						CmdFlags tmpFlags = flags.clone();
						tmpFlags.addCmdOption(ContinuousCmdOption.NOT_SUSPENDED_PAIRS); /* Skip pairs that are suspended. */ 
						dc.assimilatePairs(tmpFlags, RMUtil.getFormattedDate());
						
						// persist the updated driver control
						try {
							// A failure to persist is only logged and does not mark the pairs as
							// errors.
							Repository.driver.updateDriverControl(dc, context.getDB());
						}
						catch (CSMDBException e1) {
							//Not much we can do if exception, just log it
							Log.exception(this, "assimilate: exception modifying pair info", e1);
						}
					}
				} catch (Exception e) {
					Log.exception(this, "assimilate: failed in call to Driver", e);
					
					handleExceptionOnAssimilate(e, pairsInDriver);
				} finally {
					// Runs on success and on failure alike, so each driver's pairs are counted
					// exactly once.
					progress.incrementCompletionBy(pairsInDriver.size());
				}
			}
		}
		
		progress.completeWork();
		Log.exit(this, METHOD_NAME);
	}

	/**
	 * If there is a problem with the assimilation, provide a new CmdResult
	 * for the pairs in question
	 * 
	 * @param e The caught exception
	 * @param pairsInDriver The pairs that were affected
	 */
	private void handleExceptionOnAssimilate(Exception e,
			List<PairExtended> pairsInDriver) {
		CmdResult res = null;
		// A ControlException yields one shared result for all pairs. Any other exception gets a
		// separate IWNR1016E result per pair, with the copyset, session, source and target IDs.
		if (e instanceof ControlException) {
			ControlException ce = (ControlException)e;
			res = new CmdResult(ce.getMessageID(), ce.getInserts(), context.getCmdDate());
		} 
		
		// If the exception is not a control exception, then we need to make up a cmdResult
		for (PairExtended pEx : pairsInDriver) {
			// Every pair's copyset must already have an AddResults entry in the context.
			AddResults addResults = context.getResultsByCopySetID(pEx.getCopysetID());
			CmdResult myResult = res;
			if (myResult == null) {
				myResult = createDriverFailureResult(pEx);
			}
			addResults.getAllResults().add(myResult);
			addResults.setError(true);
		}
	}
	
	private CmdResult createDriverFailureResult(PairExtended pEx) {
		return new CmdResult("IWNR1016E", new String[] { pEx.getCopysetID(), context.getSessionName(), pEx.getSourceID(), pEx.getTargetID() }, context.getCmdDate());
	}
	
	/**
	 * Test to see if the Session is defined
	 * @return true if the session state is "Defined"
	 */
    protected boolean isSessionDefined() {
		// Case-insensitive match against "Defined". A null state gives false.
		return "Defined".equalsIgnoreCase(context.getStateManager().getState());
	}
    
    /**
     * If the sequence corresponding to the supplied entity is participating in the current phase
     */
	protected boolean isSequenceParticipating(Sequence sequence) {
		return context.getStateManager().getParticipatingSequences().contains(sequence.getName());
	}
}
