/*
 * Validates a request once, in the constructor. A declared body over MAX_POST_DATA fails first;
 * then every parameter name and each of its values is checked. The first failure throws
 * HTTPParameterException, so no wrapper is made, and a wrapper that exists has passed every check.
 */
package com.ibm.storage.csm.gui.servlet;

import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps each GUI request once its parameters have passed the checks: parameter names are plain
 * words, values hold no markup tags or control characters, and the request body is not larger than the
 * GUI ever sends.
 */
public class CSMHttpServletRequestWrapper extends HttpServletRequestWrapper
{
    /** The largest request body accepted, in bytes */
    static final int MAX_POST_DATA = 4 * 1024 * 1024;

    /**
     * Names made only of letters, digits, underscore, dot and hyphen. "session.name-1" passes; "a
     * b" and an empty name fail.
     */
    private static final Pattern PARAMETER_NAME = Pattern.compile("[A-Za-z0-9_.\\-]+");

    /** The start of a markup tag, and control characters other than tab, line feed and carriage return */
    private static final Pattern FORBIDDEN_VALUE_CHARS = Pattern.compile("<[A-Za-z/!?]|[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]");

    /**
     * @throws HTTPParameterException
     *             BAD_REQUEST for a parameter that fails the checks, REQUEST_ENTITY_TOO_LARGE for a
     *             body over MAX_POST_DATA
     */
    public CSMHttpServletRequestWrapper(HttpServletRequest request) throws HTTPParameterException
    {
        super(request);
        // getContentLength gives -1 when the length is not declared, so such bodies pass here.
        // CSMServlet caps the body it reads against the same limit.
        if (request.getContentLength() > MAX_POST_DATA)
        {
            throw new HTTPParameterException("The request body of " + request.getContentLength() + " bytes is too large.",
                    HTTPParameterException.Error.REQUEST_ENTITY_TOO_LARGE);
        }
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements())
        {
            String name = names.nextElement();
            if (!PARAMETER_NAME.matcher(name).matches())
            {
                throw new HTTPParameterException("Invalid parameter name.", HTTPParameterException.Error.BAD_REQUEST);
            }
            for (String value : request.getParameterValues(name))
            {
                // find scans the whole value. "a<b" and "</x" fail. "1 < 2" and "x<2" pass,
                // because the character after < is not a letter, slash, ! or ?.
                if (value != null && FORBIDDEN_VALUE_CHARS.matcher(value).find())
                {
                    throw new HTTPParameterException("Invalid value of parameter " + name + ".", HTTPParameterException.Error.BAD_REQUEST);
                }
            }
        }
    }
}
