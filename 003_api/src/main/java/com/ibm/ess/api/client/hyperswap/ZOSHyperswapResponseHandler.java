/*
 * Polls one z/OS connection in a loop for hyperswap result buffers, checks each buffer's 20-byte
 * header and queues the payload as a response packet. A helper thread takes one packet about every
 * second and routes it by response code to the manager and handler. Ping, enablement and suspend
 * work goes to a separate PingProcessor thread so that slow manager calls do not hold up the
 * helper. The constructor starts both worker threads, but the caller must still start this thread
 * itself, and stopThread only clears the running flags. Return codes from 900 to 1000 that are not
 * handled more specifically disable HSIB through setHSIBEnabled and end the polling loop.
 */
package com.ibm.ess.api.client.hyperswap;

import com.ibm.ess.api.client.zos.IZOSCCWPipeWrapper;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This thread will issue a synchronous call to the hyperswap plex.  Each
 * Hyperswap response packet (HSRP) read from the returned buffer is posted
 * into a <code>List</code> and processed by a helper thread.
 */
class ZOSHyperswapResponseHandler extends Thread implements HSIBConstants {
	/**
	 * Command code passed to sendzOSCommand to ask for the next result buffer.
	 */
	private static final int ZOS_GET_HSIB_RESULTS = 199;
	
	/**
	 * Static, so it is shared by every instance and can change between passes. After a packet it
	 * becomes the payload length plus 100: a 300-byte payload makes the next buffer 400 bytes.
	 */
	private static int HSRP_MAX_BUFFER_SIZE = 1024;
	/**
	 * Header layout as parsed in run: 4 bytes return code, 4 bytes "HSRB" eyecatcher, 4 bytes
	 * payload length, then 8 bytes that are skipped.
	 */
	private static final int HSRB_HEADER_SIZE = 20;  //Useful Constant
	//The isRunning variable is volatile so that the helper threads see the stop request
	private volatile boolean isRunning;
	
	private ZOSHyperswapHandler handler;
	private IZOSHyperswapManager manager;
	
	/**
	 * Filled by run and drained by the helper thread; every access synchronizes on the list
	 * itself.
	 */
	private List<ZOSHyperswapResponsePacket> hsrpQueue;
	/**
	 * Holds at most one delayed packet, because each delay clears the list before adding. A newer
	 * delayed packet replaces an older one.
	 */
	protected List<ZOSHyperswapResponsePacket> hsrpQueueWaiting;
	private ZOSHyperswapResponseHelper helper;
	private PingProcessor pingProcessor;
	/**
	 * Used on every loop pass to look up the connection again, so a reconnect is picked up without
	 * rebuilding this object.
	 */
	private final ZOSID zosid;
	
	/**
	 * Starts the helper and ping threads at once; the caller must still call start() on this
	 * object to begin polling.
	 */
	public ZOSHyperswapResponseHandler(ZOSHyperswapHandler handler, IZOSHyperswapManager manager, ZOSID zosid){
		this.zosid = zosid;
		this.handler = handler;
		this.manager = manager;
		this.isRunning = true;
		this.hsrpQueue = new LinkedList<ZOSHyperswapResponsePacket>();
		this.hsrpQueueWaiting = new LinkedList<ZOSHyperswapResponsePacket>();
		this.helper = new ZOSHyperswapResponseHelper();
		this.helper.start();
		pingProcessor = new PingProcessor();
		pingProcessor.start();
	}
	
