package com.ibm.csm.server.emperor;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.StringTokenizer;

/**
 * Emperor command that takes or releases a session's lock on request.
 */
final class EmperorManageSessLock
{
    /**
     * Used to get Lock
     */
    public static final String GET_LOCK = "get";
    
    /**
     * Used to release Lock
     */
    public static final String RELEASE_LOCK = "release";


	/**
	 * This method is the Command for managing the session lock
	 * @param sessionName contains name of session.
	 * @param strTok contains StringTokenizer objects.
	 * @return int - return code 
	 */
	public static int execute( String sessionName, StringTokenizer strTok )
	{
		//Used to catch the return codes from various calls
		RMLog.log.entry("EmperorManageSessLock", "execute", "Emperor Command is going to Manage the session lock");
		// Return codes: 0 when the lock was taken or released; 2 for an unknown session, an
		// unrecognised command, a lock already held, a missing token or any exception.
		int result = 2;
		try
		{
			//Get the session state mgr to allow access to session
			StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr( sessionName );
			if ( sm != null )
			{
				//The parameter is the lock command (get or release)
				String cmd = strTok.nextToken();
                if( GET_LOCK.equalsIgnoreCase( cmd ) )
                {
                    // Taking a lock that is already held does not wait; the command simply returns
                    // 2.
                    if( !sm.getSessionLock().isLocked() )
                    {
    					sm.getSessionLock().lockSession();
    					result = 0;
                    }
                    else
                    {
                        RMLog.log.trace("EmperorManageSessLock", "execute", "Cannot lock session as session is already locked");
                    }
                }
                else if( RELEASE_LOCK.equalsIgnoreCase( cmd ) )
                {
					// Release does not check isLocked first.
					sm.getSessionLock().unlockSession();
					result = 0;
                }
                
			}
			else
			{
				RMLog.log.trace("EmperorManageSessLock", "execute", "force event for session " + sessionName + " was issued but session does not exist");
			}
		}
		catch( Exception e )
		{
			RMLog.log.exception("EmperorManageSessLock", "exception", e);
		}
		RMLog.log.exit("EmperorManageSessLock", "execute", "Emperor command Manage Session Lock is complete: " + result);
		return result;
	}
}
