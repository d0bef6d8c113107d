package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapshot;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SnapshotInfo;
import com.ibm.csm.server.cache.CacheException;
import com.ibm.csm.server.cache.CacheObjectDoesNotExistException;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.hw.xiv.cache.CacheDataUpdatedEvent;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.progress.ProgressCalculator;
import com.ibm.csm.server.session.NonApplicableSequenceEngine;
import com.ibm.csm.server.session.OperationResult;
import com.ibm.csm.server.session.SwapEngine;
import com.ibm.csm.server.session.statesmgr.snap.SnapContext;
import com.ibm.csm.server.session.statesmgr.snap.SnapGroupCommand;
import com.ibm.csm.server.session.statesmgr.snap.SnapGroupCommandCalculator;
import com.ibm.csm.server.session.statesmgr.snap.SnapGroupCommands;
import com.ibm.csm.util.CollectionUtils;
import com.ibm.csm.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * State manager for snap sessions.
 */
public class SnapSessionStateMgr extends StateMgr implements InternalEventListener
{
  
  /**
   * Builds the session info object
   */
  private volatile SnapSessionInfoBuilder infoBuilder;
  
  /**
   * Regular Constructor
   * @param name Name of the session
   * @param copyRules Copy rules for the session
   * @param desc Description for the session
   * @param productionRole Production role of the session
   */
  public SnapSessionStateMgr(String name, CopyRules copyRules, String desc, String productionRole)
  {
    super(name, copyRules, desc, productionRole);
  }
  
  /**
   * Creation from db constructor.
   * @param session Session info from the database
   */
  public SnapSessionStateMgr(SessionLocal session)
  {
    super(session);
  }

  /* (non-Javadoc)
   * @see com.ibm.csm.server.session.statesmgr.StateMgr#init(com.ibm.csm.server.session.statesmgr.SessionData, int)
   */
  @Override
  protected void init(SessionData session, int copysetCount)
  {
    super.init(session, copysetCount);
    // Registers for cache data updates under the session name so that event() refreshes this
    // session when the hardware cache changes. destroySession removes this registration.
    EventService.register(CacheDataUpdatedEvent.class, getSessionName(), this);
  }
  
  /* (non-Javadoc)
   * @see com.ibm.csm.server.session.statesmgr.StateMgr#startStartupHandler()
   */
  @Override
  public void startStartupHandler()
  {
    super.startStartupHandler();
    // Registers for cache updates here as well as in init, so a session started through the
    // startup handler also receives them.
    EventService.register(CacheDataUpdatedEvent.class, getSessionName(), this);
  }
  
  /* (non-Javadoc)
   * @see com.ibm.csm.server.session.statesmgr.StateMgr#destroySession()
   */
  @Override
  public void destroySession()
  {
    super.destroySession();
    // Unregisters using the same event class and session name that were used to register.
    EventService.unregister(CacheDataUpdatedEvent.class, getSessionName(), this);
  }
  
  /* (non-Javadoc)
   * @see com.ibm.csm.server.communication.InternalEventListener#event(com.ibm.csm.common.communication.CSMEvent)
   */
  @Override
  public void event(CSMEvent event) throws IOException
  {
    final String METHOD = "event";
    Log.entry(this, METHOD, event);
    
    if (event instanceof CacheDataUpdatedEvent)
    {
      // Unlocks only if lockSession returned normally. If taking the lock throws, nothing is
      // unlocked.
      boolean hasLock = false;
      SessionLock lock = getSessionLock();
      try
      {
        lock.lockSession();
        hasLock = true;
        // Recounts copy sets and passes modMade=true, so overview and info events are thrown after
        // every cache update.
        updateStateMgrInformation(true, true);
      }
      finally
      {
        if (hasLock)
        {
          lock.unlockSession();
        }
      }
    }
    
    Log.exit(this, METHOD, event);
  }
  
