/*
 * Runs the queries and copy commands of one SVC cluster over a single CLI session. The constructor
 * connects, or starts the connection monitor and reports lost contact, and then schedules the
 * consistency group poller. Every query and command goes through executeCommand, which turns a
 * lost connection into a HardwareRuntimeException after one reconnect attempt. Commands are built
 * as text lines and run in order by runAll, which stops at the first failure. Flash copy maps and
 * remote copy relationships are named from their source and target device IDs, so later commands
 * find the same object without any stored state.
 */
package com.ibm.csm.server.hw.svc.cli;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.GenericPathIdentification;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.svc.CGFlags;
import com.ibm.csm.common.hw.base.svc.FCCGFlags;
import com.ibm.csm.common.hw.base.svc.FCFlags;
import com.ibm.csm.common.hw.base.svc.PathFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyFlags;
import com.ibm.csm.common.hw.base.svc.SVCCluster;
import com.ibm.csm.common.hw.base.svc.SVCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.common.hw.base.svc.SVCFCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCGenericRelationship;
import com.ibm.csm.common.hw.base.svc.SVCPITRelationship;
import com.ibm.csm.common.hw.base.svc.SVCPathIdentification;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.base.svc.SyncFlags;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.svc.SVCClockResult;
import com.ibm.csm.common.hw.results.svc.SVCDetailsResult;
import com.ibm.csm.common.hw.results.svc.SVCEventLogResult;
import com.ibm.csm.common.hw.results.svc.SVCPathQueryResult;
import com.ibm.csm.common.hw.results.svc.SVCSingleVolumeQueryResult;
import com.ibm.csm.common.hw.results.svc.SVCVolumeQueryResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.ClientStartupException;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.HardwareClientManager;
import com.ibm.csm.server.hw.HardwareRuntimeException;
import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.hw.svc.ClusterNotFoundException;
import com.ibm.csm.server.hw.svc.ISVCHardwareClient;
import com.ibm.csm.server.hw.svc.SVCDeviceParameters;
import com.ibm.csm.server.hw.svc.SVCElementCreator;
import com.ibm.csm.server.hw.svc.SVCHardwareLayer;
import com.ibm.csm.server.hw.svc.SVCMemoryMap;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.svc.cli.api.CLI;
import com.ibm.svc.cli.api.CliCommand;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.ConnectionException;
import com.ibm.svc.cli.api.config.Cluster;
import com.ibm.svc.cli.api.config.FlashCopyConsistencyGroup;
import com.ibm.svc.cli.api.config.RemoteCopyConsistencyGroup;
import com.ibm.svc.cli.api.query.ClusterQuery;
import com.ibm.svc.cli.api.query.FCConsistencyGroupQuery;
import com.ibm.svc.cli.api.query.ProductIDQuery;
import com.ibm.svc.cli.api.query.ProductNameQuery;
import com.ibm.svc.cli.api.query.RCConsistencyGroupQuery;
import com.ibm.svc.cli.api.query.result.ClusterQueryResult;
import com.ibm.svc.cli.api.query.result.FCConsistencyGroupQueryResult;
import com.ibm.svc.cli.api.query.result.ProductIDQueryResult;
import com.ibm.svc.cli.api.query.result.RCConsistencyGroupQueryResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The hardware client of one SVC cluster. It holds the SSH CLI connection to the cluster, runs
 * the queries of the element catalog populator and the consistency group poller, and runs the
 * copy, consistency group and partnership commands as CLI command lines, reading the answers of
 * the list commands in their delimited form (a header line, then one line per object, fields
 * separated by ':').
 * <p>
 * Commands follow the codes the server uses for all families: flash copy 1 establishes (mkfcmap,
 * startfcmap; a map that exists is only started), 2 withdraws (stopfcmap, rmfcmap) and 3 prepares
 * (mkfcmap, prestartfcmap); remote copy 1 establishes (mkrcrelationship,
 * startrcrelationship), 2 resumes, 3 terminates, 4 suspends and 6 suspends with access to the
 * targets (idling); consistency groups 100 create, 101 delete, 1 and 5 start, 2 resume, 3 and 4
 * stop, 6 stop with access; partnerships 1 create and 0 remove. A remote copy starts with the
 * master as primary, which a start from idling needs.
 */
public class SVCCLIHardwareClient extends HardwareClient implements ISVCHardwareClient
{
	/**
	 * Appended to every list and view command so the cluster prints its output split on the same
	 * delimiter that CliResult uses to build records and attributes.
	 */
	private static final String DELIM = " -delim " + CliResult.DELIM;

	private final SVCDeviceParameters deviceParameters;

	private final CLI cli;

	private final SVCCLIConsistencyGroupPoller consistencyGroupPoller;

	/**
	 * Written by refreshNtpIP and read through getNtpIP, possibly from another thread, hence
	 * volatile; it stays null until the first successful refresh.
	 */
	private volatile String ntpIP = null;

