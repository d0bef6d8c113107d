package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.policy.flags.UserDefinedCGNameValidator;
import com.ibm.csm.common.policy.flags.UserDefinedHexCGName;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.ESSGMDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.PropertyException;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * The static entry point delegates to instance, which is protected so a subclass can replace it.
 */
public class GMSessionIDSelection {

	protected static final int DEFAULT_SESSION_ID            = 3;
	protected static final int DEFAULT_SESSION_ID_PRE_GM_MULTI =2;

	protected static final int MIN_SESSION_ID = 1;
	protected static final int MAX_SESSION_ID = 255;
	
	private static final String CLASS_NAME = "GMSessionIDSelection";

	protected static GMSessionIDSelection instance = new GMSessionIDSelection();
	
	protected GMSessionIDSelection() {}
	
	public static int getMasterSessionID(TreeSet<Integer> idsInUse, boolean anyBoxesGMMultiSessionCapable, ESSGMDriver gmDriver) {
		return instance._getMasterSessionID(idsInUse,anyBoxesGMMultiSessionCapable,gmDriver);
	}
	
	/**
	 * Lookup order: the sequence table's user-defined hex name, then the properties file, then a
	 * free ID or the default 2. Only the first two mark the ID as user defined.
	 */
	protected int _getMasterSessionID(TreeSet<Integer> idsInUse, boolean anyBoxesGMMultiSessionCapable, ESSGMDriver gmDriver) {
		final String METHOD_NAME = "getMasterSessionID";
		

		//read sequence table if there's a sessionID. If so use that. Else continue.
		try {
			StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr( gmDriver.getSessionName() );
			SequenceInfo sq = sm.getSequenceInfo( gmDriver.getSequenceName() );
			String userDefinedSessionIDStr = sq.getUserDefinedCGName() ; 
			int userDefinedsessionID = validateStringSessionID(userDefinedSessionIDStr);
			// -1 means absent or invalid, so fall through to the properties file.
			if (userDefinedsessionID > -1){
				gmDriver.setUserDefinedSessionIDFound(true);
				Log.exit(CLASS_NAME, METHOD_NAME,
						"using sessionID " + userDefinedsessionID + " from sequence table");          
				return userDefinedsessionID;
			}
			//else continue to properties file
		} catch (Exception e1) {
			Log.exception(this, "getMasterSessionID", e1);
		}
		
		//check if the property for user defined sessionid is set
		int sessionID=0;
		try{
			sessionID = findSessionIDFromPropertiesFile(gmDriver);
			// Values outside 1..255, including the -1 for "not found", are ignored.
			if ((sessionID >= MIN_SESSION_ID) && (sessionID <= MAX_SESSION_ID)){
				Log.exit(CLASS_NAME, METHOD_NAME,
						"using sessionID " + sessionID + " from properties file");
				gmDriver.setUserDefinedSessionIDFound(true);
				return sessionID;
			} 
		}
		catch (NumberFormatException nfe){
			Log.exception(CLASS_NAME, "exception: invalid number set in properties file", nfe);
		}
		catch (ArrayIndexOutOfBoundsException oube){
			Log.exception(CLASS_NAME, "exception: invalid xd sequence", oube);
		}
		catch (PropertyException e) {
			Log.exception(CLASS_NAME, "exception: unable to get latest properties file", e);
		}

		if(anyBoxesGMMultiSessionCapable) { // if any one of the boxes is multisession capable
			// Can return -1 when every ID from 1 to 255 is in use.
			sessionID = findSessionIDNotInUse(idsInUse);
		}
		else { // use a default session ID
			sessionID = DEFAULT_SESSION_ID_PRE_GM_MULTI;
		}

		Log.exit(CLASS_NAME, METHOD_NAME, "using sessionID " + sessionID + " for Master session on hw");
		gmDriver.setUserDefinedSessionIDFound(false);
		return sessionID;
	}

