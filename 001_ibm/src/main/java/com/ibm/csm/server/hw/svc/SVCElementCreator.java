/*
 * Builds element catalog entries for an SVC cluster, its I/O groups and its volumes, and renames a
 * cluster across the catalog and the session tables. Each ID joins, with a separator, the SVC type
 * taken from the cluster's product ID, a kind constant and a cluster part. Internal names use the
 * cluster's ID alias and element IDs use the cluster name. The volume creator gets its parent by
 * building the I/O group element, which in turn builds the cluster element, so the three creators
 * form a chain. getClusterID and getClusterElement read or resolve these IDs, and
 * changeClusterName rewrites them in one database transaction.
 */
package com.ibm.csm.server.hw.svc;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.base.svc.SVCCluster;
import com.ibm.csm.common.hw.base.svc.SVCIOGroup;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.svc.SVCVDisk;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.hw.ec.svc.SVCElementHelper;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.CopysetLocal;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.db.objects.PointLocal;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;

import java.util.Collection;
import java.util.Hashtable;

/**
 * Builds the elements for the cluster
 */
public class SVCElementCreator {
	/**
	 * Class name passed to Log by createDeviceElementID.
	 */
	private static final String CLASS = SVCElementCreator.class.getCanonicalName();
	
    /**
     * Created eagerly when the class loads. The class has no instance fields, so every caller can
     * share this one object.
     */
    private static final SVCElementCreator instance = new SVCElementCreator();
    
    /**
     * Returns the default cluster element creator
     */
    public final static SVCElementCreator getDefault() {
        return instance;
    }
    
