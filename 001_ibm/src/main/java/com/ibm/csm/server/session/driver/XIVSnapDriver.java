/*
 * Manages XIV snapshot sessions. It keeps one hardware consistency group for the session's source
 * volumes, adds pair volumes to it and removes them, and sends snapshot group commands to the
 * hardware client: snap, overwrite, restore, duplicate, lock, unlock, delete, disband, rename and
 * deletion priority. The driver's stored consistency group is shared state, read through
 * getConsistencyGroup and written through saveConsistencyGroup. Several methods compare it with
 * the hardware by cg ID, clear it when the hardware group is gone or has a new ID, and store the
 * hardware copy when only the name differs. snap first runs createOrUpdateConsistencyGroup and
 * then snapInternalHelper, which matches the group's volumes to the session's pairs, adds the
 * missing ones and then creates or overwrites the snap group. Most snap group commands validate
 * the group's cg ID, make one hardware call, add the outcome to a ResultPackage and return its
 * cmdExit array.
 */
package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapshot;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.base.xiv.XIVVolumeIdentification;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupRenameEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.xiv.XIVConsistencyGroupResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryConsistencyGroupsResults;
import com.ibm.csm.common.hw.results.xiv.XIVQueryVolumeResult;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.CacheException;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.ProcessorHelper;
import com.ibm.csm.server.session.driver.iface.SnapInterface;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.driver.internal.XIVConsistencyGroupCreator;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.SnapSessionStateMgr;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Pair and snapshot commands for one driver, session and sequence, all named in the constructor
 * and passed to the base driver.
 */
public class XIVSnapDriver extends XIVBaseDriver implements SnapInterface {
	private static final long serialVersionUID = 1L;

	public XIVSnapDriver(String driverName, String sessionName, String sequenceName) {
		super(driverName, sessionName, sequenceName);
	}

	/**
	 * Only rename events are handled, and the method returns null on every path, so no state
	 * change event is ever produced. With no stored group the event is ignored. On a rename whose
	 * new hardware name differs, the renamed group is stored and the snap groups cached for the
	 * old group are expired, so later lookups do not use the old name.
	 */
	@Override
	public StateChangeEvent changeConsistencyGroupState(ConsistencyGroupEvent event) {
		final String METHOD = "changeConsistencyGroupState";
		Log.entry(this, METHOD, event);
		XIVConsistencyGroup driverGroup = getConsistencyGroup();
		if(driverGroup == null) {
			//no op
			Log.exit(this, METHOD, "No consistency group for this driver.");
			return null;
		}

		if(event instanceof XIVConsistencyGroupRenameEvent) {
			XIVConsistencyGroupRenameEvent renameEvent = (XIVConsistencyGroupRenameEvent)event;
			XIVConsistencyGroup renamedGroup = renameEvent.getNewConsistencyGroupInfo();
			Log.debug(this, METHOD, "Driver group name is " + driverGroup + " and new hw group name is " + renamedGroup );
			// Groups are compared by name only, so a rename event that carries the current name
			// changes nothing.
			if(!driverGroup.getCGroupName().equals(renamedGroup.getCGroupName())) {
				//save the consistency group
				saveConsistencyGroup(renamedGroup);
				// need to make sure we do not use incorrect name
				Repository.xiv.expireSnapGroups(driverGroup);

			}
		}		
		return null;
	}

	/**
	 * Pair state events are ignored for this driver.
	 */
	@Override
	public void changePairStates(Collection<PairEvent> pairEvents,
			StateChangeEventListener listener) {}

	/**
	 * Always false, so callers never treat this driver as already started.
	 */
	@Override
	public boolean checkIfAlreadyStarted() {
		return false;
	}

	/**
	 * Wraps the pair in a one-element list, passes no progress listener, and returns the entry
	 * stored for that pair.
	 */
	@Override
	public CmdResult[] createPair(PairLocal pair, CmdFlags flags, String timestamp) throws ControlException {
		Map<PairLocal, CmdResult[]> pairResults = createPairs(Arrays.asList(new PairLocal[]{pair}), flags, timestamp, null);
		return pairResults.get(pair);
	}

	/**
	 * Builds one result array per pair and may report progress to statusListener. With no stored
	 * group, no hardware call is made and every pair gets the success message. Otherwise all
	 * source nicknames are added to the group in a single addVolumes call. Pairs rejected because
	 * the volume already belongs to a group are checked again against the group's contents.
	 */
	@Override
	public <T extends PairLocal> Map<T, CmdResult[]> createPairs(Collection<T> pairs, CmdFlags flags, String timestamp, CommandStatusListener statusListener) throws ControlException {
		final String METHOD = "createPairs";
		Log.entry(this, METHOD, "Creating " + pairs.size() + " pairs.");

		Map<T, CmdResult[]> results = new HashMap<T, CmdResult[]>(pairs.size());

		// Each progress event carries this total together with the number of pairs just completed.
		int totalVolumes = pairs.size();
		XIVConsistencyGroup group = getConsistencyGroup();
		if(group == null) {
			//no consistency group yet - treat every pair as a success
			Log.debug(this, METHOD, "No consistency group, return all success");
			for(T pair : pairs) {
				results.put(pair, createMessagesForPair(pair, "IWNR2004I"));
				if(statusListener != null) {
					statusListener.commandStatusEvent(new CommandStatusEvent(totalVolumes, 1));
				}
			}
		} else {
			Log.debug(this, METHOD, "Consistency group found, attempting to add pairs to consistency group");

			Collection<String> volumeNames = new ArrayList<String>(pairs.size());
			for(T pair : pairs) {
				volumeNames.add(pair.getSourceNickname());
			}

			IXIVHardwareClient hw = getXIVHardwareClient();
			//going to add the volumes
			CommandResult hwResult = hw.addVolumes(group, volumeNames);
			// One sub-result per volume is expected. They are read by position below, so the i-th
			// sub-result belongs to the i-th pair in iteration order. For example, pairs A and B
			// give names [A, B], and subResults[1] decides B.
			CommandResult[] subResults = hwResult.getTheResults();
			/*
			 * If the volume was successfully added, then the result is success. If the volume is already
			 * in a CG then we return success if and only if it is already in the cg that we want it to be in,
			 * otherwise this is a failure.
			 */

			Map<T, CmdResult[]> inCGResults = new HashMap<T, CmdResult[]>();
			//find out if all of our addVolumes succeeded
			int i = 0;
			// The same iteration order as the name list keeps index i aligned with the pair.
			for(T pair : pairs) {
				if(subResults[i].isSuccessful()) {
					results.put(pair, createMessagesForPair(pair, "IWNR2004I"));
					if(statusListener != null) {
						statusListener.commandStatusEvent(new CommandStatusEvent(totalVolumes, 1));
					}
				} else {
					//check to see if it was because the volume was in a CG
					CmdResult[] pairResults = new CmdResult[] {new CmdResult(subResults[i].getMsgKey(), subResults[i].getInserts())};
					// A "volume belongs to a consistency group" code is held back with no progress
					// event yet. It may still turn into success if the group is the stored one.
					if("VOLUME_BELONGS_TO_CG".equalsIgnoreCase(subResults[i].getStringReturnCode())) {
						//will check later if the volume is in the right CG - If so, this will be changed to a success
						inCGResults.put(pair, pairResults);
					} else {
						//failure - add the message
						results.put(pair, pairResults);
						if(statusListener != null) {
							statusListener.commandStatusEvent(new CommandStatusEvent(totalVolumes, 1));
						}
					}
				}
				i++;
			}

			// A second pass that runs only when at least one pair was held back.
			if(!inCGResults.isEmpty()) {
				Log.info(this, METHOD, "Have failed results - going to see if the volume is already in the cg.");
				//the volume was not successfully added, check to see if it is already in the cg
				XIVQueryVolumeResult volumeResult = hw.queryVolumes(group);
				// The query lists the volumes in the stored group. A held-back pair whose nickname
				// is among them was already in this group and gets the success message. Otherwise
				// its original failure stands.
				if(volumeResult.isSuccessful()) {
					Log.debug(this, METHOD, "Checking volumes to see if they are contained in the group.");
					// Names are keys, so each lookup only tests whether a name is present.
					Hashtable<String, String> hwVolumes = getXIVVolumesLookup(volumeResult.getVolumes());
					for(Map.Entry<T, CmdResult[]> entry : inCGResults.entrySet()) {
						T pair = entry.getKey();
						if(hwVolumes.get(pair.getSourceNickname()) != null) {
							//change the message to a success message
							results.put(pair, createMessagesForPair(pair, "IWNR2004I"));
						} else {
							//this is a failed message
							results.put(pair, entry.getValue());
						}
					}
				} else {
					// If the group cannot be queried, every held-back pair keeps its failure
					// result.
					Log.error(this, METHOD, "Failed the volume query - returning messages previously gathered.");
					//add the original messages to the set of results
					results.putAll(inCGResults);
				}
				// One event covers all held-back pairs. With 5 pairs and 2 held back, three (5, 1)
				// events were sent earlier and one (5, 2) event is sent here.
				if(statusListener != null) {
					statusListener.commandStatusEvent(new CommandStatusEvent(totalVolumes, inCGResults.size()));
				}
			}
		}
		Log.exit(this, METHOD);
		return results;
	}

