package com.ibm.storage.csm.gui.auth;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.storage.csm.gui.results.GUIResult;

/**
 * Extends the info that the CmdResult currently provides. The additional final
 * data are the getRedirectURL and setRedirectURL methods. The setRedirectURL
 * method has changed the constructor signature of this class from the
 * CmdResult.
 */
public class AuthResult
    extends GUIResult
{
    private static final long serialVersionUID = 1L;
    private String redirectURL = null;

    /**
     * Constructor
     * 
     * @param msgKey
     * @param msgInserts
     */
    public AuthResult(String msgKey, String[] msgInserts)
    {
        // Constructors without a redirect argument leave redirectURL null, so getRedirectURL
        // returns null.
        super(msgKey, msgInserts);
    }

    /**
     * Constuctor
     * 
     * @param rmCmdResult
     */
    public AuthResult(CmdResult rmCmdResult)
    {
        super(rmCmdResult);
    }

    /**
     * Constructor
     * 
     * @param rmCmdResult
     * @param redirectURL
     *            the URL to redirect to
     */
    public AuthResult(CmdResult rmCmdResult, String redirectURL)
    {
        super(rmCmdResult);
        setRedirectURL(redirectURL);
    }

    /**
     * Constructor
     * 
     * @param msgKey
     * @param msgInserts
     * @param redirectURL
     *            The URL to redirect to.
     */
    public AuthResult(String msgKey, String[] msgInserts, String redirectURL)
    {
        super(msgKey, msgInserts);
        setRedirectURL(redirectURL);
    }

    /**
     * This is an optional parameter that is set, it has no effect on an
     * isSuccessful() condition
     * 
     * @param redirectURL
     *            The URL to redirect to.
     */
    public void setRedirectURL(String redirectURL)
    {
        // Stored exactly as given; null means no redirect.
        this.redirectURL = redirectURL;
    }

    /**
     * @return the url that this result wishes to redirect to.
     */
    public String getRedirectURL()
    {
        // The inserts suffix is worked out on every call and never stored. Repeated calls return
        // the same text until the URL or the inserts change.
        if(redirectURL != null)
        {
            // For a failed result with URL "WelcomePage.jsp?reason=k" and inserts {"a","b"}, this
            // returns "WelcomePage.jsp?reason=k&inserts=a;b;".
            return redirectURL + addInserts();
        }
        return redirectURL;
    }

    /**
     * If set, add formatted inserts to the redirectURL.
     * 
     * @return an empty string if nothing is added, otherwise part of query string
     */
    private String addInserts()
    {
        //Only for a non-empty URL of an unsuccessful result
        if(redirectURL != null && !redirectURL.isEmpty() && !isSuccessful())
        {
            // The "&" separator only fits a URL that already has a query part, as the URL
            // constants in AuthenticationConstants do.
            StringBuilder buffer = new StringBuilder();
            
            //For each insert
            for(String insert : getInserts())
            {
                //Append the insert and a semicolon
                buffer.append(insert);
                // Every insert gets a trailing ";". An empty inserts array leaves the buffer
                // empty, so nothing is appended.
                buffer.append(";");
            }
            
            //If we actually have any content
            if(buffer.length() > 0)
            {   
                //Return the url parameter to specify this string.
                return "&" + AuthenticationConstants.PARAMETER_INSERTS + "=" + buffer.toString();
            }
        }
        return "";
    }
}
