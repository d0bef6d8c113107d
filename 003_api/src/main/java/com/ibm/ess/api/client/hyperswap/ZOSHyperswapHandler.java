package com.ibm.ess.api.client.hyperswap;

import com.ibm.ess.api.client.zos.IZOSCCWPipeWrapper;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The ZOSHyperswapHandler class sends HSIB commands to zOS and matches
 * the responses with the requests that originated them.
 */

public class ZOSHyperswapHandler implements HSIBConstants{  
  
  public static final String TIMEOUT_PROPERTY = "com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler.ZOSHyperswapHandler.timeout";
  
  
  /** The 'size' of the header for the load test. */
  private static final int SDM_LOAD_TEST_HEADER_SIZE = 16;
  private static final int SESSION_REQUEST_TOKEN_START = 64;
  private static final int SSID_COUNT_INDEX = 36;
  private static final int SSID_ARRAY_HEADER_SIZE = 92;
  private static final int SSID_ARRAY_ELEMENT_SIZE = 84;
  private static final int SWAP_ARRAY_HEADER_SIZE = 48;
  private static final int SWAP_ARRAY_ELEMENT_SIZE = 92;
  private static final int SWAP_ARRAY_COUNT_INDEX = 36;
  private static final int SOURCE_NED_INDEX = 24;
  private static final int TARGET_NED_INDEX = 56;
  
  private List<?> timedOutPairs = null;
  private final Object timeOutPairsLock = new Object();  
  
  /** A lock used so multiple threads do not attempt to check if the hsib is enabled to often */
  private final Object enabledLock = new Object();
  
  /** Whether the HSIB is enabled */
  private final AtomicBoolean isHsibEnabled = new AtomicBoolean(false);
  
  /** Whether the HSIB enable flag has been set */
  private final AtomicBoolean hasHsibEnabledBeenSet = new AtomicBoolean(false);
  

  /** The IZOSHyperswapManager instance. */
  public IZOSHyperswapManager hyperswapManager; 
  
  /** The response handler. */
  private ZOSHyperswapResponseHandler responseHandler;
  
  /** A map of pending synchronous commands, keyed by request token.  This allows responses to be matched with the request that originated them. */
  private Map<Long, HSIBCommandResult> syncCommands = new Hashtable<>();
  
  /** Default timeout for requests to handle time outs. */
  private long defaultTimeout = 15 * 60 * 1000;
  /** Maximum value of the timeout. */
  private static final long MAX_TIMEOUT = 30 * 60 * 1000;
  
  /** Sets the loading flag for the Handler. */
  private volatile boolean isLoading = false;
  
  /** Sets the swapping flag for the Handler. */
  private volatile boolean isSwapping = false;
  
  /** Sets the purging flag for the Handler. */
  private volatile boolean isPurging = false;
  
  /** Flag as to whether the default timeout should be overridden.  This is set true when a default timeout was passed in on construction. */
  private boolean overrideDefaultTimeout = false; 
  
  /** The zOS system ID associated with this handler */
  private final ZOSID zosid;
  
  private AtomicBoolean swapStartedProcessing = new AtomicBoolean(false);
  
  /** Determines if the version of zOS supports hardended freeze */
  private volatile boolean supportsZOSHardenedFreeze = false;
  
  /** Determines if the has the set support flag has been set */
  private volatile boolean hasSetSupport = false;
  
  private volatile boolean supportsAvoidFullCopy = false;  
  
  
  /**
   * Constructor for ZOSHyperswapHandler. 
   * 
   * @param manager
   * @param zosid
   */
  public ZOSHyperswapHandler(IZOSHyperswapManager manager, ZOSID zosid) {
    this.zosid = zosid;
    hyperswapManager = manager;
    // The response handler thread starts during construction, so it can call back into this
    // handler right away. shutdown stops it.
    responseHandler = new ZOSHyperswapResponseHandler(this, manager, zosid);
    responseHandler.start();
  }
  
  /**
   * Constructor for ZOSHyperswapHandler.
   * 
   * @param manager
   * @param zosid
   * @param defaultTimeout The default timeout, in milliseconds.
   */
  public ZOSHyperswapHandler(IZOSHyperswapManager manager, ZOSID zosid, long defaultTimeout) {
    this.zosid = zosid;
    hyperswapManager = manager;
    this.defaultTimeout = defaultTimeout;
    // A timeout given here is never doubled by sendHISBCommandSync.
    overrideDefaultTimeout = true;
    responseHandler = new ZOSHyperswapResponseHandler(this, manager, zosid);
    responseHandler.start();
  }


