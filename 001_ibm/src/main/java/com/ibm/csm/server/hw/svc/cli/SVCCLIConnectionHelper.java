package com.ibm.csm.server.hw.svc.cli;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.svc.SVCCluster;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.ClientStartupException;
import com.ibm.csm.server.hw.HardwareException;
import com.ibm.csm.server.hw.svc.AuthType;
import com.ibm.csm.server.hw.svc.ISVCHttpKeyManager;
import com.ibm.csm.server.hw.svc.SVCConfiguration;
import com.ibm.csm.server.hw.svc.SVCDeviceParameters;
import com.ibm.csm.server.hw.svc.SVCElementCreator;
import com.ibm.csm.server.hw.svc.SVCHttpKeyManagerFactory;
import com.ibm.csm.server.log.Log;
import com.ibm.svc.cli.api.Authentication;
import com.ibm.svc.cli.api.CLI;
import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.ConnectionException;
import com.ibm.svc.cli.api.KeyAuthentication;
import com.ibm.svc.cli.api.PasswordAuthentication;
import com.ibm.svc.cli.api.config.Cluster;
import com.ibm.svc.cli.api.query.ClusterQuery;
import com.ibm.svc.cli.api.query.ProductIDQuery;
import com.ibm.svc.cli.api.query.ProductNameQuery;
import com.ibm.svc.cli.api.query.result.ClusterQueryResult;
import com.ibm.svc.cli.api.query.result.ProductIDQueryResult;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Hashtable;

import javax.naming.AuthenticationException;

/**
 * Drives the SSH CLI connection to an SVC cluster. It tries password auth, then key auth as the
 * entered user, then key auth as "admin", planting the key through the HTTP key manager when
 * needed. It records which auth type, CLI user and environment worked, and checks that the cluster
 * name is not already in the element catalog.
 */
public class SVCCLIConnectionHelper {

	private SVCDeviceParameters deviceParams = null;
	private CLI cli;
	
	private String boxName = null;
	
	private SVCCluster svcCluster = null;
	
	//The CLI (svctask) username that is going to be used for CLI execution - this is set as follows:
	// - If the connection succeeded via password auth then username = the entered username
	// - If the connection succeeded via private key auth then username = the entered username,
	//		or 'admin' if key auth as the entered username failed
	private String cliUserName = null;

	//The SVC authentication type that has been used for connections
	private AuthType authType = AuthType.UNKNOWN;	// set to invalid/unknown
	
	private CLIEnvironment env = null;

	//configuration switch to default to key auth type first (skipping Password auth type)
	private final String useKeyAuthType = CSMConfiguration.get("svc.ssh.useKeyAuthType", "false");
	
	private static final String AUTHORIZATION_FAILED = "CMMVC7016E";
	
	public SVCCLIConnectionHelper(SVCDeviceParameters deviceParams) {
		this.deviceParams = deviceParams;
		// Matched case-insensitively. Forcing KEY changes the caller's deviceParams, so test()
		// skips password auth and getAuthenticationType() returns key auth for them.
		if (useKeyAuthType.equalsIgnoreCase("TRUE")) {
			this.deviceParams.setAuthType(AuthType.KEY);
		}
	}
	
