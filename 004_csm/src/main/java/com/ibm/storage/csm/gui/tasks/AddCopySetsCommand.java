package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.events.LogEvent;
import com.ibm.csm.common.events.LogEventBundle;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.CacheManager;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Creates copy sets in a session. It reports progress while the server works, then writes a
 * summary of the per-copy-set results.
 */
public class AddCopySetsCommand extends Command
		implements CommandStatusListener {

	/** Template string for the status of the add process */
	private MessageFormat format =
			new MessageFormat("<progress done=\"{0}\" total=\"{1}\"></progress>");
	
	private String session = null;
	private CopySet[] copysets = null;

	/** The NEWLINE character for the running platform */
	private static final String NEW_LINE = System.getProperty("line.separator");
	
	/**
	 * Performs the necessary work to add the requested copy set.
	 * @param sessionName	String name of the session
	 * @param cpsets	CopySet[] array of the copy sets to be added
	 */
	public AddCopySetsCommand(String sessionName, CopySet[] cpsets) {
		copysets = cpsets;
		session = sessionName;
	}


	/**
	 * The actual work that needs to be performed when executing this task.
	 * @see com.ibm.storage.csm.gui.tasks.Command#doWork()
	 */
	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);

		try {
			// Create the copy sets
			RMCmdResult result = getClient().getSessionMgr().createCopyset(session, copysets, this);
			// Drops the cached copy-set and add-state entries for this session, so later reads
			// fetch the new state.
			CacheManager.removeAll("COPYSET:"+session+".*", CopySet.class);
			CacheManager.removeAll("MODIFYCS:ADD:"+session, Boolean.class);
			addResult(result);
			
			StringBuffer output = new StringBuffer();
			// Once the call returns, progress shows as complete: 4 copy sets gives done="4"
			// total="4".
			output.append(format.format(new String[] { copysets.length+"", copysets.length+""}));
			
			ArrayList<CmdResult> successes = new ArrayList<CmdResult>();
			ArrayList<CmdResult> warnings = new ArrayList<CmdResult>();
			ArrayList<CmdResult> errors = new ArrayList<CmdResult>();
			// Sort the sub-results by type: 0 = info, 1 = warning, 2 = error
			CmdResult[] subResults = result.getResults();
			// A null sub-result array leaves all three counts at zero. Types other than 0 to 2 are
			// not counted.
			for (int i= 0; (subResults != null) && (i< subResults.length); i++) {
				
				switch (subResults[i].getResultType()) {
				case 0:
					successes.add(subResults[i]);
					break;
				case 1:
					warnings.add(subResults[i]);
					break;
				case 2:
					errors.add(subResults[i]);
					break;
				default:
					break;
				}
			}

			LogEvent matchingEvent = null;
			// A log event is looked up only when there are warnings or errors. The 500 ms pause
			// comes before reading the 15 most recent top-level events.
			if (warnings.size() != 0 || errors.size() != 0) {
				
				sleep(500);
				
				LogEventBundle logEvents =
					getClient().getSessionMgr().getRecentTopLevelLogEvents(15);
			
				// The events are searched from the end of the array, and the first match wins.
				LogEvent[] events = logEvents.getQueryEvents();
				
				//Use the most recent events
				for (int i = (events.length-1); i >= 0; i--) {
					if (eventMatchesResult(events[i], result)) {
						matchingEvent = events[i] ;
						break;
					}
				}
			}
			//<summary info="n" warn="m" error="p" msgId="q" />
			output.append(NEW_LINE);
			// msgId is "not found" when no event matched or none was looked for.
			output.append(XMLUtils.createOpenTag("summary",
					new String[]{"info",""+successes.size(),
							"warn", ""+warnings.size(), 
							"error", ""+errors.size(), 
							"msgId", (matchingEvent == null) ? "not found" :
								matchingEvent.getId() + ""}))
							.append(NEW_LINE);
			output.append(XMLUtils.createCloseTag("summary"));
			
			setOutput(output.toString());
		
		} catch (Exception e) {
			logger.error("doWork#" + taskId, "Exception occurred while working with task.", e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}

	/**
	 * createCopyset server command status event handler
	 * @see com.ibm.csm.common.communication.CommandStatusListener#commandStatusEvent(com.ibm.csm.common.communication.CommandStatusEvent)
	 */
	@Override
	public void commandStatusEvent(CommandStatusEvent event) {
		// Each status event overwrites the whole output with the latest progress element.
		setOutput(format.format(new String[] {
				 event.getCompletedWorkUnits()+"", 
				 event.getTotalWorkUnits()+"" }));
		logger.debug("commandStatusEvent" , getOutput());
	}
	
	/**
	 * Compares a LogEvent to the {@link RMCmdResult}
	 * @param event LogEvent to be compared to the result
	 * @param result RMCmdResult acting as a filter for the LogEvent
	 * @return true if event is a match
	 */
	private boolean eventMatchesResult(LogEvent event, RMCmdResult result) {
		//Using a StringBuilder for some debug text
		StringBuilder text = new StringBuilder();
		// A match needs the same timestamp and message id, a child count equal to the number of
		// sub-results, and equal inserts in order. The text is built only for debug logging.
		text.append("event="+event.getMsgID()+" result="+result.getMsgKey()+"  -- inserts: ");
		// Verify the timestamp
		if (!event.getTimestamp().equals(result.getBaseDate())) {
			return false;
		}

		//Verify the msgKey
		if (event.getMsgID().equals(result.getMsgKey())) {
			//Verify the number of children
			if (event.getNumChildren() == result.getResults().length ) {
				String[] eventInserts = event.getInserts();
				String[] resultInserts = result.getInserts();
				//Verify the number of inserts
				if (eventInserts.length == resultInserts.length) {
					for (int i = 0; i < eventInserts.length; i++) {
						text.append(""+i+ "event="+eventInserts[i]+" result="+resultInserts[i]);
					}
					//Verify the inserts
					boolean allMatch = true;
					for (int i = 0; i < eventInserts.length; i++) {
						if (!eventInserts[i].equals(resultInserts[i])) {
							allMatch = false;
							break;
						}
					} 
					logger.debug("eventMatchesResult", text.toString());
					if (allMatch) {
						return true;
					} else {
						return false;
					}
				}
			}
		} else {
			logger.debug("eventMatchesResult", text.toString());
		}
		return false;
	}
}
