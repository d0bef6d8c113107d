package com.ibm.csm.server.cache;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.session.driver.DriverControl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Pair lookups and updates, keyed mostly by CIM OS name, driver name and sequence name.
 * Repository.pair holds the shared instance. RepositoryTransaction adds and removes pairs through
 * hasPair, insertPair(pair, db) and removePair(pair, db), and undoes those calls with
 * insertPairIntoObjectModel and removePairFromObjectModel.
 */
public interface IPairRepository {
	
	public abstract void initialize();

	public abstract boolean isInitilized();

	public abstract void shutdown();

	public abstract boolean areAllPairsInSequenceInState(String cimOSName, String sequenceName, String state);

	/**
	 * Queries for copyset IDs for all pairs in the sequence specified.
	 * 
	 * @Param cimOSName CIM OS name of the CSM services for sequence queried.
	 * @Param sequenceName Name of the sequence to query copy set IDs for.
	 * @Param volumeIDs List of volumeIDs to be filtered
	 * @Param volumeIDMustExist If true, filter copyset IDs using volumeIDs such that every copy set returned will contain at least one pair with each volumeID in
	 *        the list volumeIDs. If false, filter copyset IDs using volumeIDs such that every copy set returned will contain at least one pair with one of the
	 *        volumeIDs from the list volumeIDs.
	 * @return A list of copyset IDs in the sequence and cim os specified by parameters and states described by filters.
	 */
	public abstract Set<String> findCopysetIDsForPairsBySequenceAndConsistency(String cimOSName, String sequenceName, String volumeIDs[], boolean volumeIDMustExist);

	/**
	 * Filters on a state string, where the consistency variant above uses a must-exist flag.
	 */
	public abstract Set<String> findCopysetIDsForPairsBySequenceAndState(String cimOSName, String sequenceName, String volumeIDs[], String state);
	
	/**
	 * findCopysetIDsByVolumeID - gets volume IDs and returns all copysets that include a copy descriptor for any given volumeID.
	 * @param volumeId keys
	 * @return maps of CSMdriver name to a set of copy descriptor IDs
	 */
	public abstract  Map<String, HashSet<String>> findCopysetIDsByVolumeID(String volumeId);
	/**
	 * Set form of the single-ID lookup above, with the same result shape of driver name to copy
	 * set IDs.
	 */
	public abstract  Map<String, HashSet<String>> findCopysetIDsByVolumeID(Set<String> volumeId);
	
	

	public abstract int findNumPairsInDriver(String cimOSName, String driverName, String sequenceName);

	public abstract int findNumPairsInDriverByShadowing(String cimOSName, String driverName, String sequenceName, boolean shadowing);

	/**
	 * findNumPairsInSequenceByConsistency - find the number of pairs matching isConsistent in this sequence
	 * 
	 * @param cimOSName
	 * @param sequenceName
	 * @param isConsistent
	 * @return number of matching pairs
	 */
	public abstract int findNumPairsInSequenceByConsistency(String cimOSName, String sequenceName, boolean isConsistent);

	/**
	 * findNumPairsInSequenceByShadowing - finds the number of pairs that match the shadowing in this sequnece
	 * 
	 * @param cimOSName - the cimOS name the sequence
	 * @param sequenceName - the sequence name
	 * @param shadowing - shadowing boolean
	 * @return number of pairs matched
	 */
	public abstract int findNumPairsInSequenceByShadowing(String cimOSName, String sequenceName, boolean shadowing);

	public abstract int findNumPairsInDriverByState(String cimOSName, String driverName, String sequenceName, String state);

	public abstract int findNumPairsInDriverByState(String cimOSName, String driverName, String sequenceName, String state, boolean isNew);

	public abstract int findNumPairsInDriverInCG(String cimOSName, String driverName, String sequenceName);

	public abstract int findNumPairsInDriverNotInCG(String cimOSName, String driverName, String sequenceName);

	/**
	 * Gets a pair by its hardware assigned id.
	 * 
	 * @param cimOSName System name to get the pair from.
	 * @param sequenceName
	 *            sequence in which pair is defined
	 * @param pairID
	 *            the ID of the sought pair.
	 * @return {@link PairLocal} object or null if none found.
	 */
	public abstract PairLocal findPair(String cimOSName, String sequenceName, String pairID);