	/**
	 * Polling loop. It waits for a connected monitor and a pipe wrapper, sends the request, then
	 * reads the header and acts on the return value. The buffer is re-created on each pass because
	 * its size can change between passes.
	 */
	@Override
	public void run() {
		Logger.entry(this, "run()", "ZOSHyperswapResponseHandler has been started");
		// Counts return code 945 replies; after the sixth one the new buffer size is doubled and
		// the count starts again.
		int tooSmallCount = 0;
		
		//Initial delay before the first request
		try {
			sleep(1000);
		} catch (InterruptedException e) {
			//Do nothing
		}
		
		while(isRunning){
			Logger.info(this, "run()", "is running: " + zosid);
			byte[] buf = new byte[HSRP_MAX_BUFFER_SIZE];
			
			try{
				// A missing or disconnected monitor resets the handler's HSIB-enabled flag and
				// waits 10 seconds before looking it up again. An interrupt ends the loop and
				// keeps the interrupt status.
				IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID(zosid);
				if(monitor != null){
					if(!monitor.isConnected()){
						try{
							this.handler.resetHasHsibEnabledBeenSet();
							Thread.sleep(10000);
							continue;
						} catch(InterruptedException ioe){
							Thread.currentThread().interrupt();
							break;
						}
					}
						
				} else {
					try{
						this.handler.resetHasHsibEnabledBeenSet();
						Thread.sleep(10000);
						continue;
					} catch (InterruptedException ioe){
						Thread.currentThread().interrupt();
						break;
					}
				}
				// Looks the monitor up a second time; a null wrapper also means a 10-second wait.
				IZOSCCWPipeWrapper zosCCWPipeWrapper = getCCWPipeWrapper();
				if(zosCCWPipeWrapper == null){
					Logger.info(this, "run()", "CCWPipeWrapper is null");
					try{
						Thread.sleep(10000);
						continue;
					} catch (InterruptedException ioe){
						Thread.currentThread().interrupt();
						break;
					}
				}
				else{				
					// Blocks until the z/OS side answers; buf is filled in place and the int is
					// the return value checked below.
					int retValue = zosCCWPipeWrapper.sendzOSCommand(ZOS_GET_HSIB_RESULTS, buf.length, 0, buf);
					// If stopThread was called during the blocking call, the reply is dropped and
					// the loop condition ends the thread.
					if(this.isRunning){
						// Logged as an abend; the retry waits only 100 ms.
						if(retValue == 999){
							Logger.error(this, "run()", "Abend occurred on PLX side");
							try{
								Thread.sleep(100);
								continue;
							} catch(InterruptedException ioe){
								Thread.currentThread().interrupt();
								break;
							}
						} else if (retValue == 906){
							Logger.error(this, "run()", "Error occurred:" + retValue);
							this.setHSIBEnabled(false);
							break;
						} else {
							int hsrpLength = 0;
							// Checks the size of the allocated buffer, not how many bytes were
							// returned.
							if(buf.length >= HSRB_HEADER_SIZE){
								//Build the header from the returned value
								int arrayOffset = 0;
								byte[] retCodeBytes = new byte[4];
								System.arraycopy(buf, 0, retCodeBytes, 0, retCodeBytes.length);
								arrayOffset += retCodeBytes.length;
								
								byte[] HSRBbytes = new byte[4]; 
								System.arraycopy(buf, arrayOffset, HSRBbytes, 0, HSRBbytes.length);
								// Decodes the eyecatcher with the EBCDIC code page Cp1047. Any
								// other value is logged and retried after one second.
								String HSRB = new String(HSRBbytes,"Cp1047");
								if(!HSRB.equals("HSRB")){
									Logger.error(this, "run()", "Invalid HSRB format: " + HSRB + ", retValue:" + retValue);
									try{
										Thread.sleep(1000);
										continue;
									} catch(InterruptedException ioe){
										Thread.currentThread().interrupt();
										break;
									}
								} else {
									arrayOffset += HSRBbytes.length;
									byte[] hsrpLengthBytes = new byte[4];
									System.arraycopy(buf, arrayOffset, hsrpLengthBytes, 0, 4);
									hsrpLength = ByteArrayConverter.buildIntegerFromByteArray(hsrpLengthBytes);
									arrayOffset += hsrpLengthBytes.length;
									
									//Skip the rest of the header, since we don't care about it
									arrayOffset += (HSRB_HEADER_SIZE - retCodeBytes.length - HSRBbytes.length - hsrpLengthBytes.length);
									
									// The copy is limited to what the buffer holds after the
									// header. With a 1024-byte buffer and a reported length of
									// 2000, 1004 bytes are copied. A negative length makes the
									// array allocation throw NegativeArraySizeException, which the
									// general catch logs along with a hex dump.
									byte[] hsrpBuf = new byte[Math.min(hsrpLength, buf.length - arrayOffset)];
									System.arraycopy(buf, arrayOffset, hsrpBuf, 0, hsrpBuf.length);
									// Only return value 0 creates and queues a packet; the other
									// values are logged or end the loop.
									if(retValue == 0) {
										ZOSHyperswapResponsePacket hsrp = new ZOSHyperswapResponsePacket(hsrpBuf);
										hsrp.setZOSID(zosid);
										synchronized(hsrpQueue){
											this.hsrpQueue.add(hsrp);
										}
										HSRP_MAX_BUFFER_SIZE = hsrpBuf.length + 100;
									} else if (retValue == 906){
										Logger.error(this, "run()", "Error occurred:" + retValue);
										this.setHSIBEnabled(false);
										break;
									} else if (retValue == 940){
										Logger.error(this, "run()", "Error occurred:" + retValue + ", Hyperswap load config failed");
									} else if (retValue == 941){
										Logger.error(this, "run()", "Error occurred:" + retValue + ", Hyperswap swap failed");
									} else if (retValue == 942){
										Logger.error(this, "run()", "Error occurred:" + retValue + ", Hyperswap purge failed");
									} else if (retValue == 943){
										Logger.error(this, "run()", "Error occurred:" + retValue + ", Hyperswap terminate failed");
									} else if (retValue == 944){
										Logger.error(this, "run()", "Error occurred:" + retValue + ", Hyperswap start failed");
									} else if (retValue == 945){
										tooSmallCount++;
										// Buffer too small: the next buffer is the header plus the
										// reported length plus 100. For a length of 1500 that is
										// 1620, or 3240 when the count passes five.
										HSRP_MAX_BUFFER_SIZE = HSRB_HEADER_SIZE + hsrpLength + 100;
										if(tooSmallCount > 5){
											HSRP_MAX_BUFFER_SIZE = HSRP_MAX_BUFFER_SIZE * 2;
											tooSmallCount = 0;
										}
										Logger.info(this, "run()", "Warning occurred:" + retValue + ", Buffer too small -" +
												" increasing default size to " + HSRP_MAX_BUFFER_SIZE);
									} else if (retValue == 946){
										Logger.error(this, "run()", "Error occurred:" + retValue + ", No HSRB but posted");
									} else if (retValue >= 900 && retValue <= 1000){
										Logger.error(this, "run()", "Error occurred:" + retValue);
										this.setHSIBEnabled(false);
										break;
									} else {
										//Do nothing
									}
								}
							} else { //header is too short
								Logger.error(this, "run()", "HSRB is too short, retValue:" + retValue);
								try{
									Thread.sleep(100);
									continue;
								} catch(InterruptedException ioe){
									Thread.currentThread().interrupt();
									break;
								}
							}					
						}
					}
				}
			} catch (UnsupportedEncodingException e1){
				// Thrown if the platform lacks Cp1047. Polling then stops for good.
				Logger.exception(this, "run()", e1);
				this.setHSIBEnabled(false);
				break;
			} catch (IllegalArgumentException e2){
				Logger.exception(this, "run()", e2);
				ByteArrayConverter.traceHexArray(this, buf.length, buf);
			} catch (Exception e){
				Logger.exception(this, "run()", e);
				ByteArrayConverter.traceHexArray(this, buf.length, buf);
			}
		}
		Logger.exit(this, "run()", "ZOSHyperswapResponseHandler has been shutdown");
	}
	
