package com.ibm.storage.csm.gui.log;

import com.ibm.log.FileHandler;
import com.ibm.log.StreamHandler;
import com.ibm.storage.csm.gui.util.ConfigurationManager;

public class FileLogger extends Logger {

  public FileLogger(String loggerName, String messageFile) {
    super(loggerName, messageFile);
  }

  protected StreamHandler setupHandler(ConfigurationManager config) {
    // get values for this particular logger's file properties
    String fileKey = this.name + ".file";
    String filename = config.getPropertyValue(fileKey, "csmGuiTrace.log");

    String maxFileKey = this.name + ".file.maxFiles";
    int maxFiles = 5;  // defaults to 5 files
    try {
      // A value that is not a number keeps the default of 5. Zero or negative numbers are passed
      // on unchecked.
      maxFiles = Integer.parseInt(config.getPropertyValue(maxFileKey, "5"));
    }
    catch(NumberFormatException e) {
      // just leave the max files at 5
    }

    String maxFileSizeKey = this.name + ".file.maxFileSize";

    int maxFileSize = 1024;   // default is 1024
    try {
      // A value that is not a number keeps the default of 1024.
      maxFileSize = Integer.parseInt(config.getPropertyValue(maxFileSizeKey, "1024"));
    }
    catch(NumberFormatException e) {
      // just leave the max file size at 1024
    }

    FileHandler fh = new FileHandler();
    fh.setFileName(filename);
    fh.setMaxFiles(maxFiles);
    fh.setMaxFileSize(maxFileSize);
    fh.setFormatter(new TraceFormatter());

    return fh;
  }

}
