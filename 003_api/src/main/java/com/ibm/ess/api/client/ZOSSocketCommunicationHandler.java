/*
 * Sends one cluster's CCWs through the z/OS connection found by ZOSID. The constructor adds the
 * handler to that connection and registers for its events when the connection is up. sendCommand
 * finds a device through discovery and registers the command in three maps: this handler's
 * commandInfoMap, and the connection's outstanding-ID map and results map. It then issues
 * FC_ISSUE_CCW and blocks on the CommandInformation until ZOSResultsProcessor completes it or the
 * timeout passes, and removes all three entries afterwards. isCkdMap caches, per LSS, whether z/OS
 * sees a device there, until clearIsCkdMap.
 */
package com.ibm.ess.api.client;

import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ZOSDiscoveryResult;
import com.ibm.ess.api.client.zos.ZOSFDSDHeader;
import com.ibm.ess.api.client.zos.ZOSSDMConstants;
import com.ibm.ess.api.client.zos.ZOSStorageSystemElement;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends the CCW commands of one cluster of a storage system through the z/OS system it is
 * attached to (native or over IP, found by its ZOSID).
 * <p>
 * A CCW goes out with FC_ISSUE_CCW. Its buffer holds the 26-byte storage identifier of the box,
 * the LSS and CCA of the z/OS device it is issued through (a device of the target LSS, or of
 * another LSS of the box when z/OS sees no device in the target LSS), then the request frame of
 * SocketCommunicationHandler under the z/OS command ID. The results come back through
 * FC_GET_CCW_RESULTS, see ZOSResultsProcessor.
 */
public class ZOSSocketCommunicationHandler extends SocketCommunicationHandler implements ZOSSDMConstants {

	/**
	 * 26 bytes of storage identifier, then one byte of LSS and one byte of CCA.
	 */
	private static final int DEVICE_HEADER_SIZE = 28;

	/** z/OS command IDs are unique over all handlers, as handlers share one connection. */
	private static final AtomicInteger zosCommandIDGenerator = new AtomicInteger(1);

	private final ZOSID zosid;
	private final String essName;

	/** Whether z/OS sees devices in an LSS of this box, by LSS number. */
	private final Map<Integer, Boolean> isCkdMap = new Hashtable<Integer, Boolean>();

	ZOSSocketCommunicationHandler(String essName, int port, String username, String password,
			boolean useEncryption, boolean useAuthentication, EventHandler eventHandler, ESSAPIClient apiClient,
			int commandTimeoutSecs, int connectionTimeoutSecs, boolean testConnectionMode,
			boolean isSequenceNumberNeeded, String uniqueName, int essniQueueSize, ZOSID zosid)
			throws ClientCreationException {
		super(essName, port, username, password, useEncryption, useAuthentication, eventHandler, apiClient,
				commandTimeoutSecs, connectionTimeoutSecs, testConnectionMode, isSequenceNumberNeeded, uniqueName,
				essniQueueSize, zosid);
		this.zosid = zosid;
		this.essName = essName;
		IZOSConnectionMonitor conn = ZOSConnectionManager.findConnectionByID(zosid);
		// With no connection for the ZOSID the handler is neither added nor registered, and
		// sendCommand later returns -1.
		if (conn != null) {
			conn.addCluster(this);
			if (conn.isConnected()) {
				registerForEvents();
			}
		}
	}

	/**
	 * A z/OS cluster has no FCCW connection; its state is kept by a ZOSCCWSocketConnectionMonitor.
	 */
	@Override
	protected SocketConnectionMonitor createSocketConnectionMonitor(String hostname, int port, String username,
			String password, boolean useEncryption, boolean useAuthentication, EventHandler eventHandler,
			boolean testConnectionMode, boolean isSequenceNumberNeeded, String uniqueName, int essniQueueSize,
			ZOSID zosid) throws ClientCreationException {
		// The port and the password are not passed on to the z/OS monitor.
		return new ZOSCCWSocketConnectionMonitor(hostname, useEncryption, useAuthentication, this, eventHandler,
				testConnectionMode, isSequenceNumberNeeded, uniqueName, essniQueueSize, zosid);
	}

	public ZOSID getZOSID() {
		return zosid;
	}

