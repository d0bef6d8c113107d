package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.XIVGMHelper;
import com.ibm.csm.util.SystemConstants;
import com.ibm.svc.cli.api.util.Logger;

import java.util.Collection;
import java.util.Date;

public class XIVRemoteCopyChooserRules extends XIVChooserRules implements ICompatibleSequence
{
    /**
     * These are result codes from checkCompatibility, where 0 means compatible. isCompatible maps
     * each code to a message key.
     */
    private static final int WRONG_DEVICE_TYPE = 1;
    private static final int WRONG_SIZE = 3;
    private static final int WRONG_PAIR_ELEMENT_TYPE = 4;
    private static final int WRONG_SOURCE_POOL = 5;
    private static final int WRONG_TARGET_POOL = 6;
    private static final int WRONG_SOURCE_BOX = 7;
    private static final int WRONG_TARGET_BOX = 8;
    private static final int ERROR_OCCURRED = 9;
    
    /**
     * Cached driver name.
     * This is set the first time a lookup is made and resued after that.
     */
    private volatile String cachedDriverName = null;
    
    /**
     * Creates a XIVRemoteCopyChooserRules object configured with the specified
     * session.
     * @param sessionName 
     * @param seqName
     */
    public XIVRemoteCopyChooserRules(String sessionName, String seqName)
    {
        super(sessionName, seqName);
    }
    