    /**
     * Builds the top-level cluster element. With type T, separator S and cluster constant C, a
     * cluster named abc with alias 00a gets element ID TSCSABC and internal name TSCS00A. An empty
     * parent ID marks it as top level. A capacity of -1 with a null capacity type means no
     * capacity is recorded. A null client is allowed and only leaves the site location unset.
     */
    public Element createClusterElement(HardwareClient client, SVCCluster cluster) {
        Element element = new Element();
        
        StringBuffer prefix = new StringBuffer(SVCUtils.getSVCTypeFromProductID(cluster.getType()))
          .append(StorageIdentification.SEPARATOR)
          .append(SVCECConstants.clusterConstant())
          .append(StorageIdentification.SEPARATOR);
            
        // Concatenating the StringBuffer uses its toString, so prefix itself is not changed and
        // both names share it.
        String internalName = prefix + cluster.getIDAlias().toUpperCase();
        String elementID = prefix + cluster.getName().toUpperCase();
       
        element.setInternalName(internalName.toUpperCase());
        element.setElementID(elementID.toUpperCase());
        element.setNickname(cluster.getName());
        element.setSpecificType(SVCECConstants.deviceSpecificTypeConstant());
        element.setBaseType(SVCECConstants.deviceBoxConstant());
        element.setIsAlive(true);
        element.setCapacity(-1L);
        element.setCapacityType(null);
        element.setParentID("");
       
        
        // Obtain the location id for this device
        if (client != null) {  element.setSiteLocationID(client.getSiteLocationID());  }
        
        return element;
    }
    
    
    /**
     * Builds an I/O group element whose names add the I/O group ID after the cluster part, for
     * example TSGS00AS0 for group 0. Both parent and super parent are the cluster's element ID.
     * getClusterID depends on the base type being the I/O group constant so that it can strip this
     * trailing ID.
     */
    public Element createIOGroupElement(HardwareClient client, SVCCluster cluster, SVCIOGroup ioGroup) {
        Element element = new Element();
        
        StringBuffer prefix = new StringBuffer(SVCUtils.getSVCTypeFromProductID(cluster.getType()))
          .append(StorageIdentification.SEPARATOR)
          .append(SVCECConstants.ioGroupConstant())
          .append(StorageIdentification.SEPARATOR);
        
        String internalName = prefix + cluster.getIDAlias() + StorageIdentification.SEPARATOR + ioGroup.getID();
        element.setInternalName(internalName.toUpperCase());

        String elementID = prefix + cluster.getName() + StorageIdentification.SEPARATOR + ioGroup.getID();
        element.setElementID(elementID.toUpperCase());
       
        // A fresh cluster element is built so the parent ID is exactly what createClusterElement
        // stores for the same cluster object.
        String parentID = createClusterElement(client, cluster).getElementID();
        element.setParentID(parentID);
        element.setSuperParentID(parentID);
        
        String nickname = ioGroup.getName();
        element.setNickname(nickname.toUpperCase());
        element.setBaseType(SVCECConstants.ioGroupConstant());
        element.setSpecificType(SVCECConstants.deviceSpecificTypeConstant());
        
        // Obtain the location id for this device
        if (client != null) {  element.setSiteLocationID(client.getSiteLocationID());  }
        
        return element;
    }
    
    
    /**
     * Builds a volume element whose names end with the vdisk ID after the cluster part. The parent
     * is the I/O group element and the super parent is that group's parent, the cluster. Capacity
     * is the vdisk capacity in bytes, and the space-efficient flag and grain size are copied from
     * the vdisk.
     */
    public Element createVDiskElement(HardwareClient client, SVCCluster cluster, SVCIOGroup ioGroup, SVCVDisk vdisk) {
        Element element = new Element();
        
        StringBuffer prefix = new StringBuffer(SVCUtils.getSVCTypeFromProductID(cluster.getType()))
          .append(StorageIdentification.SEPARATOR)
          .append(SVCECConstants.volumeConstant())
          .append(StorageIdentification.SEPARATOR);
            
        // new StringBuffer(prefix) copies the prefix's characters, so appending here leaves the
        // shared prefix intact for the element ID below.
        String internalName = new StringBuffer(prefix)
          .append(cluster.getIDAlias())
          .append(StorageIdentification.SEPARATOR)
          .append(vdisk.getID())
          .toString();
        
        element.setInternalName(internalName.toUpperCase());
       
        String elementID = new StringBuffer(prefix)
          .append(cluster.getName())
          .append(StorageIdentification.SEPARATOR)
          .append(vdisk.getID())
          .toString();
        
        element.setElementID(elementID.toUpperCase());
       
        Element parentID = createIOGroupElement(client, cluster, ioGroup);
       
        element.setParentID(parentID.getElementID());
        // The I/O group element's parent ID is the cluster element ID, so the volume skips one
        // level for its super parent.
        element.setSuperParentID(parentID.getParentID());
        
        String nickname = vdisk.getName();
        element.setNickname(nickname);
        
        element.setBaseType(SVCECConstants.volumeConstant());
        element.setSpecificType(SVCECConstants.deviceSpecificTypeConstant());
        
        element.setCapacity(vdisk.getCapacity());
        element.setCapacityType("Bytes");
        element.setElementType("FIXEDBLK");
        
        // Obtain the location id for this device
        if (client != null) {  element.setSiteLocationID(client.getSiteLocationID());  }
        
        element.setSpaceEfficient(vdisk.isSpaceEfficient());
        element.setGrainsize(vdisk.getGrainsize());
        
        return element;
        
    }
    
    
    /**
     * Creates the element ID that would correspond to an entry
     * in the element catalog for the associated cluster
     * name.
     * 
     * @param deviceName A cluster name
     */
    public static String createDeviceElementID(String deviceName) {
    	// Prefers the element ID of a cluster already held in SVCMemoryMap. If the lookup throws
    	// ClusterNotFoundException, it logs the exception and builds the ID from the default SVC
    	// type instead of the cluster's own type. For example, name abc gives default type,
    	// separator, cluster constant, separator, then ABC.
    	final String METHOD = "createDeviceElementID";
        StringBuilder id = new StringBuilder();
        String type = SVCUtils.getDefaultSVCType();
        try {
        	Element clusterElement = SVCMemoryMap.getClusterElementByName(deviceName);
        	return clusterElement.getElementID();
        } catch (ClusterNotFoundException cnfe) {
        	Log.exception(CLASS, METHOD, cnfe);
        }
        
        id.append(type)
        .append(SVCECConstants.stringSeparator())
        .append(SVCECConstants.clusterConstant())
        .append(SVCECConstants.stringSeparator())
        .append(deviceName.toUpperCase());
        
        return id.toString();
    }

