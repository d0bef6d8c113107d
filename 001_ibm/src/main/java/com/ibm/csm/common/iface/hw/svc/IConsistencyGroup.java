/*
 * Sends consistency group commands to an SVC system and queries a group. Flash copy and remote
 * copy commands each take their own flags type, the group and a relationship of the matching kind:
 * a point-in-time relationship for flash copy and a continuous one for remote copy. Results come
 * back as values, and no method declares an exception.
 */
package com.ibm.csm.common.iface.hw.svc;

import com.ibm.csm.common.hw.base.svc.CGFlags;
import com.ibm.csm.common.hw.base.svc.FCCGFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.SVCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.common.hw.base.svc.SVCFCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCPITRelationship;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;

/**
 * The consistency group operations of an SVC hardware client: flash copy and remote copy
 * consistency group commands and the query of a group.
 */
public interface IConsistencyGroup
{
	CommandResult fcCGroupCommand(FCCGFlags flags, SVCFCConsistencyGroup cGroup, SVCPITRelationship relationship);

	CommandResult remoteCopyConsistencyGroupCommand(RemoteCopyCGFlags flags, SVCRemoteCopyConsistencyGroup cGroup,
			SVCContinuousRelationship relationship);

	QueryConsistencyGroupResult queryConsistencyGroup(CGFlags flags, SVCConsistencyGroup consistencyGroup);
}
