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

/**
 * Authenticate the user and manages their session. This class connects with the
 * server using the CSM client. When a user is logging in, a websession is
 * created as well as a connection in the ConnectionFactory maintained for that
 * session.
 */
public final class Authenticator
{

    /**
     * Set lazily by getClient. It stays null until a default connection supplies a client.
     */
    private static InternalClient myClientRef = null;

    public static final String AUTH_TOKEN_KEY = "csm_authorized";
    public static final String CSM_USER = "j_username";
    private static final String CSM_PASSWORD = "j_password";
    /**
     * If the user requests a secured resource, but we have to log them in to
     * see it, hold onto the URL they wanted when sending them into the login
     * process
     */
    private static final String PREVIOUS_REQUEST_INFO_KEY = "csm_previous_request_info";

    // Logger
    private static final Logger logger = LoggerFactory.getLogger("ServletLogger", Authenticator.class);

    // Just largest size for input stored in session
    private static final int MAX_INPUT_LENGTH = 250;

    //UI compatibility session keys
    private static final String AUTH_TOKEN = "tpcr_api_authorized";
    private static final String USER_TOKEN = "tpcr_api_user";
    private static final String USER_TOKEN_PRINCIPAL = "tpcr_api_user_principal";
    
    /**
     * Gets the CSM client object.
     * 
     * @return the client object being used by the CSMConnectionAgent
     */
    private static InternalClient getClient()
    {
        // If there is no default connection yet, nothing is cached and the next call tries again.
        // Until then callers get null, which login turns into a CSMException.
        if(myClientRef == null)
        {
            // Only create the client object once
            CSMConnectionAgent agent = (CSMConnectionAgent)ConnectionFactory.getDefaultConnection();

            if(agent != null)
            {
                myClientRef = agent.getCSMClient();
            }
        }

        return myClientRef;
    }

