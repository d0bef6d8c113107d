/*
 * Builds a table of candidate copy sets for a session and reports a summary as XML.
 * getSubsystemsToMatch turns the selected ids into rows of ids. Two device ids give one row per
 * subsystem of the first device; otherwise the ids form one row ordered by the session's roles.
 * doWork sends each row to the server's copy set matcher, turns every returned copy set into a
 * table row and sorts the table. The table lives in CachedTableManager under tableKey, and one
 * overall CmdResult is picked from the first result of each type.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.CopySetMatches;
import com.ibm.storage.csm.gui.hw.StorageDeviceHandler;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.servlet.table.AddCopySetTable;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;
import com.ibm.storage.csm.gui.servlet.table.Row;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.Session;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * CSM GUI task that matches copy sets for the selected subsystems.
 * 
 */
public class MatchCopySetsCommand extends Query {
    private static final int H1 = 0;
    private static final int H2 = 1;
    /**
     * Role name for each input position: the id at index i is stored under LSS_INDEX_ROLENAMES[i],
     * so the role-ordered mode takes at most 14 ids before indexing past this array.
     */
    private static final String[] LSS_INDEX_ROLENAMES = 
            { "H1", "H2", "H3", "T1", "T2", "T3", "J1", "J2", "J3", "I1", "I2", "I3", "C1", "C2" };
    private Session mSession = null;
    private String[] mSubsystems = null;
    /**
     * Session roles read once in the constructor; getSubsystemsToMatch places the ids in this
     * order.
     */
    private String[] mRoleNames = null;
    private ClientProcessor mCp = null;
    /**
     * Cache key of the result table, also echoed in the key attribute of the output XML.
     */
    private String tableKey = null;
    private static final String NEW_LINE = System.getProperty("line.separator");

    public MatchCopySetsCommand(Session session, String[] subsystems, ClientProcessor cp, String key) {
        mCp = cp;
        mRoleNames = session.getRoles();
        mSubsystems = subsystems;
        StringBuffer buffer = new StringBuffer();
        buffer.append("subsystems = { ");
        for (int i = 0; i < subsystems.length; i++) {
            if (i != 0) {
                buffer.append(", ");
            }
            buffer.append(i).append("=").append(subsystems[i]);
        }
        logger.debug("<init>", buffer.toString());
        mSession = session;
        tableKey = key;
    }

