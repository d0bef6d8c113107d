package com.ibm.csm.server.openswap.comm.msg;

import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.Volume;
import com.ibm.csm.server.openswap.comm.MessageType;
import com.ibm.csm.server.openswap.comm.Packet;
import com.ibm.csm.server.openswap.comm.ProtocolConstants;
import com.ibm.csm.util.CollectionUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.derby.iapi.services.io.ArrayInputStream;

/**
 * This class represents the information received in a CHK_HS_ACTION sent from the Host 
 * indicating that an adapter error has occurred for a particular host disk (very likely a mirror).
 */
public class CheckHyperswapAction implements ProtocolConstants {
    
    
    /**
     * All four fields are set only by parsePacket and stay null for any line the body does not
     * supply.
     */
    private String sessionName;
    private Volume volume;
    private ErrorCode error;    
    private String detailedErrorMessage;
    
    /**
     * Error codes that can accompany a CHK_HS_ACTION
     */
    private enum ErrorCode {
        Unknown,
        NoPathAvailable,
        AdapterError,
        CheckCondition
    }
    
    /**
     * Constructor
     * @param packet - CHK_HS_ACTION packet
     */
    public CheckHyperswapAction(Packet packet) {
        parsePacket(packet);
    }

    /**
     * Obtains the information stored in this packet
     * @param packet - CHK_HS_ACTION packet
     */
    protected void parsePacket(Packet packet) {
        final String METHOD = "parsePacket";
        Log.entry(this, METHOD);
        // Rejects any other message type before reading, so the line layout below is only ever
        // applied to a CHK_HS_ACTION body.
        if (packet.getHeader().getType() != MessageType.CHK_HS_ACTION) {
            throw new IllegalArgumentException("Packet is not of type CHK_HS_ACTION");
        }
        
        try {
            // The body is read as text lines in the platform default charset, and readLine returns
            // null once the lines run out.
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    new ArrayInputStream(packet.getBody())));
            
            // 1st line is the session name
            String sessionInformation = in.readLine();
            // An empty body leaves sessionName null instead of failing.
            if ( sessionInformation != null ) {
                // Every occurrence of the prefix is removed, not just a leading one; for example
                // "_SESSION_=HS1" gives "HS1".
                sessionName = sessionInformation.replace("_SESSION_=", ""); //$NON-NLS-1$
            }
            
            // 2nd line is the volume
            volume = new Volume(in.readLine());
            
            // 3rd line is the error type
            String errorCodeString = in.readLine();
            // Unknown is passed as the fallback value when this line is parsed into an ErrorCode.
            error = CollectionUtils.parseEnum(ErrorCode.class, errorCodeString, ErrorCode.Unknown); 
           
            // 4th line is the detailed error message (which may not exist)
            detailedErrorMessage = in.readLine();
            
        } catch (IOException ioex) {
            // A read failure is only logged, so fields not yet read keep null and the constructor
            // still returns normally.
            Log.exception(this, METHOD, ioex);
        }
        
        Log.exit(this,METHOD);
    }
    
    /**
     * Get session name
     * @return Session name
     */
    public String getSessionName() {
        return sessionName;
    }
    
    /**
     * Get Host disk
     * @return Host disk found in this packet
     */
    public Volume getVolume() {
        return volume;
    }
    
    /**
     * Get error code
     * @return Error code found in this packet
     */
    public ErrorCode getErrorCode() {
        return error;
    }
    
    /**
     * Get error message
     * @return Detailed error message found in this packet (may be null if one did not exist)
     */
    public String getDetailedErrorString() {
        return detailedErrorMessage;
    }

}
