/*
 * Device stand-in: an in-memory SVC cluster behind the SVC CLI API. The clusters, their io groups
 * and volumes come from svc-clusters.txt; each answers on its address, which points at this
 * machine. It takes the CLI command lines the project sends (svcinfo ls..., svctask mk/ch/rm/
 * prestart/start/stop/switch on FlashCopy maps, remote copy relationships, their consistency
 * groups and partnerships), keeps what they create and answers the listings from that state.
 */
package com.ibm.svc.cli.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

class InMemoryCluster {
	private static final String DATA_FILE = "/svc-clusters.txt";
	private static final long GIB = 1024L * 1024 * 1024;
	/** Seconds a background copy at a non-zero copy rate takes. */
	private static final long COPY_SECONDS = 10;
	private static final Set<String> SWITCHES = new HashSet<String>(Arrays.asList("-force", "-prep", "-incremental",
		"-autodelete", "-global", "-sync", "-access", "-noconsistgrp", "-nohdr", "-bytes", "-start", "-stop", "-clean", "-restore"));

	private static final String[] VDISK = { "id", "name", "IO_group_id", "IO_group_name", "status", "capacity", "type", "FC_id",
		"FC_name", "RC_id", "RC_name", "vdisk_UID", "fc_map_count", "copy_count", "se_copy_count", "autoexpand", "grainsize" };
	private static final String[] SEVDISKCOPY = { "vdisk_id", "vdisk_name", "copy_id", "capacity", "autoexpand", "grainsize" };
	private static final String[] FCMAP = { "id", "name", "source_vdisk_id", "source_vdisk_name", "target_vdisk_id",
		"target_vdisk_name", "group_id", "group_name", "status", "progress", "copy_rate", "incremental", "autodelete", "start_time" };
	private static final String[] FCCONSISTGRP = { "id", "name", "status", "start_time", "autodelete" };
	private static final String[] RCRELATIONSHIP = { "id", "name", "master_cluster_id", "master_cluster_name", "master_vdisk_id",
		"master_vdisk_name", "aux_cluster_id", "aux_cluster_name", "aux_vdisk_id", "aux_vdisk_name", "primary",
		"consistency_group_id", "consistency_group_name", "state", "progress", "copy_type", "freeze_time", "status" };
	private static final String[] RCCONSISTGRP = { "id", "name", "master_cluster_id", "master_cluster_name", "aux_cluster_id",
		"aux_cluster_name", "primary", "state", "relationship_count", "copy_type", "cycling_mode", "freeze_time", "status" };
	private static final String[] PARTNERSHIP = { "id", "name", "location", "partnership", "bandwidth" };
	private static final String[] CLUSTER = { "id", "name", "location", "partnership", "bandwidth", "id_alias",
		"cluster_IP_address", "cluster_IPv6_address" };
	private static final String[] NODE = { "id", "name", "status", "IO_group_id", "IO_group_name", "config_node", "product_mtm" };
	private static final String[] IOGRP = { "id", "name", "node_count", "vdisk_count", "host_count" };
	private static final String[] EVENTLOG = { "sequence_number", "last_timestamp", "object_type", "object_id", "object_name",
		"status", "event_id", "description" };
	/** The event ids of the state changes the cluster logs, by object type. */
	private static final Map<String, String> EVENT_IDS = new HashMap<String, String>();
	static {
		EVENT_IDS.put("fcmap", "050000");
		EVENT_IDS.put("fcconsistgrp", "050001");
		EVENT_IDS.put("rcrelationship", "050010");
		EVENT_IDS.put("rcconsistgrp", "050011");
	}

	private static Map<String, InMemoryCluster> clusters;
	/** Remote copy objects live on two clusters; their ids are unique across all clusters. */
	private static int nextRemoteCopyID = 0;

	private final String name;
	private final String id;
	private final String machineType;
	private final String address;
	private final Map<String, String> users = new HashMap<String, String>();
	private final List<String[]> ioGroups = new ArrayList<String[]>();
	/** Objects by type (vdisk, fcmap, fcconsistgrp, rcrelationship, rcconsistgrp, partnership, eventlog), each by id. */
	private final Map<String, Map<String, Map<String, String>>> objects = new HashMap<String, Map<String, Map<String, String>>>();
	/**
	 * In this stub, one counter numbers volumes, FlashCopy maps and FlashCopy consistency groups
	 * alike, so their ids interleave. Volumes loaded from the data file take 0 to n-1, and the
	 * first map made afterwards gets id n. A real SVC cluster numbers each object type on its own.
	 */
	private int nextID = 0;

	private InMemoryCluster(String[] f) {
		name = f[1];
		id = f[2];
		machineType = f[3];
		address = f[4];
		users.put(f[5], f[6]);
	}

	/**
	 * @return the cluster answering on the address (host, or host:port as the GUI gives it)
	 * @throws ConnectionException reason 2 if the address is not this machine's or no cluster is on it
	 */
	static InMemoryCluster at(String address) throws ConnectionException {
		try {
			InetAddress inet = InetAddress.getByName(address.matches("[^:]*:\\d+") ? address.substring(0, address.indexOf(':')) : address);
			if (inet.isLoopbackAddress() || NetworkInterface.getByInetAddress(inet) != null) {
				for (InMemoryCluster c : all().values()) {
					if (InetAddress.getByName(c.address).equals(inet)) {
						return c;
					}
				}
			}
		} catch (IOException e) {
			throw new ConnectionException(2, "No SSH server found at " + address + ": " + e.getMessage());
		}
		throw new ConnectionException(2, "No SSH server found at " + address);
	}

