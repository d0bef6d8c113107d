/*
 * Holds a cluster's fixed identity: type, name, ID and alias. Its list of I/O groups can be
 * replaced or read and changed in place. Two clusters count as equal only by name, so ID and alias
 * are ignored when clusters are compared or put in hash collections. The I/O group lookups rely on
 * the equality and names defined by SVCIOGroup.
 */
package com.ibm.csm.common.hw.base.svc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.ibm.csm.common.Element;
import com.ibm.csm.server.hw.svc.SVCElementCreator;

/**
 * An SVC family cluster: its type (product ID), name, ID and ID alias, and the I/O groups the
 * element catalog population found on it.
 */
public class SVCCluster implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String type;
	private final String name;
	private final String id;
	private final String idAlias;
	/**
	 * Starts empty. setIOGroups replaces the whole list with the caller's list, which is not
	 * copied, and getIOGroups hands out the live list.
	 */
	private List<SVCIOGroup> ioGroups = new ArrayList<SVCIOGroup>();

	public SVCCluster(String type, String name, String id, String idAlias)
	{
		this.type = type;
		this.name = name;
		this.id = id;
		this.idAlias = idAlias;
	}

	public String getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public String getID()
	{
		return id;
	}

	public String getIDAlias()
	{
		return idAlias;
	}

	/**
	 * @return the element of the cluster for the element catalog
	 */
	public Element getAsElement()
	{
		// Builds a new element on every call, passing null as the first argument to the creator.
		return SVCElementCreator.getDefault().createClusterElement(null, this);
	}

	public List<SVCIOGroup> getIOGroups()
	{
		return ioGroups;
	}

	public void setIOGroups(List<SVCIOGroup> ioGroups)
	{
		this.ioGroups = ioGroups;
	}

	/**
	 * Uses SVCIOGroup.equals, so a match needs both the same ID and the same name.
	 */
	public boolean hasIOGroup(SVCIOGroup ioGroup)
	{
		return ioGroups.contains(ioGroup);
	}

	/**
	 * @return the I/O group of the given name, or null
	 */
	public SVCIOGroup getIOGroupByName(String ioGroupName)
	{
		// Scans the groups in order and returns the first exact, case-sensitive name match. A
		// group whose name is null throws NullPointerException here.
		for (SVCIOGroup group : ioGroups)
		{
			if (group.getName().equals(ioGroupName))
			{
				return group;
			}
		}
		return null;
	}

	/**
	 * Compares names only, so two clusters with different IDs but the same name are equal. A null
	 * name compares as the text "null".
	 */
	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof SVCCluster && String.valueOf(name).equals(((SVCCluster) obj).name);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same text that equals compares, so equal clusters always share a hash.
		return String.valueOf(name).hashCode();
	}

	@Override
	public String toString()
	{
		return "SVCCluster[" + type + ", " + name + ", " + id + ", " + idAlias + "]";
	}
}
