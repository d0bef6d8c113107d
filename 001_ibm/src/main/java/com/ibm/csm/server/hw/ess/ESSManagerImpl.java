/*
 * Stores, changes and removes storage connections (HMC, directly connected two-cluster and z/OS
 * host locations) in the database through ServerMappingHelper. It starts and stops their clients
 * in the one ESSHardwareLayer, and routes copy, path, freeze, Global Mirror and query requests to
 * the client of the box they name. Every box operation begins with getClient, and a missing client
 * becomes a result keyed IWNH1204E rather than an exception. Adding a connection follows a fixed
 * order: duplicate check, build the row, store it, then start the location's clients, so the layer
 * only runs locations the database holds. Several queries ask per volume or per LSS and join the
 * answers through merge or a combined session list.
 */
package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.CopyTypeFlags;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.ess.AsyncPPRCControlPaths;
import com.ibm.csm.common.hw.base.ess.ESSInformation;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.base.ess.ESSServerConfig;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.FCFlags;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.base.ess.HmcEssServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcServerConfig;
import com.ibm.csm.common.hw.base.ess.ManageSessionFlags;
import com.ibm.csm.common.hw.base.ess.ManageSessionMemberFlags;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.base.ess.PPRCSetCharacteristicsFlags;
import com.ibm.csm.common.hw.base.ess.PathFlags;
import com.ibm.csm.common.hw.base.ess.SessionFlags;
import com.ibm.csm.common.hw.base.ess.ZOSEssServerConfig;
import com.ibm.csm.common.hw.base.ess.ZOSServerConfig;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.ess.ESSDetailsResult;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.hw.results.ess.ESSServerConfigResults;
import com.ibm.csm.common.hw.results.ess.QueryAsyncPPRCStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryCandidatePathsResult;
import com.ibm.csm.common.hw.results.ess.QueryFeatureCodeResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCSessionsAndDevicesResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCSessionsAndDevicesResult.SessionInformation;
import com.ibm.csm.common.hw.results.ess.QueryXDCSessionsAndDevicesResult.VolumeMemberInformation;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.RBPK;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.hw.DeviceServerMapping;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.HardwareLayer;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCreator;
import com.ibm.csm.server.hw.ess.ccw.ESSHardwareClient;
import com.ibm.csm.server.hw.ess.db.ESSServerMapping;
import com.ibm.csm.server.hw.ess.db.ServerLocationMapping;
import com.ibm.csm.server.hw.ess.db.ServerMappingHelper;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.session.driver.paths.PortPairingReader;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.client.ESSAPIClient;
import com.ibm.ess.api.client.essni.ESSNIClient;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ZOSDiscoveryResult;
import com.ibm.ess.api.client.zos.ZOSFDSDHeader;
import com.ibm.ess.api.client.zos.ZOSStorageSystemElement;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.command.ManagePPRCSession;
import com.ibm.ess.api.command.ManagePPRCSessionMembers;
import com.ibm.ess.api.command.PauseTerminateAXDC;
import com.ibm.ess.api.command.ResetSoftFenceCCW;
import com.ibm.ess.api.command.options.PauseTerminateAXDCOptions;
import com.ibm.ess.api.command.StartResumeAXDC;
import com.ibm.ess.api.config.ConfigBuildException;
import com.ibm.ess.api.config.ConfigQueryResult;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.query.AsyncPPRCStatus;
import com.ibm.ess.api.query.ReadFeatureCodes;
import com.ibm.ess.api.query.XDCSessionsAndDevices;
import com.ibm.ess.api.query.result.AsyncPPRCStatusResult;
import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;
import com.ibm.ess.api.query.result.XDCSessionsAndDevicesResult;
import com.ibm.schryption.Schryption;
import com.ibm.schryption.SchryptionException;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static com.ibm.csm.server.hw.ess.IESSHardwareLayer.*;

/**
 * The ESS/DS8000 hardware manager: keeps the connections (HMCs, directly connected systems and
 * z/OS hosts) in the database and in the ESS hardware layer, and sends the copy, freeze, path and
 * query commands of the sessions to the client of the box they name.
 */
public class ESSManagerImpl extends HardwareManager
{
	/** The size of a master entry of the Global Mirror status answer. */
	private static final int ASYNC_MASTER_ENTRY_SIZE = 20;

	/**
	 * The single hardware layer of this manager, also handed to the base class by
	 * getHardwareLayer. Every client lookup, start and stop in this class goes through it, so
	 * another instance would not see the running clients.
	 */
	private final ESSHardwareLayer hardwareLayer = new ESSHardwareLayer();

	@Override
	protected HardwareLayer getHardwareLayer()
	{
		return hardwareLayer;
	}

	@Override
	protected String getBoxElementID(String boxName)
	{
		// The same element ID is used for site location lookups and for marking a box not alive,
		// so both depend on ESSElementCreator giving one stable ID per box name.
		return ESSElementCreator.getEssElementID(boxName);
	}

	/**
	 * @return the server location of an HMC connection: ESSNI, the main and the secondary HMC,
	 *         separated by ':'
	 */
	public static String buildHmcServerLocationString(String mainHMC, String secondaryHMC)
	{
		// updateHardwareMapping rebuilds the location string with this method to detect changed
		// addresses, so adds and updates must both build it here.
		return SERVER_TYPE_ESS_ESSNI + ":" + ESSNIClient.buildConnectionLocation(mainHMC, secondaryHMC);
	}

	/**
	 * Every password this class writes into a ServerLocationMapping passes through here; the live
	 * connection calls (test, add and name query) receive the clear password instead.
	 */
	private static String encrypt(String password)
	{
		try
		{
			return new Schryption(RBPK.rbpkStr).encrypt(password);
		}
		catch (SchryptionException ex)
		{
			HWLog.log.exception("ESSManagerImpl", "encrypt(String)", ex);
			return password;
		}
	}

	/**
	 * @return the client that reaches the box, or null
	 */
	protected ESSHardwareClient getClient(String boxName)
	{
		// The client is looked up by box name alone, with a null location in the mapping. A client
		// of another type counts as no client, so callers treat it like an unreachable box.
		HardwareClient client = hardwareLayer.getHardwareClient(new DeviceServerMapping(null, boxName));
		return client instanceof ESSHardwareClient ? (ESSHardwareClient) client : null;
	}

	private static CommandResult noClient(String boxName)
	{
		// The shared no-client answer: key IWNH1204E with the box name as its only insert, the
		// same key the query methods build themselves when no client exists.
		return new CommandResult("IWNH1204E", new String[] { boxName });
	}

	// ------------------------------------------------------------------ connections

	/**
	 * Adds a connection: an HMC (5 or 6 parameters: main HMC, user, password, secondary HMC, site
	 * location[, storage system]), a directly connected system (8 to 10 parameters: host, port,
	 * user and password of both clusters[, storage system[, site location]]) or a z/OS host (4
	 * parameters: host, storage system, site location, z/OS ID).
	 */
	public ServerMappingResult addHardwareMapping(String[] deviceParms)
	{
		// A null array fails exactly like an unknown parameter count, with "deviceParms" as the
		// insert.
		if (deviceParms == null)
		{
			return new ServerMappingResult("IWNH1210E", new String[] { "deviceParms" });
		}
		// The parameter count alone chooses the kind of connection, so no two kinds may share a
		// count. Five or six parameters mean an HMC, and the six-parameter form names one storage
		// system behind it.
		switch (deviceParms.length)
		{
			case NUMBER_MAPPING_ESS_ESSNI_PARAMETERS:
			case NUMBER_MAPPING_ESS_ESSNI_PARAMETERS_DEVICE:
				return addHmcMapping(deviceParms);
			case NUMBER_MAPPING_ESS_API_PARAMETERS:
			case NUMBER_MAPPING_ESS_API_DEVICE_PARAMETERS:
			case NUMBER_MAPPING_ESS_API_SITE_LOC_PARAMETERS:
				return addDirectMapping(deviceParms);
			case NUMBER_MAPPINGS_ESS_ZOS_PARAMETERS:
				// Only host, storage system and site location are passed on; the z/OS ID parameter
				// is not read on this path.
				return addZOSMapping(deviceParms[EXTERNAL_PARAM_ZOS_HOSTNAME], deviceParms[EXTERNAL_PARAM_ZOS_BOXNAME],
						deviceParms[EXTERNAL_PARAM_ZOS_SITE_LOCATION]);
			default:
				return new ServerMappingResult("IWNH1210E", new String[] { "deviceParms" });
		}
	}

