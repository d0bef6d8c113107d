package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.HWLog;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class manages the volume information and sends queries to the ESS to read them
 * in when the verification/correction need to be performed.
 */
public class VolserManager
{

	// The map of all the volume maps
	private final Map<Integer, Map<Integer, VolserInfo>> lssMap;

	// The owner
	private final ESSHardwareClient hwClient;

	private final String boxName;

	private final VolumeAliasNotifier volumeAliasNotifier;

	/**
	 * The normal constructor.
	 */
	public VolserManager(ESSHardwareClient hwClient, String boxName,
		VolumeAliasNotifier volumeAliasNotifier)
	{
		super();

		// performVolserQuery calls the notifier for every alias without a null check, so a missing
		// notifier is rejected here. hwClient and boxName are not checked.
		if (volumeAliasNotifier == null)
		{
			throw new NullPointerException("volumeAliasNotifier parameter is null");
		}

		this.hwClient = hwClient;

		// Maps LSS number to a map of volume number to VolserInfo. 255 is only an initial
		// capacity, not a limit.
		lssMap = new HashMap<>(255);

		this.boxName = boxName;

		this.volumeAliasNotifier = volumeAliasNotifier;
	}

	/**
	 * Adds the volser information for a single logical volume.
	 * This method performs minimal validation of the given parameters.
	 *
	 * @param lssNumber The logical subsystem number.
	 * @param volumeNumber The volume number.
	 * @param elem The element to set the volser to.
	 * @return True if the volume was added, false if it was already present.
	 */
	public synchronized boolean addVolume(int lssNumber, int volumeNumber, Element elem)
	{
		// Get the LSS map, and if one does not exist, then create it
		Integer lssKey = new Integer(lssNumber);
		Map<Integer, VolserInfo> volMap;
		// A new LSS map is always given the volume below, so addVolume never leaves an LSS with no
		// volumes.
		if (!lssMap.containsKey(lssKey))
		{
			volMap = new HashMap<>(256);
			lssMap.put(lssKey, volMap);
		}
		else
		{
			volMap = lssMap.get(lssKey);
		}

		// Add the volser info to the LSS map
		Integer volumeKey = new Integer(volumeNumber);
		// On a duplicate LSS/volume pair the first element is kept and the new one is ignored.
		if (!volMap.containsKey(volumeKey))
		{
			volMap.put(volumeKey, new VolserInfo(lssNumber, volumeNumber, elem));
			return true;
		}

		return false;
	}

