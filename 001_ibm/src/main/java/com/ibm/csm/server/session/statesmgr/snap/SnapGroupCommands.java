package com.ibm.csm.server.session.statesmgr.snap;

import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.options.ChangePriorityOptions;
import com.ibm.csm.common.options.RenameOptions;
import com.ibm.csm.common.options.RestoreOptions;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.SnapInterface;
import com.ibm.csm.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds references to snapshot group commands, and creates some of the commands. 
 * 
 *
 */
public class SnapGroupCommands {
	///////////////////////////////////////
	// Commands follow below here
	///////////////////////////////////////
	/**
	 * static command with a single instance for deleting snapshot groups. 
	 */
	public static final SnapGroupCommand DELETE = new SnapGroupCommand(true) {
		// These constants hold no state beyond allowsMultiple, so one shared instance serves every
		// call. Delete, disband, duplicate, lock, unlock and priority allow several groups at
		// once.
		@Override
		protected CmdResult[] issueCommand(SnapInterface isnap, SnapContext context) 
				throws ControlException {
			return isnap.deleteSnapGroup(context.getXIVSnapGroup());
		}
	};
	
	/**
	 * static command with a single instance for disbanding snapshot groups. 
	 */
	public static final SnapGroupCommand DISBAND = new SnapGroupCommand(true) {
		@Override
		protected CmdResult[] issueCommand(SnapInterface isnap, SnapContext context) 
				throws ControlException {
			return isnap.disbandSnapGroup(context.getXIVSnapGroup());
		}
	};
	
	/**
	 * static command with a single instance for duplicating snapshot groups
	 */
	public static final SnapGroupCommand DUPLICATE = new SnapGroupCommand(true) {
		@Override
		protected CmdResult[] issueCommand(SnapInterface isnap, SnapContext context) 
				throws ControlException {
			return isnap.duplicateSnapGroup(context.getXIVSnapGroup());
		}
	};
	
	/**
	 * static command with a single instance for locking snapshot groups 
	 */
	public static final SnapGroupCommand LOCK = new SnapGroupCommand(true) {
		@Override
		protected CmdResult[] issueCommand(SnapInterface isnap, SnapContext context) 
				throws ControlException {
			return isnap.lockSnapGroup(context.getXIVSnapGroup());
		}
	};
	
	/**
	 * static command with a single instance for overwriting a snapshot group to the master volume
	 */
	public static final SnapGroupCommand OVERWRITE = new SnapGroupCommand(false) {
		// allowsMultiple is false: only one group at a time.
		@Override
		protected CmdResult[] issueCommand(SnapInterface isnap, SnapContext context) 
				throws ControlException {
			return isnap.overwriteSnapGroup(context.getXIVSnapGroup());
		}
	};
	
	/**
	 * static command with a single instance for renaming a snapshot group.
	 */
	public static final SnapGroupCommand RENAME = new SnapGroupCommand(false){
		// A new name applies to one group, so allowsMultiple is false.
		@Override
		protected CmdResult[] issueCommand(SnapInterface isnap, SnapContext context) 
				throws ControlException {
			// Assumes the caller passed RenameOptions. Any other options type throws
			// ClassCastException.
			RenameOptions renameOptions = (RenameOptions)context.getCommandSnapGroupOptions();
			return isnap.renameSnapGroup(context.getXIVSnapGroup(), renameOptions.getNewName());
		}
		@Override
		public RMCmdResult getSuccessMessage(SnapGroupCommandContext context) {
			RenameOptions renameOptions = (RenameOptions) context.getOptions();
			String[] inserts = new String[]{ 
					context.getSessionName(), 
					context.getSnapGroupNamesString(),
					renameOptions.getNewName()
			};
			// Unlike the base message, there is no command name. The inserts are session, group
			// names, then the new name.
			return new RMCmdResult("IWNR1326I", inserts);
		}
	};
	
