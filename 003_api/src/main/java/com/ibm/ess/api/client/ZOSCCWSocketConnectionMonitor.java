/*
 * Tracks the connection state of one storage system reached through z/OS; the FCCW connection,
 * connection timer and connection monitor factories here all return null. The constructor sets the
 * state once, from whether the z/OS system named by the ZOSID is connected, and outside test mode
 * it starts a ConnectionPinger thread. That thread alternates waits with pings made through the
 * API client of the communication handler. It reports a lost connection after a failed ping and a
 * failed configuration query, or a regained one followed by an event listing the LSS numbers.
 * stopConnectionMonitor ends the thread, and closeConnection decides between sending a lost event
 * and completing pending commands as lost.
 */
package com.ibm.ess.api.client;

import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.config.ConfigQueryResult;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.events.EventConnection;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;
import com.ibm.ess.api.tools.io.FccwConnection;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Connection monitor for a z/OS cluster; connection state is checked by a pinging thread.
 */
public class ZOSCCWSocketConnectionMonitor extends SocketConnectionMonitor {
	/**
	 * Both values are in milliseconds and are passed to wait() as they are: 120,000 ms is two
	 * minutes and 300,000 ms is five minutes.
	 */
	private static final int WAIT_TIME_DISCONNECTED = 300000;
	private static final int WAIT_TIME_CONNECTED = 120000;
	/**
	 * Shared by every monitor in the process so each pinger thread gets a distinct name:
	 * ConnPing0, then ConnPing1, and so on.
	 */
	private static final AtomicInteger threadCount = new AtomicInteger( 0 );
	
/**
 * Thread to periodically ping the connection to know the state.  While connected,
 * a failed ping rechecks the configuration and reports a disconnect if needed.
 * While disconnected, a successful ping reports the reconnection.
 *
 */
	private class ConnectionPinger extends Thread {
		/**
		 * Read and written only inside synchronized blocks on the pinger, so the stop request and
		 * the wait cannot miss each other.
		 */
		private volatile boolean isRunning = true;
		public ConnectionPinger() {
	      super("ConnPing" + threadCount.getAndIncrement());
	    }
		public void run() {
			final String METHOD_NAME = "run()"; //$NON-NLS-1$
			Logger.entry(this, METHOD_NAME, ""); //$NON-NLS-1$
			// The loop ends only at one of the two isRunning checks, so a stop that arrives during
			// a ping takes effect at the next wait.
			while (true) {
				// The connection code picks the branch: 0 waits the shorter connected interval,
				// any other code waits the longer disconnected interval.
				if (ZOSCCWSocketConnectionMonitor.this.checkConnectionCode() == 0){
					synchronized(this){
						// Skipping the wait when already stopped avoids sleeping a full interval
						// after stopThread has run before this block was entered.
						if (isRunning) {
							try {
								wait(WAIT_TIME_CONNECTED);
							} catch (InterruptedException e) {}
						}
						if (!isRunning) {
							break;
						}
					}
					// Read again because the code may have changed during the wait, for example
					// through a configuration query on another thread.
					if (ZOSCCWSocketConnectionMonitor.this.checkConnectionCode() == 0){
						SocketCommunicationHandler handler = ZOSCCWSocketConnectionMonitor.this.getSocketCommunicationHandler();
						if (handler != null) {
							ESSAPIClient client = handler.getApiClient();
							if (client != null) {
								String codeLevel = client.pingEss();
								// A null reply or one starting with "ErrorCode=" counts as a
								// failed ping, but a disconnect is reported only if the
								// configuration query then also fails.
								if (codeLevel == null || codeLevel.startsWith("ErrorCode=")) {  //$NON-NLS-1$
									Logger.warn(this,METHOD_NAME,
										new StringBuffer("[").append(getServerTraceString(ZOSUtility.getLocalHostname(), 
																					 	ZOSAPIClient.ZOS_CLIENT_SERVER_PORT_IDENTIFIER, 
																					 	ZOSCCWSocketConnectionMonitor.this.essName)).append( //$NON-NLS-1$
																	"] Error occured pinging the connection status").toString()); //$NON-NLS-1$
									ConfigQueryResult res = ZOSCCWSocketConnectionMonitor.this.getSocketCommunicationHandler().getApiClient().getEssConfiguration();
									if (res.getReturnCode() != 0) {
										Logger.warn(this, METHOD_NAME, "Disconnected from box:" + ZOSCCWSocketConnectionMonitor.this.essName); //$NON-NLS-1$
						    			ZOSCCWSocketConnectionMonitor.this.getSocketCommunicationHandler().sendConnectionEvent(false);
									}
								}
							}
						}
					}
				} else {
					synchronized(this){
						if (isRunning) {
							try {
								wait(WAIT_TIME_DISCONNECTED);
							} catch (InterruptedException e) {}
						}
						if (!isRunning) {
							break;
						}
					}
					// The inverse test of the connected branch: a reconnection is reported only if
					// the monitor still holds a non-zero code after the wait.
					if (ZOSCCWSocketConnectionMonitor.this.checkConnectionCode() != 0){
						SocketCommunicationHandler handler = ZOSCCWSocketConnectionMonitor.this.getSocketCommunicationHandler();
						if (handler != null) {
							ESSAPIClient client = handler.getApiClient();
							if (client != null) {
								String codeLevel = client.pingEss();
								// Here success is the opposite test: a non-null reply that does
								// not start with "ErrorCode=".
								if (codeLevel != null && !codeLevel.startsWith("ErrorCode=")) {  //$NON-NLS-1$
									Logger.info(this,METHOD_NAME,
										new StringBuffer("Reconnected to box").append(getServerTraceString(ZOSUtility.getLocalHostname(), 
																						 	   	   ZOSAPIClient.ZOS_CLIENT_SERVER_PORT_IDENTIFIER, 
																						 	   	   ZOSCCWSocketConnectionMonitor.this.essName)).toString()); //$NON-NLS-1$
									// The reconnection event is sent before the configuration
									// query, so it goes out even when the LSS list below cannot be
									// built.
									ZOSCCWSocketConnectionMonitor.this.getSocketCommunicationHandler().sendConnectionEvent(true);
									ConfigQueryResult res = client.getEssConfiguration();
									if (res != null && res.getReturnCode() == 0) {
										Collection<LSSConfig> lssConfigs = res.getEssConfig().getAllLssConfigs();
										// LSS numbers are copied in the collection's iteration
										// order, then packed into bytes as the data of event 110.
										int[] lsses = new int[lssConfigs.size()];
										int i=0;
										for (LSSConfig lssConfig : lssConfigs) {
											lsses[i++] = lssConfig.getLssNumber();
										}
										EventConnection event = new EventConnection(110, 
																 ByteArrayConverter.buildByteArrayFromIntArray(lsses));
										client.getEventHandler().eventOccured(event);
									}
								}	
							}
						}
					}
				}
			}
			Logger.exit(this, METHOD_NAME, ""); //$NON-NLS-1$
		}
		/**
		 * Clearing the flag and calling notifyAll under the lock wakes a thread in wait();
		 * interrupt also cuts short anything blocking outside the lock.
		 */
		protected synchronized void stopThread() {
			isRunning = false;
			notifyAll();
			interrupt();
		}
	}
	