    /**
     * Checks to see if the user has previously been logged in and is still
     * valid. If the user has not been logged in or the login is invalid, then
     * they are redirected to the login.jsp page. This page can override the
     * success page with the uri on the request.
     * 
     * @param request
     *            containing the user's request
     * @param session
     *            the user's session
     * @return AuthResult object containing the results of the attempt
     */
    public static AuthResult checkAccess(HttpServletRequest request, HttpSession session)
    {
        // All work on this session is serialized. The lock stays on this original session object
        // even after the reference is replaced below.
        final String METHOD = "checkAccess";

        // lock session for thread safety
        synchronized(session)
        {
            // Only parameter names are logged, never their values, and only for requests that are
            // not POSTs.
            if(!request.getMethod().equalsIgnoreCase("post"))
            {
                // print out parameters
                Enumeration<?> parameterNames = request.getParameterNames();
                while(parameterNames.hasMoreElements())
                {
                    logger.debug(METHOD, "AUTH - " + parameterNames.nextElement());
                }
            }

            // retrieve username and password from the request
            String username = EncodingUtils.asciiToUnicode(request.getParameter(CSM_USER));
            // Both values null means no login form was submitted. That case is treated as a check
            // of existing access or a token login.
            String password = EncodingUtils.asciiToUnicode(request.getParameter(CSM_PASSWORD));

            // Only care about this if login is required
            String originalReqInfo = (String)session.getAttribute(PREVIOUS_REQUEST_INFO_KEY);

            //Check for LTPA token if login not needed
            Cookie[] cookies = null;
            String sessionToken = null;
            cookies = request.getCookies();

            if(cookies != null)
            {
                for(int i = 0; i < cookies.length; i++)
                {
                    // Only the first cookie with this name is used.
                    if(cookies[i].getName().equals("LtpaToken2"))
                    {
                        sessionToken = cookies[i].getValue();
                        logger.info(METHOD, "Found LTPA Token");
                        break;
                    }
                }
            }

            // If this is not a login request, but they are already validated,
            // then there is no further need for authentication.
            if(username == null && password == null)
            {
                Boolean authToken = (Boolean)session.getAttribute(AUTH_TOKEN_KEY);
                logger.debug(METHOD, "AUTH - authToken = " + authToken);

                // A missing or false token falls through to a fresh authentication below.
                if(authToken != null && authToken)
                {
                    // user already authorized
                    logger.debug(METHOD, "AUTH - user has already been authenticated");
                    // The attribute is removed before building the redirect, so the saved page is
                    // replayed only once. An empty saved string gives a null redirect.
                    if(originalReqInfo != null)
                    {
                        // build the previous request
                        session.removeAttribute(PREVIOUS_REQUEST_INFO_KEY);
                        String redirect = buildOriginalRequest(originalReqInfo);
                        return new AuthResult("IWNG1000I", new String[0], redirect);
                    }
                    else
                    {
                        // return successfully
                        return new AuthResult("IWNG1000I", new String[0]);
                    }

                }
            }
            else
            {
                // Any credentials submitted drop an existing authorization, even for a user who is
                // already logged in.
                session.removeAttribute(AUTH_TOKEN_KEY);
            }

            logger.debug(METHOD, "AUTH - username = " + username);

            // Remove any session information
            if(!session.isNew())
            {
                // A brand-new session is kept. Otherwise all old attributes are discarded, which
                // is why originalReqInfo had to be read before this point.
                session.invalidate();
            }

            // obtain new session
            logger.debug(METHOD, "get Session");
            // From here on, "session" refers to the replacement session, not the one passed in.
            session = request.getSession(true);

            try
            {
                // attempt to authenticate
                AuthenticationResult authResult = null;
                // Credentials win over the LTPA token when both are present. If only one of
                // username or password is given, this falls to the token branch.
                if(username != null && password != null)
                {
                    logger.info(METHOD, "calling login");
                    authResult = login(username, password);
                }
                else if(sessionToken != null && !sessionToken.equals(""))
                {
                    logger.info(METHOD, "authenticating with token");
                    authResult = login(sessionToken);
                }
                else
                {
                    logger.error(METHOD, "AUTH - Failed authentication: no user name or token provided");
                    // User did not provide token
                    // redirect and indicate why
                    // clear any authorization information
                    session.setAttribute(AUTH_TOKEN_KEY, false);

                    // The query string is saved so that a later successful login can redirect to
                    // PanelFactory.jsp with it.
                    String originalQueryString = request.getQueryString();
                    if(originalQueryString != null)
                    {
                        session.setAttribute(PREVIOUS_REQUEST_INFO_KEY, originalQueryString);
                    }

                    return new AuthResult("IWNG1001E", new String[0],
                            AuthenticationConstants.URL_INVALID_REDIRECT);
                }

                // if authentication was successful, indicate so
                if(authResult.isSuccessful())
                {
                    logger.info(METHOD,
                            "AUTH - Authentication successful: "
                            + MessageProvider.getMessage(authResult.getMsgKey(),
                            authResult.getInserts(), request.getLocale()));

                    // obtain returned username
                    String returnedUsername = authResult.getPrincipal().getName();
                    // A token login supplies no username, so the name returned by the server is
                    // used.
                    if(username == null)
                    {
                        username = returnedUsername;
                    }

                    // set attribute to indicate that user was properly authorized
                    session.setAttribute(AUTH_TOKEN_KEY, true); // now is really
                    // authentication key
                    session.setAttribute(CSM_USER, returnedUsername);
                    session.setAttribute(AUTH_TOKEN, true);
                    session.setAttribute(USER_TOKEN, returnedUsername);
                    session.setAttribute(USER_TOKEN_PRINCIPAL, authResult.getPrincipal());
                    logger.info(METHOD, "username = " + username + " returnedUsername =" + returnedUsername);

                    // log in and keep the authParcel in memory in a pool
                    AuthenticationParcel authParcel;
                    // A non-null password selects a credential parcel. Otherwise the parcel wraps
                    // the LTPA token, which the branch above guarantees is non-empty.
                    if(password != null)
                    {
                        authParcel = new AuthenticationParcel(username, password);
                    }
                    else
                    {
                        authParcel = new AuthenticationParcel(sessionToken);
                    }
                    // The connection is registered under the server-returned name, not the
                    // submitted one.
                    ConnectionFactory.createConnection(authParcel, returnedUsername);
                    HAStatusHandler.checkForHALicense();

                    // Run a query to find out what session types we can use
                    CSMSystem.getTaskManager().addTask(new QuerySessionTypes());

                    // check to see if there was a stored page that user desired to go to
                    if(originalReqInfo != null && sessionToken == null)
                    {
                        // build the original request and redirect
                        session.removeAttribute(PREVIOUS_REQUEST_INFO_KEY);
                        // Only reached when no LTPA cookie was found. Token logins always return
                        // without a redirect.
                        String redirect = buildOriginalRequest(originalReqInfo);
                        return new AuthResult(authResult, redirect);
                    }
                    else
                    {
                        // return successfully - user can now proceed home
                        return new AuthResult(authResult, null);
                    }
                }
                else
                {
                    // failed authentication
                    logger.error(METHOD,
                            "AUTH - Failed authentication: "
                            + MessageProvider.getMessage(authResult.getMsgKey(),
                            authResult.getInserts(), request.getLocale()));

                    // clear any authorization information
                    session.setAttribute(AUTH_TOKEN_KEY, false);

                    String originalQueryString = request.getQueryString();
                    if(originalQueryString != null)
                    {
                        session.setAttribute(PREVIOUS_REQUEST_INFO_KEY, originalQueryString);
                    }

                    // The reason parameter holds the failed result's message key. Because the
                    // result is unsuccessful, AuthResult appends its inserts too.
                    return new AuthResult(authResult, AuthenticationConstants.URL_REDIRECT_WITH_REASON
                            + authResult.getMsgKey());
                }

            }
            catch(CSMClientException cce)
            {
                logger.error(METHOD, "Problem with the client connection setup", cce);
                // type 2 indicates an authentication error
                if(cce.getType() == 2)
                {
                    return new AuthResult("IWNG1001E", new String[0],
                            AuthenticationConstants.URL_INVALID_REDIRECT);
                }
                return new AuthResult("IWNG9998E", new String[0],
                        AuthenticationConstants.URL_UNABLE_TO_CONTACT_SERVER);
            }
            catch(CSMException csme)
            {
                logger.error(METHOD, "AUTH - Communication failed with server ", csme);
                return new AuthResult("IWNG9998E", new String[0],
                        AuthenticationConstants.URL_UNABLE_TO_CONTACT_SERVER);
            }
            catch(SecurityException se)
            {
                // Raised by login's input checks: a value that is null, empty or longer than
                // MAX_INPUT_LENGTH, or an empty token.
                logger.error(METHOD, "AUTH - username or password is null ", se);
                return new AuthResult("IWNG1001E", new String[0],
                        AuthenticationConstants.URL_INVALID_REDIRECT);
            }
            catch(ConfigurationError ce)
            {
                logger.error(METHOD, "AUTH - configuration error for communication", ce);
                return new AuthResult("IWNG2005E", new String[0],
                        AuthenticationConstants.URL_CONFIGURATION_ERROR);
            }
            catch(Throwable t)
            {
                // Every failure, including Errors, ends in a result with a redirect, so no
                // exception escapes to the caller.
                logger.error(METHOD, "AUTH - error occurred during authentication ", t);
                return new AuthResult("IWNG9998E", new String[0],
                        AuthenticationConstants.URL_UNABLE_TO_CONTACT_SERVER);
            }

        }
    }