	/**
	 * This method does the "hard work" of creating the authentication and connecting to the
	 * cluster to perform an initial test. It details if a connection can be made and if the
	 * key needs uploading.
	 * 
	 * @return ServerMappingResult detailing if the test was successful and/or any messages returned
	 *
	 */
	public ServerMappingResult test() throws UnknownHostException {
		final String METHOD = "test()";
		Log.entry(this, METHOD);
		ServerMappingResult authenticationTest = new ServerMappingResult();
		boolean isPasswordAuthenticationCheckSuccess = false;
		ServerMappingResult r2 = null;
		
		//Start with password authentication - key authentication is tried if it does not connect
		Authentication authentication = new PasswordAuthentication(deviceParams.getUserName(),
				deviceParams.getPassword());
		cli = new CLI(deviceParams.getServerAddress(), authentication);
		
		//If auth type = key - only do key auth
		if (deviceParams.getAuthType() != AuthType.KEY) {
			try {
				// Records PASSWORD, the user and the environment even when connect() returns
				// false. A later key success overwrites them.
				isPasswordAuthenticationCheckSuccess = doPasswordAuthentication();
			} catch (ConnectionException connex) {
				ServerMappingResult r = handleConnectionExceptionPasswordAuth(connex);
				// Only IWNH1355E (reason code 5 on password auth) falls through to key auth; every
				// other connection failure ends the test here without trying keys.
				if (!"IWNH1355E".equals(r.getMsgKey())) {
					Log.exit(this, METHOD, r);
					return r;
				}
			}
		}		
		// Reached when password auth was skipped, returned false, or failed with IWNH1355E.
		if (!isPasswordAuthenticationCheckSuccess) {
					
			//We have detected that we must try to plant the keys
			//this methods tries to plant the keys and the returns ServerMappingResult which
			//may indicate success or failure
			ServerMappingResult r = doKeyFileAuthentication(deviceParams.getUserName());
			if (r.isSuccessful()) {
				// Private key auth - 
				// 	verify that the cluster name isn't used already...
				ServerMappingResult r1 = null;
				try {
					// Run as the entered user straight after key success. A CMMVC7016E
					// authorization failure replaces r, so the "admin" retry below runs.
					r1 = checkForDuplicateClusterNames();
				} catch (ConnectionException connex) {
					Log.exception(this, METHOD, connex);
					authenticationTest = handleConnectionExceptionKeyAuth(connex, false);
				}
	            // r1 stays null when the query threw; isAuthorizationError treats null as false.
	            if (isAuthorizationError(r1)) {
	                // got an authorisation error
	                r = r1;
	            } else {
	                // Only a successful check is cached in r2. An unsuccessful one that is not an
	                // authorization error is run again below.
	                if (r1 != null && r1.isSuccessful()) {
	                	//keep the successful check so it isn't repeated below
	                	r2 = r1;
	                }
	            } 
			}
			if (!r.isSuccessful()) {
				// Must disconnect before retrying. doKeyFileAuthentication swaps the
				// authentication on this same CLI and connects again.
				cli.disconnect();				// must disconnect
				
				// attempt keyfile auth as admin
				r = doKeyFileAuthentication("admin");
				if (r.isSuccessful()) {
					//successful key auth - set states for later in CLI
					authType = AuthType.KEY;	
					cliUserName = "admin";				
					env = cli.getEnv();
				}
			} else {
				//successful key auth - set states for later in CLI
				authType = AuthType.KEY;	// found this works with key auth
				cliUserName = deviceParams.getUserName();				
				env = cli.getEnv();
			}
			
			//If still isn't successful after 2 goes then this has failed completely!
			if (!r.isSuccessful()) {
				cli.disconnect();
				Log.exit(this, METHOD, "Unable to connect to the cluster");
				return r;
			}
		} 
		
		// Double check that we're really connected remotely before we're able to complete because
		// that info is required if we're to get any of the box name stuff further down
		if (!cli.getConnectionStatus().isConnected()) {			
			cli.disconnect(); // Should already be disconnected - just clean-up
			Log.exit(this, METHOD, "Connection is not connected to the remote server address");
			//Send a message for the UI to pick up
			return new ServerMappingResult("IWNH1637E", new String[]{deviceParams.getServerAddress()});
		}			
		
		// OK - connected = now check if the cluster name is unique
		try {
			if (r2 == null) {
				r2 = checkForDuplicateClusterNames();
			}
		    if (r2.isSuccessful() == false) {
		    	authenticationTest = r2;
		    }

		} catch (ConnectionException connex3) {
			Log.exception(this, METHOD, connex3);
			authenticationTest = handleConnectionExceptionKeyAuth(connex3,false);
		} finally {
			// The test always leaves the CLI disconnected. Callers take the recorded auth type,
			// user and environment and reconnect with them.
			cli.disconnect();
		}
		
		Log.exit(this, METHOD, authenticationTest);
		return authenticationTest;
		
	}
	
