package com.ibm.csm.server.security.tpc;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;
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
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * Helper that separates the heavy-lifting of REST-call specifics from primary
 * business-logic.
 */
public final class TPCRESTCall {
    public static final String UTF8 = "UTF-8";
    public enum Method {GET, POST};
    public enum Protocol {HTTP, HTTPS};
    
    public final static class TPCJSONResponseFields {
        public final static String CUSTOM  = "custom";
        public final static String ERROR   = "E";
        public final static String MSG_ID  = "msgId";
        public final static String TEXT    = "text";
        public final static String EXCEPTION = "exception";
        public final static String RESULT  = "result";
        public final static String TYPE    = "type";
    }
    
    public final static class HTTPConsts {
        public final static String CONTENT_LENGTH       = "Content-Length";
        public final static String CONTENT_TYPE         = "Content-Type";
        public final static String X_FORM_URL_ENCODED   = "application/x-www-form-urlencoded; charset=UTF-8";
        public final static String CONTENT_ENCODING     = "Content-Encoding";
        public final static String APPLICATION_JSON     = "application/JSON";
        public final static String ACCEPT               = "accept";
        public final static String COOKIE               = "Cookie";
        public final static String AUTHORIZATION        = "Authorization";
        public final static String BASIC_AUTH           = "Basic ";
    }
    
    private static final int MAX_TIMEOUT     = 300000;
    private static final int DEFAULT_TIMEOUT = 60000;
    
    /** The lists in which a serialized exception holds its suppressed exceptions. */
    private static final List<String> EXCEPTION_LISTS = Arrays.asList("java.util.ArrayList",
            "java.util.Collections$EmptyList", "java.util.Collections$UnmodifiableRandomAccessList",
            "java.util.Collections$UnmodifiableList", "java.util.Collections$UnmodifiableCollection");
    
    private final URL url;
    private Method method;
    private final Map<String, String> params;
    
    private final Map<String, String> headers = new HashMap<String, String>();
    private final Map<String, String> cookies = new HashMap<String, String>();
    
    public TPCRESTCall(URL url) {
        this(url, Method.POST, new HashMap<String, String>());
    }

    /**
     * TPCRESTCall ctor that use specified URL, method and parameters as the basis for 
     * making REST calls. 
     * @param url base url for all REST calls.
     * @param method HTTP method for the REST request.
     * @param params request parameters.
     */
    public TPCRESTCall(URL url, Method method, Map<String, String> params) {
        checkNull(url, "url");
        this.url      = url;
        this.method   = null == method ? Method.POST : method; // convenience for default method value.
        this.params   = params;
        this.setCookie("tpc.component", "replication");
    }
    
    public void setBasicHttpAuth(String username, String password) {
        BASE64Encoder b64 = new BASE64Encoder();
        String cred = b64.encode((username+":"+password).getBytes());
        this.setHeader(HTTPConsts.AUTHORIZATION, HTTPConsts.BASIC_AUTH + cred);
    }
    
    public void setMethod(Method method) {
        checkNull(method, "method");
        this.method = method;
    }
    
    public <V> void setHeader(String propertyName, V propertyValue) {
        checkNull(propertyName, "propertyName");
        checkNull(propertyValue, "propertyValue");
        this.headers.put(propertyName, String.valueOf(propertyValue));
    }
    
    public void setCookie(String name, String value) {
        checkNull(name, "name");
        checkNull(value, "value");
        this.cookies.put(name, value);
    }
    
    private void checkNull(Object value, String name) {
        if ( null == value) {
            throw new IllegalArgumentException(name + " was null");
        } else if ( (value instanceof CharSequence) 
                 && "".equals(String.valueOf(value).trim()) ) {
            throw new IllegalArgumentException(name + " was only white space or the empty string.");
        }
    }
    
    public <V> void setParameter(String key, V value) {
        checkNull(key, "key");
        checkNull(value, "value");
        this.params.put(key, String.valueOf(value));
    }
    