	/**
	 * Returns a single result with the given key. Its inserts are the volume label, the pair's
	 * copyset ID and the session name.
	 */
	private CmdResult[] createMessagesForPair(PairLocal pair, String message) {
		final String[] inserts = new String[] {getVolumeNameString(pair), pair.getCopysetID(), getSessionName()};
		return new CmdResult[] {new CmdResult(message, inserts)};
	}

	/**
	 * Joins source ID and nickname. Source ID "S1" with nickname "vol1" gives "S1 (vol1)".
	 */
	private <T extends PairLocal> String getVolumeNameString(T pair) {
		return pair.getSourceID() + " (" + pair.getSourceNickname() + ")";
	}

	/**
	 * Deletes each pair in turn and merges all results into one array through
	 * ProcessorHelper.mergeResults.
	 */
	@Override
	public CmdResult[] deletePairs(ArrayList<PairLocal> pairs, CmdFlags flags, String timestamp) throws ControlException {
		//call delete pair for each entry in the collection and merge the results
		ArrayList<CmdResult> allResults = new ArrayList<CmdResult>();
		// deletePair returns CSMException failures as results instead of throwing them, so one
		// failed pair does not stop the pairs after it.
		for(PairLocal pair : pairs) {
			CmdResult[] results = deletePair(pair, flags, timestamp);

			ProcessorHelper.mergeResults(results, allResults);
		}
		return allResults.toArray(new CmdResult[allResults.size()]);
	}

	/**
	 * Turns any CSMException from _deletePair into one generic error result with no inserts. The
	 * finally block logs the exit on every path.
	 */
	@Override
	public CmdResult[] deletePair(PairLocal pair, CmdFlags flags, String timestamp)
	throws ControlException {
		final String METHOD = "deletePair";
		Log.entry(this, METHOD, pair.getSourceID(), flags.toString());
		try {
			return _deletePair(pair, flags, timestamp);
		} catch (CSMException csme) {
			Log.exception(this, METHOD, csme);
			return new CmdResult[] { new CmdResult("IWNR2999E", new String[] {} /*this was an unexpected exception*/ )} ;
		} finally {
			Log.exit(this, METHOD);	
		}
	}

