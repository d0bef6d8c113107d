/*
 * Holds the box name, LSS number and SSID of one logical subsystem, and looks up its WWNN from the
 * element database when first asked. getWWNN caches the looked-up value but repeats the lookup
 * while the value is null or contains ':'.
 */
package com.ibm.csm.server.session.driver.paths;

import com.ibm.csm.common.Element;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.log.Log;

import java.io.Serializable;

public class ESSLogicalSubSystem implements Serializable{

	private static final long serialVersionUID = 1L;
    private final String boxName;
    private final int lss;
    private final int ssid;
    /**
     * Not final because it is filled lazily; it stays null until getWWNN runs a lookup.
     */
    private String wwnn = null;

    public ESSLogicalSubSystem(String boxName, int lss, int ssid)
    {
        this.boxName = boxName;
        this.lss = lss;
        this.ssid = ssid;
    }
    
    public String getBoxName() {
        return boxName;
    }

    public int getLSS() {
        return lss;
    }
    
    public int getSSID() {
        return ssid;
    }

    /**
     * Gets the WWNN for the ESS, can be null
     */
    public String getWWNN() {
    	// A missing WWNN, or one containing ':', is looked up again
    	if (wwnn == null || wwnn.contains(":")) {
    		// A failed lookup yields null, so the next call tries again.
    		wwnn = getWorldWideNodeNameFromEC();
     	}
    	return wwnn;
    }
 
    public String toString() {
        // The LSS is printed in unpadded hex, e.g. box "B1" with LSS 17 gives "B1:0x11", and LSS 5
        // gives "B1:0x5".
        return getBoxName() +":"+ "0x" + Integer.toHexString(getLSS());
	}
    
    
    /**
     * Gets the WWNN from EC manager
     */
    protected String getWorldWideNodeNameFromEC() {
		final String METHOD = "getWorldWideNodeNameFromEC";
		Log.entry(this, METHOD, boxName);

		String worldWideNodeName = null;
   		try {

			// The found element's nickname is used as the WWNN.
			String elementID = "%:BOX:" + boxName;
			Log.trace(this, METHOD, elementID);
			Element el = ECDBCmdHandler.findElementByElementID(elementID);
			worldWideNodeName = el.getNickname();

   		} catch(Throwable t){ 
			Log.exception("ESSLogicalSubSystem", METHOD, t); 
   		}	
		Log.exit(this, METHOD, "WWNN = " + worldWideNodeName);
		return worldWideNodeName;
    
    }
}