	private ServerMappingResult addHmcMapping(String[] deviceParms)
	{
		final String METHOD = "addHmcMapping(String[])";
		String main = deviceParms[EXTERNAL_PARAM_ESSNI_HMC_MAIN_ADDR];
		String secondary = deviceParms[EXTERNAL_PARAM_ESSNI_HMC_SECONDARY_ADDR];
		// A blank secondary address becomes null. As a result "  " and null give the same location
		// string and both take the single-HMC branch below.
		if (secondary != null && secondary.trim().length() == 0)
		{
			secondary = null;
		}
		String user = deviceParms[EXTERNAL_PARAM_ESSNI_HMC_USERNAME];
		String password = deviceParms[EXTERNAL_PARAM_ESSNI_HMC_PASSWORD];
		String serverLocation = buildHmcServerLocationString(main, secondary);
		// The duplicate check runs before any connection attempt, so adding a known HMC again
		// fails with IWNH1206E and leaves the running configuration untouched.
		if (ServerMappingHelper.getServerLocation(serverLocation) != null)
		{
			return new ServerMappingResult("IWNH1206E", new String[] { main });
		}
		// Any nonzero code from the connection test ends the add before a site location is
		// created, so a wrong address or sign-on leaves no rows behind.
		if (ESSNIClient.testEssniConnection(main, secondary, user, password) != 0)
		{
			return new ServerMappingResult("IWNH1005E", new String[] { main });
		}
		int siteLocationID;
		try
		{
			// Creates the named site location when it does not exist yet; a CSMException is
			// returned with its own key and inserts.
			siteLocationID = findOrCreateSiteLocationID(deviceParms[EXTERNAL_PARAM_ESSNI_HMC_SITE_LOCATION]);
		}
		catch (CSMException ex)
		{
			return new ServerMappingResult(ex.getMsgKey(), ex.getInserts());
		}
		ServerLocationMapping location = new ServerLocationMapping(serverLocation);
		location.setServerType(SERVER_TYPE_INT_ESS_ESSNI);
		location.setUsername(user);
		location.setPassword(encrypt(password));
		// the HMC's sign-on is read as cluster 0's too (the PST copier)
		location.setUsernameCluster0(user);
		// Cluster 0's password is copied from the already encrypted HMC password, so it is not
		// encrypted twice.
		location.setPasswordCluster0(location.getPassword());
		location.setUniqueName(serverLocation);
		location.setHostnameCluster0(main);
		location.setHostnameCluster1(secondary);
		location.setSiteLocationID(siteLocationID);
		String connection;
		try
		{
			// One address gets a single ESSNI config, two addresses a dual one. The host-error
			// policy makes an unknown host throw, and that is reported as IWNH1005E for the main
			// address.
			connection = secondary == null ? ESSNIClient.addEssniSingleConfig(main, user, password,
					ESSNIClient.POLICY_THROW_EXCEPTION_ON_HOST_ERROR) : ESSNIClient.addEssniDualConfig(main, secondary, user, password,
					ESSNIClient.POLICY_THROW_EXCEPTION_ON_HOST_ERROR);
		}
		catch (UnknownHostException ex)
		{
			HWLog.log.exception(this, METHOD, ex);
			return new ServerMappingResult("IWNH1005E", new String[] { main });
		}
		// If the row cannot be stored, the ESSNI config created just before is removed again, so
		// the client library holds no connection the database lacks.
		if (!store(location))
		{
			ESSNIClient.removeEssniConfig(connection);
			return new ServerMappingResult("IWNH1215E", new String[0]);
		}
		// With the six-parameter form only the named system is recorded, compared ignoring case;
		// otherwise every system the HMC lists is recorded.
		String onlyDevice = deviceParms.length == NUMBER_MAPPING_ESS_ESSNI_PARAMETERS_DEVICE ? deviceParms[EXTERNAL_PARAM_ESSNI_HMC_DEVICE_NAME]
				: null;
		try
		{
			for (ESSConfig ess : ESSNIClient.queryEssList(connection))
			{
				if (onlyDevice == null || onlyDevice.equalsIgnoreCase(ess.getEssName()))
				{
					// Each recorded system gets a location built from the connection and its own
					// config, plus its model, code level, address and WWNN. Its manufacture plant
					// is stored too, "00" when the config has none.
					ServerMappingHelper.updateESSLocation(ess.getEssName(), ESSNIClient.buildServerLocation(connection, ess),
							essInformation(ess, main), ess.getManufacturePlant() == null ? "00" : ess.getManufacturePlant());
				}
			}
		}
		catch (ConfigBuildException ex)
		{
			// A failed system listing is only logged: the HMC is still started and reported as
			// added, with no systems recorded under it.
			HWLog.log.exception(this, METHOD, ex);
		}
		// Clients start only after the location row and the system rows exist, so the layer finds
		// those systems when it builds the clients.
		hardwareLayer.startLocation(location);
		ServerMappingResult result = new ServerMappingResult("IWNH1000I", new String[] { serverLocation });
		// the connection as the GUI shows it
		result.setServerConfig(serverConfigs(location).get(0));
		return result;
	}

	private static String[] essInformation(ESSConfig ess, String address)
	{
		String[] info = new String[ESS_INFORMATION_ARRAY_SIZE];
		// The model is machine type and model joined by "-". The HMC address is stored as both IP
		// address and DNS name. The WWNN is written as lower-case hex without leading zeros.
		info[ESS_INFORMATION_MODEL] = ess.getMachineType() + "-" + ess.getMachineModel();
		info[ESS_INFORMATION_CODE_LEVEL] = Integer.toString(ess.getConfigurationVersion());
		info[ESS_INFORMATION_IP_ADDRESS] = address;
		info[ESS_INFORMATION_DNS_NAME] = address;
		info[ESS_INFORMATION_WWN] = Long.toHexString(ess.getMachineWWNN());
		return info;
	}

	private static boolean store(ServerLocationMapping location)
	{
		// Each store opens its own handler and closes it in finally, even when the create throws;
		// the returned boolean is the helper's success.
		DBCmdHandler db = new DBCmdHandler();
		try
		{
			return ServerMappingHelper.createServerLocation(db, location);
		}
		finally
		{
			closeQuietly(db);
		}
	}

	private ServerMappingResult addDirectMapping(String[] deviceParms)
	{
		String host0 = deviceParms[EXTERNAL_PARAM_SERVER_HOST_CLUSTER_0];
		String host1 = deviceParms[EXTERNAL_PARAM_SERVER_HOST_CLUSTER_1];
		// The location key is the API type followed by both cluster hosts, so the same two hosts
		// given in the other order form a different location.
		String serverLocation = SERVER_TYPE_ESS_API + ":" + host0 + ":" + host1;
		if (ServerMappingHelper.getServerLocation(serverLocation) != null)
		{
			return new ServerMappingResult("IWNH1206E", new String[] { host0 });
		}
		ServerLocationMapping location = new ServerLocationMapping(serverLocation);
		location.setServerType(SERVER_TYPE_INT_ESS_API);
		location.setUniqueName(serverLocation);
		try
		{
			location.setHostnameCluster0(host0);
			// A non-numeric port ends the add with IWNH1210E and "port" before anything is stored.
			// Both ports are parsed before any site location is created.
			location.setPortNumberCluster0(Integer.parseInt(deviceParms[EXTERNAL_PARAM_SERVER_PORT_CLUSTER_0]));
			location.setUsernameCluster0(deviceParms[EXTERNAL_PARAM_USERNAME_CLUSTER_0]);
			location.setPasswordCluster0(encrypt(deviceParms[EXTERNAL_PARAM_PASSWORD_CLUSTER_0]));
			location.setHostnameCluster1(host1);
			location.setPortNumberCluster1(Integer.parseInt(deviceParms[EXTERNAL_PARAM_SERVER_PORT_CLUSTER_1]));
			location.setUsernameCluster1(deviceParms[EXTERNAL_PARAM_USERNAME_CLUSTER_1]);
			location.setPasswordCluster1(encrypt(deviceParms[EXTERNAL_PARAM_PASSWORD_CLUSTER_1]));
			// Only the longest form carries a site location; shorter forms leave the site location
			// ID unset.
			if (deviceParms.length == NUMBER_MAPPING_ESS_API_SITE_LOC_PARAMETERS)
			{
				location.setSiteLocationID(findOrCreateSiteLocationID(deviceParms[EXTERNAL_PARAM_SITE_LOCATION]));
			}
		}
		catch (NumberFormatException ex)
		{
			return new ServerMappingResult("IWNH1210E", new String[] { "port" });
		}
		catch (CSMException ex)
		{
			return new ServerMappingResult(ex.getMsgKey(), ex.getInserts());
		}
		// The device name is read only when the array is long enough to hold it; the shortest form
		// asks the box for its name instead.
		String essName = deviceParms.length > EXTERNAL_PARAM_DEVICE_NAME ? deviceParms[EXTERNAL_PARAM_DEVICE_NAME] : null;
		if (essName == null)
		{
			// the box names itself in its configuration
			essName = ESSAPIClient.queryEssName(host0, location.getPortNumberCluster0(), location.getUsernameCluster0(),
					deviceParms[EXTERNAL_PARAM_PASSWORD_CLUSTER_0], host1, location.getPortNumberCluster1(), location
							.getUsernameCluster1(), deviceParms[EXTERNAL_PARAM_PASSWORD_CLUSTER_1]);
		}
		// When no name is given and none can be read, the add fails as IWNH1005E for cluster 0's
		// host.
		if (essName == null)
		{
			return new ServerMappingResult("IWNH1005E", new String[] { host0 });
		}
		// The hardware layer builds and starts the client from internal parameters. The row and
		// the box mapping are written only when it answers IWNH1000I, so a failed start leaves
		// nothing in the database.
		ServerMappingResult result = hardwareLayer.addHardwareMapping(new ESSDeviceParameters(ESSHardwareLayer
				.buildInternalParameters(location, serverLocation, essName), true));
		if ("IWNH1000I".equals(result.getMsgKey()))
		{
			store(location);
			ServerMappingHelper.updateESSLocation(essName, serverLocation, null, null);
		}
		return result;
	}

