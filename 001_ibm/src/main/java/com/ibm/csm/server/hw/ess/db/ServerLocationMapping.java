package com.ibm.csm.server.hw.ess.db;

import com.ibm.csm.server.hw.db.BaseServerLocationMapping;

/**
 * Defines a single instance of a ServerLocationMapping object.
 *
 * <br>
 *
 * <br><b> ServerLocationMapping.java Properties </b><br>
 * <pre>
 * Holds the server location mapping of an <i>ESS storage system</i>: the credentials,
 * unique name, notification port and server type, together with the hostname, port
 * number and credentials of cluster 0 and cluster 1.
 *
 * Some values are only used per specific serverType.
 * </pre>
 *
 * @see		com.ibm.csm.server.hw.db.BaseServerLocationMapping
 */
public final class ServerLocationMapping extends BaseServerLocationMapping implements Cloneable
	{

	/**
	 * None of these fields is checked; any value, including null, is stored and returned exactly
	 * as given.
	 */
	private String username = null; 		// ESS Username.
	private String password = null; 		// ESS Password.
	private String uniqueName = null; 		// ESS Unique Name.
	/**
	 * This stays -1 when the object comes from the one-argument constructor and
	 * setNotificationPort is never called. The same holds for serverType and both cluster port
	 * numbers.
	 */
	private int notificationPort = -1; 		// ESS Notification Port.
	private short serverType = -1; 			// ESS Server Type.

	/**
	 * The two cluster blocks mirror each other, but nothing links them, so one cluster may be
	 * filled while the other stays null or -1.
	 */
	private String hostnameCluster0 = null; 	// Cluster 0 hostname.
	private int portNumberCluster0 = -1; 		// Cluster 0 port number.
	private String usernameCluster0 = null; 		// Cluster 0 username.
	private String passwordCluster0 = null; 		// Cluster 0 password.

	private String hostnameCluster1 = null; 	// Cluster 1 hostname.
	private int portNumberCluster1 = -1; 		// Cluster 1 port number.
	private String usernameCluster1 = null; 		// Cluster 1 username.
	private String passwordCluster1 = null; 		// Cluster 1 password.

	/**
	 * Constructs an instance of the ServerLocationMapping class for the
	 * given server location with a site location ID of 0.
	 *
	 * @param serverLocation the server location
	 */
	public ServerLocationMapping(String serverLocation) {
		// The site location ID is set to 0. Every other field keeps its initial null or -1 until a
		// setter is called, which is how clone fills it.
		super(serverLocation, 0);
	}

	/**
	 * Constructs an instance of the ServerLocationMapping class with the values for its member variables.
	 */
	ServerLocationMapping(
			String serverLocation, 
			String username,
			String password,
			String uniqueName,
			int notificationPort,
			short serverType,
			String hostnameCluster0, 
			int portNumberCluster0,
			String usernameCluster0,
			String passwordCluster0,
			String hostnameCluster1, 
			int portNumberCluster1,
			String usernameCluster1,
			String passwordCluster1,			
			int siteLocationID) {
		// Every argument is stored as given, with no check for null, empty or negative values. The
		// constructor is package-private, so only code in this package can build a fully populated
		// mapping in one call.
		super(serverLocation, siteLocationID);
		this.username = username;
		this.password = password;
		this.uniqueName = uniqueName;
		this.notificationPort = notificationPort;
		this.serverType = serverType;
		this.hostnameCluster0 = hostnameCluster0;
		this.portNumberCluster0 = portNumberCluster0;
		this.usernameCluster0 = usernameCluster0;
		this.passwordCluster0 = passwordCluster0;
		this.hostnameCluster1 = hostnameCluster1;
		this.portNumberCluster1 = portNumberCluster1;
		this.usernameCluster1 = usernameCluster1;
		this.passwordCluster1 = passwordCluster1;
	}

	/**
	 * Returns the ESS <b>username</b> of this server location mapping.
	 * 
	 * @return the username
	 */
	public String getUsername() { return username; }

	/**
	 * Returns the ESS <b>password</b> of this server location mapping.
	 * 
	 * @return the password
	 */
	public String getPassword() { return password; }

	/**
	 * Returns the ESS <b>uniqueName</b> of this server location mapping.
	 * 
	 * @return the uniqueName
	 */
	public String getUniqueName() { return uniqueName; }

	/**
	 * Returns the ESS <b>notificationPort</b> of this server location mapping.
	 * 
	 * @return the notificationPort
	 */
	public int getNotificationPort() { return notificationPort; }

	/**
	 * Returns the ESS <b>serverType</b> of this server location mapping.
	 * 
	 * @return the serverType
	 */
	public short getServerType() { return serverType; }

	/**
	 * Returns the <b>hostname</b> of cluster 0.
	 * 
	 * @return the hostname of cluster 0
	 */
	public String getHostnameCluster0() { return hostnameCluster0; }

	/**
	 * Returns the <b>port number</b> of cluster 0.
	 * 
	 * @return the port number of cluster 0
	 */
	public int getPortNumberCluster0() { return portNumberCluster0; }

	/**
	 * Returns the <b>username</b> of cluster 0.
	 * 
	 * @return the usernameCluster0
	 */
	public String getUsernameCluster0() { return usernameCluster0; }

	/**
	 * Returns the <b>password</b> of cluster 0.
	 * 
	 * @return the passwordCluster0
	 */
	public String getPasswordCluster0() { return passwordCluster0; }

	/**
	 * Returns the <b>hostname</b> of cluster 1.
	 * 
	 * @return the hostname of cluster 1
	 */
	public String getHostnameCluster1() { return hostnameCluster1; }

	/**
	 * Returns the <b>port number</b> of cluster 1.
	 * 
	 * @return the port number of cluster 1
	 */
	public int getPortNumberCluster1() { return portNumberCluster1; }

	/**
	 * Returns the <b>username</b> of cluster 1.
	 * 
	 * @return the usernameCluster1
	 */
	public String getUsernameCluster1() { return usernameCluster1; }

	/**
	 * Returns the <b>password</b> of cluster 1.
	 * 
	 * @return the passwordCluster1
	 */
	public String getPasswordCluster1() { return passwordCluster1; }

	/**
	 * Updates the ESS <b>username</b> of this server location mapping.
	 * 
	 * @param username 	the ESS username
	 */
	public void setUsername(String username) { this.username = username; }

	/**
	 * Updates the ESS <b>password</b> of this server location mapping.
	 * 
	 * @param password 	the ESS password
	 */
	public void setPassword(String password) { this.password = password; }

	/**
	 * Updates the ESS <b>uniqueName</b> of this server location mapping.
	 * 
	 * @param uniqueName 	the ESS uniqueName
	 */
	public void setUniqueName(String uniqueName) { this.uniqueName = uniqueName; }

	/**
	 * Updates the ESS <b>notificationPort</b> of this server location mapping.
	 * 
	 * @param notificationPort 	the ESS notificationPort
	 */
	public void setNotificationPort(int notificationPort) { this.notificationPort = notificationPort; }

	/**
	 * Updates the ESS <b>serverType</b> of this server location mapping.
	 * 
	 * @param serverType 	the ESS serverType
	 */
	public void setServerType(short serverType) { this.serverType = serverType; }

	/**
	 * Updates the <b>hostname</b> of cluster 0.
	 * 
	 * @param hostnameCluster0	the hostname of cluster 0
	 */
	public void setHostnameCluster0(String hostnameCluster0) { this.hostnameCluster0 = hostnameCluster0; }

	/**
	 * Updates the <b>port number</b> of cluster 0.
	 * 
	 * @param portNumberCluster0	the port number of cluster 0
	 */
	public void setPortNumberCluster0(int portNumberCluster0) { this.portNumberCluster0 = portNumberCluster0; }

	/**
	 * Updates the <b>username</b> of cluster 0.
	 * 
	 * @param usernameCluster0	the username of cluster 0
	 */
	public void setUsernameCluster0(String usernameCluster0) { this.usernameCluster0 = usernameCluster0; }

	/**
	 * Updates the <b>password</b> of cluster 0.
	 * 
	 * @param passwordCluster0	the password of cluster 0
	 */
	public void setPasswordCluster0(String passwordCluster0) { this.passwordCluster0 = passwordCluster0; }

	/**
	 * Updates the <b>hostname</b> of cluster 1.
	 * 
	 * @param hostnameCluster1	the hostname of cluster 1
	 */
	public void setHostnameCluster1(String hostnameCluster1) { this.hostnameCluster1 = hostnameCluster1; }

	/**
	 * Updates the <b>port number</b> of cluster 1.
	 * 
	 * @param portNumberCluster1	the port number of cluster 1
	 */
	public void setPortNumberCluster1(int portNumberCluster1) { this.portNumberCluster1 = portNumberCluster1; }

	/**
	 * Updates the <b>username</b> of cluster 1.
	 * 
	 * @param usernameCluster1	the username of cluster 1
	 */
	public void setUsernameCluster1(String usernameCluster1) { this.usernameCluster1 = usernameCluster1; }

	/**
	 * Updates the <b>password</b> of cluster 1.
	 * 
	 * @param passwordCluster1	the password of cluster 1
	 */
	public void setPasswordCluster1(String passwordCluster1) { this.passwordCluster1 = passwordCluster1; }

	/**
	 * Returns a clone of this object.
	 * 
	 * @return a clone of this object
	 */
	@Override
	public ServerLocationMapping clone() {
		// A fresh instance is built through the public constructor rather than super.clone(), so
		// Object.clone is never reached and no CloneNotSupportedException can arise. Because the
		// class is final, the copy is always exactly this type.
		ServerLocationMapping clone = new ServerLocationMapping(getServerLocation());
		
		// Of the base class state, only the server location and the site location ID are carried
		// over. The constructor set the ID to 0, so it must be reset here. Any field that is not
		// copied below stays at its initial null or -1 in the copy.
		clone.setSiteLocationID(getSiteLocationID());
		clone.setHostnameCluster0(getHostnameCluster0());
		clone.setHostnameCluster1(getHostnameCluster1());
		clone.setNotificationPort(getNotificationPort());
		// Strings are immutable, so sharing the same credential and hostname references keeps the
		// copy unaffected by later setter calls on the original.
		clone.setPassword(getPassword());
		clone.setPasswordCluster0(getPasswordCluster0());
		clone.setPasswordCluster1(getPasswordCluster1());
		clone.setPortNumberCluster0(getPortNumberCluster0());
		clone.setPortNumberCluster1(getPortNumberCluster1());
		clone.setServerType(getServerType());
		clone.setUniqueName(getUniqueName());
		clone.setUsername(getUsername());
		clone.setUsernameCluster0(getUsernameCluster0());
		clone.setUsernameCluster1(getUsernameCluster1());
		return clone;
	}

}
