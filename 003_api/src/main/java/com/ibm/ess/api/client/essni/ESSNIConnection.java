/*
 * Keeps the sessions and states of a main and an optional secondary HMC in two arrays indexed 0
 * and 1, both guarded by the sessions lock. Requests take the first signed-on session. Errors pass
 * through lost, which drops a session only for an unavailable-server error whose reason code is
 * not 4. getEssList and getEssniFccwIOStream first sign on again to a missing HMC and then try
 * each session in turn. The query methods use only the current session and rethrow. Pair events
 * from a session's listener become PPRCEvents.
 */
package com.ibm.ess.api.client.essni;

import com.ibm.ess.api.client.ServerAuthenticationException;
import com.ibm.ess.api.client.ServerUnsupportedException;
import com.ibm.ess.api.client.SocketConnectionMonitor;
import com.ibm.ess.api.config.ConfigBuildException;
import com.ibm.ess.api.config.ConfigBuilder;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.config.VolumeConfig;
import com.ibm.ess.api.config.ext.EssInfo;
import com.ibm.ess.api.config.ext.LssInfo;
import com.ibm.ess.api.config.ext.VolumeInfo;
import com.ibm.ess.api.events.PPRCEvent;
import com.ibm.ess.api.tools.Logger;
import com.ibm.storage.ess.ni.application.fastccw.NIFastCCWIOStream;
import com.ibm.storage.ess.ni.application.fastccw.NIHMCConnection;
import com.ibm.storage.ess.ni.application.results.NICopyServicesQueryResult;
import com.ibm.storage.ess.ni.application.results.NIExportFileResult;
import com.ibm.storage.ess.ni.application.results.NIRelationship;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * The ESSNI connection to one HMC, or to a pair of HMCs (main and secondary) that manage the same
 * storage systems. Every request goes to the first HMC that is signed on, and to the other one
 * when that fails. The changes of state of remote copy pairs that HMC reports are handed on to
 * ESSNIClient.processEvent as PPRC events.
 * <p>
 * Connection states, per HMC: 0 connected, 1 not connected, 3 user or password refused, 7 the HMC
 * could not be reached.
 */
final class ESSNIConnection {

	private static final int MAIN = 0;
	private static final int SECONDARY = 1;

	/**
	 * The PPRC volume states (0 simplex, 1 duplex pending, 4 suspended, 7 full duplex) of the HMC's
	 * pair states 0 (none), 1 full duplex, 2 copy pending and 4 suspended.
	 */
	private static final int[] VOLUME_STATES = { 0, 7, 1, 0, 4 };

	private final String hmcAddressMain;
	/**
	 * Volatile because addPeer may set the secondary address after construction.
	 */
	private volatile String hmcAddressSecondary;
	private volatile String username;
	private volatile String password;

	/** The signed-on sessions, main and secondary; null where not signed on. */
	private final NIHMCConnection[] sessions = new NIHMCConnection[2];
	/**
	 * Both start at 1; the secondary state stays 1 when there is no secondary HMC.
	 */
	private final int[] states = { SocketConnectionMonitor.CONNECTION_CODE_NOT_CONNECTED,
			SocketConnectionMonitor.CONNECTION_CODE_NOT_CONNECTED };

	ESSNIConnection(String hmcAddressMain, String hmcAddressSecondary, String username, String password) {
		this.hmcAddressMain = hmcAddressMain;
		this.hmcAddressSecondary = hmcAddressSecondary;
		this.username = username;
		this.password = password;
	}

	/**
	 * Signs on to the main and, if there is one, the secondary HMC.
	 *
	 * @return whether at least one HMC is signed on
	 */
	boolean connect() {
		signOn(MAIN);
		if (hasSecondary()) {
			signOn(SECONDARY);
		}
		return isConnected();
	}

	private boolean hasSecondary() {
		return hmcAddressSecondary != null && hmcAddressSecondary.length() != 0;
	}

	private void signOn(int index) {
		String address = index == MAIN ? hmcAddressMain : hmcAddressSecondary;
		NIHMCConnection session = null;
		int state;
		try {
			// The constructor signs on. On an exception session stays null and only the state
			// records why.
			NIHMCConnection signedOn = new NIHMCConnection(address, username, password);
			// The listener captures its own session, so eventOccured can tell which HMC reported
			// the event.
			signedOn.setEventListener(event -> eventOccured(signedOn, event));
			session = signedOn;
			state = SocketConnectionMonitor.CONNECTION_CODE_CONNECTED;
		} catch (NIUnauthorizedServerException e) {
			Logger.exception(this, "signOn", e);
			state = SocketConnectionMonitor.CONNECTION_CODE_AUTHENTICATION;
		} catch (NIServerException e) {
			Logger.exception(this, "signOn", e);
			state = SocketConnectionMonitor.CONNECTION_CODE_LOST;
		}
		// Session and state are stored together under the lock; a failed sign-on also replaces an
		// earlier session with null.
		synchronized (sessions) {
			sessions[index] = session;
			states[index] = state;
		}
		Logger.info(this, "signOn", "HMC " + address + ": state " + state);
	}

