package com.ibm.ess.api.client;

import com.ibm.ess.api.client.essni.ESSNIClient;
import com.ibm.ess.api.tools.io.FccwConnection;
import com.ibm.ess.api.tools.io.FccwEssniConnection;
import com.ibm.storage.ess.ni.application.fastccw.NIFastCCWIOStream;

import java.io.IOException;

/**
 * Connection monitor whose FCCW connection is obtained through ESSNI for one
 * ESS cluster.
 */
final class ESSNIConnectionMonitor extends SocketConnectionMonitor {
	
	private final String essName;
	private final int clusterNumber;
	
	
	
	ESSNIConnectionMonitor(String essniConnectionLocation, String essName, int clusterNumber, boolean useEncryption,
			boolean useAuthentication, SocketCommunicationHandler communicationHandler, EventHandler eventHandler,
			boolean testConnectionMode, boolean isSequenceNumberNeeded, int essniQueueSize) throws ClientCreationException{
		
		// The cluster number is passed on as its decimal string.
		super(essniConnectionLocation, 0xDEADBEEF, essName, Integer.toString(clusterNumber), 
				useEncryption, useAuthentication, communicationHandler, eventHandler, testConnectionMode,
				isSequenceNumberNeeded, essniQueueSize);
		this.essName=essName;
		this.clusterNumber=clusterNumber;

		
	}
	
	
	/**
	 * Obtains the FCCW IO stream from ESSNI and returns a connection over it.
	 * 
	 * @param serverHostname
	 * @param serverPort
	 * @throws IOException
	 * @throws ServerUnsupportedException
	 * @throws ServerAuthenticationException
	 */
	@Override
	protected final FccwConnection setupFccwConnection(String serverHostname,
			int serverPort,int qsize) throws IOException, ServerUnsupportedException,
			ServerAuthenticationException {

		// The serverHostname and serverPort parameters are not used. The host comes from
		// getServerHostname(), and ESSNI supplies the stream for this ESS name, cluster and queue
		// size.
		NIFastCCWIOStream fccwStream = ESSNIClient.getEssniFccwIOStream(
				getServerHostname(), essName, clusterNumber, qsize);
		if (fccwStream == null) {
			// A null stream is turned into an IOException, so the caller sees a failed connection
			// rather than a null.
			throw new IOException("FCCW IO Stream from ESSNI is null");
		}
		return new FccwEssniConnection(fccwStream, null);
	}

    
    
    
    /**
    * Returns the ESS name this monitor was created for.
    */
   @Override
   protected final String getEssName(){
       return essName;
   }
	
	@Override
	protected boolean retryAfterAuthFailure(){
		return false;
	}
	
	
}
