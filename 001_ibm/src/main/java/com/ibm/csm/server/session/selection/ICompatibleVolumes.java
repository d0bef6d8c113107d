/*
 * Check of a single volume returning a CmdResult; SSChooserRules takes on this contract.
 */
package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.results.CmdResult;

import java.util.Date;

public interface ICompatibleVolumes
{
	public CmdResult isCompatible(Element aVol, Date cmdDate);
}