	/**
	 * Registers this storage system with the event manager of its z/OS connection, so that the
	 * events z/OS reports for it reach this client.
	 */
	public void registerForEvents() {
		final String METHOD_NAME = "registerForEvents";
		IZOSConnectionMonitor conn = ZOSConnectionManager.findConnectionByID(zosid);
		if (conn == null || conn.getEventManager() == null) {
			Logger.info(this, METHOD_NAME, "No event manager for " + zosid + ", box " + essName);
			return;
		}
		// The lookup runs discovery. A box missing from the discovery results is not registered,
		// and nothing is logged.
		ZOSStorageSystemElement element = findStorageSystem(conn);
		if (element != null) {
			conn.getEventManager().addZOSSocketCommunicationHandler(this, element);
		}
	}

	/**
	 * Forgets which LSSs hold z/OS devices, so the next command looks them up again.
	 */
	public void clearIsCkdMap() {
		isCkdMap.clear();
	}

	/**
	 * Sends the CCW through z/OS and waits for all its results, at most the command timeout.
	 *
	 * @return the result built by the CCW; return code -1 when it could not be sent or timed out
	 */
	@Override
	public CCWReturn sendCommand(CCWBuffer ccw) {
		final String METHOD_NAME = "sendCommand(CCWBuffer)";
		IZOSConnectionMonitor conn = ZOSConnectionManager.findConnectionByID(zosid);
		if (conn == null || !conn.isConnected()) {
			Logger.warn(this, METHOD_NAME, "Not connected to z/OS: " + zosid);
			return ccw.buildResultData(-1);
		}
		byte[] device = findDevice(conn, ccw.getLSSNumber());
		if (device == null) {
			Logger.warn(this, METHOD_NAME, "No z/OS device for box " + essName + ", LSS 0x"
					+ Integer.toHexString(ccw.getLSSNumber()));
			return ccw.buildResultData(RC_DEVICE_NOT_FOUND);
		}

		CommandInformation info = new CommandInformation(getCommandIDGenerator());
		// The mask keeps IDs non-negative once the shared counter wraps: getAndIncrement returning
		// Integer.MIN_VALUE yields 0.
		int zosCmdID = zosCommandIDGenerator.getAndIncrement() & 0x7FFFFFFF;
		byte[] ids = ccw.getCCWIdentifierBuffer() == null ? new byte[0] : ccw.getCCWIdentifierBuffer();
		// every CCW of the chain needs a CCA in the identifier buffer to file its result under
		ids = Arrays.copyOf(ids, Math.max(ids.length, ccw.getNumberCCWs() * 4));
		// The padding adds zeros, 4 bytes per CCW: a 3-CCW chain with an 8-byte identifier buffer
		// gets 12 bytes.
		ZOSCCWResult result = new ZOSCCWResult(ccw.getNumberCCWs(), info, ids, zosCmdID, ccw.getCCWType(), this);
		Integer key = Integer.valueOf(zosCmdID);
		// All three maps are filled before the send, so a result fetched immediately afterwards
		// already finds its entry.
		commandInfoMap.put(Integer.valueOf(info.getCommandID()), info);
		conn.getZOSOutstandingCommandIds().put(key, info);
		conn.getCommandResultsMap().put(key, result);

		byte[] frame = buildFrame(zosCmdID, ccw);
		byte[] buffer = new byte[DEVICE_HEADER_SIZE + frame.length];
		System.arraycopy(device, 0, buffer, 0, DEVICE_HEADER_SIZE);
		System.arraycopy(frame, 0, buffer, DEVICE_HEADER_SIZE, frame.length);
		int rc = conn.getCCWPipeWrapper().sendzOSCommand(FC_ISSUE_CCW, buffer.length, buffer);
		if (rc == RC_SUCCESSFUL || rc == RC_IN_PROGRESS_CCW) {
			// The command timeout is in seconds and converted to milliseconds; 30 s waits at most
			// 30000 ms.
			info.callWait(getCommandTimeoutSecs() * 1000);
		} else {
			Logger.warn(this, METHOD_NAME, "FC_ISSUE_CCW failed for command " + zosCmdID + ": rc = " + rc);
		}
		// The entries are removed on every path, so a result arriving late is logged as unknown by
		// ZOSResultsProcessor.
		conn.getZOSOutstandingCommandIds().remove(key);
		conn.getCommandResultsMap().remove(key);
		commandInfoMap.remove(Integer.valueOf(info.getCommandID()));
		if (!info.isCommandCompleted()) {
			// An incomplete command returns -1 if the issue succeeded (a timeout), and otherwise
			// the failing FC_ISSUE_CCW code.
			return ccw.buildResultData(rc == RC_SUCCESSFUL || rc == RC_IN_PROGRESS_CCW ? -1 : rc);
		}
		return ccw.buildResultData(info.getReturnCode(), info.getResponseData());
	}

