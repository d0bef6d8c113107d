/*
 * Polls SVC remote copy pairs and checks whether their stored states agree with the states on the
 * hardware. buildPollingMap collects the drivers of both remote copy control classes and loads
 * each driver's pairs that are not in Defined state. Each pair outside a hardware consistency
 * group becomes a continuous relationship in one shared polling map. The overridden hooks of
 * PairStatePollingTask then query those relationships through the SVC hardware manager and compare
 * hardware states with stored states in isIdenticalStates.
 */
package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;

import java.util.ArrayList;
import java.util.Collection;

final class SvcRemotePairPollingTask extends PairStatePollingTask<SVCVolumeIdentification, SVCVolumeIdentification> {
	/* Default polling timer */
	private static final int DEAFULT_POLLING_TIMER_SECS = 120;
	
	/* Property group for this polling task */
    private static final String PROPERTY_NAME = "svc.pair.remote";
    
    /* Control Class Names for Remote Copy */
    private static final String SVC_MM_CONTROL_CLASS = "SVCMM";
    private static final String SVC_GM_CONTROL_CLASS = "SVCGM";
		
	@SuppressWarnings("nls")
	public SvcRemotePairPollingTask () {
		// The task name, the 120-second default timer and the property group are handed to the
		// base class.
		super("PollSvcRemote", DEAFULT_POLLING_TIMER_SECS, PROPERTY_NAME);
	}
	
	@Override
	protected RelationshipResult queryRelationships(String sourceBoxName, SVCVolumeIdentification[] sourceVolumes, SVCVolumeIdentification[] targetVolumes) {
		// The source box name is not used: one SVC hardware manager answers for all volumes,
		// unlike the XIV task, which looks up a client per box.
		return CSM.getSvcHwMgr().queryRelationships(sourceVolumes, targetVolumes);
	}

	@SuppressWarnings("nls")
	@Override
	protected boolean isIdenticalStates(String csmState, String hwState) {
		// Any hardware state not listed falls through to false, so an unknown state never counts
		// as a match. Both arguments must be non-null because equals is called on them. Example:
		// hwState DUPLEX with csmState Prepared gives true, and with Preparing gives false.
		boolean identicalState = false;
		
		if ( hwState.equals("Defined") || hwState.equals("Defined")) {
			identicalState = csmState.equals("Defined");
		} else if (hwState.equals("DUPLEX")) {
			identicalState = csmState.equals("Prepared");
		} 
		else if (hwState.equals("SUSPENDED")) {
			// A hardware SUSPENDED state matches both Suspended and Target Available, while
			// BROKEN, FRACTURED_IDLE and SUSPENDING match only Suspended.
			identicalState = csmState.equals("Suspended") || csmState.equals("Target Available");
		} 
		else if (hwState.equals("BROKEN") || hwState.equals("FRACTURED_IDLE") || hwState.equals("SUSPENDING")) {
			identicalState = csmState.equals("Suspended");
		} 
		else if (hwState.equals("SYNCHRONIZING")) {
			identicalState = csmState.equals("Preparing");
		}

		
		return identicalState;

	}
	
	@Override
	protected boolean extraEventCheck(Relationship<SVCVolumeIdentification, SVCVolumeIdentification> rel) {
		// No extra event condition is checked for SVC relationships.
		return false;
	}
	
	@Override
	protected PollingMap<SVCVolumeIdentification, SVCVolumeIdentification> buildPollingMap() {
		PollingMap<SVCVolumeIdentification, SVCVolumeIdentification> pollingMap = new PollingMap<SVCVolumeIdentification, SVCVolumeIdentification>();
		
		// Pick up all SVC remote copy drivers
		Collection<DriverLocal> drivers = findSVCRemoteCopyDrivers();
		// With each drivers go find all the SVC Pairs 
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
	protected Collection<DriverLocal> findSVCRemoteCopyDrivers() {
		ArrayList<DriverLocal> drivers = new ArrayList<DriverLocal>();
		try {
			// Both lookups append to one list, so if the second lookup throws, the drivers from
			// the first are still returned.
			drivers.addAll(Repository.driver.findAllDriversByControlClass(SVC_MM_CONTROL_CLASS));
			drivers.addAll(Repository.driver.findAllDriversByControlClass(SVC_GM_CONTROL_CLASS));
		} catch (Throwable t) {
			// Any Throwable is logged rather than passed on, so the poll goes ahead with whatever
			// drivers were found, possibly none.
			Log.exception(this, "findSVCRemoteCopyDrivers", t);
		}
		return drivers;
	}
	
	protected void addPairsToPollingMap(Collection<PairLocal> pairs, PollingMap<SVCVolumeIdentification, SVCVolumeIdentification> pollingMap) {
		if (pairs.isEmpty())
			return;

		for (PairLocal pair : pairs) {
			try {
				// Pairs in a hardware consistency group are skipped and are not polled one by one.
				if ( pair.getIsInHWConsistencyGroup() )  continue;
				SVCContinuousRelationship relationship = createRelationship(pair);
				pollingMap.add(relationship);
			} catch (Throwable t) {
				// A failure on one pair is logged and the loop moves on, so one bad pair does not
				// drop the rest.
				Log.exception(this, "addPairsToPollingMap", t); //$NON-NLS-1$
			}
		}
	}

	protected SVCContinuousRelationship createRelationship(PairLocal pair) throws VolumeBuildException {
		SVCContinuousRelationship relationship = null;
		
		SVCVolumeIdentification source = new SVCVolumeIdentification( pair.getSourceID() );
		SVCVolumeIdentification target = new SVCVolumeIdentification( pair.getTargetID() );
		
		// When the direction flag is false, the relationship runs from the pair's target to its
		// source. For example, a pair stored as A to B with direction false yields a relationship
		// from B to A.
		if ( pair.getDirection() ) {
			relationship = new SVCContinuousRelationship(source, target, pair.getState());
		} else {
			relationship = new SVCContinuousRelationship(target, source, pair.getState());
		}
		
		return relationship;
	}
}
