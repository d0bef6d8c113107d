/*
 * Wraps a CorporateLevelLogger so a named log can be written through fixed-level helpers that add
 * a text prefix and pass the object, method name and text to the wrapped logger. Subclasses supply
 * a property qualifier, and resetLevel reads "<qualifier>.level" from the updated CSM properties
 * to apply it. The isXxx checks compare the wrapped logger's current level value against fixed
 * thresholds. Listeners are registered directly on the wrapped logger.
 */
package com.ibm.csm.server.log;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.util.PropertyReader;
import com.ibm.log.CorporateLevelLogger;
import com.ibm.log.Level;
import com.ibm.log.LogEventListener;

import java.sql.SQLException;

public abstract class Logger {
    protected CorporateLevelLogger     logger = new CorporateLevelLogger();
    
    /**
     * Starts at Level.ALL, so everything is logged until resetLevel applies a configured level;
     * the name is used as both component and logger name.
     */
    public Logger(String name) {
        this.logger.setLevel(Level.ALL);
        this.logger.setComponent(name);
        this.logger.setName(name);
    }
    
    /**
     * Registers on the current wrapped logger only; after overrideJLogLogger, listeners added
     * earlier stay on the replaced instance.
     */
    public void addListener(LogEventListener listener) {
        this.logger.addLogEventListener(listener);
    }
    
    /**
     * resetLevel appends ".level" to this, e.g. "message.file" gives the key "message.file.level".
     */
    public abstract String getPropertyQualifier(); 
    
    public void resetLevel() {
        Level newLevel = getLoggingLevel(getPropertyQualifier() + ".level" );
        Level currentLevel = this.logger.getLevel();
        // Compared by name, so the level is set, and the change traced, only when the configured
        // name differs from the current one.
        if (! currentLevel.getName().equals(newLevel.getName())) {
            String result = "Trace level changed from " + currentLevel.getName() + " to " + newLevel.getName();
            TraceLogger.log.info(this, "resetLevel", result);
            this.logger.setLevel(newLevel);
        }
    }    
    
    /**
     * Retrieves the logging level from the configuration file
     */
    private Level getLoggingLevel(String propertyKey)
    {
        // Kept when reading the properties throws, so a configuration failure sets the level to
        // ALL rather than leaving the current one.
        Level level = Level.ALL;
        try {
            PropertyReader props = CSMConfiguration.getUpdatedCSMProperties();
            String value = props.getPropertyValue(propertyKey, "ALL");
            level = convertLevelFromString(value);
        } catch (Throwable t) {
            TraceLogger.log.exception(this, "getLoggingLevel", t);
        }
        return level;
    }
    
    /**
     * Converts the String/value into an log level entity
     */
    private Level convertLevelFromString(String value) {
        value = value.trim(); // doesn't parse correctly w/ leading/ending blanks
        Level l = Level.getLevel(value);
        // Level.getLevel gives null for an unrecognised name, which is reported and replaced by
        // ALL.
        if (l == null) {
            TraceLogger.log.error("LogBackend", "convertLevelFromString", "Invalid log level setting (" + value + "), staying at level ALL.");
            l = Level.ALL;
        }
        return l;
    }

    
    public boolean isLogging() {
        return logger.isLogging();
    }
    public boolean isDebug() {
        return isLevel(1000);
    }

    public boolean isTrace() {
        return isLevel(2000);
    }

    public boolean isWarning() {
        return isLevel(5000);
    }

    public boolean isError() {
        return isLevel(6000);
    }

    public boolean isInfo() {
        return isLevel(4000);
    }

    public boolean isEntryExit() {
        // Same threshold as isTrace, so the two always agree.
        return isLevel(2000);
    }

    public boolean isFatal() {
        return isLevel(7000);
    }

    /**
     * True when the current level's value is at or below the threshold: at a level valued 2000,
     * isTrace and isEntryExit are true and isDebug (1000) is false.
     */
    private boolean isLevel(int level) {
        return (logger.getLevel().getValue() <= level);
    }
    
    
    //Override the default JLogLogger with this one.
    public void overrideJLogLogger(CorporateLevelLogger jLogLogger) {
        // The old logger's ALL level, names and listeners do not carry over unless the new logger
        // already has them.
        this.logger = jLogLogger;
    }

