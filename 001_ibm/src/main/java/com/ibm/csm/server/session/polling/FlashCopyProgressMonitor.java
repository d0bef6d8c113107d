package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSPITRelationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.policy.status.BackgroundCopyIsRunningMessage;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.ess.ESSManager;
import com.ibm.csm.server.hw.svc.SvcManager;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Specialized {@link ProgressMonitor} for updating HW FlashCopy relationships.
 */
public class FlashCopyProgressMonitor extends ProgressMonitor {

	/**
	 * With this default, ESS DS sessions use ten times the base discovery rate and factor.
	 */
	private static final int DEFAULT_ESS_DS_SCALING_FACTOR = 10;
	/**
	 * The scaling factor for ESS DS Copy monitoring.
	 */
	private final int essDsScalingFactor;

	private static final int MAX_REQUERY_OOS = 5;

	/**
	 * Creates the monitor for the provided session and sequence. This constructor will also
	 * load in the configurable ESS DS scaling factor.
	 * @param sessionName
	 * @param sequenceName
	 */
	public FlashCopyProgressMonitor(String sessionName, String sequenceName) {
		super(sessionName, sequenceName);
		// The value multiplies the base rate and factor for ESS DS sessions. A value of 1 leaves
		// them unchanged, and the fallback below keeps them from becoming zero or negative.
		int scalingFactor = CSMConfiguration.get("com.ibm.csm.server.session.polling.ess_ds_scaling_factor", DEFAULT_ESS_DS_SCALING_FACTOR);
		if (scalingFactor < 1) {
			// Do not allow for 0 or negative scaling factors
			scalingFactor = DEFAULT_ESS_DS_SCALING_FACTOR;
		}
		essDsScalingFactor = scalingFactor;
	}