  /**
   * Sends an FiconChannelPath query command to zOS HSIB SESSION.
   * 
   * @param essVolIDs The list of devices to query.
   * @param timeout The timeout for the command in milliseconds.
   * 
   * @return the result of the command. 
   */
  public HSIBCommandResult sendFiconChannelPathQuerySync(String[] essVolIDs, long timeout) {
    final String METHOD = "sendFiconChannelPathQuerySync";
    
    // Create the configuration and output buffer.
    byte policy = 0;
    ZOSHyperswapSessionConfiguration config = hyperswapManager.getDeviceConfiguration(essVolIDs, policy);
    
    // -92 is returned without sending anything when no configuration or buffer can be built.
    if (config == null) return new HSIBCommandResult(-92);
    byte[] buffer = config.getOutputBuffer();
    if (buffer == null) return new HSIBCommandResult(-92);
      
    // Send the command.
    HSIBCommandResult results = sendHISBCommandSync(190, buffer.length, buffer, timeout, false); 
    
    // Update the configuration.
    int returnCode = results.getReturnCode();
    // The buffer is stored back after the send, since the pipe may have written into it.
    config.setOutputBuffer(buffer);
    config.setReturnCode(returnCode);
    
    Logger.info(this, METHOD, "returnCode = " + returnCode);
            
    if(results.getResults() != null) {
      Logger.info(this, METHOD, "results.getResults().getReturnCode() = " + results.getResults().getReturnCode());
    }
    
    return results;
  }
  
  
  /**
   * Sends an HSIB SESSION configuration command to zOS and wait for response.
   * 
   * @param sessionName The name of the SESSION to configure.
   * @param timeout The timeout for the command in milliseconds.
   * @param preparedOnly Whether the session should be loaded in the prepared state.
   * 
   * @return the result of the command. 
   */
  public HSIBCommandResult sendSessionConfigurationSync(String sessionName, long timeout, boolean preparedOnly, String sequenceName) {
    return sendSessionConfigurationSync(sessionName, timeout, preparedOnly, false, false, sequenceName);
  }

  
  /**
   * Sends an HSIB SESSION configuration command to zOS and wait for response.
   * 
   * @param sessionName The name of the SESSION to configure.
   * @param timeout The timeout for the command in milliseconds.
   * 
   * @return the result of the command. 
   */
  public HSIBCommandResult sendSessionConfigurationSync(String sessionName, long timeout, boolean preparedOnly, boolean callerHasLock, boolean externalLoadRequest, String sequenceName) {
    
    // isLoading is set before the buffer is built and cleared on every return path below,
    // including the early ones for a missing configuration or buffer.
    isLoading = true;
    
    // Create the configuration and output buffer.
    
    byte policy = hyperswapManager.getPolicyBits(sessionName, sequenceName);
    ZOSHyperswapSessionConfiguration config = hyperswapManager.getSessionConfiguration(sessionName, policy, preparedOnly, externalLoadRequest, sequenceName);
    if (config == null) {
      isLoading = false;
      return new HSIBCommandResult(-100);
    }

    byte[] buffer = config.getOutputBuffer();
    if (buffer == null) {
      isLoading = false;
      return new HSIBCommandResult(-100);
    }
    
    
    // Send the command and wait for result.
    HSIBCommandResult results = sendHISBCommandSync(100, buffer.length, buffer, timeout, callerHasLock); 
    
    // clear out the queue as this message has  already been processed
    synchronized (responseHandler.hsrpQueueWaiting) {
      responseHandler.hsrpQueueWaiting.clear();
    }
    
    // Update the configuration.
    int returnCode = results.getReturnCode();
    config.setOutputBuffer(buffer);
    config.setReturnCode(returnCode);
    
    Logger.info(this, "sendSessionConfigurationSync", "returnCode = " + returnCode);
        
    if(results.getResults() != null) {
      Logger.info(this, "sendSessionConfigurationSync", "results.getResults().getReturnCode() = " + results.getResults().getReturnCode());
    }
    
    // If the command was successful, notify the manager.
    if (results.isSuccessfulLoad()){
        
      Logger.info(this, "sendSessionConfigurationSync", "calling configSucessfulEvent");
      
      hyperswapManager.configSucessfulEvent(sessionName, config.getPairs(), results.getResults(), sequenceName);
      
      Logger.info(this, "sendSessionConfigurationSync", "done calling configSucessfulEvent");
      
    }
    else if (returnCode == 0) {
      Logger.info(this, "sendSessionConfigurationSync", "else case");
    }
    // The command failed, process any error.
    else {
      
      try {
        // timed out
        if (returnCode == -10) {
          isLoading = false;
          synchronized (timeOutPairsLock) {
           timedOutPairs = config.getPairs();
          } // synchronized 
          return results;
        }
        hyperswapManager.processLoadError(config, zosid, results, sequenceName);
      } catch (UnsupportedEncodingException e) {
        Logger.exception(this, "sendSessionConfigurationSync", e);
      } catch (IllegalArgumentException e) {
        Logger.exception(this, "sendSessionConfigurationSync", e);
      }
    }
    isLoading = false;
    return results;
  }
  
  
  
  
  /**
   * Sends an HSIB SESSION configuration command to zOS and wait for response.
   * 
   * @param sessionName The name of the SESSION to configure.
   * @param timeout The timeout for the command in milliseconds.
   * 
   * @return the result of the command. 
   */
  public HSIBCommandResult sendSessionConfigurationSync(String sessionName, long timeout, String sequenceName) {
    return sendSessionConfigurationSync(sessionName, timeout, false, false, false, sequenceName);
  }
  
  
  
  
  /**
   * Sends a command to zOS to enable HSIB.
   * 
   * @param sessionName The SESSION to enable hyperswap on.
   * 
   * @return the return code of sending the command. 
   */
  public int sendEnableHSIB(String sessionName, String sequenceName) {
    
    // Create the buffer that will be sent to zOS.
    byte policy = hyperswapManager.getPolicyBits(sessionName, sequenceName);
    byte[] buffer = hyperswapManager.getEnableHyperswapBuffer(sessionName, policy, sequenceName);
    
    // Send the command.
    return sendHISBCommand(140, buffer.length, buffer);
  
  }
  

  
  /**
   * Sends a command to zOS to enable HSIB.
   * 
   * @param sessionName The SESSION to enable hyperswap on.
   * 
   * @return the result of the command. 
   */
  public HSIBCommandResult sendEnableHSIBSync(String sessionName, long timeout, String sequenceName) {
    return sendEnableHSIBSync(sessionName, timeout, false, sequenceName);
  }
  
  
  /**
   * Sends a command to zOS to enable HSIB.
   * 
   * @param sessionName The SESSION to enable hyperswap on.
   * 
   * @return the result of the command. 
   */
  public HSIBCommandResult sendEnableHSIBSync(String sessionName, long timeout, boolean callerHasLock, String sequenceName) {
    
    // Create the buffer that will be sent to zOS.
    byte policy = hyperswapManager.getPolicyBits(sessionName, sequenceName);
    byte[] buffer = hyperswapManager.getEnableHyperswapBuffer(sessionName, policy, sequenceName);
    // Send the command and wait for the response.
    return sendHISBCommandSync(140, buffer.length, buffer, timeout, callerHasLock);
    
  }
  
  
  /**
   * Sends a command to zOS to disable HSIB.
   * 
   * @param sessionName The SESSION to disable hyperswap on.
   * 
   * @return the return code of sending the command. 
   */
  public int sendDisableHSIB(String sessionName, String sequenceName) {
    
    // Retrieve the buffer that will be sent to zOS.
    byte policy = hyperswapManager.getPolicyBits(sessionName, sequenceName);
    byte[] buffer = hyperswapManager.getDisableHyperswapBuffer(sessionName, policy, sequenceName);
    
    // Send the command.
    return sendHISBCommand(130, buffer.length, buffer);
  }
  
  
  /**
   * Sends a command to zOS to disable HSIB.
   * 
   * @param sessionName The SESSION to disable hyperswap on.
   * 
   * @return the result of the command. 
   */
  public HSIBCommandResult sendDisableHSIBSync(String sessionName, long timeout, String sequenceName) {
    return sendDisableHSIBSync(sessionName, timeout, false, sequenceName);
  }


  
  /**
   * Sends a command to zOS to disable HSIB.
   * 
   * @param sessionName The SESSION to disable hyperswap on.
   * 
   * @return the result of the command. 
   */
  public HSIBCommandResult sendDisableHSIBSync(String sessionName, long timeout, boolean callerHasLock, String sequenceName) {
    
    // Retrieve the buffer that will be sent to zOS.
    byte policy = hyperswapManager.getPolicyBits(sessionName, sequenceName);
    byte[] buffer = hyperswapManager.getDisableHyperswapBuffer(sessionName, policy, sequenceName);
    
    // Send the command.
    return sendHISBCommandSync(130, buffer.length, buffer, timeout, callerHasLock);
  }
  

