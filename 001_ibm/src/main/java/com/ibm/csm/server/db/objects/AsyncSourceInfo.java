/*
 * Groups a session name, a sequence name and one volume identification into a single value object
 * with getters only. Nothing is checked at construction, so any argument may be null, and the
 * getters hand back the stored references unchanged.
 */
package com.ibm.csm.server.db.objects;

import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;

/**
 * A source volume of an asynchronous (Global Mirror) sequence of a session, as the polling of the
 * asynchronous devices needs it. Values are fixed at construction.
 */
public class AsyncSourceInfo {
	private final String sessionName;
	private final String sequenceName;
	private final ESSVolumeIdentification volume;

	public AsyncSourceInfo(String sessionName, String sequenceName, ESSVolumeIdentification volume) {
		this.sessionName = sessionName;
		this.sequenceName = sequenceName;
		this.volume = volume;
	}

	public String getSessionName() {
		return sessionName;
	}

	public String getSequenceName() {
		return sequenceName;
	}

	public ESSVolumeIdentification getVolume() {
		return volume;
	}
}
