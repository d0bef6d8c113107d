package com.ibm.csm.server.hw.xiv.exec.snap;

import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.snapgroup.SnapGroupService;

/**
 * Handles disbanding of a SnapGroup on a XIV device.
 * 
 */
public class SnapGroupDisbander extends SnapGroupCommandExecutor {

	private final SnapGroupService service;

	/**
	 * Create a new instance of SnapGroupDisbander.
	 * 
	 * @param client
	 *            the XIVHardwareClient
	 * @param service
	 *            the underlying service handling the command
	 */
	public SnapGroupDisbander(XIVHardwareClient client, SnapGroupService service) {
		// IWNH1661E is the error key returned when disbanding fails.
		super(client, "IWNH1661E");
		this.service = service;
	}

	@Override
	protected String executeSnapGroupCommand(XIVSnapGroup input)
			throws XIVException {
		// Disbands by snap group name. The base class expires the cache for its consistency group
		// afterward.
		return service.disbandSnapGroup(input.getName());
	}

}
