/*
 * Applies a location to each named site of one session and reports an overall message followed by
 * the per-site results. Each sites entry has the form siteName:location; each valid entry makes
 * one setLocationsForSite call and then refreshes the session's cached details.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.Session;

public class ModifySessionLocationTask extends Task {

    private String mSessionName;
    private String[] mSites;

    public ModifySessionLocationTask(CSMSystem system, String sessionName, String[] sites) {
        mSessionName = sessionName;
        mSites = sites;
    }

    /**
     * Execute command
     */
    public void doWork() {
        logger.entry("doWork");

        InternalClient client = this.getClient();
        if (client == null) {
            logger.error("doWork", "Unable to get a valid connection to the CSM Server.");
            this.addResult(new RMCmdResult("IWNG9998E", new String[0]));
            return;
        }

        try {
            RMCmdResult overall = null;
            RMCmdResult[] results = new RMCmdResult[mSites.length];

            boolean anyError = false;
            for (int i = 0; i < mSites.length; i++) {
                // Entries that don't split into exactly two parts, such as a location holding ':',
                // are skipped and leave a null slot that is not reported.
                String[] values = mSites[i].split(":");
                if (values.length == 2) {
                    String siteName = values[0];
                    String location = values[1];
                    RMCmdResult result;
                    // A location like "Site 2", or "Site " with no digits, is sent as null and any
                    // other value as a one-element array; for example, H1:Site 1 sends null and
                    // H2:Lab sends {"Lab"}.
                    if (location.matches("^Site \\d*$")) {
                        result = getClient().getSessionMgr().setLocationsForSite(mSessionName, siteName, null);
                    } else {
                        result = getClient().getSessionMgr().setLocationsForSite(mSessionName, siteName,
                                new String[] { location });
                    }
                    
                    // Refresh the details of the changed session
                    Session session = csmSystem.getSession(mSessionName);
                    if(session!=null){
                    	session.refreshSessionDetails();
                    }
                    results[i] = result;
                    // Any non-zero result type marks the whole update as failed.
                    if (result.getResultType() != 0) {
                        anyError = true;
                    }
                }
            }

            if (anyError) {
                overall = new RMCmdResult("IWNG4011E", new String[] { mSessionName });
            } else {
                overall = new RMCmdResult("IWNG4010I", new String[] { mSessionName });
            }

            // The overall message is added first, then the site results in input order.
            addResult(overall);

            for (int i = 0; i < results.length; i++) {
                if (results[i] != null) {
                    addResult(results[i]);
                }
            }

        } catch (CSMException e) {
            logger.error("doWork()", "CSMException occurred", e);
            // A CSMException drops the site results gathered so far; only this generic message is
            // added.
            this.addResult(new RMCmdResult("IWNG9998E", new String[0]));
        }

        logger.exit("doWork");
    }

    public void shutDown() {
    }
}