	public abstract PairLocal findPairBySourceAndSequence(String cimOSName, String sequenceName, String sourceVolumeID);

	public abstract PairLocal findPairByTargetAndSequence(String cimOSName, String sequenceName, String targetVolumeID);

	public abstract Collection<PairLocal> findPairs(String cimOSName, String sequenceName);

	/**
	 * refreshPairs - Gets the current versions of the given pairs.
	 * 
	 * @param pairs - the pairs to refresh
	 * @param cimOSName - the name of the os
	 * @return Collection<PairLocal> - the refreshed pairs
	 */
	public abstract <P extends PairLocal> Collection<PairLocal> refreshPairs(Collection<P> pairs, String cimOSName);

	/**
	 * Query sequence to determine if any pair defined in it has a pendState = Shadowing
	 * 
	 * @param cimOSName
	 * @param sequenceName
	 * @return true - one or more pairs defined in the sequence are shadowing else false
	 */
	public abstract boolean findPairsAreAnyInSequenceShadowing(String cimOSName, String sequenceName);

	/**
	 * Gets pairs by their hardware assigned copyset ID
	 * 
	 * @param cimOSName
	 *            System name to get the pair from.
	 * @param copysetID
	 *            the ID of the sought copyset.
	 * @return Collection of {@link PairLocal} objects with specified cimOSName and copyset id.
	 */
	public abstract Collection<PairLocal> findPairsByCopyset(String cimOSName, String copysetID);

	public abstract PairLocal findPairByCopsetIDAndSequence(String cimOSName, String copysetID, String sequenceName);

	/**
	 * Query sequence for a pair that has the associated pair found in a different sequence
	 * 
	 * @param associatedPair - The pair for whom we are searching for its associated pair
	 * @param scopedToSequence - The sequence inwhich the associated pair is associated too.
	 * @return the paired query by cidId and sequence
	 */
	public abstract PairLocal findPairByAssociatedPairAndSequence(PairLocal associatedPair, String scopedToSequence);

	/**
	 * Returns pairs managed by a particular copy type
	 * 
	 * @param copyType
	 * @return {@link Collection}<{@link PairLocal}>
	 */
	public abstract Collection<PairLocal> findPairsByCopyType(String copyType);

	public abstract Collection<PairLocal> findPairsByDriver(String cimOSName, String driverName, String sequenceName);

	/**
	 * States are varargs here, while updateAllPairsStateInDriverNotInStates takes an explicit
	 * array.
	 */
	public abstract Collection<PairLocal> findPairsByDriverAndNotInStates(DriverLocal driver, String... states);

	public abstract Collection<PairLocal> findPairsByDriverAndNotInStates(String cimOSName, String driverName, String sequenceName, String... state);

	public abstract Collection<PairLocal> findPairsByDriverAndState(String cimOSName, String driverName, String sequenceName, String state);

	/**
	 * findPairsByDriverAndStateNicknameAsKey - gets the pairs using their nickname id as the key and in the state specified
	 * 
	 * @param cimOSName
	 * @param driverName
	 * @param sequenceName
	 * @param state
	 * @return Collection<PairLocal>
	 */
	public abstract Collection<PairLocal> findPairsByDriverAndStateNicknameAsKey(String cimOSName, String driverName, String sequenceName, String state);

	public abstract Collection<PairLocal> findPairsByDriverByInCG(String cimOSName, String driverName, String sequenceName, boolean isInCG);

	public abstract Collection<PairLocal> findPairsByDriverByIsNew(String cimOSName, String driverName, String sequenceName, boolean isNew);
	
	public abstract Collection<PairLocal> findPairsBySequenceByIsNew(String cimOSName, String sequenceName, boolean isNew);

	public abstract Collection<PairLocal> findPairsByDriverNotInCG(String cimOSName, String driverName, String sequenceName);

	public abstract Collection<PairLocal> findPairsBySequence(String cimOSName, String sequenceName);

	public abstract Collection<PairLocal> findPairsBySequenceAndState(String cimOSName, String sequenceName, String state);
	
	public abstract Collection<PairLocal> findPairsBySequenceByInCG(String cimOSName, String sequenceName, boolean isInCG);

