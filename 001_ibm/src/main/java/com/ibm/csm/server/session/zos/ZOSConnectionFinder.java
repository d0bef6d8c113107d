package com.ibm.csm.server.session.zos;

import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ZOSDiscoveryResult;
import com.ibm.ess.api.client.zos.ZOSFDSDHeader;
import com.ibm.ess.api.client.zos.ZOSStorageSystemElement;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.config.VolumeConfig;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Used to find a z/OS Connection which matches one or more Volumes to be copied.  It 
 * checks each known z/OS connection to find the one which sees the most volumes
 * of the pairs in the session.
 * <p> The results are cached for any given Session/Sequence, by default for 30 min.
 */
public class ZOSConnectionFinder {
	private static final String CLASS = "ZOSConnectionFinder";

	private static final long MAX_EXPIRATION_TIME = CSMConfiguration.get(
			"com.ibm.csm.server.session.zos.MAX_EXPIRATION_TIME", 30 * 60 * 1000L);//30 min expire
	private static final Map<SessionNameSequenceName, List<IZOSConnectionMonitor>> cache = new Hashtable<SessionNameSequenceName, List<IZOSConnectionMonitor>>();
	/**
	 * One timestamp serves the whole cache. Every put renews it, and once it is older than
	 * MAX_EXPIRATION_TIME all entries are bypassed and recomputed on lookup.
	 */
	private static final AtomicLong updateTime = new AtomicLong(0);

	@Deprecated
	public static IZOSConnectionMonitor findZOSConnectionForSession(
			String sessionName, String sequenceName) {
		SessionNameSequenceName keySNSN = new SessionNameSequenceName(sessionName,
				sequenceName);
		synchronized (cache) {
			if (System.currentTimeMillis() - updateTime.get() > MAX_EXPIRATION_TIME) {
				// cache expired, look the connection up again below
			} else {
				// check cache
				if (cache.containsKey(keySNSN)) {
					IZOSConnectionMonitor zConn = null;
					List<IZOSConnectionMonitor> zConns = cache.get(keySNSN);
					// prefer a connected host, otherwise take the first one
					for (IZOSConnectionMonitor monitor : zConns) {
						if (monitor.isConnected()) {
							zConn = monitor;
							break;
						} 
						if (zConn == null) {
							zConn = monitor;
						}
					}
					// make sure that it is still in the list of all possible
					// connections
					// this is to handle case of when host is removed after been in
					// cache
					if (ZOSConnectionManager.getAll().contains(zConn)) {
						RMLog.log.info(CLASS, "findZOSConnectionForSession",
								"using cache:" + keySNSN + ":" + zConn.getID());
						return zConn;
					}
					// This is reached only when the chosen monitor is no longer known to
					// ZOSConnectionManager, so the entry is dropped and the host search runs
					// again.
					cache.remove(keySNSN);
				}
			}
		}
		Collection<PairLocal> pairs = Repository.pair
				.findPairsBySequence(sequenceName, sessionName);
		// Sources and targets share one set, so a volume used by several pairs counts once per
		// host.
		HashSet<String> uniqueVolumeIds = new HashSet<String>(pairs.size() * 2);
		for (PairLocal pair : pairs) {
			//is unique by using a hash set
			uniqueVolumeIds.add(pair.getSourceID());
			uniqueVolumeIds.add(pair.getTargetID());
		}
		//get all ids for all connected systems
		Collection<ZOSID> idsToCheck = ZOSConnectionManager.getAllIds();
		//loop over all zos systems and count the volumes of the session's pairs each one sees
		int highestMatch = 0;
		ZOSID highestMatchingID = null;
		List<ZOSID> otherMatchingIDs = new ArrayList<ZOSID>();
		
		// Each lookup runs a discovery on every connected host. Disconnected hosts contribute no
		// volumes.
		for (ZOSID zosid : idsToCheck) {
			int numMatching = 0;
			Collection<ESSConfig> essConfigs = getESSConfigs(zosid);
			for (ESSConfig essConfig : essConfigs) {
				// get LSSS
				for (LSSConfig lssConfig : essConfig.getAllLssConfigs()) {
					// get Volumes
					for (VolumeConfig volConfig : lssConfig.getAllVolumeConfigs()) {
						// count the volume if it belongs to one of the session's pairs
						ESSVolumeIdentification id = new ESSVolumeIdentification(
								essConfig.getEssName(), lssConfig.getSSID(),
								lssConfig.getLssNumber(),
								volConfig.getVolumeNumber());

						String key = id.toString();
						if (uniqueVolumeIds.contains(key)) {
							numMatching++;
						}
					}
				}
			}
			// Hosts are collected as ties only while they equal the current best, and a new best
			// clears them. A host with zero matches never becomes the best, so if no host sees any
			// volume the result is null. Example: counts 0, 3, 5, 5 make the third host first and
			// keep the fourth as a tie.
			if(numMatching > highestMatch) {//any host with a match
				highestMatch = numMatching;
				highestMatchingID = zosid;
				otherMatchingIDs.clear();
			} else if(numMatching == highestMatch) {
				otherMatchingIDs.add(zosid);
			}
		}
		if (highestMatchingID == null) {
			RMLog.log.info(CLASS, "findZOSConnectionForSession",
					"No Host found for key:" + keySNSN);
			return null;
		}
		// The best host comes first, followed by the tied hosts. A later cache hit takes the first
		// connected one from this list, or else the first.
		List<IZOSConnectionMonitor> list = new ArrayList<IZOSConnectionMonitor>(otherMatchingIDs.size()+1);
		IZOSConnectionMonitor zConn = ZOSConnectionManager.findConnectionByID(highestMatchingID);
		list.add(zConn);
		for(ZOSID id : otherMatchingIDs) {
			list.add(ZOSConnectionManager.findConnectionByID(id));
		}
		synchronized (cache) {
			cache.put(keySNSN, list);
			// Renewing the shared timestamp here also extends the life of every other cached
			// entry.
			updateTime.set(System.currentTimeMillis());
		}
		RMLog.log.info(CLASS, "findZOSConnectionForSession", "added:" + keySNSN + ":"
				+ zConn.getID());
		return zConn;
	}

