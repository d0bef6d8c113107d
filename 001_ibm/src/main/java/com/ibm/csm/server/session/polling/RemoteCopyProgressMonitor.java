/*
 * Each call to monitor gathers the sequence's pairs and splits them by storage family. It then
 * queries the hardware for their remote copy relationships, matches each pair to its relationship
 * and stores the out of sync counts in the repository, after which the state manager recomputes
 * the sequence progress. ESS/DS pairs are queried per storage system through
 * queryESSRelationships, which other code can also call, with up to five requeries for pairs the
 * first answer left incomplete. SVC pairs go to the SVC hardware manager in one call, and pairs
 * that XIVUtils recognizes are left out. Equality and hashing rest on the class, session and
 * sequence names.
 */
package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Specialized {@link ProgressMonitor} for remote copy (Metro Mirror, Global Copy, Global Mirror)
 * sequences: the hardware is queried for the relationships of the copying pairs and their out of
 * sync tracks are stored, from which the progress of the sequence is calculated. ESS/DS pairs are
 * queried at the storage system of the source (or of the target), SVC pairs at their cluster;
 * XIV mirrors report their progress through their own poller.
 */
public class RemoteCopyProgressMonitor extends ProgressMonitor {

	/** The SVC copy type of a Metro Mirror relationship (3); Global Mirror is 2. */
	private static final int SVC_MM_COPY_TYPE = 3;

	private static final int SVC_GM_COPY_TYPE = 2;

	public RemoteCopyProgressMonitor(String sessionName, String sequenceName) {
		super(sessionName, sequenceName);
	}

	/**
	 * Queries the copying pairs of the sequence and stores their out of sync counts.
	 * @return true if the pairs were queried, false when there was nothing to query
	 */
	@Override
	public boolean monitor() {
		final String METHOD = "monitor";
		RMLog.log.entry(this, METHOD, "session = " + getSessionName() + ", sequence = " + getSequenceName());
		StateMgr sm = getStateMgr();
		if (sm == null) {
			RMLog.log.exit(this, METHOD, "no state manager");
			return false;
		}
		MonitorPairs pairs = new MonitorPairs();
		// Until hasFinishedOnePoll is true, every pair of the sequence is included; after that,
		// only pairs with getIsShadowing set are included.
		for (PairLocal p : Repository.pair.findPairsBySequence(getSequenceName(), getSessionName()))
			if (!hasFinishedOnePoll() || p.getIsShadowing())
				pairs.add(p);
		if (pairs.isEmpty()) {
			RMLog.log.exit(this, METHOD, "No pairs to query on");
			SequenceInfo si = sm.getSequenceInfo(getSequenceName());
			// With no pair to query, the result is true only if the sequence info still counts
			// shadowing pairs; it is false when there is no info or the count is zero.
			return si != null && si.getNumShadowing() != 0;
		}

		Collection<PairLocal> essPairs = new ArrayList<PairLocal>();
		Collection<PairLocal> svcPairs = new ArrayList<PairLocal>();
		for (PairLocal p : pairs) {
			// Pairs whose source SVCUtils recognizes go to the SVC list, XIV ones go to neither
			// list, and all others are treated as ESS/DS.
			if (SVCUtils.isSVCEntity(p.getSourceID()))
				svcPairs.add(p);
			else if (!XIVUtils.isXIVEntity(p.getSourceID()))
				essPairs.add(p);
		}
		HashMap<PairLocal, Relationship<?, ?>> mapping = new HashMap<PairLocal, Relationship<?, ?>>();
		if (!essPairs.isEmpty()) {
			RelationshipResult result = queryESSRelationships(essPairs, true, false);
			// Up to five requeries run while the result stays successful. A failed result stops
			// the loop, and the result so far is still mapped.
			for (int i = 0; i < 5 && result.isSuccessful(); i++) {
				Collection<PairLocal> requery = findPairsThatNeedRequery(essPairs, result);
				if (requery.isEmpty())
					break;
				// Only the pairs that findPairsThatNeedRequery returns are asked again, and their
				// answer is handed to updateRelationships together with the first result.
				updateRelationships(result, queryESSRelationships(requery, true, false));
			}
			map(essPairs, result, mapping);
		}
		if (!svcPairs.isEmpty())
			map(svcPairs, querySVCRelationships(svcPairs, sm), mapping);
		// Only pairs that got a matching relationship are passed on; unmatched pairs are not
		// written.
		if (!mapping.isEmpty())
			Repository.pair.updateOutOfSyncCountsForPairs(mapping);
		// Progress is recomputed even when no relationship matched.
		sm.updateSequenceProgress(getSequenceName());
		RMLog.log.exit(this, METHOD, mapping.size() + " relationships");
		// True means a query was made, whether or not any pair matched.
		return true;
	}