	/**
	 * findPairsBySequenceStateAndPendingState - find all the pairs for the given sequence, state and pendingState
	 * 
	 * @param cimOSName - the name of the os
	 * @param sequenceName - the name of the sequence
	 * @param state - the state of the pair
	 * @param pendingState - the pending state of the pair
	 * @return Collection<PairLocal> - all the pairs matching the above criteria
	 */
	public abstract Collection<PairLocal> findPairsBySequenceStateAndPendingState(String cimOSName, String sequenceName, String state, String pendingState);

	/**
	 * Gets pairs by their hardware assigned volumeID
	 * 
	 * @param volumeID
	 *            ID to get pairs for.
	 * @return Collection of {@link PairLocal} objects containing volumeID.
	 */
	public abstract Collection<PairLocal> findPairsByVolumeId(String volumeID);

	/**
	 * Get the cimOSname associated with the passed volumeId(s).
	 * 
	 * @param volumeIDs
	 *            volume IDs to query for.
	 * @return mapping of volumeIDs the {@link ArrayList} of CIM OSName. Volume IDs with no CIM OSName will have no mapping
	 */
	public abstract Map<String, ArrayList<String>> findSessionsByVolumeId(String[] volumeIDs);

	/**
	 * Determines the timestamp of when pairs in a sequence all reached the desired state (consistent or not).
	 * 
	 * @param cimOSName
	 * @param sequenceName
	 * @param isConsistent
	 * @return a timestamp that should be the less recent of the timestamps of the pairs in sequence.
	 */
	public abstract String findSequenceConsistencyTimestamp(String cimOSName, String sequenceName, boolean isConsistent);

	/**
	 * Find the total number of pairs defined in a given sequence and the number that are storageDriverResponsive.
	 * 
	 * @param cimOSName - the name of the os
	 * @param sequenceName - a valid sequence name
	 * @return int[] 0 - total Pairs, 1 - responsivePairs
	 */
	public abstract int[] findSequencePairCounts(String cimOSName, String sequenceName);
	
	public abstract PairStateCount[] findSequencePairStateCount(String cimOSName, String sequenceName);

	/**
	 * Declared to throw CSMDBException, as are deletePair, removePair and both insertPair forms.
	 * The update methods in this interface declare no checked exception.
	 */
	public abstract void deleteAllPairs(String cimOSName) throws CSMDBException;

	public abstract void deletePair(String cimOSName, String sequenceName, String pairID) throws CSMDBException;

	/**
	 * Removes the pair from the repository {@link RepositoryTransaction.AddPairAction}{@link RepositoryTransaction.RemovePairAction}. Do NOT use this method in
	 * your CSM code. Use {@link RepositoryTransaction} to add and remove pairs instead!
	 * 
	 * @param pair
	 *            to be removed from the repository.
	 */
	public abstract void removePairFromObjectModel(PairLocal pair);

	/**
	 * removePair - remove a pair from the database and the cache
	 * 
	 * @param pair - the pair to remove
	 * @throws CSMDBException
	 */
	public abstract void removePair(PairLocal pair, SessionDBCmdHandler db) throws CSMDBException;

	/**
	 * This form takes no SessionDBCmdHandler. RepositoryTransaction.addPair uses the two-argument
	 * form and records an undo action only after that call returns.
	 */
	public abstract void insertPair(PairLocal pair) throws CSMDBException;

	/**
	 * insertPair - insert a pair into the database and Cache
	 * 
	 * @param pair - the pair to add
	 * @param db - database connection
	 * @throws CSMDBException
	 */
	public abstract void insertPair(PairLocal pair, SessionDBCmdHandler db) throws CSMDBException;

	/**
	 * Inserts the pair into the pair repository. {@link RepositoryTransaction.AddPairAction}{@link RepositoryTransaction.RemovePairAction} Do NOT use this method
	 * in your CSM code. Use {@link RepositoryTransaction} to add and remove pairs instead!
	 * 
	 * @param pair
	 *            to add into the repository.
	 */
	public abstract void insertPairIntoObjectModel(PairLocal pair);

	/**
	 * RepositoryTransaction.removePair calls this first. When it returns false, removePair is
	 * never called and no undo action is recorded.
	 */
	public abstract boolean hasPair(PairLocal pair);

	/**
	 * Updates all pairs in a CG as being in a CG
	 * 
	 * @param cimOSName
	 * @param driverName
	 * @param sequenceName
	 */
	public abstract void setAllPairsIsInCG(String cimOSName, String driverName, String sequenceName);