	/**
	 * Enables and disables hswap
	 * @param enabled whether HSIB is to be enabled
	 */
	private void setHSIBEnabled(boolean enabled){
		if(this.manager != null && this.isRunning){
			boolean wasEnabled = this.handler.getAndSetHsibEnabled(enabled);
			if(wasEnabled != enabled){
				if(enabled){
					this.manager.iosReconnect(zosid);
				} else {
					this.manager.iosDisconnect(this.zosid);
				}
				if(enabled){
					this.manager.wakeUpPinger();
				}
			}  
		}
	}
	
	/**
	 * Runs on the helper thread. It updates supported functions and marks HSIB enabled, then
	 * refreshes a waiting packet's flags. It may then delay the packet. If not, it determines
	 * enablement, lets the handler complete a pending command and, if nothing was completed,
	 * dispatches on the response code.
	 */
	protected void processHSRP(ZOSHyperswapResponsePacket hsrp){
		Logger.info(this, "processHSRP", hsrp.toString());
		this.manager.updateSupportedFunctions(hsrp, handler);
		setHSIBEnabled(true);
		//We have a queue that holds messages that are coming in while commands are awaiting completion;
		//keep the session status flags of a waiting packet for the same session current
		synchronized (this.hsrpQueueWaiting) {
			if (!this.hsrpQueueWaiting.isEmpty()) {
				ZOSHyperswapResponsePacket packet = this.hsrpQueueWaiting.get(0);
				if(isNameNonNullAndEqualAndIsNotRequestLoad(packet, hsrp)) {
					packet.setSessionStatusFlags(hsrp.getSessionStatusFlags());
				}
			}
		}
		
		//Status responses and responses completing a command are never delayed
		if(!(hsrp.getResponseCode() == 1 ||
				hsrp.getResponseCode() == 3 ||
				hsrp.getResponseCode() == 4 ||
				hsrp.getResponseCode() == 21 || 
				hsrp.getResponseCode() == 20 ||
				hsrp.getResponseCode() == 35)
				&& !this.handler.wouldCompleteCommand(hsrp)) {
			if(this.handler.isLoading() &&  hsrp.getResponseCode() != 1){
				Logger.info(this, "processHSRP", "Delaying hsrp since we are in the process of a load");
				synchronized(this.hsrpQueueWaiting) {
					this.hsrpQueueWaiting.clear();
					this.hsrpQueueWaiting.add(hsrp);
				}
				return;
			} else if(this.handler.isSwapping() && hsrp.getResponseCode() != 3){
				Logger.info(this, "processHSRP", "Delaying hsrp since we are in the process of a swap");
				synchronized(this.hsrpQueueWaiting) {
					this.hsrpQueueWaiting.clear();
					this.hsrpQueueWaiting.add(hsrp);
				}
				return;
			} else if (this.handler.isPurging() && hsrp.getResponseCode() != 4){
				Logger.info(this, "processHSRP", "Delaying hsrp since we are in the process of a purge");
				synchronized(this.hsrpQueueWaiting){
					this.hsrpQueueWaiting.clear();
					this.hsrpQueueWaiting.add(hsrp);
				}
				return;
			}
		}
  
		// Enablement is checked only for packets with PLX return code 0 that do not complete a
		// command, excluding codes 33, 34 and 44.
		if((!this.handler.wouldCompleteCommand(hsrp) && hsrp.getPlxRC() == 0) && hsrp.getResponseCode() != 34 &&
				hsrp.getResponseCode() != 33 &&
				hsrp.getResponseCode() != 44) {
			this.manager.determineHSIBEnablement(hsrp, handler);
		}
		// A true result means the packet was used to finish a pending command, so the event
		// handlers below are skipped.
		if(handler.completeCommand(hsrp)){
			//the command was completed and extended logic below is to be skipped
			return;
		}
		// Packets that end up here with a response code that has no case are ignored.
		switch(hsrp.getResponseCode()){
			case 1: {
				handleLoadStatusEvent(hsrp);
				break;
			}
	      
			case 3: {
				handleSwapEvent(hsrp);
		          
				break;
			}
	      
			case 4: {
				handlePurgeEvent(hsrp);
				break;
			}
		        	  
			case 44: {
				Logger.info(this, "processHSRP", "Reponse Code Link Status");
				handleLinkStatusEvent(hsrp);
				break;
			}
	      
			case 20: {
				this.handleEnablementEvent(hsrp, false);
				break;
			}
	      
			case 21: {
				this.handleEnablementEvent(hsrp, true);
				break;
			}
	      
			case 33: {
				Logger.info(this, "processHSRP", "Response Code Ping");
				handlePingResponse(hsrp);
				break;
			}
			case 35: {
				Logger.info(this, "processHSRP", "Reponse Code Suspend");
				this.handleSuspendEvent(hsrp);
				break;
			}
			case 23: {
				invokeLoad(hsrp);
				break;
			}
			default:
				break;
		}
	}
	
   
	/**
	 * Passes link status changes straight to the manager on the helper thread.
	 */
	public void handleLinkStatusEvent(ZOSHyperswapResponsePacket hsrp) {
		final String METHOD = "handleLinkStatusEvent"; 
		manager.processLinkChangedEvent(hsrp);
	}
    
	
	/**
	 * True only when the waiting packet has a non-null short name equal to the incoming one and
	 * the incoming code is neither 23 nor 44.
	 */
	private boolean isNameNonNullAndEqualAndIsNotRequestLoad(ZOSHyperswapResponsePacket packet,
			ZOSHyperswapResponsePacket hsrp) {
		return packet.getSessionShortName() != null && packet.getSessionShortName().equals(hsrp.getSessionShortName()) &&
				hsrp.getResponseCode() != 23 && hsrp.getResponseCode() != 44 ;
	}

