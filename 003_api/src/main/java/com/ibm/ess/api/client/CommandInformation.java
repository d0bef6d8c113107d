/*
 * Tracks the outcome of one client command so that a caller can block until the result arrives.
 * The id comes from the command ID generator when the object is built. callWait and setResultData
 * both lock this instance: setResultData stores the return code and data, marks the command
 * completed and wakes any waiter. Equality and hashing use only the id.
 */
package com.ibm.ess.api.client;

import com.ibm.ess.api.tools.Logger;

/**
 * Holds information for a given command: the return code, the response data,
 * and whether the command is completed.
 * 
 * callWait() blocks until setResultData() is called or the timeout expires.
 */
public final class CommandInformation {
	
	public final int commandID;

	private int returnCode;

	private byte[] responseData = new byte[0];
	
	private boolean commandCompleted = false;

	public CommandInformation(SocketCommunicationHandler handler) {
		this.commandID = handler.getCommandIDGenerator().nextClientCommandID();
	}


    public CommandInformation( SocketCommunicationHandler.ClientCommandIDGenerator commandIDGenerator ) {
        this.commandID = commandIDGenerator.nextClientCommandID();
    }

    /**
     * Returns at once if the timeout is 0 or less, or if the command has already completed. A
     * spurious wakeup or an expired timeout can return while commandCompleted is still false, so
     * callers should check isCommandCompleted.
     */
    public synchronized void callWait( int timeout ) {
        if ( timeout > 0 && !commandCompleted ) {
            try {
                this.wait( timeout );
            } catch ( InterruptedException ex ) {
                // Restores the interrupt flag that was cleared when InterruptedException was
                // thrown.
                Thread.currentThread().interrupt();
                Logger.exception( this, "callWait(int)", ex );
            }
        }
    }

    /**
     * Because commandCompleted is set under the same lock that callWait checks, a result delivered
     * before the wait starts is not missed.
     */
    public synchronized void setResultData( int returnCode, byte[] responseData ) {
        this.returnCode = returnCode;
        this.responseData = responseData;
        this.commandCompleted = true;
        this.notifyAll();
    }


	public int getCommandID() {
		return commandID;
	}


	public boolean isCommandCompleted() {
		return commandCompleted;
	}


	public int getReturnCode() {
		return returnCode;
	}


	public byte[] getResponseData() {
		return responseData;
	}
	
	
	/**
	 * Two instances with the same id are equal, even if their results differ.
	 */
	@Override
	public boolean equals(Object obj){
		if(!(obj instanceof CommandInformation)){
			return false;
		}
		CommandInformation obj_Real = (CommandInformation) obj;
		return this.commandID==obj_Real.commandID;
	}
	
	@Override
	public int hashCode(){
		return this.commandID;
	}
}
