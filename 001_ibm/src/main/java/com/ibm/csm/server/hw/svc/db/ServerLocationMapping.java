package com.ibm.csm.server.hw.svc.db;

import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.server.hw.db.BaseServerLocationMapping;
import com.ibm.csm.server.hw.svc.AuthType;
import com.ibm.csm.server.log.HWLog;

/**
 * Maps a server location to a specific unique name, together with the credentials
 * and notification settings used for it.
 */
public final class ServerLocationMapping extends BaseServerLocationMapping {
	/** username. */
    private String  username  = null;

    private String cliUsername = null;

    /** password. */
    private String  password  = null;

    /** authentication type. */
    private AuthType authType = AuthType.UNKNOWN;

    /** unique user defined name. */
    private String uniqueName = null;

    /** The notification port that is listening for notifications from this server location. */
    private int notificationPort = -1;

    /** The SVC hardware type. */
    private String svcType = null;

    /**
     * Creates a mapping for the given server location.
     * @param serverLocation  The server location.
     */
    public ServerLocationMapping(String serverLocation) {
        // The base mapping gets site location ID 0. Credentials stay null, auth type stays UNKNOWN
        // and the notification port stays -1 until they are set.
        super(serverLocation, 0);
    }

    /**
     * Full constructor
     * @param serverLocation
     * @param username
     * @param password
     * @param authType
     * @param uniqueName
     * @param notificationPort
     * @param svcType
     */
    public ServerLocationMapping(String serverLocation, String username, String cliUsername, String password, AuthType authType, String uniqueName, int notificationPort, int siteLocationID, String svcType) {
        // authType is stored as given, so it can be null here. Only getAuthType and setAuthType
        // map null to UNKNOWN.
        super(serverLocation, siteLocationID);

        this.username = username;
        this.password = password;
        this.uniqueName = uniqueName;
        this.notificationPort = notificationPort;
        this.authType = authType;
        
        this.cliUsername = cliUsername;
        this.svcType = svcType;
    }

    /**
     * @return the notification port for this location.
     */
    public int getNotificationPort(){
        return notificationPort;
    }

    /**
     * @return the password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * @return the unique name for this server location.
     */
    public String getUniqueName() {
        return uniqueName;
    }

    /**
     * @return the username.
     */
    public String getUsername() {
        return username;
    }

    public String getCLIUsername() {
    	return cliUsername;
    }

    public void setCLIUsername(String cliusername) {
    	this.cliUsername = cliusername;
    }

    public String getSVCType() {
    	// Only the exact text "Unknown" is replaced; a null svcType is returned unchanged. The
    	// default is written back into the field, so later calls return it without logging again.
    	if ("Unknown".equals(svcType)) {
    		svcType = SVCUtils.getDefaultSVCType();
    		HWLog.log.debug(this, "getSVCType()", "Hardware SVC type was unknown or null. Setting to default value: " + SVCUtils.getDefaultSVCType());
    	}

    	return svcType;
    }

    public void setSVCType(String svcType) {
    	this.svcType = svcType;
    }

    public AuthType getAuthType() {
        // Callers never see null; a null stored by the full constructor reads as UNKNOWN.
        return (authType == null ? AuthType.UNKNOWN : authType);
    }

    /**
     * @param authType new value for authType.
     */
    public void setAuthType(AuthType authType) {
        // Null is stored as UNKNOWN so the field keeps a usable value for getAuthType and the
        // database writes.
        if(authType == null) {
            this.authType = AuthType.UNKNOWN;
        } else {
            this.authType = authType;
        }
    }

    public void setNotificationPort(int notificationPort){
        this.notificationPort = notificationPort;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
