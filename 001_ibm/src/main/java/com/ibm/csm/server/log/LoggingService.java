package com.ibm.csm.server.log;

import com.ibm.csm.server.CSMConfiguration;

import java.util.logging.Handler;
import java.util.logging.Level;

public class LoggingService {
    
    
    
    private static LoggingService loggingService = null;
    private static final Object LOCK = new Object();
    
    //handlers attached to the logs, kept referenced by the service
    private BaseFileHandler traceHandler;
    private BaseFileHandler msgHandler;
    private BaseFileHandler keyEventHandler;
    private BaseFileHandler sesChangeHandler;
    private BaseFileHandler gmQueryHandler;
    private BaseFileHandler svcgmwcvQueryHandler;
    private BaseFileHandler dbLogHandler;
    
    //java.util.logging logger configured in setupLogHandler, kept referenced so its setup stays
    private static java.util.logging.Logger rmLogger;
    
    
    /**
     * Creation happens under LOCK, so start() runs at most once and no logger gets its listener
     * attached twice.
     */
    public static LoggingService getLoggingService() {
        synchronized (LOCK) {
            if (loggingService == null)
                loggingService = new LoggingService();
        }
        return loggingService;
    }
    
    private LoggingService() {
        this.start();
    }


    //add all ras trace logs, and message logs into the log adapter
    private void start() {
        // Each handler is created and its listener is added to the matching static logger. The
        // fields keep every handler referenced for the life of the service.
        this.traceHandler = new TraceHandler();
        TraceLogger.log.addListener(traceHandler.getJLogEventListener());
        this.msgHandler = new MessageHandler();
        MessageLogger.log.addListener(msgHandler.getJLogEventListener());
        this.keyEventHandler = new KeyEventHandler();
        KeyEventLogger.log.addListener(keyEventHandler.getJLogEventListener());
        this.sesChangeHandler = new SessionChangeHandler();
        SessionChangeLogger.log.addListener(sesChangeHandler.getJLogEventListener());
        this.gmQueryHandler = new GMQueryHandler();
        GMQueryLogger.log.addListener(gmQueryHandler.getJLogEventListener());
        this.svcgmwcvQueryHandler = new SVCGMwCVQueryHandler();
        SVCGMwCVQueryLogger.log.addListener(svcgmwcvQueryHandler.getJLogEventListener());
        this.dbLogHandler = new DBCfgHandler();
        DBCfgLog.log.addListener(dbLogHandler.getJLogEventListener());
        
        // The returned handler is not kept here; the java.util.logging logger holds it through
        // addHandler.
        setupLogHandler();
    }
    
    //reset the trace and DB config log levels
    public void resetLevels() {
        // Only the trace and DB config loggers reload their level; the other loggers keep the
        // level they have.
        TraceLogger.log.resetLevel();
        DBCfgLog.log.resetLevel();
    }
    
    
    public void stop() {
    }
    
    
    /**
     * Hook up JavaUtil log handler to route log entries through JLog mechanism/API.
     * Entries written through the java.util.logging API are duplicated into RM's logging backend.
     * 
     * The java.util.logging.Logger name and level are retrieved from the CSM configuration.
     * 
     * @return LogHandler handler
     * 
     */
    private static Handler setupLogHandler() {
        String logName = CSMConfiguration.get("loghandler.name", "com.ibm.replication.logger");
        Level level = Level.ALL;
        try {
            // The name is upper-cased, so "fine" parses as FINE. An invalid name leaves the level
            // at ALL.
            level = java.util.logging.Level.parse(CSMConfiguration.get("loghandler.file.level", "ALL").toUpperCase());
        } catch (IllegalArgumentException e) {
            // OK this level is not valid...
        }
        
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger(logName);
        rmLogger = logger;
        // With parent handlers off, records for this logger go only to RMLogHandler and not also
        // to the root logger's handlers.
        logger.setUseParentHandlers(false); 
        Handler handler = new RMLogHandler();
        // The level is set on both the handler and the logger; a record below either one is
        // dropped.
        handler.setLevel(level);
        logger.addHandler(handler);
        logger.setLevel(level);
        return handler;
    }

}
