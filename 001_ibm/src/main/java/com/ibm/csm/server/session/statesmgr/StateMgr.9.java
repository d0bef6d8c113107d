package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.RPOSevereLevelThresholdOption;
import com.ibm.csm.common.options.RPOWarningLevelThresholdOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Event;
import com.ibm.csm.common.policy.SessionSiteRoleMap;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.policy.status.RPOSevereThresholdStatusMessage;
import com.ibm.csm.common.policy.status.RPOWarningThresholdStatusMessage;
import com.ibm.csm.common.progress.DataExposure;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.progress.SVCDataExposure;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.objects.SiteLocation;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.policy.actions.GMJoinedPolling;
import com.ibm.csm.server.session.policy.actions.GMRemovedPolling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * <b>StateMgr</b>
 * Serves as a state manager for the session
 */
public class StateMgr implements SessionStateManager,StateChangeEventListener {

    private String sessionName;
    private CopyRules copyRules;
    private SessionSite[] sessionSites;
    
    // Action support
    private Set<String> runningActionList = Collections.synchronizedSet(new HashSet<String>());

    public GMJoinedPolling gmJoinedPoller = null;
    public GMRemovedPolling gmRemovedPoller = null;
    
    /**
     * Box names reported as disconnected. The role pairs below are derived from these boxes
     * through the driver repository.
     */
    private Set<String> disconnectedBoxes = Collections.synchronizedSet( new HashSet<String>());
    private Set<String> disconnectedRolePairs = Collections.synchronizedSet( new HashSet<String>());
    
    /**
     * Enum constants are singletons, so there is one start time and name per command kind. The
     * running set holds each kind at most once. A second add of the same kind returns false but
     * still overwrites its start time and name.
     */
    public static enum Command {
        CREATE_COPYSET,
        DESTROY_COPYSET,
        RUN_COMMAND;
        
        private long starttime = 0;
        private String cmdName = null;
        public void setStartTime() {
            starttime = System.currentTimeMillis();
        }
        public long getStartTime() {
            return starttime;
        }
        public void setCmdName( String cmdName ) {
            this.cmdName = cmdName;
        }
        public String getCmdName() {
            if( cmdName == null) {
                return "";
            }
            return cmdName;
        }
    }
    private final Set<Command> runningCommands = Collections.synchronizedSet( new HashSet<Command>() );
    
