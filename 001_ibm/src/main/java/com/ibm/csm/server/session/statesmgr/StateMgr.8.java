package com.ibm.csm.server.session.statesmgr;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.MMHyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Event;
import com.ibm.csm.common.policy.SessionStateChangeEvent;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.policy.status.WaitingForRolePairStateStatusMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.OperationResult;
import com.ibm.csm.server.session.RMOperationFatalException;
import com.ibm.csm.server.session.SessionLockExistsException;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.driver.SVCMMDriver;
import com.ibm.csm.server.session.events.FRRCompleteEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;

public class StateMgr implements SessionStateManager, StateChangeEventListener {

private String sessionName;

private CopyRules copyRules;

/**
 * Every access shown here synchronizes on this map, so a sequence's read and update happen as one
 * step.
 */
private Hashtable<String,SequenceWrapper> sequences= new Hashtable<String,SequenceWrapper>();

/**
 * This holds the last event acted on, and is used to suppress immediate duplicates. An empty
 * instance matches nothing that has been processed.
 */
private LastProcessedEvent lastProcessedEvent = new LastProcessedEvent();

private boolean hardenedFreezeLoaded = false;

public String getSessionIOSStatus() {
    	
    	final String METHOD = "getSessionIOSStatus";
    	entry(this, METHOD, getSessionName() );

    	String status = "off";    	           
        boolean allSequencesTurnedOff = true;
        boolean hyperSwapLoaded = false;
        boolean hyperSwapNotLoaded = false;
        boolean hardenedFreezeLoaded = false;
        boolean hardenedFreezeNotLoaded = false;
        boolean hyperSwapDisabled = false;
        
        // New rules read each sequence's recorded load state. Old rules infer the state from
        // production role markers and the copy rules options.
        if( isNewHyperSwapRules() ) {
        	// Cycle through the list of sequences to see what the status of each looks like..
        	synchronized(sequences) {
        		for( SequenceWrapper seq : sequences.values() ) {
    		    	trace(this, METHOD, "seq: " + seq.getSequenceName() + " loadState: " + seq.getIOSLoadState() );  
        			
            		SequenceInfo.IOSLoadState loadState = seq.getIOSLoadState();
            		if( !loadState.isTurnedOff() ) {            			
            			allSequencesTurnedOff = false;
            			// These branches are exclusive, so one sequence sets at most one flag. A
            			// hyperswap state never also marks hardened freeze.
            			if( loadState == SequenceInfo.IOSLoadState.HS_Disabled ) {
            				hyperSwapDisabled = true;
            			} else if( loadState.isHyperSwapLoaded() ) {
            				hyperSwapLoaded = true;
            			} else if( loadState.isHardenedFreezeLoaded() ) {
            				hardenedFreezeLoaded = true;
            			} else if( loadState == SequenceInfo.IOSLoadState.HS_Not_Loaded ||
            					   loadState == SequenceInfo.IOSLoadState.HS_Load_Issued ) {
            				hyperSwapNotLoaded = true;
            			} else if( loadState == SequenceInfo.IOSLoadState.HF_Not_Loaded ||
         				           loadState == SequenceInfo.IOSLoadState.HF_Load_Issued ) {
         				   hardenedFreezeNotLoaded = true;
            			}
            		}
        		}
        	}        
        } else {
            if( (getSessionData() != null && getProductionRole().indexOf("[hscmdavail]") != -1) || getProductionRole().indexOf("[hscapable]") != -1  ) {   
            	hyperSwapLoaded = true;
            	allSequencesTurnedOff = false;
            } else if (getCopyRules() instanceof MMHyperswapRules) {       	
             	String pRoleWithMode = getProductionRole();
            	allSequencesTurnedOff = false;
            	// While Preparing or Prepared with role H1*B or H2*B, hyperswap counts as loaded
            	// without looking at options.
            	if ( ("Preparing".equals(getState()) || "Prepared".equals(getState()))
            		  && ("H1*B".equals(pRoleWithMode) || "H2*B".equals(pRoleWithMode)) ) {
            		// HyperSwap seems loaded
            		hyperSwapLoaded = true;
            	} else {
            				   
	            	// Whatever is stored under "MMHYPER" must be an MMHyperswapOptions, or this
	            	// cast throws ClassCastException.
	            	Options option = getCopyRules().getOptions().get("MMHYPER");
	            	if (option!=null) {
	                    MMHyperswapOptions mmHSoption = (MMHyperswapOptions)option;
	            		if (!mmHSoption.isHyperswapEnabled()) {
	            			hyperSwapDisabled = true;      			
	            		} 
	            	} 
            	}
        
            	
            } else {
            	
            	boolean hyperswapSet = false;
            	for( Options option : getCopyRules().getOptions().values() ) {
            		if( option != null ) {        			
            			if( option instanceof MMHyperswapOptions ) {        				
            				MMHyperswapOptions mmHSOptions = (MMHyperswapOptions)option;        				
            				if( !mmHSOptions.isHyperswapEnabled() ) {
                				hyperSwapDisabled = true;
                			}
            			} else if (option instanceof HyperswapOptions) {
            				HyperswapOptions hsOption = (HyperswapOptions)option;
            				if (hsOption.isSet()) {
            					hyperswapSet = true;
            					allSequencesTurnedOff = false;
	            				// Without a session record we can't determine if the 
	            				// capabilities are loaded so we will say they're not loaded.
            					hyperSwapNotLoaded = true;
            				}
            			} else if( option instanceof ZOSHardenedFreezeOption ) {
            				ZOSHardenedFreezeOption hfOption = (ZOSHardenedFreezeOption)option;
            				if( hfOption.isSet() ) {
            					allSequencesTurnedOff = false;
            					// This reads the field, not the local of the same name declared
            					// above. The result is written to the local.
            					if( this.hardenedFreezeLoaded ) {
            						hardenedFreezeLoaded = true;
            					} else {
            						hardenedFreezeNotLoaded = true;
            					}
            				}
            			}
            		}
            	}
            	
            	// If the HS option wasn't set then HS is not reported as disabled
            	if (hyperswapSet==false) {
            		hyperSwapDisabled = false;
            	}
            }
        }
        
        // Precedence is off, then hs loaded, then hs disabled, then hs not loaded, then hf alone.
        // For example, with one sequence HS_Disabled and another hardened-freeze loaded, the
        // result is "hs disabled hf loaded".
        if( allSequencesTurnedOff ) {
        	status = "off";
        } else if( hyperSwapLoaded ) {
        	if( hardenedFreezeLoaded ) {
        		status = "hs and hf loaded";
        	} else if( hardenedFreezeNotLoaded ) {
        		status = "hs loaded hf not loaded";
        	} else {
        		status = "hs loaded";
        	}
        } else if( hyperSwapDisabled ) {
    		if( hardenedFreezeLoaded ) {
    			status = "hs disabled hf loaded";
    		} else if( hardenedFreezeNotLoaded ) {
    			status = "hs disabled hf not loaded";
    		} else {
    			status = "hs disabled";
    		}
    	} else if( hyperSwapNotLoaded ) {
    		if( hardenedFreezeLoaded ) {
    			status = "hs not loaded hf loaded";
    		} else if( hardenedFreezeNotLoaded ) {
    			status = "hs not loaded hf not loaded";
    		} else {
    			status = "hs not loaded";
    		}
    	} else if( hardenedFreezeLoaded ) {
    		status = "hf loaded";
    	} else if( hardenedFreezeNotLoaded ) {
    		status = "hf not loaded";
    	}
        
        exit( this, METHOD, status );
        
        return status;
    }
    
