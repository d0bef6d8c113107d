/*
 * Manages SVC connections and routes SVC commands. The connection methods keep two stores in step:
 * the server location and cluster rows of the svc ServerMappingHelper, and the clients of the
 * SVCHardwareLayer in hardwareLayer. Adding writes the database first and undoes it when the layer
 * refuses; removing asks the layer first and then deletes the rows. The command and query methods
 * use getMapping to find every location that reaches the cluster named by a volume, group or path,
 * then pass those mappings with the request to the layer. Results are message keys with inserts,
 * and the code treats IWNH1000I as success.
 */
package com.ibm.csm.server.hw.svc;

import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.hw.base.ConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.CGFlags;
import com.ibm.csm.common.hw.base.svc.FCCGFlags;
import com.ibm.csm.common.hw.base.svc.FCFlags;
import com.ibm.csm.common.hw.base.svc.PathFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyFlags;
import com.ibm.csm.common.hw.base.svc.SVCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.common.hw.base.svc.SVCFCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCPITRelationship;
import com.ibm.csm.common.hw.base.svc.SVCPathIdentification;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCServerConfig;
import com.ibm.csm.common.hw.base.svc.SVCSyncConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.base.svc.SyncCGFlags;
import com.ibm.csm.common.hw.base.svc.SyncFlags;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.events.BaseEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.svc.SVCClockResult;
import com.ibm.csm.common.hw.results.svc.SVCDetailsResult;
import com.ibm.csm.common.hw.results.svc.SVCEventLogResult;
import com.ibm.csm.common.hw.results.svc.SVCPathQueryResult;
import com.ibm.csm.common.hw.results.svc.SVCServerConfigResults;
import com.ibm.csm.common.hw.results.svc.SVCSingleVolumeQueryResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.RBPK;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.hw.DeviceServerMapping;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.HardwareLayer;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.hw.svc.cli.SVCCLIConnectionHelper;
import com.ibm.csm.server.hw.svc.db.ClusterServerMapping;
import com.ibm.csm.server.hw.svc.db.ServerLocationMapping;
import com.ibm.csm.server.hw.svc.db.ServerMappingHelper;
import com.ibm.csm.server.log.HWLog;
import com.ibm.schryption.Schryption;
import com.ibm.schryption.SchryptionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The SVC hardware manager: keeps the SVC connections (server locations and the clusters reached
 * through them) in the database and in the SVC hardware layer, and sends the copy, consistency
 * group, path and query commands of the sessions to the client of the cluster they name.
 */
public class SvcManagerImpl extends HardwareManager
{
	/**
	 * The only layer of this manager; getHardwareLayer returns it to the superclass, and every
	 * client start, stop and command goes to it.
	 */
	private final SVCHardwareLayer hardwareLayer = new SVCHardwareLayer();

	@Override
	protected HardwareLayer getHardwareLayer()
	{
		return hardwareLayer;
	}

	/**
	 * @return the mapping of a cluster: the cluster and the server locations it is reached
	 *         through
	 */
	protected DeviceServerMapping getMapping(String clusterName)
	{
		// The location array follows the order the helper returns. An unknown cluster gives a
		// mapping with an empty array rather than null.
		List<ClusterServerMapping> mappings = ServerMappingHelper.getLocationFromClusterName(clusterName);
		String[] locations = new String[mappings.size()];
		for (int i = 0; i < locations.length; i++)
		{
			locations[i] = mappings.get(i).getServerLocation();
		}
		return new DeviceServerMapping(locations, clusterName);
	}

	/**
	 * Mapping i belongs to volume i, so the layer receives the mappings in step with the volumes;
	 * an empty array gives an empty array. A null array throws NullPointerException on
	 * volumes.length.
	 */
	private DeviceServerMapping[] getMappings(SVCVolumeIdentification[] volumes)
	{
		DeviceServerMapping[] mappings = new DeviceServerMapping[volumes.length];
		for (int i = 0; i < volumes.length; i++)
		{
			mappings[i] = getMapping(volumes[i].getSystemName());
		}
		return mappings;
	}

