/*
 * Serves file downloads for GET requests whose path has the form /CSM/<dir>/<filename>. doGet logs
 * the request and passes it to processRequest. processRequest checks the directory against a fixed
 * set, sorts the file name into a class by its prefix and suffix, and requires the Administrator
 * role for every class except CSV files. It then picks a base directory for that class, resolves
 * the file inside it, and streams the bytes back with a content type taken from the extension. A
 * rejected request ends with a 404 or 403 status, and no file data is written.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.security.AccessControlListResult;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.security.roles.Administrator;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.util.ConfigurationManager;
import com.ibm.storage.csm.gui.util.EncodingUtils;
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

public class ExternalResourceServlet extends HttpServlet {

	/**
	 * These three configuration suffixes are matched with endsWith and have no leading dot, so any
	 * name that ends in these letters counts as a configuration file.
	 */
	private static final String ICS_SUFFIX = "ics";

	private static final String POKEABLE_SUFFIX = "pokeable";

	private static final String TIMESTAMP_SUFFIX = "timestamp";

	private static final long serialVersionUID = 1L;
	// Log prefix and ending of the CSM diagnostics log package
	public static final String LOG_PACKAGE_PREFIX = "CSM-";
	/**
	 * Log and license names cannot both match, because a log package must end in .jar and a
	 * license package in .zip, even though both start with CSM-.
	 */
	public static final String LOG_PACKAGE_SUFFIX = ".jar";
	// Prefix and ending of the CSM license package
	public static final String LICENSE_PACKAGE_PREFIX = "CSM-license";
	public static final String ZIP_SUFFIX = ".zip";
	public static final String LICENSE_PACKAGE_SUFFIX = ZIP_SUFFIX;
	// CSV file suffix
	private static final String CSV_FILE_SUFFIX = ".csv";
	private static final String RPO_IDENTIFIER = "rpo";
	private static final String OOS_IDENTIFIER = "lssoos";
	// Default relative directory of the exports
	private static final String DEFAULT_EXPORT_PATH = "exportdir";

	/**
	 * Each directory name below is compared, ignoring case, against the joined path between the
	 * root token and the file name.
	 */
	private final String EXPORT_DIR_NAME = "exportdir";

	// The name of the root application - JUST related to the download in the URI
	// and can be anything.  NOT the application name in CSM
	private final String ROOT_NAME = "CSM";

	private final String DIAGNOSTICS_DIR_NAME = "diagnostics";

	/**
	 * A two-level name still matches because processRequest joins the middle URI tokens with
	 * File.separator, so /CSM/database/backup/x gives the same string on any platform.
	 */
	private final String DATABASE_BACKUP_DIR_NAME = "database" + File.separator + "backup";
	private final String DATABASE_BACKUP_PREFIX = "csmBackup_";
	private final String DATABASE_BACKUP_SUFFIX = ".zip";

	/**
	 * This two-level name, exportdir plus ds8000, is matched the same way as the backup directory.
	 */
	private final String CONFIGURATION_DIR_NAME = EXPORT_DIR_NAME + File.separator + "ds8000";

	private static final String CSM_AUTH_NAME = "csmAuth";

	// First, we need the installation dir for CSM.  If "wlp.user.dir" not available, then assume it is two levels
	// above the current directory
	private static final String USR_DIR = System.getProperty("wlp.user.dir", ".." + File.separator + "..");

	// Then, the full csmAuth dir
	private static final String CSM_AUTH_DIR = USR_DIR + File.separator + "servers" + File.separator + CSM_AUTH_NAME;

	// The directory where the ITSO truststore lives
	private static final String ITSO_TRUSTSTORE_FULL_DIR = CSM_AUTH_DIR + File.separator + "resources" + File.separator
		+ "security";
	// The relative area where the ITSO truststore lives
	private static final String ITSO_TRUSTSTORE_DIR_NAME = "security";

	// The start of the filename you are interested in
	private static final String ITSO_TRUSTSTORE_PREFIX = "key_itso";
	private static final String ITSO_TRUSTSTORE_SUFFIX = ".jks";

	/**
	 * One logger serves every request, and each call passes the method name as its first argument.
	 */
	private Logger log = LoggerFactory.getLogger("ServletLogger", ExternalResourceServlet.class);

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		log.entry("init");
	}

	/**
	 * 
	 * @see javax.servlet.Servlet#destroy()
	 */
	public void destroy() {
		super.destroy();
		log.entry("destroy");
	}

	/**
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// This method only logs the request. All checking and output happen in processRequest,
		// which reports rejections by sending status codes rather than throwing.
		log.entry("doGet()");
		log.debug("doGet", "Request URL: " + req.getRequestURL().toString());
		log.debug("doGet", "Request URI: " + req.getRequestURI());
		log.debug("doGet", "getMethod: " + req.getMethod());
		log.debug("doGet", "getQueryString: " + req.getQueryString());

		processRequest(req, resp);
		log.exit("doGet()");
	}

	/**
	 * Reads a key from the rmserver configuration and trims whitespace from the result. It returns
	 * defaultValue when property is null or reading throws. A null from getPropertyValue is
	 * returned as null.
	 */
	private String getProperty(String property, String defaultValue) {
		final String METHOD = "getProperties";
		if (null != property) {
			try {
				ConfigurationManager propertyGetter = new ConfigurationManager("rmserver");
				String prop = propertyGetter.getPropertyValue(property, defaultValue);
				if (null != prop) {
					prop = prop.trim();
				}
				return prop;
			} catch (Exception e) {
				log.error(METHOD, "Error reading property file. Using defaults: " + defaultValue + " " + e);
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	private void processRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		final String METHOD = "processRequest";
		// Use ACLs to know if the user is an admin
		String userIdJsp = (String) req.getSession().getAttribute("j_username");
		// The role comes from the handler's last ACL result, not from one computed for this
		// request.
		AccessControlListResult result = UserHandler.getInstance().getLastACL();
		boolean adminPermission = false;

		// Will be false, then true if doing the "right" thing
		boolean logpackage = false;
		boolean licensepackage = false;
		boolean csvfile = false;
		boolean backuppackage = false;
		boolean itsotrust = false;
		boolean configuration = false;

		// See if this user has the admin role
		CSMUserRole role = result.getRole(new CSMPrincipal(userIdJsp));
		// Only an Administrator instance unlocks the restricted file classes. The instanceof test
		// alone would already reject null.
		if (role != null && role instanceof Administrator) {
			adminPermission = true;
		}

		String reqURI = req.getRequestURI();

		log.debug(METHOD, "Requested URI: " + reqURI);

		if (reqURI == null) {
			log.debug(METHOD, "Problem: No URI was requested.");
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		String uri = reqURI;
		// Only the leading slash is stripped, so split does not produce an empty first token. For
		// example, /CSM/exportdir/a.csv becomes the tokens CSM, exportdir and a.csv.
		if (reqURI.startsWith("/")) {
			uri = reqURI.replaceFirst("/", "");
		}
		String[] tokens = uri.split("/");

		for (int i = 0; i < tokens.length; i++) {
			log.debug(METHOD, "token " + i + ": " + tokens[i]);
		}

		// The URI is expected to be /<ROOT_NAME>/<dir...>/<filename>

		if (tokens.length < 3) {
			// At least three tokens are required: the root, one directory and a file name.
			// /CSM/a.csv gives only two tokens and gets a 404.
			log.debug(METHOD, "Problem: Not enough tokens in the URI.");
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// First token must be the the correct string
		if (!ROOT_NAME.equalsIgnoreCase(tokens[0])) {
			log.debug(METHOD, "Problem: The tokens did not start with " + ROOT_NAME);
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// Now build up the path to the file
		String dir = "";
		// Joins every token between the root and the last one. For
		// /CSM/database/backup/csmBackup_1.zip, dir becomes database, the separator, then backup.
		for (int i = 1; i < (tokens.length - 1); i++) {
			if (!dir.isEmpty()) {
				dir += File.separator;
			}
			dir += tokens[i];
		}

		// Check to make sure we are in a directory that we would expect
		if (!EXPORT_DIR_NAME.equalsIgnoreCase(dir) && !DIAGNOSTICS_DIR_NAME.equalsIgnoreCase(dir)
			&& !DATABASE_BACKUP_DIR_NAME.equalsIgnoreCase(dir) && !ITSO_TRUSTSTORE_DIR_NAME.equalsIgnoreCase(dir)
			&& !CONFIGURATION_DIR_NAME.equalsIgnoreCase(dir)) {
			// Only the URI directory is checked here. For most file classes the real read location
			// is chosen later from the file name, not from dir.
			log.debug(METHOD, "Problem: The requested directory is not one of our supported locations.");
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// This is the name of the file (no path information), in URL format
		String filename = EncodingUtils.decodeFormEncodedString(tokens[tokens.length - 1]);

		log.debug(METHOD, "looking for file = " + filename);

		// Cut down on the variability - we only allow download of known package, truststore, csv and
		// configuration files

		if (filename.startsWith(LOG_PACKAGE_PREFIX) && filename.endsWith(LOG_PACKAGE_SUFFIX)) {
			logpackage = true;
		} else if (filename.startsWith(LICENSE_PACKAGE_PREFIX) && filename.endsWith(LICENSE_PACKAGE_SUFFIX)) {
			licensepackage = true;
		} else if (filename.startsWith(DATABASE_BACKUP_PREFIX) && filename.endsWith(DATABASE_BACKUP_SUFFIX)) {
			backuppackage = true;
		} else if (filename.startsWith(ITSO_TRUSTSTORE_PREFIX) && filename.endsWith(ITSO_TRUSTSTORE_SUFFIX)) {
			itsotrust = true;
		} else if (filename.endsWith(CSV_FILE_SUFFIX)) {
			csvfile = true;
		} else if (filename.endsWith(TIMESTAMP_SUFFIX) || filename.endsWith(POKEABLE_SUFFIX)
			|| filename.endsWith(ICS_SUFFIX)) {
			configuration = true;
		}

		// if a non-admin user attempted to download a package, give back a 403
		if ((logpackage || licensepackage || backuppackage || itsotrust || configuration)) {
			if (!adminPermission) {
				log.debug(METHOD, "Non-admin user attempted to download package");
				resp.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
		} else if (!logpackage && !licensepackage && !backuppackage && !csvfile && !itsotrust && !configuration) {
			log.debug(METHOD, "User attempted to download a file that was not a log package or a csv file");
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// compute full filename
		String baseDir = dir;
		if (logpackage) {
			baseDir = CSMSystem.getDiagnosticsManager().getDiagnosticsPath();
		} else if (licensepackage || csvfile) {
			baseDir = getProperty("db.export.path", dir);
		} else if (backuppackage) {
			baseDir = getProperty("db.backup.location", dir);
		} else if (itsotrust) {
			baseDir = ITSO_TRUSTSTORE_FULL_DIR;
		}
		String fullpath = baseDir + File.separator + filename;

		// The file is made absolute so that its canonical form below can be compared with the base
		// directory's canonical form.
		File f = new File(fullpath).getAbsoluteFile();

		// The file must be directly inside its base directory
		File base = new File(baseDir + File.separator).getAbsoluteFile().getCanonicalFile();
		if (!base.equals(f.getCanonicalFile().getParentFile())) {
			log.debug(METHOD, "The requested file " + fullpath + " is not in a supported location.");
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// Existence is checked only after the location check, so a missing file and a disallowed
		// path both return 404.
		if (!f.exists()) {
			log.debug(METHOD, "The requested file " + fullpath + " does not exist.");
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// Anything that is not .jar or .zip, including .jks truststores and configuration files,
		// is sent as text/csv.
		if (filename.endsWith(".jar")) {
			resp.setContentType("application/jar");
		} else if (filename.endsWith(".zip")) {
			resp.setContentType("application/zip");
		} else {
			resp.setContentType("text/csv");
		}

		// Initialize
		FileInputStream fis = null;
		ServletOutputStream sos = null;
		try {
			// Open the binary file
			fis = new FileInputStream(f);
			// Create a buffer for reading the files
			byte[] buffer = new byte[1000];
			// Create the OutputStream to the HTTP response
			sos = resp.getOutputStream();
			// Transfer Bytes from file to response
			boolean eof = false;
			while (!eof) {
				// Read File into buffer
				int i = fis.read(buffer);
				if (i < 0) {
					eof = true;
				} else {
					// We got something, write it out.
					// i-> Number of bytes received (could be less than 1000)
					sos.write(buffer, 0, i);
				}
			}
			// Commits the response once the whole file has been written.
			resp.flushBuffer();
		} catch (IOException ioe) {
			// An I/O error during the transfer is only logged. No error status is sent, so the
			// client may receive a partial body.
			log.error(METHOD, "There was an Exception.", ioe);
		} finally {
			// close the streams
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					log.error(METHOD, "IOException closing the InputStream", e);
				}
			}
			if (sos != null) {
				try {
					sos.close();
				} catch (IOException e) {
					log.error(METHOD, "IOException closing the OutputStream", e);
				}
			}
		}
	}
}
