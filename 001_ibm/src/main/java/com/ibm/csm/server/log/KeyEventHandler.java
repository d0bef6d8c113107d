package com.ibm.csm.server.log;

import com.ibm.csm.server.CSMConfiguration;

/**
 * Log file handler class for the key event log.
 *
 */
public class KeyEventHandler extends BaseFileHandler {
    /**
     * Default constructor.
     *
     * Sets up the log file name, location and rollover characteristics.
     * Initializes the file handler.
     */
    public KeyEventHandler() {
        // The size keys sit under keyEventlog.file, the qualifier KeyEventLogger returns. The
        // defaults are larger than in the other handlers: 10 files of 10 * 1024 = 10240.
        fileName = CSMConfiguration.get("keyEventlog.file", "keyEventTrace.log");
        fileDir = CSMConfiguration.get("keyEventlog.fileDir", DEFAULT_CSM_SERVER_LOGGING_DIR);
        maxFiles = CSMConfiguration.get("keyEventlog.file.maxFiles", 10);
        maxFileSize = CSMConfiguration.get("keyEventlog.file.maxFileSize", 10 * 1024);
        setup();
    }
}