    /**
     * Perform a GET or POST request based on the Method that was set
     * for this REST call instance.
     * @param <T> the type of object that the REST call is supposed to return.
     * @param retType the class of the type to be returned.
     * @return de-serialized object that the REST call returned.
     * @throws IOException If the TPC-R service cannot be reached.
     * @throws RESTException If the response type was 'E' (error).
     */
    public <T> T call( Class<T> retType ) 
    throws IOException, RESTException {
        T t = null;
        
        try {
            switch(method) {
                case POST:
                    t = this.post(this.params, retType);
                    break;
                case GET:
                    t = this.get(this.params, retType);
                    break;
                default:
                    throw new UnsupportedOperationException(method + " is not supported at this time.");
            }
        }
        catch (IOException ioe) {
            handleException(ioe);
        }
        
        return t;
    }
    
    /**
     * Perform a list() method to retrieve a List of a particular type
     * based on parameters. 
     * Note : this call currently only works with GET requests.<br>
     * @param <T> the type of object that the REST call is supposed to return.
     * @param retType the class of the type to be returned.
     * @return List of de-serialized objects that the REST call returned. 
     * @throws IOException If the TPC-R service cannot be reached.
     * @throws RESTException If the response type was 'E' (error).
     */
    public <T> List<T> list( Class<T> retType ) 
        throws IOException, RESTException {
            List<T> t = null;
            
            try {
                switch(method) {
                    case GET:
                        t = this.getList(this.params, retType);
                        break;
                    default:
                        throw new UnsupportedOperationException(method + " is not supported at this time.");
                }
            }
            catch (IOException ioe) {
                handleException(ioe);
            }
            
            return t;
        }
    
   /**
    * Perform a HTTP POST on the TPC-R service.
    * @param <T> generic and duck-typing data type of return object.
    * @param params user provided parameters for http post.
    * @param returnType the expected data type that the REST call will respond with.
    * @return Object coded in JSON format as returned by the HTTP call.
    * @throws IOException if service doesn't respond.
    * @throws RESTException if the service returned an error.
    */
   private <T> T post( Map<String, ?> params, Class<T> returnType ) 
                       throws IOException, RESTException {
       HttpURLConnection connection = null;

       try {
           connection = getConnection();

           String strParams    = TPCRESTCall.getURLParams(params);
           connection.setDoOutput(true);
           connection.setRequestProperty(HTTPConsts.CONTENT_TYPE, HTTPConsts.X_FORM_URL_ENCODED);
           connection.setRequestProperty(HTTPConsts.CONTENT_LENGTH, 
                                         Integer.toString(strParams.length()));
           
           this.addHeaderParms( connection );

           OutputStream output = connection.getOutputStream();
           output.write(strParams.getBytes(UTF8));

           JSONObject response = (JSONObject) handleResponse(connection);
           JSONObject custom = (JSONObject) response.get(TPCJSONResponseFields.CUSTOM);

           return Json2Obj.convert(custom, returnType);
       } finally {
           if(null != connection) {
               connection.disconnect();
           }
       }
   }
   
   /**
    * Add the headers defined in this class into the Http Connection.
    * @param connection The current HttpsURLConnection
    */
   private void addHeaderParms( HttpURLConnection connection ) {
       // Add user defined header parameters
       for(Map.Entry<String, String> header: this.headers.entrySet()) {
           connection.setRequestProperty(header.getKey(), header.getValue());
       }

       StringBuilder cookieHeader = new StringBuilder();
       for(Map.Entry<String, String> cookie: this.cookies.entrySet()) {
           if (cookieHeader.length() > 0) {
               cookieHeader.append("; ");
           }
           cookieHeader.append(cookie.getKey()).append("=\"").append(cookie.getValue()).append("\"");
       }
       connection.setRequestProperty(HTTPConsts.COOKIE, cookieHeader.toString());

       // Include accept parm and respond w/ JSON.
       connection.setRequestProperty(HTTPConsts.ACCEPT, HTTPConsts.APPLICATION_JSON);
   }
    