	private static synchronized Map<String, InMemoryCluster> all() {
		if (clusters == null) {
			clusters = new LinkedHashMap<String, InMemoryCluster>();
			InMemoryCluster c = null;
			try (InputStream in = InMemoryCluster.class.getResourceAsStream(DATA_FILE);
				BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				for (String line; (line = r.readLine()) != null;) {
					String[] f = line.trim().split("\\s+");
					if (f[0].equals("cluster")) {
						c = new InMemoryCluster(f);
						clusters.put(c.name, c);
					} else if (f[0].equals("iogrp")) {
						c.ioGroups.add(new String[] { f[1], f[2], f[3] });
					} else if (f[0].equals("vdisk")) {
						c.addVDisk(f[1], f[2], Long.parseLong(f[3]) * GIB, f.length > 4 && f[4].equals("se"));
					}
				}
			} catch (IOException | RuntimeException e) {
				throw new IllegalStateException("Cannot read " + DATA_FILE, e);
			}
		}
		return clusters;
	}

	String getMachineType() {
		return machineType;
	}

	String getPassword(String user) {
		return users.get(user);
	}

	private void addVDisk(String vdiskName, String ioGroupName, long capacity, boolean spaceEfficient) {
		String ioGroupID = null;
		for (String[] g : ioGroups) {
			if (g[1].equals(ioGroupName)) {
				ioGroupID = g[0];
			}
		}
		String vid = Integer.toString(nextID++);
		Map<String, String> v = row(VDISK, vid, vdiskName);
		v.put("IO_group_id", ioGroupID);
		v.put("IO_group_name", ioGroupName);
		v.put("status", "online");
		// Capacity is always listed in bytes in this stub; the -bytes switch is accepted but
		// changes nothing. A real SVC cluster shows a unit such as GB unless -bytes is given.
		v.put("capacity", Long.toString(capacity));
		v.put("type", "striped");
		v.put("vdisk_UID", String.format("6005076801%s%08X", id.substring(Math.max(0, id.length() - 8)), Integer.parseInt(vid)));
		v.put("copy_count", "1");
		v.put("se_copy_count", spaceEfficient ? "1" : "0");
		v.put("autoexpand", spaceEfficient ? "on" : "");
		v.put("grainsize", spaceEfficient ? "256" : "");
		table("vdisk").put(vid, v);
	}

