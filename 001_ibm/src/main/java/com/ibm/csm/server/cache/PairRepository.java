package com.ibm.csm.server.cache;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.DriverControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Holds all pairs of the model, grouped by the sessions that contain them (one SessionPairMap per
 * session). The pairs are read from the database at initialization; every change is made to the
 * cached pair and then written to the database. The session name is what the interface calls the
 * CIM OS name.
 */
public class PairRepository implements IPairRepository {

	private static final String REPOSITORY_DEBUG_PROPERTY = "com.ibm.csm.server.cache.PairRepository.DEBUG";

	private final boolean debug = CSMConfiguration.get(REPOSITORY_DEBUG_PROPERTY, false);

	private final ConcurrentHashMap<String, SessionPairMap> pairsBySession = new ConcurrentHashMap<String, SessionPairMap>();

	/** The sequences of each session that hold pairs, so that all pairs of a session can be listed. */
	private final ConcurrentHashMap<String, Set<String>> sequencesBySession = new ConcurrentHashMap<String, Set<String>>();

	private volatile boolean initialized = false;

	/** Readers block on this until initialize finishes, as in DriverRepository. */
	private volatile CountDownLatch initializationLatch = new CountDownLatch(1);

	/**
	 * A change made to each selected pair before it is written back.
	 */
	private interface Change {
		void apply(PairLocal pair);
	}

	/**
	 * A test on a pair.
	 */
	private interface Test {
		boolean matches(PairLocal pair);
	}

	private static final Test ALL = pair -> true;

	@Override
	public synchronized void initialize() {
		final String METHOD = "initialize";
		if (debug) Log.entry(this, METHOD);
		if (initialized) {
			shutdown();
		}
		try {
			for (PairLocal pair : SessionDBCmdHandler.findEveryPairOnServer()) {
				insertPairIntoObjectModel(pair);
			}
			initialized = true;
		} catch (CSMDBException e) {
			Log.exception(this, METHOD, e);
		} finally {
			initializationLatch.countDown();
		}
		if (debug) Log.exit(this, METHOD, initialized);
	}

	@Override
	public boolean isInitilized() {
		return initialized;
	}

	@Override
	public synchronized void shutdown() {
		initialized = false;
		pairsBySession.clear();
		sequencesBySession.clear();
		initializationLatch.countDown();
		initializationLatch = new CountDownLatch(1);
	}

	private void waitForInitializationComplete() {
		try {
			initializationLatch.await();
		} catch (InterruptedException ie) {
			Log.exception(this, "waitForInitializationComplete", ie);
			Thread.currentThread().interrupt();
		}
	}

	// ---------------------------------------------------------------- selection

	private SessionPairMap session(String sessionName) {
		waitForInitializationComplete();
		return sessionName == null ? null : pairsBySession.get(sessionName);
	}

	/**
	 * @return the pairs of the session that pass the test
	 */
	private List<PairLocal> inSession(String sessionName, Test test) {
		List<PairLocal> pairs = new ArrayList<PairLocal>();
		SessionPairMap map = session(sessionName);
		Set<String> sequences = sessionName == null ? null : sequencesBySession.get(sessionName);
		if (map != null && sequences != null) {
			for (String sequence : sequences) {
				pairs.addAll(filter(map.getPairsBySequenceName(sequence, new QueryParameters()), test));
			}
		}
		return pairs;
	}

	private List<PairLocal> inSequence(String sessionName, String sequenceName, Test test) {
		SessionPairMap map = session(sessionName);
		if (map == null) {
			return new ArrayList<PairLocal>();
		}
		return filter(map.getPairsBySequenceName(sequenceName, new QueryParameters()), test);
	}

	private List<PairLocal> inDriver(String sessionName, String driverName, String sequenceName, Test test) {
		SessionPairMap map = session(sessionName);
		if (map == null) {
			return new ArrayList<PairLocal>();
		}
		return filter(map.getPairsByDriverID(driverName, sequenceName, new QueryParameters()), test);
	}

	/**
	 * @return the pairs of the driver in any sequence
	 */
	private List<PairLocal> inDriver(String sessionName, final String driverName, Test test) {
		final Test inner = test;
		return inSession(sessionName, pair -> driverName.equals(pair.getDriverID()) && inner.matches(pair));
	}

	private List<PairLocal> everywhere(Test test) {
		waitForInitializationComplete();
		List<PairLocal> pairs = new ArrayList<PairLocal>();
		for (String sessionName : pairsBySession.keySet()) {
			pairs.addAll(inSession(sessionName, test));
		}
		return pairs;
	}

	private static List<PairLocal> filter(Collection<PairLocal> pairs, Test test) {
		List<PairLocal> result = new ArrayList<PairLocal>();
		for (PairLocal pair : pairs) {
			if (test.matches(pair)) {
				result.add(pair);
			}
		}
		return result;
	}

	private static Test state(final String state) {
		return pair -> state.equals(pair.getState());
	}

	private static Test notInStates(String... states) {
		final Set<String> excluded = new HashSet<String>(Arrays.asList(states));
		return pair -> !excluded.contains(pair.getState());
	}

	private static Test shadowing(final boolean isShadowing) {
		return pair -> pair.getIsShadowing() == isShadowing;
	}

	private static Test inCG(final boolean isInCG) {
		return pair -> pair.getIsInHWConsistencyGroup() == isInCG;
	}

	private static Test isNew(final boolean isNew) {
		return pair -> pair.getIsNew() == isNew;
	}

	private static Test consistent(final boolean isConsistent) {
		return pair -> pair.getIsConsistent() == isConsistent;
	}

	private static Test and(final Test a, final Test b) {
		return pair -> a.matches(pair) && b.matches(pair);
	}

	/**
	 * @return the cached pair for the given pair (which may be a copy of it), or null
	 */
	private PairLocal cached(PairLocal pair) {
		SessionPairMap map = session(pair.getSessionName());
		return map == null ? null : map.findPair(pair.getSourceID(), pair.getTargetID(), pair.getSequenceName());
	}

	// ---------------------------------------------------------------- changes

