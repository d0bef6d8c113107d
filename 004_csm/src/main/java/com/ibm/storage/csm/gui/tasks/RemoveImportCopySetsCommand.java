/*
 * Parses a CSV input stream of copy sets to remove from one session and returns the validated
 * matches to the copy-set matcher base class. The stream is only stored by the constructor and is
 * read when renderInitialMatches runs.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.csv.CSVCopySetImporter;
import com.ibm.csm.common.results.query.CopySetMatches;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.system.Session;

import java.io.BufferedInputStream;

public class RemoveImportCopySetsCommand extends AbstractCopySetMatcherCommand {

	private BufferedInputStream input;

	public RemoveImportCopySetsCommand(BufferedInputStream input, String tableKey, Session session,
			ClientProcessor cp) {
		super(session, cp, tableKey, false);
		this.input = input;
		super.showCommand(false);
	}

	@Override
	public CopySetMatches renderInitialMatches() throws Exception {
		CSVCopySetImporter importer = new CSVCopySetImporter(this.getClient(), super.getSessionName(), this.input);
		CopySetMatches matches = importer.parseAndValidateRemoveCopySetsFromCSV();
		return matches;
	}

}
