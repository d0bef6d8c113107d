/*
 * Keeps only the box name that ESSElementHelper.getESSName extracts from the element ID given to
 * the constructor.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.ec.ess.ESSElementHelper;

/**
 * A storage system of the ESS family, read from an element ID of it.
 */
public class ESS
{
	private final String boxName;

	public ESS(String elementID)
	{
		boxName = ESSElementHelper.getESSName(elementID);
	}

	public String getBoxName()
	{
		return boxName;
	}
}
