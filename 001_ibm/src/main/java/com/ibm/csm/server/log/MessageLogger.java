package com.ibm.csm.server.log;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.events.LogEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.HSIBCmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.log.db.DB;
import com.ibm.csm.server.log.db.LogDB;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.ThreadServiceNotFoundException;
import com.ibm.csm.util.thread.Work;
import com.ibm.log.Level;

import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each message goes to the trace log. Unless its key is exempt, it also goes to the message file
 * and is queued for the database. A single helper on the thread service writes the queued entries.
 */
public class MessageLogger extends Logger{
    public static MessageLogger log = new MessageLogger();

    //The queue of MessageLogEntries to be ran by the MessageLoggerHelper.
    private ConcurrentLinkedQueue<MessageLogEntry> messages = 
        new ConcurrentLinkedQueue<MessageLogEntry>();

    //A boolean value that reflects wether or not a MessageLoggerHelper exists within the ThreadService queue.
    //True if a MessageLoggerHelper exists
    //False if a MessageLoggerHelper does not exist within the ThreadService queue
    private AtomicBoolean isMessageLoggerHelperInThreadPool = new AtomicBoolean(false);

    protected MessageLogger() {
        super("MsgLogger");
        this.buildExemptionTable();
    }
    
    @Override
    public String getPropertyQualifier() {
        return "message.file";
    }
    
    //simple message
    public void message(Object obj, String method, String msgKey) {
        message(obj, method , new CmdResult(msgKey, new String[0]));
    }
    
    //message with simple object inserts
    public void message(Object obj, String method, String msgKey, String[] inserts) {
        message(obj, method, new CmdResult(msgKey, inserts));
    }
    
    //generic message
    public void message(Object obj, String method, CmdResult cmdResult) {
        // A parentID of -1 marks a top-level message; only those post a LogEvent once stored.
        message(obj, method, cmdResult, -1);
    }
    
    public void message(Object obj, String method, CmdResult cmdResult, long parentID) {
        message(obj, method, cmdResult, parentID, getCurrentUser());
    }
    
    protected void message(Object obj, String method, CmdResult cmdResult, long parentID, String user) {
        // A null result or key throws. Keys that do not match "IWN.*" (the whole key must start
        // with "IWN") are dropped, with only a trace warning.
        if (cmdResult == null || cmdResult.getMsgKey() == null )
            throw new IllegalArgumentException("The CmdResult was null or the message key was not set.");
        
        if (!cmdResult.getMsgKey().matches("IWN.*")) {
            TraceLogger.log.warning(this, "message", "Invalid message ID detected");
            return;
        }
        
        CmdResult[] children;
        int numChildren = 0;
        
        children = getChildrenOfCmdResult(cmdResult);
        // A result without children gives numChildren 0 and a null children array.
        if (children != null)
            numChildren = children.length;
        
        traceLogMessage(obj, method, cmdResult);
        recordLogMessage(obj, method, cmdResult, parentID, numChildren, children, user);
    }
    
    /**
     * Grabs the children CmdResults from the cmdResult when they exist, otherwise returns null
     */
    private CmdResult[] getChildrenOfCmdResult(CmdResult cmdResult) {
        if (cmdResult instanceof RMCmdResult) {
            RMCmdResult rmCmdResult = (RMCmdResult)cmdResult;
            return rmCmdResult.getResults();
        }
        else if (cmdResult instanceof ElementCatalogResult) {
            ElementCatalogResult ecr = (ElementCatalogResult)cmdResult;
            // The cast through Object compiles whatever getECresults returns. It fails at runtime
            // with ClassCastException if the array is not a CmdResult[].
            return (CmdResult[]) (Object) ecr.getECresults();
        }
        else if (cmdResult instanceof CommandResult) {
            CommandResult cmdr = (CommandResult)cmdResult;
            return cmdr.getTheResults();
        }
        else
            return null;
    }
    
