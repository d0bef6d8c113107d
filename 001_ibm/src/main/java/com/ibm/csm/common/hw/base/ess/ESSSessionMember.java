/*
 * Describes one LSS's share of a session: member type, session number, box name, node WWN, LSS,
 * SSID, volumes and member state, all fixed at construction. The consistency group name is built
 * from the box, LSS and session before these fields are set. Later reads of the fields never
 * change the name, but setCGroupName can still replace it.
 */
package com.ibm.csm.common.hw.base.ess;

import java.util.Arrays;

import com.ibm.csm.common.hw.base.ConsistencyGroup;

/**
 * Volumes of an LSS as members of a Global Mirror session on an ESS family system. The group is
 * named box:LSS:session, with the LSS and session number in hex.
 */
public class ESSSessionMember extends ConsistencyGroup
{
	private static final long serialVersionUID = 1L;

	private final int memberType;
	private final int sessionNumber;
	private final String essName;
	private final long wwnn;
	private final int lssNumber;
	private final int ssid;
	private final ESSVolumeIdentification[] volumes;
	private final int memberState;

	public ESSSessionMember(int memberType, int sessionNumber, String essName, long wwnn, int lssNumber, int ssid,
			ESSVolumeIdentification[] volumes, int memberState)
	{
		// Hex here has no padding and is lowercase; for example, box 2107.ABCD1, LSS 10 and
		// session 255 give 2107.ABCD1:a:ff.
		super(essName + ":" + Integer.toHexString(lssNumber) + ":" + Integer.toHexString(sessionNumber));
		this.memberType = memberType;
		this.sessionNumber = sessionNumber;
		this.essName = essName;
		this.wwnn = wwnn;
		this.lssNumber = lssNumber;
		this.ssid = ssid;
		// The array is kept as given, so getVolumes returns the very array the caller passed in.
		this.volumes = volumes;
		this.memberState = memberState;
	}

	public int getMemberType()
	{
		return memberType;
	}

	public int getSessionNumber()
	{
		return sessionNumber;
	}

	public String getEssName()
	{
		return essName;
	}

	public long getWwnn()
	{
		return wwnn;
	}

	public int getLssNumber()
	{
		return lssNumber;
	}

	public int getSsid()
	{
		return ssid;
	}

	public ESSVolumeIdentification[] getVolumes()
	{
		return volumes;
	}

	public int getMemberState()
	{
		return memberState;
	}

	@Override
	public String toString()
	{
		// Prints the SSID in hex and the member state as its raw code.
		return "ESSSessionMember[" + getCGroupName() + ", ssid=0x" + Integer.toHexString(ssid) + ", state=" + memberState
				+ ", volumes=" + Arrays.toString(volumes) + "]";
	}
}
