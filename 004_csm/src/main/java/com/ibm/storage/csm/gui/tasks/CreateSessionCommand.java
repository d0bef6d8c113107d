/*
 * Creates a session on the server from the name and short name. If creation returns result type 0,
 * it sets a location for each site entry and then refreshes the cached details for that session.
 * Every server result is added to the command, and an exception of any kind is logged and
 * recorded.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.storage.csm.gui.messages.MessageProvider;

/**
 * Create a session using the provided data.  
 */
public class CreateSessionCommand extends Command {
    private String name = "";
    private String shortname = "";
    /**
     * Entries take the form "siteName:location".
     */
    private String[] sites;
    
    
    public CreateSessionCommand(String name, String shortname, String[] sites)
    {
        this.name = name;
        this.shortname = shortname;
        this.sites = sites; 
    }
    
    @Override
    public void doWork()
    {
        logger.entry("doWork#"+taskId, new Object[]{name, shortname});

        try {
            // do the actual work
            RMCmdResult result = getClient().getSessionMgr().createSession(name, shortname, "");
            
            logger.info("CreateSessionCmd - doWork#"+taskId, 
                    MessageProvider.getMessage(result.getMsgKey(), result.getInserts()));
            addResult(result);
            if (result.getResultType() == 0) {
            	
                for (int i=0; i < sites.length; i++) {
                    // For example, "H1:B" splits into two values and is used. "a:b:c" splits into
                    // three and is skipped, so a location containing a colon is never applied.
                    String[] values = sites[i].split(":");
                    if (values.length == 2) {
                        String siteName = values[0];
                        String location = values[1];
                        // A location of "Site " followed by digits, such as "Site 2", clears the
                        // site's locations by passing null. Because \d* also matches zero digits,
                        // "Site " does the same. Any other text becomes the single location.
                        if (location.matches("^Site \\d*$")) {
                            result = getClient().getSessionMgr().setLocationsForSite(name, siteName, null);
                        } else {
                            result = getClient().getSessionMgr().setLocationsForSite(name, siteName, new String[] {location});
                        }
                        
                        // Each site's result is added on its own, so one failing result does not
                        // stop the later sites.
                        addResult(result);
                    }
                }
                
                // refresh details
                csmSystem.sessHandler.updateSessionDetails(name);
            }
        } catch (CSMException csme) {
            logger.error("doWork#"+taskId, "Error occurred while attempting to create Session", csme);
            addException(csme);
        } catch (Exception e) {
            logger.error("doWork#"+taskId, "Error occurred while attempting to create Session", e);
            addException(e);
        }
        
        logger.exit("doWork#"+taskId);
    }
}