  /**
   * Sends a command to zOS requesting a swap be performed on a SESSION.
   * 
   * @param sessionName The SESSION to swap.
   * 
   * @return the return value of the sending the perform hyperswap packet.
   */
  public int sendPerformSwap(String sessionName, String sequenceName) {
    // Retrieve the buffer that will be sent to zOS.
    byte policy = hyperswapManager.getPolicyBits(sessionName, sequenceName);
    byte[] buffer = hyperswapManager.getPerformSwapBuffer(sessionName, policy, sequenceName);
    
    // Send the command.
    return sendHISBCommand(110, buffer.length, buffer);
  }


  /**
   * Sends a command to zOS requesting a swap be performed on a SESSION.
   * 
   * @param sessionName The SESSION to swap.
   * @param timeout the timeout value
   * 
   * @return the return value of the sending the perform hyperswap packet.
   */
  public HSIBCommandResult sendPerformSwapSync(String sessionName, long timeout, String sequenceName) {
    return sendPerformSwapSync(sessionName, timeout, false, sequenceName);
  }
  
  
  /**
   * Sends a command to zOS requesting a swap be performed on a SESSION.
   * 
   * @param sessionName The SESSION to swap.
   * @param timeout the timeout value
   * 
   * @return the return value of the sending the perform hyperswap packet.
   */
  public HSIBCommandResult sendPerformSwapSync(String sessionName, long timeout,  boolean callerHasLock, String sequenceName) {
    // The flag is cleared after the synchronous send returns, which it does on a response, a send
    // failure or a timeout.
    isSwapping = true;
    
    // Retrieve the buffer that will be sent to zOS.
    byte policy = hyperswapManager.getPolicyBits(sessionName, sequenceName);
    byte[] buffer = hyperswapManager.getPerformSwapBuffer(sessionName, policy, sequenceName);
    
    // Send the command.
    HSIBCommandResult result = sendHISBCommandSync(110, buffer.length, buffer, timeout, callerHasLock);
    
    isSwapping = false;
    return result;
  }
  
  
  
  /**
   * Sends a command to zOS requesting the configuration be purged.
   * 
   * @param sessionName The SESSION to purge.
   * 
   * @return the return value of the sending the purge configuration packet.
   */
  public HSIBCommandResult sendPurgeConfigurationSync(String sessionName, long timeout, IZOSHyperswapManager.PurgeType pt, String sequenceName, boolean useOldHSConfigName) {
    // isPurging stays true only while the synchronous purge send is in progress.
    isPurging = true;
    
    // Retrieve the buffer that will be sent to zOS.
    byte policy = hyperswapManager.getPolicyBits(sessionName, sequenceName);
    byte[] buffer = hyperswapManager.getPurgeConfigurationBuffer(sessionName, policy, pt, sequenceName, useOldHSConfigName);
    
    // Send the command.
    HSIBCommandResult result = sendHISBCommandSync(120, buffer.length, buffer, timeout);
    
    isPurging = false;
    return result;
  }

  
  /**
   * Sends the given command to zOS through the IZOSCCWPipeWrapper.
   * 
   * @param functionCode The function code of the command.
   * @param bufferLength The length of the output buffer being sent to zOS.
   * @param buffer The contents of the output buffer being sent to zOS.
   * 
   * @return 0 if the command was successful, else an error code is returned. 
   */
  private int sendHISBCommand(int functionCode, int bufferLength, byte[] buffer) {
    
    // Retrieve the IZOSCCWPipeWrapper.
    IZOSCCWPipeWrapper zosCCWPipeWrapper = getCCWPipeWrapper();
    // A missing pipe wrapper yields 100 without sending.
    if (zosCCWPipeWrapper == null) return 100;
    
    // Send the command.
    int retCode = zosCCWPipeWrapper.sendzOSCommand(functionCode, bufferLength, buffer);
    
    Logger.info(this, "sendHSIBCommand", "return code = " + retCode);

    if (retCode != 0) {
      
      // For the configuration (100) and load test (160) commands, the request bytes are logged on
      // failure to help diagnosis.
      if ((functionCode == 100)  ||
          (functionCode == 160)){
        Logger.info(this, "sendHSIBCommand", ("Load output buffer: 0x" + ByteArrayConverter.buildCCWInfoString(buffer)));  
      }
    
    }
    
    return retCode;
  }

  
  /**
   * Sends the given command to zOS through the IZOSCCWPipeWrapper and waits for the result.
   * 
   * @param functionCode The function code of the command.
   * @param bufferLength The length of the output buffer being sent to zOS.
   * @param buffer The contents of the output buffer being sent to zOS.
   * 
   * @return the result of the command.
   * 
   * note: the caller does not have the configured storage system lock
   */
  private HSIBCommandResult sendHISBCommandSync(int functionCode, int bufferLength, byte[] buffer, long timeout) {
    return sendHISBCommandSync(functionCode, bufferLength, buffer, timeout, false);
  }

  
  /**
   * Sends the given synchronous command to zOS through the IZOSCCWPipeWrapper and waits for the result.  Execution only continues
   * when either the result is returned or the result times out.  
   * 
   * @param functionCode The function code of the command.
   * @param bufferLength The length of the output buffer being sent to zOS.
   * @param buffer The contents of the output buffer being sent to zOS.
   * 
   * @return the result of the command.
   */
  public HSIBCommandResult sendHISBCommandSync(int functionCode, int bufferLength, byte[] buffer, long timeout, boolean callerHasLock) {
    
    // Get the token for the packet.
    long token = getSessionRequestToken(buffer);
    Long lToken = new Long(token);
    
    // Create the object that will hold the results and put it into syncCommands Hashtable. 
    HSIBCommandResult result = new HSIBCommandResult(functionCode, bufferLength, buffer);
    // The result is registered under its token before the send thread starts, so a response that
    // arrives before the send returns can still be matched by completeCommand.
    syncCommands.put(lToken, result);
    
    // This is the thread that will send the command to zOS and wait for a return value.
    SendHSIBCommandHelper helper = new SendHSIBCommandHelper(functionCode, bufferLength, buffer);
    int retCode;
    
    // Synchronize on the helper object and notify when the request is finished.
    synchronized (helper) {
      // The send is bounded by defaultTimeout, not by the caller's timeout. The first wait is at
      // least 1 ms so it never becomes wait(0), which would block with no limit. The loop
      // re-checks isFinished after each wake, and it leaves once the remaining time reaches zero
      // instead of calling wait(0).
      long endTime = System.currentTimeMillis() + defaultTimeout;
      long waitTime = Math.max(1, endTime - System.currentTimeMillis());
      while (!helper.isFinished() && waitTime > 0) {
        try {helper.wait(waitTime);} catch (InterruptedException e) {}
        waitTime = endTime - System.currentTimeMillis();
      }
      if (helper.finished) {
        retCode = helper.getReturnCode();
      }
      else {
        // timed out
        retCode = -10;
        // If the send thread has not finished, the entry is dropped so a late response cannot
        // complete a result that was already reported as -10.
        syncCommands.remove(lToken);
      }
    }
    
    Logger.info(this, "sendHSIBCommandSync", "functionCode = " + functionCode + " (" + ZOSHyperswapResponsePacket.getFunctionCodeString(functionCode) + "), token = "
              + token + ", return code = " + retCode);
    result.setReturnCode(retCode);
    
    // If no error occurred, wait for the response.  
    // For a load test command, return code 908 is also waited on.
    if (retCode == 0 || ((functionCode == 160) && (retCode == 908))) {
      Logger.info(this, "sendHSIBCommandSync", "callWait for " + timeout);
      result.callWait(timeout);
      
      // In the case of timeouts and a default was not passed in on construction, increase the default timeout up to 30 minutes.
      if (!overrideDefaultTimeout && timeout == defaultTimeout && result.getReturnCode() == -10 && defaultTimeout < MAX_TIMEOUT) {
        defaultTimeout = defaultTimeout * 2;
        syncCommands.remove(lToken);
        Logger.info(this, "sendHSIBCommandSync", "Timeout occurred - raising timeout:" + defaultTimeout);
      }
      else if (result.getReturnCode() == -10) {
        Logger.info(this, "sendHSIBCommandSync", "Timeout occurred: " + defaultTimeout);
        syncCommands.remove(lToken);
      }
      
      // Analyze the return packet to determine the HSIB enablement for this peer.
      ZOSHyperswapResponsePacket hsrp = result.getResults(); 
      
      // Enablement is re-evaluated only for a response with plxRC 0 whose response code is not 33,
      // 34 or 44. callerHasLock is stored on the packet before the manager reads it.
      if (hsrp != null && (hsrp.getPlxRC() == 0)) {
        
        int respCode = hsrp.getResponseCode();
        // if this is a function that could cause an HSIB enablement state change, then analyze it
        if (respCode != 34 && 
            respCode != 33 && 
            respCode != 44) {
          
          result.getResults().setCallerHasLock(callerHasLock);
          hyperswapManager.determineHSIBEnablement(result.getResults(), this);
        }
        
      }
      
    }
    // If an error occurred, set as completed.
    else {
      result.setFinished(true);
    }

    return result;
  }

  
  
