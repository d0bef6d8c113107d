package com.ibm.csm.server.log;

import com.ibm.csm.common.results.CmdResult;

/**
 * Class that delegates method invocations to the Replication Manager logging module to the appropriate logger.
 *
 *
 */
public class Log {
    /*
     * ===============================================================================
     * Public Interface
     * ===============================================================================
     */

    /**
     * Logs the entering of a method.
     *
     * @param obj The calling object.
     * @param method The name of the calling method.
     */
    public static void entry(Object obj, String method) {
        // Plain entry and exit calls go to the trace log only. The key variants below also reach
        // the key event log.
        TraceLogger.log.entry(obj,
                method);
    }

    /**
     * Logs the entering of a method.
     *
     * @param obj The calling object.
     * @param method The name of the calling method.
     * @param parm Single argument passed into method being entered.
     */
    public static void entry(Object obj, String method, String parm) {
        // A String argument binds to this overload, and TraceLogger receives it unwrapped.
        TraceLogger.log.entry(obj,
                method,
                parm);
    }

    /**
     * Logs the entering of a method.
     *
     * @param obj The calling object.
     * @param method The name of the calling method.
     * @param parm Single argument passed into method being entered.
     */
    public static void entry(Object obj, String method, Object parm) {
        // An argument declared as a single non-array Object lands here and is wrapped in a
        // one-element array.
        TraceLogger.log.entry(obj,
                method,
                new Object[]{parm});
    }

    /**
     * Logs the entering of a method.
     *
     * @param obj The calling object.
     * @param method The name of the calling method.
     * @param params Array of arguments passed into method being entered.
     */
    public static void entry(Object obj, String method, Object ... params) {
        // Receives an Object[] or two or more arguments, and the array is passed on as is. A call
        // with no extra arguments picks the two-argument overload instead.
        TraceLogger.log.entry(obj,
                method,
                params);
    }

    /**
     * Logs the exiting of a method.
     *
     * @param obj The calling object.
     * @param method The name of the calling method.
     */
    public static void exit(Object obj, String method) {
        TraceLogger.log.exit(obj, method);
    }

    /**
     * Logs the exiting of a method.
     *
     * @param obj The calling object.
     * @param method The name of the calling method.
     * @param returnValue Returned object passed from method being exited.
     */
    public static void exit(Object obj, String method, Object returnValue) {
        // The return value is handed over as is, with no wrapping.
        TraceLogger.log.exit(obj,
                method,
                returnValue);
    }

    /**
     * Logs the entering of a method.
     *
     * @param obj The calling object.
     * @param method The name of the calling method.
     * @param parm String parameter passed into method being entered.
     * @param sessionName Session being entered.
     */
    public static void keyEntry(Object obj, String method, String parm,
                                String sessionName) {
        // Only a null session name skips the prefix. Otherwise session S1 and method start give
        // "=== S1 === start", so key log lines can be grouped by session.
        if (sessionName != null) {
            KeyEventLogger.log.keyEntry(obj,
                    "=== " + sessionName + " === " + method,
                    parm);
        } else {
            KeyEventLogger.log.keyEntry(obj,
                    method,
                    parm);
        }
    }

    /**
     * Logs the exiting of a method.
     *
     * @param obj The calling object.
     * @param method The name of the calling method.
     * @param sessionName Session being exited.
     */
    public static void keyExit(Object obj, String method, String sessionName) {
        // Same session prefix rule as keyEntry.
        if (sessionName != null) {
            KeyEventLogger.log.keyExit(obj,
                    "=== " + sessionName + " === " + method);
        } else {
            KeyEventLogger.log.keyExit(obj,
                    method);
        }
    }

    /**
     * Logs the exiting of a method.
     *
     * @param obj The calling object.
     * @param method The name of the calling method.
     * @param returnValue Returned <code>Object</code> passed from method being
     *        exited.
     * @param sessionName Session being exited.
     */
    public static void keyExit(Object obj, String method, Object returnValue,
                               String sessionName) {
        // Same session prefix rule as keyEntry, and the return value is passed on unchanged.
        if (sessionName != null) {
            KeyEventLogger.log.keyExit(obj,
                    "=== " + sessionName + " === " + method,
                    returnValue);
        } else {
            KeyEventLogger.log.keyExit(obj,
                    method,
                    returnValue);
        }
    }

    /**
     * Traces a <code>Throwable</code>.
     *
     * @param obj The calling object.
     * @param method The calling method.
     * @param text The text message to be traced
     * @param throwable The <code>Throwable</code> being traced.
     */
    public static void exception(Object obj,
                                 String method,
                                 String text,
                                 Throwable throwable) {
        // Log the value of the error first and then the stack trace
        TraceLogger.log.error(obj,
                method,
                text);
        // The error text and the stack trace are written as two separate events, so they appear as
        // two log lines.
        TraceLogger.log.exception(obj,
                method,
                throwable);
    }

    /**
     * Traces a <code>Throwable</code>.
     *
     * @param obj The calling object.
     * @param method The calling method.
     * @param throwable The <code>Throwable</code> being traced.
     */
    public static void exception(Object obj,
                                 String method,
                                 Throwable throwable) {
        // Only the throwable is logged, with no error line before it.
        TraceLogger.log.exception(obj,
                method,
                throwable);
    }

    /**
     * Traces the given <code>String</code> at trace level.
     *
     * @param obj The calling object.
     * @param method The calling method.
     * @param text The text message to be traced
     */
    public static void trace(Object obj, String method, String text) {
        // The level methods from here on write to the trace log only. Key events and message keys
        // are routed to their own loggers.
        TraceLogger.log.trace(obj,
                method,
                text);
    }

