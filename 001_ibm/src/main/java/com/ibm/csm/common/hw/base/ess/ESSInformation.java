/*
 * Immutable holder of one string, the worldwide node name, set at construction and read through
 * its getter.
 */
package com.ibm.csm.common.hw.base.ess;

import java.io.Serializable;

/**
 * Details of an ESS family storage system: its worldwide node name.
 */
public class ESSInformation implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String essWWN;

	public ESSInformation(String essWWN)
	{
		this.essWWN = essWWN;
	}

	public String getEssWWN()
	{
		return essWWN;
	}
}