  /* (non-Javadoc)
   * @see com.ibm.csm.server.session.statesmgr.StateMgr#createSessionInfoEventPoster()
   */
  @Override
  protected StateMgrEventPoster<? extends SessionInfo> createSessionInfoEventPoster()
  {
    return new SnapSessionInfoEventPoster(this);
  }
  
  /* (non-Javadoc)
   * @see com.ibm.csm.server.session.statesmgr.StateMgr#getSessionInfo()
   */
  @Override
  public SessionInfo getSessionInfo()
  {
    // The builder is created on first use. The field is volatile, so a builder created by one
    // thread is visible to others.
    if (infoBuilder == null)
    {
      infoBuilder = new SnapSessionInfoBuilder(this);
    }
    return infoBuilder.buildSessionInfo();
  }
  
  /**
   * Finds the pool the session is associated with.
   * @return Element that consists of the pool for the session
   */
  protected Element findPoolElement()
  {
    final String METHOD = "findPoolElement";
    Log.entry(this, METHOD);
    Collection<DriverLocal> drivers = getDriverLocals();
    // With no drivers there is no pool, and the element catalog is not queried.
    if (drivers.isEmpty())
    {
      Log.exit(this, METHOD, "No drivers");
      return null;
    }
    else
    {
      // Only the first driver's element is looked up. Any other drivers are ignored here.
      DriverLocal driver = drivers.iterator().next();
      ElementCatalogResult result = ECMgr.getInstance().getElement(driver.getDriverName());
      if (result.isSuccessful())
      {
        Entity[] elements = result.getEntities();
        if (elements.length > 0)
        {
          // Only the first entity is returned. The entity array must be an Element[], or this cast
          // throws.
          return ((Element[]) result.getEntities())[0];
        }
        else
        {
          Log.exit(this, METHOD, "No elements for id: " + driver.getDriverName());
          return null;
        }
      }
      else
      {
        Log.warning(this, METHOD, "Element catalog query returned: " + result);
        return null;
      }
    }    
  }

  /**
   * Gets the pool element of the session if it has any copy sets.
   * @return Pool element, or null if there are no copy sets
   */
  public Element getPoolElement()
  {
    // The element catalog is only queried while the session has copy sets. Otherwise this returns
    // null.
    if (getNumCopysets() > 0)
    {
      return findPoolElement();
    }
    return null;
  }
  
  /* (non-Javadoc)
   * @see com.ibm.csm.server.session.statesmgr.StateMgr#setupProgressReporting(com.ibm.csm.common.policy.Sequence)
   */
  @Override
  protected void setupProgressReporting(Sequence sequence)
  {
    // not needed for snap shots
  }

  /* (non-Javadoc)
   * @see com.ibm.csm.server.session.statesmgr.StateMgr#getProgressCalculator(java.lang.String)
   */
  @Override
  public ProgressCalculator getProgressCalculator(String sequenceName)
  {
    return null;
  }

  /* (non-Javadoc)
   * @see com.ibm.csm.server.session.statesmgr.StateMgr#getSwapEngine(java.lang.String)
   */
  @Override
  public SwapEngine getSwapEngine(String sequenceName)
  {
    // Snap sessions have no swap sequences, so every sequence name gets a non-applicable engine.
    return new NonApplicableSequenceEngine(getSessionName(), sequenceName);
  }
  
  /* (non-Javadoc)
   * @see com.ibm.csm.server.session.statesmgr.StateMgr#doesHardwareHaveHeartbeat()
   */
  @Override
  protected boolean doesHardwareHaveHeartbeat()
  {
    return false;
  }
  
  /* (non-Javadoc)
   * @see com.ibm.csm.server.session.statesmgr.StateMgr#updateStateMgrInformation(boolean, boolean)
   */
  @Override
  public boolean updateStateMgrInformation(boolean checkCSCount, boolean modMade)
  {
    // Snap sessions carry no pair, so null is passed for it.
    return updateStateMgrInformation(checkCSCount, null, modMade); // TODO: PairLocal seems not appropriate here
  }
  
