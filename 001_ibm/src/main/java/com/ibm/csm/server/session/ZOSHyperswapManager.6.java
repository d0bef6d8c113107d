package com.ibm.csm.server.session;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.connections.ZOSIPConnectionDescriptor;
import com.ibm.csm.common.connections.ZOSNativeConnectionDescriptor;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SequenceAction;
import com.ibm.csm.common.policy.rules.MGMPracticeOneSiteRules;
import com.ibm.csm.common.policy.rules.MGMRules;
import com.ibm.csm.common.policy.status.HyperswapMessage;
import com.ibm.csm.common.results.HSIBCmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.ESSHSIBDriver;
import com.ibm.csm.server.session.driver.ESSMMDriver;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZOSHyperswapManager 
	implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager {
	
	private PeriodicPinger pinger = null;
	
	private final ConcurrentHashMap<String, ZOSHyperswapContext> zosHSContextes = new ConcurrentHashMap<String, ZOSHyperswapContext>();
	
	private final ZOSShortNameMap shortNameMap = new ZOSShortNameMap ();
	
	private Map<ZOSID, ZOSHyperswapHandler> hyperswapHandlers = new Hashtable<ZOSID, ZOSHyperswapHandler>();
	
	public void processSwapEvent(String sessionName, boolean callerHasLock, String sequenceName, boolean expected) {
		String METHOD = "processSwapEvent";

		// used for testing to determine what happens if the hyperswap event is delayed.
		if (CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.sleepOnHSEvent", false)) {
			try {
				Log.info(this, METHOD, "Sleeping to delay HyperSwap");
				Thread.sleep(120*1000);
				Log.info(this, METHOD, "Sleeping done");
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				Log.exception(this, METHOD, ie);
			}
		}
		Log.info(this, METHOD, "entry with sessionName = " + sessionName + ", sequenceName = " + sequenceName + ", expected = " + expected);

		// A standby server ignores swap events.
		if (!getHaMgr().isActive()) {
			Log.info(this, METHOD, "Standby Server");
			return;
		}
		// get the HSContext.
		ZOSHyperswapContext context = getZOSHSContext (sessionName, sequenceName);

		ZOSHyperswapHandler hyperswapHandler = hyperswapHandlers.get(context.getZOSID());
		if (hyperswapHandler == null) {
		    Log.info(this, METHOD, "HyperswapHandler is null");
		    return;
		}
		// Only the caller that flips this handler's flag from false to true handles the swap;
		// concurrent or repeated events for the same handler return here without touching any
		// session.
		if (!hyperswapHandler.getSwapStartedProcessing().compareAndSet(false, true)) {
			Log.info(this, METHOD, "Swap already started processing");
			return;
		}

		try {
			hyperswapHandler.setSwapping(true);
			SessionMgr sessionMgr = getSessionMgr();

			Log.trace(this, METHOD, "process swap on all loaded sequences");
			ArrayList<SequenceInfo> seqsToProcess = findAllLoadedSequences(sessionName, sequenceName);
			for (SequenceInfo seqToProcess : seqsToProcess) {
				boolean lockheld = false;
				try {
					// Relock only when the caller does not already hold this session's lock.
					// lockheld records whether the lock was taken here, so the finally block
					// releases only locks this method took.
					if (callerHasLock && sessionName.equals(seqToProcess.getSessionName())) {
						// great we already have the lock
					} else {		
						// obtain a lock
						Log.trace(this, METHOD, "Obtaining lock");
						sessionMgr.getSessionStateMgr(seqToProcess.getSessionName()).getSessionLock().lockSession();
						lockheld = true;
					}
					boolean setIsHWCG = setIsHWCG (seqToProcess.getSessionName(), seqToProcess.getSequenceName());
					Log.trace(this, METHOD, "setIsHWCG : " + setIsHWCG);
					// now change the direction in the context.
					synchronized (context.getDirectionLock()) {
						context.setCachedHyperSwapDirectionValid(true);
						// A swap reverses the stored direction, so the cache takes the negation of
						// the database value. Marking it valid under the direction lock keeps
						// getHyperswapDirection from reading a half-updated cache or re-querying
						// the system over it.
						context.setCachedHyperswapDirection(!getHyperswapDirectionFromDB(seqToProcess.getSessionName(), seqToProcess.getSequenceName()));
					}
					String xdSequence = getXdSequence(seqToProcess.getSessionName(), seqToProcess.getSequenceName());
					if (xdSequence != null) {
						sessionMgr.getSessionStateMgr(seqToProcess.getSessionName()).removeStatusMessage(new HyperswapMessage(xdSequence + "HS_DEGRADED", "IWNR5446W"));
					}
					// if the copysets involved in the session are preventing Full-Copy when a recovery hyperswap swap is received.
					if (isAvoidFullCopySupportEnabled() && hyperswapHandler.isSupportsAvoidFullCopy() &&
							isMGMType(seqToProcess.getSessionName())) {
						if (!expected) {
							Log.trace(this, METHOD, "Querying GM Pairs");
							// Runs only for unexpected swaps. The negation of the just-flipped
							// cached direction is the direction the database held before the swap.
							queryH2H3Pairs(seqToProcess.getSessionName(), !context.isHyperswapDirection());
						}
					}

					// for each driver
					Log.trace(this, METHOD, "processing drivers for session: " + seqToProcess.getSessionName());
					Collection<DriverLocal> drivers = Repository.driver.findDriverLocalsBySession(seqToProcess.getSessionName());
					Iterator<DriverLocal> itr = drivers.iterator();
					Log.trace(this, METHOD, "num drivers to process: " + drivers.size());
					
					//	 If Basic HS session change the production role.
					if (!setIsHWCG) {
						String productionRole;
						// A true direction puts production on H1, a false one on H2.
						if (context.isHyperswapDirection()) {
							productionRole = "H1";
						} else {
							productionRole = "H2";
						}
						Log.trace(this, METHOD, "set production role to " + productionRole);
						sessionMgr.getSessionStateMgr(seqToProcess.getSessionName()).changeProductionRole(productionRole, "Hyperswap swap event");
					}
					
					/* set the time stamp that we pass down to all the
					 * drivers for this particular HS event for all the drivers so
					 * they will all deliver status at the same time.
					 */		
					Date cmdTime = new Date();
					// One timestamp is shared by every driver for this event, so all of them
					// deliver status stamped with the same time.
					String timestamp = RMUtil.getFormattedDate(cmdTime);
					
					StateMgr stateMgr = sessionMgr.getSessionStateMgr(seqToProcess.getSessionName());
					// Splits the sequence name on "-". For "H1-H2", a true direction gives "H2"
					// and a false one gives "H1". A name without "-" throws here, and the
					// per-sequence catch logs it, so the rest of that sequence is skipped.
					String oldSourceRole = context.isHyperswapDirection() ? seqToProcess.getSequenceName().split ("-")[1] : seqToProcess.getSequenceName().split ("-")[0];
					while(itr.hasNext()) {
						DriverLocal driver = itr.next();
					// for Basic HS the driver will be an ESSHSIBDriver
						if (driver.getCgInfo() instanceof ESSHSIBDriver) {
							ESSHSIBDriver hsibDriver = (ESSHSIBDriver) driver.getCgInfo(); 
							hsibDriver.processHyperswapEvent(context.isHyperswapDirection(), cmdTime, timestamp);
						} else if (driver.getCgInfo() instanceof ESSMMDriver) {
							try {
								// only tell the driver of the hyperswap event if the sequence is the one
								// being processed and is hyperswapable.
								Sequence seq = stateMgr.getCopyRules().getSequence(driver.getSequenceName());
								ESSMMDriver mmDriver = (ESSMMDriver) driver.getCgInfo();
								// Only drivers of the swapped, hyperswapable sequence get the
								// event. With multi-target rules, drivers whose sequence name
								// contains the old source role get their soft fence reset. Other
								// hyperswapable sequences just have their pairs updated.
								if (seq.isHyperswapable() && seq.getName().equals(seqToProcess.getSequenceName())) {
									mmDriver.processHyperswapEvent(context.isHyperswapDirection(), cmdTime, timestamp);
								} else {
								    if (stateMgr.isMultiTargetMMRules() && driver.getSequenceName().contains(oldSourceRole)) {
								        mmDriver.setNeedsToResetSoftFence();
								    }
								    
								    if (seq.isHyperswapable()) {
								    	Repository.pair.updateAllPairsInCGByDriver(seqToProcess.getSessionName(), driver.getDriverName(), driver.getSequenceName(), false);
								    }
								}
							} catch (Exception e) {
								// if problem with sequence skip updating or telling driver.
								Log.exception(this, "exception determining if the sequence is hyperswapable", e);
							}
						}
					}
					
					// since the sequence swapped, set it and the other hyperswap sequences of the session to not loaded.
					Log.trace(this, METHOD, "set IOSLoadState to not loaded");
					StateMgr sm = StateMgr.getStateMgr(seqToProcess.getSessionName());
					
					// The swapped sequence is forced to not loaded. The other hyperswap sequences
					// change only through a conditional compare-and-set over the listed states.
					sm.setIOSStateForSequence(seqToProcess.getSequenceName(), SequenceInfo.IOSLoadState.HS_Not_Loaded);
					for (String sequence : findHSSequences(sm)) {
						if (!sequence.equals(seqToProcess.getSequenceName())) {
							sm.compareAndSetIOSStateForSequence(sequence,
									SequenceInfo.IOSLoadState.HS_Not_Loaded,
									SequenceInfo.IOSLoadState.HS_Cmd_Available,
									SequenceInfo.IOSLoadState.HS_Capable,
									SequenceInfo.IOSLoadState.HS_Disabled,
									SequenceInfo.IOSLoadState.HS_Load_Issued); 	
						}
					}
					if (!setIsHWCG) {
						Log.trace(this, METHOD, "Set Basic HS session to Target Available");
						sessionMgr.getSessionStateMgr(seqToProcess.getSessionName()).changeSessionStateAndUpdateInfo("Target Available", "Hyperswap swap event");
						SequenceAction seqAction = new SequenceAction(seqToProcess.getSequenceName(), 1);
						StateMgr stm = sessionMgr.getSessionStateMgr(seqToProcess.getSessionName());
						stm.runSequenceAction(seqAction.getSequenceName(), seqAction);
					} else {
						// for a session other than the one the event came in on, process a
						// HyperSwap State Change event for it.
						if (!sessionName.equals(seqToProcess.getSessionName())) {
							Log.trace(this, METHOD, "session " + seqToProcess.getSessionName() + " and sequence " + seqToProcess.getSequenceName() + " is not the sequence we originally were processing the event on so throw a process hyperswap event");
							sm.processEvent(getHyperSwapStateChangeEvent(stateMgr, sequenceName));
						}
					}		
				} catch (Exception e) {
					Log.exception (this, "processSwapEvent: operation received fatal error" , e);
				} finally {
					if (lockheld) {
						lockheld = false;
						// release the lock
						getSessionMgr().getSessionStateMgr(seqToProcess.getSessionName()).getSessionLock().unlockSession();
					}
				}
			}
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
		} finally {
			// Cleared in finally so an exception cannot leave the handler marked as swapping.
			hyperswapHandler.setSwapping(false);
		}

		Log.message(this, METHOD, new HSIBCmdResult ("IWNR5404I", new String[] { sessionName }));
		Log.exit(this, METHOD, "exit with sessionName = " + sessionName);
	}
	
	private void queryH2H3Pairs(String sessionName, boolean direction) {
		String METHOD = "queryH2H3Pairs";
		
		String h2h3Sequence = findH2H3Sequence(sessionName, direction);
		
		Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(h2h3Sequence, sessionName);
		Date cmdResultTimestamp = new Date();

		for (DriverLocal driver : drivers) {
			DriverControl dc = driver.getCgInfo();
			if (!(dc instanceof ESSMMDriver)) {
				Log.warning(this, METHOD, "Not an ESSMMDriver:" + dc.getClass().getName());
				continue;
			}
			ESSMMDriver essMMDriver = (ESSMMDriver)dc;

			Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driver.getDriverName(), sessionName, h2h3Sequence);
						
			Hashtable<PairLocal, Relationship> queryResults = essMMDriver.hwQueryPairs(true,  pairs);
			Collection<PairExtended> pExs = new ArrayList<PairExtended>(queryResults.size());			
			for (Map.Entry<PairLocal, Relationship> entry : queryResults.entrySet()) {
				PairExtended pEx = new PairExtended(entry.getKey());
				Relationship rel = entry.getValue();
				if (!(rel instanceof ESSContinuousRelationship)) {
					Log.warning(this, METHOD, "Not an ESSContinuousRelatioonship:" + rel.getClass().getName());
					continue;
				}
				ESSContinuousRelationship essRel = (ESSContinuousRelationship)entry.getValue();
				// Only suspended pairs with this reason code are marked "Suspended" with
				// IWNR5447I. Other pairs are left out of the database update.
				if (essRel.isPairState("SUSPENDED") && essRel.getStateChangeReasonCode() == 0x0A) {
					pEx.setNewMsgID("IWNR5447I", cmdResultTimestamp);
					pEx.setState("Suspended");
					pExs.add(pEx);
				}
			}
			essMMDriver.updatePairsInDB(pExs);
		}
	}
	
	
	/**
	 * Common method to compute H2-H3 sequence given direction
	 * @param sessionName
	 * @param sequenceDirection
	 * @return the sequence name, or null for other copy rules types
	 */
	private String findH2H3Sequence(String sessionName, boolean sequenceDirection) {
		// A true direction gives "H2-H3", or "H2-I3" for practice rules. A false one gives "H1-H3"
		// or "H1-I3". Any other rules type yields null.
		SessionMgr sessionMgr = getSessionMgr();
		StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
		CopyRules rules = stateMgr.getCopyRules();
		if (rules instanceof MGMRules) {
			if (sequenceDirection) {
				return "H2-H3";
			}
			return "H1-H3";
		} else if ((rules instanceof MGMPracticeOneSiteRules)) {
			if (sequenceDirection) {
				return "H2-I3";
			}
			return "H1-I3";
		}
		Log.warning(this, "findH2H3Sequence", "Unexpected copy rules type:" + rules.getClass().getName());
		return null;
	}

	/**
	 * Always builds a candidate, but putIfAbsent keeps the first context stored under the
	 * session+sequence key. Every caller for that key therefore shares one context and one
	 * direction lock.
	 */
	public ZOSHyperswapContext getZOSHSContext(String sessionName, String sequenceName) {
		ZOSHyperswapContext context = new ZOSHyperswapContext (sessionName, sequenceName);
		ZOSHyperswapContext mapContext = zosHSContextes.putIfAbsent(sessionName + sequenceName, context);
		if (mapContext == null) {
			return context;
		} else {
			return mapContext;
		}
	}

	/*
	 * This method is used to get the Hyperswap subsystem enabled and config command buffer for the ping sessions
	 */

	public byte[] getPingHSIBBuffer (String sessionName, String sequenceName) {
		int totalSize = 0;
		byte[] loadStruct;

		int arrayOffset = 0;
		totalSize = 0x5c;
		loadStruct = new byte[totalSize];
		try {
			// get the header, 1 session at time.
			byte[] ssidArrayHeader = getSsidArrayHeader(new Hashtable<SSIDPair, List<Pair>>(), new LinkedList<Pair>(), sessionName, (byte) 0x21, (byte)0, loadStruct.length, sequenceName, false);
			assert (ssidArrayHeader.length == 0x5c);
			System.arraycopy(ssidArrayHeader, 0, loadStruct, arrayOffset, ssidArrayHeader.length); 
			arrayOffset += ssidArrayHeader.length;
			assert (arrayOffset == loadStruct.length);
			return loadStruct;
		} catch (UnsupportedEncodingException e) {
			Log.exception(this, "getPingHSIBBuffer", e);
			return null;
		}
	}
	
	
	public byte[] getPingHSIBBuffer () {
		// Pings with an empty session name and the "H1-H2" sequence.
		return getPingHSIBBuffer ("", "H1-H2");
	}
	
	/*
	 * This method builds the Hyperswap subsystem config command buffer used to test connectivity
	 */
	
	public byte[] getLoadTestBuffer(String sessionName, byte policy, boolean sessionDirection, String sequenceName, boolean useOldHSConfigName) {
		ArrayList<SequenceInfo> seqsToLoad = new ArrayList<SequenceInfo>();
		seqsToLoad.add(getSessionMgr().getSequenceInfo(sessionName, sequenceName));
		// Filters to the requested sequence first, and falls back to the full map when that yields
		// nothing.
		Map<SSIDPair, List<Pair>> ssids = getSsidMap(sessionName, false, true, sequenceName, seqsToLoad);
		if (ssids == null || ssids.size() == 0) {
			Log.info(this, "getLoadTestBuffer", "Empty ssid map.  Returning full map.");
			ssids = getSsidMap(sessionName, false, false, sequenceName); 
		}
		List<Pair> pairs = getPairs(ssids);
		byte[] buffer = getSessionConfiguration(sessionName, policy, ssids, pairs, sessionDirection, (byte)0x22, sequenceName, useOldHSConfigName, seqsToLoad);
		return buffer;
	}
	
	public boolean isHsibEnabled (String sessionName, String sequenceName) {
		// if no copysets related then just see if zOS is connected.
		if (getSessionMgr().getSessionInfo(sessionName).getNumCopysets() == 0) {
			return ZOSUtility.isAnyConnectedTozOS();
		} else {
			ZOSHyperswapContext context = getZOSHSContext (sessionName, sequenceName);
			return isHsibEnabled (context.getZOSID());
		}
	}
	
	public boolean isHsibEnabled (ZOSID zosid) {
		ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(zosid);
		// No handler for this system means HyperSwap is treated as disabled.
		if (hyperswapHandler == null) {
			return false;
		} else {
			return hyperswapHandler.isHsibEnabled();
		}
	}
	
	private boolean getHyperswapDirectionFromPLX(String sessionName, String sequenceName, boolean dbDirection) {
		ZOSHyperswapContext context = getZOSHSContext (sessionName, sequenceName);
		ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(context.getZOSID());
		if (hyperswapHandler != null) {
			// The database direction is passed to the handler. When no handler exists, it is
			// returned unchanged.
			return hyperswapHandler.getHyperswapDirectionSync(sessionName, hyperswapHandler.getDefaultTimeout(), dbDirection, sequenceName);
		} else {
			return dbDirection;
		}
	}
	
	public boolean getHyperswapDirection(String sessionName, String sequenceName) {

		Log.info(this, "getHyperswapDirection", "Entry.  sessionName = " + sessionName);

		ZOSHyperswapContext context = getZOSHSContext (sessionName, sequenceName);
		synchronized (context.getDirectionLock()) {
			Log.info(this, "getHyperswapDirection", "obtained lock.  sessionName = " + sessionName);
			if (context.isCachedHyperSwapDirectionValid()) {
				Log.info(this, "getHyperswapDirection", "Exit cached direction = " + context.isHyperswapDirection());
				return context.isHyperswapDirection();
			} else {
				// Set valid before querying. Because the fetch happens under the lock, concurrent
				// callers wait for this result instead of querying again.
				context.setCachedHyperSwapDirectionValid(true);
				boolean dbDirection = getHyperswapDirectionFromDB(sessionName, sequenceName);
				context.setCachedHyperswapDirection(getHyperswapDirectionFromPLX(sessionName, sequenceName, dbDirection));
				Log.info(this, "getHyperswapDirection", "Exit direction = " + context.isHyperswapDirection());
				return context.isHyperswapDirection();
			}
		}
	}
	
	private boolean getHyperswapDirectionFromDB(String sessionName, String sequenceName) {
		try {
			return SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
		} catch (CSMDBException e) {
			Log.exception(this, "exception", e);
			// default to the direction of the sequence name.
			return true;
		}		
	}

	public void clearCachedHSDirection(String sessionName, String sequenceName) {

		ZOSHyperswapContext context = getZOSHSContext (sessionName, sequenceName);
		synchronized (context.getDirectionLock()) {
			// Only invalidates the cache, so the next getHyperswapDirection rereads the database
			// and the system.
			context.setCachedHyperSwapDirectionValid(false);
		}
		
	}
	
	@Override
	public void startup() {
		String METHOD = "ZOSHyperswapManager startup()";
				
		Log.entry(this, METHOD);

		// Short names are rebuilt on every startup.
		shortNameMap.clear();
		
		for (Connection conn : CSM.getConnectionService().getAllConnections()) {
			String type = conn.getDescriptor().getTypeName();
			ZOSID zosid;
			if ("ZOS_IP".equals(type)) {
				ZOSIPConnectionDescriptor descriptor = (ZOSIPConnectionDescriptor)conn.getDescriptor();
				// IP connections are keyed by their descriptor ID. Native connections use the
				// default ZOSID and are skipped unless this server runs on z/OS. All other
				// connection types are ignored.
				zosid = new ZOSID(Integer.toString(descriptor.getID()));
			} else if ("ZOS_NATIVE".equals(type)) {
				ZOSNativeConnectionDescriptor descriptor = (ZOSNativeConnectionDescriptor)conn.getDescriptor();
				zosid = new ZOSID();
				if (!ZOSUtility.isOperatingSystemzOS()) {
					Log.info(this, METHOD, "Not on z/OS:" + descriptor.getDisplayName());
					continue;
				}
			} else {
				continue;
			}
			
			synchronized (hyperswapHandlers) {
				// Existing handlers are kept, so repeated startups do not replace them.
				if (!hyperswapHandlers.containsKey(zosid)) {
					hyperswapHandlers.put(zosid, createZOSHyperswapHandler(zosid));
				}
			}
		}
		
		EventService.register(SessionOverviewEvent.class, null, this);
		
		synchronized(hyperswapHandlers) {
			for (ZOSHyperswapHandler hyperswapHandler : hyperswapHandlers.values()) {
				// Compares the cached enabled flag with a live query, and reconnects or
				// disconnects only when the state changed.
				boolean wasEnabled = hyperswapHandler.isHsibEnabled();
				boolean hsibEnabled = hyperswapHandler.isHSIBEnabled(hyperswapHandler.getDefaultTimeout());
				if (hsibEnabled && !wasEnabled) {
					iosReconnect(hyperswapHandler.getZOSID());
				} else if (!hsibEnabled && wasEnabled) {
					iosDisconnect(hyperswapHandler.getZOSID());
				} 
			}
		}
		
		// start the pinger thread.
		pinger = new PeriodicPinger();
		// The pinger starts only after handlers exist and their state has been reconciled.
		pinger.start();

		Log.info(this, METHOD, "Startup Completed Successfully.");
		
		Log.exit(this, METHOD);
	}
	
	private ZOSHyperswapHandler createZOSHyperswapHandler(ZOSID zosid) {
		String METHOD = "createZOSHyperswapHandler";

		ZOSHyperswapHandler hyperswapHandler;
		// allow the time out value to be set in the CSM configuration.
		String timeout = CSMConfiguration.get("com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler.ZOSHyperswapHandler.timeout");
		// Without a configured timeout, the handler uses its own default.
		if (timeout == null) {
			hyperswapHandler = new ZOSHyperswapHandler(this, zosid);
		} else {
			// overloads timeout based on what is in the CSM configuration file.
			long lTimeout = CSMConfiguration.get("com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler.ZOSHyperswapHandler.timeout", 90000L);
			// A negative configured timeout is raised to 1.
			if (lTimeout < 0) {
				lTimeout = 1;
			}
			Log.info(this, METHOD, "Timeout was overloaded to: " + lTimeout);
			hyperswapHandler = new ZOSHyperswapHandler(this, zosid, lTimeout);				
		}
		return hyperswapHandler;
	}
	
}
