package com.ibm.csm.server.emperor;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Emperor command that sets a session's state and production role directly through its state
 * manager.
 */
final class EmperorForceSessState
{
	   
	/**
	 * Null indicator String keyword.
	 */
	public static final String NULL = "null";
	
	/**
	 * Internal call String keyword.
	 */
    public static final String INTERAL_CALL = "internal force command";


    /**
	 * This method is the Command for the forcing the session state
     * @param sessionName contains name of session.
     * @param strTok contains StringTokenizer objects.
     * @return int - return code 
	 */
    public static int execute( String sessionName, StringTokenizer strTok )
    {
        //Used to catch the return codes from various calls
        RMLog.log.entry("EmperorForceSessState", "execute", "Emperor Command to force the session state");
        // Return codes: 0 after the change is applied, 3 when a token is missing, 2 for an unknown
        // session or any other exception.
        int result = 2;
        try
        {           
            //Get the session state mgr to allow access to session
            StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr( sessionName );
            if ( sm != null )
            {
                //The parameters are the new session state and the new production role
                String newState = strTok.nextToken();
                // Both tokens are read before anything changes, so a missing role token leaves the
                // session untouched.
                String newProductionRole = strTok.nextToken();
                
                //these strings aren't really null data but literals
                if ( NULL.equalsIgnoreCase( newState ) )
                {
                    // The literal "null", in any letter case, is passed on as a Java null for that
                    // value.
                    newState = null; 
                }
                if ( NULL.equalsIgnoreCase( newProductionRole ) )
                {
                    newProductionRole = null;
                }
                
                //force the change
                sm.changeSessionStateAndProductionRole( newState, newProductionRole, INTERAL_CALL );
                result = 0;
            }
            else
            {
                RMLog.log.trace("EmperorForceSessState", "execute", "force event for session " + sessionName + " was issued but session does not exist");
            }
        }
        catch( NoSuchElementException nsee )
        {
            RMLog.log.exception("EmperorForceSessState", "exception", nsee);
            result = 3;            
        }
        catch( Exception e )
        {
            RMLog.log.exception("EmperorForceSessState", "exception", e);
        }
        RMLog.log.exit("EmperorForceSessState", "execute", "Emperor command to force the session state is complete: " + result);
        return result;
    }
}