	/**
	 * Removes the pair's source volume from the stored group and deletes its snapshots unless soft
	 * delete is set. When this is the last copyset, it also deletes the group. Errors from these
	 * steps are collected rather than ending the method, so later steps still run after a failure.
	 */
	private CmdResult[] _deletePair(PairLocal pair, CmdFlags flags, String timestamp)
	throws CSMException {
		final String METHOD = "_deletePair";
		Log.entry(this, METHOD, pair.getSourceID(), flags.toString());

		// Without a hardware client nothing can be done. The error inserts the serial number
		// derived from driverName.
		IXIVHardwareClient hw = getXIVHardwareClient();
		if(hw == null) {
			Log.exit(this, METHOD, "No HW client");
			final String[] inserts = new String[] {XIVElementHelper.getSerialNumberFromID(driverName)};
			return new CmdResult[] { new CmdResult("IWNH1200E", inserts) };
		}

		// With no stored group the volume cannot be in one, so the pair counts as deleted.
		XIVConsistencyGroup group = getConsistencyGroup();
		if(group == null) {
			//says to treat this as a success - the volume is already not in the consistency group
			return createMessagesForPair(pair, "IWNR2005I");
		}

		// The nickname names the volume to take out of the group. The master ID below finds the
		// snapshots taken from it.
		String masterName = pair.getSourceNickname();
		String masterID; 
		// The master ID is the volume number parsed from the pair's source ID. A source ID that
		// cannot be parsed ends the method with the generic error.
		try {
			masterID = getMasterIDFromPairSourceID(pair);
		} catch (VolumeBuildException vbe) {
			//this should really never happen
			Log.exception(this, METHOD, vbe);
			return new CmdResult[] { new CmdResult("IWNR2999E", new String[] {} /*this was an unexpected exception*/ )};
		}
		Log.trace(this, METHOD, "the vol to remove = " + masterName + "; id = " + masterID);

		// The group query must succeed. If it fails, its result is returned as the only result and
		// nothing on the hardware has been changed yet.
		XIVQueryVolumeResult volResult = hw.queryVolumes(group);
		Collection<String> snapShotsToDeleteFromHW = new ArrayList<String>();
		if(!volResult.isSuccessful()) {
			Log.trace(this, METHOD, "Can't figure out which snaps are in the group.");
			return new CmdResult[] {volResult};
		}
		// A group volume whose master ID equals the pair's volume number is a snapshot of that
		// source, and its name is queued for deletion.
		Collection<XIVVolume> vols = volResult.getVolumes();
		for(XIVVolume v : vols) {
			Log.trace(this, METHOD, "XIV vol = " + v);
			if(v.getMasterId().equals(masterID)) {
				//ok, this is a snap shot of the volume we want to delete
				Log.trace(this, METHOD, "adding to delete list: " + v.getName());
				snapShotsToDeleteFromHW.add(v.getName());
			}
		}


		// Collects the hardware results of every step that failed.
		ArrayList<CommandResult> possibleHWErrors = new ArrayList<CommandResult>(); //to collect errors for a single command

		//remove volume from cg
		Collection<String> volToRemoveFromCG = new ArrayList<String>();
		volToRemoveFromCG.add(masterName);
		// Only this pair's source volume leaves the group. The other pairs' volumes stay.
		CommandResult removeResult = hw.removeVolumes(group, volToRemoveFromCG);
		if(!removeResult.isSuccessful()) {
			possibleHWErrors.addAll(Arrays.asList(removeResult.getTheResults()));
		}

		//delete the snapshot from the hw - this is only if the SOFTDELETE option == NO
		if ((!snapShotsToDeleteFromHW.isEmpty()) && (!flags.getSoftDelete())) { 
			// Snapshots are deleted only when at least one was found and the soft delete flag is
			// off. With soft delete they stay on the hardware.
			CommandResult deleteResult = hw.deleteSnapshot(snapShotsToDeleteFromHW);
			if(!deleteResult.isSuccessful()) {
				possibleHWErrors.addAll(Arrays.asList(deleteResult.getTheResults()));

			}
		}

		/*
		 * We might have removed the last volume in the CG. If this was the last copyset in the session,
		 * remove the CG as well.
		 */
		int numPairs = getStateMgr().getNumCopysets();
		// The copyset count comes from the state manager. A count of 1 is taken to be the copyset
		// now being deleted, and 0 also qualifies, so the group is deleted in both cases.
		if(numPairs <= 1) {
			//delete the CG 
			Log.trace(this, METHOD, "this is the last copyset. Going to try to remove CG");
			CommandResult delCGResult = hw.deleteConsistencyGroup(group);
			if(!delCGResult.isSuccessful()) {
				// A bad-name return code means the group was not found by that name. It is treated
				// as success and the stored group is cleared, just as after a successful delete.
				if("CONS_GROUP_BAD_NAME".equals(delCGResult.getStringReturnCode())) {
					Log.trace(this, METHOD, "The CG doesn't exist on the system or was renamed. Going to treat this as successful.");
					//since the CG doesn't exist, null it out
					this.saveConsistencyGroup(null);
				} else {
					possibleHWErrors.add(delCGResult);
				}
			} else {
				this.saveConsistencyGroup(null);
			}
		}

		// Success only when no step failed. Otherwise the collected hardware results are returned
		// in the order the steps ran.
		if(possibleHWErrors.isEmpty()) {
			//success!
			return createMessagesForPair(pair, "IWNR2005I");
		} else {
			return possibleHWErrors.toArray(new CmdResult[possibleHWErrors.size()]);
		}
	}


	/**
	 * Runs the base class destroy first. It then takes every volume out of the stored group and
	 * deletes the group. An empty collection means there was no group or the delete worked.
	 */
	@Override
	public Collection<CmdResult> destroy() {

		final String METHOD = "destroy";
		// Runs before the hardware client is fetched, so the base cleanup happens even when no
		// client is available.
		super.destroy();
		Log.entry(this, METHOD);
		Collection<CmdResult> results = new ArrayList<CmdResult>();
		IXIVHardwareClient hw = getXIVHardwareClient();
		if(hw == null) {
			Log.exit(this, METHOD, "No hw client");
			return Collections.singleton(new CmdResult("IWNH1200E", new String[] {XIVElementHelper.getSerialNumberFromID(driverName)} ));
		}

		// With no stored group there is nothing on the hardware to remove, and the result
		// collection stays empty.
		XIVConsistencyGroup group = getConsistencyGroup();
		if(group != null) {
			//need to remove the volumes from the group and then delete the CG
			XIVQueryVolumeResult query = hw.queryVolumes(group);
			// Every volume the query returns is named for removal, snapshots included. The query's
			// success is not checked first.
			Collection<XIVVolume> vols = query.getVolumes();
			Collection<String> volToRemoveFromCG = new ArrayList<String>();

			for(XIVVolume v : vols) {
				volToRemoveFromCG.add(v.getName());
			}

			// The outcome of removing the volumes is not examined. Only the group delete can add a
			// result.
			hw.removeVolumes(group, volToRemoveFromCG);

			CommandResult delCGResult = hw.deleteConsistencyGroup(group);
			Log.trace(this, METHOD, "result from deleteCG = " + delCGResult);
			if(!delCGResult.isSuccessful()) {
				results.add(delCGResult);

			}
		}

		Log.exit(this, METHOD);
		return results;
	}



	/**
	 * Builds an XIVVolumeIdentification from the pair's source ID and returns its volume number.
	 * _deletePair compares this with each group volume's master ID.
	 */
	protected String getMasterIDFromPairSourceID(PairLocal pair) throws VolumeBuildException {
		XIVVolumeIdentification ident = new XIVVolumeIdentification(pair.getSourceID());

		return ident.getVolumeNumber();

	}

	/**
	 * Looks up the state manager by session name on each call. restore casts it to
	 * SnapSessionStateMgr.
	 */
	@Override
	protected StateMgr getStateMgr() {
		return StateMgr.getStateMgr(sessionName);
	}

	/**
	 * No sequence specifics for this driver. Callers get null.
	 */
	@Override
	public SequenceSpecifics getSequenceSpecifics() throws ControlException {
		return null;
	}

	/**
	 * Returns null because there are no options to apply.
	 */
	@Override
	public CmdResult[] setOptions() throws ControlException {
		//there are no options for XIV so it doesnt appear that we need to support this.
		return null;
	}