    /**
     * Returns the event only when every conditional in its list holds for the current role pair
     * modes, otherwise null. An empty conditional list leaves useEvent true, so the event is
     * returned.
     */
    private Event switchOnEvent(Event event) {
        final String METHOD = "switchOnEvent" ;
        // The debug flag is read on every call.
        boolean debug = CSMConfiguration.get("com.ibm.csm.server.session.statesmgr.StateMgr.getAvailableCommands.debug",false);
        if( debug ) trace( this, METHOD, event.getName() + " " + event.getConditionalStatement() );
        UserCommand.CmdConditional[] conditionalList = event.getConditionalStatement();
        boolean useEvent = true;
        /*
         * If any one of the conditional statements returns false then we move to the next event.
         */
        for ( UserCommand.CmdConditional conditionalStatement : conditionalList) {
        	if( debug ) trace( this, METHOD, "checking conditional: " + conditionalStatement );
            switch (conditionalStatement) {
            // Role pairs are named as "H1-H2" style strings. MM and GC conditions test the mode of
            // the named pair.
            case H1H2GC : useEvent = isRolePairInGCMode("H1-H2");
                break;
            case H1H2MM : useEvent = isRolePairInMMMode("H1-H2");
                break;
            case H1H3GC : useEvent = isRolePairInGCMode("H1-H3");
                break;
            case H1H3MM : useEvent = isRolePairInMMMode("H1-H3");
                break;
            case H2H3MM : useEvent = isRolePairInMMMode("H2-H3");
                break;
            case H2H3GC : useEvent = isRolePairInGCMode("H2-H3");
                break;
            case H1H2GC_H1H3GC : useEvent = (isRolePairInGCMode("H1-H2") && isRolePairInGCMode("H1-H3"));
                break;
            case H1H2MM_H1H3MM : useEvent = (isRolePairInMMMode("H1-H2") && isRolePairInMMMode("H1-H3"));
                break;
            case H1H2GC_H2H3GC : useEvent = (isRolePairInGCMode("H1-H2") && isRolePairInGCMode("H2-H3"));
                break;
            case H1H2MM_H2H3MM : useEvent = (isRolePairInMMMode("H1-H2") && isRolePairInMMMode("H2-H3"));
                break;
            case H1H3GC_H2H3GC : useEvent = (isRolePairInGCMode("H1-H3") && isRolePairInGCMode("H2-H3"));
                break;
            case H1H3MM_H2H3MM : useEvent = (isRolePairInMMMode("H1-H3") && isRolePairInMMMode("H2-H3"));
                break;
            case H1H2GC_H1H3MM : useEvent = (isRolePairInGCMode("H1-H2") && isRolePairInMMMode("H1-H3"));
                break;
            case H1H2MM_H1H3GC : useEvent = (isRolePairInMMMode("H1-H2") && isRolePairInGCMode("H1-H3"));
                break;
            case H1H2GC_H2H3MM : useEvent = (isRolePairInGCMode("H1-H2") && isRolePairInMMMode("H2-H3"));
                break;
            case H1H2MM_H2H3GC : useEvent = (isRolePairInMMMode("H1-H2") && isRolePairInGCMode("H2-H3"));
                break;
            case H1H3GC_H2H3MM : useEvent = (isRolePairInGCMode("H1-H3") && isRolePairInMMMode("H2-H3"));
                break;
            case H1H3MM_H2H3GC : useEvent = (isRolePairInMMMode("H1-H3") && isRolePairInGCMode("H2-H3"));
                break;
            case H1H2_SHADOWING: useEvent = isRolePairShadowing("H1-H2");
                break;
            case H1H3_SHADOWING: useEvent = isRolePairShadowing("H1-H3");
                break;
            case H1I3_SHADOWING: useEvent = isRolePairShadowing("H1-I3");
                break;
            case H2H3_SHADOWING: useEvent = isRolePairShadowing("H2-H3");
                break;
            case H2I3_SHADOWING: useEvent = isRolePairShadowing("H2-I3");
                break;
            case H1H2_SHADOWING_GC: useEvent = (isRolePairShadowing("H1-H2") && isRolePairInGCMode("H1-H2"));
                break;
            case H1H3_SHADOWING_GC: useEvent = (isRolePairShadowing("H1-H3") && isRolePairInGCMode("H1-H3"));
                break;
            case H2H3_SHADOWING_GC: useEvent = (isRolePairShadowing("H2-H3") && isRolePairInGCMode("H2-H3"));
                break;
            case H1H2_SHADOWING_MM: useEvent = (isRolePairShadowing("H1-H2") && isRolePairInMMMode("H1-H2"));
                break;
            case H1H3_SHADOWING_MM: useEvent = (isRolePairShadowing("H1-H3") && isRolePairInMMMode("H1-H3"));
                break;
            case H2H3_SHADOWING_MM: useEvent = (isRolePairShadowing("H2-H3") && isRolePairInMMMode("H2-H3"));
                break;
            case H1H2_NOT_SHADOWING: useEvent = isRolePairNotShadowing("H1-H2");
                break;
            case H1H3_NOT_SHADOWING: useEvent = isRolePairNotShadowing("H1-H3");
                break;
            case H1I3_NOT_SHADOWING: useEvent = isRolePairNotShadowing("H1-I3");
                break;
            case H2H3_NOT_SHADOWING: useEvent = isRolePairNotShadowing("H2-H3");
                break;
            case H2I3_NOT_SHADOWING: useEvent = isRolePairNotShadowing("H2-I3");
                break;
            // True when the sequence is not limited to GC-only mode.
            case H1J3_GCONLYMODE_IS_DISABLED : useEvent = !this.isSequenceGCModeOnly("H1-J3");
            	break;
            case H2J3_GCONLYMODE_IS_DISABLED : useEvent = !this.isSequenceGCModeOnly("H2-J3");
        		break;
            case SESS_START_ROLE_H1 : useEvent = "H1".equals( this.getCopyRules().getStartingProductionRole() );
            	break;
            case SESS_START_ROLE_H2 : useEvent = "H2".equals( this.getCopyRules().getStartingProductionRole() );
        		break;
            case SESS_START_ROLE_H3 : useEvent = "H3".equals( this.getCopyRules().getStartingProductionRole() );
            	break;
            case H1J3_GM_LEG_SUSPENDED : useEvent = this.isSequenceGMLegSuspended("H1-J3");
            	break;
            case H2J3_GM_LEG_SUSPENDED : useEvent = this.isSequenceGMLegSuspended("H2-J3");
        		break; 
            case H1J3_GM_LEG_NOT_SUSPENDED : useEvent = ! this.isSequenceGMLegSuspended("H1-J3");
        		break;
            case H2J3_GM_LEG_NOT_SUSPENDED : useEvent = ! this.isSequenceGMLegSuspended("H2-J3");
        		break;
            // True only while the first-pass poller is not running.
            case FIRSTPASSPOLLERNOTRUNNING : useEvent = ! this.isFirstPassPollerRunning();
            	break;
            // Any conditional not handled above rejects the event.
            default: useEvent = false;
                break;
            }
            // Conditionals are combined with AND, so the first false one ends the loop.
            if ( useEvent == false ) { // if one is false, we already know the state.
            	break;
            }
        }
        if ( useEvent ) {
        	return event;
        } else {
        	return null;
        }
    }
    /**
     * Do the hardware types in the session all have a heartbeat?
     * @return true if all hardware types in the session have a heartbeat
     */
    protected boolean doesHardwareHaveHeartbeat() {
        // this is false if the session has no hardware types or contains any SVC like or XIV device
        String[] hardwareTypes = getSessionData().getHardwareTypes();
        // A null or empty type list counts as no heartbeat, as does any SVC-type or XIV device.
        if ((hardwareTypes == null) || (hardwareTypes.length == 0)) {
            return false;
        }
        for (String h : getSessionData().getHardwareTypes()) {
            if ( SVCUtils.isSVCDeviceType(h)) {
                return false;
            }
            if ("XIV".equalsIgnoreCase(h)){
                return false;
            }
        }
        return true;
    }
    