	/**
	 * Gets all of the LSSs from the connected z/OS IDs
	 * 
	 * @return the list of SSIDs
	 */
	public static List<Integer> getAllConnectedLSSSSIDs() {
		final String METHOD = "getAllConnectedLSSSSIDs";
		RMLog.log.entry(CLASS, METHOD);
		List<Integer> lssList = new ArrayList<Integer>();
		Collection<ZOSID> zosIDs = ZOSConnectionManager.getAllIds();
		for (ZOSID zosid : zosIDs) {
			Collection<ESSConfig> essConfigs = getESSConfigs(zosid);
			// get LSSIDs
			for (ESSConfig essConfig : essConfigs) {
				// get LSSS
				for (LSSConfig lssConfig : essConfig.getAllLssConfigs()) {
					lssList.add(lssConfig.getSSID());
				}
			}
		}
		RMLog.log.exit(CLASS, METHOD, lssList.size());
		return lssList;
	}

	/**
	 * Gets all of the LSSs from the connected z/OS IDs
	 * 
	 * @return the list of LSS identifiers, with volume number 0
	 */
	public static List<ESSVolumeIdentification> getAllConnectedESSVolIDs() {
		final String METHOD = "getAllConnectedLSSSSIDs";
		RMLog.log.entry(CLASS, METHOD);
		List<ESSVolumeIdentification> essVolIDs = new ArrayList<ESSVolumeIdentification>();
		Collection<ZOSID> zosIDs = ZOSConnectionManager.getAllIds();
		for (ZOSID zosid : zosIDs) {
			Collection<ESSConfig> essConfigs = getESSConfigs(zosid);
			// get LSSIDs
			for (ESSConfig essConfig : essConfigs) {
				// get LSSS
				for (LSSConfig lssConfig : essConfig.getAllLssConfigs()) {
					essVolIDs.add(new ESSVolumeIdentification(essConfig
							.getEssName(), lssConfig.getSSID(), lssConfig
							.getLssNumber(), 0));
				}
			}
		}
		RMLog.log.exit(CLASS, METHOD, essVolIDs.size());
		return essVolIDs;
	}

	/**
	 * Gets all of the LSSs from the connected z/OS IDs
	 * 
	 * @return the LSS identifiers as strings, with volume number 0
	 */
	public static String[] getAllConnectedESSVolIDsAsStringArr() {
		final String METHOD = "getAllConnectedESSVolIDsAsStringArr";
		final int MAX_LSSS = 255;
		RMLog.log.entry(CLASS, METHOD);
		String[] essVolIDs = new String[MAX_LSSS];//worst case 255 per storage system, grown as needed
		Collection<ZOSID> zosIDs = ZOSConnectionManager.getAllIds();
		int i = 0;
		for (ZOSID zosid : zosIDs) {
			Collection<ESSConfig> essConfigs = getESSConfigs(zosid);
			// get LSSIDs
			for (ESSConfig essConfig : essConfigs) {
				// get LSSS
				for (LSSConfig lssConfig : essConfig.getAllLssConfigs()) {
					if (i == essVolIDs.length) {
						essVolIDs = Arrays.copyOf(essVolIDs, essVolIDs.length * 2);
					}
					essVolIDs[i] = new ESSVolumeIdentification(essConfig
								.getEssName(), lssConfig.getSSID(), lssConfig
								.getLssNumber(), 0).toString();
					i++;
				}
			}
		}
		RMLog.log.exit(CLASS, METHOD, essVolIDs.length);
		return essVolIDs;
	}
	
	
	public static IZOSConnectionMonitor findZOSConnectionForSessionBySysplex(
			String sessionName, StateMgr stateMgr) {
		Collection<IZOSConnectionMonitor> monitors = findConnectionsForSessionBySysplex(sessionName, stateMgr);
		if(monitors == null || monitors.isEmpty()) {
			return null;
		}
		//sorted in the correct order.
		return monitors.iterator().next();
	}

