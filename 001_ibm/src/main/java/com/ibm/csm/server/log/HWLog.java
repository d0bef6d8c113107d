package com.ibm.csm.server.log;

import com.ibm.csm.log.ILog;

/**
 * This class delegates static method calls to the Replication Manager core logging routines.
 *
 */
public class HWLog {
    public static ILog log = BaseLog.logMapping;
}
