package com.ibm.csm.server.session.driver.paths;

import com.ibm.csm.common.csv.CSVReader;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.FileDataCmdResult;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.util.FileResouceLocator;
import com.ibm.csm.util.SystemUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Provides "port pairing" info for use with path management.
 * 
 *
 */
public class PortPairingReader {
    /** 
     * Name of the file from which port pair info is read 
     */
    private static final String FILE_NAME = "portpairings.csv";

    /**
     * Amount of time between checks
     */   
    protected static  long REFRESH_INTERVAL  = 60000; //1 min

    private static PortPairingReader theReader = null;
    
    /**
     * This is the only way to obtain the reader.
     * 
     * @return the reader
     */
    public static synchronized PortPairingReader getPortPairingReader(){
        // Lazy singleton. The class monitor makes sure only one instance is ever created.
        if (theReader == null) {
        	theReader = new PortPairingReader();
        }
        return theReader;
    }
    
    // Synchronize access to port pair table
    private ReentrantReadWriteLock portPairTableLock = new ReentrantReadWriteLock();

    /*
     * Variable access should always be done when table lock is held
     */
    private PortPairTable table = new PortPairTable();
    
    private long lastTimeRead = 0;
    
    /**
     * Get the list of port pairs associated with the box and session. 
     * Return value is an empty list when there is no pairing defined.
     * 
     * The file is checked for updates before using the pairing info
     * when the refresh interval has elapsed.
     * 
     * @param sourceBox
     * @param targetBox
     * @param sourceLSS
     * @param targetLSS
     * @param sessionName
     *     
     * @return ArrayList<PortPair> -- returns a list of port pairings for the session 
     */
    public ArrayList<PortPair> getPortPairs(String sourceBox, String targetBox, 
                                            int sourceLSS, int targetLSS, String sessionName) {
        // Refresh information if time is up
        refresh();
        
        try {
            portPairTableLock.readLock().lock();

            // Return port information, empty list if nothing
            ArrayList<PortPair> pairs = table.getPorts(sourceBox, targetBox, 
                                                       sourceLSS, targetLSS, sessionName);            
            
            return pairs;
        } finally {
            portPairTableLock.readLock().unlock();            
        }        
    }

    /**
     * This retrieves the port pairing CSV file.
     * 
     * @return FileDataCmdResult - with data, empty data if there is no file, 
     *         or an error message key if the file cannot be read.
     */
    public FileDataCmdResult getFileData() {
        final String METHOD = "getFileData";
        
        File file = getTheCSVFile();
        
        
        FileDataCmdResult result = new FileDataCmdResult("IWNR5300I");

        try {
            if (file.exists()) {
                byte[] data = Files.readAllBytes(file.toPath());
                result.setData(data);
            } else {
                // A missing file is not an error. It returns empty data with the success key,
                // matching loadFile treating no file as an empty table.
                result.setData("".getBytes()); // set an empty string if no data
            }
            // Same charset that setFileData uses to write the file.
            result.setEncoding(SystemUtils.getPlatformCharset().name());
            result.setFilename(file.getName());
        } catch (IOException e) {
            Log.exception(this, METHOD, e);
            result.setMsgKey("IWNR5301E");
        }
        return result;
    }

    /**
     * This sets the port pairing data for the entire file .
     * 
     * @param text the file contents 
     * @return CmdResult 
     */
    public synchronized CmdResult setFileData(String text) {
        final String METHOD = "setFileData";
        
        // Parse the file to determine if there are errors
        ByteArrayInputStream bais = new ByteArrayInputStream(text.getBytes());
        PortPairTable parsed = null;
        try {
            parsed = readCSVtoTable(bais);
        } catch (IOException e) {
            Log.exception(this, METHOD, e);
            return new CmdResult("IWNR5304E", new String[0]);
        }
        
        // Parse errors are logged; the data is still written
        CmdResult result = parsed.getResults();
        if (result.isError()) {
            Log.trace(this, METHOD, "Error was encountered parsing provided file data");
        }
        
        // Write to the file and update in-memory values
        portPairTableLock.writeLock().lock();
        File csvFile = getTheCSVFile();
        
        try {
            Files.write(csvFile.toPath(), text.getBytes(SystemUtils.getPlatformCharset()));
            // Make sure memory is updated by forcing a re-read
            lastTimeRead = 0;
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
            return new CmdResult("IWNR5304E", new String[0]);
        } finally {
            portPairTableLock.writeLock().unlock();
        }
        
        // Reread the file 
        if (!loadFile()) {
            return new CmdResult("IWNR5304E", new String[0]);
        }
        
        return result;
    }
        
