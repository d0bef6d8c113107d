/*
 * Holds the client, the session name and the stream for one import. Both public methods run
 * parseAndValidate and differ only in which element catalog call matches each row. The session's
 * roles are read first; then CSVReader supplies rows, which are mapped to role order and sent one
 * at a time to the element catalog manager. The stream is read to its end but is not closed here.
 */
package com.ibm.csm.common.csv;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.results.query.CopySetMatches;
import com.ibm.csm.common.results.query.SessionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads copy sets of a session from CSV, as CSVCopySetExporter writes them: rows whose first value
 * starts with # are comments; the first other row may name the session's roles, in any order, and
 * then gives the column of each role; every further row is one copy set, with the element id of
 * each role. Without a row of role names the columns follow the session's roles in order. Each
 * copy set is matched by the element catalog, and the matches of all rows are returned together.
 */
public class CSVCopySetImporter
{
	private final InternalClient client;
	private final String sessionName;
	private final InputStream input;

	public CSVCopySetImporter(InternalClient client, String sessionName, InputStream input)
	{
		this.client = client;
		this.sessionName = sessionName;
		this.input = input;
	}

	/** @return the matches of the copy sets to add to the session */
	public CopySetMatches parseAndValidateCopySetsFromCSV() throws CSMException, IOException
	{
		return parseAndValidate(true);
	}

	/** @return the matches of the copy sets to remove from the session */
	public CopySetMatches parseAndValidateRemoveCopySetsFromCSV() throws CSMException, IOException
	{
		return parseAndValidate(false);
	}

	private CopySetMatches parseAndValidate(boolean add) throws CSMException, IOException
	{
		SessionInfo info = client.getSessionMgr().getSessionInfo(sessionName);
		if (!info.isSuccessful() || info.getCopyRules() == null) {
			// A failed session query, or a session without copy rules, gives an empty result that
			// carries that query's message key and inserts.
			return new CopySetMatches(new CopySet[0], info.getMsgKey(), info.getInserts());
		}
		// The number of roles fixes how many ids each row yields.
		String[] roles = info.getCopyRules().getRoles();

		List<CopySetMatches> matches = new ArrayList<CopySetMatches>();
		List<CopySetMatches> errors = new ArrayList<CopySetMatches>();
		CSVReader reader = new CSVReader(input);
		int[] columns = null;
		for (String[] row = reader.readRow(); row != null; row = reader.readRow()) {
			// Only the first value is tested, so a # further along a row does not make that row a
			// comment.
			if (row[0].startsWith(CSVCopySetExporter.COMMENT)) {
				continue;
			}
			// Only the first row that is not a comment is checked for role names; later rows are
			// always data.
			if (columns == null) {
				// If the row names every role, it is the header and yields no copy set. Otherwise
				// it is the first data row, and the columns follow role order.
				columns = roleColumns(roles, row);
				if (columns != null) {
					continue;
				}
				// Identity mapping: with roles H1 and H2, column 0 feeds H1 and column 1 feeds H2.
				columns = new int[roles.length];
				for (int i = 0; i < columns.length; i++) {
					columns[i] = i;
				}
			}
			String[] ids = new String[roles.length];
			for (int i = 0; i < ids.length; i++) {
				// A row shorter than the role list gets empty ids for the missing roles, and extra
				// columns are ignored. For example, with roles H1 and H2, a header "H2,H1" gives
				// columns [1,0], so the row "b,a" yields the ids [a,b].
				ids[i] = (columns[i] < row.length) ? row[columns[i]] : "";
			}
			CopySetMatches rowMatches = add ? client.getECMgr().getCopySetMatches(sessionName, ids)
					: client.getECMgr().getRemoveCopySetMatches(sessionName, ids);
			// A null answer from the catalog manager drops the row without recording an error.
			if (rowMatches == null) {
				continue;
			}
			// Failed and successful matches are kept apart and passed as separate arrays to the
			// combined result.
			if (rowMatches.isError()) {
				errors.add(rowMatches);
			} else {
				matches.add(rowMatches);
			}
		}
		// No data row produced either a match or an error, for example in a file with only
		// comments and a header, so an empty result with message key IWNE9419E is returned.
		if (matches.isEmpty() && errors.isEmpty()) {
			return new CopySetMatches(new CopySet[0], "IWNE9419E", new String[0]);
		}
		return new CopySetMatches(matches.toArray(new CopySetMatches[matches.size()]),
				errors.toArray(new CopySetMatches[errors.size()]));
	}

	/**
	 * @return the column of each role if the row holds the name of every role, else null
	 */
	private static int[] roleColumns(String[] roles, String[] row)
	{
		// Role names match without regard to case. When a name appears in several columns, the
		// last one wins. The first role that is not found ends the search with null.
		int[] columns = new int[roles.length];
		for (int i = 0; i < roles.length; i++) {
			columns[i] = -1;
			for (int j = 0; j < row.length; j++) {
				if (roles[i].equalsIgnoreCase(row[j])) {
					columns[i] = j;
				}
			}
			if (columns[i] < 0) {
				return null;
			}
		}
		return columns;
	}
}
