package com.ibm.csm.server.session;

import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Map;

/**
 * This abstract class handles the actions that need to take place upon updating some option on a session
 *
 */
public abstract class OptionsChangedHandler{

	/*
	 * keep references to the original options and the session on which these options exist
	 */
	private Map<String, Options> originalOptions;
	private StateMgr session;
	
	/**
	 * session must not be null, since the constructor calls its getCopyRules(). The stored
	 * original options end up as the map passed in.
	 */
	public OptionsChangedHandler(StateMgr session, Map<String, Options> originalOptions){
		this.session = session;
		this.originalOptions = session.getCopyRules().getOptions();
		this.originalOptions = originalOptions;

	}

	/*
	 * This method is implemented by sub-classes to handle the specific options which they are designed to handle. 
	 */
	public abstract CmdResult changeOptions(Options newOptions);
	
	/*
	 * Getters
	 */
	public Map<String, Options> getOriginalOptions(){
		// Returns the caller's map itself, not a copy, so changes through either reference are
		// seen by both.
		return this.originalOptions;
	}
	
	public StateMgr getSession(){
		return this.session;
	}
	
	/*
	 * This method handles any actions that take place only after changes to the options have been saved.
	 */
	public CmdResult changesSaved(){
		
		//default implementation does nothing
		return null;
	}
	
}
