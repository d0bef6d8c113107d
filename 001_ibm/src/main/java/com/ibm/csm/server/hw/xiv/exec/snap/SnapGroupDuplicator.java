package com.ibm.csm.server.hw.xiv.exec.snap;

import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.snapgroup.SnapGroupService;

/**
 * Handles SnapGroup duplication on a XIV device.
 * 
 */
public class SnapGroupDuplicator extends SnapGroupCommandExecutor {

	private final SnapGroupService service;

	/**
	 * Create a new instance of SnapGroupDuplicator
	 * 
	 * @param client
	 *            the XIVHardwareClient
	 * @param service
	 *            the underlying service handling the command
	 */
	public SnapGroupDuplicator(XIVHardwareClient client, SnapGroupService service) {
		// IWNH1667E is the error key returned when duplication fails.
		super(client, "IWNH1667E");
		this.service = service;
	}

	@Override
	protected String executeSnapGroupCommand(XIVSnapGroup input)
			throws XIVException {
		// Duplicates by snap group name. The base class expires the cache for its consistency
		// group afterward.
		return service.duplicateSnapGroup(input.getName());
	}
}
