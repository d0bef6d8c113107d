package com.ibm.csm.server.security;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.tpc.BlindHostnameVerifier;
import com.ibm.csm.server.security.tpc.BlindSslSocketFactory;
import com.ibm.csm.server.security.tpc.RESTException;
import com.ibm.csm.server.security.tpc.TPCRESTCall;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.BASE64Encoder;
import com.ibm.replication.util.json.Json2Obj;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Provides a convenience wrapper to perform a GET or POST against a REST interface.
 * The response can easily be converted into a type of a POJO.
 */
public final class LDAPRESTCall {

	public static final String UTF8 = "UTF-8";          //$NON-NLS-N$
	
	private static final int MAX_TIMEOUT = 300 * 1000;	// 5 minutes.
	private static final int DEFAULT_TIMEOUT = 60 * 1000;
	
	private final URL url;
	private Method method;
	private final Map<String,String> params;
	
	/**
	 * HTTP methods that are supported.
	 */
	public enum Method {
		GET,
		POST
	}
	
	/**
	 * Protocol that is supported.  HTTPS == SSL
	 */
	public enum Protocol {
		HTTP,
		HTTPS
	};

	/**
	 * The TPC JSON response has particular field names, this class captures
	 * them in one place so that we can change such things in a central location
	 * since the REST interface. 
	 */
	public static final class TPCJSONResponseFields {
		public static final String CUSTOM = "custom";
		
		public static final String ERROR = "E";
		public static final String MSG_ID = "msgId";
		public static final String TEXT = "text";
		
		public static final String EXCEPTION = "exception";
		public static final String RESULT = "result";
		public static final String TYPE = "type";
	}
	
	/**
	 * Some of the most common HTTP defines are captured here to prevent
	 * random string code from being sprinkled across the code.
	 */
	public static final class HTTPConsts {
		public static final String CONTENT_LENGTH = "Content-Length";
		public static final String CONTENT_TYPE  = "Content-Type";
		public static final String X_FORM_URL_ENCODED = "application/x-www-form-urlencoded; charset=UTF-8";
		
		public static final String CONTENT_ENCODING = "Content-Encoding";
		
		public static final String APPLICATION_JSON = "application/JSON";
		public static final String ACCEPT = "accept";
		
		public static final String COOKIE = "Cookie";
		
		public static final String AUTHORIZATION = "Authorization";
		public static final String BASIC_AUTH = "Basic ";
	}

	/*
	 * NOTE that headers and cookies are frequently the same in this terms; however, cookies
	 * need to be handled differently.  Their value need to be inside double quotes.  Keeping
	 * this distinction allows us to make one individual at a time, Vs, all cookies having
	 * the wrong format.
	 */

	private final Map<String,String> headers = new HashMap<String,String>();
	private final Map<String,String> cookies = new HashMap<String,String>();
	
	/**
	 * Establishes a call to the specified REST URL.  This method assumes that
	 * this will be a POST based REST call; however, when the call() method is
	 * called the method is later validated; thus, an invalid value can either
	 * be set via #setMethod() or an exception will occur.  When the value is 
	 * unspecified this is same as specifying this being a HTTP POST.
	 * 
	 * @param url The url being called.
	 */
	public LDAPRESTCall(URL url) {
		this(url, Method.POST, new HashMap<String, String>());
	}
	
	/**
	 * Establishes a call to the specified REST URL using the specified
	 * method.  When the method is set to null this is treated as a since
	 * method of HTTP POST.
	 * 
	 * @param url The url being called.
	 * @param method The method that is to be used for this call
	 * @param params The parameters that are part of this call
	 */
	public LDAPRESTCall(URL url, Method method, Map<String,String> params) {
		
		super();
		
		this.checkNull(url, "url");
		this.url = url;

		this.method = null == method ? Method.POST : method;
		this.params = params;
		
		this.setCookie("tpc.component", "replication");
	}
	
	/**
	 * Will assign a Basic HTTP authentication/authorization header.
	 * 
	 * @param username The username for the encoded value.
	 * @param password The password for the encoded value.
	 */
	public void setBasicHttpAuth(String username, String password) {
		this.setHeader(HTTPConsts.AUTHORIZATION, HTTPConsts.BASIC_AUTH + new BASE64Encoder().encode((username + ":" + password).getBytes())); //$NON-NLS-1$
	}

	
	/**
	 * Sets the method used for this invocation.
	 * 
	 * @param method allowed values are Method.GET and Method.POST.
	 */
	public void setMethod(Method method) {
		checkNull(method, "method");
		this.method = method;
	}
	
