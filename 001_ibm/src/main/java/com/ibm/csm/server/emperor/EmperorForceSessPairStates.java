/*
 * Handles a command that forces the pairs of one role in a named session to a given pair state.
 * execute looks up the session's state manager and reads a role name and a state token from the
 * tokenizer. It passes the token through validPairState, which matches it case-insensitively and
 * returns a canonical state string. Only when that match succeeds does execute update the stored
 * pairs, refresh the state manager and return 0; every other outcome returns 2.
 */
package com.ibm.csm.server.emperor;

import com.ibm.csm.common.PairStates;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.StringTokenizer;

final class EmperorForceSessPairStates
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
	 * This method is the Command for forcing the pair states
	 * @param sessionName contains the name of session.
	 * @param strTok contains the string tokenizer objects.
	 * @return  int - for return code 
	 */
	public static int execute(String sessionName, StringTokenizer strTok)
	{

		RMLog.log.entry("EmperorForceSessState", "execute",
			"Emperor Command to force the pair states");
		// 2 is the failure code kept for a missing session, an unrecognized state or any
		// exception; only the success path sets 0.
		int result = 2;
		try
		{
			StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);

			if (sm != null)
			{

				// Both tokens are required; if the tokenizer runs out, nextToken throws
				// NoSuchElementException, which the general catch logs, leaving result at 2.
				String roleName = strTok.nextToken();
				String secParm = strTok.nextToken(); // PairState or String of
													// file name
				String newPairState = validPairState(secParm);
				// An unrecognized state is only traced here; nothing in this method reads the
				// token as a file, so the command ends with result 2.
				if (newPairState == null)
				{
					RMLog.log.trace("EmperorForceSessState", "execute",
						"a valid state was not passed in...attempt to use string " + secParm
							+ " as a filename");
				}
				else
				{
					RMLog.log.trace("EmperorForceSessState", "execute",
						"a valid state was passed in");
					// The canonical spelling is passed on, not the raw token, so a token typed in
					// any case is stored in one consistent form.
					Repository.pair.updateAllPairsStateInSequence(sessionName, roleName, newPairState);
                    sm.updateStateMgrInformation(false,false);
                    result = 0;
				}
			}
			else
			{
				RMLog.log.trace(	"EmperorForceSessState", 
                                    "execute",
								 	"force event for session " + sessionName + 
                                    " was issued but session does not exist");
			}
		}
		catch (Exception e)
		{
			RMLog.log.exception("EmperorForceSessState", "exception", e);
		}
		RMLog.log.exit("EmperorForceSessState", "execute",
			"Emperor command to force the pair states is complete: " + result);
		return result;
	}

	/**
	 * This method is for checking the valid pair state
	 * @param state contains pair state.
	 * @return String equivalent of the parameter state.
	 */
	public static String validPairState(String state)
	{
		String pairState = null;

		// state must be non-null, since each comparison calls equalsIgnoreCase on it. Matching
		// ignores case but returns the canonical spelling, e.g. "target available" yields "Target
		// Available".
		if ( state.equalsIgnoreCase( "Defined" ) )
		{
			pairState = "Defined";
		}
		else if ( state.equalsIgnoreCase( "Failed" ) )
		{
			pairState = "Failed";
		}
		else if ( state.equalsIgnoreCase( "Prepared" ) )
		{
			pairState = "Prepared";
		}
		else if ( state.equalsIgnoreCase( "Preparing" ) )
		{
			pairState = "Preparing";
		}
		else if ( state.equalsIgnoreCase( "Target Available" ) )
		{
			pairState = "Target Available";
		}
		else if ( state.equalsIgnoreCase( "Terminating" ) )
		{
			pairState = "Terminating";
		}
		else if ( state.equalsIgnoreCase( "Defined" ) )
		{
			pairState = "Defined";
		}
		else if ( state.equalsIgnoreCase( "Prepared" ) )
		{
			pairState = "Prepared";
		}
		else if ( state.equalsIgnoreCase( "Preparing" ) )
		{
			pairState = "Preparing";
		}
		else if ( state.equalsIgnoreCase( "Recovering" ) )
		{
			pairState = "Recovering";
		}
		else if ( state.equalsIgnoreCase( "Restored" ) )
		{
			pairState = "Restored";
		}
		else if ( state.equalsIgnoreCase( "Restoring" ) )
		{
			pairState = "Restoring";
		}
		else if ( state.equalsIgnoreCase( "Suspended" ) )
		{
			pairState = "Suspended";
		}
		else if ( state.equalsIgnoreCase( "Target Available" ) )
		{
			pairState = "Target Available";
		}
		else if ( state.equalsIgnoreCase( "Defined" ) )
		{
			pairState = "Defined";
		}
		else if ( state.equalsIgnoreCase( "Prepared" ) )
		{
			pairState = "Prepared";
		}
		else if ( state.equalsIgnoreCase( "Preparing" ) )
		{
			pairState = "Preparing";
		}
		else if ( state.equalsIgnoreCase( "Suspended" ) )
		{
			pairState = "Suspended";
		}
		else if ( state.equalsIgnoreCase( "Target Available" ) )
		{
			pairState = "Target Available";
		}
		else if ( state.equalsIgnoreCase( "Tgt_Defined" ) )
		{
			pairState = "Tgt_Defined";
		}
		// Falls back to the public static String constants of PairStates, comparing each
		// constant's value case-insensitively and returning the first match's value; a field that
		// cannot be read is skipped.
		if (pairState == null) {
			java.lang.reflect.Field[] fields = PairStates.class.getFields();
			for (java.lang.reflect.Field field: fields) {
				int mod = field.getModifiers();
				if (java.lang.reflect.Modifier.isStatic(mod) && java.lang.reflect.Modifier.isPublic(mod) && String.class.isAssignableFrom(field.getType())) {
					try {
						// Passing null to get works here because the check above lets only static
						// fields reach this line.
						String str = field.get(null).toString();
						if (state.equalsIgnoreCase(str)) {
							pairState = str;
							break;
						}
					} catch (IllegalAccessException iae) {
						// ignore
					}
				}
			}
		}
		
		// null means neither the literal list nor the PairStates constants held a match.
		return pairState;
	}
    
}