    private String getSequenceNameFromEvent(StateChangeEvent event) {
        final String METHOD = "getSequenceNameFromEvent";
        String name = event.getEventName(); // Get the event name
        try {
            if ((null != name) && (name.contains("-"))) {
                // Keeps the two characters on each side of the first dash, so "StartH1-H2" (dash
                // at index 7) gives substring(5, 10) = "H1-H2". A dash in the first two positions,
                // or fewer than two characters after it, throws StringIndexOutOfBoundsException,
                // which is caught below.
                name = name.substring(name.indexOf("-") - 2, (name.indexOf("-") + 3));
                        	
            } else {
                name = null;
            }
        } catch (NumberFormatException nfe) {
        	name = null;
        } 
        catch (StringIndexOutOfBoundsException sioobe) {
        	name = null;
        }
        // Without a usable dash in the event name, the event's own sequence name is used instead.
        if (null == name) {
        	return event.getSequenceName();	
        } else {
        	return name;
        }
    }
    /**
     * get production role
     * @return production role
     */
    public String getProductionRole() {
        return getSessionData().getProductionRole();
    }
    /**
     * get active host location
     * 
     * @return active host location
     */
    public String getActiveHostLocation() {
        String prodRole = getProductionRole();
        return splitOffHostFromMode(prodRole);
    }
    /**
     * remove the mode component from the production role
     * @param prodRole original production role
     * @return only the host 
     */
    private String splitOffHostFromMode(String prodRole) {
        String value = prodRole;
        // Splits on a literal '*', so "H1*x" gives "H1". A role of just "*" splits to an empty
        // array, and the original value is then kept.
        String prodRoleSplit[] = prodRole.split("\\*");
        if (prodRoleSplit.length != 0) {
            value = prodRoleSplit[0];
        }
        return value;
    }
    protected String removeHyperswapMode(String prodRole) {
        // Strips the bracketed flags, then one trailing '*'. For example, "H1*[hscapable]" becomes
        // "H1*" and then "H1".
        String newProdRole = prodRole.replaceAll("(\\[hscmdavail\\])|(\\[hscapable\\])|(\\[disconnected\\])","");
        if (newProdRole.endsWith("*")) {
            newProdRole = newProdRole.substring(0, newProdRole.length() - 1);
        }
        return newProdRole;
    }
    /**
     * removes the mode suffix from an active production role
     * @param prodRole original production role
     * @return the production role without the runtime modification flag
     */
    protected  String removeMode(String prodRole) {
        // Drops the first '*' and everything after it, so "H1*[hscmdavail]" becomes "H1".
        String newProdRole = prodRole.replaceAll("[*].*","");
        if (newProdRole.endsWith("*")) {
            newProdRole = newProdRole.substring(0, newProdRole.length() - 1);
        }
        return newProdRole;
    }
    /**
     * Get session name
     * @return the name
     */
    public String getSessionName() {
        return sessionName;
    }
    /**
     * Get the status of this session
     * @return the status
     */
    @Override
    public int getStatus() {
        return getSessionData().getStatus();
    }
    /**
     * add a disconnected box
     * @param box - name to a disconnected box
     * @pre none
     * @post the box is added to disconnectedBoxes
     */
    public void addDisconnectedBox(String box) {
    	RMLog.log.entry(this, "addDisconnectedBox", box);
        // Adding a box that is already present changes neither set, but status and events are
        // still refreshed.
        disconnectedBoxes.add(box);
        // Find the rolepairs this box is associated with and add to the disconnectedRolePairs list
        //
        Collection<String> boxCollection = new ArrayList<String>();
        boxCollection.add(box);
        Collection<String> rolePairs = Repository.driver.findDriverRolePairsByBox(boxCollection,sessionName);
        for( String rp : rolePairs ) {
        	RMLog.log.trace(this, "addDisconnectedBox", rp );
        }
        disconnectedRolePairs.addAll( rolePairs);
        // Status is recomputed only after both sets are updated, and the info and overview events
        // are thrown after that, so they carry the new status.
        setStatus();
        this.throwSessionInfoEvent();
        this.throwSessionOverviewEvent();
        RMLog.log.exit(this, "addDisconnectedBox", box);
    }

