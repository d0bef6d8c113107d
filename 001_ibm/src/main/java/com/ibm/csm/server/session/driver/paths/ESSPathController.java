package com.ibm.csm.server.session.driver.paths;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.base.ess.PathFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.hw.ess.ccw.sense.SenseHelper;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.ESSBaseDriver;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PathException;
import com.ibm.ess.api.sense.ControlUnitSense;
import com.ibm.ess.api.sense.UnknownSenseFormatException;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Handles paths between two LSSs for one session. Direction true means sourceLSS to targetLSS;
 * false swaps the two roles.
 */
public class ESSPathController
{
	// one shared reader for all paths
    protected PortPairingReader    portReader        = null;
    protected ESSMgrInterface      hwProxy           = null;

    private ESSLogicalSubSystem  sourceLSS         = null;
    private ESSLogicalSubSystem  targetLSS     	   = null;
    private String               sessionName  	   = null;
    private String               rolePair     	   = null;

    /**
     * Constructs a ESSPathController 
     * 
     */
    public ESSPathController(ESSLogicalSubSystem sourceLSS,
    		                    ESSLogicalSubSystem targetLSS,
    							String sessionName,
    							String rolePair)
    {
        // initialize runs before the fields below are assigned, so an override must not read
        // sourceLSS, targetLSS, sessionName or rolePair.
        initialize();
		this.sourceLSS      = sourceLSS;
		this.targetLSS      = targetLSS;
		this.sessionName    = sessionName;
		this.rolePair       = rolePair;
    }

     /**
     * One-time initialization of the paths handler.
     * This routine is called in the Constructor. It sets up
     * {@link #portReader} and {@link #hwProxy}.
     */
    protected void initialize()
    {
        portReader = PortPairingReader.getPortPairingReader();
        hwProxy = CSM.getEssHwMgr();
    }

	/**
	 * Checks to see if paths are established for this pair.
	 * If they are not, then they should be established.
	 * Issues paths commands to hardware as needed to achieve desired state
	 * 
	 * @param direction, direction = true; source to target.
	 *                   direction = false; target to source.  
	 * @param flags command flags used to decide whether to establish paths without CG
	 * @param reestablish if <code>true</code>, paths are reestablished even if they are already up
	 */
	public boolean administerPath(boolean direction, CmdFlags flags, boolean reestablish)
		throws HWException, CSMException{
		final String METHOD = "administerPath";
		Log.entry(this, METHOD+" direction "+direction);
		
		// Check if new ESSPortPairs file is being used
		boolean didNewWork = establishPath_new(direction, flags);
		// if the file is not used, use the old way
		boolean result;
		// When the port pair table has an entry, only it is used and reestablish is ignored.
		// Otherwise the existing paths are queried.
		if( !didNewWork )
		{
			result = administerPath_old(direction, flags, reestablish);
		} else {
			// establishPath_new returns true only after issueEstablishToHW returned without
			// throwing.
			result = true;
		}

		
		Log.exit(this, METHOD, Boolean.valueOf(result));
		return result;
	}

	
	
	/**
	 * Returns false only when no port pairs are configured for this pair. Hardware errors
	 * propagate as exceptions.
	 */
	private boolean establishPath_new(boolean directionSrcToTgt, CmdFlags flags) throws CSMException, HWException {

		// spread the source, target info to Src, Tgt and add direction info
		boolean result = false;
		ArrayList<PortPair> portList = null;
		ESSLogicalSubSystem source = null;
		ESSLogicalSubSystem target = null;
		if( directionSrcToTgt )
		{
		    portList = portReader.getPortPairs(sourceLSS.getBoxName(),
		    		                           targetLSS.getBoxName(),
		    		                           sourceLSS.getLSS(),
		    		                           targetLSS.getLSS(),
		    		                           sessionName);
		    source = sourceLSS;
		    target = targetLSS;
			
		} else {
		    // The roles are swapped, so the lookup and the returned ports are oriented target to
		    // source.
		    portList = portReader.getPortPairs(targetLSS.getBoxName(),
		    		                           sourceLSS.getBoxName(),
		    		                           targetLSS.getLSS(),
		    		                           sourceLSS.getLSS(),
		    		                           sessionName);
		    source = targetLSS;
		    target = sourceLSS;
		}
		// if the portList is valid, then issue 
		// the establishment of paths to HW, otherwise send
		// back false that we couldn't do the work
		if( portList != null )
		{
			boolean establishWithoutCG = calcEstablishPathsWithoutCG(flags);
			issueEstablishToHW(source,target,portList,establishWithoutCG);
			result = true;
		}
		
		return result;
	}