    /**
     * Builds the original request, so redirect directly.
     * 
     * @param originalRequest
     *            the original url with parameters
     * @return the redirect URL, or null if there is no original request
     */
    private static String buildOriginalRequest(String originalRequest)
    {
        if(originalRequest != null && !originalRequest.isEmpty())
        {
            // For example, "panel=x" becomes "PanelFactory.jsp?panel=x".
            return "PanelFactory.jsp?" + originalRequest;
        }
        return null;
    }

    /**
     * Logs into the server with a username and password.
     * 
     * @param username
     *            the username to authenticate
     * @param password
     *            the password for authenticating
     * @return AuthenticationResult containing the results of the authentication
     * @throws SecurityException
     *             thrown if the username or password is null, empty, or too long
     * @throws CSMException
     *             thrown if unable to communicate with the server
     */
    private static AuthenticationResult login(String username, String password) throws SecurityException, CSMException
    {
        final String METHOD = "login";

        // verify that the username is not null or empty and under the maximum
        // username size
        if(username == null || username.equals("") || username.length() > MAX_INPUT_LENGTH)
        {
            throw new SecurityException("Username cannot be null, empty string, or too long");
        }
        // verify that the password is not null or empty and under the maximum
        // password size
        if(password == null || password.equals("") || password.length() > MAX_INPUT_LENGTH)
        {
            throw new SecurityException("Password cannot be null, empty string, or too long");
        }
        try
        {
            logger.debug(METHOD, "login with username: " + username);
            return getClient().authenticateUser(username, password);
        }
        catch(CSMException csme)
        {
            throw csme;
        }
        catch(NullPointerException npe)
        {
            // This covers a null client from getClient, so the caller reports that the server
            // could not be contacted.
            throw new CSMException("Not yet connected to server??: " + npe.getMessage());
        }
    }

    /**
     * Authenticates with a token. Currently uses LTPA token from WebSphere.
     * 
     * @param token
     *            the token to authenticate with
     * @return AuthenticationResult object with the results of login attempt.
     * @throws SecurityException
     * @throws CSMException
     */
    private static AuthenticationResult login(String token) throws SecurityException, CSMException
    {
        // verify that the token is not null or empty
        if(token == null || token.equals(""))
        {
            throw new SecurityException("Token cannot be null or empty string");
        }
        try
        {
            return getClient().authenticateUser(token);
        }
        catch(CSMException csme)
        {
            throw csme;
        }
        catch(NullPointerException npe)
        {
            throw new CSMException("Not yet connected to server??: " + npe.getMessage());
        }
    }

    /**
     * Attempts to logout the given user.
     * 
     * @param request
     *            that contain the user logout information
     * @param session
     *            the user's session
     * @param response
     *            the response used to expire the LTPA token
     * @return the result of logging the user out
     */
    public static AuthResult logout(HttpServletRequest request, HttpSession session, HttpServletResponse response)
    {

        // get username
        logger.debug("logout", "Logging out user " + session.getAttribute(CSM_USER));

        // remove session attributes
        session.removeAttribute(AUTH_TOKEN_KEY);
        session.removeAttribute(PREVIOUS_REQUEST_INFO_KEY);

        //Expire the LTPA token here
        Cookie cookie = new Cookie("LtpaToken2","");
        // A max age of 0 tells the browser to delete the cookie. The empty value means no token is
        // sent even before deletion.
        cookie.setMaxAge(0);
        response.addCookie(cookie);
        
        // invalidate session information
        session.invalidate();

        // return successfully
        return new AuthResult("IWNG1002I", new String[0], AuthenticationConstants.URL_LOGGED_OUT);
    }
}
