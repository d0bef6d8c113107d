/*
 * Queries XIV volumes, either all of them, those of one consistency group or those of one pool,
 * and formats or unlocks volumes given by name. No call declares an exception.
 */
package com.ibm.csm.common.iface.hw.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryVolumeResult;

import java.util.Collection;

/**
 * The volume operations of an XIV hardware client.
 */
public interface IVolume
{
	XIVQueryVolumeResult queryVolumes(XIVConsistencyGroup group);

	XIVQueryVolumeResult queryVolumes();

	XIVQueryVolumeResult queryVolumesByPool(String poolName);

	CommandResult formatVolumes(Collection<String> volumeNames);

	CommandResult unlockVolumes(Collection<String> volumeNames);
}
