/*
 * Turns the stored ESS/DS8000 locations into running hardware clients. Startup creates the data
 * exposure monitor and starts each stored location; an HMC location first registers its
 * connection, and every location then adds one hardware mapping per storage system, built from
 * indexed internal parameters. The nested client manager reads those parameters back by index and
 * builds an ESSHardwareClient or a ZOSHardwareClient according to the server type. Stored
 * passwords are decrypted only just before use, and the path query merges the answers of every
 * client into one result with a failure report.
 */
package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.hw.base.GenericPathIdentification;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.server.RBPK;
import com.ibm.csm.server.hw.ClientStartupException;
import com.ibm.csm.server.hw.DeviceParameters;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.HardwareClientManager;
import com.ibm.csm.server.hw.HardwareLayer;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCreator;
import com.ibm.csm.server.hw.ess.ccw.ESSHardwareClient;
import com.ibm.csm.server.hw.ess.ccw.ZOSHardwareClient;
import com.ibm.csm.server.hw.ess.db.ESSServerMapping;
import com.ibm.csm.server.hw.ess.db.ServerLocationMapping;
import com.ibm.csm.server.hw.ess.db.ServerMappingHelper;
import com.ibm.csm.server.log.HWLog;
import com.ibm.ess.api.client.essni.ESSNIClient;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.schryption.Schryption;
import com.ibm.schryption.SchryptionException;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The hardware layer of the ESS/DS8000 family. It starts the clients of the stored connections:
 * the storage systems behind each HMC (ESSNI), the directly connected systems (API) and the
 * systems a z/OS host reaches (ZOS). The clients are started from the internal mapping parameters
 * of IESSHardwareLayer.
 */
public class ESSHardwareLayer extends HardwareLayer implements IESSHardwareLayer
{
	private static final long serialVersionUID = 1L;

	/**
	 * Created on startup and stopped on shutdown; it stays null until the layer has started.
	 */
	private ESSDataExposureMonitor essDataExposureMonitor;

	public ESSHardwareLayer()
	{
		super(new ESSHardwareClientManager());
	}

	@Override
	public String getHardwareLayerDeviceType()
	{
		return ESSECConstants.deviceTypeConstant();
	}

	@Override
	public String getBoxElementID(String boxName)
	{
		return ESSElementCreator.getEssElementID(boxName);
	}

	/**
	 * Decrypts a password stored with the connections.
	 */
	public static String decryptPassword(Schryption sch, String encryptedPassword) throws SchryptionException
	{
		return sch.decrypt(encryptedPassword);
	}

	/**
	 * @return the password in clear, or the stored text when it cannot be decrypted
	 */
	static String decrypt(String encryptedPassword)
	{
		// null passes through. A failed decryption is logged and the stored text is returned
		// unchanged, and the client then receives that text as its password.
		if (encryptedPassword == null)
		{
			return null;
		}
		try
		{
			return decryptPassword(new Schryption(RBPK.rbpkStr), encryptedPassword);
		}
		catch (SchryptionException ex)
		{
			HWLog.log.exception("ESSHardwareLayer", "decrypt(String)", ex);
			return encryptedPassword;
		}
	}

	@Override
	protected void startHardwareLayerImpl()
	{
		// The monitor is scheduled before any location starts, so it runs even when no location
		// starts.
		essDataExposureMonitor = new ESSDataExposureMonitor();
		for (ServerLocationMapping location : ServerMappingHelper.getAllServerLocations())
		{
			startLocation(location);
		}
	}

	@Override
	protected void specificShutdown()
	{
		if (essDataExposureMonitor != null)
			essDataExposureMonitor.stopMonitoring();
	}

	/**
	 * Starts the clients of a stored location: for an HMC the HMC connection first, then a client
	 * per storage system behind it.
	 */
	void startLocation(ServerLocationMapping location)
	{
		final String METHOD = "startLocation(ServerLocationMapping)";
		// Only HMC locations register a connection with the ESSNI client. A dual configuration is
		// used when a second cluster host is stored, and a single one otherwise.
		if (location.getServerType() == SERVER_TYPE_INT_ESS_ESSNI)
		{
			try
			{
				String password = decrypt(location.getPassword());
				if (location.getHostnameCluster1() == null)
				{
					ESSNIClient.addEssniSingleConfig(location.getHostnameCluster0(), location.getUsername(), password,
							ESSNIClient.POLICY_ADD_CONNECTION_ON_HOST_ERROR);
				}
				else
				{
					ESSNIClient.addEssniDualConfig(location.getHostnameCluster0(), location.getHostnameCluster1(), location
							.getUsername(), password, ESSNIClient.POLICY_ADD_CONNECTION_ON_HOST_ERROR);
				}
			}
			catch (UnknownHostException ex)
			{
				// An unknown host skips the whole location, so none of its storage systems gets a
				// client.
				HWLog.log.exception(this, METHOD, ex);
				return;
			}
		}
		// One hardware mapping is added for every storage system stored under the location.
		for (ESSServerMapping ess : ServerMappingHelper.getESSFromServerLocation(location.getServerLocation()))
		{
			addHardwareMapping(new ESSDeviceParameters(buildInternalParameters(location, ess.getServerLocation(), ess.getEssName()),
					false));
		}
	}

