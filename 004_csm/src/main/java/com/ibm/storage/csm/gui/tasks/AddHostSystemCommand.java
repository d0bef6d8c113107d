package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.OpenSwapConnection;
import com.ibm.csm.common.connections.PasswordAuthentication;
import com.ibm.csm.common.connections.ZOSIPConnectionDescriptor;
import com.ibm.csm.common.iface.SystemMgrInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ConnectionResult;

import java.net.InetSocketAddress;

import javax.xml.bind.DatatypeConverter;

/**
 * Adds a host system to CSM.
 *
 */
public class AddHostSystemCommand extends Command {
    private final String ipAddress;
    private int port;
    private final String type;
    private final String username;
    private final String password;
    private String certFile = null;

    /**
     * @param _type The host system type.
     * @param _ipAddress IPV4 or IPV6 address.
     * @param _port The port; -1 is used if it is not a number.
     * @param _username  The username.
     * @param _password The password.
     */
    public AddHostSystemCommand(String _type, String _ipAddress, String _port, String _username, String _password) {
        super();
        this.ipAddress = _ipAddress;
        try {
        	this.port = Integer.parseInt(_port);
		} catch (NumberFormatException nfe) {
			this.port = -1;
		}
        this.type = _type;

        this.username = _username;
        this.password = _password;
    }
    
    /**
     * @param _type The host system type.
     * @param _ipAddress IPV4 or IPV6 address.
     * @param _port The port.
     * @param _username The username.
     * @param _password The password.
     * @param _certFile The base64 encoded certificate.
     */
    public AddHostSystemCommand(String _type, String _ipAddress, String _port, 
            String _username, String _password,String _certFile) {
        this(_type, _ipAddress, _port, _username, _password);
        this.certFile = _certFile;
    }
    
    /**
     * Adds the certificate, if one was given, and then the host connection.
     * @see com.ibm.storage.csm.gui.tasks.Command#doWork()
     */
	@Override
	public void doWork() {
        logger.entry("doWork");
        // The certificate is added before the connection. An error result stops here, but an
        // exception is only recorded and the connection is still attempted.
        if(this.certFile != null){
            logger.info("doWork#"+taskId, "start to authenticate the certificate");
            SystemMgrInterface sysMgr = getClient().getSystemMgr();
            // This gives null for blank, "undefined" or undecodable input, and that null is still
            // passed to addZOSCertificate.
            byte[] cert = this.makeCertificateFile(this.certFile);
            CmdResult addZosCertResult = null;
            try{
                 addZosCertResult = sysMgr.addZOSCertificate(cert);
            } catch (CSMException csme){
                logger.error("doWork#" + taskId, 
                        "Could not add Host System with ip: " + this.ipAddress 
                        + " port: " + String.valueOf(this.port));
                addException(csme);
            }
            if(addZosCertResult != null){
                addResult(addZosCertResult);
                if(addZosCertResult.isError()){
                    return;
                }
            }
        }
        
        ConnectionResult result = null;

        try {
            ConnectionDescriptor descriptor;

            // The type is compared ignoring case. AIX connects without credentials, and ZOS_IP
            // sends the username and password.
            if (this.type.equalsIgnoreCase("AIX")) {
                // createUnresolved does no name lookup. It throws IllegalArgumentException for
                // ports outside 0 to 65535, including the -1 stored for a non-numeric port, and
                // the catch below records it as it does a CSMException.
                descriptor = new OpenSwapConnection(InetSocketAddress.createUnresolved(this.ipAddress, this.port));
            } else if (this.type.equalsIgnoreCase("ZOS_IP")) {
                descriptor = new ZOSIPConnectionDescriptor(InetSocketAddress
                    .createUnresolved(this.ipAddress, this.port), new PasswordAuthentication(this.username,
                                                                                             this.password
                                                                                                 .toCharArray()));
            } else {
                // An unknown type ends the command with an IWNG6023E result that names the type,
                // and no connection is attempted.
                result = new ConnectionResult("IWNG6023E", new String[] {this.type});
                addResult(result);
                return;
            }
            System.out.println(getClient().getConnectionService());
            result = getClient().getConnectionService().add(descriptor);
        } catch (CSMException | IllegalArgumentException csme) {
            logger.error("doWork#" + taskId, 
                    "Could not add Host System with ip: " + this.ipAddress 
                    + " port: " + String.valueOf(this.port));

            addException(csme);
        }
        // result stays null when the add threw, so only the exception is reported.
        if(result != null){
            addResult(result);
        }

        logger.exit("doWork");
    }
    
    /**
     * Convert the encoded String base64 to bytes
     * @param cerFile
     * The string encoded certificate
     * @return bytes
     */
    private byte[] makeCertificateFile(String cerFile){
        byte[] cert = null;
        // Blank input and the literal "undefined" both give null.
        if(this.certFile != null && !"".equals(cerFile.trim()) 
                && ! "undefined".equals(cerFile.trim())){
                
                try {
                cert = DatatypeConverter.parseBase64Binary(cerFile);
                } catch (Exception e) {
                // Input that fails base64 decoding gives null instead of an exception.
                cert = null;
                }
            }
        return cert;
    }
}