	private void issueEstablishToHW(ESSLogicalSubSystem source,
									ESSLogicalSubSystem target,
									ArrayList<PortPair> ports,
									boolean establishWithoutCG)
		throws CSMException, HWException {
		final String METHOD = "issueEstablishToHW";
		Log.entry(this, METHOD, source +" to "+ target +" ports: "+ ports);
		
		// all port pairs go into one path identification
		int[] sourcePorts = new int[ports.size()];
		int[] targetPorts = new int[ports.size()];
		
		for( int i = 0; i < ports.size(); i++ )
		{
			sourcePorts[i] = ports.get(i).getPortOne();
			targetPorts[i] = ports.get(i).getPortTwo();
		}
        ESSPathIdentification p = new ESSPathIdentification(source.getBoxName(),
    		source.getSSID(), source.getLSS(),
            target.getBoxName(), target.getSSID(), target.getLSS(),
            sourcePorts, targetPorts );
        // Either WWNN may be null when the element lookup failed.
        p.setSourceWWNN(source.getWWNN());
        p.setTargetWWNN(target.getWWNN());        
        ESSPathIdentification[] paths = new ESSPathIdentification[1];
        paths[0] = p;
        // Issue the establish paths to HW
        hwPathCmd(paths, establishWithoutCG, true);
		
		Log.exit(this, METHOD);
	}
	
	private boolean calcEstablishPathsWithoutCG(CmdFlags flags) {
		boolean establishPathsWithoutCG = false;
		// Either option means establishing without CG. Null flags mean with CG.
		if (flags != null && (flags.isOptionSet(ContinuousCmdOption.PATHS_NO_CG) || flags.isOptionSet(ContinuousCmdOption.EXTENDED_DISTANCE))) {
			establishPathsWithoutCG = true;
		}
		Log.trace(this, "administerPath", "establishPathsWithoutCG = " + establishPathsWithoutCG);
		return establishPathsWithoutCG;
	}
	
	/**
	 * Establishes paths only if reestablish is set or no queried path reports state 1. It always
	 * returns true, and failures surface only as exceptions.
	 */
	private boolean administerPath_old(boolean direction, CmdFlags flags, boolean reestablish)
		throws HWException, CSMException{
		final String METHOD = "administerPath_old";
		Log.entry(this, METHOD);

		boolean establishPathsWithoutCG = calcEstablishPathsWithoutCG(flags);
		boolean reestablishAllPaths = reestablish;
		boolean answer = false;
		boolean isQueryResultValid = false;
		ESSPathIdentification paths[] = null;
		try {
			// A null result means there are no paths. The loop is then skipped and
			// hwEstablishNumPaths requests a single path.
			paths = hwPathQuery(direction);
			if (paths != null) {
				if(paths.length > 0){
					for( int i = 0; i < paths.length; i++){
				        // If any of the paths is in state 1,
						// then this is a good direction for resume.
						if(paths[i].hasState(1)){
							answer = true;
							// A nonzero number of paths makes the query result
							// usable to reestablish paths.
							if (paths[i].getNumberOfPaths() != 0) {
								isQueryResultValid = true;
							}
							break; 
						}
						// A nonzero number of paths makes the query result
						// usable to reestablish paths.
						if (paths[i].getNumberOfPaths() != 0) {
							isQueryResultValid = true;
						}
				    }
				}
			}

		}
		catch (HWException hwe) {
			Log.trace(this, METHOD, "There was a problem with the path query. Rethrow the exception");
			throw hwe;
		}

		if( reestablishAllPaths || !answer)
		{
			// A usable query re-establishes the same paths it returned. Otherwise a single path is
			// requested by count.
			if (isQueryResultValid) {
	            // The path query was successful, call hwPathCmd.
				hwPathCmd(paths, establishPathsWithoutCG, direction);
			}
			// The path query was unsuccessful, use the number of paths.
			else {
				hwEstablishNumPaths(direction, establishPathsWithoutCG);
			}
		}
		// Reached only without an exception, so the query outcome no longer affects the return
		// value.
		answer = true;			

		Log.exit(this, METHOD, Boolean.toString(answer));
		return answer;
	}