	/**
	 * Applies the change to each pair and writes the pairs to the database. A database error is
	 * logged; the cache keeps the change.
	 */
	private void update(Collection<PairLocal> pairs, Change change) {
		if (pairs.isEmpty()) {
			return;
		}
		SessionDBCmdHandler db = new SessionDBCmdHandler();
		try {
			for (PairLocal pair : pairs) {
				change.apply(pair);
				db.updatePair(pair);
			}
		} catch (CSMDBException e) {
			Log.exception(this, "update", e);
		} finally {
			try {
				db.close();
			} catch (CSMDBException e) {
				Log.exception(this, "update", e);
			}
		}
	}

	/**
	 * Applies the change to the cached pair of the given pair and writes it to the database; a
	 * given copy keeps its values, which the drivers compare with the new ones afterwards.
	 */
	private void updateOne(PairLocal pair, Change change) {
		PairLocal cachedPair = cached(pair);
		List<PairLocal> pairs = new ArrayList<PairLocal>();
		pairs.add(cachedPair == null ? pair : cachedPair);
		update(pairs, change);
	}

	private static String stamp(Date date) {
		return date == null ? RMUtil.getFormattedDate() : RMUtil.getFormattedDate(date);
	}

	// ---------------------------------------------------------------- queries

	@Override
	public boolean areAllPairsInSequenceInState(String sessionName, String sequenceName, String state) {
		return inSequence(sessionName, sequenceName, notInStates(state)).isEmpty();
	}

	/**
	 * @return the copy sets among the given ones whose pairs in the sequence all have the given
	 *         consistency
	 */
	@Override
	public Set<String> findCopysetIDsForPairsBySequenceAndConsistency(String sessionName, String sequenceName,
			String[] copysetIDs, boolean isConsistent) {
		Set<String> wanted = new HashSet<String>(Arrays.asList(copysetIDs));
		Set<String> result = new HashSet<String>();
		Set<String> excluded = new HashSet<String>();
		for (PairLocal pair : inSequence(sessionName, sequenceName, ALL)) {
			if (wanted.contains(pair.getCopysetID())) {
				(pair.getIsConsistent() == isConsistent ? result : excluded).add(pair.getCopysetID());
			}
		}
		result.removeAll(excluded);
		return result;
	}

	/**
	 * @return the copy sets among the given ones that have a pair in the sequence in the state
	 */
	@Override
	public Set<String> findCopysetIDsForPairsBySequenceAndState(String sessionName, String sequenceName,
			String[] copysetIDs, String state) {
		Set<String> wanted = new HashSet<String>(Arrays.asList(copysetIDs));
		Set<String> result = new HashSet<String>();
		for (PairLocal pair : inSequence(sessionName, sequenceName, state(state))) {
			if (wanted.contains(pair.getCopysetID())) {
				result.add(pair.getCopysetID());
			}
		}
		return result;
	}

	@Override
	public Map<String, HashSet<String>> findCopysetIDsByVolumeID(String volumeId) {
		return findCopysetIDsByVolumeID(new HashSet<String>(Arrays.asList(volumeId)));
	}

	/**
	 * @return for each session with pairs on the volumes, the copy sets holding them
	 */
	@Override
	public Map<String, HashSet<String>> findCopysetIDsByVolumeID(Set<String> volumeIds) {
		waitForInitializationComplete();
		Map<String, HashSet<String>> result = new HashMap<String, HashSet<String>>();
		for (SessionPairMap map : pairsBySession.values()) {
			HashSet<String> copysets = map.findCopySetIDsByVolumeId(volumeIds);
			if (!copysets.isEmpty()) {
				result.put(map.getSessionName(), copysets);
			}
		}
		return result;
	}

	@Override
	public int findNumPairsInDriver(String sessionName, String driverName, String sequenceName) {
		return inDriver(sessionName, driverName, sequenceName, ALL).size();
	}

	@Override
	public int findNumPairsInDriverByShadowing(String sessionName, String driverName, String sequenceName, boolean isShadowing) {
		return inDriver(sessionName, driverName, sequenceName, shadowing(isShadowing)).size();
	}

	@Override
	public int findNumPairsInSequenceByConsistency(String sessionName, String sequenceName, boolean isConsistent) {
		return inSequence(sessionName, sequenceName, consistent(isConsistent)).size();
	}

	@Override
	public int findNumPairsInSequenceByShadowing(String sessionName, String sequenceName, boolean isShadowing) {
		return inSequence(sessionName, sequenceName, shadowing(isShadowing)).size();
	}

	@Override
	public int findNumPairsInDriverByState(String sessionName, String driverName, String sequenceName, String state) {
		return inDriver(sessionName, driverName, sequenceName, state(state)).size();
	}

	@Override
	public int findNumPairsInDriverByState(String sessionName, String driverName, String sequenceName, String state, boolean isNew) {
		return inDriver(sessionName, driverName, sequenceName, and(state(state), isNew(isNew))).size();
	}

	@Override
	public int findNumPairsInDriverInCG(String sessionName, String driverName, String sequenceName) {
		return inDriver(sessionName, driverName, sequenceName, inCG(true)).size();
	}

	@Override
	public int findNumPairsInDriverNotInCG(String sessionName, String driverName, String sequenceName) {
		return inDriver(sessionName, driverName, sequenceName, inCG(false)).size();
	}

	@Override
	public int findNumPairsByShadowingInCg(String sessionName, String driverName, boolean isShadowing, boolean isInCG) {
		return inDriver(sessionName, driverName, and(shadowing(isShadowing), inCG(isInCG))).size();
	}

	@Override
	public boolean hasPairsInDriverByShadowing(String sessionName, String driverName, String sequenceName, boolean isShadowing) {
		return findNumPairsInDriverByShadowing(sessionName, driverName, sequenceName, isShadowing) > 0;
	}

	/**
	 * @return the pair from the source to the target volume in the session (in any sequence)
	 */
	@Override
	public PairLocal findPair(String sourceID, String targetID, String sessionName) {
		SessionPairMap map = session(sessionName);
		return map == null ? null : map.getPair(sourceID, targetID);
	}

	@Override
	public PairLocal findPairBySourceAndSequence(String sourceID, String sessionName, String sequenceName) {
		SessionPairMap map = session(sessionName);
		return map == null ? null : map.findPair(sourceID, null, sequenceName);
	}

	@Override
	public PairLocal findPairByTargetAndSequence(String targetID, String sessionName, String sequenceName) {
		SessionPairMap map = session(sessionName);
		return map == null ? null : map.findPair(null, targetID, sequenceName);
	}

