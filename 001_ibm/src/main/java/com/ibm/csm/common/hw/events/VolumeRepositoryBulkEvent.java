/*
 * Carries repository events as one bulk event, keeping a typed array beside the one the base class
 * holds.
 */
package com.ibm.csm.common.hw.events;

/**
 * Repository events posted together.
 */
public class VolumeRepositoryBulkEvent extends BaseBulkEvent
{
	private static final long serialVersionUID = 1L;

	private final VolumeRepositoryEvent[] volumeRepositoryEvents;

	public VolumeRepositoryBulkEvent(VolumeRepositoryEvent[] volumeRepositoryEvents)
	{
		super(volumeRepositoryEvents);
		// Null gives an empty array, matching the base class, so the getter never returns null.
		this.volumeRepositoryEvents = (volumeRepositoryEvents == null) ? new VolumeRepositoryEvent[0] : volumeRepositoryEvents;
	}

	public VolumeRepositoryEvent[] getVolumeRepositoryEvents()
	{
		return volumeRepositoryEvents;
	}
}
