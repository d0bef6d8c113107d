/*
 * Identifies a partnership by its source and target system names, both fixed at construction. The
 * element key joins them in that order, and the element ID puts the storage type and the path
 * constant in front of the key, all joined by SEPARATOR. The storage type is always the default
 * SVC device type, whatever the actual cluster is.
 */
package com.ibm.csm.common.hw.base.svc;

import com.ibm.csm.common.hw.base.PathIdentification;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;

/**
 * A partnership (path) between two SVC clusters. Element ID: type:PATH:source:target.
 */
public class SVCPathIdentification extends PathIdentification
{
	private static final long serialVersionUID = 1L;

	private final String sourceSystemName;
	private final String targetSystemName;

	public SVCPathIdentification(String sourceSystemName, String targetSystemName)
	{
		this.sourceSystemName = sourceSystemName;
		this.targetSystemName = targetSystemName;
	}

	public String getSourceSystemName()
	{
		return sourceSystemName;
	}

	public String getTargetSystemName()
	{
		return targetSystemName;
	}

	@Override
	public String getElementID()
	{
		// Builds type, then the path constant, then the key, for example type:PATH:source:target
		// when the separator is a colon.
		return getStorageType() + SEPARATOR + SVCECConstants.pathConstant() + SEPARATOR + getElementKey();
	}

	@Override
	public String getElementKey()
	{
		// The order matters: the path from A to B has a different key than the path from B to A.
		return sourceSystemName + SEPARATOR + targetSystemName;
	}

	@Override
	public String getStorageType()
	{
		return SVCECConstants.deviceTypeConstantDefault();
	}
}
