/*
 * Stand-in for the XIV client API (a device client library): what a client keeps of one system:
 * its configuration, pools and volumes. Two are equal when they hold the same serial number.
 */
package com.ibm.replication.hw.xiv.system;

import com.ibm.replication.hw.xiv.pool.Pool;
import com.ibm.replication.hw.xiv.volume.Volume;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class XIV {
	private final Configuration configuration;
	private final Map<String, Pool> pools = new LinkedHashMap<String, Pool>();
	private final Map<String, Volume> volumes = new LinkedHashMap<String, Volume>();

	public XIV(Configuration configuration) {
		this.configuration = configuration;
	}

	public String getSerialNumber() {
		return configuration.getSerialNumber();
	}

	public String getSystemID() {
		return configuration.getSystemID();
	}

	public String getSystemName() {
		return configuration.getSystemName();
	}

	/** @return the pool of that id, or null */
	public Pool getPool(String id) {
		return pools.get(id);
	}

	public void removePool(String id) {
		pools.remove(id);
	}

	public void replacePools(Collection<Pool> newPools) {
		pools.clear();
		for (Pool p : newPools) {
			pools.put(p.getId(), p);
		}
	}

	/** @return the volume of that id, or null */
	public Volume getVolume(String id) {
		return volumes.get(id);
	}

	public Collection<Volume> getVolumes() {
		return new ArrayList<Volume>(volumes.values());
	}

	public void removeVolume(String id) {
		volumes.remove(id);
	}

	public void replaceVolumes(Collection<Volume> newVolumes) {
		volumes.clear();
		for (Volume v : newVolumes) {
			volumes.put(v.getId(), v);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof XIV && getSerialNumber().equals(((XIV) o).getSerialNumber());
	}

	@Override
	public int hashCode() {
		return getSerialNumber().hashCode();
	}
}
