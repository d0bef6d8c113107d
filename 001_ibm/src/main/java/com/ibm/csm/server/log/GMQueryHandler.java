package com.ibm.csm.server.log;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.log.LogEvent;

import java.util.Date;

/**
 * Log file handler class for the GM query log.
 *
 */
public class GMQueryHandler extends BaseFileHandler {
    /**
     * Default constructor.
     *
     * Sets up the log file name, location, rollover characteristics and
     * formatter. Initializes the file handler.
     */
    public GMQueryHandler() {
        fileName = CSMConfiguration.get("log.gmquery.file", "gmQuery.log");
        fileDir = CSMConfiguration.get("log.gmquery.fileDir", DEFAULT_CSM_SERVER_LOGGING_DIR);
        maxFiles = CSMConfiguration.get("log.gmquery.maxFiles", 5);
        maxFileSize = CSMConfiguration.get("log.gmquery.maxFileSize", 1024);
        // Replaces the DefaultFormat set by the base constructor. It must come before setup(),
        // which copies the formatter into the file handler.
        this.formatter = new GMQueryFormatter();
        setup();
    }

    private static class GMQueryFormatter extends DefaultFormat {
        private static final long serialVersionUID = 1L;

        @Override
        public String format( LogEvent event ) {
            // Writes only the timestamp and the message, dropping the thread, component, level,
            // class and method columns.
            String sep = getSeparator();
            StringBuffer bfr = new StringBuffer( 256 );
            event.getTimeStamp();
            Date date = new Date( event.getTimeStamp() );
            bfr.append( dateFormat.format( date ) );
            bfr.append( sep );
            String message = getMessage( event );
            bfr.append( message );
            return bfr.toString();
        }
    }
}
