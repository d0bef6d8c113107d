/*
 * Holds the connection details for one SVC server: address, login names, password, authentication
 * kind, cluster identity, unique name and site location. One constructor takes only the address,
 * user name and password. The other fills every field from stored server and cluster mappings and
 * decrypts the password. Private key settings are not held here; they are fetched from
 * SVCConfiguration on each call.
 */
package com.ibm.csm.server.hw.svc;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.RBPK;
import com.ibm.csm.server.hw.DeviceParameters;
import com.ibm.csm.server.hw.svc.db.ClusterServerMapping;
import com.ibm.csm.server.hw.svc.db.ServerLocationMapping;
import com.ibm.csm.server.log.HWLog;
import com.ibm.schryption.Schryption;
import com.ibm.schryption.SchryptionException;

public class SVCDeviceParameters extends DeviceParameters {

	private String address;
	private String userName;
	private String cliUsername;
	private char[] password;
	private AuthType authType = AuthType.UNKNOWN;
	private String clusterID;
	private String clusterName;
	private String uniqueName;
	private int siteLocationID;
	
	/**
	 * authType stays UNKNOWN and siteLocationID stays zero. The CLI user, cluster fields and
	 * unique name stay null until they are set.
	 */
	public SVCDeviceParameters(String address, String username, char[] password) {
		super(new String[0]);
		this.address = address;
		this.userName = username;
		this.password = password;
	}
	
	public SVCDeviceParameters(ServerLocationMapping serverMapping, ClusterServerMapping clusterMapping) {
		super(new String[0]);
		
		this.userName = serverMapping.getUsername();
		this.cliUsername = serverMapping.getCLIUsername();
		this.address = serverMapping.getServerLocation();
		this.clusterName = clusterMapping.getClusterName();
		// The element ID is built from the cluster name by SVCElementCreator, not read from the
		// mapping.
		this.clusterID = SVCElementCreator.createDeviceElementID(clusterMapping.getClusterName());
		this.authType = serverMapping.getAuthType();
		this.uniqueName = serverMapping.getUniqueName();
		this.siteLocationID = serverMapping.getSiteLocationID();
		
		// Decrypt password
		try {
			// If decryption throws, the catch keeps the stored value as given and logs IWNH1302E
			// with the server address, so construction still completes.
			this.password = new Schryption(RBPK.rbpkStr).decrypt(serverMapping.getPassword()).toCharArray();
		} catch (SchryptionException ex) {
			this.password = serverMapping.getPassword().toCharArray();
			HWLog.log.message(this, "SVCDeviceParamter", new CmdResult(
					"IWNH1302E",
					new String[] {this.address}));
		}
	}
	
	public String getClusterElementID() {
		return clusterID;
	}
	
	public void setClusterElementID(String elementID) {
		this.clusterID = elementID;
	}
	
	public void setClusterName(String name) {
		this.clusterName = name;
	}
	
	public String getClusterName() {
		return clusterName;
	}
	
	public int getSiteLocationID() {
		return siteLocationID;
	}
	
	
	@Override
	public String getServerLocation() {
		return getServerAddress();
	}
	
	public String getServerAddress() {
		return address;
	}
	
	public String getUniqueName() {
		return uniqueName;
	}
	
	public AuthType getAuthType() {
		return authType;
	}
	
	public void setAuthType(AuthType authType) {
		// A null argument is stored as UNKNOWN here, but the mapping constructor assigns its value
		// without this check.
		this.authType = authType == null ? AuthType.UNKNOWN : authType;
	}

	public String getUserName() {
		return userName;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public char[] getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		// Converts the string to a new char array; a null argument throws NullPointerException.
		this.password = password.toCharArray();
	}
	
	public String getCLIUserName() {
		return cliUsername;
	}
	public void setCLIUserName(String cliUserName) {
		this.cliUsername = cliUserName;
	}
	
	/**
	 * Each call reads the configured path again and gets the default when the property is unset.
	 */
	public String getPrivateKeyFileName() {
		return SVCConfiguration.getPrivateKeyFile();
	}
	
	public char[] getPrivateKeyFilePassword() {
		return SVCConfiguration.getPrivateKeyPassword();
	}
}
