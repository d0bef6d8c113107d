/*
 * Adapts one storage box, reached through an XIVClient, to the server's hardware-client interface.
 * It turns box events into server events, runs configuration, snapshot and mirror commands, and
 * answers queries in the server's result types. Most commands build an executor from the exec
 * packages around a box service that is fetched once and cached, then return that executor's
 * CommandResult; single-item variants wrap their argument in a one-element collection and return
 * the first per-item result. Queries call box services, convert box objects with converter
 * classes, and map failures to message keys through handleXIVException. startup must run before
 * events are delivered, and shutdown removes the listener.
 */
package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;
import com.ibm.csm.common.hw.base.xiv.XIVDesignation;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.base.xiv.XIVVolumeIdentification;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.csm.common.hw.events.xiv.XIVEventLostBulkEvent;
import com.ibm.csm.common.hw.events.xiv.XIVEventLostEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryConsistencyGroupsResults;
import com.ibm.csm.common.hw.results.xiv.XIVQueryMirrorResult;
import com.ibm.csm.common.hw.results.xiv.XIVQuerySnapGroupResult;
import com.ibm.csm.common.hw.results.xiv.XIVQuerySnapshotResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryTimeResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryVolumeResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.hw.xiv.exec.AddVolumeMemberExecutor;
import com.ibm.csm.server.hw.xiv.exec.ConsistencyGroupCreator;
import com.ibm.csm.server.hw.xiv.exec.ConsistencyGroupDeleter;
import com.ibm.csm.server.hw.xiv.exec.RemoveVolumeMemberExecutor;
import com.ibm.csm.server.hw.xiv.exec.VolumeFormatter;
import com.ibm.csm.server.hw.xiv.exec.VolumeUnlocker;
import com.ibm.csm.server.hw.xiv.exec.mirror.DesignationChanger;
import com.ibm.csm.server.hw.xiv.exec.mirror.MirrorActivator;
import com.ibm.csm.server.hw.xiv.exec.mirror.MirrorCreator;
import com.ibm.csm.server.hw.xiv.exec.mirror.MirrorDeactivator;
import com.ibm.csm.server.hw.xiv.exec.mirror.MirrorDeleter;
import com.ibm.csm.server.hw.xiv.exec.mirror.RPOChanger;
import com.ibm.csm.server.hw.xiv.exec.mirror.RoleChanger;
import com.ibm.csm.server.hw.xiv.exec.mirror.ScheduleChanger;
import com.ibm.csm.server.hw.xiv.exec.mirror.ScheduleCreator;
import com.ibm.csm.server.hw.xiv.exec.mirror.ScheduleDeleter;
import com.ibm.csm.server.hw.xiv.exec.mirror.ScheduleIntervalChanger;
import com.ibm.csm.server.hw.xiv.exec.snap.SnapGroupCreator;
import com.ibm.csm.server.hw.xiv.exec.snap.SnapGroupDeleter;
import com.ibm.csm.server.hw.xiv.exec.snap.SnapGroupDeletionPriorityChanger;
import com.ibm.csm.server.hw.xiv.exec.snap.SnapGroupDisbander;
import com.ibm.csm.server.hw.xiv.exec.snap.SnapGroupDuplicator;
import com.ibm.csm.server.hw.xiv.exec.snap.SnapGroupOverwriter;
import com.ibm.csm.server.hw.xiv.exec.snap.SnapGroupRenamer;
import com.ibm.csm.server.hw.xiv.exec.snap.SnapGroupRestorer;
import com.ibm.csm.server.hw.xiv.exec.snap.SnapshotDeleter;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.query.DriverFinder;
import com.ibm.csm.server.session.events.StateCheckRunner;
import com.ibm.replication.hw.xiv.XIVAuthenticationFailedException;
import com.ibm.replication.hw.xiv.XIVClient;
import com.ibm.replication.hw.xiv.XIVCommandException;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.XIVIOException;
import com.ibm.replication.hw.xiv.XIVTimeoutException;
import com.ibm.replication.hw.xiv.cg.ConsistencyGroup;
import com.ibm.replication.hw.xiv.cg.ConsistencyGroupService;
import com.ibm.replication.hw.xiv.connectivity.ConnectivityTarget;
import com.ibm.replication.hw.xiv.event.ConsistencyGroupEvent;
import com.ibm.replication.hw.xiv.event.Event;
import com.ibm.replication.hw.xiv.event.EventListener;
import com.ibm.replication.hw.xiv.event.EventLostEvent;
import com.ibm.replication.hw.xiv.event.MirrorEvent;
import com.ibm.replication.hw.xiv.event.MovedEvent;
import com.ibm.replication.hw.xiv.event.NodeConnectionEvent;
import com.ibm.replication.hw.xiv.event.SnapGroupEvent;
import com.ibm.replication.hw.xiv.event.TargetConnectivityEvent;
import com.ibm.replication.hw.xiv.mirroring.ConsistencyGroupMirror;
import com.ibm.replication.hw.xiv.mirroring.ConsistencyGroupScope;
import com.ibm.replication.hw.xiv.mirroring.Interval;
import com.ibm.replication.hw.xiv.mirroring.Mirror;
import com.ibm.replication.hw.xiv.mirroring.MirrorObject;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.MirrorStatus;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;
import com.ibm.replication.hw.xiv.mirroring.Role;
import com.ibm.replication.hw.xiv.mirroring.SyncType;
import com.ibm.replication.hw.xiv.mirroring.VolumeMirror;
import com.ibm.replication.hw.xiv.mirroring.VolumeScope;
import com.ibm.replication.hw.xiv.snapgroup.SnapGroup;
import com.ibm.replication.hw.xiv.snapgroup.SnapGroupListSearchType;
import com.ibm.replication.hw.xiv.snapgroup.SnapGroupService;
import com.ibm.replication.hw.xiv.snapshot.Snapshot;
import com.ibm.replication.hw.xiv.snapshot.SnapshotService;
import com.ibm.replication.hw.xiv.system.Time;
import com.ibm.replication.hw.xiv.system.XIV;
import com.ibm.replication.hw.xiv.volume.Volume;
import com.ibm.replication.hw.xiv.volume.VolumeListSearchType;
import com.ibm.replication.hw.xiv.volume.VolumeService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Provide hardware query access to the hardware interface.
 */

public class XIVHardwareClient implements IXIVHardwareClient, EventListener
{
    /**
     * Connection to the box this client serves. The service getters, event registration and most
     * product ID lookups go through it.
     */
    private XIVClient xivClient;
    /**
     * Result string that processResults treats as success; the comparison ignores case.
     */
    public static final String CMD_SUCCESSFUL = "SUCCESS";
	/**
	 * The five service fields start null. The getters under Service methods fill each one on first
	 * use, and it is reused for the life of this object.
	 */
	private ConsistencyGroupService consistencyGroupService = null;
	private SnapGroupService snapGroupService = null;
	private SnapshotService snapshotService = null;
	private VolumeService volumeService = null;
	private RemoteMirroringService mirrorService = null;
	/**
	 * Serial passed at construction. It stamps lost-event notices and volume query results, and it
	 * is the box part of the volume element IDs built for mirror sources.
	 */
	private final String boxSerial;
    /**
     * Element ID of this box, built once in the constructor from the serial and product ID. It
     * keys the driver lookup, the config refresh and the timeout message inserts.
     */
    private final String boxID;
	/**
	 * Display text of the form "boxID (name)". It stays null until first needed, and it is
	 * volatile so a value built on one thread is seen by others. resetBoxIDandName decides what
	 * the name part holds.
	 */
	private volatile String boxIDandName = null;


	/**
	 * The product ID is fetched here only to build boxID. If the fetch fails it is logged and the
	 * ID is built with a null product ID; boxID is final, so it is not rebuilt later.
	 */
	public XIVHardwareClient(XIVClient xivClient, String serial)
	{
		this.xivClient = xivClient;
		this.boxSerial = serial;
		String productID = null;
		try {
			productID = this.xivClient.getProductID();
		} catch (Exception e) {
			Log.exception(this, "XIVHardwareClient", e);
		}
		this.boxID = XIVElementCreator.buildBoxElementID(serial, productID);
	}

    /**
     * Registers this object with the client's event service; after that, event batches are passed
     * to events().
     */
    public void startup()
    {
        // Each hardware client needs to register for the events.
        xivClient.getEventService().addEventListener(this);
    }

    /**
     * Removes the listener added by startup, so this object stops receiving event batches from
     * this client.
     */
    public void shutdown()
    {
        xivClient.getEventService().removeEventListener(this);
    }


	/**
	 * Handles one batch. Each box event is tested against the known types in order, converted by
	 * its utility class into a CSMEvent and posted; a type with no branch is dropped.
	 * TargetConnectivityEvents are handled inline and post nothing. MovedEvents only raise a flag,
	 * so the storage system config is refreshed once after the loop, however many moved events the
	 * batch holds.
	 */
	public void events(List<Event> events)
    {
        final String METHOD = "events";
	    Log.entry(this, METHOD, "Processing " + events.size() + " events");

	    boolean refreshConfigNeeded = false;

	    for(Event event : events)
	    {
	        Log.debug(this, METHOD, "Processing event " + event);


	        // Stays null for moved events, target connectivity events and unmatched types, and
	        // also when a converter returns null. In every such case nothing is posted below.
	        CSMEvent event1 = null;

	        if (event instanceof MovedEvent)
	        {
	            refreshConfigNeeded = true;
	        }
	        else if (event instanceof ConsistencyGroupEvent)
            {
                event1 = ConsistencyGroupEventUtils.convert((ConsistencyGroupEvent) event);
            }
            else if (event instanceof SnapGroupEvent)
            {
                event1 = SnapGroupEventUtils.convert((SnapGroupEvent) event);
            }
            else if (event instanceof EventLostEvent)
            {
                // A lost event is not converted. It becomes a bulk lost event wrapping a single
                // lost event, and both carry this box's serial.
                event1 = new XIVEventLostBulkEvent(boxSerial, new XIVEventLostEvent(
                        boxSerial));
            }
            else if (event instanceof MirrorEvent)
            {
                event1 = MirrorEventUtils.convert((MirrorEvent) event);
            }
            else if (event instanceof NodeConnectionEvent)
            {
                event1 = ConnectionEventUtils.convert((NodeConnectionEvent)event);
            }
            else if (event instanceof TargetConnectivityEvent)
            {
                handleTargetConnectivityEvent((TargetConnectivityEvent)event);
            }


            // Posting happens inside the loop, so events reach the event service in the order the
            // box sent them.
            if (event1 != null)
            {
                Log.debug(this, METHOD, "Posting " + event1);
                EventService.postEvent(event1);
            }
        }

        // The refresh is keyed by boxID. A CSMException is logged and dropped, so the method still
        // returns normally and no retry happens here.
        if (refreshConfigNeeded)
		{
			try
			{
                Log.debug(this, METHOD, "Moved events processed -- refresh config for "
                    + boxID);
				CSM.getXivHwMgr().refreshStorageSystemConfig(boxID);
			}
			catch (CSMException csmEx)
			{
				Log.exception(this, METHOD, csmEx);
			}
		}

        Log.exit(this, METHOD);
	}

