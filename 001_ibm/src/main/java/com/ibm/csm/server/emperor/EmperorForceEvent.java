package com.ibm.csm.server.emperor;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.StringTokenizer;

/**
 * This class is used by the Emperor to send an Event to all of the sequences within a session<br>
 */
final class EmperorForceEvent
{

    /**
     * Passes the named event to the session's state manager.
     * 
     * @return the exit code 
     */
    public static int execute(String sessionName, StringTokenizer strTok)
    {
        RMLog.log.entry("EmperorForceEvent", "executeForceEvent", "Issuing a Force Event");
        // 0 once the event is handed to the state manager. 2 when the session is missing or any
        // exception occurs.
        int result = 2;
        
        try
        {
            StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
            if (sm != null)
            {
                //this is the name of the event
                String eventName = strTok.nextToken();
                
                // The event name is passed unchecked. If the token is missing, nextToken throws,
                // the exception is caught below, and the result stays 2.
                StateChangeEvent event = new StateChangeEvent(eventName);
                sm.processEvent( event );
                //OK
                result = 0;
            }
            else
            {
                RMLog.log.trace("EmperorForceEvent", "executeForceEvent", "force event for session " + sessionName + " was issued but session does not exist");
            }
        }
        catch (Exception e)
        {
            RMLog.log.exception("EmperorForceEvent", "exception", e);
        }

        RMLog.log.exit("EmperorForceEvent", "executeForceEvent", "Emperor command Force Event is complete");
        return result;
    }
}
