package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.CapacityType;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.replication.hw.xiv.pool.Pool;
import com.ibm.replication.hw.xiv.system.Configuration;
import com.ibm.replication.hw.xiv.volume.Volume;

/**
 * Class to handle the creation of XIV elements (box, volume, pool)
 *
 */
public class XIVElementCreator {

	/**
	 * The box, pool and volume prefixes below are used only by the isXIV* checks. They join with a
	 * literal ":", so they match built IDs only while ECConstants.stringSeparator() is ":" and
	 * XIVElementHelper.getXIVType returns one of these two types.
	 */
	private static final String XIV = XIVECConstants.deviceSpecificTypeConstant();
	private static final String A9000 = XIVECConstants.deviceTypeConstantFlashSystemA9000();
	
	private static final String XIV_POOL = XIV + ":" + XIVECConstants.poolConstant();
	private static final String XIV_VOLUME_PREFIX = XIV + ":" + XIVECConstants.volumeConstant();
	private static final String XIV_BOX_PREFIX = XIV + ":" + XIVECConstants.deviceBoxConstant();
	private static final String A9000_POOL = A9000 + ":" + XIVECConstants.poolConstant();
	private static final String A9000_VOLUME_PREFIX = A9000 + ":" + XIVECConstants.volumeConstant();
	private static final String A9000_BOX_PREFIX = A9000 + ":" + XIVECConstants.deviceBoxConstant();
	
	
	/**
	 * Builds an XIV box element
	 * @param config the configuration of the storage system
	 * @return the XIV box element
	 */
	protected static Element createXIVBoxElement(Configuration config) {
		
		// The model reported by the system replaces this default. The resulting product ID picks
		// the type segment of the element ID.
		String productID = XIVECConstants.productIDConstant();
		
		if ( config != null ) {
			productID = config.getModel();
		}

		String elementID = buildBoxElementID( config.getSerialNumber(), productID);
		String internalName = buildBoxInternalName( elementID, config);
		// A box is the top of the hierarchy, so it has an empty parent ID.
		String parentID = "";
		String nickname = config.getSystemName();
		String baseType = ECConstants.deviceBoxConstant();
		// The specific type is XIV even for an A9000 box. Only the element ID's type segment tells
		// the two apart.
		String specificType = XIV;
		boolean isAlive = true;
		// A box carries no capacity, shown as -1 with a null capacity type.
		int capacity = -1;
		String capacityType = null;
		String manufacturer = "IBM";
		
		Element element = new Element(elementID, parentID, nickname, baseType, specificType, isAlive, 
									  capacity, capacityType);
		
		element.setInternalName(internalName);
        element.setManufacturer(manufacturer);
        
		return element;
	}

	/**
	 * Creates an element storage pool from the specified XIV pool
	 * @param pool pool used to create the storage pool
	 * @param boxSerialNumber the serial number of the box that owns the pool
	 * @param productID product ID of XIV system
	 * @return the element storage pool
	 */
	protected static Element createXIVPoolElement(Pool pool, String boxSerialNumber,
			String productID) {
		
		// For example, box serial 1300123 and pool ID 7 give type:pool:1300123:7. Volumes rebuild
		// this same ID as their parent, so the format must match buildPoolElementID.
		String elementID = buildPoolElementID( boxSerialNumber, pool.getId(), productID);
		String internalName = elementID;
		String parentID = buildBoxElementID( boxSerialNumber, productID);
		String nickname = pool.getName();
		String baseType = ECConstants.poolConstant();
		String specificType = XIV;
		boolean isAlive = true;
        // The pool size is taken as its soft size in MiB, not the hard size.
        long capacity = pool.getSoftSizeMiBAsLong();
        String capacityType = CapacityType.MIB.toString();
        // A pool's parent and super parent are both the box.
        String superParentID = parentID;
        String elementType = null;
        boolean isSpaceEfficient = true;
        // -1 marks grain size as not applicable.
        int grainsize = -1;
        Element[] outGoingLinks = new Element[0];
        		
		Element element = new Element(elementID,
                parentID,
                nickname,
                baseType,
                specificType,
                isAlive,
                capacity,
                capacityType,
                outGoingLinks,
                superParentID,
                elementType,
                internalName);
		
		element.setManufacturer("IBM");
		element.setSpaceEfficient(isSpaceEfficient);
		element.setLocked(pool.isLocked());
		element.setGrainsize(grainsize);
		
		return element;
	}
	