	private ServerMappingResult addZOSMapping(String host, String boxName, String siteLocation)
	{
		// An empty or null host means the native z/OS connection. For example, host "" gives
		// "ZOS:NATIVE" and host "h1" gives "ZOS:UNIQUENAME:h1".
		String serverLocation = host == null || host.length() == 0 ? "ZOS:NATIVE" : "ZOS:UNIQUENAME:" + host;
		// An existing location is reused as stored, so the site location is set only on the first
		// add and the siteLocation argument is ignored afterwards.
		ServerLocationMapping location = ServerMappingHelper.getServerLocation(serverLocation);
		if (location == null)
		{
			location = new ServerLocationMapping(serverLocation);
			location.setServerType((short) SERVER_TYPE_INT_ESS_ZOS);
			location.setUniqueName(serverLocation);
			try
			{
				location.setSiteLocationID(findOrCreateSiteLocationID(siteLocation));
			}
			catch (CSMException ex)
			{
				return new ServerMappingResult(ex.getMsgKey(), ex.getInserts());
			}
			if (!store(location))
			{
				return new ServerMappingResult("IWNH1215E", new String[0]);
			}
		}
		// Without a box only the location is ensured, and success is reported with its name.
		if (boxName == null || boxName.length() == 0)
		{
			return new ServerMappingResult("IWNH1000I", new String[] { serverLocation });
		}
		ServerMappingResult result = hardwareLayer.addHardwareMapping(new ESSDeviceParameters(ESSHardwareLayer
				.buildInternalParameters(location, serverLocation, boxName), true));
		// The box mapping is recorded only after the hardware layer accepted the box.
		if ("IWNH1000I".equals(result.getMsgKey()))
		{
			ServerMappingHelper.updateESSLocation(boxName, serverLocation, null, null);
		}
		return result;
	}

	/**
	 * Changes the credentials of a connection, given in the parameters of its add, and starts its
	 * clients again with them; an HMC named by the GUI (the sixth parameter) takes the addresses
	 * given too.
	 */
	public ServerMappingResult updateHardwareMapping(String[] deviceParms)
	{
		// Arrays shorter than the HMC form are rejected before any lookup.
		if (deviceParms == null || deviceParms.length < NUMBER_MAPPING_ESS_ESSNI_PARAMETERS)
		{
			return new ServerMappingResult("IWNH1210E", new String[] { "deviceParms" });
		}
		// Arrays up to the HMC-with-device length are read as an HMC; longer arrays are read as a
		// direct connection named by its two cluster hosts.
		String serverLocation = deviceParms.length <= NUMBER_MAPPING_ESS_ESSNI_PARAMETERS_DEVICE ? buildHmcServerLocationString(
				deviceParms[EXTERNAL_PARAM_ESSNI_HMC_MAIN_ADDR], emptyToNull(deviceParms[EXTERNAL_PARAM_ESSNI_HMC_SECONDARY_ADDR]))
				: SERVER_TYPE_ESS_API + ":" + deviceParms[EXTERNAL_PARAM_SERVER_HOST_CLUSTER_0] + ":"
						+ deviceParms[EXTERNAL_PARAM_SERVER_HOST_CLUSTER_1];
		boolean named = deviceParms.length == NUMBER_MAPPING_ESS_ESSNI_PARAMETERS_DEVICE;
		String name = named ? deviceParms[EXTERNAL_PARAM_ESSNI_HMC_DEVICE_NAME] : serverLocation;
		// In the six-parameter form the location is found by the main address the GUI lists, which
		// may differ from the new addresses. Otherwise it is found by the new location string
		// itself.
		ServerLocationMapping location = named ? hmcLocation(name) : ServerMappingHelper.getServerLocation(serverLocation);
		if (location == null)
		{
			return new ServerMappingResult("IWNH1204E", new String[] { name });
		}
		if (location.getServerType() == SERVER_TYPE_INT_ESS_ESSNI)
		{
			String user = deviceParms[EXTERNAL_PARAM_ESSNI_HMC_USERNAME];
			String password = deviceParms[EXTERNAL_PARAM_ESSNI_HMC_PASSWORD];
			String oldLocation = location.getServerLocation();
			// A different location string, compared ignoring case, means the HMC addresses
			// changed, and the rows must be renamed before the sign-on is stored.
			if (!oldLocation.equalsIgnoreCase(serverLocation))
			{
				// the connection and the rows of its storage systems move to the new addresses, with
				// a user and password the HMC client takes
				if (user == null || user.length() == 0 || password == null || password.length() == 0
						|| !ServerMappingHelper.updateServerLocationName(oldLocation, serverLocation))
				{
					return new ServerMappingResult("IWNH1215E", new String[0]);
				}
				// Each box row keeps the suffix after the old connection part. For example,
				// connection "P:a" with row "P:a:S1" becomes "P:b" plus ":S1", giving "P:b:S1".
				for (ESSServerMapping box : ServerMappingHelper.getESSFromServerLocation(oldLocation))
				{
					ServerMappingHelper.updateEssMappingServerLocation(box.getServerLocation(), serverLocation
							+ box.getServerLocation().substring(oldLocation.length()));
				}
				// The old clients stop while keeping their information, then the ESSNI config of
				// the old hosts is removed.
				stopClients(oldLocation, false);
				ESSNIClient.removeEssniConfig(ESSNIClient.buildConnectionLocation(location.getHostnameCluster0(), location
						.getHostnameCluster1()));
				// The row is read again under its new name, and only then are the new hosts set on
				// it.
				location = ServerMappingHelper.getServerLocation(serverLocation);
				location.setUniqueName(serverLocation);
				location.setHostnameCluster0(deviceParms[EXTERNAL_PARAM_ESSNI_HMC_MAIN_ADDR]);
				location.setHostnameCluster1(emptyToNull(deviceParms[EXTERNAL_PARAM_ESSNI_HMC_SECONDARY_ADDR]));
			}
			else
			{
				// With unchanged addresses only the sign-on of the existing ESSNI config is
				// replaced.
				ESSNIClient.updateEssniConfig(ESSNIClient.buildConnectionLocation(location.getHostnameCluster0(), location
						.getHostnameCluster1()), user, password);
			}
			// Both the HMC sign-on and cluster 0's are updated, the same way addHmcMapping stores
			// them.
			location.setUsername(user);
			location.setPassword(encrypt(password));
			location.setUsernameCluster0(user);
			location.setPasswordCluster0(location.getPassword());
		}
		else
		{
			// Direct connections change only the user names and passwords of both clusters; hosts
			// and ports keep their stored values.
			location.setUsernameCluster0(deviceParms[EXTERNAL_PARAM_USERNAME_CLUSTER_0]);
			location.setPasswordCluster0(encrypt(deviceParms[EXTERNAL_PARAM_PASSWORD_CLUSTER_0]));
			location.setUsernameCluster1(deviceParms[EXTERNAL_PARAM_USERNAME_CLUSTER_1]);
			location.setPasswordCluster1(encrypt(deviceParms[EXTERNAL_PARAM_PASSWORD_CLUSTER_1]));
		}
		DBCmdHandler db = new DBCmdHandler();
		try
		{
			// The row is written before the clients restart, so the restarted clients read the new
			// credentials.
			if (!ServerMappingHelper.updateServerLocation(db, location))
			{
				return new ServerMappingResult("IWNH1215E", new String[0]);
			}
		}
		finally
		{
			closeQuietly(db);
		}
		// Clients are stopped under the new location string and started again from the updated
		// row.
		stopClients(serverLocation, false);
		hardwareLayer.startLocation(location);
		ServerMappingResult result = new ServerMappingResult("IWNH1000I", new String[] { serverLocation });
		result.setServerConfig(serverConfigs(location).get(0));
		return result;
	}

	/**
	 * Stops the clients of a location and of the boxes reached through it.
	 */
	private void stopClients(String serverLocation, boolean destroyClientInformation)
	{
		// Distinct hardware locations are gathered first, so a location shared by several clients
		// is removed only once.
		List<String> locations = new ArrayList<String>();
		for (HardwareClient client : hardwareLayer.getHardwareClientManager().getHardwareClientsForLocation(serverLocation))
		{
			if (!locations.contains(client.getHardwareLocation()))
			{
				locations.add(client.getHardwareLocation());
			}
		}
		for (String location : locations)
		{
			// The flag is true only when the connection is removed for good; renames and box
			// removals keep the client information.
			hardwareLayer.getHardwareClientManager().removeHardwareMapping(location, destroyClientInformation);
		}
	}

	/**
	 * @return the HMC location the GUI lists under the name, its main address, or null
	 */
	private static ServerLocationMapping hmcLocation(String name)
	{
		for (ServerLocationMapping location : ServerMappingHelper.getAllServerLocations())
		{
			// Only HMC rows can match, compared on the main address ignoring case; the first match
			// wins.
			if (location.getServerType() == SERVER_TYPE_INT_ESS_ESSNI && location.getHostnameCluster0().equalsIgnoreCase(name))
			{
				return location;
			}
		}
		return null;
	}

	private static String emptyToNull(String value)
	{
		// Whitespace-only counts as empty: "  " gives null, while " a " is returned unchanged.
		return value == null || value.trim().length() == 0 ? null : value;
	}

	public ServerMappingResult removeHardwareMapping(String serverLocation)
	{
		return removeHardwareMappingImpl(serverLocation);
	}

	@Override
	public ServerMappingResult refreshStorageSystemConfig(String boxName)
	{
		return refreshBoxConfig(boxName, false);
	}

	@Override
	public ServerMappingResult refreshStorageSystemConfigSynchronous(String boxName)
	{
		return refreshBoxConfig(boxName, true);
	}

