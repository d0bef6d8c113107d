/*
 * Offers the Restore command together with the names of the groups it may restore from, read once
 * in the constructor. Only the names are kept, so later changes to the XIVSnapGroup objects do not
 * show. The candidates collection must not be null, because the loop iterates it directly.
 */
package com.ibm.csm.common.command;

import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The Restore command on a snapshot group, with the names of the groups it can be restored from.
 */
public class RestoreSnapGroupCommand extends SnapGroupCommand
{
	private static final long serialVersionUID = 1L;

	private final List<String> candidateNames = new ArrayList<String>();

	public RestoreSnapGroupCommand(Collection<XIVSnapGroup> candidates)
	{
		super("Restore");
		for (XIVSnapGroup candidate : candidates)
			candidateNames.add(candidate.getName());
	}

	public List<String> getCandidateNames()
	{
		return candidateNames;
	}
}