    /**
     * True only for an IWNH1002E result whose first insert, the lscluster error code, is
     * CMMVC7016E.
     */
    private boolean isAuthorizationError(ServerMappingResult result) {
        if (result == null) {
            return false;
        }
        
        if (!"IWNH1002E".equals(result.getMsgKey())) {
            return false;
        }
        if (result.getInserts() == null || result.getInserts().length < 1) {
            return false;
        }
    	String cmmvcError = result.getInserts()[0];
    	return AUTHORIZATION_FAILED.equals(cmmvcError);
    }
		
	public String getBoxName() {
		return boxName;
	}
	
	public SVCCluster getSVCCluster() {
		return svcCluster;
	}
	
	/**
	 * 
	 * @return auth_type (KEY or PASSWORD or UNKNOWN (default))
	 */
	public AuthType getAuthType() {
		return authType;
	}
	
	/**
	 * The username to use for CLI commands:
	 * 
	 *  @return the CLI (svctask) username to use for command execution
	 */
	public String getCLIUserName(){
		return cliUserName;
	}
	
	public CLIEnvironment getEnv() {
		return env;
	}

	/**
	 * Connects with password authentication
	 * 
	 * @return boolean True if password auth succeeds false otherwise
	 * @throws ConnectionException 
	 */
	private boolean doPasswordAuthentication() throws ConnectionException {
		final String METHOD = "doPasswordAuthentication";
		Log.entry(this, METHOD);
		boolean connected = cli.connect();  
		authType = AuthType.PASSWORD;
		cliUserName = deviceParams.getUserName();		
		env = cli.getEnv();
		Log.exit(this,METHOD);
		return connected;
	}
	
	/**
	 * This method connects with the private key (from private key file) and makes sure
	 * the key is installed into the cluster
	 * 
     * @param user A String representing the SVC user
	 * @return ServerMappingResult with the success/fail of the authentication
	 */
	protected ServerMappingResult doKeyFileAuthentication(final String user) {
		final String METHOD = "doKeyFileAuthentication";
		Log.entry(this, METHOD, user);

		ServerMappingResult result = new ServerMappingResult();
		
		try {
			KeyAuthentication keyAuthentication = 
				new KeyAuthentication(user, deviceParams.getPrivateKeyFileName(), 
						deviceParams.getPrivateKeyFilePassword());
			cli.setAuthentication(keyAuthentication);
			cli.connect();
			// installKeys() always uses the entered user name and password, even when this method
			// connects as "admin".
			ServerMappingResult r1 = installKeys();
           	//type of error we get for this is MsgKey = IWNH1355E
           	if ("IWNH1355E".equals(r1.getMsgKey())) { 
           		result.setMsgKey("IWNH1414I");
                result.setInserts(new String[] {deviceParams.getServerAddress()});
           	} 
            // IWNH1359E failures are not reported here
            if (!r1.isSuccessful() && !"IWNH1359E".equals(r1.getMsgKey())) {
                result.setMsgKey("IWNH1414I");
                result.setInserts(new String[] {deviceParams.getServerAddress()});
            }
		} catch (ConnectionException connex) {
			// With uploadKeys true, reason code 5 or 2 runs installKeys(). If that succeeds,
			// connect once more; a second failure is mapped without another upload.
			result = handleConnectionExceptionKeyAuth(connex, true);
			if (result.isSuccessful()) {
				try {
					cli.connect();
				} catch (ConnectionException connex2) {
					Log.exception(this, METHOD, connex2);
					Log.error(this, METHOD, "Received a connection error trying to connect after upload of keys - returning error message");
					result = handleConnectionExceptionKeyAuth(connex2, false);
					Log.exit(this, METHOD, result);
					return result;
				}				
			} else {
				Log.exception(this, METHOD, connex);
				Log.exit(this, METHOD, result);
				return result;
			}
		} catch (IOException ioex) {
			Log.exception(this, METHOD, ioex);
			result.setMsgKey("IWNH1408E");
			result.setInserts(new String[] {deviceParams.getServerAddress()});
		}
		Log.exit(this, METHOD, result);
		return result;
	}
	