  /**
   * SendHSIBCommandHelper is responsible for sending an HSIB command and plugging the return value into the appropriate HSIBCommandResult object.
   *
   */
  private class SendHSIBCommandHelper extends Thread {
    private int functionCode;
    private int bufferLength;
    private byte[] buffer;
    private volatile boolean finished;
    private int retCode;
    
    private SendHSIBCommandHelper(int functionCode, int bufferLength, byte[] buffer) {
      this.functionCode = functionCode;
      this.bufferLength = bufferLength;
      this.buffer = buffer;
      finished = false;
      // The thread starts from its own constructor, so the caller must synchronize on the helper
      // before checking isFinished to avoid missing the notify.
      start();
    }
    
    
    /**
     * Checks if the command was sent to zOS.
     * 
     * @return true if the command has been sent, else false.
     */
    protected boolean isFinished() {
      return finished;
    }
    
    
    /**
     * Gets the return value.
     * 
     * @return the return code.
     */
    protected int getReturnCode() {
      return retCode;
    }
      
    @Override
    public void run() {

      final String METHOD = "SendHSIBCommandHelper.run()";
      
      try {
        IZOSCCWPipeWrapper zosCCWPipeWrapper = getCCWPipeWrapper();
        
        Logger.info(this, METHOD, "Load output buffer: 0x" + ByteArrayConverter.buildCCWInfoString(buffer));
        
        if (zosCCWPipeWrapper == null) {
          
          Logger.error(this, METHOD, "The ccw pipe wrapper was null!");
        
          return;
        }
        
        retCode = zosCCWPipeWrapper.sendzOSCommand(functionCode, bufferLength, buffer);
        
        if (functionCode == 100 || functionCode == 160) { 
          Logger.info(this, METHOD, "Load output buffer: 0x" + ByteArrayConverter.buildCCWInfoString(buffer));
        }
        
      }
      finally {
        // finished is set and waiters are notified in finally, so the waiting caller is released
        // even when the wrapper is missing or the send throws.
        synchronized (this) {
          finished = true;
          this.notifyAll();
        }
      }
    }
  }
  
  
  /**
   * Extracts the token from the current session.
   * 
   * @param buffer The contents of the current session.
   * 
   * @return the session token, or -1 if one was not found.
   */
  private long getSessionRequestToken(byte[] buffer) {
    // The token is the 8 bytes at offsets 64 to 71. A buffer shorter than 72 bytes gives -1.
    if (buffer.length < SESSION_REQUEST_TOKEN_START + 8) return -1;
    
    byte[] tokenBytes = new byte[8];
    
    System.arraycopy(buffer, SESSION_REQUEST_TOKEN_START, tokenBytes, 0, 8);
    
    return ByteArrayConverter.getLongFromByteArray(tokenBytes);
  }

  
  /**
   * Called to complete a synchronous request.  
   *
   * @param hsrp The response from zOS.
   */
  protected boolean completeCommand(ZOSHyperswapResponsePacket hsrp) {
    Long lRequestToken = new Long(hsrp.getRequestToken());
    // This locks the Hashtable's own monitor, which its methods also use. That makes the lookup
    // and removal one step against concurrent put, remove and failPendingCommands.
    synchronized (syncCommands) {
      if (syncCommands.containsKey(lRequestToken)) {
        HSIBCommandResult result = syncCommands.get(lRequestToken);
        // The entry is removed before notifying, so a duplicate response for the same token finds
        // nothing and returns false.
        syncCommands.remove(lRequestToken);
        synchronized (result) {
          result.setHSRP(hsrp);
          result.setFinished(true);
          result.notifyAll();
        }
        Logger.info(this, "completeCommand", "returnValue = true");
        return true;
      }
    }
    Logger.info(this, "completeCommand", "returnValue = false");
    return false;
  }
  
  
  /**
   * Determines if completeCommand would complete a command for the given ZOSHyperswapResponsePacket.
   *
   * @param hsrp The response from zOS.
   * 
   * @return true if a completeCommand would be called, otherwise false
   */
  protected boolean wouldCompleteCommand(ZOSHyperswapResponsePacket hsrp) {
    Long lRequestToken = new Long(hsrp.getRequestToken());
    
    // Token 0 is never treated as matching a pending command.
    if (lRequestToken.longValue() != 0) {
      // assume notification would complete a command if it contains a token 
      // other than 0
      if (syncCommands.containsKey(lRequestToken)) {
        Logger.debug(this, "wouldCompleteCommand", "returnValue = true");
        return true;
      }
    }
    
    Logger.debug(this, "wouldCompleteCommand", "returnValue = false");
    return false;
  }
  

