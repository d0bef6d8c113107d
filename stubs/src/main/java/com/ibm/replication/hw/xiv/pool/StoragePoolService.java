/*
 * Stand-in for the XIV client API (a device client library): the storage pools of the in-memory system.
 */
package com.ibm.replication.hw.xiv.pool;

import com.ibm.replication.hw.xiv.Connection;
import com.ibm.replication.hw.xiv.InMemoryXIV;
import com.ibm.replication.hw.xiv.XIVException;

import java.util.ArrayList;
import java.util.Collection;

public class StoragePoolService {
	private final Connection connection;

	public StoragePoolService(Connection connection) {
		this.connection = connection;
	}

	public Collection<Pool> getPools() throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			return new ArrayList<Pool>(x.pools.values());
		}
	}
}
