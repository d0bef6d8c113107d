package com.ibm.csm.server.session.statesmgr.snap;

import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.OperationResult;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.iface.SnapInterface;
import com.ibm.csm.server.session.statesmgr.SnapSessionStateMgr;

import java.util.Collection;

/**
 * Represents a command that can be issued on a XIV Snapshot Group. 
 * 
 *
 */
public abstract class SnapGroupCommand {
	
	/** Can this command execute on multiple snapshot groups at the same time? */
	private boolean allowsMultiple = false; 
	
	/**
	 * Constructor. 
	 * @param allowsMultiple Can the command be run with more than one snapshot at the same time? 
	 */
	public SnapGroupCommand(boolean allowsMultiple) {
		this.allowsMultiple = allowsMultiple;
	}

	/**
	 * @return true if the command can be executed with more than one snapshot group at a time.
	 */
	public boolean isAllowsMultiple() {
		return allowsMultiple;
	}
	
	/**
	 * Executes this command on the snapshot group found in the SnapContext
	 * @param context The Context object for that holds information needed to 
	 * run the command against snapshot groups. 
	 * @return The result of the command
	 */
	public OperationResult execute(SnapContext context) {
		// Template method: calls issueCommand once for each driver whose control is a
		// SnapInterface and merges every driver's results into one OperationResult named after the
		// session.
		final String METHOD = "execute";
		Log.entry(this, METHOD, context.getSnapGroupName());
		
		SnapSessionStateMgr session = context.getSnapSessionStateMgr();
		
		OperationResult result = new OperationResult(session.getSessionName());
		
		try {
			Collection<DriverLocal> drivers = session.getDriverLocals();
			// This branch only adds IWNR1039E. Unlike the exception path, it does not call
			// setError.
			if(drivers.isEmpty() == true) {
				Log.error(this, METHOD, "No drivers found");
				result.addResult(new CmdResult("IWNR1039E",
						new String[]{context.getCommandName(), context.getSessionName()} ) );
			}
			else {
				for(DriverLocal driver: drivers) 
				{
					DriverControl control = driver.getCgInfo();
					// Other drivers are skipped silently, so a session with no SnapInterface
					// drivers returns an empty result with no error.
					if(!(control instanceof SnapInterface)) {
						continue;
					}
					
					SnapInterface snap = (SnapInterface) control;
					CmdResult[] snapCommandResults = this.issueCommand(snap, context);
					result.addResults(snapCommandResults);
				}
			}
		} catch (ControlException cex) {
			// A ControlException from any driver ends the loop. Results from drivers already
			// handled stay in the result, and later drivers are not tried.
			Log.exception(this, METHOD, cex);
			result.setError();
			result.addResult( new CmdResult(cex.getMessageID(), cex.getInserts()));
			result.addResults(cex.getCmdResults());
		}
		
		Log.exit(this, METHOD, result.getOverallResultTypeAsString());
		return result;
	}
	
	/**
	 * Issues the command onto the snapshot interface. 
	 * @param snap The snapshot interface to issue the command to. 
	 * @param context The context containing the snapshot name and the command options 
	 * @return The result of the command
	 * @throws ControlException If a command fails. 
	 */
	protected abstract CmdResult[] issueCommand(SnapInterface snap, SnapContext context) throws ControlException;
	
	/**
	 * @param context The command context for this command. 
	 * @return a RMCmdResult with a IWNR1322I message.
	 */
	public RMCmdResult getSuccessMessage(SnapGroupCommandContext context) {
		// Generic snapshot command, SessionName, SnapshotName
		String[] inserts = new String[]{ 
				context.getCommand(), 
				context.getSessionName(), 
				context.getSnapGroupNamesString() 
		};
		// Insert order is command, session, then group names. Overrides use a different message
		// and insert order.
		return new RMCmdResult("IWNR1322I", inserts);
	}
}
