/*
 * Manages one connection: the constructor opens a plain or TLS socket and starts a daemon reader
 * thread, which passes each reply to markComplete. Callers take a token, call sendPacket, then
 * waitForResponse with the same token, in that order, so a blocking request is registered before
 * anyone waits for it. One map, guarded by its own monitor, holds the replies along with the
 * blocking, abandoned and closed state. Waiters block on that monitor and are woken by each reply
 * and by close. Writes are serialized on the output stream, and close runs once and reports its
 * reason to the monitor.
 */
package com.ibm.ess.api.client.zos.ip;

import com.ibm.ess.api.client.util.PropertyReaderUtils;
import com.ibm.ess.api.tools.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * One TCP connection to the z/OS host agent. Requests (LoginPacket, BHIMYTIH) are written as
 * they are; each carries a user token of its own, and the SocketReaderThread hands every reply
 * (BHIMYTOH) back here, where it is matched to its request by that token.
 */
public class ZOSSocketConnection {

	/** Longest wait for the reply to a request that does not block on the host. */
	public static final long RESPONSE_TIMEOUT_MS = 5 * 60 * 1000;
	/**
	 * Applies to the connect call only.
	 */
	public static final int CONNECT_TIMEOUT_MS = 30 * 1000;

	/** The server settings that SystemMgr stores: TLS to the z/OS hosts and its trust store. */
	private static final String SERVER_PROPERTIES = "rmserver.properties";
	private static final String ENCRYPT = "connection.zoshostconnection.encrypt";

	/** Each connection takes its own token prefix, so tokens of old connections never match. */
	private static final AtomicLong tokenPrefixes = new AtomicLong(1);

	private final Socket socket;
	private final OutputStream output;
	private final SocketReaderThread reader;
	private final ZOSSocketConnectionMonitor monitor;
	private final String tracePrefix;
	private final Object readerLock = new Object();
	/**
	 * The prefix is taken once per connection, at construction.
	 */
	private final UserTokenGenerator tokenGenerator = new UserTokenGenerator(tokenPrefixes.getAndIncrement());

	/** Replies not yet taken, by token; guards the sets below as well. */
	private final Map<UserToken, BHIMYTOH> responses = new HashMap<UserToken, BHIMYTOH>();
	/** Tokens of requests that may block on the host for any time. */
	private final Set<UserToken> blockingTokens = new HashSet<UserToken>();
	/** Tokens whose waiter gave up; their late replies are dropped. */
	private final Set<UserToken> abandonedTokens = new HashSet<UserToken>();
	/**
	 * Guarded by responses and never cleared, so every later send or wait on this object fails.
	 */
	private boolean closed = false;