    /**
     * Logs the CmdResult to the trace log and message file.
     * @param obj
     * @param method
     * @param cmdResult
     */
    private void traceLogMessage(Object obj, String method, CmdResult cmdResult) {
        //log to the trace log first
        TraceLogger.log.traceMessage(obj, method, cmdResult);

        //check to see if the cmdResult needs to be logged to the message log, if it doesn't, then return
        if (this.excemptionTable.contains(cmdResult.getMsgKey()))
            return;

        //log to message log... 
        try {
            // Inserts are merged with the base date before writing. A failure here is reported to
            // RMLog and does not stop the database recording.
            this.logger.message(Level.INFO, obj, method, cmdResult.getMsgKey(), 
                    RMUtil.insertDateWithMillis( cmdResult.getInserts(), cmdResult.getBaseDate() ));
        } catch (Throwable e) {
            //Throwable, not exception due to potential runtime exception from bad string format
            RMLog.log.error(this, "recordLogMessage","Problems with the messages log file.");
            RMLog.log.exception(this, "recordLogMessage", e);
        }
    }
    
    /**
     * Logs the CmdResult to the messages table in the database
     * @param obj
     * @param method
     * @param cmdResult
     * @param parentID Used when logging to the DB, the messages will be linked via the parentID
     * @param numChildren Number of messages that are dependent on this logged message.
     */
    private void recordLogMessage(Object obj, String method, CmdResult cmdResult, long parentID, int numChildren, CmdResult[] children, String user) {
        if (this.excemptionTable.contains(cmdResult.getMsgKey()))
            return;

        MessageLogEntry entry = new MessageLogEntry(user, cmdResult, parentID, numChildren, obj, method, children);
        // The entry is queued before the flag is claimed. Only the caller that flips the flag from
        // false to true schedules a helper, so at most one helper is pending.
        messages.add(entry);
        // Ensure MessageLoggerHelper is in the ThreadPool
        if (isMessageLoggerHelperInThreadPool.compareAndSet(false, true)) {
            if (!addMessageLoggerHelperToThreadPool()) {
                // No helper was scheduled, so the flag is released for later messages.
                isMessageLoggerHelperInThreadPool.set(false);
                // If scheduling fails, the entry is taken back and written on the calling thread.
                // When remove returns false, a running helper already took it.
                if (messages.remove(entry)) {
                    //if there was a problem adding the messageLoggerHelper to the threadPool, then process the element that was removed immediately
                    entry.sendLogMessageToDB();
                }
            }
        }
    }

    /**
     * Returns null when there is no user or the lookup fails; the message is then stored with a
     * null user.
     */
    protected String getCurrentUser()
    {
        String user = null;
        CSMPrincipal currentUser = null;

        try {
            currentUser = CSMAccessController.getCurrentUser();
            if (currentUser != null)
                user = currentUser.getName();
        } catch (Throwable e) {
            //The principal cannot be obtained. Continue with processing 
        }
        
        return user;
    }
    
    protected LogDB getLogDB() {
        return LogDB.getLogDB(DB.getDB().getDatasource());
    }

