/*
 * Opens a plain socket to a cluster's listener, bounded by the connection timeout. When
 * authentication is wanted and the connection does not already count as signed on, it writes the
 * user name and password and checks the listener's 4-byte reply before returning the connection.
 * setupFccwConnection is the override through which this monitor supplies its connection. A
 * failure during sign-on closes the connection before the same exception is passed on.
 */
package com.ibm.ess.api.client;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.IOTools;
import com.ibm.ess.api.tools.io.FccwConnection;
import com.ibm.ess.api.tools.io.FccwSocketConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Connection monitor of one ESS cluster reached directly on its address and port: the FCCW
 * connection is a socket to the cluster's listener. A socket connection is never pre-authenticated,
 * so the connection first signs on: the user name and the password, each a length-prefixed string,
 * answered by the listener with an int, 0 when it accepts them.
 */
final class DirectConnectionMonitor extends SocketConnectionMonitor {

	private final String username;
	private final String password;
	private final boolean useAuthentication;
	private final int connectionTimeoutMs;

	DirectConnectionMonitor(String serverHostname, int serverPort, String username, String password,
			boolean useEncryption, boolean useAuthentication, SocketCommunicationHandler communicationHandler,
			EventHandler eventHandler, boolean testConnectionMode, boolean isSequenceNumberNeeded, int queueSize)
			throws ClientCreationException {
		super(serverHostname, serverPort, username, password, useEncryption, useAuthentication, communicationHandler,
				eventHandler, testConnectionMode, isSequenceNumberNeeded, queueSize);
		this.username = username;
		this.password = password;
		this.useAuthentication = useAuthentication;
		// Taken from the handler and used for both the connect and the sign-on reply; the 60 s
		// that ESSAPIClient passes become 60000 ms.
		this.connectionTimeoutMs = communicationHandler.getConnectionTimeoutSecs() * 1000;
	}

	@Override
	protected FccwConnection setupFccwConnection(String serverHostname, int serverPort, int queueSize)
			throws IOException, ServerUnsupportedException, ServerAuthenticationException {
		Socket socket = new Socket();
		// Bounded by the connection timeout, so an unreachable host ends in an IOException instead
		// of hanging.
		socket.connect(new InetSocketAddress(serverHostname, serverPort), connectionTimeoutMs);
		FccwSocketConnection conn = new FccwSocketConnection(socket);
		if (!useAuthentication || conn.alreadyAuthenticated()) {
			return conn;
		}
		try {
			// The read timeout applies only while waiting for the sign-on reply. It is reset to 0,
			// meaning no timeout, once the reply has arrived, so later reads on the connection
			// wait without limit.
			socket.setSoTimeout(connectionTimeoutMs);
			IOTools.writeStringToOutput(conn.getOutputStream(), username);
			IOTools.writeStringToOutput(conn.getOutputStream(), password);
			conn.getOutputStream().commitWrites();
			byte[] answer = new byte[4];
			// Reads exactly 4 bytes, the listener's int answer.
			IOTools.readInputStreamWrapper(4, conn.getInputStream(), answer);
			socket.setSoTimeout(0);
			// Any nonzero int counts as a refusal.
			if (ByteArrayConverter.buildIntArrayFromByteArray(answer)[0] != 0) {
				throw new ServerAuthenticationException("User " + username + " was refused by " + getServerString());
			}
		} catch (IOException | ServerAuthenticationException e) {
			// Closes the connection so that a refused or broken sign-on leaves nothing open, then
			// rethrows the same exception.
			conn.close();
			throw e;
		}
		return conn;
	}
}