    /**
     * Runs state checks on the drivers that involve both this box and the box at the other end of
     * a target connection. The remote serial comes from getTargetBoxSerial, and the remote element
     * ID is built with this box's product ID, or with null if that lookup fails.
     */
    protected void handleTargetConnectivityEvent(TargetConnectivityEvent event)
    {
        final String METHOD = "handleTargetConnectivityEvent";
        Log.entry(this, METHOD, event);
        String productID = null;
		try {
			productID = this.xivClient.getProductID();
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
		}

        // The target is identified by the name this box uses for it. getTargetBoxSerial resolves
        // that name through the memory map, the connectivity targets, the element catalog, or
        // failing all of those the name itself.
        String targetSerial = getTargetBoxSerial(event.getTarget().getName());

        final String targetElementID = XIVElementCreator.buildBoxElementID(
            targetSerial, productID);

        Set<DriverLocal> affectedDrivers = DriverFinder.findDrivers(boxID);
        // retainAll keeps only drivers found for both element IDs, so a driver that touches just
        // one of the two boxes is not rechecked. For example, drivers {A, B} on this box and {B,
        // C} on the target leave {B}.
        affectedDrivers.retainAll(DriverFinder.findDrivers(targetElementID));

        if (!affectedDrivers.isEmpty())
        {
            StateCheckRunner.getInstance().runStateChecks(affectedDrivers);
        }
        else
        {
            Log.debug(this, METHOD, "No drivers are affected");
        }

        Log.exit(this, METHOD, event);
    }



    /*****************************************/
    /*          Command Operations           */
    /*****************************************/

	@Override
	public CommandResult addVolumes(XIVConsistencyGroup group, Collection<String> volumes) {
		final String METHOD = "addVolumes";
	    Log.entry(this, METHOD, group);
		ConsistencyGroupService service = getConsistencyGroupService();
		// The executor gets this client along with the cached service and the group. The group
		// membership change and its result are left entirely to the executor.
		AddVolumeMemberExecutor executor = new AddVolumeMemberExecutor(this, service, group);
		CommandResult result = executor.execute(volumes);
	    Log.exit(this, METHOD, result);
		return result;
	}

	@Override
	public CommandResult createConsistencyGroup(XIVConsistencyGroup group, String poolName) {
		final String METHOD = "createConsistencyGroup";
	    Log.entry(this, METHOD, group);
	    ConsistencyGroupService service = getConsistencyGroupService();
		// The pool name is fixed in the creator. Only the group's name is passed to execute, so no
		// other field of the group is used by this call.
		ConsistencyGroupCreator cgCreator = new ConsistencyGroupCreator(this,service, poolName);
		CommandResult result = cgCreator.execute(group.getCGroupName());
	    Log.exit(this, METHOD, result);
		return result;
	}



    /**
     * Uses the default inserts. For command errors these are the box display name and the box's
     * result code.
     */
    public CommandResult handleXIVException(XIVException xivEx, String msgKey)
    {
    	return handleXIVExceptionSpecialInserts(xivEx,msgKey,null);
    }

	/**
	 * Maps a box exception to a CommandResult by type, checked in this order with the first match
	 * winning: timeout, command, I/O, authentication, then a catch-all. The string return code is
	 * the message key itself, except for command errors, where it is the box's result code. msgKey
	 * and inserts matter only for command errors: result code R with null inserts gives msgKey,
	 * inserts {boxIDandName, R} and return code R.
	 */
	public CommandResult handleXIVExceptionSpecialInserts(XIVException xivEx,
															String msgKey,
															String[] inserts)
	{
		// IWNH1003E
		if (xivEx instanceof XIVTimeoutException)
		{
			// The timeout branch runs before the display name is looked up. Its inserts are the
			// timeout in milliseconds and the raw boxID, not the "ID (name)" form, and it needs no
			// catalog lookup.
			String timeoutDuration = Long
					.toString(((XIVTimeoutException) xivEx).getTimeoutInMillis());
			CommandResult r = new CommandResult("IWNH1003E",
											new String[]{timeoutDuration, boxID});
			r.setStringReturnCode("IWNH1003E");
			return r;
		}

		// Builds the display name if it is still null. This local variable shadows the field for
		// the rest of the method.
		String boxIDandName = getBoxIDAndName();
		// command exception
		if (xivEx instanceof XIVCommandException)
		{
			String resultCode = ((XIVCommandException) xivEx).getCommandResult();
			CommandResult result;
			if(inserts == null) {
				result = new CommandResult(msgKey, new String[]{boxIDandName, resultCode});
			}
			else
			{
				result = new CommandResult(msgKey, inserts);
			}
			result.setStringReturnCode(resultCode);
			return result;
		}

		// io exception
		if (xivEx instanceof XIVIOException)
		{
			CommandResult result = new CommandResult("IWNH1750E", new String[]{boxIDandName});
			result.setStringReturnCode("IWNH1750E");
			return result;
		}

		// auth exception
		if (xivEx instanceof XIVAuthenticationFailedException)
		{
			CommandResult result = new CommandResult("IWNH1751E", new String[]{boxIDandName});
			result.setStringReturnCode("IWNH1751E");
			return result;
		}

		// any other exception
		CommandResult result = new CommandResult("IWNH9999E", new String[]
												{
														xivEx.getMessage(), "handleXIVException"
												});
		// The catch-all inserts are the exception message and a fixed method label, not the box
		// name.
		result.setStringReturnCode("IWNH9999E");
		return result;
	}


	@Override
	public CommandResult deleteConsistencyGroup(XIVConsistencyGroup group) {
		final String METHOD = "deleteConsistencyGroup";
	    Log.entry(this, METHOD, group);
	    ConsistencyGroupService consistencyGroupService = getConsistencyGroupService();
		ConsistencyGroupDeleter deleter = new ConsistencyGroupDeleter(this, consistencyGroupService);
		// The deleter receives the whole group object; nothing about the group is checked before
		// the call.
		CommandResult result = deleter.execute(group);
	    Log.exit(this, METHOD, result);
		return result;
	}


	@Override
	public QueryConsistencyGroupResult queryConsistencyGroup(XIVConsistencyGroup group) {
		final String METHOD = "queryConsistencyGroup";
	    Log.entry(this, METHOD, group);
		QueryConsistencyGroupResult cmdResult;

		try
		{
            // Calls the client directly instead of the cached getter, so this query does not fill
            // the consistencyGroupService field.
            ConsistencyGroupService consistencyGroupService = xivClient
                .getConsistencyGroupService();
			Collection<ConsistencyGroup> consistencyGroups = consistencyGroupService
                .getConsistencyGroups(group.getCGroupName());

			// A name that matches nothing is reported as a not-found key with the group name as
			// its insert, not as an exception.
			if (consistencyGroups.isEmpty())
			{
				cmdResult = new QueryConsistencyGroupResult(
                    "IWNH1642E", new String[] { group.getCGroupName() });
			}
			else
			{
				ConsistencyGroupConverter converter = new ConsistencyGroupConverter();
				// Only the first group returned for the name is converted. The converter gets the
				// caller's system name, not this box's serial.
				ConsistencyGroup cg = consistencyGroups.iterator().next();
				XIVConsistencyGroup returnedGroup = converter.convert(
                    group.getSystemName(), cg);
				cmdResult = new QueryConsistencyGroupResult(returnedGroup);
			}

		}
		catch (XIVException xivEx)
		{
            Log.exception(this, METHOD, xivEx);
			// The box error is mapped by handleXIVException and then copied into a query result.
			// Only its message key and inserts are carried over, not its string return code.
			CommandResult tempResult = handleXIVException(xivEx, "IWNH1644E");
			cmdResult = new QueryConsistencyGroupResult(tempResult.getMsgKey(),
                tempResult.getInserts());
		}
		catch (Exception ex) {
			Log.exception(this, METHOD, ex);
			// Did not find box and name information -- reset it
			setBoxIDandNameIfNeeded();
			// Reads the field directly, which is why the display name is built just before.
			// Without that step the first insert could be null.
			cmdResult = new QueryConsistencyGroupResult("IWNH1644E", new String[]
											{boxIDandName, ex.getMessage()});
		}
	    Log.exit(this, METHOD, cmdResult.getMsgKey());
		return cmdResult;
	}

	@Override
	public XIVQueryConsistencyGroupsResults queryConsistencyGroups(String serial) {
		final String METHOD = "queryConsistencyGroups";
        Log.entry(this, METHOD);


		// Returned on every path. On failure it carries the message key and inserts, and its group
		// list is left as constructed.
		XIVQueryConsistencyGroupsResults hwResults = new XIVQueryConsistencyGroupsResults();


		try{
            ConsistencyGroupService consistencyGroupService = xivClient
                    .getConsistencyGroupService();
            Collection<ConsistencyGroup> consistencyGroups =
                consistencyGroupService.getConsistencyGroups();
            ConsistencyGroupConverter converter = new ConsistencyGroupConverter();
            // The serial argument is passed to the converter for each group;
            // findConsistencyGroupByID passes this box's own serial.
            hwResults.setConsistencyGroups(converter.convert(serial,consistencyGroups));

		}
        catch (Exception e)
        {
   			Log.exception(this, METHOD, e);
			// Did not find box and name information -- reset it
			hwResults.setMsgKey("IWNH1644E");
			setBoxIDandNameIfNeeded();
			// Every failure, box error or not, gets the same key with the display name and the
			// exception text; handleXIVException is not used here.
			hwResults.setInserts(new String[]{boxIDandName, e.getMessage()});
        }
        Log.exit(this,METHOD,hwResults.getMsgKey());
        return hwResults;
	}

