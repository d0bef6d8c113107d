/*
 * Sends HTTPS requests to one device address and keeps a session across them with cookies. Each
 * public request builds a fresh connection through createConnection, which joins the relative path
 * with the address, sets the SSL socket factory and headers, and defaults the method to POST. The
 * caller then attaches the stored cookies, connects, and passes the connection to postData or
 * getResponse, which wrap the status and body in a Result. Cookies from initiateSession and
 * postForm are appended to one shared builder that every later request sends, until closeSession
 * clears it. The builder has no synchronization.
 */
package com.ibm.csm.server.util;

import com.ibm.csm.client.CSMClientConfig;
import com.ibm.csm.server.hw.HardwareException;
import com.ibm.csm.server.hw.svc.cli.SVCHttpKeyManager;
import com.ibm.csm.server.log.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

/**
 * This class contains APIs to login, logout, post, and get, and upload files via HTTP.
 * 
 */
public class HTTPUtility implements HostnameVerifier {
	private final static TrustManager[] TRUST_ALL_CERTIFICATES = new TrustManager[] { new SVCHttpKeyManager.DummyTrustManager() };

	private static final String PROTOCOL = "https";
	private static final int PORT = 443;

	private static final String SET_COOKIE = "Set-Cookie";
	private static final String COOKIE = "Cookie";

	/**
	 * Resolved once at construction and used as the URL host, in log prefixes, and as the
	 * host-name argument of HardwareException.
	 */
	private InetAddress clusterAddress;

	/**
	 * Holds the accumulated Cookie header value: each response's Set-Cookie value, joined by ';'
	 * in arrival order.
	 */
	private StringBuilder cookies = new StringBuilder("");

	private String protocol;
	private int port;

	/**
	 * The address's toString form in brackets, which shows the host name, when known, before the
	 * slash.
	 */
	private final String PREFIX;

	/**
	 * 
	 * @param clusterAddress dot separated IP address (IPv4 or IPv6) or DNS hostname
	 */
	public HTTPUtility(String clusterAddress) throws UnknownHostException {
		// getByName resolves a host name here, so an unresolvable name fails the constructor with
		// UnknownHostException before any request.
		this(InetAddress.getByName(clusterAddress));
	}

	//--------------------------------------------------------------------------

	/**
	 * 
	 * @param clusterAddress
	 */
	public HTTPUtility(InetAddress clusterAddress) {
		this.clusterAddress = clusterAddress;
		this.PREFIX = "[" + clusterAddress + "]";

		// set default protocol and port
		setProtocol(PROTOCOL);
		setPort(PORT);
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getProtocol() {
		return protocol;
	}

	//----------------------------------------------------------------------------------------------------------

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	//----------------------------------------------------------------------------------------------------------

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}

	//----------------------------------------------------------------------------------------------------------

	public void closeSession() {
		// Only local cookie state is dropped; nothing is sent to the device.
		clearCookies();
	}

	//----------------------------------------------------------------------------------------------------------

	/**
	 * Method to initiate a login session with a device.
	 * 
	 * @param portalURL
	 *            relative URL (e.g. /start.html) for the embedded HTTP server on the device
	 * @return true if successful
	 */
	public boolean initiateSession(String portalURL) {
		final String METHOD_NAME = "initiateSession()";
		Log.entry(this, METHOD_NAME);

		// createConnection returns null when URL or SSL setup fails, which this method reports as
		// false.
		HttpsURLConnection connection = createConnection(portalURL);
		if(null == connection) {
			return false;
		}

		try {
			// createConnection defaults to POST, so the method is switched to GET here. A
			// ProtocolException is only logged, and the request proceeds.
			connection.setRequestMethod("GET");
		} catch (ProtocolException e1) {
			Log.exception(this, METHOD_NAME, e1);
		}

		try {
			// Unlike the other request methods, this one sends no stored cookies.
			connection.connect();

			// Any status other than 200 returns false before cookies are read, so a failed start
			// leaves the session unchanged.
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}

			// gather the session information and cookies if login is successful
			String response = readResponse(connection);

			readNewCookies(connection);

			Log.debug(this, METHOD_NAME, response);
			Log.debug(this, METHOD_NAME, cookies.toString());
		} catch (IOException ex) {
			Log.exception(this, METHOD_NAME, ex);
			return false;
		}

