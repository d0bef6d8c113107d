package com.ibm.csm.common.hw.base.svc;

import com.ibm.csm.common.hw.ec.svc.SVCECConstants;

/**
 * An SVC family cluster read from the internal name of its element (type:CLUSTER:alias); the
 * box name is the last field.
 */
public class SVC
{
	private final String boxName;

	public SVC(String internalName)
	{
		String[] parts = internalName.split(SVCECConstants.stringSeparator());
		boxName = parts[parts.length - 1];
	}

	public String getBoxName()
	{
		return boxName;
	}
}