	/**
	 * Stops the clients of the location and removes it, with the storage systems it reached, from
	 * the database; the boxes no other location reaches are marked as not alive.
	 */
	@Override
	protected ServerMappingResult removeHardwareMappingImpl(String serverLocation)
	{
		ServerLocationMapping location = ServerMappingHelper.getServerLocation(serverLocation);
		if (location == null)
		{
			return new ServerMappingResult("IWNH1204E", new String[] { serverLocation });
		}
		// The box rows are read before the location is deleted, since they can no longer be found
		// by location afterwards.
		List<ESSServerMapping> boxes = ServerMappingHelper.getESSFromServerLocation(serverLocation);
		// Clients are stopped with their information destroyed before any row is deleted.
		stopClients(serverLocation, true);
		if (location.getServerType() == SERVER_TYPE_INT_ESS_ESSNI)
		{
			ESSNIClient.removeEssniConfig(ESSNIClient.buildConnectionLocation(location.getHostnameCluster0(), location
					.getHostnameCluster1()));
		}
		// When the delete fails, IWNH1215E is returned and the clients stopped above stay stopped.
		if (!ServerMappingHelper.removeServerLocation(location.getServerLocation()))
		{
			return new ServerMappingResult("IWNH1215E", new String[0]);
		}
		for (ESSServerMapping box : boxes)
		{
			// A box is marked not alive only when no location of any kind still reaches it; a box
			// shared with another connection stays alive.
			if (ServerMappingHelper.getLocationFromESSName(box.getEssName()).isEmpty())
			{
				ECMgr.getInstance().updateLifeofSuperParentAndChildren(false, getBoxElementID(box.getEssName()));
			}
		}
		return new ServerMappingResult("IWNH1000I", new String[] { serverLocation });
	}

	/**
	 * @return the stored location of a client location: the location of a system behind an HMC
	 *         is the location of the HMC followed by the system
	 */
	private static ServerLocationMapping storedLocation(String serverLocation)
	{
		// Trailing ":"-separated parts are cut one at a time until a stored row matches. For
		// "A:B:C" it tries "A:B:C", then "A:B", then "A". When no colon is left past the first
		// character, the search ends and null is returned.
		String stored = serverLocation;
		ServerLocationMapping location = ServerMappingHelper.getServerLocation(stored);
		while (location == null && stored.lastIndexOf(':') > 0)
		{
			stored = stored.substring(0, stored.lastIndexOf(':'));
			location = ServerMappingHelper.getServerLocation(stored);
		}
		return location;
	}

	/**
	 * Removes the stored location of a client of the box, or only the box from it where it
	 * reaches other systems too.
	 */
	@Override
	protected ServerMappingResult removeStorageSystemFromLocation(String hardwareLocation, String boxName)
	{
		// An unknown location, or one reaching fewer than two boxes, is removed whole; otherwise
		// only this box is taken off it.
		ServerLocationMapping location = storedLocation(hardwareLocation);
		if (location == null || ServerMappingHelper.getESSFromServerLocation(location.getServerLocation()).size() < 2)
		{
			return removeHardwareMappingImpl(location == null ? hardwareLocation : location.getServerLocation());
		}
		return removeStorageSystemFromProxy(location.getServerLocation(), boxName);
	}

