/*
 * Names a synchronous copy consistency group by system, group name and copy type, and passes all
 * three unchanged to the remote copy group it extends.
 */
package com.ibm.csm.common.hw.base.svc;

/**
 * A synchronous copy consistency group on an SVC system; it is handled as a remote copy group.
 */
public class SVCSyncConsistencyGroup extends SVCRemoteCopyConsistencyGroup
{
	private static final long serialVersionUID = 1L;

	public SVCSyncConsistencyGroup(String systemName, String consistencyGroupName, int copyType)
	{
		super(systemName, consistencyGroupName, copyType);
	}
}
