package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.events.PairStateChangeEvent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.HardwareLayer;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.util.NetworkHelper;
import com.ibm.tpcr.monitor.snmp.SocketManager;
import com.ibm.tpcr.monitor.snmp.TpcSnmpLogInterface;
import com.ibm.tpcr.monitor.snmp.TpcSnmpLogRegistration;
import com.tivoli.snmp.SnmpTrap;
import com.tivoli.snmp.SnmpVarBind;
import com.tivoli.snmp.TrapFilter;
import com.tivoli.snmp.TrapListener;
import com.tivoli.snmp.TrapReceiver;
import com.tivoli.snmp.data.OID;
import com.tivoli.snmp.data.OctetString;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.StringTokenizer;

/**
 * Listener for SNMP traps sent from an ESS.
 * 
 *  There are three different ports used for the ESS SNMP listener.
 *  The first, SnmpOriginalTrapPort, is the port that the ESS uses to send the traps.
 *  The TPC console may or may not be listening on that port.  So there
 *  is a procedure, which is described below, where the TPC console
 *  forwards the trap messages from that port to a port we listen on.
 *  The second port, SnmpForwardingPort, is the port where we send
 *  a registration message to set up forwarding.  The third port,
 *  SnmpUseThisTrapPort, is the port we use to receive SNMP traps.
 *  All are in the configuration file properties: 
 *  
 *  #SnmpTrapPort=162
 *  #SnmpForwardingPort=49152
 *  #SnmpBindToTrapPort=false
 *   
 * 
 * If SnmpBindToTrapPort is true, then the SNMP relay will try
 * to relay messages from SnmpOriginalTrapPort to SnmpUseThisTrapPort.
 * 
 * SnmpForwardingPort is the port to send a registration message on,
 * to send traps from SnmpOriginalTrapPort to SnmpUseThisTrapPort. 
 * 
 * By default, SnmpUseThisTrapPort is 49153, in the IANA recommended
 * range for dynamic port numbering.
 */
