/*
 * Periodically checks the RPO status of every session whose copy rules are GMXIVRules and raises
 * or clears a severe RpoLaggingMessage on that session's state manager. schedule registers this
 * work with the CSMPOLL scheduler at the configured interval, and cancel removes it. Each run of
 * work lists the session overviews. For each sequence and driver of a session, monitorRPO queries
 * the consistency group mirror through the driver's primary hardware client. A Prepared session
 * with a lagging sync state gets the message added. An RPO_OK state, or any other checked session
 * state, removes it. The constructor throws unless the CSMPOLL scheduler already exists.
 */
package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.hw.base.xiv.XIVSyncState;
import com.ibm.csm.common.hw.results.xiv.XIVQueryMirrorResult;
import com.ibm.csm.common.policy.rules.GMXIVRules;
import com.ibm.csm.common.policy.status.RpoLaggingMessage;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionAttributes;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.driver.XIVGMDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

import java.util.Collection;

public class XIVGMRPOMonitor implements Work {
	/**
	 * Interval in milliseconds, as handed to the scheduler.
	 */
	private final long pollingInterval;
	private final SchedulerService ss;
	
	/* Default Schedule Interval */
	private static final int DEFAULT_INTERVAL_SECONDS = 30; 
	
	/** The Min interval we support for polling. */
	private static final int MIN_INTERVAL_SECONDS = 10; 
	private static final int MS_PER_SECONDS = 1000;

	public XIVGMRPOMonitor () {
		// The property key is this class's fully qualified name followed by .interval_secs, and
		// the default is 30 seconds.
		int interval = CSMConfiguration.get(XIVGMRPOMonitor.class.getName() + ".interval_secs", DEFAULT_INTERVAL_SECONDS); //$NON-NLS-1$
		// Values below 10 are raised to 10, so a configured 5 becomes an interval of 10000 ms,
		// while the default 30 gives 30000 ms.
		if ( interval < MIN_INTERVAL_SECONDS) {
			RMLog.log.warning(this, "XIVGMRPOMonitor", "Interval too small: " +interval ); //$NON-NLS-1$
			interval = MIN_INTERVAL_SECONDS;
		}
		pollingInterval = interval * MS_PER_SECONDS;
		ss = SchedulerService.getScheduler("CSMPOLL"); //$NON-NLS-1$
		// Fails at once instead of keeping a null scheduler that schedule and cancel would
		// dereference.
		if ( null == ss ) {
			throw new IllegalStateException("Thread pool not yet initialized"); //$NON-NLS-1$
		}
	}
	
	public void schedule () {
		// The first run is requested for the current time and then repeats every pollingInterval
		// milliseconds.
		ss.schedule(this, System.currentTimeMillis(), pollingInterval);
	}
	
	public void cancel () {
		ss.cancel(this);
	}
	
	@SuppressWarnings("nls")
	@Override
	public void work () {
		final String METHOD = "work"; //$NON-NLS-1$
		RMLog.log.entry(this, METHOD);
		
		// Monitor RPO for all XIV Global Mirror sessions
		SessionMgr sessMgr = CSM.getCSM().getSessionManager();
		
		// The whole cycle is skipped while sessions restart, and the next scheduled run tries
		// again.
		if ( sessMgr.isSessionRestarting() ) {
			RMLog.log.exit(this, METHOD, "SessionMgr restarting");
			return;
		}
		
		SessionList sessionList = sessMgr.getSessionOverviews();
		if ( !sessionList.isSuccessful() ) {
			RMLog.log.exit(this, METHOD, "Query for Sessions Failed with: "+ sessionList.toString());
			return;
		}
		
		if ( !sessionList.isEmpty()) {
			for (SessionOverview overview: sessionList.getOverviews() ) {
				// Only GMXIVRules sessions are passed on, and monitorRPO checks this again on the
				// session info it fetches itself.
				if ( overview.getCopyRules() instanceof GMXIVRules ) {
					monitorRPO(overview.getSessionName(), sessMgr);
				}
			}
		}
		
		RMLog.log.exit(this, METHOD);
	}
	
