/*
 * Runs a one-attribute query against the element catalog and returns the first match. The family
 * helpers extend this class and pass in the attribute and value they have built. The catalog given
 * at construction is shared by all lookups of the subclass.
 */
package com.ibm.csm.common.hw.ec;

import java.util.Hashtable;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.iface.ECMgrInterface;
import com.ibm.csm.common.results.query.ElementCatalogResult;

/**
 * Finds elements in the element catalog by one attribute; shared by the element helpers of the
 * device families.
 */
public abstract class ElementLookup
{
	protected final ECMgrInterface elementCatalog;

	protected ElementLookup(ECMgrInterface elementCatalog)
	{
		this.elementCatalog = elementCatalog;
	}

	/**
	 * @return the first element whose attribute has the value, or null if there is none
	 * @throws CSMException when the element catalog cannot be queried
	 */
	protected Element findElement(String attribute, String value) throws CSMException
	{
		// A helper built without a catalog, or a value the caller could not derive, returns null
		// without running a query.
		if (elementCatalog == null || value == null)
		{
			return null;
		}
		Hashtable<String, String[]> query = new Hashtable<String, String[]>();
		query.put(attribute, new String[] { value });
		ElementCatalogResult result = elementCatalog.getElement(query);
		// A non-zero result type is treated the same as a missing or empty entity list, so it
		// reads as no match. Only exceptions thrown by the catalog call reach the caller.
		if (result == null || result.getResultType() != 0 || result.getEntities() == null || result.getEntities().length == 0)
		{
			return null;
		}
		// When several elements match, the first one in the returned order wins.
		return (Element) result.getEntities()[0];
	}
}
