package com.ibm.csm.server.communication;

import com.ibm.csm.common.communication.BaseParcel;
import com.ibm.csm.common.communication.CommandParameter;
import com.ibm.csm.common.communication.CommandParcel;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.communication.EventRegistrationParcel;
import com.ibm.csm.common.communication.ResponseParcel;
import com.ibm.csm.common.connections.ConnectionService;
import com.ibm.csm.common.iface.ECMgrInterface;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.iface.EmailManagerInterface;
import com.ibm.csm.common.iface.HAMgrInterface;
import com.ibm.csm.common.iface.PSTCopierMgrInterface;
import com.ibm.csm.common.iface.SVCMgrInterface;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.iface.SnmpAgentMgrInterface;
import com.ibm.csm.common.iface.SystemMgrInterface;
import com.ibm.csm.common.iface.SystemStatusInterface;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.iface.XIVMgrInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.WrapperResult;
import com.ibm.csm.common.security.CSMSecurityException;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.user.UserMgr;
import com.ibm.csm.util.thread.Work;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivilegedAction;

import javax.security.auth.Subject;

/**
 * ClientRequest processes an incoming command or event registration from the client on the
 * server.
 * 
 * It is run as Work, and the response is sent back to the ClientConnection the request came
 * from.
 * 
 */
public final class ClientRequest implements Work
{
    private final ClientConnection client;
    private final BaseParcel data;

    // Need to special case these commands since they do not necessarily
    // perform any actual CSM operations but still need to be processed when in
    // standby mode. Depending on the component, commands starting with 'query'
    // or 'get' are also allowed in standby mode. For the SessionMgrInterface
    // commands only the special commands are allowed.
    private static final String QUERY = "query";
    private static final String GET = "get";
    private static final String LOG_PKG = "makeLogPackage";
    private static final String GET_LOG_EVENT_BUNDLE = "getLogEventBundle";
    private static final String GET_RECENT_TOP_LEVEL_LOG_EVENTS = "getRecentTopLevelLogEvents";
    private static final String RECORD_LOG_MESSAGE = "recordLogMessage";
    private static final String BACKUP_DATABASE = "backupDatabase";
    private static final String GET_ELEMENT = "getElement";
    private static final String CHECK_COMPATIBILITY = "checkCompatibility";
    private static final String IS_STORAGE_SYSTEM_IN_USE = "isStorageSystemInUse";
    private static final String IS_VOLUME_IN_USE = "isVolumeInUse";

    public ClientRequest(ClientConnection client, BaseParcel requestData)
    {
        this.client = client;
        this.data = requestData;
    }

    @Override
    public void work()
    {
        RMLog.log.entry(this, "work()");

        // set up the action for the do as
        PrivilegedAction<CmdResult> buildAction = new BuildResponseAction();

        // The whole response is built inside doAs with the client's Subject, so permission checks
        // and getCurrentUser() in the managers see the requesting user, not the server.
        CmdResult returnObj = Subject.doAs(client.getClientSubject(), buildAction);

        // all clients will always queue a one way message to the client
        // containing the type of response and the data
        client.answer(new ResponseParcel(data.getRequestNumber(), returnObj));

        RMLog.log.exit(this, "work()", returnObj);
    }

    /**
     * Private class that will build the response for the command and return the CmdResult packaged
     * up by hand.
     * 
     */
    private class BuildResponseAction implements PrivilegedAction<CmdResult>
    {
        /**
         * Never throws. Any failure becomes a CmdResult, so work() always sends an answer.
         * Security failures map to IWNR4000E and everything else to IWNR2999E.
         */
        @Override
        public CmdResult run()
        {
            CmdResult returnObj = null;
            try
            {
                returnObj = buildResponse();
            }
            catch (CSMSecurityException se)
            {
                RMLog.log.exception(this, "work()", se);
                returnObj = new CmdResult("IWNR4000E", new String[0]);
            }
            catch (Throwable ex)
            {
                RMLog.log.exception(this, "work()", ex);
                returnObj = new CmdResult("IWNR2999E", new String[0]);

            }
            return returnObj;
        }
    }