	/**
	 * Does a stateCheck quick check to determine if there is something to sync up
	 * with the hw
	 * 
	 */
	@Override
	public void stateCheck() {

		//just check to see if the CG matches up with the hw cg

		final String METHOD = "stateCheck";
		// Compares the stored group with the hardware. It only logs problems and returns nothing.
		Log.entry(this, METHOD);
		// With no stored group there is nothing to compare.
		XIVConsistencyGroup driverGroup = getConsistencyGroup();
		if(driverGroup != null) {
			// Looks the group up on the hardware by its stored identity. The success branch
			// compares IDs because a group with the same name can have a different ID.
			QueryConsistencyGroupResult queryResult = getXIVHardwareClient().queryConsistencyGroup(driverGroup);
			if(queryResult.isSuccessful()) {
				//if the name and the hw name match, then there is nothing more to do
				XIVConsistencyGroup hwCG = (XIVConsistencyGroup)queryResult.getTheConsistencyGroup();
				// Same name but a different ID means the hardware group was replaced. The stored
				// group is cleared. createOrUpdateConsistencyGroup creates a new group when none
				// is stored.
				if(!driverGroup.getCgID().equals(hwCG.getCgID())) {
					//they didn't do anything wrong, so don't throw exception
					Log.warning(this, METHOD, "Hardware consistency group has the same name, but different cg id.");
					//since the hw setup for that CG has been changed, we will keep this setup
					this.saveConsistencyGroup(null);
				}
			} else {
				// This key is taken to mean the group was not found by name, so the group is
				// searched for by ID. Any other query failure is ignored here.
				if("IWNH1642E".equals(queryResult.getMsgKey())) {
					//then some one changed the name of the CG on the hw
					Log.debug(this, METHOD, "Unable to find consistency group - checking to see if the name changed.");
					try {
						// Errors are only logged, because stateCheck has no result to return.
						updateConsistencyGroup(driverGroup);
					} catch (ControlException cex) {
						Log.error(this, METHOD, "Unable to update information regarding the consistency group");
						Log.exception(this, METHOD, cex);
					}
				}
			}
		}
		Log.exit(this, METHOD);		
	}


	/**
	 * Finds the stored group on the hardware by cg ID after a lookup by name has failed. Found:
	 * the hardware copy, with its current name, is saved and returned. Not found: the stored group
	 * is cleared and null is returned. Query failure: a ControlException carries the query's key
	 * and inserts, and the stored group is left as it was.
	 */
	protected XIVConsistencyGroup updateConsistencyGroup(XIVConsistencyGroup driverGroup) throws ControlException {
		final String METHOD = "updateConsistencyGroup";
		Log.entry(this, METHOD);
		XIVConsistencyGroup updatedGroup = null;
		IXIVHardwareClient hw = getXIVHardwareClient();
		// Lists every consistency group on the storage system whose serial number is derived from
		// the driver name.
		XIVQueryConsistencyGroupsResults queryAllResult = hw.queryConsistencyGroups(XIVElementHelper.getSerialNumberFromID(getDriverName()));
		if(queryAllResult.isSuccessful()) {
			//find the group
			XIVConsistencyGroup hwCG = queryAllResult.getConsistencyGroupByHwCGID(driverGroup.getCgID());
			if(hwCG == null) {
				Log.debug(this, METHOD, "Consistency group was not found on the hardware, updating in the database");
				this.saveConsistencyGroup(null);	//this updates the database
			} else {
				Log.debug(this, METHOD, "Consistency group name changed on the hardware");
				this.saveConsistencyGroup(hwCG);	//this updates the database
				updatedGroup = hwCG;
			}
			Log.exit(this, METHOD, updatedGroup);
			return updatedGroup;
		}

		//this is basically a control exception
		Log.exit(this, METHOD, "Unable to query for all consistency groups");
		throw new ControlException(queryAllResult.getMsgKey(), queryAllResult.getInserts());
	}


	/**
	 * Returns the group to snap into, making sure it exists on the hardware. No stored group:
	 * create one. Found by name with the same ID: keep it. Same name with a different ID: clear it
	 * and create one. Not found by name: search by ID, and create one if that finds nothing. Any
	 * other query failure: ControlException.
	 */
	protected XIVConsistencyGroup createOrUpdateConsistencyGroup(ResultPackage resultPack, XIVConsistencyGroupCreator cgCreator) throws ControlException {
		final String METHOD = "createOrUpdateConsistencyGroup";
		Log.entry(this, METHOD);

		IXIVHardwareClient hw = getXIVHardwareClient();
		XIVConsistencyGroup driverGroup = getConsistencyGroup();
		//if we have one, then we will verify we still have access to it
		if(driverGroup == null) {
			//do nothing
			Log.debug(this, METHOD, "No consistency group created");
		} else {
			//if the consistency group no longer exists, then we assume that they messed with the
			//consistency group and replace it with a new one. BUT - we check the name first!
			QueryConsistencyGroupResult queryResult = hw.queryConsistencyGroup(driverGroup);
			// Success here means a group with the stored name exists. Its ID still has to match.
			if(queryResult.isSuccessful()) {
				//if the name and the hw name match, then there is nothing more to do
				XIVConsistencyGroup hwCG = (XIVConsistencyGroup)queryResult.getTheConsistencyGroup();
				// A different ID means it is another group that now has the same name, so a fresh
				// group is created below.
				if(!driverGroup.getCgID().equals(hwCG.getCgID())) {
					//they didn't do anything wrong, so don't throw exception
					Log.warning(this, METHOD, "Hardware consistency group has the same name, but different cg id. Creating a new cg.");
					//we should replace it with the new CG
					driverGroup = null;

					this.saveConsistencyGroup(null);	//this updates the database
				}
			} else {
				/* 
				 * If the cg can't be found by name, look through the cg's until we find the one with the proper ID
				 */
				if("IWNH1642E".equals(queryResult.getMsgKey())) {
					Log.debug(this, METHOD, "Unable to find consistency group - checking to see if the name changed.");
					// A null return means the group no longer exists, and it is created below.
					driverGroup = updateConsistencyGroup(driverGroup);
				} else {
					Log.exit(this, METHOD, "Unable to query the consistency group");
					// Any other query failure ends the method before anything is created.
					throw new ControlException(queryResult.getMsgKey(), queryResult.getInserts());
				}
			}
		}
		// Reached with null both when nothing was stored and when the checks above dropped the
		// stored group.
		if(driverGroup == null) {
			//if it is still null, going to try to create the consistency group. If this fails, we return the failure
			Log.debug(this, METHOD, "Creating a new consistency group");

			// The creation result is added to the result package even on success, so it always
			// appears in the command output.
			XIVConsistencyGroupResult cgCreateResult = cgCreator.createConsistencyGroup();
			resultPack.setAdditionalMsg(cgCreateResult);
			if(!cgCreateResult.isSuccessful()) {
				Log.exit(this, METHOD, "Unable to create consistency group");
				throw new ControlException(cgCreateResult.getMsgKey(), cgCreateResult.getInserts());
			}

			// The new group is saved right away, so later calls find it through
			// getConsistencyGroup.
			driverGroup = cgCreateResult.getConsistencyGroup();
			this.saveConsistencyGroup(driverGroup);	//this updates the database
		}
		Log.exit(this, METHOD);
		return driverGroup;
	}