    /**
     * Fetches the ClusterID from an incoming Element
     * 
     * @param element An non-null element reference (not a volume)
     * @return null if the element is null, otherwise the cluster id
     * associated with the element
     * @throws IllegalArgumentException if a volume Element is passed
     */
    public String getClusterID(Element element) {
        // Reads the internal name, so the result is the cluster's ID alias rather than its name.
        // For a cluster, TSCS00A gives 00A. For an I/O group, TSGS00AS0 first loses S0 and then
        // gives 00A. Volumes are rejected because their last part would be the vdisk ID.
        if (element == null) {
            return null;
        }
        if (SVCECConstants.volumeConstant().equals(element.getBaseType())) {
            throw new IllegalArgumentException("This method may not be called on a volume Element");
        }
        String name = element.getInternalName();
        
        // I/O group internal names end with the I/O group ID after the cluster part, so that last
        // part is dropped first.
        if (SVCECConstants.ioGroupConstant().equals(element.getBaseType())) {
            int last = name.lastIndexOf(SVCECConstants.stringSeparator());
            if (last >= 0) name = name.substring(0, last);
        }
        
        int delimiter = name.lastIndexOf(SVCECConstants.stringSeparator());
        
        // An internal name with no separator has no cluster part, so null is returned.
        if (delimiter < 0) return null;
        
        // Return the portion past the delimiter as the cluster id
        return name.substring(delimiter + 1);
    }
    
    /**
     * Returns the cluster element for the elementID, or if none is found,
     * will create an element with only the element ID set.
     * 
     * @param elementID Element ID for an SVC cluster
     * @return May return null if the elementID is null
     * @throws IllegalArgumentException If the element ID is not for an SVC cluster
     */
    public static Element getClusterElement(String elementID) {
        // Null or empty IDs return null before the format check. A well-formed ID never yields
        // null: if the catalog lookup fails with CSMException or finds nothing, an Element holding
        // only the ID is returned. A malformed ID throws IllegalArgumentException.
        Element theElement = null;
        // If null or empty, return instantly
        if (elementID == null || "".equalsIgnoreCase(elementID)) return null;
        // Verify that the elementID is of the proper form
        if (SVCUtils.isSVCDeviceFormattedProperly(elementID)) {
            try {
                ECMgr ecMgr = ECMgr.getInstance();

                SVCElementHelper helper = new SVCElementHelper(ecMgr);
                theElement = helper.getClusterElementByElementID(elementID);
            } catch (CSMException csmex) {
                Log.exception(SVCElementCreator.class.getCanonicalName(), "getClusterElement", csmex);
            }
            return (theElement == null) ? new Element(elementID) : theElement;
        } else {
            throw new IllegalArgumentException(
                  "Was not passed an element id of the proper form "
                + "Instead received " + elementID);
        }
    }
    
    /**
     * Tells whether the ID holds the name as a whole separator-delimited part, ignoring case.
     */
    private static boolean hasNameSegment(String id, String name) {
        // A separator is appended to id so that a name at the end still has separators on both
        // sides. For example, id TSCSABC becomes TSCSABCS, which contains SABCS for name abc; name
        // AB does not match because it is not a whole segment.
        String sep = String.valueOf(SVCECConstants.stringSeparator());
        return (id + sep).toUpperCase().contains((sep + name + sep).toUpperCase());
    }
    
