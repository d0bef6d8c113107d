/*
 * Stand-in for the maker's logging toolkit (outside code); hands on to java.util.logging's
 * SocketHandler.
 */
package com.ibm.log;

import java.io.IOException;
import java.util.logging.Handler;

/**
 * Writes events to a TCP socket of a server.
 */
public class SocketHandler extends StreamHandler {

	private String server = "localhost";
	private int port;

	public void setServer(String server) {
		this.server = server;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	protected Handler createHandler(java.util.logging.Formatter lines) throws IOException {
		if (port <= 0) {
			throw new IOException("No port set for the log socket on " + server);
		}
		Handler handler = new java.util.logging.SocketHandler(server, port);
		handler.setFormatter(lines);
		return handler;
	}
}
