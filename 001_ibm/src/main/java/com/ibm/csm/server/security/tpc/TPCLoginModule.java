/*
 * Authenticates a user against a remote service over REST, as a LoginModule subclass.
 * checkCredentials gets the name, password and token through the callback handler. It then posts
 * either the token or the name and password to the auth resource and keeps the LtpaCredential that
 * comes back. getGroupsForUser and getUsername read from that stored credential, so they rely on
 * checkCredentials having succeeded first. A static flag shared by all instances records whether
 * the last attempt failed because of communication, so callers can decide on a fallback.
 */
package com.ibm.csm.server.security.tpc;

import com.ibm.csm.common.security.CSMGroupPrincipal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.LoginModule;
import com.ibm.csm.server.security.LtpaTokenCallback;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

/**
 * Custom TPC {@link LoginModule} used to authenticate a user present in TPC.
 * Authentication is done via REST service to TPC instance.
 */
public class TPCLoginModule extends LoginModule
{
    private LtpaCredential credential = null;
    //Callbacks used internally for holding credentials.
    private final NameCallback userNameCallback = new NameCallback( "Name: " );
    private final PasswordCallback passwordCallback = new PasswordCallback( "Password: ", false );
    private final LtpaTokenCallback ltpaCallback = new LtpaTokenCallback();
    /**
     * Static, so the flag reflects the most recent attempt across every instance and thread, not
     * only this module.
     */
    private static AtomicBoolean isPotentialFallbackCase = new AtomicBoolean(false);
    
    @Override
    protected boolean checkCredentials() throws LoginException {
        final String METHOD = "checkCredentials";
        
        try {
            // All three callbacks are filled in one handler call; whether the token callback holds
            // a value decides below which credentials are sent.
            this.getCallbackHandler().handle( new Callback[] {userNameCallback, passwordCallback, ltpaCallback} );
            
            // Use TPC REST API to verify credentials.
            URL url = TPCUtils.getUrlToResource(TPCUtils.TPCWebResource.AuthService);
            TPCRESTCall service = new TPCRESTCall(url);
            
            // A token takes precedence: when one is present, the name and password are not sent at
            // all.
            if (this.ltpaCallback.getLtpaToken() != null) {
                Log.debug(this, METHOD, "Using ltpa token credentials.");
                service.setParameter("ltpaToken", this.ltpaCallback.getLtpaToken());
            } 
            else {
                Log.debug(this, METHOD, "Using user and password credentials.");
                service.setParameter("user", this.userNameCallback.getName());
                // If the handler set no password, getPassword gives null and new String throws.
                // That NullPointerException lands in the generic catch below, and the method
                // returns false.
                service.setParameter("password", new String(this.passwordCallback.getPassword()));
            }

            // The TPCRESTCall default method is POST, so these parameters travel in a form-encoded
            // body. An error response or a failed connection throws before credential is assigned,
            // so credential keeps whatever value an earlier call stored.
            credential = service.call(LtpaCredential.class);
            
            // Successful authentication.
            isPotentialFallbackCase.set(false);
            return true;
        } 
        // Communication failures may call for an authentication fallback.
        catch (IOException ioe) {
            Log.exception(this, METHOD, ioe);
            Log.trace(this, METHOD, "Detected possible authentication fallback case.");
            isPotentialFallbackCase.set(true);
        }
        catch (RESTException reste) {
            // A RESTException means the service answered with an error, for example because it
            // rejected the credentials, so no fallback is signalled.
            Log.exception(this, METHOD, reste);
            isPotentialFallbackCase.set(false);
        }
        catch (Exception ex) {
            //more cases than RESTException, eg NullPointer, etc.
            Log.exception(this, METHOD, ex);
        }
        
        return false;
    }
    
    /**
     * Checks if the TPC authentication failure was related to 
     * client-server communication errors and not invalid user credentials.
     * @return true if the last failure was caused by a communication error.
     */
    public static boolean isPotentialFallbackCase() {
        return isPotentialFallbackCase.get();
    }
    
    @Override
    protected CSMGroupPrincipal[] getGroupsForUser() throws LoginException
    {
        // Returns null, not an empty array, when no login has succeeded on this instance.
        if (this.credential == null)
        {
            return null;
        }

        String[] groups = this.credential.getGroups();

        CSMGroupPrincipal[] principals = new CSMGroupPrincipal[groups.length];

        for (int i = 0; i < groups.length; i++)
        {
            principals[i] = new CSMGroupPrincipal(groups[i]);
        }
        return principals;
    }

    @Override
    protected int getPrincipalTypeToCreate()
    {
        return 0;
    }

    @Override
    protected String getUsername() {
        // Requires a successful checkCredentials first; while credential is still null, this
        // throws NullPointerException.
        return this.credential.getPrincipal();
    }
    
    /**
     * Package-private access to the stored credential, which stays null until a login succeeds.
     */
    LtpaCredential getCredential() {
        return this.credential;
    }
}