	/**
	 * Top-level method for performing percent complete updates.  The hardware
	 * is queried for the source and target relationships in the monitor and their
	 * out of sync counts are updated in the persistence objects.
	 * <p>
	 * Pairs that need a re-query are queried again up to {@link #MAX_REQUERY_OOS} times.
	 * The out of sync counts are only stored if no pair needs a re-query anymore.
	 * <p>
	 * This method may return early.  In such cases the return value is taken from
	 * {@link #shouldCallUpdateOnEarlyExit()}, or false.
	 * @return true if normal completion.
	 */
	@Override
	public boolean monitor() {
		RMLog.log.entry(this, "monitor", "session = " + getSessionName() + ", sequence = " + getSequenceName());

		Collection<PairLocal> copyingPairs = getPairsCopying();
		MonitorPairs pairsToQueryOn = new MonitorPairs();
		pairsToQueryOn.addAll(copyingPairs);

		// Gather up a list of pairs to query on
		if (pairsToQueryOn.isEmpty()) {
			// There are no pairs in the monitor to query on

			if (copyingPairs.isEmpty()) {
				// There are no copying pairs

				// may need to remove status message
				removeBackgroundCopyProgressMessage();
			}

			RMLog.log.exit(this, "monitor", "No pairs to query on");
			// Returns true only while the state manager reports shadowing pairs for the sequence.
			return shouldCallUpdateOnEarlyExit();
		}

		SessionInfo sessionInfo = CSM.getCSM().getSessionManager().getSessionInfo(getSessionName());
		SequenceInfo sequenceInfo = CSM.getCSM().getSessionManager().getSequenceInfo(getSessionName(), getSequenceName());
		RMLog.log.trace(this, "monitor", "session " + getSessionName() + " is in the state " + sessionInfo.getState());
		
		// Checked before any hardware query. Both of these exits return false, unlike the
		// empty-pairs exit above.
		if (sessionInfo.getCopyRules().getSequence(getSequenceName()).isIgnoreOOS()) {
			// Don't update the number out of sync for Global Mirror Journals
			RMLog.log.exit(this, "monitor", "sequence " + getSequenceName() + " is a journal sequence in a GM session...do not query");
			return false;
		} else if ("Defined".equals(sessionInfo.getState())) {
			// Don't update values for sessions in defined state
			RMLog.log.exit(this, "monitor", "session " + getSessionName() + " is in the defined state");
			return false;
		}

		// Now query the relationship information for the sequence
		RelationshipResult relationshipResult = queryRelationships(pairsToQueryOn, sessionInfo, sequenceInfo);

		int copyingCount = 0;

		Relationship<?, ?>[] relationships = relationshipResult.getTheRelationships();
		// Calculate the copying count
		for (Relationship<?, ?> rel : relationships) {
			long syncedCount = (rel.getTotalSyncCount() - rel.getNumberOutOfSync());
			// Percent synced, truncated toward zero. For example, a total of 1000 with 5 out of
			// sync gives 995/1000 = 0.995, so progress is 99. A total of 0 makes the float
			// division NaN, which casts to 0.
			int progress = (int) ((syncedCount / (rel.getTotalSyncCount() * 1.0F)) * 100.0F);
			// Float keeps about seven significant digits, so a nearly finished copy can round up.
			// For example, a total of 100,000,000 with 1 out of sync gives a quotient of 1.0 and
			// progress 100. Any remaining out-of-sync track caps progress at 99, so the pair still
			// counts as copying.
			if (progress >= 100) {
				if (rel.getNumberOutOfSync() != 0) {
					progress = 99;
				}
			} else if (progress < 0) {
				progress = 0;
			}
			// Defined relationships never count as copying, whatever their progress. This count
			// comes from the first query only; the re-queries below do not change it.
			if (progress < 100 && !"Defined".equals(rel.getPairState())) {
				copyingCount++;
			}
		}

		/*
		 * Re-query the pairs whose out of sync values need it, up to MAX_REQUERY_OOS times.
		 * This logic is only done on successful query results.
		 */
		if(relationshipResult.isSuccessful()) {
			boolean OOSisValid = false;
			// The check runs before each re-query, so counts are stored only when a check finds no
			// pair left to re-query. After five re-queries without such a check, OOSisValid stays
			// false and no counts are written on this poll.
			for (int i = 0; i < MAX_REQUERY_OOS; i++) {
				Collection<PairLocal> pairsThatNeedRequery = findPairsThatNeedRequery(pairsToQueryOn, relationshipResult);					
				if (pairsThatNeedRequery.size() == 0) {
					OOSisValid = true;
					break;
				} else {
					// Re-queries always go through the ESS path, whichever path the first query
					// took.
					RelationshipResult requeryRelationshipResult = queryESSRelationships(pairsThatNeedRequery, sequenceInfo);					
					updateRelationships(relationshipResult, requeryRelationshipResult);
				}
			}
			
			if (OOSisValid) {
				// update the out of sync count on the queried pairs
				this.updateOutOfSyncCountsForPairs(pairsToQueryOn, relationships);
			}
		}

		RMLog.log.trace(this, "monitor", "copyingCount = " + copyingCount);

		if (copyingCount == 0) {
			// There are no copying pairs
			// may need to remove status message
			removeBackgroundCopyProgressMessage();
		}
		return true;
	}

	/**
	 * Determines if the provided session and pairs to query on contains SVC pairs.
	 * @param sessionInfo
	 * @param pairsToQueryOn
	 * @return true if session contains SVC copy sets, or if monitor contains SVC hardware pairs.
	 */
	private boolean isSVCSession(SessionInfo sessionInfo, Collection<PairLocal> pairsToQueryOn)
	{
		return sessionInfo.containsSVCCopySets() || containsSVCPairs(pairsToQueryOn);
	}

	/**
	 * Queries the relationships for either ESS or SVC pairs.
	 * @param pairsToQueryOn
	 * @param sessionInfo
	 * @param sequenceInfo
	 * @return
	 */
	protected RelationshipResult queryRelationships(Collection<PairLocal> pairsToQueryOn, SessionInfo sessionInfo, SequenceInfo sequenceInfo)
	{
		RelationshipResult relationshipResult = null;
		// A single SVC copy set or SVC pair sends the whole batch to the SVC query.
		if(isSVCSession(sessionInfo, pairsToQueryOn)) {
			relationshipResult = querySVCRelationships(pairsToQueryOn, sequenceInfo);
		} else {
			relationshipResult = queryESSRelationships(pairsToQueryOn, sequenceInfo);
		}
		return relationshipResult;
	}

