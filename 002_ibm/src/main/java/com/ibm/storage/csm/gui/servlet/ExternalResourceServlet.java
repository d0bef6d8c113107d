package com.ibm.storage.csm.gui.servlet;

import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.security.AccessControlListResult;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.security.roles.Administrator;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.util.ConfigurationManager;
import com.ibm.csm.util.EncodingUtils;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.UserHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExternalResourceServlet extends HttpServlet
{
    private static final String ICS_SUFFIX = "ics";
    private static final String POKEABLE_SUFFIX = "pokeable";
    private static final String TIMESTAMP_SUFFIX = "timestamp";

    private static final long serialVersionUID = 1L;

    public static final String LOG_PACKAGE_PREFIX = "CSM-";
    public static final String LOG_PACKAGE_SUFFIX = ".jar";
    public static final String LICENSE_PACKAGE_PREFIX = "CSM-license";
    public static final String ZIP_SUFFIX = ".zip";
    public static final String LICENSE_PACKAGE_SUFFIX = ".zip";
    private static final String CSV_FILE_SUFFIX = ".csv";
    private static final String RPO_IDENTIFIER = "rpo";

    // the csv file's identifier for out of sync will be "lssoos".
    private static final String OOS_IDENTIFIER = "lssoos";

    private static final String DEFAULT_EXPORT_PATH = "exportdir";

    private final String EXPORT_DIR_NAME = "exportdir";

    private final String ROOT_NAME = "CSM";

    private final String DIAGNOSTICS_DIR_NAME = "diagnostics";
    private final String DATABASE_BACKUP_DIR_NAME = "database" + File.separator + "backup";
    private final String DATABASE_BACKUP_PREFIX = "csmBackup_";
    private final String DATABASE_BACKUP_SUFFIX = ".zip";
    private final String CONFIGURATION_DIR_NAME = EXPORT_DIR_NAME + File.separator + "ds8000";

    private static final String CSM_AUTH_NAME = "csmAuth";

    // the user directory, ../.. when wlp.user.dir is not set
    private static final String USR_DIR = System.getProperty("wlp.user.dir", ".." + File.separator + ".." );

    // the path to the csmAuth directory where truststores are located
    private static final String CSM_AUTH_DIR = USR_DIR + File.separator + "servers" + File.separator + CSM_AUTH_NAME;

    // the full path to the itso truststore location
    private static final String ITSO_TRUSTSTORE_FULL_DIR = CSM_AUTH_DIR + File.separator
            + "resources" + File.separator + "security";

    // the path to the itso truststore location
    private static final String ITSO_TRUSTSTORE_DIR_NAME = "security";

    // file name prefix for the itso truststore
    private static final String ITSO_TRUSTSTORE_PREFIX = "key_itso";

    // file name suffix for the itso truststore
    private static final String ITSO_TRUSTSTORE_SUFFIX = ".jks";

    private Logger log = LoggerFactory.getLogger("ServletLogger", ExternalResourceServlet.class);

    /**
     * Called by the servlet container to indicate to a servlet that the servlet
     * is being placed into service.
     *
     * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        log.entry("init");
    }

    /**
     * @see javax.servlet.GenericServlet#destroy()
     */
    public void destroy()
    {
        super.destroy();
        log.entry("destroy");
    }

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException
    {
        log.entry("doGet()");

        log.debug("doGet", "Request URL: " + req.getRequestURL().toString());
        log.debug("doGet", "Request URI: " + req.getRequestURI());
        log.debug("doGet", "getMethod: " + req.getMethod());
        log.debug("doGet", "getQueryString: " + req.getQueryString());
        // Only GET is handled here; all the work, including every error response, happens in
        // processRequest.
        processRequest(req, resp);

        log.exit("doGet()");
    }

    /**
     * Reads the value from the rmserver configuration and trims it; a null property name, or any
     * exception while reading, yields defaultValue instead.
     */
    private String getProperty(String property, String defaultValue)
    {
        final String METHOD = "getProperties";
        String prop = null;
        if (null != property)
        {
            try
            {
                ConfigurationManager propertyGetter = new ConfigurationManager("rmserver");
                prop = propertyGetter.getPropertyValue(property, defaultValue);
                if (null != prop)
                {
                    prop = prop.trim();
                }
            }
            catch (Exception e)
            {
                log.error(METHOD, "Error reading property file. Using defaults: " + defaultValue
                        + " " + e);
                return defaultValue;
            }
        }
        else
        {
            prop = defaultValue;
        }

        return prop;
    }

    private void processRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        final String METHOD = "processRequest";

        // getSession() creates a session when none exists; the name stored under j_username is
        // looked up in the most recent ACL held by UserHandler.
        String userIdJsp = (String) req.getSession().getAttribute("j_username");

        AccessControlListResult result = UserHandler.getInstance().getLastACL();

        // verify requestor's admin permissions
        boolean adminPermission = false;

        // flags for the kind of file being requested
        boolean logpackage = false;
        boolean licensepackage = false;
        boolean csvfile = false;
        boolean backuppackage = false;
        boolean itsotrust = false;
        boolean configuration = false;

        CSMUserRole role = result.getRole(new CSMPrincipal(userIdJsp));

        // Only the Administrator role grants permission; a null role leaves it false.
        if (role != null && role instanceof Administrator)
        {
            adminPermission = true;
        }

        String reqURI = req.getRequestURI();

        log.debug(METHOD, "Requested URI: " + reqURI);

        if (reqURI == null)
        {
            log.debug(METHOD, "Problem: No URI was requested.");
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        String uri = reqURI;

        // drop the leading '/', if it exists
        if (reqURI.startsWith("/"))
        {
            // Strips just the leading slash, so "/CSM/exportdir/a.csv" becomes
            // "CSM/exportdir/a.csv" and splits into the three tokens "CSM", "exportdir" and
            // "a.csv".
            uri = reqURI.replaceFirst("/", "");
        }

        String[] tokens = uri.split("/");

        for (int i = 0; i < tokens.length; i++)
        {
            log.debug(METHOD, "token " + i + ": " + tokens[i]);
        }

        // the first token will be CSM, the middle tokens the directory,
        // the last token will be the file being requested
        if (tokens.length < 3)
        {
            log.debug(METHOD, "Problem: Not enough tokens in the URI.");
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        if (!ROOT_NAME.equalsIgnoreCase(tokens[0]))
        {
            log.debug(METHOD, "Problem: The tokens did not start with " + ROOT_NAME);
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Middle tokens are rejoined with the platform separator, so
        // "/CSM/database/backup/csmBackup_1.zip" gives dir "database" + separator + "backup",
        // matching DATABASE_BACKUP_DIR_NAME; a single middle token is used unchanged.
        String dir = "";
        for (int i = 1; i < tokens.length - 1; i++)
        {
            if (!dir.isEmpty())
            {
                dir += File.separator;
            }
            dir += tokens[i];
        }

        // The comparison ignores case; because dir was built with File.separator, the two-level
        // names match on any platform.
        if (! (EXPORT_DIR_NAME.equalsIgnoreCase(dir)
                || DIAGNOSTICS_DIR_NAME.equalsIgnoreCase(dir)
                || DATABASE_BACKUP_DIR_NAME.equalsIgnoreCase(dir)
                || ITSO_TRUSTSTORE_DIR_NAME.equalsIgnoreCase(dir)
                || CONFIGURATION_DIR_NAME.equalsIgnoreCase(dir)))
        {
            log.debug(METHOD, "Problem: The requested directory is not one of our supported locations.");
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Only the last token is decoded, so an encoded separator shows up in the decoded name and
        // is caught by the check below.
        String filename = EncodingUtils.decodeFormEncodedString(tokens[tokens.length - 1]);

        log.debug(METHOD, "looking for file = " + filename);

        // the decoded file name must not leave the supported directory
        if (filename.contains("/") || filename.contains("\\") || filename.contains(File.separator))
        {
            log.debug(METHOD, "Problem: The requested file name contains a path separator.");
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Categories are tried in order and the first match wins: "CSM-license.zip" fails the log
        // package test (which needs .jar) and becomes a license package, while "key_itso.csv"
        // fails the truststore suffix and is treated as a CSV file.
        if (filename.startsWith(LOG_PACKAGE_PREFIX) && filename.endsWith(LOG_PACKAGE_SUFFIX))
        {
            logpackage = true;
        }
        else if (filename.startsWith(LICENSE_PACKAGE_PREFIX) && filename.endsWith(ZIP_SUFFIX))
        {
            licensepackage = true;
        }
        else if (filename.startsWith(DATABASE_BACKUP_PREFIX)
                && filename.endsWith(DATABASE_BACKUP_SUFFIX))
        {
            backuppackage = true;
        }
        else if (filename.startsWith(ITSO_TRUSTSTORE_PREFIX)
                && filename.endsWith(ITSO_TRUSTSTORE_SUFFIX))
        {
            itsotrust = true;
        }
        else if (filename.endsWith(CSV_FILE_SUFFIX))
        {
            csvfile = true;
        }
        else if (filename.endsWith(TIMESTAMP_SUFFIX)
                || filename.endsWith(POKEABLE_SUFFIX) || filename.endsWith(ICS_SUFFIX))
        {
            configuration = true;
        }

        // CSV files are the only category open to non-admins; this test runs before the existence
        // check, so a non-admin gets 403 for any admin-only name whether or not the file exists.
        if ((logpackage || licensepackage || backuppackage || itsotrust || configuration) && !adminPermission)
        {
            log.debug(METHOD, "Non-admin user attempted to download package");
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // A name matching no category, such as "notes.txt", gets 404 like every other rejection
        // except the admin check.
        if (!logpackage && !licensepackage && !backuppackage && !csvfile && !itsotrust
                && !configuration)
        {
            log.debug(METHOD,
                    "User attempted to download a file that was not a log package or a csv file");
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Configuration files keep this path: the requested directory name, which as a relative
        // path resolves against the process's working directory.
        String fullpath = dir + File.separator + filename;

        // log packages are stored in the diagnostics path
        if (logpackage)
        {
            fullpath = CSMSystem.getDiagnosticsManager().getDiagnosticsPath() + File.separator + filename;
        }
        // license packages and csv files are stored in the path given by the
        // db.export.path property, defaulting to the requested directory
        else if (licensepackage || csvfile)
        {
            fullpath = getProperty("db.export.path", dir) + File.separator + filename;
        }
        // database backups are stored in the path given by the
        // db.backup.location property, defaulting to the requested directory
        else if (backuppackage)
        {
            fullpath = getProperty("db.backup.location", dir) + File.separator + filename;
        }
        // ITSO truststore files are stored in the csmAuth security directory
        else if (itsotrust)
        {
            fullpath = ITSO_TRUSTSTORE_FULL_DIR + File.separator + filename;
        }

        File f = new File(fullpath);
	    f = f.getAbsoluteFile();

        // The file must be directly inside its base directory
        File base = new File(fullpath.substring(0, fullpath.length() - filename.length())).getAbsoluteFile().getCanonicalFile();
        if (!base.equals(f.getCanonicalFile().getParentFile()))
        {
            log.debug(METHOD, "The requested file " + fullpath + " is not in a supported location.");
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        if (!f.exists())
        {
            log.debug(METHOD, "The requested file " + fullpath + " does not exist.");
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Only .jar and .zip get specific types; every other accepted file, including .jks
        // truststores and configuration files, is sent as text/csv.
        if (filename.endsWith(LOG_PACKAGE_SUFFIX))
        {
            resp.setContentType("application/jar");
        }
        else if (filename.endsWith(ZIP_SUFFIX))
        {
            resp.setContentType("application/zip");
        }
        else
        {
            resp.setContentType("text/csv");
        }

        FileInputStream fis = null;
        ServletOutputStream sos = null;

        try
        {
            fis = new FileInputStream(f);

            int i;
            boolean eof = false;
            byte[] buffer = new byte[1000];

            sos = resp.getOutputStream();

            // read returns -1 at end of stream, which ends the loop; each count is written as
            // returned, so the last partly filled buffer is sent without padding.
            while (!eof)
            {
                i = fis.read(buffer);
                if (i >= 0)
                {
                    sos.write(buffer, 0, i);
                }
                else
                {
                    eof = true;
                }
            }

            resp.flushBuffer();
        }
        catch (IOException e)
        {
            log.error(METHOD, "There was an Exception.", e);
        }
        finally
        {
            // The two streams are closed in separate try blocks, so a failure closing the input
            // still lets the output close.
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    log.error(METHOD, "IOException closing the InputStream", e);
                }
            }
            if (sos != null)
            {
                try
                {
                    sos.close();
                }
                catch (IOException e)
                {
                    log.error(METHOD, "IOException closing the OutputStream", e);
                }
            }
        }
    }
}