    /**
     * remove a disconnected box
     * @param box - name to a disconnected box
     * @pre none
     * @post the box is removed from disconnectedBoxes
     */
    public void removeDisconnectedBox(String box) {
    	RMLog.log.entry(this, "removeDisconnectedBox", box);
    	disconnectedBoxes.remove(box);
        // The pairs are rebuilt from all boxes still disconnected, not reduced by this box's
        // pairs. A role pair shared with another disconnected box must stay in the set.
        disconnectedRolePairs.clear();
        Collection<String> rolePairs = Repository.driver.findDriverRolePairsByBox(disconnectedBoxes,sessionName);
        for( String rp : rolePairs ) {
        	RMLog.log.trace(this, "addDisconnectedBox", rp );
        }
        disconnectedRolePairs.addAll( rolePairs);
        setStatus();
        this.throwSessionInfoEvent();
        this.throwSessionOverviewEvent();
        RMLog.log.exit(this, "removeDisconnectedBox", box);
    }
    
    /**
     * consolidate the site list and site to role mapping to SessionSite objects
     */
    public void buildSessionSites() {
    	RMLog.log.entry(this, "buildSessionSites");
        ArrayList<SessionSite> sites = new ArrayList<SessionSite>();
        SessionSiteRoleMap[] sitesAndRoles = copyRules.getSessionSites();
        for (int i = 0;i < sitesAndRoles.length; i++) {
            SessionSite sessionSite = new SessionSite(sitesAndRoles[i].getSiteName(),sitesAndRoles[i].getRoleNames());
            Hashtable<Integer, String> locHash = new Hashtable<Integer, String>(); 
            try
            {
                Collection<SiteLocation> locationCollection = SessionDBCmdHandler.findLocationsForSessionSite(sessionName, sessionSite.getName());
                Iterator<SiteLocation> locations =  locationCollection.iterator();
                while (locations.hasNext()) {
                	SiteLocation location = locations.next();
                	// Locations with a null site name are left out of the map.
                	if (location.getSiteName() == null) {
                		RMLog.log.error(this, "buildSessionSites","Some how the site name was set to null");
                	} else {
                		locHash.put(location.getSitelocationID(),location.getSiteName());
                	}
                }
            } catch (Exception e) {
                RMLog.log.exception(this, "buildSessionSites: site " + sitesAndRoles[i].getSiteName() + " names failed to load", e);
            }
            sessionSite.setLocations(locHash);
            sites.add(sessionSite);
        }
        // Replaces the whole array, so callers holding the previous array keep the old sites.
        sessionSites = (SessionSite[])sites.toArray(new SessionSite[sites.size()]);
        RMLog.log.exit(this, "buildSessionSites");
    }
    
