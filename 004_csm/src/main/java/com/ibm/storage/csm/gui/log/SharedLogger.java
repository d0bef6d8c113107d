/*
 * Builds a logger that takes over another Logger's underlying logger, handler and filter while
 * reporting under its own owner's class name. Output therefore goes through the base logger's
 * setup.
 */
package com.ibm.storage.csm.gui.log;

import com.ibm.log.StreamHandler;
import com.ibm.storage.csm.gui.util.ConfigurationManager;

import java.io.Serializable;

public class SharedLogger extends Logger implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public SharedLogger(Logger baseLogger, Class<? extends Object> owner) {
		this.owner = owner;
		this.name = this.getClassName();
		logger = baseLogger.logger;
		handler = baseLogger.handler;
		filter = baseLogger.filter;
	}

	@Override
	public StreamHandler setupHandler(ConfigurationManager config) {
		// No handler is created here. Output relies only on the handler copied from the base
		// logger in the constructor.
		StreamHandler newHandler = null;
        return newHandler;
	}

}