	@Override
	public XIVQueryMirrorResult queryConsistencyGroupMirror(String group)
	{
		final String METHOD = "queryConsistencyGroupMirror";
		Log.entry(this, METHOD, group);

		// Looks the mirror up by a consistency group scope. queryVolumeMirror below differs only
		// in using a volume scope.
		XIVQueryMirrorResult result = queryMirror(new ConsistencyGroupScope(group));

		Log.exit(this, METHOD, result);
		return result;
	}

	@Override
	public XIVQueryMirrorResult queryVolumeMirror(String volume)
	{
		final String METHOD = "queryVolumeMirror";
		Log.entry(this, METHOD, volume);
		XIVQueryMirrorResult result = queryMirror(new VolumeScope(volume));
		Log.exit(this, METHOD, result);
		return result;
	}

	/**
	 * Fetches the mirror status for one scope and converts it. Only XIVException is caught; any
	 * other exception from the service or the converter goes to the caller.
	 */
	protected XIVQueryMirrorResult queryMirror(MirrorScope scope)
	{
		final String METHOD = "queryMirror";
		Log.entry(this, METHOD, scope.getTag() + "=" + scope.getName());

		XIVQueryMirrorResult hwResults = new XIVQueryMirrorResult();
		try
		{
			// Calls the client directly rather than the cached mirror service getter.
			RemoteMirroringService remoteMirroringService = xivClient.getRemoteMirroringService();
			MirrorStatus mirrorStatus = remoteMirroringService.getMirror(scope);
			MirrorConverter converter = new MirrorConverter();
			hwResults.setMirror(converter.convert(mirrorStatus));
		}
		catch(XIVException e)
		{
			Log.exception(this, METHOD, e);
			hwResults.setMsgKey("IWNH1644E");
			setBoxIDandNameIfNeeded();
			hwResults.setInserts(new String[]{boxIDandName, e.getMessage()});
		}
		Log.exit(this, METHOD, hwResults.getMsgKey());
		return hwResults;
	}




    /*****************************************/
    /*          Query Operations           */
    /*****************************************/


	@Override
	public XIVQueryVolumeResult queryVolumes(XIVConsistencyGroup group) {
		final String METHOD = "queryVolumes(XIVConsistencyGroup)";
		Log.entry(this, METHOD, group);
		// The consistency group query lists volumes by the CG search type and the group's name.
		XIVQueryVolumeResult result = queryVolumesByScope(VolumeListSearchType.CG, group.getCGroupName());
		Log.exit(this, METHOD, result);
		return result;
	}

	/**
	 * Shared by the group and pool queries. It lists the volumes for one search type and name,
	 * converts each, and stores them in a result stamped with this box's serial. Box errors go
	 * through handleXIVException; any other exception gets the catch-all key with the exception
	 * text and this method's name.
	 */
	protected XIVQueryVolumeResult queryVolumesByScope(VolumeListSearchType type, String name)
	{
		final String METHOD = "queryVolumesByScope";
		Log.entry(this, METHOD, type, name);

        XIVQueryVolumeResult result = new XIVQueryVolumeResult(boxSerial);
		try
		{
			VolumeService volumeService = getVolumeService();
			Collection<Volume> volumes = volumeService.getVolumes(type, name);

			// Sized to the returned count, so the converted list has one entry per box volume, in
			// the service's order.
			ArrayList<XIVVolume> xivVolumes = new ArrayList<XIVVolume>(volumes.size());
			VolumeConverter converter = new VolumeConverter();
			for (Volume volume : volumes)
			{
				XIVVolume xivVolume = converter.convert(volume);
				xivVolumes.add(xivVolume);
			}
			result.setVolumes(xivVolumes);
		}
		catch (XIVException xive)
		{
			Log.exception(this, METHOD, xive);
			CommandResult exceptionResult = handleXIVException(xive, "IWNH1646E");
			result.setMsgKey(exceptionResult.getMsgKey());
			result.setInserts(exceptionResult.getInserts());
		}
		catch (Exception e)
		{
			Log.exception(this, METHOD, e);
			result.setMsgKey("IWNH9999E");
			result.setInserts(new String[]{ e.getMessage(), "queryVolumesByScope" });
		}

		Log.exit(this, METHOD, result);
		return result;
	}

	@Override
	public XIVQueryVolumeResult queryVolumes() {
		final String METHOD = "queryVolumes()";
		Log.entry(this, METHOD);

        XIVQueryVolumeResult result = new XIVQueryVolumeResult(boxSerial);

		try
		{
			VolumeService volumeService = getVolumeService();
			Collection<Volume> volumes = volumeService.getVolumes();

			ArrayList<XIVVolume> xivVolumes = new ArrayList<XIVVolume>(volumes.size());
			VolumeConverter converter = new VolumeConverter();
			for (Volume volume : volumes)
			{
				XIVVolume xivVolume = converter.convert(volume);
				xivVolumes.add(xivVolume);
			}
            result.setVolumes(xivVolumes);
		}
		catch (XIVException xive)
		{
			Log.exception(this, METHOD, xive);
			CommandResult exceptionResult = handleXIVException(xive, "IWNH1646E");
			result.setMsgKey(exceptionResult.getMsgKey());
			result.setInserts(exceptionResult.getInserts());
		}
		catch (Exception e)
		{
			Log.exception(this, METHOD, e);
			result.setMsgKey("IWNH9999E");
			result.setInserts(new String[]{ e.getMessage(), "queryVolumes"});
		}

		Log.exit(this, METHOD, result);
        return result;
    }

	@Override
	public XIVQueryVolumeResult queryVolumesByPool(String poolName)
	{
		final String METHOD = "queryVolumesByPool(String)";
		Log.entry(this, METHOD, poolName);
		// The pool query reuses the scoped path with the POOL search type.
		XIVQueryVolumeResult result = queryVolumesByScope(VolumeListSearchType.POOL, poolName);
		Log.exit(this, METHOD, result);
		return result;
	}

	@Override
	public CommandResult removeVolumes(XIVConsistencyGroup group,
											Collection<String> volumes) {
		final String METHOD = "removeVolumes";
	    Log.entry(this, METHOD, group);

	    ConsistencyGroupService service = getConsistencyGroupService();
	    RemoveVolumeMemberExecutor executor = new RemoveVolumeMemberExecutor(this, service, group);
		CommandResult result = executor.execute(volumes);

	    Log.exit(this, METHOD, group);
		return result;
	}



    /*****************************************/
    /*          Snapshot Operations          */
    /*****************************************/


	@Override
	public CommandResult deleteSnapshot(Collection<String> volumes) {
		final String METHOD = "deleteSnapshot";
	    Log.entry(this, METHOD);

		SnapshotService service = getSnapshotService();
		// SnapshotDeleter takes only this client and the service at construction; the volume names
		// are its execute argument.
		SnapshotDeleter executor = new SnapshotDeleter(this, service);
		CommandResult result = executor.execute(volumes);

	    Log.exit(this, METHOD, result);
		return result;
	}



    /*****************************************/
    /*          SnapGroup Operations         */
    /*****************************************/



	@Override
	public CommandResult changeSnapGroupDeletionPriority(XIVSnapGroup snapGroup,
													   XIVDeletionPriority priority) {
		final String METHOD = "changeDeletionPriority";
	    Log.entry(this, METHOD, snapGroup);
		SnapGroupService service = getSnapGroupService();
		// The new priority is fixed in the changer at construction; execute then applies it to the
		// given snap group.
		SnapGroupDeletionPriorityChanger changer = new SnapGroupDeletionPriorityChanger(this, service, priority);
		CommandResult commandResult = changer.execute(snapGroup);
	    Log.exit(this, METHOD, commandResult);
		return commandResult;
	}

	@Override
	public CommandResult createSnapGroup(XIVConsistencyGroup group) {
		final String METHOD = "createSnapGroup";
	    Log.entry(this, METHOD, group);
		SnapGroupService service = getSnapGroupService();
		// This overload builds the creator from the service alone. The two-argument overload below
		// also passes the wanted snap group to the creator.
		SnapGroupCreator creator = new SnapGroupCreator(this, service);
		CommandResult result = creator.execute(group);
	    Log.exit(this, METHOD, result);
		return result;
	}

	@Override
	public CommandResult createSnapGroup(XIVConsistencyGroup group, XIVSnapGroup snapGroup) {
		final String METHOD = "createSnapGroup";
	    Log.entry(this, METHOD, group + ", " + snapGroup);
		SnapGroupService service = getSnapGroupService();
		SnapGroupCreator creator = new SnapGroupCreator(this, service, snapGroup);
		CommandResult result = creator.execute(group);
	    Log.exit(this, METHOD, result);
		return result;
	}

	@Override
	public CommandResult deleteSnapGroup(XIVSnapGroup snapGroup) {
		final String METHOD = "deleteSnapGroup";
	    Log.entry(this, METHOD, snapGroup);
		SnapGroupService service = getSnapGroupService();
		SnapGroupDeleter deleter = new SnapGroupDeleter(this, service);
		CommandResult result = deleter.execute(snapGroup);
	    Log.exit(this, METHOD, result);
		return result;
	}

	@Override
	public CommandResult disbandSnapGroup(XIVSnapGroup snapGroup) {
		final String METHOD = "disbandSnapGroup";
	    Log.entry(this, METHOD, snapGroup);
		SnapGroupService service = getSnapGroupService();
		SnapGroupDisbander disbander = new SnapGroupDisbander(this, service);
		CommandResult result = disbander.execute(snapGroup);
	    Log.exit(this, METHOD, result);
		return result;
	}


	@Override
	public CommandResult duplicateSnapGroup(XIVSnapGroup snapGroup) {
		final String METHOD = "duplicateSnapGroup";
	    Log.entry(this, METHOD, snapGroup);
		SnapGroupService service = getSnapGroupService();
		SnapGroupDuplicator duplicator = new SnapGroupDuplicator(this, service);
		CommandResult result = duplicator.execute(snapGroup);
	    Log.exit(this, METHOD, result);
		return result;
	}

