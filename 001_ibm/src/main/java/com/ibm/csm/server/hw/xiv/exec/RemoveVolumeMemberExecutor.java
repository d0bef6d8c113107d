/*
 * Removes volumes by name from their consistency group, then expires the cached snap groups of the
 * group given at construction once the batch ends.
 */
package com.ibm.csm.server.hw.xiv.exec;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.cg.ConsistencyGroupService;

public class RemoveVolumeMemberExecutor extends CommandExecutor<String> {
	
	private final XIVConsistencyGroup consistencyGroup;
	private final ConsistencyGroupService service;
	
	public RemoveVolumeMemberExecutor(XIVHardwareClient hardwareClient, ConsistencyGroupService service, XIVConsistencyGroup consistencyGroup) {
		super(hardwareClient, "IWNH1641E");
		this.consistencyGroup = consistencyGroup;
		this.service = service;
	}

	@Override
	protected String executeCommand(String volumeName) throws XIVException {
		// The service call takes only the volume name; the stored group is used just for the cache
		// expiry after the batch.
		return service.removeVolumeFromConsistencyGroup(volumeName);
	}
	
	@Override
	protected void executionComplete() {
		if (consistencyGroup == null) return;
		Repository.xiv.expireSnapGroups(consistencyGroup);
	}
}
