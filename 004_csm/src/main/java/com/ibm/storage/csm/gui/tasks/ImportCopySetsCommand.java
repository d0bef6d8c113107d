package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.csv.CSVCopySetImporter;
import com.ibm.csm.common.results.query.CopySetMatches;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.system.Session;

import java.io.BufferedInputStream;

/**
 * Implements a class to import copy sets
 */
public class ImportCopySetsCommand extends AbstractCopySetMatcherCommand{

    /** Input stream to read CSV from */ 
    private BufferedInputStream input;
    /**
     * Constructor specifying the import
     * @param input
     *            the input stream where data will be read from
     * @param tableKey
     *            the key of the table
     * @param session
     *            the session to be used
     * @param cp
     *            the clientProcessor
     */
    public ImportCopySetsCommand(BufferedInputStream input, String tableKey, Session session, ClientProcessor cp) {
        // The superclass takes the table key last, which is a different order from this
        // constructor's parameters.
        super(session, cp,tableKey);
        this.input=input;
        super.showCommand(false);//do not show this command on result
    } 
    
    /**
     * Render copy sets from input
     */
    @Override
    public CopySetMatches renderInitialMatches() throws Exception {
        CSVCopySetImporter importer= new CSVCopySetImporter(this.getClient(), super.getSessionName(), this.input);
        // Parse and validation errors come back through the matches or propagate as exceptions to
        // the caller, as the method declares.
        CopySetMatches matches=importer.parseAndValidateCopySetsFromCSV();
        return matches;
    }
}
