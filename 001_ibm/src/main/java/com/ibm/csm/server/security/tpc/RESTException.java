/*
 * Checked exception for a failed REST call. Next to the usual message and cause it carries an
 * optional message id, which TPCRESTCall fills from a JSON error result. The one-argument form
 * leaves both the id and the cause null.
 */
package com.ibm.csm.server.security.tpc;

/**
 * Thrown when an error response from the REST call has occurred.
 */
public class RESTException extends Exception
{
    private static final long serialVersionUID = 1907474944075333271L;

    private final String msgId;
    
    public RESTException(String msgId, String msg, Throwable cause) {
        super(msg, cause);
        this.msgId = msgId;
    }
    
    public RESTException(String response) {
       this(null, response, null);
    }
    
    /**
     * Retrieves the message id associated with TPC-R message.
     * @return message id.
     */
    public String getMsgId() {
        return this.msgId;
    }
}