  /**
   * Checks if HSIB is enabled.
   * 
   * @return true if enabled, else false.
   */
  public boolean isHSIBEnabled(long timeout) {
    // Sends the ping command.
    byte[] buffer = hyperswapManager.getPingHSIBBuffer();
    HSIBCommandResult res = sendHISBCommandSync(150, buffer.length, buffer, timeout);
    // A missing response counts as disabled, and that value is cached for isHsibEnabled().
    if (res == null || res.getResults() == null) {
      isHsibEnabled.set(false);
      return false;
    }
	
    // Return the result;
    boolean value = res.getResults().getReturnCode() == 0;
    isHsibEnabled.set(value);
    return value;
  }
  
  
  /**
   * Sends an HSIB ping command to zOS.
   * 
   * @param sessionName The name of the SESSION we want status on.
   * @param timeout the number of milliseconds the pair should wait to receive a return message
   * @return HSIBCommandResult
   */
  public HSIBCommandResult pingHSIB(String sessionName, long timeout, String sequenceName) {
    
    // Send the ping command and wait for a response.
    byte[] buffer = hyperswapManager.getPingHSIBBuffer(sessionName, sequenceName);
    HSIBCommandResult res = sendHISBCommandSync(150, buffer.length, buffer, timeout);
    
    return res;
  }


  /**
   * Determine the direction of the hyperswap.
   * Try the original direction; if a reversed load is found, try 
   * the opposite direction, otherwise confirm with an SDM load test.
   * 
   * @param sessionName The name of the SESSION we want status on.
   * @return the determined direction.
   */
  