	/**
	 * Closes the cluster and stops receiving the events of its storage system.
	 */
	@Override
	public void disconnect() {
		// The base disconnect runs first; the cluster and event cleanup then happen only if the
		// z/OS connection still exists.
		super.disconnect();
		IZOSConnectionMonitor conn = ZOSConnectionManager.findConnectionByID(zosid);
		if (conn == null) {
			return;
		}
		conn.removeCluster(this);
		if (conn.getEventManager() != null) {
			ZOSStorageSystemElement element = findStorageSystem(conn);
			if (element != null) {
				conn.getEventManager().removeZOSSocketCommunicationHandler(element);
			}
		}
	}

	/**
	 * The storage system record of this box in the discovery results of the connection.
	 */
	private ZOSStorageSystemElement findStorageSystem(IZOSConnectionMonitor conn) {
		ZOSFDSDHeader header = findHeader(conn);
		return header == null ? null : findElement(header);
	}

	private ZOSFDSDHeader findHeader(IZOSConnectionMonitor conn) {
		// Each call asks the discovery helper again. The first header whose elements include this
		// box's name is chosen.
		ZOSDiscoveryResult res = conn.getZOSDiscoveryHelper().discover(true);
		if (res == null || !res.isSuccessful() || res.getHeaders() == null) {
			return null;
		}
		for (ZOSFDSDHeader header : res.getHeaders()) {
			if (findElement(header) != null) {
				return header;
			}
		}
		return null;
	}

	private ZOSStorageSystemElement findElement(ZOSFDSDHeader header) {
		for (ZOSStorageSystemElement element : header.getStorageSystemElements()) {
			try {
				if (essName.equals(element.getESSName())) {
					return element;
				}
			} catch (UnsupportedEncodingException e) {
				Logger.exception(this, "findElement", e);
			}
		}
		return null;
	}

	/**
	 * The storage identifier, LSS and CCA of the z/OS device a CCW for the LSS is issued
	 * through, or null when z/OS sees no device of this box.
	 */
	private byte[] findDevice(IZOSConnectionMonitor conn, int lss) {
		ZOSFDSDHeader header = findHeader(conn);
		if (header == null) {
			return null;
		}
		// Never null here, because findHeader only returns headers in which findElement found this
		// box.
		ZOSStorageSystemElement element = findElement(header);
		ESSConfig config;
		try {
			config = header.getESSConfigNoWWNN(element);
		} catch (UnsupportedEncodingException e) {
			Logger.exception(this, "findDevice", e);
			return null;
		}
		// An LSS counts as holding a z/OS device when its first volume number is 0 or more; the
		// answer is cached per LSS.
		Boolean isCkd = isCkdMap.get(Integer.valueOf(lss));
		if (isCkd == null) {
			LSSConfig lssConfig = config.getLss(lss);
			isCkd = Boolean.valueOf(lssConfig != null && lssConfig.getFirstVolumeNumber() >= 0);
			isCkdMap.put(Integer.valueOf(lss), isCkd);
		}
		// Falls back to the first LSS of the box that has a device. If LSS 0x10 has none and LSS
		// 0x00 has first volume 0x05, bytes 26 and 27 become 0x00 and 0x05.
		LSSConfig through = isCkd.booleanValue() ? config.getLss(lss) : null;
		if (through == null || through.getFirstVolumeNumber() < 0) {
			for (LSSConfig candidate : config.getAllLssConfigs()) {
				if (candidate.getFirstVolumeNumber() >= 0) {
					through = candidate;
					break;
				}
			}
		}
		if (through == null || through.getFirstVolumeNumber() < 0) {
			return null;
		}
		byte[] device = new byte[DEVICE_HEADER_SIZE];
		byte[] storageId = element.getStorageIdentifierBytes();
		// The storage identifier fills the start of the header, ahead of the LSS and CCA bytes at
		// 26 and 27.
		System.arraycopy(storageId, 0, device, 0, storageId.length);
		device[26] = (byte) through.getLssNumber();
		device[27] = (byte) through.getFirstVolumeNumber();
		return device;
	}
}