    /**
     * An attempt to simplify building the response.
     * 
     * @return A CmdResult with return message or result
     */
    private CmdResult buildResponse()
    {
        CmdResult returnObj = null;
        Serializable result;
        if (data instanceof CommandParcel)
        {
            // The Command Parcel is a carrier pigeon for a classic Command
            // pattern. Process it.
            RMLog.log.trace(this, "buildResponse()", "CommandParcel");

            Serializable value = processCommandParcel((CommandParcel) data);
            if (value instanceof CmdResult)
            {
                result = (CmdResult) value;
            }
            else
            {
                // Non-CmdResult values are wrapped, including a declared exception passed back
                // from processCommandParcel and a null return.
                result = new WrapperResult(value);
            }
        }
        else if (data instanceof EventRegistrationParcel)
        {
            EventRegistrationParcel erp = (EventRegistrationParcel) data;
            if (erp.getIsRegister())
            {
                // we register
                EventService.register(erp.getEventType(), erp.getAddedFilter(), client);
            }
            else
            {
                EventService.unregister(erp.getEventType(), erp.getAddedFilter(), client);
            }
            result = new CmdResult("IWNH1000I", new String[0]);// Registration processed

        }
        else
        {
            RMLog.log.trace(this, "buildResponse()", "ERROR: Unknown parcel.");
            result = new CmdResult("IWNR2999E", new String[0]);
        }
        // This cast needs WrapperResult to be a CmdResult. If it is not, the ClassCastException is
        // caught in run() and reported as IWNR2999E.
        RMLog.log.exit(this, "buildResponse()", ((CmdResult) result).getMsgKey());
        return (CmdResult) result;
    }