    /**
     * The first failing check decides the code. Only the source's device type is tested. Pool and
     * box lookups run only after type and capacity pass, because they cost catalog queries.
     */
    private int checkCompatibility(Element source, Element target)
    {
        final String METHOD = "checkCompatibility";
        int compatible = 0;
        if (!source.getSpecificType().equals(XIVECConstants.deviceTypeConstant()))
            compatible = WRONG_DEVICE_TYPE;
        else if (!source.getElementType().equals(target.getElementType()))
            compatible = WRONG_PAIR_ELEMENT_TYPE;
        // Make sure volume capacities match
        else if (source.getCapacity() != target.getCapacity())
            compatible = WRONG_SIZE;
        
        // If basic tests succeed, we've got to go search for the relationship between
        // the selection device pools and those in the session
        if (compatible == 0) {
            // If any pool cannot be found, the result is ERROR_OCCURRED rather than a partial
            // verdict.
            try {
                // 1) Lookup parents of source and target which are the device pools
                Element elementSourcePool = getPool(source);
                Element elementTargetPool = getPool(target);
                
                // 2) From session's sequence determine next pair of pools and then look them up
                Element sessionSourcePool = getSourcePool(source, target);
                Element sessionTargetPool = getTargetPool(source, target);
                
                StringBuilder text = new StringBuilder();
                text.append("Element Source Pool: " ).append(elementSourcePool);
                text.append(SystemConstants.LINE_SEPARATOR);
                text.append("Element Target Pool: " ).append(elementTargetPool);
                text.append(SystemConstants.LINE_SEPARATOR);
                text.append("Session Source Pool: ").append(sessionSourcePool);
                text.append(SystemConstants.LINE_SEPARATOR);
                text.append("Session Target Pool: ").append(sessionTargetPool);
                
                Log.debug(this, METHOD, text.toString());
                
                // Now the pools are known, the logic needs to chew on the problem
                if (!elementSourcePool.getSuperParentID().equals(sessionSourcePool.getSuperParentID()))
                    compatible = WRONG_SOURCE_BOX;
                else if (!elementTargetPool.getSuperParentID().equals(sessionTargetPool.getSuperParentID()))
                    compatible = WRONG_TARGET_BOX;
                else if (!elementSourcePool.equals(sessionSourcePool))
                    compatible = WRONG_SOURCE_POOL;
                else if (!elementTargetPool.equals(sessionTargetPool))
                    compatible = WRONG_TARGET_POOL;
            }
            catch (ElementNotFoundException enfe)
            {
                Logger.exception(this, METHOD, enfe);
                compatible = ERROR_OCCURRED;
            }
        }
        return compatible;
    }
    /**
     * Tests to see whether two volumes are compatible with the remote
     * copy type of this given session.
     * @param source the XIV volume that is possibly going to be the source
     * @param target the XIV volume that is possibly going to be the target
     * @param copysetID the ID of this copyset
     * @param cmdDate the date of the creation for this copyset
     * @return CmdResult whose message key ultimately reflects compatibility
     * or not.
     */
    @Override
    public CmdResult isCompatible(Element source, Element target, String copysetID, Date cmdDate)
    {
        final String METHOD = "isCompatible";
        RMLog.log.entry(this, METHOD, getSessionName() +
            " : " + copysetID + " : " + getSequenceName());
        
        CmdResult result = new CmdResult();
        
        // Before we do anything, let's check the pairing of the elements
        // to be matched.
        int compatibility = checkCompatibility(source, target);
        
        // A wrong device type and a wrong element type share one message key and one set of
        // inserts.
        if (compatibility == 0)
        {
            result.setMsgKey("IWNR5006I");
            result.setInserts(new String[]
                { source.getElementID(),
                  target.getElementID(),
                  getSessionName(),
                  copysetID,
                  getSequenceName()
                });
        }
        else if (compatibility == WRONG_DEVICE_TYPE)
        {
            result.setMsgKey("IWNR5209E");
            result.setInserts(new String[]
                { source.getElementID(),
                  target.getElementID(),
                  getSessionName(),
                  getSequenceName(),
                  copysetID
                });
        }
        else if (compatibility == WRONG_PAIR_ELEMENT_TYPE)
        {
            result.setMsgKey("IWNR5209E");
            result.setInserts(new String[]
                { source.getElementID(),
                  target.getElementID(),
                  getSessionName(),
                  getSequenceName(),
                  copysetID
                });
        }
        else if (compatibility == WRONG_SIZE)
        {
            result.setMsgKey("IWNR5210E");
            result.setInserts(new String[]
                { source.getElementID(),
                  target.getElementID(),
                  getSessionName(),
                  getSequenceName(),
                  copysetID
                });
        }
        else if (compatibility == WRONG_SOURCE_POOL)
        {
            result.setMsgKey("IWNR5220E");
            // The pools are looked up again to build the message. If a lookup fails here, the
            // message key is kept but no inserts are set.
            try {
                result.setInserts(new String[]
                    {   source.getElementID(),
                        getPool(source).getNickname(),
                        getSourcePool(source, target).getNickname(),
                        getSessionName()
                    });
            } catch (ElementNotFoundException enfe)
            {
                RMLog.log.exception(this, METHOD, enfe);
            }
        }
        else if (compatibility == WRONG_TARGET_POOL)
        {
            result.setMsgKey("IWNR5220E");
            try {
                result.setInserts(new String[]
                    { target.getElementID(),
                      getPool(target).getNickname(),
                      getTargetPool(source, target).getNickname(),
                      getSessionName()
                    });
            } catch (ElementNotFoundException enfe)
            {
                RMLog.log.exception(this, METHOD, enfe);
            }
        }
        else if (compatibility == WRONG_SOURCE_BOX)
        {
            result.setMsgKey("IWNR5222E");
            try {
                // The volume's box comes from its own super-parent ID. The session's box comes
                // from the session pool's super-parent.
                Element box = getElement(source.getSuperParentID());
                Element sessionBox = getElement(getSourcePool(source, target).getSuperParentID());
                result.setInserts(new String[]
                    {   source.getElementID(),
                        box.getNickname(),
                        box.getElementID(),
                        getSessionName(),
                        sessionBox.getNickname(),
                        sessionBox.getElementID()
                    });
            } catch (ElementNotFoundException enfe)
            {
                RMLog.log.exception(this, METHOD, enfe);
            }
        }
        else if (compatibility == WRONG_TARGET_BOX)
        {
            result.setMsgKey("IWNR5222E");
            try {
                Element box = getElement(target.getSuperParentID());
                Element sessionBox = getElement(getTargetPool(source, target).getSuperParentID());
                result.setInserts(new String[]
                    { target.getElementID(),
                      box.getNickname(),
                      box.getElementID(),
                      getSessionName(),
                      sessionBox.getNickname(),
                      sessionBox.getElementID()
                    });
            } catch (ElementNotFoundException enfe)
            {
                RMLog.log.exception(this, METHOD, enfe);
            }
        }
        else if (compatibility == ERROR_OCCURRED)
        {
            // The lookup-error key carries no inserts.
            result.setMsgKey("IWNR5599E");
        }
        

        RMLog.log.trace(this, METHOD, "MsgKey: " + result.getMsgKey());
        
        RMLog.log.exit(this, METHOD, getSessionName() +
                " : " + copysetID + " : " + getSequenceName());
        
        return result;
    }
    
