/*
 * Receives events from EventService one at a time per queue; a thrown SocketException gets it
 * unregistered.
 */
package com.ibm.csm.server.communication;

import com.ibm.csm.common.communication.CSMEvent;

import java.io.IOException;

/**
 * Listeners that are registered with the {@link EventService} rather than a server client connection.
 * 
 */
public interface InternalEventListener {
    
    public void event(CSMEvent event) throws IOException;
}
