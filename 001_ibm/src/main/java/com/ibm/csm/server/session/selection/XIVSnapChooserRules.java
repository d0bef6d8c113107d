package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.hw.xiv.XIVElementCreator;
import com.ibm.csm.server.hw.xiv.XIVManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.replication.hw.xiv.XIVClient;

import java.util.Collection;
import java.util.Date;

/**
 * Class contains business logic for XIV Snap session types.
 *
 */
public class XIVSnapChooserRules extends XIVChooserRules implements ICompatibleVolumes
{
    /**
     * Set on the first getDriverName call and kept for the life of this object.
     */
    private String cachedDriverName = null;

    /**
     * Creates a XIVSnapChooserRules object configured with the specified
     * session.  It is better to call XIVSnapChooserRules(String, String) than
     * this function since the new one is aware of the sequence.
     * 
     * @param sessionName a String containing the name of the session.
     */
    public XIVSnapChooserRules(String sessionName)
    {
        super(sessionName);
    }
    
    /**
     * Creates a XIVSnapChooserRules object configured with the specified
     * session.
     * 
     * @param sessionName a String containing the name of the session.
     */
    public XIVSnapChooserRules(String sessionName, String sequenceName)
    {
        super(sessionName, sequenceName);
    }
    
    /**
     * Tests to see whether a given volume is compatible with the session's
     * copy type. The element is compatible when its parent pool is the pool
     * used by the session's driver.
     * @param element the XIV volume that is possibly going source
     * for XIV Snap
     * @param cmdDate the date and time the current command was started
     * @return CmdResult whose message key ultimately reflects compatibility
     * or not.
     */
    @Override
    public CmdResult isCompatible(Element element, Date cmdDate)
    {
        // Null is rejected up front because the element's parent ID drives every later step.
        if (null == element)
        {
            throw new IllegalArgumentException("element must not be null");
        }
        
        // Figure out what are the current source and target pools
        String driverName = getDriverName(element);
        RMLog.log.trace(this, "isCompatible", "driverName = " + driverName + ", element.getParentID() = " + element.getParentID());
        
        // The driver name is compared directly with the parent pool ID. Equal means the volume is
        // in the session's pool.
        if (driverName.equals(element.getParentID()))
        {
            return new CmdResult("IWNR5221I", new String[] {element.getElementID()}, cmdDate);
        }
        
        // Check to see if our pools are the same or not.
        if(areOnSameBox(element.getParentID(), driverName))
        {
            String poolName = lookupParentIDForPool(element.getParentID());
            String sessionPoolName = lookupParentIDForPool(driverName);
            
            return new CmdResult("IWNR5220E", 
                new String[] {element.getElementID(), poolName, sessionPoolName,
                              this.getSessionName()}, cmdDate);
        }
        else
        {
            String boxID = element.getParentID(); 
            String sessionBoxID = driverName;
            // Collect the XIV hardware serial number and product ID
            String serialFromElement = XIVElementHelper.getSerialNumberFromID(element.getParentID());
            String serialFromDriver = XIVElementHelper.getSerialNumberFromID(driverName);
            String productID = null;
            try
            {
                // Any failure reaching the hardware client leaves productID null. Building the box
                // IDs is still attempted with it.
                XIVManager xmgr = CSM.getXivHwMgr();
                IXIVHardwareClient xhwclient = xmgr.findXIVHardwareClient(serialFromElement);
                XIVClient xivClient = xhwclient.getXivClient();
                productID = xivClient.getProductID();
            }
            catch (Exception e)
            {
                // Just report what we can.
                Log.exception(this, "XIVHardwareClient", e);
            }
            
            // Use this serial plus product to build box elementID. That allows us to lookup the user's
            // name for the box instead.  This is for display only in this case
            try
            {
                // Both box IDs use the product ID from the element's box. If building throws, the
                // pool IDs stay as box IDs, and the name lookups then return them unchanged.
                boxID = XIVElementCreator.buildBoxElementID(serialFromElement, productID);
                sessionBoxID = XIVElementCreator.buildBoxElementID(serialFromDriver, productID);
            }
            catch (IllegalArgumentException e)
            {
                // Just pass back what we have
            }

            String boxName = lookupBoxNameFromElementID(boxID);
            String sessionBoxName = lookupBoxNameFromElementID(sessionBoxID);
            return new CmdResult("IWNR5222E", 
                                 new String[] { element.getElementID(),
                                                boxName, boxID,
                                                this.getSessionName(),
                                                sessionBoxName, sessionBoxID },
                                 cmdDate);
        }    
    }

    /**
     * Gets a driver name for the session. The result is cached after
     * the first lookup.
     * @param element The element whose parent ID is used as the driver
     * name when the session has no drivers.
     * @return String containing the driver name used in this session.
     */
    protected String getDriverName(Element element)
    {
        if (cachedDriverName != null)
            return cachedDriverName;
        
        // Get each driver name used by this sessions
        Collection<String> drivers = Repository.driver.findDriversBySession(getSessionName());
        
        if (drivers != null && !drivers.isEmpty())
        {
            // There is at least one driver, lets pick the first one.
            cachedDriverName = drivers.iterator().next();
        }
        else {
            // If the session has no drivers, then the source parentID is in essence the
            // driver name
            cachedDriverName = element.getParentID();
        }
            
        return cachedDriverName;
    }
}