    /**
     * The pool ID is derived from the driver name. getElement throws if the catalog has no such
     * element.
     */
    protected Element getSourcePool(Element sourceElement, Element targetElement) throws ElementNotFoundException
    {
        final String METHOD = "getSourcePool";
        String driverName = getDriverName(sourceElement, targetElement);
        String sourcePoolElementID = XIVGMHelper.getSourcePoolElementID(driverName);
        Log.debug(this, METHOD, "driverName = " + driverName + ", sourcePoolElementID = " + sourcePoolElementID);
        return getElement(sourcePoolElementID);
    }
    
    public Element getTargetPool(Element sourceElement, Element targetElement) throws ElementNotFoundException
    {
        final String METHOD = "getTargetPool";
        String driverName = getDriverName(sourceElement, targetElement);
        String targetPoolElementID = XIVGMHelper.getTargetPoolElementID(driverName);
        Log.debug(this, METHOD, "driverName = " + driverName + ", targetPoolElementID = " + targetPoolElementID);
        return getElement(targetPoolElementID);
    }

    /**
     * The name is fixed on the first call for the life of this object, and later calls ignore the
     * arguments. volatile makes a stored name visible to other threads, but two threads may both
     * compute it.
     */
    protected String getDriverName(Element source, Element target)
    {
        if (cachedDriverName != null)
            return cachedDriverName;
            
        // When several drivers match, the first one the iterator returns is used.
        Collection<String> driverNames = Repository.driver.findDriverNamesBySequence(getSequenceName(), getSessionName());
        if (driverNames.isEmpty())
        {
            // If no driver is found, compute the name that this driver would have had
            // from the parent pools of the source and target.
            cachedDriverName = XIVGMHelper.computeDriverNameFromPoolIDs(source.getParentID(), target.getParentID());
        }
        else
            cachedDriverName = driverNames.iterator().next();
        return cachedDriverName;
    }
    
    /**
     * Quick throwaway exception for use in this function only.
     * @see getElement
     */
    private class ElementNotFoundException extends Exception
    {
        private static final long serialVersionUID = 1L;
        /**
         * This is a checked exception, so every caller of getElement and getPool must handle a
         * missing element.
         */
        public ElementNotFoundException(String message)
        {
            super(message);
        }
    };
    
    /**
     * Warning, this function can throw an exception. You must catch it.
     * @param id the element id to lookup
     * @return Element the discovered element
     * @throws ElementNotFoundException
     */
    public Element getElement(String id) throws ElementNotFoundException
    {
        // A failed query, null entities or an empty array all count as not found. Otherwise the
        // first entity is taken and cast to Element.
        ElementCatalogResult res = getECMgr().getElement(id);
        if (!res.isSuccessful() ||
            res.getEntities() == null ||
            res.getEntities().length == 0)
        {
            throw new ElementNotFoundException("Element: " + id + " not found");
        }
        return (Element) res.getEntities()[0];
    }
    
    /**
     * Looks up the parent of the given element, which is its pool.
     * @param element
     * @return the pool for the specified element
     * @throws ElementNotFoundException
     */
    public Element getPool(Element element) throws ElementNotFoundException
    {
        // A volume's parent is its pool.
        return getElement(element.getParentID());
    }
}
