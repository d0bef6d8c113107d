/*
 * Servlet filter that gates every request: it wraps the HTTP request, asks
 * Authenticator.checkAccess about it together with the session, and then redirects, rejects or
 * passes it on. Requests that are not HTTP are dropped without a response. A wrapper that cannot
 * be built ends in an HTTP error carrying the exception's code. An allowed request either follows
 * the redirect URL from the result or goes down the chain with its run time logged. A denied
 * request is sent to an absolute https URL built from the server name, port, context path and the
 * result's redirect URL. The logger is the only state.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.storage.csm.gui.auth.AuthResult;
import com.ibm.storage.csm.gui.auth.Authenticator;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SecurityFilter implements Filter
{
   /**
    * Created once in the constructor and shared by every request this filter instance handles.
    */
   private Logger logs;

   public SecurityFilter()
   {
      super();
      logs = LoggerFactory.getLogger("ServletLogger", SecurityFilter.class);
   }
   
   public void init(FilterConfig fc) throws ServletException
   {
      // Reads nothing from the filter configuration; it only logs.
      logs.exit("init(FilterConfig)");
   } // end init()

   public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
   {
      final String METHOD = "doFilter";
      
      logs.entry("doFilter");
      long startTime = -1;
      
      // make sure this request is an HTTP request
      if (!(request instanceof HttpServletRequest))
      {
         // The chain is not called and nothing is written to the response.
         logs.exit("doFilter", "Unknown Request Type: " + request.getContentType(), null);
         return;
      }
      
      // wrap the HTTP servlet request; invalid parameters are rejected with an HTTP error
      CSMHttpServletRequestWrapper wrapper;
      try
      {
         wrapper = new CSMHttpServletRequestWrapper((HttpServletRequest)request);
      }
      catch (HTTPParameterException e)
      {
         logs.error(METHOD, e.getMessage());
         // The error code is sent only when the response is HTTP; in either case the chain is
         // skipped.
         if (response instanceof HttpServletResponse)
         {
            ((HttpServletResponse)response).sendError(e.getCode()); 
         }
         return;
      }
      
      // getSession() with no argument creates a session when the request has none, so checkAccess
      // always receives a session object.
      HttpSession httpSession = ((HttpServletRequest)wrapper).getSession();
      logs.debug(METHOD, ((HttpServletRequest)wrapper).getRemoteHost() + " URL requested is: " + ((HttpServletRequest)wrapper).getRequestURL());
      logs.debug(METHOD, ((HttpServletRequest)wrapper).getRemoteHost() + " Query requested is: " + ((HttpServletRequest)wrapper).getQueryString());
      logs.debug(METHOD, ((HttpServletRequest)wrapper).getRemoteHost() + " PathInfo requested is: " + ((HttpServletRequest)wrapper).getPathInfo());
      AuthResult result = Authenticator.checkAccess((HttpServletRequest)wrapper, httpSession);
     
      if (result.isSuccessful())
      {
         // A null redirect URL and an empty one both mean the request goes on down the chain.
         if (result.getRedirectURL() != null && !result.getRedirectURL().equalsIgnoreCase(""))
         {
            logs.debug(METHOD, "AUTH - Redirecting user to " + result.getRedirectURL());
            HttpServletResponse httpResponse = (HttpServletResponse)response;
            httpResponse.sendRedirect(result.getRedirectURL());
            return;
         }
         
         // The timer starts only after authentication, so the benchmark measures the downstream
         // filters and servlet alone. Those receive the wrapper rather than the original request.
         startTime = System.currentTimeMillis();
         // The wrapper is an HttpServletRequest, and this is a ServletRequest, which means it contains an HttpServletRequest
         chain.doFilter((ServletRequest)wrapper, response);
         long duration = System.currentTimeMillis() - startTime;
         logs.info(METHOD, "BENCHMARK: Server took " + duration + " ms to process request: " + ((HttpServletRequest)wrapper).getQueryString());
      }
      else
      {
         // access denied: redirect the browser to the URL given by the authentication result
         logs.debug(METHOD, "servlet path = " + ((HttpServletRequest)wrapper).getServletPath());
         logs.debug(METHOD, "context path = " + ((HttpServletRequest)wrapper).getContextPath());
         logs.debug(METHOD, "serverPort = " + ((HttpServletRequest)wrapper).getServerPort());
         logs.debug(METHOD, "serverName = " + ((HttpServletRequest)wrapper).getServerName());
         HttpServletResponse httpResponse = (HttpServletResponse)response;
         String completeName;
         // IPv6 host names need square brackets in the URL
         if (((HttpServletRequest)wrapper).getServerName() != null && ((HttpServletRequest)wrapper).getServerName().contains(":") && !((HttpServletRequest)wrapper).getServerName().startsWith("["))
         {
            completeName = ("https://[" + ((HttpServletRequest)wrapper).getServerName() + "]:" + ((HttpServletRequest)wrapper).getServerPort() + ((HttpServletRequest)wrapper).getContextPath() + "/" + result.getRedirectURL());
         }
         else
         {
            completeName = ("https://" + ((HttpServletRequest)wrapper).getServerName() + ":" + ((HttpServletRequest)wrapper).getServerPort() + ((HttpServletRequest)wrapper).getContextPath() + "/" + result.getRedirectURL());
         }
         logs.debug(METHOD, "Redirecting browser to: " + completeName);
         httpResponse.sendRedirect(completeName);
      }
      logs.exit(METHOD);
   } // end doFilter()

   public void destroy()
   {
      logs.entry("destroy");
      logs.exit("destroy");
   } // end destroy()
}
