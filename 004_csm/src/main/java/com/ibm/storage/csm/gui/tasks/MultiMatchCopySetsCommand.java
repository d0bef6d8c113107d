package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.results.query.CopySetMatches;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.system.Session;

import java.util.ArrayList;

/**
 * Copy set match CSM GUI task for a comma-separated list of ids.
 * 
 * 
 */
public class MultiMatchCopySetsCommand extends AbstractCopySetMatcherCommand {

    private String ids = null;

    public MultiMatchCopySetsCommand(Session session, String ids, ClientProcessor cp, String tableKey) {
        super(session, cp, tableKey);
        this.ids = ids;
    }

    /**
     * Matches each of the comma-separated ids and combines the results into one CopySetMatches.
     */
    public CopySetMatches renderInitialMatches() throws CSMException {
        // Ids are split on commas with no trimming. Each piece is matched by its own server call.
        String[] copysetIds = ids.split(",");
        ArrayList<CopySetMatches> matchesList = new ArrayList<CopySetMatches>();
        for (String id : copysetIds) {
            CopySetMatches m = getClient().getECMgr().getCopySetMatches(getSessionName(), new String[] { id });
            // Null matches are dropped, so the combined result holds only ids that returned a
            // match.
            if (m != null) {
                matchesList.add(m);
            }
        }
        // No error matches are collected here, so an empty error list is passed
        ArrayList<CopySetMatches> errorList = new ArrayList<CopySetMatches>();
        CopySetMatches[] matchesArray = matchesList.toArray(new CopySetMatches[matchesList.size()]);
        CopySetMatches[] csvErrorArray = errorList.toArray(new CopySetMatches[errorList.size()]);
        
        // All collected matches are combined into one CopySetMatches for the caller.
        CopySetMatches matches = new CopySetMatches(matchesArray , csvErrorArray);
        return matches;
    }
}