	// ----------------------------------------------------------------- connections

	/**
	 * Adds the connection to an SVC: the address, user name, password and optionally the site
	 * location. The connection is tested (and the key planted where the password fails) before
	 * it is stored and its client started.
	 */
	public ServerMappingResult addHardwareMapping(String[] deviceParms)
	{
		final String METHOD = "addHardwareMapping(String[])";
		// Only the two exact lengths are accepted: one without the site location and one with it.
		if (deviceParms == null || (deviceParms.length != ISVCHardwareLayer.NUMBER_MAPPING_API_PARAMETERS
				&& deviceParms.length != ISVCHardwareLayer.NUMBER_MAPPING_API_PARAMETERS_SITE_LOC))
		{
			return new ServerMappingResult("IWNH1210E", new String[] { "deviceParms" });
		}
		String address = deviceParms[0];
		// Both forms are checked so that 'host' and 'host:22' cannot be added as two separate
		// connections.
		if (ServerMappingHelper.getServerLocation(address) != null || ServerMappingHelper.getServerLocation(otherForm(address)) != null)
		{
			return new ServerMappingResult("IWNH1206E", new String[] { address });
		}
		// A null password becomes an empty char array for the test; the stored value comes from
		// encrypt.
		String password = deviceParms[ISVCHardwareLayer.EXTERNAL_PARAM_PASSWORD];
		SVCDeviceParameters parameters = new SVCDeviceParameters(address,
				deviceParms[ISVCHardwareLayer.EXTERNAL_PARAM_USERNAME], password == null ? new char[0] : password.toCharArray());
		SVCCLIConnectionHelper helper = new SVCCLIConnectionHelper(parameters);
		try
		{
			// A failed test ends the call only when it carries a message key; a test without a key
			// goes on even when it was not successful. An unknown host is reported as IWNH1005E
			// with the address.
			ServerMappingResult test = helper.test();
			if (test.getMsgKey() != null && !test.isSuccessful())
			{
				return test;
			}
		}
		catch (java.net.UnknownHostException ex)
		{
			HWLog.log.exception(this, METHOD, ex);
			return new ServerMappingResult("IWNH1005E", new String[] { address });
		}
		// Read from the helper after its test; this name becomes the cluster of both the location
		// row and the cluster mapping.
		String clusterName = helper.getBoxName();
		int siteLocationID = 0;
		// The site location ID stays 0 unless the longer form of the parameters was passed.
		if (deviceParms.length == ISVCHardwareLayer.NUMBER_MAPPING_API_PARAMETERS_SITE_LOC)
		{
			try
			{
				siteLocationID = findOrCreateSiteLocationID(deviceParms[ISVCHardwareLayer.EXTERNAL_PARAM_SITE_LOCATION]);
			}
			catch (com.ibm.csm.common.CSMException ex)
			{
				return new ServerMappingResult(ex.getMsgKey(), ex.getInserts());
			}
		}
		String svcType = helper.getSVCCluster() == null || helper.getSVCCluster().getType() == null ? "Unknown" : helper
				.getSVCCluster().getType();
		// Falls back to the user name that was passed in when the helper reports no CLI user name.
		String cliUserName = helper.getCLIUserName() == null ? parameters.getUserName() : helper.getCLIUserName();
		ServerLocationMapping location = new ServerLocationMapping(address, parameters.getUserName(), cliUserName,
				encrypt(password), helper.getAuthType(), clusterName, -1, siteLocationID, svcType);
		// The row is stored before the layer learns of it; when storing fails the call ends with
		// IWNH1215E and no client has been started.
		DBCmdHandler db = new DBCmdHandler();
		try
		{
			if (!ServerMappingHelper.createServerLocation(db, location))
			{
				return new ServerMappingResult("IWNH1215E", new String[0]);
			}
		}
		finally
		{
			closeQuietly(db);
		}
		ServerMappingResult result = hardwareLayer.addHardwareMapping(new SVCDeviceParameters(location,
				new ClusterServerMapping(clusterName, address)));
		// Any key other than IWNH1000I removes the location row and its cluster mappings again and
		// passes the layer's result back unchanged.
		if (!"IWNH1000I".equals(result.getMsgKey()))
		{
			ServerMappingHelper.removeServerLocation(address);
			ServerMappingHelper.removeAllClusterServerMappings(address);
			return result;
		}
		// the connection as the GUI shows it
		result.setServerConfig(serverConfig(location));
		return result;
	}

