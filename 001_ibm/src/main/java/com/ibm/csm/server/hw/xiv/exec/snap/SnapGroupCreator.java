package com.ibm.csm.server.hw.xiv.exec.snap;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.csm.util.StringUtil;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.snapgroup.SnapGroupService;
import com.ibm.replication.hw.xiv.utils.DeletePriorityType;

/**
 * Handles SnapGroup Creation on a XIV device.
 * 
 */
public class SnapGroupCreator extends
		CommandExecutor<XIVConsistencyGroup> {

	private final SnapGroupService service;
	private final XIVSnapGroup snapGroup;

	/**
	 * Set by executeCommand so that executionComplete knows which group's cached snap groups to
	 * expire. It stays null if no command ran.
	 */
	private XIVConsistencyGroup consistencyGroup;

	/**
	 * Create a new instance of SnapGroupCreator.
	 * 
	 * @param client
	 *            the XIVHardwareClient
	 * @param service
	 *            the underlying service handling the command
	 */
	public SnapGroupCreator(XIVHardwareClient client, SnapGroupService service) {
		// With no snapGroup, creation passes only the consistency group name.
		this(client, service, null);
	}

	/**
	 * Create a new instance of SnapGroupCreator.
	 * 
	 * @param client
	 *            the XIVHardwareClient
	 * @param service
	 *            the underlying service handling the command
	 * @param snapGroup
	 *            the snapGroup being created
	 */
	public SnapGroupCreator(XIVHardwareClient client, SnapGroupService service,
			XIVSnapGroup snapGroup) {
		super(client, "IWNH1643E");
		this.service = service;
		this.snapGroup = snapGroup;
	}

	@Override
	protected String executeCommand(XIVConsistencyGroup input)
			throws XIVException {
		consistencyGroup = input;

		// Without a snapGroup, none of its name or priority options apply.
		if (snapGroup == null)
			return service.createSnapGroup(input.getCGroupName());

		// The name counts only when it is neither null nor empty. Name and priority are each
		// passed only when set, which gives four call shapes. The priority reaches the service
		// through its int value in DeletePriorityType.fromInt.
		if (StringUtil.isNotEmptyAndNotNull(snapGroup.getName())
				&& snapGroup.getDeletionPriority() != null) {
			return service.createSnapGroup(input.getCGroupName(),
					snapGroup.getName(), DeletePriorityType.fromInt(snapGroup
							.getDeletionPriority().toInt()));
		} else if (StringUtil.isNotEmptyAndNotNull(snapGroup.getName())) {
			return service.createSnapGroup(input.getCGroupName(),
					snapGroup.getName());
		} else if (snapGroup.getDeletionPriority() != null) {
			return service.createSnapGroup(input.getCGroupName(),
					DeletePriorityType.fromInt(snapGroup.getDeletionPriority()
							.toInt()));
		} else
			return service.createSnapGroup(input.getCGroupName());
	}

	@Override
	protected void executionComplete() {
		// Null when executeCommand never ran, so there is no cache to expire.
		if (consistencyGroup == null)
			return;

		Repository.xiv.expireSnapGroups(consistencyGroup);
	}

}
