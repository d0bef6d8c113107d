package com.ibm.csm.server.session.selection;

/**
 * This class implements the rules involved in creating TARGET<->SOURCE
 * relationships for ESS/DS Snapshot (SS).
 *
 */
public abstract class SSChooserRules extends BaseChooserRules implements ICompatibleVolumes
{
	/**
	 * Abstract and without rules of its own. Subclasses supply the single-volume check from
	 * ICompatibleVolumes.
	 */
	public SSChooserRules(String sessionName, String sequenceName)
	{
		super(sessionName, sequenceName);
	}
}