  public boolean getHyperswapDirectionSync(String sessionName, long timeout, boolean origDirection, String sequenceName) {
    
    // Send the load test command and wait for a response.
    byte policy = hyperswapManager.getPolicyBits(sessionName, sequenceName);
    byte[] buffer = hyperswapManager.getLoadTestBuffer(sessionName, policy, origDirection, sequenceName, false);
    byte[] origBuffer = new byte[buffer.length];
    // The pipe can write its reply into the same array it sends, as sendSDMLoadTest shows by
    // reading its results back from its send buffer. A copy keeps the original request layout for
    // runSDMLoadTest to parse.
    System.arraycopy(buffer, 0, origBuffer, 0, buffer.length);
    Logger.info(this, "getHyperswapDirectionSync", "original direction = " + origDirection + ", sessionName = " + sessionName);
    
    HSIBCommandResult res = sendHISBCommandSync(160, buffer.length, buffer, timeout);
    // Get the response packet which determines the hyperswap directions.
    ZOSHyperswapResponsePacket hsrpDir1 = res.getResults();

    
    Logger.info(this, "getHyperswapDirectionSync", "hsrp = " + hsrpDir1);
    if(hsrpDir1 == null){
      ByteArrayConverter.traceHexArray(this, res.getBufferLength(), res.getBuffer());
    }

    
    // Scan response packet for reversed load devices.
    boolean dir1Rev = scanForReversedLoad(hsrpDir1);
    // If the original direction shows a reversed load, the opposite direction is load tested. That
    // direction is returned only when it gives a response with no reversed load.
    if (hsrpDir1 != null && dir1Rev) {
      Logger.info(this, "getHyperswapDirectionSync", "Checking opposite direction: " + (!origDirection));
      buffer = hyperswapManager.getLoadTestBuffer(sessionName, policy, !origDirection, sequenceName, false);
      
      // Send the load test for the opposite direction.
      HSIBCommandResult res2 = sendHISBCommandSync(160, buffer.length, buffer, timeout);
      ZOSHyperswapResponsePacket hsrpDir2 = res2.getResults();
      
      Logger.info(this, "getHyperswapDirectionSync", "2nd getDirection: hsrp = " + hsrpDir2);
      
      boolean dir2Rev = scanForReversedLoad(hsrpDir2);

      Logger.info(this, "getHyperswapDirectionSync", "Reversed Load results: target online = " + dir1Rev + ", source online = " + dir2Rev);
      
      // If no reversed load was found in the opposite direction, use that direction.
      if (((hsrpDir2 != null) && !dir2Rev)) {
        Logger.info(this, "getHyperswapDirectionSync", "2nd direction successful exit = " + (!origDirection));
        
        return (!origDirection);
      }
      else if(hsrpDir2 != null){
        Logger.info(this, "getHyperswapDirectionSync", "found reversed load, returning = " + origDirection);    

        return origDirection;
      }
      else{
        // the response to the load test is bad
        ByteArrayConverter.traceHexArray(this, res2.getBufferLength(), res2.getBuffer());
        Logger.info(this, "getHyperswapDirectionSync", "found reversed load, returning = " + origDirection);    

        return origDirection;
      }
    }
    else {
      // With no reversed load in the original direction, or no response at all, the SDM load test
      // on the saved request buffer decides the direction.
      if(hsrpDir1 != null){
        Logger.info(this, "getHyperswapDirectionSync", " First direction sucessful --- running SDM load test to confirm direction.");
        
        boolean retValue = runSDMLoadTest(sessionName, timeout, origDirection, origBuffer);
        Logger.info(this, "getHyperswapDirectionSync", "exit = " + retValue);    
        
        return retValue;
      }
      else{
        // the response to the load test is bad
        boolean retValue = runSDMLoadTest(sessionName, timeout, origDirection, origBuffer);
        Logger.info(this, "getHyperswapDirectionSync", "exit = " + retValue);    
        
        return retValue;
      }
    }
  }

  
  private boolean runSDMLoadTest(String sessionName, long timeout, boolean origDirection, byte[] buffer) {
    Logger.info(this, "runSDMLoadTest", "entry");
    
    // Get the number of ssid entries.
    int ssidCount =(getIntegerFromPortionOfByteArray(buffer, SSID_COUNT_INDEX));
    // This locates the swap array inside the load test request, which is laid out as an SSID
    // header, then the SSID elements, then the swap header and its elements. For example, with
    // ssidCount 2 the swap header starts at 92 + 84 * 2 = 260, its count is read at 296, and the
    // first 92-byte element starts at 308.
    int arrayOffset = SSID_ARRAY_HEADER_SIZE + SSID_ARRAY_ELEMENT_SIZE * ssidCount;
    int swapArrayCount = getIntegerFromPortionOfByteArray(buffer,arrayOffset + SWAP_ARRAY_COUNT_INDEX);

    arrayOffset = arrayOffset + SWAP_ARRAY_HEADER_SIZE;
    
    List<SDMLoadTestElement> sdmLoadTestElements = new LinkedList<SDMLoadTestElement>();
    
    // Determine which volumes reported by the load are online
    boolean srcOnline = false;
    boolean tgtOnline = false;
       

    // Scan for online volumes
    for (int i = 0; i < swapArrayCount; i++){
      
      try{
        // Within a swap element, the source NED starts at 24 and the target NED at 56. In each NED
        // the 5-byte sequence number is at +3, decoded as EBCDIC (Cp1047), the SSID is at +26, the
        // LSS at +29 and the CCA at +31.
        String srcSequenceNumber = ZOSHyperswapResponsePacket.buildStringFromPortionOfByteArray(buffer, arrayOffset + SOURCE_NED_INDEX + 3, 5, "Cp1047");

        String tgtSequenceNumber = ZOSHyperswapResponsePacket.buildStringFromPortionOfByteArray(buffer, arrayOffset + TARGET_NED_INDEX + 3, 5, "Cp1047");

        // Scan device information for online status.
        short srcSSID = ZOSHyperswapResponsePacket.getShortFromPortionOfByteArray(buffer, arrayOffset + SOURCE_NED_INDEX + 26); 
        short tgtSSID = ZOSHyperswapResponsePacket.getShortFromPortionOfByteArray(buffer, arrayOffset + TARGET_NED_INDEX + 26);
        
        byte srcLss = buffer[arrayOffset + SOURCE_NED_INDEX + 29];
        byte tgtLss = buffer[arrayOffset + TARGET_NED_INDEX + 29];
        byte srcCca = buffer[arrayOffset + SOURCE_NED_INDEX + 31];
        byte tgtCca = buffer[arrayOffset + TARGET_NED_INDEX + 31];
        
        
        // Source is always added before target. sendSDMLoadTest relies on this alternation,
        // reading even positions as source and odd positions as target.
        SDMLoadTestElement srcSLTE = new SDMLoadTestElement(srcSequenceNumber, srcSSID, srcLss, srcCca);
        SDMLoadTestElement tgtSLTE = new SDMLoadTestElement(tgtSequenceNumber, tgtSSID, tgtLss, tgtCca);
        
        sdmLoadTestElements.add(srcSLTE);
        sdmLoadTestElements.add(tgtSLTE);

        arrayOffset = arrayOffset + SWAP_ARRAY_ELEMENT_SIZE;
        
        // Requests are flushed after every 256 swap pairs, which is 512 elements, and once more
        // after the last pair. Online flags are OR-ed across batches.
        if ((i%256 == 255) || (i == swapArrayCount - 1)){
          SDMLoadTestResult res = sendSDMLoadTest(sdmLoadTestElements);
          srcOnline = srcOnline || res.getSrcOnline();
          tgtOnline = tgtOnline || res.getTgtOnline();
          sdmLoadTestElements.clear();
        }
        
        // Once both sides are seen online the answer cannot change, so the remaining pairs are not
        // sent.
        if (srcOnline && tgtOnline)
          break;
        
      } catch (IllegalArgumentException e) {
        Logger.exception(this, "runSDMLoadTest", e);
      } catch (UnsupportedEncodingException e) {
        Logger.exception(this, "runSDMLoadTest", e);
      }
      
    }
    
    Logger.info(this, "runSDMLoadTest", "srcOnline = " + srcOnline);
    Logger.info(this, "runSDMLoadTest", "tgtOnline = " + tgtOnline);
    
    // Only the source online keeps the original direction, and only the target online reverses it.
    // Both or neither falls back to the original direction.
    if (srcOnline && !tgtOnline){
      Logger.info(this, "runSDMLoadTest", "exit + direction = " + (origDirection));    
      return origDirection;  
    }
    else if(tgtOnline && !srcOnline){
      Logger.info(this, "runSDMLoadTest", "exit + direction = " + (!origDirection));    
      return !origDirection;
    }
    // both or neither of src and target are online. Just return the original direction.
    else{
      Logger.info(this, "runSDMLoadTest", "exit");
      return origDirection;  
    }
  }
  
  private class SDMLoadTestResult{
    private boolean srcOnline = false;
    private boolean tgtOnline = false;
    private SDMLoadTestResult(boolean srcOnline, boolean tgtOnline){
      this.srcOnline = srcOnline;
      this.tgtOnline = tgtOnline;
    }
    private boolean getSrcOnline(){
      return srcOnline;
    }
    private boolean getTgtOnline(){
      return tgtOnline;
    }
  }
  