	/**
	 * Locks a snap group only after checking its current state. The snap groups of its consistency
	 * group are queried first. A failed query is returned as is, a missing group gives the
	 * not-found key, and a group that is already locked gives a warning key; in those cases
	 * nothing is sent to the box. Otherwise the lock is issued and its result string is mapped by
	 * processResults.
	 */
	@Override
	public CommandResult lockSnapGroup(XIVSnapGroup snapGroup) {
		final String METHOD = "lockSnapGroup";
	    Log.entry(this, METHOD, snapGroup);

        // Goes through querySnapGroups, so a consistency group renamed on the box is still found
        // by its hardware ID.
        XIVQuerySnapGroupResult queryResult =
            querySnapGroups(snapGroup.getConsistencyGroup());
        if (!queryResult.isSuccessful())
        {
            Log.exit(this, METHOD, queryResult.getMsgKey());
            // The query result can be returned directly because it is itself a CommandResult that
            // carries the failure key and inserts.
            return queryResult;
        }

        if (!snapGroupExist(queryResult, snapGroup))
        {
            setBoxIDandNameIfNeeded(); // in case name and id not already setup.

            CommandResult commandResult = new CommandResult("IWNH1673E",
                new String[] {boxIDandName});
            Log.exit(this, METHOD, commandResult.getMsgKey());
            return commandResult;
        }

        if (isSnapGroupLocked(queryResult, snapGroup))
        {
            setBoxIDandNameIfNeeded(); // in case name and id not already setup.

            // Already locked.
            CommandResult commandResult = new CommandResult("IWNH1671W", new String[]{boxIDandName});
            Log.exit(this, METHOD, commandResult.getMsgKey());
            return commandResult;
        }

        CommandResult commandResult;

        // Both catch paths fall through to the repository expiry below. The cached snap groups of
        // the consistency group are therefore expired after any lock attempt that reaches the box,
        // whether it succeeds or fails.
        try
        {
            String hwResult = getSnapGroupService().lockSnapGroup(snapGroup.getName());
            // processResults turns the box's result string into either the success key or the lock
            // failure key, with the display name and the raw result as inserts.
            commandResult = processResults(hwResult, "IWNH1668E");
        }
        catch(XIVException ex)
        {
            Log.exception(this, METHOD, ex);
            commandResult = handleXIVException(ex, "IWNH1668E");
        }
        catch(Exception e)
        {
            Log.exception(this, METHOD, e);
            commandResult = new CommandResult("IWNH9999E", new String []{e.getMessage(),
                "lockSnapGroup" });
        }

		// Update the repository
		Repository.xiv.expireSnapGroups(snapGroup.getConsistencyGroup());

        Log.exit(this, METHOD, commandResult.getMsgKey());
        return commandResult;
	}

	@Override
	public CommandResult overwriteSnapGroup(XIVSnapGroup snapGroup){
		final String METHOD = "overwriteSnapGroup";
	    Log.entry(this, METHOD, snapGroup);
		SnapGroupService service = getSnapGroupService();
		SnapGroupOverwriter overwriter = new SnapGroupOverwriter(this, service);
		CommandResult result = overwriter.execute(snapGroup);
	    Log.exit(this, METHOD, result);
		return result;
	}



	@Override
	public XIVQuerySnapGroupResult querySnapGroups(XIVConsistencyGroup group) {
		
		final String METHOD = "querySnapGroups";
		Log.entry(this, METHOD, group);

		XIVQuerySnapGroupResult result = new XIVQuerySnapGroupResult();

		try
		{
			SnapGroupService snapGroupService = getSnapGroupService();
    	    // Stays null until one of the two getSnapGroups calls succeeds. Every path that leaves
    	    // it null throws before it is used.
    	    Collection<SnapGroup> snapGroups = null;
    		try
			{
    			snapGroups = snapGroupService.getSnapGroups(
                    SnapGroupListSearchType.CG, group.getCGroupName());
            }
			catch (XIVCommandException commandEx)
			{
                // If the consistency group no longer exists under this name,
                // it may have been renamed. If there is an id for the group,
                // look up the current name by id and try the operation again.
			    if (!"CONS_GROUP_DOES_NOT_EXIST".equals(
                    commandEx.getCommandResult()))
				{
					throw commandEx;
				}

                // Costs a full consistency group query on the box; it runs only on this failure
                // path.
                XIVConsistencyGroup updatedGroup = findConsistencyGroupByID(group);
                if (updatedGroup == null)
                {
                    throw commandEx;
                }

				// Reassigning the parameter makes the retry and the converter below use the
				// renamed group, so the returned snap groups refer to the group's current name.
				group = updatedGroup;
                Log.debug(this, METHOD, "Consistency group name changed to " +
                    group.getCGroupName());
    			// The retry has no guard of its own. If it throws, the outer handlers deal with it
    			// like any other box error.
    			snapGroups = snapGroupService.getSnapGroups(
                    SnapGroupListSearchType.CG, group.getCGroupName());
			}

			ArrayList<XIVSnapGroup> xivSnapGroups = new
                ArrayList<XIVSnapGroup>(snapGroups.size());
	    	SnapGroupConverter converter = new SnapGroupConverter();
			for(SnapGroup sg: snapGroups)
			{
				XIVSnapGroup xsg = converter.convert(sg, group);
				xivSnapGroups.add(xsg);
			}

			result.setSnapGroups(xivSnapGroups);
		}
		catch (XIVException xive)
		{
			Log.exception(this, METHOD, xive);
			// Box errors keep the mapped string return code along with the key and inserts. The
			// Throwable branch below sets no return code.
			CommandResult res = handleXIVException(xive, "IWNH1002E");
			result.setMsgKey(res.getMsgKey());
			result.setInserts(res.getInserts());
			result.setStringReturnCode(res.getStringReturnCode());
		}
		catch (Throwable t)
		{
			// Because Throwable is caught, any failure in listing or conversion becomes a
			// catch-all result instead of leaving the method.
			Log.exception(this, METHOD, t);
			result.setMsgKey("IWNH9999E");
			result.setInserts(new String[]{ t.getMessage(), "querySnapGroup" });
		}
		Log.exit(this, METHOD, result.getMsgKey());
		return result;

	}

	/**
	 * Lists the snapshots of one volume by name and converts each into an XIVVolume. Errors are
	 * mapped the same way as in querySnapGroups.
	 */
	@Override
	public XIVQuerySnapshotResult querySnapshots(String volumeName) {
		final String METHOD = "querySnapShots";
		Log.entry(this, METHOD, volumeName);

		XIVQuerySnapshotResult result = new XIVQuerySnapshotResult();

		try
		{
			SnapshotService snapshotService = getSnapshotService();
    	    Collection<Snapshot> snapshots = null;

			// KNOWN ISSUE: Won't look for volume based on ID
				snapshots = snapshotService.getSnapshots(volumeName);

			ArrayList<XIVVolume> xivVolumes = new ArrayList<XIVVolume>(snapshots.size());
	    	SnapshotConverter converter = new SnapshotConverter();
			for(Snapshot snapshot: snapshots)
			{
				XIVVolume xivVolume = converter.convert(snapshot);
				xivVolumes.add(xivVolume);
			}

			result.setSnapshots(xivVolumes);
		}
		catch (XIVException xive)
		{
			Log.exception(this, METHOD, xive);
			CommandResult res = handleXIVException(xive, "IWNH1002E");
			result.setMsgKey(res.getMsgKey());
			result.setInserts(res.getInserts());
			result.setStringReturnCode(res.getStringReturnCode());
		}
		catch (Throwable t)
		{
			Log.exception(this, METHOD, t);
			result.setMsgKey("IWNH9999E");
			result.setInserts(new String[]{ t.getMessage(), "querySnapshots" });
		}
		Log.exit(this, METHOD, result.getMsgKey());
		return result;

	}


	/**
	 * Returns the consistency group on the box with the same hardware ID as the given one, or
	 * null. A null group, or an ID of "-1", returns null at once without querying the box, and
	 * querySnapGroups then rethrows its original error.
	 */
	protected XIVConsistencyGroup findConsistencyGroupByID(XIVConsistencyGroup group)
        throws XIVException
	{
        final String METHOD = "findConsistencyGroupByID";
        Log.entry(this, METHOD, group);

        if (group == null)
        {
            Log.exit(this, METHOD, "No group specified");
            return null;
        }

        if ("-1".equals(group.getCgID()))
        {
            Log.exit(this, METHOD, "Consistency group id is not specified");
            return null;
        }

        // Query all consistency groups on the box and match on the hardware id.
        XIVQueryConsistencyGroupsResults queryResults =
            queryConsistencyGroups(boxSerial);
        // queryConsistencyGroups catches its own errors, so a failed query does not throw here.
        // The failure shows only in the message key logged at exit, and the ID lookup runs on
        // whatever the result holds.
        XIVConsistencyGroup cg =
            queryResults.getConsistencyGroupByHwCGID(group.getCgID());

        Log.exit(this, METHOD, "QueryResult: " + queryResults.getMsgKey() +
            ", Found cg: " + cg);
        return cg;
    }



	@Override
	public CommandResult renameSnapGroup(XIVSnapGroup snapGroup, String newName) {
		final String METHOD = "renameSnapGroup";
	    Log.entry(this, METHOD, snapGroup, newName);
		SnapGroupService service = getSnapGroupService();
		// The new name is fixed in the renamer; the snap group passed to execute is the one
		// renamed.
		SnapGroupRenamer renamer = new SnapGroupRenamer(this,service, newName);
		CommandResult result = renamer.execute(snapGroup);
	    Log.exit(this, METHOD, result);
		return result;
	}

	@Override
	public CommandResult restoreSnapGroup(XIVSnapGroup group) {
		final String METHOD = "restoreSnapGroup";
	    Log.entry(this, METHOD, group);
		SnapGroupService service = getSnapGroupService();
		// The one-argument restore builds the restorer without a target. The two-argument form
		// below passes the target to the restorer and the source to execute.
		SnapGroupRestorer restorer = new SnapGroupRestorer(this,service);
		CommandResult result = restorer.execute(group);
	    Log.exit(this, METHOD, result);
		return result;
	}

	@Override
	public CommandResult restoreSnapGroup(XIVSnapGroup source, XIVSnapGroup target) {
		final String METHOD = "restoreSnapGroup";
	    Log.entry(this, METHOD, source,target);
		SnapGroupService service = getSnapGroupService();
		SnapGroupRestorer restorer = new SnapGroupRestorer(this,service,target);
		CommandResult result = restorer.execute(source);
	    Log.exit(this, METHOD, result);
		return result;
	}

