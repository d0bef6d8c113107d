/*
 * Accepts any change to the freeze policy options: changeOptions runs no validation and always
 * returns the success message IWNR1228I with an empty insert array.
 */
package com.ibm.csm.server.session.options;

import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.session.OptionsChangedHandler;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Map;

/**
 * Accepts every change to the freeze policy options without further checks.
 */
public class FreezePolicyOptionChangedHandler extends OptionsChangedHandler {

	public FreezePolicyOptionChangedHandler(StateMgr session, Map<String, Options> originalOptions) {
		super(session, originalOptions);
	}
	 
	public CmdResult changeOptions(Options newOptions) {
		
		// The insert array is empty, so this success message names no session.
		return new CmdResult("IWNR1228I",new String[] {});
	}

}
