package com.ibm.storage.csm.gui.log;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ECResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.log.ILog;
import com.ibm.log.CorporateLevelLogger;
import com.ibm.log.Level;
import com.ibm.log.LevelFilter;

import java.util.Date;

/**
* A logger to be used within the CSM Management GUI
* Encapsulates the usage of a CorporateLevelLogger and LevelFilter
* and defines the output messages
* <p> Trace msgs are prefixed with
*   TRACE:, DEBUG:, INFO:, WARN:, ERROR:
*/
public class GUILogger implements ILog {

  /**
   * Entry, exit, trace, debug, info, warning, error and fatal calls go to traceLogger. Only the
   * message methods use msgLogger.
   */
  private final CorporateLevelLogger traceLogger;
  private final CorporateLevelLogger msgLogger;
  protected LevelFilter filter;
  
  /**
   * @param component - the component to associate with the logger, ie. "CSM"
   * @param messageFile - the name of the resource bundle containing the message keys and associated text
   */
  public GUILogger(String component, String messageFile) {
    // setup filtering - all loggers will send everything to the filter
    filter = new LevelFilter("LevelFilter", Level.ALL);
    
    // get corporate level loggers for trace and message
    traceLogger = getCorpLogger( component, messageFile );
    // Both loggers are built the same way and send to the same filter. The filter must be set
    // before this, because getCorpLogger registers it as a listener.
    msgLogger = getCorpLogger( component, messageFile );
  }

  /**
  * @see com.ibm.csm.log.ILog#entry(Object, String)
  */
  public void entry(Object obj, String method) {
    traceLogger.entry(Level.DEBUG_MID, obj, method);
  }

  /**
   * @see com.ibm.csm.log.ILog#entry(Object, String, String)
   */
   public void entry(Object obj, String method, String parm) {
     traceLogger.entry(Level.DEBUG_MID, obj, method, parm);
   }

   /**
    * @see com.ibm.csm.log.ILog#entry(Object, String, String)
    */
    public void keyEntry(Object obj, String method, String parm, String sessionName) {
      // sessionName is not written. This is a plain entry call.
      entry(obj, method, parm);
    }

  /**
  * @see com.ibm.csm.log.ILog#entry(Object, String, Object[])
  */
  public void entry(Object obj, String method, Object[] params) {
    traceLogger.entry(Level.DEBUG_MID, obj, method, params);
  }

  /**
   * @see com.ibm.csm.log.ILog#exit(Object, String)
   */
   public void exit(Object obj, String method) {
     traceLogger.exit(Level.DEBUG_MID, obj, method);
   }
   
   /**
    * @see com.ibm.csm.log.ILog#exit(Object, String)
    */
    public void keyExit(Object obj, String method, String sessionName) {
      // sessionName is not written.
      exit(obj, method);
    }

   /**
   * @see com.ibm.csm.log.ILog#exit(Object, String, Object)
   */
  public void exit(Object obj, String method, Object returnValue) {
    traceLogger.exit(Level.DEBUG_MID, obj, method, returnValue);
  }

  /**
   * @see com.ibm.csm.log.ILog#exit(Object, String, Object)
   */
   public void keyExit(Object obj, String method, Object returnValue, String sessionName) {
     exit(obj, method, returnValue);
   }

  /**
  * @see com.ibm.csm.log.ILog#exception(Object, String, Throwable)
  */
  public void exception(Object obj, String method, Throwable throwable) {
    traceLogger.exception(Level.ERROR, obj, method, throwable);
  }

  /**
  * @see com.ibm.csm.log.ILog#trace(Object, String, String)
  */
  public void trace(Object obj, String method, String text) {
    // Prefixes are seven characters wide, so the text lines up. " WARN: " and " INFO: " carry a
    // leading space to match "TRACE: ".
    StringBuffer sb = new StringBuffer("TRACE: ").append(text);   
    traceLogger.text(Level.DEBUG_MID, obj, method, sb.toString());
  }

  /**
   * @see com.ibm.csm.log.ILog#trace(Object, String, String, String[])
   */
   public void trace(Object obj, String method, String text, String[] infoLines) {
     StringBuffer sb = new StringBuffer("TRACE: ").append(text);
     // infoLines must not be null. Each line goes on its own line after four tabs.
     for ( int i = 0; i < infoLines.length; i++) {
       sb.append("\n");
       sb.append("\t\t\t\t").append( infoLines[i]);
     }
     traceLogger.text(Level.DEBUG_MID, obj, method, sb.toString());
   }

  /**
   * @see com.ibm.csm.log.ILog#debug(Object, String, String)
   */
   public void debug(Object obj, String method, String text) {      
     StringBuffer sb = new StringBuffer("DEBUG: ").append(text);
     traceLogger.text(Level.DEBUG_MAX, obj, method, sb.toString());
   }