	/**
	 * This method should be used by methods with minimal exception handling done themselves
	 * it handles the connection exceptions it finds - IT DOES NOT RETURN separately if a
	 *  failed connection occurred
	 * @param ex
	 * @return ServerMappingResult
	 */
	protected ServerMappingResult handleConnectionExceptionKeyAuth (final ConnectionException ex, boolean uploadKeys) {
		final String METHOD = "handleConnectionException";
		Log.entry(this, METHOD, "ex.getReasonCode() = " + 
				(ex != null? ex.getReasonCode() : "null"    ) + ", uploadKeys = " + uploadKeys);
		
		// Disconnects first, so the CLI is disconnected after every path, including a null
		// exception.
		cli.disconnect();
		if (ex == null) { 
			Log.exit(this, METHOD, "Null Exception");
			return new ServerMappingResult("IWNH1210E", new String[] {"ex"});						
		} else if (isKeyMaybeNotInstalled(ex) && uploadKeys) {
			Log.info(this, METHOD, "Attempting to upload keys");
			// try to upload keys now...
			ServerMappingResult r = installKeys();
			// we return result of install keys						
			Log.exit(this, METHOD, "Authentication Failure");
			return r;

		} else if (ex.getReasonCode() == 5) {
			Log.exit(this, METHOD, "Authentication Failure.2");
			return new ServerMappingResult("IWNH1407E", new String[] {deviceParams.getServerAddress(), "admin", SVCConfiguration.getPublicKeyFile()});						
		} else {
			return handleConnectionException(ex);
		}
	}
	
	/**
	 * This method should be used by methods with minimal exception handling done themselves
	 * it handles the connection exceptions it finds - IT DOES NOT RETURN separately if a
	 *  failed connection occurred
	 * 
	 * THIS METHOD IS FOR PASSWORD AUTHENTICATION ONLY
	 * 
	 * @param ex
	 * @return ServerMappingResult
	 */
	protected ServerMappingResult handleConnectionExceptionPasswordAuth (final ConnectionException ex) {
		final String METHOD = "handleConnectionExceptionPasswordAuth";
		Log.entry(this, METHOD, "ex.getReasonCode() = " + 
				(ex != null? ex.getReasonCode() : "null"    ));
		
		cli.disconnect();
		if (ex == null) { 
			Log.exit(this, METHOD, "Null Exception");
			return new ServerMappingResult("IWNH1210E", new String[] {"ex"});						
		} else if (ex.getReasonCode() == 5) {
			Log.exit(this, METHOD, "Authentication Failure.2");
			// IWNH1355E is the key test() treats as "try key auth next".
			return new ServerMappingResult("IWNH1355E", new String[] {deviceParams.getServerAddress(), deviceParams.getUserName()});						
		} else {
			return handleConnectionException(ex);
		}
	}
	
