/*
 * Models a session query's answer as a tree. The result holds sessions, each session holds member
 * volumes keyed by logical subsystem and device number, and each member may hold its secondary
 * volumes. All nested types are serializable and keep only final fields, so the tree travels with
 * the result. The lookup methods scan linearly and return the first match or null. A separate flag
 * records that the storage system could not supply the data.
 */
package com.ibm.csm.common.hw.results.ess;

import com.ibm.csm.common.hw.results.CommandResult;

import java.io.Serializable;

/**
 * The Global Mirror sessions of an ESS/DS8000 logical subsystem and the volumes that are members
 * of each.
 */
public class QueryXDCSessionsAndDevicesResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	/**
	 * A secondary (target) volume of a session member in the multiple target format.
	 */
	public static class SecondaryVolumeInformation implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final int deviceNumberDevice;

		public SecondaryVolumeInformation(int deviceNumberDevice)
		{
			this.deviceNumberDevice = deviceNumberDevice;
		}

		public int getDeviceNumberDevice()
		{
			return deviceNumberDevice;
		}
	}

	/**
	 * A volume that is a member of a session.
	 */
	public static class VolumeMemberInformation implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final int deviceNumberLSS;
		private final int deviceNumberDevice;
		private final int primaryVolumeState;
		private final int secondaryVolumeState;
		private final boolean volumeInJoinPendingState;
		private final boolean volumeInRemovePendingState;
		/**
		 * A null array marks the single-target format; an empty array still counts as multi-target
		 * format.
		 */
		private final SecondaryVolumeInformation[] secondaryVolumes;

		public VolumeMemberInformation(int deviceNumberLSS, int deviceNumberDevice, int primaryVolumeState,
				int secondaryVolumeState, boolean volumeInJoinPendingState, boolean volumeInRemovePendingState,
				SecondaryVolumeInformation[] secondaryVolumes)
		{
			this.deviceNumberLSS = deviceNumberLSS;
			this.deviceNumberDevice = deviceNumberDevice;
			this.primaryVolumeState = primaryVolumeState;
			this.secondaryVolumeState = secondaryVolumeState;
			this.volumeInJoinPendingState = volumeInJoinPendingState;
			this.volumeInRemovePendingState = volumeInRemovePendingState;
			// The array is stored without copying, so later changes by the caller show through
			// getSecondaryVolumes.
			this.secondaryVolumes = secondaryVolumes;
		}

		public int getDeviceNumberLSS()
		{
			return deviceNumberLSS;
		}

		public int getDeviceNumberDevice()
		{
			return deviceNumberDevice;
		}

		public int getPrimaryVolumeState()
		{
			return primaryVolumeState;
		}

		public int getSecondaryVolumeState()
		{
			return secondaryVolumeState;
		}

		public boolean isVolumeInJoinPendingState()
		{
			return volumeInJoinPendingState;
		}

		public boolean isVolumeInRemovePendingState()
		{
			return volumeInRemovePendingState;
		}

		/**
		 * @return true when the member was reported with its secondary volumes
		 */
		public boolean isMultiTargetFormat()
		{
			return secondaryVolumes != null;
		}

		public SecondaryVolumeInformation[] getSecondaryVolumes()
		{
			return secondaryVolumes;
		}
	}

	/**
	 * A session of the logical subsystem with its member volumes.
	 */
	public static class SessionInformation implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final int sessionID;
		private final int sessionState;
		/**
		 * The array may be null; getVolumeMember treats that as having no members.
		 */
		private final VolumeMemberInformation[] volumeMembers;

		public SessionInformation(int sessionID, int sessionState, VolumeMemberInformation[] volumeMembers)
		{
			this.sessionID = sessionID;
			this.sessionState = sessionState;
			this.volumeMembers = volumeMembers;
		}

		public int getSessionID()
		{
			return sessionID;
		}

		/**
		 * @return the state of the session on the logical subsystem as the hardware reports it, 0
		 *         when it is normal
		 */
		public int getSessionState()
		{
			return sessionState;
		}

		public VolumeMemberInformation[] getVolumeMembers()
		{
			return volumeMembers;
		}

		/**
		 * @return the member volume of the given logical subsystem and device, or null
		 */
		public VolumeMemberInformation getVolumeMember(int lss, int device)
		{
			// A match needs both numbers. For example, LSS 0x10 with device 5 does not match LSS
			// 0x11 with device 5. A null array gives null, the same as no match, and among
			// duplicate pairs the first in array order wins.
			if (volumeMembers != null)
				for (VolumeMemberInformation vmi : volumeMembers)
					if (vmi.getDeviceNumberLSS() == lss && vmi.getDeviceNumberDevice() == device)
						return vmi;
			return null;
		}
	}

	/**
	 * The array stays null until setTheSessions is called.
	 */
	private SessionInformation[] theSessions;
	/**
	 * This defaults to false. getSessionInformation returning null cannot tell a missing session
	 * from unreadable data, but this flag can.
	 */
	private boolean dataNotAccessible;

	public QueryXDCSessionsAndDevicesResult()
	{
		super();
	}

	public QueryXDCSessionsAndDevicesResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public SessionInformation[] getTheSessions()
	{
		return theSessions;
	}

	public void setTheSessions(SessionInformation[] theSessions)
	{
		this.theSessions = theSessions;
	}

	/**
	 * @return the session of the given number, or null when the logical subsystem has none
	 */
	public SessionInformation getSessionInformation(int sessionID)
	{
		// A null array gives null. With duplicate session numbers, the first in array order is
		// returned.
		if (theSessions != null)
			for (SessionInformation si : theSessions)
				if (si.getSessionID() == sessionID)
					return si;
		return null;
	}

	/**
	 * @return true when the storage system could not give the session data
	 */
	public boolean isDataNotAccessible()
	{
		return dataNotAccessible;
	}

	public void setDataNotAccessible(boolean dataNotAccessible)
	{
		this.dataNotAccessible = dataNotAccessible;
	}
}