	/**
	 * Takes a snapshot of the session. It builds a snap group descriptor from the flags, makes
	 * sure the consistency group exists, and then runs snapInternalHelper without overwrite.
	 */
	@Override
	public CmdResult[] snap(CmdFlags flags, String timestamp) throws ControlException {        	
		final String METHOD = "snap";
		Log.entry(this, METHOD);


		//create the xiv snap group
		String snapGroupName = flags.getSnapShotName();
		// -1 is kept if parsing fails. Only snapGroupDeletionPriority is used afterwards.
		int priority = -1;
		XIVDeletionPriority snapGroupDeletionPriority = null;
		try {
			// A value that is not a decimal integer, including null, makes parseInt throw
			// NumberFormatException. That exception and a NullPointerException are both logged
			// only, so the snap continues with a null deletion priority.
			priority = Integer.parseInt(flags.getSnapShotDeletionPriority());
			snapGroupDeletionPriority = XIVDeletionPriority.fromInt(priority);
		} catch(NullPointerException npe) {
			Log.exception(this, "convert", npe);
		} catch(NumberFormatException nfe) {
			Log.exception(this, "convert", nfe);
		}
		// The descriptor carries the requested name and the parsed priority.
		XIVSnapGroup group = new XIVSnapGroup(snapGroupName, null, null, snapGroupDeletionPriority, false, false);

		/*
		 * First step is to set up the consistency group
		 */

		Date cmdDate = RMUtil.parseFormattedDate(timestamp);
		// Collects the messages of the whole command, stamped with the parsed command time.
		// cmdExit turns them into the returned array.
		ResultPackage resultPack = new ResultPackage(cmdDate);
		IXIVHardwareClient hw = getXIVHardwareClient();
		XIVConsistencyGroup xivConsistencyGroup = null;
		try {
			//get the pool
			XIVConsistencyGroupCreator cgCreator = createXIVSnapshotCGCreator(hw);
			// Covers the pool lookup, the hardware query and the creation of the group.
			xivConsistencyGroup = createOrUpdateConsistencyGroup(resultPack, cgCreator);
		} catch(ControlException ex) {
			// A ControlException from setting up the group becomes a message, and the snap stops
			// before any snap group work.
			Log.exception(this, METHOD, ex);
			resultPack.setAdditionalMsg(ex.getMessageID(), ex.getInserts());
			Log.exit(this, METHOD, "Control exception creating consistency group");
			return resultPack.cmdExit();
		}

		CmdResult[] res = snapInternalHelper(resultPack, group, xivConsistencyGroup, false);
		Log.exit(this, METHOD);
		return res;
	}


	/**
	 * Restores the snap group named by the restore-from flag onto the session's volumes. The
	 * checks run in order: load the cached snap groups, find the named group, check its cg ID, and
	 * match its volumes to the copysets. Each failed check returns a single message before the
	 * hardware is called.
	 */
	public CmdResult[] restore(CmdFlags flags, String timestamp) {
		final String METHOD = "restore";
		Log.entry(this, METHOD);

		Date cmdDate = RMUtil.parseFormattedDate(timestamp);
		ResultPackage resultPack = new ResultPackage(cmdDate);

		String snapGroupName = flags.getRestoreFrom();		
		IXIVHardwareClient hw = getXIVHardwareClient();

		SnapSessionStateMgr stateMgr = (SnapSessionStateMgr)getStateMgr();

		Map<String, XIVSnapGroup> hwSnapGroups;
		try {
			// Snap groups are keyed by name. A cache failure is reported with the session name.
			hwSnapGroups = stateMgr.getSnapGroupsAsMap();
		} catch(CacheException e) {
			Log.exit(this, METHOD, "Unexpected Cache Exception");
			resultPack.setAdditionalMsg("IWNR2504E", new String[] {getSessionName() });

			return resultPack.cmdExit();
		}


		// A name with no matching snap group is reported with the command name, the session and
		// the requested name.
		XIVSnapGroup snapGroup = hwSnapGroups.get(snapGroupName);
		if(null == snapGroup) {
			Log.exit(this, METHOD, "Snap Group doesn't exist");
			resultPack.setAdditionalMsg("IWNR1320E", new String[] {"restore", getSessionName(),snapGroupName });
			return resultPack.cmdExit();
		}

		// The snap group must carry a consistency group with a non-empty cg ID.
		if(!validateCgName(snapGroup)) {
			Log.exit(this, METHOD, "Consistency group has not yet been created");
			resultPack.setAdditionalMsg("IWNR2504E", new String[] {getSessionName() });
			return resultPack.cmdExit();
		}

		// The snap group's volumes must match the session's copysets one for one before the
		// hardware restore is run.
		if(!validateVolumesForRestoreMaster(snapGroup, hw)) {
			Log.exit(this, METHOD, "Volume mismatch between session and snapgroup.");
			resultPack.setAdditionalMsg("IWNR2509E", new String[]{getSessionName(), snapGroupName });
			return resultPack.cmdExit();
		}

		// A hardware failure is added as a message. Success adds nothing.
		CommandResult cr = hw.restoreSnapGroup(snapGroup);
		if(!cr.isSuccessful()) {
			resultPack.setAdditionalMsg(cr);
		}

		Log.exit(this, METHOD);
		return resultPack.cmdExit(false);
	}


	/**
	 * True only if all of these hold: the snap group's volume count equals the copyset count; the
	 * copyset query succeeds; the number of cached snapshots equals the number of copysets; and
	 * every copyset ID equals the element ID of some snapshot's master volume. Three copysets A,
	 * B, C with snapshots of A, B, C pass. Two snapshots for three copysets fail at the size
	 * check.
	 */
	private boolean validateVolumesForRestoreMaster(XIVSnapGroup snapGroup, IXIVHardwareClient hw) {
		final String METHOD = "validateVolumesForRestoreMaster";
		//first, are the volume counts the same?
		int numCS = getStateMgr().getNumCopysets();
		// The copyset count comes from the state manager. The copysets themselves come from the
		// session manager below.
		if(snapGroup.getVolumeCount() != numCS) {
			Log.warning(this, METHOD, "Size mismatch: volume count = " + snapGroup.getVolumeCount() + ", numCS = " + numCS);
			return false;
		}

		CopysetInfo csi = getSessionMgr().getAllCopysets(getSessionName());
		if(!csi.isSuccessful()) {
			Log.warning(this, METHOD, "getAllCopySets failed with: " + csi.getMsgKey());
			return false;
		}

		Collection<XIVSnapshot> snapshots;
		try {
			// Snapshots are read from the repository cache for the snap group's consistency group
			// and name. A cache failure counts as a mismatch.
			snapshots = getSnapshots(snapGroup.getConsistencyGroup(), snapGroup.getName());
		} catch (CacheException ce) {
			Log.exception(this, METHOD, ce);
			return false;
		}

		if(snapshots.size() != csi.getCopysets().length) {
			Log.warning(this, METHOD, "Size mismatch: snapshots size = " + snapshots.size() + ", cs count = " + csi.getCopysets().length);
			return false;
		}

		//at this point, I know the sizes are the same. So, iterate through the copysets and find out if there is a snapshot that matches up

		for(CopySet cs : csi.getCopysets()) {

			// Inner loop: stops at the first snapshot whose master volume matches this copyset.
			boolean found = false;
			for(XIVSnapshot snapshot : snapshots) {
				if(cs.getCopySetID().equals(snapshot.getMasterVolume().getElementID())) {
					found = true;

					break;
				}
			}

			if(!found) {
				return false;
			}
		}

		// Every copyset found a matching snapshot.
		return true;
	}