	/**
	 * Determines if the provided collection of pairs contain SVC pairs.
	 * @param pairs
	 * @return true if a SVC {@link PairLocal} exists in the collection.
	 */
	private boolean containsSVCPairs(Collection<PairLocal> pairs)
	{
		for(PairLocal pair : pairs)
		{
			if(pair.isSVC()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Determines if this session contains ESS DS Copy Sets.
	 * Additionally, if the session does not contain such copy sets, the pairs within the monitor will be checked.
	 * @param sessionInfo
	 * @param pairs from the monitor.
	 * @return
	 */
	private boolean isESSDSSession(SessionInfo sessionInfo, Collection<PairLocal> pairs)
	{
		return sessionInfo.containsESSDSCopySets() || containsESSDSPairs(pairs);
	}

	/**
	 * Determines if any of the pairs provided are associated with ESS DS hardware devices.
	 * @param pairs
	 * @return
	 */
	private boolean containsESSDSPairs(Collection<PairLocal> pairs)
	{
		for(PairLocal pair : pairs)
		{
			if(pair.isESSDS()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the pairs of the sequence. After the first poll has finished, only the
	 * pairs that are shadowing are returned.
	 * @return
	 */
	private Collection<PairLocal> getPairsCopying()
	{
		// Until one poll has finished, every pair of the sequence is returned, shadowing or not,
		// so each gets an initial out-of-sync count.
		if(hasFinishedOnePoll())
		{
			Collection<PairLocal> pairsInSequence = Repository.pair.findPairsBySequence(getSequenceName(), getSessionName());
			Collection<PairLocal> pairsCopying = _getPairsCopyingHelper(pairsInSequence);
			return pairsCopying;
		}
		return Repository.pair.findPairsBySequence(getSequenceName(), getSessionName());
	}

	/**
	 * Parses the collection of pairs and keeps only those pairs that are shadowing.
	 * @param pairs
	 * @return a pruned list of {@link PairLocal}s that are actively copying.
	 */
	private Collection<PairLocal> _getPairsCopyingHelper(Collection<PairLocal> pairs)
	{
		Collection<PairLocal> pairsCopying = new ArrayList<PairLocal>();
		for(PairLocal pair : pairs)
		{

			if(pair.getIsShadowing()) {
				pairsCopying.add(pair);
			}
		}	
		return pairsCopying;
	}

	/**
	 * Determines the result of an early exit from {@link #monitor()}.
	 * @return true if the sequence still has shadowing pairs.
	 */
	private boolean shouldCallUpdateOnEarlyExit() 
	{
		StateMgr sm = getStateMgr();
		if(sm != null) {
			SequenceInfo si = sm.getSequenceInfo(getSequenceName());
			if(si.getNumShadowing() != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A helper method for removing a {@link BackgroundCopyIsRunningMessage} of the
	 * sequence from the {@link StateMgr}.
	 */
	private void removeBackgroundCopyProgressMessage()
	{
		RMLog.log.entry(this, "removeBackgroundCopyProgressMessage()");

		StateMgr sm = getStateMgr();
		if(sm != null) {
			StatusMessage msg = sm.getStatusMessage(getSequenceName());
			if(msg != null && msg instanceof BackgroundCopyIsRunningMessage) {
				sm.removeStatusMessage(msg);
			}
		}
		
		RMLog.log.exit(this, "removeBackgroundCopyProgressMessage()");
	}

	/**
	 * After a query the results need to be paired with the pairs in the local database.
	 * The pairs and relationships are parallel, so the i-th pair is mapped to the i-th
	 * relationship, and the mapping is handed to the pair repository.
	 * @param pairs
	 * @param relationships
	 */
	private void updateOutOfSyncCountsForPairs(Collection<PairLocal> pairs, Relationship<?,?>[] relationships)
	{
		if(pairs.size() != relationships.length) {
			RMLog.log.error(this, "updateOutOfSyncCountsForPairs", "Pairs and relationships were not parallel arrays as expected.  No update of OutOfSync Pairs can be performed.");
			return;
		}

		// Keyed by PairLocal equality, so if two pairs are equal the later relationship replaces
		// the earlier one.
		HashMap<PairLocal, Relationship<?, ?>> pairToRelationshipMapping = new HashMap<PairLocal, Relationship<?,?>>(pairs.size());

		int i = 0;
		for(PairLocal pair : pairs)
		{
			pairToRelationshipMapping.put(pair, relationships[i]);

			// A relationship in the defined state has no out of sync tracks
			if(relationships[i].getPairState().equals("Defined")) {
				relationships[i].setNumberOutOfSync(0);
			}
			
			if (relationships[i] instanceof ESSPITRelationship) {
				// ESS pairs with 0 out of sync are no longer shadowing; terminating ones are transitioned to Defined.
				ESSPITRelationship essRel = (ESSPITRelationship)relationships[i];
				// Written per pair right away, before the bulk out-of-sync update at the end. A
				// terminating pair is reset to Defined with an empty timestamp and is marked new
				// and not consistent.
				if(essRel.getNumberOutOfSync() == 0) {
					PairExtended pEx = new PairExtended(pair);
					pEx.setNewIsShadowing(false);
					if("Terminating".equals(pair.getState())) {
						pEx.setNewState("Defined");
						pEx.setNewTimestamp("");
						pEx.setNewIsNew(true);
						pEx.setNewIsConsistent(false);
					} 
					Repository.pair.updatePairInformation(pEx, pEx.getNewState(), pEx.getNewPendingState(), pEx.getNewIsNew(), pEx.getNewTimestamp(), pEx.getNewIsShadowing(), pEx.getNewIsConsistent(), pEx.getLastResult(), pEx.getNewPendingReasonCode(), pEx.getNewIsInHWConsistencyGroup(), pEx.getNewDirection());
				}
			}
			i++;
		}

		Repository.pair.updateOutOfSyncCountsForPairs(pairToRelationshipMapping);
	}

	/**
	 * Queries the SVC FlashCopy relationships for the source and target volumes
	 * that make up the pairs in the pairs collection.
	 * @param pairs
	 * @param sequenceInfo
	 * @return
	 * @see SvcManager#queryFCRelationships(SVCVolumeIdentification[], SVCVolumeIdentification[])
	 */
	private RelationshipResult querySVCRelationships(Collection<PairLocal> pairs, SequenceInfo sequenceInfo)
	{
		RMLog.log.entry(this, "querySVCRelationships(Collection<PairLocal>,SequenceInfo)");
		SVCVolumeIdentification[] sourceVolumes = new SVCVolumeIdentification[pairs.size()];
		SVCVolumeIdentification[] targetVolumes = new SVCVolumeIdentification[pairs.size()];
		int i = 0;
		for(PairLocal pair : pairs)
		{
			try {
				// When getDirection() is false, the stored source and target IDs are swapped
				// before querying.
				if(pair.getDirection()) {
					sourceVolumes[i] = new SVCVolumeIdentification(pair.getSourceID());
					targetVolumes[i] = new SVCVolumeIdentification(pair.getTargetID()); 
				} else {
					targetVolumes[i] = new SVCVolumeIdentification(pair.getSourceID());
					sourceVolumes[i] = new SVCVolumeIdentification(pair.getTargetID()); 					
				}
			} catch (VolumeBuildException vbe) {
				RMLog.log.exception(this, "querySVCRelationships(Collection<PairLocal>,SequenceInfo)", vbe);
			}
			// A volume that cannot be built leaves a null at index i, and i still advances so the
			// two arrays stay aligned with the pairs.
			i++;
		}

		RelationshipResult result = getSVCHWManager().queryFCRelationships(sourceVolumes, targetVolumes);
		
		RMLog.log.exit(this, "querySVCRelationships(Collection<PairLocal>,SequenceInfo)", "Result = " + result);
		return result;
	}

	/**
	 * Queries the ESS FlashCopy relationships.
	 * The list of pairs provided are grouped by the box name of their source volume,
	 * and a query is then submitted to the ESSManager for each group.
	 * @param pairs
	 * @param sequenceInfo
	 * @return the combined result of all queries.
	 */
	private RelationshipResult queryESSRelationships(Collection<PairLocal> pairs, SequenceInfo sequenceInfo)
	{
		RMLog.log.entry(this, "queryESSRelationships(Collection<PairLocal>,SequenceInfo)", "pairs size = " + pairs.size());

		ESSVolumeIdentification[] sourceVolumes = new ESSVolumeIdentification[pairs.size()];
		ESSVolumeIdentification[] targetVolumes = new ESSVolumeIdentification[pairs.size()];

		Hashtable<String, ESSQueryMapping> byESS = new Hashtable<String, ESSQueryMapping> ();
		int i = 0;
		for (PairLocal pair : pairs)
		{
			try {
				if(pair.getDirection()) {
					sourceVolumes[i] = new ESSVolumeIdentification(pair.getSourceID());
					targetVolumes[i] = new ESSVolumeIdentification(pair.getTargetID());
				} else {
					targetVolumes[i] = new ESSVolumeIdentification(pair.getSourceID());
					sourceVolumes[i] = new ESSVolumeIdentification(pair.getTargetID());					
				}

				// Pairs are grouped by the box name of the source volume after any swap, and one
				// hardware query is issued per box.
				ESSQueryMapping mapping = byESS.get(sourceVolumes[i].getBoxName());
				if (mapping == null) {
					mapping = new ESSQueryMapping(sourceVolumes[i].getBoxName());
					byESS.put(mapping.getBoxName(), mapping);
				}

				// add this source target combo to the mapping
				mapping.addPair(sourceVolumes[i], targetVolumes[i]);
			} catch (VolumeBuildException vbe) {
				// A pair whose volumes cannot be built is left out of every group.
				RMLog.log.exception(this, "queryESSRelationships(Collection<PairLocal>,SequenceInfo)", vbe);
			}
			i++;
		}

		// now call the middleware
		ArrayList<RelationshipResult> results = new ArrayList<RelationshipResult>(); 
		// for each ESS in the mapping
		for (ESSQueryMapping mapping : byESS.values())
		{
			// Subresults follow Hashtable iteration order, which is unrelated to the order of the
			// pairs. combineResults is also handed the pairs.
			RelationshipResult subresult = getESSHWManager().queryFCRelationships(mapping.getBoxName(), mapping.getSourceVolumes(), mapping.getTargetVolumes());
			results.add(subresult);
		}

		RelationshipResult result = combineResults(results, pairs);
		RMLog.log.trace(this, "queryESSRelationships(Collection<PairLocal>,SequenceInfo)", "result.getTheRelationship = " + result.getTheRelationships().length);

		RMLog.log.exit(this, "queryESSRelationships(Collection<PairLocal>,SequenceInfo)", "Result = " + result);
		return result;
	}

	/**
	 * Accessor method for obtaining the SVC HW manager object reference.
	 * @return {@link SvcManager}
	 * @see CSM#getSvcHwMgr()
	 */
	protected SvcManager getSVCHWManager()
	{
		return CSM.getSvcHwMgr();
	}

	/**
	 * Accessor method for obtaining the ESS HW manager object.
	 * @return {@link ESSManager}
	 * @see CSM#getEssHwMgr()
	 */
	protected ESSManager getESSHWManager()
	{
		return CSM.getEssHwMgr();
	}

	/**
	 * Overwritten.  Utilizes toString() and its hash.
	 */
	@Override
	public int hashCode() {
		// Consistent with equals, since both derive from toString. Monitors of the same class,
		// session and sequence are equal and hash alike.
		return toString().hashCode();
	}

	/**
	 * Overwritten from Object.
	 * Compares the toString of the objects for equality. Will always return false if the other
	 * object is not a FlashCopyProgressMonitor.
	 */
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof FlashCopyProgressMonitor))
			return false;
		return toString().equals(obj.toString());
	}

	/**
	 * Returns the class name with the session and sequence names.
	 */
	@Override
	public String toString() {
		return this.getClass().getCanonicalName() + " [" + getSessionName() + ", " + getSequenceName() + "]";
	}

	@Override
	protected long getDiscoveryRate()
	{
		SessionInfo sInfo = CSM.getCSM().getSessionManager().getSessionInfo(getSessionName());
		Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(getSequenceName(), getSessionName());
		if(isESSDSSession(sInfo, pairs)) {
			// The session and its pairs are looked up fresh on each call, so the ESS DS test
			// follows the current pairs.
			return essDsScalingFactor * super.getDiscoveryRate();
		}
		return super.getDiscoveryRate();
	}

	@Override
	protected int calculateFactor()
	{
		SessionInfo sInfo = CSM.getCSM().getSessionManager().getSessionInfo(getSessionName());

		Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(getSequenceName(), getSessionName());

		if(isESSDSSession(sInfo, pairs)) {
			// Same ESS DS test and multiplier as getDiscoveryRate.
			return essDsScalingFactor * super.calculateFactor();
		}
		return super.calculateFactor();
	}
}