  private SDMLoadTestResult sendSDMLoadTest(List<SDMLoadTestElement> sdmLoadTestElements){
    // Create the buffer that will be sent to zOS.
    byte[] sendBuffer = new byte[sdmLoadTestElements.size() * 4 * 19 + SDM_LOAD_TEST_HEADER_SIZE];
    
    int arrayOffset = 0;
    
    // Add the number of volumes field to the buffer
    int numVolumes = sdmLoadTestElements.size();
    byte[] numVolumesBytes = ByteArrayConverter.buildByteArrayFromInteger(numVolumes);
    System.arraycopy(numVolumesBytes, 0, sendBuffer, arrayOffset, 4);
    arrayOffset += 4;
    // leave some padding so the structure lines up
    arrayOffset += 12;
    
    // add the individual sdm load test elements to the array
    try {
      for (Iterator<SDMLoadTestElement> itr = sdmLoadTestElements.iterator(); itr.hasNext();){
        final SDMLoadTestElement element = itr.next();
        byte[] elementBytes = element.toByteArray();
        System.arraycopy(elementBytes, 0, sendBuffer, arrayOffset, elementBytes.length);
        arrayOffset += elementBytes.length;
      } 
    } catch (UnsupportedEncodingException e) {
      
      Logger.exception(this, "sendSDMLoadTest", e);
    }
    
    Logger.info(this, "sendSDMLoadTest", "sent buffer");
    ByteArrayConverter.traceHexArray(this, sendBuffer.length, sendBuffer);
       
    IZOSCCWPipeWrapper zosCCWPipeWrapper = getCCWPipeWrapper();
    if (zosCCWPipeWrapper == null) return new SDMLoadTestResult(false, false);
    
    // The return code is not checked. The reply is read back from sendBuffer itself, at the same
    // offsets the request used.
    zosCCWPipeWrapper.sendzOSCommand(5, sendBuffer.length, sendBuffer);
    
    Logger.info(this, "sendSDMLoadTest", "received buffer");
    ByteArrayConverter.traceHexArray(this, sendBuffer.length, sendBuffer);
    
    arrayOffset = 0;
    
    // process the return 
    // offset past the header for the load test 
    arrayOffset += SDM_LOAD_TEST_HEADER_SIZE;
    
    // determine the online status for the volumes
    boolean srcOnline = false;
    boolean tgtOnline = false;
    // Each element's online flag counts only when its return fields are valid. An element that
    // fails to parse is logged and skipped, and the offset still advances by 76.
    for (int i = 0; i < numVolumes; i++){
      
      byte[] elementBytes = new byte[19 * 4];
      System.arraycopy(sendBuffer, arrayOffset, elementBytes, 0, 19 * 4);
      
      try {
        SDMLoadTestElement element = new SDMLoadTestElement(elementBytes);
        if (Logger.debugEnabled()){
          Logger.debug(this, "sendSDMLoadTest", element.toString());
        }
        
        // The order of volumes matters here. The list will adjacently alternate
        // source and target so an even index is for verification of source
        // an odd index is for verification of target.
        if ((i%2) == 0){
          if (element.isReturnFieldsValid() && element.isOnlineFlagSet()){
            if (!srcOnline){
              Logger.info(this, "sendSDMLoadTest", "online source: " + element.toString());
            }
            srcOnline = true;
          }
        }
        else{
          if (element.isReturnFieldsValid() && element.isOnlineFlagSet()){
            if (!tgtOnline){
              Logger.info(this, "sendSDMLoadTest", "online target: " + element.toString());
            }
            tgtOnline = true;
          }
        }
        
      } catch (IllegalArgumentException e) {
        
        Logger.exception(this, "sendSDMLoadTest", e);
        
      } catch (UnsupportedEncodingException e) {
        
        Logger.exception(this, "sendSDMLoadTest", e);
        
      }
      
      arrayOffset += (19 * 4);     
    }
    return new SDMLoadTestResult(srcOnline, tgtOnline);
  }
  
  /**
   * Checks the device status of the response for the reversed load flag.
   * @param hsrp the response packet from the load test
   * @return boolean on whether the reversed load status is returned.
   */
  private boolean scanForReversedLoad(ZOSHyperswapResponsePacket hsrp) {
    boolean offline = false;
    if(hsrp == null){
      Logger.info(this, "scanForReversedLoad", "response is null");
    }
    else{
      // Bit 0x40000 of the device status is the reversed-load flag. A null response counts as no
      // reversed load.
      Logger.info(this, "scanForReversedLoad", "result = " + ((hsrp.getDeviceStatus() & 0x40000) != 0));
      offline = ((hsrp.getDeviceStatus() & 0x40000) != 0);
    }
    return(offline);
  }
  
  
  
  /**
   * Shuts down all thread associated with this.
   */
  @Override
  public void finalize() {
    shutdown();
  }

  
  
  /**
   * Shuts down all thread associated with this.
   */
  public void shutdown() {
    
    // Nulling the reference makes a second call, including the one from finalize, do nothing.
    if (responseHandler != null){
      responseHandler.stopThread();
      responseHandler = null;
    }
  }

  
  /**
   * Gets the default timeout.
   * 
   * @return the default timeout in milliseconds.
   */
  public long getDefaultTimeout() {
    return defaultTimeout;
  }
  
  
  /**
   * Tells whether this is waiting for a configuration response.
   * 
   * @return true if loading.
   */
  public boolean isLoading() {
    return isLoading;
  }
  
  
  /**
   * Tells whether a swap is being processed.
   * 
   * @return true if swapping.
   */
  public boolean isSwapping() {
    return isSwapping;
  }
  
  
  /**
   * Tells whether a purge is being processed.
   * 
   * @return true if purging.
   */
  public boolean isPurging() {
    return isPurging;
  }
  
  
  
  /**
   * Sets whether configuration is in progress.
   * 
   * @param  isLoading : boolean value of  isLoading.
   */
  public void setLoading(boolean isLoading) {
    this.isLoading = isLoading;
  }
  
  /**
   * Sets whether a purge is in progress.
   * 
   * @param isPurging : boolean value of isPurging.
   */
  public void setPurging(boolean isPurging) {
    this.isPurging = isPurging;
  }
  
  
  /**
   * Sets whether a swap is in progress.
   * 
   * @param  isSwapping : boolean value of isSwapping.
   */
  public void setSwapping(boolean isSwapping) {
    this.isSwapping = isSwapping;
  }
  
  
  /**
   * Gets the an int from a portion of a byte[].  
   * 
   * @param buffer for a swap config packet.
   * @param start index of the int.
   * @return the int at the given index.
   * @throws IllegalArgumentException if the given index is not within the bounds of the packet.
   */
  private int getIntegerFromPortionOfByteArray(byte[] buffer, int start) throws IllegalArgumentException {
    
    // The array index is invalid if len < start + 4
    if ((buffer.length - start < 4) || (start < 0)){
      throw new IllegalArgumentException("Index into buffer is invalid.");
    }
    
    byte[] intBytes = new byte[4];    
    System.arraycopy(buffer, start, intBytes, 0, 4);    
    return ByteArrayConverter.buildIntegerFromByteArray(intBytes);
  }
  
