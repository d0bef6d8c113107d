/*
 * Resolves where the TPC server lives: it builds HTTPS URLs for its web services and an unresolved
 * socket address for its data server, which is used for alerts. A single instance, created when
 * the class loads, reads InstallVariable.properties from the config directory under the install
 * root, and the static entry points delegate to it. Host and port come from that file, with
 * localhost, 9569 and 9549 as defaults. For the data server, legacy CSMConfiguration keys take
 * precedence when they are set. A failed load is only logged, which leaves the property fields
 * null.
 */
package com.ibm.csm.server.security.tpc;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.util.AutoReloadingProperties;
import com.ibm.csm.util.PropertiesHelper;
import com.ibm.csm.util.SystemConstants;
import com.ibm.csm.util.SystemUtils;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;

public class TPCUtils {
	
	/**
	 * Created during class initialization, so the properties file is read on the first use of any
	 * static method.
	 */
	private static TPCUtils instance = new TPCUtils();
	private volatile AutoReloadingProperties backingProps = null;
	private volatile PropertiesHelper properties = null;
	
	private static final String DEFAULT_HOST = "localhost";
	private static final int DEFAULT_DATA_SERVER_PORT = 9549;
	private static final int DEFAULT_GUI_SECURE_PORT = 9569;
	
	private static final String VAR_SRV_HOSTNAME = "varSrvName",
			VAR_WEB_GUI_SRV_PORT_SECURE = "varWebGuiSrvPortSecure",
			VAR_DATA_SRV_PORT = "varDataServerPort";
	
	public enum TPCWebResource {
		/*
		 * varSrvName:varWebGuiSrvPortSecure
		 * - should come from InstallVariable.properties
		 */
		AuthService("/srm/TPC/authnSvc"),
		UserListingService("/srm/TPC/userRegistry/users"),
		GroupListingService("/srm/TPC/userRegistry/groups");
		
		/**
		 * Path appended to the HTTPS host and secure GUI port by _getURLToResource.
		 */
		private final String path;
		
		TPCWebResource(String path) {
			this.path = path;
		}
		
		public String getPath() {
			return path;
		}
	}

	protected TPCUtils() {
		try {
			File ivFile = new File(getConfigRoot(), "InstallVariable.properties");
			Log.debug(this, "constructor", "Loading properties from file: " + ivFile);
			backingProps = new AutoReloadingProperties(ivFile);
			properties = new PropertiesHelper(backingProps);
		} catch (Exception ex) {
			Log.exception(this, "constructor", ex);
		}
	}
	
	public static InetSocketAddress getUnresolvedSocketAddressForAlerts() {
		final String METHOD = "getSocketAddressForAlerts";
		Log.entry(instance, METHOD);
		
		// Alerts are skipped entirely, returning null, on z/OS or when tpc.alerts.disabled is
		// true.
		if (SystemUtils.isZOS() || CSMConfiguration.get("tpc.alerts.disabled", /* default */false)) {
			Log.exit(instance, METHOD, "System is running on z/OS or has been disabled");
			return null;
		}
		
		InetSocketAddress addr = null;
		try {
			String hostname = instance.getDataServerHostname();
			int port = instance.getDataServerPort();
			// createUnresolved does no DNS lookup; an out-of-range port makes it throw
			// IllegalArgumentException, which the Throwable handler logs, so the method then
			// returns null.
			addr = InetSocketAddress.createUnresolved(hostname, port);
		} catch (Throwable t) {
			Log.exception(instance, METHOD, t);
		}
		
		Log.exit(instance, METHOD, addr);
		return addr;
	}
	
	/**
	 * Query the value of the Java system property "<code>wlp.install.dir</code>" and determine
	 * the installation root directory from it.
	 * <p>If the <code>wlp.install.dir</code> isn't defined, then use the user.dir (aka current directory).
	 * 
	 * @return the installation root directory.
	 */
	public static File getInstallRoot() {
		String serverRoot = System.getProperty("wlp.install.dir", System.getProperty("user.dir"));
		// Finds the first occurrence anywhere in the path; for example, /opt/app/wlp gives index
		// 9, so the root becomes /opt/app/. An index of 0 or -1 keeps the whole path.
		int indexOfEWAS = serverRoot.indexOf("wlp");
		String baseInstallPath = serverRoot;
		
		if (indexOfEWAS > 0) {//strip the wlp directory and everything after it
			baseInstallPath = serverRoot.substring(0, indexOfEWAS);
		}
		if (!baseInstallPath.endsWith(SystemConstants.FILE_SEPARATOR)) {
			baseInstallPath += SystemConstants.FILE_SEPARATOR;
		}
		return new File(baseInstallPath);
	}
	
	public static File getConfigRoot() {
		File installRoot = getInstallRoot();
		return new File(installRoot, "config");
	}
	
	public static URL getUrlToResource(TPCWebResource resource) throws Exception {
		return instance._getURLToResource(resource);
	}
	
	protected URL _getURLToResource(TPCWebResource resource) throws Exception {
		//e.g. https://tpc-server.example:9569/srm/TPC/authnSvc
		final String METHOD = "_getUrlToResource";
		Log.entry(this, METHOD, resource);
		
		Log.debug(this, METHOD, backingProps.toString());
		URL url = new URL("https", getGUIServerIP(), getGUIServerPort(), resource.getPath());
		Log.exit(this, METHOD, "Returning url '" + url + "'");
		return url;
	}
	
	protected String getDataServerHostname() {
		String legacyKeyValue = CSMConfiguration.get("csm.server.tpc_data_server.address");
		// The legacy setting wins whenever it is present, and it is parsed with localhost as the
		// fallback.
		if (legacyKeyValue != null) {
			return PropertiesHelper.asHostname(legacyKeyValue, /* default */DEFAULT_HOST);
		}
		return properties.getHostname(VAR_SRV_HOSTNAME, /* default */DEFAULT_HOST);
	}
	
	protected int getDataServerPort() {
		String legacyKeyValue = CSMConfiguration.get("csm.server.tpc_data_server.port");
		if (legacyKeyValue != null) {
			return PropertiesHelper.asPort(legacyKeyValue, /* default  */DEFAULT_DATA_SERVER_PORT);
		}
		return properties.getPort(VAR_DATA_SRV_PORT, /* default */DEFAULT_DATA_SERVER_PORT);
	}
	
	protected String getGUIServerIP() {
		return properties.getHostname(VAR_SRV_HOSTNAME, /* default */DEFAULT_HOST);
	}
	
	protected int getGUIServerPort() {
		return properties.getPort(VAR_WEB_GUI_SRV_PORT_SECURE, /* default */DEFAULT_GUI_SECURE_PORT);
	}
}
