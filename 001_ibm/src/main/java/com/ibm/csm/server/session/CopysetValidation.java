package com.ibm.csm.server.session;

import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.permission.SessionPermission;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.rules.MT_MM_MMRules;
import com.ibm.csm.common.security.CSMSecurityException;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.SiteLocation;
import com.ibm.csm.server.log.ECLog;
import com.ibm.csm.server.security.CSMAccessController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class designed to validate copysets during session operations.
 * 
 */
public class CopysetValidation {

    // classname for log messages;
	protected static String className = "CopysetValidation";
	/**
	 * Session name put into the IWNR1073E message when the caller gives no session name.
	 */
	public static String  NO_SESSION_SPECIFIED = "NO_SESSION_SPECIFIED";
	/**
	 * Constructor that does nothing - need to instantiate class to 
	 * call methods so make sure this remains public!
	 */
	public CopysetValidation() {
	}
	

	/**
	 *  Validate that a MGM session is being used appropriately -
	 *  checking the following rule:
	 *      -  roles H1 and H2 are in different boxes.
	 *  Always valid if session is not MGM 
	 * @param cr - the copy rules to check
	 * @param elements - elements with data
	 * @return true if valid, false if not
	 */
	public final boolean validateMGM(com.ibm.csm.common.policy.CopyRules cr,
	        List<com.ibm.csm.common.Element> elements) {
		// Only "MGM" copy rules are checked. Any other type is always valid.
		if(cr.getType().equals("MGM")) {
			// ids[i] is the ID of element i, so the sequence source and target indexes can be used
			// directly on this array.
			String ids[] = new String[elements.size()];
			for(int i=0;i<elements.size();i++) {
				com.ibm.csm.common.Element e = elements.get(i); 
				ids[i]= e.getElementID(); 
			}
			return validateMGM(cr,ids);
		} else {
			return true;
		}
	}

