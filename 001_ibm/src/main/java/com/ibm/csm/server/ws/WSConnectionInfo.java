/*
 * Connection details for a WebSphere admin client: the inherited address and credential plus a
 * connector type and three flags. WSMBeanServerFactory copies all of these into the client's
 * connector properties. By default the type is SOAP, and security, automatic signer acceptance and
 * disabled caching are all switched on.
 */
package com.ibm.csm.server.ws;

import com.ibm.csm.server.communication.ConnectionInfo;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.util.Arrays;

public class WSConnectionInfo extends ConnectionInfo {
	
	public static final String CONNECTION_TYPE_SOAP = "SOAP";
	
	protected String type = CONNECTION_TYPE_SOAP;
	
	protected boolean securityEnabled = true;
	protected boolean autoAcceptSigner = true;
	protected boolean cacheDisabled = true;
	
	public WSConnectionInfo(InetSocketAddress addr, PasswordAuthentication auth) {
		super(addr, auth);
	}
	

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isSecurityEnabled() {
		return securityEnabled;
	}

	public void setSecurityEnabled(boolean securityEnabled) {
		this.securityEnabled = securityEnabled;
	}

	public boolean isAutoAcceptSigner() {
		return autoAcceptSigner;
	}

	public void setAutoAcceptSigner(boolean autoAcceptSigner) {
		this.autoAcceptSigner = autoAcceptSigner;
	}

	public boolean isCacheDisabled() {
		return cacheDisabled;
	}

	public void setCacheDisabled(boolean cacheDisabled) {
		this.cacheDisabled = cacheDisabled;
	}

	@Override
	public String toString() {
		String password = null;
		// toString hides the password but keeps its length: a six-character password prints as
		// ******, while a null or empty one prints as null.
		if (getAuthentication().getPassword() == null || getAuthentication().getPassword().length == 0) {
			password = null;
		} else {
			char chars[] = new char[getAuthentication().getPassword().length];
			Arrays.fill(chars, '*');
			password = new String(chars);
		}

		return "ConnectionInfo [" + getSocketAddress() + ", username = " + getAuthentication().getUserName() + ", pass = " + password + "]";
	}

}
