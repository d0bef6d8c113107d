package com.ibm.csm.server.hw;

import com.ibm.csm.server.log.Log;

import java.util.List;

/**
 * Class <code>BoxManager</code> is a helper class to keep track of various objects
 * related to a specific hardware box being controlled by CSM.
 */
public class BoxManager {
	private transient ElementCatalogPopulator elementCatalogPopulator;
	private StateMonitor stateMonitor;
	private Object smMonitor = new Object();
	private transient ElementCatalogCommunicator elementCatalogCommunicator;
	private Object eccMonitor = new Object();
	private String boxName;
	private HardwareClientManager hardwareClientManager;
	
	/**
	 * Constructor for <code>BoxManager</code>
	 * 
	 * @param boxName the box name
	 * @param hardwareClientManager the hw client manager
	 */
	public BoxManager(String boxName, HardwareClientManager hardwareClientManager) {
		this.boxName = boxName;
		this.hardwareClientManager = hardwareClientManager;
	}

	/**
	 * @return the list of HardwareClient objects in the HardwareClientManager
	 *   associated with this box
	 */
	public List<HardwareClient> getHardwareClients() {
		// Returns null rather than an empty list when no manager is set, so callers must check for
		// null.
		if (null == hardwareClientManager) {
			return null;
		}
		return getHardwareClientManager().getHardwareClients(getBoxName());
	}
	
	/**
	 * @return a HardwareLayer instance that is useful for issuing low-level
	 *   hardware commands to this box
	 */
	public HardwareLayer getHardwareLayer() {
		if (null == hardwareClientManager) {
			return null;
		}
		return getHardwareClientManager().getHardwareLayer();
	}
	
	/**
	 * @return the box name
	 */
	public String getBoxName() {
		return boxName;
	}
	
	/**
	 * @return the ElementCatalogCommunicator associate with this box
	 */
	public ElementCatalogCommunicator getElementCatalogCommunicator() {
		// Creates one communicator per box on first use. The lock keeps two threads from each
		// building their own.
		synchronized (eccMonitor) {
			if (null == elementCatalogCommunicator) {
				elementCatalogCommunicator = new ElementCatalogCommunicator(this);	
			}
			return elementCatalogCommunicator;
		}
	}
	
	/**
	 * @return element catalog populator
	 */
	public ElementCatalogPopulator getElementCatalogPopulator() {
		return elementCatalogPopulator;
	}

	public void setElementCatalogPopulator(ElementCatalogPopulator elementCatalogPopulator) {
		Log.info(this, "setElementCatalogPopulator", "boxName = " + boxName + "  elementCatalogPopulator = " + elementCatalogPopulator);
		this.elementCatalogPopulator = elementCatalogPopulator;
	}

	/**
	 * @return the state monitor
	 */
	public StateMonitor getStateMonitor() {
		// Reads under the same lock as setStateMonitor, so a value set by another thread is seen.
		synchronized (smMonitor) {
			return stateMonitor;	
		}
	}

	/**
	 * Block until the stateMonitor is set.
	 * 	   
	 * @return the state monitor
	 */
	public StateMonitor waitForStateMonitor() {
		synchronized (smMonitor) {
			// A loop rather than a single wait covers spurious wakeups and a setter that stores
			// null. This blocks for as long as no monitor is set.
			boolean interrupted = false;
			while (stateMonitor == null) {
				try {
					smMonitor.wait();
				} catch (InterruptedException ie) {
					// An interrupt does not end the wait; it is remembered, the loop keeps
					// waiting, and the flag is restored once the monitor is set.
					interrupted = true;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}

			return stateMonitor;	
		}		
	}
	
	protected void setStateMonitor(StateMonitor stateMonitor) {
		Log.info(this, "setStateMonitor", "boxName = " + boxName + "  stateMonitor = " + stateMonitor);
		synchronized (smMonitor) {
			this.stateMonitor = stateMonitor;	
			smMonitor.notifyAll(); // wake threads waiting in waitForStateMonitor

		}
	}

	/**
	 * @return the hw client manager
	 */
	public HardwareClientManager getHardwareClientManager() {
		return hardwareClientManager;
	}

	protected void setHardwareClientManager(
			HardwareClientManager hardwareClientManager) {
		Log.info(this, "setHardwareClientManager", "boxName = " + boxName + "  hardwareClientManager = " + hardwareClientManager);
		this.hardwareClientManager = hardwareClientManager;
	}
}
