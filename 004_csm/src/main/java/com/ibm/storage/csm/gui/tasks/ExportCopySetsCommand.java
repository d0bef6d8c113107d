/*
 * Writes a session's copy sets as CSV into an "exportdir" folder under a given base directory and
 * reports the relative path as command output. doWork builds a timestamped file name, creates the
 * folder when missing, opens the file and hands the stream, the newline characters and the user's
 * locale to CSVCopySetExporter. A lock shared by every instance serializes these exports. Each
 * failure is turned into a result carrying the session name instead of an exception.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.csv.CSVCopySetExporter;
import com.ibm.csm.common.results.CmdResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ExportCopySetsCommand extends Command 
{
	
    private static final Object lock = new Object();
	private static final String FILE_SEPARATOR = System.getProperty("file.separator", "/");
	
	private static final String DIR = "exportdir";
	
	private String sessionName;
	private String baseDir;
	private String newlineChars;
	
	public ExportCopySetsCommand(String sessionName, String baseDir, String newlineChars)
	{		
		this.sessionName = sessionName;
		this.baseDir = baseDir;
		this.newlineChars = newlineChars;
	}
	
	private String buildFileName()
	{
		Calendar calendar = new GregorianCalendar();
		
		String format = "yyyy-MM-dd-hh-mm-ss";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		String timeStamp = sdf.format(calendar.getTime());
			
		
		String partialSessionName = this.sessionName;
		// Names longer than 40 characters keep their first and last 20 with "..." between, giving
		// 43 characters. The timestamp follows with no separator, as in "S1" plus timestamp plus
		// ".csv".
		if (this.sessionName.length() > 40)
		{	
			partialSessionName = this.sessionName.substring(0, 20) + "..." + 
			this.sessionName.substring(this.sessionName.length() - 20);
		}
	
				
		return partialSessionName + timeStamp + ".csv";
	}
	
	private String buildPath()
	{
		return this.baseDir + FILE_SEPARATOR + DIR;
	}
	
	public void doWork() 
	{
	    logger.entry("doWork");
	    synchronized(lock)
	    {
            logger.info("doWork", "Obtained Lock");
	            
	    	try 
	    	{
	    		String fileName = buildFileName();
	    		String fullName = buildPath() + FILE_SEPARATOR + fileName;
	    		logger.info("doWork", "full name: " + fullName);
	    		
	    		// before we open the file for writing, make sure the dir exists
	    		File filePath = new File(buildPath());
		    	if (!filePath.exists()) {
		    		logger.info("doWork", "creating directory");
		    		filePath.mkdirs();
		    	}
	    		
	    		OutputStream outputStream = new FileOutputStream(fullName);
	    		
	    	    if( getUser().getLocale() != null )
	    	    {
	    	        logger.info("doWork", "Locale.getDisplayName = "+getUser().getLocale().getDisplayName());
	    	    }
	    	    
	    	    CmdResult cmdResult = CSVCopySetExporter.exportCSVToStream(this.getClient(), this.sessionName, outputStream, newlineChars, getUser().getLocale());
	    		// Uses "/" because this is a relative link path, unlike the platform separator
	    		// used for the file on disk.
	    		setOutput("exportdir/" + fileName);    		
	    		addResult(cmdResult);
	    	} catch (CSMException e) {
	    		logger.error("doWork", "CSMException occurred", e);
	    		addResult(new CmdResult("IWNG6020E", new String[] { this.sessionName }));
	    	} catch (IOException e) {
	    		logger.error("doWork", "IOException occurred", e);
	    		// A FileNotFoundException from opening the stream is an IOException and ends up
	    		// here.
	    		addResult(new CmdResult("IWNG6021E", new String[] { this.sessionName }));
	    	} catch (Throwable t) {
	    		logger.error("doWork", "Exception occurred", t);
	    		// Throwable also catches errors, not only runtime exceptions.
	    		addResult(new CmdResult("IWNG9998E", new String[] { this.sessionName }));
	    	} 
	    }
    	logger.exit("doWork");    	
	}
}
