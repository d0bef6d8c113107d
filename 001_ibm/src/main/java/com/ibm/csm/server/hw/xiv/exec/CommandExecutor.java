/*
 * Runs one hardware command per object against an XIV box and folds the replies into a
 * CommandResult. execute loops over the objects and calls executeWithRetry, which calls the
 * subclass's executeCommand up to three times while the reply is a retry code, then turns the
 * reply into a result through processResults; exceptions become failure results instead. After the
 * whole batch, executionComplete runs once as a hook for subclasses.
 */
package com.ibm.csm.server.hw.xiv.exec;

import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.replication.hw.xiv.XIVException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class CommandExecutor<T> {
	
	protected static final int MAX_RETRY = 3;
	private static final String RETRY_DELAY_KEY = "xiv.retry.delay";
	private static final long DEFAULT_RETRY_DELAY_IN_MS = 5000;
	private static final long MIN_RETRY_DELAY_IN_MS = 500;
	private static final long USER_SPECIFIED_RETRY_DELAY_IN_MS = 
		CSMConfiguration.get(RETRY_DELAY_KEY, (int) DEFAULT_RETRY_DELAY_IN_MS);
	/**
	 * A configured delay below the floor is raised to it: a setting of 100 gives 500 ms, and an
	 * unset key gives 5000 ms.
	 */
	private static final long RETRY_DELAY_IN_MS = 
		Math.max(MIN_RETRY_DELAY_IN_MS, USER_SPECIFIED_RETRY_DELAY_IN_MS);
	private static final List<String> RETRY_CODES = 
		Arrays.asList("MIRROR_RETRY_OPERATION", "MIRROR_HAS_SYNC_JOB");
	
	private final XIVHardwareClient hardwareClient;
	private final String msgKey;
	
	public CommandExecutor(XIVHardwareClient hardwareClient, String msgKey) {
		super();
		this.hardwareClient = hardwareClient;
		this.msgKey = msgKey;
	}

	public CommandResult execute(T object) {
		CommandResult r = execute(Collections.singleton(object));
		// The wrapper holds one inner result per object, so a single-object call returns that
		// inner result rather than the wrapper.
		return r.getTheResults() != null && r.getTheResults().length > 0 ? r.getTheResults()[0] : r;
	}
	
	public CommandResult execute(Collection<T> objects) {
		final String METHOD = "execute";
		Log.entry(this, METHOD);
		
		CommandResult commandResult = null;
		// Starts as success and becomes IWNH1001E once any object fails; an empty collection
		// yields an empty result with the success key.
		String overallMsgKey = "IWNH1000I";
		ArrayList<CommandResult> commandResults = new ArrayList<CommandResult>(objects.size());
		
		for (T obj : objects) {
			try {
				commandResult = executeWithRetry(obj);
			} catch (XIVException xivEx) {
				Log.exception(this, METHOD, xivEx);
				commandResult = handleXIVException(xivEx, msgKey, obj);
				
			} catch (Exception ex) {
				Log.exception(this, METHOD, ex);
				commandResult = new CommandResult("IWNH9999E", 
						new String[]{ex.getMessage(), METHOD});
				commandResult.setStringReturnCode("IWNH9999E");
			}
			
			commandResults.add(commandResult);
			
			if (!commandResult.isSuccessful()) {
				overallMsgKey = "IWNH1001E";
			}
		}

		CommandResult theResult = new CommandResult(commandResults.toArray(new CommandResult[0]));
		
		theResult.setMsgKey(overallMsgKey);
		
		// Runs after every object, whether or not any failed, and before the result is returned.
		executionComplete();
		
		Log.exit(this, METHOD, theResult);
		return theResult;
	}
	
	protected CommandResult handleXIVException(XIVException xivEx, String msgKey, T object) {
		return hardwareClient.handleXIVException(xivEx, msgKey);
	}
	
	protected CommandResult executeWithRetry(T obj) throws XIVException {
		final String METHOD = "executeWithRetry";
		CommandResult commandResult = null;
		String result = null;
		
		// An XIVException from executeCommand stops the loop and propagates without a retry. For
		// example, two MIRROR_HAS_SYNC_JOB replies and then SUCCESS mean two sleeps and a success
		// result on the third attempt.
		for (int i = 0; i < MAX_RETRY && commandResult == null; i++) {
			result = executeCommand(obj);
			if (isRetryCode(result)) {
				if (i+1 == MAX_RETRY) {
					// Diagnostic log warning
					Log.debug(this, METHOD, "Maximum number of attempts reached. Aborting attempt.");
				} else {
					// Sleep and try again, until MAX has been reached
					Log.debug(this, METHOD, "Received retry-able error code: " + result + " on attempt " + i + ". Sleeping and trying again.");
					sleep();
				}
			} else {
				commandResult = processResults(result, msgKey, obj);
			}
		}
		
		// Reached only when all three replies were retry codes; the last one is not SUCCESS, so it
		// becomes a failure result under msgKey.
		if (commandResult == null) {
			Log.warning(this, METHOD, "Maximum number of attempts have been tried.");
			commandResult = processResults(result, msgKey, obj);
		}
		
		return commandResult;
	}
	
	protected boolean isRetryCode(String resultCode) {
		return RETRY_CODES.contains(resultCode);
	}
	
	protected void sleep() {
		final long endTime = System.currentTimeMillis() + RETRY_DELAY_IN_MS;
		long sleepTime = RETRY_DELAY_IN_MS;
		// doSleep swallows interrupts, so an early wake is followed by sleeping the remaining time
		// until the full delay has passed.
		do { doSleep(sleepTime); sleepTime = endTime - System.currentTimeMillis(); } while(sleepTime > 0);
	}
	
	protected long doSleep(long time) {
		try { Thread.sleep(time); } catch (InterruptedException e) {}
		
		return time;
	}
	
	protected abstract String executeCommand(T volumeName) throws XIVException;
	
	protected void executionComplete() { /* Child is not required to override */; }
	
	protected CommandResult processResults(String result, String cmdFailedMsgID, T object) {
		String msgId = null;

		if (isSuccessful(result)) {
			msgId = "IWNH1000I";
		} else {
			msgId = cmdFailedMsgID;
		}

		CommandResult cmdResult = new CommandResult(msgId, new String[] { hardwareClient.getBoxIDAndName(), result });
		cmdResult.setStringReturnCode(result);

		return cmdResult;
	}
	
	protected boolean isSuccessful(String result) {
		return result != null && result.equalsIgnoreCase("SUCCESS");
	}

}
