/*
 * Packs a message ID and its inserts into a CmdResult, optionally with a cause or the
 * configuration involved, so a handler can store that result on a session's pairs.
 */
package com.ibm.csm.server.openswap;

import com.ibm.csm.common.results.CmdResult;

/**
 * The <code>ConfigurationException</code> class is the exception thrown from the
 * load or purge configuration calls.
 */
public class ConfigurationException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	private CmdResult cmdResult = null;
	private Configuration<?> configuration = null;
	
	
	public ConfigurationException(String msgID) {
		// No inserts becomes an empty insert array.
		this(msgID, new String[0]);
	}
	
	public ConfigurationException(String msgID, String... inserts) {
		cmdResult = new CmdResult(msgID, inserts);
	}
	
	public ConfigurationException(String msgID, Throwable cause, String... inserts) {
		super(cause);
		cmdResult = new CmdResult(msgID, inserts);
	}
	
	/**
	 * Only this constructor sets the configuration; with the others getConfiguration returns null.
	 */
	public ConfigurationException(Configuration<?> configuration, String msgID, String... inserts) {
		cmdResult = new CmdResult(msgID, inserts);
		this.configuration = configuration;
	}
	
	public Configuration<?> getConfiguration() {return configuration;}
	
	public CmdResult getCmdResult() {return cmdResult;}
	
}
