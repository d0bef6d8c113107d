package com.ibm.csm.server.session.policy.actions;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.Work;

/**
 * This is a base class for actions that are added to the work list.
 * It provides some default capability for adding items to the
 * work list of the Thread Manager for the state machine.
 * This also provides an easy way to access the session state manager,
 * and the ThreadMgr.
 * 
 */
public abstract class ThreadAction implements Work {
    private String sessionName  = null;
    private String sequenceName = null;
    private String actionName   = null;
    
    public ThreadAction() {
    }
    
    public ThreadAction(String sessionName, String sequenceName) {
        this.setSequenceName(sequenceName);
        this.setSessionName (sessionName );
        // Added without any running-action check, since no action name is set.
        getThreadService().addWork(this);
    }

    public ThreadAction(String sessionName, String sequenceName, String actionName) {
        this.setSequenceName(sequenceName);
        this.setSessionName (sessionName );
        this.setActionName  (actionName  );

        // Now insure the method is added to the sessions work list using these names.
        this.addToThreadService();
    }
    
    /**
     * Is added to the "running work" list of this session.
     * If the work (based on its name) matches an existing
     * it will not be allowed to add.
     */
    protected void addToThreadService() {
        final String METHOD = "addToThreadService";
        
        // first make sure this action is not in the list of running actions for this session
        StateMgr sm = getStateMgr();
        // Requires a StateMgr for the session. If the name is already running, this object is
        // built but never added to the thread service.
        if (sm.addRunningAction(actionName)) {
            // if not, add it to the thread service and run it - otherwise don't do anything - this is already running
            getThreadService().addWork(this);
        } else {
            Log.trace(this,METHOD,"action could not be added to list of running actions...thread not added to ThreadMgr!!!");
        }
    }
    
    /** remove running action status so it can be re-started */
    public void removeAsRunningAction() {
        StateMgr sm = getStateMgr();
        // Frees the name so a new action with the same name can be added.
        sm.removeRunningAction(actionName);
    }

    /**
     * Returns the StateMgr for the specified session.
     * Note: This class assumes 1:1 relationship between session and state mgr.
     * @return StateMgr for the specified session.
     */
    protected StateMgr getStateMgr() {
        // Looked up on every call rather than cached, so it follows the session manager's current
        // mapping.
        return CSM.getSessionMgr().getSessionStateMgr(sessionName);
    }
    
    /**
     * Returns the session manager for the entire server
     * @return
     */
    protected SessionMgr getSessionMgr() {
        return CSM.getSessionMgr();
    }
    
    /**
     * Returns the CSM thread manager scheduling service.
     * @return
     */
    protected ThreadService getThreadService() {
        return ThreadService.getThreadService("CSMSRV", RMLog.log);
    }
    
    /**
     * Implementation must provide the body of the work function.
     */
    public abstract void work();

    public String getSequenceName() {
        return sequenceName;
    }

    public void setSequenceName(String sequenceName) {
        this.sequenceName = sequenceName;
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    protected void setActionName(String actionName) {
        this.actionName = actionName;
    }
    
    public String getActionName() {
        return actionName;
    }
}
