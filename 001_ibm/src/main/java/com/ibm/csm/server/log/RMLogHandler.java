/*
 * Bridges java.util.logging into the RM log: each published record is routed by its message text,
 * thrown exception and parameters to an entry, exit, exception or trace call on RMLog.log, using
 * the record's source class and method.
 */
package com.ibm.csm.server.log;

import com.ibm.csm.log.ILog;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class RMLogHandler extends Handler {
    private static final ILog log = RMLog.log;
    
    @Override
    public void publish(LogRecord record) {
        if (record == null)
        {
            throw new IllegalArgumentException("Cannot log null record");
        }
        
        String message = record.getMessage();
        if (message == null)
            return;

        // Case-insensitive prefix match, tested before the thrown check, so an "Exit ..." record
        // carrying a throwable is logged as an exit, not an exception.
        if (message.toLowerCase().startsWith("entry")) {
            RMLog.log.entry(record.getSourceClassName(), record.getSourceMethodName(), record.getParameters());
        }
        else if (message.toLowerCase().startsWith("exit")) {
            Object[] obj = record.getParameters();

            // The first parameter is taken as the return value; with no parameters the message
            // text itself is logged.
            if (obj != null && obj.length > 0) {
                RMLog.log.exit(record.getSourceClassName(), record.getSourceMethodName(), obj[0]);
            }
            else { //no return value given, log the message instead
                RMLog.log.exit(record.getSourceClassName(), record.getSourceMethodName(), message);
            }
                
        }
        else if (record.getThrown() != null) {
            RMLog.log.exception(record.getSourceClassName(), record.getSourceMethodName() + " " + message, record.getThrown());
        }
        else if (record.getParameters() != null && record.getParameters().length > 0) {
            String[] array = new String[record.getParameters().length];
            for (int i = 0; i < array.length; i++) 
                array[i] = "" + record.getParameters()[i];
            RMLog.log.trace(record.getSourceClassName(), record.getSourceMethodName(), message, array) ;
        }
        else {
            RMLog.log.trace(record.getSourceClassName(), record.getSourceMethodName(), message);
        }
    }

    @Override
    public void flush()
    {
        // Nothing to flush.
    }

    @Override
    public void close() throws SecurityException
    {
        // Nothing to close.
    }

}
