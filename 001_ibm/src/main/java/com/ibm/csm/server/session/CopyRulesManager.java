/*
 * Keeps one fixed registry of every supported copy-rules type, built once when the class
 * initializes. It answers two queries from that registry: the full list in registration order, and
 * the conversion of a rules short name into its full name. The static block fills the list first
 * and then indexes it by short name, so both structures hold the same instances.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.rules.FCRules;
import com.ibm.csm.common.policy.rules.GMBasicRules;
import com.ibm.csm.common.policy.rules.GMBasicSVCRules;
import com.ibm.csm.common.policy.rules.GMCVSVCRules;
import com.ibm.csm.common.policy.rules.GMPracticeOneSiteRules;
import com.ibm.csm.common.policy.rules.GMPracticeOneSiteSVCRules;
import com.ibm.csm.common.policy.rules.GMPracticeTwoSiteRules;
import com.ibm.csm.common.policy.rules.GMRules;
import com.ibm.csm.common.policy.rules.GMSVCRules;
import com.ibm.csm.common.policy.rules.GMXIVRules;
import com.ibm.csm.common.policy.rules.MGMPracticeOneSiteRules;
import com.ibm.csm.common.policy.rules.MGMRules;
import com.ibm.csm.common.policy.rules.MMBasicRules;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.policy.rules.MMPracticeOneSiteRules;
import com.ibm.csm.common.policy.rules.MMPracticeOneSiteSVCRules;
import com.ibm.csm.common.policy.rules.MMRules;
import com.ibm.csm.common.policy.rules.MMXIVRules;
import com.ibm.csm.common.policy.rules.MT_MM_GMPracticeRules;
import com.ibm.csm.common.policy.rules.MT_MM_GMRules;
import com.ibm.csm.common.policy.rules.MT_MM_GM_Site3GMRules;
import com.ibm.csm.common.policy.rules.MT_MM_MMRules;
import com.ibm.csm.common.policy.rules.SnapshotRules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class CopyRulesManager
{

    /**
     * The registration order here is the order that getAvailableCopyRules hands back.
     */
    private static final List<CopyRules> RULES = new ArrayList<CopyRules>();    
    /**
     * Hashtable rejects null keys, so every registered rules object needs a non-null short name or
     * class initialization fails.
     */
    private static final Map<String,CopyRules> shortNameToRulesMap = new Hashtable<String, CopyRules>();    
    
    static
    {
        RULES.add(new FCRules());
        RULES.add(new SnapshotRules());
        RULES.add(new MMBasicRules());
        RULES.add(new MMRules());
        RULES.add(new MMPracticeOneSiteRules());
        RULES.add(new MMPracticeOneSiteSVCRules());
        RULES.add(new MMXIVRules());
        RULES.add(new GMBasicRules());
        RULES.add(new GMBasicSVCRules());
        RULES.add(new GMRules());
        RULES.add(new GMSVCRules());
        RULES.add(new GMXIVRules());
        RULES.add(new GMPracticeOneSiteSVCRules());
        RULES.add(new GMPracticeOneSiteRules());
        RULES.add(new GMPracticeTwoSiteRules());
        RULES.add(new GMCVSVCRules());
        RULES.add(new MGMRules());
        RULES.add(new MGMPracticeOneSiteRules());
        RULES.add(new MMHyperswapRules());
        RULES.add(new MT_MM_MMRules());
        RULES.add(new MT_MM_GMRules());
        RULES.add(new MT_MM_GMPracticeRules());
        RULES.add(new MT_MM_GM_Site3GMRules());

        
        // Runs after all the adds so that every entry is indexed; if two rules share a short name,
        // the later one in the list owns the map entry while both stay in RULES.
        for (CopyRules r : RULES)
            shortNameToRulesMap.put(r.getShortName(), r);
    }
    
    static public Collection<CopyRules> getAvailableCopyRules()
    {
    	// Returns a fresh copy on each call, so callers can reorder or edit the collection without
    	// affecting the registry; the rules objects themselves are shared.
    	return new ArrayList<CopyRules>(RULES);
    }
    
    /**
     * If for some reason this is called with a name that is not a known short name, it is returned unchanged.
     * @param shortName the short name of the copy rules
     * @return the full name of the copy rules, or the given name if it is unknown
     */
    static public String shortNameToFullName(String shortName)
    {
        // A null shortName makes Hashtable.get throw NullPointerException instead of being
        // returned unchanged.
        CopyRules cr = shortNameToRulesMap.get(shortName);
        if (cr!=null)
        {
            return cr.getName();            
        }
        return shortName;
    }
}