  public int loadTest(String sessionName, long timeout, boolean direction, String sequenceName) {
    // Send the load test command and wait for a response.
    byte policy = hyperswapManager.getPolicyBits(sessionName, sequenceName);
    byte[] buffer = hyperswapManager.getLoadTestBuffer(sessionName, policy, direction, sequenceName, false);
    Logger.info(this, "loadTest", "direction = " + direction + ", sessionName = " + sessionName);
    HSIBCommandResult res = sendHISBCommandSync(160, buffer.length, buffer, timeout);
    // Get the response packet which determines the hyperswap directions.
    ZOSHyperswapResponsePacket hsrp = res.getResults();
    
    Logger.info(this, "loadTest", "hsrp = " + hsrp);
    
    // Any response returns -1 for a reversed load and 0 otherwise. With no response, a nonzero
    // send or timeout code is passed through, and -2 covers a zero code with no response.
    if (hsrp != null) {
      if(scanForReversedLoad(hsrp)){
        Logger.info(this, "loadTest", "found reversed load, returning = -1");
        return (-1);
      }
      Logger.info(this, "loadTest", "All targets offline, returning = 0");
      return (0);

    }
    else if(res.getReturnCode() != 0){
      Logger.info(this, "loadTest", "SDM error occurred" + res.getReturnCode());
      return (res.getReturnCode());
    }
    else {
      Logger.info(this, "loadTest", "Unexpected error occurred" + res.getReturnCode());
      return (-2);
    }
  }
  
  /**
   * Sends a command to zOS requesting a load test be performed on a SESSION.
   * 
   * @param sessionName The SESSION to load test.
   * @param timeout the timeout value
   * @param direction the direction for the load
   * @param useOldHSConfigName The prior Hyperswap configuration flag
   * 
   * @return the return value of the sending the load test packet.
   */
  public HSIBCommandResult loadTest(String sessionName, long timeout, boolean direction, String sequenceName, boolean useOldHSConfigName) {
    // Retrieve the buffer that will be sent to zOS.
    byte policy;
    // When the prior configuration name is used, the default policy bits replace the session's own
    // bits.
    if (useOldHSConfigName) {
      policy = hyperswapManager.getPolicyBitDefaults();
    } else {
      policy = hyperswapManager.getPolicyBits(sessionName, sequenceName);
    }
    byte[] buffer = hyperswapManager.getLoadTestBuffer(sessionName, policy, direction, sequenceName, useOldHSConfigName);
    Logger.info(this, "loadTest", "direction = " + direction + ", sessionName = " + sessionName);
    // The result is returned as it stands, with no reversed-load scan.
    return sendHISBCommandSync(160, buffer.length, buffer, timeout);
  } 
  
  /**
   * Sends a command to zOS requesting a load test be performed on one directio of a SESSION.
   * 
   * @param buffer, the packed
   * @param timeout the timeout value
   * @return the return value of the sending the load test packet.
   */
  public HSIBCommandResult loadTestOneDir(byte[] buffer, long timeout) {
    // Send the command.
    HSIBCommandResult res = sendHISBCommandSync(160, buffer.length, buffer, timeout);
    return res;
  }
  

  /**
   * SUSPEND a zOS HS session.
   * 
   * @param buffer, the packed
   * @return the return value of the sending the suspend packet.
   */
  public HSIBCommandResult suspendHS(byte[] buffer, boolean callerHasLock) {
    // Send the command.
      HSIBCommandResult res = sendHISBCommandSync(170, buffer.length, buffer, getDefaultTimeout(), callerHasLock);
      return res;  
  } 
  
  /**
   * Returns the pairs of the last timed out load and clears them.
   */
  protected List<?> getTimedOutPairs() {
    List<?> l;
    synchronized (timeOutPairsLock) {
       // Handing out the pairs also clears them, so each timed-out load's pairs are returned once.
       // The result is null when none are pending.
       l = timedOutPairs;
       timedOutPairs = null;
    } // synchronized 
    
    return l;
  }
  
  /**
   * Gets the ZOSHyperswapManager associated with this Handler.
   * 
   * @return the manager.
   */
  public IZOSHyperswapManager getHyperswapMgr() {
    return hyperswapManager;
  }
  
  
  private IZOSCCWPipeWrapper getCCWPipeWrapper() {
    final String METHOD = "getCCWPipeWrapper";
    
    IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID(zosid);
    if (monitor == null) {
      // A null return makes each sender report a failure instead of throwing.
      Logger.warn(this, METHOD, "Monitor not found for ID:" + zosid);
      return null;
    } // if
    
    return monitor.getCCWPipeWrapper();
  }
  

  public boolean isHsibEnabled() {
    synchronized (enabledLock) {
      // Only the first call after a reset sends a ping, while holding enabledLock, so concurrent
      // callers block until it returns. Later calls return the cached value, which
      // resetHasHsibEnabledBeenSet clears to force a new ping.
      if (hasHsibEnabledBeenSet.compareAndSet(false, true)) {
        return isHSIBEnabled(getDefaultTimeout());
      } else {
        return isHsibEnabled.get();
      }
    }
  }

  public boolean getAndSetHsibEnabled(boolean newHsibEnabled) {
    // Returns the previous value and replaces it, without the ping done by isHsibEnabled().
    return isHsibEnabled.getAndSet(newHsibEnabled);
  }

  public ZOSID getZOSID() {
    return zosid;
  }
  
  public AtomicBoolean getSwapStartedProcessing() {
    return swapStartedProcessing;
  }

  public void setSwapStartedProcessing(AtomicBoolean swapStartedProcessing) {
    // This replaces the flag object itself, so holders of the old instance do not see later
    // changes.
    this.swapStartedProcessing = swapStartedProcessing;
  }

  public boolean isSupportsZOSHardenedFreeze() {
    return supportsZOSHardenedFreeze;
  }

  public void setSupportsZOSHardenedFreeze(boolean supportsZOSHardenedFreeze) {
    this.supportsZOSHardenedFreeze = supportsZOSHardenedFreeze;
  }

  public boolean isHasSetSupport() {
    return hasSetSupport;
  }

  public void setHasSetSupport(boolean hasSetSupport) {
    this.hasSetSupport = hasSetSupport;
  }
  
  public boolean isSupportsAvoidFullCopy() {
    return supportsAvoidFullCopy;
  }

  public void setSupportsAvoidFullCopy(boolean supportsAvoidFullCopy) {
    this.supportsAvoidFullCopy = supportsAvoidFullCopy;
  }
  
  protected void resetHasHsibEnabledBeenSet() {
    isHsibEnabled.set(false);
    hasHsibEnabledBeenSet.set(false);
  }
  
  public void failPendingCommands(int returnCode) {
    
    synchronized (syncCommands) {
      // The Hashtable lock is held while iterating its values, so no entry can be added or removed
      // during the loop. Every waiter is woken with the given code before the map is emptied.
      for (HSIBCommandResult result : syncCommands.values()) {
        // mark the result as finished so it doesn't hang forever
        synchronized (result) {
          result.setReturnCode(returnCode);
          result.setFinished(true);
          result.notifyAll();
        }
      }
      syncCommands.clear();
    }
    
  }  
}
