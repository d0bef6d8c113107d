/*
 * Builds the element list for one box by asking each hardware client in turn for its configuration
 * and using the first good answer. That answer also updates the ESS memory map that the box's
 * state monitor keeps for that client, before the box, LSS and volume elements are built from it.
 * A path populator owned by this object is refreshed on demand and stopped together with it.
 */
package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.ElementCatalogPopulator;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.PopulationException;
import com.ibm.csm.server.log.Log;
import com.ibm.ess.api.config.ConfigQueryResult;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.config.VolumeConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the element catalog of one ESS/DS8000 box from the configuration its hardware clients
 * report: the box, its LSSs and their volumes. It also runs the population of the paths of the
 * box when the box reports a change of its configuration.
 */
public class ESSElementCatalogPopulator extends ElementCatalogPopulator
{
	/**
	 * Created in the constructor and owned here; stopThread stops it before this populator's own
	 * thread.
	 */
	private final ESSPathElementCatalogPopulator pathPopulator;

	public ESSElementCatalogPopulator(BoxManager boxManager)
	{
		super(boxManager);
		pathPopulator = new ESSPathElementCatalogPopulator(boxManager);
	}

	@Override
	protected int getSchedulingIntervalSecs()
	{
		return CSMConfiguration.forceGet("config.ess.refresh", DEFAULT_REFRESH_INTERVAL_SECS);
	}

	/**
	 * Reads the paths of the box again into the path database.
	 */
	public void pathRefresh()
	{
		pathPopulator.refresh();
	}

	@Override
	public void stopThread()
	{
		pathPopulator.stopThread();
		super.stopThread();
	}

	@Override
	protected List<Element> retrieveElements() throws PopulationException
	{
		final String METHOD = "retrieveElements() [" + getBoxName() + "]";
		if (!isRunning())
		{
			throw new PopulationException("Not currently running");
		}
		List<HardwareClient> clients = getBoxManager().getHardwareClients();
		if (clients == null || clients.isEmpty())
		{
			throw new PopulationException("No Hardware Clients for this box");
		}
		// Keeps only the most recent client failure, so the exception thrown after every client
		// fails names the last location tried.
		PopulationException failure = null;
		for (HardwareClient client : clients)
		{
			ESSHardwareClient hwClient = (ESSHardwareClient) client;
			ConfigQueryResult result = hwClient.getEssConfiguration();
			// A nonzero return code or a missing configuration counts as a failure, and the loop
			// moves on to the next client instead of giving up.
			if (result.getReturnCode() != 0 || result.getEssConfig() == null)
			{
				failure = new PopulationException("Configuration query failed at " + hwClient.getHardwareLocation() + " (rc="
						+ result.getReturnCode() + ")");
				Log.trace(this, METHOD, failure.getMessage());
				continue;
			}
			ESSConfig config = result.getEssConfig();
			ESSStateMonitor monitor = (ESSStateMonitor) getBoxManager().getStateMonitor();
			((ESSMemoryMap) monitor.getMemoryMap(hwClient)).setEssBitmap(config);
			// The first client with a good answer wins, and later clients are never queried.
			return buildElements(hwClient, config);
		}
		// Reached only when every client failed, so failure is set here because the client list
		// was checked to be non-empty.
		throw failure;
	}

	private List<Element> buildElements(ESSHardwareClient hwClient, ESSConfig config)
	{
		String essName = getBoxName();
		List<Element> elements = new ArrayList<Element>();
		Element box = ESSElementCreator.createEssElement(hwClient, essName);
		// the box element's nickname carries the WWNN of the box, which the paths to it need
		if (config.getMachineWWNN() != -1)
		{
			box.setNickname(Long.toHexString(config.getMachineWWNN()));
		}
		elements.add(box);
		// The list keeps the box first, then each LSS directly followed by its volumes.
		for (LSSConfig lss : config.getAllLssConfigs())
		{
			elements.add(ESSElementCreator.createLssElement(hwClient, essName, lss.getLssNumber(), lss.getSSID()));
			for (VolumeConfig volume : lss.getAllVolumeConfigs())
			{
				// Each volume is keyed by box name, SSID, LSS number and volume number, with its
				// capacity recorded in bytes.
				ESSVolumeIdentification id = new ESSVolumeIdentification(essName, lss.getSSID(), lss.getLssNumber(), volume
						.getVolumeNumber());
				id.setVolumeSerial(volume.getVolumeSerialNumber());
				id.setCapacity(volume.getCapacity(), "Bytes");
				id.setVolumeType(volume.getType());
				elements.add(ESSElementCreator.createVolumeElement(hwClient, id));
			}
		}
		return elements;
	}
}
