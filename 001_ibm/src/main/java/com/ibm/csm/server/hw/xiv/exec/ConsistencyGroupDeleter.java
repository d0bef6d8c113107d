/*
 * Deletes consistency groups on the box, then asks the XIV repository cache to expire the snap
 * groups of the group handled last.
 */
package com.ibm.csm.server.hw.xiv.exec;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.cg.ConsistencyGroupService;

public class ConsistencyGroupDeleter extends CommandExecutor<XIVConsistencyGroup> {
	
	private final ConsistencyGroupService service;
	/**
	 * Set by each executeCommand call, so after a batch it holds the most recent group; it stays
	 * null if executeCommand never ran.
	 */
	private XIVConsistencyGroup group;
	
	public ConsistencyGroupDeleter(XIVHardwareClient hardwareClient, ConsistencyGroupService service) {
		super(hardwareClient, "IWNH1639E");
		this.service = service;
	}
	
	@Override
	protected String executeCommand(XIVConsistencyGroup group) throws XIVException {
		this.group = group;
		return service.deleteConsistencyGroup(group.getCGroupName());
	}
	
	@Override
	protected void executionComplete() {
		if (group == null) return;
		Repository.xiv.expireSnapGroups(group);
	}
	
}