    /**
     * Match the copy sets
     */
    public void doWork() {
        final String METHOD = "doWork";
        logger.entry(METHOD);

        // Without a client nothing is queried; the failure is recorded as an exception and no
        // output is set.
        InternalClient client = getClient();
        if (client == null) {
            addException(new IllegalArgumentException("client is null"));
            logger.exit(METHOD);
            return;
        }

        try {
            String[][] subsystemsToMatch = this.getSubsystemsToMatch();

            // Most rejection paths in getSubsystemsToMatch have already added an error result; a
            // missing role only logs.
            if (subsystemsToMatch == null) {
                logger.exit(METHOD, "Exiting due to null subsystemsToMatch matrix", null);
                return;
            }

            CachedTableManager ctm = CachedTableManager.getInstance();

            logger.debug(METHOD, "Attempting to match " + subsystemsToMatch.length + " subsystems...");
            // Indexed by result type, with 0 info, 1 warning and 2 error as the selection below
            // reads them; each slot keeps the first CopySetMatches of that type.
            CmdResult[] results = new CmdResult[3];
            ArrayList<CopySetMatches> successes = new ArrayList<CopySetMatches>();
            ArrayList<CopySetMatches> warnings = new ArrayList<CopySetMatches>();
            ArrayList<CopySetMatches> errors = new ArrayList<CopySetMatches>();

            CopySetMatches matches = null;
            Row row = null;
            CopySet[] copysets = null;
            AddCopySetTable table = null;
            // An existing table under tableKey is reused so further matches go into it; otherwise
            // a table with zero rows and one column per session role is created and cached before
            // it is filled.
            if (ctm.getCachedTable(tableKey) != null) {
                table = (AddCopySetTable) ctm.getCachedTable(tableKey);
            } else {
                table = new AddCopySetTable(0, mSession.getRoles().length);
                ctm.insertCachedTable(tableKey, table);
            }

            long numValid = 0;

            // Rows are added and the table sorted under the table's lock, because the cached
            // instance can be reached by other code that uses the same key.
            synchronized (table) {
                for (int i = 0; i < subsystemsToMatch.length; i++) {
                    logger.debug(METHOD, "Attempting to find match for host 1 subsystem: " + subsystemsToMatch[i][0]);
                    StringBuffer buf = new StringBuffer();
                    buf.append("subsystems { ");
                    for (int j = 0; j < subsystemsToMatch[i].length; j++) {
                        if (j != 0) {
                            buf.append(", ");
                        }
                        buf.append(subsystemsToMatch[i][j]);
                    }
                    buf.append(" }");
                    logger.debug(METHOD, buf.toString());
                    // One server call per matrix row; in device mode each row is a source
                    // subsystem plus its derived target.
                    matches = client.getECMgr().getCopySetMatches(mSession.getSessionName(), 
                    		subsystemsToMatch[i]);

                    logger.debug(METHOD, "matches["+i+"] = "
                            + matches.toString(MessageProvider.getProviderName(matches.getMsgKey())));
                    // Results with the IWNE9420E key are skipped
                    if (!matches.getMsgKey().equals("IWNE9420E")) {

	                    // Keep the first result encountered for each result type
	                    if (matches.isSuccessful()) {
	                        // Each kept result lands in exactly one list: successful first, then
	                        // error, and anything else counts as a warning; the lists only feed
	                        // the summary counts.
	                        successes.add(matches);
	                    } else if (matches.isError()) {
	                        errors.add(matches);
	                    } else {
	                        warnings.add(matches);
	                    }
	                    // Results with key IWNE9420E never get here, so they add no count, slot or
	                    // rows; if every row is skipped, the fallback IWNE9435E below is reported.
	                    if (results[matches.getResultType()] == null) {
	                        results[matches.getResultType()] = matches;
	                    }
	
	                    copysets = matches.getCopySets();
	
	                    
	                    logger.debug(METHOD, "copyset count = "+copysets.length);
	
	                    for (int j = 0; j < copysets.length; j++) {
	                        // The session fills the new row for the add-copy-set view and may
	                        // return null; only non-null rows are added.
	                        row = table.createRow(copysets[j]);
	
	                        row = mSession.copySetToAddCopySetRow(copysets[j], row, mCp);
	
	                        if (row != null) {
	                            table.addRow(row);
	                        }
	                    }
	                    // numValid is the sum of the server's valid counts over the kept results.
	                    numValid = numValid + matches.getValidCount();
                    }
                }

                table.sort(1, 0 , 1);
            }

            StringBuffer output = new StringBuffer();

            output.append(
                    "<result id=\"matchCopySets\" key=\"" + tableKey + "\" numValid=\"" + numValid + "\" numRows=\""
                            + table.getNumRows() + "\" >").append(NEW_LINE);
            // Counts of info, warning and error results; the element is closed right after with
            // nothing inside.
            output.append(
                    XMLUtils.createOpenTag("summary",
                            new String[] {
                                    "info", "" + successes.size(), "warn", "" + warnings.size(), "error", "" + errors.size() }))
                    .append(NEW_LINE);

            // Priority: any warning wins; info plus error becomes the combined warning IWNE9422W;
            // info alone or error alone is passed on; nothing kept gives IWNE9435E. Example: types
            // 0, 2, 0 fill slots 0 and 2, so IWNE9422W is added.
            if (results[1] != null) {
                logger.debug(METHOD, "setting warning as " + results[1].toString(MessageProvider.getProviderName(results[1])));
                addResult(results[1]);
            } else if (results[0] != null) {
                if (results[2] != null) {
                    CmdResult newResult = new CmdResult("IWNE9422W", new String[] {});
                    logger.debug(METHOD, "setting warning as " + newResult);
                    addResult(newResult);
                } else {
                    logger.debug(METHOD, "setting info as " + results[0]);
                    addResult(results[0]);
                }
            } else if (results[2] != null) {
                logger.debug(METHOD, "setting error as " + results[2].toString(MessageProvider.getProviderName(results[2])));
                addResult(results[2]);
            } else {
                addResult(new CmdResult("IWNE9435E", new String[] {}));
            }
            output.append(XMLUtils.createCloseTag("summary"));
            output.append("</result>");
            setOutput(output.toString());

        } catch (CSMException csme) {
            logger.error(METHOD, "CSM Client error occurred.", csme);
            addException(csme);
        } catch (Exception e) {
            logger.error(METHOD, "An error occurred while matching", e);
            addException(e);
        }
        logger.exit(METHOD);
    }

