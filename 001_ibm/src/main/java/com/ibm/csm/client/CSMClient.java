/*
 * Opens a socket to the server, logs on, and then turns calls on manager interfaces into request
 * parcels over one pair of object streams. The constructor builds the streams and does the logon
 * handshake. getHAMgr hands out a dynamic proxy whose handler packs each call into a
 * CommandParcel. call sends the parcel and reads until the response with the same request number
 * arrives, and unwrap turns that response into a return value or a thrown exception. The connected
 * flag is set only after a successful logon and cleared by lost, which also closes the socket, so
 * every later call fails with NOT_CONNECTED.
 */
package com.ibm.csm.client;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.communication.BaseParcel;
import com.ibm.csm.common.communication.CommandParameter;
import com.ibm.csm.common.communication.CommandParcel;
import com.ibm.csm.common.communication.ConnectionAcceptParcel;
import com.ibm.csm.common.communication.ResponseParcel;
import com.ibm.csm.common.iface.HAMgrInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.WrapperResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * A client of a (remote) server over the server's client socket: it logs on with a user and
 * password, then sends each call of a manager interface as a command parcel and waits for the
 * response of the same request number. Events the server sends meanwhile are passed over. The
 * socket uses SSL unless csmclient.enableSSL is false, trusting the certificates of the trust
 * store csmclient.truststore (csmclient.properties).
 */
public class CSMClient {

	/** The server could not be reached. */
	public static final int CONNECT_FAILED = 1;
	/** The server refused the user and password. */
	public static final int AUTHENTICATION_FAILED = 2;
	/** A request could not be sent. */
	public static final int SEND_FAILED = 6;
	/** The response to a request did not come. */
	public static final int RECEIVE_FAILED = 7;
	/** The connection was lost before. */
	public static final int NOT_CONNECTED = 8;

	/**
	 * Used when csmclient.truststore is not set; java.io.File resolves this relative path against
	 * the process's working directory.
	 */
	private static final String DEFAULT_TRUST_STORE = "etc/csmTrust.jks";

	private final Socket socket;
	private final ObjectOutputStream out;
	private final ObjectInputStream in;
	/**
	 * Taken from the server's accept parcel; here it only appears in error messages.
	 */
	private final int clientID;
	/**
	 * Read and written under this object's lock; true from a completed logon until lost runs.
	 */
	private boolean connected;

	/**
	 * Connects to the server and logs on.
	 * 
	 * @throws CSMClientException of type CONNECT_FAILED or AUTHENTICATION_FAILED
	 */
	public CSMClient(String host, int port, String username, String password) throws CSMClientException {
		Socket s = null;
		try {
			s = getSocketFactory().createSocket(host, port);
			out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
			// The stream header must be flushed before the ObjectInputStream is built, because
			// that constructor blocks until it reads the peer's header; if both ends waited to
			// read first, neither would ever get one.
			out.flush();
			in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
		} catch (IOException | GeneralSecurityException e) {
			// s is still null when the socket itself could not be created, so only an opened
			// socket is closed.
			if (s != null) {
				try {
					s.close();
				} catch (IOException ce) {
					CLog.forceException(this, "CSMClient", ce);
				}
			}
			throw new CSMClientException(CONNECT_FAILED, "Can't connect to " + host + ":" + port, e);
		}
		socket = s;
		Object answer;
		try {
			// Any outcome other than an accept parcel, including an I/O or class error while
			// reading it, closes the socket and is reported as AUTHENTICATION_FAILED.
			send(new AuthenticationParcel(username, password));
			answer = in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			answer = e;
		}
		if (!(answer instanceof ConnectionAcceptParcel)) {
			closeSocket();
			throw new CSMClientException(AUTHENTICATION_FAILED, "The server " + host + ":" + port + " refused the user " + username);
		}
		clientID = ((ConnectionAcceptParcel) answer).getClientID();
		connected = true;
	}

	/**
	 * @return the HA manager of the server
	 * @throws CSMClientException of type NOT_CONNECTED when the connection is lost
	 */
	public HAMgrInterface getHAMgr() throws CSMClientException {
		return getManager(HAMgrInterface.class);
	}