	@SuppressWarnings("nls")
	private void monitorRPO(String sessionName, SessionMgr sessMgr) {
		final String METHOD = "monitorRPO";
		StateMgr stateMgr = sessMgr.getSessionStateMgr(sessionName);
		// The session may have been removed between listing the overviews and this lookup.
		if ( null == stateMgr ) {
			RMLog.log.exit(this, METHOD, "Session no longer exists: "+sessionName);
			return;
		}
		
		SessionInfo si = stateMgr.getSessionInfo();
		if ( !isXIVGM(si)) return;

		RMLog.log.debug(this, METHOD, "Monitoring RPO for session: " + sessionName);
		// Defined and Target Available sessions are not queried, so any lagging message they
		// already carry is left unchanged.
		if ( isDefinedOrTA(si)) {
			RMLog.log.exit(this, METHOD, "Session "+ sessionName + " not in state to monitor RPO.");
			return;
		}
		
		for (SequenceInfo seqInfo : si.getSequences() ) {
			// The consistency group name depends on the sequence direction, as findCGName shows.
			String cgName = findCGName(si, seqInfo);
			Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(seqInfo.getSequenceName(), sessionName);
			for (DriverLocal dl : drivers ) {
				// Each driver's cg info is cast to XIVGMDriver, and any other type throws
				// ClassCastException out of work.
				XIVGMDriver driver = (XIVGMDriver) dl.getCgInfo();
				IXIVHardwareClient client = driver.getPrimaryHWClient();
				XIVQueryMirrorResult result = client.queryConsistencyGroupMirror(cgName);
				// A failed query returns from monitorRPO, so the remaining drivers and sequences
				// of this session are skipped in this cycle, while later sessions are still
				// checked.
				if ( !result.isSuccessful() ) {
					RMLog.log.exit(this, METHOD, "RPO Query Failed: "+result);
					return;
				}
				
				XIVSyncState state = result.getMirror().getSyncState();
				RMLog.log.debug(this, METHOD, "Sync State is: "+state); 
				// Add and remove both build the message from the session name, the sequence name
				// and this specified RPO value.
				int schedule = result.getMirror().getSpecifiedRpoInSeconds();
				
				// Only a Prepared session can gain a lagging message, and sync states other than
				// RPO_Lagging and RPO_OK leave the messages unchanged.
				if ( stateMgr.getState().equals("Prepared") ) {
					switch (state) {
					case RPO_Lagging:
						handleRPOLagging(stateMgr, seqInfo.getSequenceName(), schedule);
						break;
					case RPO_OK:
						handleRpoOk(stateMgr, seqInfo.getSequenceName(), schedule);
						break;
					
					}
				} else {
					// In any other checked state the message is removed, so a lagging message is
					// cleared once the session leaves Prepared.
					handleRpoOk(stateMgr, seqInfo.getSequenceName(), schedule);
				}
			}
		}
		
	}
	
	/**
	 * Returns the consistency group name of the session on the primary site
	 * for the direction of the sequence.
	 * 
	 * @param si
	 * @param seqInfo
	 * @return
	 */
	@SuppressWarnings("nls")
	private String findCGName(SessionInfo si, SequenceInfo seqInfo) {
		// true selects the h1CG attribute and false selects the h2CG attribute.
		boolean direction = seqInfo.getSeqDirection();
		if ( direction ) {
			return (String) si.getAttribute(SessionAttributes.Attribute.h1CG).getValue();
		} else {
			return (String) si.getAttribute(SessionAttributes.Attribute.h2CG).getValue();
		}
	}
	
	private void handleRpoOk(StateMgr stateMgr, String sequenceName, int schedule) {
		stateMgr.removeSevereStatusMessage(new RpoLaggingMessage(stateMgr.getSessionName(), sequenceName, schedule));
	}

	private void handleRPOLagging(StateMgr stateMgr, String sequenceName, int schedule) {
		stateMgr.addSevereStatusMessage(new RpoLaggingMessage(stateMgr.getSessionName(), sequenceName, schedule));
	}
	
	private boolean isXIVGM(SessionInfo si) {
		return ( si.getCopyRules() instanceof GMXIVRules );
	}
	
	@SuppressWarnings("nls")
	private boolean isDefinedOrTA(SessionInfo si) {
		// getState must not return null, since equals is called on its result.
		return (si.getState().equals("Defined") || si.getState().equals("Target Available")); 
	}
	
}
