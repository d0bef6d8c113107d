package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryMirrorResult;
import com.ibm.csm.common.hw.results.xiv.XIVQuerySnapGroupResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryVolumeResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.hw.xiv.XIVElementCreator;
import com.ibm.csm.server.hw.xiv.XIVManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.CGMirrorStateCheck;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.VolumeMirrorStateCheck;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.replication.hw.xiv.XIVClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class XIVRemoteCopyDriver extends XIVBaseDriver implements MMInterface {
	/**
	 * A helper function to format the target volumes and retry mirror creation
	 * Given the set of pairs, this will check for pairs whose retcode indicates
	 * the slave volume needs to be formatted. If there are some, then a format
	 * is sent and returned results are processed. If some were successful, then
	 * CSM re-attempts to create the mirrors for the given pairs.
	 * 
	 * @param pairs
	 * @param timestamp
	 * @throws ControlException
	 */
	protected void formatTargetVolumesAndRetryMirrorCreation(Collection<PairExtended> pairs, Date timestamp) throws ControlException {
		final String METHOD = "formatTargetVolumesAndRetryMirrorCreation";
		Log.entry(this, METHOD);
		
		// Find which pairs have the particular return code value
		Collection<PairExtended> pairsToFormat = new ArrayList<PairExtended>();
		for(PairExtended pEx : pairs) {
			// Only pairs whose last hardware return code is exactly SLAVE_VOLUME_NOT_FORMATTED are
			// formatted. All other pairs are left untouched.
			if("SLAVE_VOLUME_NOT_FORMATTED".equals(pEx.getHWReturnCode())) {
				Log.debug(this, METHOD, "Pair " + pEx.getSourceNickname() + " -> " + pEx.getTargetNickname() + " needs to be formatted");
				pairsToFormat.add(pEx);
			}
		}
		
		// Formatting is only permitted if the pairsToFormat is populated.
		if(!pairsToFormat.isEmpty()) {
			// Unlock the secondary volumes, then format them, and then reattempt activation.
			unlockSecondaryVolumes(pairsToFormat, timestamp);
			hwFormatTargetVolumes(pairsToFormat, timestamp);
			
			Collection<PairExtended> reestablishPairs = new ArrayList<PairExtended>();
			Collection<PairExtended> removeSnapshotPairs = new ArrayList<PairExtended>();
			for(PairExtended pEx : pairsToFormat) {
				// hwFormatTargetVolumes sets IWNR2515I on each pair whose format succeeded.
				if(pEx.isNewMsgIDSuccess()) {
					reestablishPairs.add(pEx);
				} else if("VOLUME_HAS_SNAPSHOTS".equals(pEx.getHWReturnCode())) {
					PairCollections.setHardwareErrorMessageOnPair(pEx, "VOLUME_HAS_SNAPSHOTS", timestamp);
					removeSnapshotPairs.add(pEx);
				}
			}
			if(!removeSnapshotPairs.isEmpty()) {
				Log.debug(this, METHOD, "Removing snapshots at target");
				// We have some volumes that couldn't be formatted because they have snapshots
				// In this case, let's delete the snapshots and then reformat them.
				// CSM can delete them because they're mirroring related. 
				hwDeleteMirroringSnapshotsAtTarget(removeSnapshotPairs, timestamp);
				Collection<PairExtended> pairsToReformat = new ArrayList<PairExtended>();
				for(PairExtended pEx : removeSnapshotPairs) {
					// hwDeleteMirroringSnapshots sets IWNR2516I on each pair whose snapshot delete
					// succeeded. Only those pairs are formatted again.
					if(pEx.isNewMsgIDSuccess()) {
						pairsToReformat.add(pEx);
					}
				}
				if(!pairsToReformat.isEmpty()) {
					Log.debug(this, METHOD, "Reformatting the targets now that snapshots have been removed");
					hwFormatTargetVolumes(pairsToReformat, timestamp);
					for(PairExtended pEx : pairsToReformat) {
						// A successful reformat sets IWNR2515I, which adds the pair to the set
						// that triggers mirror re-creation.
						if(pEx.isNewMsgIDSuccess()) {
							reestablishPairs.add(pEx);
						}
					}
				}
			}
			
			// Mirror creation is retried only when at least one format succeeded, either the first
			// time or after snapshot removal.
			if(!reestablishPairs.isEmpty()) {
				// At least one of the pairs has presumably been formatted. Let's create the mirrors again. 
				createVolumeMirrors(pairs, timestamp);
			}
		}
		Log.exit(this, METHOD);
	}

	/**
	 * A thin wrapper around the deleteMirroringSnapshots function, enforcing the source/target
	 * 
	 * @param pairs
	 * @param timestamp
	 * @return true if all delete operations are successful.
	 */
	protected boolean hwDeleteMirroringSnapshotsAtTarget(Collection<PairExtended> pairs, Date timestamp) {
		return hwDeleteMirroringSnapshots(pairs, timestamp, false);
	}
	
	protected boolean hwDeleteMirroringSnapshotsAtSource(Collection<PairExtended> pairs, Date timestamp) {
		return hwDeleteMirroringSnapshots(pairs, timestamp, true);
	}
	
	/**
	 * <p>Deletes any mirroring snapshots of the volumes of the specified pairs.
	 * It queries the volumes in the pool and removes those mirroring snapshots
	 * whose master volume belongs to one of the pairs.</p>
	 * 
	 * <p>This is a helper function to help when resolving issues during mirror
	 * deactivation/deletion operations. This is an internal function and should
	 * be called carefully to make sure the pairs array contents match the 
	 * source string.</p>
	 * 
	 * <p>Only applicable on mirroring snapshots (last-replicated, most-recent,
	 * last-consistent). Does not remove other snapshots which may be in the pool.</p>
	 * 
	 * @param pairs - The list of pairs from which snapshots should be removed.
	 * @param timestamp - Current date/time for when this operation is being started
	 * @param source - Boolean indicator to query from source, pass false to query from target
	 * @return - true if all delete operations successful, false if any failed.
	 */
	private boolean hwDeleteMirroringSnapshots(Collection<PairExtended> pairs, Date timestamp, boolean source) {
		final String METHOD = "hwDeleteMirroringSnapshots";
		Log.entry(this, METHOD, source, pairs);
		
		IXIVHardwareClient client = (source) ? getPrimaryHWClient() : getSecondaryHWClient();
		String poolName = (source) ? getPrimaryPool().getNickname() : getSecondaryPool().getNickname();
		boolean direction = getSequenceDirection();
		XIVConsistencyGroup group = source ? getPrimaryConsistencyGroup() : getSecondaryConsistencyGroup();
		// The serial is taken from the consistency group on the queried side. It is used both to
		// find the hardware client for productID and to build the master volume element.
		String serial = (group != null) ? group.getSystemName() : "";
		
		// Fetch the volume list
		XIVQueryVolumeResult queryResult = client.queryVolumesByPool(poolName);
		// If the volume query fails, no pair is updated and the method returns false.
		if(!queryResult.isSuccessful()) {
			Log.exit(this, METHOD, "Failed to query for volumes in pool " + poolName + ". Failed with: " + queryResult);
			return false;
		}
		boolean deletedSuccessfully = true;
		
		// Now loop through the pairs to create a map, where the key is the volume ID on the queried side and map to the
		// corresponding pair. This way we only remove snapshots for places where they are expected.
		Map<String, PairExtended> mapByVolumeID = new LinkedHashMap<String, PairExtended>(pairs.size());
		for(PairExtended pEx : pairs) {
			if(direction) {
				String volumeID = source ? pEx.getSourceID() : pEx.getTargetID();
				mapByVolumeID.put(volumeID, pEx);
			} else {
				String volumeID = source ? pEx.getTargetID() : pEx.getSourceID();
				mapByVolumeID.put(volumeID,  pEx);
			}
		}
		
		// Create a new map, where the key is to be the snapshot name and the value is the corresponding PairExtended
		// This will be used for reporting, as well as for deleting the snapshots.
		Map<String, PairExtended> snapshotsToRemove = new LinkedHashMap<String, PairExtended>();
		for(XIVVolume volume : queryResult.getVolumes()) {
			if(isMirroringSnapshot(volume)) {
				String productID = null;
				// This lookup runs once per mirroring snapshot. Any failure is only logged, and
				// productID stays null for building the element.
				try {
					XIVManager xmgr = CSM.getXivHwMgr();
					IXIVHardwareClient xhwclient = xmgr.findXIVHardwareClient(serial);
					XIVClient xivClient = xhwclient.getXivClient();
					productID = xivClient.getProductID();
				} catch(Exception e) {
					Log.exception(this, "XIVHardwareClient", e);
				}
				// Build the element of the snapshot's master volume and check if its ID matches
				// one of the pair volume IDs. If so, then this snapshot should be deleted.
				Element masterVolumeElement = XIVElementCreator.createXIVVolumeElementForMaster(volume, serial, productID);
				// Only snapshots whose master element ID matches a key in mapByVolumeID are
				// queued, so other mirroring snapshots in the same pool are left in place. The
				// serial and productID feed into this ID, so they must match how the pair IDs were
				// built.
				PairExtended pEx = mapByVolumeID.get(masterVolumeElement.getElementID());
				if(pEx != null) {
					// This is an appropriate snapshot for us to remove. Add to the snapshotsToRemove map.
					snapshotsToRemove.put(volume.getName(), pEx);
				}
			}
		}
		if(!snapshotsToRemove.isEmpty()) {
			CommandResult deleteSnapshotResult = client.deleteSnapshot(snapshotsToRemove.keySet());
			Log.debug(this, METHOD, "Results from deleting snapshots: " + deleteSnapshotResult);
			// A failed overall delete makes the method return false, but each pair still gets its
			// own per-snapshot result below. If no matching snapshots are found, the method
			// returns true.
			if(!deleteSnapshotResult.isSuccessful()) {
				deletedSuccessfully = false;
			}
			int i = 0;
			for(Map.Entry<String, PairExtended> entry : snapshotsToRemove.entrySet()) {
				// Results are read by position, so the i-th result must belong to the i-th entry.
				// That holds only because snapshotsToRemove is a LinkedHashMap: keySet, passed to
				// deleteSnapshot, and entrySet iterate in the same insertion order.
				CommandResult pairResult = deleteSnapshotResult.getTheResults()[i];
				if(pairResult.isSuccessful()) {
					entry.getValue().setNewMsgID("IWNR2516I", timestamp);
				} else {
					PairCollections.setHardwareErrorMessageOnPair(entry.getValue(), pairResult.getStringReturnCode(), timestamp);
				}
				i++;
			}
		}
		
		Log.exit(this, METHOD, deletedSuccessfully);
		return deletedSuccessfully;
	}
	
	/**
	 * A simple wrapper around isMirroringName for determining if the
	 * passed volume is a mirroring related volume
	 * 
	 * @param volume - XIVVolume to check for mirroring related name, or null
	 * @return <code>true</code> if it is an XIVVolume and the name corresponds to 
	 * a mirroring related name.
	 */
	protected boolean isMirroringSnapshot(XIVVolume volume) {
		// A null volume is not treated as a mirroring snapshot.
		if(volume == null) {
			return false;
		}
		return isMirroringName(volume.getName());
	}
	
	/**
	 * Simple method to check if the snapshot name starts with one of
	 * the mirroring snapshot name prefixes
	 * 
	 * @param name - Name to check
	 * @return <code>true</code> if it matches one of the mirroring related names
	 */
	protected boolean isMirroringName(String name) {
		// A null name never matches a mirroring prefix.
		if(name == null) {
			return false;
		}
		// Matching is a case-sensitive prefix check. For example, "most-recent-7" matches, but
		// "Most-Recent" does not.
		return	name.startsWith("last-replicated") ||
				name.startsWith("most-recent") ||
				name.startsWith("last-consistent");
	}
	
	/**
	 * <p>This method determines (via XIV query of snapgroups) which
	 * snapgroups are created in the consistency group provided and proceeds to remove
	 * them. It returns the failed removals. </p>
	 * 
	 * <p>The caller should be forewarned that only snapgroups matching the standard Mirroring
	 * snapshot names are passed.</p>
	 * 
	 * <p>A failure because the snapgroup name is not found is not counted as an error.
	 * Processing continues after a failure.</p>
	 * 
	 * @param client - The hardware client to be used
	 * @param cg - Consistency Group
	 * @return CmdResult array containing the failures, or an empty array
	 */
	@SuppressWarnings("unused")
	protected CmdResult[] deleteMirroringSnapGroups(IXIVHardwareClient client, XIVConsistencyGroup cg) {
		String METHOD="deleteMirroringSnapGroups";
		Log.entry(this, METHOD);
		List<CmdResult> r = new ArrayList<CmdResult>();
		
		// Query the snapgroups
		XIVQuerySnapGroupResult xivQuerySnapGroupResult = client.querySnapGroups(cg);
		Collection<XIVSnapGroup> snapGroups = xivQuerySnapGroupResult.getSnapGroups();
		
		for(XIVSnapGroup snapGroup : snapGroups) {
			if(isMirroringName(snapGroup.getName())) {

				CommandResult cmdResult = client.deleteSnapGroup(snapGroup);
				
				if(!cmdResult.isSuccessful()){
					if (!( "SNAPSHOT_GROUP_BAD_NAME".equals(cmdResult.getStringReturnCode()) )) {
						// Only counting this as an error if it's not the "Snapshot name not found" case
						Log.debug(this, METHOD, "Deleting Snapgroup in Consistency Group failed");
						r.add(cmdResult);
						// A failure on one snapgroup marks every pair in the CG with its return
						// code, not only the pairs tied to that snapgroup.
						Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(getPairsInDriver());
						PairCollections.setHardwareErrorMessageOnPairs(pairsInCG, cmdResult.getStringReturnCode(), new Date());
					}
				}
			}
		}
		// Returns an empty array when every deletion succeeded or failed only with
		// SNAPSHOT_GROUP_BAD_NAME.
		return r.toArray(new CmdResult[r.size()]);
	}

	/**
	 * Helper method to format target volumes in the specified set of pairs.
	 * Checks that the configuration allows formatting of target volumes. If it does not,
	 * or there are no pairs, then exit. Otherwise format and set the newMsgID or the
	 * hardware error on each PairExtended according to its result. 
	 * 
	 * @param pairs
	 */
	protected void hwFormatTargetVolumes(Collection<PairExtended> pairs, Date timestamp) {
		final String METHOD = "hwFormatTargetVolumes";
		Log.entry(this, METHOD, pairs);
		// The policy is checked first. When it forbids formatting, no pair message is changed,
		// even for a non-empty collection.
		if(!isFormatTargetVolumeAllowed()) {
			Log.exit(this, METHOD, "Current policy indicates target volumes should not be formatted");
			return;
		}
		if(pairs.isEmpty()) {
			Log.exit(this, METHOD, "No pairs to format");
			return;
		}
		
		IXIVHardwareClient client = getSecondaryHWClient();
		boolean direction = this.getSequenceDirection();
		// The volumes are taken from the side opposite the direction flag, which is the side the
		// secondary client addresses. With direction true the target names are formatted; with
		// direction false the source names are.
		Collection<String> volumeNames = PairCollections.getVolumeNames(pairs, !direction);
		
		CommandResult result = client.formatVolumes(volumeNames);
		Log.debug(this, METHOD, "Result from formatting volumes: " + result);
		int i = 0;
		for(PairExtended pEx : pairs) {
			// Results are matched to pairs by position. The i-th result must belong to the i-th
			// pair, so volumeNames has to follow the iteration order of pairs.
			CommandResult pairResult = result.getTheResults()[i];
			if(pairResult.isSuccessful()) {
				// We successfully formatted the volume, so indicate this on the follow-on activate
				// The newMsgID on the activate result will then ensure that the activate is re-attempted.
				pEx.setNewMsgID("IWNR2515I", timestamp);
			} else {
				// We had a failure in one of the pairs.
				PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
			}
			i++;
		}
		Log.exit(this, METHOD);
	}
	
	/**
	 * <p>This method will retrieve the property from config manager by the key:
	 * </p>
	 * <code>xiv.remotecopy.formatTargetVolumes</code>
	 * <p>The default value will be true.</p>
	 * @return
	 */
	protected boolean isFormatTargetVolumeAllowed() {
		// If the property is not set, formatting is allowed.
		return CSMConfiguration.forceGet("xiv.remotecopy.formatTargetVolumes", true);
	}

	/**
	 * This function is designed to accept an arraylist of pairs to check, deactivate the mirror,
	 * update the PairExtendeds and their associated DB records.
	 * 
	 * @param pairs
	 */
	protected void suspendPairs(Collection<PairExtended> pairs, Date timestamp) {
		final String METHOD="suspendPairs";
		Log.entry(this, METHOD);
		if(pairs.isEmpty()) {
			Log.exit(this, METHOD, "No pairs to suspend.");
			return;
		}
		
		// Deactivation runs before the DB update so that the records store the post-deactivation
		// pair state.
		deactivateVolumeMirrors(pairs, timestamp);
		updatePairsInDB(pairs);
		Log.exit(this, METHOD);
	}
	
	/**
	 * Uses the primary XIV hardware client and if the primary consistency group
	 * exists, then retrieves the CG mirror
	 * 
	 * @return {@link XIVMirror}
	 * @throws ControlException
	 */
	public XIVMirror getPrimaryCGMirrorStatus() throws ControlException {
		return _getCGMirrorStatus(true);
	}

	/**
	 * Uses the secondary XIV hardware client and if the secondary consistency group
	 * exists, then retrieves the CG mirror
	 * 
	 * @return {@link XIVMirror}
	 * @throws ControlException
	 */
	public XIVMirror getSecondaryCGMirrorStatus() throws ControlException {
		return _getCGMirrorStatus(false);
	}
	
	/**
	 * This method queries for the mirror status
	 * of the specified consistency group.
	 * 
	 * @param isPrimary - <code>true</code> to get the status on the primary CG, or <code>false</code> to get the secondary CG status.
	 * @return The {@link XIVMirror} matching the CG's status
	 * @throws ControlException 
	 */
	private XIVMirror _getCGMirrorStatus(boolean isPrimary) throws ControlException {
		final String METHOD = "_getCGMirrorStatus";
		
		// Retrieve the consistency group based on indication of primary/secondary
		XIVConsistencyGroup group = (isPrimary) ? getPrimaryConsistencyGroup() : getSecondaryConsistencyGroup();
		
		// A missing CG yields null rather than an exception, so callers must handle a null mirror.
		if(group == null) {
			// Unable to proceed with a null group
			Log.exit(this, METHOD, "group is null");
			return null;
		}
		
		IXIVHardwareClient client = (isPrimary) ? getPrimaryHWClient() : getSecondaryHWClient();
		// A missing client is treated as an error and raises IWNH1750E with the box name.
		if(client == null) {
			Log.exit(this, METHOD, "Client is null, may not be started yet");
			String boxName = (isPrimary) ? getPrimaryBoxName() : getSecondaryBoxName();
			throw new ControlException("IWNH1750E", new String[]{boxName});
		}
		
		// Now go query for the mirror. If it fails, then we throw an exception. Otherwise, we return the mirror
		XIVQueryMirrorResult queryResult = client.queryConsistencyGroupMirror(group.getCGroupName());
		if(!queryResult.isSuccessful()) {
			Log.exit(this, METHOD, "query failed: " + queryResult.toString());
			throw new ControlException(queryResult.getMsgKey(), queryResult.getInserts());
		}
		XIVMirror mirror = queryResult.getMirror();
		Log.exit(this, METHOD, mirror);
		return mirror;
	}
	
	/**
	 * Queries the secondary hardware for the volume mirror of the pair's
	 * secondary volume, based on the sequence direction.
	 * @param pEx
	 * @return
	 * @throws ControlException 
	 */
	public XIVMirror getSecondaryMirrorStatus(PairExtended pEx) throws ControlException {
		final String METHOD = "getSecondaryMirrorStatus";
		IXIVHardwareClient client = getSecondaryHWClient();
		
		if(client == null) {
			Log.exit(this, METHOD, "Client is null, may not be started yet");
			throw new ControlException("IWNH1750E", new String[]{getSecondaryBoxName()});
		}

		// The secondary volume is the target when direction is true and the source otherwise.
		String volumeName = getSequenceDirection() ? pEx.getTargetNickname() : pEx.getSourceNickname();
		XIVQueryMirrorResult queryResult = client.queryVolumeMirror(volumeName);
		if(!queryResult.isSuccessful()) {
			Log.exit(this, METHOD, "query failed: " + queryResult);
			throw new ControlException(queryResult.getMsgKey(), queryResult.getInserts());
		}
		XIVMirror mirror = queryResult.getMirror();
		Log.exit(this, METHOD, mirror);
		return mirror;
	}
	
	/**
	 * Periodic state check of current mirror relationships. Updates the consistency groups,
	 * checks the consistency group membership of the pairs and then checks the mirror status
	 * of the pairs in the consistency group and of those not in it.
	 */
	@Override
	public void stateCheck() {
		final String METHOD = "stateCheck";
		Log.entry(this, METHOD);
		StateMgr sm = getStateMgr();
		if(sm == null) {
			Log.exit(this, METHOD, "StateMgr not found, session may still be initializing");
			return;
		}
		// A session still in the Defined state has no mirrors to check, so nothing is queried.
		if(isSessionDefined(sm)) {
			Log.exit(this, METHOD, "Session is defined. Exiting statecheck");
			return;
		}
		// A failure updating one consistency group is logged, and the state check still proceeds
		// with the other group and the pair checks.
		try {
			updatePrimaryConsistencyGroup();
		} catch (ControlException controlEx) {
			Log.exception(this, METHOD + " (primary)", controlEx);
		}
		try {
			updateSecondaryConsistencyGroup();
		} catch (ControlException controlEx) {
			Log.exception(this, METHOD + " (secondary)", controlEx);
		}
		// This must run before the mirror checks below. getPairsInCG and getPairsNotInCG split
		// pairs by the in-CG flag that this call updates.
		checkConsistencyGroupMembership();
		// The pairs are fetched after the membership update, so the CG and non-CG split reflects
		// the flags just set.
		Collection<PairExtended> allPairsInDriver = this.getPairsInDriver();
		checkConsistencyGroupMirrorStatus();
		checkVolumeMirrorStatus(PairCollections.getPairsNotInCG(allPairsInDriver));
		Log.exit(this, METHOD);
	}

	/**
	 * Retrieves the stateMgr for our session.
	 */
	@Override
	protected StateMgr getStateMgr() {
		return StateMgr.getStateMgr(getSessionName());
	}
	
	/**
	 * Property method to identify state manager for our session
	 * is in the defined state.
	 * 
	 * @param sm
	 */
	protected boolean isSessionDefined(StateMgr sm) {
		return "Defined".equals(sm.getState());
	}
	
	/**
	 * This stateCheck routine fetches the volumes of the primary consistency group and
	 * updates for each pair whether its source or target (based on the direction) is in
	 * the CG. This sub-routine should be called before the subsequent state check
	 * routines are run.
	 */
	protected void checkConsistencyGroupMembership() {
		final String METHOD = "checkConsistencyGroupMembership";
		Log.entry(this, METHOD);
		
		// Fetch the hardware client to query for volumes in the consistency group
		IXIVHardwareClient hwClient = getPrimaryHWClient();
		if(hwClient == null) {
			// We can't do a lot here if we don't have the client
			Log.exit(this, METHOD, "Unable to find the hardware client. May still be starting up");
			return;
		}
		
		XIVConsistencyGroup primaryCG = getPrimaryConsistencyGroup();
		if(primaryCG == null) {
			// We can't do a lot here without the primary CG defined in our driver.
			Log.exit(this, METHOD, "It appears that the consistency group doesn't exist internally?");
			return;
		}
		// Get a list of the volumes in the primary CG to start.
		XIVQueryVolumeResult queryResult = hwClient.queryVolumes(getPrimaryConsistencyGroup());
		if(!queryResult.isSuccessful()) {
			Log.exit(this, METHOD, "Failed the volume query result: " + queryResult);
			return;
		}
		
		// If we get here, then we have a successful result with which to compare our pairs/volume names
		Collection<PairExtended> pairsInDriver = this.getPairsInDriver();
		boolean direction = getSequenceDirection();
		for(PairExtended pEx : pairsInDriver) {
			String pairTrace = pEx.getSourceID() + " (" + pEx.getSourceNickname() + ")"
					+ ((direction) ? " -> " : " <- ")
					+ pEx.getTargetID() + " (" + pEx.getTargetNickname() + ")";
			// Note that we are only checking the volume in the primary CG.
			// We shouldn't have more volumes on the secondary CG than we see
			// on the primary. And since secondary could be unavailable, we 
			// do this to maintain parity between the primary/secondary lists,
			// as in normal processing, we only will report information based
			// on the primary CG.
			String volumeID = (direction) ? pEx.getSourceID() : pEx.getTargetID();
			if(queryResult.getVolumeByElementID(volumeID) != null) {
				// The source/target (based on the direction) volume is in the CG's list
				// So we need to set the isInHWCG flag to true. But we only need to do
				// this if it is currently false. Otherwise, it is a redundant operation.
				if(!(pEx.getIsInHWConsistencyGroup())) {
					Log.debug(this, METHOD, "Pair " + pairTrace + " is now in the consistency group");
					pEx.setNewIsInHWConsistencyGroup(true);
				} else {
					Log.debug(this, METHOD, "Pair " + pairTrace + " is already in the consistency group");
				}
			} else {
				// The source/target of this pair isn't a member of the CG.
				// So the isInHWCG flag should be set to false, again this is only required
				// if it is currently true.
				if(pEx.getIsInHWConsistencyGroup()) {
					Log.debug(this, METHOD, "Pair " + pairTrace + " is no longer in the consistency group");
					pEx.setNewIsInHWConsistencyGroup(false);
				} else {
					Log.debug(this, METHOD, "Pair " + pairTrace + " is already not in the consistency group");
				}
			}
		}
		// Each pair object has been updated appropriately, so let's update the DB
		updatePairsInDB(pairsInDriver);
		
		Log.exit(this, METHOD);
	}
	
	/**
	 * Verify the states and specified mirror info for CG relationship. This
	 * is for pairs where {@link PairExtended#getIsInHWConsistencyGroup()} is true.
	 */
	protected void checkConsistencyGroupMirrorStatus() {
		Collection<PairExtended> pairs = PairCollections.getPairsInCG(getPairsInDriver());
		CGMirrorStateCheck scheck = new CGMirrorStateCheck(this, pairs);
		scheck.runCheck();
	}
	
	/**
	 * <p>Fetches the mirror related to the specified pairs (only those not in a CG)
	 * and then verifies the states and specified mirror info for each of those relationships.</p>
	 */
	protected void checkVolumeMirrorStatus(Collection<PairExtended> pairs) {
		// Both a null and an empty collection skip all queries.
		if(pairs == null || pairs.isEmpty()) {
			// Pairs is either null or empty. Don't do anything else.
			return;
		}
		for(PairExtended pEx : pairs) {
			Log.debug(this, "checkVolumeMirrorStatus", "Querying for pair " + pEx.getSourceNickname() + ((pEx.getDirection()) ? "->" : "<-") + pEx.getTargetNickname());
			// Each pair is queried on its own with its own direction, not the session's sequence
			// direction.
			Collection<PairExtended> targetCollection = Collections.singleton(pEx);
			Map<PairExtended, XIVContinuousRelationship> retval = hwQueryPairsByDirection(targetCollection, pEx.getDirection());
			// Retrieves the only one value and fetches the XIVContinuousRelationship object
			XIVContinuousRelationship relationship = retval.get(pEx);
			VolumeMirrorStateCheck vcheck = new VolumeMirrorStateCheck(this, relationship, pEx);
			vcheck.runCheck();
		}
	}

	@SuppressWarnings("unused")
	protected boolean isDeleteSnapshotResultSuccessful(CommandResult result) {
		
		String returnCode = null;
		if(!result.isSuccessful()) {
			// On failure, the return code is read from the second insert of the first sub-result.
			returnCode = result.getTheResults()[0].getInserts()[1];
		}
		// A delete counts as successful when the command succeeded, or when the return code is
		// VOLUME_BAD_NAME or SNAPSHOT_IS_PART_OF_SNAPSHOT_GROUP, compared ignoring case.
		return (	result.isSuccessful() 
				|| 
				"VOLUME_BAD_NAME".equalsIgnoreCase(returnCode)
				|| 
				"SNAPSHOT_IS_PART_OF_SNAPSHOT_GROUP".equalsIgnoreCase(returnCode)
				);
		
	}
	
}
