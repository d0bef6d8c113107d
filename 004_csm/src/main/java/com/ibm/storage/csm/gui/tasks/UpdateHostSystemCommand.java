/*
 * Updates an existing host-system connection on the server, optionally registering a certificate
 * first. When certificate text was given, doWork decodes it from base64 and passes the bytes to
 * the system manager's addZOSCertificate. It then looks the connection up by ID with a generic
 * descriptor carrying the new address and port. On success it rebuilds the returned descriptor as
 * its own concrete type, applies the new address and, when both are non-empty, the new
 * credentials, and sends it to the connection service. Results and exceptions from both server
 * calls are recorded through addResult and addException.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.GenericConnectionDescriptor;
import com.ibm.csm.common.connections.PasswordAuthentication;
import com.ibm.csm.common.connections.ZOSIPConnectionDescriptor;
import com.ibm.csm.common.connections.ZOSNativeConnectionDescriptor;
import com.ibm.csm.common.iface.SystemMgrInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ConnectionResult;

import java.net.InetSocketAddress;

import javax.xml.bind.DatatypeConverter;

/**
 * This class encapsulates the controller layer logic to update a Connection<br/>
 * (in this case a host system).
 * 
 */
public class UpdateHostSystemCommand extends Command {

	/**
	 * Connection ID parsed from the constructor string; it is set on the lookup descriptor so the
	 * server can find the connection.
	 */
	private final int id;
	private final String ipAddress;
	private final int port;
	private final String type;
	private final String username;
	private final String password;
	/**
	 * Base64 certificate text; it stays null for the six-argument constructor, which makes doWork
	 * skip the certificate step.
	 */
	private String certFile = null;

	public UpdateHostSystemCommand(String _type, String _id, String _ipAddress, String _port,
			String _username, String _password) {
		// new Integer parses a decimal string, so "12" gives 12, while a null or non-numeric
		// string throws NumberFormatException and construction fails.
		id = new Integer(_id).intValue();
		ipAddress = _ipAddress;
		port = new Integer(_port).intValue();
		type = _type;
		username = _username;
		password = _password;
	}
	
	public UpdateHostSystemCommand(String _type, String _id, String _ipAddress, String _port,
			String _username, String _password, String _certFile) {
		// Parsing of the ID and port is delegated to the six-argument constructor before the
		// certificate text is kept.
		this(_type, _id, _ipAddress, _port, _username, _password);
			certFile = _certFile;
	}
	
	/**
	 * Custom code to update Host System
	 */
	@Override
	public void doWork() {
		
		logger.entry("doWork");
		
		if (certFile != null) {
			logger.info("doWork#" + this.taskId, "start to authenticate the certificate");
			SystemMgrInterface sysMgr = getClient().getSystemMgr();
			
			// makeCertificateFile returns null for blank text, for "undefined", or when decoding
			// throws, and that null is passed on to addZOSCertificate as it stands.
			byte[] cert = makeCertificateFile(certFile);
			
			CmdResult addZosCertResult = null;
			
			// A failure here is recorded, but it does not stop the connection update below.
			try {
				addZosCertResult = sysMgr.addZOSCertificate(cert);
			} catch (CSMException csme) {
				logger.error("doWork#" + this.taskId, "Could not add Host System with ip: " + ipAddress + " port: " + String.valueOf(port));
				addException(csme);
			}
			if (addZosCertResult != null) {
				addResult(addZosCertResult);
			}
		}
		
		/*
		 * check if connection already exists; a generic connection with the
		 * id set is used to look it up
		 */
		ConnectionResult result = null;
		// createUnresolved builds the address without a name lookup, and the descriptor is used
		// only to carry the ID and the new address into the get call.
		ConnectionDescriptor conn =  new GenericConnectionDescriptor(InetSocketAddress.createUnresolved(ipAddress, port));
		conn.setID(id);
			
		try {
			result = getClient().getConnectionService().get(conn);
			// When the lookup is unsuccessful, result keeps that lookup result and it is still
			// added below, so the caller sees why nothing was updated.
			if (result.isSuccessful()) {
				
				// copy the existing connection into a new descriptor of the same type
				Object connection = result.getConnection();
				
				// The found descriptor is passed to the constructor of its own type so the
				// concrete type is kept; any other type is updated on the returned object itself.
				if (connection instanceof ZOSIPConnectionDescriptor) {
					connection = new ZOSIPConnectionDescriptor((ConnectionDescriptor)connection);
				} else if (connection instanceof ZOSNativeConnectionDescriptor) {
					connection = new ZOSNativeConnectionDescriptor((ConnectionDescriptor)connection);
				} else if (connection instanceof GenericConnectionDescriptor) {
					connection = new GenericConnectionDescriptor((ConnectionDescriptor)connection);
				}
				
				((ConnectionDescriptor)connection).setSocketAddress(conn.getSocketAddress());
				// Credentials change only when both are non-empty, so a blank password leaves the
				// stored authentication as it was found.
				if (username != null && password != null && username.length() > 0 && password.length() > 0) {
					((ConnectionDescriptor)connection).setAuthentication(new PasswordAuthentication(username, password.toCharArray()));
				}
				// The update result replaces the lookup result, so only one connection result is
				// added.
				result = getClient().getConnectionService().update((ConnectionDescriptor) connection);
			}
		} catch (CSMException csme) {
			// error occurred in updating connection
			logger.error("doWork#" + this.taskId, "Could not update Host System with ip: " + ipAddress + " port: " + String.valueOf(port));
			addException(csme);
		}
		
		//add result to cache
		if (result != null) {
			addResult(result);
		}
		
		logger.exit("doWork");
		
	}
	
	/**
	 * Turns standard base64 certificate text into bytes, returning null rather than throwing when
	 * the text is empty, "undefined" or cannot be decoded.
	 */
	private byte[] makeCertificateFile(String cerFile) {
		byte[] cert = null;
		if ((certFile != null) && (!"".equals(cerFile.trim())) && (!"undefined".equals(cerFile.trim()))) {
			try {
				// standard base64 encoding
				cert = DatatypeConverter.parseBase64Binary(cerFile);				
			} catch(Exception e) {
				cert = null;
			}
		}
		return cert;
	}
	
	
}