	/**
	 * Marks HSIB enabled, resolves the session and sequence names, and hands the ping to the
	 * PingProcessor. The sequence lookup runs before the null check on the session name.
	 */
	private void handlePingResponse(ZOSHyperswapResponsePacket hsrp) {
		Logger.info(this, "handlePingResponse", "Response Code Ping");
		setHSIBEnabled(true);
		
		String sessionName = this.manager.getSessionNameFromShortSessionName(
				hsrp.getSessionShortName(), hsrp.getZOSID());
		String sequenceName = this.manager.getSequenceNameFromShortSessionName(sessionName, hsrp.getSessionShortName(), hsrp.getZOSID());
		
		if(sessionName == null){
			Logger.error(this, "handlePingResponse", "Session " + hsrp.getSessionShortName() + "not found: " +
					" unable to convert from session short name to session name.");
			return;
		}
		PingWork pingWork = new PingWork(sessionName, hsrp, sequenceName);
		pingProcessor.addWork(pingWork);
	}
	
	/**
	 * A single worker thread for ping, enable and suspend work. The list is a synchronizedList,
	 * but iteration and the check-then-remove steps also lock it explicitly.
	 */
	private class PingProcessor extends Thread {
		private volatile boolean isRunning;
		private List<Work> queue;
		
		public PingProcessor(){
			this.isRunning = true;
			this.queue = Collections.synchronizedList(new LinkedList<Work>());
		}
		