	/**
	 * Updates all pairs in a cg to correctly reflect if a cg exist= or not
	 * 
	 * @param cimOSName - may be null not used in where clause
	 * @param driverName - name of the driver
	 * @param sequenceName - may be null not used in where clause
	 * @param isInCG - boolean value
	 */
	public abstract void updateAllPairsInCGByDriver(String cimOSName, String driverName, String sequenceName, boolean isInCG);

	/**
	 * The timestamp here is a Date, whereas several updateAllPairsStateInDriver overloads take it
	 * as a String.
	 */
	public abstract void updateAllPairsInDriverAfterCmd(String cimOSName, String driverName, String sequenceName, String state, String pendState, String[] volumeIDs, Date timestamp, String commandName);

	/**
	 * Updates all pairs for the given driver to the specified state
	 * 
	 * @param driverName to get all the pairs for
	 * @param state that you want to set for all the pairs
	 */

	public abstract void updateAllPairsStateInDriver(String cimOSName, String driverName, String sequenceName, boolean isNew, boolean isShadowing, String state, CmdResult cmdResult, boolean inCG);

	/**
	 * Updates all pairs on a given driver to the state specified and the consistent is set to isConstitent
	 */
	public abstract void updateAllPairsStateInDriver(String cimOSName, String driverName, String sequenceName, String state, boolean isNew, boolean consistent, boolean isShadowing, String timestamp);

	/**
	 * Updates all pairs on a given driver to the state specified but which pairs are to be updating is controlled by the isShadowing parameter
	 */
	public abstract void updateAllPairsStateInDriver(String cimOSName, String driverName, String sequenceName, String state, boolean isShadowing, boolean isNew, String timestamp);

	/**
	 * Updates all pairs for the given driver to the specified state and pending state
	 * 
	 * @param driverName to get all the pairs for
	 * @param state that you want to set for all the pairs
	 * @param pendingState that you want to set for all the pairs
	 */

	public abstract void updateAllPairsStateInDriver(String cimOSName, String driverName, String sequenceName, String state, String pendingState);

	/**
	 * Selects the driver by a DriverControl rather than by OS, driver and sequence names.
	 * notInStates is a plain array.
	 */
	public abstract void updateAllPairsStateInDriverNotInStates(DriverControl driver, String[] notInStates, String stateToPendOn, String methodName, String[] logtext, Date timestamp);

	/**
	 * Same selection as above, but the state argument is named as an acknowledged pending state.
	 */
	public abstract void updateAllPairsStateInDriverNotInStatesAndClearPendingState(DriverControl driver, String[] notInStates, String ackPendingState, String methodName, String[] logText, Date tstamp);
	
	/**
	 * updateAllPairsStateInDriverNotInStates - updates the requested state for pairs in the driver not in the requested notInStates
	 * 
	 * @param driver - the driver to update
	 * @param notInStates - a list of state to ignore
	 * @param state - the state to set the pair to
	 */
	public abstract void updateAllPairsStateInDriverNotInStates(DriverControl driver, String[] notInStates, String state, boolean timestamp);

	/**
	 * Updates all pairs for the given sequence to the specified state
	 * 
	 * @param cimOSName CIM OS name of the sequence to update.
	 * @param sequenceName name of the sequence to update.
	 * @param state that you want to set for all the pairs
	 */
	
	public abstract void updateAllPairsStateInSequence(String cimOSName, String sequenceName, String state, boolean ignoreOldState,CmdResult cmdResult);
	
	/**
	 * Updates all pairs for the given sequence to the specified state
	 * 
	 * @param cimOSName - the name of the os for this sequence
	 * @param sequenceName - the name of the sequence
	 * @param state that you want to set for all the pairs
	 */
	public abstract void updateAllPairsStateInSequence(String cimOSName, String sequenceName, String state);
	
	/**
	 * updateAllPairStates() - Updates states and consistent fields for all pairs on a CG based on constraints
	 * 
	 * @param remoteOsName - the name of the os
	 * @param remoteDriverName - the driver
	 * @param whereIsLast - the value me are looking for in whereLast field of the CG
	 * @param state - the state we set the pair too if where is last matches
	 * @param pendingState - The pending state we next the pair to if where is last matches
	 * @param location - The location ids
	 * @param timestamp - the timestamp that the status was set
	 * @param stateToBeOn - the state that we expected the pair to be on in the case of a cg failover
	 */
	public abstract void updateAllPairStates(String remoteOsName, String remoteDriverName, boolean whereIsLast,
	 		String state, String pendingState, String[] location,
	 		Date timestamp, String stateToBeOn, boolean isCGPlaceHolder, boolean justThisBoolean, boolean fmValue, boolean isTarget);
	
