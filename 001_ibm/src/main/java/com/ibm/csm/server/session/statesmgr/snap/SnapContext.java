package com.ibm.csm.server.session.statesmgr.snap;

import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.options.CommandSnapGroupOptions;
import com.ibm.csm.server.session.driver.iface.SnapInterface;
import com.ibm.csm.server.session.statesmgr.SnapSessionStateMgr;

import java.util.Map;

/**
 * Per-command bundle of the state manager, the target group name, the options and a name-to-group
 * map. Group lookups go through the map, so a name with no entry yields null.
 */
public class SnapContext {
	private SnapSessionStateMgr stateMgr;
	private String snapGroupName;
	private CommandSnapGroupOptions options;
	private Map<String, XIVSnapGroup> snapGroups;
	private String commandName;
	
	/**
	 * Constructor
	 * @param stateMgr The session state manager
	 * @param snapGroupName
	 * @param options
	 */
	public SnapContext(SnapSessionStateMgr stateMgr, 
			String snapGroupName, CommandSnapGroupOptions options, 
			Map<String, XIVSnapGroup> snapGroups, String commandName) {
		this.stateMgr = stateMgr;
		this.snapGroupName = snapGroupName;
		this.options = options;
		// The map is kept by reference, not copied, so later changes the caller makes to it show
		// up in the group lookups.
		this.snapGroups = snapGroups;
		this.commandName = commandName;
	}
	
	/**
	 * @return The name of the command, for error messages. 
	 */
	public String getCommandName() {
		return this.commandName;
	}
	
	/**
	 * @return the session name
	 */
	public String getSessionName() {
		// Read from the state manager on every call. The constructor does not check stateMgr for
		// null.
		return this.stateMgr.getSessionName();
	}
	
	/**
	 * @return the snapshot session state manager
	 */
	public SnapSessionStateMgr getSnapSessionStateMgr() {
		return this.stateMgr;
	}
	
	/**
	 * @return The snapGroupName
	 */
	public String getSnapGroupName() {
		return this.snapGroupName;
	}
	
	/**
	 * @return The XIVSnapGroup named snapGroupName, or null if none exists. 
	 */
	public XIVSnapGroup getXIVSnapGroup() {
		return this.snapGroups.get(snapGroupName);
	}
	
	/**
	 * Returns the XIVSnapGroup with the given name, or null if none exists. 
	 * @param name The name of the snapshot group to get info about.
	 * @return The XIVSnapGroup. 
	 */
	public XIVSnapGroup getXIVSnapGroupByName(String name) {
		return this.snapGroups.get(name);
	}
	
	/**
	 * @return The options for the session command, for example a new name.
	 */
	public CommandSnapGroupOptions getCommandSnapGroupOptions() {
		return this.options;
	}
	
	public SnapInterface getSnapshotDriver() {
		return null;
	}
}
