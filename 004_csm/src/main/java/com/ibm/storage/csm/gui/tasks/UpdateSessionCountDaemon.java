package com.ibm.storage.csm.gui.tasks;

import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;

/**
 * Daemon for periodic session count updates; its periodic work is currently
 * empty.
 * 
 */
public class UpdateSessionCountDaemon extends Daemon {

	/**
	 * One logger is shared by all instances.
	 */
	private static Logger log = LoggerFactory.getLogger("ServletLogger",
			UpdateSessionCountDaemon.class);

	/**
	 * _delay is passed to Daemon unchanged. Because doWork is empty, each run has no effect.
	 */
	public UpdateSessionCountDaemon(long _delay) {
		super("UpdateSessionCountDaemon", _delay);

		log.entry("constructor");

	}

	/**
	 * Opportunity once initialized to provide periodic processing
	 */
	@Override
	public void doWork() {
	}

}