	/**
	 * Pairs each pair with the relationship the query returned for it.
	 */
	private static void map(Collection<PairLocal> pairs, RelationshipResult result, HashMap<PairLocal, Relationship<?, ?>> mapping) {
		Relationship<?, ?>[] rels = result.getTheRelationships();
		// A result without relationships leaves the mapping unchanged.
		if (rels == null)
			return;
		for (PairLocal p : pairs) {
			// When getDirection is false the copy runs from target to source, so the pair's IDs
			// are swapped to line up with the relationship's source and target.
			String src = p.getDirection() ? p.getSourceID() : p.getTargetID();
			String tgt = p.getDirection() ? p.getTargetID() : p.getSourceID();
			// Each pair scans all relationships, so the cost grows with pairs times relationships;
			// the first match wins.
			for (Relationship<?, ?> rel : rels)
				if (rel.getSource().getElementID().equals(src) && rel.getTarget().getElementID().equals(tgt)) {
					mapping.put(p, rel);
					break;
				}
		}
	}

	/**
	 * Queries the remote copy relationships of SVC pairs at their clusters.
	 */
	private RelationshipResult querySVCRelationships(Collection<PairLocal> pairs, StateMgr sm) {
		final String METHOD = "querySVCRelationships";
		SVCVolumeIdentification[] sources = new SVCVolumeIdentification[pairs.size()];
		SVCVolumeIdentification[] targets = new SVCVolumeIdentification[pairs.size()];
		int i = 0;
		for (PairLocal p : pairs) {
			try {
				sources[i] = new SVCVolumeIdentification(p.getDirection() ? p.getSourceID() : p.getTargetID());
				targets[i] = new SVCVolumeIdentification(p.getDirection() ? p.getTargetID() : p.getSourceID());
			} catch (VolumeBuildException vbe) {
				// A volume ID that fails to parse is logged and leaves null at that index, and i
				// still advances so both arrays stay aligned with the pairs.
				RMLog.log.exception(this, METHOD, vbe);
			}
			i++;
		}
		String type = sm.getCopyRules().getSequence(getSequenceName()).getInternalSeqType();
		// Any internal sequence type starting with "GM" is queried as Global Mirror; everything
		// else, null included, is queried as Metro Mirror.
		int copyType = type != null && type.startsWith("GM") ? SVC_GM_COPY_TYPE : SVC_MM_COPY_TYPE;
		return CSM.getSvcHwMgr().queryRemoteCopyRelationships(sources, targets, copyType);
	}

	/**
	 * Queries the PPRC relationships of ESS/DS pairs. The pairs are grouped by the storage system
	 * that is asked: the one of the source of the copy in the given direction (or of its target,
	 * with issueToTarget); one query is made per storage system and the results are combined in
	 * the order of the pairs.
	 *
	 * @param pairs the pairs
	 * @param direction true when the copy runs from the pair's source to its target
	 * @param issueToTarget true to ask the storage system of the target volumes
	 */
	public static RelationshipResult queryESSRelationships(Collection<PairLocal> pairs, boolean direction, boolean issueToTarget) {
		final String METHOD = "queryESSRelationships";
		Hashtable<String, ESSQueryMapping> byESS = new Hashtable<String, ESSQueryMapping>();
		for (PairLocal pair : pairs) {
			try {
				ESSVolumeIdentification source = new ESSVolumeIdentification(direction ? pair.getSourceID() : pair.getTargetID());
				ESSVolumeIdentification target = new ESSVolumeIdentification(direction ? pair.getTargetID() : pair.getSourceID());
				// Example: with direction true and issueToTarget false, a pair is grouped under
				// its source volume's box name; with issueToTarget true, it is grouped under its
				// target's.
				String box = issueToTarget ? target.getBoxName() : source.getBoxName();
				ESSQueryMapping mapping = byESS.get(box);
				if (mapping == null) {
					mapping = new ESSQueryMapping(box);
					byESS.put(box, mapping);
				}
				mapping.addPair(source, target);
			} catch (VolumeBuildException vbe) {
				// A pair whose IDs fail to parse is logged and left out of every query.
				RMLog.log.exception("RemoteCopyProgressMonitor", METHOD, vbe);
			}
		}
		ArrayList<RelationshipResult> results = new ArrayList<RelationshipResult>();
		// Hashtable iteration order is arbitrary, which is why combineResults receives the
		// original pair collection.
		for (ESSQueryMapping mapping : byESS.values())
			results.add(CSM.getEssHwMgr().queryPPRCRelationships(mapping.getBoxName(), mapping.getSourceVolumes(), mapping.getTargetVolumes()));
		return combineResults(results, pairs);
	}

	@Override
	public int hashCode() {
		// Consistent with equals, since both derive from the same string of class, session and
		// sequence.
		return toString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof RemoteCopyProgressMonitor && toString().equals(obj.toString());
	}

	@Override
	public String toString() {
		return getClass().getCanonicalName() + " [" + getSessionName() + ", " + getSequenceName() + "]";
	}
}
