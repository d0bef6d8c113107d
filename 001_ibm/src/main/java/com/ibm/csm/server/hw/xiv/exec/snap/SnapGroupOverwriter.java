package com.ibm.csm.server.hw.xiv.exec.snap;

import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.snapgroup.SnapGroupService;

/**
 * Handles SnapGroup overwrite operation on a XIV device.
 * 
 */
public class SnapGroupOverwriter extends SnapGroupCommandExecutor {

	private final SnapGroupService service;

	/**
	 * Create a new instance of SnapGroupOverwriter.
	 * 
	 * @param client
	 *            the XIVHardwareClient
	 * @param service
	 *            the underlying service handling the command
	 */
	public SnapGroupOverwriter(XIVHardwareClient client, SnapGroupService service) {
		super(client, "IWNH1666E");
		this.service = service;
	}

	@Override
	protected String executeSnapGroupCommand(XIVSnapGroup input)
			throws XIVException {
		// Unlike the base class, this needs a consistency group. A snap group without one throws
		// NullPointerException here.
		String cgName = input.getConsistencyGroup().getCGroupName();
		return service.overwriteSnapGroup(cgName, input.getName());
	}

}
