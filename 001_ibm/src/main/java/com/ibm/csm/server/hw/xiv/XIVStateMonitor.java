/*
 * Adapts the generic state monitor to XIV systems. It creates an XIV element catalog populator and
 * keeps a reference to it, stops that populator's thread on shutdown, and supplies no device
 * memory map.
 */
package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.DeviceMemoryMap;
import com.ibm.csm.server.hw.ElementCatalogPopulator;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.StateMonitor;

public class XIVStateMonitor extends StateMonitor {

	private XIVElementCatalogPopulator populator = null;
	
	public XIVStateMonitor(BoxManager manager) {
		super(manager);
	}

	@Override
	protected ElementCatalogPopulator createECPopulator(BoxManager boxManager) {
		populator = new XIVElementCatalogPopulator(boxManager);
		return populator;
	}

	@Override
	public DeviceMemoryMap getMemoryMap(HardwareClient client) {
		// Returns null for any client, so callers must not rely on a memory map for XIV.
		return null;
	}
	
    @Override
    protected void shutDownSpecific() {
        // Uses the superclass's populator reference rather than the field, and does nothing when
        // no populator has been created.
        ElementCatalogPopulator populator = getECPopulator(); 
        if(null != populator){
            populator.stopThread();
        }
    }

	public XIVElementCatalogPopulator getElementCatalogPopulator() {
		return populator;
	}


}