	/**
	 * Reads the cached snapshots of the named snap group in the given consistency group. Being
	 * protected, it can be overridden.
	 */
	protected Collection<XIVSnapshot> getSnapshots(XIVConsistencyGroup consistencyGroup,
			String name) throws CacheException {
		return Repository.xiv.getSnapshots(consistencyGroup, name);
	}


	/**
	 * Restores the source snap group onto the target. Both must have a cg ID, and the two IDs must
	 * be equal. The hardware result is added to the package whether or not it succeeded.
	 */
	@Override
	public CmdResult[] restoreSnapGroup(XIVSnapGroup source, XIVSnapGroup target) {
		final String METHOD = "restoreSnapGroup";
		Log.entry(this, METHOD, source, target);

		ResultPackage resultPack = new ResultPackage(new Date());

		// Both groups are checked first, so the cg IDs compared next are non-null and non-empty.
		if( !validateCgName(source) || !validateCgName(target) ) {
			Log.exit(this, METHOD, "Consistency group has not yet been created");
			resultPack.setAdditionalMsg("IWNR2504E", new String[] {getSessionName() });
			return resultPack.cmdExit();
		}
		/*
		 * Make sure the source and target snap groups belong to the same CG
		 */
		if( !validateSameCgID(source, target) ) {
			// The message inserts the session name and the consistency group names of both snap
			// groups.
			Log.exit(this, METHOD, "Target snapshot group must be from the same Consistency group as the source Snapshot group.");
			resultPack.setAdditionalMsg("IWNR2505E",  new String[] {getSessionName(), source.getConsistencyGroup().getCGroupName(), target.getConsistencyGroup().getCGroupName()});
			return resultPack.cmdExit();
		}
		IXIVHardwareClient hw = getXIVHardwareClient();
		CommandResult result = hw.restoreSnapGroup(source, target);
		Log.debug(this, METHOD, "Result = " + result.getMsgKey());
		resultPack.setAdditionalMsg(result);
		Log.exit(this, METHOD);
		return resultPack.cmdExit(false);
	}


	/**
	 * Duplicates a snap group after the cg ID check. Here the hardware result is added only on
	 * failure.
	 */
	@Override
	public CmdResult[] duplicateSnapGroup(XIVSnapGroup group) {
		final String METHOD = "duplicateSnapGroup";

		Log.entry(this, METHOD, group);
		ResultPackage resultPack = new ResultPackage(new Date());

		if( !validateCgName(group) ) {
			Log.exit(this, METHOD, "Consistency group has not yet been created");
			resultPack.setAdditionalMsg("IWNR2504E", new String[] {getSessionName() });
			return resultPack.cmdExit();
		}

		IXIVHardwareClient hw = getXIVHardwareClient();
		CommandResult result = hw.duplicateSnapGroup(group);
		Log.debug(this, METHOD, "Result = " + result.getMsgKey());
		// Unlike delete, rename and the other commands, a successful duplicate adds no message.
		if (!result.isSuccessful()) {
		    resultPack.setAdditionalMsg(result);
		}
		Log.exit(this, METHOD);
		return resultPack.cmdExit(false);
	}

	/**
	 * Deletes a snap group after the cg ID check. The hardware result is always added.
	 */
	@Override
	public CmdResult[] deleteSnapGroup(XIVSnapGroup group) {
		final String METHOD = "deleteSnapGroup";
		Log.entry(this, METHOD, group);

		ResultPackage resultPack = new ResultPackage(new Date());

		if( !validateCgName(group) ) {
			Log.exit(this, METHOD, "Consistency group has not yet been created");
			resultPack.setAdditionalMsg("IWNR2504E", new String[] {getSessionName() });
			return resultPack.cmdExit();
		}

		IXIVHardwareClient hw = getXIVHardwareClient();
		CommandResult result = hw.deleteSnapGroup(group);
		Log.debug(this, METHOD, "Result = " + result.getMsgKey());
		resultPack.setAdditionalMsg(result);
		Log.exit(this, METHOD);
		return resultPack.cmdExit(false);
	}

	/**
	 * Disbands a snap group after the cg ID check. The hardware result is always added.
	 */
	@Override
	public CmdResult[] disbandSnapGroup(XIVSnapGroup group) {
		final String METHOD = "disbandSnapGroup";
		Log.entry(this, METHOD, group);

		ResultPackage resultPack = new ResultPackage(new Date());

		if( !validateCgName(group) ) {
			Log.exit(this, METHOD, "Consistency group has not yet been created");
			resultPack.setAdditionalMsg("IWNR2504E", new String[] {getSessionName() });
			return resultPack.cmdExit();
		}

		IXIVHardwareClient hw = getXIVHardwareClient();
		CommandResult result = hw.disbandSnapGroup(group);
		Log.debug(this, METHOD, "Result = " + result.getMsgKey());
		resultPack.setAdditionalMsg(result);
		Log.exit(this, METHOD);
		return resultPack.cmdExit(false);
	}


	/**
	 * Renames a snap group after the cg ID check. The hardware result is always added.
	 */
	@Override
	public CmdResult[] renameSnapGroup(XIVSnapGroup group, String newName) {
		final String METHOD = "renameSnapGroup";
		Log.entry(this, METHOD, group);

		ResultPackage resultPack = new ResultPackage(new Date());


		if( !validateCgName(group) ) {
			Log.exit(this, METHOD, "Consistency group has not yet been created");
			resultPack.setAdditionalMsg("IWNR2504E", new String[] {getSessionName() });
			return resultPack.cmdExit();
		}

		// A null or empty new name is rejected before the hardware is called.
		if( newName == null || "".equals(newName) ) {
			Log.exit(this, METHOD, "newName cannot be null or empty.");
			resultPack.setAdditionalMsg("IWNR2507E",  new String[] {getSessionName() });
			return resultPack.cmdExit();
		}


		IXIVHardwareClient hw = getXIVHardwareClient();
		CommandResult result = hw.renameSnapGroup(group, newName);
		Log.debug(this, METHOD, "Result = " + result.getMsgKey());
		resultPack.setAdditionalMsg(result);
		Log.exit(this, METHOD);

		return resultPack.cmdExit(false);
	}

	/**
	 * Returns the source nicknames of the pairs stored for this driver, session and sequence.
	 * These are compared with hardware volume names.
	 */
	protected Collection<String> getSessionVolumes() {
		Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(getDriverName(), getSessionName(), getSequenceName());
		ArrayList<String> volumeNames = new ArrayList<String>(pairs.size());
		for(PairLocal p : pairs) {
			volumeNames.add(p.getSourceNickname());
		}

		return volumeNames;
	}