	public SVCCLIHardwareClient(SVCHardwareLayer hardwareLayer, HardwareClientManager hwClientManager,
			SVCDeviceParameters deviceParameters) throws ClientStartupException
	{
		super(hardwareLayer, hwClientManager, deviceParameters.getServerAddress(), deviceParameters.getClusterName(),
				deviceParameters.getSiteLocationID());
		this.deviceParameters = deviceParameters;
		// The authentication type comes from the connection helper, which also restores the
		// session in executeCommand, so both use the same device parameters.
		this.cli = new CLI(deviceParameters.getServerAddress(), SVCCLIConnectionHelper.getAuthenticationType(deviceParameters));
		boolean connected = false;
		try
		{
			// A ConnectionException is only logged; connected stays false, so the fallback below
			// handles it the same way as a refused connection.
			connected = cli.connect();
		}
		catch (ConnectionException ex)
		{
			HWLog.log.exception(this, "SVCCLIHardwareClient", ex);
		}
		// A failed first connection does not stop construction: the client exists while the
		// cluster is unreachable, the monitor works on the session, and the catalog element is
		// marked not alive at once.
		if (!connected)
		{
			// the connection monitor of the CLI restores the connection
			cli.startConnectionMonitor();
			contactLost();
		}
		// Created after the CLI because the poller is given this client and runs its queries
		// through it.
		this.consistencyGroupPoller = new SVCCLIConsistencyGroupPoller(this);
		// The setting is in seconds, with a default of 30, so the default period is 30000 ms; the
		// first run comes one period from now and then once per period.
		long period = 1000L * CSMConfiguration.get("svc.polling.consistgrp.interval", 30);
		getScheduler().schedule(consistencyGroupPoller, System.currentTimeMillis() + period, period);
	}

	/**
	 * @return the scheduler of the SVC thread pool, which the server starts with its pools
	 */
	private static SchedulerService getScheduler()
	{
		// stopClient cancels the poller through the scheduler looked up here by the same name,
		// "SVCTHR", that the constructor scheduled it with.
		return SchedulerService.createScheduler("SVCTHR", ThreadService.getThreadService("SVCTHR", HWLog.log), HWLog.log);
	}

	@Override
	protected StateMonitor createStateMonitor(BoxManager boxManager)
	{
		return new SVCCLIStateMonitor(boxManager);
	}

	@Override
	public void stopClient(boolean destroyClientInformation)
	{
		// The poller is cancelled before the CLI disconnects, so no scheduled query starts on a
		// session that is being closed; the superclass is stopped last.
		getScheduler().cancel(consistencyGroupPoller);
		cli.disconnect();
		super.stopClient(destroyClientInformation);
	}

	/**
	 * @return one code for the CLI connection: 0 connected, CLUSTER_STATUS_NO_CONTACT otherwise
	 */
	@Override
	public int[] getConnectionStates()
	{
		// One element, because this client holds a single connection to the cluster.
		return new int[] { cli.getConnectionStatus().isConnected() ? 0 : CLUSTER_STATUS_NO_CONTACT };
	}

	/**
	 * Runs a CLI command; a lost connection is given back to the connection helper to restore.
	 * 
	 * @param resultClass the class of the result the command gives
	 */
	public CliResult executeCommand(CliCommand command, Class<? extends CliResult> resultClass)
	{
		try
		{
			// A command the cluster rejects still comes back as a CliResult; only a broken
			// connection reaches the catch below.
			return cli.execute(command);
		}
		catch (ConnectionException ex)
		{
			HWLog.log.exception(this, "executeCommand(" + command.getCommandName() + ")", ex);
			// The session gets one reconnect attempt; if it still is not connected, the catalog
			// element is marked not alive and the device event is sent.
			SVCCLIConnectionHelper.reconnect(cli, deviceParameters);
			if (!cli.getConnectionStatus().isConnected())
			{
				contactLost();
			}
			// The command is not retried even if the reconnect worked, so the caller always sees
			// this attempt fail and must run it again.
			throw new HardwareRuntimeException("No connection to " + getHardwareLocation(), ex);
		}
	}

	/**
	 * Tells the listeners of device events (alerts, sessions, the GUI) that the cluster is out of
	 * contact, once, with the status of a missing box (1): its element, alive in the catalog until
	 * then, is marked not alive; the next population of the catalog makes it alive again.
	 */
	private void contactLost()
	{
		// The element ID is derived from the box name, the same way the catalog creates the
		// cluster's element.
		String elementID = SVCElementCreator.createDeviceElementID(getBoxName());
		Element cluster = ECDBCmdHandler.findElementByElementID(elementID);
		// The alive check makes the event go out once per loss: later failures find the element
		// already not alive and send nothing. A cluster missing from the catalog gets no event at
		// all.
		if (cluster != null && cluster.getIsAlive())
		{
			ECMgr.getInstance().updateLifeofSuperParentAndChildren(false, elementID);
			getHardwareLayer().sendEvent(new DeviceBoxEvent(1, SVCECConstants.deviceTypeConstantDefault(),
					elementID, cluster.getInternalName(), getHardwareLocation()));
		}
	}

	// ------------------------------------------------------------------ CLI helpers

	private CliResult run(String commandLine)
	{
		// A plain CliResult class is passed; the helpers below read only its success flag, error
		// code, records and attributes.
		return executeCommand(new CliCommand(commandLine), CliResult.class);
	}

	private static CommandResult failure(CliResult result, String commandLine)
	{
		// The inserts are the cluster's error code and the exact command line that failed.
		return new CommandResult("IWNH1002E", new String[] { result.getErrorCode(), commandLine });
	}

