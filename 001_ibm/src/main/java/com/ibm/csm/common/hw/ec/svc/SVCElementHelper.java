/*
 * Finds SVC-family cluster elements in the catalog in three ways: by a full element ID, by the
 * cluster name given at construction, or by an ID alias matched against internal names. The name
 * and alias lookups build one candidate per family device type in list order and stop at the first
 * hit. That way a cluster is found whatever product prefix it was catalogued under, at the cost of
 * up to eight catalog queries.
 */
package com.ibm.csm.common.hw.ec.svc;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.ec.ElementLookup;
import com.ibm.csm.common.iface.ECMgrInterface;

/**
 * Finds the cluster elements of the SVC family. Cluster element IDs are upper case and end with
 * the cluster name; their internal names end with the cluster ID alias.
 */
public class SVCElementHelper extends ElementLookup
{
	private final String clusterName;

	public SVCElementHelper(ECMgrInterface elementCatalog)
	{
		// A helper built this way always gets null from getClusterElement, though the element ID
		// and alias lookups still work.
		this(elementCatalog, null);
	}

	public SVCElementHelper(ECMgrInterface elementCatalog, String clusterName)
	{
		super(elementCatalog);
		this.clusterName = clusterName;
	}

	/**
	 * @return the element of the cluster named when this helper was made, or null
	 */
	public Element getClusterElement() throws CSMException
	{
		if (clusterName == null)
		{
			return null;
		}
		// For a cluster named abc, the first candidate is SVC:CLUSTER:abc, which becomes
		// SVC:CLUSTER:ABC after upper-casing. The next candidate is STORWIZEV7000:CLUSTER:ABC, and
		// so on down the list.
		for (String type : SVCECConstants.deviceTypeConstants())
		{
			Element e = getClusterElementByElementID(type + SVCECConstants.stringSeparator() + SVCECConstants.clusterConstant()
					+ SVCECConstants.stringSeparator() + clusterName);
			if (e != null)
			{
				return e;
			}
		}
		return null;
	}

	public Element getClusterElementByElementID(String elementID) throws CSMException
	{
		// Upper-casing here lets callers pass any case, because catalogued cluster IDs are upper
		// case. A null ID is passed through so that findElement returns null.
		return findElement("elementID", elementID == null ? null : elementID.toUpperCase());
	}

	/**
	 * @param idAlias the cluster ID alias, the last field of the internal name
	 */
	public Element getClusterElementByIDAlias(String idAlias) throws CSMException
	{
		if (idAlias == null)
		{
			return null;
		}
		for (String type : SVCECConstants.deviceTypeConstants())
		{
			// This queries the internalName attribute instead of the element ID, and upper-cases
			// the whole built string, alias included.
			Element e = findElement("internalName", (type + SVCECConstants.stringSeparator() + SVCECConstants.clusterConstant()
					+ SVCECConstants.stringSeparator() + idAlias).toUpperCase());
			if (e != null)
			{
				return e;
			}
		}
		return null;
	}
}