	/**
	 * Executes a volser query using the collected volume information.
	 * @return True if everything was successful, false otherwise.
	 */
	public synchronized boolean performVolserQuery()
	{
		// Create the lss/device/device type arrays for the queryVolumeConfiguration() call
		int[] lssArr = new int[lssMap.size()];
		// These are parallel arrays with one slot per LSS. Each slot sends one volume of that LSS
		// (whichever HashMap yields first) and device type 0.
		int[] deviceArr = new int[lssMap.size()];
		int[] deviceTypeArr = new int[lssMap.size()];

		int i = 0;
		for (Iterator<Integer> iter = lssMap.keySet().iterator(); iter.hasNext(); ++i)
		{
			Integer lssKey = iter.next();
			lssArr[i] = lssKey.intValue();
			deviceTypeArr[i] = 0;
			Map<Integer, VolserInfo> volMap = lssMap.get(lssKey);
			Iterator<Integer> volIter = volMap.keySet().iterator();
			if (volIter.hasNext())
			{
				deviceArr[i] = volIter.next().intValue();
			}
			else
			{
				HWLog.log.error(this, "performVolserQuery()",
					new StringBuffer("(").append(hwClient.getHardwareLocation())
						.append(")")
						.append(" There are no volumes to query the volser information: ")
							.append("boxName=").append(boxName)
							.append(", lssNumber=").append(lssArr[i])
					.toString());
				deviceArr[i] = 0;
			}
		}

		// Results are matched back by each volume's own LSS and volume ID, not by array position,
		// so their order need not follow lssArr.
		ESSVolumeIdentification[][] essVols = hwClient.queryVolumeConfiguration(
			boxName, lssArr, deviceArr, deviceTypeArr);

		int lssArrLen = essVols.length;
		boolean wasSuccessful = true;
		for (int lssIdx = 0; lssIdx < lssArrLen; ++lssIdx)
		{
			int volArrLen = essVols[lssIdx].length;
			for (int volIdx = 0; volIdx < volArrLen; ++volIdx)
			{
				// Aliases go to the notifier and are skipped. A notifier failure is logged and the
				// loop continues. WarnAlias defaults to false.
				if (essVols[lssIdx][volIdx].isAlias())
				{
					if (CSMConfiguration.get("com.ibm.csm.server.hw.ess.ccw"
						+ ".ESSElementCatalogPopulator.WarnAlias",
						false))
					{
						HWLog.log.info(this, "performVolserQuery()",
							new StringBuffer("(")
								.append(hwClient.getHardwareLocation())
								.append(")")
								.append(" Volume was found to be an alias: ")
								.append(essVols[lssIdx][volIdx].toString()).toString());
					}
					try
					{
						volumeAliasNotifier.setVolumeAsAlias(essVols[lssIdx][volIdx]);
					}
					catch (Throwable ex)
					{
						HWLog.log.exception(this, "performVolserQuery():setVolumeAsAlias", ex);
					}
					continue;
				}

				String volSer = essVols[lssIdx][volIdx].getVolumeSerial();
				// Null, blank or "undefined" volsers are skipped, leaving the element's nickname
				// unchanged.
				if (volSer == null || volSer.trim().length() <= 0
					|| volSer.trim().equalsIgnoreCase("undefined"))
				{
					continue;
				}
				Map<Integer, VolserInfo> volMap
					= lssMap.get(new Integer(essVols[lssIdx][volIdx].getLss()));
				if (volMap != null)
				{
					VolserInfo volInfo = volMap.get(
						new Integer(essVols[lssIdx][volIdx].getVolumeID()));
					if (volInfo != null)
					{
						// Updates the caller's Element in place with the trimmed volser.
						volInfo.elem.setNickname(volSer.trim());
					}
					else
					{
						// An unknown volume is logged but does not clear wasSuccessful. An unknown
						// LSS does.
						HWLog.log.error(this, "performVolserQuery()",
							new StringBuffer("(").append(hwClient.getHardwareLocation())
								.append(")")
								.append(" Volume not found in the volume container for ")
								.append(essVols[lssIdx][volIdx].toString()).toString());
					}
				}
				else
				{
					wasSuccessful = false;
					HWLog.log.error(this, "performVolserQuery()",
						new StringBuffer("(").append(hwClient.getHardwareLocation())
							.append(")")
							.append(" LSS not found in the lss container for ")
							.append(essVols[lssIdx][volIdx].toString()
						).toString());
				}
			}
		}

		return wasSuccessful;
	}

	/**
	 * Receives the volumes that were found to be aliases.
	 */
	public interface VolumeAliasNotifier
	{
		/**
		 * Marks the given volume as an alias.
		 * @param volume The alias volume.
		 */
		void setVolumeAsAlias(ESSVolumeIdentification volume);
	}

	/**
	 * A simple class to hold information for an individual volume.
	 * This class exists for quick reference and comparison of volume
	 * information (LSS and volume numbers only).
	 */
	private final class VolserInfo
	{
		private final int lssNumber;
		private final int volumeNumber;
		private final Element elem;

		/**
		 * A full constructor for this class.
		 * @param lssNumber The logical subsytem number.
		 * @param volumeNumber The volume number.
		 * @param elem The element to set the volser to.
		 */
		VolserInfo(int lssNumber, int volumeNumber, Element elem)
		{
			super();

			this.lssNumber = lssNumber;
			this.volumeNumber = volumeNumber;
			this.elem = elem;
		}

		/**
		 * Builds a key string from the lss and volume numbers as bytes.
		 */
		public String hashKey()
		{
			// Each number keeps only its low 8 bits. For example, LSS 1 and volume 300 give the
			// bytes 1 and 44.
			return ByteArrayConverter.buildByteArrayString(
				new byte[]{(byte)lssNumber, (byte)volumeNumber});
		}

		/**
		 * This is computing the hash code solely from the values of the lss
		 * and volume numbers.
		 */
		public int hashCode()
		{
			// Consistent with equals. For example, (1,2) and (2,1) both hash to 3, and equals
			// tells them apart.
			return lssNumber + volumeNumber;
		}

		/**
		 * This is determining if the given object is the same as this object
		 * by looking solely at the values of the lss and volume numbers.
		 *
		 * @param o The other object.
		 * @return True if they are the same, false otherwise.
		 */
		public boolean equals(Object o)
		{
			if (!(o instanceof VolserInfo))
			{
				return false;
			}
			return ((VolserInfo)o).lssNumber == lssNumber
				&& ((VolserInfo)o).volumeNumber == volumeNumber;
		}
	}

	/**
	 * @return The notifier that is told about alias volumes.
	 */
	public VolumeAliasNotifier getAliasRemover()
	{
		return volumeAliasNotifier;
	}
}