    /**
     * Update the siteLocation table with a new locationName
     * @param siteName
     * @param locationID
     * @param locationName
     */
    public void modifySiteLocationName(String siteName, int locationID, String locationName) {
    	RMLog.log.entry(this, "modifySiteLocationName","siteName:" + siteName + " locationID: " + locationID + "locationName:" + locationName);
        SessionSite ss;
    	// Requires buildSessionSites to have run. Only the first site with a matching name is
    	// updated, and an unknown site name changes nothing.
    	for (int i = 0;i < sessionSites.length; i++) {
            if (sessionSites[i].getName().equals(siteName)) {
                ss = sessionSites[i];	
                ss.setLocationName(locationID, locationName);
                break;
            }
        }
    	RMLog.log.exit(this, "modifySiteLocationName");
    }
    /**
     * Get site by session
     * @return session site array
     */
    public SessionSite[] getSessionSites() {
        return (sessionSites);
    }
    /**
     * get an enumeration of locations covered by a copy plan role
     * @param roleName
     * @return enumeration of locations
     * @pre sessionSites has been initialized
     */
    public Enumeration<Integer> getLocationsByRole(String roleName) {
        // Returns the location IDs of the first site whose roles include roleName, or null when no
        // site carries the role.
        SessionSite ss;
        for (int i = 0;i < sessionSites.length; i++) {
            ss = sessionSites[i];
            String[] roles = ss.getRoles();
            for (int j = 0; j < roles.length; j++) {
                if (roles[j].equals(roleName)) {
                    Hashtable<Integer, String> lhash = (Hashtable<Integer, String>)ss.getLocationsMap();
                    return (Enumeration<Integer>)lhash.keys();
                }
            }
        }
        return null;
    }
    
    /**
     * Read from session data on each call.
     */
    public int getNumCopysets() {
        return getSessionData().getCopySetCount();
    }
    /**
     * get disconnected boxes
     * @return disconnected boxes
     */
    public Set<String> getDisconnectedBoxes() {
        // Returns the live synchronized set itself. Iterating it requires synchronizing on the
        // set.
        return disconnectedBoxes;
    }
    
    public String[] getHwTypes() {
        return getSessionData().getHardwareTypes();
    }
    