		Log.exit(this, METHOD_NAME);
		return true;
	}

	//----------------------------------------------------------------------------------------------------------

	/**
	 * Method to login to a device by posting form data.
	 * 
	 * @param loginURL
	 *            relative URL for the URL that processes form data entered by the user (e.g. /Logon.action)
	 * @param formProperties
	 *            form field names and values
	 * @return true if successful
	 * @throws HardwareException
	 *             If there was an error trying to login to the embedded system.
	 */
	public boolean postForm(String loginURL, Map<String, String> formProperties) throws HardwareException {
		final String METHOD_NAME = "login(String, String)";
		Log.entry(this, METHOD_NAME);

		HttpsURLConnection connection = createConnection(loginURL);
		if(null == connection) {
			// A missing connection is reported with the same IWNH1005E error used for unreachable
			// devices. getCanonicalHostName may do a reverse lookup to fill its argument.
			throw new HardwareException("IWNH1005E", new String[] { clusterAddress.getCanonicalHostName() });
		}
		// Form fields go URL-encoded in the body of the default POST request.
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		try {
			// Cookies must be attached before connect, because request headers can no longer be
			// set once the connection is open.
			setCookies(connection);
			connection.connect();

			String formSubmitData = formURLEncode(formProperties);
			Result<String> result = postData(connection, formSubmitData);

			if(!result.isSuccessful()) {
				Log.error(this, METHOD_NAME, result.toString());
				// Only a failed Result that carries a SocketException becomes an exception. Other
				// failures, such as a non-200 status, return false.
				if(result.getException() instanceof SocketException) {
					// Looks like this system non-responsive or it is not in this network
					throw new HardwareException("IWNH1005E", new String[] { clusterAddress.getCanonicalHostName() });
				}
				return false;
			}

			// Cookies from a successful post are appended to those from earlier calls, so the
			// cookie string grows with each login.
			readNewCookies(connection);

			Log.debug(this, METHOD_NAME, result.toString());
			Log.debug(this, METHOD_NAME, connection.getHeaderFields().toString());
		} catch (IOException ex) {
			Log.exception(this, METHOD_NAME, ex);

			// exception already handle, just throw a new HardwareException to capture
			// the real details of the attempted operation
			throw new HardwareException("IWNH1005E", new String[] { clusterAddress.getCanonicalHostName() });
		}

		Log.exit(this, METHOD_NAME);
		return true;
	}

	//----------------------------------------------------------------------------------------------------------

	/**
	 * Upload a file to the specified relativeAddress using a POST request.
	 * 
	 * @param relativeAddress
	 * @param filename
	 * @return The results of the POST request in a String.
	 * @throws HardwareException
	 */
	public Result<String> uploadFile(String relativeAddress, String filename) throws HardwareException {
		final String METHOD_NAME = "uploadFile(String)";
		Log.entry(this, METHOD_NAME);

		String results = null;

		HttpsURLConnection connection = createConnection(relativeAddress);
		if(null == connection) {
			return new Result<>(null, false);
		}

		// The boundary is 25 dashes followed by a random decimal number, e.g.
		// "-------------------------1234567890". It separates the multipart body.
		String boundary = createBoundary();

		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		final String LINE_DELIM = "\r\n";
		final String BOUNDARY_MARKER = "--";
		try {
			// Open the file and read in all of its contents.
			BufferedReader br = new BufferedReader(new FileReader(filename));
			char[] cbuf = new char[1024];
			int n = 0;

			// Build the POST data to send to the HTTP server
			StringBuilder fileData = new StringBuilder(LINE_DELIM);
			// The body holds one part: a leading CRLF, then "--" plus the boundary, the part
			// headers, a blank line, the file text, and the closing "--boundary--" line. The field
			// name sshKey and file name public.key are fixed, whatever file is read.
			fileData.append(BOUNDARY_MARKER + boundary + LINE_DELIM);
			fileData.append("Content-Disposition: form-data; name=\"sshKey\"; filename=\"public.key\"" + LINE_DELIM);
			fileData.append("Content-Type: application/pgp-keys" + LINE_DELIM);
			fileData.append(LINE_DELIM);
			// FileReader decodes with the platform default charset, and postData later writes the
			// low byte of each char. The file text is therefore sent as single-byte characters.
			while ((n = br.read(cbuf)) != -1) {
				fileData.append(cbuf, 0, n);
			}
			fileData.append(BOUNDARY_MARKER + boundary);
			fileData.append(BOUNDARY_MARKER);
			fileData.append(LINE_DELIM);
			// The char count is used as Content-Length. It matches the bytes sent because
			// writeBytes emits one byte per char.
			int length = fileData.length();
			connection.setRequestProperty("Content-Length", length + "");

			// Cookies and Content-Length must both be set before connect opens the connection.
			setCookies(connection);
			Log.debug(this, METHOD_NAME, connection.getRequestProperties().toString());
			connection.connect();

			// post the data to the HTTP server
			Result<String> result = postData(connection, fileData.toString());
			if(!result.isSuccessful()) {
				return result;
			}

			results = result.getResult();
			// A successful Result with no body is still turned into a failure.
			if(null == results) {
				return new Result<>(null, false, "postData failure.");
			}

			// Print out the results in trace
			Log.debug(this, METHOD_NAME, results);
		} catch (FileNotFoundException ex) {
			Log.exception(this, METHOD_NAME, ex);
			// A missing or unreadable file surfaces as IWNH1411E naming the file. Other I/O errors
			// come back as a failed Result.
			throw new HardwareException("IWNH1411E", new String[] { filename });
		} catch (IOException ex) {
			// non-Http errors are returned as a failed result
			Log.exception(this, METHOD_NAME, ex);
			return new Result<>(null, false, ex.getMessage());
		}

		Result<String> result = new Result<>(results);
		Log.exit(this, METHOD_NAME);
		return result;
	}

	//----------------------------------------------------------------------------------------------------------

	/**
	 * Post an HTML document to the specified address using the content contained in the String variable.
	 * 
	 * @param relativeAddress
	 *            To POST the data to.
	 * @param postData
	 *            To POST to the specified address.
	 * @return The results of the POST request.
	 */
	public Result<String> postHTML(String relativeAddress, String postData) {
		final String METHOD_NAME = "postHTML(String, String)";
		Log.entry(this, METHOD_NAME);

		HttpsURLConnection connection = createConnection(relativeAddress);
		if(null == connection) {
			return new Result<>(null, false);
		}

		try {
			// The request stays POST, the default from createConnection. Cookies are attached
			// before connect, and postData writes the body afterwards.
			setCookies(connection);
			connection.connect();
			// An HTTP error status arrives as a failed Result from getResponse, not as an
			// exception.
			Result<String> result = postData(connection, postData);
			Log.exit(this, METHOD_NAME);
			return result;
		} catch (ProtocolException ex) {
			// non-Http errors are returned as a failed result
			Log.exception(this, METHOD_NAME, ex);
			return new Result<>(null, false, ex.getMessage());
		} catch (IOException ex) {
			// non-Http errors are returned as a failed result
			Log.exception(this, METHOD_NAME, ex);
			return new Result<>(null, false, ex.getMessage());
		}
	}

	//----------------------------------------------------------------------------------------------------------

	/**
	 * Get an HTML document from the specified address.
	 * 
	 * @param relativeAddress
	 *            To GET the data from.
	 * @return The results of the GET request.
	 */
	public Result<String> getHTML(String relativeAddress) {
		final String METHOD_NAME = "getHTML(String)";
		Log.entry(this, METHOD_NAME);

		HttpsURLConnection connection = createConnection(relativeAddress);
		if(null == connection) {
			return new Result<>(null, false);
		}

		try {
			setCookies(connection);
			// The method must be set before connect. No output stream is opened here, so the
			// request goes out as a GET even though output is enabled.
			connection.setRequestMethod("GET");

			connection.connect();

			// gather the results after the GET is complete
			Result<String> result = getResponse(connection);

			Log.debug(this, METHOD_NAME, result.toString());
			Log.exit(this, METHOD_NAME);
			return result;
		} catch (ProtocolException ex) {
			// non-Http errors are returned as a failed result
			Log.exception(this, METHOD_NAME, ex);
			return new Result<>(null, false, ex.getMessage());
		} catch (IOException ex) {
			// non-Http errors are returned as a failed result
			Log.exception(this, METHOD_NAME, ex);
			return new Result<>(null, false, ex.getMessage());
		}
	}

	//----------------------------------------------------------------------------------------------------------

	/**
	 * Read new cookies from the specified connection, these will be added to our existing cookies.
	 * 
	 * @param connection
	 */
	private void readNewCookies(HttpURLConnection connection) {
		// Values from successive responses are joined with ';': "a=1" followed by "b=2" gives
		// "a=1;b=2". The whole header value is taken, attributes included, and getHeaderField
		// returns only the last Set-Cookie header of a response.
		if(cookies.length() > 0) {
			cookies.append(';');
		}
		cookies.append(connection.getHeaderField(SET_COOKIE));
	}

	/**
	 * This method sets the list of cookies to the specified HttpConnection. The cookies are necessary to maintain the session between requests.
	 * 
	 * @param connection
	 */
	private void setCookies(HttpsURLConnection connection) {
		// The whole accumulated string goes into a single Cookie header.
		connection.addRequestProperty(COOKIE, cookies.toString());
	}

	//----------------------------------------------------------------------------------------------------------

	/**
	 * Post the string data to the specified HTTP connection
	 * 
	 * @param connection
	 * @param postData
	 * @return The response sent for the POST operation, or a failed result if an error occurred
	 */
	private Result<String> postData(HttpURLConnection connection, String postData) {
		final String METHOD_NAME = "postData(HttpURLConnection, String)";
		Log.entry(this, METHOD_NAME);

		try {
			// send the POST request to the server for processing
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());

			// writeBytes emits the low byte of each char, so the byte count equals
			// postData.length().
			out.writeBytes(postData.toString());

			out.flush();
			out.close();

			// trace only the size of the POST data, which may hold credentials
			Log.debug(this, METHOD_NAME, "BEGIN DATA");
			Log.debug(this, METHOD_NAME, postData.length() + " characters");
			Log.debug(this, METHOD_NAME, "END DATA");

			// gather the results after the POST is complete
			Result<String> result = getResponse(connection);

			Log.debug(this, METHOD_NAME, result.toString());
			Log.exit(this, METHOD_NAME);
			return result;
		} catch (IOException ioe) {
			Log.exception(this, METHOD_NAME, ioe);

			// exception already handled, just display exit trace
			Log.exit(this, METHOD_NAME, "returned null!");
			// Only the message of the I/O failure is kept in the returned Result, not the
			// exception.
			return new Result<>(null, false, ioe.getMessage());
		}
	}

	//----------------------------------------------------------------------------------------------------------

	/**
	 * This method reads the response from the request.
	 * 
	 * @param connection
	 * @return
	 */
	private Result<String> getResponse(HttpURLConnection connection) {
		final String METHOD_NAME = "getResponse(HttpURLConnection)";

		int httpResponseCode;

		// verify the HTTP response code to make sure the operation was a success
		try {
			// getResponseCode blocks until the status arrives. This is the only path that stores
			// the exception itself in the Result, where postForm looks for a SocketException.
			httpResponseCode = connection.getResponseCode();
		} catch (IOException e) {
			Log.exception(this, METHOD_NAME, e);
			return new Result<>(null, false, e);
		}

		boolean success;
		if(httpResponseCode == HttpURLConnection.HTTP_OK) {
			Log.debug(this, METHOD_NAME, "[" + clusterAddress + "]Received HttpURLConnection.HTTP_OK response after posting data.");
			success = true;
		} else {
			Log.error(this, METHOD_NAME, PREFIX + "Received an unexpected response code from the HTTP Server: " + httpResponseCode);
			success = false;
		}

		// The body is read even for a non-200 status. For error statuses getInputStream throws,
		// and readResponse turns that into an empty string, so error pages are not returned.
		String response = readResponse(connection);

		return new Result<>(response, success, httpResponseCode);
	}

	private String readResponse(HttpURLConnection connection) {
		final String METHOD_NAME = "readResponse(HttpURLConnection)";
		try {
			// read the response body
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			String inputLine;
			StringBuffer pageReceived = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				// Lines are rejoined with the system line separator, or "\n" if none is set, so
				// CRLF bodies come back with the platform line ending.
				pageReceived.append(inputLine).append(System.getProperty("line.separator", "\n"));
			}
			in.close();
			return pageReceived.toString();
		} catch (IOException e) {
			Log.exception(this, METHOD_NAME, e);
			return "";
		}
	}

	//----------------------------------------------------------------------------------------------------------

	/**
	 * This method is used to clear all cookies added to this HTTP client.
	 */
	private void clearCookies() {
		cookies = new StringBuilder("");
	}

	//----------------------------------------------------------------------------------------------------------

	/**
	 * This method is used to create the boundary string.
	 * 
	 * @return
	 */
	private String createBoundary() {
		String boundaryPrefix = "-------------------------";
		// Use an arbitrary, long, random number to build the boundary
		Random rnd = new Random();
		// Sixty-four random bits give a non-negative number of at most 20 decimal digits.
		BigInteger bigRandomNumber = new BigInteger(64, rnd);
		return boundaryPrefix + bigRandomNumber.toString();
	}

	//----------------------------------------------------------------------------------------------------------


	/**
	 * Create URL based on the path.
	 */
	private URL createURL(String path) throws MalformedURLException {
		// IPv6 hosts arrive bracketed from getClusterAddressForURL.
		return new URL(PROTOCOL, getClusterAddressForURL(), PORT, path);
	}

	//----------------------------------------------------------------------------------------------------------

	/**
	 * Create HTTPS connection object.
	 */
	private HttpsURLConnection createConnection(String urlString) {
		final String METHOD_NAME = "createConnection(String)";

		URL url;
		try {
			url = createURL(urlString);
		} catch (MalformedURLException ex) {
			Log.exception(this, METHOD_NAME, ex);
			return null;
		}

		return createConnection(url);
	}

	//----------------------------------------------------------------------------------------------------------

	/**
	 * Create HTTPS connection object with a SSL context.
	 * 
	 * @param url
	 * @return
	 */
	private HttpsURLConnection createConnection(URL url) {
		final String METHOD_NAME = "createConnection(String)";
		// Create a SSLContext configured to accept all certificates.
		SSLContext sc;
		try {
			// The TLS protocol name is read from the client configuration key
			// csmclient.ssl_protocol, or TLSv1.2 if unset. An unknown name ends in null.
			String ssl_protocol = CSMClientConfig.get("csmclient.ssl_protocol", "TLSv1.2");
			sc = SSLContext.getInstance(ssl_protocol);
			sc.init(null, TRUST_ALL_CERTIFICATES, new SecureRandom());
		} catch (NoSuchAlgorithmException ex) {
			Log.exception(this, METHOD_NAME, ex);
			return null;
		} catch (KeyManagementException ex) {
			Log.exception(this, METHOD_NAME, ex);
			return null;
		}

		try {
			// openConnection does not connect, so callers can still change headers and the method
			// until they call connect. The https scheme makes the cast hold.
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setSSLSocketFactory(sc.getSocketFactory());
			connection.setHostnameVerifier(this);

			// set any required HTTP request headers regardless of HTTP request type
			connection.setRequestProperty("User-agent", "tpcr/4.2.1");
			connection.setRequestProperty("Content-Language", "en-US");

			connection.setDoInput(true);
			// Output is enabled on every connection so POST bodies can be written. initiateSession
			// and getHTML reset the method to GET themselves.
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			connection.setAllowUserInteraction(true);

			// set the type of HTTP request
			connection.setRequestMethod("POST");

			return connection;
		} catch (IOException e) {
			Log.exception(this, METHOD_NAME, e);
			return null;
		}
	}

	//----------------------------------------------------------------------------------------------------------

	/**
	 * This method is used to convert a map of arguments to a url encoded string to be sent via HTTP POST.
	 * 
	 * @param formArgs
	 * @return
	 */
	private String formURLEncode(Map<String, String> formArgs) {
		StringBuffer postData = new StringBuffer();
		Iterator<String> argumentNames = formArgs.keySet().iterator();
		// Pairs are joined with '&' in the map's iteration order. For an ordered map {user="a b",
		// x="1"} this gives "user=a+b&x=1". Names are appended unencoded; only values are encoded.
		for (int i = 0; argumentNames.hasNext(); i++) {
			if(i != 0) {
				postData.append("&");
			}
			String name = argumentNames.next();
			String value;
			try {
				// Attempt first to use ISO-8859-1 encoding for the value
				// ISO-8859-1, when used to encode a String containing characters outside those handled by that encoding,
				// will convert unsupported characters to Unicode character '?' (0x3F)
				value = URLEncoder.encode(formArgs.get(name), "ISO-8859-1");
			} catch(UnsupportedEncodingException uee) {
				try {
					// If that doesn't work, try UTF-8
					value = URLEncoder.encode(formArgs.get(name), "UTF-8");
				} catch(UnsupportedEncodingException e) {
					// last resort, use the default encoding
					value = URLEncoder.encode(formArgs.get(name));
				}
			}
			postData.append(name).append("=").append(value);
		}

		return postData.toString();
	}

	//--------------------------------------------------------------------------

	/**
	 * Get the IP Address of the Cluster for use in a URL.
	 * 
	 * @return String
	 */
	private String getClusterAddressForURL() {
		if(clusterAddress instanceof Inet6Address) {
			// IPv6 literals are bracketed so their colons are not read as the port separator.
			return "[" + clusterAddress.getHostAddress() + "]";
		}
		return clusterAddress.getHostAddress();
	}
}