	/** Reference to the pinging thread */
	private ConnectionPinger pinger = null;
	
	/** ESS name for the connected cluster */
	private final String essName;
	
	/**
	 * Constructor
	 * 
	 * Use this function for z/OS clients only
	 * 
	 * @param essName
	 * @param useSSL
	 * @param useAuthentication
	 * @param communicationHandler
	 * @param eventHandler
	 * @param testConnectionMode
	 * @param isSequenceNumberNeeded
	 * @param uniqueName
	 * @param essniQueueSize
	 * @param zosId
	 * @throws ClientCreationException
	 */
	ZOSCCWSocketConnectionMonitor(String essName,
							boolean useSSL,
							boolean useAuthentication,
							SocketCommunicationHandler communicationHandler,
							EventHandler eventHandler,
							boolean testConnectionMode,
							boolean isSequenceNumberNeeded,
							String uniqueName,
							int essniQueueSize,
							ZOSID zosId) throws ClientCreationException {
		super(ZOSAPIClient.zosGUID, ZOSAPIClient.ZOS_CLIENT_SERVER_PORT_IDENTIFIER, "", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			  useSSL, 
			  useAuthentication,
			  communicationHandler, 
			  eventHandler,
			  testConnectionMode,
			  isSequenceNumberNeeded,
			  essniQueueSize);
		this.essName = essName;
		final String METHOD_NAME = "ZOSSocketConnectionMonitor<init>"; //$NON-NLS-1$
		// When z/OS is not connected, the connected flag is cleared before closeConnection(16). A
		// lost event then goes out only if the monitor is uninitialized with a different code, or
		// its code was 1; otherwise pending commands are completed as lost.
		if (!ZOSUtility.isConnectedTozOS(zosId)) {
			Logger.error(this, METHOD_NAME, "Operating System is not connected to z/OS.  Disconnecting cluster: "
											+ getServerTraceString(ZOSUtility.getLocalHostname(), 
																   ZOSAPIClient.ZOS_CLIENT_SERVER_PORT_IDENTIFIER, 
																   essName)
											+ ",zosid =" + zosId);
			setConnectedToServer(false);
			closeConnection(16);
		} else {
			setConnectionCode(0);
			setConnectedToServer(true);
			// Test mode neither announces the connection nor starts the pinger, so no background
			// thread is left behind.
			if (!testConnectionMode) {
				communicationHandler.sendConnectionEvent(true);
			}
		}
		if (!testConnectionMode) {
			initializePinger();
		}
	}
	
