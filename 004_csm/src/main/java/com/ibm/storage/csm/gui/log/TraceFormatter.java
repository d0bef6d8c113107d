/*
 * Turns each log event into one trace line. The line holds the timestamp, thread name, component,
 * a one-character entry-type marker, the method name when known, and the message, with the
 * formatter's separator between fields. Any stack trace is added at the end.
 */
package com.ibm.storage.csm.gui.log;

import com.ibm.log.Formatter;
import com.ibm.log.LogEvent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TraceFormatter extends Formatter {

	private static final long serialVersionUID = 1L;
	/**
	 * The pattern gives millisecond precision plus the numeric zone offset.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

	public TraceFormatter() {
		super();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.log.Formatter#format(com.ibm.log.LogEvent)
	 */
	public String format(LogEvent event) {
		String sep = getSeparator();

		StringBuffer bfr = new StringBuffer(256);

        Date date = new Date(event.getTimeStamp());
        bfr.append(dateFormat.format(date));
        bfr.append(sep);

        bfr.append(event.getThreadName());
        bfr.append(sep);
        bfr.append(event.getComponent());
        bfr.append(sep);
        
        String message = getMessage(event);
        String stackTrace = event.getStackTrace();
        // The marker is '>' for messages starting with "Entry", '<' for "Exit", and 'e' for
        // "Error" or any event with a stack trace; otherwise it stays blank.
        char entryType = ' ';
        if (message.startsWith("Entry")) {
        	entryType = '>';
        } else if (message.startsWith("Exit")) {
        	entryType = '<';
        } else if (message.startsWith("Error")) {
        	entryType = 'e';
        } else if (stackTrace != null) {
        	entryType = 'e';
        }
       	bfr.append(entryType);
        bfr.append(sep);

        String mName = event.getLoggingMethod();
        // When there is no method name, the name and its separator are both left out, so the
        // number of fields per line varies.
        if (mName != null) {
            bfr.append(mName);
            bfr.append(sep);
        }

       	bfr.append(message);

       	// The stack trace is appended straight after the message, with no separator between them.
       	if (stackTrace != null) {
        	bfr.append(stackTrace); 
        }

        return bfr.toString();

	}

}
