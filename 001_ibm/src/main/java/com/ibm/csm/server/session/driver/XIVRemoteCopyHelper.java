package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.VolumeIdentification;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.ec.ECMgr;

/**
 * Driver names have the form "sourcePoolID::targetPoolID", and every getter here splits at the
 * first "::".
 */
public class XIVRemoteCopyHelper implements DriverHelper {
    
    /**
     * Because splitting uses the first occurrence, a source pool ID containing "::" would split in
     * the wrong place.
     */
    public static final String DELIM = "::";

    /*
     * (non-Javadoc)
     * @see com.ibm.csm.server.session.driver.DriverHelper#computeDriverName(com.ibm.csm.common.hw.base.VolumeIdentification, com.ibm.csm.common.hw.base.VolumeIdentification, java.lang.String, java.lang.String)
     */
    @Override
    public String computeDriverName( VolumeIdentification src, VolumeIdentification tgt, String sessionName,
            String seqName ) {
        // Session and sequence names are ignored, so the name depends only on the two pools. Both
        // lookups throw IllegalStateException on failure.
        String sourcePoolID = getPoolElementID(src);
        String targetPoolID = getPoolElementID(tgt);
        return computeDriverNameFromPoolIDs(sourcePoolID, targetPoolID);
    }

    /**
     * Compute the Driver Name given the two pools involved in the copy services relationship.
     * 
     * @return driverName the name for the driver created in the form of sourcePoolID::targetPoolID
     */
    public static String computeDriverNameFromPoolIDs( String sourcePoolID, String targetPoolID ) {
        // For example, pools "P1" and "P2" give "P1::P2".
        return ( sourcePoolID + DELIM + targetPoolID );
    }

    /**
     * Derive Source Location from the Driver Name.
     * 
     * @param driverName an identifier describing the driver for these two storage devices.
     * @return the pool ID of the source, the part before the delimiter.
     */
    public static String getSourcePoolElementID( String driverName ) {
        // "P1::P2" gives "P1". Without the delimiter, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        return driverName.substring(0, driverName.indexOf(DELIM));
    }

    /**
     * Derive Source Role from the sequence name. 
     * 
     * @param sequenceName
     * @return the source role, for instance R1.1
     */
    public static String getSourceRole( String sequenceName ) {
        // "R1.1-R2.1" gives "R1.1". A name without "-" returns the whole name.
        return sequenceName.split("-")[0];
    }

    /**
     * Derive the Target Role from the sequence name.
     * 
     * @param sequenceName
     * @return The target role, for instance R2.1.
     */
    public static String getTargetRole( String sequenceName ) {
        // A name without "-" yields a one-element array, so index 1 throws
        // ArrayIndexOutOfBoundsException.
        return sequenceName.split("-")[1];
    }

    /**
     * Derive the Source location from the Driver name defined by the tag in common element
     * 
     * @param driverName
     * @return the serial number on wich the primary volumes reside
     */
    public static String getSourceSerial( String driverName ) {
        String sourcePoolID = getSourcePoolElementID(driverName);
        return XIVElementHelper.getSerialNumberFromID(sourcePoolID);
    }

    /**
     * Derive Target Location from the driver name defined by the tag in cmn element.
     * 
     * @return the pool ID of the target, usually the secondary location
     */
    public static String getTargetPoolElementID( String driverName ) {
        int index = driverName.indexOf(XIVRemoteCopyHelper.DELIM);
        // "P1::P2" gives "P2", which is everything after the first delimiter.
        String target = driverName.substring(index + XIVRemoteCopyHelper.DELIM.length());
        return target;
    }

    /**
     * Derive the Target Location from the driver name defined by the tag in common element 
     * 
     * @param driverName an identifier describing the driver for these two storage devices.
     * @return the serial number of the XIV where the secondary volumes are.  
     */
    public static String getTargetSerial( String driverName ) {
        String targetPoolID = getTargetPoolElementID(driverName);
        return XIVElementHelper.getSerialNumberFromID(targetPoolID);
    }
    
    /**
     * Role1 will always reside on the left side of the delimiter.
     * @param driverName
     * @return String poolElementID
     */
    public static String getRole1PoolElementID( String driverName ) {
        // This is the same split as getSourcePoolElementID, so role 1 and source are always the
        // left-hand pool.
        return driverName.substring(0, driverName.indexOf(DELIM));
    }
    
    /**
     * Derive the Role 1 Location from the driver name defined by the tag in common element.
     * 
     * @param driverName an identifier describing the driver for these two storage devices.
     * @return the serial number of the XIV where the role 1 volumes are.  
     */
    public static String getRole1Serial( String driverName ) {
        String sourcePoolID = getRole1PoolElementID(driverName);
        return XIVElementHelper.getSerialNumberFromID(sourcePoolID);
    }

    /**
     * Role2 will always reside on the right side of the delimiter.
     * @param driverName
     * @return String poolElementID
     */
    public static String getRole2PoolElementID( String driverName ) {
        // This is the same split as getTargetPoolElementID.
        int index = driverName.indexOf(XIVRemoteCopyHelper.DELIM);
        String target = driverName.substring(index + XIVRemoteCopyHelper.DELIM.length());
        return target;
    }
    
    /**
     * Derive the Role 2 Location from the driver name defined by the tag in common element.
     * 
     * @param driverName an identifier describing the driver for these two storage devices.
     * @return the serial number of the XIV where the role 2 volumes are.  
     */
    public static String getRole2Serial( String driverName ) {
        String targetPoolID = getRole2PoolElementID(driverName);
        return XIVElementHelper.getSerialNumberFromID(targetPoolID);
    }
    /**
     * Get the ID of the Element of the Pool that the volume is contained in 
     * @param vol the volume identification including element id for the volume
     * @return The pool ID of the pool in an XIV that the volume is contained in. 
     */
    protected String getPoolElementID( VolumeIdentification vol ) {
        // Only the first catalog entity is used, and its parent is taken as the pool. A failed
        // lookup or an empty result throws IllegalStateException.
        ElementCatalogResult ecr = ECMgr.getInstance().getElement( vol.getElementID() );
        if( !ecr.isSuccessful() ) {
            throw new IllegalStateException("Unable to determine pool information: "+ecr.toString());
        }
        
        if( ecr.getEntities().length <= 0 ) {
            throw new IllegalStateException("Unable to locate volume information (0 elements): "+ecr.toString());
        }

        Element volumeElement = ( (Element)ecr.getEntities()[0]);
        return volumeElement.getParentID();
    }
}
