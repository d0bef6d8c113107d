package com.ibm.csm.server.session;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.rules.MGMRules;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;
import com.ibm.ess.api.client.hyperswap.HSIBCommandResult;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapResponsePacket;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZOSHyperswapManager implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager {

    /**
     * Acts only when the parallel sequence's IOS state is neither off nor not loaded. Otherwise
     * nothing is checked or purged.
     */
    private void handleParallelSequence(StateMgr stateMgr, String sessionName, String sequenceName) {
        //get the parallel sequence if needed
        String METHOD = "handleParallelSequence";
        String parallelSequence = stateMgr.getParallelSequence(sequenceName);

        //check to see that the ios state is neither off nor not loaded
        if (!stateMgr.isIOSStateOffOrNotLoaded(parallelSequence)) {

            Collection<PairLocal> inCGPairs = Repository.pair.findPairsBySequenceByInCG(sessionName, parallelSequence, true);
            int numInCG = inCGPairs.size();
            Collection<PairLocal> totalPairs = Repository.pair.findPairsBySequence(parallelSequence, sessionName);
            int total = totalPairs.size();

            //Should the parallel sequence be purged?
            if (numInCG == total) {
                //it is already fully loaded, do nothing
                Log.trace(this, METHOD, "Parallel sequence does not need purging - " + parallelSequence);

            } else if (numInCG < total) {
                Log.trace(this, METHOD, "Going to purge parallel sequence " + parallelSequence);
                sendPurgeConfiguration(sessionName, parallelSequence);
                
            } else if (numInCG > total) {
                Log.error(this, METHOD, "Parallel sequence " + parallelSequence + " has too many pairs loaded!");
                throw new IllegalStateException(parallelSequence + " has more pairs in CG than possible.");
            }
        }
    }

    
    /**
     * 1 maps to "Metro Mirror"; every other value, including 0, maps to "z/OS HyperSwap".
     */
    private String getLoadType(int loadTypeInt) {
        String loadType;
        if (loadTypeInt == 1) {
            loadType = "Metro Mirror";
        } else {
            loadType = "z/OS HyperSwap";
        }
        return loadType;
    }

    private void logAttemptingLoadMessage(String sessionName, byte loadTypeInt) {

        String loadType = getLoadType(loadTypeInt);

        //log it to the log console
        CmdResult res = new CmdResult("IWNR5439I", new String[]{sessionName, loadType});
        Log.message(this, "logAttemptingLoadMessage", res);
    }

    public void logLoadCompleteMessage(String sessionName, String sequenceName, byte loadTypeInt, HSIBCommandResult result, ZOSHyperswapHandler hyperswapHandler) {

        String loadType = getLoadType(loadTypeInt);
        //log it to the log console
        CmdResult res = new CmdResult();
        ZOSHyperswapResponsePacket hsrp = result.getResults();
        if (result.isSuccessfulLoad()) {
        	res = new CmdResult("IWNR5440I", new String[]{sessionName, loadType});
        } else {
            String returnCode = result.getIOSOrSDMReturnCodeStr();
            // If there is no response packet, the reason code reported is "0".
            String reasonCode = Integer.toHexString(0);
            if (hsrp != null) {
            	reasonCode = Integer.toHexString(hsrp.getReasonCode());
            }
        	res = new CmdResult("IWNR5441E", new String[]{sessionName, loadType, returnCode, reasonCode});
        }
        // Pair results and state information are touched only for load type 1. For other load
        // types, only the console message is logged.
        if (loadTypeInt == 1) {
            if (!result.isSuccessfulLoad()) {
                processIOSLoadResult(hsrp, sessionName, sequenceName, hyperswapHandler);
            } else {
                //LoadMGM was successful, so update pair last result
                Repository.pair.updatePairLastResults(sessionName, sequenceName, res);
                getSessionMgr().getSessionStateMgr(sessionName).updateStateMgrInformation(false,true);
            }
        }

        Log.message(this, "logLoadCompleteMessage", res);
    }

    public byte[] getSuspendHyperswapBuffer(String sessionName, byte policy, String sequenceName) {
    	Map<SSIDPair, List<Pair>> ssids = getSsidMapFromLoadedSeqs(sessionName, false, false, sequenceName);
    	List<Pair> pairs = getPairs(ssids);

    	//Build the Suspend-Hyperswap buffer
    	int totalSize = 92;
    	byte[] loadStruct = new byte[totalSize];
    	int arrayOffset = 0;
		try {
	    	byte[] ssidArrayHeader = getSsidArrayHeader(ssids, pairs, sessionName, (byte) 0x023, policy, loadStruct.length, sequenceName, false);
	    	assert ssidArrayHeader.length == 92;
	        System.arraycopy(ssidArrayHeader, 0, loadStruct, arrayOffset, ssidArrayHeader.length);
	        arrayOffset += ssidArrayHeader.length;
	        
	    	assert arrayOffset == loadStruct.length;
		} catch (UnsupportedEncodingException e) {
			Log.exception(this, "getSuspendHyperswapBuffer", e);
			return null;
		}
		
		return loadStruct;
    }

    public CmdResult callIOSSuspend(String sessionName, boolean callerHasLock, Date cmdDate, String sequenceName) {
        final String METHOD = "callIOSSuspend";
        Log.entry(this, METHOD, "*****HYPERSWAP***** suspend " + sessionName + "|" + sequenceName); 

        boolean direction = true;

        // If the direction lookup fails, the direction stays true and the suspend proceeds.
        try {
            direction = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
        } catch (CSMDBException cdbe) {
            Log.exception(this, METHOD, cdbe);
        }

        byte[] suspendBuffer = getSuspendHyperswapBuffer(sessionName, getPolicyBits(sessionName, sequenceName), sequenceName);

        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);
        // Without a handler no command is sent, and IWNR5425E is returned with code 100.
        if (hyperswapHandler == null) {
            Log.exit(this, METHOD, "*****HYPERSWAP***** suspend for session " + sessionName + " failed");
        	return new CmdResult("IWNR5425E", new String[]{sessionName, Integer.toString(100), "0"});
        }

    	IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID(hyperswapHandler.getZOSID());
    	if (!monitor.isConnected()) {
    	    Log.error(this, METHOD, "Monitor is not connected");
            Log.exit(this, METHOD, "*****HYPERSWAP***** suspend for session " + sessionName + " failed");
    		return new CmdResult("IWNH1512E", new String[]{"IOS suspend"});
    	}
    	
    	/*
    	 * Shared CG
    	 * 
    	 * Make sure all sessions in shared CG are locked
    	 */
        ArrayList<SequenceInfo> seqsToSus = findAllLoadedSequences(sessionName, sequenceName);
        ArrayList<String> lockedSessions = new ArrayList<String>();
        try {
            // Every other session that shares the consistency group with a loaded sequence is
            // locked before the suspend is issued. The caller's own session is skipped because its
            // lock state is passed on through callerHasLock.
            for (SequenceInfo seqToLock : seqsToSus) {
            	if (sessionName.equals(seqToLock.getSessionName())) {
            		continue;
            	}
            	Log.trace(this, METHOD, "Obtaining lock");
        		getSessionMgr().getSessionStateMgr(seqToLock.getSessionName()).getSessionLock().lockSession();
        		lockedSessions.add(seqToLock.getSessionName());
            }
        
	    	Log.info(this, METHOD, "Issue suspend to IOS");
	    	HSIBCommandResult res = hyperswapHandler.suspendHS(suspendBuffer, callerHasLock);
	    	
	        // The suspend counts as successful only when both the SDM return code and the IOS
	        // return code in the response packet are 0. The branches below check the SDM code
	        // first, then the IOS code, and last the case of rc 0 with no packet, which is
	        // reported with code -10.
	        if (res.getReturnCode() == 0 && res.getResults() != null && res.getResults().getReturnCode() == 0) {
	        	//successful suspend so status pairs and set IOS state
	        	Log.info(this, METHOD, "IOSSuspend Command was successful...update pairs to suspended");

	            for (SequenceInfo seq : seqsToSus) {
	                // A failure on one sequence is logged and the loop goes on, so the other
	                // sequences are still marked suspended and the caller still gets IWNR2027I.
	                try {
	                	Log.info(this, METHOD, "set pairs in seq " + seq.getSequenceName() + " to suspended");
	                	Collection<String> drivers = Repository.driver.findDriverNamesBySequence(seq.getSequenceName(), seq.getSessionName());
	                	Iterator<String> itr = drivers.iterator();
	                	while (itr.hasNext()) {
	                		String driverName = itr.next();
	                		Repository.pair.updateAllPairStatesInCG(seq.getSessionName(), driverName, true, "Suspended",
	                            "IWNR2027I", new String[0], cmdDate, seq.getSequenceName(), false, direction, true, false);
	                	}
	                	//set IOS state to not loaded
	                	Log.info(this, METHOD, "set ios state to not loaded");
	                    // The IOS state is set to not loaded before DISABLE_HYPERSWAP is raised,
	                    // so the state machine handles the event with the sequence already
	                    // unloaded.
	                    StateMgr.getStateMgr(seq.getSessionName()).setIOSStateToNotLoaded(seq.getSequenceName());
	                    StateMgr.getStateMgr(seq.getSessionName()).processEvent(new StateChangeEvent("DISABLE_HYPERSWAP", seq.getSequenceName()));
	                } catch (Exception e) {
	                    Log.exception(this, METHOD, e);
	                }
	            }            
	
                Log.exit(this, METHOD, "*****HYPERSWAP***** suspend for session " + sessionName + " completed");
	            return new CmdResult("IWNR2027I", new String[0]);
	        } else if (res.getReturnCode() != 0) {
	        	//command failed with SDM return code
	        	Log.warning(this, METHOD, "IOS suspend command failed with SDM rc = " + Integer.toString(res.getReturnCode()));
                Log.exit(this, METHOD, "*****HYPERSWAP***** suspend for session " + sessionName + " failed");
	        	return buildHSIBCmdFailedResult(sessionName, res);
	        } else if (res.getResults() != null) {
	        	//command failed with IOS return code
	        	Log.warning(this, METHOD, "IOS suspend command failed with IOS rc = 0x" + Integer.toHexString(res.getResults().getReturnCode()));
                Log.exit(this, METHOD, "*****HYPERSWAP***** suspend for session " + sessionName + " failed");
	        	return buildHSIBCmdFailedResult(sessionName, res);
	        } else {
	            Log.error(this, METHOD, "Return code 0 but no HSRP");
                Log.exit(this, METHOD, "*****HYPERSWAP***** suspend for session " + sessionName + " failed");
	            return new CmdResult("IWNR5425E", new String[]{sessionName, Integer.toString(-10), "0"});
	        }
        } finally {
        	// Only sessions whose lock call returned are listed. If a lock call throws part way
        	// through, the sessions already locked are still released and the one that failed is
        	// not unlocked.
        	if (!lockedSessions.isEmpty()) {
        		for (String lockedSess : lockedSessions) {
            		getSessionMgr().getSessionStateMgr(lockedSess).getSessionLock().unlockSession();
        		}
        	}
        }
    }

    /**
     * Handles a suspend reported by IOS rather than one requested here. hsrp is dereferenced for
     * its request token, so it must be non-null.
     */
    public void processSuspendEvent(String sessionName, ZOSHyperswapResponsePacket hsrp, String sequenceName) {

        Log.info(this, "processSuspendEvent", "IOSSuspend Event occurred for session: " + sessionName + " request token: " + hsrp.getRequestToken());

        boolean direction = true;

        try {
            direction = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
        } catch (CSMDBException cdbe) {
            Log.exception(this, "processSuspendEvent", cdbe);
        }

        Date cmdDate = new Date();
        try {
        	Collection<String> drivers = Repository.driver.findDriverNamesBySequence(sequenceName, sessionName);
        	Iterator<String> itr = drivers.iterator();
        	while (itr.hasNext()) {
        		String driverName = itr.next();
        		Repository.pair.updateAllPairStatesInCG(sessionName, driverName, true, "Suspended",
        				"IWNR2027I", new String[0], cmdDate, sequenceName, false, direction, true, false);
        	}
        } catch (Exception e) {
            Log.exception(this, "processSuspendEvent", e);
        }

        SessionMgr sessionMgr = getSessionMgr();
        if (sessionMgr == null) {
            Log.error(this, "processSuspendEvent", "Session Mgr is null");
		    return;
		}
        StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
        stateMgr.setIOSStateToNotLoaded(sequenceName);

        stateMgr.processEvent(new StateChangeEvent("UNEXPECTED Suspend", sequenceName));

        Log.info(this, "processSuspendEvent", "exit");
    }

    public void processGenericEvent(ZOSHyperswapResponsePacket hsrp) {
    }

    public static List<String> findHSSequences(String sessionName) {
    	final String METHOD = "findHSSequences";

        // Stays empty when there is no session manager, so callers simply iterate over nothing.
        List<String> sequences = new ArrayList<String>(0);
    	
    	SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
    	if (sessionMgr != null) {
        	StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
        	sequences = findHSSequences(stateMgr);
    	} else {
            Log.error(new ZOSHyperswapManager(), METHOD, "SessionMgr was null for " + sessionName);
    	}
    	
    	return sequences;
    }

    /**
     * MMHyperswapRules and MGMRules always yield the single sequence "H1-H2" without checking
     * participation. Other rules yield each hyperswap-capable sequence that is participating. A
     * null stateMgr gives an empty list.
     */
    public static List<String> findHSSequences(StateMgr stateMgr) {
        List<String> sequences = new ArrayList<String>();
    	
    	if (stateMgr != null) {
        	CopyRules cr = stateMgr.getCopyRules();
        	if (cr instanceof MMHyperswapRules) {
       			sequences.add("H1-H2");
        	} else if (cr instanceof MGMRules) {
       			sequences.add("H1-H2");
        	} else {
            	Set<String> keys = cr.getSequences().keySet();
            	Iterator<String> itr = keys.iterator();
            	while (itr.hasNext()) {
            		String key = itr.next();
            		Sequence seq = cr.getSequence(key);
            		if (seq.isHyperswapable() && stateMgr.isSequenceParticipating(seq.getName())) {
            			sequences.add(seq.getName());
            		}
            	}
        	}
    	}
    	
    	return sequences;
    }
    
    /**
     * Sessions in state "Defined" are never counted. A session counts once if it uses
     * MMHyperswapRules or has any HyperswapOptions that are set. With a null sessionToIgnore, no
     * session is excluded. Example: three non-Defined sessions, two with hyperswap set, ignoring
     * one of those two, gives 1.
     */
    public static int countRunningHSSessions(String sessionToIgnore) {
    	int count = 0;
    	
    	SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
    	if (sessionMgr != null) {
    		CurrentSessionInfo[] allSessions = sessionMgr.getBaseInfoForAllSessions();
    		l1: for (CurrentSessionInfo overview : allSessions) {
    			if (!overview.getState().equals("Defined")) {
    				CopyRules rules = overview.getCopyRules();
    				if (overview.getCopyRules() instanceof MMHyperswapRules) {
     					if (sessionToIgnore == null || !sessionToIgnore.equals(overview.getSessionName())) {
     						count++;
    					}
    				} else {
        				Collection<Options> optionsCollection = rules.getOptions().values();
        				for (Options options : optionsCollection) {
        					if (options instanceof HyperswapOptions) {
        						HyperswapOptions hsOptions = (HyperswapOptions) options;
        						if (hsOptions.isSet()) {
        							if (sessionToIgnore == null || !sessionToIgnore.equals(overview.getSessionName())) {
        								count++;
                        				// Jumps to the next session so that a session with several
                        				// set hyperswap options is still counted once.
                        				continue l1;
        							}
        						}
        					}
        				}
    				}
    			}
    		}
    	} else {
            Log.warning("ZOSHyperSwapManager", "countRunningHSSessions", "SessionMgr is null");
    	}

    	return count;
    }

    private class IOSReconnect implements Work {
        private final ZOSID zosid;

        public IOSReconnect(ZOSID zosid) {
            this.zosid = zosid;
        }

        @Override
        public void work() {
            final String METHOD = "iosReconnect";
            Log.entry(this, METHOD, "ZOS ID " + zosid);

            // Only the active server reacts to a reconnect.
            if (!CSM.getHaManager().isActive()) {
            	Log.info(this, METHOD, "Not an active server");
                return;
            }

            SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
            if (sessionMgr == null) {
                Log.warning(this, METHOD, "sessionMgr is null");
                return;
            }

            // If any hyperswap sessions exist, set hyperswap enabled
            SessionList allSessions = sessionMgr.getSessionOverviews();
            // If the result type is not 0 or the list is empty, the method logs a warning and
            // returns without the exit trace.
            if (allSessions.getResultType() == 0 && !allSessions.isEmpty()) {
                SessionOverview[] overviews = allSessions.getOverviews();
                for (SessionOverview overview : overviews) {
                    String sessionName = overview.getSessionName();

                	StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
                	for (String sequenceName : findHSSequences(sessionName)) {
	                    HyperswapOptions hsOptions = getHyperswapOptions(stateMgr, sequenceName);
	            		ZOSHardenedFreezeOption zHFOpt = getHardenedFreezeOptions(stateMgr, sequenceName);
                		// Java binds && tighter than ||, so this branch runs when the hyperswap
                		// option exists and is set, or whenever the session uses MMHyperswapRules,
                		// whatever its options.
                		if (hsOptions != null && hsOptions.isSet() || overview.getCopyRules() instanceof MMHyperswapRules) {
                			boolean monitorFound = false;

                		    Collection<IZOSConnectionMonitor> monitors = ZOSConnectionFinder.findConnectionsForSessionBySysplex(sessionName,
                		            sessionMgr.getSessionStateMgr(sessionName));
	                		for (IZOSConnectionMonitor monitor : monitors) {
	                			// Only sessions whose sysplex connections include the reconnected
	                			// z/OS ID are processed. The continue below moves on to the next
	                			// sequence, not the next session.
	                			if (monitor.getID().equals(zosid)) {
	                				monitorFound = true;
	                				break;
	                			}
	                		}
	                		if (!monitorFound) {
	                			continue;
	                		}

	                        Log.message(this, METHOD, new CmdResult("IWNR5430I", new String[]{sessionName}));
	                        
	                        sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent("IOS_RECONNECTED", sequenceName));

	                        Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(sequenceName, sessionName);
	                        Date timestamp = new Date();
	        		    	// Each pair whose last result is IWNR5429E is rewritten to IWNR5430I.
	        		    	// All rewrites in this pass share one timestamp.
	        		    	for (PairLocal p : pairs) {
	    		    			if (p.getLastResult().getMsgKey().equals("IWNR5429E")) {
		    		    			PairExtended pe = new PairExtended(p);
		    		    			pe.setNewMsgID("IWNR5430I", timestamp);
		    		    			Repository.pair.updatePairLastResult(pe);
	    		    			}
                			}
                            stateMgr.updateStateMgrInformation(false,true);
	        		    } else if (zHFOpt != null && zHFOpt.isSet()) {
	                        StateMgr sm = sessionMgr.getSessionStateMgr(sessionName);
	        		    	Date timestamp = new Date();
                			boolean monitorFound = false;

                		    Collection<IZOSConnectionMonitor> monitors = ZOSConnectionFinder.findConnectionsForSessionBySysplex(sessionName,
                		            sessionMgr.getSessionStateMgr(sessionName));
	                		for (IZOSConnectionMonitor monitor : monitors) {
	                			if (monitor.getID().equals(zosid)) {
	                				monitorFound = true;
	                				break;
	                			}
	                		}
	                		if (!monitorFound) {
	                			continue;
	                		}

	                        // Create reconnected state message for session
	                        Log.message(this, METHOD, new CmdResult("IWNR5443I", new String[]{sessionName}));

	                        // Update pair results
	                        Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(sequenceName, sessionName);
	                        boolean allPrepared = true;
	                        for (PairLocal p : pairs) {
	                			// update pair result
	                            if (p.getLastResult().getMsgKey().equals("IWNR5442E")) {
		        		    		PairExtended pe = new PairExtended(p);
		        		    		pe.setNewMsgID("IWNR5443I", timestamp);
		        		    		Repository.pair.updatePairLastResult(pe);
	                            }

	                            if (!"Prepared".equals(p.getState())) {
	                            	allPrepared = false;
	                            }
	                		}

	                		// An empty pair collection leaves allPrepared true, so LOAD_ASYNC also
	                		// runs for a sequence with no pairs. A single pair in any state other
	                		// than "Prepared" blocks the load.
	                		if (allPrepared) {
	                            // Runs LOAD_ASYNC on the sequence
	                            HyperswapAction action = new HyperswapAction("LOAD_ASYNC");
	                            action.on(sequenceName);
	                            
	                            sm.runHyperswapAction(action, new Date());
	                		}

	                        // Update stateMgr
	                		if (stateMgr.isNewHyperSwapRules()) {
	                			StateChangeEvent sce = new StateChangeEvent("IOS_RECONNECTED");
	                			sce.setSequenceName(sequenceName);
	                			stateMgr.processEvent(sce);
	                		} else {
	                            stateMgr.updateStateMgrInformation(false,true);
	                		}
	        		    } else if (hsOptions == null && zHFOpt == null) {
                			stateMgr.updateStateMgrInformation(false,true);
	        		    } else {
	        		    	StateChangeEvent sce = new StateChangeEvent("IOS_RECONNECTED");
	        		    	sce.setSequenceName(sequenceName);
	        		    	stateMgr.processEvent(sce);
	        		    }
                	}
                }
            } else {
            	Log.warning(this, METHOD, "Non info result or null sessions list:" + allSessions.getMsgKey());
            	return;
            }

            Log.exit(this, METHOD);
        }
    }

    /**
     * The reconnect handling is queued as a Work item on the CSMSEC scheduler instead of running
     * on the caller's thread.
     */
    public void iosReconnect(ZOSID zosid) {
        SchedulerService.getScheduler("CSMSEC").schedule(new IOSReconnect(zosid));
    }
    
    public void iosDisconnect(ZOSID zosid) {
        SchedulerService.getScheduler("CSMSEC").schedule(new IOSDisconnect(zosid));
    }
    
}