	@Override
	protected void storeSiteLocation(String serverLocation, int siteLocationID)
	{
		// The client's location is first mapped back to its stored row; an unknown location is
		// ignored without any error.
		ServerLocationMapping location = storedLocation(serverLocation);
		if (location != null)
		{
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
	}

	public ServerMappingResult removeZOSConnection(String serverLocation)
	{
		return removeHardwareMappingImpl(serverLocation);
	}

	/**
	 * Reaches a storage system through the z/OS connections too.
	 */
	public ServerMappingResult addStorageSystemToZOS(String storageSystem)
	{
		// the GUI names the candidate by its element ID, which ends with the box name
		storageSystem = storageSystem.substring(storageSystem.lastIndexOf(':') + 1);
		// This default is returned only when no z/OS location exists. Otherwise each z/OS location
		// is tried in turn and the result of the last one is returned.
		ServerMappingResult result = new ServerMappingResult("IWNH1204E", new String[] { "ZOS" });
		for (ServerLocationMapping location : ServerMappingHelper.getAllServerLocations())
		{
			if (location.getServerType() == SERVER_TYPE_INT_ESS_ZOS)
			{
				// A unique-name location passes its host back, so addZOSMapping rebuilds the same
				// location string; a native one passes null and lands on "ZOS:NATIVE".
				result = addZOSMapping(location.getServerLocation().startsWith("ZOS:UNIQUENAME:") ? location.getServerLocation()
						.substring("ZOS:UNIQUENAME:".length()) : null, storageSystem, null);
			}
		}
		return result;
	}

	/**
	 * Stops reaching a storage system through a connection.
	 */
	public ServerMappingResult removeStorageSystemFromProxy(String connectionName, String storageSystem)
	{
		// the GUI names the storage system by its element ID, which ends with the box name
		storageSystem = storageSystem.substring(storageSystem.lastIndexOf(':') + 1);
		ServerLocationMapping location = ServerMappingHelper.getServerLocation(connectionName);
		// An unknown connection and a box not mapped under it both give IWNH1204E naming the
		// connection.
		if (location == null || !ServerMappingHelper.removeESSLocation(storageSystem, connectionName))
		{
			return new ServerMappingResult("IWNH1204E", new String[] { connectionName });
		}
		// The connection's clients restart from the remaining rows, so the removed box gets no
		// client.
		stopClients(connectionName, false);
		hardwareLayer.startLocation(location);
		// The box is marked not alive only when no other location still reaches it.
		if (ServerMappingHelper.getLocationFromESSName(storageSystem).isEmpty())
		{
			ECMgr.getInstance().updateLifeofSuperParentAndChildren(false, getBoxElementID(storageSystem));
		}
		return new ServerMappingResult("IWNH1000I", new String[] { storageSystem, connectionName });
	}

	/**
	 * @return the storage systems the z/OS hosts discover that no z/OS connection reaches yet, one
	 *         result with its ZOSEssServerConfig each
	 */
	public ServerMappingResult getCandidateZOSStorageSystems()
	{
		List<String> candidates = new ArrayList<String>();
		List<ServerMappingResult> results = new ArrayList<ServerMappingResult>();
		for (IZOSConnectionMonitor host : ZOSConnectionManager.getAll())
		{
			// Disconnected hosts, failed discoveries and discoveries without headers are skipped;
			// discover(true) runs on each connected host in turn.
			ZOSDiscoveryResult discovery = host.isConnected() ? host.getZOSDiscoveryHelper().discover(true) : null;
			if (discovery == null || !discovery.isSuccessful() || discovery.getHeaders() == null)
			{
				continue;
			}
			for (ZOSFDSDHeader header : discovery.getHeaders())
			{
				for (ZOSStorageSystemElement element : header.getStorageSystemElements())
				{
					try
					{
						String essName = element.getESSName();
						boolean viaZOS = false;
						for (ESSServerMapping other : ServerMappingHelper.getLocationFromESSName(essName))
						{
							// A box already reached by any z/OS location is not a candidate,
							// whatever other connections reach it.
							viaZOS |= other.getServerLocation().startsWith(SERVER_TYPE_ESS_ZOS);
						}
						// A box seen by several hosts is listed only once.
						if (!viaZOS && !candidates.contains(essName))
						{
							candidates.add(essName);
							ServerMappingResult candidate = new ServerMappingResult("IWNH1000I", new String[] { essName });
							candidate.setServerConfig(new ZOSEssServerConfig(essName, essName, getBoxElementID(essName), element
									.getManufacturer(), null, ServerConfig.STATE_CONNECTED));
							results.add(candidate);
						}
					}
					catch (UnsupportedEncodingException ex)
					{
						// A name that cannot be decoded drops only that element; the other
						// elements are still read.
						HWLog.log.exception(this, "getCandidateZOSStorageSystems", ex);
					}
				}
			}
		}
		// The inserts list the candidate names, and each sub-result carries the config shown for
		// that candidate.
		ServerMappingResult result = new ServerMappingResult("IWNH1000I", candidates.toArray(new String[candidates.size()]));
		result.setTheResults(results.toArray(new ServerMappingResult[results.size()]));
		return result;
	}

	public ESSServerConfigResults queryHardwareMapping()
	{
		return queryHardwareMapping(false);
	}

	/**
	 * Lists the connections: each HMC with the storage systems behind it, and each direct or z/OS
	 * connection with its storage systems.
	 */
	public ESSServerConfigResults queryHardwareMapping(boolean showHaInfo)
	{
		List<ServerConfig> configs = new ArrayList<ServerConfig>();
		for (ServerLocationMapping location : ServerMappingHelper.getAllServerLocations())
		{
			// Each stored location adds its own configs, so the order follows
			// getAllServerLocations.
			configs.addAll(serverConfigs(location));
		}
		ESSServerConfigResults result = new ESSServerConfigResults("IWNH1000I", new String[0]);
		result.setServerConfig(configs.toArray(new ServerConfig[configs.size()]));
		return result;
	}

	/**
	 * @return the configuration of a connection: of an HMC one with the storage systems behind
	 *         it, else one per storage system
	 */
	private List<ServerConfig> serverConfigs(ServerLocationMapping location)
	{
		List<ServerConfig> configs = new ArrayList<ServerConfig>();
		List<ESSServerMapping> boxes = ServerMappingHelper.getESSFromServerLocation(location.getServerLocation());
		if (location.getServerType() == SERVER_TYPE_INT_ESS_ESSNI)
		{
			// One connection state per HMC address comes back from the ESSNI client.
			int[] states = ESSNIClient.queryConnectionStates(ESSNIClient.buildConnectionLocation(location.getHostnameCluster0(),
					location.getHostnameCluster1()));
			List<HmcEssServerConfig> essConfigs = new ArrayList<HmcEssServerConfig>();
			for (ESSServerMapping box : boxes)
			{
				int[] boxStates = states(box);
				essConfigs.add(new HmcEssServerConfig(box.getEssName(), box.getEssName(), getBoxElementID(box.getEssName()), box
						.getManufacturer(), findSiteLocationByBoxId(getBoxElementID(box.getEssName())), state(boxStates),
						boxStates[0], boxStates[1], true, box.isAddedToPST(), box.isExportableConfigKnown(), box
								.isExportableConfigSupported()));
			}
			// Without a secondary HMC only the first state counts toward the overall state, and
			// the secondary's state is -1 when one state came back. For example, {0,3} with a
			// secondary gives degraded, and {0} alone gives connected.
			configs.add(new HmcServerConfig(location.getUniqueName(), location.getHostnameCluster0(), null, "IBM", null,
					state(emptyToNull(location.getHostnameCluster1()) == null ? new int[] { states[0] } : states),
					location.getHostnameCluster0(), states[0], location.getHostnameCluster1(),
					states.length > 1 ? states[1] : -1, location.getUsername(), essConfigs
							.toArray(new HmcEssServerConfig[essConfigs.size()])));
			return configs;
		}
		if (location.getServerType() == SERVER_TYPE_INT_ESS_ZOS)
		{
			configs.add(zosServerConfig(location, boxes));
			return configs;
		}
		// Direct locations give one config per box, each with both clusters' host, port, user and
		// state.
		for (ESSServerMapping box : boxes)
		{
			int[] boxStates = states(box);
			configs.add(new ESSServerConfig(location.getUniqueName(), box.getEssName(), getBoxElementID(box.getEssName()), box
					.getManufacturer(), findSiteLocationByBoxId(getBoxElementID(box.getEssName())), state(boxStates), location
					.getHostnameCluster0(), location.getPortNumberCluster0(), location.getUsernameCluster0(), boxStates[0],
					location.getHostnameCluster1(), location.getPortNumberCluster1(), location.getUsernameCluster1(),
					boxStates[1]));
		}
		return configs;
	}

	/**
	 * @return the configuration of a z/OS host location (native, or "ZOS:UNIQUENAME:" and the ID of
	 *         its host connection) with the storage systems reached through it
	 */
	private ZOSServerConfig zosServerConfig(ServerLocationMapping location, List<ESSServerMapping> boxes)
	{
		List<ZOSEssServerConfig> essConfigs = new ArrayList<ZOSEssServerConfig>();
		for (ESSServerMapping box : boxes)
		{
			essConfigs.add(new ZOSEssServerConfig(box.getEssName(), box.getEssName(), getBoxElementID(box.getEssName()), box
					.getManufacturer(), findSiteLocationByBoxId(getBoxElementID(box.getEssName())), state(states(box))));
		}
		// A location that does not start with the z/OS IP header is the native one.
		boolean isNative = !location.getServerLocation().startsWith(ZOSID.ZOS_IP_HEADER);
		// The ID string is whatever follows the header and the one separator character after it.
		ZOSID zosid = isNative ? new ZOSID() : new ZOSID(location.getServerLocation().substring(ZOSID.ZOS_IP_HEADER.length() + 1));
		IZOSConnectionMonitor host = ZOSConnectionManager.findConnectionByID(zosid);
		// The host counts as connected only when a monitor exists for the ID and reports
		// connected. The connection number is -1 for native, else the ID's unique name read as an
		// int.
		return new ZOSServerConfig(location.getUniqueName(), location.getServerLocation(), null, "IBM", null, host != null
				&& host.isConnected() ? ServerConfig.STATE_CONNECTED : ServerConfig.STATE_DISCONNECTED, isNative ? -1 : Integer
				.parseInt(zosid.getUniqueName()), essConfigs.toArray(new ZOSEssServerConfig[essConfigs.size()]), null, null,
				isNative);
	}

	/**
	 * Lists the connections as the database and the running clients know them, without asking
	 * the hardware.
	 */
	public ESSServerConfigResults queryHardwareMappingLowImpact()
	{
		List<ServerConfig> configs = new ArrayList<ServerConfig>();
		for (ServerLocationMapping location : ServerMappingHelper.getAllServerLocations())
		{
			for (ESSServerMapping box : ServerMappingHelper.getESSFromServerLocation(location.getServerLocation()))
			{
				int[] boxStates = states(box);
				// Every box row becomes a flat ESSServerConfig whatever the type of its location,
				// and no site location is looked up; states still come from the running clients.
				configs.add(new ESSServerConfig(location.getUniqueName(), box.getEssName(), getBoxElementID(box.getEssName()), box
						.getManufacturer(), null, state(boxStates), location.getHostnameCluster0(), location.getPortNumberCluster0(),
						location.getUsernameCluster0(), boxStates[0], location.getHostnameCluster1(), location
								.getPortNumberCluster1(), location.getUsernameCluster1(), boxStates[1]));
			}
		}
		ESSServerConfigResults result = new ESSServerConfigResults("IWNH1000I", new String[0]);
		result.setServerConfig(configs.toArray(new ServerConfig[configs.size()]));
		return result;
	}

	/**
	 * @return the connection codes of both clusters of the box at the location of the row; -1
	 *         without a client
	 */
	private int[] states(ESSServerMapping box)
	{
		// Only clients of the row's own location count, matched on box name ignoring case; the
		// first match is used.
		for (HardwareClient client : hardwareLayer.getHardwareClientManager().getHardwareClientsForLocation(box.getServerLocation()))
		{
			if (client.getBoxName().equalsIgnoreCase(box.getEssName()))
			{
				int[] states = client.getConnectionStates();
				// A client reporting one state gets it for both clusters, so {0} becomes {0, 0}.
				return new int[] { states[0], states.length > 1 ? states[1] : states[0] };
			}
		}
		// No client gives -1 for both clusters, which state turns into disconnected.
		return new int[] { -1, -1 };
	}

	private static int state(int[] states)
	{
		// A code of 0 means connected. All zeros give connected, some zeros degraded, none
		// disconnected: {0,0} is connected, {0,-1} degraded, {-1,-1} disconnected. An empty array
		// is connected, since no element breaks "all".
		boolean any = false;
		boolean all = true;
		for (int state : states)
		{
			any |= state == 0;
			all &= state == 0;
		}
		return all ? ServerConfig.STATE_CONNECTED : any ? ServerConfig.STATE_DEGRADED : ServerConfig.STATE_DISCONNECTED;
	}

	// ------------------------------------------------------------------ box queries

	private ESSConfig getConfig(String essName)
	{
		// No client and a configuration query with a nonzero return code both give null, so
		// callers cannot tell the two apart.
		ESSHardwareClient client = getClient(essName);
		if (client == null)
		{
			return null;
		}
		ConfigQueryResult result = client.getEssConfiguration();
		return result.getReturnCode() == 0 ? result.getEssConfig() : null;
	}

	public ESSDetailsResult queryEssDetails(String essName)
	{
		ESSConfig config = getConfig(essName);
		if (config == null)
		{
			return new ESSDetailsResult("IWNH1204E", new String[] { essName });
		}
		ESSDetailsResult result = new ESSDetailsResult("IWNH1000I", new String[] { essName });
		// The details carry only the WWNN, as lower-case hex.
		result.setEssDetails(new ESSInformation(Long.toHexString(config.getMachineWWNN())));
		return result;
	}

	/**
	 * @return the world wide node name of the box, or -1 if it cannot be read
	 */
	public long findEssWwnn(String essName)
	{
		ESSConfig config = getConfig(essName);
		// -1 is the not-found value, so callers must test for it before using the number.
		return config == null ? -1 : config.getMachineWWNN();
	}

	private static int firstLss(ESSConfig config)
	{
		// Returns the number of the first LSS in the order getAllLssConfigs lists them, or -1 when
		// the box lists none.
		for (LSSConfig lss : config.getAllLssConfigs())
		{
			return lss.getLssNumber();
		}
		return -1;
	}

	/**
	 * Reads the feature codes of the box through its first LSS.
	 */
	public QueryFeatureCodeResult queryFeatureCodes(String essName)
	{
		ESSHardwareClient client = getClient(essName);
		ESSConfig config = getConfig(essName);
		// A box without a client, a configuration or any LSS gives IWNH1204E. The configuration is
		// read first because the query needs an LSS to go to.
		if (client == null || config == null || firstLss(config) < 0)
		{
			return new QueryFeatureCodeResult("IWNH1204E", new String[] { essName });
		}
		int lss = firstLss(config);
		try
		{
			// The query goes to the first LSS with that LSS's device type and address as the
			// client knows them.
			CCWReturn ccwReturn = client.sendQuery(new ReadFeatureCodes(new int[0], client.getLssDeviceType(lss), lss, client
					.getLssDeviceAddress(lss)));
			if (ccwReturn.getReturnCode() != 0 || !(ccwReturn instanceof ReadFeatureCodesQueryResult))
			{
				// A nonzero code, or an answer of another type, fails with the code in hex as the
				// second insert; for example, 255 becomes "ff".
				return new QueryFeatureCodeResult("IWNH1002E", new String[] { essName, Integer.toHexString(ccwReturn.getReturnCode()) });
			}
			QueryFeatureCodeResult result = new QueryFeatureCodeResult("IWNH1000I", new String[] { essName });
			result.setReadFeatureCodesQueryResult((ReadFeatureCodesQueryResult) ccwReturn);
			return result;
		}
		catch (CommandCreationException ex)
		{
			// A command that cannot be built is reported under IWNH1210E with the builder's
			// message.
			return new QueryFeatureCodeResult("IWNH1210E", new String[] { ex.getMessage() });
		}
	}

	public CmdResult setPortPairingCSV(String csv)
	{
		// The CSV goes straight to the shared port pairing reader, and its result is returned
		// unchanged.
		return PortPairingReader.getPortPairingReader().setFileData(csv);
	}

	// ------------------------------------------------------------------ paths

	public ESSPathStateResult queryAllPaths(String sourceBoxName)
	{
		ESSHardwareClient client = getClient(sourceBoxName);
		return client == null ? new ESSPathStateResult("IWNH1204E", new String[] { sourceBoxName }) : client.queryAllPaths();
	}

	public ESSPathStateResult queryAllPaths(String sourceBoxName, int sourceLSS)
	{
		ESSPathStateResult all = queryAllPaths(sourceBoxName);
		// A result without paths, such as the no-client answer, is returned unfiltered with its
		// own key.
		if (all.getThePaths() == null)
		{
			return all;
		}
		List<ESSPathIdentification> paths = new ArrayList<ESSPathIdentification>();
		for (ESSPathIdentification path : all.getThePaths())
		{
			// Only paths leaving the given source LSS are kept; key and inserts are copied from
			// the full query.
			if (path.getSourceLSS() == sourceLSS)
			{
				paths.add(path);
			}
		}
		ESSPathStateResult result = new ESSPathStateResult(all.getMsgKey(), all.getInserts());
		result.setThePaths(paths.toArray(new ESSPathIdentification[paths.size()]));
		return result;
	}

	public ESSPathStateResult queryPathState(ESSPathIdentification thePath)
	{
		ESSHardwareClient client = getClient(thePath.getSourceBoxName());
		return client == null ? new ESSPathStateResult("IWNH1204E", new String[] { thePath.getSourceBoxName() }) : client
				.queryPathState(thePath);
	}

	public CommandResult pathCommand(PathFlags flags, ESSPathIdentification thePath)
	{
		ESSHardwareClient client = getClient(thePath.getSourceBoxName());
		// Path commands always go to the client of the path's source box.
		return client == null ? noClient(thePath.getSourceBoxName()) : client.pathCommand(flags, thePath);
	}

	public QueryCandidatePathsResult queryCandidatePaths(int pathType, String sourceBoxName, int sourceLSS, int sourceSSID,
			String sourceWWNN, String targetBoxName, int targetLSS, int targetSSID, String targetWWNN)
	{
		ESSHardwareClient client = getClient(sourceBoxName);
		return client == null ? new QueryCandidatePathsResult("IWNH1204E", new String[] { sourceBoxName }) : client
				.queryCandidatePaths(pathType, sourceBoxName, sourceLSS, sourceSSID, sourceWWNN, targetBoxName, targetLSS,
						targetSSID, targetWWNN);
	}

	// ------------------------------------------------------------------ copy commands

	public CommandResult fcCommand(FCFlags flags, String boxName, int sourceLSS, int[] sourceCCAs, int targetLSS, int[] targetCCAs)
	{
		ESSHardwareClient client = getClient(boxName);
		// Flash copy stays within one box, so source and target volumes both go to that box's
		// client.
		return client == null ? noClient(boxName) : client.fcCommand(flags, boxName, sourceLSS, sourceCCAs, targetLSS, targetCCAs);
	}

	public RelationshipResult queryFCRelationships(String boxName, int sourceLSS, int[] sourceCCAs, int targetLSS, int[] targetCCAs,
			boolean isFRR)
	{
		ESSHardwareClient client = getClient(boxName);
		return client == null ? new RelationshipResult("IWNH1204E", new String[] { boxName }) : client.queryFCRelationships(
				boxName, sourceLSS, sourceCCAs, targetLSS, targetCCAs, isFRR);
	}

	public RelationshipResult queryFCRelationships(String boxName, int sourceLSS, int[] sourceCCAs, int targetLSS, int[] targetCCAs)
	{
		// The short form is the same query with isFRR false.
		return queryFCRelationships(boxName, sourceLSS, sourceCCAs, targetLSS, targetCCAs, false);
	}

	/**
	 * Queries the flash copy pairs of the volumes, pair by pair.
	 */
	public RelationshipResult queryFCRelationships(String boxName, ESSVolumeIdentification[] sourceVolumes,
			ESSVolumeIdentification[] targetVolumes)
	{
		// Each source volume pairs with the target at the same index, so targetVolumes must be at
		// least as long as sourceVolumes. Each pair is queried alone, with one CCA on each side.
		RelationshipResult[] results = new RelationshipResult[sourceVolumes.length];
		for (int i = 0; i < sourceVolumes.length; i++)
		{
			results[i] = queryFCRelationships(boxName, sourceVolumes[i].getLss(), new int[] { sourceVolumes[i].getVolumeID() },
					targetVolumes[i].getLss(), new int[] { targetVolumes[i].getVolumeID() }, false);
		}
		return merge(results);
	}

	/**
	 * Joins the one-pair results of several queries into one result in the same order.
	 */
	private static RelationshipResult merge(RelationshipResult[] results)
	{
		// The merged result starts as success with no inserts and turns into IWNH1001E on the
		// first failed part.
		RelationshipResult merged = new RelationshipResult("IWNH1000I", new String[0]);
		List<com.ibm.csm.common.hw.base.Relationship<?, ?>> relationships = new ArrayList<com.ibm.csm.common.hw.base.Relationship<?, ?>>();
		List<RelationshipResult> each = new ArrayList<RelationshipResult>();
		for (int i = 0; i < results.length; i++)
		{
			// A result with sub-results is judged by its first one, otherwise by itself; any key
			// other than IWNH1000I makes the merged key IWNH1001E.
			boolean single = results[i].getTheResults() != null && results[i].getTheResults().length > 0;
			RelationshipResult one = single ? results[i].getTheResults()[0] : results[i];
			if (!"IWNH1000I".equals(one.getMsgKey()))
			{
				merged.setMsgKey("IWNH1001E");
			}
			// a box with no client, or a query that failed, answers no relationship: it is left out
			if (results[i].getTheRelationships() != null && results[i].getTheRelationships().length > 0
					&& results[i].getTheRelationships()[0] != null)
			{
				// Kept results and relationships stay parallel, but positions shift when one is
				// dropped. With three inputs where the second has no relationship, the merged
				// arrays hold inputs 0 and 2 at positions 0 and 1.
				each.add(one);
				relationships.add(results[i].getTheRelationships()[0]);
			}
		}
		merged.setTheResults(each.toArray(new RelationshipResult[each.size()]));
		merged.setTheRelationships(relationships.toArray(new com.ibm.csm.common.hw.base.Relationship<?, ?>[relationships.size()]));
		return merged;
	}

	public CommandResult pprcCommand(PPRCFlags flags, String sourceBox, int sourceLSS, int sourceSSID, int[] sourceCCAs,
			String targetBox, int targetLSS, int targetSSID, int[] targetCCAs)
	{
		// PPRC commands go to the client of the source box only.
		ESSHardwareClient client = getClient(sourceBox);
		return client == null ? noClient(sourceBox) : client.pprcCommand(flags, sourceBox, sourceLSS, sourceSSID, sourceCCAs,
				targetBox, targetLSS, targetSSID, targetCCAs);
	}

	public RelationshipResult queryPPRCRelationships(String sourceBox, int sourceLSS, int sourceSSID, int[] sourceCCAs,
			String targetBox, int targetLSS, int targetSSID, int[] targetCCAs)
	{
		ESSHardwareClient client = getClient(sourceBox);
		return client == null ? new RelationshipResult("IWNH1204E", new String[] { sourceBox }) : client.queryPPRCRelationships(
				sourceBox, sourceLSS, sourceSSID, sourceCCAs, targetBox, targetLSS, targetSSID, targetCCAs);
	}

	/**
	 * Queries the pairs at the source box, or at the target box when issueToSource is false. With
	 * allowUndefined a pair that does not exist is no failure.
	 */
	public RelationshipResult queryPPRCRelationships(boolean issueToSource, String sourceBox, int sourceLSS, int sourceSSID,
			int[] sourceCCAs, String targetBox, int targetLSS, int targetSSID, int[] targetCCAs, boolean allowUndefined)
	{
		// The box asked is the source or the target, by issueToSource, and the no-client result
		// names that same box.
		ESSHardwareClient client = getClient(issueToSource ? sourceBox : targetBox);
		RelationshipResult result = client == null ? new RelationshipResult("IWNH1204E", new String[] { issueToSource ? sourceBox
				: targetBox }) : client.queryPPRCRelationships(issueToSource, sourceBox, sourceLSS, sourceSSID, sourceCCAs, targetBox,
				targetLSS, targetSSID, targetCCAs);
		// Unless undefined pairs are allowed, any null relationship in the answer turns the key
		// into IWNH1001E, while the relationships themselves stay as answered.
		if (!allowUndefined && result.getTheRelationships() != null)
		{
			for (int i = 0; i < result.getTheRelationships().length; i++)
			{
				if (result.getTheRelationships()[i] == null)
				{
					result.setMsgKey("IWNH1001E");
				}
			}
		}
		return result;
	}

	public RelationshipResult queryPPRCRelationships(String sourceBoxName, ESSVolumeIdentification[] sourceVolumes,
			ESSVolumeIdentification[] targetVolumes)
	{
		// The short form allows undefined pairs, so a missing pair does not fail the query.
		return queryPPRCRelationships(sourceBoxName, sourceVolumes, targetVolumes, true);
	}

	public RelationshipResult queryPPRCRelationships(String sourceBoxName, ESSVolumeIdentification[] sourceVolumes,
			ESSVolumeIdentification[] targetVolumes, boolean allowUndefined)
	{
		RelationshipResult[] results = new RelationshipResult[sourceVolumes.length];
		for (int i = 0; i < sourceVolumes.length; i++)
		{
			// Each pair is asked at the source box, one volume per side. The target box comes from
			// each target volume, so the pairs may span several target boxes.
			results[i] = queryPPRCRelationships(true, sourceBoxName, sourceVolumes[i].getLss(), sourceVolumes[i].getSsid(),
					new int[] { sourceVolumes[i].getVolumeID() }, targetVolumes[i].getBoxName(), targetVolumes[i].getLss(),
					targetVolumes[i].getSsid(), new int[] { targetVolumes[i].getVolumeID() }, allowUndefined);
		}
		return merge(results);
	}

	public CommandResult setCharacteristicCommand(PPRCSetCharacteristicsFlags flags, String sourceBox, int sourceLSS,
			int[] sourceCCAs, String targetBox, int targetLSS, int[] targetCCAs)
	{
		ESSHardwareClient client = getClient(sourceBox);
		return client == null ? noClient(sourceBox) : client.setCharacteristicCommand(flags, sourceBox, sourceLSS, sourceCCAs,
				targetBox, targetLSS, targetCCAs);
	}

	public CommandResult freezeThawCommand(FreezeThawFlags flags, String sourceBox, int sourceLSS, int sourceSSID,
			String targetBox, int targetLSS, int targetSSID)
	{
		ESSHardwareClient client = getClient(sourceBox);
		// Freeze and thaw go to the client of the source box, which receives both ends of the
		// pair.
		return client == null ? noClient(sourceBox) : client.freezeThawCommand(flags, sourceBox, sourceLSS, sourceSSID, targetBox,
				targetLSS, targetSSID);
	}

	public CommandResult startFreezeHeartbeat(FreezeThawFlags flags, String sessionName, String sourceBox, int sourceLSS,
			int sourceSSID, String targetBox, int targetLSS, int targetSSID)
	{
		ESSHardwareClient client = getClient(sourceBox);
		// The heartbeat is started through the source box's client under the session name;
		// stopFreezeHeartbeat uses the same box and name to stop it.
		return client == null ? noClient(sourceBox) : client.startFreezeHeartbeat(flags, sessionName, sourceBox, sourceLSS,
				sourceSSID, targetBox, targetLSS, targetSSID);
	}

	public CommandResult stopFreezeHeartbeat(String sessionName, String sourceBox, int sourceLSS, String targetBox, int targetLSS)
	{
		ESSHardwareClient client = getClient(sourceBox);
		return client == null ? noClient(sourceBox) : client.stopFreezeHeartbeat(sessionName, sourceBox, sourceLSS, targetBox,
				targetLSS);
	}

	// ------------------------------------------------------------------ Global Mirror sessions

	/**
	 * @return the options of the flags with the CCW options that carry out their command
	 */
	private static int[] options(CopyTypeFlags flags, int... commandOptions)
	{
		// The command options are added to a new flags object built from the caller's command and
		// options, and that object's full option list is returned.
		CopyTypeFlags ccwFlags = new CopyTypeFlags(flags.getCommand(), flags.getAllOptionsArray());
		for (int option : commandOptions)
		{
			ccwFlags.addOption(option);
		}
		return ccwFlags.getAllOptionsArray();
	}

	/**
	 * Opens or closes (by the command of the flags) the Global Mirror session on an LSS.
	 */
	public CommandResult manageSession(ManageSessionFlags flags, int sessionNumber, String boxName, int lss, int ssid)
	{
		ESSHardwareClient client = getClient(boxName);
		if (client == null)
		{
			return noClient(boxName);
		}
		// Command 1 adds option 1, and any other command sends the flags' options alone. The LSS
		// device type and address come from the client, and the flags' text labels the command.
		try
		{
			// option 1 closes the session
			return client.sendCommand(new ManagePPRCSession(options(flags, flags.getCommand() == 1 ? new int[] { 1 } : new int[0]),
					boxName, lss, client.getLssDeviceType(lss), sessionNumber, client.getLssDeviceAddress(lss)), flags.toString());
		}
		catch (CommandCreationException ex)
		{
			// Build failures come back as IWNH1210E with the builder's message, the same as in the
			// other session commands.
			return new CommandResult("IWNH1210E", new String[] { ex.getMessage() });
		}
	}

	/**
	 * Adds or removes (by the command of the flags) volumes of an LSS to or from the Global Mirror
	 * session.
	 */
	public CommandResult manageSessionMember(ManageSessionMemberFlags flags, int sessionNumber, String sourceBox, int sourceLSS,
			int sourceSSID, int[] sourceCCAs, String targetBox, int targetLSS, int[] targetCCAs)
	{
		ESSHardwareClient client = getClient(sourceBox);
		if (client == null)
		{
			return noClient(sourceBox);
		}
		// As in manageSession, command 1 adds option 1; the device type and address are those of
		// the source LSS.
		try
		{
			// option 1 removes the members
			return client.sendCommand(new ManagePPRCSessionMembers(options(flags, flags.getCommand() == 1 ? new int[] { 1 }
					: new int[0]), sourceBox, sourceLSS, client
					.getLssDeviceType(sourceLSS), sessionNumber, sourceCCAs, client.getLssDeviceAddress(sourceLSS), targetBox, targetLSS,
					targetCCAs), flags.toString());
		}
		catch (CommandCreationException ex)
		{
			return new CommandResult("IWNH1210E", new String[] { ex.getMessage() });
		}
	}

	/**
	 * Starts or resumes the Global Mirror session at its master LSS; the subordinates are the
	 * targets of the control paths.
	 */
	public CommandResult startResumeGlobalMirror(SessionFlags flags, int sessionNumber, String masterBox, int masterLSS,
			int masterSSID, AsyncPPRCControlPaths controlPaths)
	{
		ESSHardwareClient client = getClient(masterBox);
		if (client == null)
		{
			return noClient(masterBox);
		}
		try
		{
			// Without control paths the session is started with no subordinates.
			ESSPathIdentification[] paths = controlPaths == null ? new ESSPathIdentification[0] : controlPaths
					.getAllControlPathsAsPaths();
			// The four arrays are parallel, one entry per control path: the master SSID repeated,
			// then that path's target box, LSS and SSID. For example, two paths give masterSSIDs
			// {m, m}.
			String[] slaveBoxes = new String[paths.length];
			int[] slaveLSSs = new int[paths.length];
			int[] slaveSSIDs = new int[paths.length];
			int[] masterSSIDs = new int[paths.length];
			for (int i = 0; i < paths.length; i++)
			{
				masterSSIDs[i] = masterSSID;
				slaveBoxes[i] = paths[i].getTargetBoxName();
				slaveLSSs[i] = paths[i].getTargetLSS();
				slaveSSIDs[i] = paths[i].getTargetSSID();
			}
			// Only the master LSS's device address is passed; the subordinates are named by box,
			// LSS and SSID alone.
			return client.sendCommand(new StartResumeAXDC(flags.getAllOptionsArray(), masterBox, masterLSS, masterSSIDs,
					slaveBoxes, slaveLSSs, slaveSSIDs, sessionNumber, 0, 0, 0, client.getLssDeviceAddress(masterLSS)), flags.toString());
		}
		catch (CommandCreationException ex)
		{
			return new CommandResult("IWNH1210E", new String[] { ex.getMessage() });
		}
		catch (com.ibm.csm.common.hw.base.PathBuildException ex)
		{
			// Control paths that cannot be turned into paths are reported like a command that
			// cannot be built.
			return new CommandResult("IWNH1210E", new String[] { ex.getMessage() });
		}
	}

	/**
	 * Pauses (command 3, with consistency 5) or ends (command 4) the Global Mirror session at its
	 * master LSS; the options of the flags are passed on.
	 */
	public CommandResult pauseTerminateGlobalMirror(SessionFlags flags, int sessionNumber, String masterBox, int masterLSS,
			int masterSSID)
	{
		ESSHardwareClient client = getClient(masterBox);
		if (client == null)
		{
			return noClient(masterBox);
		}
		try
		{
			// Command 4 adds the terminate option, command 5 the pause and pause-with-consistency
			// options, and any other command the pause option alone.
			int[] options = flags.getCommand() == 4 ? options(flags, PauseTerminateAXDCOptions.COMMAND_TERMINATE_SESSION)
					: flags.getCommand() == 5 ? options(flags, PauseTerminateAXDCOptions.COMMAND_PAUSE_SESSION,
							PauseTerminateAXDCOptions.OPTION_PAUSE_WITH_CONSISTENCY) : options(flags,
							PauseTerminateAXDCOptions.COMMAND_PAUSE_SESSION);
			// No subordinate arrays are sent; the command names only the master LSS and the
			// session.
			return client.sendCommand(new PauseTerminateAXDC(options, masterBox, masterLSS, new int[0],
					new String[0], new int[0], new int[0], sessionNumber, client.getLssDeviceAddress(masterLSS)), flags.toString());
		}
		catch (CommandCreationException ex)
		{
			return new CommandResult("IWNH1210E", new String[] { ex.getMessage() });
		}
	}

	/**
	 * Reads the state of the Global Mirror session at its master LSS.
	 */
	public QueryAsyncPPRCStatusResult queryAsyncPPRCStatus(int sessionNumber, String masterBox, int masterLSS, int masterSSID)
	{
		ESSHardwareClient client = getClient(masterBox);
		if (client == null)
		{
			return new QueryAsyncPPRCStatusResult("IWNH1204E", new String[] { masterBox });
		}
		try
		{
			// The status is asked at the master LSS for the given session number, with no extra
			// options.
			CCWReturn ccwReturn = client.sendQuery(new AsyncPPRCStatus(new int[0], client.getLssDeviceType(masterLSS), masterLSS, client
					.getLssDeviceAddress(masterLSS), sessionNumber));
			// A nonzero code, or an answer of another type, fails with the code in hex as the
			// second insert.
			if (ccwReturn.getReturnCode() != 0 || !(ccwReturn instanceof AsyncPPRCStatusResult))
			{
				return new QueryAsyncPPRCStatusResult("IWNH1002E", new String[] { masterBox, Integer.toHexString(ccwReturn.getReturnCode()) });
			}
			AsyncPPRCStatusResult status = (AsyncPPRCStatusResult) ccwReturn;
			QueryAsyncPPRCStatusResult result = new QueryAsyncPPRCStatusResult("IWNH1000I", new String[] { masterBox });
			byte[] data = status.getResponseData();
			result.setByteArrayReturnInfo(data);
			// When the box could not retrieve the data, a master entry for the session with the
			// not-accessible flag is added first; any parsed entries follow it.
			if (status.errorRetrievingData())
			{
				result.addMasterInformation(new QueryAsyncPPRCStatusResult.AsyncMasterInformation(sessionNumber, 0, true));
			}
			// after the 4 byte header one entry per master: session, state, LSS, flags (bit 0: data
			// not accessible), interval, coordination and drain times (2 bytes each), groups formed
			// (4 bytes), subordinates (2 bytes), time of the last group formed (4 bytes, seconds)
			int count = status.getNumberSessions() & 0xFF;
			// The session count is read as unsigned. ByteBuffer reads big-endian by default, so
			// bytes 0x01 0x2C at an interval offset give 300.
			ByteBuffer entry = ByteBuffer.wrap(data);
			// Entries start at offset 4 and lie 20 bytes apart. Parsing stops at the count or when
			// the next entry would pass the end: count 3 with 44 bytes reads entries at 4 and 24,
			// since a third at 44 would need 64 bytes.
			for (int i = 0, o = 4; i < count && o + ASYNC_MASTER_ENTRY_SIZE <= data.length; i++, o += ASYNC_MASTER_ENTRY_SIZE)
			{
				// Within an entry: session at 0, state at 1, flags at 3 (0x80), interval at 4,
				// coordination at 6, drain at 8, groups formed at 10, last group time at 16. The
				// time is widened to unsigned, so 0xFFFFFFFF gives 4294967295, not -1.
				result.addMasterInformation(new QueryAsyncPPRCStatusResult.AsyncMasterInformation(data[o] & 0xFF, data[o + 1] & 0xFF,
						(data[o + 3] & 0x80) != 0, entry.getShort(o + 4) & 0xFFFF, entry.getShort(o + 6) & 0xFFFF,
						entry.getShort(o + 8) & 0xFFFF, entry.getInt(o + 10), entry.getInt(o + 16) & 0xFFFFFFFFL));
			}
			return result;
		}
		catch (CommandCreationException ex)
		{
			return new QueryAsyncPPRCStatusResult("IWNH1210E", new String[] { ex.getMessage() });
		}
	}

	/**
	 * Reads the Global Mirror sessions and their devices of an LSS.
	 */
	public QueryXDCSessionsAndDevicesResult queryXDCSessionsAndDevices(SessionFlags flags, int sessionNumber, String boxName,
			int lss, int ssid)
	{
		ESSHardwareClient client = getClient(boxName);
		if (client == null)
		{
			return new QueryXDCSessionsAndDevicesResult("IWNH1204E", new String[] { boxName });
		}
		try
		{
			// The flags' options are sent unchanged to the LSS, with its device type and address
			// from the client.
			CCWReturn ccwReturn = client.sendQuery(new XDCSessionsAndDevices(flags.getAllOptionsArray(), client.getLssDeviceType(lss),
					lss, client.getLssDeviceAddress(lss)));
			if (ccwReturn.getReturnCode() != 0 || !(ccwReturn instanceof XDCSessionsAndDevicesResult))
			{
				QueryXDCSessionsAndDevicesResult failed = new QueryXDCSessionsAndDevicesResult("IWNH1002E", new String[] { boxName,
						Integer.toHexString(ccwReturn.getReturnCode()) });
				// A failed query is also marked as data not accessible, so callers reading the
				// sessions see them as unavailable.
				failed.setDataNotAccessible(true);
				return failed;
			}
			// The session count is unsigned and is also returned as the second insert.
			int count = ((XDCSessionsAndDevicesResult) ccwReturn).getNumberSessions() & 0xFF;
			QueryXDCSessionsAndDevicesResult result = new QueryXDCSessionsAndDevicesResult("IWNH1000I", new String[] { boxName,
					Integer.toString(count) });
			result.setByteArrayReturnInfo(ccwReturn.getResponseData());
			// A session number of -1 keeps every session the LSS reports.
			result.setTheSessions(sessions(ccwReturn.getResponseData(), count, sessionNumber));
			return result;
		}
		catch (CommandCreationException ex)
		{
			return new QueryXDCSessionsAndDevicesResult("IWNH1210E", new String[] { ex.getMessage() });
		}
	}

	/**
	 * Reads the sessions of the sessions and devices answer: after the 4 byte header per session
	 * its number, state and member count (2 bytes), then per member its LSS, volume, the states of
	 * the pairs it is primary and secondary of, and flags (0x80 join pending, 0x40 remove pending).
	 * 
	 * @param sessionNumber the session to keep, or -1 for all
	 */
	private static SessionInformation[] sessions(byte[] data, int count, int sessionNumber)
	{
		List<SessionInformation> sessions = new ArrayList<SessionInformation>();
		// Parsing starts right after the 4 byte header.
		int o = 4;
		// Each session needs a full 4 byte head; the loop ends at the count or when the data runs
		// out.
		for (int i = 0; i < count && o + 4 <= data.length; i++)
		{
			int id = data[o] & 0xFF;
			int state = data[o + 1] & 0xFF;
			// The member count is a big-endian 2 byte number, so bytes 0x01 0x02 give 258.
			VolumeMemberInformation[] members = new VolumeMemberInformation[(data[o + 2] & 0xFF) << 8 | data[o + 3] & 0xFF];
			o += 4;
			// Each member takes 5 bytes. A member that would pass the end stops the loop and
			// leaves the rest of the array null.
			for (int m = 0; m < members.length && o + 5 <= data.length; m++, o += 5)
			{
				members[m] = new VolumeMemberInformation(data[o] & 0xFF, data[o + 1] & 0xFF, data[o + 2] & 0xFF, data[o + 3] & 0xFF,
						(data[o + 4] & 0x80) != 0, (data[o + 4] & 0x40) != 0, null);
			}
			// Sessions are parsed even when filtered out, so the offset reaches the head of the
			// next session.
			if (sessionNumber < 0 || id == sessionNumber)
			{
				sessions.add(new SessionInformation(id, state, members));
			}
		}
		return sessions.toArray(new SessionInformation[sessions.size()]);
	}

	/**
	 * Reads the Global Mirror sessions of several LSSs: one result per LSS, in their order, and
	 * the sessions of all LSSs joined.
	 */
	public QueryXDCSessionsAndDevicesResult queryXDCSessionsAndDevices(SessionFlags flags, String boxName, int[] lssNumbers,
			int[] ssids)
	{
		List<SessionInformation> sessions = new ArrayList<SessionInformation>();
		QueryXDCSessionsAndDevicesResult[] each = new QueryXDCSessionsAndDevicesResult[lssNumbers.length];
		QueryXDCSessionsAndDevicesResult result = new QueryXDCSessionsAndDevicesResult("IWNH1000I", new String[] { boxName });
		for (int i = 0; i < lssNumbers.length; i++)
		{
			// Each LSS is asked for all its sessions (-1). ssids is indexed alongside lssNumbers,
			// so it must be at least as long.
			each[i] = queryXDCSessionsAndDevices(flags, -1, boxName, lssNumbers[i], ssids[i]);
			// A failed LSS marks the whole result IWNH1001E and adds no sessions, but its own
			// result still sits at its index in the results.
			if (!"IWNH1000I".equals(each[i].getMsgKey()))
			{
				result.setMsgKey("IWNH1001E");
				continue;
			}
			for (SessionInformation session : each[i].getTheSessions())
			{
				sessions.add(session);
			}
		}
		result.setTheResults(each);
		result.setTheSessions(sessions.toArray(new SessionInformation[sessions.size()]));
		return result;
	}

	/**
	 * Removes the soft fence of the volumes of an LSS.
	 */
	public CmdResult resetSoftFence(String boxName, int lss, int[] ccas)
	{
		ESSHardwareClient client = getClient(boxName);
		if (client == null)
		{
			return noClient(boxName);
		}
		// The client's LSS device type is converted by LSSConfig.getCcwLssDeviceType before the
		// command is built, and the command is sent with the label "resetSoftFence".
		return client.sendCommand(new ResetSoftFenceCCW(lss, ccas, LSSConfig.getCcwLssDeviceType(client.getLssDeviceType(lss))),
				"resetSoftFence");
	}
}
