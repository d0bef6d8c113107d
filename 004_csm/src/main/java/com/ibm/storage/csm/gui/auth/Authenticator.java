/*
 * Authenticates a GUI request against the CSM server, using either the posted j_username and
 * j_password parameters or an LtpaToken2 cookie, and records the outcome as session attributes.
 * checkAccess reuses an existing authorized flag when no credentials are posted. Otherwise it
 * resets the session, calls one of the two login overloads through a cached client, and on success
 * stores the user and principal, creates a connection and queues a QuerySessionTypes task. Each
 * outcome is an AuthResult with a message key and an optional redirect page. A query string saved
 * on a failed attempt becomes a PanelFactory.jsp redirect after a later success.
 */
package com.ibm.storage.csm.gui.auth;

import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.results.AuthenticationResult;
import com.ibm.csm.util.EncodingUtils;
import com.ibm.replication.ConfigurationError;
import com.ibm.storage.csm.gui.comm.CSMConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.tasks.QuerySessionTypes;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.HAStatusHandler;

import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public final class Authenticator {
    /**
     * Static, so one client reference is shared by every request. It stays null until a default
     * CSMConnectionAgent hands out a non-null client.
     */
    private static InternalClient myClientRef = null;
    
    /**
     * Fetches the client lazily from the default connection and caches it. It returns null while
     * there is no default connection or the agent has no client yet, so the next call tries again.
     * The login overloads turn the resulting NullPointerException into a CSMException.
     */
    private  static InternalClient getClient() {
        if (myClientRef == null) {
            CSMConnectionAgent agent = (CSMConnectionAgent) ConnectionFactory.getDefaultConnection();
            if (agent != null) {
                myClientRef = agent.getCSMClient();
            }
        }

        return myClientRef;
    }
    
    /**
     * Boolean session flag for the GUI login. TRUE lets later requests without credentials pass
     * straight through, and FALSE marks a failed attempt.
     */
    public static final String AUTH_TOKEN_KEY = "csm_authorized";
    public static final String CSM_USER = "j_username";
    private static final String CSM_PASSWORD = "j_password";
    private static final String PREVIOUS_REQUEST_INFO_KEY = "csm_previous_request_info";
    
    private static final Logger logger = LoggerFactory.getLogger("ServletLogger", Authenticator.class);
    
    /**
     * Length limit applied by login to the user name and password; the token overload has no
     * length check.
     */
    private static final int MAX_INPUT_LENGTH = 250;
    /**
     * These tpcr_api attributes are set alongside the GUI attributes on every successful login.
     */
    private static final String AUTH_TOKEN = "tpcr_api_authorized";
    private static final String USER_TOKEN = "tpcr_api_user";
    private static final String USER_TOKEN_PRINCIPAL = "tpcr_api_user_principal";
    
    public static AuthResult checkAccess(HttpServletRequest request, HttpSession session) {
        final String METHOD = "checkAccess";
        // Locks on the session object passed in, so concurrent requests holding that object are
        // handled one at a time. The lock stays on this object even after the local variable is
        // pointed at the new session.
        synchronized (session) {
            
            if (!request.getMethod().equalsIgnoreCase("post")) {
                final Enumeration<?> parameterNames = request.getParameterNames();
                while (parameterNames.hasMoreElements()) {
                    logger.debug(METHOD, "AUTH - " + parameterNames.nextElement());
                }
            }
            
            String username = EncodingUtils.asciiToUnicode(request.getParameter(CSM_USER));
            String password = EncodingUtils.asciiToUnicode(request.getParameter(CSM_PASSWORD));
            // Read before the session is invalidated below, so a query string saved by an earlier
            // failed attempt survives the reset.
            final String originalReqInfo = (String)session.getAttribute(PREVIOUS_REQUEST_INFO_KEY);
            Cookie[] cookies = null;
            String sessionToken = null;

            //Look for an LTPA token; it is used when no username/password is given
            cookies = request.getCookies();
            // Only the first cookie named LtpaToken2 is used.
            if(cookies != null) {
            	for(int i = 0 ; i < cookies.length ; i++) {
            		if(cookies[i].getName().equals("LtpaToken2")) {
            			sessionToken = cookies[i].getValue();
            			logger.info(METHOD, "Found LTPA Token");
            			break;
            		}
            	}
            }
            
            // The authorized flag short-circuits only when neither credential is present. Posting
            // either parameter removes the flag, which forces a fresh login even for an already
            // authenticated session.
            if(username == null && password == null) {
                final Boolean authToken = (Boolean) session.getAttribute(AUTH_TOKEN_KEY);
                logger.debug(METHOD, "AUTH - authToken = " + authToken);
                if (authToken != null && authToken.booleanValue()) {
                    logger.debug(METHOD, "AUTH - user has already been authenticated");
                    // For example, a saved string "a=b" yields the redirect
                    // "PanelFactory.jsp?a=b", and the saved value is removed so it is used only
                    // once.
                    if (originalReqInfo != null) {
                        session.removeAttribute(PREVIOUS_REQUEST_INFO_KEY);
                        final String redirect = buildOriginalRequest(originalReqInfo);
                        return new AuthResult("IWNG1000I", new String[] {}, redirect);
                    }
                    return new AuthResult("IWNG1000I", new String[] {});
                }
            } else {
            	// Erase old authToken in session
            	session.removeAttribute(AUTH_TOKEN_KEY);
            }

            logger.debug(METHOD, "AUTH - username = " + username);

            // start over with a fresh session
            if (!session.isNew()) {
                // Invalidation drops every attribute of the old session, including the flags and
                // the saved request info.
                session.invalidate();
            }

            logger.debug(METHOD, "get Session");
            // From here on, all attributes go to this new session rather than the one passed in.
            session = request.getSession(true);

            AuthenticationResult authResult = null;
            try {
                // Precedence: a user name plus password beats the token, and the token is used
                // only when it is non-empty. With neither, the method fails, marks the session
                // unauthorized and saves the query string for a redirect after a later successful
                // login.
                if (username != null && password != null) {
                    logger.info(METHOD, "calling login");
                    authResult = login(username, password);
                } else if(sessionToken != null && (! sessionToken.equals(""))) {
                	logger.info(METHOD, "authenticating with token");
                	authResult = login(sessionToken);
                } else {
                    logger.error(METHOD, "AUTH - Failed authentication: no user name or token provided");
                    session.setAttribute(AUTH_TOKEN_KEY, Boolean.FALSE);

                    String originalQueryString = request.getQueryString();
                    if (originalQueryString != null) {                    
                        session.setAttribute(PREVIOUS_REQUEST_INFO_KEY, originalQueryString);
                    }
                    return new AuthResult("IWNG1001E", new String[] {}, "WelcomePage.jsp?reason=invalid");
                }

                // authResult is non-null here, because every branch that does not return has
                // assigned it.
                if (authResult.isSuccessful()) {
                    logger.info(METHOD,
                            "AUTH - Authentication successful: "
                                    + MessageProvider.getMessage(authResult.getMsgKey(), authResult.getInserts(), request.getLocale()));

                    String returnedUsername = authResult.getPrincipal().getName();
                    // On the token path there is no posted user name, so the principal name from
                    // the server is used for logging.
                    if(username == null) {
                    	username = returnedUsername;
                    }
                    session.setAttribute(AUTH_TOKEN_KEY, Boolean.TRUE);
                    session.setAttribute(CSM_USER, returnedUsername);

                    //  Setting the tpcr_api session attributes
                    session.setAttribute(AUTH_TOKEN, Boolean.TRUE);
                    session.setAttribute(USER_TOKEN, returnedUsername);
                    session.setAttribute(USER_TOKEN_PRINCIPAL, authResult.getPrincipal());

                    logger.info(METHOD, "username = " + username + " returnedUsername =" +returnedUsername);
                    
                    AuthenticationParcel authParcel;
                    // A non-null password means the credentials branch was taken, since that
                    // branch needs both values. Otherwise the parcel carries the LTPA token, so
                    // the new connection authenticates the same way this login did.
                    if(password != null) {
                    	//Create a connection with user credentials (username & password)
                    	authParcel = new AuthenticationParcel(username, password);
                    } else {
                    	//Create a connection with a token (sessionToken)
                    	authParcel = new AuthenticationParcel(sessionToken);
                    }
                   
                    // The connection is registered under the name the server returned, not the
                    // name that was typed.
                    ConnectionFactory.createConnection(authParcel, returnedUsername);

                    HAStatusHandler.checkForHALicense();

                    CSMSystem.getTaskManager().addTask(new QuerySessionTypes());
                    
                    // Redirects to the saved request only when no LtpaToken2 cookie came with the
                    // request. Otherwise the caller gets no redirect.
                    if (originalReqInfo != null && sessionToken == null) {
                        session.removeAttribute(PREVIOUS_REQUEST_INFO_KEY);
                        final String redirect = buildOriginalRequest(originalReqInfo);
                        return new AuthResult(authResult, redirect);
                    }
                    return new AuthResult(authResult, null);
                }
                // Server-side rejection: the message key is used as the reason, e.g. a key K gives
                // "WelcomePage.jsp?reason=K". The query string is saved for the next attempt.
                logger.error(METHOD,
                        "AUTH - Failed authentication: "
                                + MessageProvider.getMessage(authResult.getMsgKey(), authResult.getInserts(), request.getLocale()));
                session.setAttribute(AUTH_TOKEN_KEY, Boolean.FALSE);

                String originalQueryString = request.getQueryString();
                if (originalQueryString != null) {                                        
                    session.setAttribute(PREVIOUS_REQUEST_INFO_KEY, originalQueryString);
                }
                return new AuthResult(authResult, "WelcomePage.jsp?reason=" + authResult.getMsgKey());

            } catch (CSMClientException cce) {
                logger.error(METHOD, "Problem with the client connection setup", cce);
                // Client exceptions of type 2 are reported like bad credentials, and all other
                // types are reported as server not reachable.
                if (cce.getType() == 2) {
                    return new AuthResult("IWNG1001E", new String[] {}, "WelcomePage.jsp?reason=invalid");
                }
                return new AuthResult("IWNG9998E", new String[] {}, "WelcomePage.jsp?reason=noContact");
            } catch (CSMException csme) {
                logger.error(METHOD, "AUTH - Communication failed with server ", csme);
                return new AuthResult("IWNG9998E", new String[] {}, "WelcomePage.jsp?reason=noContact");
            } catch (SecurityException se) {
                logger.error(METHOD, "AUTH - username or password is null ", se);                
                return new AuthResult("IWNG1001E", new String[] {}, "WelcomePage.jsp?reason=invalid");
            } catch (ConfigurationError ce) {
                logger.error(METHOD, "AUTH - configuration error for communication", ce);
                return new AuthResult("IWNG2005E", new String[] {}, "WelcomePage.jsp?reason=configError");
            } catch (Throwable t) {
                logger.error(METHOD, "AUTH - error occurred during authentication ", t);
                return new AuthResult("IWNG9998E", new String[] {}, "WelcomePage.jsp?reason=noContact");
            }
        }
    }

    /**
     * Returns null for a null or empty saved string, which the AuthResult callers receive as "no
     * redirect".
     */
    private static String buildOriginalRequest(String originalRequest) {
        if(originalRequest != null && !originalRequest.isEmpty()) {
            return "PanelFactory.jsp?"+ originalRequest;
        }

        return null;
    }

    /**
     * Validates before any server call. A NullPointerException, as from a null client, is rethrown
     * as a CSMException so checkAccess reports no contact instead of failing.
     */
    private static AuthenticationResult login(String username, String password) throws SecurityException, CSMException {
        final String METHOD = "login";

        if ((username == null) || username.equals("") || (username.length() > MAX_INPUT_LENGTH)) {
            throw new SecurityException("Username cannot be null, empty string, or too long");
        }
        if ((password == null) || password.equals("") || (password.length() > MAX_INPUT_LENGTH)) {
            throw new SecurityException("Password cannot be null, empty string, or too long");
        }

        try {
            logger.debug(METHOD, "login with username: " + username);
            return getClient().authenticateUser(username, password);
        } catch (CSMException csme) {
            throw csme;
        } catch (NullPointerException npe) {
            throw new CSMException("Not yet connected to server??: " + npe.getMessage());
        } 
    }
    
    /**
     * Token counterpart of the credential login. It rejects only null or empty tokens and applies
     * the same NullPointerException mapping.
     */
    private static AuthenticationResult login(String token) throws SecurityException, CSMException {

        if ((token == null) || token.equals("")) {
            throw new SecurityException("Token cannot be null or empty string");
        }

        try {
            return getClient().authenticateUser(token);
        } catch (CSMException csme) {
            throw csme;
        } catch (NullPointerException npe) {
            throw new CSMException("Not yet connected to server??: " + npe.getMessage());
        } 
    }
    
    /**
     * Attributes are removed and the cookie is added before invalidate, because the session cannot
     * be used after invalidation. The LtpaToken2 cookie is replaced with an empty value and max
     * age 0, which tells the browser to delete it, so the next checkAccess cannot log in by token.
     */
    public static AuthResult logout(HttpServletRequest request, HttpSession session, HttpServletResponse response) {
        logger.debug("logout", "Logging out user " + session.getAttribute(CSM_USER));
        session.removeAttribute(AUTH_TOKEN_KEY);
        session.removeAttribute(PREVIOUS_REQUEST_INFO_KEY);
        
        Cookie ltpaToken2 = new Cookie("LtpaToken2", "");
        ltpaToken2.setMaxAge(0);
        response.addCookie(ltpaToken2);
        
        session.invalidate();
        
        return new AuthResult("IWNG1002I", new String[] {}, "WelcomePage.jsp?reason=loggedOut");
    }
}