    /**
     * Renames the cluster in the element catalog and in the session tables
     * that refer to it.
     */
    public boolean changeClusterName(String oldClusterName, String newClusterName) {
    	// Finds matching catalog elements and rewrites their IDs, parents and session volume
    	// references. It then strips the old name from driver consistency-group names and renames
    	// copyset, point and pair IDs. Every write goes through the one DBCmdHandler and is
    	// committed together. It returns true only after that commit.
    	HWLog.log.entry(this, "changeClusterName(String,String)", new String[] {oldClusterName, newClusterName});
    	
    	ECMgr elementCatalog = ECMgr.getInstance();
    	
		Hashtable<String, String> ht = new Hashtable<String, String>();
        ht.put("specificType", SVCECConstants.deviceSpecificTypeConstant());
        // The % wildcards make this a substring match, so elements of other clusters whose names
        // contain the old name can come back; hasNameSegment filters them out below.
        String clusterElementID = new StringBuffer().append("%").append(oldClusterName).append("%").toString();
        ht.put("elementID", clusterElementID);
		
        ElementCatalogResult ecResult = elementCatalog.getElement(ht);
        
        DBCmdHandler db = new DBCmdHandler();
        try {
			// With auto-commit off, all the writes below stay pending until db.commit. If this
			// call fails, the failure is only logged and the method carries on.
			db.setAutoCommit(false);
		} catch (CSMDBException csmdbe) {
			HWLog.log.exception(this, "changeClusterName(String,String)", csmdbe);
		}
        
        try {
        	// Result type 0 takes the rename path. Any other result type logs an error and returns
        	// false without writing anything.
        	if (ecResult.getResultType() == 0) {
        		Element[] elements = null;
        		// An empty or null result returns false before any write, and the finally block
        		// still closes db.
        		if (ecResult.getEntities() != null && ecResult.getEntities().length != 0) {
        			elements = (Element[]) ecResult.getEntities();
        		} else {
        			HWLog.log.exit(this, "changeClusterName(String,String)", "No results found in query.");
        			return false;
        		}
        		for (Element element : elements) {
        			// The original ID is kept because changeElement and changeVolumes find the
        			// stored rows by the old ID after the element has been changed.
        			String originalElementID = element.getElementID();
        			// Elements of other clusters whose names merely contain the old name are skipped.
        			if (!hasNameSegment(originalElementID, oldClusterName)) continue;
        			// String.replace changes every exact, case-sensitive occurrence of the old
        			// name. The new name is uppercased to match the uppercase IDs the creators
        			// produce.
        			String newElementID = element.getElementID().replace(oldClusterName, newClusterName.toUpperCase());
        			element.setElementID(newElementID);
        			
        			// Parent IDs also have the device-box constant swapped for the cluster
        			// constant, so children end up pointing at cluster-style parent IDs.
        			String newParentID = element.getParentID().replace(oldClusterName, newClusterName.toUpperCase()).replace(SVCECConstants.deviceBoxConstant(), SVCECConstants.clusterConstant());
        			element.setParentID(newParentID);
        			
        			String newSuperParentID = element.getSuperParentID().replace(oldClusterName, newClusterName.toUpperCase()).replace(SVCECConstants.deviceBoxConstant(), SVCECConstants.clusterConstant());
        			element.setSuperParentID(newSuperParentID);
        			
        			// Only the element whose base type is the device-box constant, as
        			// createClusterElement sets it, has the same swap applied to its own element
        			// ID and internal name.
        			if (element.getBaseType().equalsIgnoreCase(SVCECConstants.deviceBoxConstant())) {
        				String newClusterID = element.getElementID().replace(SVCECConstants.deviceBoxConstant(), SVCECConstants.clusterConstant());
        				element.setElementID(newClusterID);
        				
        				String newInternalName = element.getInternalName().replace(SVCECConstants.deviceBoxConstant(), SVCECConstants.clusterConstant());
        				element.setInternalName(newInternalName);
        			}
        			
        			// The catalog row and the session volume references are both updated through
        			// db, so they commit or roll back together.
        			ECDBCmdHandler.changeElement(db, originalElementID, element);
        			SessionDBCmdHandler.changeVolumes(db, originalElementID, element.getElementID());
        		}
        		HWLog.log.debug(this, "changeClusterName(String,String)", "Migrating driver names...");
        		// A hardware consistency-group name that contains the old name loses every "old:"
        		// prefix; for example, OLD:cg1 becomes cg1. The new name is not inserted.
        		Collection<DriverLocal> drivers = Repository.driver.findAllDrivers("%" + oldClusterName + "%");
        		for (DriverLocal driver : drivers) {
        			String hwCGName = driver.getHwConsistencyGroupName();
        			if (hwCGName != null && hwCGName.contains(oldClusterName)) {
						String newHwCGName = hwCGName.replace(oldClusterName + ":", "");
						Repository.driver.updateDriverHWCGName(driver.getDriverName(), driver.getSessionName(), newHwCGName, driver.getSequenceName(), db);
        			}
        		}
        		HWLog.log.debug(this, "changeClusterName(String,String)", "Checking additional tables outside of the element catalog...");
        		// Copysets, points and pairs live outside the element catalog. They are found by
        		// wildcard and renamed through changeVolumes in the same transaction; null rows or
        		// IDs and IDs of other clusters are skipped.
        		Collection<CopysetLocal> copysets = SessionDBCmdHandler.findCopysetsUsingWildcard("%" + oldClusterName + "%");
        		for (CopysetLocal cs : copysets) {
        			if (cs == null || cs.getCopysetID() == null || !hasNameSegment(cs.getCopysetID(), oldClusterName)) continue;
        			String newCopySetID = cs.getCopysetID().replace(oldClusterName, newClusterName.toUpperCase());
					SessionDBCmdHandler.changeVolumes(db, cs.getCopysetID(), newCopySetID);
        		}
        		Collection<PointLocal> points = SessionDBCmdHandler.findPointsUsingWildcard("%" + oldClusterName + "%");
        		for (PointLocal point : points) {
        			if (point == null || point.getPointID() == null || !hasNameSegment(point.getPointID(), oldClusterName)) continue;
        			String newPointID = point.getPointID().replace(oldClusterName, newClusterName.toUpperCase());
					SessionDBCmdHandler.changeVolumes(db, point.getPointID(), newPointID);
        		}
        		Collection<PairLocal> pairs = SessionDBCmdHandler.findPairsUsingWildcard("%" + oldClusterName + "%");
        		for (PairLocal pair : pairs) {
        			if (pair == null) continue;
        			// Source, target and copyset IDs of a pair are checked and renamed
        			// independently, so a pair that spans two clusters has only the matching side
        			// changed.
        			if (pair.getSourceID() != null && hasNameSegment(pair.getSourceID(), oldClusterName)) {
        				String newSourceID = pair.getSourceID().replace(oldClusterName, newClusterName.toUpperCase());
        				SessionDBCmdHandler.changeVolumes(db, pair.getSourceID(), newSourceID);
        			}
        			if (pair.getTargetID() != null && hasNameSegment(pair.getTargetID(), oldClusterName)) {
        				String newTargetID = pair.getTargetID().replace(oldClusterName, newClusterName.toUpperCase());
        				SessionDBCmdHandler.changeVolumes(db, pair.getTargetID(), newTargetID);
        			}
        			if (pair.getCopysetID() != null && hasNameSegment(pair.getCopysetID(), oldClusterName)) {
        				String newCopysetID = pair.getCopysetID().replace(oldClusterName, newClusterName.toUpperCase());
        				SessionDBCmdHandler.changeVolumes(db, pair.getCopysetID(), newCopysetID);
        			}
        		}
        		// The commit is reached only after every loop has finished. A CSMDBException
        		// anywhere above skips it and rolls back instead.
        		db.commit();
        		HWLog.log.exit(this, "changeClusterName(String,String)");
        		return true;
        	} else {
        		HWLog.log.error(this, "changeClusterName(String,String)", "Failed the query to the element catalog");
        		return false;
        	}
		} catch (CSMDBException csmdbe) {
			HWLog.log.exception(this, "changeClusterName(String,String)", csmdbe);
			try {
				// A failed rollback is logged and not rethrown, so the method still returns false.
				db.rollback();
			} catch (CSMDBException csmdbe2) {
				HWLog.log.exception(this, "changeClusterName(String,String) [rollback]", csmdbe2);
			}
		} finally {
			try {
				// The finally block runs on every exit, including the early returns above, so the
				// connection is always closed.
				db.close();
			} catch (CSMDBException csmdbe) {
				HWLog.log.exception(this, "changeClusterName(String,String) [close]", csmdbe);
			}
		}
		
		// Reached only after a CSMDBException has been handled, so the rename is reported as
		// failed.
		HWLog.log.exit(this, "changeClusterName(String,String)"); 
    	return false;
    }
    
}
