package com.ibm.csm.server.openswap.comm.msg;

import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.ConnectionException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.Direction;
import com.ibm.csm.server.openswap.HSConfigPair;
import com.ibm.csm.server.openswap.IOPair;
import com.ibm.csm.server.openswap.Pair;
import com.ibm.csm.server.openswap.PairFormatter;
import com.ibm.csm.server.openswap.Session;
import com.ibm.csm.server.openswap.comm.MessageType;
import com.ibm.csm.server.openswap.comm.Packet;
import com.ibm.csm.server.openswap.comm.PacketReader;
import com.ibm.csm.server.openswap.comm.ProtocolConstants;
import com.ibm.csm.server.openswap.comm.UnexpectedMessageException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Command interface used to send commands to the IO service daemon on the 
 * Host (OpenSwap server).
 * 
 */
public abstract class IOCommand implements
        SessionCommand<Collection<IOCommandResponse>, Connection>, ProtocolConstants {

    private MessageType messageType;
    private Session<HSConfigPair> session;
    private ResponseCode responseCode;

    protected IOCommand(Session<HSConfigPair> session, MessageType messageType) {
        //TODO: Change to accept IO session as IOSession data is used in communications
        this.responseCode = ResponseCode.Unknown;
        this.messageType = messageType;
        this.session = session;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ibm.csm.server.openswap.comm.msg.Command#execute(java.lang.Object)
     */
    @Override
    public Collection<IOCommandResponse> execute(Connection connection)
            throws ConnectionException {

        Collection<IOCommandResponse> sessions = new ArrayList<IOCommandResponse>();
        // The reply must pass the subclass's checkResponseType, or parseResponsePacket throws.
        Packet responsePacket = connection.send(createPacket());

        sessions.addAll(parseResponsePacket(responsePacket, connection));

        return sessions;
    }
    
    @Override
    public ResponseCode getResponseCode() {
        return responseCode;
    }

    /**
     * Creates the packet body of the OpenSwap request (which is a session with no pairs)
     * @return The created packet
     */
    protected Packet createPacket() {

        /*
         * build body of the packet
         */
        StringBuffer buffer = new StringBuffer();
        // The body is two newline-terminated lines and no pairs: "_SESSION_=" plus the name, then
        // the direction value; session "HS1" starts with "_SESSION_=HS1\n".
        buffer.append("_SESSION_=").append(session.getName()).append("\n"); //$NON-NLS-1$
        /*
         * append direction
         */
        buffer.append(session.getDirection().messageValue()).append("\n");

        // getBytes encodes with the platform default charset.
        byte[] body = buffer.toString().getBytes();

        return new Packet(messageType, body);
    }

    /**
     * Parses the packet.
     * 
     * 
     * @param packet
     * @param connection
     * @return
     * @throws ConnectionException
     */
    protected Collection<IOCommandResponse> parseResponsePacket(Packet packet,
            Connection connection) throws ConnectionException {

        Log.entry(this, "parseResponsePacket");

        // Any type other than the one the subclass accepts throws before the body is read.
        if (!checkResponseType(packet.getMessageType())) {
            throw new UnexpectedMessageException("IWNR7020E", packet);
        }

        try {
            
            PacketReader<IOPair> reader = new PacketReader<IOPair>(packet,
                    new IOPairFormatter());
            
            responseCode = reader.getResponseCode(ResponseCode.class, ResponseCode.Unknown);
            
            // A non-success code is only logged here; below it marks every pair as failed.
            if (responseCode != ResponseCode.Success) {
                Log.warning(this, "parseResponsePacket", "Response code was not a success response: " + responseCode);
            }
            
            // TODO: Don't need to do this since IO commands are intensional - they only have one session -> create it using the session we were given :D
            // OR -- create one blank session and add all pairs to that so it's the easiest without updating the interface and changing critical behaviour
            Collection<Session<IOPair>> sessions = reader.getSessions();
            
            ArrayList<IOCommandResponse> commandResponses = new ArrayList<IOCommandResponse>();
            
            // Loop over each session and add errors
            for (Session<IOPair> session : sessions) {

                // One response per session in the packet, each carrying the packet-wide response
                // code.
                IOCommandResponse commandResponse = new IOCommandResponse(
                        session.getName(), connection, responseCode);
                
                // Loop over the pairs from that session
                for (IOPair pair : session.getPairs()) {

                    // If it has an error, add it to the list of failed pairs
                    if (pair.hasError()) {
                        commandResponse.addFailedPair(pair);
                    } else if (responseCode != ResponseCode.Success) {
                        // A pair counts as failed if it is flagged or if the whole response was
                        // not Success, so a failing code marks even pairs without an error.
                        commandResponse.addFailedPair(pair);
                    }
                }
                commandResponses.add(commandResponse);
            }

            return commandResponses;

        } catch (IOException ioe) {
            Log.exception(this, "parseResponsePacket", ioe);
            // The IOException is only logged; the caller receives a ConnectionException with key
            // IWNR7008E.
            throw new ConnectionException(null, "IWNR7008E");
        }
    }

    /**
     * Not really an IOPairFormatter but since we really only have to deal with 1 section size and not send up pair data, well,
     * this is all that's really needed as an abstraction of how pairs are sent upon receipt of an open swap response packet.
     */
    protected static class IOPairFormatter implements PairFormatter<IOPair> {

        @Override
        public String formatPair(Pair p) {
            // TODO: Need to have a formatted pair for the request, but since QUIESCE_IO doesn't have an OpenSwap session
            // maybe restructure this to send some other format, or just create the pair class with a format string,
            // since it shouldn't care anyway -- just depends upon the encoding (formatting) of the message type!!
            return null;
        }
        
        @Override
        public IOPair readPair(String data) {
            // A pair line holds tab-separated source, target, direction and error flag; fewer than
            // four fields throw ArrayIndexOutOfBoundsException.
            String[] pairFields = data.split("\t"); //$NON-NLS-1$

            String source = pairFields[0];
            String target = pairFields[1];
            Direction direction = Direction.parse(pairFields[2]);
            // Only exactly "0" means no error; "00" or an empty field is read as an error.
            boolean error = !"0".equalsIgnoreCase(pairFields[3]); //$NON-NLS-1$

            // Instantiate a new IOPair with the pair read from the response packet.
            IOPair ioPair = new IOPair(source, target);
            ioPair.setDirection(direction);
            ioPair.setHasError(error);

            return ioPair;
        }
    }

    /**
     * Subclasses return true only for the response type that matches their request.
     */
    protected abstract boolean checkResponseType(MessageType messageType);
    
    /**
     * Message key that describes a failure of this command.
     */
    public abstract String getIOCommandErrorMsgKey();

    /* (non-Javadoc)
     * @see com.ibm.csm.server.openswap.comm.msg.SessionCommand#getSession()
     */
    @Override
    public Session<HSConfigPair> getSession() {
        return this.session;
    }
}
