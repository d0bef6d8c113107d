/*
 * Talks to an SVC cluster's key-maintenance web page over HTTPS to check whether a configured SSH
 * public key is listed among the administrator keys, and to upload it when asked. Every request
 * builds its own HttpsURLConnection with the configured TLS protocol, a Basic Authorization header
 * from the stored username and password, and this object as hostname verifier. Checking posts a
 * URL-encoded "List Keys" form through submitForm and scans the returned HTML select list for the
 * key ID. Installing reads the public key file, builds a multipart body in
 * generateFormResponseData, posts it in uploadKeyFile, then runs the check again to decide
 * success. The resolved address and the credentials are set once in the constructor and shared by
 * all requests, and failures surface as HardwareException or AuthenticationException.
 */
package com.ibm.csm.server.hw.svc.cli;

import com.ibm.csm.client.CSMClientConfig;
import com.ibm.csm.server.hw.HardwareException;
import com.ibm.csm.server.hw.svc.ISVCHttpKeyManager;
import com.ibm.csm.server.hw.svc.SVCConfiguration;
import com.ibm.csm.server.log.HWLog;
import com.ibm.misc.BASE64Encoder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTP based utility for modifying the SSH key on an SVC cluster.
 */
public final class SVCHttpKeyManager implements HostnameVerifier, ISVCHttpKeyManager {

	/**
	 * HTTPS protocol
	 */
	private static final String PROTOCOL = "https";

	/**
	 * Port number to access the SVC cluster
	 */
	private static final int PORT = 443;

	/**
	 * Resource to maintain the the SSH keys
	 */
	private static final String MAINTAIN_SSH_KEYS_RESOURCE = "/cgi-bin/protect/tsve5.cgi?SSH=1";

	/**
	 * Trust all certificates on the https session
	 */
	private static final TrustManager[] TRUST_ALL_CERTIFICATES = { new SVCHttpKeyManager.DummyTrustManager() };

	/**
	 * Start of the administrator key list
	 */
	private static final String ADMINISTRATOR_KEY_LIST_START = "<select name=\"SSH_AX\"";

	/**
	 * End of the SELECT statement in the returned HTML
	 */
	private static final String END_SELECT_STATEMENT = "</select>";

	/**
	 * Line ending characters
	 */
	private static final String lineEnd = "\r\n";

	/**
	 * Boundary characters
	 */
	private static final String boundary = "AaB03x";

	/**
	 * Two hyphens
	 */
	private static final String twoHyphens = "--";

	/**
	 * The address for the cluster
	 */
	private InetAddress clusterAddress = null;

	/**
	 * Username used to log into the SVC
	 */
	private String username = null;

	/**
	 * Password used to log into the SVC
	 */
	private String password = null;


	/**
	 * Constructor.
	 *
	 * @param clusterAddress The cluster's IP address or FQDN (fully qualified domain name)
	 * @throws UnknownHostException if the host does not exist
	 */
	public SVCHttpKeyManager(String clusterAddress, String username, String password)
			throws UnknownHostException {

		// Credentials are stored as given, with no null check. Every request joins them as
		// "username:password" for the Basic header, so a null becomes the literal text "null".
		this.username = username;
		this.password = password;

		// The name is resolved once, here, so an unknown host fails construction rather than a
		// later request. URLs are built from the resolved numeric address, not from the name
		// passed in.
		this.clusterAddress = InetAddress.getByName(clusterAddress);
	}

	/**
	 * Determine if the public key is installed on the SVC cluster.
	 *
	 * @return <b>true</b> if the key is installed on the SVC cluster. Otherwise
	 *         if the key is not installed return <b>false</b>
	 *
	 * @throws AuthenticationException
	 * @throws HardwareException
	 */
	public boolean isKeyInstalled()
			throws AuthenticationException, HardwareException {

		// Installed SSH CSM key ID
		String keyID = SVCConfiguration.getKeyID();

		// Delegates with the key ID from SVCConfiguration. installKey(String,String) also calls
		// this overload to confirm an upload.
		return isKeyInstalled(keyID);
	}

