/*
 * Logger whose setupHandler, called from initializeLogger, sends records to a console handler
 * formatted by TraceFormatter and ignores the configuration it is given.
 */
package com.ibm.storage.csm.gui.log;

import com.ibm.log.ConsoleHandler;
import com.ibm.log.StreamHandler;
import com.ibm.storage.csm.gui.util.ConfigurationManager;

public class ConsoleLogger extends Logger {

  public ConsoleLogger(String loggerName, String messageFile) {
    super(loggerName, messageFile);
  }

  protected StreamHandler setupHandler(ConfigurationManager config) {
    // create a ConsoleHandler w/a TraceFormatter
    ConsoleHandler ch = new ConsoleHandler();
    ch.setFormatter(new TraceFormatter());
    return ch;
  }

}
