/*
 * Runs a periodic automatic database backup on the scheduler named "CSMPOLL". schedule() reads the
 * configured interval and registers this object with that scheduler. The scheduler then calls
 * work(), which does nothing while the session manager is restarting. Otherwise work() backs up
 * when backups are enabled and the backup manager says a backup is needed, then calls schedule()
 * again. cancel() removes this object from the same scheduler.
 */
package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.BackupManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

public class AutoBackupMonitor implements Work
{
	/**
	 * Fetched once in the constructor and shared by schedule() and cancel(), so this object cannot
	 * be built before the "CSMPOLL" pool exists.
	 */
	private final SchedulerService ss;

	/* Default polling timer is 30 minutes (in seconds) */
	private static final long DEFAULT_INTERVAL_SECONDS = 30 * 60;
	
	private static final long MIN_INTERVAL_SECONDS = 1;
	private static final int MS_PER_SECONDS = 1000;
	/**
	 * Held in seconds and starts at 0, so the first setPollingInterval() call treats any
	 * configured value of 1 or more as a change.
	 */
	private long pollingInterval = 0;
	
	public enum BackupEvent {NONE,
		DELETE_SESSION,
		NUM_COPYSET_CHANGE,
		ROLE_PAIR_DIRECTION_CHANGE,
		SESSION_ACTIVATED,
		SESSION_DEACTIVATED,
		ROLE_PAIR_CGNAME_CHANGE};

	public AutoBackupMonitor()
	{
		String METHOD="AutoBackupMonitor";
    	Log.entry(this, METHOD);

    	this.ss = SchedulerService.getScheduler( "CSMPOLL" );
    	if( null == ss )
    	{
    		throw new IllegalStateException("Thread pool not yet initialized");
    	}

    	Log.exit(this, METHOD);
    	return;		
	}
	
	public void schedule()
	{
		// Registers only when the configured interval differs from the stored one, with the first
		// run due now. For example, the 1800 s default gives a period of 1800 * 1000 = 1,800,000
		// ms.
		if(setPollingInterval())
		{
			ss.schedule( this, System.currentTimeMillis(), (pollingInterval * MS_PER_SECONDS) );
		}		
	}	

    /**
     * Returns true only when the configured value differs from pollingInterval. Values below 1
     * second are raised to 1 before being stored.
     */
    private boolean setPollingInterval()
    {
    	final String METHOD = "determinePollingInterval";
    	boolean intervalChanged = false;
        long new_interval = CSMConfiguration.get("server.autobackup.interval_secs", DEFAULT_INTERVAL_SECONDS);
        
        // Did anything change?
        if(new_interval != pollingInterval)
    	{
        	intervalChanged = true;
        	if(new_interval < MIN_INTERVAL_SECONDS)
        	{
    	    	Log.trace(this, METHOD, "Interval "+new_interval+" is too small, setting to minimum interval "+MIN_INTERVAL_SECONDS);
        		new_interval = MIN_INTERVAL_SECONDS;
        	}
        	else
        	{
        		Log.trace(this, METHOD, "AutoBackupMonitor polling interval set to "+ new_interval);
        	}
            pollingInterval = new_interval;        	
    	}
        return intervalChanged;
    }
    
    public void cancel()
    {
    	ss.cancel(this);
    }
    
    @Override
    public void work()
    {
    	String METHOD = "work";
		Log.entry(this, METHOD);
		
    	SessionMgr sessMgr = CSM.getCSM().getSessionManager();
    	
    	if (sessMgr.isSessionRestarting()) {
    		Log.exit(this, METHOD, 
    				"SessionMgr restarting");
    		return;
    	}
    	
    	if (isAutoBackupEnabled()) {
    		// The backup manager's check decides whether a backup is due; performBackup runs only
    		// when it returns true.
    		if (BackupManager.getBackupManager().toggleIfAutoBackupisNeeded()) {
    			performBackup(sessMgr);
    		}
    	}
		
		/* Always reschedule for the next run */
		this.schedule();

		Log.exit(this, METHOD);

	}

	private void performBackup(SessionMgr sessMgr)
	{    	
		String METHOD="performBackup";
    	Log.entry(this, METHOD);
			
    	// Any Throwable from the backup is logged and swallowed, so work() still reaches its
    	// schedule() call.
    	try {
            RMCmdResult result = BackupManager.getBackupManager().autobackupDB();
            Log.trace(this, METHOD, result.toString());
            Log.message(this, METHOD, result);
    	}
    	catch(Throwable t)
    	{
    		Log.exception(this, "exception", t);
    	}
    	
    	Log.exit(this, METHOD);		
	}

	private boolean isAutoBackupEnabled()
	{
    	String METHOD="isAutoBackupEnabled";
    	/* Default is enabled */
    	boolean enabled = CSMConfiguration.get("server.autobackup.enabled", true);
    	if(!enabled)
    	{
    		Log.trace(this, METHOD, "Auto Backup has been disabled");
    	}    
    	return enabled;
	}

}