	/**
	 * Reads the latest properties file and finds the session ID specified for the master session.
	 * @return The session ID if one is specified, -1 otherwise
	 * @throws PropertyException
	 * @throws NumberFormatException
	 * @throws ArrayIndexOutOfBoundsException 
	 */
	private int findSessionIDFromPropertiesFile(ESSGMDriver driver) throws PropertyException, NumberFormatException, ArrayIndexOutOfBoundsException {
		final String METHOD = "findSessionIDFromPropertiesFile";
		String hexID= null;
		int id = -1;
		
		// Without an xd sequence, no properties key is consulted.
		if ( driver.getXdSequence() == null ) {
			return -1;
		}
		
		// Keys are tried in order: the hex key by sequence and session, the decimal key by first
		// xd role, then the default key.
		String userDefinedHexSessionID = 
			ESSGMDriver.USER_DEFINED_MASTER_SESSIONID + driver.getSequenceName() + "." + driver.getSessionName();
		Log.trace(CLASS_NAME, METHOD, "search prop file for hex sessionID " + userDefinedHexSessionID);
		hexID = CSMConfiguration.get( userDefinedHexSessionID );
		id = validateStringSessionID(hexID);
		if (id > -1){
			return id;
		}
		
		// A sequence like "-" splits to an empty array. The resulting
		// ArrayIndexOutOfBoundsException is caught by the caller.
		String [] roles = driver.getXdSequence().split( "-" );
		String gmRole = roles[0];
		
		String userDefinedMasterString = ESSGMDriver.USER_DEFINED_MASTER_SESSIONID + gmRole + "." + driver.getSessionName();
		Log.trace(CLASS_NAME, METHOD, "search prop file for decimal ID (old version) " + userDefinedMasterString);
		// id is -1 here, so that is the default when the key is absent.
		id = getProperty(userDefinedMasterString, id);
		
		if (id > -1 ){
			Log.trace(CLASS_NAME, METHOD, "specific sessionid found in prop file for this session. " + id );
			return id;
		}

		id = getProperty(ESSGMDriver.USER_DEFINED_MASTER_SESSIONID_DEFAULT, id);
		if (id > -1 ){
			Log.trace(CLASS_NAME, METHOD, "no specific sessionid found in prop file for this session...but default found. " + id );
			return id;
		}
		
		return id;
	}

	public static int validateStringSessionID(String hexID) {
		final String METHOD = "validateStringSessionID";
		UserDefinedCGNameValidator validator = new UserDefinedHexCGName();
		if (validator.validateCGName(hexID) ){
			// Parsed as hex, e.g. "0A" gives 10.
			int intID = Integer.valueOf(hexID,16);
			Log.trace(CLASS_NAME, METHOD, "specific sessionid found in prop file for this session. " + intID );
			return intID;
		}
		Log.trace(CLASS_NAME, METHOD, "specific sessionid found but was not valid: " + hexID );
		return -1;
	}

	/**
	 * Find the next session ID that is not in use. The range available for session ID's is 1-255.
	 * @return The session ID to use, -1 if none is free
	 */
	protected int findSessionIDNotInUse(TreeSet<Integer> idsInUse) {		
		// choose the session ID of 3 if free, otherwise the first unused above 3, then 1 or 2
		int id               = -1;

		// 3 is preferred even when 1 or 2 are free.
		if (! idsInUse.contains(DEFAULT_SESSION_ID)) {
			return DEFAULT_SESSION_ID;
		}

		// unused IDs below 3
		TreeSet<Integer> lastResortIdsToUse = new TreeSet<Integer>();
		for (int i = MIN_SESSION_ID; i < DEFAULT_SESSION_ID; i++) {
			if (! idsInUse.contains(i)) {
				lastResortIdsToUse.add(i);
			}
		}

		//get the first id not in use that is > 3, either after the end of a range or in a gap

		Iterator<Integer> IDiter = idsInUse.iterator();
		// The first element may be 1 or 2; the loop below advances to 3.
		int prevID = IDiter.next(); //idsInUse contains 3 here, so it is not empty
		while (prevID < DEFAULT_SESSION_ID && IDiter.hasNext()) {
			prevID = IDiter.next();
		}
		
		while (IDiter.hasNext()) {
			int currID = IDiter.next();

			if (currID > prevID + 1) {
				break;
			}
			prevID = currID;
		}
		
		// Example: in use {1,3,4,5,7} gives 6. In use {3..255} with 1 free gives 1. All of 1..255
		// in use gives -1.
		if (prevID < MAX_SESSION_ID) {
			id = prevID + 1;			
		}
		else if (! lastResortIdsToUse.isEmpty() ) {
			id = lastResortIdsToUse.first();
		}
	
		return id;
	}

	protected int getProperty(String key, int defaultIntValue) {
		return CSMConfiguration.get(key, defaultIntValue, MAX_SESSION_ID );
	}
}