	/**
	 * Calls PathState to determine the state of paths.
	 * if there are no paths, it returns <code>null</code>
	 * @param direction
	 */
	protected ESSPathIdentification[] hwPathQuery( boolean direction )
		throws HWException{
		final String METHOD = "hwPathQuery";

		String sBox;
		int sSSID;
		int sLSS;
		String tBox;
		int tSSID;
		int tLSS;
		if( direction )
		{
			sBox = sourceLSS.getBoxName();
			sSSID = sourceLSS.getSSID();
			sLSS = sourceLSS.getLSS();
			tBox = targetLSS.getBoxName();
			tSSID = targetLSS.getSSID();
			tLSS = targetLSS.getLSS();
		} else {
			sBox = targetLSS.getBoxName();
			sSSID = targetLSS.getSSID();
			sLSS = targetLSS.getLSS();
			tBox = sourceLSS.getBoxName();
			tSSID = sourceLSS.getSSID();
			tLSS = sourceLSS.getLSS();
		}

		ESSPathStateResult pathState = null;

		try {  			
			ESSPathIdentification essPath = new ESSPathIdentification(sBox,sSSID,sLSS,tBox,tSSID,tLSS);
		Log.trace(this, METHOD, "Getting path state with :"+ essPath.toString());
			pathState = (hwProxy).queryPathState(essPath);

		} catch( Exception e) {
			// Any exception from the proxy is wrapped, so callers see only what hwProxyException
			// builds.
			throw ESSBaseDriver.hwProxyException(e);
		}

		Log.trace(this, METHOD, "Results from query paths: ",
				                new String[] { "MsgKey:        " + pathState.getMsgKey(),
				                               "Result Type:   " + pathState.getResultType(),
				                               "Inserts:       " + Arrays.toString(pathState.getInserts()),
				                               "Paths:\t\t\t" + Arrays.toString(pathState.getThePaths()),
				                               "toString:      " + pathState.toString(),																							
		});

		// any result type other than 0 is a failure
		if( pathState.getResultType() != 0 )
		{
			Log.trace(this, METHOD, "There was an error while trying to query paths.");
			PathException pE = null;
			String[] inserts = null;
			// The message depends on the sense data. Sense with byte nine gives IWNR2330W with six
			// inserts, sense without it gives IWNR2322W with five, and no sense gives IWNR2323W
			// with no reason code.
			byte[] sense = pathState.getByteArrayReturnInfo();
			if( sense != null )
			{
				String hexStrCode = getReasonCodeFromSenseBytes(sense);
				// Check to see if we need to add the Byte Nine value
				String hexStrByteNine = null;
				boolean isByteNineNeeded = false;
				
				// A sense format that can't be parsed only leaves byte nine unset. The shorter
				// message is used instead of failing a second time.
				try
				{
					ControlUnitSense sd = new ControlUnitSense(sense);
					hexStrByteNine = SenseHelper.getHexStrByteNineOrNull(sd);
					if( null != hexStrByteNine )
					{
						isByteNineNeeded = true;
					}
				} catch (UnknownSenseFormatException e){
				} catch (IllegalArgumentException e) {
				}
				// If byte nine was found, use the message that carries it as an extra insert.
				if( isByteNineNeeded )
				{
					inserts = new String[] { sBox, Integer.toHexString(sLSS), tBox, Integer.toHexString(tLSS), hexStrCode, hexStrByteNine };
					pE = new PathException("IWNR2330W", hexStrCode, inserts);
				} else {
					inserts = new String[] { sBox, Integer.toHexString(sLSS), tBox, Integer.toHexString(tLSS), hexStrCode };
					pE = new PathException("IWNR2322W", hexStrCode, inserts);
				}
			}  else {
				inserts = new String[] { sBox, Integer.toHexString(sLSS), tBox, Integer.toHexString(tLSS) };
				pE = new PathException("IWNR2323W", null, inserts);
			}
			Log.exception(this, METHOD, pE);
			throw pE;
		}
		// Null and empty path arrays both yield null. administerPath_old relies on this to skip
		// its loop.
		ESSPathIdentification[] thePaths = null;
		if(pathState.getThePaths() != null && pathState.getThePaths().length != 0)
		{
			thePaths = pathState.getThePaths();
			for( int i = 0; i < thePaths.length; i++)
			{
				Log.trace(this, METHOD, "path "+i+ ":"+thePaths[i].getPathString());
			}
		}
		else
		{
			Log.trace(this, METHOD, "There are no paths, will return null");
		}
		Log.exit(this, METHOD);
		return thePaths;
	}