  /* (non-Javadoc)
   * @see com.ibm.csm.server.session.statesmgr.StateMgr#updateStateMgrInformation(boolean, com.ibm.csm.server.db.objects.PairLocal, boolean)
   */
  @Override
  public boolean updateStateMgrInformation(boolean checkCSCount, PairLocal pair, boolean modMade)
  {
    final String METHOD = "updateStateMgrInformation";
    
    /* If a modification has already been made this should be kept, if checking the overall number of copysets in sc and cache
     * and then changing the state - then we would get it wrong. If we only checked if(checkCSCount) then
     * we would not check the availability if the count has not changed. */
    boolean changed = modMade;
    
    if(checkCSCount) 
    {
      // setNumCopysets reports whether the stored count differed, and that result feeds the change
      // flag.
      int numCopySets = findNumCopysetsInSession(getSessionName());
      changed |= setNumCopysets(numCopySets);
    }
    
    // we're recoverable if there are snapgroups, otherwise we are not.
    boolean recoverable = isRecoverable();    
    // The hardware is only inspected outside Defined. In Defined, recoverable keeps the value
    // isRecoverable() returned.
    if (!isInDefinedState())
    {
      // not defined, so check the snapshot groups on the hardware
      try {
        XIVConsistencyGroup consistencyGroup = getConsistencyGroup();
        if (consistencyGroup != null)
        {
          Collection<XIVSnapGroup> snapGroups = getSnapGroups();
          if (!snapGroups.isEmpty())
          {
            // Recoverable only when the calculator finds at least one snap group that can be
            // restored to the master for the current copy set count.
            SnapGroupCommandCalculator calculator = new SnapGroupCommandCalculator(snapGroups, getNumCopysets());
            Collection<XIVSnapGroup> restoreCandidates = calculator.getRestoreToMasterCandidates();
            recoverable = !restoreCandidates.isEmpty();
          }
          else
          {
            // Losing every snap group sends the session back to Defined and makes it
            // unrecoverable.
            changed |= changeSessionState("Defined", false, "No more snap shot groups");
            recoverable = false;
          }
        }
        else
        {
          Log.warning(this, METHOD, "hmm no consistency group - quite odd - go defined");
          changed |= changeSessionState("Defined", false, "No consistency group");
          recoverable = false;
        }
      }
      catch (CacheObjectDoesNotExistException notExistEx)
      {
        Log.warning(this, METHOD, "The consistency group no longer exists on the hardware.");
        changed |= changeSessionState("Defined", false, "No more consistency groups on the session.");
        recoverable = false;
      }
      catch (CacheException cachex)
      {
        // The state and recoverable flag stay as they were, but the change flag is forced so
        // events are still thrown.
        Log.exception(this, METHOD, cachex);
        // Can't determine if the session is recoverable
        changed = true;
      }      
    }
    // setRecoverable and setStatus run on every path, including Defined and cache errors. Their
    // results join the change flag.
    changed |= setRecoverable(recoverable);    
    changed |= setStatus();
    
    // Events are only thrown when something changed or the caller passed modMade=true.
    if(changed)
    {
      throwSessionOverviewEvent();
      throwSessionInfoEvent();
    }
    return changed;
  }

  /**
   * Are we in a defined state
   * @return TRUE if we are defined, FALSE otherwise 
   */
  protected boolean isInDefinedState() 
  {
    // Compares against the same "Defined" literal passed to changeSessionState above. Both must
    // stay in step.
    return "Defined".equals(getState());
  }

  /**
   * Is our target available (target available state).
   * @return TRUE if target available otherwise FALSE
   */
  protected boolean isTargetAvailable()
  {
    return "Target Available".equals(getState());
  }

