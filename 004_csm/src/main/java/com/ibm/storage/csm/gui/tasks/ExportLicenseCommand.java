package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.results.RMCmdResult;

import java.io.File;

/**
 * This command is used to export license files.
 *  
 */
public class ExportLicenseCommand extends Command {
    /**
     * Exports license files and replaces insert 0, the server-side path, with a link under this
     * directory.
     */
    private static final String EXPORT_DIR = "exportdir";    
    
    @Override
    public void doWork() {
        logger.entry("doWork");
        try {
            RMCmdResult rmResult = getClient().getSessionMgr().exportLicenseFiles();
            if( rmResult != null )
            {
                if( rmResult.isSuccessful() )
                {
                	String inserts[] = rmResult.getInserts();
                	
                	// Insert 0 has the file path
                	String filePath = inserts[0];                	                	
                
                	// need to process the filePath and create a html link we can use
        
                	// split the path by the file separator to get the file name
                	String fileSeparator = File.separator;
                	// String.split takes a regex, so a backslash separator must be escaped before
                	// splitting.
                	if(fileSeparator.equals("\\")) {
                		fileSeparator = "\\\\";
                	}
                	String[] tokens = filePath.split(fileSeparator);
                	if (tokens.length > 0) {
	                	String fileName = tokens[tokens.length - 1];
	                	        	
	                	// the link is relative to the export directory
	                	String path = EXPORT_DIR;
	                		                	       	
	                	// update result output
	                	String link = "<a href=\"" + path + "/" + fileName + "\">" + filePath + "</a>";
	                	// The link text shows the full server path while the href is relative to
	                	// the export directory.
	                	inserts[0] = link;
	                	rmResult.setInserts(inserts);
                	}
                }                
                // An unsuccessful result is added unchanged; a null result adds nothing.
                addResult(rmResult);
            }
        } catch( Exception e ) {
            logger.error("doWork", "Failed to make log package.", e);
            addException(e);
        }
        logger.exit("doWork");
    }    
 
}