	public static Collection<IZOSConnectionMonitor> findConnectionsForSessionBySysplex(
			String sessionName, StateMgr stateMgr) {
		final String METHOD = "findConnectionsForSessionBySysplex";
		// Without a state manager or a ZOSSysplexOrSystemName option, no connection is selected.
		if (stateMgr == null) {
			return new ArrayList<IZOSConnectionMonitor>();
		}
		CopyRules rules = stateMgr.getCopyRules();
		Options opt = rules.getOptions().get("ZOSSysplexOrSystemName");
		if (opt == null || !(opt instanceof ZOSSysplexOrSystemName)) {
			return new ArrayList<IZOSConnectionMonitor>();
		}
		ZOSSysplexOrSystemName option = (ZOSSysplexOrSystemName) opt;
		boolean isSysplex = option.isSysplex();
		boolean isSystem = option.isSystem();
		
		String sysplex = option.getSysplexName();
		String system = option.getSystemName();
		List<IZOSConnectionMonitor> monitors = new ArrayList<IZOSConnectionMonitor>();
		Collection<IZOSConnectionMonitor> allMonitors = ZOSConnectionManager
				.getAll();
		RMLog.log.info(CLASS, METHOD, "isSystem:" + isSystem + ", isSysplex:" + isSysplex
				+ ", System:" + system + ", Sysplex:" + sysplex);
		//find the systems that match.  if profile is set to SYSPLEX, then look for 
		//all systems in the sysplex.  If profile is set to SYSTEM, then look for 
		//only the system.
		if (isSysplex) {
			//go through all monitors to find any systems to put the correct sysplex
			for (IZOSConnectionMonitor monitor : allMonitors) {
				InetSocketAddress address = getAddressForMonitor(monitor);
				if (address == null) {
					RMLog.log.warning(CLASS, METHOD, "No Address found for:"
							+ monitor);
					continue;
				}
				// An alias file row for the address takes precedence over the names the monitor
				// reports. The monitor's own names are used only when there is no row.
				ZOSHostIdentifier hostIdentifier = ZOSConnectionAliasManager
						.getZOSHostIdentifierFromSystemNameAndSysplexName(address);
				if (hostIdentifier != null) {
					RMLog.log.info(CLASS, METHOD, "[monitor sysplex:"
							+ hostIdentifier.getSysplexName() + ", System:"
							+ hostIdentifier.getSystemName() + ", isSysplex:"
							+ hostIdentifier.isSysplex() + "]");
					// allow for sysplex match when specified is the same
					// this overrides the "isSysplex"
					if (stringCompare(sysplex, hostIdentifier.getSysplexName())) {
						monitors.add(monitor);
					}
				} else {
					//match from discover mapping or specified
					if(stringCompare(sysplex, monitor.getSysplexName())) {
						monitors.add(monitor);
					}
				} 
			}
		} else if(isSystem) { 
			// find any wrapper that has a matching System name
			for (IZOSConnectionMonitor monitor : allMonitors) {
				RMLog.log.info(CLASS, METHOD, "checking monitor " + monitor.getSysplexName() + monitor.getSystemName() + " for session " + sessionName + ".  isSysplex for monitor is set to " + monitor.isSysplex());
				InetSocketAddress address = getAddressForMonitor(monitor);
				if (address == null) {
					RMLog.log.warning(CLASS, METHOD, "No Address found for:"
							+ monitor);
					continue;
				}
				ZOSHostIdentifier hostIdentifier = ZOSConnectionAliasManager
						.getZOSHostIdentifierFromSystemNameAndSysplexName(address);
				if (hostIdentifier != null) {
					RMLog.log.info(CLASS, METHOD, "hostIdentifier is not null.  isSysplex is set to: " + hostIdentifier.isSysplex());
					// In system mode, alias rows whose identifier reports isSysplex are skipped,
					// so such a host never matches by system name.
					if (!hostIdentifier.isSysplex()) {
						RMLog.log.info(CLASS, METHOD, "[monitor sysplex:"
								+ hostIdentifier.getSysplexName() + ", System:"
								+ hostIdentifier.getSystemName() + "]");
						if (stringCompare(system, hostIdentifier.getSystemName())) {
							monitors.add(monitor);
						}
					} 
				} else {
					//match from discover mapping or specified
					if(stringCompare(system, monitor.getSystemName()) && !monitor.isSysplex()) {
						monitors.add(monitor);
					}
				}
			}
		} else {//if isSysplex and isSystem are false
			// With neither setting, connections are used only when they all share one identity.
			if(isOnlyOneID(allMonitors)) {//all connections refer to the same system, so use them
				RMLog.log.info(CLASS, METHOD, "Only one z/OS Connection, so using it");
				return allMonitors;
			}
			return new ArrayList<IZOSConnectionMonitor>();
		}
		// Nothing matched, but every connection shares one identity. If its system name is unknown
		// (null and "" alike), all connections are returned unsorted.
		if(monitors.isEmpty() && isOnlyOneID(allMonitors)) {//no match, but all connections refer to the same system
			// Only the first monitor is checked, since isOnlyOneID found them all alike.
			IZOSConnectionMonitor monitor = allMonitors.iterator().next();
			InetSocketAddress address = monitor.getAddress();
			ZOSHostIdentifier hostIdentifier = ZOSConnectionAliasManager
					.getZOSHostIdentifierFromSystemNameAndSysplexName(address);
			//return the connection found if the system name has not been dynamically discovered
			String monSystemName;
			if (hostIdentifier != null) {
				monSystemName = hostIdentifier.getSystemName() == null ? "" : hostIdentifier.getSystemName();
			} else {
				monSystemName = monitor.getSystemName() == null ? "" : monitor.getSystemName();
			}
			if(monSystemName.isEmpty()) {
				RMLog.log.info(CLASS, METHOD, "Only one z/OS Connection and system name is unknown, so using it");
				return allMonitors;
			}
		}
		// order: connected before not connected, then native before others
		final Map<IZOSConnectionMonitor, Integer> sortValues = new HashMap<IZOSConnectionMonitor, Integer>();
		for(IZOSConnectionMonitor monitor : monitors) {
			// Connected adds 2 and native adds 1, so values run from 3 (connected and native) down
			// to 0 (neither).
			int sortValue = 0;
			if(monitor.isConnected()) {
				sortValue |= 0x2;
			}
			if(monitor.getID().isNative()) {
				sortValue |= 0x1;
			}
			sortValues.put(monitor, sortValue);
		}
		// The comparator sorts ascending with nulls first, and the reverse below puts the highest
		// value first and nulls last. Collections.sort is stable, so the reverse also flips the
		// original order of equal monitors.
		Collections.sort(monitors, new Comparator<IZOSConnectionMonitor>() {

			@Override
			public int compare(IZOSConnectionMonitor monn1,
					IZOSConnectionMonitor monn2) {
				if (monn1 == null && monn2 == null) {
					return 0;
				} else if (monn1 == null) {
					return -1;
				} else if (monn2 == null) {
					return 1;
				}
				Integer value1 = sortValues.get(monn1);
				Integer value2 = sortValues.get(monn2);
				if (value1 == null && value2 == null) {
					return 0;
				} else if (value1 == null) {
					return -1;
				} else if (value2 == null) {
					return 1;
				}
				return value1.compareTo(value2);
			}
		});
		Collections.reverse(monitors);
		return monitors;
	}

