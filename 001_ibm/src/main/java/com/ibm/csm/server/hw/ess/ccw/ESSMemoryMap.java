/*
 * Keeps the ESSConfig for one ESS box and, each time it is set, adds that box's ESS name to the
 * inherited device list unless the name is null or already listed.
 */
package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.server.hw.DeviceMemoryMap;
import com.ibm.ess.api.config.ESSConfig;

public class ESSMemoryMap extends DeviceMemoryMap
{
    private ESSConfig essBitmap = null;

    ESSMemoryMap() {}

    public ESSConfig getEssBitmap()
    {
	return essBitmap;
    }

    protected void setEssBitmap(ESSConfig essBitmap)
    {
	this.essBitmap = essBitmap;

	//add the ESS name to the internal device list
	String essName = essBitmap.getEssName();
	if(!containsDevice(essName) && essName != null)
	    addDevice(essBitmap.getEssName());
    }
}
