/*
 * Matches copy sets for a session and shows them in a table of rows cached under a key. doWork
 * asks the subclass for the matches, then finds or creates an add or a remove table, depending on
 * the isAdd flag. It turns each matched copy set into a row through the session and sorts the
 * table. It then records the most severe result and returns an XML summary of the table and any
 * extra messages.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.CopySetMatches;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.servlet.table.AddCopySetTable;
import com.ibm.storage.csm.gui.servlet.table.CachedTable;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;
import com.ibm.storage.csm.gui.servlet.table.RemoveCopySetsTable;
import com.ibm.storage.csm.gui.servlet.table.Row;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.Session;

public abstract class AbstractCopySetMatcherCommand extends Command {
	
	/** The NEWLINE character for the running platform */
	private static final String NEW_LINE = System.getProperty("line.separator");

	/**
	 * The session converts each matched copy set into a row; the processor is passed along to that
	 * conversion.
	 */
	private Session mSession = null;
	private ClientProcessor mCp = null;
	
	private String tableKey = null;
	private boolean isAdd = true;
	
	/**
	 * Defaults to building an add table, not a remove table.
	 */
	public AbstractCopySetMatcherCommand(Session session, ClientProcessor cp, String key) {
		this(session, cp, key, true);
	}
	
	public AbstractCopySetMatcherCommand(Session session, ClientProcessor cp, String key, boolean isAdd) {
		mCp = cp;
		mSession = session;
		tableKey =key;
		this.isAdd = isAdd;
	}
	
	/**
	 * Subclasses supply the matches that doWork turns into rows.
	 */
	public abstract CopySetMatches renderInitialMatches() throws Exception;
	
	/**
	 * Retrieves the name of the session associated with this command
	 * @return String
	 */
	public String getSessionName() {
		return mSession.getSessionName();
	}

	/**
	 * Matches copy sets and puts them into the cached table.
	 * 
	 * @see com.ibm.storage.csm.gui.tasks.Command#doWork()
	 */
	@Override
	public void doWork() {
		logger.entry("doWork");

		InternalClient client = getClient();
		if (client == null) {
			addException(new IllegalArgumentException("client is null"));
			return;
		}

		try {
			CopySetMatches matches = renderInitialMatches();
				
			
			CachedTableManager ctm =
					CachedTableManager.getInstance();
			// Indexed by result type: 0 = info, 1 = warning, 2 = error
			CmdResult[] results = new CmdResult[3];
			long copySetCount = 0;
			
			CachedTable table = null;
			
			// A table already cached under this key is reused, so new rows are appended to those
			// left by earlier runs with the same key.
			if (ctm.getCachedTable(tableKey) != null) {
				table =
						(isAdd) ?
								(AddCopySetTable)
								ctm.getCachedTable(tableKey) :
									(RemoveCopySetsTable)
									ctm.getCachedTable(tableKey);
			} else {
				// The new table is sized from the number of roles in the session.
				table = (isAdd) ?
						new AddCopySetTable(0,
								mSession.getRoles().length) :
							new RemoveCopySetsTable(0,
									mSession.getRoles().length);
				ctm.insertCachedTable(tableKey, table);
			}
			
			// The cached table is shared through the manager, so row changes and the sort happen
			// under the table's lock.
			synchronized (table) {
				logger.debug("doWork", "matches = "+matches.toString(
						MessageProvider.getProviderName(matches.getMsgKey())));
				if (results[matches.getResultType()] == null) {
					results[matches.getResultType()] = matches;
				}
				CopySet[] copysets = matches.getCopySets();
				logger.debug("doWork", "copyset count = "+copysets.length);

				for (int j = 0; j < copysets.length; j++) {
					// Create the new row
					Row row = (isAdd) ? 
							((AddCopySetTable) table).createRow(copysets[j]) : 
							((RemoveCopySetsTable) table).createRow(copysets[j]);

							// Configure the row
							row = (isAdd) ? mSession.copySetToAddCopySetRow(copysets[j], row, mCp) : mSession.copySetToRemoveCopySetRow(copysets[j], row, mCp);
							// Add it to the table if it was configured
							
							if (row != null) {
								table.addRow(row);
							}

							if (copysets[j].isValid()) {
								copySetCount++;
							}
				}               

				// A one-column table sorts on column 0; wider tables sort on column 1.
				int sortCol = Math.min(1, (table.getNumCols()-1));
				table.sort(sortCol, 0, 1);
			}
			// Only the slot for the matches' own result type is filled, so this reports that
			// result.
			if (results[2] != null) {
				logger.debug("doWork", "setting error as "+results[2].toString(
								MessageProvider.getProviderName(results[2])));
				addResult(results[2]);
			} else if (results[1] != null) {
				logger.debug("doWork", "setting warning as "+results[1].toString(
								MessageProvider.getProviderName(results[1])));
				addResult(results[1]);
			} else {
				logger.debug("doWork", "setting info as "+results[0]);
				addResult(results[0]);
			}

			// numRows counts every row in the table, including rows reused from the cache, while
			// numValid comes from the matches alone.
			StringBuffer output = new StringBuffer("<result id=\"matchCopySets\" key=\""+tableKey+"\" "
					+ "numValid=\""+matches.getValidCount()+"\" numRows=\""+table.getNumRows()
					+"\" ></result>").append(NEW_LINE);
			//Add summary for extra messages.
			CmdResult[] res = matches.getOtherMessages();
			if(res != null) {
				logger.debug("doWork", "res.length="+res.length);
				output.append(NEW_LINE);
				output.append(XMLUtils.createOpenTag("summary",
						new String[]{
							"msgs", ""+res.length}))
							.append(NEW_LINE);
				for (int i = 0; i < res.length; i++) {
					// Info messages (type 0) are left out, though the msgs attribute counts them:
					// three messages with one info give msgs="3" but only two message elements.
					if(res[i].getResultType() != 0) {
						output.append(MessageProvider.getMessageAsXML(
								(res[i]), getUser().getLocale())).append(NEW_LINE);
					}
				}
				output.append(XMLUtils.createCloseTag("summary"));
			}

			setOutput(output.toString());

		} catch (CSMException csme) {
			logger.error("doWork", "CSM Client error occurred.", csme);

			addException(csme);
		} catch (Exception e) {
			logger.error("doWork", "An error occurred while matching", e);

			addException(e);
		}
		logger.exit("doWork");
	}
}