    /**
     * Traces the given <code>String[]</code> at trace level.
     *
     * @param obj The calling object.
     * @param method The calling method.
     * @param text The text message to be traced
     * @param infoLines String array of additional information to trace
     */
    public static void trace(Object obj,
                             String method,
                             String text,
                             String[] infoLines) {
        TraceLogger.log.trace(obj,
                method,
                text,
                infoLines);
    }

    /**
     * Traces the given <code>String</code> at debug level.
     *
     * @param obj The calling object.
     * @param method The calling method.
     * @param text The text message to be traced
     */
    public static void debug(Object obj, String method, String text) {
        TraceLogger.log.debug(obj,
                method,
                text);
    }

    /**
     * Logs the given <code>String</code> as a key event. The
     * session name, if given, is prepended to the method name.
     *
     * @param obj The calling object.
     * @param method The calling method.
     * @param text The text message to be traced
     * @param sessionName Session being entered.
     */
    public static void keyEvent(Object obj,
                                String method,
                                String text,
                                String sessionName) {
        // Same session prefix rule as keyEntry. KeyEventLogger then adds the KEY EVENT prefix and
        // also copies the line to the trace log.
        if (sessionName != null) {
            KeyEventLogger.log.keyEvent(obj,
                    "=== " + sessionName + " === " + method,
                    text);
        } else {
            KeyEventLogger.log.keyEvent(obj,
                    method,
                    text);
        }
    }

    /**
     * Logs the given <code>String[]</code> as a key event. The
     * session name, if given, is prepended to the method name.
     *
     * @param obj The calling object.
     * @param method The calling method.
     * @param text The text message to be traced
     * @param infoLines Additional information to trace
     * @param sessionName Session in which this occurred.
     */
    public static void keyEvent(Object obj,
                                String method,
                                String text,
                                String[] infoLines,
                                String sessionName) {
        // infoLines must not be null, because KeyEventLogger walks it to build the indented lines.
        if (sessionName != null) {
            KeyEventLogger.log.keyEvent(obj,
                    "=== " + sessionName + " === " + method,
                    text,
                    infoLines);
        } else {
            KeyEventLogger.log.keyEvent(obj,
                    method,
                    text,
                    infoLines);
        }
    }

    /**
     * Traces the given <code>String</code> at Fatal Level.
     *
     * @param obj The calling object.
     * @param method The calling method.
     * @param text The text message to be traced
     */
    public static void fatal(Object obj, String method, String text) {
        // Fatal, error and warning go to the trace log only. No message key is logged here.
        TraceLogger.log.fatal(obj,
                method,
                text);
    }

    /**
     * Traces the given <code>String</code> at Error Level.
     *
     * @param obj The calling object.
     * @param method The calling method.
     * @param text The text message to be traced
     */
    public static void error(Object obj, String method, String text) {
        TraceLogger.log.error(obj,
                method,
                text);
    }

    /**
     * Traces the given <code>String[]</code> at Error Level.
     *
     * @param obj The calling object.
     * @param method The calling method.
     * @param text The text message to be traced.
     * @param infoLines Additional information to trace.
     */
    public static void error(Object obj,
                             String method,
                             String text,
                             String[] infoLines) {
        TraceLogger.log.error(obj,
                method,
                text,
                infoLines);
    }

    /**
     * Traces the given <code>String</code> at Warning Level.
     *
     * @param obj The calling object.
     * @param method The calling method.
     * @param text The text message to be traced
     */
    public static void warning(Object obj, String method, String text) {
        TraceLogger.log.warning(obj,
                method,
                text);
    }

    /**
     * Traces the given <code>String</code> at Info Level.
     *
     * @param obj The calling object.
     * @param method The calling method.
     * @param text The text message to be traced
     */
    public static void info(Object obj, String method, String text) {
        TraceLogger.log.info(obj,
                method,
                text);
    }

    /**
     * Traces the given <code>String[]</code> at Info Level.
     *
     * @param obj The calling object.
     * @param method The calling method.
     * @param text The text message to be traced.
     * @param infoLines Additional information to trace.
     */
    public static void info(Object obj,
                            String method,
                            String text,
                            String[] infoLines) {
        TraceLogger.log.info(obj,
                method,
                text,
                infoLines);
    }

    /**
     * Traces the given message key <code>String</code>.
     *
     * @param obj The calling object.
     * @param method The calling method.
     * @param msgKey The message key to be traced.
     */
    public static void message(Object obj, String method, String msgKey) {
        // Message keys go to MessageLogger, not TraceLogger.
        MessageLogger.log.message(obj,
                method,
                msgKey);
    }

    /**
     * Traces the given message key <code>String</code>.
     *
     * @param obj The calling object.
     * @param method The calling method.
     * @param msgKey The message key to be traced.
     * @param inserts The message inserts for the message key.
     */
    public static void message(Object obj,
                               String method,
                               String msgKey,
                               String[] inserts) {
        // The inserts are passed with the key, unchanged.
        MessageLogger.log.message(obj,
                method,
                msgKey,
                inserts);
    }

    /**
     * Traces the given <code>CmdResult</code>
     *
     * @param obj The calling object.
     * @param method The calling method.
     * @param cmdResult contains the message key to be traced.
     */
    public static void message(Object obj,
                               String method,
                               CmdResult cmdResult) {
        // MessageLogger decides what is taken from the result.
        MessageLogger.log.message(obj,
                method,
                cmdResult);
    }
}