		/**
		 * Any pending work of the same type is dropped before adding, so at most one PING, one
		 * SUSPEND and one ENABLE per session are ever pending. A newer PING or SUSPEND replaces an
		 * older one even when it is for a different session.
		 */
		protected void addWork(Work work){
			synchronized(this.queue){
				Iterator<Work> itr = queue.iterator();
				while(itr.hasNext()){
					Work item = itr.next();
					// Same type (ignoring case) means the older item is removed, except that
					// ENABLE items for different sessions both stay.
					if(work.getType().equalsIgnoreCase(item.getType())
							&& !(work instanceof EnableWork && item instanceof EnableWork
								&& !((EnableWork) work).getSessionName().equals(((EnableWork) item).getSessionName()))){
						itr.remove();
					}
				}
				this.queue.add(work);
				// Wakes run if it is in its timed wait.
				queue.notifyAll();
			}
		}
		
		@Override
		public void run(){
			while(this.isRunning){
				try{
					Work work = null;
					// The unlocked isEmpty is only a hint; the removal is checked again inside the
					// lock.
					while(!queue.isEmpty()){
						synchronized(this.queue){
							if(!queue.isEmpty()){
								work = queue.remove(0);
							}
						}
						//Don't process the work under the sync block since it could be expensive
						if(work != null && work instanceof PingWork){
							PingWork pingWork = (PingWork) work;
							manager.processPingEvent(pingWork.getSessionName(), pingWork.getHsrp(), handler, pingWork.getSequenceName());
						} else if(work != null && work instanceof EnableWork) {
							EnableWork enableWork = (EnableWork) work;
							manager.processEnablementEvent(enableWork.getSessionName(), enableWork.getEnabled(), enableWork.getSequenceName());
						}	else if (work != null && work instanceof SuspendWork){
							SuspendWork suspendWork = (SuspendWork) work;
							((IZOSEventManager)manager).processSuspendEvent(suspendWork.getSessionName(), suspendWork.getHsrp(),
									suspendWork.getSequenceName());
						}
						// Cleared so that a pass which removes nothing cannot process the previous
						// item again.
						work = null;
					}
					
					synchronized(this.queue){
						if(this.isRunning){
							try{
								if (queue.isEmpty()) {
									this.queue.wait(10000);
								}
							} catch (InterruptedException ie){
								Thread.currentThread().interrupt();
								return;
							}
						}
					}
				} catch (Exception e) {
					// Exceptions are logged and the loop keeps running.
					Logger.exception(this, "run", e);
				}
			}
		}
		