	/**
	 * Connects to the host agent and starts reading its replies.
	 *
	 * @throws IOException if the host cannot be reached
	 */
	ZOSSocketConnection(String hostname, int port, ZOSSocketConnectionMonitor monitor) throws IOException {
		this.monitor = monitor;
		this.tracePrefix = "[" + hostname + ":" + port + "] ";
		socket = createSocket();
		// The socket is created unconnected so that the connect timeout applies to TLS sockets as
		// well.
		socket.connect(new InetSocketAddress(hostname, port), CONNECT_TIMEOUT_MS);
		output = socket.getOutputStream();
		reader = new SocketReaderThread(socket, this);
		// A daemon thread, so a reader blocked on the socket does not keep the JVM running.
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * @return whether the server setting has the connections to z/OS hosts encrypted
	 */
	public static boolean isEncrypted() {
		return PropertyReaderUtils.getProp(PropertyReaderUtils.getProperty(SERVER_PROPERTIES), ENCRYPT, false);
	}

	/**
	 * An unconnected socket: over TLS, trusting the certificates of the z/OS host trust store,
	 * when the setting is on.
	 */
	private static Socket createSocket() throws IOException {
		Properties props = PropertyReaderUtils.getProperty(SERVER_PROPERTIES);
		// A missing setting counts as false and gives a plain socket.
		if (!PropertyReaderUtils.getProp(props, ENCRYPT, false)) {
			return new Socket();
		}
		// The try block closes the trust store file whether loading succeeds or not.
		try (InputStream in = new FileInputStream(props.getProperty("connection.zoshostconnection.jksfile", "etc/zoshost.jks"))) {
			KeyStore store = KeyStore.getInstance("jks");
			store.load(in, props.getProperty("connection.truststore.password", "CHANGE_ME").toCharArray());
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(store);
			SSLContext context = SSLContext.getInstance("TLSv1.2");
			// No key managers are passed, so this side presents no client certificate; only the
			// store's trust managers are used, with the default random source.
			context.init(null, trust.getTrustManagers(), null);
			return context.getSocketFactory().createSocket();
		} catch (GeneralSecurityException e) {
			// Key store and TLS setup errors are wrapped so callers handle a single IOException
			// type, as for an unreachable host.
			throw new IOException(e);
		}
	}

	/**
	 * Logs in with the user and password of the host; the reply carries the return code.
	 *
	 * @return the reply, or null when none came in time
	 */
	BHIMYTOH login(String username, String password) throws IOException {
		UserToken token = getUserToken();
		sendPacket(new LoginPacket(username, password, token));
		return waitForResponse(token);
	}

	/**
	 * A new token for one request.
	 */
	public UserToken getUserToken() {
		return tokenGenerator.getNextToken();
	}

	/**
	 * Writes one request; a write failure closes the connection.
	 */
	public void sendPacket(InputPacket packet) throws IOException {
		synchronized (responses) {
			// Checked under the same lock that close takes, so no request is registered after
			// close has woken the waiters.
			if (closed) {
				throw new IOException(tracePrefix + "Connection is closed");
			}
			// The token is recorded before the write, so the waiter that follows sees it and waits
			// with no time limit however slow the reply.
			if (packet instanceof BHIMYTIH && ((BHIMYTIH) packet).isBlocking()) {
				blockingTokens.add(((BHIMYTIH) packet).getUserToken());
			}
		}
		Logger.info(this, "sendPacket", tracePrefix + packet);
		try {
			// Locking the stream keeps two threads' packets from interleaving; it is separate from
			// responses so a slow write does not hold up waiters or replies.
			synchronized (output) {
				output.write(packet.getArray());
				output.flush();
			}
		} catch (IOException e) {
			// Closing first wakes every waiter with an IOException before this caller sees the
			// write error.
			close(ConnectionErrorReason.IO_WRITE_EXCEPTION);
			throw e;
		}
	}

	/**
	 * Waits for the reply to the request with the token: without limit for a blocking request,
	 * otherwise at most RESPONSE_TIMEOUT_MS.
	 *
	 * @return the reply, or null when none came in time
	 * @throws IOException if the connection closes first
	 */
	public BHIMYTOH waitForResponse(UserToken token) throws IOException {
		// The deadline is fixed once, so wakeups for other tokens do not restart the clock: a
		// waiter woken after two minutes has three left.
		long deadline = System.currentTimeMillis() + RESPONSE_TIMEOUT_MS;
		synchronized (responses) {
			try {
				while (true) {
					// The map is checked before the closed flag, so a reply that came in just
					// before close is still returned.
					BHIMYTOH response = responses.remove(token);
					if (response != null) {
						return response;
					}
					if (closed) {
						throw new IOException(tracePrefix + "Connection closed while waiting for " + token);
					}
					long left = deadline - System.currentTimeMillis();
					if (blockingTokens.contains(token)) {
						// Waits until its reply comes or close wakes it; each notifyAll for
						// another reply also wakes it to check again.
						responses.wait();
					} else if (left > 0) {
						responses.wait(left);
					} else {
						Logger.warn(this, "waitForResponse", tracePrefix + "No reply for " + token);
						// Marked abandoned so the reply, if it still comes, is dropped instead of
						// kept in the map.
						abandonedTokens.add(token);
						return null;
					}
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller and gives up as on a timeout.
				Thread.currentThread().interrupt();
				abandonedTokens.add(token);
				return null;
			} finally {
				// Cleared on every exit, so no token stays marked as blocking after its wait ends.
				blockingTokens.remove(token);
			}
		}
	}

	/**
	 * Hands a reply read by the reader thread to the request waiting for it.
	 */
	void markComplete(BHIMYTOH response) {
		UserToken token = response.getUserToken();
		synchronized (responses) {
			// The remove both tests and clears the mark, so only one late reply per abandoned
			// token is dropped.
			if (abandonedTokens.remove(token)) {
				Logger.warn(this, "markComplete", tracePrefix + "Late reply dropped: " + token);
				return;
			}
			responses.put(token, response);
			// All waiters share this monitor, so all are woken and each rechecks the map for its
			// own token.
			responses.notifyAll();
		}
	}

	/**
	 * Closes the socket, fails the requests still waiting and tells the monitor why.
	 */
	public void close(ConnectionErrorReason reason) {
		synchronized (responses) {
			// Only the first call goes on, so the reader, the socket and the monitor are handled
			// once even when a failed write and the reader both close.
			if (closed) {
				return;
			}
			closed = true;
			responses.notifyAll();
		}
		Logger.info(this, "close", tracePrefix + "Closing: " + reason);
		// Runs outside the lock, so stopping the reader, closing the socket and calling the
		// monitor cannot hold up waiters.
		reader.shutdown();
		try {
			socket.close();
		} catch (IOException e) {
			Logger.exception(this, "close", e);
		}
		monitor.connectionClosed(this, reason);
	}

	/**
	 * The lock that keeps one reader at a time on the input stream.
	 */
	public Object getReaderLock() {
		return readerLock;
	}

	public String getTracePrefix() {
		return tracePrefix;
	}
}
