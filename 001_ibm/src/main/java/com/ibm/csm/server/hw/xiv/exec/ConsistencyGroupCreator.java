/*
 * Creates consistency groups, one per name in the batch, all in the pool given at construction;
 * failures are reported under IWNH1638E through the base executor's retry and result handling.
 */
package com.ibm.csm.server.hw.xiv.exec;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.cg.ConsistencyGroupService;

public class ConsistencyGroupCreator extends CommandExecutor<String> {
	
	private final ConsistencyGroupService service;
	private final String poolName;
	
	public ConsistencyGroupCreator(XIVHardwareClient hardwareClient, ConsistencyGroupService service, String poolName) {
		super(hardwareClient, "IWNH1638E");
		this.service = service;
		this.poolName = poolName;
	}
	
	@Override
	protected String executeCommand(String cgName) throws XIVException {
		return service.createConsistencyGroup(cgName, poolName);
	}
	
}
