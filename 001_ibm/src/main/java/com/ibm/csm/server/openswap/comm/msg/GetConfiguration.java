/*
 * Asks the host for its HyperSwap configuration and turns the reply into a SessionList of sessions
 * holding HSConfigPair objects. execute sends an empty GET_HS_CONFIG request and passes the reply
 * to parseResponsePacket. That method checks the reply type, then reads a response code followed
 * by blocks made of a "_SESSION_=" header line, two shorts and groups of source, target, direction
 * and status, until the next header or an empty peek. The response code is kept in a field as a
 * side effect, so getResponseCode reflects only the last parse. LocalOpenSwapSession is a minimal
 * in-memory Session that holds each parsed session.
 */
package com.ibm.csm.server.openswap.comm.msg;

import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.ConnectionException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.Direction;
import com.ibm.csm.server.openswap.HSConfigPair;
import com.ibm.csm.server.openswap.Pair;
import com.ibm.csm.server.openswap.PrerequisiteCheck;
import com.ibm.csm.server.openswap.Session;
import com.ibm.csm.server.openswap.Status;
import com.ibm.csm.server.openswap.comm.MessageType;
import com.ibm.csm.server.openswap.comm.Packet;
import com.ibm.csm.server.openswap.comm.PacketInputStream;
import com.ibm.csm.server.openswap.comm.UnexpectedMessageException;
import com.ibm.csm.util.CollectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A command that will ask the host for the HyperSwap configuration and store it.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class GetConfiguration implements IConfigCommand {
    
    // Stays Success until a parse runs; parseResponsePacket then overwrites it, using Unknown when
    // the first string does not name a ResponseCode constant.
    private ResponseCode responseCode = ResponseCode.Success;
    
    /*
     * (non-Javadoc)
     * 1. Send request to get Hyperswap config
     * 2. Parse Response
     * 
     * @see com.ibm.csm.server.openswap.comm.msg.Command#execute(java.lang.Object)
     */
    @Override
    public SessionList execute(Connection connection)
            throws ConnectionException {
        SessionList sessions = new SessionList();
        /*
         * Parse response packet.
         */
        Packet responsePacket = connection.send(new GetHSConfigPacket());
        // A wrong reply type, an IOException or a malformed short surfaces here as an exception
        // from parseResponsePacket, so no partial list is returned.
        sessions.addAll(parseResponsePacket(responsePacket));
        
        return sessions;
    }

    /*
     * (non-Javadoc)
     * Each session will have it's own prerequisite checks.
     * 
     * @see com.ibm.csm.server.openswap.comm.msg.IConfigCommand#checkPrerequisites()
     */
    @Override
    public Collection<PrerequisiteCheck> checkPrerequisites() {
        // Returns a fresh empty list on every call, so callers see no checks run by this command.
        return new ArrayList<PrerequisiteCheck>();
    }
    
    protected SessionList parseResponsePacket(Packet packet)
            throws ConnectionException {
        // Any reply other than GET_HS_CONFIG_RSP is rejected before the body is read.
        if (packet.getMessageType() != MessageType.GET_HS_CONFIG_RSP) {
            throw new UnexpectedMessageException("IWNR7020E", packet);
        }

        try {
            PacketInputStream packetInput = new PacketInputStream(
                    packet.getBody());
            SessionList sessions = new SessionList();
            // The response code is the first data element.
            String line = packetInput.readString();
            responseCode = CollectionUtils.parseEnum(ResponseCode.class, line, ResponseCode.Unknown);
            // Next comes the session name...
            line = packetInput.readString();
            // Read ahead from here to determine that we're getting
            // _session_ data and not pair data.
            while (line.startsWith("_SESSION_=") && packetInput.hasNext()) {
                // Strips the header prefix and surrounding blanks, so "_SESSION_= S1 " yields
                // "S1"; the prefix has no regex metacharacters, so replaceFirst matches it
                // literally.
                String sessionName = line.replaceFirst("_SESSION_=", "").trim();
                short direction = packetInput.readShort();
                // hostType is read to move past it and is only logged, never stored on the
                // session.
                short hostType = packetInput.readShort();

                Log.trace(this, "parseResponsePacket", "sessionName " + sessionName);
                Log.trace(this, "parseResponsePacket", "direction " + direction);
                Log.trace(this, "parseResponsePacket", "hostType " + hostType );
 
                // An empty name creates no session and ends parsing, because line is set to ""
                // below and fails the loop's prefix test; sessions already parsed are still
                // returned.
                if (!"".equals(sessionName)) {
                    LocalOpenSwapSession<HSConfigPair> session = new LocalOpenSwapSession();
                    session.setName(sessionName);
                    session.setDirection(direction);
     
                    // Peeks exactly as many characters as the header prefix, without consuming
                    // them, to tell a new session header from pair data.
                    String peek = packetInput.peek("_SESSION_=".length());
                    // Add pairs for this session...
                    while (!peek.startsWith("_SESSION_=") && !"".equals(peek)) { 
                        // Store pairs for later lookup in bulk...
                        String sourceVol = packetInput.readString(); 
                        String targetVol = packetInput.readString();
                        short pairDirection = packetInput.readShort();
                        short status = packetInput.readShort();
                        // Each pair takes four reads, two volume strings then the direction and
                        // status shorts, which buildPair converts.
                        HSConfigPair p = buildPair(sourceVol, targetVol, pairDirection, status);
        
                        session.addPair(p);
                        peek = packetInput.peek("_SESSION_=".length());
                    }
                    sessions.add(session);
                    // Only a following header is consumed as the next line; otherwise line keeps
                    // the current header, and stopping the outer loop rests on hasNext().
                    if (peek.startsWith("_SESSION_=")) {
                        line = packetInput.readString();
                    }
                    // If it was empty (ie. = "")...then fall out of loop
                } else {
                    line = ""; //$NON-NLS-1$
                }
            }
            return sessions;
        } catch (IOException ioe) {
            Log.exception(this, "parseResponsePacket", ioe);
            // I/O failures are logged and reported as a ConnectionException with key IWNR7008E.
            throw new ConnectionException(null, "IWNR7008E");
        }catch (NumberFormatException nfe) {
            Log.exception(this, "readShort", nfe);
            // A short that fails to parse is logged under the name readShort and reported as an
            // unexpected message carrying the packet.
            throw new UnexpectedMessageException("NumberFormatException Occurred", packet);
        }

    }
    
    // Request packet with an empty body; the host needs only the GET_HS_CONFIG type.
    static class GetHSConfigPacket extends Packet {
        public GetHSConfigPacket() {
            super(MessageType.GET_HS_CONFIG, new byte[0]);
        }
    }
    
    /**
     * build host pair object from different host pair fields.
     * 
     * @param source
     * @param target
     * @param direction
     * @param status
     * @return HSConfigPair
     */
    protected HSConfigPair buildPair(String source,
            String target, short direction, short status) {
        // The raw shorts are mapped through Direction.parse and Status.parse; the source and
        // target strings are passed through unchanged.
        HSConfigPair p = new HSConfigPair(source, target);
        p.setDirection(Direction.parse(direction));
        p.setStatus(Status.parse(status));
        
        return p;
    }

    @Override
    public ResponseCode getResponseCode() {
        return responseCode ;
    }
    
    /**
     * A very simple implementation of a real session
     */
    protected static class LocalOpenSwapSession<P extends Pair> implements Session<P> {
        
        protected String name;
        /**
         * Forward until setDirection is called with the value read from the reply.
         */
        protected Direction direction = Direction.Forward;
        protected Collection<P> pairs;
        
        // TODO: Make the pair collections immutable
        public LocalOpenSwapSession() {
            // Pairs are kept in the order they appear in the reply; getPairs returns this list
            // itself, so callers can change it.
            pairs = new ArrayList<P>();
        }
        
        public void setDirection(short directionValue) {
            this.direction = Direction.parse(directionValue);
        }

        /*
         * (non-Javadoc)
         * @see com.ibm.csm.server.openswap.Session#getDirection()
         */
        @Override
        public Direction getDirection() {
            return direction;
        }

        @Override
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public Collection<P> getPairs() {
            return pairs;
        }

        @Override
        public Collection<P> getUnknownPairs() {
            // Returns the same list as getPairs, so every stored pair is also reported here.
            return pairs;
        }
        
        public void addPair(P pair) {
            pairs.add(pair);
        }
        
    }
}