	/** The other form of an address: host and host:22 are one address, stored in either form. */
	private static String otherForm(String address)
	{
		// 'host:22' gives 'host' and 'host' gives 'host:22'; a null address gives the string
		// 'null:22'.
		return address != null && address.endsWith(":22") ? address.substring(0, address.length() - 3) : address + ":22";
	}

	private static String encrypt(String password)
	{
		try
		{
			// Null is encrypted as the empty string, so no password and an empty one are stored
			// alike.
			return new Schryption(RBPK.rbpkStr).encrypt(password == null ? "" : password);
		}
		catch (SchryptionException ex)
		{
			HWLog.log.exception("SvcManagerImpl", "encrypt(String)", ex);
			return password;
		}
	}

	/**
	 * Changes the user name and password (and optionally the site location) of a connection and
	 * restarts its clients with them.
	 */
	public ServerMappingResult updateHardwareMapping(String[] deviceParms)
	{
		// Any length from NUMBER_MAPPING_API_PARAMETERS upward passes this check; the site
		// location is read only when the length equals the site location count.
		if (deviceParms == null || deviceParms.length < ISVCHardwareLayer.NUMBER_MAPPING_API_PARAMETERS)
		{
			return new ServerMappingResult("IWNH1210E", new String[] { "deviceParms" });
		}
		String address = deviceParms[0];
		// The address may be given in either form: the form as given is looked up first, then the
		// other form.
		ServerLocationMapping location = ServerMappingHelper.getServerLocation(address);
		if (location == null)
		{
			location = ServerMappingHelper.getServerLocation(otherForm(address));
		}
		if (location == null)
		{
			return new ServerMappingResult("IWNH1204E", new String[] { address });
		}
		// Overwrites the caller's array with the stored form, so the layer and the cluster lookup
		// below use the name the rows carry.
		deviceParms[0] = address = location.getServerLocation();
		location.setUsername(deviceParms[ISVCHardwareLayer.EXTERNAL_PARAM_USERNAME]);
		location.setPassword(encrypt(deviceParms[ISVCHardwareLayer.EXTERNAL_PARAM_PASSWORD]));
		if (deviceParms.length == ISVCHardwareLayer.NUMBER_MAPPING_API_PARAMETERS_SITE_LOC)
		{
			try
			{
				location.setSiteLocationID(findOrCreateSiteLocationID(deviceParms[ISVCHardwareLayer.EXTERNAL_PARAM_SITE_LOCATION]));
			}
			catch (com.ibm.csm.common.CSMException ex)
			{
				return new ServerMappingResult(ex.getMsgKey(), ex.getInserts());
			}
		}
		// The database is updated first; when that fails, the clients are left as they were.
		DBCmdHandler db = new DBCmdHandler();
		try
		{
			if (!ServerMappingHelper.updateServerLocation(db, location))
			{
				return new ServerMappingResult("IWNH1215E", new String[0]);
			}
		}
		finally
		{
			closeQuietly(db);
		}
		// After the layer update, every cluster reached through the location is added again with
		// the new credentials. The result returned is that of the last cluster, or a success
		// result naming the address when there are no clusters.
		hardwareLayer.updateHardwareMapping(deviceParms);
		ServerMappingResult result = new ServerMappingResult("IWNH1000I", new String[] { address });
		for (ClusterServerMapping cluster : ServerMappingHelper.getClustersFromServerLocation(address))
		{
			result = hardwareLayer.addHardwareMapping(new SVCDeviceParameters(location, cluster));
		}
		result.setServerConfig(serverConfig(location));
		return result;
	}

