package com.ibm.csm.server.log;

import com.ibm.csm.log.ILog;

/**
 * Static access to the RM logger through the com.ibm.csm.log.ILog interface, as RMLog.log.xxx
 */
public class RMLog {
    /** static access to the RM logger */
    public static ILog log = BaseLog.logMapping;
}
