/*
 * Ties a source and target volume to the configuration action requested for them and the error
 * outcome of that action, and keeps the reporting message ids for each outcome.
 */
package com.ibm.csm.server.openswap;

import com.ibm.csm.server.db.objects.PairLocal;

public class HSConfigPair extends Pair {

	public enum Action { Unconfigure, Configure, Disassociate };
	
	/**
	 * Each error carries the message ids reported for each action; single-id errors report the
	 * same id for load, purge and disassociate.
	 */
	public enum Error {
		Success("IWNR5505I", "IWNR5506I", "IWNR5507W"),
		HostMissingOneVolume("IWNR5523E"),
		VolumeAlreadyOpened("IWNR5524E"),
		PairManagedByAnotherSession("IWNR5525E"),
		MismatchedDirection("IWNR5513E"),
		Unknown("IWNR5526E");
		
		private String loadMsgId, purgeMsgId, disassociateMsgId;
		
		Error(String loadMsgId) {
			this.purgeMsgId = loadMsgId;
			this.loadMsgId = loadMsgId;
			this.disassociateMsgId = loadMsgId;
		}
		
		Error(String loadMsgId, String purgeMsgId, String disassociateMsgId) {
			this.loadMsgId = loadMsgId;
			this.purgeMsgId = purgeMsgId;
			this.disassociateMsgId = disassociateMsgId;
		}

		/**
		 * Configure falls to the default branch and gets the load id, so Success with Configure
		 * gives "IWNR5505I", with Unconfigure "IWNR5506I" and with Disassociate "IWNR5507W".
		 */
		public String getMessageId(Action action) {
			switch(action) {
				case Unconfigure: 
					return purgeMsgId;
				case Disassociate:
					return disassociateMsgId;
				default:
					return loadMsgId;
			}
		}
	};
	
	/**
	 * A new pair starts as a Configure request with no error, so hasError is false until
	 * setErrorCode stores something other than Success.
	 */
	private Action action = Action.Configure;
	private Error error = Error.Success;


	public HSConfigPair(Volume source, Volume target) {
		super(source, target);
	}

	/**
	 * The stored boolean direction becomes Forward when true and Reverse when false, so a pair
	 * built from a repository record never holds None or Unknown.
	 */
	public HSConfigPair(PairLocal pair) {
		this(new Volume(pair.getSourceID()), new Volume(pair.getTargetID()));
		setDirection(Direction.valueOf(pair.getDirection()));
	}

	public HSConfigPair(String source, String target) {
		super(source, target);
	}
	
	public Error getErrorCode() {
		return error;
	}
	
	public void setErrorCode(Error error) {
		this.error = error;
	}
	
	public Action getAction() {
		return action;
	}
	
	public void setAction(Action action) {
		this.action = action;
	}
	
	public boolean hasError() {
		return error != Error.Success;
	}
}
