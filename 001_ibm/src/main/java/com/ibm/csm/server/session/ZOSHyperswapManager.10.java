package com.ibm.csm.server.session;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.policy.status.HyperswapMessage;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.HSIBCmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.hyperswap.HSRAElement;
import com.ibm.ess.api.client.hyperswap.HSRPGenericElement;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapResponsePacket;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ZOSHyperswapManager implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager {
	
	/**
	 * Adds the message to the state manager of every session that shares this sequence and has it
	 * loaded. Sessions without a loaded configuration are skipped.
	 */
	private void addStatusMessageToAllSharedSessions(String sessionName, String sequenceName, StatusMessage message) {
		for (SequenceInfo seq : findAllLoadedSequences(sessionName, sequenceName)) {
			StateMgr sm = getSessionMgr().getSessionStateMgr(seq.getSessionName());
			sm.addStatusMessage(message);
		}
	}
	
	/**
	 * Removes the message from the same set of sessions that addStatusMessageToAllSharedSessions
	 * adds it to.
	 */
	private void removeStatusMessageToAllSharedSessions(String sessionName, String sequenceName, StatusMessage message) {
		for (SequenceInfo seq : findAllLoadedSequences(sessionName, sequenceName)) {
			StateMgr sm = getSessionMgr().getSessionStateMgr(seq.getSessionName());
			sm.removeStatusMessage(message);
		}
	}
	
	private ArrayList<SequenceInfo> findAllLoadedSequences(String sessionName, String sequenceName) {
		return findAllLoadedSequences(findSequencesToLoad(sessionName, sequenceName));
	}
	
	/**
	 * Keeps, in input order, only the sequences whose session state manager reports a loaded
	 * configuration. Empty input gives an empty list.
	 */
	private ArrayList<SequenceInfo> findAllLoadedSequences(ArrayList<SequenceInfo> seqs) {
		final String METHOD = "findAllLoadedSequences";
		Log.entry(this, METHOD);
		ArrayList<SequenceInfo> seqsLoaded = new ArrayList<SequenceInfo>();
		for (SequenceInfo seq : seqs) {
			if (getSessionMgr().getSessionStateMgr(seq.getSessionName()).hasAnyConfigBeenLoaded(seq.getSequenceName())) {
				Log.trace(this, METHOD, "session " + seq.getSessionName() + " and sequence " + seq.getSequenceName() + " is loaded");
				seqsLoaded.add(seq);
			}
		}
		return seqsLoaded;
	}
	
	private RMCmdResult processResultPacket(ZOSHyperswapResponsePacket hsrp, String sequenceName, ZOSHyperswapHandler hyperswapHandler) {
		Log.keyEntry(this, "processResultPacket", "Processing result for token: " + hsrp.getRequestToken(), null);
		RMCmdResult result = new RMCmdResult();
		List<CmdResult> results = new LinkedList<>();
		String sessionName = getSessionNameFromShortSessionName(hsrp.getSessionShortName(), hsrp.getZOSID());
		findAllLoadedSequences(sessionName, sequenceName);
		// response code 44 answers a path status query
		if (sessionName == null || hsrp.getResponseCode() == 44) {
			Log.error(this, "processResultPacket", "SessionName was null or was a path status query");
			return result;
		}
		// Evaluate session level flags
		int sessionFlags = hsrp.getSessionStatusFlags();
		Log.keyEvent(this, "processResultPacket", "sessionFlags: " + Integer.toHexString(sessionFlags) + " return code: " + hsrp.getReturnCode() + " reason code: " + hsrp.getReasonCode() + " response code: " + hsrp.getResponseCode(), sessionName);
		results.addAll(processSessionFlags(sessionFlags, hsrp.getResponseCode(), hsrp.isHyperSwapDegraded()));

		// Avoid Full Copy warning for Mirror Group sessions
		if (isAvoidFullCopySupportEnabled() && hsrp.getReturnCode() == 0 && hsrp.getReasonCode() == 0 && isMGMType(sessionName) && hsrp.getResponseCode() == 1) {
			HSIBCmdResult res = new HSIBCmdResult("IWNR5446W", new String[] {});
			addStatusMessageToAllSharedSessions(sessionName, sequenceName, new HyperswapMessage(sequenceName + "HS_DEGRADED", "IWNR5446W"));
			Log.trace(this, "processResultPacket", res.toString());
		} else if (isMGMType(sessionName) && hyperswapHandler.isSupportsAvoidFullCopy()) {
			removeStatusMessageToAllSharedSessions(sessionName, sequenceName, new HyperswapMessage(sequenceName + "HS_DEGRADED", "IWNR5446W"));
		} else if (isAvoidFullCopySupportEnabled() && ! hyperswapHandler.isSupportsAvoidFullCopy() && isMGMType(sessionName) && hsrp.getResponseCode() != 4) {
			HSIBCmdResult res = new HSIBCmdResult("IWNR5446W", new String[] {});
			addStatusMessageToAllSharedSessions(sessionName, sequenceName, new HyperswapMessage(sequenceName + "HS_DEGRADED", "IWNR5446W"));
			Log.trace(this, "processResultPacket", res.toString());
		}
		
		//check return/reason code
		if (hsrp.getReturnCode() != 0 || hsrp.getReasonCode() != 0) {
			// Return code 4 with reason 0 is not treated as a failure, and response codes 3 and 34
			// never add IWNR5424E.
			if ((hsrp.getReturnCode() != 4 || hsrp.getReasonCode() != 0) && hsrp.getResponseCode() != 3 && hsrp.getResponseCode() != 34) {
				HSIBCmdResult res = new HSIBCmdResult("IWNR5424E", new String[] { sessionName, Integer.toHexString(hsrp.getReturnCode()),
						Integer.toHexString(hsrp.getReasonCode()) });
				results.add(res);
			}
		}
		//process pair flags if there was a pair response list
		processSsidResponseArray(hsrp, sequenceName);
		// Only session flag entries and IWNR5424E can mark errors here. Per-pair results are
		// stored on the pairs and are not added to this list.
		boolean containsErrors = false;
		for (int i = 0; i < results.size(); i++) {
			if (results.get(i).getResultType() == 2) {
				containsErrors = true;
				break;
			}
		}
		// The per-sequence messages below cover every sequence findSequencesToLoad returns,
		// whether loaded or not.
		ArrayList<SequenceInfo> allLoadedSequences = findSequencesToLoad(sessionName, sequenceName);

		//Now check global flags from the response code, assuming that there were no error flags in the session response flags
		if (containsErrors) {
			if (hsrp.getResponseCode() == 20) {
				for(SequenceInfo seq:allLoadedSequences){
					results.add(new HSIBCmdResult("IWNR5433E", new String[] { seq.getSessionName(), seq.getSequenceName() }));
				}
			}
			result.setResultType(2);
		} else if (hsrp.getResponseCode() == 1 ||
				hsrp.getResponseCode() == 21) {
			for(SequenceInfo seq:allLoadedSequences){
				results.add(new HSIBCmdResult("IWNR5410I", new String[] { seq.getSessionName(), seq.getSequenceName() }));
			}
			result.setResultType(0);		
		} else if (hsrp.getResponseCode() == 20) {
			for(SequenceInfo seq:allLoadedSequences){
				results.add(new HSIBCmdResult("IWNR5433E", new String[] { seq.getSessionName(), seq.getSequenceName() }));
			}
			result.setResultType(2);
		} else {
			// Any other response code with no errors counts as success and carries only IWNH1000I.
			results.add(new HSIBCmdResult("IWNH1000I", new String[] {}));
			result.setResultType(0);
		}
		result.setResults(results.toArray(new CmdResult[results.size()]));
		Log.exit(this, "processResultPacket",
				"CmdResultType = " + result.getResultType() + " First Result: " + (results.isEmpty() ? "" : results.get(0)));
		return result;
	}

	private List<CmdResult> processSessionFlags(int sessionFlags, int responseCode, boolean isHyperswapDegraded) {
		List<CmdResult> results = new LinkedList<>();
			// a degraded Hyperswap reports most session flags as warnings
			String msgKey;
			// When Hyperswap is degraded, the flags below are reported with the warning key, so
			// they do not set containsErrors in the caller.
			if (isHyperswapDegraded) {
				msgKey = "IWNR5444W";
			} else {
				msgKey = "IWNR5422E";
		}
		// Each set bit adds its own entry, so one packet can yield several messages with the same
		// key.
		if (sessionFlags != 0) {
			if ((sessionFlags & 0x8000000) != 0) {
				results.add(
						new HSIBCmdResult(msgKey, new String[] { Integer.toHexString(0x8000000) }));
			}
			if ((sessionFlags & 0x10000000) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x10000000) }));
			}
			// Bit 0x20000000 is ignored for response codes 3 and 4, so those responses do not
			// produce this flag's message.
			if ((responseCode != 3) && (responseCode != 4)
					&& (sessionFlags & 0x20000000) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x20000000) }));
			}
			if ((sessionFlags & 0x40000000) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x40000000) }));
			}
			if ((sessionFlags & 0x80000000) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x80000000) }));
			}
			if ((sessionFlags & 0x2000000) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x2000000) }));
			}
			if ((sessionFlags & 0x4000000) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x4000000) }));
			}
			if ((sessionFlags & 0x1000) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x1000) }));
			}
			if ((sessionFlags & 0x1000000) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x1000000) }));
			}
			if ((sessionFlags & 0x2000) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x2000) }));
			}
			if ((sessionFlags & 0x400) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x400) }));
			}
			if ((sessionFlags & 0x200) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x200) }));
			}
			if ((sessionFlags & 0x800) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x800) }));
			}
			if ((sessionFlags & 0x4000) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x4000) }));
			}

			// Bit 0x8000 always uses the error key, even when Hyperswap is degraded. A degraded
			// packet therefore still sets containsErrors when it carries this bit.
			if ((sessionFlags & 0x8000) != 0) {
				results.add(new HSIBCmdResult("IWNR5422E", new String[] {
						Integer.toHexString(0x8000) }));
			}

			// Any of the low nine bits adds one entry whose argument is the whole flag word. Flags
			// 0x8003 give one entry "8000" from the check above and a second entry "8003".
			if ((sessionFlags & 0x1ff) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] { Integer.toHexString(sessionFlags) }));
			}
		}

		return results;
	}

	private void processSsidResponseArray(ZOSHyperswapResponsePacket hsrp, String sequenceName) {
		final String METHOD = "processSsidResponseArray";
		Log.entry(this, METHOD, "request token: " + hsrp.getRequestToken());

		String sessionName = getSessionNameFromShortSessionName(hsrp.getSessionShortName(), hsrp.getZOSID());
		int updatedPairCount = 0;
		if (sessionName == null) {
			Log.error(this, METHOD, "SessionName was null");
			return;
		}
		// A zero element count skips the array entirely. Each pair returned for an SSID is written
		// to the repository one at a time.
		if (hsrp.getSsidArrayElementCount() != 0) {
			for (HSRPGenericElement ssid : hsrp.getSsidPairs()) {
				List<PairLocal> pairsToSetLastResults = processPairsResponseArray(sessionName, ssid.getSwapArray(), sequenceName);
				if (!pairsToSetLastResults.isEmpty()) {
					for (PairLocal pl : pairsToSetLastResults) {
						Repository.pair.updatePairLastResult(pl);
						updatedPairCount++;
					}
				}
			}
		}
	}

	/**
	 * Returns the first sequence whose session holds a pair with these source and target IDs, or
	 * null if none does.
	 */
	private SequenceInfo findSeqForPairWithSameCGName(String sessionName, String sequenceName, String sourceID, String targetID) {
		for (SequenceInfo seq : findSequencesToLoad(sessionName, sequenceName)) {
			PairLocal pair = Repository.pair.findPair(sourceID, targetID, seq.getSessionName());
			if (pair != null) {
				return seq;
			}
		}
		return null;
	}

	private List<PairLocal> processPairsResponseArray(String sessionName, List<HSRAElement> swapArray, String sequenceName) {
		final String METHOD = "processPairsResponseArray";

		Log.entry(this, METHOD, sessionName + ":" + sequenceName);

		List<PairLocal> pairsToSetLastResults = new LinkedList<PairLocal>();
		// A null swap array gives an empty list, so the caller updates nothing.
		if (null == swapArray) {
			return pairsToSetLastResults;
		}
		Iterator<HSRAElement> itr = swapArray.iterator();

		while (itr.hasNext()) {
			HSRAElement pair = itr.next();
			
			try {
				String sessNameForPair = sessionName;
				String seqNameForPair = sequenceName;
				ESSVolumeIdentification source = parseNED(pair.getFromNED());
				ESSVolumeIdentification target = parseNED(pair.getToNED());

				// The pair may belong to another session that shares the sequence. When it is
				// found there, that session and sequence are used for messages and the lookup.
				// Otherwise the caller's names are kept.
				SequenceInfo seqForPair = findSeqForPairWithSameCGName(sessionName, sequenceName, source.toString(), target.toString());
				if (seqForPair != null) {
					sessNameForPair = seqForPair.getSessionName();
					seqNameForPair = seqForPair.getSequenceName();
				}
				Log.trace(this, METHOD, "prcess result for pair with source " + source.toString() + " target " + target.toString()
						+ " in session " + sessNameForPair + " and rolepair " + seqNameForPair);

				HSIBCmdResult result = getResultForPairByFlags(sessNameForPair, pair.getFlags(), source, target);
				// The degraded message is added only for H2H3 errors when avoid-full-copy support
				// is enabled. In every other case the IWNR5445W message for the XD sequence is
				// removed, so it clears once a later packet no longer reports the error.
				if (isH2H3Error(pair.getFlags()) && isAvoidFullCopySupportEnabled()) {
					addH2H3DegradedMessage(sessNameForPair, seqNameForPair, source, target);
				} else {
					String xdSequence = getXdSequence(sessNameForPair, seqNameForPair);
					getSessionMgr().getSessionStateMgr(sessNameForPair).removeStatusMessage(new HyperswapMessage(xdSequence + "HS_DEGRADED", "IWNR5445W"));
				}
				// When the stored direction is false, source and target are swapped before the
				// repository lookup. The result built above keeps the order the packet reported,
				// so its message names the volumes in that order.
				if (!getHyperswapDirectionFromDB(sessNameForPair, seqNameForPair)) { 
					ESSVolumeIdentification temp = source;
					source = target;
					target = temp;
				}
				// A null result skips the pair lookup, so pairs with no reportable flag are
				// neither logged as missing nor updated.
				if (result != null) {
					PairLocal pairLocal = Repository.pair.findPair(source.getElementID(), target.getElementID(), sessNameForPair);
					if (pairLocal == null) {
						StringBuffer	message		= new StringBuffer("");
						message.append("Pair with source ").append(source.getElementID());
						message.append(" and target ").append(target.getElementID()).append(" was not found.");
						Log.error(this, "processPairsResponseArray()", message.toString());

						continue;
					} else if ( ! result.isSuccessful() || pairLocal.getLastResult() == null) {
						// a successful result does not replace an existing last result
						pairLocal.setLastResult(result);
						pairsToSetLastResults.add(pairLocal);
					}
				}

			} catch (IllegalArgumentException iae) {
				Log.exception(this, METHOD, iae);
			} catch (UnsupportedEncodingException ufe) {
				Log.exception(this, METHOD, ufe);
			}
		}
		
		return pairsToSetLastResults;
	}

	private HSIBCmdResult getResultForPairByFlags(String sessionName, int flags, ESSVolumeIdentification source,
			ESSVolumeIdentification target) {
		HSIBCmdResult result = null;
		if (flags != 0) {
			// Only the first matching bit in this fixed order is reported, so one result is
			// produced per pair. Flags 0x220000 report "200000" and never "20000". Reordering
			// these branches changes which bit the user sees.
			if ((flags & 0x200000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] { Integer.toHexString(0x200000),
						source.getElementID(), target.getElementID() });
			} else if ((flags & 0x20000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] { Integer.toHexString(0x20000),
						source.getElementID(), target.getElementID() });
			} else if ((flags & 0x10000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x10000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x20000000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x20000000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x100000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x100000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x10000000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x10000000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x8000000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x8000000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x4000000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x4000000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x2000000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x2000000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x80000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x80000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x1000000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x1000000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x800000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x800000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x40000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x40000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x400000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x400000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x40000000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x40000000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x80000000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x80000000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x8000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x8000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x1000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x1000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x800) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] { Integer.toHexString(0x800),
						source.getElementID(), target.getElementID() });
			} else if ((flags & 0x400) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] { Integer.toHexString(0x400),
						source.getElementID(), target.getElementID() });
			} else if ((flags & 0x200) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] { Integer.toHexString(0x200),
						source.getElementID(), target.getElementID() });
			} else if ((flags & 0x100) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] { Integer.toHexString(0x100),
						source.getElementID(), target.getElementID() });
			} else if ((flags & 0x80) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] { Integer.toHexString(0x80),
						source.getElementID(), target.getElementID() });
			} else if ((flags & 0x40) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] { Integer.toHexString(0x40),
						source.getElementID(), target.getElementID() });
			} else if ((flags & 0x20) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] { Integer.toHexString(0x20),
						source.getElementID(), target.getElementID() });
			} else if (flags != 0 && (flags & 0x10) == 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] { Integer.toHexString(flags), source.getElementID(), target.getElementID() });
			} else if (flags != 0 && (flags & 0x8) == 0) {
				result = new HSIBCmdResult("IWNR5423E",
						new String[] { Integer.toHexString(0x8), source.getElementID(), target.getElementID() });
			}
		}
		return result;
	}
}
