/*
 * Records the outcome of loading, purging and I/O commands on the stored pair records of one
 * session and sequence. Most paths look up each pair's PairLocal in Repository.pair by source and
 * target replication IDs plus the session name, build a CmdResult, set it as the pair's last
 * result and save it; some also set the pair's consistency-group flag. configurationLoadFailed
 * first runs configurationLoaded, then marks orphan, failed and prerequisite-failed pairs in that
 * order, so a later step can overwrite an earlier result on the same pair. Pairs with no stored
 * record are logged and skipped. The only state is the two names fixed at construction; the
 * StateMgr is looked up again on each call.
 */
package com.ibm.csm.server.openswap;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.comm.msg.IOCommandResponse;
import com.ibm.csm.server.openswap.comm.msg.IOResponse;
import com.ibm.csm.server.openswap.comm.msg.ResponseCode;
import com.ibm.csm.server.openswap.filter.Criteria;
import com.ibm.csm.server.openswap.filter.DisassociatedPairCriteria;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class AConfigurationHandler implements ConfigurationHandler<HSConfigPair> {

	/**
	 * Both names key the repository lookups: sessionName selects single pairs, and sessionName
	 * with sequenceName selects the bulk updates and the StateMgr sequence data.
	 */
	private String sessionName = null;
	private String sequenceName = null;
	
	public AConfigurationHandler(String sessionName, String sequenceName) {
		this.sessionName = sessionName;
		this.sequenceName = sequenceName;
	}
	
	@Override
	public Collection<CmdResult> configurationLoadFailed(Configuration<HSConfigPair> configuration) {			
		Log.entry(this, "configurationLoadFailed");
		ArrayList<CmdResult> allResults = new ArrayList<CmdResult>();
		if (configuration instanceof OngoingConfiguration) {
			// The instanceof check above guards this unchecked cast; any other configuration type
			// yields an empty result list.
			OngoingConfiguration<HSConfigPair> config = extracted(configuration);

			// Mark the connected pairs as being in the consistency group.
			configurationLoaded(configuration);
			
			// The RMCmdResult returned by configurationLoaded is not kept; only the per-pair
			// results of these three steps are returned.
			allResults.addAll(markOrphans(config));
			allResults.addAll(markFailedPairs(config));
			allResults.addAll(markUnsupportedPairs(config));
		}
		Log.exit(this, "configurationLoadFailed");
		return allResults;
	}

	/**
	 * Each failed check gives its own message key to each pair not in compliance, with no
	 * connection. A pair failing two checks keeps the second check's message as its last result,
	 * but both results are in the returned collection.
	 */
	protected Collection<CmdResult> markUnsupportedPairs(OngoingConfiguration<HSConfigPair> configuration) {
		Collection<CmdResult> results = new ArrayList<CmdResult>();
		for (PrerequisiteCheck preReqCheck: configuration.getFailedPrerequisiteChecks()) {
			Collection<CmdResult> specificResults = markFailedPreRequisiteChecks(preReqCheck.getErrorMessageKey(), preReqCheck.getPairsNotInCompliance());
			results.addAll(specificResults);
		}
		return results;
	}

	protected Collection<CmdResult> markFailedPreRequisiteChecks(String message, Collection<HSConfigPair> pairs) {
		Collection<CmdResult> results = new ArrayList<CmdResult>();
		for (HSConfigPair failedPair: pairs) {
			results.add(updatePairResult(message, failedPair, (ConnectionDescriptor)null));
		}
		return results;
	}
	
	@Override
	public void configurationLoadFailed(ConfigurationException ce) {	
		// One result from the exception replaces the last result of every pair in this session and
		// sequence, not just the affected ones.
		Repository.pair.updatePairLastResults(sessionName, sequenceName, ce.getCmdResult());
	}
	@Override
	public void conifgurationPurgeFailed(ConfigurationException ce) {
		Repository.pair.updatePairLastResults(sessionName, sequenceName, ce.getCmdResult());
	}

	@Override
	public RMCmdResult configurationLoaded(Configuration<HSConfigPair> configuration) {
		// The result starts as an informational message naming the session. If any
		// disassociated-pair result has type 1, the key becomes IWNR5508W while every appended
		// message stays; for example, two disassociated results with one of type 1 give IWNR5508W
		// carrying both messages.
		RMCmdResult result = new RMCmdResult("IWNR5501I", new String[] {sessionName});
		OngoingConfiguration<HSConfigPair> ongoing = extracted(configuration);
		for (HSConfigPair pair: ongoing.getConnectedPairs()) {
			// Each connected pair is flagged as in the consistency group and given IWNR5505I.
			updatePairInCG(pair, true);
			updatePairResult("IWNR5505I", pair, (ConnectionDescriptor)null);
		}
		// Disassociated pairs only add messages here; their stored records are not changed.
		Collection<CmdResult> disassociatedResults = handleDisassociatedPairs(ongoing);
		for (CmdResult r: disassociatedResults) {
			result.appendMsg(r.getMsgKey(), r.getInserts());
			// Result type 1 marks a warning.
			if (r.getResultType() == 1) {
				result.setMsgKey("IWNR5508W");
			}
		}
		return result;
	}

	@Override
	public void configurationPurged(Configuration<HSConfigPair> configuration) {

		OngoingConfiguration<HSConfigPair> ongoing = extracted(configuration);
		for (HSConfigPair pair: ongoing.getConnectedPairs()) {
			// Reverses configurationLoaded: connected pairs are flagged out of the consistency
			// group and given IWNR5506I.
			updatePairInCG(pair, false);
			updatePairResult("IWNR5506I", pair, (ConnectionDescriptor)null);
		}
		
	}
	
	protected Collection<CmdResult> handleDisassociatedPairs(OngoingConfiguration<HSConfigPair> configuration) {
		Collection<CmdResult> allResults = new ArrayList<CmdResult>();
		Collection<HSConfigPair> disassociatedPairs = findExtraPairs(configuration, new DisassociatedPairCriteria());
		for (HSConfigPair pair: disassociatedPairs) {
			// The message comes from the pair's error code and action, and the result is built
			// from the configuration pair and session name without a repository lookup.
			HostPairResult tempResult = new HostPairResult(pair.getErrorCode().getMessageId(pair.getAction()), pair, sessionName);
			CmdResult result = new CmdResult(tempResult.getMsgKey(), tempResult.getInserts());
			allResults.add(result);
		}
		return allResults;

	}
		
	@Override
	public Collection<CmdResult> configurationPurgeFailed(Configuration<HSConfigPair> configuration) {

		Log.entry(this, "configurationPurgeFailed");

		ArrayList<CmdResult> allResults = new ArrayList<CmdResult>();
		if (configuration instanceof OngoingConfiguration) {
			OngoingConfiguration<HSConfigPair> config = (OngoingConfiguration<HSConfigPair>)configuration;
			Map<Connection, Collection<Session<HSConfigPair>>> sessionMap = config.getSessionsMap();
			
			Set<Entry<Connection, Collection<Session<HSConfigPair>>>> entrySet = sessionMap.entrySet();
			// Walks every connection, then each of its sessions, then each pair, so every reported
			// result carries that connection's descriptor.
			for (Map.Entry<Connection, Collection<Session<HSConfigPair>>> entry: entrySet) {
				Collection<Session<HSConfigPair>> sessions = entry.getValue();
				Connection connection = entry.getKey();
				for (Session<HSConfigPair> session: sessions) {
					Collection<HSConfigPair> pairs = session.getPairs();
					for (HSConfigPair pair: pairs) {
						CmdResult result = updatePairResult(pair.getErrorCode().getMessageId(pair.getAction()), pair, connection.getDescriptor());
						allResults.add(result);
						// A pair with an error was not purged, so it stays flagged in the
						// consistency group; a pair without one is flagged out.
						boolean inCG = false;
						if (pair.hasError()) inCG = true;
						updatePairInCG(pair, inCG);
					}
				}
			}
		} else {
			// An unrecognised configuration type gives an empty result list with nothing stored.
			Log.exit(this, "confgiurationPurgeFailed", "Configuration is not a recognized type.");
			return allResults;
		}
		Log.exit(this, "configurationPurgeFailed");
		return allResults;
	}

	protected Collection<CmdResult> markSuccessfullyPurgedPairs(OngoingConfiguration<HSConfigPair> config) {
		Collection<CmdResult> results = new ArrayList<CmdResult>();
		for (HSConfigPair pair: config.getConnectedPairs()) {
			// If a pair has an error, then it was not purged successfully.
			if (pair.hasError()) continue;
			String msgKey = pair.getErrorCode().getMessageId(pair.getAction());
			updatePairInCG(pair, false);
			CmdResult result = updatePairResult(msgKey, pair, (ConnectionDescriptor)null);
			results.add(result);
		}
		return results;
	}
	
	public void configurationPurgeFailed(ConfigurationException ce) {
		Repository.pair.updatePairLastResults(sessionName, sequenceName, ce.getCmdResult());
	}
	
	@Override
	public void handleIOCommandFailed(IOResponse response) {
		for (IOCommandResponse commandResponse: response.getResponses()) {
			// A direction-not-updated response marks every pair of the session on that connection;
			// any other response marks only its listed failed pairs.
			if (commandResponse.getResponseCode() == ResponseCode.InternalErrorDirectionNotUpdated) {
				handleIOCommandFailedDirectionNotUpdated(commandResponse);
			} else {
				Collection<HostPair<IOPair>> failedPairs = commandResponse.getFailedPairs();
				for (HostPair<IOPair> hp: failedPairs) {
					IOPair pair = hp.getPair();
					PairLocal pl = Repository.pair.findPair(pair.getSource().toReplicationID(), pair.getTarget().toReplicationID(), sessionName);
					if (pl == null) {
						Log.warning(this, "handleIOCommandFailed", "Pair local for pair " + pair.getSource() + "->" + pair.getTarget() + " was not found");
						continue;
					}
					String[] inserts = null;
					// The stored direction orders the inserts: true gives source, target, session;
					// false gives target, source, session. So for pair A->B stored with direction
					// false the message names B first.
					if (pl.getDirection()) {
						inserts = new String[] {pair.getSource().toReplicationID(), pair.getTarget().toReplicationID(), sessionName}; 
					} else {
						inserts = new String[] {pair.getTarget().toReplicationID(),pair.getSource().toReplicationID(), sessionName};
					}
					// The message key comes from the whole IOResponse, not from the individual
					// command response, so every failed pair across commands shares it.
					CmdResult lastResult = new CmdResult(response.getIOCommandErrorMsgKey(),inserts);
					
					pl.setLastResult(lastResult);
					Repository.pair.updatePairLastResult(pl);
				}
			}
		}
	}
	
	protected void handleIOCommandFailedDirectionNotUpdated(IOCommandResponse commandResponse) {
		OpenSwapSequenceEngine sequenceEngine = getSwapEngine();
		OngoingConfiguration<HSConfigPair> currentConfiguration = sequenceEngine.getCurrentConfiguration();
		Session<HSConfigPair> session = currentConfiguration.getSession(commandResponse.getConnection());
		// One CmdResult instance is set on every pair of the session; a null session records
		// nothing.
		CmdResult lastResult = new CmdResult("IWNR5540E", new String[0]);
		if (session != null) {
			for (HSConfigPair pair: session.getPairs()) {
				PairLocal pl = Repository.pair.findPair(pair.getSource().toReplicationID(), pair.getTarget().toReplicationID(), sessionName);
				if (pl == null) {
					Log.warning(this, "handleIOCommandFailedDirectionNotUpdated", "Pair " + pair + " was not in the pair repository.");
					continue;
				}
				pl.setLastResult(lastResult);
				Repository.pair.updatePairLastResult(pl);				
			}
		}
	}

	/**
	 * Reads the direction from the StateMgr's info for this sequence.
	 */
	protected boolean getSequenceDirection() {
		StateMgr stmgr = getStateMgr();
		return stmgr.getSequenceInfo(sequenceName).getSeqDirection();
	}
	
	protected OpenSwapSequenceEngine getSwapEngine() {
		StateMgr stmgr = getStateMgr();
		// The swap engine registered for this sequence must be an OpenSwapSequenceEngine or the
		// cast throws.
		return (OpenSwapSequenceEngine) stmgr.getSwapEngine(sequenceName);
	}
	
	protected StateMgr getStateMgr() {
		return StateMgr.getStateMgr(sessionName);		
	}

	@Override
	public void pairsAreDisconnected(Collection<HSConfigPair> pairs, ConnectionDescriptor connection) {
		for (HSConfigPair pair: pairs) {
			// Every given pair gets IWNR5546E with the lost connection's descriptor.
			updatePairResult("IWNR5546E", pair, connection);
		}
	}
	
	private Collection<CmdResult> markOrphans(OngoingConfiguration<HSConfigPair> config) {
		
		Log.entry(this, "markOrphans");

		Map<Connection, ResponseCode> responseCodes = config.getResponseCodeMap();

		// Kept when no response code below matches.
		String msgKey = "IWNR5527E";
		Connection conn = null;

		boolean hasConnectionError = false;
		boolean hasInternalError = false;
		boolean hasMaxSessions = false;
		boolean hasTimeout = false;
		
		ArrayList<CmdResult> results = new ArrayList<CmdResult>();
		Log.debug(this, "markOrphans", "ResponseCodes Map Size = " + responseCodes.size());
		
		for (Entry<Connection, ResponseCode> entry: responseCodes.entrySet()) {
			Log.debug(this, "markOrphans", "ResponseCode for connection " + entry.getKey().getDescriptor().getSocketAddress() + " is " + entry.getValue());
			switch (entry.getValue()) {
			case InternalError:
				hasInternalError = true;
				// Only an internal error records a connection; if several connections report one,
				// the last met in the map's iteration is kept.
				conn = entry.getKey();
				break;
			case MaximumNumberOfSessionsConfigured:
				hasMaxSessions = true;
				break;
			case Timeout:
				hasTimeout = true;
				break;
			case ConnectionError:
				hasConnectionError = true;
				break;
			default:
			}
		}
				
		// The first matching response code, in this order, chooses the message.
		if (hasInternalError) {
			msgKey = "IWNR5518E";
		} else if (hasMaxSessions) {
			msgKey = "IWNR5519E";
			// Maximum-sessions messages carry no connection.
			conn = null;
		} else if (hasTimeout) {
			msgKey = "IWNR5544E";
		} else if (hasConnectionError) {
			msgKey = "IWNR5554E";
		}

		// Missing pairs all get the same message key and connection, chosen from the response
		// codes of all connections.
		Collection<HSConfigPair> missingPairs = findMissingPairs(config);
		for (HSConfigPair pair: missingPairs) {
			// Pairs that failed a prerequisite check are reported separately.
			if (config.didPairFailPrerequisiteCheck(pair)) continue;
			ConnectionDescriptor descriptor = null;
			if (conn != null) descriptor = conn.getDescriptor();
			CmdResult resultAdded = updatePairResult(msgKey, pair, descriptor);
			// A null result means the pair had no stored record, so it is left out.
			if (resultAdded != null) results.add(resultAdded);
		}
		Log.exit(this, "markOrphans");
		return results;
	}
	
	private Collection<CmdResult> markFailedPairs(OngoingConfiguration<HSConfigPair> config) {
		Log.entry(this, "markFailedPairs");
		ArrayList<CmdResult> results = new ArrayList<CmdResult>();
		Collection<HostPair<HSConfigPair>> failedPairs = findFailedPairs(config);
		Log.debug(this, "markFailedPairs", "Found " + failedPairs.size() + " failed pairs.");
		for (HostPair<HSConfigPair> pair: failedPairs) {
			HSConfigPair.Error error = pair.getPair().getErrorCode();
			HSConfigPair.Action action = pair.getPair().getAction();
			// The connection may be null.
			Connection connection = pair.getConnection();
			ConnectionDescriptor descriptor = null;
			if (connection != null) descriptor = connection.getDescriptor();
			Log.debug(this, "markFailedPairs", "Pair: " + pair.getPair().getSource() + "->" + pair.getPair().getTarget() + ", Error = " + error + ", Action = " + action + ", Connection = " + descriptor);
			// The message key comes from the pair's error code for the action it was taking.
			CmdResult result = updatePairResult(error.getMessageId(action), pair.getPair(), descriptor);
			if (result != null) results.add(result);
		}
		Log.exit(this, "markFailedPairs");
		return results;
	}
	
	/**
	 * Looks up the stored record, builds the result from it and the optional connection through
	 * HostPairResult, saves it as the last result and returns it; returns null, storing nothing,
	 * when no record exists.
	 */
	protected CmdResult updatePairResult(String msgId, HSConfigPair pair, ConnectionDescriptor connection) {
		PairLocal pairLocal = Repository.pair.findPair(pair.getSource().toReplicationID(), pair.getTarget().toReplicationID(), sessionName);
		if (pairLocal == null) {
			Log.warning(this, "findPairLocal", "Pair local for pair " + pair.getSource() + "->" + pair.getTarget() + " was not found.");
			return null;
		}
		HostPairResult tempResult = new HostPairResult(msgId, pairLocal, connection);
		CmdResult result = new CmdResult(tempResult.getMsgKey(), tempResult.getInserts());
		// The result must be set on the record before the repository update, which writes it out.
		pairLocal.setLastResult(result);
		Repository.pair.updatePairLastResult(pairLocal);	
		return result;
	}
	
	/**
	 * Finds the stored record the same way as updatePairResult and sets its consistency-group
	 * flag; a missing record is logged and skipped.
	 */
	protected void updatePairInCG(HSConfigPair pair, boolean isInCG) {
		PairLocal pairLocal = Repository.pair.findPair(pair.getSource().toReplicationID(), pair.getTarget().toReplicationID(), sessionName);
		if (pairLocal == null) {
			Log.warning(this, "updatePairInCG", "Pair local for pair " + pair.getSource() + "->" + pair.getTarget() + " was not found.");
			return;
		}
		Repository.pair.updatePairIsInCG(pairLocal, isInCG);
	}
	
	@Override
	public void resetMessagesOnAllPairs() {
		// Replaces the last result of every pair in this session and sequence with IWNH1000I and
		// no inserts.
		Repository.pair.updatePairLastResults(sessionName, sequenceName, 
				new CmdResult ("IWNH1000I", new String[0]), true);
	}
	
	@Override
	public void consoleMessage(String msgKey, String... inserts) {
		// Tagging the session ties the logged console message to this session.
		RMCmdResult result = new RMCmdResult(msgKey,inserts);
		result.setSession(sessionName);
		Log.message(this, "consoleMessage", result);
	}

	@Override
	public void updatePairsAfterSwap(Date timestamp) {
		Log.entry(this, "updatePairsAfterSwap", "Updating consistency of pairs to timestamp " + RMUtil.getFormattedDate(timestamp));
		// Only pairs whose stored consistency-group flag is true get the new timestamp.
		Collection<PairLocal> pairsInSwapConfig = Repository.pair.findPairsBySequenceByInCG(sessionName, sequenceName, true);
		// Formatted once and reused for every pair.
		String formattedTimestamp = RMUtil.getFormattedDate(timestamp);
		for (PairLocal pair: pairsInSwapConfig) {
			Repository.pair.updatePairConsistency(pair, formattedTimestamp, true);
		}
		Log.exit(this, "updatePairsAfterSwap");
	}
	
	private OngoingConfiguration<HSConfigPair> extracted(
			Configuration configuration) {
		// Unchecked cast; callers other than configurationLoadFailed pass the configuration
		// without a type check.
		return (OngoingConfiguration<HSConfigPair>)configuration;
	}

	/**
	 * These protected wrappers over the engine's static helpers let a subclass supply its own pair
	 * sets.
	 */
	protected Collection<HSConfigPair> findMissingPairs(OngoingConfiguration<HSConfigPair> config) {
	    return OpenSwapSequenceEngine.findMissingPairs(config);
	}
	
	protected Collection<HSConfigPair> findExtraPairs(OngoingConfiguration<HSConfigPair> config, Criteria<HSConfigPair> criteria) {
		return OpenSwapSequenceEngine.findExtraPairs(config, criteria);
	}
	
	protected Collection<HostPair<HSConfigPair>> findFailedPairs(OngoingConfiguration<HSConfigPair> config) {
		return OpenSwapSequenceEngine.findFailedPairs(config);
	}

}
