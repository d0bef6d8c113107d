package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.base.ess.PPRCSetCharacteristicsFlags;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.ProcessorHelper;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.PathException;
import com.ibm.csm.util.CapacityTools;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.StringTokenizer;

public class ESSMMDriver extends ESSBaseDriver implements MMInterface
{

	private boolean processStart(boolean sequenceDirection,
			Collection<PairExtended> pairsToStart,
			Collection<PairExtended> pairsToResync,
			Collection<PairExtended> pairsInTgtAvailable,
			CmdFlags flags, Date cmdTime,
			Collection<CmdResult> additionalMsgs) throws ControlException
	{

		final String METHOD = "processStart";
		entry(this, METHOD);


		Sequence seq = getStateMgr().getCopyRules().getSequence(sequenceName);
		String seqJob = seq.getSequenceJob();
		// The master job key follows getSequenceDirection(), not the sequenceDirection argument.
		String masterSequenceJob = "GM_MASTER_RELATIONSHIP";	//This job is on the master side
		if (!getSequenceDirection())
			masterSequenceJob = "GM_MASTER_REVERSE_RELATIONSHIP";

		if ("GM_XD_RELATIONSHIP".equals(seqJob) ||
				"GM_XD_IR_RELATIONSHIP".equals(seqJob))
		{
			//This is XD, so need to cleanup GM failures on master

			//Get master sequence.....
			String masterSeq = (String)seq.relatedSequences.get(masterSequenceJob);
			if (masterSeq != null)
			{
				Collection<DriverLocal> masterDrivers = Repository.driver.findDriversBySequence(masterSeq, sessionName);

				for (DriverLocal masterDriver : masterDrivers)
				{
					DriverControl dc = masterDriver.getCgInfo();

					if (dc instanceof ESSGMDriver)
					{
						ESSGMDriver essgmdriver = (ESSGMDriver)dc;
						// Cleanup on the master drivers runs before the empty check below, so it
						// happens even when this driver has no pairs to start, and each changed
						// driver is saved straight away.
						ProcessorHelper.mergeResults(essgmdriver.cleanupGMFailures(RMUtil.getFormattedDate(cmdTime)), additionalMsgs);
						SessionMgr.saveDriver(masterDriver, dc);
					}
				}
			}

		}


		// Returning false here skips the thaw and all path and pair commands.
		if (pairsToStart.isEmpty() && pairsToResync.isEmpty() &&
				pairsInTgtAvailable.isEmpty())
		{

			exit(this, METHOD, "No pairs to start or restart.");
			return false;
		}

		String strTime = RMUtil.getFormattedDate(cmdTime);

		boolean didOnePairEstablish = false;

		thaw(ContinuousCmdOption.getCmdFlagsForInternalThawOnStart(), strTime);





		// A path failure does not stop the start. A PathException is reported in the results, any
		// other exception is only logged, and the pair commands are still sent.
		try
		{
			//If reestablish is true, this will reestablish all the paths even if there is a
			//Path with None state.
			administerPath(sequenceDirection, flags, true);
		}
		catch(PathException pe)
		{
			trace(this, METHOD, "adding PathException message to results.");
			additionalMsgs.add(pe.getCmdResult());
		}
		catch(Exception hwe)
		{
			//Problem with path...write to log.
			Log.exception(this, METHOD, hwe);
		}

		didOnePairEstablish = processStartNoPaths(sequenceDirection, pairsToStart,
				pairsToResync, pairsInTgtAvailable, flags, cmdTime, additionalMsgs);

		exit(this, METHOD, didOnePairEstablish);
		return didOnePairEstablish;
	}

