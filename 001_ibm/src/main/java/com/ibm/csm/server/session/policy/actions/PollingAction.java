package com.ibm.csm.server.session.policy.actions;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.TimeUnits;

import java.util.Hashtable;
import java.util.Map;

/**
 * Base class for creating polling actions.
 * Use this class to implement polling actions. It will use the information in CSMConfiguration
 * to set up the default polling interval, along with the minimum and maximum values.
 */
public abstract class PollingAction extends ThreadAction implements TimeUnits {
    
    // Default polling interval is 5 minutes
    public static final long DEFAULT_DEFAULT_POLLING_INTERVAL = 300000L; 

    // Property name for the default polling interval
    public static final String DEFAULT_POLLING_INTERVAL       = "DEFAULT_POLLING_INTERVAL";

    // Default minimum polling interval is 30 seconds
    public static final long DEFAULT_MINIMUM_POLLING_INTERVAL = 30000L;
    
    // Property name for the minimum polling interval
    public static final String MINIMUM_POLLING_INTERVAL = "MINIMUM_POLLING_INTERVAL";
    
    // Default maximum polling interval is 15 minutes
    public static final long DEFAULT_MAXIMUM_POLLING_INTERVAL = 900000L;
    
    // Property name for the maximum polling interval
    public static final String MAXIMUM_POLLING_INTERVAL = "MAXIMUM_POLLING_INTERVAL";

    // Polling values are set in milliseconds
    private long pollingInterval        = DEFAULT_DEFAULT_POLLING_INTERVAL;
    /**
     * Like pollingInterval, this is in milliseconds. It holds the clamped configured default that
     * a zero interval or a reset returns to.
     */
    private long defaultPollingInterval = DEFAULT_DEFAULT_POLLING_INTERVAL;
    private long maximumPollingInterval = DEFAULT_MAXIMUM_POLLING_INTERVAL;
    private long minimumPollingInterval = DEFAULT_MINIMUM_POLLING_INTERVAL;
    
    /**
     * Guards the four interval fields. Configuration values come in seconds and are scaled by 1000
     * before they are stored.
     */
    private Object pollingIntervalLock = new Object();
    
    /**
     * Maps a name to a Long in milliseconds. The values are still clamped to the minimum and
     * maximum when applied.
     */
    private Map namedPollingIntervals = 
        new Hashtable();
    
    public PollingAction(String actionName) {
        // With no session or sequence, schedule() registers the action in the session manager's
        // global list.
        this(null,null,actionName);
    }
    
    /**
     * Create a polling action. Call this method to create the polling action
     * so that the default polling interval and other defaults can be set.
     * If the polling interval is less than the minimum specified in the
     * configuration, or greater than the maximum, the value will be normalized.
     *  
     * @param sessionName
     * @param sequenceName
     * @param actionName
     */
    public PollingAction(String sessionName, String sequenceName, String actionName) {
        // Uses ThreadAction's no-argument constructor, so nothing is registered or scheduled until
        // schedule() is called.
        this.setSequenceName(sequenceName);
        this.setSessionName(sessionName);
        this.setActionName(actionName);
        // Runs during construction, so subclass overrides of the property name getters run before
        // subclass field initializers.
        definePollingParameters();
    }
    
    /**
     * Schedule the action.
     * Adds the action to the list of running actions for the
     * specified session, or to the global list if there is no session,
     * and schedules it only if it could be added.
     */
    protected void schedule() {
        String actionName = super.getActionName();
        String sessionName = super.getSessionName();
        
        boolean schedulePollingAction = true;
        
        // With no action name, nothing is registered and the action is scheduled anyway.
        if (actionName != null) {
            if (sessionName != null) {
                StateMgr sm = 
                    CSM.getSessionMgr().getSessionStateMgr(sessionName);
                
                if (sm != null) {
                    // Returns false when an action with this name is already running for the
                    // session, which prevents a duplicate.
                    schedulePollingAction = sm.addRunningAction(actionName);
                }
                else {
                    // A missing StateMgr is only logged; the action is still scheduled without
                    // being registered.
                    RMLog.log.warning(this, "PollingAction", "StateMgr not found for session name: " + sessionName);
                }
            }
            else {
                // Don't use the sequence name since Session/Sequence is obsolete
                //
                // Adds this polling action to the global work list
                schedulePollingAction = 
                    CSM.getSessionMgr().addRunningAction(this);
            }
        }
        
        // If the action is successfully added to the systems list
        // of running actions, then add it to the ThreadMgr so it
        // can execute.
        if (schedulePollingAction) {
            // Put it in the work list
            SchedulerService scheduler = SchedulerService.getScheduler("CSMSRV");
            // The first run is now, and it then repeats every pollingInterval milliseconds.
            scheduler.schedule(this, System.currentTimeMillis(),pollingInterval);
        }
        else {
            // Couldn't schedule it - already in the list
            RMLog.log.trace(this,"PollingAction", "action could not be added to list of running actions...thread not added to ThreadMgr!!!");
            
        }
    }
    
