/*
 * Validates changed options and turns the outcome into a command result. changeOptions asks the
 * options to validate themselves. An invalid range or an invalid combination is mapped to an error
 * message by one of the two protected builders. Any other outcome returns IWNR1228I with the
 * session name, so subclasses can override the builders to change only the error contents.
 */
package com.ibm.csm.server.session.options;

import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.OptionsInvalidCombination;
import com.ibm.csm.common.options.OptionsInvalidRange;
import com.ibm.csm.common.options.OptionsValidity;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.OptionsChangedHandler;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Map;

public class GenericOptionChangedHandler extends OptionsChangedHandler {

	public GenericOptionChangedHandler(StateMgr session, Map<String, Options> originalOptions) {
		super(session, originalOptions);
	}
	 
	public CmdResult changeOptions(Options newOptions) {
		OptionsValidity validity = newOptions.validateOptions();
		if (validity instanceof OptionsInvalidRange) {
			RMLog.log.trace(this, "changeOptions", "option has an invalid range");
			return createInvalidRangeCmdResult ((OptionsInvalidRange)validity,newOptions);
		}
		if (validity instanceof OptionsInvalidCombination) {
			RMLog.log.trace(this, "setOptions", "option has an invalid combination");
			return createInvalidCombinationResult ((OptionsInvalidCombination)validity,newOptions);
		}
		
		return new CmdResult("IWNR1228I",new String[] {getSession().getSessionName()});
	}
	
	
	/**
	 * Inserts are the options name, the offending field, then min and max as decimal strings; a
	 * field limited to 1..100 yields inserts name, field, "1", "100".
	 */
	protected CmdResult createInvalidRangeCmdResult(OptionsInvalidRange invalidRange,Options newOptions) {
		//IWNR1240E alert for too low, too high
		return 	new CmdResult("IWNR1240E",new String[] {
				newOptions.getOptionsName(),
				invalidRange.getField(),
				Integer.toString(invalidRange.getMin()),
				Integer.toString(invalidRange.getMax())
		});
	}
	protected CmdResult createInvalidCombinationResult(OptionsInvalidCombination invalidCombo,Options newOptions) {
		String [] invalidOptions = invalidCombo.getInvalidOptions();
		StringBuffer optionsText = new StringBuffer("");
		// Joins the invalid option names with comma-space, so {A, B, C} becomes "A, B, C"; an
		// empty array gives an empty string.
		for (int z=0; z<invalidOptions.length;z++) {
			if (z!=0) {
				optionsText.append(", ");
			}
			optionsText.append(invalidOptions[z]);
		}
		return 	new CmdResult("IWNR1243E",new String[] {
				newOptions.getOptionsName(),optionsText.toString()
		});
	}
	
}