    //messages listed here are only written to the trace log, not to the message file or the db
    private HashSet<String> excemptionTable = new HashSet<String>(100);
    /**
     * The table is a set, so repeated keys such as IWNR1504I have no effect.
     */
    private void buildExemptionTable() {
        this.excemptionTable.add("IWNR1504I");
        this.excemptionTable.add("IWNR1062I");
        this.excemptionTable.add("IWNR1064E");
        this.excemptionTable.add("IWNR1500I");
        this.excemptionTable.add("IWNR1502E");
        this.excemptionTable.add("IWNR1503E");
        this.excemptionTable.add("IWNR1504I");
        this.excemptionTable.add("IWNR1505I");
        this.excemptionTable.add("IWNR1508I");
        this.excemptionTable.add("IWNR1509E");
        this.excemptionTable.add("IWNR1510E");
        this.excemptionTable.add("IWNR1511E");
        this.excemptionTable.add("IWNR1512E");
        this.excemptionTable.add("IWNR1517I");
        this.excemptionTable.add("IWNR1520E");
        this.excemptionTable.add("IWNR1526E");
        this.excemptionTable.add("IWNR1527E");
        this.excemptionTable.add("IWNR1528I");
        this.excemptionTable.add("IWNR1529E");
        this.excemptionTable.add("IWNR1530I");
        this.excemptionTable.add("IWNR1532E");
        this.excemptionTable.add("IWNR1533E");
        this.excemptionTable.add("IWNR1534I");
        this.excemptionTable.add("IWNR1536E");
        this.excemptionTable.add("IWNR1537E");
        this.excemptionTable.add("IWNR1538E");
        this.excemptionTable.add("IWNR1541E");
        this.excemptionTable.add("IWNR1542E");
        this.excemptionTable.add("IWNR1550I");
        this.excemptionTable.add("IWNR1552E");
        this.excemptionTable.add("IWNR1554E");
        this.excemptionTable.add("IWNR1556E");
        this.excemptionTable.add("IWNR1563I");
        this.excemptionTable.add("IWNR1564E");
        this.excemptionTable.add("IWNR1565E");
        this.excemptionTable.add("IWNR1566E");
        this.excemptionTable.add("IWNR1567I");
        this.excemptionTable.add("IWNR1568E");
        this.excemptionTable.add("IWNR1569E");
        this.excemptionTable.add("IWNR1570E");
        this.excemptionTable.add("IWNR1571I");
        this.excemptionTable.add("IWNR1572E");
        this.excemptionTable.add("IWNR1573E");
        this.excemptionTable.add("IWNR1574E");
        this.excemptionTable.add("IWNR1575I");
        this.excemptionTable.add("IWNR1577E");
        this.excemptionTable.add("IWNR1576E");
        this.excemptionTable.add("IWNR1578E");
        this.excemptionTable.add("IWNR1579I");
        this.excemptionTable.add("IWNR1580I");
        this.excemptionTable.add("IWNR1581E");
        this.excemptionTable.add("IWNR1582E");
        this.excemptionTable.add("IWNR1583E");
        this.excemptionTable.add("IWNR1584W");
        this.excemptionTable.add("IWNR1585I");
        this.excemptionTable.add("IWNR1586E");
        this.excemptionTable.add("IWNR1902E");
        this.excemptionTable.add("IWNR3048I");

        //HSIB messages
        this.excemptionTable.add("IWNR3100I");
        this.excemptionTable.add("IWNR3101E");

        //GM hardware logging
        this.excemptionTable.add("IWNR3110W");
        this.excemptionTable.add("IWNR3111W");
        this.excemptionTable.add("IWNR3113W");
        this.excemptionTable.add("IWNR3112W");
        this.excemptionTable.add("IWNR3114W");
        this.excemptionTable.add("IWNR3115W");
        
        this.excemptionTable.add("IWNR1104I");
        this.excemptionTable.add("IWNR1105E");
        this.excemptionTable.add("IWNR1106E");
        this.excemptionTable.add("IWNR1107E");

        this.excemptionTable.add("IWNR1588I");
        this.excemptionTable.add("IWNR1589E");
        this.excemptionTable.add("IWNR1591E");
    }

    /**
     * A class that contains all of the information required when sending the log message to the
     * DB.
     */
    private class MessageLogEntry { 
        private final String user;

        private final CmdResult cmdResult;
        /** The database id of the parent message, or -1 if there is none. */
        private final long parentID; 
        private final int numChildren;
        private final Object o; 
        private final String method;
        private CmdResult[] children;

        private MessageLogEntry(String user, CmdResult cmdResult, long parentID, int numChildren, Object o, String method, CmdResult[] children) {
            this.user = user;
            this.cmdResult = cmdResult;
            this.parentID = parentID; 
            this.numChildren = numChildren;
            this.o = o;
            this.method = method;
            this.children = children;
        }