    /**
     * A state that the copy rules cannot resolve counts as not transitioning.
     */
    public boolean isTransitioning() {
        State state = getCopyRules().getState(getState(), getProductionRole());
        if (state != null && state.isTransitioningState()) return true;
        return false;
    }
    /**
     * method to add the Action path to the runningActionList.  This method will only add the action iff it's not already in the list
     * @param actionName String Action name and path (runningActionPath|alternateID|command)
     * @return boolean value true if the Action passed is successfully added, false if no
     */
    public boolean addRunningAction(String actionName) {
    	final String METHOD = "addRunningAction";
    	entry( this, METHOD,"entering addRunningAction for actionname " + actionName );
        if (actionName == null) {
            exit( this, METHOD, "action specified is null" );
            return false;
        }
        // A name already in the set is refused, so the same action path cannot be registered twice
        // while it runs.
        boolean added = runningActionList.add(actionName);
        exit( this, METHOD, "Added = " + added );
        return added;
    }
    /**
     * method to remove the action path from the runningActionList.  If you call this with a path that doesn't exist, it just return true/false for removed
     * @param  actionName String Action name and path (runningActionPath|alternateID|command)
     * @return boolean value true if the Action passed is successfully removed, false if no
     */
    public boolean removeRunningAction(String actionName) {
    	final String METHOD = "removeRunningAction";
    	entry( this, METHOD, "Action: " + actionName );
        if (actionName == null) {
        	exit( this, METHOD, "Null action name" );
            return false;
        }
        // Removing a name that is not in the set returns false and changes nothing.
        boolean removed = runningActionList.remove(actionName);
        exit( this, METHOD, "Removed = " + removed );
        return removed;
    }
    public boolean isRunningActions() {
        return !runningActionList.isEmpty();
    }
    public boolean addRunningCommand(Command cmd) {
        return addRunningCommand(cmd,null);
    }
    public boolean addRunningCommand(Command cmd,String cmdName) {
        if( noMoreCommandsAllowed ) {}
        if (cmd == null) return false;
        cmd.setStartTime();
        cmd.setCmdName(cmdName);
        return runningCommands.add(cmd);
    }
    private boolean noMoreCommandsAllowed = false;
    
    public void waitForRunningCommands( long timeout,TimeUnit unit ) {
        final String METHOD = "waitForRunningCommands";
        final String PARM = sessionName;
        entry(this, METHOD, PARM );
        // The deadline is fixed once, before waiting starts. A non-positive timeout still runs the
        // check once.
        long endtime = System.currentTimeMillis() + unit.toMillis(timeout);
        // The lock is the synchronized set itself, which is the lock its own methods use.
        // Iterating below is therefore consistent, and add and remove block until wait releases
        // it.
        synchronized (runningCommands) {
            noMoreCommandsAllowed = true;
            // wait until no commands are running or the timeout has passed
            while( !runningCommands.isEmpty() &&
                    System.currentTimeMillis() <= endtime ) {
                for( Command c : runningCommands ) {
                    trace( this, METHOD, sessionName + " running: " + c + " " + c.getCmdName() + " for " + ( System.currentTimeMillis() - c.getStartTime() ) );
                }
                try {
                    // Wakes at least every 2 seconds, so the deadline is rechecked even when no
                    // notify arrives. An interrupt is logged and the loop keeps waiting until the
                    // set is empty or the time is up.
                    runningCommands.wait( 2000L );
                } catch (InterruptedException e) {
                    Log.exception(this, METHOD, e );
                }
            }
        }
        exit(this, METHOD, PARM );
    }
    public boolean removeRunningCommand(Command cmd) {
        if (cmd == null) return false;
        // The set handles its own locking for the remove. The notify needs the monitor held, or it
        // throws IllegalMonitorStateException.
        boolean result = runningCommands.remove(cmd);
        synchronized( runningCommands ) {
            runningCommands.notify();
        }
        return result;
    }
    
    public GMJoinedPolling getGmJoinedPoller() {
    	return gmJoinedPoller;
    }
    public GMRemovedPolling getGmRemovedPoller() {
    	return gmRemovedPoller;
    }
    
