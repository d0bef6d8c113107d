/*
 * Forces one sequence's IOS load state on a session's state manager, using two tokens: state, then
 * sequence. execute looks up the StateMgr by session name and turns the literal "null" (in any
 * case) into a real null. It calls setIOSStateForSequence only when both values are present and
 * the state text matches a known IOSLoadState. It returns 0 whenever the session exists, even if
 * nothing changed; 2 when the session is absent or another exception occurs; and 3 when a token is
 * missing.
 */
package com.ibm.csm.server.emperor;

import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * This class is used by the Emperor to force the IOS load state of a sequence within a session<br>
 */
final class EmperorForceIOSSessState
{
    //String constants
    public static final String NULL = "null";
    public static final String INTERAL_CALL = "internal force command";

    /**
     * Sets the given IOS load state for the given sequence of the session.
     * 
     * @return the exit code 
     */
    public static int execute(String sessionName, StringTokenizer strTok)
    {
        RMLog.log.entry("EmperorForceIOSSessState", "execute", "Emperor Command to force the ios session state");
        int result = 2;
        
        try
        {
            StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
            if (sm != null)
            {
                // Both tokens are read before any check, so a missing sequence token throws
                // NoSuchElementException even when the state is "null".
                String newIOSStateStr   = strTok.nextToken();           
                String newIOSSequenceStr = strTok.nextToken();    

                //validate args
                if(NULL.equalsIgnoreCase(newIOSStateStr))
                    newIOSStateStr = null;
                if(NULL.equalsIgnoreCase(newIOSSequenceStr))
                    newIOSSequenceStr = null;   
                
                if(newIOSStateStr == null || newIOSSequenceStr == null){
                    //leave the state unchanged
                }else{
                    SequenceInfo.IOSLoadState newIOSState = convertLoadStatefromString(newIOSStateStr);
                    // An unrecognised state string converts to null and is skipped without notice,
                    // and the command still returns 0.
                    if(newIOSState != null){
                        //Set the new state
                        sm.setIOSStateForSequence(newIOSSequenceStr, newIOSState);
                    }
                }
                result = 0;
            }
            else
            {
                RMLog.log.trace("EmperorForceIOSSessState", "execute", "force event for session " + sessionName + " was issued but session does not exist");
            }
        }
        catch (NoSuchElementException nsee)
        {
            // Caught before the general Exception, so a short token list maps to 3 rather than 2.
            RMLog.log.exception("EmperorForceIOSSessState", "exception", nsee);
            result = 3;
        }
        catch (Exception e)
        {
            RMLog.log.exception("EmperorForceIOSSessState", "exception", e);
        }

        RMLog.log.exit("EmperorForceIOSSessState", "execute", "Emperor command to force the session state is complete: " + result);
        return result;
    }
    
    /**
     * Runs a case-sensitive equals against each listed constant's toString in turn. The first
     * match wins and no match returns null, so only these nine constants can be set through this
     * method.
     */
    private static SequenceInfo.IOSLoadState convertLoadStatefromString(String loadstate){
        if(SequenceInfo.IOSLoadState.HF_Load_Issued.toString().equals(loadstate)){
            return SequenceInfo.IOSLoadState.HF_Load_Issued;
        }
        if(SequenceInfo.IOSLoadState.HF_Managed.toString().equals(loadstate)){
            return SequenceInfo.IOSLoadState.HF_Managed;
        }
        if(SequenceInfo.IOSLoadState.HF_Not_Loaded.toString().equals(loadstate)){
            return SequenceInfo.IOSLoadState.HF_Not_Loaded;
        }
        if(SequenceInfo.IOSLoadState.HF_Partly_Managed.toString().equals(loadstate)){
            return SequenceInfo.IOSLoadState.HF_Partly_Managed;
        }
        if(SequenceInfo.IOSLoadState.HS_Capable .toString().equals(loadstate)){
            return SequenceInfo.IOSLoadState.HS_Capable ;
        }
        if(SequenceInfo.IOSLoadState.HS_Disabled.toString().equals(loadstate)){
            return SequenceInfo.IOSLoadState.HS_Disabled;
        }
        if(SequenceInfo.IOSLoadState.HS_Load_Issued.toString().equals(loadstate)){
            return SequenceInfo.IOSLoadState.HS_Load_Issued;
        }
        if(SequenceInfo.IOSLoadState.HS_Not_Loaded.toString().equals(loadstate)){
            return SequenceInfo.IOSLoadState.HS_Not_Loaded;
        }
        if(SequenceInfo.IOSLoadState.TurnedOff.toString().equals(loadstate)){
            return SequenceInfo.IOSLoadState.TurnedOff;
        }
        // Also reached for a null argument, since equals(null) is false in every check.
        return null;
    }
}
