package com.ibm.csm.server.session.selection;

/**
 *  This class implements the rules involved in creating COPY/MIRROR/RECOVER relationships
 * for ESS FC relationships.  This class exists as a placeholder
 * in the hierarchy, and to provide future flexibility if needed.
 *
 */
public class ESSFCChooserRules extends FCChooserRules
{
	/**
	 * Adds no rules of its own. All compatibility checks come from FCChooserRules.
	 */
	public ESSFCChooserRules(String sessionName, String seqName)
	{
		super(sessionName, seqName);
	}
}
