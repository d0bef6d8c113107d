package com.ibm.csm.server.hw.xiv.exec.snap;

import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.snapgroup.SnapGroupService;

/**
 * Handles the restoration of a SnapGroup on a XIV device.
 * 
 */
public class SnapGroupRestorer extends SnapGroupCommandExecutor {

	private final SnapGroupService service;
	private final XIVSnapGroup target;

	/**
	 * Create a new instance of SnapGroupRestorer.
	 * 
	 * @param client
	 *            the XIVHardwareClient
	 * @param service
	 *            the underlying service handling the command
	 */
	public SnapGroupRestorer(XIVHardwareClient client, SnapGroupService service) {
		// With no target, restoration passes only the input's name.
		this(client, service, null);
	}

	/**
	 * Create a new instance of SnapGroupRestorer.
	 * 
	 * @param client
	 *            the XIVHardwareClient
	 * @param service
	 *            the underlying service handling the command
	 * @param target
	 *            the target snapGroup to restore
	 */
	public SnapGroupRestorer(XIVHardwareClient client, SnapGroupService service,
			XIVSnapGroup target) {
		super(client, "IWNH1660E");
		this.service = service;
		this.target = target;
	}

	@Override
	protected String executeSnapGroupCommand(XIVSnapGroup input)
			throws XIVException {

		// With a target set, both the input name and the target's name go to the service. Without
		// one, only the input name is sent. The same target is used for every input.
		if (target == null)
			return service.restoreSnapGroup(input.getName());
		else
			return service.restoreSnapGroup(input.getName(), target.getName());

	}

}