	/**
	 * Returns an element storage volume from the specified XIV volume 
	 * @param volume the volume used to create the storage element volume 
	 * @param boxSerialNumber the serial number of the box that owns the pool 
	 * @param productID productID of XIV system
	 * @return the element volume
	 */
	protected static Element createXIVVolumeElement(Volume volume, String boxSerialNumber, String productID) {
		
		String elementID = buildVolumeElementID( boxSerialNumber, volume.getId(), productID);
		String internalName = elementID;
		// The parent is found through the volume's pool ID. It links to a pool element only when
		// that equals the pool.getId() used in createXIVPoolElement.
		String parentID = buildPoolElementID(boxSerialNumber, volume.getPool(), productID);
		String nickname = volume.getName();
		String baseType = ECConstants.volumeConstant();
		String specificType = XIV;
		boolean isAlive = true;
        // The volume capacity is in blocks. XIVUtils turns it into a value and unit pair, so the
        // unit can differ between volumes.
        Capacity c = XIVUtils.getCapacityFromBlocks(volume.getCapacityAsLong());
        long capacity = c.getValue();
        String capacityType = c.getType().toString();
        String superParentID = buildBoxElementID( boxSerialNumber, productID);
        boolean isSpaceEfficient = true;
        String manufacturer = "IBM";
        String elementType = "FIXEDBLK";
        Element[] outgoingLinks = new Element[0];
        int grainsize = -1;
        		
		Element element = new Element(elementID,
                parentID,
                nickname,
                baseType,
                specificType,
                isAlive,
                capacity,
                capacityType,
                outgoingLinks,
                superParentID,
                elementType,
                internalName);
		
		element.setManufacturer("IBM");
		element.setSpaceEfficient(isSpaceEfficient);
		element.setLocked(volume.isLocked());
		element.setModified(volume.isModified());
		element.setGrainsize(grainsize);
		
		return element;
	}

	/**
	 * Builds the same element as the Volume overload, but from the CSM XIVVolume. Any change to
	 * one should go to the other.
	 */
	public static Element createXIVVolumeElement(XIVVolume volume, String boxSerialNumber, String productID) {
		
		String elementID = buildVolumeElementID( boxSerialNumber, volume.getId(), productID);
		String internalName = elementID;
		String parentID = buildPoolElementID(boxSerialNumber, volume.getPool(), productID);
		String nickname = volume.getName();
		String baseType = ECConstants.volumeConstant();
		String specificType = XIV;
		boolean isAlive = true;
        Capacity c = XIVUtils.getCapacityFromBlocks(volume.getCapacityAsLong());
        long capacity = c.getValue();
        String capacityType = c.getType().toString();
        String superParentID = buildBoxElementID( boxSerialNumber, productID);
        boolean isSpaceEfficient = true;
        String manufacturer = "IBM";
        String elementType = "FIXEDBLK";
        Element[] outgoingLinks = new Element[0];
        int grainsize = -1;
        		
		Element element = new Element(elementID,
                parentID,
                nickname,
                baseType,
                specificType,
                isAlive,
                capacity,
                capacityType,
                outgoingLinks,
                superParentID,
                elementType,
                internalName);
		
		element.setManufacturer("IBM");
		element.setSpaceEfficient(isSpaceEfficient);
		element.setLocked(volume.isLocked());
		element.setModified(volume.isModified());
		element.setGrainsize(grainsize);
		
		return element;
	}

	public static Element createXIVVolumeElementForMaster(XIVVolume volume, String boxSerialNumber, String productID) {
		
		// The ID and nickname come from the master, while pool, capacity, locked and modified
		// flags come from the volume passed in.
		String elementID = buildVolumeElementID( boxSerialNumber, volume.getMasterId(), productID);
		String internalName = elementID;
		String parentID = buildPoolElementID(boxSerialNumber, volume.getPool(), productID);
		String nickname = volume.getMasterName();
		String baseType = ECConstants.volumeConstant();
		String specificType = XIV;
		boolean isAlive = true;
        Capacity c = XIVUtils.getCapacityFromBlocks(volume.getCapacityAsLong());
        long capacity = c.getValue();
        String capacityType = c.getType().toString();
        String superParentID = buildBoxElementID( boxSerialNumber, productID);
        boolean isSpaceEfficient = true;
        String manufacturer = "IBM";
        String elementType = "FIXEDBLK";
        Element[] outgoingLinks = new Element[0];
        int grainsize = -1;
        		
		Element element = new Element(elementID,
                parentID,
                nickname,
                baseType,
                specificType,
                isAlive,
                capacity,
                capacityType,
                outgoingLinks,
                superParentID,
                elementType,
                internalName);
		
		element.setManufacturer("IBM");
		element.setSpaceEfficient(isSpaceEfficient);
		element.setLocked(volume.isLocked());
		element.setModified(volume.isModified());
		element.setGrainsize(grainsize);
		
		return element;
	}


	/**
	 * Creates an element string id representing a box
	 * @param serialNumber serial number of the box
	 * @param productID productID of this box 
	 * @return an id of the form : deviceType:deviceBox:serialNumber
	 */
    public static String buildBoxElementID(String serialNumber, String productID) {
        StringBuilder sb = new StringBuilder();

        // The type segment comes from the product ID, so the same serial gives different IDs for
        // XIV and A9000 models.
        String xivType = XIVElementHelper.getXIVType(productID);
        sb.append(xivType);
        sb.append(ECConstants.stringSeparator());
        sb.append(ECConstants.deviceBoxConstant());
        sb.append(ECConstants.stringSeparator());
        sb.append(serialNumber);
        return sb.toString();
    }

