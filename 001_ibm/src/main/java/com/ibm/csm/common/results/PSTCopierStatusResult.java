/*
 * Reports whether the PST copier is on and which source serves each storage system; sources are
 * gathered one at a time through addPSTSource into a map keyed by storage system name.
 */
package com.ibm.csm.common.results;

import com.ibm.csm.common.hw.base.pst.PSTCopierSource;
import java.util.HashMap;
import java.util.Map;

/**
 * Whether the PST copier is enabled, and its sources by storage system.
 */
public class PSTCopierStatusResult extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private boolean PSTCopierEnabled;

	public PSTCopierStatusResult()
	{
		super();
	}

	public PSTCopierStatusResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public boolean isPSTCopierEnabled()
	{
		return PSTCopierEnabled;
	}

	public void setPSTCopierEnabled(boolean PSTCopierEnabled)
	{
		this.PSTCopierEnabled = PSTCopierEnabled;
	}

	/**
	 * Starts empty and is never null; adding a second source under the same name replaces the
	 * first, since the map keeps one entry per key.
	 */
	private Map<String, PSTCopierSource> pstSources = new HashMap<String, PSTCopierSource>();

	/**
	 * @return the sources of the copier by storage system name
	 */
	public Map<String, PSTCopierSource> getPSTSources()
	{
		return pstSources;
	}

	public void addPSTSource(String essName, PSTCopierSource source)
	{
		pstSources.put(essName, source);
	}
}
