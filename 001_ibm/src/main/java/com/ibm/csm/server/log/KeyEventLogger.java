/*
 * Writes key events, entries and exits to both the general trace stream and this logger's own
 * stream. The trace copy is always written first, and the own copy goes out at DEBUG_MIN. Log's
 * key methods call these after adding any session name to the method name.
 */
package com.ibm.csm.server.log;

import com.ibm.log.Level;

/**
 * Class for the KeyEvent logging.
 *
 */
public class KeyEventLogger extends Logger {
    public static KeyEventLogger log = new KeyEventLogger("KeyEventLog");

    private KeyEventLogger(String name) {
        super(name);
    }

    @Override
    public String getPropertyQualifier() {
        return "keyEventlog.file";
    }

    public void keyEntry(Object obj, String method, String parm) {
        TraceLogger.log.entry(obj, method, parm);
        logger.entry(Level.DEBUG_MIN,
                obj,
                method,
                parm);
    }

    public void keyExit(Object obj, String method) {
        TraceLogger.log.exit(obj, method);
        logger.exit(Level.DEBUG_MIN,
                obj,
                method);
    }

    public void keyExit(Object obj, String method, Object returnValue) {
        TraceLogger.log.exit(obj, method, returnValue);
        logger.exit(Level.DEBUG_MIN,
                obj,
                method,
                returnValue);
    }

    public void keyEvent(Object obj, String method, String text) {
        StringBuffer sb = new StringBuffer("KEY EVENT: ").append(text);
        TraceLogger.log.text(obj, method, sb.toString());
        logger.text(Level.DEBUG_MIN,
                obj,
                method,
                sb.toString());
    }

    public void keyEvent(Object obj, String method, String text, String[] infoLines) {
        StringBuffer sb = new StringBuffer("KEY EVENT: ").append(text);
        // Each info line goes on its own line after four tabs, so text A with lines x and y
        // becomes KEY EVENT: A followed by tab-indented x and y. An empty array adds nothing, and
        // a null one throws NullPointerException before either stream is written.
        for (int i = 0; i < infoLines.length; i++) {
            sb.append("\n");
            sb.append("\t\t\t\t").append(infoLines[i]);
        }
        TraceLogger.log.text(obj, method, sb.toString());
        logger.text(Level.DEBUG_MIN,
                obj,
                method,
                sb.toString());
    }
}