    /**
     * Method that processes command parcels and returns the result of the command.
     * 
     * @param cmd The command parcel sent by the client
     * @return Possibly the CmdResult requested by client, maybe not.
     * 
     */
    private Serializable processCommandParcel(CommandParcel cmd)
    {
        RMLog.log.entry(this, "processCommandParcel");

        String cmdName = cmd.getCmd();
        String compName = cmd.getComponent().getName();
        RMLog.log.trace(this, "processCommandParcel", "CommandParcel", new String[] { compName, cmdName, "user = " + CSMAccessController.getCurrentUser().getName() });

        // Is the system active or in standby mode?
        boolean isActive = CSM.getHaManager() == null ? false : CSM.getHaManager().isActive();
        Serializable returnObj = null;
        Object mgr = null;
        // the component type whose declared methods may be invoked
        Class<?> componentType = null;

        // needs to be cleared for each command
        CmdResult standbyBlock = null;
        // Determine the correct manager class. In order to simplify things in a
        // loose coupling fashion, then attempt to get the classname of the
        // string passed
        if (compName.equals(SessionMgrInterface.class.getName()))
        {
            componentType = SessionMgrInterface.class;
            // Standby gate. With no HA manager, isActive is false, so this applies then too.
            // LOG_PKG is a prefix match, so any name starting with it is allowed; the other names
            // must match exactly.
            if (!isActive && !cmdName.startsWith(LOG_PKG) && !GET_LOG_EVENT_BUNDLE.equals(cmdName) && !GET_RECENT_TOP_LEVEL_LOG_EVENTS.equals(cmdName) && !RECORD_LOG_MESSAGE.equals(cmdName) && !BACKUP_DATABASE.equals(cmdName) && !CHECK_COMPATIBILITY.equals(cmdName) && !IS_STORAGE_SYSTEM_IN_USE.equals(cmdName) && !IS_VOLUME_IN_USE.equals(cmdName))
            {
                standbyBlock = new CmdResult("IWNR1902E", new String[] { cmdName });// Standby
                                                                                    // mode prohibits
                                                                                    // execution of
                                                                                    // command (%s).
            }
            mgr = CSM.getCSM().getSessionManager();
        }
        else if (compName.equals(ESSMgrInterface.class.getName()))
        {
            componentType = ESSMgrInterface.class;
            // In active mode you can do pretty much anything you
            // want but in standby mode you can only query.
            if (!isActive && !cmdName.startsWith(QUERY))
            {
                standbyBlock = new CmdResult("IWNR1902E", new String[] { cmdName });
            }
            mgr = CSM.getEssHwMgr();
        }
        else if (compName.equals(SVCMgrInterface.class.getName()))
        {
            componentType = SVCMgrInterface.class;
            // In active mode you can do pretty much anything you
            // want but in standby mode you can only query.

            if (!isActive && !cmdName.startsWith(QUERY))
            {
                standbyBlock = new CmdResult("IWNR1902E", new String[] { cmdName });
            }
            mgr = CSM.getSvcHwMgr();
        }
        else if (compName.equals(XIVMgrInterface.class.getName()))
        {
            componentType = XIVMgrInterface.class;
            // In active mode you can do pretty much anything you
            // want but in standby mode you can only query.
            if (!isActive && !cmdName.startsWith(QUERY) && !cmdName.startsWith(GET))
            {
                standbyBlock = new CmdResult("IWNR1902E", new String[] { cmdName });
            }
            mgr = CSM.getXivHwMgr();
        }
        else if (compName.equals(ECMgrInterface.class.getName()))
        {
            componentType = ECMgrInterface.class;
            // Only the exact name getElement runs in standby.
            if (!isActive && !GET_ELEMENT.equals(cmdName))
            {
                standbyBlock = new CmdResult("IWNR1902E", new String[] { cmdName });
            }
            mgr = CSM.getECMgr();
        }
        else if (compName.equals(HAMgrInterface.class.getName()))
        {
            // HA, email, user, system status and system manager commands are never blocked in
            // standby.
            componentType = HAMgrInterface.class;
            mgr = CSM.getHaManager();
        }
        else if (compName.equals(SnmpAgentMgrInterface.class.getName()))
        {
            componentType = SnmpAgentMgrInterface.class;
            // Setting this as isActive. If standby return a blocking CmdResult.
            if (!isActive)
            {
                standbyBlock = new CmdResult("IWNR1902E", new String[] { cmdName });
            }
            mgr = CSM.getSnmpAgent();

        }
        else if (compName.equals(EmailManagerInterface.class.getName()))
        {
            componentType = EmailManagerInterface.class;
            // allowed in standby mode as well
            mgr = CSM.getAlertAgent();
        }
        else if (compName.equals(UserMgrInterface.class.getName()))
        {
            componentType = UserMgrInterface.class;
            mgr = UserMgr.getUserMgr();
        }
        else if (compName.equals(ConnectionService.class.getName()))
        {
            componentType = ConnectionService.class;
            if (isActive || cmdName.startsWith(GET))
            {
                mgr = CSM.getConnectionService();
            }
            else
            {
                standbyBlock = new CmdResult("IWNR1902E", new String[] { cmdName });
                mgr = CSM.getConnectionService();
            }
        }
        else if (compName.equals(SystemStatusInterface.class.getName()))
        {
            componentType = SystemStatusInterface.class;
            mgr = CSM.getSystemStatusManager();
        }
        else if (compName.equals(PSTCopierMgrInterface.class.getName()))
        {
            componentType = PSTCopierMgrInterface.class;
            // Setting this as isActive. If standby return a blocking CmdResult.
            if (isActive || cmdName.startsWith(GET))
            {
                mgr = CSM.getPSTCopierManager();
            }
            else
            {
                standbyBlock = new CmdResult("IWNR1902E", new String[] { cmdName });
                mgr = CSM.getPSTCopierManager();
            }
        }
        else if (compName.equals(SystemMgrInterface.class.getName()))
        {
            componentType = SystemMgrInterface.class;
            mgr = CSM.getSystemManager();
        }
        else
        {
            // error, what is this?
            RMLog.log.trace(this, "processCommandParcel", "Unknown component.");
            // Tell the client we don't know this component
            ResponseParcel rp = new ResponseParcel(data.getRequestNumber(), new CmdResult("IWNR2999E", new String[0]));
            client.answer(rp);
            return returnObj;
        }
        // If a manager getter returned null, this throws, and run() turns it into IWNR2999E.
        Class<?> mgrClass = mgr.getClass();
        // great. Now for the fun of finding out what methods we have.
        CommandParameter[] cmdParms = cmd.getParameters();

        int parmLen = cmdParms.length;
        // build out the array of parameter types
        Class<?>[] paramTypes = new Class[parmLen];
        Object[] paramValues = new Object[parmLen];
        for (int i = 0; i < parmLen; i++)
        {
            // The types come from the parcel, not from the values. getMethod matches them exactly,
            // with no widening or boxing, so a primitive parameter must be sent as its primitive
            // class. A zero-length array looks up a no-argument method.
            paramTypes[i] = cmdParms[i].getType();
            // This is matched by exact class name, so only a parameter declared as
            // CommandStatusListener is replaced. Whatever value the client sent is dropped, and a
            // server-side listener that forwards events back to this client is used instead.
            if (paramTypes[i].getName().equals(CommandStatusListener.class.getName()))
            {
                RMLog.log.trace(this, "processCommandParcel", "This is a CommandStatusListener");
                paramValues[i] = new LocalCommmandStatusEventListener(cmd.getRequestNumber(), cmdName);

            }
            else
            {
                paramValues[i] = cmdParms[i].getValue();
            }
        }

        Method method = null;
        try
        {
            // only methods declared by the requested component type may be invoked
            componentType.getMethod(cmdName, paramTypes);
            // The componentType lookup's return value is unused; only its NoSuchMethodException
            // matters, and that becomes IWNR1044E. The invoked Method comes from the
            // implementation class, so its return type may be narrower than the interface's, and
            // it drives the result shaping below.
            method = mgrClass.getMethod(cmdName, paramTypes);
        }
        catch (SecurityException e)
        {
            RMLog.log.exception(this, "processCommandParcel", e);
            return new CmdResult("IWNR2999E", new String[0]);
        }
        catch (NoSuchMethodException e)
        {
            RMLog.log.exception(this, "processCommandParcel", e);
            return new CmdResult("IWNR1044E", new String[0]);
        }
        catch (IllegalArgumentException e)
        {
            RMLog.log.exception(this, "processCommandParcel", e);
            return new CmdResult("IWNR2999E", new String[0]);
        }
        if (standbyBlock != null)
        {
            try
            {
                // The block is rebuilt as the command's declared return type so the client gets
                // the subclass it expects. This needs an accessible no-arg constructor. An
                // abstract type falls back to the plain standbyBlock, and a non-CmdResult return
                // type fails the cast, which run() reports as IWNR2999E.
                CmdResult cr = (CmdResult) method.getReturnType().newInstance();
                cr.setMsgKey(standbyBlock.getMsgKey());
                cr.setInserts(standbyBlock.getInserts());
                return cr;
            }
            catch (InstantiationException e1)
            {
                RMLog.log.exception(this, "processCommandParcel", e1);
                return standbyBlock;
            }
            catch (IllegalAccessException e1)
            {
                RMLog.log.exception(this, "processCommandParcel", e1);
                return standbyBlock;
            }
        }
        // now we invoke the method
        try
        {
            // A void method yields null and primitives come back boxed. A result that is not
            // Serializable fails this cast and ends up as IWNR2999E through run().
            returnObj = (Serializable) method.invoke(mgr, paramValues);
            if (returnObj instanceof CmdResult)
            {
                RMLog.log.trace(this, "processCommandParcel", ((CmdResult) returnObj).getMsgKey());
            }
            else
            {
                if (returnObj != null)
                {
                    RMLog.log.trace(this, "processCommandParcel", "Return class: " + returnObj.getClass());
                }
                else
                {
                    RMLog.log.trace(this, "processCommandParcel", "Return object is null");
                }
            }

        }
        catch (IllegalArgumentException e)
        {
            RMLog.log.exception(this, "processCommandParcel", e);
            returnObj = new CmdResult("IWNR2999E", new String[0]);
        }
        catch (IllegalAccessException e)
        {
            RMLog.log.exception(this, "processCommandParcel", e);
            returnObj = new CmdResult("IWNR2999E", new String[0]);
        }
        catch (InvocationTargetException e)
        {
            RMLog.log.exception(this, "processCommandParcel", e);

            // The cause is unwrapped here. A security failure inside the manager gets the same
            // IWNR4000E as one raised at the top level. An exception the method declares (or a
            // subclass of one) is returned as the object itself. Undeclared ones, such as runtime
            // exceptions, are hidden behind IWNR2999E.
            if (e.getCause() instanceof CSMSecurityException)
            {
                returnObj = new CmdResult("IWNR4000E", new String[0]);
            }
            else
                if (methodThrowsException(method, e.getCause()))
                {
                    /*
                     * The method throws an exception, so we can propagate it to the client
                     */
                    returnObj = e.getCause();
                }
                else
                {
                    /*
                     * The method does not throw the exception, so we can return a generic message
                     */
                    returnObj = new CmdResult("IWNR2999E", new String[0]);

                    RMLog.log.message(this, "processCommandParcel", "IWNR2999E");
                }

        }

        // Shaping applies only when the declared return type is CmdResult or a subtype. A returned
        // exception object is not a CmdResult, so it passes through unchanged.
        if (CmdResult.class.isAssignableFrom(method.getReturnType()))
        {
            if (returnObj == null)
            {
                // If we are returning a CmdResult and it is null just return IWNR2999E

                RMLog.log.warning(this, "processCommandParcel", "The method invoked returned null! We must return something other than null!!!");

                returnObj = new CmdResult("IWNR2999E", new String[0]);
            }
            // Example: a method declared to return a CmdResult subclass that hit an error path
            // above now holds a plain CmdResult("IWNR2999E"). It is rebuilt through the subclass's
            // (String, String[]) constructor with the same key and inserts. If that fails, the
            // plain result is kept.
            if (returnObj instanceof CmdResult && !method.getReturnType().isAssignableFrom(returnObj.getClass()))
            {
                /*
                 * the result is not of the declared return type, so rebuild it as that type from
                 * its message key and inserts
                 */
                try
                {
                    RMLog.log.debug(this, "processCommandParcel", "Attempting to create the appropriate return type for command parcel.");
                    Class<?> returnType = method.getReturnType();

                    Constructor<?> resultConstr = returnType.getConstructor(new Class[] { String.class, String[].class });
                    String msgKey = ((CmdResult) returnObj).getMsgKey();
                    String[] inserts = ((CmdResult) returnObj).getInserts();
                    returnObj = (CmdResult) resultConstr.newInstance(new Object[] { msgKey, inserts });

                }
                catch (Exception ex)
                {
                    // if the object could not be created we will keep our current generic response
                    RMLog.log.error(this, "processCommandParcel", "Attempt to create proper return type object failed - defaulting to generic response.");
                    RMLog.log.exception(this, "processCommandParcel", ex);
                }
            }
        }

        RMLog.log.exit(this, "processCommandParcel");
        return returnObj;
    }