	/**
	 *  Validate that a MGM session is being used appropriately -
	 *  checking the following rule:
	 *      -  roles H1 and H2 are in different boxes
	 *  Always valid if session is not MGM.
	 *  May be turned off by a config setting
	 * @param cr - the copy rules to check
	 * @param ids - elements with data
	 * @return true if valid, false if not
	 */
	public final boolean validateMGM(com.ibm.csm.common.policy.CopyRules cr,
	        String[] ids) {
		if (cr.getType().equals("MGM")) {
	        // The setting defaults to true, so the H1/H2 box rule is enforced only when the
	        // setting exists and is false.
	        if(CSMConfiguration.get("hw.ess.mgm.ignoreH1H2Restriction",true)) {
	            //if alias exists and is true, ignore the H1H2 restrictions
	            return true;
	        }		   
			// The source and target of H1-H2 are role indexes into ids, so ids must cover both of
			// them.
			Sequence seqh1h2 =  cr.getSequence("H1-H2");
			// The box is the text between the first and second colon of the ID. Two IDs with the
			// same box fail the rule.
			if( getESSBoxString(ids[seqh1h2.getSource()])
						.equals(getESSBoxString(ids[seqh1h2.getTarget()]))) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Validate that the CopySet does not currently contain devices 
	 * which are already assigned to the session. For devices in other
	 * sessions the user must have modifyCopySet session permission
	 * 
	 * @param cs is copyset to validate
	 * @param elementsSessions maps element ids to sessions - elements are 
	 * defined as element ids
	 * @param session is the session name to check 
	 * @return AddResults with the result codes:
	 *   IWNE9407E - volume is already in this session
	 *   IWNE9429W - volume is already in another session
	 *   IWNE9430E - not permitted to modify copysets of that session (<sessName>)
	 *   The error flag is set for IWNE9407E and IWNE9430E.
	 */


    public AddResults validateSessionsAndPermissions(com.ibm.csm.common.CopySet cs,
	        Map<String,ArrayList<String>> elementsSessions,String session) {
		// elementsSessions must have an entry, possibly empty, for every element ID in the
		// copyset. A missing entry makes sessions null.
		ECLog.log.entry(className,"validateSessionsAndPermissions");
		ArrayList<com.ibm.csm.common.results.CmdResult> results = new ArrayList<com.ibm.csm.common.results.CmdResult>();
		boolean isError = false;
			
				
		// check each element against the sessions it already belongs to
		List<com.ibm.csm.common.Element> csVols = cs.getElements();
        // This list is shared across all elements, so each other session's permission is checked
        // at most once per call. Its IWNE9430E names the first element found in that session.
        ArrayList<String> sessionsChecked = new ArrayList<String>();
		for (int i = 0; i < csVols.size(); i++) {
			com.ibm.csm.common.Element elem = csVols.get(i); 
			String eid = elem.getElementID();
			ArrayList<String> sessions = elementsSessions.get(eid);
			for (int j = 0; j < sessions.size(); j++) {
				String s = sessions.get(j);
				if (session.equals(s)) {
					ECLog.log.trace(className,"validateSessionsAndPermissions","Already in this session: " + eid);
				    com.ibm.csm.common.results.CmdResult res = new com.ibm.csm.common.results.CmdResult("IWNE9407E",
						new String[] { eid });
					// Being in this same session is an error. Being in another session is only a
					// warning unless the permission check fails.
					isError = true;
					results.add(res);
				} else {
					com.ibm.csm.common.results.CmdResult res = new com.ibm.csm.common.results.CmdResult("IWNE9429W",
							new String[] { eid, s });
					results.add(res);
					ECLog.log.trace(className,"validateSessionsAndPermissions","warn: " + eid + " is already in " + s);
					if (!sessionsChecked.contains(s)) {
					    // only check session permission once per session
					    try {
	                        // The session is recorded before the check, so a denied session is not
	                        // checked again and yields no duplicate IWNE9430E.
	                        sessionsChecked.add(s);
					        CSMAccessController.checkPermission(new SessionPermission(s,"modifyCopySet"));
					    } catch (CSMSecurityException e) {
					        com.ibm.csm.common.results.CmdResult sres = new com.ibm.csm.common.results.CmdResult("IWNE9430E",
	                                new String[] { s, eid });
					        isError = true;
					        results.add(sres);
	                        ECLog.log.trace(className,"validateSessionsAndPermissions","error: " + eid + "is already in " + s + "-User permission error");
					    }
					}
				}
			}

		}
		ECLog.log.exit(className,"validateSessionsAndPermissions","isError=" + isError);
		return new AddResults(results,isError);
	}
	
	/**
	 * Check that each volume is valid according to the SiteLocation requested
	 * 
	 * @param cs copyset to validatye
	 * @param siteLocations is per source Collection of ID integers.  Same size as cs's elements.
	 * @return AddResults object that contains errors and warnings 
	 *         about devices which are found not to match the site location.
	 */
    public AddResults validateSiteLocations(com.ibm.csm.common.CopySet cs,
            Collection[] siteLocations) {
		// siteLocations runs parallel to the copyset's elements and must have at least as many
		// entries.
		ECLog.log.entry(className, "validateSiteLocations");
        ArrayList<com.ibm.csm.common.results.CmdResult> results = new ArrayList<com.ibm.csm.common.results.CmdResult>();
        boolean isError = false;

		List<com.ibm.csm.common.Element> elems = cs.getElements();
		boolean locationMatch = false;
		for (int i = 0; i < elems.size(); i++) {
			// A null entry puts no site constraint on the element at this role index, so no
			// database lookup is made for it.
			if (siteLocations[i] != null) {
				com.ibm.csm.common.Element elem = elems.get(i);
				SiteLocation elementLocation = findSiteLocationForElement(elem);
				int elemSiteLocationID = elementLocation.getSitelocationID(); 
				String elemSiteLocationName = elementLocation.getSiteName();
				ECLog.log.trace(className, "validateSiteLocations", "" + elem.toString() + " => " + elemSiteLocationID);

				// The flag is reset for each element so an earlier match cannot carry over.
				locationMatch = false;
				Iterator<Integer> iter = siteLocations[i].iterator();
				while (iter.hasNext()) {
					Integer lnum = iter.next();
					ECLog.log.trace(className, "validateSiteLocations", "Checking " + elemSiteLocationID + "=" + lnum.intValue()
							+ "?");
					if (elemSiteLocationID == lnum.intValue()) {
						locationMatch = true;
						break;
					}
				}
				// An empty collection also means no constraint, even though the loop above ran.
				if (siteLocations[i].size() > 0) {
					// An ID of 0 means the element has no site location, or the lookup failed.
					// This gives only a warning.
					if (elemSiteLocationID == 0) { // no site location
						com.ibm.csm.common.results.CmdResult res = new com.ibm.csm.common.results.CmdResult("IWNE9427W",
								new String[] { elem.getElementID(), Integer.toString(i) });
						results.add(res);
						ECLog.log.trace(className, "validateSiteLocations",
								"WARNING: location specified for site but no location specified for " + elem.getElementID());
					} else if (!locationMatch) {
						com.ibm.csm.common.results.CmdResult res = new com.ibm.csm.common.results.CmdResult("IWNE9428E",
								new String[] { elemSiteLocationName, elem.getElementID(), Integer.toString(i) });
						// The element has a site location outside the allowed set, which is an
						// error.
						isError = true;
						results.add(res);
						ECLog.log.exit(className, "validateSiteLocations", "ERROR: site location mismatch: " + elem.getElementID()
								+ " location = " + elemSiteLocationID + " not valid for site");
					}
				}
			}
		}
		ECLog.log.exit(className, "validateSiteLocations", "Normal exit");
        return new AddResults(results,isError);
	}
	
	/**
	 * Never returns null. A database error or a missing row gives SiteLocation(0,"None"). The
	 * handler is always closed, and close errors are ignored.
	 */
	protected SiteLocation findSiteLocationForElement(com.ibm.csm.common.Element e) {
		ECDBCmdHandler db = new ECDBCmdHandler();
		SiteLocation sl=null;
		try {
			sl = db.findSiteLocation(e);
		} catch (CSMDBException e1) {
		} finally {
			try {
				db.close();
			} catch (CSMDBException e1) {
			}
		}
		if(sl == null) {
			sl =  new SiteLocation(0,"None");
		}
		return sl ;
	}
	
    /**
     * 
     * Check that copy rules and a list of hardware types match.
     * The hwType array is assumed to match the roles of the copyrules
     * Other field of the result indicate which element and hardware type did 
     * not match.
     * @param cr copy rules to check
     * @param hwType list of hardware types to check
     * @return a com.ibm.csm.common.results.CmdResult.  The result strings are:
     * IWNE9417E role=<value>, hw=<value> : cannot find role <value>, hardware <value> in copyrules set. <br>
     * IWNE9440I Role matches hardware. <br>
     * IWNE9419E No copyset ID is specifed. <br>
     * IWNE9405E Copy object not found. <br>
     * IWNE9444E Hardware type requested (SVC) is not supported in a HyperSwap session <br>
     */
    public com.ibm.csm.common.results.CmdResult validateHardware(com.ibm.csm.common.policy.CopyRules cr, 
            String[] hwType) {
        // A null hwType or null rules gives IWNE9419E.
        if(hwType == null || cr==null) {
            return new com.ibm.csm.common.results.CmdResult("IWNE9419E", new String[] {}); 
        }
        HashMap<String, HashSet<String>> hwMaps = cr.getSupportedHWMaps();  
        String[] r = cr.getRoles();
        if (hwMaps == null || r == null || r.length == 0) {
            return new com.ibm.csm.common.results.CmdResult("IWNE9405E", new String[] {}); 
        }
        // hwType is read by role index, so it needs at least as many entries as there are roles.
        // The first failing role decides the result.
        for (int i =0; i < r.length; i++) {
            if (hwType[i]== null)
                return new com.ibm.csm.common.results.CmdResult("IWNE9419E", new String[] {}); 
            HashSet<String> hs = hwMaps.get(r[i]);
            if (hs==null || !hs.contains(hwType[i])) {
                return new com.ibm.csm.common.results.CmdResult("IWNE9417E", new String [] {hwType[i], r[i]});
            }
        }
        // HyperSwap is checked only after every role matches. Any SVC device type among the
        // elements rejects the copyset.
        if (isHyperswapSession(cr)) {
            for (int i =0; i < hwType.length; i++) {
                if (SVCUtils.isSVCDeviceType(hwType[i])) {
                    return new com.ibm.csm.common.results.CmdResult("IWNE9444E", new String [] {});
                }
            }
        }
        return new com.ibm.csm.common.results.CmdResult("IWNE9440I", new String [] {});
    }
    
    /**
     * Wrapper for primary validateHardware method which does not take session
     * name.
     * Check that copy rules and a list of hardware types match.
     * The hwType array is assumed to match the roles of the copyrules
     * Other field of the result indicate which element and hardware type did 
     * not match.
     * @param cr copy rules to check
     * @param cs elements to check
     * @return a com.ibm.csm.common.results.CmdResult.  The result strings are:
     * IWNE9417E role=<value>, hw=<value> : cannot find role <value>, hardware <value> in copyrules set. <br>
     * IWNE9440I Role matches hardware. <br>
     * IWNE9419E No copyset ID is specifed. <br>
     * IWNE9405E Copy object not found. <br>
     * IWNR1073E Copyset has wrong number of elements for session. <br>
     * IWNE9444E Hardware type requested (SVC) is not supported in a HyperSwap session <br>
     */
    public com.ibm.csm.common.results.CmdResult validateHardware(com.ibm.csm.common.policy.CopyRules cr, 
            com.ibm.csm.common.CopySet cs) {
        // Passes NO_SESSION_SPECIFIED as the session name for the element count message.
        return validateHardware(cr, cs, NO_SESSION_SPECIFIED);
    }

    /**
     * True if any HyperSwap option is set. Multi-target rules are checked per pair first, then the
     * general "HYPERSWAP" option. Entries under these keys are cast to HyperswapOptions.
     */
    protected boolean isHyperswapSession(com.ibm.csm.common.policy.CopyRules cr) {
        Hashtable<String, Options> optionsHash = cr.getOptions();
        if((cr instanceof MT_MM_MMRules)) {
            com.ibm.csm.common.options.HyperswapOptions oH1H2 = (com.ibm.csm.common.options.HyperswapOptions)
                    optionsHash.get("HYPERSWAPH1-H2");
            if (oH1H2 != null && oH1H2.isSet()) return true;
            com.ibm.csm.common.options.HyperswapOptions oH1H3 = (com.ibm.csm.common.options.HyperswapOptions)
                    optionsHash.get("HYPERSWAPH1-H3");
            if (oH1H3 != null && oH1H3.isSet()) return true;
            com.ibm.csm.common.options.HyperswapOptions oH2H3 = (com.ibm.csm.common.options.HyperswapOptions)
                    optionsHash.get("HYPERSWAPH2-H3");
            if (oH2H3 != null && oH2H3.isSet()) return true;
        }
        com.ibm.csm.common.options.HyperswapOptions o = (com.ibm.csm.common.options.HyperswapOptions)
                optionsHash.get("HYPERSWAP");
        if (o != null && o.isSet()) return true;
        return false;
    }
    
    /**
     * Check that copy rules and a list of hardware types match.
     * The hwType array is assumed to match the roles of the copyrules
     * Other field of the result indicate which element and hardware type did 
     * not match.
     * @param cr copy rules to check
     * @param cs elements to check
     * @param sessionName session name used in the element count error message
     * @return a com.ibm.csm.common.results.CmdResult.  The result strings are:
     * IWNE9417E role=<value>, hw=<value> : cannot find role <value>, hardware <value> in copyrules set. <br>
     * IWNE9440I Role matches hardware. <br>
     * IWNE9419E No copyset ID is specifed. <br>
     * IWNE9405E Copy object not found. <br>
     * IWNR1073E Copyset has wrong number of elements for this session (session name in message)
     */
    public com.ibm.csm.common.results.CmdResult validateHardware(com.ibm.csm.common.policy.CopyRules cr, 
                                                                 com.ibm.csm.common.CopySet cs, 
                                                                 String sessionName) {
        ECLog.log.entry(className,"validateHardware");
        if (cs==null || cr== null) {
            return new com.ibm.csm.common.results.CmdResult("IWNE9419E", new String[] {}); 
        } else {
            List<com.ibm.csm.common.Element> elems = cs.getElements();
            if (elems == null) {
                return new com.ibm.csm.common.results.CmdResult("IWNE9419E", new String[] {}); 
            }
            
            // Make sure we have the correct number of Elements in the CopySet
            // for this session type.
            if (elems.size() != cr.getNumVolumes()) {
                // The message inserts are the copyset ID, the session name, the actual element
                // count and the expected element count.
                return new com.ibm.csm.common.results.CmdResult("IWNR1073E", 
                                                                new String[] {cs.getCopySetID(), 
                                                                              sessionName, 
                                                                              Integer.toString(elems.size()), 
                                                                              Integer.toString(cr.getNumVolumes())}); 
            }
            
            // After the count check, this array has cr.getNumVolumes() entries, indexed in element
            // order as the roles are.
            String hwType[] = new String[elems.size()];  // assumes rules match elements
            Iterator<com.ibm.csm.common.Element> iter = elems.iterator();
            int ind = 0;
            while (iter.hasNext()) {
                com.ibm.csm.common.Element e = iter.next();
                ECLog.log.trace(className,"validateHardware","hardware role "  + ind + " is " + e.getElementID());
                // A null type means the element ID could not be parsed. The whole copyset then
                // fails with IWNE9419E.
                hwType[ind] = getHWTypeOfElement(e.getElementID());
                if (hwType[ind] == null) {
                    return new com.ibm.csm.common.results.CmdResult("IWNE9419E", new String[] {}); 
                }
                ECLog.log.trace(className,"validateHardware","hardware type "  + ind + " is " + hwType[ind]);
                ind++;
            }
            return  validateHardware(cr,hwType);
        }
    }
    
	/**
	 * The hardware type is the ID prefix before the first colon. Every SVC type maps to the
	 * default SVC type and every XIV storage type to one constant, so a role's supported set needs
	 * only one entry for each. An ID with no colon makes substring throw, and a null ID throws
	 * too; both return null.
	 */
	protected String getHWTypeOfElement(String id) {
		try {
			String hw = id.substring(0,id.indexOf(':'));
			if(SVCUtils.isSVCDeviceType(hw)) {
			    hw = SVCUtils.getDefaultSVCType();
			}
			if(XIVUtils.isXIVStorageSystemType(hw)) {
			    hw = XIVECConstants.deviceTypeConstant();
			}
			return hw;
		} catch (Throwable t) {
			return null;
		}
	}
	/**
	 * Returns the text between the first and second colon, for example "a:b:c" gives "b". Returns
	 * null if the ID has fewer than two colons.
	 */
	public  String getESSBoxString (String id) {
		int s = id.indexOf(':');
		if(s ==-1) { return null;} 
		int e = id.indexOf(':',s+1);
		if(e ==-1) { return null;} 
		return id.substring(s+1, e);
	}

}
