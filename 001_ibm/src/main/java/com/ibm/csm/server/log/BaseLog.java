/*
 * Adapts the static logging calls of Log to the ILog interface, so code holding an ILog reference
 * can log without naming Log directly. Each write method passes its arguments unchanged to the Log
 * overload of the same shape. Log then routes key entries, exits and events to KeyEventLogger,
 * message keys and command results to MessageLogger, and all other levels to TraceLogger. Every
 * level query reads TraceLogger alone, so its answer says nothing about the key event or message
 * streams.
 */
package com.ibm.csm.server.log;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.log.ILog;

/**
 * This class delegates static method calls to the Replication Manager core logging routines.
 *
 */
public class BaseLog implements ILog {
    /**
     * Shared instance that ECLog.log and HWLog.log copy when those classes initialise. Assigning a
     * new object here afterwards does not change what they already hold.
     */
    public static ILog logMapping = new BaseLog();

    @Override
    public void debug(Object obj, String method, String text) {
        Log.debug(obj, method, text);
    }

    @Override
    public void entry(Object obj, String method) {
        Log.entry(obj, method);
    }

    @Override
    public void entry(Object obj, String method, String parm) {
        Log.entry(obj, method, parm);
    }

    @Override
    public void entry(Object obj, String method, Object[] parms) {
        // An Object[] argument matches Log's varargs overload more specifically than its
        // single-Object one. The array therefore reaches TraceLogger as the parameter list instead
        // of being wrapped as one parameter.
        Log.entry(obj, method, parms);
    }

    @Override
    public void error(Object obj, String method, String text) {
        Log.error(obj, method, text);
    }

    @Override
    public void error(Object obj, String method, String text, String[] infoLines) {
        Log.error(obj, method, text, infoLines);
    }

    @Override
    public void exception(Object obj, String method, Throwable throwable) {
        Log.exception(obj, method, throwable);
    }

    @Override
    public void exit(Object obj, String method) {
        Log.exit(obj, method);
    }

    @Override
    public void exit(Object obj, String method, Object returnValue) {
        Log.exit(obj, method, returnValue);
    }

    @Override
    public void fatal(Object obj, String method, String text) {
        Log.fatal(obj, method, text);
    }

    @Override
    public void info(Object obj, String method, String text) {
        Log.info(obj, method, text);
    }

    public void info(Object obj, String method, String text, String[] infoLines) {
        Log.info(obj, method, text, infoLines);
    }

    public void keyEntry(Object obj, String method, String parm, String sessionName) {
        // When sessionName is not null, Log puts the session name between === markers in front of
        // the method name. A null session leaves the method name as given.
        Log.keyEntry(obj, method, parm, sessionName);
    }

    @Override
    public void keyEvent(Object obj, String method, String text, String sessionName) {
        Log.keyEvent(obj, method, text, sessionName);
    }

    public void keyEvent(Object obj, String method, String text, String[] infoLines, String sessionName) {
        Log.keyEvent(obj, method, text, infoLines, sessionName);
    }

    public void keyExit(Object obj, String method, String sessionName) {
        Log.keyExit(obj, method, sessionName);
    }

    public void keyExit(Object obj, String method, Object returnValue, String sessionName) {
        Log.keyExit(obj, method, returnValue, sessionName);
    }

    @Override
    public void message(Object obj, String method, String msgKey) {
        Log.message(obj, method, msgKey);
    }

    @Override
    public void message(Object obj, String method, String msgKey, String[] inserts) {
        Log.message(obj, method, msgKey, inserts);
    }

    @Override
    public void message(Object obj, String method, CmdResult cmdResult) {
        Log.message(obj, method, cmdResult);
    }

    @Override
    public void trace(Object obj, String method, String text) {
        Log.trace(obj, method, text);
    }

    @Override
    public void trace(Object obj, String method, String text, String[] infoLines) {
        Log.trace(obj, method, text, infoLines);
    }

    @Override
    public void warning(Object obj, String method, String text) {
        Log.warning(obj, method, text);
    }

    @Override
    public boolean isDebug() {
        // Reflects only the trace stream's level, not the key event stream, which writes at
        // DEBUG_MIN.
        return TraceLogger.log.isDebug();
    }

    public boolean isEntryExit() {
        return TraceLogger.log.isEntryExit();
    }

    public boolean isError() {
        return TraceLogger.log.isError();
    }

    public boolean isFatal() {
        return TraceLogger.log.isFatal();
    }

    public boolean isInfo() {
        return TraceLogger.log.isInfo();
    }

    public boolean isLogging() {
        return TraceLogger.log.isLogging();
    }

    public boolean isTrace() {
        return TraceLogger.log.isTrace();
    }

    public boolean isWarning() {
        return TraceLogger.log.isWarning();
    }

}