		/**
		 * Sets the flag under the lock and notifies, so a thread in wait() wakes and sees the
		 * stop.
		 */
		public void stopThread(){
			synchronized(this.queue){
				this.isRunning = false;
				this.queue.notifyAll();
			}
		}
	}
	
	/**
	 * The type string is what addWork compares, ignoring case, to drop older pending work.
	 */
	private abstract class Work {
		protected String type;
		
		protected Work(String type){
			this.type = type;
		}
		
		protected String getType(){
			return this.type;
		}
	}
	
	/**
	 * Keeps the whole packet because processPingEvent needs it along with the names.
	 */
	private class PingWork extends Work{
		private String sessionName;
		private String sequenceName;
		private ZOSHyperswapResponsePacket hsrp;
		
		protected ZOSHyperswapResponsePacket getHsrp() {
			return hsrp;
		}

		protected String getSessionName(){
			return this.sessionName;
		}
		
		protected String getSequenceName() {
			return this.sequenceName;
		}
		
		private PingWork(String sessionName, ZOSHyperswapResponsePacket hsrp, String sequenceName){
			super("PING");
			this.sessionName = sessionName;
			this.sequenceName = sequenceName;
			this.hsrp = hsrp;
		}
	}
	
	/**
	 * enabled is true for response code 21 and false for 20.
	 */
	private class EnableWork extends Work {
		private String sessionName;
		private boolean enabled;
		private String sequenceName;
		
		
		private EnableWork(String sessionName, boolean enabled, String sequenceName) {
			super("ENABLE");
			this.sessionName = sessionName;
			this.enabled = enabled;
			this.sequenceName = sequenceName;
		}
		
		protected String getSessionName(){
			return this.sessionName;
		}
		
		protected String getSequenceName() {
			return this.sequenceName;
		}
		
		protected boolean getEnabled(){
			return this.enabled;
		}
	}
	
	/**
	 * Queued only by handleSuspendEvent, and only for return code 0.
	 */
	private class SuspendWork extends Work {
		private String sessionName;
		private String sequenceName;
		private ZOSHyperswapResponsePacket hsrp;

		private SuspendWork(String sessionName, ZOSHyperswapResponsePacket hsrp, String sequenceName) {
			super ("SUSPEND");
			this.sessionName = sessionName;
			this.sequenceName = sequenceName;
			this.hsrp = hsrp;
		}
		
		protected String getSequenceName() {
			return this.sequenceName;
		}
		
		protected String getSessionName() {
			return this.sessionName;
		}
		
		protected ZOSHyperswapResponsePacket getHsrp() {
			return this.hsrp;
		}
	}


	/**
	 * Reports the handler's timed-out pairs as a successful config only when the return code is 0,
	 * or 4 with reason 0 or 4. When the handler returns null pairs, it only logs.
	 */
	private void handleLoadStatusEvent(ZOSHyperswapResponsePacket hsrp){
		Logger.info(this, "handleLoadStatusEvent", "Handling load status for a timed out load");
		String sessionName = this.manager.getSessionNameFromShortSessionName(hsrp.getSessionShortName(), hsrp.getZOSID());
		String sequenceName = this.manager.getSequenceNameFromShortSessionName(sessionName, hsrp.getSessionShortName(), hsrp.getZOSID());
		
		if(sessionName == null){
			Logger.error(this, "handleLoadStatusEvent", "Session " + hsrp.getSessionShortName() + "not found: " +
					" unable to convert from session short name to session name.");
			return;
		}
		if(hsrp.getReturnCode() == 0 || (hsrp.getReturnCode() == 4 && hsrp.getReasonCode() == 0) || (hsrp.getReturnCode() == 4 && hsrp.getReasonCode() == 4)) {
			List<?> timedOutPairs = this.handler.getTimedOutPairs(); ;
			if(timedOutPairs == null){
				Logger.info(this, "handleLoadStatusEvent", "No timed out load configs exit");
			} else {
				Logger.info(this, "handleLoadStatusEvent", "calling configSucessfulEvent");
				this.manager.configSucessfulEvent(sessionName, timedOutPairs, hsrp, sequenceName);
				Logger.info(this, "handleLoadStatusEvent", "done calling configSucessfulEvent");
			}		
		} 
		Logger.info(this, "handleLoadStatusEvent", "Finished handling load status for a timed out load");
	}
	
