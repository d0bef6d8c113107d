/*
 * Sets or clears protection on a list of volumes and reports progress and a summary as XML output.
 * The server call gets this object as its CommandStatusListener, so commandStatusEvent replaces
 * the output with the latest progress while the call runs. When per-volume results come back,
 * doWork clears cached element queries for those volumes. It then writes the final output: full
 * progress, a count summary, and the messages of each error and warning.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ECResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.CacheManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class ProtectVolumesCommand extends Command implements CommandStatusListener {

    /**
     * Progress element of completed and total work units, used for both live and final progress.
     */
    private MessageFormat format = new MessageFormat("<progress done=\"{0}\" total=\"{1}\"></progress>");

    private String[] volumeList = null;
    /**
     * Passed to setElementProtection together with volumeList.
     */
    private boolean[] protectFlags = null;

    private static final String NEW_LINE = System.getProperty("line.separator");

    public ProtectVolumesCommand(String[] volumes, boolean[] flags) {
        volumeList = volumes;
        protectFlags = flags;
    }

    /**
     * Confirm protection/unprotection for the volume or volumes
     */
    @Override
    public void doWork() {

        InternalClient client = getClient();

        // An empty list makes no server call; it adds warning IWNG3502W and sets no output.
        if (volumeList.length == 0) {
            CmdResult result = new CmdResult();
            result.setMsgKey("IWNG3502W");
            addResult(result);
            return;
        }

        try {
            ElementCatalogResult ecResult = client.getECMgr().setElementProtection(volumeList, protectFlags, this);
            // Cache expiry and the summary output run when the result holds per-volume results.
            // A result without them is added as is.
            if(ecResult.getECresults()!=null){
	            //Expire any cachedElement results so next query recognizes the protection changes
	            expireCachedData();
	            addResult(ecResult);
	            
	            StringBuffer output = new StringBuffer();
	            // Final progress always shows completion; for example, 5 volumes give done="5"
	            // total="5".
	            output.append(this.format.format(new String[] { volumeList.length + "", volumeList.length + "" }));
	
	            ArrayList<CmdResult> successes = new ArrayList<CmdResult>();
	            ArrayList<CmdResult> warnings = new ArrayList<CmdResult>();
	            ArrayList<CmdResult> errors = new ArrayList<CmdResult>();
	            ECResult[] eCresults = ecResult.getECresults();
	            for (int i = 0; eCresults != null && i < eCresults.length; i++) {
	                // Types 0, 1 and 2 are counted as info, warning and error; any other type
	                // stays out of the summary.
	                switch (eCresults[i].getResultType()) {
	                case 0: {
	                    successes.add(eCresults[i]);
	                    break;
	                }
	                case 1: {
	                    warnings.add(eCresults[i]);
	                    break;
	                }
	                case 2: {
	                    errors.add(eCresults[i]);
	                    break;
	                }
	                }
	            }
	
	            output.append(NEW_LINE);
	            output.append(XMLUtils.createOpenTag("summary",
	                    new String[] { "info", "" + successes.size(), "warn", "" + warnings.size(), "error", "" + errors.size() })).append(
	                    NEW_LINE);
	
	            // report on any errors and warnings
	            for (Iterator<CmdResult> it = errors.iterator(); it.hasNext();) {
	                // Errors are listed before warnings, each as an XML message in the user's
	                // locale; info results appear only in the count.
	                output.append(MessageProvider.getMessageAsXML(it.next(), getUser().getLocale())).append(NEW_LINE);
	            }
	            for (Iterator<CmdResult> it = warnings.iterator(); it.hasNext();) {
	                output.append(MessageProvider.getMessageAsXML(it.next(), getUser().getLocale())).append(NEW_LINE);
	            }
	
	            // End of list.
	            output.append(XMLUtils.createCloseTag("summary"));
	
	            // This overwrites whatever progress output commandStatusEvent left.
	            setOutput(output.toString());
            }else{
            	// Without per-volume results the result is added alone, the cache stays as it is,
            	// and the output keeps the last reported progress.
            	addResult(ecResult);
            }
            
        } catch (CSMException e) {
            logger.error("doWork", "An error occurred while matching", e);
            addException(e);
        }
    }

    /**
     * Runs during setElementProtection; each event overwrites the output, so only the latest
     * progress shows, e.g. 3 of 10 gives done="3" total="10".
     */
    public void commandStatusEvent(CommandStatusEvent event) {
        setOutput(this.format.format(new String[] { event.getCompletedWorkUnits() + "", event.getTotalWorkUnits() + "" }));
        logger.debug("commandStatusEvent", getOutput());
    }

    /**
     * For each volume, removes the cached query of its parent subsystem, keyed QUERYELEM:PARENT:
     * plus the subsystem id, and an entry keyed by the volume id wrapped in .*( and ).*; volumes
     * that share a subsystem repeat the first removal.
     */
    private void expireCachedData() {
        for (int i = 0; i < volumeList.length; i++) {
            String parentID = ElementIdUtils.getSubsystemIdFromVolumeId(volumeList[i]);
            CacheManager.remove("QUERYELEM:PARENT:" + parentID);
            CacheManager.remove(".*(" + volumeList[i] + ").*");
        }
    }
}
