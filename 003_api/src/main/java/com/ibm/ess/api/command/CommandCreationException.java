package com.ibm.ess.api.command;

/**
 * This exception class is thrown if there is a problem occurred while creating a
 * command. 
 *
 */
public class CommandCreationException extends Exception {

	/** Unique number used by Java for serialization */
	private static final long serialVersionUID = 6233243356270617550L;

	/**
	 * Standard constructor.
	 * 
	 * @param msg
	 */
	public CommandCreationException(String msg) {
		super(msg);
	}
	
	/**
	 * Constructor to wrap another exception.
	 * 
	 * @param msg
	 * @param cause
	 */
	public CommandCreationException(String msg, Throwable cause) {
		// Keeps the cause, for example the encoding error from setSlaves, in the stack trace.
		super(msg, cause);
	}
}