	/**
	 * updateAllPairStatesInCG - update the states of all the pairs,record and therefore are in the Cg
	 * 
	 * @param osName - the os name associated to the driver passed in
	 * @param driverName - the driver to find the pairs in
	 * @param whereIsLast - the value of whereIsLast when updating the pairs
	 * @param state - the state to set the pairs too
	 * @param pendingState - the pending state to ste the pairs too
	 * @param location - the location ids for this driver
	 * @param timestamp -  the time stamp to set
	 * @param isCGPlaceHolder - the isCGPlaceHolder value you pairs must match to update
	 * @param justThisDriver - the justThisDriver value
	 * @param failOverMode - the currently failOverMode
	 */
	public abstract void updateAllPairStatesInCG(String osName, String driverName, boolean whereIsLast,
	 		String state, String pendingState, String[] location, 
	 		Date timestamp, String stateToBeOn, boolean isCGPlaceHolder, boolean justThisDriver, boolean failOverMode, boolean isTarget);

	/**
	 * updateAllPairStatesInDriver - update all the pairs in the specified driver and sequence
	 * 
	 * @param osName - the name of the os
	 * @param driverName - the active driver for the sequence
	 * @param sequenceName - the sequence to update
	 * @param state - the state to set
	 * @param pendingStates - the current pending states (or null)
	 * @param timeStamp - the timestamp to be set on the record
	 * @param ackPendingState - The state we set the pending state to if a pending state exist
	 */
	public abstract void updateAllPairStatesInDriver(String osName, String driverName, String sequenceName,
			String state, String[] pendingStates, Date timeStamp, String ackPendingState);

	/**
	 * Updates the information in the {@link PairLocal} about the consistency status of the pair
	 * 
	 * @param pair
	 *            to update.
	 * @param isConsistent
	 *            true if the pair is 'Consistent' else false
	 */
	public abstract void updatePairConsistency(PairLocal pair, boolean isConsistent, boolean verifyFlash, boolean mustBeTrue);
	
	

	/**
	 * The physical pair ID comes before isNew, and copysetID is last.
	 */
	public abstract void updatePairInfoByDriver(String cimOSName, String driverName,  String sequenceName, String physicalPairID, boolean isNew, boolean isInCG, CmdResult result, String copysetID);

	public abstract void updatePairInfoByDriver(String cimOSName, String driverName, String sequenceName, boolean isShadowing, String pairID);

	/**
	 * 
	 * @param cimOSName
	 * @param driverName
	 * @param sequenceName
	 * @param state
	 * @param isNew
	 * @param pendingState
	 * @param fmFlag
	 * @param isConsistent
	 * @param isInCG
	 * @param physicalPairID
	 */
	public abstract void updatePairInformation(String cimOSName, String driverName, String sequenceName, String state, boolean isNew, String pendingState, boolean fmFlag, boolean isConsistent, boolean isInCG, String physicalPairID);

	/**
	 * inState follows state, and both are Strings. Swapping them still compiles, so the argument
	 * order must be checked by eye.
	 */
	public abstract void updatePairInformation(String cimOSName, String driverName, String sequenceName, String state, String inState, boolean isNew, String pendingState, boolean fmFlag, boolean isConsistent, boolean isInCG, String physicalPairID);

	public abstract void updatePairInState(String cimOSName, String driverName, String sequenceName, String state,
			boolean isNew, String pendingState, boolean isShadowing, boolean isConsistent, boolean isInCG,
			CmdResult lastCmdExecuted, String physicalPairID);
	
	/**
	 * Takes state before isNew. The overloads at 472 and 476 take isNew before state.
	 */
	public abstract void updatePairInfoByDriver(String cimOSName, String driverName, String sequenceName, String state,
			boolean isNew, String pendingState, boolean isShadowing, boolean isConsistent, boolean isInCG,
			CmdResult lastCmdExecuted, boolean fmEnabled, String pairID);
	
