package com.ibm.storage.csm.gui.log;

import com.ibm.log.CorporateLevelLogger;
import com.ibm.log.Level;
import com.ibm.log.LevelFilter;
import com.ibm.log.StreamHandler;
import com.ibm.storage.csm.gui.util.ConfigurationManager;

/**
 * Base for named loggers built by LoggerFactory. Subclasses supply the output handler through
 * setupHandler.
 */
public abstract class Logger {

  protected CorporateLevelLogger logger = null;
  protected LevelFilter filter;
  protected StreamHandler handler = null;
  protected String name = "";
  protected String filename = "";

  // Define some logging levels to be used
  protected Level ENTRY = Level.DEBUG_MID;
  /**
   * These are not final, so a subclass can send a category to a different level.
   */
  protected Level EXIT  = Level.DEBUG_MID;
  protected Level DEBUG = Level.DEBUG_MAX;
  protected Level INFO  = Level.INFO;
  protected Level WARN  = Level.WARN;
  protected Level ERROR = Level.ERROR;

  /**
   * Set to the runtime class of this object, so it is the concrete subclass and not Logger.
   */
  protected Class<? extends Object> owner = getClass();
  private String className = null;

  protected Logger() {
    // setup filtering - all loggers will send everything to the filter
    filter = new LevelFilter("LevelFilter", Level.ALL);
  }

  public Logger(String loggerName, String messageFile) {
    // Order matters. this() sets filter and name is assigned before getCorpLogger runs, because
    // that method registers the filter and reads getName().
    this();
    this.name = loggerName;
    this.logger = getCorpLogger( this.name, messageFile );
  }

  /**
   * Sets up the logging properties and streams
   */
  public void initializeLogger(ConfigurationManager config) {
    // Until this runs, the filter has no handler added by this class. Each call adds another
    // handler listener.
    handler = setupHandler(config);
    filter.addLogEventListener( handler );
  }

  protected abstract StreamHandler setupHandler(ConfigurationManager config);

  /**
   * Sets the logging level for the developer appropriate to the passed in String.
   * Translates the string into a Level constant and then passes it to the CorporateLevelLogger.
   *
   * @param level a String representing the logging level with the same value as a defined Level
   */
  public void setLevel(String level) {
    Level l;
    try {
      l = Level.getLevel(level);
    }
    catch(RuntimeException re) {
      // If Level.getLevel throws, the error is logged and the level falls back to ALL.
      logger.exception(Level.ERROR, this, "setLevel", re);
      l = Level.ALL;
    }
    logger.setLevel(l);
  }

  protected String getFullyQualifiedMethodName(String method) {
    // For example, the owner FileLogger and the method "setup" give "FileLogger.setup".
    return (getClassName() + "." + method);
  }

  /**
   * Strip off the package name from the class for making logger traces easier
   * to parse.
   *
   * @return the stripped out class name
   */
  protected String getClassName() {
    // The name is worked out once and cached, so a later change of owner is not reflected. A
    // nested class keeps its "$", as in "LoggerTest$AnotherTest".
    if (className == null) {
      className = getOwner().getName();
      int dotIndex = className.lastIndexOf('.');
      if ( dotIndex >= 0) {
        className = className.substring( dotIndex+1 );
      }
    }
    return className;
  }


  /**
   * Write text messages to the logger
   *
   * @param method  the application level method that is writing to the log
   * @param msg string description to place in the log
   */
  public void debug(String method, String msg) {
    logger.text(DEBUG, getOwner(), getFullyQualifiedMethodName(method), msg);
  }

  /**
   * Write text messages to the logger
   *
   * @param method  the application level method that is writing to the log
   * @param message string description to place in the log
   * @param values values to place in the log
   */
  public void debug(String method, String message, Object[] values) {
    logger.text(DEBUG, getOwner(), getFullyQualifiedMethodName(method), message, values);
  }

  public void entry(String method) {
    logger.text(ENTRY, getOwner(), getFullyQualifiedMethodName(method), "Entry");
  }

  public void entry(String method, Object[] values) {
    logger.text(ENTRY, getOwner(), getFullyQualifiedMethodName(method), "Entry", values);
  }

  public void entry(String method, Object obj) {
    logger.text(ENTRY, getOwner(), getFullyQualifiedMethodName(method), "Entry", obj);
  }

  public void entry(String method, String message, Object obj) {
    logger.text(ENTRY, getOwner(), getFullyQualifiedMethodName(method), "Entry " + message, obj);
  }

  public void entry(String method, String message, Object objs[] ) {
    logger.text(ENTRY, getOwner(), getFullyQualifiedMethodName( method ), "Entry " + message, objs );
  }

  public void exit(String method) {
    logger.text(EXIT, getOwner(), getFullyQualifiedMethodName(method), "Exit");
  }

  public void exit(String method, Object[] values) {
    logger.text(EXIT, getOwner(), getFullyQualifiedMethodName(method), "Exit", values);
  }

  public void exit(String method, String message, Object[] values ) {
    logger.text(EXIT, getOwner(), getFullyQualifiedMethodName(method), "Exit " + message, values);
  }

  /**
   * Write text messages to the logger
   *
   * @param msg string description to place in the log
   */
  public void error(String method, String msg) {
    // Plain error text gets an "Error " prefix, but info, warn and debug text is written
    // unchanged.
    logger.text(ERROR, getOwner(), getFullyQualifiedMethodName(method), "Error " + msg);
  }

  /**
   * Write text messages to the logger
   *
   * @param msg string description to place in the log
   * @param t Throwable
   */
  public void error(String method, String msg, Throwable t) {
    logger.exception(ERROR, getOwner(), getFullyQualifiedMethodName(method), t, "Error " + msg);
  }

  /**
   * Write text messages to the logger
   *
   * @param msg string description to place in the log
   */
  public void info(String method, String msg) {
    logger.text(INFO, getOwner(), getFullyQualifiedMethodName(method), msg);
  }

  /**
   * Write text messages to the logger
   *
   * @param message string description to place in the log
   */
  public void warn(String method, String message) {
    logger.text(WARN, getOwner(), getFullyQualifiedMethodName(method), message);
  }

  public String getName() {
    return this.name;
  }

  /**
   * Establish a CorporateLevelLogger with the given component
   * name and tied to the filter this class automatically uses
   * @param componentName - a component identifier
   * @param messageFile - the base name of the messageKeys file
   * @return A CorporateLevelLogger
   */
  protected CorporateLevelLogger getCorpLogger( String componentName, String messageFile ) {
      CorporateLevelLogger ll = new CorporateLevelLogger();
      ll.setLevel(Level.ALL);  // set to lowest level so we don't restrict incoming msgs
      ll.setComponent(componentName);
      ll.setName(getName());

      ll.setMessageFile(messageFile);
      ll.addLogEventListener(this.filter);
      return ll;
  }

  /**
   * @return the class on whose behalf messages are logged
   */
  protected Class<? extends Object> getOwner() {
    return owner;
  }

}
