/*
 * Implements the JAAS LoginModule lifecycle once and leaves subclasses to supply the user name,
 * the credential check, the principal type and the groups. The framework calls initialize, then
 * login, then commit or abort, and later logout. login records whether checkCredentials passed,
 * commit turns that result into principals added to the Subject, and logout removes them again.
 * The loginSucceeded and commitSucceeded flags carry the outcome from one phase to the next, so
 * commit does nothing after a failed login and logout removes principals only after a successful
 * commit.
 */
package com.ibm.csm.server.security;

import com.ibm.csm.common.security.CSMGroupPrincipal;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.security.CSMTrustedClientPrincipal;
import com.ibm.csm.server.log.RMLog;

import java.security.Principal;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * The lifecycle methods are final, so subclasses hook in only through localInitialize and the four
 * abstract methods.
 */
public abstract class LoginModule implements javax.security.auth.spi.LoginModule {

    /**
     * Set in initialize; commit and logout use it directly, so initialize has to run before them.
     */
    private Subject subject = null;
    
    private CallbackHandler callbackHandler = null;
    
    /**
     * Created in commit according to getPrincipalTypeToCreate, and removed from the subject in
     * logout.
     */
    private CSMPrincipal userPrincipal = null;

    /**
     * Keeps the groups that commit added, so logout removes exactly those.
     */
    private CSMGroupPrincipal[] userGroups = null;

    protected boolean debug = false;
    
    private boolean loginSucceeded = false;
    
    private boolean commitSucceeded = false;
    
    protected Map<String, ?> sharedState = null;
    
    protected Map<String, ?> options = null;
    
    /* (non-Javadoc)
     * @see javax.security.auth.spi.LoginModule#abort()
     */
    public final boolean abort() throws LoginException {
        // Only the two flags are reset here; the subject's principal set is not changed.
        commitSucceeded = false;
        loginSucceeded = false;
        
        return true;
    }

    /* (non-Javadoc)
     * @see javax.security.auth.spi.LoginModule#commit()
     */
    public final boolean commit() throws LoginException {
        // Returns false after a failed login, or when login was never called, and adds nothing to
        // the subject.
        if (!loginSucceeded) {
            return false;
        }
        
        CSMGroupPrincipal[] groups = null;
        
        // 0 creates a user and looks up its groups; 1 creates a group principal; 2 creates a
        // trusted-client principal; any other value creates a user without calling
        // getGroupsForUser.
        switch(this.getPrincipalTypeToCreate()) {
            case 0: // user
                userPrincipal = new CSMPrincipal(this.getUsername());
                // default behavior in this implementation is to link groups to user(s) when they login.  they
                // can always be mapped directly. yes, strange things can happen if map all groups at all
                // module login.
                groups = this.getGroupsForUser();
                if (groups != null) {
                    try {
                        // If this mapping fails, LoginException is thrown before anything is
                        // added, because principals are only added to the subject after the
                        // switch.
                        CSMAccessController.mapGroupsToUser(userPrincipal, groups);
                    } catch(Exception e) {
                        commitSucceeded = false;
                        RMLog.log.exception(this, "commit", e);
                        throw new LoginException("Unable to map groups to user " + userPrincipal.getName());
                    }
                }
                break;
            case 1: // group
                userPrincipal = new CSMGroupPrincipal(this.getUsername());
                break;
            case 2: // trusted client
                userPrincipal = new CSMTrustedClientPrincipal(this.getUsername());
                break;
            // if unknown type, assume a user principal
            default:
                userPrincipal = new CSMPrincipal(this.getUsername());
                break;
        }
                        
        // The Subject returns its live principal set, so adding to it changes the subject itself.
        Set<Principal> subjectsPrincipals = this.subject.getPrincipals();
        // add the user
        if (!subjectsPrincipals.contains(userPrincipal)) {
            subjectsPrincipals.add(userPrincipal);
        }
        // add the groups
        if (groups != null) {
            for(int i=0; i < groups.length; i++) {
                if (!subjectsPrincipals.contains(groups[i])) {
                    subjectsPrincipals.add(groups[i]);
                }
            }
        }
        
        // Null for every type except 0 when getGroupsForUser returned groups, so logout only has
        // group principals to remove in that case.
        userGroups = groups;
        commitSucceeded = true;
        return true;
    }
    
    protected CallbackHandler getCallbackHandler() {
        return this.callbackHandler;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.security.auth.spi.LoginModule#initialize(Subject,
     * CallbackHandler, Map, Map)
     */
    public final void initialize(
        Subject subject, 
        CallbackHandler callbackHandler, 
        Map<String, ?> sharedState, 
        Map<String, ?> options
    ) {        
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;

        // options must be non-null here; a missing debug key gives false, and the value must be a
        // String or the cast fails.
        debug = "true".equalsIgnoreCase((String)options.get("debug"));

        // Runs after all fields are set, so a subclass can read options and sharedState in its
        // hook.
        localInitialize();
    }

    /* (non-Javadoc)
     * @see javax.security.auth.spi.LoginModule#login()
     */
    public final boolean login() throws LoginException {
        if (callbackHandler == null) {
            throw new LoginException("No CallbackHandlers specified.");
        }
            
        // The result of checkCredentials alone decides the flag that commit checks later.
        loginSucceeded = checkCredentials();
        if (loginSucceeded) {
            return true;
        }
            
        return false;
    }

    /* (non-Javadoc)
     * @see javax.security.auth.spi.LoginModule#logout()
     */
    public final boolean logout() throws LoginException {
        // Removes principals only when commit completed; otherwise it just resets the flags.
        if (commitSucceeded) {
            // remove the user principal
            subject.getPrincipals().remove(userPrincipal);
            // remove the group principals
            if (userGroups != null) {
                for(int i=0; i < userGroups.length; i++) {
                    subject.getPrincipals().remove(userGroups[i]);
                }
                // Cleared so that a later commit with another principal type does not leave stale
                // groups for logout to remove.
                userGroups = null;
            }
        }
        loginSucceeded = false;
        commitSucceeded = false;
        return true;
    }
    
    // optional init operation
    protected void localInitialize() {
        // marked protected so that the module writer can define their own initialize. the interface
        // signature cannot be changed.
    }
    
    // either user principal or group principal since users get linked to groups on login. a login
    // module should never return a trusted client principal.
    // 0 = user, 1 = group, 2 = trusted client
    protected abstract int getPrincipalTypeToCreate();
    
    protected abstract String getUsername();
    
    /**
     * Called from login after the callback handler is checked for null; throwing here ends login
     * with that exception.
     */
    protected abstract boolean checkCredentials() throws LoginException;
    
    /**
     * A null result means no groups, so commit adds only the user principal.
     */
    protected abstract CSMGroupPrincipal[] getGroupsForUser() throws LoginException;
    
}