    public void entry(Object obj, String method) {
        logger.entry(Level.DEBUG_MID, obj, method);
    }

    public void entry(Object obj, String method, String parm) {
        logger.entry(Level.DEBUG_MID, obj, method, parm);
    }

    public void entry(Object obj, String method, Object[] params) {
        logger.entry(Level.DEBUG_MID, obj, method, params);
    }

    public void exit(Object obj, String method) {
        logger.exit(Level.DEBUG_MID, obj, method);
    }

    public void exit(Object obj, String method, Object returnValue) {
        logger.exit(Level.DEBUG_MID, obj, method, returnValue);
    }

    public void exception(Object obj, String method, Throwable throwable) {
        // For an SQLException the chained next exception is logged by recursing, so a chain of
        // three gives three exception records, ending when getNextException returns null.
        logger.exception(Level.ERROR, obj, method, throwable);
        Throwable next = null;
        if (throwable instanceof SQLException) {
            SQLException sqle = (SQLException)throwable;
            next = sqle.getNextException();
        }
        if (next != null){
            logger.entry(Level.ERROR, method, "Above Throwable caused by: ");
            this.exception(obj, method, next);
        }
    }
    
    public void trace(Object obj, String method, String text) {
        // Prefixes are all seven characters ("TRACE: ", " WARN: ", " INFO: ") so the message text
        // lines up.
        StringBuffer sb = new StringBuffer("TRACE: ").append(text);
        logger.text(Level.DEBUG_MID, obj, method, sb.toString());
    }
    
    public void trace(Object obj, String method, String text, String[] infoLines) {
        StringBuffer sb = new StringBuffer("TRACE: ").append(text);
        // infoLines must not be null; each element goes on its own line after four tabs, and an
        // empty array leaves only the prefixed text.
        for (int i=0; i < infoLines.length; i++) {
            sb.append("\n");
            sb.append("\t\t\t\t").append(infoLines[i]);
        }
        logger.text(Level.DEBUG_MID, obj, method, sb.toString());
    }
    
    public void debug(Object obj, String method, String text) {
        StringBuffer sb = new StringBuffer("DEBUG: ").append(text);
        // Written at DEBUG_MAX, unlike trace, entry and exit, which use DEBUG_MID.
        logger.text(Level.DEBUG_MAX, obj, method, sb.toString());
    }

    public void text(Object obj, String method, String text) {
        logger.text(Level.INFO, obj, method, text);
    }

    public void fatal(Object obj, String method, String text) {
        StringBuffer sb = new StringBuffer("FATAL: ").append(text);
        logger.text(Level.FATAL, obj, method, sb.toString());
    }

    public void error(Object obj, String method, String text) {
        StringBuffer sb = new StringBuffer("ERROR: ").append(text);
        logger.text(Level.ERROR, obj, method, sb.toString());
    }
    
    //place each infoLine on its own line indented with four tabs
    public void error(Object obj, String method, String text, String[] infoLines) {
        StringBuffer sb = new StringBuffer("ERROR: ").append(text);
        for (int i=0; i < infoLines.length; i++) {
            sb.append("\n");
            sb.append("\t\t\t\t").append(infoLines[i]);
        }
        logger.text(Level.ERROR, obj, method, sb.toString());
    }
    
    public void warning(Object obj, String method, String text) {
        StringBuffer sb = new StringBuffer(" WARN: ").append(text);
        logger.text(Level.WARN, obj, method, sb.toString());
    }

    public void info(Object obj, String method, String text) {
        StringBuffer sb = new StringBuffer(" INFO: ").append(text);
        logger.text(Level.INFO, obj, method, sb.toString());
    }
    
  //place each infoLine on its own line indented with four tabs
    public void info(Object obj, String method, String text, String[] infoLines) {
        StringBuffer sb = new StringBuffer(" INFO: ").append(text);
        for (int i=0; i < infoLines.length; i++) {
            sb.append("\n");
            sb.append("\t\t\t\t").append(infoLines[i]);
        }
        logger.text(Level.INFO, obj, method, sb.toString());
    }
}
