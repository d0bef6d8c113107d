/*
 * Adds volumes, by name, to one consistency group through the consistency group service, one
 * command per volume, using the base executor's retry and result logic. Failure results get fuller
 * message inserts that name the volume and the group.
 */
package com.ibm.csm.server.hw.xiv.exec;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.cg.ConsistencyGroupService;

public class AddVolumeMemberExecutor extends CommandExecutor<String> {

	private final XIVHardwareClient hardwareClient;
	private final ConsistencyGroupService service;
	private final XIVConsistencyGroup consistencyGroup;	

	public AddVolumeMemberExecutor(XIVHardwareClient hardwareClient, ConsistencyGroupService service, XIVConsistencyGroup consistencyGroup) {
		super(hardwareClient, "IWNH1640E");
		this.hardwareClient = hardwareClient;
		this.service = service;
		this.consistencyGroup = consistencyGroup;
	}
	
	@Override
	protected String executeCommand(String volumeName) throws XIVException {
		return service.addVolumeToConsistencyGroup(consistencyGroup.getCGroupName(), volumeName);
	}
	
	@Override
	protected CommandResult processResults(String result, String cmdFailedMsgID, String volumeName) {
		CommandResult cmdResult = super.processResults(result, cmdFailedMsgID, volumeName);

		// IWNH1640E is this executor's failure key, so this branch runs only for non-SUCCESS
		// replies; the inserts become volume, group name, box and raw reply.
		if ("IWNH1640E".equals(cmdResult.getMsgKey())) {
			cmdResult.setInserts(new String[]{volumeName, consistencyGroup.getCGroupName(), hardwareClient.getBoxIDAndName(), result});
		}

		return cmdResult;
	}
}