	/**
	 * Hands on a pair event of the HMC that requests go to; the other HMC reports the same.
	 */
	private void eventOccured(NIHMCConnection session, NIRelationship event) {
		List<NIHMCConnection> list = signedOn();
		// Only the first signed-on session's events pass. When the main HMC is dropped, the
		// secondary becomes first, and its events pass.
		if (!list.isEmpty() && list.get(0) == session) {
			ESSNIClient.processEvent(pprcEvent(new NIRelationshipWrapper(event)));
		}
	}

	/**
	 * The event of a pair as its primary (subtype 1) or its secondary (subtype 2, the HMC's states
	 * times 8) reports it.
	 */
	private static PPRCEvent pprcEvent(NIRelationshipWrapper relationship) {
		NIPPRCAttributeWrapper pprc = relationship.getPPRCAttributes();
		// A copy state of 8 or more is reported at the secondary and divided by 8 before the
		// lookup: 16 gives index 2, volume state 1, subtype 2.
		boolean atSecondary = pprc.getCopyState() >= 8;
		// 0 synchronous, 4 asynchronous, extended distance 1 after its first pass and 5 before
		int mode = pprc.getPPRCVolumeState();
		// Mode 5 gives {0x10, 0x00}, mode 1 gives {0x10, 0x00}, and mode 0 gives {0x00, 0x01}.
		byte[] flags = { (byte) (mode == 1 || mode == 5 ? 0x10 : 0), (byte) (mode == 0 ? 0x01 : 0) };
		return new PPRCEvent(atSecondary ? 2 : 1, volume(relationship.getSource()), volume(relationship.getTarget()),
				mode == 1 ? 1 : 0, pprc.getOutofSyncTracks(), PPRCEvent.BOOLEAN_UNKNOWN, PPRCEvent.BOOLEAN_UNKNOWN,
				VOLUME_STATES[atSecondary ? pprc.getCopyState() / 8 : pprc.getCopyState()], pprc.getSuspendReasonCode(), flags);
	}

	/** The HMC does not name the SSID of a volume's LSS. */
	private static VolumeInfo volume(NIVolumeIDWrapper id) {
		// Strips the sequence and one separator character from the box name: "TYPE-SEQ01" with
		// sequence "SEQ01" gives substring(0, 4) = "TYPE".
		String type = id.getBoxName().substring(0, id.getBoxName().length() - id.getSequence().length() - 1);
		return new VolumeInfo(new LssInfo(new EssInfo(type, id.getSequence()), id.getLSS(), -1), id.getVolNumber());
	}

	/**
	 * Signs off from both HMCs. The state of an HMC that could not be signed on stays, so the
	 * reason can still be read.
	 */
	void disconnect() {
		synchronized (sessions) {
			for (int i = 0; i < sessions.length; i++) {
				if (sessions[i] != null) {
					sessions[i] = null;
					states[i] = SocketConnectionMonitor.CONNECTION_CODE_NOT_CONNECTED;
				}
			}
		}
	}

	/**
	 * Adds the secondary HMC to a connection that has only its main HMC, and signs on to it.
	 *
	 * @param policy ESSNIClient.POLICY_THROW_EXCEPTION_ON_HOST_ERROR to refuse an address that
	 *            cannot be resolved, POLICY_ADD_CONNECTION_ON_HOST_ERROR to add it anyway
	 * @return whether the secondary HMC is signed on
	 * @throws UnknownHostException if the address cannot be resolved and the policy refuses it
	 */
	boolean addPeer(String hmcAddressSecondary, int policy) throws UnknownHostException {
		try {
			// Only checks that the name resolves; sign-on still uses the address string itself.
			InetAddress.getByName(hmcAddressSecondary);
		} catch (UnknownHostException e) {
			if (policy == ESSNIClient.POLICY_THROW_EXCEPTION_ON_HOST_ERROR) {
				throw e;
			}
			Logger.warn(this, "addPeer", "Adding the unresolved HMC address " + hmcAddressSecondary);
		}
		// Set even when the address did not resolve under the add policy, so hasSecondary and
		// signOnAgain include it from now on.
		this.hmcAddressSecondary = hmcAddressSecondary;
		signOn(SECONDARY);
		synchronized (sessions) {
			return states[SECONDARY] == SocketConnectionMonitor.CONNECTION_CODE_CONNECTED;
		}
	}

