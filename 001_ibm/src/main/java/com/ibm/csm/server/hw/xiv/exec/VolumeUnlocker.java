/*
 * Unlocks volumes on the box by name, one command per volume, with failures reported under
 * IWNH1679E through the base executor's retry and result handling.
 */
package com.ibm.csm.server.hw.xiv.exec;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.volume.VolumeService;

public class VolumeUnlocker extends CommandExecutor<String> {
	
	private final VolumeService service;
	
	public VolumeUnlocker(XIVHardwareClient hardwareClient, VolumeService service) {
		super(hardwareClient, "IWNH1679E");
		this.service = service;
	}
	
	@Override
	protected String executeCommand(String volumeName) throws XIVException {
		return service.unlockVolume(volumeName);
	}

}