	/**
	 * Swap events run synchronously on the helper thread, and only for return code 0.
	 */
	private void handleSwapEvent(ZOSHyperswapResponsePacket hsrp) {
		String sessionName = this.manager.getSessionNameFromShortSessionName(
				hsrp.getSessionShortName(), hsrp.getZOSID());
		String sequenceName = this.manager.getSequenceNameFromShortSessionName(sessionName, hsrp.getSessionShortName(), hsrp.getZOSID());
		if(sessionName == null){
			Logger.error(this, "handleSwapEvent", "Session " + hsrp.getSessionShortName() + "not found: " +
					" unable to convert from session short name to session name.");
			return;
		}
		if(hsrp.getReturnCode() == 0){
			this.manager.processSwapEvent(sessionName, sequenceName);
		}
	}
	
	/**
	 * Goes to the PingProcessor only when the return code is 0 and the manager is an
	 * IZOSEventManager; otherwise nothing is queued.
	 */
	private void handleSuspendEvent(ZOSHyperswapResponsePacket hsrp) {
		String sessionName = this.manager.getSessionNameFromShortSessionName(
				hsrp.getSessionShortName(), hsrp.getZOSID());
		String sequenceName = this.manager.getSequenceNameFromShortSessionName(sessionName, hsrp.getSessionShortName(), hsrp.getZOSID());
		if(sessionName == null){
			Logger.error(this, "handleSuspendEvent", "Session " + hsrp.getSessionShortName() + "not found: " +
					" unable to convert from session short name to session name.");
			return;
		}
		if(hsrp.getReturnCode() == 0) {
			if(manager instanceof IZOSEventManager) {
				SuspendWork suspendWork = new SuspendWork(sessionName,hsrp,sequenceName);
				pingProcessor.addWork(suspendWork);
			}
		}
	}
	
	/**
	 * Resolves the session name and logs when the short name is unknown.
	 */
	private void handlePurgeEvent(ZOSHyperswapResponsePacket hsrp){
		String sessionName = this.manager.getSessionNameFromShortSessionName(
				hsrp.getSessionShortName(), hsrp.getZOSID());
		if(sessionName == null){
			Logger.error(this, "handlePurgeEvent", "Session " + hsrp.getSessionShortName() + "not found: " +
					" unable to convert from session short name to session name.");
			return;
		}
		if(hsrp.getReturnCode() != 0){
		
		}
	}
	
	/**
	 * Looks up the sequence only after the session name is known, then queues an EnableWork, which
	 * replaces no work for other sessions.
	 */
	private void handleEnablementEvent(ZOSHyperswapResponsePacket hsrp, boolean enabled){
		String sessionName = this.manager.getSessionNameFromShortSessionName(
				hsrp.getSessionShortName(), hsrp.getZOSID());
		if(sessionName == null){
			Logger.error(this, "handleEnableEvent", "Session " + hsrp.getSessionShortName() + "not found: " +
					" unable to convert from session short name to session name.");
			return;
		}
		
		String sequenceName = this.manager.getSequenceNameFromShortSessionName(sessionName, hsrp.getSessionShortName(), hsrp.getZOSID());
		this.pingProcessor.addWork(new EnableWork(sessionName, enabled, sequenceName));
	}
	