	public ServerMappingResult removeHardwareMapping(String serverLocation)
	{
		return removeHardwareMappingImpl(serverLocation);
	}

	@Override
	protected ServerMappingResult removeHardwareMappingImpl(String serverLocation)
	{
		// Cluster names are gathered before anything is deleted, because afterwards the rows that
		// tie them to this location are gone.
		List<String> clusters = new ArrayList<String>();
		for (ClusterServerMapping cluster : ServerMappingHelper.getClustersFromServerLocation(serverLocation))
		{
			clusters.add(cluster.getClusterName());
		}
		boolean known = ServerMappingHelper.getServerLocation(serverLocation) != null;
		ServerMappingResult result = hardwareLayer.removeHardwareMapping(serverLocation);
		// When the location is not stored and the layer fails, the layer's result is returned as
		// it is. When the location is stored, its rows are removed even if the layer failed.
		if (!known && !"IWNH1000I".equals(result.getMsgKey()))
		{
			return result;
		}
		// The '||' short-circuits, so when the cluster rows cannot be removed the location row is
		// left in place. Either failure gives IWNH1215E.
		if (!ServerMappingHelper.removeAllClusterServerMappings(serverLocation)
				|| !ServerMappingHelper.removeServerLocation(serverLocation))
		{
			return new ServerMappingResult("IWNH1215E", new String[0]);
		}
		// For each cluster that no location reaches any more, its box element is passed to ECMgr
		// with false; clusters still reached through other locations are left alone.
		for (String cluster : clusters)
		{
			if (ServerMappingHelper.getLocationFromClusterName(cluster).isEmpty())
			{
				com.ibm.csm.server.ec.ECMgr.getInstance().updateLifeofSuperParentAndChildren(false, getBoxElementID(cluster));
			}
		}
		return new ServerMappingResult("IWNH1000I", new String[] { serverLocation });
	}

	@Override
	protected void storeSiteLocation(String serverLocation, int siteLocationID)
	{
		// An unknown location returns without any change, and the result of the update is not
		// passed on.
		ServerLocationMapping location = ServerMappingHelper.getServerLocation(serverLocation);
		if (location == null)
		{
			return;
		}
		location.setSiteLocationID(siteLocationID);
		DBCmdHandler db = new DBCmdHandler();
		try
		{
			ServerMappingHelper.updateServerLocation(db, location);
		}
		finally
		{
			closeQuietly(db);
		}
	}

	public SVCServerConfigResults queryHardwareMapping()
	{
		return queryHardwareMapping(false);
	}

	/**
	 * Lists the SVC connections with the clusters reached through them and their state.
	 */
	public SVCServerConfigResults queryHardwareMapping(boolean showHaInfo)
	{
		// Builds one configuration per stored location; with no locations the result is still
		// IWNH1000I with an empty array.
		List<SVCServerConfig> configs = new ArrayList<SVCServerConfig>();
		for (ServerLocationMapping location : ServerMappingHelper.getAllServerLocations())
		{
			configs.add(serverConfig(location));
		}
		SVCServerConfigResults result = new SVCServerConfigResults("IWNH1000I", new String[0]);
		result.setServerConfig(configs.toArray(new SVCServerConfig[configs.size()]));
		return result;
	}

