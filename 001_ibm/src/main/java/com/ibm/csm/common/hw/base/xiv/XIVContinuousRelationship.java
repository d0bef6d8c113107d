/*
 * Built from the two volume identifications and an optional pair state, then filled by setters
 * with the mirror details. Nothing is checked or derived here, so each value reads back exactly as
 * last set.
 */
package com.ibm.csm.common.hw.base.xiv;

import com.ibm.csm.common.hw.base.Relationship;

/**
 * The mirror of an XIV volume seen as a relationship from the master to the slave volume, with
 * the mirror it was read from, the role and designation of the source and the RPOs of an
 * asynchronous mirror.
 */
public class XIVContinuousRelationship extends Relationship<XIVVolumeIdentification, XIVVolumeIdentification>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null unless setMirror is called; the relationship keeps the reference it is given.
	 */
	private XIVMirror mirror;
	private XIVMirrorRole sourceRole;
	private XIVDesignation sourceDesignation;
	/**
	 * Both RPOs start at -1 so callers can tell them apart from a set value; XIVMirror's
	 * conversions also yield -1 for missing or unparsable RPO text.
	 */
	private int rpo = -1;
	private int remoteRPO = -1;
	private String scheduleName;
	/**
	 * The three state flags stay false until their setters are called, so an unfilled relationship
	 * reads as inactive, disconnected and not operational.
	 */
	private boolean active;
	private boolean connected;
	private boolean operational;

	public XIVContinuousRelationship(XIVVolumeIdentification source, XIVVolumeIdentification target)
	{
		// No pair state is given, so the base relationship receives null.
		this(source, target, null);
	}

	public XIVContinuousRelationship(XIVVolumeIdentification source, XIVVolumeIdentification target, String pairState)
	{
		super(source, target, pairState);
	}

	public XIVMirror getMirror()
	{
		return mirror;
	}

	public void setMirror(XIVMirror mirror)
	{
		this.mirror = mirror;
	}

	public XIVMirrorRole getSourceRole()
	{
		return sourceRole;
	}

	public void setSourceRole(XIVMirrorRole sourceRole)
	{
		this.sourceRole = sourceRole;
	}

	public XIVDesignation getSourceDesignation()
	{
		return sourceDesignation;
	}

	public void setSourceDesignation(XIVDesignation sourceDesignation)
	{
		this.sourceDesignation = sourceDesignation;
	}

	/**
	 * @return the RPO in seconds specified for the mirror, or -1
	 */
	public int getRPO()
	{
		return rpo;
	}

	public void setRPO(int rpo)
	{
		this.rpo = rpo;
	}

	public int getRemoteRPO()
	{
		return remoteRPO;
	}

	public void setRemoteRPO(int remoteRPO)
	{
		this.remoteRPO = remoteRPO;
	}

	public String getScheduleName()
	{
		return scheduleName;
	}

	public void setScheduleName(String scheduleName)
	{
		this.scheduleName = scheduleName;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void setConnected(boolean connected)
	{
		this.connected = connected;
	}

	public boolean isOperational()
	{
		return operational;
	}

	public void setOperational(boolean operational)
	{
		this.operational = operational;
	}
}
