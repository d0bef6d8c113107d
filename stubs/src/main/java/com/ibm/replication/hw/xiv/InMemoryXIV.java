/*
 * Device stand-in: an in-memory XIV system behind the XIV client API. The systems, their pools and
 * volumes come from xiv-systems.txt; each answers on its address, which points at this machine.
 * The services of a connected XIVClient work on this state (consistency groups, snapshots, snap
 * groups, mirrors to the other systems, schedules), and the system reports each change as an
 * event to the clients connected to it.
 */
package com.ibm.replication.hw.xiv;

import com.ibm.replication.hw.xiv.cg.ConsistencyGroup;
import com.ibm.replication.hw.xiv.event.Event;
import com.ibm.replication.hw.xiv.event.EventService;
import com.ibm.replication.hw.xiv.mirroring.Interval;
import com.ibm.replication.hw.xiv.pool.Pool;
import com.ibm.replication.hw.xiv.system.Configuration;
import com.ibm.replication.hw.xiv.volume.Volume;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class InMemoryXIV {
	private static final String DATA_FILE = "/xiv-systems.txt";
	/** Blocks of 512 bytes in one GB as the system counts it (10^9 bytes). */
	private static final long BLOCKS_PER_GB = 1000000000L / 512;
	private static Map<String, InMemoryXIV> systems;

	private final Configuration configuration;
	private final String address;
	private final String user;
	private final String password;
	private int nextID = 1;

	/** The pools, volumes (snapshots included), consistency groups and schedules, by name. */
	public final Map<String, Pool> pools = new LinkedHashMap<String, Pool>();
	public final Map<String, Volume> volumes = new LinkedHashMap<String, Volume>();
	public final Map<String, ConsistencyGroup> consistencyGroups = new LinkedHashMap<String, ConsistencyGroup>();
	public final Map<String, Interval> schedules = new LinkedHashMap<String, Interval>();
	/** The snap groups by name, each with the name of the consistency group it was taken of. */
	public final Map<String, String> snapGroups = new LinkedHashMap<String, String>();
	private final List<EventService> eventServices = new ArrayList<EventService>();

	private InMemoryXIV(String[] f) {
		configuration = new Configuration(f[1], f[2], f[3], f[1].substring(Math.max(0, f[1].length() - 5)));
		address = f[4];
		user = f[5];
		password = f[6];
		// the schedules every system has from the start
		schedules.put("min_interval", Interval.getInterval(20));
		schedules.put("never", Interval.getInterval(0));
	}

	private static synchronized Map<String, InMemoryXIV> systems() {
		if (systems == null) {
			systems = new LinkedHashMap<String, InMemoryXIV>();
			InMemoryXIV x = null;
			try (InputStream in = InMemoryXIV.class.getResourceAsStream(DATA_FILE);
				BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				for (String line; (line = r.readLine()) != null;) {
					String[] f = line.trim().split("\\s+");
					if (f[0].equals("system")) {
						x = new InMemoryXIV(f);
						systems.put(x.getName(), x);
					} else if (f[0].equals("pool")) {
						x.pools.put(f[2], new Pool(f[1], f[2], Long.parseLong(f[3]) * 1000 * 1000 * 1000 / (1024 * 1024)));
					} else if (f[0].equals("volume")) {
						x.addVolume(f[1], x.pools.get(f[2]), Long.parseLong(f[3]));
					}
				}
			} catch (IOException | RuntimeException e) {
				throw new IllegalStateException("Cannot read " + DATA_FILE, e);
			}
		}
		return systems;
	}

	/**
	 * Signs on to the system on the address.
	 *
	 * @throws XIVIOException if the address is not this machine's or no system is on it
	 * @throws XIVAuthenticationFailedException if the system refuses the user and password
	 */
	static InMemoryXIV signOn(InetSocketAddress socketAddress, PasswordCredentials credentials) throws XIVException {
		try {
			InetAddress inet = socketAddress.getAddress() != null ? socketAddress.getAddress()
				: InetAddress.getByName(socketAddress.getHostString());
			if (inet.isLoopbackAddress() || NetworkInterface.getByInetAddress(inet) != null) {
				for (InMemoryXIV x : systems().values()) {
					if (InetAddress.getByName(x.address).equals(inet)) {
						if (!x.user.equals(credentials.getUserName()) || !x.password.equals(credentials.getPassword())) {
							throw new XIVAuthenticationFailedException("User " + credentials.getUserName() + " refused by " + x.getName());
						}
						return x;
					}
				}
			}
		} catch (IOException e) {
			throw new XIVIOException("Cannot reach " + socketAddress + ": " + e.getMessage());
		}
		throw new XIVIOException("No XIV system at " + socketAddress);
	}

	/** @return the system of that name, or null */
	public static InMemoryXIV byName(String name) {
		return systems().get(name);
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public String getName() {
		return configuration.getSystemName();
	}

	public String getSerial() {
		return configuration.getSerialNumber();
	}

	public String getAddress() {
		return address;
	}

	public String nextID() {
		return Integer.toString(nextID++);
	}

	/** @return the system's time as it prints it */
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private void addVolume(String name, Pool pool, long sizeGB) {
		Volume v = new Volume(nextID());
		v.setName(name);
		v.setPool(pool.getId());
		v.setPoolName(pool.getName());
		v.setSize(Long.toString(sizeGB));
		v.setSizeMiB(Long.toString(sizeGB * 1000 * 1000 * 1000 / (1024 * 1024)));
		v.setCapacity(Long.toString(sizeGB * BLOCKS_PER_GB));
		v.setUsedCapacity("0");
		v.setSerial(v.getId());
		v.setWwn(String.format("001738%s%04X", getSerial(), Integer.parseInt(v.getId())));
		v.setCgName("");
		v.setSgName("");
		v.setMasterName("");
		v.setMasterId("");
		v.setLocked("no");
		v.setModified("no");
		v.setMirrored("no");
		v.setInternal("no");
		v.setLockedByPool("no");
		v.setCreator("admin");
		v.setCreatorCategory("storageadmin");
		volumes.put(name, v);
	}

	/** @throws XIVCommandException VOLUME_BAD_NAME if there is no such volume */
	public Volume volume(String name) throws XIVCommandException {
		Volume v = volumes.get(name);
		if (v == null) {
			throw new XIVCommandException("VOLUME_BAD_NAME");
		}
		return v;
	}

	/** @throws XIVCommandException CONS_GROUP_DOES_NOT_EXIST if there is no such group */
	public ConsistencyGroup consistencyGroup(String name) throws XIVCommandException {
		ConsistencyGroup cg = consistencyGroups.get(name);
		if (cg == null) {
			throw new XIVCommandException("CONS_GROUP_DOES_NOT_EXIST");
		}
		return cg;
	}

	/** @return the volumes (not snapshots) that belong to the group, in creation order */
	public List<Volume> members(String cgName) {
		List<Volume> members = new ArrayList<Volume>();
		for (Volume v : volumes.values()) {
			if (!v.isSnapshot() && cgName.equals(v.getCgName())) {
				members.add(v);
			}
		}
		return members;
	}

	void connect(EventService eventService) {
		synchronized (eventServices) {
			eventServices.add(eventService);
		}
	}

	void disconnect(EventService eventService) {
		synchronized (eventServices) {
			eventServices.remove(eventService);
		}
	}

	/** Reports the event to every client connected to this system. */
	public void fire(Event event) {
		synchronized (eventServices) {
			for (EventService s : eventServices) {
				s.post(event);
			}
		}
	}
}