	private boolean processStartNoPaths(boolean sequenceDirection,
				Collection<PairExtended> pairsToStart,
				Collection<PairExtended> pairsToResync,
				Collection<PairExtended> pairsInTgtAvailable,
				CmdFlags flags, Date cmdTime,
				Collection<CmdResult> additionalMsgs) throws ControlException
	{
		final String METHOD = "processStartNoPaths";
		entry(this, METHOD);

		boolean didOnePairEstablish = false;
		String strTime = RMUtil.getFormattedDate(cmdTime);


		// This collects only pairs whose establish succeeded in any of the three groups, for the
		// characteristics command at the end. The size is an initial capacity and can grow when
		// 0f12 resync pairs are added.
		ArrayList<PairExtended> establishedPairs =
				new ArrayList<PairExtended>(pairsToStart.size() +
						pairsToResync.size() + pairsInTgtAvailable.size());

		if (!pairsToStart.isEmpty())
		{
			didOnePairEstablish = startNormalPairs(sequenceDirection,
					pairsToStart, strTime, flags);

			for(PairExtended pTemp : pairsToStart)
			{
				if (pTemp.isNewMsgIDSuccess())
					establishedPairs.add(pTemp);
			}
		}

		if (!pairsToResync.isEmpty())
		{
			//Set full copy bit to false...these pairs are ready to be resynced.
			PPRCFlags hwFlags = buildHWFlags(2, flags);

			//resync
			copyCmd(sequenceDirection, pairsToResync, "DUPLEX", hwFlags,
					"IWNR2011I", RMUtil.getFormattedDate(cmdTime));

			ArrayList<PairExtended> f11Pairs =
					new ArrayList<PairExtended>(pairsToResync.size());

			ArrayList<PairExtended> f11termPairs =
					new ArrayList<PairExtended>(pairsToResync.size());

			// Each resync pair lands in at most one group: established, 0f11 for full copy, or
			// 0f12 for target available. Pairs with any other code are dropped.
			for(PairExtended pTemp : pairsToResync)
			{
				if (pTemp.isNewMsgIDSuccess())
				{
					establishedPairs.add(pTemp);

					didOnePairEstablish = true;
					pTemp.setNewIsShadowing(true);
					pTemp.setNewIsNew(false);
					pTemp.setNewState("Preparing");
					pTemp.setNewDirection(sequenceDirection);
				}
				else if ("0f11".equalsIgnoreCase(pTemp.getHWReturnCode()))
				{
					f11Pairs.add(pTemp);
					// f11termPairs is always a subset of f11Pairs.
					if (pTemp.getDirection() != sequenceDirection)
						f11termPairs.add(pTemp);
				}
				else if ("0f12".equalsIgnoreCase(pTemp.getHWReturnCode()))
				{
					// Resync pairs that return 0f12 are appended to the caller's target-available
					// collection, which is why that collection is handled only after the resync
					// step.
					pairsInTgtAvailable.add(pTemp);
				}


			}

			if (!f11Pairs.isEmpty())
			{
				trace(this, METHOD, "There are pairs that got 0x0f11, going to issue full copy establish.");

				if (!f11termPairs.isEmpty())
				{
					trace(this, METHOD, "First...there were pairs that have a different direction than the sequence direction...terminate them");

					// Only pairs running opposite to the sequence are terminated, so the terminate
					// is issued in the reverse direction before the full copy establish below.
					terminateBasic(!sequenceDirection, f11termPairs, "IWNR2013I", RMUtil.getFormattedDate(cmdTime), null);
				}


				if (assimilatePairs(f11Pairs, sequenceDirection, cmdTime, flags, "IWNR2011I"))
				{
					//Some pairs may have been assimilated; only the
					//others still need the full copy establish.
					trace(this, METHOD, "Checking to see if the 0f11 pairs were resumed manually ...");


					// The copy is needed because f11Pairs is cleared and refilled from it; when
					// assimilation returns false, every 0f11 pair goes to the full copy establish
					// unchanged.
					ArrayList<PairExtended> attemptedAssimilationPairs = new ArrayList<PairExtended>(f11Pairs.size());
					attemptedAssimilationPairs.addAll(f11Pairs);

					f11Pairs.clear();

					for(PairExtended pair : attemptedAssimilationPairs)
					{
						//An assimilated pair carries the success message id
						if (!"IWNR2011I".equals(pair.getMostRecentMsgID()))
							f11Pairs.add(pair);
					}

					trace(this, METHOD, "Now have " + f11Pairs.size() + " 0x0f11 pairs to handle.");

				}

				if (!f11Pairs.isEmpty())
				{
					//full copy establish
					trace(this, "processStart", "Issuing the establish with full copy...");
					PPRCFlags hwFlagsFullCPY = buildHWFlags(1, flags);

					copyCmd(sequenceDirection, f11Pairs, "DUPLEX", hwFlagsFullCPY,
							"IWNR2011I", RMUtil.getFormattedDate(cmdTime));

					for(PairExtended pTemp : f11Pairs)
					{
						if (pTemp.isNewMsgIDSuccess())
						{
							establishedPairs.add(pTemp);

							didOnePairEstablish = true;
							pTemp.setNewIsShadowing(true);
							pTemp.setNewIsNew(false);
							pTemp.setNewState("Preparing");
							pTemp.setNewDirection(sequenceDirection);
						}
					}
				}
			}
		}

		// This must stay after the resync block so that 0f12 pairs added there are started here
		// too.
		if (!pairsInTgtAvailable.isEmpty())
		{
			if (startTargetAvailablePairs(sequenceDirection,
					pairsInTgtAvailable, strTime, flags))
			{
				didOnePairEstablish = true;
			}

			for(PairExtended pTemp : pairsInTgtAvailable)
			{
				if (pTemp.isNewMsgIDSuccess())
					establishedPairs.add(pTemp);
			}
		}


		PPRCSetCharacteristicsFlags rpfc = new PPRCSetCharacteristicsFlags();
		rpfc.addOption(10);


		// This is called even when no pair was established, with an empty list.
		setRPFCCharacteristicCmd(sequenceDirection, establishedPairs, strTime, rpfc);


		exit(this, METHOD, didOnePairEstablish);
		return didOnePairEstablish;
	}