    public void verifyRpoThreshold(Progress progress, String sequenceName) {
    	final String METHOD = "verifyRpoThreshold";
    	entry(this, METHOD, "Parm=" + sequenceName );
    	int rpo = 0;
    	// Exposure is truncated to whole seconds. It stays 0 when progress is neither type. If
    	// both types match, the SVC value wins because it is checked second.
    	if((Object) progress instanceof DataExposure) {
    		DataExposure dataExposure = (DataExposure) (Object) progress;
    		rpo = (int) dataExposure.exposureTime(TimeUnit.SECONDS);
    	}
    	// SVC exposure is also read in seconds.
    	if(progress instanceof SVCDataExposure) {
    		SVCDataExposure dataExposure = (SVCDataExposure) progress;
    		rpo = (int) dataExposure.exposureTime(TimeUnit.SECONDS);
    	}

		Hashtable<String, Options> options = getCopyRules().getOptions();
		// A per-sequence key, for example "RPO_WARNING_LEVEL_THRESHOLD" plus "H1-H2", takes
		// priority over the session-wide key.
		RPOWarningLevelThresholdOption rpoWarningLevelThresholdOption = (RPOWarningLevelThresholdOption)options.get("RPO_WARNING_LEVEL_THRESHOLD" + sequenceName);
		if (rpoWarningLevelThresholdOption == null) {
			rpoWarningLevelThresholdOption = (RPOWarningLevelThresholdOption)options.get("RPO_WARNING_LEVEL_THRESHOLD");
		}
		RPOSevereLevelThresholdOption rpoSevereLevelThresholdOption = (RPOSevereLevelThresholdOption)options.get("RPO_SEVERE_LEVEL_THRESHOLD" + sequenceName);
		if (rpoSevereLevelThresholdOption == null) {
			rpoSevereLevelThresholdOption = (RPOSevereLevelThresholdOption)options.get("RPO_SEVERE_LEVEL_THRESHOLD");
		}
		// If RPO is above the SEVERE level, log a SEVERE notification, else if RPO is above the WARNING level, log a WARNING notification
		if (rpo > rpoSevereLevelThresholdOption.getThresholdLevel() && rpoSevereLevelThresholdOption.getThresholdLevel() != 0) {
			addSevereStatusMessage(new RPOSevereThresholdStatusMessage(sessionName, sequenceName, rpo, rpoSevereLevelThresholdOption.getThresholdLevel()));
		} else if (rpo > rpoWarningLevelThresholdOption.getThresholdLevel() && rpoWarningLevelThresholdOption.getThresholdLevel() != 0) {
			addStatusMessage(new RPOWarningThresholdStatusMessage(sessionName, sequenceName, rpo, rpoWarningLevelThresholdOption.getThresholdLevel()));
		} else {
			// Neither threshold has been exceeded, so clear both SEVERE and WARNING alerts
			removeSevereStatusMessage(new RPOSevereThresholdStatusMessage(sessionName, sequenceName, rpo, rpoSevereLevelThresholdOption.getThresholdLevel()));
			removeStatusMessage(new RPOWarningThresholdStatusMessage(sessionName, sequenceName, rpo, rpoWarningLevelThresholdOption.getThresholdLevel()));
		}
    	
    	
    }
    
    public void createGmJoinedPoller(String sequenceName, String driverName){
    	final String METHOD = "createGmJoinedPoller";
    	entry(this, METHOD);
    	// One joined poller per session. An active poller for the same sequence is kept. Otherwise
    	// the old poller is stopped before a new one replaces it.
    	if (gmJoinedPoller == null){
    		trace(this, METHOD, "There is no GMJoinedPolling Object, going to create one.");
    		gmJoinedPoller = new GMJoinedPolling(sessionName, sequenceName, driverName);
    	}else if (gmJoinedPoller.getSequenceName().equals(sequenceName) && gmJoinedPoller.getStoppedPolling() == false){
    		trace(this, METHOD, "Looks like there is already an active GMJoinedPolling Object for this session and sequence.");
    	}else{
    		Log.warning(this, METHOD, "There is a GMJoinedPolling Object but it has either stopped polling or it is for a different sequence.");
    		trace(this, METHOD, "Going to stop the existing GMJoinedPolling Object before creating a new one.");
    		gmJoinedPoller.stopPolling();
    		gmJoinedPoller = new GMJoinedPolling(sessionName, sequenceName, driverName);
    	}
    	exit(this, METHOD);
    }
    

}
