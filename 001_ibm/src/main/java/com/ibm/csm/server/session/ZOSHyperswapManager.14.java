package com.ibm.csm.server.session;
import com.ibm.csm.common.connections.ZOSConnectionDescriptor;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.rules.MGMPracticeOneSiteRules;
import com.ibm.csm.common.policy.rules.MGMRules;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.policy.status.HyperswapMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.HSIBCmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.PairInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.csm.util.thread.Work;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapResponsePacket;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The driver and interface to the Hyperswap API for the Storage Resource Managers.
 * This class is implemented as a Singleton.
 */
public class ZOSHyperswapManager implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager
{
   // Singleton
   private static final ZOSHyperswapManager instance = new ZOSHyperswapManager();


   // Map of connection to hyperswap handler
   private Map<ZOSID, ZOSHyperswapHandler> hyperswapHandlers = new Hashtable<ZOSID, ZOSHyperswapHandler>();


   /**
    * Work that brings the session and pair state in line with the loss of the
    * z/OS connection identified by the given ZOSID.
    */
   private class IOSDisconnect implements Work
   {
      private final ZOSID zosid;


      public IOSDisconnect(ZOSID zosid)
      {
         this.zosid = zosid;
      }


      @Override
      public void work()
      {
         final String METHOD = "work";
         Log.entry(this, METHOD);

         // Only the active HA server changes session and pair state. A standby returns without
         // touching anything.
         if (!CSM.getHaManager().isActive())
         {
            Log.info("ZOSHyperswapManager", "IOSDisconnect", "Not an active server");
            return;
         }

         // Get the session manager
         SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
         if (sessionMgr == null)
         {
            Log.warning("ZOSHyperswapManager", "IOSDisconnect", "sessionMgr is null");
            return;
         }

         // Get the sessions list
         SessionList allSessions = sessionMgr.getSessionOverviews();

         // Retrieve information about all sessions
         if (allSessions.getResultType() != 0 || allSessions.isEmpty())
         {
            Log.warning("ZOSHyperswapManager", "IOSDisconnect", "Non info result or null sessions list:"
               + allSessions.getMsgKey());
            return;
         }

         // Fail the commands still pending on this connection
         ZOSHyperswapHandler hsHandler = hyperswapHandlers.get(this.zosid);
         hsHandler.failPendingCommands(100);

         // Parse the response
         SessionOverview sessions[] = allSessions.getOverviews();
         for (SessionOverview session : sessions)
         {
            // Is the session in "Defined" state?  If so, then there is nothing actionable for TPC-R
            String state = session.getState();
            if (state.equals("Defined"))
            {
               continue;
            }

            // See if the session has the proper connection descriptor and Hyperswap option set
            String sessionName = session.getSessionName();
            StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);

            List<String> sequences = findHSSequences(sessionName);
            for (String seq : sequences)
            {
            	HyperswapOptions hsOpt = getHyperswapOptions(stateMgr, seq);
            	ZOSHardenedFreezeOption zHFOpt = getHardenedFreezeOptions(stateMgr, seq);

            	// && binds tighter than ||, so a session with MMHyperswapRules takes this branch
            	// even when its Hyperswap option is absent or not set.
            	if (hsOpt != null && hsOpt.isSet() || session.getCopyRules() instanceof MMHyperswapRules)
            	{
            		// The first loop only checks whether the lost connection serves this session.
            		// The second clears the flag if any other connection of the session is still
            		// connected. The pairs change state only when every connection of the session
            		// is down.
            		boolean foundDisconnected = false;
            		Collection<IZOSConnectionMonitor> monitors = ZOSConnectionFinder.findConnectionsForSessionBySysplex(sessionName, sessionMgr.getSessionStateMgr(sessionName));

            		for(IZOSConnectionMonitor monitor: monitors)
            		{
            			if (monitor.getID().equals(this.zosid))
            			{
            				foundDisconnected = true;
            			}
            		}

            		if (!foundDisconnected)
            		{
            			//Nothing in this sequence has changed
            			continue;
            		}

            		for(IZOSConnectionMonitor monitor: monitors)
            		{
            			if (!monitor.getID().equals(this.zosid))
            			{
            				if (monitor.isConnected())
            				{
            					foundDisconnected = false;
            				}
            			}
            		}

            		// Leaves the sequence loop, so no later sequence of this session is handled
            		// for this event.
            		if(!foundDisconnected)
            		{
            			//Another connection of the session is still active
            			break;
            		}

            		Collection<PairLocal> localPairs = Repository.pair.findPairsBySequence(seq, sessionName);
            		// One timestamp for all pairs, so every pair of the sequence shows the same
            		// failure time.
            		Date now = new Date();
            		for (PairLocal localPair : localPairs)
            		{
            			PairExtended extPair = new PairExtended(localPair);
            			extPair.setNewMsgID("IWNR5429E", now);
            			Repository.pair.updatePairLastResult(extPair);
            		}

            		Log.message("ZOSHyperSwapManager", "IOSDisconnect", new CmdResult("IWNR5429E", new String[] { sessionName }));
            		stateMgr.processEvent(new StateChangeEvent("IOS_DISCONNECTED", seq));
            	}
            	else if(zHFOpt != null && zHFOpt.isSet())
            	{
            		// Hardened Freeze reacts only when the sequence's own Hyperswap context is on
            		// the lost connection. Other sysplex connections are not considered here.
            		ZOSID sessionSysplexInfo = ZOSHyperswapManager.instance.getZOSHSContext(sessionName, seq).getZOSID();
            		if(!sessionSysplexInfo.equals(zosid))
            		{
            			continue;
            		}

					Collection<PairLocal> localPairs = Repository.pair.findPairsBySequence(
							seq, sessionName);
					Date now = new Date();
					for (PairLocal localPair : localPairs)
					{
						PairExtended extPair = new PairExtended(localPair);
						extPair.setNewMsgID("IWNR5442E", now);
						Repository.pair.updatePairLastResult(extPair);
					}

					// update the state info and save to LS/Cache
					if (stateMgr.isNewHyperSwapRules())
					{
						StateChangeEvent event = new StateChangeEvent("IOS_DISCONNECTED");
						event.setSequenceName(seq);
						stateMgr.processEvent(event);
					}
					else
					{
						stateMgr.updateStateMgrInformation(false, true); // Need to update Cache
					}
					Log.message("ZOSHyperSwapManager", "IOSDisconnect", new CmdResult("IWNR5442E", new String[]
					{ sessionName }));
            	}
            }
         }
         Log.exit(this, METHOD);
      }
	   
   }


   /**
    * Deliver the I/O Supervisor Disconnect event from zOS Comm to TPC-R so that the
    * Session and Pair state in TPC-R can be set to something that properly reflects
    * the error condition.
    *
    * @see com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager#iosDisconnect
    * @param connection the connection descriptor for IOS that is being disconnected
    */
   @Override
   public void iosDisconnect(ZOSConnectionDescriptor connection)
   {
      final String METHOD = "iosDisconnect";

      if (connection == null)
      {
         Log.warning(ZOSHyperswapManager.this, METHOD, "Connection is NULL");
         return;
      }

      if (!CSM.getHaManager().isActive())
      {
         Log.info(ZOSHyperswapManager.this, METHOD, "Not an active server");
         return;
      }

      // Get the session manager
      SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
      if (sessionMgr == null)
      {
         Log.warning(ZOSHyperswapManager.this, METHOD, "sessionMgr is null");
         return;
      }

      // Get the sessions list
      SessionList allSessions = sessionMgr.getSessionOverviews();

      // Retrieve information about all sessions
      if (allSessions.getResultType() != 0 || allSessions.isEmpty())
      {
         Log.warning(ZOSHyperswapManager.this, METHOD,
            "Non info result or null sessions list:" + allSessions.getMsgKey());
         return;
      }

      // Parse the response
      SessionOverview sessions[] = allSessions.getOverviews();
      for (SessionOverview session : sessions)
      {
         // Is the session in "Defined" state?  If so, then there is nothing actionable for TPC-R
         String state = session.getState();
         if (state.equals("Defined"))
         {
            continue;
         }

         // See if the session has the proper connection descriptor and Hyperswap option set
         String sessionName = session.getSessionName();
         Hashtable<String, Options> options = session.getCopyRules().getOptions();
         StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
        
 
         List<String> sequences = findHSSequences(stateMgr);
         for (String seq : sequences)
         {
        	 ZOSSysplexOrSystemName zosAssocOpt = null;
        	 HyperswapOptions hsOpt = getHyperswapOptions(stateMgr, seq);
        	 ZOSHardenedFreezeOption zHFOpt = getHardenedFreezeOptions(stateMgr, seq);
        	 // The association comes from the session-wide options, so it is the same for every
        	 // sequence of the session.
        	 zosAssocOpt = (ZOSSysplexOrSystemName) options.get("ZOSSysplexOrSystemName");
        	 

        	 // An association that names neither a sysplex nor a system cannot match any
        	 // connection.
        	 if (zosAssocOpt == null || (!zosAssocOpt.isSysplex() && !zosAssocOpt.isSystem()))
        	 {
        		 continue;
        	 }

        	 // Compare the zos association
        	 if (!compareZOSAssocOptionToConnection(zosAssocOpt, connection))
        	 {
        		 continue;
        	 }

        	 // The association matches, so the session should be set to failed state
        	 Log.info(ZOSHyperswapManager.this, METHOD, "Setting IOS Disconnect for session " + sessionName);


			// As in IOSDisconnect, MMHyperswapRules alone selects the Hyperswap path because &&
			// binds before ||.
			if (hsOpt != null && hsOpt.isSet() || session.getCopyRules() instanceof MMHyperswapRules)
        	 {
			 	Collection<PairLocal> localPairs = Repository.pair.findPairsBySequence(
			 			seq, sessionName);
			 	updatePairsForIOSDisconnect(localPairs, "IWNR5429E");

			 	// update the state info and save to LS/Cache
			 	sessionMgr.getSessionStateMgr(sessionName).processEvent(
			 			new StateChangeEvent("IOS_DISCONNECTED", seq));
			 	Log.message(ZOSHyperswapManager.this, METHOD, new CmdResult("IWNR5429E", new String[]
			 	{ sessionName }));
        	 }
        	 else if(zHFOpt != null && zHFOpt.isSet())
        	 {
        		 Collection<PairLocal> localPairs = Repository.pair.findPairsBySequence(
        				 seq, sessionName);
        		 updatePairsForIOSDisconnect(localPairs, "IWNR5442E");

        		 // The Hardened Freeze path here raises no state event. It only refreshes the
        		 // cached state manager information.
        		 sessionMgr.getSessionStateMgr(sessionName).updateStateMgrInformation(false, true); // Need to update Cache

        		 Log.message(ZOSHyperswapManager.this, METHOD, new CmdResult("IWNR5442E", new String[]
        				 { sessionName }));
        	 }
         }
      }
   }


	/**
	 * Compare the ZOS association attached to a session versus the ZOS
	 * connection descriptor.
	 *
	 * @param zosAssocOpt
	 *            the ZOS association option of the session
	 * @param connection
	 *            the connection descriptor to compare the association against
	 * @return true, if the zosAssociation denotes a system or sysplex that
	 *         matches the incoming connection descriptor
	 */
	private boolean compareZOSAssocOptionToConnection(ZOSSysplexOrSystemName zosAssocOpt,
			ZOSConnectionDescriptor connection)
	{
		String METHOD = "compareZOSAssocOptionToConnection";

		if (zosAssocOpt == null)
		{
			Log.error(ZOSHyperswapManager.this, METHOD, "ZOS Association option cannot be null");
			return false;
		}
		if (connection == null)
		{
			Log.error(ZOSHyperswapManager.this, METHOD, "ZOS connection descriptor cannot be null");
			return false;
		}

		// A sysplex association matches only a sysplex connection, and a system association only a
		// system connection. A null name in the option never matches, and names are compared with
		// equals, so case must agree.
		if (zosAssocOpt.isSysplex() && connection.isZOSAssociationASysplex())
		{
			// Compare the sysplex names
			String optSysplexName = zosAssocOpt.getSysplexName();
			if (optSysplexName != null && optSysplexName.equals(connection.getSysplexName()))
			{
				return true;
			}
		}
		else if (zosAssocOpt.isSystem() && connection.isZOSAssociationASystem())
		{
			// Compare the system names
			String optSystemName = zosAssocOpt.getSystemName();
			if (optSystemName != null && optSystemName.equals(connection.getSystemName()))
			{
				return true;
			}
		}

		return false;
	}


   /**
    * Fail the pair in the TPCR database with the specified message
    * @param collection the collection of pairs to update
    * @param msg the message to put into the last result
    */
   private void updatePairsForIOSDisconnect(Collection<PairLocal> collection, String msg)
   {
      // All pairs in the collection get the same timestamp. An empty collection changes nothing.
      Date now = new Date();
      for (PairLocal localPair : collection)
      {
         PairExtended extPair = new PairExtended(localPair);
         extPair.setNewMsgID(msg, now);
         Repository.pair.updatePairLastResult(extPair);
      }
   }


	// Indicates whether an older hyperswap configuration load is expected(true)
	// or not(false).
	private boolean anyOld(boolean hwcgCheckOnly, String ssn, String seq) {
		SessionMgr sm = getSessionMgr();

		// nothing is expected while the session is still in Defined state
		String observedState = sm.getSessionStateMgr(ssn).getState();
		// A session still in Defined state is never expected to have a loaded configuration, in
		// either mode.
		if (observedState.equals("Defined")) {
			return false;
		}

		boolean rc = false;

		if (hwcgCheckOnly) {

			rc = areAnyPairsInHWCGGroup(ssn, seq);

		} else {
			// any pair that is not new means a configuration was loaded before
			PairInfo pairInfo = sm.getPairInfo(ssn, seq);
			if (pairInfo.getResultType() == 0) {
				for (int pairIdx = 0; pairIdx < pairInfo.getPairs().length; pairIdx++) {
					// One pair that is not new is enough to expect an earlier load.
					if (! pairInfo.getPairs()[pairIdx].isNew()) {
						rc = true;
						break;
					}
				}
			} else {
				// A failed pair query is logged and counts as "no configuration expected".
				Log.error(this, "anyOld", "getPairInfo failed with "+pairInfo.getMsgKey());
			}
		}
		Log.info(this, "anyOld", "TPC-R expects a config to exist = "+rc);
		return rc;
	}


	/**
    * Checks if the hyperswap configuration of the sequence has been loaded
    *
    * @param sessionName the session name
    * @param sequenceName the sequence name
    * @return true if loaded, otherwise false
    */
   private boolean hasConfigBeenLoaded(String sessionName, String sequenceName)
   {
      try
      {
         StateMgr sm = getSessionMgr().getSessionStateMgr(sessionName);
         if (null == sm)
         {
            return false;
         }
         // MM Hyperswap sessions infer the load from pair state instead of the flag kept by the
         // state manager.
         if (sm.getCopyRules() instanceof MMHyperswapRules)
         {
        	return anyOld(false, sessionName, sequenceName);
         }
         return sm.hasHyperswapConfigBeenLoaded(sequenceName);
      }
      catch (Exception e)
      {
         // Any exception is logged and reported as "not loaded".
         Log.exception(ZOSHyperswapManager.this, "hasConfigBeenLoaded", e);
      }
      return false;
   }


   /**
    * Checks if a hyperswap configuration needs to be loaded for any of the sequences
    *
    * @param seqs the sequences to check
    * @return true if a configuration should be loaded, otherwise false
    */
   private boolean shouldLoadConfig(ArrayList<SequenceInfo> seqs)
   {
	   boolean shouldLoadConfig = false;
      try
      {
         for (SequenceInfo sq : seqs)
         {
            StateMgr seqSM = StateMgr.getStateMgr(sq.getSessionName());

            if ((null != seqSM))
            {
               // An MM Hyperswap sequence with non-new pairs always asks for a load. The remaining
               // checks are skipped for it.
               if (seqSM.getCopyRules() instanceof MMHyperswapRules
                  && anyOld(false, sq.getSessionName(), sq.getSequenceName()))
               {
            	  shouldLoadConfig = true;
            	  continue;
               }
               
            	   
               // Only sequences that take part in the session and have no loaded configuration are
               // considered.
               if (!seqSM.hasHyperswapConfigBeenLoaded(sq.getSequenceName())
                  && seqSM.getParticipatingSequences().contains(sq.getSequenceName()))
               {
                  Options opt = getHyperswapOptions(seqSM, sq.getSequenceName());
                  if (null != opt && opt instanceof HyperswapOptions && ((HyperswapOptions) opt).isSet())
                  {
                     com.ibm.csm.common.policy.State s = seqSM.getCopyRules().getState(seqSM.getState(), seqSM.getProductionRole());
                     
                     // A load is wanted only when the session's current state, in its production
                     // role, offers ENABLE_HYPERSWAP.
                     if (null != s.getEvent("ENABLE_HYPERSWAP"))
                     {
                    	 shouldLoadConfig = true;
                     }
                  }
               }               
            }
         }
      }
      catch (Exception e)
      {
         // An exception ends the scan. Whatever was found before it is still returned.
         Log.exception(ZOSHyperswapManager.this, "shouldLoadConfig", e);
      }
      return shouldLoadConfig;
   }


   /**
    * Get the SessionMgr instance.
    *
    * @return the SessionMgr instance
    */
   protected SessionMgr getSessionMgr()
   {
      return CSM.getCSM().getSessionManager();
   }


   /**
    * Get the HaManager instance.
    *
    * @return the HaManager instance
    */
   protected HaManager getHaMgr()
   {
      return CSM.getHaManager();
   }

	// Returns the API version: 2 if the handler supports Hardened Freeze, else 1
	protected byte getVersion(String sessionName, String sequenceName) {
		// Version 1 is the default, also when no handler exists for the sequence.
		byte version = 1;
		ZOSHyperswapHandler hsHandler = getHyperswapHandler(sessionName, sequenceName);
		if (hsHandler == null) {
			return version;
		}
		if (hsHandler.isSupportsZOSHardenedFreeze()) {
			version = 2;
		}
		return version;
	}

	
	/**
	 * Determines if the ZOS connection supports Hardened Freeze
	 * 
	 * @param zConn the z/OS connection
	 * @return boolean
	 */
	@Override
	public boolean isZOSHardenedFreezeSupported(IZOSConnectionMonitor zConn)
	{
		final String METHOD = "isZOSHardenedFreezeSupported";
		Log.entry(ZOSHyperswapManager.this, METHOD);

		// Handlers are keyed by connection ID. An unknown connection reports no support and is not
		// pinged.
		ZOSHyperswapHandler hsHandler = hyperswapHandlers.get(zConn.getID());

		
		if(hsHandler == null)
		{
			return false;
			
		}
		else
		{
			if (!hsHandler.isHasSetSupport() || !hsHandler.isSupportsZOSHardenedFreeze())
			{
				// Ping so that the supported functions of the handler get set
				Log.trace(ZOSHyperswapManager.this, METHOD, "ping the configuration");
				hsHandler.pingHSIB("", hsHandler.getDefaultTimeout(),"H1-H2");
			}
		}

		// The flag is read after the ping, so support learned from the ping response is included.
		return hsHandler.isSupportsZOSHardenedFreeze();
	}


	/**
	 * Updates the support variables of the given hyperswap handler from the response packet
	 */
	@Override
	public void updateSupportedFunctions(ZOSHyperswapResponsePacket hsrp, ZOSHyperswapHandler hsHandler)
   {
		final String METHOD = "updateSupportedFunctions";

		// Update HF support on this connection if necessary
		if (hsrp.isHardenedFreezeSupported())
		{
			Log.info(ZOSHyperswapManager.this, METHOD, "ZOS Hardened Freeze is Supported");
			// Hardened Freeze support is only ever set here, never cleared. A later packet without
			// the flag leaves an earlier true in place.
			hsHandler.setSupportsZOSHardenedFreeze(true);
		}

		//check for AFC support
		if (hsrp.isAvoidFullCopySupported() || CSMConfiguration.get(
	    	         "com.ibm.csm.server.session.ZOSHyperswapManager.overrideAvoidFullCopySupport", false))
		{
			// Logs only when support changes from off to on.
			if (!hsHandler.isSupportsAvoidFullCopy())
			{
				Log.info(ZOSHyperswapManager.this, METHOD, "ZOS Avoid Full Copy is Supported");
			}

			hsHandler.setSupportsAvoidFullCopy(true);
		}
		else
		{
			if(hsrp.isAvoidFullCopySupported())
			{
				Log.info(ZOSHyperswapManager.this, METHOD, "ZOS Avoid Full Copy is not Supported");
			}
			hsHandler.setSupportsAvoidFullCopy(false);
		}

		// mark the handler as being 'support is set'
		hsHandler.setHasSetSupport(true);
	}


	/**
    * Determines if the LoadHyperswapConfig result packet is for a Hyperswap configuration
    * load or an Avoid Full Copy configuration load 
    *
    * @param sessionName the session name
    * @param sequenceName the sequence name
    * @return true if this handles a hyperswap configuration load
    */
	private boolean isHSLoadType(String sessionName, String sequenceName)
	{
		// first check session rules
      SessionMgr seshMgr = getSessionMgr();
      if (seshMgr == null)
      {
         return false;
      }

      StateMgr stateMgr = seshMgr.getSessionStateMgr(sessionName);
      if (stateMgr == null)
      {
         return false;
      }

      CopyRules rules = stateMgr.getCopyRules();
      // MM Hyperswap rules always count as a Hyperswap load, whatever the option says.
      if(rules instanceof MMHyperswapRules)
      {
         return true;
      }
      
      HyperswapOptions hsOpt = getHyperswapOptions(stateMgr, sequenceName);
      // next, check the hyperswap option
  	  if(hsOpt != null && hsOpt.isSet())
  	  {
  		  return true;
  	  }
  	  
  	  return false;
	}
	
	/**
	    * Determines if the LoadHyperswapConfig result packet is for a Hardened Freeze load
	    *
	    * @param sessionName the session name
	    * @param sequenceName the sequence name
	    * @param optionsTable the session options
	    * @return true if this handles a hardened freeze configuration load
	    */
		private boolean isZOSHFOptionSet(String sessionName, String sequenceName, Map<String, Options> optionsTable)
		{
			// first check session rules
	      SessionMgr seshMgr = getSessionMgr();
	      if (seshMgr == null)
	      {
	         return false;
	      }

	      StateMgr stateMgr = seshMgr.getSessionStateMgr(sessionName);
	      if (stateMgr == null)
	      {
	         return false;
	      }

	      CopyRules rules = stateMgr.getCopyRules();
	      // Under MM Hyperswap rules this returns true without looking at the Hardened Freeze
	      // option.
	      if(rules instanceof MMHyperswapRules)
	      {
	         return true;
	      }
	      
	      String zHFOpt = "Hardened Freeze";
	      if(stateMgr.isMultiTargetMMRules())
	      {
	    	  // Multi-target sessions keep one option per sequence, so for sequence "H1-H2" the
	    	  // key becomes "Hardened FreezeH1-H2".
	    	  zHFOpt = zHFOpt +sequenceName;
          }
          ZOSHardenedFreezeOption hfOpt = (ZOSHardenedFreezeOption) optionsTable.get(zHFOpt);
	      if(hfOpt != null && hfOpt.isSet())
	      {
	    	  return true;
	      }
	      
	      return false;
		}
   /**
    * Processes the response packets for commands loading configurations to IOS. It is the
    * callers responsibility to check that the caller has the correct session name and desired
    * load information 
    *
    * @param hsrp the response packet
    * @param sessionName the session name
    * @param sequenceName the sequence name
    * @param hsHandler the hyperswap handler   
    */
   private void processIOSLoadResult(ZOSHyperswapResponsePacket hsrp, String sessionName, String sequenceName, ZOSHyperswapHandler hsHandler)
   {
      final String METHOD = "processIOSLoadResult";
      
      // Hyperswap loads return here before the null check, so only non-Hyperswap loads (Avoid Full
      // Copy or Hardened Freeze) set last results.
      if(isHSLoadType(sessionName, sequenceName))
      {
    	  return;
      }
      
      if (null == hsrp)
      {
         return;
      }

      RMCmdResult result = processResultPacket(hsrp, sequenceName, hsHandler);
      Log.trace(ZOSHyperswapManager.this, METHOD, "set last results on session "+sessionName);
      setLastResults(sessionName, result, hsrp, sequenceName);      
   }

   
   /**
    * Checks if the AvoidFullCopy bit should be set on the Hyperswap configuration load packet
    *
    * @param sessionName the session name
    * @param function the function being performed
    * @param sequenceName the sequence name
    * @param seqs the sequences participating in the command   
    */
   private boolean isAvoidFullCopyBitNeeded(String sessionName, byte function, String sequenceName, ArrayList<SequenceInfo> seqs)
   {
      ZOSHyperswapHandler hsHandler = getHyperswapHandler(sessionName, sequenceName);
      if (null == hsHandler)
      {
         return false;
      }

      if (!isAvoidFullCopySupportEnabled())
      {
         return false;
      }
      
      // Only function code 1 can carry the Avoid Full Copy bit.
      if(function != 1)
      {
    	  return false;
      }
      // The bit is needed if any participating session under MGM or MGM practice rules has
      // Hyperswap set. Sessions whose info query fails are skipped.
      for (SequenceInfo sq : seqs)
      {
    	  SessionInfo info = getSessionMgr().getSessionInfo(sq.getSessionName());
    	  if (info == null || !info.isSuccessful())
    	  {
    		  continue;
    	  }
    	  
    	  CopyRules rules = info.getCopyRules();
    	  if (rules instanceof MGMRules || rules instanceof MGMPracticeOneSiteRules)
    	  {
    		  StateMgr stMgr = getSessionMgr().getSessionStateMgr(sq.getSessionName());
    		  Options opt = getHyperswapOptions(stMgr, sq.getSequenceName());
    		  if(opt != null && opt instanceof HyperswapOptions)
    		  {
    	    	  if (opt != null && ((HyperswapOptions)opt).isSet())
    			  {
    	    		  return true;
    			  }
    		  }
    	  }
      }      
  	  return false;
   }


   /**
    * Determine if the pair flags denote an H2H3 degraded error.
    *
    * @param flags the pair flags
    */
   private boolean isH2H3Error(int flags)
   {
      // Bit 0x10 marks the degraded state: flags 0x13 gives true, 0x0F gives false.
      if ((flags & 0x10) != 0)
      {
         return true;
      }
      else
      {
         return false;
      }
   }


   /**
    * Add H2 or H3 degraded messages to the lastResult for the specified host pair and the sequence 
    * level status message. 
    * 
    * @param sessionName Session name
    * @param sequenceName Sequence name
    * @param srcVolID Source volume data
    * @param tgtVolID Target volume data
    */
   private void addH2H3DegradedMessage(String sessionName, String sequenceName, ESSVolumeIdentification srcVolID, ESSVolumeIdentification tgtVolID)
   {
      final String METHOD = "addH2H3DegradedMessage";

      String seqName = getXdSequence(sessionName, sequenceName);

      if (seqName == null)
      {
         //this sequence is not in a H2-H3 pair
         return;
      }

      // The pair is looked up by the target of the given sequence, as the source within this
      // sequence.
      String masterVolume = tgtVolID.toString(); //target of this sequence is the source for 2nd XD SEQ
      PairLocal pairToUpdate;

      pairToUpdate = Repository.pair.findPairBySourceAndSequence(masterVolume, sessionName, sequenceName);
      if (pairToUpdate == null)
      {
         Log.error(ZOSHyperswapManager.this, METHOD, "Unable to find pair. Source: " +  masterVolume + " Session Name: " + sessionName + " Sequence Name: " + sequenceName);
         return;
      }

      // The flag value goes into the message as hex text, so 0x10 appears as "10".
      pairToUpdate.setLastResult(new HSIBCmdResult("IWNR5445W", new String[] {Integer.toHexString(0x10), pairToUpdate.getSourceID(), pairToUpdate.getTargetID()}));

      // The status message is keyed by the other sequence name plus "HS_DEGRADED", so each such
      // sequence has its own degraded message.
      getSessionMgr().getSessionStateMgr(sessionName).addStatusMessage(new HyperswapMessage(seqName + "HS_DEGRADED", "IWNR5445W"));

      Repository.pair.updatePairLastResult(pairToUpdate);
      return;

   }

   
}