	@Override
	public CommandResult unlockSnapGroup(XIVSnapGroup snapGroup) {
		final String METHOD = "unlockSnapGroup";
	    Log.entry(this, METHOD, snapGroup);

        XIVQuerySnapGroupResult queryResult =
            querySnapGroups(snapGroup.getConsistencyGroup());
        if (!queryResult.isSuccessful())
        {
            Log.exit(this, METHOD, queryResult.getMsgKey());
            return queryResult;
        }

        if (!snapGroupExist(queryResult, snapGroup))
        {
            setBoxIDandNameIfNeeded(); // in case name and id not already setup.

            CommandResult commandResult = new CommandResult("IWNH1673E",
                new String[] {boxIDandName});
            Log.exit(this, METHOD, commandResult.getMsgKey());
            return commandResult;
        }

        if (!isSnapGroupLocked(queryResult, snapGroup))
        {
            setBoxIDandNameIfNeeded(); // in case name and id not already setup.

            // Not locked.
            CommandResult commandResult = new CommandResult("IWNH1672W", new String[]{boxIDandName});
            Log.exit(this, METHOD, commandResult.getMsgKey());
            return commandResult;
        }

        CommandResult commandResult;

        try
        {
            String hwResult = getSnapGroupService().unlockSnapGroup(snapGroup.getName());
            commandResult = processResults(hwResult, "IWNH1669E");

        }
        catch(XIVException ex)
        {
            Log.exception(this, METHOD, ex);
            commandResult = handleXIVException(ex, "IWNH1669E");
        }
        catch(Exception e)
        {
            Log.exception(this, METHOD, e);
            commandResult = new CommandResult("IWNH9999E", new String []{e.getMessage()});
        }

		// Update the repository
		Repository.xiv.expireSnapGroups(snapGroup.getConsistencyGroup());

        Log.exit(this, METHOD, commandResult.getMsgKey());
        return commandResult;
	}
    /**
     * Wraps the group in a one-element scope set and returns the first per-item result from the
     * activator's aggregate result.
     */
    @Override
    public CommandResult activateConsistencyGroupMirror(String group)
    {
        CommandResult cmdResult = activateMirrors(
            Collections.<MirrorScope>singleton(new ConsistencyGroupScope(group)));
        return cmdResult.getTheResults()[0];
    }

    public CommandResult activateVolumeMirror(String volName)
    {
        CommandResult cmdResult = activateMirrors(
            Collections.<MirrorScope>singleton(new VolumeScope(volName)));
        return cmdResult.getTheResults()[0];
    }

    /**
     * Common path for group and volume activation. One MirrorActivator runs over all scopes and
     * its aggregate result is returned; single-scope callers unwrap it, while
     * activateVolumeMirrors returns it whole.
     */
    protected CommandResult activateMirrors(Collection<MirrorScope> mirrors)
    {
        final String METHOD = "activateMirror";
    	Log.entry(this, METHOD, mirrors);

		RemoteMirroringService service = getRemoteMirrorService();
    	MirrorActivator activator = new MirrorActivator(this, service);
		CommandResult result = activator.execute(mirrors);

    	Log.exit(this, METHOD, result);
    	return result;
    }

    @Override
    public CommandResult activateVolumeMirrors(Collection<String> volumeNames)
    {
		// Each name becomes a VolumeScope in the caller's order; an empty input gives an empty
		// scope list, which is still passed to the activator.
		ArrayList<MirrorScope> scopes = new ArrayList<MirrorScope>(volumeNames.size());
		for(String v : volumeNames)
		{
			scopes.add(new VolumeScope(v));
		}

		return activateMirrors(scopes);
    }

	@Override
	public CommandResult createConsistencyGroupMirror(String source, String target, String targetBox)
	{
	    // In the mirror constructor the target box comes first, then the local source name and the
	    // remote target name.
	    CommandResult result = createMirrors(
            Collections.<Mirror>singleton(
                new ConsistencyGroupMirror(targetBox, source, target)));

		return result.getTheResults()[0];
	}

	@Override
	public CommandResult createAsyncConsistencyGroupMirror(String source, 
														   String target, 
														   String targetBox,
														   int rpo,
														   String primaryScheduleName,
														   String secondaryScheduleName)
	{
	    // The RPO value fills both RPO arguments of the async mirror, alongside interval sync and
	    // the primary and secondary schedule names.
	    CommandResult result = createMirrors(
	        Collections.<Mirror>singleton(
	                new ConsistencyGroupMirror(targetBox, source, target, SyncType.async_interval, rpo, rpo, primaryScheduleName,secondaryScheduleName)));
		return result.getTheResults()[0];
	}

	@Override
	public CommandResult createSchedule(String scheduleName, int intervalTime)
	{
		final String METHOD = "createSchedule";
	    Log.entry(this, METHOD, scheduleName, intervalTime);
	
		RemoteMirroringService mirrorService = getRemoteMirrorService();
		// The integer interval is converted to an Interval before the creator is built;
		// changeScheduleInterval converts it the same way.
		Interval i = Interval.getInterval(intervalTime);
		ScheduleCreator creator = new ScheduleCreator(this, mirrorService, i);
		CommandResult commandResult = creator.execute(scheduleName);

	    Log.exit(this, METHOD, commandResult);
		return commandResult;	
	}

	@Override
	public CommandResult deleteSchedule(String scheduleName)
	{
		final String METHOD = "deleteSchedule";
	    Log.entry(this, METHOD, scheduleName);
	
		RemoteMirroringService mirrorService = getRemoteMirrorService();
		ScheduleDeleter deleter = new ScheduleDeleter(this, mirrorService);
		CommandResult result = deleter.execute(scheduleName);
	    Log.exit(this, METHOD, result);
		return result;
	}

	@Override
	public CommandResult changeScheduleInterval(String scheduleName, int intervalTime)
	{
		final String METHOD = "changeScheduleInterval";
	    Log.entry(this, METHOD, scheduleName, intervalTime);
	
		RemoteMirroringService mirrorService = getRemoteMirrorService();
		Interval i = Interval.getInterval(intervalTime);
		ScheduleIntervalChanger intervalChanger = new ScheduleIntervalChanger(this, mirrorService, i);
		CommandResult result = intervalChanger.execute(scheduleName);
	    Log.exit(this, METHOD, result);
		return result;
	}

	@Override
	public CommandResult changeConsistencyGroupMirrorSchedule(String cgName, String schedule)
	{
		// The group and volume variants differ only in the scope type handed to changeSchedule.
		return changeSchedule(new ConsistencyGroupScope(cgName), schedule);
	}

	@Override
	public CommandResult changeVolumeMirrorSchedule(String volName, String schedule)
	{
		return changeSchedule(new VolumeScope(volName), schedule);
	}

	/**
	 * Moves the mirror of one scope to the named schedule. The schedule name goes to the changer's
	 * constructor and the scope to execute.
	 */
	private CommandResult changeSchedule(MirrorScope scope, String schedule)
	{
		final String METHOD = "changeSchedule";
	    Log.entry(this, METHOD, scope, schedule);
	
		RemoteMirroringService mirrorService = getRemoteMirrorService();
		ScheduleChanger changer = new ScheduleChanger(this, mirrorService, schedule);
		CommandResult commandResult = changer.execute(scope);
	    Log.exit(this, METHOD, commandResult);
		return commandResult;
	}

	@Override
	public CommandResult changeVolumeMirrorRPO(String volName, int rpo)
	{
		return changeRPO(new VolumeScope(volName), rpo);

	}

	@Override
	public CommandResult changeConsistencyGroupRPO(String cgName, int rpo)
	{
		return changeRPO(new ConsistencyGroupScope(cgName), rpo);
	}
	
	/**
	 * Changes the RPO of one scope's mirror through an RPOChanger that holds the new value. Its
	 * result is returned without unwrapping, unlike the create and activate helpers.
	 */
	private CommandResult changeRPO(MirrorScope scope, int rpo) 
	{
		final String METHOD = "changeRPO";
	    Log.entry(this, METHOD, scope, rpo);
	
		RemoteMirroringService mirrorService = getRemoteMirrorService();
		RPOChanger rpoChanger = new RPOChanger(this, mirrorService, rpo);
		CommandResult result = rpoChanger.execute(scope);
	    Log.exit(this, METHOD, result);
		return result;
	}

    public CommandResult createVolumeMirror(String source, String target, String targetBox)
	{
	    CommandResult result = createMirrors(
	        Collections.<Mirror>singleton(new VolumeMirror(targetBox, source, target)));

		return result.getTheResults()[0];
	}


	/**
	 * Creates all the given mirrors with one MirrorCreator and returns its aggregate result; the
	 * single-mirror create methods unwrap its first entry.
	 */
	protected CommandResult createMirrors(Collection<Mirror> mirrors)
	{
		final String METHOD = "createMirrors";
	    Log.entry(this, METHOD, mirrors);

		RemoteMirroringService mirrorService = getRemoteMirrorService();
    	MirrorCreator creator = new MirrorCreator(this, mirrorService);
		CommandResult result = creator.execute(mirrors);

	    Log.exit(this, METHOD, result);
		return result;
	}

	@Override
	public CommandResult createVolumeMirrors(
			Collection<String> source,
			Collection<String> target,
			String targetBox)
	{
		ArrayList<Mirror> mirrors = new ArrayList<Mirror>(source.size());
		// Sources and targets are paired by position, so the two collections must be the same
		// size; a mismatch throws IllegalArgumentException before anything is sent. For example,
		// sources [a, b] and targets [x, y] give mirrors a->x and b->y on targetBox.
		if (source.size() != target.size())
		{
			throw new IllegalArgumentException("Mismatch between source and target"
					+ " size. source: " + source.size() + ", target: " + target.size());
		}
		Iterator<String> srcItr = source.iterator();
		Iterator<String> tgtItr = target.iterator();
		while(srcItr.hasNext() && tgtItr.hasNext())
		{
			mirrors.add(new VolumeMirror(targetBox, srcItr.next(), tgtItr.next()));
		}

	    return createMirrors(mirrors);
	}

