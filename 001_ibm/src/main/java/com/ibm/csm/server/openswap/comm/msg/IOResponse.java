package com.ibm.csm.server.openswap.comm.msg;

import com.ibm.csm.server.openswap.HostPair;
import com.ibm.csm.server.openswap.IOPair;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Wrapper class for an IO Command response
 *
 */
public class IOResponse {

    private Collection<IOCommandResponse> responses;
    /**
     * Null until setIOCommandErrorMsgKey is called.
     */
    private String msgKey;
    
    public IOResponse() {
        responses = new ArrayList<IOCommandResponse>();
    }
    
    public String getIOCommandErrorMsgKey() {
        return msgKey;
    }

    public void setIOCommandErrorMsgKey(String msgKey) {
        this.msgKey = msgKey;
    }

    public void addCommandResponse(IOCommandResponse response) {
        this.responses.add(response);
    }
    
    public void addCommandResponses(Collection<IOCommandResponse> responses) {
        // A null collection throws NullPointerException from addAll.
        this.responses.addAll(responses);
    }
    
    public Collection<IOCommandResponse> getResponses() {
        return responses;
    }
    
    /**
     * Returns the collection of failed pairs across all command responses
     * NOTE: each Host Pair inside this one contains the Connection for
     * which the host pair was found at.
     * 
     * @return failedPairs from all IO command responses.
     */
    public Collection<HostPair<IOPair>> getFailedPairs() {
        // A new list is built on each call, with pairs in response order.
        ArrayList<HostPair<IOPair>> pairs = new ArrayList<HostPair<IOPair>>();
        for(IOCommandResponse response : responses) {
            pairs.addAll(response.getFailedPairs());
        }
        return pairs;
    }

    /**
     * Returns whether or not the response is considered successful. This is true
     * when every command response returned a successful response
     * 
     * @return if the IO command response was successful.
     */
    public boolean isSuccessful() {
        // No responses count as failure, not as success.
        if(responses.isEmpty()) {
            return false;
        }
        for(IOCommandResponse response : responses) {
            // Stops at the first response that did not succeed.
            if(!response.isSuccessful()) {
                return false;
            }
        }
        return true;
    }
}