   /**
     * @see com.ibm.csm.log.ILog#debug(Object, String, String)
     */
     public void keyEvent(Object obj, String method, String text, String sessionName) {      
       debug(obj, method, text);
     }

   /**
    * @see com.ibm.csm.log.ILog#debug(Object, String, String)
    */
    public void keyEvent(Object obj, String method, String text, String[] infoLines, String sessionName) {      
      // Only text is written. infoLines and sessionName are dropped.
      debug(obj, method, text);
    }

  /**
  * @see com.ibm.csm.log.ILog#fatal(Object, String, String)
  */
  public void fatal(Object obj, String method, String text) {
    StringBuffer sb = new StringBuffer("FATAL: ").append(text);
    traceLogger.text(Level.FATAL, obj, method, sb.toString());
  }

  /**
  * @see com.ibm.csm.log.ILog#error(Object, String, String)
  */
  public void error(Object obj, String method, String text) {
    StringBuffer sb = new StringBuffer("ERROR: ").append(text);
    traceLogger.text(Level.ERROR, obj, method, sb.toString());
  }

  /**
  * @see com.ibm.csm.log.ILog#error(Object, String, String, String[])
  */
  public void error(Object obj, String method, String text,
                    String[] infoLines) {
    StringBuffer sb = new StringBuffer("ERROR: ").append(text);
    // infoLines must not be null here.
    for ( int i = 0; i < infoLines.length; i++) {
      sb.append("\n");
      sb.append("\t\t\t\t").append( infoLines[i]);
    }
    traceLogger.text(Level.ERROR, obj, method, sb.toString());
  }

  /**
  * @see com.ibm.csm.log.ILog#warning(Object, String, String)
  */
  public void warning(Object obj, String method, String text) {
    StringBuffer sb = new StringBuffer(" WARN: ").append(text);
    traceLogger.text(Level.WARN, obj, method, sb.toString());
  }

  /**
  * @see com.ibm.csm.log.ILog#info(Object, String, String)
  */
  public void info(Object obj, String method, String text) {
    StringBuffer sb = new StringBuffer(" INFO: ").append(text);
    traceLogger.text(Level.INFO, obj, method, sb.toString());
  }

  /**
   * @see com.ibm.csm.log.ILog#info(Object, String, String)
   */
   public void info(Object obj, String method, String text, String[] infoLines) {
     StringBuffer sb = new StringBuffer(" INFO: ").append(text);
     for ( int i = 0; i < infoLines.length; i++) {
       sb.append("\n");
       sb.append("\t\t\t\t").append( infoLines[i]);
     }
     traceLogger.text(Level.INFO, obj, method, sb.toString());
   }

  /**
  * @see com.ibm.csm.log.ILog#message(Object, String, String)
  */
  public void message(Object obj, String method, String msgKey) {
	// The current date, formatted by RMUtil, is the only insert passed with the key.
	msgLogger.message(Level.INFO, obj, method, msgKey, RMUtil.getFormattedDate(new Date()));
	
  }

  /**
  * @see com.ibm.csm.log.ILog#message(Object, String, String, String[])
  */
  public void message(Object obj, String method, String msgKey,
                      String[] inserts) {
    msgLogger.message(Level.INFO, obj, method, msgKey, RMUtil.insertDate(inserts, null));
  }