	/**
	 * Build a storage pool element id, based on the boxSerialNumber and pool id
	 * @param boxSerialNumber
	 * @param pool
	 * @param productID productID of this system
	 * @return an id of the form : deviceType:pool:boxSerialNumber:poolID
	 */
    public static String buildPoolElementID(String boxSerialNumber,
            String pool, String productID) {
        StringBuilder sb = new StringBuilder();

        String xivType = XIVElementHelper.getXIVType(productID);
        sb.append(xivType);
        sb.append(ECConstants.stringSeparator());
        sb.append(ECConstants.poolConstant());
        sb.append(ECConstants.stringSeparator());
        sb.append(boxSerialNumber);
        sb.append(ECConstants.stringSeparator());
        sb.append(pool);
        return sb.toString();
    }

	/**
	 * Builds an element id for an element volume
	 * @param boxSerialNumber serial number of the storage system
	 * @param id id of the volume
	 * @param productID productID of this system
	 * @return deviceType:volume:boxSerialNumber:id
	 */
    public static String buildVolumeElementID(String boxSerialNumber, String id, String productID) {
        StringBuilder sb = new StringBuilder();

        String xivType = XIVElementHelper.getXIVType(productID);
        sb.append(xivType);
        sb.append(ECConstants.stringSeparator());
        sb.append(ECConstants.volumeConstant());
        sb.append(ECConstants.stringSeparator());
        sb.append(boxSerialNumber);
        sb.append(ECConstants.stringSeparator());
        sb.append(id);
        return sb.toString();
    }


	/**
	 * Builds an identifier that can be used internally as the key to internal lookups 
	 * @param config the configuration of the storage system
	 * @return an internal identifier of the form deviceType:deviceBox:serialNumber:systemID
	 */
    protected static String buildBoxInternalName(Configuration config) {
        String productID = XIVECConstants.deviceSpecificTypeConstant();

        if ( config != null ) {
            productID = config.getModel();
        }

        // Uses the model as product ID, the same as createXIVBoxElement, so both routes give the
        // same internal name for one configuration.
        String boxID = buildBoxElementID(config.getSerialNumber(), productID);
        return buildBoxInternalName(boxID, config);
    }


	/**
	 * Builds an identifier that can be used internally
	 * @param boxID the box id of the form deviceType:deviceBox:serialNumber
	 * @param config configuration of the storage system
	 * @return an internal identifier of the form deviceType:deviceBox:serialNumber:systemID
	 */
    protected static String buildBoxInternalName(String boxID,
            Configuration config) {
        StringBuilder sb = new StringBuilder();
        sb.append(boxID);
        sb.append(ECConstants.stringSeparator());
        // Example: box ID type:box:1300123 with system ID 42 gives type:box:1300123:42.
        sb.append(config.getSystemID());
        return sb.toString();
    }


	/**
	 * Tells whether an element is an XIV pool or not
	 * @param e the element to test
	 * @return a flag indicating whether the element is an XIV pool or not
	 */
	public static boolean isXIVPool(Element e) {
		if (e == null) return false;
		// The two prefix checks cover both device types. The last check also accepts XIV pools
		// whose ID carries neither prefix.
		if (e.getElementID().startsWith(XIV_POOL)) return true;
		if ( e.getElementID().startsWith(A9000_POOL)) return true;
		if ((ECConstants.poolConstant().equals(e.getBaseType()) &&
				(XIV.equals(e.getSpecificType())))) return true;
		
		return false;
	}
    /**
     * Returns whether the element is an XIV volume or not
     * @param e the element to test
     * @return a flag indicating whether the element is an XIV volume or not
     */
	public static boolean isXIVVolume(Element e)  { 
		if (e == null) return false;
		// Same three way test as isXIVPool, for volumes.
		if (e.getElementID().startsWith(XIV_VOLUME_PREFIX)) return true;
		if ( e.getElementID().startsWith(A9000_VOLUME_PREFIX) ) return true;
		if ((ECConstants.volumeConstant().equals(e.getBaseType()) &&
			    (XIV.equals(e.getSpecificType())))) return true;
		
		return false;
	}
	
	
	/**
	 * Returns whether the element is an XIV storage system or not
	 * @param e the element to test
	 * @return a flag indicating whether the element is an XIV storage system
	 */
	public static boolean isXIVStorageSystem(Element e) {
		if (e == null) return false;
		// Same three way test as isXIVPool, for boxes.
		if (e.getElementID().startsWith(XIV_BOX_PREFIX)) return true;
		if ( e.getElementID().startsWith(A9000_BOX_PREFIX)) return true;
		if ((ECConstants.deviceBoxConstant().equals(e.getBaseType()) &&
			    (XIV.equals(e.getSpecificType())))) return true;
		
		return false;
	}
}