	/**
	 * Builds the internal mapping parameters of one storage system of a stored location.
	 * 
	 * @param boxLocation the server location of the system: the location itself, or for a system
	 *            behind an HMC the location of the HMC followed by ':' and the system
	 */
	static String[] buildInternalParameters(ServerLocationMapping location, String boxLocation, String essName)
	{
		// Slots a type does not use stay null. Slot 0 always holds the box location, which
		// startHardwareClient reads back as the client's location.
		String[] parms = new String[NUMBER_MAPPING_INTERNAL_PARAMETERS];
		parms[0] = boxLocation;
		parms[MAPPING_PARAM_UNIQUE_NAME] = location.getUniqueName();
		parms[MAPPING_PARAM_NOTIFICATION_PORT] = Integer.toString(location.getNotificationPort());
		parms[MAPPING_PARAM_SITE_LOCATION_ID] = Integer.toString(location.getSiteLocationID());
		parms[MAPPING_PARAM_ESS_NAME] = essName;
		// HMC locations carry the HMC hosts and credentials, z/OS locations only the type, and any
		// other type is treated as a direct API connection with the host, port and credentials of
		// both clusters.
		switch (location.getServerType())
		{
			case SERVER_TYPE_INT_ESS_ESSNI:
				parms[MAPPING_PARAM_SERVER_TYPE] = SERVER_TYPE_ESS_ESSNI;
				parms[MAPPING_PARAM_ESSNI_MAIN_ADDR] = location.getHostnameCluster0();
				parms[MAPPING_PARAM_ESSNI_USERNAME] = location.getUsername();
				parms[MAPPING_PARAM_ESSNI_PASSWORD] = location.getPassword();
				parms[MAPPING_PARAM_ESSNI_SECONDARY_ADDR] = location.getHostnameCluster1();
				break;
			case SERVER_TYPE_INT_ESS_ZOS:
				parms[MAPPING_PARAM_SERVER_TYPE] = SERVER_TYPE_ESS_ZOS;
				break;
			default:
				parms[MAPPING_PARAM_SERVER_TYPE] = SERVER_TYPE_ESS_API;
				parms[MAPPING_PARAM_SERVER_HOST_CLUSTER_0] = location.getHostnameCluster0();
				parms[MAPPING_PARAM_SERVER_PORT_CLUSTER_0] = Integer.toString(location.getPortNumberCluster0());
				parms[MAPPING_PARAM_USERNAME_CLUSTER_0] = location.getUsernameCluster0();
				// Passwords are stored encrypted; the client manager decrypts the API ones when it
				// builds the client.
				parms[MAPPING_PARAM_PASSWORD_CLUSTER_0] = location.getPasswordCluster0();
				parms[MAPPING_PARAM_SERVER_HOST_CLUSTER_1] = location.getHostnameCluster1();
				parms[MAPPING_PARAM_SERVER_PORT_CLUSTER_1] = Integer.toString(location.getPortNumberCluster1());
				parms[MAPPING_PARAM_USERNAME_CLUSTER_1] = location.getUsernameCluster1();
				parms[MAPPING_PARAM_PASSWORD_CLUSTER_1] = location.getPasswordCluster1();
		}
		return parms;
	}

	@Override
	public GenericPathStateResult queryAllGenericPaths()
	{
		// The result starts as success and is downgraded: any client failure sets IWNH1001E with a
		// failure report, and having no clients at all sets IWNH1208I.
		GenericPathStateResult theResult = new GenericPathStateResult("IWNH1000I", new String[0]);
		List<GenericPathIdentification> paths = new ArrayList<GenericPathIdentification>();
		List<GenericPathStateResult> failures = new ArrayList<GenericPathStateResult>();
		boolean hasClients = false;
		for (Iterator<HardwareClient> it = getHardwareClientIterator(); it.hasNext();)
		{
			hasClients = true;
			GenericPathStateResult result = it.next().queryAllGenericPaths();
			// A success with null paths also counts as a failure, and its key and inserts go into
			// the report.
			if ("IWNH1000I".equals(result.getMsgKey()) && result.getThePaths() != null)
			{
				paths.addAll(Arrays.asList(result.getThePaths()));
			}
			else
			{
				failures.add(new GenericPathStateResult(result.getMsgKey(), result.getInserts()));
			}
		}
		if (!failures.isEmpty())
		{
			theResult.setFailureReport(failures.toArray(new GenericPathStateResult[failures.size()]));
			theResult.setMsgKey("IWNH1001E");
		}
		if (!hasClients)
		{
			theResult.setMsgKey("IWNH1208I");
		}
		// Paths from the clients that did answer are returned even when other clients failed.
		theResult.setThePaths(paths.toArray(new GenericPathIdentification[paths.size()]));
		return theResult;
	}

