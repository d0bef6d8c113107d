package com.ibm.csm.server.hw.svc;

import com.ibm.csm.server.hw.svc.cli.SVCHttpKeyManager;
import com.ibm.csm.server.log.Log;

import java.net.UnknownHostException;

/**
 * <p>A factory object to create a SVC Http key manager.  There are two implementations of the 
 * SVC Http key manager: {@link SvcGuiApi} and the older {@link SVCHttpKeyManager}.
 * </p>
 * <p>
 * By default, this will create a new SvcGuiApi instance.  If that instance does not report a
 * proper API, then this factory will return the older class.
 * </p>
 * @see SVCHttpKeyManager
 */
public class SVCHttpKeyManagerFactory
{
    static final String CLASS_NAME = SVCHttpKeyManagerFactory.class.getName();
    
    /**
     * Return a key manager given the required parameters.  The key manager will either be a 
     * {@link SvcGuiApi} or a {@link SVCHttpKeyManager} if the
     * former does not provide a proper API.
     * 
     * @param clusterAddress {@link java.lang.String} the SVC cluster address.
     * @param username {@link java.lang.String} the username.
     * @param password the password.
     * @return {@link ISVCHttpKeyManager} the key manager instance.
     * @throws UnknownHostException In the case that the IP address of the cluster cannot be resolved.
     */
    public static ISVCHttpKeyManager createKeyManager(String clusterAddress, String username, char[] password)
    	throws UnknownHostException
    {
        // Delegates to the String overload. A null array throws NullPointerException in the String
        // constructor.
        return createKeyManager(clusterAddress, username, new String(password));
    }

    /**
     * Returns back a key manager that can be used for additional CLI-over-HTTP requests.  This may be
     * the class {@link SVCHttpKeyManager} or {@link SvcGuiApi}.
     * 
     * @param clusterAddress {@link String} The cluster address.
     * @param username {@link String} The username.
     * @param password {@link String} the password.
     * @return {@link ISVCHttpKeyManager}
     * @throws UnknownHostException In the case that the IP address of the cluster cannot be resolved.
     */
	public static ISVCHttpKeyManager createKeyManager(String clusterAddress, String username, String password)
		throws UnknownHostException
	{
		final String METHOD_NAME = "createKeyManager(String,String,String)";
		Log.entry(CLASS_NAME, METHOD_NAME);
		
		// A SvcGuiApi is always built first. The older SVCHttpKeyManager is built only when
		// isProperAPI reports false, so a fallback constructs both.
		SvcGuiApi candidateManager = new SvcGuiApi(clusterAddress, username, password);
		// An UnknownHostException from either constructor is not caught here. It reaches the
		// caller without an exit log entry.
		if (candidateManager.isProperAPI())
		{
			Log.exit(CLASS_NAME, METHOD_NAME, "Using new SvcGuiApi");
			return candidateManager;
		}
		
		Log.exit(CLASS_NAME, METHOD_NAME, "Using older SVCHttpKeyManager");
		return new SVCHttpKeyManager(clusterAddress, username, password);
	}
 
}