	/**
	 * @return a proxy that sends each call of the interface to the server
	 */
	private <T> T getManager(final Class<T> component) throws CSMClientException {
		// The connection is checked only when the proxy is made; every call through the proxy
		// checks again in call.
		synchronized (this) {
			if (!connected) {
				throw new CSMClientException(NOT_CONNECTED, "Not connected (client " + clientID + ")");
			}
		}
		InvocationHandler handler = new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				// Methods declared by Object, such as toString or hashCode, run on this client
				// object instead of being sent to the server.
				if (method.getDeclaringClass() == Object.class) {
					return method.invoke(CSMClient.this, args);
				}
				// Each argument is sent with the parameter type the method declares, not its
				// runtime class, so a null argument still has a type; for a method with no
				// parameters the loop never runs and args, which is null then, is never read.
				Class<?>[] types = method.getParameterTypes();
				CommandParameter[] parameters = new CommandParameter[types.length];
				for (int i = 0; i < types.length; i++) {
					parameters[i] = new CommandParameter(types[i], args[i]);
				}
				// The parcel names the interface and the method; overloads are told apart only by
				// the declared types in the parameters.
				return unwrap(method, call(new CommandParcel(component, method.getName(), parameters)));
			}
		};
		return component.cast(Proxy.newProxyInstance(component.getClassLoader(), new Class<?>[] { component }, handler));
	}

	/**
	 * Sends the request and reads until its response comes.
	 */
	private synchronized Serializable call(BaseParcel request) throws CSMClientException {
		// Synchronized so only one request is in flight: the loop below reads the shared input
		// stream and would otherwise consume another caller's response.
		if (!connected) {
			throw new CSMClientException(NOT_CONNECTED, "Not connected (client " + clientID + ")");
		}
		try {
			send(request);
		} catch (IOException e) {
			// A failed send drops the connection for good; later calls get NOT_CONNECTED until a
			// new client is made.
			lost();
			throw new CSMClientException(SEND_FAILED, "Can't send " + request.getTraceInfo(), e);
		}
		try {
			while (true) {
				// Anything that is not the matching response, such as a server event or a reply
				// with another request number, is read and dropped; the loop waits as long as the
				// stream stays open.
				Object obj = in.readObject();
				if (obj instanceof ResponseParcel && ((ResponseParcel) obj).getRequestNumber() == request.getRequestNumber()) {
					return ((ResponseParcel) obj).getResponse();
				}
			}
		} catch (IOException | ClassNotFoundException e) {
			lost();
			throw new CSMClientException(RECEIVE_FAILED, "No response to " + request.getTraceInfo(), e);
		}
	}

	/**
	 * @return the value the method returned on the server: a command result as it is, a wrapped
	 *         value unwrapped; an exception the method threw there is thrown here
	 */
	private static Object unwrap(Method method, Serializable response) throws Throwable {
		// A wrapper carries either a plain return value or an exception the server method threw.
		if (response instanceof WrapperResult) {
			Serializable value = ((WrapperResult) response).getValue();
			if (value instanceof Throwable) {
				throw (Throwable) value;
			}
			return value;
		}
		// A null response, or one already of the method's return type, is returned as it is; for
		// example, a CmdResult is returned unchanged for a method declared to return CmdResult.
		if (response == null || method.getReturnType().isInstance(response)) {
			return response;
		}
		// Any other response is taken as a command result reporting a failure, and becomes a
		// CSMException with its message key and inserts.
		CmdResult result = (CmdResult) response;
		throw new CSMException(result.getMsgKey(), result.getInserts());
	}

	private void send(BaseParcel parcel) throws IOException {
		out.writeObject(parcel);
		// Pushes the buffered bytes to the socket so the server gets the whole parcel now.
		out.flush();
		// reset clears the stream's table of written objects, so the next parcel is written in
		// full instead of as back references to objects sent before, and the table does not grow
		// with every request.
		out.reset();
	}

	/**
	 * Also called from call, which already holds the lock; Java monitors are reentrant, so this
	 * does not block.
	 */
	private synchronized void lost() {
		connected = false;
		closeSocket();
	}

	private void closeSocket() {
		try {
			socket.close();
		} catch (IOException e) {
			CLog.forceException(this, "closeSocket", e);
		}
	}

	private static SocketFactory getSocketFactory() throws IOException, GeneralSecurityException {
		// The setting defaults to true; Boolean.parseBoolean gives false for any text other than
		// true (case ignored), so only such a value turns SSL off.
		if (!Boolean.parseBoolean(CSMClientConfig.get("csmclient.enableSSL", "true"))) {
			return SocketFactory.getDefault();
		}
		File trustStore = new File(CSMClientConfig.get("csmclient.truststore", DEFAULT_TRUST_STORE));
		// Without a trust store file, the JVM's default SSL factory is used with its default trust
		// settings.
		if (!trustStore.isFile()) {
			return SSLSocketFactory.getDefault();
		}
		String password = CSMClientConfig.get("csmclient.truststore_password", null);
		KeyStore keyStore = KeyStore.getInstance("jks");
		InputStream inStream = new FileInputStream(trustStore);
		try {
			// With no password set, the store is loaded with null, which KeyStore.load accepts
			// without checking the store's integrity.
			keyStore.load(inStream, password == null ? null : password.toCharArray());
		} finally {
			inStream.close();
		}
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		// The protocol defaults to TLSv1.2 and can be changed with csmclient.ssl_protocol.
		SSLContext context = SSLContext.getInstance(CSMClientConfig.get("csmclient.ssl_protocol", "TLSv1.2"));
		// No key managers are given, so the client presents no certificate of its own; only the
		// trust managers from the store are used.
		context.init(null, factory.getTrustManagers(), null);
		return context.getSocketFactory();
	}
}
