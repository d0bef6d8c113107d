/*
 * Builds the set of XIV remote copy pairs to poll and supplies the XIV-specific hooks of
 * PairStatePollingTask. Drivers of both remote copy control classes are gathered, and their pairs
 * not in Defined state are filtered to those that are shadowing and outside hardware consistency
 * groups. These pairs become continuous relationships, whose volume ids carry nicknames, in one
 * polling map. queryRelationships sends each query through the hardware client found for the
 * source box, and isIdenticalStates decides whether a hardware state agrees with the stored one.
 */
package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.base.xiv.XIVVolumeIdentification;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.Log;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Polling task that checks whether the state of XIV remote copy pairs
 * matches the state on the XIV hardware.
 *
 */
public class XIVRemotePairPollingTask extends PairStatePollingTask<XIVVolumeIdentification, XIVVolumeIdentification> {
	/* This is the desired polling timer in seconds - */
	private static final int DEAFULT_POLLING_TIMER_SECS = 60; // 1 min
	
	/* Identifies the PROPERTY group can be accessed via */
	private static final String PROPERTY_NAME = "xiv.pair.remote";
	
	/* Control Class Names for Remote Copy */
	private static final String XIV_MM_CONTROL_CLASS = "XIVMM";
	private static final String XIV_GM_CONTROL_CLASS = "XIVGM";
	
	@SuppressWarnings("nls")
	public XIVRemotePairPollingTask () {
		// The task name, the 60-second default timer and the property group are handed to the base
		// class.
		super("PollXIVRemote", DEAFULT_POLLING_TIMER_SECS, PROPERTY_NAME);
	}
	
	@Override
	protected PollingMap<XIVVolumeIdentification, XIVVolumeIdentification> buildPollingMap() {
		PollingMap<XIVVolumeIdentification, XIVVolumeIdentification> pollingMap = new PollingMap<XIVVolumeIdentification, XIVVolumeIdentification>();
		
		// Pick up all XIV remote copy drivers
		Collection<DriverLocal> drivers = findXIVRemoteCopyDrivers();
		// With each drivers go find all the XIV Pairs 
		for (DriverLocal driver : drivers) {
			// Pair that are in Defined state are considered as PASSIVE, so we can 
			// filter them out.
			Collection<PairLocal> pairs = Repository.pair.findPairsByDriverAndNotInStates(driver, "Defined" );
			// Every driver adds to the same map, so pairs from both control classes are polled in
			// one run.
			addPairsToPollingMap(pairs, pollingMap);
		}
		return pollingMap;
	}

	@SuppressWarnings("nls")
	protected Collection<DriverLocal> findXIVRemoteCopyDrivers() {
		ArrayList<DriverLocal> drivers = new ArrayList<DriverLocal>();
		try {
			// Both lookups append to one list, so drivers from the first lookup survive a failure
			// in the second, and any Throwable is only logged.
			drivers.addAll(Repository.driver.findAllDriversByControlClass(XIV_MM_CONTROL_CLASS));
			drivers.addAll(Repository.driver.findAllDriversByControlClass(XIV_GM_CONTROL_CLASS));
		} catch (Throwable t) {
			Log.exception(this, "findXIVRemoteCopyDrivers", t);
		}
		return drivers;
	}
	
	protected void addPairsToPollingMap(Collection<PairLocal> pairs, PollingMap<XIVVolumeIdentification, XIVVolumeIdentification> pollingMap) {
		// An empty collection returns at once, and pairs must not be null because this check lies
		// outside the per-pair try.
		if (pairs.isEmpty())
			return;

		for (PairLocal pair : pairs) {
			try {
				// Only shadowing pairs outside a hardware consistency group are polled, whereas
				// the SVC task has no shadowing check.
				if ( !pair.getIsShadowing() || pair.getIsInHWConsistencyGroup() )
					continue;
				XIVContinuousRelationship relationship = createRelationship(pair);
				pollingMap.add(relationship);
			} catch (Throwable t) {
				// A failure on one pair is logged and the remaining pairs are still added.
				Log.exception(this, "addPairsToPollingMap", t); //$NON-NLS-1$
			}
		}
	}

	protected XIVContinuousRelationship createRelationship(PairLocal pair) throws VolumeBuildException {
		XIVContinuousRelationship relationship = null;
		
		// Each volume id is built from both the stored ID and the nickname.
		XIVVolumeIdentification source = new XIVVolumeIdentification( pair.getSourceID(), pair.getSourceNickname() );
		XIVVolumeIdentification target = new XIVVolumeIdentification( pair.getTargetID(), pair.getTargetNickname() );
		
		// When the direction flag is false, source and target are swapped, so a pair stored as A
		// to B yields a relationship from B to A.
		if ( pair.getDirection() ) {
			relationship = new XIVContinuousRelationship(source, target, pair.getState());
		} else {
			relationship = new XIVContinuousRelationship(target, source, pair.getState());
		}
		
		return relationship;
	}
	
	@Override
	protected boolean extraEventCheck(Relationship<XIVVolumeIdentification, XIVVolumeIdentification> rel) {
		// No extra event condition is checked for XIV relationships.
		return false;
	}
	
	@SuppressWarnings("nls")
	@Override
	protected boolean isIdenticalStates(String csmState, String hwState) {
		// Hardware states use the stored state names, so each matches itself, and hardware
		// Suspended also matches Target Available. An unknown or null hwState gives false, because
		// the constant is the receiver of equals.
		if ( "Defined".equals(hwState) ) {
			return "Defined".equals(csmState);
		} else if ("Prepared".equals(hwState)) {
			return "Prepared".equals(csmState);
		} else if ("Preparing".equals(hwState)) {
			return "Preparing".equals(csmState);
		} else if  ("Suspended".equals(hwState)) {
			return "Suspended".equals(csmState) || "Target Available".equals(csmState);
		}
		return false;
	}

	@Override
	protected RelationshipResult queryRelationships(String sourceBoxName, XIVVolumeIdentification[] sourceVolumes, XIVVolumeIdentification[] targetVolumes) {
		// The client is chosen by source box name, and this method assumes a client exists for
		// that box.
		IXIVHardwareClient client = CSM.getXivHwMgr().findXIVHardwareClient(sourceBoxName);
		return client.queryRemoteCopyRelationships(sourceVolumes, targetVolumes);
	}
}