  /**
   * Gets the consistency group - if there are none returns null.
   * @return The consistency group for this session
   */
  public XIVConsistencyGroup getConsistencyGroup()
  {
    // Only the first driver's consistency group is used. Returns null when there are no drivers.
    Collection<DriverLocal> drivers = getDriverLocals();
    if (drivers.isEmpty())
    {
      return null;
    }
    DriverLocal driver = drivers.iterator().next();
    return getConsistencyGroupFromDriver(driver);
  }
  
  /**
   * Gets the consistency group from the driver
   * @param driver Driver to get the consistency group from
   * @return Consistency group belonging to the driver
   */
  protected XIVConsistencyGroup getConsistencyGroupFromDriver(DriverLocal driver)
  {
    String cgName = driver.getHwConsistencyGroupName();
    // A null or empty group name on the driver means no consistency group, rather than a parse
    // attempt.
    if (cgName == null || "".equals(cgName))
    {
      return null;  
    }
    else
    {
      return XIVConsistencyGroup.parse(cgName);
    }
  }    
  
  
  /**
   * Gets the snapshot groups for this session.
   * @return Collection of snap shot groups
   * @throws CacheException If a problem occurred reading from the cache
   */
  public Collection<XIVSnapGroup> getSnapGroups() throws CacheException
  {
    final String METHOD = "getSnapGroups";
    Log.entry(this, METHOD);
    Collection<XIVSnapGroup> groups = new ArrayList<XIVSnapGroup>();
    Collection<DriverLocal> drivers = getDriverLocals(); 
    if (!drivers.isEmpty())
    {
      // Unlike getConsistencyGroup, this collects snap groups from every driver. Drivers with no
      // consistency group name are skipped.
      for(DriverLocal driver : drivers)
      {
        XIVConsistencyGroup group = getConsistencyGroupFromDriver(driver);
        if (group == null)
        {
          continue;
        }
        else
        {
          // Cache errors are not caught here; they propagate to the caller.
          groups.addAll(Repository.xiv.getSnapGroups(group));
        }
      }
    }
    Log.exit(this, METHOD, groups.size());
    return groups;
  }
  
  /**
   * Gets the snapshot groups for this session, grouped by the name of the snap group and the groups.
   * @return Map of snap groups keyed on the group name.
   * @throws CacheException If a problem occurred reading from the cache
   */
  public Map<String,XIVSnapGroup> getSnapGroupsAsMap() throws CacheException
  {
    Collection<XIVSnapGroup> groups = getSnapGroups();
    // The LinkedHashMap keeps the order of getSnapGroups. If two groups share a name, the later
    // one replaces the earlier. For example, "A" from two consistency groups leaves one entry.
    Map<String,XIVSnapGroup> groupMap = new LinkedHashMap<String,XIVSnapGroup>(groups.size());
    for(XIVSnapGroup group : groups)
    {
      groupMap.put(group.getName(), group);
    }    
    return groupMap;
  }
  
  /**
   * Gets the driver for this session.
   * @return Collection of DriverLocal objects attached to this session.
   */
  public Collection<DriverLocal> getDriverLocals()
  {
    return Repository.driver.findDriverLocalsBySession(getSessionName());
  }
  