	@Override
	public CommandResult createAsyncVolumeMirrors(Collection<String> source,
												  Collection<String> target,
												  String targetBox,
												  int rpo,
												  String sourceScheduleName,
												  String targetScheduleName)
	{
		ArrayList<Mirror> mirrors = new ArrayList<Mirror>(source.size());
		if (source.size() != target.size())
		{
			throw new IllegalArgumentException("Mismatch between source and target"
					+ " size. source: " + source.size() + ", target: " + target.size());
		}
		Iterator<String> srcItr = source.iterator();
		Iterator<String> tgtItr = target.iterator();
		while(srcItr.hasNext() && tgtItr.hasNext())
		{
			String s = srcItr.next();
			String t = tgtItr.next();
			// Every async volume mirror uses interval sync, the same RPO for both RPO arguments,
			// and the same pair of schedule names.
			mirrors.add(new VolumeMirror(targetBox, s, t, SyncType.async_interval, rpo, rpo, sourceScheduleName, targetScheduleName));
		}
		
		return createMirrors(mirrors);
	}

	@Override
	public CommandResult deactivateConsistencyGroupMirror(String group)
	{
		final String METHOD = "deactivateCGMirror";
        Log.entry(this, METHOD, group);

		RemoteMirroringService service = getRemoteMirrorService();
    	MirrorDeactivator deactivator = new MirrorDeactivator(this, service);
		// Group deactivation takes a single scope, and the deactivator's result is returned as is.
		CommandResult result = deactivator.execute(new ConsistencyGroupScope(group));

    	Log.exit(this, METHOD, result);
    	return result;
	}

    public CommandResult deactivateVolumeMirror(String volName)
    {
        // Delegates to the batch form and unwraps its first per-item result.
        CommandResult cmdResult = deactivateVolumeMirrors(Collections.<String>singleton(volName));
        return cmdResult.getTheResults()[0];
    }

    @Override
    public CommandResult deactivateVolumeMirrors(Collection<String> volumeNames)
    {
        final String METHOD = "deactivateVolumeMirrors";
        Log.entry(this, METHOD, volumeNames);

		RemoteMirroringService service = getRemoteMirrorService();
        MirrorDeactivator deactivator = new MirrorDeactivator(this, service);
        Collection<MirrorScope> volumes = new ArrayList<MirrorScope>(volumeNames.size());
        for(String name : volumeNames)
        {
            volumes.add(new VolumeScope(name));
        }

        CommandResult result =  deactivator.execute(volumes);

        Log.exit(this, METHOD, result);
        return result;
    }

	@Override
	public CommandResult changeConsistencyGroupMirrorRole(String group, XIVMirrorRole role)
	{
        // The role is fixed in the RoleChanger. Single-item forms return its first per-item
        // result; the batch form returns the aggregate.
        CommandResult result = changeMirrorRoles(
            Collections.<MirrorScope>singleton(new ConsistencyGroupScope(group)), role);
        return result.getTheResults()[0];
	}

    public CommandResult changeVolumeMirrorRole(String volName, XIVMirrorRole role)
    {
        CommandResult result = changeMirrorRoles(
            Collections.<MirrorScope>singleton(new VolumeScope(volName)), role);
        return result.getTheResults()[0];
    }

    @Override
	public CommandResult changeVolumeMirrorRoles(Collection<String> volumeNames,
        XIVMirrorRole role)
	{
		Collection<MirrorScope> vols = new ArrayList<MirrorScope>(volumeNames.size());
		for(String v : volumeNames)
		{
			vols.add(new VolumeScope(v));
		}

		return changeMirrorRoles(vols, role);
	}

	protected CommandResult changeMirrorRoles(Collection<MirrorScope> mirrors,
											  final XIVMirrorRole role)
	{
		final String METHOD = "changeMirrorRoles";
	    Log.entry(this, METHOD, mirrors, role);

		RemoteMirroringService service = getRemoteMirrorService();
		RoleChanger changer = new RoleChanger(this, service, role);
		CommandResult result = changer.execute(mirrors);

		Log.exit(this, METHOD, result);
		return result;
	}


    public CommandResult changeConsistencyGroupMirrorDesignation(String group)
    {
        CommandResult result = changeDesignations(
            Collections.<MirrorScope>singleton(new ConsistencyGroupScope(group)));
        return result.getTheResults()[0];
    }

    @Override
    public CommandResult changeVolumeDesignations(Collection<String> volNames)
    {
        Collection<MirrorScope> vols = new ArrayList<MirrorScope>(volNames.size());
        for(String v : volNames)
        {
            vols.add(new VolumeScope(v));
        }

        return changeDesignations(vols);
    }

    /**
     * No target designation is passed; DesignationChanger receives only this client and the
     * service, and execute receives the scopes.
     */
    protected CommandResult changeDesignations(Collection<MirrorScope> mirrors)
    {
        final String METHOD = "changeDesignations";
        Log.entry(this, METHOD);

		RemoteMirroringService service = getRemoteMirrorService();
        DesignationChanger changer = new DesignationChanger(this, service);
        CommandResult result = changer.execute(mirrors);

        Log.exit(this, METHOD, result);
        return result;
    }



    public CommandResult formatVolume(String volumeName)
    {
        // Collections.singleton infers a String collection here; the first per-item result of the
        // batch format is returned.
        CommandResult result = formatVolumes(Collections.singleton(volumeName));
        return result.getTheResults()[0];
    }

    @Override
    public CommandResult formatVolumes(Collection<String> volumeNames)
    {
        final String METHOD = "formatVolumes";
        Log.entry(this, METHOD, volumeNames);

		VolumeService service = getVolumeService();
        VolumeFormatter formatter = new VolumeFormatter(this, service);
        CommandResult result = formatter.execute(volumeNames);

        Log.exit(this, METHOD, result);
        return result;

    }

    /**
     * Builds one relationship per requested source/target pair, in the order of sources. Every
     * volume mirror on this box is fetched once and converted. A mirror is kept only if its source
     * was requested and its target matches the requested target, ignoring case. Pairs with no
     * match get a plain relationship built from the requested IDs, so the result holds
     * sources.length entries even when the box query fails.
     */
    @Override
    public RelationshipResult queryRemoteCopyRelationships(
        XIVVolumeIdentification[] sources,
        XIVVolumeIdentification[] targets)
    {
        final String METHOD = "queryRemoteCopyRelationships";
        Log.entry(this, METHOD, getBoxIDAndName());

        RelationshipResult relResult = new RelationshipResult();

        // Index i of sources is paired with index i of targets. If a source ID appears twice, the
        // later target replaces the earlier one.
        Map<String, String> sourceToTargetMapping = new HashMap<String, String>(sources.length);
        for(int i = 0; i < sources.length; i++)
        {
            sourceToTargetMapping.put(sources[i].getElementID(),
                                      targets[i].getElementID());
        }

        Map<String,XIVContinuousRelationship> sourceToRelationship = new HashMap<String,XIVContinuousRelationship>(sources.length);

        try
        {
			// Fetches mirrors of the Volume object type only, so consistency group mirrors are not
			// considered.
			Collection<MirrorStatus> mirrors =
                    getRemoteMirrorService().getMirrorsByType(MirrorObject.Volume);
            // Per-call cache from target name to serial. getTargetBoxSerial may query the box or
            // the element catalog, so it runs once per distinct target name.
            Properties targetBoxSerialCache = new Properties();

            for(MirrorStatus m : mirrors)
            {
                String targetBoxSerial = targetBoxSerialCache.getProperty(m.getTargetName());
                if (targetBoxSerial == null)
                {
                    targetBoxSerial = getTargetBoxSerial(m.getTargetName());
                    targetBoxSerialCache.put(m.getTargetName(), targetBoxSerial);
                }


                try
                {
                    // Conversion swaps source and target when this box is the slave, so the match
                    // below compares the relationship's source against the caller's source ID
                    // after that swap.
                    XIVContinuousRelationship r = convertMirrorStatusToRelationship(targetBoxSerial, m);
                    if (sourceToTargetMapping.containsKey(r.getSource().getElementID()))
                    {
                        String targetId = sourceToTargetMapping.get(r.getSource().getElementID());
                        if (targetId == null)
                        {
                            Log.warning(this, METHOD, "Source id exists as key but no target matched. Skipping relationship");
                        }
                        else if (targetId.equalsIgnoreCase(r.getTarget().getElementID()))
                        {
                            sourceToRelationship.put(r.getSource().getElementID(), r);
                        }
                    }
                }
				catch (VolumeBuildException vbe)
				{
					// A mirror that cannot be built into a relationship is logged and skipped, and
					// the loop goes on with the rest.
					Log.exception(this, METHOD, vbe);
				}
            }
        }
		catch (XIVException xive)
		{
            // A box error keeps whatever the map holds so far. The message key and inserts are
            // set, and the list below is still built.
            Log.exception(this, METHOD, xive);
			CmdResult r = handleXIVException(xive, "IWNH1002E");
			relResult.setMsgKey(r.getMsgKey());
			relResult.setInserts(r.getInserts());
        }

        ArrayList<XIVContinuousRelationship> relationshipList = new ArrayList<XIVContinuousRelationship>(sources.length);
        for (int i = 0; i < sources.length; i++)
        {
            XIVContinuousRelationship rel = sourceToRelationship.get(sources[i].getElementID());
            if (rel == null)
            {
                Log.debug(this, METHOD, "Could not find relationship for " + sources[i].getElementID() + " -> " + targets[i].getElementID());
                // An unmatched pair gets a relationship made only from the requested source and
                // target identifications.
                rel = new XIVContinuousRelationship(sources[i], targets[i]);
            }
            relationshipList.add(rel);
        }

        relResult.setTheRelationships(relationshipList.toArray(new XIVContinuousRelationship[0]));
        Log.exit(this,METHOD);
        return relResult;
    }