	/**
	 * Marks HSIB enabled before the lookup, then starts one InvokeLoadHelper thread for each
	 * sequence of the session.
	 */
	private void invokeLoad(ZOSHyperswapResponsePacket hsrp){
		String sessionName = this.manager.getSessionNameFromShortSessionName(
				hsrp.getSessionShortName(), hsrp.getZOSID());
		
		setHSIBEnabled(true);
		
		if(sessionName == null){
			Logger.error(this, "invokeLoad", "Session with short name = \"" + 
				hsrp.getSessionShortName() + "\" was not found");
			return;
		}
		String sequences[] = this.manager.getSequencesForSessions(sessionName);
		
		for (String sequenceName : sequences) {
			InvokeLoadHelper helper = new InvokeLoadHelper(sessionName, sequenceName);
			helper.start();
		}
	}
	
	/**
	 * Runs on its own thread because sendSessionConfigurationSync blocks until it completes or
	 * times out.
	 */
	private class InvokeLoadHelper extends Thread{
		private String sessionName;
		private String sequenceName;
		
		private InvokeLoadHelper(String sessionName, String sequenceName){
			this.sessionName = sessionName;
			this.sequenceName = sequenceName;
		}
		
		@Override
		public void run(){
			HSIBCommandResult res = handler.sendSessionConfigurationSync(sessionName, 
					handler.getDefaultTimeout(), false, false, true, sequenceName);
			// A result of -100 leads to a purge of that sequence's configuration.
			if(res.getReturnCode() == -100){
				manager.sendPurgeConfiguration(sessionName, sequenceName);
			}
		}
	}
	
	/**
	 * Only clears flags and notifies the PingProcessor; nothing is interrupted. Polling ends after
	 * the current sendzOSCommand returns, and the helper ends after its current one-second sleep.
	 */
	public void stopThread(){
		Logger.info(this, "stopThread", "entry");
		this.isRunning =false;
		pingProcessor.isRunning = false;
		pingProcessor.stopThread();
		Logger.info(this, "stopThread", "exit");
	}
	
	/**
	 * Calls stopThread when the garbage collector finalizes this object.
	 */
	@Override
	public void finalize(){
		stopThread();
	}

	/**
	 * Takes at most one packet per pass, with a fixed one-second pause between passes.
	 */
	private class ZOSHyperswapResponseHelper extends Thread{

		ZOSHyperswapResponseHelper(){}


		@Override
		public void run(){
			Logger.entry(this, "run()", "ZOSHyperswapResponseHelper has started");
			while(isRunning){
				try{
					ZOSHyperswapResponsePacket hsrp = null;
					synchronized(hsrpQueue){
						if(!hsrpQueue.isEmpty()){
							hsrp = hsrpQueue.remove(0);
						}
					}
					//If nothing was removed from the queue, see if there is anything to remove in the queueWaiting
					if(hsrp == null && !handler.isLoading() && !handler.isSwapping() && !handler.isPurging()){
						synchronized(hsrpQueueWaiting) {
							if (!hsrpQueueWaiting.isEmpty()) {
								Logger.info(this, "run()", "processing an element from the waiting queue");
								hsrp = hsrpQueueWaiting.remove(0);
							}
						}
					}
					if(hsrp != null){
						processHSRP(hsrp);;
					}

					//Let some time go by for commands and such to get handled, now about 1 second.
					try{
						// The pause limits processing to about one packet per second and gives
						// pending commands time to complete.
						sleep(1000);
					} catch (InterruptedException e){
						//Do nothing
					}
				} catch (Exception e){
					Logger.exception(this, "run", e);
				}
			}

			Logger.exit(this, "run()", "ZOSHyperswapResponseHelper has been shutdown");
		}
	}

	
	
	/**
	 * Returns null when no monitor is registered for the ID; otherwise returns whatever the
	 * monitor holds, which may also be null.
	 */
	private IZOSCCWPipeWrapper getCCWPipeWrapper() {
		final String METHOD = "getCCWPipeWrapper";
		IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID(zosid);
		if (monitor == null) {
			Logger.warn(this, METHOD, "Monitor not found for ID:" + zosid);
			return null;
		}
		return monitor.getCCWPipeWrapper();
	}
	
}
