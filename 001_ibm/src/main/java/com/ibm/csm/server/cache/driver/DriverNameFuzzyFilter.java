package com.ibm.csm.server.cache.driver;

import com.ibm.csm.server.cache.DriverFilter;
import com.ibm.csm.server.db.objects.DriverLocal;

import java.util.ArrayList;

public class DriverNameFuzzyFilter extends DriverFilter
{
	private final ArrayList<String> regExs;

	/**
	 * Identify driver names by one or more "like" query strings. SQL queries
	 * use "%" as a wild card character, which is turned into ".*" in the
	 * generated regular expression.
	 * 
	 * Caution: the query string must not contain regular expression characters.
	 * 
	 * @param query
	 *            The SQL "like" query string(s).
	 */
	public DriverNameFuzzyFilter(String... query)
	{
		this.regExs = new ArrayList<String>(query.length);

		for (String q : query)
		{
			// Only "%" is translated, so "H1%" becomes "H1.*"; any other regex characters keep
			// their regex meaning.
			this.regExs.add(q.replaceAll("%", ".*"));
		}
	}

	/**
	 * @see com.ibm.csm.server.cache.DriverFilter#accept(com.ibm.csm.server.db.objects.DriverLocal)
	 */
	@Override
	public boolean accept(DriverLocal driver)
	{
		return matchesAny(driver.getDriverName());
	}

	private boolean matchesAny(String str)
	{
		for (String r : regExs)
		{
			// The whole driver name must match, so a query without "%" acts as an exact compare.
			// With no query strings, nothing is accepted.
			if (str.matches(r))
			{
				return true;
			}
		}
		return false;
	}

}