	/**
	 * Code 3 gives IWNH1409E, 2 gives IWNH1416E, and 4 or any unlisted code gives IWNH1005E.
	 * Callers must handle null first, since getReasonCode() is called directly.
	 */
	private ServerMappingResult handleConnectionException(final ConnectionException ex) {
		final String METHOD = "handleConnectionException";
		Log.entry(this, METHOD);
		
		if (ex.getReasonCode() == 3) {// unsupported version
        	Log.exit(this, METHOD, "Unsupported SSH Version");
            return new ServerMappingResult("IWNH1409E", new String[] {deviceParams.getServerAddress()});
        } else if (ex.getReasonCode() == 4) {
        	Log.exit(this, METHOD, "Communication failure");
        	return new ServerMappingResult("IWNH1005E", new String[] {deviceParams.getServerAddress()});
        } else if (ex.getReasonCode() == 2) {
        	Log.exit(this, METHOD, "No SSH Server Found");
        	return new ServerMappingResult("IWNH1416E", new String[] {deviceParams.getServerAddress()});
    	} else { // general
    		Log.exit(this, METHOD, "General communications error");
    		return new ServerMappingResult("IWNH1005E", new String[] {deviceParams.getServerAddress()});
    	}
	}
	
	/**
	 * ex must not be null.
	 */
	protected boolean isKeyMaybeNotInstalled(final ConnectionException ex) {
    	//code 5 = authentication failure, code 2 = no SSH server found
    	return (ex.getReasonCode() == 5 || ex.getReasonCode() == 2);
	}

	/**
    * This method will attempt to check if a key file is installed to the box
    * of interest, and install it if it isn't already installed.
	 */
    protected ServerMappingResult installKeys() {
    	final String METHOD = "installKeys() [" + deviceParams.getServerAddress() + "]";
    	Log.entry(this, METHOD);
    	
    	ServerMappingResult theResult = new ServerMappingResult();
    	try {
	    	ISVCHttpKeyManager keyManager = SVCHttpKeyManagerFactory.createKeyManager(
	    			deviceParams.getServerAddress(), deviceParams.getUserName(), deviceParams.getPassword());
	    	
	    	if ( keyManager.isKeyInstalled() == false) {
	    		
	    		Log.trace(this, METHOD, "Key is not currently installed. Attempting to install key now.");
	    	
	    		keyManager.installKey(); // if successful, we don't return anything
	    		
	    	}	    	
    	} catch (UnknownHostException uhe) {
    		Log.error(this, METHOD, "Host could not be found");
    		theResult.setMsgKey("IWNH1406E");
    		theResult.setInserts(new String[] {deviceParams.getServerAddress()});

    	} catch (AuthenticationException ae) {
    		Log.error(this, METHOD, "The userid/password specified was not correct");
    		theResult.setMsgKey("IWNH1355E");
    		theResult.setInserts(new String[] {deviceParams.getServerAddress()});

    	} catch ( HardwareException hwe ) {
    		Log.error(this, METHOD, "Failed key testing/installation with error: "+hwe.hwMessage());
    		theResult.setMsgKey(hwe.hwMessage());
    		theResult.setInserts(hwe.messageInserts());
    		
    	}
    	
    	Log.exit(this, METHOD, theResult);
    	return theResult;    	
    }
    