	//Determine box type by looking at source or target box
	private String getBoxTypeCommandWillBeIssuedTo(boolean sequenceDirection) {
		entry(this, "getBoxTypeCommandWillBeIssuedTo", "seqDir: " + sequenceDirection);

	    String boxType = "";
		String boxName = null;
		if(sequenceDirection == false)
	      boxName = targetBox;
		else
		  boxName = sourceBox;

	    // A null box name or one with no token ends up in the catch, and the method then returns
	    // "". A name such as "A.B" gives "A".
	    try {
	      StringTokenizer st = new StringTokenizer(boxName, ".");
	      boxType = st.nextToken();
	    } catch(Exception e) {
	    	Log.exception(this, "exception", e);
	    }

	    exit(this, "getBoxTypeCommandWillBeIssuedTo", "boxType: " + boxType);
		return boxType;
	}

	/**
	 * Sends the establish command for the given pairs to the hardware and
	 * handles pairs that are already in a hardware relationship or that
	 * could not be started with incremental resync.
	 *
	 * @return true if at least one pair was established
	 * @throws ControlException
	 */
	private boolean startNormalPairs(boolean sequenceDirection,
			Collection<PairExtended> pairsToStart, String strTime, CmdFlags flags)
			throws ControlException
	{


		final String METHOD = "startNormalPairs";
		entry(this, METHOD);

		boolean didOnePairEstablish = false;


		PPRCFlags hwFlags;


		//Pairs in an existing hardware relationship are only
		//assimilated when this flag is not set.
		boolean assimilatePairs = true;
		if (flags.isOptionSet(ContinuousCmdOption.DO_NOT_ASSIMILATE_PAIRS))
		{
			assimilatePairs = false;
		}

		trace(this, METHOD, "assimilatePairs: " + assimilatePairs);


		if(flags.isOptionSet(
				ContinuousCmdOption.SEQUENCE_X_DETERMINES_FULLCOPY))
		{
			//Pairs whose copy set is Defined in the queried sequence are
			//started without copy, all others with full copy.

			trace(this, METHOD, "SEQUENCE_X_DETERMINES_FULLCOPY flag is set.");

			String sequenceToQuery =
				flags.getOptionParameter(
						ContinuousCmdOption.SEQUENCE_X_DETERMINES_FULLCOPY);

			trace(this, METHOD, "Sequence " + sequenceToQuery +
					" will determine full copy/no copy");


			String[] copysetIDs = getCopySetIDsFromPairs(pairsToStart);


			PairExtended[] pExToStartArray = new PairExtended[pairsToStart.size()];
			pExToStartArray =  pairsToStart.toArray(pExToStartArray);


			Set<String> otherSeqDefCpSetIDs =
				Repository.pair.findCopysetIDsForPairsBySequenceAndState(sessionName,
						sequenceToQuery, copysetIDs, "Defined");

			Collection<PairExtended> no_copy_pairs =
				new ArrayList<PairExtended>(otherSeqDefCpSetIDs.size());


			Collection<PairExtended> full_copy_pairs =
				new ArrayList<PairExtended>(pairsToStart.size());


			for(int i=0; i < pExToStartArray.length; i++)
			{
				// Copy sets that are Defined in the queried sequence are started without copy. All
				// other pairs, including those whose copy set is missing from the query result,
				// get a full copy.
				if(otherSeqDefCpSetIDs.contains(pExToStartArray[i].getCopysetID()))
				{
					no_copy_pairs.add(pExToStartArray[i]);
				}
				else
				{
					//full copy
					full_copy_pairs.add(pExToStartArray[i]);
				}
			}


			if(!no_copy_pairs.isEmpty())
			{
				trace(this, METHOD, "calling copyCmd for no_copy pairs");
				hwFlags = buildHWFlags(1, flags);


				if(hwFlags.hasOption(7))
				{
					//Replace the full copy option with the no copy option.
					hwFlags.removeOption(7);
					hwFlags.addOption(6);
				}


				copyCmd(sequenceDirection, no_copy_pairs, "DUPLEX", hwFlags,
						"IWNR2011I", strTime);
			}



			if(!full_copy_pairs.isEmpty())
			{
				trace(this, METHOD, "calling copyCmd for full_copy pairs");
				hwFlags = buildHWFlags(1, flags);

				if(hwFlags.hasOption(47))
				{
					//Drop the forced failback option for a full copy.
					hwFlags.removeOption(47);

				}

				//Disable NOCOPY bit and enable full copy
				hwFlags.removeOption(6);
				hwFlags.addOption(7);

				copyCmd(sequenceDirection, full_copy_pairs, "DUPLEX", hwFlags,
						"IWNR2011I", strTime);
			}
		}
		else
		{

			hwFlags = buildHWFlags(1, flags);

			//When the hardware cannot force a failback and a forced
			//failback or IR option is set, drop them and do a full copy.
			if(!hardwareSupportsForceFailover() &&
					(hwFlags.hasOption(47) ||
							hwFlags.hasOption(46) ||
							hwFlags.hasOption(45) ||
							hwFlags.hasOption(44)))
			{

				trace(this, METHOD, "box is 2105 and forced failback or IR option is set...remove and issue full copy instead");

				if(hwFlags.hasOption(47))
					hwFlags.removeOption(47);

				if(hwFlags.hasOption(8))
					hwFlags.removeOption(8);

				if(hwFlags.hasOption(46))
					hwFlags.removeOption(46);

				//Add Full copy option
				hwFlags.addOption(7);


				// This changes the caller's flags object, unlike the clones made further down, so
				// the option stays set for the later steps that read the same flags.
				flags.addCmdOption(ContinuousCmdOption.FORCE_TERM_F12_PAIRS);
			}
			else if (hwFlags.hasOption(47))
			{
				//Drop the forced failback options and do a full copy.
				hwFlags.removeOption(47);
				hwFlags.removeOption(46);
				hwFlags.removeOption(8);
				hwFlags.addOption(7);
			}


			trace(this, METHOD, "calling default copyCmd");
			copyCmd(sequenceDirection, pairsToStart, "DUPLEX", hwFlags,
					"IWNR2011I", strTime);
		}

		String associatedInactiveSequence = associatedInactiveSequence(sequenceDirection);

		//After all that, we should still assimilate pairs if user used start or
		//if user doesnt care.
		ArrayList<PairExtended> pairsInExistingHWRel =
			new ArrayList<PairExtended>(pairsToStart.size());


		ArrayList<PairExtended> pairsWithoutIREnabled =
			new ArrayList<PairExtended>(pairsToStart.size());


		for(PairExtended pTemp : pairsToStart)
		{
			if(pTemp.isNewMsgIDSuccess())
			{
				didOnePairEstablish = true;
				pTemp.setNewIsShadowing(true);
				// A pair that was already Prepared keeps that state, and only its shadowing flag
				// and direction are updated.
				if (!"Prepared".equals(pTemp.getState()))
				{
					pTemp.setNewState("Preparing");
				}
				pTemp.setNewDirection(sequenceDirection);

				//A pair in the Preparing or Prepared state needs no
				//out of sync count added
				if (!"Preparing".equals(pTemp.getState()) &&
						!"Prepared".equals(pTemp.getState()))
				{

					PairLocal pl = Repository.pair.findPair(pTemp.getSourceID(),
							pTemp.getTargetID(),
							pTemp.getSessionName());

					//Assume that the pair has full resync.
					pl.addOutOfSyncCount(
							CapacityTools.getTracks(pl.getSourceSize()),
							System.currentTimeMillis());
				}


				turnOnCheckForMultiTargetFailoverForAssociatedPair(pTemp, associatedInactiveSequence);
			}
			else if("0f12".equalsIgnoreCase(pTemp.getHWReturnCode()) && assimilatePairs)
			{
				pairsInExistingHWRel.add(pTemp);
			}
			else if("0f71".equalsIgnoreCase(pTemp.getHWReturnCode()))
			{
				pairsWithoutIREnabled.add(pTemp);
			}
			else
			{
				trace(this, METHOD, "newMsgIDSuccess?: " +
						pTemp.isNewMsgIDSuccess() +
						" hwReturnCode: " + pTemp.getHWReturnCode());
			}
		}

		if (!pairsWithoutIREnabled.isEmpty())
		{
			trace(this, METHOD, "Some pairs received 0f71 so "
					+ "reestablish with full copy and no IR bit");

			// The clone keeps incremental resync and resync on the caller's flags. Only the
			// restart of the 0f71 pairs runs with full copy.
			CmdFlags noIRFlags = flags.clone();
			noIRFlags.removeCmdOption(ContinuousCmdOption.INCREMENTAL_RESYNC);
			noIRFlags.removeCmdOption(ContinuousCmdOption.RESYNC);
			noIRFlags.addCmdOption(ContinuousCmdOption.FULL_COPY);


			if (terminateAndRestartNormalPair(sequenceDirection,
					pairsWithoutIREnabled, noIRFlags, strTime))
			{
				didOnePairEstablish = true;
			}
		}


		if (!pairsInExistingHWRel.isEmpty())
		{
			Log.debug(this, METHOD, "Some pairs are in existing relationships.");

			Collection<PairExtended> notFailedOverPairs = new ArrayList<PairExtended>();

			for(PairExtended p : pairsInExistingHWRel)
			{
				PairLocal pl = Repository.pair.findPair(p.getSourceID(),
						p.getTargetID(),
						p.getSessionName());

				CmdResult result = pl.getLastResult();

				// A pair with no last result gets an empty id, which never matches, so it stays in
				// the assimilation list.
				String msgId = result==null?"":result.getMsgKey();

				if ("IWNR2091E".equals(msgId) ||
						"IWNR2092W".equals(msgId))
				{
					notFailedOverPairs.add(p);
				}
			}

			if (!notFailedOverPairs.isEmpty())
			{
				trace(this, METHOD, "Have " + notFailedOverPairs.size() +
						" pairs have the not failed over message");

				CmdFlags forceFlags = flags.clone();
				forceFlags.addCmdOption(ContinuousCmdOption.FORCE_TERM_F12_PAIRS);

				// Removing these first means the not-failed-over pairs are terminated and
				// restarted, never assimilated as well.
				pairsInExistingHWRel.removeAll(notFailedOverPairs);

				if (terminateAndRestartNormalPair(sequenceDirection, notFailedOverPairs,
						forceFlags, strTime))
				{
					didOnePairEstablish = true;
				}
			}


			if (!pairsInExistingHWRel.isEmpty())
			{
				// The time travels as a formatted string, so it is parsed back to a Date for
				// assimilation.
				if (assimilatePairs(pairsInExistingHWRel, sequenceDirection,
						RMUtil.parseFormattedDate(strTime),
						flags, "IWNR2011I"))
				{
					didOnePairEstablish = true;
				}
			}
		}

		return didOnePairEstablish;
	}