  /**
  * @see com.ibm.csm.log.ILog#message(Object, String, CmdResult)
  */
  public void message(Object obj, String method, CmdResult cmdResult) {
    // cmdResult must not be null, or the final getMsgKey call throws. The first matching type
    // wins. In each branch the sub-results are logged first, then the result's own message.
    if (cmdResult instanceof RMCmdResult) {
      RMCmdResult rmCmdResult = (RMCmdResult)cmdResult;
      CmdResult[] results = rmCmdResult.getResults();
      if (results != null) {
        for (int i=0; i<results.length; i++) {
          // Null sub-results and sub-results without a message key are skipped.
          if (results[i] != null  &&  results[i].getMsgKey() != null) {
            msgLogger.message(Level.INFO, 
							  obj, 
							  method, 
							  results[i].getMsgKey(), 
							  RMUtil.insertDate(results[i].getInserts(), rmCmdResult.getBaseDate()));
          }
        }
      }
      if (cmdResult.getMsgKey() != null) {
        msgLogger.message( Level.INFO, 
				           obj, 
						   method,	
						   cmdResult.getMsgKey(), 
						   RMUtil.insertDate(cmdResult.getInserts(), cmdResult.getBaseDate()));
      }
    }
    else if (cmdResult instanceof ElementCatalogResult) {
      ElementCatalogResult ecr = (ElementCatalogResult)cmdResult;
      ECResult[] ecCmdResult = ecr.getECresults();
      if (ecCmdResult != null) {
        for (int i=0; i<ecCmdResult.length; i++) {
          if (ecCmdResult[i] != null  &&  ecCmdResult[i].getMsgKey() != null) {
            msgLogger.message(Level.INFO, 
							  obj, 
							  method, 
							  ecCmdResult[i].getMsgKey(), 
							  RMUtil.insertDate(ecCmdResult[i].getInserts(), ecCmdResult[i].getBaseDate()));
          }
        }
      }
      if (cmdResult.getMsgKey() != null) {
        msgLogger.message( Level.INFO, 
				   		   obj, 
						   method,	
						   cmdResult.getMsgKey(), 
						   RMUtil.insertDate(cmdResult.getInserts(), cmdResult.getBaseDate()));
      }
    }
    else if (cmdResult instanceof CommandResult) {
      CommandResult cmdr = (CommandResult)cmdResult;
      CommandResult[] cmdrArr = cmdr.getTheResults();
      if (cmdrArr != null) {
        int arrLen = cmdrArr.length;
        for (int i=0; i<arrLen; i++) {
          if (cmdrArr[i] != null  &&  cmdrArr[i].getMsgKey() != null) {
            msgLogger.message(Level.INFO, 
							  obj, 
							  method, 
							  cmdrArr[i].getMsgKey(), 
							  RMUtil.insertDate(cmdrArr[i].getInserts(), cmdrArr[i].getBaseDate()));
          }
        }
      }
      if (cmdResult.getMsgKey() != null) {
        msgLogger.message( Level.INFO, 
				 		   obj, 
						   method,	
						   cmdResult.getMsgKey(), 
						   RMUtil.insertDate(cmdResult.getInserts(), cmdResult.getBaseDate()));
      }
    }
    else if (cmdResult.getMsgKey() != null) {
      msgLogger.message(Level.INFO, 
					    obj, 
					    method, 
						cmdResult.getMsgKey(), 
						RMUtil.insertDate(cmdResult.getInserts(), cmdResult.getBaseDate()));
    }
    
  }

  /**
  * @see com.ibm.csm.log.ILog#isLogging()
  */
  public boolean isLogging() {
    return traceLogger.isLogging();
  }

  /**
  * @see com.ibm.csm.log.ILog#isDebug()
  */
  public boolean isDebug() {
    // A level is enabled when the logger's level value is at or below the threshold. A lower
    // configured level turns on more of the is* checks.
    if (traceLogger.getLevel().getValue() <= 1000) return true;
    else return false;
  }

  /**
  * @see com.ibm.csm.log.ILog#isTrace()
  */
  public boolean isTrace() {
    // isTrace and isEntryExit share the threshold of 2000.
    if (traceLogger.getLevel().getValue() <= 2000) return true;
    else return false;
  }

  /**
  * @see com.ibm.csm.log.ILog#isFatal()
  */
  public boolean isFatal() {
    if (traceLogger.getLevel().getValue() <= 7000) return true;
    else return false;
  }

  /**
  * @see com.ibm.csm.log.ILog#isWarning()
  */
  public boolean isWarning() {
    if (traceLogger.getLevel().getValue() <= 5000) return true;
    else return false;
  }

  /**
  * @see com.ibm.csm.log.ILog#isError()
  */
  public boolean isError() {
    if (traceLogger.getLevel().getValue() <= 6000) return true;
    else return false;
  }

  /**
  * @see com.ibm.csm.log.ILog#isInfo()
  */
  public boolean isInfo() {
    if (traceLogger.getLevel().getValue() <= 4000) return true;
    else return false;
  }

   /**
   * @see com.ibm.csm.log.ILog#isEntryExit()
   */
  public boolean isEntryExit() {
    if (traceLogger.getLevel().getValue() <= 2000) return true;
    else return false;
  }

  /**
   * Establish a CorporateLevelLogger with the given component
   * name and tied to the filter this class automatically uses.
   * @param component - a component identifier
   * @param messageFile - the base name of the messageKeys file
   * @return A CorporateLevelLogger
   */
  protected CorporateLevelLogger getCorpLogger( String component, String messageFile ) {
      CorporateLevelLogger ll = new CorporateLevelLogger();
      // The logger passes everything on. Any filtering by level is left to the filter it reports
      // to.
      ll.setLevel(Level.ALL);  // set to lowest level so we don't restrict incoming msgs
      ll.setComponent(component);
      // Both loggers built by this class get the same name.
      ll.setName("GUILogger");

      ll.setMessageFile(messageFile);
      ll.addLogEventListener(this.filter);
      return ll;
  }
}
