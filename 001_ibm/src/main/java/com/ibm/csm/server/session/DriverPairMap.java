/*
 * Groups PairExtended pairs under the DriverLocal that will run them and keeps a running total of
 * added pairs. Callers get a clone of the command flags instead of the stored object.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.session.driver.internal.PairExtended;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DriverPairMap {
	private Map<DriverLocal, List<PairExtended>> mapping = new HashMap<DriverLocal, List<PairExtended>>();
	private CmdFlags flags = null;
	private int count = 0;

	DriverPairMap(CmdFlags flags){
		this.flags = flags;
	}

	/**
	 * A live view of the map's keys, not a snapshot.
	 */
	public Collection<DriverLocal> getDrivers() {
		return mapping.keySet();
	}

	public List<PairExtended> getPairsForDriver(DriverLocal driver) {
		return mapping.get(driver);
	}

	/**
	 * A null driver or null pair is dropped and not counted. Repeated adds of the same pair are
	 * stored and counted again.
	 */
	public void addPair(DriverLocal driver, PairExtended pair) {
		if(null == pair || null == driver) {
			return;
		}

		List<PairExtended> pairsForDriver = mapping.get(driver);

		if(pairsForDriver == null){
			pairsForDriver = new ArrayList<PairExtended>();
			mapping.put(driver, pairsForDriver);
		}

		pairsForDriver.add(pair);
		count++;
	}

	public CmdFlags getFlags() {
		if(flags != null) {
			return flags.clone();
		}
		return flags;
	}

    public int totalNumPairs() {
    	return count;
    }
}
