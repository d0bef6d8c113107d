package com.ibm.csm.server.openswap.comm.msg;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.ConnectionException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.HSConfigPair;
import com.ibm.csm.server.openswap.HSConfigPairFormatter;
import com.ibm.csm.server.openswap.PrerequisiteCheck;
import com.ibm.csm.server.openswap.Session;
import com.ibm.csm.server.openswap.comm.MessageType;
import com.ibm.csm.server.openswap.comm.Packet;
import com.ibm.csm.server.openswap.comm.SessionOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * OpenSwap message that sends the HyperSwap configuration of a session, limited to the pairs
 * on supported hardware, to the HS agent.
 */
public class SetConfiguration implements IConfigCommand {
  private Session<HSConfigPair> session;
  private boolean force = false;

  private ResponseCode responseCode = ResponseCode.Success;

  private static final int SECONDS_PER_PAIR = CSMConfiguration.get("hs.seconds.per.pair", 2);
  /**
   * 1536 seconds, the default cap on the SetHSConfig timeout.
   */
  private static final int MAX = 24 * 64;
  private static final int SECONDS_MAX_TIMEOUT = CSMConfiguration.get("hs.seconds.set.max.timeout", MAX);

  private final SupportedHardwareAnalysis supportedHardwareAnalysis;
  private int loadedPairCount = 0;

  /**
   * Creates a new instance of SetHSConfig for the specified session.
   * 
   * @param session
   */
  public SetConfiguration(final Session<HSConfigPair> session) {
    this.session = session;
    
    SupportedHardwareAnalyzer supportedHardwareAnalyzer = new SupportedHardwareAnalyzer(session);
    // The hardware analysis runs once, here. Pairs added to the session afterwards are not in what
    // gets sent.
    this.supportedHardwareAnalysis = supportedHardwareAnalyzer.analyzeSession();
  }

  /**
   * Sets whether the session is written with the Force flag.
   * 
   * @param force true to send the session with the Force flag
   */
  public void setForce(final boolean force) {
    this.force = force;
  }

  @Override
  public Collection<PrerequisiteCheck> checkPrerequisites() {
    Collection<PrerequisiteCheck> preReqChecks = new ArrayList<PrerequisiteCheck>();
    preReqChecks.add(this.supportedHardwareAnalysis);

    preReqChecks.add(new NoUnknownPairsPrerequisite(session));

    return preReqChecks;
  }

  @Override
  public SessionList execute(final Connection connection) throws ConnectionException {
    try {
      Packet setConfigurationPacket = createSetConfigPacket();
      
      long timeout = calcTimeout();
      setConfigurationPacket.setSuggestedTimeout(timeout);
      
      Packet responsePacket = connection.send(setConfigurationPacket);
      
      return parseResponsePacket(responsePacket);
    }
    catch (IOException ioe) {
      Log.exception(this, "execute(Connection)", ioe);
      // An IOException while building or sending the packet is reported as IWNR5528E, naming the
      // session and the connection.
      throw new ConnectionException("IWNR5528E", session.getName(), connection.getDescriptor().getDisplayName());
    }
  }
  
  public void setLoadedPairCount(final int pairCount) {
	  this.loadedPairCount = pairCount;
  }
  
  private int getPairCountForTimeout() {
	  // Uses the larger of the loaded count set from outside and the session's own pair count.
	  return Math.max(loadedPairCount, session.getPairs().size());
  }
  
  private long calcTimeout() {
	  long numPairs = getPairCountForTimeout();
	  
	  // The 1000L keeps the product in long milliseconds. With the defaults, 100 pairs give
	  // 200,000 ms. 1000 pairs give 2,000,000 ms, cut to 1,536,000 ms; the cap is reached at 768
	  // pairs.
	  long timeout = numPairs * (SECONDS_PER_PAIR * 1000L);
	  timeout = Math.min(timeout, SECONDS_MAX_TIMEOUT * 1000L);
	  
	  return timeout;
  }
  
  @Override
  public ResponseCode getResponseCode() {
    return this.responseCode;
  }

  /**
   * Creates the set configuration packet that will be send to the HS agent
   * 
   * @return The packet to be sent to the HS agent
   * @throws IOException error writing the packet data
   */
  protected Packet createSetConfigPacket() throws IOException {
    SessionOutputStream out = new SessionOutputStream();

    // The session entry is written before its pairs. Force only adds a flag to that entry.
    if (this.force) {
      out.write(session, SessionOutputStream.Flags.Force);
    }
    else {
      out.write(session);
    }

    // there will only be pairs on supported hardware here, due to the
    // supportedHardwareCheck
    Collection<HSConfigPair> pairsOnSupportedHardware = supportedHardwareAnalysis.getPairsOnSupportedHardware();

    // Pairs on unsupported boxes are left out, although the timeout still counts every pair in the
    // session.
    out.write(pairsOnSupportedHardware, new HSConfigPairFormatter());

    return new Packet(MessageType.SET_HS_CONFIG, out.toByteArray());
  }

  /**
   * Parses the SetHSConfig response message from the HS agent.
   * 
   * @param packet packet received from the HS agent in response to the SetHSConfig
   * @return The sessions parsed from the response
   * @throws ConnectionException the response could not be parsed
   */
  protected SessionList parseResponsePacket(final Packet packet) throws ConnectionException {
    try {
      final SetConfigResponseParser parser = new SetConfigResponseParser(packet);
      final SessionList sessions = parser.parse();
      // The response code is set only after a successful parse. On failure it keeps its previous
      // value.
      responseCode = sessions.getResponseCode();
      return sessions;
    }
    catch (IOException ioe) {
      Log.exception(this, "parseResponsePacket", ioe);

      throw new ConnectionException(null, "IWNR7008E");
    }
  }

  public Session<HSConfigPair> getSession() {
    return session;
  }
}
