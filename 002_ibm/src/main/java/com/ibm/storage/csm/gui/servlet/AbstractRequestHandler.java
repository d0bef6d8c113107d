/*
 * Base for servlet handlers that turn a parsed XML request into an XML page. getXML reads the cmd
 * parameter and routes the request. For "command" it goes to runCommand; for any other value it
 * calls the query method whose name is cmd, found through reflection. Both paths share one
 * placeholder table, which the subclass method fills. getXML then adds the timestamp, the health
 * overview values, the task list and empty defaults, and substitutes all of them into the
 * response. getErrorMessage builds an error page with the same health values, and the static
 * helpers read request parameters for subclass methods.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.csm.util.EncodingUtils;
import com.ibm.storage.csm.gui.hw.HWManager;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLHAResult;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.HAStatusHandler;
import com.ibm.storage.csm.system.SessionConstants;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;

/**
 * Base class for all RequestHandlers
 *
 */
public abstract class AbstractRequestHandler implements PageCommands, SessionConstants
{

    /**
     * Shared by all handlers: one logger per channel, plus singletons fetched once when the class
     * is loaded.
     */
    protected static Logger log = LoggerFactory.getLogger("ServletLogger", AbstractRequestHandler.class);
    protected static Logger guiLog = LoggerFactory.getLogger("GUILog", AbstractRequestHandler.class);
    protected static Logger xmlLog = LoggerFactory.getLogger("XMLOutputLogger", AbstractRequestHandler.class);
    protected static XMLFormatter xformat = XMLFormatter.getInstance();
    protected static CSMSystem system = CSMSystem.getInstance();
    protected static HWManager hwManager = CSMSystem.getHWManager();

    /**
     * Severity levels whose values match the indexes of the session count array read in
     * getHealthOverviewInfo.
     */
    protected static final int NORMAL = 0;
    protected static final int WARNING = 1;
    protected static final int ERROR = 2;

    /**
     * Process the XML Request
     *
     * @param parms
     *            Parameters from the XML request, Key=Parameter Identifier
     *            (such as "cmd") Value=String[] of args from that identifier
     * @param additionalArgs
     *            The raw string of additional args, passed on to the query or
     *            command that handles the page.
     * @param client
     *            a reference to the ClientProcessor that has asked for this
     *            page.
     * @return the XML for the page that was requested.
     */
    public String getXML(Map<String, String[]> parms, String additionalArgs, ClientProcessor client) throws Exception
    {
        // Placeholder table shared with the query or command method, which fills it before the
        // substitution below. Hashtable rejects null values, so every value put here must be
        // non-null.
        Hashtable<String, String> inserts = new Hashtable<String, String>();
        if (parms == null)
            return getErrorMessage("IWNG5000E", null, client, "getXML");

        // getArg trims the value and turns a blank cmd into null, so a blank cmd also gives
        // IWNG5001E.
        String pageName = getArg(parms, "cmd");
        if (pageName == null)
            return getErrorMessage("IWNG5001E", null, client, "getXML");
        log.info("getXML()", "page = " + pageName);

        StringBuffer response = new StringBuffer();
        // Any other page name must match a public method of the runtime subclass. If no such
        // method exists, the reflection exception propagates to the caller.
        if (pageName.equals("command"))
        {
            response.append(runCommand(parms, additionalArgs, client, inserts));
        } else
            response.append(runQuery(pageName, parms, additionalArgs, client, inserts));

        String date = MessageProvider.getFormattedDate(client.getLocale());
        inserts.put("${timeStamp}", date);

        // The query and queryAllCommands pages skip the health overview lookup. Their templates
        // are filled without those values.
        if (!pageName.equals("queryAllCommands") && !pageName.equals("query"))
            getHealthOverviewInfo(inserts);

        // Defaults go in after the page method has run, and putIfAbsent keeps any value that
        // method already set.
        inserts.put("${commands}", client.getTasksAsXML());
        // the parts of the templates that this page does not fill stay empty
        for (String optional : new String[] { "${data}", "${message}", "${detail}", "${command.message}", "${command.text}" })
            inserts.putIfAbsent(optional, "");

        // Placeholders are substituted in whatever runQuery or runCommand returned, including
        // error pages built by getErrorMessage.
        response = xformat.replaceInserts(response, inserts);

        xmlLog.info("getPage", "Requested Page: " + pageName + System.getProperty("line.separator") + response);
        log.exit("getPage()");
        return response.toString();

    }

