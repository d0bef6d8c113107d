package com.ibm.storage.csm.system;

import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Daemon thread that, about once an hour, deletes old export files from baseDir/exportdir. Only
 * timestamped .csv files and .zip files are removed.
 */
public class ExportDeleter extends Thread
{
	/** String used to construct the file path */
	private static final String FILE_SEPARATOR = 
				System.getProperty("file.separator", "/");
	
	/** Amount of time the ExportDeleter sleeps before running again. */
	private static final long SLEEP_TIME    = 1 /* hour */ *
											  60 /* minutes in an hour */ *
											  60 /* seconds in a minute */ * 
											  1000; /* milliseconds in a second */
	
	/** The location where export files are stored */
	private static final String DIR = "exportdir";
	
	/** The location of the csmgui */
	private String baseDir = null;
	
	private Logger logger = LoggerFactory.getLogger("ServletLogger",
			ExportDeleter.class);

	/**
	 * True if this thread is running
	 */
	private volatile boolean isRunning = true;

	/**
	 * Constructor for ExportDeleter
	 * @param dir - The location of the csmgui directory
	 */
	public ExportDeleter(String dir)
	{		
		// As a daemon, this thread never keeps the JVM alive on shutdown.
		setDaemon(true);
		baseDir = dir;	
	}
	
	/**
	 * Builds the filepath used by ExportDeleter
	 */
	private String buildPath()
	{
		return (baseDir + ExportDeleter.FILE_SEPARATOR + ExportDeleter.DIR); 
	}

	/**
	 * Method that run by ExportDeleter and decides which files to delete
	 */
	public void run()
	{
		logger.entry("run()");

		while(isRunning)
		{
			try
			{

				//synchronizing and waiting so the thread sleeps
				synchronized(this)
				{
					try
					{
						// Waits rather than sleeps so that the notifyAll in stopThread can wake it
						// early. The first sweep runs only after the first full hour.
						wait(SLEEP_TIME);
					}
					catch(InterruptedException e)
					{
						// An interrupt ends the loop and the thread for good.
						break;
					}
				}

				//exiting the run method in case it fell out of the wait state.
				if(!isRunning)
					break;

				logger.info("run()", "ExportDeleter is running()");

				File filePath = new File(buildPath());

				//checking to make sure the folder exists
				if(filePath.exists() && filePath.isDirectory())
				{
					File [] files = filePath.listFiles();

					for(int i = 0; i < files.length; i++)
					{
						//Calculating what the cutoff date is for files
						//to be deleted
						Calendar calendar = GregorianCalendar.getInstance();
						// The cutoff is one calendar day before now and is recomputed for each
						// file. A sweep at 10:00 deletes files last modified before 10:00 the
						// previous day.
						calendar.add(java.util.Calendar.DATE, -1);
						long deleteTime = calendar.getTime().getTime();

						//This checks to make sure the file matches the pattern
						// and that the time is less than the cutoff date
						if(files[i].isFile() && 
								//deals with timestamped .csv files
								((files[i].getName().matches(".*[0-9]{4,4}-[0-9]{2,2}-[0-9]{2,2}-[0-9]{2,2}-[0-9]{2,2}-[0-9]{2,2}[.]csv") ||
								//deals with .zip files in general
								(files[i].getName().endsWith(".zip"))) &&
								//checks that the file is older than the cutoff
								(files[i].lastModified() < deleteTime)))
						{
							// Reached only for regular files older than the cutoff whose name ends
							// in yyyy-MM-dd-HH-mm-ss.csv or in .zip.
							logger.info("run()", "Deleting file with name: " +
									files[i].getName());
							files[i].delete();		
						}
						else if(files[i].isFile() && files[i].lastModified() < deleteTime) // this is just a debugging
																						  //to tell if the file isn't deleted
							logger.info("run()","File didn't match: " + files[i].getName());
					}					
				}
				else
				{
					logger.info("run()", "Folder doesn't exist");
				}
			}
			catch(Exception e)
			{
				// Any failure in a sweep is logged and the loop carries on to the next hour.
				logger.error("ExportDeleter", "run()", e);
			}
		}

		logger.exit("run()");		
	}

	public void stopThread()
	{
		// The flag is set before notifyAll, so the woken thread sees it at the isRunning check and
		// exits without sweeping.
		isRunning = false;
		synchronized (this)
		{
			notifyAll();
		}
	}
}