	private static Map<String, String> row(String[] columns, String id, String name) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		for (String c : columns) {
			r.put(c, "");
		}
		r.put("id", id);
		r.put("name", name);
		return r;
	}

	private Map<String, Map<String, String>> table(String type) {
		Map<String, Map<String, String>> t = objects.get(type);
		if (t == null) {
			t = new LinkedHashMap<String, Map<String, String>>();
			objects.put(type, t);
		}
		return t;
	}

	/** A command failure, carrying the CMMVC message the cluster prints. */
	private static class Failure extends Exception {
		private static final long serialVersionUID = 1L;

		Failure(String message) {
			super(message);
		}
	}

	private Map<String, String> find(String type, String idOrName) throws Failure {
		if (idOrName != null) {
			Map<String, String> o = table(type).get(idOrName);
			if (o != null) {
				return o;
			}
			for (Map<String, String> r : table(type).values()) {
				if (idOrName.equals(r.get("name"))) {
					return r;
				}
			}
		}
		throw new Failure("CMMVC5753E The specified object does not exist or is not a suitable candidate.");
	}

	private static String required(Map<String, String> args, String flag) throws Failure {
		String v = args.get(flag);
		if (v == null || v.isEmpty()) {
			throw new Failure("CMMVC5707E Required parameters are missing: " + flag);
		}
		return v;
	}

	/**
	 * Runs one command line.
	 *
	 * @return the standard output and the error text; the error text is empty on success
	 */
	String[] run(String commandLine) {
		List<String> words = new ArrayList<String>(Arrays.asList(commandLine.trim().split("\\s+")));
		if (words.get(0).equals("svcinfo") || words.get(0).equals("svctask")) {
			words.remove(0);
		}
		String cmd = words.get(0);
		Map<String, String> args = new HashMap<String, String>();
		String object = null;
		for (int i = 1; i < words.size(); i++) {
			String w = words.get(i);
			if (w.equals("-filtervalue") && args.containsKey(w) && i + 1 < words.size()) {
				args.put(w, args.get(w) + ":" + words.get(++i));
			} else if (w.startsWith("-") && !SWITCHES.contains(w) && i + 1 < words.size()) {
				args.put(w, words.get(++i));
			} else if (w.startsWith("-")) {
				args.put(w, "");
			} else {
				object = w;
			}
		}
		try {
			synchronized (InMemoryCluster.class) {
				return new String[] { execute(cmd, args, object), "" };
			}
		} catch (Failure f) {
			return new String[] { "", f.getMessage() };
		}
	}

	private String execute(String cmd, Map<String, String> args, String object) throws Failure {
		advanceCopies();
		// Without -delim, this stub joins columns with a single space. A real SVC cluster pads
		// undelimited listings into aligned columns.
		String delim = args.containsKey("-delim") ? args.get("-delim") : " ";
		switch (cmd) {
		case "lscluster":
			return list(clusterRows(), CLUSTER, args, object, delim);
		case "lssystem":
			return detail(systemRow(), delim);
		case "lsnode":
			return list(nodeRows(), NODE, args, object, delim);
		case "lsiogrp":
			return list(ioGroupRows(), IOGRP, args, object, delim);
		case "showtimezone":
			// The time zone here is the default of the JVM running this stub, and systemRow
			// reports the same. A real SVC cluster reports the time zone configured on it.
			return "id" + delim + "timezone\n0" + delim + TimeZone.getDefault().getID();
		case "lsvdisk":
			return list(table("vdisk").values(), VDISK, args, object, delim);
		case "lssevdiskcopy":
			return list(seCopyRows(), SEVDISKCOPY, args, object, delim);
		case "lsfcmap":
			return list(table("fcmap").values(), FCMAP, args, object, delim);
		case "lsfcconsistgrp":
			return list(table("fcconsistgrp").values(), FCCONSISTGRP, args, object, delim);
		case "lsrcrelationship":
			return list(table("rcrelationship").values(), RCRELATIONSHIP, args, object, delim);
		case "lsrcconsistgrp":
			return list(table("rcconsistgrp").values(), RCCONSISTGRP, args, object, delim);
		case "lspartnership":
			return list(table("partnership").values(), PARTNERSHIP, args, object, delim);
		case "lseventlog":
			return list(table("eventlog").values(), EVENTLOG, args, object, delim);
		case "mkfcconsistgrp":
			return makeFCConsistGrp(args);
		case "mkfcmap":
			return makeFCMap(args);
		case "chfcmap":
			return changeFCMap(find("fcmap", object), args);
		case "rmfcmap":
			return removeFCMap(find("fcmap", object), args.containsKey("-force"));
		case "rmfcconsistgrp":
			return removeFCConsistGrp(find("fcconsistgrp", object), args.containsKey("-force"));
		case "prestartfcmap":
		case "startfcmap":
		case "stopfcmap":
			return flashCopy(cmd.replace("fcmap", ""), Arrays.asList(find("fcmap", object)), null, args);
		case "prestartfcconsistgrp":
		case "startfcconsistgrp":
		case "stopfcconsistgrp":
			Map<String, String> group = find("fcconsistgrp", object);
			return flashCopy(cmd.replace("fcconsistgrp", ""), members("fcmap", "group_id", group), group, args);
		case "mkpartnership":
			return makePartnership(args, object);
		case "chpartnership":
			return changePartnership(find("partnership", object), args);
		case "rmpartnership":
			return removePartnership(find("partnership", object));
		case "mkrcconsistgrp":
			return makeRCConsistGrp(args);
		case "mkrcrelationship":
			return makeRCRelationship(args);
		case "chrcrelationship":
			return changeRCRelationship(find("rcrelationship", object), args);
		case "chrcconsistgrp":
			Map<String, String> changed = find("rcconsistgrp", object);
			if (args.containsKey("-cyclingmode")) {
				changed.put("cycling_mode", args.get("-cyclingmode"));
			}
			if (args.containsKey("-name")) {
				changed.put("name", newName("rcconsistgrp", "", "", args));
			}
			return "";
		case "rmrcrelationship":
			return removeRC("rcrelationship", find("rcrelationship", object));
		case "rmrcconsistgrp":
			Map<String, String> rcGroup = find("rcconsistgrp", object);
			if (!members("rcrelationship", "consistency_group_id", rcGroup).isEmpty() && !args.containsKey("-force")) {
				throw new Failure("CMMVC5935E The action failed because the consistency group is not empty.");
			}
			for (Map<String, String> r : members("rcrelationship", "consistency_group_id", rcGroup)) {
				r.put("consistency_group_id", "");
				r.put("consistency_group_name", "");
			}
			return removeRC("rcconsistgrp", rcGroup);
		case "startrcrelationship":
		case "stoprcrelationship":
		case "switchrcrelationship":
			return remoteCopy(cmd.replace("rcrelationship", ""), find("rcrelationship", object), args);
		case "startrcconsistgrp":
		case "stoprcconsistgrp":
		case "switchrcconsistgrp":
			return remoteCopy(cmd.replace("rcconsistgrp", ""), find("rcconsistgrp", object), args);
		default:
			throw new Failure("CMMVC6051E An unsupported action was selected: " + cmd);
		}
	}

	// ------------- listings -------------

	private String list(Collection<Map<String, String>> rows, String[] columns, Map<String, String> args, String object,
		String delim) throws Failure {
		if (object != null) {
			for (Map<String, String> r : rows) {
				if (object.equals(r.get("id")) || object.equals(r.get("name"))) {
					return detail(r, delim);
				}
			}
			throw new Failure("CMMVC5753E The specified object does not exist or is not a suitable candidate.");
		}
		String[] filters = args.containsKey("-filtervalue") ? args.get("-filtervalue").split(":") : new String[0];
		StringBuilder sb = new StringBuilder();
		if (!args.containsKey("-nohdr")) {
			sb.append(String.join(delim, columns));
		}
		for (Map<String, String> r : rows) {
			boolean selected = true;
			for (String filter : filters) {
				String[] f = filter.split("=", 2);
				selected &= f.length == 2 && matches(r.get(f[0]), f[1]);
			}
			if (!selected) {
				continue;
			}
			List<String> values = new ArrayList<String>();
			for (String c : columns) {
				values.add(r.get(c) == null ? "" : r.get(c));
			}
			sb.append(sb.length() > 0 ? "\n" : "").append(String.join(delim, values));
		}
		return sb.toString();
	}

	private static boolean matches(String value, String pattern) {
		if (value == null) {
			return false;
		}
		return pattern.endsWith("*") ? value.startsWith(pattern.substring(0, pattern.length() - 1)) : value.equals(pattern);
	}

	private static String detail(Map<String, String> r, String delim) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : r.entrySet()) {
			sb.append(sb.length() > 0 ? "\n" : "").append(e.getKey()).append(delim).append(e.getValue());
		}
		return sb.toString();
	}

	private String alias() {
		return id;
	}

	private List<Map<String, String>> clusterRows() {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		Map<String, String> local = row(CLUSTER, id, name);
		local.put("location", "local");
		local.put("id_alias", alias());
		local.put("cluster_IP_address", address);
		rows.add(local);
		for (Map<String, String> p : table("partnership").values()) {
			InMemoryCluster remote = all().get(p.get("name"));
			Map<String, String> r = row(CLUSTER, remote.id, remote.name);
			r.put("location", "remote");
			r.put("partnership", p.get("partnership"));
			r.put("bandwidth", p.get("bandwidth"));
			r.put("id_alias", remote.alias());
			r.put("cluster_IP_address", remote.address);
			rows.add(r);
		}
		return rows;
	}

	private Map<String, String> systemRow() {
		Map<String, String> r = row(new String[0], id, name);
		r.put("location", "local");
		r.put("id_alias", alias());
		r.put("product_name", CLIEnvironment.Platform.fromMachineType(machineType).getProductName());
		// The code level is a fixed value in this stub, while a real SVC cluster reports the level
		// of the software it runs.
		r.put("code_level", "7.8.1.0");
		r.put("console_IP", address + ":443");
		r.put("cluster_ntp_IP_address", "");
		r.put("time_zone", "0 " + TimeZone.getDefault().getID());
		r.put("cluster_IP_address", address);
		return r;
	}

	private List<Map<String, String>> nodeRows() {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		int n = 1;
		for (String[] g : ioGroups) {
			for (int i = 0; i < Integer.parseInt(g[2]); i++, n++) {
				Map<String, String> r = row(NODE, Integer.toString(n), "node" + n);
				r.put("status", "online");
				r.put("IO_group_id", g[0]);
				r.put("IO_group_name", g[1]);
				// In this stub, node 1 is always the config node and every node shows the same
				// model suffix. A real SVC cluster reports its elected config node and each node's
				// own hardware model.
				r.put("config_node", n == 1 ? "yes" : "no");
				r.put("product_mtm", machineType + "-8G4");
				rows.add(r);
			}
		}
		return rows;
	}

	private List<Map<String, String>> ioGroupRows() {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (String[] g : ioGroups) {
			Map<String, String> r = row(IOGRP, g[0], g[1]);
			r.put("node_count", g[2]);
			int vdisks = 0;
			for (Map<String, String> v : table("vdisk").values()) {
				vdisks += g[0].equals(v.get("IO_group_id")) ? 1 : 0;
			}
			r.put("vdisk_count", Integer.toString(vdisks));
			// Host count is always 0 here, as this stub keeps no hosts; a real SVC cluster counts
			// the hosts in the io group.
			r.put("host_count", "0");
			rows.add(r);
		}
		return rows;
	}

	private List<Map<String, String>> seCopyRows() {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> v : table("vdisk").values()) {
			if ("1".equals(v.get("se_copy_count"))) {
				Map<String, String> r = new LinkedHashMap<String, String>();
				r.put("vdisk_id", v.get("id"));
				r.put("vdisk_name", v.get("name"));
				r.put("copy_id", "0");
				r.put("capacity", v.get("capacity"));
				r.put("autoexpand", v.get("autoexpand"));
				r.put("grainsize", v.get("grainsize"));
				rows.add(r);
			}
		}
		return rows;
	}

	private List<Map<String, String>> members(String type, String groupColumn, Map<String, String> group) {
		List<Map<String, String>> members = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : table(type).values()) {
			if (group.get("id").equals(r.get(groupColumn))) {
				members.add(r);
			}
		}
		return members;
	}

	// ------------- FlashCopy -------------

	private String newName(String type, String prefix, String newID, Map<String, String> args) throws Failure {
		String n = args.containsKey("-name") ? args.get("-name") : prefix + newID;
		if (!n.matches("[A-Za-z_][A-Za-z0-9_.-]{0,62}")) {
			throw new Failure("CMMVC6527E The name that you have entered is not valid: " + n);
		}
		for (Map<String, String> r : table(type).values()) {
			if (n.equals(r.get("name"))) {
				throw new Failure("CMMVC6035E The action failed as the object already exists.");
			}
		}
		return n;
	}

	private String makeFCConsistGrp(Map<String, String> args) throws Failure {
		String gid = Integer.toString(nextID++);
		Map<String, String> g = row(FCCONSISTGRP, gid, newName("fcconsistgrp", "fccstgrp", gid, args));
		g.put("status", "empty");
		g.put("autodelete", args.containsKey("-autodelete") ? "on" : "off");
		table("fcconsistgrp").put(gid, g);
		return "FlashCopy Consistency Group, id [" + gid + "], successfully created";
	}

	private String makeFCMap(Map<String, String> args) throws Failure {
		Map<String, String> source = find("vdisk", required(args, "-source"));
		Map<String, String> target = find("vdisk", required(args, "-target"));
		if (source == target || !source.get("capacity").equals(target.get("capacity"))) {
			throw new Failure("CMMVC5925E The FlashCopy mapping was not created because the source and target virtual disks are the same or differ in size.");
		}
		for (Map<String, String> m : table("fcmap").values()) {
			if (m.get("target_vdisk_id").equals(target.get("id"))) {
				throw new Failure("CMMVC6425E The action failed because the target virtual disk is already the target of a mapping.");
			}
		}
		String mid = Integer.toString(nextID++);
		Map<String, String> m = row(FCMAP, mid, newName("fcmap", "fcmap", mid, args));
		m.put("source_vdisk_id", source.get("id"));
		m.put("source_vdisk_name", source.get("name"));
		m.put("target_vdisk_id", target.get("id"));
		m.put("target_vdisk_name", target.get("name"));
		m.put("status", "idle_or_copied");
		m.put("progress", "0");
		m.put("copy_rate", args.containsKey("-copyrate") ? args.get("-copyrate") : "50");
		m.put("incremental", args.containsKey("-incremental") ? "on" : "off");
		m.put("autodelete", args.containsKey("-autodelete") ? "on" : "off");
		table("fcmap").put(mid, m);
		if (args.containsKey("-consistgrp")) {
			changeFCMap(m, Collections.singletonMap("-consistgrp", args.get("-consistgrp")));
		}
		countMaps();
		return "FlashCopy Mapping, id [" + mid + "], successfully created";
	}

	private String changeFCMap(Map<String, String> m, Map<String, String> args) throws Failure {
		if (args.containsKey("-consistgrp")) {
			Map<String, String> g = find("fcconsistgrp", args.get("-consistgrp"));
			m.put("group_id", g.get("id"));
			m.put("group_name", g.get("name"));
			if ("empty".equals(g.get("status"))) {
				g.put("status", m.get("status"));
			}
		}
		if (args.containsKey("-copyrate")) {
			m.put("copy_rate", args.get("-copyrate"));
		}
		if (args.containsKey("-name")) {
			m.put("name", newName("fcmap", "", "", args));
		}
		return "";
	}

	private String removeFCMap(Map<String, String> m, boolean force) throws Failure {
		String s = m.get("status");
		if (!force && !s.equals("idle_or_copied") && !s.equals("stopped")) {
			throw new Failure("CMMVC5949E The FlashCopy mapping cannot be deleted in its current state.");
		}
		table("fcmap").remove(m.get("id"));
		if (!m.get("group_id").isEmpty()) {
			Map<String, String> g = table("fcconsistgrp").get(m.get("group_id"));
			if (members("fcmap", "group_id", g).isEmpty()) {
				g.put("status", "empty");
			}
		}
		countMaps();
		return "";
	}

	private String removeFCConsistGrp(Map<String, String> g, boolean force) throws Failure {
		List<Map<String, String>> maps = members("fcmap", "group_id", g);
		if (!maps.isEmpty() && !force) {
			throw new Failure("CMMVC5936E The consistency group could not be deleted because it contains mappings.");
		}
		for (Map<String, String> m : maps) {
			m.put("group_id", "");
			m.put("group_name", "");
		}
		table("fcconsistgrp").remove(g.get("id"));
		return "";
	}

	/**
	 * prestart prepares the maps, start (after a prestart or with -prep) starts their copy, stop stops them.
	 */
	private String flashCopy(String action, List<Map<String, String>> maps, Map<String, String> group, Map<String, String> args)
		throws Failure {
		String state = group != null ? group.get("status") : maps.get(0).get("status");
		String newState;
		if (action.equals("prestart") || (action.equals("start") && args.containsKey("-prep"))) {
			if (state.equals("copying") || state.equals("empty")) {
				throw new Failure("CMMVC5907E The FlashCopy mapping or consistency group was not started because it is in the " + state + " state.");
			}
			// This stub moves prestart straight to prepared, and start -prep straight to copying.
			// A real SVC cluster first passes through the preparing state while it flushes its
			// cache.
			newState = action.equals("start") ? "copying" : "prepared";
		} else if (action.equals("start")) {
			if (!state.equals("prepared")) {
				throw new Failure("CMMVC5907E The FlashCopy mapping or consistency group was not started because it is not prepared.");
			}
			newState = "copying";
		} else if (state.equals("idle_or_copied") || state.equals("stopped")) {
			return "";
		} else {
			if (!state.equals("copying") && !state.equals("prepared") && !state.equals("suspended")) {
				throw new Failure("CMMVC5912E The FlashCopy mapping or consistency group was not stopped because it is not active.");
			}
			newState = "stopped";
		}
		String now = Long.toString(System.currentTimeMillis() / 1000);
		for (Map<String, String> m : maps) {
			m.put("status", newState);
			if (newState.equals("copying")) {
				m.put("progress", "0");
				m.put("start_time", now);
			}
			log("fcmap", m, newState);
		}
		if (group != null) {
			group.put("status", newState);
			if (newState.equals("copying")) {
				group.put("start_time", now);
			}
			log("fcconsistgrp", group, newState);
		}
		return "";
	}

	/**
	 * A started copy at a non-zero copy rate runs for COPY_SECONDS and then the map is idle_or_copied.
	 */
	private void advanceCopies() {
		long now = System.currentTimeMillis() / 1000;
		for (Map<String, String> m : new ArrayList<Map<String, String>>(table("fcmap").values())) {
			// Every copy with a non-zero rate ends after COPY_SECONDS in this stub, whatever the
			// volume's capacity or the copy rate. On a real SVC cluster, the background copy takes
			// longer for more data and less time at a higher copy rate.
			if (m.get("status").equals("copying") && !m.get("copy_rate").equals("0")) {
				// Progress here is the elapsed wall-clock time divided by COPY_SECONDS, capped at
				// 100: a map started 4 seconds ago shows 4 * 100 / 10 = 40. A real SVC cluster
				// instead reports the share of the data already copied.
				long progress = Math.min(100, (now - Long.parseLong(m.get("start_time"))) * 100 / COPY_SECONDS);
				m.put("progress", Long.toString(progress));
				if (progress == 100) {
					m.put("status", "idle_or_copied");
					log("fcmap", m, "idle_or_copied");
					if (m.get("autodelete").equals("on")) {
						table("fcmap").remove(m.get("id"));
					}
				}
			}
		}
		for (Map<String, String> g : table("fcconsistgrp").values()) {
			if (g.get("status").equals("copying")) {
				boolean copying = false;
				for (Map<String, String> m : members("fcmap", "group_id", g)) {
					copying |= m.get("status").equals("copying");
				}
				if (!copying) {
					g.put("status", members("fcmap", "group_id", g).isEmpty() ? "empty" : "idle_or_copied");
					log("fcconsistgrp", g, g.get("status"));
				}
			}
		}
		countMaps();
	}

	private void countMaps() {
		for (Map<String, String> v : table("vdisk").values()) {
			int n = 0;
			for (Map<String, String> m : table("fcmap").values()) {
				if (v.get("id").equals(m.get("source_vdisk_id")) || v.get("id").equals(m.get("target_vdisk_id"))) {
					n++;
					v.put("FC_id", m.get("id"));
					v.put("FC_name", m.get("name"));
				}
			}
			v.put("fc_map_count", Integer.toString(n));
			if (n != 1) {
				v.put("FC_id", n == 0 ? "" : "many");
				v.put("FC_name", n == 0 ? "" : "many");
			}
		}
	}

	/** Adds the state change of the object to the event log. */
	private void log(String type, Map<String, String> o, String state) {
		String sequence = Integer.toString(table("eventlog").size() + 1);
		Map<String, String> e = new LinkedHashMap<String, String>();
		e.put("sequence_number", sequence);
		e.put("last_timestamp", new SimpleDateFormat("yyMMddHHmmss").format(new Date()));
		e.put("object_type", type);
		e.put("object_id", o.get("id"));
		e.put("object_name", o.get("name"));
		e.put("status", "message");
		e.put("event_id", EVENT_IDS.get(type));
		e.put("description", type + " " + o.get("name") + " " + state);
		table("eventlog").put(sequence, e);
	}

	// ------------- partnerships -------------

	private InMemoryCluster remote(String remoteName) throws Failure {
		for (InMemoryCluster c : all().values()) {
			if (c != this && (c.name.equals(remoteName) || c.id.equals(remoteName))) {
				return c;
			}
		}
		throw new Failure("CMMVC5753E The specified object does not exist or is not a suitable candidate.");
	}

	private String makePartnership(Map<String, String> args, String remoteName) throws Failure {
		InMemoryCluster remote = remote(remoteName);
		if (table("partnership").containsKey(remote.id)) {
			throw new Failure("CMMVC6035E The action failed as the object already exists.");
		}
		Map<String, String> p = row(PARTNERSHIP, remote.id, remote.name);
		p.put("location", "remote");
		p.put("bandwidth", required(args, "-bandwidth"));
		table("partnership").put(remote.id, p);
		Map<String, String> back = remote.table("partnership").get(id);
		p.put("partnership", back == null ? "partially_configured_local" : "fully_configured");
		if (back != null) {
			back.put("partnership", "fully_configured");
		}
		return "";
	}

	private String changePartnership(Map<String, String> p, Map<String, String> args) throws Failure {
		Map<String, String> back = remote(p.get("name")).table("partnership").get(id);
		if (back != null && (args.containsKey("-start") || args.containsKey("-stop"))) {
			String state = args.containsKey("-start") ? "fully_configured" : "fully_configured_stopped";
			p.put("partnership", state);
			back.put("partnership", state.equals("fully_configured") ? state : "fully_configured_remote_stopped");
		}
		if (args.containsKey("-bandwidth")) {
			p.put("bandwidth", args.get("-bandwidth"));
		}
		return "";
	}

	private String removePartnership(Map<String, String> p) throws Failure {
		InMemoryCluster remote = remote(p.get("name"));
		for (Map<String, String> r : table("rcrelationship").values()) {
			if (remote.table("rcrelationship").containsKey(r.get("id")) && remote != this) {
				throw new Failure("CMMVC5963E The partnership could not be deleted because remote copy relationships use it.");
			}
		}
		table("partnership").remove(p.get("id"));
		Map<String, String> back = remote.table("partnership").get(id);
		if (back != null) {
			back.put("partnership", "partially_configured_local");
		}
		return "";
	}

	// ------------- remote copy -------------

	/**
	 * @return the aux cluster named by -cluster (this cluster for an intra-cluster copy), with a
	 *         fully configured partnership
	 */
	private InMemoryCluster auxCluster(Map<String, String> args) throws Failure {
		String c = args.get("-cluster");
		if (c == null || c.equals(name) || c.equals(id)) {
			return this;
		}
		InMemoryCluster aux = remote(c);
		Map<String, String> p = table("partnership").get(aux.id);
		if (p == null || !p.get("partnership").startsWith("fully_configured")) {
			throw new Failure("CMMVC5910E The remote cluster partnership is not fully configured.");
		}
		return aux;
	}

	private void putOnBoth(String type, Map<String, String> r, InMemoryCluster aux) {
		table(type).put(r.get("id"), r);
		aux.table(type).put(r.get("id"), r);
	}

	private String makeRCConsistGrp(Map<String, String> args) throws Failure {
		InMemoryCluster aux = auxCluster(args);
		String gid = Integer.toString(nextRemoteCopyID++);
		Map<String, String> g = row(RCCONSISTGRP, gid, newName("rcconsistgrp", "rccstgrp", gid, args));
		g.put("master_cluster_id", id);
		g.put("master_cluster_name", name);
		g.put("aux_cluster_id", aux.id);
		g.put("aux_cluster_name", aux.name);
		g.put("state", "empty");
		g.put("relationship_count", "0");
		g.put("status", "online");
		putOnBoth("rcconsistgrp", g, aux);
		return "RC Consistency Group, id [" + gid + "], successfully created";
	}

	private String makeRCRelationship(Map<String, String> args) throws Failure {
		InMemoryCluster aux = auxCluster(args);
		Map<String, String> master = find("vdisk", required(args, "-master"));
		Map<String, String> auxVDisk = aux.find("vdisk", required(args, "-aux"));
		if (!master.get("capacity").equals(auxVDisk.get("capacity")) || master == auxVDisk) {
			throw new Failure("CMMVC5959E The relationship was not created because the virtual disks differ in size.");
		}
		for (Map<String, String> r : table("rcrelationship").values()) {
			if (r.get("master_vdisk_id").equals(master.get("id")) && r.get("master_cluster_id").equals(id)) {
				throw new Failure("CMMVC5961E The relationship was not created because the virtual disk is already in a relationship.");
			}
		}
		String rid = Integer.toString(nextRemoteCopyID++);
		Map<String, String> r = row(RCRELATIONSHIP, rid, newName("rcrelationship", "rcrel", rid, args));
		r.put("master_cluster_id", id);
		r.put("master_cluster_name", name);
		r.put("master_vdisk_id", master.get("id"));
		r.put("master_vdisk_name", master.get("name"));
		r.put("aux_cluster_id", aux.id);
		r.put("aux_cluster_name", aux.name);
		r.put("aux_vdisk_id", auxVDisk.get("id"));
		r.put("aux_vdisk_name", auxVDisk.get("name"));
		r.put("primary", "master");
		r.put("state", args.containsKey("-sync") ? "consistent_stopped" : "inconsistent_stopped");
		r.put("progress", args.containsKey("-sync") ? "100" : "0");
		r.put("copy_type", args.containsKey("-global") ? "global" : "metro");
		r.put("status", "online");
		putOnBoth("rcrelationship", r, aux);
		master.put("RC_id", rid);
		master.put("RC_name", r.get("name"));
		auxVDisk.put("RC_id", rid);
		auxVDisk.put("RC_name", r.get("name"));
		if (args.containsKey("-consistgrp")) {
			changeRCRelationship(r, Collections.singletonMap("-consistgrp", args.get("-consistgrp")));
		}
		return "RC Relationship, id [" + rid + "], successfully created";
	}

	private String changeRCRelationship(Map<String, String> r, Map<String, String> args) throws Failure {
		Map<String, String> old = r.get("consistency_group_id").isEmpty() ? null : table("rcconsistgrp").get(r.get("consistency_group_id"));
		if (args.containsKey("-consistgrp")) {
			Map<String, String> g = find("rcconsistgrp", args.get("-consistgrp"));
			if (!g.get("aux_cluster_id").equals(r.get("aux_cluster_id")) || !g.get("master_cluster_id").equals(r.get("master_cluster_id"))) {
				throw new Failure("CMMVC5958E The relationship and the consistency group are not between the same clusters.");
			}
			if (!g.get("state").equals("empty") && !g.get("copy_type").equals(r.get("copy_type"))) {
				throw new Failure("CMMVC5957E The relationship's copy type differs from the consistency group's.");
			}
			r.put("consistency_group_id", g.get("id"));
			r.put("consistency_group_name", g.get("name"));
			if (g.get("state").equals("empty")) {
				g.put("state", r.get("state"));
				g.put("primary", r.get("primary"));
				g.put("copy_type", r.get("copy_type"));
			}
			countRelationships(g);
		} else if (args.containsKey("-noconsistgrp")) {
			r.put("consistency_group_id", "");
			r.put("consistency_group_name", "");
		}
		if (args.containsKey("-name")) {
			r.put("name", newName("rcrelationship", "", "", args));
		}
		if (old != null) {
			countRelationships(old);
		}
		return "";
	}

	private void countRelationships(Map<String, String> g) {
		int n = members("rcrelationship", "consistency_group_id", g).size();
		g.put("relationship_count", Integer.toString(n));
		if (n == 0) {
			g.put("state", "empty");
			g.put("primary", "");
			g.put("copy_type", "");
		}
	}

	private String removeRC(String type, Map<String, String> r) throws Failure {
		for (InMemoryCluster c : all().values()) {
			c.table(type).remove(r.get("id"));
			for (Map<String, String> v : c.table("vdisk").values()) {
				if (type.equals("rcrelationship") && r.get("id").equals(v.get("RC_id"))) {
					v.put("RC_id", "");
					v.put("RC_name", "");
				}
			}
		}
		if (type.equals("rcrelationship") && !r.get("consistency_group_id").isEmpty()) {
			countRelationships(table("rcconsistgrp").get(r.get("consistency_group_id")));
		}
		return "";
	}

	/**
	 * start copies from the primary (given by -primary when idling) and is synchronized at once;
	 * stop stops the copy, with -access both sides become writable (idling); switch changes the
	 * primary of a synchronized copy.
	 */
	private String remoteCopy(String action, Map<String, String> o, Map<String, String> args) throws Failure {
		String state = o.get("state");
		String primary = o.get("primary");
		String newState;
		if (state.equals("empty")) {
			throw new Failure("CMMVC5920E The action failed because the consistency group is empty.");
		}
		if (action.equals("start")) {
			if (state.startsWith("idling")) {
				primary = required(args, "-primary");
			} else if (args.containsKey("-primary") && !args.get("-primary").equals(primary)) {
				throw new Failure("CMMVC5952E The action failed because the primary does not match.");
			}
			if (state.startsWith("inconsistent") || state.startsWith("consistent") || state.startsWith("idling")) {
				// This stub never shows inconsistent_copying. A real SVC cluster holds an
				// inconsistent relationship in that state until its background copy ends, and only
				// then reaches consistent_synchronized.
				newState = "consistent_synchronized";
			} else {
				throw new Failure("CMMVC5947E The action failed because the relationship is in the " + state + " state.");
			}
		} else if (action.equals("stop")) {
			if (args.containsKey("-access")) {
				if (!state.startsWith("consistent") && !state.startsWith("idling")) {
					throw new Failure("CMMVC5948E The action failed because the relationship is not consistent.");
				}
				newState = "idling";
				primary = "";
			} else if (state.startsWith("idling")) {
				throw new Failure("CMMVC5947E The action failed because the relationship is in the idling state.");
			} else {
				newState = state.startsWith("consistent") ? "consistent_stopped" : "inconsistent_stopped";
			}
		} else {
			if (!state.equals("consistent_synchronized")) {
				throw new Failure("CMMVC5947E The action failed because the relationship is in the " + state + " state.");
			}
			newState = state;
			primary = required(args, "-primary");
		}
		List<Map<String, String>> affected = new ArrayList<Map<String, String>>();
		if (o.containsKey("relationship_count")) {
			affected.addAll(members("rcrelationship", "consistency_group_id", o));
		}
		affected.add(o);
		String now = newState.equals("consistent_stopped") ? Long.toString(System.currentTimeMillis() / 1000) : "";
		for (Map<String, String> r : affected) {
			String type = r.containsKey("relationship_count") ? "rcconsistgrp" : "rcrelationship";
			all().get(r.get("master_cluster_name")).log(type, r, newState);
			if (!r.get("aux_cluster_name").equals(r.get("master_cluster_name"))) {
				all().get(r.get("aux_cluster_name")).log(type, r, newState);
			}
			r.put("state", newState);
			r.put("primary", primary);
			r.put("freeze_time", now);
			if (r.containsKey("progress")) {
				r.put("progress", newState.equals("consistent_synchronized") ? "100" : r.get("progress"));
			}
		}
		return "";
	}
}
