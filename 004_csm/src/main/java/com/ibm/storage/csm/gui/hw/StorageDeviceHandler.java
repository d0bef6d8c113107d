package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.communication.DeviceStatusListener;
import com.ibm.csm.common.communication.ElementCatalogPopulationListener;
import com.ibm.csm.common.communication.ElementStatusListener;
import com.ibm.csm.common.communication.PSTCopierStatusChangeEvent;
import com.ibm.csm.common.communication.PSTCopierStatusChangeListener;
import com.ibm.csm.common.events.ElementBulkEvent;
import com.ibm.csm.common.events.ElementCatalogPopulationEvent;
import com.ibm.csm.common.events.ElementEvent;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.csm.common.results.query.DeviceInfo;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.common.results.query.GetHeartbeatResult;
import com.ibm.csm.common.results.query.SystemRoleInfo;
import com.ibm.storage.csm.gui.comm.CSMConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.hw.results.HWQueryResult;
import com.ibm.storage.csm.gui.hw.results.HWRawQueryResult;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.tasks.HardwareDiscoveryCommand;
import com.ibm.storage.csm.gui.tasks.UpdatePSTCopierDataTask;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.CacheManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * StorageDeviceHandler handles querying of ESS, DS, and
 * SVC devices.
 */
public class StorageDeviceHandler implements DeviceStatusListener,
ElementStatusListener, ElementCatalogPopulationListener,PSTCopierStatusChangeListener {
    protected static StorageDeviceHandler instance = null;
    private static Logger logs = LoggerFactory.getLogger("ServletLogger",StorageDeviceHandler.class);

    private static InternalClient client = null;
    
    /**
     * Cache key for the heartbeat.
     */
    public static final String RM_HEARTBEAT_KEY = "RM_HEARTBEAT";
    
    /**
     * Obtains the client from the default connection.
     */
    static {
        // If this fails, client stays null and every later call through it fails. Methods that
        // catch Exception then return their error result.
        try {
            ConnectionAgent agent = ConnectionFactory.getDefaultConnection();
            client = ((CSMConnectionAgent)agent).getCSMClient();
        } catch (Exception e) {
        	logs.error("static_initializer",e.getMessage(),e);
        }
    }

    /**
     * Constructor.  Will set the handler up to be a listener to device status changes,
     * element status changes, and element population completion notifications.
     *
     */
    private StorageDeviceHandler () {
        // All registrations share one try, so a failure stops the remaining ones. The handler then
        // receives only the events registered before it.
        try {
            client.getESSMgr().addDeviceStatusListener(this);
            client.getSVCMgr().addDeviceStatusListener(this);
            client.getESSMgr().addElementStatusListener(this);
            client.getSVCMgr().addElementStatusListener(this);
            client.getESSMgr().addElementCatalogPopulationListener(this);
            client.getSVCMgr().addElementCatalogPopulationListener(this);  
            client.getPSTCopierMgr().addPSTCopierStatusChangeListener(this);
            // The heartbeat result is discarded here; the call only queries the server once at
            // construction.
            getHeartbeat();
        } catch (Exception e) {
        	logs.error("StorageDeviceHandler constructor",e.getMessage(),e);
        }
    }
 
    /**
     * Get an instance of the handler.
     * @return
     * An instance of the StorageDeviceHandler
     */
    public static StorageDeviceHandler getInstance() {
        // The listener registration in the constructor happens only when the first instance is
        // created.
        if (instance == null) {
            instance = new StorageDeviceHandler();
        }
        return instance;
    }

    /**
     * In the case that a device is added/removed, we'll want to respawn
     * the hardware discovery task, which will re-populate all of our
     * known devices
     * @param event
     * DeviceBoxBulkEvent
     */
    public void deviceStatusChange (DeviceBoxBulkEvent event) {
    	logs.debug("deviceStatusChange", "Received a device status change - respawning query threads."); 
        // Only discovery is rerun; no cache entries are removed for device changes.
        CSMSystem.getTaskManager().addThreadToPool((new HardwareDiscoveryCommand())); 
    }

    /**
     * In the case that a element status has changed, will expire the cache
     * for the elements that were in the bulk event, and update the ESS/DS and
     * SVC cache.
     * @param event
     * ElementBulkEvent
     */
    public void elementStatusChange (ElementBulkEvent event) {
        logs.debug("elementStatusChange", "Received a element status change - requerying ESS/DS and SVC.");
        ElementEvent[] elemEvents = event.getElementEvents();
        logs.debug("elementStatusChange", "expireCache for volumes changed");
        for (int i = 0; i < elemEvents.length; i++) {
            String parentID = ElementIdUtils.getSubsystemIdFromVolumeId(elemEvents[i].getElementID());
            // Removing the parent marker makes the next query by that subsystem go back to the
            // server. The removeAll pattern treats the element ID as a regex and drops every
            // cached Element whose key contains it.
            CacheManager.remove("QUERYELEM:PARENT:"+parentID);
            CacheManager.removeAll(".*("+elemEvents[i].getElementID()+").*", Element.class);                
        }
        // Discovery is rerun after the cache entries are dropped.
        CSMSystem.getTaskManager().addThreadToPool((new HardwareDiscoveryCommand()));
    }
    
    /**
     * In the case that the Element Catalog has received complete data for
     * a particular box/element, we're going to flush out the cache for
     * the elements in this particular element that are currently in the cache.
     * @param event
     * ElementCatalogPopulationEvent
     */
    public void elementCatalogPopulationComplete(ElementCatalogPopulationEvent event) {
    String METHOD = "elementCatalogPopulationComplete()";
    logs.entry(METHOD);
    
    String elementID = ElementIdUtils.getBoxName(event.getElement());
    logs.debug(METHOD,"Element catalog population completed for "+elementID
    +", expiring cache for the element");
    // Drops every cached Element whose key contains the box name, matched as a regex. Parent
    // markers are not touched here.
    CacheManager.removeAll(".*("+elementID+").*", Element.class);
    
    logs.exit(METHOD);
    }
    
    /**
     * This method will query the client to get a list of systems
     * that belong to a session.  The list of systems should be
     * discovered and returned as the name for each system.
     * 
     * @param sessionName
     * The name of the session to query.  Subsequent systems should
     * be under this session
     * @return
     * HWQueryResult
     */
    public static HWQueryResult getSystems (String sessionName) {
        logs.entry("getSystems(session)", "sessionName = "+sessionName);
        HWQueryResult result = null;
        try {
            // Any exception, including a failed server call, is turned into the same error key
            // used by the other catch blocks in this class.
            DeviceInfo devInfo = client.getSessionMgr().getSessionSystems(sessionName);
            result = new HWQueryResult(devInfo.getMsgKey(),devInfo.getInserts(),devInfo.getDeviceNames());
        } catch (Exception e) {
        	logs.error("getSystems(session)",e.getMessage(),e);
            result = new HWQueryResult("IWNG9998E", null);
        }
        logs.exit("getSystems(session)");
        return result;
    }
    
    public static HWQueryResult getSystemsByRole(String sessionName, String roleName) {
        logs.entry("getSystems(session)", "sessionName = "+sessionName);
        HWQueryResult result = null;
        try {
            // All systems and roles are fetched, and the role filter is applied on the returned
            // info.
            SystemRoleInfo devInfo = client.getSessionMgr().getSessionSystemsAndRoles(sessionName);
            String[] storageSystems = devInfo.getSystemsByRole(roleName);
            result = new HWQueryResult(devInfo.getMsgKey(),devInfo.getInserts(),storageSystems);
        } catch (Exception e) {
        	logs.error("getSystems(session)",e.getMessage(),e);
            result = new HWQueryResult("IWNG9998E", null);
        }
        logs.exit("getSystems(session)");
        return result;
    }
    
    /**
     * This method will query the client to get a list of subsystems
     * that belong to a device.  The list of subsystems should be 
     * discovered and returned as the name for each system.
     * 
     * @param device
     * StorageSystem
     * The device object to query against
     * @return
     * HWQueryResult
     */
    public static HWQueryResult getSubsystems(StorageSystem device) {
        logs.entry("getSubsystems(device)");
        logs.debug("getSubsystems(device)","querying for subsystems on device "+device.getName());
        HWQueryResult returnResult = null;
        
        logs.debug("getSubsystems(device)","First checking in the cache for the information...");
        
        String queryString = ElementIdUtils.buildQueryStringForSubsystemsInDevice(device.getName());
        
        logs.debug("getSubsystems(device)","Built subsystem query string of: "+queryString);
        
        // Any non-empty match is trusted and returned as IDs without consulting the server. Only
        // when nothing is cached does the Element Catalog get queried.
        List<Element> subsystems = CacheManager.queryForAll(Pattern.compile(queryString), Element.class);

        logs.debug("getSubsystems(device)","Found "+subsystems.size()+" in the cache.");
        
        if (subsystems.size() > 0) {
            logs.debug("getSubsystems(device)", "Returning data found in the cache!");
            String[] elementIds = new String[subsystems.size()];
            Iterator<Element> it = subsystems.iterator();
            int i = 0;
            while (it.hasNext()) {
                elementIds[i] = it.next().getElementID();
                i++;
            }
            
            HWQueryResult result = new HWQueryResult("IWNG3000I", new String[0], elementIds);
            logs.exit("getSubsystems(device)");
            return result;
        }
        
        Hashtable<String,String> constraints = new Hashtable<String,String>();
        constraints.put("baseType", device.getSubsystemType());
        constraints.put("specificType", device.getGeneralType());
        constraints.put("parentID", device.getName());
        // The loop below only builds debug text; the constraints are used unchanged.
        StringBuffer buf = new StringBuffer("Query constraints are: ");
        Enumeration<String> enumKeys = constraints.keys();
        int i=0;
        while (enumKeys.hasMoreElements()) {
            if (i != 0) { buf.append(", "); }
            String keyVal = enumKeys.nextElement();
            buf.append(keyVal).append("=").append(constraints.get(keyVal));
            i++;
        }   
        logs.debug("getSubsystems(device)",buf.toString());
        returnResult = queryElementCatalog(constraints); 
        logs.exit("getSubsystems(device)");
        return returnResult;
    }
        
    /**
     * Queries the client to get a list of subsystems that belong
     * to a device within a session.
     * @param deviceID
     * The ID of the device to get subsystems for
     * @param sessionName
     * @return
     */
    public static HWQueryResult getSubsystems (String deviceID, String sessionName) {
        logs.entry("getSubsystems(device,session)", "device = "+deviceID+", sesssion = "+sessionName);
        HWQueryResult result = null;
        try {
            DeviceInfo devInfo = client.getSessionMgr().getSessionSubSystems(sessionName,deviceID);
            result = new HWQueryResult(devInfo.getMsgKey(),devInfo.getInserts(),devInfo.getDeviceNames());
        } catch (Exception e) {
        	logs.error("getSubsystems(device,session)",e.getMessage(),e);
            result = new HWQueryResult("IWNG9998E", null);
        }
        logs.exit("getSubsystems(device,session)");
        return result;

    }

    /**
     * This method returns all of the volumes that are attached to a particular
     * subsystem.  
     * 
     * @param subsystemID
     * The subsystem ID to get volumes for
     * @return
     * The HWRawQueryResult object containing the volume information
     */
    public static HWRawQueryResult getVolumes(String subsystemID) {     
        logs.entry("getVolumes","subsystemID = "+subsystemID);
        // The type is the prefix before the first separator. A subsystemID without the separator
        // makes indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
        String type = subsystemID.substring(0,subsystemID.indexOf(ECConstants.stringSeparator()));
        // The checks run in order and each tests the possibly rewritten type. A "DS" prefix is
        // queried under the "ESS" specific type.
        if(type.startsWith("DS")){
        	type="ESS";
       	}
       	if(SVCUtils.isSVCDeviceType(type)){
       		type=SVCECConstants.deviceSpecificTypeConstant();
       	}
        if(XIVUtils.isXIVStorageSystemType(type)){
        	type=XIVECConstants.deviceSpecificTypeConstant();
        }  
        Hashtable<String,String> constraints = new Hashtable<String,String>();
        constraints.put("baseType",ECConstants.volumeConstant());
        constraints.put("specificType",type);
        constraints.put("parentID", subsystemID);
        HWRawQueryResult rawResults = rawQueryElementCatalog(constraints);
        
        logs.exit("getVolumes");
        
        return rawResults;
    }
  
    /**
     * Get the volume for the volume ID specified.
     * 
     * @param volID
     * 
     * @return
     */
    public static HWRawQueryResult getVolume(String volID) {
    	String METHOD="getVolume";
    	logs.entry("getVolume","volID = "+volID);
    	HWRawQueryResult rawResults = null;
    	try{
    		// Only CSMException is caught; on it the method returns null.
    		ElementCatalogResult result = client.getECMgr().getElement(volID);
    		Entity[] entities = result.getEntities();
    		rawResults= new HWRawQueryResult(result,entities);
    	} catch (CSMException e) {
    		logs.error("getVolume", "could not get information",e );
    	}
    	logs.exit("getVolume");
    	return rawResults;
    }
    
    /**
     * ESS or DS device type...
     * @param systemID
     * @param isLSS
     * @return ElementCatalogResult
     */
    public static ElementCatalogResult getAllVolumes(String systemID, boolean isLSS) {
        		String METHOD = "getAllVolumes";
        logs.entry(METHOD, "storageSystemName = "+systemID);
        // Same type mapping as getVolumes(String). A systemID without a separator throws here as
        // well.
        String type = systemID.substring(0,systemID.indexOf(ECConstants.stringSeparator()));
       	if(type.startsWith("DS")){
            	type="ESS";
           	}
           	if(SVCUtils.isSVCDeviceType(type)){
           		type=SVCECConstants.deviceSpecificTypeConstant();
           	}
        	if(XIVUtils.isXIVStorageSystemType(type)){
           		type=XIVECConstants.deviceSpecificTypeConstant();
        	}
        logs.debug(METHOD, "type = "+type);
        Hashtable<String,String> constraints = new Hashtable<String,String>();
        constraints.put("baseType",ECConstants.volumeConstant());
        constraints.put("specificType",type);
        // isLSS selects matching on the direct parent; otherwise volumes are matched on
        // SUPER_PARENTID. This goes to the server directly, bypassing the cache.
        if( isLSS){
            constraints.put("parentID", systemID);     	
        }
        else{
            constraints.put("SUPER_PARENTID",systemID);  	
        }
        ElementCatalogResult ecResult = null;
		try {
			ecResult = client.getECMgr().getElement(constraints);
		} catch (CSMException e) {
			// On CSMException the method returns null.
			e.printStackTrace();
		}
        logs.exit(METHOD);
        return ecResult;
    }

    /**
     * This method will query the client to get a list of volumes that
     * belong to a Subsystem.  The list of volumes should be found by
     * the client and returned to the servlet.
     * 
     * @param deviceID
     * @param subsystemID
     * @param sessionName
     * @return
     */
    public static HWRawQueryResult getVolumes(String deviceID, 
                                              String subsystemID, 
                                              String sessionName) {
        logs.entry("getVolumes(subsystem,session)", "subsystemID = "+subsystemID+", session = "+sessionName);
        HWRawQueryResult rawResults = null;
        try {
            // anyCopysetRole is false, so the server is asked only for copysets on this device and
            // subsystem when the cache cannot answer.
            CopysetInfo csInfo = getCopySets (sessionName, deviceID, subsystemID, false);
            
            // 0 is the INFO result type
            if (csInfo.getResultType() == 0) {
                if (csInfo.getCopysets().length > 0) {
                    String[] h1Volumes = new String[csInfo.getCopysets().length];
                    for (int i=0; i<h1Volumes.length; i++) {
                        // Copyset IDs are used as element IDs for the catalog query.
                        h1Volumes[i] = csInfo.getCopysets()[i].getCopySetID();
                    }                    
                    Hashtable<String,String[]> constraints = new Hashtable<String,String[]>();
                    constraints.put("elementID",h1Volumes);
                    rawResults = rawQueryElementCatalog(constraints);
                    
                } else {
                    // No copysets gives an empty element array carrying the copyset message key,
                    // not an error.
                    rawResults = new HWRawQueryResult(csInfo.getMsgKey(), 
                                                      csInfo.getInserts(),
                                                      new Element[0]);
                }
            }
        } catch (Exception e) {
        	logs.error("getSubsystems(device,session)",e.getMessage(),e);
            rawResults = new HWRawQueryResult("IWNG9998E", null);
        }
        logs.exit("getVolumes(subsystem,session)");
        return rawResults;
    }
    
    public static CopysetInfo getCopySet(String sessionName, String copysetID) {
    	String METHOD = "getCopySet";
        
        try {
            String queryKey = buildCopySetQueryString(sessionName, copysetID);
            
            Object obj = CacheManager.getObject(queryKey);
            
            if (obj != null &&
                    obj instanceof CopySet) {
                CopySet cpCache = (CopySet) obj;
                logs.info(METHOD,"found in cache "+copysetID);
                // A cache hit is wrapped in a new CopysetInfo with a fresh date and no inserts.
                return new CopysetInfo("IWNE9164I",null,new Date(),new CopySet[]{cpCache});
            } else {
                // On a cache miss, only the first copyset is stored, and only when the result is
                // successful and non-empty. Failures are returned to the caller uncached.
                CopysetInfo cinfo = client.getSessionMgr().getCopyset(sessionName,copysetID);
                if (cinfo.isSuccessful() && cinfo.getCopysets().length > 0) {
                    CacheManager.store(queryKey, cinfo.getCopysets()[0]);
                } else {
                    logs.error(METHOD,"CopysetInfo was not an INFO Result: "+cinfo.getMsgKey());
                }
                return cinfo;
            }
            

        } catch (Exception e) {
            logs.error(METHOD,"Got exception on "+sessionName+" "+copysetID,e);
            return new CopysetInfo("IWNE9165E",null,new Date(),new CopySet[0]);
        }
    }
    
    /**
     * Get information about all copysets (across roles) for
     * a session and a device and a subsystem.
     * @param sessionName
     * session
     * @param deviceID
     * device, null if all
     * @param subsystemID
     * subsystem, null if all
     * @return
     * CopysetInfo
     */
    public static CopysetInfo getCopySets(String sessionName, 
                                          String deviceID, 
                                          String subsystemID) {
        return getCopySets(sessionName,deviceID,subsystemID,true);
    }
    
    /**
     * A copyset lookout will go to the cache first to see if it's had such a query.
     * 
     * @param sessionName
     * @param deviceID
     * @param subsystemID
     * @param anyCopysetRole
     * @return
     * CopysetInfo
     */
    public static CopysetInfo getCopySets(String sessionName, 
                                          String deviceID, 
                                          String subsystemID,
                                          boolean anyCopysetRole) {
    					String METHOD = "getCopySets";
        try {
            
            // The "COPYSETQUERY" key is always built with a null subsystem, so it is device-wide.
            // The cache is consulted only if that key exists.
            String queryAvailableKey = buildCopySetQueriesQueryString(sessionName, deviceID, null);
            Object queryAvailable = CacheManager.getObject(queryAvailableKey);
            String queryKey = buildCopySetQueryString(sessionName, deviceID, subsystemID, anyCopysetRole);
            
            logs.debug(METHOD, "Querying for all copysets in cache with key: " + queryKey +
                    ", queryAvailable = " + queryAvailable);
            List<CopySet> copysetsInCache = null;
            if (queryAvailable == null) {
                
                copysetsInCache = new ArrayList<CopySet>();
                logs.debug(METHOD, "Query is not available... ");
                
            } else {
                copysetsInCache = CacheManager.queryForAll(queryKey, CopySet.class);
                logs.debug(METHOD, "Found "+copysetsInCache.size()+" copysets in cache...");
                // A non-empty cached set is trusted as complete. An empty one is not, because zero
                // copysets may simply mean nothing was cached yet.
                if (copysetsInCache.size() != 0) {
                    logs.debug(METHOD, "Found some copysets, will trust the cache.");
                    return new CopysetInfo("IWNE9164I",null,new Date(),copysetsInCache.toArray(new CopySet[0]));
                }        
                
                logs.debug(METHOD, "Not trusting that 0 copysets exist - querying server.");
            }
            
            
            // With anyCopysetRole, or with no device and no subsystem, the whole session is
            // fetched and the device/subsystem filter is not applied. Server results are returned
            // without being stored in the cache here.
            if (anyCopysetRole || (deviceID == null && subsystemID == null)) {
                logs.debug(METHOD,"Now querying server for all copysets in session " +
                        sessionName);
                return client.getSessionMgr().getAllCopysetsMinimal(sessionName);
            } else {
                logs.debug(METHOD,"Now querying server for copysets in session "+
                        sessionName+", on device "+deviceID+
                        ", and subsystem "+subsystemID);
                return client.getSessionMgr().getSessionCopysetsByDevice(sessionName, deviceID, subsystemID);
            }
        } catch (Exception e) {
            logs.error(METHOD,e.getMessage(),e);
            return new CopysetInfo("IWNE9165E",null,new Date(),new CopySet[0]);
        }
    }
    
    /**
     * This method is meant to handle "retrieve element from EC"
     * requests, so that the resultant elements are cached.
     * 
     * @param elementID
     * The element ID of the element to query for
     * @return
     * The Element object
     */
    public static Element getSpecificElementFromEC(String elementID) {
        Hashtable<String,String> constraints = new Hashtable<String,String>();
        constraints.put("elementID", elementID);
        HWRawQueryResult rawResults = rawQueryElementCatalog(constraints);
        // Returns null when the query failed or found nothing. Only the first element is returned
        // when several match.
        if (rawResults.isSuccessful() && rawResults.getElements().length > 0) {
            return rawResults.getElements()[0];
        } else {
            return null;
        } 
    }
    
    /**
     * To get Compatible Volumes.  Always returns null.
     * 
     * @param sourceVolume
     * @param targetSubsystem
     * @return
     */ 
    public static HWQueryResult getCompatibleVolumes(String sourceVolume, 
                                              String targetSubsystem) {
        return null;
    }

    /**
     * This method is an inner method that allows internal method calls to use specific
     * parameters when querying the Element Catalog.  It requires a table of constraints.
     * 
     * This method will first make a query to the cache and see if all of the elements
     * are present in the cache.  If they are, then the results are pulled from the cache
     * and a successful result is returned.
     * 
     * If, however, we need to query the EC for the elements, then the result set will be
     * cached for future use.
     * @param constraints
     * @return
     * HWQueryResult
     * The results represent only the elementIDs found by the query
     */
    private static HWQueryResult queryElementCatalog(Hashtable<String,String> constraints) {
        logs.entry("queryElementCatalog");
        HWQueryResult returnResult = null;
        List<String> elementStrings = null;
        HWRawQueryResult rawResult = rawQueryElementCatalog(constraints);
        boolean firstValueProcessed = false;
        // 2 is the ERROR result type
        if (rawResult.getResultType() != 2) {                        
            Element[] e = rawResult.getElements();
            elementStrings = new ArrayList<String>(e.length);
            logs.debug("queryElementCatalog","Found "+(e==null?-1:e.length)+" elements");
            StringBuffer buf = new StringBuffer("Specific elements found: ");
            for (int i=0; e!=null && i<e.length; i++) {
                if (firstValueProcessed) {
                    buf.append(", ");
                } else {
                    firstValueProcessed = true;
                }
                buf.append(e[i].getElementID());
                elementStrings.add(e[i].getElementID());
            }
            logs.debug("queryElementCatalog",buf.toString());
            returnResult = new HWQueryResult(rawResult.getMsgKey(),
                                             rawResult.getInserts(),
                                             elementStrings.toArray(new String[elementStrings.size()]));

        } else {
        	logs.error("queryElementCatalog","An error occurred querying for the subsystems: "+rawResult);
            returnResult = new HWQueryResult(rawResult.getMsgKey(),
                                             rawResult.getInserts());

        }
        
        logs.exit("queryElementCatalog");
        return returnResult;
    }
    
    /**
     * This method makes a raw query to the element catalog.  This is the base from which
     * the private queryElementCatalog spawns.  The cache is consulted first; the
     * server is queried when the cache cannot answer.
     * @param constraints
     * @return
     */
    public static HWRawQueryResult rawQueryElementCatalog(Hashtable<String,?> constraints) {
    	final String METHOD = "rawQueryElementCatalog";
        logs.entry("rawQueryElementCatalog");
        HWRawQueryResult returnResult = null;
        
        StringBuffer debugText = new StringBuffer("CONSTRAINTS: ");
            Object[] constraintDetails = constraints.entrySet().toArray(new Object[constraints.size()]);
            for (int i=0; i<constraintDetails.length; i++) {
                if (i != 0) {
                    debugText.append(", ");
                }
                debugText.append(constraintDetails[i]);
            }
        logs.debug("rawQueryElementCatalog",debugText.toString());
        
        String queryString = buildCacheQueryStringForElementFromParameterTable(constraints);
        
        List<Entity> elementsInCache = null;
        
        boolean queryCanResideInCache=false;
        boolean queryDoesResideInCache=false;
        
        boolean hasParentIdInQuery = constraints.get("parentID") != null;
        boolean hasElementIdInQuery = constraints.get("elementID") != null;
        
        StringBuffer trace = new StringBuffer("queryCanResideInCache = ").append(queryCanResideInCache)
            .append(", queryDoesResideInCache = ").append(queryDoesResideInCache)
            .append(", hasParentIdInQuery = ").append(hasParentIdInQuery)
            .append(", hasElementIdInQuery = ").append(hasElementIdInQuery);
        logs.debug("rawQueryElementCatalog",trace.toString());
        
        // A query is answerable from the cache only when it names a parent, or a single element ID
        // as a String. A String[] of element IDs, as built from copyset IDs in getVolumes(device,
        // subsystem, session), skips the cache check and goes straight to the server below, though
        // the results are still stored.
        if ((hasElementIdInQuery && constraints.get("elementID") instanceof String) || hasParentIdInQuery) {
            queryCanResideInCache=true;
        }
        

        if (queryCanResideInCache) {
            if (hasParentIdInQuery) {
                String parentId = (String)constraints.get("parentID");
                
                StringBuffer queryMarker = new StringBuffer("QUERYELEM:PARENT:").append(parentId);
                logs.debug("rawQueryElementCatalog","QueryMarker is "+queryMarker);
                
                // The marker "QUERYELEM:PARENT:<id>" records that every child of that parent was
                // loaded in one paged query. Only its presence is checked here; the children
                // themselves are filtered later by the full pattern.
                queryDoesResideInCache = (CacheManager.getObject(queryMarker.toString()) != null);
                
            } else if (hasElementIdInQuery) {
                // For a single element ID, any cached entry matching the pattern counts as a hit.
                elementsInCache = CacheManager.queryForAll(queryString, Entity.class);
                queryDoesResideInCache = (elementsInCache.size() > 0);
            }
        }
        logs.debug(METHOD,"queryDoesResideInCache " + queryDoesResideInCache);

        // On a miss, all children of the parent are fetched, narrowed only by baseType. Later
        // queries for siblings of the same parent then hit the cache instead of the server.
        if (!queryDoesResideInCache && queryCanResideInCache) {
            Hashtable<String,String> pagedQueryConstraints = new Hashtable<String,String>();
            String parentId = null;
            if (hasParentIdInQuery) {
                parentId = (String)constraints.get("parentID");
            } else {
                String elementId = (String)constraints.get("elementID");
                // The parent is derived from the ID itself for non-XIV, non-SVC volume IDs and for
                // subsystem IDs. Every other ID costs an extra server round trip just to learn its
                // parent.
                if (ElementIdUtils.isVolumeId(elementId) && !XIVUtils.isXIVEntity(elementId)
                        && !SVCUtils.isSVCEntity(elementId)) {
                    parentId = ElementIdUtils.getSubsystemIdFromVolumeId(elementId);
                } else if (ElementIdUtils.isSubsystemId(elementId)) {
                    parentId = ElementIdUtils.getDeviceId(elementId);
                } else {
                    logs.debug("rawQueryElementCatalog", "Going to query specifically for parentID of "+elementId);
                    Hashtable<String,String> singleElementConstraint = new Hashtable<String,String>();
                    singleElementConstraint.put("elementID", elementId);
                    ElementCatalogResult ecResult;
                    try {
                        ecResult = client.getECMgr().getElement(singleElementConstraint);
                        if (ecResult.isSuccessful() && ecResult.getEntities() instanceof Element[]) {
                            Element[] entities = (Element[])ecResult.getEntities();
                            if (entities.length > 0) {
                                parentId = entities[0].getParentID();
                            }
                        }
                    } catch (CSMException e) {
                        logs.error("rawQueryElementCatalog","Problem with querying the Element Catalog",e);
                    }
                    // Without a parent the paged query cannot be built, so this returns an error
                    // at once instead of falling through to the direct query.
                    if (parentId == null) {
                        logs.exit("rawQueryElementCatalog","ERROR: Could not discover the parent ID and we needed it.",new Object[]{elementId});
                        return new HWRawQueryResult("IWNG9998E",null);
                    }
                }
            }
            
            logs.debug("rawQueryElementCatalog","parentId = "+parentId+", basetype = " + constraints.get("baseType"));
            
            pagedQueryConstraints.put("parentID",parentId);
            if (constraints.get("baseType") != null) {
                pagedQueryConstraints.put("baseType", (String)constraints.get("baseType"));
            }
            
            try {
                ElementCatalogResult ecResult = client.getECMgr().getElement(pagedQueryConstraints);
                // Only result type 0 with an Element[] payload is cached. On any other outcome, or
                // the exception below, queryDoesResideInCache stays false, so the direct server
                // query further down runs and replaces the result set here.
                if (ecResult.getResultType() == 0 && 
                        ecResult.getEntities() instanceof Element[]) {
                    Element[] entities = (Element[])ecResult.getEntities();
                    returnResult = new HWRawQueryResult(ecResult,entities);
                    logs.debug("rawQueryElementCatalog", "Found "+(entities!=null?entities.length:-1)+" entitites.");
                    long timestamp = System.currentTimeMillis();
                    
                    for (int i=0; entities!=null && i<entities.length; i++) {
                        if (entities[i] != null) {
                            Element elem = copyElement(entities[i]);
                            // Elements are keyed by elem.toString(), and that key is what the
                            // pattern from buildCacheQueryStringForElementFromParameterTable is
                            // matched against. All entries from one query share one timestamp.
                            CacheManager.store(elem.toString(), elem, timestamp);
                            // Each non-volume child that was just reloaded loses its own parent
                            // marker. A later query using it as parent then goes back to the
                            // server instead of trusting children loaded earlier.
                            if (!ECConstants.volumeConstant().equals(elem.getBaseType())) {
                                String queryMarker = "QUERYELEM:PARENT:" + elem.getElementID();
                                logs.debug("rawQueryElementCatalog","Removing query marker: " +
                                        queryMarker);
                                CacheManager.remove(queryMarker);
                            }
                        }
                    }
                    
                    // The marker for the queried parent is set only after all of its children are
                    // stored, so a marker never stands for a partly filled set.
                    StringBuffer queryMarker = new StringBuffer("QUERYELEM:PARENT:")
                            .append(pagedQueryConstraints.get("parentID"));
                    logs.debug("rawQueryElementCatalog","Setting query marker "+queryMarker+" as set in the cache.");
                    CacheManager.store(queryMarker.toString(), Boolean.TRUE, timestamp);
                    queryDoesResideInCache = true;
                    
                } else {
                    logs.debug("rawQueryElementCatalog","Query to the element catalog failed with: "+
                            ecResult.toString(MessageProvider.getProviderName(ecResult)));
                    returnResult = new HWRawQueryResult(ecResult);
                }
            } catch (CSMException csme) {
                logs.error("rawQueryElementCatalog","Got a client exception with the query to the element catalog: ", csme);
                returnResult = new HWRawQueryResult("IWNG9999E",new String[0]);
            }
            
        }
        
        // The cache is queried again with the full constraint pattern. This narrows the paged
        // superset, which was loaded by parent and baseType only, down to what was actually asked,
        // for example one specificType.
        if (queryDoesResideInCache) {
            elementsInCache = CacheManager.queryForAll(queryString, Entity.class);
            if (elementsInCache.size() > 0) {
                logs.debug("rawQueryElementCatalog","Found "+elementsInCache.size()+" elements in the cache.");
                Element[] elements = elementsInCache.toArray(new Element[elementsInCache.size()]);
                returnResult = new HWRawQueryResult("IWNE9164I",new String[0],elements);
            } else {
            	// A marker can exist while nothing matches the remaining constraints. In that case
            	// the server is asked directly instead of returning an empty set.
            	logs.error("rawQueryElementCatalog()","Thought that the query resided in the cache, but received zero results.  Querying server");
                queryDoesResideInCache = false;
            }
        }
        
        if (!queryDoesResideInCache) {
            logs.debug("rawQueryElementCatalog","Didn't find any elements in the cache... querying the server...");
            // Query the server for elements...
            try {
                ElementCatalogResult ecResult = client.getECMgr().getElement(constraints);
                logs.debug("rawQueryElementCatalog","ecResult.getEntities.type = "+ecResult.getEntities());
                // Server results are cached only for result type 0 with an Element[] payload. The
                // result below is returned whatever the type, carrying the server's message key
                // and inserts.
                if (ecResult.getResultType() == 0 &&
                    ecResult.getEntities() instanceof Element[]) {
                    Element[] entities = (Element[])ecResult.getEntities();
                    long timestamp = System.currentTimeMillis();
                    for (int i=0; entities!=null && i<entities.length; i++) {
                        if (entities[i] != null) {
                            Element elem = copyElement(entities[i]);
                            CacheManager.store(elem.toString(), elem, timestamp);
                        }
                    }                   
                }
                returnResult = new HWRawQueryResult(ecResult.getMsgKey(),ecResult.getInserts(),ecResult.getEntities());
            } catch (CSMException csme) {
                returnResult = new HWRawQueryResult("IWNG9998E",null);
                logs.error("rawQueryElementCatalog",csme.getMessage(),csme);
            } catch (Exception e) {
                returnResult = new HWRawQueryResult("IWNG9998E",null);
                logs.error("rawQueryElementCatalog",e.getMessage(),e);
            }
        }
        
        logs.exit("rawQueryElementCatalog");
        return returnResult;
    }

    /**
     * This method will build a query string that can query the cache for elements in the element catalog
     * based on a parameter table.  The parameter table should contain the key names as stipulated by the
     * EC, and as mapped to fields and methods in the Element data type.  Such fields are listed below:
     * 
     * elementID     ->  getElementID()
     * parentID
     * nickname      ->  getNickName()
     * baseType      ->  getBaseType()
     * specificType  ->  getSpecificType()
     * isAlive       ->  getAliveStatus()
     * capacity      ->  getCapacity()
     * capacityType  ->  getCapacityType()
     * SUPER_PARENTID ->  getSuperParentID()
     * ELEMENTTYPE   ->  getElementType()
     * internalName  ->  getInternalName()
     * 
     * The resultant string should return all elements of the given type that match the parameter table as closely
     * as possible.
     * 
     * @param params
     * Hashtable that lists the data fields that must be matched for the query.  If a particular data field is not
     * listed, then it will essentially be ignored (any/all values for that field fit the query)
     * @return
     * String object that is the query
     */
    private static String buildCacheQueryStringForElementFromParameterTable(Hashtable<String,?> params) {
        
        // The pattern has eleven slots in a fixed order, separated by ':'. Because it is matched
        // against keys stored as elem.toString(), the slot order has to follow that key layout.
        // Example: parentID "P" and baseType "V" with nothing else gives
        // "element:.*:(P:).*:(V:).*:.*:.*:.*:.*:.*:.*".
        StringBuffer cacheQueryString = new StringBuffer("element:");
        
        Object queryParameters[] = new Object[11];
        
        logs.info("buildCacheQueryStringForElementFromParameterTable", "ElementID in parameter table is: " + params.get("elementID"));
        queryParameters[0] = params.get("elementID");
        queryParameters[1] = params.get("parentID");
        queryParameters[2] = params.get("nickname");
        queryParameters[3] = params.get("baseType");
        queryParameters[4] = params.get("specificType");
        queryParameters[5] = params.get("isAlive");
        queryParameters[6] = params.get("capacity");
        queryParameters[7] = params.get("capacityType");
        queryParameters[8] = params.get("SUPER_PARENTID");
        queryParameters[9] = params.get("ELEMENTTYPE");
        queryParameters[10] = params.get("internalName");
        
        for (int i=0; i<queryParameters.length; i++) {
            if (queryParameters[i] == null) {
                // A missing constraint becomes ".*", so any value in that slot matches.
                cacheQueryString.append(".*");
                if (i != queryParameters.length-1) {
                    cacheQueryString.append(":");
                }
            } else if (queryParameters[i] instanceof String) {
                // A String value is wrapped with its trailing ':' inside the group, as "(P:)".
                // Values are inserted as-is, so any regex metacharacters in an ID act as pattern
                // syntax.
                cacheQueryString.append("(").append(queryParameters[i]); 
                if (i != queryParameters.length-1) {
                    cacheQueryString.append(":");
                }
                cacheQueryString.append(")");
            } else if (queryParameters[i] instanceof String[]) {
                // A String[] value becomes alternatives, as "(a)|(b)", followed by the slot
                // separator.
                String[] moreParms = (String[])queryParameters[i];
                for (int j=0; j<moreParms.length; j++) {
                    if (j!=0) {
                        cacheQueryString.append("|");
                    }
                    cacheQueryString.append("(").append(moreParms[j]).append(")");
                }                
                if (i != queryParameters.length-1) {
                    cacheQueryString.append(":");
                }
            } else {
            	logs.error("buildCacheQueryStringForElementFromParameterTable", "invalid parameter: " + queryParameters[i]);
            }
        }
        
        logs.info("buildCacheQueryStringForElementFromParameterTable", "CACHE QUERY STRING IS: " + cacheQueryString);
        return cacheQueryString.toString();
    }
        
    /**
     * Returns the given Element object itself; no copy is made.
     * 
     * @param elem
     * Element to be returned
     * @return
     * The same Element object
     */
    private static Element copyElement(Element elem) {
        return elem;
    }

    /**
     * This is the generic copyset query string builder.  It must be constructed in
     * such a way to facilitate querying the Cache.
     * @param sessionName
     * @param copysetID
     * @return
     */
    public static String buildCopySetQueryString(String sessionName, String copysetID) {
        return "COPYSET:"+sessionName+":"+copysetID;
    }
    
    /**
     * This is a generic copyset query string builder that specifically queries the 
     * cache.
     * @param sessionName
     * @param device
     * @param subsystem
     * @return
     */
    public static String buildCopySetQueryString(String sessionName, String device, String subsystem, boolean anyCopysetRole) {
        return buildCopySetQueryStringHelper("COPYSET",sessionName,device,subsystem,anyCopysetRole);
    }
    
    /**
     * A query string for getCopySets requests...
     * @param sessionName
     * @param device
     * @param subsystem
     * @return
     */
    private static String buildCopySetQueriesQueryString(String sessionName, String device, String subsystem) {
        return buildCopySetQueryStringHelper("COPYSETQUERY",sessionName,device,subsystem,false);
    }
    
    /**
     * Copyset cache keys are "<prefix>:<session>:" followed by a device part. With no device the
     * rest is ".*". With anyCopysetRole the device part is wrapped as ".*( ... )", so it may
     * appear anywhere in the key and not only right after the session.
     */
    private static String buildCopySetQueryStringHelper(String prefix, String sessionName, 
                                                  String device, String subsystem, boolean anyCopysetRole) {        
        StringBuffer queryString = new StringBuffer(prefix).append(":").append(sessionName).append(":");
        if (anyCopysetRole && device != null) {
            queryString.append(".*(");
        }
        if (device != null) {
        	// The device is split on ':' but rejoined with ECConstants.stringSeparator(). It needs
        	// at least three tokens, because tokens[2] is read; otherwise
        	// ArrayIndexOutOfBoundsException is thrown and callers catch it as a generic error.
        	String[] tokens = device.split(":"); 
            if(SVCUtils.isSVCDeviceType(tokens[0])||XIVUtils.isXIVEntity(tokens[0])){
            	 // For SVC and XIV the order is type, volume constant, tokens[2]. The subsystem
            	 // argument is ignored for these types.
            	 queryString.append(tokens[0]).append(ECConstants.stringSeparator())
                        .append(ECConstants.volumeConstant()).append(ECConstants.stringSeparator())
                        .append(tokens[2]).append(ECConstants.stringSeparator());
                if (anyCopysetRole) {
                    queryString.append(")");
                }
                queryString.append(".*");
            }
            else{//ESS, DS types
                // For ESS and DS the order is type, tokens[2], volume constant, then the LSS in
                // hex. Example with anyCopysetRole, session S, device "T:x:N" and LSS 10:
                // "COPYSET:S:.*(T<sep>N<sep><vol><sep>0A).*", where <sep> and <vol> are the
                // separator and volume constants.
                queryString.append(tokens[0]).append(ECConstants.stringSeparator())
                        .append(tokens[2]).append(ECConstants.stringSeparator())
                        .append(ECConstants.volumeConstant()).append(ECConstants.stringSeparator());
                if (subsystem != null && !subsystem.equalsIgnoreCase("")) {
                    // The LSS number is rendered as uppercase hex and padded to two digits: 10
                    // gives "0A" and 255 gives "FF". Values above 255 give three digits with no
                    // truncation.
                    String lssString = Integer.toHexString(ElementIdUtils.getLssNum(subsystem)).toUpperCase();
                    if (lssString.length() < 2) {
                        lssString = "0"+lssString;
                    }
                    queryString.append(lssString);
                }
                if (anyCopysetRole) {
                    queryString.append(")");
                }
                queryString.append(".*");
            }

        } else {
            queryString.append(".*");
        }
        return queryString.toString();
    }
    
    /**
     * 
     * @return
     * GUIXMLResult holding whether heartbeat is enabled on the server...
     */
    public static GUIXMLResult getHeartbeat() {
        GUIXMLResult heartbeatResult;
        try {
            GetHeartbeatResult ghr = client.getSessionMgr().getHeartbeat();
            
            heartbeatResult = new GUIXMLResult(ghr);
            
            StringBuffer xml = new StringBuffer();
            // Produces an empty "essheartbeat" element whose "enabled" attribute is the server's
            // heartbeat setting. On failure no XML is set.
            xml.append(XMLUtils.createOpenTag("essheartbeat", 
                    new String[]{"enabled",ghr.getHeartbeat_setting()+""}));
            xml.append(XMLUtils.createCloseTag("essheartbeat"));
            heartbeatResult.setXMLData(xml.toString());
        } catch (CSMException csme) {
            logs.error("getHeartbeat()","Error getting heartbeat status: ", csme);
            heartbeatResult = new GUIXMLResult("IWNG9998E", new String[0]);
        }
                        
        return heartbeatResult;
    }
  
    public void pstCopierStatusChanged(PSTCopierStatusChangeEvent e) {
    	
    	String METHOD = "pstCopierStatusChanged()";
        
        logs.entry(METHOD);
        logs.info(METHOD, "Recieved event for PST change, starting PST update thread");
        // The update is handed to a pooled task so the listener returns at once.
        CSMSystem.getTaskManager().addThreadToPool(new UpdatePSTCopierDataTask(e.getPSTCopierStatusResult()));
        
        logs.exit(METHOD);
    	
    }
    
}
