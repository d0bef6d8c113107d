package com.ibm.csm.server.db;

import com.ibm.csm.server.ha.db.SqlStatement;
import com.ibm.csm.server.log.RMLog;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public final class DBCmdFileParser {
	
	private static final String CMDFILE_COMMENT = "--";
	
	/**
	 * Parses the cmd file and returns an array of sql statements that can be
	 * executed via a Statement. These sql statements do not have any parameters.
	 * 
	 * @param fr - cmd file reader
	 * @return the parsed sql statements, or null if the reader is null or cannot be read
	 */
    public final static SqlStatement[] parseCmdFile(FileReader fr) {

    	String line = null;
    	int index = -1;
    	StringBuffer text = new StringBuffer(512);
    	
    	RMLog.log.entry("DBCmdFileParser", "parseCmdFile");
    	
    	// A null reader returns null before anything is logged as read.
    	if (fr == null)
    		return null;

    	LineNumberReader lnr = new LineNumberReader(fr);

    	try {
    		// Read the entire file and get rid of comments
    		while ((line = lnr.readLine()) != null) {

    			line = line.trim();

    			if (line.length() == 0) 
    				continue;
    			if (line.startsWith(CMDFILE_COMMENT))
    				continue;

    			// "--" anywhere cuts off the rest of the line, including inside a quoted literal.
    			index = line.indexOf(CMDFILE_COMMENT);

    			if (index != -1) 
    				line = new String(line.substring(0, index));

    			// Lines are joined with a space so a statement can span several lines.
    			text.append(line).append(" ");
    		}

    		// The text is split at every ';', including any inside quotes. Empty pieces are
    		// dropped, and a final statement without ';' is still returned.
    		StringTokenizer st = new StringTokenizer(text.toString().trim(), ";");
    		List sqlList = new ArrayList(st.countTokens());
    		String sqlStr = null;

    		while (st.hasMoreTokens()) {
    			sqlStr = st.nextToken().trim();

    			if (sqlStr.length() > 0) 
    				sqlList.add(new SqlStatement(sqlStr, null));
    		}

    		SqlStatement[] sql = (SqlStatement[])sqlList.toArray(new SqlStatement[sqlList.size()]);
    		RMLog.log.exit("DBCmdFileParser", "parseCmdFile", sql);
    		return sql;
    	} catch (IOException e) {
    		RMLog.log.exception("DBCmdFileParser", "parseCmdFile", e);
    		return null;
    	}
    }
}