    protected void definePollingParameters() {
        // Set up the property names for this polling action.
        // The default naming convention is csm.polling.<class name>.min
        // csm.polling.<class name>.max
        // csm.polling.<class name>.default
        String minimumPollingIntervalProperty = getMinimumPollingIntervalProperty();
        String maximumPollingIntervalProperty = getMaximumPollingIntervalProperty();
        String defaultPollingIntervalProperty = getDefaultPollingIntervalProperty();

        // Set the polling parameters based on values in Configuration
        synchronized(pollingIntervalLock) {
            pollingInterval        = 
                getPollingIntervalValue(defaultPollingIntervalProperty, DEFAULT_DEFAULT_POLLING_INTERVAL);
            defaultPollingInterval = pollingInterval;
            maximumPollingInterval = 
                getPollingIntervalValue(maximumPollingIntervalProperty, DEFAULT_MAXIMUM_POLLING_INTERVAL);
            minimumPollingInterval = 
                getPollingIntervalValue(minimumPollingIntervalProperty, DEFAULT_MINIMUM_POLLING_INTERVAL);
            
            // If pollingInterval > maximum, set to the maximum
            if (defaultPollingInterval > maximumPollingInterval) {
                defaultPollingInterval = pollingInterval = 
                    maximumPollingInterval;
            }
            else if (defaultPollingInterval < minimumPollingInterval) {
                defaultPollingInterval = pollingInterval =
                    minimumPollingInterval;
            }
        }
    }
    
    /**
     * Defined a named polling interval for easy access.
     * 
     * @param name Name of the polling interval.
     * @param value Value of the polling interval.
     */
    protected void defineNamedPollingValue(String name, long value) {
        namedPollingIntervals.put(name, new Long(value));
    }
    
    /**
     * Gets the property value associated with the polling interval
     * property, or uses the default if no property is found
     * @param property
     * @param defaultValue
     * @return
     */
    protected final long getPollingIntervalValue(String property, long defaultValue) {
        long pollingValue = defaultValue;
        
        // Set the polling parameters based on values in Configuration
        String stringValue = CSMConfiguration.get(property);
        // Blank or unparsable values fall back to defaultValue, which is already in milliseconds
        // and is not scaled.
        if (stringValue == null || stringValue.equalsIgnoreCase("")) {
            pollingValue = defaultValue;
        }
        else {
            try {
                // Configuration holds seconds, so "45" gives 45000 ms. Negative values are not
                // rejected here.
                pollingValue = Long.parseLong(stringValue) * 1000;
            }
            catch (NumberFormatException nfe) {
                pollingValue = defaultValue;
            }
        }
        return pollingValue;
    }
    
    /**
     * Returns the current value of the specified
     * polling interval in milliseconds.
     * @param property Configuration property name.
     * @return
     */
    protected final long getCurrentPollingIntervalValue(String property, long defaultValue) {
        // Whatever value is returned is multiplied by 1000, so it is read as seconds. The result
        // is neither clamped nor stored.
        return CSMConfiguration.get(property, defaultValue) * 1000;    
    }
    
    /**
     * Returns the current polling interval 
     * in milliseconds.
     */
    public final long getPollingInterval() {
        synchronized(pollingIntervalLock) {
            return pollingInterval;
        }
    }
    
    /**
     * Schedules the polling action to run now. The
     * action will execute on the CSM scheduler thread.
     * Call this method when you want the polling action
     * to execute right away.
     */
    public final void runPollingNow() {
        SchedulerService scheduler = SchedulerService.getScheduler("CSMSRV");
        scheduler.runNow(this);
    }
    
    /**
     * Sets the polling interval to the specified value, in milliseconds. 
     * 
     * @param newPollingInterval
     * @return The polling interval value, in milliseconds, that is used for the polling interval. If the newPollingInterval is outside of the acceptable range, then the polling interval will not be set to the newPollingInterval and instead, the value that is within the range will be used instead.
     */
    public final long setPollingInterval(long newPollingInterval) {
        return setPollingInterval(newPollingInterval, false);
    }
    
    /**
     * Sets the polling interval to the specified value, in milliseconds, and will
     * optionally schedule the polling action to run immediately.
     *
     * @param newPollingInterval
     * @param runNow If true, then the polling action will run immediately. Otherwise, it will run using its next scheduled interval.
     * @return The polling interval value, in milliseconds, that is used for the polling interval. If the newPollingInterval is outside of the acceptable range, then the polling interval will not be set to the newPollingInterval and instead, the value that is within the range will be used instead.
     */
    public final long setPollingInterval(long newPollingInterval, boolean runNow) {
        long pollingIntervalUsed = newPollingInterval;
        
        synchronized(pollingIntervalLock) {
            // Zero means going back to the configured default rather than a zero interval.
            // Negative values fall below the minimum and are raised to it.
            if (newPollingInterval == 0) {
                pollingIntervalUsed = pollingInterval = defaultPollingInterval;
            }
            else if (newPollingInterval > maximumPollingInterval) {
                pollingIntervalUsed = pollingInterval = maximumPollingInterval;
            }
            else if (newPollingInterval < minimumPollingInterval) {
                // For example, 10000 with the default 30000 ms minimum gives 30000.
                pollingIntervalUsed = pollingInterval = minimumPollingInterval;
            }
            else {
                pollingIntervalUsed = pollingInterval = newPollingInterval;
            }
        }
        // Update the running scheduled event
        SchedulerService scheduler = SchedulerService.getScheduler("CSMSRV");
        // The reschedule runs outside the lock and uses the clamped value.
        scheduler.reschedule(this,pollingIntervalUsed);
        if (runNow) {
            scheduler.runNow(this);
        }
        return pollingIntervalUsed;
    }
    
