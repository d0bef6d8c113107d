/*
 * Mutable pair of a command-result list and a flag marking whether an error occurred.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;

public class AddResults {
    
    ArrayList<CmdResult> allResults = new ArrayList<CmdResult>();
    boolean isError = false;

    public AddResults(ArrayList<CmdResult> allResults, boolean isError) {
        setAllResults(allResults);
        setError(isError);
    }

    /**
     * Returns the stored list itself, so callers such as handleExceptionOnAssimilate append
     * results to it directly.
     */
    public ArrayList<CmdResult> getAllResults() {
        return allResults;
    }

    public boolean isError() {
        return isError;
    }

    
    public void setAllResults(ArrayList<CmdResult> results) {
        allResults = results;
    }

    public void setError(boolean b) {
        isError = b;

    }
}