	/**
	 * @return the pairs from the source to the target volume in every session
	 */
	@Override
	public Collection<PairLocal> findPairs(final String sourceID, final String targetID) {
		return everywhere(pair -> pair.getSourceID().equals(sourceID) && pair.getTargetID().equals(targetID));
	}

	/**
	 * @return the current cached versions of the pairs
	 */
	@Override
	public <P extends PairLocal> Collection<PairLocal> refreshPairs(Collection<P> pairs, String sessionName) {
		List<PairLocal> refreshed = new ArrayList<PairLocal>();
		SessionPairMap map = session(sessionName);
		if (map != null) {
			for (P pair : pairs) {
				PairLocal current = map.findPair(pair.getSourceID(), pair.getTargetID(), pair.getSequenceName());
				if (current != null) {
					refreshed.add(current);
				}
			}
		}
		return refreshed;
	}

	@Override
	public boolean findPairsAreAnyInSequenceShadowing(String sequenceName, String sessionName) {
		return !inSequence(sessionName, sequenceName, shadowing(true)).isEmpty();
	}

	@Override
	public Collection<PairLocal> findPairsByCopyset(String copysetID, String sessionName) {
		SessionPairMap map = session(sessionName);
		return map == null ? new ArrayList<PairLocal>() : map.getPairsByCopySet(copysetID);
	}

	@Override
	public PairLocal findPairByCopsetIDAndSequence(String sessionName, String copysetID, String sequenceName) {
		for (PairLocal pair : findPairsByCopyset(copysetID, sessionName)) {
			if (pair.getSequenceName().equals(sequenceName)) {
				return pair;
			}
		}
		return null;
	}

	@Override
	public PairLocal findPairByAssociatedPairAndSequence(PairLocal associatedPair, String sequenceName) {
		return findPairByCopsetIDAndSequence(associatedPair.getSessionName(), associatedPair.getCopysetID(), sequenceName);
	}

	/**
	 * @return the pairs whose sequence has the copy type
	 */
	@Override
	public Collection<PairLocal> findPairsByCopyType(final String copyType) {
		final Map<String, String> copyTypes = new HashMap<String, String>();
		return everywhere(pair -> {
			String key = pair.getSessionName() + '\u0000' + pair.getSequenceName();
			if (!copyTypes.containsKey(key)) {
				try {
					copyTypes.put(key, SessionDBCmdHandler.findCopyType(pair.getSessionName(), pair.getSequenceName()));
				} catch (CSMDBException e) {
					copyTypes.put(key, null);
				}
			}
			return copyType.equals(copyTypes.get(key));
		});
	}

	@Override
	public Collection<PairLocal> findPairsByDriver(String driverName, String sessionName, String sequenceName) {
		return inDriver(sessionName, driverName, sequenceName, ALL);
	}

	@Override
	public Collection<PairLocal> findPairsByDriverAndNotInStates(DriverLocal driver, String... states) {
		return inDriver(driver.getSessionName(), driver.getDriverName(), driver.getSequenceName(), notInStates(states));
	}

	@Override
	public Collection<PairLocal> findPairsByDriverAndNotInStates(String sessionName, String driverName, String sequenceName,
			String... states) {
		return inDriver(sessionName, driverName, sequenceName, notInStates(states));
	}

	@Override
	public Collection<PairLocal> findPairsByDriverAndState(String sessionName, String driverName, String state, String sequenceName) {
		return inDriver(sessionName, driverName, sequenceName, state(state));
	}

	/**
	 * The pairs are the same as findPairsByDriverAndState; they are returned in the order of the
	 * nicknames of their source volumes.
	 */
	@Override
	public Collection<PairLocal> findPairsByDriverAndStateNicknameAsKey(String sessionName, String driverName,
			String sequenceName, String state) {
		TreeMap<String, PairLocal> byNickname = new TreeMap<String, PairLocal>();
		for (PairLocal pair : inDriver(sessionName, driverName, sequenceName, state(state))) {
			byNickname.put(pair.getSourceNickname() + '\u0000' + pair.getSourceID(), pair);
		}
		return byNickname.values();
	}

	@Override
	public Collection<PairLocal> findPairsByDriverByInCG(String sessionName, String driverName, String sequenceName, boolean isInCG) {
		return inDriver(sessionName, driverName, sequenceName, inCG(isInCG));
	}

	@Override
	public Collection<PairLocal> findPairsByDriverByIsNew(String driverName, String sessionName, String sequenceName, boolean isNew) {
		return inDriver(sessionName, driverName, sequenceName, isNew(isNew));
	}

	@Override
	public Collection<PairLocal> findPairsBySequenceByIsNew(String sessionName, String sequenceName, boolean isNew) {
		return inSequence(sessionName, sequenceName, isNew(isNew));
	}

	@Override
	public Collection<PairLocal> findPairsByDriverNotInCG(String sessionName, String driverName, String sequenceName) {
		return inDriver(sessionName, driverName, sequenceName, inCG(false));
	}

	@Override
	public Collection<PairLocal> findPairsBySequence(String sequenceName, String sessionName) {
		return inSequence(sessionName, sequenceName, ALL);
	}

	@Override
	public Collection<PairLocal> findPairsBySequenceAndState(String sessionName, String sequenceName, String state) {
		return inSequence(sessionName, sequenceName, state(state));
	}

	@Override
	public Collection<PairLocal> findPairsBySequenceByInCG(String sessionName, String sequenceName, boolean isInCG) {
		return inSequence(sessionName, sequenceName, inCG(isInCG));
	}

	@Override
	public Collection<PairLocal> findPairsBySequenceStateAndPendingState(String sessionName, String sequenceName, String state,
			final String pendingState) {
		return inSequence(sessionName, sequenceName, and(state(state), pair -> pendingState.equals(pair.getPendingState())));
	}

	@Override
	public Collection<PairLocal> findPairsByVolumeId(String volumeID) {
		waitForInitializationComplete();
		List<PairLocal> pairs = new ArrayList<PairLocal>();
		for (SessionPairMap map : pairsBySession.values()) {
			pairs.addAll(map.findPairByVolumeId(volumeID));
		}
		return pairs;
	}

	@Override
	public Map<String, ArrayList<String>> findSessionsByVolumeId(String[] volumeIDs) {
		Map<String, ArrayList<String>> sessions = new HashMap<String, ArrayList<String>>();
		for (String volumeID : volumeIDs) {
			for (PairLocal pair : findPairsByVolumeId(volumeID)) {
				ArrayList<String> names = sessions.get(volumeID);
				if (names == null) {
					sessions.put(volumeID, names = new ArrayList<String>());
				}
				if (!names.contains(pair.getSessionName())) {
					names.add(pair.getSessionName());
				}
			}
		}
		return sessions;
	}

