/*
 * Accepts a login whenever the callback handler supplies a non-null name, with no password
 * checked, and commits it as type 0. Because getGroupsForUser returns null, commit creates a
 * CSMPrincipal for the name and maps no groups.
 */
package com.ibm.csm.server.security;

import com.ibm.csm.common.security.CSMGroupPrincipal;
import com.ibm.csm.server.log.Log;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.login.LoginException;

/**
 * Very simple login module that requires only a username and nothing
 * else.  
 */
public class UserNameOnlyLoginModule extends LoginModule {
    /**
     * One callback instance is reused, so getUsername returns whatever name the last handle call
     * stored in it.
     */
    private NameCallback nameCallback = new NameCallback("Name: ");
    
    /* (non-Javadoc)
     * @see com.ibm.csm.server.security.LoginModule#checkCredentials
     */
    protected final boolean checkCredentials() throws LoginException {
        final String METHOD = "checkCredentials";
        
        try {
            // Exceptions from the handler are logged and swallowed, so the result depends only on
            // whether a name was set before the failure.
            this.getCallbackHandler().handle(new Callback[] {nameCallback});
        } catch(Exception e) {
            Log.exception(this, METHOD, e);
        }

        // Any non-null name passes, including an empty string.
        return (nameCallback.getName() != null)
            ? true
            : false;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.csm.server.security.LoginModule#getGroupsForUser()
     */
    protected CSMGroupPrincipal[] getGroupsForUser() throws LoginException {
        // cannot get groups at login without knowing a password
        return null;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.csm.server.security.LoginModule#getUsername()
     */
    protected String getUsername() {
        // Returns the same name that checkCredentials tested, which commit uses for the principal.
        return nameCallback.getName();
    }
    
    /* (non-Javadoc)
     * @see com.ibm.csm.server.security.LoginModule#getPrincipalTypeToCreate()
     */
    protected int getPrincipalTypeToCreate() {
        // should really be a parameter provided through the option map; i.e., principals.to.create=user.  
        // values should really be 'user' and 'group'
        return 0; // user
    }
    

}