	/**
	 * static command with a single instance for restoring a snapshot group from another snapshot group 
	 */
	public static final SnapGroupCommand RESTORE = new SnapGroupCommand(false) {
		@Override
		protected CmdResult[] issueCommand(SnapInterface isnap, SnapContext context) 
				throws ControlException {
			
			// Same cast assumption, here with RestoreOptions.
			RestoreOptions options = (RestoreOptions)context.getCommandSnapGroupOptions();
			XIVSnapGroup restoreFrom = context.getXIVSnapGroupByName(options.getRestoreFromSnapGroupName());
			// A missing source is reported as an IWNR1320E result rather than thrown. execute
			// therefore does not call setError and carries on with the remaining drivers.
			if(restoreFrom == null) {
				Log.error(this, "issueCommand", "Unable to find the snapshot group " + options.getRestoreFromSnapGroupName());
				CmdResult[] results = new CmdResult[] {
						new CmdResult("IWNR1320E", new String[]{ context.getCommandName(), context.getSessionName(), options.getRestoreFromSnapGroupName() })
				};
				return results;
			}
			
			// Argument order is source group first, then the group being restored.
			return isnap.restoreSnapGroup(restoreFrom, context.getXIVSnapGroup());
		}
		
		@Override
		public RMCmdResult getSuccessMessage(SnapGroupCommandContext context) {
			RestoreOptions restoreOptions = (RestoreOptions) context.getOptions();
			String[] inserts = new String[]{ 
					context.getSessionName(), 
					context.getSnapGroupNamesString(),
					restoreOptions.getRestoreFromSnapGroupName()
			};
			return new RMCmdResult("IWNR1325I", inserts);
		}
	};
	
	/**
	 * static command with a single instance for changing a snapshot group's deletion priority
	 */
	public static final SnapGroupCommand CHANGE_DELETION_PRIORITY = new SnapGroupCommand(true) {
		@Override
		protected CmdResult[] issueCommand(SnapInterface isnap, SnapContext context)
				throws ControlException {
			// Same cast assumption with ChangePriorityOptions. The success message shows the
			// priority through toInt.
			ChangePriorityOptions changePriorityOptions = (ChangePriorityOptions)context.getCommandSnapGroupOptions();
			return isnap.changeDeletionPriority(context.getXIVSnapGroup(), changePriorityOptions.getDeletionPriority());
		}
		@Override
		public RMCmdResult getSuccessMessage(SnapGroupCommandContext context) {
			ChangePriorityOptions changePriorityOptions = (ChangePriorityOptions) context.getOptions();
			String[] inserts = new String[]{ 
					context.getSessionName(), 
					context.getSnapGroupNamesString(),
					Integer.toString(changePriorityOptions.getDeletionPriority().toInt())
			};
			return new RMCmdResult("IWNR1324I", inserts);
		}
	};
	
	/**
	 * static command with a single instance for unlocking a snapshot group. 
	 */
	public static final SnapGroupCommand UNLOCK = new SnapGroupCommand(true) {
		@Override
		protected CmdResult[] issueCommand(SnapInterface isnap, SnapContext context) 
				throws ControlException {
			return isnap.unlockSnapGroup(context.getXIVSnapGroup());
		}
	};
	
	
	// //////////////////////////////////
	// Code for static instantiation of class
	// //////////////////////////////////
	/** 
	 * Private constructor, only used by the singleton holder. Fills the command map. 
	 */
	private SnapGroupCommands() {
		// commandMap is an instance field, so it is initialized before this body runs even though
		// it is declared below. Keys are stored lowercased; the priority command's key is "set
		// priority".
		commandMap.put("Delete".toLowerCase(), DELETE);
		commandMap.put("Disband".toLowerCase(), DISBAND);
		commandMap.put("Duplicate".toLowerCase(), DUPLICATE);
		commandMap.put("Lock".toLowerCase(), LOCK);
		commandMap.put("Overwrite".toLowerCase(), OVERWRITE);
		commandMap.put("Rename".toLowerCase(), RENAME);
		commandMap.put("Restore".toLowerCase(), RESTORE);
		commandMap.put("Set Priority".toLowerCase(), CHANGE_DELETION_PRIORITY);
		commandMap.put("Unlock".toLowerCase(), UNLOCK);
	}
	
	/**
	 * Init on demand singleton pattern, so it doesn't create instances 
	 * unless needed. 
	 */
	private static class SnapCommandsHolder {
		/**
		 * The holder class is initialized on the first getSnapGroupCommand call. JVM class
		 * initialization runs the constructor once before any caller sees INSTANCE.
		 */
		public static final SnapGroupCommands INSTANCE = new SnapGroupCommands();
	}
	
	/** map of commands, filled with commands in constructor. */
	private final Map<String, SnapGroupCommand> commandMap = new HashMap<>();
	
	/**
	 * @param command the command string to get. 
	 * @return the snapshot group command object, or null if not found. 
	 */
	public static final SnapGroupCommand getSnapGroupCommand(String command)  {
		// Names with no entry in the map return null, so callers must check the result.
		return SnapCommandsHolder.INSTANCE.commandMap.get(StringUtil.safeTrimAndLowerCase(command));
	}
}
