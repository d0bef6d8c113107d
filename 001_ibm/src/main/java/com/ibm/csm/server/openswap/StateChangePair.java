package com.ibm.csm.server.openswap;

import com.ibm.csm.util.CollectionUtils;

import java.util.StringTokenizer;

/**
 * An object that keeps track of a source to target pair as well as whether
 * the pair needed to be either disabled or re-enabled. If the pair was
 * unable to be disabled or re-enabled, this object keeps track of 
 * possible errors and warnings.
 * 
 */
public class StateChangePair extends Pair {

	/**
	 * Action indicates whether we need to disable or enable the pair.
	 */
	public enum Action { Disable, Enable }; 
	
	/**
	 * Represents no error, NoPathAvailable, AdapterError, SCSIError, DevDeleted.
	 */
	public enum Error { 
		None,
		NoPathAvailable,
		AdapterError, 
		SCSIError,
		DevDeleted }; 

	/**
	 * A new pair starts as a Disable action with no error until its setters are called.
	 */
	private Action action = Action.Disable;
	private Error error = Error.None;
	private String detailedMessage = null;

	public StateChangePair(Volume source, Volume target) {
		super(source, target);
	}

	public StateChangePair(String source, String target) {
		super(source, target);
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public Error getError() {
		return error;
	}
	
	public void setError(Error error) {
		this.error = error;
	}
	
	public String getDetailedMessage() {
		return detailedMessage;
	}
	
	public void setDetailedMessage(String message) {
		detailedMessage = message;
	}
	
	/**
	 * Returns true if the detailed message is not null and not empty.
	 * @return
	 */
	public boolean hasDetailedMessage() {
		return detailedMessage != null && !"".equals(detailedMessage);
	}

	public static class StateChangePairFormatter implements PairFormatter<StateChangePair> {

		/**
		 * Not implemented; always returns null.
		 */
		@Override
		public String formatPair(Pair p) {
			return null;
		}

		@Override
		public StateChangePair readPair(String data) {
			// Fields are tab separated: source, target, direction, action, error, then an optional
			// message. StringTokenizer skips empty fields, so an empty field shifts the later ones
			// left. Fewer than five fields throws NoSuchElementException.
			StringTokenizer st = new StringTokenizer(data, "\t");
			String source = st.nextToken();
			String target = st.nextToken();
			Direction dir = Direction.parse(st.nextToken());
			Action action = CollectionUtils.parseEnum(Action.class, st.nextToken(), Action.Enable);
			Error error = CollectionUtils.parseEnum(Error.class, st.nextToken(), Error.None);

			StateChangePair p = new StateChangePair(source, target);
			p.setDirection(dir);
			p.setAction(action);
			p.setError(error);

			if (st.hasMoreTokens()) {
				// Only the sixth token is kept, so a message that contains a tab is cut at its
				// first tab.
				p.setDetailedMessage(st.nextToken());	
			}

			return p;
		}
	}
	
}
