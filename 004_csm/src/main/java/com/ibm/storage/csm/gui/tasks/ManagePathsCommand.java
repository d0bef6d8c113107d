package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.storage.csm.gui.hw.ESSPath;
import com.ibm.storage.csm.gui.hw.ESSStorageSystem;
import com.ibm.storage.csm.gui.hw.PathCommand;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.CacheManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ManagePathsCommand extends Command
{
	/** The lock table to make sure that only one command works on a path at a time */
	private static final Hashtable<String, ManagePathsCommand> lockTable = new Hashtable<String, ManagePathsCommand>();
	/** The source boxname */
	private String srcBoxName = "";
	/** The source logical subsystem */
	private String srcLss = "";
	/** The source lss as a number */
	private int srcLssNum = -1;
	/** The list of source ports */
	private int[] srcPorts = null;
	/** The target boxname */
	private String tgtBoxName = "";
	/** The target logical subsystem */
	private String tgtLss = "";
	/** The target lss as a number */
	private int tgtLssNum = -1;
	/** The list of target ports */
	private int[] tgtPorts = null;
	/** The path command to issue */
	private PathCommand pathCommand = null;


	/**
	 * The constructor for this class
	 * @param command
	 * 		the command to issue
	 * @param srcLss
	 * 		the source logical subsystem id
	 * @param srcPorts
	 * 		the list of source ports to use
	 * @param tgtLss
	 * 		the target logical subsystem id
	 * @param tgtPorts
	 * 		the list of target ports to use
	 */
	public ManagePathsCommand(PathCommand command, String srcLss, int[] srcPorts, String tgtLss, int[] tgtPorts)
	{
		super();

		this.srcLss = srcLss;
		this.srcPorts = srcPorts;
		this.tgtLss = tgtLss;
		this.tgtPorts = tgtPorts;
		this.pathCommand = command;

		// The box names and LSS numbers are parsed once here from the LSS ids, and every later
		// command uses them.
		this.srcBoxName = ElementIdUtils.getBoxName(srcLss);
		this.tgtBoxName = ElementIdUtils.getBoxName(tgtLss);
		this.srcLssNum = ElementIdUtils.getLssNum(srcLss);
		this.tgtLssNum = ElementIdUtils.getLssNum(tgtLss);

		//Indicate information
		StringBuffer text = new StringBuffer("PathCommand: { name = ");
		text.append(command.getName()).append(", Source BoxName = ").append(srcBoxName);
		text.append(", lssNum = ").append(srcLssNum).append(" (").append(srcLss).append("), [");
		// The null checks only keep this log line from failing. Later methods still need non-null
		// port arrays.
		for(int i=0; srcPorts != null && i<srcPorts.length; i++)
		{
			if(i != 0)
				text.append(", ");
			text.append(srcPorts[i]);
		}
		text.append("], ");
		text.append(command.getName()).append(", Target BoxName = ").append(tgtBoxName);
		text.append(", lssNum = ").append(tgtLssNum).append(" (").append(tgtLss).append("), [");
		for(int i=0; tgtPorts != null && i<tgtPorts.length; i++)
		{
			if(i != 0)
				text.append(", ");
			text.append(tgtPorts[i]);
		}
		text.append("] } ");
		logger.debug("constructor", text.toString());
	}

	/**
	 * Returns the key value for locking the table for over updating the cache
	 * @return
	 * 		the key value
	 */
	private String getLockKey()
	{
		// Only the two LSS ids make up the key. Commands on the same LSS pair with different ports
		// still exclude each other.
		return "LOCK:PATH:" + this.srcLss + "->" + this.tgtLss;
	}

	/**
	 * Acquires the lock for this command object
	 * @return
	 * 		true if not locked; false if locked by another command
	 */
	private boolean acquireLock()
	{
		String lockKey = getLockKey();
		Object lock = null;

		synchronized(ManagePathsCommand.lockTable)
		{
			lock = ManagePathsCommand.lockTable.get(lockKey);
			if(lock == null)
			{
				ManagePathsCommand.lockTable.put(lockKey, this);
				return true;
			}
			else if(lock == this)
				return true;
		}

		return false;
	}

	/**
	 * Releases the lock for this command object
	 */
	private void releaseLock()
	{
		String lockKey = getLockKey();
		synchronized(ManagePathsCommand.lockTable)
		{
			// The key is removed whoever holds it. Only the command that acquired it may call
			// this.
			ManagePathsCommand.lockTable.remove(lockKey);
		}
	}

	@Override
	public void doWork()
	{
		logger.entry("doWork#" + super.taskId);

		//Get the lock
		while(!acquireLock())
		{
			synchronized(this)
			{
				try
				{
					logger.debug("doWork#" + super.taskId, "Unable to acquire lock - sleeping and then retrying...");
					wait(5000);
				}
				catch(InterruptedException e)
				{
					logger.error("doWork#" + super.taskId, "interrupted while waiting", e);
					return;
				}
			}
		}

		//Issue the appropriate path command
		if(pathCommand == PathCommand.ESTABLISH_PATH)
			establishPaths();
		else if(pathCommand == PathCommand.REESTABLISH_PATH)
			reestablishPaths();
		else if(pathCommand == PathCommand.REMOVE_PATH)
			removePaths();
		else if(pathCommand == PathCommand.FORCE_REMOVE_PATH)
		{
			// The field stays REMOVE_PATH for the rest of this object's life. removePaths itself
			// uses the REMOVE_PATH and ESTABLISH_PATH flags directly.
			pathCommand = PathCommand.REMOVE_PATH;
			removePaths();
		}
		else
			logger.error("doWork#" + super.taskId, "Unknown path command! " + pathCommand);

		//Update the path information on the source lss
		String sourceDeviceID = ElementIdUtils.getDeviceId(srcLss);
		StorageSystem sourceDevice = CSMSystem.getHWManager().getStorageSystem(sourceDeviceID);
		if(sourceDevice != null)
		{
			if(sourceDevice instanceof ESSStorageSystem)
				((ESSStorageSystem)sourceDevice).refreshPathInfo();
		}

		//Update the path information on the target lss
		String targetDeviceID = ElementIdUtils.getDeviceId(tgtLss);
		StorageSystem targetDevice = CSMSystem.getHWManager().getStorageSystem(targetDeviceID);
		if(targetDevice != null)
		{
			// Any target whose type is not SVC is cast to ESSStorageSystem, unlike the instanceof
			// check used for the source.
			if(!SVCUtils.isSVCDeviceType(targetDevice.getType()))
				((ESSStorageSystem)targetDevice).refreshPathInfo();
			//else, do nothing, since we do not need to refresh for SVC
		}

		// The lock is released only after both refreshes, so a second command on the same path
		// sees refreshed path info.
		releaseLock();

		logger.exit("doWork#" + super.taskId);
	}

	/**
	 * Establish the paths between the specified ports
	 */
	private void establishPaths()
	{
		logger.entry("establishPaths");
		try
		{
			//Query for the path - to see if it already exists, and if so what ports are used
			ESSPathIdentification rmpath = new ESSPathIdentification(srcBoxName, srcLssNum, tgtBoxName, tgtLssNum);
			ESSPathStateResult essPathStateResult = getClient().getESSMgr().queryPathState(rmpath);
			// A result type of 0 means success throughout this class. Any other value is a
			// failure.
			if(essPathStateResult.getResultType() != 0)
			{
				logger.error("establishPaths", "Return code for path status is: " + essPathStateResult.toString(MessageProvider.getProviderName(essPathStateResult)));
				RMCmdResult guiresult = new RMCmdResult("IWNG4004E", new String[] { PathCommand.ESTABLISH_PATH.getName(), getPathStringForMessage() });
				addResult(essPathStateResult);
				addResult(guiresult);
				getClient().getSessionMgr().recordLogMessage(guiresult);
				logger.exit("establishPaths - Returning with failure.");
				return;
			}

			//Else, need to process the results
			ESSPathIdentification[] foundPaths = essPathStateResult.getThePaths();
			for(int i=0; i<foundPaths.length; i++)
				logger.debug("establishPaths", "Found - " + foundPaths[i].getPathString());
			// If the path already exists, its identity is taken from the query. The requested
			// ports are then set on it below.
			if(foundPaths.length > 0)
				rmpath = foundPaths[0];

			//Update paths and WWNNs for the path
			rmpath = updatePath(rmpath);

			//Set the specified ports on the path
			List<PortPair> portsInPath = getPortPairList(srcPorts, tgtPorts, null);
			int[] sourcePorts = new int[portsInPath.size()];
			int[] targetPorts = new int[sourcePorts.length];
			boolean[] autogenerated = new boolean[sourcePorts.length];
			for(int i=0; i<sourcePorts.length; i++)
			{
				PortPair portPair = portsInPath.get(i);
				sourcePorts[i] = portPair.srcPort;
				targetPorts[i] = portPair.tgtPort;
				autogenerated[i] = portPair.autogen;
			}
			rmpath.setPathPorts(sourcePorts, targetPorts, autogenerated);


			//Verifies that we still do not have a WWNN assigned to the path
			if(rmpath.getTargetWWNN() == null || rmpath.getTargetWWNN().equalsIgnoreCase(""))
			{
				RMCmdResult guiresult = new RMCmdResult("IWNG4004E", new String[] { PathCommand.ESTABLISH_PATH.getName(), getPathStringForMessage() });
				addResult(guiresult);
				RMCmdResult noWWNNResult = new RMCmdResult("IWNG4002E", new String[] { tgtLss });
				addResult(noWWNNResult);
				getClient().getSessionMgr().recordLogMessage(noWWNNResult);
				logger.exit("establishPaths - Could not find target WWNN.");
				return;
			}

			//Otherwise, now issue the establish command
			logger.debug("establishPaths", "Now issuing " + pathCommand.getName() + " command to " + pathToPrettyString(rmpath));
			CommandResult result = getClient().getESSMgr().pathCommand(pathCommand.getPathFlags(), rmpath);
			RMCmdResult guiresult = null;
			if(result.getResultType() == 0)
			{
				guiresult = new RMCmdResult("IWNG4003I", new String[]{PathCommand.ESTABLISH_PATH.getName(), getPathStringForMessage()});
				// Stale entries for this LSS pair are removed before the new path is stored, so
				// the cache holds only the newly established path.
				removePathFromCache();
				ESSPath newEssPath = new ESSPath(rmpath);
				CacheManager.store(newEssPath.getCacheKey(), newEssPath);
			}
			else
			{
				guiresult = new RMCmdResult("IWNG4004E", new String[]{PathCommand.ESTABLISH_PATH.getName(), getPathStringForMessage()});
				addResult(result);
			}
			addResult(guiresult);
			getClient().getSessionMgr().recordLogMessage(guiresult);
		}
		catch(Exception e)
		{
			logger.error("establishPaths", "Error occurred while establishing paths.", e);
			addException(e);
		}

		logger.exit("establishPaths");
	}

	/**
	 * Re-establishes the paths between the specified ports
	 */
	private void reestablishPaths()
	{
		logger.entry("reestablishPaths");
		try
		{
			//Create the path
			ESSPathIdentification rmpath = new ESSPathIdentification(srcBoxName, srcLssNum, tgtBoxName, tgtLssNum);
			//Update paths and WWNNs for the path
			rmpath = updatePath(rmpath);

			//Verify the target WWNN is known
			if(rmpath.getTargetWWNN() == null || rmpath.getTargetWWNN().equalsIgnoreCase(""))
			{
				RMCmdResult noWWNNResult = new RMCmdResult("IWNG4002E", new String[]{ tgtLss });
				addResult(noWWNNResult);
				getClient().getSessionMgr().recordLogMessage(noWWNNResult);
				addResult(new RMCmdResult("IWNG4004E", new String[]{PathCommand.REESTABLISH_PATH.getName(), getPathStringForMessage() }));
				logger.exit("reestablishPaths - Could not find target WWNN.");
				return;
			}

			//Query for the status of the selected path
			ESSPathStateResult epsr = getClient().getESSMgr().queryPathState(rmpath);

			//check error message
			if(epsr.getResultType() != 0)
			{
				// A failed query is only logged here, and no result is added. Finding zero paths
				// also adds no result.
				logger.error("reestablishPaths", "got an error message from the query of the path state: " + MessageProvider.getLongMessageAsXML(getUser(), epsr));
			}
			else
			{
				//get the paths
				ESSPathIdentification[] paths = epsr.getThePaths();
				logger.debug("reestablishPaths", "Found " + paths.length + " paths...");
				for(int i=0; i<paths.length; i++)
					logger.debug("reestablishPaths", ""+paths[i]);
				if(paths.length >= 1)
				{
					// The first path found is re-established as the device reports it. The ports
					// given to the constructor are not applied.
					CommandResult result = getClient().getESSMgr().pathCommand(pathCommand.getPathFlags(), paths[0]);
					RMCmdResult guiresult = null;
					if(result.getResultType() == 0)
						guiresult = new RMCmdResult("IWNG4003I", new String[]{ PathCommand.REESTABLISH_PATH.getName(), getPathStringForMessage() });
					else
					{
						guiresult = new RMCmdResult("IWNG4004E", new String[]{PathCommand.REESTABLISH_PATH.getName(), getPathStringForMessage() });
						addResult(result);
					}
					addResult(guiresult);
					getClient().getSessionMgr().recordLogMessage(guiresult);
				}
			}
		}
		catch(Exception e)
		{
			addException(e);
			logger.error("reestablishPaths", "", e);
		}
		logger.exit("reestablishPaths");
	}

	/**
	 * Removes the paths between the specified ports
	 */
	private void removePaths()
	{
		logger.entry("removePaths");
		try
		{
			//Create and update the specified path
			ESSPathIdentification rmpath = new ESSPathIdentification(srcBoxName, srcLssNum, tgtBoxName, tgtLssNum, srcPorts, tgtPorts);
			logger.debug("removePaths", "removing path: " + pathToPrettyString(rmpath));
			rmpath = updatePath(rmpath);
			// Ports are set again after updatePath, since cache data may have replaced the path
			// object's details.
			rmpath.setPathPorts(srcPorts, tgtPorts);

			//Verify the target WWNN is known
			if(rmpath.getTargetWWNN() == null || rmpath.getTargetWWNN().equalsIgnoreCase(""))
			{
				RMCmdResult noWWNNResult = new RMCmdResult("IWNG4004E", new String[]{PathCommand.REMOVE_PATH.getName(), getPathStringForMessage()});
				getClient().getSessionMgr().recordLogMessage(noWWNNResult);
				addResult(new RMCmdResult("IWNG4002E", new String[]{ tgtLss }));
				addResult(noWWNNResult);
				logger.exit("removePaths - Could not find target WWNN.");
				return;
			}

			//Query for the status of the selected path
			ESSPathStateResult epsr = getClient().getESSMgr().queryPathState(rmpath);

			//check error message
			if(epsr.getResultType() != 0)
			{
				logger.error("removePaths", "got an error message from the query of the path state: " + MessageProvider.getLongMessageAsXML(getUser(), epsr));
				// The failed query result is passed on to the caller, unlike in reestablishPaths.
				addResult(epsr);
			}
			else
			{
				//get the paths
				ESSPathIdentification[] paths = epsr.getThePaths();
				for(int i=0; paths!=null && i<paths.length; i++)
					logger.debug("removePaths", "Found " + pathToPrettyString(paths[i]));
				if(paths != null && paths.length >= 1)
				{
					//Find the ports that remain defined in the path after the removal;
					// if none remain, the remove path command is issued, otherwise the path is set with the remaining ports
					List<PortPair> projectedPorts = getListOfPortsDefinedAfterRemoveCommand(paths[0], srcPorts, tgtPorts);

					// An empty projection means either no ports are left after the removal or the
					// path defines none at all. Example: the path holds 0x1:0x2 and 0x3:0x4.
					// Removing 0x1:0x2 leaves one pair, so the else branch re-sets the path with
					// it. Removing both pairs takes this branch and issues REMOVE_PATH.
					if(projectedPorts.size() == 0)
					{
						//Remove path
						List<PortPair> portsDefined = getPortPairList(paths[0].getPathSourcePorts(), paths[0].getPathTargetPorts(), paths[0].getAutoGenerated());
						RMCmdResult guiresult = null;

						logger.debug("removePaths", "path state = "+ paths[0].getState() + ", portsDefined.size() = " + portsDefined.size());
						// Both sizes are zero here only when the found path defines no ports. That
						// is reported as warning IWNG4005W with result type 1, and no command is
						// sent.
						if(portsDefined.size() == projectedPorts.size())
						{
							logger.debug("removePaths", "No change in paths to be made");
							guiresult = new RMCmdResult("IWNG4005W", new String[] {});
							guiresult.setResultType(1);
							getClient().getSessionMgr().recordLogMessage(guiresult);
							addResult(guiresult);
							logger.info("removePaths", "Finished issuing command - results were " + guiresult.toString(MessageProvider.getProviderName(guiresult)));
						}
						else
						{
							logger.debug("removePaths", "Issuing a " + PathCommand.REMOVE_PATH.getName() + " command...");
							logger.debug("removePaths", "" + pathToPrettyString(rmpath));
							CommandResult result = getClient().getESSMgr().pathCommand(PathCommand.REMOVE_PATH.getPathFlags(), rmpath);
							if(result.getResultType() == 0)
								guiresult = new RMCmdResult("IWNG4003I", new String[] { PathCommand.REMOVE_PATH.getName(), getPathStringForMessage() });
							else
							{
								guiresult = new RMCmdResult("IWNG4004E", new String[] { PathCommand.REMOVE_PATH.getName(), getPathStringForMessage() });
								addResult(result);
							}
							addResult(guiresult);
							getClient().getSessionMgr().recordLogMessage(guiresult);
							logger.info("removePaths", "Finished issuing command - results were " + result.toString(MessageProvider.getProviderName(result)));

							//Removed the path, so remove from cache
							if(result.getResultType() == 0)
								removePathFromCache();
						}
					}
					else
					{
						//Keep the path - just remove the ports specified - we have some ports left in the path
						//need to construct the list of projected ports, and have path command issue a set for the path
						int[] projectedSourcePorts = new int[projectedPorts.size()];
						int[] projectedTargetPorts = new int[projectedSourcePorts.length];
						boolean[] autoGen = new boolean[projectedSourcePorts.length];
						Iterator<PortPair> it = projectedPorts.iterator();
						int i = 0;
						while(it.hasNext())
						{
							PortPair portPair = it.next();
							projectedSourcePorts[i] = portPair.srcPort;
							projectedTargetPorts[i] = portPair.tgtPort;
							autoGen[i] = portPair.autogen;
							i++;
						}
						paths[0].setPathPorts(projectedSourcePorts, projectedTargetPorts, autoGen);
						paths[0].setSourceSSID(rmpath.getSourceSSID());
						paths[0].setTargetSSID(rmpath.getTargetSSID());

						//Issue the set command
						logger.debug("removePaths", "Issuing a " + PathCommand.ESTABLISH_PATH.getName() + " command...");
						logger.debug("removePaths", "" + pathToPrettyString(paths[0]));
						// ESTABLISH_PATH flags are used here, not REMOVE_PATH, because the path
						// stays defined with only the remaining port pairs.
						CommandResult result = getClient().getESSMgr().pathCommand(PathCommand.ESTABLISH_PATH.getPathFlags(), paths[0]);
						logger.info("removePaths", "Finished issuing command - results were " + result.toString(MessageProvider.getProviderName(result)));
						RMCmdResult guiresult = null;
						if(result.getResultType() == 0)
						{
							guiresult = new RMCmdResult("IWNG4003I", new String[]{ PathCommand.REMOVE_PATH.getName(), getPathStringForMessage() });
							removePathFromCache();
							ESSPath essPath = new ESSPath(paths[0]);
							CacheManager.store(essPath.getCacheKey(), essPath);
						}
						else
						{
							guiresult = new RMCmdResult("IWNG4004E", new String[]{PathCommand.REMOVE_PATH.getName(), getPathStringForMessage() });
							addResult(result);
						}
						addResult(guiresult);
						getClient().getSessionMgr().recordLogMessage(guiresult);
					}
				}
				else
				{
					logger.debug("removePaths", "Did not find any paths to remove for " + rmpath);
				}
			}
		}
		catch(Exception e)
		{
			addException(e);
			logger.error("removePaths", "", e);
		}

		logger.exit("removePaths");
	}

	/**
	 * Remove all references of the path from cache
	 */
	private void removePathFromCache()
	{
		// This builds a pattern, not a plain key. It matches every cached ESSPath from srcLss to
		// the target serial and LSS. The target LSS is lower-case hex padded to two digits, so LSS
		// 5 gives "05)" and LSS 26 gives "1a)".
		String cacheKey = ".*(" + srcLss + "->).*(" + ElementIdUtils.getDeviceSerialNumber(tgtLss) + ":" + ESSECConstants.lssConstant() + ":";
		String targetLssString = Integer.toHexString(ElementIdUtils.getLssNum(tgtLss));
		if(targetLssString.length() < 2)
			targetLssString = "0" + targetLssString;
		cacheKey = cacheKey + targetLssString + ")";
		CacheManager.removeAll(cacheKey, ESSPath.class);
	}

	/**
	 * Updates the specified path
	 * @param path
	 * 		the path to update
	 * @return
	 * 		the updated path
	 */
	private ESSPathIdentification updatePath(ESSPathIdentification path)
	{
		logger.entry("updatePath");

		logger.debug("updatePath", "path = " + path.toString());
		// The path type is always reset to 1 before lookup. A cached entry may then override it in
		// updatePathFromCache.
		path.setPathType(1);

		ESSPathIdentification updatedPath = path;
		// The cache is tried first. The element catalog is queried only if the cache misses or
		// leaves some field unknown.
		if(needsToBeUpdated(updatedPath))
		{
			logger.debug("updatePath", "Updating information for the path");

			//Try to update the path from the cache
			try
			{
				updatedPath = updatePathFromCache(path);
			}
			catch(NotFoundException nfe)
			{
				logger.debug("updatePath", "Not found in the cache - trying without using the cache");
			}

			//Still need to be updated, try again but without using the cache
			if(needsToBeUpdated(updatedPath))
			{
				logger.debug("updatePath", "Still needs to be updated after trying cache - trying element catalog");
				updatedPath = updatePathWithoutCache(path);
			}
		}

		return updatedPath;
	}

	/**
	 * Indicates whether the specified path needs to be updated or not
	 * @param path
	 * 		the path to update
	 * @return
	 * 		true if the path needs to be updated; false if all details are set
	 */
	private boolean needsToBeUpdated(ESSPathIdentification path)
	{
		// An SSID of -1 and a WWNN of null, "" or "UNKNOWN" mark a field as not yet resolved.
		return isWWNNUnknown(path.getSourceWWNN()) || isWWNNUnknown(path.getTargetWWNN()) ||
			   path.getSourceSSID() == -1 || path.getTargetSSID() == -1;
	}

	/**
	 * Updates the path with information from the cached information
	 * @param path
	 *      the path as it exists now, containing the source/target WWNN/SSIDs for only 1 endpoint
	 * @return
	 * 		path containing the updated information
	 * @throws NotFoundException
	 * 		when the specified path is not contained in the cache
	 */
	private ESSPathIdentification updatePathFromCache(ESSPathIdentification path) throws NotFoundException
	{
		logger.entry("updatePathFromCache");
		String key = new ESSPath(path).getCacheKey();
		ESSPath cachedPath = (ESSPath)CacheManager.getObject(key);

		if(cachedPath == null)
		{
			logger.debug("updatePathFromCache", "Could not find cached path");
			throw new NotFoundException();
		}

		logger.debug("updatePathFromCache", "Found " + cachedPath.getRMPath().getPathString() + " in the cache");

		//Found path, so now we update our passed in path
		path.setSourceSSID(cachedPath.getRMPath().getSourceSSID());
		path.setSourceWWNN(cachedPath.getRMPath().getSourceWWNN());
		path.setTargetSSID(cachedPath.getRMPath().getTargetSSID());
		path.setTargetWWNN(cachedPath.getRMPath().getTargetWWNN());
		if(path.getPathType() != cachedPath.getRMPath().getPathType())
			path.setPathType(cachedPath.getRMPath().getPathType());

		logger.debug("updatePathFromCache", "Path after update: " + path.getPathString());
		logger.exit("updatePathFromCache");
		return path;
	}

	/**
	 * Updates the specified path by elements
	 * @param path
	 * 		the path to update
	 * @return
	 * 		the updated path
	 */
	private ESSPathIdentification updatePathWithoutCache(ESSPathIdentification path)
	{
		//Find and set the information for the source lss
		if(isWWNNUnknown(path.getSourceWWNN()) || path.getSourceSSID() == -1)
		{
			PathEndPointDetails srcEndPointDetails = new PathEndPointDetails(path.getSourceBoxName(), path.getSourceLSS());
			if(srcEndPointDetails.didSuccessfullyFindDetails())
			{
				path.setSourceWWNN(srcEndPointDetails.getWwnn());
				path.setSourceSSID(srcEndPointDetails.getSsid());
				// The box name comes from the found lssid, which updateWWNN may have corrected to
				// the real device type.
				path.setSourceBoxName(srcEndPointDetails.getBoxName());
			}
		}

		//Find and set the information for the target lss
		if(isWWNNUnknown(path.getTargetWWNN()) || path.getTargetSSID() == -1)
		{
			PathEndPointDetails tgtEndPointDetails = new PathEndPointDetails(path.getTargetBoxName(), path.getTargetLSS());
			if(tgtEndPointDetails.didSuccessfullyFindDetails())
			{
				path.setTargetWWNN(tgtEndPointDetails.getWwnn());
				path.setTargetSSID(tgtEndPointDetails.getSsid());
				path.setTargetBoxName(tgtEndPointDetails.getBoxName());
			}
		}
		
		return path;
	}

	/**
	 * Indicates whether the string representation of the wwnn is unknown
	 * @param wwnn
	 * 		the wwnn
	 * @return
	 * 		true if the string represenation of the wwnn is unknown; false otherwise 
	 */
	private boolean isWWNNUnknown(String wwnn)
	{
		return (wwnn == null || "".equals(wwnn) || "UNKNOWN".equalsIgnoreCase(wwnn));
	}

	/**
	 * Returns the text to print when indicative the details of the path
	 * when returning the message to output to the user as messages to pull
	 * messages into the UI.
	 * @return
	 * 		the text for a message
	 */
	private String getPathStringForMessage()
	{
		StringBuffer text = new StringBuffer();
		text.append(srcLss).append(".");
		// srcPorts and tgtPorts must not be null here, although the constructor's log tolerates
		// null.
		for(int i=0; i<srcPorts.length; i++)
		{
			if(i != 0)
				text.append(", ");
			text.append(ESSPath.toHexString(srcPorts[i]));
		}
		text.append("->");
		text.append(tgtLss).append(".");
		for(int i=0; i<tgtPorts.length; i++)
		{
			if(i != 0)
				text.append(", ");
			text.append(ESSPath.toHexString(tgtPorts[i]));
		}
		return text.toString();
	}

	/**
	 * Returns a pretty string representation of the specified path
	 * @param path
	 * 		the path to stringify
	 * @return
	 * 		the string representation
	 */
	private String pathToPrettyString(ESSPathIdentification path)
	{
		StringBuffer srcPortsString = new StringBuffer("[");
		StringBuffer tgtPortsString = new StringBuffer("[");
		// Target ports are read at the source port indexes. The target array must be at least as
		// long as the source array.
		for(int j=0; j<path.getPathSourcePorts().length; j++)
		{
			if(j != 0)
			{
				srcPortsString.append(", ");
				tgtPortsString.append(", ");
			}
			srcPortsString.append("0x").append(Integer.toHexString(path.getPathSourcePorts()[j]));
			tgtPortsString.append("0x").append(Integer.toHexString(path.getPathTargetPorts()[j]));
		}
		srcPortsString.append("]");
		tgtPortsString.append("]");

		return path + ", srcPorts = " + srcPortsString + ", tgtPorts = " + tgtPortsString + ", srcWWNN = " + path.getSourceWWNN() + ", tgtWWNN = " + path.getTargetWWNN() + ", srcSSID = " + path.getSourceSSID() + ", tgtSSID = " + path.getTargetSSID();
	}

	/**
	 * Returns the list containing the port pairs which will be defined after
	 * removing the pairs specified in the list after issuing the path command
	 * @param path
	 *      the path we want to validate to see what ports would be defined
	 *      after a subsequent call to removePath with the theSrcPorts and theTgtPorts
	 * @param theSrcPorts
	 * 		sources ports to be removed
	 * @param theTgtPorts
	 * 		target ports to be removed
	 * @return
	 * 		the list of PortPair objects containing which ports will be defined
	 * 		in the path after a call to removing srcPort->tgtPort
	 */
	private List<PortPair> getListOfPortsDefinedAfterRemoveCommand(ESSPathIdentification path, int[] theSrcPorts, int[] theTgtPorts)
	{
		//Get a list of what ports will be removed
		List<PortPair> portPairsToRemove = getPortPairList(theSrcPorts, theTgtPorts, null);

		//Get a list of what ports are defined in the path we are verifying
		List<PortPair> portsDefinedInPath = getPortPairList(path.getPathSourcePorts(), path.getPathTargetPorts(), path.getAutoGenerated());

		//Remove those ports which will be removed all together
		for(PortPair pair : portPairsToRemove)
			portsDefinedInPath.remove(pair);
		
		// An empty source port list yields an empty projection whatever the path holds. The caller
		// then removes the whole path rather than setting ports. A null list fails earlier, in
		// getPortPairList.
		if(theSrcPorts.length == 0)
			return new ArrayList<PortPair>();

		//Return the resulting list - those ports which will be left defined after calling
		return portsDefinedInPath;
	}

	/**
	 * Returns the list of PortPair objects constructed by pairing the theSrcPorts[i] with theTgtPorts[i] index value
	 * for i=0..theSrcPorts.length
	 * @param theSrcPorts
	 * 		the source ports
	 * @param theTgtPorts
	 * 		the target ports
	 * @param autogen
	 * 		the list of autogenerated flags
	 * @return
	 * 		the list of port pairs
	 */
	private List<PortPair> getPortPairList(int[] theSrcPorts, int[] theTgtPorts, boolean[] autogen)
	{
		// theTgtPorts and autogen, when given, must be at least as long as theSrcPorts. Extra
		// entries are ignored.
		ArrayList<PortPair> portPairs = new ArrayList<PortPair>(theSrcPorts.length);
		for(int i=0; i<theSrcPorts.length; i++)
		{
			if(autogen != null)
				portPairs.add(new PortPair(theSrcPorts[i], theTgtPorts[i], autogen[i]));
			else
				portPairs.add(new PortPair(theSrcPorts[i], theTgtPorts[i]));
		}
		return portPairs;
	}

	/**
	 * Holds the info for the src port and the tgt port combination defined
	 * in an ESS path
	 */
	private static class PortPair
	{
		/** The source port */
		int srcPort;
		/** The target port */
		int tgtPort;
		/** The autogenerated flag */
		boolean autogen = false;

		/**
		 * The constructor for this class
		 * @param src
		 * 		the source port
		 * @param tgt
		 * 		the target port
		 */
		public PortPair(int src, int tgt)
		{
			this(src, tgt, false);
		}

		/**
		 * The constructor for this class
		 * @param src
		 * 		the source port
		 * @param tgt
		 * 		the target port
		 * @param auto
		 * 		the autogenerated flag
		 */
		public PortPair(int src, int tgt, boolean auto)
		{
			this.srcPort = src;
			this.tgtPort = tgt;
			this.autogen = auto;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode()
		{
			return toString().hashCode();
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object o)
		{
			if(!(o instanceof PortPair))
				return false;

			PortPair other = (PortPair)o;
			return (srcPort == other.srcPort) && (tgtPort == other.tgtPort);
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString()
		{
			// Example: src 10 and tgt 255 give "0xA:0xFF".
			return "0x" + Integer.toHexString(srcPort).toUpperCase() + ":0x" + Integer.toHexString(tgtPort).toUpperCase();
		}
	}

	/**
	 * Simple class for finding and storing the path endpoint information
	 */
	private class PathEndPointDetails
	{
		/** indicates the subsystem id */
		private int ssid = -1;
		/** indicates the wwnn for the endpoint */
		private String wwnn = "UNKNOWN";
		/** indicates the entity id for the endpoint element */
		private String lssid = null;
		/** indicates whether the details were successfully found */
		private boolean successfullyFoundDetails = true;

		/**
		 * Constructs this class
		 * @param boxName
		 * 		the boxname of the endpoint to find information about
		 * @param lssNum
		 * 		the subsystem number of the endpoint to find information about
		 */
		public PathEndPointDetails(String boxName, int lssNum)
		{
			// The LSS is written as upper-case hex padded to two digits, so 10 becomes "0A".
			String lssNumAsString = Integer.toHexString(lssNum).toUpperCase();
			if(lssNumAsString.length() < 2)
				lssNumAsString = "0" + lssNumAsString;

			//Construct the lssid for the element catalog
			if(boxName.startsWith("1750"))
				lssid = "DS6000";
			else if(boxName.startsWith("2107"))
				lssid = "DS8000";
			else
				lssid = "ESS";
			lssid = lssid + ESSECConstants.stringSeparator() + boxName + ESSECConstants.stringSeparator() + ESSECConstants.lssConstant() + ESSECConstants.stringSeparator() + lssNumAsString;

			//Try to find the information for the path elements
			boolean successUpdateWWNN = updateWWNN();
			boolean successUpdateSSID = updateSSID();
			this.successfullyFoundDetails = (successUpdateWWNN && successUpdateSSID);
		}

		/**
		 * Updates the WWNN of the endpoint
		 * @return
		 * 		true if successfully found; false otherwise
		 */
		private boolean updateWWNN()
		{
			Hashtable<String, Object> constraints = new Hashtable<String, Object>();
			ElementCatalogResult result = null;
			String boxID = ElementIdUtils.getDeviceId(lssid);

			// A box id that contains "UNKNOWN" gives no device type. All three ESS/DS device ids
			// with the same serial are queried at once as a String[] constraint.
			if(boxID.indexOf("UNKNOWN") >= 0)
			{
				logger.debug("PathEndPointDetails.updateWWNN()", "UNKNOWN String found in subsystem - attempting to query for all ess/ds device types.");

				// Build the device ids for all ESS/DS device types with this serial number
				String boxSerial = ElementIdUtils.getDeviceSerialNumber(boxID);
				String[] deviceIds = new String[3];
				deviceIds[0] = "ESS" + ESSECConstants.stringSeparator() + ESSECConstants.deviceBoxConstant() + ESSECConstants.stringSeparator() + "2105" + "."+ boxSerial;
				deviceIds[1] = "DS6000" + ESSECConstants.stringSeparator() + ESSECConstants.deviceBoxConstant() + ESSECConstants.stringSeparator() + "1750" + "."+ boxSerial;
				deviceIds[2] = "DS8000" + ESSECConstants.stringSeparator() + ESSECConstants.deviceBoxConstant() + ESSECConstants.stringSeparator() + "2107" + "."+ boxSerial;

				//Log message
				logger.debug("PathEndPointDetails.updateWWNN()", deviceIds[0] + ", " + deviceIds[1] + ", " + deviceIds[2]);

				//Send element id constraints to get element
				constraints.put("elementID", deviceIds);
			}
			else
			{
				//Log message
				logger.debug("PathEndPointDetails.updateWWNN()", "boxID = " + boxID);

				//Otherwise, single element id constraint/element
				constraints.put("elementID", boxID);
			}

			try
			{
				result = getClient().getECMgr().getElement(constraints);
			}
			catch(Exception e)
			{
				logger.error("PathEndPointDetails.updateWWNN()", "Unable to query the element catalog for information.", e);
				return false;
			}

			//Verify
			if(result.getResultType() != 0)
			{
				logger.error("PathEndPointDetails.updateWWNN()", "Found result of: " + result.toString(MessageProvider.getProviderName(result)));
				return false;
			}
			else if(result.getEntities().length == 0)
			{
				logger.error("PathEndPointDetails.updateWWNN()", "No entities were found - thus no element can exist in the element catalog for " + boxID);
				return false;
			}

			// Only the first returned entity is used. Its nickname is taken as the endpoint WWNN.
			Element boxElement = (Element)result.getEntities()[0];
			this.wwnn = boxElement.getNickname();
			logger.debug("PathEndPointDetails.updateWWNN()", "Set wwnn for " + boxElement.getElementID() + " to " + wwnn);

			//Also - verify whether the found box id matches the isntance id out of the result
			if(!boxElement.getElementID().equalsIgnoreCase(boxID))
			{
				//If not, update the lssid when the serial numbers match
				String oldPSerial = ElementIdUtils.getDeviceSerialNumber(boxID);
				String newPSerial = ElementIdUtils.getDeviceSerialNumber(boxElement.getElementID());
				if(oldPSerial.equalsIgnoreCase(newPSerial))
				{
					logger.info("PathEndPointDetails.updateWWNN()", "Now updating the lssid information for the specified lssid: oldlssid = " + lssid + ", new box info = " + boxElement.getElementID());
					String[] parts = boxElement.getElementID().split(ESSECConstants.stringSeparator());
					StringBuffer newLssId = new StringBuffer(parts[0]).append(ESSECConstants.stringSeparator());
					newLssId.append(parts[2]).append(ESSECConstants.stringSeparator()).append(ESSECConstants.lssConstant());
					newLssId.append(ESSECConstants.stringSeparator());
					String lssNumAsString = Integer.toHexString(ElementIdUtils.getLssNum(lssid));
					if(lssNumAsString.length() < 2)
						lssNumAsString = "0" + lssNumAsString;
					newLssId.append(lssNumAsString);
					logger.info("PathEndPointDetails.updateWWNN()", "New lssid = " + newLssId);
					this.lssid = newLssId.toString();
				}
			}

			return true;
		}

		/**
		 * Updates the SSID of the endpoints
		 * @return
		 * 		true if successfully found; false otherwise
		 */
		private boolean updateSSID()
		{
			Hashtable<String, String> constraints = new Hashtable<String, String>();
			constraints.put("elementID", lssid);
			ElementCatalogResult result = null;

			try
			{
				result = getClient().getECMgr().getElement(constraints);
			}
			catch(Exception e)
			{
				logger.error("PathEndPointDetails.updateSSID()", "Unable to query the element catalog for information.", e);
				return false;
			}

			//Verify
			if(result.getResultType() != 0)
			{
				logger.error("PathEndPointDetails.updateSSID()", "Found result of: " + result.toString(MessageProvider.getProviderName(result)));
				return false;
			}
			else if(result.getEntities().length == 0)
			{
				logger.error("PathEndPointDetails.updateSSID()", "No entities were found - thus no element can exist in the element catalog for " + lssid);
				return false;
			}

			Element lssElement = (Element)result.getEntities()[0];
			// The LSS element's nickname must be numeric. Otherwise NumberFormatException leaves
			// this constructor uncaught and reaches the catch in the calling path method.
			this.ssid = Integer.parseInt(lssElement.getNickname());
			return true;
		}

		/**
		 * Returns the boxName of the endpoint found by
		 * construction
		 * @return
		 * 		the boxname
		 */
		public String getBoxName()
		{
			return ElementIdUtils.getBoxName(lssid);
		}

		/**
		 * Returns the subsystem id (ssid) of the endpoint
		 * @return
		 * 		the subsystem id
		 */
		public int getSsid()
		{
			return ssid;
		}

		/**
		 * Indicates whether the endpoint info was found successfully
		 * during constructions
		 * @return
		 * 		true if it was found successfully; false otherwise
		 */
		public boolean didSuccessfullyFindDetails()
		{
			return successfullyFoundDetails;
		}

		/**
		 * Returns the wwnn of the endpoint
		 * @return
		 * 		the wwnn
		 */
		public String getWwnn()
		{
			return wwnn;
		}
	}

	/**
	 * Signals only a cache miss in updatePathFromCache. updatePath catches it and falls back to
	 * the element catalog.
	 */
	private static class NotFoundException extends Exception
	{
		private static final long serialVersionUID = 1L;

	    public NotFoundException()
	    {
	    	super();
	    }
	}
}