    /**
     * Get the info needed on the Health Overview panel (session counts,
     * connectivity and HA status) and put them in the Hashtable.
     *
     * @param inserts
     *            the table the values are put into
     */
    protected static void getHealthOverviewInfo(Hashtable<String, String> inserts)
    {
        // set status icons and counts
        int[] sessionCounts = system.getSessionCounts();

        // The HA result provides both the status text compared below and whether this server is
        // the active one.
        GUIXMLHAResult haStatus = system.getHAStatus();
        boolean isLocalActive = haStatus.isLocalActive();

        // Without the HA license the local server always counts as active, so
        // ${haLocalServerIsStandby} becomes "false".
        if(!HAStatusHandler.isHALicsenseEnabled())
            isLocalActive = true;
 
        String haStatusString = haStatus.getHAStatus();

        String localServerConn = hwManager.getLocalConnectivityStatus();
        String remoteServerConn = hwManager.getRemoteConnectivityStatus();
        String[] hostSystemStatusArray = CSMSystem.getHostSystemManager().getHostSystemStatus();
        // Index 0 of the host system status array is the local status and index 1 is the remote
        // status.
        String remoteHostSystemStatus = hostSystemStatusArray[1];
        // If there is no standby, the remote server and host system status are reported as "No Standby"
        if(haStatusString.equals("No Standby"))
        {
        	remoteServerConn = "No Standby";
        	remoteHostSystemStatus = "No Standby";
        }
        else if(!isLocalActive && haStatusString.equals("Synchronization Pending") 
        			&& localServerConn.equals("INACTIVE") && remoteServerConn.equals("INACTIVE"))
        {
        		localServerConn = "UNKNOWN";
        		remoteServerConn = "UNKNOWN";
        }
        		
        
        // Session count indexes 0, 1 and 2 map to the normal, warning and error counts, matching
        // NORMAL, WARNING and ERROR.
        inserts.put("${count.normal}", sessionCounts[0] + "");
        inserts.put("${count.warning}", sessionCounts[1] + "");
        inserts.put("${count.error}", sessionCounts[2] + "");
        inserts.put("${localConnStatus}", localServerConn);
        inserts.put("${remoteConnStatus}", remoteServerConn);
        inserts.put("${hostSystemStatus}", hostSystemStatusArray[0]);
        inserts.put("${remoteHostSystemStatus}", remoteHostSystemStatus);
        inserts.put("${haStatus}", haStatusString);
        inserts.put("${haLocalServerIsStandby}", String.valueOf(!isLocalActive));
    }

    /**
     * Needs a non-null client for its locale. The message is logged to both the servlet log and
     * the XML log.
     */
    public static String getErrorMessage(String msg, String[] inserts, ClientProcessor client, String callingMethod)
    {
        String message = MessageProvider.getMessage(msg, inserts, client.getLocale());
        log.error(callingMethod, message);
        xmlLog.error(callingMethod, message);
        String xmlMsg = MessageProvider.getLongMessageAsXML(client, new GUIXMLResult(msg, inserts));
        // Hand-built fallback page without health overview values. It is returned when the
        // ErrorMessage.xml template cannot be formatted.
        String errorMsg = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" + "<page name=\"ErrorMessage\" version=\"1.00\">" + "<data><command id=\"-1\" status=\"false\" /></data>" + "<messages>" + xmlMsg
                + "</messages>" + "</page>";
        try
        {
            Hashtable<String, String> insertArgs = new Hashtable<String, String>();
            getHealthOverviewInfo(insertArgs); // Get the Health Overview stuff for the appropriate text on the error page
            insertArgs.put("${message}", xmlMsg);
            // Replaces the fallback only if formatting succeeds. Any exception in the health
            // lookup or the template leaves the plain page in place.
            errorMsg = xformat.getFormattedXML("ErrorMessage.xml", insertArgs);
        } catch (Exception e)
        {
            log.error("getErrorMsg()", "Hit exception while generating XML");
        }
        return errorMsg;
    }

    // Converts the additionalArgs to a Map with String[]s, as if they were parameters as well.
    protected static Map<String, String[]> convertAdditionalArgsToMap(String args)
    {
        // args must not be null. For "a=1&b&c=x=y" the result is a→[1] and c→[x]. The "b" pair is
        // skipped because it has no value, and text after a second '=' is dropped. A repeated key
        // keeps its last value.
        String[] params = args.split("&");
        Hashtable<String, String[]> table = new Hashtable<String, String[]>();
        for (int i = 0; i < params.length; i++)
        {
            String[] parts = params[i].split("=");
            if (parts == null || parts.length < 2)
                continue;
            table.put(parts[0], new String[]
                { parts[1] });
        }
        return table;
    }