	boolean isConnected() {
		synchronized (sessions) {
			return sessions[MAIN] != null || sessions[SECONDARY] != null;
		}
	}

	String getConnectionLocation() {
		return ESSNIClient.buildConnectionLocation(hmcAddressMain, hmcAddressSecondary);
	}

	/**
	 * The states of the main and the secondary HMC.
	 */
	int[] queryConnectionStates() {
		synchronized (sessions) {
			return new int[] { states[MAIN], states[SECONDARY] };
		}
	}

	/**
	 * Signs on again with the new user and password.
	 *
	 * @return whether at least one HMC took them
	 */
	boolean updateAuthentication(String username, String password) {
		this.username = username;
		this.password = password;
		return connect();
	}

	/**
	 * Signs on again to an HMC that is not signed on.
	 */
	private void signOnAgain() {
		// The loop covers index 0 alone without a secondary, and 0 and 1 with one.
		for (int i = MAIN; i <= (hasSecondary() ? SECONDARY : MAIN); i++) {
			if (sessions[i] == null) {
				signOn(i);
			}
		}
	}

	/**
	 * The signed-on sessions, the main HMC first.
	 */
	private List<NIHMCConnection> signedOn() {
		List<NIHMCConnection> list = new ArrayList<NIHMCConnection>(2);
		synchronized (sessions) {
			for (NIHMCConnection session : sessions) {
				if (session != null) {
					list.add(session);
				}
			}
		}
		return list;
	}

	/**
	 * Marks the HMC of a session that failed as unreachable; the next request goes to the other.
	 */
	private void lost(NIHMCConnection session, NIServerException e) {
		Logger.exception(this, "lost", e);
		synchronized (sessions) {
			for (int i = 0; i < sessions.length; i++) {
				if (sessions[i] == session && e instanceof NIUnavailableServerException
						&& ((NIUnavailableServerException) e).getReasonCode() != 4) {
					sessions[i] = null;
					states[i] = SocketConnectionMonitor.CONNECTION_CODE_LOST;
				}
			}
		}
	}

	private NIHMCConnection current() throws NIUnavailableServerException {
		List<NIHMCConnection> list = signedOn();
		if (list.isEmpty()) {
			throw new NIUnavailableServerException("Not signed on to " + getConnectionLocation(), 3);
		}
		return list.get(0);
	}

	/**
	 * The configuration of every storage system the HMCs manage, after signing on again to an HMC
	 * that is not signed on.
	 *
	 * @throws ConfigBuildException if no HMC answers, refuses the user, or a configuration cannot
	 *             be read
	 */
	ESSConfig[] getEssList() throws ConfigBuildException {
		NIServerException failure = null;
		signOnAgain();
		// Tries the sessions in order, main first, and returns the first complete list. A refused
		// user aborts at once without trying the other HMC.
		for (NIHMCConnection session : signedOn()) {
			try {
				String[] names = session.getStorageSystemNames();
				ESSConfig[] configs = new ESSConfig[names.length];
				for (int i = 0; i < names.length; i++) {
					configs[i] = ConfigBuilder.buildESSConfiguration(session.getConfiguration(names[i]));
				}
				return configs;
			} catch (NIUnauthorizedServerException e) {
				throw new ConfigBuildException(e, "HMC refused the user: " + e.getMessage()).setAuthenticationError(true);
			} catch (NIServerException e) {
				lost(session, e);
				failure = e;
			}
		}
		// A non-null failure means sessions existed but all of them failed; otherwise no HMC was
		// signed on at all.
		if (failure != null) {
			throw new ConfigBuildException(failure, "No HMC of " + getConnectionLocation() + " answered");
		}
		throw new ConfigBuildException("Not signed on to " + getConnectionLocation());
	}

