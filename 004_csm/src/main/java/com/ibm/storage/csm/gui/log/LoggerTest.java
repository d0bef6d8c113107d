/*
 * Manual driver that fetches loggers from LoggerFactory and writes entry, info, debug, warning,
 * error and exit records to each. The second "ConsoleLogger" lookup reuses the base logger that
 * the inner class's call cached.
 */
package com.ibm.storage.csm.gui.log;

public class LoggerTest {

  /**
   * Number of debug lines each testLogger run writes.
   */
  private static int NUM_ENTRIES = 250;

  public LoggerTest() {
    // If the configuration has no "ServletLogger" entry, LoggerFactory falls back to a
    // ConsoleLogger.
    Logger myLogger = LoggerFactory.getLogger("ServletLogger", LoggerTest.class);
    testLogger(myLogger);

    AnotherTest at = new AnotherTest();
    at.runMyTest();

    Logger myConsoleLogger = LoggerFactory.getLogger("ConsoleLogger", LoggerTest.class);
    testLogger(myConsoleLogger);
  }

  private class AnotherTest {
    public void runMyTest() {
      Logger log = LoggerFactory.getLogger("ConsoleLogger", AnotherTest.class );
      log.error("runMyTest", "fortunately, this is a fake error");
    }
  }

  private void testLogger(Logger log) {
    log.entry("testLogger");
    log.info("testLogger", "Now running a log test with " + NUM_ENTRIES + " number of entries.");
    for (int i=0; i < NUM_ENTRIES; i++) {
      log.debug("testLogger", "Test log entry #" + i);
    }

    log.warn("testLogger", "Test warning");
    log.error("testLogger", "Test error");
    log.debug("testLogger", "Test debug");

    log.exit("testLogger");
  }

  public static void main(String[] args) {
    System.out.println("Current working directory is: " + System.getProperty("user.dir"));
    new LoggerTest();
  }
}