	/**
	 * Maps each name to itself so that presence can be tested by key. Hashtable does not accept
	 * null, so a null name would throw NullPointerException.
	 */
	private Hashtable<String, String> getSessionVolumesLookup(Collection<String> volumes) {
		Hashtable<String, String> vols = new Hashtable<String, String>(volumes.size());
		for(String volName : volumes) {
			vols.put(volName, volName);
		}

		return vols;
	}


	/**
	 * Hardware volume names mapped to themselves for presence tests. Snapshot names are included.
	 */
	private Hashtable<String, String> getXIVVolumesLookup(Collection<XIVVolume> volumes) {
		Hashtable<String, String> vols = new Hashtable<String, String>(volumes.size());
		for(XIVVolume xivVolume : volumes) {
			vols.put(xivVolume.getName(), xivVolume.getName());
		}
		return vols;
	}

	/**
	 * Matches the group's volumes to the session, then creates or overwrites the snap group.
	 * Example: the group holds vol1, vol2 and snapshot s1, and the session has vol1 and vol3. vol2
	 * is reported as extra and the method stops. If the session had vol1, vol2 and vol3, vol3
	 * would be added and the snap would go ahead. A CSMException at any step becomes one generic
	 * error message.
	 */
	protected CmdResult[] snapInternalHelper(ResultPackage resultPack, XIVSnapGroup group, XIVConsistencyGroup xivConsistencyGroup, boolean overwriteSnapGroup) {
		final String METHOD = "snapInternalHelper";


		IXIVHardwareClient hw = getXIVHardwareClient();

		try {


			//get a list of volumes from the consistency group
			XIVQueryVolumeResult xivQueryVolumeResult = queryVolumes(hw, xivConsistencyGroup);

			//compute list of volumes that need to be added (if any)
			Collection<XIVVolume> xivVolumes = xivQueryVolumeResult.getVolumes();
			// The hardware names, snapshots included, are used to decide which session volumes
			// must be added.
			Map<String, String> xivVolumeLookup = getXIVVolumesLookup(xivVolumes);
			Collection<String> sessionVolumes = getSessionVolumes();
			Map<String, String> sessionVolumeLookup = getSessionVolumesLookup(sessionVolumes);

			//check if the hardware group contains volumes that are not in this session
			boolean extraVolumesFound = false;
			// An extra volume on the hardware would make the snap group cover volumes the session
			// does not own, so this check stops the command.
			for(XIVVolume xivVolume : xivVolumes) {
				//we don't include snapshots
				if(xivVolume.isSnapshot()) {
					continue;
				}
				// Each extra volume gets its own message.
				if(!volumeInSession(sessionVolumeLookup, xivVolume.getName())) {
					//extra volume on hardware
					Log.error(this, METHOD, "Volume on the hardware " + xivVolume.getName() + " is not in this session.");
					CmdResult cmdResult = new CmdResult("IWNR2502E",
							new String[] {xivVolume.getName()});
					resultPack.setAdditionalMsg(cmdResult);
					extraVolumesFound = true;
				}
			}

			// The loop does not stop at the first extra, so all of them are reported before
			// returning.
			if(extraVolumesFound) {
				Log.exit(this, METHOD);
				return resultPack.cmdExit();
			}

			// Session volumes that are missing from the hardware group.
			Collection<String> volumesToAdd = new ArrayList<String>();
			for(String volName : sessionVolumes) {
				if(!volumeOnHardware(xivVolumeLookup, volName)) {
					Log.info(this, METHOD, "Volume " + volName + " does not exist in the hardware session, adding it in");
					volumesToAdd.add(volName);
				}
			}

			//add the volumes to the hardware
			if(!volumesToAdd.isEmpty()) {
				// Adds all missing volumes in one call.
				CommandResult cmdResult = addVolumes(hw, xivConsistencyGroup, volumesToAdd);
				// Only this message key is treated as a failed add. Its sub-results are copied
				// into the package and the snap group is not touched. Any other key goes on to the
				// snap group step.
				if(cmdResult.getMsgKey().equalsIgnoreCase("IWNH1001E")) {
					for(CommandResult r : cmdResult.getTheResults()) {
						resultPack.setAdditionalMsg(r);
					}
					Log.error(this, METHOD, "The system was not able to add volumes to the consistency group.");
					Log.exit(this, METHOD);
					return resultPack.cmdExit();
				}
			}

			//create or update the snap group unless an error occurred
			CommandResult cmdResult;
			// The overwrite flag wins over group. A null group creates a snap group with hardware
			// defaults; otherwise the given descriptor is used.
			if(overwriteSnapGroup) {
				cmdResult = overwriteSnapGroup(hw, group);
			} else if(group == null) {
				cmdResult = createSnapGroup(hw, xivConsistencyGroup);
			} else {
				cmdResult = createSnapGroup(hw, xivConsistencyGroup, group);
			}

			// Only a failed snap group call adds a message.
			if(!cmdResult.isSuccessful()) {
				resultPack.setAdditionalMsg(cmdResult);
			}

		} catch(CSMException csmEx) {
			Log.exception(this, METHOD, csmEx);
			CmdResult cmdResult = new CmdResult("IWNR2503E",
					new String[] {});
			resultPack.setAdditionalMsg(cmdResult);
		}

		// Every path that does not return early ends here, including the CSMException path.
		return resultPack.cmdExit();
	}

	/**
	 * Despite its name, checks the cg ID. It is false for a null group, a null consistency group,
	 * or a null or empty cg ID.
	 */
	boolean validateCgName(XIVSnapGroup group) {
		if( (group == null) || 
				(group.getConsistencyGroup() == null) || 
				(group.getConsistencyGroup().getCgID() == null) || 
				("".equals(group.getConsistencyGroup().getCgID())) ) {
			return false;
		}

		return true;
	}

	/**
	 * Compares cg IDs with equals. The callers run validateCgName on both groups first, so the IDs
	 * are non-null.
	 */
	boolean validateSameCgID(XIVSnapGroup source,
			XIVSnapGroup target) {
		if(source.getConsistencyGroup().getCgID().equals(target.getConsistencyGroup().getCgID()) ) {
			return true;
		}
		return false;
	}


	/**
	 * A name is in the session when the lookup has an entry for it.
	 */
	private boolean volumeInSession(Map<String, String> volumeMap, String volName) {
		return volumeMap.get(volName) != null;
	}


	/**
	 * A name is on the hardware when the lookup has an entry for it.
	 */
	private boolean volumeOnHardware(Map<String, String> volumeMap, String volName) {
		return volumeMap.get(volName) != null;
	}

	/**
	 * Delegates to the base class with no added behaviour.
	 */
	@Override
	protected IXIVHardwareClient getXIVHardwareClient() {
		return super.getXIVHardwareClient();

	}


	/**
	 * Looks up this driver's element in the element catalog. A failed lookup throws
	 * ControlException with the lookup's key and inserts. Success returns the first entity, cast
	 * to Element.
	 */
	protected Element getPoolElement() throws ControlException {
		ECMgr ec = CSM.getECMgr();
		ElementCatalogResult result = ec.getElement(getDriverName());
		if(!result.isSuccessful()) {
			throw new ControlException(result.getMsgKey(), result.getInserts());
		} else {
			// Only the first entity is used. The cast assumes the catalog returned an Element.
			Element element = (Element) result.getEntities()[0];
			return element;
		}
	}

