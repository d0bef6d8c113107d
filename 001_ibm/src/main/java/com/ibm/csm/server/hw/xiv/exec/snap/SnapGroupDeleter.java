package com.ibm.csm.server.hw.xiv.exec.snap;

import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.snapgroup.SnapGroupService;

/**
 * Handles SnapGroup deletion on a XIV device.
 * 
 */
public class SnapGroupDeleter extends SnapGroupCommandExecutor {

	private final SnapGroupService service;

	/**
	 * Create a new instance of SnapGroupDeleter.
	 * 
	 * @param client
	 *            the XIVHardwareClient
	 * @param service
	 *            the underlying service handling the command
	 */
	public SnapGroupDeleter(XIVHardwareClient client, SnapGroupService service) {
		// IWNH1662E is the error key returned when deletion fails.
		super(client, "IWNH1662E");
		this.service = service;
	}

	@Override
	protected String executeSnapGroupCommand(XIVSnapGroup input)
			throws XIVException {
		// Deletes by snap group name. The base class has already recorded its consistency group
		// for cache expiry.
		return service.deleteSnapGroup(input.getName());
	}

}
