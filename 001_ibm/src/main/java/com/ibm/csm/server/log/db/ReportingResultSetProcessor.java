/*
 * Base class for report exporters: subclasses supply the header, the mapping of each result row,
 * the file naming, the type and the limits. The shared helpers build a timestamped CSV name and
 * resolve it under the configured export folder, creating that folder when it is absent.
 */
package com.ibm.csm.server.log.db;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public abstract class ReportingResultSetProcessor {
	
    /**
     * Default export directory.
     */
    public static final String DEFAULT_EXPORT_PATH = "exportdir";

	public abstract List<String> getHeader();
	
	public abstract int getExportMaxDays();
	
	public abstract Map<String, Object> buildHistoryMap(ResultSet rs) throws SQLException;
	
	public abstract File buildOutputFileName(String sessionName, String sequenceName) throws IOException;
	
	public abstract String getOutputFileName(String sessionName, String sequenceName);
	
	public abstract String getType();

	public abstract int getQueryTimeColumn();

	public abstract int estimatedLineSize(String sessionName);

	protected File buildOutputFileName(String sessionName, String sequenceName, String dataExportedType) throws IOException {
		final String METHOD = "buildOutputFileName";		
		// DEFAULT_EXPORT_PATH is passed as the default for the db.export.path setting.
		String exportPath = CSMConfiguration.get("db.export.path", DEFAULT_EXPORT_PATH);
		String filename = getOutputFileName(sessionName, sequenceName, dataExportedType);
		File folder = new File(exportPath);
		// Canonicalizing resolves relative paths and ".." segments, so the traced folder and the
		// returned file carry an absolute location.
		folder = new File(folder.getCanonicalPath());
		File absPath = new File(folder, filename);
		
		if (!folder.exists()) {
		    Log.trace(this, METHOD, "Going to create folders " + folder.getCanonicalPath());
		    boolean result = folder.mkdirs();
		    Log.trace(this, METHOD, "was mkdirs successful? " + result);
		    // The mkdirs result is only traced; existence is checked again, so a folder made by
		    // someone else in the meantime still counts as success.
		    if (!folder.exists()) {
		        throw new IOException("The folder could not be created: " + absPath);
		    }
		}

		return absPath;
	}
	
	protected String getOutputFileName(String sessionName, String sequenceName, String dataExportedType) {
	    // The pattern has one-second resolution, so two names for the same session, sequence and
	    // type differ only when made in different seconds.
	    SimpleDateFormat formatter= new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	    String currTime = formatter.format(Calendar.getInstance().getTime());
		
	    String sessionShortName = sessionName.trim();
	    
	    // The length test uses the untrimmed name; for example, a 50-character name becomes its
	    // first 20 characters, "...", then its last 20, 43 in all, while names of 40 or fewer are
	    // only trimmed.
	    if (sessionName.length() > 40) {
	    	sessionShortName = sessionName.substring(0, 20) + "..." + sessionName.substring(sessionName.length()-20);
	    }

	    // Parts are joined with no separator, e.g. "S1" + "seqA" + type + time + ".csv".
	    String filename = sessionShortName  + sequenceName.trim() + dataExportedType +  currTime + ".csv";
	    
	    return filename;
	}
}
