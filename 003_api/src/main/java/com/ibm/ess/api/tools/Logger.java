/*
 * Sets up one shared level logger when the class loads and offers static methods that log a single
 * formatted line. The static initializer loads properties from a chain of fallback locations. It
 * then attaches a level-filtered console, trace file, error file and socket handler, each only if
 * its property is true. It also fixes whether debug output is on and publishes the path of a
 * client logging properties file as a system property. Each logging call builds a "thread TYPE:
 * class.method: message" line and hands it to the logger. Extra socket handlers can be added and
 * removed by name at run time.
 */
package com.ibm.ess.api.tools;

import com.ibm.log.ConsoleHandler;
import com.ibm.log.FileHandler;
import com.ibm.log.Formatter;
import com.ibm.log.Level;
import com.ibm.log.LevelFilter;
import com.ibm.log.LevelLogger;
import com.ibm.log.LogEvent;
import com.ibm.log.LogEventListener;
import com.ibm.log.SocketHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Logger {

	/**
	 * Counts active socket handlers. It is set to 1 when socket tracing is configured at load
	 * time, raised by addSocketHandler and lowered by removeSocketHandler on a name match.
	 */
	private static int socketLoggerCount = 0;

	/**
	 * Falls back from server.root to user.dir and then to "."; with neither set and "/" as the
	 * separator, the properties directory becomes "./properties".
	 */
	private static final String WAS_HOME = System.getProperty(
			"server.root",
			System.getProperty("user.dir", "."));
	
	private static final String DIRECTORY_SEPARATOR = System.getProperty("file.separator", "/");
	
	public static final String LOG_ID = "<FCCW>";
	private static final String PROPERTY_FILE_DIRECTORY = "properties";
	private static final String PROPERTY_FILE_LOCATION = WAS_HOME + DIRECTORY_SEPARATOR + PROPERTY_FILE_DIRECTORY;

	private final static LevelLogger logger;
	/**
	 * Fixed at load time. It is true only when trace logging is on and its level is ALL or
	 * contains DEBUG.
	 */
	private static boolean isDebugEnabled;    

	static
	{
		Properties props = new Properties();

		System.out.println(LOG_ID + " STARTING THE CCW LOGGER!!!!!!!!!!!!!!!!!!!!");

		InputStream in = null;

		// First check for a logging properties file at CSM_HOME/config,
		// then for essclientlogging.properties in the properties dir
		String propertyDir = PROPERTY_FILE_LOCATION;

		// Each fallback below runs only if the previous load threw. getResourceAsStream returns
		// null for a missing resource, and Properties.load(null) throws NullPointerException,
		// which is caught as Exception and moves on to the next source.
		try 
		{
		
			// Look for advanced tpcr logging
			String tpcrHome = null;
			try {
				tpcrHome = System.getenv("CSM_HOME");
			} catch (Throwable t) {}
			
			// propertyDir keeps this value even if loading from it fails, so the system property
			// set at the end of the initializer still points here.
			if (tpcrHome != null) {
				propertyDir = tpcrHome + File.separator + "config";
			}
			
			in = new FileInputStream(propertyDir + "/essclientlogging.properties");
			props.load(in);
			System.out.println(LOG_ID
					+ " Found client logging properties from properties/essclientlogging.properties");
			
		} catch (Exception e) {
			System.out
					.println(LOG_ID
							+ " Can't find any properties files using FileInputStream on client");
			InputStream in2 = null;
			try {

				in2 = Logger.class.getResourceAsStream("/essclientlogging.properties");
				props.load(in2);
				System.out
						.println(LOG_ID
								+ " Found client logging properties from /essclientlogging.properties using getResourceStream");

			} catch (Exception e2) {
				System.out
						.println(LOG_ID
								+ " Can't find essclientlogging.properties, attempting 800 server values.");

				// check for logging props in resource stream
				InputStream in3 = null;
				try {
					in3 = Logger.class
							.getResourceAsStream("/essserverlogging.properties");
					props.load(in3);
					System.out
							.println(LOG_ID
									+ " Found ESS800 logging properties from essserverlogging.properties");
				} catch (Exception e3) {
					System.out
							.println(LOG_ID
									+ " Can't find essserverlogging.properties, attempting DS6000 server values.");

					// check for server props
					InputStream in4 = null;
					try {
						in4 = new FileInputStream("/lic/essni/etc/fccwlogging.properties");
						props.load(in4);
						System.out
								.println(LOG_ID
										+ " Found DS6000 logging properties from fccwlogging.properties");
					} catch (Exception e4) {
						System.out
								.println(LOG_ID
										+ " Can't find fccwlogging.properties, attempting DS8000 server values");
						// check for server props
						InputStream in5 = null;
						try {
							in5 = new FileInputStream("/essni/etc/fccwloggingMM.properties");
							props.load(in5);
							System.out
									.println(LOG_ID
											+ " Found DS8000 logging properties from fccwloggingMM.properties");
						} catch (Exception e5) {
							// If every source fails, props is empty, so every switch defaults to
							// false: no handlers are attached and debug stays off.
							System.out
									.println(LOG_ID
											+ " Can't find fccwlogging.properties, tracing will be disabled");
						}finally
						{
							// Each stream is closed in the finally block at its own nesting level,
							// so a stream opened by a failed attempt is still closed.
							try{ if (in5!=null) in5.close(); }catch (IOException ie) { ; };
						}
					}finally
					{
						try{ if (in4!=null) in4.close(); }catch (IOException ie) { ; };
					}

				}finally
				{
					try{ if (in3!=null) in3.close(); }catch (IOException ie) { ; };
				}
				
			}finally
			{
				try{ if (in2!=null) in2.close(); }catch (IOException ie) { ; };
			}
			
		}finally 
		{
			try{ if (in!=null) in.close(); }catch (IOException ie) { ; };
		}
	
		// The logger itself accepts every level; filtering is left to the LevelFilter placed in
		// front of each handler.
		logger = new LevelLogger();
		logger.setLevel(Level.ALL);

		boolean consoleLog = Boolean.valueOf(
				props.getProperty("console.log", "false")).booleanValue();

		// setup the console logging
		if (consoleLog) {
			ConsoleHandler h = new ConsoleHandler();
			Level level = Level.getLevel(props.getProperty("console.level",
					"ALL"));
			// A null result from getLevel, for a name it does not recognise, falls back to ALL
			// rather than disabling the handler.
			level = level != null ? level : Level.ALL;
			h.setFormatter(new APIFormatter());
			LevelFilter filter = new LevelFilter("LevelFilter", level);
			filter.addLogEventListener(h);

			logger.addLogEventListener(filter);
		}

		//
		// setup trace logging
		boolean tracelog = Boolean
				.valueOf(props.getProperty("trace.log", "false")).booleanValue();
		
			
		if (tracelog) {
			FileHandler h = setupFileHandler(props, "trace");
			String levelString = props.getProperty("trace.level","ALL");
			// The default "ALL", or any name containing DEBUG in any case (for example "debug"),
			// turns debug on; "INFO" turns it off.
			if (levelString != null
					&& (levelString.toUpperCase().equals("ALL") || levelString
							.toUpperCase().indexOf("DEBUG") > -1)) {
				isDebugEnabled = true;
			} else {
				isDebugEnabled = false;
			}
			Level level = Level.getLevel(levelString);
			level = level != null ? level : Level.ALL;
			h.setFormatter(new APIFormatter());
			LevelFilter filter = new LevelFilter("LevelFilter", level);
			filter.addLogEventListener(h);

			logger.addLogEventListener(filter);

		} else {
			isDebugEnabled = false; // no debugging when trace is not enabled
		}

		//
		// setup error logging
		boolean errorLog = Boolean.valueOf(
				props.getProperty("error.log", "false")).booleanValue();
		
		if (errorLog) {
			FileHandler h = setupFileHandler(props, "error");
			// The error file handler ignores trace.level and always uses an ERROR threshold.
			LevelFilter filter = new LevelFilter("LevelFilter", Level.ERROR);
			h.setFormatter(new APIFormatter());
			filter.addLogEventListener(h);

			logger.addLogEventListener(filter);
		}

		//
		// setup socket trace logging
		boolean socketTraceLog = Boolean.valueOf(
				props.getProperty("trace.socket", "false")).booleanValue();
		
		if (socketTraceLog) {
			SocketHandler h = setupSocketHandler(props);

			// Counts the socket handler configured here, so isSocketLoggingEnabled reports true
			// from startup.
			socketLoggerCount = 1;

			// Socket tracing reuses trace.level, not a setting of its own.
			Level level = Level.getLevel(props.getProperty("trace.level", "ALL"));
			level = level != null ? level : Level.ALL;
			h.setFormatter(new APIFormatter());
			LevelFilter filter = new LevelFilter("LevelFilter",	level);
			filter.addLogEventListener(h);

			logger.addLogEventListener(filter);

		}

		if (isDebugEnabled) {
			System.out.println(LOG_ID + " Trace debugging IS enabled");
		} else {
			System.out.println(LOG_ID + " Trace debugging is NOT enabled");
		}
		
		// This property is used by the NI Client (Comm Protocol)
		System.setProperty("com.ibm.storage.ess.ni.logging", propertyDir + DIRECTORY_SEPARATOR + "niClientLogging.properties");

	}

	///
	// open entry point methods
	///
	public static void entry(Object obj, String meth, String msg) {
		// entry and exit do not check isDebugEnabled, unlike debug; only the handler filters
		// decide whether they appear.
		logMessage("ENTRY", obj, meth, msg, Level.DEBUG_MIN);
	}

	public static void exit(Object obj, String meth, String msg) {
		logMessage("EXIT", obj, meth, msg, Level.DEBUG_MIN);
	}

	public static void fatal(Object obj, String meth, String msg) {
		logMessage("FATAL", obj, meth, msg, Level.FATAL);
	}

	public static void error(Object obj, String meth, String msg) {
		logMessage("ERROR", obj, meth, msg, Level.ERROR);
	}
	
	public static void warn(Object obj, String meth, String msg) {
		logMessage("WARN", obj, meth, msg, Level.WARN);
	}

	public static void info(Object obj, String meth, String msg) {
		logMessage("INFO", obj, meth, msg, Level.INFO);
	}

	/**
	 * Skips building the message when debug is off. Because the flag is fixed at load time,
	 * changing it later has no effect.
	 */
	public static void debug(Object obj, String meth, String msg) {
		if (isDebugEnabled)
			logMessage("DEBUG", obj, meth, msg, Level.DEBUG_MIN);
	}

	public static boolean debugEnabled() {
		return isDebugEnabled;
	}

	/**
	 * Exceptions are always logged at ERROR, and the stack trace is added by the formatter.
	 */
	public static void exception(Object obj, String meth, Throwable t) {
		logException("ERROR", obj, meth, t);
	}
	
	/**
	 * This is the final method that does the actual logging.
	 * 
	 * @param  type   	           The type of logging that was requested by
	 * 							   the calling class. For example FATAL, ERROR, WARN, INFO, etc.
	 * @param  obj                 reference to the instance
	 * 							   object that is doing the logging.
	 * @param  method              The calling methods name.
	 * @param  msg                 The message to be logged.
	 * @param  level               The level the message is logged at.
	 */
	private static void logMessage(String type, Object obj, String method,	String msg, Level level) 
	{
		// obj, method and msg must be non-null, since their length() is read here. The fixed
		// separators add up to exactly the padding of 10. For thread "main", type "INFO", class
		// "a.B", method "run" and msg "hi", the capacity is 16 + 10 = 26, which equals the length
		// of "  main   INFO: a.B.run: hi".
		String threadName = Thread.currentThread().getName();
		String className = getClassName(obj);
		int padding = 10;
		int optimalSize = threadName.length() + type.length() + className.length() +
		                  method.length() + msg.length() + padding;
		String formattedMsg = new StringBuffer(optimalSize)
			.append("  ")
			.append(threadName)
			.append("   ")
			.append(type)
			.append(": ")
			.append(className)
			.append(".")
			.append(method)
			.append(": ")
			.append(msg)
			.toString();
		logger.text(level, formattedMsg);
	}

	private static void logException(String type, Object obj, String methodName, Throwable e) 
	{
		String threadName = Thread.currentThread().getName();
		String className = getClassName(obj);
		int padding = 10;
		// There is no message part here; the separators use 8 of the 10 padding characters, and
		// the throwable is passed to the logger separately.
		int optimalSize = threadName.length() + type.length() + className.length() +
		                  methodName.length() + padding;
		String formattedMsg = new StringBuffer(optimalSize)
			.append("  ")
			.append(threadName)
			.append("   ")
			.append(type)
			.append(": ")
			.append(className)
			.append(".")
			.append(methodName)
			.toString();
		logger.exception(Level.ERROR,  e, formattedMsg);
	}
	
	/**
	 * logMessage and logException pass a parameter declared as Object, so this overload is always
	 * the one they use. A String argument therefore logs as "java.lang.String", not as the string
	 * itself.
	 */
	protected static String getClassName(Object obj)
	{
		// the fully qualified class name of the logging instance
		return obj.getClass().getName();
	}
	
	protected static String getClassName(String obj)
	{
		return obj;
	}

	///
	// Method used to retrieve Int property values
	///
	private static int getIntPropertyValue(Properties props, String key, int defaultInt) {
		// A missing key gives parseInt(null), which throws NumberFormatException just as a
		// non-numeric value does, so both return the default.
		try {
			int i = Integer.parseInt(props.getProperty(key));
			return i;
		} catch (NumberFormatException nfe) {
			return defaultInt;
		}
	}

	// Methods used to enable or disable socket tracing
	public static synchronized boolean isSocketLoggingEnabled() {
		return (socketLoggerCount > 0);
	}

	/**
	 * Handlers added here go straight onto the logger without a LevelFilter, so they receive every
	 * level. The name is what removeSocketHandler matches on later.
	 */
	public static synchronized void addSocketHandler(String name, int port) {

		SocketHandler h = new SocketHandler();
		h.setServer(name);
		h.setPort(port);
		h.setFormatter(new APIFormatter());
		h.setName(name);
		logger.addLogEventListener(h);
		socketLoggerCount++;
	}

	public static synchronized void removeSocketHandler(String name) {

		// Only the first listener whose name matches is removed and closed. If nothing matches,
		// the count is left unchanged.
		LogEventListener[] lel = logger.getLogEventListeners();
		for (int i = 0; i < lel.length; i++) {
			if (lel[i].getName().equals(name)) {
				socketLoggerCount--;
				logger.removeLogEventListener(lel[i]);
				lel[i].close();
				break;
			}
		}

	}


	private static SocketHandler setupSocketHandler(Properties props) {

		SocketHandler h = new SocketHandler();

		String server = props.getProperty("trace.socket.server");
		if (server != null) {
			h.setServer(server);
		}

		// A missing, non-numeric or non-positive port leaves the handler's own default port in
		// place.
		int port = getIntPropertyValue(props, "trace.socket.port", 0);
		if (port > 0) {
			h.setPort(port);
		}

		return h;
	}

	private static FileHandler setupFileHandler(Properties props,
			               String fileLogType) {

		// For "trace", the defaults are directory "logs/trace", file "trace.log", 5 files and 1024
		// KB per file.
		String fileDir = props.getProperty(fileLogType + ".file.fileDir", "logs/" + fileLogType);
		String fileName = props.getProperty(fileLogType + ".file.fileName", fileLogType + ".log");
		int maxFiles = getIntPropertyValue(props, fileLogType + ".file.maxFiles", 5);
		int maxFileSize = getIntPropertyValue(props, fileLogType + ".file.maxFileSize", 1024); // in
		// kb = 1MB
		boolean appending = Boolean.valueOf(
				props.getProperty(fileLogType + ".file.appending", "true"))
				.booleanValue();

		FileHandler h = new FileHandler();
		h.setFileName(fileName);
		h.setFileDir(fileDir);
		h.setMaxFiles(maxFiles);
		h.setMaxFileSize(maxFileSize);
		return h;
	}


	/**
	 * Renders an event as its message text. If the event carries a stack trace, the trace follows
	 * on a new, indented line when the event has text, and straight after the message when it does
	 * not.
	 */
	private static class APIFormatter extends Formatter
	{
		private static final long serialVersionUID = -8526713314252705968L;

	   protected String getText(LogEvent logevent)
	   {
	      java.lang.StringBuffer bfr = new StringBuffer(256);
	      bfr.append(getMessage(logevent));
	      String stackTrace = logevent.getStackTrace();
	      if (stackTrace != null)
	      {
		         String textOrKey = logevent.getText();
		         if (textOrKey != null)
		         {
		            bfr.append(lineSep);
		            bfr.append("  ");
		         }
	         bfr.append(stackTrace);
	      }
	      return bfr.toString();
	   }
	}

}
