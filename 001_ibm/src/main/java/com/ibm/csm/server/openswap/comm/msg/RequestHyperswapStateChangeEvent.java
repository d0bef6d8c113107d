package com.ibm.csm.server.openswap.comm.msg;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.Session;
import com.ibm.csm.server.openswap.StateChangePair;
import com.ibm.csm.server.openswap.comm.Packet;
import com.ibm.csm.server.openswap.comm.PacketReader;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Parsed form of a HyperSwap state change request. Parsing runs in the constructor, so the getters
 * reflect the packet as soon as the instance exists.
 */
public class RequestHyperswapStateChangeEvent {
	private Packet packet;
	private Collection<StateChangePair> pairs = new ArrayList<StateChangePair>();
	private String sessionName;

	/**
	 * Creates a new instance that will parse the specified packet.
	 * @param packet
	 */
	public RequestHyperswapStateChangeEvent(Packet packet) {
		this.packet = packet;
		
		// Only the first session in the packet is read. If the packet has no session or fails to
		// parse, sessionName stays null and pairs stays empty.
		parsePacket();
	}

	/**
	 * Verifies if the request is to disable at least one pair of the Pprc connections in the context session 
	 * @return
	 */
	public boolean isRequestToDisable() {
		// An empty pair list yields false, so a request with no pairs counts as an enable request.
		boolean disable = false;
		
		for (StateChangePair pair : pairs) {
			if (pair.getAction() == StateChangePair.Action.Disable) {
				disable = true;
				break;
			}
		}
		
		return disable;
	}
	
	/**
	 * Verifies if the request disables none of the pairs of the Pprc connections in the context session
	 * @return
	 */
	public boolean isRequestToEnable() {
		return !isRequestToDisable();
	}
	
	/**
	 * Gets the session name
	 * @return
	 */
	public String getSessionName() {
		return sessionName;
	}

	/**
	 * Parses the packet in order to extract the session name and the list of requested connections to change the state.
	 */
	protected void parsePacket() {
		try {
			PacketReader<StateChangePair> r = new PacketReader<StateChangePair>(packet, new StateChangePair.StateChangePairFormatter());
			Collection<Session<StateChangePair>> sessions = r.getSessions();
			
			if (!sessions.isEmpty()) {
				Session<StateChangePair> session = sessions.iterator().next();
				sessionName = session.getName();
				pairs.addAll(session.getPairs());
			}
		}
		catch (IOException ioe) {
			// The IOException is logged and not rethrown, so callers see an empty request rather
			// than an error.
			Log.exception(this, "parsePacket", ioe);
		}
	}
	
	public void markPairsInRepository() {
		boolean markedAtLeastOnePair = false;
		
		/*
		 * iterates the list of connections
		 */
		for (StateChangePair pair : pairs) {
			
			// Only Disable actions are recorded; pairs with other actions leave the repository
			// untouched.
			if (pair.getAction() == StateChangePair.Action.Disable) {
				
				PairLocal pl = Repository.pair.findPair(pair.getSource().toReplicationID(), pair.getTarget().toReplicationID(), getSessionName());
				// Pairs the repository does not know for this session are skipped.
				if (pl == null) {
					continue;
				}
				
				CmdResult result = null;
				
				/*
				 * prepares message parameter
				 */
				String senseData = pair.getDetailedMessage() == null ? "n/a" : pair.getDetailedMessage();
				
				// NoPathAvailable and AdapterError share one message key. Error kinds not listed
				// here leave result null, so that pair's last result is not changed.
				switch (pair.getError()) {
					case NoPathAvailable:
						result = new CmdResult(
						        "IWNR5541E", new String[] {senseData});
						break;
					case AdapterError:
						result = new CmdResult(
						        "IWNR5541E", new String[] {senseData});
						break;
					case SCSIError:
						result = new CmdResult(
								"IWNR5543E", new String[] {senseData});
						break;
					case DevDeleted:
						result = new CmdResult(
									"IWNR5512E", new String[] {senseData});
						break;
				}
				
				if (result != null) {
					pl.setLastResult(result);
					
					Repository.pair.updatePairLastResult(pl);
					markedAtLeastOnePair = true;
				}
			
			}
		}
		
		// The state manager is updated once after the loop, and only if at least one pair was
		// written.
		if (markedAtLeastOnePair) {
			/*
			 * there was at least one pair so save to OS state information
			 */
			StateMgr sm = StateMgr.getStateMgr(getSessionName());
			if (sm != null) {
				sm.updateStateMgrInformation(false, false);
			}
		}
	}
}
