/*
 * Extends Connection with the socket address, user name and password used to reach one XIV
 * management address; that address is also the connection identifier. The password array is cloned
 * on the way in and on the way out, so neither the caller's array nor a returned one shares
 * storage with the field.
 */
package com.ibm.replication.hw.conn;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;

/**
 * A direct connection to one management address of an XIV family system, with the user the server
 * logs on with. It travels to the server and to the standby server, so the log on is kept in
 * serializable form.
 */
public class XIVDirectConnection extends Connection {

	private static final long serialVersionUID = 1L;

	/** The port of the management interface of the system. */
	public static final int DEFAULT_PORT = 7778;

	private final InetSocketAddress socketAddress;
	private final String userName;
	private final char[] password;

	/**
	 * @param hostname the management address of the system
	 * @param authentication the user and password to log on with
	 */
	public XIVDirectConnection(String hostname, PasswordAuthentication authentication) {
		super(hostname);
		// The port is always DEFAULT_PORT; this InetSocketAddress constructor tries to resolve the
		// host name right away.
		this.socketAddress = new InetSocketAddress(hostname, DEFAULT_PORT);
		this.userName = authentication.getUserName();
		this.password = authentication.getPassword().clone();
	}

	public InetSocketAddress getSocketAddress() {
		return socketAddress;
	}

	/**
	 * @return the user and password to log on with
	 */
	public PasswordAuthentication getAuthentication() {
		return new PasswordAuthentication(userName, password.clone());
	}

	/**
	 * @return the parameters of the mapping in the order of the device parameters: address, user,
	 *         password
	 */
	public String[] getConnectionParameters() {
		// getHostString gives the name as passed, without a lookup; the password becomes a String
		// only here.
		return new String[] { socketAddress.getHostString(), userName, new String(password) };
	}
}