	/**
	 * @return the configuration of a connection with the clusters reached through it and its state
	 */
	private SVCServerConfig serverConfig(ServerLocationMapping location)
	{
		// Each cluster name is turned into a box element ID, and the first ID stands for the
		// connection in the ID and site fields.
		List<ClusterServerMapping> clusters = ServerMappingHelper.getClustersFromServerLocation(location.getServerLocation());
		String[] clusterIDs = new String[clusters.size()];
		for (int i = 0; i < clusterIDs.length; i++)
		{
			clusterIDs[i] = getBoxElementID(clusters.get(i).getClusterName());
		}
		// The state stays disconnected unless at least one client of the location reports
		// connected; a single connected client is enough.
		int state = SVCServerConfig.STATE_DISCONNECTED;
		for (HardwareClient client : hardwareLayer.getHardwareClientManager().getHardwareClientsForLocation(location.getServerLocation()))
		{
			if (client.isConnected())
			{
				state = SVCServerConfig.STATE_CONNECTED;
			}
		}
		// Without clusters, the unique name stored with the location stands in for the cluster
		// name, and both ID and site are null.
		String clusterName = clusters.isEmpty() ? location.getUniqueName() : clusters.get(0).getClusterName();
		SiteLocation site = clusterIDs.length == 0 ? null : findSiteLocationByBoxId(clusterIDs[0]);
		// The location name fills both the first field and the host field, and the port is always
		// given as 22.
		return new SVCServerConfig(location.getServerLocation(), clusterName, clusterIDs.length == 0 ? null : clusterIDs[0], "IBM", site,
				state, location.getServerLocation(), 22, location.getUsername(), location.getSVCType(), clusterIDs);
	}

	// ----------------------------------------------------------------- commands

	public CommandResult fcCommand(FCFlags flags, SVCVolumeIdentification[] sourceVolume, SVCVolumeIdentification[] targetVolume)
	{
		// Mappings come from the source volumes only; the target volumes travel with the request
		// but do not choose a cluster. The copy commands below follow the same rule.
		return hardwareLayer.fcCommand(getMappings(sourceVolume), flags, sourceVolume, targetVolume);
	}

	public CommandResult remoteCopyCommand(RemoteCopyFlags flags, SVCVolumeIdentification[] sourceVolumes,
			SVCVolumeIdentification[] targetVolumes)
	{
		return hardwareLayer.remoteCopyCommand(getMappings(sourceVolumes), flags, sourceVolumes, targetVolumes);
	}

	public CommandResult syncCopyCommand(SyncFlags flags, SVCVolumeIdentification[] sourceVolumes,
			SVCVolumeIdentification[] targetVolumes)
	{
		return hardwareLayer.syncCopyCommand(getMappings(sourceVolumes), flags, sourceVolumes, targetVolumes);
	}

	public CommandResult fcCGroupCommand(FCCGFlags flags, SVCFCConsistencyGroup cGroup, SVCPITRelationship relationship)
	{
		// Routed by the system name of the group, as are the other consistency group commands.
		return hardwareLayer.fcCGroupCommand(getMapping(cGroup.getSystemName()), flags, cGroup, relationship);
	}

	public CommandResult syncCopyCGroupCommand(SyncCGFlags flags, SVCSyncConsistencyGroup cGroup,
			SVCContinuousRelationship relationship)
	{
		return hardwareLayer.syncCopyCGroupCommand(getMapping(cGroup.getSystemName()), flags, cGroup, relationship);
	}

	public CommandResult remoteCopyConsistencyGroupCommand(RemoteCopyCGFlags flags, SVCRemoteCopyConsistencyGroup sourceCGroup,
			SVCContinuousRelationship targetCGRelationship)
	{
		return hardwareLayer.remoteCopyConsistencyGroupCommand(getMapping(sourceCGroup.getSystemName()), flags, sourceCGroup,
				targetCGRelationship);
	}

	public QueryConsistencyGroupResult queryConsistencyGroup(ConsistencyGroup consistencyGroup)
	{
		return queryConsistencyGroup(new CGFlags(-2), consistencyGroup);
	}

