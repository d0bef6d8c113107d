/*
 * Every GET and POST goes through process. It requires a session with a signed-on user and handles
 * logout. It then reads a non-form body, copies the parameters and resolves the request name. It
 * picks the first handler that has a public method of that name and signature, and runs it as a
 * privileged action. Any failure becomes an error message, so the reply is always XML. init builds
 * the fixed handler list and starts the shared system; destroy stops it.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.replication.ConfigurationError;
import com.ibm.storage.csm.gui.auth.Authenticator;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.messages.JSVariableReader;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;
import com.ibm.storage.csm.system.CSMSystem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The GUI's dispatcher. Each request, once SecurityFilter has signed the user on, is handed to the
 * request handler that has a method of the name the cmd parameter gives (the type parameter for
 * cmd=command). The method runs inside a Subject that holds the user's ClientProcessor, with the
 * request parameters and the request body as its additional arguments; its XML is the answer.
 * cmd=logout signs the user out and sends the browser to the login page.
 */
public class CSMServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger("ServletLogger", CSMServlet.class);

    /**
     * Set once in init and only read afterwards. findHandler searches it in order.
     */
    private AbstractRequestHandler[] handlers;

    /**
     * Gives XMLFormatter the servlet context its templates are read from and starts the GUI's
     * system (its TaskManager first).
     */
    @Override
    public void init() throws ServletException
    {
        log.entry("init");
        XMLFormatter.setServletContext(getServletContext());
        // getRealPath gives null when the web content is not on a file system; the reader's folder
        // is then not set here.
        String realPath = getServletContext().getRealPath("/");
        if (realPath != null)
        {
            JSVariableReader.setWebContentDir(realPath);
        }
        // Started once per servlet instance; destroy stops it again.
        CSMSystem.getInstance().start();
        CachedTableManager.getInstance().initialize();
        // The order matters: when two handlers have a method of the same name, findHandler picks
        // the earlier one.
        List<AbstractRequestHandler> list = new ArrayList<AbstractRequestHandler>(Arrays.asList(new GeneralRequestHandler(),
                new AccessRequestHandler(), new AlertRequestHandler(), new HARequestHandler(), new PathsRequestHandler(),
                new SessionRequestHandler(), new StorageRequestHandler(), CachedTableManager.getInstance()));
        try
        {
            // A failure here drops only the test handler; init goes on with the others.
            list.add(new TestRequestHandler());
        }
        catch (RuntimeException | ConfigurationError e)
        {
            // the test requests need the default connection to the server
            log.error("init", "The test requests are not available", e);
        }
        handlers = list.toArray(new AbstractRequestHandler[list.size()]);
        log.exit("init");
    }

    @Override
    public void destroy()
    {
        CSMSystem.getInstance().stop();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        process(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        process(req, resp);
    }

    private void process(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        final String METHOD = "process";
        // false, so a request without a session gets 403 instead of a new, empty session.
        HttpSession session = req.getSession(false);
        String username = (session == null) ? null : (String) session.getAttribute(Authenticator.CSM_USER);
        if (username == null)
        {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // Logout is handled before the client is looked up and before any body is read.
        if ("logout".equals(req.getParameter("cmd")))
        {
            resp.sendRedirect(Authenticator.logout(req, session, resp).getRedirectURL());
            return;
        }
        final ClientProcessor client = ClientRegistry.getInstance().getClientProcessor(username);
        client.setLocale(req.getLocale());
        client.setUserAgent(req.getHeader("User-Agent"));

        final String additionalArgs;
        try
        {
            // Read before any handler runs. A body over the limit ends the request with 413 and no
            // XML.
            additionalArgs = readPostData(req);
        }
        catch (PostDataTooLongException e)
        {
            log.error(METHOD, e.getMessage());
            resp.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
            return;
        }

        // a copy, as the handlers trim the values in place
        final Map<String, String[]> parms = new HashMap<String, String[]>();
        for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet())
        {
            parms.put(e.getKey(), e.getValue().clone());
        }

        // E.g. cmd=command&type=getSessions and cmd=getSessions both resolve to the request name
        // getSessions.
        String name = AbstractRequestHandler.getArg(parms, "cmd");
        if ("command".equals(name))
        {
            name = AbstractRequestHandler.getArg(parms, "type");
        }
        final AbstractRequestHandler handler = findHandler(name);

        String xml;
        if (handler == null)
        {
            // IWNG5001E when neither parameter named a request; IWNG5006E, with the name as
            // insert, when no handler has that method.
            xml = AbstractRequestHandler.getErrorMessage(name == null ? "IWNG5001E" : "IWNG5006E", new String[] { String.valueOf(name) },
                    client, METHOD);
        }
        else
        {
            // The client is the only principal of the Subject the handler runs under.
            Subject subject = new Subject();
            subject.getPrincipals().add(client);
            try
            {
                xml = Subject.doAs(subject, new PrivilegedExceptionAction<String>()
                {
                    @Override
                    public String run() throws Exception
                    {
                        return handler.getXML(parms, additionalArgs, client);
                    }
                });
            }
            catch (PrivilegedActionException e)
            {
                // doAs wraps checked exceptions in PrivilegedActionException. The cause is logged,
                // and the user gets the general IWNG9994E message.
                log.error(METHOD, "Request " + name + " failed", e.getException());
                xml = AbstractRequestHandler.getErrorMessage("IWNG9994E", null, client, METHOD);
            }
        }

        // The XML is sent as UTF-8 and marked not to be cached, so each poll reaches the server.
        resp.setContentType("text/xml; charset=UTF-8");
        resp.setHeader("Cache-Control", "no-cache");
        PrintWriter out = resp.getWriter();
        out.write(xml);
        out.flush();
    }

    /**
     * @return the handler with a public request method of the name, or null
     */
    private AbstractRequestHandler findHandler(String name)
    {
        if (name == null)
        {
            return null;
        }
        for (AbstractRequestHandler handler : handlers)
        {
            try
            {
                // getMethod finds only public methods, inherited ones included, that take exactly
                // (Map, String, ClientProcessor, Hashtable). A method of that name with other
                // parameters is not found.
                handler.getClass().getMethod(name, Map.class, String.class, ClientProcessor.class, Hashtable.class);
                return handler;
            }
            catch (NoSuchMethodException e)
            {
                // not this handler's request
            }
        }
        return null;
    }

    /**
     * @return the body of a request whose body is not form parameters, as text; else empty
     */
    private static String readPostData(HttpServletRequest req) throws IOException, PostDataTooLongException
    {
        String contentType = req.getContentType();
        // Form-encoded posts are skipped because the container reads their body into the
        // parameters. GET requests carry no body to read.
        if (!"POST".equalsIgnoreCase(req.getMethod())
                || (contentType != null && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")))
        {
            return "";
        }
        InputStream in = req.getInputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) >= 0)
        {
            data.write(buffer, 0, n);
            // Checked after each chunk of up to 4096 bytes, so at most MAX_POST_DATA + 4096 bytes
            // are held before the exception. A body of exactly MAX_POST_DATA is accepted.
            if (data.size() > CSMHttpServletRequestWrapper.MAX_POST_DATA)
            {
                throw new PostDataTooLongException("The request body is longer than " + CSMHttpServletRequestWrapper.MAX_POST_DATA + " bytes.");
            }
        }
        // Decoded as UTF-8, whatever charset the request declares.
        return new String(data.toByteArray(), StandardCharsets.UTF_8);
    }
}