	/**
	 * Starts one ESS hardware client per set of internal mapping parameters.
	 */
	static final class ESSHardwareClientManager extends HardwareClientManager
	{
		@Override
		protected String checkForNewServerLocation(String[] deviceParms)
		{
			// Returns the new-location slot when the parameter array is long enough to hold it,
			// and null otherwise.
			return deviceParms.length > MAPPING_PARAM_ESSNI_NEW_LOCATION ? deviceParms[MAPPING_PARAM_ESSNI_NEW_LOCATION] : null;
		}

		/**
		 * A missing or unparsable number falls back to the default: a port of "abc" becomes -1,
		 * and a null site ID becomes 0.
		 */
		private static int toInt(String value, int defaultValue)
		{
			try
			{
				return value == null ? defaultValue : Integer.parseInt(value);
			}
			catch (NumberFormatException ex)
			{
				return defaultValue;
			}
		}

		@Override
		protected HardwareClient[] startHardwareClient(DeviceParameters deviceParameters) throws ClientStartupException
		{
			if (!(deviceParameters instanceof ESSDeviceParameters))
			{
				throw new ClientStartupException("IWNH1214E", new String[] { "deviceParameters" },
						"DeviceParameters specified are not the correct type. Expected ESSDeviceParameters.");
			}
			ESSHardwareLayer layer = (ESSHardwareLayer) getHardwareLayer();
			String[] parms = deviceParameters.getDeviceParms();
			String location = parms[0];
			String essName = parms[MAPPING_PARAM_ESS_NAME];
			int siteLocationID = toInt(parms[MAPPING_PARAM_SITE_LOCATION_ID], 0);
			String type = parms[MAPPING_PARAM_SERVER_TYPE];
			if (SERVER_TYPE_ESS_ESSNI.equals(type))
			{
				// Both cluster clients of an HMC system share the one connection location built
				// from the HMC addresses and differ only in the cluster string.
				String connection = ESSNIClient.buildConnectionLocation(parms[MAPPING_PARAM_ESSNI_MAIN_ADDR],
						parms[MAPPING_PARAM_ESSNI_SECONDARY_ADDR]);
				return new HardwareClient[] { new ESSHardwareClient(layer, this, connection,
						ESSNIClient.ESSNI_CLIENT_SERVER_PORT_IDENTIFIER, essName, ESSNIClient.CLUSTER_0_STRING, connection,
						ESSNIClient.ESSNI_CLIENT_SERVER_PORT_IDENTIFIER, essName, ESSNIClient.CLUSTER_1_STRING, location,
						siteLocationID, parms[MAPPING_PARAM_HEARTBEAT_GUID], essName, null) };
			}
			if (SERVER_TYPE_ESS_ZOS.equals(type))
			{
				// A location that starts with the z/OS IP header carries an ID after the header
				// and one more character; any other location gets a default ZOSID.
				ZOSID zosid = location.startsWith(ZOSID.ZOS_IP_HEADER) ? new ZOSID(location.substring(ZOSID.ZOS_IP_HEADER.length()
						+ 1)) : new ZOSID();
				return new HardwareClient[] { new ZOSHardwareClient(layer, this, essName, location, siteLocationID, essName, zosid) };
			}
			if (SERVER_TYPE_ESS_API.equals(type))
			{
				// API clients get their ports as numbers, -1 when unreadable, and their passwords
				// decrypted here.
				return new HardwareClient[] { new ESSHardwareClient(layer, this, parms[MAPPING_PARAM_SERVER_HOST_CLUSTER_0], toInt(
						parms[MAPPING_PARAM_SERVER_PORT_CLUSTER_0], -1), parms[MAPPING_PARAM_USERNAME_CLUSTER_0],
						decrypt(parms[MAPPING_PARAM_PASSWORD_CLUSTER_0]), parms[MAPPING_PARAM_SERVER_HOST_CLUSTER_1], toInt(
								parms[MAPPING_PARAM_SERVER_PORT_CLUSTER_1], -1), parms[MAPPING_PARAM_USERNAME_CLUSTER_1],
						decrypt(parms[MAPPING_PARAM_PASSWORD_CLUSTER_1]), location, siteLocationID,
						parms[MAPPING_PARAM_HEARTBEAT_GUID], essName, null) };
			}
			// Any other type, null included, fails the start, and the message names the type.
			throw new ClientStartupException("IWNH1214E", new String[] { String.valueOf(type) }, "Unknown ESS server type");
		}

		/**
		 * Starts the clients of a stored location again.
		 */
		@Override
		public HardwareClient[] buildHardwareClientFromDBHelper(String server_location)
		{
			// An unknown location gives null rather than an empty array.
			ServerLocationMapping location = ServerMappingHelper.getServerLocation(server_location);
			if (location == null)
			{
				return null;
			}
			((ESSHardwareLayer) getHardwareLayer()).startLocation(location);
			// startLocation returns nothing, so the clients it started are read back from this
			// manager by location.
			List<HardwareClient> clients = getHardwareClientsForLocation(server_location);
			return clients.toArray(new HardwareClient[clients.size()]);
		}
	}
}
