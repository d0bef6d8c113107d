/*
 * Records the result of a detailed GM master status query as one comma-separated line, written
 * twice. One copy goes to the trace stream at debug with an x51 Query prefix, the other to this
 * logger's own stream at INFO. The qualifier log.gmquery matches the keys GMQueryHandler reads,
 * and that handler's formatter puts only a timestamp before the text.
 */
package com.ibm.csm.server.log;

import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResultDetailed;
import com.ibm.log.Level;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class for the GM query logging trace, a Replication Manager logging substream.
 *
 */
public class GMQueryLogger extends Logger {
    public static GMQueryLogger log = new GMQueryLogger("GMQUERY");

    private GMQueryLogger(String name) {
        super(name);
    }

    @Override
    public String getPropertyQualifier() {
        return "log.gmquery";
    }

    public void logGMQuery(Object obj,
                           String method,
                           QueryAsyncMasterStatusResultDetailed gmQueryData) {
        String masterEssName = gmQueryData.getMasterEssName();
        int masterLss = gmQueryData.getMasterLss();
        int masterSSID = gmQueryData.getMasterSsid();
        int hwGMSessionNum = gmQueryData.getSessionNumber();
        int hwGMState = gmQueryData.getAsyncPPRCState();
        int fatalCode = gmQueryData.getFatalReasonCode();
        long rpo = gmQueryData.getCurrentRPO();

        int cgGroupIntervalTime = gmQueryData.getConsistencyGroupIntervalTime();
        long hwCurrentTime = gmQueryData.getCurrentTime();
        // The L suffix keeps the product in long arithmetic. A value of 3,000,000 gives
        // 3,000,000,000, which an int multiplication would overflow. By contrast, hwCurrentTime is
        // passed to Date unscaled.
        long lastSuccessfulCGTime = gmQueryData.getCurrentTimeLastSuccessfulCG(null) * 1000L; // convert to milliseconds

        int numUnsuccessfulAttemptsSinceLastSuccessful = gmQueryData.getNumberOfUnsuccessfulAttempts();
        int numTotalSuccessfulCGs = gmQueryData.getNumberOfSuccessfulCGs();
        int numTotalUnsuccessfulCGs = gmQueryData.getNumberOfUnsuccessfulCGs();

        // A new formatter is built on each call and renders both times to the second with a
        // numeric zone offset.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        String hwTimeStr = df.format(new Date(hwCurrentTime));
        String lastCGTimeStr = df.format(new Date(lastSuccessfulCGTime));

        // Fields come in fixed order: ESS name, LSS, SSID, session number, state, fatal reason
        // code, RPO, interval, hardware time, last successful CG time, then the three counts. LSS
        // and SSID are unpadded hex, so 26 prints as 0x1a and 5 as 0x5.
        String text = (new StringBuilder())
                      .append(masterEssName).append(", ")
                      .append("0x").append(Integer.toHexString(masterLss)).append(", ")
                      .append("0x").append(Integer.toHexString(masterSSID)).append(", ")
                      .append(hwGMSessionNum).append(", ")
                      .append(hwGMState).append(", ")
                      .append(fatalCode).append(", ")
                      .append(rpo).append(", ")

                      .append(cgGroupIntervalTime).append(", ")
                      .append(hwTimeStr).append(", ")
                      .append(lastCGTimeStr).append(", ")

                      .append(numUnsuccessfulAttemptsSinceLastSuccessful).append(", ")
                      .append(numTotalSuccessfulCGs).append(", ")
                      .append(numTotalUnsuccessfulCGs)
                      .toString();

        TraceLogger.log.debug(obj, method, "x51 Query: " + text);
        logger.text(Level.INFO,
                obj,
                method,
                text);
    }
}
