/*
 * Links a box manager to its element catalog populator. It forwards populate, reinitialize and
 * revalidate-option requests to whichever populator the box manager currently holds, and sends
 * events through the hardware layer. A running flag, cleared by shutDown, makes later populate and
 * reinitialize requests log a message and do nothing. Subclasses supply the memory map, the
 * populator factory and their own shutdown steps.
 */
package com.ibm.csm.server.hw;

import com.ibm.csm.common.hw.events.BaseEvent;
import com.ibm.csm.common.hw.events.ElementCatalogPopulationID;
import com.ibm.csm.server.log.HWLog;

public abstract class StateMonitor
{
	/**
	 * Link to the Box Manager which owns this Device Manager.
	 */
	private BoxManager			boxManager	= null;

	private boolean				isRunning	= true;

	public StateMonitor(BoxManager boxManager)
	{
		this.boxManager = boxManager;
		// Registers this monitor with the box manager during construction, before any subclass
		// constructor body runs.
		this.boxManager.setStateMonitor(this);
	}

	/**
	 * Return a link to the Box Manager that owns this Device Manager.
	 */
	private BoxManager getBoxManager()
	{
		return this.boxManager;
	}

	/**
	 * Get the Hardware Layer that is running this Device Managers Box Manager.
	 */
	public HardwareLayer getHardwareLayer()
	{
		return this.getBoxManager().getHardwareLayer();
	}

	/**
	 * Get the name of the BOX associated with this Device Manager.
	 */
	public String getBoxName()
	{
		return this.getBoxManager().getBoxName();
	}

	public abstract DeviceMemoryMap getMemoryMap(HardwareClient HWClient);

	/**
	 * The populator is fetched from the box manager on every call, so callers see whichever one it
	 * holds at that moment.
	 */
	protected synchronized ElementCatalogPopulator getECPopulator()
	{
		return this.getBoxManager().getElementCatalogPopulator();
	}

	public void populateElementCatalog()
	{
		if (!this.isRunning)
		{
			HWLog.log.trace(this,"populateElementCatalog()","("+getBoxName()+") State Monitor is no longer running");
			return;
		}
		if (this.getECPopulator()==null)
		{
			HWLog.log.warning(this,"populateElementCatalog()","("+getBoxName()+") Element Catalog Populator is null");
			return;
		}
		// Both branches issue refresh(); only the trace message differs between a running and a
		// stopped populator.
		if (this.getECPopulator().isRunning())
		{
			HWLog.log.trace(this,"populateElementCatalog()","("+getBoxName()+") Element Catalog Populator Refresh is Issued");
			this.getECPopulator().refresh();
		}
		else
		{
			HWLog.log.trace(this,"populateElementCatalog()","("+getBoxName()+") Element Catalog Populator Start is Issued");
			this.getECPopulator().refresh();
		}
	}

	public synchronized ElementCatalogPopulationID resetInitialization()
	{
		// Stays null and is returned as null when there is no populator or the monitor has been
		// shut down.
		ElementCatalogPopulationID populationID = null;
		if ((this.getECPopulator()!=null)&&(this.isRunning))
		{
			populationID = this.getECPopulator().reinitialize(true);
			HWLog.log.trace(this,"resetInitialization()","("+getBoxName()+") Element Catalog Populator has been reinitialized.");
		}
		else
			HWLog.log.warning(this,"resetInitialization()","("+getBoxName()+") Element Catalog Populator was null or was not currently running, so was unable to be reinitialized. isRunning="+this.isRunning);
		return populationID;
	}

	public void sendEvent(BaseEvent theEvent)
	{
		this.getHardwareLayer().sendEvent(theEvent);
	}

	/**
	 * Requires a populator to be present, since the call goes straight to it; the same holds for
	 * getRevalidateOption.
	 */
	public void setRevalidateOption(boolean value)
	{
		this.getECPopulator().setRevalidateOption(value);
	}

	public boolean getRevalidateOption()
	{
		return this.getECPopulator().getRevalidateOption();
	}

	public void shutDown()
	{
		// Cleared before shutDownSpecific runs, so populate and reset calls made from within
		// shutDownSpecific are already refused.
		this.isRunning = false;
		shutDownSpecific();
	}

	protected abstract void shutDownSpecific();

	protected abstract ElementCatalogPopulator createECPopulator(BoxManager theManager);

	/**
	 * Simple static method to zero fill the front of a String value.
	 */
	public static String zeroFillString(String theString, int maxLength)
	{
		// Prepends zeros until the length reaches maxLength, so ("42", 5) gives "00042"; longer
		// strings are returned unchanged, not cut.
		for(int i=theString.length();i<maxLength;i++)
		{
			theString = "0"+theString;
		}
		return theString;
	}
}
