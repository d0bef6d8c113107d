/*
 * Mutable holder pairing a socket address with password credentials; the constructor routes both
 * values through the setters, and each getter returns whatever was last set, including null.
 */
package com.ibm.csm.server.communication;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;

public class ConnectionInfo {
	private InetSocketAddress socketAddress = null;
	private PasswordAuthentication authentication = null;

	/**
	 * No checks are made, so null arguments are stored as given.
	 */
	public ConnectionInfo (InetSocketAddress socketAddress, PasswordAuthentication authentication) {
		setSocketAddress(socketAddress);
		setAuthentication(authentication);
	}

	/**
	 * @return Returns the socketAddress.
	 */
	public InetSocketAddress getSocketAddress() {
		return socketAddress;
	}

	/**
	 * @param socketAddress The socketAddress to set.
	 */
	public void setSocketAddress(InetSocketAddress socketAddress) {
		this.socketAddress = socketAddress;
	}

	/**
	 * @return Returns the authentication.
	 */
	public PasswordAuthentication getAuthentication() {
		return authentication;
	}

	/**
	 * @param authentication The authentication to set.
	 */
	public void setAuthentication(PasswordAuthentication authentication) {
		this.authentication = authentication;
	}
}
