/*
 * Names a snapshot driver after the pool holding the source volume, read from the element catalog;
 * driver name and pool ID are the same string, so both static helpers return their input.
 */
package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.VolumeIdentification;
import com.ibm.csm.common.hw.base.xiv.XIVVolumeIdentification;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;

import java.util.Hashtable;

public class XIVSnapHelper implements DriverHelper {

    /*
     * (non-Javadoc)
     * @see com.ibm.csm.server.session.driver.DriverHelper#computeDriverName(com.ibm.csm.common.hw.base.VolumeIdentification, 
     *  com.ibm.csm.common.hw.base.VolumeIdentification, java.lang.String, java.lang.String)
     */
    @Override
    public String computeDriverName( VolumeIdentification src, VolumeIdentification tgt, String session,
            String sequence ) {
        // The target is ignored; a non-XIV source fails this cast with ClassCastException.
        XIVVolumeIdentification volID = (XIVVolumeIdentification) src;

        Hashtable<String, String> queryParms = new Hashtable<String, String>();
        queryParms.put("elementID", volID.getElementID());
        ElementCatalogResult result = CSM.getECMgr().getElement(queryParms);

        if (result.isSuccessful()) {
            // The first entity is taken as the volume; its parent is the pool.
            Element volElement = (Element) result.getEntities()[0];

            return volElement.getParentID();
        }

        // A failed catalog lookup yields null rather than throwing.
        return null;
    }

    public static String getPoolIDFromDriverName(String driverName) {
        return driverName;
    }
    
    public static String computeDriverNameFromPoolID(String poolID) {
        return poolID;
    }
}
