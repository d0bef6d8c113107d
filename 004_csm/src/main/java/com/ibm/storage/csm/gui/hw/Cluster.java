/*
 * Holds the connection settings for one cluster (name, host, port, user, password) plus its state
 * and status, and renders them as an XML element or a short text label. The first constructor
 * takes a password and leaves name, state and status empty; the other two take name and state and
 * set the password to an empty string. The password appears in neither the XML nor the text
 * output.
 */
package com.ibm.storage.csm.gui.hw;

import com.ibm.storage.csm.gui.util.XMLUtils;

public class Cluster {
	private String clustername = "";
	private String hostname = "";
	private int port = 2443;
	private String username = "";
	private String password = "";
	private String state = "";
	private String status = "";
	private static final String CLUSTER_XML_TAGNAME = "cluster";
	public Cluster(String hostname, int port, String username, String password) {
		this.clustername = "";
		this.hostname = hostname;
		this.port = port;
		this.username = username;
		this.password = password;
	}
	public Cluster(String clustername, String hostname, int port, String username, String state) {
		this.clustername = clustername;
		this.hostname = hostname;
		this.port = port;
		this.username = username;
		this.password = "";
		this.state = state;
	}
	public Cluster(String clustername, String hostname, int port, String username, String state, String status) {
		this.clustername = clustername;
		this.hostname = hostname;
		this.port = port;
		this.username = username;
		this.password = "";
		this.state = state;
		this.status = status;
	}
	public String getHostname() { return hostname; }
	public int getPort() { return port; }
	public String getUsername() { return username; }
	public String getPassword() { return password; }
	public String getName() { return clustername; }
	public String getState() { return state; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	
	public String getAsXML() {
		// Alternating attribute name and value pairs; the password is left out, and the port
		// becomes text through string concatenation.
		final String[] attr = {"name", this.getName(), "ipAddress", this.getHostname(), "portNumber", this.getPort() + "", "userName", this.getUsername(), "state", this.getState(), "status", this.getStatus()};
		StringBuffer buf = new StringBuffer();
		buf.append(XMLUtils.createOpenTag(CLUSTER_XML_TAGNAME, attr));
		buf.append(XMLUtils.createCloseTag(CLUSTER_XML_TAGNAME));
		return buf.toString();
	}

	@Override
	public String toString(){
		// For user admin, host host1 and port 2443 this gives "cluster { admin@host1:2443 }".
		StringBuffer text = new StringBuffer("cluster { ");
		text.append(this.getUsername()).append('@').append(this.getHostname()).append(":").append(getPort()).append(" }");
		return text.toString();
	}
	
}
