/*
 * Fully qualified names of WebSphere management and security classes, kept as strings so the
 * classes can be loaded by reflection without a compile-time dependency.
 */
package com.ibm.csm.server.ws;

public interface WSClassNames {

	public static final String SESSION = "com.ibm.websphere.management.Session";
	
	public static final String PASSWORD_UTIL = "com.ibm.ws.security.util.PasswordUtil";
	
	public static final String ADMIN_CLIENT = "com.ibm.websphere.management.AdminClient";
	
	public static final String ADMIN_CLIENT_FACTORY = "com.ibm.websphere.management.AdminClientFactory";
	
	public static final String WS_DOCUMENT = "com.ibm.websphere.management.repository.Document";
	
	public static final String WS_DOCUMENT_CONTENT_SOURCE = "com.ibm.websphere.management.repository.DocumentContentSource";
}
