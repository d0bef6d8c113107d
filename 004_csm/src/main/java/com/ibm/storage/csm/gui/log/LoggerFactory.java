package com.ibm.storage.csm.gui.log;

import com.ibm.storage.csm.gui.util.ConfigurationManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class LoggerFactory {
  /**
   * Base name of the logging properties file that the static block loads.
   */
  public static final String LOG_CONFIG_FILE_PROPERTY = "com.ibm.csm.gui.log.LogConfig";
  
  // Filename for the logging configuration file, without the .properties at the end.
  public static final String DEFAULT_LOG_CONFIG_FILE = "logging";
  private static final String DEFAULT_LOGGER = "com.ibm.storage.csm.gui.log.ConsoleLogger";
  private static final String APPLICATION_DIR_DEFAULT = System.getProperty("user.home");
  private static Hashtable<String, Logger> loggerTable = new Hashtable<String, Logger>();
  private static ConfigurationManager config = null;
  private static Properties variableDeclarations;

  static {
    variableDeclarations = new Properties();
    // ${app.dir} defaults to the user's home directory. setVariable can replace it.
    variableDeclarations.put( "${app.dir}", APPLICATION_DIR_DEFAULT);

    try {
      config = new ConfigurationManager( DEFAULT_LOG_CONFIG_FILE );
    }
    catch (Exception e) {
      // If loading fails, a ConfigurationManager is built without the file. Every lookup then
      // returns its default, so each logger becomes a ConsoleLogger.
      System.err.println( "Unable to load properties file: " + e.getMessage());
      config = new ConfigurationManager();
    }
  }

  /**
   * Stores a value for a variable that may appear inside the logging
   * properties file, such as ${app.dir}.
   *
   * @param variable for instance ${app.dir}
   * @param value the value of the given variable
   */
  public static void setVariable( String variable, String value) {
    variableDeclarations.put(variable, value);  
  }

  /**
   * Retrieve a handle to logger documented within the logging.properties file.  Where the logger
   * should send messages is completely up to how the logging.properties file is set up.
   *
   * @param loggerName the unique name of the logger sought after in the logging.properties file
   * @param owner the class on whose behalf messages are logged
   * @return a logger sharing the base logger of the given name
   */
  public synchronized static Logger getLogger(String loggerName, Class<? extends Object> owner) {
    // Each call returns a new wrapper for the given owner. The base logger is shared by all
    // callers that use the same name.
    Logger baseLogger = getBaseLogger( loggerName );
    Logger sharedLogger = new SharedLogger( baseLogger, owner);
    return sharedLogger;
  }


  private static Logger getBaseLogger( String loggerName ) {
    // There is no locking here. It relies on getLogger being synchronized, so only one base logger
    // is made and cached per name.
    Logger logger = loggerTable.get( loggerName );
    if (logger == null) {
      logger = createBaseLogger( loggerName );
    }
    return logger;

  }

  private static Logger createBaseLogger(String loggerName) {
    Logger baseLogger = null;

    // The logger name itself is the property key, and its value is the class to build. Without the
    // key, ConsoleLogger is used.
    String loggerClassName = config.getPropertyValue(loggerName, DEFAULT_LOGGER);
    // now get the class for that
    Class<? extends Logger> loggerClass = null;
    try {
      loggerClass = (Class<? extends Logger>)Class.forName(loggerClassName);
    }
    catch(ClassNotFoundException e) {
      // An unknown class name falls back to ConsoleLogger, and the fallback is reported on
      // System.err.
      loggerClass = ConsoleLogger.class;
      System.err.println("Unable to load logger type: " + loggerClassName + ".  Using default instead.");
    }

    try {
      // always want to use the same signature to make creation simple
      Constructor c = loggerClass.getConstructor(new Class[] {String.class, String.class} );

      // The class needs a public (String, String) constructor. It gets the logger name and the
      // "CGMessages" message file.
      baseLogger = (Logger)c.newInstance(new Object[] {loggerName, "CGMessages"} );
    }
    catch(InstantiationException ie) {
      error("Unable to create logger of type " + loggerClassName + ", the logger is not an instantiatable " +
            "type.  Using " + ConsoleLogger.class.getName() + " as the logger instead.");
    }
    catch(IllegalAccessException iae) {
      error("Unable to create logger of type " + loggerClassName + ". Using " + ConsoleLogger.class.getName() +
            " as the logger instead.");
    }
    catch(NoSuchMethodException nsme) {
      error("Unable to create logger of type " + loggerClassName + ". The Constructor(String, String) was " +
            "not defined. Using " + ConsoleLogger.class.getName() + " as the logger instead.");
    }
    catch(InvocationTargetException ite) {
      error("Unable to create logger of type " + loggerClassName + ". An error was thrown by the constructor" +
            " of " + loggerClassName + ". Using " + ConsoleLogger.class.getName() + " as the logger instead.");
    }
    finally {
      // After any of the reflection failures caught above, a ConsoleLogger with the same name and
      // message file is used.
      if ( baseLogger == null ) {
        // something must have gone wrong: create a ConsoleLogger instead
        baseLogger = new ConsoleLogger(loggerName, "CGMessages");
      }
    }

    // The logger reads its settings with each variable of setVariable replaced by its value.
    ConfigurationManager settings = new ConfigurationManager();
    for (Enumeration<?> keys = config.getPropertyKeys(); keys.hasMoreElements(); ) {
      String key = (String)keys.nextElement();
      String value = config.getPropertyValue(key);
      for (String variable : variableDeclarations.stringPropertyNames()) {
        value = value.replace(variable, variableDeclarations.getProperty(variable));
      }
      settings.setPropertyValue(key, value);
    }

    // The logger is given its handler before it is cached, so a logger from the table has always
    // been initialized.
    baseLogger.initializeLogger(settings);

    // store it so that we don't have to recreate it again
    loggerTable.put(loggerName, baseLogger);

    return baseLogger;
  }


  private static void error( String errorString ) {
    System.err.println("LoggerFactory: " + errorString);
  }



}