	/**
	 * Determine if the keys are still installed on the SVC cluster. This
	 * submits a key listing form to the SVC cluster over HTTPS.
	 *
	 * @return True if the key is installed otherwise return False if the key
	 *         is not installed.
	 * @throws HardwareException
	 * @throws AuthenticationException
	 */
	private boolean isKeyInstalled(String keyName)
			throws AuthenticationException, HardwareException {

		// Each method logs an entry here, and every return or throw path below logs an exit or
		// exception first.
		HWLog.log.entry(this, "isKeyInstalled(String) [" + this.clusterAddress +"]",
				"Checking to see if key " + keyName + " is installed.");

		try {
            // The host part is the numeric address from getClusterAddressForURL, bracketed when it
            // is IPv6. The port is fixed at 443.
            URL listInstalledKeysURL = new URL(
            		PROTOCOL,
            		getClusterAddressForURL(),
            		PORT,
            		MAINTAIN_SSH_KEYS_RESOURCE);

			// The protocol name comes from client config key csmclient.ssl_protocol and defaults
			// to TLSv1.2. An unknown name makes getInstance throw NoSuchAlgorithmException, which
			// becomes IWNH1215E below.
			String ssl_protocol = CSMClientConfig.get("csmclient.ssl_protocol", "TLSv1.2");

			SSLContext sc = SSLContext.getInstance(ssl_protocol);
			// A fresh SSLContext is built on every call, and nothing is cached between requests.
			sc.init(null, TRUST_ALL_CERTIFICATES, new java.security.SecureRandom());

            HttpsURLConnection connection = (HttpsURLConnection) listInstalledKeysURL.openConnection();
            connection.setSSLSocketFactory(sc.getSocketFactory());
            connection.setHostnameVerifier(this);

            BASE64Encoder base64 = new BASE64Encoder();
            connection.setRequestProperty("User-agent", "TPC-R");
            connection.setRequestProperty("Content-Language", "en-US");
            // The header value is the Base64 of "username:password", turned into bytes with the
            // platform default charset.
            connection.setRequestProperty("Authorization", "Basic " + base64.encode((this.username + ":" + this.password).getBytes()));
            connection.setDoInput(true);
			// Output must be enabled before connect, because submitForm writes the form body. With
			// output enabled, HttpURLConnection sends the request as a POST.
			connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // This opens the link only. The body is written in submitForm, and its getResponseCode
            // call completes the exchange.
            connection.connect();

            Properties formArgs = new Properties();
            formArgs.setProperty("SSHS", "List Keys");
            // submitForm returns null for any non-200 status or I/O error, so the page alone
            // cannot tell a credential failure from other failures. That is why the status is read
            // next.
            String page = submitForm(connection, formArgs);

            // Check if an authentication error is returned
            int responseCode = connection.getResponseCode();
            // 401 and 403 are tested before the null-page test, so bad credentials raise
            // AuthenticationException instead of being reported as "not installed".
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
            	responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
            	HWLog.log.exit(this, "isKeyInstalled(String) [" + this.clusterAddress +"]",
            			"Failed the authentication to the server to check to see if the keys are installed");
            	throw new AuthenticationException("Failed authentication with response code: " + responseCode);
            }

            // Any other non-200 status, or an I/O failure swallowed inside submitForm, ends here
            // as false rather than as an error.
            if (page == null) {
            	HWLog.log.exit(this, "isKeyInstalled(String) [" + this.clusterAddress +"]",
            			"No page found at address... thinking its 6.1 code.");
            	return false;
            }

            // Finds the administrator key select element. Attributes may follow the name, so the
            // end of the opening tag is taken as the next '>'. Example: in `<select name="SSH_AX"
            // size="4">`, begin lands on the final '>', and the increment below moves it to the
            // first option.
            int listStart = page.indexOf(ADMINISTRATOR_KEY_LIST_START);
            int begin = listStart < 0 ? -1 : page.indexOf(">", listStart);
            // A missing select tag or a missing '>' means the page does not have the expected
            // layout. Both cases, like the missing close tag below, map to IWNH1359E with the host
            // name.
            if ( begin < 0) {
            	HWLog.log.exit(this, "isKeyInstalled(String) [" + this.clusterAddress +"]",
            			"Could not find beginning index for key list");
            	throw new HardwareException("IWNH1359E", new String[]{this.clusterAddress.getHostName()});
            }
            // Key list starts right after the closing '>' of the select tag
            begin++;

            // The search starts at begin, so only the closing tag after this select counts.
            int end = page.indexOf(END_SELECT_STATEMENT, begin);
            if (end < 0) {
            	HWLog.log.exit(this, "isKeyinstalled(String) [" + this.clusterAddress +"]",
            			"Could not find ending index for key list");
            	throw new HardwareException("IWNH1359E", new String[]{this.clusterAddress.getHostName()});
            }

            // Newlines are dropped so the options form one string. submitForm re-ends lines with
            // the platform separator, so where that separator is "\r\n" the '\r' characters stay.
            String keysInstalled = page.substring(begin, end).replaceAll("\n", "");

			// The test is a plain substring search over the raw option markup. Any occurrence of
			// keyName between the tags gives true, including inside a longer ID or an attribute.
			if (keysInstalled.indexOf(keyName) >= 0) {
				HWLog.log.exit(this, "isKeyInstalled(String) [" + this.clusterAddress +"]",
						"Key " + keyName + " is installed with administrative privileges");
				return true;
			}
			HWLog.log.exit(this, "isKeyInstalled(String) [" + this.clusterAddress +"]",
					"Key " + keyName + " is NOT installed with administrative privileges.");
			return false;
        }
        catch(MalformedURLException murlex) {
        	HWLog.log.exception(this, "isKeyInstalled(String) [" + this.clusterAddress +"]", murlex);
        	throw new HardwareException("IWNH1215E", new String[0]);
        }
        catch(NoSuchAlgorithmException nsaex) {
        	HWLog.log.exception(this, "isKeyInstalled(String) [" + this.clusterAddress +"]", nsaex);
        	throw new HardwareException("IWNH1215E", new String[0]);
        }
        catch(KeyManagementException kmex) {
        	HWLog.log.exception(this, "isKeyInstalled(String) [" + this.clusterAddress +"]", kmex);
        	throw new HardwareException("IWNH1215E", new String[0]);
        }
        catch(IOException ioex) {
        	HWLog.log.exception(this, "isKeyInstalled(String) [" + this.clusterAddress +"]", ioex);
        	throw new HardwareException("IWNH1412E", new String[]{ioex.getMessage()});
        }
	}


	/**
	 * There is a formating required when using a IPv6 address as a host name.
	 * The IPv6 address must be enclosed in square brackets '[', ']'
	 *
	 * @return Host name/IP address for the SVC cluster formated for inclusion
	 *         into a URL.
	 */
	private String getClusterAddressForURL() {
		// getHostAddress always gives a numeric literal. An IPv6 literal contains colons, so it
		// needs brackets to be read as a host rather than host plus port.
		if (clusterAddress instanceof Inet6Address)
			return "[" + clusterAddress.getHostAddress() + "]";
		else
			return clusterAddress.getHostAddress();
	}


	/**
	 * Install the public key on the SVC cluster.
	 *
	 * @return <b>true</b> if the key has been successfully installed
	 */
	public boolean installKey()
			throws AuthenticationException, HardwareException {

    	// Installed SSH CSM key ID
    	String keyID = SVCConfiguration.getKeyID();
    	// SSH public key file
    	String publicKeyFile = SVCConfiguration.getPublicKeyFile();

    	// Both the key ID and the key file path come from SVCConfiguration.
    	return installKey(keyID, publicKeyFile);
	}

	/**
	 * Install the public key to the SVC cluster as determined from the
	 * parameter passed to this method.
	 *
	 * @param keyID KeyID to associate with the public key
	 * @param keyFile File containing the public key
	 * @return Boolean indicatating if the key is installed
	 * @throws HardwareException
	 * @throws AuthenticationException
	 */
	private boolean installKey(String keyID, String keyFile)
			throws AuthenticationException, HardwareException {
		HWLog.log.entry(this, "installKey(String,String) [" + this.clusterAddress +"]",
				"Attempting to install key " + keyFile + " as " + keyID);

		// Readability is checked first, so a missing or unreadable file raises IWNH1413E with its
		// absolute path before any network traffic.
		File publicKeyFile = new File(keyFile);
		if(!publicKeyFile.canRead()) {
			throw new HardwareException("IWNH1413E", new String[]{publicKeyFile.getAbsolutePath()});
		}

		try {
	        URL installKeyURL = new URL(
	        		PROTOCOL,
	        		getClusterAddressForURL(),
	        		PORT, MAINTAIN_SSH_KEYS_RESOURCE);
			// The upload's HTTP status is not used to decide success. Only the key listing that
			// follows decides it.
			uploadKeyFile(installKeyURL, keyID, publicKeyFile);

			// This calls the public no-argument overload, so the confirmation searches for the key
			// ID from SVCConfiguration, not for the keyID argument. Through installKey() the two
			// are the same value.
			boolean installed = isKeyInstalled();
			if (installed) {
				HWLog.log.exit(this, "installKey(String,String) [" + this.clusterAddress +"]",
						"Sucessfully installed key " + keyFile + " as " + keyID);
				return true;
			}
        }
        catch(MalformedURLException murlex) {
        	HWLog.log.exception(this, "installKey(String,String) [" + this.clusterAddress +"]", murlex);
        	throw new HardwareException("IWNH1215E", new String[0]);
        }
        catch(NoSuchAlgorithmException nsaex) {
        	HWLog.log.exception(this, "installKey(String,String) [" + this.clusterAddress +"]", nsaex);
        	throw new HardwareException("IWNH1215E", new String[0]);
        }
        catch(KeyManagementException kmex) {
        	HWLog.log.exception(this, "installKey(String,String) [" + this.clusterAddress +"]", kmex);
        	throw new HardwareException("IWNH1215E", new String[0]);
        }
        catch(FileNotFoundException fnfex) {
        	HWLog.log.exception(this, "installKey(String,String) [" + this.clusterAddress +"]", fnfex);
        }
        catch(IOException ioex) {
        	HWLog.log.exception(this, "installKey(String,String) [" + this.clusterAddress +"]", ioex);
        	throw new HardwareException("IWNH1412E", new String[]{ioex.getMessage()});
        }

    	// Reached when the key is still missing after the upload, or after a
    	// FileNotFoundException.
    	HWLog.log.exit(this, "installKey(String,String) [" + this.clusterAddress +"]",
    			"Unable to install key " + keyFile + " as " + keyID);
		return false;
	}


	/**
	 * Submit the name. value properties as ASCII text.
	 *
	 * @param connection An HttpURLConnection opened for output.
	 * @param formArgs Properties object containing the name/value pairs to be
	 *               transmitted.
	 * @return HTML string response of the server or null if any error
	 */
	private String submitForm(HttpURLConnection connection, Properties formArgs) {
		HWLog.log.entry(this, "submitForm(HttpURLConnection,Properties) [" + this.clusterAddress +"]",
				"Submitting form to " + connection.getURL());

		// Builds "name=value" text from formArgs, with names left as they are and values
		// form-encoded. With the single argument isKeyInstalled passes, the body is
		// "SSHS=List+Keys", since URLEncoder turns a space into '+'.
		StringBuffer postData = new StringBuffer();
		Enumeration argumentNames = formArgs.propertyNames();
		int i = 0;
		while (argumentNames.hasMoreElements()) {
			if (i != 0) {
				postData.append("?");
			}

			String name = (String)argumentNames.nextElement();

			String value;
			try {
				// Values are encoded as ISO-8859-1. The one-argument fallback runs only if that
				// charset is unsupported.
				value = URLEncoder.encode(formArgs.getProperty(name), "ISO-8859-1");
			}
			catch (UnsupportedEncodingException uee) {
				value = URLEncoder.encode(formArgs.getProperty(name));
			}

			postData.append(name).append("=").append(value);
			i++;
		}

		try {
			// The body must be fully written and the stream closed before getResponseCode, which
			// sends the request and reads the status.
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			out.writeBytes(postData.toString());
			out.flush();
			out.close();

			int httpResponseCode = connection.getResponseCode();

			// Every status other than 200, including 401 and 403, returns null. The caller reads
			// the code again to tell credential failures apart.
			if (httpResponseCode != HttpURLConnection.HTTP_OK) {
				HWLog.log.error(this, "submitForm(HttpURLConnection,Properties) [" + this.clusterAddress +"]",
						"Received an unexpected response code from the HTTP Server: " +  httpResponseCode);
				return null;
			}

			HWLog.log.debug(this, "submitForm(HttpURLConnection,Properties) [" + this.clusterAddress +"]",
					"Received HttpURLConnection.HTTP_OK response after submitting form.");

			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			String inputLine;
			StringBuffer pageReceived = new StringBuffer();
			while((inputLine = in.readLine()) != null) {
				// Each line is re-ended with the platform separator, defaulting to "\n", so the
				// returned page's line endings may differ from the server's.
				pageReceived.append(inputLine).append(System.getProperty("line.separator", "\n"));
			}
			in.close();

			HWLog.log.exit(this, "submitForm(HttpURLConnection,Properties) [" + this.clusterAddress +"]");
			return pageReceived.toString();
		}
		catch(IOException ioe) {
			// I/O errors are logged and end as the same null as a non-200 status.
			HWLog.log.exception(this, "submitForm(HttpURLConnection,Properties) [" + this.clusterAddress +"]", ioe);
		}
		return null;
	}


	/**
	 * Upload a file (identified by a local File) to url HTTPS server.
	 *
	 * @param url HTTPS URL of the key maintenance resource.
	 * @param keyId The string key name when the public key file should be installed.
	 * @param keyFile File which contains the public key.
	 */
	private void uploadKeyFile(URL url, String keyId, File keyFile)
			throws FileNotFoundException, IOException, NoSuchAlgorithmException,
				   KeyManagementException {
		HWLog.log.entry(this, "uploadKeyFile(URL,String,File) [" + this.clusterAddress +"]",
				"Attempting to install key " + keyId + " from file " + keyFile + " to URL " + url);

		// Same per-request TLS setup as in isKeyInstalled, using the same config key and default.
		String ssl_protocol = CSMClientConfig.get("csmclient.ssl_protocol", "TLSv1.2");

		SSLContext sc = SSLContext.getInstance(ssl_protocol);
		sc.init(null, TRUST_ALL_CERTIFICATES, new java.security.SecureRandom());

		BASE64Encoder base64 = new BASE64Encoder();
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		connection.setSSLSocketFactory(sc.getSocketFactory());
		connection.setHostnameVerifier(this);
		connection.setRequestProperty("User-agent", "tpcr/3.4");
		connection.setRequestProperty("Content-Language", "en-US");
		connection.setRequestProperty("Authorization", "Basic " + base64.encode((this.username + ":" + this.password).getBytes()));
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);

		// This boundary must match the "--AaB03x" separator lines that generateFormResponseData
		// writes into the body.
		connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

		// Gathers the request headers for a debug log. HttpURLConnection refuses
		// getRequestProperties once connected, so this block must stay above connect().
		StringBuffer propTest = new StringBuffer();
		Map requestProperties = connection.getRequestProperties();
		Iterator props = requestProperties.keySet().iterator();
		while (props.hasNext()) {
			Object key = props.next();
			// Keep the credentials out of the log
			if ("Authorization".equalsIgnoreCase(String.valueOf(key))) {
				continue;
			}
			Object value = requestProperties.get(key);
			propTest.append(key).append("=").append(value).append(System.getProperty("line.separator"));
		}
		HWLog.log.debug(this, "uploadKeyFile(URL,String,File) [" + this.clusterAddress +"]",
				"Request Properties: " + System.getProperty("line.separator") + propTest);

		connection.connect();
		DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

		// The whole body, key file contents included, is built in memory and logged at debug level
		// before being written.
		String textData = generateFormResponseData(keyId, keyFile);
		HWLog.log.debug(this, "uploadKeyFile(URL,String,File) [" + this.clusterAddress +"]",
				"Submitting form request: " + System.getProperty("line.separator") + textData);

		outputStream.writeBytes(textData);
		outputStream.flush();

		// Opening the input stream sends the request. A status of 400 or higher makes
		// getInputStream throw: a 404 raises FileNotFoundException, which installKey turns into
		// false, while other errors become IWNH1412E.
		BufferedReader inputStream = new BufferedReader(new InputStreamReader(connection.getInputStream()));

		String line;
		StringBuffer responsePage = new StringBuffer();
		while ((line = inputStream.readLine()) != null) {
			responsePage.append(line).append(System.getProperty("line.separator"));
		}

		inputStream.close();
		outputStream.close();

		// The status is only logged here, and no caller reads it.
		HWLog.log.debug(this, "uploadKeyFile(URL,String,File) [" + this.clusterAddress +"]",
				"Server resonse code: " + connection.getResponseCode());
		HWLog.log.exit(this, "uploadKeyFile(URL,String,File) [" + this.clusterAddress +"]",
				"Server resonse page: " + responsePage);
	}


	/**
	 * Create the post form data file contents.
	 *
	 * @param sshKeyID        The string key name when the public key file should be installed.
	 * @param fileToUpload     File which contains the public key.
	 * @return             The string containing all form data to be uploaded
	 */
	private String generateFormResponseData(String sshKeyID, File fileToUpload)
			throws FileNotFoundException, IOException {
		// The body starts with its own copy of the Content-Type line and a blank line before the
		// first boundary, in addition to the header set on the connection.
		StringBuffer output = new StringBuffer();
		output.append("Content-Type: multipart/form-data; boundary=").append(boundary).append(lineEnd);
		output.append(lineEnd);

		// Each field follows the same pattern: "--AaB03x", a Content-Disposition line naming it, a
		// blank line, then the value, each ending in CRLF. The fields are action=file_upload,
		// SSH_ID=the key ID, SSH_KT=1, SSH_KT_role=2, RBS_AUTH=Administrator and SSHA=Add Key.
		output.append(twoHyphens).append(boundary).append(lineEnd);
		output.append("Content-Disposition: form-data; name=\"action\"").append(lineEnd);
		output.append(lineEnd);
		output.append("file_upload").append(lineEnd);
		output.append(twoHyphens).append(boundary).append(lineEnd);
		output.append("Content-Disposition: form-data; name=\"SSH_ID\"").append(lineEnd);
		output.append(lineEnd);
		output.append(sshKeyID).append(lineEnd);
		output.append(twoHyphens).append(boundary).append(lineEnd);
		output.append("Content-Disposition: form-data; name=\"SSH_KT\"").append(lineEnd);
		output.append(lineEnd);
		output.append("1").append(lineEnd);
		output.append(twoHyphens).append(boundary).append(lineEnd);
		output.append("Content-Disposition: form-data; name=\"SSH_KT_role\"").append(lineEnd);
		output.append(lineEnd);
		output.append("2").append(lineEnd);
		output.append(twoHyphens).append(boundary).append(lineEnd);
		output.append("Content-Disposition: form-data; name=\"RBS_AUTH\"").append(lineEnd);
		output.append(lineEnd);
		output.append("Administrator").append(lineEnd);
		output.append(twoHyphens).append(boundary).append(lineEnd);
		output.append("Content-Disposition: form-data; name=\"SSHA\"").append(lineEnd);
		output.append(lineEnd);
		output.append("Add Key").append(lineEnd);
		output.append(twoHyphens).append(boundary).append(lineEnd);
		// The filename is File.getName(), so only the last path element is sent, never the local
		// directory.
		output.append("Content-Disposition: file; name=\"upload_file\"; filename=\"" + fileToUpload.getName() + "\"").append(lineEnd);
		output.append("Content-Type: text/plain").append(lineEnd);
		output.append(lineEnd);

		// The file is read with the platform default charset, and each line is re-ended with CRLF,
		// so the uploaded text always has CRLF endings whatever the file used. An empty file adds
		// no content lines.
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileToUpload)));

		String line;
		while ((line = in.readLine()) != null) {
			output.append(line).append(lineEnd);
		}
		in.close();

		output.append(lineEnd);
		// The body ends with a blank line, the "--AaB03x" delimiter, and another blank line.
		output.append(twoHyphens).append(boundary).append(lineEnd);
		output.append(lineEnd);

		return output.toString();
	}


	/**
	 * Accepts every host name.
	 */
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}

	/**
	 * This is a dummy implementation of the interface <code>X509TrustManager</code>
	 * required to disable SSL certificate checking.
	 */
	public static class DummyTrustManager implements X509TrustManager {

		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		public void checkClientTrusted(X509Certificate[] certs, String authtype) {
		}

		public void checkServerTrusted(X509Certificate[] certs, String authtype) {
		}
	}
}
