/*
 * Changes the deletion priority of snap groups on the box to the one value given at construction.
 * Each snap group goes through the inherited retry run, which records its consistency group so the
 * cached snap groups of that group are expired when execution completes. An
 * IllegalArgumentException during that run is turned into an error result instead of escaping.
 */
package com.ibm.csm.server.hw.xiv.exec.snap;

import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.snapgroup.SnapGroupService;
import com.ibm.replication.hw.xiv.utils.DeletePriorityType;

/**
 * Handles SnapGroup Priority Change on XIV device.
 * 
 */
public class SnapGroupDeletionPriorityChanger extends
		SnapGroupCommandExecutor {

	private final SnapGroupService service;
	private final XIVDeletionPriority priority;
	/**
	 * Kept so executeWithRetry can name the box in the failure result it builds itself.
	 */
	private final XIVHardwareClient hardwareClient;

	/**
	 * Create a new instance of SnapGroupDeletionPriorityChanger.
	 * 
	 * @param client
	 *            the XIVHardwareClient
	 * @param service
	 *            the underlying service handling the command
	 * @param priority
	 *            the SnapGroup deletion priority to set to
	 */
	public SnapGroupDeletionPriorityChanger(XIVHardwareClient client,
			SnapGroupService service, XIVDeletionPriority priority) {
		super(client, "IWNH1664E");
		this.service = service;
		this.priority = priority;
		this.hardwareClient = client;
	}

	@Override
	protected CommandResult executeWithRetry(XIVSnapGroup input)
			throws XIVException {
		final String METHOD = "executeWithRetry";
		CommandResult result = null;

		// An IllegalArgumentException is logged and replaced by an IWNH1664E result, the same key
		// given to the superclass as the failure code, with the box ID and name and the exception
		// message as inserts.
		try {
			result = super.executeWithRetry(input);
		} catch (IllegalArgumentException iex) {
			Log.exception(this, METHOD, iex);
			result = new CommandResult("IWNH1664E", new String[] {
					hardwareClient.getBoxIDAndName(), iex.getMessage() });
		}

		return result;
	}

	@Override
	protected String executeSnapGroupCommand(XIVSnapGroup input)
			throws XIVException {
		// The stored priority is mapped through its integer value into the service's
		// DeletePriorityType, so every snap group handled by this instance gets the same priority.
		return service.changeSnapGroupPriority(input.getName(),
				DeletePriorityType.fromInt(priority.toInt()));
	}

}
