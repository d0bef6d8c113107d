package com.ibm.csm.server.log;

/**
 * Class for the DBCFG logging trace, a Replication Manager logging substream.
 *
 *
 */
public class DBCfgLog extends Logger {
    /**
     * Private, so the static log field below is the only instance.
     */
    private DBCfgLog(String name) {
        super(name);
    }

    @Override
    public String getPropertyQualifier() {
        return "log.dbcfg";
    }

    // singleton logger
    public static DBCfgLog log = new DBCfgLog("DBCFG");
}
