/*
 * Fetches all pathing information between srclssid and tgtlssid for the current user from
 * PathHandler and stores its XML as the query output.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.storage.csm.gui.hw.PathHandler;
import com.ibm.storage.csm.gui.results.GUIXMLResult;

public class GetAllPathingInfoQuery extends Query
{

    private String srclssid;
    private String tgtlssid;
    
    public GetAllPathingInfoQuery(String srclssid, String tgtlssid)
    {
        this.srclssid = srclssid;
        this.tgtlssid = tgtlssid;
    }
    
    @Override
    public void doWork()
    {
        final String METHOD_NAME = "doWork()";
        logger.entry(METHOD_NAME, "srclssid = " + srclssid + ", tgtlssid = " + tgtlssid);
        
        try
        {
            GUIXMLResult result = PathHandler.getAllPathingInfo(getUser(), srclssid, tgtlssid);
            setOutput(result.getXMLData());
        }
        catch (Exception e)
        {
            // A failure is only logged, so the output stays unset and no exception is recorded.
            logger.error(METHOD_NAME, "Unexpected Exception Occurred", e);
        }
        
        logger.exit(METHOD_NAME);

    }

    @Override
    public void shutDown()
    {
    
    }

}