	/**
	 * Runs the command lines one after the other; the first that fails ends the run.
	 */
	private CommandResult runAll(String... commandLines)
	{
		// Earlier commands are not undone when a later one fails; for example, if mkfcmap succeeds
		// and startfcmap fails, the map remains, and the next establish finds it and only starts
		// it.
		for (String commandLine : commandLines)
		{
			CliResult result = run(commandLine);
			if (!result.isSuccess())
			{
				return failure(result, commandLine);
			}
		}
		// An empty list of command lines also ends here, as a success.
		return new CommandResult("IWNH1000I", new String[0]);
	}

	/**
	 * Runs a list command in its delimited form.
	 * 
	 * @return one map per object, keyed by the names of the header line, or null if the command
	 *         failed
	 */
	private List<Map<String, String>> list(String commandLine)
	{
		// The delimiter option goes after the whole command line, including any filter options the
		// caller added.
		CliResult result = run(commandLine + DELIM);
		return result.isSuccess() ? result.getRecords() : null;
	}

	/**
	 * Runs the detailed view of one object in its delimited form.
	 * 
	 * @return the attributes of the object, or null if the command failed
	 */
	private Map<String, String> view(String commandLine, String object)
	{
		// The object name goes after the delimiter option; a null object gives a system-wide view
		// such as lssystem.
		CliResult result = run(commandLine + DELIM + (object == null ? "" : " " + object));
		return result.isSuccess() ? result.getAttributes() : null;
	}

	/**
	 * @return the name the cluster knows itself by, for a system name of the element catalog
	 *         (which upper-cases it), or the system name if the catalog does not hold the cluster
	 */
	private static String clusterName(String systemName)
	{
		try
		{
			// The memory map's nickname keeps the cluster's own spelling, which the commands that
			// name a partner cluster need.
			return SVCMemoryMap.getClusterElementByNameOrID(systemName).getNickname();
		}
		catch (ClusterNotFoundException ex)
		{
			// An unknown cluster falls back to the catalog's system name, which may then differ in
			// case from the cluster's own name.
			return systemName;
		}
	}

	private static String fcMapName(SVCVolumeIdentification source, SVCVolumeIdentification target)
	{
		// For source device 12 and target 34 this gives "fcmap_12_34"; the same pair always gives
		// the same name, which is how fcCommand and fcCGroupCommand find a map that was made
		// earlier.
		return "fcmap_" + source.getDeviceID() + "_" + target.getDeviceID();
	}

	private static String rcRelationshipName(SVCVolumeIdentification source, SVCVolumeIdentification target)
	{
		// For master 5 and auxiliary 7 this gives "rcrel_5_7"; remoteCopyCommand and
		// remoteCopyConsistencyGroupCommand depend on this to address a relationship again.
		return "rcrel_" + source.getDeviceID() + "_" + target.getDeviceID();
	}

	// ------------------------------------------------------------------ cluster

	/**
	 * Reads the local cluster and its product type.
	 */
	public SVCCluster getLocalCluster() throws CLICommandFailedException
	{
		CliResult result = executeCommand(new ClusterQuery(), ClusterQueryResult.class);
		// The instanceof check guards the cast below; a failed query or a result of another type
		// raises CLICommandFailedException.
		if (!(result instanceof ClusterQueryResult) || !result.isSuccess())
		{
			throw new CLICommandFailedException(result);
		}
		Cluster cluster = ((ClusterQueryResult) result).getLocalCluster();
		// The product name query is tried first and the product ID query only if it fails; the
		// result of either is read as a ProductIDQueryResult.
		CliResult product = executeCommand(new ProductNameQuery(), ProductIDQueryResult.class);
		if (!product.isSuccess())
		{
			product = executeCommand(new ProductIDQuery(), ProductIDQueryResult.class);
		}
		// When both product queries fail, the cluster is still returned, with a null product ID.
		String productID = product.isSuccess() ? ((ProductIDQueryResult) product).getProductID() : null;
		return new SVCCluster(productID, cluster.getName(), cluster.getId(), cluster.getAlias());
	}

	/**
	 * @return the address of the NTP server the cluster uses, as last read
	 */
	public String getNtpIP()
	{
		return ntpIP;
	}

	/**
	 * Reads the NTP server address of the cluster again.
	 */
	public void refreshNtpIP()
	{
		Map<String, String> system = view("svcinfo lssystem", null);
		// On a failed view the previous address is kept rather than cleared.
		if (system != null)
		{
			ntpIP = system.get("cluster_ntp_IP_address");
		}
	}

