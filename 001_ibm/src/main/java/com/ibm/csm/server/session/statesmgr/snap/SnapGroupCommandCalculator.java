package com.ibm.csm.server.session.statesmgr.snap;

import com.ibm.csm.common.command.DeleteSnapGroupCommand;
import com.ibm.csm.common.command.DisbandSnapGroupCommand;
import com.ibm.csm.common.command.DuplicateSnapGroupCommand;
import com.ibm.csm.common.command.LockSnapGroupCommand;
import com.ibm.csm.common.command.OverwriteSnapGroupCommand;
import com.ibm.csm.common.command.RenameSnapGroupCommand;
import com.ibm.csm.common.command.RestoreSnapGroupCommand;
import com.ibm.csm.common.command.SetDeletionPrioritySnapGroupCommand;
import com.ibm.csm.common.command.UnlockSnapGroupCommand;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.results.query.SessionSnapGroupsInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Calculates available commands for snapshot groups in a session. This object is 
 * stateful and only should be used for one session at a time. 
 * <p>
 * Uses the information provided about snapshot groups from the snapshot session interfaces
 * to determine which snapshot groups can be restored from which and so on. 
 * <p>
 * Currently, snapshot commands which can be run at once are {@link DeleteSnapGroupCommand}, 
 * {@link DisbandSnapGroupCommand}, {@link LockSnapGroupCommand}, {@link UnlockSnapGroupCommand}, 
 * {@link DuplicateSnapGroupCommand}, {@link RenameSnapGroupCommand}, {@link SetDeletionPrioritySnapGroupCommand}
 * {@link RestoreSnapGroupCommand}, and {@link OverwriteSnapGroupCommand}. 
 * 
 * 
 *
 */
public class SnapGroupCommandCalculator {
	/** the session info we will use to calculate commands */
	private final SessionSnapGroupsInfo sessionInfo;
	/** the list of snapshot groups that are eligible to be restored to the master */
	private final Collection<XIVSnapGroup> restoreToMasterCandidates = new ArrayList<>();
	/** Whether {@code calculateAndSetAvailableSnapGroupCommands} has finished calculating the commands */
	private final AtomicBoolean commandsCalculated = new AtomicBoolean(false);
	/** the number of copy sets. Cached for easy access. */
	private final int numCopySets;
	/**
	 * snapshot group command comparator which sorts by command name 
	 */
	private static final Comparator<com.ibm.csm.common.command.SnapGroupCommand> COMPARATOR = new SnapGroupCommandNameComparator();

	/**
	 * Constructor. 
	 * @param sessionInfo
	 */
	public SnapGroupCommandCalculator(SessionSnapGroupsInfo sessionInfo) {
		if(sessionInfo == null) {
			throw new IllegalArgumentException("sessionInfo cannot be null");
		}
		this.sessionInfo = sessionInfo;
		// Read once here, so later changes to the session info do not change the master volume
		// count used below.
		numCopySets = sessionInfo.getNumCopysets();
	}

	/**
	 * Constructor. Note that the session does not have to be a real session
	 * necessarily. If you can compile a list of XIV Snapshot Groups you can 
	 * create this object and use it for calculating available commands for
	 * the snapshot groups. 
	 * @param snapGroups the Snapshot Groups to load
	 * @param numCopySets The number of copy sets in the storage-bound CG. 
	 */
	public SnapGroupCommandCalculator(Collection<XIVSnapGroup> snapGroups, int numCopySets) {
		if(snapGroups == null) {
			throw new IllegalArgumentException("SnapGroups cannot be null");
		}
		// numCopySets is not checked. A value of zero or less matches no group unless a group has
		// exactly that volume count.
		this.sessionInfo = new SessionSnapGroupsInfo(snapGroups);
		this.numCopySets = numCopySets;
	}

