/*
 * Stand-in for the HMC client library (outside code): a signed-on connection to an HMC, which
 * lists the storage systems it manages (the in-memory stand-ins of StorageFacility), gives their
 * configuration, opens FastCCW streams to them, answers copy services queries from their state and
 * exports their configuration data files, and reports the changes of state of remote copy pairs
 * as events to the listener a connection sets.
 * The HMC is reached at any address that points at this machine; it takes any user and password,
 * as no sign-on service is run here.
 */
package com.ibm.storage.ess.ni.application.fastccw;

import com.ibm.storage.ess.ni.application.fastccw.StorageFacility.Box;
import com.ibm.storage.ess.ni.application.fastccw.StorageFacility.Flash;
import com.ibm.storage.ess.ni.application.fastccw.StorageFacility.Lss;
import com.ibm.storage.ess.ni.application.fastccw.StorageFacility.Pair;
import com.ibm.storage.ess.ni.application.fastccw.StorageFacility.Volume;
import com.ibm.storage.ess.ni.application.results.NICopyServicesQueryResult;
import com.ibm.storage.ess.ni.application.results.NIExportFileResult;
import com.ibm.storage.ess.ni.application.results.NIFlashCopyAttribute;
import com.ibm.storage.ess.ni.application.results.NIPPRCAttribute;
import com.ibm.storage.ess.ni.application.results.NIRelationship;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableStorageServerException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.function.Consumer;

public class NIHMCConnection {

	/** How often the HMC looks for pairs whose state changed. */
	private static final long EVENT_MILLIS = 250;