	public SVCClockResult querySystemClock()
	{
		List<Map<String, String>> zones = list("svcinfo showtimezone");
		// An empty timezone listing is treated like a failed command.
		if (zones == null || zones.isEmpty())
		{
			return new SVCClockResult("IWNH1002E", new String[] { getHardwareLocation(), "svcinfo showtimezone" });
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
		// Only the first row's timezone is used; Java's TimeZone.getTimeZone gives GMT for an ID
		// it does not know.
		format.setTimeZone(TimeZone.getTimeZone(zones.get(0).get("timezone")));
		SVCClockResult result = new SVCClockResult("IWNH1000I", new String[] { getBoxName() });
		// The cluster's clock is not read: the server's current time is formatted in the cluster's
		// time zone.
		result.setSystemClock(format.format(new Date()));
		return result;
	}

	public SVCDetailsResult querySystemDetails()
	{
		Map<String, String> system = view("svcinfo lssystem", null);
		if (system == null)
		{
			return new SVCDetailsResult("IWNH1002E", new String[] { getHardwareLocation(), "svcinfo lssystem" });
		}
		return new SVCDetailsResult("IWNH1000I", new String[] { system.get("name"), system.get("code_level"),
				system.get("product_name") });
	}

	public SVCEventLogResult queryEventLog(HashMap<String, String[]> options)
	{
		StringBuilder commandLine = new StringBuilder("svcinfo lseventlog");
		if (options != null)
		{
			// Each value of each key becomes its own filter, so {status=[alert, message]} adds "
			// -filtervalue status=alert -filtervalue status=message"; the keys follow HashMap
			// iteration order.
			for (Map.Entry<String, String[]> option : options.entrySet())
			{
				for (String value : option.getValue())
				{
					commandLine.append(" -filtervalue ").append(option.getKey()).append('=').append(value);
				}
			}
		}
		List<Map<String, String>> events = list(commandLine.toString());
		if (events == null)
		{
			return new SVCEventLogResult("IWNH1002E", new String[] { getHardwareLocation(), commandLine.toString() });
		}
		List<String> inserts = new ArrayList<String>();
		for (Map<String, String> event : events)
		{
			// One insert per event, formed as its event ID and description separated by a space.
			inserts.add(event.get("event_id") + " " + event.get("description"));
		}
		return new SVCEventLogResult("IWNH1000I", inserts.toArray(new String[inserts.size()]));
	}

	public SVCSingleVolumeQueryResult queryVDisk(String name)
	{
		Map<String, String> vdisk = view("svcinfo lsvdisk", name);
		if (vdisk == null)
		{
			return new SVCSingleVolumeQueryResult("IWNH1002E", new String[] { getHardwareLocation(), "svcinfo lsvdisk " + name });
		}
		// The inserts are the volume's id, name and capacity, in that order.
		return new SVCSingleVolumeQueryResult("IWNH1000I", new String[] { vdisk.get("id"), vdisk.get("name"), vdisk.get("capacity") });
	}

	public SVCVolumeQueryResult queryVolumes(List<SVCVolumeIdentification> volumes)
	{
		for (SVCVolumeIdentification volume : volumes)
		{
			// This checks only that each volume can be viewed, by device ID; the attributes are
			// discarded. The first missing volume ends the loop, and an empty list succeeds.
			if (view("svcinfo lsvdisk", String.valueOf(volume.getDeviceID())) == null)
			{
				return new SVCVolumeQueryResult("IWNH1002E", new String[] { volume.getElementID(), "svcinfo lsvdisk" });
			}
		}
		return new SVCVolumeQueryResult("IWNH1000I");
	}

	// ------------------------------------------------------------------ flash copy

	public CommandResult fcCommand(FCFlags backupType, SVCVolumeIdentification source, SVCVolumeIdentification target)
	{
		String map = fcMapName(source, target);
		CommandResult result;
		switch (backupType.getCommand())
		{
			case 1:
				// The existing map decides the command: a map whose status is "prepared" is
				// started as is, any other existing map is started with -prep, and a missing map
				// is first made under the derived name.
				Map<String, String> existing = view("svcinfo lsfcmap", map);
				// For an existing "fcmap_12_34" in status "idle_or_copied", this runs "svctask
				// startfcmap -prep fcmap_12_34".
				result = existing != null ? runAll("svctask startfcmap " + ("prepared".equals(existing.get("status")) ? "" : "-prep ") + map)
						: runAll("svctask mkfcmap -source " + source.getDeviceID() + " -target " + target.getDeviceID() + " -name " + map,
								"svctask startfcmap -prep " + map);
				break;
			case 3:
				// Preparing always makes the map first, then runs prestartfcmap on it.
				result = runAll("svctask mkfcmap -source " + source.getDeviceID() + " -target " + target.getDeviceID() + " -name " + map,
						"svctask prestartfcmap " + map);
				break;
			case 2:
				// The map is stopped before it is removed; if stopfcmap fails, rmfcmap is not run.
				result = runAll("svctask stopfcmap -force " + map, "svctask rmfcmap -force " + map);
				break;
			default:
				result = new CommandResult("IWNH1214E", new String[] { backupType.toString() });
		}
		// Every result, the unknown-command result included, carries the source volume, so
		// combined results can be told apart.
		result.setStorageIdentifier(source);
		return result;
	}

	public CommandResult fcCommand(FCFlags backupType, SVCVolumeIdentification[] source, SVCVolumeIdentification[] target)
	{
		// Sources and targets are paired by index, and one result is kept per pair; a failed pair
		// does not stop the rest.
		CommandResult[] results = new CommandResult[source.length];
		for (int i = 0; i < source.length; i++)
		{
			results[i] = fcCommand(backupType, source[i], target[i]);
		}
		return combine(results);
	}

	private static CommandResult combine(CommandResult[] results)
	{
		// The overall result starts as success and becomes IWNH1001E with result type 2 if any
		// single result has another key; all single results are kept. An empty array stays a
		// success.
		CommandResult overall = new CommandResult("IWNH1000I", new String[0]);
		overall.setTheResults(results);
		for (CommandResult result : results)
		{
			if (!"IWNH1000I".equals(result.getMsgKey()))
			{
				overall.setMsgKey("IWNH1001E");
				overall.setResultType(2);
			}
		}
		return overall;
	}

	public CommandResult fcCGroupCommand(FCCGFlags flags, SVCFCConsistencyGroup cGroup, SVCPITRelationship relationship)
	{
		String name = cGroup.getConsistencyGroupName();
		// Command 100 with a relationship adds one mapping to the group, creating the group if
		// needed; any other case goes to the generic group command.
		if (relationship != null && flags.getCommand() == 100)
		{
			// the group is made with its first mapping; the next mappings join it, made in it if new
			CommandResult created = view("svcinfo lsfcconsistgrp", name) != null ? null : runAll("svctask mkfcconsistgrp -name " + name);
			if (created != null && !created.isSuccessful())
			{
				return created;
			}
			SVCVolumeIdentification source = relationship.getSource(), target = relationship.getTarget();
			String map = fcMapName(source, target);
			// An existing map is moved into the group with chfcmap; a new one is made directly in
			// it under the derived name.
			return runAll(view("svcinfo lsfcmap", map) != null ? "svctask chfcmap -consistgrp " + name + " " + map
					: "svctask mkfcmap -source " + source.getDeviceID() + " -target " + target.getDeviceID() + " -name " + map
							+ " -consistgrp " + name);
		}
		return consistencyGroupCommand(flags.getCommand(), "fcconsistgrp", name, "");
	}

	private CommandResult consistencyGroupCommand(int command, String object, String name, String createOptions)
	{
		// Flash copy groups take no primary option; remote copy starts name the master as primary,
		// padded with spaces so the option can sit between the command and the group name.
		String primary = "fcconsistgrp".equals(object) ? " " : " -primary master ";
		switch (command)
		{
			case 100:
				return runAll("svctask mk" + object + createOptions + " -name " + name);
			case 101:
				return runAll("svctask rm" + object + " -force " + name);
			case 1:
			case 5:
				// For a remote copy group named g, this runs "svctask startrcconsistgrp -primary
				// master g".
				return runAll("svctask start" + object + ("fcconsistgrp".equals(object) ? " -prep " : primary) + name);
			case 2:
				// A resume is a forced start, for example "svctask startfcconsistgrp -force g" or
				// "svctask startrcconsistgrp -force -primary master g".
				return runAll("svctask start" + object + " -force" + primary + name);
			case 3:
			case 4:
				return runAll("svctask stop" + object + " " + name);
			case 6:
				return runAll("svctask stop" + object + " -access " + name);
			default:
				// Unknown codes give IWNH1214E with the code as its insert.
				return new CommandResult("IWNH1214E", new String[] { Integer.toString(command) });
		}
	}

	// ------------------------------------------------------------------ remote copy

	public CommandResult syncCopyCommand(SyncFlags syncCopyType, SVCVolumeIdentification source, SVCVolumeIdentification target)
	{
		// The SyncFlags instance is passed through unchanged; remoteCopyCommand uses its type to
		// leave out the -global option.
		return remoteCopyCommand(syncCopyType, source, target);
	}

	public CommandResult remoteCopyCommand(RemoteCopyFlags remoteCopyType, SVCVolumeIdentification source,
			SVCVolumeIdentification target)
	{
		String relationship = rcRelationshipName(source, target);
		CommandResult result;
		switch (remoteCopyType.getCommand())
		{
			case 1:
				// For source 5, target 7 and non-sync flags this runs "svctask mkrcrelationship
				// -master 5 -aux 7 -cluster <target nickname> -global -name rcrel_5_7" and then
				// "svctask startrcrelationship rcrel_5_7".
				result = runAll("svctask mkrcrelationship -master " + source.getDeviceID() + " -aux " + target.getDeviceID()
						+ " -cluster " + clusterName(target.getSystemName()) + (remoteCopyType instanceof SyncFlags ? "" : " -global") + " -name "
						+ relationship, "svctask startrcrelationship " + relationship);
				break;
			case 2:
				// A resume is a forced start with the master as primary, which a relationship left
				// idling by a stop with access needs.
				result = runAll("svctask startrcrelationship -force -primary master " + relationship);
				break;
			case 3:
				// The relationship is stopped, then force-removed; if the stop fails, the removal
				// is not run.
				result = runAll("svctask stoprcrelationship " + relationship, "svctask rmrcrelationship -force " + relationship);
				break;
			case 4:
				result = runAll("svctask stoprcrelationship " + relationship);
				break;
			case 6:
				result = runAll("svctask stoprcrelationship -access " + relationship);
				break;
			default:
				result = new CommandResult("IWNH1214E", new String[] { remoteCopyType.toString() });
		}
		// Every result carries the source volume, as in fcCommand.
		result.setStorageIdentifier(source);
		return result;
	}

	public CommandResult remoteCopyCommand(RemoteCopyFlags remoteCopyType, SVCVolumeIdentification[] source,
			SVCVolumeIdentification[] target)
	{
		// Pairs are matched by index and combined as for flash copy.
		CommandResult[] results = new CommandResult[source.length];
		for (int i = 0; i < source.length; i++)
		{
			results[i] = remoteCopyCommand(remoteCopyType, source[i], target[i]);
		}
		return combine(results);
	}

	public CommandResult remoteCopyConsistencyGroupCommand(RemoteCopyCGFlags flags, SVCRemoteCopyConsistencyGroup cGroup,
			SVCContinuousRelationship relationship)
	{
		String name = cGroup.getConsistencyGroupName();
		if (relationship != null && flags.getCommand() == 100)
		{
			// the group is made with its first relationship; the next relationships join it
			CommandResult created = view("svcinfo lsrcconsistgrp", name) != null ? null : consistencyGroupCommand(100,
					"rcconsistgrp", name, " -cluster " + clusterName(relationship.getTarget().getSystemName()));
			if (created != null && !created.isSuccessful())
			{
				return created;
			}
			// The relationship must already exist under its derived name; chrcrelationship only
			// moves it into the group.
			return runAll("svctask chrcrelationship -consistgrp " + name + " "
					+ rcRelationshipName(relationship.getSource(), relationship.getTarget()));
		}
		// Before a start with code 5, a given cycling mode is set on the group; if that change
		// fails, the group is not started.
		if (flags.isCommand(5) && flags.getCycle_mode() != null)
		{
			CommandResult changed = runAll("svctask chrcconsistgrp -cyclingmode " + flags.getCycle_mode() + " " + name);
			if (!changed.isSuccessful())
			{
				return changed;
			}
		}
		return consistencyGroupCommand(flags.getCommand(), "rcconsistgrp", name, "");
	}

	/**
	 * Reads the group from the cluster's listing, with the state codes and primary that the
	 * consistency group poller reads for it.
	 */
	public QueryConsistencyGroupResult queryConsistencyGroup(CGFlags flags, SVCConsistencyGroup consistencyGroup)
	{
		String name = consistencyGroup.getConsistencyGroupName();
		// The whole listing is read and the group is matched by exact name; flash copy groups take
		// their state from the group status.
		if (consistencyGroup instanceof SVCFCConsistencyGroup)
		{
			CliResult result = executeCommand(new FCConsistencyGroupQuery(), FCConsistencyGroupQueryResult.class);
			if (!result.isSuccess())
			{
				return new QueryConsistencyGroupResult("IWNH1002E", new String[] { getHardwareLocation(), "svcinfo lsfcconsistgrp" });
			}
			for (FlashCopyConsistencyGroup group : ((FCConsistencyGroupQueryResult) result).getConsistencyGroups())
			{
				if (name.equals(group.getName()))
				{
					consistencyGroup.setSystemConsistencyGroupID(Integer.toString(group.getId()));
					consistencyGroup.setGroupState(group.getStatus());
					return found(consistencyGroup);
				}
			}
		}
		else
		{
			CliResult result = executeCommand(new RCConsistencyGroupQuery(), RCConsistencyGroupQueryResult.class);
			if (!result.isSuccess())
			{
				return new QueryConsistencyGroupResult("IWNH1002E", new String[] { getHardwareLocation(), "svcinfo lsrcconsistgrp" });
			}
			for (RemoteCopyConsistencyGroup group : ((RCConsistencyGroupQueryResult) result).getConsistencyGroups())
			{
				if (name.equals(group.getName()))
				{
					// Any group that is not a flash copy group is cast to a remote copy group
					// here.
					SVCRemoteCopyConsistencyGroup rcGroup = (SVCRemoteCopyConsistencyGroup) consistencyGroup;
					rcGroup.setSystemConsistencyGroupID(Integer.toString(group.getId()));
					// The raw cluster state is stored both as the native state and as the group
					// state.
					rcGroup.setNativeState(group.getState());
					rcGroup.setGroupState(group.getState());
					// Primary code 1 maps to Master, 2 to Auxiliary, and any other value to None.
					rcGroup.setPrimary(group.getPrimary() == 1 ? SVCConsistencyGroup.PrimaryCluster.Master : group.getPrimary() == 2
							? SVCConsistencyGroup.PrimaryCluster.Auxiliary : SVCConsistencyGroup.PrimaryCluster.None);
					return found(rcGroup);
				}
			}
		}
		// A group absent from a successful listing gives IWNH1204E with the group's name.
		return new QueryConsistencyGroupResult("IWNH1204E", new String[] { consistencyGroup.getCGroupName() });
	}

	private static QueryConsistencyGroupResult found(SVCConsistencyGroup consistencyGroup)
	{
		// The result is built from the group, and then its key is set to success.
		QueryConsistencyGroupResult result = new QueryConsistencyGroupResult(consistencyGroup);
		result.setMsgKey("IWNH1000I");
		return result;
	}

	// ------------------------------------------------------------------ relationship queries

	public RelationshipResult queryRelationship(SVCVolumeIdentification source, SVCVolumeIdentification target)
	{
		return queryRelationships(new SVCVolumeIdentification[] { source }, new SVCVolumeIdentification[] { target });
	}

	public RelationshipResult queryRelationships(SVCVolumeIdentification[] source, SVCVolumeIdentification[] target)
	{
		// Both listings are always queried; a flash copy failure is reported ahead of a remote
		// copy failure.
		RelationshipResult flashCopies = queryFlashCopyRelationships(source, target);
		RelationshipResult remoteCopies = queryRemoteCopyRelationships(source, target, -1);
		if (!"IWNH1000I".equals(flashCopies.getMsgKey()))
		{
			return flashCopies;
		}
		if (!"IWNH1000I".equals(remoteCopies.getMsgKey()))
		{
			return remoteCopies;
		}
		// A flash copy match wins for each pair; the remote copy entry fills only the gaps.
		// Because the remote copy query fills every slot, a pair found in neither listing ends as
		// a generic "Defined" relationship.
		for (int i = 0; i < source.length; i++)
		{
			if (flashCopies.getTheRelationships()[i] == null)
			{
				flashCopies.getTheRelationships()[i] = remoteCopies.getTheRelationships()[i];
				flashCopies.getTheResults()[i] = remoteCopies.getTheResults()[i];
			}
		}
		return flashCopies;
	}

	public RelationshipResult queryFlashCopyRelationships(SVCVolumeIdentification[] source, SVCVolumeIdentification[] target)
	{
		List<Map<String, String>> maps = list("svcinfo lsfcmap");
		if (maps == null)
		{
			return new RelationshipResult("IWNH1002E", new String[] { getHardwareLocation(), "svcinfo lsfcmap" });
		}
		// Pairs with no matching map stay null here, which queryRelationships relies on to fill
		// them from the remote copy listing.
		Relationship<?, ?>[] relationships = new Relationship<?, ?>[source.length];
		for (int i = 0; i < source.length; i++)
		{
			Map<String, String> map = find(maps, "source", "target", source[i], target[i]);
			if (map != null)
			{
				// The state is the map's raw status as the cluster lists it.
				SVCPITRelationship relationship = new SVCPITRelationship(source[i], target[i], map.get("status"));
				relationship.setConsistencyGroup(groupName(map.get("group_name")));
				relationship.setCopyType(4);
				relationships[i] = relationship;
			}
		}
		return relationshipResult(relationships);
	}

	public RelationshipResult queryRemoteCopyRelationships(SVCVolumeIdentification[] source, SVCVolumeIdentification[] target,
			int copyType)
	{
		List<Map<String, String>> rels = list("svcinfo lsrcrelationship");
		if (rels == null)
		{
			return new RelationshipResult("IWNH1002E", new String[] { getHardwareLocation(), "svcinfo lsrcrelationship" });
		}
		Relationship<?, ?>[] relationships = new Relationship<?, ?>[source.length];
		for (int i = 0; i < source.length; i++)
		{
			// a relationship is found from either end, as the pairs of a reversed session name it
			Map<String, String> rel = find(rels, "master", "aux", source[i], target[i]);
			// If no row has the source as master, a row with the target as master and the source
			// as auxiliary is accepted, so a reversed pair still matches.
			rel = rel != null ? rel : find(rels, "aux", "master", source[i], target[i]);
			// A "global" copy type gives 2; any other copy type, including a missing row, gives 3.
			int type = rel != null && "global".equals(rel.get("copy_type")) ? 2 : 3;
			// A copyType of 2 or 3 filters by type, and anything else, such as -1, accepts both.
			// With copyType 2, a row that is not global is reported as "Defined", the same as a
			// missing row.
			if (rel == null || ((copyType == 2 || copyType == 3) && copyType != type))
			{
				relationships[i] = new SVCGenericRelationship(source[i], target[i], "Defined");
				continue;
			}
			SVCContinuousRelationship relationship = new SVCContinuousRelationship(source[i], target[i], pairState(rel.get("state")));
			relationship.setConsistencyGroup(groupName(rel.get("consistency_group_name")));
			relationship.setCopyType(type);
			relationships[i] = relationship;
		}
		return relationshipResult(relationships);
	}

	/**
	 * @return the pair state of the server's SVC pair state logic for a relationship state of the
	 *         cluster: DUPLEX, SYNCHRONIZING, SUSPENDED, IDLE (both sides writable),
	 *         FRACTURED_IDLE or BROKEN (partner lost)
	 */
	private static String pairState(String state)
	{
		// Examples: "inconsistent_copying" gives SYNCHRONIZING, "idling_disconnected" gives
		// FRACTURED_IDLE, "consistent_disconnected" gives BROKEN, and "consistent_stopped" gives
		// SUSPENDED.
		if ("consistent_synchronized".equals(state))
		{
			return "DUPLEX";
		}
		if (state.endsWith("_copying"))
		{
			return "SYNCHRONIZING";
		}
		if (state.startsWith("idling"))
		{
			return "idling".equals(state) ? "IDLE" : "FRACTURED_IDLE";
		}
		return state.endsWith("_disconnected") ? "BROKEN" : "SUSPENDED";
	}

	/**
	 * @return the group of a listing, or null for an object in none
	 */
	private static String groupName(String name)
	{
		// Listings print an empty group column for objects in no group; null and empty both become
		// null.
		return name == null || name.isEmpty() ? null : name;
	}

	/**
	 * @param sourceSide the prefix of the columns of the source's side of the listing (source,
	 *            master, aux), targetSide that of the target's side
	 * @return the row whose volumes are the source and the target, on their clusters where the
	 *         listing names the clusters (volume IDs repeat across clusters)
	 */
	private static Map<String, String> find(List<Map<String, String>> rows, String sourceSide, String targetSide,
			SVCVolumeIdentification source, SVCVolumeIdentification target)
	{
		// The first row that matches is returned, so a duplicate pair later in the listing is
		// ignored.
		for (Map<String, String> row : rows)
		{
			if (isOn(row, sourceSide, source) && isOn(row, targetSide, target))
			{
				return row;
			}
		}
		return null;
	}

	private static boolean isOn(Map<String, String> row, String side, SVCVolumeIdentification volume)
	{
		// The comparison ignores case because catalog system names are upper-cased. For example,
		// row master_vdisk_id "5" with master_cluster_name "clusterA" matches volume 5 on system
		// "CLUSTERA". A listing with no cluster column is compared by device ID only.
		String cluster = row.get(side + "_cluster_name");
		return String.valueOf(volume.getDeviceID()).equals(row.get(side + "_vdisk_id"))
				&& (cluster == null || cluster.equalsIgnoreCase(volume.getSystemName()));
	}

	private static RelationshipResult relationshipResult(Relationship<?, ?>[] relationships)
	{
		// Every slot gets a success result, even those whose relationship is null, so the per-pair
		// results never signal a missing pair.
		RelationshipResult result = new RelationshipResult("IWNH1000I", new String[0]);
		RelationshipResult[] results = new RelationshipResult[relationships.length];
		for (int i = 0; i < relationships.length; i++)
		{
			results[i] = new RelationshipResult("IWNH1000I", new String[0]);
		}
		result.setTheRelationships(relationships);
		result.setTheResults(results);
		return result;
	}

	// ------------------------------------------------------------------ partnerships

	public CommandResult pathCommand(PathFlags action, SVCPathIdentification path)
	{
		switch (action.getCommand())
		{
			case 1:
				// The partner is named as the cluster knows itself, through clusterName.
				return runAll("svctask mkpartnership -bandwidth 50 " + clusterName(path.getTargetSystemName()));
			case 0:
				// The partnership is stopped before it is removed; if the stop fails,
				// rmpartnership is not run.
				return runAll("svctask chpartnership -stop " + clusterName(path.getTargetSystemName()), "svctask rmpartnership "
						+ clusterName(path.getTargetSystemName()));
			default:
				return new CommandResult("IWNH1214E", new String[] { action.toString() });
		}
	}

	public SVCPathQueryResult queryPath(SVCPathIdentification identification)
	{
		List<Map<String, String>> partners = list("svcinfo lspartnership");
		if (partners == null)
		{
			return new SVCPathQueryResult("IWNH1002E", new String[] { getHardwareLocation(), "svcinfo lspartnership" });
		}
		SVCPathQueryResult result = new SVCPathQueryResult(new SVCPathIdentification[] { identification });
		// The path result starts as a failure keyed by the element ID and is replaced when a
		// partner matches by name or by id, case-insensitively; the last matching partner wins.
		SVCPathQueryResult pathResult = new SVCPathQueryResult("IWNH1001E", new String[] { identification.getElementID() });
		for (Map<String, String> partner : partners)
		{
			if (identification.getTargetSystemName().equalsIgnoreCase(partner.get("name"))
					|| identification.getTargetSystemName().equalsIgnoreCase(partner.get("id")))
			{
				pathResult = new SVCPathQueryResult("IWNH1000I", new String[] { partner.get("partnership") });
			}
		}
		// The overall key copies the path's key, so an unmatched partner fails the whole query
		// with IWNH1001E.
		result.setMsgKey(pathResult.getMsgKey());
		result.setTheResults(new SVCPathQueryResult[] { pathResult });
		return result;
	}

	public GenericPathStateResult queryAllGenericPaths()
	{
		List<Map<String, String>> partners = list("svcinfo lspartnership");
		if (partners == null)
		{
			return new GenericPathStateResult("IWNH1002E", new String[] { getHardwareLocation(), "svcinfo lspartnership" });
		}
		List<GenericPathIdentification> paths = new ArrayList<GenericPathIdentification>();
		for (Map<String, String> partner : partners)
		{
			// The row with location "local" is the cluster itself and is not a path.
			if ("local".equals(partner.get("location")))
			{
				continue;
			}
			GenericPathIdentification path = new GenericPathIdentification(SVCECConstants.deviceTypeConstantDefault(),
					getBoxName(), partner.get("name"));
			// A partnership in state "fully_configured" gets detailed state 0; every other state
			// gets 1.
			path.setDetailedState("fully_configured".equals(partner.get("partnership")) ? 0 : 1);
			paths.add(path);
		}
		GenericPathStateResult result = new GenericPathStateResult("IWNH1000I", new String[0]);
		result.setThePaths(paths.toArray(new GenericPathIdentification[paths.size()]));
		Log.trace(this, "queryAllGenericPaths", paths.size() + " partnerships");
		return result;
	}
}
