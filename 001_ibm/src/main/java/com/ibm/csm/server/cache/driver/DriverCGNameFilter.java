package com.ibm.csm.server.cache.driver;

import com.ibm.csm.server.cache.DriverFilter;
import com.ibm.csm.server.db.objects.DriverLocal;

public class DriverCGNameFilter extends DriverFilter
{
	private final String query;
	private final Scope scope;
	private static final String UNKNOWN = "UNKNOWN";

	/**
	 * Filter by a consistency group (CG) name (hw name or secondary CG name).
	 * The CG name should exist in the sequence.
	 * 
	 * @param cgName
	 *            The CG name defined in the sequence to get the drivers for.
	 */
	public DriverCGNameFilter(String cgName)
	{
		this(cgName, Scope.Any);
	}

	/**
	 * Filter by a consistency group (CG) name (hw name or secondary CG name).
	 * The CG name should exist in the sequence.
	 * 
	 * @param cgName
	 *            The CG name defined in the sequence to get the drivers for.
	 */
	public DriverCGNameFilter(String cgName, Scope scope)
	{
		// Each UNKNOWN becomes a wildcard and a leading ".*" is added, so "UNKNOWN_CG1" becomes
		// ".*.*_CG1". Otherwise the name is used as a regular expression as it stands.
		if (cgName.indexOf(UNKNOWN) >= 0)
		{
			this.query = ".*" + cgName.replaceAll(UNKNOWN, ".*");
		}
		else
		{
			this.query = cgName;
		}
		this.scope = scope;
	}

	/**
	 * @see com.ibm.csm.server.cache.DriverFilter#accept(com.ibm.csm.server.db.objects.DriverLocal)
	 */
	@Override
	public boolean accept(DriverLocal driver)
	{
		String hwCGName = driver.getHwConsistencyGroupName();
		String secondaryName = driver.getSecondaryCGName();

		// String.matches needs the whole name to match. Primary checks only the hardware CG name,
		// Secondary only the secondary CG name, and Any accepts either. A null name never matches.
		switch (scope)
		{
		case Primary:
			if (hwCGName != null)
			{
				return hwCGName.matches(query);
			}
			else
				return false;

		case Secondary:
			if (secondaryName != null)
			{
				return secondaryName.matches(query);
			}
			else
				return false;

		default:
			boolean matches = false;
			if (hwCGName != null)
			{
				matches |= hwCGName.matches(query);
			}
			if (secondaryName != null)
			{
				matches |= secondaryName.matches(query);
			}

			return matches;
		}
	}

	public enum Scope
	{
		Primary, Secondary, Any
	}
}
