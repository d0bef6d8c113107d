package com.ibm.ess.api.events;

import com.ibm.ess.api.config.ext.EssInfo;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;
import com.ibm.ess.api.tools.SessionConstants;

/**
 * Event reporting a change to a session on an LSS, with a bitmap of the
 * volumes involved.
 *
 */
public final class SessionEvent extends Event implements SessionConstants {

	/**
	 * The maximum number of volumes allowed by the s390 architecture.
	 */
	public static final int MAX_NUMBER_VOLUMES = 256;

	private final int sessionNumber;
	private final int sessionType;
	private final EssInfo sessionEss;
	private final int lssNumber;
	private final int ssid;
	/**
	 * Bit n marks volume n, so covering all 256 volumes takes 32 bytes. An empty array means no
	 * volume changed.
	 */
	private final byte[] volumeBitmap;

	public SessionEvent(int sessionEventType, int sessionNumber, int sessionType,
		EssInfo sessionEss, int lssNumber, int ssid, byte[] volumeBitmap)
	{
		// The caller's type becomes the event type and the subtype is always 0. The event data is
		// built from lssNumber alone, not from the volume bitmap.
		super(sessionEventType,
			0,
			ByteArrayConverter.buildByteArrayFromIntArray(new int[]{lssNumber}));
		this.sessionNumber = sessionNumber;
		this.sessionType = sessionType;
		this.sessionEss = sessionEss;
		this.lssNumber = lssNumber;
		this.ssid = ssid;
		this.volumeBitmap = volumeBitmap;
	}


	/**
	 * Returns a string naming this event.
	 * @return a string naming this event.
	 */
	@Override
	public String getEventName()
	{
		return "SessionEvent";
	}

	/**
	 * @return Returns the sessionEss.
	 */
	public final EssInfo getSessionEss()
	{
		return sessionEss;
	}

	/**
	 * @return Returns the lssNumber.
	 */
	public final int getLssNumber()
	{
		return lssNumber;
	}

	/**
	 * @return Returns the ssid.
	 */
	public final int getSsid()
	{
		return ssid;
	}

	/**
	 * @return Returns the session number.
	 */
	public final int getSessionNumber()
	{
		return sessionNumber;
	}

	/**
	 * @return Returns the session type
	 */
	public final int getSessionType()
	{
		return sessionType;
	}

	/**
	 * @return Returns the volumeBitmap.
	 */
	public final byte[] getVolumeBitmap()
	{
		return volumeBitmap;
	}

	/**
	 * Indicates whether a volume was part of the change event.
	 * @param volumeNumber Volume number to check.
	 * @return Returns true if volume in session else returns false
	 */
	public final boolean hasVolumeChanged(int volumeNumber)
	{
		// An empty bitmap answers false for every volume instead of indexing into it.
		if (volumeBitmap.length == 0)
		{
			return false;
		}

		// Volume 10 maps to byte 1, bit 2 in checkBitValue's numbering. volumeNumber must be 0 or
		// more and fall inside the bitmap, or the array access throws.
		int byteIdx = volumeNumber / 8;
		int bitIdx = volumeNumber % 8;
		return ByteFunctions.checkBitValue(volumeBitmap[byteIdx], bitIdx);
	}

	/**
	 * @return Returns an array of volume numbers which have changed.
	 * WARNING:  This array is lazy-evaluated and cached after the first call.
	 * Each access of this array must be synchronized in order to avoid having
	 * multiple threads attempt the initial build and cache of this array.
	 */
	private int[] changedVolumeArray = null;
	/**
	 * Every caller gets the same cached array, so it must not be modified. It reflects the bitmap
	 * as it was on the first call.
	 */
	public final synchronized int[] buildChangedVolumeArray()
	{
		if (changedVolumeArray != null)
		{
			return changedVolumeArray;
		}

		if (volumeBitmap.length == 0)
		{
			changedVolumeArray = new int[0];
			return changedVolumeArray;
		}

		// 256 slots is the most volumes that can be set, so the temporary array cannot overflow.
		// The result is trimmed to the count found, so volumes 3 and 17 set give {3, 17}.
		int[] chgVolArrTemp = new int[MAX_NUMBER_VOLUMES];
		int chgVolCnt = 0;
		// A non-empty bitmap shorter than 32 bytes throws once i passes its last byte.
		for (int i = 0; i < MAX_NUMBER_VOLUMES; i++)
		{
			if (this.hasVolumeChanged(i))
			{
				chgVolArrTemp[chgVolCnt++] = i;
			}
		}

		changedVolumeArray = new int[chgVolCnt];
		System.arraycopy(chgVolArrTemp, 0, changedVolumeArray, 0, chgVolCnt);

		return changedVolumeArray;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ess.api.events.Event#specificToString()
	 */
	@Override
	protected String specificToString()
	{
		// Building the string also builds and caches the volume array, taking this object's lock.
		return new StringBuffer("ESS=").append(sessionEss.toString()).append(":")
			.append("LSS=").append("0x").append(Integer.toHexString(lssNumber)).append(":")
			.append("SSID=").append("0x").append(Integer.toHexString(ssid)).append(":")
			.append("SESSION=").append("0x").append(Integer.toHexString(sessionNumber)).append(":")
			.append("TYPE=").append("0x").append(Integer.toHexString(sessionType)).append(":")
			.append("VOLS=").append(ByteArrayConverter.buildStringFromArray(this.buildChangedVolumeArray()))
			.toString();
	}
}