	/** 
	 * Start the pinger thread
	 */
	protected void initializePinger() {
		pinger = new ConnectionPinger();
		pinger.start();
	}

	/**
	 * @see SocketConnectionMonitor#setupFccwConnection(String, int, int)
	 */
	protected FccwConnection setupFccwConnection(String serverHostname, int serverPort, int queueSize) throws IOException, ServerAuthenticationException, ServerUnsupportedException {
		return null;
	}
	
	/**
	 * @see SocketConnectionMonitor#createConnectionTimer()
	 */
	protected ConnectionTimer createConnectionTimer() {
		return null;
	}
	
	/**
	 * @see SocketConnectionMonitor#createConnectionMonitor(SocketConnectionMonitor)
	 */
	protected ConnectionMonitor createConnectionMonitor(SocketConnectionMonitor monitor) {
		return null;
	}
	
	/**
	 * Returns the last five characters of the ESS name, so "XY1234567" gives "34567"; names of
	 * five characters or fewer, and null, come back unchanged.
	 */
	public String getSequenceNumber() {
    	if (essName != null && essName.length() > 5)
    		return essName.substring(essName.length() - 5);    // last 5 digits
    	return essName;
    }

    public void stopConnectionMonitor(){
  		super.stopConnectionMonitor();
  		// The null check and the reset make a second call harmless.
  		if (pinger != null) {
  			pinger.stopThread();
  		}
  		pinger = null;
    }
    
    public void closeConnection(int CONNECTION_CODE) { 
		if (getConnectionTimer() != null){
			getConnectionTimer().resetTimerNoWait();
		}
		synchronized (this) {
			Logger.info(
						this,
					  "closeConnection()", //$NON-NLS-1$
					  new StringBuffer("[") //$NON-NLS-1$
					  				.append(getServerString())
					  				.append("] Closing the connection to the server: code=") //$NON-NLS-1$
					  				.append(CONNECTION_CODE)
					  				.append(", connected=") //$NON-NLS-1$
					  				.append(isConnectedToServer())
					  				.toString());
			// Captured before the flag is cleared, so the later log can tell whether the server
			// was ever fully connected.
			boolean wasConnectedToServer = (isConnectedToServer());
			boolean sendConnectionLostEvent = true;
			if (isConnectedToServer() == false) {
				sendConnectionLostEvent = false;
			}
			// The two override rules: an uninitialized monitor whose code is changing, or one
			// whose previous code was 1, always sends the lost event, even if it was not marked
			// connected.
			if (isInitialized() == false && getConnectionCode() != CONNECTION_CODE) {
				sendConnectionLostEvent = true;
			}
			setConnectedToServer(false);
			if (getConnectionCode() == 1) {
				setConnectionCode(CONNECTION_CODE);
				sendConnectionLostEvent = true;
			}
			setConnectionCode(CONNECTION_CODE);
			// The lost time is recorded only once, when it is still negative, so repeated closes
			// keep the time of the first loss.
			if (getLostConnectionToServer() < 0) {
				setLostConnectionToServer(System.currentTimeMillis());
			}
			if (wasConnectedToServer == false) {
				Logger.info(
							this,
							"closeConnection()",
							new StringBuffer("[") //$NON-NLS-1$
											.append(getServerString())
											.append("] Not fully connected to the server; will just close the socket: code=") //$NON-NLS-1$
											.append(CONNECTION_CODE)
											.toString());
			}
			Logger.info(this,
						"closeConnection()", //$NON-NLS-1$
						new StringBuffer("[") //$NON-NLS-1$
										.append(getServerString())
										.append("] Shutting down the socket: code=") //$NON-NLS-1$
										.append(CONNECTION_CODE)
										.toString());
			 
			// A planned disconnect suppresses the event and completes outstanding commands
			// instead; the planned flag is then reset, so it covers only this one close.
			if (sendConnectionLostEvent && getCommunicationHandler().isPlannedDisconnect() == false) {
				getCommunicationHandler().sendConnectionEvent(false);
			}
			else {
				getCommunicationHandler().completeCommandsAsConnectionLost();
			}
			getCommunicationHandler().setPlannedDisconnect(false);
			// Wakes any threads waiting on the connection established refresh object so they see
			// the new state.
			getConnectionEstablishedRefresh().callNotifyAll();
						
			Logger.warn(this, 
						"closeConnection()", //$NON-NLS-1$
						new StringBuffer("[") //$NON-NLS-1$
										.append(getServerString())
										.append("] Connection has been closed: code=") //$NON-NLS-1$
										.append(CONNECTION_CODE)
										.append(", clt=") //$NON-NLS-1$
										.append(getLostConnectionToServer())
										.toString()
								);
		}
    }
}