        protected void sendLogMessageToDB() {
            long id;
            String sessionName = null;

            // The session name comes from whichever result type carries one; other types are
            // stored with a null session.
            if (cmdResult instanceof RMCmdResult) {
                RMCmdResult rmcr = (RMCmdResult)cmdResult;
                sessionName = rmcr.getSession();
            }
            else if (cmdResult instanceof HSIBCmdResult) {
                HSIBCmdResult hsibcr = (HSIBCmdResult)cmdResult;
                sessionName = hsibcr.getSession();
            }
            else if (cmdResult instanceof StatusMessage) {
                StatusMessage sm = (StatusMessage)cmdResult;
                sessionName = sm.getSessionName();
            }

            try {
                //Insert the messages in the following order to ensure that the parent message gets 
                //inserted into the db before the child messages
                //we need the parentID to link this with children messages, get it back from db
                id = getLogDB().insertMessage(parentID, cmdResult.getMsgKey(), 
                        cmdResult.getResultType(), cmdResult.getInserts(), 
                        cmdResult.getBaseDate(), user, sessionName);
                if (parentID == -1) {
                    // Only top-level messages post an event, which carries numChildren. Children
                    // are not announced separately.
                    LogEvent logEvent = new LogEvent(id, parentID, cmdResult.getMsgKey(), 
                            cmdResult.getResultType(),
                            cmdResult.getInserts(), 
                            cmdResult.getBaseDate(), user, sessionName, numChildren);
                    EventService.postEvent(logEvent);
                }    

                //if the db call succeeded and the id is associated with the parentCmdResult
                if ( id != -1 && children != null) {
                    // numChildren was taken from children.length in message(), so the index stays
                    // in range.
                    for (int i = 0; i < numChildren; i++) {
                        if (children[i] != null && children[i].getMsgKey() != null)
                            //Insert the children messages in the same order that we are receiving them
                            //in order to ensure that the db in fact has the correct insertion order
                            message(o, method, children[i], id, user); //each child is logged like its parent, linked by id
                    }
                }
            } catch (Throwable t) {
                //Throwable, not exception due to potential runtime exception from bad string format
                RMLog.log.error(this, "sendLogMessageToDB","Problems with the messages database.");
                RMLog.log.exception(this, "sendLogMessageToDB", t);
            }
        }
    }

    //Take messages off the log and send off to DB
    private class MessageLoggerHelper implements Work {
        @Override
        public void work() {
            try {
                processQueue();
            } finally {
                // The flag is cleared before the queue is checked again. An entry added after the
                // last poll but before the clear would otherwise wait with no helper scheduled.
                isMessageLoggerHelperInThreadPool.set(false);

                // There may be work to process. Ensure MessageLoggerHelper is in the ThreadPool
                if (!messages.isEmpty()) {
                    if (isMessageLoggerHelperInThreadPool.compareAndSet(false, true)) {
                        // If rescheduling fails, this thread drains the queue itself and releases
                        // the flag afterwards.
                        if (!addMessageLoggerHelperToThreadPool()) {
                            try {
                                processQueue();
                            }
                            finally {
                                isMessageLoggerHelperInThreadPool.set(false);
                            }
                        } // else another thread has added the MessageLoggerHelper to the ThreadPool
                    }
                }
            }
        }

        private void processQueue() {
            while (!messages.isEmpty()) {
                // poll may return null when another thread drained the queue after the isEmpty
                // check.
                MessageLogEntry entry = messages.poll();
                if (null != entry) {
                    entry.sendLogMessageToDB();
                }
            }
        }
    }

    /**
     * Adds a MessageLoggerHelper Work object to the ThreadPool
     * @return True if the Work was successfully added to the ThreadPool. Otherwise, return false.
     */
    private boolean addMessageLoggerHelperToThreadPool() {
        try {
            // A missing "CSMSEC" service or rejected work returns false, so callers fall back to
            // writing on their own thread.
            ThreadService ts = ThreadService.getThreadService("CSMSEC");
            ts.addWork(new MessageLoggerHelper());
            return true;
        } catch (ThreadServiceNotFoundException e) {
            exception(this, "<init>", e);
            return false; 
        } catch (RejectedExecutionException ree) {
            exception(this, "<addMessageLoggerHelperToThreadPool>", ree);
            return false;
        }
    }   
}
