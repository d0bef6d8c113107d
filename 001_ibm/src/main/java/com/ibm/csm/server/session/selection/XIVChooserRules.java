package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.log.RMLog;

import java.util.Hashtable;

/**
 * Base rules for XIV sessions. It adds a same-box test for pools and catalog lookups for display
 * names. Both lookups return the given ID instead of failing.
 */
public abstract class XIVChooserRules extends BaseChooserRules
{
    static final String CLASS = XIVChooserRules.class.getName();
    
    /**
     * Creates a XIVChooserRules object configured with the specified
     * session.
     * 
     * @param sessionName a String containing the name of the session.
     */
    public XIVChooserRules(String sessionName, String sequenceName) 
    {
        super(sessionName, sequenceName);
    }
    
    /**
     * Creates a XIVChooserRules object configured with the specified
     * session.
     * 
     * @param sessionName a String containing the name of the session.
     */
    public XIVChooserRules(String sessionName)
    {
        super(sessionName);
    }
    
    /**
     * Static method that figures out if the two pools that come
     * into it are on the same box or not. (The pools may belong to
     * the same or different hardware.) A poolID can be converted
     * into a serial number. The serial numbers can then be compared 
     * and if they are the same, they belong to the same box.
     * @param poolID1 String contains the ID of one of the pools to be
     * compared
     * @param poolID2 String contains the ID of the other pool to be compared
     * @return true if the two pools belong to the same XIV hardware, false otherwise
     */
    public static boolean areOnSameBox(String poolID1, String poolID2)
    {
        final String METHOD = "areOnSameBox";
        // Only IllegalArgumentException from serial parsing is caught. It is logged and answered
        // as false, so an unparsable ID never counts as the same box.
        try
        {  
            // Figure out the pool serial numbers from the pool element ID
            String serial1 = XIVElementHelper.getSerialNumberFromID(poolID1);
            String serial2 = XIVElementHelper.getSerialNumberFromID(poolID2);
            
            // if they are the same, they are on the same box.
            return serial1.equals(serial2);
        }
        catch (IllegalArgumentException iae)
        {
            RMLog.log.exception(CLASS, METHOD, iae);
            return false;
        } 
    }
    
    /**
     * Method that lookups the box name that corresponds to a given element ID. 
     * 
     * @param elementID String contains the ID of the box
     * @return String contains the name of the marked box. If no name is found, the
     * elementID is supplied directly to the caller.
     */
    public String lookupBoxNameFromElementID(String elementID)
    {
        final String METHOD = "lookupBoxNameForElementID";
        // The catalog query takes each filter value as a String array. Only the element ID is
        // filtered here, so an element of any type can match.
        Hashtable<String, String[]> params = new Hashtable<String, String[]>();
        params.put("elementID", new String[] {elementID});
        
        ECMgr ecMgr = getECMgr();
        ElementCatalogResult results = ecMgr.getElement(params);
        
        if (!results.isSuccessful())
        {
            RMLog.log.warning(CLASS, METHOD, results.toString());
            return elementID;
        }
        Entity[] entities = results.getEntities();
        // Only an entity whose ID equals the requested one is accepted. Every entity is cast to
        // Element, so the catalog must return only Elements.
        for (Entity entity : entities)
        {
            Element element = (Element) entity;
            if (element.getElementID().equals(elementID))
            {
                return element.getNickname();
            }
        }
        // If the query fails or nothing matches, the raw ID is returned so the caller still has
        // something to show.
        RMLog.log.warning(CLASS, METHOD, "Element not found: " + elementID);
        return elementID;
    }
    
    /**
     * Method that looks up the nickname of a selected pool in the element catalog.
     * 
     * @param poolElementID String contains the ID of the pool to look up.
     * @return String contains the nickname of the given pool. If the pool is not found, the
     * poolElementID is supplied directly to the caller.
     */
    public String lookupParentIDForPool(String poolElementID)
    {
        final String METHOD = "lookupParentIDForPool";
        Hashtable<String, String[]> params = new Hashtable<String, String[]>();
        // This restricts the query to pool elements with this ID. The value returned is the
        // matching pool's nickname.
        params.put("baseType", new String[] {ECConstants.poolConstant()});
        params.put("elementID", new String[] {poolElementID});
        
        ECMgr ecMgr = getECMgr();
        ElementCatalogResult poolResults = ecMgr.getElement(params);
        
        if (!poolResults.isSuccessful())
        {
            RMLog.log.warning(CLASS, METHOD, poolResults.toString());
            return poolElementID;
        }
        Entity[] poolEntities = poolResults.getEntities();
        for (Entity entity : poolEntities)
        {
            Element element = (Element) entity;
            if (element.getElementID().equals(poolElementID))
            {
                return element.getNickname();
            }
        }
        RMLog.log.warning(CLASS, METHOD, "Pool not found: " + poolElementID);
        return poolElementID;
    }
    
    /**
     * Protected method. Returns a reference to the catalog manager.
     * @return reference to ECMgr
     */
    protected ECMgr getECMgr()
    {
        // Every catalog lookup in this class and its subclasses goes through this method, so
        // overriding it redirects all of them.
        return CSM.getECMgr();
    }
}