	/** The connections that take events; one no longer used drops out. */
	private static final Set<NIHMCConnection> LISTENING = Collections
			.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<NIHMCConnection, Boolean>()));

	private static Timer eventTimer;

	/** The state of each remote copy pair as last reported. */
	private static Map<Pair, Integer> reported = new HashMap<Pair, Integer>();

	private final String hmcAddress;

	private volatile Consumer<NIRelationship> eventListener;

	/**
	 * Signs on to the HMC at hmcAddress.
	 *
	 * @throws NIUnavailableServerException reason 2 when the address does not point at this machine
	 * @throws NIUnauthorizedServerException code 1 when the user or password is empty
	 */
	public NIHMCConnection(String hmcAddress, String user, String password) throws NIServerException {
		checkAddress(hmcAddress);
		if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
			throw new NIUnauthorizedServerException("User and password are required by " + hmcAddress, 1);
		}
		this.hmcAddress = hmcAddress;
	}

	/** The HMC stand-in runs on this machine only. */
	static void checkAddress(String hmcAddress) throws NIUnavailableServerException {
		try {
			InetAddress address = InetAddress.getByName(hmcAddress);
			if (address.isLoopbackAddress() || address.isAnyLocalAddress()
					|| NetworkInterface.getByInetAddress(address) != null) {
				return;
			}
		} catch (IOException e) {
			// unknown host: refused below
		}
		throw new NIUnavailableServerException("No HMC answers at " + hmcAddress, 2);
	}

	public String getHmcAddress() {
		return hmcAddress;
	}

	/** The names (type.sequence) of the storage systems this HMC manages. */
	public String[] getStorageSystemNames() {
		return StorageFacility.boxes().keySet().toArray(new String[0]);
	}

	/**
	 * The configuration of the storage system: its LSSs and volumes, in the byte layout of the
	 * configuration query (version 3).
	 */
	public byte[] getConfiguration(String essName) throws NIServerException {
		Box box = box(essName);
		synchronized (StorageFacility.class) {
			return CCWProcessor.configuration(box);
		}
	}

	/** Opens the FastCCW stream to a cluster of the storage system. */
	public NIFastCCWIOStream openFastCCWIOStream(String essName, int clusterNumber, int queueSize)
			throws NIServerException {
		return new NIFastCCWIOStream(hmcAddress, essName, clusterNumber, queueSize);
	}

	/** The FlashCopy relationships of the volumes startVolume to endVolume of the LSS. */
	public NICopyServicesQueryResult queryFlashCopy(String essName, int lss, int startVolume, int endVolume)
			throws NIServerException {
		Box box = box(essName);
		List<NIRelationship> result = new ArrayList<NIRelationship>();
		synchronized (StorageFacility.class) {
			List<Flash> seen = new ArrayList<Flash>();
			for (int v = startVolume; v <= endVolume; v++) {
				Volume vol = box.volume(lss, v);
				for (Flash f : vol == null ? new ArrayList<Flash>() : vol.flashes) {
					if (seen.contains(f)) {
						continue;
					}
					seen.add(f);
					long remaining = f.tracksRemaining();
					result.add(new NIRelationship(id(f.source), id(f.target), new NIFlashCopyAttribute(true,
							f.sequenceNumber, remaining, f.backgroundCopy && remaining > 0, f.persistent,
							f.changeRecording, f.revertible, f.sourceWriteInhibited, f.targetWriteInhibited,
							f.spaceEfficientTarget, false, false)));
				}
			}
		}
		return new NICopyServicesQueryResult(0, result);
	}

	/**
	 * The remote copy pairs of the volumes startVolume to endVolume of the LSS: those they are
	 * primary of when issueToSource, else those they are secondary of.
	 */
	public NICopyServicesQueryResult queryPPRC(boolean issueToSource, String essName, int lss, int startVolume,
			int endVolume) throws NIServerException {
		Box box = box(essName);
		List<NIRelationship> result = new ArrayList<NIRelationship>();
		synchronized (StorageFacility.class) {
			for (int v = startVolume; v <= endVolume; v++) {
				Volume vol = box.volume(lss, v);
				List<Pair> pairs = new ArrayList<Pair>();
				if (vol != null && issueToSource) {
					pairs.addAll(vol.primaryOf);
				} else if (vol != null && vol.secondaryOf != null) {
					pairs.add(vol.secondaryOf);
				}
				for (Pair p : pairs) {
					result.add(pprc(p, issueToSource));
				}
			}
		}
		return new NICopyServicesQueryResult(0, result);
	}

	/** The pair as its primary, or its secondary (states times 8), reports it. */
	private static NIRelationship pprc(Pair p, boolean atPrimary) {
		p.advance();
		int state = p.isSuspended() ? 4 : p.state == StorageFacility.PAIR_FULL_DUPLEX ? 1 : 2;
		return new NIRelationship(id(p.primary), id(p.secondary), new NIPPRCAttribute(true, atPrimary ? state
				: state * 8, !p.extendedDistance, p.extendedDistance, p.copyDone() ? 1 : 0, p.outOfSyncTracks(),
				p.isSuspended() ? p.state : 0));
	}

	/**
	 * Has the HMC report to the listener each change of state of a remote copy pair of its storage
	 * systems, from the primary and from the secondary as queryPPRC reports it; a pair that ends
	 * is reported from the primary with state 0.
	 */
	public void setEventListener(Consumer<NIRelationship> listener) {
		eventListener = listener;
		LISTENING.add(this);
		synchronized (LISTENING) {
			if (eventTimer == null) {
				eventTimer = new Timer("HMC events", true);
				eventTimer.schedule(new TimerTask() {
					public void run() {
						reportChanges();
					}
				}, EVENT_MILLIS, EVENT_MILLIS);
			}
		}
	}

	private static void reportChanges() {
		List<NIRelationship> events = new ArrayList<NIRelationship>();
		synchronized (StorageFacility.class) {
			Map<Pair, Integer> now = new HashMap<Pair, Integer>();
			for (Box box : StorageFacility.boxes().values()) {
				for (Lss lss : box.lsss.values()) {
					for (Volume v : lss.volumes.values()) {
						for (Pair p : v.primaryOf) {
							p.advance();
							now.put(p, Integer.valueOf(p.state));
							if (!Integer.valueOf(p.state).equals(reported.remove(p))) {
								events.add(pprc(p, true));
								events.add(pprc(p, false));
							}
						}
					}
				}
			}
			for (Pair p : reported.keySet()) {
				events.add(new NIRelationship(id(p.primary), id(p.secondary), new NIPPRCAttribute(true, 0,
						!p.extendedDistance, p.extendedDistance, 0, 0, 0)));
			}
			reported = now;
		}
		List<NIHMCConnection> connections;
		synchronized (LISTENING) {
			connections = new ArrayList<NIHMCConnection>(LISTENING);
		}
		for (NIHMCConnection connection : connections) {
			for (NIRelationship event : events) {
				connection.eventListener.accept(event);
			}
		}
	}

	/**
	 * Writes the configuration data files of the storage system type.sequence into the directory:
	 * "pokable", its configuration (layout of the configuration query), and "ics", its remote copy
	 * pairs and FlashCopy relationships, one per line. A file that exists is kept unless
	 * forceOverwrite, and its result is unsuccessful.
	 */
	public NIExportFileResult[] exportConfigurationDataFiles(String type, String sequence, File directory,
			boolean forceOverwrite) throws NIServerException {
		Box box = box(type + "." + sequence);
		String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		StringBuilder ics = new StringBuilder();
		byte[] pokable;
		synchronized (StorageFacility.class) {
			pokable = CCWProcessor.configuration(box);
			for (Lss lss : box.lsss.values()) {
				for (Volume v : lss.volumes.values()) {
					for (Pair p : v.primaryOf) {
						p.advance();
						ics.append("pprc ").append(v.id()).append(' ').append(p.secondary.id()).append(" state ")
								.append(p.state).append(p.extendedDistance ? " xd" : "").append('\n');
					}
					for (Flash f : v.flashes) {
						if (f.source == v) {
							ics.append("flash ").append(v.id()).append(' ').append(f.target.id()).append(" sequence ")
									.append(f.sequenceNumber).append('\n');
						}
					}
				}
			}
		}
		return new NIExportFileResult[] { export(directory, type + "." + sequence + ".pokable", pokable, "pokable",
				timeStamp, forceOverwrite), export(directory, type + "." + sequence + ".ics",
						ics.toString().getBytes(StandardCharsets.UTF_8), "ics", timeStamp, forceOverwrite) };
	}

	private static NIExportFileResult export(File directory, String name, byte[] data, String type, String timeStamp,
			boolean forceOverwrite) {
		File file = new File(directory, name);
		try {
			if (file.exists() && !forceOverwrite) {
				return new NIExportFileResult(false, type, name, timeStamp);
			}
			Files.write(file.toPath(), data);
			return new NIExportFileResult(true, type, name, timeStamp);
		} catch (IOException e) {
			return new NIExportFileResult(false, type, name, timeStamp);
		}
	}

	private static Box box(String essName) throws NIUnavailableStorageServerException {
		Box box = StorageFacility.box(essName);
		if (box == null) {
			throw new NIUnavailableStorageServerException("Storage system " + essName + " is not managed here");
		}
		return box;
	}

	private static NIVolumeID id(Volume v) {
		Box b = v.lss.box;
		return new NIVolumeID(new NILSSID(new NIESSID(b.type, b.sequence), v.lss.number), v.number);
	}
}