    /**
     * All GET requests go through here.
     * @throws MalformedURLException If URL is misformed
     * @param <T> generic and duck-typing data type of return
     * @param params request parameters
     * @return de-serialized object as returned by the HTTP call.
     */
    private <T> T get(Map<String, String> params, Class<T> returnType ) 
    throws MalformedURLException, IOException, RESTException {
        String strParams = TPCRESTCall.getURLParams(params);
        HttpURLConnection connection = null;
        try {
            if("".equals(strParams)) {
                connection = getConnection();
            } else {
                connection = getConnection(new URL(this.url + "?" + strParams));
            }
            
            // Create connection to URL and fetch response.
            connection.setDoOutput( false );
            
            // Add user defined header parameters
            this.addHeaderParms( connection );
            
            connection.connect();

            JSONObject response = (JSONObject) handleResponse(connection);
            JSONArtifact custom  = (JSONArtifact) response.get(TPCJSONResponseFields.CUSTOM);

            return (T) Json2Obj.convert(custom, returnType);
        } finally {
            if(null != connection) {
                connection.disconnect();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> getList(Map<String, String> params, Class<T> returnType ) 
    throws MalformedURLException, IOException, RESTException {
        String strParams = TPCRESTCall.getURLParams(params);
        HttpURLConnection connection = null;

        try {
            if("".equals(strParams)) {
                connection = getConnection();
            } else {
                connection = getConnection(new URL(this.url + "?" + strParams));
            }
            
            // Create connection to URL and fetch response.
            connection.setDoOutput( false );
            
            // Add user defined header parameters
            this.addHeaderParms( connection );
            
            connection.connect();

            JSONObject response = (JSONObject) handleResponse(connection);
            JSONArray custom  = (JSONArray) response.get(TPCJSONResponseFields.CUSTOM);

            return Json2Obj.convert(custom, returnType);
        } finally {
            if(null != connection) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns an ready-made HttpsURLConnection.
     * @return HttpsURLConnection ready for the current request method.
     * @throws IOException if service can not be reached.
     */
    private HttpURLConnection getConnection()
    throws IOException
    {
        return getConnection( this.url );
    }
    
    /**
     * Returns an ready-made HttpsURLConnection.
     * @return HttpsURLConnection ready for the current request method.
     * @throws IOException if service can not be reached.
     */
    private HttpURLConnection getConnection( URL url )
    throws IOException
    {
        Log.debug(this, "getConnection", "Opening connection to '"+url+"'");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setRequestMethod(method.name());
        
        connection.setRequestProperty(HTTPConsts.CONTENT_ENCODING, UTF8);
        
        int timeout = TPCRESTCall.getTimeoutInMillis();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        
        return connection;
    }
    
    /**
     * Returns the configured REST timeout in milliseconds. 
     * Values above {@link TPCRESTCall#MAX_TIMEOUT} are capped, and
     * values <= 0 fall back to {@link TPCRESTCall#DEFAULT_TIMEOUT}.
     * @return timeout value in milliseconds.
     */
    private static int getTimeoutInMillis() {
        int timeout = CSMConfiguration.get("rest.client.timeout", DEFAULT_TIMEOUT);
        if (timeout > MAX_TIMEOUT) {
            timeout = MAX_TIMEOUT;
        } else if (timeout <= 0) {
            timeout = DEFAULT_TIMEOUT;
        }
        return timeout;
    }

    /**
     * Process the response and throw RESTException if required.
     * @param connection by which the http call was made.
     * @return the JSONObject response.
     * @throws IOException If the incoming stream cannot be read.
     * @throws RESTException If the response type was 'E' (error).
     */
    private static JSONArtifact handleResponse( HttpURLConnection connection )
    throws IOException, RESTException {
        JSONArtifact response = null;

        int rc = connection.getResponseCode();
        if ( rc == 200 ) {
            InputStream input = connection.getInputStream();
            response = JSONObject.parse(input); 
        } else {    
            handleError(connection);
        }
        
        return response;
    }

    /**
     * Handle the error response from the service.
     * @param connection containing error response
     * @throws IOException cannot handle error response
     * @throws RESTException error response received.
     */
    private static void handleError( HttpURLConnection connection ) 
        throws IOException,  RESTException {
        InputStream error = connection.getErrorStream();
        if ( error == null ) {
            throw new RESTException(connection.getResponseCode() + " " + connection.getResponseMessage());
        }
        byte[] ba = new byte[ 1024 ];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int bytesRead = 0;
        while ((bytesRead = error.read(ba, 0, ba.length)) != -1) {
            baos.write(ba, 0, bytesRead);
        }
        String response = new String(baos.toByteArray(), UTF8);
        String responseType = connection.getHeaderField(HTTPConsts.CONTENT_TYPE);
        
        if ( HTTPConsts.APPLICATION_JSON.equalsIgnoreCase(responseType) ) {
            TPCRESTCall.handleApplicationError(response);
        } else {
            throw new RESTException(response);
        }
    }

    /**
     * Handle a JSON error response from TPC. Will throw a RESTException if the result type is 'E'.
     * @param response that contains error response
     * @throws IOException cannot handle error response.
     * @throws RESTException error response received.
     */
    private static void handleApplicationError( String response )
        throws IOException, RESTException {
        JSONObject jsonResponse = JSONObject.parse(response);
        JSONObject result       = (JSONObject) jsonResponse.get("result");
        String     resultType   = (String) result.get("type");
        
        if( TPCRESTCall.TPCJSONResponseFields.ERROR.equalsIgnoreCase(resultType) ) {
            String msgId       = (String) result.get( TPCRESTCall.TPCJSONResponseFields.MSG_ID );
            String text        = (String) result.get( TPCRESTCall.TPCJSONResponseFields.TEXT );
            Exception e = null;
            
            if( jsonResponse.containsKey(TPCRESTCall.TPCJSONResponseFields.CUSTOM)  ) {
                JSONObject custom = (JSONObject) jsonResponse.get("custom");
                if( custom.containsKey(TPCRESTCall.TPCJSONResponseFields.EXCEPTION) ) {
                    String encodedException = (String) custom.get(TPCRESTCall.TPCJSONResponseFields.EXCEPTION);
                    e = decodeException( encodedException );
                }
            }
            throw new RESTException( msgId, text, e );
        }
    }
    
    /**
     * Handle exceptions caused by IO errors during REST calls.
     * The exception is always rethrown.
     * @param ioe the exception handled.
     * @throws IOException the handled exception.
     */
    private static void handleException(IOException ioe) throws IOException {
        if (    ioe instanceof UnknownHostException 
             || ioe instanceof SocketTimeoutException 
             || ioe instanceof SSLException) {
            // No special handling; rethrown below.
        }
        
        throw ioe;
    }
    
    /**
     * Converts the Map of Strings containing Parameters to a URL encoded
     * string.
     */
    private static String getURLParams( Map<String, ?> params ) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> itNames = params.keySet().iterator();

        while ( itNames.hasNext() ) {
            String name = itNames.next();
            Object value = params.get(name);
            if ( value != null ) {
                sb.append(name)
                  .append("=")
                  .append(TPCRESTCall.encode(value.toString()));

                if (itNames.hasNext()) {
                    sb.append("&");
                }
            }
        }
 
        return sb.toString();
    }

    /**
     * Convert a string s into the URL Format.
     * @param s String to be URL encoded
     * @return URL encoded String
     */
    private static String encode(String s) {
        String encoded = s;
        try {
            encoded = URLEncoder.encode(s, UTF8);
        } catch (UnsupportedEncodingException e) {
        }
        return encoded;
    }

    /**
     * Inflate error responses from TPC.
     * @param s base 64 encoded exception
     * @return Exception from encoded string.
     * @throws IOException if the encoded exception cannot be read.
     */
    private static Exception decodeException( String s ) 
    throws IOException {
        BASE64Decoder decoder = new BASE64Decoder();
        byte [] ba = decoder.decodeBuffer( s );

        ByteArrayInputStream bais = new ByteArrayInputStream(ba);
        ObjectInputStream ois = new ObjectInputStream(bais);
        ois.setObjectInputFilter(TPCRESTCall::filterException);
        Exception e = null;
        try {
            e = (Exception) ois.readObject();
        } catch (ClassNotFoundException cnfe) {
            throw new RuntimeException( cnfe );
        }
        return e;
    }

    /**
     * Lets through only what a serialized exception is made of: throwables, their
     * messages and stack traces, and the lists (and their arrays) of their suppressed exceptions.
     * @param info the class being read.
     * @return REJECTED for any other class.
     */
    public static ObjectInputFilter.Status filterException( ObjectInputFilter.FilterInfo info ) {
        Class<?> c = info.serialClass();
        while ( c != null && c.isArray() ) {
            c = c.getComponentType();
        }
        if ( c == null ) {
            return ObjectInputFilter.Status.UNDECIDED;
        }
        return c.isPrimitive() || c == Object.class || c == String.class || c == StackTraceElement.class
               || Throwable.class.isAssignableFrom(c) || EXCEPTION_LISTS.contains(c.getName())
               ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
    }
}