	/**
	 * Builds the creator that createOrUpdateConsistencyGroup uses when it must create a group. The
	 * element must exist or a ControlException names the driver.
	 */
	protected XIVConsistencyGroupCreator createXIVSnapshotCGCreator(IXIVHardwareClient hw) throws ControlException {
		//get the pool
		Element e = getPoolElement();
		// A null element stops the command before a creator is built.
		if(e==null) {
			throw new ControlException("IWNE9002E", new String[] {getDriverName()});
		}

		// The creator gets this driver, the hardware client, the element (looked up again) and
		// getRole1().
		return new XIVConsistencyGroupCreator(this, hw, getPoolElement(), getRole1());
	}

	/**
	 * Protected wrapper over the hardware query that snapInternalHelper uses, so a subclass can
	 * override this single call.
	 */
	protected XIVQueryVolumeResult queryVolumes(IXIVHardwareClient hw, XIVConsistencyGroup xivConsistencyGroup) throws CSMException {
		return hw.queryVolumes(xivConsistencyGroup);
	}


	/**
	 * Creates a snap group in the consistency group without a descriptor.
	 */
	protected CommandResult createSnapGroup(IXIVHardwareClient hw,
			XIVConsistencyGroup xivConsistencyGroup) throws CSMException {
		return hw.createSnapGroup(xivConsistencyGroup);
	}

	/**
	 * Creates a snap group in the consistency group from the given descriptor.
	 */
	protected CommandResult createSnapGroup(IXIVHardwareClient hw,
			XIVConsistencyGroup xivConsistencyGroup, XIVSnapGroup group) throws CSMException {
		return hw.createSnapGroup(xivConsistencyGroup, group);
	}

	/**
	 * Overwrites an existing snap group. Reached when snapInternalHelper is called with the
	 * overwrite flag.
	 */
	protected CommandResult overwriteSnapGroup(IXIVHardwareClient hw,
	        XIVSnapGroup snapGroup) throws CSMException {
	    return hw.overwriteSnapGroup(snapGroup);
	}

	/**
	 * Adds the named volumes to the consistency group. The result's message key decides whether
	 * snapInternalHelper stops.
	 */
	protected CommandResult addVolumes(IXIVHardwareClient hw,
			XIVConsistencyGroup xivConsistencyGroup,
			Collection<String> volumes) throws CSMException {
		return hw.addVolumes(xivConsistencyGroup, volumes);
	}

	/**
	 * Locks a snap group after the cg ID check. The hardware result is always added.
	 */
	@Override
	public CmdResult[] lockSnapGroup(XIVSnapGroup group) {
		final String METHOD = "lockSnapGroup";
		Log.entry(this, METHOD, group);

		ResultPackage resultPack = new ResultPackage(new Date());


		if( !validateCgName(group) ) {
			Log.exit(this, METHOD, "Consistency group has not yet been created");
			resultPack.setAdditionalMsg("IWNR2504E", new String[] {getSessionName() });
			return resultPack.cmdExit();
		}


		IXIVHardwareClient hw = getXIVHardwareClient();
		CommandResult result = hw.lockSnapGroup(group);
		Log.debug(this, METHOD, "Result = " + result.getMsgKey());
		resultPack.setAdditionalMsg(result);
		Log.exit(this, METHOD);
		return resultPack.cmdExit(false);

	}


	/**
	 * Overwrites a snap group through snapInternalHelper, using the snap group's own consistency
	 * group. Volume matching runs first, but createOrUpdateConsistencyGroup is not called, unlike
	 * in snap.
	 */
	@Override
	public CmdResult[] overwriteSnapGroup(XIVSnapGroup group) {
		final String METHOD = "overwriteSnapGroup";
		Log.entry(this, METHOD, group);

		ResultPackage resultPack = new ResultPackage(new Date());

		if( !validateCgName(group) ) {
			Log.exit(this, METHOD, "Consistency group has not yet been created");
			resultPack.setAdditionalMsg("IWNR2504E", new String[] {getSessionName() });
			return resultPack.cmdExit();
		}

		// The overwrite flag makes snapInternalHelper call overwriteSnapGroup instead of creating
		// a new snap group.
		CmdResult[] res = snapInternalHelper(resultPack, group, group.getConsistencyGroup(), true);
		Log.exit(this, METHOD);

		return res;
	}


	/**
	 * Changes a snap group's deletion priority. The cg ID must be valid and the priority non-null.
	 * The hardware result is always added.
	 */
	@Override
	public CmdResult[] changeDeletionPriority(XIVSnapGroup group, XIVDeletionPriority priority) {
		final String METHOD = "changeDeletionPriority";
		Log.entry(this, METHOD, group, priority);

		ResultPackage resultPack = new ResultPackage(new Date());

		if( !validateCgName(group) ) {
			Log.exit(this, METHOD, "Consistency group has not yet been created");
			resultPack.setAdditionalMsg("IWNR2504E", new String[] {getSessionName() });
			return resultPack.cmdExit();
		}

		// A null priority is rejected before the hardware is called.
		if( priority == null) {
			Log.exit(this, METHOD, "priority cannot be null.");
			resultPack.setAdditionalMsg("IWNR2508E", new String[] {getSessionName() });
			return resultPack.cmdExit();
		}

		IXIVHardwareClient hw = getXIVHardwareClient();
		CommandResult result = hw.changeSnapGroupDeletionPriority(group, priority);
		Log.debug(this, METHOD, "Result = " + result.getMsgKey());
		resultPack.setAdditionalMsg(result);
		Log.exit(this, METHOD);
		return resultPack.cmdExit(false);
	}


	/**
	 * Unlocks a snap group after the cg ID check. The hardware result is always added.
	 */
	@Override
	public CmdResult[] unlockSnapGroup(XIVSnapGroup group) {
		final String METHOD = "unlockSnapGroup";
		Log.entry(this, METHOD, group);

		ResultPackage resultPack = new ResultPackage(new Date());

		if( !validateCgName(group) ) {
			Log.exit(this, METHOD, "Consistency group has not yet been created");
			resultPack.setAdditionalMsg("IWNR2504E", new String[] {getSessionName() });
			return resultPack.cmdExit();
		}

		IXIVHardwareClient hw = getXIVHardwareClient();
		CommandResult result = hw.unlockSnapGroup(group);
		Log.debug(this, METHOD, "Result = " + result.getMsgKey());
		resultPack.setAdditionalMsg(result);
		Log.exit(this, METHOD);
		return resultPack.cmdExit(false);

	}

	/**
	 * Returns null without doing anything. No group name is applied.
	 */
	@Override
	public Collection<CmdResult> setUserDefinedCGName(String cgName) throws ControlException {
		return null;
	}

}