    public void updateSequenceCopyType( String sequenceName, String copyType ) {
    	synchronized( sequences ) {
    		// The sequence must already be registered. An unknown name throws
    		// NullPointerException.
    		SequenceWrapper wrapper = sequences.get(sequenceName);
    		wrapper.updateBaseCopyType(copyType);
    	}
    }
    
    public void updateSequenceCopyType( String sequenceName, CmdFlags flags ) {
    	synchronized( sequences ) {
    		// The sequence must already be registered. The current production role is passed so
    		// the copy type can be derived from it.
    		SequenceWrapper wrapper = sequences.get(sequenceName);
    		wrapper.updateBaseCopyType(flags, getProductionRole() );
    	}
    }
    
    /**
     * The check and the set happen together under the sequences lock. The state changes only if
     * the current value is one of the expected values. An empty expected list always returns
     * false.
     */
    public boolean compareAndSetIOSStateForSequence(String sequenceName, SequenceInfo.IOSLoadState value, SequenceInfo.IOSLoadState ...expected ) {
    	synchronized( sequences ) {
    		// Get the current IOS state
	    	SequenceWrapper info = sequences.get(sequenceName);
	    	// The sequence must already be registered. An unknown name throws
	    	// NullPointerException.
	    	SequenceInfo.IOSLoadState current = info.getIOSLoadState();
	    	
	    	for( SequenceInfo.IOSLoadState ils : expected ) {
	    		if( ils == current ) {
	    			info.setIOSState(value);
		    		return true;
	    		}
	    	}
	    	return false;
    	}
    }    

