/*
 * Describes one site of a session: a fixed name and role array, plus a mutable Hashtable of
 * location names keyed by integer ID. setLocationName and setLocations change the table, and
 * getLocationNames and buildJSONMap read it back in ID order.
 */
package com.ibm.csm.common.results.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * A site of a session: its name, the roles (H1, I1, J1 ...) it holds, and the locations the user
 * gave it, keyed by their location ID.
 */
public class SessionSite implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String[] roles;
	/**
	 * Hashtable rejects null keys and values, so setLocationName throws NullPointerException for a
	 * null name.
	 */
	private Hashtable<Integer, String> locations = new Hashtable<Integer, String>();

	public SessionSite(String name, String[] roles)
	{
		this.name = name;
		this.roles = (roles == null) ? new String[0] : roles;
	}

	public String getName()
	{
		return name;
	}

	public String[] getRoles()
	{
		return roles;
	}

	/**
	 * @return the location names keyed by location ID
	 */
	public Hashtable<Integer, String> getLocationsMap()
	{
		// The live table is returned, so changes made through it show in this site.
		return locations;
	}

	public void setLocations(Hashtable<Integer, String> locations)
	{
		this.locations = (locations == null) ? new Hashtable<Integer, String>() : locations;
	}

	/**
	 * Names (or renames) the location with the given ID.
	 */
	public void setLocationName(int locationID, String locationName)
	{
		locations.put(Integer.valueOf(locationID), locationName);
	}

	/**
	 * @return the location names, ordered by location ID
	 */
	public String[] getLocationNames()
	{
		List<Integer> ids = new ArrayList<Integer>(locations.keySet());
		// Sorting is needed because Hashtable iteration order is unspecified. For example, IDs 3
		// and 1 give the name of 1 first, then 3.
		java.util.Collections.sort(ids);
		String[] names = new String[ids.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = locations.get(ids.get(i));
		return names;
	}

	/**
	 * The fields of the site for its JSON form.
	 */
	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", name);
		map.put("roles", roles);
		map.put("locations", getLocationNames());
		return map;
	}

	public String toString()
	{
		return name + Arrays.toString(roles) + locations;
	}
}