    /**
     * Sets boxName and svcCluster whenever lscluster succeeds, even if a clash is then found.
     * Returns an empty result when there is no clash. It returns IWNH1002E with the error code and
     * command if the query fails, and IWNH1215E if the catalog query fails. It returns IWNH1415E
     * when a same-named element has a cluster id that is neither the alias nor an IP address of
     * this cluster.
     */
    protected ServerMappingResult checkForDuplicateClusterNames() throws ConnectionException {
    	final String METHOD = "checkForDuplicateClusterNames() [" + deviceParams.getServerAddress() + "]";
    	Log.entry(this, METHOD);
    	
    	// verify the box name is not already in use - if it is then -> warning
    	ServerMappingResult theResult = new ServerMappingResult();
    	CliResult res = cli.execute(new ClusterQuery());
    	if (!(res instanceof ClusterQueryResult)) {
    		Log.error(this, METHOD, res.toString());
    		theResult.setMsgKey("IWNH1002E");
    		theResult.setInserts(new String[] {res.getErrorCode(), "svcinfo lscluster"});
    	} else {
    		ClusterQueryResult clusterQueryResult = (ClusterQueryResult)res;
	    	if (clusterQueryResult.getResultType() == 0) {
	    		Cluster cluster = clusterQueryResult.getLocalCluster();
	    		// Matches catalog elements of the SVC box and specific type whose nickname equals
	    		// the cluster name.
	    		Hashtable<String, String> ht = new Hashtable<String, String>();	    	
	    		ht.put("baseType", SVCECConstants.deviceBoxConstant());
	    		ht.put("specificType", SVCECConstants.deviceSpecificTypeConstant());
	    		ht.put("nickname", cluster.getName());
	    		boxName = cluster.getName();
	    		svcCluster = getSVCLocalCluster(cluster);
	    		ElementCatalogResult elementQueryResult = CSM.getECMgr().getElement(ht);    	
	    		if (elementQueryResult.getResultType() != 0) {
	    			// element catalog query failed
	    			Log.error(this, METHOD, "Failed element catalog query - "+elementQueryResult);
		    		theResult.setMsgKey("IWNH1215E");
		    		theResult.setInserts(new String[] {});    				
	    		} else if ( elementQueryResult.getEntities() != null 
	    				&& elementQueryResult.getEntities().length > 0 ) {
	    			Element elements[] = (Element[])elementQueryResult.getEntities();
	    			for (Element element : elements) {
		    			final String id = SVCElementCreator.getDefault().getClusterID(element);
		    			Log.trace(this, METHOD, "Local cluster alias id is " + cluster.getAlias() 
		    					+ ", element cluster id is: '" + id + "' and the element is: '" 
		    					+ element + "'");
		    			// Elements with an empty id are skipped and never count as a clash.
		    			if ("".equals(id)) {
		    				// Shouldn't be an empty string...
		    				Log.warning(this, METHOD, "The element cluster id is the empty string!");
		    				continue;
		    			}
		    			// Case-insensitive comparison. A matching alias means the same cluster,
		    			// not a clash.
		    			if (!cluster.getAlias().equalsIgnoreCase(id)) {
		    				
	                        // there's a possibility that the cluster itself has dev mismatch ids, so
	                        // check with the possible IP address.
	                        if ( (cluster.getIpAddress() != null
	                                && cluster.getIpAddress().equalsIgnoreCase(id))
	                             || (cluster.getIPv6Address() != null
	                                && cluster.getIPv6Address().equalsIgnoreCase(id)) ) {
	                            // the element id is the IP address of the box
	                            Log.trace(this, METHOD, "The cluster IP address matches the element cluster id"
	                                            + " - we must be in the middle of migration so ignore alias"
	                                            + " & id mismatch");
	                            continue;
	                        } else {
	                            Log.trace(this, METHOD, "This cluster hasn't been added but there is another cluster with the same name");
	                            // there is an element by this name with a mismatched cluster id
	        		    		theResult.setMsgKey("IWNH1415E");
	                            theResult.setInserts(new String[] {cluster.getName()});
	                            // Stops at the first clash found.
	                            break;
	                        }
		    			}
	    			}
	    		} else {
	    			Log.trace(this, METHOD, "No clusters found that match the given nickname");
	    		}
	    	} else {
	    		theResult.setMsgKey("IWNH1002E");
        		theResult.setInserts(new String[] {clusterQueryResult.getErrorCode(), "svcinfo lscluster"});
	    	}
    	}
    	
    	Log.exit(this, METHOD, theResult);
    	return theResult;
    }
    