	/**
	 * @return the oldest timestamp of the pairs of the sequence with the given consistency, or
	 *         null when there is none
	 */
	@Override
	public String findSequenceConsistencyTimestamp(String sessionName, String sequenceName, boolean isConsistent) {
		String oldest = null;
		for (PairLocal pair : inSequence(sessionName, sequenceName, consistent(isConsistent))) {
			String timestamp = pair.getTimestamp();
			if (timestamp != null && timestamp.length() > 0 && (oldest == null || timestamp.compareTo(oldest) < 0)) {
				oldest = timestamp;
			}
		}
		return oldest;
	}

	/**
	 * @return the number of pairs of the sequence, and the number of those whose state is known
	 */
	@Override
	public int[] findSequencePairCounts(String sessionName, String sequenceName) {
		// total, shadowing, recoverable (consistent), in error, in a hardware consistency group, in warning
		List<PairLocal> pairs = inSequence(sessionName, sequenceName, ALL);
		int[] counts = { pairs.size(), 0, 0, 0, 0, 0 };
		for (PairLocal pair : pairs) {
			counts[1] += pair.getIsShadowing() ? 1 : 0;
			counts[2] += pair.getIsConsistent() ? 1 : 0;
			counts[3] += pair.getLastResult() != null && pair.getLastResult().isError() ? 1 : 0;
			counts[4] += pair.getIsInHWConsistencyGroup() ? 1 : 0;
			counts[5] += pair.getLastResult() != null && pair.getLastResult().isWarning() ? 1 : 0;
		}
		return counts;
	}