    /**
     * Test to determine if the given method declares an exception type that the given exception
     * is an instance of.
     * 
     * @param method The method to check for exception possibilities
     * @param exception The exception object that we need to check for
     * 
     * @return True if exception is an instance of any of the exceptions that method declares,
     *         false otherwise.
     */
    private boolean methodThrowsException(Method method, Throwable exception)
    {

        // A missing cause counts as undeclared, giving the generic IWNR2999E.
        if (exception == null)
        {
            return false;
        }

        // we need to check if any of the Exception classes from the method are
        // super classes of the exception param

        for (Class<?> exceptionType : method.getExceptionTypes())
        {
            // isAssignableFrom accepts subclasses. A method declaring IOException matches a thrown
            // FileNotFoundException.
            if (exceptionType.isAssignableFrom(exception.getClass()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Inner class for listening to command status events remotely
     * 
     */
    class LocalCommmandStatusEventListener implements CommandStatusListener
    {
        /**
         * Stamps each status event with the originating request number and command name so the
         * client can match it to its request. The event object passed in is modified.
         */
        private long cmdID;
        private String commandName;

        LocalCommmandStatusEventListener(long cmdID, String commandName)
        {
            this.cmdID = cmdID;
            this.commandName = commandName;
        }

        @Override
        public void commandStatusEvent(CommandStatusEvent event)
        {
            event.setCmdID(this.cmdID);
            event.setCommandName(this.commandName);
            try
            {
                // A failed send is only logged, and the running command is not interrupted.
                client.event(event);
            }
            catch (IOException ioe)
            {
                Log.exception(this, "commandStatusEvent", ioe);
            }
        }
    }
}