	/**
	 * Event handling order: auto restart volume check, prepared handling, hyperswap role handling,
	 * clearing waiting status, suspend renaming, rule lookup, IOS bypass, duplicate check, then
	 * state change or locked operation. FRRCompleteEvent falls straight through to the empty
	 * result.
	 */
	protected ProcessEventResult processEvent(PairLocal pair,
			                               DriverLocal driverLocal, StateChangeEvent driverEvent, boolean failIfLockAlreadyExists) throws SessionLockExistsException {
		final String METHOD = "processEvent";
		entry(this, METHOD, "event: ****[" + driverEvent.getEventName() + "]**** sequence: " + driverEvent.getSequenceName() +" session: " + sessionName + " (" + driverEvent + ")" );
		SessionMgr cmdProcessor = null;
		boolean notify = false;
		boolean runOperationCalled = false;
		boolean autorestartevent = false;

		// FRR complete events are not processed here
		if(!(driverEvent instanceof FRRCompleteEvent)) {
			String sequenceName = getSequenceNameFromEvent(driverEvent);
			
			trace(this, METHOD, "this was a regular event: " 
					+ driverEvent.getEventName() + " production Role is " + getProductionRole()
	   			    + ", sequenceName = " + sequenceName);
			
			// Only SVCMMDriver drivers are checked here. Setting autorestartevent lets a later
			// failed operation raise the auto restart failed event.
			if("UNEXPECTED Suspend".equals(driverEvent.getEventName()) && driverLocal!=null) {
		    	// Special handling: on an unexpected suspend, check whether all volumes are online
		    	// so that the session can be auto restarted.
				if (driverLocal.getCgInfo() instanceof SVCMMDriver) {
		    		autorestartevent = true;        		

	    			SVCMMDriver control = (SVCMMDriver)driverLocal.getCgInfo();                
	    			trace(this, METHOD, "invoke allVolumesOnline on driver");
	    			
	    			try {
	    				Boolean volsOnline = control.allVolumesOnline();
	    				// A null result unboxes into a NullPointerException. The catch below
	    				// handles that like any other failure and continues with the auto restart.
	    				if(!volsOnline) {
	    	        		RMCmdResult cmdResult = new RMCmdResult("IWNR2759W",  new String[]{sessionName});
	    	        		cmdResult.setSession(sessionName);
	    	        		Log.message(this,  METHOD, cmdResult);		
	    	        		throwSessionAutoRestartFailedEvent();
	    	        		trace(this, METHOD, "Auto restart on a suspend was requested for session " + sessionName + " but some volumes were found to be offline." );
	    	        		Log.keyEvent(this, METHOD, "*************************** AutoRestart Failed...forcing log package *********************", sessionName);
	    	        		
	    	        		CSM.getCSM().getSessionManager().makeLogPackageNoPermissionCheck();
	    	        		
	    	        		Log.keyEvent(this, METHOD, "*************************** AutoRestart Failed...forcing log package complete *********************", sessionName);
	    	        		RMLog.log.exit(this, METHOD);
	    	        		// This path returns null rather than a ProcessEventResult, so callers
	    	        		// must accept null.
	    	        		return null;
	    	        	}
	    			
	    			} catch (Exception e) {
	    				Log.exception(this, METHOD, e);
	    				trace(this, METHOD, "Could not determine online status of volumes, continuing with auto restart.");
	    			}  	
				}
	    	}
	    	
			// ALL_PREPARED events are somewhat magic because they are issued by the
			// CG driver.  Other events from the CG will be mapped through
			// copy rules.
			if (driverEvent.isAllPreparedEvent()) {
				trace(this, METHOD, "All Prepared for " + sequenceName);
				processPreparedEvent(driverEvent);
			}
			
			// Handle hyperswap related production role, now that state is changed
			if (null!=sequenceName && (hasHyperswapConfigBeenLoaded(sequenceName) && getSequenceInfo(sequenceName).getIOSLoadState()==SequenceInfo.IOSLoadState.HS_Cmd_Available 
	    			|| getSequenceInfo(sequenceName).getIOSLoadState()==SequenceInfo.IOSLoadState.HS_Capable)) {
				
				
				// ALL_SUSPENDED events are somewhat magic because they are issued by the
				// CG driver. Update production role and issue IOS command as required
				if (driverEvent.isAllSuspendedEvent()) {
					trace(this, METHOD, "isAllSuspendedEvent for " + sequenceName);
					processAllSuspendedEvent(driverEvent);
				}
				// ALL_TARGETS_AVAIL events are somewhat magic because they are issued by the
				// CG driver. Update production role and issue IOS command as required
				if (driverEvent.isAllTargetAvalaibleEvent()) {
					trace(this, METHOD, "isAllTargetAvalaibleEvent for " + sequenceName);
					processAllTargetAvailableEvent(driverEvent);
				}
			}
			

			// If this event is the one a waiting status message was set for, or it clears
			// that message, remove the status message.
			StatusMessage message = getStatusMessage(sequenceName);
			if (message != null && message instanceof WaitingForRolePairStateStatusMessage) {
				WaitingForRolePairStateStatusMessage waitingMessage = (WaitingForRolePairStateStatusMessage) message;
				boolean removedMessage = false;
				if (driverEvent.getEventName().equals(waitingMessage.getEventName())) {
					trace(this, METHOD, "Removing status message because event has arrived: " + message);
					removeStatusMessage(message);
					removedMessage = true;
				}
				if (waitingMessage.doesEventClearMessage(driverEvent.getEventName())) {
					trace(this, METHOD, "Event clears message " + message + " - removing");
					removeStatusMessage(message);
					removedMessage = true;
				}
				// Progress is updated once, even if both the arrival check and the clear check
				// matched.
				if (removedMessage) {
					updateSequenceProgress(sequenceName);
				}
			}
			
			// For multi-target MM rules, when a suspend happens, we rename the event name (UNEXPECTED Suspend) to
			// be specific to the target.
			String eventName = driverEvent.getEventName();
			if ( "UNEXPECTED Suspend".equals(driverEvent.getEventName()) && 
					this.isMultiTargetMMRules()) {
				if( driverEvent.getSequenceName() != null ) {
					// The sequence name is appended with no separator. For example, sequence "S1"
					// gives "UNEXPECTED SuspendS1". The event's own sequence name is preferred
					// over the driver's.
					eventName = "UNEXPECTED Suspend" + driverEvent.getSequenceName();
				} else if( driverLocal != null ) {
					eventName = "UNEXPECTED Suspend" + driverLocal.getSequenceName();
				} else {
					RMLog.log.warning (this, METHOD, "Driver & Sequence are null");
				}
				RMLog.log.info(this, METHOD, eventName );
			}
			
			// The state and event are looked up before locking, so events this state has no rule
			// for are turned away without taking the lock.
			com.ibm.csm.common.policy.State state = copyRules.getState(getState(), getProductionRole());
			trace(this, METHOD, "Session's state is " + state.getName());

			// Before the lock, find the event in the copy rules for the current state
			// so that we know this session cares about the event.
			Event event = state.getEvent(eventName);
			if (event != null && event.areConditionalCmdsUsed()) {
				RMLog.log.info(this, METHOD, "Checking for event:" + eventName);
				event = determineUserEvent(event);
			}
			
			boolean isThisAHyperSwapEvent = isHyperswapEvent(driverEvent);
			
			// Let's just make sure that we aren't processing a Hyperswap event and have
			// the event conflict 
			if( isNewHyperSwapRules() && isThisAHyperSwapEvent ) {
				if( event != null ) {				
					Log.error(this, METHOD, "NOTICE: This HyperswapAction has an event in the rules!");
				}
				// We don't need a Lock for IOS events.
				processIOSEvent(driverEvent);

				return new ProcessEventResult();
			}
			
			if (event == null) {	
				// the event doesn't exist for this state
				return handleUndefinedCopyRulesEvent(driverEvent);
			}

			// Duplicates are keyed by session state, production role and event name. An identical
			// key is skipped unless the event allows retry.
			LastProcessedEvent lpe = new LastProcessedEvent(getState(),
			                                                getProductionRole(),
			                                                event.getName(),
			                                                "none" );
			if (!event.doesEventAllowRetry() && lastProcessedEvent.equals(lpe)) {
				RMLog.log.exit(this, METHOD, "Just processed the event for state " + getState() +
				                                    " productionRoles " + getProductionRole() +
				                                    " and event Name " + event.getName() + " ... will not process it again");
	            return new ProcessEventResult(notify, runOperationCalled);
			}

			Log.keyEvent(this, METHOD, "processing event ***********[" + event.getName() + "]***********", sessionName );
			
			cmdProcessor = getSessionMgr();
			
			if (event instanceof SessionStateChangeEvent) {
				// The only difference between the below and the event path is that we don't lock the session before 
				// proceeding
				setLastProcessedEvent(lpe);
				boolean changeState = true;
				SessionStateChangeEvent sce = (SessionStateChangeEvent) event;
				// Don't change the state if the heartbeat is off
				if (sce.ifHeartbeatOn && doesHardwareHaveHeartbeat()) {		
					String heartbeatSetting = SessionDBCmdHandler.findHeartbeatSetting();
					if (heartbeatSetting.equals("off")) {
						RMLog.log.trace(this, METHOD, "not changing state cause heartbeat is off");
						changeState = false;
					}
				}
				// The production role still changes when the heartbeat check blocks the state
				// change. Only the state change sets notify.
				if( sce.changeProductionRole() ) {
					changeProductionRole( sce.getNewProductionRole(), sce.getName() );
				}
				if( changeState ) {							
					changeSessionState(sce.getNewSessionState(), false, sce.getName());
					notify = true;
				}
			} else {
				String sourceID = null;
				String targetID = null;
				if( pair != null ) {
					sourceID	= pair.getSourceID();
					targetID	= pair.getTargetID();
				}
				
				// Currently for both old and new rules messages are the same
				RMCmdResult results = new RMCmdResult("IWNR1132I", new String[]{event.getName(), sourceID, targetID } );
				
				boolean lockheld = false;
				try {
					// The non-blocking attempt comes first, so the caller can choose between
					// failing at once and waiting.
					lockheld = getSessionLock().tryLock();
					
					if (!lockheld) {
						if( failIfLockAlreadyExists ) {
							RMLog.log.trace(this, METHOD, "Lock already exists: " + getSessionLock().status());	
							// Clearing the last processed event means a later delivery of this
							// same event is not dropped as a duplicate.
							lastProcessedEvent = new LastProcessedEvent();
							throw new SessionLockExistsException();
						} else {
							// Otherwise wait for the lock and continue on.
							getSessionLock().lockSession();
							lockheld = true;
						}
					}
				
					// The session state is looked up again after the lock is taken, because it may
					// have changed while this thread waited. The event lookup and the duplicate
					// check below are repeated for the same reason.
					state = copyRules.getState(getState(), getProductionRole());
					RMLog.log.trace(this, METHOD, "After lock, session's state is " + state.getName());
	
					// Now we have the lock... we check again to make sure that we still get the latest event
					event = state.getEvent(eventName);
					if (event != null && event.areConditionalCmdsUsed()) {
						RMLog.log.info(this, METHOD, "Checking for event:" + eventName);
						event = determineUserEvent(event);
					}
					
					// We still failed to find an event matching this action
					if (event == null) {	
						return handleUndefinedCopyRulesEvent(driverEvent);					
					}
					
					// So we check again if the event had been recently run
					lpe = new LastProcessedEvent(getState(),
					                             getProductionRole(),
					                             event.getName(),
					                             "none" );
					if (!event.doesEventAllowRetry() && lastProcessedEvent.equals(lpe)) {
									RMLog.log.exit(this, METHOD, "After getting session lock: Just processed the event for state " + getState() +
									                                    " productionRoles " + getProductionRole() +
									                                    " and event Name " + event.getName() + " ... will not process it again");
						return new ProcessEventResult(notify, runOperationCalled);
					}
	
					setLastProcessedEvent(lpe);
					// In Defined, the event is still recorded as processed, but no operation is
					// run.
					if (!getState().equals("Defined")) {
					    Date cmdDate = new Date();
					
		    			try {
		    				// This is set before the call, so it stays true even when runOperation
		    				// throws.
		    				runOperationCalled = true;
		    				
		    				OperationResult opResults = cmdProcessor.runOperation(this, event, cmdDate);
		    				if (opResults.isError()) {
		    					results.setMsgKey("IWNR1134E");
		    					results.setInserts(new String[]{event.getName(), sourceID, targetID, } );
		    					// The auto restart failure event is raised only when runOperation
		    					// returns an error result, and only for the unexpected suspend on
		    					// an SVCMMDriver.
		    					if (autorestartevent) {
		    						throwSessionAutoRestartFailedEvent();
		    					}
		    				}
		    			} catch (RMOperationFatalException rmofe) {
		    				RMLog.log.exception(this, "fatal error performing operation", rmofe);
		    				Collection<CmdResult> allResults = rmofe.getCmdResults();
		    				// The exception's own message is added to the command results it
		    				// carries.
		    				allResults.add(new CmdResult(rmofe.getMessageID(), rmofe.getInserts(), cmdDate));
		    				results.setMsgKey("IWNR1134E");
		    				results.setInserts(new String[]{event.getName(), sourceID, targetID, } );
		    			}	        	  
					}
					else {
						RMLog.log.trace(this, METHOD, "session state is DEFINED..don't process the event after all");
					}
				} catch (Exception e) {
					// Any failure clears the duplicate record so the event can be processed again.
					// The finally block still releases the lock.
					lastProcessedEvent = new LastProcessedEvent();
					RMLog.log.exception(this, METHOD, e);
				} finally {
					// The lock is released only if it was taken. This also covers the early
					// returns inside the try.
					if (lockheld) {
						getSessionLock().unlockSession();
					}
				}
			}
		}
		RMLog.log.exit(this, METHOD);
		return new ProcessEventResult(notify, runOperationCalled);
	}	
	
	/**
	 * This resolves an event that uses conditional commands to the concrete event that should run.
	 */
	private Event determineUserEvent(Event theEvent) {
		final String METHOD = "determineUserEvent";
		
		// Tracing here is off unless this configuration key is set to true.
		boolean debug = CSMConfiguration.get("com.ibm.csm.server.session.statesmgr.StateMgr.getAvailableCommands.debug", false);
		
		if (debug) trace(this, METHOD, theEvent.getName());
		
		Event retEvent = null;
		
		if (theEvent.getConditionalEvents() == null) { // no conditional events...switch on event itself 
			if (debug) trace(this, METHOD, "no conditional events switch on event itself");	
			retEvent = switchOnEvent(theEvent);
		} else {
			for (Event event:theEvent.getConditionalEvents()) {
				if (debug) trace(this, METHOD, "conditional events found swith on conditional event " + event.toString());	
				retEvent = switchOnEvent(event);
				// This returns the conditional event itself, not the result of switchOnEvent. If
				// the conditional list is empty or none match, the result is null.
				if (retEvent != null) return event;
			}
		} 
		return retEvent;
	}
}