  /* (non-Javadoc)
   * @see com.ibm.csm.server.session.statesmgr.StateMgr#runSnapGroupCommand(com.ibm.csm.common.command.SnapGroupCommandContext)
   */
  @Override
  public RMCmdResult runSnapGroupCommand(SnapGroupCommandContext context)
  {
    final String METHOD = "runSnapGroupCommand";
    Log.entry(this, METHOD, context.getCommand());

    // A session with no copy sets is rejected with IWNR1039E before the command name is resolved.
    if (getNumCopysets() == 0)
    {
      RMCmdResult result = new RMCmdResult();
      result.setInserts(new String[]{context.getCommand(), context.getSessionName()});
      result.setSession(getSessionName());
      result.setMsgKey("IWNR1039E");
      Log.exit(this, METHOD, result.getMsgKey());
      return result;
    }
    
    SnapGroupCommand snapCommand = SnapGroupCommands.getSnapGroupCommand(context.getCommand());
    
    // A command name that SnapGroupCommands does not know is rejected with IWNR1319E.
    if (snapCommand == null)
    {
      RMCmdResult result =  new RMCmdResult();
      result.setInserts(new String[]{context.getCommand(), context.getSessionName()});
      result.setSession(getSessionName());
      result.setMsgKey("IWNR1319E");
      Log.exit(this, METHOD, "Unknown snap command name");
      return result;
    }
    
    // The reply starts as the command's success message. Later steps may replace its key with a
    // cache, error or warning key while keeping its inserts.
    RMCmdResult result = getSnapCommandSuccessfulMessage(context, snapCommand);
    result.setSession(getSessionName());
    
    // Commands that take a single group reject a list of two or more, before the session lock is
    // taken.
    if (!snapCommand.isAllowsMultiple() && context.getSnapGroupNames().size() > 1)
    {
      result.setMsgKey("IWNR1321E");
      Log.exit(this, METHOD, "Only one snap group is allowed at a time for command " + context.getCommand());
      return result;
    }
    
    RMCmdResult commandIssued = new RMCmdResult("IWNR1323I", new String[]{context.getCommand(), getSessionName(), context.getSnapGroupNamesString()});
    commandIssued.setSession(getSessionName());
    Log.message(this, METHOD, commandIssued);

    
    Set<OperationResult> snapGroupCommandResults = new HashSet<OperationResult>(context.getSnapGroupNames().size());
    
    SessionLock lock = getSessionLock();
    try
    {
      // The lock is held while the snap group map is read and every group's command runs, so all
      // groups work from the same view of the hardware.
      lock.lockSession();
      
      Map<String, XIVSnapGroup> hwSnapGroups = getSnapGroupsAsMap();
      ArrayList<String> snapGroupsNotFound = new ArrayList<String>();
      for (String snapgroup : context.getSnapGroupNames()) 
      {
        OperationResult resultsForSnapGroup = null;
        // A name missing from the hardware gets its own error result. The remaining groups are
        // still processed.
        if(hwSnapGroups.get(snapgroup) == null)
        {
          resultsForSnapGroup = new OperationResult(getSessionName());
          // does not exist on the hardware
          resultsForSnapGroup.addResult(new CmdResult("IWNR1320E", new String[]{context.getCommand(), getSessionName(), snapgroup}));
          resultsForSnapGroup.setError();
          snapGroupsNotFound.add(snapgroup);          
        }
        else /* run the command */
        {
          SnapContext snapContext = new SnapContext(this, snapgroup, context.getOptions(), hwSnapGroups, context.getCommand());
          resultsForSnapGroup = snapCommand.execute(snapContext);
        }
        snapGroupCommandResults.add(resultsForSnapGroup);
      }
      
      if (!snapGroupsNotFound.isEmpty())
      {
        Log.warning(this, METHOD, "Unable to find the following snap groups: " + CollectionUtils.toString(snapGroupsNotFound) + ", Snap groups we have: " + CollectionUtils.toString(hwSnapGroups.keySet()));      
      }
    }
    catch (CacheException cex)
    {
      Log.exception(this, METHOD, cex);
      // On a cache error, the reply takes the exception's key and inserts. If any collected group
      // result is an error or warning, the check below replaces this key.
      result.setMsgKey(cex.getMsgKey());
      result.setInserts(cex.getInserts());      
    }
    finally
    {
      lock.unlockSession();
    }
    
    ArrayList<CmdResult> additionalResults = new ArrayList<CmdResult>();
    
    // collect the detail results of all snap groups with errors or warnings
    boolean hasError = false;
    boolean hasWarning = false;
    // Only the details of errored or warned groups go into the reply. Successful groups add no
    // detail results.
    for (OperationResult opResult : snapGroupCommandResults) 
    {
      if (opResult.isError())
      {
        hasError = true;
        additionalResults.addAll(opResult.getResults());
      }
      else if (opResult.isWarning())
      {
        hasWarning = true;
        additionalResults.addAll(opResult.getResults());
      }
    }
    
    // Errors take precedence over warnings. With neither, the success key, or a cache error key,
    // stays.
    if (hasError)
    {
      // one or more of the snapshot groups have an error message, final reply will contain details of job
      result.setMsgKey("IWNR1027E");
    }
    else if (hasWarning)
    {
      // no errors, only warnings - final reply will contain details of job
      result.setMsgKey("IWNR1045W");
    }
    // Results are set even when the list is empty.
    result.setResults(additionalResults.toArray(new CmdResult[0]));
    
    // Called after the lock is released, with modMade=true and no copy set recount, so events are
    // always thrown after a command.
    updateStateMgrInformation(false, null, true);
    
    
    Log.exit(this, METHOD, "result = " + result.getMsgKey());
    return result;
  }

