/*
 * Formats volumes on the box, one command per volume name, with failures reported under IWNH1685E
 * through the base executor's retry and result handling.
 */
package com.ibm.csm.server.hw.xiv.exec;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.volume.VolumeService;

public class VolumeFormatter extends CommandExecutor<String> {

	private final VolumeService service;
	
	public VolumeFormatter(XIVHardwareClient hardwareClient, VolumeService service) {
		super(hardwareClient, "IWNH1685E");
		this.service = service;
	}

	@Override
	protected String executeCommand(String volumeName) throws XIVException {
		return service.formatVolume(volumeName);
	}
	
}