	/**
	 * For each snapshot group in the session, determines which commands can be run against those 
	 * snapshot groups. 
	 */
	public void calculateAndSetAvailableSnapGroupCommands() {
		// Rerunning on same session will double results
		restoreToMasterCandidates.clear();
		// set to false until it is calculated
		commandsCalculated.set(false);

		final int masterVolumeCount = numCopySets;
		// always available commands
		final List<com.ibm.csm.common.command.SnapGroupCommand> alwaysAvailableCommands = Arrays.asList(
				// Delete, Disband, Duplicate, Rename, Set Deletion Priority
				new DeleteSnapGroupCommand(),
				new DisbandSnapGroupCommand(),
				new DuplicateSnapGroupCommand(),
				new RenameSnapGroupCommand(),
				new SetDeletionPrioritySnapGroupCommand()
		);

		// Loop through each snapshot group
		for(XIVSnapGroup source: sessionInfo.getSnapGroups()) {
			// create the list of available snapshot group commands
			// for this source. 
			// start with the 'always on' commands, and add extra ones. 
			// this means the inital addAll only happens once, and not every loop cycle. 
			ArrayList<com.ibm.csm.common.command.SnapGroupCommand> availableCommands = new ArrayList<>(alwaysAvailableCommands);

			// lock group
			if(source.isLocked()) {
				// Exactly one of Lock or Unlock is offered, depending on the current state. Adding
				// here works because availableCommands is a fresh ArrayList; the Arrays.asList
				// list is fixed-size and would throw UnsupportedOperationException.
				availableCommands.add(new UnlockSnapGroupCommand());
			}
			else {
				availableCommands.add(new LockSnapGroupCommand());
			}

			// restore 
			// find 'restore from' targets
			ArrayList<XIVSnapGroup> candidates = new ArrayList<>();
			// compare source to each target group
			for(XIVSnapGroup target: sessionInfo.getSnapGroups()) {
				// a snapshot group can not be restored from itself
				if(source == target) {
					// Identity test: two distinct objects describing the same group still count as
					// restore candidates for each other.
					continue;
				}
				// snapshot restore requires the volume count to be the same
				// volume count == snapshot volume count
				if(source.getVolumeCount() != target.getVolumeCount()) {
					// Example: A and B have 3 volumes and C has 5. A gets Restore with [B], B gets
					// Restore with [A], and C gets no Restore.
					continue;
				}
				// if we get here the target can be restored to this source
				candidates.add(target);
			}
			if(!candidates.isEmpty()) {
				// add restore to the list
				availableCommands.add( new RestoreSnapGroupCommand(candidates) );
			}

			// overwrite master
			if(source.getVolumeCount() == masterVolumeCount) {
				// Overwrite is offered only when the volume count equals the copy set count.
				// Example: with 4 copy sets, a 4-volume group qualifies and a 3-volume group does
				// not.
				restoreToMasterCandidates.add(source);
				// add master command
				availableCommands.add( new OverwriteSnapGroupCommand() );
			}
			
			// sort list of commands
			Collections.sort(availableCommands, COMPARATOR);

			// set commands available for tables
			source.setAvailableCommands(availableCommands);
		}

		// finished calculating commands. 
		commandsCalculated.set(true);
	}

	/**
	 * @return A Collection of Snapshot groups which are eligible to be restored to the master volume. 
	 */
	public Collection<XIVSnapGroup> getRestoreToMasterCandidates() {
		// Computes on first call. Later calls return the cached collection until a rerun clears
		// and refills it.
		if(!commandsCalculated.get()) {
			calculateAndSetAvailableSnapGroupCommands();
		}
		// Returns the internal list itself, so a later recalculation changes what earlier callers
		// hold.
		return this.restoreToMasterCandidates;
	}

	/**
	 * Compares snapshot group commands by name. 
	 * 
	 * 
	 */
	private static class SnapGroupCommandNameComparator implements Comparator<com.ibm.csm.common.command.SnapGroupCommand> {
		@Override
		public int compare(com.ibm.csm.common.command.SnapGroupCommand sg1, com.ibm.csm.common.command.SnapGroupCommand sg2) {
			// Plain String.compareTo, so the order is case-sensitive and a null name throws
			// NullPointerException.
			return sg1.getName().compareTo(sg2.getName());
		}
	}
}