	/**
	 * Opens the FastCCW stream to a cluster of a storage system, after signing on again to an HMC
	 * that is not signed on.
	 *
	 * @return the stream, or null when no HMC could open it
	 * @throws ServerAuthenticationException if the HMC refuses the user
	 * @throws ServerUnsupportedException if the HMC does not support the stream
	 */
	NIFastCCWIOStream getEssniFccwIOStream(String essName, int clusterNumber, int essniQueueSize)
			throws ServerUnsupportedException, ServerAuthenticationException {
		signOnAgain();
		for (NIHMCConnection session : signedOn()) {
			try {
				return session.openFastCCWIOStream(essName, clusterNumber, essniQueueSize);
			} catch (NIUnauthorizedServerException e) {
				throw new ServerAuthenticationException(e.getMessage());
			} catch (NIUnsupportedException e) {
				throw new ServerUnsupportedException(e.getMessage());
			} catch (NIServerException e) {
				// This HMC is possibly dropped, and the loop tries the next; once all have failed,
				// null is returned.
				lost(session, e);
			}
		}
		Logger.warn(this, "getEssniFccwIOStream", "No HMC of " + getConnectionLocation() + " opened a stream to "
				+ essName + " cluster " + clusterNumber);
		return null;
	}

	/**
	 * The volumes of one LSS of the storage system with the sequence number, as volumes of the
	 * given LSS configuration.
	 *
	 * @return the volumes found, or null when the configuration cannot be read
	 */
	VolumeConfig[] queryForSingleLSS(String sequence, LSSConfig lss, int[] volumes) {
		final String METHOD = "queryForSingleLSS";
		ESSConfig[] configs;
		try {
			configs = getEssList();
		} catch (ConfigBuildException e) {
			Logger.exception(this, METHOD, e);
			return null;
		}
		for (ESSConfig config : configs) {
			if (!config.getSequenceNumber().equals(sequence)) {
				continue;
			}
			// Each volume is rebuilt with the caller's LSS configuration as its parent, and volume
			// numbers the HMC lacks are skipped. A sequence that is not found gives an empty
			// array, not null.
			LSSConfig queried = config.getLss(lss.getLssNumber());
			List<VolumeConfig> found = new ArrayList<VolumeConfig>(volumes.length);
			for (int volume : volumes) {
				VolumeConfig v = queried == null ? null : queried.getVolume(volume);
				if (v != null) {
					found.add(new VolumeConfig(lss, v.getVolumeNumber(), v.getVolumeSerialNumber(), v.getVolumeLabel(),
							v.getType(), v.getCapacity(), v.isAlias(), v.isAliasFromStorage(),
							v.isTrackSpaceEfficient(), v.isExtentSpaceEfficient(), v.isZAttached(),
							v.getManufacturer()));
				}
			}
			return found.toArray(new VolumeConfig[found.size()]);
		}
		Logger.warn(this, METHOD, "No storage system with sequence " + sequence + " at " + getConnectionLocation());
		return new VolumeConfig[0];
	}

	NICopyServicesQueryResult queryFlashCopy(String sourceBoxName, int lss, int startVolume, int endVolume)
			throws NIUnavailableServerException, NIUnsupportedException, NIUnauthorizedServerException,
			NIServerException {
		// There is no failover within the call: the error marks the session through lost and is
		// rethrown, so the next call can go to the other HMC.
		NIHMCConnection session = current();
		try {
			return session.queryFlashCopy(sourceBoxName, lss, startVolume, endVolume);
		} catch (NIServerException e) {
			lost(session, e);
			throw e;
		}
	}

	NICopyServicesQueryResult queryPPRC(boolean issueToSource, String issueToBoxName, int lss, int startVolume,
			int endVolume) throws NIUnavailableServerException, NIUnsupportedException, NIUnauthorizedServerException,
			NIServerException {
		NIHMCConnection session = current();
		try {
			return session.queryPPRC(issueToSource, issueToBoxName, lss, startVolume, endVolume);
		} catch (NIServerException e) {
			lost(session, e);
			throw e;
		}
	}

	/**
	 * Has the HMC write the configuration data files of a storage system into the directory.
	 *
	 * @return the files written, or null when no HMC answered
	 * @throws NIUnsupportedException if the HMC cannot export them
	 */
	NIExportFileResult[] exportConfigurationDataFiles(String type, String sequence, File targetDirectory,
			boolean forceOverwrite) throws NIUnsupportedException {
		try {
			NIHMCConnection session = current();
			return session.exportConfigurationDataFiles(type, sequence, targetDirectory, forceOverwrite);
		} catch (NIUnsupportedException e) {
			throw e;
		} catch (NIServerException e) {
			Logger.exception(this, "exportConfigurationDataFiles", e);
			return null;
		}
	}

	@Override
	public String toString() {
		return "ESSNIConnection:" + getConnectionLocation();
	}
}