    /**
     * Refresh the port pair info in memory if the refresh period has expired
     */
    private void refresh() {
        // Only the timer is checked here; loadFile repeats the check under its own lock, so
        // concurrent callers that both see the interval elapsed reload only once.
        if (timeIsUp()) {
            loadFile();
        }
    }
    
    /**
     * Check if the REFRESH_INTERVAL has elapsed since the last 
     * in-memory read of the CSV file. 
     * 
     * @returns boolean -- true if the interval has elapsed
     */
    private boolean timeIsUp() {
        return System.currentTimeMillis() - lastTimeRead > REFRESH_INTERVAL;
    }
    
    /**
     * Return the file object -- could be package level private
     * 
     * @return File -- the CSV file 
     */
    protected File getTheCSVFile() {
        return FileResouceLocator.findPropFile(FILE_NAME);
    }
 
    /**
     * This routine tries to load the CSV file if it's time to refresh.
     * 
     * @return true of file is successfully read and don't have to retry
     */
    private synchronized  boolean loadFile() {
        if (!timeIsUp()) { //be atomic
            return true;
        }
        boolean success = true;
        InputStream is = null;
        try {
            portPairTableLock.writeLock().lock();
            File f = getTheCSVFile();

            // must reload the entire table
            table.clear();
            
            // If there is no file, act like there is an empty file.
            if (!f.exists()) {
                Log.trace(this, "loadFile", "There is no port pair file. " + f.getAbsolutePath());
                // lastTimeRead is not updated on this path or on an IOException, so every later
                // call tries the load again instead of waiting an interval.
                return false;
            } else {
                is = new FileInputStream(f);
                PortPairTable t = readCSVtoTable(is);
                table = t;
            } 
            
            lastTimeRead = System.currentTimeMillis();
            
        } catch (IOException ioe) {
            Log.exception(this, "loadFile", ioe);
            success = false;
        } finally {
            portPairTableLock.writeLock().unlock();
                        
            // Close the stream
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.exception(this, "loadFile", e);
                }
            }
        }
                
        return success;
    }

    /**
     * Read the CSV data into a hash map. Valid entries are placed into 
     * a hash map for later use. The hash map is keyed by each session in 
     * source-target pair.
     * 
     * @param is
     * @return PortPairTable -- new table of values
     * 
     * @throws IOException
     */
    private PortPairTable readCSVtoTable(InputStream is) throws IOException {
        PortPairTable newTable = new PortPairTable();
        CSVReader reader = new CSVReader(is);
        String[] row = reader.readRow();
        while (row != null) {
            // The line number comes from the reader after the row was read and is passed as the
            // only message argument.
            int line = reader.getCurrentLineNumber();
            try {
                if (row[0].startsWith("$")) {
                    // will not process commented out rows...but will give a warning
                	newTable.addCmdResult(new CmdResult(
                			"IWNR5306W", new String[]{Integer.toString(line)}));
                	// The warning key is set only while the table is still successful, so an
                	// earlier error key is never downgraded to a warning.
                	if(newTable.getResults().isSuccessful()) {
                		newTable.setResultKey("IWNR5305W");
                	}
                } else {
                    PortPairsMapping mapping = new PortPairsMapping(row);
                    Log.trace(this, "loadFile", mapping.toString());
                    
                    // add the port pairs to hashmap keyed on box names and if specified session name or lss number
                    newTable.putPorts(mapping);
                }
            } catch (IllegalArgumentException iae) {
                Log.trace(this, "loadFile", iae.toString());
                // Add command line ID to the error message keys array
                newTable.addCmdResult(new CmdResult(
                		"IWNR5307E", new String[]{Integer.toString(line)}));
                
                // An error key replaces a success or warning key, and later warnings cannot
                // overwrite it.
                if(newTable.getResults().isSuccessful() || newTable.getResults().isWarning()) {
                	newTable.setResultKey("IWNR5303E");
                }               
            }
            row = reader.readRow();
        }
        return newTable;
    }
}
