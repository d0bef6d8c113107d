package com.ibm.csm.server.log;

import com.ibm.csm.server.CSMConfiguration;

/**
 * Log file handler class for the DBCFG log.
 *
 *
 */
public class DBCfgHandler extends BaseFileHandler {
    /**
     * Default constructor.
     *
     * Sets up log file name, location and rollover characteristics.
     * Initializes the file handler.
     */
    public DBCfgHandler() {
        // Keys use the log.dbcfg prefix, which DBCfgLog also returns as its property qualifier.
        fileName = CSMConfiguration.get("log.dbcfg.file", "dbCfgTrace.log");
        fileDir = CSMConfiguration.get("log.dbcfg.fileDir", DEFAULT_CSM_SERVER_LOGGING_DIR);
        maxFiles = CSMConfiguration.get("log.dbcfg.maxFiles", 5);
        maxFileSize = CSMConfiguration.get("log.dbcfg.maxFileSize", 1024);
        // Must follow the four assignments, because setup() reads these fields.
        setup();
    }
}