    /**
     * Resolves a remote box's serial from the name this box uses for it. It tries, in turn, the
     * in-memory device map, the box's connectivity targets for that name, the element catalog by
     * nickname, and finally the name itself.
     */
    protected String getTargetBoxSerial(String targetName)
    {
        final String METHOD = "getTargetBoxSerial";
        Log.entry(this, METHOD, targetName);
        String serial = null;
        try
        {
            XIV target = XIVMemoryMap.getDeviceBySystemName(targetName);
            // If the map holds the device but its serial is null or empty, the connectivity query
            // is skipped, and the catalog step below runs instead.
            serial = target.getSerialNumber();
        }
        catch (NotFoundException nfe)
        {
            Log.warning(this, METHOD,
                        "Target name: " + targetName + " is not found in the XIVMemoryMap," +
                        " querying the hardware");
            try
            {
                Collection<ConnectivityTarget> connectivityTargets =
                        xivClient.getTargetConnectivityService().getConnectivityTargets(targetName);


                // Takes the first target with a non-empty remote serial. Targets without one are
                // traced in full at debug level.
                for(ConnectivityTarget ct : connectivityTargets)
                {
                    String tempSerial = ct.getRemoteSystemSerial();
                    if (tempSerial != null && !"".equals(tempSerial))
                    {
                        // Use the first valid serial found
                        serial = tempSerial;
                        break;
                    }
                    else
                    {
                        StringBuilder text = new StringBuilder("Connectivity target: ")
                        .append("id = ").append(ct.getId()).append(", ")
                        .append("targetName = ").append(ct.getTargetName()).append(", ")
                        .append("targetID = ").append(ct.getTargetID()).append(", ")
                        .append("local IP port = ").append(ct.getLocalIPPort()).append(", ")
                        .append("local FC port = ").append(ct.getLocalFCPort()).append(", ")
                        .append("remote port address = ").append(ct.getRemotePortAddress()).append(", ")
                        .append("remote system version = ").append(ct.getRemoteSystemVersion()).append(", ")
                        .append("remote system serial = ").append(ct.getRemoteSystemSerial());
                        
                        Log.debug(this, METHOD, "Null or empty serial from connectivity target: " + text.toString());
                    }
                }
            }
            catch(Exception e)
            {
                // Any failure of the connectivity query is logged and the serial stays null, so
                // the catalog step still runs.
                Log.exception(this, METHOD, e);
            }
        }

        // Reached when the map gave an empty serial or when no connectivity target supplied one.
        if (serial == null || "".equals(serial))
        {
            Log.debug(this, METHOD,
                      "Serial still not valid, trying to find in the element catalog now.");

            // Try to find it based on the nickname in the element catalog,
            //  in case xiv management system is also added.
            Element remoteBoxElement = getElementByNickname(targetName,
                                            ECConstants.deviceBoxConstant(), null);
            if (remoteBoxElement == null)
            {
                Log.debug(this, METHOD,
                          "Remote box is not added to element catalog either.");

                // Fall back to using the target name as the serial
                serial = targetName;
            }
            else
            {
                // A nickname can actually be the hardware serial value, so
                // lets parse out the right value from the id.
                serial = XIVElementHelper.getSerialNumberFromID(remoteBoxElement.getElementID());
            }
        }

        Log.exit(this, METHOD, serial);
        return serial;
    }

    /**
     * Turns one box mirror status into a relationship. The local peer is this box's volume, and
     * the remote peer's ID comes from getTargetVolumeID. When this box is the slave, source and
     * target are swapped. Role, designation, copy type, RPO, sync state, sync counts and flags are
     * then copied onto it.
     */
    protected XIVContinuousRelationship convertMirrorStatusToRelationship(
        String targetBoxSerial, MirrorStatus mirror) throws VolumeBuildException
    {
        final String METHOD = "convertMirrorStatusToRelationship";

        // The product ID is looked up again on every call. A failure is logged and the volume ID
        // is built with null.
        String productID = null;
		try {
			productID = this.xivClient.getProductID();
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
		}
        XIVVolumeIdentification source =
            new XIVVolumeIdentification(
                XIVElementCreator.buildVolumeElementID(
                    boxSerial, mirror.getLocalPeerId(), productID),
                    mirror.getLocalPeerName());

        String targetID = getTargetVolumeID(targetBoxSerial, mirror);
        XIVVolumeIdentification target =
            new XIVVolumeIdentification(targetID, mirror.getRemotePeerName());


        XIVContinuousRelationship rel = null;
        // Only Slave swaps. Master, and any other role, keep the local peer as the source.
        if(mirror.getCurrentRole() == Role.Slave)
        {
            rel = new XIVContinuousRelationship(target, source);
        }
        else
        {
            rel = new XIVContinuousRelationship(source, target);
        }

        rel.setMirror(new MirrorConverter().convert(mirror));

        Log.debug(this, METHOD,
            "Relationship " + rel.getSource().getElementID() + " -> " +
            rel.getTarget().getElementID() + " has pair state of: " + mirror.getSyncState().toString());

        // Role and designation are taken from the mirror status; an unknown value is logged and
        // leaves that field unset.
        switch (mirror.getCurrentRole())
        {
            case Master:
                rel.setSourceRole(XIVMirrorRole.Master);
                break;
            case Slave:
                rel.setSourceRole(XIVMirrorRole.Slave);
                break;
            default:
            	Log.warning(this, METHOD, "Unknown role: " + mirror.getCurrentRole());
        }

        switch (mirror.getDesignation())
        {
            case Primary:
                rel.setSourceDesignation(XIVDesignation.Primary);
                break;
            case Secondary:
                rel.setSourceDesignation(XIVDesignation.Secondary);
                break;
            default:
                Log.warning(this, METHOD, "Unknown designation: " + mirror.getDesignation());
                
        }


        // Copy type 1 is sync best effort and 2 is async interval. Only async mirrors get the RPO,
        // the remote RPO and the schedule name, with -1 for an RPO string that cannot be parsed.
        switch(mirror.getSyncType()) {
        	case sync_best_effort:
        		rel.setCopyType(1);
        		break;
        	case async_interval:
        		rel.setCopyType(2);
        		rel.setRPO(parseRPO(mirror.getSpecifiedRpo(), -1));
        		rel.setRemoteRPO(parseRPO(mirror.getRemoteRpo(), -1));
        		rel.setScheduleName(mirror.getScheduleName());
        		break;
        	default:
        		Log.warning(this, METHOD, "Unknown synctype of: " + mirror.getSyncType());
        }

        // Each sync state maps to a numeric source state from 1 to 8 and to a coarser pair state.
        // Initializing and RPO_Lagging give Preparing; Consistent, RPO_OK and Synchronized give
        // Prepared; Change_Tracking, Inconsistent and Unsynchronized give Suspended.
        switch (mirror.getSyncState()) {
            case Change_Tracking:
                rel.setSourceState(8);
                rel.setPairState("Suspended");
				break;

            case Consistent:
                rel.setSourceState(4);
                rel.setPairState("Prepared");
				break;
            case Inconsistent:
                rel.setSourceState(5);
                rel.setPairState("Suspended");
                break;
            case Initializing:
                rel.setSourceState(1);
                rel.setPairState("Preparing");
                break;
            case RPO_Lagging:
                rel.setSourceState(7);
                rel.setPairState("Preparing");
                break;
            case RPO_OK:
                rel.setSourceState(6);
                rel.setPairState("Prepared");
                break;
            case Synchronized:
                rel.setSourceState(2);
                rel.setPairState("Prepared");
                break;
            case Unsynchronized:
                rel.setSourceState(3);
                rel.setPairState("Suspended");
                break;
            default:
                Log.warning(this, METHOD, "Unknown sync state: " + mirror.getSyncState());
        }

        rel.setActive(mirror.isActive());
        rel.setConnected(mirror.isConnected());
        rel.setOperational(mirror.isOperational());

		rel.setTotalSyncCount(mirror.getSizeToSynchronize());

		// A progress of 100, or a negative one, counts as fully synced. Otherwise the out-of-sync
		// amount is the part not yet copied: progress 40 with size 1000 gives copied 0.4 * 1000 =
		// 400 and out of sync 1000 - 400 = 600.
		if(mirror.getSyncProgress() == 100 || mirror.getSyncProgress() < 0) {
			rel.setNumberOutOfSync(0L);
		}
		else {
			long copied = (long)(mirror.getSyncProgress() / 100f * mirror.getSizeToSynchronize());
			long oos = mirror.getSizeToSynchronize() - copied;
			rel.setNumberOutOfSync(oos);
		}
						
        // Runs last, so it overrides the sync-state mapping. A disconnected or inactive mirror is
        // Suspended whatever its sync state, even Synchronized.
        if (!rel.isConnected() || !mirror.isActive())
        {
            Log.debug(this, METHOD, "mirror is not connected or is inactive.");
            rel.setPairState("Suspended");
        }
        return rel;
    }

    /**
     * Builds the element ID of the remote volume. It uses the volume ID found in the memory map by
     * target serial and remote peer name. Failing that, it uses the catalog element with that
     * nickname whose ID matches the target serial. Failing both, it builds an ID with the remote
     * peer name where the volume ID would go.
     */
    protected String getTargetVolumeID(String targetBoxSerial, MirrorStatus mirror)
    {
        final String METHOD = "getTargetVolumeID";

        String productID = null;
		try {
			productID = this.xivClient.getProductID();
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
		}
        try
        {
            Volume vol = XIVMemoryMap.getVolumeBySerialAndName(targetBoxSerial, mirror.getRemotePeerName());
            return XIVElementCreator.buildVolumeElementID(targetBoxSerial, vol.getId(), productID);
        }
        catch(NotFoundException nfe)
        {
            Element targetElement = getElementByNickname(
                mirror.getRemotePeerName(), XIVECConstants.volumeConstant(), targetBoxSerial);
            if (targetElement == null)
            {
                return XIVElementCreator.buildVolumeElementID(targetBoxSerial, mirror.getRemotePeerName(), productID);
            }
            return targetElement.getElementID();
        }
    }

	/**
	 * Reads an RPO written as HH:mm:ss and returns it in seconds. Parsing in GMT makes the parsed
	 * Date's epoch millis equal the duration, so "00:05:00" gives 300000 ms, that is 300, and
	 * "01:00:00" gives 3600. A string that does not parse is logged and defaultVal is returned.
	 */
	protected static int parseRPO(String rpoVal, int defaultVal)
	{
		// A new formatter is created on each call, so no SimpleDateFormat instance is shared
		// between threads; the class is not built for concurrent use.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		try
		{
			Date date = format.parse(rpoVal);
			return (int)TimeUnit.MILLISECONDS.toSeconds(date.getTime());
		}
		catch(ParseException pe)
		{
			Log.exception(XIVHardwareClient.class.getCanonicalName(), "parseRPO", pe);
			return defaultVal;
		}
	}