	/**
	 * Calls EstablishPaths in the HW for every path in ESSPathIdentification[] paths.
	 * Without CG the option 901 is used, otherwise the options 1 and 901.
	 * @param direction is <code>true</code> if the direction is source to target,
	 *                  and is used for the error message inserts only
	 */
	protected CommandResult hwPathCmd( ESSPathIdentification paths[], boolean establishWithoutCG, boolean direction)
		throws CSMException, PathException{
		final String METHOD = "hwPathCmd";
		Log.entry(this, METHOD, "establishWithoutCG = " + establishWithoutCG );

		// Option 901 is always set; option 1 is added only when establishing with CG.
		PathFlags flags;
		if (establishWithoutCG) {
			flags = new PathFlags(1, new int[] { 901 });
		}
		else {
			flags = new PathFlags(1, new int[] { 1, 901 });
		}
		// Per-path results are not logged by the proxy. A failure surfaces only as the
		// PathException below.
		flags.setLogPathResults(false);

		// One successful path is enough. The last successful result is returned and the other
		// failures are ignored.
		boolean atLeastOneSuccess = false;
		CommandResult result = null;
		CommandResult resultSuccess = null;
		for( int i = 0; i < paths.length; i++)
		{
			Log.trace(this, METHOD, "Going to reestablish paths");
			Log.trace(this, METHOD, "Path info: path type = " +paths[i].getPathType());
			result = hwProxy.pathCommand(flags, paths[i]);
			Log.trace(this, METHOD, "", new String[]{ 
						"MsgKey :           " + result.getMsgKey(), 
						"ICAT return code : " + result.getCommandReturnCode() });
	
			// result type 0 is a success
			if( result.getResultType() == 0 )
			{
				atLeastOneSuccess = true;
				resultSuccess = result;
			}
		}

		// When every path failed, the exception is built from the last attempt's result only.
		if( !atLeastOneSuccess )
		{
			String sBox;
			int sLSS;
			String tBox;
			int tLSS;
			if( direction )
			{
				sBox = sourceLSS.getBoxName();
				sLSS = sourceLSS.getLSS();
				tBox = targetLSS.getBoxName();
				tLSS = targetLSS.getLSS();
			} else {
				sBox = targetLSS.getBoxName();
				sLSS = targetLSS.getLSS();
				tBox = sourceLSS.getBoxName();
				tLSS = sourceLSS.getLSS();
			}

			PathException pE = null;
			String[] inserts = null;
			byte[] sense = result.getByteArrayReturnInfo();
			if( sense != null )
			{
				String hexStrCode = getReasonCodeFromSenseBytes(sense);
				// Check to see if we need to add the Byte Nine value
				String hexStrByteNine = null;
				boolean isByteNineNeeded = false;
				try
				{
					ControlUnitSense sd = new ControlUnitSense(sense);
					hexStrByteNine = SenseHelper.getHexStrByteNineOrNull(sd);
					if( null != hexStrByteNine )
					{
						isByteNineNeeded = true;
					}
				} catch (UnknownSenseFormatException e){
				} catch (IllegalArgumentException e) {
				}
				// If byte nine was found, use the message that carries it as an extra insert.
				if( isByteNineNeeded )
				{
					// rolePair is the last insert in the reason-code messages only. IWNR2321W,
					// without sense data, omits it.
					inserts = new String[] { sBox, Integer.toHexString(sLSS), tBox, Integer.toHexString(tLSS), hexStrCode, hexStrByteNine, rolePair };
					pE = new PathException("IWNR2329W", hexStrCode, inserts);
				} else {
					inserts = new String[] { sBox, Integer.toHexString(sLSS), tBox, Integer.toHexString(tLSS), hexStrCode, rolePair };
					pE = new PathException("IWNR2320W", hexStrCode, inserts);
				}
			}
			else {
				inserts = new String[] { sBox, Integer.toHexString(sLSS), tBox, Integer.toHexString(tLSS) };
				pE = new PathException("IWNR2321W", null, inserts);
			}
			Log.trace(this, METHOD, "Throwing PathException "+ pE.msgID + " reason code " + pE.getSenseCode());
			throw pE;
		}

		return resultSuccess;
	}