	/**
	 * updatePairInfoByDriver - Same as the call above but now passing in isMultiTarget
	 * 
	 * @param cimOSName
	 * @param driverName
	 * @param sequenceName
	 * @param state
	 * @param isNew
	 * @param pendingState
	 * @param isShadowing
	 * @param isConsistent
	 * @param isInCG
	 * @param lastCmdExecuted
	 * @param fmEnabled
	 * @param copysetID
	 * @param isMultiTarget
	 */
	public abstract void updatePairInfoByDriver(String cimOSName, String driverName, String sequenceName, 
			String state, boolean isNew, String pendingState, boolean isShadowing, boolean isConsistent, boolean isInCG,
			CmdResult lastCmdExecuted, boolean fmEnabled, String copysetID, boolean isMultiTarget);
	
	
	/**
	 * Ten arguments with isNew before state. The overload at 482 also has ten arguments but takes
	 * state before isNew. Swapping the first two values therefore compiles and selects 482, which
	 * reads the third and fourth booleans as verifyFlash and mustBeTrue instead of isConsistent
	 * and isInCG.
	 */
	public abstract void updatePairInfoByDriver(String cimOSName, String driverName, String sequenceName, 
			boolean isNew, String state, boolean isShadowing, boolean isConsistent, boolean isInCG,
			CmdResult lastCmdExecuted, String phyicalPairID);

	/**
	 * Same order as 472, with fmEnabled added before the physical pair ID.
	 */
	public abstract void updatePairInfoByDriver(String cimOSName, String driverName, String sequenceName, 
			boolean isNew, String state, boolean isShadowing, boolean isConsistent, boolean isInCG,
			CmdResult lastCmdExecuted, boolean fmEnabled, String physicalPairID);

	/**
	 * The only overload here without a state. The pair ID precedes fmFlag and consistent.
	 */
	public abstract void updatePairInfoByDriver(String cimOSName, String driverName, String sequenceName, CmdResult cmdResults, String pairID, boolean fmFlag, boolean consistent);

	/**
	 * Note the order state, isNew. Compare the warning at 472.
	 */
	public abstract void updatePairInfoByDriver(String cimOSName, String driverName, String sequenceName, String state, boolean isNew, boolean isShadowing, boolean verifyFlash, boolean mustBeTrue, CmdResult lastCmdExecuted, String physicalPairID);

	/**
	 * updatePairInfoByDriver
	 * 
	 * @param cimOSName
	 * @param driverName
	 * @param sequenceName
	 * @param state
	 * @param isNew
	 * @param isShadowing
	 * @param lastCmdExecuted
	 * @param fmFlag
	 * @param pairID
	 */
	public abstract void updatePairInfoByDriver(String cimOSName, String driverName,  String sequenceName, String state, boolean isNew, boolean isShadowing,
			CmdResult lastCmdExecuted, boolean fmFlag, String pairID);
	
	/**
	 * If the pair is in any of the possible inStates then update the pair else do not update the pair
	 * 
	 * @param cimOSName
	 * @param driverName
	 * @param sequenceName
	 * @param state
	 * @param isNew
	 * @param lastCmdExecuted
	 * @param physicalPairID
	 * @param inStates
	 */
	public abstract void updatePairsInStatesByDriver(String cimOSName, String driverName, String sequenceName,
			String state, boolean isNew, CmdResult lastCmdExecuted, String physicalPairID, ArrayList<String> inStates);
	

	/**
	 * If the pair is in the inState then update the next state to state specified else do not update the pair
	 * 
	 * @param cimOSName
	 * @param driverName
	 * @param sequenceName
	 * @param state
	 * @param isNew
	 * @param verifyFlash
	 * @param lastCmdExecuted
	 */
	public abstract void updatePairsInStatesByDriver(String cimOSName, String driverName, String sequenceName, String state, boolean isNew, boolean verifyFlash, CmdResult lastCmdExecuted, String pairID, ArrayList<String> inStates);

	
	/**
	 * The shortest overload: state, isNew, the result and the physical pair ID only.
	 */
	public abstract void updatePairInfoByDriver(String cimOSName, String driverName, String sequenceName, String state, boolean isNew, CmdResult lastCmdExecuted, String physicalPairID);
	