	public QueryConsistencyGroupResult queryConsistencyGroup(CGFlags flags, ConsistencyGroup consistencyGroup)
	{
		// Groups that are not SVC groups, null included, get IWNH1214E without reaching the layer;
		// for a null group String.valueOf puts 'null' in the insert.
		if (!(consistencyGroup instanceof SVCConsistencyGroup))
		{
			return new QueryConsistencyGroupResult("IWNH1214E", new String[] { String.valueOf(consistencyGroup) });
		}
		return hardwareLayer.queryConsistencyGroup(getMapping(((SVCConsistencyGroup) consistencyGroup).getSystemName()), flags,
				consistencyGroup);
	}

	public CommandResult pathCommand(PathFlags flags, SVCPathIdentification thePath)
	{
		// Routed by the source system of the path.
		return hardwareLayer.pathCommand(getMapping(thePath.getSourceSystemName()), flags, thePath);
	}

	public SVCPathQueryResult queryPaths(SVCPathIdentification[] thePaths)
	{
		// Mapping i is for path i and is chosen by that path's source system.
		DeviceServerMapping[] mappings = new DeviceServerMapping[thePaths.length];
		for (int i = 0; i < thePaths.length; i++)
		{
			mappings[i] = getMapping(thePaths[i].getSourceSystemName());
		}
		return hardwareLayer.queryPaths(mappings, thePaths);
	}

	public RelationshipResult queryRelationships(SVCVolumeIdentification[] sourceVolumes, SVCVolumeIdentification[] targetVolumes)
	{
		return hardwareLayer.queryRelationships(getMappings(sourceVolumes), sourceVolumes, targetVolumes);
	}

	public RelationshipResult queryFCRelationships(SVCVolumeIdentification[] sourceVolumes, SVCVolumeIdentification[] targetVolumes)
	{
		return hardwareLayer.queryFCRelationships(getMappings(sourceVolumes), sourceVolumes, targetVolumes);
	}

	public RelationshipResult queryRemoteCopyRelationships(SVCVolumeIdentification[] sourceVolumes,
			SVCVolumeIdentification[] targetVolumes, int copyType)
	{
		return hardwareLayer.queryRemoteCopyRelationships(getMappings(sourceVolumes), sourceVolumes, targetVolumes, copyType);
	}

	public SVCEventLogResult queryEventLog(HashMap<String, String[]> filters, String clusterName)
	{
		return hardwareLayer.queryEventLog(getMapping(clusterName), filters);
	}

	public SVCSingleVolumeQueryResult queryVDisk(String name, SVCVolumeIdentification volumeID)
	{
		// The cluster comes from the volume ID, while the name is what the layer queries.
		return hardwareLayer.queryVDisk(getMapping(volumeID.getSystemName()), name);
	}

	public SVCDetailsResult querySystemDetails(String systemName)
	{
		return hardwareLayer.querySystemDetails(getMapping(systemName));
	}

	public SVCClockResult querySystemClock(String systemName)
	{
		return hardwareLayer.querySystemClock(getMapping(systemName));
	}

	/**
	 * Reads the volumes of the element IDs again from their clusters.
	 */
	public CmdResult updateVolumeInformation(List<String> volIds)
	{
		// Every ID is parsed before any query. The first one that fails to parse ends the call
		// with IWNH1214E naming it, and nothing is queried. An empty list is queried with empty
		// arrays.
		List<SVCVolumeIdentification> volumes = new ArrayList<SVCVolumeIdentification>();
		for (String volId : volIds)
		{
			try
			{
				volumes.add(new SVCVolumeIdentification(volId));
			}
			catch (VolumeBuildException ex)
			{
				return new CmdResult("IWNH1214E", new String[] { volId });
			}
		}
		return hardwareLayer.queryVolumes(getMappings(volumes.toArray(new SVCVolumeIdentification[volumes.size()])), volumes);
	}

	/**
	 * Passes an event of the SVC pollers on to the listeners of the server.
	 */
	public void sendEvent(BaseEvent event)
	{
		// No mapping is looked up here; the event goes straight to the layer.
		hardwareLayer.sendEvent(event);
	}
}
