/*
 * Holds the volumes read from one XIV system together with that system's box serial, and finds a
 * volume by matching element ids rebuilt from the serial.
 */
package com.ibm.csm.common.hw.results.xiv;

import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.server.hw.xiv.XIVElementCreator;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The volumes read off an XIV storage system.
 */
public class XIVQueryVolumeResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	private String boxSerial;
	private Collection<XIVVolume> volumes = new ArrayList<XIVVolume>();

	public XIVQueryVolumeResult()
	{
		super();
	}

	public XIVQueryVolumeResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public String getBoxSerial()
	{
		return boxSerial;
	}

	public void setBoxSerial(String boxSerial)
	{
		this.boxSerial = boxSerial;
	}

	public Collection<XIVVolume> getVolumes()
	{
		return volumes;
	}

	public void setVolumes(Collection<XIVVolume> volumes)
	{
		this.volumes = volumes;
	}

	/**
	 * Marks the result successful with message key IWNH1000I and no inserts, and records the
	 * serial that getVolumeByElementID uses.
	 */
	public XIVQueryVolumeResult(String boxSerial)
	{
		super("IWNH1000I", new String[0]);
		this.boxSerial = boxSerial;
	}

	/**
	 * @return the volume of the given element id (as XIVElementCreator builds it from the box serial
	 *         and the volume id; its type segment names the product), or null when the query holds none
	 */
	public XIVVolume getVolumeByElementID(String elementID)
	{
		// For each volume, rebuilds an element id from the box serial, the volume id and the
		// requested id. Returns the first volume whose rebuilt id equals the request exactly.
		for (XIVVolume volume : volumes)
			if (XIVElementCreator.buildVolumeElementID(boxSerial, volume.getId(), elementID).equals(elementID))
				return volume;
		return null;
	}
}
