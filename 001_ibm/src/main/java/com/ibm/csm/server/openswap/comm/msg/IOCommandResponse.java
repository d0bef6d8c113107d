package com.ibm.csm.server.openswap.comm.msg;

import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.openswap.HostPair;
import com.ibm.csm.server.openswap.IOPair;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Response of an IO command for a single session on a single connection.
 *
 */
public class IOCommandResponse {
    
    private String sessionName;
    private Connection connection;
    private ArrayList<HostPair<IOPair>> failedPairs;
    /**
     * The constructor always replaces this initial Unknown.
     */
    private ResponseCode responseCode = ResponseCode.Unknown;
    
    // TODO: Eventually use the session object instead of a session name?
    public IOCommandResponse(String sessionName, Connection connection, ResponseCode responseCode) {
        this.failedPairs = new ArrayList<HostPair<IOPair>>();
        this.sessionName = sessionName;
        this.connection = connection;
        this.responseCode = responseCode;
    }
    
    public String getSessionName() {
        return sessionName;
    }
    
    public Connection getConnection() {
        return connection;
    }
   
    public Collection<HostPair<IOPair>> getFailedPairs() {
        // Returns the live list that addFailedPair appends to.
        return failedPairs;
    }
    
    public void addFailedPair(IOPair pair) {
        // Each failed pair is wrapped with this response's connection, so the host it came from
        // travels with it.
        failedPairs.add(new HostPair<IOPair>(pair, connection));
    }
    
    /**
     * Returns whether or not the response is considered successful. This is true
     * when the response code is successful AND no pairs failed.
     * 
     * @return if the IO command response was successful.
     */
    public boolean isSuccessful() {
        // Both are required: a Success code with any failed pair, or no failed pairs with a
        // non-success code, is not successful.
        return (failedPairs.isEmpty() && getResponseCode() == ResponseCode.Success);
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }
    
    public void setResponseCode(ResponseCode code) {
        this.responseCode = code;
    }
}
