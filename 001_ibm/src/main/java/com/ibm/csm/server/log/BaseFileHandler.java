package com.ibm.csm.server.log;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.util.PropertyReader;
import com.ibm.log.FileHandler;
import com.ibm.log.Formatter;
import com.ibm.log.Level;
import com.ibm.log.LogEventListener;

/**
 * Base class for server log file handlers.
 */
public abstract class BaseFileHandler {
    /**
     * Default directory shared by every derived handler's fileDir setting.
     */
    public static final String DEFAULT_CSM_SERVER_LOGGING_DIR = "logs/CSM";    // default server log directory

    protected String fileName; // log file name
    protected String fileDir; // log file location
    protected int maxFiles; // maximum number of rollover files
    protected int maxFileSize; // maximum size of a rollover file
    protected LogEventListener listener;    // log file handler object
    protected Formatter formatter;  // log line formatter

    /**
     * Default constructor
     */
    public BaseFileHandler() {
        // Derived classes may replace this formatter, but only before calling setup(), which
        // copies it into the file handler.
        formatter = new DefaultFormat();
    }

    /**
     * Creates and sets up the log event listener.
     *
     * This method should be called by derived classes to set up the JLog file
     * handler class.
     *
     * This method expects the derived class to have set up the member fields
     * before it is called.
     */
    public void setup() {
        // Each call builds a new FileHandler and replaces listener. Every field read here must
        // already be assigned, so derived constructors call this last.
        FileHandler realHandler = new FileHandler();
        realHandler.setFileName(this.fileName);
        realHandler.setFileDir(this.fileDir);
        realHandler.setMaxFiles(this.maxFiles);
        realHandler.setMaxFileSize(this.maxFileSize);
        realHandler.setFormatter(this.formatter);
        this.listener = realHandler;
    }

    /**
     * Returns the log event listener.
     *
     * @return the log file handler
     */
    public LogEventListener getJLogEventListener() {
        // Null until setup() has run.
        return this.listener;
    }

    /**
     * Retrieves the logging level from the CSM configuration.
     *
     * @param propertyKey property key corresponding to the logging level.
     * @return the logging level.  JLog level ALL is returned if no valid logging level is found.
     */
    protected Level getLoggingLevel(String propertyKey) {
        // Fallback level used when the configuration cannot be read or the value names no known
        // level.
        Level level = Level.ALL;

        // Any Throwable is caught so that a bad configuration cannot stop handler creation; the
        // level then stays ALL.
        try {
            PropertyReader props = CSMConfiguration.getUpdatedCSMProperties();
            String value = props.getPropertyValue(propertyKey, "ALL");
            level = convertLevelFromString(value);
        } catch (Throwable t) {
            // Goes to the console when the logger is not yet available.
            if (RMLog.log == null) {
                t.printStackTrace();
            } else {
                RMLog.log.exception("LogBackend", "resetLevel", t);
            }
        }

        return level;
    }

    /**
     * Returns the JLog Level object used for the given property string.
     *
     * @param value Property string.
     * @return the corresponding Level object.
     */
    private Level convertLevelFromString(String value) {
        // Surrounding whitespace is dropped, so " INFO " is looked up as "INFO".
        value = value.trim();
        Level level = Level.getLevel(value);
        if (level == null) {
            RMLog.log.error("LogBackend", "convertLevelFromString", "Invalid log level setting (" + value + "), staying at level ALL.");
            level = Level.ALL;
        }
        return level;
    }
}