    /**
     * Returns the id rows for getCopySetMatches, or null after rejecting the input.
     */
    private String[][] getSubsystemsToMatch() {
        logger.entry("getSubsystemsToMatch");
        String[][] subsystemsToMatch = null;
        if (ElementIdUtils.isDeviceId(mSubsystems[0])) {
            if (!ElementIdUtils.isDeviceId(mSubsystems[0]) || !ElementIdUtils.isDeviceId(mSubsystems[1])) {
                addResult(new GUIXMLResult("IWNG3501E", null));
                return null;
            }

            // The first device's subsystems are listed, and each target id is derived from the
            // second device id, one row each, so three subsystems give a 3x2 matrix and three
            // match calls.
            StorageSystem h1Device = CSMSystem.getHWManager().getStorageSystem(mSubsystems[0]);
            String h2Device = mSubsystems[1];

            String[] h1Subsystems = StorageDeviceHandler.getSubsystems(h1Device).getElementIDs();

            if (h1Subsystems == null) {
                // No subsystems found for the device
                logger.error("getSubsystemsToMatch", "Query for devices failed!");
                addResult(new GUIXMLResult("IWNG3501E", null));
                return null;
            } else {
                subsystemsToMatch = new String[h1Subsystems.length][2];

                for (int i = 0; i < h1Subsystems.length; i++) {
                    subsystemsToMatch[i][0] = h1Subsystems[i]; // set host1 subsystem in first pos
                    subsystemsToMatch[i][1] = createTargetId(h2Device, h1Subsystems[i]); // set host2 in second pos
                }
            }
        } else {
            Hashtable<String, String> subsystemMap = new Hashtable<String, String>();
            // The first id sets the mode: volume ids mean a single copy set, otherwise every id
            // must be a subsystem id; one id of the wrong kind rejects the whole request.
            boolean isSingleCopySet = ElementIdUtils.isVolumeId(mSubsystems[0]);
            for (int i = 0; i < mSubsystems.length; i++) {
                // Null entries are skipped but keep their positions, so later ids still map to the
                // role at their own index.
                if (mSubsystems[i] != null) {
                    if ((isSingleCopySet && !ElementIdUtils.isVolumeId(mSubsystems[i]))
                            || (!isSingleCopySet && !ElementIdUtils.isSubsystemId(mSubsystems[i]))) {
                        logger.error("getSubsystemsToMatch", mSubsystems[i] + " is not a subsystem id.");
                        addResult(new GUIXMLResult("IWNG3501E", new String[] {}));
                        return null;
                    }
                    subsystemMap.put(LSS_INDEX_ROLENAMES[i], mSubsystems[i]);
                }
            }

            // The width is the count of non-null ids, and each column is filled from the role at
            // that index. Example: roles {H1,H2} with ids {a,null,c} map H1=a and H3=c; the width
            // is 2, H2 is absent, so null is returned.
            subsystemsToMatch = new String[1][subsystemMap.size()];

            for (int i = 0; i < subsystemsToMatch[0].length; i++) {
                subsystemsToMatch[0][i] = subsystemMap.get(mRoleNames[i]);
                if (subsystemsToMatch[0][i] == null) {
                    // Subsystems are indexed on rolename, if any are null then an incomplete set of subsystems were
                    // sent from the GUI.
                    logger.error("getSubsystemsToMatch",
                            "Not all roles expected were supplied! - did not find " + mRoleNames[i]);
                    return null;
                }
            }
        }
        logger.exit("getSubsystemsToMatch");
        return subsystemsToMatch;
    }

    /**
     * Generates a target subsystem CSM id based on an id from host 1 and a target id for Host 2
     * 
     * @param targetDeviceId - String representing the CSM id of the target device for host 2
     * @param srcSubsystemId - String representing the CSM id of the source subsystem from host 1
     * @return String representing the CSM id of the target subsystem
     */
    private String createTargetId(String targetDeviceId, String srcSubsystemId) {
        // Both ids are split on ':'; the target needs at least three tokens and the source at
        // least four, or indexing throws, and a target without exactly three only logs. Example
        // outside the SVC branch: target A:B:C and source P:Q:R:S give A, C, the LSS constant and
        // S, joined by the EC separator.
        StringBuffer result = new StringBuffer();
        String[] tgtTokens = targetDeviceId.split(":");
        String[] srcTokens = srcSubsystemId.split(":");
        
        if (tgtTokens.length != 3){
        	logger.error("createTargetId", "targetDeviceId ("+targetDeviceId+") is invalid!");
        }

        // In this branch the type from SVCUtils comes first, then the io group constant, target
        // token 2 and source token 3.
        if (SVCUtils.isSVCEntity(targetDeviceId)) {
            result.append(SVCUtils.getSVCTypeFromElementID(targetDeviceId));
            result.append(ECConstants.stringSeparator());
            result.append(SVCECConstants.ioGroupConstant());
            result.append(ECConstants.stringSeparator());
            result.append(tgtTokens[2]);
            result.append(ECConstants.stringSeparator());
            result.append(srcTokens[3]);
        } else {
            result.append(tgtTokens[0]);
            result.append(ECConstants.stringSeparator());
            result.append(tgtTokens[2]);
            result.append(ECConstants.stringSeparator());
            result.append(ESSECConstants.lssConstant());
            result.append(ECConstants.stringSeparator());
            result.append(srcTokens[3]);
        }
        logger.debug("createTargetId", "srcSubsystemId = "+srcSubsystemId
        		+", targetDeviceId = "+targetDeviceId+", result = "+result.toString());
        return result.toString();
    }
}
