package com.ibm.storage.csm.gui.tasks;

import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.system.CSMSystem;

/**
 * A Query Command to get volume(s). If isSingle is set, the query will return the individual volume.
 * Otherwise, the query will return a list of all volumes in the subsystem of the volume.
 */
public class QueryVolumeCommand extends Query {

	private String mVolumeId = "";
	private boolean isSingle = false;

	public QueryVolumeCommand(String volumeid, boolean isSingle) {
		mVolumeId = volumeid;
		this.isSingle = isSingle;
	}

	@Override
	public void doWork() {
		try {
			// The device id is derived from the volume id. An unknown device yields empty output
			// rather than an exception.
			final String deviceId = ElementIdUtils.getDeviceId(mVolumeId);
			final StorageSystem storageSystem = CSMSystem.getHWManager().getStorageSystem(deviceId);
			if (storageSystem != null) {
				if (isSingle) {
					//return a single volume XML tag, not a list of XML tags.
					setOutput(storageSystem.getVolumeAsXML(mVolumeId, getUser().getLocale()));
				} else {
					// The subsystem is derived from the volume id, so every volume in that
					// volume's subsystem is returned.
					final String subsystemId = ElementIdUtils.getSubsystemIdFromVolumeId(mVolumeId);
					setOutput(storageSystem.getVolumesInSubsystemAsXML(subsystemId, getUser().getLocale()));
				}
			} else {
				setOutput("");
			}
		} catch (Exception e) {
			addException(e);
		}
	}

}