	/**
	 * updatePairInfoByDriverNotInState - this will update a pair if the pair's inState does not match state and the notInState
	 *  
	 * @param cimOSName - the name of the os
	 * @param driverName - the name of the driver
	 * @param sequenceName - the sequence name
	 * @param state - the state of the pair
	 * @param notInState - the sate to ignore pairs in
	 * @param isNew - boolean
	 * @param lastCmdExecuted - the last cimCmd results
	 * @param physicalPairID 
	 */
	public abstract void updatePairInfoByDriverNotInState(String cimOSName, String driverName, String sequenceName, String state, String notInState, boolean isNew, CmdResult lastCmdExecuted, String physicalPairID);

	
	/**
	 * @param timeStamp - the time stamp will be set to what is passed in
	 */
	public abstract void updatePairInfoByDriver(String cimOSName, String driverName, String sequenceName, 
			String state, String pendingState, int responsiveState, String timeStamp, 
			int invalidationReason, int copyMode, CmdResult cimCmdResults);
	
	/**
	 * If the pair is in a CG then update it else do not update the pair
	 *
	 * @param cimOSName - the name of the os
	 * @param driverName - the name of the driver
	 * @param sequenceName - the sequence name
	 * @param isNew - boolean
	 * @param verifyflash - the verify flash state to set
	 * @param lastCmdExecuted - the last cimCmd results
	 * @param physicalPairID - the pair 
	 */
	public abstract void updatePairInfoByDriverIfInCG(String cimOSName, String driverName, String sequenceName, boolean isNew, boolean verifyflash, CmdResult lastCmdExecuted, String physicalPairID);

	/**
	 * This method defines all fields that should NOT be null. This will force the controlling code to always supply all the needed fields.
	 * 
	 * @param pair The {@link PairLocal} object to save.  This object shall not be null.
	 * @param state The pair state to store in the database.  This parameter shall not be null.
	 * @param isNew The value to insert for the isNew column in the database.  This parameter shall not be null.
	 * @param pendingState The pending state of the pair that we will store in the database.  This parameter shall not be null.
	 * @param isShadowing The shadowing value that will be set in the database.  This parameter shall not be null.
	 * @param isConsistent The consistency value to store in the database.  This parameter shall not be null.
	 * @param isInCG The cg value to store in the database.  This parameter shall not be null.
	 */
	public abstract void updatePairInformation(PairLocal pair, String state, boolean isNew, String pendingState, boolean isShadowing, boolean isConsistent, boolean isInCG);

	/**
	 * isNew comes before pendingState. The overload at 585 reverses that and adds sequenceName.
	 */
	public abstract void updatePairInformation(PairLocal pair, String state, boolean isNew, String pendingState, boolean isShadowing, boolean isConsistent, CmdResult lastCmdResult);

	/**
	 * Takes neither isNew nor a command result.
	 */
	public abstract void updatePairInformation(PairLocal pair,
			String state, String pendingState, boolean isShadowing, boolean isConsistent);

	public abstract void updatePairInformation(PairLocal pair, String state, String pendingState, boolean isNew, String sequenceName, boolean isShadowing, boolean isConsistent, CmdResult lastCmdResult);
	
	/**
	 * 
	 * @param pair
	 * @param state
	 * @param pendingState
	 * @param isNew
	 * @param sequenceName
	 * @param isShadowing
	 * @param isConsistent
	 * @param lastCmdResult
	 * @param srcOsType
	 * @param isFMEnabled
	 * @param isInCG
	 */
	public abstract void updatePairInformation(PairLocal pair, String state, String pendingState, 
			boolean isNew, String sequenceName, boolean isShadowing, boolean isConsistent, CmdResult lastCmdResult,
			int srcOsType, boolean isFMEnabled, boolean isInCG);
	
	
	/**
	 * Updates the consistency value of the given pair.
	 * 
	 * @param pair the pair to change.
	 * @param cimOSName The CIM OS name of the pair.
	 * @param isConsistent The new consistent value.
	 */
	public abstract void updatePairConsistency(PairLocal pair, String cimOSName, boolean isConsistent);

	/**
	 * Update verifyFlash for the pair.
	 * 
	 * @param cimOSName
	 * @param driverName
	 * @param sequenceName
	 * @param isShadowing
	 * @param verifyFlash
	 * @param isNew
	 * @param pairID
	 */
	public abstract void updatePairConsistency(String cimOSName, String driverName, String sequenceName, boolean isShadowing, boolean verifyFlash, boolean isNew, String pairID);