	private String associatedInactiveSequence(boolean direction)
	{
		final String METHOD = "associatedInactiveSequence";
		entry(this, METHOD);


		String associatedSequence = getStateMgr().getProposedInactiveSequence();


		exit(this, METHOD, associatedSequence);
		return associatedSequence;
	}

	/**
	 * Any failure to read the copy rules counts as not multi-target, so the associated pair is
	 * left unmarked.
	 */
	private boolean isMultiTargetSession()
	{
		try
		{
			return getStateMgr().isMultiTargetRules();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * A pair counts as partly failed over only if its last result carries one of these three
	 * message ids. A pair with no result never does.
	 */
	private boolean isMTPairPartlyFailedOver(PairExtended pair)
	{
		CmdResult result = pair.getLastResult();

		String msgId = result==null?"":result.getMsgKey();

		if ("IWNR2091E".equals(msgId) ||
				"IWNR2092W".equals(msgId) ||
				"IWNR2090E".equals(msgId))
		{
			return true;
		}

		return false;
	}

	private boolean shouldTerminateMTNonFailedOverPairs(CmdFlags flags)
	{
		if (flags.isOptionSet(ContinuousCmdOption.TERM_ONLY_NON_FAILED_OVER_MT_PAIRS))
				return true;

		return false;
	}

	private void turnOnCheckForMultiTargetFailoverForAssociatedPair
			(PairLocal pair, String associatedInactiveSequence)
	{

		final String METHOD = "turnOnCheckForMultiTargetFailoverAssociatedPair";
		boolean debug = false;

		//The session has to be MT.
		if (!isMultiTargetSession())
			return;

		//Otherwise setup the pair in the inactive sequence
		//for multi target failover checking.

		PairLocal associatedPair = findAssociatedPair(pair, associatedInactiveSequence);

		if (associatedPair != null)
		{
			associatedPair.setCheckForMultiTargetFailover(true);
		}
	}

	public CmdResult[] assimilatePairs(CmdFlags flags,
			String timestamp) throws ControlException
	{

		entry(this, "assimilatePairs(CmdFlags, timestamp)");
		Date cmdTime = RMUtil.parseFormattedDate(timestamp);
		boolean sequenceDirection = getSequenceDirection();

		Collection<PairLocal> pairs =
			Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);

		Collection<PairExtended> allPairs = new ArrayList<PairExtended>(pairs.size());

		for(PairLocal pLocal : pairs)
		{
			//Build pair extended
			PairExtended pair = new PairExtended(pLocal);

			// With this option set, Suspended and Target Available pairs are left out, and a trace
			// records each one skipped.
			if (flags.isOptionSet(ContinuousCmdOption.NOT_SUSPENDED_PAIRS))
			{
				if (!"Suspended".equals(pair.getState()) &&
						!"Target Available".equals(pair.getState()))
				{
					allPairs.add(pair);
				}
				else
				{
					trace(this, "assimilatePairs", "pair with source " +
					pair.getSourceID() + " and target " + 
					pair.getTargetID() + " is Suspended or TA so will not assimilate it");
				}
			}
			else
			{
				allPairs.add(pair);
			}
		}


		// Paths are administered only when at least one pair remains to assimilate.
		if (allPairs.size() > 0)
		{
			administerPath(flags, timestamp);
			assimilatePairs(allPairs, sequenceDirection, cmdTime, flags, "IWNR2011I");
			updatePairsInDB(allPairs);
		}

		exit(this, "assimilatePairs(CmdFlags, timestamp)");
		// This always returns an empty array, and outcomes are kept on the pairs written by
		// updatePairsInDB.
		return new CmdResult[0];
	}

}