    public static String getArg(Map<String, String[]> parms, String identifier)
    {
        // Every value for the identifier is trimmed in place, so the caller's array is changed
        // too, but only the first value is returned.
        String args[] = parms.get(identifier);
        if (args == null)
            return null;
        for (int i = 0; i < args.length; i++)
            args[i] = args[i].trim();
        if (args[0].equals(""))
            return null;
        return args[0];
    }

    /**
     * Copies the session filter parameters into hash. Returns false when session or role is
     * missing; if only role is missing, session has already been put. H1 is always present in the
     * result, while the other keys appear only when their parameters are present and non-blank.
     */
    protected static boolean getFilterArgs(Hashtable<String, Object> hash, Map<String, String[]> parms)
    {
        String sessionName = getArg(parms, "session");
        if (sessionName == null)
            return false;
        hash.put("session", sessionName);
        String role = getArg(parms, "role");
        if (role == null)
            return false;
        hash.put("role", role);
        String h1 = getArg(parms, "H1");
        // Treat no host involvement as an empty host
        if (h1 == null)
            h1 = "";
        hash.put("H1", h1);
        String h2 = getArg(parms, "H2");
        if (h2 != null)
            hash.put("H2", h2);
        String h3 = getArg(parms, "H3");
        if (h3 != null)
            hash.put("H3", h3);
        String j1 = getArg(parms, "J1");
        if (j1 != null)
            hash.put("J1", j1);
        String j2 = getArg(parms, "J2");
        if (j2 != null)
            hash.put("J2", j2);
        String j3 = getArg(parms, "J3");
        if (j3 != null)
            hash.put("J3", j3);
        String t1 = getArg(parms, "T1");
        if (t1 != null)
            hash.put("T1", t1);
        String t2 = getArg(parms, "T2");
        if (t2 != null)
            hash.put("T2", t2);
        String t3 = getArg(parms, "T3");
        if (t3 != null)
            hash.put("T3", t3);
        String i1 = getArg(parms, "I1");
        if (i1 != null)
            hash.put("I1", i1);
        String i2 = getArg(parms, "I2");
        if (i2 != null)
            hash.put("I2", i2);
        String i3 = getArg(parms, "I3");
        if (i3 != null)
            hash.put("I3", i3);
        String c1 = getArg(parms, "C1");
        if (c1 != null)
            hash.put("C1", c1);
        String c2 = getArg(parms, "C2");
        if (c2 != null)
            hash.put("C2", c2);
        
        return true;
    }

    protected String runQuery(String pageName, Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
    {
        String response = "";
        // The page name is used as a method name. The target must be public, declared or inherited
        // by the runtime class, and take these four parameter types in this order.
        Method method = getClass().getMethod(pageName, new Class[]
            { Map.class, String.class, ClientProcessor.class, Hashtable.class });
        // Concatenating with "" turns the method's return value into a String.
        response = response + method.invoke(this, new Object[]
            { parms, additionalArgs, client, inserts });
        return response;
    }

    protected String runCommand(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
    {

        String commandIdentifier = "";
        String commandName = getArg(parms, "type");
        // The command text is read before the type check, but it is used only when the command
        // method runs.
        String commandText = EncodingUtils.asciiToUnicode(getArg(parms, "cmdText"));

        // A missing or blank type gives IWNG5011E. That error page is returned to getXML in place
        // of a command response.
        if (commandName == null)
            return getErrorMessage("IWNG5011E", null, client, "runCommand()");
        log.info("runCommand()", "Command is " + commandName);
        Method method = getClass().getMethod(commandName, new Class[]
            { Map.class, String.class, ClientProcessor.class, Hashtable.class });
        // The command method returns either a task identifier, "-1", or a complete XML page.
        commandIdentifier = commandIdentifier + method.invoke(this, new Object[]
            { parms, additionalArgs, client, inserts });

        if (commandIdentifier.startsWith("<?xml"))
            return commandIdentifier; // the command already returned a complete XML page
        inserts.put("${command.id}", commandIdentifier);

        if (commandText != null)
            inserts.put("${command.text}", XMLUtils.escapeString(commandText));

        if (!commandIdentifier.equals("-1"))
        {
            // Stores the escaped-free command text against the returned task identifier, so the
            // task can be listed with its text later.
            system.setTaskText(commandIdentifier, commandText);
            inserts.put("${command.status}", "false");

        }// The command was accepted
        else
            inserts.put("${command.status}", "true"); // The command was rejected by the GUI

        // The command response template is filled from the same shared inserts table. getXML
        // substitutes the remaining placeholders later.
        String response = xformat.getFormattedXML("CommandResponse.xml", inserts);
        xmlLog.info("runCommand", "Output: " + response);
        return response;
    }

}