	/**
	 * @param monitor
	 *            the z/OS connection
	 * @return the address of the connection
	 */
	private static InetSocketAddress getAddressForMonitor(
			IZOSConnectionMonitor monitor) {
		return monitor.getAddress();
	}

	/**
	 * @param allMonitors
	 *            the monitors
	 * @return if all monitors have the same sysplex name (and, without a sysplex
	 *         name, the same system name), either directly or through a mapping
	 *         in the {@link ZOSConnectionAliasManager}.
	 */
	public static boolean isOnlyOneID(
			Collection<IZOSConnectionMonitor> allMonitors) {
		// An empty collection never counts as one identity, so callers fall through to an empty
		// result.
		if (allMonitors.isEmpty()) {
			return false;
		}
		Iterator<IZOSConnectionMonitor> itr = allMonitors.iterator();
		IZOSConnectionMonitor first = itr.next();
		InetSocketAddress address = first.getAddress();
		ZOSHostIdentifier hostIdentifier = ZOSConnectionAliasManager
				.getZOSHostIdentifierFromSystemNameAndSysplexName(address);
		String monSystemName;
		String monSysplexName;
		String firstSystemName;
		String firstSysplexName;
		if (hostIdentifier != null) {
			firstSystemName = hostIdentifier.getSystemName() == null ? "" : hostIdentifier.getSystemName();
			firstSysplexName = hostIdentifier.getSysplexName() == null ? ""	: hostIdentifier.getSysplexName();
		} else {
			firstSystemName = first.getSystemName() == null ? "" : first.getSystemName();
			firstSysplexName = first.getSysplexName() == null ? "" : first.getSysplexName();
		}
		while (itr.hasNext()) {
			IZOSConnectionMonitor monitor = itr.next();
			address = monitor.getAddress();
			hostIdentifier = ZOSConnectionAliasManager
					.getZOSHostIdentifierFromSystemNameAndSysplexName(address);
			if (hostIdentifier != null) {
				monSystemName = hostIdentifier.getSystemName() == null ? ""	: hostIdentifier.getSystemName();
				monSysplexName = hostIdentifier.getSysplexName() == null ? "" : hostIdentifier.getSysplexName();
			} else {
				monSystemName = monitor.getSystemName() == null ? "" : monitor.getSystemName();
				monSysplexName = monitor.getSysplexName() == null ? "" : monitor.getSysplexName();
			}
			// With no sysplex on either side, the system names decide, so "" and "" with systems
			// SYSA and SYSB return false. Otherwise only sysplex names are compared, so two
			// systems in one sysplex count as one identity.
			if (monSysplexName == null || "".equals(monSysplexName)) {
				if (stringCompare(monSysplexName, firstSysplexName)
						&& !stringCompare(monSystemName, firstSystemName)) {
					return false;
				}
			}
			if (!stringCompare(monSysplexName, firstSysplexName)) {
				return false;
			}
		}
		return true;
	}