	/**
	 * updatePairIsInCG - Given a pair object update the pair to be/not to be in a CG
	 * 
	 * @param pair - the Pair to mark as in/not in a cg
	 * @param isInCG - boolean
	 */
	public abstract void updatePairIsInCG(PairLocal pair, boolean isInCG);

	/**
	 * mark a pair as shadowing or not shadowing
	 * 
	 * @param cimOSName
	 * @param driverName
	 * @param sequenceName
	 * @param isShadowing
	 */
	public abstract void updatePairIsShadowing(String cimOSName, String driverName, String sequenceName, boolean isShadowing);

	/**
	 * Mark the pair as shadowing or the true/false
	 * 
	 * @param cimOSName
	 * @param driverName
	 * @param isShadowing
	 * @param pairID
	 */
	public abstract void updatePairIsShadowingByDriver(String cimOSName, String driverName, boolean isShadowing, String pairID);

	public abstract void updatePairLastResult(PairLocal pair);

	public abstract void updatePairLastResults(String cimOSName, String driverName, CmdResult cimCmdResult);

	public abstract void updatePairLastResults(String cimOSName, String driverName, CmdResult cimCmdResult, boolean isShadowing);

	public abstract void updatePairLastResultsByDriver(String cimOSName, String driverName, CmdResult cimCmdResult, String pairID);

	public abstract void updatePairPendingState(PairLocal pair);

	public abstract void updatePairPendStateByDriverPairNotDefined(String cimOSName, String driverName, String pairID, String pendingState);

	public abstract void updatePairState(PairLocal pair, String stateName);

	public abstract void updatePairStateAndConsistency(PairLocal pair, String stateName, boolean isConsistent);

	/**
	 * The timestamp is passed as a String.
	 */
	public abstract void updatePairStateAndConsistency(PairLocal pair, String stateName, boolean isConsistent, String timestamp);

	public abstract void updatePairStateConsistencyAndShadowing(PairLocal pair, String state, boolean isConsistent, boolean isShadowing);

	/**
	 * isNew comes before state, as in the consistency variant below.
	 */
	public abstract void updatePairStatesInDriver(String cimOSName, String driverName, String sequenceName, boolean isNew, String state);

	/**
	 * Updates the desired pair state fields.
	 * 
	 * @param cimOSName The CIM OS name of the pair.
	 * @param driverName The driver of the pair.
	 * @param sequenceName The sequence that this pair belongs too.
	 * @param isNew The isNew state value to set.
	 * @param state The state value to set on the pair.
	 * @param isConsistent The new consistent value to set on the pair.
	 */
	public abstract void updatePairStatesAndConsistencyInDriver(String cimOSName, String driverName, String sequenceName, boolean isNew, String state, boolean isConsistent);

	/**
	 * Declared without abstract. In an interface that changes nothing, and implementations must
	 * still provide it.
	 */
	public void updateOutOfSyncCountsForPairs(Map<PairLocal, Relationship<?, ?>> relationships);

	public abstract void clearOutOfSyncCountsForPairs(Collection<PairLocal> pairs);

	/**
	 * One copyMode value is applied to the whole collection.
	 */
	public abstract void addCopyModeToPairs(Collection<PairLocal> pairList, int copyMode);
	
	public abstract void changeDriverName(String cimOSName, String driverName, String sequenceName, String newActiveDriver);

	/**
	 * Takes the active driver but no sequence name, unlike the other driver counts.
	 */
	public abstract int findNumPairsByShadowingInCg(String cimOSName, String activeDriver, boolean isShadowing, boolean isCG);
	
	/**
	 * Takes the same arguments as findNumPairsInDriverByShadowing but returns a boolean.
	 */
	public abstract boolean hasPairsInDriverByShadowing(String cimOSname, String driver, String sequenceName, boolean shadowing);
	/**
	 * updatePairCheckForMultiTargetFailover - updates the pairs check for multi target failover flag.
	 * @param pair the pair to be checked.
	 * @param chkForMultiTargetFailoverMode representing new  check for multi target failover flag state.
	 * Can be true or false.
	 */	
	public abstract void updatePairCheckForMultiTargetFailover(PairLocal pair, boolean chkForMultiTargetFailoverMode);
	

}
