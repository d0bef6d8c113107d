/*
 * Holds the page name, query parameter names, reason codes and message keys shared by the login
 * flow; each redirect URL joins the welcome page, a reason query parameter and a reason code, and
 * Authenticator returns them inside AuthResult objects.
 */
package com.ibm.storage.csm.gui.auth;

/**
 * Constants used to support the authentication.
 */
public final class AuthenticationConstants
{

    // redirection url
    public static final String URL_BASE_REDIRECT = "WelcomePage.jsp";

    // Access control keys
    public static final String PARAMETER_REASON_CODE = "reason";

    /**
     * AuthResult appends this as "&inserts=" plus each insert followed by a semicolon, for example
     * "&inserts=a;b;", only for unsuccessful results with a non-empty redirect URL.
     */
    public static final String PARAMETER_INSERTS = "inserts";
    // Reason codes
    public static final String REASON_INVALID_CREDENTIALS = "invalid";

    public static final String REASON_LOGGED_OUT = "loggedOut";

    public static final String REASON_NO_CONTACT = "noContact";

    public static final String REASON_CONFIGURATION_ERROR = "configError";

    // URLs to redirect to
    public static final String URL_INVALID_REDIRECT = URL_BASE_REDIRECT + "?reason=" + REASON_INVALID_CREDENTIALS;

    /**
     * Returned by logout after the session is invalidated and the LTPA cookie expired.
     */
    public static final String URL_LOGGED_OUT = URL_BASE_REDIRECT + "?reason=" + REASON_LOGGED_OUT;

    public static final String URL_UNABLE_TO_CONTACT_SERVER = URL_BASE_REDIRECT + "?reason=" + REASON_NO_CONTACT;

    public static final String URL_CONFIGURATION_ERROR = URL_BASE_REDIRECT + "?reason=" + REASON_CONFIGURATION_ERROR;

    /**
     * Open-ended prefix: on a failed login Authenticator appends the result's message key, so the
     * reason value is a message key rather than a reason code.
     */
    public static final String URL_REDIRECT_WITH_REASON = URL_BASE_REDIRECT + "?reason=";

    // messages
    public static final String MSG_AUTH_INVALID_CREDENTIALS = "IWNG0001E";

    public static final String MSG_AUTH_LOGGED_OUT = "IWNG0002I";

    public static final String MSG_AUTH_NO_SERVER_CONTACT = "IWNG0003E";

    public static final String MSG_AUTH_CONFIGURATION_ERROR = "IWNG2005E";

}
