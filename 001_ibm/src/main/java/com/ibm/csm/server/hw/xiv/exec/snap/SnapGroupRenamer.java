package com.ibm.csm.server.hw.xiv.exec.snap;

import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.snapgroup.SnapGroupService;

/**
 * Handles the renaming of a SnapGroup on a XIV Server.
 * 
 */
public class SnapGroupRenamer extends SnapGroupCommandExecutor {

	private final SnapGroupService service;
	/**
	 * One name fixed at construction and passed for every input.
	 */
	private final String newName;

	/**
	 * Create a new instance of SnapGroupRenamer.
	 * 
	 * @param client
	 *            the XIVHardwareClient
	 * @param service
	 *            the underlying service handling the command
	 * @param newName
	 *            the new name to set
	 */
	public SnapGroupRenamer(XIVHardwareClient client, SnapGroupService service,
			String newName) {
		super(client, "IWNH1663E");
		this.service = service;
		this.newName = newName;
	}

	@Override
	protected String executeSnapGroupCommand(XIVSnapGroup input)
			throws XIVException {
		// The current name of the input comes first and the new name second.
		return service.renameSnapGroup(input.getName(), newName);
	}

}
