/*
 * Gives client code the SVC hardware manager by wrapping each SVCMgrInterface method in an
 * SMAction that targets CSM.getSvcHwMgr() and running it through FakeClient.cmd. The class extends
 * HardwareMgrImpl, so the generic IHwMgr operations and listener registration come from the
 * superclass, which reaches the same accessor through getHwMgr(). The SVC-specific methods here
 * use getService() and their own client field instead, because the superclass keeps its FakeClient
 * private. Each anonymous action captures the method's arguments and passes them to the server
 * method unchanged and in the same order.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.ConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.CGFlags;
import com.ibm.csm.common.hw.base.svc.FCCGFlags;
import com.ibm.csm.common.hw.base.svc.FCFlags;
import com.ibm.csm.common.hw.base.svc.PathFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.common.hw.base.svc.SVCFCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCPITRelationship;
import com.ibm.csm.common.hw.base.svc.SVCPathIdentification;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCSyncConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.base.svc.SyncCGFlags;
import com.ibm.csm.common.hw.base.svc.SyncFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.svc.SVCPathQueryResult;
import com.ibm.csm.common.hw.results.svc.SVCServerConfigResults;
import com.ibm.csm.common.iface.SVCMgrInterface;
import com.ibm.csm.common.iface.hw.IHwMgr;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;

import java.util.List;

final class SVCClientMgrImpl extends HardwareMgrImpl implements SVCMgrInterface {
    /**
     * Holds the same FakeClient that the constructor passes to super; it is needed because
     * HardwareMgrImpl's field is private.
     */
    private final FakeClient client;

	/**
	 * Typed as SVCMgrInterface so that SVC-only calls such as fcCommand compile; it is looked up
	 * on every call, not cached.
	 */
	private SVCMgrInterface getService()
	{
		return CSM.getSvcHwMgr();
	}

	/**
	 * Returns the same accessor typed as IHwMgr, which the inherited refresh, remove and
	 * Connection-based mapping methods use.
	 */
	@Override
	protected IHwMgr getHwMgr() {
		return CSM.getSvcHwMgr();
	}

    public SVCClientMgrImpl(FakeClient rmconn) {
        // super must run first, as Java requires; both fields end up holding the same rmconn
        // reference.
        super(rmconn);
        this.client = rmconn;
    }

	@Override
	public GenericPathStateResult queryAllGenericPaths() throws CSMClientException {
		// Returns the generic path states exactly as the SVC manager reports them; nothing is
		// filtered here.
		return client.cmd(new SMAction<GenericPathStateResult>() {
			@Override
			public GenericPathStateResult call() throws CSMException {
				return getService().queryAllGenericPaths();
			}
		});
	}

	@Override
	public ServerMappingResult addHardwareMapping(final String[] deviceParms) throws CSMClientException {
		// Overloads the inherited addHardwareMapping(Connection). This String[] form goes through
		// getService() and declares CSMClientException, while the Connection form goes through
		// getHwMgr() and declares CSMException.
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return getService().addHardwareMapping(deviceParms);
			}
		});
	}

	@Override
	public ServerMappingResult updateHardwareMapping(final String[] deviceParms) throws CSMClientException{
		// The same split between the String[] and Connection forms applies to
		// updateHardwareMapping.
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return getService().updateHardwareMapping(deviceParms);
			}
		});
	}

	@Override
	public ServerMappingResult removeHardwareMapping(final String serverLocation) throws CSMClientException{
		// Removes by server location string; the superclass's removeStorageSystem, which takes a
		// box name, is a separate server call.
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return getService().removeHardwareMapping(serverLocation);
			}
		});
	}

	@Override
	public CommandResult fcCGroupCommand(final FCCGFlags flags, final SVCFCConsistencyGroup cGroup, final SVCPITRelationship relationship) throws CSMClientException {
		// flags, cGroup and relationship reach the server in declared order, and its CommandResult
		// is returned as cmd yields it.
		return client.cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException {
				return getService().fcCGroupCommand(flags, cGroup, relationship);
			}
		});
	}


	@Override
	public CommandResult syncCopyCGroupCommand(final SyncCGFlags flags, final SVCSyncConsistencyGroup cGroup, final SVCContinuousRelationship relationship) throws CSMClientException {
		// Same shape as fcCGroupCommand, but with the synchronous-copy flag and group types.
		return client.cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException {
				return getService().syncCopyCGroupCommand(flags, cGroup, relationship);
			}
		});
	}


	@Override
	public CommandResult remoteCopyConsistencyGroupCommand(	final RemoteCopyCGFlags flags,
            final SVCRemoteCopyConsistencyGroup sourceCGroup,
            final SVCContinuousRelationship targetCGRelationship) throws CSMClientException {
		// The parameters are named sourceCGroup and targetCGRelationship here but are forwarded
		// positionally in that order.
		return client.cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException {
				return getService().remoteCopyConsistencyGroupCommand(flags, sourceCGroup, targetCGRelationship);
			}
		});
	}

	@Override
	public QueryConsistencyGroupResult queryConsistencyGroup( final ConsistencyGroup consistencyGroup) throws CSMClientException {
		// The one-argument form calls the server's one-argument overload; no default flags are
		// filled in on this side.
		return client.cmd(new SMAction<QueryConsistencyGroupResult>() {
			@Override
			public QueryConsistencyGroupResult call() throws CSMException {
				return getService().queryConsistencyGroup(consistencyGroup);
			}
		});
	}

	@Override
	public QueryConsistencyGroupResult queryConsistencyGroup(final CGFlags flags, final ConsistencyGroup consistencyGroup) throws CSMClientException {
		// The flags come first, matching the two-argument server overload.
		return client.cmd(new SMAction<QueryConsistencyGroupResult>() {
			@Override
			public QueryConsistencyGroupResult call() throws CSMException {
				return getService().queryConsistencyGroup(flags, consistencyGroup);
			}
		});
	}

	@Override
	public CommandResult fcCommand(final FCFlags flags, final SVCVolumeIdentification[] sourceVolume, final SVCVolumeIdentification[] targetVolume) throws CSMClientException {
		// The same source and target array objects captured here are handed to the server call.
		return client.cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException {
				return getService().fcCommand(flags, sourceVolume, targetVolume);
			}
		});
	}
    /**
     * Query the hardware mapping for this server. The hardware mappings consist
     * of the replication source hardware and the replication target hardware as
     * well as the paths from source to target.
     *
     * @return ServerConfigResults The configuration of the servers.
     */
    @Override
	public SVCServerConfigResults queryHardwareMapping() throws CSMClientException
    {
    	// The no-argument form calls the server's no-argument queryHardwareMapping; it does not
    	// call the boolean overload with a fixed value.
    	return client.cmd(new SMAction<SVCServerConfigResults>() {
    		@Override
    		public SVCServerConfigResults call() throws CSMException {
    			return getService().queryHardwareMapping();
    		}
    	});
    }

    /**
     * Query the hardware mapping for this server. The hardware mappings consist
     * of the replication source hardware and the replication target hardware as
     * well as the paths from source to target.
     *
     * @param showHaInfo
     *            If true, then high availability/failover information is
     *            returned.
     * @return ServerConfigResults The configuration of the servers.
     */
    @Override
	public SVCServerConfigResults queryHardwareMapping(final boolean showHaInfo) throws CSMClientException
    {
    	// showHaInfo is forwarded as given.
    	return client.cmd(new SMAction<SVCServerConfigResults>() {
    		@Override
    		public SVCServerConfigResults call() throws CSMException {
    			return getService().queryHardwareMapping(showHaInfo);
    		}
    	});
    }


	@Override
	public RelationshipResult queryRelationships(final SVCVolumeIdentification[] sourceVolumes, final SVCVolumeIdentification[] targetVolumes) throws CSMClientException {
    	// Both volume arrays are forwarded together; any pairing between them is left to the
    	// server method.
    	return client.cmd(new SMAction<RelationshipResult>() {
    		@Override
    		public RelationshipResult call() throws CSMException {
    			return getService().queryRelationships(sourceVolumes, targetVolumes);
    		}
    	});
	}

	@Override
	public SVCPathQueryResult queryPaths(final SVCPathIdentification[] thePaths) throws CSMClientException {
    	return client.cmd(new SMAction<SVCPathQueryResult>() {
    		@Override
    		public SVCPathQueryResult call() throws CSMException {
    			// Takes an array of path identifications, unlike pathCommand below, which acts on
    			// a single path.
    			return getService().queryPaths(thePaths);
    		}
    	});
	}

	@Override
	public CommandResult syncCopyCommand(final SyncFlags flags, final SVCVolumeIdentification[] sourceVolumes,final SVCVolumeIdentification[] targetVolumes) throws CSMClientException
	{
    	return client.cmd(new SMAction<CommandResult>() {
    		@Override
    		public CommandResult call() throws CSMException {
    			// Same argument pattern as fcCommand: flags, then source array, then target array.
    			return getService().syncCopyCommand(flags, sourceVolumes, targetVolumes);
    		}
    	});
	}

	@Override
	public CommandResult pathCommand(final PathFlags flags, final SVCPathIdentification sourceName) throws CSMClientException {
    	return client.cmd(new SMAction<CommandResult>() {
    		@Override
    		public CommandResult call() throws CSMException {
    			// A single SVCPathIdentification goes to the server with its flags.
    			return getService().pathCommand(flags, sourceName);
    		}
    	});
	}

    /**
     * Update SVC volume information
     */
	@Override
	public CmdResult updateVolumeInformation(final List<String> volIds) throws CSMClientException
	{
    	// The volume id list is forwarded as is. The result type is CmdResult, not the
    	// CommandResult used by the copy commands.
    	return client.cmd(new SMAction<CmdResult>() {
    		@Override
    		public CmdResult call() throws CSMException {
    			return getService().updateVolumeInformation(volIds);
    		}
    	});
	}
}