	/**
	 * Sets a header parameter, for example the accept parameter might
	 * be set to "application/json" via this method.
	 * 
	 * @param <V> The type of property being set.
	 * @param propertyName The name of this property.
	 * @param propertyValue Calls #toString() on this value.
	 */
	public <V> void setHeader(String propertyName, V propertyValue) {

		checkNull(propertyName, "propertyName");
		checkNull(propertyValue, "propertyValue");
		
		headers.put(propertyName, String.valueOf(propertyValue));
	}
	
	/**
	 * Sets a cookie property that will be added into the transaction.  The
	 * name specified will be used as an HTTP connection property.  The name
	 * and value specified will be directly added into the cookie property
	 * of the header.
	 * 
	 * @param name The name of the cookie.
	 * @param value the value of the cookie.
	 */
	public void setCookie(String name, String value) {
		checkNull(name, "name");
		checkNull(value, "value");

		cookies.put(name, value);
	}
	
	/**
	 * Validates this is not null or the empty String.
	 * 
	 * @param value object that will be checked for null.
	 * @param name the name of the parameter, which was null.
	 * 
	 * @throws IllegalArgumentException When null is passed
	 */
	private void checkNull(Object value, String name) {
		if(null == value) {
			throw new IllegalArgumentException(name + " was null"); //$NON-NLS-1$
		}
		if(value instanceof CharSequence) {
			if("".equals(String.valueOf(value).trim())) { //$NON-NLS-1$
				throw new IllegalArgumentException(name + " was only white space or the empty string."); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Will set the specified parameter to a given value; however,
	 * this will get encoded so that it will be appropriate for
	 * transport through a GET request.
	 * 
	 * @param <V> The type of parameter being added. 
	 * @param key
	 * @param value
	 */
	public <V> void setParameter(String key, V value) {
		checkNull(key, "key"); //$NON-NLS-1$
		checkNull(value, "value"); //$NON-NLS-1$

		params.put(key, String.valueOf(value));
	}
	
	/**
	 * Call to the REST Interface specified by this request.
	 * 
	 * @param <T> The type of return value.
	 * @param retType
	 * @return
	 * @throws IOException
	 */
	public <T> T call(Class<T> retType) throws IOException, 
											   RESTException {
		T t = null;
		try {
			switch(method) {
				case POST:
					t = post(params, retType);
					break;
				case GET:
					t = get(params, retType);
					break;
				default:
					throw new UnsupportedOperationException(method + " is not supported at this time."); //$NON-NLS-1$
			}
		} catch(IOException ioe) {
			handleException(ioe);
		}

		return t;
	}
	
	/**
	 * Call to the REST Interface specified by this request.
	 * 
	 * @param <T> The type of return value.
	 * @param retType
	 * @return
	 * @throws IOException
	 */
	public <T> List<T> list(Class<T> retType) throws IOException, 
	                                                 RESTException {
		     
		List<T> t = null;              
		             
		try {          
			switch(method) {
				case GET:
					t = getList(params, retType);
					break;
				default:
					throw new UnsupportedOperationException(method + " is not supported at this time."); //$NON-NLS-1$
			}
		} catch(IOException ioe) {
			handleException(ioe);
		}

		return t;
	}
	
	@SuppressWarnings("unchecked")
	private <T> T post(Map<String,?> params, Class<T> returnType) throws IOException, RESTException {
		
		HttpURLConnection connection = null;
		T t = null;
		
		try {
			
			connection = getConnection();

			String strParams = getURLParams(params);
			connection.setDoOutput(true);
			connection.setRequestProperty(   HTTPConsts.CONTENT_TYPE, HTTPConsts.X_FORM_URL_ENCODED);

			
			connection.setRequestProperty(HTTPConsts.CONTENT_LENGTH, Integer.toString(strParams.length()));
			addHeaderParms(connection);
			
			// get a stream connection to the URL connection and write the body.
			OutputStream output = connection.getOutputStream();
			output.write(strParams.getBytes(UTF8));
			
			JSONObject response = (JSONObject)handleResponse(connection);		// throws RESTException.
			t = Json2Obj.convert(response, returnType);
		} finally {
			if(null != connection) {
				connection.disconnect();
			}
		}
		
		return t;
	}
	
	private void addHeaderParms(HttpURLConnection connection) {
		
		for(Map.Entry<String, String> header: headers.entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		
		StringBuilder cookieHeader = new StringBuilder();
		for(Map.Entry<String, String> cookie: cookies.entrySet()) {
			if(cookieHeader.length() > 0) {
				cookieHeader.append("; "); //$NON-NLS-1$
			}
			cookieHeader.append(cookie.getKey()).append("=\"").append(cookie.getValue()).append("\""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		connection.setRequestProperty(HTTPConsts.COOKIE, cookieHeader.toString());
		
		connection.setRequestProperty(HTTPConsts.ACCEPT, HTTPConsts.APPLICATION_JSON);
	}
	
	/**
	 * Will perform a GET and return the specified return type.  This return
	 * type is there so that we can do a type safe cast of the response.  If
	 * a different type comes back a ClassCastException will be thrown.
	 * 
	 * @param <T> The type of return value expected.
	 * @param params the parameters to be sent via this call.
	 * @param returnType the datatype of the response that will be returned.
	 * @return value of the contents of the request.
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	private <T> T get(Map<String,String> params, Class<T> returnType) throws MalformedURLException, IOException, RESTException {
		
		String strParams = getURLParams(params);
		HttpURLConnection connection = null;
		
		T t = null;

		try {
			if("".equals(strParams)) { //$NON-NLS-1$
				connection = getConnection();
			} else {
				connection = getConnection(new URL(url.toString() + "?" + strParams)); //$NON-NLS-1$
			}

			connection.setDoOutput(false);
			
			addHeaderParms(connection);
			
			connection.connect();
			
			JSONObject response = (JSONObject)handleResponse(connection);		// throws RESTException.
			t = Json2Obj.convert(response, returnType);
		} finally {
			if(null != connection) {
				connection.disconnect();
			}
		}
		
		return t;
	}
	
	private <T> List<T> getList(Map<String,String> params, Class<T> returnType) throws MalformedURLException, IOException, RESTException {
		
		String strParams = getURLParams(params);
		HttpURLConnection connection = null;
		List<T> t = null;

		try {
			if("".equals(strParams)) { //$NON-NLS-1$
				connection = getConnection();
			} else {
				connection = getConnection(new URL(url.toString() + "?" + strParams)); //$NON-NLS-1$
			}

			connection.setDoOutput(false);
			
			addHeaderParms(connection);
			
			connection.connect();
			
			JSONObject response = (JSONObject)handleResponse(connection);		// throws RESTException.
			JSONArray custom = (JSONArray)response.get(TPCJSONResponseFields.CUSTOM);
			t = Json2Obj.convert(custom,returnType);
			
		} finally {
			if(null != connection) {
				connection.disconnect();
			}
		}
		
		return t;
	}

	/**
	 * Returns a connection to the internal URL.
	 * 
	 * @return A directly usable connection.
	 * @throws IOException If there is any failure trying to obtain this connection.
	 */
	private HttpURLConnection getConnection() throws IOException {
		return getConnection(url);
	}
	
	/**
	 * @param url
	 * @return Establishes a connection to the specified URL.
	 * 
	 * @throws IOException
	 */
	private HttpURLConnection getConnection(URL url) throws IOException {
		
		Log.debug(this , "getConnection" , "Opening connection to '" + url + "'");

	    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
	    
    	// for SSL connections the host name and the server certificate are not verified.
	    if(Protocol.HTTPS.name().equalsIgnoreCase(url.getProtocol())) {
			((HttpsURLConnection)connection).setHostnameVerifier(BlindHostnameVerifier.getInstance());
			((HttpsURLConnection)connection).setSSLSocketFactory(BlindSslSocketFactory.getDefault());
		}
		
		connection.setRequestMethod(method.name());
		connection.setRequestProperty(HTTPConsts.CONTENT_ENCODING, UTF8);
		
		int timeout = getTimeoutInMillis();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		
		return connection;
	}
	
	private static int getTimeoutInMillis() {
		int timeout = CSMConfiguration.get("rest.client.timeout", LDAPRESTCall.DEFAULT_TIMEOUT);
		
		if(timeout > LDAPRESTCall.MAX_TIMEOUT) {
			timeout = LDAPRESTCall.MAX_TIMEOUT;
		} else if(timeout <= 0) {
			timeout = LDAPRESTCall.DEFAULT_TIMEOUT;
		}
		
		return timeout;
	}
	
	/**
	 * This method will handle the response that has been generated.  The data
	 * that is present in this request will be converted into a JSONArtifact, if
	 * the response code is anything other then 200 this will attempt an Exception
	 * to be thrown.
	 * 
	 * Note that not all error responses are fully identified with a proper
	 * RESTException unfortunately.
	 * 
	 * @param connection The connection that is being read from.
	 * @return The JSONArtifact response, one this completely error free.
	 * @throws IOException If there is a failure to handle this or a 
	 * @throws RESTException
	 */
	private static JSONArtifact handleResponse(HttpURLConnection connection) throws IOException, RESTException {
		
		final String METHOD = "handleResponse";
		
		JSONArtifact response = null;
		int rc = connection.getResponseCode();

		if(rc == 200) { //$NON-NLS-1$
			InputStream input = connection.getInputStream();
			response = JSONObject.parse(input);
			Log.trace(JSONArtifact.class, METHOD, response.toString());
			
		} else {
			handleError(connection);
		}
		
		return response;
	}
	
	/**
	 * This method will throw an exception that closely identifies the problem
	 * that has occurred.  If the error response is not JSON, a RESTException
	 * carrying the raw response text is thrown, or the status when there is no response.
	 * 
	 * @param connection The connection that is being read from, which is unhealthy.
	 * @throws IOException 
	 */
	private static void handleError(HttpURLConnection connection) throws IOException, 
																		RESTException {
		InputStream error = connection.getErrorStream();
		if(null == error) {
			throw new RESTException(connection.getResponseCode() + " " + connection.getResponseMessage()); //$NON-NLS-1$
		}
		
		byte[] ba = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		int bytesRead = 0;
		
		while((bytesRead = error.read(ba, 0, ba.length)) != -1) {
			baos.write(ba, 0, bytesRead);
		}
		
		String response = new String(baos.toByteArray(), UTF8);

		// see if we can parse this into an error.
		String responseType = connection.getHeaderField(HTTPConsts.CONTENT_TYPE);
		if(HTTPConsts.APPLICATION_JSON.equalsIgnoreCase(responseType)) {
			handleApplicationError(response);
		} else {
			throw new RESTException(response);
		}
	}
	
	private static void handleApplicationError(String response) throws IOException, 
																		RESTException {
		
		JSONObject jsonResponse = JSONObject.parse(response);

		JSONObject result = (JSONObject)jsonResponse.get(TPCJSONResponseFields.RESULT);
		String resultType = (String)result.get(TPCJSONResponseFields.TYPE);
		if(TPCJSONResponseFields.ERROR.equalsIgnoreCase(resultType)) {
			// we have an error.
			String msgId = (String)result.get(TPCJSONResponseFields.MSG_ID);
			String text = (String)result.get(TPCJSONResponseFields.TEXT);
			
			Exception e = null;
			if(jsonResponse.containsKey(TPCJSONResponseFields.CUSTOM)) {
				JSONObject custom = (JSONObject)jsonResponse.get(TPCJSONResponseFields.CUSTOM);
				if(custom.containsKey(TPCJSONResponseFields.EXCEPTION)) {
					String encodedException = (String)custom.get(TPCJSONResponseFields.EXCEPTION);
					e = decodeException(encodedException);
				}
			}
			
			throw new RESTException(msgId, text, e);
		}
	}
	
	private static void handleException(IOException ioe) throws IOException {

		if((ioe instanceof UnknownHostException) 		|| 
		   (ioe instanceof SocketTimeoutException) 	 	||  
		   (ioe instanceof SSLException)
		) {

		}
			
		throw ioe;		// just pass the exception.
	}
	
	/**
	 * Converts the specified parameters into a valid URL string.
	 * 
	 * @param params
	 * @return
	 */
	private static String getURLParams(Map<String,?> params) {
		
		StringBuilder sb = new StringBuilder();
		
		for(Iterator<String> itNames = params.keySet().iterator(); itNames.hasNext();) {
			String name = itNames.next();
			
			Object value = params.get(name);
			
			if(value != null) {
				sb.append(name);
				sb.append("=");
				sb.append(encode(value.toString()));
				
				if(itNames.hasNext()) {
					sb.append("&"); //$NON-NLS-1$
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Encodes the specified string so it can be used inside a URL.
	 * 
	 * @param s
	 * @return
	 */
	private static String encode(String s) {
		
		String encoded = s;
		try {
			encoded = URLEncoder.encode(s, UTF8);
		} catch(UnsupportedEncodingException uee) {
			//ignore because cannot happen since UTF-8 is a known encoding
		}
		
		return encoded;
	}
	

	/**
	 * Decodes a Base64 encoded, serialized exception sent by the server.
	 */
	private static Exception decodeException(String s) throws IOException {
		BASE64Decoder decoder = new BASE64Decoder();
	    byte[] ba = decoder.decodeBuffer(s);
	    
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(ba));
		ois.setObjectInputFilter(TPCRESTCall::filterException);

		Exception e = null;
		try {
			e = (Exception)ois.readObject();
		} catch(ClassNotFoundException cnfe) {
			throw new RuntimeException(cnfe);
		}
		
		return e;		
	}
}