    /**
     * Sets the polling interval to the specified value.
     * 
     * @param pollingIntervalName The named polling interval, which defined in {@link #defineNamedPollingValue(String, long)}.
     * @return The polling interval value, in milliseconds, that is used for the polling interval. If the newPollingInterval is outside of the acceptable range, then the polling interval will not be set to the newPollingInterval and instead, the value that is within the range will be used instead.
     */
    public long setPollingInterval(String pollingIntervalName) throws IllegalArgumentException {
        return setPollingInterval(pollingIntervalName, false);
    }
    
    /**
     * Sets the polling interval to the specified value, and will
     * optionally schedule the polling action to run immediately.
     * 
     * @param pollingIntervalName The named polling interval, which defined in {@link #defineNamedPollingValue(String, long)}.
     * @param runNow If true, then the polling action will run immediately. Otherwise, it will run using its next scheduled interval.
     * @return The polling interval value, in milliseconds, that is used for the polling interval. If the newPollingInterval is outside of the acceptable range, then the polling interval will not be set to the newPollingInterval and instead, the value that is within the range will be used instead.
     */
    public long setPollingInterval(String pollingIntervalName, boolean runNow) throws IllegalArgumentException {
        // Stored values are in milliseconds and still pass through the clamping.
        Long pollingValue = (Long)namedPollingIntervals.get(pollingIntervalName);
        if (pollingValue == null) {
            throw new IllegalArgumentException("Unknown polling value name: " + pollingIntervalName);
        }
        
        return setPollingInterval(pollingValue.longValue(), runNow);
    }
    
    /**
     * Sets the polling interval back to the default value.
     * 
     * @return The polling interval value, in milliseconds, that is used for the polling interval. If the newPollingInterval is outside of the acceptable range, then the polling interval will not be set to the newPollingInterval and instead, the value that is within the range will be used instead.
     */
    public final long resetPollingInterval() {
        // defaultPollingInterval was clamped when it was defined, so it is applied unchanged.
        return setPollingInterval(defaultPollingInterval, false);
    }
    
    /**
     * Get the default minimum polling interval property
     * name for this polling action.
     * @return
     */
    protected String getMinimumPollingIntervalProperty() {
        return getPollingPropertyBase() + "min";
    }
    
    /**
     * Get the default maximum polling interval property
     * name for this polling action.
     * @return
     */
    protected String getMaximumPollingIntervalProperty() {
        return getPollingPropertyBase() + "max";
    }
    
    /**
     * Get the default polling interval property
     * name for this polling action.
     * @return
     */
    protected String getDefaultPollingIntervalProperty() {
        return getPollingPropertyBase() + "default";
    }
    
    /**
     * Returns the property base for this polling action, 
     * "csm.polling.<classname>.".
     * @return
     */
    protected final String getPollingPropertyBase() {
        String baseName = "csm.polling.";
        
        String className = getClass().getName();
        int index = className.lastIndexOf('.');
        if (index < 0) {
            index = 0;
        }
        else {
            index++;
        }
        
        // For example, a class x.y.DiskPoller gives "csm.polling.diskpoller.". A class in the
        // default package keeps its whole name, and keys are always lower case.
        String simpleClassName = className.toLowerCase().substring(index);
        
        return baseName + simpleClassName + ".";
    }
    
    /**
     * Removes this action from the list of running actions.
     */
    protected void finished() {
        // Mirrors schedule(): an action without a name was never registered.
        if (this.getActionName() == null) { 
            return;
        }
        
        if (this.getSessionName() != null) {
            // Get the session manager for this session
            StateMgr sm = CSM.getSessionMgr().getSessionStateMgr(this.getSessionName());
            
            if (sm != null) {
                sm.removeRunningAction(this.getActionName());
            }
            else {
                RMLog.log.warning(this, "finished", "StateMgr not found for session name: " + this.getSessionName());
            }
        }
        else {
            // Use the global session manager to remove this thing
            CSM.getSessionMgr().removeRunningAction(this.getActionName());
        }

    }
    
    /**
     * Stops polling for this particular action.
     */
    public void stopPolling() {
        // Don't do a runNow - cancel it so it will never run again.
        SchedulerService scheduler = SchedulerService.getScheduler("CSMSRV");
        // Cancels before releasing the name, so this instance cannot run again once another action
        // with the same name can be registered.
        scheduler.cancel(this);
        this.finished();
    }
}