    /**
     * Tries the product name query first and falls back to the product ID query when it fails or
     * reports an Unknown platform. If both fail, only an error is logged and the cluster is still
     * built from that result's getProductID().
     */
    public SVCCluster getSVCLocalCluster(final Cluster localCluster) throws ConnectionException {
        final String METHOD = "getLocalCluster()";        
        Log.entry(this, METHOD);
        
        /* 
         * Query the cluster's type with the ProductNameQuery first. If that fails or the platform
         * is not known, then we do the ProductIDQuery.
         */
        ProductNameQuery pnQuery = new ProductNameQuery();
        ProductIDQueryResult productIDResult = null;
        String productID = null;
        
        Log.trace(this, METHOD, "Querying cluster type from the SVC...");
        
        productIDResult = (ProductIDQueryResult) cli.execute( pnQuery );
        
        if (!productIDResult.isSuccess() || (productIDResult.isSuccess() && productIDResult.getPlatform() == CLIEnvironment.Platform.Unknown)) {
        	productIDResult = (ProductIDQueryResult) cli.execute( new ProductIDQuery() );
        }
        
        if( !productIDResult.isSuccess() ) {
        	Log.error(this, METHOD, "Failed query for cluster type - using SVC as default: "+ productIDResult.getMessage());
        }
        
        productID = productIDResult.getProductID();
        
        Log.trace(this, METHOD, "SVC Cluster type: "+ productID);
        
        SVCCluster svcCluster = new SVCCluster(productID, localCluster.getName(), localCluster.getId(), localCluster.getAlias());
        
        Log.exit(this, METHOD);
        return svcCluster;
    }
    
    /**
     * Creates the CLI authentication for the authentication type of the device.
     * 
     * @param deviceParams
     * @return the key or password authentication
     * @throws ClientStartupException 
     */
    public static Authentication getAuthenticationType(SVCDeviceParameters deviceParams) 
    	throws ClientStartupException {
    	final String METHOD = "getAuthenticationType";
    	Log.entry(SVCCLIConnectionHelper.class, METHOD);    	

    	// KEY uses getCLIUserName(), which may be "admin", while PASSWORD uses getUserName().
    	// UNKNOWN or any other type ends in IWNH1005E.
    	switch (deviceParams.getAuthType()) {
    		case KEY :
    			try {
    				Log.trace(SVCCLIConnectionHelper.class, METHOD, "KeyAuthentication");
    				return new KeyAuthentication(deviceParams.getCLIUserName(), deviceParams.getPrivateKeyFileName(), 
    						deviceParams.getPrivateKeyFilePassword());     				
    			} catch (IOException ioex) {
    				Log.exception(SVCCLIConnectionHelper.class, METHOD, ioex);
    				throw new ClientStartupException("IWNH1408E", new String[] {deviceParams.getServerAddress()},
    						"Unable to read the private key file.");
    			}
    		case PASSWORD:
    			Log.trace(SVCCLIConnectionHelper.class, METHOD, "PasswordAuthentication");
    			return new PasswordAuthentication(deviceParams.getUserName(), deviceParams.getPassword());
    		default:
    			Log.error(SVCCLIConnectionHelper.class, METHOD, "Unknown authentication type");
    			throw new ClientStartupException("IWNH1005E", new String[] {deviceParams.getServerAddress()}, 
    					"UNKNOWN authentication type to server");
    		
    	}    	    	
    }
    
    /**
     * Never throws. A connect failure hands recovery to the CLI's connection monitor, and an
     * authentication that cannot be built is only logged.
     */
    public static void reconnect(CLI cli, SVCDeviceParameters deviceParams) {
    	final String METHOD = "reconnect";
    	
    	Log.entry(SVCCLIConnectionHelper.class, METHOD);
    	
    	try {
			// The authentication is built before disconnecting, so an unreadable key file or an
			// UNKNOWN auth type leaves the current connection untouched.
			Authentication auth = getAuthenticationType(deviceParams);
			cli.disconnect();
			cli.setAuthentication(auth);

			try {
				cli.connect();
			} catch (ConnectionException ce) {
				Log.exception(SVCCLIConnectionHelper.class, METHOD, ce);

				// Enable the CLI's connection monitoring so it can try to restore the connection.
				cli.startConnectionMonitor();
			}
		} catch (ClientStartupException cse) {
			Log.exception(SVCCLIConnectionHelper.class, METHOD, cse);
		}
    	
    	Log.exit(SVCCLIConnectionHelper.class, METHOD);
    }
    
}
