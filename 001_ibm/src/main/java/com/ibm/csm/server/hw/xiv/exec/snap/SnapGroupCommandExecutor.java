package com.ibm.csm.server.hw.xiv.exec.snap;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base class that handles SnapGroup commands on a XIV device.
 * 
 */
public abstract class SnapGroupCommandExecutor extends
		CommandExecutor<XIVSnapGroup> {

	/**
	 * Consistency groups recorded by executeCommand, so that executionComplete can expire their
	 * cached snap groups. Duplicates are kept.
	 */
	private Collection<XIVConsistencyGroup> consistencyGroups = new ArrayList<XIVConsistencyGroup>();

	/**
	 * Create a new instance of SnapGroupCommandExecutor.
	 * 
	 * @param client
	 *            the XIVHardwareClient
	 * @param failedReturnCode
	 *            the error Key to return if the command fails
	 */
	public SnapGroupCommandExecutor(XIVHardwareClient client,
			String failedReturnCode) {
		super(client, failedReturnCode);
	}

	@Override
	protected String executeCommand(XIVSnapGroup input) throws XIVException {
		// Only inputs that carry a consistency group are recorded. A snap group with no group
		// still runs its command.
		XIVConsistencyGroup cg = input.getConsistencyGroup();
		if (cg != null)
			consistencyGroups.add(cg);

		// Subclasses run the device command here. The group is already recorded, so its cache is
		// expired even if this call throws.
		return executeSnapGroupCommand(input);
	}

	protected abstract String executeSnapGroupCommand(XIVSnapGroup input)
			throws XIVException;

	@Override
	protected void executionComplete() {
		for (XIVConsistencyGroup cg : consistencyGroups) {
			if (cg == null)
				continue;

			// Expires the repository's snap groups for each recorded consistency group after the
			// commands have run.
			Repository.xiv.expireSnapGroups(cg);
		}
	}

}