public final class ESSSnmpListener 
extends Thread implements TrapListener, TrapFilter, TpcSnmpLogInterface
{
 
  /**
   * The enterprise OID of the IBM 2105 formatted traps
   * that we're listening for.
   */
  private static final int[] ESSoidint =
    {1,3,6,1,4,1,2,6,130};
  private static final int[] ESSvaroidint =
    {1,3,6,1,4,1,2,6,130,3,2};
  
  private static final byte[] emptybytes =
  {0};

  /**
   * The enterprise OID and the OID of the variable we are
   * interested in in the IBM 2105 formatted traps.
   */
  private static final OID ESSoid = new OID(ESSoidint);
  private static final OID ESSvaroid = new OID(ESSvaroidint);
  
  private static final OctetString compareOctet = new OctetString(emptybytes);

  /**
   * The hardware layer 
   */
  private final HardwareLayer hardwareLayer;
  
  private TrapReceiver receiver;
  private SocketManager sManager;
  private DatagramSocket setupConnection;  
  
  /** The default port for SNMP traps */
  private int SnmpOriginalTrapPort = 162;

  /** The port to send registration requests on */
  private int SnmpForwardingPort = 49152;
  
  /** Use this port for receiving traps */
  private int SnmpUseThisTrapPort = 49153;

  /** Default value, modified in configuration */
  private boolean attemptToBindToOriginalPort = false;
  
  /**
   * The SNMP version of trap registration message to send
   * to the TPC console; we have 0 here.
   */
  private static final int SnmpVersion = 0;

  /**
   * When incrementing the port numbers, these are the
   * max and minimum ports numbers to 
   * use. 
   */
  private static final int maxPortNumber = 0xFFFF; // 65535
  private static final int minPortNumber = 0x0401;
  
  
  /** One hour */
  private static final int sleepPeriod=60*60*1000;
    
  /** One minute */
  private static final int shortSleepPeriod=1000*60;
 
    
  /** 
   * Stop can be modified by threads other than this thread, 
   * signal if the Thread should stop.  Usually to allow
   * cleaning up nicely. 
   */
  private volatile boolean stop = false; 

  /**
   * Constructor
   * 
   * @param hardwareLayer The hardware layer that receives the pair events.
   */
  public ESSSnmpListener(HardwareLayer hardwareLayer) throws ESSSnmpException
  {
    // Configured values replace the field defaults; the receive port is not configurable and
    // starts at 49153.
    super("SnmpListener");
    
    // Reference hardware layer, get the configuration
    this.hardwareLayer = hardwareLayer;
    SnmpOriginalTrapPort = CSMConfiguration.get("SnmpTrapPort", 162);
    SnmpForwardingPort = CSMConfiguration.get("SnmpForwardingPort", 49152);
    attemptToBindToOriginalPort = CSMConfiguration.get("SnmpBindToTrapPort", 
    		false );
    	
    StringBuffer buf = new StringBuffer("Configuring socket manager: ");
    buf.append("original trap port=").append(SnmpOriginalTrapPort);
    buf.append(" bind to it? ").append(attemptToBindToOriginalPort);
    buf.append(" forwarding port=").append(SnmpForwardingPort);
    HWLog.log.trace(this, "ESSSnmpListener", buf.toString());
	
    // This object implements TpcSnmpLogInterface; it is registered before the relay is started.
    TpcSnmpLogRegistration.registerLogger(this);
    if(attemptToBindToOriginalPort)
    {
    	// Relay traps from the original trap port
    	sManager = new SocketManager(SnmpOriginalTrapPort, SnmpForwardingPort);
    	sManager.start();
    }
    
    // Create a socket to send registration message
    setupConnection = null;
    try
    {
    	// Unbound socket on an ephemeral port, used only to send registration messages; if it
    	// cannot be created the constructor fails before any receive port is taken.
    	setupConnection = new DatagramSocket();
    }
    catch(Exception e)
    {
    	HWLog.log.exception(this, "ESSSnmpListener", e);
    	throw new ESSSnmpException(e.toString());
    }
    
    receiver = null;
    int numTries=0;
    // At most 1000 bind attempts, moving up one port per failure, e.g. if 49153 to 49155 are taken
    // the receiver binds to 49156.
    while(receiver == null && numTries++ < 1000)
    {
    	try
    	{
    		receiver = new TrapReceiver(SnmpUseThisTrapPort);
    	}
    	catch(SocketException ex)
    	{
    		SnmpUseThisTrapPort++;
    		// Past 65535 the search wraps to 1025 rather than 0, so it stays above the well-known
    		// ports.
    		if(SnmpUseThisTrapPort > maxPortNumber)
    		{
    			SnmpUseThisTrapPort = minPortNumber;
    		}
    	}
    }
    
    // All 1000 attempts failed; without a receiver there is nothing to register, so construction
    // fails.
    if(receiver == null)
    {
		HWLog.log.trace(this, "ESSSnmpListener", "Could not find a free port, throwing exception");
    	throw new ESSSnmpException(new StringBuffer("Could not find a free port for the TrapReceiver: ")
			.append("Will not be able to receive SNMP traps: ").toString());
    }
    
	HWLog.log.trace(this, "ESSSnmpListener", "Listening for forwarded SNMP msgs over port " + SnmpUseThisTrapPort);
    try
    {
    	// Start receiving messages, let this thread send
    	// out registration messages
    	Thread tr = new Thread(receiver);

    	// The receiver runs on its own thread. Any failure here becomes an ESSSnmpException, so a
    	// listener that was constructed has a started, subscribed receiver.
    	tr.start(); // Start the trap receiver
    	// This object is both listener and filter, so handle only sees traps that filter accepted.
    	receiver.subscribe(this, this);
    	HWLog.log.exit(this, "startListener()", new StringBuffer("SNMP Listener Successfully Started").toString());
    }
    catch (Throwable ex) 
    {
    	HWLog.log.exit(this, "startListener()", new StringBuffer("Exception caught starting up SNMP trap listener (")
    		.append(ex.getClass().getName()).append("): ").append(ex.getMessage()).toString());
    	HWLog.log.exception(this, "startListener()", ex);
    	throw new ESSSnmpException(new StringBuffer("Exception starting the TrapReceiver: ")
    		.append("Will not be able to receive SNMP traps: ").append(ex.getMessage()).toString());
    }
  }
    
  /**
   * stop is checked only between sleeps, so after stopListener the loop can stay asleep for up to
   * an hour unless the thread is interrupted.
   */
  public final void run()
  {
	  while(!stop)
	  {
		  /*
		   * Send the SNMP registration message
		   * every hour.  If the message fails, then
		   * recreate the socket and try again in
		   * three minutes.
		   */
		  if(sendRegistration(setupConnection, SnmpUseThisTrapPort, 
				  SnmpVersion) == true)
		  {
			  // An interrupt only ends the sleep early; the loop then checks stop again.
			  try {sleep(sleepPeriod);} 
			  catch (InterruptedException e) {}
		  }
		  else
		  {
			try 
			{
				if(setupConnection != null)
				{
					setupConnection.close();
				}
				// If this fails, setupConnection stays closed, the next send fails too, and the
				// three-minute retry cycle repeats.
				setupConnection = new DatagramSocket();
			}
			catch(Exception e)
			{
				HWLog.log.exception(this, "run", e); 
			}
			  // 3 x 60000 ms, i.e. three minutes between failed attempts.
			  try {sleep(shortSleepPeriod*3);} catch (InterruptedException e) {}
		  }
	  }
	  
	  // Stop and clean up nicely;
	  if(receiver != null)
	  {
		  receiver.terminate();
	  }
  }
  
  /**
   * Stop listener; cleanly stops running thread and 
   * associated SNMP trap receiver. 
   */
  public void stopListener()
  {
    // On a normal stop, terminate is called here and again when run leaves its loop.
    if(receiver != null)
    {
    	this.receiver.terminate();
    }
	  
    // Set after the receiver is told to terminate; run sees it at its next loop check.
    stop = true; // will be used in the next "run" method;
  }
  
  /**
   * Method handle is called by the SnmpTrapListener to handle a SNMP trap.
	 * handle should not clear the subscription list, but rather leave all 
	 * the SnmpTrapListeners in place for future use.
	 * 
	 * @param trap The SnmpTrap to handle.
	 */
  public void handle(SnmpTrap trap)
	{
		HWLog.log.entry(this, "handle(SnmpTrap)", new StringBuffer("SNMP Trap: ").append(trap.toString()).toString());
		try 
		{
			/*
			 * There are many things that can be wrong with the message that we
			 * received, but the first thing is to check the OID.
			 */
			/* The first "VarBind" should be the PPRC ESS trap type; check to see that it is */
			String errorstring = "none";
			// Only traps whose first varbind has exactly the OID ESSvaroid are processed; anything
			// else returns without an event.
			SnmpVarBind firstTrapVar = trap.firstVarBind();
			if (ESSvaroid.compareTo(firstTrapVar.get_oid()) != 0) 
			{
	       HWLog.log.exit(this, "handle(SnmpTrap)", new StringBuffer("Not the correct OID: ").append(trap.toString()).toString());
	    	return;
	    }

			/* Now check if the value of the first var bind is an Octet string */
			Object trapVal = firstTrapVar.get_value();
			String trapValString = null;
			// Exact class match, so a subclass of OctetString is rejected as well.
			if (trapVal.getClass() != compareOctet.getClass()) 
			{
	       HWLog.log.exit(this, "handle(SnmpTrap)", new StringBuffer("Not an OctetString type class: ").append(trap.toString()).toString());
	    	return;
			}

			/*
			 * Now get the info from the trap.
			 */
			trapValString = ((OctetString) trapVal).toDisplayString();
			/*
			 * Get some of the info:
			 *
			 * Example:
			 * 
			 * . 1.3.6.1.4.1.2.6.130.3.2 = ABC123. PPRC TRAP. TCPIP = xxx.xxx.xxx.xxx need the
			 * TCPIP addr for the SEC device type. . 1.3.6.1.4.1.2.6.130.3.3 = "" . 1.3.6.1.4.1.2.6.130.3.4 = STATE. PPRC TRAP. TCPIP =
			 * host1.example. COD00481I LSS 0x12 FlashCopy pairs have been terminated .
			 * 1.3.6.1.4.1.2.6.130.3.5 = ABC123. PPRC TRAP. TCPIP = host1.example.
			 * COD00482I LSS 0x11 FlashCopy pairs have been terminated
			 * 
			 * .1.3.6.1.4.1.2.6.130.3.2 / ABC123.
			 * 
			 * Because the slash and stuff was so hard to do with
			 * toDisplayString(), we will break this up into bits. First check to
			 * see we have the string "PRI: " in there somewhere, then break it out.
			 *  For the primary and secondary, everything is defined so let's just
			 * do this by the location in the string.
			 *  
			 */
			int primaryIndex = trapValString.indexOf("\nPRI: ");
			if(primaryIndex < 0)
			{
			    HWLog.log.exit(this, "handle(SnmpTrap)",
			    		new StringBuffer("Format of tramp message not understood; can't find PRI (primaryIndex): ")
			    			.append(trap.toString()).toString());
				return;
			}
			// SEC is searched from the PRI position, so it must follow it; the PRI text is
			// everything between the two markers. The +6 offsets below skip the six characters of
			// "\nPRI: " and "\nSEC: ".
			int secondaryIndex = trapValString.indexOf("\nSEC: ",
					primaryIndex);
			if(secondaryIndex < 0)
			{
			    HWLog.log.exit(this, "handle(SnmpTrap)",
			    		new StringBuffer("Format of tramp message not understood; can't find SEC (secondaryIndex): ")
			    			.append(trap.toString()).toString());
				return;
			}

			// Get the primary token
			StringTokenizer priTokens = new StringTokenizer(trapValString
					.substring(primaryIndex + 6, secondaryIndex));
			/*
			 * The primary line should have six tokens
			 */
			if (priTokens.countTokens() != 6) 
			{
			    HWLog.log.exit(this, "handle(SnmpTrap)",
			    		new StringBuffer("Format of message is not understood; not enough words in text line in priTokens: ")
			    			.append(trap.toString()).toString());
				return;
			}
			// PRI tokens in order: ignored word, type and model, full serial, LSS (hex), volume
			// (hex), reason code.
			priTokens.nextToken(); // skip the first word
			String sourceTypeAndModel = priTokens.nextToken();
			// First four characters are the type, e.g. "ABCD123" gives "ABCD"; a shorter token
			// throws and is logged by the catch below.
			String sourceType = sourceTypeAndModel.substring(0, 4);

			String sourceFullSerial = priTokens.nextToken();
			// e.g. "XYZ12345" gives "12345"; a token shorter than three characters throws.
			String sourceSerial = sourceFullSerial.substring(3); // skip the first three characters
			// Hex, e.g. "1A" gives 26; a non-hex value throws NumberFormatException and the trap
			// is dropped by the outer catch.
			int sourceLSS = Integer.parseInt(priTokens.nextToken(), 16);
			int sourceVolume = Integer.parseInt(priTokens.nextToken(), 16);
			// Reason code may not be a hex number, so be careful
			String sourceRC = priTokens.nextToken();
			// -1 marks a reason code that was not hex; the event is still sent.
			int sourceReasonCode = -1;
			try
			{
				sourceReasonCode = Integer.parseInt(sourceRC, 16);
			}
			catch (NumberFormatException x)
			{
				sourceReasonCode = -1;
			}

			// Get the secondary token
			StringTokenizer secTokens = new StringTokenizer(trapValString
					.substring(secondaryIndex + 6));
			/*
			 * The secondary line should have 5 tokens
			 */
			if (secTokens.countTokens() != 5) 
			{
			    HWLog.log.exit(this, "handle(SnmpTrap)",
			    		new StringBuffer("Format of message is not understood; not enough words in text line in secTokens: ")
			    			.append(trap.toString()).toString());
				return;
			}
			// SEC tokens: ignored word, type and model, serial, LSS, volume; no reason code.
			// Everything after the SEC marker is counted, so trailing text changes the count and
			// the trap is dropped.
			secTokens.nextToken(); // skip the first word
			
			String targetTypeAndModel = secTokens.nextToken();
			String targetType = targetTypeAndModel.substring(0, 4);
			
			String targetFullSerial = secTokens.nextToken();
			String targetSerial = targetFullSerial.substring(3); // skip the first three characters
			int targetLSS = Integer.parseInt(secTokens.nextToken(), 16);
			int targetVolume = Integer.parseInt(secTokens.nextToken(), 16);

		    // Volume names take the form "type.serial", e.g. "ABCD.12345".
		    ESSVolumeIdentification sourceVol = new ESSVolumeIdentification(
		    		new StringBuffer(sourceType).append(".").append(sourceSerial).toString(), 
		    		sourceLSS, sourceVolume);
		    ESSVolumeIdentification targetVol = new ESSVolumeIdentification(
		    		new StringBuffer(targetType).append(".").append(targetSerial).toString(),
		    		targetLSS, targetVolume);
		    ESSContinuousRelationship relationship = new ESSContinuousRelationship(sourceVol, targetVol, "SUSPENDED");
		    
		    /*
		     * Both the source and the target are reported as suspended.
		     */
		    relationship.setSourceState(2);
		    relationship.setTargetState(2);
		    relationship.setStateChangeReasonCode(sourceReasonCode);
		    
			int eventType = 3;
			
			PairStateChangeEvent pairEvent = new PairStateChangeEvent(eventType, (Relationship) relationship);
		    
		    // Any exception from here on is logged by the catch below and never reaches the trap
		    // receiver.
		    hardwareLayer.sendEvent(pairEvent);

		    HWLog.log.exit(this, "handle(SnmpTrap)", new StringBuffer("Pair Event: ")
		    	.append(pairEvent.toString()).append(": trap=").append(trap.toString()).toString());
		} 
    catch (Throwable ex) 
    {
    	HWLog.log.exit(this, "handle(SnmpTrap)", new StringBuffer("Exception caught for SNMP trap (")
    		.append(ex.getClass().getName()).append("): ")
    			.append(trap.toString()).toString());
    	HWLog.log.exception(this, "handle(SnmpTrap)", ex);
    }
  }
  
  /**
   * Method filter is called by the SnmpTrapListener to filter for the trap message 
   * of interest.
   *
   * @param trap The SnmpTrap to filter.
   */
  public boolean filter(SnmpTrap trap)
  {
  	try
    { 
      // Accepted only when the enterprise equals ESSoid and the specific trap is 200; an exception
      // while checking also rejects the trap.
      if (ESSoid.compareTo(trap.enterprise) == 0 
          && trap.specificTrap == 200) 
      {
        return true;
      }
      HWLog.log.trace(this, "filter(SnmpTrap)", new StringBuffer("Invalid trap type; trap not processed: ")
  			.append(trap.toString()).toString());
      return false;
    } 
    catch (Throwable ex) 
    {
      HWLog.log.trace(this, "filter(SnmpTrap)", new StringBuffer("Exception encountered in snmp.filter (")
     		.append(ex.getClass().getName()).append( "): ")
     			.append(trap.toString()).toString());
      HWLog.log.exception(this, "filter(SnmpTrap)", ex);
      return false;
    }
  }
  
  /**
   * Sends a registration message "version:portNumber" to the
   * local host on SnmpForwardingPort.  This tells the TPC console
   * to forward the SNMP traps it receives to the given port.
   * 
   * @param socket The socket to send the registration message on.
   * @param portNumber The local port the SNMP traps will be received on.
   * @param version The current "version" of SNMP trap forwarding we're using.
   * @return True if the registration message was successful; otherwise, false. 
   */
  private boolean sendRegistration(DatagramSocket socket, int portNumber, int version)
  {
  	boolean successful = false;
  	
  	try
  	{
  		// e.g. version 0 and port 49153 give "0:49153".
  		String msg = Integer.toString(version)+":"+Integer.toString(portNumber);
    	// msg.length() is used as the byte count; the message is digits and a colon only, so it
    	// matches the byte length.
    	DatagramPacket p = new DatagramPacket(msg.getBytes(),
    		msg.length(),
    			NetworkHelper.getLocalHost(), SnmpForwardingPort);
			socket.send(p);
			successful = true;
    }
    catch (Exception e) 
    {
    	HWLog.log.trace(this, "sendRegistration", "Exception: could not send DatagramPacket because: "+e.getMessage());
    }
    return successful;
  }
  
  /**
   * TpcSnmpLogInterface callbacks are written to HWLog.
   */
  public void sendTrace(Object obj, String method, String text)
  {
    HWLog.log.trace(obj, method, text);
  }
  
  public void sendException(Object obj, String method, Throwable t)
  {
    HWLog.log.exception(obj, method, t);
  }
}
