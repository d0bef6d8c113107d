/*
 * Pairwise source-and-target check returning a CmdResult; FCChooserRules and ESSMMChooserRules
 * implement it.
 */
package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.results.CmdResult;

import java.util.Date;

public interface ICompatibleSequence
{
	public CmdResult isCompatible(Element source, Element target,
	    String copysetID, Date cmdDate);
}
