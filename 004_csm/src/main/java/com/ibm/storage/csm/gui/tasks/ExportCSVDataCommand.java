/*
 * Exports session history to a CSV file on the server, using out-of-sync history when the
 * request's dataType is "oos" and RPO history otherwise. Session, sequence and date range come
 * from the request parameters. On success it rewrites insert 1 of the result into an HTML link
 * under the export directory and sets the command output to the same relative path.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.results.CSVExportCmdResult;
import com.ibm.storage.csm.gui.servlet.AbstractRequestHandler;

import java.io.File;
import java.util.Map;

public class ExportCSVDataCommand extends Command {

    private final Map<String, String[]> parms;

    private static final String DIR = "exportdir";

    public ExportCSVDataCommand(Map<String, String[]> parms) {
        this.parms = parms;
    }

    @Override
    public void doWork() {
        final String METHOD = "doWork";
        logger.entry(METHOD);
        String session = getArg("session");
        String sequence = getArg("seq");
        String type = getArg("dataType");
        String startDate = getArg("start");
        String endDate = getArg("end");
        CSVExportCmdResult result = null;
        try {
            if( "oos".equals(type) )
            {
                result = getClient().getSessionMgr().exportLSSOOSHistory(session, sequence, startDate, endDate);
            }
            else
            {
                result = getClient().getSessionMgr().exportRPOHistory(session, sequence, startDate, endDate);
            }

            // A null result adds nothing, so the command then carries neither a result nor an
            // exception.
            if( result != null )
            {
                if( result.isSuccessful() )
                {
                	String inserts[] = result.getInserts();
                	
                	// The result carries the exported file path
                	String filePath = result.getFileName();                	                	
                
                	// need to process the filePath and create a html link we can use
        
                	// split the path by the file separator to get the file name
                	String fileSeparator = File.separator;
                	// String.split takes a regular expression, so a lone Windows backslash has to
                	// be doubled in the pattern to match literally.
                	if(fileSeparator.equals("\\")) {
                		fileSeparator = "\\\\";
                	}
                	String[] tokens = filePath.split(fileSeparator);
                	// The last token is the bare file name: "C:\exp\h.csv" yields "h.csv" and the
                	// link "exportdir/h.csv". A path made only of separators splits to no tokens
                	// and leaves the result unchanged.
                	if (tokens.length > 0) {
	                	String fileName = tokens[tokens.length - 1];
	                	        	
	                	// the link is relative to the export directory
	                	String path = DIR;
	                		                	       	
	                	// update result output
	                	String link = "<a href=\"" + path + "/" + fileName + "\">" + filePath + "</a>";
	                	inserts[1] = link;
	                	
	                	String relPath = DIR + '/' + fileName;
	                    setOutput(relPath);
	                	
	                	result.setInserts(inserts);
                	}
                }
                
                addResult(result);
            }
        }
        catch( Exception e )
        {
            logger.error("doWork", "Failed to make log package.", e);
            addException(e);
        }

        logger.exit(METHOD);
    }

    /**
     * Looks up one request parameter in the map given to the constructor, through
     * AbstractRequestHandler.getArg.
     */
    private String getArg(String arg) {
        return AbstractRequestHandler.getArg(parms, arg);
    }
}
