/*
 * Binds a session name to one of its sequences and builds per-call objects from that pair of
 * names. Direction comes from the session's state manager, and pairs are loaded from the
 * repository by sequence and state. Handlers, drivers and listeners are created fresh on each call
 * and carry both names.
 */
package com.ibm.csm.server.openswap;

import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;

public class HSConfigSession implements OpenSwapSession<HSConfigPair> {

	private String sessionName, sequenceName;

	public HSConfigSession(String sessionName, String sequenceName) {
		this.sessionName = sessionName;
		this.sequenceName = sequenceName;
	}

	/**
	 * The sequence's boolean direction maps to Forward when true and Reverse when false, and it is
	 * read live on every call.
	 */
	public Direction getDirection() {
		StateMgr sm = getStateManager();
		SequenceInfo sequenceInfo = sm.getSequenceInfo(sequenceName);
		return Direction.valueOf(sequenceInfo.getSeqDirection());
	}

	/**
	 * Protected so that a subclass can supply a different state manager.
	 */
	protected StateMgr getStateManager() {
		return StateMgr.getStateMgr(sessionName);
	}

	public String getName() {
		return sessionName;
	}

	public String getSequenceName() {
		return sequenceName;
	}

	public ConfigurationHandler<HSConfigPair> getConfigurationHandler() {
		return new AConfigurationHandler(sessionName, sequenceName);
	}


	public Collection<HSConfigPair> getPairs() {
		ArrayList<HSConfigPair> pairs = new ArrayList<HSConfigPair>();

		// Only pairs in the "Prepared" state are returned; each repository record becomes a new
		// HSConfigPair that takes its direction from the record.
		Collection<PairLocal> repositoryPairs = Repository.pair.findPairsBySequenceAndState(sessionName, sequenceName, "Prepared");

		for (PairLocal pair: repositoryPairs)
			pairs.add(new HSConfigPair(pair));

			return pairs;
	}


	public Collection<HSConfigPair> getUnknownPairs() {
		ArrayList<HSConfigPair> pairs = new ArrayList<HSConfigPair>();

		// Matches getPairs except that it selects pairs in the "Unknown" state.
		Collection<PairLocal> repositoryPairs = Repository.pair.findPairsBySequenceAndState(sessionName, sequenceName, "Unknown");

		for (PairLocal pair: repositoryPairs)
			pairs.add(new HSConfigPair(pair));

			return pairs;
	}

	/**
	 * Each call returns a new driver bound to this session and sequence name, and the same holds
	 * for the listener below.
	 */
	public IMetroMirrorDriver getMetroMirrorDriver() {
		return new MetroMirrorSessionDriver(getName(), getSequenceName());
	}

	public ISwapActionListener getSwapActionListener() {
		return new OpenSwapActionListener(getName(), getSequenceName());
	}
}