	private static Collection<ESSConfig> getESSConfigs(ZOSID zosid) {
		final String METHOD = "getESSConfigs";
		IZOSConnectionMonitor wrapper = ZOSConnectionManager
				.findConnectionByID(zosid);
		if (!wrapper.isConnected()) {
			return new ArrayList<ESSConfig>();
		}
		ZOSDiscoveryResult result = wrapper.getZOSDiscoveryHelper().discover(
				true);
		// A failed discovery, or one without headers, is logged and treated as seeing no volumes.
		if (!result.isSuccessful() || result.getHeaders() == null || result.getHeaders().length == 0) {
			RMLog.log.error(CLASS, METHOD, "discovery failed for " + zosid + " :"  
					+ result.toString());
			return new ArrayList<ESSConfig>();
		}
		ArrayList<ESSConfig> configs = new ArrayList<ESSConfig>();
		// get FDSD header
		for (ZOSFDSDHeader header : result.getHeaders()) {
			// get Storage System Element FDSD header
			for (ZOSStorageSystemElement element : header
					.getStorageSystemElements()) {
				// An element that cannot be decoded is logged and skipped, and the remaining
				// elements are still returned.
				try {
					configs.add(header.getESSConfigNoWWNN(element));
				} catch (UnsupportedEncodingException e) {
					RMLog.log.error(CLASS, METHOD, zosid + ":"  + e.toString());
				}
			}
		}
		return configs;
	}

	private static class SessionNameSequenceName {
		private final String sessionName;
		private final String sequenceName;

		public SessionNameSequenceName(String sessionName, String sequenceName) {
			this.sessionName = sessionName;
			this.sequenceName = sequenceName;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof SessionNameSequenceName)) {
				return false;
			}
			SessionNameSequenceName snsn = (SessionNameSequenceName) obj;
			// Both names must be non-null, since equals and hashCode call methods on them and
			// would throw NullPointerException.
			return sessionName.equals(snsn.sessionName) && sequenceName.equals(snsn.sequenceName);
		}

		@Override
		public int hashCode() {
			return sessionName.hashCode() * 31 + sequenceName.hashCode();
		}

		@Override
		public String toString() {
			return sessionName + ":" + sequenceName;
		}
	}
	
	/**
	 * @param str1
	 *            the first string
	 * @param str2
	 *            the second string
	 * @return logical null and equality comparison
	 */
	private static boolean stringCompare(String str1, String str2) {
		// null and "" compare equal, so an unset name matches a monitor that reports none.
		str1 = str1 == null ? "" : str1;
		str2 = str2 == null ? "" : str2;
		return str1.equals(str2);
	}
}