	@Override
	public PairStateCount[] findSequencePairStateCount(String sessionName, String sequenceName) {
		Map<String, Integer> counts = new TreeMap<String, Integer>();
		for (PairLocal pair : inSequence(sessionName, sequenceName, ALL)) {
			Integer count = counts.get(pair.getState());
			counts.put(pair.getState(), count == null ? 1 : count + 1);
		}
		List<PairStateCount> result = new ArrayList<PairStateCount>();
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			result.add(new PairStateCount(entry.getKey(), entry.getValue()));
		}
		return result.toArray(new PairStateCount[result.size()]);
	}

	// ---------------------------------------------------------------- adding and removing

	@Override
	public void deleteAllPairs(String sessionName) throws CSMDBException {
		SessionDBCmdHandler db = new SessionDBCmdHandler();
		try {
			db.deleteAllPairs(sessionName);
		} finally {
			db.close();
		}
		pairsBySession.remove(sessionName);
		sequencesBySession.remove(sessionName);
	}

	@Override
	public void deletePair(String sourceID, String targetID, String sessionName) throws CSMDBException {
		PairLocal pair = findPair(sourceID, targetID, sessionName);
		if (pair != null) {
			SessionDBCmdHandler db = new SessionDBCmdHandler();
			try {
				removePair(pair, db);
			} finally {
				db.close();
			}
		}
	}

	@Override
	public void removePairFromObjectModel(PairLocal pair) {
		SessionPairMap map = pairsBySession.get(pair.getSessionName());
		if (map != null) {
			map.deletePair(pair.getSourceID(), pair.getTargetID());
		}
	}

	@Override
	public void removePair(PairLocal pair, SessionDBCmdHandler db) throws CSMDBException {
		db.deletePair(pair);
		removePairFromObjectModel(pair);
	}

	@Override
	public void insertPair(PairLocal pair) throws CSMDBException {
		SessionDBCmdHandler db = new SessionDBCmdHandler();
		try {
			insertPair(pair, db);
		} finally {
			db.close();
		}
	}

	@Override
	public void insertPair(PairLocal pair, SessionDBCmdHandler db) throws CSMDBException {
		db.insertPair(pair);
		insertPairIntoObjectModel(pair);
	}

	@Override
	public void insertPairIntoObjectModel(PairLocal pair) {
		String sessionName = pair.getSessionName();
		SessionPairMap map = new SessionPairMap(sessionName);
		SessionPairMap previous = pairsBySession.putIfAbsent(sessionName, map);
		if (previous != null) {
			map = previous;
		}
		Set<String> sequences = sequencesBySession.get(sessionName);
		if (sequences == null) {
			Set<String> fresh = ConcurrentHashMap.newKeySet();
			sequences = sequencesBySession.putIfAbsent(sessionName, fresh);
			if (sequences == null) {
				sequences = fresh;
			}
		}
		sequences.add(pair.getSequenceName());
		map.addPair(pair);
	}

	@Override
	public boolean hasPair(PairLocal pair) {
		return cached(pair) != null;
	}

	// ---------------------------------------------------------------- updates of many pairs

	@Override
	public void setAllPairsIsInCG(String sessionName, String driverName, String sequenceName) {
		updateAllPairsInCGByDriver(sessionName, driverName, sequenceName, true);
	}

	@Override
	public void updateAllPairsInCGByDriver(String sessionName, String driverName, String sequenceName, final boolean isInCG) {
		List<PairLocal> pairs = sequenceName == null ? inDriver(sessionName, driverName, ALL)
				: inDriver(sessionName, driverName, sequenceName, ALL);
		update(pairs, pair -> pair.setIsInHWConsistencyGroup(isInCG));
	}

	@Override
	public void updateAllPairsInDriverAfterCmd(String sessionName, String driverName, final String state,
			final String pendingState, String msgKey, String[] inserts, final Date timestamp, String sequenceName) {
		final CmdResult result = new CmdResult(msgKey, inserts, timestamp);
		update(inDriver(sessionName, driverName, sequenceName, ALL), pair -> {
			pair.setState(state);
			pair.setPendingState(pendingState);
			pair.setTimestamp(stamp(timestamp));
			pair.setLastResult(result);
		});
	}

	@Override
	public void updateAllPairsStateInDriver(String sessionName, String driverName, String sequenceName, final boolean isNew,
			final boolean isShadowing, final String state, final CmdResult cmdResult, final boolean inCG) {
		update(inDriver(sessionName, driverName, sequenceName, ALL), pair -> {
			pair.setIsNew(isNew);
			pair.setIsShadowing(isShadowing);
			pair.setState(state);
			pair.setLastResult(cmdResult);
			pair.setIsInHWConsistencyGroup(inCG);
		});
	}

	@Override
	public void updateAllPairsStateInDriver(String sessionName, String driverName, String sequenceName, final String state,
			final boolean isNew, final boolean consistent, final boolean isShadowing, final String timestamp) {
		update(inDriver(sessionName, driverName, sequenceName, ALL), pair -> {
			pair.setState(state);
			pair.setIsNew(isNew);
			pair.setIsConsistent(consistent);
			pair.setIsShadowing(isShadowing);
			pair.setTimestamp(timestamp);
		});
	}

	/**
	 * Moves the pairs of the driver that are in fromState to state.
	 */
	@Override
	public void updateAllPairsStateInDriver(String sessionName, String driverName, String fromState, final String state,
			final boolean isShadowing, final boolean isNew, String sequenceName) {
		update(inDriver(sessionName, driverName, sequenceName, state(fromState)), pair -> {
			pair.setState(state);
			pair.setIsShadowing(isShadowing);
			pair.setIsNew(isNew);
		});
	}

	/**
	 * Moves the pairs of the driver that are in fromState to state.
	 */
	@Override
	public void updateAllPairsStateInDriver(String sessionName, String driverName, String fromState, final String state,
			String sequenceName) {
		update(inDriver(sessionName, driverName, sequenceName, state(fromState)), pair -> pair.setState(state));
	}

	@Override
	public void updateAllPairsStateInDriverNotInStates(DriverControl driver, String[] notInStates, final String stateToPendOn,
			String methodName, String[] logText, final Date timestamp) {
		Log.trace(this, methodName, Arrays.toString(logText));
		update(inDriver(driver.getSessionName(), driver.getDriverName(), driver.getSequenceName(), notInStates(notInStates)),
				pair -> {
					pair.setPendingState(stateToPendOn);
					pair.setTimestamp(stamp(timestamp));
				});
	}

	@Override
	public void updateAllPairsStateInDriverNotInStatesAndClearPendingState(DriverControl driver, String[] notInStates,
			final String ackPendingState, String methodName, String[] logText, final Date timestamp) {
		Log.trace(this, methodName, Arrays.toString(logText));
		update(inDriver(driver.getSessionName(), driver.getDriverName(), driver.getSequenceName(),
				and(notInStates(notInStates), pair -> ackPendingState == null || ackPendingState.equals(pair.getPendingState()))),
				pair -> {
					pair.setPendingState("");
					pair.setTimestamp(stamp(timestamp));
				});
	}

	@Override
	public void updateAllPairsStateInDriverNotInStates(DriverControl driver, String[] notInStates, final String state,
			final boolean timestamp) {
		update(inDriver(driver.getSessionName(), driver.getDriverName(), driver.getSequenceName(), notInStates(notInStates)),
				pair -> {
					pair.setState(state);
					if (timestamp) {
						pair.setTimestamp(stamp(null));
					}
				});
	}

	/**
	 * @param ignoreOldState true to move every pair, false to move only pairs that are not in a
	 *            Defined state
	 */
	@Override
	public void updateAllPairsStateInSequence(String sessionName, String sequenceName, final String state,
			boolean ignoreOldState, final CmdResult cmdResult) {
		update(inSequence(sessionName, sequenceName, ignoreOldState ? ALL : notInStates("Defined")), pair -> {
			pair.setState(state);
			if (cmdResult != null) {
				pair.setLastResult(cmdResult);
			}
		});
	}

	@Override
	public void updateAllPairsStateInSequence(String sessionName, String sequenceName, String state) {
		updateAllPairsStateInSequence(sessionName, sequenceName, state, true, null);
	}

	/**
	 * Moves the pairs of the driver in the sequence to the state, with the message and the
	 * direction given. With inCGOnly only the pairs in the hardware consistency group move.
	 */
	@Override
	public void updateAllPairStates(String sessionName, String driverName, boolean inCGOnly, String state, String msgKey,
			String[] inserts, Date timestamp, String sequenceName, boolean isCGPlaceHolder, boolean direction,
			boolean isShadowing, boolean isTarget) {
		updateAllPairStatesInCG(sessionName, driverName, inCGOnly, state, msgKey, inserts, timestamp, sequenceName,
				isCGPlaceHolder, direction, isShadowing, isTarget);
	}

	@Override
	public void updateAllPairStatesInCG(String sessionName, String driverName, boolean inCGOnly, final String state,
			String msgKey, String[] inserts, final Date timestamp, String sequenceName, boolean isCGPlaceHolder,
			final boolean direction, final boolean isShadowing, boolean isTarget) {
		final CmdResult result = new CmdResult(msgKey, inserts, timestamp);
		update(inDriver(sessionName, driverName, sequenceName, inCGOnly ? inCG(true) : ALL), pair -> {
			pair.setState(state);
			pair.setDirection(direction);
			pair.setIsShadowing(isShadowing);
			pair.setTimestamp(stamp(timestamp));
			pair.setLastResult(result);
		});
	}

	/**
	 * Moves the pairs of the driver whose pending state is one of the given ones to the state, and
	 * gives them the acknowledged pending state.
	 */
	@Override
	public void updateAllPairStatesInDriver(String sessionName, String driverName, String sequenceName, final String state,
			String[] pendingStates, final Date timestamp, final String ackPendingState) {
		final Set<String> pending = new HashSet<String>(Arrays.asList(pendingStates));
		update(inDriver(sessionName, driverName, sequenceName, pair -> pending.contains(pair.getPendingState())), pair -> {
			pair.setState(state);
			pair.setPendingState(ackPendingState);
			pair.setTimestamp(stamp(timestamp));
		});
	}

	@Override
	public void updatePairInfoByDriver(String sessionName, String driverName, String sequenceName, String copysetID,
			final boolean isNew, final boolean isInCG, final CmdResult result, String unused) {
		update(inDriver(sessionName, driverName, sequenceName, copyset(copysetID)), pair -> {
			pair.setIsNew(isNew);
			pair.setIsInHWConsistencyGroup(isInCG);
			pair.setLastResult(result);
		});
	}

	private static Test copyset(final String copysetID) {
		return copysetID == null ? ALL : pair -> copysetID.equals(pair.getCopysetID());
	}

	@Override
	public void updatePairInfoByDriver(String sessionName, String driverName, String sequenceName, final boolean isShadowing,
			String copysetID) {
		update(inDriver(sessionName, driverName, sequenceName, copyset(copysetID)), pair -> pair.setIsShadowing(isShadowing));
	}

	@Override
	public void updatePairInformation(String sessionName, String driverName, String sequenceName, String state, boolean isNew,
			String pendingState, boolean fmFlag, boolean isConsistent, boolean isInCG, String copysetID) {
		updatePairInformation(sessionName, driverName, sequenceName, state, null, isNew, pendingState, fmFlag, isConsistent,
				isInCG, copysetID);
	}

	/**
	 * @param inState when not null, only pairs in this state change
	 */
	@Override
	public void updatePairInformation(String sessionName, String driverName, String sequenceName, final String state,
			String inState, final boolean isNew, final String pendingState, boolean fmFlag, final boolean isConsistent,
			final boolean isInCG, String copysetID) {
		update(inDriver(sessionName, driverName, sequenceName,
				inState == null ? copyset(copysetID) : and(state(inState), copyset(copysetID))), pair -> {
			pair.setState(state);
			pair.setIsNew(isNew);
			pair.setPendingState(pendingState);
			pair.setIsConsistent(isConsistent);
			pair.setIsInHWConsistencyGroup(isInCG);
		});
	}

	@Override
	public void updatePairInState(String sessionName, String driverName, String sequenceName, final String state,
			final boolean isNew, final String pendingState, final boolean isShadowing, final boolean isConsistent,
			final boolean isInCG, final CmdResult lastCmdExecuted, String copysetID) {
		update(inDriver(sessionName, driverName, sequenceName, copyset(copysetID)), pair -> {
			pair.setState(state);
			pair.setIsNew(isNew);
			pair.setPendingState(pendingState);
			pair.setIsShadowing(isShadowing);
			pair.setIsConsistent(isConsistent);
			pair.setIsInHWConsistencyGroup(isInCG);
			pair.setLastResult(lastCmdExecuted);
		});
	}

	/**
	 * Gives every pair of the driver in the sequence the values (a bulk update after a command).
	 */
	@Override
	public void updatePairInfoByDriver(String sessionName, String driverName, final String state, final String pendingState,
			final boolean isNew, final String timestamp, final boolean isShadowing, final boolean isConsistent,
			final boolean isInCG, final CmdResult lastCmdExecuted, boolean fmEnabled, String sequenceName) {
		update(inDriver(sessionName, driverName, sequenceName, ALL), pair -> {
			pair.setState(state);
			pair.setPendingState(pendingState);
			pair.setIsNew(isNew);
			pair.setTimestamp(timestamp);
			pair.setIsShadowing(isShadowing);
			pair.setIsConsistent(isConsistent);
			pair.setIsInHWConsistencyGroup(isInCG);
			pair.setLastResult(lastCmdExecuted);
		});
	}

	/**
	 * As the bulk update above, also giving the pairs the direction.
	 */
	@Override
	public void updatePairInfoByDriver(String sessionName, String driverName, String state, String pendingState, boolean isNew,
			String timestamp, boolean isShadowing, boolean isConsistent, boolean isInCG, CmdResult lastCmdExecuted,
			boolean fmEnabled, String sequenceName, final boolean direction) {
		updatePairInfoByDriver(sessionName, driverName, state, pendingState, isNew, timestamp, isShadowing, isConsistent, isInCG,
				lastCmdExecuted, fmEnabled, sequenceName);
		update(inDriver(sessionName, driverName, sequenceName, ALL), pair -> pair.setDirection(direction));
	}

	@Override
	public void updatePairInfoByDriver(String sessionName, String driverName, String sequenceName, final boolean isNew,
			final String state, final boolean isShadowing, final boolean isConsistent, final boolean isInCG,
			final CmdResult lastCmdExecuted, String copysetID) {
		update(inDriver(sessionName, driverName, sequenceName, copyset(copysetID)), pair -> {
			pair.setIsNew(isNew);
			pair.setState(state);
			pair.setIsShadowing(isShadowing);
			pair.setIsConsistent(isConsistent);
			pair.setIsInHWConsistencyGroup(isInCG);
			pair.setLastResult(lastCmdExecuted);
		});
	}

	@Override
	public void updatePairInfoByDriver(String sessionName, String driverName, String sequenceName, boolean isNew, String state,
			boolean isShadowing, boolean isConsistent, boolean isInCG, CmdResult lastCmdExecuted, boolean fmEnabled,
			String copysetID) {
		updatePairInfoByDriver(sessionName, driverName, sequenceName, isNew, state, isShadowing, isConsistent, isInCG,
				lastCmdExecuted, copysetID);
	}

	@Override
	public void updatePairInfoByDriver(String sessionName, String driverName, String sequenceName, final CmdResult cmdResults,
			String copysetID, boolean fmFlag, final boolean consistent) {
		update(inDriver(sessionName, driverName, sequenceName, copyset(copysetID)), pair -> {
			pair.setLastResult(cmdResults);
			pair.setIsConsistent(consistent);
		});
	}

	@Override
	public void updatePairInfoByDriver(String sessionName, String driverName, String sequenceName, final String state,
			final boolean isNew, final boolean isShadowing, final boolean isConsistent, final boolean isInCG,
			final CmdResult lastCmdExecuted, String copysetID) {
		updatePairInfoByDriver(sessionName, driverName, sequenceName, isNew, state, isShadowing, isConsistent, isInCG,
				lastCmdExecuted, copysetID);
	}

	/**
	 * A bulk update: the pairs of the driver get the state and pending state, shadowing, the
	 * message and the direction.
	 */
	@Override
	public void updatePairInfoByDriver(String sessionName, String driverName, final String state, final String pendingState,
			final boolean isNew, final boolean isShadowing, final CmdResult lastCmdExecuted, final boolean direction,
			String sequenceName) {
		update(inDriver(sessionName, driverName, sequenceName, ALL), pair -> {
			pair.setState(state);
			pair.setPendingState(pendingState);
			pair.setIsNew(isNew);
			pair.setIsShadowing(isShadowing);
			pair.setLastResult(lastCmdExecuted);
			pair.setDirection(direction);
		});
	}

	@Override
	public void updatePairsInStatesByDriver(String sessionName, String driverName, String sequenceName, final String state,
			final boolean isNew, final CmdResult lastCmdExecuted, String copysetID, final ArrayList<String> inStates) {
		update(inDriver(sessionName, driverName, sequenceName, and(copyset(copysetID), pair -> inStates.contains(pair.getState()))), pair -> {
			pair.setState(state);
			pair.setIsNew(isNew);
			pair.setLastResult(lastCmdExecuted);
		});
	}

	@Override
	public void updatePairsInStatesByDriver(String sessionName, String driverName, String sequenceName, String state,
			boolean isNew, boolean verifyFlash, CmdResult lastCmdExecuted, String copysetID, ArrayList<String> inStates) {
		updatePairsInStatesByDriver(sessionName, driverName, sequenceName, state, isNew, lastCmdExecuted, copysetID, inStates);
	}

	@Override
	public void updatePairInfoByDriver(String sessionName, String driverName, String sequenceName, final String state,
			final boolean isNew, final CmdResult lastCmdExecuted, String copysetID) {
		update(inDriver(sessionName, driverName, sequenceName, copyset(copysetID)), pair -> {
			pair.setState(state);
			pair.setIsNew(isNew);
			pair.setLastResult(lastCmdExecuted);
		});
	}

	@Override
	public void updatePairInfoByDriverNotInState(String sessionName, String driverName, String sequenceName, String state,
			String notInState, boolean isNew, CmdResult lastCmdExecuted, String copysetID) {
		final String excluded = notInState;
		final String newState = state;
		final boolean newIsNew = isNew;
		final CmdResult result = lastCmdExecuted;
		update(inDriver(sessionName, driverName, sequenceName, and(copyset(copysetID), notInStates(excluded, state))),
				pair -> {
					pair.setState(newState);
					pair.setIsNew(newIsNew);
					pair.setLastResult(result);
				});
	}

	/**
	 * The pairs of the driver get the values that are given: a null state, pending state,
	 * timestamp or result and a negative flag keep the pair's value.
	 */
	@Override
	public void updatePairInfoByDriver(String sessionName, String driverName, String sequenceName, final String state,
			final String pendingState, final int direction, final String timestamp, final int isShadowing,
			final int isConsistent, final CmdResult result) {
		update(inDriver(sessionName, driverName, sequenceName, ALL), pair -> {
			if (state != null) pair.setState(state);
			if (pendingState != null) pair.setPendingState(pendingState);
			if (direction >= 0) pair.setDirection(direction == 1);
			if (timestamp != null) pair.setTimestamp(timestamp);
			if (isShadowing >= 0) pair.setIsShadowing(isShadowing == 1);
			if (isConsistent >= 0) pair.setIsConsistent(isConsistent == 1);
			if (result != null) pair.setLastResult(result);
		});
	}

	@Override
	public void updatePairInfoByDriverIfInCG(String sessionName, String driverName, String sequenceName, final boolean isNew,
			boolean verifyflash, final CmdResult lastCmdExecuted, String copysetID) {
		update(inDriver(sessionName, driverName, sequenceName, and(inCG(true), copyset(copysetID))), pair -> {
			pair.setIsNew(isNew);
			pair.setLastResult(lastCmdExecuted);
		});
	}

	// ---------------------------------------------------------------- updates of one pair

	@Override
	public void updatePairInformation(PairLocal pair, final String state, final boolean isNew, final String pendingState,
			final boolean isShadowing, final boolean isConsistent, final boolean isInCG) {
		updateOne(pair, p -> {
			p.setState(state);
			p.setIsNew(isNew);
			p.setPendingState(pendingState);
			p.setIsShadowing(isShadowing);
			p.setIsConsistent(isConsistent);
			p.setIsInHWConsistencyGroup(isInCG);
		});
	}

	@Override
	public void updatePairInformation(PairLocal pair, final String state, final boolean isNew, final String pendingState,
			final boolean isShadowing, final boolean isConsistent, final CmdResult lastCmdResult) {
		updateOne(pair, p -> {
			p.setState(state);
			p.setIsNew(isNew);
			p.setPendingState(pendingState);
			p.setIsShadowing(isShadowing);
			p.setIsConsistent(isConsistent);
			p.setLastResult(lastCmdResult);
		});
	}

	@Override
	public void updatePairInformation(PairLocal pair, final String state, final String pendingState, final boolean isShadowing,
			final boolean isConsistent) {
		updateOne(pair, p -> {
			p.setState(state);
			p.setPendingState(pendingState);
			p.setIsShadowing(isShadowing);
			p.setIsConsistent(isConsistent);
		});
	}

	@Override
	public void updatePairInformation(PairLocal pair, final String state, final String pendingState, final boolean isNew,
			final String timestamp, final boolean isShadowing, final boolean isConsistent, final CmdResult lastCmdResult) {
		updateOne(pair, p -> {
			p.setState(state);
			p.setPendingState(pendingState);
			p.setIsNew(isNew);
			p.setTimestamp(timestamp);
			p.setIsShadowing(isShadowing);
			p.setIsConsistent(isConsistent);
			p.setLastResult(lastCmdResult);
		});
	}

	/**
	 * All values of a pair that a driver command or query sets.
	 */
	@Override
	public void updatePairInformation(PairLocal pair, final String state, final String pendingState, final boolean isNew,
			final String timestamp, final boolean isShadowing, final boolean isConsistent, final CmdResult lastCmdResult,
			final int pendingReasonCode, final boolean isInCG, final boolean direction) {
		updateOne(pair, p -> {
			p.setState(state);
			p.setPendingState(pendingState);
			p.setIsNew(isNew);
			p.setTimestamp(timestamp);
			p.setIsShadowing(isShadowing);
			p.setIsConsistent(isConsistent);
			p.setLastResult(lastCmdResult);
			p.setPendingReasonCode(pendingReasonCode);
			p.setIsInHWConsistencyGroup(isInCG);
			p.setDirection(direction);
		});
	}

	/**
	 * @param timestamp the time the pair became consistent (or not)
	 */
	@Override
	public void updatePairConsistency(PairLocal pair, final String timestamp, final boolean isConsistent) {
		updateOne(pair, p -> {
			p.setTimestamp(timestamp);
			p.setIsConsistent(isConsistent);
		});
	}

	@Override
	public void updatePairConsistency(PairLocal pair, final boolean isNew, final boolean isConsistent, final boolean isInCG) {
		updateOne(pair, p -> {
			p.setIsNew(isNew);
			p.setIsConsistent(isConsistent);
			p.setIsInHWConsistencyGroup(isInCG);
		});
	}

	@Override
	public void updatePairConsistency(String sessionName, String driverName, String sequenceName, final boolean isShadowing,
			final boolean isConsistent, final boolean isNew, String copysetID) {
		update(inDriver(sessionName, driverName, sequenceName, copyset(copysetID)), pair -> {
			pair.setIsShadowing(isShadowing);
			pair.setIsConsistent(isConsistent);
			pair.setIsNew(isNew);
		});
	}

	@Override
	public void updatePairIsInCG(PairLocal pair, final boolean isInCG) {
		updateOne(pair, p -> p.setIsInHWConsistencyGroup(isInCG));
	}

	/**
	 * Marks the pairs from the source to the target volume in the session.
	 */
	@Override
	public void updatePairIsShadowing(String sessionName, final String sourceID, final String targetID, final boolean isShadowing) {
		update(inSession(sessionName, pair -> pair.getSourceID().equals(sourceID) && pair.getTargetID().equals(targetID)),
				pair -> pair.setIsShadowing(isShadowing));
	}

	@Override
	public void updatePairIsShadowingByDriver(String sessionName, String driverName, final boolean isShadowing, String sequenceName) {
		update(inDriver(sessionName, driverName, sequenceName, ALL), pair -> pair.setIsShadowing(isShadowing));
	}

	@Override
	public void updatePairLastResult(PairLocal pair) {
		final CmdResult result = pair.getLastResult();
		updateOne(pair, p -> p.setLastResult(result));
	}

	@Override
	public void updatePairLastResults(String sessionName, String sequenceName, CmdResult cmdResult) {
		setLastResult(inSequence(sessionName, sequenceName, ALL), cmdResult);
	}

	@Override
	public void updatePairLastResults(String sessionName, String sequenceName, CmdResult cmdResult, boolean isShadowing) {
		setLastResult(inSequence(sessionName, sequenceName, shadowing(isShadowing)), cmdResult);
	}

	@Override
	public void updatePairLastResultsByDriver(String driverName, String sessionName, CmdResult cmdResult, String sequenceName) {
		setLastResult(inDriver(sessionName, driverName, sequenceName, ALL), cmdResult);
	}

	private void setLastResult(List<PairLocal> pairs, final CmdResult result) {
		update(pairs, pair -> pair.setLastResult(result));
	}

	@Override
	public void updatePairPendingState(PairLocal pair) {
		final String pendingState = pair.getPendingState();
		updateOne(pair, p -> p.setPendingState(pendingState));
	}

	@Override
	public void updatePairPendStateByDriverPairNotDefined(String sessionName, String driverName, final String pendingState,
			String sequenceName) {
		update(inDriver(sessionName, driverName, sequenceName, notInStates("Defined")), pair -> pair.setPendingState(pendingState));
	}

	@Override
	public void updatePairState(PairLocal pair, final String stateName) {
		updateOne(pair, p -> p.setState(stateName));
	}

	@Override
	public void updatePairStateAndConsistency(PairLocal pair, final String stateName, final boolean isConsistent) {
		updateOne(pair, p -> {
			p.setState(stateName);
			p.setIsConsistent(isConsistent);
		});
	}

	@Override
	public void updatePairStateAndConsistency(PairLocal pair, final String stateName, final boolean isConsistent,
			final String timestamp) {
		updateOne(pair, p -> {
			p.setState(stateName);
			p.setIsConsistent(isConsistent);
			p.setTimestamp(timestamp);
		});
	}

	@Override
	public void updatePairStateConsistencyAndShadowing(PairLocal pair, final String state, final boolean isConsistent,
			final boolean isShadowing) {
		updateOne(pair, p -> {
			p.setState(state);
			p.setIsConsistent(isConsistent);
			p.setIsShadowing(isShadowing);
		});
	}

	@Override
	public void updatePairStatesInDriver(String sessionName, String driverName, String sequenceName, final boolean isNew,
			final String state) {
		update(inDriver(sessionName, driverName, sequenceName, ALL), pair -> {
			pair.setIsNew(isNew);
			pair.setState(state);
		});
	}

	@Override
	public void updatePairStatesAndConsistencyInDriver(String sessionName, String driverName, String sequenceName,
			final boolean isNew, final String state, final boolean isConsistent) {
		update(inDriver(sessionName, driverName, sequenceName, ALL), pair -> {
			pair.setIsNew(isNew);
			pair.setState(state);
			pair.setIsConsistent(isConsistent);
		});
	}

	@Override
	public void updatePairCheckForMultiTargetFailover(PairLocal pair, final boolean check) {
		updateOne(pair, p -> p.setCheckForMultiTargetFailover(check));
	}

	// ---------------------------------------------------------------- in memory only

	/**
	 * Records the out of sync count of each relationship on its cached pair (kept in memory only).
	 */
	@Override
	public void updateOutOfSyncCountsForPairs(Map<PairLocal, Relationship<?, ?>> relationships) {
		long now = System.currentTimeMillis();
		for (Map.Entry<PairLocal, Relationship<?, ?>> entry : relationships.entrySet()) {
			PairLocal pair = cached(entry.getKey());
			if (pair != null && entry.getValue() != null) {
				pair.addOutOfSyncCount(entry.getValue().getNumberOutOfSync(), now);
			}
		}
	}

	@Override
	public void clearOutOfSyncCountsForPairs(Collection<PairLocal> pairs) {
		for (PairLocal pair : pairs) {
			PairLocal cachedPair = cached(pair);
			(cachedPair == null ? pair : cachedPair).clearOutOfSyncCounts();
		}
	}

	@Override
	public void addCopyModeToPairs(Collection<PairLocal> pairList, int copyMode) {
		for (PairLocal pair : pairList) {
			PairLocal cachedPair = cached(pair);
			(cachedPair == null ? pair : cachedPair).addCopyMode(copyMode);
		}
	}

	/**
	 * Moves the pairs of the driver in the sequence to the new driver name, in the cache; the
	 * database is changed by SessionDBCmdHandler.changeDriverName.
	 */
	@Override
	public void changeDriverName(String sessionName, String driverName, String sequenceName, String newDriverName) {
		SessionPairMap map = session(sessionName);
		if (map != null) {
			map.changeDriverName(sequenceName, driverName, newDriverName);
		}
	}
}
