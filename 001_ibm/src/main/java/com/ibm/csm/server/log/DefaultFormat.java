/*
 * Turns log events into single text lines whose fields are joined by the formatter's separator.
 * Also supplies a header block giving the build, version and host. Message text comes from
 * BaseFormatter's getMessage, and the entry type column is derived from that text.
 */
package com.ibm.csm.server.log;

import com.ibm.log.LogEvent;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Default formatter class for log line formatting.
 *
 */
public class DefaultFormat extends BaseFormatter {
    private static final long serialVersionUID = 1L;

    /**
     * Timestamp pattern with millisecond precision and a numeric zone offset. It is protected so
     * GMQueryHandler's formatter can reuse it.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ"); // date time format

    /*
     * Returns the log file header describing the current environment.
     */
    public String getHeader() {
        StringBuffer buf = new StringBuffer( 500 );
        buf.append( "************ Start Display Current Environment ************" ).append( LogUtils.LINE_SEPARATOR );
        buf.append( "Replication Manager - build: " ).append( LogUtils.getBuildLevel() )
                .append( " version: " ).append( LogUtils.getVersionLevel() ).append( LogUtils.LINE_SEPARATOR );
        buf.append( "Hostname: " + LogUtils.getHostname() ).append( LogUtils.LINE_SEPARATOR );
        buf.append( "************* End Display Current Environment *************" ).append( LogUtils.LINE_SEPARATOR );
        return buf.toString();
    }

    /*
     * Formats a log event as a single separated log line.
     */
    public String format( LogEvent event ) {
        String sep = getSeparator();
        StringBuffer bfr = new StringBuffer( 256 );
        Date date = new Date( event.getTimeStamp() );
        bfr.append( dateFormat.format( date ) );
        bfr.append( sep );
        bfr.append( event.getThreadName() );
        bfr.append( sep );
        bfr.append( event.getComponent() );
        bfr.append( sep );
        String logLvl = event.getLevel().getName();
        if ( logLvl.length() > 0 ) {
            // Only the first character of the level name is kept, so a level named INFO shows as
            // I. An empty name becomes one space so the column is still filled.
            bfr.append( logLvl.substring( 0, 1 ) );
        } else {
            bfr.append( ' ' );
        }
        bfr.append( sep );
        String message = getMessage( event );
        String stackTrace = event.getStackTrace();
        char entryType = ' ';
        // The Entry and Exit prefixes are tested before the stack trace, so an entry message that
        // carries a stack trace is still marked > rather than e.
        if ( message.startsWith( "Entry" ) ) {
            entryType = '>';
        } else if ( message.startsWith( "Exit" ) ) {
            entryType = '<';
        } else if ( stackTrace != null ) {
            entryType = 'e';
        }
        bfr.append( entryType );
        bfr.append( sep );
        String className = event.getLoggingClass();
        // Class and method columns are dropped together with their separators when absent, so the
        // number of fields per line can vary.
        if ( className != null ) {
            bfr.append( className );
            bfr.append( sep );
        }
        String mName = event.getLoggingMethod();
        if ( mName != null ) {
            bfr.append( mName );
            bfr.append( sep );
        }
        bfr.append( message );
        // The stack trace follows the message directly, with no separator between them.
        if ( stackTrace != null ) {
            bfr.append( event.getStackTrace() );
        }
        return bfr.toString();
    }
}