		/**
		 * Calls EstablishPaths for the device pair provided in the constructor.
		 * It will be performed with one and only one path.
		 * It uses the box ssid lss from the constructor to establish paths. It also uses a default PathFlags set.
		 * @param direction is used to imply which LSS is the source and the target.
		 *        if <code>true</code> then source to target otherwise target to source.<br>
		 * @param establishPathsWithoutCG is used to set PathFlags that will be used to establish the paths.
		 *        if <code>true</code> then the options will be set to {901}
		 *        otherwise the options will be set to {1, 901}
		 */
		protected CommandResult hwEstablishNumPaths( boolean direction, boolean establishPathsWithoutCG )
			throws HWException, CSMException{
			final String METHOD = "hwEstablishNumPaths";
			Log.entry(this, METHOD);

			String sBox;
			String sWWNN;
			int sSSID;
			int sLSS;
			String tBox;
			String tWWNN;
			int tSSID;
			int tLSS;
			if( direction )
			{
				sBox = sourceLSS.getBoxName();
				sWWNN = sourceLSS.getWWNN();
				sSSID = sourceLSS.getSSID();
				sLSS = sourceLSS.getLSS();
				tBox = targetLSS.getBoxName();
				tWWNN = targetLSS.getWWNN();
				tSSID = targetLSS.getSSID();
				tLSS = targetLSS.getLSS();
			} else {
				sBox = targetLSS.getBoxName();
				sWWNN = targetLSS.getWWNN();
				sSSID = targetLSS.getSSID();
				sLSS = targetLSS.getLSS();
				tBox = sourceLSS.getBoxName();
				tWWNN = sourceLSS.getWWNN();
				tSSID = sourceLSS.getSSID();
				tLSS = sourceLSS.getLSS();
			}

			// Create PathFlags property instance for the deploy command request.
			PathFlags flags;
			if (establishPathsWithoutCG) {
				flags = new PathFlags(1, new int[] { 901 });
			}
			else {
				flags = new PathFlags(1, new int[] { 1, 901 });
			}

			CommandResult result = null;
			ESSPathIdentification path = new ESSPathIdentification(sBox,sSSID,sLSS,tBox,tSSID,tLSS);
			// Only a count of one path of type 1 is given, with no port numbers, unlike the port
			// pair path in issueEstablishToHW.
			path.setNumberOfPaths(1);
			path.setPathType(1);
			path.setSourceWWNN(sWWNN);
			path.setTargetWWNN(tWWNN);
			result = hwProxy.pathCommand(flags, path);	

			Log.trace(this, METHOD, "Results of path command", new String[]{ 
												"MsgKey :           " + result.getMsgKey(), 
												"toString:           ", result.toString() 
			          } );

			// any result type other than 0 is a failure
			if( result.getResultType() != 0 )
			{
				PathException pE = null;
				String[] inserts;
				byte[] sense = result.getByteArrayReturnInfo();
				if( sense != null )
				{
					String hexStrCode = getReasonCodeFromSenseBytes(sense);
					// Check to see if we need to add the Byte Nine value
					String hexStrByteNine = null;
					boolean isByteNineNeeded = false;
					
					try
					{
						ControlUnitSense sd = new ControlUnitSense(sense);
						hexStrByteNine = SenseHelper.getHexStrByteNineOrNull(sd);
						if( null != hexStrByteNine )
						{
							isByteNineNeeded = true;
						}
					} catch (UnknownSenseFormatException e){
					} catch (IllegalArgumentException e) {
					}
					// If byte nine was found, use the message that carries it as an extra insert.
					if( isByteNineNeeded )
					{
						inserts = new String[] { sBox, Integer.toHexString(sLSS), tBox, Integer.toHexString(tLSS), hexStrCode, hexStrByteNine, rolePair };
						pE = new PathException("IWNR2329W", hexStrCode, inserts);
					} else {
						inserts = new String[] { sBox, Integer.toHexString(sLSS), tBox, Integer.toHexString(tLSS), hexStrCode, rolePair };
						pE = new PathException("IWNR2320W", hexStrCode, inserts);
					}
				}  else {
					inserts = new String[] { sBox, Integer.toHexString(sLSS), tBox, Integer.toHexString(tLSS) };
					pE = new PathException("IWNR2321W", null, inserts);
				}

				Log.trace(this, METHOD, "Throwing PathException "+ pE.msgID + " reason code " + pE.getSenseCode());
				throw pE;
			}

			return result;
		}

	
	/**
	 * gets the reason code from the byteArray of sense bytes
	 * @param sense
	 * @return the reason code in the form of an unsigned byte <code>nn</code>. If
	 *         the bytes don't contains a reason code, returns string "unknown"
	 */
		protected String getReasonCodeFromSenseBytes( byte[] sense)
		{
			// A null is replaced so the message inserts never carry null.
			String hexStrCode = ESSBaseDriver.parseSenseForHWReturnCode( sense );
			// if it couldn't determine the reason code, it'll be set to null,
			// Let's just add "unknown" as the reason code instead.
			if( hexStrCode == null )
			{
				hexStrCode = "unknown";
			}
			return hexStrCode;
		}


}