  /**
   * Gets the successful response for a snapshot command.
   * @param context Context used to tailor the message.
   * @param snapCommand Command for which to get the message
   * @return Successful message
   */
  private RMCmdResult getSnapCommandSuccessfulMessage(SnapGroupCommandContext context, SnapGroupCommand snapCommand)
  {
    return snapCommand.getSuccessMessage(context);
  }

  /**
   * Gets the snapshots of a snap group from the cache.
   * @param group Snap group to get the snapshots for
   * @return Collection of snapshots in the group
   * @throws CacheException If a problem occurred reading from the cache
   */
  protected Collection<XIVSnapshot> getSnapshotsForSnapGroup(XIVSnapGroup group) throws CacheException
  {
    return Repository.xiv.getSnapshots(group.getConsistencyGroup(), group.getName());
  }

  /* (non-Javadoc)
   * @see com.ibm.csm.server.session.statesmgr.StateMgr#getSnapshotInfo(java.lang.String)
   */
  @Override
  public SnapshotInfo getSnapshotInfo(String groupName)
  {
    final String METHOD = "getSnapshotInfo";  
    Log.entry(this, METHOD, groupName);
    // Trimmed before the empty check, so a name of only blanks also gets IWNR1255E.
    groupName = StringUtil.trim(groupName);
    if (StringUtil.isEmptyOrNull(groupName))
    {
      Log.exit(this, METHOD, "empty or null groupname");
      return SnapshotInfo.failure(getSessionName()).msgKey("IWNR1255E").build();
    }
    
    SnapshotInfo snapshotInfo = null;
    try {
      Map<String, XIVSnapGroup> snapGroupsByName = getSnapGroupsAsMap();
      XIVSnapGroup snapGroup = snapGroupsByName.get(groupName);
      
      if (snapGroup == null)
      {
        Log.debug(this, METHOD, "Snapshot group not found.");
        snapshotInfo = SnapshotInfo.groupNotFound(getSessionName(), groupName).build();
      }
      else
      {
        Collection<XIVSnapshot> snapshotsForGroup = getSnapshotsForSnapGroup(snapGroup);
        Log.debug(this, METHOD, "Found " + snapshotsForGroup.size() + " snapshots for group " + groupName);
        snapshotInfo = SnapshotInfo.success(getSessionName(), snapGroup).snapshots(snapshotsForGroup).build();
      }
    }
    catch (CacheObjectDoesNotExistException notExistException)
    {
      Log.warning(this, METHOD, "The consistency group no longer exists.");
      snapshotInfo = SnapshotInfo.groupNotFound(getSessionName(), groupName).build();
    }
    catch (CacheException cex)
    {
      Log.exception(this, METHOD, cex);
      snapshotInfo = SnapshotInfo.failure(getSessionName()).causedBy(cex).build();
    }
    Log.exit(this, METHOD, snapshotInfo);
    return snapshotInfo;
  }

}