	/**
	 * Looks up one element catalog entry by nickname and base type, limited to the specific type
	 * from XIVECConstants. When a serial is given, the element ID parameter is the serial wrapped
	 * in percent signs. Returns the first entity, or null after logging why nothing was found.
	 */
	protected Element getElementByNickname(String nickname, String baseType, String serial)
    {
        Hashtable<String,String> params = new Hashtable<String,String>();
        params.put("nickname",nickname);
        params.put("baseType",baseType);

        // may not be specified if for example looking at xiv management
        params.put("specificType", XIVECConstants.deviceSpecificTypeConstant());

        if (serial != null)
        {
            params.put("elementID", "%" + serial + "%");
        }

        ElementCatalogResult result = ECMgr.getInstance().getElement(params);

        if (result.isSuccessful())
        {
            if (result.getEntities() != null && result.getEntities().length > 0)
            {
                // If several elements match, only the first one returned is used.
                return (Element)result.getEntities()[0];
            }
            else
            {
                Log.warning(this, "getBoxElementByNickname",
                    "Unable to find remote box (no entitites): " + result);
            }
        }
        else
        {
            Log.warning(this, "getBoxElementByNickname", "Unable to find remote box: " + result);
        }

        return null;
    }

    /* ***********************************/
    /*        Service methods            */
    /* ***********************************/

	private ConsistencyGroupService getConsistencyGroupService() {
		// Null means the service has not been fetched yet. queryConsistencyGroup and
		// queryConsistencyGroups call the client directly and leave this field untouched.
		if(consistencyGroupService == null)
		{
		    consistencyGroupService = xivClient.getConsistencyGroupService();
		}
		return consistencyGroupService;
	}

	private SnapGroupService getSnapGroupService() {
		if(snapGroupService == null)
		{
			snapGroupService = xivClient.getSnapGroupService();
		}
		return snapGroupService;
	}

	private SnapshotService getSnapshotService() {
		if(snapshotService == null)
		{
			snapshotService = xivClient.getSnapshotService();
		}
		return snapshotService;
	}

	private VolumeService getVolumeService() {
		if(volumeService == null)
		{
			volumeService = xivClient.getVolumeService();
		}
		return volumeService;
	}

	/**
	 * Same lazy pattern; queryMirror calls the client directly instead of using this getter.
	 */
	private RemoteMirroringService getRemoteMirrorService() {
		if(mirrorService == null)
		{
			mirrorService = xivClient.getRemoteMirroringService();
		}
		return mirrorService;
	}



    /***************************/
    /*      Utilities          */
    /**************************/


	private void setBoxIDandNameIfNeeded()
	{
		// Builds the display name only once. It is then reused until resetBoxIDandName runs again.
		if (boxIDandName == null)
		{
			resetBoxIDandName();
		}
	}


	/**
	 * Rebuilds the display name in up to three steps, each overwriting the last. It starts as
	 * boxID with itself in brackets, then uses the serial parsed from boxID, then the nickname of
	 * the box element from the catalog. An exception at any step ends the method and keeps the
	 * last value built, so the field is not left null.
	 */
	@Override
	public void resetBoxIDandName()
	{
		final String METHOD = "resetBoxIDandName";
		boxIDandName = boxID + " (" + boxID + ")";
		try {
			String serial = XIVElementHelper.getSerialNumberFromID(boxID);
			boxIDandName = boxID  + " (" + serial + ")";
		    XIVElementHelper queryHelper = new XIVElementHelper(ECMgr.getInstance(), serial);
			String productID = null;
			try
			{
				// The product ID comes from the client that the hardware manager holds for this
				// serial, not from this object's own client. If that lookup fails, the box element
				// is queried with a null product ID.
				IXIVHardwareClient xhwclient = CSM.getXivHwMgr().findXIVHardwareClient(serial);
				XIVClient xivClient = xhwclient.getXivClient();
				productID = xivClient.getProductID();
			} catch (Exception e) {
				Log.exception(this, METHOD, e);
			}
		    Element elem = queryHelper.getBoxElement(productID);
			boxIDandName = boxID + " (" + elem.getNickname() + ")";
		}
		catch(Exception e) {
			// keep the last name that could be built
		}
	}

	/**
	 * Builds the name on first use. Message inserts in this class read it here, or read the field
	 * after calling setBoxIDandNameIfNeeded.
	 */
	public String getBoxIDAndName()
	{
		setBoxIDandNameIfNeeded();
		return boxIDandName;
	}

	private boolean isSuccessful(String result) {
		return ((result != null) &&
			result.equalsIgnoreCase(CMD_SUCCESSFUL));
	}

	/**
	 * Turns a raw box result string into a CommandResult. "SUCCESS" in any case gives the success
	 * key; anything else, null included, gives the given failure key. The inserts are the display
	 * name and the raw result, and the raw result is also the string return code.
	 */
	public CommandResult processResults(String result, String cmdFailedMsgID)
	{
		String msgId = null;
		// figure out what message ID should be
		if (isSuccessful(result))
		{
			msgId = "IWNH1000I";

		} else {
			msgId = cmdFailedMsgID;
		}
		// return results
		CommandResult cmdResult = new CommandResult(msgId, new String[]{ getBoxIDAndName(), result });
		cmdResult.setStringReturnCode(result);
		return cmdResult;
	}

	/**
	 * Reads the box's date, time, time zone and DST flag into a successful result. A box error
	 * goes through the special-inserts mapper, so command errors carry the exception message and
	 * method name as inserts, while timeout, I/O and authentication errors keep their own keys and
	 * inserts.
	 */
	@Override
	public XIVQueryTimeResult queryTimeForXIV() {

		XIVQueryTimeResult result = null;

		try {

			Time t = this.xivClient.getSystemManagementService().getTime();

			result = XIVQueryTimeResult.XIVQueryTimeResultBuilder.successful()
				.date(t.getDate())
				.dst(t.getDaylightSavingsTime())
				.time(t.getTime())
				.timezone(t.getTimeZone())
				.build();


		} catch (XIVException e) {

			CommandResult temp = handleXIVExceptionSpecialInserts(e,
				"IWNH9999E",
				new String[]{ e.getMessage(), "queryTimeForXIV" }
			);
			result = XIVQueryTimeResult.XIVQueryTimeResultBuilder.failed(temp.getMsgKey(), temp.getInserts()).build();

		}

		return result;
	}



    /**
     * Finds the snap group by exact name in the query result and returns its lock flag. A name
     * that is not present counts as unlocked, which is why callers check snapGroupExist first.
     */
    protected boolean isSnapGroupLocked(XIVQuerySnapGroupResult queryResult,
        XIVSnapGroup snapGroup)
    {
        for(XIVSnapGroup xivSnapGroup : queryResult.getSnapGroups())
        {
            if (xivSnapGroup.getName().equals(snapGroup.getName()))
            {
                return xivSnapGroup.isLocked();
            }
        }
        return false;
    }

    /**
     * Uses the same exact, case-sensitive name match as isSnapGroupLocked.
     */
    protected boolean snapGroupExist(XIVQuerySnapGroupResult queryResult,
        XIVSnapGroup snapGroup)
    {
        for(XIVSnapGroup xivSnapGroup : queryResult.getSnapGroups())
        {
            if (xivSnapGroup.getName().equals(snapGroup.getName()))
            {
                return true;
            }
        }
        return false;
    }


	/**
	 * Delegates with forceOnSlave set to false.
	 */
	@Override
	public CommandResult deleteCGMirror(String group)
	{
		return deleteCGMirror(group, false);
	}

	/**
	 * Deletes one group mirror through a MirrorDeleter and unwraps its first per-item result.
	 * forceOnSlave is passed to the deleter unchanged.
	 */
	@Override
	public CommandResult deleteCGMirror(String group, boolean forceOnSlave)
	{
		final String METHOD = "deleteCGMirror";
		Log.entry(this, METHOD, group, forceOnSlave);

		RemoteMirroringService mirrorService = getRemoteMirrorService();
		MirrorDeleter deleter = new MirrorDeleter(this, mirrorService, forceOnSlave);
		
		CommandResult result = deleter.execute(Collections.<MirrorScope>singleton(new ConsistencyGroupScope(group)));
		CommandResult specificResult = result.getTheResults()[0];
		
		Log.exit(this, METHOD, specificResult);
		return specificResult;
	}

	public CommandResult deleteVolumeMirror(String volName)
	{
		return deleteVolumeMirror(volName, false);
	}

	public CommandResult deleteVolumeMirror(String volName, boolean forceOnSlave)
	{
		// Wraps the name in a one-element set for the batch delete and returns its first per-item
		// result.
		CommandResult result = deleteVolumeMirrors(Collections.<String>singleton(volName), forceOnSlave);
		return result.getTheResults()[0];
	}

	@Override
	public CommandResult deleteVolumeMirrors(Collection<String> volumeNames)
	{
		return deleteVolumeMirrors(volumeNames, false);
	}

	/**
	 * The batch delete keeps the aggregate result; only its message key is traced on exit.
	 */
	@Override
	public CommandResult deleteVolumeMirrors(Collection<String> volumeNames, boolean forceOnSlave)
	{
		final String METHOD = "deleteVolumeMirrors";
		Log.entry(this, METHOD, volumeNames);
		
		ArrayList<MirrorScope> mirrors = new ArrayList<MirrorScope>(volumeNames.size());
		for(String vol : volumeNames)
		{
			mirrors.add(new VolumeScope(vol));
		}

		RemoteMirroringService service = getRemoteMirrorService();
		MirrorDeleter deleter = new MirrorDeleter(this, service, forceOnSlave);
		CommandResult result = deleter.execute(mirrors);
		
		Log.exit(this, METHOD, result.getMsgKey());
		return result;
	}




    /**
     * Unwraps the first per-item result of the batch unlock.
     */
    public CommandResult unlockVolume(String volumeName)
    {
        CommandResult result = unlockVolumes(Collections.singleton(volumeName));
        return result.getTheResults()[0];
    }

    @Override
    public CommandResult unlockVolumes(Collection<String> volumeNames)
    {
        final String METHOD = "unlockVolumes";
        Log.entry(this, METHOD, volumeNames);

        VolumeService service = getVolumeService();
        VolumeUnlocker unlocker = new VolumeUnlocker(this, service);
        CommandResult result = unlocker.execute(volumeNames);

        Log.exit(this, METHOD, result.getMsgKey());
        return result;
    }

	/**
	 * Exposes the underlying client. resetBoxIDandName calls this accessor on the instance the
	 * hardware manager returns.
	 */
	@Override
	public XIVClient getXivClient() {
		return this.xivClient;
	}
}
