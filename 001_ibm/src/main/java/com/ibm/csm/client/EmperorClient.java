package com.ibm.csm.client;

/**
 * A handler of the emperor debug commands: a command number followed by its arguments, separated
 * by '?'.
 */
public abstract class EmperorClient {

	/**
	 * Runs the command.
	 * 
	 * @return 0 on success
	 */
	public abstract int execute(String name, String extendedData) throws NumberFormatException;
}
